/*
 * Stores the outcome of one compression of a line section: its occupancy time, train IDs and view,
 * plus rates derived from them against the configured compression window. The constructor computes
 * every rate once into final fields, so later changes to the configuration do not alter a built
 * result. Two factories build zero-occupancy results, one with a null view and one flagged as
 * unfeasible.
 */
package com.cyrilia.microaggr.UIC406;

import com.cyrilia.microaggr.tdsViewSnapshot.SnapshotTdsView;

import java.util.ArrayList;
import java.util.List;

public class LineSectionResults {
    private final LineSection lineSection;
    
    private final int occupancyTime;
    private final double occupancyTimeRate;
    private final double additionalTimeRate;
    private final double capacityConsumption;
    
    private final List<String> trainIds ;
    private final SnapshotTdsView view;

    private boolean unfeasible = false;
    
    public static final LineSectionResults empty(UIC406Configuration config, LineSection lineSection) {
        return new LineSectionResults(config, lineSection, 
                0, new ArrayList<>(), null);
    }
    
    public static final LineSectionResults unfeasible(UIC406Configuration config, 
                                                      LineSection lineSection, 
                                                      SnapshotTdsView view) {
        return new LineSectionResults(config, lineSection, 
                0, new ArrayList<>(), view).setUnfeasible(true);
    }
    
    public LineSectionResults(UIC406Configuration config,
                              LineSection lineSection, 
                              int occupancyTime,
                              List<String> trainIdsList, 
                              SnapshotTdsView view) {
        this.lineSection = lineSection;
        this.occupancyTime = occupancyTime;
        // The window length divides both rates: with compressionStart 0 and compressionEnd 3600,
        // an occupancy of 1800 gives a rate of 0.5, and an additional time rate of 0.25 gives a
        // capacity consumption of 1800 * 1.25 / 3600 = 0.625.
        int dtp = config.getCompressionEnd() - config.getCompressionStart();
        // A zero-length window makes this double division yield NaN or infinity rather than throw.
        this.occupancyTimeRate = (double)occupancyTime / dtp;
        
        this.additionalTimeRate = config.getAdditionalTimeRate();
        this.capacityConsumption = occupancyTime * (1d + additionalTimeRate) / dtp;
        
        this.trainIds = trainIdsList;
        this.view = view;
    }

    public boolean isUnfeasible() {
        return unfeasible;
    }

    /**
     * Private and returning this, so only the unfeasible factory sets the flag, in one chained
     * call.
     */
    private LineSectionResults setUnfeasible(boolean unfeasible) {
        this.unfeasible = unfeasible;
        return this;
    }

    public LineSection getLineSection() {
        return lineSection;
    }

    public int getOccupancyTime() {
        return occupancyTime;
    }

    public double getOccupancyTimeRate() {
        return occupancyTimeRate;
    }

    public double getAdditionalTimeRate() {
        return additionalTimeRate;
    }

    public int getTrainsCount() {
        return trainIds.size();
    }

    public List<String> getTrainIds() {
        return trainIds;
    }

    public SnapshotTdsView getView() {
        return view;
    }

    public double getCapacityConsumption() {
        return capacityConsumption;
    }
    
}
