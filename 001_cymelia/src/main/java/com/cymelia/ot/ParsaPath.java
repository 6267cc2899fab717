/*
 * Imports train path definitions from an XML file on a background thread and stores each one
 * through importaPath.con. run parses the file, rejects it unless the root element is "treno", and
 * passes every "path" child of each "paths" element to elaboraNodoPath. elaboraNodoPath maps the
 * path's document name to a simulation zone, decodes its name into start and end stations, tracks,
 * an optional arc and a priority, and then adds it either as an ordinary path or as a depot path.
 * The three ricava/cerca helpers turn codes of the chosen code type into ids and return 0 when
 * nothing matches. log.finish is called once the import ends, whether or not anything was stored.
 */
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

/**
 * Started as a thread, so run should be entered through start; the lookup maps are filled on that
 * thread and are not shared with other instances.
 */
class ParsaPath extends Thread {

    private ImportaPath importaPath;
    private String nomeFile;
    private ParserLog log;
    private ResourceBundle testi;
    private boolean cancellaVecchi;
    /**
     * Names of zone documents whose old paths were already deleted in this run, so each zone is
     * cleared at most once.
     */
    private List<String> documentiCancellati;
    private Map<Integer, FileSimulazione> zoneSimulazione;
    /**
     * Reverse of zoneSimulazione, from zone description to file id; filled in the constructor.
     */
    private Map<String, Integer> nomiZoneSimulazione;
    /**
     * Station name to station id for idTipoCodiceRailML, loaded on the first lookup and reused
     * after that.
     */
    private Map<String, Integer> mapNomiLocalita;
    private int idTipoCodiceRailML;

    public ParsaPath(ImportaPath ip, String nomeFile, ParserLog log, boolean cancellaVecchi, int idTipoCodiceRailML) {
        importaPath = ip;
        this.nomeFile = nomeFile;
        this.log = log;
        this.cancellaVecchi = cancellaVecchi;
        testi = importaPath.testi;
        documentiCancellati = new ArrayList<String>();
        nomiZoneSimulazione = new HashMap<String, Integer>();
        zoneSimulazione = importaPath.con.mapFileSimulazione();
        // If two zones share a description, the one visited last in map iteration order keeps the
        // name.
        for (Map.Entry<Integer, FileSimulazione> eis : zoneSimulazione.entrySet()) {
            FileSimulazione zs = eis.getValue();
            nomiZoneSimulazione.put(zs.descrizione, zs.idFile);
        }
        this.idTipoCodiceRailML = idTipoCodiceRailML;
    }

    @Override
    public void run() {
        try {
            File f = new File(nomeFile);
            if (f.exists()) {
                DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();

                DocumentBuilder builder = fact.newDocumentBuilder();

                // the treno.dtd reference and any other external entity resolve to empty content
                builder.setEntityResolver(new EntityResolver() {

                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                        return new InputSource(new StringReader(""));
                    }
                });

                Document doc = builder.parse(f);
                Node node = doc.getDocumentElement();

                String root = node.getNodeName();
                // A wrong root element ends the import after a single log entry; finish is called
                // here because the return skips the call at the end of run.
                if (!root.equals("treno")) {
                    log.addEvent(testi.getString("ImportaPath.fileNonValido"));
                    log.finish();
                    return;
                }
                // Only "path" elements that sit directly under a "paths" element directly under
                // the root are read; elements nested any deeper are ignored.
                NodeList nl = node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node2 = nl.item(i);
                    if (node2.getNodeName().equals("paths")) {
                        NodeList nl2 = node2.getChildNodes();
                        for (int j = 0; j < nl2.getLength(); j++) {
                            Node nodoPath = nl2.item(j);
                            if (nodoPath.getNodeName().equals("path")) {
                                elaboraNodoPath(nodoPath);
                            }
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
            // Only a SAX failure, such as malformed XML, shows a dialog to the user; the other
            // exceptions are only logged.
            TrenoOptionPane.showMessageDialog(importaPath, testi.getString("ImportaPath.fileDanneggiato"), "", 2);
        }
        // Reached after a normal parse, after any caught exception, and also when the file does
        // not exist, in which case nothing is imported.
        log.finish();
    }

    private void elaboraNodoPath(Node nodoPath) {
        NamedNodeMap nnm = nodoPath.getAttributes();
        String name = nnm.getNamedItem("name").getNodeValue();
        String docName = nnm.getNamedItem("documentname").getNodeValue();
        String id = nnm.getNamedItem("id").getNodeValue();
        // The path's documentname attribute must equal a zone description exactly; otherwise the
        // path is skipped and logged.
        Integer idFileSimulazione = nomiZoneSimulazione.get(docName);
        if (idFileSimulazione == null) {
            log.addEvent(MessageFormat.format(testi.getString("ImportaPath.zonaNonEsistente"), docName));
            return;
        }
        // Old paths of a zone are deleted just before the first path of that zone in this file is
        // handled. Paths added earlier in the same run are therefore kept.
        if (cancellaVecchi && !documentiCancellati.contains(docName)) {
            importaPath.con.eliminaPathFileSimulazione(idFileSimulazione);
            documentiCancellati.add(docName);
        }
        boolean process = true;
        boolean deposito = false;
        // The name has the form base/flag/flag..., and every segment after the base is checked as
        // a flag. For "XXA_1-B_2/P:3/T:ab" the base is "XXA_1-B_2", the priority is 3 and the
        // track code is "ab".
        String[] pathSplit = name.split("/");
        String basePath = pathSplit[0];
        String track = null;
        int priority = 0;
        for (int x = 1; x < pathSplit.length; x++) {
            String s = pathSplit[x];
            try {
                if (s.substring(0, 1).toUpperCase().equals("I")) {
                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.ignoraPath"), name));
                    process = false;
                }
                if (s.substring(0, 1).toUpperCase().equals("M") && process) {
                    deposito = true;
                }
                // Checks for the two-character prefixes throw on a one-character segment such as
                // "M". The empty catch below drops only that check, after the one-character flags
                // have already been read; an empty segment is skipped entirely.
                if (s.substring(0, 2).toUpperCase().equals("T:") && process) {
                    track = s.substring(2);
                }
                if (s.substring(0, 2).toUpperCase().equals("P:") && process) {
                    try {
                        priority = Integer.parseInt(s.substring(2));
                        // A negative priority is thrown as a format error so that it shares the
                        // log message for text that is not a number.
                        if (priority < 0) {
                            throw new NumberFormatException("");
                        }
                    } catch (NumberFormatException ex) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreFormattazionePath"), name));
                        process = false;
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
            }
        }
        // Runs only if no flag asked to ignore the path and the priority was valid; a name that
        // already exists in the zone is logged and not added again.
        if (process) {
            if (importaPath.con.verificaEsistenzaPath(idFileSimulazione, name)) {
                log.addEvent(MessageFormat.format(testi.getString("ImportaPath.pathEsistente"), name));
            } else {
                // Array errors from a badly shaped name are reported as a name error. A
                // NullPointerException is logged as its own text.
                try {
                    if (deposito) {
                        // The first two characters of the base are dropped, and the rest is read
                        // as "station_track-station_track". In a depot move, one side has no
                        // track.
                        String s = basePath.substring(2);
                        String[] od = s.split("-");
                        String loc1 = od[0].split("_")[0];
                        String bin1 = null;
                        if (od[0].split("_").length > 1) {
                            bin1 = od[0].split("_")[1];
                        }
                        String loc2 = od[1].split("_")[0];
                        String bin2 = null;
                        if (od[1].split("_").length > 1) {
                            bin2 = od[1].split("_")[1];
                        }
                        int idLoc1 = ricavaLocalitaDaNome(loc1, idFileSimulazione, true);
                        int idLoc2 = ricavaLocalitaDaNome(loc2, idFileSimulazione, false);
                        // A depot move needs both stations and at most one track. With both tracks
                        // given it is a format error; otherwise the problem is a missing station.
                        if (idLoc1 == 0 || idLoc2 == 0 || (bin1 != null && bin2 != null)) {
                            String nomeFile = zoneSimulazione.get(idFileSimulazione).descrizione;
                            if (bin1 != null && bin2 != null) {
                                log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreFormatoManovra"), name, nomeFile));
                            } else {
                                log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreLocalitaPathManovra"), name, nomeFile));
                            }
                        } else {
                            int idBinarioStart = 0;
                            int idBinarioStop = 0;
                            if (bin1 != null) {
                                idBinarioStart = ricavaBinarioDaLocalitaENome(idLoc1, bin1);
                            }
                            if (bin2 != null) {
                                idBinarioStop = ricavaBinarioDaLocalitaENome(idLoc2, bin2);
                            }
                            // This also catches a depot move with no track on either side, because
                            // both ids then stay 0.
                            if (idBinarioStart == 0 && idBinarioStop == 0) {
                                log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreBinariNonRiconosciuti"), name));
                            } else {
                                // The side without a track is the depot. For "XXD-S_3/M", bin1 is
                                // null, so the station is S, the depot is D and the track is S's
                                // track "3".
                                boolean daDeposito = bin1 == null;
                                int idLocalita = daDeposito ? idLoc2 : idLoc1;
                                int idLocalitaDeposito = daDeposito ? idLoc1 : idLoc2;
                                int idBinario = daDeposito ? idBinarioStop : idBinarioStart;
                                int errore = importaPath.con.aggiungiPathDeposito(idLocalita, idLocalitaDeposito, idBinario, priority, daDeposito, name, id, idFileSimulazione);
                                // The add call reports -1 for an unhandled error and 1 for a
                                // duplicate; any other value is stored without a log entry.
                                if (errore == -1) {
                                    log.addEvent(testi.getString("ImportaPath.erroreNonGestito"));
                                }
                                if (errore == 1) {
                                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.pathDuplicato"), name));
                                }
                            }
                        }
                    } else {
                        String s = basePath.substring(2);
                        String[] od = s.split("-");
                        String loc1 = od[0].split("_")[0];
                        // Ordinary paths need a track on both sides. A missing "_" part throws
                        // ArrayIndexOutOfBoundsException, which is logged as a name error.
                        String bin1 = od[0].split("_")[1];
                        String loc2 = od[1].split("_")[0];
                        String bin2 = od[1].split("_")[1];
                        int idLoc1 = ricavaLocalitaDaNome(loc1, idFileSimulazione, true);
                        int idLoc2 = ricavaLocalitaDaNome(loc2, idFileSimulazione, false);
                        if (idLoc1 == 0 || idLoc2 == 0) {
                            FileSimulazione zs = zoneSimulazione.get(idFileSimulazione);
                            log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreLocalitaPath"), name, zs.descrizione));
                        } else {
                            int idBinarioStart = ricavaBinarioDaLocalitaENome(idLoc1, bin1);
                            int idBinarioStop = ricavaBinarioDaLocalitaENome(idLoc2, bin2);
                            int errore = 0;
                            Integer idArco = null;
                            if (track != null) {
                                // The arc code is looked up among arcs that leave the start
                                // station. If none matches, the path is logged and not added.
                                idArco = cercaArcoDaCodice(idLoc1, track);
                                if (idArco == 0) {
                                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.codiceArcoMancante"), name));
                                    process = false;
                                }
                            }
                            if (process) {
                                // The arc check runs before the track check, so a missing arc
                                // hides an unrecognised track.
                                if (idBinarioStart == 0 || idBinarioStop == 0) {
                                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreBinariNonRiconosciuti"), name));
                                } else {
                                    errore = importaPath.con.aggiungiPath(name, idFileSimulazione, id, idBinarioStart, idBinarioStop, idArco, priority);
                                }
                                if (errore == -1) {
                                    log.addEvent(testi.getString("ImportaPath.erroreNonGestito"));
                                }
                                if (errore == 1) {
                                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.pathDuplicato"), name));
                                }
                            }
                        }
                    }
                } catch (NullPointerException ex) {
                    log.addEvent(ex.toString());
                } catch (ArrayIndexOutOfBoundsException ex) {
                    log.addEvent(MessageFormat.format(testi.getString("ImportaPath.erroreNomePath"), name));
                }
            }
        }
    }

    /**
     * Returns the station id for a name, or 0 if it is unknown. When partenza is true the station
     * must also belong to the zone's localitaComprese. Arrival stations may lie outside the zone.
     */
    private int ricavaLocalitaDaNome(String nome, int idFileSimulazione, boolean partenza) {
        if (mapNomiLocalita == null) {
            mapNomiLocalita = importaPath.interfacciaOrario.getInfrastruttura().getMapNomiLocalita(idTipoCodiceRailML);
        }
        Integer idLoc = mapNomiLocalita.get(nome);
        if (idLoc == null) {
            return 0;
        }
        FileSimulazione zs = zoneSimulazione.get(idFileSimulazione);
        if (!zs.localitaComprese.contains(idLoc) && partenza) {
            return 0;
        }
        return idLoc;
    }

    /**
     * Matches nomeBinario against each track's own code, then its left signal code, then its right
     * signal code, all for idTipoCodiceRailML. The first track that matches wins, and 0 means no
     * match or no tracks for the station.
     */
    private int ricavaBinarioDaLocalitaENome(int idLocalita, String nomeBinario) {
        Map<Integer, DatiBinario> mapDB = importaPath.interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
        if (mapDB != null) {
            for (DatiBinario db : mapDB.values()) {
                String s = db.mappaDescrizioniBinario.get(idTipoCodiceRailML);
                if (s != null && s.equals(nomeBinario)) {
                    return db.idBinario;
                }
                s = db.mappaDescrizioniSegnaleSx.get(idTipoCodiceRailML);
                if (s != null && s.equals(nomeBinario)) {
                    return db.idBinario;
                }
                s = db.mappaDescrizioniSegnaleDx.get(idTipoCodiceRailML);
                if (s != null && s.equals(nomeBinario)) {
                    return db.idBinario;
                }
            }
        }
        return 0;
    }

    /**
     * Scans every arc in the infrastructure for one whose code equals nomeArco and whose origin is
     * idLocalita. The first match is returned, and 0 means none.
     */
    private int cercaArcoDaCodice(int idLocalita, String nomeArco) {
        for (DatiArco da : importaPath.interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            String s = da.mappaDescrizioni.get(idTipoCodiceRailML);
            if (s != null && s.equals(nomeArco) && da.idLocalitaProvenienza == idLocalita) {
                return da.idArco;
            }
        }
        return 0;
    }
}
