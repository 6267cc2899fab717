package com.cymelia.fondamentali.orari;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Classe che rappresenta i dati memorizzati da un treno riguardanti il percorso effettuato in una giornata (ossia
 * i dati relativi ad ogni passaggio del treno nelle diverse localitŕ)
 *
 */
public class DatiRitardiPercorso
{
	/** Dati di ogni passaggio del treno in questa giornata (la chiave della mappa č il passaggio, il valore della mappa
	 * č la classe DatiRitardiPassaggio contenente i dati del ritardo).
	 */
	private Map<Integer, DatiRitardiPassaggio> mapRitardiPassaggio;

	/**
	 * Crea la classe
	 */
	protected DatiRitardiPercorso()
	{
		mapRitardiPassaggio = new HashMap<Integer, DatiRitardiPassaggio>();
	}
	
	/**
	 * Crea la classe
	 * @param rp elementi relativi al percorso da aggiungere ai dati nel costruttore
	 */
	protected DatiRitardiPercorso(DatiRitardiPercorso rp)
	{
		mapRitardiPassaggio = new HashMap<Integer, DatiRitardiPassaggio>();
		// A shallow copy: the map is new but the DatiRitardiPassaggio objects are shared with rp,
		// so changing one changes both.
		mapRitardiPassaggio.putAll(rp.mapRitardiPassaggio);
	}
	
	/**
	 * Crea la classe
	 * @param passaggio numero di passaggio
	 * @param rp elementi relativi al passaggio da aggiungere ai dati nel costruttore
	 */
	protected DatiRitardiPercorso(Integer passaggio, DatiRitardiPassaggio rp)
	{
		mapRitardiPassaggio = new HashMap<Integer, DatiRitardiPassaggio>();
		mapRitardiPassaggio.put(passaggio, rp);
	}
	
	/**
	 * Ritorna l'insieme dei passaggi memorizzati in ordine crescente
	 * @param interpolato se č false ritorna solamente i passaggi non interpolati ossia
	 * calcolati, mentre se č true ritorna tutti i passaggi compresi quelli interpolati
	 * @return insieme dei passaggi memorizzati
	 */
	public List<Integer> getPassaggi(boolean interpolato)
	{
		List<Integer> passaggiOrdinati = new LinkedList<Integer>();
		
		// Keys come out of the HashMap in no fixed order, so the list is sorted afterwards.
		Iterator<Integer> iter = mapRitardiPassaggio.keySet().iterator();		
		while (iter.hasNext())
		{
			Integer pass = iter.next();
			if (!interpolato && mapRitardiPassaggio.get(pass).interpolato)
				continue;
			passaggiOrdinati.add(pass);
		}
		Collections.sort(passaggiOrdinati);

		return passaggiOrdinati;
	}
	
	public Map<Integer, DatiRitardiPassaggio> getRitardiPassaggi()
	{
		// The live map is returned, so callers can change this object's data without going through
		// the protected methods.
		return mapRitardiPassaggio;
	}
	
	public DatiRitardiPassaggio getRitardiPassaggio(int passaggio)
	{
		if (!mapRitardiPassaggio.containsKey(passaggio))
			return null;
		return mapRitardiPassaggio.get(passaggio);
	}
	
	protected void addRitardiPassaggio(int passaggio, DatiRitardiPassaggio rp)
	{
		// A passage that already exists is replaced, not merged.
		mapRitardiPassaggio.put(passaggio, rp);
	}
	
	protected void addRitardiPassaggio(Integer passaggio, Integer differenzaArrivo, Integer differenzaPartenza,
			Integer oraArrivoCircolato, Integer oraPartenzaCircolato,
			Integer idBinarioStazione, boolean interpolato)
	{
		mapRitardiPassaggio.put(passaggio,
				new DatiRitardiPassaggio(differenzaArrivo, differenzaPartenza, oraArrivoCircolato,
				oraPartenzaCircolato, idBinarioStazione, interpolato));
	}
	
	/**
	 * Ritorna il numero di passaggi diversi eseguiti in questa giornata
	 * @param interpolato se č true ritorna tutti i passaggi, compresi
	 * quelli interpolati (altrimenti vengono tenuti in considerazione solo
	 * i passaggi non interpolati)
	 * @return numero passaggi del treno in questa giornata
	 */
	public Integer getNPassaggi(boolean interpolato)
	{
		// Builds and sorts the full list only to count it.
		return getPassaggi(interpolato).size();
	}
	
	/**
	 * Ritorna il primo passaggio registrato tra quelli memorizzati.
	 * @return primo passaggio registrato tra quelli memorizzati. Integer.MAX_VALUE se non ci
	 * sono passaggi salvati
	 */
	public Integer getPrimoPassaggio()
	{
		// The sentinel stays when the map is empty, so callers must check for Integer.MAX_VALUE
		// before doing arithmetic with it.
		Integer min = Integer.MAX_VALUE;
		for (Integer passaggio : mapRitardiPassaggio.keySet())
			if (passaggio < min)
				min = passaggio;
		
		return min;
	}
	
	/**
	 * Ritorna l'ultimo passaggio registrato tra quelli memorizzati.
	 * @return ultimo passaggio registrato tra quelli memorizzati. Integer.MIN_VALUE se non ci
	 * sono passaggi salvati
	 */
	public Integer getUltimoPassaggio()
	{
		Integer max = Integer.MIN_VALUE;
		for (Integer passaggio : mapRitardiPassaggio.keySet())
			if (passaggio > max)
				max = passaggio;
		
		return max;
	}
	
	protected void rimuoviPassaggio(Integer passaggio)
	{
		// Removing a missing passage does nothing.
		if (!mapRitardiPassaggio.containsKey(passaggio))
			return;
		
		mapRitardiPassaggio.remove(passaggio);
	}
}
