/*
 * Holds the step-up time for one station and trainset pair, together with an optional threshold
 * where null means none. Instances are mutable and compare equal only when both fields match,
 * which is how the table model detects that an existing row carries a different value.
 */
package com.cymelia.micro.distribuzioni;

import java.util.Objects;

public class StepUpValue {
    private int time;
    private Integer threshold;
    
    /**
     * StepUpTableModel uses this copy so that rows added together never share one mutable
     * instance.
     */
    public StepUpValue(StepUpValue other) {
        this.time = other.time;
        this.threshold = other.threshold;
    }
    
    public StepUpValue(int time) {
        this.time = time;
        this.threshold = null;
    }
    
    public StepUpValue(int time, int threshold) {
        this.time = time;
        this.threshold = threshold;
    }
    
    public int getTime() {
        return this.time;
    }
    
    public Integer getThreshold() {
        return this.threshold;
    }
    
    public void setTime(int time) {
        this.time = time;
    }
    
    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }
    
    public boolean hasThreshold() {
        return (this.threshold != null);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + this.time;
        hash = 59 * hash + Objects.hashCode(this.threshold);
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
        final StepUpValue other = (StepUpValue) obj;
        if (this.time != other.time) {
            return false;
        }
        if (!Objects.equals(this.threshold, other.threshold)) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        return "time="+time+", threshold="+threshold;
    }
    
}
