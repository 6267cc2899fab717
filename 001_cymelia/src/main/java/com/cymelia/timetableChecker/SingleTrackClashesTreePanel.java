/*
 * Shows clash messages in two trees, single-track ones in the upper pane and the rest in the lower
 * one, and lets the user copy or exclude what is selected. Each addEvent call appends an entry to
 * the map for its tree, grouped under its key in first-seen order, and adds a node to that tree.
 * The selection helpers can therefore turn selected nodes back into entries by matching node text.
 * Copy actions put text on the system clipboard, while exclude actions hand stations or trains to
 * the checker and then ask the parent panel to rerun the checks. A selection change in either tree
 * publishes the trains selected across both trees as a SelezioneTrenoEvent. initialize must run
 * before addEvent(String), because that overload reads its default key from a bundle loaded there.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.FifoTree;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.LayoutStyle;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SingleTrackClashesTreePanel extends javax.swing.JPanel
{
    private ResourceBundle testiFondamentali;
    /**
     * Entries for the upper tree, keyed by the raw, unescaped message key; the LinkedHashMap keeps
     * groups in the order their keys first arrived, and that order fixes the order of copied text.
     */
    private final Map<String, List<TreeEntry>> messaggiOrdinatiSingleTrack = new LinkedHashMap<>();
    /**
     * Same structure for the lower tree, filled when addEvent is called with singleTrackClash
     * false.
     */
    private final Map<String, List<TreeEntry>> messaggiOrdinatiDoubleTrack = new LinkedHashMap<>();
    // both maps are always locked in this order
    private final List<Map> lockingOrder = Arrays.asList(new Map[] {messaggiOrdinatiSingleTrack, messaggiOrdinatiDoubleTrack});
    private String rootNameSingleTrack;
    private String rootNameDoubleTrack;
    /**
     * Receives excluded stations and trains; train numbers for copying are resolved through
     * parent.ttChecker instead.
     */
    private CheckData ttChecker;
    private ResourceBundle testiTimetableChecker;
    /**
     * Owning panel, used to rerun the checks and to reach trenoMain for publishing selection
     * events.
     */
    private SingleTrackClashesCheckerPanel parent;
    
    /**
     * One message as added through addEvent; stationDescription is null and trains is empty when
     * the entry comes from the shorter addEvent overloads.
     */
    private class TreeEntry
    {
        public String key;
        public String value;
        public String stationDescription;
        public Set<IDTreno> trains;

        private TreeEntry(String key, String value, String stationDescription, Set<IDTreno> trains) {
            this.key = key;
            this.value = value;
            this.stationDescription = stationDescription;
            // A null train set becomes an empty one, so the stream code in the copy and selection
            // methods can flatMap over trains without null checks.
            this.trains = trains != null ? trains : Collections.emptySet();
        }
    }

    public SingleTrackClashesTreePanel()
    {
        initComponents();
    }
    
    /**
     * Either root name may be null, in which case it falls back to the generic root label from the
     * bundle. The process exits if the bundle's program version differs from
     * TrenoMain.versioneProgramma or if a key read inside the try block is missing. The button
     * labels are read after the try, so a missing one of those propagates as
     * MissingResourceException.
     */
    public void initialize(String rootNameSingleTrack, String rootNameDoubleTrack, SingleTrackClashesCheckerPanel parent, CheckData ttChecker)
    {
        this.parent = parent;
        this.ttChecker = ttChecker;
        try {
            testiFondamentali = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            testiTimetableChecker = ResourceBundle.getBundle("com.cymelia.timetableChecker.testi", TrenoMain.lingua);
            if (!testiFondamentali.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
            if(rootNameSingleTrack != null)
                this.rootNameSingleTrack = rootNameSingleTrack;
            else
                this.rootNameSingleTrack = testiFondamentali.getString("FifoTree.nodoRadice");
            if(rootNameDoubleTrack != null)
                this.rootNameDoubleTrack = rootNameDoubleTrack;
            else
                this.rootNameDoubleTrack = testiFondamentali.getString("FifoTree.nodoRadice");
            fifoTreeSingleTrack.updateRootName(this.rootNameSingleTrack);
            fifoTreeDoubleTrack.updateRootName(this.rootNameDoubleTrack);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        jButtonCopiaTuttoSuClipboard.setText(testiFondamentali.getString("ParserLog.copiaSuClipboard"));
        jButtonCopiaStazioniSuClipboard.setText(testiTimetableChecker.getString("TreeParserPanel.copiaStazioniSuClipboard"));
        jButtonCopiaTreniSuClipboard.setText(testiTimetableChecker.getString("TreeParserPanel.copiaTreniSuClipboard"));
        jButtonEscludiStazioniSelezionate.setText(testiTimetableChecker.getString("TreeParserPanel.escludiCoppiaDiStazioniSelezionate"));
        jButtonEscludiTreniSelezionati.setText(testiTimetableChecker.getString("TreeParserPanel.escludiTreniSelezionati"));
    }
    
    /**
     * Toggles only the two exclude buttons, the ones that lead to a rerun of the checks; the copy
     * buttons are left as they are.
     */
    public void setEnabledCalculateButtons(boolean enabled)
    {
        jButtonEscludiStazioniSelezionate.setEnabled(enabled);
        jButtonEscludiTreniSelezionati.setEnabled(enabled);
    }
    
    /**
     * Builds the Swing components with placeholder English labels, which initialize later replaces
     * with texts from the bundles.
     */
    private void initComponents()
    {
        jButtonCopiaTuttoSuClipboard = new JButton();
        jButtonCopiaStazioniSuClipboard = new JButton();
        jButtonEscludiStazioniSelezionate = new JButton();
        jButtonCopiaTreniSuClipboard = new JButton();
        jSplitPane1 = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        fifoTreeDoubleTrack = new FifoTree();
        jScrollPane = new JScrollPane();
        fifoTreeSingleTrack = new FifoTree();
        jButtonEscludiTreniSelezionati = new JButton();

        jButtonCopiaTuttoSuClipboard.setText("copy all to clipboard");
        jButtonCopiaTuttoSuClipboard.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopiaTuttoSuClipboardActionPerformed(evt);
            }
        });

        jButtonCopiaStazioniSuClipboard.setText("copy stations");
        jButtonCopiaStazioniSuClipboard.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopiaStazioniSuClipboardActionPerformed(evt);
            }
        });

        jButtonEscludiStazioniSelezionate.setText("exclude selected stations");
        jButtonEscludiStazioniSelezionate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEscludiStazioniSelezionateActionPerformed(evt);
            }
        });

        jButtonCopiaTreniSuClipboard.setText("copy trains");
        jButtonCopiaTreniSuClipboard.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopiaTreniSuClipboardActionPerformed(evt);
            }
        });

        // In a vertical split, setLeftComponent places the single-track tree on top and the
        // double-track tree goes below; a resize weight of 0.5 shares extra height equally between
        // them.
        jSplitPane1.setDividerLocation(175);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setResizeWeight(0.5);

        fifoTreeDoubleTrack.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                fifoTreeDoubleTrackValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(fifoTreeDoubleTrack);

        jSplitPane1.setBottomComponent(jScrollPane1);

        fifoTreeSingleTrack.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                fifoTreeSingleTrackValueChanged(evt);
            }
        });
        jScrollPane.setViewportView(fifoTreeSingleTrack);

        jSplitPane1.setLeftComponent(jScrollPane);

        jButtonEscludiTreniSelezionati.setText("exclude selected trains");
        jButtonEscludiTreniSelezionati.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEscludiTreniSelezionatiActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // One row of buttons sits under the split pane: the three copy buttons on the left, then a
        // gap that grows from 22 pixels and pushes the two exclude buttons to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonCopiaTuttoSuClipboard)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCopiaStazioniSuClipboard)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCopiaTreniSuClipboard)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 22, Short.MAX_VALUE)
                .addComponent(jButtonEscludiTreniSelezionati)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonEscludiStazioniSelezionate)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 341, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCopiaTuttoSuClipboard)
                    .addComponent(jButtonCopiaStazioniSuClipboard)
                    .addComponent(jButtonEscludiStazioniSelezionate)
                    .addComponent(jButtonCopiaTreniSuClipboard)
                    .addComponent(jButtonEscludiTreniSelezionati))
                .addContainerGap())
        );
    }

/**
 * Writes every entry of both maps as key/value, single-track groups first, one entry per line,
 * with each group ending in a line separator. Example: group A with values x and y followed by
 * group B with z gives A/x, A/y and B/z, each on its own line. Both maps are locked in
 * lockingOrder for the whole read.
 */
private void jButtonCopiaTuttoSuClipboardActionPerformed(ActionEvent evt)
{
    synchronized(lockingOrder.get(0))
    {
        synchronized (lockingOrder.get(1))
        {
            StringBuilder sb = new StringBuilder();
            Collection<List<TreeEntry>> trackValues = new ArrayList<>(messaggiOrdinatiSingleTrack.values());
            trackValues.addAll(messaggiOrdinatiDoubleTrack.values());
            for(List<TreeEntry> lte : trackValues)
            {
                boolean isFirst = true;
                for(TreeEntry te : lte)
                {
                    if(!isFirst)
                        sb.append(System.lineSeparator());
                    sb.append(te.key).append("/").append(te.value);
                    isFirst = false;
                }
                sb.append(System.lineSeparator());
            }
            StringSelection stringSelection = new StringSelection(sb.toString());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The StringSelection is also passed as clipboard owner, so it receives the
            // lost-ownership callback.
            clipboard.setContents(stringSelection, stringSelection);
        }
    }
}

/**
 * Copies the stations selected in either tree. With nothing selected it falls back to the station
 * of the first entry in each group, skipping groups whose first entry has no station and dropping
 * repeats while keeping map order.
 */
private void jButtonCopiaStazioniSuClipboardActionPerformed(ActionEvent evt)
{
    synchronized(lockingOrder.get(0))
    {
        synchronized (lockingOrder.get(1))
        {
            Collection<List<TreeEntry>> trackValues = new ArrayList<>(messaggiOrdinatiSingleTrack.values());
            trackValues.addAll(messaggiOrdinatiDoubleTrack.values());
            List<String> descriptions;
            Set<String> selectedStations = getSelectedStations();
            if(!selectedStations.isEmpty())
            {
                descriptions = new ArrayList<>(selectedStations);
            }
            else
            {
                descriptions = trackValues.stream()
                                          .filter((l) -> !l.isEmpty())
                                          .map((l) -> l.get(0).stationDescription)
                                          .filter((d) -> d != null)
                                          .distinct()
                                          .collect(Collectors.toList());
            }
            
            StringBuilder sb = new StringBuilder();
            // Each description is followed by one line separator, so the copied text ends with a
            // separator.
            for(String stationDesc : descriptions)
            {
                boolean isFirst = true;
                if(!isFirst)
                    sb.append(System.lineSeparator());
                sb.append(stationDesc);
                isFirst = false;
                sb.append(System.lineSeparator());
            }
            StringSelection stringSelection = new StringSelection(sb.toString());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, stringSelection);
        }
    }
}

/**
 * The selected station descriptions go to the checker even when the set is empty; the checks are
 * rerun only when at least one station was selected.
 */
private void jButtonEscludiStazioniSelezionateActionPerformed(ActionEvent evt)
{
    synchronized(lockingOrder.get(0))
    {
        synchronized (lockingOrder.get(1))
        {
            Set<String> selectedStations = getSelectedStations();
            ttChecker.excludeStations(selectedStations);
            if(!selectedStations.isEmpty())
                parent.fireRunChecks();
        }
    }
}

/**
 * Copies full train numbers. If trains are selected they are used in no fixed order, because
 * getSelectedTrainsNumber collects into a plain set. Otherwise it takes every train of every entry
 * in both maps, drops duplicates and sorts the numbers as strings, so 10 comes before 9.
 */
private void jButtonCopiaTreniSuClipboardActionPerformed(ActionEvent evt)
{
    synchronized(lockingOrder.get(0))
    {
        synchronized (lockingOrder.get(1))
        {
            Collection<List<TreeEntry>> trackValues = new ArrayList<>(messaggiOrdinatiSingleTrack.values());
            trackValues.addAll(messaggiOrdinatiDoubleTrack.values());
            List<String> descriptions;
            Set<String> selectedTrains = getSelectedTrainsNumber();
            if(!selectedTrains.isEmpty())
            {
                descriptions = new ArrayList<>(selectedTrains);
            }
            else
            {
                descriptions = trackValues.stream()
                                            .filter((l) -> !l.isEmpty())
                                            .flatMap((l) -> l.stream())
                                            .flatMap((l) -> l.trains.stream())
                                            .filter((d) -> d != null)
                                            .map((t) -> parent.ttChecker.getFullTrainNumber(t))
                                            .distinct()
                                            .sorted()
                                            .collect(Collectors.toList());
            }
            
            StringBuilder sb = new StringBuilder();
            for(String trainDesc : descriptions)
            {
                boolean isFirst = true;
                if(!isFirst)
                    sb.append(System.lineSeparator());
                sb.append(trainDesc);
                isFirst = false;
                sb.append(System.lineSeparator());
            }
            StringSelection stringSelection = new StringSelection(sb.toString());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, stringSelection);
        }
    }
}

/**
 * As with stations, the set goes to the checker regardless, and a rerun is requested only for a
 * non-empty selection.
 */
private void jButtonEscludiTreniSelezionatiActionPerformed(ActionEvent evt)
{
    synchronized(lockingOrder.get(0))
    {
        synchronized (lockingOrder.get(1))
        {
            Set<IDTreno> selectedTrains = getSelectedTrains();
            ttChecker.excludeTrains(selectedTrains);
            if(!selectedTrains.isEmpty())
                parent.fireRunChecks();
        }
    }
}

/**
 * Publishes the trains now selected across both trees, not only this one, so the event always
 * reflects the combined selection.
 */
private void fifoTreeSingleTrackValueChanged(TreeSelectionEvent evt)
{
    parent.tb.trenoMain.callEvent(SelezioneTrenoEvent.class, getSelectedTrains());
}

private void fifoTreeDoubleTrackValueChanged(TreeSelectionEvent evt)
{
    parent.tb.trenoMain.callEvent(SelezioneTrenoEvent.class, getSelectedTrains());
}

    /**
     * Collects station descriptions for the selections of both trees, in selection order and
     * without duplicates. Each selected node, whether a group or a leaf, maps to its group's first
     * entry through findStationTreeEntryFromPath.
     */
    private Set<String> getSelectedStations()
    {
        Set<String> selectedStations = new LinkedHashSet<>();
        TreePath[] paths = fifoTreeSingleTrack.getSelectionPaths();
        for(TreePath path : paths != null ? paths : new TreePath[0])
        {
            List<TreeEntry> tree = findStationTreeEntryFromPath(path, messaggiOrdinatiSingleTrack);
            if(!tree.isEmpty() && tree.get(0) != null)
                selectedStations.add(tree.get(0).stationDescription);
        }
        
        paths = fifoTreeDoubleTrack.getSelectionPaths();
        for(TreePath path : paths != null ? paths : new TreePath[0])
        {
            List<TreeEntry> tree = findStationTreeEntryFromPath(path, messaggiOrdinatiDoubleTrack);
            if(!tree.isEmpty() && tree.get(0) != null)
                selectedStations.add(tree.get(0).stationDescription);
        }
        
        return selectedStations;
    }
    
    /**
     * Gathers the trains of every entry matched by each selected node in either tree. Selecting a
     * group node matches all its entries through their key, so all their trains are included;
     * selecting a leaf matches entries whose value equals the node text, possibly in several
     * groups.
     */
    private Set<IDTreno> getSelectedTrains()
    {
        Set<IDTreno> selectedTrains = new LinkedHashSet<>();
        TreePath[] paths = fifoTreeSingleTrack.getSelectionPaths();
        for(TreePath path : paths != null ? paths : new TreePath[0])
        {
            List<TreeEntry> tree = findTrainTreeEntryFromPath(path, messaggiOrdinatiSingleTrack);
            if(!tree.isEmpty())
                selectedTrains.addAll(tree.stream()
                                          .flatMap((t) -> t.trains.stream())
                                          .collect(Collectors.toList()));
        }

        paths = fifoTreeDoubleTrack.getSelectionPaths();
        for(TreePath path : paths != null ? paths : new TreePath[0])
        {
            List<TreeEntry> tree = findTrainTreeEntryFromPath(path, messaggiOrdinatiDoubleTrack);
            if(!tree.isEmpty())
                selectedTrains.addAll(tree.stream()
                                          .flatMap((t) -> t.trains.stream())
                                          .collect(Collectors.toList()));
        }
        
        return selectedTrains;
    }
    
    /**
     * Maps the selected trains to full train numbers through the parent's checker; the resulting
     * set loses selection order, and trains that share a number collapse into one.
     */
    private Set<String> getSelectedTrainsNumber()
    {
        return getSelectedTrains().stream()
                                  .map((t) -> parent.ttChecker.getFullTrainNumber(t))
                                  .collect(Collectors.toSet());
    }

    /**
     * Scans every entry of the given map and keeps those whose value or key equals the selected
     * node's text, so the cost grows with the total number of entries. The node must be a
     * DefaultMutableTreeNode holding a String, or the casts fail.
     */
    private List<TreeEntry> findTrainTreeEntryFromPath(TreePath path, Map<String, List<TreeEntry>> messaggiOrdinati)
    {
        List<TreeEntry> results = new ArrayList<>();
        String key = (String) ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
        for(List<TreeEntry> treeList : messaggiOrdinati.values())
            for(TreeEntry treeEntry : treeList)
                if(treeEntry.value.equals(key) || treeEntry.key.equals(key))
                    results.add(treeEntry);
        return results;
    }

    // walks up from the selected node until a node matching a station key is found, stopping below the root
    private List<TreeEntry> findStationTreeEntryFromPath(TreePath path, Map<String, List<TreeEntry>> messaggiOrdinati)
    {
        List<TreeEntry> result = new ArrayList<>();
        // Example: for root > K > leaf, the leaf text is tried first, then K, which is found, and
        // its group list is returned as is rather than copied. The root is tested only when it is
        // itself the selected node, and an empty list means no group matched.
        do
        {
            String key = (String) ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
            if(messaggiOrdinati.containsKey(key))
                return messaggiOrdinati.get(key);
            path = path.getParentPath();
        }
        while(path != null && path.getParentPath() != null);
        return result;
    }

/**
 * Files the message under the generic key from the bundle in the lower tree; this needs
 * testiFondamentali already loaded by initialize.
 */
public void addEvent(String value)
{
    addEvent(testiFondamentali.getString("TreeParserLog.generico"), value, false);
}

public void addEvent(String key, String value)
{
    addEvent(key, value, false);
}

/**
 * Entries from this overload carry no trains and no station, so the station-copy fallback skips
 * them when they start a group.
 */
public void addEvent(String key, String value, boolean singleTrackClash)
{
    addEvent(key, value, null, null, singleTrackClash);
}

/**
 * Groups entries by the raw key in the map while the tree receives the escaped key: key A/B is
 * stored under A/B but added to the tree as A\/B. A repeated key appends to its existing group
 * rather than replacing it.
 */
public void addEvent(String key, String value, String stationDescription, Set<IDTreno> trains, boolean singleTrackClash)
{
    TreeEntry treeEntry = new TreeEntry(key, value, stationDescription, trains);
    // slashes in the key are escaped before it is added to the tree
    String escapedKey = key.replaceAll("/", "\\\\/");
    if (singleTrackClash)
    {
        if(!messaggiOrdinatiSingleTrack.containsKey(key))
            messaggiOrdinatiSingleTrack.put(key, new ArrayList<>());
        messaggiOrdinatiSingleTrack.get(key).add(treeEntry);
        fifoTreeSingleTrack.addNode(escapedKey, value);
    }
    else
    {
        if(!messaggiOrdinatiDoubleTrack.containsKey(key))
            messaggiOrdinatiDoubleTrack.put(key, new ArrayList<>());
        messaggiOrdinatiDoubleTrack.get(key).add(treeEntry);
        fifoTreeDoubleTrack.addNode(escapedKey, value);
    }
}

/**
 * Clears both maps and both trees together, keeping maps and trees in step for the next round of
 * addEvent calls.
 */
public void reset()
{
    messaggiOrdinatiSingleTrack.clear();
    messaggiOrdinatiDoubleTrack.clear();
    fifoTreeSingleTrack.removeAllNodes();
    fifoTreeDoubleTrack.removeAllNodes();
}

    private com.cymelia.fondamentali.FifoTree fifoTreeDoubleTrack;
    private com.cymelia.fondamentali.FifoTree fifoTreeSingleTrack;
    private JButton jButtonCopiaStazioniSuClipboard;
    private JButton jButtonCopiaTreniSuClipboard;
    private JButton jButtonCopiaTuttoSuClipboard;
    private JButton jButtonEscludiStazioniSelezionate;
    private JButton jButtonEscludiTreniSelezionati;
    private JScrollPane jScrollPane;
    private JScrollPane jScrollPane1;
    private JSplitPane jSplitPane1;
}
