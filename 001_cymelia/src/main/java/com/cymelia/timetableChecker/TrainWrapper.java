/*
 * Identifies one train on a given day offset, so the same train with offset 1 and with offset 0
 * are different keys in hash-based collections.
 */
package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

public class TrainWrapper
{
    public final IDTreno idTreno;
    public final int dayOffset;

    public TrainWrapper(IDTreno idTreno, int dayOffset)
    {
        this.idTreno = idTreno;
        this.dayOffset = dayOffset;
    }

    @Override
    public int hashCode()
    {
        // Calls idTreno.hashCode() directly, so hashing requires a non-null idTreno; equals
        // compares the same two fields.
        int hash = 3;
        hash = 67 * hash + this.dayOffset;
        hash = 67 * hash + this.idTreno.hashCode();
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
        final TrainWrapper other = (TrainWrapper)obj;
        if (this.dayOffset != other.dayOffset)
            return false;
        return Objects.equals(this.idTreno, other.idTreno);
    }

    @Override
    public String toString()
    {
        return "TrainWrapper{" + "idTreno=" + idTreno + ", dayOffset=" + dayOffset + '}';
    }
    
    
}
