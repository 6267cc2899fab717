/*
 * Lets the user pick one or more files and a code type, then starts an ImportMRTThread on them
 * while a loading dialog is shown. The constructor loads localized texts, builds the Swing
 * components and fills the code-type combo from the timetable interface. It then restores the last
 * chosen code type and window state from the saved-values map "ImportaMRTFamiglie". The file
 * button fills selFiles, the import button hands selFiles and the selected type to the thread, and
 * importCompleted hides the dialog and reports the outcome. Closing writes the choices back to the
 * same map and releases the timetable interface obtained at construction.
 */
package com.cymelia.importazioni.mrt;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

/**
 * Finestra di importazione dei file .mrt
 *
 * Vengono richiesti all'utente uno o più file da importare e la selezione di
 * un tipoCodice da applicare ai dati importati.
 */
public class ImportaMRTFamiglieFrame extends TrenoFrame implements AcceleratedWindow,
        TimetableRefreshable {

    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Files chosen in the last approved file dialog; null until then, and read by the import
     * button.
     */
    private List<File> selFiles;
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * Created on the first writeLog call and set back to null by importCompleted, so each import
     * run starts a fresh log.
     */
    private ParserLog log;
    /**
     * Loading dialog of the running import; created by the import button and hidden by
     * importCompleted.
     */
    private DialogCaricamento dc;

    public ImportaMRTFamiglieFrame(TrenoBase tb) {
        trenoBase = tb;
        // Obtained for this window and handed back in formWindowClosing; every later data access
        // in this class goes through it.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.mrt.testi",
                    TrenoMain.lingua);
            // If the bundle is missing or its VersioneProgramma text differs from the running
            // program version, the whole process exits instead of opening the window.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Must run before any component is touched below, since the component fields are null
        // until it creates them.
        initComponents();
        tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni()
                .getDatiTipiCodice().getTipiCodice());
        jComboBoxTipoCodice.setModel(tipoCodiceModel);
        setTitle(testi.getString("ImportaMRTFamiglie.titolo"));
        jLabelTipoCodice.setText(testi.getString("ImportaMRTFamiglie.tipoCodice"));
        placeHolderInputFile.setPlaceholder(testi.getString("ImportaMRTFamiglie.fileSelezionato"));
        jButtonSelectFile.setText(testi.getString("ImportaMRTFamiglie.seleziona"));
        jButtonImporta.setText(testi.getString("ImportaMRTFamiglie.importa"));

        IDatiTipoCodice tipoCodice = null;
        try {
            // A stored id that is absent, not an Integer (the ClassCastException is caught below)
            // or unknown to the code-type list leads to the mandatory default type.
            Integer idTipoCodice = (Integer) trenoBase.getValoriSalvati("ImportaMRTFamiglie").getOrDefault("idTipoCodice", null);
            if (idTipoCodice != null) {
                tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice()
                        .getTipoCodiceDaId(idTipoCodice);
            }
            if (tipoCodice == null) {
                tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice()
                        .getTipoCodiceObbligatorioDefault();
            }
        } catch (Exception e) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice()
                    .getTipoCodiceObbligatorioDefault();
        }
        tipoCodiceModel.setSelectedItem(tipoCodice);
        // Restores window state from the same map that formWindowClosing fills through
        // SalvataggiFrame.salva.
        SalvataggiFrame.carica(this, trenoBase.getValoriSalvati("ImportaMRTFamiglie"));
    }

    /**
     * Inizializza i componenti della finestra e il layout.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabelTipoCodice = new javax.swing.JLabel();
        jComboBoxTipoCodice = new javax.swing.JComboBox<>();
        jButtonSelectFile = new javax.swing.JButton();
        placeHolderInputFile = new com.cymelia.fondamentali.PlaceHolderTextField();
        jButtonImporta = new javax.swing.JButton();

        // The frame does not close by itself: every close goes through formWindowClosing, which
        // saves state, releases the interface and disposes explicitly.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // These short texts are placeholders; the constructor replaces them with localized strings
        // right after this method returns.
        jLabelTipoCodice.setText("tc");

        jButtonSelectFile.setText("sel");
        jButtonSelectFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectFileActionPerformed(evt);
            }
        });

        placeHolderInputFile.setEditable(false);
        placeHolderInputFile.setPlaceholder("sel file");

        jButtonImporta.setText("imp");
        jButtonImporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The combo box has a fixed width of 160 followed by a gap that can stretch from 0 upward,
        // the file field takes all free width beside its button, and the import button is centered
        // by two flexible gaps.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabelTipoCodice)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 201, Short.MAX_VALUE))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(placeHolderInputFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jButtonSelectFile)))
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonImporta)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelTipoCodice)
                                .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonSelectFile)
                                .addComponent(placeHolderInputFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addComponent(jButtonImporta)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes of this layout.
        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // The selected id is stored before salva so that the next window reads it back at the
        // idTipoCodice lookup in the constructor.
        trenoBase.getValoriSalvati("ImportaMRTFamiglie").put("idTipoCodice", tipoCodiceModel.getSelectedItemId());
        SalvataggiFrame.salva(this, trenoBase.getValoriSalvati("ImportaMRTFamiglie"));
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    private void jButtonImportaActionPerformed(java.awt.event.ActionEvent evt) {
        // Both a null list (no file ever chosen) and an empty one lead to the warning instead of
        // an import.
        if (selFiles != null && !selFiles.isEmpty()) {
            // The thread receives the current file list and the code type selected at this moment;
            // choosing another type in the combo afterwards does not change the object passed
            // here.
            ImportMRTThread thread = new ImportMRTThread(this, testi, interfacciaOrario, selFiles, tipoCodiceModel.getSelectedItem());
            thread.start();
            // The dialog is created after the thread starts and stays up until importCompleted
            // hides it.
            dc = new DialogCaricamento(this, false);
            dc.setVisible(true);
        } else {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaMRTFamiglie.nessunFileSelezionato"), testi.getString("ImportaMRTFamiglie.errore"), TrenoOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Aggiunge un evento al log del parsing.
     *
     * @param msg Evento di parsing
     */
    void writeLog(String msg) {
        if (log == null) {
            log = new ParserLog();
        }
        log.addEvent(msg);
    }

    private void jButtonSelectFileActionPerformed(java.awt.event.ActionEvent evt) {
        //salvataggio GUI
        JFileChooser jfc = new JFileChooser();
        // The last used folder is reused only if it still exists and is a directory; otherwise the
        // chooser opens at its own default.
        String defaultPath = (String) trenoBase.getValoriSalvati("ImportaMRTFamiglie").getOrDefault("DefaultFilePath", null);
        if (defaultPath != null) {
            File defaultPathFile = new File(defaultPath);
            if (defaultPathFile.exists() && defaultPathFile.isDirectory()) {
                jfc.setCurrentDirectory(defaultPathFile);
            }
        }
        // Several files may be chosen at once; directories cannot be chosen.
        jfc.setMultiSelectionEnabled(true);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Cancelling the dialog skips this block, leaving the previous selection and field
            // text unchanged.
            selFiles = Arrays.asList(jfc.getSelectedFiles());
            if (!selFiles.isEmpty()) {
                // The folder of the first chosen file becomes the starting folder next time. With
                // one file the field shows its absolute path; with two it shows the
                // nFileSelezionati text with 2 filled in.
                trenoBase.getValoriSalvati("ImportaMRTFamiglie").put("DefaultFilePath", selFiles.get(0).getParentFile().getAbsolutePath());
                if (selFiles.size() == 1) {
                    placeHolderInputFile.setText(selFiles.get(0).getAbsolutePath());
                } else {
                    placeHolderInputFile.setText(MessageFormat.format(testi.getString("ImportaMRTFamiglie.nFileSelezionati"), selFiles.size()));
                }
            } else {
                placeHolderInputFile.setText("");
            }
        }
    }

    /** As closing the window, for Ctrl+W and the closing of the scenario. */
    @Override
    public void close() {
        // Passes a null event, which formWindowClosing does not read.
        formWindowClosing(null);
    }

    /**
     * Printing and saving have no action in this window.
     */
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    /**
     * aggiorna la lista dei tipi codice nella GUI
     *
     * @param dataRefreshedList dati aggiornati
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        IDatiTipoCodice dtc;
        // The list is rebuilt only when the common data changed. The previous selection is kept if
        // the new list still contains it (by equals); otherwise the mandatory default is selected,
        // and the new model is installed on the combo last.
        if (interfacciaOrario.isDatiComuniModificati()) {
            dtc = tipoCodiceModel.getSelectedItem();
            tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni()
                    .getDatiTipiCodice().getTipiCodice());
            if (interfacciaOrario.getDatiComuni().getDatiTipiCodice()
                    .getTipiCodice().contains(dtc)) {
                tipoCodiceModel.setSelectedItem(dtc);
            } else {
                tipoCodiceModel.setSelectedItem(interfacciaOrario.getDatiComuni()
                        .getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
            }
            jComboBoxTipoCodice.setModel(tipoCodiceModel);
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Chiamata al termine della procedura di parsing
     *
     * Nasconde il dialog di caricamento, mostra l'esito e azzera il log
     *
     * @param success esito importazione
     */
    void importCompleted(boolean success) {
        // Both outcomes are shown with the QUESTION_MESSAGE type; only the texts differ.
        dc.setVisible(false);
        if (success) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ImportaMRTFamiglie.messaggioCompletato"),
                    testi.getString("ImportaMRTFamiglie.completato"),
                    TrenoOptionPane.QUESTION_MESSAGE);
        } else {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ImportaMRTFamiglie.messaggioErrore"),
                    testi.getString("ImportaMRTFamiglie.errore"),
                    TrenoOptionPane.QUESTION_MESSAGE);
        }
        log = null;
    }

    private javax.swing.JButton jButtonImporta;
    private javax.swing.JButton jButtonSelectFile;
    private javax.swing.JComboBox jComboBoxTipoCodice;
    private javax.swing.JLabel jLabelTipoCodice;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderInputFile;
}
