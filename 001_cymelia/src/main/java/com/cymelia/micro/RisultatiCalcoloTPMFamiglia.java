/*
 * Pairs a family id with a map of minimum running times, where both keys and values are integers.
 */
package com.cymelia.micro;

import java.util.Map;
import java.util.TreeMap;

/**
 * classe che mantiene i risultati dei calcoli del tempo di percorrenza minimo per una Famiglia
 */
public class RisultatiCalcoloTPMFamiglia {

    private final int idFamiglia;
    private final Map<Integer, Integer> mapTempiPercorrenzaMinimi;

    public RisultatiCalcoloTPMFamiglia(int idFamiglia, Map<Integer, Integer> mapTempiPercorrenzaMinimi) {
        this.idFamiglia = idFamiglia;
        this.mapTempiPercorrenzaMinimi = mapTempiPercorrenzaMinimi;
    }

    /**
     * Starts with an empty TreeMap, so entries added through the getter iterate in ascending key
     * order. The other constructor keeps the caller's map as given, with that map's own ordering.
     */
    public RisultatiCalcoloTPMFamiglia(int idFamiglia) {
        this.idFamiglia = idFamiglia;
        this.mapTempiPercorrenzaMinimi = new TreeMap<Integer, Integer>();
    }

    public int getIdFamiglia() {
        return idFamiglia;
    }

    /**
     * Returns the stored map itself, which is how results are filled in after construction.
     */
    public Map<Integer, Integer> getMapTempiPercorrenzaMinimi() {
        return mapTempiPercorrenzaMinimi;
    }
}
