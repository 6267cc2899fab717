package com.cymelia.railml.tssRollingStock;

/**
 * One entry of a trainset's order: a vehicle and how many of it follow each other.
 */
public class Parts {
    public Vehicle part;
    public int count;

    public Parts(Vehicle part, int count) {
        this.part = part;
        this.count = count;
    }
}
