/*
 * Holds one train's delays per day and per passage, in two parallel structures for departures and
 * arrivals, each mapping day to passage to a RitardiSecondariPassaggio. addRitardo creates the
 * passage entry with its total delay, and addRitardoSecondario then attaches individual secondary
 * delays to that entry, so the entry has to exist first. Readers get either the entries for one
 * direction and day, or a flattened view of all secondary delays of a passage. rimuoviGiornate
 * drops whole days from both directions.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatiRitardiSecondariTreno {    
    /*Ritardi secondari*/
    private Map<Integer, Map<Integer, RitardiSecondariPassaggio>> ritardiPartenza, ritardiArrivo;
    
    
	/**
	 * Both maps are keyed by day and then by passage number; they start empty and gain entries
	 * only through addRitardo.
	 */
	public DatiRitardiSecondariTreno() {
		super();
		ritardiPartenza = new HashMap<Integer, Map<Integer, RitardiSecondariPassaggio>>();
		ritardiArrivo = new HashMap<Integer, Map<Integer, RitardiSecondariPassaggio>>();
	}


	/**
	 * Returns, as a new set, the union of passage numbers that have an entry on any day in either
	 * direction.
	 */
	public Set<Integer> getPassaggiRitardati(){
		Set<Integer> passaggiRitardati = new HashSet<Integer>();
    	// Keys 1 and 2 only serve to run one loop body over both directions.
    	Map<Integer,Map<Integer, Map<Integer, RitardiSecondariPassaggio>>> maps = 
    			new HashMap<Integer, Map<Integer,Map<Integer,RitardiSecondariPassaggio>>>();
    	maps.put(1, ritardiPartenza);
    	maps.put(2, ritardiArrivo);
    	for (int tipo : maps.keySet())
	    	for (int giornata : maps.get(tipo).keySet())
	    		passaggiRitardati.addAll(maps.get(tipo).get(giornata).keySet());
    	return passaggiRitardati;
    }
    
	/**
	 * Collects, per day, every secondary delay recorded for this passage across departures and
	 * arrivals and across all inner groups of the passage entry; days with no entry for the
	 * passage are absent from the result. Merging into a Set removes items that
	 * RitardoSecondario's equals treats as the same.
	 */
	public Map<Integer, Set<RitardoSecondario>> getRitardiSecondari(int passaggio){
		Map<Integer, Set<RitardoSecondario>> rsMap = new HashMap<Integer, Set<RitardoSecondario>>();
		Map<Integer, Map<Integer, Map<Integer, RitardiSecondariPassaggio>>> maps = new HashMap<Integer, Map<Integer,Map<Integer,RitardiSecondariPassaggio>>>();
    	maps.put(1, ritardiPartenza);
    	maps.put(2, ritardiArrivo);
    	for (int tipo : maps.keySet()){
	    	for (int giornata : maps.get(tipo).keySet()){
	    		if (!maps.get(tipo).get(giornata).containsKey(passaggio)) continue;
	    		Map<Integer, List<RitardoSecondario>> ritardiSecondari = maps.get(tipo).get(giornata).get(passaggio).getRitardiSecondari();
	    		for (int p : ritardiSecondari.keySet()){
	    			if (!rsMap.containsKey(giornata)) rsMap.put(giornata, new HashSet<RitardoSecondario>());
	    			rsMap.get(giornata).addAll(ritardiSecondari.get(p));
	    		}
	    	}
    	}
		return rsMap;
	}
	
    /**
     * Creates the day map and passage entry only when they are missing, so the first call for a
     * day and passage fixes its position and delay and later calls leave them unchanged.
     */
    protected void addRitardo(boolean partenza, Integer giornata, Integer passaggio, Integer posizione, Integer ritardo){
        if (partenza){
            if (!ritardiPartenza.containsKey(giornata))
                ritardiPartenza.put(giornata, new HashMap<Integer, RitardiSecondariPassaggio>());
            if (!ritardiPartenza.get(giornata).containsKey(passaggio))
                ritardiPartenza.get(giornata).put(passaggio, new RitardiSecondariPassaggio(posizione, ritardo));
        }
        else{
            if (!ritardiArrivo.containsKey(giornata))
            	ritardiArrivo.put(giornata, new HashMap<Integer, RitardiSecondariPassaggio>());
            if (!ritardiArrivo.get(giornata).containsKey(passaggio))
            	ritardiArrivo.get(giornata).put(passaggio, new RitardiSecondariPassaggio(posizione, ritardo));
        }
    }
    
    protected void addRitardo(IDTreno idTreno, boolean partenza, Integer giornata, Integer passaggio, Integer posizione, 
    		Integer ritardoPrimario, Integer ritardoSecondario, IDTreno idTrenoSecondario, int giornataTrenoSecondario,
    		TipoCausaRitardo causaRitardo){
    	// The stored delay is the sum: primary 3 and secondary 2 store 5, and the 2 is then
    	// recorded as a secondary delay; with secondary 0 only the total is stored.
    	addRitardo(partenza, giornata, passaggio, posizione, ritardoPrimario + ritardoSecondario);
    	if (ritardoSecondario > 0)
    		addRitardoSecondario(idTreno, partenza, giornata, passaggio, posizione,
    			ritardoSecondario, idTrenoSecondario, giornataTrenoSecondario, causaRitardo);
    }
    
    protected void addRitardoSecondario(IDTreno idTreno, boolean partenza, Integer giornata, Integer passaggio, Integer posizione,
    		Integer ritardoSecondario, IDTreno idTrenoSecondario, int giornataTrenoSecondario, TipoCausaRitardo causaRitardo) {
		// Non-positive delays are ignored. Otherwise the day and passage entry must already exist,
		// as created by addRitardo, or the chained get fails with a NullPointerException.
		if (ritardoSecondario <= 0)
			return;
        if (partenza)
        	ritardiPartenza.get(giornata).get(passaggio).
        		aggiungiRitardoSecondario(idTreno, passaggio, posizione, ritardoSecondario, idTrenoSecondario, giornataTrenoSecondario, causaRitardo,
    				false);
        else
        	ritardiArrivo.get(giornata).get(passaggio).
        		aggiungiRitardoSecondario(idTreno, passaggio, posizione, ritardoSecondario, idTrenoSecondario, giornataTrenoSecondario, causaRitardo,    			
        			true);
    }
    
    /**
     * Returns a new map, empty when the day has no entry, but its values are the stored
     * RitardiSecondariPassaggio objects, so changing them changes this train's data.
     */
    public Map<Integer, RitardiSecondariPassaggio> getRitardiSecondari(boolean partenza, Integer giornata){
    	Map<Integer, RitardiSecondariPassaggio> ritardi = new HashMap<Integer, RitardiSecondariPassaggio>();
        if (partenza){
            if (!ritardiPartenza.containsKey(giornata)) return ritardi;
            for (Integer passaggio : ritardiPartenza.get(giornata).keySet()){
            	ritardi.put(passaggio, ritardiPartenza.get(giornata).get(passaggio));
            }
        }
        else {
            if (!ritardiArrivo.containsKey(giornata)) return ritardi;
            for (Integer passaggio : ritardiArrivo.get(giornata).keySet()){
            	ritardi.put(passaggio, ritardiArrivo.get(giornata).get(passaggio));
            }
        }
        return ritardi;
    }

    /**
     * Removing a day that is not present has no effect.
     */
    protected void rimuoviGiornate(Set<Integer> giornate) {
    	for (Integer gg : giornate){
	    	ritardiPartenza.remove(gg);
	    	ritardiArrivo.remove(gg);
    	}
    }
    
}
