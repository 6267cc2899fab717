/*
 * Holds a timetable period id, description, and start and end dates as strings.
 */
package com.cymelia.railml.struttureRailML10;

public class TimetablePeriod {
        public String timetablePeriodID;
        public String description;
        public String startDate;
        public String endDate;
    }
