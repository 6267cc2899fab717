/*
 * Exports a selected set of trains from the timetable model as a railML 2.2 XML document,
 * optionally wrapped in a SOAP envelope, by streaming SAX events through an indenting identity
 * transformer into a UTF-8 file. The static esporta builds one writer, which first splits each
 * train into trainPart intervals at the passages where it takes part in turnaround connections,
 * then writes metadata, infrastructure, rolling stock and the timetable with its periods,
 * categories, trainParts, trains and train groups. Elements refer to each other through string ids
 * built from shared prefixes such as dl_, cp_, tr_, bm_ and cat_, so the writer of an element and
 * the writer of any reference to it must build the id the same way. TrainPart ids are numbers
 * handed out on first use by a shared map, and train numbers come from a per origin-destination
 * counter, so both depend on the order of calls. A SAXException in any writer sets the handler
 * field to null, which esporta reports as a failed export.
 */
package com.cymelia.railml;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;
import com.cymelia.fondamentali.IntegerCounter;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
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
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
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
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Instances are created only through esporta and serve a single export; the fields below carry the
 * model, the options and the id state shared by all the writer methods.
 */
public class RailMLWriter22IVU {
    
    /**
     * Target of the transformer's StreamResult; esporta closes it on both the success and the
     * failure path.
     */
    private PrintWriter out;
    /**
     * SAX sink for every element; each writer method catches SAXException and sets this field to
     * null, and esporta returns true only while it is still non-null.
     */
    private TransformerHandler th;
    private InterfacciaOrario interfacciaOrario;
    private InformazioniEsportazione ie;
    /**
     * Filled by calcolaTrainParts and iterated by scriviTrainParts and scriviTrains; as a HashSet
     * its iteration order is unspecified, and that order decides both the numeric trainPart ids
     * and the counter values used in train numbers.
     */
    private Set<IntervalloTrainPart> setIntervalliTrainPart;
    /**
     * Localized messages used for the version check and for the warning events passed to ie.rme.
     */
    private ResourceBundle testi;
    private SimpleDateFormat formatData;
    private MyTimeFormat formatOra;
    private final IDatiGestori gestori;
    private final Map<Integer, DatiCollezione> mapCollezioni;
    private final Map<Integer, DatiLinea> mapLinee;
    /**
     * Maps the string key of each trainPart (tp_<train> or tp_<train>_p<suffix>-<n>) to the
     * numeric id written in the document; see getTrainPartNumericID.
     */
    private final Map<String, Integer> mapStringheIDTrainPart;
    /**
     * Counts trains per concatenated origin and destination short name, giving getTrainNumber its
     * running suffix.
     */
    private final IntegerCounter<String> contatoreNomiTreno = new IntegerCounter<>();
    
    /**
     * Fails with an exception if the output file cannot be opened or the transformer cannot be
     * created; esporta catches it and returns false.
     */
    private RailMLWriter22IVU(InterfacciaOrario interfacciaOrario, InformazioniEsportazione ie) throws Exception {
        this.interfacciaOrario = interfacciaOrario;
        this.ie = ie;
        try {
            // If the bundle is missing, or its VersioneProgramma entry differs from the running
            // program version, the whole process exits with status 0 before any output is created.
            testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
            if (!this.testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Dates are written as yyyy-MM-dd, the form used by every startDate, endDate, holidayDate
        // and singleDate attribute below.
        formatData = new SimpleDateFormat("yyyy-MM-dd");
        formatOra = new MyTimeFormat("HH:mm:ss");
        // Opening the PrintWriter on a File creates the file or truncates an existing one before
        // anything is written.
        out = new PrintWriter(ie.file, "UTF-8");
        // The managers, collections and lines are looked up once here and reused for every train,
        // family and arc.
        gestori = interfacciaOrario.getDatiComuni().getGestori();
        mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        mapStringheIDTrainPart = new HashMap<>();
        
        // The transformer obtained from newTransformerHandler is an identity transform, so the SAX
        // events become the serialized XML as they are.
        StreamResult streamResult = new StreamResult(out);
        SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        th = tf.newTransformerHandler();
        Transformer serializer = th.getTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Indent width in spaces, set through the indent-amount output property key understood by
        // the Apache-derived transformer in the JDK.
        serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        th.setResult(streamResult);
    }
    
    /**
     * Options and inputs for one export, filled by the caller through its package-private fields;
     * the writer only reads them.
     */
    public static class InformazioniEsportazione {
        
        File file;
        /**
         * Trains to export; every collection pass over locations, arcs, categories, groups and
         * periods of single trains starts from this set.
         */
        Set<IDTreno> setTreni;
        TrenoBase trenoBase;
        /**
         * The three code types choose which description of a location, category, composition,
         * manager, track or arc is used; tipoCodiceAbbrevation is the one most writers read.
         */
        IDatiTipoCodice tipoCodiceAbbrevation;
        IDatiTipoCodice tipoCodiceName;
        IDatiTipoCodice tipoCodiceCode;
        /**
         * When false and an arc belongs to a line, getNomeArco names sections after the line
         * rather than the arc.
         */
        boolean esportaNomiArchi;
        boolean esportaPeriodicita;
        boolean esportaDatiEstesiComposizione;
        boolean usaTagPersonalizzati;
        /**
         * When a passage has no stored platform, asks the station matrices for the default
         * platform so a trackInfo can still be written.
         */
        boolean esportaSemprePiazzamento;
        boolean esportaArchi;
        /**
         * Wraps the railML in a SOAP envelope written by scriviSoapHeader and scriviSoapFooter.
         */
        boolean soapEnvelope;
        /**
         * Receives the warning events raised while writing, such as locations or compositions
         * without a description.
         */
        RailMLExportIVU rme;
        /**
         * Searched in iteration order by findLine; the first specification that matches in either
         * direction wins.
         */
        Collection<IVUTrainLineSpecification> trainLines;
        /**
         * Returned by findLine when no specification matches; when it is null the trainLine
         * attributes are left out of the trainPart.
         */
        IVUTrainLine defaultTrainLine;
        
        /**
         * For each specification in turn, tests origin to destination first (direction 1) and then
         * the reverse (direction 2) before moving to the next one; for example a specification
         * with origins AA and destinations CC gives direction 2 for a train running from CC to AA.
         */
        public IVUTrainLine findLine(String trainCategory, String from, String to) {
            for (IVUTrainLineSpecification trainLineSpecification : trainLines) {
                if (trainLineSpecification.matches(trainCategory, from, to)) {
                    return new IVUTrainLine(trainLineSpecification.getName(), trainLineSpecification.getDescription(), 1);
                }
                if (trainLineSpecification.matches(trainCategory, to, from)) {
                    return new IVUTrainLine(trainLineSpecification.getName(), trainLineSpecification.getDescription(), 2);
                }
            }
            return defaultTrainLine;
        }
    }
    
    /**
     * Immutable result of a line lookup; direction is 1 when the train runs from the
     * specification's origins to its destinations and 2 when it runs the other way, as set by
     * findLine.
     */
    public static final class IVUTrainLine {
        
        private final String name;
        private final String description;
        private final int direction;
        
        public IVUTrainLine(String name, String description, int direction) {
            this.name = name;
            this.description = description;
            this.direction = direction;
        }
        
        public String getName() {
            return name;
        }
        
        public String getDescription() {
            return description;
        }
        
        public int getDirection() {
            return direction;
        }
    }
    
    /**
     * Describes a train line as sets of origin and destination location names, optionally
     * restricted to one category abbreviation.
     */
    public static final class IVUTrainLineSpecification {
        
        private final String name;
        private final String description;
        private final Collection<String> origins;
        private final Collection<String> destinations;
        private final String category;
        
        /**
         * Comma-separated lists are split without trimming, so "AA, BB" yields " BB" with a
         * leading space, which will not match a location named BB; the category is left null,
         * matching every category.
         */
        public IVUTrainLineSpecification(String name, String description, String origins, String destinations) {
            this(name, description, null, Arrays.asList(origins.split(",")), Arrays.asList(destinations.split(",")));
        }
        
        public IVUTrainLineSpecification(String name, String description, String category, String origins, String destinations) {
            this(name, description, category, Arrays.asList(origins.split(",")), Arrays.asList(destinations.split(",")));
        }
        
        /**
         * Both collections are copied into new HashSets, so duplicates collapse and later changes
         * to the arguments do not reach the specification.
         */
        public IVUTrainLineSpecification(String name, String description, String category, Collection<String> origins, Collection<String> destinations) {
            this.name = name;
            this.description = description;
            this.origins = new HashSet<>(origins);
            this.destinations = new HashSet<>(destinations);
            this.category = category;
        }
        
        /**
         * A null category in the specification accepts any category; otherwise it must equal the
         * given one exactly, and the origin and destination must both be in their sets, for
         * example origins "AA,BB" and destinations "CC" match (any, "BB", "CC").
         */
        public boolean matches(String category, String origin, String destination) {
            return (this.category == null || this.category.equals(category)) && origins.contains(origin) && destinations.contains(destination);
        }
        
        public String getName() {
            return name;
        }
        
        public String getDescription() {
            return description;
        }
        
        public String getCategory() {
            return category;
        }
        
        public Collection<String> getOrigins() {
            return origins;
        }
        
        public Collection<String> getDestinations() {
            return destinations;
        }
    }

    /*
     Classe che rappresenta un intervallo trainPart, associato allo stesso treno attraverso un certo intervallo del suo percorso
     */
    class IntervalloTrainPart {
        
        /**
         * Train whose trainParts this interval list describes.
         */
        IDTreno idTreno;
        String numeroTreno;
        /**
         * Empty when the train's path could not be split into any interval, in which case a single
         * trainPart covering the whole path is written.
         */
        LinkedList<DatiITP> listaITP = new LinkedList<>();
    }

    /*
     Dati utilizzati durante la costruzione degli intervalli di trainPart
     */
    class DatiITP {
        
        /**
         * First and last passage of the interval, both inclusive; consecutive intervals share
         * their boundary passage, so that location appears in both trainParts.
         */
        int passaggioInizio;
        int passaggioFine;
        /**
         * Holds one composition id per trainPart of the interval;
         * costruisciDatiIntervalloTrainPart adds exactly one.
         */
        LinkedList<Integer> composizioni = new LinkedList<>();
        /**
         * One-based position of the interval along the train's path, used in the trainPart key and
         * as the trainPartSequence number.
         */
        int suffisso;
    }
    
    /**
     * Steps run in document order: startDocument, the optional SOAP opening, the railml body, then
     * the optional SOAP closing.
     */
    static boolean esporta(InterfacciaOrario interfacciaOrario, InformazioniEsportazione ie) {
        RailMLWriter22IVU rw22 = null;
        try {
            rw22 = new RailMLWriter22IVU(interfacciaOrario, ie);
            rw22.th.startDocument();
            if (ie.soapEnvelope) {
                rw22.scriviSoapHeader();
            }
            rw22.scriviRailml();
            if (ie.soapEnvelope) {
                rw22.scriviSoapFooter();
            }
            // Closing the writer flushes the serialized XML to the file.
            rw22.out.close();
            // True only when no writer method caught a SAXException, since each one nulls th on
            // failure.
            return rw22.th != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Closing is attempted on the failure path too, with its own catch so a second error
            // does not escape.
            try {
                rw22.out.close();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            return false;
        }
        
    }
    
    /**
     * Opens the envelope, writes an empty header and opens the body and the importTripRequest
     * element, leaving these three open for scriviSoapFooter to close in reverse order.
     */
    protected void scriviSoapHeader() {
        try {
            AttributesImpl atts = new AttributesImpl();
            // The namespace declarations are passed as plain attributes because the transformer
            // receives no startPrefixMapping events.
            atts.addAttribute("", "", "xmlns:soapenv", "CDATA", "http://schemas.xmlsoap.org/soap/envelope/");
            atts.addAttribute("", "", "xmlns", "CDATA", "http://www.ivu.de/IVU.rail/VehicleWorkingImport/2.0/");
            th.startElement("", "", "soapenv:Envelope", atts);
            // Clearing the shared attribute list keeps the declarations from being repeated on the
            // following elements.
            atts.clear();
            th.startElement("", "", "soapenv:Header", atts);
            th.endElement("", "", "soapenv:Header");
            th.startElement("", "", "soapenv:Body", atts);
            th.startElement("", "", "importTripRequest", atts);
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Closes, innermost first, the elements scriviSoapHeader left open.
     */
    protected void scriviSoapFooter() {
        try {
            th.endElement("", "", "importTripRequest");
            th.endElement("", "", "soapenv:Body");
            th.endElement("", "", "soapenv:Envelope");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes the railml root and all its sections; the root start tag is emitted here and its end
     * tag, with endDocument, in chiudi.
     */
    protected void scriviRailml() {
        try {
            // Must run before any section is written, because scriviTrainParts and scriviTrains
            // iterate the intervals it computes.
            calcolaTrainParts();
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "version", "CDATA", "2.2");
            atts.addAttribute("", "", "xmlns", "CDATA", "http://www.ivu.de/IVU.rail/RailML/schemas/2010");
            // Declares the treno prefix used by the custom attributes written when
            // usaTagPersonalizzati is on.
            atts.addAttribute("", "", "xmlns:treno", "CDATA", "http://www.cyrilia.com");
            atts.addAttribute("", "", "xmlns:dc", "CDATA", "http://purl.org/dc/elements/1.1/");
            atts.addAttribute("", "", "xmlns:xsi", "CDATA", "http://www.w3.org/2001/XMLSchema-instance");
            atts.addAttribute("", "", "xmlns:ivu", "CDATA", "http://www.ivu.de/2012");
            atts.addAttribute("", "", "xsi:schemaLocation", "CDATA", "http://www.railml.org/schemas/2013 http://schemas.railml.org/2013/railML-2.2/railML.xsd http://www.cyrilia.com http://www.cyrilia.com/trenoExtensions.xsd");
            th.startElement("", "", "railml", atts);
            // Sections are written in the order railML expects: metadata, infrastructure,
            // rollingstock, timetable.
            scriviMetadata();
            scriviInfrastructure();
            scriviRollingstock();
            scriviTimetable();
            chiudi();
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Locations are always written; arcs only when esportaArchi is set, since sectionTT does not
     * depend on them.
     */
    protected void scriviInfrastructure() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "infrastructure01");
            th.startElement("", "", "infrastructure", atts);
            scriviOperationControlPoints();
            if (ie.esportaArchi) {
                scriviTracks();
            }
            th.endElement("", "", "infrastructure");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Collects each arc crossed by any exported train once, keyed by arc id, then writes one track
     * per arc.
     */
    protected void scriviTracks() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "tracks", atts);
            Map<Integer, DatiArco> archiAttraversati = new HashMap<>();
            for (IDTreno idTreno : ie.setTreni) {
                List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                for (DatiPercorsoLocalita datiPercorsoLocalita : percorso) {
                    DatiPercorsoArco datiPercorsoArco = datiPercorsoLocalita.datiPercorsoArco;
                    // The last passage of a path has no outgoing arc, so passages without arc data
                    // are skipped.
                    if (datiPercorsoArco != null) {
                        DatiArco datiArco = interfacciaOrario.getInfrastruttura().mapArchi().get(datiPercorsoArco.idArco);
                        if (!archiAttraversati.containsKey(datiArco.idArco)) {
                            archiAttraversati.put(datiArco.idArco, datiArco);
                        }
                    }
                }
            }
            // Tracks come out in HashMap iteration order, not in path order.
            for (DatiArco datiArco : archiAttraversati.values()) {
                scriviTrack(datiArco);
            }
            th.endElement("", "", "tracks");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Each arc gives one track whose begin and end nodes point at the ocp ids of its source and
     * destination locations, with the arc length as the end offset.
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
            atts.addAttribute("", "", "id", "CDATA", "rmltb" + datiArco.idArco);
            th.startElement("", "", "trackBegin", atts);
            atts.clear();
            // The dl_ prefix matches the ids written by scriviOcp, so the reference resolves
            // within the same document.
            atts.addAttribute("", "", "ocpRef", "CDATA", "dl_" + datiArco.idLocalitaProvenienza);
            th.startElement("", "", "macroscopicNode", atts);
            th.endElement("", "", "macroscopicNode");
            th.endElement("", "", "trackBegin");
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "rmlte" + datiArco.idArco);
            atts.addAttribute("", "", "absPosOffset", "CDATA", Integer.toString(datiArco.lunghezza));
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
    
    /**
     * Writes every location crossed by any exported train exactly once, deduplicated by location
     * id; output order follows HashMap iteration.
     */
    protected void scriviOperationControlPoints() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "operationControlPoints", atts);
            Map<Integer, DatiLocalita> mapLocalitaAttraversate = new HashMap<>();
            for (IDTreno idTreno : ie.setTreni) {
                List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                Iterator<DatiPercorsoLocalita> iDPL = percorso.iterator();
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
     * Writes one ocp with id dl_<location> and number equal to the location id; name and
     * abbreviation are added only when the matching description exists.
     */
    protected void scriviOcp(DatiLocalita dl) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "dl_" + dl.idLocalita);
            atts.addAttribute("", "", "number", "CDATA", Integer.toString(dl.idLocalita));
            String abbrevation = dl.getDescrizione(ie.tipoCodiceAbbrevation);
            String name = dl.getDescrizione(ie.tipoCodiceName);
            if (name != null) {
                atts.addAttribute("", "", "name", "CDATA", name);
            }
            if (abbrevation != null) {
                atts.addAttribute("", "", "abbrevation", "CDATA", abbrevation);
            }
            // A location with neither description still gets an ocp so references to it resolve,
            // and a warning event names it by #id.
            if (abbrevation == null && name == null) {
                ie.rme.addEvent(MessageFormat.format(this.testi.getString("RailMLExport.warningLocalitaConNomeVuoto"), "#" + dl.idLocalita));
            }
            th.startElement("", "", "ocp", atts);
            th.endElement("", "", "ocp");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * The creator text is the software name followed by the program version, separated by a space.
     */
    protected void scriviMetadata() {
        try {
            
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            
            String header = TrenoMain.trenoNaming.getSoftwareName() + " " + TrenoMain.versioneProgramma;
            th.startElement("", "", "metadata", atts);
            th.startElement("", "", "dc:creator", new AttributesImpl());
            th.characters(header.toCharArray(), 0, header.length());
            th.endElement("", "", "dc:creator");
            th.endElement("", "", "metadata");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * A single rollingstock block with fixed id rs_1 holds all the formations.
     */
    protected void scriviRollingstock() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "rs_1");
            th.startElement("", "", "rollingstock", atts);
            scriviFormations();
            th.endElement("", "", "rollingstock");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Every composition known to the model is written, ordered by serial, not only those used by
     * the exported trains.
     */
    protected void scriviFormations() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "formations", atts);
            List<IDatiComposizione> listaComposizioni = interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale();
            for (IDatiComposizione comp : listaComposizioni) {
                scriviFormation(comp);
            }
            th.endElement("", "", "formations");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes a formation cp_<id>; when the composition has no abbreviation description, its #id is
     * used as the name and a warning event is raised.
     */
    protected void scriviFormation(IDatiComposizione datiComposizione) {
        try {
            AttributesImpl atts = new AttributesImpl();
            String nomeComposizione = datiComposizione.getDescrizione(ie.tipoCodiceAbbrevation);
            if (nomeComposizione == null) {
                nomeComposizione = "#" + datiComposizione.getID();
                ie.rme.addEvent(MessageFormat.format(this.testi.getString("RailMLExport.composizioneSenzaDescrizione"), nomeComposizione));
            }
            
            atts.addAttribute("", "", "id", "CDATA", "cp_" + String.valueOf(datiComposizione.getID()));
            atts.addAttribute("", "", "name", "CDATA", nomeComposizione);
            // Length is written only when extended composition data is requested and the
            // composition has a length.
            if (ie.esportaDatiEstesiComposizione) {
                if (datiComposizione.getLunghezza() != null) {
                    atts.addAttribute("", "", "length", "Decimal", datiComposizione.getLunghezza().toString());
                }
            }
            
            th.startElement("", "", "formation", atts);
            th.endElement("", "", "formation");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
        
    }
    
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
     * The id tt_<scenario> is the value every trainPart uses as timetablePeriodRef; start and end
     * dates come from the scenario.
     */
    protected void scriviTimetablePeriod() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));
            atts.addAttribute("", "", "description", "CDATA", ie.trenoBase.datiScenario.descrizione);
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
     * Writes the holidays block only when the model has national holidays; otherwise no empty
     * element is produced.
     */
    protected void scriviHolidays() {
        try {
            AttributesImpl atts = new AttributesImpl();
            // Holidays.
            Collection<DatiFestivitaNazionali> listaFestivitaNazionali = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
            if (listaFestivitaNazionali.size() > 0) {
                atts.clear();
                th.startElement("", "", "holidays", atts);
                Iterator<DatiFestivitaNazionali> iDFN = listaFestivitaNazionali.iterator();
                while (iDFN.hasNext()) {
                    DatiFestivitaNazionali dfn = iDFN.next();
                    atts.clear();
                    atts.addAttribute("", "", "description", "CDATA", dfn.descrizione);
                    // The holiday's stored day value is turned into a calendar date by
                    // CalcoliDate.dataDaGiornata, relative to the scenario start date.
                    Date data = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dfn.data);
                    atts.addAttribute("", "", "holidayDate", "CDATA", formatData.format(data));
                    th.startElement("", "", "holiday", atts);
                    th.endElement("", "", "holiday");
                }
                th.endElement("", "", "holidays");
            }
        } catch (SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Operating periods and categories come before trainParts and trains because those refer to
     * them; trainParts are written before trains, so the numeric trainPart ids are handed out in
     * trainPart order.
     */
    protected void scriviTimetable() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", "timetable01");
            th.startElement("", "", "timetable", atts);
            scriviTimetablePeriods();
            scriviOperatingPeriods();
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
     * Writes the trainGroups block only when at least one exported train belongs to a family, so
     * no empty element is produced.
     */
    protected void scriviTrainGroups() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            
            boolean scrivi = false;
            // The break leaves only the inner loop, so the outer scan keeps going after a hit; it
            // only decides whether the block is needed.
            for (Integer idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
                for (IDTreno idTreno : ie.setTreni) {
                    if (!idTreno.isTrenoSingolo() && idFamiglia.equals(idTreno.getIDFamiglia())) {
                        scrivi = true;
                        break;
                    }
                }
            }
            if (!scrivi) {
                return;
            }
            
            th.startElement("", "", "trainGroups", atts);
            // The break here ensures each family with exported trains is written once, however
            // many of its trains are exported.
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
     * Skips families that are inactive or whose collection exists and is inactive; otherwise
     * writes a trainGroup ft_<family> listing its exported active trains.
     */
    protected void scriviTrainGroup(int idFamiglia) {
        try {
            if (!interfacciaOrario.getFamiglie().isFamigliaAttiva(idFamiglia)) {
                return;
            }
            
            int idCollezione = interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia);
            // The family is skipped when its collection is present and inactive.
            if (this.mapCollezioni.containsKey(idCollezione) && !this.mapCollezioni.get(idCollezione).attivo) {
                return;
            }
            
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CNAME", "ft_" + idFamiglia);
            String descrizione = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
            // A family without a description still gets an empty description attribute.
            if (descrizione != null) {
                atts.addAttribute("", "", "description", "CNAME", descrizione);
            } else {
                atts.addAttribute("", "", "description", "CNAME", "");
            }
            
            if (ie.usaTagPersonalizzati) {
                LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
                // Departure and arrival stations come from the first and last entry of the family
                // path and are written only when that path is non-empty.
                if (percorso != null && !percorso.isEmpty()) {
                    atts.addAttribute("", "", "treno:departure-station-ref", "CNAME", "dl_" + percorso.getFirst().idLocalita);
                    atts.addAttribute("", "", "treno:arrival-station-ref", "CNAME", "dl_" + percorso.getLast().idLocalita);
                }
                atts.addAttribute("", "", "treno:first-train-departure", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia)));
                atts.addAttribute("", "", "treno:first-train-arrival", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia)));
                atts.addAttribute("", "", "treno:time-interval", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia)));
                atts.addAttribute("", "", "treno:number-of-courses", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia)));
                atts.addAttribute("", "", "treno:number-of-backward-courses", "CNAME", Integer.toString(interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia)));
                if (this.mapCollezioni.containsKey(idCollezione)) {
                    atts.addAttribute("", "", "treno:collection", "CDATA", this.mapCollezioni.get(idCollezione).descrizione);
                }
                // Built by getTripClassRef(int), so it matches the cat_ ids written by
                // scriviCategory for the same category and trip class.
                atts.addAttribute("", "", "treno:categoryRef", "CDATA", getTripClassRef(idFamiglia));
                // Uses the first entry of the family's composition list, so the family is expected
                // to have at least one composition.
                atts.addAttribute("", "", "treno:formationRef", "CNAME", "cp_" + interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia).get(0).getComposizione().getID());
            }
            
            th.startElement("", "", "trainGroup", atts);
            int i = 0;
            
            // TreeMaps sort trains by their progressive number; trains with a direct progressive
            // go into the first map, the others into the symmetric map.
            TreeMap<Integer, IDTreno> mapTreniFamiglia = new TreeMap<>();
            TreeMap<Integer, IDTreno> mapTreniFamigliaSimmetrico = new TreeMap<>();
            for (IDTreno idTreno : ie.setTreni) {
                if (!idTreno.isTrenoSingolo() && idTreno.getIDFamiglia() == idFamiglia) {
                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        mapTreniFamiglia.put(idTreno.getProgressivaTrenoFamiglia(), idTreno);
                    } else {
                        mapTreniFamigliaSimmetrico.put(idTreno.getProgressivaTrenoFamigliaSimmetrico(), idTreno);
                    }
                }
            }
            
            // Numbering runs through direct trains first and then symmetric ones: direct
            // progressives 1 and 2 plus one reverse train give sequences 1, 2 and 3; inactive
            // trains are skipped without using a number.
            for (IDTreno idTreno : mapTreniFamiglia.values()) {
                if (!idTreno.isTrenoSingolo() && interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) {
                    i++;
                    scriviTrainRef(idTreno, i);
                }
            }
            
            for (IDTreno idTreno : mapTreniFamigliaSimmetrico.values()) {
                if (!idTreno.isTrenoSingolo() && interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) {
                    i++;
                    scriviTrainRef(idTreno, i);
                }
            }
            
            th.endElement("", "", "trainGroup");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * The ref tr_<train> matches the id scriviTrain gives the train.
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
     * One train element is written per interval list, that is per exported train that received
     * intervals; inactive trains are dropped inside scriviTrain.
     */
    protected void scriviTrains() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "trains", atts);
            for (IntervalloTrainPart intervalloTrainPart : setIntervalliTrainPart) {
                scriviTrain(intervalloTrainPart);
            }
            th.endElement("", "", "trains");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Returns before writing when the train is inactive, so no train element and no train number
     * are produced for it.
     */
    protected void scriviTrain(IntervalloTrainPart intervalloTrainPart) {
        if (!interfacciaOrario.getTreni().isTrenoAttivo(intervalloTrainPart.idTreno)) {
            return;
        }
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CNAME", "tr_" + intervalloTrainPart.idTreno.getIDTreno());
            // Each call advances the counter for the train's origin-destination pair, so numbers
            // depend on the order the intervals are iterated.
            atts.addAttribute("", "", "trainNumber", "CNAME", getTrainNumber(intervalloTrainPart));
            String nome = interfacciaOrario.getTreni().getNomeTreno(intervalloTrainPart.idTreno);
            if (nome != null) {
                atts.addAttribute("", "", "description", "CNAME", nome);
            } else {
                atts.addAttribute("", "", "description", "CNAME", "");
            }
            atts.addAttribute("", "", "type", "CNAME", "operational");
            // The direct and reverse sequence numbers are written only for family trains with
            // custom tags on, each one only when present.
            if (ie.usaTagPersonalizzati && !intervalloTrainPart.idTreno.isTrenoSingolo()) {
                if (intervalloTrainPart.idTreno.getProgressivaTrenoFamiglia() != null) {
                    atts.addAttribute("", "", "treno:direct-sequence", "CNAME", intervalloTrainPart.idTreno.getProgressivaTrenoFamiglia().toString());
                }
                if (intervalloTrainPart.idTreno.getProgressivaTrenoFamigliaSimmetrico() != null) {
                    atts.addAttribute("", "", "treno:reverse-sequence", "CNAME", intervalloTrainPart.idTreno.getProgressivaTrenoFamigliaSimmetrico().toString());
                }
            }
            th.startElement("", "", "train", atts);
            scriviTrainPartSequence(intervalloTrainPart);
            th.endElement("", "", "train");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    private String getNomeBreveLocalita(int idLocalita) {
        DatiLocalita datiLocalita = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);
        if (!datiLocalita.isNomeAutogenerato(ie.tipoCodiceCode)) {
            return datiLocalita.getDescrizione(ie.tipoCodiceCode);
        } else if (!datiLocalita.isNomeAutogenerato(ie.tipoCodiceAbbrevation)) {
            return datiLocalita.getDescrizione(ie.tipoCodiceAbbrevation);
        } else {
            return datiLocalita.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        }
    }
    
    /**
     * Concatenates the short names of the first and last location of the path and appends the
     * counter value for that pair, padded to four digits; with short names AB and CD and a counter
     * value of 7 the result is ABCD0007.
     */
    private String getTrainNumber(IntervalloTrainPart intervalloTrainPart) {
        LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(intervalloTrainPart.idTreno);
        int idLocPartenza = percorso.getFirst().idLocalita;
        int idLocArrivo = percorso.getLast().idLocalita;
        String nomeLocPartenza = getNomeBreveLocalita(idLocPartenza);
        String nomeLocArrivo = getNomeBreveLocalita(idLocArrivo);
        String od = nomeLocPartenza + nomeLocArrivo;
        return od + String.format("%04d", contatoreNomiTreno.increment(od));
    }
    
    /**
     * Lists the trainParts a train is made of, using the same string keys as
     * scriviIntervalloTrainPart so getTrainPartNumericID returns the same numbers in both places.
     */
    protected void scriviTrainPartSequence(IntervalloTrainPart intervalloTrainPart) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            // With no intervals, the train is one trainPart keyed tp_<train>, in a single sequence
            // numbered 1.
            if (intervalloTrainPart.listaITP.isEmpty()) {
                atts.addAttribute("", "", "sequence", "CNAME", "1");
                th.startElement("", "", "trainPartSequence", atts);
                scriviTrainPartRef(Integer.toString(getTrainPartNumericID("tp_" + intervalloTrainPart.idTreno.getIDTreno())), 1);
                th.endElement("", "", "trainPartSequence");
            } else {
                for (DatiITP datiITP : intervalloTrainPart.listaITP) {
                    // Attributes are cleared between intervals, so each trainPartSequence has a
                    // single "sequence" attribute.
                    atts.clear();
                    atts.addAttribute("", "", "sequence", "CNAME", Integer.toString(datiITP.suffisso));
                    th.startElement("", "", "trainPartSequence", atts);
                    int prog = 1;
                    // One ref per composition of the interval, with position counting from 1,
                    // matching the -<n> suffix that scriviTrainPart uses in its keys.
                    for (Integer integer : datiITP.composizioni) {
                        int idComposizione = integer;
                        scriviTrainPartRef(Integer.toString(getTrainPartNumericID("tp_" + intervalloTrainPart.idTreno.getIDTreno() + "_p" + datiITP.suffisso + "-" + prog)), prog);
                        prog++;
                    }
                    th.endElement("", "", "trainPartSequence");
                }
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Despite its name, the first argument is the numeric trainPart id already converted to text.
     */
    protected void scriviTrainPartRef(String idTreno, int position) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "ref", "CNAME", idTreno);
            atts.addAttribute("", "", "position", "CNAME", Integer.toString(position));
            th.startElement("", "", "trainPartRef", atts);
            th.endElement("", "", "trainPartRef");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Counts the intervals whose train is single or has a non-negative family start passage; when
     * none qualify, no trainParts element is written at all.
     */
    protected void scriviTrainParts() {
        try {
            int treni = 0;
            for (IntervalloTrainPart intervalloTrainPart : setIntervalliTrainPart) {
                if (!(!intervalloTrainPart.idTreno.isTrenoSingolo() && interfacciaOrario.getTreni().getDaPassaggioFamiglia(intervalloTrainPart.idTreno) < 0)) {
                    treni += 1;
                }
            }
            if (treni == 0) {
                return;
            }
            
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "trainParts", atts);
            // Once the block is opened, every interval is passed on, and inactive trains are
            // filtered inside scriviIntervalloTrainPart.
            for (IntervalloTrainPart intervalloTrainPart : setIntervalliTrainPart) {
                scriviIntervalloTrainPart(intervalloTrainPart);
            }
            th.endElement("", "", "trainParts");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes nothing for inactive trains; otherwise writes one trainPart over the whole path when
     * there are no intervals, or delegates each interval to scriviTrainPart.
     */
    protected void scriviIntervalloTrainPart(IntervalloTrainPart intervalloTrainPart) {
        if (!interfacciaOrario.getTreni().isTrenoAttivo(intervalloTrainPart.idTreno)) {
            return;
        }
        try {
            if (intervalloTrainPart.listaITP.isEmpty()) {
                AttributesImpl atts = new AttributesImpl();
                atts.clear();
                atts.addAttribute("", "", "id", "CDATA", Integer.toString(getTrainPartNumericID("tp_" + intervalloTrainPart.idTreno.getIDTreno())));
                // The trainPart's trainNumber is the numeric train id, unlike the train element,
                // which uses the origin-destination number.
                atts.addAttribute("", "", "trainNumber", "CDATA", Integer.toString(intervalloTrainPart.idTreno.getIDTreno()));
                Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(intervalloTrainPart.idTreno);
                // The operator is written only when the train has a manager, the manager exists
                // and it has an abbreviation description.
                if (idGestore != null && gestori.esisteGestore(idGestore)) {
                    Map<Integer, String> mapDescrizioniGestore = gestori.leggiDatiGestore(idGestore);
                    if (mapDescrizioniGestore.containsKey(ie.tipoCodiceAbbrevation.getID())) {
                        atts.addAttribute("", "", "operator", "CDATA", mapDescrizioniGestore.get(ie.tipoCodiceAbbrevation.getID()));
                    }
                }
                atts.addAttribute("", "", "processStatus", "CDATA", "planned");
                atts.addAttribute("", "", "timetablePeriodRef", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));
                atts.addAttribute("", "", "categoryRef", "CDATA", getTripClassRef(intervalloTrainPart.idTreno));
                if (ie.usaTagPersonalizzati) {
                    Integer idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(intervalloTrainPart.idTreno);
                    if (idCollezione != null && this.mapCollezioni.containsKey(idCollezione)) {
                        atts.addAttribute("", "", "treno:collection", "CDATA", this.mapCollezioni.get(idCollezione).descrizione);
                    }
                }
                
                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(intervalloTrainPart.idTreno);
                int departureLocationId = percorso.getFirst().idLocalita;
                int arrivalLocationId = percorso.getLast().idLocalita;
                // Line lookup uses the abbreviation names of the path's first and last location
                // and the category's abbreviation, the same strings the line specifications are
                // expected to contain.
                String departureLocationName = interfacciaOrario.getInfrastruttura().getNomeLocalita(departureLocationId, ie.tipoCodiceAbbrevation.getID());
                String arrivalLocationName = interfacciaOrario.getInfrastruttura().getNomeLocalita(arrivalLocationId, ie.tipoCodiceAbbrevation.getID());
                String trainCategory = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(interfacciaOrario.getTreni().getCategoriaTreno(intervalloTrainPart.idTreno)).getDescrizione(ie.tipoCodiceAbbrevation);

                IVUTrainLine ivuTrainLine = ie.findLine(trainCategory, departureLocationName, arrivalLocationName);
                if (ivuTrainLine != null) {
                    atts.addAttribute("", "", "trainLine", "CDATA", ivuTrainLine.getName());
                    atts.addAttribute("", "", "ivu:trainLineDescription", "CDATA", ivuTrainLine.getDescription());
                    atts.addAttribute("", "", "ivu:direction", "CDATA", Integer.toString(ivuTrainLine.getDirection()));
                }

                th.startElement("", "", "trainPart", atts);
                // Uses the composition in force at passage 1, since this trainPart covers the
                // whole path.
                int idComposizione = interfacciaOrario.getTreni().getComposizioneTreno(intervalloTrainPart.idTreno, 1).getIdComposizione();
                scriviFormationTT(idComposizione);
                // Family trains refer to the service of the family's first periodicity entry;
                // single trains use their own first entry, which may point to a service or to
                // their own operating period.
                if (!intervalloTrainPart.idTreno.isTrenoSingolo()) {
                    LinkedList<DatiPeriodicitaFamiglia> ldpf = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(intervalloTrainPart.idTreno.getIDFamiglia());
                    if (!ldpf.isEmpty()) {
                        DatiPeriodicitaFamiglia dpf = ldpf.getFirst();
                        scriviOperatingPeriodRef(dpf.idServizio);
                    }
                } else {
                    LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(intervalloTrainPart.idTreno);
                    if (!ldpt.isEmpty()) {
                        DatiPeriodicitaTreno dpt = ldpt.getFirst();
                        scriviOperatingPeriodRefTrenoSingolo(dpt);
                    }
                }
                atts.clear();
                th.startElement("", "", "ocpsTT", atts);
                // Each ocpTT receives the previous passage as well, so a default platform can be
                // chosen from the entry and exit arcs; it is null for the first passage.
                DatiPercorsoLocalita dplPrec = null;
                for (DatiPercorsoLocalita dpl : percorso) {
                    scriviOcpTT(dplPrec, dpl);
                    dplPrec = dpl;
                }
                th.endElement("", "", "ocpsTT");
                th.endElement("", "", "trainPart");
            } else {
                for (DatiITP datiITP : intervalloTrainPart.listaITP) {
                    scriviTrainPart(intervalloTrainPart.idTreno, datiITP);
                }
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes one trainPart per composition of the interval, keyed tp_<train>_p<suffix>-<n>,
     * trimming the path to the interval's passages.
     */
    private void scriviTrainPart(IDTreno idTreno, DatiITP datiITP) throws org.xml.sax.SAXException {
        int progressivaComposizioni = 1;
        for (Integer integer : datiITP.composizioni) {
            int idComposizione = integer;
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CDATA", Integer.toString(getTrainPartNumericID("tp_" + idTreno.getIDTreno() + "_p" + datiITP.suffisso + "-" + progressivaComposizioni)));
            atts.addAttribute("", "", "trainNumber", "CDATA", Integer.toString(idTreno.getIDTreno()));
            Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
            if (idGestore != null && gestori.esisteGestore(idGestore)) {
                Map<Integer, String> mapDescrizioniGestore = gestori.leggiDatiGestore(idGestore);
                if (mapDescrizioniGestore.containsKey(ie.tipoCodiceAbbrevation.getID())) {
                    atts.addAttribute("", "", "operator", "CDATA", mapDescrizioniGestore.get(ie.tipoCodiceAbbrevation.getID()));
                }
            }
            atts.addAttribute("", "", "processStatus", "CDATA", "planned");
            atts.addAttribute("", "", "timetablePeriodRef", "CDATA", "tt_" + String.valueOf(ie.trenoBase.datiScenario.idScenario));
            atts.addAttribute("", "", "categoryRef", "CDATA", getTripClassRef(idTreno));
            if (ie.usaTagPersonalizzati) {
                int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
                if (this.mapCollezioni.containsKey(idCollezione)) {
                    atts.addAttribute("", "", "treno:collection", "CDATA", this.mapCollezioni.get(idCollezione).descrizione);
                }
            }
            // The path is copied so that trimming the ends does not change the model's own list.
            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>(interfacciaOrario.getTreni().getPercorso(idTreno));
            
            int departureLocationId = percorso.getFirst().idLocalita;
            int arrivalLocationId = percorso.getLast().idLocalita;
            // Names for the line lookup are taken before trimming, so every interval of a train is
            // matched on the whole train's origin and destination.
            String departureLocationName = interfacciaOrario.getInfrastruttura().getNomeLocalita(departureLocationId, ie.tipoCodiceAbbrevation.getID());
            String arrivalLocationName = interfacciaOrario.getInfrastruttura().getNomeLocalita(arrivalLocationId, ie.tipoCodiceAbbrevation.getID());
            String trainCategory = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(interfacciaOrario.getTreni().getCategoriaTreno(idTreno)).getDescrizione(ie.tipoCodiceAbbrevation);
            
            IVUTrainLine ivuTrainLine = ie.findLine(trainCategory, departureLocationName, arrivalLocationName);
            if (ivuTrainLine != null) {
                atts.addAttribute("", "", "trainLine", "CDATA", ivuTrainLine.getName());
                atts.addAttribute("", "", "ivu:trainLineDescription", "CDATA", ivuTrainLine.getDescription());
                atts.addAttribute("", "", "ivu:direction", "CDATA", Integer.toString(ivuTrainLine.getDirection()));
            }

            // Drops passages before passaggioInizio and after passaggioFine; for an interval 4 to
            // 7 on a path of passages 1 to 10, passages 4 to 7 remain, so the boundary locations
            // repeat in the neighbouring trainParts.
            if (datiITP.suffisso > 0) {
                DatiPercorsoLocalita dpl;
                // Relies on the interval's passages being present in the path; if the list
                // emptied, getFirst would throw NoSuchElementException.
                for (dpl = percorso.getFirst(); dpl.passaggio < datiITP.passaggioInizio; dpl = percorso.getFirst()) {
                    percorso.removeFirst();
                }
                for (dpl = percorso.getLast(); dpl.passaggio > datiITP.passaggioFine; dpl = percorso.getLast()) {
                    percorso.removeLast();
                }
            }
            
            th.startElement("", "", "trainPart", atts);
            scriviFormationTT(idComposizione);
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
            atts.clear();
            th.startElement("", "", "ocpsTT", atts);
            DatiPercorsoLocalita dplPrec = null;
            for (DatiPercorsoLocalita dpl : percorso) {
                scriviOcpTT(dplPrec, dpl);
                dplPrec = dpl;
            }
            
            th.endElement("", "", "ocpsTT");
            th.endElement("", "", "trainPart");
            // Keeps the -<n> key suffix aligned with the position written by
            // scriviTrainPartSequence.
            progressivaComposizioni++;
        }
    }
    
    /**
     * Points to the formation cp_<id> written by scriviFormation.
     */
    protected void scriviFormationTT(int idComposizione) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "formationRef", "CNAME", "cp_" + String.valueOf(idComposizione));
            th.startElement("", "", "formationTT", atts);
            th.endElement("", "", "formationTT");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes the timing entry of one passage: the ocp reference, an optional platform as
     * trackInfo, the ocpType, then times, connections, the section to the next passage and the
     * stop description.
     */
    protected void scriviOcpTT(DatiPercorsoLocalita dplPrec, DatiPercorsoLocalita dpl) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "ocpRef", "CNAME", "dl_" + dpl.idLocalita);
            // A platform is looked for only at locations that have tracks defined.
            Map<Integer, DatiBinario> mdb = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);
            if (mdb != null && !mdb.isEmpty()) {
                Integer idBinarioPiazzamento;
                if (dpl.idBinarioPiazzamento == null && ie.esportaSemprePiazzamento) {
                    MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
                    if (ms == null) {
                        idBinarioPiazzamento = null;
                    } else {
                        // The entry arc is the one stored on the previous passage and the exit arc
                        // the one stored on this passage; the first passage has no entry arc and
                        // the last no exit arc.
                        Integer idArcoIngresso = dplPrec == null ? null : dplPrec.datiPercorsoArco.idArco;
                        Integer idArcoUscita = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
                        // The station matrices' default choice for this pair of arcs and this
                        // passage type is used, taking the first platform of the list; an empty or
                        // null list leaves no platform.
                        LinkedList<Integer> lp = ms.leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, dpl.tipoPassaggio, false);
                        if (lp == null || lp.isEmpty()) {
                            idBinarioPiazzamento = null;
                        } else {
                            idBinarioPiazzamento = lp.getFirst();
                        }
                    }
                } else {
                    idBinarioPiazzamento = dpl.idBinarioPiazzamento;
                }
                if (idBinarioPiazzamento != null) {
                    DatiBinario db = mdb.getOrDefault(idBinarioPiazzamento, null);
                    // trackInfo is written only when the platform is known at this station and has
                    // an abbreviation description.
                    if (db != null && db.mappaDescrizioniBinario.containsKey(ie.tipoCodiceAbbrevation.getID())) {
                        atts.addAttribute("", "", "trackInfo", "CDATA", db.mappaDescrizioniBinario.get(ie.tipoCodiceAbbrevation.getID()));
                    }
                }
            }
            if (dpl.tipoPassaggio.isPartenza()) {
                atts.addAttribute("", "", "ocpType", "CDATA", "begin");
            }
            if (dpl.tipoPassaggio.isTransito()) {
                atts.addAttribute("", "", "ocpType", "CDATA", "pass");
            }
            if (dpl.tipoPassaggio.isFermata()) {
                atts.addAttribute("", "", "ocpType", "CDATA", "stop");
            }
            if (dpl.tipoPassaggio.isArrivo()) {
                atts.addAttribute("", "", "ocpType", "CDATA", "end");
            }
            th.startElement("", "", "ocpTT", atts);
            // Child order follows the railML ocpTT content: times, connections, sectionTT,
            // stopDescription.
            scriviTimes(dpl);
            scriviConnections(dpl);
            scriviSectionTT(dpl);
            scriviStopDescription(dpl);
            th.endElement("", "", "ocpTT");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Opens stopDescription with no attributes and puts the minimal, operational and additional
     * dwell times on its stopTimes child; nothing is written when all three are null.
     */
    protected void scriviStopDescription(DatiPercorsoLocalita dpl) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            if ((dpl.tempoDiSostaMinimo != null) || (dpl.tempoDiSostaSupplementare != null) || (dpl.tempoDiSostaAddizionale != null)) {
                th.startElement("", "", "stopDescription", atts);
            }
            if (dpl.tempoDiSostaMinimo != null) {
                // Durations are in seconds and become lexical durations through calcolaDurata.
                atts.addAttribute("", "", "minimalTime", "CDATA", calcolaDurata(dpl.tempoDiSostaMinimo));
            }
            if (dpl.tempoDiSostaSupplementare != null) {
                atts.addAttribute("", "", "operationalReserve", "CDATA", calcolaDurata(dpl.tempoDiSostaSupplementare));
            }
            if (dpl.tempoDiSostaAddizionale != null) {
                atts.addAttribute("", "", "additionalReserve", "CDATA", calcolaDurata(dpl.tempoDiSostaAddizionale));
            }
            if ((dpl.tempoDiSostaMinimo != null) || (dpl.tempoDiSostaSupplementare != null) || (dpl.tempoDiSostaAddizionale != null)) {
                th.startElement("", "", "stopTimes", atts);
                th.endElement("", "", "stopTimes");
                th.endElement("", "", "stopDescription");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Scheduled times are always written; published times only when a published arrival or
     * departure exists.
     */
    protected void scriviTimes(DatiPercorsoLocalita dpl) {
        scriviScheduledTimes(dpl);
        if ((dpl.partenzaPubblicata != null) || (dpl.arrivoPubblicato != null)) {
            scriviPublishedTimes(dpl);
        }
    }
    
    /**
     * Times are seconds from the start of the first day; values of 86400 or more add a day offset,
     * so an arrival at 90000 gives arrival day 1.
     */
    protected void scriviScheduledTimes(DatiPercorsoLocalita dpl) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "scope", "CNAME", "scheduled");
            if (dpl.oraArrivo != null) {
                atts.addAttribute("", "", "arrival", "CNAME", calcolaOra(dpl.oraArrivo));
                if (dpl.oraArrivo >= 86400) {
                    atts.addAttribute("", "", "arrivalDay", "CNAME", Integer.toString(dpl.oraArrivo / 86400));
                }
            }
            if (dpl.oraPartenza != null) {
                atts.addAttribute("", "", "departure", "CNAME", calcolaOra(dpl.oraPartenza));
                if (dpl.oraPartenza >= 86400) {
                    atts.addAttribute("", "", "departureDay", "CNAME", Integer.toString(dpl.oraPartenza / 86400));
                }
            }
            th.startElement("", "", "times", atts);
            th.endElement("", "", "times");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Returns the day shift between a time of day and a published time, treating a gap of half a
     * day (43200 s) or more as a midnight crossing: scheduled 86000 and published 200 give 1,
     * scheduled 300 and published 86300 give -1, and gaps under 43200 give 0.
     */
    static int differenzaGiorni(int scheduled, int published) {
        if (published - scheduled > 0) {
            if (published - scheduled < 43200) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (scheduled - published < 43200) {
                return 0;
            } else {
                return 1;
            }
        }
    }
    
    /**
     * The published day is the scheduled day plus the shift found by differenzaGiorni, and is
     * written only when above zero.
     */
    protected void scriviPublishedTimes(DatiPercorsoLocalita dpl) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "scope", "CNAME", "published");
            if (dpl.arrivoPubblicato != null && dpl.oraArrivo != null) {
                atts.addAttribute("", "", "arrival", "CNAME", calcolaOra(dpl.arrivoPubblicato));
                // For a scheduled arrival at 86000 with published arrival 200, the day is 0 plus
                // 1, so arrivalDay 1 is written.
                int giornoPubblicato = dpl.oraArrivo / 86400 + differenzaGiorni(dpl.oraArrivo % 86400, dpl.arrivoPubblicato);
                if (giornoPubblicato > 0) {
                    atts.addAttribute("", "", "arrivalDay", "CNAME", Integer.toString(giornoPubblicato));
                }
            }
            // Published times are written only together with their scheduled counterpart, since
            // the day is derived from it.
            if (dpl.partenzaPubblicata != null && dpl.oraPartenza != null) {
                atts.addAttribute("", "", "departure", "CNAME", calcolaOra(dpl.partenzaPubblicata));
                int giornoPubblicato = dpl.oraPartenza / 86400 + differenzaGiorni(dpl.oraPartenza % 86400, dpl.partenzaPubblicata);
                if (giornoPubblicato > 0) {
                    atts.addAttribute("", "", "departureDay", "CNAME", Integer.toString(giornoPubblicato));
                }
            }
            th.startElement("", "", "times", atts);
            th.endElement("", "", "times");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes the trains linked to this train at this passage by a turnaround connection, if there
     * is one.
     */
    protected void scriviConnections(DatiPercorsoLocalita dpl) throws org.xml.sax.SAXException {
        DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(dpl.idTreno, dpl.passaggio);
        if (dtc != null) {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "connections", atts);
            // If this train is among the arriving trains, the departing trains are listed;
            // otherwise the arriving ones, so each entry names the other side of the connection.
            boolean inArrivo = false;
            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                if (tp.getIDTreno().equals(dpl.idTreno)) {
                    inArrivo = true;
                }
            }
            if (inArrivo) {
                for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                    atts.clear();
                    atts.addAttribute("", "", "trainRef", "CDATA", "tr_" + String.valueOf(tp.getIDTreno().getIDTreno()));
                    th.startElement("", "", "connection", atts);
                    th.endElement("", "", "connection");
                }
            } else {
                for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                    atts.clear();
                    atts.addAttribute("", "", "trainRef", "CDATA", "tr_" + String.valueOf(tp.getIDTreno().getIDTreno()));
                    th.startElement("", "", "connection", atts);
                    th.endElement("", "", "connection");
                }
            }
            th.endElement("", "", "connections");
        }
    }
    
    /**
     * Names an arc from its two endpoint locations as "FROM -> TO" when both abbreviation names
     * are non-empty, and otherwise falls back to getNomeArco.
     */
    private String getDescrizioneArco(DatiArco da) {
        String nomeLocalitaPartenza = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaProvenienza, ie.tipoCodiceAbbrevation.getID());
        String nomeLocalitaDestinazione = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaDestinazione, ie.tipoCodiceAbbrevation.getID());
        if (nomeLocalitaPartenza != null && !nomeLocalitaPartenza.isEmpty() && nomeLocalitaDestinazione != null && !nomeLocalitaDestinazione.isEmpty()) {
            return String.format("%s -> %s", nomeLocalitaPartenza, nomeLocalitaDestinazione);
        } else {
            return getNomeArco(da);
        }
    }
    
    /**
     * Tries the line's description when esportaNomiArchi is false and the arc has a line, then the
     * arc's own description, and finally the arc id as text, so the result is never null.
     */
    private String getNomeArco(DatiArco da) {
        if (!ie.esportaNomiArchi && da.idLinea != null) {
            DatiLinea dl = mapLinee.get(da.idLinea);
            String s = dl.mappaDescrizioni.get(ie.tipoCodiceAbbrevation.getID());
            if (s != null) {
                return s;
            }
        }
        String s = da.mappaDescrizioni.get(ie.tipoCodiceAbbrevation.getID());
        if (s != null) {
            return s;
        }
        return Integer.toString(da.idArco);
    }
    
    /**
     * Writes the section leaving this passage; the last passage has no arc and gets no sectionTT.
     */
    protected void scriviSectionTT(DatiPercorsoLocalita dpl) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            
            DatiPercorsoArco dpa = dpl.datiPercorsoArco;
            if (dpa == null) {
                return;
            }
            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco);
            // If the arc id is unknown, sectionTT is still written but without distance and
            // section attributes.
            if (da != null) {
                atts.addAttribute("", "", "distance", "CDATA", Integer.toString(da.lunghezza));
                atts.addAttribute("", "", "section", "CDATA", getNomeArco(da));
            }
            th.startElement("", "", "sectionTT", atts);
            scriviRunTimes(dpa);
            th.endElement("", "", "sectionTT");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes runTimes only when at least one of the three running times is present.
     */
    protected void scriviRunTimes(DatiPercorsoArco dpa) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            if (dpa.tempoPercorrenzaMinimo != null) {
                atts.addAttribute("", "", "minimalTime", "CDATA", calcolaDurata(dpa.tempoPercorrenzaMinimo));
            }
            if (dpa.tempoPercorrenzaSupplementare != null) {
                atts.addAttribute("", "", "operationalReserve", "CDATA", calcolaDurata(dpa.tempoPercorrenzaSupplementare));
            }
            if (dpa.tempoPercorrenzaAddizionale != null) {
                atts.addAttribute("", "", "additionalReserve", "CDATA", calcolaDurata(dpa.tempoPercorrenzaAddizionale));
            }
            if ((dpa.tempoPercorrenzaMinimo != null) || (dpa.tempoPercorrenzaSupplementare != null) || (dpa.tempoPercorrenzaAddizionale != null)) {
                th.startElement("", "", "runTimes", atts);
                th.endElement("", "", "runTimes");
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * A first periodicity entry without a service points to the train's own period opts_<train>,
     * written by scriviOperatingPeriods; otherwise it points to the service bm_<service>.
     */
    protected void scriviOperatingPeriodRefTrenoSingolo(DatiPeriodicitaTreno dpt) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            if (dpt.idServizio == null) {
                atts.addAttribute("", "", "ref", "CNAME", "opts_" + dpt.idTreno.getIDTreno());
            } else {
                atts.addAttribute("", "", "ref", "CNAME", "bm_" + dpt.idServizio);
            }
            th.startElement("", "", "operatingPeriodRef", atts);
            th.endElement("", "", "operatingPeriodRef");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * The bm_ prefix matches the ids scriviOperatingPeriod writes for services.
     */
    protected void scriviOperatingPeriodRef(Integer idServizio) {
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
    
    /**
     * Pairs a category id with its trip class so that scriviCategories can collect each distinct
     * combination once.
     */
    protected final class CategoryTripClass {
        
        private final int categoryId;
        private final String tripClass;
        
        public CategoryTripClass(int categoryId, String tripClass) {
            this.categoryId = categoryId;
            this.tripClass = tripClass;
        }
        
        public int getCategoryId() {
            return categoryId;
        }
        
        public String getTripClass() {
            return tripClass;
        }
        
        /**
         * Resolves the category on each call through the model rather than storing it.
         */
        public IDatiCategoriaTreno getDatiClassificaTreno() {
            return interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(categoryId);
        }
        
        /**
         * Uses the same two fields as equals, keeping hashing consistent for the HashSet in
         * scriviCategories.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 79 * hash + this.categoryId;
            hash = 79 * hash + Objects.hashCode(this.tripClass);
            return hash;
        }
        
        /**
         * Two pairs are equal when both the category id and the trip class match, with tripClass
         * compared null-safely.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final CategoryTripClass other = (CategoryTripClass) obj;
            if (this.categoryId != other.categoryId) {
                return false;
            }
            if (!Objects.equals(this.tripClass, other.tripClass)) {
                return false;
            }
            return true;
        }
    }

    // Maps a category abbreviation to its trip class code.
    private String getTripClass(String category) {
        // Any abbreviation not listed gives "0"; a null abbreviation would make the string switch
        // throw NullPointerException, so every category used needs an abbreviation description.
        switch (category) {
            case "XX":
                return "1";
            case "XR":
            case "OO":
                return "2";
            case "EE":
                return "5";
            default:
                return "0";
        }
    }
    
    /**
     * Looks up the train's category and maps its abbreviation to a trip class.
     */
    private String getTripClass(IDTreno idTreno) {
        Integer idCategoriaTreno = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
        return getTripClass(interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoriaTreno).getDescrizione(ie.tipoCodiceAbbrevation));
    }
    
    /**
     * Builds cat_<category>_<tripClass>, the same form scriviCategory uses for ids, so trainParts
     * refer to an existing category element.
     */
    private String getTripClassRef(IDTreno idTreno) {
        return "cat_" + interfacciaOrario.getTreni().getCategoriaTreno(idTreno) + "_" + getTripClass(idTreno);
    }
    
    /**
     * Same mapping as for trains, but from the family's category.
     */
    private String getTripClass(int idFamiglia) {
        Integer idClassificaTreno = interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia);
        return getTripClass(interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idClassificaTreno).getDescrizione(ie.tipoCodiceAbbrevation));
    }
    
    private String getTripClassRef(int idFamiglia) {
        return "cat_" + interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia) + "_" + getTripClass(idFamiglia);
    }
    
    /**
     * Categories are collected from the exported trains only, one element per distinct category
     * and trip class pair, in HashSet order.
     */
    protected void scriviCategories() {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            th.startElement("", "", "categories", atts);
            Set<CategoryTripClass> categoriesTripClasses = new HashSet<>();
            for (IDTreno idTreno : ie.setTreni) {
                Integer idClassificaTreno = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
                String tripClass = getTripClass(idTreno);
                categoriesTripClasses.add(new CategoryTripClass(idClassificaTreno, tripClass));
            }
            
            for (CategoryTripClass categoriesTripClass : categoriesTripClasses) {
                scriviCategory(categoriesTripClass);
            }
            
            th.endElement("", "", "categories");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * The trainUsage is goods for freight categories and passenger for all others.
     */
    protected void scriviCategory(CategoryTripClass ctc) {
        try {
            IDatiCategoriaTreno dct = ctc.getDatiClassificaTreno();
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            // The id joins the category id and trip class exactly as getTripClassRef does.
            atts.addAttribute("", "", "id", "CDATA", "cat_" + dct.getID() + "_" + ctc.getTripClass());
            String categoryDescription = dct.getDescrizione(ie.tipoCodiceAbbrevation);
            String tripClass = ctc.getTripClass();
            if (categoryDescription != null) {
                atts.addAttribute("", "", "description", "CDATA", categoryDescription);
            }
            if (tripClass != null) {
                atts.addAttribute("", "", "name", "CDATA", tripClass);
            }
            if (dct.isMerci()) {
                atts.addAttribute("", "", "trainUsage", "CDATA", "goods");
            } else {
                atts.addAttribute("", "", "trainUsage", "CDATA", "passenger");
            }
            th.startElement("", "", "category", atts);
            th.endElement("", "", "category");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
        
    }
    
    /**
     * Writes one period per service known to the model, then one period for each exported single
     * train whose first periodicity entry has no service.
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
                if (idTreno.isTrenoSingolo()) {
                    LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
                    if (!ldpt.isEmpty()) {
                        DatiPeriodicitaTreno dpt = ldpt.getFirst();
                        if (dpt.idServizio == null) {
                            // Also prints the train number to standard output for each such train.
                            System.out.println("Treno con periodicit\u00e0: " + interfacciaOrario.getTreni().getNumeroTreno(idTreno));
                            scriviOperatingPeriodTrenoSingolo(dpt);
                        }
                    }
                }
            }
            th.endElement("", "", "operatingPeriods");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes a service period over the whole scenario, id bm_<service>, with one bitmask character
     * per element of the computed occurrence array.
     */
    protected void scriviOperatingPeriod(IDatiPeriodicitaServizio dps) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CNAME", "bm_" + String.valueOf(dps.getId()));
            atts.addAttribute("", "", "description", "CNAME", dps.getDescrizione());
            atts.addAttribute("", "", "startDate", "CDATA", formatData.format(ie.trenoBase.datiScenario.dataInizio));
            atts.addAttribute("", "", "endDate", "CDATA", formatData.format(ie.trenoBase.datiScenario.dataFine));
            
            // The occurrences are computed over the full scenario and take national holidays into
            // account.
            boolean[] occorrenze = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(dps, ie.trenoBase.datiScenario, interfacciaOrario.getPeriodicita().getFestivitaNazionali());
            atts.addAttribute("", "", "bitMask", "CNAME", stringaBitmask(occorrenze));
            
            th.startElement("", "", "operatingPeriod", atts);
            th.endElement("", "", "operatingPeriod");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
        
    }
    
    /**
     * Writes one specialService per special periodicity, include or exclude, as a single date when
     * the first and last day are equal or as a start and end date otherwise.
     */
    protected void scriviSpecialService(IDatiPeriodicitaServizio dps) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            // Special services.
            for (IDatiPeriodicitaSpeciale dpsp : dps.getPeriodicitaSpeciale()) {
                String tipo = dpsp.includi() ? "include" : "exclude";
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
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes only the first code without a holiday offset. The break stops the loop after it, and
     * every code with an offset becomes a deviance ranked from 1.
     */
    protected void scriviOperatingDay(IDatiPeriodicitaServizio dps) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            String bitMask = "";
            // Codes with a holiday offset are skipped here; they are written as deviances under
            // the first code that has none.
            for (IDatiPeriodicitaCodice dpc : dps.getPeriodicitaCodici()) {
                if (dpc.getOffsetPeriodicita() != null) {
                    continue;
                }
                atts.clear();
                bitMask = "";
                // Each element of the code becomes 1 or 0, so the operatingCode has one character
                // per element.
                for (int x = 0; x < dpc.getCodice().length; x++) {
                    if (dpc.getCodice()[x]) {
                        bitMask += "1";
                    } else {
                        bitMask += "0";
                    }
                }
                atts.addAttribute("", "", "operatingCode", "CDATA", bitMask);
                th.startElement("", "", "operatingDay", atts);
                // Rankings count only the codes with an offset, starting at 1.
                int i = 1;
                for (IDatiPeriodicitaCodice dpc2 : dps.getPeriodicitaCodici()) {
                    if (dpc2.getOffsetPeriodicita() == null) {
                        continue;
                    }
                    scriviOperatingDayDeviance(dpc2, i++);
                }
                th.endElement("", "", "operatingDay");
                break;
            }
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Writes one deviance with its code as a 0/1 string, its holiday offset and its ranking.
     */
    protected void scriviOperatingDayDeviance(IDatiPeriodicitaCodice dpc, int i) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            String bitMask = "";
            for (int x = 0; x < dpc.getCodice().length; x++) {
                if (dpc.getCodice()[x]) {
                    bitMask += "1";
                } else {
                    bitMask += "0";
                }
            }
            // A missing offset is written as 0.
            String offset = "0";
            if (dpc.getOffsetPeriodicita() != null) {
                offset = String.valueOf(dpc.getOffsetPeriodicita());
            }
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
     * The id opts_<train> is what scriviOperatingPeriodRefTrenoSingolo refers to; the bitmask
     * comes from the train's own occurrence array.
     */
    protected void scriviOperatingPeriodTrenoSingolo(DatiPeriodicitaTreno dpt) {
        try {
            AttributesImpl atts = new AttributesImpl();
            atts.clear();
            atts.addAttribute("", "", "id", "CNAME", "opts_" + dpt.idTreno.getIDTreno());
            atts.addAttribute("", "", "startDate", "CDATA", formatData.format(ie.trenoBase.datiScenario.dataInizio));
            atts.addAttribute("", "", "endDate", "CDATA", formatData.format(ie.trenoBase.datiScenario.dataFine));
            atts.addAttribute("", "", "bitMask", "CNAME", stringaBitmask(dpt.occorrenze));
            th.startElement("", "", "operatingPeriod", atts);
            th.endElement("", "", "operatingPeriod");
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
        
    }
    
    /**
     * Does nothing once an earlier error has nulled th; otherwise closes the railml root and ends
     * the document.
     */
    protected void chiudi() {
        if (th == null) {
            return;
        }
        
        try {
            th.endElement("", "", "railml");
            th.endDocument();
        } catch (org.xml.sax.SAXException ex) {
            th = null;
        }
    }
    
    /**
     * Formats a number of seconds with the HH:mm:ss pattern set in the constructor.
     */
    private String calcolaOra(int ora) {
        return formatOra.format(ora);
    }
    
    /**
     * Seconds are turned into milliseconds as a long, so the multiplication cannot overflow int
     * for long durations.
     */
    private String calcolaDurata(int durata) {
        DurationImpl d = new DurationImpl(durata * 1000L);
        return d.toString();
    }
    
    /**
     * Maps each occurrence to one character, so [true, false, true] gives "101" and an empty array
     * gives an empty string.
     */
    private String stringaBitmask(boolean[] occorrenze) {
        String s = "";
        for (int i = 0; i < occorrenze.length; i++) {
            s += occorrenze[i] ? 1 : 0;
        }
        return s;
    }
    
    /**
     * Builds the intervals for every train of every group: the boundaries are the passages where
     * the train appears in its turnaround connections, and each interval runs from the previous
     * boundary to the next.
     */
    private void calcolaTrainParts() {
        setIntervalliTrainPart = new HashSet<>();
        Set<Set<IDTreno>> gruppiDiManovra = calcolaGruppiDiManovra();
        Set<Integer> enginesUsati = new HashSet<>();
        Map<Integer, Integer> mapTrazioneComposizione = new HashMap<>();

        // Si cerca il set di composizioni effettivamente utilizzate
        for (Set<IDTreno> gdm : gruppiDiManovra) {
            Set<IDatiComposizione> setComposizioniUsate = new HashSet<>();
            for (IDTreno idT : gdm) {
                List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idT, true);
                for (IDatiCambioComposizioneTreno dcc : ldcc) {
                    setComposizioniUsate.add(dcc.getComposizione());
                }
            }
        }
        System.out.println(enginesUsati);
        
        // Each train of each group gets its own IntervalloTrainPart, so a train belongs to exactly
        // one group and is processed once.
        for (Set<IDTreno> gdm : gruppiDiManovra) {
            for (IDTreno idT : gdm) {
                IntervalloTrainPart itp = new IntervalloTrainPart();
                itp.idTreno = idT;
                itp.numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idT);
                // A TreeSet sorts the boundary passages and drops duplicates when the train
                // appears in both the arriving and departing lists.
                TreeSet<Integer> passaggi = new TreeSet<>();
                for (DatiTrenoCorrispondente dtc : interfacciaOrario.getManovre().getGiroTreni(idT)) {
                    for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                        if (tp.getIDTreno().equals(idT)) {
                            passaggi.add(tp.getPassaggio());
                        }
                    }
                    for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                        if (tp.getIDTreno().equals(idT)) {
                            passaggi.add(tp.getPassaggio());
                        }
                    }
                }
                // Intervals start at passage 1; passages not above the current start, such as
                // passage 1 itself, open no interval.
                int prog = 1;
                int passaggioPrec = 1;
                for (Integer integer : passaggi) {
                    int passaggio = integer;
                    // With boundaries {1, 4, 7} on a 10-passage path, this loop gives intervals
                    // 1-4 (suffix 1) and 4-7 (suffix 2), and the final call below adds 7-10
                    // (suffix 3).
                    if (passaggioPrec < passaggio) {
                        DatiITP datiITP = costruisciDatiIntervalloTrainPart(idT, prog, passaggioPrec, passaggio, mapTrazioneComposizione);
                        if (datiITP != null) {
                            itp.listaITP.addLast(datiITP);
                        }
                        prog++;
                        passaggioPrec = passaggio;
                    }
                }
                // The last interval ends at the path size; when the last boundary is the final
                // passage, the call returns null and no extra interval is added, and a one-passage
                // path leaves the list empty.
                DatiITP datiITP = costruisciDatiIntervalloTrainPart(idT, prog, passaggioPrec, interfacciaOrario.getTreni().getPercorso(idT).size(), mapTrazioneComposizione);
                if (datiITP != null) {
                    itp.listaITP.addLast(datiITP);
                }
                setIntervalliTrainPart.add(itp);
            }
        }
        System.out.println(gruppiDiManovra);
    }
    
    /**
     * Groups the exported trains that are linked by turnaround connections at inner passages,
     * merging groups that share a train; every other train becomes a group of its own.
     */
    private Set<Set<IDTreno>> calcolaGruppiDiManovra() {
        Set<Set<IDTreno>> gruppiDiManovra = new HashSet<>();
        Map<IDTreno, IntervalloTrainPart> mapTreniIsolati = new HashMap<>();
        for (IDTreno idTreno : ie.setTreni) {
            List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
            // A train running with fewer than two trainsets needs no splitting and starts out as
            // an isolated train.
            if (ldcc.size() < 2) {
                IntervalloTrainPart itp = new IntervalloTrainPart();
                itp.idTreno = idTreno;
                itp.numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                mapTreniIsolati.put(idTreno, itp);
            } else {
                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                Set<IDTreno> gruppoDiManovra = new HashSet<>();
                List<DatiTrenoCorrispondente> ldtc = interfacciaOrario.getManovre().getGiroTreni(idTreno);
                // Raises a warning for every composition change after passage 1 at which the train
                // has no turnaround connection.
                for (IDatiCambioComposizioneTreno dcc : ldcc) {
                    if (dcc.getDaPassaggio() > 1) {
                        boolean cambioDiComposizioneSenzaGiro = true;
                        for (DatiTrenoCorrispondente dtc : ldtc) {
                            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                                if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == dcc.getDaPassaggio()) {
                                    cambioDiComposizioneSenzaGiro = false;
                                }
                            }
                            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                                if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == dcc.getDaPassaggio()) {
                                    cambioDiComposizioneSenzaGiro = false;
                                }
                            }
                        }
                        if (cambioDiComposizioneSenzaGiro) {
                            this.ie.rme.addEvent(MessageFormat.format(this.testi.getString("RailMLExport.trenoConComposizioneMultiplaSenzaConnections"), interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
                        }
                    }
                }
                // Stays true when none of the train's connections lies at an inner passage, which
                // triggers the warning below.
                boolean maiConsiderato = true;
                for (DatiTrenoCorrispondente dtc : ldtc) {
                    boolean daConsiderare = false;
                    for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                        // Only connections strictly between the first and last passage count,
                        // since changes at the ends do not split the train.
                        if (tp.getIDTreno().equals(idTreno)
                                && tp.getPassaggio() > 1 && tp.getPassaggio() < percorso.size()) {
                            daConsiderare = true;
                        }
                    }
                    for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                        if (tp.getIDTreno().equals(idTreno)
                                && tp.getPassaggio() > 1 && tp.getPassaggio() < percorso.size()) {
                            daConsiderare = true;
                        }
                    }
                    if (daConsiderare) {
                        maiConsiderato = false;
                        // Only trains that are being exported join the group; gruppoDiManovra
                        // keeps growing across this train's connections.
                        for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                            if (ie.setTreni.contains(tp.getIDTreno())) {
                                gruppoDiManovra.add(tp.getIDTreno());
                            }
                        }
                        for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                            if (ie.setTreni.contains(tp.getIDTreno())) {
                                gruppoDiManovra.add(tp.getIDTreno());
                            }
                        }
                        // Merges the new group with every existing group that shares any train,
                        // replacing them with a single new set.
                        Set<IDTreno> gruppoFuso = new HashSet<>(gruppoDiManovra);
                        Iterator<Set<IDTreno>> iGdm = gruppiDiManovra.iterator();
                        while (iGdm.hasNext()) {
                            Set<IDTreno> gdm = iGdm.next();
                            if (!Collections.disjoint(gdm, gruppoFuso)) {
                                gruppoFuso.addAll(gdm);
                                iGdm.remove();
                            }
                        }
                        gruppiDiManovra.add(gruppoFuso);
                    }
                }
                // Such a train is not added to any group here, so unless another train's
                // connection pulls it into one, it gets no intervals and is written as neither
                // train nor trainPart.
                if (maiConsiderato) {
                    this.ie.rme.addEvent(MessageFormat.format(this.testi.getString("RailMLExport.trenoConComposizioneMultiplaSenzaConnections"), interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
                }
            }
        }
        // Trains that ended up in a group are removed from the isolated set so none is returned
        // twice.
        for (Set<IDTreno> gdm : gruppiDiManovra) {
            for (IDTreno idT : gdm) {
                mapTreniIsolati.remove(idT);
            }
        }
        for (IDTreno idT : mapTreniIsolati.keySet()) {
            Set<IDTreno> s = new HashSet<>();
            s.add(idT);
            gruppiDiManovra.add(s);
        }
        return gruppiDiManovra;
    }
    
    /**
     * Builds the data for the interval from passaggioPrec to passage with the given suffix; the
     * mapTrazioneComposizione argument is not read here.
     */
    private DatiITP costruisciDatiIntervalloTrainPart(IDTreno idTreno, int progressiva, int passaggioPrec, int passaggio, Map<Integer, Integer> mapTrazioneComposizione) {
        // Returns null for an empty or reversed range, which the callers treat as no interval.
        if (passaggioPrec >= passaggio) {
            return null;
        }
        DatiITP datiITP = new DatiITP();
        datiITP.suffisso = progressiva;
        
        datiITP.passaggioInizio = passaggioPrec;
        datiITP.passaggioFine = passaggio;
        // One trainPart is written for each trainset of the interval: the one the train runs
        // with from the interval's first passage.
        datiITP.composizioni.add(interfacciaOrario.getTreni().getComposizioneTreno(idTreno, passaggioPrec).getIdComposizione());
        return datiITP;
    }
    
    /**
     * Hands out numbers from 1 in order of first request and returns the stored number for a key
     * already seen, so the same string always gives the same id; for example tp_5 then tp_9_p1-1
     * get 1 and 2, and asking for tp_5 again gives 1.
     */
    private int getTrainPartNumericID(String stringID) {
        Integer id = this.mapStringheIDTrainPart.get(stringID);
        if (id == null) {
            id = this.mapStringheIDTrainPart.size() + 1;
            this.mapStringheIDTrainPart.put(stringID, id);
        }
        return id;
    }
}
