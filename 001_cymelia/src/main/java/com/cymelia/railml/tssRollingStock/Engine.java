package com.cymelia.railml.tssRollingStock;

import java.util.ArrayList;
import java.util.List;

/**
 * A motor vehicle, with its adhesive weight and one tractive effort curve per propulsion.
 */
public class Engine extends Vehicle {
    public double adhesiveWeight;
    public List<TractiveEffort> tractiveEfforts = new ArrayList<>();
}
