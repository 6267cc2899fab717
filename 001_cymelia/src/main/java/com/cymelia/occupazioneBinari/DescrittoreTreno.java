/*
 * Describes one train movement within an occupation: the train pass, the applied time and the time
 * from the timetable, the side, the arc, a colour and an optional occupation delta. Ordering goes
 * by ora, while equality and hashing use only trenoPassaggio. Two descriptors for the same pass at
 * different times are therefore equal yet compare as nonzero.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiManovra;

import java.awt.Color;
import java.util.Objects;

public class DescrittoreTreno implements Comparable<DescrittoreTreno> {

    protected TrenoPassaggioGiorno       trenoPassaggio;
    protected DatiManovra                datiManovra;
    protected int                        ora;  //ora effettiva di applicazione del movimento
    protected int                        oraDaOrario;
    protected String                     numeroTreno;
    protected DatiArcoLocalita.LatoStazione lato;
    protected int                        idArco;
    protected Color                      colore;

    protected boolean                    isPiazzamentoDefault;

    /**
     * When null, the occupation interval is not widened; when set, it is used only if conflict
     * detection runs with conOccupazioni true.
     */
    protected Integer                    deltaOccupazione;

    @Override
    public int compareTo(DescrittoreTreno o) {
        // Example: descriptors at 600 and 610 compare as -10.
        return ora - o.ora;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Hashes only trenoPassaggio, the same single field that equals checks, so equal
        // descriptors always hash alike.
        hash = 97 * hash + Objects.hashCode(this.trenoPassaggio);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DescrittoreTreno other = (DescrittoreTreno) obj;
        if (!Objects.equals(this.trenoPassaggio, other.trenoPassaggio)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return numeroTreno;
    }
}
