/*
 * Top-level timetable: operating periods, version, timetable periods, trains keyed by string,
 * interval groups mapping a key to a string set, and connections.
 */
package com.cymelia.railml.struttureRailML10;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class Timetable {
    public OperatingPeriods operatingPeriods = new OperatingPeriods();
    public String version;
    public LinkedList<TimetablePeriod> timetablePeriods = new LinkedList<>();
    public Map<String, Train> trains = new HashMap<>();
    public Map<String, Set<String>> intervalGroups = new HashMap<>();
    /**
     * Connection overrides neither equals nor hashCode, so this set tells connections apart by
     * object identity.
     */
    public Set<Connection> connections = new HashSet<>();
}
