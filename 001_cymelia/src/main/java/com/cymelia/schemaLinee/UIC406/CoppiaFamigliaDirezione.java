package com.cymelia.schemaLinee.UIC406;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Ordered pair of family directions on a line section: the headway stored under it is the
 * minimum time between a run of the first and a following run of the second, so (A, B) and
 * (B, A) are different keys.
 */
public class CoppiaFamigliaDirezione {

    private final FamigliaDirezione famigliaDirezione1;

    private final FamigliaDirezione famigliaDirezione2;

    /**
     * Both directions are required. A null one makes Preconditions throw NullPointerException, so
     * equals and hashCode can rely on non-null fields.
     */
    public CoppiaFamigliaDirezione(FamigliaDirezione famigliaDirezione1, FamigliaDirezione famigliaDirezione2) {
        Preconditions.checkNotNull(famigliaDirezione1);
        Preconditions.checkNotNull(famigliaDirezione2);
        this.famigliaDirezione1 = famigliaDirezione1;
        this.famigliaDirezione2 = famigliaDirezione2;
    }

    public FamigliaDirezione getFamigliaDirezione1() {
        return famigliaDirezione1;
    }

    public FamigliaDirezione getFamigliaDirezione2() {
        return famigliaDirezione2;
    }

    @Override
    public int hashCode() {
        // The hash is positional, like equals. (A, B) and (B, A) hash differently unless both
        // directions hash alike.
        return Objects.hash(famigliaDirezione1, famigliaDirezione2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof, so that only an object of exactly this class can equal
        // a pair.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final CoppiaFamigliaDirezione other = (CoppiaFamigliaDirezione) obj;
        // Both fields are non-null by construction, so a plain equals call cannot fail on null.
        return famigliaDirezione1.equals(other.famigliaDirezione1) && famigliaDirezione2.equals(other.famigliaDirezione2);
    }

    @Override
    public String toString() {
        return famigliaDirezione1 + " -> " + famigliaDirezione2;
    }
}
