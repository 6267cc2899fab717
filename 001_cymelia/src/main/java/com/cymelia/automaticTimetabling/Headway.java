/*
 * Value object for one minimum spacing (distanziamento) between two trainsets on one arc. It is
 * keyed by the arc, the two composition ids, each train's passage type (stop or transit) at both
 * ends, and optional origin and destination track ids. All key fields are final and only
 * distanziamento can change, through Lombok's setter. The hand-written equals and hashCode leave
 * the spacing out, so two headways for the same situation with different values are equal.
 * HeadwaysTableModel uses this to find an existing entry and replace it. getDescrizione builds a
 * readable line by looking up arc, station and trainset names through InterfacciaOrario.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.TipoPassaggio;

import java.util.Objects;

import lombok.Data;
import lombok.ToString;

/**
 * Dati relativi ad un singolo Headway
 */
@Data
@ToString(exclude = {"idBinarioProvenienza1", "idBinarioProvenienza2", "idBinarioDestinazione1", "idBinarioDestinazione2"})
public class Headway {

    // Key into the infrastructure's arc map, which gives the origin and destination localities
    // used for names and track lookups.
    private final int idArco;
    private final int idComposizione1;
    private final int idComposizione2;
    private final TipoPassaggio daTipoPassaggio1;
    private final TipoPassaggio daTipoPassaggio2;
    private final TipoPassaggio aTipoPassaggio1;
    private final TipoPassaggio aTipoPassaggio2;
    // Nullable track ids, where null means no particular track. equals compares them with
    // Objects.equals, so two nulls match.
    private final Integer idBinarioProvenienza1;
    private final Integer idBinarioProvenienza2;
    private final Integer idBinarioDestinazione1;
    private final Integer idBinarioDestinazione2;
    // The spacing value. It is the only mutable field and is not part of equality or the hash.
    private int distanziamento;

    public Headway(int idArco, int idComposizione1, int idComposizione2, TipoPassaggio daTipoPassaggio1, TipoPassaggio daTipoPassaggio2,
                   TipoPassaggio aTipoPassaggio1, TipoPassaggio aTipoPassaggio2, Integer idBinarioProvenienza1, Integer idBinarioProvenienza2,
                   Integer idBinarioDestinazione1, Integer idBinarioDestinazione2, int distanziamento) {

        this.idArco = idArco;
        this.idComposizione1 = idComposizione1;
        this.idComposizione2 = idComposizione2;
        this.daTipoPassaggio1 = daTipoPassaggio1;
        this.daTipoPassaggio2 = daTipoPassaggio2;
        this.aTipoPassaggio1 = aTipoPassaggio1;
        this.aTipoPassaggio2 = aTipoPassaggio2;
        this.idBinarioProvenienza1 = idBinarioProvenienza1;
        this.idBinarioProvenienza2 = idBinarioProvenienza2;
        this.idBinarioDestinazione1 = idBinarioDestinazione1;
        this.idBinarioDestinazione2 = idBinarioDestinazione2;
        this.distanziamento = distanziamento;

    }

    // Assumes that the arc, both of its end localities and both composition ids exist. Each
    // composition is found by scanning the ordered list, and Optional.get throws
    // NoSuchElementException when no composition has the id. Names use the default description and
    // do not depend on any code type.
    String getDescrizione(InterfacciaOrario io) {
        DatiArco da = io.getInfrastruttura().mapArchi().get(idArco);
        return "idArco = " + idArco
                + " (from " + io.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getDescrizioneDefault()
                + " to " + io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getDescrizioneDefault() + ")"
                + ", trainset1 = " + io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().filter(dc -> dc.getID() == idComposizione1).findFirst().get().getDescrizioneDefault()
                + ", trainset2 = " + io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().filter(dc -> dc.getID() == idComposizione2).findFirst().get().getDescrizioneDefault()
                + ", daTipoPassaggio1 = " + daTipoPassaggio1
                + ", aTipoPassaggio1 = " + aTipoPassaggio1
                + ", daTipoPassaggio2 = " + daTipoPassaggio2
                + ", aTipoPassaggio2 = " + aTipoPassaggio2
                + ", idBinarioProvenienza1 = " + idBinarioProvenienza1
                + ", idBinarioProvenienza2 = " + idBinarioProvenienza2
                + ", idBinarioDestinazione1 = " + idBinarioDestinazione1
                + ", idBinarioDestinazione2 = " + idBinarioDestinazione2
                + ", headway = " + distanziamento;

    }

    // Hashes the same eleven fields that equals compares and leaves out distanziamento, so equal
    // headways get equal hashes in HashSet and contains. Each step multiplies by 89 and adds the
    // next value: starting from 7 with idArco 3 gives 89*7+3 = 626. Integer overflow simply wraps.
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + this.idArco;
        hash = 89 * hash + this.idComposizione1;
        hash = 89 * hash + this.idComposizione2;
        hash = 89 * hash + Objects.hashCode(this.daTipoPassaggio1);
        hash = 89 * hash + Objects.hashCode(this.daTipoPassaggio2);
        hash = 89 * hash + Objects.hashCode(this.aTipoPassaggio1);
        hash = 89 * hash + Objects.hashCode(this.aTipoPassaggio2);
        hash = 89 * hash + Objects.hashCode(this.idBinarioProvenienza1);
        hash = 89 * hash + Objects.hashCode(this.idBinarioProvenienza2);
        hash = 89 * hash + Objects.hashCode(this.idBinarioDestinazione1);
        hash = 89 * hash + Objects.hashCode(this.idBinarioDestinazione2);
        return hash;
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
        // Compares the fields in the same order as hashCode. The passage types are compared by
        // reference and the track ids by value.
        final Headway other = (Headway) obj;
        if (this.idArco != other.idArco) {
            return false;
        }
        if (this.idComposizione1 != other.idComposizione1) {
            return false;
        }
        if (this.idComposizione2 != other.idComposizione2) {
            return false;
        }
        if (this.daTipoPassaggio1 != other.daTipoPassaggio1) {
            return false;
        }
        if (this.daTipoPassaggio2 != other.daTipoPassaggio2) {
            return false;
        }
        if (this.aTipoPassaggio1 != other.aTipoPassaggio1) {
            return false;
        }
        if (this.aTipoPassaggio2 != other.aTipoPassaggio2) {
            return false;
        }
        if (!Objects.equals(this.idBinarioProvenienza1, other.idBinarioProvenienza1)) {
            return false;
        }
        if (!Objects.equals(this.idBinarioProvenienza2, other.idBinarioProvenienza2)) {
            return false;
        }
        if (!Objects.equals(this.idBinarioDestinazione1, other.idBinarioDestinazione1)) {
            return false;
        }
        return Objects.equals(this.idBinarioDestinazione2, other.idBinarioDestinazione2);
    }

}
