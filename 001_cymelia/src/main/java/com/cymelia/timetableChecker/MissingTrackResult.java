/*
 * Holds one reported train passage: a train id, a 1-based passage index into that train's route,
 * and a day offset that is used only to build a display prefix.
 */
package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

class MissingTrackResult
{
    private final IDTreno idTreno;
    private final int passaggio;
    private final int day;

    public MissingTrackResult(IDTreno idTreno, int passaggio, int day)
    {
        this.idTreno = idTreno;
        this.passaggio = passaggio;
        this.day = day;
    }

    public IDTreno getIdTreno()
    {
        return idTreno;
    }

    public int getPassaggio()
    {
        return passaggio;
    }

    /**
     * A day of 0 or below gives an empty prefix, and day 2 gives "2d:", which the table puts in
     * front of times.
     */
    public String getDayPrefix()
    {
        if (day > 0)
            return day + "d:";
        else
            return "";
    }

    /**
     * The day is left out of both hashCode and equals, so the same train and passage on different
     * days count as one result, for example in a HashSet.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.idTreno);
        hash = 97 * hash + this.passaggio;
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
        final MissingTrackResult other = (MissingTrackResult) obj;
        if (this.passaggio != other.passaggio)
            return false;
        return Objects.equals(this.idTreno, other.idTreno);
    }

    @Override
    public String toString()
    {
        return "MissingTrackResult(idTreno=" + getIdTreno() + ", passaggio=" + getPassaggio() + ")";
    }
}
