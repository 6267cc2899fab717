/*
 * Pairs a corresponding-train record with the train path it was found on, so that the same record
 * seen on different days counts as distinct in hashed collections.
 */
package com.cymelia.timetableChecker;

import com.cymelia.strutture.DatiTrenoCorrispondente;

import java.util.Objects;

public class DatiTrenoCorrispondenteWrapper {

    protected final DatiTrenoCorrispondente dtc;

    protected final TrainPathWrapper wrappedTrainPath;

    public DatiTrenoCorrispondenteWrapper(DatiTrenoCorrispondente dtc, TrainPathWrapper wrappedTrainPath) {
        this.dtc = dtc;
        this.wrappedTrainPath = wrappedTrainPath;
    }

    /**
     * Hash and equality use only the record and the path's dayOffset, ignoring the rest of the
     * path. wrappedTrainPath must be non-null or both methods throw a NullPointerException.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + Objects.hashCode(this.dtc);
        hash = 83 * hash + Objects.hashCode(this.wrappedTrainPath.dayOffset);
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
        final DatiTrenoCorrispondenteWrapper other = (DatiTrenoCorrispondenteWrapper) obj;
        if (!Objects.equals(this.dtc, other.dtc)) {
            return false;
        }
        return Objects.equals(this.wrappedTrainPath.dayOffset, other.wrappedTrainPath.dayOffset);
    }
}
