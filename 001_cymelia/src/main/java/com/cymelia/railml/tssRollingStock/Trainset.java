package com.cymelia.railml.tssRollingStock;

import java.util.ArrayList;
import java.util.List;

/**
 * A trainset of the rolling stock file: its vehicles in order, its maximum speed in km/h, the
 * UUID of its speed type (a rank of the scenario) and its brakes. It matches the trainset of
 * the scenario with the same UUID.
 */
public class Trainset {
    public String id;
    public String uuid;
    public String name;
    public double maximumSpeed;
    public String speedTypeUUID;
    public Brakes brakes;
    public List<Parts> parts = new ArrayList<>();

    /**
     * Sum of the vehicle lengths, in metres.
     */
    public double getLength() {
        // Each vehicle counts as many times as its part repeats. For example, 2 parts of 25 m plus
        // 1 of 20 m give 70 m.
        double ret = 0;
        for (Parts p : parts)
            ret += p.part.length * p.count;
        return ret;
    }

    /**
     * Sum of the gross weights in tonnes, with each vehicle counted as many times as it repeats.
     */
    public double getBruttoWeight() {
        double ret = 0;
        for (Parts p : parts)
            ret += p.part.grossWeight * p.count;
        return ret;
    }

    /**
     * Sum of the tare weights in tonnes, counted the same way as the gross weight.
     */
    public double getTareWeight() {
        double ret = 0;
        for (Parts p : parts)
            ret += p.part.tareWeight * p.count;
        return ret;
    }

    /**
     * The load: gross weight less tare weight.
     */
    public double getNettoWeight() {
        return getBruttoWeight() - getTareWeight();
    }

    /**
     * The hauled weight: the gross weight of every vehicle that is not an engine.
     */
    public double getTrailerWeight() {
        double ret = 0;
        for (Parts p : parts)
            if (!(p.part instanceof Engine))
                ret += p.part.grossWeight * p.count;
        return ret;
    }
}
