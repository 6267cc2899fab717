/*
 * Finds pairs of trains that occupy the same station track too close together in time and lists
 * them in a results tree. findConflicts can be reached from the button, from fireRunChecks or from
 * runChecks. It takes per-day, per-station train paths from the checker data, turns them into
 * per-track occupations through getMapOccupazioniBinarioLocalita and getBinario, and compares
 * every pair of occupations on each track. Each clash becomes a PlatFormClashesStationError kept
 * in messages, and updateTypeName sorts that list and rebuilds the tree from it. initialize must
 * run before any check, because it sets up treePanel and the texts and restores the minimum
 * distance that onClose saves under the same key.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * 
 * Pannello per controllo conflitti su binario 
 *
 */
public class PlatformClashesCheckerPanel extends CheckerPanel {

    /**
     * Clashes found by the last findConflicts run; cleared at its start, then sorted and shown by
     * updateTypeName, which may re-sort it later for another code type.
     */
    private final List<PlatFormClashesStationError> messages = new ArrayList<>();
    private JButton jButtonRunChecks;
    private JLabel jLabelMinimumDistance;
    private JPanel jPanelResults;
    private JSpinner jSpinnerMinimumDistance;
    private PlatformClashesTreePanel treePanel;

    public PlatformClashesCheckerPanel() {
        initComponents();
    }

    @Override
    public void initialize(InterfacciaOrario io, TrenoBase tb, ResourceBundle testi, CheckData ttChecker) {
        super.initialize(io, tb, testi, ttChecker);
        // The tree receives this panel and the checker data, and its root carries the localized
        // results title.
        treePanel.initialize(
            testi.getString("TimetableChecker.resultsRoot"),
            null,
            this,
            ttChecker
        );
        // Replaces the placeholder texts set in initComponents with localized ones.
        jLabelMinimumDistance.setText(testi.getString("TrackOccupationCheckerPanel.minimumDistance"));
        jButtonRunChecks.setText(testi.getString("CheckDataPanel.runChecks"));
        ((TitledBorder)jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
        
        // Restores the minimum distance stored by onClose; if the stored value is not an Integer,
        // the cast fails, the exception is swallowed and the spinner keeps its value of 0.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("TrackOccupationCheckerPanel");
        if(valoriSalvati.containsKey("minimumDistanceSpinner")) {
            try {
                jSpinnerMinimumDistance.setValue(((Integer)valoriSalvati.get("minimumDistanceSpinner")).intValue());
            }catch(Exception ex) {}
        }
    }

    private void initComponents() {
        jLabelMinimumDistance = new JLabel();
        jSpinnerMinimumDistance = new JSpinner();
        jButtonRunChecks = new JButton();
        jPanelResults = new JPanel();
        treePanel = new PlatformClashesTreePanel();

        jLabelMinimumDistance.setText("min dst");

        // Minimum distance starts at 0, has no upper bound and steps by 1, so findConflicts never
        // receives a negative value from the spinner.
        jSpinnerMinimumDistance.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));

        jButtonRunChecks.setText("run checks");
        jButtonRunChecks.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRunChecksActionPerformed(evt);
            }
        });

        // Placeholder title; initialize and findConflicts replace it, and a finished run shows the
        // clash count there.
        jPanelResults.setBorder(BorderFactory.createTitledBorder("res"));

        GroupLayout jPanelResultsLayout = new GroupLayout(jPanelResults);
        jPanelResults.setLayout(jPanelResultsLayout);
        jPanelResultsLayout.setHorizontalGroup(
            jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(treePanel, GroupLayout.PREFERRED_SIZE, 725, Short.MAX_VALUE)
        );
        jPanelResultsLayout.setVerticalGroup(
            jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(treePanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The top row holds the button on the left and the label plus a 60-pixel spinner pushed
        // right by a stretchable gap; below it the results panel takes all remaining space.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelResults, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonRunChecks)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelMinimumDistance)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSpinnerMinimumDistance, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jSpinnerMinimumDistance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelMinimumDistance)
                    .addComponent(jButtonRunChecks))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanelResults, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Interactive run: uses the current spinner value and reports the outcome in dialogs.
     */
    private void jButtonRunChecksActionPerformed(ActionEvent evt) {
        findConflicts((Integer) jSpinnerMinimumDistance.getValue(), true);
    }

    public void fireRunChecks() {
        // Same path as a button click, so it also shows dialogs; the event argument is not read.
        jButtonRunChecksActionPerformed(null);
    }

    /**
     * Builds, for one station and one day, a list of occupations per track id from the train paths
     * passing there. Every track of the station gets an entry, even an empty one, and a path whose
     * track getBinario cannot resolve is left out.
     */
    private Map<Integer, List<OccupazioneBinario>> getMapOccupazioniBinarioLocalita(int giornata, int idLocalita, Map<TrainWrapper, List<TrainPathWrapper>> percorsiPerUnaLocalita) {
        MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(idLocalita);
        Map<Integer, List<OccupazioneBinario>> mapBinari = new HashMap<>();
        // A station without a track table yields an empty map, so the caller checks nothing there.
        if(io.getInfrastruttura().getBinariStazione(idLocalita) == null)
            return mapBinari;
        for(int idBinario : io.getInfrastruttura().getBinariStazione(idLocalita).keySet()) {
            mapBinari.put(idBinario, new ArrayList<>());
        }
        // tpAdded holds passages already placed on a track and dtcAdded the linked-train groups
        // already placed, so each is added once even when several paths lead to it.
        Set<TrenoPassaggioWrapper> tpAdded = new HashSet<>();
        Set<DatiTrenoCorrispondenteWrapper> dtcAdded = new HashSet<>();
        for(Map.Entry<TrainWrapper, List<TrainPathWrapper>> e : percorsiPerUnaLocalita.entrySet()) {
            TrainWrapper wrappedTrain = e.getKey();
            List<TrainPathWrapper> wrappedPath = e.getValue();
            for(TrainPathWrapper wrappedTrainPath : wrappedPath) {
                DatiPercorsoLocalita dpl = wrappedTrainPath.pathAbsTimes;
                // A non-null dtc means this passage belongs to a group of arriving and departing
                // trains returned by getGiroTreni; the whole group becomes one occupation.
                DatiTrenoCorrispondenteWrapper dtcw = new DatiTrenoCorrispondenteWrapper(
                    io.getManovre().getGiroTreni(wrappedTrain.idTreno, dpl.passaggio),
                    wrappedTrainPath
                );
                Integer idBinario = getBinario(ms, dpl);
                if(idBinario != null) {
                    if(dtcw.dtc != null) {
                        if(!dtcAdded.contains(dtcw)) {
                            Map<IDTreno, List<TrainPathWrapper>> mapTrenoSplitTrainPath = new HashMap<>();
                            // Marks each member passage as added, so that a later standalone visit
                            // of an equal passage is skipped, and collects each member's split
                            // paths for this day to hand to the occupation.
                            for(TrenoPassaggioCorrispondenza tpc : dtcw.dtc.idTreniInArrivo) {
                                TrenoPassaggioWrapper tpw = new TrenoPassaggioWrapper(tpc.getTrenoPassaggio(), wrappedTrainPath);
                                tpAdded.add(tpw);
                                mapTrenoSplitTrainPath.put(tpc.getIDTreno(), getSplitTrainPathsForDay(giornata, tpc.getIDTreno()));
                            }
                            for(TrenoPassaggioCorrispondenza tpc : dtcw.dtc.idTreniInPartenza) {
                                TrenoPassaggioWrapper tpw = new TrenoPassaggioWrapper(tpc.getTrenoPassaggio(), wrappedTrainPath);
                                tpAdded.add(tpw);
                                mapTrenoSplitTrainPath.put(tpc.getIDTreno(), getSplitTrainPathsForDay(giornata, tpc.getIDTreno()));
                            }
                            dtcAdded.add(dtcw);
                            mapBinari.get(idBinario).add(new OccupazioneBinario(dtcw.dtc, io, wrappedTrainPath, mapTrenoSplitTrainPath));
                        }
                    }else {
                        // Plain passage: one occupation for this train and passage, unless an
                        // equal passage was already added alone or as part of a group.
                        TrenoPassaggioWrapper tpw = new TrenoPassaggioWrapper(
                            new TrenoPassaggio(dpl.idTreno, dpl.passaggio),
                            wrappedTrainPath
                        );
                        if(!tpAdded.contains(tpw)) {
                            mapBinari.get(idBinario).add(new OccupazioneBinario(dpl, wrappedTrainPath));
                            tpAdded.add(tpw);
                        }
                    }
                }
            }
        }
        return mapBinari;
    }

    /**
     * Runs the path split for a single train on a single day and returns that train's paths, or an
     * empty list when the split yields no entry.
     */
    private List<TrainPathWrapper> getSplitTrainPathsForDay(int giornata, IDTreno idTreno) {
        Map<Integer, Set<IDTreno>> collTreniGiornata = new TreeMap<> ();
        collTreniGiornata.put(giornata, Collections.singleton(idTreno));
        Iterator<Map.Entry<TrainWrapper, List<TrainPathWrapper>>> iterator =
            ttChecker.getSplitTrainPaths(collTreniGiornata).get(giornata).entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<TrainWrapper, List<TrainPathWrapper>> e = iterator.next();
            return e.getValue();
        }
        return new ArrayList<TrainPathWrapper>();
    }

    /**
     * Picks the track: an explicit placement track wins; otherwise the station's default choice
     * for the previous entry's arc, this entry's arc and the passage type is used, taking the
     * first option, or null when there is none.
     */
    private Integer getBinario(MatriciStazione ms, DatiPercorsoLocalita dpl) {
        Integer idBinario;
        if(dpl.idBinarioPiazzamento != null) {
            idBinario = dpl.idBinarioPiazzamento;
        } else {
            // passaggio is 1-based while the route list is 0-based, so the previous entry is at
            // passaggio - 2; for example, passaggio 3 reads index 1. The first passage has no
            // previous entry.
            DatiPercorsoLocalita dplPrec = dpl.passaggio == 1 ? null : io.getTreni().getPercorso(dpl.idTreno).get(dpl.passaggio - 2);
            List<Integer> scelteBinari = ms.leggiSceltaDefaultBinari (
                dplPrec == null ? null : dplPrec.datiPercorsoArco.idArco,
                dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco,
                dpl.tipoPassaggio,
                false
            );
            idBinario = (scelteBinari == null || scelteBinari.isEmpty()) ? null : scelteBinari.get(0);
        }
        return idBinario;
    }

    /**
     * Non-interactive run requested through CheckerPanel: it is queued on the Swing event thread,
     * reads the spinner there and puts problems in the tree instead of dialogs.
     */
    @Override
    void runChecks(CheckData data) {
        SwingUtilities.invokeLater(
            () -> findConflicts((Integer) jSpinnerMinimumDistance.getValue(), false)
        );
    }

    /**
     * Rebuilds messages and the tree from scratch; showDialogMessages chooses dialogs for the
     * interactive run and tree entries otherwise.
     */
    void findConflicts(int minimumDistance, boolean showDialogMessages) {
        // Check for data correctness
        if(!ttChecker.controlloValori())
            return;
        // All checks ok, proceed
        treePanel.reset();
        messages.clear();
        Set<Integer> collLocalita = ttChecker.getStations();
        // Trains are collected by day, their paths are split, and the pieces are grouped by day
        // and station; that last map drives the loops below.
        Map<Integer, Set<IDTreno>> collTreniGiornata = ttChecker.getTreniGiornata();
        Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> splitTrainPathsPerGiornata = 
            ttChecker.getSplitTrainPaths(collTreniGiornata);
        Map<Integer, Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>>> percorsiTreniPerLocalitaPerGiornata =
            ttChecker.getMapPercorsiTreniPerLocalita(splitTrainPathsPerGiornata, collLocalita);
        // With no station to check, the problem is reported in the chosen way and the method
        // stops, leaving the tree empty apart from that entry.
        if (collLocalita.isEmpty()) {
            if (showDialogMessages) {
                TrenoOptionPane.showMessageDialog(
                    this,
                    testi.getString("TrackOccupationCheckerPanel.noStationFoundForList"),
                    testi.getString("TrackOccupationCheckerPanel.genericErrorKey"),
                    2
                );
            }
            else {
                treePanel.addEvent(
                    testi.getString("TrackOccupationCheckerPanel.genericErrorKey"),
                    testi.getString("TrackOccupationCheckerPanel.noStationFoundForList")
                );
            }
            return;
        }
        // Check has started for real, time for real work
        ((TitledBorder)jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
        IDatiTipoCodice tipoCodice = ttChecker.getTipoCodice();
        // Localita sorted by name according to tipo codice
        TreeMap<String, IDatiLocalita> mapLocalita = new TreeMap<> (String.CASE_INSENSITIVE_ORDER);
        mapLocalita.putAll(io.getInfrastruttura().getMapNomiLocalita(tipoCodice));
        // A clash equal to one already found is not listed twice; this set's size is the count
        // reported at the end.
        Set<PlatFormClashesStationError> addedClashes = new HashSet<>();
        for(IDatiLocalita datiLocalita : mapLocalita.values()) { // For each localita, in the given order (named)...
            for(int giornata : percorsiTreniPerLocalitaPerGiornata.keySet()) {
                Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> percorsiTreniPerLocalita =
                    percorsiTreniPerLocalitaPerGiornata.get(giornata);
                // Only stations in the checked set that have paths on this day are examined.
                if (collLocalita.contains(datiLocalita.getID()) && percorsiTreniPerLocalita.get(datiLocalita.getID()) != null) {
                    // Canonical checking section
                    Map<TrainWrapper, List<TrainPathWrapper>> percorsiPerLocalita =
                        percorsiTreniPerLocalita.get(datiLocalita.getID());
                    // Occupazioni Binari per quella localita
                    Map<Integer, List<OccupazioneBinario>> mapOccupazioni = getMapOccupazioniBinarioLocalita(giornata, datiLocalita.getID(), percorsiPerLocalita);
                    for(Integer idBinario : mapOccupazioni.keySet()) {
                        // Check if there are two trains occupying the same track at the same time
                        List<OccupazioneBinario> occupazioniBinario = new ArrayList<> (mapOccupazioni.get(idBinario));
                        // After sorting, earlierOb always comes before laterOb in
                        // OccupazioneBinario order. Comparing every pair, not just neighbours,
                        // also catches an occupation that overlaps one further down the list.
                        Collections.sort(occupazioniBinario);
                        for(int i = 0; i < occupazioniBinario.size() - 1; i++) {
                            OccupazioneBinario earlierOb = occupazioniBinario.get(i);
                            for(int j = i + 1; j < occupazioniBinario.size(); j++) {
                                OccupazioneBinario laterOb = occupazioniBinario.get(j);
                                // A negative clash day means the two occupations never run on a
                                // common day, so an overlap in time alone is not reported.
                                int clashDay = getClashDay(laterOb, earlierOb);
                                boolean occupiedSameDay = clashDay >= 0;
                                if(earlierOb.isOverlappingWith(laterOb, minimumDistance) && occupiedSameDay) {
                                    // The trains of both occupations go with the error so the tree
                                    // can list them.
                                    List<IDTreno> trains = earlierOb.getTrains();
                                    trains.addAll(laterOb.getTrains());
                                    PlatFormClashesStationError error = new PlatFormClashesStationError (
                                        testi.getString("TrackOccupationCheckerPanel.stationConflictKey"),
                                        datiLocalita,
                                        MessageFormat.format (
                                            testi.getString("TrackOccupationCheckerPanel.conflictString"),
                                            earlierOb.toString(io), laterOb.toString(io)
                                        ) + getClashDayString(clashDay),
                                        trains,
                                        clashDay,
                                        earlierOb
                                    );
                                    if (!addedClashes.contains(error)) {
                                        messages.add(error);
                                        addedClashes.add(error);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }   
        // Use message list
        updateTypeName(tipoCodice);
        ((TitledBorder)jPanelResults.getBorder()).setTitle(
            MessageFormat.format(
                testi.getString("TimetableChecker.conflictsFoundSummary"),
                addedClashes.size()
            )
        );
        // The count covers distinct clashes only; the dialog appears only in the interactive run.
        if(showDialogMessages)
            TrenoOptionPane.showMessageDialog(
                this, 
                MessageFormat.format(
                    testi.getString("TrackOccupationCheckerPanel.operationCompleted"),
                    addedClashes.size()
                ), 
                3
        );
    }

    /**
     * Returns the first non-negative day that getCircolaStessoGiorno gives for any pair of paths
     * from the two occupations, each with its own day offset, or -1 when no pair shares a day.
     * findConflicts passes the later occupation first.
     */
    private int getClashDay(OccupazioneBinario o1, OccupazioneBinario o2) {
        for(TrainPathWrapper tpw1 : o1.wrappedTrainPaths) {
            for(TrainPathWrapper tpw2 : o2.wrappedTrainPaths) {
                int clashDay = ttChecker.getCircolaStessoGiorno(
                    tpw1.wrappedTrain.idTreno, tpw1.dayOffset,
                    tpw2.wrappedTrain.idTreno, tpw2.dayOffset,
                    tpw1.pathAbsTimes, tpw2.pathAbsTimes
                );
                boolean occupiedSameDay = clashDay >= 0;
                if (occupiedSameDay) {
                    return clashDay;
                }
            }
        }
        return -1;
    }

    private String getClashDayString(int clashDay) {
        String clashDayPart = "";
        // Day 0 adds no suffix; other days are shown 1-based, so clashDay 2 prints as day 3.
        if (clashDay > 0)
            clashDayPart = " - " + MessageFormat.format(
                testi.getString("TimetableChecker.giorno"), clashDay + 1
            );
        return clashDayPart;
    }

    @Override
    void onClose() {
        // Stores the spinner value under the same group and name that initialize reads back.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("TrackOccupationCheckerPanel");
        valoriSalvati.put("minimumDistanceSpinner", (Integer)jSpinnerMinimumDistance.getValue());
    }

    @Override
    void updateTypeName(IDatiTipoCodice tipoCodice) {
        // Rebuilds the tree from messages so that keys, values and descriptions follow the given
        // code type.
        treePanel.reset();
        // Sort order: the station key text under this code type, then the clash day, then the
        // earlier occupation's own order. Switching code type can therefore reorder the list.
        Collections.sort(
            messages,
            (c1, c2) -> {
                int keyCompare = c1.getKey(tipoCodice).compareTo(c2.getKey(tipoCodice));
                if (keyCompare != 0) {
                    return keyCompare;
                }
                int clashDayCompare = Integer.compare(c1.clashDay, c2.clashDay);
                if (clashDayCompare != 0) {
                    return clashDayCompare;
                }
                return c1.earlierOb.compareTo(c2.earlierOb);
            }
        );
        for(PlatFormClashesStationError message : messages) {
            treePanel.addEvent (
                message.getKey(tipoCodice),
                message.getValue(tipoCodice),
                message.getDescription(tipoCodice),
                message.getTrains()
            );
        }
    }

}
