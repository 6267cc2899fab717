/*
 * Builds train itineraries for a simulation area and writes them into an XML itinerary document
 * created by ItinerariFile. calcolaItinerarioPrincipale has to run first. It loads each train's
 * route from the timetable interface and keeps the points inside the simulation area. It then
 * fixes a platform track at each signalled station and picks one DB path between each pair of
 * consecutive stations, and writes that list as an itinerary, with optional manoeuvre itineraries.
 * calcolaItinerariIncrocio, calcolaPiazzamentiAlternativi and calcolaItinerariPrioritaBassa reuse
 * the routes and path lists it stored, return null before it has run, and append alternative-path
 * itineraries to the same document, with sets of written path ids so no path is added twice. salva
 * writes the document to disk.
 */
package com.cymelia.ot;

import com.google.common.collect.Iterables;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * ottiene da DB gli itinerari dei treni e li scrive nel documento degli itinerari
 */

public class CalcoloItinerari
{
	private	DBConnector							con						;//	DbAdaptorConnection per leggere i dati dal DB Itinerari
	private	ResourceBundle						testi					;
	private	InterfacciaOrario					interfacciaOrario		; //	interfaccia per il DB Orario
	private IDatiTipoCodice						tipoCodice				;
	private	boolean								piazzamentoDefaultSuSempliceBinario;
	/**
	 * Simulation data per locality id, taken from the argument of calcolaItinerarioPrincipale;
	 * gives descriptions and station type, and stays null until that call, which makes the
	 * alternative-track methods return null.
	 */
	private	Map<Integer, DatiLocalitaFileSimulazione>	mapDatiLocalitaFileSimulazione			;
	/**
	 * Its localitaComprese set decides which route points survive into the reduced routes; it is
	 * also handed to ItinerariFile when the document is created.
	 */
	private	AreaSimulazione						setSimulazione			;

	/**
	 * Output format passed unchanged to ItinerariFile.salva.
	 */
	private	String								formatoOutput			;

	private	ParserLog							log						; //	messaggi esterni
																		
	/**
	 * Document created by calcolaItinerarioPrincipale; every aggiungiItinerario call in this class
	 * appends to it, so the other methods need that call to have run first.
	 */
	private	Document							fileItinerari 			;

	/**
	 * Full timetable route of every train in the map given to calcolaItinerarioPrincipale;
	 * calcolaPiazzamento indexes it by passage number, also for other trains met at a connection.
	 */
	private	Map<IDTreno, LinkedList<DatiPercorsoLocalita>>	mapPercorsi				;

	/**
	 * Copies of routes limited to simulated localities, with platform tracks filled in; a train
	 * gets an entry only when its itinerary was built without error, and loses it if the itinerary
	 * is empty or cannot be written.
	 */
	private	Map<IDTreno, LinkedList<DatiPercorsoLocalita>>	mapPercorsiRidotti		;

	/**
	 * Chosen path list per train, filled only when conservaListaPath is set and the itinerary was
	 * written under the train's own number; calcolaItinerariPrioritaBassa works from these trains
	 * only.
	 */
	private	Map<IDTreno, List<Path>>		mapItinerari			;

	/**
	 * Reverse lookup from a written path list to the train number it was written under; keys
	 * compare by List equality, so two trains with equal path lists share one entry.
	 */
	private	Map<List<Path>, String>				mapItinerariInverso		;

	/**
	 * Manoeuvre data collected from calcolaManovra, keyed by manoeuvre; created only when
	 * manoeuvres are requested.
	 */
	protected HashMap<DatiManovra, DatiCostruzioneManovra>	mapManovre				;

	/**
	 * Train number to the itinerary name that serves it: its own number, or that of an earlier
	 * train with an identical path list.
	 */
	protected HashMap<String, String>					mapCorrispondenzeNomiTrenoItinerario;

	/**
	 * Names of manoeuvre itineraries already added to the document, so a shunting path shared by
	 * several manoeuvres is written once; created only when manoeuvres are requested.
	 */
	private	HashSet<String>						itinerariManovraInseriti;
																		
	/**
	 * idPath values already written by the low-priority pass; created on first use and kept across
	 * calls.
	 */
	private	Set<Integer>						pathAlternativiScritti	;
	
	/**
	 * Localities where single-track default placement and the export of alternative paths are
	 * skipped; replaced by an empty set when the caller passes null.
	 */
	private Set<Integer>				setStazioniEscluseBinarioSemplice;
	
	/**
	 * Shunting paths per locality read from the DB once and kept for the life of this object.
	 */
	private	HashMap<Integer, List <PathManovra>>	cachePathManovre 		= new HashMap<Integer, List <PathManovra>>();

	/**
	 * idPath values already written by the crossing and alternative-placement passes; shared by
	 * both methods and by all trains, so a path used by several trains appears once in the
	 * document.
	 */
	private	Set<Integer>						pathItinerarioScritti	;
																		
	public CalcoloItinerari(DBConnector con, InterfacciaOrario interfacciaOrario,
							ParserLog log, AreaSimulazione setSimulazione, ResourceBundle testi, IDatiTipoCodice tipoCodice)
	{
		// Only the dependencies and pathItinerarioScritti are set here; the remaining maps are
		// created by calcolaItinerarioPrincipale, which must be called before the other public
		// methods.
		this.con				= con;
		this.log				= log;
		this.interfacciaOrario	= interfacciaOrario;
		this.setSimulazione		= setSimulazione;
		this.testi				= testi;
		this.tipoCodice			= tipoCodice;
		this.pathItinerarioScritti	= new HashSet<Integer> ();
	}
	
	//	Calcola dal DB gli itinerari principali dei treni contenuti in mapTreni e li scrive su file		
	//	Ritorna un oggetto complesso contenente i percorsi dei treni con tutti gli itinerari
	public	Map<IDTreno, LinkedList<DatiPercorsoLocalita>> calcolaItinerarioPrincipale	( Map<String, IDTreno>	mapTreni
					, boolean conservaListaPath
					, boolean connections
					, boolean manovre
					, boolean piazzamentoDefaultSuSempliceBinario
					, boolean itinerariUnici
					, Map<Integer, DatiLocalitaFileSimulazione> mapDatiLocalitaZonaSimulazione
					, Set<Integer> setStazioniEscluseBinarioSemplice
					, String formatoOutput
					)
	{
		// Recreated on each call; calcolaItinerarioTreno adds a reduced route for each train it
		// handles without error, this method prunes trains whose itinerary is empty or invalid,
		// and the result is returned.
		mapPercorsiRidotti	= new HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>>();
		
		// Manoeuvre structures exist only in this mode; calcolaManovra uses
		// itinerariManovraInseriti and is reached only from the manoeuvre block below.
		if (manovre)
		{
			mapManovre 			= new HashMap<DatiManovra, DatiCostruzioneManovra>();
			itinerariManovraInseriti = new HashSet<String>();
		}
		
		// A null set becomes an empty one so later contains checks need no null test.
		if (setStazioniEscluseBinarioSemplice == null)
			this.setStazioniEscluseBinarioSemplice = new HashSet<Integer>();
		else
			this.setStazioniEscluseBinarioSemplice = setStazioniEscluseBinarioSemplice;

		mapDatiLocalitaFileSimulazione	= mapDatiLocalitaZonaSimulazione;
		this.formatoOutput		= formatoOutput;
		this.piazzamentoDefaultSuSempliceBinario = piazzamentoDefaultSuSempliceBinario;
		
		// crea documento itinerari
		fileItinerari	= ItinerariFile.creaFileItinerari(setSimulazione);

		// calcola mappa dei percorsi
		mapPercorsi		= new HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>>();
		// Every route is loaded before any itinerary is built, because calcolaPiazzamento may look
		// up the route of another train met at a connection.
		for(Map.Entry<String, IDTreno> entry : mapTreni.entrySet())
		{
			IDTreno idTreno = entry.getValue();

			LinkedList<DatiPercorsoLocalita>	percorso	= interfacciaOrario.getTreni().getPercorso(idTreno);
			mapPercorsi.put(idTreno, percorso);
		}

		// Itinerary maps are reset on each call, so results from a previous call are dropped.
		mapItinerari		= new HashMap<IDTreno, List<Path>>();
		mapItinerariInverso	= new HashMap<List<Path>, String>();
		mapCorrispondenzeNomiTrenoItinerario	= new HashMap<String, String>();
		
		// calcola itinerari dei treni
		for(Map.Entry<String, IDTreno> entry : mapTreni.entrySet())
		{
			IDTreno	idTreno			= entry.getValue();

			String	primoNumero = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
			
			// Stays null unless connections or manoeuvres are requested; calcolaItinerarioTreno
			// then chooses placements from this train's own passage only.
			List<DatiTrenoCorrispondente> listaConnectionsTreno = null;
			
			if (manovre || connections)
				listaConnectionsTreno = interfacciaOrario.getManovre().getGiroTreni(idTreno);
			
			// Null means an error already logged inside calcolaItinerarioTreno, with no reduced
			// route stored; an empty list means fewer than two signalled stations were crossed, so
			// no path joins two stations.
			LinkedList<Path> listaPath = calcolaItinerarioTreno(primoNumero, idTreno, mapDatiLocalitaZonaSimulazione, listaConnectionsTreno);

			// eventualmente scrive l'itinerario
			if (listaPath != null)
			{
				if (listaPath.isEmpty())
				{
					//	remove from percorsi
					LinkedList<DatiPercorsoLocalita> ldpl = mapPercorsiRidotti.get(idTreno);
					// verifica se tutte le stazioni sono escluse
					int	numeroStazioni	= 0;
					// Counts the reduced route's points that the infrastructure marks as stations,
					// to tell a route with nothing to join (at most one station) from one whose
					// itinerary is invalid.
					for (DatiPercorsoLocalita dpl : ldpl)
					{
						if (interfacciaOrario.getInfrastruttura().isStazione(dpl.idLocalita))
							numeroStazioni++;
					}
					if (numeroStazioni <= 1)
						log.addEvent(MessageFormat.format(testi.getString("Corse.itinerarioVuoto"), primoNumero));
					else
						log.addEvent(MessageFormat.format(testi.getString("Corse.itinerarioNonValido"), primoNumero));
					
					// The train is dropped from the returned map, so it has no reduced route for
					// the later passes.
					mapPercorsiRidotti.remove(idTreno);
				} else if (itinerariUnici && mapItinerariInverso.containsKey(listaPath))
				{
					// itinerario da esportare già esistente
					
					String altroNumero = mapItinerariInverso.get(listaPath);
					// With itinerariUnici an identical path list already written is reused: the
					// train is mapped to the earlier number, nothing new is written and
					// mapItinerari gets no entry for this train.
					mapCorrispondenzeNomiTrenoItinerario.put(primoNumero, altroNumero);
				}
				else // itinerario valido e nuovo, lo scrive
				{
					// Writes the list under "I:" plus this train's number; the list is non-null
					// and non-empty at this point.
					boolean ok = scriviItinerario(fileItinerari, listaPath, primoNumero);
					if (ok)
					{
						mapCorrispondenzeNomiTrenoItinerario.put(primoNumero, primoNumero);
						mapItinerariInverso.put(listaPath, primoNumero);
						// Only trains stored here are processed by calcolaItinerariPrioritaBassa.
						if (conservaListaPath)
						{
							mapItinerari.put(idTreno, listaPath);
						}
					}
					else
					{
						mapPercorsiRidotti.remove(idTreno);
						log.addEvent(MessageFormat.format(testi.getString("Corse.itinerarioNonValido"), primoNumero));
					}
				}
			}
			
			// For each connection of the train, every manoeuvre attached to it is matched with
			// shunting paths at the track where this train stands at that locality.
			if (manovre)
			{
				for (DatiTrenoCorrispondente dtc : listaConnectionsTreno)
				{
					// Arriving and departing trains are merged only to find this train's passage
					// number; if none matches, passaggio stays -1 and no reduced-route point is
					// found.
					Set<TrenoPassaggioCorrispondenza> tpRef = new HashSet<TrenoPassaggioCorrispondenza> (dtc.idTreniInArrivo);
					tpRef.addAll(dtc.idTreniInPartenza);


					Set<DatiManovra> listaManovre = interfacciaOrario.getManovre().getManovre(dtc.getIDCorrispondenza());
					for (DatiManovra dm : listaManovre)
					{
						LinkedList<DatiPercorsoLocalita> percorsoRidotto = mapPercorsiRidotti.get(idTreno);
						
						// A connection outside the simulation area, or a train without a reduced
						// route, cannot be placed, so the manoeuvre is skipped with a generic
						// error.
						if (!mapDatiLocalitaZonaSimulazione.containsKey(dtc.idLocalita) || percorsoRidotto == null)
						{
							log.addEvent(testi.getString("Corse.erroreNelleManovre"));
							continue;
						}
						
						int	passaggio = -1;
						int	idClassifica =  0;
						
						// The train category is looked up only to fill the categoria of the
						// manoeuvre data.
						idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
						
						for (TrenoPassaggioCorrispondenza tp : tpRef)
						{
							if (tp.getIDTreno().equals(idTreno))
								passaggio = tp.getPassaggio();
						}

						// calcola idBinarioPiazzamento
						DatiPercorsoLocalita dplPassaggio = passaggioDaPercorso(percorsoRidotto, passaggio);
						// The track comes from the reduced route point with this passage number,
						// which holds the placement fixed by calcolaItinerarioTreno.
						Integer	idBinarioPiazzamento = dplPassaggio == null ? null : dplPassaggio.idBinarioPiazzamento;
						if (idBinarioPiazzamento == null)	// no binario, no manovre
						{
							log.addEvent(MessageFormat.format(testi.getString("Corse.richiestoPiazzamentoManovra"),
									primoNumero
									));
							continue;
						}
						else
						{
							// The reference time is the arrival time when present, else the
							// departure time; e.g. no arrival and departure 3600 gives 3600.
							DatiPercorsoLocalita dplRef	= passaggioDaPercorso(percorsoRidotto, passaggio);
							int	oraTrenoCorrispondente	= dplRef.oraArrivo == null ? dplRef.oraPartenza : dplRef.oraArrivo;

							HashMap<DatiManovra, DatiCostruzioneManovra> mappaManovre = calcolaManovra(dm, oraTrenoCorrispondente, idBinarioPiazzamento,
									dtc.idLocalita, primoNumero, idClassifica);
							
							// Null or empty means no shunting path matched direction, track and
							// depot, so the path that would be needed is logged and the manoeuvre
							// is skipped.
							if (mappaManovre == null || mappaManovre.isEmpty())
							{
								String	loc		= mapDatiLocalitaZonaSimulazione.get(dtc.idLocalita).descrizione;
								// A depot outside the simulation area gets its own message with
								// the train number plus "M".
								if (mapDatiLocalitaZonaSimulazione.get(dm.idLocalitaDeposito) == null)
								{
									log.addEvent(MessageFormat.format(testi.getString("Corse.depositoFuoriDaZonaSim"),
											primoNumero + "M"));
									continue;
								}
								String	dep		= mapDatiLocalitaZonaSimulazione.get(dm.idLocalitaDeposito).descrizione;

								// The track description is read from the station's track map at
								// the placement track.
								Map<Integer,DatiBinario>	binari = interfacciaOrario.getInfrastruttura().getBinariStazione(dtc.idLocalita);
								DatiBinario						db = binari.get(idBinarioPiazzamento);

								String bin = db.getDescrizione(tipoCodice);
								
								
								
								String	pathRichiesto;
								// The required path is named depot-to-station when the manoeuvre
								// arrives from the depot, station-to-depot otherwise; e.g. depot
								// D, station S, track 3 arriving gives "P:D-S_3/M".
								if (dm.arrivoDaDeposito)
									pathRichiesto = "P:"+ dep + "-" + loc +
											"_"+ bin + "/M";
								else
									pathRichiesto = "P:"+ loc + "_" + bin +
											"-"+ dep + "/M";
							
								log.addEvent(MessageFormat.format(testi.getString("Corse.richiestoPathPerManovra"),
										pathRichiesto, primoNumero + "M"));
								continue;
							}
							// Entries are keyed by manoeuvre, so the same manoeuvre reached again
							// from another train replaces the earlier entry.
							mapManovre.putAll(mappaManovre);
						}
					}
				}
			}
		}
		
		// Contains trains with an itinerary written under their own number or shared with an
		// earlier train.
		return mapPercorsiRidotti;
	}

	public	void salva(String file)
	{
		// A null or empty name writes nothing; otherwise the suffix is appended, e.g. "out/run1"
		// becomes "out/run1-itineraries.xml".
		if (file == null)
			return;
		
		if (file.equals(""))
			return;
		
		ItinerariFile.salva(file + "-itineraries.xml", fileItinerari, formatoOutput);
	}
	

	/**
	 * For each train it walks the reduced route. At each signalled station whose relevant arc is
	 * of FSB type it gathers alternative tracks, then collects the "I:" names of paths that lead
	 * from the previous placement onto an alternative and from the alternative back to the next
	 * placement. It logs missing paths and writes each path once. The reduced route of every
	 * listed train must exist, and a signalled station without a placement throws a
	 * RuntimeException.
	 */
	public	Map<IDTreno, LinkedHashSet<String>> calcolaItinerariIncrocio(Collection <IDTreno> treni, boolean piazzamentiAlternativiAutomatici)
	{		
		Map<IDTreno, LinkedHashSet<String>> risultato = new HashMap<IDTreno, LinkedHashSet<String>>();
		
		// Both maps are set only by calcolaItinerarioPrincipale, so null here means it has not
		// run.
		if (mapDatiLocalitaFileSimulazione == null)
			return null;
		
		if (mapPercorsi == null)
			return null;
		// Cache of DB paths between two localities, kept for this call only and filled by
		// pathDaLocalita.
		Map<Integer, Map <Integer, LinkedList < Path > > > cachePaths = new HashMap<Integer, Map <Integer, LinkedList < Path > > >();
		
		
		for (IDTreno idTreno : treni)
		{
			String	numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);

			LinkedHashSet<String>	pathList	= new LinkedHashSet<String>();
			//	Cerca i piazzamenti alternativi

			List<DatiPercorsoLocalita>	percorso	= mapPercorsiRidotti.get(idTreno);
			
			// State carried along the route: the arc leaving the previous point, the last
			// signalled station (-1 before the first) with its placement, and the alternative
			// tracks offered at that station mapped to the inbound path names exported toward
			// them.
			Integer		idArcoPrecedente					= null;
			int		idLocalitaConSegnaliPrecedente		= -1;
			int		piazzamentoPrec						= 0;

			Map<Integer, String>    pathAmmissibiliPrec  = new HashMap<Integer, String>();
			
			for (int x = 0; x < percorso.size(); x++ )
			{
				DatiPercorsoLocalita dpl = percorso.get(x);
				
				Integer	idArco		= null;
				IDatiTipoDiArco	tipoArco	= null;
				
				// The arc type comes from the arc leaving this point or, when there is none as at
				// the route's end, from the arc leaving the previous point.
				if (dpl.datiPercorsoArco != null)
				{
					idArco	= dpl.datiPercorsoArco.idArco;
					tipoArco = interfacciaOrario.getInfrastruttura().getTipoArco(idArco);
				}
				else if (idArcoPrecedente != null)
				{
					tipoArco = interfacciaOrario.getInfrastruttura().getTipoArco(idArcoPrecedente);
				}

				DatiLocalitaFileSimulazione dlfs	= mapDatiLocalitaFileSimulazione.get(dpl.idLocalita);
				
				// Whether a point is a signalled station is taken from the simulation data's
				// locality type.
				boolean	haSegnaliPartenza = dlfs.tipoLocalita.isStazione();

				//	Verifica se la stazione ha segnali di partenza
				if (haSegnaliPartenza)
				{
					// piazzamento già fissato?
					if (dpl.idBinarioPiazzamento == null)
						throw new RuntimeException("Piazzamento non ancora fissato (idTreno " + idTreno + ")?!");
					else
					{
						int	piazzamento = dpl.idBinarioPiazzamento;
						LinkedList<Integer> binariStazioneAmmissibili = new LinkedList<Integer>();

						//	Cerca le matrici relative alla stazione
						MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);

						// Default track choice from the station matrix for the entering arc,
						// leaving arc and passage type; null when the station has no matrices.
						LinkedList < Integer > sceltaDefault = ms == null ? null : ms.leggiSceltaDefaultBinari(idArcoPrecedente,
								dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco,
								dpl.tipoPassaggio, false);
						
						// Alternative tracks are only looked for when the relevant arc is of FSB
						// type; elsewhere the alternative set stays empty.
						if (tipoArco != null && tipoArco.isFSB())
						{
							Set<Integer> binariStazioneAmmissibiliTemp1 = null;

							boolean segnalaErroreMancanzaPath = false;
							Map<Integer, DatiBinario> binari = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);
							
							// Automatic alternatives are all station tracks except the placement,
							// used only when the matrix offers fewer than two tracks and the train
							// leaves the station on an arc; e.g. tracks {1,2,3} with placement 2
							// gives {1,3}.
							if (piazzamentiAlternativiAutomatici && (sceltaDefault == null || sceltaDefault.size() < 2) && dpl.datiPercorsoArco != null)
							{
								binariStazioneAmmissibiliTemp1 = new HashSet<Integer>();
								binariStazioneAmmissibiliTemp1.addAll(binari.keySet());
								binariStazioneAmmissibiliTemp1.remove(dpl.idBinarioPiazzamento);
							} 
							//	Verifica se è possibile determinare i binari ammissibili
							if (sceltaDefault != null && sceltaDefault.size() > 1)
							{
								// inserisce come binari alternativi quelli della scelta di default
								// (più di 1 binario)
								binariStazioneAmmissibiliTemp1 = new HashSet<Integer>();
								// A matrix default of more than one track takes over, minus the
								// placement, and only in this case are missing paths reported;
								// e.g. default [4,5] with placement 4 gives {5}.
								binariStazioneAmmissibiliTemp1.addAll(sceltaDefault);
								binariStazioneAmmissibiliTemp1.remove(dpl.idBinarioPiazzamento);
								segnalaErroreMancanzaPath = true;
							}
							
							// seleziona solo i path ammissibili

							if(binariStazioneAmmissibiliTemp1 != null)
							{
								// inizialmente identico (non vogliamo modificare binariStazioneAmmissibiliTemp1)
								Set<Integer> binariStazioneAmmissibiliTemp2 = new HashSet<Integer>();

								// At the first signalled station there is no previous placement,
								// so matrix alternatives are all kept; elsewhere only alternatives
								// reachable by a path from the previous placement are kept.
								if (idLocalitaConSegnaliPrecedente < 0 && sceltaDefault != null && sceltaDefault.size() > 1)
									binariStazioneAmmissibiliTemp2.addAll(binariStazioneAmmissibiliTemp1);

								// binari di arrivo in una determinata stazione dato un binario di partenza
								for (Path p : pathDaLocalita(idLocalitaConSegnaliPrecedente, dlfs.idLocalita, cachePaths))
								{
									// Before the first station the previous locality is -1, for
									// which pathDaLocalita returns an empty list, so nothing is
									// added.
									if (p.idBinarioStart == piazzamentoPrec && binariStazioneAmmissibiliTemp1.contains(p.idBinarioStop))
									{
										binariStazioneAmmissibiliTemp2.add(p.idBinarioStop);
									}
								}
								
								// segnala i path mancanti
								// passaggio alla stazione precedente
								if (idLocalitaConSegnaliPrecedente > 0 && piazzamentoPrec > 0)
								{} else	// solo la prima volta
									segnalaErroreMancanzaPath = false;

								
								// Missing paths are reported only in the matrix case and only when
								// a previous station and placement exist: each alternative that
								// the previous placement cannot reach is logged as previous
								// station_track to this station_track.
								if (binariStazioneAmmissibiliTemp2.size() != binariStazioneAmmissibiliTemp1.size() && segnalaErroreMancanzaPath)
								{
									int idBin;	// binario di destinazione
									for (Integer a : binariStazioneAmmissibiliTemp1)
									{
										idBin = a;
										if (!binariStazioneAmmissibiliTemp2.contains(idBin))
										{
											
											// Track descriptions are read from
											// mappaDescrizioniBinario with the current code type's
											// id as key.
											DatiBinario db1		=  interfacciaOrario.getInfrastruttura().
													getBinariStazione(idLocalitaConSegnaliPrecedente).get(piazzamentoPrec);
											String p1 = mapDatiLocalitaFileSimulazione.get(idLocalitaConSegnaliPrecedente).descrizione
													+	"_" + db1.mappaDescrizioniBinario.get(tipoCodice.getID());
											
											
											DatiBinario db2		=  interfacciaOrario.getInfrastruttura().
													getBinariStazione(dpl.idLocalita).get(idBin);

											String p2 = dlfs.descrizione + "_" + db2.mappaDescrizioniBinario.get(tipoCodice.getID());
											
											String zonaSim = dlfs.descizioneZonaSim;
											log.addEvent(MessageFormat.format(testi.getString("Corse.pathAlternativoMancante"), p1, p2,
													numeroTreno, zonaSim));
										}
									}
								}
								// calcola sia i path tra questa stazione e quella uscente sia quelli tra questa e quella
								//	successiva (con segnali di partenza).
								//	Se più di uno, memorizza la scelta di default
							
								int y = x+1;
								// Looks ahead from the next point for the next signalled station,
								// by the same locality-type test used above.
								DatiPercorsoLocalita nextLoc = null;

								while (y < percorso.size() && nextLoc == null)
								{
									DatiPercorsoLocalita dpl2 = percorso.get(y);
									DatiLocalitaFileSimulazione dlfs2	= mapDatiLocalitaFileSimulazione.get(dpl2.idLocalita);

									if (dlfs2.tipoLocalita.isStazione() )
										nextLoc = dpl2;
									y++;
								}

								//	verifica se è l'ultima stazione del percorso
								if (y == percorso.size() && nextLoc == null)
								{
									// allora l'ultimo binario alternativo
									// è quello di partenza stesso
									binariStazioneAmmissibili.addAll(binariStazioneAmmissibiliTemp2);
								}
								
								// With no later signalled station, every reachable alternative is
								// kept; otherwise an alternative is kept only if a path from it
								// ends on the next station's placement. A station found at the
								// last index also leaves y at the route size, hence the extra null
								// test.
								if (nextLoc != null)
								{
									// calcola path tra le due stazioni con segnali
									for (Path p : pathDaLocalita(dlfs.idLocalita, nextLoc.idLocalita, cachePaths))
									{
										// se i fine è proprio nextLoc, ammissibile
										if (binariStazioneAmmissibiliTemp2.contains(p.idBinarioStart) &&
												nextLoc.idBinarioPiazzamento == p.idBinarioStop)
										{
											binariStazioneAmmissibili.add(p.idBinarioStart);
										}
									}
									
									// Alternatives that cannot rejoin the next placement are
									// reported only in the matrix case.
									if (binariStazioneAmmissibiliTemp2.size() != binariStazioneAmmissibili.size() && segnalaErroreMancanzaPath) // non tutti?
									{
										// cerca i binari di partenza - quelli
										// di destinazione già sappiamo quali siano
										
										int idBin;
										for (Integer a : binariStazioneAmmissibiliTemp2)
										{
											idBin = a;
											if (!binariStazioneAmmissibili.contains(idBin))
											{
												DatiBinario db1		= interfacciaOrario.getInfrastruttura().
														getBinariStazione(dpl.idLocalita).get(idBin);

												
												
												String p1 = dlfs.descrizione
												+	"_" + db1.mappaDescrizioniBinario.get(tipoCodice.getID());
												
												DatiBinario db2	= interfacciaOrario.getInfrastruttura().
													getBinariStazione(nextLoc.idLocalita).get(nextLoc.idBinarioPiazzamento);
												
												String p2 = mapDatiLocalitaFileSimulazione.get(nextLoc.idLocalita).descrizione
												+	"_" + db2.mappaDescrizioniBinario.get(tipoCodice.getID());

												String zonaSim = dlfs.descizioneZonaSim;
												log.addEvent(MessageFormat.format(testi.getString("Corse.pathAlternativoMancante"),
														p1, p2,
														numeroTreno, zonaSim));
											}
										}
									}
								
									//	Esporta i path se la stazione è semplice
									if (idLocalitaConSegnaliPrecedente < 0 && sceltaDefault != null && sceltaDefault.size() > 1)
									{
										// Only at the first signalled station with matrix
										// alternatives, and only for non-excluded stations, are
										// the onward paths from the alternatives to the next
										// placement exported here.
										if (setStazioniEscluseBinarioSemplice.contains(dlfs.idLocalita))
										{
											
										}
										else
										{
											for (Path path : pathDaLocalita(dlfs.idLocalita, nextLoc.idLocalita, cachePaths))
											{
												if (binariStazioneAmmissibili.contains(path.idBinarioStart) &&
														path.idBinarioStop == nextLoc.idBinarioPiazzamento)
												{
													// The first two characters of the path name are
													// replaced by "I:", so a name such as "P:X" is
													// listed as "I:X".
													String pathName = path.name.substring(2);
													pathList.add("I:" +pathName);
													
													// aggiunta itinerario, se non già esportato
													
													if (!pathItinerarioScritti.contains(path.idPath))
													{
														String name = path.name.substring(2);
														List<PathBase>	lp	= new LinkedList<PathBase>();
														lp.add(path);
														ItinerariFile.aggiungiItinerario(fileItinerari, "I:" + name, lp);
														pathItinerarioScritti.add(path.idPath);
													}
												}
											}
										}	
									}
								}
							}
						}
						// Paths from the previous signalled station to this one; the list is empty
						// at the first station.
						LinkedList<Path>	listaPath	= pathDaLocalita(idLocalitaConSegnaliPrecedente, dlfs.idLocalita, cachePaths);

						for (Path path : listaPath)
						{
							// A path from an alternative offered at the previous station back to
							// this placement completes that detour: its name is listed and the
							// alternative is removed from the pending map.
							if (pathAmmissibiliPrec.containsKey(path.idBinarioStart) && path.idBinarioStop == piazzamento)
							{
								if (setStazioniEscluseBinarioSemplice.contains(idLocalitaConSegnaliPrecedente))
								{ }
								else
								{
									pathAmmissibiliPrec.remove(path.idBinarioStart);
									String pathName = path.name.substring(2);
									pathList.add("I:" +pathName);
									
									// aggiunta itinerario, se non già esportato
									
									if (!pathItinerarioScritti.contains(path.idPath))
									{
										String name = path.name.substring(2);
										List<PathBase>	lp	= new LinkedList<PathBase>();
										lp.add(path);
										ItinerariFile.aggiungiItinerario(fileItinerari, "I:" + name, lp);
										pathItinerarioScritti.add(path.idPath);
									}	
								}
							}
						}
						// Alternatives still pending have no way back to this placement, so the
						// inbound path names exported toward them are withdrawn from the train's
						// list.
						for (String s : pathAmmissibiliPrec.values())
						{ pathList.remove(s); }
						
						// Rebuilt for this station with paths from the previous placement to each
						// alternative here, keyed by the alternative track, so the next signalled
						// station can confirm or withdraw them.
						pathAmmissibiliPrec.clear();
						//	Solo se stazione parziale
						for (Path path : listaPath)
						{
							if (path.idBinarioStart == piazzamentoPrec && binariStazioneAmmissibili.contains(path.idBinarioStop) )
							{
								if (setStazioniEscluseBinarioSemplice.contains(dlfs.idLocalita))
								{}
								else								
								{
									String pathName = path.name.substring(2);
									pathAmmissibiliPrec.put(path.idBinarioStop, "I:" + pathName);
									
									pathList.add("I:" + pathName);
									
									// aggiunta itinerario, se non già esportato
									if (!pathItinerarioScritti.contains(path.idPath))
									{
										String name = path.name.substring(2);
										List<PathBase>	lp	= new LinkedList<PathBase>();
										lp.add(path);
										ItinerariFile.aggiungiItinerario(fileItinerari, "I:" + name, lp);
										pathItinerarioScritti.add(path.idPath);
									}	
								}
							}
						}

							// The previous-station state advances only at signalled stations;
							// non-station points are skipped over.
							piazzamentoPrec		= piazzamento;
							idLocalitaConSegnaliPrecedente = dlfs.idLocalita;
					}
				}
				
				// The leaving arc is recorded at every point, so at a station it holds the arc the
				// train entered on.
				idArcoPrecedente = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;

			} // Iterator su tutto il percorso
			//	Associa ad ogni treno i piazzamenti alternativi
			risultato.put(idTreno, pathList);
		}
		
		return risultato;
	}
	

	//	Associa ad ogni treno i piazzamenti alternativi
	Map<IDTreno, LinkedHashSet<String>> calcolaPiazzamentiAlternativi(Collection <IDTreno> treni)
	{
		// Like calcolaItinerariIncrocio but with no arc-type test: stations are recognised by the
		// infrastructure, alternatives come only from a matrix default of more than one track, and
		// paths are exported both from the previous placement to each alternative here and from
		// each alternative at the previous station to this placement. Missing paths on either side
		// are logged.
		Map<IDTreno, LinkedHashSet<String>> risultato = new HashMap<IDTreno, LinkedHashSet<String>>();
		
		if (mapDatiLocalitaFileSimulazione == null)
			return null;
		
		if (mapPercorsi == null)
			return null;
		
		Map<Integer, Map <Integer, LinkedList < Path > > > cachePaths = new HashMap<Integer, Map <Integer, LinkedList < Path > > >();
		
		for (IDTreno idTreno : treni)
		{
			String	numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);

			LinkedHashSet<String>	pathList	= new LinkedHashSet<String>();
			
			List<DatiPercorsoLocalita>	percorso	= mapPercorsiRidotti.get(idTreno);
			
			Integer		idArcoPrecedente					= null;
			int		idLocalitaConSegnaliPrecedente		= -1;
			
			int		piazzamentoBasePrecedente			= 0;
			
			// Alternatives at the previous signalled station and the outbound paths exported
			// toward them, keyed by destination track.
			LinkedList<Integer> binariAlternativiStazionePrec = new LinkedList<Integer>();
			Map<Integer,Path> binariAlternativiStazioneEsportatiPrec = null;
			
			for (int x = 0; x < percorso.size(); x++ )
			{
				DatiPercorsoLocalita dpl = percorso.get(x);
				
				Integer			idArco			= null;
				IDatiTipoDiArco	tipoArco		= null;
				
				if (dpl.datiPercorsoArco != null)
				{
					idArco	= dpl.datiPercorsoArco.idArco;
					tipoArco = interfacciaOrario.getInfrastruttura().getTipoArco(idArco);
				}

				// Used for the locality id and descriptions; the station test below does not rely
				// on it.
				DatiLocalitaFileSimulazione dlzs	= mapDatiLocalitaFileSimulazione.get(dpl.idLocalita);
				
				boolean	haSegnaliPartenza	= interfacciaOrario.getInfrastruttura().isStazione(dpl.idLocalita);
				
				// piazzamento già fissato?
				if (haSegnaliPartenza)
				{
					if (dpl.idBinarioPiazzamento == null)
						throw new RuntimeException ("Piazzamento non ancora fissato (idTreno " + idTreno + ")?!");
					else
					{
						int	piazzamentoBase = dpl.idBinarioPiazzamento;

						//	Cerca le matrici relative alla stazione
						MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);

						LinkedList <Integer> binariAlternativiStazione = new LinkedList<Integer>();
						LinkedList < Integer > sceltaDefault = ms == null ? null : ms.leggiSceltaDefaultBinari(idArcoPrecedente,
								dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco,
								dpl.tipoPassaggio, false);
					
						
							if (sceltaDefault != null && sceltaDefault.size() > 1)
							{
								binariAlternativiStazione.addAll(sceltaDefault);
								
								// The argument is an Integer object, so LinkedList.remove(Object)
								// drops the placement track by value rather than by index.
								binariAlternativiStazione.remove(dpl.idBinarioPiazzamento);
							}
						Map<Integer,Path> binariAlternativiStazioneEsportati = new HashMap<Integer,Path>();

						// stazione precedente semplice e orario di passaggio su binario di entrata.
						if (idLocalitaConSegnaliPrecedente > 0 )
						{
							Map<Integer, DatiBinario> binariPrec = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalitaConSegnaliPrecedente);
							Map<Integer, DatiBinario> binari = interfacciaOrario.getInfrastruttura().getBinariStazione(dlzs.idLocalita);

							// All DB paths between any track of the previous station and any track
							// of this one, read once per pair of stations and call.
							LinkedList<Path>	listaPath	= pathDaLocalita(idLocalitaConSegnaliPrecedente, dlzs.idLocalita, cachePaths);
							
							
							Set<Integer> binariAggiunti = new HashSet<Integer>();

								for (Path path : listaPath)
								{
									// Inbound detour: a path from an alternative at the previous
									// station to this placement; the start track is recorded as
									// rejoined.
									if (binariAlternativiStazionePrec.contains(path.idBinarioStart) && path.idBinarioStop == piazzamentoBase)
									{
										binariAggiunti.add(path.idBinarioStart);
										
										// An alternative track at the previous station that was
										// reached by no exported inbound path is not offered
										// onward; the first signalled station gets no exported
										// map.
										if (binariAlternativiStazioneEsportatiPrec != null &&
												!binariAlternativiStazioneEsportatiPrec.containsKey(path.idBinarioStart)
												) // binari di partenza
											continue;
										
										//	Esporta l'itinerario
										String pathName = path.name.substring(2);
										pathList.add("I:" +pathName);
										
										// aggiunta itinerario, se non già esportato
										
										if (!pathItinerarioScritti.contains(path.idPath))
										{
											String name = path.name.substring(2);
											List<PathBase>	lp	= new LinkedList<PathBase>();
											lp.add(path);
											ItinerariFile.aggiungiItinerario(fileItinerari, "I:" + name, lp);
											pathItinerarioScritti.add(path.idPath);
										}
									}
								}

							//	segnala gli eventuali path mancanti
							if (binariAlternativiStazionePrec.size() != binariAggiunti.size())
							{
								// STAZIONE BINARIO PRECEDENTE PATH MANCANTE
								for (Integer idBin : binariAlternativiStazionePrec)
								{
									
									DatiBinario db2		=  binari.get(piazzamentoBase);

									String p2 = dlzs.descrizione +	"_" + db2.mappaDescrizioniBinario.get(tipoCodice.getID());
									
									if (!binariAggiunti.contains(idBin)) // binari di partenza
									{
										DatiBinario db1		=  binariPrec.get(idBin);
										DatiLocalitaFileSimulazione	dlzs1 = mapDatiLocalitaFileSimulazione.get(idLocalitaConSegnaliPrecedente);
										String p1 = dlzs1.descrizione +	"_" + db1.mappaDescrizioniBinario.get(tipoCodice.getID());
										
										String zonaSim = dlzs.descizioneZonaSim;
										log.addEvent(MessageFormat.format(testi.getString("Corse.pathAlternativoMancante"), p1, p2,
												numeroTreno, zonaSim));

										// cerca i path che sono stati esportati sotto
										if (binariAlternativiStazioneEsportatiPrec != null)
										{
											Path path = binariAlternativiStazioneEsportatiPrec.get(idBin);
											if (path == null)
												log.addEvent(testi.getString("Corse.piazzamentoAlternativoNonPossibile"));
											else
											{
												String pathName = path.name.substring(2);
												pathList.remove("I:" + pathName);
											}
										}
									}
								}
							}
							//	esporta i path tra la stazione precedente e quella con i segnali di partenza
							
							binariAggiunti = new HashSet<Integer>();

							// Outbound detour: paths from the previous placement to each
							// alternative here, remembered by destination track for the next
							// station's check.
							for (Path path : listaPath)
							{
								if (path.idBinarioStart == piazzamentoBasePrecedente && binariAlternativiStazione.contains(path.idBinarioStop) )
								{
									binariAlternativiStazioneEsportati.put(path.idBinarioStop, path); //	binario di destinazione
									
									//	Esporta l'itinerario
									
									String pathName = path.name.substring(2);
									pathList.add("I:" +pathName);
									
									binariAggiunti.add(path.idBinarioStop);
									
									// aggiunta itinerario, se non già esportato
									
									if (!pathItinerarioScritti.contains(path.idPath))
									{
										String name = path.name.substring(2);
										List<PathBase>	lp	= new LinkedList<PathBase>();
										lp.add(path);
										ItinerariFile.aggiungiItinerario(fileItinerari, "I:" + name, lp);
										pathItinerarioScritti.add(path.idPath);
									}	
								}
							}

							//	segnala gli eventuali path mancanti
							if (binariAlternativiStazione.size() != binariAggiunti.size() &&
									idLocalitaConSegnaliPrecedente > 0)
							{
								//  STAZIONE BINARIO SUCCESSIVO
								for (Integer idBin : binariAlternativiStazione)
								{
									DatiBinario db1		=  binariPrec.get(piazzamentoBasePrecedente);
									
									DatiLocalitaFileSimulazione dlzs1 = mapDatiLocalitaFileSimulazione.get(idLocalitaConSegnaliPrecedente);
									
									String p1;
									if (db1 == null || db1.getDescrizione(tipoCodice) == null)
										p1 = dlzs1.descrizione +	"_(empty)";
									else
										p1 = dlzs1.descrizione +	"_" + db1.getDescrizione(tipoCodice);
									
									
									String zonaSim = dlzs.descizioneZonaSim;
									
									if (!binariAggiunti.contains(idBin)) // binari di destinazione
									{
										DatiBinario	db2	=  binari.get(idBin);
										String p2;
										if (db2 == null || db2.getDescrizione(tipoCodice) == null)
											p2 = dlzs.descrizione + "_(empty)";
										else
											p2 = dlzs.descrizione + "_" + db2.getDescrizione(tipoCodice);

										log.addEvent(MessageFormat.format(testi.getString("Corse.pathAlternativoMancante"),
												p1, p2,
												numeroTreno, zonaSim));
									}
								}
							}
						}
						// The exported map is kept only after a previous station existed, so it
						// stays null while the second station is processed.
						if (idLocalitaConSegnaliPrecedente > 0)
							binariAlternativiStazioneEsportatiPrec			= binariAlternativiStazioneEsportati;
						piazzamentoBasePrecedente		= piazzamentoBase;
						idLocalitaConSegnaliPrecedente	= dlzs.idLocalita;
						binariAlternativiStazionePrec			= binariAlternativiStazione;
					}
				}
				
				idArcoPrecedente = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
			} // Iterator su tutto il percorso
			
			//	Associa ad ogni treno i piazzamenti alternativi
			risultato.put(idTreno, pathList);
		}
	
		return risultato;
	}

	public	Map<IDTreno, LinkedHashSet<String>> calcolaItinerariPrioritaBassa()
	{
		// Works only from mapItinerari, so only trains written under their own number with
		// conservaListaPath set are covered; it logs at SEVERE and returns null before
		// calcolaItinerarioPrincipale.
		Map<IDTreno, LinkedHashSet<String>> risultato = new HashMap<IDTreno, LinkedHashSet<String>>();
		// se non c'è la lista di path originale, questo non si può eseguire
		if (mapItinerari	== null)
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE,null,"mapItinerari null");
			return null;
		}
		
		// cache per i path alternativi relativi ad ogni idPath
		Map<Integer, LinkedList<Path>>	pathCorrispondenti	= new HashMap<Integer, LinkedList<Path>>();
		
		// The written-path set survives between calls, so repeated calls do not write the same
		// path again.
		if (pathAlternativiScritti == null)
			pathAlternativiScritti = new HashSet<Integer>();
		
		//	Calcola itinerari e path alternativi di bassa priorità
		for (IDTreno idTreno : mapItinerari.keySet())
		{
			// lista dei path relativi all'itinerario
			List<Path> itinerario = mapItinerari.get(idTreno);

			// calcola path alternativi se bassa priorità			
			LinkedHashSet<String> pathList = calcolaPathsPrioritaBassa(itinerario, pathCorrispondenti);

			risultato.put(idTreno, pathList);
		}		
		return risultato;
	}
	

	
	/**
	 * For each path of the itinerary it reads the other DB paths between the same two tracks that
	 * start on the same arc, lists their "I:" names and writes each to the document once. For
	 * example, path 10 from track 3 to 7 on arc 5, with DB paths 10 and 11 on arc 5 and 12 on arc
	 * 6, yields only 11.
	 */
	private	LinkedHashSet<String> calcolaPathsPrioritaBassa(List<Path> itinerario, Map<Integer, LinkedList<Path>> pathCorrispondenti)
	{
		LinkedHashSet<String>	pathList = new LinkedHashSet<String>();
		for (Path p : itinerario)
		{
			if (!pathCorrispondenti.containsKey(p.idPath))
			{
				LinkedList<Path> pathAlternativiBinari = con.leggiPathDaBinariStazione(p.idBinarioStart, p.idBinarioStop);
			
				LinkedList<Path> pathAlternativi	= new LinkedList<Path>();
				// memorizza solo quelli con stesso arcoStart di quello originale
				for (Path newPath : pathAlternativiBinari)
				{
					// The original path is excluded by idPath, and paths starting on another arc
					// are left out.
					if (newPath.idArcoStart == p.idArcoStart && newPath.idPath != p.idPath)
					{
						pathAlternativi.add(newPath);
					}
				}
			
				// An empty list is cached as well, so a path without alternatives is not queried
				// again.
				pathCorrispondenti.put(p.idPath, pathAlternativi);
			}
			// tutti i path potenziali
			LinkedList<Path> pathAlternativi	= pathCorrispondenti.get(p.idPath);
			
			if (pathAlternativi != null && !pathAlternativi.isEmpty())
			{
				for (Path path : pathAlternativi)
				{
					//	Esporta l'itinerario
					
					String pathName = path.name.substring(2);
					pathList.add("I:" +pathName);
					
					// aggiunta itinerario, se non già esportato
					if (!pathAlternativiScritti.contains(path.idPath))
					{
						String name = path.name.substring(2);
						List<Path>	lp	= new LinkedList<Path>();
						lp.add(path);
						ItinerariFile.aggiungiItinerario(fileItinerari, "I:" + name, lp);
						pathAlternativiScritti.add(path.idPath);
					}
				}
			}
		}
		return pathList;
	}
	

	//	Ritorna la lista dei path dell'itinerario del treno specificato (null in caso di errore)
	private LinkedList<Path>	calcolaItinerarioTreno	(String numeroTreno, IDTreno idTreno,
			Map<Integer, DatiLocalitaFileSimulazione> mapDatiLocalitaZonaSimulazione,
			List<DatiTrenoCorrispondente> listaManovreTreno)
	{
		// The route is copied and limited to simulation localities. Each signalled station then
		// gets a placement, taken from the timetable or computed. For each pair of consecutive
		// signalled stations one DB path is chosen. Any error sets errorePath, which discards the
		// whole result and leaves no reduced route for the train.
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		//	numero di Stazioni attraversate (gli itinerari arrivano solo alle stazioni)
		int						progressivoPath				= 0;
		//	Path richieste per l'itinerario
		LinkedList<Path>		listaPath					= new LinkedList<Path>();
		//	errore nel path o matrice
		boolean					errorePath					= false;
			
		// Last signalled station met; its placement and leaving arc start the next path.
		DatiPercorsoLocalita dpPrecedenteConSegnaliPartenza = null;
		
		LinkedList<DatiPercorsoLocalita>	percorso	= mapPercorsi.get(idTreno);

		LinkedList<DatiPercorsoLocalita>	percorsoRidotto	= new LinkedList<DatiPercorsoLocalita>();
			
		// Each point is copied, so placements assigned below are set on the copy and not on the
		// objects in mapPercorsi.
		for (DatiPercorsoLocalita dpl : percorso)
		{
			DatiPercorsoLocalita newDPL = new DatiPercorsoLocalita(dpl);
			// The if governs the add on the next line despite the blank line between them: only
			// points whose locality is in localitaComprese are kept.
			if (setSimulazione.localitaComprese.contains(dpl.idLocalita))
				
			percorsoRidotto.add(newDPL);
		}
		
		Iterator<DatiPercorsoLocalita> iDPL = percorsoRidotto.iterator();

		while (iDPL.hasNext())
		{
			DatiPercorsoLocalita newDPL = iDPL.next();
			
			//	Cerca la stazione relativa alla Localita
			DatiLocalitaFileSimulazione dlfs	=  mapDatiLocalitaZonaSimulazione.get(newDPL.idLocalita);

			// The simulation data is looked up for each kept locality and is expected to contain
			// it.
			boolean haSegnaliPartenza = dlfs.tipoLocalita.isStazione();
			
			// With single-track default placement enabled for a non-excluded locality, the station
			// counts as simple when the arc leaving the previous signalled station or the arc
			// leaving this point is of FSB type.
			boolean isSemplice = false;
			if (piazzamentoDefaultSuSempliceBinario && !setStazioniEscluseBinarioSemplice.contains(newDPL.idLocalita))
			{
				if (dpPrecedenteConSegnaliPartenza != null)
				{
					DatiArco da = mapArchi.get(dpPrecedenteConSegnaliPartenza.datiPercorsoArco.idArco);
					
					if (da.getTipo().isFSB())
					{
						isSemplice = true;
					}
				}
				
				if (newDPL.datiPercorsoArco != null)
				{
					DatiArco da = mapArchi.get(newDPL.datiPercorsoArco.idArco);
					
					if (da != null && da.getTipo().isFSB())
					{
						isSemplice = true;
					}
				}
			}

			if (haSegnaliPartenza)
			{
				Integer piazzamento;
	            // A placement is computed when the timetable has none, or at a simple station
	            // other than the first signalled station and the route's last point, which keep
	            // their timetable placement.
	            if (newDPL.idBinarioPiazzamento == null ||
	            		(isSemplice && progressivoPath != 0 && iDPL.hasNext()))
	            {
						piazzamento = null;
						// With connections, the last one listed at this locality is used, and the
						// placement is taken from the other trains of that connection.
						if (listaManovreTreno != null)
						{
							DatiTrenoCorrispondente dtc		= null;
							for (DatiTrenoCorrispondente dtc2 : listaManovreTreno)
							{
								if (dtc2.idLocalita == newDPL.idLocalita)
								{
									dtc = dtc2;
								}
							}
							if (dtc != null)
							{
								Set<TrenoPassaggio>	setTP	= new HashSet<TrenoPassaggio>();
								for (TrenoPassaggioCorrispondenza tpc : Iterables.concat(dtc.idTreniInArrivo, dtc.idTreniInPartenza))
								{
									// IDTreno is compared by equality, so an equal but distinct
									// object is skipped too.
									if (tpc.getIDTreno().equals(idTreno))
										; //	non aggiungere il treno attuale
									else
										setTP.add(tpc.getTrenoPassaggio());
								}

								// Each call overwrites the result, so the placement is that of
								// whichever train the HashSet yields last, even if that is null.
								for (TrenoPassaggio tp : setTP)
									piazzamento		= calcolaPiazzamento	(tp);
							}
						}
						if (piazzamento == null)
							piazzamento		= calcolaPiazzamento	(new TrenoPassaggio(idTreno, newDPL.passaggio));
						
						if (piazzamento != null)
						{
							// -1 is treated as a station-matrix error: it is still stored and
							// counted, but the error flag makes the method return null.
							if (piazzamento == -1)
							{
								log.addEvent(MessageFormat.format	(testi.getString("Corse.erroreMatriceStazione"),
																	dlfs.descrizione, numeroTreno));
								errorePath = true;
							}
							
							// Counts signalled stations with a placement; it is only tested for
							// being zero, to spot the first station.
							progressivoPath++;
						}
						else
						{
							log.addEvent(MessageFormat.format	(testi.getString("Corse.piazzamentoIgnoto"), numeroTreno, dlfs.descrizione));
							errorePath = true;
						}
					newDPL.idBinarioPiazzamento = piazzamento;
				}	else	progressivoPath++;
			
				//	Calcola il path della stazione (partendo dal binario relativo alla stazione
				//	precedente alla stazione corrente)
				if (dpPrecedenteConSegnaliPartenza != null)
				{
					// Placements can still be null here after a failed placement, in which case no
					// path is chosen for this pair.
					if (dpPrecedenteConSegnaliPartenza.idBinarioPiazzamento != null && newDPL.idBinarioPiazzamento != null)
					{
						// leggere i path del binario precedente
						Path	pathScelto = null;
						// All DB paths from the previous station's track to this station's track.
						LinkedList<Path> pathList = con.leggiPathDaBinariStazione(dpPrecedenteConSegnaliPartenza.idBinarioPiazzamento, newDPL.idBinarioPiazzamento);
						// errore se non è disponibile alcun path
						if (pathList.isEmpty())
						{
							//	segnala errore
							
							Map<Integer, DatiBinario>	binari	= interfacciaOrario.getInfrastruttura().
									getBinariStazione(dpPrecedenteConSegnaliPartenza.idLocalita);
							// The message needs both track objects; errorePath is set whether or
							// not it can be built.
							DatiBinario	db1	=  binari.get(dpPrecedenteConSegnaliPartenza.idBinarioPiazzamento);
							
							if (db1 !=  null)
							{
								DatiLocalitaFileSimulazione dlzs1 = mapDatiLocalitaZonaSimulazione.get(dpPrecedenteConSegnaliPartenza.idLocalita);
								
								String p1 = dlzs1.descrizione +	"_" + db1.getDescrizione(tipoCodice);

								// STAZIONE BINARIO SUCCESSIVO
								binari			= interfacciaOrario.getInfrastruttura().getBinariStazione(newDPL.idLocalita);
								String zonaSim = dlfs.descizioneZonaSim;
								DatiBinario	db2	=  binari.get(newDPL.idBinarioPiazzamento);
								
								if (db2 != null)
								{
									String p2 = mapDatiLocalitaZonaSimulazione.get(newDPL.idLocalita).descrizione +
											"_" + db2.getDescrizione(tipoCodice);
									
									log.addEvent(MessageFormat.format	(testi.getString("Corse.pathMancante"),
											p1, p2,
											numeroTreno, zonaSim));
								}
							}
						
							errorePath = true;
						}

						//	cerca il path con priorità minore tra quelli che iniziano dall'arco di uscita
						//	della stazione di partenza.
						
						for (Path	p : pathList)
						{
							// Candidates start on the arc leaving the previous station or have
							// start arc 0. A real-arc candidate replaces a chosen arc-0 one, and
							// among equal arcs the lowest priorita wins. E.g. leaving arc 5 with
							// A(arc 0, prio 1), B(arc 5, prio 3), C(arc 5, prio 2) in that order:
							// A, then B, then C is chosen.
							if (p.idArcoStart == dpPrecedenteConSegnaliPartenza.datiPercorsoArco.idArco || p.idArcoStart == 0)
							{
								if (pathScelto != null &&
										pathScelto.idArcoStart == 0 &&
										p.idArcoStart > 0)
								{
									pathScelto	= null;
								}
								if (pathScelto == null)
									pathScelto = p;
								else
								{
									if (pathScelto.priorita > p.priorita &&
										pathScelto.idArcoStart == p.idArcoStart)
											pathScelto = p;
								}
							}
						}
						
						// verifica la correttezza dell'itinerario (identificabilità).
						// il path per cui è stato fatto il match deve poter essere univocamente
						// determinato della stazione di partenza e da quella d'arrivo.
						
						if (pathScelto == null && !pathList.isEmpty())
						{	// vi erano, sono stati scartati quindi il problema non é in pratica al sorgente
							// ma nel fatto che in più c'è uno stesso path semplice che termina allo stesso binario in uno stesso arrivo con lo stesso arcoStart
						
						
							//	segnala errore
							
							Map<Integer, DatiBinario>	binari	= interfacciaOrario.getInfrastruttura().
									getBinariStazione(dpPrecedenteConSegnaliPartenza.idLocalita);
							// Paths existed but none started on the leaving arc or on arc 0, so
							// the message names the leaving arc's description as well.
							DatiBinario	db1	=  binari.get(dpPrecedenteConSegnaliPartenza.idBinarioPiazzamento);

							String p1 = mapDatiLocalitaZonaSimulazione.get(dpPrecedenteConSegnaliPartenza.idLocalita).descrizione +
									"_" + db1.getDescrizione(tipoCodice);
							
							// STAZIONE BINARIO SUCCESSIVO
							binari			= interfacciaOrario.getInfrastruttura().getBinariStazione(newDPL.idLocalita);
							DatiBinario	db2	=  binari.get(newDPL.idBinarioPiazzamento);
							
							String p2 = mapDatiLocalitaZonaSimulazione.get(newDPL.idLocalita).descrizione +
									"_" + db2.getDescrizione(tipoCodice);
							
							IDatiArco	da = mapArchi.get(dpPrecedenteConSegnaliPartenza.datiPercorsoArco.idArco);
							log.addEvent(MessageFormat.format	(testi.getString("Corse.pathMultiploMancante"),
									p1, p2, da.getDescrizione(tipoCodice), numeroTreno));
							
							errorePath = true;
						}
						
						// A null path can be added only together with errorePath, and that list is
						// then discarded.
						listaPath.add(pathScelto);
					}
				}
			
				// The station becomes the start of the next path even when its placement failed.
				dpPrecedenteConSegnaliPartenza	= newDPL;
			}
		}

		// The reduced route is stored only on success, which later passes and the manoeuvre block
		// rely on.
		if (!errorePath)
			mapPercorsiRidotti.put(idTreno, percorsoRidotto);

		return errorePath ? null : listaPath;
	}

/**
    Calcola il piazzamento standard di un treno (numero binario).
 */
    private	Integer calcolaPiazzamento	(TrenoPassaggio tp)
    {
		// The train may be another train of a connection; null when its route was not loaded.
		List<DatiPercorsoLocalita>	percorso	= mapPercorsi.get(tp.getIDTreno());
		
		if (percorso == null)
			return null;
		
		//	get info su origine
		DatiPercorsoLocalita dpl = percorso.get(tp.getPassaggio()-1);
		
		// Passage numbers are 1-based positions in the full route, so passage 3 reads element 2; a
		// placement already in the timetable wins.
		if (dpl.idBinarioPiazzamento != null)
			return dpl.idBinarioPiazzamento;		//	trovato piazzamento utilizzato dal programma dei treni

		Integer	idArcoIngresso	= null;
		
		// precedente
		
		DatiPercorsoLocalita dpPrecedente = null;

		// The entering arc is the arc leaving the previous point; the first point has none.
		if (tp.getPassaggio() > 1)
		{
			dpPrecedente = percorso.get(tp.getPassaggio()-2);
		}
		
		if (dpPrecedente != null && dpPrecedente.datiPercorsoArco != null)
			idArcoIngresso	= dpPrecedente.datiPercorsoArco.idArco;
		
		Integer	idArcoUscita	= null;
		
		if (dpl.datiPercorsoArco != null)
			idArcoUscita	= dpl.datiPercorsoArco.idArco;
		
		//	Cerca il piazzamento dalla matrice di stazione
		Integer	piazzamento	= cercaPiazzamentoDaMatrice	(dpl.idLocalita, idArcoIngresso, idArcoUscita, dpl.tipoPassaggio);
		
		//	verifica se treno commerciale
		if (piazzamento == null && !tp.getIDTreno().isTrenoSingolo())
		{
			//	prova con la famiglia
			LinkedList<DatiFamigliaPercorsoLocalita>	percorsoFamiglia	=
			interfacciaOrario.getFamiglie().getPercorsoFamiglia(tp.getIDTreno().getIDFamiglia());
			
			// Falls back to the family route when the matrix gives nothing and the train is not
			// single; passaggioF is the 1-based position in the family route.
			int	passaggioF	=	interfacciaOrario.getTreni().getPassaggioFamigliaDaPassaggioTreno(tp.getIDTreno(), dpl.passaggio);

			TipoPassaggio	tipoPassaggioF = percorsoFamiglia.get(passaggioF-1).tipoPassaggio;
			
			//	verifica se direttissimo
			if (tp.getIDTreno().getProgressivaTrenoFamiglia() != null)
			{
				//	verifica se arriva dall'origine
				if (passaggioF >= 2)
				{
					// With a progressiva set, the entering arc is the one leaving the family point
					// before, so it needs passaggioF of at least 2; e.g. passaggioF 4 reads
					// element 2.
					int	idArcoIngressoF	= percorsoFamiglia.get(passaggioF-2).datiFamigliaPercorsoArco.idArco;
					piazzamento = cercaPiazzamentoDaMatrice	(dpl.idLocalita, idArcoIngressoF, idArcoUscita, tipoPassaggioF);
				}
			}
			else	//	regionale
			{
				//	verifica se arriva dalla destinazione
				if (passaggioF < percorsoFamiglia.size())
				{
					// Otherwise the inverse arc of the family point itself serves as entering arc,
					// except at the family's last point; e.g. passaggioF 4 of 6 reads element 3's
					// idArcoInverso.
					int	idArcoIngressoF	= percorsoFamiglia.get(passaggioF-1).datiFamigliaPercorsoArco.idArcoInverso;
					piazzamento = cercaPiazzamentoDaMatrice	(dpl.idLocalita, idArcoIngressoF, idArcoUscita, tipoPassaggioF);
				}
			}
		}
		
		return piazzamento;
	}

	private Integer cercaPiazzamentoDaMatrice	(int idLocalita, Integer idArcoEntrante, Integer idArcoUscente, TipoPassaggio tipoPassaggio)
	{
		MatriciStazione	matriciStazione	= interfacciaOrario.getInfrastruttura().getMatriciStazione(idLocalita);
		
		// A station without matrices yields no placement.
		if (matriciStazione == null)
			return null;
		else
		{
			return matriciStazione.leggiSceltaDefaultBinario(idArcoEntrante, idArcoUscente, tipoPassaggio, false);
		}
	}
	//	Scrive un itinerario nel documento degli itinerari
	private boolean	scriviItinerario	(Document fileItinerari, LinkedList<? extends PathBase> listaPath, String nomeTreno)
	{
		// Null or empty lists are not written and give false; otherwise the itinerary is named
		// "I:" plus the train number.
		if (listaPath == null)
			return false;

		if (listaPath.isEmpty())
			return false;

		//	Esporta l'itinerario
		ItinerariFile.aggiungiItinerario(fileItinerari, "I:" + nomeTreno, listaPath);

		return true;
	}

    private HashMap<DatiManovra, DatiCostruzioneManovra> calcolaManovra(DatiManovra dm, int oraTrenoCorrispondente,
    		int idBinarioPiazzamento, int idLocalita,
			String numeroTreno, int idClassifica)
    {
    	// For shunting paths at the locality matching the manoeuvre's direction, station track and
    	// depot, it writes each once as an itinerary and builds one DatiCostruzioneManovra for the
    	// manoeuvre listing their names. It returns an empty map when nothing matches and null for
    	// a null manoeuvre, and it is only reached with the manoeuvre structures created.
    	if (dm == null)
    		return null;
    	
    	HashMap<DatiManovra, DatiCostruzioneManovra> manovre = new HashMap<DatiManovra, DatiCostruzioneManovra>();
    	
    	// legge i path di manovra della località (con cache)
    	List <PathManovra> lp = cachePathManovre.get(idLocalita);
    	
		// Shunting paths are read once per locality and cached for the object's lifetime.
		if (lp == null)
		{
			lp	= con.leggiPathManovre(idLocalita);
			cachePathManovre.put(idLocalita, lp);
		}
    	
		for	(PathManovra pm : lp)
		{
			if (pm.daDeposito == dm.arrivoDaDeposito &&
				pm.idBinarioStazione == idBinarioPiazzamento &&
				pm.idDeposito == dm.idLocalitaDeposito)
			{
				// The first character of the path name is replaced by "I", e.g. "Pabc" becomes
				// "Iabc".
				String	itineraryName	= "I" + pm.name.substring(1);

				if (!itinerariManovraInseriti.contains(itineraryName))
				{
					LinkedList<PathManovra> lpm	= new LinkedList<PathManovra>();
					lpm.add(pm);
					ItinerariFile.aggiungiItinerario(fileItinerari, itineraryName, lpm);
					itinerariManovraInseriti.add(itineraryName);
				}
							
				// The map is local to this call, so the data is created on the first matching path
				// and later matches only add names.
				DatiCostruzioneManovra	dcm	= manovre.get(dm);
				if (dcm == null)
				{
					dcm	= new DatiCostruzioneManovra	();
				
					// cerca numero treno connessione
					
					DatiTrenoCorrispondente	dcc	= interfacciaOrario.getManovre().getGiroTreni(dm.idCorrispondenza);
					
					if (dcc != null)
					{
						for (TrenoPassaggioCorrispondenza tpc : dcc.idTreniInArrivo)
						{
							if (dm.arrivoDaDeposito)
								dcm.numeriTrenoIngresso.add(interfacciaOrario.getTreni().getNumeroTreno(tpc.getIDTreno()));
							else
								dcm.numeriTrenoUscita.add(interfacciaOrario.getTreni().getNumeroTreno(tpc.getIDTreno()));
						}
				
						
						for (TrenoPassaggioCorrispondenza tpc : dcc.idTreniInPartenza)
						{
							if (dm.arrivoDaDeposito)
								dcm.numeriTrenoUscita.add(interfacciaOrario.getTreni().getNumeroTreno(tpc.getIDTreno()));
							else
								dcm.numeriTrenoIngresso.add(interfacciaOrario.getTreni().getNumeroTreno(tpc.getIDTreno()));
						}
					}
					
					// E.g. train "1234" gives "1234MI" when arriving from the depot and "1234MU"
					// otherwise.
					dcm.numeroManovra		= numeroTreno + "M" + (dm.arrivoDaDeposito ? "I" : "U");
					dcm.idCorrispondenza	= dm.idCorrispondenza;
					
					dcm.oraInizioManovra	= dm.getOraInizioManovra();

					dcm.arrivoDaDeposito	= dm.arrivoDaDeposito;
					dcm.composizione		= (IDatiComposizione)	interfacciaOrario.getDatiComuni().getComposizioni().mapComposizioni().get(dm.idComposizione);
					dcm.categoria			= interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idClassifica);
					dcm.localita			= interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);
					dcm.deposito			= interfacciaOrario.getInfrastruttura().mapLocalita().get(dm.idLocalitaDeposito);
					dcm.tdsMinimo			= dm.tdsMinimo;
					dcm.durataManovra		= dm.durataManovra;
					
					manovre.put(dm, dcm);
				}

					// Itinerary names are kept in the order the matching paths were found.
					dcm.itinerariManovra.addLast(itineraryName);
			}
		}
		return manovre;
    }
    
	private LinkedList<Path>	pathDaLocalita	(
			int	idLoc1,
			int	idLoc2,
			Map<Integer,Map<Integer, LinkedList<Path>>>	cachePaths
			)
	{
		// Two-level cache by first and second locality; a non-positive locality id, such as -1 for
		// no previous station, gets an empty list that is cached too.
		if (cachePaths == null) return null;

		Map<Integer, LinkedList<Path>>	cache2	= cachePaths.get(idLoc1);
		if (cache2 == null)
		{
			cache2	= new HashMap<Integer, LinkedList<Path>>();
			cachePaths.put(idLoc1, cache2);
		}

		LinkedList<Path>	ret	= cache2.get(idLoc2);
		if (ret == null)
		{
			if (idLoc1 > 0 && idLoc2 > 0)
			{
				Set<Integer> binari1	=
					interfacciaOrario.getInfrastruttura().getBinariStazione(idLoc1).keySet();
				Set<Integer> binari2	=
					interfacciaOrario.getInfrastruttura().getBinariStazione(idLoc2).keySet();

				// Paths are read between the full track sets of both stations, not between
				// specific placements.
				ret	= con.leggiPathDaLocalita(binari1, binari2);

				cache2.put(idLoc2, ret);
			}
			else
			{
				ret	= new LinkedList<Path>();
				cache2.put(idLoc2, ret);
			}
		}

		return ret;
	}

    private DatiPercorsoLocalita	passaggioDaPercorso	(LinkedList<DatiPercorsoLocalita> percorsoRidotto, int passaggio)
    {
    	// Searches by passage number, not by position, since the reduced route skips points;
    	// returns null when absent, e.g. for -1.
    	for (DatiPercorsoLocalita dpl : percorsoRidotto)
    	{
    		if (dpl.passaggio	== passaggio)
    			return dpl;
    	}
    	return null;
    }
}
