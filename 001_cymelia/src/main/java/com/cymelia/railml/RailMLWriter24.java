/*
 * Writes a selection of trains from the timetable model as a railML 2.4 XML file, streaming SAX
 * events through an identity TransformerHandler into a UTF-8 PrintWriter. The static esporta
 * builds a writer, starts the document and calls scriviRailml. scriviRailml emits metadata,
 * infrastructure, optional visualizations, rolling stock and timetable in that order, and chiudi
 * then closes the root. Every section comes from the routes, compositions and periodicities of the
 * trains in ie.setTreni, and cross-references rely on id prefixes such as dl_, rmlta, cp_, tp_,
 * tr_, cat_, bm_, opts_ and tt_ being built the same way at both ends. All writers share the
 * handler th; a SAXException in any of them sets it to null, and esporta reports that as a failed
 * export.
 */
package com.cymelia.railml;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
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
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Instances are created only through esporta, since the constructor is private; each one opens and
 * writes exactly one output file through its own handler.
 */
public class RailMLWriter24 {

	/**
	 * Output stream for ie.file, opened as UTF-8 in the constructor; it is the sink of th's
	 * StreamResult, and esporta closes it both after writing and on failure.
	 */
	private java.io.PrintWriter out;
    /**
     * Shared SAX handler that every scrivi method writes to. A null value marks a failed write:
     * each method's SAXException handler sets it, chiudi then skips closing the root, and esporta
     * returns false. Once it is null, the next method that uses it throws NullPointerException
     * instead, which is not a SAXException, so it travels up to the catch in esporta and also ends
     * in false.
     */
    private TransformerHandler th;
    /**
     * Source of the model: infrastructure, trains, families, periodicities, rolling stock and
     * common data are all read through it while writing.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Export options and inputs: the trains to write (setTreni), the feature flags, the code types
     * used for names, codes and descriptions, the scenario in trenoBase and the event collector
     * rme that receives warnings.
     */
    private RailMLExport.InformazioniEsportazione ie;
    /**
     * Localized messages; its VersioneProgramma entry must equal the running program version, or
     * the constructor ends the process.
     */
    private ResourceBundle testi;
    /**
     * Formats scenario dates as yyyy-MM-dd for the startDate, endDate, holidayDate and singleDate
     * attributes.
     */
    private java.text.SimpleDateFormat formatData;
	/**
	 * Formats second counts as HH:mm:ss for arrival and departure times; scriviTimes writes the
	 * day part separately.
	 */
	private MyTimeFormat formatOra;

    private final IDatiGestori gestori;
    /**
     * Collections by id, read once in the constructor; used to skip families of inactive
     * collections and to name collections in treno: attributes.
     */
    private final Map<Integer, DatiCollezione> mapCollezioni;
    /**
     * Lines by id, read once in the constructor; getNomeArco uses them to name an arc after its
     * line.
     */
    private final Map<Integer, DatiLinea> mapLinee;

    /**
     * Checks the message bundle, opens the output file and configures an identity transformer so
     * that SAX events become indented UTF-8 XML with a declaration. setResult must be called
     * before any event is sent to the handler, so it is the last step.
     */
    private RailMLWriter24(InterfacciaOrario interfacciaOrario, RailMLExport.InformazioniEsportazione ie) throws Exception {
        this.interfacciaOrario = interfacciaOrario;
        this.ie = ie;

        try {
            testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
            // A missing bundle or a version mismatch terminates the whole JVM through
            // System.exit(0) instead of throwing, so esporta never returns a result in that case.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        formatData = new java.text.SimpleDateFormat("yyyy-MM-dd");
		formatOra = new MyTimeFormat("HH:mm:ss");
        // Creating the writer throws if the file cannot be opened; the exception leaves the
        // constructor and is caught in esporta.
        out = new PrintWriter(ie.file, "UTF-8");
        gestori = interfacciaOrario.getDatiComuni().getGestori();

        mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();

        StreamResult streamResult = new StreamResult(out);
        SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        th = tf.newTransformerHandler();
        Transformer serializer = th.getTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent-amount key is a processor-specific output property; INDENT alone leaves the
        // step width to the processor.
        serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        th.setResult(streamResult);
    }

    // Esporta il modello nel file definito e torna true se riesce
    static boolean esporta(InterfacciaOrario interfacciaOrario, RailMLExport.InformazioniEsportazione ie) {
        // rw23 stays null if the constructor throws. The close in the catch block then throws
        // NullPointerException, which the inner catch absorbs before false is returned.
        RailMLWriter24 rw23 = null;
        try {
            rw23 = new RailMLWriter24(interfacciaOrario, ie);
            // startDocument has to come before the first startElement in scriviRailml; chiudi
            // sends the matching endDocument.
            rw23.th.startDocument();
            // Writing errors inside scriviRailml do not reach this catch. Each writer sets th to
            // null instead, so a null th reports an incomplete file.
            rw23.scriviRailml();
            // Closing flushes the PrintWriter before th is tested, so even a partly written file
            // reaches the disk when the export fails.
            rw23.out.close();
            return rw23.th != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                rw23.out.close();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Opens the railml root with version 2.4 and its namespace declarations, writes the top-level
     * sections and closes the root through chiudi. The treno prefix and the extension schema
     * location are declared only when ie.usaTagPersonalizzati is set. Every treno: attribute
     * elsewhere is guarded by the same flag, so the file never uses an undeclared prefix.
     */
    protected void scriviRailml() {
    	
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "version", "CDATA", "2.4");
            atts.addAttribute("", "", "xmlns", "CDATA", "https://www.railml.org/schemas/2018");
            if (ie.usaTagPersonalizzati) {
            	atts.addAttribute("", "", "xmlns:treno", "CDATA", "http://www.railtool.example");
            }
            atts.addAttribute("", "", "xmlns:dc", "CDATA", "http://purl.org/dc/elements/1.1/");
            atts.addAttribute("", "", "xmlns:xsi", "CDATA", "http://www.w3.org/2001/XMLSchema-instance");
            if (ie.usaTagPersonalizzati) {
                atts.addAttribute("", "", "xsi:schemaLocation", "CDATA", "https://www.railml.org/schemas/2018 https://www.railml.org/schemas/2018/railML-2.4/schema/railML.xsd http://www.railtool.example http://www.railtool.example/railtoolExtensions24.xsd");
            } else {
                atts.addAttribute("", "", "xsi:schemaLocation", "CDATA", "https://www.railml.org/schemas/2018 https://www.railml.org/schemas/2018/railML-2.4/schema/railML.xsd");
            }

            // The root stays open while each section writes its children beneath it.
            th.startElement("", "", "railml", atts);
            scriviMetadata();
            scriviInfrastructure();
            // Visualizations are written after the infrastructure they describe and refer to it
            // through infrastructureRef and the track and ocp ids defined there.
            scriviDatiVisualizzazioneArchiEOcp();
            scriviRollingstock();
            scriviTimetable();
            chiudi();
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes nothing unless ie.esportaDatiVisualizzazione is set.
     */
    protected void scriviDatiVisualizzazioneArchiEOcp() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            if (ie.esportaDatiVisualizzazione) {
                th.startElement("", "", "infrastructureVisualizations", atts);
                scriviVisualization();
                th.endElement("", "", "infrastructureVisualizations");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * The infrastructureRef value infrastructure01 must match the id that scriviInfrastructure
     * gives to the infrastructure element.
     */
    protected void scriviVisualization() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "vis1");
            atts.addAttribute("", "", "infrastructureRef", "CDATA", "infrastructure01");
            atts.addAttribute("", "", "version", "CDATA", "2.4");
            th.startElement("", "", "visualization", atts);
            scriviLineVisualization();
            scriviOcpVis();
            th.endElement("", "", "visualization");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes one ocpVis for each distinct location on the routes of the exported trains, using the
     * same collection loop as scriviOperationControlPoints. Locations are deduplicated by
     * idLocalita in a HashMap, so the output follows the map's iteration order, not route order.
     */
    protected void scriviOcpVis() {
        interfacciaOrario.getInfrastruttura().mapLocalita();

        try {
            Map<Integer, DatiLocalita> mapLocalitaAttraversate = new HashMap<>();

            for (IDTreno idTreno : ie.setTreni) {
                List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                java.util.Iterator<DatiPercorsoLocalita> iDPL = percorso.iterator();
                while (iDPL.hasNext()) {
                    DatiPercorsoLocalita dpl = iDPL.next();
                    // Every location on a route must be present in mapLocalita, because the result
                    // is dereferenced on the next line without a check.
                    DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita);
                    if (!mapLocalitaAttraversate.containsKey(dl.idLocalita)) {
                        mapLocalitaAttraversate.put(dl.idLocalita, dl);
                    }
                }
            }

            for (DatiLocalita dl : mapLocalitaAttraversate.values()) {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                atts.addAttribute("", "", "ref", "CDATA", "dl_" + dl.getID());
                th.startElement("", "", "ocpVis", atts);

                atts.clear();
                // x takes the rounded latitude and y the rounded longitude, as in
                // scriviTrackElementVis.
                atts.addAttribute("", "", "x", "CDATA", String.valueOf(roundCoordinate(dl.latitudine)));
                atts.addAttribute("", "", "y", "CDATA", String.valueOf(roundCoordinate(dl.longitudine)));
                th.startElement("", "", "position", atts);
                th.endElement("", "", "position");

                th.endElement("", "", "ocpVis");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Null becomes 0.0. Otherwise the value is scaled by 10000, rounded to a long and divided by
     * 100 in long arithmetic, which drops the remainder before the cast to double. For example,
     * 45.123456 gives 451234.56, rounds to 451235, divides to 4512 and returns 4512.0. A negative
     * value truncates toward zero the same way: -7.654321 gives -76543, then -765.0.
     */
    protected Double roundCoordinate(Double num) {
        if (num == null) return (double) 0;
        return (double) (Math.round(num * 10000) / 100);
    }

    // <!-- Linea cui appartengono gli archi attraversati -->
    // <lineVis ref="line1">
    protected void scriviLineVisualization() {
        try {
            if (ie.esportaArchi) {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                atts.addAttribute("", "", "ref", "CDATA", "line1");
                th.startElement("", "", "lineVis", atts);
                scriviTrackVis();
                th.endElement("", "", "lineVis");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // <!-- Arco Loc1 e Loc2 -->
    // <trackVis ref="rmlta{idArco}">
    protected void scriviTrackVis() {
        try {
            Map<Integer, DatiArco> archiAttraversati = new HashMap<Integer, DatiArco>();
            for (IDTreno idTreno : ie.setTreni) {
                List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                for (DatiPercorsoLocalita datiPercorsoLocalita : percorso) {
                    DatiPercorsoArco datiPercorsoArco = datiPercorsoLocalita.datiPercorsoArco;
                    if (datiPercorsoArco != null) {
                        DatiArco datiArco = interfacciaOrario.getInfrastruttura().mapArchi().get(datiPercorsoArco.idArco);
                        // Arcs are keyed by idArco, so an arc used by several trains, or twice by
                        // one train, is written once.
                        if (!archiAttraversati.containsKey(datiArco.idArco)) {
                            archiAttraversati.put(datiArco.idArco, datiArco);
                        }
                    }
                }
            }
            for (DatiArco datiArco : archiAttraversati.values()) {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                atts.addAttribute("", "", "ref", "CDATA", "rmlta" + datiArco.idArco);
                th.startElement("", "", "trackVis", atts);
                scriviTrackElementVis(datiArco);
                th.endElement("", "", "trackVis");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // <!-- Coordinate inizio/fine tratta Loc1 -->
    // <trackElementVis ref="rmltb{idArco}b">
    protected void scriviTrackElementVis(DatiArco datiArco) {
        java.util.List<Integer> writtenStations = new ArrayList<Integer>();

        try {
            Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();

            AttributesImpl atts = new AttributesImpl();

            if (!writtenStations.contains(datiArco.idLocalitaProvenienza)) {
                atts.clear();
                atts.addAttribute("", "", "ref", "CDATA", "rmltb" + datiArco.idArco + "b");
                th.startElement("", "", "trackElementVis", atts);
                // Both endpoint locations must be present in mapLocalita, because their
                // coordinates are read without a null check.
                DatiLocalita dl = mapLocalita.get(datiArco.idLocalitaProvenienza);

                atts.clear();
                atts.addAttribute("", "", "x", "CDATA", String.valueOf(roundCoordinate(dl.latitudine)));
                atts.addAttribute("", "", "y", "CDATA", String.valueOf(roundCoordinate(dl.longitudine)));
                th.startElement("", "", "position", atts);
                th.endElement("", "", "position");
                th.endElement("", "", "trackElementVis");
                writtenStations.add(datiArco.idLocalitaProvenienza);
            }
            if (!writtenStations.contains(datiArco.idLocalitaDestinazione)) {
                atts.clear();
                atts.addAttribute("", "", "ref", "CDATA", "rmltb" + datiArco.idArco + "e");
                th.startElement("", "", "trackElementVis", atts);
                DatiLocalita dl = mapLocalita.get(datiArco.idLocalitaDestinazione);
                atts.clear();
                atts.addAttribute("", "", "x", "CDATA", String.valueOf(roundCoordinate(dl.latitudine)));
                atts.addAttribute("", "", "y", "CDATA", String.valueOf(roundCoordinate(dl.longitudine)));
                th.startElement("", "", "position", atts);
                th.endElement("", "", "position");
                th.endElement("", "", "trackElementVis");
                writtenStations.add(datiArco.idLocalitaDestinazione);
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // Infrastruttura
    protected void scriviInfrastructure() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "infrastructure01");
            th.startElement("", "", "infrastructure", atts);
            if (ie.esportaArchi) {
                scriviTracks();
                scriviTrackGroups();
            }
            scriviOperationControlPoints();
            th.endElement("", "", "infrastructure");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // <!-- Serve per dare identificativo tratta -->
    // <trackGroups>
    protected void scriviTrackGroups() {
        try {
            if (ie.esportaDatiVisualizzazione) {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                th.startElement("", "", "trackGroups", atts);
                // The id is added after trackGroups has been opened with the empty attribute set,
                // so it lands only on the line element.
                atts.addAttribute("", "", "id", "CDATA", "line1");
                th.startElement("", "", "line", atts);
                scriviTrackRef();
                th.endElement("", "", "line");
                th.endElement("", "", "trackGroups");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // <!-- Riferimento agli archi attraversati -->
    // <trackRef ref="rmlta{idArco}"/>
    protected void scriviTrackRef() {
        try {
            Map<Integer, DatiArco> archiAttraversati = new HashMap<Integer, DatiArco>();
            for (IDTreno idTreno : ie.setTreni) {
                List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                for (DatiPercorsoLocalita datiPercorsoLocalita : percorso) {
                    DatiPercorsoArco datiPercorsoArco = datiPercorsoLocalita.datiPercorsoArco;
                    if (datiPercorsoArco != null) {
                        DatiArco datiArco = interfacciaOrario.getInfrastruttura().mapArchi().get(datiPercorsoArco.idArco);
                        if (!archiAttraversati.containsKey(datiArco.idArco)) {
                            archiAttraversati.put(datiArco.idArco, datiArco);
                        }
                    }
                }
            }
            for (DatiArco datiArco : archiAttraversati.values()) {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                atts.addAttribute("", "", "ref", "CDATA", "rmlta" + datiArco.idArco);
                th.startElement("", "", "trackRef", atts);
                th.endElement("", "", "trackRef");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // Tratte
    protected void scriviTracks() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "tracks", atts);
            Map<Integer, DatiArco> archiAttraversati = new HashMap<Integer, DatiArco>();
            for (IDTreno idTreno : ie.setTreni) {
                List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                for (DatiPercorsoLocalita datiPercorsoLocalita : percorso) {
                    DatiPercorsoArco datiPercorsoArco = datiPercorsoLocalita.datiPercorsoArco;
                    if (datiPercorsoArco != null) {
                        DatiArco datiArco = interfacciaOrario.getInfrastruttura().mapArchi().get(datiPercorsoArco.idArco);
                        if (!archiAttraversati.containsKey(datiArco.idArco)) {
                            archiAttraversati.put(datiArco.idArco, datiArco);
                        }
                    }
                }
            }
            for (DatiArco datiArco : archiAttraversati.values()) {
                scriviTrack(datiArco);
            }
            th.endElement("", "", "tracks");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // <track id="rmlta203" name="Loc1 -> Loc2">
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
            // macroscopicNode ties each end of the track to the ocp of its origin or destination
            // location, using the dl_ prefix from scriviOcp.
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

        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // OCP
    protected void scriviOperationControlPoints() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "operationControlPoints", atts);
            Map<Integer, DatiLocalita> mapLocalitaAttraversate = new HashMap<Integer, DatiLocalita>();
            for (IDTreno idTreno : ie.setTreni) {
                List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                java.util.Iterator<DatiPercorsoLocalita> iDPL = percorso.iterator();
                while (iDPL.hasNext()) {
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
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Code and description are optional: each is written only when its code type is configured and
     * the location has a text for it. A missing name does not stop the export; it is reported to
     * ie.rme as a warning carrying #id, and the ocp is written without a name attribute.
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
            if (name == null) {
                ie.rme.addEvent(java.text.MessageFormat.format(testi.getString("RailMLExport.warningLocalitaConNomeVuoto"), "#" + dl.idLocalita));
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
            // Designators become child elements of the ocp only when ie.esportaOcpDesignator is
            // set.
            if (ie.esportaOcpDesignator) {
                scriviOcpDesignator(dl);
            }
            th.endElement("", "", "ocp");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes one designator for each code type that has a register, pairing the register with this
     * location's text for that code type; code types without a register are skipped. A
     * SAXException passes up to scriviOcp, which handles it.
     */
    private void scriviOcpDesignator(DatiLocalita dl) throws org.xml.sax.SAXException {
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

    // Metadata
    protected void scriviMetadata() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "xmlns:dc", "CDATA", "http://purl.org/dc/elements/1.1/");
            th.startElement("", "", "metadata", atts);

            th.startElement("", "", "dc:date", new AttributesImpl());
            // printDateTime renders the current time in xsd:dateTime lexical form.
            String date = DatatypeConverter.printDateTime(Calendar.getInstance());
            th.characters(date.toCharArray(), 0, date.length());
            th.endElement("", "", "dc:date");

            th.startElement("", "", "dc:source", new AttributesImpl());
            String header = TrenoMain.trenoNaming.getSoftwareName() + " " + TrenoMain.versioneEstesaProgramma;
            th.characters(header.toCharArray(), 0, header.length());
            th.endElement("", "", "dc:source");

            th.startElement("", "", "dc:source", new AttributesImpl());
            String descr = "Database name \"" + TrenoMain.defaultData.getDBName() + "\"";
            th.characters(descr.toCharArray(), 0, descr.length());
            th.endElement("", "", "dc:source");

            th.startElement("", "", "dc:source", new AttributesImpl());
            // The scenario entry uses the timestamp and user recorded for the current timetable
            // version; the timestamp must be non-null, since toString is called on it.
            int idVersione = interfacciaOrario.getVersioneOrarioCorrente();
            String timestampVersione = interfacciaOrario.getVersioni().getTimestampVersione(idVersione).toString();
            String scenario = "Scenario name \"" + interfacciaOrario.getDatiScenario().descrizione + "\", last changed " + timestampVersione + " by " + interfacciaOrario.getVersioni().getUtenteVersione(idVersione);
            th.characters(scenario.toCharArray(), 0, scenario.length());
            th.endElement("", "", "dc:source");

            th.startElement("", "", "dc:creator", new AttributesImpl());
            String creator = interfacciaOrario.getAutore();
            th.characters(creator.toCharArray(), 0, creator.length());
            th.endElement("", "", "dc:creator");
            th.endElement("", "", "metadata");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // Rotabili
    protected void scriviRollingstock() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "rs_1");
            th.startElement("", "", "rollingstock", atts);

            scriviVehicles();
            // Composizioni
            scriviFormations();

            th.endElement("", "", "rollingstock");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Gathers the composition parts of each exported train's first composition change, skipping
     * trains for which getComposizioneTreno returns null or an empty list. The LinkedList keeps
     * the order in which parts are first seen, and contains deduplicates by equals, so a part
     * shared by several compositions becomes one vehicle. No vehicles element is written when no
     * part is found.
     */
    protected void scriviVehicles() {
        try {
            final java.util.LinkedList<IDatiParteComposizione> vehiclesDaScrivere = new java.util.LinkedList<IDatiParteComposizione>();

            for (IDTreno idTreno : ie.setTreni) {
                List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
                if (ldcc != null && ldcc.size() > 0) {
                    IDatiCambioComposizioneTreno dcc = ldcc.get(0);
                    for (IDatiParteComposizione dpc : dcc.getComposizione().getPartiComposizione()) {
                        if (!vehiclesDaScrivere.contains(dpc)) {
                            vehiclesDaScrivere.add(dpc);
                        }
                    }
                }
            }

            if (!vehiclesDaScrivere.isEmpty()) {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                th.startElement("", "", "vehicles", atts);
                for (IDatiParteComposizione dpc : vehiclesDaScrivere) {
                    scriviVehicle(dpc);
                }
                th.endElement("", "", "vehicles");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * The vehicle id is vRef_ followed by the part id. name is always added; code and description
     * appear only when their code type is configured and the part has a text for it.
     */
    protected void scriviVehicle(IDatiParteComposizione dpc) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "CDATA", "vRef_" + String.valueOf(dpc.getID()));
            atts.addAttribute("", "", "name", "CDATA", dpc.getDescrizione(ie.tipoCodiceName));
            if (ie.tipoCodiceCode != null && dpc.getDescrizione(ie.tipoCodiceCode) != null) {
                atts.addAttribute("", "", "code", "CDATA", dpc.getDescrizione(ie.tipoCodiceCode));
            }
            if (ie.tipoCodiceDescription != null && dpc.getDescrizione(ie.tipoCodiceDescription) != null) {
                atts.addAttribute("", "", "description", "CDATA", dpc.getDescrizione(ie.tipoCodiceDescription));
            }
            th.startElement("", "", "vehicle", atts);
            th.endElement("", "", "vehicle");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes one formation for each distinct composition that some exported train uses as its
     * first composition. A HashSet tracks the compositions already written, so a composition
     * shared by several trains appears once. These formations are the cp_ targets of formationTT.
     * The formations element is written even when it stays empty.
     */
    protected void scriviFormations() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "formations", atts);
            Set<IDatiComposizione> setComposizioni = new HashSet<IDatiComposizione>();
            for (IDTreno idTreno : ie.setTreni) {
                List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
                if (ldcc != null && ldcc.size() > 0) {
                    IDatiCambioComposizioneTreno dcc = ldcc.get(0);
                    if (!setComposizioni.contains(dcc.getComposizione())) {
                        scriviFormation(dcc);
                        setComposizioni.add(dcc.getComposizione());
                    }
                }
            }
            th.endElement("", "", "formations");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // Default senza lista di parti
    protected void scriviFormation(IDatiCambioComposizioneTreno dcc) {
        // Weights are written only when present: bruttoWeight from the gross weight, tareWeight
        // from the tare, and nettoWeight as their difference when both exist, so gross 500 and
        // tare 120 give nettoWeight 380.0. A missing name is replaced by #id and reported to
        // ie.rme, so a formation always has a name.
        try {
            AttributesImpl atts = new AttributesImpl();
            final IDatiComposizione datiComposizione = dcc.getComposizione();
            atts.addAttribute("", "", "id", "CDATA", "cp_" + String.valueOf(datiComposizione.getID()));
            if (ie.tipoCodiceCode != null) {
                String code = datiComposizione.getDescrizione(ie.tipoCodiceCode);
                if (code != null) {
                    atts.addAttribute("", "", "code", "CDATA", code);
                }
            }
            String name = datiComposizione.getDescrizione(ie.tipoCodiceName);
            if (name == null) {
                name = "#" + datiComposizione.getID();
                ie.rme.addEvent(java.text.MessageFormat.format(testi.getString("RailMLExport.composizioneSenzaDescrizione"), name));
            }
            atts.addAttribute("", "", "name", "CDATA", name);
            if (ie.tipoCodiceDescription != null) {
                String description = datiComposizione.getDescrizione(ie.tipoCodiceDescription);
                if (description != null) {
                    atts.addAttribute("", "", "description", "CDATA", description);
                }
            }

            if (datiComposizione.getPesoLordo() != null) {
                final double pesoLordo = datiComposizione.getPesoLordo();
                // The SAX attribute type string, Decimal here and CDATA or CNAME elsewhere, does
                // not appear in the serialized XML; only the attribute name and value are written.
                atts.addAttribute("", "", "bruttoWeight", "Decimal", Double.toString(pesoLordo));
            }
            if (datiComposizione.getTara() != null) {
                final double tara = datiComposizione.getTara();
                atts.addAttribute("", "", "tareWeight", "Decimal", Double.toString(tara));
            }
            if (datiComposizione.getPesoLordo() != null && datiComposizione.getTara() != null) {
                final double pesoNetto = datiComposizione.getPesoLordo() - datiComposizione.getTara();
                atts.addAttribute("", "", "nettoWeight", "Decimal", Double.toString(pesoNetto));
            }
            if (datiComposizione.getVelocitaMassima() != null) {
                atts.addAttribute("", "", "speed", "Decimal", datiComposizione.getVelocitaMassima().toString());
            }
            if (datiComposizione.getLunghezza() != null) {
                atts.addAttribute("", "", "length", "Decimal", datiComposizione.getLunghezza().toString());
            }

            th.startElement("", "", "formation", atts);
            // trainBrakes needs both the braked-weight percentage and the gross weight.
            // emergencyBrakeMass is the percentage times the gross weight divided by 100, so 80
            // percent of 500 gives 400.0. brakeType is always compressedAir.
            if (datiComposizione.getPesoFrenatoPercentuale() != null && datiComposizione.getPesoLordo() != null) {
                atts.clear();
                atts.addAttribute("", "", "brakeType", "CDATA", "compressedAir");
                final double pesoFrenato = datiComposizione.getPesoFrenatoPercentuale().doubleValue() * datiComposizione.getPesoLordo().doubleValue() / 100.0;
                atts.addAttribute("", "", "emergencyBrakeMass", "Decimal", Double.toString(pesoFrenato));
                th.startElement("", "", "trainBrakes", atts);
                th.endElement("", "", "trainBrakes");
            }
            th.endElement("", "", "formation");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Wraps the scenario's single timetable period; reached only when ie.esportaPeriodicita is
     * set.
     */
    protected void scriviTimetablePeriods() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "timetablePeriods", atts);
            scriviTimetablePeriod();
            th.endElement("", "", "timetablePeriods");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * The id tt_{idScenario} is the target of every timetablePeriodRef written for train parts and
     * operating periods. startDate and endDate are the scenario dates in yyyy-MM-dd, and the
     * holidays are nested inside the period.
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
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes nothing when there are no national holidays. Each holiday's day number dfn.data is
     * converted into a calendar date by dataDaGiornata, relative to the scenario start date.
     */
    protected void scriviHolidays() {
        try {
            AttributesImpl atts = new AttributesImpl();
            java.util.Collection<DatiFestivitaNazionali> listaFestivitaNazionali = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
            if (listaFestivitaNazionali.size() > 0) {
                atts.clear();
                th.startElement("", "", "holidays", atts);

                for (java.util.Iterator<DatiFestivitaNazionali> iDFN = listaFestivitaNazionali.iterator(); iDFN.hasNext(); ) {
                    DatiFestivitaNazionali dfn = iDFN.next();
                    atts.clear();
                    atts.addAttribute("", "", "description", "CDATA", dfn.descrizione);
                    java.util.Date data = com.cymelia.motoreOrario.CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dfn.data);
                    atts.addAttribute("", "", "holidayDate", "CDATA", formatData.format(data));
                    th.startElement("", "", "holiday", atts);
                    th.endElement("", "", "holiday");
                }
                th.endElement("", "", "holidays");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // Orario
    protected void scriviTimetable() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "timetable01");
            th.startElement("", "", "timetable", atts);

            if (ie.esportaPeriodicita) {
                scriviTimetablePeriods();
                scriviOperatingPeriods();
            }

            // Categorie
            scriviCategories();
            scriviTrainParts();
            scriviTrains();
            scriviTrainGroups();

            th.endElement("", "", "timetable");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes trainGroups only when at least one exported train belongs to a family. It then writes
     * one trainGroup for each family id from getListaIDFamiglie that has such a train, in that
     * list's order. The break ends the inner search at the first match, so a family is written
     * once however many of its trains are exported. scriviTrainGroup can still skip a family, so
     * the wrapper may end up empty.
     */
    protected void scriviTrainGroups() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            boolean scrivi = false;
            for (Integer idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
                for (IDTreno idTreno : ie.setTreni) {
                    if (!idTreno.isTrenoSingolo() && idFamiglia.equals(idTreno.getIDFamiglia())) {
                        scrivi = true;
                        break;
                    }
                }
            }
            if (!scrivi) return;

            th.startElement("", "", "trainGroups", atts);
            for (Integer idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
                for (IDTreno idTreno : ie.setTreni) {
                    if (!idTreno.isTrenoSingolo() && idFamiglia.equals(idTreno.getIDFamiglia())) {
                        scriviTrainGroup(idFamiglia);
                        break;
                    }
                }
            }
            th.endElement("", "", "trainGroups");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Lists the active exported trains of one family: direct trains sorted by their progressive
     * number, then reverse trains sorted by their symmetric progressive, all in one running
     * sequence. For example, direct progressives 3 and 1 and reverse progressive 2 give sequence 1
     * for direct 1, 2 for direct 3 and 3 for reverse 2. Two trains with the same progressive share
     * a key, so the later one replaces the earlier one in the map.
     */
    protected void scriviTrainGroup(int idFamiglia) {
        try {
            // Inactive families, and families whose collection is present and inactive, produce
            // no trainGroup.
            if (!interfacciaOrario.getFamiglie().isFamigliaAttiva(idFamiglia)) return;

            final int idCollezione = interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia);
            if (mapCollezioni.containsKey(idCollezione) && !mapCollezioni.get(idCollezione).attivo) return;

            java.util.TreeMap<Integer, IDTreno> mapTreniFamiglia = new java.util.TreeMap<Integer, IDTreno>();
            java.util.TreeMap<Integer, IDTreno> mapTreniFamigliaSimmetrico = new java.util.TreeMap<Integer, IDTreno>();

            for (IDTreno idTreno : ie.setTreni) {
                // A train counts as direct whenever it has a direct progressive; only otherwise is
                // it keyed by its symmetric progressive.
                if (!idTreno.isTrenoSingolo() && idTreno.getIDFamiglia() == idFamiglia && interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) {
                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        mapTreniFamiglia.put(idTreno.getProgressivaTrenoFamiglia(), idTreno);
                    } else {
                        mapTreniFamigliaSimmetrico.put(idTreno.getProgressivaTrenoFamigliaSimmetrico(), idTreno);
                    }
                }
            }

            // Nothing is written when no active exported train belongs to the family.
            if (mapTreniFamiglia.size() + mapTreniFamigliaSimmetrico.size() > 0) {

                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                atts.addAttribute("", "", "id", "CNAME", "ft_" + idFamiglia);
                String descrizione = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
                if (descrizione != null) {
                    atts.addAttribute("", "", "description", "CNAME", descrizione);
                } else {
                    // description is always present and is empty when the family has none, as in
                    // scriviTrain.
                    atts.addAttribute("", "", "description", "CNAME", "");
                }

                // The treno: attributes describe the family pattern. The station refs use the dl_
                // ids of the first and last locations on the family route and are left out when
                // that route is null or empty. categoryRef uses the same cat_ form as
                // scriviCategory.
                if (ie.usaTagPersonalizzati) {

                    java.util.LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
                    if (percorso != null && !percorso.isEmpty()) {
                        atts.addAttribute("", "", "treno:departure-station-ref", "CNAME", "dl_" + percorso.getFirst().idLocalita);
                        atts.addAttribute("", "", "treno:arrival-station-ref", "CNAME", "dl_" + percorso.getLast().idLocalita);
                    }

                    atts.addAttribute("", "", "treno:first-train-departure", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia)));
                    atts.addAttribute("", "", "treno:first-train-arrival", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia)));
                    atts.addAttribute("", "", "treno:time-interval", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia)));
                    atts.addAttribute("", "", "treno:number-of-courses", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia)));
                    atts.addAttribute("", "", "treno:number-of-backward-courses", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia)));
                    if (mapCollezioni.containsKey(idCollezione)) {
                        atts.addAttribute("", "", "treno:collection", "CDATA", mapCollezioni.get(idCollezione).descrizione);
                    }
                    atts.addAttribute("", "", "treno:categoryRef", "CDATA", "cat_" + interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia));
                    // This assumes the family has at least one composition change. The reference
                    // is built from the composition's numeric id, as the cp_ formation ids are.
                    final int idComposizioneFamiglia = interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia).get(0).getComposizione().getID();
                    atts.addAttribute("", "", "treno:formationRef", "CNAME", "cp_" + idComposizioneFamiglia);
                }

                th.startElement("", "", "trainGroup", atts);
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
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * References a train by its tr_ id, at the position computed by scriviTrainGroup.
     */
    protected void scriviTrainRef(IDTreno idTreno, int i) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();

            atts.addAttribute("", "", "sequence", "CDATA", String.valueOf(i));
            atts.addAttribute("", "", "ref", "CDATA", "tr_" + String.valueOf(idTreno.getIDTreno()));

            th.startElement("", "", "trainRef", atts);
            th.endElement("", "", "trainRef");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes a train for each exported train; scriviTrain skips inactive ones, so the trains
     * element can stay empty.
     */
    protected void scriviTrains() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "trains", atts);

            for (IDTreno idTreno : ie.setTreni) {
                scriviTrain(idTreno);
            }

            th.endElement("", "", "trains");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    //  Treni
    protected void scriviTrain(IDTreno idTreno) {
        if (!interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) return;
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CNAME", "tr_" + idTreno.getIDTreno());
            atts.addAttribute("", "", "trainNumber", "CNAME", interfacciaOrario.getTreni().getNumeroTreno(idTreno));
            String nome = interfacciaOrario.getTreni().getNomeTreno(idTreno);
            if (nome != null) {
                atts.addAttribute("", "", "description", "CNAME", nome);
            } else {
                atts.addAttribute("", "", "description", "CNAME", "");
            }
            atts.addAttribute("", "", "type", "CNAME", "operational");


            if (ie.usaTagPersonalizzati && !idTreno.isTrenoSingolo()) {
                if (idTreno.getProgressivaTrenoFamiglia() != null) {
                    atts.addAttribute("", "", "treno:direct-sequence", "CNAME", idTreno.getProgressivaTrenoFamiglia().toString());
                }
                if (idTreno.getProgressivaTrenoFamigliaSimmetrico() != null) {
                    atts.addAttribute("", "", "treno:reverse-sequence", "CNAME", idTreno.getProgressivaTrenoFamigliaSimmetrico().toString());
                }
            }

            th.startElement("", "", "train", atts);
            scriviTrainPartSequence(idTreno);
            th.endElement("", "", "train");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Each train gets a single part sequence, numbered 1, that holds one trainPartRef.
     */
    protected void scriviTrainPartSequence(IDTreno idTreno) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "sequence", "CNAME", "1");
            th.startElement("", "", "trainPartSequence", atts);
            scriviTrainPartRef(idTreno);
            th.endElement("", "", "trainPartSequence");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * The tp_ prefix and the train id must match the id that scriviTrainPart writes.
     */
    protected void scriviTrainPartRef(IDTreno idTreno) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "ref", "CNAME", "tp_" + idTreno.getIDTreno());
            th.startElement("", "", "trainPartRef", atts);
            th.endElement("", "", "trainPartRef");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * The count only decides whether a trainParts element is written at all. It counts single
     * trains and family trains whose getDaPassaggioFamiglia is zero or more. When the count is
     * positive, every train in ie.setTreni is passed to scriviTrainPart, which skips inactive
     * trains itself.
     */
    protected void scriviTrainParts() {
        try {
            int treni = 0;
            for (IDTreno idTreno : ie.setTreni) {
                if (idTreno.isTrenoSingolo() || interfacciaOrario.getTreni().getDaPassaggioFamiglia(idTreno) >= 0) {
                    treni++;
                }
            }
            if (treni == 0) return; // Non ci sono nel modello

            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "trainParts", atts);
            for (IDTreno idTreno : ie.setTreni) {
                scriviTrainPart(idTreno);
            }
            th.endElement("", "", "trainParts");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes the part a train runs: its formation, its operating period reference and the ordered
     * ocpTT list taken from its route. The id tp_{id} is the target of trainPartRef. categoryRef
     * uses cat_ and the category id, as in scriviCategory. timetablePeriodRef is written only with
     * ie.esportaPeriodicita, since only then does the tt_ period exist.
     */
    protected void scriviTrainPart(IDTreno idTreno) {
        if (!interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) return;
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "tp_" + idTreno.getIDTreno());
            atts.addAttribute("", "", "trainNumber", "CDATA", interfacciaOrario.getTreni().getNumeroTreno(idTreno));

            interfacciaOrario.getTreni().getGestoreTreno(idTreno);
            atts.addAttribute("", "", "processStatus", "CDATA", "planned");


            if (ie.esportaPeriodicita)
                atts.addAttribute("", "", "timetablePeriodRef", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));

            atts.addAttribute("", "", "categoryRef", "CDATA", "cat_" + interfacciaOrario.getTreni().getCategoriaTreno(idTreno));

            if (ie.usaTagPersonalizzati) {
                int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
                if (mapCollezioni.containsKey(idCollezione)) {
                    atts.addAttribute("", "", "treno:collection", "CDATA", mapCollezioni.get(idCollezione).descrizione);
                }
            }

            th.startElement("", "", "trainPart", atts);

            scriviFormationTT(idTreno);

            // Family trains take the service of the family's first periodicity entry and get a bm_
            // reference. Single trains use their own first periodicity entry, which points at
            // either a service or a train-specific bitmask. An empty list writes no
            // operatingPeriodRef.
            if (!idTreno.isTrenoSingolo()) {
                java.util.LinkedList<DatiPeriodicitaFamiglia> ldpf = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idTreno.getIDFamiglia());
                if (!ldpf.isEmpty()) {
                    DatiPeriodicitaFamiglia dpf = ldpf.getFirst();
                    scriviOperatingPeriodRef(dpf.idServizio);
                }
            } else {
                java.util.LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
                if (!ldpt.isEmpty()) {
                    DatiPeriodicitaTreno dpt = ldpt.getFirst();
                    scriviOperatingPeriodRefTrenoSingolo(dpt);
                }
            }

            atts.clear();
            th.startElement("", "", "ocpsTT", atts);

            DatiPercorsoLocalita dplPrec = null;

            // Percentage reserve flags come from the family; single trains always use reserves in
            // absolute seconds.
            boolean isAddizionalePercentuale = false;
            boolean isSupplementarePercentuale = false;
            if (!idTreno.isTrenoSingolo()) {
                isAddizionalePercentuale = interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idTreno.getIDFamiglia());
                isSupplementarePercentuale = interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idTreno.getIDFamiglia());
            }

            // The previous route entry is passed along so that scriviOcpTT can use its outgoing
            // arc as the arc into this location when it chooses a default track. The first
            // location gets null.
            for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
                scriviOcpTT(dplPrec, dpl, isAddizionalePercentuale, isSupplementarePercentuale);
                dplPrec = dpl;
            }

            th.endElement("", "", "ocpsTT");

            th.endElement("", "", "trainPart");
        } catch (org.xml.sax.SAXException ex) {
            th= null;
        }
    }

    /**
     * Refers through cp_ to the train's first composition change, the same composition that
     * scriviFormations picks for the train, so the reference finds a written formation. Weight,
     * load, length and speed are added only when present. No formationTT is written when the train
     * has no composition change.
     */
    protected void scriviFormationTT(IDTreno idTreno) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
            if (ldcc != null && ldcc.size() > 0) {
                IDatiCambioComposizioneTreno dcc = ldcc.get(0);
                atts.addAttribute("", "", "formationRef", "CNAME", "cp_" + String.valueOf(dcc.getComposizione().getID()));
                if (dcc.getPesoTotale() != null)
                    atts.addAttribute("", "", "weight", "CNAME", String.valueOf(dcc.getPesoTotale()));
                if (dcc.getPesoTrailer() != null)
                    atts.addAttribute("", "", "load", "CNAME", String.valueOf(dcc.getPesoTrailer()));
                if (dcc.getLunghezzaTotale() != null)
                    atts.addAttribute("", "", "length", "CNAME", String.valueOf(dcc.getLunghezzaTotale()));
                if (dcc.getVelocitaMassima() != null)
                    atts.addAttribute("", "", "speed", "CNAME", String.valueOf(dcc.getVelocitaMassima()));
                th.startElement("", "", "formationTT", atts);
                th.endElement("", "", "formationTT");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Writes one stop of the route: sequence is the stop's passaggio number and ocpRef is the dl_
     * id of its location. trackInfo appears only when the station has tracks, a track can be
     * determined and that track has a text for ie.tipoCodiceBinariStazione. ocpType is pass for
     * transits and stop otherwise. The children follow in the order times, sectionTT,
     * stopDescription.
     */
    protected void scriviOcpTT(
    		DatiPercorsoLocalita dplPrec, 
    		DatiPercorsoLocalita dpl, 
    		boolean isAddizionalePercentuale, 
    		boolean isSupplementarePercentuale)
    {
        try {

            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "sequence", "CNAME", Integer.toString(dpl.passaggio));
            atts.addAttribute("", "", "ocpRef", "CNAME", "dl_" + dpl.idLocalita);

            java.util.Map<Integer, DatiBinario> mdb = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);
            if (mdb == null || mdb.isEmpty()) {
                // Non scrivo nulla
            } else {
                Integer idBinarioPiazzamento;
                // When no track is planned and ie.esportaSemprePiazzamento is set, the station's
                // default choice is used. The entry arc is the previous stop's outgoing arc, null
                // at the first stop, and the exit arc is this stop's arc, null at the last one.
                // The first track in the returned list is taken; no matrix or an empty list means
                // no trackInfo.
                if (dpl.idBinarioPiazzamento == null && ie.esportaSemprePiazzamento) {
                    MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
                    if (ms == null) {
                        idBinarioPiazzamento = null;
                    } else {
                        Integer idArcoIngresso = dplPrec == null ? null : dplPrec.datiPercorsoArco.idArco;
                        Integer idArcoUscita = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
                        java.util.LinkedList<Integer> lp = ms.leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, dpl.tipoPassaggio, false);
                        if (lp == null || lp.isEmpty()) idBinarioPiazzamento = null;
                        else idBinarioPiazzamento = lp.getFirst();
                    }
                } else {
                    idBinarioPiazzamento = dpl.idBinarioPiazzamento;
                }
                if (idBinarioPiazzamento == null) {
                    // Non scrivo nulla
                } else {
                    // A track id that is not among the station's tracks writes no trackInfo.
                    DatiBinario db = mdb.getOrDefault(idBinarioPiazzamento, null);
                    if (db == null) {
                        // Non scrivo nulla
                    } else {
                        if (db.getDescrizione(ie.tipoCodiceBinariStazione) != null) {
                            atts.addAttribute("", "", "trackInfo", "CDATA", db.getDescrizione(ie.tipoCodiceBinariStazione));
                        }
                    }
                }
            }
            if (dpl.tipoPassaggio.isTransito()) {
                atts.addAttribute("", "", "ocpType", "CDATA", "pass");
            } else {
                atts.addAttribute("", "", "ocpType", "CDATA", "stop");
            }
            th.startElement("", "", "ocpTT", atts);
            scriviTimes(dpl);

            scriviSectionTT(dpl, isAddizionalePercentuale, isSupplementarePercentuale);

            scriviStopDescription(dpl);

            th.endElement("", "", "ocpTT");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Only stops get a stopDescription; transits get none. FERMATA, FERMATA_SALITA and
     * FERMATA_DISCESA are commercial, with onOff both, on and off. Any other stop type is written
     * as non-commercial, without onOff. stopTimes appears only when at least one dwell time is
     * set, and each dwell time is converted from seconds by calcolaDurata.
     */
    protected void scriviStopDescription(DatiPercorsoLocalita dpl) {
        if (dpl.tipoPassaggio.isFermata()) {
            try {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();

                if (dpl.tipoPassaggio == TipoPassaggio.FERMATA ||
                    dpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA ||
                    dpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA) {
                    atts.addAttribute("", "", "commercial", "CDATA", "true");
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
						// Never taken, because the enclosing if admits only the three cases above.
						default:
							break;
                    }
                } else {
                    atts.addAttribute("", "", "commercial", "CDATA", "false");
                }
                th.startElement("", "", "stopDescription", atts);

                atts.clear();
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
            } catch (org.xml.sax.SAXException ex) {
                th = null;
            }
        }
    }

    /**
     * Scheduled times are always written; published times are attempted only when the stop has a
     * published arrival or departure.
     */
    protected void scriviTimes(DatiPercorsoLocalita dpl)  {
        scriviTimes(dpl, true);
        if (dpl.partenzaPubblicata != null || dpl.arrivoPubblicato != null) {
            scriviTimes(dpl, false);
        }
    }

    // Orari "scheduled" oppure "published"
    protected void scriviTimes(DatiPercorsoLocalita dpl, boolean scheduled) {
        // For scheduled times of TipoPassaggio.TRANSITO only the departure is written, because the
        // arrival is suppressed. For published times of a TRANSITO no scope is added and both
        // times stay null, so the attribute set stays empty and no times element is written. In
        // published mode the arrival condition always holds, so any published arrival is written.
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            Integer oraArrivo = null;
            Integer oraPartenza = null;
            if (scheduled) {
                atts.addAttribute("", "", "scope", "CNAME", "scheduled");
                oraArrivo = dpl.oraArrivo;
                oraPartenza = dpl.oraPartenza;
            } else if (dpl.tipoPassaggio != TipoPassaggio.TRANSITO) {
                // Non ha senso esportare pubblicato di un transito
                atts.addAttribute("", "", "scope", "CNAME", "published");
                oraArrivo = dpl.arrivoPubblicato;
                oraPartenza = dpl.partenzaPubblicata;
            }
            if (oraArrivo != null && (!scheduled || dpl.tipoPassaggio != TipoPassaggio.TRANSITO)) {
                atts.addAttribute("", "", "arrival", "CNAME", calcolaOra(oraArrivo));
                // Times are seconds counted from the start of the first day, and integer division
                // gives the whole days: 90000 is day 1 and adds arrivalDay 1, while a time under
                // 86400 gets no day attribute. A negative time gives 0 or less, for example -3600
                // / 86400 is 0, so it gets no day attribute either.
                int giornata = oraArrivo / 86400;
                if (giornata > 0) {
                    atts.addAttribute("", "", "arrivalDay", "CNAME", Integer.toString(giornata));
                }
            }
            if (oraPartenza != null) {
                atts.addAttribute("", "", "departure", "CNAME", calcolaOra(oraPartenza));
                int giornata = oraPartenza / 86400;
                if (giornata > 0) {
                    atts.addAttribute("", "", "departureDay", "CNAME", Integer.toString(giornata));
                }
            }

            // In scheduled mode scope is always present, so that element is always written; only
            // the empty published case is skipped.
            if (atts.getLength() > 0) {
                th.startElement("", "", "times", atts);
                th.endElement("", "", "times");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Lists the connections at this stop. If the train is among the arriving trains of the
     * turnaround found for this passage, the departing trains are listed; otherwise the arriving
     * ones are. Only trains in ie.setTreni are referenced, by their tr_ id, and no connections
     * element is written when none qualifies.
     */
    protected void scriviConnections(DatiPercorsoLocalita dpl) throws org.xml.sax.SAXException {
        DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(dpl.idTreno, dpl.passaggio);
        if (dtc != null) {
            boolean inArrivo = false;
            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo)
                if (tp.getIDTreno().equals(dpl.idTreno)) inArrivo = true;
            LinkedList<String> connectionsDaScrivere = new LinkedList<String>();
            if (inArrivo) {
                for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza)
                    if (ie.setTreni.contains(tp.getIDTreno())) connectionsDaScrivere.add("tr_" + tp.getIDTreno().getIDTreno());
            } else {
                for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo)
                    if (ie.setTreni.contains(tp.getIDTreno())) connectionsDaScrivere.add("tr_" + tp.getIDTreno().getIDTreno());
            }
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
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

    // "Partenza -> Destinazione" se i nomi delle località sono definiti, altrimenti il nome da getNomeArco
    private String getDescrizioneArco(DatiArco da) {
        // Both names are looked up by the id of ie.tipoCodiceName, and an empty name counts as
        // missing, just like null.
        final String nomeLocalitaPartenza = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaProvenienza, ie.tipoCodiceName.getID());
        final String nomeLocalitaDestinazione = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaDestinazione, ie.tipoCodiceName.getID());

        if (nomeLocalitaPartenza == null || nomeLocalitaPartenza.isEmpty() || nomeLocalitaDestinazione == null || nomeLocalitaDestinazione.isEmpty()) {
            return getNomeArco(da);
        } else {
            return String.format("%s -> %s", nomeLocalitaPartenza, nomeLocalitaDestinazione);
        }
    }

    /**
     * Falls back in three steps. First comes the line's name under ie.tipoCodiceName, when
     * ie.esportaNomiArchi is off and the arc has a line. Then comes the arc's own name, and last
     * the arc id as text, so arc 203 with no names gives 203. Setting ie.esportaNomiArchi skips
     * the line name even when one exists. An arc's idLinea must be present in mapLinee.
     */
    private String getNomeArco(DatiArco da) {
        if (!ie.esportaNomiArchi && da.idLinea != null) {
            DatiLinea dl = mapLinee.get(da.idLinea);
            String s = dl.getDescrizione(ie.tipoCodiceName);
            if (s != null) return s;
        }
        String s = da.getDescrizione(ie.tipoCodiceName);
        if (s != null) return s;
        return Integer.toString(da.idArco);
    }

    /**
     * The last route location has no arc and gets no sectionTT. Otherwise distance is the arc
     * length and section is the name from getNomeArco, not the origin-to-destination form used for
     * track names. When the arc is missing from mapArchi, sectionTT is written without these two
     * attributes.
     */
    protected void scriviSectionTT(DatiPercorsoLocalita dpl, boolean isAddizionalePercentuale, boolean isSupplementarePercentuale) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();

            DatiPercorsoArco dpa = dpl.datiPercorsoArco;
            if (dpa == null) return; // Ultima località

            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco);
            if (da != null) {
                atts.addAttribute("", "", "distance", "CDATA", Integer.toString(da.lunghezza));
                atts.addAttribute("", "", "section", "CDATA", getNomeArco(da));
            }

            th.startElement("", "", "sectionTT", atts);
            // The arc is passed along so that percentage reserves can be converted using its
            // length.
            scriviRunTimes(dpa, isAddizionalePercentuale, isSupplementarePercentuale, da);
            th.endElement("", "", "sectionTT");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * minimalTime is always in seconds. The operational and additional reserves are also seconds
     * unless the family marks them as percentages; in that case percentualiInSecondiPercorrenza
     * first converts the value to seconds from the minimal time and the arc length. runTimes is
     * written only when at least one of the three values is set.
     */
    protected void scriviRunTimes(
    		DatiPercorsoArco dpa, 
    		boolean isAddizionalePercentuale, 
    		boolean isSupplementarePercentuale,
    		DatiArco da) 
    {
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
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * A single train with a service points at that service's bm_ period. Without a service it
     * points at opts_{train id}, the period that scriviOperatingPeriodTrenoSingolo builds from the
     * train's own occurrences. Nothing is written unless ie.esportaPeriodicita is set, because the
     * periods exist only then.
     */
    protected void scriviOperatingPeriodRefTrenoSingolo(DatiPeriodicitaTreno dpt) {
        if (ie.esportaPeriodicita) {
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
            } catch (org.xml.sax.SAXException ex) {
                th = null;
            }
        }
    }

    /**
     * Family trains always reference a service period by bm_ and the service id; written only
     * under ie.esportaPeriodicita.
     */
    protected void scriviOperatingPeriodRef(Integer idServizio) {
        if (ie.esportaPeriodicita) {
            try {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                atts.addAttribute("", "", "ref", "CNAME", "bm_" + String.valueOf(idServizio));
                th.startElement("", "", "operatingPeriodRef", atts);
                th.endElement("", "", "operatingPeriodRef");
            } catch (org.xml.sax.SAXException ex) {
                th = null;
            }
        }
    }

    /**
     * Writes every category from getCategorieOrdinate, in that order, not only those used by
     * exported trains, so each cat_ categoryRef finds a target.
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
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * trainUsage is goods for freight categories and passenger otherwise, and deadrun is true or
     * false from isVuoto. Name, code and description are optional, each written only when its text
     * exists.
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
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    // Servizi
    protected void scriviOperatingPeriods() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "operatingPeriods", atts);
            for (Integer idServizio : interfacciaOrario.getPeriodicita().getDescrizioniServizi().values())
                scriviOperatingPeriod(interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizio));
            for (IDTreno idTreno : ie.setTreni) {
                java.util.LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
                if (!ldpt.isEmpty())
                    scriviOperatingPeriodTrenoSingolo(ldpt.getFirst());
            }
            th.endElement("", "", "operatingPeriods");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Dates are clamped into the scenario: startDate uses day max(0, daGiorno), and endDate uses
     * min(durata - 1, aGiorno), or durata - 1 when aGiorno is null. With durata 365, a range from
     * -3 to 400 becomes days 0 to 364. startDate is left out when daGiorno is null. bitMask comes
     * from calcolaBitmaskDaServizioInteroPeriodo, given the service, the scenario and the national
     * holidays, and is rendered by stringaBitmask.
     */
    protected void scriviOperatingPeriod(IDatiPeriodicitaServizio dps) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CNAME", "bm_" + String.valueOf(dps.getId()));
            atts.addAttribute("", "", "name", "CNAME", dps.getNomeBreve());
            atts.addAttribute("", "", "description", "CNAME", dps.getDescrizione());
            if (dps.getDaGiorno() != null) {
                java.util.Date d = com.cymelia.motoreOrario.CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, Math.max(0, dps.getDaGiorno()));
                atts.addAttribute("", "", "startDate", "CDATA", formatData.format(d));
            }
            if (dps.getAGiorno() != null) {
                java.util.Date d = com.cymelia.motoreOrario.CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, Math.min(ie.trenoBase.datiScenario.durata - 1, dps.getAGiorno()));
                atts.addAttribute("", "", "endDate", "CDATA", formatData.format(d));
            } else {
                java.util.Date d = com.cymelia.motoreOrario.CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, ie.trenoBase.datiScenario.durata - 1);
                atts.addAttribute("", "", "endDate", "CDATA", formatData.format(d));
            }
            atts.addAttribute("", "", "timetablePeriodRef", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));
            boolean[] occorrenze = com.cymelia.motoreOrario.helper.CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(dps, ie.trenoBase.datiScenario, interfacciaOrario.getPeriodicita().getFestivitaNazionali());
            atts.addAttribute("", "", "bitMask", "CDATA", stringaBitmask(occorrenze));
            th.startElement("", "", "operatingPeriod", atts);
            scriviOperatingDay(dps);
            scriviSpecialService(dps);
            th.endElement("", "", "operatingPeriod");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }


    /**
     * Intervals lying wholly outside days 0 to durata - 1 are skipped: with durata 365, both 370
     * to 380 and -5 to -1 are dropped. A one-day interval becomes singleDate, which needs no
     * clamping because a kept single day is already in range. Longer intervals are clamped like
     * operating periods, so -3 to 10 becomes days 0 to 10. type is include or exclude, taken from
     * includi.
     */
    protected void scriviSpecialService(IDatiPeriodicitaServizio dps) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            for (IDatiPeriodicitaSpeciale dpsp : dps.getPeriodicitaSpeciale()) {
                if (dpsp.getAGiorno() < 0 || dpsp.getDaGiorno() >= ie.trenoBase.datiScenario.durata) continue;
                String tipo = (dpsp.includi()) ? "include" : "exclude";
                atts.clear();
                atts.addAttribute("", "", "type", "CDATA", tipo);
                if (dpsp.getDaGiorno() == dpsp.getAGiorno()) {
                    java.util.Date data = com.cymelia.motoreOrario.CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dpsp.getDaGiorno());
                    String singleDate = formatData.format(data);
                    atts.addAttribute("", "", "singleDate", "CDATA", singleDate);
                } else {
                    java.util.Date daData = com.cymelia.motoreOrario.CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, Math.max(0, dpsp.getDaGiorno()));
                    java.util.Date aData = com.cymelia.motoreOrario.CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, Math.min(ie.trenoBase.datiScenario.durata - 1, dpsp.getAGiorno()));
                    String startDate = formatData.format(daData);
                    String endDate = formatData.format(aData);
                    atts.addAttribute("", "", "startDate", "CDATA", startDate);
                    atts.addAttribute("", "", "endDate", "CDATA", endDate);
                }
                th.startElement("", "", "specialService", atts);
                th.endElement("", "", "specialService");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * operatingCode is the code's boolean array written as 1 and 0 characters, so five true values
     * followed by two false ones give 1111100. When every code has an offset, no operatingDay is
     * written and no deviance either.
     */
    protected void scriviOperatingDay(IDatiPeriodicitaServizio dps) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            String bitMask = "";
            for (IDatiPeriodicitaCodice dpc : dps.getPeriodicitaCodici()) {
                // Only codes without an offset count here. The first such code becomes the
                // operatingDay. Every code with an offset is listed as a deviance, ranked from 1
                // in list order.
                if (dpc.getOffsetPeriodicita() == null) {
                    atts.clear();
                    bitMask = "";
                    for (int x = 0;x < dpc.getCodice().length;x++) {
                        if (dpc.getCodice()[x]) bitMask += "1"; else bitMask += "0";
                    }
                    atts.addAttribute("", "", "operatingCode", "CDATA", bitMask);
                    th.startElement("", "", "operatingDay", atts);
                    int i = 1;
                    // The inner loop scans the whole list again, so codes with an offset that come
                    // before the chosen code are included as deviances too.
                    for (IDatiPeriodicitaCodice dpc2 : dps.getPeriodicitaCodici()) {
                        if (dpc2.getOffsetPeriodicita() != null) 
                            scriviOperatingDayDeviance(dpc2, i++);
                    }
                    th.endElement("", "", "operatingDay");
                    break;  // Ne scrivo solo 1
                }
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

    /**
     * Builds operatingCode with the same 1 and 0 encoding as scriviOperatingDay, then adds
     * holidayOffset and the ranking passed in.
     */
    protected void scriviOperatingDayDeviance(IDatiPeriodicitaCodice dpc, int i) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            String bitMask = "";
            for (int x = 0;x < dpc.getCodice().length;x++) {
                if (dpc.getCodice()[x]) bitMask += "1"; else bitMask += "0";
            }
            // Through the caller only codes with an offset arrive; a missing offset would be
            // written as "0".
            String offset = "0";
            if (dpc.getOffsetPeriodicita() != null)
                offset = String.valueOf(dpc.getOffsetPeriodicita());
            atts.addAttribute("", "", "operatingCode", "CDATA", bitMask);
            atts.addAttribute("", "", "holidayOffset", "CDATA", offset);
            atts.addAttribute("", "", "ranking", "CDATA", String.valueOf(i));
            th.startElement("", "", "operatingDayDeviance", atts);
            th.endElement("", "", "operatingDayDeviance");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }



    /**
     * Writes a period only for a single train whose first periodicity has no service but does have
     * explicit occurrences. Its id opts_{train id} matches the reference from
     * scriviOperatingPeriodRefTrenoSingolo. The period runs from dataInizio to dataFine of the
     * scenario, and bitMask holds one character for each occurrence.
     */
    protected void scriviOperatingPeriodTrenoSingolo(DatiPeriodicitaTreno dpt) {
        if (dpt.idServizio == null && dpt.occorrenze != null) {
            if (dpt.idTreno.isTrenoSingolo()) {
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
                } catch (org.xml.sax.SAXException ex) {
                    th = null;
                }
            }
        }
    }



    /**
     * Closes the root and ends the document only if no earlier write failed; after a failure th
     * stays null, so esporta returns false.
     */
    protected void chiudi() {
        if (th == null) return;
        try {
            th.endElement("", "", "railml");
            th.endDocument();
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }

	/**
	 * Formats a time given in seconds with formatOra's HH:mm:ss pattern; scriviTimes adds the day
	 * count separately.
	 */
	private String calcolaOra(int ora) {
		return formatOra.format(ora);
	}

	/**
	 * Converts seconds to milliseconds for DurationImpl. The long factor keeps values above
	 * 2,147,483 seconds from overflowing int: 3,000,000 seconds becomes 3,000,000,000
	 * milliseconds.
	 */
	private String calcolaDurata(int durata) {
		DurationImpl d = new DurationImpl(durata*1000L);
		return d.toString();
	}

	
	/**
	 * Appends 1 for each true and 0 for each false, in array order, so {true, false, true} gives
	 * 101.
	 */
	private String stringaBitmask(boolean[] occorrenze) {
		String s = "";
		for (int i=0;i<occorrenze.length;i++) {
			s += (occorrenze[i]) ? 1 : 0;
		}
		return s;
	}    

}
