/*
 * Immutable record of one edge flagged by a check. It holds a train, the index of the path stop
 * that ends the edge, and a day count that is used only as a text prefix.
 */
package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

public final class EdgeCheckResult {

    private final IDTreno idTreno;
    private final int daPassaggio;
    private final int day;

    public EdgeCheckResult(IDTreno idTreno, int daPassaggio, int day) {
        this.idTreno = idTreno;
        this.daPassaggio = daPassaggio;
        this.day = day;
    }

    public IDTreno getIdTreno() {
        return idTreno;
    }

    public int getDaPassaggio() {
        return daPassaggio;
    }
    
    /**
     * A positive day gives a prefix such as "2d:" for day 2. Zero or a negative day gives an empty
     * string.
     */
    public String getDayPrefix() {
        if (day > 0) {
            return day + "d:";
        }
        return "";
    }

    /**
     * day takes no part in hashing or equality, so the same train and stop on different days count
     * as one result.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 41 * hash + Objects.hashCode(this.idTreno);
        hash = 41 * hash + this.daPassaggio;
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
        final EdgeCheckResult other = (EdgeCheckResult) obj;
        if (this.daPassaggio != other.daPassaggio) {
            return false;
        }
        return Objects.equals(this.idTreno, other.idTreno);
    }

    @Override
    public String toString() {
        return "EdgeCheckResult(idTreno=" + this.getIdTreno() + ", daPassaggio=" + this.getDaPassaggio() + ")";
    }
}
