package com.cymelia.importazioni.queenslandrail;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.FinestraImportazione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Window of the Queensland Rail Excel (XLSB) import: planned timetable or actual data, as chosen
 * by the menu item. The user picks the code type of the station names and one or more files; the
 * import runs on a worker thread and writes its messages to a log.
 */
public class QRImportFrame extends FinestraImportazione {

    /**
     * Fixed for the life of the window; it chooses the lock state, the title, the visible options
     * and the import run.
     */
    private QRImportMode mode;
    /**
     * Replaced as a whole on each selection, never appended to; empty until the user picks files.
     */
    private List<File> inputFiles = new ArrayList<>();

    public QRImportFrame(TrenoBase trenoBase, QRImportMode mode) {
        super(trenoBase, "QRImport");
        this.mode = mode;
        // The planned import creates trains, so it needs an unlocked scenario; actual data are
        // stored against a locked one, as for every other actual data import.
        if (!apri(mode == QRImportMode.PIANIFICATO,
                mode == QRImportMode.PIANIFICATO ? "Scenario must be unlocked!" : "Scenario must be locked!")) {
            // The scenario is not in the required lock state, so the components are never built.
            return;
        }
        setTitle(mode == QRImportMode.PIANIFICATO ? "Queensland Rail planned timetable import" : "Queensland Rail actual data import");
        initComponents();
    }

    /**
     * Reads the files and stores what they hold. Runs on the worker thread; errors end in the log.
     */
    void carica(IDatiTipoCodice tipoCodice, List<File> files, boolean useActualAsPlanned, boolean addWeekdayToName) throws Exception {
        // QRImport shows its progress on the bar.
        setIndeterminate(false);
        // QRImport gets this frame so that it can write to the log and move the progress bar.
        QRImport qrImport = new QRImport(this, io, trenoBase, tipoCodice, files);
        if (mode == QRImportMode.PIANIFICATO) {
            qrImport.importPlannedData(useActualAsPlanned, addWeekdayToName);
        } else {
            qrImport.importActualData();
        }
        // Reached only when the import returns normally; an exception skips this line and ends in
        // the log.
        writeLog("Import completed");
    }

    /** Writes to the log, opened on first use; every line is also echoed to standard output. */
    void writeLog(String str) {
        addEvent(str);
        System.out.println(str);
    }

    private void aggiornaAddWeekday() {
        // The weekday is added only to trains made from actual times, one per day.
        jCheckBoxAddWeekday.setEnabled(jCheckBoxUseActualAsPlanned.isSelected());
    }

    private void initComponents() {
        jComboBoxTypeName = comboTipoCodice("TypeNameId", null);
        jTextFieldFiles = new JTextField(40);
        jTextFieldFiles.setEditable(false);
        JButton jButtonSelectFiles = new JButton("Select");
        // Both options default to false when they were never saved.
        jCheckBoxUseActualAsPlanned = new JCheckBox("Use actual times as planned times", (boolean) valoriSalvati().getOrDefault("UseActualAsPlanned", false));
        jCheckBoxAddWeekday = new JCheckBox("Add weekday to train number", (boolean) valoriSalvati().getOrDefault("AddWeekdayToName", false));
        // The two options only change how planned trains are built.
        jCheckBoxUseActualAsPlanned.setVisible(mode == QRImportMode.PIANIFICATO);
        jCheckBoxAddWeekday.setVisible(mode == QRImportMode.PIANIFICATO);
        // Runs after the saved values are restored, so the weekday box starts enabled only if the
        // restored actual-as-planned box is ticked.
        aggiornaAddWeekday();
        JButton jButtonImport = new JButton("Import");
        JButton jButtonClose = new JButton("Close");
        jButtonSelectFiles.addActionListener(evt -> jButtonSelectFilesActionPerformed());
        jCheckBoxUseActualAsPlanned.addActionListener(evt -> aggiornaAddWeekday());
        jButtonImport.addActionListener(evt -> jButtonImportActionPerformed());
        jButtonClose.addActionListener(evt -> close());
        componi(pannelloFile("Files", jTextFieldFiles, jButtonSelectFiles),
                griglia(1, griglia(2, "Type name", jComboBoxTypeName), jCheckBoxUseActualAsPlanned, jCheckBoxAddWeekday), jButtonImport, jButtonClose);
    }

    private void jButtonSelectFilesActionPerformed() {
        // Several files may be chosen; null means the chooser was cancelled and the previous
        // selection stays.
        File[] scelti = scegliFile(JFileChooser.FILES_ONLY, true, new SimpleFilter("xlsb"));
        if (scelti != null) {
            inputFiles = new ArrayList<>(Arrays.asList(scelti));
            StringBuilder sb = new StringBuilder();
            for (File f : inputFiles) {
                // The separator goes before every name but the first, e.g. "a.xlsb; b.xlsb".
                sb.append(sb.length() == 0 ? "" : "; ").append(f.getName());
            }
            jTextFieldFiles.setText(sb.toString());
        }
    }

    private void jButtonImportActionPerformed() {
        if (inputFiles.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, "No file selected", "Error", 2);
            return;
        }
        // The choices are read here on the event thread, before the worker starts.
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTypeName.getSelectedItem();
        // A copy, so the worker keeps a fixed list even if another selection is made while it
        // runs.
        List<File> files = new ArrayList<>(inputFiles);
        boolean useActualAsPlanned = mode == QRImportMode.PIANIFICATO && jCheckBoxUseActualAsPlanned.isSelected();
        // A ticked but disabled weekday box counts as false, as does any option in actual mode.
        boolean addWeekday = useActualAsPlanned && jCheckBoxAddWeekday.isSelected();
        avvia("Importing...", () -> {
            carica(tipoCodice, files, useActualAsPlanned, addWeekday);
            return null;
        }, null);
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        // With nothing selected the type is not written, and the previously saved value stays in
        // the map.
        if (jComboBoxTypeName.getSelectedItem() != null) {
            salvaTipoCodice(valoriSalvati, "TypeNameId", jComboBoxTypeName);
        }
        // Saved in actual mode too, where the boxes are hidden, so the planned window reopens with
        // the user's last choice.
        valoriSalvati.put("UseActualAsPlanned", jCheckBoxUseActualAsPlanned.isSelected());
        valoriSalvati.put("AddWeekdayToName", jCheckBoxAddWeekday.isSelected());
    }

    private JCheckBox jCheckBoxAddWeekday;
    private JCheckBox jCheckBoxUseActualAsPlanned;
    private JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private JTextField jTextFieldFiles;
}
