/*
 * Lower-table row naming a train and a 1-based route passage placed on a shorter default track,
 * plus the day it was found on.
 */
package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

@lombok.ToString(exclude = "day")
class ShortTrackResult2 {

    @lombok.Getter
    private final IDTreno idTreno;
    @lombok.Getter
    private final int passaggio;
    private final int day;

    public ShortTrackResult2(IDTreno idTreno, int passaggio, int day) {
        this.idTreno = idTreno;
        this.passaggio = passaggio;
        this.day = day;
    }

    /**
     * Prefix shown before the train for later days: day 2 gives "2d:", while day 0 or less gives
     * nothing.
     */
    public String getDayPrefix() {
        if (day > 0) {
            return day + "d:";
        }
        return "";
    }

    /**
     * Hash and equality use only the train and the passage and leave out the day, so runChecks
     * keeps one result per train and passage across days.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.idTreno);
        hash = 53 * hash + this.passaggio;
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
        final ShortTrackResult2 other = (ShortTrackResult2) obj;
        if (this.passaggio != other.passaggio) {
            return false;
        }
        return Objects.equals(this.idTreno, other.idTreno);
    }

}
