/*
 * Gathers the filter settings for timetable checks and serves them to a group of checker tabs,
 * each tied to a CheckType. The constructor loads localized texts, gets a timetable interface and
 * builds the tabs. It then initializes every checker panel with that interface, the base and this
 * window. The panels call back into this window for train sets per day, stations, excluded edges,
 * paths split at midnight and the test of whether two trains run on the same day. Each call reads
 * the current values of the data tab, so results follow what the user has typed at that moment.
 * Times are seconds with 86400 per day, and values of 86400 or more fall on later days.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class TimetableChecker extends TrenoFrame implements CheckData, TimetableRefreshable, AcceleratedWindow, TrainsListListener {
    /**
     * Base object that supplies saved window values and the scenario's date-to-day conversion
     * (datiScenario.giornoDaData).
     */
    private final TrenoBase tb;
    /**
     * Timetable interface obtained from the factory with this window as owner; it is released in
     * close().
     */
    private final InterfacciaOrario io;
    /**
     * Localized texts; if the bundle is missing or its version differs, the constructor ends the
     * whole process.
     */
    private ResourceBundle testi;
    /**
     * Holds the selected code type, which getTipoCodice returns and which decides the station and
     * edge names used for matching.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * Maps each check type to its tab panel; the data tab is not in it, so type changes and the
     * initialize calls reach checker panels only.
     */
    private final Map<CheckType, CheckerPanel> mapCheckPanels;
    private DialogCaricamento dc = null;

    private CheckDataPanel checkDataPanel;
    private EdgeSpeedCheckerPanel edgeSpeedCheckerPanel;
    
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JLabel jLabelTypeName;
    private JTabbedPane jTabbedPane;
    private MissingPlatformCheckerPanel missingPlatformCheckerPanel;
    private MissingTrackCheckerPanel missingTrackCheckerPanel;
    private PlatformClashesCheckerPanel platformClashesCheckerPanel;
    private RunningTimeCheckerPanel runningTimesCheckerPanel;
    private ShortTrackCheckerPanel shortTrackCheckerPanel;
    private SingleTrackClashesCheckerPanel singleTrackClashesCheckerPanel;
    private UnbalancedConnectionsCheckerPanel trainConnectionsCheckerPanel;

    public TimetableChecker(TrenoBase tb) {
        this(tb, null);
    }
    
    /**
     * Order matters: texts and io must be set before initComponents, because the data panel is
     * built there with both of them.
     */
    public TimetableChecker(TrenoBase tb, String listTreniStr) {
        this.tb = tb;

        try {
            testi = ResourceBundle.getBundle("com.cymelia.timetableChecker.testi", TrenoMain.lingua);
            // Exits silently when the bundle's VersioneProgramma string differs from the running
            // program's version.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        
        // Passing this window as owner ties the interface's lifetime to this window until close()
        // releases it.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        initComponents();

        jLabelTypeName.setText(testi.getString("CheckDataPanel.typeName"));

        // Fills the combo with the code types of the timetable's common data.
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        jComboBoxTipoCodice.setModel(tipoCodiceModel);
        
        // Built only after initComponents, because the panel fields are still null before it.
        mapCheckPanels = new HashMap<>();
        mapCheckPanels.put(CheckType.SINGLETRACK_CLASHES, singleTrackClashesCheckerPanel);
        mapCheckPanels.put(CheckType.PLATOFRM_CLASHES, platformClashesCheckerPanel);
        mapCheckPanels.put(CheckType.RUNNING_TIMES, runningTimesCheckerPanel);
        mapCheckPanels.put(CheckType.EDGE_SPEED, edgeSpeedCheckerPanel);
        mapCheckPanels.put(CheckType.MISSING_TRACK, missingTrackCheckerPanel);
        mapCheckPanels.put(CheckType.SHORT_TRACK, shortTrackCheckerPanel);
        mapCheckPanels.put(CheckType.MISSING_PLATFORM, missingPlatformCheckerPanel);
        mapCheckPanels.put(CheckType.TRAIN_CONNECTIONS, trainConnectionsCheckerPanel);
        
        // Each checker panel receives the timetable, the base, the texts and this window as its
        // data source.
        for (CheckerPanel cp : mapCheckPanels.values())
            cp.initialize(io, tb, testi, this);

        // Index 0 is the data tab, because initComponents adds it first.
        jTabbedPane.setTitleAt(0, testi.getString("TimetableChecker.dataTab"));
        
        // Titles are found with indexOfComponent, so the HashMap's iteration order does not affect
        // which tab gets which title.
        for (CheckType checkType : mapCheckPanels.keySet()) {
            CheckerPanel cp = mapCheckPanels.get(checkType);
            jTabbedPane.setTitleAt(jTabbedPane.indexOfComponent(cp), checkType.getDescription(testi));
        }

        setTitle(testi.getString("TimetableChecker.title"));

        // An optional list of trains passed by the caller replaces the trains list on the data
        // tab.
        if (listTreniStr != null)
            checkDataPanel.defineTrainsList(listTreniStr);

        // Saved values live under the key "TimetableChecker"; close() writes idTipoCodice back
        // under the same key.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("TimetableChecker");
        if (valoriSalvati.containsKey("idTipoCodice"))
            try {
                // A stored value that is not an Integer, or that fails to select, throws here and
                // is ignored, so the combo keeps its default selection.
                tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("idTipoCodice"));
            } catch (Exception e) {}

        // Window state is restored last, after all components exist.
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * Tabs get placeholder titles here that the constructor then replaces with localized ones.
     */
    private void initComponents() {
        jTabbedPane = new JTabbedPane();
        checkDataPanel = new CheckDataPanel(io, tb, testi, this);
        singleTrackClashesCheckerPanel = new SingleTrackClashesCheckerPanel();
        platformClashesCheckerPanel = new PlatformClashesCheckerPanel();
        runningTimesCheckerPanel = new RunningTimeCheckerPanel();
        edgeSpeedCheckerPanel = new EdgeSpeedCheckerPanel();
        missingTrackCheckerPanel = new MissingTrackCheckerPanel();
        shortTrackCheckerPanel = new ShortTrackCheckerPanel();
        missingPlatformCheckerPanel = new MissingPlatformCheckerPanel();
        trainConnectionsCheckerPanel = new UnbalancedConnectionsCheckerPanel();
        jLabelTypeName = new JLabel();
        jComboBoxTipoCodice = new JComboBox<>();

        // The close button both disposes the window and runs formWindowClosing, which goes through
        // close() for cleanup and saving.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jTabbedPane.setMinimumSize(new Dimension(830, 193));
        jTabbedPane.setPreferredSize(new Dimension(830, 603));
        // The data tab must stay first, because the constructor titles index 0 as the data tab.
        jTabbedPane.addTab("data", checkDataPanel);

        singleTrackClashesCheckerPanel.setMinimumSize(new Dimension(750, 128));
        jTabbedPane.addTab("single line clashes", singleTrackClashesCheckerPanel);
        jTabbedPane.addTab("track occ", platformClashesCheckerPanel);
        jTabbedPane.addTab("RT", runningTimesCheckerPanel);
        jTabbedPane.addTab("speed", edgeSpeedCheckerPanel);
        jTabbedPane.addTab("Missing track", missingTrackCheckerPanel);
        jTabbedPane.addTab("Short track", shortTrackCheckerPanel);
        jTabbedPane.addTab("Missing platform", missingPlatformCheckerPanel);
        jTabbedPane.addTab("Train connections", trainConnectionsCheckerPanel);

        jLabelTypeName.setText("tp name");

        // Any change of code type is pushed to every checker panel through
        // jComboBoxTipoCodiceActionPerformed.
        jComboBoxTipoCodice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        // Label and combo sit in one row above the tabbed pane; the pane and the combo stretch to
        // take extra width, and the pane takes extra height.
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 938, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTypeName)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipoCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTypeName)
                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane.getAccessibleContext().setAccessibleName("data");

        pack();
    }

    private void formWindowClosing(WindowEvent evt) {
        this.close();
    }

    /**
     * Sends the newly selected code type to each panel in mapCheckPanels; the data tab is not
     * notified.
     */
    private void jComboBoxTipoCodiceActionPerformed(ActionEvent evt) {
        mapCheckPanels.values().forEach((cp) -> {
            cp.updateTypeName(tipoCodiceModel.getSelectedItem());
        });
    }

    /**
     * These interface callbacks (refresh, save-button update, print, save) do nothing in this
     * window.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        
    }

    @Override
    public void aggiornaBottoneSalva() {
        
    }

    @Override
    public void print() {
        
    }

    @Override
    public void save() {
        
    }

    /**
     * Cleanup order: release the timetable interface, close the data tab, then each checker panel,
     * store the code type, save window state and dispose.
     */
    @Override
    public void close() {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        
        checkDataPanel.onClose();
        
        for (CheckType checkType : mapCheckPanels.keySet()) {
            CheckerPanel cp = mapCheckPanels.get(checkType);
            cp.onClose();
        }
        
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("TimetableChecker");
        // Stored under the same key the constructor reads, so the same code type is reselected the
        // next time the window opens.
        valoriSalvati.put("idTipoCodice", tipoCodiceModel.getSelectedItemId());
        
        // Window state goes to the cross-database saved values, separate from the per-database map
        // used for the code type.
        SalvataggiFrame.salva(this, tb.getValoriSalvatiCrossDatabase("TimetableChecker"));
        
        dispose();
    }

    @Override
    public void updateTrainsList(String trainsList) {
        // Called when the trains list changes elsewhere; it only replaces the text on the data
        // tab.
        checkDataPanel.defineTrainsList(trainsList);
    }
    
    /**
     * Returns every active train whose collection is in consideredCollections (null means any
     * collection) and that is not excluded. For example, if the exclusion text is "123\n999" and
     * no train ever carries number 999, a dialog lists 999 and the remaining trains are still
     * returned.
     */
    Set<IDTreno> getTreni(Set<Integer> consideredCollections) {
        Set<IDTreno> excludedTrains = new HashSet<>(io.getTreni().getIDTrenoDaNumeroGlobMultiplo(checkDataPanel.getExcludedTrains()));
        
        HashSet<String> treniNonTrovati = new HashSet<>(getGlobSetFromGlobMultiplo(checkDataPanel.getExcludedTrains()));  // treni nella discriminazione che non sono stati trovati in DB
        // A name is dropped only if it equals exactly one of the numbers some train carries across
        // its number changes.
        treniNonTrovati.removeAll(io.getTreni().getListaIDTreni().stream().flatMap(t -> io.getTreni().getCambiNumero(t).stream().map(m -> m.numero)).collect(Collectors.toSet()));
        if (!treniNonTrovati.isEmpty())
            TrenoOptionPane.showMessageDialog(this,
                    MessageFormat.format(testi.getString("TimetableChecker.trainsToExcludeNotFound"), String.join(", ", treniNonTrovati)),
                    "",
                    4);
        
        Set<IDTreno> trains = new HashSet<>();
        for (IDTreno idt : io.getTreni().getListaIDTreni()) {
            // When the exclusion text is blank, the excluded set is ignored and only the active
            // and collection tests apply.
            if (io.getTreni().isTrenoAttivo(idt) &&
                    (consideredCollections == null || consideredCollections.contains(io.getTreni().getCollezioneTreno(idt))) &&
                    (checkDataPanel.getExcludedTrains().trim().isEmpty() || !excludedTrains.contains(idt)))
                trains.add(idt);
        }
        
        return trains;
    }
    
    public Set<IDTreno> getTreni() {
        // Uses the collections currently chosen on the data tab.
        return getTreni(checkDataPanel.getConsideredCollections());
    }

    @Override
    public IDatiTipoCodice getTipoCodice() {
        return tipoCodiceModel.getSelectedItem();
    }

    @Override
    public Date getDate() {
        // Returns null while the date filter is off; callers treat null as "no specific date".
        if (!isDateFilterEnabled())
            return null;
        
        return checkDataPanel.getDate();
    }

    private boolean isDateFilterEnabled() {
        return checkDataPanel.isDateFilterEnabled();
    }

    public String getExcludedTrains() {
        return checkDataPanel.getExcludedTrains();
    }

    public String getExcludedStations() {
        return checkDataPanel.getExcludedStations();
    }
    
    @Override
    public Set<String> getExcludedEdges() {
        // Exclusions are compared by exact name against the edge names of the selected code type.
        // Names that match no edge are reported in a dialog but still returned, and each call can
        // show that dialog again.
        Set<String> excludedEdges = getGlobSetFromGlobMultiplo(checkDataPanel.getExcludedEdges());
        
        Map<String, Integer> mapNomiArchi = io.getInfrastruttura().getMapNomiArchi(getTipoCodice().getID());
        Set<String> archiNonTrovati = new HashSet<>(excludedEdges);
        archiNonTrovati.removeAll(mapNomiArchi.keySet());
        if (!archiNonTrovati.isEmpty())
            TrenoOptionPane.showMessageDialog(this,
                    MessageFormat.format(testi.getString("TimetableChecker.edgesToExcludeNotFound"), String.join(", ", archiNonTrovati)),
                    "",
                    4);
        
        return excludedEdges;
    }
    
    @Override
    public Map<Integer, Set<IDTreno>> getTreniGiornata() {
        // Key 0 starts with all selected trains; without a date filter the result is just {0: all
        // trains}.
        Set<IDTreno> listTreni = getTreni();
        Map<Integer, Set<IDTreno>> mapTreniGiornata = new TreeMap<>();
        
        mapTreniGiornata.put(0, new HashSet<>(listTreni));
        
        if (isDateFilterEnabled()) {
            int giornata = tb.datiScenario.giornoDaData(getDate());
            if (!checkDataPanel.isIntervalFilterEnabled())
                mapTreniGiornata.get(0).retainAll(io.getViste().elencaTreniGiorno(giornata));  // prendo solo i treni attivi nella giornata indicata
            else {
                // Date with interval: the map is replaced by one set per day the interval touches,
                // each intersected with the selected trains.
                Map<Integer, Set<IDTreno>> treniGiornataETimespan = elencaTreniGiorni(giornata);
                for (Set<IDTreno> treniGiorno : treniGiornataETimespan.values())
                    treniGiorno.retainAll(listTreni);
                mapTreniGiornata = treniGiornataETimespan;  // prendo solo i treni attivi nell'intervallo indicato
            }
        }
        
        return mapTreniGiornata;
    }

    /**
     * Lists the trains for the start day (key 0) and for each following day the interval reaches.
     * For example, begin 79200 (22:00) and timespan 14400 give total 93600 > 86400, so secondoFine
     * becomes 14400 - 7200 = 7200. The loop then adds day 1 and stops at -79200, giving keys {0,
     * 1}.
     */
    private Map<Integer, Set<IDTreno>> elencaTreniGiorni(int giornata) {
        int secondoInizio = checkDataPanel.getBeginHour();
        int secondoFine = checkDataPanel.getTimespan();
        
        Map<Integer, Set<IDTreno>> treniNelGiorno = new TreeMap<>();
        int day = 0;
        treniNelGiorno.put(day, new HashSet<>(io.getViste().elencaTreniGiorno(giornata + day)));
        
        int totalTime = secondoInizio + secondoFine;
        
        // A total of exactly 86400 ends at midnight and adds no extra day.
        if (totalTime > 86400) {
            secondoFine = checkDataPanel.getTimespan() - (86400 - secondoInizio);
            secondoInizio = 0;
        }
        else
            secondoFine = 0;
        
        // Each pass covers one more full day. A timespan of 100000 from 79200 leaves 92800, then
        // 6400, then a negative value, giving keys {0, 1, 2}.
        while (secondoFine > 0) {
            day++;
            HashSet<IDTreno> treniGiornata = new HashSet<>(io.getViste().elencaTreniGiorno(giornata + day));
            treniNelGiorno.put(day, treniGiornata);
            
            secondoFine -= 86400;
        }
        
        return treniNelGiorno;
    }

    @Override
    public AreaSimulazione getSimulationArea() {
        // Null means no simulation area is selected; the methods below then treat every locality
        // as included.
        return checkDataPanel.getAreaSimulazione();
    }

    @Override
    public boolean isLocalitaInAreaSim(Integer idLocalita) {
        AreaSimulazione simArea = getSimulationArea();
        if (simArea == null)
            return true;
        else
            return simArea.localitaComprese.contains(idLocalita);
    }

    /**
     * Collects ids of every locality named for the selected code type, minus excluded names (exact
     * match). It reports exclusions that match no name and finally keeps only localities inside
     * the simulation area, if one is set.
     */
    @Override
    public Set<Integer> getStations() {
        Set<Integer> result = new HashSet<>();
        
        Set<String> localitaEscluse = getGlobSetFromGlobMultiplo(getExcludedStations());
        
        Map<String, IDatiLocalita> mapNomiLocalita = io.getInfrastruttura().getMapNomiLocalita(getTipoCodice());
        for (Map.Entry<String, IDatiLocalita> e : mapNomiLocalita.entrySet()) {
            if (!localitaEscluse.contains(e.getKey()))
                result.add(e.getValue().getID());
        }
        
        Set<String> localitaNonTrovate = new HashSet<>(localitaEscluse);
        localitaNonTrovate.removeAll(mapNomiLocalita.keySet());
        if (!localitaNonTrovate.isEmpty())
            TrenoOptionPane.showMessageDialog(this,
                    MessageFormat.format(testi.getString("TimetableChecker.stationsToExcludeNotFound"), String.join(", ", localitaNonTrovate)),
                    "",
                    4);
        
        AreaSimulazione simArea = getSimulationArea();
        if (simArea != null)
            result.retainAll(simArea.localitaComprese);
        
        return result;
    }

    /**
     * Merges the given station names into the exclusion text. Both the existing text and the new
     * names are resolved to locality ids by glob lookup for the current code type. The
     * LinkedHashSet keeps first-seen order and drops duplicates, and the text is rewritten as one
     * locality description per line, so patterns already in the text become explicit names.
     */
    @Override
    public void excludeStations(Set<String> stations) {
        if (stations.isEmpty())
            return;
        
        Set<Integer> localitaEscluse = new LinkedHashSet<>();
        if (!(getExcludedStations().trim().isEmpty()))
            localitaEscluse = new LinkedHashSet<>(io.getInfrastruttura().getIDLocalitaDaGlobMultiplo(getExcludedStations(), getTipoCodice()));
        
        Set<Integer> localitaDaEscludere = new LinkedHashSet<>(io.getInfrastruttura().getIDLocalitaDaGlobMultiplo(String.join(",", stations), getTipoCodice()));
        
        localitaEscluse.addAll(localitaDaEscludere);
        
        String newLocalitaEscluseText = String.join("\n", localitaEscluse.stream().map(i -> (io.getInfrastruttura().mapLocalita().get(i).getDescrizione(getTipoCodice())))
                                                                          .collect(Collectors.toList()));
        
        checkDataPanel.setExcludedStations(newLocalitaEscluseText);
    }

    /**
     * Adds trains to the exclusion text: existing patterns are resolved to trains, the new ones
     * are appended without duplicates, and the text is rewritten as one train number per line.
     */
    @Override
    public void excludeTrains(Set<IDTreno> trains) {
        if (trains.isEmpty())
            return;
        
        Set<IDTreno> treniEsclusi = new LinkedHashSet<>();
        if (!(getExcludedTrains().trim().isEmpty()))
            treniEsclusi = new LinkedHashSet<>(io.getTreni().getIDTrenoDaNumeroGlobMultiplo(getExcludedTrains()));
        
        treniEsclusi.addAll(trains);
        
        String newTreniEsclusiText = String.join("\n", treniEsclusi.stream().map(io.getTreni()::getNumeroTreno).collect(Collectors.toList()));
        
        checkDataPanel.setExcludedTrains(newTreniEsclusiText);
    }

    /**
     * Splits a multi-pattern string on commas and line breaks and trims each part, so "A, B\nC"
     * gives {A, B, C}. Blank input gives an empty set. An empty part, as in "A,,B", adds the empty
     * string.
     */
    public Set<String> getGlobSetFromGlobMultiplo(String globMultiplo) {
        Set<String> result = new HashSet<>();
        
        if (globMultiplo.trim().isEmpty())
            return result;
        
        // A run of CR/LF characters becomes a single comma before splitting.
        String [] globs = globMultiplo.replaceAll("[\\r\\n]+", ",").split(",");
        for (String g : globs) {
            String glob = g.trim();
            result.add(glob);
        }
        
        return result;
    }
    
    /**
     * Chooses the periodicity that applies at the given passage: the last entry in list order
     * whose daPassaggio is at most passaggio, or the first entry if none qualifies. It returns
     * that entry's own occurrence array, or the service bitmask when the entry has none. It
     * returns null when the train has no periodicity, and the callers below treat that as "no
     * match".
     */
    public static boolean[] getOccorrenze(InterfacciaOrario io, IDTreno treno, int passaggio) {
        LinkedList<DatiPeriodicitaTreno> periodicitaTreno = io.getTreni().getPeriodicitaTreno(treno);
        
        if (periodicitaTreno.isEmpty())
            return null;
        
        DatiPeriodicitaTreno periodicita = periodicitaTreno.getFirst();
        
        for (DatiPeriodicitaTreno dpt : periodicitaTreno) {
            if (dpt.daPassaggio <= passaggio)
                periodicita = dpt;
        }
        
        if (periodicita.occorrenze == null)
            return io.getPeriodicita().getPeriodicitaServizio(periodicita.idServizio).getBitmask();
        else
            return periodicita.occorrenze;
    }
    
    /**
     * va bene anche se il treno ha lo stesso passaggio nello stesso punto in due rami paralleli, in questo caso la sinistra prevale sulla destra
     * 
     * @param treno1
     * @param treno2
     * @param passaggio1
     * @param passaggio2
     * @return 
     */
    @Override
    public int getCircolaStessoGiorno(IDTreno treno1, int giornata1, IDTreno treno2, int giornata2, DatiPercorsoLocalita passaggio1, DatiPercorsoLocalita passaggio2) {
        // Returns -1 when no common running day is found; otherwise it returns the day offset from
        // the filter date (0 means the filter day itself). Without a date filter it scans days
        // from the later of giornata1 and giornata2 up to the shorter array and returns 0 on the
        // first day both trains run.
        boolean[] occorrenze1 = getOccorrenze(io, treno1, passaggio1.passaggio);
        boolean[] occorrenze2 = getOccorrenze(io, treno2, passaggio2.passaggio);

        if (occorrenze1 == null || occorrenze2 == null)
            return -1;
        
        if (isDateFilterEnabled()) {
            int giorno = tb.datiScenario.giornoDaData(getDate());
            int giornoIniziale = giorno;

            // A filter day earlier than either train's starting day gives -1 before any array is
            // indexed with a negative value.
            if (giorno - giornata1 < 0 || giorno - giornata2 < 0)
                return -1;
                    
            // Date without interval: only the filter day is tested.
            if (!checkDataPanel.isIntervalFilterEnabled())
                return occorrenze1[Math.max(giorno - giornata1, 0)] && occorrenze2[Math.max(giorno - giornata2, 0)] ? 0 : -1;  // dico che sono contemporanei anche quando un treno qualsiasi non circola, va bene uguale
            try {
                int secondoInizio = checkDataPanel.getBeginHour();
                // Example: begin 72000 (20:00) with timespan 21600 gives an end of 93600, past
                // midnight.
                int secondoFine = checkDataPanel.getTimespan() + secondoInizio; //secondoinizio è riferito al giorno "giornata" quindi non va aggiunto, ma la fine invece è riferita alla durata, va aggiunto
                
                // inanzitutto verifico se i due treni circolano lo stesso giorno: se lo fanno, controllo se il passaggio è compreso nell'intevallo. Altrimenti, lascio giorno = giornata e giro sui giorni successivi finché trono entrambi circolanti. Quando accade controllo se sono compresi. Se vero do corretto, altrimenti continuo con il ciclo
                boolean circolanoStessoGiorno = occorrenze1[giorno - giornata1] && occorrenze2[giorno - giornata2];
                // The first day's window is clipped at 86400; the part after midnight is handled
                // by the loop below.
                boolean passaggio1InIntervallo = passaggioInIntervalloAbsolute(passaggio1, secondoInizio, Math.min(86400, secondoFine));
                boolean passaggio2InIntervallo = passaggioInIntervalloAbsolute(passaggio2, secondoInizio, Math.min(86400, secondoFine));
                
                // anche se controllo circolanoStessoGiorno nel ciclo, questo controllo mi serve perchè devo poter andare a beccare il primo secondoinizio-durata che ha entrambi i treni che passano
                if (circolanoStessoGiorno && passaggio1InIntervallo && passaggio2InIntervallo) // entrambe sono vere nel primo ciclo, inutile fare il resto del codice, perché non si sposterà di giorno, che è il parametro su cui agiamo
                    return giorno - giornoIniziale;
                    
                // Same carry-over as elencaTreniGiorni: with the example above, secondoFine
                // becomes 21600 - 14400 = 7200 and the next day is scanned from 0.
                if (secondoFine > 86400) {  // il pezzo prima finisce a secondinizio-durata + secondiinizio
                    secondoFine = checkDataPanel.getTimespan() - (86400 - secondoInizio);  // secondoFine poi arriverà maggiore di 86400 per poter andare a prendere i restanti cicli del giorno successivo (giorni 2, 3, 4 etc)
                    secondoInizio = 0;
                }
                else
                    secondoFine = 0;
                
                // Each following day tests the window [0, min(86400, remaining)] and advances
                // giorno, so the occurrence indexes move forward one day at a time.
                while (secondoFine > 0) {  // dopo ogni ciclo, aggiungo il giorno e sottraggo 86400 al secondofine. Controllo se è > 0
                    giorno++;
                    circolanoStessoGiorno = occorrenze1[giorno - giornata1] && occorrenze2[giorno - giornata2];
                    passaggio1InIntervallo = passaggioInIntervalloAbsolute(passaggio1, 0, Math.min(86400, secondoFine));
                    passaggio2InIntervallo = passaggioInIntervalloAbsolute(passaggio2, 0, Math.min(86400, secondoFine));
                
                    if (circolanoStessoGiorno && passaggio1InIntervallo && passaggio2InIntervallo)
                        break;
                    
                    secondoFine -= 86400;
                }
                
                // Leaving by break keeps secondoFine > 0, which marks a match; running out of days
                // leaves it at or below 0, which gives -1.
                if (secondoFine > 0)
                    return giorno - giornoIniziale;
                else
                    return -1;
            } catch (NumberFormatException ex) {
                // If reading begin hour or timespan throws NumberFormatException, only the filter
                // day is tested.
                giorno = tb.datiScenario.giornoDaData(getDate());
                return occorrenze1[Math.max(giorno - giornata1, 0)] && occorrenze2[Math.max(giorno - giornata2, 0)] ? 1 : 0;  // dico che sono contemporanei anche quando un treno qualsiasi non circola, va bene uguale
            }
        }
        else
            for (int giorno = Math.max(giornata1, giornata2); giorno < Math.min(occorrenze1.length, occorrenze2.length); giorno++)
                if (occorrenze1[giorno - giornata1] && occorrenze2[giorno - giornata2])
                    return 0;
        
        return -1;
    }
    
    /**
     * Tests whether departure or arrival, folded into one day by modulo 86400, lies within the
     * inclusive window. A missing time is replaced by the other one, so at least one must be set.
     * For example, arrival 90000 becomes 3600 and lies inside [0, 7200].
     */
    private boolean passaggioInIntervalloAbsolute(DatiPercorsoLocalita dpl, int secondoInizio, int secondoFine) {
        int oraPartenza = dpl.oraPartenza != null ? dpl.oraPartenza : dpl.oraArrivo;
        int oraArrivo = dpl.oraArrivo != null ? dpl.oraArrivo : dpl.oraPartenza;
        
        oraPartenza = oraPartenza % 86400;
        oraArrivo = oraArrivo % 86400;
        
        return (oraPartenza >= secondoInizio && oraPartenza <= secondoFine) ||
                (oraArrivo >= secondoInizio && oraArrivo <= secondoFine);
    }
    
    /**
     * Shifts the window to the giornataIntervallo-th day after the start: from the first following
     * day on, the window begins at 0 and its end loses 86400 for each day. For example, start
     * 79200, end 93600 and day 1 give [0, 7200].
     */
    private boolean passaggioInIntervalloGiornata(DatiPercorsoLocalita dpl, int secondoInizio, int secondoFine, int giornataIntervallo) {
        while (giornataIntervallo > 0) {
            secondoInizio = 0;
            secondoFine -= 86400;
            giornataIntervallo--;
        }
        
        return passaggioInIntervalloAbsolute(dpl, secondoInizio, Math.min(86400, secondoFine));
    }
    
    @Override
    public List<DatiPercorsoLocalita> getPercorsoInIntervallo(IDTreno idTreno, int giornataIntervallo) {
        // Without a date filter the whole path is returned unchanged.
        if (!checkDataPanel.isDateFilterEnabled())
            return io.getTreni().getPercorso(idTreno);
        
        List<DatiPercorsoLocalita> result = new ArrayList<>();

        int giorno = tb.datiScenario.giornoDaData(getDate());
        
        if (!checkDataPanel.isIntervalFilterEnabled()) {
            LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
            for (DatiPercorsoLocalita dpl : percorso) {
                // The day a time falls on comes from integer division, so a departure of 90000 is
                // day 1 of the train's run.
                int giornataArrivo = dpl.oraArrivo != null ? dpl.oraArrivo / 86400 : 0;
                int giornataPartenza = dpl.oraPartenza != null ? dpl.oraPartenza / 86400 : 0;
                // Without an interval the window is the whole day [0, 86400], so only the
                // occurrence test below decides.
                if (passaggioInIntervalloGiornata(dpl, 0, 86400, 0)) {
                    boolean[] occorrenze = getOccorrenze(io, idTreno, dpl.passaggio);
                    // The occurrence index goes back by the run day of the time. For example,
                    // filter day 10, giornataIntervallo 0 and a day-1 departure give index 9, the
                    // day the train set out.
                    int giornoOccorrenzaArrivo = giorno + giornataIntervallo - giornataArrivo;  // serve per andare a beccare l'array occorrenze corretto
                    int giornoOccorrenzaPartenza = giorno + giornataIntervallo - giornataPartenza;  // serve per andare a beccare l'array occorrenze corretto
                    // A point is kept if the train runs on the day matching either its arrival or
                    // its departure; negative indexes are skipped.
                    if ((giornoOccorrenzaArrivo >= 0 && occorrenze[giornoOccorrenzaArrivo]) || (giornoOccorrenzaPartenza >= 0 && occorrenze[giornoOccorrenzaPartenza]))
                        result.add(dpl);
                }
            }
        }
        else {
            // Absolute end of the interval; passaggioInIntervalloGiornata cuts it down to the
            // requested day.
            int secondoInizio = checkDataPanel.getBeginHour();
            int secondoFine = secondoInizio + checkDataPanel.getTimespan();
            LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
            for (DatiPercorsoLocalita dpl : percorso) {
                int giornataArrivo = dpl.oraArrivo != null ? dpl.oraArrivo / 86400 : 0;
                int giornataPartenza = dpl.oraPartenza != null ? dpl.oraPartenza / 86400 : 0;
                if (passaggioInIntervalloGiornata(dpl, secondoInizio, secondoFine, giornataIntervallo)) {
                    boolean[] occorrenze = getOccorrenze(io, idTreno, dpl.passaggio);
                    int giornoOccorrenzaArrivo = giorno + giornataIntervallo - giornataArrivo;  // serve per andare a beccare l'array occorrenze corretto
                    int giornoOccorrenzaPartenza = giorno + giornataIntervallo - giornataPartenza;  // serve per andare a beccare l'array occorrenze corretto
                    if ((giornoOccorrenzaArrivo >= 0 && occorrenze[giornoOccorrenzaArrivo]) || (giornoOccorrenzaPartenza >= 0 && occorrenze[giornoOccorrenzaPartenza]))
                        result.add(dpl);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Spezza i cambi data in più percorsi attivi nei vari giorni "trasferiti".
     * 
     * Il numero di Map nella map più esterna corrisponde al numero di giorni di effettiva occorrenza. Ogni map restituisce la mappa contenente la lista dei percorsi all'interno di uno specifico giorno.
     * 
     * @param collTreniGiornata
     * @return 
     */
    @Override
    public Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> getSplitTrainPaths(Map<Integer, Set<IDTreno>> collTreniGiornata) {
        // For each day and train, the path is cut at midnight into separate wrappers (train, day
        // offset). Points before midnight go to offset 0. When a point reaches 86400 or more under
        // the current offset, the offset grows by one and the point, moved back a day, starts or
        // extends the next wrapper.
        Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> splitPathsByDay = new TreeMap<>();  // ordinato!
        
        for (Map.Entry<Integer, Set<IDTreno>> e : collTreniGiornata.entrySet()) {  // ciclo per ogni giornata
            int giornata = e.getKey();
            
            splitPathsByDay.putIfAbsent(giornata, new HashMap<>());
            
            for (IDTreno idTreno : e.getValue()) {  // ciclo per ogni treno presente nella giornata
                int dayOffset = 0;
                TrainWrapper wrappedTrain = new TrainWrapper(idTreno, dayOffset);
                // TrainWrapper is used as a map key, so its equality decides whether the same
                // train and offset share one list.
                splitPathsByDay.get(giornata).putIfAbsent(wrappedTrain, new ArrayList<>());
                
                for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {  // ciclo per ogni nodo del treno
                    // Times are shifted by the current offset before testing, so after a cut,
                    // later points are measured within the new day.
                    DatiPercorsoLocalita datiPercorsoLocalita = applyOffset(dpl, dayOffset);
                    
                    // A point with any time still before midnight, or missing, is kept in the
                    // current wrapper. A sequence number of size + 1 numbers points from 1 within
                    // each wrapper.
                    if (datiPercorsoLocalita.oraPartenza == null || datiPercorsoLocalita.oraPartenza < 86400 || datiPercorsoLocalita.oraArrivo == null || datiPercorsoLocalita.oraArrivo < 86400)
                        splitPathsByDay.get(giornata).get(wrappedTrain).add(new TrainPathWrapper(datiPercorsoLocalita,
                                splitPathsByDay.get(giornata).get(wrappedTrain).size() + 1,
                                wrappedTrain,
                                dayOffset));
                    
                    // Example: arrival 86500 and departure 86700 under offset 0 fail the test
                    // above. The offset then becomes 1, and the copy with 100 and 300 becomes
                    // point 1 of wrapper (train, 1). A point with arrival 86300 and departure
                    // 86500 lands in both wrappers.
                    if (datiPercorsoLocalita.oraPartenza != null && datiPercorsoLocalita.oraPartenza >= 86400 || datiPercorsoLocalita.oraArrivo != null && datiPercorsoLocalita.oraArrivo >= 86400) {
                        dayOffset += 1;
                        datiPercorsoLocalita = applyOffset(dpl, dayOffset);
                        
                        wrappedTrain = new TrainWrapper(idTreno, dayOffset);
                        splitPathsByDay.get(giornata).putIfAbsent(wrappedTrain, new ArrayList<>());
                        splitPathsByDay.get(giornata).get(wrappedTrain).add(new TrainPathWrapper(datiPercorsoLocalita,
                                splitPathsByDay.get(giornata).get(wrappedTrain).size() + 1,
                                wrappedTrain,
                                dayOffset));
                    }
                }
            }
        }
        
        return splitPathsByDay;
    }
    
    @Override
    public Map<IDTreno, List<DatiPercorsoLocalita>> getTrainPaths(Set<IDTreno> trains) {
        // Each path is put in a new ArrayList, so callers can reorder or shorten the lists without
        // changing the timetable's own lists.
        Map<IDTreno, List<DatiPercorsoLocalita>> result = new HashMap<>();
        for (IDTreno train : trains) {
            result.put(train, new ArrayList<>(io.getTreni().getPercorso(train)));
        }
        
        return result;
    }
    
    /**
     * Subtracts 86400 per day of offset from each non-null time of the copy made by copia();
     * offset 1 turns 90000 into 3600. Null input returns null.
     */
    private DatiPercorsoLocalita applyOffset(DatiPercorsoLocalita datiPercorsoLocalita, int daysOffset) {
        if (datiPercorsoLocalita == null)
            return null;
        
        int secondsOffset = 86400 * daysOffset;
                    
        DatiPercorsoLocalita copy = datiPercorsoLocalita.copia();
        if (copy.oraArrivo != null)
            copy.oraArrivo -= secondsOffset;
        if (copy.oraPartenza != null) 
            copy.oraPartenza -= secondsOffset;
        
        return copy;
    }
    
    /**
     * Costruisce le map necessarie a fare le analisi concorrenziali e non solo
     * @param wrappedTrainPaths
     * @param collLocalita
     * @return 
     */
    @Override
    public Map<Integer, Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>>> getMapPercorsiTreniPerLocalita(Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> wrappedTrainPaths, Set<Integer> collLocalita) {
        // Regroups the split paths as day -> locality -> train wrapper -> points. Entries are
        // created for every locality and wrapper met, so some lists stay empty. getExcludedEdges
        // is read once here and can show its dialog.
        Set<String> excludedEdges = getExcludedEdges();
        
        // giornata -> localita -> treno -> percorso
        Map<Integer, Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>>> result = new TreeMap<>();
        
        for (Map.Entry<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> e : wrappedTrainPaths.entrySet()) {  // ciclo per ogni giornata
            int giornata = e.getKey();
            result.putIfAbsent(giornata, new HashMap<>());
            
            for (TrainWrapper wrappedTrain : e.getValue().keySet()) {  // ciclo per ogni treno
                for (TrainPathWrapper wrappedPath : e.getValue().get(wrappedTrain)) {
                    result.get(giornata).putIfAbsent(wrappedPath.pathAbsTimes.idLocalita, new HashMap<>());
                    
                    result.get(giornata).get(wrappedPath.pathAbsTimes.idLocalita).putIfAbsent(wrappedTrain, new ArrayList<>());

                    // A point is kept only if its locality is in collLocalita and it has no edge,
                    // or its edge's name for the current code type is not excluded.
                    if (collLocalita.contains(wrappedPath.pathAbsTimes.idLocalita) &&  // se è una stazione filtrata e sono presenti passaggi del filo "escluso", li escludo io togliendoli (per esempio 1_0134)
                            (wrappedPath.pathAbsTimes.datiPercorsoArco == null || !excludedEdges.contains(io.getInfrastruttura().mapArchi().get(wrappedPath.pathAbsTimes.datiPercorsoArco.idArco).getDescrizione(getTipoCodice()))))
                        result.get(giornata).get(wrappedPath.pathAbsTimes.idLocalita).get(wrappedTrain).add(wrappedPath);
                }
            }
        }
        
        return result;
    }

    @Override
    public boolean controlloValori() {
        // With no interval filter there is nothing to check. Otherwise begin must be between 0 and
        // 82800 (23*3600) inclusive and timespan must be above 0. Any exception while reading a
        // value counts as invalid and shows the same warning.
        if (!checkDataPanel.isIntervalFilterEnabled())
            return true;

        try {
            int oraInizio = checkDataPanel.getBeginHour();
            if (oraInizio < 0 || oraInizio > 23*3600) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CheckDataPanel.oraInizioNonValida"), testi.getString("CheckDataPanel.oraInizioNonValidaTitolo"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CheckDataPanel.oraInizioNonValida"), testi.getString("CheckDataPanel.oraInizioNonValidaTitolo"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        try {
            int durata = checkDataPanel.getTimespan();
            if (durata <= 0) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("CheckDataPanel.durataNonValida"), testi.getString("CheckDataPanel.durataNonValidaTitolo"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CheckDataPanel.durataNonValida"), testi.getString("CheckDataPanel.durataNonValidaTitolo"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }

    @Override
    public String getFullTrainNumber(IDTreno idTreno) {
        // Joins each distinct number the train carries across its number changes, in order, for
        // example "123, 124".
        return io.getTreni().getCambiNumero(idTreno).stream().map(dcn -> dcn.numero).distinct().collect(Collectors.joining(", "));
    }
    
}
