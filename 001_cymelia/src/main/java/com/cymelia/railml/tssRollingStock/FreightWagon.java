package com.cymelia.railml.tssRollingStock;

/**
 * A freight wagon.
 */
public class FreightWagon extends Vehicle {
}
