/*
 * Pairs two movements of different trains whose utilization intervals overlap, allowing for an
 * optional buffer, and reports the conflict's TDS id, train ids and time span. getConflict sorts
 * the pair with the shared movement comparator and keeps that order, so the first movement
 * supplies the TDS id.
 */
package com.cyrilia.microaggr.model;

import com.cyrilia.microaggr.tdsViewSnapshot.Conflict;
import com.cyrilia.microaggr.tdsViewSnapshot.TdsMovement;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ModelConflict implements Conflict {

    private final List<ModelTdsMovement> movements;

    public ModelConflict(List<ModelTdsMovement> movements) {
        this.movements = movements;
    }

    public static Optional<ModelConflict> getConflict(ModelTdsMovement mov1, ModelTdsMovement mov2) {
        return getConflict(mov1, mov2, 0);
    }

    public static Optional<ModelConflict> getConflict(ModelTdsMovement mov1, ModelTdsMovement mov2, int bufferTime) {
        // Movements of the same train never conflict with each other.
        if (mov1.getTrainId().equals(mov2.getTrainId())) {
            return Optional.empty();
        }
        // sort movements
        List<ModelTdsMovement> movements = Arrays.asList(mov1, mov2);
        movements.sort(TdsMovement.occStartThenUtStartComparator);

        // Non-overlap test with the buffer added after the first movement. With end 100 and buffer
        // 10, a next start of 110 gives no conflict, while a start of 109 gives one.
        if (movements.get(0).getUtilizationEnd() + bufferTime <= movements.get(1).getUtilizationStart()) {
            return Optional.empty();
        }

        return Optional.of(new ModelConflict(movements));
    }

    @Override
    public String getTdsId() {
        return movements.get(0).getTdsId();
    }

    @Override
    public List<String> getTrainIds() {
        return movements.stream()
                .map(ModelTdsMovement::getTrainId)
                .collect(Collectors.toList());
    }

    /**
     * Takes the min over the stored movements; getAsInt would throw on an empty list, but
     * getConflict always builds a conflict with two movements.
     */
    @Override
    public int getStartTime() {
        // first utilization start
        return movements.stream()
                .mapToInt(ModelTdsMovement::getUtilizationStart)
                .min()
                .getAsInt();
    }

    @Override
    public int getEndTime() {
        return movements.stream()
                .mapToInt(ModelTdsMovement::getUtilizationEnd)
                .max()
                .getAsInt();
    }
}
