/*
 * Refers to a train by a string, with a sequence number and a subgroup that defaults to zero;
 * ordering uses the sequence alone.
 */
package com.cymelia.railml.struttureRailML22;

public class TrainRef implements Comparable<TrainRef> {
    private int sequence;
    private String ref;
    private int trainSubGroup = 0;

    public TrainRef(int sequence, String ref) {
        this.sequence = sequence;
        this.ref = ref;
    }

    public int getTrainSubGroup() {
        return trainSubGroup;
    }

    public void setTrainSubGroup(int trainSubGroup) {
        this.trainSubGroup = trainSubGroup;
    }

    public int getSequence() {
        return sequence;
    }

    public String getRef() {
        return ref;
    }

    @Override
    public int compareTo(TrainRef t) {
        return this.sequence - t.sequence;
    }

    @Override
    public String toString() {
        return ref + " " + this.sequence + " " + this.trainSubGroup;
    }
}
