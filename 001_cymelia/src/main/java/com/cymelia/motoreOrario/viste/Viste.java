package com.cymelia.motoreOrario.viste;

import com.google.common.collect.Sets;
import com.impossibl.postgres.utils.guava.Preconditions;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.IntervalloPercorsoGiorno;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.TimeInterval;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementazione di query sull'orario, basate sui dati di {@link InterfacciaOrarioImpl}.
 * @see com.cymelia.motoreOrario.InterfacciaOrarioImpl
 */
public class Viste {
	
	/** Reference a {@link InterfacciaOrarioImpl} per accedere ai dati dell'orario. */
	private InterfacciaOrarioImpl io;
	
	/** Costruttore della classe.
	 * @param interfacciaOrario reference a {@link InterfacciaOrarioImpl}.
	 */
	public Viste(InterfacciaOrarioImpl interfacciaOrario) {
		io = interfacciaOrario;
	}

	/** Legge tutti i treni in transito su un set di archi in un intervallo
	 * di tempo.<br>
	 * Restituisce tutti i treni attivi che almeno una volta nell'intervallo di
	 * tempo specificato passano sugli archi contenuti nel set dato come secondo
	 * parametro.
	 * @param timeInterval l'intervallo di tempo in cui cercare.
	 * @param archiCorridoio il set degli id degli archi.
	 * @return l'insieme di oggetti {@link DatiPercorso} che coinvolgono i treni
	 *  in transito sugli archi all'interno dell'intervallo, senza ripetizioni.
	 */
	public TreeSet<DatiPercorso> getPercorsi(TimeInterval timeInterval,
			Collection<Integer> archiCorridoio) {
		TreeSet<DatiPercorso> ts= new TreeSet<DatiPercorso> ();

		// per ogni giornata dell'intervallo aggiunge i DatiPercorso trovati al set
		timeInterval.forEachDay((giornata, secondiInizio, secondiFine) -> {
			ts.addAll(elencaTreniConPeriodicita(giornata,
					secondiInizio, secondiFine, archiCorridoio));
		});
		return ts;
	}
	
	/**
	 * Legge i treni di un set dato in transito su un set di archi in un intervallo
	 * di tempo.<br>
	 * Restituisce i treni del set dato che almeno una volta nell'intervallo di tempo
	 * specificato passano sugli archi contenuti nel set dato come secondo parametro.
	 * @param timeInterval l'intervallo di tempo in cui cercare.
	 * @param archiCorridoio il set degli id degli archi.
	 * @param setTreni Un Set di treni da considerare nell'intervallo di tempo dato.
	 * @return l'insieme di oggetti {@link DatiPercorso} che coinvolgono i treni
	 *  con idTreno nel set 'setTreni', senza ripetizioni. Per ottenere gli oggetti {@link DatiTreno}
	 * a cui i set fanno riferimento, usare {@link InterfacciaOrarioImpl#getDatiTreno(IDTreno) getDatiTreno()}.
	 */
	public TreeSet<DatiPercorso> getPercorsiT(TimeInterval timeInterval,
			Collection<Integer> archiCorridoio, Collection<IDTreno> setTreni) {
		TreeSet<DatiPercorso> ts= new TreeSet<DatiPercorso> ();
		timeInterval.forEachDay((giornata, secondiInizio, secondiFine) -> {
			ts.addAll(elencaTreniConPeriodicitaT(giornata,secondiInizio,secondiFine,
					archiCorridoio, setTreni));
		});
		return ts;
	}
	
	/**
	 * Legge tutti i treni di un set di famiglie in transito su un set di archi in un intervallo
	 * di tempo.<br>
	 * Restituisce tutti i treni di una o di un insieme di famiglie che almeno una
	 * volta nell'intervallo di tempo specificato passano sugli archi contenuti
	 * nel set dato come secondo parametro.
	 * @param timeInterval l'intervallo di tempo in cui cercare.
	 * @param archiCorridoio il set degli id degli archi.
	 * @param setFamiglie Un Set di famiglie di treni da considerare
	 *                 nell'intervallo di tempo dato.
	 * @return l'insieme di oggetti {@link DatiPercorso} che coinvolgono i treni
	 *  delle famiglie selezionate nell'intervallo, senza ripetizioni.
	 * Per ottenere gli oggetti {@link DatiTreno}
	 * a cui i set fanno riferimento, usare {@link InterfacciaOrarioImpl#getDatiTreno(IDTreno) getDatiTreno()}.
	 */
	public TreeSet<DatiPercorso> getPercorsiF(TimeInterval timeInterval,
			Collection<Integer> archiCorridoio, Collection<Integer> setFamiglie) {
		TreeSet<DatiPercorso> ts= new TreeSet<DatiPercorso> ();
		timeInterval.forEachDay((giornata, secondiInizio, secondiFine) -> {
			ts.addAll(elencaTreniConPeriodicitaF(giornata,secondiInizio,secondiFine,
					archiCorridoio, setFamiglie));
		});
		return ts;
	}

	/** Metodo privato per il supporto di
	 * {@link #getPercorsi(TimeInterval, Collection) getPercorsi()}.
	 * Il metodo legge tutti i treni attivi che sono in transito su un insieme
	 * di archi in una determinata giornata, nella fascia oraria
	 * compresa tra il secondo "da" e il secondo "a" di quella
	 * giornata, estremi inclusi.
	 *
	 * @param giornata intero indicante la giornata
	 * @param secondoInizio la fascia oraria iniziale, in secondi
	 * @param secondoFine la fascia oraria finale, in secondi
	 * @param setArchi l'insieme di archi.
	 * @return il set di {@link DatiPercorso}
	 *         rappresentanti i passaggi sugli archi dei treni che compaiono
	 *         negli archi considerati.
	 */
	private Set<DatiPercorso> elencaTreniConPeriodicita(
			int giornata, int secondoInizio, int secondoFine,
			Collection<Integer> setArchi) {
		// Out-of-range days or seconds give an empty set rather than an error. Seconds must lie in
		// [0, 86400).
		if (giornata < 0 || giornata >= io.trenoBase.datiScenario.durata) return Collections.emptySet();
		if (secondoInizio < 0 || secondoInizio >= 86400) return Collections.emptySet();
		if (secondoFine < 0 || secondoFine >= 86400) return Collections.emptySet();
		if (null == setArchi) return Collections.emptySet();
		// A window of zero width is treated as empty, even though the leg test is inclusive at
		// both ends.
		if (secondoInizio == secondoFine) return Collections.emptySet();
		
		// lista treni da esaminare
		Set<IDTreno> temp1 = new HashSet<IDTreno> ();
		for (int idArco: setArchi) {
			HashSet<IDTreno> sid = io.cacheMapPercorsoArco.get(idArco);
			if (null != sid) {
				temp1.addAll(sid);
			}
		}
		
		Set<IDTreno> setTreniFiltrati = new HashSet<IDTreno>();

		// Filtra i treni solo a quelli del giorno e tali che il treno sia attivo
		Set<IDTreno> treniGiornata = io.cache.getTreniGiorno(giornata);
		for (IDTreno idT: temp1) {
			if (treniGiornata.contains(idT)) {
				// Only this variant drops inactive trains. The T and F variants keep every train
				// they are given that runs on the day.
				if (io.mapTreni.get(idT).attivo) {
					setTreniFiltrati.add(idT);
				}
			}
		}
		
		// By this point the candidates have been cut down to trains on the given arcs that run on
		// the given day, so the common step only checks times and periodicity.
		return elencaTreniConPeriodicitaCommon(giornata, secondoInizio, secondoFine, setArchi, setTreniFiltrati);
	}
	
	/** Versione del metodo privato sovrastante che prende un Set di singoli treni da considerare nella giornata. Rivolto al supporto di {@link #getPercorsiT(TimeInterval, Collection, Collection)}. */
	private Set<DatiPercorso> elencaTreniConPeriodicitaT(
			int giornata, int secondoInizio, int secondoFine,
			Collection<Integer> setArchi, Collection<IDTreno> setTreni) {
		if (giornata < 0 || giornata >= io.trenoBase.datiScenario.durata) return Collections.emptySet();
		if (secondoInizio < 0 || secondoInizio >= 86400) return Collections.emptySet();
		if (secondoFine < 0 || secondoFine >= 86400) return Collections.emptySet();
		if (null == setArchi) return Collections.emptySet();
		if (null == setTreni) return Collections.emptySet();
		if (secondoInizio == secondoFine) return Collections.emptySet();
		
		// lista treni da esaminare
		Set<IDTreno> temp1 = new HashSet<IDTreno> ();
		for (int idArco: setArchi) {
			HashSet<IDTreno> sid = io.cacheMapPercorsoArco.get(idArco);
			if (null != sid) {
				for (IDTreno idT: sid) {
					if (setTreni.contains(idT)) temp1.add(idT);
				}
			}
		}
		
		Set<IDTreno> setTreniFiltrati = new HashSet<IDTreno>();

		// Filtra i treni solo a quelli del giorno
		Set<IDTreno> treniGiornata = io.cache.getTreniGiorno(giornata);
		for (IDTreno idT: temp1) {
			if (treniGiornata.contains(idT)) {
				setTreniFiltrati.add(idT);
			}
		}
		
		return elencaTreniConPeriodicitaCommon(giornata, secondoInizio, secondoFine, setArchi, setTreniFiltrati);
	}
	
	/** Versione del metodo privato {@link #elencaTreniConPeriodicitaT(int, int, int, Collection, Collection)} con un set di famiglie dei treni da considerare. */
	private Set<DatiPercorso> elencaTreniConPeriodicitaF(
			int giornata, int secondoInizio, int secondoFine,
			Collection<Integer> setArchi, Collection<Integer> setFamiglie) {
		
		// Unlike its siblings, this variant does no range or null checks, so an out-of-range day
		// reaches the caches and the bitmask directly.
		if (secondoInizio == secondoFine) return Collections.emptySet();
		
		// lista treni da esaminare
		Set<IDTreno> temp1 = new HashSet<IDTreno>();
		for (int idArco: setArchi) {
			HashSet<IDTreno> sid = io.cacheMapPercorsoArco.get(idArco);
			if (null != sid) {
				for (IDTreno idT: sid) {
					// Single trains are always excluded here, since they belong to no family.
					if (!idT.isTrenoSingolo() && setFamiglie.contains(idT.getIDFamiglia())) temp1.add(idT);
				}
			}
		}
		
		Set<IDTreno> setTreniFiltrati = new HashSet<IDTreno>();
		
		// Filtra i treni solo a quelli del giorno
		Set<IDTreno> treniGiornata = io.cache.getTreniGiorno(giornata);
		for (IDTreno idT: temp1) {
			if (treniGiornata.contains(idT)) {
				setTreniFiltrati.add(idT);
			}
		}
		
		return elencaTreniConPeriodicitaCommon(giornata, secondoInizio, secondoFine, setArchi, setTreniFiltrati);
	}
	
	/**
	 * Il metodo cerca tutti i treni che passano sugli archi dell'insieme nella giornata specificata dal parametro
	 * {@code giornata}. I treni cercati sono solo quelli del Set {@code setTreniFiltrati}.
	 */
	private Set<DatiPercorso> elencaTreniConPeriodicitaCommon(
			int giornata, int secondoInizio, int secondoFine,
			Collection<Integer> setArchi, Collection<IDTreno> setTreniFiltrati) {
		Set<DatiPercorso> ret = new TreeSet<DatiPercorso> ();
		for (IDTreno idT: setTreniFiltrati) {
			// prende il percorso del treno
			LinkedList <DatiPercorsoLocalita> percorso= io.mapTreni.get(idT).getPercorsoTreno();
			// It stays -1 until a second stop exists, so the first leg's start is tagged with -1.
			int idArcoPrecPrec= -1;
			DatiPercorsoLocalita dplPrec= null;
			Set <IntervalloPercorsoGiorno> sipg= io.cacheMapPeriodicitaTreni.get(idT);
			// Per ciascuna Localit&agrave; del percorso del treno
			for (DatiPercorsoLocalita dpl: percorso) {
				// considera la tratta solo se l'arco della localit&agrave; precedente &egrave; nel set di archi
				if (null != dplPrec && setArchi.contains(dplPrec.datiPercorsoArco.idArco)) {
					// Times in the route may exceed 86400 when the journey crosses midnight.
					// Dividing by 86400 gives how many days after the train's starting day this
					// stop falls. Subtracting that from the queried day gives the starting day of
					// the run that reaches this stop on giornata. Example: oraPartenza 90000 on
					// giornata 5 gives starting day 4 and a time of day of 3600.
					int giornataPartenzaTreno= giornata - (dplPrec.oraPartenza/86400);
					int giornataArrivoTreno= giornata - (dpl.oraArrivo/86400);
					int oraPartenza= dplPrec.oraPartenza % 86400;
					int oraArrivo= dpl.oraArrivo % 86400;
					// A leg matches when either its departure from the previous stop or its
					// arrival at this stop falls inside the window, with both ends inclusive. Both
					// times are reduced to time of day first.
					if (oraPartenza >= secondoInizio && oraPartenza <= secondoFine
					 || oraArrivo >= secondoInizio && oraArrivo <= secondoFine) {
						for (IntervalloPercorsoGiorno ipg: sipg) {
							// Passages in the half-open range [daPassaggio, aPassaggio) use the
							// departure-based starting day. The check below covers the passage
							// just before daPassaggio and uses the arrival-based day instead.
							if (dplPrec.passaggio >= ipg.daPassaggio
							 && dplPrec.passaggio < ipg.aPassaggio) {
								if (ipg.getGiornate() [giornata]) {
									// Both ends of the leg are added. The start carries the arc id
									// from two stops back, and the end carries the arc of the leg
									// itself. The TreeSet drops duplicates when consecutive legs
									// share a stop.
									ret.add (new DatiPercorso(dplPrec, idArcoPrecPrec, giornataPartenzaTreno));
									ret.add (new DatiPercorso(dpl,dplPrec.datiPercorsoArco.idArco, giornataPartenzaTreno));
								}
							}
							if (dplPrec.passaggio == ipg.daPassaggio-1 && dplPrec.passaggio < ipg.aPassaggio) {
								if (ipg.getGiornate() [giornata]) {
									ret.add (new DatiPercorso(dplPrec, idArcoPrecPrec, giornataArrivoTreno));
									ret.add (new DatiPercorso(dpl,dplPrec.datiPercorsoArco.idArco, giornataArrivoTreno));
								}
							}
						}
					}
				}
				// This is updated after the check, so on the next step it holds the arc that
				// reached the current dplPrec.
				if (null != dplPrec) idArcoPrecPrec= dplPrec.datiPercorsoArco.idArco;
				dplPrec= dpl;
			}
		}
		return ret;
	} 
	
	/** Legge tutti i treni in transito su una localit&agrave; per un dato set di collezioni.<br>
	 * @param idLocalita la Localit&agrave; di cui leggere i treni passanti
	 * @param collezioniAttive un insieme di identificativi di collezioni;
	 *           i treni considerati sulla localit&agrave; saranno
	 *           solo quelli attivi appartenenti a quelle collezioni.
	 *           Se null, vengono restituiti tutti i treni della localit&agrave;.
	 * @return un insieme di {@link IDTreno} identificanti i treni
	 * in transito su quella localit&agrave; e aventi un
	 * idCollezione, o una Famiglia con idCollezione, contenuto nell'insieme specificato.
	 * Se la localit&agrave; non esiste, restituisce null.
	 */
	public Set<IDTreno> leggiDatiTrenoDaLocalita(
			int idLocalita, Collection<Integer> collezioniAttive) {
		// se la localit&agrave; non esiste, ritorna null
		if (!io.mapLocalita.containsKey(idLocalita)) return null;
		
		// This works on a copy so that the removals below do not change the cache set.
		Set<IDTreno> ret = new HashSet<IDTreno> (io.cacheMapPercorsoLocalita.getOrDefault(idLocalita, new HashSet<IDTreno>()));
		if (null == collezioniAttive) return ret;
		
		Iterator<IDTreno> iT = ret.iterator();
		while(iT.hasNext()){
			IDTreno idT = iT.next();
			DatiTreno dt= io.mapTreni.get(idT);
			// Single trains are checked against their own collection. Family members are checked
			// against the collection of their family. Inactive trains are dropped in both cases.
			if (idT.isTrenoSingolo()) {
				if (!dt.attivo || !collezioniAttive.contains(dt.idCollezione)) iT.remove();
			} else {
				DatiFamigliaTreni dft = (DatiFamigliaTreni) dt.getFamigliaTreni();
				if (!dt.attivo || !collezioniAttive.contains(dft.idCollezione)) iT.remove();
			}
			
		}
		return ret;
	}
	
	/** Dato un set di treni e una Localit&agrave;, ne restituisce i DatiPercorsoLocalita (che possono essere pi&ugrave; d'uno per treno se passa su di essa pi&ugrave; di una volta).
	 * 
	 * @param treni il set di treni da considerare
	 * @param idLocalita l'identificativo della localit&agrave;
	 * @return Se la localit&agrave; ha treni, restituisce un {@link Set} di {@link DatiPercorsoLocalita}. Se no, restituisce {@link Collections#EMPTY_SET}.
	 */
	public Set<DatiPercorsoLocalita> leggiDatiPercorsoDaLocalita(Set<IDTreno> treni, int idLocalita) {
		Set<DatiPercorsoLocalita> ret = new HashSet<DatiPercorsoLocalita>();
		
		HashSet<IDTreno> sid = io.cacheMapPercorsoLocalita.get(idLocalita);
		if (sid != null && !sid.isEmpty()) {
			// intersezione tra il Set di treni dato e i treni della localit&agrave;
			for (IDTreno idT: Sets.intersection(treni, sid)) {
				LinkedList <DatiPercorsoLocalita> percorso= io.mapTreni.get(idT).getPercorsoTreno();
				for(DatiPercorsoLocalita dpl: percorso) {
					if(dpl.idLocalita == idLocalita) {
						ret.add(dpl);
					}
				}
			}
			return ret;
		}
		// The raw EMPTY_SET is returned when the location has no trains. A non-empty location with
		// no matching trains returns a new, possibly empty, set instead.
		return Collections.EMPTY_SET;
	}
	
	/**
	 * Legge i passaggi dei treni su una localit&agrave; in un intervallo di tempo.
	 * Se un treno passa pi&ugrave; volte attraverso quella localit&agrave;, si ottengono tutte le occorrenze.
	 * Gli orari dei {@link DatiPercorso} restituiti sono riportati alla giornata del passaggio.
	 * @param timeInterval l'intervallo di tempo in cui leggere.
	 * @param idLocalita id della localit&agrave; in cui leggere.
	 * @return l'insieme di oggetti {@link DatiPercorso} dei passaggi su quella localit&agrave;
	 * dei treni che vi passano.
	 */
	public Set<DatiPercorso> leggiDatiPercorsoDaLocalita(
			TimeInterval timeInterval, int idLocalita) {
		Set<DatiPercorso> ret = new HashSet<DatiPercorso>();

		Set<Integer> setLocalita = new HashSet<Integer>();
		setLocalita.add(idLocalita);
		timeInterval.forEachDay((giornata, secondiInizio, secondiFine) -> {
			Set<IDTreno> treni = elencaTreniConPeriodicitaLoc(giornata, secondiInizio, secondiFine, setLocalita);
			for (IDTreno idT: treni) {
				LinkedList <DatiPercorsoLocalita> percorso= io.mapTreni.get(idT).getPercorsoTreno();
				// A train with no route, or with no first departure, has no base day and is
				// skipped.
				if(percorso.isEmpty() || percorso.getFirst().oraPartenza == null) continue;
				// This is the day offset of the train's first departure. For example, a first
				// departure at 90000 seconds gives deltaG = 1. Stops are brought back to the day
				// of passage by subtracting whole days of 86400 seconds.
				int deltaG = (percorso.getFirst().oraPartenza / 86400);
				for(DatiPercorsoLocalita dpl: percorso) {
					if(dpl.idLocalita == idLocalita) {
						int deltaArrivo = dpl.oraArrivo == null ? 0 : dpl.oraArrivo / 86400;
						int deltaPartenza = dpl.oraPartenza == null ? 0 : dpl.oraPartenza / 86400;
						// sosta a cavallo della mezzanotte
						if(deltaPartenza>deltaArrivo) {
							if(dpl.oraArrivo == null || secondiInizio > dpl.oraArrivo) {
								DatiPercorso dpNew = new DatiPercorso(dpl, 0, giornata + deltaG);
								if(dpNew.oraArrivo != null)
									dpNew.oraArrivo -= (deltaArrivo + deltaG) * 86400;
								if(dpNew.oraPartenza != null)
									dpNew.oraPartenza -= (deltaArrivo + deltaG) * 86400;
								ret.add(dpNew);
							}
							// Here the stop is counted on the day before giornata, with the times
							// shifted one day less than in the branch above.
							if(secondiInizio <= (dpl.oraPartenza - deltaPartenza * 86400)) {
								DatiPercorso dpNew = new DatiPercorso(dpl, 0, giornata + (-1) + deltaG);
								if(dpNew.oraArrivo != null)
									dpNew.oraArrivo -= (deltaPartenza + (-1) + deltaG) * 86400;
								if(dpNew.oraPartenza != null)
									dpNew.oraPartenza -= (deltaPartenza + (-1) + deltaG) * 86400;
								ret.add(dpNew);
							}
						}
						else {
							// For a stop that does not cross midnight, each time is reduced to its
							// own time of day using its own day offset.
							DatiPercorso dpNew = new DatiPercorso(dpl, 0, giornata);
							if(dpNew.oraArrivo != null)
								dpNew.oraArrivo -= deltaArrivo * 86400;
							if(dpNew.oraPartenza != null)
								dpNew.oraPartenza -= deltaPartenza * 86400;
							ret.add(dpNew);
						}
					}
				}
			}
		});
		return ret;
	}
	
	/** Restituisce tutti i treni su un Set di localit&agrave;.<br>
	 * Restituisce tutti i treni che in qualunque giorno passano su almeno una
	 * delle localit&agrave; contenute nel set dato come parametro.
	 * @param setLocalita l'insieme degli id di localit&agrave;.
	 * @return l'insieme di {@link IDTreno} che passano su almeno una delle localit&agrave; del set.
	 */
	public Set<IDTreno> getTreniLoc(Collection<Integer> setLocalita) {
		// unisce i treni di ciascuna localit&agrave;
		Set<IDTreno> temp = new HashSet<IDTreno>();
		for (int idLoc: setLocalita) {
			HashSet<IDTreno> sid = io.cacheMapPercorsoLocalita.get(idLoc);
			if (null != sid) {
				temp.addAll(sid);
			}
		}
		
		return temp;
	}
	
	/** Legge tutti i treni in transito su un set di localit&agrave; nell'
	 * intervallo di tempo dato.<br>
	 * @param timeInterval l'intervallo di tempo in cui leggere i treni.
	 * @param setLocalita l'insieme degli id di localit&agrave;.
	 * @return l'insieme di {@link IDTreno} dei treni in transito sulle localit&agrave;
	 * specificate all'interno dell'intervallo di tempo dato.
	 */
	public Set<IDTreno> getTreniLoc(TimeInterval timeInterval, Collection<Integer> setLocalita) {	
		// Trains found on several days are kept once.
		TreeSet<IDTreno> ts= new TreeSet<IDTreno> ();
		timeInterval.forEachDay((giornata, secondiInizio, secondiFine) -> {
			ts.addAll(elencaTreniConPeriodicitaLoc(giornata, secondiInizio, secondiFine, setLocalita));
		});
		return ts;
	}

	/** metodo privato per il supporto di {@link #getTreniLoc(TimeInterval, Collection) getTreniLoc}.
	 * Il metodo legge tutti i treni che sono in transito sulle localit&agrave;
	 * dell'insieme in una determinata giornata, nella fascia oraria compresa
	 * tra il secondo "da" e il secondo "a" di quella giornata.
	 *
	 * @param giornata intero indicante la giornata
	 * @param secondoInizio la fascia oraria iniziale, in secondi
	 * @param secondoFine la fascia oraria finale, in secondi
	 * @param setLocalita l'insieme degli id di localit&agrave;.
	 * @return il set di IDTreno dei treni trovati, senza ripetizioni.
	 */
	private Set<IDTreno> elencaTreniConPeriodicitaLoc(int giornata, int secondoInizio,
			int secondoFine, Collection<Integer> setLocalita) {
		if (giornata < 0 || giornata >= io.trenoBase.datiScenario.durata) return Collections.emptySet();
		if (secondoInizio < 0 || secondoInizio >= 86400) return Collections.emptySet();
		if (secondoFine < 0 || secondoFine >= 86400) return Collections.emptySet();
		
		if (null == setLocalita) return Collections.emptySet();
		if (secondoInizio == secondoFine) return Collections.emptySet();

		// lista treni da esaminare
		Set<IDTreno> temp1 = new HashSet<IDTreno>();
		for (int idLoc: setLocalita) {
			HashSet<IDTreno> sid = io.cacheMapPercorsoLocalita.get(idLoc);
			if (null != sid) {
				temp1.addAll(sid);
			}
		}
		
		Set<IDTreno> temp2 = new HashSet<IDTreno>();

		// Filtra i treni solo a quelli del giorno
		Set<IDTreno> treniGiornata = io.cache.getTreniGiorno(giornata);
		for (IDTreno idT: temp1) {
			if (treniGiornata.contains(idT)) {
				temp2.add(idT);
			}
		}
		
		return elencaTreniConPeriodicitaLocCommon(giornata, secondoInizio, secondoFine, setLocalita, temp2);
	}
	

	/**
	 * Il metodo legge i treni in transito sulle localit&agrave; del set {@code setLocalita} nella giornata
	 * e secondi dati come parametro.
	 * Il metodo ritorna solo gli id dei treni.
	 */
	private Set<IDTreno> elencaTreniConPeriodicitaLocCommon(int giornata, int secondoInizio,
			int secondoFine, Collection<Integer> setLocalita, Collection<IDTreno> setTreniFiltrati) {
		Set<IDTreno> ret = new TreeSet<IDTreno> ();

		for (IDTreno idT: setTreniFiltrati) {
			// prende il percorso del treno
			LinkedList <DatiPercorsoLocalita> percorso= io.mapTreni.get(idT).getPercorsoTreno();
			Set <IntervalloPercorsoGiorno> sipg= io.cacheMapPeriodicitaTreni.get(idT);
			// Per ciascuna Localit&agrave; del percorso del treno
			for (DatiPercorsoLocalita dpl: percorso) {
				if (setLocalita.contains(dpl.idLocalita)) {
					Integer oraPartenza = dpl.oraPartenza == null ? null : (dpl.oraPartenza % 86400);
					Integer oraArrivo = dpl.oraArrivo == null ? null: (dpl.oraArrivo % 86400);
					// When arrival time of day is greater than departure, the stop spans midnight.
					// Arrival is set to 0 so it counts as the start of the departure day.
					if (oraArrivo != null && oraPartenza != null && oraArrivo > oraPartenza) {
						// sosta a cavallo della mezzanotte
						oraArrivo = 0;
					}
					// Departure is tested against [inizio, fine) and arrival against (inizio,
					// fine]. A null time, as at a terminus or origin, does not exclude the stop.
					if ((oraPartenza == null || (oraPartenza >= secondoInizio && oraPartenza < secondoFine))
							 && (oraArrivo == null || (oraArrivo > secondoInizio && oraArrivo <= secondoFine))) {
						
						// controlla se il treno circola su quel passaggio nella giornata
						for (IntervalloPercorsoGiorno ipg: sipg) {
							// Unlike the arc query, aPassaggio is included in this range.
							if (dpl.passaggio >= ipg.daPassaggio
							 && dpl.passaggio <= ipg.aPassaggio) {
								if (ipg.getGiornate() [giornata]) {
									ret.add (dpl.idTreno);
								}
							}
						}
					}
				}
			}

		}
		
		return ret;
			
	}
	
	/** Legge un elemento di {@link DatiPercorsoLocalita DatiPercorsoLocalita}
	 * rappresentante un passaggio di un treno.<br>
	 * Dato l'identificativo di un treno e il numero del
	 * suo passaggio, restituisce i dati del passaggio desiderato
	 * (se lo trova).
	 * @param idTreno l'identificativo del treno.
	 *              Per ottenere l'oggetto {@link DatiTreno} a cui l'id fa
	 *              riferimento, usare
	 *              {@link InterfacciaOrarioImpl#getDatiTreno(IDTreno)
	 *               getDatiTreno()}.
	 * @param passaggio il numero del passaggio (a partire da 1).
	 * @return un oggetto {@link DatiPercorsoLocalita DatiPercorsoLocalita}
	 * rappresentante il passaggio. Se non esiste, restituisce null.
	 */
	public DatiPercorsoLocalita leggiDatiTrenoPassaggio(IDTreno idTreno, int passaggio) {
		LinkedList <DatiPercorsoLocalita> percorso= io.mapTreni.get(idTreno).getPercorsoTreno();
		if (null == percorso) return null;

		if (passaggio>0 && passaggio<=percorso.size()) {
			// Passages are numbered from 1, so passage p is at list index p-1.
			return percorso.get(passaggio-1);
		} else {
			return null;
		}
	}

	/**
	 * Legge un elemento di {@link DatiPercorsoLocalita DatiPercorsoLocalita}
	 * rappresentante un passaggio di un treno.<br>
	 * Dato l'identificativo di un treno e
	 * l'id di una localit&agrave; incontrata durante il percorso,
	 * restituisce il {@link DatiPercorsoLocalita DatiPercorsoLocalita} relativo al
	 * primo passaggio del treno alla localit&agrave; desiderata
	 * @param idTreno l'identificativo del treno.
	 *              Per ottenere l'oggetto {@link DatiTreno DatiTreno} a cui l'id fa
	 *              riferimento, usare
	 *              {@link InterfacciaOrarioImpl#getDatiTreno(IDTreno)
	 *               getDatiTreno()}.
	 * @param idLocalita id della localit&agrave;
	 *                   incontrata durante il percorso.
	 * @return un oggetto {@link DatiPercorsoLocalita DatiPercorsoLocalita}
	 * rappresentante il primo passaggio del treno alla localit&agrave; desiderata
	 * se lo trova. Se non lo trova, restituisce null.
	 */
	public DatiPercorsoLocalita leggiDatiTrenoPrimaLocalita(IDTreno idTreno, int idLocalita) {
		LinkedList <DatiPercorsoLocalita> percorso= io.mapTreni.get(idTreno).getPercorsoTreno();

		if  (null == percorso) return null;
		
		Iterator <DatiPercorsoLocalita> iDPL= percorso.iterator();
		
		while (iDPL.hasNext()) {
			DatiPercorsoLocalita datiPercorsoLocalita= iDPL.next();
			if (datiPercorsoLocalita.idLocalita==idLocalita) {
				return datiPercorsoLocalita;
			}
		}
		return null;
	}
	
	/** Legge l'occorrenza k-esima del passaggio
	 * alla localit&agrave; voluta durante il percorso di un treno.<br>
	 * Dato l'identificativo di un treno, l'id
	 * di una localit&agrave; incontrata durante il percorso e un numero di
	 * occorrenza, restituisce i dati del passaggio del treno alla
	 * localit&agrave; desiderata.
	 * @param idTreno l'identificativo del treno.
	 *              Per ottenere l'oggetto {@link DatiTreno DatiTreno} a cui l'id fa
	 *              riferimento, usare
	 *              {@link InterfacciaOrarioImpl#getDatiTreno(IDTreno)
	 *               getDatiTreno()}.
	 * @param idLocalita id della localit&agrave;.
	 * @param occorrenza numero di occorrenza (1=prima, 2=seconda, ecc.).
	 * @return un oggetto {@link DatiPercorsoLocalita DatiPercorsoLocalita}
	 * rappresentante il passaggio del treno alla localit&agrave; desiderata. Se
	 * il treno ne ha un numero inferiore a quello desiderato, restituisce l'ultimo trovato;
	 * se non passa mai dalla localit&agrave;, restituisce null.
	 */
	public DatiPercorsoLocalita leggiDatiTrenoLocalita(IDTreno idTreno, int idLocalita, int occorrenza) {
		LinkedList <DatiPercorsoLocalita> percorso= io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if  (null == percorso) return null;

		DatiPercorsoLocalita datiPercorsoLocalita = null;
		int localitaTrovate = 0;
		for (DatiPercorsoLocalita dpl: percorso) {
			if (dpl.idLocalita == idLocalita) {
				datiPercorsoLocalita = dpl;
				localitaTrovate++;
				// If fewer matches exist than occorrenza asks for, the loop ends normally and the
				// last match found is returned. An occorrenza of 0 or less also returns the last
				// match.
				if (localitaTrovate == occorrenza) break;
			}
		}
		return datiPercorsoLocalita;
			
	}
	
	/**
	 * Legge i treni passanti su un insieme di archi in un arco di tempo compreso in un giorno.
	 * @param listaIDArchi insieme degli identificativi degli archi in cui cercare i treni; non null e non vuoto.
	 * @param secondoInizio secondo iniziale dell'intervallo di interesse.
	 * @param secondoFine secondo finale dell'intervallo di interesse; non minore di {@code secondoInizio}.
	 * @return Set di {@link IDTreno} passanti sugli archi nella
	 * fascia oraria compresa tra {@code secondoInizio} e {@code secondoFine}
	 */
	public Set<IDTreno> getTreniArco(Set<Integer> listaIDArchi,
			int secondoInizio, int secondoFine) {
		Preconditions.checkArgument(listaIDArchi != null);
		Preconditions.checkArgument(!listaIDArchi.isEmpty());
		// Throws IllegalArgumentException if the arc set is null or empty, or if the window is
		// reversed.
		Preconditions.checkArgument(secondoInizio<=secondoFine);

		Set<IDTreno> res = new HashSet<IDTreno> ();
		// Begin: query1
		for (int idArco: listaIDArchi) {
			res.addAll(io.cacheMapPercorsoArco.getOrDefault(idArco, new HashSet<IDTreno>()));
		}
		// End: query1
		
		// Begin: query2
		// cancella i treni senza passaggi sugli archi nella fascia oraria
		Iterator <IDTreno> iIDT= res.iterator();
		// This re-creates the iterator from the line above. Only this one is used.
		iIDT=res.iterator();
		while (iIDT.hasNext()) {
			IDTreno idT= iIDT.next();
			boolean cancellare= true;
			Iterator <DatiPercorsoLocalita> iPerc =
									io.mapTreni.get(idT).getPercorsoTreno().iterator();
			while (iPerc.hasNext()) {
				DatiPercorsoLocalita dpl= iPerc.next();
				if (null != dpl.datiPercorsoArco
						&& listaIDArchi.contains(dpl.datiPercorsoArco.idArco)) {
					// Arrival counts in (inizio, fine] and departure in [inizio, fine), reduced to
					// time of day. A train is kept if any stop on a listed arc matches either
					// test.
					if (null != dpl.oraArrivo
							&& (dpl.oraArrivo % 86400) > secondoInizio
							&& (dpl.oraArrivo % 86400) <= secondoFine) {
						cancellare=false;
					}
					if (null != dpl.oraPartenza
						&& (dpl.oraPartenza % 86400) >= secondoInizio
						&& (dpl.oraPartenza % 86400) < secondoFine) {
						cancellare= false;
					}
				}
			}
			if (cancellare) iIDT.remove();
			
		}
		// End: query2

		return res;
		
	}
	
	/**
	 * Legge i treni passanti su un insieme di archi in un arco di tempo compreso in un giorno e di
	 * una delle categorie di treno selezionate.
	 * @param listaIDArchi insieme degli identificativi degli archi in cui cercare i treni.
	 * @param categorieSelezionate insieme di id di Categorie in cui selezionare i treni.
	 * @param secondoInizio secondo iniziale dell'intervallo di interesse.
	 * @param secondoFine secondo finale dell'intervallo di interesse.
	 * @return Set di {@link IDTreno} passanti sugli archi nella
	 * fascia oraria compresa tra {@code secondoInizio} e {@code secondoFine};
	 * null se uno dei due insiemi &egrave; null.
	 **/
	public Set<IDTreno> getTreniArco(Set<Integer> listaIDArchi,
			Set<Integer> categorieSelezionate, int secondoInizio, int secondoFine) {
		// A null set gives null, not an error as in the overload with preconditions.
		if (null == listaIDArchi) return null;
		if (null == categorieSelezionate) return null;
		
		Set<IDTreno> res = new HashSet<IDTreno> ();
		// Begin: query1
		for (int arco: listaIDArchi) {
			res.addAll(io.cacheMapPercorsoArco.getOrDefault(arco, new HashSet<IDTreno>()));
		}
		// End: query1
		
		// Begin: query3
		Iterator <IDTreno> iIDT= res.iterator();
		while (iIDT.hasNext()) {
			IDTreno idT= iIDT.next();
			// The category filter runs before the time filter, so fewer routes need to be scanned.
			if (!categorieSelezionate.contains(io.treni.getCategoriaTreno(idT))) iIDT.remove();
		}
		// End: query3
		
		// Begin: query2
		// cancella i treni senza passaggi sugli archi nella fascia oraria
		iIDT= res.iterator();
		while (iIDT.hasNext()) {
			IDTreno idT= iIDT.next();
			boolean cancellare= true;
			Iterator <DatiPercorsoLocalita> iPerc
						= io.mapTreni.get(idT).getPercorsoTreno().iterator();
			while (iPerc.hasNext()) {
				DatiPercorsoLocalita dpl= iPerc.next();
				if (null != dpl.datiPercorsoArco
						&& listaIDArchi.contains(dpl.datiPercorsoArco.idArco)) {
					if (null != dpl.oraArrivo
						&& (dpl.oraArrivo % 86400)  > secondoInizio
						&& (dpl.oraArrivo % 86400) <= secondoFine) {
						cancellare= false;
					}
					if (null != dpl.oraPartenza
						&& (dpl.oraPartenza % 86400) >= secondoInizio
						&& (dpl.oraPartenza % 86400) < secondoFine) {
						cancellare= false;
					}
				}
			}
			if (cancellare) iIDT.remove();
		}
		// End: query2
		
		return res;
	}
	
	/** Il parametro specifica un intervallo di tempo. Il set di ritorno
	 *  contiene tutti i treni attivi che circolano nell'intervallo di tempo.
	 * @param timeInterval L'intervallo di tempo in esame.
	 * @return Set degli {@link IDTreno} dei treni che circolano
	 *         nell'intervallo di tempo dato; null se {@code timeInterval} &egrave; null.
	 *         I dati del treno si possono
	 *         richiedere con {@link InterfacciaOrarioImpl#getDatiTreno(IDTreno)
	         getDatiTreno()}.
	 */
	public Set<IDTreno> elencaTreniConPeriodicita (TimeInterval timeInterval){
		if (null == timeInterval) return null;

		// lista di tutti i treni
		HashSet <IDTreno> lista1= new HashSet <IDTreno> (io.mapTreni.keySet());
		
		//escludo dalla lista1 quelli non attivi
		Iterator <IDTreno> iTreno= lista1.iterator();
		while (iTreno.hasNext()) {
			IDTreno idTreno= iTreno.next();
			// Inactive trains are removed first, so the periodicity check only runs on active
			// ones.
			if (!io.treni.isTrenoAttivo(idTreno)) {
				iTreno.remove();
			}
		}
		// tengo solo quelli che circolano nel timeInterval
		HashSet <IDTreno> lista2= new HashSet <IDTreno> ();
		for (IDTreno idTreno: lista1) {
			if (elencaTreniConPeriodicitaInt (timeInterval, idTreno)) {
				lista2.add(idTreno);
			}
		}
		return lista2;
		
	}
	
	/**
	 * @param timeInterval il TimeInterval
	 * @param idTreno l'identificativo del treno
	 * @return true se il treno circola all'interno del timeInterval
	 */
	private boolean elencaTreniConPeriodicitaInt(TimeInterval timeInterval, IDTreno idTreno) {
		HashSet <IntervalloPercorsoGiorno> sipg=
				io.cacheMapPeriodicitaTreni.get(idTreno);
		// giornate interamente comprese nell'intervallo
		if (timeInterval.getGiornataFine()> timeInterval.getGiornataInizio()+1) {
			for (IntervalloPercorsoGiorno ipg: sipg) {
				for (int g=timeInterval.getGiornataInizio()+1; g<timeInterval.getGiornataFine(); g++) {
					// Days beyond the bitmask length are ignored here.
					if (g<ipg.getGiornate().length && ipg.getGiornate() [g]) return true;
				}
			}
		}
		LinkedList <DatiPercorsoLocalita> percorso= io.mapTreni.get(idTreno).getPercorsoTreno();
		if (timeInterval.getGiornataInizio()==timeInterval.getGiornataFine()) {
			for (IntervalloPercorsoGiorno ipg: sipg) {
				for (DatiPercorsoLocalita dpl:percorso) {
					if (ipg.daPassaggio <= dpl.passaggio
					 && ipg.aPassaggio >= dpl.passaggio) {
						Integer oraArrivo= dpl.oraArrivo;
						Integer oraPartenza= dpl.oraPartenza;
						// At the origin or terminus one time is missing, so the other one stands
						// in for both.
						if (dpl.tipoPassaggio==TipoPassaggio.PARTENZA) {
							oraArrivo= oraPartenza;
						}else if (dpl.tipoPassaggio==TipoPassaggio.ARRIVO) {
							oraPartenza= oraArrivo;
						}
						// This peels off whole days while both times are past midnight, leaving the
						// time of day. The interval's bitmask is already shifted to the calendar
						// days of its passages, so it is read at the window's own day.
						// For example, times 90000 and 90600 give 3600 and 4200.
						while (oraArrivo > 86400 && oraPartenza > 86400) {
							oraArrivo-=86400;
							oraPartenza-=86400;
						}
						// The passage overlaps the window when it departs before the end and
						// arrives after the start.
						if (timeInterval.getGiornataInizio() < ipg.getGiornate().length
							&& ipg.getGiornate()[timeInterval.getGiornataInizio()]
							&& oraPartenza  < timeInterval.getSecondiFine()
							&& oraArrivo > timeInterval.getSecondiInizio()) {
							return true;
						}
					}
				}
			}
		} else {
			for (IntervalloPercorsoGiorno ipg: sipg) {
				if (ipg.getGiornate()[timeInterval.getGiornataInizio()]) {
					int oraArrivo;
					// On the first day of the interval, the train counts if its last covered
					// passage arrives after the window start. When aPassaggio is 1 or less, the
					// first departure is used instead.
					if (ipg.aPassaggio <= 1) {
						oraArrivo= percorso.get(0).oraPartenza % 86400;
					} else {
						oraArrivo= percorso.get(ipg.aPassaggio-1).oraArrivo % 86400;
					}
					if (oraArrivo> timeInterval.getSecondiInizio()) {
						return true;
					}
				}
				// This returns false for the whole train, not only for this interval of days.
				if (timeInterval.getGiornataFine()>= ipg.getGiornate().length) {
					return false;
				}
				if (ipg.getGiornate()[timeInterval.getGiornataFine()]) {
					int oraPartenza;
					// On the last day of the interval, the train counts if its first covered
					// passage departs before the window end. If that passage is the terminus, its
					// arrival is used instead.
					if (percorso.size()==ipg.daPassaggio) {
						oraPartenza= percorso.get(ipg.daPassaggio-1).oraArrivo % 86400;
					} else {
						oraPartenza= percorso.get(ipg.daPassaggio-1).oraPartenza % 86400;
					}
					if (oraPartenza < timeInterval.getSecondiFine()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/** Restituisce l'insieme di tutti i treni che circolano in una giornata.
	 * @param giornata la giornata da considerare
	 * @return Insieme degli identificativi di treno che circolano nella giornata.
	 * I dati del treno si possono richiedere con {@link InterfacciaOrarioImpl#getDatiTreno(IDTreno)
	         getDatiTreno()}.
	 */
	public Set<IDTreno> elencaTreniGiorno(int giornata) {
		return io.cache.getTreniGiorno(giornata);
	}
	
	/** Restituisce l'insieme di tutte le famiglie di treni che circolano in una giornata.
	 * 
	 * @param giornata Giornata da considerare
	 * @return HashSet di tutte le famiglie di treni circolanti nella giornata.
	 */
	public Set<Integer> elencaFamiglieGiorno(int giornata) {
		Set<Integer> ret = new HashSet<Integer>();
		for(LinkedList<DatiPeriodicitaFamiglia> ldpf: io.mapPeriodicitaFamiglie.values()) {
			for(DatiPeriodicitaFamiglia dpf: ldpf) {
				boolean[] b = io.mapPeriodicitaServizi.get(dpf.idServizio).getBitmask();
				// giornata is used directly as an index into the service bitmask. A day outside it
				// throws ArrayIndexOutOfBoundsException.
				if(b[giornata])
					ret.add(dpf.idFamiglia);
			}
		}
		return ret;
	}
	
	/** Ritorna true se il treno specificato circola nella giornata specificata sul passaggio dato, false altrimenti.
	 * 
	 * @param idTreno l'identificativo del treno di cui testare la periodicit&agrave;.
	 * @param giornata giornata da controllare
	 * @param passaggio L'id del passaggio.
	 * @return true se il treno specificato circola nella giornata specificata, false altrimenti.
	 * @throws IllegalArgumentException se l'idTreno non &egrave; valido o la giornata &egrave; fuori dallo scenario.
	 */
	public boolean circolaNellaGiornata(IDTreno idTreno, int giornata, int passaggio) {
		if (idTreno == null || io.cacheMapPeriodicitaTreni.get(idTreno)==null) {
			throw new IllegalArgumentException("invalid idTreno value");
		}
		if (giornata < 0 || giornata >= io.trenoBase.datiScenario.durata) {
			throw new IllegalArgumentException("invalid day value");
		}
		HashSet<IntervalloPercorsoGiorno> setIPG = io.cacheMapPeriodicitaTreni.get(idTreno);
		for (IntervalloPercorsoGiorno ipg: setIPG) {
			// Intervals where daPassaggio equals aPassaggio are ignored. Here aPassaggio is
			// included in the range.
			if ((ipg.daPassaggio != ipg.aPassaggio) && (passaggio >= ipg.daPassaggio) && passaggio <= ipg.aPassaggio) {
				if (ipg.getGiornate()[giornata]) {
					//true quando trova una giornata in cui circola
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @param idTreno l'identificativo del treno di cui leggere la periodicit&agrave;.
	 * @return la lista ordinata dei passaggi in cui ci sono cambi di periodicit&agrave;.
	 * @throws IllegalArgumentException se l'idTreno non &egrave; valido.
	 */
	public List<Integer> getPassaggiCambioPeriodicita(IDTreno idTreno){
		if (idTreno == null || io.cacheMapPeriodicitaTreni.get(idTreno)==null) {
			throw new IllegalArgumentException("invalid idTreno value");
		}
		List<Integer> ret = new ArrayList<Integer>();
		HashSet<IntervalloPercorsoGiorno> setIPG = io.cacheMapPeriodicitaTreni.get(idTreno);
		for(IntervalloPercorsoGiorno ipg: setIPG) {
			// Only intervals with more than one passage add a change point. The list may contain
			// repeated values if several intervals start at the same passage.
			if((ipg.daPassaggio != ipg.aPassaggio)) {
				ret.add(ipg.daPassaggio);
			}
		}
		Collections.sort(ret);
		return ret;
	
	}
	
}
