/*
 * Pairs a holiday description with its date, both null until set.
 */
package com.cymelia.railml.struttureRailML22;

public class Holiday {
    public String description = null;
    public String holidayDate = null;
}
