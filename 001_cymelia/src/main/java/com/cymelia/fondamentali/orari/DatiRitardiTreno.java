package com.cymelia.fondamentali.orari;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe che rappresenta i dati memorizzati da un treno riguardanti il percorso effettuato per ogni giornata
 *
 */
public class DatiRitardiTreno
{
	/** Dati di ogni giornata del treno (la chiave della mappa č la giornata di partenza del treno, il valore della
	 * mappa č la classe DatiRitardiPercorso contenente i dati del ritardo per ogni passaggio).
	 */
	private Map<Integer, DatiRitardiPercorso> mapRitardiGiornate;

	/**
	 * Crea la classe
	 */
	protected DatiRitardiTreno()
	{
		mapRitardiGiornate = new HashMap<Integer, DatiRitardiPercorso>();
	}
	
	/**
	 * Crea la classe
	 * @param giornata giornata di partenza
	 * @param rp elementi relativi al percorso da aggiungere ai dati nel costruttore
	 */
	protected DatiRitardiTreno(Integer giornata, DatiRitardiPercorso rp)
	{
		mapRitardiGiornate = new HashMap<Integer, DatiRitardiPercorso>();
		mapRitardiGiornate.put(giornata, rp);
	}

	/**
	 * Imposta i dati del percorso del treno per la giornata specificata
	 * @param giornata giornata del treno
	 * @param rp elementi relativi al percorso del treno in quella giornata
	 */
	protected void addRitardiGiornata(Integer giornata, DatiRitardiPercorso rp)
	{
		// Replaces any route already stored for this day; it does not merge passages.
		mapRitardiGiornate.put(giornata, rp);
	}
	
	/**
	 * Aggiunge alla lista la coppia dati per un passaggio del treno alla localitŕ
	 * @param giornata giornata del treno
	 * @param passaggio passaggio del treno
	 * @param differenzaArrivo ritardo in termini di tempo di arrivo rispetto all'orario
	 * @param differenzaPartenza ritardo in termini di tempo di partenza rispetto all'orario
	 * @param oraArrivoCircolato orario di arrivo del treno a quella localitŕ
	 * @param oraPartenzaCircolato orario di partenza del treno a quella localitŕ
	 * @param idBinarioStazione id del binario stazione sulla quale č transitato il treno
	 * @param interpolato indica se il passaggio č stato interpolato
	 */
	protected void addRitardiGiornata(Integer giornata, Integer passaggio, Integer differenzaArrivo, Integer differenzaPartenza,
			Integer oraArrivoCircolato, Integer oraPartenzaCircolato, Integer idBinarioStazione, boolean interpolato)
	{
		// The first passage of a new day creates the route; later calls add to it, replacing an
		// existing passage with the same number.
		if (!mapRitardiGiornate.containsKey(giornata))
			mapRitardiGiornate.put(giornata, new
					DatiRitardiPercorso(passaggio, new DatiRitardiPassaggio(differenzaArrivo, 
					differenzaPartenza, oraArrivoCircolato, 
					oraPartenzaCircolato, idBinarioStazione, interpolato)));
		else
		{
			DatiRitardiPercorso rp = mapRitardiGiornate.get(giornata);
			rp.addRitardiPassaggio(passaggio, differenzaArrivo, differenzaPartenza,
					oraArrivoCircolato, oraPartenzaCircolato, idBinarioStazione, interpolato);
		}
	}
	
	/**
	 * Ritorna l'insieme delle giornate disponibili per il treno
	 * @return insieme delle giornate del treno
	 */
	public Set<Integer> getGiornate()
	{
		// This is the live key view, so removing from it removes days from this train.
		return mapRitardiGiornate.keySet();
	}
		
	public Map<Integer, DatiRitardiPercorso> getRitardiGiornate()
	{
		return mapRitardiGiornate;
	}
	
	public DatiRitardiPercorso getRitardiGiornata(Integer giornata)
	{
		if (!mapRitardiGiornate.containsKey(giornata))
			return null;
		return mapRitardiGiornate.get(giornata);
	}
	
	public DatiRitardiPassaggio getRitardiPassaggio(Integer giornata, Integer passaggio)
	{
		if (getRitardiGiornata(giornata) == null)
			return null;
		// The int parameter of getRitardiPassaggio unboxes passaggio, so a null passaggio throws
		// here once the day exists.
		return getRitardiGiornata(giornata).getRitardiPassaggio(passaggio);
	}
		
	/**
	 * Rimuove il passaggio specificato dalla giornata del dati del treno
	 * @param giornata
	 * @param passaggio
	 */
	protected void rimuoviPassaggioTreno(Integer giornata, Integer passaggio)
	{
		if (!mapRitardiGiornate.containsKey(giornata))
			return;
		
		mapRitardiGiornate.get(giornata).rimuoviPassaggio(passaggio);
	}
	
	protected void rimuoviGiornate(Set<Integer> giornate)
	{
		for (Integer gg : giornate)
			mapRitardiGiornate.remove(gg);
	}
	
	/**
	 * Rimuove le colonne specificate dal percorso del treno (la localitŕ
	 * viene rappresentata dal passaggio)
	 * @param giornateDaRimuovere giornate da rimuovere
	 * @param passaggiDaRimuovere passaggi da rimuovere
	 */
	void rimuoviGiornateLocalita(Set<Integer> giornateDaRimuovere, Set<Integer> passaggiDaRimuovere)
	{
		// Only the listed passages are taken out of the listed days; the days themselves stay in
		// the map even when they end up empty.
		for (Integer gg : mapRitardiGiornate.keySet())
		{
			if (giornateDaRimuovere.contains(gg))
			{
				DatiRitardiPercorso rp = mapRitardiGiornate.get(gg);
				List<Integer> passaggiTreno = rp.getPassaggi(true);
				// Passages missing from the route are skipped, so a passage listed twice or absent
				// is harmless.
				for (Integer pass : passaggiDaRimuovere)
					if (passaggiTreno.contains(pass))
						rp.rimuoviPassaggio(pass);
			}
		}
	}
}
