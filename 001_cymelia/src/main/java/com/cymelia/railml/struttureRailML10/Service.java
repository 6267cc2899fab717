/*
 * Describes a service with its id, dates, bit mask and timetable period id, plus lists of
 * operating days and specials that start empty.
 */
package com.cymelia.railml.struttureRailML10;

import java.util.LinkedList;

public class Service {
        public String serviceID;
        public String description;
        public String startDate;
        public String endDate;
        public String bitMask;
        public String timetablePeriodID;
        public LinkedList<OperatingDay> operatingDays = new LinkedList<>();
        public LinkedList<Special> specials = new LinkedList<>();
    }
