/*
 * An immutable pairing of a location id with a trainset composition. Equality and hashing use only
 * the location id and the composition's getID. Two pairs holding different composition objects
 * with the same ID are therefore equal and hash alike, which makes them workable as map or set
 * keys. The composition must be non-null, since hashCode and equals call getID on it.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.strutture.IDatiComposizione;

public class StationTrainsetPair {
    private final int idLocalita;
    private final IDatiComposizione composizione;

    public StationTrainsetPair(int idLocalita, IDatiComposizione composizione) {
        this.idLocalita = idLocalita;
        this.composizione = composizione;
    }

    /**
     * @return the idLocalita
     */
    public int getIdLocalita() {
        return idLocalita;
    }

    /**
     * @return the idComposizione
     */
    @Deprecated
    public int getIdComposizione() {
        return composizione.getID();
    }

    /**
     * @return the composizione
     */
    public IDatiComposizione getComposizione() {
        return composizione;
    }

    @Override
    public int hashCode() {
        // Example: location 2 and composition ID 5 give 23*7+2 = 163, then 23*163+5 = 3754.
        int hash = 7;
        hash = 23 * hash + idLocalita;
        hash = 23 * hash + composizione.getID();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {return true;}
        if (obj == null) {return false;}
        if (getClass() != obj.getClass()) {return false;}
        final StationTrainsetPair other = (StationTrainsetPair) obj;
        if (this.idLocalita != other.idLocalita) {return false;}
        if (composizione.getID() != other.composizione.getID()) {return false;}
        return true;
    }
}
