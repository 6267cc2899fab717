package com.cymelia.ot;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class ParsaPathNL extends Thread {
    private ImportaPathNL importaPath;
    private String nomeFile;
    private ParserLog log;
    private ResourceBundle testi;
    /**
     * When true, existing paths of each referenced simulation file are deleted before its first
     * path from this import is handled.
     */
    private boolean cancellaVecchi;
    /**
     * Documentnames whose old paths were already deleted in this run, so each file is cleared only
     * once.
     */
    private List<String> documentiCancellati;
    private Map<Integer,FileSimulazione> filesSimulazione;
    /**
     * Reverse index from simulation file description to id, used to resolve documentname; if two
     * files share a description, only one id is kept.
     */
    private Map<String,Integer> nomiFilesSimulazione;
    /**
     * Location name to id, loaded lazily by ricavaLocalitaDaNome on first use and then reused for
     * every path.
     */
    private Map<String,Integer> mapNomiLocalita;
    /**
     * Key selecting which description of tracks, signals, arcs and location names is compared with
     * the names read from the file.
     */
    private int idTipoCodiceRailML;
    
    public ParsaPathNL(ImportaPathNL ip, String nomeFile, ParserLog log, boolean cancellaVecchi, int idTipoCodiceRailML) {
        this.importaPath = ip;
        this.nomeFile = nomeFile;
        this.log = log;
        this.cancellaVecchi = cancellaVecchi;
        this.testi = importaPath.testi;
        this.documentiCancellati = new ArrayList<String>();
        nomiFilesSimulazione = new HashMap<String,Integer>();
        filesSimulazione = importaPath.con.mapFileSimulazione();
        // Must be filled here, since elaboraNodoPath resolves every path's document through
        // nomiFilesSimulazione.
        for (Map.Entry<Integer,FileSimulazione> eis : filesSimulazione.entrySet()) {
            FileSimulazione zs = eis.getValue();
            nomiFilesSimulazione.put(zs.descrizione,zs.idFile);
        }
        this.idTipoCodiceRailML = idTipoCodiceRailML;
    }

    @Override
    public void run() {
        try {
            File f = new File(nomeFile);
            // A missing file parses nothing, but log.finish below still runs.
            if (f.exists()) {
                DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
                //nessuna entita esterna viene risolta durante il parsing
                fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
                fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder builder;
                builder = fact.newDocumentBuilder();
                // A system id containing treno.dtd gets empty input, so the doctype reference
                // needs no DTD file; other ids return null and fall back to the parser's default
                // resolution.
                builder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                        if (systemId.contains("treno.dtd")) {
                            return new InputSource(new StringReader(""));
                        }
                        else return null;
                    }
                });
                Document doc = builder.parse(f);
                Node node = doc.getDocumentElement();
                String root = node.getNodeName();
                // Any other root logs the invalid-file message and finishes the log here, skipping
                // the finish at the end.
                if (!root.equals("treno")) {
                    log.addEvent(testi.getString("ImportaPath.fileNonValido"));
                    log.finish();
                    return;
                }
                NodeList nl = node.getChildNodes();
                // Only direct children named paths, then their direct children named path, are
                // handled, in document order; text and other nodes are skipped by name.
                for (int i=0; i<nl.getLength(); i++) {
                    Node node2 = nl.item(i);
                    if (node2.getNodeName().equals("paths")) {
                        NodeList nl2 = node2.getChildNodes();
                        for (int j=0; j<nl2.getLength(); j++) {
                            Node nodoPath = nl2.item(j);
                            if (nodoPath.getNodeName().equals("path")) elaboraNodoPath(nodoPath);
                        }
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (DOMException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            // Only a parse failure also shows a message dialog over importaPath; the other caught
            // exceptions are just logged.
            TrenoOptionPane.showMessageDialog(importaPath, testi.getString("ImportaPath.fileDanneggiato"), "", 2);
        }
        // Reached after normal completion or any caught exception, closing the log for this
        // import.
        log.finish();
    }

    /**
     * Reads the name, documentname and id attributes, decodes options from the name, resolves
     * locations and tracks, then adds a regular or shunting path through the connection; each
     * rejection is logged and the element is skipped.
     */
    private void elaboraNodoPath(Node nodoPath) {
        NamedNodeMap nnm = nodoPath.getAttributes();
        String name = nnm.getNamedItem("name").getNodeValue();
        String docName = nnm.getNamedItem("documentname").getNodeValue();
        String id = nnm.getNamedItem("id").getNodeValue();
        // An unknown documentname skips the path with a log message, before anything is deleted.
        Integer idFileSimulazione = nomiFilesSimulazione.get(docName);
        if (idFileSimulazione==null) {
            log.addEvent(MessageFormat.format(testi.getString("ImportaPath.zonaNonEsistente"), docName));
            return;
        }
        // Deletion comes before the existence check below, so with cancellaVecchi set a reimported
        // path is not reported as already existing.
        if (cancellaVecchi&&!documentiCancellati.contains(docName)) {
            importaPath.con.eliminaPathFileSimulazione(idFileSimulazione);
            documentiCancellati.add(docName);
        }
        boolean process = true;
        boolean deposito = false;
        //cerco primo carattere che indica la chiusura del nome pulito
        int indx1 = name.indexOf(" ");
        int indx2 = name.indexOf("(");
        int indxTaglio = -1;
        // Positions of 0 are ignored, so a name starting with a space or parenthesis is kept
        // whole; "Ab1-Cd2/P:3 (x)" is cut at the space to "Ab1-Cd2/P:3".
        if (indx1 > 0 && indx2 > 0) indxTaglio = Math.min(indx1,indx2);
        else {
            if (indx1>0) indxTaglio = indx1;
            if (indx2>0) indxTaglio = indx2;
        }
        String nameTagliato = indxTaglio > 0 ? name.substring(0,indxTaglio) : name;
        // Segment 0 is the origin-destination part and later segments are options, e.g.
        // ["Ab1-Cd2", "P:3"].
        String[] pathSplit = nameTagliato.split("/");
        String basePath = pathSplit[0];
        String track = null;
        
        int priority=0;
        // A one-character segment such as "M" passes the single-letter tests, then throws on the
        // two-character tests and the catch below skips the rest for that segment; an empty
        // segment throws at the first test.
        for (int x = 1; x<pathSplit.length; x++) {
            String s = pathSplit[x];
            try {
                if (s.substring(0, 1).toUpperCase().equals("I")) {
                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.ignoraPath"), name));
                    process = false;
                }
                //path solo di manovra
                if (s.substring(0, 1).toUpperCase().equals("M") && process) {
                   deposito = true;
                }
                //path che contiene una traccia
                if (s.substring(0, 2).toUpperCase().equals("T:") && process) {
                   track = s.substring(2);
                }
                //path che contiene la priorità
                if (s.substring(0, 2).toUpperCase().equals("P:") && process) {
                    try {
                        // "P:3" gives priority 3; a negative or non-numeric value logs a
                        // formatting error and discards the path, while no P: segment leaves
                        // priority 0.
                        priority = Integer.parseInt(s.substring(2));
                        if (priority<0) throw new NumberFormatException("");
                    } catch (NumberFormatException ex) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreFormattazionePath"), name));
                        process = false;
                    }
                }
            } catch (StringIndexOutOfBoundsException ex) {
                
            }
         }
        if (process) {
            // A path with the same full name in this simulation file is only reported, not added
            // again.
            if (importaPath.con.verificaEsistenzaPath(idFileSimulazione,name)) {
                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.pathEsistente"), name));
            } else {
                try {
                    //gestione path manovra
                    if (deposito) {
                        // "Abc-Def3" splits each side at its first digit: loc1 "Abc" with bin1
                        // null, loc2 "Def" with bin2 "3"; a side without digits makes charAt
                        // throw, so the whole side is the location and its track stays null. A
                        // base without "-" makes od[1] throw and is logged as a bad path name.
                        String[] od = basePath.split("-");
                        String part1 = od[0];
                        String part2 = od[1];
                        int i=0;
                        String loc1 = null;
                        String bin1 = null;
                        try {
                            while (!Character.isDigit(part1.charAt(i))) i++;
                            loc1 = part1.substring(0, i);
                            bin1 = part1.substring(i);
                        } catch (IndexOutOfBoundsException ex1) {
                            loc1 = part1;
                        }
                        i=0;
                        String loc2 = null;
                        String bin2 = null;
                        try {
                            while (!Character.isDigit(part2.charAt(i))) i++;
                            loc2 = part2.substring(0, i);
                            bin2 = part2.substring(i);
                        } catch (IndexOutOfBoundsException ex1) {
                            loc2 = part2;
                        }
                        // Both names must be known locations, and only the first must also lie in
                        // the simulation zone; otherwise the id is 0.
                        int idLoc1 = ricavaLocalitaDaNome(loc1,idFileSimulazione,true);
                        int idLoc2 = ricavaLocalitaDaNome(loc2,idFileSimulazione,false);
                        if (idLoc1 != 0 && idLoc2 != 0) {
                            int idBinarioStart = 0;
                            int idBinarioStop = 0;
                            if (bin1 != null) idBinarioStart = ricavaBinarioDaLocalitaENome(idLoc1,bin1);
                            if (bin2 != null) idBinarioStop = ricavaBinarioDaLocalitaENome(idLoc2,bin2);
                            // If bin1 is present, only the start track must resolve; otherwise
                            // only the stop track, so the other side's track is not checked.
                            if ((bin1 != null ? idBinarioStart : idBinarioStop) == 0) {
                                log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreBinariNonRiconosciuti"), name));
                            } else {
                                // No track on the first side means the path leaves the depot:
                                // "Abc-Def3" gives station Def, track 3, depot Abc and daDeposito
                                // true; with bin1 present the first side is the station and the
                                // path goes into the depot.
                                boolean daDeposito = bin1==null ? true : false;
                                int idLocalita = daDeposito ? idLoc2 : idLoc1;
                                int idLocalitaDeposito = daDeposito ? idLoc1 : idLoc2;
                                int idBinario = daDeposito ? idBinarioStop : idBinarioStart;
                                int errore = importaPath.con.aggiungiPathDeposito(idLocalita,idLocalitaDeposito,idBinario,priority,daDeposito,name,id,idFileSimulazione);
                                // -1 logs an unhandled error and 1 a duplicate path; other results
                                // log nothing.
                                if (errore == -1) log.addEvent(testi.getString("ImportaPath.erroreNonGestito"));
                                if (errore ==  1) log.addEvent(MessageFormat.format(testi.getString("ImportaPath.pathDuplicato"), name));
                            }
                        } else {
                            String nomeFile = filesSimulazione.get(idFileSimulazione).descrizione;
                            log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreLocalitaPathManovra"), name, nomeFile));
                        }
                        
                    } else {
                        String[] od = basePath.split("-");
                        String part1 = od[0];
                        String part2 = od[1];
                        //cerco primo numero nelle due parti per splittare la stringa
                        int i=1;
                        //test preventivo che non sia un segnale
                        while (!Character.isDigit(part1.charAt(i)) && !Character.isUpperCase(part1.charAt(i))) i++;
                        String loc1 = part1.substring(0, i);
                        String bin1 = part1.substring(i);
                        i=1;
                        while (!Character.isDigit(part2.charAt(i)) && !Character.isUpperCase(part2.charAt(i))) i++;
                        String loc2 = part2.substring(0, i);
                        String bin2 = part2.substring(i);
                        int idLoc1 = ricavaLocalitaDaNome(loc1,idFileSimulazione,true);
                        int idLoc2 = ricavaLocalitaDaNome(loc2,idFileSimulazione,false);
                        if (idLoc1 != 0 && idLoc2 != 0) {

                            // A name may match a track description or either signal description,
                            // as ricavaBinarioDaLocalitaENome compares all three.
                            int idBinarioStart = ricavaBinarioDaLocalitaENome(idLoc1,bin1);
                            int idBinarioStop = ricavaBinarioDaLocalitaENome(idLoc2,bin2);

                            int errore = 0;
                            Integer idArco = null;
                            if (track != null) {
                                 // idArco stays null when no T: segment was given.
                                 idArco = cercaArcoDaCodice(idLoc1,track);
                                 //0 indica che nessun arco ha il codice cercato
                                 if (idArco == 0) {
                                     log.addEvent(MessageFormat.format(testi.getString("ImportaPath.codiceArcoMancante"), name));
                                     process = false;
                                }
                            }
                            if (process) {
                                // With an unresolved track nothing is added and errore stays 0, so
                                // only the unrecognised-track message is logged.
                                if (idBinarioStart !=0 && idBinarioStop != 0) {
                                    errore = importaPath.con.aggiungiPath(name, idFileSimulazione,id, idBinarioStart, idBinarioStop, idArco, priority);
                                } else {
                                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreBinariNonRiconosciuti"), name));
                                }
                                if (errore == -1) log.addEvent(testi.getString("ImportaPath.erroreNonGestito"));
                                if (errore ==  1) log.addEvent(MessageFormat.format(testi.getString("ImportaPath.pathDuplicato"), name));
                            }
                        } else {
                            String nomeFile = filesSimulazione.get(idFileSimulazione).descrizione;
                            log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreLocalitaPath"), name, nomeFile));
                        }
                    }
                } catch (NullPointerException ex) {
                    // A null met while resolving the path is reported by its exception text, and
                    // the next path element is still handled.
                    log.addEvent(ex.toString());
                } catch (ArrayIndexOutOfBoundsException ex) {
                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreNomePath"), name));
                } catch (StringIndexOutOfBoundsException ex) {
                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreNomePath"), name));
                }
            }
        }
    }

    /**
     * For the starting location (partenza true) the id also becomes 0 when it is not among the
     * zone's localitaComprese; the end location may lie outside the zone.
     */
    private int ricavaLocalitaDaNome(String nome, int idFileSimulazione, boolean partenza) {
        // Fetched once for the configured code type and reused for all later paths of this import.
        if (mapNomiLocalita==null) mapNomiLocalita = importaPath.interfacciaOrario.getInfrastruttura().getMapNomiLocalita(idTipoCodiceRailML);
        Integer idLoc = mapNomiLocalita.get(nome);
        if (idLoc == null) return 0;
        else {
            //controllo che la localita di partenza sia nella zona di simulazione
            FileSimulazione zs = filesSimulazione.get(idFileSimulazione);
            if (!zs.localitaComprese.contains(idLoc) && partenza) return 0;
            return idLoc;
        }
    }
    
    /**
     * Returns the id of the first track, in the map's iteration order, whose track, left-signal or
     * right-signal description for the code type equals the name; a null map or no match gives 0.
     */
    private int ricavaBinarioDaLocalitaENome(int idLocalita, String nomeBinario) {
        Map<Integer, DatiBinario> mapDB = importaPath.interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
        if (mapDB != null) {
            for (DatiBinario db : mapDB.values()) {
                String s = db.mappaDescrizioniBinario.get(idTipoCodiceRailML);
                if (s != null && s.equals(nomeBinario)) return db.idBinario;
                s = db.mappaDescrizioniSegnaleSx.get(idTipoCodiceRailML);
                if (s != null && s.equals(nomeBinario)) return db.idBinario;
                s = db.mappaDescrizioniSegnaleDx.get(idTipoCodiceRailML);
                if (s != null && s.equals(nomeBinario)) return db.idBinario;
            }
        }
        return 0;
    }

    /**
     * Scans every arc of the infrastructure and returns the first whose description for the code
     * type equals the code; 0 means none matched, which the caller reports as a missing arc code.
     */
    private int cercaArcoDaCodice(int idLocalita, String nomeArco) {
        for (DatiArco da : importaPath.interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            String s = da.mappaDescrizioni.get(idTipoCodiceRailML);
            if (s != null && s.equals(nomeArco)) return da.idArco;
        }
        return 0;
    }
}
