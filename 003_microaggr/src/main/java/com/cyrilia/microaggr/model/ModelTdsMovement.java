/*
 * Presents one TdsInstance of a train as a TdsMovement, adding occupation and utilization times
 * that stay 0 until set through the setters. The TDS, route and timing-point data are read from
 * the wrapped instance on each call, and the train supplies the id and colour. Arrival times are
 * rebuilt from the occupation start, the timing points' run times and the stop times before each
 * point. Ordering follows the occupation-start-then-utilization-start comparator, the same one
 * ModelConflict sorts with.
 */
package com.cyrilia.microaggr.model;

import com.cyrilia.microaggr.model.RouteInstance.TdsInstance;
import com.cyrilia.microaggr.model.RouteInstance.TimingPointInstance;
import com.cyrilia.microaggr.tdsViewSnapshot.TdsMovement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.Collectors;

public class ModelTdsMovement extends TdsMovement implements Comparable<ModelTdsMovement> {

    private final Train train;
    private final RouteInstance.TdsInstance tdsInstance;
    /**
     * Index supplied by the creator and only returned by getIdx; nothing here checks it.
     */
    private final int idx;
    private int occupationStart;
    private int occupationEnd;
    private int utilizationStart;
    private int utilizationEnd;

    public ModelTdsMovement(Train train, TdsInstance tdsInstance, int idx) {
        this.train = train;
        this.tdsInstance = tdsInstance;
        this.idx = idx;
    }

    @Override
    public String getTdsId() {
        return getTds().getTdsId();
    }

    public RouteInstance.TdsInstance getTdsInstance() {
        return tdsInstance;
    }
    
    public Tds getTds() {
        return tdsInstance.getTds();
    }
    
    public RouteInstance getRouteInstance() {
        return tdsInstance.getRouteInstance();
    }

    public Route getRoute() {
        return getRouteInstance().getRoute();
    }

    public int getIdx() {
        return idx;
    }

    @Override
    public int compareTo(ModelTdsMovement o) {
        // Delegates to the comparator that ModelConflict also uses, so sorted movement lists and
        // conflict ordering agree.
        return TdsMovement.occStartThenUtStartComparator.compare(this, o);
    }

    @Override
    public String getTrainId() {
        return train.getTrainId();
    }

    @Override
    public int getOccupationStart() {
        return occupationStart;
    }

    public void setOccupationStart(int occupationStart) {
        this.occupationStart = occupationStart;
    }

    @Override
    public int getOccupationEnd() {
        return occupationEnd;
    }

    public void setOccupationEnd(int occupationEnd) {
        this.occupationEnd = occupationEnd;
    }

    @Override
    public int getUtilizationStart() {
        return utilizationStart;
    }

    public void setUtilizationStart(int utilizationStart) {
        this.utilizationStart = utilizationStart;
    }

    @Override
    public int getUtilizationEnd() {
        return utilizationEnd;
    }

    public void setUtilizationEnd(int utilizationEnd) {
        this.utilizationEnd = utilizationEnd;
    }

    @Override
    public List<String> getLocationIds() {
        return tdsInstance.getTimingPoints().stream()
                .map(TimingPointInstance::getLocationId)
                .collect(Collectors.toList());
    }

    @Override
    public List<Integer> getArrTimesAtTimingPoints() {
        // Reverses TrainProcessor's subtraction. With occupation start 1000, a first point at run
        // time 30 with stop 20 and a second point at run time 60, the arrivals are 1030 and 1080.
        // A point's own stop counts only for the points after it.
        List<Integer> arrTimes = new ArrayList<>();
        int cumStopTime = 0;
        for (TimingPointInstance tpi : tdsInstance.getTimingPoints()) {
            arrTimes.add(
                    getOccupationStart() + cumStopTime + tpi.getRunTimeToTimingPoint());
            cumStopTime += tpi.getLocationTiming().getStopTime();
        }
        return arrTimes;
    }

    @Override
    public List<OptionalInt> getStopTimes() {
        List<OptionalInt> l = new ArrayList<>();
        for (TimingPointInstance tpi : tdsInstance.getTimingPoints()) {
            // Passes give an empty value, so this list lines up one-to-one with getLocationIds and
            // the arrival times.
            if (tpi.isStop()) {
                l.add(OptionalInt.of(tpi.getLocationTiming().getStopTime()));
            } else {
                l.add(OptionalInt.empty());
            }
        }
        return l;
    }

    @Override
    public String getTimesAsString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public Color getColor() {
        return train.getColor();
    }
}
