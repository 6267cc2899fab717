/*
 * Lets the user import a ViziRail file into the scenario reached through an InterfacciaOrario,
 * then runs that import. The constructor gets that interface from the factory and restores earlier
 * choices from the "ViziRailImport" saved-values map. It then fills three String combo boxes
 * (category, trainset, TOC) with descriptions in the selected code type. Listeners write each new
 * selection back to that map. The shared creatingCombo flag stops the refill methods and those
 * listeners while the type combo is being set up. Import starts a ViziRailImportThread; carica
 * checks the files, maps the shown names back to IDs, hands them to ViziRailImport and reports the
 * result, and closing the window saves state, releases the interface and disposes.
 */
package com.cymelia.importazioni.queenslandrail.vizirail;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

/**
 * Window that collects the file, log and default options for a ViziRail import, and also receives
 * TimetableRefreshable callbacks, which it leaves empty.
 */
public class ViziRailImportFrame
        extends TrenoFrame
        implements TimetableRefreshable {

    /**
     * Source and sink of the "ViziRailImport" map that every handler reads from or writes to.
     */
    private TrenoBase trenoBase; //serve per salvare i valori delle caselle
    /**
     * Obtained for this frame in the constructor and handed back with
     * releaseInterfacciaOrario(this) when the window closes.
     */
    private InterfacciaOrario io; //interfaccia allo scenario
    /**
     * Model installed on jComboBoxTypeName, so its selected item is the same code type that carica
     * passes to ViziRailImport.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * Set only by carica: the checked log file when the option is ticked, otherwise null.
     */
    private File logFile;
    /**
     * Created lazily by writeLog on first use and never reset, so later imports keep writing to
     * this same log window.
     */
    private ParserLog log;
    /**
     * True only while the constructor sets up the type combo; meanwhile the three refill methods
     * return at once and the combo listeners do not save.
     */
    private boolean creatingCombo = false;

    /** Creates new form ViziRailImportFrame */
    public ViziRailImportFrame() {
        // Only builds the widgets; trenoBase and io stay unset, and the handlers that use them
        // need the other constructor.
        initComponents();
    }

    public ViziRailImportFrame(TrenoBase trenoBase) {

        this.trenoBase = trenoBase;

        // Must come before the code-type model, which is built from this interface's common data.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);

        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());

        initComponents();

        // Selecting the saved type below fires the type combo's listener; with this flag set its
        // refill calls do nothing, and the lists are filled once further down.
        creatingCombo = true;

        setTitle("QueenslandRail ViziRail import");

        //Inizializza la CBox dei tipi di codici con quelli disponibili
        jComboBoxTypeName.setModel(tipoCodiceModel);

        //carica i valori precedenti
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ViziRailImport");

        //cerca di leggere l'ultimo tipo di codice ottenuto
        try {
            //prova a selezionare quello salvato
            Integer idTipoCodiceCaricato = (Integer) valoriSalvati.get("TypeNameId");

            // Prefers the saved type ID; falls back to the mandatory default when no ID was saved
            // or the ID no longer matches any code type.
            IDatiTipoCodice dtc = null;
            if (idTipoCodiceCaricato != null) {
                //può essere null se non esiste un tipo di codice con quell'id
                dtc = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idTipoCodiceCaricato);
            }
            if (dtc == null) {
                //imposta quello obbligatorio di default
                dtc = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
            }

            // Any exception in this block, such as a ClassCastException when the saved value is
            // not an Integer, leaves the type combo as it is.
            jComboBoxTypeName.setSelectedItem(dtc);

            //se proprio non si riesce a selezionare il tipo di codice, pazienza
        } catch (Exception e) {
        }

        // From here on the refill methods and listeners work normally.
        creatingCombo = false;

        // Hands the frame and the saved map to SalvataggiFrame.carica, the counterpart of the
        // salva call made when the window closes.
        SalvataggiFrame.carica(this, valoriSalvati);

        // getOrDefault evaluates its default first, so at least one category must exist even when
        // an ID was saved.
        Integer idCategoriaSelezionata = (Integer) valoriSalvati.getOrDefault("CategoriaSelezionata", io.getDatiComuni().getCategorieTreni().getCategorieOrdinate().get(0).getID()); //la prima categoria di default
        // Likewise, the default composition is looked up even when a saved ID is present.
        Integer idComposizioneSelezionata = (Integer) valoriSalvati.getOrDefault("ComposizioneSelezionata", io.getRotabili().getComposizioneDefault().getID()); //la composizione default
        Integer idTOCSelezionato = (Integer) valoriSalvati.get("TOCSelezionato");

        //se è null, prende il primo Operatore (se esiste...)
        if (idTOCSelezionato == null && !io.getDatiComuni().getGestori().elencaGestoriTOC().isEmpty()) {
            // When nothing was saved and no TOC exists, the ID stays null and aggiornaTOC selects
            // nothing.
            idTOCSelezionato = io.getDatiComuni().getGestori().elencaGestoriTOC().get(0).getID();
        }

        // Each refill rebuilds its combo under the selected code type and reselects the given ID.
        aggiornaCategorie(idCategoriaSelezionata);
        aggiornaComposizioni(idComposizioneSelezionata);
        aggiornaTOC(idTOCSelezionato);

        // The cast to boolean unboxes the stored Boolean; a missing key gives false.
        jCheckBoxSkipTrainsWithMissingStation.setSelected((boolean) valoriSalvati.getOrDefault("SkipTrainsWithMissingStation", false));
        jCheckBoxImportOnePerDay.setSelected((boolean) valoriSalvati.getOrDefault("ImportOnePerDay", false));

        //se lo scenario è bloccato, mostra un avviso e chiude la finestra
        if (!io.isEditabile()) {
            // A locked scenario still shows the window briefly: after the message,
            // formWindowClosing saves, releases the interface and disposes.
            TrenoOptionPane.showMessageDialog(this, "Scenario must be unlocked!", "Error", 2);
            formWindowClosing(null);
        }
    }

    /** Aggiorna la lista di categorie disponibili ordinate per nome, e seleziona quella scelta */
    private void aggiornaCategorie(Integer idCategoriaSelezionata) {

        //previene gli eventi ripetuti
        if (creatingCombo) {
            return;
        }

        // The combo is rebuilt from scratch, so the caller must pass the ID to reselect; the old
        // selection is not kept.
        jComboBoxDefaultCategory.removeAllItems();

        // Keyed by the description in the selected code type, so two categories with the same
        // description collapse into one entry, and the one later in getCategorieOrdinate wins.
        Map<String, IDatiCategoriaTreno> mapCategorie = new HashMap<String, IDatiCategoriaTreno>();

        for (IDatiCategoriaTreno dc : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {

            mapCategorie.put(dc.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()), dc);
        }

        List<String> nomiOrdinati = new ArrayList<String>();
        nomiOrdinati.addAll(mapCategorie.keySet());

        //ordina i nomi in modo case insensitive
        Collections.sort(nomiOrdinati, String.CASE_INSENSITIVE_ORDER);

        // i counts entries as they are added, so it equals the combo index of the current name.
        int i = 0;
        Integer indexToSelect = null;

        for (String nome : nomiOrdinati) {

            IDatiCategoriaTreno dct = mapCategorie.get(nome); //prende l'oggetto categoria dalla mappa

            jComboBoxDefaultCategory.addItem(dct.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()));

            // indexToSelect stays null when the ID is null or matches no category; then no
            // explicit selection is made.
            if (dct.getID() == idCategoriaSelezionata) {

                indexToSelect = i;
            }

            i++;
        }

        if (indexToSelect != null) {

            jComboBoxDefaultCategory.setSelectedIndex(indexToSelect);
        }
    }

    /** Aggiorna la lista di composizioni disponibili ordinate per nome, e seleziona quella scelta */
    private void aggiornaComposizioni(Integer idComposizioneSelezionata) {

        //previene gli eventi ripetuti
        if (creatingCombo) {
            return;
        }

        jComboBoxDefaultTrainset.removeAllItems();

        // Same build as for categories: composition descriptions in the selected type, duplicates
        // collapsed, case-insensitive order.
        Map<String, IDatiComposizione> mapComposizioni = new HashMap<String, IDatiComposizione>();

        for (IDatiComposizione dc : io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {

            mapComposizioni.put(dc.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()), dc);
        }

        List<String> nomiOrdinati = new ArrayList<String>();
        nomiOrdinati.addAll(mapComposizioni.keySet());

        //ordina i nomi in modo case insensitive
        Collections.sort(nomiOrdinati, String.CASE_INSENSITIVE_ORDER);

        Integer indexToSelect = null;
        int i = 0;

        for (String nome : nomiOrdinati) {

            jComboBoxDefaultTrainset.addItem(mapComposizioni.get(nome).getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()));

            // Remembers the combo index of the composition whose ID was requested, for selection
            // after the loop.
            if (mapComposizioni.get(nome).getID() == idComposizioneSelezionata) {

                indexToSelect = i;
            }

            i++;
        }

        if (indexToSelect != null) {

            jComboBoxDefaultTrainset.setSelectedIndex(indexToSelect);
        }
    }

    /** Aggiorna la lista di T.O.C. disponibili ordinate per nome, e seleziona quella scelta */
    private void aggiornaTOC(Integer idTOCSelezionato) {

        //previene gli eventi ripetuti
        if (creatingCombo) {
            return;
        }

        jComboBoxDefaultTOC.removeAllItems();

        // Only TOC operators are listed; with none, the combo stays empty and getIdTOCSelezionato
        // returns null.
        Map<String, IDatiGestore> mapTOC = new HashMap<String, IDatiGestore>();

        for (IDatiGestore dg : io.getDatiComuni().getGestori().elencaGestoriTOC()) {

            mapTOC.put(dg.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()), dg);
        }

        List<String> nomiOrdinati = new ArrayList<String>();
        nomiOrdinati.addAll(mapTOC.keySet());

        //ordina i nomi in modo case insensitive
        Collections.sort(nomiOrdinati, String.CASE_INSENSITIVE_ORDER);

        Integer indexToSelect = null;
        int i = 0;

        for (String nome : nomiOrdinati) {

            jComboBoxDefaultTOC.addItem(mapTOC.get(nome).getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()));

            // Remembers the index of the requested TOC; a null ID is matched against each entry's
            // ID in the same way.
            if (mapTOC.get(nome).getID() == idTOCSelezionato) {

                indexToSelect = i;
            }

            i++;
        }

        if (indexToSelect != null) {

            jComboBoxDefaultTOC.setSelectedIndex(indexToSelect);
        }
    }

    /**
     * Uses the file chosen in carica when there is one, otherwise a log without a file, and shows
     * it.
     */
    void inizializzaLog() {

        if (logFile != null) {

            // Because log is created only once, the path used is the logFile of the import that
            // first writes to the log.
            log = new ParserLog(logFile.getAbsolutePath());
        } else {

            log = new ParserLog();
        }

        log.setVisible(true);
    }

    void writeLog(String str) {

        //si accerta che sia stato creato il log
        if (log == null) {

            // Creation is deferred until the first message, so nothing appears unless something is
            // logged.
            inizializzaLog();
        }

        log.addEvent(str);

        // Each message also goes to standard output, as well as to the log window.
        System.out.println(str);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The type combo holds IDatiTipoCodice objects; the three default combos hold only
        // description strings, which the getId methods map back to IDs.
        jComboBoxTypeName = new javax.swing.JComboBox<IDatiTipoCodice>();
        jLabelTypeName = new javax.swing.JLabel();
        jLabelFileName = new javax.swing.JLabel();
        jTextFieldFileName = new javax.swing.JTextField();
        jButtonSelectFile = new javax.swing.JButton();
        jButtonImport = new javax.swing.JButton();
        jCheckBoxLogFile = new javax.swing.JCheckBox();
        jTextFieldLogFileName = new javax.swing.JTextField();
        jButtonSelectLogFile = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jCheckBoxSkipTrainsWithMissingStation = new javax.swing.JCheckBox();
        jLabelDefaultTrainset = new javax.swing.JLabel();
        jComboBoxDefaultTrainset = new javax.swing.JComboBox<String>();
        jLabelDefaultCategory = new javax.swing.JLabel();
        jComboBoxDefaultCategory = new javax.swing.JComboBox<String>();
        jLabelDefaultTOC = new javax.swing.JLabel();
        jComboBoxDefaultTOC = new javax.swing.JComboBox<String>();
        jCheckBoxImportOnePerDay = new javax.swing.JCheckBox();

        // Closing does nothing by itself; the listener routes it through formWindowClosing, so
        // state is always saved and the interface released.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Changing the code type rebuilds the category and trainset lists with the new
        // descriptions.
        jComboBoxTypeName.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        jLabelTypeName.setText("Type name");

        jLabelFileName.setText("File");

        jButtonSelectFile.setText("Select");
        jButtonSelectFile.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectFileActionPerformed(evt);
            }
        });

        jButtonImport.setText("Import");
        jButtonImport.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });

        jCheckBoxLogFile.setText("Save log to file");
        jCheckBoxLogFile.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxLogFileActionPerformed(evt);
            }
        });

        // The log path field stays inactive until the log option is ticked or a log file is
        // chosen.
        jTextFieldLogFileName.setEditable(false);
        jTextFieldLogFileName.setEnabled(false);

        jButtonSelectLogFile.setText("Select");
        jButtonSelectLogFile.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectLogFileActionPerformed(evt);
            }
        });

        // Groups the defaults and import switches that carica passes to ViziRailImport.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));

        jCheckBoxSkipTrainsWithMissingStation.setText("Skip trains with missing station");
        jCheckBoxSkipTrainsWithMissingStation.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxSkipTrainsWithMissingStationActionPerformed(evt);
            }
        });

        jLabelDefaultTrainset.setText("Default trainset");

        // The three default combos save their selection on each change.
        jComboBoxDefaultTrainset.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDefaultTrainsetActionPerformed(evt);
            }
        });

        jLabelDefaultCategory.setText("Default category");

        jComboBoxDefaultCategory.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDefaultCategoryActionPerformed(evt);
            }
        });

        jLabelDefaultTOC.setText("Default TOC");

        jComboBoxDefaultTOC.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDefaultTOCActionPerformed(evt);
            }
        });

        jCheckBoxImportOnePerDay.setText("Import one train per operating weekday");

        // Options panel: labels in one column, combos stretching in the next, then the two
        // checkboxes below.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelDefaultCategory)
                            .addComponent(jLabelDefaultTrainset)
                            .addComponent(jLabelDefaultTOC))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxDefaultTrainset, 0, -1, Short.MAX_VALUE)
                            .addComponent(jComboBoxDefaultCategory, 0, -1, Short.MAX_VALUE)
                            .addComponent(jComboBoxDefaultTOC, javax.swing.GroupLayout.Alignment.TRAILING, 0, -1, Short.MAX_VALUE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxImportOnePerDay)
                            .addComponent(jCheckBoxSkipTrainsWithMissingStation))
                        .addGap(0, 131, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelDefaultTrainset)
                    .addComponent(jComboBoxDefaultTrainset, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelDefaultCategory)
                    .addComponent(jComboBoxDefaultCategory, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelDefaultTOC)
                    .addComponent(jComboBoxDefaultTOC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(8, 8, 8)
                .addComponent(jCheckBoxSkipTrainsWithMissingStation)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxImportOnePerDay)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Main layout from top to bottom: type row, input file row, log row, options panel, then
        // the Import button centred by flexible gaps on both sides.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonImport)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBoxLogFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldLogFileName)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSelectLogFile))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelFileName)
                            .addComponent(jLabelTypeName))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxTypeName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextFieldFileName)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonSelectFile)))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTypeName))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFileName)
                    .addComponent(jTextFieldFileName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelectFile))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxLogFile)
                    .addComponent(jTextFieldLogFileName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelectLogFile))
                .addGap(18, 18, 18)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jButtonImport)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes of the layout above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing

        //salva il tipo di codice selezionato
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ViziRailImport");

        // Only the type and ImportOnePerDay are saved here: the combos and the skip option save
        // when they change, and ImportOnePerDay has no listener. A type must be selected, or getID
        // is called on null.
        valoriSalvati.put("TypeNameId", ((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()).getID());
        valoriSalvati.put("ImportOnePerDay", jCheckBoxImportOnePerDay.isSelected());

        // Passes the frame and map to SalvataggiFrame.salva before the interface is released and
        // the window disposed.
        SalvataggiFrame.salva(this, valoriSalvati);

        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

        dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonSelectFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectFileActionPerformed

        //carica la cartella di default
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ViziRailImport");
        // Last input folder, kept under a key separate from the log folder.
        String defaultFolderName = (String) valoriSalvati.get("DefaultFolder");

        JFileChooser jfc = null;

        if (defaultFolderName != null) {

            // A saved folder is used only if it still exists and is a directory; otherwise the
            // chooser opens at its own default.
            File f = new File(defaultFolderName);

            //se la cartella esiste ed indica effettivamente una cartella, la usa come default
            if (f.exists() && f.isDirectory()) {

                jfc = new JFileChooser(f);
            }
        }

        if (jfc == null) {

            //usa una nuova istanza
            jfc = new JFileChooser();
        }

        jfc.setMultiSelectionEnabled(false);

        // Any result other than cancel sets the path and remembers the parent folder for the next
        // time.
        if (jfc.showOpenDialog(this) != JFileChooser.CANCEL_OPTION) {

            jTextFieldFileName.setText(jfc.getSelectedFile().getAbsolutePath());
            valoriSalvati.put("DefaultFolder", jfc.getSelectedFile().getParent()); //salva il nome della cartella
        }
    }//GEN-LAST:event_jButtonSelectFileActionPerformed

    private void jButtonImportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonImportActionPerformed

        //crea un nuovo thread di carica
        ViziRailImportThread thread = new ViziRailImportThread(this);

        // This handler only starts the ViziRailImportThread, which gets this frame.
        thread.execute();
    }//GEN-LAST:event_jButtonImportActionPerformed

    private void jButtonSelectLogFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectLogFileActionPerformed
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ViziRailImport");
        // Same chooser logic as for the input file, but a save dialog under the "DefaultLogFolder"
        // key.
        String defaultFolderName = (String) valoriSalvati.get("DefaultLogFolder");

        JFileChooser jfc = null;

        if (defaultFolderName != null) {

            File f = new File(defaultFolderName);

            if (f.exists() && f.isDirectory()) {

                jfc = new JFileChooser(f);
            }
        }

        if (jfc == null) {

            jfc = new JFileChooser();
        }

        jfc.setMultiSelectionEnabled(false);

        if (jfc.showSaveDialog(this) != JFileChooser.CANCEL_OPTION) {

            jTextFieldLogFileName.setText(jfc.getSelectedFile().getAbsolutePath());

            valoriSalvati.put("DefaultLogFolder", jfc.getSelectedFile().getParent());

            // Choosing a log file also ticks the option and activates the field, the same state as
            // ticking the box by hand.
            jCheckBoxLogFile.setSelected(true);
            jTextFieldLogFileName.setEnabled(true);
            jTextFieldLogFileName.setEditable(true);
        }
    }//GEN-LAST:event_jButtonSelectLogFileActionPerformed

    private void jCheckBoxLogFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxLogFileActionPerformed
        // Only the field's state changes; its text stays, and carica reads it only when the box is
        // ticked.
        jTextFieldLogFileName.setEnabled(jCheckBoxLogFile.isSelected());
        jTextFieldLogFileName.setEditable(jCheckBoxLogFile.isSelected());
    }//GEN-LAST:event_jCheckBoxLogFileActionPerformed

    private void jCheckBoxSkipTrainsWithMissingStationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxSkipTrainsWithMissingStationActionPerformed
        //salva in caso di cambiamento
        trenoBase.getValoriSalvati("ViziRailImport").put("SkipTrainsWithMissingStation", jCheckBoxSkipTrainsWithMissingStation.isSelected());
    }//GEN-LAST:event_jCheckBoxSkipTrainsWithMissingStationActionPerformed

    private void jComboBoxTypeNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTypeNameActionPerformed

        // IDs are read before the refill, because refilling clears the combos. Example: category 7
        // shown under type A is found, then the list is rebuilt with type B's names and 7 is
        // selected again.
        Integer idCategoriaSelezionata = getIdCategoriaSelezionata();
        Integer idComposizioneSelezionata = getIdComposizioneSelezionata();

        //aggiorna categorie e composizioni passando quelle già selezionate
        aggiornaCategorie(idCategoriaSelezionata);
        // Only categories and trainsets are rebuilt; the TOC combo keeps its current entries.
        aggiornaComposizioni(idComposizioneSelezionata);
    }//GEN-LAST:event_jComboBoxTypeNameActionPerformed

    private void jComboBoxDefaultTrainsetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxDefaultTrainsetActionPerformed

        // Skipped while the constructor is setting up, so nothing is saved before the lists are
        // filled.
        if (!creatingCombo) {

            //salva la selezione
            trenoBase.getValoriSalvati("ViziRailImport").put("ComposizioneSelezionata", getIdComposizioneSelezionata());
        }
    }//GEN-LAST:event_jComboBoxDefaultTrainsetActionPerformed

    private void jComboBoxDefaultCategoryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxDefaultCategoryActionPerformed

        // Stores the ID, not the shown name, so the choice survives a change of code type.
        if (!creatingCombo) {

            //salva la selezione
            trenoBase.getValoriSalvati("ViziRailImport").put("CategoriaSelezionata", getIdCategoriaSelezionata());
        }
    }//GEN-LAST:event_jComboBoxDefaultCategoryActionPerformed

    private void jComboBoxDefaultTOCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxDefaultTOCActionPerformed

        // The stored value may be null when no TOC matches the shown entry.
        if (!creatingCombo) {

            //salva la selezione
            trenoBase.getValoriSalvati("ViziRailImport").put("TOCSelezionato", getIdTOCSelezionato());
        }
    }//GEN-LAST:event_jComboBoxDefaultTOCActionPerformed

    private int getIdCategoriaSelezionata() {

        // Finds the category from the name shown and the selected code type, the reverse of the
        // description used to fill the combo.
        return (io.getDatiComuni().getCategorieTreni().getCategoriaDaNome((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem(), (String) jComboBoxDefaultCategory.getSelectedItem())).getID();
    }

    private Integer getIdComposizioneSelezionata() {

        // Same reverse lookup for compositions; here getComposizioneDaNome takes the name before
        // the type.
        return (io.getDatiComuni().getComposizioni().getComposizioneDaNome((String) jComboBoxDefaultTrainset.getSelectedItem(), (IDatiTipoCodice) jComboBoxTypeName.getSelectedItem())).getID();
    }

    private Integer getIdTOCSelezionato() {

        // Linear scan: returns the first TOC whose description in the selected type equals the
        // shown string.
        for (IDatiGestore dg : io.getDatiComuni().getGestori().elencaGestoriTOC()) {

            if (dg.getDescrizione((IDatiTipoCodice) jComboBoxTypeName.getSelectedItem()).equals((String) jComboBoxDefaultTOC.getSelectedItem())) {

                //id trovato
                return dg.getID();
            }
        }

        //non trovato
        return null;
    }

    /**
     * Refresh notifications are ignored; the lists are rebuilt only by the constructor and the
     * type combo.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * Left empty; this window has no save button.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonImport;
    private javax.swing.JButton jButtonSelectFile;
    private javax.swing.JButton jButtonSelectLogFile;
    private javax.swing.JCheckBox jCheckBoxImportOnePerDay;
    private javax.swing.JCheckBox jCheckBoxLogFile;
    private javax.swing.JCheckBox jCheckBoxSkipTrainsWithMissingStation;
    private javax.swing.JComboBox<String> jComboBoxDefaultCategory;
    private javax.swing.JComboBox<String> jComboBoxDefaultTOC;
    private javax.swing.JComboBox<String> jComboBoxDefaultTrainset;
    /**
     * The only combo typed with domain objects; its model is tipoCodiceModel.
     */
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JLabel jLabelDefaultCategory;
    private javax.swing.JLabel jLabelDefaultTOC;
    private javax.swing.JLabel jLabelDefaultTrainset;
    private javax.swing.JLabel jLabelFileName;
    private javax.swing.JLabel jLabelTypeName;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JTextField jTextFieldFileName;
    private javax.swing.JTextField jTextFieldLogFileName;
    // End of variables declaration//GEN-END:variables
    void carica() {

        //controlla se il file esiste
        File f = null;

        // The input file must exist before anything else is checked or started.
        f = new File(jTextFieldFileName.getText());

        if (!f.exists()) {

            TrenoOptionPane.showMessageDialog(this, "The specified file does not exist!", "Error", 2);
            return;
        }

        // With the option ticked, a missing log file is created and an existing one must be
        // writable; any failure nulls logFile and stops with a message.
        if (jCheckBoxLogFile.isSelected()) {

            logFile = new File(jTextFieldLogFileName.getText());

            if (!logFile.exists()) {

                //prova a crearlo
                try {

                    // createNewFile returns false if the file appeared in the meantime; that case
                    // is also treated as a failure here.
                    if (!logFile.createNewFile()) {

                        //fallito
                        logFile = null;
                    }
                } //se fallisce, prende l'eccezione
                catch (IOException ioe) {

                    logFile = null;
                }
            } //se esiste....
            else {

                if (!logFile.canWrite()) {

                    //non può scriverci
                    logFile = null;
                }
            }

            if (logFile == null) {

                //se il file non può essere creato/scritto mostra un errore
                TrenoOptionPane.showMessageDialog(this, "The specified log file cannot be written to!", "Error", 2);
                return;
            }
        } else {

            // An unticked option clears any earlier path, so a log created later has no file.
            logFile = null;
        }

        // Called after all early returns, so the matching sblocca in finally runs exactly once on
        // every path that reaches it.
        setInCaricamento("Loading...");

        try {

            // IDs are taken from the combos at this moment; the TOC ID may be null. The code type
            // comes from the model shared with the type combo.
            ViziRailImport imp = new ViziRailImport(this, tipoCodiceModel.getSelectedItem(), io, trenoBase, f, jCheckBoxSkipTrainsWithMissingStation.isSelected(), getIdCategoriaSelezionata(), getIdComposizioneSelezionata(), getIdTOCSelezionato(), jCheckBoxImportOnePerDay.isSelected());

            // A false result means the import stopped on its own, and the user is pointed to the
            // log for details.
            if (imp.importData()) { //se importa correttamente...

                TrenoOptionPane.showMessageDialog(this, "Import completed", "Done", 1);
            } else {

                //altrimenti lo segnala
                TrenoOptionPane.showMessageDialog(this, "Unable to complete, see log for more details", "Error", 2);
            }
        } catch (Exception e) {

            // An exception gets a stack trace on standard error and a dialog showing its message.
            e.printStackTrace();
            TrenoOptionPane.showMessageDialog(this, "Import failed: " + e.getMessage(), "Failed", 2);
        } finally {

            // Runs whether importData returns true, returns false or throws.
            sblocca();
        }
    }
}
