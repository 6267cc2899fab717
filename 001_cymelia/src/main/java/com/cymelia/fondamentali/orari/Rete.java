package com.cymelia.fondamentali.orari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.TrattaSenzaIncroci;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCorridoio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rete utilizzata per l'implementazione di pathfinding e per il calcolo della propagazione dei ritardi.
 */
public class Rete {
	
	/*
	 *       DATI
	 */
	
	/*
	 * Map<IDLocalita,Itinerari della stazione>
	 */
	private Map<Integer,List<DatiItinerarioStazione>> mapItinerariLocalita;
	/**
	 * Lazily filled cache; a locality whose station matrices are absent is stored with a null
	 * value so the lookup is not repeated.
	 */
	private Map<Integer,MatriceBinariStazione> mapMatriceBinariStazione;
	/**
	 * Locality id to every arc that starts or ends there; arcs are listed under both their
	 * endpoints.
	 */
	private Map<Integer,Set<Integer>> mapLocalitaArchi;
	private InterfacciaOrario io;
	private TrenoBase tb;
	
	/**
	 * The maps are built here from the current infrastructure of io; later infrastructure changes
	 * are seen only after refresh().
	 */
	public Rete(InterfacciaOrario io,TrenoBase tb) {
		this.io = io;
		this.tb = tb;
		initialize();
	}
	
	/**
	 * Inizializziamo i dati (mappe)
	 */
	private void initialize() {
		// Must be reset before itineraries are computed, because calculateMapItinerariLocalita
		// reads station matrices through getBinarioArchiLocalita and would otherwise reuse
		// matrices from before a refresh.
		mapMatriceBinariStazione = new HashMap<Integer,MatriceBinariStazione>();
		mapItinerariLocalita = calculateMapItinerariLocalita();
		creaMapLocalitaArchi();
	}
	
	private Map<Integer,IDatiCorridoio> getMapDatiCorridoi(){
		return io.getInfrastruttura().mapCorridoi();
	}
	
	/**
	 * Calcola la mappa contenente gli itinerari di ogni stazione
	 */
	private Map<Integer, List<DatiItinerarioStazione>> calculateMapItinerariLocalita() {
		// Every locality gets an entry, possibly an empty list, so callers see no missing keys for
		// known localities.
		Map<Integer,List<DatiItinerarioStazione>> tempMap = new HashMap<Integer, List<DatiItinerarioStazione>>();
		for (Integer idLoc : io.getInfrastruttura().mapLocalita().keySet()) {
			List<DatiItinerarioStazione> disList = new ArrayList<DatiItinerarioStazione>();
			Map<Integer, DatiArcoLocalita> datiArcoLocalita = io.getInfrastruttura().getDatiArcoLocalitaLegacy(idLoc);
			
			if (datiArcoLocalita != null) {
				List<DatiArcoLocalita> dalList = new LinkedList<DatiArcoLocalita>(datiArcoLocalita.values());
				// Sorting fixes the order of the pairs, and so the order of itineraries in each
				// list, using the natural ordering of DatiArcoLocalita.
				Collections.sort(dalList);
				// Each unordered pair of arcs at the locality is tried once; with n arcs that is
				// n*(n-1)/2 matrix lookups, e.g. 4 arcs give 6.
				for (int i = 0; i < dalList.size(); i++) {
					for (int j = i + 1; j < dalList.size(); j++) {
						DatiArcoLocalita dal1 = dalList.get(i);
						DatiArcoLocalita dal2 = dalList.get(j);
						Integer idBinario = getBinarioArchiLocalita(idLoc, dal1.idArco, dal2.idArco);
						// A pair yields two itineraries, one per arc, both on the same platform;
						// an arc can appear in several itineraries, once per platform it reaches.
						if (idBinario != null) {
							DatiItinerarioStazione dis1 = new DatiItinerarioStazione();
							dis1.idArco = dal1.idArco;
							dis1.idBinarioStazione = idBinario;
							dis1.posizione = dal1.posizione;
							dis1.leftSide = (dal1.lato == DatiArcoLocalita.LatoStazione.S);
							DatiItinerarioStazione dis2 = new DatiItinerarioStazione();
							dis2.idArco = dal2.idArco;
							dis2.idBinarioStazione = idBinario;
							dis2.posizione = dal2.posizione;
							dis2.leftSide = (dal2.lato == DatiArcoLocalita.LatoStazione.S);
							disList.add(dis1);
							disList.add(dis2);
						}
					}
				}
			}
			tempMap.put(idLoc, disList);
		}
		return tempMap;
	}
	
	/**
	 * Restituisce l'insieme degli itinerari di ogni stazione incompatibili tra di loro
	 */
	Set<ItinerariStazioneCompatibili> getItinerariStazioneIncompatibili() {
		// Built fresh on every call from the current itineraries; nothing here is cached.
		Set<ItinerariStazioneCompatibili> iscSet = new HashSet<ItinerariStazioneCompatibili>();
		for(Integer idLoc : mapItinerariLocalita.keySet()) {
			Map<Integer,DatiBinario> binariStazione = io.getInfrastruttura().getBinariStazione(idLoc);
			// Pairs of itineraries are compared only within the same locality.
			for (int i = 0; i < mapItinerariLocalita.get(idLoc).size(); i++) {
				for (int j = i + 1; j < mapItinerariLocalita.get(idLoc).size(); j++) {
					DatiItinerarioStazione dis1 = mapItinerariLocalita.get(idLoc).get(i);
					DatiItinerarioStazione dis2 = mapItinerariLocalita.get(idLoc).get(j);
					DatiBinario db1 = binariStazione.get(dis1.idBinarioStazione);
					DatiBinario db2 = binariStazione.get(dis2.idBinarioStazione);
					if (db1 != null && db2 != null) {
						// On the same side, two itineraries conflict when they share the arc
						// position or the platform position, or when their order by arc position
						// is the reverse of their order by platform position, which means the
						// routes cross.
						if (dis1.leftSide == dis2.leftSide) {  // Concorde lato
							if (dis1.posizione == dis2.posizione ||
									db1.posizione == db2.posizione ||
									(dis1.posizione < dis2.posizione) != (db1.posizione < db2.posizione)) {
								iscSet.add(new ItinerariStazioneCompatibili(dis1, dis2, false));								
							}
						} else {  //Discorde Lato
							if (db1.posizione == db2.posizione) {
								iscSet.add(new ItinerariStazioneCompatibili(dis1, dis2, false));																
							}
						}
					}
				}
			}
		}
		return iscSet;
	}
	
	/**
	 * Refresh dei dati della rete
	 */
	public void refresh() {
		this.initialize();
	}
	
	/**
	 * Crea la mappa delle relazioni tra località e archi
	 */
	private void creaMapLocalitaArchi() {
		// Arcs with a null origin or destination are indexed only under the endpoint that is
		// present.
		mapLocalitaArchi = new HashMap<Integer, Set<Integer>>();
		
		for (Integer idArco : io.getInfrastruttura().mapArchi().keySet()) {
			Integer idDest = io.getInfrastruttura().mapArchi().get(idArco).idLocalitaDestinazione;
			Integer idProv = io.getInfrastruttura().mapArchi().get(idArco).idLocalitaProvenienza;
			if (idDest != null) {
				if (!mapLocalitaArchi.containsKey(idDest))
					mapLocalitaArchi.put(idDest, new HashSet<Integer>());
				mapLocalitaArchi.get(idDest).add(idArco);
			}
			if (idProv != null) {
				if (!mapLocalitaArchi.containsKey(idProv))
					mapLocalitaArchi.put(idProv, new HashSet<Integer>());
				mapLocalitaArchi.get(idProv).add(idArco);
			}
		}
	}
	
	/**
	 * Restituisce i dati dell'arco rappresentato da idArco
	 */
	public DatiArco getDatiArco(Integer idArco) {
		// Returns null for unknown arcs, and callers such as getIdArcoDirezioneOpposta dereference
		// the result.
		if (!io.getInfrastruttura().mapArchi().containsKey(idArco)) {
			return null;
		}
		return io.getInfrastruttura().mapArchi().get(idArco);
	}
	
	/**
	 * Verifica se un arco e' semplice binario
	 * @param idArco Arco da valutare 
	 * @return Vero se l'arco e' a binario semplice
	 */
	public boolean isArcoSempliceBinario(Integer idArco) {
		if (!io.getInfrastruttura().mapArchi().containsKey(idArco)) {
			return false;
		}
		return io.getInfrastruttura().mapArchi().get(idArco).getTipo().isFSB();
	}
	
	/**
	 * @param idArco Arco per cui calcolare arco in direzione opposta
	 * @return Id dell'arco in direzione opposta
	 */
	Integer getIdArcoDirezioneOpposta(Integer idArco) {	
		// Takes the first arc, in the key order of the arc map, that runs from this arc's
		// destination to its origin; returns null when none exists.
		Integer idProvenienza = getDatiArco(idArco).idLocalitaProvenienza;
		Integer idDestinazione = getDatiArco(idArco).idLocalitaDestinazione;
		
		for (Integer idArcoOpposto : io.getInfrastruttura().mapArchi().keySet()) {
			// Ids are compared by value.
			if ((getDatiArco(idArcoOpposto).idLocalitaProvenienza == idDestinazione) && (getDatiArco(idArcoOpposto).idLocalitaDestinazione == idProvenienza)) {
				return idArcoOpposto;
			} 
		}
		
		return null;
	}
	
	/**
	 * Dato un treno, calcola le sequenze di archi monobinario per quel treno
	 * @param idTreno E' l'id del treno di cui calcolare le tratte senza incroci.
	 * @param isIncrocioSuBivioConsentito Vero se si consente l'incrocio di treni su bivio.
	 * @return La lista delle tratte senza incroci per il treno passato.
	 */
	public List<TrattaSenzaIncroci> getTratteBinarioSempliceSenzaIncrociTreno(IDTreno idTreno, boolean isIncrocioSuBivioConsentito) {
		List<TrattaSenzaIncroci> listTratte = new ArrayList<TrattaSenzaIncroci>(); 
		TrattaSenzaIncroci tratta = new TrattaSenzaIncroci();
		
		// The passaggio field of each step is used as an index into this same list to reach the
		// locality at the far end of the arc.
		List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
			
		for (DatiPercorsoLocalita dpl: percorso){
			if (dpl.datiPercorsoArco != null) {
				if (isArcoSempliceBinario(dpl.datiPercorsoArco.idArco)) {
					tratta.allungaTratta(dpl, getIdArcoDirezioneOpposta(dpl.datiPercorsoArco.idArco));
					// A stretch is closed at a station, and also at a junction when meetings there
					// are allowed; the next single-track arc then starts a new stretch.
					if (isStazione(percorso.get(dpl.passaggio).idLocalita) || (isIncrocioSuBivioConsentito && isBivio(percorso.get(dpl.passaggio).idLocalita))) {
						tratta.terminaTratta(percorso.get(dpl.passaggio));
						listTratte.add(tratta);
						tratta = new TrattaSenzaIncroci();
					}
				} else {
					if (!tratta.getTratta().isEmpty()) {
						tratta.terminaTratta(dpl);
						listTratte.add(tratta);
						tratta = new TrattaSenzaIncroci();
					}
				}
			} else {
				if (tratta.getTratta().size() > 0)
					listTratte.add(tratta);
				break;
			}
		}
		
		return listTratte;
	}

	/**
	 * Restituisce le stazioni raggiungibili dalla localita indicata percorrendo gli archi in uscita,
	 * attraversando le localita che non sono stazioni.
	 * @param idLocalita Id della localita da cui cercare le stazioni vicine
	 * @return L'insieme degli id delle stazioni limitrofe
	 */
	public Set<Integer> getStazioniLimitrofe(Integer idLocalita) {
		Set<Integer> stazioniLimitrofe = new HashSet<Integer>();
		// This throws for a locality with no arcs, because the set is null.
		Set<Integer> idArchiSet = mapLocalitaArchi.get(idLocalita);
		Set<Integer> idLocalitaVisitate = new HashSet<Integer>();
		idLocalitaVisitate.add(idLocalita);
		
		for (Integer idArco : idArchiSet) {
			DatiArco da = getDatiArco(idArco);
			// Only arcs leaving the locality are followed.
			if (da.idLocalitaProvenienza == idLocalita)
				stazioniLimitrofe.addAll(getProssimeStazioni(idArco,da.idLocalitaProvenienza,idLocalitaVisitate));
		}
		
		return stazioniLimitrofe;
	}
	
	/**
	 * Depth-first walk; idLocalitaVisitate is shared across the recursion so a locality is
	 * expanded at most once, which stops cycles.
	 */
	private Set<Integer> getProssimeStazioni(Integer idArco, Integer idLocalita, Set<Integer> idLocalitaVisitate) {
		Set<Integer> prossimeStazioni = new HashSet<Integer>();
		if (idArco == null)
			return prossimeStazioni;
		DatiArco da = getDatiArco(idArco);
		if (da == null)
			return prossimeStazioni;
		
		// A station ends the walk along this branch.
		if (io.getInfrastruttura().isStazione(da.idLocalitaDestinazione)) {
			prossimeStazioni.add(da.idLocalitaDestinazione);
			return prossimeStazioni;
		}
		
		Set<Integer> idArchiSet = this.mapLocalitaArchi.get(da.idLocalitaDestinazione);
		if (idArchiSet == null)
			return prossimeStazioni;
		if (idArchiSet.isEmpty())
			return prossimeStazioni;
		
		for (Integer idArcoSucc : idArchiSet) {
			DatiArco daSucc = getDatiArco(idArcoSucc);
			// Only stations reached along the way are added to the result.
			if (daSucc.idLocalitaProvenienza == idLocalita && !idLocalitaVisitate.contains(daSucc.idLocalitaDestinazione)) {
				idLocalitaVisitate.add(daSucc.idLocalitaDestinazione);
				prossimeStazioni.addAll(getProssimeStazioni(idArcoSucc,daSucc.idLocalitaDestinazione,idLocalitaVisitate));
			}
		}
		
		return prossimeStazioni;
	}

	/**
	 * Returns the cached list itself, so changes made by the caller alter the network data.
	 */
	List<DatiItinerarioStazione> getListDatiItinerarioStazione(Integer idLocalita) {
		if (!mapItinerariLocalita.containsKey(idLocalita)) {
			return new ArrayList<DatiItinerarioStazione>();
		}
		return mapItinerariLocalita.get(idLocalita);
	}
	
	public List<DatiItinerarioStazione> getListDatiItinerarioStazione(Integer idLocalita, Integer idArco) {
		List<DatiItinerarioStazione> ldis = new LinkedList<DatiItinerarioStazione>();
		if (!mapItinerariLocalita.containsKey(idLocalita) || idArco == null) {
			return ldis;
		}
		for (DatiItinerarioStazione dis : mapItinerariLocalita.get(idLocalita)) {
			if (idArco.equals(dis.idArco)) {
				ldis.add(dis);
			}
		}
		return ldis;
	}
	
	MatriceBinariStazione getMatriceBinariStazione(Integer idLocalita) {
		// containsKey instead of a null test lets a cached null mean the matrices are absent.
		if (!mapMatriceBinariStazione.containsKey(idLocalita)) {
			MatriciStazione matriciStazione = io.getInfrastruttura().getMatriciStazione(idLocalita);
			if (matriciStazione == null) {
				mapMatriceBinariStazione.put(idLocalita, null);
				return null;
			}
			MatriceBinariStazione matriceBinari = new MatriceBinariStazione(matriciStazione);
			mapMatriceBinariStazione.put(idLocalita, matriceBinari);
		}
		return mapMatriceBinariStazione.get(idLocalita);
	}	
	
	public Integer getBinarioArchiLocalita(Integer idLocalita, Integer idArcoIn, Integer idArcoOut) {
		MatriceBinariStazione matriceBinari = getMatriceBinariStazione(idLocalita);
		if (matriceBinari == null) {
			return null;
		}
		return matriceBinari.getBinarioArchi(idArcoIn, idArcoOut);
	}
	
	public DatiItinerarioStazione getItinerario(Integer idLocalita, Integer idArco, Integer idBinario) {
		if (idLocalita == null || idArco == null || idBinario == null) {
			return null;
		}
		if (!mapItinerariLocalita.containsKey(idLocalita)) {
			return null;
		}
		for (DatiItinerarioStazione dis : mapItinerariLocalita.get(idLocalita)) {
			if (idArco.equals(dis.idArco) && idBinario.equals(dis.idBinarioStazione)) {
				return dis;
			}
		}
		return null;
	}

	public boolean isStazione(int idLocalita) {
		return io.getInfrastruttura().isStazione(idLocalita);
	}
	public boolean isBivio(int idLocalita) {
		return io.getInfrastruttura().isBivio(idLocalita);
	}
	public boolean isFermata(int idLocalita) {
		return io.getInfrastruttura().isFermata(idLocalita);
	}

	public Set<Integer> getArchiTraLocalita(int idLocalitaProv,int idLocalitaDest) {
		if (!mapLocalitaArchi.containsKey(idLocalitaProv)) {
			return null;
		}
		Set<Integer> archi = new HashSet<Integer>();
		for (Integer idArco : mapLocalitaArchi.get(idLocalitaProv)) {
			if (idArco != null) {
				if (io.getInfrastruttura().mapArchi().containsKey(idArco)) {
					DatiArco da = io.getInfrastruttura().mapArchi().get(idArco);
					if (da.idLocalitaDestinazione == idLocalitaDest) {
						archi.add(idArco);
					}
				}	
			}
		}
		return archi;
	}
	
	public Map<Integer,List<Integer>> getPosizioneArchiCorridoio(int idCorridoio) {
		//La chiave è l'id di un arco. Gli archi sono in posizioni diverse sul corridoio identificato da idCorridoio. 
		//Non dovrebbero mai essere nella stessa posizione. Ma va gestita anche questa eventualità. 
		//I valori nella mappa sono le posizioni in cui l'arco compare nel corridoio, indicate con un intero.
		Map<Integer,List<Integer>> mapArchiCorr = new HashMap<Integer,List<Integer>>();
		// Positions are 1-based in corridor order; an arc that appears twice gets both positions.
		int i = 1;
		for (DatiCorridoioArco dca : getMapDatiCorridoi().get(idCorridoio).getDatiCorridoioArchi()) {
			if (!mapArchiCorr.containsKey(dca.idArco)) {
				mapArchiCorr.put(dca.idArco,new LinkedList<Integer>());
			} 
			mapArchiCorr.get(dca.idArco).add(i);
			i++;
		}
		if(!mapArchiCorr.isEmpty()) {
			// The null key holds one value equal to the map size after it is inserted, i.e.
			// distinct arcs plus one; with arcs A,B,A it holds 3.
			mapArchiCorr.put(null, new LinkedList<Integer>());
			mapArchiCorr.get(null).add(mapArchiCorr.size());
		}
		return mapArchiCorr;
	}
	
	public Map<Integer,List<Integer>> getPosizioneArchiCorridoioInverso(int idCorridoio) {
		//La chiave è l'id di un arco. Gli archi sono in posizioni diverse sul corridoio identificato da idCorridoio. 
		//Non dovrebbero mai essere nella stessa posizione. Ma va gestita anche questa eventualità. 
		//I valori nella mappa sono le posizioni in cui l'arco compare nel corridoio, indicate con un intero.
		Map<Integer,List<Integer>> mapArchiCorr = new HashMap<Integer,List<Integer>>();
		int i = 1;
		// Same as getPosizioneArchiCorridoio but keyed by the inverse arc of each corridor entry.
		for (DatiCorridoioArco dca : getMapDatiCorridoi().get(idCorridoio).getDatiCorridoioArchi()) {
			if (!mapArchiCorr.containsKey(dca.idArcoInverso)) {
				mapArchiCorr.put(dca.idArcoInverso,new LinkedList<Integer>());
			} 
			mapArchiCorr.get(dca.idArcoInverso).add(i);
			i++;
		}
		if(!mapArchiCorr.isEmpty()) {
			mapArchiCorr.put(null, new LinkedList<Integer>());
			mapArchiCorr.get(null).add(mapArchiCorr.size());
		}
		return mapArchiCorr;
	}
	
	public List<DatiCorridoioArco> getDatiArchiCorridoio(int idCorridoio) {
		return getMapDatiCorridoi().containsKey(idCorridoio)?
				getMapDatiCorridoi().get(idCorridoio).getDatiCorridoioArchi() 
				: new ArrayList<DatiCorridoioArco>();
	}
	
	public Map<Integer, Set<Integer>> getMapCorridoiSetArchi() {
		Map<Integer, Set<Integer>> mapCorridoioArchi = new HashMap<Integer, Set<Integer>>();
		// Each corridor set holds both directions of its arcs.
		for (IDatiCorridoio dc: getMapDatiCorridoi().values()) {
			mapCorridoioArchi.put(dc.getID(), new HashSet<Integer>());
			for (DatiCorridoioArco dca: dc.getDatiCorridoioArchi()) {
				mapCorridoioArchi.get(dc.getID()).add(dca.idArco);
				mapCorridoioArchi.get(dc.getID()).add(dca.idArcoInverso);
			}
		}
		return mapCorridoioArchi;
	}
}
