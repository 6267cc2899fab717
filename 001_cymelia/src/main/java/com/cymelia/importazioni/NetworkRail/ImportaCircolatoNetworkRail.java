/*
 * Lets the user pick one or more files and the import options, then hands them to a
 * NetworkRailCircolatoParser on a worker thread. The constructor checks the text bundle's version
 * against the program's and exits on a mismatch or a missing bundle, then builds the controls only
 * if apri accepts the scenario. Pressing Import copies the file list, the two chosen code types,
 * the comma-separated location filter and the three check boxes into locals first, so the worker
 * closure reads no Swing state. importa feeds the files in list order to one parser and calls
 * fixTransiti once, after the last file.
 */
package com.cymelia.importazioni.NetworkRail;

import com.cymelia.base.TrenoBase;
import com.cymelia.importazioni.FinestraImportazione;
import com.cymelia.importazioni.ProgressUpdaterFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Window of the Network Rail actual data import: gzipped CSV files of train movements, matched to
 * the trains imported from CIF by their schedule ids, are stored as actual data of the (locked)
 * scenario by a NetworkRailCircolatoParser.
 */
public class ImportaCircolatoNetworkRail extends FinestraImportazione {

    /**
     * Loaded in the constructor and used for every label and title; a missing bundle or key ends
     * the program instead of leaving this null.
     */
    private ResourceBundle testi;
    /**
     * Starts empty, so Import does nothing until a file choice succeeds; each successful browse
     * replaces the whole list.
     */
    private List<File> files = new ArrayList<>();

    public ImportaCircolatoNetworkRail(TrenoBase tb) {
        super(tb, "ImportaCircolatoNetworkRail");
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.testi", TrenoMain.lingua);
            // The bundle carries the program version it was written for; any difference ends the
            // JVM with status 0.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Actual data are stored against a locked timetable only.
        if (!apri(false, testi.getString("ImportaCircolatoNetworkRail.scenarioNonBloccato"))) {
            // Returning here leaves the window without components or title.
            return;
        }
        initComponents();
        setTitle(testi.getString("ImportaCircolatoNetworkRail.titolo"));
    }

    /**
     * Stores the actual data of the files, then makes arrival and departure of passing points
     * equal. Runs on the worker thread.
     *
     * @param tiplocs the only locations to import, or null or empty for all
     */
    void importa(List<File> files, int idTipoCodiceTiploc, int idTipoCodiceStanox, boolean orarioPubblicato, boolean verbose,
            boolean tutteLeFonti, Set<String> tiplocs) throws IOException {
        // A single parser serves every file, so whatever it accumulates, together with the
        // progress updater and event log, spans the whole batch; an empty location set is passed
        // as is.
        NetworkRailCircolatoParser parser = new NetworkRailCircolatoParser(trenoBase.trenoMain.connection, io, idTipoCodiceTiploc,
                idTipoCodiceStanox, orarioPubblicato, trenoBase.datiScenario, new ProgressUpdaterFrame(this), this::addEvent, verbose,
                tutteLeFonti, tiplocs);
        for (File f : files) {
            parser.parse(f, f.getName());
        }
        // Called once, only after every file has gone through the same parser.
        parser.fixTransiti();
    }

    private void initComponents() {
        jTextFieldFiles = new JTextField(30);
        jTextFieldFiles.setEditable(false);
        JButton jButtonSfoglia = new JButton(testi.getString("ImportaCircolatoNetworkRail.sfoglia"));
        // The keys given here are the same ones salvaValori uses to store the choices.
        jComboBoxTipoCodiceTiploc = comboTipoCodice("TipoCodiceTiploc", "TIPLOC");
        jComboBoxTipoCodiceStanox = comboTipoCodice("TipoCodiceStanox", "STANOX");
        jTextFieldTiplocs = new JTextField();
        jCheckBoxOrarioPubblicato = new JCheckBox(testi.getString("ImportaCircolatoNetworkRail.orarioPubblicato"));
        jCheckBoxTutteLeFonti = new JCheckBox(testi.getString("ImportaCircolatoNetworkRail.tutteLeFonti"));
        jCheckBoxVerbose = new JCheckBox(testi.getString("ImportaCircolatoNetworkRail.verboseLog"));
        JButton jButtonImporta = new JButton(testi.getString("ImportaCircolatoNetworkRail.importa"));
        JButton jButtonChiudi = new JButton(testi.getString("ImportaCircolatoNetworkRail.chiudi"));
        jButtonSfoglia.addActionListener(evt -> jButtonSfogliaActionPerformed());
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        // Zero rows means as many as needed, with two columns filled left to right: three
        // label/control rows, then published timetable and all sources side by side, then verbose
        // alone.
        JPanel pannelloOpzioni = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloOpzioni.add(new JLabel(testi.getString("ImportaCircolatoNetworkRail.tipoCodiceTiploc")));
        pannelloOpzioni.add(jComboBoxTipoCodiceTiploc);
        pannelloOpzioni.add(new JLabel(testi.getString("ImportaCircolatoNetworkRail.tipoCodiceStanox")));
        pannelloOpzioni.add(jComboBoxTipoCodiceStanox);
        pannelloOpzioni.add(new JLabel(testi.getString("ImportaCircolatoNetworkRail.tiplocs")));
        pannelloOpzioni.add(jTextFieldTiplocs);
        pannelloOpzioni.add(jCheckBoxOrarioPubblicato);
        pannelloOpzioni.add(jCheckBoxTutteLeFonti);
        pannelloOpzioni.add(jCheckBoxVerbose);
        componi(pannelloFile(testi.getString("ImportaCircolatoNetworkRail.file"), jTextFieldFiles, jButtonSfoglia), pannelloOpzioni,
                jButtonImporta, jButtonChiudi);
    }

    private void jButtonSfogliaActionPerformed() {
        // Files only, with multiple selection; null (a cancelled dialog) keeps the previous
        // selection and text.
        File[] scelti = scegliFile(JFileChooser.FILES_ONLY, true, null);
        if (scelti != null) {
            files = new ArrayList<>(Arrays.asList(scelti));
            // Shows the names only, for example "a.csv.gz; b.csv.gz".
            jTextFieldFiles.setText(String.join("; ", files.stream().map(File::getName).toArray(String[]::new)));
        }
    }

    private void jButtonImportaActionPerformed() {
        if (files.isEmpty()) {
            return;
        }
        List<File> daImportare = new ArrayList<>(files);
        // Both combos are expected to have a selection; a null item would fail the cast's getID
        // call.
        int idTiploc = ((IDatiTipoCodice) jComboBoxTipoCodiceTiploc.getSelectedItem()).getID();
        int idStanox = ((IDatiTipoCodice) jComboBoxTipoCodiceStanox.getSelectedItem()).getID();
        Set<String> tiplocs = new HashSet<>();
        // Commas split the text, and blanks and empty pieces are dropped: "A, ,B" gives {A, B},
        // while empty text gives an empty set, which importa reads as all locations.
        for (String s : jTextFieldTiplocs.getText().split(",")) {
            if (!s.trim().isEmpty()) {
                tiplocs.add(s.trim());
            }
        }
        boolean orarioPubblicato = jCheckBoxOrarioPubblicato.isSelected();
        boolean verbose = jCheckBoxVerbose.isSelected();
        boolean tutte = jCheckBoxTutteLeFonti.isSelected();
        // The callable returns null only to satisfy its type; it uses just the values captured
        // above.
        avvia(testi.getString("ImportaCircolatoNetworkRail.titolo"), () -> {
            importa(daImportare, idTiploc, idStanox, orarioPubblicato, verbose, tutte, tiplocs);
            return null;
        }, null);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        salvaTipoCodice(valoriSalvati, "TipoCodiceTiploc", jComboBoxTipoCodiceTiploc);
        salvaTipoCodice(valoriSalvati, "TipoCodiceStanox", jComboBoxTipoCodiceStanox);
    }

    private JCheckBox jCheckBoxOrarioPubblicato;
    private JCheckBox jCheckBoxTutteLeFonti;
    private JCheckBox jCheckBoxVerbose;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceStanox;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceTiploc;
    private JTextField jTextFieldFiles;
    private JTextField jTextFieldTiplocs;
}
