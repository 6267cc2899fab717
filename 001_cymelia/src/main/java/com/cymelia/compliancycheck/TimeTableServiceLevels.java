/*
 * Groups StationServiceLevels by station name. addRequisitoECompliancy creates a station's entry
 * or extends an existing one with one time span and its ServiceLevel. getTimeSpans merges every
 * station's spans into one sorted list without duplicates, and getStationIthServiceLevel reads a
 * station's levels by position in span order.
 */
package com.cymelia.compliancycheck;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TimeTableServiceLevels {

    /**
     * LinkedHashMap keeps stations in the order they were first added; putting a station again
     * keeps its place.
     */
    private Map<String, StationServiceLevels> serviceLevels;
    
    public TimeTableServiceLevels() {
        
        serviceLevels = new LinkedHashMap<>();
    }

    public void addServiceLevels(String station, StationServiceLevels ssl) {
        
        serviceLevels.put(station, ssl);
    }

    public Map<String, StationServiceLevels> getServiceLevels() {
        return serviceLevels;
    }
    
    public List<TimeTableTimeSpan> getTimeSpans(){
        
        List<TimeTableTimeSpan> timeSpans = new LinkedList<>();
        
        for (String station: serviceLevels.keySet()) {
            
            for (TimeTableTimeSpan ttts : serviceLevels.get(station).getTimeSpans()) {
                // contains relies on TimeTableTimeSpan.equals, so a span with the same start, end
                // and flag is listed once even if several stations have it.
                if (!timeSpans.contains(ttts))
                    timeSpans.add(ttts);
            }
        }
        
        timeSpans.sort(Comparator.naturalOrder());
        
        return timeSpans;
    }
    
    public void addRequisitoECompliancy(String stazione, int inizio, int fine, boolean giornataIntera, int fermate, int effettuate, int effettuateConTolleranza) {
        
        StationServiceLevels ssl;
        if (!serviceLevels.containsKey(stazione))
            ssl = new StationServiceLevels();
        else
            ssl = serviceLevels.get(stazione);
        
        // fine - 1 makes the stored end inclusive: inizio 21600 and fine 25200 become
        // 21600..25199, whose getEndTime is "0659".
        ssl.addServiceLevel(
            new TimeTableTimeSpan(inizio, fine - 1, giornataIntera),
            new ServiceLevel(fermate, effettuate, effettuateConTolleranza));
        
        serviceLevels.put(stazione, ssl);
    }
    
    /**
     * i counts positions in the station's span order. The method returns null for an unknown
     * station or when i is not below the number of spans.
     */
    public ServiceLevel getStationIthServiceLevel(String stazione, int i) {
        if (!serviceLevels.containsKey(stazione))
            return null;
        
        StationServiceLevels ssl = serviceLevels.get(stazione);
        
        if (ssl.getServiceLevels().size() <= i)
            return null;
        
        int j = 0;
        for(TimeTableTimeSpan ttts : ssl.getServiceLevels().keySet()) {
            if (j == i)
                return ssl.getServiceLevels().get(ttts);
            j++;
        }
        
        return null;
    }
}
