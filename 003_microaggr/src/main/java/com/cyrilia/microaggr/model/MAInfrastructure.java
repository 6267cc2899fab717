/*
 * Holds the infrastructure's main signals, TDSs and routes in id-keyed maps supplied by the
 * caller, and can index the TDSs by the macro edge UUIDs they cover.
 */
package com.cyrilia.microaggr.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MAInfrastructure {

    private final Map<String, MainSignal> mainSignals;
    private final Map<String, Tds> tdss;
    private final Map<String, Route> routes;

    public MAInfrastructure(
            Map<String, MainSignal> mainSignals, Map<String, Tds> tdss, Map<String, Route> routes) {
        this.mainSignals = mainSignals;
        this.tdss = tdss;
        this.routes = routes;
    }

    public Map<String, MainSignal> getMainSignals() {
        return mainSignals;
    }

    public Map<String, Tds> getTdss() {
        return tdss;
    }

    public Map<String, Route> getRoutes() {
        return routes;
    }
    
    /**
     * Builds a map associating the involved edges to the {@link Tds}s over them.
     * 
     * @return a Map (edgeUUID, Set[{@link Tds}...])  
     */
    public Map<String, Set<Tds>> mapTdssToEdgeUUIDs() {
        Map<String, Set<Tds>> map = new HashMap<>();
        for (Tds tds : tdss.values()) {
            for (String uuid : tds.getMacroEdgeUUIDs()) {
                // A TDS over several edges goes into each edge's set, and a set holds each TDS
                // once; the whole map is rebuilt on every call.
                map.computeIfAbsent(uuid, k -> new HashSet<>())
                        .add(tds);
            }
        }
        return map;
    }
}
