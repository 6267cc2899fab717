/*
 * A Swing window that imports service codes from a CSV file into the timetable data reached
 * through an InterfacciaOrario. The user picks a file, a code type and a separator. The import
 * then runs on a background worker: each record names a train number or a group description, a
 * service code and an optional starting station. The code is written on the route passages of the
 * matched trains and groups, then the data is saved and a summary is shown. The separator, the
 * chooser directories and the frame state live in the saved-values map for NOME_MODULO; closing
 * the window stores them and releases the timetable interface.
 */
package com.cymelia.importazioni.serviceCodeImport;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.worker.BetterSwingWorker;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Implements TimetableRefreshable with empty callbacks, so it is registered as the owner of its
 * InterfacciaOrario but ignores refresh notifications.
 */
public class ImportaServiceCode extends JFrame implements TimetableRefreshable{
    /**
     * Key for tb.getValoriSalvati, shared by the constructor, the close handler and both file
     * choosers, so they all read and write the same saved values.
     */
    private final String NOME_MODULO = "com.cymelia.importazioni.serviceCodeImport";
    /**
     * Used both when no separator was saved and when the separator field is blank at import time.
     */
    private final String DEFAULT_CSV_SEPARATOR = ",";
    /**
     * Obtained from the factory with this window as owner and handed back in formWindowClosing.
     */
    private InterfacciaOrario io;
    /**
     * Built once from the code types known at construction; its selected item picks which
     * station-name map resolves the third CSV column.
     */
    private final TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    private final TrenoBase tb;
    private ResourceBundle testi;
    /**
     * Replaced with a new ParserLog on each import run and null until the first run, which is why
     * onError checks it before calling finish.
     */
    private ParserLog log;

    public ImportaServiceCode(TrenoBase tb) {
        this.tb = tb;
        // Must precede the combo model creation below, which reads the code types through io.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.serviceCodeImport.testi", TrenoMain.lingua);
            // A missing bundle or a version string differing from TrenoMain.versioneProgramma
            // terminates the whole JVM, not just this window.
            if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException ex) {
            System.exit(0);
        }
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        // Must run after tipoCodiceComboBoxModel is assigned, because it installs that model, and
        // before the setters below, because it creates the components they touch.
        initComponents();
        setTitle(testi.getString("ImportaServiceCode.Title"));
        // Overrides the "," placed by initComponents; the cast matches the String stored by
        // formWindowClosing.
        jTextFieldCSVSeparator.setText((String) valoriSalvati.getOrDefault("CSVSeparator", DEFAULT_CSV_SEPARATOR));
        jButtonSelectFile.setText(testi.getString("ImportaServiceCode.Select"));
        jButtonImport.setText(testi.getString("ImportaServiceCode.Import"));
        jButtonSaveTemplate.setText(testi.getString("ImportaServiceCode.saveTemplate"));
        jLabelTypeName.setText(testi.getString("Generic.tipoCodice"));
        jLabelInputFile.setText(testi.getString("ImportaServiceCode.File"));
        jLabelCsvSeparator.setText(testi.getString("ImportaServiceCode.CSVSeparator"));
        // Runs last, after the components are built and packed, so the saved frame values are
        // applied to the finished window.
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    @SuppressWarnings("Unchecked")
    private void initComponents() {
        jButtonImport = new JButton();
        jLabelCsvSeparator = new JLabel();
        jTextFieldCSVSeparator = new JTextField();
        jLabelTypeName = new JLabel();
        jComboBoxTypeName = new JComboBox<>();
        jLabelInputFile = new JLabel();
        jTextFieldFilePath = new JTextField();
        jButtonSelectFile = new JButton();
        jButtonSaveTemplate = new JButton();
        // Closing does nothing by default; the listener below routes it to formWindowClosing,
        // which saves state and disposes explicitly.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        // These literal texts are placeholders; the constructor replaces them with bundle strings
        // right after this method returns.
        jButtonImport.setText("Import");
        jButtonImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });
        jLabelCsvSeparator.setText("CSV Separator:");
        jTextFieldCSVSeparator.setText(",");
        jLabelTypeName.setText("Type name");
        jComboBoxTypeName.setModel(tipoCodiceComboBoxModel);
        jLabelInputFile.setText("CSV File");
        jButtonSelectFile.setText("Select");
        jButtonSelectFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectFileActionPerformed(evt);
            }
        });
        jButtonSaveTemplate.setText("Save template");
        jButtonSaveTemplate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveTemplateActionPerformed(evt);
            }
        });
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The two action buttons sit right-aligned on their own row; both labels in the left
        // column are fixed at 89 pixels, the separator field at 40, and the combo box stretches
        // from a preferred 409.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonSaveTemplate)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonImport))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(jLabelInputFile, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jTextFieldFilePath))
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING) 
                                    .addComponent(jLabelTypeName, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabelCsvSeparator))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jTextFieldCSVSeparator, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                    .addComponent(jComboBoxTypeName, 0, 409, Short.MAX_VALUE))))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSelectFile)))
                .addContainerGap())
        );
        // Rows run file, type, separator; the growing unrelated gap pushes the button row to the
        // bottom when the window is enlarged.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonSelectFile)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelInputFile)
                        .addComponent(jTextFieldFilePath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTypeName)
                    .addComponent(jComboBoxTypeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldCSVSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCsvSeparator))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonImport)
                    .addComponent(jButtonSaveTemplate))
                .addContainerGap())
        );
        pack();
    }

    /**
     * The path is trimmed and read on the click, and the import runs in a background worker. The
     * worker's result is not used. Messages are shown from doInBackground; an exception escaping
     * it is shown by onError, after the data is saved.
     */
    private void jButtonImportActionPerformed(ActionEvent evt) {
        final File file = new File(jTextFieldFilePath.getText().trim());

        final BetterSwingWorker<String> worker = new BetterSwingWorker<String>(){

            // Left empty because doInBackground returns null and shows its own result dialogs.
            @Override
            protected void onDone(String result) {

            }

            @Override
            protected void onError(RuntimeException ex) {
                try {
                    io.salvaDatiComuniEOrario();
                } catch (Exception e) {
                    TrenoOptionPane.showMessageDialog(ImportaServiceCode.this, e.toString(), 2);
                }
                TrenoOptionPane.showMessageDialog(ImportaServiceCode.this, ex.toString(), 2);
                if (log != null) {
                    log.finish();
                }
            }

            @Override
            protected void onCancelled() {

            }

            @Override
            protected String doInBackground() throws Exception {
                // Assigned from the worker thread before any record is read, so addEvent never
                // sees a null log during a run.
                log = new ParserLog();
                try{
                    // success counts trains updated, not records: a group row with three member
                    // trains adds three, while skipped counts rejected records.
                    int success = 0;
                    int skipped = 0;
                    // Only the first character of the separator is used, so ";;" parses with ';'.
                    // The header option makes the parser consume the first line, such as the
                    // template header, instead of importing it.
                    final CSVFormat CSV_FORMAT = CSVFormat
                            .newFormat(getCSVSeparator().charAt(0))
                            .withFirstRecordAsHeader();
                    if(file != null && file.exists()) {
                        try (FileReader reader = new FileReader(file)) {
                            final CSVParser parser = new CSVParser(reader, CSV_FORMAT);
                            // All records are read into memory before processing starts.
                            for (CSVRecord record : parser.getRecords()) {
                                // A row must have all three fields even though the station is
                                // optional: "123,A" is skipped, while "123,A," is accepted with an
                                // empty station.
                                if (record.size() < 3) {
                                    addEvent("Line does not contain 3 columns, please download the template and try again, values: " + getCSVRecordValues(record));
                                    skipped++;
                                    continue;
                                }
                                // Both lookups use the same first column; when it matches a train
                                // number, the train branch below wins and the group match is not
                                // used.
                                IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(record.get(0));
                                Integer idFamiglia = io.getFamiglie().getFamigliaDaDescrizione(record.get(0));
                                if (idTreno == null && idFamiglia == null) {
                                    addEvent("Train number " + record.get(0) + " not found, values: " + getCSVRecordValues(record));
                                    skipped++;
                                    continue;
                                }
                                IDatiLocalita beginLocation = null;
                                // Trimmed, so a blank station means the code applies from the
                                // first passage of each route.
                                String stationName = record.get(2).trim();
                                if (!stationName.isEmpty()) {
                                    // The name is resolved in the map of the selected code type,
                                    // so the same station text can match under one type and fail
                                    // under another.
                                    beginLocation = io.getInfrastruttura()
                                            .getMapNomiLocalita(tipoCodiceComboBoxModel.getSelectedItem())
                                            .getOrDefault(stationName, null);
                                }
                                // Only a non-empty name that fails to resolve is rejected; an
                                // empty name leaves beginLocation null on purpose.
                                if (beginLocation == null && !stationName.isEmpty()) {
                                    addEvent("Station name " + stationName + " not found (check type name), values: " + getCSVRecordValues(record));
                                    skipped++;
                                    continue;
                                }
                                final HashSet<IDTreno> setTrains = new HashSet<>();
                                final HashSet<Integer> setGroups = new HashSet<>();
                                if (idTreno != null) {
                                    setTrains.add(idTreno);
                                    // A train that belongs to a group also gets the group's route
                                    // updated with the same code.
                                    if (!idTreno.isTrenoSingolo() && idTreno.getIDFamiglia() != null) {
                                        setGroups.add(idTreno.getIDFamiglia());
                                    }
                                } else {
                                    // A group row updates the group route and every member train
                                    // returned by getTreniFamiglia.
                                    setGroups.add(idFamiglia);
                                    setTrains.addAll(io.getFamiglie().getTreniFamiglia(idFamiglia));
                                }
                                for (IDTreno train : setTrains) {
                                    // Starting at true when no station was given means
                                    // beginLocation, null in that case, is never dereferenced.
                                    // Once true the flag stays true, so on a route A, B, C with
                                    // station B, passages B and C get the code. Only passages with
                                    // a non-null datiPercorsoArco are written.
                                    boolean beginLocationFound = stationName.isEmpty();
                                    for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(train)) {
                                        if (!beginLocationFound) {
                                            beginLocationFound = dpl.idLocalita == beginLocation.getID();
                                        }
                                        if (beginLocationFound && dpl.datiPercorsoArco != null) {
                                            io.getTreni().setServiceCode(train, dpl.passaggio, record.get(1));
                                        }
                                    }
                                    // Incremented even when the station never appears on this
                                    // train's route and nothing was written.
                                    success++;
                                }
                                for (Integer groupId : setGroups) {
                                    // Same start-from-station rule as for trains, applied to the
                                    // group's route passages and their datiFamigliaPercorsoArco.
                                    boolean isBeginLocationFound = stationName.isEmpty();
                                    for (DatiFamigliaPercorsoLocalita dpl : io.getFamiglie().getPercorsoFamiglia(groupId)) {
                                        if (!isBeginLocationFound) {
                                            isBeginLocationFound = dpl.idLocalita == beginLocation.getID();
                                        }
                                        if (isBeginLocationFound && dpl.datiFamigliaPercorsoArco != null) {
                                            io.getFamiglie().setServiceCode(groupId, dpl.passaggio, record.get(1));
                                        }
                                    }
                                }
                            }
                        }
                        // Saved once after all records, and only when the file existed and was
                        // read without an IOException.
                        io.salvaDatiComuniEOrario();
                        // The format receives success then skipped as arguments {0} and {1}.
                        TrenoOptionPane.showMessageDialog(ImportaServiceCode.this, MessageFormat.format(testi.getString("ImportaServiceCode.DoneMessage"), new Object[]{success, skipped}) , testi.getString("ImportaServiceCode.Done"), 3);
                        log.finish();
                    } else {
                        TrenoOptionPane.showMessageDialog(ImportaServiceCode.this, testi.getString("ImportaServiceCode.FileNotFound"), 2);
                    }
                } catch (IOException e){
                    TrenoOptionPane.showMessageDialog(ImportaServiceCode.this, e.getMessage(), 2);
                }
                return null;
            }
        };

        worker.execute();
    }

    /**
     * Joins every field of the record with ", " for log messages, e.g. fields 123, A and X give
     * "123, A, X".
     */
    private String getCSVRecordValues(final CSVRecord record) {
        final List<String> values = new ArrayList<>();
        for (final String value : record) {
            values.add(value);
        }
        return String.join(", ", values);
    }

    /**
     * Every event is added to the log with false as its second argument.
     */
    private void addEvent(final String message) {
        log.addEvent(message, false);
    }

    /**
     * Because of the trim, a separator made only of whitespace, such as a tab, falls back to the
     * comma.
     */
    private String getCSVSeparator() {
        final String separator = jTextFieldCSVSeparator.getText().trim();
        if(separator.isEmpty()) {
            return DEFAULT_CSV_SEPARATOR;
        } else {
            return separator;
        }
    }
    /**
     * Stores the raw field text, untrimmed, which the constructor restores on the next opening;
     * the interface is released before the frame is disposed.
     */
    private void formWindowClosing(WindowEvent evt) {
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        valoriSalvati.put("CSVSeparator", jTextFieldCSVSeparator.getText());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }


    /**
     * The chooser opens in the remembered directory; on approval the path goes into the field and
     * the file's parent directory into the module's map for next time.
     */
    private void jButtonSelectFileActionPerformed(ActionEvent evt) {
        final JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaServiceCode.SelectImportFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        final FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        if(valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            jTextFieldFilePath.setText(jfc.getSelectedFile().getPath());
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }

    /**
     * Remembers the directory before writing, so it is kept even if the write fails. A name
     * without a case-insensitive ".csv" ending gets one appended: "codes" becomes "codes.csv",
     * while "CODES.CSV" is kept.
     */
    private void jButtonSaveTemplateActionPerformed(ActionEvent evt) {
        final JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaServiceCode.TemplateFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        final FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        if(valoriSalvati.get("TemplateDirectory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("TemplateDirectory"));
        }
        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            valoriSalvati.put("TemplateDirectory", jfc.getSelectedFile().getParentFile());
            File templateFile = jfc.getSelectedFile();
            if(!templateFile.getName().toLowerCase().endsWith(".csv")) {
                templateFile = new File(templateFile.getAbsolutePath() + ".csv");
            }
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(templateFile))) {
                // Only the header line is written; the import's first-record-as-header setting
                // skips it, and its three names match the columns read by record.get(0), (1) and
                // (2).
                writer.write("TrainNumber,ServiceCode,FromOCP(optional)");
            } catch (IOException e){
                TrenoOptionPane.showMessageDialog(this, e.getMessage(), 2);
                return;
            }
            TrenoOptionPane.showMessageDialog(ImportaServiceCode.this, testi.getString("ImportaServiceCode.TemplateSaved"), 3);
        }
    }
    /**
     * Empty: the window does not react to timetable refresh notifications.
     */
    @Override
    public void dataRefreshed(DataRefreshedList drl) {

    }

    /**
     * Empty: this window shows no save button to update.
     */
    @Override
    public void aggiornaBottoneSalva() {

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonImport;
    private JButton jButtonSaveTemplate;
    private JButton jButtonSelectFile;
    /**
     * Holds the code types; its selected item is what getMapNomiLocalita receives during import.
     */
    private JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private JLabel jLabelCsvSeparator;
    private JLabel jLabelInputFile;
    private JLabel jLabelTypeName;
    private JTextField jTextFieldCSVSeparator;
    private JTextField jTextFieldFilePath;
    // End of variables declaration//GEN-END:variables
}
