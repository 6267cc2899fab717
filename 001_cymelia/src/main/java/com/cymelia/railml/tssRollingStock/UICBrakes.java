package com.cymelia.railml.tssRollingStock;

/**
 * UIC brakes, given by their brake weight percentage.
 */
public class UICBrakes extends Brakes {
    /**
     * Brake weight percentage, kept as given.
     */
    public double bwp;

    public UICBrakes(double bwp) {
        this.bwp = bwp;
    }
}
