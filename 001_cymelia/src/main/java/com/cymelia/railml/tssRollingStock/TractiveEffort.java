package com.cymelia.railml.tssRollingStock;

import java.util.ArrayList;
import java.util.List;

/**
 * The tractive effort curve of one propulsion of an engine (its name, for example "Electric",
 * is the power type), as points in ascending speed.
 */
public class TractiveEffort {
    public String name;
    public List<TEPoint> points = new ArrayList<>();

    /**
     * The power of the propulsion: the highest product of tractive effort and speed along the
     * curve, in watts. For example 200000 N at 90 km/h (25 m/s) gives 5000000 W.
     */
    public int calculatePowerInWatt() {
        // Starting at 0 means an empty curve, or one with no positive product, gives 0 W.
        double max = 0;
        for (TEPoint p : points) {
            // Speed is in km/h, and dividing by 3.6 turns it into m/s.
            max = Math.max(max, p.tractiveEffort * p.speed / 3.6);
        }
        return (int) Math.round(max);
    }
}
