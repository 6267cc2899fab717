/*
 * Imports a RailSys timetable XML document, fed event by event by a SAX parser, into the timetable
 * engine behind InterfacciaOrario. The constructor loads lookup tables from the engine once: train
 * categories, service periodicities, stations, arcs and trainsets, each keyed by their description
 * in the chosen code type. While parsing, boolean flags track the position in the nesting railsys
 * > timetable > train > header/timetableentries > entry > connection, and each entry of the
 * current train is collected as a raw DatiPercorso. At the end of each train, salvaTreno turns
 * those entries into stops and creates the train; at the end of the timetable, salvaConnections
 * resolves the connections gathered across all trains.
 */
package com.cymelia.importazioni.RailSys;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RailSysFileParser extends DefaultHandler {
	
	// oggetti con funzioni globali
	private ParserLog log;
	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;
	private IDatiTipoCodice tipoCodice;
	private DatiScenario datiScenario;
	
	/**
	 * True while inside the railsys element and inside its timetable element; a train is only read
	 * when isTimetable is set.
	 */
	private boolean isRailsys, isTimetable;
	
	// dati utili durante il parsing
	private DatiTrenoSingolo datiTreno;
	/**
	 * Set between the header tags of an accepted train, so that a service element is read only
	 * there.
	 */
	private boolean isHeader;
	/**
	 * Periodicity ID from the header's service element; 0 means none was matched, and then no
	 * periodicity is set on the train.
	 */
	private int periodicitaTreno;
	private boolean isTimetableEntries, isEntry;
	/**
	 * Raw entries of the current train in file order, including ones whose station is unknown;
	 * null outside an accepted train.
	 */
	private LinkedList<DatiPercorso> percorso;
	/**
	 * Filled across all trains and resolved only when the timetable element closes, so a
	 * connection may name a train that appears later in the file.
	 */
	private HashSet<DatiConnection> connections;
	
	// variabili di conversione id
	private HashMap<String, IDTreno> mapNomeIDTreno;
	/**
	 * Numbers already created in the current document, used only to warn about duplicates; it is
	 * recreated in startDocument.
	 */
	private HashSet<String> setNumeriTreni;
	/**
	 * Train "number" to its "typeNumber" attribute, read back in salvaTreno to pick the trainset.
	 */
	private HashMap<String, String> mapTrenoComposizione;
	private HashMap<String, IDatiComposizione> mapNomiComposizioni;
	/**
	 * Category description in the chosen code type to category ID; a train whose class is not a
	 * key here is skipped.
	 */
	private Map<String, Integer> mapClassificaTreni;
	private Map<String, Integer> mapPeriodicitaTreno;
	private Collection<DatiFestivitaNazionali> listaFestivitaNazionali;
	/**
	 * Station ID to station data, used to describe both ends of a missing arc in error messages.
	 */
	private Map<Integer, DatiLocalita> mapLocalita;
	private Map<String, Integer> mapNomiLocalita;
	private OraParser oraParser;
	private Map<Integer, DatiArco> mapArchi;
	/**
	 * Origin station ID to the IDs of the arcs leaving it, so that finding the arc between two
	 * stops only scans one station's arcs.
	 */
	private Map<Integer, Set<Integer>> mapArchiUscenti;
	/**
	 * Cache of station ID to track name to track ID, filled the first time a station is met in
	 * salvaTreno.
	 */
	private Map<Integer, Map<String, Integer>> mapBinariLocalita;
	
	
	/**
	 * Lookups are built here once and reused for every document parsed with this instance; only
	 * the per-document state is reset in startDocument.
	 */
	public RailSysFileParser(DBConnector con, InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice, ParserLog log, DatiScenario ds) {
		this.log = log;
		this.con = con;
		this.interfacciaOrario = interfacciaOrario;
		this.tipoCodice = tipoCodice;
		this.datiScenario = ds;
		oraParser = new StandardOraParser();
		
		mapClassificaTreni = new HashMap<String, Integer>();
		// The train class of the file is matched to the category description in the chosen code type.
		for (com.cymelia.strutture.IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
			mapClassificaTreni.put(dct.getDescrizione(tipoCodice), dct.getID());
		mapPeriodicitaTreno = interfacciaOrario.getPeriodicita().getNomiBreviServizi();
		listaFestivitaNazionali = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
	
		mapLocalita = new HashMap<Integer, DatiLocalita>(interfacciaOrario.getInfrastruttura().mapLocalita());
		mapNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
		mapBinariLocalita = new HashMap<Integer, Map<String, Integer>>();
		mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		mapArchiUscenti = new HashMap<Integer, Set<Integer>>();
		// Groups arcs by origin: arcs 7 (A to B) and 9 (A to C) give the entry A to {7, 9}.
		for (DatiArco da : mapArchi.values()) {
			Set<Integer> archiUscenti = mapArchiUscenti.get(da.idLocalitaProvenienza);
			if (archiUscenti == null) {
				archiUscenti = new HashSet<Integer>();
				mapArchiUscenti.put(da.idLocalitaProvenienza, archiUscenti);
			}
			archiUscenti.add(da.idArco);
		}
		
		connections = new HashSet<DatiConnection>();
		
		mapNomeIDTreno = new HashMap<String, IDTreno>();
		mapTrenoComposizione = new HashMap<String, String>();
		// prepara mappa nomi composizione
		mapNomiComposizioni = new HashMap<String, IDatiComposizione>();
		for (IDatiComposizione dc:interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
			mapNomiComposizioni.put(dc.getDescrizione(tipoCodice), dc);
		
	}

	
	@Override
	public void startDocument() {
		// Connections and the train-name map are not cleared here, so they carry over if this
		// handler parses a second document.
		this.isRailsys = false;
		this.isTimetable = false;
		this.datiTreno = null;
		this.isHeader = false;
		this.periodicitaTreno = 0;
		this.isTimetableEntries = false;
		this.isEntry = false;
		this.percorso = null;
		this.setNumeriTreni = new HashSet<String>();
	}


	@Override
	public void startElement(String uri, String localName, String name, Attributes attr) {
		
		// The connection belongs to the entry just added, so percorso.size() is that entry's
		// 1-based position among the train's raw entries, and its station is the last one
		// collected.
		if (isEntry && name.equals("connection")) {
			DatiConnection dc = new DatiConnection();
			dc.numeroTrenoCollegato = datiTreno.nome;
			dc.numeroTrenoProvenienza = attr.getValue("trainNumber");
			dc.passaggio = percorso.size();
			dc.nomeLocalita = percorso.getLast().nomeLocalita;
			connections.add(dc);
		}
		
		// Planned times (requestedArrival/requestedDeparture) take precedence, and the plain
		// arrival/departure attributes are used only when those are absent.
		if (isTimetableEntries && name.equals("entry")) {
			isEntry = true;
			DatiPercorso passaggio = new DatiPercorso();
			passaggio.nomeLocalita = attr.getValue("stationID");
			passaggio.oraArrivo = attr.getValue("requestedArrival");
			if (passaggio.oraArrivo==null)
				passaggio.oraArrivo = attr.getValue("arrival");
			passaggio.oraPartenza = attr.getValue("requestedDeparture");
			if (passaggio.oraPartenza==null)
				passaggio.oraPartenza = attr.getValue("departure");
			// viene salvata la micrososta
			passaggio.tdsMin = attr.getValue("minStopTime");
			passaggio.tipoFermata = attr.getValue("type");
			// viene salvato il nome della composizione
			passaggio.composizione = attr.getValue("trainTypeNumber");
			passaggio.binarioPiazzamento = attr.getValue("trackID");
			percorso.add(passaggio);
		}
		// Checks run from innermost to outermost element, so a flag set by this element is not
		// read again while the same start tag is handled.
		if (datiTreno != null && name.equals("timetableentries")) {
			this.isTimetableEntries = true;
		}
		// riga che indica la periodicità del servizio ferroviario
		if (isHeader && name.equals("service")) {
			Integer i = mapPeriodicitaTreno.get(attr.getValue("opday"));
			if (i==null ) {
				log.addEvent("Unknown train service " + attr.getValue("opday"));
			}
			else
				this.periodicitaTreno = i;
		}
		// datiTreno is null when the train's class was unknown, so the header and entries of a
		// skipped train are ignored as well.
		if (datiTreno != null && name.equals("header")) {
			this.isHeader = true;
		}
		// inizio dichiarazione di un nuovo treno
		if (isTimetable && name.equals("train")) {
			// The train's "number" becomes its internal key, while its "name" becomes the first
			// number change, starting at stop 1.
			String clas = attr.getValue("class");
			// se la categoria non risulta presente il treno viene saltato
			if (!mapClassificaTreni.containsKey(clas)) {
				log.addEvent("Unknown train category " + clas);
			} else {
				this.datiTreno = new DatiTrenoSingolo();
				datiTreno.attivo = true;
				datiTreno.nome = attr.getValue("number");
				datiTreno.idCategoria = mapClassificaTreni.get(clas);
				DatiCambioNumero dcn = new DatiCambioNumero();
				dcn.daPassaggio = 1;
				dcn.numero = attr.getValue("name");
				datiTreno.cambiNumero.add(dcn);
				this.percorso = new LinkedList<DatiPercorso>();
				// memorizza nome composizione
				mapTrenoComposizione.put(datiTreno.nome, attr.getValue("typeNumber"));
			}
		}
		if (isRailsys && name.equals("timetable"))
			this.isTimetable = true;
		if (!isRailsys && name.equals("railsys"))
			this.isRailsys = true;
	}
	
	
	@Override
	public void endElement(String uri, String localName, String name) {
		// Each closing tag clears only the flag it owns; the train and timetable tags also trigger
		// the save steps.
		if (isRailsys && name.equals("railsys"))
			this.isRailsys = false;
		if (isTimetable && name.equals("timetable")) {
			// algoritmo di salvataggio delle connections
			salvaConnections();
			this.isTimetable = false;
		}
		if (datiTreno != null && name.equals("train")) {
			// algoritmo di salvataggio dati
			salvaTreno();
			datiTreno = null;
			this.periodicitaTreno = 0;
			this.percorso = null;
		}
		if (isHeader && name.equals("header"))
			this.isHeader = false;
		if (isTimetableEntries && name.equals("timetableentries"))
			isTimetableEntries = false;
		if (isEntry && name.equals("entry"))
			isEntry = false;
	}

	
	@Override
	public void endDocument() {
	}
	
	
	@Override
	public void characters(char[] ch, int start, int length) {
	}
	
	
	@Override
	public void ignorableWhitespace (char[] ch, int start, int length) {
	}
	
	
	// Prefix Mapping
	@Override
    public void startPrefixMapping(String prefix, String uri) {
	}
	@Override
    public void endPrefixMapping(String prefix) {
	}
	
	
	// Controllo Errori
	@Override
	public void warning(SAXParseException spe) {
		System.out.println("Warning at line " + spe.getLineNumber());
		System.out.println(spe.getMessage());
	}
	
	/**
	 * Rethrowing stops the parse, after the message is printed.
	 */
	@Override
	public void fatalError(SAXParseException spe) throws SAXException {
		System.out.println("Fatal error at line " + spe.getLineNumber());
		System.out.println(spe.getMessage());
		throw spe;
	}
	
	
	// algoritmo di salvataggio del treno
	private void salvaTreno() {
		// Builds the kept stops in ldpl and, on any error, creates nothing; warnings such as an
		// unknown station or a missing trainset do not block creation.
		DatiPercorsoLocalita dplPrec = null;
		boolean errore = false;
		LinkedList<DatiPercorsoLocalita> ldpl = new LinkedList<DatiPercorsoLocalita>();
		for (DatiPercorso dp:this.percorso) {
			// trasformazione DatiPercorso (importazione) in DatiPercorsoLocalita (db)
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			// trasforma il nome della localita in ID
			if (!this.mapNomiLocalita.containsKey(dp.nomeLocalita)) {
				log.addEvent("Warning: missing station " + dp.nomeLocalita + " (train " + datiTreno.cambiNumero.getFirst().numero + ")");
			} else {
				int idLoc = this.mapNomiLocalita.get(dp.nomeLocalita);
				// Track names come from the left-signal, right-signal and track descriptions for
				// the code type; a later put with the same name overwrites an earlier one.
				if (!this.mapBinariLocalita.containsKey(idLoc)) {
					Map<Integer, DatiBinario> mapDB = interfacciaOrario.getInfrastruttura().getBinariStazione(idLoc);
					Map<String, Integer> mapNomiBinari = new HashMap<String, Integer>();
					for (DatiBinario db:mapDB.values()) {
						String s;
						s = db.mappaDescrizioniSegnaleSx.get(tipoCodice.getID());
						if (s!= null) mapNomiBinari.put(s, db.idBinario);
						s = db.mappaDescrizioniSegnaleDx.get(tipoCodice.getID());
						if (s!= null) mapNomiBinari.put(s, db.idBinario);
						s = db.getDescrizione(tipoCodice);
						if (s!=null) mapNomiBinari.put(s, db.idBinario);
					}
					this.mapBinariLocalita.put(idLoc, mapNomiBinari);
				}
				// Null when the trackID attribute is missing or names no known track of that
				// station.
				Integer idBinario = this.mapBinariLocalita.get(idLoc).get(dp.binarioPiazzamento);

				dpl.idLocalita = idLoc;
				dpl.idBinarioPiazzamento = idBinario;
				// determina se la stazione e' uguale alla precedente
				if (dplPrec!=null && dplPrec.idLocalita==idLoc) {
					if (idBinario!=null && dplPrec.idBinarioPiazzamento==null) {
						ldpl.removeLast();
						if (ldpl.isEmpty()) dplPrec=null;
						else dplPrec = ldpl.getLast();
					} else {
						dpl.idLocalita=0;
					}
				}
			}
			// orari ridotti ai secondi del giorno
			if (dp.oraArrivo!=null)
				dpl.oraArrivo = oraParser.parsaOra(dp.oraArrivo) % 86400;
			if (dp.oraPartenza!=null)
				dpl.oraPartenza = oraParser.parsaOra(dp.oraPartenza) % 86400;
			// A stop without arrival time uses its departure time as arrival.
			if (dpl.oraArrivo==null)
				dpl.oraArrivo=dpl.oraPartenza;
			if (dp.tipoFermata.equals("pass"))
				dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			else if (dp.tipoFermata.equals("stop"))
				dpl.tipoPassaggio = TipoPassaggio.FERMATA;
			else {
				log.addEvent("Error: unknow entry type " + dp.tipoFermata + " (train: " + datiTreno.cambiNumero.getFirst().numero + ")");
				errore = true;
			}
			if (dplPrec!=null && dpl.idLocalita>0 && dpl.datiPercorsoArco==null) {
				// cerca l'arco che connette le due
				Set<Integer> archiUscenti = this.mapArchiUscenti.get(dplPrec.idLocalita);
				if (archiUscenti != null)
				for (int idArco:archiUscenti) {
					DatiArco da = this.mapArchi.get(idArco);
					if (da.idLocalitaDestinazione == dpl.idLocalita) {
						dplPrec.datiPercorsoArco = new DatiPercorsoArco();
						dplPrec.datiPercorsoArco.idArco = da.idArco;
					}
				}
				// controllo se ha trovato l'arco
				if (dplPrec.datiPercorsoArco==null) {
					errore = true;
					String inizio = this.mapLocalita.get(dplPrec.idLocalita).getDescrizione(tipoCodice);
					String fine = this.mapLocalita.get(dpl.idLocalita).getDescrizione(tipoCodice);
					log.addEvent("Error: edge " + inizio + "-" + fine + " not found (train: " + datiTreno.cambiNumero.getFirst().numero + ")");
				}
			}
			// Only entries with a positive station ID are kept, and only they become the previous
			// stop for the next arc search.
			if (dpl.idLocalita>0) {
				ldpl.addLast(dpl);
				dplPrec = dpl;
			}
		}
		if (!errore) {
			// controllo lunghezza
			if (ldpl.size()<2) {
				log.addEvent("Error: train " + datiTreno.cambiNumero.getFirst().numero + " too short (less than 2 stations)");
				return;
			}
			// controllo numero treno
			DatiCambioNumero dcn = datiTreno.cambiNumero.getFirst();
			// A duplicate number only logs a warning; the train is still created.
			if (setNumeriTreni.contains(dcn.numero))
				log.addEvent("Warning: train " + dcn.numero + " already exists");
			else
				setNumeriTreni.add(dcn.numero);
			IDTreno idTreno = null;
			// cambio inizio e fine (comunque partenza e arrivo)
			int index = 1;
			// The first and last kept stops are forced to departure and arrival whatever their
			// file type, and the time that does not apply to each is cleared.
			ldpl.getFirst().tipoPassaggio = TipoPassaggio.PARTENZA;
			ldpl.getFirst().oraArrivo = null;
			ldpl.getLast().tipoPassaggio = TipoPassaggio.ARRIVO;
			ldpl.getLast().oraPartenza = null;
			// aggiungo i dati
			for (DatiPercorsoLocalita dpl:ldpl) {
				dpl.idTreno = idTreno;
				dpl.passaggio = index;
				if (dpl.datiPercorsoArco!=null) {
					dpl.datiPercorsoArco.idTreno = idTreno;
					dpl.datiPercorsoArco.passaggio = index;
				}
				index++;
			}
			// The train is created with the kept stops, its category and, when the header named one,
			// its service periodicity.
			try {
				idTreno = interfacciaOrario.getTreni().creaNuovoTreno(dcn.numero, ldpl);
				interfacciaOrario.getTreni().setCategoriaTreno(idTreno, datiTreno.idCategoria);
				if (periodicitaTreno != 0)
					interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, java.util.Collections.singletonList(new com.cymelia.strutture.DatiPeriodicitaTreno(idTreno, 1, periodicitaTreno)));
			} catch (Exception e) {
				// On failure the train is not put into mapNomeIDTreno, so any connection naming it
				// is later logged as invalid.
				log.addEvent("Error: train " + dcn.numero + " not created (" + e.getMessage() + ")");
				return;
			}
			this.mapNomeIDTreno.put(datiTreno.nome, idTreno);
			// imposta la composizione (se trovata)
			String codiceComposizione = this.mapTrenoComposizione.get(datiTreno.nome);
			// Looked up by the train's typeNumber; a missing trainset leaves the train without
			// one, with only a warning.
			IDatiComposizione composizione = this.mapNomiComposizioni.get(codiceComposizione);
			if (composizione==null)
				log.addEvent("Warning: missing trainset " + codiceComposizione + " (train " + dcn.numero + ")");
			else {
				try {
					interfacciaOrario.getTreni().setComposizioneTreno(idTreno, composizione);
				} catch (PermessiException e) {
				}
			}
		}
	}
	
	
	
	/**
	 * Called when the timetable closes, after every train has been saved, so both trains of a
	 * connection can be looked up by their number attribute.
	 */
	private void salvaConnections() {
		for (DatiConnection dc:connections) {
			// A connection is logged as invalid when either train was skipped, rejected or failed
			// creation.
			IDTreno idTrenoOrigine = this.mapNomeIDTreno.get(dc.numeroTrenoProvenienza);
			IDTreno idTrenoUscita = this.mapNomeIDTreno.get(dc.numeroTrenoCollegato);
			if (idTrenoOrigine==null || idTrenoUscita==null) {
				log.addEvent("Error: invalid connection between trains " + dc.numeroTrenoProvenienza + " and " + dc.numeroTrenoCollegato);
			} else if (dc.passaggio==1 && this.mapNomiLocalita.containsKey(dc.nomeLocalita)) {
				// connessione al primo passaggio: nessuna azione
			} else {
				// TODO creare l'agganciamento
				System.out.println("TODO");
			}
		}
	}


}
