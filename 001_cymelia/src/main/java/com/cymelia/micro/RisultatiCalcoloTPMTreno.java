/*
 * Pairs a train id with a map of minimum running times, where both keys and values are integers.
 */
package com.cymelia.micro;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Map;
import java.util.TreeMap;

/**
 * classe che mantiene i risultati dei calcoli del tempo di percorrenza minimo per un Treno
 */
public class RisultatiCalcoloTPMTreno {

    private final IDTreno idTreno;
    private final Map<Integer, Integer> mapTempiPercorrenzaMinimi;

    public RisultatiCalcoloTPMTreno(IDTreno idTreno, Map<Integer, Integer> mapTempiPercorrenzaMinimi) {
        this.idTreno = idTreno;
        this.mapTempiPercorrenzaMinimi = mapTempiPercorrenzaMinimi;
    }

    /**
     * Starts with an empty TreeMap, so entries added later iterate in ascending key order. The
     * other constructor stores the caller's map reference, with that map's own ordering.
     */
    public RisultatiCalcoloTPMTreno(IDTreno idTreno) {
        this.idTreno = idTreno;
        this.mapTempiPercorrenzaMinimi = new TreeMap<Integer, Integer>();
    }

    public IDTreno getIdTreno() {
        return idTreno;
    }

    /**
     * Returns the stored map itself, not a copy, so callers add results directly to it.
     */
    public Map<Integer, Integer> getMapTempiPercorrenzaMinimi() {
        return mapTempiPercorrenzaMinimi;
    }
}
