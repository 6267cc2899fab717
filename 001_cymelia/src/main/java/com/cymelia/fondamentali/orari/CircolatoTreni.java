package com.cymelia.fondamentali.orari;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementa i dati operativi dei treni e le propriet&agrave; calcolate su essi (circolazioni effettive, ritardi, margini, headway, ecc.), insieme ad una serie di strumenti di calcolo.
 * Tutte le informazioni sono relative alle giornate che sono caricate in memoria in un dato momento.
 */
public class CircolatoTreni {
	
    /** Mappa ID treno -> ritardi e info su dati operativi del treno
	 * L'informazione di prima istanza relativa ai treni è il ritardo nei vari passaggi, poi vengono generati in base ad essa dati relativi al 
     * circolato in corrispondenza degli item della rete (binari, archi, itinerari)
     **/
	private Map<IDTreno, DatiRitardiTreno> mapCircolato;	
	
	/** Mappa delle informazioni relative al circolato dei treni sui vari itinerari dei nodi della rete **/
	private Map<DatiItinerarioStazione, DatiElementoCircolato> mapItinerarioCircolato;
	
	/** Mappa ID binario di stazione -> info su dati operativi dei treni che lo occupano **/
	private Map<Integer, DatiElementoCircolato> mapBinarioCircolato;
	
	/** Mappa ID arco -> info su dati operativi dei treni che lo percorrono **/
	private Map<Integer, DatiElementoCircolato> mapArcoCircolato;
	
	/** Insieme delle giornate i cui dati sono caricati **/
	private Set<Integer> giornateCaricate;
	
	/** Dati pianificati dei treni, con cui vengono messi in relazione i dati reali **/
	private PianificatoTreni pt = null;
	
	private InterfacciaOrario io = null;
	
	private Rete rete = null;
	
	/** Giornata di riferimento **/
	private Integer ggRif = null;
	
	private DBConnector dbConn;
	
	private boolean debug = false;
	
	/** Mappa delle interpolazioni effettuate sul circolato (ID treno -> gg -> passaggi interpolati) **/
	private Map<IDTreno, Map<Integer, Set<Integer>>> mapInterpolazioni;
	
	/**
	 * Costruttore
	 * @param tb dati di base della soluzione
	 * @param pt pianificato dei treni da associare a quello reale
	 */
	public CircolatoTreni(InterfacciaOrario io, TrenoBase tb, PianificatoTreni pt) {
		mapCircolato = new HashMap<IDTreno, DatiRitardiTreno>();
		mapItinerarioCircolato = new HashMap<DatiItinerarioStazione, DatiElementoCircolato>();
		mapBinarioCircolato = new HashMap<Integer, DatiElementoCircolato>();
		mapArcoCircolato = new HashMap<Integer, DatiElementoCircolato>();
		giornateCaricate = new HashSet<Integer>();
		mapInterpolazioni = new HashMap<IDTreno, Map<Integer,Set<Integer>>>();
		
		ggRif = null;
		
		this.pt = pt;
		this.rete = pt.getRete();
		this.io = io;
		dbConn = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
	}
	
	
	
	/**
	 * Procedura per scaricare la giornata di riferimento dal database e caricarne i dati grezzi
	 * @throws CircolatoException Eccezione lanciata se qualcosa va storto nel caricamento
	 */
	public void caricaGiornataRiferimento() throws CircolatoException  {
		try {
			// The day is read once and cached in ggRif; any failure, including a database error,
			// becomes a single CircolatoException with no cause attached.
			ggRif = getGiornataRiferimento();
		} catch (Exception e) {
			throw new CircolatoException(CircolatoExceptionCode.CARICAMENTO_GIORNATA_RIFERIMENTO);
		}
		
		Set<Integer> gg = new HashSet<Integer>();
		gg.add(ggRif);
		caricaDatiGrezzi(gg, null, null);
	}
	

	/**
	 * Carica i dati mancanti nel caricamento delle varie giornate
	 * @throws CircolatoException
	 */
	private void caricaDatiGrezziMancanti(Map<IDTreno, Set<Integer>> mapDatiMancanti) throws CircolatoException {
		try {
			dbConn.caricaCircolato(io, this, mapDatiMancanti);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CircolatoException(CircolatoExceptionCode.CARICAMENTO_CIRCOLATO);
		}
	}
	
	
	/**
	 * Carica i dati relativi alle giornate passate, associati ai treni e alle localit&agrave; indicati
	 * I dati precedenti, se esistenti nello stesso oggetto, vengono eliminati e sostituiti con i nuovi
	 * @param giornate Insieme delle giornate da caricare (elenco di numeri interi rappresentanti i giorni)
	 * @param treni Insieme dei treni di cui si vogliono caricare le informazioni (se null, tutti i treni)
	 * @param localita Insieme delle localit&agrave; di cui si vogliono caricare i dati (se null, tutte le localit&agrave;)
	 * @throws CircolatoException Lanciata in caso di errori
	 */
	public void caricaDatiGrezzi(Set<Integer> giornate, Collection<IDTreno> treni, Set<Integer> localita) throws CircolatoException {
		try {
			// resetDati runs before giornateCaricate is reassigned, so it removes the days of the
			// previous load, not the new ones.
			resetDati();
			// A single-day load of the reference day is not recorded in giornateCaricate, so a
			// later resetDati leaves the reference day's data in place; any other set of days
			// replaces the recorded set.
			if (giornate.size() != 1)
				giornateCaricate = giornate;
			else if (!giornate.toArray()[0].equals(ggRif))
				giornateCaricate = giornate;
		
			Set<Integer> localitaFiltrate = (localita != null ? localita : pt.getSetLocalita());
			if (treni != null) {
				Set<Integer> localitaTreni = new HashSet<Integer>();
				for (IDTreno idt : treni)
					localitaTreni.addAll(pt.getSetLocalita(idt));
				// retainAll mutates the set in place: when a caller passed its own localita set,
				// that set is narrowed too, and when localita was null the set returned by
				// pt.getSetLocalita() is the one narrowed, so the size comparison below may then
				// always match.
				localitaFiltrate.retainAll(localitaTreni);
			}
			
			// When the filtered localities cover every locality of the plan, null is passed so the
			// load is not restricted by locality.
			dbConn.caricaCircolato(io, this, treni, giornate, localitaFiltrate.size() == pt.getSetLocalita().size()?null:localitaFiltrate);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CircolatoException(CircolatoExceptionCode.CARICAMENTO_CIRCOLATO);
		}
	}
	
	
	/**
	 * Restituisce l'ID della giornata di riferimento per i dati caricati.
	 * Se già non è stato fatto un caricamento dei dati, il database viene interrogato
	 * @return ID della giornata di riferimento
	 * @throws Exception Lanciata se si hanno problemi nell'interrogazione del database
	 */
	protected Integer getGiornataRiferimento() throws Exception {
		// The database is queried only while ggRif is null; after the first success the cached
		// value is returned.
		if (ggRif == null)
			ggRif = dbConn.getGiornoRiferimento();
		
		return ggRif;
	}
	
	
	/**
	 * Dà l'insieme delle giornate caricate in memoria nell'oggetto
	 * @return Giornate caricate - rappresentate da numeri interi
	 * @throws Exception Lanciata in caso di problemi
	 */
	public Set<Integer> getGiornateCaricate() throws Exception {
		return giornateCaricate;
	}
	
	
	/**
	 * Resetta i dati esistenti nell'oggetto
	 * @throws Exception Lanciata in caso di problemi
	 */
	private void resetDati() throws Exception {
		// Only the recorded days are removed from each element; keys stay in the maps even if they
		// end up with no days.
		for (IDTreno idt : mapCircolato.keySet())
			mapCircolato.get(idt).rimuoviGiornate(giornateCaricate);
		for (DatiItinerarioStazione itinerario : mapItinerarioCircolato.keySet())
			mapItinerarioCircolato.get(itinerario).rimuoviGiornate(giornateCaricate);
		for (Integer idBinario : mapBinarioCircolato.keySet())
			mapBinarioCircolato.get(idBinario).rimuoviGiornate(giornateCaricate);
		for (Integer idArco : mapArcoCircolato.keySet())
			mapArcoCircolato.get(idArco).rimuoviGiornate(giornateCaricate);
		
		// The set is replaced, not cleared, because caricaDatiGrezzi may have stored the caller's
		// own set here.
		giornateCaricate = new HashSet<Integer>();
	}
	
	
	/**
	 * Restituisce l'insieme dei dati di un treno
	 * @param idTreno ID del treno da cercare
	 * @return Ritardi del treno nelle varie giornate, oppure null se assenti
	 */
	public DatiRitardiTreno getCircolatoTreno(IDTreno idTreno) {
		if (mapCircolato.containsKey(idTreno))
			return mapCircolato.get(idTreno);
		
		return null;
	}
	
	
	/**
	 * Aggiunge il circolato di un treno in un certo passaggio in una certa giornata
	 * @param idTreno ID del treno di cui si aggiungono i dati di circolazione
	 * @param giornata Giornata di cui si vuole aggiungere il dato
	 * @param passaggio Numero di prog del passaggio da considerare
	 * @param differenzaArrivo Ritardo all'arrivo (positivo, negativo, nullo o null in caso di informazione incompleta)
	 * @param differenzaPartenza Ritardo alla partenza da considerare (stessa codifica del precedente)
	 * @param oraArrivoCircolato Ora di arrivo rilevata, oppure null se non disponibile
	 * @param oraPartenzaCircolato Ora di partenza rilevata, oppure null se non disponibile
	 * @param idBinarioStazione Codice identificativo del binario di stazione occupato, se disponibile, altrimenti null
	 * @param interpolato true se si tratta di un dato interpolato rispetto a quello rilevato, false altrimenti
	 */
	protected void addCircolatoTreno(
			IDTreno idTreno, Integer giornata, Integer passaggio, 
			Integer differenzaArrivo, Integer differenzaPartenza, 
			Integer oraArrivoCircolato, Integer oraPartenzaCircolato, 
			Integer idBinarioStazione, boolean interpolato) {

		// Records with a null train ID are dropped silently.
		if (idTreno != null) {
			Integer idBinario = idBinarioStazione;
			// With no recorded platform, the plan's preferred platform at that passage's locality
			// is used instead, if the passage exists in the plan.
			if (idBinarioStazione == null) {
				DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
				if (dpl != null)
					idBinario = pt.getIdBinarioStazionePrioritario(idTreno, dpl.idLocalita, rete);
			}
			
			// The first record of a train creates its entry; every record, the first included,
			// then updates itineraries and platforms.
			if (!mapCircolato.containsKey(idTreno)) {
				mapCircolato.put(
					idTreno, 
					new DatiRitardiTreno(
						giornata, 
						new DatiRitardiPercorso(
							passaggio, 
							new DatiRitardiPassaggio(differenzaArrivo, differenzaPartenza, oraArrivoCircolato, oraPartenzaCircolato, idBinario, interpolato))));
			} else {
				mapCircolato.get(idTreno).addRitardiGiornata(giornata, passaggio, differenzaArrivo, differenzaPartenza, oraArrivoCircolato, oraPartenzaCircolato, idBinario, interpolato);
			}
			addCircolatoItinerario(idTreno, giornata, passaggio, differenzaArrivo, differenzaPartenza);
			addCircolatoBinario(idBinario, idTreno, giornata, passaggio, differenzaArrivo, differenzaPartenza);
		}
	}
	
	
	/**
	 * Genera l'insieme di tempi di occupazione degli archi da parte dei vari treni, in base ai dati già disponibili nell'oggetto
	 * @throws CircolatoException
	 */
	public void calcolaCircolatoArco() throws CircolatoException {
		try {
			// The arc map is rebuilt from scratch on each call, so it always reflects the current
			// contents of mapCircolato.
			mapArcoCircolato = new HashMap<Integer, DatiElementoCircolato>();
			for (IDTreno idt : mapCircolato.keySet()) {
				if (!mapCircolato.containsKey(idt))
					continue;
				
				DatiRitardiTreno dtc = mapCircolato.get(idt);
				for (Integer gg : dtc.getGiornate()) {
					DatiRitardiPercorso rp = dtc.getRitardiGiornata(gg);
					Integer ultimaPartenza = null;
					Integer ultimoArco = null;
					// Passages are walked in order; each arc is attributed when the next passage's
					// arrival is known, using the previous departure delay and the arc leaving the
					// previous passage.
					for (Integer passaggio : rp.getPassaggi(true)) {
						DatiRitardiPassaggio rpass = rp.getRitardiPassaggio(passaggio);
						
						// A missing arrival skips the arc, but ultimaPartenza is still overwritten
						// below, so a gap breaks the chain for one arc.
						if (ultimaPartenza != null && ultimoArco != null && rpass.differenzaArrivo != null)
							addCircolatoArco(ultimoArco, idt, gg, passaggio, rpass.differenzaArrivo, ultimaPartenza);
						
						ultimaPartenza = rpass.differenzaPartenza;
						
						DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idt, passaggio);
						if (dpl == null) {
							ultimoArco = null;
						} else {
							ultimoArco = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
						}
						
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a null returned for a day's data, becomes a
			// CircolatoException and the partially rebuilt map is kept.
			throw new CircolatoException(CircolatoExceptionCode.CALCOLO_CIRCOLATO_ARCO);
		}
	}
	
	
	/**
	 * Aggiunge un treno ai treni che percorrono un arco in certe ore (quelle indicate come parametri d'ingresso)
	 * @param idArco ID dell'arco di cui si vogliono aggiungere i dati di circolazione
	 * @param idTreno ID del treno da aggiungere tra quelli che percorrono l'arco
	 * @param giornata Giornata in cui effettuare l'aggiunta dell'informazione
	 * @param passaggio Numero di prog del passaggio associabile all'arco (almeno raggiungente il nodo finale dell'arco medesimo)
	 * @param differenzaArrivo Ritardo (anche negativo o nullo) associabile al passaggio di riferimento
	 * @param differenzaPartenza Ritardo associabile al passaggio precedente quello indicato
	 * @throws Exception In caso di errori
	 */
	private void addCircolatoArco(Integer idArco, IDTreno idTreno, Integer giornata, Integer passaggio, Integer differenzaArrivo, Integer differenzaPartenza) throws Exception {
		if (idArco == null)
			return;
		if (!mapArcoCircolato.containsKey(idArco))
			mapArcoCircolato.put(idArco, new DatiElementoCircolato());
		
		// The arc runs from passage-1 to passage: start = planned departure at passage-1 +
		// departure delay, end = planned arrival at passage + arrival delay. Example: departure
		// 600 + 2 = 602, arrival 660 + 5 = 665.
		DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio-1);
		DatiPercorsoLocalita dplSucc = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
		
		Integer orarioInizio = dpl==null?null
				:(dpl.oraPartenza != null && differenzaPartenza != null ? dpl.oraPartenza + differenzaPartenza : null);
		Integer orarioFine = dplSucc==null?null
				:(dplSucc.oraArrivo != null && differenzaArrivo != null ? dplSucc.oraArrivo + differenzaArrivo : null);
		
		// dpl is dereferenced here without a null check, unlike the two lines above; a passage-1
		// missing from the plan throws here.
		mapArcoCircolato.get(idArco).addTrenoGiornata(
			giornata, 
			new OrarioTreno(idTreno, giornata, dpl.passaggio, orarioInizio, orarioFine)
		);
	}
	
	
	
	/**
	 * Aggiunge l'informazione sul circolato di un certo treno in un certo passaggio e una data giornata 
	 * al binario di stazione occupato in quel momento.
	 * @param idBinario Codice numerico identificativo del binario di stazione
	 * @param idTreno ID del treno da aggiungere tra quelli che occupano il binario
	 * @param giornata Giornata in cui effettuare l'aggiunta dell'informazione
	 * @param passaggio Numero di prog del passaggio considerato
	 * @param differenzaArrivo Ritardo (anche negativo o nullo) all'arrivo nel passaggio di riferimento
	 * @param differenzaPartenza Ritardo alla partenza nel passaggio di riferimento
	 */
	private void addCircolatoBinario(Integer idBinario, IDTreno idTreno, Integer giornata, Integer passaggio, Integer differenzaArrivo, Integer differenzaPartenza) {
		if (idBinario == null)
			return;
		if (!mapBinarioCircolato.containsKey(idBinario))
			mapBinarioCircolato.put(idBinario, new DatiElementoCircolato());

		// Passage numbers are 1-based while the planned route list is 0-based, hence passaggio-1.
		DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(passaggio-1);
		if (dpl != null)
			mapBinarioCircolato.get(idBinario).addTrenoGiornata(
				giornata, 
				new OrarioTreno(idTreno, giornata, dpl.passaggio, (dpl.oraArrivo != null && differenzaArrivo != null)?dpl.oraArrivo+differenzaArrivo:null, (dpl.oraPartenza != null && differenzaPartenza != null)?dpl.oraPartenza+differenzaPartenza:null)
			);
	}
	
	
	/**
	 * Ottiene l'ID del binario di stazione sul quale si è effettivamente compiuto il passaggio di un treno in una data giornata
	 * @param idTreno ID del treno di cui si ricerca il binario di stazione
	 * @param giornata Giornata in fase di ricerca
	 * @param passaggio Numero di prog del passaggio considerato
	 * @return ID del binario stazione, oppure null se non determinabile
	 */
	public Integer getIdBinarioPassaggioTreno(IDTreno idTreno, Integer giornata, Integer passaggio) {
		// The recorded platform takes precedence; otherwise the plan's preferred platform at the
		// passage's locality is returned.
		if (mapCircolato.containsKey(idTreno)) {
			DatiRitardiTreno dtc = mapCircolato.get(idTreno);
			if (dtc != null) {
				DatiRitardiPassaggio rp = dtc.getRitardiPassaggio(giornata, passaggio);
				if (rp != null && rp.idBinarioStazione != null)
					return rp.idBinarioStazione;
			}
		}
		
		DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
		if (dpl == null)
			return null;
		return pt.getIdBinarioStazionePrioritario(idTreno, dpl.idLocalita, rete);
	}
	
	
	/**
	 * Aggiunge l'informazione sul circolato di un certo treno in un certo passaggio e una data giornata 
	 * all'itinerario descritto in quel momento.
	 * L'itinerario viene determinato in funzione del nodo attraversabile, dell'arco preso dal treno e del 
	 * binario occupato nel nodo medesimo.
	 * @param idTreno ID del treno da aggiungere tra quelli che occupano il nodo
	 * @param giornata Giornata in cui effettuare l'aggiunta dell'informazione
	 * @param passaggio Numero di prog del passaggio associabile all'itinerario considerato (sia come ingresso che come uscita)
	 * @param differenzaArrivo Ritardo (anche negativo o nullo) all'arrivo nel passaggio di riferimento
	 * @param differenzaPartenza Ritardo alla partenza nel passaggio di riferimento
	 */
	private void addCircolatoItinerario(IDTreno idTreno, Integer giornata, Integer passaggio, Integer differenzaArrivo, Integer differenzaPartenza) {
		DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
		if (dpl == null)
			return;
		Integer idLocalita = dpl.idLocalita;
		Integer idBinario = getIdBinarioPassaggioTreno(idTreno, giornata, passaggio);
		
		DatiPercorsoLocalita dplPrec = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio-1);
		// The incoming itinerary is keyed by the arc leaving the previous passage; it is recorded
		// as an instant (start = end = actual arrival).
		if (dplPrec != null && dpl.oraArrivo != null && differenzaArrivo != null)
			if (dplPrec.datiPercorsoArco != null) {
				Integer idArcoIn = dplPrec.datiPercorsoArco.idArco;
				DatiItinerarioStazione itinerarioIn = rete.getItinerario(idLocalita, idArcoIn, idBinario);
				if (itinerarioIn != null) {
					if (!mapItinerarioCircolato.containsKey(itinerarioIn))
						mapItinerarioCircolato.put(itinerarioIn, new DatiElementoCircolato());
					
					mapItinerarioCircolato.get(itinerarioIn).addTrenoGiornata(
						giornata, 
						new OrarioTreno(idTreno, giornata, dpl.passaggio, dpl.oraArrivo + differenzaArrivo, dpl.oraArrivo + differenzaArrivo)
					);
				}
			}
		
		// The outgoing itinerary uses the arc leaving this passage, with the actual departure as
		// both start and end.
		if (dpl.oraPartenza != null && differenzaPartenza != null && dpl.datiPercorsoArco != null) {
			Integer idArcoOut = dpl.datiPercorsoArco.idArco;
			DatiItinerarioStazione itinerarioOut = rete.getItinerario(idLocalita, idArcoOut, idBinario);
			if (itinerarioOut != null) {
				if (!mapItinerarioCircolato.containsKey(itinerarioOut))
					mapItinerarioCircolato.put(itinerarioOut, new DatiElementoCircolato());
				
				mapItinerarioCircolato.get(itinerarioOut).addTrenoGiornata(
					giornata, 
					new OrarioTreno(idTreno, giornata, dpl.passaggio, dpl.oraPartenza + differenzaPartenza, dpl.oraPartenza + differenzaPartenza)
				);
			}
		}
	}
	
	
	/**
	 * Interroga l'oggetto per ricevere i ritardi del percorso di un treno in una determinata giornata
	 * @param idTreno ID del treno da considerare
	 * @param giornata Giornata a cui si fa riferimento
	 * @return Elenco delle informazioni sui ritardi dei vari passaggi, oppure null se al treno non sono associate informazioni
	 */
	protected DatiRitardiPercorso getRitardiPercorsoTrenoGiornata(IDTreno idTreno, Integer giornata) {
		if (!mapCircolato.containsKey(idTreno))
			return null;
	
		return mapCircolato.get(idTreno).getRitardiGiornata(giornata);
	}
	
	
	/**
	 * Interroga l'oggetto per ricevere le informazioni sul ritardo associato ad uno specifico passaggio di un treno in una certa giornata
	 * @param idTreno ID del treno di cui si vogliono le informazioni
	 * @param giornata ID della giornata in cui sono da ricercare i dati
	 * @param passaggio Numero di prog del passaggio di cui si ricercano le informazioni
	 * @return Informazioni sull'entità del ritardo rilevato, se esistenti
	 */
	public DatiRitardiPassaggio getRitardiPassaggioTrenoGiornata(IDTreno idTreno, Integer giornata, Integer passaggio) {
		if (!mapCircolato.containsKey(idTreno))
			return null;
	
		return mapCircolato.get(idTreno).getRitardiPassaggio(giornata, passaggio);
	}
	
	
	/**
	 * Restituisce gli ID dei treni di cui sono presenti dati di circolato
	 * @return Insieme degli ID dei treni
	 * @throws Exception Lanciata in caso di problemi
	 */
	public Set<IDTreno> getIDTreni() throws Exception {
		// The live key set of the map is returned: removing from it removes trains, and it
		// reflects later loads.
		return mapCircolato.keySet();
	}
	
	
	/**
	 * Restituisce gli orari dei treni che hanno percorso un itinerario in una giornata tra due orari
	 * @param itinerario Itinerario di stazione da considerare
	 * @param giornata Giornata in cui cercare i passaggi
	 * @param orarioInizio Orario di inizio dell'intervallo
	 * @param orarioFine Orario di fine dell'intervallo
	 * @return Lista degli orari dei treni, vuota se l'itinerario non ha dati
	 * @throws Exception Lanciata in caso di problemi
	 */
	public List<OrarioTreno> getCircolatoItinerario(DatiItinerarioStazione itinerario, Integer giornata, Integer orarioInizio, Integer orarioFine) throws Exception {
		if (!mapItinerarioCircolato.containsKey(itinerario))
			return new LinkedList<OrarioTreno>();
		
		return mapItinerarioCircolato.get(itinerario).getTreniGiornataTraOrari(giornata, orarioInizio, orarioFine);
	}
	
	
	/**
	 * Informa sulla disponibilit&agrave; di informazioni sul circolato di un treno nella giornata indicata
	 * in almeno due passaggi utili (l'arrivo al primo passaggio e la partenza dall'ultimo non contano)
	 * @param idt ID del treno di cui si vuol valutare la presenza nel circolato
	 * @param giornata Giornata in cui valutare la presenza del treno nel circolato
	 * @return true se il treno è soddisfacente in termini di completezza delle informazioni di circolato, false altrimenti
	 * @throws Exception Eccezione lanciata se da qualche parte si generano errori
	 */
	protected boolean trenoCircolatoInGiornata(IDTreno idt, Integer giornata) throws Exception {
		DatiRitardiTreno dtc = getCircolatoTreno(idt);
		if (dtc == null)
			return false;
		if (!dtc.getGiornate().contains(giornata))
			return false;
		
		DatiRitardiPercorso drp = dtc.getRitardiGiornata(giornata);
		int passValidi = 0;
		// Iteration order follows the map returned by getRitardiPassaggi, so the early exit at two
		// valid passages depends on that order.
		for (Integer pass : drp.getRitardiPassaggi().keySet()) {
			if (passValidi >= 2)
				return true;
			DatiRitardiPassaggio drpass = drp.getRitardiPassaggi().get(pass);
			
			// An arrival counts except at passage 1, and a departure counts except at the last
			// planned passage; each passage counts at most once.
			if (drpass.differenzaArrivo != null && !pass.equals(1))
				passValidi += 1;
			else if (drpass.differenzaPartenza != null && !pass.equals(pt.getNPassaggi(idt)))
				passValidi += 1;
		}
		
		return (passValidi >= 2);
	}
	
	
	/**
	 * Indica se un treno è cancellato in una giornata
	 * @param idTreno ID del treno di cui verificare la cancellazione
	 * @param giornata Giornata in cui effettuare la verifica
	 * @return true se il treno era previsto circolare nella giornata ma non ha dati di circolato sufficienti, false altrimenti
	 */
	public boolean isTrenoCancellato(IDTreno idTreno, Integer giornata) throws Exception {
		// A train counts as cancelled only if the views say it runs that day and fewer than two
		// useful passages were recorded.
		return (io.getViste().circolaNellaGiornata(idTreno, giornata, 1) && !trenoCircolatoInGiornata(idTreno, giornata));
	}
	
	
	/**
	 * Indica se un treno è parzialmente cancellato in una giornata
	 * @param idTreno ID del treno di cui verificare la cancellazione
	 * @param giornata Giornata in cui effettuare la verifica
	 * @return true se il treno ha compiuto passaggi nella giornata ma non ha dati 
	 * sull'ultimo passaggio, false altrimenti
	 */
	public boolean isTrenoParzialmenteCancellato(IDTreno idTreno, Integer giornata) throws Exception {
		// Partial cancellation means enough data was recorded but none exists for the last planned
		// passage.
		return (trenoCircolatoInGiornata(idTreno, giornata) && getRitardiPassaggioTrenoGiornata(idTreno, giornata, pt.getNPassaggi(idTreno)) == null);
	}
	
	
	/**
	 * Fornisce l'elenco dei treni fermati in una certa localit&agrave;, 
	 * con la direzione di provenienza e destinazione indicata.
	 * @param idLocalita ID della localit&agrave; di cui si vogliono conoscere i treni fermati
	 * @param idLocalitaPrec ID della localit&agrave; di provenienza dei treni 
	 * @param idLocalitaSucc ID della localit&agrave; di destinazione dei treni
	 * @param giornata Giornata di cui si vogliono gli orari dei treni fermati
	 * @param orarioInizio Orario da cui iniziare la ricerca, oppure null
	 * @param orarioFine Orario in cui terminare la ricerca, oppure null
	 * @return Dati sull'orario di passaggio dei treni nella localit&agrave;, con orario di arrivo e di partenza
	 */
	public List<OrarioTreno> getTreniInFermataInDirezioneTraOrari(
			int idLocalita, int idLocalitaPrec, int idLocalitaSucc, Integer giornata, Integer orarioInizio, Integer orarioFine) {
		
		// Non-stop localities always yield an empty list.
		if (!rete.isFermata(idLocalita))
			return new LinkedList<OrarioTreno>();
		
		List<OrarioTreno> orariPart = new LinkedList<OrarioTreno>();
		List<OrarioTreno> orariArr = new LinkedList<OrarioTreno>();		
		
		for (Integer idArco : rete.getArchiTraLocalita(idLocalita, idLocalitaSucc))
			if (mapArcoCircolato.containsKey(idArco)) {
				DatiElementoCircolato dec = mapArcoCircolato.get(idArco);
				// Each matching arc appends to the list, so when several arcs link the two
				// localities all of them with data are used.
				orariPart.addAll(dec.getTreniGiornataOrarioInizioFineTraOrari(giornata, orarioInizio, null, null));
			} 
		
		for (Integer idArco : rete.getArchiTraLocalita(idLocalitaPrec, idLocalita))
			if (mapArcoCircolato.containsKey(idArco)) {
				DatiElementoCircolato dec = mapArcoCircolato.get(idArco);
				orariArr.addAll(dec.getTreniGiornataOrarioInizioFineTraOrari(giornata, null, orarioFine, null));
			}
		
		List<OrarioTreno> orari = new LinkedList<>();
		// A stop is rebuilt by pairing, for the same train, the end on an incoming arc with the
		// start on an outgoing arc; the pair is kept only if arrival precedes departure. Example:
		// arrival 610, departure 612 gives a dwell of 610–612.
		for (OrarioTreno op : orariPart) {
			for (OrarioTreno oa : orariArr)
				if (op.getIDTreno().equals(oa.getIDTreno()))
					if (oa.getOrarioFine() != null && op.getOrarioInizio() != null && oa.getOrarioFine() < op.getOrarioInizio())
						orari.add(new OrarioTreno(op.getIDTreno(), giornata, op.getPassaggio(), oa.getOrarioFine(), op.getOrarioInizio()));
		}
		
		return orari;
	}
	
	
	/**
	 * Genera l'elenco dei numeri di passaggio che descrivono l'attraversamento di un certo treno su un 
	 * corridoio, partendo dai dati di orario pianificato
	 * @param idTreno ID del treno da considerare
	 * @param idCorridoio ID del corridoio da considerare
	 * @param direzioneNormale true se si cerca secondo la numerazione normale dei nodi 
	 * (partenza ascendente), oppure false per la direzione discendente
	 * @return Lista dei numeri di passaggio da cercare per identificare uno stesso mezzo su 
	 * archi successivi del corridoio rispetto al treno indicato
	 */
	private List<Integer> getListNumeriPassaggiTrenoSuCorridoio(IDTreno idTreno, int idCorridoio, boolean direzioneNormale) {
		List<Integer> listNumeri = new LinkedList<Integer>();
		Map<Integer, List<Integer>> mapPosizioneArchi = direzioneNormale?rete.getPosizioneArchiCorridoio(idCorridoio):rete.getPosizioneArchiCorridoioInverso(idCorridoio);
		List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
		
		// lastAdded makes a passage with no outgoing arc contribute only right after an arc on the
		// corridor, but in that branch the arc ID compared is null, so it matches only if the
		// position map has a null key.
		boolean lastAdded = false;
		for (DatiPercorsoLocalita dpl : dplList)
			if (dpl.datiPercorsoArco != null) {
				// The map keys are compared against arc IDs here, and the first value is taken as
				// the passage number.
				for (Integer pos : mapPosizioneArchi.keySet())
					if (Objects.equals(pos, dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco)) {
						for (int pass : mapPosizioneArchi.get(pos)) {
							// si considera solo il primo numero di passaggio associato all'arco
							listNumeri.add(pass);
							lastAdded = true;
							break;
						}
					}
			} else if (lastAdded) {
				for (Integer pos : mapPosizioneArchi.keySet())
					if (Objects.equals(pos, dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco)) {
						for (int pass : mapPosizioneArchi.get(pos)) {
							// si considera solo il primo numero di passaggio associato all'arco
							listNumeri.add(pass);
							lastAdded = false;
							break;
						}
					}				
			}
		
		return listNumeri;
	}
	
	
	/**
	 * Calcola i dati di spaziatura effettiva dei treni in un corridoio, ricavando headway e 
	 * tempi disponibili per i treni su un dato insieme di treni, su di un dato corridoio, in una certa direzione, 
	 * rispetto alle informazioni di orario del modello e le informazioni associate a dei pianificati di riferimento
	 * @param setTreni Insieme dei treni di cui si raccolgono i dati sul corridoio
	 * @param idCorridoio ID identificativo del corridoio da considerare
	 * @param direzioneNormale true se si cerca in direzione corrispondente all'aumentare dei numeri degli archi
	 * @param giornataInizio Giornata iniziale delle giornate di cui si considera il circolato
	 * @param giornataFine Giornata finale delle giornate di cui si considera il circolato
	 * @param maxPctMargin Margine percentuale massimo (rispetto alla percorrenza pianificata) da assegnare
	 * al treno, tra 0 e 100
	 * @param minEdgeHeadway Valore del minimo headway (spaziatura) tra due treni in corridoio, in termini di partenza-partenza
	 * @param minStationHeadway Valore del minimo headway (spaziatura) tra due treni in stazione
	 * @param usePlannedForHeadways se true considera l'headway usando il pianificato e non il circolato
	 * @param considerAllTrainsForHeadways se true, nel calcolo degli headway si tiene conto anche dei treni 
	 * transitanti sullo stesso corridoio non compresi in setTreni, se false ci si limita ai soli treni scelti tramite setTreni
	 * @param saveHeadways se true calcola e restituisce le spaziature tra treni (headway)
	 * @param saveMargins se true calcola e restituisce i margini disponibili
	 * @return La mappa degli oggetti SpaziatureTreno - ID del treno -> informazioni su tempi di spaziatura/margine ecc.
	 * @throws Exception
	 */
	public Map<IDTreno, SpaziatureTreno> calcolaHeadwayEMargini(Set<IDTreno> setTreni, final int idCorridoio, boolean direzioneNormale, 
			int giornataInizio, int giornataFine, double maxPctMargin, 
			int minEdgeHeadway, int minStationHeadway,
			boolean usePlannedForHeadways, boolean considerAllTrainsForHeadways,
			boolean saveHeadways, boolean saveMargins) throws Exception {
		
		final Map<IDTreno, SpaziatureTreno> mapSpaziature = new HashMap<IDTreno, SpaziatureTreno>();
		
		for (IDTreno idt : setTreni)
			mapSpaziature.put(idt, new SpaziatureTreno(getListNumeriPassaggiTrenoSuCorridoio(idt, idCorridoio, direzioneNormale)));
		
		// Without headways or margins, only the corridor passage lists of each train are returned.
		if (!saveHeadways && !saveMargins)
			return mapSpaziature;
		
		Set<Integer> setLocalita = new HashSet<>();
		List<DatiCorridoioArco> dcaList = rete.getDatiArchiCorridoio(idCorridoio);
		for (DatiCorridoioArco dca : dcaList) {
			// Both endpoint localities of every corridor arc are collected to restrict loading to
			// the corridor.
			setLocalita.add(io.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaProvenienza);
			setLocalita.add(io.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaDestinazione);
		}
		
		final Map<Integer, List<Integer>> mapPosizioneArchi = direzioneNormale?rete.getPosizioneArchiCorridoio(idCorridoio):rete.getPosizioneArchiCorridoioInverso(idCorridoio);
		
		// Every train that uses any corridor arc is loaded, not only setTreni, so other trains can
		// be counted for headways.
		Set<IDTreno> setTreniDaCaricare = new HashSet<IDTreno>();
		for (IDTreno idt : io.getTreni().getListaIDTreni()) {
			boolean passaggioSuCorridoioTrovato = false;
			for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
				if (dpl.datiPercorsoArco != null && mapPosizioneArchi.containsKey(dpl.datiPercorsoArco.idArco)) {
					passaggioSuCorridoioTrovato = true;
					break;
				}
			}
			if (passaggioSuCorridoioTrovato)
				setTreniDaCaricare.add(idt);
		}
		
		// Days are processed one at a time; each load resets the previous day, so only the last
		// day's data stays in the object afterwards, while the spacings add up across days.
		for (int gg = giornataInizio; gg <= giornataFine; gg++) {
			Set<Integer> setGiornate = new HashSet<Integer>();
			setGiornate.add(gg);
			caricaDatiGrezzi(setGiornate, setTreniDaCaricare, setLocalita);
			// Here interpolation runs before filtering, the reverse of the order in
			// caricaOCalcolaDatiFini.
			calcolaInterpolazioni();
			filtraCircolato();
			calcolaCircolatoArco();
			pt.calcolaTempiSeparazione(this);
			
			final Map<DatiItinerarioStazione, List<OrarioTreno>> mapOrariItinerari = new HashMap<>();
			if (usePlannedForHeadways && saveHeadways)
				for (Integer idLoc : setLocalita) {
					List<DatiItinerarioStazione> disList = rete.getListDatiItinerarioStazione(idLoc);
					for (DatiItinerarioStazione dis : disList) {
						mapOrariItinerari.put(dis, new ArrayList<OrarioTreno>());
						List<OrarioTreno> otList = pt.getTreniSuArco(dis.idArco);
						for (OrarioTreno ot : otList) {
							if (!considerAllTrainsForHeadways && !setTreni.contains(ot.getIDTreno()))
								continue;
							Integer idBinPriorit = pt.getIdBinarioStazionePrioritario(ot.getIDTreno(), idLoc, rete);
							// Platform IDs are compared with ==; this compares Integer values only
							// if dis.idBinarioStazione is a primitive int, otherwise it compares
							// references.
							if (idBinPriorit != null && idBinPriorit == dis.idBinarioStazione)
								mapOrariItinerari.get(dis).add(ot);
						}
					}
				}
			
			final Map<IDTreno, Map<Integer, Integer>> headwayStazioneCandidati = new HashMap<>();
			final Map<IDTreno, Map<Integer, Integer>> headwayArrivoPartenzaCandidati = new HashMap<>();
			final Map<IDTreno, Map<Integer, Integer>> headwayPartenzaArrivoCandidati = new HashMap<>();
			
			if (saveHeadways)
				for (IDTreno idTreno : setTreni) {
					Integer idArcoPrec = null;
					for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno))
						if ((dpl.datiPercorsoArco != null && mapPosizioneArchi.containsKey(dpl.datiPercorsoArco.idArco)) || (idArcoPrec != null && mapPosizioneArchi.containsKey(idArcoPrec))) {
							if (setLocalita.contains(dpl.idLocalita)) {
								Integer idBinario = getIdBinarioPassaggioTreno(idTreno, gg, dpl.passaggio);
								DatiRitardiPassaggio drp = null;
								if (usePlannedForHeadways) {
									drp = new DatiRitardiPassaggio(0, 0, dpl.oraArrivo, dpl.oraPartenza,
											pt.getIdBinarioStazionePrioritario(idTreno, dpl.idLocalita, rete), false);
								} else
									drp = getRitardiPassaggioTrenoGiornata(idTreno, gg, dpl.passaggio); 
								if (drp == null)
									continue;
								
								Integer pianifArrivo = pt.getOrario(idTreno, TipoOrario.ARRIVO, dpl.passaggio);
								Integer pianifPart = pt.getOrario(idTreno, TipoOrario.PARTENZA, dpl.passaggio);
								if (pianifArrivo == null && pianifPart == null)
									continue;
								// The actual time is the planned arrival plus its delay, falling
								// back to the planned departure plus its delay. Example: planned
								// arrival 600 with a delay of 3 gives 603.
								Integer orarioCircolato = drp.getDifferenzaArrivo() != null && pianifArrivo != null ? Integer.valueOf(drp.getDifferenzaArrivo() + pianifArrivo)
										: (drp.getDifferenzaPartenza() != null && pianifPart != null ? Integer.valueOf(drp.getDifferenzaPartenza() + pianifPart) : null);
								
								if (orarioCircolato != null && idBinario != null) {
									Integer ultimoPrec = null;
									if (idArcoPrec != null) {
										DatiItinerarioStazione itinerario = rete.getItinerario(dpl.idLocalita, idArcoPrec, idBinario);
										if (itinerario != null) {
											Set<DatiItinerarioStazione> setItinerari = pt.getItinerariPrecedentiIncompatibili(itinerario);
											for (DatiItinerarioStazione itPrec : setItinerari) {
												List<OrarioTreno> listOrari = null;
												if (usePlannedForHeadways) {
													// The list stored in mapOrariItinerari is filtered
													// in place, so trains removed for one train stay
													// removed for later trains on the same day.
													listOrari = mapOrariItinerari.containsKey(itPrec) ? mapOrariItinerari.get(itPrec) : (new ArrayList<OrarioTreno>());
													Set<OrarioTreno> toRemove = new HashSet<>();
													for (OrarioTreno ot : listOrari) {
														if (ot.getOrarioFine() == null || ot.getOrarioFine() > orarioCircolato)
															toRemove.add(ot);
													}
													listOrari.removeAll(toRemove);
												} else
													listOrari = getCircolatoItinerario(itPrec, gg, 0, orarioCircolato);
												if (!considerAllTrainsForHeadways)
													listOrari = getOrariAppartenentiAInsiemeTreni(listOrari, setTreni);
												
												if (!listOrari.isEmpty()) {
													Collections.sort(listOrari);
													OrarioTreno ot = listOrari.get(listOrari.size()-1);
													Integer orarioCandidato = null;
													if (ot.getOrarioFine() != null)
														orarioCandidato = ot.getOrarioFine();
													else if (ot.getOrarioInizio() != null)
														orarioCandidato = ot.getOrarioInizio();
													
													// The latest earlier release among conflicting
													// itineraries becomes the reference; candidates not
													// strictly earlier than this train are ignored.
													if (orarioCandidato != null && (ultimoPrec == null || ultimoPrec < orarioCandidato))
														if (orarioCandidato < orarioCircolato)
															ultimoPrec = orarioCandidato;
												}
											}
										}
										
									}
									
									// CALCOLA LA DISTANZA DAL TRENO PRECEDENTE SUL BINARIO
									if (dpl.datiPercorsoArco != null) {
										DatiItinerarioStazione itinerario = rete.getItinerario(dpl.idLocalita, dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco, idBinario);
										if (itinerario != null) {
											Set<DatiItinerarioStazione> setItinerari = pt.getItinerariPrecedentiIncompatibili(itinerario);
											for (DatiItinerarioStazione itPrec : setItinerari) {
												List<OrarioTreno> listOrari = getCircolatoItinerario(itPrec, gg, 0, orarioCircolato);
												if (!listOrari.isEmpty()) {
													Collections.sort(listOrari);
													OrarioTreno ot = listOrari.get(listOrari.size()-1);
													Integer orarioCandidato = null;
													if (ot.getOrarioFine() != null)
														orarioCandidato = ot.getOrarioFine();
													else if (ot.getOrarioInizio() != null)
														orarioCandidato = ot.getOrarioInizio();
													
													if (orarioCandidato != null && (ultimoPrec == null || ultimoPrec < orarioCandidato))
														if (orarioCandidato < orarioCircolato)
															ultimoPrec = orarioCandidato;
												}
											}
										}
										
									}
									
									if (ultimoPrec != null) {
										if (!headwayStazioneCandidati.containsKey(idTreno))
											headwayStazioneCandidati.put(idTreno, new HashMap<Integer, Integer>());
										
										if (dpl.datiPercorsoArco != null && mapPosizioneArchi != null && mapPosizioneArchi.containsKey(dpl.datiPercorsoArco.idArco))
											for (int pass : mapPosizioneArchi.get(dpl.datiPercorsoArco.idArco)) {
												// Station headway = actual time − latest conflicting
												// release. Example: 603 − 598 = 5.
												headwayStazioneCandidati.get(idTreno).put(pass, orarioCircolato-ultimoPrec);
											}
									}
								}
							}
							idArcoPrec = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
						}
				}
			
			List<OrarioTreno> listOrariArcoPrec = new ArrayList<>();
			// The corridor is walked from its first arc forward, or from its last arc backward
			// using the inverse arc IDs.
			int dcaIndex = direzioneNormale ? 0 : (dcaList.size()-1);
			do {
				DatiCorridoioArco dca = dcaList.get(dcaIndex);
				final Integer idArco = direzioneNormale ? dca.idArco : dca.idArcoInverso;
				List<OrarioTreno> listOrari = null;
				if (usePlannedForHeadways) {
					listOrari = pt.getTreniSuArco(idArco);
				} else
					listOrari = getTreniSuArco(idArco, gg);
				
				// Sorting relies on the natural ordering of OrarioTreno; the previous train is the
				// one just before in that order.
				Collections.sort(listOrari);
				OrarioTreno orarioPrec = null;

				// assegnazione margini e headway
				for (OrarioTreno ot : listOrari) {
					if (!setTreni.contains(ot.getIDTreno())) {
						// Trains outside setTreni act as predecessors only when
						// considerAllTrainsForHeadways is set.
						if (considerAllTrainsForHeadways)
							orarioPrec = ot;
						continue;
					}
					Integer currArco = pt.getArcoUscentePassaggioTreno(ot.getIDTreno(), ot.getPassaggio());
					List<Integer> passArco = mapPosizioneArchi.get(currArco);
					if (passArco == null)
						passArco = new LinkedList<Integer>();
					
					if (saveMargins) {
						// The start and end are unboxed, so an arc record with a null time throws
						// here.
						final int percorrenzaCircolata = ot.getOrarioFine() - ot.getOrarioInizio();
						final int percorrenzaPianificata = pt.getOrarioArco(ot.getIDTreno(), false, idArco) - pt.getOrarioArco(ot.getIDTreno(), true, idArco);
						// Margin = planned travel time − actual travel time, capped at
						// maxPctMargin% of the planned time and never negative. Example: planned
						// 100, actual 90, 5% gives min(10, 5) = 5.
						final int margine = Math.max(0, (int) Math.min(percorrenzaPianificata - percorrenzaCircolata, (((double)percorrenzaPianificata) * maxPctMargin / 100.0)));
						for (int pass : passArco)
							mapSpaziature.get(ot.getIDTreno()).addMargine(pass, margine);
					}
					
					if (saveHeadways && orarioPrec != null) {
						// Departure–departure headway is never below minEdgeHeadway.
						final int headwayInizio = Math.max(minEdgeHeadway, ot.getOrarioInizio() - orarioPrec.getOrarioInizio());
						for (int pass : passArco)
							if (pass <= dcaList.size())
								mapSpaziature.get(ot.getIDTreno()).addHeadwayPartenzaPartenza(pass + (direzioneNormale ? 0 : 0), headwayInizio);
						if (!headwayStazioneCandidati.containsKey(ot.getIDTreno()))
							headwayStazioneCandidati.put(ot.getIDTreno(), new HashMap<Integer, Integer>());
						if (!headwayArrivoPartenzaCandidati.containsKey(ot.getIDTreno()))
							headwayArrivoPartenzaCandidati.put(ot.getIDTreno(), new HashMap<Integer, Integer>());
						if (!headwayPartenzaArrivoCandidati.containsKey(ot.getIDTreno()))
							headwayPartenzaArrivoCandidati.put(ot.getIDTreno(), new HashMap<Integer, Integer>());
						
						Integer miaPartenzaStazione = ot.getOrarioInizio();
						Integer mioArrivoStazione = ot.getOrarioInizio();
						Integer mioOrarioStazione = ot.getOrarioInizio();
						DatiRitardiPassaggio drp = null;
						if (usePlannedForHeadways) {
							int idLocalita = pt.getIDLocalitaDaPassaggioTreno(ot.getIDTreno(), ot.getPassaggio());
							DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(ot.getIDTreno(), ot.getPassaggio());
							drp = new DatiRitardiPassaggio(0, 0, dpl.oraArrivo, dpl.oraPartenza,
									pt.getIdBinarioStazionePrioritario(ot.getIDTreno(), idLocalita, rete), false);
						} else 
							drp = getCircolatoTreno(ot.getIDTreno()).getRitardiPassaggio(gg, ot.getPassaggio());
						if (drp != null && drp.getDifferenzaArrivo() != null) {
							Integer pianif = pt.getOrario(ot.getIDTreno(), TipoOrario.ARRIVO, ot.getPassaggio());
							if (pianif != null) {
								mioArrivoStazione = pianif + drp.getDifferenzaArrivo();
								if (mioArrivoStazione < mioOrarioStazione)
									mioOrarioStazione = mioArrivoStazione;
							}
						}
						
						Integer orarioArrivoPrecedente = null;
						if (mioOrarioStazione != null)
							for (OrarioTreno otp : listOrariArcoPrec) {
								if (!considerAllTrainsForHeadways && !setTreni.contains(otp.getIDTreno()))
									continue;
								// The scan of the previous arc stops at the first train reaching
								// the station no earlier than this one, or at this same train, so
								// the list is expected in time order.
								if (otp.getOrarioFine() >= mioOrarioStazione || otp.getIDTreno().equals(ot.getIDTreno()))
									break;
								if (orarioArrivoPrecedente == null || orarioArrivoPrecedente < otp.getOrarioFine())
									orarioArrivoPrecedente = otp.getOrarioFine();
							}
						
						// il binario potrebbe essere occupato in altro modo, controlla pure il precedente
						DatiRitardiPassaggio drp2 = null;
						if (usePlannedForHeadways) {
							// orarioPrec is not null here, guaranteed by the enclosing check.
							int idLocalita = pt.getIDLocalitaDaPassaggioTreno(orarioPrec.getIDTreno(), orarioPrec.getPassaggio());
							DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(orarioPrec.getIDTreno(), orarioPrec.getPassaggio());
							drp2 = new DatiRitardiPassaggio(0, 0, dpl.oraArrivo, dpl.oraPartenza,
									pt.getIdBinarioStazionePrioritario(orarioPrec.getIDTreno(), idLocalita, rete), false);
						} else
							drp2 = getCircolatoTreno(orarioPrec.getIDTreno()).getRitardiPassaggio(gg, orarioPrec.getPassaggio());
						if (drp2 != null && drp2.getDifferenzaArrivo() != null) {
							Integer pianif = pt.getOrario(orarioPrec.getIDTreno(), TipoOrario.ARRIVO, orarioPrec.getPassaggio());
							if (pianif != null) {
								int candidato = pianif + drp2.getDifferenzaArrivo();
								if (orarioArrivoPrecedente == null || orarioArrivoPrecedente < candidato)
									orarioArrivoPrecedente = candidato;
							}
						}
						
						for (int pass : passArco)
							mapSpaziature.get(ot.getIDTreno()).addHeadwayArrivoArrivo(pass + (direzioneNormale ? 1 : 0), ot.getOrarioFine() - orarioPrec.getOrarioFine());
						// Station headway is measured from the later of the predecessor's arc
						// start and its arrival at the station, and never drops below
						// minStationHeadway.
						Integer candidatoStazione = Math.max(minStationHeadway, mioOrarioStazione 
								- ((orarioArrivoPrecedente != null && orarioPrec.getOrarioInizio() < orarioArrivoPrecedente) ? orarioArrivoPrecedente : orarioPrec.getOrarioInizio()));
						Integer candidatoPartenzaArrivo = null;
						if (orarioArrivoPrecedente != null && miaPartenzaStazione != null)
							candidatoPartenzaArrivo = Math.max(minStationHeadway, miaPartenzaStazione - orarioArrivoPrecedente);
						Integer candidatoArrivoPartenza = null;
						DatiRitardiPassaggio drpPrec = null;
						if (usePlannedForHeadways) {
							int idLocalita = pt.getIDLocalitaDaPassaggioTreno(ot.getIDTreno(), ot.getPassaggio());
							DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(ot.getIDTreno(), ot.getPassaggio());
							drpPrec = new DatiRitardiPassaggio(0, 0, dpl.oraArrivo, dpl.oraPartenza,
									pt.getIdBinarioStazionePrioritario(ot.getIDTreno(), idLocalita, rete), false);
						} else
							drpPrec = getCircolatoTreno(ot.getIDTreno()).getRitardiPassaggio(gg, ot.getPassaggio()-1);
						if (drpPrec != null)
							candidatoArrivoPartenza = Math.max(minStationHeadway, mioArrivoStazione 
									- orarioPrec.getOrarioInizio());
						
						for (int pass : passArco) {
							// For each key the smallest candidate is kept, so the tightest spacing
							// seen wins.
							if (!headwayStazioneCandidati.get(ot.getIDTreno()).containsKey(pass + (direzioneNormale ? 0 : -1)))
								headwayStazioneCandidati.get(ot.getIDTreno()).put(pass + (direzioneNormale ? 0 : -1), candidatoStazione);
							else if (candidatoStazione < headwayStazioneCandidati.get(ot.getIDTreno()).get(pass + (direzioneNormale ? 0 : -1)))
								headwayStazioneCandidati.get(ot.getIDTreno()).put(pass + (direzioneNormale ? 0 : -1), candidatoStazione);
							
							// On the corridor's last arc, the headway at the final station is also
							// stored, measured from the predecessor's departure at the next
							// passage when known.
							if (pass == dcaList.size()) {
								// salva in più anche per l'ultimo
								Integer orarioPrecUltimaStazione = orarioPrec.getOrarioFine();
								DatiRitardiPassaggio drpUltima = null;
								if (usePlannedForHeadways) {
									int idLocalita = pt.getIDLocalitaDaPassaggioTreno(orarioPrec.getIDTreno(), orarioPrec.getPassaggio());
									DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(orarioPrec.getIDTreno(), orarioPrec.getPassaggio());
									drpUltima = new DatiRitardiPassaggio(0, 0, dpl.oraArrivo, dpl.oraPartenza,
											pt.getIdBinarioStazionePrioritario(orarioPrec.getIDTreno(), idLocalita, rete), false);
								} else
									drpUltima = getCircolatoTreno(orarioPrec.getIDTreno()).getRitardiPassaggio(gg, orarioPrec.getPassaggio()+1);
								// Without data at the next passage, the predecessor's arc end is used.
								if (drpUltima != null && drpUltima.getDifferenzaPartenza() != null) {
									Integer pianifUltima = pt.getOrario(orarioPrec.getIDTreno(), TipoOrario.PARTENZA, orarioPrec.getPassaggio()+1);
									if (pianifUltima != null)
										orarioPrecUltimaStazione = pianifUltima + drpUltima.getDifferenzaPartenza();
								}
								
								final int headwayFinaleCandidato = ot.getOrarioFine() - orarioPrecUltimaStazione;
								if (!headwayStazioneCandidati.get(ot.getIDTreno()).containsKey(pass + (direzioneNormale ? 1 : 0)) 
										|| headwayStazioneCandidati.get(ot.getIDTreno()).get(pass + (direzioneNormale ? 1 : 0)) > headwayFinaleCandidato)
									headwayStazioneCandidati.get(ot.getIDTreno()).put(pass + (direzioneNormale ? 1 : 0), headwayFinaleCandidato);
								
							}
							
							
							if (candidatoArrivoPartenza != null) {
								if (!headwayArrivoPartenzaCandidati.get(ot.getIDTreno()).containsKey(pass + (direzioneNormale ? 0 : 1)))
									headwayArrivoPartenzaCandidati.get(ot.getIDTreno()).put(pass + (direzioneNormale ? 0 : 1), candidatoArrivoPartenza);
								else if (candidatoArrivoPartenza < headwayArrivoPartenzaCandidati.get(ot.getIDTreno()).get(pass + (direzioneNormale ? 0 : 1)))
									headwayArrivoPartenzaCandidati.get(ot.getIDTreno()).put(pass + (direzioneNormale ? 0 : 1), candidatoArrivoPartenza);
							}
							
							if (candidatoPartenzaArrivo != null) {
								if (!headwayPartenzaArrivoCandidati.get(ot.getIDTreno()).containsKey(pass + (direzioneNormale ? 0 : 1)))
									headwayPartenzaArrivoCandidati.get(ot.getIDTreno()).put(pass + (direzioneNormale ? 0 : 1), candidatoPartenzaArrivo);
								else if (candidatoPartenzaArrivo < headwayPartenzaArrivoCandidati.get(ot.getIDTreno()).get(pass + (direzioneNormale ? 0 : 1)))
									headwayPartenzaArrivoCandidati.get(ot.getIDTreno()).put(pass + (direzioneNormale ? 0 : 1), candidatoPartenzaArrivo);
							}
						}
					}
					orarioPrec = ot;
				}
				
				listOrariArcoPrec.clear();
				listOrariArcoPrec.addAll(listOrari);
				
				if (direzioneNormale)
					dcaIndex += 1;
				else
					dcaIndex -= 1;
			} while ((direzioneNormale && dcaIndex < dcaList.size()) || (!direzioneNormale && dcaIndex >= 0));
			
			if (saveHeadways) {
				for (IDTreno idTreno : headwayStazioneCandidati.keySet()) {
					for (int pass : headwayStazioneCandidati.get(idTreno).keySet()) {
						mapSpaziature.get(idTreno).addHeadwayStazione(pass, headwayStazioneCandidati.get(idTreno).get(pass));
					}
				}
				for (IDTreno idTreno : headwayArrivoPartenzaCandidati.keySet()) {
					for (int pass : headwayArrivoPartenzaCandidati.get(idTreno).keySet()) {
						// Passage 1 and passages beyond the corridor length are dropped for the
						// arrival–departure and departure–arrival headways.
						if (pass != 1 && pass <= dcaList.size())
							mapSpaziature.get(idTreno).addHeadwayArrivoPartenza(pass, headwayArrivoPartenzaCandidati.get(idTreno).get(pass));
					}
				}
				for (IDTreno idTreno : headwayPartenzaArrivoCandidati.keySet()) {
					for (int pass : headwayPartenzaArrivoCandidati.get(idTreno).keySet()) {
						if (pass != 1 && pass <= dcaList.size())
							mapSpaziature.get(idTreno).addHeadwayPartenzaArrivo(pass, headwayPartenzaArrivoCandidati.get(idTreno).get(pass));
					}
				}
			}
		}
		
		if (debug) {
			System.out.println("Dep-Dep headways");
			System.out.println("Pass\tHeadway");
			for (IDTreno idt : mapSpaziature.keySet()) {
				Map<Integer, Integer> headway = mapSpaziature.get(idt).getHeadwayPartenzaPartenza();
				for (Integer pass : headway.keySet())
					System.out.println(""+pass+"\t"+headway.get(pass));
			}
			System.out.println("Dep-Arr headways");
			System.out.println("Pass\tHeadway");
			for (IDTreno idt : mapSpaziature.keySet()) {
				Map<Integer, Integer> headway = mapSpaziature.get(idt).getHeadwayPartenzaArrivo();
				for (Integer pass : headway.keySet())
					System.out.println(""+pass+"\t"+headway.get(pass));
			}
			System.out.println("Arr-Dep headways");
			System.out.println("Pass\tHeadway");
			for (IDTreno idt : mapSpaziature.keySet()) {
				Map<Integer, Integer> headway = mapSpaziature.get(idt).getHeadwayArrivoPartenza();
				for (Integer pass : headway.keySet())
					System.out.println(""+pass+"\t"+headway.get(pass));
			}
			System.out.println("Arr-Arr headways");
			System.out.println("Pass\tHeadway");
			for (IDTreno idt : mapSpaziature.keySet()) {
				Map<Integer, Integer> headway = mapSpaziature.get(idt).getHeadwayArrivoArrivo();
				for (Integer pass : headway.keySet())
					System.out.println(""+pass+"\t"+headway.get(pass));
			}
			System.out.println("Station headways");
			System.out.println("Pass\tHeadway");
			for (IDTreno idt : mapSpaziature.keySet()) {
				Map<Integer, Integer> headway = mapSpaziature.get(idt).getHeadwayStazione();
				for (Integer pass : headway.keySet())
					System.out.println(""+pass+"\t"+headway.get(pass));
			}
		}
		
		return mapSpaziature;
	}
	
	
	/**
	 * Restituisce solo i dati sui treni appartenenti all'insieme di treni specificato nella 
	 * chiamata al metodo.
	 * @param listOrari Lista dell'insieme dei dati sui vari orari
	 * @param setTreni Elenco dei treni di cui estrarre solo il subset di dati
	 * @return Lista filtrata sui soli treni presenti in setTreni
	 */
	private List<OrarioTreno> getOrariAppartenentiAInsiemeTreni(List<OrarioTreno> listOrari, Set<IDTreno> setTreni) {
		List<OrarioTreno> otList = new ArrayList<>();
		for (OrarioTreno ot : listOrari)
			if (setTreni.contains(ot.getIDTreno()))
				otList.add(ot);
		return otList;
	}
	
	
	/**
	 * Restituisce l'insieme esteso di giornate calcolato dal database a partire da quelle indicate
	 * @param giornate Insieme delle giornate di partenza
	 * @return Insieme esteso delle giornate
	 * @throws CircolatoException
	 */
	public Set<Integer> getGiornateEstese(Set<Integer> giornate) throws CircolatoException {
		try {
			return dbConn.getGiornateEstese(giornate);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new CircolatoException(CircolatoExceptionCode.CARICAMENTO_CIRCOLATO);
		}
	}
	
	
	/**
	 * Carica il circolato fine dal database, se completo, o lo calcola 
	 * (caricando il circolato necessario da quello grezzo)
	 * @param treniList Elenco degli ID dei treni richiesti
	 * @param giornate Insieme delle giornate per cui cercare le informazioni di circolato
	 * @param stazioni Insieme delle stazioni di cui si desidera conoscere i dati
	 * @throws CircolatoException Eccezione lanciata se succede qualcosa
	 */
	public void caricaOCalcolaDatiFini(Collection<IDTreno> treniList, Set<Integer> stazioni, Set<Integer> giornate) throws CircolatoException {
		// When fine data is incomplete, it is deleted and rebuilt: first the reference day is
		// processed to set separation times, then the requested days are loaded and processed
		// before being saved.
		if (!dbConn.isCircolatoFineCompleto(io, treniList, stazioni, giornate)) {
			dbConn.eliminaCircolatoFine(io, treniList, stazioni, giornate);
			caricaGiornataRiferimento();
			correggiPassaggiParziali();
			filtraCircolato();
			calcolaInterpolazioni();
			calcolaCircolatoArco();
			pt.calcolaTempiSeparazione(this);
			caricaDatiGrezzi(giornate, treniList, stazioni);
			correggiPassaggiParziali();
			filtraCircolato();
			calcolaInterpolazioni();
			dbConn.scriviCircolatoFine(io, this, treniList, giornate);
		} else {
			dbConn.caricaCircolatoFine(io, this, treniList, giornate);
		}
		
		// The arc map is always rebuilt at the end, on both paths.
		calcolaCircolatoArco();
	}
	
	
	
	/**
	 * Carica il circolato fine e completa con il circolato grezzo i treni e le giornate mancanti
	 */
	public void caricaDatiFiniCompletatiDaGrezzo(Collection<IDTreno> treniList, Set<Integer> giornate, Set<Integer> stazioni) throws CircolatoException {
		dbConn.caricaCircolatoFine(io, this, treniList, giornate);
		
		Map<IDTreno, Set<Integer>> mapDatiMancanti = new HashMap<IDTreno, Set<Integer>>();
		for (IDTreno idt : treniList) {
			DatiRitardiTreno drt = getCircolatoTreno(idt);
			if (drt != null) {
				Set<Integer> giornateMancanti = new HashSet<Integer>();
				giornateMancanti.addAll(giornate);
				giornateMancanti.removeAll(drt.getGiornate());
				if (!giornateMancanti.isEmpty()) {
					mapDatiMancanti.put(idt, giornateMancanti);
				}
			} else mapDatiMancanti.put(idt, giornate);
		}
		
		if (!mapDatiMancanti.isEmpty()) {
			caricaDatiGrezziMancanti(mapDatiMancanti);
			correggiPassaggiParziali();
			filtraCircolato();
			calcolaInterpolazioni();
		}
	}



	/**
	 * Genera l'insieme di dati di ritardo ai passaggi (fra le informazioni sul treno in ogni sua giornata) 
	 * per interpolazione, quando ci siano passaggi con arrivi/partenze non disponibili ma in qualche modo deducibili
	 * @throws CircolatoException
	 */
	public void calcolaInterpolazioni() throws CircolatoException {
		calcolaInterpolazioni(null);
	}
	
	
	/**
	 * Genera l'insieme di dati di ritardo ai passaggi (fra le informazioni sul treno 
	 * in ogni sua giornata) per interpolazione, quando ci siano passaggi con 
	 * arrivi/partenze non disponibili ma in qualche modo deducibili, per tutte le localit&agrave; 
	 * od solo per la localit&agrave; indicata come parametro
	 * @param idLocalita ID della localit&agrave; da considerare per le interpolazioni, 
	 * oppure null se si desidera la deduzione per tutte le localit&agrave;
	 * @throws CircolatoException
	 */
	public void calcolaInterpolazioni(Integer idLocalita) throws CircolatoException {
		// Recorded interpolations cover only the last call.
		mapInterpolazioni.clear();
		
		try {
			if (debug)
				System.out.println("idT\tgg\tpass\tDA\tDP");
			for (IDTreno idTreno : mapCircolato.keySet()) {
				List<DatiPercorsoLocalita> percorso = pt.getPercorsoTreno(idTreno);
				DatiRitardiTreno dtc = mapCircolato.get(idTreno);
				
				for (Integer giornata : dtc.getRitardiGiornate().keySet()) {
					DatiRitardiPercorso rp = dtc.getRitardiGiornate().get(giornata);
					
					// Interpolation runs only when passages are missing and at least two were
					// recorded.
					if (rp.getPassaggi(true).size() != percorso.size() && rp.getNPassaggi(true) > 1) {
						List<Integer> passaggiMancanti = getPassaggiMancanti(percorso, rp.getPassaggi(true));
						
						Integer primo = rp.getPrimoPassaggio();
						Integer ultimo = rp.getUltimoPassaggio();
						// Only gaps between the first and last recorded passage are filled; the
						// ends are not extended here.
						for (Integer passaggio = primo; passaggio <= ultimo; passaggio++) {						
							if (!passaggiMancanti.contains(passaggio))
								continue;
							
							// Passage numbers are 1-based; the route list is 0-based.
							if (idLocalita != null && percorso.get(passaggio-1).idLocalita != idLocalita)
								continue;
							
							DatiRitardiPassaggio interpolazione = 
									getInterpolazioneTemporaleNodo(idTreno, giornata, passaggio, percorso, passaggiMancanti);
							if (interpolazione != null) {
								if (debug)
									System.out.println(""+idTreno.getIDTreno()+"\t"+pt.getNumeroTreno(idTreno)+"\t"+giornata+"\t"+passaggio+"\t"+interpolazione.differenzaArrivo+"\t"+interpolazione.differenzaPartenza);
								
								addCircolatoTreno(
									idTreno,
									giornata, 
									passaggio, 
									interpolazione.differenzaArrivo, 
									interpolazione.differenzaPartenza, 
									interpolazione.oraArrivoCircolato, 
									interpolazione.oraPartenzaCircolato, 
									null,
									true);
								aggiungiInterpolazioneAMappa(idTreno, giornata, passaggio);
							}
						}
					}
					
					// After interpolation, each intermediate passage missing one side copies the
					// other; the first and last passage of the route are skipped.
					for (int p = 2; p < io.getTreni().getPercorso(idTreno).size(); p++) {
						DatiRitardiPassaggio drp = rp.getRitardiPassaggi().get(p);
						if (drp != null) {
							if (drp.getDifferenzaArrivo() == null && drp.getDifferenzaPartenza() != null)
								drp.differenzaArrivo = drp.getDifferenzaPartenza();
							else if (drp.getDifferenzaPartenza() == null && drp.getDifferenzaArrivo() != null)
								drp.differenzaPartenza = drp.getDifferenzaArrivo();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CircolatoException(CircolatoExceptionCode.CALCOLO_INTERPOLAZIONI);
		}
	}
	
	
	/**
	 * Rimuove dal database del circolato i dati dei treni con passaggi interpolati
	 */
	public void eliminaCircolatoTreniInterpolati() {
		dbConn.eliminaCircolatoTreni(mapInterpolazioni.keySet());
	}
	
	
	/**
	 * Segnala che per un dato treno in una data giornata è stata aggiunta un'informazione interpolata
	 * @param idTreno ID del treno di cui si aggiunge l'informazione
	 * @param giornata Giornata in cui è stata generata l'informazione aggiuntiva
	 * @param passaggio Numero di prog del passaggio in cui è stata generata l'informazione aggiuntiva
	 */
	private void aggiungiInterpolazioneAMappa(IDTreno idTreno, Integer giornata, Integer passaggio) {
		if (!mapInterpolazioni.containsKey(idTreno))
			mapInterpolazioni.put(idTreno, new HashMap<Integer, Set<Integer>>());
		if (!mapInterpolazioni.get(idTreno).containsKey(giornata))
			mapInterpolazioni.get(idTreno).put(giornata, new TreeSet<Integer>());
		
		mapInterpolazioni.get(idTreno).get(giornata).add(passaggio);
	}
	
	
	/**
	 * Salva nel database del circolato le informazioni interpolate
	 */
	public void salvaInterpolazioni() {
		dbConn.aggiornaCircolato(mapInterpolazioni, this);
	}
	
	
	/**
	 * Provvede all'interpolazione dei valori di ritardo in corrispondenza di una stazione sulla base dell'informazione 
	 * disponibile per gli altri punti di arrivo/partenza
	 * @param idTreno ID del treno di cui si effettua l'interpolazione
	 * @param giornata Giornata in cui si effettua l'interpolazione
	 * @param passaggio Numero di prog del passaggio di cui fare l'interpolazione
	 * @param percorso Itinerario pianificato completo, con tutti i nodi attraversati
	 * @param passaggiMancanti Numeri dei passaggi senza informazioni di circolato
	 * @return Informazioni costruite per interpolazione sul ritardo, oppure null se l'interpolazione non è possibile
	 */
	private DatiRitardiPassaggio getInterpolazioneTemporaleNodo(IDTreno idTreno, Integer giornata, 
			Integer passaggio, List<DatiPercorsoLocalita> percorso, List<Integer> passaggiMancanti) {
		Integer passPrec = null;
		Integer passSucc = null;
		
		// primo passo, ricerco i punti precedenti e successivi non mancanti
		for (Integer i = passaggio-1; i >= 1; i--) {
			if (!passaggiMancanti.contains(i)) {
				DatiRitardiPassaggio rp = getRitardiPassaggioTrenoGiornata(idTreno, giornata, i);
				if (rp != null && (rp.differenzaArrivo != null || rp.differenzaPartenza != null)) {
					passPrec = i;
					break;
				}
			}
		}
		
		for (Integer i = passaggio+1; i <= percorso.size(); i++) {
			if (!passaggiMancanti.contains(i)) {
				DatiRitardiPassaggio rp = getRitardiPassaggioTrenoGiornata(idTreno, giornata, i);
				if (rp != null && (rp.differenzaArrivo != null || rp.differenzaPartenza != null)) {
					passSucc = i;
					break;
				}
			}
		}
		
		// se nessuno dei due, dà null
		if (passSucc == null && passPrec == null)
			return null;
		
		// Reaching this point requires one of the two neighbors to exist, since the case with
		// neither returned null above.
		if (passPrec == null) {
			// valorizza col valore del successivo
			for (Integer i = 1; i <= percorso.size(); i++) 
				if (!passaggiMancanti.contains(i)) {
					Integer ultimoArrivo = getRitardiPassaggioTrenoGiornata(idTreno, giornata, i).differenzaArrivo;
					if (ultimoArrivo == null)
						return null;
					DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(i-1);
					return new DatiRitardiPassaggio(
							ultimoArrivo, 
							ultimoArrivo, 
							somma(ultimoArrivo, dpl.oraArrivo), 
							somma(ultimoArrivo, dpl.oraPartenza), 
							null, true);
				}
			return null;
		}
		if (passSucc == null) {
			// valorizza col valore del precedente
			for (Integer i = percorso.size(); i >= 0; i--) 
				if (!passaggiMancanti.contains(i)) {
					Integer ultimaPartenza = getRitardiPassaggioTrenoGiornata(idTreno, giornata, i).differenzaPartenza;
					if (ultimaPartenza == null)
						return null;
					DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(i-1);
					return new DatiRitardiPassaggio(
							ultimaPartenza, ultimaPartenza, 
							somma(ultimaPartenza, dpl.oraArrivo), 
							somma(ultimaPartenza, dpl.oraPartenza), null, true);
				}
			return null;
		}
		
		// calcola gli arrivi e partenze alla stazione ricercata interpolando i valori tra stazione precedente e successiva
		Integer partPrec = getRitardiPassaggioTrenoGiornata(idTreno, giornata, passPrec).differenzaPartenza;
		if (partPrec == null)
			partPrec = getRitardiPassaggioTrenoGiornata(idTreno, giornata, passPrec).differenzaArrivo;
		Integer arrSucc = getRitardiPassaggioTrenoGiornata(idTreno, giornata, passSucc).differenzaArrivo;
		if (arrSucc == null)
			arrSucc = getRitardiPassaggioTrenoGiornata(idTreno, giornata, passSucc).differenzaPartenza;
		
		Integer partenzaPianificata = pt.getOrario(idTreno, TipoOrario.PARTENZA, passaggio);
		Integer arrivoPianificato = pt.getOrario(idTreno, TipoOrario.ARRIVO, passaggio);
		Integer precPianificato = pt.getOrario(idTreno, TipoOrario.PARTENZA, passPrec);
		Integer succPianificato = pt.getOrario(idTreno, TipoOrario.ARRIVO, passSucc);
		
		double diffPartenzaInterpolata = 0;
		boolean interpolaPartenza = false;
		if (partPrec != null && arrSucc != null && partenzaPianificata != null && precPianificato != null && succPianificato != null) {
			// Linear interpolation by planned time. Example: departure delay 2 at t=600, arrival
			// delay 8 at t=660, target at 630 gives 2 + 6·30/60 = 5.
			diffPartenzaInterpolata = Math.round(partPrec + (double)(arrSucc-partPrec) * (partenzaPianificata-precPianificato) / ((double)(succPianificato-precPianificato)));
			interpolaPartenza = true;
		}
		
		double diffArrivoInterpolata = 0;
		boolean interpolaArrivo = false;
		if (partPrec != null && arrSucc != null && arrivoPianificato != null && precPianificato != null && succPianificato != null) {
			diffArrivoInterpolata = Math.round(partPrec + (double)(arrSucc-partPrec) * (arrivoPianificato-precPianificato) / ((double)(succPianificato-precPianificato)));
			interpolaArrivo = true;
		}
		
		if (!interpolaArrivo && !interpolaPartenza)
			return null;
		
		return new DatiRitardiPassaggio(
				interpolaArrivo ? (int) diffArrivoInterpolata : null, 
				interpolaPartenza ? (int) diffPartenzaInterpolata : null, 
				interpolaArrivo ? somma(arrivoPianificato, (int) diffArrivoInterpolata) : null,
				interpolaPartenza ? somma(partenzaPianificata, (int) diffPartenzaInterpolata) : null,
				null, 
				true);
	}
	
	
	/**
	 * Calcola la somma dei valori se entrambi gli addendi esistono, altrimenti dà null
	 * @param n1 Primo addendo
	 * @param n2 Secondo addendo
	 * @return Somma, oppure null se uno degli addendi manca
	 */
	private Integer somma(Integer n1, Integer n2) {
		if (n1 != null && n2 != null)
			return n1+n2;
		else return null;
	}
	
	
	/**
	 * Fornisce un elenco dei passaggi mancanti, dando l'elenco dalla lista totale di passaggi da standard orario
	 * e la lista di passaggi trovati con informazioni
	 * @param dplList Lista degli elementi di percorso secondo l'orario pianificato
	 * @param passaggi Lista dei passaggi per cui sono disponibili informazioni
	 * @return Lista ordinata dei numeri di prog di passaggio mancanti
	 */
	private List<Integer> getPassaggiMancanti(List<DatiPercorsoLocalita> dplList, List<Integer> passaggi) {
		List<Integer> mancanti = new ArrayList<Integer>();
		for (DatiPercorsoLocalita dpl : dplList) {
			if (!passaggi.contains(dpl.passaggio))
				mancanti.add(dpl.passaggio);
		}
		
		Collections.sort(mancanti);
		return mancanti;
	}
	
	
	/**
	 * Provvede alla correzione dei ritardi quando uno fra partenza ed 
	 * arrivo non sia disponibile
	 * @throws CircolatoException
	 */
	public void correggiPassaggiParziali() throws CircolatoException {
		try {
			if (debug)
				System.out.println("idT\tTN\tgg\tpass\tDA/DP\tval");
			for (IDTreno idTreno : mapCircolato.keySet()) {
				DatiRitardiTreno dtc = mapCircolato.get(idTreno);
				
				for (Integer giornata : dtc.getRitardiGiornate().keySet()) {
					DatiRitardiPercorso rp = dtc.getRitardiGiornate().get(giornata);
					Integer nPass = rp.getUltimoPassaggio();
					
					for (Integer pass : rp.getPassaggi(true)) { 
						final DatiRitardiPassaggio rpass = rp.getRitardiPassaggio(pass);
						
						// A missing arrival is copied from the departure, except at passage 1; a
						// missing departure is copied from the arrival, except at the last
						// recorded passage. Only one side is filled per passage.
						if (rpass.differenzaArrivo == null && !pass.equals(1)) { 
							if (debug)
								System.out.println(""+idTreno.getIDTreno()+"\t"+pt.getNumeroTreno(idTreno)+"\t"+giornata+"\t"+pass+"\tDA\t"+rpass.differenzaPartenza);
							rpass.differenzaArrivo = rpass.differenzaPartenza;
						}
						else if (rpass.differenzaPartenza == null && !pass.equals(nPass)) {
							if (debug)
								System.out.println(""+idTreno.getIDTreno()+"\t"+pt.getNumeroTreno(idTreno)+"\t"+giornata+"\t"+pass+"\tDP\t"+rpass.differenzaArrivo);
							rpass.differenzaPartenza = rpass.differenzaArrivo;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new CircolatoException(CircolatoExceptionCode.CORREZIONE_PASSAGGI_PARZIALI);
		}
	}
	
	
	/**
	 * Replaces mapCircolato with copies whose passages went through filtraPassaggiTreno; the
	 * itinerary, platform and arc maps are not rebuilt here.
	 */
	public void filtraCircolato() throws CircolatoException {
		if (debug)
			System.out.println("idT\tTN\tgg\tpass");
		Map<IDTreno, DatiRitardiTreno> mapFiltrata = new HashMap<IDTreno, DatiRitardiTreno>();
		for (IDTreno idt : mapCircolato.keySet()) {
			DatiRitardiTreno dtc = mapCircolato.get(idt);
			DatiRitardiTreno dtcFiltrato = new DatiRitardiTreno();
			for (Integer gg : dtc.getGiornate()) {
				DatiRitardiPercorso rp = dtc.getRitardiGiornata(gg);
				dtcFiltrato.addRitardiGiornata(gg, filtraPassaggiTreno(idt, rp, gg));
			}
			mapFiltrata.put(idt, dtcFiltrato);
		}
		mapCircolato = mapFiltrata;
	}
	
	
	public DatiRitardiPercorso filtraPassaggiTreno(IDTreno idTreno, DatiRitardiPercorso rp, Integer giornata) throws CircolatoException {
		DatiRitardiPassaggio rpassPrec = null;
		DatiPercorsoLocalita dplPrec = null;
		Integer passPrec = null;
		
		DatiRitardiPassaggio rpassPrec2 = null;
		DatiPercorsoLocalita dplPrec2 = null;
		Integer passPrec2 = null;
		
		DatiRitardiPercorso rpFiltrato = new DatiRitardiPercorso(rp);
		boolean secondoSalta = false;
		for (Integer pass : rp.getPassaggi(true)) {
			final DatiRitardiPassaggio rpass = rp.getRitardiPassaggio(pass);
			DatiPercorsoLocalita dpl = pt.getDatiPercorsoLocalitaPassaggioTreno(idTreno, pass);
			if (dpl == null || rpass == null)
				continue;

			// A passage with neither delay aborts the whole filtering with an exception.
			if (rpass.differenzaArrivo == null && rpass.differenzaPartenza == null)
				throw new CircolatoException(CircolatoExceptionCode.DATI_CIRCOLATO_NON_CORRETTI);
			// A fill-in ends this passage's checks, so it is not used as a predecessor for the
			// next one.
			if (rpass.differenzaArrivo == null && rpass.differenzaPartenza != null && !pass.equals(1)) {
				rpass.differenzaArrivo = rpass.differenzaPartenza;
				continue;
			}
			if (rpass.differenzaPartenza == null && rpass.differenzaArrivo != null && !Objects.equals(pass, pt.getNPassaggi(idTreno))) {
				rpass.differenzaPartenza = rpass.differenzaArrivo;
				continue;
			}
			// Delays that make the actual arrival come after the actual departure remove the
			// passage.
			if (dpl.oraArrivo != null && dpl.oraPartenza != null &&
					rpass.differenzaArrivo != null && rpass.differenzaPartenza != null &&
					(dpl.oraArrivo+rpass.differenzaArrivo > dpl.oraPartenza+rpass.differenzaPartenza)) {
				if (debug)
					System.out.println(""+idTreno.getIDTreno()+"\t"+pt.getNumeroTreno(idTreno)+"\t"+giornata+"\t"+pass);
				rpFiltrato.rimuoviPassaggio(pass);
				continue;
			}
			if (secondoSalta) {
				Integer dPrec = Math.abs(rpass.differenzaArrivo - rpassPrec.differenzaPartenza);
				Integer dPrec2 = Math.abs(rpass.differenzaArrivo - rpassPrec2.differenzaPartenza);
				if (dPrec > dPrec2)
					rpFiltrato.rimuoviPassaggio(passPrec);
				else
					rpFiltrato.rimuoviPassaggio(passPrec2);
				
				secondoSalta = false;
			}
			// A predecessor departing after this train's arrival means time runs backwards; a
			// choice is made on which passage to drop.
			if (rpassPrec != null && dplPrec != null &&
					rpassPrec.differenzaPartenza != null && dplPrec.oraPartenza != null &&
					rpass.differenzaArrivo != null && dpl.oraArrivo != null &&
					(rpassPrec.differenzaPartenza+dplPrec.oraPartenza) > (rpass.differenzaArrivo+dpl.oraArrivo)) {
				if (rpassPrec2 == null && dplPrec2 == null)
					secondoSalta = true;
				else {
					List<DatiPercorsoLocalita> percorso = pt.getPercorsoTreno(idTreno);
					List<Integer> passMancanti = getPassaggiMancanti(pt.getPercorsoTreno(idTreno), rp.getPassaggi(true));
					// CALCOLA IL RAPPORTO DELLA PENDENZA DELL'ULTIMO RITARDO, PUO' ESSERE CHE L'INTERPOLAZIONE SIA ERRATA E I DATI SBAGLIATI
					
					DatiRitardiPassaggio interp = getInterpolazioneTemporaleNodo(idTreno, giornata, pass, percorso, passMancanti);
					if (interp != null) {
						DatiRitardiPassaggio interpPrec = getInterpolazioneTemporaleNodo(idTreno, giornata, passPrec, percorso, passMancanti);
						if (interpPrec != null) {
							// Compares the slope of the delay between the two previous passages
							// with the slope between the previous passage and this one; the
							// passage with the steeper change is dropped.
							double d1 = (double) (interpPrec.differenzaArrivo - rpassPrec2.differenzaPartenza) / (double) (dplPrec.oraArrivo - dplPrec2.oraPartenza);
							double d2 = (double) (interp.differenzaArrivo - rpassPrec.differenzaPartenza) / (double) (dpl.oraArrivo - dplPrec.oraPartenza);
							
							if (d1 < d2)
								rpFiltrato.rimuoviPassaggio(passPrec);
							else rpFiltrato.rimuoviPassaggio(pass);
							
							if (debug)
								System.out.println(""+idTreno.getIDTreno()+"\t"+pt.getNumeroTreno(idTreno)+"\t"+giornata+"\t"+(d1 < d2 ? passPrec : pass));
							
							continue;
						}
					} else {
						// si usa il margine per perdita di tempo in relazione alla distanza dalla i-1
						Integer d1 = Math.abs(rpassPrec.differenzaPartenza - rpassPrec2.differenzaPartenza);
						Integer d2 = Math.abs(rpass.differenzaArrivo - rpassPrec2.differenzaPartenza);
						
						if (d1 >= d2) {
							rpFiltrato.rimuoviPassaggio(passPrec);
							if (debug)
								System.out.println(""+idTreno.getIDTreno()+"\t"+pt.getNumeroTreno(idTreno)+"\t"+giornata+"\t"+(passPrec));
							continue;
						} else {
							rpFiltrato.getRitardiPassaggio(pass).differenzaArrivo = rpassPrec.differenzaPartenza;
							rpFiltrato.getRitardiPassaggio(pass).differenzaPartenza = null;
						}
					}
				}
			}
			
			rpassPrec2 = rpassPrec;
			dplPrec2 = dplPrec;
			passPrec2 = passPrec;
			
			rpassPrec = rpass;
			dplPrec = dpl;
			passPrec = pass;
		}
		
		// A reversal found with only one predecessor is settled at the end by aligning the two
		// passages on the smaller delay.
		if (secondoSalta) {
			if (Math.abs(rpassPrec.differenzaArrivo) > Math.abs(rpassPrec2.differenzaPartenza)) {
				// sopravvive rpassPrec2, quindi rpassPrec va al suo valore
				rpFiltrato.getRitardiPassaggio(passPrec).differenzaArrivo = rpassPrec2.differenzaPartenza;
				rpFiltrato.getRitardiPassaggio(passPrec).differenzaPartenza = rpassPrec2.differenzaPartenza;
			} else {
				// sopravvive rpassPrec, quindi rpassPrec2 va al suo valore
				rpFiltrato.getRitardiPassaggio(passPrec2).differenzaArrivo = rpassPrec.differenzaArrivo;
				rpFiltrato.getRitardiPassaggio(passPrec2).differenzaPartenza = rpassPrec.differenzaArrivo;
			}
			
			if (debug)
				System.out.println(""+idTreno.getIDTreno()+"\t"+pt.getNumeroTreno(idTreno)+"\t"+giornata+"\t"+(
						Math.abs(rpassPrec.differenzaArrivo) > Math.abs(rpassPrec2.differenzaPartenza) ? passPrec : passPrec2));
		}
		
		return rpFiltrato;
	}
	

	public List<OrarioTreno> getTreniSuBinarioTraOrari(Integer idBinario, Integer giornata, Integer orarioInizio, Integer orarioFine) throws Exception {
		if (!mapBinarioCircolato.containsKey(idBinario))
			return new LinkedList<OrarioTreno>();
		
		DatiElementoCircolato dpc = mapBinarioCircolato.get(idBinario);
		return dpc.getTreniGiornataTraOrari(giornata, orarioInizio, orarioFine);
	}
	
	
	
	
	/**
	 * Indica i treni che percorrono un arco in certe ore (quelle indicate come parametri d'ingresso)
	 * @param idArco ID dell'arco di cui si vogliono conoscere i treni che lo utilizzano
	 * @param giornata Giornata in cui trovare i passaggi
	 * @param orarioInizio Ora di inizio dell'intervallo (oppure null per non mettere limiti iniziali)
	 * @param orarioFine Ora di fine dell'intervallo (oppure null per non mettere limiti di tempo finale)
	 * @param partenza Insieme dei treni i cui orari sono cercati (se true, i treni in partenza dall'arco, se false
	 * i treni in arrivo da esso)
	 * @return Lista degli orari dei treni che percorrono l'arco
	 * nell'intervallo di tempo indicato
	 * @throws Exception Lanciata in caso di problemi
	 */
	public List<OrarioTreno> getTreniSuArcoTraOrari(Integer idArco, Integer giornata, Integer orarioInizio, Integer orarioFine, Boolean partenza) throws Exception {
		if (!mapArcoCircolato.containsKey(idArco))
			return new LinkedList<OrarioTreno>();
		
		DatiElementoCircolato dpc = mapArcoCircolato.get(idArco);
		return dpc.getTreniGiornataOrarioInizioFineTraOrari(giornata, orarioInizio, orarioFine, partenza);
	}

		
	/**
	 * Restituisce gli orari dei treni circolanti in un arco in una data giornata
	 * @param idArco ID dell'arco
	 * @param giornata Giornata in cui si cerca l'arco a cui sono assegnati i treni
	 * @return Lista degli orari dei treni assegnati a quell'arco in quella giornata
	 * @throws Exception In caso di errori
	 */
	public List<OrarioTreno> getTreniSuArco(Integer idArco, Integer giornata) throws Exception {
		return getTreniSuArcoTraOrari(idArco, giornata, null, null, null);
	}
}
