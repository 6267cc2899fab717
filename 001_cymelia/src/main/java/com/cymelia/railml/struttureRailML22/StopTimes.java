/*
 * Holds minimal time, operational reserve and additional reserve as strings, null by default.
 */
package com.cymelia.railml.struttureRailML22;

public class StopTimes {
    public String minimalTime = null;
    public String operationalReserve = null;
    public String additionalReserve = null;
}
