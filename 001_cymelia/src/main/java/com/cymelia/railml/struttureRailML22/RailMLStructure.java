/*
 * Root of the parsed structure: each kind of element is kept in its own string-keyed map, and all
 * maps start empty.
 */
package com.cymelia.railml.struttureRailML22;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RailMLStructure {
    public Map<String, Vehicle> vehicles = new HashMap<String, Vehicle>();
    public Map<String, Formation> formations = new HashMap<>();
    public Map<String, OperatingPeriod> operatingPeriods = new HashMap<>();
    public Map<String, Category> categories = new HashMap<String, Category>();
    public Map<String, TrainPart> trainParts = new HashMap<String, TrainPart>();
    public Map<String, Train> trains = new HashMap<String, Train>();
    public Map<String, OperationControlPoint> operationControlPoints = new HashMap<String, OperationControlPoint>();
    public Map<String, TrainGroup> trainGroups = new HashMap<>();
    /**
     * Unlike the other maps this one is a TreeMap, so timetable periods iterate in ascending
     * string order of their keys, e.g. "10" before "9".
     */
    public Map<String, TimetablePeriod> timetablePeriods = new TreeMap<>();
    public Map<String, OperationalUndertaking> operationalUndertakings = new HashMap<>();
}
