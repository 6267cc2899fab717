/*
 * Caches secondary delays by train and day, loading from the database only what is missing.
 * getRitardiSecondari works out, per requested train, the days not yet cached; a DBConnector built
 * from the connection and scenario id in tb then fills those days into the shared map. removeData
 * and reset drop cached entries so later requests reload them.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LettoreRitardiSecondari {
	
	private TrenoBase tb;
	private InterfacciaOrario io;
	
	private Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> ritardiSecondari;
	
	public LettoreRitardiSecondari(InterfacciaOrario io, TrenoBase tb) {
		this.tb = tb;
		this.io = io;
		
		ritardiSecondari = new HashMap<IDTreno, Map<Integer,Set<RitardoSecondario>>>();
	}
	
	/**
	 * 
	 * @param treni
	 * @param giornate
	 * @return mappa dei ritardi secodnari per treno e giornata
	 */
	public Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> getRitardiSecondari(Set<IDTreno> treni, Set<Integer> giornate) {
		Map<IDTreno, Set<Integer>> datiMancanti = new HashMap<IDTreno, Set<Integer>>();
		
		for (IDTreno idt : treni) {
			if (!ritardiSecondari.containsKey(idt)) {
				datiMancanti.put(idt, giornate);
			} else {
				// A copy is made so that removing the cached days leaves the caller's set
				// untouched.
				Set<Integer> giornateMancanti = new HashSet<Integer>();
				
				giornateMancanti.addAll(giornate);
				// Example: requested days {1,2,3} with {1,3} cached leaves {2} to load.
				giornateMancanti.removeAll(ritardiSecondari.get(idt).keySet());
				
				if (!giornateMancanti.isEmpty())
					datiMancanti.put(idt,giornateMancanti);
			}
		}
		
		// tutti i dati sui treni richiesti ed in quelle date sono presenti
		if (datiMancanti.isEmpty())
			return ritardiSecondari;
		
		DBConnector dbConn = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		 
		dbConn.aggiornaRitardiSecondariConDatiMancanti(this.io, datiMancanti, this.ritardiSecondari);
				
		// The whole cache is returned, including trains that were not requested.
		return ritardiSecondari;
	}
	
	public void removeData(Set<IDTreno> treni, int giornata) {
		if (treni != null)
			for (IDTreno idt : treni) {
				// Trains never cached are skipped; a removed day is reloaded on the next request.
				if (ritardiSecondari.containsKey(idt))
					ritardiSecondari.get(idt).remove(giornata);
			}
	}
	
	public void reset() {
		ritardiSecondari.clear();
	}
}
