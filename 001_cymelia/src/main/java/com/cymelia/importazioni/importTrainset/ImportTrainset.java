/*
 * Swing window that reads a CSV file and assigns trainsets either to single trains at given passes
 * or to whole train groups, applying every accepted change inside one action group. The
 * constructor loads localized texts, obtains an InterfacciaOrario for this window, and restores
 * the last code type, CSV separator and frame state. formWindowClosing saves these back and
 * releases the interface, and close() runs that same path. Pressing Import checks the file, starts
 * an ImportTrainsetThread with the chosen mode and shows a loading dialog; startImportTreniSingoli
 * or startImportFamiglie then parse, validate and apply on the event thread, and hide that dialog
 * at the end. Rows that cannot be used are recorded in a ParserLog and skipped, and only a
 * missing, unreadable or failing file marks the import as failed.
 */
package com.cymelia.importazioni.importTrainset;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Modulo di importazione composizione treni da modello standard / Train trainset's import module according to the standard model 
 */

public class ImportTrainset extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    /**
     * Key under which both the cross-scenario and the per-scenario saved values of this window are
     * stored.
     */
    private final String NOME_MODULO = "ImportTrainset";
    private TrenoBase tb;
    /**
     * Timetable interface obtained in the constructor for this window; every read and write of
     * trains, groups and trainsets goes through it, and formWindowClosing releases it.
     */
    private InterfacciaOrario io;
    /**
     * Loading dialog shown while an import runs; the Import button creates it, and either import
     * method hides it and sets it to null at the end.
     */
    private DialogCaricamento dc;
    /**
     * Model of the code type combo; its selected item decides which trainset names the import
     * searches, and its id is saved on close.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private ResourceBundle testi;
    /**
     * Used when the separator field is blank, and as the initial value before any separator has
     * been saved.
     */
    private String DEFAULT_CSV_SEPARATOR = ",";
    private ButtonGroup buttonGroupModalitaImport;
    private JButton jButtonImport;
    private JButton jButtonSaveTemplate;
    private JButton jButtonSelectFile;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JLabel jLabelCsvSeparator;
    private JLabel jLabelModalitaImportazione;
    private JLabel jLabelSelectFile;
    private JLabel jLabelTypeName;
    private JRadioButton jRadioButtonGruppiTreno;
    private JRadioButton jRadioButtonTreniSingoli;
    private JTextField jTextFieldCSVSeparator;
    private JTextField jTextFieldSelectedFile;

    /**
     * Order matters: texts first, then the timetable interface and combo model, then the generated
     * components, and only then the localized labels and saved values, because the setText calls
     * need the components that initComponents creates.
     */
    public ImportTrainset(TrenoBase tb) {
        this.tb = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.importTrainset.testi", TrenoMain.lingua);
            // Quits the whole application when the bundle's program version differs from the
            // running one; a missing bundle exits the same way.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Pairs with releaseInterfacciaOrario in formWindowClosing, which close() also reaches.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb,this);
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        initComponents();
        setTitle(testi.getString("ImportTrainset.title"));
        jButtonSelectFile.setText(testi.getString("ImportTrainset.select"));
        jButtonImport.setText(testi.getString("ImportTrainset.import"));
        jLabelTypeName.setText(testi.getString("Generic.tipoCodice"));
        jLabelSelectFile.setText(testi.getString("ImportTrainset.file"));
        jButtonSaveTemplate.setText(testi.getString("ImportTrainset.saveTemplate"));
        // Restores the separator from the cross-scenario values, falling back to a comma the first
        // time; the stored text is the raw field content saved on close.
        jTextFieldCSVSeparator.setText((String)tb.getValoriSalvatiCrossScenario(NOME_MODULO).getOrDefault("CSVSeparator",DEFAULT_CSV_SEPARATOR));
        jLabelCsvSeparator.setText(testi.getString("ImportTrainset.CSVSeparator"));
        jLabelModalitaImportazione.setText(testi.getString("ImportTrainset.importMode"));
        jRadioButtonTreniSingoli.setText(testi.getString("ImportTrainset.importModeSingleTrains"));
        jRadioButtonGruppiTreno.setText(testi.getString("ImportTrainset.importModeTrainGroups"));
        jComboBoxTipoCodice.setModel(tipoCodiceModel);
        // Restores the code type only if one was saved earlier; otherwise the model keeps its own
        // initial selection.
        if (tb.getValoriSalvatiCrossScenario(NOME_MODULO).containsKey("IDTipoCodice")) {
            tipoCodiceModel.setSelectedItemId((Integer)tb.getValoriSalvatiCrossScenario(NOME_MODULO).get("IDTipoCodice"));
        }
        // Per-scenario frame state is restored last, after the layout has been packed.
        SalvataggiFrame.carica(this,tb.getValoriSalvati(NOME_MODULO));
    }


    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupModalitaImport = new ButtonGroup();
        jLabelSelectFile = new JLabel();
        jTextFieldSelectedFile = new JTextField();
        jButtonSelectFile = new JButton();
        jButtonImport = new JButton();
        jLabelTypeName = new JLabel();
        jComboBoxTipoCodice = new JComboBox<>();
        jRadioButtonTreniSingoli = new JRadioButton();
        jRadioButtonGruppiTreno = new JRadioButton();
        jLabelModalitaImportazione = new JLabel();
        jButtonSaveTemplate = new JButton();
        jLabelCsvSeparator = new JLabel();
        jTextFieldCSVSeparator = new JTextField();

        // The frame is disposed on close, and the save step is hooked to windowClosing so that it
        // runs before the frame goes away.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelSelectFile.setText("Select file:");

        jButtonSelectFile.setText("select");
        jButtonSelectFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectFileActionPerformed(evt);
            }
        });

        jButtonImport.setText("Import");
        jButtonImport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });

        jLabelTypeName.setText("Type name:");

        buttonGroupModalitaImport.add(jRadioButtonTreniSingoli);
        // Single trains is the default mode; the button group keeps the two modes exclusive, and
        // both the import and the template follow this choice.
        jRadioButtonTreniSingoli.setSelected(true);
        jRadioButtonTreniSingoli.setText("Single trains");

        buttonGroupModalitaImport.add(jRadioButtonGruppiTreno);
        jRadioButtonGruppiTreno.setText("Train groups");

        jLabelModalitaImportazione.setText("Import mode");

        jButtonSaveTemplate.setText("save template");
        jButtonSaveTemplate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveTemplateActionPerformed(evt);
            }
        });

        jLabelCsvSeparator.setText("CSV Separator:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabelTypeName)
                                                        .addComponent(jLabelSelectFile)
                                                        .addComponent(jLabelCsvSeparator)
                                                        .addComponent(jLabelModalitaImportazione))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(jComboBoxTipoCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addComponent(jTextFieldSelectedFile))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jButtonSelectFile))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(jTextFieldCSVSeparator, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(jRadioButtonTreniSingoli)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(jRadioButtonGruppiTreno)))
                                                                .addGap(0, 248, Short.MAX_VALUE)))
                                        .addGap(6, 6, 6))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(jButtonSaveTemplate)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jButtonImport)
                                        .addContainerGap())))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelSelectFile)
                                        .addComponent(jTextFieldSelectedFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonSelectFile))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelTypeName)
                                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelCsvSeparator)
                                        .addComponent(jTextFieldCSVSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelModalitaImportazione)
                                        .addComponent(jRadioButtonTreniSingoli)
                                        .addComponent(jRadioButtonGruppiTreno))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonImport)
                                        .addComponent(jButtonSaveTemplate))
                                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Lets the user pick the CSV to import and writes its absolute path into the field; cancelling
     * leaves the field as it was.
     */
    private void jButtonSelectFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSelectFileActionPerformed
        JFileChooser jfc = new JFileChooser();
        //imposto cartella di default
        if (tb.getValoriSalvatiCrossScenario(NOME_MODULO).containsKey("DefaultFolderPath")) {
            //dalla seconda volta posso impostare la cartella per l'import dei dati treni
            File folder = new File((String) tb.getValoriSalvatiCrossScenario(NOME_MODULO).get("DefaultFolderPath"));
            if (folder.exists() && folder.isDirectory()) {
                jfc.setCurrentDirectory(folder);
            }
        }
        jfc.setFileFilter(new SimpleFilter(".csv"));

        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // The CSV filter is preselected while the accept-all filter stays available, so any file
        // can still be chosen.
        jfc.setAcceptAllFileFilterUsed(true);
        if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Stores the folder of the file currently shown in the field, before the new choice
        // replaces it, and only when that path names an existing file.
        File f = new File(jTextFieldSelectedFile.getText());
        if (f.isFile() && f.getParentFile() != null && f.getParentFile().isDirectory()) {
            tb.getValoriSalvatiCrossScenario(NOME_MODULO).put("DefaultFolderPath", f.getParentFile().getAbsolutePath());
        }
        jTextFieldSelectedFile.setText(jfc.getSelectedFile().getAbsolutePath());
    }//GEN-LAST:event_jButtonSelectFileActionPerformed

    /**
     * Hands the work to an ImportTrainsetThread, passing true for single trains and false for
     * train groups, then shows the loading dialog.
     */
    private void jButtonImportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonImportActionPerformed
        File f = new File(jTextFieldSelectedFile.getText());
        // Only an existing regular file starts the import; a directory or an empty field gets the
        // warning below instead.
        if (f.exists() && f.isFile()) {
            ImportTrainsetThread thread = new ImportTrainsetThread(this, jRadioButtonTreniSingoli.isSelected());
            thread.start();
            // The dialog is assigned here on the event thread. The import methods hide it from a
            // runnable queued with invokeLater, which also runs on the event thread, so that
            // runnable cannot read this field before the assignment.
            dc = new DialogCaricamento(this, true);
            dc.setVisible(true);
            return;
        }
        TrenoOptionPane.showMessageDialog(this, testi.getString("ImportTrainset.invalidInputFile"), testi.getString("ImportTrainset.error"), 2);
    }//GEN-LAST:event_jButtonImportActionPerformed

    /**
     * Stores the chosen code type, the folder of the current file and the raw separator text
     * across scenarios, saves the frame state per scenario and releases the timetable interface.
     * close() calls it with a null event, so the event must not be used here.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        tb.getValoriSalvatiCrossScenario(NOME_MODULO).put("IDTipoCodice", tipoCodiceModel.getSelectedItemId());
        File f = new File(jTextFieldSelectedFile.getText());
        if (f.isFile() && f.getParentFile() != null && f.getParentFile().isDirectory()) {
            tb.getValoriSalvatiCrossScenario(NOME_MODULO).put("DefaultFolderPath", f.getParentFile().getAbsolutePath());
        }
        tb.getValoriSalvatiCrossScenario(NOME_MODULO).put("CSVSeparator", jTextFieldCSVSeparator.getText());
        SalvataggiFrame.salva(this, tb.getValoriSalvati(NOME_MODULO));
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
    }//GEN-LAST:event_formWindowClosing

    /**
     * Writes a one-line CSV header for the selected mode, which the user can fill in and import
     * back; the import drops that first line as the header.
     */
    private void jButtonSaveTemplateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSaveTemplateActionPerformed
        JFileChooser jfc = new JFileChooser();

        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportTrainset.TemplateFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        // The last template folder is kept per scenario as a File, unlike the import folder, which
        // is a path string shared across scenarios.
        if (valoriSalvati.get("TemplateDirectory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("TemplateDirectory"));
        }
        int response = jfc.showSaveDialog(this);

        if (response == JFileChooser.APPROVE_OPTION) {
            // The folder is remembered even if writing the file then fails.
            valoriSalvati.put("TemplateDirectory", jfc.getSelectedFile().getParentFile());
            File templateFile = jfc.getSelectedFile();
            // Appends the extension when it is missing, so choosing "plan" writes "plan.csv"; the
            // check ignores case, so "PLAN.CSV" is kept as is.
            if (!templateFile.getName().toLowerCase().endsWith(".csv"))
                templateFile = new File(templateFile.getAbsolutePath() + ".csv");
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(templateFile))) {
                // Single trains need three columns (train number, pass, trainset name) and groups
                // need two (group name, trainset name), matching the size checks in the import
                // methods; the header is always comma-separated, whatever the separator field
                // says.
                if (jRadioButtonTreniSingoli.isSelected()) {
                    writer.write("TrainNumber,Pass,Trainset");
                } else {
                    writer.write("GroupName,Trainset");
                }
            } catch (IOException e) {
                // A write failure shows the exception text and skips the success message.
                TrenoOptionPane.showMessageDialog(this, e.getMessage(), 2);
                return;
            }
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportTrainset.TemplateSaved"), 3);
        }
    }//GEN-LAST:event_jButtonSaveTemplateActionPerformed

    /**
     * Ritorna il separatore di campo del csv specificato nella casella di testo. Se per caso la casella fosse vuota, ritorna comunque la virgola
     *
     * @return String con il separatore desiderato
     */
    private String getCSVSeparator() {
        // Surrounding spaces are dropped, so "  ;  " gives ";"; the import methods then use only
        // the first character, so ";;" also acts as ';'.
        String separator = jTextFieldCSVSeparator.getText().trim();
        if (separator.isEmpty()) return DEFAULT_CSV_SEPARATOR;
        return separator;
    }

    /**
     * ritorna una stringa costituita dai valori del record di un file csv, separati da virgola
     *
     * @param record un record di una linea di un file csv
     * @return una stringa con i valori separati da virgola
     */
    private String getCSVRecordValues(CSVRecord record) {
        // Used only to quote a rejected row in the log; the comma-and-space join is for display
        // and does not depend on the file's separator.
        List<String> values = new ArrayList<>();
        for (String value : record) {
            values.add(value);
        }
        return String.join(", ", values);
    }

    /**
     * Inizia il processo di importazione delle composizioni dei treni singoli.<br>
     * prima legge e verifica i dati del file, registrando nel log le righe che non possono essere importate, poi applica le composizioni
     * valide.<br>
     * la funzione viene chiamata dal thread di importazione dal modulo.
     */
    void startImportTreniSingoli() {
        //esegue l'importazione sul thread dell'interfaccia grafica

        SwingUtilities.invokeLater(() -> {
            // Train numbers already reported as unknown or as group members; later rows for them
            // are skipped without a second log entry.
            final Set<String> ntErrors = new HashSet<>();
            // Trainset names already reported as not found for the selected code type; later rows
            // naming them are skipped silently.
            final Set<String> compErrors = new HashSet<>();
            ParserLog log = new ParserLog();
            // Becomes false only when the file is missing, unreadable or raises an IOException;
            // rejected rows are logged but do not make the import fail.
            boolean success = true;
            // Per train, the trainset to set at each pass number. The TreeMap keeps passes
            // ascending, so the apply step can check the first key and set them in order, and a
            // second row for the same train and pass replaces the earlier one.
            Map<IDTreno, TreeMap<Integer, IDatiComposizione>> mapDatiLetti = new HashMap<>();
            File file = new File(jTextFieldSelectedFile.getText());
            // Built from the first separator character only, with the first record read as the
            // header and dropped. newFormat sets no quote character, so fields are taken literally
            // and are not trimmed.
            final CSVFormat CSV_FORMAT = CSVFormat.newFormat(getCSVSeparator().charAt(0)).withFirstRecordAsHeader();
            if (!file.exists() || !file.canRead()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportTrainset.FileNotFound"), testi.getString("ImportTrainset.error"), 2);
                success = false;
            }
            try (FileReader reader = new FileReader(file)) {
                CSVParser parser = new CSVParser(reader, CSV_FORMAT);
                for (CSVRecord record : parser.getRecords()) {
                    // Each data row must have exactly three fields; a row with two or four is
                    // logged with the expected and actual counts and skipped.
                    if (record.size() != 3) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.unableToProcessLineNElements"), 3, record.size(), getCSVRecordValues(record)));
                        continue;
                    }
                    if (ntErrors.contains(record.get(0))) continue; //se ho già incontrato un'errore in quel treno, non lo tratto
                    // Resolves the train from its number exactly as written; null means no train
                    // has that number.
                    IDTreno idt = io.getTreni().getIDTrenoDaNumero(record.get(0));
                    if (idt == null) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.trainNumberNotFound"), record.get(0)));
                        ntErrors.add(record.get(0));
                        continue;
                    }
                    int passaggio;
                    try {
                        passaggio = Integer.parseInt(record.get(1));
                    } catch (NumberFormatException nfe) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.unableToParsePassNumber"), record.get(1)));
                        continue;
                    }
                    // A train that belongs to a group may only get a trainset at pass 1; any other
                    // pass rejects the train and all its later rows.
                    if (idt.getIDFamiglia() != null && passaggio != 1) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.trainNumberIsPartOfTrainGroup"), record.get(0)));
                        ntErrors.add(record.get(0));
                        continue;
                    }
                    // Passes are 1-based positions in the train's route: with five route entries,
                    // 1 to 5 are accepted, while 0 or 6 is logged and only that row is dropped.
                    if (passaggio <= 0 || passaggio > io.getTreni().getPercorso(idt).size()) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.passOutsideOfTrain"), record.get(1), record.get(0)));
                        continue;
                    }

                    // Converts the 1-based pass to a list index, so pass 1 reads element 0.
                    DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idt).get(passaggio - 1);
                    DatiLocalita dl = io.getInfrastruttura().mapLocalita().get(dpl.idLocalita);
                    dl.getTipo();
                    // The trainset may not change at a point the train only passes through, nor at
                    // an arrival, so those rows are logged and skipped.
                    if (dpl.tipoPassaggio == TipoPassaggio.TRANSITO) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.cannotChangeAtPass"), record.get(1), record.get(0)));
                        continue;
                    }
                    if (dpl.tipoPassaggio == TipoPassaggio.ARRIVO) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.cannotChangeAtArrival"), record.get(1), record.get(0)));
                        continue;
                    }
                    // The trainset name is looked up within the code type currently selected in
                    // the combo, so the same name can resolve differently under another type.
                    if (compErrors.contains(record.get(2))) continue;
                    IDatiComposizione dc = io.getDatiComuni().getComposizioni().getComposizioneDaNome(record.get(2), tipoCodiceModel.getSelectedItem());
                    if (dc == null) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.trainsetNotFound"), record.get(2)));
                        compErrors.add(record.get(2));
                        continue;
                    }

                    // Accepted rows are only collected here; nothing in the timetable changes
                    // until the whole file has been read.
                    if (!mapDatiLetti.containsKey(idt)) mapDatiLetti.put(idt, new TreeMap<>());
                    mapDatiLetti.get(idt).put(passaggio, dc);
                }
            } catch (IOException ioe) {
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ImportTrainset.genericException"), ioe.getMessage()), testi.getString("ImportTrainset.error"), 2);
                success = false;
            }
            // All updates run between iniziaGruppoAzioni and commitGruppoAzioni, so every change
            // of this import belongs to one action group.
            if (success) {
                //applico le modifiche
                io.getAzioniManager().iniziaGruppoAzioni();
                for (IDTreno idt : mapDatiLetti.keySet()) {
                    // A train needs a trainset at pass 1 before any later change; if the lowest
                    // pass read for it is, say, 3, the whole train is logged and left untouched.
                    if (mapDatiLetti.get(idt).firstKey() != 1) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.trainMissingTrainsetAtFirstPass"), io.getTreni().getNumeroTreno(idt)));
                        continue;
                    }
                    for (Map.Entry<Integer, IDatiComposizione> entry : mapDatiLetti.get(idt).entrySet()) {
                        // Pass 1 goes through the two-argument setComposizioneTreno and every
                        // later pass through the overload that takes the pass number; the
                        // ascending order sets pass 1 first.
                        if (entry.getKey() == 1) {
                            try {
                                io.getTreni().setComposizioneTreno(idt, entry.getValue());
                            } catch (PermessiException pe) {
                                log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.unableToUpdateTrainsetForTrain"), io.getTreni().getNumeroTreno(idt), pe.getMessage()));
                                // A permission error stops the remaining passes of this train
                                // only; the outer loop moves on to the next train.
                                break;
                            }
                            continue;
                        }
                        try {
                            io.getTreni().setComposizioneTreno(idt, entry.getValue(), entry.getKey());
                        } catch (PermessiException pe) {
                            log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.unableToUpdateTrainsetForTrain"), io.getTreni().getNumeroTreno(idt), pe.getMessage()));
                            break;
                        }
                    }
                }
                // Commits even when some trains were logged and skipped, so the changes that were
                // accepted are kept.
                io.getAzioniManager().commitGruppoAzioni();
            }
            // dc here is the loading dialog field; the trainset variable of the same name exists
            // only inside the loop body.
            dc.setVisible(false);
            dc = null;
            // The outcome message reflects only file-level errors, so "completed" can appear even
            // when many rows were rejected.
            if (success) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportTrainset.importCompleted"), testi.getString("ImportTrainset.done"), 3);
            } else {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportTrainset.importFailed"), testi.getString("ImportTrainset.error"), 2);
            }
        });
    }

    /**
     * Inizia il processo di importazione delle composizioni delle famiglie (treni aggregati).<br>
     * prima legge e verifica i dati del file, registrando nel log le righe che non possono essere importate, poi applica le composizioni
     * valide.<br>
     * la funzione viene chiamata dal thread di importazione dal modulo.
     */
    void startImportFamiglie() {
        //esegue l'importazione sul thread dell'interfaccia grafica
        SwingUtilities.invokeLater(() -> {
            // Group names already reported as unknown or as repeated; further rows for them are
            // skipped silently.
            Set<String> ntErrors = new HashSet<>();
            Set<String> compErrors = new HashSet<>();
            ParserLog log = new ParserLog();
            boolean success = true;
            // Group id to trainset; each group gets a single trainset, with no pass column.
            Map<Integer, IDatiComposizione> mapDatiLetti = new HashMap<>();
            File file = new File(jTextFieldSelectedFile.getText());
            // Same CSV setup as for single trains: first separator character, header row dropped,
            // no quoting.
            final CSVFormat CSV_FORMAT = CSVFormat.newFormat(getCSVSeparator().charAt(0)).withFirstRecordAsHeader();
            if (!file.exists() || !file.canRead()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportTrainset.FileNotFound"), testi.getString("ImportTrainset.error"), 2);
                success = false;
            }
            try (FileReader reader = new FileReader(file)) {
                CSVParser parser = new CSVParser(reader, CSV_FORMAT);
                for (CSVRecord record : parser.getRecords()) {
                    // Each data row must have exactly two fields, the group name followed by the
                    // trainset name.
                    if (record.size() != 2) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.unableToProcessLineNElements"), 2, record.size(), getCSVRecordValues(record)));
                        continue;
                    }
                    if (ntErrors.contains(record.get(0))) continue; //se ho già incontrato un'errore in quel gruppo, non lo tratto
                    // Groups are found by their description text; null means no group matches.
                    Integer idFamiglia = io.getFamiglie().getFamigliaDaDescrizione(record.get(0));
                    if (idFamiglia == null) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.trainGroupNotFound"), record.get(0)));
                        ntErrors.add(record.get(0));
                        continue;
                    }
                    // A group listed twice is an error: its first row stays in the map and is
                    // applied, while this row and any later ones for the group are skipped.
                    if (mapDatiLetti.containsKey(idFamiglia)) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.trainGroupMultipleTimes"), record.get(0)));
                        ntErrors.add(record.get(0));
                        continue;
                    }
                    if (compErrors.contains(record.get(1))) continue;
                    // Looked up within the selected code type, as for single trains.
                    IDatiComposizione dc = io.getDatiComuni().getComposizioni().getComposizioneDaNome(record.get(1), tipoCodiceModel.getSelectedItem());
                    if (dc == null) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.trainsetNotFound"), record.get(1)));
                        compErrors.add(record.get(1));
                        continue;
                    }

                    if (!mapDatiLetti.containsKey(idFamiglia)) mapDatiLetti.put(idFamiglia, dc);
                }
            } catch (IOException ioe) {
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ImportTrainset.genericException"), ioe.getMessage()), testi.getString("ImportTrainset.error"), 2);
                success = false;
            }
            // Applies each group inside one action group; being a HashMap, the map visits groups
            // in no fixed order.
            if (success) {
                //applico le modifiche
                io.getAzioniManager().iniziaGruppoAzioni();
                for (Integer idFamiglia : mapDatiLetti.keySet()) {
                    try {
                        io.getFamiglie().setComposizioneFamiglia(idFamiglia, mapDatiLetti.get(idFamiglia));
                    } catch (PermessiException pe) {
                        log.addEvent(MessageFormat.format(testi.getString("ImportTrainset.unableToUpdateTrainsetForTrainGroup"), io.getFamiglie().getDescrizioneFamiglia(idFamiglia), pe.getMessage()));
                        // Unlike the single-train case, a permission error here stops all
                        // remaining groups, and which groups were already set depends on that
                        // order; the commit still follows.
                        break;
                    }
                }
                io.getAzioniManager().commitGruppoAzioni();
            }
            // As in the single-train import, dc is the loading dialog field, not the loop's
            // trainset variable.
            dc.setVisible(false);
            dc = null;
            if (success) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportTrainset.importCompleted"), testi.getString("ImportTrainset.done"), 3);
            } else {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportTrainset.importFailed"), testi.getString("ImportTrainset.error"), 2);
            }
        });
    }

    /**
     * Both do nothing here; changes reach the timetable only through the import's action group.
     */
    @Override
    public void save() {
    }

    @Override
    public void print() {
    }

    /** As closing the window, for Ctrl+W and the closing of the scenario. */
    @Override
    public void close() {
        // dispose() does not fire windowClosing, so the save-and-release step is called directly
        // first.
        formWindowClosing(null);
        dispose();
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Ignored, so the code type combo model built in the constructor is not rebuilt when timetable
     * data change.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }
}
