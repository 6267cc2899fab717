package com.cymelia.base.orario.srt;

/**
 * This exception is raised when the name of a station is missing from the table
 * used for name conversion
 *
 */
public class MissingStationNameException extends Exception{
    private String stationName;

    /**
     * The stationName is kept for callers; no message is passed to Exception.
     */
    public MissingStationNameException(String stationName) {
        this.stationName = stationName;
    }

    public String getStationName() {
        return stationName;
    }
}
