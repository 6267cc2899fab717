/*
 * Holds the settings of one layer: a name, a start hour and duration, a peak flag, single- and
 * double-track buffers, a section margin, a date and a schematic network file name. The
 * constructor sets every value and the getters only read them, since there are no setters. equals
 * and hashCode use every field, the doubles by their bit patterns and the date by its millisecond
 * time. Two instances built from equal inputs therefore match as map or set keys.
 */
package com.cymelia.graforete2;

import java.util.Date;
import java.util.Objects;

class LayerUIC405Info {
    private String name;
    private int startHour;
    private int duration;
    private boolean peak;
    private double singleTrackBuffer;
    private double doubleTrackBuffer;
    private double sectionMargin;
    /**
     * The constructor stores this reference as given and getDate returns it. Both equals and
     * hashCode call getTime on it, so it must be non-null whenever they run.
     */
    private Date date;
    private String schematicNetworkFileName;
    
    public LayerUIC405Info(String name, int startHour, int duration, boolean peak, double singleTrackBuffer, double doubleTrackBuffer, double sectionMargin, Date date, String schematicNetworkFileName) {
        this.name = name;
        this.startHour = startHour;
        this.duration = duration;
        this.peak = peak;
        this.singleTrackBuffer = singleTrackBuffer;
        this.doubleTrackBuffer = doubleTrackBuffer;
        this.sectionMargin = sectionMargin;
        this.date = date;
        this.schematicNetworkFileName = schematicNetworkFileName;
    }

    public String getName() {
        return name;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isPeak() {
        return peak;
    }

    public double getSingleTrackBuffer() {
        return singleTrackBuffer;
    }

    public double getDoubleTrackBuffer() {
        return doubleTrackBuffer;
    }

    public double getSectionMargin() {
        return sectionMargin;
    }

    public Date getDate() {
        return date;
    }

    public String getSchematicNetworkFileName() {
        return schematicNetworkFileName;
    }

    @Override
    public int hashCode() {
        // Starts from 5 and folds in each field in declaration order as hash = 89 * hash +
        // fieldHash. Every field used here is also compared in equals, which keeps equal objects
        // at equal hashes.
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.name);
        hash = 89 * hash + this.startHour;
        hash = 89 * hash + this.duration;
        hash = 89 * hash + (this.peak ? 1 : 0);
        // Folds the 64-bit pattern into an int by XOR of its upper and lower halves. For example,
        // bits 0x0000000100000002 give 1 ^ 2 = 3.
        hash = 89 * hash + (int) (Double.doubleToLongBits(this.singleTrackBuffer) ^ (Double.doubleToLongBits(this.singleTrackBuffer) >>> 32));
        hash = 89 * hash + (int) (Double.doubleToLongBits(this.doubleTrackBuffer) ^ (Double.doubleToLongBits(this.doubleTrackBuffer) >>> 32));
        hash = 89 * hash + (int) (Double.doubleToLongBits(this.sectionMargin) ^ (Double.doubleToLongBits(this.sectionMargin) >>> 32));
        // Hashes the boxed millisecond value, so two Date objects for the same instant add the
        // same amount.
        hash = 89 * hash + Objects.hashCode(this.date.getTime());
        hash = 89 * hash + Objects.hashCode(this.schematicNetworkFileName);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LayerUIC405Info other = (LayerUIC405Info) obj;
        if (this.startHour != other.startHour) {
            return false;
        }
        if (this.duration != other.duration) {
            return false;
        }
        if (this.peak != other.peak) {
            return false;
        }
        // Comparing bit patterns matches the hashing above: NaN equals NaN, while 0.0 and -0.0
        // differ.
        if (Double.doubleToLongBits(this.singleTrackBuffer) != Double.doubleToLongBits(other.singleTrackBuffer)) {
            return false;
        }
        if (Double.doubleToLongBits(this.doubleTrackBuffer) != Double.doubleToLongBits(other.doubleTrackBuffer)) {
            return false;
        }
        if (Double.doubleToLongBits(this.sectionMargin) != Double.doubleToLongBits(other.sectionMargin)) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.schematicNetworkFileName, other.schematicNetworkFileName)) {
            return false;
        }
        // Compares the two dates by value, as boxed long milliseconds.
        if (!Objects.equals(this.date.getTime(), other.date.getTime())) {
            return false;
        }
        return true;
    }
    
}
