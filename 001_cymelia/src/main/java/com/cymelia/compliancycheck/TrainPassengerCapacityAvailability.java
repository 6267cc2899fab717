/*
 * Tracks the seating and standing places still free. Each removal stops at zero and returns the
 * places that could not be taken.
 */
package com.cymelia.compliancycheck;

public class TrainPassengerCapacityAvailability {
    
    private int seating;
    private int standing;

    public TrainPassengerCapacityAvailability(int seating, int standing) {
        this.seating = seating;
        this.standing = standing;
    }

    public int getSeating() {
        return seating;
    }

    public int getStanding() {
        return standing;
    }
    
    /**
     * Example with seating 10: removing 15 leaves 0 and returns 5, while removing 4 leaves 6 and
     * returns 0.
     */
    public int removeSeating(int nToRemove) {
        if (nToRemove > seating) {
            int missing = nToRemove - seating;
            seating = 0;
            return missing;
        }
        else {
            seating -= nToRemove;
            return 0;
        }
    }
    
    public int removeStanding(int nToRemove) {
        if (nToRemove > standing) {
            int missing = nToRemove - standing;
            standing = 0;
            return missing;
        }
        else {
            standing -= nToRemove;
            return 0;
        }
    }
}
