package com.cymelia.railml.tssRollingStock;

/**
 * The brakes of a trainset; the kind of brakes is the subclass.
 */
public abstract class Brakes {
}
