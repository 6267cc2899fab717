/*
 * Stores arrival and departure as integers plus day offsets, parsing strings through one
 * MyTimeFormat shared by every instance. The getters add the day offset, and each falls back to
 * the other time when its own is missing.
 */
package com.cymelia.railml.struttureRailML22;

import com.cymelia.base.oraParser.MyTimeFormat;

public class Times {
    /**
     * Static: every call to the MyTimeFormat constructor replaces the parser used by all Times
     * objects.
     */
    private static MyTimeFormat stf;
    private String scope = null;
    private int arrivalDay = 0;
    private int departureDay = 0;
    private Integer arrival = null;
    private Integer departure = null;

    public Times(MyTimeFormat stf) {
        Times.stf = stf;
    }

    public Times(Times o) {
        stf = stf;
        scope = o.scope;
        arrivalDay = o.arrivalDay;
        departureDay = o.departureDay;
        arrival = o.arrival;
        departure = o.departure;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
        if (scope == null)
            System.out.println("Scope has been set to null!");
    }

    /**
     * A null string clears the arrival. Otherwise the parsed value is stored, and a failed parse
     * also leaves it null.
     */
    public void setArrival(String arrival) {
        if (arrival == null)
            this.arrival = null;
        else
            this.arrival = parsaOra(arrival);
    }

    public void setArrival(int arrival) {
        this.arrival = arrival;
    }

    public void setArrivalDay(int day) {
        this.arrivalDay = day;
    }

    public void setDeparture(String departure) {
        if (departure == null)
            this.departure = null;
        else
            this.departure = parsaOra(departure);
    }

    public void setDeparture(int departure) {
        this.departure = departure;
    }

    public void setDepartureDay(int day) {
        this.departureDay = day;
    }

    /**
     * Returns arrival plus 86400 for each arrival day, e.g. 3600 with arrivalDay 1 gives 90000.
     * With no arrival it returns the departure result instead; the recursion stops there because
     * departure is then non-null.
     */
    public Integer getArrival() {
        if (arrival == null) {
            if (this.departure != null)
                return getDeparture();
            return null;
        }
        return this.arrival + arrivalDay * 24 * 60 * 60;
    }

    public Integer getDeparture() {
        if (departure == null) {
            if (this.arrival != null)
                return getArrival();
            return null;
        }
        return this.departure + departureDay * 24 * 60 * 60;
    }

    /**
     * Cuts the string at the first dot, so "08:15:30.5" is parsed as "08:15:30". Any exception
     * from parsing yields null.
     */
    private Integer parsaOra(String ora) {
        try {
            if (ora.contains("."))
                ora = ora.substring(0, ora.indexOf("."));
            return stf.parse(ora);
        } catch (Exception ex) {
        }
        return null;
    }

}
