/*
 * Holds stop times created at construction, a commercial flag that defaults to true, and an on/off
 * string.
 */
package com.cymelia.railml.struttureRailML22;

public class StopDescription {
    public StopTimes stopTimes = new StopTimes();
    public boolean commercial = true;
    public String onOff;
}
