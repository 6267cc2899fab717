/*
 * Holds a section reference and a distance, with run times created at construction.
 */
package com.cymelia.railml.struttureRailML22;

public class SectionTT {
    public String section = null;
    public String distance = null;
    public RunTimes runTimes = new RunTimes();
}
