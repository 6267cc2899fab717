package com.cymelia.railml.tssRollingStock;

/**
 * A coach.
 */
public class PassengerWagon extends Vehicle {
}
