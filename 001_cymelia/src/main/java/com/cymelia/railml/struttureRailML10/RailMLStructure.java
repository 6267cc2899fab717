/*
 * Root of the parsed structure, holding one timetable that is created empty.
 */
package com.cymelia.railml.struttureRailML10;

public class RailMLStructure {
    public Timetable timetable = new Timetable();
}
