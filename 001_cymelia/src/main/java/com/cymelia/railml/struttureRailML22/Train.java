/*
 * Holds a train's id, numbers, scope, description, type, group reference, and its train part
 * sequences.
 */
package com.cymelia.railml.struttureRailML22;

import java.util.Map;
import java.util.TreeMap;

public class Train {
    public String id = null;
    public String trainNumber = null;
    public String scope = null;
    public String additionalTrainNumber = null;
    public String description = null;
    public String type = null;
    public String groupRef = null;
    public String progressivaTrenoFamiglia;
    // il campo progressivaTrenoFamiglia della famiglia a partire dalla famiglia
    // opposta
    public String progressivaTrenoFamigliaSimmetrico;

    /**
     * A TreeMap, so the sequences iterate in ascending order of their integer keys.
     */
    public Map<Integer, TrainPartSequence> trainPartSequences = new TreeMap<Integer, TrainPartSequence>();
}
