/*
 * Serialises a timetable scenario into a railML 2.4 XML document by streaming SAX events through
 * an identity transformer into the file named in ie. The static esporta builds a writer, starts
 * the document and calls scriviRailml, which writes the metadata, infrastructure, rolling stock
 * and timetable sections in that order and then closes the root. Each section writer opens an
 * element, delegates to finer writers and closes it, so the call order fixes both nesting and
 * element order. Elements refer to each other through prefixed ids built from the same database
 * ids, such as dl_ for locations, cp_ for formations and tp_ for train parts, so the prefix
 * written by a referrer must match the one written by its target. Every writer catches
 * SAXException by setting the shared handler th to null, and esporta treats a null handler as a
 * failed export.
 */
package com.cymelia.railml;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.railml.tssRollingStock.Engine;
import com.cymelia.railml.tssRollingStock.FreightWagon;
import com.cymelia.railml.tssRollingStock.Parts;
import com.cymelia.railml.tssRollingStock.PassengerWagon;
import com.cymelia.railml.tssRollingStock.TEPoint;
import com.cymelia.railml.tssRollingStock.TSSRollingStockReader;
import com.cymelia.railml.tssRollingStock.TractiveEffort;
import com.cymelia.railml.tssRollingStock.Trainset;
import com.cymelia.railml.tssRollingStock.UICBrakes;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class RailMLWriter24NOR {

	/**
	 * Character stream onto ie.file in UTF-8; the writer methods never close it, esporta does.
	 */
	private PrintWriter out;

	/**
	 * SAX sink shared by every writer. Any writer that catches a SAXException sets it to null, and
	 * esporta reads a null value at the end as a failed export.
	 */
	private TransformerHandler th;

	private InterfacciaOrario interfacciaOrario;

	/**
	 * Export options read throughout: the exported train set, the code types used for names, codes
	 * and descriptions, the feature flags, and the event log rme that collects warnings.
	 */
	private RailMLExport24NOR.InformazioniEsportazione24NOR ie;

	/**
	 * Created only when ie.fileRS is set, so a non-null value is what selects the TSS
	 * rolling-stock paths in scriviBrakeUsage and scriviFormationTT.
	 */
	private TSSRollingStockReader rsReader;

	/**
	 * Localised message texts for warnings; the constructor also reads the program version from
	 * it.
	 */
	private ResourceBundle testi;

	private SimpleDateFormat formatData;

	private MyTimeFormat formatOra;

	/**
	 * Prints at most two fraction digits and drops trailing zeros, so 2.0 becomes "2" and 3.14159
	 * becomes "3.14".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.##");

	/**
	 * Manager data, read per train in scriviTrainPart to find the operator name.
	 */
	private final IDatiGestori gestori;

	/**
	 * Collections by id, cached once; used for collection groups and for the custom collection
	 * attributes of families and train parts.
	 */
	private final Map<Integer, DatiCollezione> mapCollezioni;

	/**
	 * Lines by id, cached once for getNomeArco.
	 */
	private final Map<Integer, DatiLinea> mapLinee;

	/**
	 * Does all setup that can fail before any XML is emitted: text bundle, rolling-stock import,
	 * output file and transformer.
	 */
	private RailMLWriter24NOR(InterfacciaOrario interfacciaOrario, RailMLExport24NOR.InformazioniEsportazione24NOR ie) throws Exception {
		this.interfacciaOrario = interfacciaOrario;
		this.ie = ie;

		// The bundle must exist and carry the same program version as TrenoMain; otherwise the JVM
		// exits with status 0 before the output file is created.
		try {
			testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}

		// Importing here means a malformed rolling-stock file surfaces as a constructor exception,
		// which esporta turns into a false result.
		if (ie.fileRS != null) {
			rsReader = new TSSRollingStockReader();
			rsReader.importa(ie.fileRS);
		}

		formatData = new SimpleDateFormat("yyyy-MM-dd");
		formatOra = new MyTimeFormat("HH:mm:ss");

		// Creating the PrintWriter creates or truncates the output file at this point.
		out = new PrintWriter(ie.file, "UTF-8");

		gestori = interfacciaOrario.getDatiComuni().getGestori();
		mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
		mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();

		// The transformer has no stylesheet, so it copies SAX events from th unchanged into out,
		// adding the XML declaration, UTF-8 encoding and an indent of four spaces.
		StreamResult streamResult = new StreamResult(out);
		SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

		th = tf.newTransformerHandler();
		Transformer serializer = th.getTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");
		serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		th.setResult(streamResult);
	}

	/**
	 * Returns false on any exception after closing the output, and also after a SAX error inside
	 * the writers, which sets th to null.
	 */
	static boolean esporta(InterfacciaOrario interfacciaOrario, RailMLExport24NOR.InformazioniEsportazione24NOR ie) {
		// Null until construction succeeds; the catch block still tries to close its output.
		RailMLWriter24NOR rw24 = null;
		try {
			rw24 = new RailMLWriter24NOR(interfacciaOrario, ie);
			// startDocument must come before scriviRailml, whose final call to chiudi ends the
			// document.
			rw24.th.startDocument();
			rw24.scriviRailml();
			// Closing flushes the PrintWriter; after that the outcome depends only on whether some
			// writer cleared th.
			rw24.out.close();
			return rw24.th != null;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				rw24.out.close();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Writes the root railml element with its namespace declarations, then the four top-level
	 * sections, then closes the root through chiudi.
	 */
	protected void scriviRailml() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "version", "CDATA", "2.4");
			atts.addAttribute("", "", "xmlns", "CDATA", "https://www.railml.org/schemas/2018");
			// The extension namespace and its schema location are declared only when custom tags
			// are enabled, which is also the only case in which treno: attributes are written.
			if (ie.usaTagPersonalizzati) {
				atts.addAttribute("", "", "xmlns:treno", "CDATA", "http://www.railplanner.example");
			}
			atts.addAttribute("", "", "xmlns:dc", "CDATA", "http://purl.org/dc/elements/1.1/");
			atts.addAttribute("", "", "xmlns:xsi", "CDATA", "http://www.w3.org/2001/XMLSchema-instance");
			if (ie.usaTagPersonalizzati) {
				atts.addAttribute("", "", "xsi:schemaLocation", "CDATA",
					"https://www.railml.org/schemas/2018 https://www.railml.org/schemas/2018/railML-2.4/schema/railML.xsd http://www.railplanner.example http://www.railplanner.example/extensions24.xsd");
			} else {
				atts.addAttribute("", "", "xsi:schemaLocation", "CDATA", "https://www.railml.org/schemas/2018 https://www.railml.org/schemas/2018/railML-2.4/schema/railML.xsd");
			}
			th.startElement("", "", "railml", atts);

			// The four calls run in this order, which is the order of the sections in the output.
			scriviMetadata();
			scriviInfrastructure();
			scriviRollingstock();
			scriviTimetable();

			chiudi();
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Tracks are written only when arc export is enabled, while operation control points are
	 * written on every call because trackBegin, trackEnd and ocpTT refer to them by their dl_ id.
	 */
	protected void scriviInfrastructure() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "infrastructure01");
			th.startElement("", "", "infrastructure", atts);

			if (ie.esportaArchi) {
				scriviTracks();
			}
			scriviOperationControlPoints();

			th.endElement("", "", "infrastructure");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Collects the distinct arcs traversed by the exported trains and writes one track per arc.
	 */
	protected void scriviTracks() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			th.startElement("", "", "tracks", atts);

			// Keyed by arc id, so an arc used by several trains, or twice by one train, is written
			// once; HashMap iteration decides the order of the tracks in the output.
			Map<Integer, DatiArco> archiAttraversati = new HashMap<>();
			for (IDTreno idTreno : ie.setTreni) {
				List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
				for (DatiPercorsoLocalita datiPercorsoLocalita : percorso) {
					DatiPercorsoArco datiPercorsoArco = datiPercorsoLocalita.datiPercorsoArco;
					// A path location without arc data contributes no track.
					if (datiPercorsoArco == null) {
						continue;
					}
					// The full arc record supplies the length and the two end locations that
					// scriviTrack needs.
					DatiArco datiArco = interfacciaOrario.getInfrastruttura().mapArchi().get(datiPercorsoArco.idArco);
					if (!archiAttraversati.containsKey(datiArco.idArco)) {
						archiAttraversati.put(datiArco.idArco, datiArco);
					}
				}
			}

			for (DatiArco datiArco : archiAttraversati.values()) {
				scriviTrack(datiArco);
			}

			th.endElement("", "", "tracks");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes a macroscopic track that begins at position 0 on the origin location and ends at the
	 * arc length on the destination. For arc 17 with length 3200 the ids are rmltb17b at pos 0 and
	 * rmltb17e at pos 3200.
	 */
	protected void scriviTrack(DatiArco datiArco) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "rmlta" + datiArco.idArco);
			atts.addAttribute("", "", "name", "CDATA", getDescrizioneArco(datiArco));
			th.startElement("", "", "track", atts);

			atts.clear();
			th.startElement("", "", "trackTopology", atts);
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "rmltb" + datiArco.idArco + "b");
			atts.addAttribute("", "", "pos", "CDATA", "0");
			th.startElement("", "", "trackBegin", atts);
			atts.clear();
			// Same dl_ prefix as scriviOcp, so the macroscopic node resolves to the ocp written
			// for that location.
			atts.addAttribute("", "", "ocpRef", "CDATA", "dl_" + datiArco.idLocalitaProvenienza);
			th.startElement("", "", "macroscopicNode", atts);
			th.endElement("", "", "macroscopicNode");
			th.endElement("", "", "trackBegin");
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "rmltb" + datiArco.idArco + "e");
			atts.addAttribute("", "", "pos", "CDATA", Integer.toString(datiArco.lunghezza));
			th.startElement("", "", "trackEnd", atts);
			atts.clear();
			atts.addAttribute("", "", "ocpRef", "CDATA", "dl_" + datiArco.idLocalitaDestinazione);
			th.startElement("", "", "macroscopicNode", atts);
			th.endElement("", "", "macroscopicNode");
			th.endElement("", "", "trackEnd");
			th.endElement("", "", "trackTopology");

			th.endElement("", "", "track");
		} catch (SAXException ex) {
			th = null;
		}

	}

	/**
	 * Same collection pattern as scriviTracks, but over locations: each location on any exported
	 * train's path is written once, in HashMap order.
	 */
	protected void scriviOperationControlPoints() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			th.startElement("", "", "operationControlPoints", atts);

			Map<Integer, DatiLocalita> mapLocalitaAttraversate = new HashMap<>();
			for (IDTreno idTreno : ie.setTreni) {
				List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
				for (Iterator<DatiPercorsoLocalita> iDPL = percorso.iterator(); iDPL.hasNext();) {
					DatiPercorsoLocalita dpl = iDPL.next();
					DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita);
					if (!mapLocalitaAttraversate.containsKey(dl.idLocalita)) {
						mapLocalitaAttraversate.put(dl.idLocalita, dl);
					}
				}
			}

			for (DatiLocalita dl : mapLocalitaAttraversate.values()) {
				scriviOcp(dl);
			}

			th.endElement("", "", "operationControlPoints");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes the ocp whose id dl_<location id> is the target of every ocpRef in the document. Code
	 * and description use optional code types; the name uses the name code type.
	 */
	protected void scriviOcp(DatiLocalita dl) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "dl_" + dl.idLocalita);
			if (ie.tipoCodiceCode != null) {
				String code = dl.getDescrizione(ie.tipoCodiceCode);
				if (code != null) {
					atts.addAttribute("", "", "code", "CDATA", code);
				}
			}
			String name = dl.getDescrizione(ie.tipoCodiceName);
			// A missing name does not stop the export: a localised warning naming the location as
			// #id is logged to rme and the ocp is written without a name attribute.
			if (name == null) {
				ie.rme.addEvent(MessageFormat.format(testi.getString("RailMLExport.warningLocalitaConNomeVuoto"), "#" + dl.idLocalita));
			} else {
				atts.addAttribute("", "", "name", "CDATA", name);
			}
			if (ie.tipoCodiceDescription != null) {
				String description = dl.getDescrizione(ie.tipoCodiceDescription);
				if (description != null) {
					atts.addAttribute("", "", "description", "CDATA", description);
				}
			}
			th.startElement("", "", "ocp", atts);

			// Designators are written as children only when the option is enabled.
			if (ie.esportaOcpDesignator) {
				scriviOcpDesignator(dl);
			}

			th.endElement("", "", "ocp");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes one designator for each code type that declares a register, with the location's
	 * description under that code type as the entry; code types without a register produce
	 * nothing.
	 */
	private void scriviOcpDesignator(DatiLocalita dl) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
			if (dtc.getRegister() != null) {
				atts.clear();
				atts.addAttribute("", "", "register", "CDATA", dtc.getRegister());
				atts.addAttribute("", "", "entry", "CDATA", dl.getDescrizione(dtc));
				th.startElement("", "", "designator", atts);
				th.endElement("", "", "designator");
			}
		}
	}

	/**
	 * Writes Dublin Core metadata: the current date, three sources and the creator.
	 */
	protected void scriviMetadata() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "xmlns:dc", "CDATA", "http://purl.org/dc/elements/1.1/");

			th.startElement("", "", "metadata", atts);

			// dc:date
			th.startElement("", "", "dc:date", new AttributesImpl());
			// printDateTime gives the ISO 8601 lexical form of the current moment, including the
			// zone offset.
			String date = DatatypeConverter.printDateTime(Calendar.getInstance());
			th.characters(date.toCharArray(), 0, date.length());
			th.endElement("", "", "dc:date");

			// dc:source
			th.startElement("", "", "dc:source", new AttributesImpl());
			// The first source carries the software name with its extended version, the second the
			// database name in quotes, the third the scenario name with the timestamp and user of
			// the current timetable version.
			String header = TrenoMain.trenoNaming.getSoftwareName() + " " + TrenoMain.versioneEstesaProgramma;
			th.characters(header.toCharArray(), 0, header.length());
			th.endElement("", "", "dc:source");

			// dc:source
			th.startElement("", "", "dc:source", new AttributesImpl());
			String descr = "Database name \"" + TrenoMain.defaultData.getDBName() + "\"";
			th.characters(descr.toCharArray(), 0, descr.length());
			th.endElement("", "", "dc:source");

			// dc:source
			th.startElement("", "", "dc:source", new AttributesImpl());
			// The version id is read once, so the timestamp and the user both describe the same
			// version.
			int idVersione = interfacciaOrario.getVersioneOrarioCorrente();
			String timestampVersione = interfacciaOrario.getVersioni().getTimestampVersione(idVersione).toString();
			String scenario = "Scenario name \"" + interfacciaOrario.getDatiScenario().descrizione + "\", last changed " + timestampVersione + " by "
				+ interfacciaOrario.getVersioni().getUtenteVersione(idVersione);
			th.characters(scenario.toCharArray(), 0, scenario.length());
			th.endElement("", "", "dc:source");

			// dc:creator
			th.startElement("", "", "dc:creator", new AttributesImpl());
			String creator = interfacciaOrario.getAutore();
			th.characters(creator.toCharArray(), 0, creator.length());
			th.endElement("", "", "dc:creator");

			// fine metadata
			th.endElement("", "", "metadata");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Chooses between two sources of rolling stock: the imported TSS file when one was given,
	 * otherwise the composition parts and compositions of the database. Both paths write vehicles
	 * before formations, whose trainOrder refers to those vehicles.
	 */
	protected void scriviRollingstock() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "rs_1");
			th.startElement("", "", "rollingstock", atts);

			if (ie.fileRS != null) {
				scriviVehiclesTSS();
				scriviFormationsTSS();
			} else {
				scriviVehicles();
				scriviFormations();
			}

			th.endElement("", "", "rollingstock");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes every engine, then every passenger wagon, then every freight wagon held by the
	 * reader; within a group the order follows the reader's map.
	 */
	protected void scriviVehiclesTSS() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			th.startElement("", "", "vehicles", atts);

			for (Engine engine : rsReader.engines.values()) {
				scriviEngine(engine);
			}

			for (PassengerWagon wagon : rsReader.passengerWagons.values()) {
				scriviPassengerWagon(wagon);
			}

			for (FreightWagon wagon : rsReader.freightWagons.values()) {
				scriviFreightWagon(wagon);
			}

			th.endElement("", "", "vehicles");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes a vehicle of category motorVehicles with its dimensions and weights formatted by
	 * decimalFormat, and inside its engine element one propulsion per tractive-effort curve.
	 */
	protected void scriviEngine(Engine engine) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "id", "CDATA", engine.getRailMLID());
			atts.addAttribute("", "", "name", "CDATA", engine.name);
			atts.addAttribute("", "", "code", "CDATA", engine.getCode());
			atts.addAttribute("", "", "vehicleCategory", "CDATA", "motorVehicles");
			atts.addAttribute("", "", "length", "CDATA", decimalFormat.format(engine.length));
			atts.addAttribute("", "", "bruttoWeight", "CDATA", decimalFormat.format(engine.grossWeight));
			atts.addAttribute("", "", "tareWeight", "CDATA", decimalFormat.format(engine.tareWeight));
			atts.addAttribute("", "", "tareAdhesionWeight", "CDATA", decimalFormat.format(engine.adhesiveWeight));

			th.startElement("", "", "vehicle", atts);

			atts.clear();
			th.startElement("", "", "engine", atts);

			// Counts curves from 1 to keep propulsion ids unique within an engine: the second
			// curve of engine 5 gets engineProp_5_2.
			int teCount = 1;
			for (TractiveEffort te : engine.tractiveEfforts) {
				AttributesImpl atts2 = new AttributesImpl();
				atts2.addAttribute("", "", "id", "CDATA", "engineProp_" + engine.id + "_" + teCount);
				atts2.addAttribute("", "", "name", "CDATA", te.name);
				atts2.addAttribute("", "", "power", "CDATA", Integer.toString(te.calculatePowerInWatt()));
				// The power type reuses the curve name in lower case.
				atts2.addAttribute("", "", "powerType", "CDATA", te.name.toLowerCase());
				th.startElement("", "", "propulsion", atts2);
				atts2.clear();
				// atts2 is reused: cleared for tractiveEffort, then filled with the axis labels of
				// valueTable, speed in km/h on x and tractive effort in N on y.
				th.startElement("", "", "tractiveEffort", atts2);
				atts2.addAttribute("", "", "xValueName", "CDATA", "speed");
				atts2.addAttribute("", "", "xValueUnit", "CDATA", "km/h");
				atts2.addAttribute("", "", "yValueName", "CDATA", "Tractive effort");
				atts2.addAttribute("", "", "yValueUnit", "CDATA", "N");
				th.startElement("", "", "valueTable", atts2);
				// Each curve point becomes a valueLine with the speed as xValue, holding a single
				// values element with the effort as yValue.
				for (TEPoint p : te.points) {
					atts2.clear();
					atts2.addAttribute("", "", "xValue", "CDATA", decimalFormat.format(p.speed));
					th.startElement("", "", "valueLine", atts2);
					atts2.clear();
					atts2.addAttribute("", "", "yValue", "CDATA", decimalFormat.format(p.tractiveEffort));
					th.startElement("", "", "values", atts2);
					th.endElement("", "", "values");
					th.endElement("", "", "valueLine");
				}
				th.endElement("", "", "valueTable");
				th.endElement("", "", "tractiveEffort");
				th.endElement("", "", "propulsion");
				teCount++;
			}

			th.endElement("", "", "engine");

			atts.clear();
			th.endElement("", "", "vehicle");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes an empty vehicle of category coach; unlike engines it has no adhesion weight and no
	 * child elements.
	 */
	protected void scriviPassengerWagon(PassengerWagon wagon) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "id", "CDATA", wagon.getRailMLID());
			atts.addAttribute("", "", "name", "CDATA", wagon.name);
			atts.addAttribute("", "", "code", "CDATA", wagon.getCode());
			atts.addAttribute("", "", "vehicleCategory", "CDATA", "coach");
			atts.addAttribute("", "", "length", "CDATA", decimalFormat.format(wagon.length));
			atts.addAttribute("", "", "bruttoWeight", "CDATA", decimalFormat.format(wagon.grossWeight));
			atts.addAttribute("", "", "tareWeight", "CDATA", decimalFormat.format(wagon.tareWeight));

			th.startElement("", "", "vehicle", atts);

			atts.clear();
			th.endElement("", "", "vehicle");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Same as scriviPassengerWagon except that the category is freightWagon.
	 */
	protected void scriviFreightWagon(FreightWagon wagon) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "id", "CDATA", wagon.getRailMLID());
			atts.addAttribute("", "", "name", "CDATA", wagon.name);
			atts.addAttribute("", "", "code", "CDATA", wagon.getCode());
			atts.addAttribute("", "", "vehicleCategory", "CDATA", "freightWagon");
			atts.addAttribute("", "", "length", "CDATA", decimalFormat.format(wagon.length));
			atts.addAttribute("", "", "bruttoWeight", "CDATA", decimalFormat.format(wagon.grossWeight));
			atts.addAttribute("", "", "tareWeight", "CDATA", decimalFormat.format(wagon.tareWeight));

			th.startElement("", "", "vehicle", atts);

			atts.clear();
			th.endElement("", "", "vehicle");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes one formation per trainset held by the reader.
	 */
	protected void scriviFormationsTSS() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			th.startElement("", "", "formations", atts);

			for (Trainset t : rsReader.trainsets.values()) {
				scriviFormationTSS(t);
			}

			th.endElement("", "", "formations");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Builds a formation from a trainset; its id cp_<trainset id> is what scriviFormationTTtss
	 * references.
	 */
	protected void scriviFormationTSS(Trainset t) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "id", "CDATA", "cp_" + t.id);
			atts.addAttribute("", "", "name", "CDATA", t.name);

			// The code comes from the database composition whose UUID equals the trainset's, read
			// under the code type. The trainset name is used instead when no code type is set, no
			// composition matches, or that composition has no such description. The loop has no
			// break, so the last matching composition wins.
			if (ie.tipoCodiceCode != null) {
				IDatiComposizione dc = null;
				for (IDatiComposizione dcomp : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
					if (dcomp.getUUID().equals(t.uuid)) {
						dc = dcomp;
					}
				}
				if (dc != null) {
					String code = dc.getDescrizione(ie.tipoCodiceCode);
					if (code != null) {
						atts.addAttribute("", "", "code", "CDATA", code);
					} else {
						atts.addAttribute("", "", "code", "CDATA", t.name);
					}
				} else {
					atts.addAttribute("", "", "code", "CDATA", t.name);
				}
			} else {
				atts.addAttribute("", "", "code", "CDATA", t.name);
			}

			atts.addAttribute("", "", "bruttoWeight", "Decimal", decimalFormat.format(t.getBruttoWeight()));
			atts.addAttribute("", "", "tareWeight", "Decimal", decimalFormat.format(t.getTareWeight()));
			atts.addAttribute("", "", "nettoWeight", "Decimal", decimalFormat.format(t.getNettoWeight()));
			atts.addAttribute("", "", "speed", "Decimal", decimalFormat.format(t.maximumSpeed));
			atts.addAttribute("", "", "length", "Decimal", decimalFormat.format(t.getLength()));

			th.startElement("", "", "formation", atts);

			atts.clear();

			// trainOrder is written only when at least one part is exportable, so a trainset of
			// non-exportable parts gets no trainOrder element.
			boolean empty = true;
			for (Parts p : t.parts) {
				if (p.part.isExportable()) {
					empty = false;
				}
			}

			if (!empty) {
				th.startElement("", "", "trainOrder", atts);
				// orderNumber counts exportable parts only: for parts engine, non-exportable,
				// coach, the coach gets orderNumber 2.
				int count = 1;
				for (Parts p : t.parts) {
					if (p.part.isExportable()) {
						atts.clear();
						atts.addAttribute("", "", "orderNumber", "CDATA", Integer.toString(count));
						atts.addAttribute("", "", "vehicleRef", "CDATA", p.part.getRailMLID());
						atts.addAttribute("", "", "vehicleCount", "Decimal", Integer.toString(p.count));
						th.startElement("", "", "vehicleRef", atts);
						th.endElement("", "", "vehicleRef");
						count++;
					}
				}
				th.endElement("", "", "trainOrder");
			}

			atts.clear();
			atts.addAttribute("", "", "brakeType", "CDATA", "compressedAir");
			if (t.brakes instanceof UICBrakes) {
				// Brake mass is brake-weight percentage times gross weight over 100; bwp 150 on
				// 400 gives 600. Other brake types get a trainBrakes element with brakeType only.
				double emergencyBrakeMass = ((UICBrakes) t.brakes).bwp * t.getBruttoWeight() / 100.0;
				atts.addAttribute("", "", "emergencyBrakeMass", "Decimal", decimalFormat.format(emergencyBrakeMass));
			}
			th.startElement("", "", "trainBrakes", atts);
			th.endElement("", "", "trainBrakes");

			th.endElement("", "", "formation");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Database path: writes one vehicle for each composition part in the ordered list.
	 */
	protected void scriviVehicles() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			th.startElement("", "", "vehicles", atts);

			for (IDatiParteComposizione pc : interfacciaOrario.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate()) {
				scriviParteComposizione(pc);
			}

			th.endElement("", "", "vehicles");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * The vehicle id vRef_<part id> is the target of vehicleRef in scriviFormation. Code and
	 * description appear only when their code type is configured and the part has a value; a part
	 * without category is written as other:unknown.
	 */
	protected void scriviParteComposizione(IDatiParteComposizione pc) {
		try {
			AttributesImpl atts = new AttributesImpl();

			atts.addAttribute("", "", "id", "CDATA", "vRef_" + pc.getID());
			atts.addAttribute("", "", "name", "CDATA", pc.getDescrizione(ie.tipoCodiceName));

			if (ie.tipoCodiceCode != null && pc.getDescrizione(ie.tipoCodiceCode) != null) {
				atts.addAttribute("", "", "code", "CDATA", pc.getDescrizione(ie.tipoCodiceCode));
			}

			if (ie.tipoCodiceDescription != null && pc.getDescrizione(ie.tipoCodiceDescription) != null) {
				atts.addAttribute("", "", "description", "CDATA", pc.getDescrizione(ie.tipoCodiceDescription));
			}

			if (pc.getVehicleCategory() != null) {
				atts.addAttribute("", "", "vehicleCategory", "CDATA", pc.getVehicleCategory().toString());
			} else {
				atts.addAttribute("", "", "vehicleCategory", "CDATA", "other:unknown");
			}

			th.startElement("", "", "vehicle", atts);

			atts.clear();

			th.endElement("", "", "vehicle");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Only the first composition change of each exported train is considered, the same one that
	 * scriviFormationTT and scriviBrakeUsage read.
	 */
	protected void scriviFormations() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			th.startElement("", "", "formations", atts);

			Set<IDatiComposizione> setComposizioni = new HashSet<>();
			// Enumerazione delle composizioni

			// Scrivo la composizione dei treni base

			for (IDTreno idTreno : ie.setTreni) {
				List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
				// Trains without composition data contribute no formation.
				if (ldcc == null || ldcc.size() <= 0) {
					continue;
				}
				IDatiCambioComposizioneTreno dcc = ldcc.get(0);
				// The set keeps a composition shared by several trains from being written more
				// than once.
				if (!setComposizioni.contains(dcc.getComposizione())) {
					scriviFormation(dcc);
					setComposizioni.add(dcc.getComposizione());
				}
			}

			th.endElement("", "", "formations");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes a database composition as a formation with id cp_<composition id>, optional code and
	 * description, weights, speed, length, vehicle order and brakes.
	 */
	protected void scriviFormation(IDatiCambioComposizioneTreno dcc) {
		try {
			AttributesImpl atts = new AttributesImpl();
			IDatiComposizione datiComposizione = dcc.getComposizione();

			atts.addAttribute("", "", "id", "CDATA", "cp_" + String.valueOf(datiComposizione.getID()));

			if (ie.tipoCodiceCode != null) {
				String code = datiComposizione.getDescrizione(ie.tipoCodiceCode);
				if (code != null) {
					atts.addAttribute("", "", "code", "CDATA", code);
				}
			}

			String name = datiComposizione.getDescrizione(ie.tipoCodiceName);
			// When the composition has no name, "#" followed by its id is used and a warning is
			// logged, so the name attribute is present in both cases.
			if (name == null) {
				name = "#" + datiComposizione.getID();
				ie.rme.addEvent(MessageFormat.format(testi.getString("RailMLExport.composizioneSenzaDescrizione"), name));
			}
			atts.addAttribute("", "", "name", "CDATA", name);

			if (ie.tipoCodiceDescription != null) {
				String description = datiComposizione.getDescrizione(ie.tipoCodiceDescription);
				if (description != null) {
					atts.addAttribute("", "", "description", "CDATA", description);
				}
			}

			// Weights go through Double.toString, so 400 prints as "400.0"; unlike the TSS path
			// they are not passed through decimalFormat.
			if (datiComposizione.getPesoLordo() != null) {
				double pesoLordo = datiComposizione.getPesoLordo();
				atts.addAttribute("", "", "bruttoWeight", "Decimal", Double.toString(pesoLordo));
			}

			if (datiComposizione.getTara() != null) {
				double tara = datiComposizione.getTara();
				atts.addAttribute("", "", "tareWeight", "Decimal", Double.toString(tara));
			}

			// Net weight is derived only when both values are known: gross 400.0 minus tare 120.0
			// gives "280.0".
			if (datiComposizione.getPesoLordo() != null && datiComposizione.getTara() != null) {
				double pesoNetto = datiComposizione.getPesoLordo() - datiComposizione.getTara();
				atts.addAttribute("", "", "nettoWeight", "Decimal", Double.toString(pesoNetto));
			}

			if (datiComposizione.getVelocitaMassima() != null) {
				atts.addAttribute("", "", "speed", "Decimal", datiComposizione.getVelocitaMassima().toString());
			}

			if (datiComposizione.getLunghezza() != null) {
				atts.addAttribute("", "", "length", "Decimal", datiComposizione.getLunghezza().toString());
			}

			th.startElement("", "", "formation", atts);

			atts.clear();

			// Each part is listed once, in list order, with orderNumber counting from 1 and
			// vehicleCount fixed at "1".
			if (!datiComposizione.getPartiComposizione().isEmpty()) {
				th.startElement("", "", "trainOrder", atts);
				int count = 1;
				for (IDatiParteComposizione pc : datiComposizione.getPartiComposizione()) {
					atts.clear();
					atts.addAttribute("", "", "orderNumber", "CDATA", Integer.toString(count));
					atts.addAttribute("", "", "vehicleRef", "CDATA", "vRef_" + pc.getID());
					atts.addAttribute("", "", "vehicleCount", "Decimal", "1");
					th.startElement("", "", "vehicleRef", atts);
					th.endElement("", "", "vehicleRef");
					count++;
				}
				th.endElement("", "", "trainOrder");
			}

			// trainBrakes needs both the brake percentage and the gross weight; the mass is
			// percentage times weight over 100, so 120 on 500 gives 600.
			if (datiComposizione.getPesoFrenatoPercentuale() != null && datiComposizione.getPesoLordo() != null) {
				atts.clear();
				atts.addAttribute("", "", "brakeType", "CDATA", "compressedAir");
				atts.addAttribute("", "", "emergencyBrakeMass", "Decimal",
					decimalFormat.format(datiComposizione.getPesoFrenatoPercentuale().doubleValue() * datiComposizione.getPesoLordo().doubleValue() / 100.0));
				th.startElement("", "", "trainBrakes", atts);
				th.endElement("", "", "trainBrakes");
			}

			th.endElement("", "", "formation");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Wrapper holding the single period written for the scenario.
	 */
	protected void scriviTimetablePeriods() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			th.startElement("", "", "timetablePeriods", atts);

			scriviTimetablePeriod();

			th.endElement("", "", "timetablePeriods");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * The id tt_<scenario id> is the target of timetablePeriodRef in train parts and operating
	 * periods; start and end dates come from the scenario, formatted yyyy-MM-dd.
	 */
	protected void scriviTimetablePeriod() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));
			atts.addAttribute("", "", "name", "CDATA", ie.trenoBase.datiScenario.descrizione);
			if (ie.trenoBase.datiScenario.commento != null) {
				atts.addAttribute("", "", "description", "CDATA", ie.trenoBase.datiScenario.commento);
			}
			atts.addAttribute("", "", "startDate", "CDATA", formatData.format(ie.trenoBase.datiScenario.dataInizio));
			atts.addAttribute("", "", "endDate", "CDATA", formatData.format(ie.trenoBase.datiScenario.dataFine));

			th.startElement("", "", "timetablePeriod", atts);

			scriviHolidays();

			th.endElement("", "", "timetablePeriod");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes no holidays element when the list is empty. Each holiday stores a day number, which
	 * dataDaGiornata turns into a calendar date counted from the scenario start.
	 */
	protected void scriviHolidays() {
		try {
			AttributesImpl atts = new AttributesImpl();
			Collection<DatiFestivitaNazionali> listaFestivitaNazionali = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
			if (listaFestivitaNazionali.size() <= 0) {
				return;
			}
			atts.clear();
			th.startElement("", "", "holidays", atts);

			for (Iterator<DatiFestivitaNazionali> iDFN = listaFestivitaNazionali.iterator(); iDFN.hasNext();) {
				DatiFestivitaNazionali dfn = iDFN.next();
				atts.clear();
				atts.addAttribute("", "", "description", "CDATA", dfn.descrizione);
				Date data = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dfn.data);
				atts.addAttribute("", "", "holidayDate", "CDATA", formatData.format(data));
				th.startElement("", "", "holiday", atts);
				th.endElement("", "", "holiday");
			}

			th.endElement("", "", "holidays");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Fixed child order: timetable periods and operating periods, both only when periodicity is
	 * exported, then categories, train parts, trains and train groups.
	 */
	protected void scriviTimetable() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "timetable01");
			th.startElement("", "", "timetable", atts);

			if (ie.esportaPeriodicita) {
				scriviTimetablePeriods();
			}

			if (ie.esportaPeriodicita) {
				scriviOperatingPeriods();
			}

			scriviCategories();

			scriviTrainParts();

			scriviTrains();

			scriviTrainGroups();

			th.endElement("", "", "timetable");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes family groups and collection groups inside one trainGroups element.
	 */
	protected void scriviTrainGroups() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			// Scrive i gruppi solo se almeno un treno esportato appartiene a una famiglia
			boolean scrivi = false;
			// First pass only decides whether the element is needed. Without an exported family
			// member nothing is written, and the collection groups are then skipped as well.
			for (Integer idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
				for (IDTreno idTreno : ie.setTreni) {
					if (!idTreno.isTrenoSingolo()) {
						if (idFamiglia.equals(idTreno.getIDFamiglia())) {
							scrivi = true;
							break;
						}
					}
				}
			}
			if (!scrivi) {
				return;
			}
			th.startElement("", "", "trainGroups", atts);

			// Treni per famiglia
			for (Integer idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
				for (IDTreno idTreno : ie.setTreni) {
					if (!idTreno.isTrenoSingolo()) {
						if (idFamiglia.equals(idTreno.getIDFamiglia())) {
							scriviTrainGroupFamiglie(idFamiglia);
							break;
						}
					}
				}
			}

			// Collezioni
			for (DatiCollezione dc : mapCollezioni.values()) {
				scriviTrainGroupCollezione(dc);
			}

			th.endElement("", "", "trainGroups");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes one trainGroup for an active family with id ft_<family id>, listing its active
	 * exported trains in sequence order.
	 */
	protected void scriviTrainGroupFamiglie(int idFamiglia) {
		try {
			if (!interfacciaOrario.getFamiglie().isFamigliaAttiva(idFamiglia)) {
				return;
			}

			// The family is skipped when its collection is present and inactive; a collection id
			// missing from the map does not skip it.
			int idCollezione = interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia);
			// The family is skipped when its collection is present and inactive.
			if (mapCollezioni.containsKey(idCollezione) && !mapCollezioni.get(idCollezione).attivo) {
				return;
			}

			// TreeMaps keep trains ordered by progressive number: trains with a forward
			// progressive go in the first map, the others in the second keyed by their symmetric
			// progressive. Two trains with the same key leave only the later one.
			TreeMap<Integer, IDTreno> mapTreniFamiglia = new TreeMap<>();
			TreeMap<Integer, IDTreno> mapTreniFamigliaSimmetrico = new TreeMap<>();
			for (IDTreno idTreno : ie.setTreni) {
				if (!idTreno.isTrenoSingolo()) {
					if (idTreno.getIDFamiglia().intValue() == idFamiglia) {
						if (interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) {
							if (idTreno.getProgressivaTrenoFamiglia() != null) {
								mapTreniFamiglia.put(idTreno.getProgressivaTrenoFamiglia(), idTreno);
							} else {
								mapTreniFamigliaSimmetrico.put(idTreno.getProgressivaTrenoFamigliaSimmetrico(), idTreno);
							}
						}
					}
				}
			}

			// A group is written only when at least one active exported train remains.
			if (mapTreniFamiglia.size() + mapTreniFamigliaSimmetrico.size() > 0) {
				AttributesImpl atts = new AttributesImpl();
				atts.clear();

				atts.addAttribute("", "", "id", "CNAME", "ft_" + idFamiglia);
				String descrizione = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
				if (descrizione != null) {
					atts.addAttribute("", "", "description", "CNAME", descrizione);
				} else {
					// The description attribute is always present and empty when the family has
					// none.
					atts.addAttribute("", "", "description", "CNAME", "");
				}
				// Custom attributes: route end stations, first departures in both directions,
				// interval, number of courses each way, collection, category, and the formation of
				// the family's first composition change.
				if (ie.usaTagPersonalizzati) {
					LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
					if (percorso != null && !percorso.isEmpty()) {
						atts.addAttribute("", "", "treno:departure-station-ref", "CNAME", "dl_" + percorso.getFirst().idLocalita);
						atts.addAttribute("", "", "treno:arrival-station-ref", "CNAME", "dl_" + percorso.getLast().idLocalita);
					}
					atts.addAttribute("", "", "treno:first-train-departure", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia).intValue()));
					atts.addAttribute("", "", "treno:first-train-arrival", "CNAME",
						Integer.toString(interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia).intValue()));
					atts.addAttribute("", "", "treno:time-interval", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia).intValue()));
					atts.addAttribute("", "", "treno:number-of-courses", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia).intValue()));
					atts.addAttribute("", "", "treno:number-of-backward-courses", "CNAME",
						Integer.toString(interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia).intValue()));
					if (mapCollezioni.containsKey(idCollezione)) {
						atts.addAttribute("", "", "treno:collection", "CDATA", mapCollezioni.get(idCollezione).descrizione);
					}
					atts.addAttribute("", "", "treno:categoryRef", "CDATA", "cat_" + interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia));
					atts.addAttribute("", "", "treno:formationRef", "CNAME", "cp_"
						+ interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia).get(0).getComposizione().getID());
				}

				Integer numeroPrimoTreno = interfacciaOrario.getFamiglie().getNumeroPrimoTreno(idFamiglia);
				Integer numeroCorse = interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia);
				Integer step = interfacciaOrario.getFamiglie().getStepSomma(idFamiglia);
				// The number range needs all three values: TrainNumbersTo is first plus (courses
				// minus one) times step, so first 2101 with 5 courses and step 2 gives 2109.
				if (numeroPrimoTreno != null && numeroCorse != null && step != null) {
					atts.addAttribute("", "", "nor:TrainNumbersFrom", "CNAME", numeroPrimoTreno.toString());
					atts.addAttribute("", "", "nor:TrainNumbersTo", "CNAME", Integer.toString(numeroPrimoTreno.intValue() + (numeroCorse.intValue() - 1) * step.intValue()));
				}

				th.startElement("", "", "trainGroup", atts);

				// Numbering continues across the two maps: three forward and two symmetric trains
				// get sequences 1 to 3 and then 4 and 5.
				int i = 0;
				for (IDTreno idTreno : mapTreniFamiglia.values()) {
					i++;
					scriviTrainRef(idTreno, i);
				}

				for (IDTreno idTreno : mapTreniFamigliaSimmetrico.values()) {
					i++;
					scriviTrainRef(idTreno, i);
				}

				th.endElement("", "", "trainGroup");
			}
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes one trainGroup with id coll_<collection id> for the active exported trains of a
	 * collection, sorted by the natural order of IDTreno.
	 */
	protected void scriviTrainGroupCollezione(DatiCollezione dc) {
		try {

			LinkedList<IDTreno> treniColl = new LinkedList<>();
			for (IDTreno idT : ie.setTreni) {
				int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idT);
				if (idCollezione == dc.idCollezione) {
					if (interfacciaOrario.getTreni().isTrenoAttivo(idT)) {
						treniColl.add(idT);
					}
				}
			}
			if (treniColl.size() > 0) {
				Collections.sort(treniColl);
				AttributesImpl atts = new AttributesImpl();
				atts.clear();

				atts.addAttribute("", "", "id", "CNAME", "coll_" + dc.idCollezione);
				atts.addAttribute("", "", "name", "CNAME", dc.descrizione);
				atts.addAttribute("", "", "type", "CNAME", "other:collection");

				th.startElement("", "", "trainGroup", atts);
				// ref advances for every listed train, so the sequence equals the train's position
				// in the sorted list.
				int ref = 1;
				for (IDTreno idT : treniColl) {
					if (ie.setTreni.contains(idT)) {
						if (interfacciaOrario.getTreni().isTrenoAttivo(idT)) {
							scriviTrainRef(idT, ref);
						}
					}
					ref++;
				}
				th.endElement("", "", "trainGroup");
			}
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * The ref tr_<train id> matches the id given by scriviTrain.
	 */
	protected void scriviTrainRef(IDTreno idTreno, int i) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "sequence", "CDATA", String.valueOf(i));
			atts.addAttribute("", "", "ref", "CDATA", "tr_" + String.valueOf(idTreno.getIDTreno()));
			th.startElement("", "", "trainRef", atts);
			th.endElement("", "", "trainRef");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Passes every exported train to scriviTrain, which skips the inactive ones.
	 */
	protected void scriviTrains() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			th.startElement("", "", "trains", atts);

			// Ciclo i treni base
			for (IDTreno idTreno : ie.setTreni) {
				scriviTrain(idTreno);
			}

			// fine treni
			th.endElement("", "", "trains");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes a train with id tr_<train id>, its number and name, and a single train part sequence.
	 */
	protected void scriviTrain(IDTreno idTreno) {
		if (!interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) {
			return;
		}

		try {

			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CNAME", "tr_" + idTreno.getIDTreno());

			atts.addAttribute("", "", "trainNumber", "CNAME", interfacciaOrario.getTreni().getNumeroTreno(idTreno));

			// The description attribute is always present and empty when the train has no name.
			String nome = interfacciaOrario.getTreni().getNomeTreno(idTreno);
			if (nome != null) {
				atts.addAttribute("", "", "description", "CNAME", nome);
			} else {
				atts.addAttribute("", "", "description", "CNAME", "");
			}

			atts.addAttribute("", "", "type", "CNAME", "operational");
			// For family members the forward and symmetric progressives are written as custom
			// attributes; either may be absent.
			if (ie.usaTagPersonalizzati) {
				if (!idTreno.isTrenoSingolo()) {
					if (idTreno.getProgressivaTrenoFamiglia() != null) {
						atts.addAttribute("", "", "treno:direct-sequence", "CNAME", idTreno.getProgressivaTrenoFamiglia().toString());
					}
					if (idTreno.getProgressivaTrenoFamigliaSimmetrico() != null) {
						atts.addAttribute("", "", "treno:reverse-sequence", "CNAME", idTreno.getProgressivaTrenoFamigliaSimmetrico().toString());
					}
				}
			}

			th.startElement("", "", "train", atts);

			scriviTrainPartSequence(idTreno);

			th.endElement("", "", "train");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Each train gets exactly one sequence, numbered "1", holding one train part reference and one
	 * brake usage.
	 */
	protected void scriviTrainPartSequence(IDTreno idTreno) {
		try {

			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "sequence", "CNAME", "1");
			th.startElement("", "", "trainPartSequence", atts);

			// TrainpartRef
			scriviTrainPartRef(idTreno);

			// BrakeUsage
			scriviBrakeUsage(idTreno);

			th.endElement("", "", "trainPartSequence");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * The ref tp_<train id> matches the id scriviTrainPart gives the same train.
	 */
	protected void scriviTrainPartRef(IDTreno idTreno) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "ref", "CNAME", "tp_" + idTreno.getIDTreno());
			th.startElement("", "", "trainPartRef", atts);
			th.endElement("", "", "trainPartRef");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * brakeUsage is written on every call, with attributes only when the first composition change
	 * has braking data: the database percentage when no TSS file was loaded, otherwise the bwp of
	 * the trainset with the composition's UUID.
	 */
	protected void scriviBrakeUsage(IDTreno idTreno) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
			if (ldcc != null && ldcc.size() > 0) {
				IDatiCambioComposizioneTreno dcc = ldcc.get(0);

				if (rsReader == null) {
				if (dcc.getComposizione().getPesoFrenatoPercentuale() != null) {
					atts.addAttribute("", "", "brakeType ", "CNAME", "compressedAir");
						atts.addAttribute("", "", "emergencyBrakePercentage ", "CNAME", dcc.getComposizione().getPesoFrenatoPercentuale().toString());
					}
				} else {
					Trainset t = rsReader.trainsets.get(dcc.getComposizione().getUUID());
					if (t != null && t.brakes instanceof UICBrakes) {
						UICBrakes b = (UICBrakes) t.brakes;
						atts.addAttribute("", "", "brakeType ", "CNAME", "compressedAir");
						atts.addAttribute("", "", "emergencyBrakePercentage ", "CNAME", decimalFormat.format(b.bwp));
					}
				}
			}
			th.startElement("", "", "brakeUsage", atts);
			th.endElement("", "", "brakeUsage");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * The counting loop only decides whether to open trainParts: single trains count, family
	 * trains count when getDaPassaggioFamiglia is zero or more. With a count of zero nothing is
	 * written; once opened, every exported train is passed on.
	 */
	protected void scriviTrainParts() {

		try {

			int treni = 0;
			for (IDTreno idTreno : ie.setTreni) {
				if (idTreno.isTrenoSingolo()) {
					treni++;
				} else {
					if (interfacciaOrario.getTreni().getDaPassaggioFamiglia(idTreno).intValue() >= 0) {
						treni++;
					}
				}
			}
			if (treni == 0) {
				return;
			}
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			th.startElement("", "", "trainParts", atts);

			// Ciclo i treni base
			for (IDTreno idTreno : ie.setTreni) {
				scriviTrainPart(idTreno);
			}

			// fine treni
			th.endElement("", "", "trainParts");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes the train part tp_<train id> of an active train: attributes, formation, operating
	 * period reference and the timed list of locations.
	 */
	protected void scriviTrainPart(IDTreno idTreno) {
		if (!interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) {
			return;
		}
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "tp_" + idTreno.getIDTreno());
			atts.addAttribute("", "", "trainNumber", "CDATA", interfacciaOrario.getTreni().getNumeroTreno(idTreno));
			// The operator is the manager's description under the name code type's id, written
			// only when the manager exists and has that entry.
			Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
			if (idGestore != null && gestori.esisteGestore(idGestore)) {
			Map<Integer, String> mapDescrizioniGestore = gestori.leggiDatiGestore(idGestore);
				if (mapDescrizioniGestore.containsKey(ie.tipoCodiceName.getID())) {
				atts.addAttribute("", "", "operator", "CDATA", mapDescrizioniGestore.get(ie.tipoCodiceName.getID()));
			}
			}
			atts.addAttribute("", "", "processStatus", "CDATA", "planned");
			// The period reference is added only when periodicity is exported, the only case in
			// which the tt_ period exists.
			if (ie.esportaPeriodicita) {
				atts.addAttribute("", "", "timetablePeriodRef", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));
			}
			atts.addAttribute("", "", "categoryRef", "CDATA", "cat_" + interfacciaOrario.getTreni().getCategoriaTreno(idTreno));
			if (ie.usaTagPersonalizzati) {
				int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
				if (mapCollezioni.containsKey(idCollezione)) {
					atts.addAttribute("", "", "treno:collection", "CDATA", mapCollezioni.get(idCollezione).descrizione);
				}
			}

			th.startElement("", "", "trainPart", atts);

			// formationTT
			scriviFormationTT(idTreno);

			// operatingPeriodRef
			if (!idTreno.isTrenoSingolo()) {
				LinkedList<DatiPeriodicitaFamiglia> ldpf = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idTreno.getIDFamiglia());
				if (!ldpf.isEmpty()) {
					DatiPeriodicitaFamiglia dpf = ldpf.getFirst();
					scriviOperatingPeriodRef(dpf.idServizio);
				}
			} else {
				LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
				if (!ldpt.isEmpty()) {
					DatiPeriodicitaTreno dpt = ldpt.getFirst();
					scriviOperatingPeriodRefTrenoSingolo(dpt);
				}
			}

			// ocpsTT
			atts.clear();
			th.startElement("", "", "ocpsTT", atts);
			DatiPercorsoLocalita dplPrec = null;

			// Percentage reserves apply only to family trains; for single trains both flags stay
			// false and reserves are read as seconds.
			boolean isAddizionalePercentuale = false;
			boolean isSupplementarePercentuale = false;
			if (!idTreno.isTrenoSingolo()) {
				isAddizionalePercentuale = interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idTreno.getIDFamiglia());
				isSupplementarePercentuale = interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idTreno.getIDFamiglia());
			}

			// dplPrec carries the previous location into scriviOcpTT, where its arc is the entry
			// arc for the default track choice; the first location gets null.
			for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
				scriviOcpTT(dplPrec, dpl, isAddizionalePercentuale, isSupplementarePercentuale);
				dplPrec = dpl;
			}

			th.endElement("", "", "ocpsTT");

			th.endElement("", "", "trainPart");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes formationTT from the first composition change; a train without composition data gets
	 * no element.
	 */
	protected void scriviFormationTT(IDTreno idTreno) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
			if (ldcc != null && ldcc.size() > 0) {
				IDatiCambioComposizioneTreno dcc = ldcc.get(0);

				if (rsReader == null) {
					scriviFormationTTBase(atts, dcc);
				} else {
					scriviFormationTTtss(atts, dcc);
				}

				th.startElement("", "", "formationTT", atts);
				th.endElement("", "", "formationTT");
			}
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Fills formationTT attributes from database data. Weight, load and length prefer the
	 * composition change over the composition, while speed prefers the composition; load and
	 * timetableLoad carry the same value.
	 */
	protected void scriviFormationTTBase(AttributesImpl atts, IDatiCambioComposizioneTreno dcc) {
		IDatiComposizione dc = dcc.getComposizione();

		atts.addAttribute("", "", "formationRef", "CNAME", "cp_" + String.valueOf(dc.getID()));

		if (dcc.getPesoTotale() != null) {
			atts.addAttribute("", "", "weight", "CNAME", String.valueOf(dcc.getPesoTotale()));
		} else if (dc.getPesoLordo() != null) {
			atts.addAttribute("", "", "weight", "CNAME", dc.getPesoLordo().toString());
		}

		if (dcc.getPesoTrailer() != null) {
			atts.addAttribute("", "", "load", "CNAME", String.valueOf(dcc.getPesoTrailer()));
			atts.addAttribute("", "", "timetableLoad", "CNAME", String.valueOf(dcc.getPesoTrailer()));
		} else if (dc.getPesoRimorchiato() != null) {
			atts.addAttribute("", "", "load", "CNAME", dc.getPesoRimorchiato().toString());
			atts.addAttribute("", "", "timetableLoad", "CNAME", dc.getPesoRimorchiato().toString());
		}

		if (dcc.getLunghezzaTotale() != null) {
			atts.addAttribute("", "", "length", "CNAME", String.valueOf(dcc.getLunghezzaTotale()));
		} else if (dc.getLunghezza() != null) {
			atts.addAttribute("", "", "length", "CNAME", dc.getLunghezza().toString());
		}

		if (dc.getVelocitaMassima() != null) {
			atts.addAttribute("", "", "speed", "CNAME", dc.getVelocitaMassima().toString());
		} else if (dcc.getVelocitaMassima() != null) {
			atts.addAttribute("", "", "speed", "CNAME", String.valueOf(dcc.getVelocitaMassima()));
		}
	}

	/**
	 * Fills formationTT attributes from the trainset matching the composition's UUID. If none
	 * matches, an event is logged and the caller still writes formationTT with no attributes.
	 */
	protected void scriviFormationTTtss(AttributesImpl atts, IDatiCambioComposizioneTreno dcc) {
		Trainset t = rsReader.trainsets.get(dcc.getComposizione().getUUID());
		if (t == null) {
			ie.rme.addEvent(MessageFormat.format("{0} missing from rollingstock.dist file!", dcc.getComposizione().getDescrizioneDefault()));
		} else {
			atts.addAttribute("", "", "formationRef", "CNAME", "cp_" + t.id);
			atts.addAttribute("", "", "weight", "CNAME", decimalFormat.format(t.getBruttoWeight()));
			atts.addAttribute("", "", "load", "CNAME", decimalFormat.format(t.getTrailerWeight()));
			atts.addAttribute("", "", "length", "CNAME", decimalFormat.format(t.getLength()));
			atts.addAttribute("", "", "speed", "CNAME", decimalFormat.format(t.maximumSpeed));
		}
	}

	/**
	 * Writes one ocpTT for a path location: sequence, ocp reference, optional track, stop or pass,
	 * then its children.
	 */
	protected void scriviOcpTT(DatiPercorsoLocalita dplPrec, DatiPercorsoLocalita dpl, boolean isAddizionalePercentuale, boolean isSupplementarePercentuale) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			// The sequence is the location's passage number along the path.
			atts.addAttribute("", "", "sequence", "CNAME", Integer.toString(dpl.passaggio));
			atts.addAttribute("", "", "ocpRef", "CNAME", "dl_" + dpl.idLocalita);

			// TrackInfo
			Map<Integer, DatiBinario> mdb = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);
			// Track info is considered only for locations that have station tracks.
			if (mdb != null && !mdb.isEmpty()) {
				Integer idBinarioPiazzamento;
				// An explicit track is used when set; when it is unset and
				// esportaSemprePiazzamento is off the track stays null; otherwise the station
				// matrices pick a default track from the entry and exit arcs and the passage type.
				if (dpl.idBinarioPiazzamento != null || !ie.esportaSemprePiazzamento) {
					idBinarioPiazzamento = dpl.idBinarioPiazzamento;
				} else {
					MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
					if (ms == null) {
						idBinarioPiazzamento = null;
					} else {
						// The first location has no previous one, so its entry arc is null; a
						// location without arc data gives a null exit arc.
						Integer idArcoIngresso = dplPrec == null ? null : Integer.valueOf(dplPrec.datiPercorsoArco.idArco);
						Integer idArcoUscita = dpl.datiPercorsoArco == null ? null : Integer.valueOf(dpl.datiPercorsoArco.idArco);
						LinkedList<Integer> lp = ms.leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, dpl.tipoPassaggio, false);
						if (lp == null || lp.isEmpty()) {
							idBinarioPiazzamento = null;
						} else {
							idBinarioPiazzamento = lp.getFirst();
						}
					}
				}

				// trackInfo is written only when the chosen track exists at the station and has a
				// description under the station-track code type.
				if (idBinarioPiazzamento != null) {
					DatiBinario db = mdb.getOrDefault(idBinarioPiazzamento, null);
					if (db != null) {
						if (db.getDescrizione(ie.tipoCodiceBinariStazione) != null) {
							atts.addAttribute("", "", "trackInfo", "CDATA", db.getDescrizione(ie.tipoCodiceBinariStazione));
						}
					}
				}

			}
			// OcpType
			if (dpl.tipoPassaggio.isTransito()) {
				atts.addAttribute("", "", "ocpType", "CDATA", "pass");
			} else {
				atts.addAttribute("", "", "ocpType", "CDATA", "stop");
			}

			// Children are written as times, connections, sectionTT, then stopDescription.
			th.startElement("", "", "ocpTT", atts);

			// Times
			scriviTimes(dpl);

			// Connections
			scriviConnections(dpl);

			// SectionTT
			scriviSectionTT(dpl, isAddizionalePercentuale, isSupplementarePercentuale);

			// StopDescription
			scriviStopDescription(dpl);

			th.endElement("", "", "ocpTT");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Written only for stops. The three passenger stop types are commercial with onOff set to on,
	 * off or both; any other stop type is written as non-commercial without onOff.
	 */
	protected void scriviStopDescription(DatiPercorsoLocalita dpl) {
		if (!dpl.tipoPassaggio.isFermata()) {
			return;
		}
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			if (dpl.tipoPassaggio == TipoPassaggio.FERMATA || dpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA || dpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA) {
				atts.addAttribute("", "", "commercial", "CDATA", "true");
				// Only the three types tested above reach this switch.
				switch (dpl.tipoPassaggio) {
				case FERMATA_SALITA:
					atts.addAttribute("", "", "onOff", "CDATA", "on");
					break;
				case FERMATA_DISCESA:
					atts.addAttribute("", "", "onOff", "CDATA", "off");
					break;
				case FERMATA:
					atts.addAttribute("", "", "onOff", "CDATA", "both");
					break;
				default:
				}
			} else {
				atts.addAttribute("", "", "commercial", "CDATA", "false");
			}
			th.startElement("", "", "stopDescription", atts);

			// StopTimes
			atts.clear();
			// stopTimes is written only when at least one dwell time is known; each is a count of
			// seconds converted by calcolaDurata.
			if (dpl.tempoDiSostaMinimo != null) {
				atts.addAttribute("", "", "minimalTime", "CDATA", calcolaDurata(dpl.tempoDiSostaMinimo));
			}
			if (dpl.tempoDiSostaSupplementare != null) {
				atts.addAttribute("", "", "operationalReserve", "CDATA", calcolaDurata(dpl.tempoDiSostaSupplementare));
			}
			if (dpl.tempoDiSostaAddizionale != null) {
				atts.addAttribute("", "", "additionalReserve", "CDATA", calcolaDurata(dpl.tempoDiSostaAddizionale));
			}
			if (dpl.tempoDiSostaMinimo != null || dpl.tempoDiSostaSupplementare != null || dpl.tempoDiSostaAddizionale != null) {
				th.startElement("", "", "stopTimes", atts);
				th.endElement("", "", "stopTimes");
			}

			th.endElement("", "", "stopDescription");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Scheduled times are attempted on every call; published times only when a published arrival
	 * or departure exists.
	 */
	protected void scriviTimes(DatiPercorsoLocalita dpl) {
		scriviTimes(dpl, true);
		if (dpl.partenzaPubblicata != null || dpl.arrivoPubblicato != null) {
			scriviTimes(dpl, false);
		}
	}

	/**
	 * Writes one times element for the chosen scope, with arrival and departure and, past
	 * midnight, their day offsets.
	 */
	protected void scriviTimes(DatiPercorsoLocalita dpl, boolean scheduled) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			Integer oraArrivo = null, oraPartenza = null;
			if (scheduled) {
				atts.addAttribute("", "", "scope", "CNAME", "scheduled");
				oraArrivo = dpl.oraArrivo;
				oraPartenza = dpl.oraPartenza;
			} else {
				atts.addAttribute("", "", "scope", "CNAME", "published");
				oraArrivo = dpl.arrivoPubblicato;
				oraPartenza = dpl.partenzaPubblicata;
			}
			if (oraArrivo != null) {
				atts.addAttribute("", "", "arrival", "CNAME", calcolaOra(oraArrivo));
				// The day offset is whole days in the second count: 93600 seconds divided by 86400
				// gives 1, so arrivalDay is "1"; offset 0 is not written.
				int giornata = oraArrivo.intValue() / (24 * 60 * 60);
				if (giornata > 0) {
					atts.addAttribute("", "", "arrivalDay", "CNAME", Integer.toString(giornata));
				}
			}
			if (oraPartenza != null) {
				atts.addAttribute("", "", "departure", "CNAME", calcolaOra(oraPartenza));
				int giornata = oraPartenza.intValue() / (24 * 60 * 60);
				if (giornata > 0) {
					atts.addAttribute("", "", "departureDay", "CNAME", Integer.toString(giornata));
				}
			}
			// Neither time known for this scope means no times element.
			if (atts.getLength() > 0) {
				th.startElement("", "", "times", atts);
				th.endElement("", "", "times");
			}
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Lists the exported trains connected to this train at this passage; the SAXException goes to
	 * scriviOcpTT.
	 */
	protected void scriviConnections(DatiPercorsoLocalita dpl) throws SAXException {
		// Controllo se in corrispondenza della fermata c'è corrispondenza

		DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(dpl.idTreno, dpl.passaggio);

		if (dtc != null) {
			// If this train is among the arriving ones, its connections are the departing trains,
			// otherwise the arriving trains; only exported trains are listed, since tr_ refs must
			// resolve.
			boolean inArrivo = false;
			// controllo se è in arrivo o in partenza
			for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
				if (tp.getIDTreno().equals(dpl.idTreno)) {
					inArrivo = true;
				}
			}

			// creo la lista degli id dei treni in cui scrivere le coincidenze
			LinkedList<String> connectionsDaScrivere = new LinkedList<>();

			if (inArrivo) {
				// stampo le coincidenze di partenza
				for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
					if (ie.setTreni.contains(tp.getIDTreno())) {
						connectionsDaScrivere.add("tr_" + tp.getIDTreno().getIDTreno());
					}
				}
			} else {
				// stampo le coincidenze di arrivo
				for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
					if (ie.setTreni.contains(tp.getIDTreno())) {
						connectionsDaScrivere.add("tr_" + tp.getIDTreno().getIDTreno());
					}
				}
			}

			// scrivo la lista delle connections

			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			// No connections element is written when no connected train was exported.
			if (!connectionsDaScrivere.isEmpty()) {
				th.startElement("", "", "connections", atts);

				for (String s : connectionsDaScrivere) {
					atts.clear();
					atts.addAttribute("", "", "trainRef", "CDATA", s);
					th.startElement("", "", "connection", atts);
					th.endElement("", "", "connection");
				}

				th.endElement("", "", "connections");
			}
		}
	}

	/**
	 * Names an arc "origin -> destination" from the location names under the name code type, for
	 * example "North -> South"; if either name is missing or empty it falls back to getNomeArco.
	 */
	private String getDescrizioneArco(DatiArco da) {
		String nomeLocalitaPartenza = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaProvenienza, ie.tipoCodiceName.getID());
		String nomeLocalitaDestinazione = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaDestinazione, ie.tipoCodiceName.getID());
		if (nomeLocalitaPartenza == null || nomeLocalitaPartenza.isEmpty() || nomeLocalitaDestinazione == null || nomeLocalitaDestinazione.isEmpty()) {
			return getNomeArco(da);
		} else {
			return String.format("%s -> %s", nomeLocalitaPartenza, nomeLocalitaDestinazione);
		}
	}

	/**
	 * Fallback chain: the line's name when the arc has a line and esportaNomiArchi is off, then
	 * the arc's own description, then the arc id in decimal.
	 */
	private String getNomeArco(DatiArco da) {
		if (!ie.esportaNomiArchi && da.idLinea != null) {
			DatiLinea dl = mapLinee.get(da.idLinea);
			String s = dl.getDescrizione(ie.tipoCodiceName);
			if (s != null) {
				return s;
			}
		}
		String s = da.getDescrizione(ie.tipoCodiceName);
		if (s != null) {
			return s;
		}
		return Integer.toString(da.idArco);
	}

	/**
	 * Writes the sectionTT for the arc leaving this location; a location without arc data gets
	 * none.
	 */
	protected void scriviSectionTT(DatiPercorsoLocalita dpl, boolean isAddizionalePercentuale, boolean isSupplementarePercentuale) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			DatiPercorsoArco dpa = dpl.datiPercorsoArco;
			if (dpa == null) {
				return;
			}

			DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco);
			// distance and section are written only when the arc is found in the infrastructure
			// map.
			if (da != null) {
				atts.addAttribute("", "", "distance", "CDATA", Integer.toString(da.lunghezza));
				atts.addAttribute("", "", "section", "CDATA", getNomeArco(da));
			}

			th.startElement("", "", "sectionTT", atts);

			scriviRunTimes(dpa, isAddizionalePercentuale, isSupplementarePercentuale, da);

			th.endElement("", "", "sectionTT");
		} catch (SAXException ex) {
			th = null;
		}

	}

	/**
	 * The minimum run time is written as seconds. Each reserve is seconds as well, or, when its
	 * flag marks it as a percentage, converted to seconds by percentualiInSecondiPercorrenza from
	 * the minimum time and the arc length. runTimes needs at least one value.
	 */
	protected void scriviRunTimes(DatiPercorsoArco dpa, boolean isAddizionalePercentuale, boolean isSupplementarePercentuale, DatiArco da) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			if (dpa.tempoPercorrenzaMinimo != null) {
				atts.addAttribute("", "", "minimalTime", "CDATA", calcolaDurata(dpa.tempoPercorrenzaMinimo));
			}
			if (dpa.tempoPercorrenzaSupplementare != null) {
				if (isSupplementarePercentuale) {
					int t = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dpa.tempoPercorrenzaSupplementare, dpa.tempoPercorrenzaMinimo, da.lunghezza);
					atts.addAttribute("", "", "operationalReserve", "CDATA", calcolaDurata(t));
				} else {
					atts.addAttribute("", "", "operationalReserve", "CDATA", calcolaDurata(dpa.tempoPercorrenzaSupplementare));
				}
			}
			if (dpa.tempoPercorrenzaAddizionale != null) {
				if (isAddizionalePercentuale) {
					int t = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dpa.tempoPercorrenzaAddizionale, dpa.tempoPercorrenzaMinimo, da.lunghezza);
					atts.addAttribute("", "", "additionalReserve", "CDATA", calcolaDurata(t));
				} else {
					atts.addAttribute("", "", "additionalReserve", "CDATA", calcolaDurata(dpa.tempoPercorrenzaAddizionale));
				}
			}
			if (dpa.tempoPercorrenzaMinimo != null || dpa.tempoPercorrenzaSupplementare != null || dpa.tempoPercorrenzaAddizionale != null) {
				th.startElement("", "", "runTimes", atts);
				th.endElement("", "", "runTimes");
			}
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Refers to opts_<train id> when the train has no service, which matches the id of
	 * scriviOperatingPeriodTrenoSingolo; otherwise to the service period bm_<service id>.
	 */
	protected void scriviOperatingPeriodRefTrenoSingolo(DatiPeriodicitaTreno dpt) {
		if (!ie.esportaPeriodicita) {
			return;
		}
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			if (dpt.idServizio == null) {
				atts.addAttribute("", "", "ref", "CNAME", "opts_" + dpt.idTreno.getIDTreno());
			} else {
				atts.addAttribute("", "", "ref", "CNAME", "bm_" + String.valueOf(dpt.idServizio));
			}
			th.startElement("", "", "operatingPeriodRef", atts);
			th.endElement("", "", "operatingPeriodRef");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * bm_<service id> matches the id written by scriviOperatingPeriod.
	 */
	protected void scriviOperatingPeriodRef(Integer idServizio) {
		if (!ie.esportaPeriodicita) {
			return;
		}
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "ref", "CNAME", "bm_" + String.valueOf(idServizio));
			th.startElement("", "", "operatingPeriodRef", atts);
			th.endElement("", "", "operatingPeriodRef");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes every category in its sorted order, whether or not an exported train uses it;
	 * cat_<id> is the target of categoryRef.
	 */
	protected void scriviCategories() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			th.startElement("", "", "categories", atts);

			for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
				scriviCategory(dct);
			}

			th.endElement("", "", "categories");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * trainUsage is goods for freight categories and passenger otherwise; deadrun is "true" or
	 * "false" from isVuoto.
	 */
	protected void scriviCategory(IDatiCategoriaTreno dct) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CDATA", "cat_" + dct.getID());
			if (ie.tipoCodiceCode != null) {
				String code = dct.getDescrizione(ie.tipoCodiceCode);
				if (code != null) {
					atts.addAttribute("", "", "code", "CDATA", code);
				}
			}
			String name = dct.getDescrizione(ie.tipoCodiceName);
			if (name != null) {
				atts.addAttribute("", "", "name", "CDATA", name);
			}
			if (ie.tipoCodiceDescription != null) {
				String description = dct.getDescrizione(ie.tipoCodiceDescription);
				if (description != null) {
					atts.addAttribute("", "", "description", "CDATA", description);
				}
			}

			if (dct.isMerci()) {
				atts.addAttribute("", "", "trainUsage", "CDATA", "goods");
			} else {
				atts.addAttribute("", "", "trainUsage", "CDATA", "passenger");
			}

			atts.addAttribute("", "", "deadrun", "CDATA", Boolean.toString(dct.isVuoto()));

			th.startElement("", "", "category", atts);
			th.endElement("", "", "category");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes one period per service, iterating the service ids held as values of
	 * getDescrizioniServizi, then train-specific periods from each exported train's first
	 * periodicity; scriviOperatingPeriodTrenoSingolo decides which of those are written.
	 */
	protected void scriviOperatingPeriods() {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			th.startElement("", "", "operatingPeriods", atts);

			for (Integer idServizio : interfacciaOrario.getPeriodicita().getDescrizioniServizi().values()) {
				scriviOperatingPeriod(interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizio));
			}

			for (IDTreno idTreno : ie.setTreni) {
				LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
				if (!ldpt.isEmpty()) {
					DatiPeriodicitaTreno dpt = ldpt.getFirst();
					scriviOperatingPeriodTrenoSingolo(dpt);
				}
			}

			th.endElement("", "", "operatingPeriods");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes the service period bm_<service id> with dates, a whole-scenario bitmask, the normal
	 * operating days and the special services.
	 */
	protected void scriviOperatingPeriod(IDatiPeriodicitaServizio dps) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CNAME", "bm_" + String.valueOf(dps.getId()));
			atts.addAttribute("", "", "name", "CNAME", dps.getNomeBreve());
			atts.addAttribute("", "", "description", "CNAME", dps.getDescrizione());
			if (dps.getDaGiorno() != null) {
				Date d = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dps.getDaGiorno());
				atts.addAttribute("", "", "startDate", "CDATA", formatData.format(d));
			}
			// Without an end day the period ends on day durata - 1 from the scenario start, so a
			// 365-day scenario ends on day 364.
			if (dps.getAGiorno() != null) {
				Date d = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dps.getAGiorno());
				atts.addAttribute("", "", "endDate", "CDATA", formatData.format(d));
			} else {
				Date d = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, ie.trenoBase.datiScenario.durata - 1);
				atts.addAttribute("", "", "endDate", "CDATA", formatData.format(d));
			}
			atts.addAttribute("", "", "timetablePeriodRef", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));

			// The bitmask covers the whole scenario period, one character per day, and the
			// calculator is also given the national holidays.
			boolean[] occorrenze = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(dps, ie.trenoBase.datiScenario,
				interfacciaOrario.getPeriodicita().getFestivitaNazionali());
			atts.addAttribute("", "", "bitMask", "CDATA", stringaBitmask(occorrenze));

			th.startElement("", "", "operatingPeriod", atts);

			// operatingDay
			scriviOperatingDay(dps);

			// specialService
			scriviSpecialService(dps);

			th.endElement("", "", "operatingPeriod");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * One specialService per special periodicity, include or exclude; a one-day entry gets
	 * singleDate, a range gets startDate and endDate.
	 */
	protected void scriviSpecialService(IDatiPeriodicitaServizio dps) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();

			for (IDatiPeriodicitaSpeciale dpsp : dps.getPeriodicitaSpeciale()) {
				String tipo;
				if (dpsp.includi()) {
					tipo = "include";
				} else {
					tipo = "exclude";
				}
				atts.clear();
				atts.addAttribute("", "", "type", "CDATA", tipo);

				if (dpsp.getDaGiorno() == dpsp.getAGiorno()) {
					Date data = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dpsp.getDaGiorno());
					String singleDate = formatData.format(data);
					atts.addAttribute("", "", "singleDate", "CDATA", singleDate);
				} else {
					Date daData = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dpsp.getDaGiorno());
					Date aData = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dpsp.getAGiorno());
					String startDate = formatData.format(daData);
					String endDate = formatData.format(aData);
					atts.addAttribute("", "", "startDate", "CDATA", startDate);
					atts.addAttribute("", "", "endDate", "CDATA", endDate);
				}
				th.startElement("", "", "specialService", atts);
				th.endElement("", "", "specialService");
			}
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes one operatingDay from the first code with no offset, containing the offset codes as
	 * deviances; with no such code nothing is written.
	 */
	protected void scriviOperatingDay(IDatiPeriodicitaServizio dps) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			String bitMask = "";

			// Scelgo il normale tra quelli a giorni fissi con offset periodicita =null
			for (IDatiPeriodicitaCodice dpc : dps.getPeriodicitaCodici()) {
				if (dpc.getOffsetPeriodicita() != null) {
					continue;
				}
				atts.clear();
				bitMask = "";
				// One character per flag in array order: flags true, true, true, true, true,
				// false, false give "1111100".
				for (int x = 0; x < dpc.getCodice().length; x++) {
					if (dpc.getCodice()[x]) {
						bitMask = bitMask + "1";
					} else {
						bitMask = bitMask + "0";
					}
				}
				atts.addAttribute("", "", "operatingCode", "CDATA", bitMask);

				th.startElement("", "", "operatingDay", atts);

				// Ranking numbers only the codes with an offset, starting at 1. Null-offset codes
				// never reach the deviance list here.
				int i = 1;
				for (IDatiPeriodicitaCodice dpc2 : dps.getPeriodicitaCodici()) {
					if (dpc2.getOffsetPeriodicita() == null) {
						continue;
					}
					scriviOperatingDayDeviance(dpc2, i++);
				}

				th.endElement("", "", "operatingDay");

				// Returning here means later codes without an offset are ignored.
				return;
			}
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Builds the same flag string as scriviOperatingDay and adds the holiday offset, "0" when
	 * absent, and the ranking given by the caller.
	 */
	protected void scriviOperatingDayDeviance(IDatiPeriodicitaCodice dpc, int i) {
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			String bitMask = "";
			for (int x = 0; x < dpc.getCodice().length; x++) {
				if (dpc.getCodice()[x]) {
					bitMask = bitMask + "1";
				} else {
					bitMask = bitMask + "0";
				}
			}
			String offset = "0";
			if (dpc.getOffsetPeriodicita() != null) {
				offset = String.valueOf(dpc.getOffsetPeriodicita());
			}
			atts.addAttribute("", "", "operatingCode", "CDATA", bitMask);
			atts.addAttribute("", "", "holidayOffset", "CDATA", offset);
			atts.addAttribute("", "", "ranking", "CDATA", String.valueOf(i));

			th.startElement("", "", "operatingDayDeviance", atts);
			th.endElement("", "", "operatingDayDeviance");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Writes a train-specific period only for single trains that have their own day flags and no
	 * service; it spans the whole scenario.
	 */
	protected void scriviOperatingPeriodTrenoSingolo(DatiPeriodicitaTreno dpt) {
		if (dpt.idServizio != null) {
			return;
		} else if (dpt.occorrenze == null) {
			return;
		}
		if (!dpt.idTreno.isTrenoSingolo()) {
			return;
		}
		try {
			AttributesImpl atts = new AttributesImpl();
			atts.clear();
			atts.addAttribute("", "", "id", "CNAME", "opts_" + dpt.idTreno.getIDTreno());
			atts.addAttribute("", "", "name", "CNAME", "train_" + interfacciaOrario.getTreni().getNumeroTreno(dpt.idTreno));
			atts.addAttribute("", "", "startDate", "CDATA", formatData.format(ie.trenoBase.datiScenario.dataInizio));
			atts.addAttribute("", "", "endDate", "CDATA", formatData.format(ie.trenoBase.datiScenario.dataFine));
			atts.addAttribute("", "", "timetablePeriodRef", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));
			atts.addAttribute("", "", "bitMask", "CNAME", stringaBitmask(dpt.occorrenze));

			th.startElement("", "", "operatingPeriod", atts);
			th.endElement("", "", "operatingPeriod");
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * After an earlier failure the root stays open and esporta reports false; otherwise closing
	 * the root and ending the document completes the output.
	 */
	protected void chiudi() {
		if (th == null) {
			return;
		}
		try {
			th.endElement("", "", "railml");
			th.endDocument();
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Calcola la stringa oraria nel formato hh:mm:ss da un orario in secondi.
	 */
	private String calcolaOra(int ora) {
		return formatOra.format(ora);
	}

	/**
	 * Converts seconds to milliseconds for DurationImpl. The cast makes the product long, so
	 * 3,000,000 seconds gives 3,000,000,000 ms, beyond the int range, without overflow.
	 */
	private String calcolaDurata(int durata) {
		DurationImpl d = new DurationImpl(durata * ((long) 1000));
		return d.toString();
	}

	/**
	 * One character per element, 1 for true and 0 for false, in array order: true, false, true
	 * gives "101".
	 */
	private String stringaBitmask(boolean[] occorrenze) {
		String s = "";
		for (int i = 0; i < occorrenze.length; i++) {
			s = s + (occorrenze[i] ? 1 : 0);
		}
		return s;
	}

}
