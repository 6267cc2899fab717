/*
 * Keeps per-day records of a train's secondary delay, plus two flags about the preceding train:
 * one for full cancellation and one for partial cancellation. The flags are mutually exclusive,
 * because every setter writes both. A flagged day reports a secondary delay of zero while keeping
 * the stored value.
 */
package com.cymelia.ritardisecondari;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Classe che tiene traccia, per giornata, di:
 *  - ritardi secondari di un treno;
 *  - cancellazioni di un treno causate dalla cancellazione del treno precedente;
 *  - cancellazioni parziali di un treno causate dalla cancellazione parziale
 *      del treno precedente.
 * 
 * Questi dati sono tenuti in altrettante HashMap aventi come chiave la giornata.
 * 
 */
final class RitardiSecondariTreniCancellati {
    
    private Map<Integer, Integer> mapRitardi;
    private Map<Integer, Boolean> mapCancellazioni;
    private Map<Integer, Boolean> mapCancellazioniParziali;

    public RitardiSecondariTreniCancellati() {
        mapRitardi = new HashMap<>();
        mapCancellazioni = new HashMap<>();
        mapCancellazioniParziali = new HashMap<>();
    }

    public RitardiSecondariTreniCancellati(Integer giornata, Integer ritardoSecondario) {
        this();
        addRitardo(giornata, ritardoSecondario);
    }
    
    /**
     * Recording a delay clears both flags for that day, overriding an earlier cancellation mark.
     */
    public void addRitardo(Integer giornata, Integer ritardoSecondario) {
        
        mapRitardi.put(giornata, ritardoSecondario);
        mapCancellazioni.put(giornata, false);
        mapCancellazioniParziali.put(giornata, false);
    }
    
    /**
     * Leaves any stored delay in place; only the reported value drops to zero.
     */
    public void addTrenoPrecedenteCancellato(Integer giornata) {
        mapCancellazioni.put(giornata, true);
        mapCancellazioniParziali.put(giornata, false);
    }
    
    public void addTrenoPrecedenteParzialmenteCancellato(Integer giornata) {
        mapCancellazioni.put(giornata, false);
        mapCancellazioniParziali.put(giornata, true);
    }
    
    /**
     * Days come from the cancellation map, which every setter fills, so days that are only flagged
     * are included; the set is a live view of the map's keys.
     */
    public Set<Integer> getGiornate() {
        return mapCancellazioni.keySet();
    }
    
    /**
     * Null for an unknown day, zero if either flag is set, otherwise the stored delay:
     * addRitardo(3, 120) gives 120, and a later addTrenoPrecedenteCancellato(3) gives 0.
     */
    public Integer getRitardoSecondario(Integer giornata) {
        
        if(!mapCancellazioni.containsKey(giornata)) {
            return null;
        }
        Boolean corrispondenteCancellato = mapCancellazioni.get(giornata);
        Boolean corrispondenteParzialmenteCancellato = mapCancellazioniParziali.get(giornata);
        
        if(corrispondenteCancellato || corrispondenteParzialmenteCancellato) {
            return 0;
        } else {
            return mapRitardi.get(giornata);
        }
    }
    
    public Boolean getPrecedenteCancellato(Integer giornata) {
        if(!mapCancellazioni.containsKey(giornata)) {
            return null;
        }
        return mapCancellazioni.get(giornata);
    }
    
    public Boolean getPrecedenteParzialmenteCancellato(Integer giornata) {
        if(!mapCancellazioniParziali.containsKey(giornata)) {
            return null;
        }
        return mapCancellazioniParziali.get(giornata);
    }

    /**
     * Clears the listed days from all three maps so they stay aligned.
     */
    protected void rimuoviGiornate(Set<Integer> giornate) {
        for(Integer gg : giornate) {
            mapRitardi.remove(gg);
            mapCancellazioni.remove(gg);
            mapCancellazioniParziali.remove(gg);
        }
    }
}
