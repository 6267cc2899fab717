package com.cymelia.fondamentali.orari;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe utilizzata all'interno della classe DatiLocalitaOrario per memorizzare i dati dei treni circolati nelle
 * diverse giornate per ogni elemento della circolazione (stazioni/binari/bis).
 *
 */
class DatiElementoCircolato
{
	/** Dati in cui si memorizzano i treni che hanno circolato ogni giornata (la chiave č la giornata di circolazione/
	 * la mappa contiene la collezione di treni). */
	private Map<Integer, List<OrarioTreno>> mapGiornateCircolate = new HashMap<Integer, List<OrarioTreno>>();
	
	/** Costruttore 
	 */
	protected DatiElementoCircolato()
	{
	}
	
	/**
	 * Creates the day's list on first use; trains are kept in insertion order and the same train
	 * can be added twice, with no check for duplicates.
	 */
	protected void addTrenoGiornata(Integer giornata, OrarioTreno orarioTreno)
	{
		if (!mapGiornateCircolate.containsKey(giornata))
			mapGiornateCircolate.put(giornata, new LinkedList<OrarioTreno>());
		
		mapGiornateCircolate.get(giornata).add(orarioTreno);
	}
	
	/* Ritorna una lista vuota di treni se non ci sono dati per la giornata. */
	protected List<OrarioTreno> getTreniGiornata(Integer giornata)
	{
		// The empty list returned for an unknown day is a fresh one not held in the map, so adding
		// to it stores nothing; a known day returns the live list itself.
		if (!mapGiornateCircolate.containsKey(giornata))
			return new LinkedList<OrarioTreno>();
		return mapGiornateCircolate.get(giornata);
	}
	
	/* Ritorna una lista vuota di treni se non ci sono dati per la giornata. */
	protected List<OrarioTreno> getTreniGiornataTraOrari(Integer giornata, Integer orarioInizio, Integer orarioFine)
	{
		List<OrarioTreno> treniFiltrati = new LinkedList<OrarioTreno>();
		if (giornata == null || orarioInizio == null || orarioFine == null)
			return treniFiltrati;
		
		for (OrarioTreno ot : getTreniGiornata(giornata))
		{
			// A missing end time falls back to the start time and a missing start to the end, so a
			// passage with a single time is treated as an instant; a passage with neither time is
			// skipped.
			Integer otFine = ot.getOrarioFine() != null ? ot.getOrarioFine() : ot.getOrarioInizio();
			Integer otInizio = ot.getOrarioInizio() != null ? ot.getOrarioInizio() : ot.getOrarioFine();
			if (otFine != null && otInizio != null)
				if (otFine >= orarioInizio  && otInizio <= orarioFine)
					treniFiltrati.add(ot);
		}
		
		return treniFiltrati;
	}
	
	/**
	 * With inizio true only the start time is checked against the window, with false only the end
	 * time, and with null any overlap is accepted; null bounds stand for an open window.
	 */
	protected List<OrarioTreno> getTreniGiornataOrarioInizioFineTraOrari(Integer giornata, Integer orarioInizio,
			Integer orarioFine, Boolean inizio)
	{
		List<OrarioTreno> treniFiltrati = new LinkedList<OrarioTreno>();
		if (giornata == null)
			return treniFiltrati;
		if (orarioInizio == null)
			orarioInizio = Integer.MIN_VALUE;
		if (orarioFine == null)
			orarioFine = Integer.MAX_VALUE;
		for (OrarioTreno ot : getTreniGiornata(giornata))
		{
			if (inizio != null)
			{
				// controllo solo il tempo nel punto specificato se ho inizio o fine
				Integer orario = inizio.booleanValue() ? ot.getOrarioInizio() : ot.getOrarioFine();
				// se l'ora non č definita non posso aggiungere
				if (orario == null)
					continue;
				if (orario >= orarioInizio && orario <= orarioFine)
				{
					treniFiltrati.add(ot);
				}
				continue;
			}
			// A passage missing either time cannot be compared when inizio is null, so it is skipped.
			if (ot.getOrarioInizio() == null || ot.getOrarioFine() == null)
				continue;
			if ((ot.getOrarioInizio() >= orarioInizio && ot.getOrarioInizio() <= orarioFine)
					|| (ot.getOrarioFine() >= orarioInizio && ot.getOrarioFine() <= orarioFine) 
					|| (ot.getOrarioInizio() <= orarioInizio && ot.getOrarioFine() >= orarioFine))
			{
				treniFiltrati.add(ot);
			}
		}
		// spostamento in avanti di un giorno (in secondi)
		orarioInizio = orarioInizio + 86400;
		if (orarioFine != Integer.MAX_VALUE)
			orarioFine = orarioFine + 86400;
		// A train that matches on both days is added twice, once for each day, and the second loop
		// keeps the bounds already shifted by the first.
		for (OrarioTreno ot : getTreniGiornata(giornata - 1))
		{
			if (inizio != null)
			{
				// controllo solo il tempo nel punto specificato se ho inizio o fine
				Integer orario = inizio.booleanValue() ? ot.getOrarioInizio() : ot.getOrarioFine();
				// se l'ora non č definita non posso aggiungere
				if (orario == null)
					continue;
				if (orario >= orarioInizio && orario <= orarioFine)
				{
					treniFiltrati.add(ot);
				}
				continue;
			}
			if (ot.getOrarioInizio() == null || ot.getOrarioFine() == null)
				continue;
			if ((ot.getOrarioInizio() >= orarioInizio && ot.getOrarioInizio() <= orarioFine)
					|| (ot.getOrarioFine() >= orarioInizio && ot.getOrarioFine() <= orarioFine) 
					|| (ot.getOrarioInizio() <= orarioInizio && ot.getOrarioFine() >= orarioFine))
			{
				treniFiltrati.add(ot);
			}
		}
		
		return treniFiltrati;
		
	}
	
	/**
	 * Ritorna, tra i treni della giornata il cui intervallo si sovrappone a quello passato, quello con l'orario di
	 * inizio piů piccolo oppure piů grande
	 * @param primo se č true ritorna il treno con l'orario di inizio piů piccolo (altrimenti quello con l'orario di
	 *                      inizio piů grande)
	 * @return ritorna null se non ha orari disponibili
	 */
	protected OrarioTreno getTrenoEstremoTraOrari(Integer giornata, Integer orarioInizio, Integer orarioFine, boolean primo)
	{
		if (giornata == null || orarioInizio == null || orarioFine == null)
			return null;
		
		OrarioTreno trenoScelto = null;
		for (OrarioTreno ot : getTreniGiornata(giornata))
		{
			// controllo se l'intervallo del passaggio ricade tra i parametri richiesti
			// (simula una collisione tra due intervalli rappresentati come segmenti su di un piano)
			if (ot.getOrarioInizio() == null || ot.getOrarioFine() == null)
				continue;
			if (ot.getOrarioFine() >= orarioInizio && ot.getOrarioInizio() <= orarioFine)
			{
				// se non ho ancora un treno scelto oppure questo ha l'orario di inizio piů estremo
				if (trenoScelto == null)
					trenoScelto = ot;
				else if ((trenoScelto.getOrarioInizio() < ot.getOrarioInizio() && !primo)
						|| (trenoScelto.getOrarioInizio() > ot.getOrarioInizio() && primo))
					trenoScelto = ot;
			}			
		}
		
		return trenoScelto;
	}
	
	/**
	 * Days that are not present are ignored.
	 */
	protected void rimuoviGiornate(Set<Integer> giornate)
	{
		for (Integer gg : giornate)
			mapGiornateCircolate.remove(gg);
	}
}
