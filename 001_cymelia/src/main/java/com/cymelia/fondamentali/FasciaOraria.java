package com.cymelia.fondamentali;

/**
 * A time band of the day, from a start to an end in seconds from midnight, shown as "HH:mm-HH:mm".
 * Bands order by start, then by end.
 */
public class FasciaOraria implements Comparable<FasciaOraria> {

    private final int inizio;
    private final int fine;

    public FasciaOraria(int inizio, int fine) {
        this.inizio = inizio;
        this.fine = fine;
    }

    @Override
    public int compareTo(FasciaOraria o) {
        int ret = Integer.compare(inizio, o.inizio);
        return ret != 0 ? ret : Integer.compare(fine, o.fine);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FasciaOraria && ((FasciaOraria) o).inizio == inizio && ((FasciaOraria) o).fine == fine;
    }

    @Override
    public int hashCode() {
        // Bands equal under equals get the same hash.
        return 31 * inizio + fine;
    }

    @Override
    public String toString() {
        return ora(inizio) + "-" + ora(fine);
    }

    private static String ora(int secondi) {
        // Leftover seconds are dropped and hours do not wrap at 24. For example, 3725 gives
        // "01:02" and 90000 gives "25:00".
        return String.format("%02d:%02d", secondi / 3600, (secondi % 3600) / 60);
    }
}
