package com.cymelia.circolato.qualita;

/**
 * Event of a train at a station whose deviation is analysed.
 */
public enum Event {
    ARRIVAL("A"),
    DEPARTURE("D"),
    /**
     * Its deviation is the extra dwell: departure deviation minus arrival deviation.
     */
    STOP_TIME("S");

    private final String abbreviation;

    Event(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * Short form shown after the station name, e.g. "Roma [A]".
     */
    public String getAbbreviation() {
        return abbreviation;
    }
}
