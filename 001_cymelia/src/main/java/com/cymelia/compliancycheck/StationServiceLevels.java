/*
 * Holds one station's ServiceLevel for each time span. The TreeMap keeps the spans in
 * TimeTableTimeSpan compareTo order, and both key iteration and index lookups follow that order.
 */
package com.cymelia.compliancycheck;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StationServiceLevels {

    private Map<TimeTableTimeSpan, ServiceLevel> serviceLevels;
    
    public StationServiceLevels() {
        
        serviceLevels = new TreeMap<>();
    }

    public void addServiceLevel(TimeTableTimeSpan timespan, ServiceLevel serviceLevel) {
        
        // A span comparing equal to an existing key replaces that key's level.
        serviceLevels.put(timespan, serviceLevel);
    }

    public Map<TimeTableTimeSpan, ServiceLevel> getServiceLevels() {
        return serviceLevels;
    }
    
    public List<TimeTableTimeSpan> getTimeSpans(){
        
        List<TimeTableTimeSpan> timeSpans = new LinkedList<>();
        
        timeSpans.addAll(serviceLevels.keySet());
        
        // The TreeMap keys are already in natural order, so this sort leaves that order unchanged.
        timeSpans.sort(Comparator.naturalOrder());
        
        return timeSpans;
    }
    
    /**
     * Walks the keys in sorted order and returns the one at position index, or null when index is
     * beyond the last key.
     */
    public TimeTableTimeSpan getChiaveIesimoServiceLevel(int index) {
        int i = 0;
        for (TimeTableTimeSpan ttts : serviceLevels.keySet()) {
            if (i == index)
                return ttts;
            i++;
        }
        return null;
    }
}
