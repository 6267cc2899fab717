/*
 * Describes a train group. It keeps the group's train refs in a set ordered by sequence and
 * derives subgroup numbers and per-subgroup views from that set.
 */
package com.cymelia.railml.struttureRailML22;

import com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class TrainGroup {
    public String id = null;
    public String description = null;
    public String type = null;
    public String departureStation = null;
    public String arrivalStation = null;
    public String cadence = null;
    public String departureTime = null;
    public String arrivalTime = null;
    public String numberOfCourses = null;
    public String numberOfBackwardCourses = null;
    public String collection = null;
    public String categoryRef = null;
    public String formationRef = null;

    /**
     * Ordered by TrainRef.compareTo, which compares only the sequence, so a ref whose sequence is
     * already present is not added.
     */
    private TreeSet<TrainRef> trainRefs = new TreeSet<>();
    public Set<String> skippedCourses = new HashSet<>();
    public Set<String> backwardSkippedCourses = new HashSet<>();

    /**
     * Read-only view of the live set, so refs added later show through it.
     */
    public Set<TrainRef> getAllTrainRefs() {
        return Collections.unmodifiableSet(trainRefs);
    }

    public void addTrainRef(TrainRef trainRef) {
        trainRefs.add(trainRef);
    }

    /**
     * Gathers the distinct subgroup numbers into a sorted set; e.g. refs in subgroups 2, 0 and 2
     * give {0, 2}.
     */
    public Set<Integer> getGroupSubgroups() {
        Set<Integer> ret = new TreeSet<>();
        for (TrainRef tr : trainRefs)
            ret.add(tr.getTrainSubGroup());
        return ret;
    }

    /**
     * Lazy view: the subgroup test runs again on each iteration over the current set, and results
     * follow sequence order.
     */
    public Iterable<TrainRef> getFilteredTrainRefs(int trainSubGroup) {
        return FluentIterable.from(trainRefs)
                .filter(t -> t.getTrainSubGroup() == trainSubGroup);
    }
}
