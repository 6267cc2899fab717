package com.cymelia.reticolare2;

import com.cymelia.strutture.DatiLocalita;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Classe che implementa la lettura dei file XML del reticolare (sia di carico
 * completo, sia di scansione parziale per individuare gli elementi
 * dell'interfaccia orario utilizzati).
 * 
 */
public class ReticolareReader extends DefaultHandler {
	/**
	 * Descrittore completo della posizione corrente all'interno dell'albero XML
	 * durante la lettura del documento. Viene aggiornato ad ogni
	 * startElement/endElement.
	 */
	private String descrittoreCorrente;
	private final Reticolare reticolare;

	/**
	 * Indica se il lettore è in modalità di "scansione" del documento o di
	 * caricamento completo.
	 */
	private boolean isScansione;

	/* SEZIONE PER LA SCANSIONE DEL DOCUMENTO */
	/**
	 * Se il lettore è in modalità di scansione, registra le informazioni
	 * necessarie (servizi, famiglie, località e tipi di codice utilizzati).
	 */
	private InformazioniScan informazioniScan;

	/* SEZIONE PER IL CARICAMENTO DEL DOCUMENTO */
	/**
	 * Mappa la descrizione di ogni famiglia all'ID corrispondente. Valido solo
	 * in fase di caricamento del documento (isScansione == false).
	 */
	private Map<String, Integer> mapDescrizioniFamiglie;

	/**
	 * The station being read. It is non-null only between the start and end of a
	 * .reticolare.localita element.
	 */
	private InformazioniLocalita informazioniLocalita;

	/**
	 * Riferimento all'ultimo arco esterno del reticolare salvato tramite startElement.
	 */
	private ArcoEsternoReticolare arcoEsternoReticolare;
	private ArcoInternoReticolare arcoInternoReticolare;

	/**
	 * Indica l'ID dell'ultima località letta tramite l'elemento "localita"
	 * durante la scansione.
	 */
	private String idUltimaLocalita = null;

	/**
	 * Mappa le tipologie di codice (indicate con le stringhe utilizzate nel
	 * documento XML) con un'altra mappa, che associa ogni descrizione di
	 * località all'ID corrispondente.
	 */
	private Map<String, Map<String, Integer>> mapDescrizioniLocalita;

	/**
	 * Maps each service description to its id. Used only when loading.
	 */
	private Map<String, Integer> mapDescrizioniServizi;

	/**
	 * State of the internal arc being read, used by the nested vertice elements.
	 */
	private String ultimaDescrizioneFamiglia = null;

	private Integer ultimoPassaggio = null;

	private Integer ultimaCorsa = null;

	/**
	 * Mantiene le informazioni di tutte le località caricate, e viene usato in
	 * seguito in funzione del valore del tag tipoCodice per effettuare la
	 * corrispondenza tra i dati dell'infrastruttura e il reticolare.
	 */
	private Map<String, InformazioniLocalita> mapInformazioniLocalita;

	/**
	 * Costruisce un lettore del documento collegato al {@code Reticolare}
	 * passato.
	 * 
	 * @param reticolare
	 *            oggetto per cui viene effettuato il caricamento.
	 * @param isScansione
	 *            true per la sola scansione, false per il caricamento completo.
	 */
	private ReticolareReader(Reticolare reticolare, boolean isScansione) {
		// Registrazione dei parametri
		this.reticolare = reticolare;
		/*
		 * Inizializzazione delle variabili: per default la descrizione del descrittore
		 * corrente risulta convenzionalmente una stringa vuota.
		 */
		this.descrittoreCorrente = "";
		// Each mode initialises only its own structures. Scan mode leaves the load maps null and
		// load mode leaves informazioniScan null, so scan and carica must each run only in their
		// own mode.
		this.isScansione = isScansione;
		if (isScansione) {
			informazioniScan = new InformazioniScan();
		} else {
			/*
			 * Inizializza la mappa di descrizioni dei servizi, associandola con l'ID
			 * corrispondente.
			 */
			this.mapDescrizioniServizi = reticolare.interfacciaOrario.getPeriodicita().getDescrizioniServizi();

			// Costruisce le descrizioni delle famiglie
			Set<Integer> setIDFamiglia = reticolare.interfacciaOrario.getFamiglie().getListaIDFamiglie();
			mapDescrizioniFamiglie = new HashMap<String, Integer>();

			for (int idFamiglia : setIDFamiglia) {
				// If two families share a description, only one id is kept for it (HashMap put).
				mapDescrizioniFamiglie.put(reticolare.interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia), idFamiglia);
			}

			/*
			 * Creazione e inizializzazione della struttura di mapping per i tipi di codice
			 * delle localita'.
			 */
			this.mapDescrizioniLocalita = new HashMap<String, Map<String, Integer>>();
			Map<String, Integer> mapNomiTipiCodice = reticolare.interfacciaOrario.getDatiComuni().getNomiTipiCodice();
			// Inizializzazione della mappa tipi di codice
			for (String descrTipoCodice : mapNomiTipiCodice.keySet()) {
				// Per ogni tipo di codice, costruisce una mappa vuota
				mapDescrizioniLocalita.put(descrTipoCodice, new HashMap<String, Integer>());
			}
			// Costruisce per ogni tipo di codice le descrizioni associate alle
			// localita
			for (DatiLocalita dl : reticolare.interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
				/*
				 * mappaDescrizioni contiene le descrizioni della localita' per ID di tipo di
				 * codice, mentre mapNomiTipiCodice associa i nomi dei tipi di codice ai
				 * rispettivi ID.
				 */
				for (Entry<String, Integer> e : mapNomiTipiCodice.entrySet()) {
					String descrTipoCodice = e.getKey();
					int idTipoCodice = e.getValue();
					/*
					 * Se la localita' ha un codice del tipo corrente, aggiunge la corrispondenza
					 * con il tipo di codice.
					 */
					if (dl.mappaDescrizioni.containsKey(idTipoCodice)) {
						// Locations without a code of this type are left out. A duplicate
						// description keeps only the last id put.
						mapDescrizioniLocalita.get(descrTipoCodice).put(dl.mappaDescrizioni.get(idTipoCodice), dl.idLocalita);
					}
				}
			}
			this.mapInformazioniLocalita = new HashMap<String, ReticolareReader.InformazioniLocalita>();
		}
	}
	
	/**
	 * Carica il file del reticolare specificato all'interno dell'oggetto
	 * {@code Reticolare} specificato.
	 * 
	 * @param f
	 *            descrittore del file da caricare.
	 * @param r
	 *            oggetto {@code Reticolare} in cui inserire i dati.
	 * 
	 * @return true se il caricamento è andato a buon fine, false altrimenti.
	 */
	static boolean carica(File f, Reticolare r) {
		boolean status;
		try {
			// Costruisce lettore vero e proprio
			ReticolareReader rr = new ReticolareReader(r, false);
			// Factory per ottenere un parser vero e proprio
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Nessuna entita' esterna viene risolta
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			/*
			 * Applica lettore al documento XML per caricare i dati nel
			 * Reticolare.
			 */
			saxParser.parse(f, rr);
			// Lettura completata
			status = true;
		} catch (Exception ex) {
			// Errore di lettura
			ex.printStackTrace();
			status = false;
		}
		return status;
	}

	/**
	 * Scansiona il file del reticolare specificato al fine di individuare i
	 * dati necessari per la lettura completa.
	 * 
	 * @param f
	 *            descrittore del file da caricare.
	 * @param r
	 *            oggetto {@code Reticolare} di riferimento.
	 * 
	 * @return {@code InformazioniScan} da usare per il caricamento completo, null
	 *         in caso di errore.
	 */
	static InformazioniScan scansiona(File f, Reticolare r) {
		InformazioniScan info = null;
		try {
			// Costruisce lettore vero e proprio
			ReticolareReader rr = new ReticolareReader(r, true);
			// Factory per ottenere un parser vero e proprio
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Nessuna entita' esterna viene risolta
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			/*
			 * Applica lettore al documento XML per raccogliere le informazioni di
			 * scansione.
			 */
			saxParser.parse(f, rr);
			// Recupero delle informazioni
			info = rr.informazioniScan;
		} catch (Exception ex) {
			// Errore di lettura
			ex.printStackTrace();
		}
		// This stays null unless the parse completed, because info is assigned only after parse
		// returns.
		return info;
	}

	class InformazioniScan {
		/**
		 * Descrizione dello scenario indicata nel documento.
		 */
		String scenario;
		/**
		 * Lista di descrizioni dei servizi usati nel documento.
		 */
		LinkedList<String> descrizioniServizi;
		/**
		 * Parallel to descrizioniServizi.
		 */
		LinkedList<String> nomiBreviServizi;
		/**
		 * Insieme dei nomi delle famiglie di treni usate nel documento.
		 */
		Set<String> descrizioniFamiglie;
		/**
		 * Mappa i nomi delle varie localita', indicati per ogni tipo di codice
		 * specificato. Le mappe sono indicizzate prima dall'id della localita' e poi dal
		 * tipo di codice (in formato stringa).
		 */
		Map<String, Map<String, String>> nomiLocalita;

		/**
		 * Insieme dei diversi codici usati per identificare le varie località
		 * nell'XML.
		 */
		Set<String> tipiCodice;

		/**
		 * Lista dei passaggi src e dst degli archi.
		 */
		LinkedList<Integer> passaggiSrcArchi;
		/**
		 * Parallel to passaggiSrcArchi and the other arc lists.
		 */
		LinkedList<Integer> passaggiDstArchi;

		/**
		 * Lista delle localita src e dst degli archi.
		 */
		LinkedList<String> localitaSrcArchi;
		/**
		 * Parallel to localitaSrcArchi.
		 */
		LinkedList<String> localitaDstArchi;

		/**
		 * Lista delle descrizioni di famiglie degli archi.
		 */
		LinkedList<String> famiglieArchi;

		/**
		 * Costruttore di base per la classe delle informazioni di scansione.
		 */
		InformazioniScan() {
			descrizioniServizi = new LinkedList<String>();
			nomiBreviServizi = new LinkedList<String>();
			descrizioniFamiglie = new HashSet<String>();
			nomiLocalita = new HashMap<String, Map<String, String>>();
			tipiCodice = new HashSet<String>();

			passaggiSrcArchi = new LinkedList<Integer>();
			passaggiDstArchi = new LinkedList<Integer>();
			localitaSrcArchi = new LinkedList<String>();
			localitaDstArchi = new LinkedList<String>();
			famiglieArchi = new LinkedList<String>();

		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Aggiornamento della descrizione del descrittore corrente
		aggiungiChildADescrittore(name);
		if (isScansione) {
			// Scansiona il documento
			scan(name, attributes);
		} else {
			// Effettua il caricamento vero e proprio
			carica(name, attributes);
		}
	}

	/**
	 * Esegue la scansione del file XML alla ricerca di servizi, famiglie e
	 * località utilizzati.
	 */
	public void scan(String name, Attributes attributes) throws SAXException {
		// Determina se c'è da aggiornare le informazioni in attesa
		if (descrittoreCorrente.equals(".reticolare.scenario")) {
			informazioniScan.scenario = attributes.getValue("descrizione");
		} else if (descrittoreCorrente.equals(".reticolare.servizio")) {
			informazioniScan.descrizioniServizi.addLast(attributes.getValue("descrizione"));
			// Kept in step with descrizioniServizi: the same index refers to the same servizio.
			informazioniScan.nomiBreviServizi.addLast(attributes.getValue("nomeBreve"));
		} else if (descrittoreCorrente.equals(".reticolare.localita")) {
			/*
			 * Save the Station Identifier of the station
			 */
			idUltimaLocalita = attributes.getValue("id");
			// Inizializza la mappa vuota in cui aggiungere i tipi di codice
			informazioniScan.nomiLocalita.put(idUltimaLocalita, new HashMap<String, String>());
		} else if (descrittoreCorrente.equals(".reticolare.localita.tipoCodice")) {
			// Salva localita' e tipo di codice
			informazioniScan.tipiCodice.add(attributes.getValue("tipoCodice"));
			// A tipoCodice element is always nested inside a localita element, so the map created
			// for idUltimaLocalita already exists.
			informazioniScan.nomiLocalita.get(idUltimaLocalita).put(attributes.getValue("tipoCodice"),
					attributes.getValue("descrizione"));
		} else if (descrittoreCorrente.equals(".reticolare.arco")) {
			// descrizioniFamiglie collapses duplicates. The five lists that follow get one entry
			// per arc, so the same index refers to the same arc.
			informazioniScan.descrizioniFamiglie.add(attributes.getValue("famiglia"));
			informazioniScan.famiglieArchi.addLast(attributes.getValue("famiglia"));
			// A missing or non-numeric passage makes the scan fail and return null.
			informazioniScan.passaggiSrcArchi.addLast(Integer.parseInt(attributes.getValue("passaggioSrc")));
			informazioniScan.passaggiDstArchi.addLast(Integer.parseInt(attributes.getValue("passaggioDst")));
			informazioniScan.localitaSrcArchi.addLast(attributes.getValue("localitaSrc"));
			informazioniScan.localitaDstArchi.addLast(attributes.getValue("localitaDst"));
		}
	}

	/**
	 * Esegue il caricamento vero e proprio del documento.
	 */
	public void carica(String name, Attributes attributes) throws SAXException {
		// Variabili utilizzate in vari casi
		String s;

		if (descrittoreCorrente.equals(".reticolare.titolo.titolo1")) {
			// When both flags are "true", only Font.BOLD is applied. A missing attribute, or any
			// value other than "true", counts as false.
			int style = "true".equals(attributes.getValue("fontBold")) ? Font.BOLD
					: "true".equals(attributes.getValue("fontItalic")) ? Font.ITALIC : 0;
			Font f = new Font(attributes.getValue("fontFamily"), style,
					(int) Float.parseFloat(attributes.getValue("fontSize")));
			// Each component must be in 0-255, or the Color constructor throws and the whole load
			// fails.
			Color c = new Color(Integer.parseInt(attributes.getValue("colorr")),
					Integer.parseInt(attributes.getValue("colorg")),
					Integer.parseInt(attributes.getValue("colorb")),
					Integer.parseInt(attributes.getValue("colora")));
			s = attributes.getValue("text");
			this.reticolare.layerTitolo.setVoce(0, s, f, c);
		} else if (descrittoreCorrente.equals(".reticolare.titolo.titolo2")) {
			int style = "true".equals(attributes.getValue("fontBold")) ? Font.BOLD
					: "true".equals(attributes.getValue("fontItalic")) ? Font.ITALIC : 0;
			Font f = new Font(attributes.getValue("fontFamily"), style,
					(int) Float.parseFloat(attributes.getValue("fontSize")));
			Color c = new Color(Integer.parseInt(attributes.getValue("colorr")),
					Integer.parseInt(attributes.getValue("colorg")),
					Integer.parseInt(attributes.getValue("colorb")),
					Integer.parseInt(attributes.getValue("colora")));
			s = attributes.getValue("text");
			this.reticolare.layerTitolo.setVoce(1, s, f, c);
		} else if (descrittoreCorrente.equals(".reticolare.titolo.titolo3")) {
			int style = "true".equals(attributes.getValue("fontBold")) ? Font.BOLD
					: "true".equals(attributes.getValue("fontItalic")) ? Font.ITALIC : 0;
			Font f = new Font(attributes.getValue("fontFamily"), style,
					(int) Float.parseFloat(attributes.getValue("fontSize")));
			Color c = new Color(Integer.parseInt(attributes.getValue("colorr")),
					Integer.parseInt(attributes.getValue("colorg")),
					Integer.parseInt(attributes.getValue("colorb")),
					Integer.parseInt(attributes.getValue("colora")));
			s = attributes.getValue("text");
			this.reticolare.layerTitolo.setVoce(2, s, f, c);
		} else if (descrittoreCorrente.equals(".reticolare.localita")) {
			informazioniLocalita = this.new InformazioniLocalita();
			informazioniLocalita.angolo = Double.parseDouble(attributes.getValue("angolo"));
			informazioniLocalita.deltaDestra = Double.parseDouble(attributes.getValue("deltaDestra"));
			informazioniLocalita.deltaSinistra = Double.parseDouble(attributes.getValue("deltaSinistra"));
			informazioniLocalita.deltaSopra = Double.parseDouble(attributes.getValue("deltaSopra"));
			informazioniLocalita.deltaSotto = Double.parseDouble(attributes.getValue("deltaSotto"));
			informazioniLocalita.x = Double.parseDouble(attributes.getValue("x"));
			informazioniLocalita.y = Double.parseDouble(attributes.getValue("y"));
			// Keyed by the id attribute. A repeated id replaces the earlier data, so only the last
			// station with that id gets its layout in endDocument.
			mapInformazioniLocalita.put(attributes.getValue("id"), informazioniLocalita);
		} else if (descrittoreCorrente.equals(".reticolare.localita.etichetta")) {
			// Salva informazioni di base
			informazioniLocalita.etichetta.angolo = Double.parseDouble(attributes.getValue("angolo"));
			informazioniLocalita.etichetta.background = new Color(Integer.parseInt(attributes.getValue("backgroundr")),
					Integer.parseInt(attributes.getValue("backgroundg")),
					Integer.parseInt(attributes.getValue("backgroundb")),
					Integer.parseInt(attributes.getValue("backgrounda")));
			informazioniLocalita.etichetta.border = new Color(Integer.parseInt(attributes.getValue("borderr")),
					Integer.parseInt(attributes.getValue("borderg")),
					Integer.parseInt(attributes.getValue("borderb")),
					Integer.parseInt(attributes.getValue("bordera")));
			informazioniLocalita.etichetta.fontBold = Boolean.parseBoolean(attributes.getValue("fontBold"));
			informazioniLocalita.etichetta.fontFamily = attributes.getValue("fontFamily");
			informazioniLocalita.etichetta.fontItalic = Boolean.parseBoolean(attributes.getValue("fontItalic"));
			informazioniLocalita.etichetta.fontName = attributes.getValue("fontName");
			// Parsed as an integer, so "12.0" fails here, unlike the title font size.
			informazioniLocalita.etichetta.fontSize = Integer.parseInt(attributes.getValue("fontSize"));
			informazioniLocalita.etichetta.foreground = new Color(Integer.parseInt(attributes.getValue("foregroundr")),
					Integer.parseInt(attributes.getValue("foregroundg")),
					Integer.parseInt(attributes.getValue("foregroundb")),
					Integer.parseInt(attributes.getValue("foregrounda")));
			informazioniLocalita.etichetta.mostraOmbra = Boolean.parseBoolean(attributes.getValue("mostraOmbra"));
			informazioniLocalita.etichetta.mostraSfondo = Boolean.parseBoolean(attributes.getValue("mostraSfondo"));
			informazioniLocalita.etichetta.shadow = new Color(Integer.parseInt(attributes.getValue("shadowr")),
					Integer.parseInt(attributes.getValue("shadowg")),
					Integer.parseInt(attributes.getValue("shadowb")),
					Integer.parseInt(attributes.getValue("shadowa")));
			informazioniLocalita.etichetta.x = Double.parseDouble(attributes.getValue("x"));
			informazioniLocalita.etichetta.y = Double.parseDouble(attributes.getValue("y"));
		} else if (descrittoreCorrente.equals(".reticolare.localita.tipoCodice")) {
			informazioniLocalita.descrizioni.put(attributes.getValue("tipoCodice"), attributes.getValue("descrizione"));
		} else if (descrittoreCorrente.equals(".reticolare.localita.arco")) {
			ultimaDescrizioneFamiglia = attributes.getValue("famiglia");
			ultimoPassaggio = Integer.parseInt(attributes.getValue("passaggio"));
			// A missing corsa means corsa 0.
			if (attributes.getValue("corsa") == null) {
				ultimaCorsa = 0;
			} else {
				ultimaCorsa = Integer.parseInt(attributes.getValue("corsa"));
			}

			/*
			 * Assicura che esista la lista per questa descrizione di famiglia, e che
			 * l'indice della corsa sia valido.
			 */
			if (!informazioniLocalita.archiInterni.containsKey(ultimaDescrizioneFamiglia)) {
				informazioniLocalita.archiInterni.put(ultimaDescrizioneFamiglia, new ArrayList<>());
			}
			List<Map<Integer, InformazioniLocalita.InformazioniArcoInterno>> lm = informazioniLocalita.archiInterni
					.get(ultimaDescrizioneFamiglia);
			// Pads the list so that get(ultimaCorsa) is valid. For example, corsa 2 on an empty
			// list adds three maps (corse 0, 1, 2). A negative corsa skips the loop and makes get
			// throw.
			while (ultimaCorsa >= lm.size()) {
				lm.add(new HashMap<>());
			}

			// Each passaggio within the same corsa can be present only once. A repeated passaggio
			// replaces the earlier entry, and that entry's vertices are lost.
			informazioniLocalita.archiInterni.get(ultimaDescrizioneFamiglia).get(ultimaCorsa).put(ultimoPassaggio,
					informazioniLocalita.new InformazioniArcoInterno());
		} else if (descrittoreCorrente.equals(".reticolare.localita.arco.vertice")) {
			InformazioniLocalita.InformazioniArcoInterno info = informazioniLocalita.archiInterni.get(ultimaDescrizioneFamiglia)
					.get(ultimaCorsa).get(ultimoPassaggio);
			info.vertici.add(new Point2D.Double(Double.parseDouble(attributes.getValue("x")),
					Double.parseDouble(attributes.getValue("y"))));
		} else if (descrittoreCorrente.equals(".reticolare.servizio")) {
			// Services whose description is unknown to the interface are skipped.
			Integer idServizio = mapDescrizioniServizi.getOrDefault(attributes.getValue("descrizione"), null);
			if (idServizio != null) {
				this.reticolare.layerReticolare.aggiungiServizi(new HashSet<>(Arrays.asList(idServizio)));
			}
		} else if (descrittoreCorrente.equals(".reticolare.arco")) {
			Integer idFamiglia = mapDescrizioniFamiglie.getOrDefault(attributes.getValue("famiglia"), null);
			if (idFamiglia != null) {
				/*
				 * Recupera la lista degli archi della famiglia (una lista vuota, non salvata,
				 * se la famiglia non ne ha).
				 */
				List<Map<Integer, ArcoEsternoReticolare>> lm = this.reticolare.layerReticolare.mapFamigliaArchiEsterni
						.getOrDefault(idFamiglia, new ArrayList<>());
				int corsa = 0;
				if (attributes.getValue("corsa") != null) {
					corsa = Integer.parseInt(attributes.getValue("corsa"));
				}
				while (corsa >= lm.size()) {
					lm.add(new HashMap<>());
				}
				/*
				 * Cerco l'arco corrispondente a quel passaggio. Se non lo trovo, l'elemento
				 * viene ignorato.
				 */
				Map<Integer, ArcoEsternoReticolare> m = lm.get(corsa);
				arcoEsternoReticolare = m.getOrDefault(Integer.parseInt(attributes.getValue("passaggioSrc")), null);
				if (arcoEsternoReticolare != null) {
					// valueOf needs the exact enum constant name. Any other value throws and
					// aborts the load.
					arcoEsternoReticolare.getVerticeSrc().lato = LocalitaReticolare.Lato
							.valueOf(attributes.getValue("latoSrc"));
					arcoEsternoReticolare.getVerticeDst().lato = LocalitaReticolare.Lato
							.valueOf(attributes.getValue("latoDst"));
					arcoEsternoReticolare.getVerticeSrc()
							.setPosizioneSuLato(Double.parseDouble(attributes.getValue("posizioneSrc")));
					arcoEsternoReticolare.getVerticeDst()
							.setPosizioneSuLato(Double.parseDouble(attributes.getValue("posizioneDst")));
					// Invalidated after the sides and positions change, so the arc's path is
					// recomputed.
					arcoEsternoReticolare.invalida();
				}
			}
		} else if (descrittoreCorrente.equals(".reticolare.arco.vertice")) {
			/*
			 * Il nuovo vertice viene inserito prima dell'ultimo vertice dell'arco.
			 */
			if (arcoEsternoReticolare != null) {
				VerticeArcoReticolare nuovoVertice = new VerticeArcoReticolare(arcoEsternoReticolare,
						new Point2D.Double(Double.parseDouble(attributes.getValue("x")),
								Double.parseDouble(attributes.getValue("y"))));
				// The new vertex goes in before the last vertex, so the last vertex stays at the
				// end. Points are kept in file order: [A,B] plus v1, v2 gives [A,v1,B] and then
				// [A,v1,v2,B]. This relies on vertici holding at least one vertex, because index
				// -1 makes add throw.
				arcoEsternoReticolare.vertici.add(arcoEsternoReticolare.vertici.size() - 1, nuovoVertice);
				/*
				 * Invalido l'arco per aggiornare il percorso.
				 */
				arcoEsternoReticolare.invalida();
			}
		}
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		// DefaultHandler ignores recoverable errors. Throwing here makes them abort the parse just
		// like fatal errors, so carica returns false and scansiona returns null.
		throw new SAXException();
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		throw new SAXException();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Scan mode only needs the path popped. The cleanup of load state below does not apply.
		if (isScansione) {
			super.endElement(uri, localName, qName);
			// Aggiornamento della descrizione del descrittore corrente
			rimuoviChildDaDescrittore();
			return;
		}

		// The path checks run before rimuoviChildDaDescrittore, while the path still names the
		// element being closed. Popping first would test the parent's path instead.
		if (descrittoreCorrente.equals(".reticolare.arco")) {
			// The reference must be reset here. An arco whose famiglia is unknown does not
			// reassign it, so without the reset that arc's vertice elements would be added to the
			// previous arc.
			arcoEsternoReticolare = null;
		} else if (descrittoreCorrente.equals(".reticolare.localita")) {
			/*
			 * Salvo e aggiungo la stazione nel reticolare in base alle informazioni che
			 * raccolgo qui.
			 */
			Integer idLocalita = null;
			// When several code types match, the id from the last match in the iteration order of
			// descrizioni (a HashMap, so unordered) is kept. getOrDefault covers code types that
			// are unknown to the interface.
			for (Entry<String, String> e : informazioniLocalita.descrizioni.entrySet()) {
				String descrTipoCodice = e.getKey();
				String descrLocalita = e.getValue();

				if (mapDescrizioniLocalita.getOrDefault(descrTipoCodice, new HashMap<>()).containsKey(descrLocalita)) {
					/*
					 * La stazione appartiene all'infrastruttura oggetto del reticolare.
					 */
					idLocalita = mapDescrizioniLocalita.get(descrTipoCodice).get(descrLocalita);
				}
			}
			// Dichiaro completata l'operazione di lettura della stazione.
			if (idLocalita != null) {
				// Solo se la stazione e' corretta, creo la stazione nel reticolare.
				this.reticolare.layerReticolare.aggiungiLocalita(idLocalita);
			}
			// Cleared so that the next localita starts from fresh data.
			informazioniLocalita = null;

		} else if (descrittoreCorrente.equals(".reticolare.localita.arco")) {
			ultimaDescrizioneFamiglia = null;
			ultimoPassaggio = null;
		}
		// Aggiornamento della descrizione del descrittore corrente
		rimuoviChildDaDescrittore();
	}

	@Override
	public void endDocument() throws SAXException {
		if (isScansione) {
			super.endDocument();
			return;
		}

		// Internal-arc vertices and layout are applied only here, once the whole document is read.
		// Each station is looked up by the id that aggiungiLocalita received in endElement, using
		// the same description matching. The get must not return null.
		for (InformazioniLocalita il : mapInformazioniLocalita.values()) {
			Integer idLocalita = null;
			for (Entry<String, String> e : il.descrizioni.entrySet()) {
				String descrTipoCodice = e.getKey();
				String descrLocalita = e.getValue();

				if (mapDescrizioniLocalita.getOrDefault(descrTipoCodice, new HashMap<>()).containsKey(descrLocalita)) {
					/*
					 * La stazione appartiene all'infrastruttura oggetto del reticolare.
					 */
					idLocalita = mapDescrizioniLocalita.get(descrTipoCodice).get(descrLocalita);
				}
			}
			if (idLocalita != null) {
				/*
				 * Applica alla localita' inserita nel reticolare le informazioni salvate.
				 */
				LocalitaReticolare lr = this.reticolare.layerReticolare.mapLocalitaInserite.get(idLocalita);
				lr.deltaDestra = il.deltaDestra;
				lr.deltaSinistra = il.deltaSinistra;
				lr.deltaSopra = il.deltaSopra;
				lr.deltaSotto = il.deltaSotto;
				lr.setOffsetX(il.x);
				lr.setOffsetY(il.y);
				lr.setAngolo(il.angolo);
				/*
				 * Setto anche i parametri della label/etichetta
				 */
				lr.etichetta.backgroundColor = il.etichetta.background;
				lr.etichetta.borderColor = il.etichetta.border;
				lr.etichetta.foregroundColor = il.etichetta.foreground;
				lr.etichetta.mostraOmbra = il.etichetta.mostraOmbra;
				lr.etichetta.mostraSfondo = il.etichetta.mostraSfondo;
				lr.etichetta.shadowColor = il.etichetta.shadow;
				lr.etichetta.setOffsetX(il.etichetta.x);
				lr.etichetta.setOffsetY(il.etichetta.y);
				lr.etichetta.setAngolo(il.etichetta.angolo);

				for (Entry<String, List<Map<Integer, InformazioniLocalita.InformazioniArcoInterno>>> e : il.archiInterni.entrySet()) {
					/*
					 * Per ogni famiglia salvata, traduce la descrizione nell'ID e aggiunge i
					 * vertici salvati agli archi interni della localita' con la stessa corsa e lo
					 * stesso passaggio.
					 */
					String descrFamiglia = e.getKey();
					if (mapDescrizioniFamiglie.containsKey(descrFamiglia)) {
						int idFamiglia = mapDescrizioniFamiglie.get(descrFamiglia);
						if (lr.mapArchiInterniFamiglia.containsKey(idFamiglia)) {
							/*
							 * Considera solo le corse presenti sia nei dati salvati sia nella
							 * localita'.
							 */
							List<Map<Integer, ArcoInternoReticolare>> lm = lr.mapArchiInterniFamiglia.get(idFamiglia);
							List<Map<Integer, InformazioniLocalita.InformazioniArcoInterno>> archiSalvati = e.getValue();

							// Only corse present both in the saved data and in the station are
							// handled. For example, 3 saved and 2 present gives corse 0 and 1.
							int dimensioneLista = Math.min(archiSalvati.size(), lm.size());
							for (int corsa = 0; corsa < dimensioneLista; ++corsa) {
								/*
								 * Ora posso cercare i passaggi corrispondenti nella lista.
								 */
								Map<Integer, ArcoInternoReticolare> m = lm.get(corsa);
								for (Entry<Integer, InformazioniLocalita.InformazioniArcoInterno> e2 : e.getValue().get(corsa).entrySet()) {
									// Saved passages that the station does not have are skipped.
									if (m.containsKey(e2.getKey())) {

										ArcoInternoReticolare air = m.get(e2.getKey());
										InformazioniLocalita.InformazioniArcoInterno info = e2.getValue();
										
										for(Point2D.Double v : info.vertici) {
											// Same insertion rule as for external arcs: the saved
											// points go, in order, before the last existing
											// vertex. The arc must already have at least one
											// vertex.
											air.vertici.add(air.vertici.size()-1, new VerticeArcoReticolare(air, v));
										}
										
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Aggiunge a fondo descrittore corrente i caratteri che indicano un child con
	 * il nome passato.
	 * 
	 * @param child
	 *            nome del child da aggiungere.
	 */
	private void aggiungiChildADescrittore(String child) {
		// Element names must not contain a dot. A name like "a.b" would add two segments here, but
		// closing it removes only one, and every later path match would then fail.
		descrittoreCorrente = descrittoreCorrente + "." + child;
	}

	/**
	 * Rimuove gli ultimi caratteri dal descrittore corrente.
	 */
	private void rimuoviChildDaDescrittore() {
		// The path is built as "" -> ".reticolare" -> ".reticolare.arco", so cutting at the last
		// dot undoes exactly one push. The empty-string branch is reached only when popping past
		// the root.
		descrittoreCorrente = descrittoreCorrente.lastIndexOf(".") < 0 ? ""
				: descrittoreCorrente.substring(0, descrittoreCorrente.lastIndexOf("."));
	}

	/**
	 * Holds a station's data from its localita element until endDocument applies it.
	 */
	private class InformazioniLocalita {
		Map<String, String> descrizioni;
		double deltaSopra;
		double deltaSotto;
		double deltaSinistra;
		double deltaDestra;
		double x;
		double y;
		double angolo;
		InformazioniEtichettaLocalita etichetta;
		/**
		 * Family description, then a list indexed by corsa, then a map from passaggio to saved
		 * vertices.
		 */
		Map<String, List<Map<Integer, InformazioniArcoInterno>>> archiInterni;

		private InformazioniLocalita() {
			descrizioni = new HashMap<String, String>();
			etichetta = this.new InformazioniEtichettaLocalita();
			archiInterni = new HashMap<>();
		}

		private class InformazioniEtichettaLocalita {
			double x;
			double y;
			double angolo;
			boolean mostraOmbra;
			boolean mostraSfondo;
			boolean fontBold;
			boolean fontItalic;
			int fontSize;
			Color foreground;
			Color background;
			Color border;
			Color shadow;
			String fontFamily;
			String fontName;
		}

		private class InformazioniArcoInterno {
			/**
			 * Lista ordinata dei vertici salvati per l'arco.
			 */
			LinkedList<Point2D.Double> vertici;

			private InformazioniArcoInterno() {
				vertici = new LinkedList<>();
			}
		}
	}
}
