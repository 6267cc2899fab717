package com.cymelia.base;

import com.cymelia.importazioni.backup.ImportaScenarioXMLIntestazioneReader;
import com.cymelia.importazioni.backup.ImportaScenarioXMLReader;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiScenario;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Crea un nuovo scenario da un file di backup (.scenarioBackup compresso, o .xml): legge
 * dall'intestazione descrizione e periodo, crea lo scenario nel database (con una descrizione
 * resa unica), lo apre in trenoBase e vi importa le parti scelte, salvandole. Alla fine chiama
 * importDone nel thread della grafica, con null se tutto e' andato bene o con il messaggio
 * d'errore; durante quella chiamata trenoBase.datiScenario e' il nuovo scenario (null se non e'
 * stato creato), dopo torna a null perche' nessuno scenario e' ancora aperto.
 */
class ThreadImportazioneScenarioDaBackup extends SwingWorker<String, Void> implements TimetableRefreshable {

    /**
     * Path of the backup. A name ending in "xml" is read as plain XML and any other name as gzip.
     */
    private final String file;
    private final ImportDoneInterface parent;
    private final SceltaScenario ss;
    private final boolean versioniAttivate;
    private final boolean rotabili;
    private final boolean infrastrutturaBase;
    private final boolean layoutStazione;
    private final boolean corridoi;
    private final boolean tempiTreni;
    private final boolean treni;
    private final boolean periodicita;
    private final boolean manovre;
    private final boolean areeSim;
    /**
     * Il file e' temporaneo (copia di uno scenario) e va eliminato alla fine.
     */
    private final boolean eliminaFile;
    private InterfacciaOrario interfacciaOrario;

    ThreadImportazioneScenarioDaBackup(String file, ImportDoneInterface parent, SceltaScenario ss, boolean versioniAttivate,
            boolean rotabili, boolean infrastrutturaBase, boolean layoutStazione, boolean corridoi, boolean tempiTreni,
            boolean treni, boolean periodicita, boolean manovre, boolean areeSim, boolean eliminaFile) {
        this.file = file;
        this.parent = parent;
        this.ss = ss;
        this.versioniAttivate = versioniAttivate;
        this.rotabili = rotabili;
        this.infrastrutturaBase = infrastrutturaBase;
        this.layoutStazione = layoutStazione;
        this.corridoi = corridoi;
        this.tempiTreni = tempiTreni;
        this.treni = treni;
        this.periodicita = periodicita;
        this.manovre = manovre;
        this.areeSim = areeSim;
        this.eliminaFile = eliminaFile;
    }

    /**
     * A new parser is built for each read, because the header pass and the full pass parse the
     * file separately.
     */
    private static SAXParser creaParser() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // nessuna entita' o DTD esterni nel file importato
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newSAXParser();
    }

    /**
     * Legge il file con l'handler dato; i file che non finiscono in xml sono compressi gzip.
     */
    private void leggi(DefaultHandler handler) throws Exception {
        // Both streams are resources, so the file stream is closed even when the gzip stream fails
        // to open on a bad header.
        try (InputStream fis = new FileInputStream(file);
                InputStream is = file.endsWith("xml") ? fis : new GzipCompressorInputStream(fis)) {
            creaParser().parse(is, handler);
        }
    }

    /**
     * La descrizione data, o con " (2)", " (3)"... se e' gia' usata da un altro scenario.
     */
    static String descrizioneUnica(String descrizione, Iterable<DatiScenario> esistenti) {
        // A null or blank description becomes "Scenario". Names are compared trimmed and ignoring
        // case. For example, if "Linea A" and "linea a (2)" exist, the result is "Linea A (3)".
        String base = descrizione == null || descrizione.trim().isEmpty() ? "Scenario" : descrizione.trim();
        String ret = base;
        int n = 2;
        boolean usata = true;
        while (usata) {
            usata = false;
            // After each rename the scan restarts from the first scenario, because the new name
            // may match one already checked. n is never reset, so the suffix only grows.
            for (DatiScenario ds : esistenti) {
                if (ds.descrizione != null && ds.descrizione.trim().equalsIgnoreCase(ret)) {
                    usata = true;
                    ret = base + " (" + n++ + ")";
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    protected String doInBackground() {
        try {
            ImportaScenarioXMLIntestazioneReader intestazione = new ImportaScenarioXMLIntestazioneReader();
            // First pass reads only the header. The parts are imported in a second pass once the
            // scenario exists.
            leggi(intestazione);
            DatiScenario letto = intestazione.datiScenario;
            if (letto == null) {
                return ss.testi.getString("SceltaScenario.backupSenzaScenario");
            }
            Map<Integer, DatiScenario> scenari = ss.con.leggiScenari();
            String descrizione = descrizioneUnica(letto.descrizione, scenari.values());
            int idScenario = ss.con.aggiungiScenario(descrizione, letto.dataInizio, letto.dataFine, versioniAttivate);
            // An id of 0 means the database did not create the scenario.
            if (idScenario == 0) {
                return ss.testi.getString("SceltaScenario.erroreCreazione");
            }
            // The stored record is read back so trenoBase sees the scenario as saved, with its id.
            ss.trenoBase.datiScenario = ss.con.leggiScenari().get(idScenario);
            // L'interfaccia orario mostra un dialog modale mentre carica: la si apre nel thread
            // della grafica.
            SwingUtilities.invokeAndWait(() -> interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(ss.trenoBase, this));
            try {
                leggi(new ImportaScenarioXMLReader(interfacciaOrario, ss.trenoBase, infrastrutturaBase, layoutStazione, corridoi,
                        rotabili, periodicita, tempiTreni, treni, manovre, areeSim));
            } finally {
                // Released in finally, so the interface is freed even when the import throws.
                SwingUtilities.invokeAndWait(() -> InterfacciaOrarioFactory.releaseInterfacciaOrario(this));
            }
            return null;
        } catch (Exception ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            // invokeAndWait wraps exceptions from the Swing thread in InvocationTargetException.
            // The inner cause is the useful message.
            Throwable causa = ex.getCause() != null && ex instanceof java.lang.reflect.InvocationTargetException ? ex.getCause() : ex;
            return causa.getMessage() == null ? causa.toString() : causa.getMessage();
        } finally {
            if (eliminaFile) {
                // Runs on every outcome, including errors, and only for temporary copies. The
                // result of delete is ignored.
                new File(file).delete();
            }
        }
    }

    @Override
    protected void done() {
        String messaggio;
        try {
            messaggio = get();
        } catch (Exception ex) {
            // Cancellation or interruption of the worker also reaches importDone, as a message.
            messaggio = ex.toString();
        }
        try {
            parent.importDone(messaggio);
        } finally {
            // Reset in finally, so the scenario is cleared even if importDone throws.
            ss.trenoBase.datiScenario = null;
        }
    }

    /**
     * Needed only to act as the TimetableRefreshable owner of the interface orario; there is no
     * view to refresh.
     */
    @Override
    public void dataRefreshed(DataRefreshedList refreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }
}
