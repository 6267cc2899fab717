/*
 * Captures a model movement as a snapshot: fromModel is the only way to build one, since the
 * constructor is private, and it stores the model's train, section, color, four times and three
 * lists in final fields. The lists are kept as given, and a null list is read back as an empty
 * one. Equality and hashing rest on train, section and the four times only, so two snapshots that
 * differ just in color, locations, arrival times or stop times are equal.
 */
package com.cyrilia.microaggr.tdsViewSnapshot;

import com.cyrilia.microaggr.model.ModelTdsMovement;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

public class SnapshotTdsMovement extends TdsMovement {
    private final String trainId;
    private final String tdsId;
    private final Color color;
    private final int occupationStart;
    private final int occupationEnd;
    private final int utilizationStart;
    private final int utilizationEnd;
    private final List<String> locationIds;
    private final List<Integer> arrTimesArTimingPoints;
    private final List<OptionalInt> stopTimes;
    
    private SnapshotTdsMovement(String trainId,String tdsId,Color color,int occupationStart,
            int occupationEnd,int utilizationStart,int utilizationEnd,List<String> locationIds,
            List<Integer> arrTimesArTimingPoints,List<OptionalInt> stopTimes) {
        this.trainId=trainId;
        this.tdsId=tdsId;
        this.color=color;
        this.occupationStart=occupationStart;
        this.occupationEnd=occupationEnd;
        this.utilizationStart=utilizationStart;
        this.utilizationEnd=utilizationEnd;
        this.locationIds=locationIds;
        this.arrTimesArTimingPoints=arrTimesArTimingPoints;
        this.stopTimes=stopTimes;
    }
    
    /**
     * Each getter result is stored as is; a model that returns null lists is accepted, since the
     * list getters below turn null into an empty list.
     */
    public static SnapshotTdsMovement fromModel(ModelTdsMovement mov) {
        return new SnapshotTdsMovement(mov.getTrainId(),mov.getTdsId(),mov.getColor(),
                mov.getOccupationStart(),mov.getOccupationEnd(),mov.getUtilizationStart(),
                mov.getUtilizationEnd(),mov.getLocationIds(),mov.getArrTimesAtTimingPoints(),
                mov.getStopTimes());
    }

    @Override
    public String getTrainId() {
        return trainId;
    }
    
    @Override
    public String getTdsId() {
        return tdsId;
    }

    @Override
    public int getOccupationStart() {
        return occupationStart;
    }
    
    @Override
    public int getOccupationEnd() {
        return occupationEnd;
    }
    
    @Override
    public int getUtilizationStart() {
        return utilizationStart;
    }
    
    @Override
    public int getUtilizationEnd() {
        return utilizationEnd;
    }
    
    @Override
    public List<Integer> getArrTimesAtTimingPoints() {
        // A null field yields the shared immutable empty list, so callers never get null but
        // cannot add to the result; the same holds for the two list getters below.
        return Objects.isNull(arrTimesArTimingPoints) ? Collections.EMPTY_LIST : arrTimesArTimingPoints;
    }
    
    @Override
    public List<String> getLocationIds() {
        return Objects.isNull(locationIds) ? Collections.EMPTY_LIST : locationIds;
    }
    
    @Override
    public List<OptionalInt> getStopTimes() {
        return Objects.isNull(stopTimes) ? Collections.EMPTY_LIST : stopTimes;
    }

    @Override
    public Color getColor() {
        return this.color;
    }
   
    /**
     * Folds the same six fields that equals compares, each step multiplying by 59 and adding, so
     * equal movements always hash alike; int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int hash=3;
        hash=59 * hash + Objects.hashCode(this.trainId);
        hash=59 * hash + Objects.hashCode(this.tdsId);
        hash=59 * hash + this.occupationStart;
        hash=59 * hash + this.occupationEnd;
        hash=59 * hash + this.utilizationStart;
        hash=59 * hash + this.utilizationEnd;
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
        // Compares exact classes, so an instance of a subclass never equals a SnapshotTdsMovement
        // even when all compared fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SnapshotTdsMovement other=(SnapshotTdsMovement)obj;
        if(occupationStart != other.occupationStart) {
            return false;
        }
        if(occupationEnd != other.occupationEnd) {
            return false;
        }
        if(utilizationStart != other.utilizationStart) {
            return false;
        }
        if(utilizationEnd != other.utilizationEnd) {
            return false;
        }
        // Objects.equals treats two null train ids as equal, and likewise two null section ids
        // below.
        if(!Objects.equals(trainId, other.trainId)) {
            return false;
        }
        if(!Objects.equals(tdsId, other.tdsId)) {
            return false;
        }
        return true;
    }
}
