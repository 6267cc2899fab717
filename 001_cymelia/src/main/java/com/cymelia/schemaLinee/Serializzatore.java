/*
 * Saves a line-diagram layout held in a PanelSchemaLinee to an XML file, and loads it back. salva
 * first checks that every inserted line and locality has a description for the panel's current
 * code type. It then streams a data element through a SAX TransformerHandler: metadata, then
 * sorted localita, linea and arco elements, then free etichetta elements. carica parses a file
 * with a new instance of this class as the SAX handler: startElement collects plain holder
 * objects, and endDocument resolves their text references back to DatiLocalita, DatiLinea and
 * DatiArco objects, then builds schema objects for the panel. Problems found along the way become
 * user messages, and an error code is returned.
 */
package com.cymelia.schemaLinee;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class Serializzatore extends DefaultHandler {

    /**
     * Filled by salvaLocalita with each locality id, as text, mapped to its description, and read
     * by salvaArco to write refLocDa and refLocA. Localities must therefore be written before
     * arcs. The map is static, so its entries outlive a single save.
     */
    static Map<String, String> mapRiferimentoLocalita = new HashMap<>();
    static Map<String, String> mapRiferimentoArchi = new HashMap<>();

    /**
     * Result collections of one load. carica creates them fresh before parsing, creaElementiPanel
     * fills them, and they are then handed to the panel. Localities are keyed by idLocalita.
     */
    private Map<Integer, LocalitaSchema> mapLocalitaCaricate;
    private Set<Integer> setLineeCaricate;
    private LinkedList<EtichettaSchema> listaEtichetteCaricate;
    /**
     * Keyed by DatiArco idArco. Each ArcoSchema is stored twice, under the id of its departure arc
     * and the id of its arrival arc.
     */
    private Map<Integer, ArcoSchema> mapArchiCaricati;

    /**
     * The hash that the file's scenario element must match, or the load records
     * WRONG_SCENARIO_ERR.
     */
    private String hashCodeScenario;

    /**
     * Result codes returned by carica. Each failure overwrites err, so only the last problem's
     * code is returned, while every message is kept in listaErrori.
     */
    public static int NO_ERR = 0;
    public static int WRONG_SCENARIO_ERR = 1;
    public static int GENERIC_ERR = 2;
    public static int NO_TIPO_CODICE_ERR = 3;
    public static int LOCALITA_NON_RICONOSCIUTA_ERR = 4;
    public static int LINEA_NON_RICONOSCIUTA_ERR = 5;
    public static int LINEA_MODIFICATA_ERR = 6;

    private int err = NO_ERR;
    /**
     * User-facing messages gathered during a load. carica shows them sorted case-insensitively,
     * with duplicates removed.
     */
    private LinkedList<String> listaErrori = new LinkedList<>();

    /**
     * Description read from the tipoCodice element. It is matched against the panel's
     * mapTipiCodice to find the code-type id that every reference lookup uses.
     */
    private String descrTipoCodice = null;

    /**
     * Parsing cursors. ultimaLocalita is set only between a localita start tag and its end tag, so
     * an etichetta found there becomes that locality's label. ultimoArco receives the vertice
     * elements that follow it, and ultimaEtichetta receives the next font element.
     */
    private StrutturaLocalitaMeso ultimaLocalita = null;
    private StrutturaArcoMeso ultimoArco = null;
    private StrutturaEtichettaMeso ultimaEtichetta = null;

    /**
     * Raw parse results in document order, resolved only once the whole document has been read.
     */
    private LinkedList<StrutturaLocalitaMeso> listaLocalitaInserite = new LinkedList<>();
    private LinkedList<StrutturaArcoMeso> listaArchiInseriti = new LinkedList<>();
    private LinkedList<StrutturaLineaMeso> listaLineeInserite = new LinkedList<>();
    private LinkedList<StrutturaEtichettaMeso> listaEtichetteInserite = new LinkedList<>();

    /**
     * Parsed arcs grouped by usoArco text, then indexed under both of their progressive values.
     */
    private Map<String, Map<Integer, StrutturaArcoMeso>> mapArchiInseriti = new HashMap<>();

    private PanelSchemaLinee prm;
    
    private final InterfacciaOrario interfacciaOrario;

    /**
     * Only carica creates instances, and it sets the remaining collections and the panel before
     * parsing starts.
     */
    private Serializzatore(String hashCodeScenario, InterfacciaOrario interfacciaOrario) {
        this.hashCodeScenario = hashCodeScenario;
        this.interfacciaOrario = interfacciaOrario;
    }

    /**
     * Shows a warning and returns false at the first inserted line or locality with no description
     * for the panel's tipoCodice. The file refers to lines and localities only through these
     * descriptions, and the loader finds them again by comparing descriptions.
     */
    private static boolean verificaOk(PanelSchemaLinee p) {
        for (int idLinea : p.setLineeMesoInserite) {
            DatiLinea dl = p.mapLinee.get(idLinea);
            if (dl.getDescrizione(p.tipoCodice) == null) {
                TrenoOptionPane.showMessageDialog(p.rm,
                        p.testi.getString("SchemaLinee.lineaDeveAvereNome"),
                        p.testi.getString("SchemaLinee.lineaDeveAvereNomeTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        for (LocalitaSchema lm : p.mapLocalitaSchemaInserite.values()) {
            if (lm.dl.getDescrizione(p.tipoCodice) == null) {
                TrenoOptionPane.showMessageDialog(p.rm,
                        p.testi.getString("SchemaLinee.localitaDeveAvereNome"),
                        p.testi.getString("SchemaLinee.localitaDeveAvereNomeTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false if validation fails or if any exception is thrown, in which case the stack
     * trace is printed. Returns true once the whole document has been written.
     */
    public static boolean salva(File file, PanelSchemaLinee prm) {
        TransformerHandler th = null;
        if (!verificaOk(prm)) {
            return false;
        }
        try {
            StreamResult streamResult = new StreamResult(new FileOutputStream(file));
            SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

            th = tf.newTransformerHandler();
            Transformer serializer = th.getTransformer();
            // Produces indented UTF-8 output with an XML declaration. The indent-amount key is the
            // Apache xslt output extension, set here to four spaces per level.
            serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            th.setResult(streamResult);
            th.startDocument();
            AttributesImpl atts = new AttributesImpl();
            // The header is written as an XML comment ahead of the root element.
            String header = TrenoMain.trenoNaming.getExtendedXMLCopyrights();
            th.comment(header.toCharArray(), 0, header.length());
            atts.clear();
            th.startElement("", "", "data", atts);
            // The treno, scenario and tipoCodice elements are empty and carry their data only in
            // attributes. The loader checks the scenario hash and uses the tipoCodice description.
            atts.addAttribute("", "", "version", "CDATA", TrenoMain.versioneProgramma);
            th.startElement("", "", "treno", atts);
            th.endElement("", "", "treno");
            atts.clear();
            atts.addAttribute("", "", "hash", "CDATA", prm.trenoBase.datiScenario.hashCodeScenario);
            th.startElement("", "", "scenario", atts);
            th.endElement("", "", "scenario");
            atts.clear();
            atts.addAttribute("", "", "descrizione", "CDATA", String.valueOf(prm.mapTipiCodice.get(prm.tipoCodice.getID()).descrizioneCodice));
            th.startElement("", "", "tipoCodice", atts);
            th.endElement("", "", "tipoCodice");
            atts.clear();
            // Localities are written first, in LocalitaSchema natural order. This also fills
            // mapRiferimentoLocalita before salvaArco reads it.
            List<LocalitaSchema> sortedLs = new ArrayList<>(prm.mapLocalitaSchemaInserite.values());
            Collections.sort(sortedLs);
            for (LocalitaSchema lm : sortedLs) {
                salvaLocalita(th, lm, prm);
            }
            List<DatiLinea> sortedDl = new ArrayList<>();
            for (int idLinea : prm.setLineeMesoInserite) {
                DatiLinea dl = prm.mapLinee.get(idLinea);
                // The current code type is set on each line before Collections.sort applies
                // DatiLinea's natural order.
                dl.setSortTipoCodice(prm.tipoCodice);
                sortedDl.add(dl);
            }
            Collections.sort(sortedDl);
            for (DatiLinea dl : sortedDl) {
                salvaLinea(th, dl, prm);
            }
            List<ArcoSchema> sortedAm = new ArrayList<>();
            for (ArcoSchema am : prm.mapArchiMesoInseriti.values()) {
                // Each arc is linked to the DatiLinea of its departure arc, with the code type
                // set, before the arcs are sorted.
                DatiLinea dl = prm.mapLinee.get(am.arcoPartenza.idLinea);
                dl.setSortTipoCodice(prm.tipoCodice);
                am.setSortDatiLinea(dl);
                sortedAm.add(am);
            }
            Collections.sort(sortedAm);
            for (ArcoSchema am : sortedAm) {
                salvaArco(th, am, prm);
            }
            // Free labels are written last, in list order, without sorting.
            for (EtichettaSchema em : prm.listaEtichetteMesoInserite) {
                salvaEtichetta(th, em, prm);
            }

            th.endElement("", "", "data");
            th.endDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null label writes nothing. Colors are stored as packed ints from getRGB; for example,
     * Color.WHITE is written as -1, and startElement turns -1 back into white. The font goes in a
     * nested font element with name, style and size.
     */
    private static void salvaEtichetta(TransformerHandler th, EtichettaSchema em, PanelSchemaLinee prm) throws SAXException {
        if (em == null) {
            return;
        }
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "", "x", "CDATA", String.valueOf(em.coordinate.x));
        atts.addAttribute("", "", "y", "CDATA", String.valueOf(em.coordinate.y));
        atts.addAttribute("", "", "testo", "CDATA", String.valueOf(em.getTesto()));
        atts.addAttribute("", "", "angolo", "CDATA", String.valueOf(em.angolo));
        atts.addAttribute("", "", "foreground", "CDATA", String.valueOf(em.foregroundColor.getRGB()));
        atts.addAttribute("", "", "background", "CDATA", String.valueOf(em.backgroundColor.getRGB()));
        atts.addAttribute("", "", "mostraSfondo", "CDATA", String.valueOf(em.mostraSfondo));
        atts.addAttribute("", "", "mostraOmbra", "CDATA", String.valueOf(em.mostraOmbra));
        th.startElement("", "", "etichetta", atts);
        atts.clear();
        atts.addAttribute("", "", "name", "CDATA", String.valueOf(em.getFont().getName()));
        atts.addAttribute("", "", "style", "CDATA", String.valueOf(em.getFont().getStyle()));
        atts.addAttribute("", "", "size", "CDATA", String.valueOf(em.getFont().getSize()));
        th.startElement("", "", "font", atts);
        th.endElement("", "", "font");
        th.endElement("", "", "etichetta");
    }

    /**
     * Writes a localita element whose refLocalita is the locality's description under the current
     * code type, and records the id-to-description pair for salvaArco. The locality's label is
     * nested inside, so the loader attaches it to this locality rather than treating it as a free
     * label.
     */
    private static void salvaLocalita(TransformerHandler th, LocalitaSchema lm, PanelSchemaLinee prm) throws SAXException {
        if (lm == null) {
            return;
        }
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "", "x", "CDATA", String.valueOf(lm.getCoordinate().x));
        atts.addAttribute("", "", "y", "CDATA", String.valueOf(lm.getCoordinate().y));
        atts.addAttribute("", "", "angolo", "CDATA", String.valueOf(lm.getAngolo()));
        atts.addAttribute("", "", "angolo", "CDATA", String.valueOf(lm.getAngolo()));
        if (lm.dl.getDescrizione(prm.tipoCodice) != null) {
            mapRiferimentoLocalita.put(String.valueOf(lm.dl.idLocalita), lm.dl.getDescrizione(prm.tipoCodice));
        }
        atts.addAttribute("", "", "refLocalita", "CDATA", lm.dl.getDescrizione(prm.tipoCodice));
        th.startElement("", "", "localita", atts);
        atts.clear();
        salvaEtichetta(th, lm.getEtichetta(), prm);
        th.endElement("", "", "localita");
    }

    /**
     * Writes an empty linea element whose only attribute is the line's description under the
     * current code type.
     */
    private static void salvaLinea(TransformerHandler th, DatiLinea dl, PanelSchemaLinee prm) throws SAXException {
        if (dl.mappaDescrizioni.containsKey(prm.tipoCodice.getID())) { // TODO: attenzione: l'IF nasconde altre linee
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "refLinea", "CDATA", dl.mappaDescrizioni.get(prm.tipoCodice.getID()));
            th.startElement("", "", "linea", atts);
            th.endElement("", "", "linea");
        }
    }

    /**
     * Writes the line description, the progressive values of the departure and arrival DatiArco,
     * and the usoArco enum name. It then writes the two end-locality descriptions and one vertice
     * child per bend point, in list order.
     */
    private static void salvaArco(TransformerHandler th, ArcoSchema am, PanelSchemaLinee prm) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        DatiLinea dl = prm.mapLinee.get(am.arcoPartenza.idLinea);
        if (dl.mappaDescrizioni.containsKey(prm.tipoCodice.getID())) {
            atts.addAttribute("", "", "refLinea", "CDATA", dl.mappaDescrizioni.get(prm.tipoCodice.getID()));
        }
        atts.addAttribute("", "", "progressivo1", "CDATA", String.valueOf(am.arcoPartenza.progressivo));
        atts.addAttribute("", "", "progressivo2", "CDATA", String.valueOf(am.arcoArrivo.progressivo));
        atts.addAttribute("", "", "usoArco", "CDATA", am.arcoPartenza.usoArco.name());

        // Lookups use the locality id as text, the same key form that salvaLocalita stored.
        atts.addAttribute("", "", "refLocDa", "CDATA", mapRiferimentoLocalita.get(String.valueOf(am.arcoPartenza.idLocalitaProvenienza)));
        atts.addAttribute("", "", "refLocA", "CDATA", mapRiferimentoLocalita.get(String.valueOf(am.arcoArrivo.idLocalitaDestinazione)));

        th.startElement("", "", "arco", atts);

        for (ArcoSchema.VerticeArcoSchema vam : am.vertici) {
            atts.clear();
            atts.addAttribute("", "", "x", "CDATA", String.valueOf(vam.coordinate.x));
            atts.addAttribute("", "", "y", "CDATA", String.valueOf(vam.coordinate.y));
            th.startElement("", "", "vertice", atts);
            th.endElement("", "", "vertice");
        }
        th.endElement("", "", "arco");
    }

    /**
     * Returns one of the error codes. Even when errors were recorded, the panel's collections are
     * replaced by whatever could be resolved. The view is then re-centered and any messages are
     * shown in a ParserLog.
     */
    static int carica(File file, PanelSchemaLinee prm, InterfacciaOrario interfacciaOrario) {
        Serializzatore handler = new Serializzatore(prm.trenoBase.datiScenario.hashCodeScenario, interfacciaOrario);
        try {
            SAXParserFactory spfac = SAXParserFactory.newInstance();
            // niente entita' esterne nei file caricati
            spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spfac.newSAXParser();
            // These must be set before parse, because parse calls endDocument and
            // creaElementiPanel, which write into them.
            handler.prm = prm;
            handler.mapLocalitaCaricate = new HashMap<>();
            handler.setLineeCaricate = new HashSet<>();
            handler.listaEtichetteCaricate = new LinkedList<>();
            handler.mapArchiCaricati = new HashMap<>();
            sp.parse(file, handler);
            // If the code type was not recognized, creaElementiPanel returned early, and these
            // empty collections clear the panel.
            prm.mapLocalitaSchemaInserite = handler.mapLocalitaCaricate;
            prm.setLineeMesoInserite = handler.setLineeCaricate;
            prm.listaEtichetteMesoInserite = handler.listaEtichetteCaricate;
            prm.mapArchiMesoInseriti = handler.mapArchiCaricati;
            prm.centraSchermata();
            if (!handler.listaErrori.isEmpty()) {
                // CASE_INSENSITIVE_ORDER both sorts the messages and merges those that differ only
                // in case. The same unknown locality reported by several arcs is listed once.
                TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                ts.addAll(handler.listaErrori);
                ParserLog log = new ParserLog();
                for (String s : ts) {
                    log.addEvent(s);
                }
                log.setVisible(true);
                log.finish();
            }
            return handler.err;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A specific code recorded before the exception is kept; otherwise the result is
            // GENERIC_ERR. A missing or malformed numeric attribute, for example, ends up here via
            // parseInt or parseDouble.
            if (handler.err == NO_ERR) {
                handler.err = GENERIC_ERR;
            }
            return handler.err;
        }

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes
    ) throws SAXException {
        // Only raw values are recorded here; nothing is looked up until endDocument. Elements not
        // listed, such as data and treno, are ignored.
        switch (qName) {
            case "scenario":
                // A missing hash attribute compares as unequal. Parsing continues after a
                // mismatch, so the remaining content is still loaded.
                if (!this.hashCodeScenario.equals(attributes.getValue("hash"))) {
                    err = WRONG_SCENARIO_ERR;
                    listaErrori.add(prm.testi.getString("SchemaLinee.scenarioNonRiconosciuto"));
                }
                break;
            case "tipoCodice":
                descrTipoCodice = attributes.getValue("descrizione");
                break;
            case "localita":
                StrutturaLocalitaMeso slm = new StrutturaLocalitaMeso();
                slm.coordinate.x = Double.parseDouble(attributes.getValue("x"));
                slm.coordinate.y = Double.parseDouble(attributes.getValue("y"));
                slm.angolo = Double.parseDouble(attributes.getValue("angolo"));
                slm.refLocalita = attributes.getValue("refLocalita");
                listaLocalitaInserite.add(slm);
                ultimaLocalita = slm;
                break;
            case "linea":
                StrutturaLineaMeso slim = new StrutturaLineaMeso();
                slim.refLinea = attributes.getValue("refLinea");
                listaLineeInserite.add(slim);
                break;
            case "arco":
                StrutturaArcoMeso sam = new StrutturaArcoMeso();
                sam.refLinea = attributes.getValue("refLinea");
                sam.progressivo1 = Integer.parseInt(attributes.getValue("progressivo1"));
                sam.progressivo2 = Integer.parseInt(attributes.getValue("progressivo2"));
                sam.usoArco = attributes.getValue("usoArco");
                sam.refLocDa = attributes.getValue("refLocDa");
                sam.refLocA = attributes.getValue("refLocA");
                ultimoArco = sam;
                listaArchiInseriti.add(sam);
                // Creates the inner map the first time a usoArco value is seen.
                if (!mapArchiInseriti.containsKey(sam.usoArco)) {
                    mapArchiInseriti.put(sam.usoArco, new HashMap<>());
                }
                // Both ends are indexed. When progressivo1 equals progressivo2, the second put
                // simply overwrites the first.
                mapArchiInseriti.get(sam.usoArco).put(sam.progressivo1, sam);
                mapArchiInseriti.get(sam.usoArco).put(sam.progressivo2, sam);
                break;
            case "vertice":
                StrutturaVerticeMeso svm = new StrutturaVerticeMeso();
                svm.coordinate.x = Double.parseDouble(attributes.getValue("x"));
                svm.coordinate.y = Double.parseDouble(attributes.getValue("y"));
                // A vertice always belongs to the most recent arco in document order.
                ultimoArco.vertici.addLast(svm);
                break;
            case "etichetta":
                StrutturaEtichettaMeso sem = new StrutturaEtichettaMeso();
                sem.coordinate.x = Double.parseDouble(attributes.getValue("x"));
                sem.coordinate.y = Double.parseDouble(attributes.getValue("y"));
                sem.testo = attributes.getValue("testo");
                sem.angolo = Double.parseDouble(attributes.getValue("angolo"));
                sem.mostraOmbra = Boolean.parseBoolean(attributes.getValue("mostraOmbra"));
                sem.mostraSfondo = Boolean.parseBoolean(attributes.getValue("mostraSfondo"));
                // new Color(int) reads the low 24 bits as RGB, with alpha 255; for example, -65536
                // gives pure red.
                sem.foreground = new Color(Integer.parseInt(attributes.getValue("foreground")));
                sem.background = new Color(Integer.parseInt(attributes.getValue("background")));
                // Inside a localita element the label belongs to that locality; outside one it
                // goes to the free-label list.
                if (ultimaLocalita != null) {
                    ultimaLocalita.sem = sem;
                } else {
                    this.listaEtichetteInserite.add(sem);
                }
                ultimaEtichetta = sem;
                break;
            case "font":
                String name = attributes.getValue("name");
                int style = Integer.parseInt(attributes.getValue("style"));
                int size = Integer.parseInt(attributes.getValue("size"));
                // A font element applies to the label that precedes it.
                ultimaEtichetta.font = new Font(name, style, size);
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName
    ) throws SAXException {
        // le etichette fuori da una localita' sono etichette libere
        if ("localita".equals(qName)) {
            ultimaLocalita = null;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Runs only after the whole file has been read, because references can be resolved only
        // once every element has been collected.
        creaElementiPanel();
    }

    /**
     * Resolves the collected holders in a fixed order: code type, then localities, then lines,
     * then arcs, then free labels, and finally sets the view offset. Arcs need the loaded locality
     * map, so localities must come first. Each unresolved reference records a code and a message
     * and is then skipped.
     */
    private void creaElementiPanel() {
        // If several code types share the description, the last one found in the map wins.
        Integer idTipoCodice = null;
        for (DatiTipoCodice dtc : prm.mapTipiCodice.values()) {
            if (dtc.descrizioneCodice.equals(descrTipoCodice)) {
                idTipoCodice = dtc.idTipoCodice;
            }
        }
        // Without a code type no reference can be resolved, so nothing is built and the result
        // collections stay empty.
        if (idTipoCodice == null) {
            err = NO_TIPO_CODICE_ERR;
            listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.tipoCodiceNonRiconosciuto"), descrTipoCodice));
            return;
        }
        Map<StrutturaLocalitaMeso, LocalitaSchema> localitaDaInizializzare = new HashMap<>();
        for (StrutturaLocalitaMeso slm : listaLocalitaInserite) {
            DatiLocalita dl = recuperaLocalitaDaRefLocalita(idTipoCodice, slm.refLocalita);
            if (dl == null) {
                err = LOCALITA_NON_RICONOSCIUTA_ERR;
                listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.localitaNonRiconosciuta"), slm.refLocalita, descrTipoCodice));
            } else {
                // The isSTAJUN result decides whether the LocalitaSchema is set up at once. The
                // others are retried by the loop below.
                boolean inizializza = prm.isSTAJUN(dl);
                LocalitaSchema lm = new LocalitaSchema(prm, slm.coordinate, dl, inizializza);
                if (inizializza) {
                    lm.setAngolo(slm.angolo);
                    lm.getEtichetta().setAngolo(slm.sem.angolo);
                    lm.getEtichetta().setFont(slm.sem.font);
                    lm.getEtichetta().backgroundColor = slm.sem.background;
                    lm.getEtichetta().foregroundColor = slm.sem.foreground;
                    lm.getEtichetta().mostraOmbra = slm.sem.mostraOmbra;
                    lm.getEtichetta().mostraSfondo = slm.sem.mostraSfondo;
                    lm.getEtichetta().coordinate = slm.sem.coordinate;
                    mapLocalitaCaricate.put(dl.idLocalita, lm);
                } else {
                    localitaDaInizializzare.put(slm, lm);
                }
            }
        }
        // Repeats passes as long as each pass removes at least one entry; the null start forces
        // the first pass. For example, with 5 pending: the first pass sets up 3, and 2 < 5
        // continues; the second sets up none, and 2 < 2 stops. Those 2 stay out of
        // mapLocalitaCaricate.
        Integer localitaAncoraDaInizializzare = null;
        while (localitaAncoraDaInizializzare == null || localitaDaInizializzare.size() < localitaAncoraDaInizializzare) {
            localitaAncoraDaInizializzare = localitaDaInizializzare.size();
            Iterator<Map.Entry<StrutturaLocalitaMeso, LocalitaSchema>> it = localitaDaInizializzare.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<StrutturaLocalitaMeso, LocalitaSchema> e = it.next();
                StrutturaLocalitaMeso slm = e.getKey();
                LocalitaSchema lm = e.getValue();
                // An entry is kept only when lm.inizializza() returns true. It then gets its saved
                // angle and label style and moves to the result map.
                if (lm.inizializza()) {
                    lm.setAngolo(slm.angolo);
                    lm.getEtichetta().setAngolo(slm.sem.angolo);
                    lm.getEtichetta().setFont(slm.sem.font);
                    lm.getEtichetta().backgroundColor = slm.sem.background;
                    lm.getEtichetta().foregroundColor = slm.sem.foreground;
                    lm.getEtichetta().mostraOmbra = slm.sem.mostraOmbra;
                    lm.getEtichetta().mostraSfondo = slm.sem.mostraSfondo;
                    mapLocalitaCaricate.put(lm.dl.idLocalita, lm);
                    it.remove();
                }
            }
        }
        // The panel receives the localities before any arcs are built; ArcoSchema is also given
        // mapLocalitaCaricate directly.
        prm.mapLocalitaSchemaInserite = mapLocalitaCaricate;
        for (StrutturaLineaMeso slm : listaLineeInserite) {
            DatiLinea dl = recuperaLineaDaRefLinea(idTipoCodice, slm.refLinea);
            if (dl == null) {
                err = LINEA_NON_RICONOSCIUTA_ERR;
                listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.lineaNonRiconosciuta"), slm.refLinea, descrTipoCodice));
            } else {
                setLineeCaricate.add(dl.getID());
            }
        }
        // For each arc: resolve its line, pick the arc list by usoArco, then find the departure
        // arc leaving refLocDa's locality and the arrival arc entering refLocA's locality. A
        // progressive mismatch records LINEA_MODIFICATA_ERR, but the matched arc is still used.
        for (StrutturaArcoMeso sam : listaArchiInseriti) {
            DatiLinea dl = recuperaLineaDaRefLinea(idTipoCodice, sam.refLinea);
            if (dl == null) {
                err = LINEA_NON_RICONOSCIUTA_ERR;
                listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.lineaNonRiconosciuta"), sam.refLinea, descrTipoCodice));
            } else {
                LinkedList<DatiArco> listaDatiArco = null;
                // DN and DC read mapLineaListaArchiAndata; IN and IC read
                // mapLineaListaArchiRitorno.
                switch (sam.usoArco) {
                    case "DN":
                    case "DC":
                        listaDatiArco = prm.mapLineaListaArchiAndata.get(dl.getID());
                        break;
                    case "IN":
                    case "IC":
                        listaDatiArco = prm.mapLineaListaArchiRitorno.get(dl.getID());
                        break;
                }
                DatiArco daPartenza = null;
                DatiArco daArrivo = null;
                // Both references are resolved and checked with isSTAJUN on every iteration. An
                // unusable reference therefore adds one message per DatiArco in the list, and the
                // TreeSet in carica merges those repeats.
                for (DatiArco da : listaDatiArco) {
                    DatiLocalita dlDa = recuperaLocalitaDaRefLocalita(idTipoCodice, sam.refLocDa);
                    DatiLocalita dlA = recuperaLocalitaDaRefLocalita(idTipoCodice, sam.refLocA);
                    if (dlDa == null || !(prm.isSTAJUN(dlDa))) {
                        err = LOCALITA_NON_RICONOSCIUTA_ERR;
                        listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.localitaNonRiconosciuta"), sam.refLocDa, descrTipoCodice));
                    } else if (dlA == null || !(prm.isSTAJUN(dlA))) {
                        err = LOCALITA_NON_RICONOSCIUTA_ERR;
                        listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.localitaNonRiconosciuta"), sam.refLocA, descrTipoCodice));
                    } else if (da.idLocalitaProvenienza == dlDa.idLocalita) {
                        daPartenza = da;
                        if (da.progressivo.intValue() != sam.progressivo1) {
                            err = LINEA_MODIFICATA_ERR;
                            listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.lineaModificata"), sam.refLinea));
                        }
                        break;
                    }
                }
                for (DatiArco da : listaDatiArco) {
                    DatiLocalita dlDa = recuperaLocalitaDaRefLocalita(idTipoCodice, sam.refLocDa);
                    DatiLocalita dlA = recuperaLocalitaDaRefLocalita(idTipoCodice, sam.refLocA);
                    if (dlDa == null || !(prm.isSTAJUN(dlDa))) {
                        err = LOCALITA_NON_RICONOSCIUTA_ERR;
                        listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.localitaNonRiconosciuta"), sam.refLocDa, descrTipoCodice));
                    } else if (dlA == null || !(prm.isSTAJUN(dlA))) {
                        err = LOCALITA_NON_RICONOSCIUTA_ERR;
                        listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.localitaNonRiconosciuta"), sam.refLocA, descrTipoCodice));

                    } else if (da.idLocalitaDestinazione == dlA.idLocalita) {
                        daArrivo = da;
                        if (da.progressivo.intValue() != sam.progressivo2) {
                            err = LINEA_MODIFICATA_ERR;
                            listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.lineaModificata"), sam.refLinea));
                        }
                        break;
                    }
                }
                // If either end was not found, the arc is not built and the line is reported as
                // changed.
                if (daPartenza != null && daArrivo != null) {
                    // The last argument is the span between the saved progressives; for example,
                    // 12 and 15 give 3.
                    ArcoSchema am = new ArcoSchema(prm, daPartenza, daArrivo, mapLocalitaCaricate, Math.abs(sam.progressivo2 - sam.progressivo1));
                    // Clearing first makes the saved bend points replace any vertices the
                    // constructor created, and aggiorna runs only after they are all in place.
                    am.vertici.clear();
                    for (StrutturaVerticeMeso svm : sam.vertici) {
                        ArcoSchema.VerticeArcoSchema vem = new ArcoSchema.VerticeArcoSchema(am, svm.coordinate);
                        am.vertici.addLast(vem);
                    }
                    am.aggiorna();
                    // Stored under both arc ids, matching how mapArchiMesoInseriti is keyed when
                    // saving.
                    mapArchiCaricati.put(daPartenza.idArco, am);
                    mapArchiCaricati.put(daArrivo.idArco, am);
                } else {
                    err = LINEA_MODIFICATA_ERR;
                    listaErrori.add(MessageFormat.format(prm.testi.getString("SchemaLinee.lineaModificata"), sam.refLinea));
                }
            }
        }
        // Free labels need no reference lookups and are rebuilt directly from the parsed values.
        for (StrutturaEtichettaMeso sem : listaEtichetteInserite) {
            EtichettaSchema em = new EtichettaSchema(prm, sem.coordinate, sem.testo);
            em.setFont(sem.font);
            em.backgroundColor = sem.background;
            em.foregroundColor = sem.foreground;
            em.mostraOmbra = sem.mostraOmbra;
            em.mostraSfondo = sem.mostraSfondo;
            em.angolo = sem.angolo;
            listaEtichetteCaricate.add(em);
        }
        // The view offset becomes the smallest x and the smallest y over the loaded localities,
        // and zoom resets to 1.0. For example, localities at (40,10) and (5,70) give an offset of
        // (5,10). With no localities, the offset is (0,0).
        Double minX = null;
        Double minY = null;
        Double maxX = null;
        Double maxY = null;
        for (LocalitaSchema lm : mapLocalitaCaricate.values()) {
            Point2D.Double c = lm.getCoordinate();
            if (minX == null) {
                minX = c.x;
            } else {
                minX = Math.min(minX, c.x);
            }
            if (minY == null) {
                minY = c.y;
            } else {
                minY = Math.min(minY, c.y);
            }
            if (maxX == null) {
                maxX = c.x;
            } else {
                maxX = Math.max(maxX, c.x);
            }
            if (maxY == null) {
                maxY = c.y;
            } else {
                maxY = Math.max(maxY, c.y);
            }
        }
        if (minX == null) {
            minX = 0.0;
        }
        if (minY == null) {
            minY = 0.0;
        }
        if (maxX == null) {
            maxX = new Double(prm.getWidth());
        }
        if (maxY == null) {
            maxY = new Double(prm.getHeight());
        }
        prm.offset.x = minX;
        prm.offset.y = minY;
        prm.zoom = 1.0;
    }

    /**
     * Scans every infrastructure locality in turn. Returns the first whose description for the
     * given code type equals ref, or null if none does. A null ref never matches, because
     * equals(null) is false.
     */
    private DatiLocalita recuperaLocalitaDaRefLocalita(int idTipoCodice, String ref) {
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            if (dl.mappaDescrizioni.containsKey(idTipoCodice)) {
                if (dl.mappaDescrizioni.get(idTipoCodice).equals(ref)) {
                    return dl;
                }
            }
        }
        return null;
    }

    /**
     * Works like recuperaLocalitaDaRefLocalita, but over the panel's mapLinee.
     */
    private DatiLinea recuperaLineaDaRefLinea(int idTipoCodice, String ref) {
        for (DatiLinea dl : prm.mapLinee.values()) {
            if (dl.mappaDescrizioni.containsKey(idTipoCodice)) {
                if (dl.mappaDescrizioni.get(idTipoCodice).equals(ref)) {
                    return dl;
                }
            }
        }
        return null;
    }

    /**
     * Parsed localita element. sem stays null when the element had no nested etichetta.
     */
    private class StrutturaLocalitaMeso {

        StrutturaEtichettaMeso sem;
        Point2D.Double coordinate = new Point2D.Double();
        double angolo;
        String refLocalita;
    }

    private class StrutturaLineaMeso {

        String refLinea;
    }

    /**
     * Parsed arco element. Its references are kept as text until creaElementiPanel resolves them,
     * and vertici follow document order.
     */
    private class StrutturaArcoMeso {

        String refLinea;
        int progressivo1;
        int progressivo2;
        String usoArco;
        String refLocDa;
        String refLocA;

        LinkedList<StrutturaVerticeMeso> vertici = new LinkedList<>();
    }

    private class StrutturaVerticeMeso {

        Point2D.Double coordinate = new Point2D.Double();
    }

    /**
     * Parsed etichetta element. font stays null unless a font element follows it.
     */
    private class StrutturaEtichettaMeso {

        Point2D.Double coordinate = new Point2D.Double();
        String testo;
        double angolo;
        Color foreground;
        Color background;
        boolean mostraOmbra;
        boolean mostraSfondo;
        Font font;
    }
}
