package com.cymelia.railml.struttureRailML22;

import java.util.LinkedList;

/**
 * An operatingPeriod of the timetable: the attributes are kept as unparsed text, and the operating
 * days and special services start out empty.
 */
public class OperatingPeriod {
    private String id = null;
    private String description = null;
    private String startDate = null;
    private String endDate = null;
    private String bitmask = null;
    private String timetablePeriodRef = null;

    public LinkedList<OperatingDay> operatingDays = new LinkedList<>();
    public LinkedList<SpecialService> specialServices = new LinkedList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getBitmask() {
        return bitmask;
    }

    public void setBitmask(String bitmask) {
        this.bitmask = bitmask;
    }

    public String getTimetablePeriodRef() {
        return timetablePeriodRef;
    }

    public void setTimetablePeriodRef(String timetablePeriodRef) {
        this.timetablePeriodRef = timetablePeriodRef;
    }
}
