package com.cymelia.circolato.analisiNonPianificato;

import java.time.LocalDate;
import java.util.Objects;

/**
 * A date forced into the report (INCLUDE) or out of it (EXCLUDE) whatever its day of the week.
 * Ordered by date, then inclusions before exclusions.
 */
public class LocalDateInclusion implements Comparable<LocalDateInclusion> {

    public enum Inclusion {
        INCLUDE,
        EXCLUDE
    }

    private final LocalDate date;
    private final Inclusion inclusion;

    public LocalDateInclusion(LocalDate date, Inclusion inclusion) {
        this.date = date;
        this.inclusion = inclusion;
    }

    public LocalDate getDate() {
        return date;
    }

    public Inclusion getInclusion() {
        return inclusion;
    }

    @Override
    public int compareTo(LocalDateInclusion o) {
        final int c = date.compareTo(o.date);
        // Relies on the enum order, so INCLUDE sorts before EXCLUDE on the same date. An inclusion
        // and an exclusion of the same date are two distinct values.
        return c != 0 ? c : inclusion.compareTo(o.inclusion);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocalDateInclusion)) {
            return false;
        }
        final LocalDateInclusion other = (LocalDateInclusion) obj;
        // Consistent with compareTo: equal exactly when compareTo gives 0.
        return date.equals(other.date) && inclusion == other.inclusion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, inclusion);
    }

    /**
     * Shown in the list of exceptions: "+ 2024-03-01" for an included date, "- 2024-03-01" for an
     * excluded one.
     */
    @Override
    public String toString() {
        // LocalDate prints as yyyy-MM-dd.
        return (inclusion == Inclusion.INCLUDE ? "+ " : "- ") + date;
    }
}
