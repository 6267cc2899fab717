package com.cymelia.motoreOrario.helper;

import com.google.common.base.Preconditions;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

/**
 * Classe di utilità per modificare il percorso di un treno.
 */
public class UtilitaModificaPercorsoTreno {

	/**
	 * Mappa di appoggio contenente, per ogni località, gli archi entranti in essa
	 */
	private Map<Integer, Set<DatiArco>> mapLocalitaArchiEntranti;

	/**
	 * Mappa di appoggio contenente, per ogni linea, la mappa che consente di conoscere a che progressivo corrisponde la partenza da una determinata località.<br>
	 * <code>mapLineaProgressivaLocalita.get(idLinea).get(progressivo)</code> restituisce l'id della località da cui parte il progressivo.<br>
	 * Per il progressivo successivo a quello presente in archi si prende la destinazione.
	 */
	private Map<Integer, Map<Integer, Integer>> mapLineaProgressivaLocalita;

	/**
	 * Mappa di appoggio contenente, per ogni linea, quali progressivi corrispondono alla partenza da una determinata località<br>
	 * <code>mapLineaLocalitaProgressiva.get(idLinea).get(idLocalita)</code> restituisce il progressivo che corrisponde alla partenza da quella località
	 */
	private Map<Integer, Map<Integer, Integer>> mapLineaLocalitaProgressiva;

	/**
	 * Mappa di appoggio contenente i percorsi necessari a collegare due stazioni appartenenti alla stessa linea lungo il verso di percorrenza.<br>
	 * Per percorso necessario a collegare due stazioni si intende l'ordinamento crescente dei progressivi con inizio dal progressivo della stazione di partenza fino
	 * al progressivo della stazione di arrivo (esclusa)<br>
	 * <code>mapLineeProgressivaArchiDiretti.get(idLinea)</code> contiene le coppie progressivo - arco
	 */
	private Map<Integer, TreeMap<Integer, DatiArco>> mapLineeProgressivaArchiDiretti;

	/**
	 * Mappa di appoggio contenente i percorsi necessari a collegare due stazioni appartenenti alla stessa linea in verso di percorrenza opposto rispetto
	 * a quello di progressivo.<br>
	 * Per percorso necessario a collegare due stazioni si intende l'ordinamento decrescente dei progressivi con inizio dal progressivo della stazione di partenza-1 fino
	 * al progressivo della stazione di arrivo.<br>
	 * <code>mapLineeProgressivaArchiInversi.get(idLinea)</code> contiene le coppie progressivo - arco
	 */
	private Map<Integer, TreeMap<Integer, DatiArco>> mapLineeProgressivaArchiInversi;

	/**
	 * Mappa di appoggio la cui chiave è l'id di una località e il cui valore è l'id del gruppo di località fra loro collegate
	 */
	private Map<Integer, Integer> mapLocalitaGruppo;

	/**
	 * Interfaccia di accesso all'orario su cui si sta lavorando
	 */
	private final InterfacciaOrario interfacciaOrario;

	/**
	 * Mappa di appoggio la cui chiave è l'id di un arco e il cui valore è l'id dell'arco opposto (in verso) a quello impostato come chiave.
	 */
	private HashMap<Integer, Integer> mapArchiAntiparalleli;

	/**
	 * Limite al numero di località esplorabili in un percorso durante {@link #trovaPercorso(Set, int, TipoPesi, Set)}.
	 * <p>
	 * Impostare un valore limite alto potrebbe avere ripercussioni sulle prestazioni.
	 * Impostare un valore limite basso può impedire di trovare percorsi (anche se esistenti) composti da un numero elevato di archi.
	 *
	 * @see #getLimiteProlungamentoDefault()
	 */
	private final int limiteProlungamento;

	/**
	 * Limite al numero di percorsi alternativi esplorabili durante {@link #trovaPercorso(Set, int, TipoPesi, Set)}.
	 * Se viene superato si arresta la ricerca di un percorso.
	 */
	private final int limiteAlternativePercorso;

	/**
	 * Valore di default del {@link #limiteProlungamento}
	 */
	private static final int LIMITE_PROLUNGAMENTO_DEFAULT = 15;

	/**
	 * Valore di default del {@link #limiteAlternativePercorso}
	 */
	private static final int LIMITE_ALTERNATIVE_PERCORSO_DEFAULT = 20_000;

	/**
	 * Enumeration contenente i risultati possibili di un prolungamento di percorso
	 */
	public enum Risultato {
		/**
		 * Prolungamento riuscito
		 */
		OK,

		/**
		 * Prolungamento non riuscito: la località è già stata attraversata dal treno
		 */
		LOCALITA_GIA_ATTRAVERSATA,

		/**
		 * Errore nei dati: il percorso è vuoto
		 */
		PERCORSO_VUOTO,

		/**
		 * Percorso non trovato
		 */
		PERCORSO_NON_TROVATO,

		/**
		 * Località non raggiungibile
		 */
		LOCALITA_NON_RAGGIUNGIBILE
	}

	/**
	 * Enumeration descrivente i criteri possibili per un pesatura del percorso
	 */
	public enum TipoPesi {
		/**
		 * Algoritmo ottimizzato in base al numero di archi attraversati
		 */
		NUMERO_ARCHI_ATTRAVERSATI,

		/**
		 * Algoritmo ottimizzato in base alla distanza effettivamente percorsa
		 */
		DISTANZA_PERCORSA
	}

	/**
	 * Crea un nuovo oggetto <code>UtilitaModificaPercorsoTreno</code>
	 * @param	interfacciaOrario	l'interfaccia orario su cui effettuare i calcoli.
	 * 								Tipicamente l'interfaccia è quella che contiene il treno di cui si vuole modificare il percorso.
	 */
	public UtilitaModificaPercorsoTreno(InterfacciaOrario interfacciaOrario) {
		this(interfacciaOrario, LIMITE_PROLUNGAMENTO_DEFAULT, LIMITE_ALTERNATIVE_PERCORSO_DEFAULT);
	}

	/**
	 * Crea un nuovo oggetto <code>UtilitaModificaPercorsoTreno</code>
	 * @param interfacciaOrario		l'interfaccia orario su cui effettuare i calcoli.
	 * 								Tipicamente l'interfaccia è quella che contiene il treno di cui si vuole modificare il percorso.
	 * @param limiteProlungamento	il limite al numero di località esplorabili durante il prolungamento del percorso.
	 */
	public UtilitaModificaPercorsoTreno(InterfacciaOrario interfacciaOrario, int limiteProlungamento) {
		this(interfacciaOrario, limiteProlungamento, LIMITE_ALTERNATIVE_PERCORSO_DEFAULT);
	}


	public UtilitaModificaPercorsoTreno(InterfacciaOrario interfacciaOrario, int limiteProlungamento, int limiteAlternativePercorso) {
		this.interfacciaOrario = Objects.requireNonNull(interfacciaOrario);
		this.limiteProlungamento = limiteProlungamento;
		this.limiteAlternativePercorso = limiteAlternativePercorso;
		precalcolaMappe();
	}

	/**
	 * @return il limite di default al numero di località esplorabili durante il prolungamento del percorso.
	 * @see #limiteProlungamento
	 */
	public static int getLimiteProlungamentoDefault() {
		return LIMITE_PROLUNGAMENTO_DEFAULT;
	}

	/**
	 * Questo metodo permette di conoscere il percorso più efficiente (in base al tipo dei pesi) che collega 2 località.
	 * @param interfaccia	L'interfaccia che contiene le informazioni sulle località
	 * @param idLocalitaSrc	Id della località da cui far partire il percorso
	 * @param idLocalitaDst	Id della località a cui far arrivare il percorso
	 * @param pesi			come pesare gli archi (numero di archi attraversati oppure distanza percorsa)
	 * @param mapArchi		mappa degli archi da considerare
	 * @return il percorso ottimale da seguire per arrivare da src a dst (esclusa src), oppure {@code null} se dst non è raggiungibile
	 */
	public static LinkedList<Integer> getPathMinimo(InterfacciaOrario interfaccia, int idLocalitaSrc, int idLocalitaDst
			, TipoPesi pesi, Map<Integer, DatiArco> mapArchi) {
		// Outgoing arcs are grouped by origin locality so the search can expand a locality in one
		// lookup; arcs sharing an origin end up in the same set.
		Map<Integer,Set<DatiArco>> mapLocalitaArchiUscenti = new HashMap<>();
		DatiArco da;
		for(DatiArco idArco : mapArchi.values()){
			da = idArco;
			if(!mapLocalitaArchiUscenti.containsKey(da.idLocalitaProvenienza)){
				mapLocalitaArchiUscenti.put(da.idLocalitaProvenienza, new HashSet<>());
			}
			mapLocalitaArchiUscenti.get(da.idLocalitaProvenienza).add(da);
		}
		return getPathMinimo(idLocalitaSrc, idLocalitaDst, pesi, mapLocalitaArchiUscenti);
	}

	/**
	 * Questo metodo permette di conoscere il percorso più efficiente (in base al tipo dei pesi) che collega 2 località.
	 * @param idLocalitaSrc		Id della località da cui far partire il percorso
	 * @param idLocalitaDst		Id della località a cui far arrivare il percorso
	 * @param pesi				come pesare gli archi (numero di archi attraversati oppure distanza percorsa)
	 * @param mapLocalitaArchiUscenti	mappa di archi uscenti
	 * @return il percorso ottimale da seguire per arrivare da src a dst (esclusa src), oppure {@code null} se dst non è raggiungibile
	 */
	private static LinkedList<Integer> getPathMinimo(int idLocalitaSrc, int idLocalitaDst, TipoPesi pesi, Map<Integer, Set<DatiArco>> mapLocalitaArchiUscenti){
		// The predecessor map never contains the source, since no path can improve on its distance
		// of zero with non-negative weights. So a destination equal to the source returns null.
		Map<Integer,Integer> mapPrecedenze = computaPaths(idLocalitaSrc, pesi, mapLocalitaArchiUscenti);
		if(!mapPrecedenze.containsKey(idLocalitaDst)){
			return null;
		}
		LinkedList<Integer> res = new LinkedList<>();
		res.addFirst(idLocalitaDst);
		int idLocalitaPrecedente = 0;
		// Walks the predecessors back from the destination until it reaches the source. For
		// example, with predecessors {3→2, 2→1}, source 1 and destination 3, the list grows [3],
		// [2,3], [1,2,3].
		do{
			idLocalitaPrecedente = mapPrecedenze.get(idLocalitaDst);
			res.addFirst(idLocalitaPrecedente);
			idLocalitaDst = idLocalitaPrecedente;
		}
		while(idLocalitaPrecedente!=idLocalitaSrc);
		// Drops the source, so the example above returns [2,3].
		res.removeFirst();
		return res;

	}

	/**
	 * Calcolo dei cammini minimi a sorgente singola (Dijkstra)
	 * @param idLocalitaSrc		Id della località da cui far partire il percorso
	 * @param pesi				come pesare gli archi (numero di archi attraversati oppure distanza percorsa)
	 * @param mapLocalitaArchiUscenti	Mappa contenente, per ogni localita, gli archi uscenti
	 * @return Mappa la cui chiave è l'id di una località e il cui valore è l'id della località precedente nel percorso minimo a partire da <i>idLocalitaSrc</i>
	 */
	private static Map<Integer ,Integer> computaPaths(int idLocalitaSrc, TipoPesi pesi, Map<Integer,Set<DatiArco>> mapLocalitaArchiUscenti){
		// Distances are kept apart from the queue; a locality missing from mapDistanze counts as
		// infinitely far away.
		Map<Integer,Integer> mapPrecedenze = new HashMap<>();
		Map<Integer,Double> mapDistanze = new HashMap<>();
		mapDistanze.put(idLocalitaSrc, 0.0);
		// The queue orders localities by their natural Integer order, not by distance. A locality
		// can therefore be taken out before its best distance is known. This is why it is queued
		// again whenever its distance improves.
		PriorityQueue<Integer> codaLocalita = new PriorityQueue<>();
		codaLocalita.add(idLocalitaSrc);
		while(!codaLocalita.isEmpty()){
			Integer idLocalita = codaLocalita.poll();
			for(DatiArco da : mapLocalitaArchiUscenti.getOrDefault(idLocalita,Collections.emptySet())){
				Integer idLocalita2 = da.idLocalitaDestinazione;
				double weight;
				// With NUMERO_ARCHI_ATTRAVERSATI every arc costs 1, so the result is the path with
				// the fewest arcs. With DISTANZA_PERCORSA each arc costs its length.
				switch (pesi) {
					case NUMERO_ARCHI_ATTRAVERSATI :
						weight = 1;
						break;
					case DISTANZA_PERCORSA:
						weight = da.lunghezza;
						break;
					default:
						weight = 1;
				}
				double nuovaDistanza = mapDistanze.get(idLocalita)+ weight;
				if(nuovaDistanza < mapDistanze.getOrDefault(idLocalita2,Double.POSITIVE_INFINITY)){
					// The locality is removed before it is re-added, so it sits in the queue at
					// most once at a time.
					codaLocalita.remove(idLocalita2);
					mapDistanze.put(idLocalita2, nuovaDistanza);
					// Only strictly shorter distances replace the predecessor. Among equal paths,
					// the first one found is kept.
					mapPrecedenze.put(idLocalita2, idLocalita);
					codaLocalita.add(idLocalita2);
				}

			}
		}
		return mapPrecedenze;
	}

	/**
	 * Precalcola le mappe di appoggio.
	 * <p>
	 * Le mappe dei progressivi di linea sono delle {@link TreeMap} per mantenere i progressivi in ordine.<br>
	 * Questo pre-calcolo delle mappe consente di effettuare l'operazione una sola volta, a fronte di un maggior utilizzo della memoria.
	 */
	private void precalcolaMappe() {
		mapLocalitaArchiEntranti = new HashMap<>();
		mapLineaProgressivaLocalita = new HashMap<>();
		mapLineaLocalitaProgressiva = new HashMap<>();
		mapLineeProgressivaArchiDiretti = new HashMap<>();
		mapLineeProgressivaArchiInversi = new HashMap<>();
		mapArchiAntiparalleli = new HashMap<>();
		// Arcs without a line are still indexed as incoming arcs, so the path search can use them.
		// They are left out of every line map.
		for(DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()){
			if(!mapLocalitaArchiEntranti.containsKey(da.idLocalitaDestinazione)){
				mapLocalitaArchiEntranti.put(da.idLocalitaDestinazione, new HashSet<>());
			}
			mapLocalitaArchiEntranti.get(da.idLocalitaDestinazione).add(da);
			if(da.idLinea == null) {
				continue;
			}
			if(!mapLineaProgressivaLocalita.containsKey(da.idLinea)){
				mapLineaProgressivaLocalita.put(da.idLinea, new HashMap<>());
			}
			if(!mapLineaLocalitaProgressiva.containsKey(da.idLinea)){
				mapLineaLocalitaProgressiva.put(da.idLinea, new HashMap<>());
			}
			// Only DN/DC arcs define the progressive to locality mapping. IN/IC arcs are stored
			// only by their progressive, and getListaArchiLinea reads them against the
			// progressives that the direct arcs set.
			switch (da.usoArco) {
				case DN:
				case DC:
					if(!mapLineeProgressivaArchiDiretti.containsKey(da.idLinea)){
						mapLineeProgressivaArchiDiretti.put(da.idLinea, new TreeMap<>());
					}
					mapLineeProgressivaArchiDiretti.get(da.idLinea).put(da.progressivo, da);
					// A direct arc with progressive 4 from A to B maps 4→A and 5→B, and A→4 and
					// B→5. The next arc, with progressive 5, starts from B, so consecutive arcs
					// chain together.
					mapLineaProgressivaLocalita.get(da.idLinea).put(da.progressivo, da.idLocalitaProvenienza);
					mapLineaProgressivaLocalita.get(da.idLinea).put(da.progressivo+1, da.idLocalitaDestinazione);
					mapLineaLocalitaProgressiva.get(da.idLinea).put(da.idLocalitaProvenienza, da.progressivo);
					mapLineaLocalitaProgressiva.get(da.idLinea).put(da.idLocalitaDestinazione, da.progressivo+1);
					break;
				case IN:
				case IC:
					if(!mapLineeProgressivaArchiInversi.containsKey(da.idLinea)){
						mapLineeProgressivaArchiInversi.put(da.idLinea, new TreeMap<>());
					}
					// An inverse arc stored under progressive k is the one covering the stretch
					// between the localities at k+1 and k. getListaArchiLinea relies on this when
					// it walks from p1-1 down to p2.
					mapLineeProgressivaArchiInversi.get(da.idLinea).put(da.progressivo, da);
					break;
				default:
					break;
			}
		}

		for(DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()){
			// Arcs already paired as the second member of an earlier pair are skipped, so each
			// pair is recorded once in both directions.
			if(mapArchiAntiparalleli.containsKey(da.idArco)){
				continue;
			}
			// An antiparallel arc must enter this arc's origin and leave from its destination, so
			// only the arcs entering the origin are candidates.
			Set<DatiArco> archiAntiparalleliCandidati = mapLocalitaArchiEntranti.get(da.idLocalitaProvenienza);
			if(archiAntiparalleliCandidati != null){
				// On a line, the reverse arc is the first candidate on the same line. Without a
				// line, it is the first candidate with the same length. Arcs that match neither
				// way get no entry.
				if(da.idLinea != null){
					for(DatiArco da2 : archiAntiparalleliCandidati){
						if(da2.idLocalitaProvenienza == da.idLocalitaDestinazione && da.idLinea.equals(da2.idLinea)){
							mapArchiAntiparalleli.put(da.idArco, da2.idArco);
							mapArchiAntiparalleli.put(da2.idArco, da.idArco);
							break;
						}
					}
				}else{
					for(DatiArco da2 : archiAntiparalleliCandidati){
						if(da2.idLocalitaProvenienza == da.idLocalitaDestinazione && da.lunghezza == da2.lunghezza){
							mapArchiAntiparalleli.put(da.idArco, da2.idArco);
							mapArchiAntiparalleli.put(da2.idArco, da.idArco);
							break;
						}
					}
				}
			}
		}



		// Group ids start at 1 and are given out in the order arcs are visited. They only serve to
		// compare membership.
		int idNuovoGruppo =0;
		mapLocalitaGruppo = new HashMap<>();
		Map<Integer, Set<Integer>> mapGruppiLocalita = new HashMap<>();
		// Builds the connected groups of localities, ignoring the direction of the arcs.
		for(DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()){
			Integer idGruppoSrc = mapLocalitaGruppo.get(da.idLocalitaProvenienza);
			Integer idGruppoDst = mapLocalitaGruppo.get(da.idLocalitaDestinazione);
			Set<Integer> setLocalitaGruppo;
			// Neither end is grouped yet, so the arc starts a new group holding both ends.
			if(idGruppoSrc == null && idGruppoDst == null){
				idNuovoGruppo++;
				mapLocalitaGruppo.put(da.idLocalitaProvenienza, idNuovoGruppo);
				mapLocalitaGruppo.put(da.idLocalitaDestinazione, idNuovoGruppo);
				setLocalitaGruppo = new HashSet<>();
				setLocalitaGruppo.add(da.idLocalitaProvenienza);
				setLocalitaGruppo.add(da.idLocalitaDestinazione);
				mapGruppiLocalita.put(idNuovoGruppo, setLocalitaGruppo);
			}
			// Exactly one end is grouped, so the other end joins that group.
			if(idGruppoSrc == null ^ idGruppoDst == null){
				if(idGruppoSrc != null){
					mapLocalitaGruppo.put(da.idLocalitaDestinazione, idGruppoSrc);
					setLocalitaGruppo = mapGruppiLocalita.get(idGruppoSrc);
					setLocalitaGruppo.add(da.idLocalitaDestinazione);
				}
				if(idGruppoDst != null){
					mapLocalitaGruppo.put(da.idLocalitaProvenienza, idGruppoDst);
					setLocalitaGruppo = mapGruppiLocalita.get(idGruppoDst);
					setLocalitaGruppo.add(da.idLocalitaProvenienza);
				}
			}
			// Both ends are in different groups, so the destination's group is merged into the
			// origin's group. For example, groups 1={A,B} and 2={C,D} joined by arc B→C leave
			// group 1={A,B,C,D}, and group 2 is dropped.
			if(idGruppoSrc!=null && idGruppoDst!=null && idGruppoSrc.intValue() != idGruppoDst.intValue()){
				Set<Integer> setLocalitaGruppoDaEliminare = mapGruppiLocalita.remove(idGruppoDst);
				Set<Integer> setLocalitaGruppoDaTenere = mapGruppiLocalita.get(idGruppoSrc);
				for(int idLoc: setLocalitaGruppoDaEliminare){
					mapLocalitaGruppo.put(idLoc, idGruppoSrc);
				}
				setLocalitaGruppoDaTenere.addAll(setLocalitaGruppoDaEliminare);
			}
		}
	}

	/**
	 * Verifica se le due località appartengono allo stesso gruppo di località fra loro collegate
	 *
	 * @param idLocalitaSrc	Identificativo della località di partenza
	 * @param idLocalitaDst	Identificativo della località di arrivo
	 * @return <code>true</code> se le località appartengono allo stesso gruppo, altrimenti <code>false</code>
	 */
	private boolean isLocalitaRaggiungibile(int idLocalitaSrc, int idLocalitaDst){
		// Groups ignore arc direction. A true result is needed for a directed route to exist, but
		// it does not guarantee one.
		Integer idGruppoSrc = mapLocalitaGruppo.getOrDefault(idLocalitaSrc, null);
		Integer idGruppoDst = mapLocalitaGruppo.getOrDefault(idLocalitaDst, null);
		// A locality touched by no arc has no group and is never reachable.
		if(idGruppoSrc == null || idGruppoDst == null){
			return false;
		}
		return idGruppoSrc.intValue() == idGruppoDst.intValue();
	}

	/**
	 * Permette di estendere un percorso verso una nuova località.
	 * <p>
	 * Il prolungamento è nullo quando l'ultima località del percorso coincide con quella di arrivo.<br>
	 * {@link #prolungaPercorsoFinoALocalita(List, int, TipoPesi, Integer, boolean)}
	 * @param percorso				<code>List</code> dove inserire la nuova parte di percorso
	 * @param idLocalita			identificativo della località di arrivo
	 * @param tipoPesi 				secondo quale criterio deve essere scelto il percorso (l'algoritmo avrà pesi:
	 *                      <ul>
	 *                      	<li>NUMERO_ARCHI_ATTRAVERSATI</li>
	 *                          <li>DISTANZA_PERCORSA</li>
	 *                      </ul>
	 *                      )
	 * @param preferenzaLinea Se impostato, secondo quale linea dare preferenza per il prolungamento del percorso.
	 * 						  Impostare {@code null} per indicare che non si ha preferenza.
	 * @return Un risultato rappresentante l'esito del prolungamento del percorso.
	 */
	public Risultato prolungaPercorsoFinoALocalita(List<DatiPercorsoLocalita> percorso, int idLocalita, TipoPesi tipoPesi, Integer preferenzaLinea){
		return prolungaPercorsoFinoALocalita(percorso, idLocalita, tipoPesi, preferenzaLinea, false);
	}

	/**
	 * Permette di estendere un percorso verso una nuova località.
	 * <p>
	 * Il prolungamento è nullo quando l'ultima località del percorso coincide con quella di arrivo.<br>
	 * {@link #prolungaPercorsoFinoALocalita(List, int, TipoPesi, Integer)}
	 * @param percorso				<code>List</code> dove inserire la nuova parte di percorso
	 * @param idLocalita			identificativo della località di arrivo
	 * @param tipoPesi 				secondo quale criterio deve essere scelto il percorso (l'algoritmo avrà pesi:
	 *                      <ul>
	 *                      	<li>NUMERO_ARCHI_ATTRAVERSATI</li>
	 *                          <li>DISTANZA_PERCORSA</li>
	 *                      </ul>
	 *                      )
	 * @param preferenzaLinea Se impostato, secondo quale linea dare preferenza per il prolungamento del percorso.
	 * 						Impostare {@code null} per indicare che non si ha preferenza.
	 * 						La preferenza è considerata solo se l'ultima località del percorso appartiene alla linea.
	 * @param strict		Se abilitato si cercano percorsi alternativi finché il prolungamento non comporta un cambio di direzione
	 * 						(vedi {@link #nonCambiaDirezione(InterfacciaOrario, List, List)});
	 * 						se non abilitato si utilizza il primo percorso trovato.
	 * @return				Un risultato rappresentante l'esito del prolungamento del percorso.
	 */
	public Risultato prolungaPercorsoFinoALocalita(List<DatiPercorsoLocalita> percorso, int idLocalita, TipoPesi tipoPesi, Integer preferenzaLinea, boolean strict){
		LinkedList<DatiArco> listaArchiProlungamento;
		if(percorso.isEmpty()){
			return Risultato.PERCORSO_VUOTO;
		}
		// Reaching the locality the route already ends at leaves the route unchanged and counts as
		// success.
		if(percorso.get(percorso.size()-1).idLocalita == idLocalita){
			return Risultato.OK;
		}
		if(!isLocalitaRaggiungibile(percorso.get(percorso.size()-1).idLocalita, idLocalita)){
			return Risultato.LOCALITA_NON_RAGGIUNGIBILE;
		}
		// The line preference applies only when the route's last locality is on that line.
		// Otherwise it is cleared, and only the last locality can start the extension.
		Map<Integer, Integer> localitaProgressiva = preferenzaLinea != null? mapLineaLocalitaProgressiva.get(preferenzaLinea):null;
		Set<Integer> setLocalitaPartenzaValide = new HashSet<>();
		if(localitaProgressiva != null && localitaProgressiva.containsKey(percorso.get(percorso.size()-1).idLocalita)){
			//prolungo sulla linea
			setLocalitaPartenzaValide.addAll(localitaProgressiva.keySet());
		}else{
			preferenzaLinea = null;
			setLocalitaPartenzaValide.add(percorso.get(percorso.size()-1).idLocalita);
		}
		if(!mapLocalitaArchiEntranti.containsKey(idLocalita)){
			return Risultato.PERCORSO_NON_TROVATO; //nessun arco entrante nella localita
		}
		// The destination is not on the preferred line, or there is no preference, so a path is
		// searched.
		if(!setLocalitaPartenzaValide.contains(idLocalita)){
			//prolungo fuori dalla linea
			Set<DatiArco> archiNonValidi = new HashSet<>();
			// When strict is false, the first path found is used even if it reverses direction.
			// When it is true, the first arc of each rejected path is banned and the search runs
			// again, until a path keeps the direction or none is found.
			do{
				LinkedList<DatiArco> listaArchiFuoriLinea = trovaPercorso(setLocalitaPartenzaValide, idLocalita, tipoPesi, archiNonValidi);
				if(listaArchiFuoriLinea == null){
				   return Risultato.PERCORSO_NON_TROVATO;	
				}
				if(listaArchiFuoriLinea.isEmpty()){
					listaArchiProlungamento = getListaArchiLinea(preferenzaLinea, percorso.get(percorso.size()-1).idLocalita, idLocalita);
				}
				else{
					// Line arcs from the route's end up to where the off-line path begins are
					// prepended. getListaArchiLinea returns an empty list when there is no
					// preference, which applies when the path already starts at the route's end.
					listaArchiProlungamento = getListaArchiLinea(preferenzaLinea, percorso.get(percorso.size()-1).idLocalita, listaArchiFuoriLinea.getFirst().idLocalitaProvenienza);
				}
				listaArchiProlungamento.addAll(listaArchiFuoriLinea);
				if(nonCambiaDirezione(interfacciaOrario, percorso, listaArchiProlungamento)){
					break;
				}
				archiNonValidi.add(listaArchiFuoriLinea.getFirst());
			}
			while(strict);
		}else{
			if(preferenzaLinea==null){
				return Risultato.PERCORSO_NON_TROVATO;
			}
			// Both ends lie on the preferred line, so only line arcs are used.
			listaArchiProlungamento = getListaArchiLinea(preferenzaLinea, percorso.get(percorso.size()-1).idLocalita, idLocalita);

		}
		DatiPercorsoLocalita dplPrecedente = percorso.get(percorso.size()-1);

		// New points get consecutive passage numbers following the last point of the route.
		int passaggio = (dplPrecedente.passaggio +1);
		// For each arc, the point it leaves is given that arc, and a new transit point with no
		// times is added at the arc's destination. The last added point ends up with arc data but
		// no arc id.
		for(DatiArco da : listaArchiProlungamento){
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.idLocalita = da.idLocalitaDestinazione;
			dpl.idBinarioPiazzamento = null;
			dpl.idTreno = dplPrecedente.idTreno;
			dpl.oraArrivo = null;
			dpl.oraPartenza = null;
			dpl.orarioInterpolato = true;
			dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			dpl.passaggio = passaggio++;
			dpl.arrivoPubblicato = null;
			dpl.partenzaPubblicata = null;
			if(dplPrecedente.datiPercorsoArco == null) {
				dplPrecedente.datiPercorsoArco = new DatiPercorsoArco();
			}
			dplPrecedente.datiPercorsoArco.idArco = da.idArco;
			dplPrecedente.datiPercorsoArco.passaggio = dplPrecedente.passaggio;
			dpl.datiPercorsoArco = new DatiPercorsoArco();
			// Speeds and service code are carried forward from the point before, so the extension
			// inherits the settings of the last arc already on the route.
			dpl.datiPercorsoArco.setVelocitaImpostazione(dplPrecedente.datiPercorsoArco.getVelocitaImpostazione());
			dpl.datiPercorsoArco.setVelocitaMassima(dplPrecedente.datiPercorsoArco.getVelocitaMassima());
			dpl.datiPercorsoArco.setServiceCode(dplPrecedente.datiPercorsoArco.getServiceCode());
			percorso.add(dpl);
			dplPrecedente = dpl;
		}
		return Risultato.OK;
	}

	/**
	 * Permette di estendere un percorso di famiglia verso una nuova località.<br>
	 * Il prolungamento è nullo quando l'ultima località del percorso coincide con quella di arrivo.
	 *
	 * @param percorso				<code>List</code> dove inserire la nuova parte di percorso
	 * @param idLocalitaDestinazione				identificativo della località di arrivo
	 * @param tipoPesi 				secondo quale criterio deve essere scelto il percorso (l'algoritmo avrà pesi:
	 *                                  <ul>
	 *                                  	<li>NUMERO_ARCHI_ATTRAVERSATI</li>
	 *                                      <li>DISTANZA_PERCORSA</li>
	 *                                  </ul>
	 *                                  )
	 * @param preferenzaLinea Se impostato, secondo quale linea dare preferenza per il prolungamento del percorso.
	 * @return Un risultato rappresentante l'esito del prolungamento del percorso.
	 * @throws IllegalArgumentException se un arco del prolungamento non ha un arco inverso
	 */
	public Risultato prolungaPercorsoFamigliaFinoALocalita(List<DatiFamigliaPercorsoLocalita> percorso, int idLocalitaDestinazione, TipoPesi tipoPesi, Integer preferenzaLinea){
		if(percorso.isEmpty()){
			return Risultato.PERCORSO_VUOTO;
		}
		if(percorso.get(percorso.size()-1).idLocalita == idLocalitaDestinazione){
			return Risultato.OK;
		}
		if(!isLocalitaRaggiungibile(percorso.get(percorso.size() - 1).idLocalita, idLocalitaDestinazione)){
			return Risultato.PERCORSO_NON_TROVATO;
		}
		// The set of localities on the preferred line is used here only to test whether both ends
		// are on that line. It is replaced by the single last locality before any search.
		Set<Integer> setLocalitaPartenzaValide = preferenzaLinea == null ? new HashSet<>(): new HashSet<>(mapLineaLocalitaProgressiva.getOrDefault(preferenzaLinea, Collections.emptyMap()).keySet());
		if(!mapLocalitaArchiEntranti.containsKey(idLocalitaDestinazione)){
			return Risultato.PERCORSO_NON_TROVATO; //nessun arco entrante nella localita
		}
    	LinkedList<DatiArco> listaArchiProlungamento = null;
		// Line arcs are used only when both the current end and the destination are on the
		// preferred line. Every other case searches a path starting from the current end.
		if(setLocalitaPartenzaValide.contains(percorso.get(percorso.size()-1).idLocalita) && setLocalitaPartenzaValide.contains(idLocalitaDestinazione)) {
			//le due località fanno parte entrambe della preferenzaLinea
			listaArchiProlungamento = new LinkedList<>();
			if(preferenzaLinea != null) {
				listaArchiProlungamento = getListaArchiLinea(preferenzaLinea, percorso.get(percorso.size() - 1).idLocalita, idLocalitaDestinazione);
			}
		}else{
			setLocalitaPartenzaValide.clear();
			setLocalitaPartenzaValide.add(percorso.get(percorso.size() - 1).idLocalita);
			LinkedList<DatiArco> listaArchiFuoriLinea = trovaPercorso(setLocalitaPartenzaValide, idLocalitaDestinazione, tipoPesi, Collections.emptySet());
			if(listaArchiFuoriLinea == null){
				return Risultato.PERCORSO_NON_TROVATO;	
			}
			// The search starts from the route's end, so this normally adds no line arcs. The
			// extension is then the path found.
			listaArchiProlungamento = getListaArchiLinea(preferenzaLinea, percorso.get(percorso.size()-1).idLocalita, listaArchiFuoriLinea.getFirst().idLocalitaProvenienza);
			listaArchiProlungamento.addAll(listaArchiFuoriLinea);
		}
		DatiFamigliaPercorsoLocalita dplPrecedente = percorso.get(percorso.size()-1);
		int passaggio = (dplPrecedente.passaggio +1);

		for(DatiArco da : listaArchiProlungamento){
			DatiFamigliaPercorsoLocalita dpl = new DatiFamigliaPercorsoLocalita();
			dpl.idLocalita = da.idLocalitaDestinazione;
			dpl.idFamiglia = dplPrecedente.idFamiglia;
			dpl.oraArrivo = null;
			dpl.oraPartenza = null;
			dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			dpl.passaggio = passaggio++;
			dpl.arrivoPubblicato = null;
			dpl.partenzaPubblicata = null;
			dpl.orarioInterpolato = true;
			String serviceCode = null;
			String serviceCodeInverso = null;
			Integer velocitaImpostazione = null;
			Integer velocitaImpostazioneInversa = null;
			Integer velocitaMassima = null;
			Integer velocitaMassimaInversa = null;
			Integer tempoPercorrenzaMinimo = null;
			Integer tempoPercorrenzaAdd = null;
			Integer tempoPercorrenzaSupp = null;
			Integer tempoPercorrenzaUlt = null;
			// Values from the point's previous arc data are saved before that data is replaced
			// with a new object, and then copied onto it.
			if(dplPrecedente.datiFamigliaPercorsoArco != null) {
				serviceCode = dplPrecedente.datiFamigliaPercorsoArco.getServiceCode();
				serviceCodeInverso = dplPrecedente.datiFamigliaPercorsoArco.getServiceCodeInverso();
				velocitaImpostazione = dplPrecedente.datiFamigliaPercorsoArco.getVelocitaImpostazione();
				velocitaImpostazioneInversa = dplPrecedente.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa();
				velocitaMassima = dplPrecedente.datiFamigliaPercorsoArco.getVelocitaMassima();
				velocitaMassimaInversa = dplPrecedente.datiFamigliaPercorsoArco.getVelocitaMassimaInversa();
				tempoPercorrenzaMinimo = dplPrecedente.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
				tempoPercorrenzaAdd = dplPrecedente.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
				tempoPercorrenzaSupp = dplPrecedente.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
				tempoPercorrenzaUlt = dplPrecedente.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
			}
			dplPrecedente.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
			dplPrecedente.datiFamigliaPercorsoArco.idArco = da.idArco;
			// A family route needs the reverse arc of every arc. Points added earlier in this loop
			// stay in the route when this exception is thrown.
			if(!mapArchiAntiparalleli.containsKey(da.idArco)){
            	throw new IllegalArgumentException("edge "+ da.idArco + " is without a valid inverse edge");
			}
			dplPrecedente.datiFamigliaPercorsoArco.idArcoInverso = mapArchiAntiparalleli.get(da.idArco);
			dplPrecedente.datiFamigliaPercorsoArco.passaggio = dplPrecedente.passaggio;
			dplPrecedente.datiFamigliaPercorsoArco.setServiceCode(serviceCode);
			dplPrecedente.datiFamigliaPercorsoArco.setServiceCodeInverso(serviceCodeInverso);
			dplPrecedente.datiFamigliaPercorsoArco.setVelocitaImpostazione(velocitaImpostazione);
			dplPrecedente.datiFamigliaPercorsoArco.setVelocitaImpostazioneInversa(velocitaImpostazioneInversa);
			dplPrecedente.datiFamigliaPercorsoArco.setVelocitaMassima(velocitaMassima);
			dplPrecedente.datiFamigliaPercorsoArco.setVelocitaMassimaInversa(velocitaMassimaInversa);
			dplPrecedente.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = tempoPercorrenzaMinimo;
			dplPrecedente.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = tempoPercorrenzaAdd;
			dplPrecedente.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = tempoPercorrenzaSupp;
			dplPrecedente.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = tempoPercorrenzaUlt;
			percorso.add(dpl);
			dplPrecedente = dpl;
		}
		return Risultato.OK;
	}

	/**
	 * Permette di conoscere la lista degli archi necessari a collegare 2 località sulla linea <i>idLinea</i>
	 *
	 * @param idLinea			Linea su cui giace la località di partenza <i>idLocalitaSrc</i> e quella di arrivo <i>idLocalitaDst</i>
	 * @param idLocalitaSrc		Identificativo della località di partenza
	 * @param idLocalitaDst		Identificativo della località di arrivo
	 * @return <code>List</code> contente i segmenti da seguire su quella linea per raggiungere <i>idLocalitaDst</i> (vuota se non determinabile)
	 */
	private LinkedList<DatiArco> getListaArchiLinea(Integer idLinea, int idLocalitaSrc, int idLocalitaDst){
		LinkedList<DatiArco> res = new LinkedList<>();
		if(idLinea == null){
			return res;
		}
		if(!mapLineaLocalitaProgressiva.containsKey(idLinea)){
			return res;
		}
		// p1 and p2 are the progressives of the two localities on the line. Either one missing
		// gives an empty list.
		Integer p1 = mapLineaLocalitaProgressiva.get(idLinea).get(idLocalitaSrc);
		Integer p2 = mapLineaLocalitaProgressiva.get(idLinea).get(idLocalitaDst);
		if(p1 == null || p2 == null){
			return res;
		}
		if(p1 < p2){ //se < vuol dire che io cerco per forza nella lista dei "diretti" il percorso per collegare le due stazioni
			// Going forward, the arcs with progressives p1 up to p2-1 are used. For example, p1=2
			// and p2=5 gives the direct arcs 2, 3 and 4.
			for(int progr = p1; progr < p2 ; progr++){
				res.addLast(mapLineeProgressivaArchiDiretti.get(idLinea).get(progr));
			}
		}else{ //altrimenti cerco nella lista degli "inversi" il percorso per collegare le due stazioni
			// Going backward, the inverse arcs with progressives p1-1 down to p2 are used. For
			// example, p1=5 and p2=3 gives inverse arcs 4 and 3.
			for(int progr = p1-1; progr >= p2 ; progr--){
				res.addLast(mapLineeProgressivaArchiInversi.get(idLinea).get(progr));
			}
		}
		return res;
	}

	/**
	 * Permette di ottenere un percorso, ove possibile, per raggiungere idLocalitaDst partendo da una delle località di <i>setLocalitaConclusioneCiclo</i>.<br>
	 * La ricerca procede a ritroso dalla destinazione, scartando gli archi che comportano un cambio di direzione.
	 *
	 * @param setLocalitaConclusioneCiclo	località valide da considerare come inizio del percorso
	 * @param idLocalitaDst		Identificativo della località di arrivo
	 * @param tipoPesi			secondo quale criterio deve essere scelto il percorso (l'algoritmo avrà pesi: <ul><li>NUMERO_ARCHI_ATTRAVERSATI</li><li>DISTANZA_PERCORSA</li></ul>)
	 * @param archiNonValidi	archi da non utilizzare
	 * @return <code>List</code> contente i segmenti da seguire per raggiungere <i>idLocalitaDst</i>, oppure {@code null} se il percorso non è stato trovato
	 */
	private LinkedList<DatiArco> trovaPercorso(Set<Integer> setLocalitaConclusioneCiclo, int idLocalitaDst, TipoPesi tipoPesi, Set<DatiArco> archiNonValidi){
		// The search grows paths backward from the destination, one arc per round. Each Path keeps
		// its arcs with the earliest arc first.
		Set<Path> setPaths = new HashSet<>();
		Path res = null;
		for(DatiArco da : mapLocalitaArchiEntranti.getOrDefault(idLocalitaDst, Collections.emptySet())){
			if(archiNonValidi.contains(da)){
				continue;
			}
			setPaths.add(new Path(da, tipoPesi));
		}
		// A single arc entering the destination from a valid start is already a solution, and the
		// lightest such arc wins.
		for(Path path : setPaths){
			if(setLocalitaConclusioneCiclo.contains(path.getLocalitaDiCoda()) && (res == null || res.peso > path.peso)){
				res = path;
			}
		}
		if(res != null) {
			return res.percorso;
		}  //il percorso è già tra quelli iniziali


		// Each round replaces the frontier with that round's extensions. The search ends when no
		// path can grow any further.
		while(!setPaths.isEmpty()){
			Set<Path> setPathsCopy = new HashSet<>();
			for(Path path : setPaths){
				for(DatiArco da : mapLocalitaArchiEntranti.getOrDefault(path.getLocalitaDiCoda(), Collections.emptySet())){
					if(archiNonValidi.contains(da)){
						continue;
					}
					// A path already as heavy as the best solution cannot lead to a lighter one,
					// so it is not extended.
					if(res != null &&  res.peso <= path.peso){
						continue;
					}
					// The candidate arc, taken as the one before the path's first arc, must not
					// force a reversal at their shared locality.
					if(!path.nonCambiaDirezione(interfacciaOrario, da)){
						continue; // cambio di direzione
					}
					Path pathFiglio = path.getPathFiglio(da, tipoPesi);
					// A null child means the arc's origin is already on the path, which would
					// close a cycle.
					if(pathFiglio != null){
						// Reaching a valid start gives a complete solution. It is kept only if it
						// is lighter, and it is not extended further.
						if(setLocalitaConclusioneCiclo.contains(da.idLocalitaProvenienza)){ //qui avremmo una soluzione accettabile
							if(res == null || res.peso > pathFiglio.peso){ //se sono più leggero di una soluzione già trovata
								res = pathFiglio;
							}
						}else{
							// Once the next frontier grows past limiteAlternativePercorso, the
							// whole search gives up and reports no path, even if a solution was
							// already found.
							if(setPathsCopy.size() > limiteAlternativePercorso) {
								return null;
							}
							if(res == null || pathFiglio.peso < res.peso){ //se sono più leggero di una soluzione già trovata
								// A path with n arcs holds n+1 localities. With the default limit
								// of 15, only children holding at most 14 localities are kept for
								// further growth.
								if(pathFiglio.setLocalita.size()<limiteProlungamento){  // entro il limite di località del prolungamento
									setPathsCopy.add(pathFiglio);
								}
							}
						}
					}
				}
			}
			setPaths = setPathsCopy;
		}
		if(res == null){
			return null; //percorso non trovato
		}
		return res.percorso;
	}

	/**
	 * Verifica se il percorso passato come parametro mantiene lo stesso senso di percorrenza, ossia l'aggiunta di <code>listaArchiProlungamento</code>
	 * non costringe mai a un cambio di direzione.
	 *
	 * @param io							Interfaccia orario di lavoro
	 * @param percorso						Percorso per il quale calcolare il controllo
	 * @param listaArchiProlungamento		Lista di archi da completare al percorso per verificare se la proposta di prolungamento mantiene inalterato il senso di marcia del treno
	 * @return	true se non c'è mai un cambiamento di direzione, altrimenti false
	 */
	public static boolean nonCambiaDirezione(InterfacciaOrario io, List<DatiPercorsoLocalita> percorso, List<DatiArco> listaArchiProlungamento){
		// With fewer than two points there is no entering arc to compare against, so any extension
		// is accepted.
		if(percorso.size()<2) {
			return true;
		}
		List<DatiArco> listaArchiDaControllare = new ArrayList<>();
		// At a stop the train may reverse, so the arc that entered the last point is checked only
		// when the last point is a transit. This links the existing route to the extension.
		if(!percorso.get(percorso.size()-1).tipoPassaggio.isFermata()){
			listaArchiDaControllare.add(io.getInfrastruttura().mapArchi().get(percorso.get(percorso.size()-2).datiPercorsoArco.idArco));
		}
		listaArchiDaControllare.addAll(listaArchiProlungamento);
		// Each pair of consecutive arcs is checked at the locality they share.
		for(int i=1; i< listaArchiDaControllare.size(); i=i+1){
			DatiArco arcoPrecedente = listaArchiDaControllare.get(i-1);
			DatiArco arcoSuccessivo = listaArchiDaControllare.get(i);
			if(!nonCambiaDirezione(io, arcoSuccessivo, arcoPrecedente)){
				return false;
			}
		}
		return true;
	}

	/**
	 * @param io					interfaccia orario di lavoro
	 * @param arcoUscente			arco verso cui effettuare il controllo
	 * @param arcoEntrante			arco da cui si proviene durante il percorso
	 * @return					{@code true} se l'arco è congruente con tale provenienza (senza alcun cambiamento di direzione), altrimenti {@code false}
	 *
	 * @throws IllegalArgumentException	se arcoUscente o arcoEntrante sono null, oppure se arcoUscente non parte dalla destinazione di arcoEntrante
	 */

	public static boolean nonCambiaDirezione(InterfacciaOrario io, DatiArco arcoUscente, DatiArco arcoEntrante){
		Preconditions.checkArgument(arcoUscente != null, "arcoCorrente null");
		Preconditions.checkArgument(arcoEntrante != null, "arcoPrecedente null" );
		// The two arcs must meet: the outgoing arc has to start where the incoming arc ends.
		Preconditions.checkArgument(arcoUscente.idLocalitaProvenienza == arcoEntrante.idLocalitaDestinazione);
		//verifico se sono in una stazione o in un bivio
		if(io.getInfrastruttura().isStazione(arcoUscente.idLocalitaProvenienza) || io.getInfrastruttura().isBivio(arcoUscente.idLocalitaProvenienza)) {
			// At stations and junctions, leaving from the same side the train entered means
			// reversing.
			Boolean archiStessoLato = io.getInfrastruttura().archiDalloStessoLato(arcoEntrante.idArco, arcoUscente.idArco, arcoUscente.idLocalitaProvenienza);
			if (archiStessoLato != null) {
				if (archiStessoLato) {
					return false;
				} else {
					return true;
				}
			}
			else if (arcoUscente.idLocalitaDestinazione == arcoEntrante.idLocalitaProvenienza) {
				return false;			}
			else
				return true;
		}
		//non sono né in una stazione né in un bivio
		if(Objects.equals(arcoEntrante.idLinea, arcoUscente.idLinea)){
			//sono sulla stessa linea
			if(arcoUscente.idLocalitaDestinazione == arcoEntrante.idLocalitaProvenienza){
				//torno indietro verso la località di provenienza: cambio direzione
				return false;
			}
			return true;
		}
		return false;//cambio di linea fuori da stazioni e bivi
	}


	/**
	 * Rappresentazione di un possibile percorso che parte da una coda e si arresta con la sua testa
	 */
	private static class Path{

		/**
		 * Percorso associato a questa istanza di Path.
		 */
		LinkedList<DatiArco> percorso = new LinkedList<>();

		/**
		 * Peso del percorso
		 */
		long peso;

		/**
		 * Set di località attraversate da questo Path
		 */
		Set<Integer> setLocalita;

		/**
		 * Crea un oggetto Path vuoto (ad esempio per generare un path figlio)
		 */
		private Path() {
			peso =0;
			setLocalita = new HashSet<>();
		}

		/**
		 * Crea un oggetto Path formato da un singolo arco
		 *
		 * @param da				Arco iniziale
		 * @param tipoPesi			<code>TipoPesi</code> che rappresenta il tipo di peso da dare ai diversi archi: NUMERO_ARCHI_ATTRAVERSATI oppure DISTANZA_PERCORSA
		 */
		public Path (DatiArco da, TipoPesi tipoPesi){
			percorso.add(da);
			peso = getPeso(da, tipoPesi);
			setLocalita = new HashSet<>();
			setLocalita.add(da.idLocalitaDestinazione);
			setLocalita.add(da.idLocalitaProvenienza);
		}

		/**
		 * Restituisce il peso di un arco
		 *
		 * @param da				Arco di cui calcolare il peso
		 * @param tipoPesi			<code>TipoPesi</code> che rappresenta il tipo di peso da dare ai diversi archi: NUMERO_ARCHI_ATTRAVERSATI oppure DISTANZA_PERCORSA
		 * @return	Il peso dell'arco
		 */
		private long getPeso(DatiArco da, TipoPesi tipoPesi){
			switch (tipoPesi) {
				case NUMERO_ARCHI_ATTRAVERSATI: return 1;
				case DISTANZA_PERCORSA: return da.lunghezza;
				default: return 1;
			}
		}

		/**
		 * Verifica se la località è già attraversata da questo Path
		 *
		 * @param idLocalita		Identificativo della località
		 * @return <code>true</code> se la località è già presente nel Path, altrimenti <code>false</code>
		 */
		private boolean contieneLocalita(int idLocalita){
			return setLocalita.contains(idLocalita);
		}

		/**
		 * Crea un nuovo oggetto Path aggiungendo un nuovo arco alla coda di quello attuale
		 *
		 * @param daCoda			Nuovo arco da aggiungere in coda al percorso (in testa alla lista)
		 * @param tipoPesi			<code>TipoPesi</code> che rappresenta il tipo di peso da dare ai diversi archi: NUMERO_ARCHI_ATTRAVERSATI oppure DISTANZA_PERCORSA
		 * @return il nuovo Path, oppure {@code null} se l'arco creerebbe un ciclo
		 */
		public Path getPathFiglio(DatiArco daCoda, TipoPesi tipoPesi){
			// Refusing any locality already on the path keeps the path free of cycles and bounds
			// its length.
			if(contieneLocalita(daCoda.idLocalitaProvenienza)){ //cioè se siamo in ciclo
				return null;
			}

			Path p = new Path();
			// The child copies the arc list and the locality set, so sibling paths grown from the
			// same parent do not share state.
			p.percorso = new LinkedList<>(percorso);
			p.percorso.addFirst(daCoda);
			p.peso = peso + getPeso(daCoda, tipoPesi);
			p.setLocalita = new HashSet<>(setLocalita);
			p.setLocalita.add(daCoda.idLocalitaProvenienza);
			return p;
		}

		/**
		 * Verifica se il percorso mantiene lo stesso senso di percorrenza, ossia l'aggiunta di <code>arcoCorrente</code> come coda non costringe
		 * mai a un cambio di direzione.
		 *
		 * @param io					Interfaccia orario di lavoro
		 * @param arcoCorrente				Arco da verificare se poter aggiungere al dataset attuale
		 * @return	true se non c'è mai un cambiamento di direzione, altrimenti false
		 */
		public boolean nonCambiaDirezione(InterfacciaOrario io, DatiArco arcoCorrente){
			Preconditions.checkArgument(io != null, "interfacciaOrario è null");
			Preconditions.checkArgument(arcoCorrente != null, "arcoCorrente è null");

			// An empty path has no arc to compare against, so any arc is accepted.
			if((percorso == null) || (percorso.isEmpty())){
				return true;
			}
			// The new tail arc enters the origin of the current first arc, so those two are the
			// pair that is checked.
			DatiArco arcoSuccessivo = percorso.getFirst();
			return UtilitaModificaPercorsoTreno.nonCambiaDirezione(io, arcoSuccessivo, arcoCorrente);
		}

		/**
		 * @return La località di partenza del Path (quella in coda)
		 */
		public int getLocalitaDiCoda(){
			return percorso.getFirst().idLocalitaProvenienza;
		}
	}

}
