/*
 * Holds a timetable period's id, description and dates, plus its holidays in a string-keyed map
 * that starts empty.
 */
package com.cymelia.railml.struttureRailML22;

import java.util.HashMap;
import java.util.Map;

public class TimetablePeriod {
    public String id = null;
    public String description = null;
    public String startDate = null;
    public String endDate = null;

    public Map<String, Holiday> holidays = new HashMap<String, Holiday>();
}
