/*
 * Stores a time range in seconds with a whole-day flag and formats each end as HHMM. Ranges sort
 * with whole-day spans last, then by start, then by end. equals and hashCode use the same three
 * fields, so they agree with compareTo.
 */
package com.cymelia.compliancycheck;

public class TimeTableTimeSpan implements Comparable<TimeTableTimeSpan>{
    
    private int start;
    private int end;
    private boolean giornataIntera;

    public TimeTableTimeSpan(int start, int end, boolean giornataIntera) {
        this.start = start;
        this.end = end;
        this.giornataIntera = giornataIntera;
    }
    
    public boolean isGiornataIntera() {
        return giornataIntera;
    }
    
    /**
     * Hours wrap past 23 into the next day. Example: start 91800 gives h 25 and m 30, then h 1, so
     * the result is "0130".
     */
    public String getStartTime() {
        int h = Math.floorDiv(start, 3600);
        int m = Math.floorDiv(start - (h * 3600), 60);
        while (h > 23)
            h -= 24;
        String str = "";
        if (h < 10)
            str += "0";
        str += "" + h;
        if (m < 10)
            str += "0";
        str += "" + m;
        return str;
    }
    
    /**
     * Same formatting as getStartTime, applied to end.
     */
    public String getEndTime() {
        int h = Math.floorDiv(end, 3600);
        int m = Math.floorDiv(end - (h * 3600), 60);
        while (h > 23)
            h -= 24;
        String str = "";
        if (h < 10)
            str += "0";
        str += "" + h;
        if (m < 10)
            str += "0";
        str += "" + m;
        return str;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 59 * hash + this.start;
        hash = 59 * hash + this.end;
        hash = 59 * hash + (this.giornataIntera ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeTableTimeSpan other = (TimeTableTimeSpan) obj;
        if (this.start != other.start)
            return false;
        if (this.end != other.end)
            return false;
        if (this.giornataIntera != other.giornataIntera)
            return false;
        return true;
    }

    /**
     * Whole-day spans sort after every other span, so (0, 3599, false) comes before (0, 86399,
     * true). Otherwise start decides first and end breaks ties.
     */
    @Override
    public int compareTo(TimeTableTimeSpan o) {
        if (giornataIntera != o.giornataIntera)
            return giornataIntera ? 1 : -1;
        
        int startCompare = Integer.compare(start, o.start);
        int endCompare = Integer.compare(end, o.end);
        return startCompare != 0 ? startCompare : endCompare;
    }
}
