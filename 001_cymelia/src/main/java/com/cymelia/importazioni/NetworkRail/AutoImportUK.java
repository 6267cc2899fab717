package com.cymelia.importazioni.NetworkRail;

import com.cymelia.base.TrenoBase;
import com.cymelia.importazioni.ImportazioneAutomaticaCartella;
import com.cymelia.importazioni.NetworkRail.CIF.ImportaCIFParametri;
import com.cymelia.importazioni.NetworkRail.CIF.ImportaCIFTask;
import com.cymelia.importazioni.ProgressUpdaterFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Automatic import of the Network Rail data of a folder: every CIF timetable file in it (plain
 * or gzipped, recognised by its HD header record) is imported first, in name order, then every
 * file of train movements (gzipped CSV) is stored as actual data. Timetable files are skipped
 * when the scenario is locked. Files imported once are not imported again; with the automatic
 * import enabled, the new files of the folder are imported whenever the scenario is opened.
 */
public class AutoImportUK extends ImportazioneAutomaticaCartella {

    private ResourceBundle testi;

    public AutoImportUK(TrenoBase tb) {
        this(tb, false);
    }

    /**
     * With avvioAutomatico, as when the scenario opens with the automatic import enabled, the
     * files of the saved folder not imported yet are imported at once; with none, the window
     * closes itself.
     */
    public AutoImportUK(TrenoBase tb, boolean avvioAutomatico) {
        super(tb, "AutoImportUK");
        // A missing resource bundle, or one of another program version, ends the program at once.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        apri(null, null);
        jComboBoxTipoCodiceTiploc = comboTipoCodice("TipoCodiceTiploc", "TIPLOC");
        jComboBoxTipoCodiceStanox = comboTipoCodice("TipoCodiceStanox", "STANOX");
        jComboBoxTipoCodiceCategoria = comboTipoCodice("TipoCodiceCategoria", null);
        JPanel pannelloTipi = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloTipi.add(new JLabel(testi.getString("AutoImportUK.tipoCodiceTiploc")));
        pannelloTipi.add(jComboBoxTipoCodiceTiploc);
        pannelloTipi.add(new JLabel(testi.getString("AutoImportUK.tipoCodiceStanox")));
        pannelloTipi.add(jComboBoxTipoCodiceStanox);
        pannelloTipi.add(new JLabel(testi.getString("AutoImportUK.tipoCodiceCategoria")));
        pannelloTipi.add(jComboBoxTipoCodiceCategoria);
        componiCartella(testi, "AutoImportUK", pannelloTipi, avvioAutomatico);
    }

    /**
     * Imports the files of the folder: timetables first, then actual data. Runs on the worker
     * thread.
     */
    void importa(File cartella, IDatiTipoCodice tipoCodiceTiploc, IDatiTipoCodice tipoCodiceStanox, IDatiTipoCodice tipoCodiceCategoria) throws Exception {
        List<File> fileCIF = new ArrayList<>();
        List<File> fileCircolato = new ArrayList<>();
        // A null listing means the path cannot be listed as a folder; throwing here stops the
        // whole import before any file is read.
        File[] contenuto = nuoviFile(cartella);
        if (contenuto == null) {
            throw new IOException(cartella + " is not a folder");
        }
        // Sorting by path keeps the CIF files in name order, whatever order the file system lists
        // them in.
        Arrays.sort(contenuto);
        for (File f : contenuto) {
            // Files that cannot be read give null and are passed over without an event.
            String prima = leggiPrimaRiga(f);
            if (prima == null) {
                continue;
            }
            // HD is checked first, so a file whose first line starts with HD is a timetable even
            // if it also contains EVENT.
            if (prima.startsWith("HD")) {
                fileCIF.add(f);
            } else if (prima.contains("EVENT")) {
                fileCircolato.add(f);
            } else {
                addEvent("Skipped file " + f.getName());
            }
        }
        ProgressUpdaterFrame progressUpdater = new ProgressUpdaterFrame(this);
        // With the scenario locked, the CIF files are not marked as imported, so a later run tries
        // them again.
        if (!fileCIF.isEmpty() && !io.isEditabile()) {
            addEvent("Scenario locked: timetable files skipped");
        } else if (!fileCIF.isEmpty()) {
            ImportaCIFParametri parametri = new ImportaCIFParametri();
            parametri.setTipoCodiceLocalita(tipoCodiceTiploc);
            parametri.setTipoCodiceCategoria(tipoCodiceCategoria);
            parametri.setTipoCodiceStanox(tipoCodiceStanox);
            // Platform and line codes share the TIPLOC code type.
            parametri.setTipoCodicePlatform(tipoCodiceTiploc);
            parametri.setTipoCodiceLinea(tipoCodiceTiploc);
            parametri.setImportaPiazzamenti(true);
            parametri.setUnisciTreniSimili(true);
            for (File f : fileCIF) {
                // A new task for each file; all of them share the same parameters and progress
                // window.
                ImportaCIFTask task = new ImportaCIFTask(parametri, trenoBase.datiScenario, io, progressUpdater, this::addEvent);
                addEvent(f.getName() + ": " + task.doImport(f, f.getName()));
                // Marked only after doImport returns. A file that throws stops the loop, and it
                // and every later file stay unmarked.
                fileImportati().add(f.getAbsolutePath());
            }
        }
        // Runs even when the timetable files were skipped for a locked scenario.
        if (!fileCircolato.isEmpty()) {
            // One parser reads every movement file, and fixTransiti runs once after the last. A
            // file that throws skips fixTransiti for the files already read.
            NetworkRailCircolatoParser parser = new NetworkRailCircolatoParser(trenoBase.trenoMain.connection, io, tipoCodiceTiploc.getID(),
                    tipoCodiceStanox.getID(), false, trenoBase.datiScenario, progressUpdater, this::addEvent, false, false, null);
            for (File f : fileCircolato) {
                parser.parse(f, f.getName());
                fileImportati().add(f.getAbsolutePath());
            }
            parser.fixTransiti();
        }
    }

    /** The first line of a plain or gzipped file, or null if it cannot be read. */
    private static String leggiPrimaRiga(File f) {
        try (BufferedReader br = ImportaCIFTask.openReader(f)) {
            return br.readLine();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    protected Callable<?> importazione(File cartella) {
        // The combos are read before the Callable is built, so the worker thread never touches the
        // Swing components.
        IDatiTipoCodice tiploc = (IDatiTipoCodice) jComboBoxTipoCodiceTiploc.getSelectedItem();
        IDatiTipoCodice stanox = (IDatiTipoCodice) jComboBoxTipoCodiceStanox.getSelectedItem();
        IDatiTipoCodice categoria = (IDatiTipoCodice) jComboBoxTipoCodiceCategoria.getSelectedItem();
        return () -> {
            importa(cartella, tiploc, stanox, categoria);
            return null;
        };
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        // The superclass stores its own values first; only the three code types are added here.
        super.salvaValori(valoriSalvati);
        salvaTipoCodice(valoriSalvati, "TipoCodiceTiploc", jComboBoxTipoCodiceTiploc);
        salvaTipoCodice(valoriSalvati, "TipoCodiceStanox", jComboBoxTipoCodiceStanox);
        salvaTipoCodice(valoriSalvati, "TipoCodiceCategoria", jComboBoxTipoCodiceCategoria);
    }

    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceCategoria;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceStanox;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceTiploc;
}
