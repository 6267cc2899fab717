package com.cymelia.micro.distribuzioni;

/** 
 * Kind of time fix recorded for a call of a TrenISSIM train.
 */
public enum TipoTrenissimoTimeFix { 
    /**
     * An arrival time fix is to be specified.
     */
    ARRIVAL,
    
    /**
     * A departure time fix is to be specified.
     */
    DEPARTURE,
    
    /**
     * No stop or time values are to be specified.
     */
    PASS;
    
}
