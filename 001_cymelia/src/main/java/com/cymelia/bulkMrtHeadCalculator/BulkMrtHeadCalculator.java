/*
 * Lets the user enter train groups and single trains, turns them into temporary groups with
 * AutoTTTrainGroupCreator, runs a CalcolatoreUIC405 calculation on them, and fills an MRTs table
 * and a headways table with the results. The Calculate button calls runCalculation, which resolves
 * the two text areas into the shared fields famiglieDaCalcolare and treniDaCalcolare.
 * calcolaHeadwayEMRT then builds the temporary groups and, once TrilogyManager reports it is
 * running, useTrilogy starts the calculation under a loading dialog. The result arrives through
 * calcoloUIC405completato or calcoloUIC405fallito, and both call unlockFrame first. The texts of
 * both areas and the last file-chooser directory are kept in the valoriSalvati map, which is saved
 * when the window closes.
 */
package com.cymelia.bulkMrtHeadCalculator;

import com.google.common.base.Strings;
import com.cymelia.automaticTimetabling.AutoTTDataImportExport;
import com.cymelia.automaticTimetabling.AutoTTTrainGroupCreator;
import com.cymelia.automaticTimetabling.HeadwaysTableModel;
import com.cymelia.automaticTimetabling.MRTsTableModel;
import com.cymelia.base.PathListener;
import com.cymelia.base.TrainGroupsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.TrilogyManagementCallback;
import com.cymelia.micro.TrilogyManagementFrame;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.schemaLinee.UIC405.CalcolatoreUIC405;
import com.cymelia.schemaLinee.UIC405.CalcolatoreUIC405Callback;
import com.cymelia.schemaLinee.UIC405.UIC405Exception;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.PathLocation;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableRowSorter;

/**
 * Window that acts as its own callback for four collaborators: the timetable interface, the UIC405
 * calculator, the Trilogy management frame and group-list or path notifications. The type-code
 * chosen in the combo box applies to both tables and to every calculation, import and export.
 */
public class BulkMrtHeadCalculator extends TrenoFrame
        implements TimetableRefreshable, TrainGroupsListListener,
        CalcolatoreUIC405Callback, TrilogyManagementCallback, PathListener {

    /**
     * Obtained from InterfacciaOrarioFactory with this frame as owner, and handed back to the
     * factory in formWindowClosing before the frame is disposed.
     */
    private InterfacciaOrario io;
    private TrenoBase tb;
    private ResourceBundle testi;
    /**
     * Loading dialog shown while the UIC405 calculation runs. It is non-null only between
     * useTrilogy and the next unlockFrame.
     */
    private DialogCaricamento dc = null;

    /**
     * Copy of the group ids produced by the creator. useTrilogy reads it, so calcolaHeadwayEMRT
     * must fill it before the calculation starts.
     */
    private Set<Integer> setFamiglieDaCalcolare = null;

    private final TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    /**
     * Shared map loaded under the key "EsportaImportaFamiglie". It holds both text-area contents
     * and "DefaultPathImportExport", and it is written to storage only in formWindowClosing.
     */
    private Map<String, Object> valoriSalvati;
    
    /**
     * Set by defineTrainGroups on each run. The constructor's parameter of the same name shadows
     * this field, so the constructor does not assign it.
     */
    private Collection<Integer> famiglieDaCalcolare;
    private Collection<IDTreno> treniDaCalcolare;
    /**
     * Holds the temporary groups between creation in calcolaHeadwayEMRT and their deletion after a
     * completed calculation. It is reset to null only when that deletion succeeds.
     */
    private AutoTTTrainGroupCreator creator;

    /**
     * Set by useTrilogy. calcoloUIC405completato reads its headways and MRTs, so a completion
     * callback depends on useTrilogy having run first.
     */
    private CalcolatoreUIC405 uic405 = null;

    private final HeadwaysTableModel headwaysTableModel;
    private final MRTsTableModel mrtsTableModel;

    /**
     * Separator used to join group descriptions or train numbers into the text areas. For example,
     * groups described "A" and "B" display as "A, B".
     */
    private static final String sep = ", ";

    /**
     * Opens the window with no preselected trains or groups, so both text areas start from the
     * texts saved at the last close.
     */
    public BulkMrtHeadCalculator(TrenoBase tb) {
        this(tb, Collections.emptyList(), Collections.emptyList());
    }

    public BulkMrtHeadCalculator(
            TrenoBase tb, Collection<IDTreno> treniDaCalcolare, Collection<Integer> famiglieDaCalcolare) {

        this.tb = tb;
        // Registers this frame with the factory. The same instance is released in
        // formWindowClosing.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        testi = ResourceBundle.getBundle("com.cymelia.bulkMrtHeadCalculator.testi", TrenoMain.lingua);
        // The process exits when the version string in the text bundle differs from
        // TrenoMain.versioneProgramma, so a mismatched bundle stops the whole application rather
        // than just this window.
        if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
            System.exit(0);
        }

        valoriSalvati = tb.getValoriSalvatiCrossDatabase("EsportaImportaFamiglie");

        // The combo starts on the data's default mandatory type-code. Both table models are built
        // with that same initial selection, so they agree with the combo before any change event.
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        tipoCodiceComboBoxModel.setSelectedItem(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());

        headwaysTableModel = new HeadwaysTableModel(
                io, testi, tipoCodiceComboBoxModel.getSelectedItem(), new ArrayList<>());
        mrtsTableModel = new MRTsTableModel(
                io, testi, tipoCodiceComboBoxModel.getSelectedItem(), new ArrayList<>());

        // The text areas, tables and buttons exist only after this call, so every line below that
        // touches a component must stay after it.
        initComponents();

        // These are the caller's collections, not the fields. With none passed, the text saved at
        // the last close is restored, and an absent key gives an empty area.
        if (famiglieDaCalcolare.isEmpty()) {
            groupsTextArea.setText((String) valoriSalvati.getOrDefault(
                    "bulkMrtHeadCalcTrainGroups", ""));
        } else {
            // Caller-supplied groups take precedence over the saved text and are shown by
            // description, joined with sep.
            groupsTextArea.setText(String.join(
                    sep, famiglieDaCalcolare.stream()
                    .map(io.getFamiglie()::getDescrizioneFamiglia)
                    .collect(Collectors.toList())));
        }
        
        if (treniDaCalcolare.isEmpty()) {
            singleTrainsTextArea.setText((String) valoriSalvati.getOrDefault(
                    "bulkMrtHeadCalcSingleTrains", ""));
        } else {
            // Caller-supplied trains are shown by train number, joined with sep, replacing any
            // saved text.
            singleTrainsTextArea.setText(String.join(
                    sep, treniDaCalcolare.stream()
                    .map(io.getTreni()::getNumeroTreno)
                    .collect(Collectors.toList())));
        }
        
        setTitle(testi.getString("CST.titolo"));

        ((TitledBorder) trainGroupsScrollPane.getBorder()).setTitle(
                testi.getString("CST.gruppiTreno"));
        ((TitledBorder) singleTrainsScrollPane.getBorder()).setTitle(
                testi.getString("CST.treniSingoli"));

        // Tab indexes follow the order of addTab in initComponents: index 0 is the MRTs panel and
        // index 1 is the headways panel.
        jTabbedPane1.setTitleAt(0, testi.getString("CST.mrts"));
        jTabbedPane1.setTitleAt(1, testi.getString("CST.heads"));

        calculateBtn.setText(testi.getString("CST.calcola"));

        // The sorters are built on the real models, which replace the placeholder models from
        // initComponents two lines later.
        TableRowSorter<HeadwaysTableModel> trsHeadways = new TableRowSorter<>(
                headwaysTableModel);
        headwaysTable.setRowSorter(trsHeadways);
        TableRowSorter<MRTsTableModel> trsMRTs = new TableRowSorter<>(
                mrtsTableModel);
        mrtsTable.setRowSorter(trsMRTs);

        headwaysTable.setModel(headwaysTableModel);
        mrtsTable.setModel(mrtsTableModel);

        clearMrtsBtn.setText(testi.getString("CST.clear"));
        saveMrtsBtn.setText(testi.getString("CST.esportaTDPMinimi"));
        clearHeadsBtn.setText(testi.getString("CST.clear"));
        saveHeadsBtn.setText(testi.getString("CST.esportaDistanziamenti"));
        loadHeadsBtn.setText(testi.getString("CST.importaDistanziamenti"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Components are created here first, so the constructor's later calls to setTitle,
        // setModel and setText act on these instances.
        jPanel1 = new javax.swing.JPanel();
        calculateBtn = new javax.swing.JButton();
        jComboBoxTypeName = new javax.swing.JComboBox<>();
        jPanel2 = new javax.swing.JPanel();
        trainGroupsScrollPane = new javax.swing.JScrollPane();
        groupsTextArea = new javax.swing.JTextArea();
        singleTrainsScrollPane = new javax.swing.JScrollPane();
        singleTrainsTextArea = new javax.swing.JTextArea();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        mrtsPanel = new javax.swing.JPanel();
        mrtsTableScrollFr = new javax.swing.JScrollPane();
        mrtsTable = new javax.swing.JTable();
        saveMrtsBtn = new javax.swing.JButton();
        clearMrtsBtn = new javax.swing.JButton();
        headwaysPanel = new javax.swing.JPanel();
        headwaysTableScrollFr = new javax.swing.JScrollPane();
        headwaysTable = new javax.swing.JTable();
        clearHeadsBtn = new javax.swing.JButton();
        saveHeadsBtn = new javax.swing.JButton();
        loadHeadsBtn = new javax.swing.JButton();

        // The default close is disabled so that formWindowClosing always runs, releasing the
        // timetable interface and saving the text areas before dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        calculateBtn.setText("calcola");
        calculateBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                calculateBtnActionPerformed(evt);
            }
        });

        // The combo shares the model created in the constructor, so its selection is the value
        // read everywhere through tipoCodiceComboBoxModel.
        jComboBoxTypeName.setModel(tipoCodiceComboBoxModel);
        jComboBoxTypeName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(calculateBtn)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.PREFERRED_SIZE, 274, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(0, 5, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(calculateBtn)
                    .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                )
        );

        jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // The English title is a placeholder. The constructor casts this border to TitledBorder
        // and sets the localised title, so it must stay a titled border.
        trainGroupsScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder("Train groups"));

        groupsTextArea.setColumns(20);
        groupsTextArea.setRows(5);
        trainGroupsScrollPane.setViewportView(groupsTextArea);

        singleTrainsScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder("Single trains"));

        singleTrainsTextArea.setColumns(20);
        singleTrainsTextArea.setRows(5);
        singleTrainsScrollPane.setViewportView(singleTrainsTextArea);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(trainGroupsScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 539, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(singleTrainsScrollPane)
                )
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(trainGroupsScrollPane)
            .addComponent(singleTrainsScrollPane)
        );

        // Placeholder model with four empty rows. The constructor swaps it for mrtsTableModel, so
        // the rows never reach the user.
        mrtsTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        mrtsTableScrollFr.setViewportView(mrtsTable);

        saveMrtsBtn.setText("save");
        saveMrtsBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveMrtsBtnActionPerformed(evt);
            }
        });

        clearMrtsBtn.setText("clear");
        clearMrtsBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearMrtsBtnActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout mrtsPanelLayout = new javax.swing.GroupLayout(mrtsPanel);
        mrtsPanel.setLayout(mrtsPanelLayout);
        mrtsPanelLayout.setHorizontalGroup(
            mrtsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mrtsTableScrollFr, javax.swing.GroupLayout.DEFAULT_SIZE, 1111, Short.MAX_VALUE)
            .addGroup(mrtsPanelLayout.createSequentialGroup()
                .addComponent(clearMrtsBtn)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(saveMrtsBtn)
            )
        );
        mrtsPanelLayout.setVerticalGroup(
            mrtsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mrtsPanelLayout.createSequentialGroup()
                .addComponent(mrtsTableScrollFr, javax.swing.GroupLayout.DEFAULT_SIZE, 598, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mrtsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(saveMrtsBtn)
                    .addComponent(clearMrtsBtn)
                )
            )
        );

        // Added first, so this panel is tab 0, matching setTitleAt(0, ...) in the constructor.
        jTabbedPane1.addTab("mrts", mrtsPanel);

        headwaysTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        headwaysTableScrollFr.setViewportView(headwaysTable);

        clearHeadsBtn.setText("clear");
        clearHeadsBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearHeadsBtnActionPerformed(evt);
            }
        });

        saveHeadsBtn.setText("save");
        saveHeadsBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveHeadsBtnActionPerformed(evt);
            }
        });

        loadHeadsBtn.setText("load");
        loadHeadsBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadHeadsBtnActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout headwaysPanelLayout = new javax.swing.GroupLayout(headwaysPanel);
        headwaysPanel.setLayout(headwaysPanelLayout);
        headwaysPanelLayout.setHorizontalGroup(
            headwaysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(headwaysTableScrollFr, javax.swing.GroupLayout.DEFAULT_SIZE, 1111, Short.MAX_VALUE)
            .addGroup(headwaysPanelLayout.createSequentialGroup()
                .addComponent(clearHeadsBtn)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(loadHeadsBtn)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveHeadsBtn)
            )
        );
        headwaysPanelLayout.setVerticalGroup(
            headwaysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(headwaysPanelLayout.createSequentialGroup()
                .addComponent(headwaysTableScrollFr, javax.swing.GroupLayout.DEFAULT_SIZE, 598, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(headwaysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(clearHeadsBtn)
                    .addComponent(saveHeadsBtn)
                    .addComponent(loadHeadsBtn)
                )
            )
        );

        // Added second, so this panel is tab 1, matching the headways title set in the
        // constructor.
        jTabbedPane1.addTab("heads", headwaysPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jTabbedPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPane1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // Sizes the window from the preferred sizes above, for example the 1111-wide table panes.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void calculateBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_calculateBtnActionPerformed
        // Reads both areas at click time, so text edited by hand or replaced by
        // updateTrainGroupsList is what gets calculated.
        runCalculation(groupsTextArea.getText(), singleTrainsTextArea.getText());
    }//GEN-LAST:event_calculateBtnActionPerformed

    private void jComboBoxTypeNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTypeNameActionPerformed
        // Propagates the new type-code to both models. Later calculations, imports and exports
        // read the combo directly.
        headwaysTableModel.setTipoCodice(tipoCodiceComboBoxModel.getSelectedItem());
        mrtsTableModel.setTipoCodice(tipoCodiceComboBoxModel.getSelectedItem());
    }//GEN-LAST:event_jComboBoxTypeNameActionPerformed

    private void clearMrtsBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearMrtsBtnActionPerformed
        // The table is cleared only when the dialog returns 11. Any other result leaves the MRTs
        // untouched.
        if (TrenoOptionPane.showConfirmDialog(this,
                testi.getString("CST.confermaEliminazione"), testi.getString("CST.conferma"),
                10) == 11) {
            mrtsTableModel.clearMRTs();
        }
    }//GEN-LAST:event_clearMrtsBtnActionPerformed

    private void saveMrtsBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveMrtsBtnActionPerformed
        exportMRTs();
    }//GEN-LAST:event_saveMrtsBtnActionPerformed

    private void saveHeadsBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveHeadsBtnActionPerformed
        exportHeadways();
    }//GEN-LAST:event_saveHeadsBtnActionPerformed

    private void loadHeadsBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadHeadsBtnActionPerformed
        // Passes true, which is handed to addHeadways as its overwrite flag for the loaded rows.
        importHeadways(true);
    }//GEN-LAST:event_loadHeadsBtnActionPerformed

    private void clearHeadsBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearHeadsBtnActionPerformed
        // Same confirmation rule as for the MRTs: only a result of 11 clears the headways.
        if (TrenoOptionPane.showConfirmDialog(this,
                testi.getString("CST.confermaEliminazione"), testi.getString("CST.conferma"),
                10) == 11) {
            headwaysTableModel.clearHeadways();
        }
    }//GEN-LAST:event_clearHeadsBtnActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Released before anything else. The saves and dispose that follow do not use io.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        
        // Stores the current texts so the next window opened without preselection restores them.
        // SalvataggiFrame.salva then writes the whole map, including any updated
        // DefaultPathImportExport.
        valoriSalvati.put("bulkMrtHeadCalcTrainGroups", groupsTextArea.getText());
        valoriSalvati.put("bulkMrtHeadCalcSingleTrains", singleTrainsTextArea.getText());
        SalvataggiFrame.salva(this, valoriSalvati);
        
        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Ends a busy state from any path. It disposes the loading dialog if one is open and clears
     * the reference, so a second call skips it. It also calls sblocca and re-enables the frame,
     * undoing the setEnabled(false) used while the Trilogy management frame is open.
     */
    void unlockFrame() {
        if (dc != null) {
            dc.dispose();
            dc = null;
        }
        sblocca();
        setEnabled(true);
    }

    private void runCalculation(String groupsString, String trainsString) {
        // Stops before any calculation when neither area resolves to at least one group or train.
        // defineTrainGroups has already shown the message.
        if (!defineTrainGroups(groupsString, trainsString)) {
            return;
        }

        calcolaHeadwayEMRT();
    }

    private boolean defineTrainGroups(String groupsString, String trainsString) {
        // Blank or whitespace-only text gives an empty set without calling the glob parser.
        // Otherwise the whole text is passed as one multiple pattern.
        famiglieDaCalcolare = groupsString.trim().isEmpty() ? Collections.EMPTY_SET :
                io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(groupsString);
        treniDaCalcolare = trainsString.trim().isEmpty() ? Collections.EMPTY_SET :
                io.getTreni().getIDTrenoDaNumeroGlobMultiplo(trainsString);
        
        // Example: groups "" and trains "   " both give empty sets, so the error is shown and
        // false is returned. A text that matches nothing ends the same way.
        if (famiglieDaCalcolare.isEmpty() && treniDaCalcolare.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CST.nessunaFamigliaOTrenoSoddisfatta"),
                    testi.getString("CST.errore"), 2);
            return false;
        }
        return true;
    }

    private void calcolaHeadwayEMRT() {
        try {
            // The creator receives the combo's current type-code and both collections, then
            // creates the temporary groups. Any exception aborts the run here.
            creator = new AutoTTTrainGroupCreator(io, tipoCodiceComboBoxModel.getSelectedItem(),
                    famiglieDaCalcolare, treniDaCalcolare);
            creator.creaFamiglieTemporanee();
        } catch (Exception e) {
            // Unlocks first so the frame is usable while the message shows. An exception without a
            // message prints its stack trace and shows "Internal error".
            unlockFrame();
            if (Strings.isNullOrEmpty(e.getMessage())) {
                e.printStackTrace();
                TrenoOptionPane.showMessageDialog(this, "Internal error",
                        2);
            } else {
                TrenoOptionPane.showMessageDialog(this, e.getMessage(), 2);
            }
            return;
        }

        // Copies the creator's group ids into a set. When it is empty, an informational message is
        // shown and the calculation does not start.
        setFamiglieDaCalcolare = new HashSet<>(creator.getIdFamiglieDaCalcolare());
        if (setFamiglieDaCalcolare.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CST.nessunaFamigliaDaCalcolare"),
                    4);
            return;
        }

        // Trilogy must be running before the calculation: let the user start it first
        if (!TrilogyManager.isRunning()) {
            // The management frame gets this frame as its callback. useTrilogy continues the
            // calculation and abortUsingTrilogy only unlocks. This frame stays disabled until one
            // of those paths calls unlockFrame.
            TrilogyManagementFrame man = new TrilogyManagementFrame(tb, this);
            man.setVisible(true);
            setEnabled(false);
            return;
        }

        useTrilogy();
    }

    /**
     * No-op: timetable refreshes do not change the tables. They change only through calculation,
     * import, clear or a type-code change.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void updateTrainGroupsList(String trainGroupsList) {
        // Replaces the groups text outright. The new list is used at the next Calculate click and
        // saved on close.
        groupsTextArea.setText(trainGroupsList);
    }

    @Override
    public void calcoloUIC405completato() {
        // Unlocking first disposes the loading dialog before the results and the completion
        // message are shown.
        unlockFrame();

        if (creator != null) {
            // Deletion of the temporary groups is deferred to a later event-queue task. On failure
            // the stack trace is printed and a message shown, and creator keeps its reference to
            // the groups.
            SwingUtilities.invokeLater(() -> {
                try {
                    creator.eliminaFamiglieTemporanee();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
                    return;
                }

                creator = null;
            });
        }

        // Results are added with overwrite set to true, using the uic405 instance created by
        // useTrilogy.
        headwaysTableModel.addHeadways(uic405.getHeadways(), true);
        mrtsTableModel.addMRTs(uic405.getMrts(), true);
        
        TrenoOptionPane.showMessageDialog(this, testi.getString("AutoTTFrame.calculationCompletedMessage"),
                testi.getString("AutoTTFrame.done"), 3);
    }

    @Override
    public void calcoloUIC405fallito(UIC405Exception ex) {
        // On failure nothing is added to the tables. The exception text is inserted into the
        // localised CST.errorMessage pattern through MessageFormat.
        unlockFrame();
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(
                testi.getString("CST.errorMessage"), ex.getMessage()),
                testi.getString("CST.errore"), 2);
    }

    @Override
    public void useTrilogy() {
        // Builds the calculator over setFamiglieDaCalcolare, with the output file under
        // TrenoMain.baseDir and the current type-code, and this frame as the callback that
        // receives completion or failure.
        uic405 = new CalcolatoreUIC405(tb,
                io, setFamiglieDaCalcolare, new File(TrenoMain.baseDir + "UIC405Times_TEST.txt"), true,
                tipoCodiceComboBoxModel.getSelectedItem(), this);
        uic405.calcolaIntertempiSemplificati();
        // The loading dialog opens after the calculation is started. unlockFrame disposes it when
        // either callback arrives.
        dc = new DialogCaricamento(this, true);
        dc.setVisible(true);
    }

    @Override
    public void abortUsingTrilogy() {
        // The user declined to start Trilogy. Only the lock is lifted, and no temporary groups are
        // removed here.
        unlockFrame();
    }

    /**
     * No-op: path updates do not affect this window.
     */
    @Override
    public void updatePath(List<PathLocation> path) {
    }

    private void exportMRTs() {
        // Starts the chooser in the last used directory. A missing key gives a null path, and
        // JFileChooser then opens in its default directory.
        String defaultPath = (String) valoriSalvati.get("DefaultPathImportExport");
        JFileChooser jfc = new JFileChooser(defaultPath);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileFilter(new SimpleFilter(".csv"));
        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The directory is remembered before the overwrite check, so it is updated even when
            // the user then declines to overwrite.
            valoriSalvati.put("DefaultPathImportExport", jfc.getCurrentDirectory().getAbsolutePath());
            if (jfc.getSelectedFile().exists()) {
                // An existing file is overwritten only when the dialog returns 11. Any other
                // answer returns without writing.
                if (TrenoOptionPane.showConfirmDialog(this,
                        testi.getString("CST.confermaSovrascritturaFile"), testi.getString("CST.conferma"),
                        10) != 11) {
                    return;
                }
            }
            AutoTTDataImportExport exporter = new AutoTTDataImportExport(
                    io, tipoCodiceComboBoxModel.getSelectedItem(), testi,
                    new ParserLog());

            // Writes the MRTs table's current contents with a fresh ParserLog and the combo's
            // current type-code.
            exporter.writeMRTs(jfc.getSelectedFile(), mrtsTableModel.getMRTs());
            TrenoOptionPane.showMessageDialog(this, testi.getString("AutoTTFrame.exportCompletato"),
                    3);
        }
    }

    /**
     * Same chooser flow as the headways import. The overwrite flag is passed to addMRTs for the
     * rows read from the file.
     */
    private void importMRTs(boolean overwrite) {
        String defaultPath = (String) valoriSalvati.get("DefaultPathImportExport");
        JFileChooser jfc = new JFileChooser(defaultPath);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileFilter(new SimpleFilter(".csv"));
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            valoriSalvati.put("DefaultPathImportExport", jfc.getCurrentDirectory().getAbsolutePath());
            AutoTTDataImportExport importer = new AutoTTDataImportExport(
                    io, tipoCodiceComboBoxModel.getSelectedItem(), testi,
                    new ParserLog());

            // Rows read from the file are merged into the MRTs table according to overwrite, and
            // then the completion message is shown.
            mrtsTableModel.addMRTs(importer.readMRTs(jfc.getSelectedFile()), overwrite);
            TrenoOptionPane.showMessageDialog(this, testi.getString("CST.importCompletato"),
                    3);
        }
    }

    /**
     * Mirrors exportMRTs for the headways table, with the same remembered directory and overwrite
     * confirmation.
     */
    private void exportHeadways() {
        String defaultPath = (String) valoriSalvati.get("DefaultPathImportExport");
        JFileChooser jfc = new JFileChooser(defaultPath);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileFilter(new SimpleFilter(".csv"));
        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            valoriSalvati.put("DefaultPathImportExport", jfc.getCurrentDirectory().getAbsolutePath());
            if (jfc.getSelectedFile().exists()) {
                if (TrenoOptionPane.showConfirmDialog(this,
                        testi.getString("AutoTTFrame.confermaSovrascritturaFile"), testi.getString("AutoTTFrame.conferma"),
                        10) != 11) {
                    return;
                }
            }
            AutoTTDataImportExport exporter = new AutoTTDataImportExport(
                    io, tipoCodiceComboBoxModel.getSelectedItem(), testi,
                    new ParserLog());

            // Writes the headways table's current rows to the chosen file through the same
            // importer/exporter class.
            exporter.writeHeadways(jfc.getSelectedFile(), headwaysTableModel.getHeadways());
            TrenoOptionPane.showMessageDialog(this, testi.getString("AutoTTFrame.exportCompletato"),
                    3);
        }
    }

    /**
     * Opens a CSV chooser in the remembered directory. The file's headways are added to the table
     * with the given overwrite flag.
     */
    private void importHeadways(boolean overwrite) {
        String defaultPath = (String) valoriSalvati.get("DefaultPathImportExport");
        JFileChooser jfc = new JFileChooser(defaultPath);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileFilter(new SimpleFilter(".csv"));
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            valoriSalvati.put("DefaultPathImportExport", jfc.getCurrentDirectory().getAbsolutePath());
            AutoTTDataImportExport importer = new AutoTTDataImportExport(
                    io, tipoCodiceComboBoxModel.getSelectedItem(), testi,
                    new ParserLog());
            
            // The type-code selected at import time is the one the reader is built with.
            headwaysTableModel.addHeadways(importer.readHeadways(jfc.getSelectedFile()), overwrite);
            TrenoOptionPane.showMessageDialog(this, testi.getString("CST.importCompletato"),
                    3);
        }
    }

    /**
     * Packs the current MRTs and headways from both table models into one DTO, whether they came
     * from a calculation or an import.
     */
    public BulkPlanningDataDto getBulkPlanningData() {
        return new BulkPlanningDataDto(mrtsTableModel.getMRTs(),
                headwaysTableModel.getHeadways());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton calculateBtn;
    private javax.swing.JButton clearHeadsBtn;
    private javax.swing.JButton clearMrtsBtn;
    private javax.swing.JTextArea groupsTextArea;
    private javax.swing.JPanel headwaysPanel;
    private javax.swing.JTable headwaysTable;
    private javax.swing.JScrollPane headwaysTableScrollFr;
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JButton loadHeadsBtn;
    private javax.swing.JPanel mrtsPanel;
    private javax.swing.JTable mrtsTable;
    private javax.swing.JScrollPane mrtsTableScrollFr;
    private javax.swing.JButton saveHeadsBtn;
    private javax.swing.JButton saveMrtsBtn;
    private javax.swing.JScrollPane singleTrainsScrollPane;
    private javax.swing.JTextArea singleTrainsTextArea;
    private javax.swing.JScrollPane trainGroupsScrollPane;
    // End of variables declaration//GEN-END:variables
}
