/*
 * Swing window where the user builds a sequence of stations, picks trains or train groups by
 * number, and opens a bulk editor for those whose timetable path contains that sequence. The path
 * is built one station at a time. The chooser offers only stations reached by an outgoing edge of
 * the last station in the path, or every station while the path is empty. originalPath holds
 * station IDs and originalPathModel holds their descriptions, index for index, under the code type
 * chosen in the combo box. The Edit button scans the timetable paths of the selected trains or
 * groups for contiguous runs matching originalPath, and hands the matching pass ranges to
 * BulkEditorTreni or BulkEditorFamiglie. Other windows can push a path or a trains/groups list
 * through the listener methods; close() stores the window state and the chosen code type, then
 * releases the timetable interface.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.base.PathListener;
import com.cymelia.base.TrainGroupsListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.orario.bulkreroute.ReroutingData;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.PathLocation;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

/**
 * Window that is also notified with trains lists, train-group lists and paths picked elsewhere, so
 * it can be filled without typing.
 */
public class BulkEditPathSelection extends TrenoFrame implements AcceleratedWindow,
        TimetableRefreshable, TrainsListListener ,TrainGroupsListListener, PathListener {
    /**
     * Host object that supplies saved window values, registers this window as open, and is passed
     * on to the bulk editors.
     */
    private TrenoBase tb;
    /**
     * Timetable interface obtained from the factory for this window; it must be released in
     * close().
     */
    private InterfacciaOrario io;
    
    /**
     * Station ID to station data; the chooser and the path list read station descriptions from
     * here.
     */
    private Map<Integer, DatiLocalita> mapStations;
    /**
     * Edges grouped by origin station, built once in the constructor; a station with no outgoing
     * edge has no key at all.
     */
    private Map<Integer, LinkedList<DatiArco>> mapStationOutgoingEdges;
    /**
     * Model shared with the code-type combo box; its selected ID picks which entry of each
     * station's mappaDescrizioni is displayed.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * True while updateStations rebuilds the chooser; the combo box handler returns at once while
     * it is set.
     */
    private boolean creatingCombo = false;
    
    /**
     * Kept aligned with originalPathModel: element i of both refers to the same station.
     */
    private List<Integer> originalPath; // ID Stazioni nel percorso
    private DefaultListModel originalPathModel;
    private DefaultListModel stationChooser;
    
    /**
     * Localized texts; every label, title and message in this window comes from here.
     */
    private java.util.ResourceBundle testi;
    
    /**
     * The order of steps matters: io must exist before the maps are read, tipoCodiceModel before
     * initComponents installs it in the combo box, and the list models only after initComponents
     * has created the lists.
     */
    public BulkEditPathSelection(TrenoBase tb) {
        this.tb = tb;
        
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        
        try {
            testi = ResourceBundle.getBundle(
                "com.cymelia.base.orario.bulkedit.testi",
                TrenoMain.lingua);
            // The process exits when the bundle is missing or its version string differs from the
            // running program's.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        mapStations = io.getInfrastruttura().mapLocalita();
        mapStationOutgoingEdges = getStationOutgoingEdges();
        
        originalPath = new ArrayList<Integer>();
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        
        initComponents();
        
        originalPathModel = new DefaultListModel();
        jListOriginalPath.setModel(originalPathModel);
        stationChooser = new DefaultListModel();
        jListStationChooser.setModel(stationChooser);
        
        // Recupera Dati Salvati
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("BulkEditPathSelection");
        // Restores the generic frame state saved by close() under the same key.
        SalvataggiFrame.carica(this, valoriSalvati);
        
        // Carica dati aggiuntivi dalla mappa
        try {
            // Restores the code type saved by close(); any exception, such as a missing or wrongly
            // typed value, is ignored and the model's default selection stays.
            tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("typeName"));
        } catch (Exception e) {
        }
        
        setTitle(testi.getString("BulkEditPathSelection.title"));
        jLabelTypeName.setText(testi.getString("BulkEditPathSelection.typeName"));
        jLabelOriginalPath.setText(testi.getString("BulkEditPathSelection.originalPath"));
        jLabelSelectStation.setText(testi.getString("BulkEditPathSelection.selectStation"));
        jTabbedPanePathSelection.setTitleAt(0, testi.getString("BulkEditPathSelection.trainsList"));
        jTabbedPanePathSelection.setTitleAt(1, testi.getString("BulkEditPathSelection.trainGroupsList"));
        jButtonEdit.setText(testi.getString("BulkEditPathSelection.editTrainsList"));
        
        // The path is still empty here, so the chooser is filled with every station that has a
        // description for the selected type.
        updateStations();
        
        tb.aggiungiFinestraAperta(this);
    }
    
    // Restituisce le stazioni raggiungibili dall'ultima stazione del percorso (tutte se il percorso è vuoto)
    private Set<Integer> getReachableStations() {
        // Returns the live key set of mapStations rather than a copy; callers only iterate it.
        if (originalPath.isEmpty())
            return mapStations.keySet();
        
        Set<Integer> setStations = new HashSet<Integer>();
        // When the last station has no outgoing edge the map has no entry for it; the exception
        // this raises is caught and an empty set is returned, so the chooser offers nothing.
        try {
            for (DatiArco da : mapStationOutgoingEdges.get(originalPath.get(originalPath.size() - 1)))
                setStations.add(da.idLocalitaDestinazione);
        } catch (Exception e) {}
        return setStations;
    }
    
    /**
     * Maps the selected description back to a station ID by scanning every station and comparing
     * its description under the current type. When two stations share a description, the first one
     * in the map's iteration order wins. Returns -1 when nothing is selected or no station
     * matches.
     */
    private int getSelectedStationId() {
        if (mapStations != null && jListStationChooser != null && jListStationChooser.getSelectedValue() != null) {
            int idtn = tipoCodiceModel.getSelectedItemId();
            for (int id : mapStations.keySet())
                if (jListStationChooser.getSelectedValue().equals(mapStations.get(id).mappaDescrizioni.get(idtn)))
                    return id;
        }
        return -1;
    }
    
    // Filtra tramite il metodo sopra le stazioni disponibili
    private void updateStations() {
        creatingCombo = true;
        jListStationChooser.setEnabled(false);
        stationChooser.clear();
        
        LinkedList<String> temp = new LinkedList<String>();
        String s;
        DatiLocalita dl;
        
        String selected = null;
        int typeName = tipoCodiceModel.getSelectedItemId();

        for (int statId : getReachableStations()) {
            dl = mapStations.get(statId);
            s = dl.mappaDescrizioni.get(typeName);
            // Stations with no description for the selected type are left out, so they cannot be
            // chosen under that type.
            if (s != null) {
                temp.add(s);
                if (dl.idLocalita == getSelectedStationId())
                    selected = s;
            }
        }
        
        // Case-insensitive order, so for example "bari" is listed before "Como".
        Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        for (String s1 : temp) {
            stationChooser.addElement(s1);
            if (selected != null && s1.equals(selected))
                jListStationChooser.setSelectedIndex(stationChooser.getSize() - 1);
        }
        // When no entry matched the current selection, the first entry is selected so that Enter
        // or a double click has a target.
        if (selected == null && !stationChooser.isEmpty())
            jListStationChooser.setSelectedIndex(0);
                            
        jListStationChooser.setEnabled(true);
        creatingCombo = false;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jPanelOriginalPath = new javax.swing.JPanel();
        jLabelSelectStation = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jListStationChooser = new javax.swing.JList<>();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jListOriginalPath = new javax.swing.JList<>();
        jLabelOriginalPath = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jButtonEdit = new javax.swing.JButton();
        jLabelTypeName = new javax.swing.JLabel();
        jComboBoxTypeName = new javax.swing.JComboBox<>();
        jTabbedPanePathSelection = new javax.swing.JTabbedPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaTrainsList = new javax.swing.JTextArea();
        jScrollPane4 = new javax.swing.JScrollPane();
        jTextAreaTrainGroupsList = new javax.swing.JTextArea();

        // Closing is routed through the window listener to close(), so saved values are written
        // and io is released before dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // One row with as many columns as panels added and a 10 pixel horizontal gap: the chooser
        // panel goes left, the path panel right.
        jPanel1.setLayout(new java.awt.GridLayout(1, 0, 10, 0));

        // Placeholder text; the constructor replaces it with the localized label.
        jLabelSelectStation.setText("Select station (double click to add)");

        jListStationChooser.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListStationChooserMouseClicked(evt);
            }
        });

        jListStationChooser.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jListStationChooserKeyPressed(evt);
            }
        });
        jScrollPane3.setViewportView(jListStationChooser);

        javax.swing.GroupLayout jPanelOriginalPathLayout = new javax.swing.GroupLayout(jPanelOriginalPath);
        jPanelOriginalPath.setLayout(jPanelOriginalPathLayout);
        jPanelOriginalPathLayout.setHorizontalGroup(
            jPanelOriginalPathLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOriginalPathLayout.createSequentialGroup()
                .addComponent(jLabelSelectStation)
                .addGap(0, 41, Short.MAX_VALUE))
            .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        jPanelOriginalPathLayout.setVerticalGroup(
            jPanelOriginalPathLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOriginalPathLayout.createSequentialGroup()
                .addComponent(jLabelSelectStation)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        jPanel1.add(jPanelOriginalPath);

        jListOriginalPath.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListOriginalPathMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(jListOriginalPath);

        jLabelOriginalPath.setText("Path (double click to remove)");

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jLabelOriginalPath)
                .addGap(0, 66, Short.MAX_VALUE))
            .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jLabelOriginalPath)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        jPanel1.add(jPanel3);

        jButtonEdit.setText("Edit");
        jButtonEdit.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEditActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonEdit)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jButtonEdit))
        );

        jLabelTypeName.setText("Type name");

        // The combo box and this window share tipoCodiceModel, so the combo box selection is what
        // getSelectedItemId returns.
        jComboBoxTypeName.setModel(tipoCodiceModel);
        jComboBoxTypeName.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        // Switching tabs only relabels the Edit button; which tab is selected also decides how the
        // lists are read when Edit is pressed.
        jTabbedPanePathSelection.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPanePathSelectionStateChanged(evt);
            }
        });

        jTextAreaTrainsList.setColumns(20);
        jTextAreaTrainsList.setRows(1);
        jScrollPane1.setViewportView(jTextAreaTrainsList);

        // Tab index 0: trains list. getSelectedIDTrenoAndTrainGroups and
        // jButtonEditActionPerformed rely on this index.
        jTabbedPanePathSelection.addTab("tab1", jScrollPane1);

        jScrollPane4.setPreferredSize(new java.awt.Dimension(166, 24));

        jTextAreaTrainGroupsList.setColumns(20);
        jTextAreaTrainGroupsList.setRows(1);
        jScrollPane4.setViewportView(jTextAreaTrainGroupsList);

        // Tab index 1: train-groups list.
        jTabbedPanePathSelection.addTab("tab2", jScrollPane4);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTypeName)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxTypeName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jTabbedPanePathSelection))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTypeName)
                    .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(19, 19, 19)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPanePathSelection, javax.swing.GroupLayout.PREFERRED_SIZE, 77, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the window to the preferred sizes given by the layout above.
        pack();
    }

    /**
     * On a change of code type, both lists are redrawn with the descriptions of the new type.
     */
    private void jComboBoxTypeNameActionPerformed(java.awt.event.ActionEvent evt) {
        if (creatingCombo) return;
        updateStations();
        updateLists();
    }

    /**
     * Returns null after showing a warning when the path is empty or nothing matched, and
     * otherwise returns the matching ranges.
     */
    private ReroutingData getReroutingData() {
        if (originalPath.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Empty path!"),
                        testi.getString("BulkEditPathSelection.error"), JOptionPane.WARNING_MESSAGE);
            return null;
        }
        
        // Key holds single trains, value holds train-group IDs; see
        // getSelectedIDTrenoAndTrainGroups.
        Pair<Set<IDTreno>, Set<Integer>> selectedData = getSelectedIDTrenoAndTrainGroups();
        ReroutingData data = new ReroutingData();

        // Trains
        for (IDTreno idt : selectedData.getKey()) {
            Integer firstPass = null;
            for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
                if (firstPass == null) {
                    if (dpl.idLocalita == originalPath.get(0))
                        firstPass = dpl.passaggio;
                } else {
                    // On a mismatch the run is dropped, and the mismatching entry is not itself
                    // tested as a new start of the path.
                    if (dpl.idLocalita != originalPath.get(dpl.passaggio - firstPass)) {
                        firstPass = null;
                        continue;
                    }
                    
                    // Percorso trovato per intero
                    if (dpl.passaggio - firstPass == originalPath.size() - 1) {
                        data.add(idt, firstPass, dpl.passaggio);
                        // Resetting after a full match lets a later occurrence of the same
                        // sequence in the same train be recorded as another range.
                        firstPass = null;
                    }
                }
            }
        }
        
        // Train groups
        for (Integer idtg : selectedData.getValue()) {
            Integer firstPass = null;
            for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idtg)) {
                if (firstPass == null) {
                    if (dfpl.idLocalita == originalPath.get(0))
                        firstPass = dfpl.passaggio;
                } else {
                    if (dfpl.idLocalita != originalPath.get(dfpl.passaggio - firstPass)) {
                        firstPass = null;
                        continue;
                    }
                    
                    // Percorso trovato per intero
                    if (dfpl.passaggio - firstPass == originalPath.size() - 1) {
                        data.add(idtg, firstPass, dfpl.passaggio);
                        firstPass = null;
                    }
                }
            }
        }
        
        // Each train and group in the selection either gave no run at all or gave runs that were
        // all cut short.
        if (data.getReroutableTrains().isEmpty() && data.getReroutableGroups().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("BulkEditPathSelection.noMatchingPathFound"),
                        testi.getString("BulkEditPathSelection.error"), JOptionPane.WARNING_MESSAGE);
            return null;
        }
        
        return data;
    }
    
    /**
     * Reads the text area of the visible tab and turns it into a pair of (single trains,
     * train-group IDs).
     */
    private Pair<Set<IDTreno>, Set<Integer>> getSelectedIDTrenoAndTrainGroups() {
        Set<IDTreno> selectedTrains = new HashSet<IDTreno>();
        Set<Integer> selectedTrainGroups = new HashSet<Integer>();
        
        if (jTabbedPanePathSelection.getSelectedIndex() == 0) { // Selezione per treni
            selectedTrains.addAll(
                    io.getTreni().getIDTrenoDaNumeroGlobMultiplo(
                    jTextAreaTrainsList.getText()));
            
            // Remove instances of multiple trains
            Set<IDTreno> trainsToBeRemoved = new HashSet<IDTreno>();
            for (IDTreno idt : selectedTrains) {
                // A train that is not single stands for its group: it is moved into the group set
                // by its group ID. This way a train entered by number is matched against its
                // group's path.
                if (!idt.isTrenoSingolo()) {
                    trainsToBeRemoved.add(idt);
                    selectedTrainGroups.add(idt.getIDFamiglia());
                }
            }
            selectedTrains.removeAll(trainsToBeRemoved);
        } else {
            // On the groups tab the trains set stays empty.
            selectedTrainGroups.addAll(io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(
                    jTextAreaTrainGroupsList.getText()));
        }
        
        return new Pair<Set<IDTreno>, Set<Integer>>(selectedTrains, selectedTrainGroups);
    }
    
    /**
     * Groups every edge of the infrastructure under its origin station ID, creating each list the
     * first time that origin appears.
     */
    private Map<Integer, LinkedList<DatiArco>> getStationOutgoingEdges() {
        Map<Integer, LinkedList<DatiArco>> mapStationEdges = new HashMap<Integer, LinkedList<DatiArco>>();
        for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
            if (!mapStationEdges.containsKey(da.idLocalitaProvenienza))
                mapStationEdges.put(da.idLocalitaProvenienza, new LinkedList<DatiArco>());
            mapStationEdges.get(da.idLocalitaProvenienza).add(da);
        }
        return mapStationEdges;
    }
    
    private void jButtonEditActionPerformed(java.awt.event.ActionEvent evt) {
        // A path needs at least two stations before Edit does anything; a shorter one shows a
        // warning.
        if (originalPath.size() < 2) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("BulkEditPathSelection.pathTooShort"),
                        testi.getString("BulkEditPathSelection.error"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        ReroutingData data = getReroutingData();
        if (data != null) { // Accedi a treno o famiglia a seconda del tab
            // Even on the trains tab, groups derived from trains that are not single take part in
            // the matching. Only the matched single trains are passed to the editor, so a
            // selection that matched only groups ends in the "no matching train path" warning.
            if (jTabbedPanePathSelection.getSelectedIndex() == 0) {
                if (data.getReroutableTrains().isEmpty()) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("BulkEditPathSelection.noMatchingTrainPathFound"),
                            testi.getString("BulkEditPathSelection.error"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                // The editor receives the selected code type and the matched trains with their
                // pass ranges.
                BulkEditorTreni bet = new BulkEditorTreni(tb, tipoCodiceModel.getSelectedItem(), data.getReroutableTrains());
                bet.setVisible(true);
            } else if (jTabbedPanePathSelection.getSelectedIndex() == 1) {
                if (data.getReroutableGroups().isEmpty()) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("BulkEditPathSelection.noMatchingGroupPathFound"),
                            testi.getString("BulkEditPathSelection.error"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                // Same for groups on tab 1, with their matched pass ranges.
                BulkEditorFamiglie bef = new BulkEditorFamiglie(tb, tipoCodiceModel.getSelectedItem(), data.getReroutableGroups());
                bef.setVisible(true);
            }
        }
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        close();
    }

    /**
     * A double click on a chooser entry appends that station to the path.
     */
    private void jListStationChooserMouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() == 2)
            addSelectedStation();
    }

    /**
     * Appends the chosen station's ID and its displayed text together, keeping both lists aligned.
     * The chooser is then refilled with the stations reachable from this new last station, and
     * focus goes back to it so the next station can be picked with the keyboard.
     */
    private void addSelectedStation() {
        int selStationId = getSelectedStationId();
        // -1 means nothing is selected or the text matches no station; nothing is then added.
        if (selStationId != -1) {
            originalPath.add(selStationId);
            originalPathModel.addElement(jListStationChooser.getSelectedValue());
            updateStations();
            jListStationChooser.requestFocus();
        }
    }
    
    /**
     * A double click removes the clicked station and every station after it, so the path stays a
     * chain of connected stations.
     */
    private void jListOriginalPathMouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() == 2 && jListOriginalPath.getSelectedIndex() > -1) {
            if (originalPath.isEmpty())
                return;
            
            // Removal runs from the end down to the clicked index, so the indices still to be
            // removed do not shift. For example, with 4 stations and index 1 clicked, indices 3, 2
            // and 1 go and only index 0 stays. Because i is an int, List.remove removes by
            // position, not by value.
            for (int i = originalPath.size() - 1, selInd = jListOriginalPath.getSelectedIndex(); i >= selInd; i--) {
                originalPathModel.remove(i);
                originalPath.remove(i);
            }
            
            // The chooser now offers the stations reachable from the new last station, or every
            // station once the path is empty.
            updateStations();
        }
    }

    /**
     * Enter does the same as a double click on the chooser.
     */
    private void jListStationChooserKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
            addSelectedStation();
    }

    private void jTabbedPanePathSelectionStateChanged(javax.swing.event.ChangeEvent evt) {
        if (jTabbedPanePathSelection.getSelectedIndex() == 0)
            jButtonEdit.setText(testi.getString("BulkEditPathSelection.editTrainsList"));
        else
            jButtonEdit.setText(testi.getString("BulkEditPathSelection.editTrainGroupsList"));
    }

    /**
     * Redraws the path descriptions under the current code type; the IDs in originalPath are left
     * untouched.
     */
    private void updateLists() {
        int typeName = tipoCodiceModel.getSelectedItemId();
        // -1 means no code type is selected, and the current descriptions are then kept.
        if (typeName == -1)
            return; // Evita errori
        
        originalPathModel.clear();
        
        for (int idStat : originalPath)
            originalPathModel.addElement(mapStations.get(idStat).mappaDescrizioni.get(typeName));
    }
    
    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // The frame state and the code type go into the same map the constructor reads back.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("BulkEditPathSelection");
        SalvataggiFrame.salva(this, valoriSalvati);
        // Salva dati aggiuntivi
        valoriSalvati.put("typeName", tipoCodiceModel.getSelectedItemId());
        
        // io is released before dispose.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this); // Rilascia l'interfaccia orario
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }
    
    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void updateTrainsList(String trainsList) {
        // Replaces the whole text of the trains tab with the list pushed by another window.
        jTextAreaTrainsList.setText(trainsList);
    }

    @Override
    public void updateTrainGroupsList(String trainGroupsList) {
        // Replaces the whole text of the groups tab.
        jTextAreaTrainGroupsList.setText(trainGroupsList);
    }

    @Override
    public void updatePath(List<PathLocation> path) {
        // A null or empty path pushed from outside leaves the current path as it is.
        if (path == null || path.isEmpty())
            return;
        
        // The pushed path replaces the current one, not extends it; both aligned lists are cleared
        // and refilled together.
        originalPath.clear();
        originalPathModel.clear();

        for (PathLocation loc : path) {
            originalPath.add(loc.getIdLocalita());
            // Unlike updateLists, this line takes the text from getDescrizione with the selected
            // code type item rather than from mappaDescrizioni by ID.
            originalPathModel.addElement(io.getInfrastruttura().mapLocalita().get(loc.getIdLocalita()).
                    getDescrizione(tipoCodiceModel.getSelectedItem()));
        }
        
        // The chooser is refilled with the stations reachable from the last pushed station.
        updateStations();
        jListStationChooser.requestFocus();
    }

    // Variables declaration
    private javax.swing.JButton jButtonEdit;
    /**
     * Its model is tipoCodiceModel, set in initComponents.
     */
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JLabel jLabelOriginalPath;
    private javax.swing.JLabel jLabelSelectStation;
    private javax.swing.JLabel jLabelTypeName;
    private javax.swing.JList<String> jListOriginalPath;
    /**
     * Shows the description strings; getSelectedStationId turns the selected one back into a
     * station ID.
     */
    private javax.swing.JList<String> jListStationChooser;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanelOriginalPath;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JTabbedPane jTabbedPanePathSelection;
    private javax.swing.JTextArea jTextAreaTrainGroupsList;
    private javax.swing.JTextArea jTextAreaTrainsList;
    
}
