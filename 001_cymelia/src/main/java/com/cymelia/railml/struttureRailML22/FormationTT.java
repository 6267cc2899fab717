/*
 * Holds a formation reference for a timetable, with weight, load, length, speed and timetable load
 * as strings, null by default.
 */
package com.cymelia.railml.struttureRailML22;

public class FormationTT {
    public String formationRef = null;
    public String weight = null;
    public String load = null;
    public String length = null;
    public String speed = null;
    public String timetableLoad = null;}
