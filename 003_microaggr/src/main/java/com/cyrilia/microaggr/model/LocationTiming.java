/*
 * Holds the scheduled timing at one location as either a stop or a pass; the factory used fixes
 * that choice and it cannot change afterwards.
 */
package com.cyrilia.microaggr.model;

/**
 * Scheduled timing data (stop or pass) at a location.
 */
public class LocationTiming {

    private final boolean stop;
    private Integer plannedArrival;
    private Integer plannedDeparture;
    // for stops: minimum stop time
    private int minimumStopTime = 0;
    // for stops: planned stop time
    private int stopTime = 0;

    /**
     * Bare stop with null planned times and zero stop times, to be filled in later through the
     * setters.
     */
    public static LocationTiming stop() {
        return new LocationTiming(true);
    }

    public static LocationTiming pass() {
        return new LocationTiming(false);
    }

    public static LocationTiming stop(
            Integer plannedArrival, Integer plannedDeparture, 
            int minimumStopTime, int stopTime) {
        return new LocationTiming(
                true, plannedArrival, plannedDeparture, minimumStopTime, stopTime);
    }

    /**
     * A pass uses its single time as both arrival and departure, with zero stop times.
     */
    public static LocationTiming pass(Integer plannedPass) {
        return new LocationTiming(
                false, plannedPass, plannedPass, 0, 0);
    }

    private LocationTiming(boolean stop) {
        this.stop = stop;
    }

    private LocationTiming(
            boolean stop, Integer plannedArrival, Integer plannedDeparture, 
            int minimumStopTime, int stopTime) {
        this.stop = stop;
        this.plannedArrival = plannedArrival;
        this.plannedDeparture = plannedDeparture;
        this.minimumStopTime = minimumStopTime;
        this.stopTime = stopTime;
    }

    public Integer getPlannedArrival() {
        return plannedArrival;
    }

    public void setPlannedArrival(Integer plannedArrival) {
        this.plannedArrival = plannedArrival;
    }

    public Integer getPlannedDeparture() {
        return plannedDeparture;
    }

    public void setPlannedDeparture(Integer plannedDeparture) {
        this.plannedDeparture = plannedDeparture;
    }

    public int getMinimumStopTime() {
        return minimumStopTime;
    }

    public void setMinimumStopTime(int minimumStopTime) {
        this.minimumStopTime = minimumStopTime;
    }

    public int getStopTime() {
        return stopTime;
    }

    /**
     * Only stops may carry a stop time; on a pass this throws and the value is left unchanged.
     */
    public void setStopTime(int stopTime) throws MicroAggrModelException {
        if (!isStop()) {
            throw new MicroAggrModelException("Forbidden to set a stop time to a pass!");
        }
        this.stopTime = stopTime;
    }

    /**
     * Package-private duplicate of all five fields; the Integer times are shared, which is
     * harmless because boxed Integers are immutable.
     */
    LocationTiming copy() {
        return new LocationTiming(
                stop, plannedArrival, plannedDeparture, minimumStopTime, stopTime);
    }

    /**
     * Goes through setStopTime, so on a pass it throws rather than copying the minimum.
     */
    public void setStopTimeToMin() throws MicroAggrModelException {
        setStopTime(minimumStopTime);
    }

    public boolean isStop() {
        return stop;
    }
}
