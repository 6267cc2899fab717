/*
 * Mutable settings for a compression run: a boolean flag, the start and end times that bound the
 * compression window, and the additional time rate.
 */
package com.cyrilia.microaggr.UIC406;

public class UIC406Configuration {
    private boolean fixDwellTimes;
    /**
     * Fraction added on top of occupancy time; for example, 0.25 scales it by 1.25 in capacity
     * consumption.
     */
    private double additionalTimeRate;
    /**
     * Results divide by end minus start, so equal values give a zero divisor.
     */
    private int compressionStart;
    private int compressionEnd;

    public UIC406Configuration(boolean fixDwellTimes, int compressionStart, 
                               int compressionEnd, double additionalTimeRate) {
        this.fixDwellTimes = fixDwellTimes;
        this.compressionStart = compressionStart;
        this.compressionEnd = compressionEnd;
        this.additionalTimeRate  = additionalTimeRate;
    }
    
    public boolean isFixDwellTimes() {
        return fixDwellTimes;
    }

    public void setFixDwellTimes(boolean fixDwellTimes) {
        this.fixDwellTimes = fixDwellTimes;
    }

    public int getCompressionStart() {
        return compressionStart;
    }

    public void setCompressionStart(int compressionStart) {
        this.compressionStart = compressionStart;
    }

    public int getCompressionEnd() {
        return compressionEnd;
    }

    public void setCompressionEnd(int compressionEnd) {
        this.compressionEnd = compressionEnd;
    }
    
    public double getAdditionalTimeRate() {
        return additionalTimeRate;
    }

    public void setAdditionalTimeRate(double additionalTimeRate) {
        this.additionalTimeRate = additionalTimeRate;
    }
}
