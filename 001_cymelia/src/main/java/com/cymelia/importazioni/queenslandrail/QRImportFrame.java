package com.cymelia.importazioni.queenslandrail;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;

/**
 * Window of the Queensland Rail Excel (XLSB) import: planned timetable or actual data, as chosen
 * by the menu item. The user picks the code type of the station names and one or more files; the
 * import runs on a worker thread and writes its messages to a log.
 */
public class QRImportFrame extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "QRImport";

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private QRImportMode mode;
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private List<File> inputFiles = new ArrayList<>();
    private ParserLog log;

    /** Form for the form editor. */
    public QRImportFrame() {
        initComponents();
    }

    public QRImportFrame(TrenoBase trenoBase, QRImportMode mode) {
        this.trenoBase = trenoBase;
        this.mode = mode;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        // The planned import creates trains, so it needs an unlocked scenario; actual data are
        // stored against a locked one, as for every other actual data import.
        if (mode == QRImportMode.PIANIFICATO ? !io.isEditabile() : io.isEditabile()) {
            TrenoOptionPane.showMessageDialog(trenoBase.trenoMain,
                    mode == QRImportMode.PIANIFICATO ? "Scenario must be unlocked!" : "Scenario must be locked!", "Error", 2);
            InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            return;
        }
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        initComponents();
        setTitle(mode == QRImportMode.PIANIFICATO ? "Queensland Rail planned timetable import" : "Queensland Rail actual data import");
        jComboBoxTypeName.setModel(tipoCodiceModel);
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        Integer idTipoCodice = (Integer) valoriSalvati.get("TypeNameId");
        IDatiTipoCodice dtc = idTipoCodice == null ? null : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idTipoCodice);
        jComboBoxTypeName.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        jCheckBoxUseActualAsPlanned.setSelected((boolean) valoriSalvati.getOrDefault("UseActualAsPlanned", false));
        jCheckBoxAddWeekday.setSelected((boolean) valoriSalvati.getOrDefault("AddWeekdayToName", false));
        // The two options only change how planned trains are built.
        jCheckBoxUseActualAsPlanned.setVisible(mode == QRImportMode.PIANIFICATO);
        jCheckBoxAddWeekday.setVisible(mode == QRImportMode.PIANIFICATO);
        aggiornaAddWeekday();
        SalvataggiFrame.carica(this, valoriSalvati);
        pack();
    }

    /**
     * Reads the files and stores what they hold. Runs on the worker thread; errors end in the log
     * and in a message.
     */
    void carica(IDatiTipoCodice tipoCodice, List<File> files, boolean useActualAsPlanned, boolean addWeekdayToName) {
        setInCaricamento("Importing...");
        setAnnullabile(false);
        try {
            QRImport qrImport = new QRImport(this, io, trenoBase, tipoCodice, files);
            if (mode == QRImportMode.PIANIFICATO) {
                qrImport.importPlannedData(useActualAsPlanned, addWeekdayToName);
            } else {
                qrImport.importActualData();
            }
            writeLog("Import completed");
        } catch (Exception ex) {
            ex.printStackTrace();
            writeLog("Import failed: " + ex.getMessage());
            TrenoOptionPane.showMessageDialog(this, "Import failed: " + ex.getMessage(), "Error", 2);
        } finally {
            if (log != null) {
                log.finish();
            }
            sblocca();
        }
    }

    /** Creates the log window on first use; every line is also echoed to standard output. */
    void writeLog(String str) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(str);
        System.out.println(str);
    }

    private void aggiornaAddWeekday() {
        // The weekday is added only to trains made from actual times, one per day.
        jCheckBoxAddWeekday.setEnabled(jCheckBoxUseActualAsPlanned.isSelected());
    }

    private void initComponents() {
        jLabelTypeName = new javax.swing.JLabel("Type name");
        jComboBoxTypeName = new javax.swing.JComboBox<>();
        jLabelFiles = new javax.swing.JLabel("Files");
        jTextFieldFiles = new javax.swing.JTextField(40);
        jTextFieldFiles.setEditable(false);
        jButtonSelectFiles = new javax.swing.JButton("Select");
        jCheckBoxUseActualAsPlanned = new javax.swing.JCheckBox("Use actual times as planned times");
        jCheckBoxAddWeekday = new javax.swing.JCheckBox("Add weekday to train number");
        jButtonImport = new javax.swing.JButton("Import");
        jButtonClose = new javax.swing.JButton("Close");

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
        jButtonSelectFiles.addActionListener(evt -> jButtonSelectFilesActionPerformed());
        jCheckBoxUseActualAsPlanned.addActionListener(evt -> aggiornaAddWeekday());
        jButtonImport.addActionListener(evt -> jButtonImportActionPerformed());
        jButtonClose.addActionListener(evt -> close());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup().addComponent(jLabelTypeName).addComponent(jLabelFiles))
                        .addGroup(layout.createParallelGroup().addComponent(jComboBoxTypeName).addComponent(jTextFieldFiles))
                        .addComponent(jButtonSelectFiles))
                .addComponent(jCheckBoxUseActualAsPlanned)
                .addComponent(jCheckBoxAddWeekday)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonImport).addComponent(jButtonClose)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelTypeName).addComponent(jComboBoxTypeName))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelFiles).addComponent(jTextFieldFiles).addComponent(jButtonSelectFiles))
                .addComponent(jCheckBoxUseActualAsPlanned)
                .addComponent(jCheckBoxAddWeekday)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonImport).addComponent(jButtonClose)));
        pack();
    }

    private void jButtonSelectFilesActionPerformed() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        JFileChooser jfc = new JFileChooser();
        if (valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }
        jfc.setMultiSelectionEnabled(true);
        jfc.setFileFilter(new SimpleFilter("xlsb"));
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            inputFiles = new ArrayList<>(Arrays.asList(jfc.getSelectedFiles()));
            StringBuilder sb = new StringBuilder();
            for (File f : inputFiles) {
                sb.append(sb.length() == 0 ? "" : "; ").append(f.getName());
            }
            jTextFieldFiles.setText(sb.toString());
            valoriSalvati.put("Directory", jfc.getCurrentDirectory());
        }
    }

    private void jButtonImportActionPerformed() {
        if (inputFiles.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, "No file selected", "Error", 2);
            return;
        }
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTypeName.getSelectedItem();
        List<File> files = new ArrayList<>(inputFiles);
        boolean useActualAsPlanned = mode == QRImportMode.PIANIFICATO && jCheckBoxUseActualAsPlanned.isSelected();
        boolean addWeekday = useActualAsPlanned && jCheckBoxAddWeekday.isSelected();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                carica(tipoCodice, files, useActualAsPlanned, addWeekday);
                return null;
            }
        }.execute();
    }

    public void close() {
        if (getGlassPane().isVisible()) {
            return;
        }
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        if (jComboBoxTypeName.getSelectedItem() != null) {
            valoriSalvati.put("TypeNameId", ((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()).getID());
        }
        valoriSalvati.put("UseActualAsPlanned", jCheckBoxUseActualAsPlanned.isSelected());
        valoriSalvati.put("AddWeekdayToName", jCheckBoxAddWeekday.isSelected());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonImport;
    private javax.swing.JButton jButtonSelectFiles;
    private javax.swing.JCheckBox jCheckBoxAddWeekday;
    private javax.swing.JCheckBox jCheckBoxUseActualAsPlanned;
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JLabel jLabelFiles;
    private javax.swing.JLabel jLabelTypeName;
    private javax.swing.JTextField jTextFieldFiles;
}
