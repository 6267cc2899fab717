/*
 * Keeps, for each passage of a train, its headway and margin values and returns them as maps keyed
 * by passage. The constructor fixes which passages exist and their order. Each add method forwards
 * a value to that passage's SpaziaturePassaggio, and a value for a passage not in the list is
 * dropped without error. Each getter walks the passages in constructor order and copies into a new
 * map only those whose value is not null, so passages with no value loaded are left out of the
 * result.
 */
package com.cymelia.fondamentali.orari;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe che mantiene per ogni passaggio del treno tutti i dati delle
 * spaziature (headway, margini).
 */
public class SpaziatureTreno {
    
    /**
     * The LinkedHashMap keeps the order of the constructor list, and every getter returns passages
     * in that order.
     */
    private Map<Integer,SpaziaturePassaggio> mapSpaziature;
    
//############ COSTRUTTORI ##########################################
    
    SpaziatureTreno(List<Integer> listPassaggi) {
        
        mapSpaziature = new LinkedHashMap<>();
        int i = 0;
        for (int pass : listPassaggi) {
            // The two flags mark the first and last position in the list; for [10, 20, 30] they
            // give 10 (true, false), 20 (false, false) and 30 (false, true), and a one-element
            // list gets (true, true). With a repeated id such as [5, 7, 5], the second put
            // replaces the entry for 5 with (false, true) but keeps its first position.
            mapSpaziature.put(pass, new SpaziaturePassaggio(i == 0,
                    i == listPassaggi.size()-1));
            i++;
        }
        
    }
  
 //############ METODI PUBBLICI ######################################

    // ### carico i dati di ogni passaggio
    void addHeadwayPartenzaPartenza(int passaggio, int headway) {
        // The containsKey check means that an unknown passage number is ignored rather than
        // causing a NullPointerException.
        if (mapSpaziature.containsKey(passaggio))
             mapSpaziature.get(passaggio).addHeadwayPartenzaPartenza(headway);
    }

    void addHeadwayArrivoArrivo(int passaggio, int headway) {
        if (mapSpaziature.containsKey(passaggio))
            mapSpaziature.get(passaggio).addHeadwayArrivoArrivo(headway);
    }

    void addHeadwayArrivoPartenza(int passaggio, int headway) {
        if (mapSpaziature.containsKey(passaggio))
            mapSpaziature.get(passaggio).addHeadwayArrivoPartenza(headway);
    }

    void addHeadwayPartenzaArrivo(int passaggio, int headway) {
        if (mapSpaziature.containsKey(passaggio)) 
            mapSpaziature.get(passaggio).addHeadwayPartenzaArrivo(headway);
    }

    void addHeadwayStazione(int passaggio, int headway) {
        if (mapSpaziature.containsKey(passaggio)) 
            mapSpaziature.get(passaggio).addHeadwayStazione(headway);
    }
    
    
    /**
     * Unlike the headway adders, this method is public, but it follows the same rule for unknown
     * passages.
     */
    public void addMargine(int passaggio, int margine) {
        if (mapSpaziature.containsKey(passaggio)) 
            mapSpaziature.get(passaggio).addMargine(margine);
    }
    
    // ### restituisco le informazioni
    public Map<Integer,Integer> getHeadwayPartenzaPartenza() {
        
        // Each call builds a fresh map, so changing the result does not change the stored values.
        Map<Integer,Integer> mapHeadway = new LinkedHashMap<>();
        // A passage whose headway is still null is skipped; if nothing has been loaded, the result
        // is an empty map.
        for (int pass : mapSpaziature.keySet())
            if (mapSpaziature.get(pass).getHeadwayPartenzaPartenza()!=null) 
                mapHeadway.put(pass, mapSpaziature.get(pass)
                        .getHeadwayPartenzaPartenza());
        return mapHeadway;
    }

    public Map<Integer,Integer> getHeadwayArrivoArrivo() {
        
        Map<Integer,Integer> mapHeadway = new LinkedHashMap<>();
        for (int pass : mapSpaziature.keySet())
            if (mapSpaziature.get(pass).getHeadwayArrivoArrivo()!=null) 
                mapHeadway.put(pass, mapSpaziature.get(pass)
                        .getHeadwayArrivoArrivo());
        return mapHeadway;
    }

    public Map<Integer,Integer> getHeadwayArrivoPartenza() {
        
        Map<Integer,Integer> mapHeadway = new LinkedHashMap<>();
        for (int pass : mapSpaziature.keySet())
            if (mapSpaziature.get(pass).getHeadwayArrivoPartenza()!=null) 
                mapHeadway.put(pass, mapSpaziature.get(pass)
                        .getHeadwayArrivoPartenza());
        return mapHeadway;
    }

    public Map<Integer,Integer> getHeadwayPartenzaArrivo() {
        
        Map<Integer,Integer> mapHeadway = new LinkedHashMap<>();
        for (int pass : mapSpaziature.keySet())
            if (mapSpaziature.get(pass).getHeadwayPartenzaArrivo()!=null) 
                mapHeadway.put(pass, mapSpaziature.get(pass)
                        .getHeadwayPartenzaArrivo());
        return mapHeadway;
    }

    public Map<Integer,Integer> getHeadwayStazione() {
        
        Map<Integer,Integer> mapHeadway = new LinkedHashMap<>();
        for (int pass : mapSpaziature.keySet())
            if (mapSpaziature.get(pass).getHeadwayStazione()!=null) 
                mapHeadway.put(pass, mapSpaziature.get(pass)
                        .getHeadwayStazione());
        return mapHeadway;
    }
    
    public Map<Integer,Integer> getMargini() {
        
        Map<Integer,Integer> mapMargini = new LinkedHashMap<>();
        // Like the headway getters, this one omits passages whose margin is null.
        for (int pass : mapSpaziature.keySet())
            if (mapSpaziature.get(pass).getMargine()!=null) 
                mapMargini.put(pass, mapSpaziature.get(pass).getMargine());
        return mapMargini;
    }

}
