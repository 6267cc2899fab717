package com.cymelia.railml.struttureRailML22;

import java.util.Objects;

/**
 * The operatingPeriodRef of a trainPart. Two refs are equal when they point to the same
 * operatingPeriod, so trainParts can be compared by their period.
 */
public class OperatingPeriodRef {
    public String ref = null;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof OperatingPeriodRef))
            return false;
        return Objects.equals(ref, ((OperatingPeriodRef) o).ref);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ref);
    }
}
