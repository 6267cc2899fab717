/*
 * Holds one missing-platform finding for a train at a passage index, plus a day offset used only
 * to build a text prefix. Equality and hashing depend on train and passage alone.
 */
package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

class MissingPlatformResult {

    private final IDTreno idTreno;
    private final int passaggio;
    /**
     * Kept out of equals, hashCode and toString, so two results that differ only in day count as
     * duplicates in a hash set.
     */
    private final int day;

    public MissingPlatformResult(IDTreno idTreno, int passaggio, int day) {
        this.idTreno = idTreno;
        this.passaggio = passaggio;
        this.day = day;
    }

    public IDTreno getIdTreno() {
        return idTreno;
    }

    public int getPassaggio() {
        return passaggio;
    }

    /**
     * For day 2 this returns "2d:"; a zero or negative day gives an empty prefix.
     */
    public String getDayPrefix() {
        if (day > 0) {
            return day + "d:";
        }
        return "";
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields that equals compares, so equal results always share a hash.
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.idTreno);
        hash = 41 * hash + this.passaggio;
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
        final MissingPlatformResult other = (MissingPlatformResult) obj;
        if (this.passaggio != other.passaggio) {
            return false;
        }
        return Objects.equals(this.idTreno, other.idTreno);
    }

    @Override
    public String toString() {
        return "MissingPlatformResult(idTreno=" + getIdTreno() + ", passaggio=" + getPassaggio() + ")";
    }
}
