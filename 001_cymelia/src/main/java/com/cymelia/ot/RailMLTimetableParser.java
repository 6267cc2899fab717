/*
 * Reads train timetables into the application's timetable store, from RailML 1.00 XML files
 * through parse and from tab-separated text files through parseTesto. In the XML path, planned
 * trains become theoretical trains and calculated trains become recorded deviations against them.
 * The constructor loads localized messages, builds lookup maps from category descriptions and
 * location names to numeric IDs, and opens the store through InterfacciaFile; every parse path
 * resolves names through those maps and writes through that store. Calculated trains are matched
 * by number to theoretical trains already in the store, so their planned counterparts must be
 * loaded first. chiudiFile runs last to close the log window and save the store, and threadParse
 * runs parse on a background thread whose end hasFinished reports.
 */
package com.cymelia.ot;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.interfacciaFile.IDTrenoFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.TrenoTeoricoPercorso;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance keeps the day numbering in giornate across calls, so several calculated files
 * parsed in turn share one sequence of day indices.
 */
public class RailMLTimetableParser {

    /**
     * Message window, created lazily by whichever of threadParse, parse or parseTesto runs first
     * and then reused; chiudiFile closes it.
     */
    private ParserLog log;
    private ResourceBundle testi;
    /**
     * Volatile because the parsing thread writes it while another thread polls it through
     * hasFinished; it starts true, so an instance that never parsed reports finished.
     */
    private volatile boolean finished;
    /**
     * Store that receives trains and deviations; null when the constructor got no file or returned
     * early, and circolato100 checks for null before using it.
     */
    private InterfacciaFile interfacciaFile;
    
    private SimpleDateFormat dayFormatter;
    /**
     * Tried first for each time value.
     */
    private MyTimeFormat timeFormatter1;
    /**
     * Fallback used when a value does not match the format with fractional seconds.
     */
    private MyTimeFormat timeFormatter2;
    
    /**
     * Category description, in the chosen code type, mapped to category ID; filled in the
     * constructor and read with a train's kind attribute.
     */
    private Map<String, Integer> mapClassificaTreni;
    /**
     * Location name mapped to location ID, used for posID attributes and the second text column; a
     * name with no entry marks an unknown location.
     */
    private Map<String, Integer> mapLocalitaXML;
    /**
     * Smallest category ID, used when a planned train has no known kind and for every train read
     * from text files.
     */
    public int classificaDefault;
    
    /**
     * Day index per (file, date) pair; insertion order is kept so printGiornate lists days in the
     * order they were assigned.
     */
    private final Map<DayKey, Integer> giornate = new LinkedHashMap<>();
    /**
     * Next day index to hand out; starts at 0 and grows by one for each new pair.
     */
    private int giornataCorrente;

    /**
     * Ends the whole process with System.exit(0) when the message bundle is missing or its
     * VersioneProgramma differs from the running program version, so a parser is only built with
     * matching texts.
     */
    public RailMLTimetableParser(TrenoBase tb, DBConnector con, InterfacciaOrario io, File f, IDatiTipoCodice tipoCodice) {
        finished = true;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } catch (MissingResourceException ex) {
            System.exit(0);
        }
        
        // Descriptions are the keys, so two categories with the same description keep only the ID
        // put last.
        mapClassificaTreni = new HashMap<>();
        for (IDatiCategoriaTreno dct: io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()){
            mapClassificaTreni.put(dct.getDescrizione(tipoCodice),dct.getID());
        }
        // With no categories the constructor returns here, before the location map, time formats
        // and store are set up.
        if (mapClassificaTreni.isEmpty()) return;
        LinkedList<Integer> temp = new LinkedList<>(mapClassificaTreni.values());
        Collections.sort(temp);
        // Sorting ascending puts the smallest ID first; for IDs 7, 2 and 5 the default becomes 2.
        classificaDefault = temp.getFirst();
        
        mapLocalitaXML = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        
        dayFormatter = new SimpleDateFormat("yyyy-MM-dd");
        timeFormatter1 = new MyTimeFormat("HH:mm:ss.S");
        timeFormatter2 = new MyTimeFormat("HH:mm:ss");
        if (f != null) interfacciaFile = InterfacciaFile.createNew(f, io, false);
    }
    
    
    /**
     * Returns at once; the caller polls hasFinished to learn when the background parse has ended.
     * The log window is made here, on the calling thread, so the parse thread finds it already
     * set.
     */
    public void threadParse(String fileName, boolean orario, boolean circolato){
        finished = false;
        String fn = fileName;
        boolean or = orario;
        boolean cir = circolato;
        if (log == null){
            log = new ParserLog();
            log.setVisible(true);
        }
        // The copies in final locals let the anonymous thread read the arguments. finished is set
        // to true only when this thread is done, whichever way parse ends.
        Thread rmlParse = new Thread("Parsing thread") {
            @Override
            public void run() {
                try {
                    RailMLTimetableParser.this.parse(fn, or, cir);
                } finally {
                    finished = true;
                }
            }
        };
        rmlParse.start();
    }
    
    public boolean hasFinished(){
        return finished;
    }
    
    /**
     * Call after all parsing, so the saved store holds every parsed train and deviation.
     */
    public void chiudiFile(){
        if (log != null) log.finish();
        if (interfacciaFile != null) interfacciaFile.salvaFile();
    }
    
    /**
     * Writes a header and one semicolon-separated row per (file, date) pair with the index
     * assigned in circolato100; several calculated trains from one file on the same date share a
     * single row.
     */
    public void printGiornate(PrintWriter writer) {
        writer.println("fileName;date;dayIndex");
        for(Map.Entry<DayKey,Integer> entry : giornate.entrySet()) {
            writer.println(entry.getKey().nomeFile + ";" + entry.getKey().data + ";" + entry.getValue());
        }
    }   
    
    
    /**
     * Runs on the caller's thread unless started through threadParse. It sets finished at its
     * normal end and on a missing file; the other early returns leave finished as it was, which
     * threadParse covers with its finally block.
     */
    public void parse(String fileName, boolean orario, boolean circolato) {
        
        if (log == null){
            log = new ParserLog();
            log.setVisible(true);
        }
        
        log.addEvent(MessageFormat.format(testi.getString("TimetableParser.caricando"),fileName));
        try {
            File f = new File(fileName);
            // A missing file ends parsing with no message beyond the loading one.
            if (!f.exists()) {
                finished = true;
                return;
            }

            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            // Le entità esterne non vengono risolte
            fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fact.setExpandEntityReferences(false);
            DocumentBuilder builder;

            builder = fact.newDocumentBuilder();
            Document doc = builder.parse(f);

            Node node = doc.getDocumentElement();

            String root = node.getNodeName();

            if (!root.equals("railml")) {
                log.addEvent(testi.getString("TimetableParser.fileNonValido"));
                return;
            }
            NodeList nl = node.getChildNodes();
            Node node2 = null;
            // Picks the first direct child named timetable; node2 is reset after each miss, so it
            // is null when none matches.
            for (int i = 0; i < nl.getLength(); i++) {
                node2 = nl.item(i);
                if (node2.getNodeName().equals("timetable")) {
                    break;
                }
                node2 = null;
            }
            if (node2 == null) {
                return;
            }

            NamedNodeMap attr = node2.getAttributes();
            Node node3 = attr.getNamedItem("version");
            String version = "";
            if (node3 == null) {
                return;
            }
            version = node3.getNodeValue();
            // Only version "1.00" is read; any other version reaches the normal end with nothing
            // added and no message.
            if (version.equals("1.00")) {
                nl = node2.getChildNodes();
                boolean esistenzaCircolato = false;
                NodeList timetableNL = node2.getChildNodes();
                for (int i = 0; i < timetableNL.getLength(); i++) {
                    Node timetableNode = timetableNL.item(i);
                    if (timetableNode.getNodeName().equals("train")) {
                        // The type attribute picks the handler. Planned trains go to nuovoTreno100
                        // only when orario is set, and calculated ones go to circolato100 only
                        // when circolato is set; other types are skipped. A calculated train can
                        // match planned trains added earlier, including ones earlier in this same
                        // loop.
                        if (timetableNode.getAttributes().getNamedItem("type").getNodeValue().equals("planned") && orario) {
                            nuovoTreno100(timetableNode);
                        }
                        if (timetableNode.getAttributes().getNamedItem("type").getNodeValue().equals("calculated") && circolato) {
                            circolato100(timetableNode,fileName);
                            esistenzaCircolato = true;
                        }
                    }
                }
                // Logged whenever no calculated train was handled, which includes every call with
                // circolato false.
                if (!esistenzaCircolato) log.addEvent(MessageFormat.format(testi.getString("TimetableParser.fileSenzaCircolato"), fileName));
            }
        } catch (FileNotFoundException ex) {
            // Errors go to the "mainLogger" logger with no entry in the log window; finished is
            // still set below.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (DOMException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        finished = true;
    }

    /**
     * Builds one theoretical train from a planned train element and adds it to the store. The
     * number comes from trainID, the category from kind through mapClassificaTreni, and each entry
     * child becomes a passage. dcn is declared outside the try so that error messages can name the
     * train once its number is read.
     */
    private void nuovoTreno100(Node treno) {

        DatiCambioNumero dcn = new DatiCambioNumero();
        try {
            NamedNodeMap trainAttributes = treno.getAttributes();
            DatiTrenoSingolo datiTreno = new DatiTrenoSingolo();
            datiTreno.attivo = true;
            // The train number applies from passage 1 onward.
            dcn.daPassaggio = 1;
            dcn.numero = trainAttributes.getNamedItem("trainID").getNodeValue();
            datiTreno.cambiNumero.add(dcn);
            datiTreno.idCategoria = 0;
            Integer idClassifica;
            // Without a kind attribute the default ID is used directly, so it passes the null
            // check below and is still tested against zero.
            if (trainAttributes.getNamedItem("kind") == null){
                log.addEvent(MessageFormat.format(testi.getString("TimetableParser.erroreCategoria"),dcn.numero));
                idClassifica = classificaDefault;
            } else {
                String classifica = trainAttributes.getNamedItem("kind").getNodeValue();
                idClassifica = mapClassificaTreni.get(classifica);
            }
            // A kind not in the map falls back to the default and is logged; unlike the branch
            // below, this value is not tested for being positive.
            if (idClassifica==null) {
                datiTreno.idCategoria = classificaDefault;
                log.addEvent(MessageFormat.format(testi.getString("TimetableParser.categoriaNonNota"),dcn.numero));
            }
            else {
                datiTreno.idCategoria = idClassifica;
                // A non-positive category ID drops the whole train, and nothing is added to the
                // store.
                if (datiTreno.idCategoria<=0){
                    log.addEvent(MessageFormat.format(testi.getString("TimetableParser.categoriaZero"),dcn.numero));
                    return;
                }
                
            }
            if (trainAttributes.getNamedItem("description") != null){
                datiTreno.nome = trainAttributes.getNamedItem("description").getNodeValue();
            }
            
            // Composition ID of the first entry that has one; once it is set, later entries are
            // not searched.
            String primaComposizione = null;
            
            NodeList nl = treno.getChildNodes();
            
            // The child at index 1, not a child found by name, is taken as the container of entry
            // elements; if there is none, the NullPointerException catch below drops the train.
            Node timeTableEntries = nl.item(1);
            NodeList entries = timeTableEntries.getChildNodes();
            LinkedList<TrenoTeoricoPercorso> passaggi = new LinkedList<>();
            // Counts only the passages that are kept, so numbers stay consecutive from 1 even when
            // unknown locations are skipped.
            int numeroPassaggio = 0;
            for (int i=0; i<entries.getLength(); i++){
                if (entries.item(i).getNodeName().equals("entry")){
                    Node entry = entries.item(i);
                    if (primaComposizione==null){
                        NodeList entryNL = entry.getChildNodes();
                        for (int h=0; h<entryNL.getLength(); h++){
                            if (entryNL.item(h).getNodeName().equals("composition")){
                                Node composition = entryNL.item(h);
                                // A composition without compID is ignored, leaving
                                // primaComposizione null so that the next composition or entry is
                                // tried.
                                try {
                                    primaComposizione = composition.getAttributes().getNamedItem("compID").getNodeValue();
                                } catch (Exception e){
                                }
                            }
                        }
                    }
                    NamedNodeMap entryAttributes = entry.getAttributes();
                    // posID is trimmed here before the lookup; circolato100 looks it up untrimmed.
                    String posID = entryAttributes.getNamedItem("posID").getNodeValue().trim();
                    Integer idLocalita = mapLocalitaXML.get(posID);
                    
                    String departure = null;
                    // A missing day attribute means day offset 0.
                    String depDay = "0";
                    if (entryAttributes.getNamedItem("departure") != null) departure = entryAttributes.getNamedItem("departure").getNodeValue();
                    if (entryAttributes.getNamedItem("departureDay") != null) depDay = entryAttributes.getNamedItem("departureDay").getNodeValue();
                    
                    String arrival = null;
                    String arrDay = "0";
                    if (entryAttributes.getNamedItem("arrival") != null) arrival = entryAttributes.getNamedItem("arrival").getNodeValue();
                    if (entryAttributes.getNamedItem("arrivalDay") != null) arrDay = entryAttributes.getNamedItem("arrivalDay").getNodeValue();
                    
                    String type = entryAttributes.getNamedItem("type").getNodeValue();
                    
                    // Order matters: stop sets FERMATA, then a stop with no departure is
                    // overridden to ARRIVO. pass gives TRANSITO, begin gives PARTENZA, and any
                    // other type leaves the value null.
                    TipoPassaggio tipoFermata = null;
                    if (type.equals("pass")) tipoFermata = TipoPassaggio.TRANSITO;
                    if (type.equals("stop")) tipoFermata = TipoPassaggio.FERMATA;
                    if ((departure == null) && (type.equals("stop"))) tipoFermata = TipoPassaggio.ARRIVO;
                    if (type.equals("begin")) tipoFermata = TipoPassaggio.PARTENZA;

                    // A pass carries one time. Whichever of departure and arrival is present is
                    // copied to the other, preferring departure, so both fields hold the same
                    // value.
                    if (type.equals("pass")){
                        if (departure != null) arrival = departure;
                        else if (arrival != null) departure = arrival;
                    }
                    
                    TrenoTeoricoPercorso transito = new TrenoTeoricoPercorso();
                    if (idLocalita==null) transito.idLocalita = 0;
                    else transito.idLocalita = idLocalita;
                    transito.tipoPassaggio = tipoFermata;
                    
                    try {
                        //Per prima cosa provo con il formato più lungo. Se non va, provo con quello più corto
                        if (arrival!=null) transito.oraArrivo = timeFormatter1.parse(arrival);
                        if (departure!=null) transito.oraPartenza = timeFormatter1.parse(departure);
                    } catch (ParseException ex1) {
                        // If either present value fails the long format, both are parsed again
                        // with the short one; a failure there prints the stack trace, and the
                        // remaining values keep whatever they held.
                        try {
                            if (arrival!=null) transito.oraArrivo = timeFormatter2.parse(arrival);
                            if (departure!=null) transito.oraPartenza = timeFormatter2.parse(departure);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                    }
                    
                    // A non-numeric arrival day skips both assignments, while a bad departure day
                    // keeps the arrival day already set.
                    try {
                        transito.giornataArrivo = Integer.parseInt(arrDay);
                        transito.giornataPartenza = Integer.parseInt(depDay);
                    } catch (NumberFormatException ex){
                        //non faccio niente
                    }

                    // An entry with neither time is logged but is still kept if its location is
                    // known.
                    if ((arrival == null)&&(departure == null)){
                        log.addEvent(MessageFormat.format(testi.getString("TimetableParser.errorePassaggio"),datiTreno.cambiNumero.getFirst().numero,posID));
                    }
                    
                    //Si aggiungono solo i passaggi in località note, gli altri vengono segnalati come errore
                    if (transito.idLocalita != 0){ 
                        numeroPassaggio++;
                        transito.passaggio = numeroPassaggio;
                        passaggi.addLast(transito);
                    } else {
                        log.addEvent(MessageFormat.format(testi.getString("TimetableParser.erroreLocalita"), posID));
                    }
                    
                }
            }
            // aggiungiTreno returns whether the store took the train; false is logged with the
            // train number.
            boolean inserito = interfacciaFile.aggiungiTreno(datiTreno, primaComposizione, passaggi);
            if (!inserito) log.addEvent(MessageFormat.format(testi.getString("TimetableParser.erroreGenerico"), dcn.numero));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            log.addEvent(MessageFormat.format(testi.getString("TimetableParser.erroreGenerico"), dcn.numero));
        } catch (DOMException ex) {
            ex.printStackTrace();
            log.addEvent(MessageFormat.format(testi.getString("TimetableParser.erroreGenerico"), dcn.numero));
        } catch (NullPointerException ex){
            ex.printStackTrace();
            log.addEvent(MessageFormat.format(testi.getString("TimetableParser.erroreGenerico"), dcn.numero));
        }

    }

    /**
     * Compares one calculated train's times with the theoretical train of the same number and
     * records the differences for a day index. For each entry, the location gives the passage of
     * the theoretical train, and the arrival and the departure each yield a separate deviation.
     */
    private void circolato100(Node treno, String nomeFile) {
        
        String numeroTreno = null;
        
        try {
            NamedNodeMap trainAttributes = treno.getAttributes();

            numeroTreno = trainAttributes.getNamedItem("trainID").getNodeValue();

            // The first ten characters of dataDateTime, the length of a yyyy-MM-dd date, form the
            // day; the time part is dropped, so all trains of one file on one date share an index.
            String date = trainAttributes.getNamedItem("dataDateTime").getNodeValue().substring(0,10);
            DayKey dayKey = new DayKey(nomeFile, date);
            // The first new (file, date) pair gets 0 and the next new one gets 1; a repeated pair
            // returns its stored index without advancing giornataCorrente.
            int giornata = giornate.computeIfAbsent(dayKey, k -> giornataCorrente++);
            log.addEvent(String.format("File %s, date %s: day %d", nomeFile, date, giornata));

            NodeList nl = treno.getChildNodes();
            // Same index-1 child layout as in nuovoTreno100.
            Node timeTableEntries = nl.item(1);
            NodeList entries = timeTableEntries.getChildNodes();
            for (int i = 0; i < entries.getLength(); i++) {
                if (entries.item(i).getNodeName().equals("entry")) {
                    NamedNodeMap entryAttributes = entries.item(i).getAttributes();
                    String posID = entryAttributes.getNamedItem("posID").getNodeValue();
                    Integer idLocalita = mapLocalitaXML.get(posID);
                    
                    
                    String departure = null;
                    String depDay = "0";
                    if (entryAttributes.getNamedItem("departure") != null) {
                        departure = entryAttributes.getNamedItem("departure").getNodeValue();
                    }
                    if (entryAttributes.getNamedItem("departureDay") != null) {
                        depDay = entryAttributes.getNamedItem("departureDay").getNodeValue();
                    }

                    String arrival = null;
                    String arrDay = "0";
                    if (entryAttributes.getNamedItem("arrival") != null) {
                        arrival = entryAttributes.getNamedItem("arrival").getNodeValue();
                    }
                    if (entryAttributes.getNamedItem("arrivalDay") != null) {
                        arrDay = entryAttributes.getNamedItem("arrivalDay").getNodeValue();
                    }
                    
                    String type = entryAttributes.getNamedItem("type").getNodeValue();
                    
                    
                    // For a pass, the arrival and its day are replaced by the departure's, even
                    // when the departure is absent, so both deviations use the same time.
                    if (type.equals("pass")){
                        arrival = departure;
                        arrDay = depDay;
                    }
                    
                    Integer arrivo = null;
                    Integer partenza = null;
                    
                    try {
                        //Per prima cosa provo con il formato più lungo. Se non va, provo con quello più corto
                        if (arrival!=null) arrivo = timeFormatter1.parse(arrival);
                        if (departure!=null) partenza = timeFormatter1.parse(departure);
                    } catch (ParseException ex1) {
                        try {
                            if (arrival!=null) arrivo = timeFormatter2.parse(arrival);
                            if (departure!=null) partenza = timeFormatter2.parse(departure);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                    }
                    
                    int giornataArrivo = 0;
                    int giornataPartenza = 0;
                    
                    try {
                        giornataArrivo = Integer.parseInt(arrDay);
                        giornataPartenza = Integer.parseInt(depDay);
                    } catch (NumberFormatException ex){
                        //non faccio niente
                    }
                    
                    // With no store open, entries are skipped without a message.
                    if (interfacciaFile != null) {
                        // The lookup runs again for every entry, so a number with no theoretical
                        // train logs mancanzaTeorico once per entry.
                        IDTrenoFile idTreno = interfacciaFile.leggiIDTrenoDaNumero(numeroTreno);
                        if (idTreno != null) {
                            if (idLocalita != null) {
                                // Finds the theoretical passage at this location; a result of 0 or
                                // less means there is none, and the entry is skipped silently.
                                int passaggio = interfacciaFile.leggiPassaggio(idTreno, idLocalita, 1);
                                if (passaggio > 0) {
                                    Integer orario = interfacciaFile.leggiOrarioTrenoLordo(idTreno, passaggio, true);
                                    if (orario != null && arrivo != null) {
                                        // The day offset is scaled by 86400 before the scheduled
                                        // time is subtracted, so values are handled as seconds: an
                                        // arrival of 300 on day 1 against a scheduled 86100 gives
                                        // 300+86400-86100 = 600.
                                        int deviazione = arrivo+86400*giornataArrivo-orario;
                                        interfacciaFile.aggiungiOccorrenzaCircolato(idTreno, giornata, passaggio, true, deviazione);
                                    }
                                    // The same passage is read again with false, for the departure
                                    // side, and its deviation is stored independently of the
                                    // arrival one.
                                    orario = interfacciaFile.leggiOrarioTrenoLordo(idTreno, passaggio, false);
                                    if (orario != null && partenza != null) {
                                        int deviazione = partenza+86400*giornataPartenza-orario;
                                        interfacciaFile.aggiungiOccorrenzaCircolato(idTreno, giornata, passaggio, false, deviazione);
                                    }
                                }
                            } else {
                                log.addEvent(MessageFormat.format(testi.getString("TimetableParser.erroreLocalita"), posID));
                            }
                        } else {
                            log.addEvent(MessageFormat.format(testi.getString("TimetableParser.mancanzaTeorico"), numeroTreno));
                        }
                    }
                }
            }

        } catch (NullPointerException ex) {
            // Only NullPointerException is caught, so a missing trainID, dataDateTime, entry
            // container or required attribute drops the rest of this train with one logged
            // message.
            ex.printStackTrace();
            log.addEvent(MessageFormat.format(testi.getString("TimetableParser.erroreGenerico"), numeroTreno));
        }
        
    }
    
    
    
    /**
     * Reads trains from a tab-separated text file where consecutive lines with the same
     * first-column number form one train; column 2 holds the location name, column 8 the arrival
     * and column 10 the departure. Returns false for a missing file or a read error, and true
     * otherwise, even when no train was added.
     */
    public boolean parseTesto(String fileName){
        
        if (log == null){
            log = new ParserLog();
            log.setVisible(true);
        }
        
        log.addEvent(MessageFormat.format(testi.getString("TimetableParser.caricando"),fileName));
        try {
            File f = new File(fileName);
            if (!f.exists()) {
                return false;
            }

            // Empty until the first data line, which the flush check below relies on so that
            // nothing is flushed before a train exists.
            String numeroTreno = "";
            DatiTrenoSingolo datiTreno = null;
            LinkedList<TrenoTeoricoPercorso> passaggi = null;
            int numeroPassaggio = 0;
            
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                //Se la riga inizia con questa stringa o è troppo corta, la salto
                if (line.startsWith("//")) continue;
                // Header, note and indented lines are skipped by their prefix.
                if (line.startsWith("Actual")) continue;
                if (line.startsWith("Course")) continue;
                if (line.startsWith("\t")) continue;
                // Lines shorter than ten characters are skipped; a longer line with fewer than ten
                // columns is skipped too.
                if (line.length()<10) continue;
                // Fields are split on single tabs, so an empty field between two tabs still counts
                // as a column.
                String[] l = line.split("\t");
                if (l.length<10) continue;
                String n = l[0].trim();
                // A blank train number skips the line.
                if (n.isEmpty()) continue;
                
                //Nuovo treno
                if (!n.equals(numeroTreno)){
                    
                    //Inserisco il treno precedente
                    if ((!numeroTreno.isEmpty())&&(passaggi.size()>1)){
                        // Reached only for trains with more than one passage; the first passage
                        // becomes PARTENZA and the last ARRIVO, overriding the type set per line.
                        passaggi.getFirst().tipoPassaggio = TipoPassaggio.PARTENZA;
                        passaggi.getLast().tipoPassaggio = TipoPassaggio.ARRIVO;
                        interfacciaFile.aggiungiTreno(datiTreno, null, passaggi);
                    }
                    
                    
                    //Creo il nuovo treno
                    numeroTreno = n;

                    // A number seen again after a different one starts a new train rather than
                    // extending the earlier one.
                    passaggi = new LinkedList<>();
                    datiTreno = new DatiTrenoSingolo();
                    datiTreno.attivo = true;
                    DatiCambioNumero dcn = new DatiCambioNumero();
                    dcn.daPassaggio = 1;
                    dcn.numero = numeroTreno;
                    datiTreno.cambiNumero.add(dcn);
                    datiTreno.idCategoria = classificaDefault;
                    
                    // Passage numbers restart at 1 for each train.
                    numeroPassaggio = 1;
                    
                }
                
                TrenoTeoricoPercorso ttp = new TrenoTeoricoPercorso();
                // Unknown locations are kept here with ID 0, while nuovoTreno100 drops them.
                Integer idLocalita = mapLocalitaXML.get(l[1].trim());
                //Se non ho un id associato alla stazione, uso id=0
                if (idLocalita == null) ttp.idLocalita = 0;
                else ttp.idLocalita = idLocalita;
                
                try {
                    // Times are parsed as floats and rounded, so "3600.6" gives 3601. A negative
                    // value means no time and becomes null, and any other value is reduced modulo
                    // 864000, so 864100 becomes 100; a non-numeric field leaves the time unset.
                    ttp.oraArrivo = Math.round(Float.parseFloat(l[7]));
                    if (ttp.oraArrivo < 0) ttp.oraArrivo = null;
                    else ttp.oraArrivo = ttp.oraArrivo%864000;
                } catch (NumberFormatException ex){}
                try {
                    ttp.oraPartenza = Math.round(Float.parseFloat(l[9]));
                    if (ttp.oraPartenza < 0) ttp.oraPartenza = null;
                    else ttp.oraPartenza = ttp.oraPartenza%864000;
                    
                } catch (NumberFormatException ex){}
                
                // A passage is a stop only when both times exist and differ; equal times or a
                // missing time mean a pass.
                ttp.tipoPassaggio = TipoPassaggio.TRANSITO;
                if ((ttp.oraArrivo!=null)&&(ttp.oraPartenza!=null)&&(ttp.oraArrivo.intValue()!=ttp.oraPartenza.intValue())) ttp.tipoPassaggio = TipoPassaggio.FERMATA;

                ttp.passaggio=numeroPassaggio;
                numeroPassaggio++;
                passaggi.add(ttp);
                
            }           
            br.close();

            //Salvo l'ultimo treno
            if (passaggi != null && passaggi.size()>1){
                // The last train is flushed after the loop under the same more-than-one-passage
                // rule; passaggi is still null when no data line was read.
                passaggi.getFirst().tipoPassaggio = TipoPassaggio.PARTENZA;
                passaggi.getLast().tipoPassaggio = TipoPassaggio.ARRIVO;
                interfacciaFile.aggiungiTreno(datiTreno, null, passaggi);
            }

        } catch (IOException ex) {
            // A read error stops the whole file, and trains already flushed stay in the store.
            log.addEvent("Errore nel file");
            return false;
        }

        return true;
    }

    /**
     * Key for the day map. Equality and hash cover both the file name and the date, so the same
     * date in two files gets two indices.
     */
    private static final class DayKey {

        private final String nomeFile;
        private final String data;

        public DayKey(String nomeFile, String data) {
            this.nomeFile = nomeFile;
            this.data = data;
        }

        @Override
        public int hashCode() {
            // Combines both fields with the multiplier 83 on seed 3; Objects.hashCode lets either
            // field be null, consistent with equals.
            int hash = 3;
            hash = 83 * hash + Objects.hashCode(this.nomeFile);
            hash = 83 * hash + Objects.hashCode(this.data);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison; since the class is final, this matches an instanceof check.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DayKey other = (DayKey) obj;
            if (!Objects.equals(this.nomeFile, other.nomeFile)) {
                return false;
            }
            if (!Objects.equals(this.data, other.data)) {
                return false;
            }
            return true;
        }

    }
}
