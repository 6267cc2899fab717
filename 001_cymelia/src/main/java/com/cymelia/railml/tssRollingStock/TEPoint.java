package com.cymelia.railml.tssRollingStock;

/**
 * One point of a tractive effort curve: speed in km/h, tractive effort in N.
 */
public class TEPoint {
    public double speed;
    public double tractiveEffort;

    public TEPoint(double speed, double tractiveEffort) {
        this.speed = speed;
        this.tractiveEffort = tractiveEffort;
    }
}
