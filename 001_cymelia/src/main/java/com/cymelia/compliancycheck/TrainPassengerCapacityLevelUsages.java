/*
 * Keeps a TrainPassengerCapacityAvailability for each passenger level identifier in a HashMap.
 * addLivello registers a level only the first time, setLivello always replaces it, and the two
 * decrease methods pass the call to that level's availability and return its shortfall.
 */
package com.cymelia.compliancycheck;

import java.util.HashMap;
import java.util.Map;

public class TrainPassengerCapacityLevelUsages {

    private final Map<IdentificatoreLivelloPasseggeri, TrainPassengerCapacityAvailability> mapAvailability;

    public TrainPassengerCapacityLevelUsages() {
        mapAvailability = new HashMap<>();
    }
    
    /**
     * Takes standing before seating, the reverse of the availability constructor; setLivello swaps
     * the two values back into the right order.
     */
    public void addLivello(IdentificatoreLivelloPasseggeri ilp, int standingAvailability, int seatingAvailability) {
        if (mapAvailability.containsKey(ilp))
            return;
        setLivello(ilp, standingAvailability, seatingAvailability);
    }
    
    public final void setLivello(IdentificatoreLivelloPasseggeri ilp, int standingAvailability, int seatingAvailability) {
        mapAvailability.put(ilp, new TrainPassengerCapacityAvailability(seatingAvailability, standingAvailability));
    }
    
    /**
     * The level must already be registered, otherwise get returns null and the call throws
     * NullPointerException.
     */
    public int decreaseStandingAvailability(IdentificatoreLivelloPasseggeri ilp, int usage) {
        return mapAvailability.get(ilp).removeStanding(usage);
    }
    
    public int decreaseSeatingAvailability(IdentificatoreLivelloPasseggeri ilp, int usage) {
        return mapAvailability.get(ilp).removeSeating(usage);
    }

    /**
     * Returns the live map, so changes made through it affect this object.
     */
    public Map<IdentificatoreLivelloPasseggeri, TrainPassengerCapacityAvailability> getMapLevelAvailability() {
        return mapAvailability;
    }
}
