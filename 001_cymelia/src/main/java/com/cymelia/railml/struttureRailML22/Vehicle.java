/*
 * Holds only a vehicle id, which is null until set.
 */
package com.cymelia.railml.struttureRailML22;

public class Vehicle {
    public String id = null;
}
