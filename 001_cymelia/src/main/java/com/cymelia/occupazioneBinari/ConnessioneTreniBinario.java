/*
 * Value object that links an arriving train pass, given as a train id plus a pass number, to a
 * departing one. It can be built from raw values, from two DatiPercorsoLocalita, or from an
 * occupation record. Equality and hashing use all four fields, so instances work as keys in hash
 * maps and sets.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.Objects;

class ConnessioneTreniBinario {
    private IDTreno trenoArrivo;
    private int passaggioArrivo;
    private IDTreno trenoPartenza;
    private int passaggioPartenza;

    public ConnessioneTreniBinario(IDTreno trenoArrivo, int passaggioArrivo, IDTreno trenoPartenza, int passaggioPartenza) {
        this.trenoArrivo = trenoArrivo;
        this.passaggioArrivo = passaggioArrivo;
        this.trenoPartenza = trenoPartenza;
        this.passaggioPartenza = passaggioPartenza;
    }
    
    public ConnessioneTreniBinario(DatiPercorsoLocalita dplArrivo, DatiPercorsoLocalita dplPartenza) {
        this.trenoArrivo = dplArrivo.idTreno;
        this.passaggioArrivo = dplArrivo.passaggio;
        this.trenoPartenza = dplPartenza.idTreno;
        this.passaggioPartenza = dplPartenza.passaggio;
    }

    /**
     * Arrival data comes from the first arrival descriptor and departure data from the last
     * departure descriptor; both lists must be non-empty, otherwise getFirst or getLast throws
     * NoSuchElementException.
     */
    public ConnessioneTreniBinario(DatiOccupazioneBinario dob) {
        this.trenoArrivo = dob.descrittoreArrivo.getFirst().trenoPassaggio.idTreno;
        this.passaggioArrivo = dob.descrittoreArrivo.getFirst().trenoPassaggio.passaggio;
        this.trenoPartenza = dob.descrittorePartenza.getLast().trenoPassaggio.idTreno;
        this.passaggioPartenza = dob.descrittorePartenza.getLast().trenoPassaggio.passaggio;
    }
    
    public IDTreno getTrenoArrivo() {
        return trenoArrivo;
    }

    public int getPassaggioArrivo() {
        return passaggioArrivo;
    }

    public IDTreno getTrenoPartenza() {
        return trenoPartenza;
    }

    public int getPassaggioPartenza() {
        return passaggioPartenza;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, and Objects.hashCode accepts null
        // train ids, so equal connections always get equal hashes.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.trenoArrivo);
        hash = 53 * hash + this.passaggioArrivo;
        hash = 53 * hash + Objects.hashCode(this.trenoPartenza);
        hash = 53 * hash + this.passaggioPartenza;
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
        // Comparing classes exactly, rather than using instanceof, means an instance of a subclass
        // never equals an instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConnessioneTreniBinario other = (ConnessioneTreniBinario) obj;
        // The int pass numbers are checked first, then the train ids through Objects.equals, which
        // treats two nulls as equal.
        if (this.passaggioArrivo != other.passaggioArrivo) {
            return false;
        }
        if (this.passaggioPartenza != other.passaggioPartenza) {
            return false;
        }
        if (!Objects.equals(this.trenoArrivo, other.trenoArrivo)) {
            return false;
        }
        if (!Objects.equals(this.trenoPartenza, other.trenoPartenza)) {
            return false;
        }
        return true;
    }

    
}
