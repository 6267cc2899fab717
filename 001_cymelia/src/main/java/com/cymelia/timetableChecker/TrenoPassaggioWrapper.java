/*
 * Pairs a train passage with the train path it came from, but equality and hash use only the
 * passage and the path's day offset, so the path object itself does not tell wrappers apart.
 */
package com.cymelia.timetableChecker;

import com.cymelia.strutture.TrenoPassaggio;

import java.util.Objects;

public class TrenoPassaggioWrapper
{
    protected final TrenoPassaggio tp;
    protected final TrainPathWrapper wrappedTrainPath;

    public TrenoPassaggioWrapper(TrenoPassaggio tp, TrainPathWrapper wrappedTrainPath)
    {
        this.tp = tp;
        this.wrappedTrainPath = wrappedTrainPath;
    }

    @Override
    public int hashCode()
    {
        // Example: the same passage seen through two different path wrappers that both have
        // dayOffset 1 gives equal wrappers with equal hashes, while offsets 0 and 1 make them
        // differ. wrappedTrainPath must be non-null here and in equals.
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.tp);
        hash = 71 * hash + Objects.hashCode(this.wrappedTrainPath.dayOffset);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final TrenoPassaggioWrapper other = (TrenoPassaggioWrapper)obj;
        if (!Objects.equals(this.tp, other.tp))
            return false;
        return Objects.equals(this.wrappedTrainPath.dayOffset, other.wrappedTrainPath.dayOffset);
    }
    
}
