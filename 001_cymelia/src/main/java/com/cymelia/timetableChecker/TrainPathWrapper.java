/*
 * Ties a train's path with absolute times to the wrapped train, a pass number and a day offset;
 * equality and hash both cover all four fields, so the object works as a hash key.
 */
package com.cymelia.timetableChecker;

import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.Objects;

public class TrainPathWrapper
{
    public final DatiPercorsoLocalita pathAbsTimes;
    public final TrainWrapper wrappedTrain;
    public final int dayOffset;
    public final int pass;

    /**
     * Argument order differs from field order: pass comes second and dayOffset comes last.
     */
    public TrainPathWrapper(DatiPercorsoLocalita path, int pass, TrainWrapper wrappedTrain, int dayOffset)
    {
        this.pathAbsTimes = path;
        this.wrappedTrain = wrappedTrain;
        this.dayOffset = dayOffset;
        this.pass = pass;
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields that equals compares, so equal wrappers hash alike;
        // Objects.hashCode gives 0 for a null path or train.
        int hash = 5;
        hash = 47 * hash + Objects.hashCode(this.pathAbsTimes);
        hash = 47 * hash + Objects.hashCode(this.wrappedTrain);
        hash = 47 * hash + this.dayOffset;
        hash = 47 * hash + this.pass;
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
        final TrainPathWrapper other = (TrainPathWrapper)obj;
        if (this.dayOffset != other.dayOffset)
            return false;
        if (this.pass != other.pass)
            return false;
        if (!Objects.equals(this.pathAbsTimes, other.pathAbsTimes))
            return false;
        return Objects.equals(this.wrappedTrain, other.wrappedTrain);
    }

    @Override
    public String toString()
    {
        return "TrainPathWrapper{" + "path=" + pathAbsTimes.idLocalita + ", wrappedTrain=" + wrappedTrain + ", dayOffset=" + dayOffset + ", pass=" + pass + '}';
    }
    
}
