/*
 * Holds one operating day deviance: operating code, day type and holiday offset, as strings.
 */
package com.cymelia.railml.struttureRailML22;

public class OperatingDayDeviance {
    public String operatingCode = null;
    public String dayType = null;
    public String holidayOffset = null;
}
