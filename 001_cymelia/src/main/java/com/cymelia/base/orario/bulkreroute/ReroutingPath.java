package com.cymelia.base.orario.bulkreroute;

/**
 * This class represents a portion of the timetable of a train that can be rerouted. A rerouting path contains a 
 * start and an end that define the protion that can be rerouted.
 * 
 */
public class ReroutingPath implements Comparable<ReroutingPath> {
    
    private int passStart;
    private int passEnd;
    
    /**
     * Creates a rerouting path
     * 
     * @param passStart The passage number of the start of the path
     * @param passEnd The passage number of the end of the path
     */
    public ReroutingPath(int passStart, int passEnd){
        this.passStart = passStart;
        this.passEnd = passEnd;
    }

    /**
     * Returns the passage number of the start of the path
     * @return The rank of the passage number of the start of the path
     */
    public int getPassStart() {
        return passStart;
    }

    /**
     * Returns the passage number of the end of the path
     * @return The rank of the passage number of the end of the path
     */
    public int getPassEnd() {
        return passEnd;
    }

    @Override
    public int compareTo(ReroutingPath o) {
        if (o == null)
            return 1;
        // Compares starts by subtraction, which overflows for extreme values, e.g.
        // Integer.MIN_VALUE against 1. Ends are ignored, so two paths with equal starts compare as
        // equal.
        return this.passStart - o.passStart;
    }
    
    
}
