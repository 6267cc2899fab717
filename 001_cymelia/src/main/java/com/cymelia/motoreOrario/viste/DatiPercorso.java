/*
 * Describes one train's passage through a location, taken from a DatiPercorsoLocalita for a given
 * starting day. Times are shifted to absolute seconds, and the original timetable values are kept
 * alongside. Identity and order depend only on the train, the starting day and the passage number.
 * Arcs, times, track and passage type do not affect equals, hashCode or compareTo.
 */
package com.cymelia.motoreOrario.viste;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.Objects;

public class DatiPercorso implements Comparable<DatiPercorso> {

    public IDTreno idTreno;
    public int idLocalita;
    public int giornataInizio;
    public int passaggio;
    public Integer idArcoEntrante;
    public Integer idArcoUscente;
    public Integer oraArrivo;
    public Integer oraPartenza;
    public Integer oraArrivoDaOrario;
    public Integer oraPartenzaDaOrario;
    public Integer idBinario;
    public TipoPassaggio tipoPassaggio;

    public DatiPercorso() {
    }

    /**
     * A null train id throws RuntimeException, because equals, hashCode and compareTo all depend
     * on it.
     */
    protected DatiPercorso(DatiPercorsoLocalita dpl, int idArcoPrec, int giornataInizio) {
        if (dpl.idTreno == null) {
            throw new RuntimeException("IDTreno null");
        }
        this.idTreno = dpl.idTreno;
        this.idLocalita = dpl.idLocalita;
        // Only positive values are stored as the entering arc. Zero or a negative value leaves
        // idArcoEntrante null.
        if (idArcoPrec > 0) {
            this.idArcoEntrante = idArcoPrec;
        }
        this.idArcoUscente = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
        // gli orari assoluti sono spostati di un giorno (86400 s) per ogni giornata di inizio
        this.oraArrivo = dpl.oraArrivo == null ? null : dpl.oraArrivo + 86400 * giornataInizio;
        // For example, a departure at 3600 with giornataInizio 2 becomes 3600 + 172800 = 176400.
        this.oraPartenza = dpl.oraPartenza == null ? null : dpl.oraPartenza + 86400 * giornataInizio;
        // The unshifted times are kept so that the timetable value can be read back without the
        // day offset.
        this.oraArrivoDaOrario = dpl.oraArrivo;
        this.oraPartenzaDaOrario = dpl.oraPartenza;

        this.idBinario = dpl.idBinarioPiazzamento;
        this.passaggio = dpl.passaggio;
        this.giornataInizio = giornataInizio;
        this.tipoPassaggio=dpl.tipoPassaggio;
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares, so equal objects get equal
        // hashes.
        return Objects.hash(idTreno, giornataInizio, passaggio);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DatiPercorso other = (DatiPercorso) obj;
        if (this.giornataInizio != other.giornataInizio) {
            return false;
        }
        if (this.passaggio != other.passaggio) {
            return false;
        }
        if (!Objects.equals(this.idTreno, other.idTreno)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(DatiPercorso o) {
        if (!Objects.equals(idTreno, o.idTreno)) {
            // Different trains are ordered by the difference of their numeric ids. Then the
            // starting day is compared, and then the passage number.
            return idTreno.getIDTreno()-o.idTreno.getIDTreno();
        }
        if (giornataInizio != o.giornataInizio) {
            return giornataInizio - o.giornataInizio;
        }
        return passaggio - o.passaggio;
    }

    @Override
    public String toString() {
        return idTreno.toString() + " g:" + giornataInizio + " p:" + passaggio;
    }
}
