/*
 * Immutable value holding a station, an integer index and a start and end time stored as plain
 * ints, all set once by the constructor, which does not check that the start comes before the end.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.strutture.DatiLocalita;

public class MovingTimeBand {
    private final DatiLocalita station;
    private final int index;
    private final int startTime;
    private final int endTime;

    public MovingTimeBand(DatiLocalita station, int index, int startTime, int endTime) {
        this.station = station;
        this.index = index;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public DatiLocalita getStation() {
        return station;
    }

    public int getIndex() {
        return index;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        // The index is left out of the string form, so two bands that differ only by index print
        // the same.
        return "{" +
                "station=" + station +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
