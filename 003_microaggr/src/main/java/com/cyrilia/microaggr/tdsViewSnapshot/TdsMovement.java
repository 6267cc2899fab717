package com.cyrilia.microaggr.tdsViewSnapshot;

import java.awt.Color;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;

/**
 * One train's pass through one TDS section, with times as ints.
 */
public abstract class TdsMovement {
    /**
     * Returns a string representing the four reference times of this movement
     * (utilizationStart occupationStart occupationEnd utilizationEnd; 
     * separated by a space).
     * @return a string representing the four reference times of this movement
     * (utilizationStart occupationStart occupationEnd utilizationEnd; separated by a space)
     */
    public String getTimesAsString() {
        // For example, utilization 90–170 and occupation 100–160 give "90 100 160 170".
        return String.join(" ",
            Arrays.asList(
                String.valueOf(getUtilizationStart()),
                String.valueOf(getOccupationStart()),
                String.valueOf(getOccupationEnd()),
                String.valueOf(getUtilizationEnd())
            )
        );
    }
    
    /**
     * @return the train which generated this movement
     */
    public abstract String getTrainId();
    /**
     * @return the TDS section occupied by this movement
     */
    public abstract String getTdsId();
    /**
     * @return entry time of the train in the section
     */
    public abstract int getOccupationStart();
    /**
     * @return exit time of the train from the section
     */
    public abstract int getOccupationEnd();
    /**
     * @return safe entry time of the train in the section
     */
    public abstract int getUtilizationStart();
    /**
     * @return safe exit time of the train from the section
     */
    public abstract int getUtilizationEnd();
    /**
     * @return the locationIDs involved while generating this movement
     */
    public abstract List<String> getLocationIds();
    /**
     * @return the arrival times of the train to the involved timing points (**not** stations)
     * while generating this movement
     */
    public abstract List<Integer> getArrTimesAtTimingPoints();
    /**
     * @return stop times of the train to the stations
     * while generating this movement 
     */
    public abstract List<OptionalInt> getStopTimes();
    /**
     * @return color of this movement
     */
    public abstract Color getColor();

    //ordering comparators
    public static final Comparator<TdsMovement> occStartThenUtStartComparator=Comparator.comparing(TdsMovement::getOccupationStart).thenComparing(TdsMovement::getUtilizationStart)
        .thenComparing(TdsMovement::getTrainId);
    /**
     * Used by searchConflicts. Train id as the last key keeps the order fixed when the times are
     * equal.
     */
    public static final Comparator<TdsMovement> utStartThenOccStartComparator=Comparator.comparing(TdsMovement::getUtilizationStart).thenComparing(TdsMovement::getOccupationStart)
        .thenComparing(TdsMovement::getTrainId);
    /**
     * Used to order each train's list in the per-train view.
     */
    public static final Comparator<TdsMovement> occStartThenOccEndComparator=Comparator.comparing(TdsMovement::getOccupationStart).thenComparing(TdsMovement::getOccupationEnd)
        .thenComparing(TdsMovement::getTrainId);
}
