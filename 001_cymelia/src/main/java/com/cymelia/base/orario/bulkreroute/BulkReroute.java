/*
 * Provides a Swing window that lets the user pick a station path and replace that stretch on every
 * matching single train or train group. Stations are added one at a time from a list limited to
 * direct successors of the last chosen station, using an outgoing-edge map built once in the
 * constructor, or a whole path arrives through updatePath. Train and group patterns come from two
 * text areas, which listeners can also fill. On either reroute button, getReroutingData finds each
 * pass range whose stations follow the path exactly and asks for confirmation. fireReroute then
 * gets the replacement edges from a Deviazione dialog and applies either a full reroute or an
 * edge-by-edge line substitution; window state is saved under "BulkReroute" on close.
 */
package com.cymelia.base.orario.bulkreroute;

import com.cymelia.base.PathListener;
import com.cymelia.base.TrainGroupsListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.orario.Deviazione;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.PathLocation;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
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

/**
 * The window implements the listener interfaces so that other parts of the program can push a
 * trains list, a train groups list or a station path into it while it is open.
 */
public class BulkReroute extends TrenoFrame implements
        AcceleratedWindow, TimetableRefreshable,
        TrainsListListener, TrainGroupsListListener, PathListener {

    private TrenoBase tb;//Backpointer
    /**
     * Obtained from the factory with this window as owner in the constructor, and handed back to
     * the factory in close().
     */
    private InterfacciaOrario io;
    /**
     * Station data keyed by station id, taken once from the infrastructure in the constructor and
     * used for name lookups and the reachable-station filter.
     */
    private Map<Integer, DatiLocalita> mapStations;
    /**
     * Built once by getStationOutgoingEdges; a station with no outgoing edge has no key here, so a
     * lookup for it yields null.
     */
    private Map<Integer, LinkedList<DatiArco>> mapStationOutgoingEdges;
    /**
     * Must exist before initComponents runs, because initComponents installs it as the combo
     * model.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * True only while updateStations runs; jComboBoxTypeNameActionPerformed returns early while it
     * is set.
     */
    private boolean creatingCombo = false;
    /**
     * Station ids of the path to search for, in order, kept parallel to originalPathModel (same
     * length, same order) by every method that edits either one.
     */
    private List<Integer> originalPath;
    /**
     * Displayed station names of originalPath, one per id, in the currently selected name type.
     */
    private DefaultListModel originalPathModel;
    /**
     * Sorted names of the stations that can be appended next, rebuilt by updateStations.
     */
    private DefaultListModel stationChooser;
    private ResourceBundle testi;

    /**
     * Order matters here: the combo model is built before initComponents, the list models are
     * attached after it creates the lists, and updateStations runs only after the saved name type
     * has been restored, because it reads that type.
     */
    public BulkReroute(TrenoBase tb) {
        this.tb = tb;
        //Retrieving timetable interface
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // A missing bundle or a bundle whose version key differs from TrenoMain.versioneProgramma
        // ends the whole program with status 0.
        try {
            //Loading resource bundle
            testi = ResourceBundle.getBundle(
                    "com.cymelia.base.orario.bulkreroute.testi",
                    TrenoMain.lingua);
            //Checking program version
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException mre) {
            System.exit(0);
        }
        mapStations = io.getInfrastruttura().mapLocalita();
        //Computing outgoing edges for each station for easy retrieval
        mapStationOutgoingEdges = getStationOutgoingEdges();
        //Instantiating path storage
        originalPath = new ArrayList<Integer>();
        //Instantiating type name combo
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        initComponents();
        //Instantiating lists models
        originalPathModel = new DefaultListModel();
        jListOriginalPath.setModel(originalPathModel);
        stationChooser = new DefaultListModel();
        jListStationChooser.setModel(stationChooser);
        //Setting last opened values, if any
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("BulkReroute");
        SalvataggiFrame.carica(this, valoriSalvati);
        // Any failure here, such as no saved "typeName" entry on a first opening, is ignored and
        // the model keeps its default selection.
        try {
            tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("typeName"));
        } catch (Exception e) {
        }
        //Localizing the interface
        setTitle(testi.getString("BulkReroute.title"));
        jLabelTypeName.setText(testi.getString("BulkReroute.typeName"));
        jLabelOriginalPath.setText(testi.getString("BulkReroute.originalPath"));
        jLabelSelectStation.setText(testi.getString("BulkReroute.selectStation"));
        jTabbedPaneReroute.setTitleAt(0, testi.getString("BulkReroute.trainsList"));
        jTabbedPaneReroute.setTitleAt(1, testi.getString("BulkReroute.trainGroupsList"));
        jButtonPathReroute.setText(testi.getString("BulkReroute.reroutePathTrainsList"));
        jButtonLineReroute.setText(testi.getString("BulkReroute.rerouteLineTrainsList"));
        //Updating stations list/combo
        updateStations();
        //Registering the open frame
        tb.aggiungiFinestraAperta(this);
    }

    /**
     * With an empty path every station can start it; otherwise only destinations of edges leaving
     * the last chosen station are offered, so the path grows as a chain of directly connected
     * stations.
     */
    private Set<Integer> getReachableStations() {
        if (originalPath.isEmpty()) {
            return mapStations.keySet();
        }
        Set<Integer> setStations = new HashSet<Integer>();
        // If the last station has no outgoing edges, the lookup returns null, the loop throws, and
        // the empty set is returned.
        try {
            for (DatiArco da : mapStationOutgoingEdges.get(originalPath.get(originalPath.size() - 1))) {
                setStations.add(da.idLocalitaDestinazione);
            }
        } catch (Exception e) {
        }
        return setStations;
    }

    /**
     * Maps the displayed name back to an id by scanning every station for one whose description in
     * the current name type equals the selected text; returns -1 when nothing is selected or no
     * name matches.
     */
    private int getSelectedStationId() {
        if (mapStations == null || jListStationChooser == null || jListStationChooser.getSelectedValue() == null) {
            return -1;
        }
        int idtn = tipoCodiceModel.getSelectedItemId();
        for (int id : mapStations.keySet()) {
            //Stations may have no description for the selected type name
            if (jListStationChooser.getSelectedValue().equals(mapStations.get(id).mappaDescrizioni.get(idtn))) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the chooser from getReachableStations, showing each station's description in the
     * current name type, sorted case-insensitively, and selects the first entry when no earlier
     * selection is found.
     */
    private void updateStations() {
        creatingCombo = true;
        // The list is disabled while its model is cleared and refilled, and re-enabled at the end.
        jListStationChooser.setEnabled(false);
        stationChooser.clear();
        LinkedList<String> temp = new LinkedList<String>();
        String s;
        String selected = null;
        int typeName = tipoCodiceModel.getSelectedItemId();
        for (int statId : getReachableStations()) {
            DatiLocalita dl = mapStations.get(statId);
            s = dl.mappaDescrizioni.get(typeName);
            // Stations lacking a description for the selected type are left out of the chooser,
            // and so cannot be added by clicking.
            if (s != null) {
                temp.add(s);
                if (dl.idLocalita == getSelectedStationId()) {
                    selected = s;
                }
            }
        }
        // Example: "bari", "Ancona" and "Como" are listed as Ancona, bari, Como, regardless of
        // case.
        Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        for (String k : temp) {
            stationChooser.addElement(k);
            if (selected != null && k.equals(selected)) {
                jListStationChooser.setSelectedIndex(stationChooser.getSize() - 1);
            }
        }
        // Preselecting the first entry lets a later Enter or double click add a station straight
        // away.
        if (selected == null && !stationChooser.isEmpty()) {
            jListStationChooser.setSelectedIndex(0);
        }
        jListStationChooser.setEnabled(true);
        creatingCombo = false;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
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
        jButtonPathReroute = new javax.swing.JButton();
        jButtonLineReroute = new javax.swing.JButton();
        jLabelTypeName = new javax.swing.JLabel();
        jComboBoxTypeName = new javax.swing.JComboBox<>();
        jTabbedPaneReroute = new javax.swing.JTabbedPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaTrainsList = new javax.swing.JTextArea();
        jScrollPane4 = new javax.swing.JScrollPane();
        jTextAreaTrainGroupsList = new javax.swing.JTextArea();

        // Closing through the window frame goes to formWindowClosing and then close(), so the
        // saved values are stored and the timetable interface is released rather than the frame
        // just vanishing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setLayout(new java.awt.GridLayout(1, 0, 10, 0));

        jLabelSelectStation.setText("Select station (double click to add)");

        // A double click on a station calls addSelectedStation; the key listener below does the
        // same on Enter.
        jListStationChooser.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListStationChooserMouseClicked(evt);
            }
        });
        jListStationChooser.addKeyListener(new java.awt.event.KeyAdapter() {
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
                .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        jPanel1.add(jPanelOriginalPath);

        // A double click here truncates the path from the clicked entry onwards.
        jListOriginalPath.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListOriginalPathMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(jListOriginalPath);

        jLabelOriginalPath.setText("Original path (double click to remove)");

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jLabelOriginalPath)
                .addGap(0, 27, Short.MAX_VALUE))
            .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jLabelOriginalPath)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        jPanel1.add(jPanel3);

        jButtonPathReroute.setText("Reroute");
        jButtonPathReroute.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPathRerouteActionPerformed(evt);
            }
        });

        jButtonLineReroute.setText("Reroute");
        jButtonLineReroute.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLineRerouteActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jButtonPathReroute)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonLineReroute))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonPathReroute)
                    .addComponent(jButtonLineReroute)))
        );

        jLabelTypeName.setText("Type name");

        // The combo model is the field built in the constructor before this method runs.
        jComboBoxTypeName.setModel(tipoCodiceModel);
        jComboBoxTypeName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        jTabbedPaneReroute.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPaneRerouteStateChanged(evt);
            }
        });

        jTextAreaTrainsList.setColumns(20);
        jTextAreaTrainsList.setRows(1);
        jScrollPane1.setViewportView(jTextAreaTrainsList);

        // Tab order is relied on elsewhere: index 0 means trains-list mode and index 1
        // train-groups mode in getSelectedIDTrenoAndTrainGroups and
        // jTabbedPaneRerouteStateChanged.
        jTabbedPaneReroute.addTab("tab1", jScrollPane1);

        jScrollPane4.setPreferredSize(new java.awt.Dimension(166, 24));

        jTextAreaTrainGroupsList.setColumns(20);
        jTextAreaTrainGroupsList.setRows(1);
        jScrollPane4.setViewportView(jTextAreaTrainGroupsList);

        jTabbedPaneReroute.addTab("tab2", jScrollPane4);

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
                    .addComponent(jTabbedPaneReroute))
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
                .addComponent(jTabbedPaneReroute, javax.swing.GroupLayout.PREFERRED_SIZE, 77, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Changing the name type rebuilds the chooser and rewrites the shown path names in the new
     * type, but ignores events raised while updateStations is running.
     */
    private void jComboBoxTypeNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTypeNameActionPerformed
        if (creatingCombo) {
            return;
        }
        updateStations();
        updateLists();
    }//GEN-LAST:event_jComboBoxTypeNameActionPerformed

    /**
     * Returns the trains and groups whose routes contain the chosen path, each with the pass
     * ranges where it occurs, or null after telling the user why (path shorter than two stations,
     * no match, or confirmation refused).
     */
    private ReroutingData getReroutingData(boolean isPathReroute) {
        if (originalPath.size() < 2) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("BulkReroute.pathTooShort"),
                    testi.getString("BulkReroute.error"),
                    2);
            return null;
        }
        //Retrieving selected elements id (train id and train groups id)
        Pair<Set<IDTreno>, Set<Integer>> selectedData = getSelectedIDTrenoAndTrainGroups();
        //Retrieving single and group trains to be rerouted
        ReroutingData data = new ReroutingData();
        // For each train, firstPass marks the pass where the first path station was met; every
        // following pass is checked against the path station at offset passaggio - firstPass.
        // Example: path [A,B,C] and passes 4:A, 5:B, 6:C give firstPass 4, offsets 1 and 2 match,
        // and offset 2 equals size - 1, so range 4–6 is recorded.
        for (IDTreno idt : selectedData.getKey()) {
            Integer firstPass = null;
            for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
                if (firstPass == null) {
                    if (dpl.idLocalita == originalPath.get(0)) {
                        firstPass = dpl.passaggio;
                    }
                } else {
                    // A mismatch drops the partial match and the scan looks for the first station
                    // again on later passes.
                    if (dpl.idLocalita != originalPath.get(dpl.passaggio - firstPass)) {//The update operation breaks ASAP
                        firstPass = null;
                    } else if (dpl.passaggio - firstPass == originalPath.size() - 1) {
                        data.add(idt, firstPass, dpl.passaggio);
                        // Resetting after a full match lets the same train record further, later
                        // occurrences of the path.
                        firstPass = null;
                    }
                }
            }
        }
        // Groups are scanned the same way, using the family route and family id instead of a
        // train's route.
        for (Integer idtg : selectedData.getValue()) {
            Integer firstPass = null;
            for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idtg)) {
                if (firstPass == null) {
                    if (dfpl.idLocalita == originalPath.get(0)) {
                        firstPass = dfpl.passaggio;
                    }
                } else {
                    if (dfpl.idLocalita != originalPath.get(dfpl.passaggio - firstPass)) {//The update operation breaks ASAP
                        firstPass = null;
                    } else if (dfpl.passaggio - firstPass == originalPath.size() - 1) {
                        data.add(idtg, firstPass, dfpl.passaggio);
                        firstPass = null;
                    }
                }
            }
        }
        //If no matching path has been found show a message and escape
        if (data.getReroutableTrains().isEmpty() && data.getReroutableGroups().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("BulkReroute.noMatchingPathFound"),
                    testi.getString("BulkReroute.error"),
                    2);
            return null;
        }
        //Given the set of train to be rerouted, ask confirmation
        int res;
        // The confirmation text receives the number of trains and of groups found, formatted into
        // the localized message for path or line mode.
        if (isPathReroute) {
            res = TrenoOptionPane.showConfirmDialog(this,
                    MessageFormat.format(testi.getString("BulkReroute.confirmPathRerouteMessage"),
                    data.getReroutableTrains().size(),
                    data.getReroutableGroups().size()),
                    testi.getString("BulkReroute.confirmPath"),
                    7);
        } else {
            res = TrenoOptionPane.showConfirmDialog(this,
                    MessageFormat.format(testi.getString("BulkReroute.confirmLineRerouteMessage"),
                    data.getReroutableTrains().size(),
                    data.getReroutableGroups().size()),
                    testi.getString("BulkReroute.confirmLine"),
                    7);
        }
        // Any dialog result other than 11 cancels the whole operation.
        if (res != 11) {
            return null;
        }
        return data;
    }

    //Returns IDTreno of all single trains, and family id of group trains, whose name match with
    //the text of the currently selected list
    private Pair<Set<IDTreno>, Set<Integer>> getSelectedIDTrenoAndTrainGroups() {
        // Trains typed in the trains tab that belong to a group are moved into the group set by
        // family id; as a set, several trains of one family give a single group entry.
        Set<IDTreno> selectedTrains = new HashSet<IDTreno>();
        Set<Integer> selectedTrainGroups = new HashSet<Integer>();
        // Only the active tab's text area is read; the other one is ignored.
        if (jTabbedPaneReroute.getSelectedIndex() == 0) {
            //Build the list of all trains whose name matches the patterns in the trains list
            selectedTrains.addAll(io.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaTrainsList.getText()));
            Set<IDTreno> trainsToBeRemoved = new HashSet<IDTreno>();
            //Extract group trains list
            for (IDTreno idt : selectedTrains) {
                if (!idt.isTrenoSingolo()) {
                    trainsToBeRemoved.add(idt);
                    selectedTrainGroups.add(idt.getIDFamiglia());
                }
            }
            //Leave group trains outside of trains set
            selectedTrains.removeAll(trainsToBeRemoved);
        } else {//Otherwise the train groups tab is selected
            selectedTrainGroups.addAll(
                    io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(
                    jTextAreaTrainGroupsList.getText()));
        }
        return new Pair<Set<IDTreno>, Set<Integer>>(selectedTrains, selectedTrainGroups);
    }

    /**
     * Groups every infrastructure edge by its source station id, so each list holds the edges
     * leaving that station.
     */
    private Map<Integer, LinkedList<DatiArco>> getStationOutgoingEdges() {
        Map<Integer, LinkedList<DatiArco>> mapStationEdges = new HashMap<Integer, LinkedList<DatiArco>>();
        for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
            if (!mapStationEdges.containsKey(da.idLocalitaProvenienza)) {
                mapStationEdges.put(da.idLocalitaProvenienza, new LinkedList<DatiArco>());
            }
            mapStationEdges.get(da.idLocalitaProvenienza).add(da);
        }
        return mapStationEdges;
    }

    //Fires rerouting with the bulk reroute method if requested, i.e. bulk path reroute
    //"isPathReroute = false" fires a bulk line reroute request
    private void fireReroute(boolean isPathReroute) {
        // getReroutingData has already shown any error or refusal, so a null result simply
        // returns.
        ReroutingData data = getReroutingData(isPathReroute);
        if (data == null || data.getReroutableTrains().isEmpty() && data.getReroutableGroups().isEmpty()) {
            return;
        }

        //Instantiating path choosing window
        Deviazione sostituzionePercorso = new Deviazione(this,
                originalPath.get(0),
                originalPath.get(originalPath.size() - 1),
                io.getInfrastruttura().mapLinee(),
                mapStationOutgoingEdges,
                mapStations,
                tipoCodiceModel.getSelectedItem());
        sostituzionePercorso.setVisible(true);

        //Retrieving computed path
        List<DatiArco> newPath = sostituzionePercorso.getDatiReroute();
        if (newPath == null) {
            return;
        }
        // Path mode hands each recorded pass range and the full new edge list to reroute, so the
        // replacement may have a different number of stations than the original stretch.
        if (isPathReroute) {
            try {
                //Rerouting single trains
                for (ReroutableElement re : data.getReroutableTrains()) {
                    // Ranges are taken in the order getDescendingPathsList returns them, for each
                    // train and then for each group.
                    for (ReroutingPath rp : re.getDescendingPathsList()) {
                        io.getTreni().reroute(re.getIdTreno(), rp.getPassStart(), rp.getPassEnd(), newPath);
                    }
                }
                //Rerouting group trains
                for (ReroutableElement re : data.getReroutableGroups()) {
                    for (ReroutingPath rp : re.getDescendingPathsList()) {
                        io.getFamiglie().reroute(re.getTrainGroupId(), rp.getPassStart(), rp.getPassEnd(), newPath);
                    }
                }
            } catch (PermessiException | RerouteException | ConflittoCorrispondenzeException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), testi.getString("BulkReroute.error"), 2);
                return;
            }
        } else {//Do line modification
            //If the user specified a different number of edges than the number of station to be modified, do not reroute
            if (newPath.size() + 1 != originalPath.size()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("BulkReroute.unableToRerouteWithoutInterpolations"), testi.getString("BulkReroute.error"), 2);
                return;
            }

            //Check that the path actually corresponds to the selected origin and destination stations
            int i = 0;
            Integer statId = null;
            for (DatiArco da : newPath) {
                if (da.idLocalitaProvenienza != originalPath.get(i)
                        || !data.getReroutableGroups().isEmpty() && getDatiArcoInverso(da.idArco) == null) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("BulkReroute.unableToRerouteWithoutInterpolations"), testi.getString("BulkReroute.error"), 2);
                    return;
                }
                statId = da.idLocalitaDestinazione;
                i++;
            }
            // After the loop i equals newPath.size(), the index of the last path station, so the
            // last edge must end there; statId stays null only for an empty edge list.
            if (statId == null || statId.intValue() != originalPath.get(i).intValue()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("BulkReroute.unableToRerouteWithoutInterpolations"), testi.getString("BulkReroute.error"), 2);
                return;
            }
            //Line rerouting: fire modifica-arco for the various trains
            try {
                for (ReroutableElement re : data.getReroutableTrains()) {
                    for (ReroutingPath rp : re.getDescendingPathsList()) {
                        // Pass range [start, end) holds end - start edges, matching newPath.
                        // Example: range 4–6 sets pass 4 to newPath[0] and pass 5 to newPath[1].
                        for (int p = rp.getPassStart(); p < rp.getPassEnd(); p++) {
                            io.getTreni().modificaArcoPassaggio(re.getIdTreno(), p, newPath.get(p - rp.getPassStart()).idArco);
                        }
                    }
                }
                for (ReroutableElement re : data.getReroutableGroups()) {
                    for (ReroutingPath rp : re.getDescendingPathsList()) {
                        for (int p = rp.getPassStart(); p < rp.getPassEnd(); p++) {
                            io.getFamiglie().setArcoPassaggio(re.getTrainGroupId(), p, newPath.get(p - rp.getPassStart()).idArco);
                            // Groups also store the opposite-direction edge of each pass; its
                            // existence was checked above before any change was made.
                            io.getFamiglie().setArcoInversoPassaggio(re.getTrainGroupId(), p, getDatiArcoInverso(newPath.get(p - rp.getPassStart()).idArco).idArco);
                        }
                    }
                }
            } catch (PermessiException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), testi.getString("BulkReroute.error"), 2);
                return;
            }
        }
        //Everything went fine: notify
        TrenoOptionPane.showMessageDialog(this, testi.getString("BulkReroute.successMessage"), testi.getString("BulkReroute.done"), 3);
        close();
    }

    //Restituisce i dati dell'arco corrispondente a quello dato, ma di senso opposto,
    //altrimenti null se non esiste
    private DatiArco getDatiArcoInverso(Integer idArco) {
        if (idArco == null) {
            return null;
        }
        Map<Integer, DatiArco> mapArchi = io.getInfrastruttura().mapArchi();
        DatiArco daDir = mapArchi.get(idArco);
        //Se esiste, ritorna l'arco di senso opposto, altrimenti ritorna null
        for (DatiArco daInv : mapArchi.values()) {
            if (daDir.idLinea.equals(daInv.idLinea) && daDir.progressivo.equals(daInv.progressivo) && daDir.usoArco != daInv.usoArco) {
                return daInv;
            }
        }
        return null;
    }

    private void jButtonPathRerouteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonPathRerouteActionPerformed
        fireReroute(true);
    }//GEN-LAST:event_jButtonPathRerouteActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jListStationChooserMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jListStationChooserMouseClicked
        if(evt.getClickCount() == 2) {
            addSelectedStation();
        }
    }//GEN-LAST:event_jListStationChooserMouseClicked

    /**
     * Appends the selected station's id and its shown name to the two parallel path lists, then
     * rebuilds the chooser so only successors of the new last station remain.
     */
    private void addSelectedStation() {
        int selStationId = getSelectedStationId();
        if (selStationId != -1) {
            originalPath.add(selStationId);
            originalPathModel.addElement(jListStationChooser.getSelectedValue());
            updateStations();
            // Focus returns to the chooser so stations can be chained with Enter alone.
            jListStationChooser.requestFocus();
        }
    }

    private void jListOriginalPathMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jListOriginalPathMouseClicked
        // The double click must land on an existing entry; a click on empty list space leaves the
        // path unchanged.
        if(evt.getClickCount() == 2 && (jListOriginalPath.getSelectedIndex() > -1)) {
            if (originalPath.isEmpty()) {
                return;
            }
            //Removing all elements that follow (and that are including) the selected one
            int selInd = jListOriginalPath.getSelectedIndex();
            // Removal runs from the end so lower indices stay valid. Example: with 5 stations and
            // index 2 selected, indices 4, 3 and 2 go, leaving 2 stations.
            for (int i = originalPath.size() - 1; i >= selInd; i--) {
                originalPathModel.remove(i);
                originalPath.remove(i);
            }
            // The chooser is rebuilt from the new last station, or from all stations when the path
            // is now empty.
            updateStations();
        }
    }//GEN-LAST:event_jListOriginalPathMouseClicked

    private void jListStationChooserKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jListStationChooserKeyPressed
        if(evt.getKeyCode() == KeyEvent.VK_ENTER) {
            addSelectedStation();
        }
    }//GEN-LAST:event_jListStationChooserKeyPressed

    /**
     * Only the button labels change with the tab; which text area is read is decided again at
     * reroute time.
     */
    private void jTabbedPaneRerouteStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jTabbedPaneRerouteStateChanged
        if (jTabbedPaneReroute.getSelectedIndex() == 0) {
            jButtonPathReroute.setText(testi.getString("BulkReroute.reroutePathTrainsList"));
            jButtonLineReroute.setText(testi.getString("BulkReroute.rerouteLineTrainsList"));
        } else {
            jButtonPathReroute.setText(testi.getString("BulkReroute.reroutePathTrainGroupsList"));
            jButtonLineReroute.setText(testi.getString("BulkReroute.rerouteLineTrainGroupsList"));
        }
    }//GEN-LAST:event_jTabbedPaneRerouteStateChanged

    private void jButtonLineRerouteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonLineRerouteActionPerformed
        fireReroute(false);
    }//GEN-LAST:event_jButtonLineRerouteActionPerformed

    /**
     * Rewrites the displayed path names in the new name type, keeping originalPath unchanged;
     * returns early when no type is selected.
     */
    private void updateLists() {
        int typeName = tipoCodiceModel.getSelectedItemId();
        if (typeName == -1) {
            return;
        }
        originalPathModel.clear();
        for (int idStat : originalPath) {
            originalPathModel.addElement(mapStations.get(idStat).mappaDescrizioni.get(typeName));
        }
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        //Writing last values, if any, to storage file
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("BulkReroute");
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("typeName", tipoCodiceModel.getSelectedItemId());
        //Discarding interfaccia orario
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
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
        jTextAreaTrainsList.setText(trainsList);
    }

    @Override
    public void updateTrainGroupsList(String trainGroupsList) {
        jTextAreaTrainGroupsList.setText(trainGroupsList);
    }

    @Override
    public void updatePath(List<PathLocation> path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        originalPath.clear();
        originalPathModel.clear();
        for(PathLocation loc : path) {
            // Each id is paired with its name in the selected type, keeping originalPath and
            // originalPathModel parallel.
            originalPath.add(loc.getIdLocalita());//Add station to the path to be followed
            //Add text value of the corresponding station name in the list model
            originalPathModel.addElement(
                    (io.getInfrastruttura().mapLocalita().get(loc.getIdLocalita()))
                    .getDescrizione(tipoCodiceModel.getSelectedItem()));
        }
        // The chooser is then rebuilt around the last received station, so the user can extend the
        // path from there.
        updateStations();
        jListStationChooser.requestFocus();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonLineReroute;
    private javax.swing.JButton jButtonPathReroute;
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JLabel jLabelOriginalPath;
    private javax.swing.JLabel jLabelSelectStation;
    private javax.swing.JLabel jLabelTypeName;
    private javax.swing.JList<String> jListOriginalPath;
    private javax.swing.JList<String> jListStationChooser;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanelOriginalPath;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JTabbedPane jTabbedPaneReroute;
    private javax.swing.JTextArea jTextAreaTrainGroupsList;
    private javax.swing.JTextArea jTextAreaTrainsList;
    // End of variables declaration//GEN-END:variables

}
