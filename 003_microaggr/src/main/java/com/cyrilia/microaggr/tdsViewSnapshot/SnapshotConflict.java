/*
 * Pairs two movements into a conflict: the section comes from the first, trains are listed in
 * constructor order, and the time span runs from the smaller utilization start to the larger
 * utilization end.
 */
package com.cyrilia.microaggr.tdsViewSnapshot;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SnapshotConflict implements Conflict {
    private final List<SnapshotTdsMovement> movements;
    
    public SnapshotConflict(SnapshotTdsMovement mov1,SnapshotTdsMovement mov2) {
        movements=Arrays.asList(mov1,mov2);
    }

    @Override
    public String getTdsId() {
        return movements.get(0).getTdsId();
    }

    @Override
    public List<String> getTrainIds() {
        return movements.stream().map(SnapshotTdsMovement::getTrainId).collect(Collectors.toList());
    }

    @Override
    public int getStartTime() {
        // The stream always holds two elements, so getAsInt cannot fail; starts 12 and 9 give 9.
        return movements.stream().mapToInt(mov -> mov.getUtilizationStart()).min().getAsInt();
    }

    @Override
    public int getEndTime() {
        return movements.stream().mapToInt(mov -> mov.getUtilizationEnd()).max().getAsInt();
    }
    
}
