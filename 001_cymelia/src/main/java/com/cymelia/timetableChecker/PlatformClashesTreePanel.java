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
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class represents a log panel realised using a {@link FifoTree} element
 *
 */
public class PlatformClashesTreePanel extends JPanel {

  /**
   * This class maps an entry in the {@link FifoTree} element
   */
  private class TreeEntry {

    /**
     * Key of the entry
     */
    String key;

    /**
     * Description of the entry
     */
    String value;
    
    /**
     * Name/Description of the station related to the entry
     */
    String stationDescription;

    /**
     * Trains related to the entry
     */
    List<IDTreno> trains;

    /**
     * Creates a {@link TreeEntry} object from a key value pair
     *
     * @param key Key of the entry
     * @param value Description of the entry
     * @param stationDescription Description of the station related to the entry
     * @param trains Trains related to the entry
     */
    private TreeEntry(String key, String value, String stationDescription, List<IDTreno> trains) {
      this.key = key;
      this.value = value;
      this.stationDescription = stationDescription;
      this.trains = trains != null ? trains : Collections.emptyList();
    }
  }

  /**
   * Resource bundle with the strings related to the graphic user interface
   */
  private ResourceBundle testiFondamentali;

  private ResourceBundle testiTimetableChecker;

  /**
   * Print stream to write to file the messages inserted
   */
  private PrintStream out;

  /**
   * Map containing the ordered list of messages
   */
  private final Map<String, List<TreeEntry>> messaggiOrdinati = new LinkedHashMap<>();

  /**
   * String holding the name of the root node
   */
  private String rootName;

  private CheckData ttChecker;

  private PlatformClashesCheckerPanel parent;

  /**
   * Tree displaying the string messages
   */
  private FifoTree fifoTree;

  /**
   * Button to copy the stations on clipboard
   */
  private JButton jButtonCopiaStazioniSuClipboard;

  /**
   * Button to copy the tree contents on clipboard
   */
  private JButton jButtonCopiaTuttoSuClipboard;

  /**
   * Button to copy the train numbers on clipboard
   */
  private JButton jButtonCopiaTreniSuClipboard;

  /**
   * Button to exclude the selected stations from the checks.
   */
  private JButton jButtonEscludiStazioniSelezionate;

  /**
   * Button to exclude the selected trains from the checks.
   */
  private JButton jButtonEscludiTreniSelezionati;

  private JScrollPane jScrollPane;

  /**
   * Creates new form PlatformClashesTreePanel
   */
  public PlatformClashesTreePanel() {
    initComponents();
  }

  /**
   * This method initializes the logging panel with the correct tree node name.
   *
   * @param rootName Name of the root string of the messages
   * @param nomeFile Name of the optional file where the logs are registered
   * @param parent The parent panel
   * @param ttChecker The check data used to exclude stations and trains
   */
  public void initialize(String rootName, String nomeFile, PlatformClashesCheckerPanel parent, CheckData ttChecker) {
    // The parent is used for re-running checks, for train numbers and for firing the selection
    // event, so every handler expects initialize to have been called first.
    this.parent = parent;
    this.ttChecker = ttChecker;
    try {
      testiFondamentali = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
      testiTimetableChecker = ResourceBundle.getBundle("com.cymelia.timetableChecker.testi", TrenoMain.lingua);
      // Any mismatch between the bundle version string and the running program version ends the
      // process immediately, as does a missing bundle or key below.
      if (!testiFondamentali.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
        System.exit(0);
      }
      // A null rootName falls back to the localized default root label, so the tree always shows a
      // non-null root name.
      if (rootName != null) {
        this.rootName = rootName;
      } else {
        this.rootName = testiFondamentali.getString("FifoTree.nodoRadice");
      }
      fifoTree.updateRootName(this.rootName);
    } catch (MissingResourceException e) {
      System.exit(0);
    }
    // Logging to file is optional: with no file name, or if opening it fails, out stays null and
    // addEvent skips the file write.
    if (nomeFile != null) {
      try {
        // Autoflush is on, so each println reaches the file even though the stream is buffered.
        out = new PrintStream(new BufferedOutputStream(new FileOutputStream(nomeFile)), true);
      } catch (Exception ex) {
        out = null;
      }
    }
    // These labels replace the placeholder English texts set in initComponents; they run outside
    // the try, so a missing key here throws MissingResourceException to the caller.
    jButtonCopiaTuttoSuClipboard.setText(testiFondamentali.getString("ParserLog.copiaSuClipboard"));
    jButtonCopiaStazioniSuClipboard.setText(testiTimetableChecker.getString("TreeParserPanel.copiaStazioniSuClipboard"));
    jButtonCopiaTreniSuClipboard.setText(testiTimetableChecker.getString("TreeParserPanel.copiaTreniSuClipboard"));
    jButtonEscludiStazioniSelezionate.setText(testiTimetableChecker.getString("TreeParserPanel.escludiStazioniSelezionate"));
    jButtonEscludiTreniSelezionati.setText(testiTimetableChecker.getString("TreeParserPanel.escludiTreniSelezionati"));
  }

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jScrollPane = new JScrollPane();
    fifoTree = new FifoTree();
    jButtonCopiaTuttoSuClipboard = new JButton();
    jButtonCopiaStazioniSuClipboard = new JButton();
    jButtonEscludiStazioniSelezionate = new JButton();
    jButtonCopiaTreniSuClipboard = new JButton();
    jButtonEscludiTreniSelezionati = new JButton();

    fifoTree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent evt) {
        fifoTreeValueChanged(evt);
      }
    });
    jScrollPane.setViewportView(fifoTree);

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

    jButtonEscludiTreniSelezionati.setText("exclude selected trains");
    jButtonEscludiTreniSelezionati.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonEscludiTreniSelezionatiActionPerformed(evt);
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jScrollPane)
                                    .addGroup(layout.createSequentialGroup()
                                            .addComponent(jButtonCopiaTuttoSuClipboard)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(jButtonCopiaStazioniSuClipboard)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(jButtonCopiaTreniSuClipboard)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 51, Short.MAX_VALUE)
                                            .addComponent(jButtonEscludiTreniSelezionati)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(jButtonEscludiStazioniSelezionate)))
                            .addContainerGap())
    );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jButtonCopiaTuttoSuClipboard)
                                    .addComponent(jButtonCopiaStazioniSuClipboard)
                                    .addComponent(jButtonEscludiStazioniSelezionate)
                                    .addComponent(jButtonCopiaTreniSuClipboard)
                                    .addComponent(jButtonEscludiTreniSelezionati))
                            .addContainerGap())
    );
  }// </editor-fold>//GEN-END:initComponents

  private void jButtonCopiaTuttoSuClipboardActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCopiaTuttoSuClipboardActionPerformed
    // Syncronize in order to ensure proper locking on shared resources
    synchronized (messaggiOrdinati) {
      StringBuilder sb = new StringBuilder();
      // Each key's entries become consecutive "key/value" lines, and every key group ends with a
      // line separator, so the text always ends with one when any key exists.
      messaggiOrdinati.values().forEach(lte -> {
        boolean isFirst = true;
        for (TreeEntry te : lte) {
          if (!isFirst) {
            sb.append(System.lineSeparator());
          }
          sb.append(te.key).append("/").append(te.value);
          isFirst = false;
        }
        sb.append(System.lineSeparator());
      });
      StringSelection stringSelection = new StringSelection(sb.toString());
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, stringSelection);
    }
  }//GEN-LAST:event_jButtonCopiaTuttoSuClipboardActionPerformed

  private void jButtonCopiaStazioniSuClipboardActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCopiaStazioniSuClipboardActionPerformed
    // Syncronize in order to ensure proper locking on shared resources
    synchronized (messaggiOrdinati) {
      Set<String> selectedStations = getSelectedStations();
      List<String> descriptions;
      // A non-empty selection restricts the copy to the selected stations; with nothing selected,
      // the first entry of every key supplies its station, skipping null descriptions and
      // duplicates.
      if (!selectedStations.isEmpty()) {
        descriptions = new ArrayList<>(selectedStations);
      } else {
        descriptions = messaggiOrdinati.values().stream()
          .filter(l -> !l.isEmpty())
          .map(l -> l.get(0).stationDescription)
          .filter(d -> d != null)
          .distinct()
          .collect(Collectors.toList());
      }
      StringBuilder sb = new StringBuilder();
      for (String stationDesc : descriptions) {
        // isFirst is reset on every iteration, so the leading separator is never written; each
        // description ends up on its own line.
        boolean isFirst = true;
        if (!isFirst) {
          sb.append(System.lineSeparator());
        }
        sb.append(stationDesc);
        isFirst = false;
        sb.append(System.lineSeparator());
      }
      StringSelection stringSelection = new StringSelection(sb.toString());
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, stringSelection);
    }
  }//GEN-LAST:event_jButtonCopiaStazioniSuClipboardActionPerformed

  private void jButtonEscludiStazioniSelezionateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEscludiStazioniSelezionateActionPerformed
    // The exclusion is passed to the checker even when nothing is selected; the checks are re-run
    // only if at least one station was selected.
    Set<String> selectedStations = getSelectedStations();
    ttChecker.excludeStations(selectedStations);
    if (!selectedStations.isEmpty()) {
      parent.fireRunChecks();
    }
  }//GEN-LAST:event_jButtonEscludiStazioniSelezionateActionPerformed

  private void jButtonCopiaTreniSuClipboardActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCopiaTreniSuClipboardActionPerformed
    // Syncronize in order to ensure proper locking on shared resources
    synchronized (messaggiOrdinati) {
      Set<String> selectedTrains = getSelectedTrainsNumber();
      List<String> descriptions;
      if (!selectedTrains.isEmpty()) {
        descriptions = new ArrayList<>(selectedTrains);
      } else {
        // Without a selection, every train of every entry is listed once by its full number,
        // sorted as text.
        descriptions = messaggiOrdinati.values().stream()
          .filter(l -> !l.isEmpty())
          .flatMap(l -> l.stream())
          .flatMap(l -> l.trains.stream())
          .filter(d -> d != null)
          .map(t -> parent.ttChecker.getFullTrainNumber(t))
          .distinct().sorted()
          .collect(Collectors.toList());
      }
      StringBuilder sb = new StringBuilder();
      for (String stationDesc : descriptions) {
        boolean isFirst = true;
        if (!isFirst) {
          sb.append(System.lineSeparator());
        }
        sb.append(stationDesc);
        isFirst = false;
        sb.append(System.lineSeparator());
      }
      StringSelection stringSelection = new StringSelection(sb.toString());
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, stringSelection);
    }
  }//GEN-LAST:event_jButtonCopiaTreniSuClipboardActionPerformed

  private void jButtonEscludiTreniSelezionatiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEscludiTreniSelezionatiActionPerformed
    // Checks are re-run only when the selection yielded at least one train.
    Set<IDTreno> selectedTrains = getSelectedTrains();
    ttChecker.excludeTrains(selectedTrains);
    if (!selectedTrains.isEmpty()) {
      parent.fireRunChecks();
    }
  }//GEN-LAST:event_jButtonEscludiTreniSelezionatiActionPerformed

  private void fifoTreeValueChanged(TreeSelectionEvent evt) {//GEN-FIRST:event_fifoTreeValueChanged
    // Every selection change publishes the set of selected trains, which may be empty when the
    // selection is cleared.
    parent.tb.trenoMain.callEvent(SelezioneTrenoEvent.class, getSelectedTrains());
  }//GEN-LAST:event_fifoTreeValueChanged

  private Set<String> getSelectedStations() {
    Set<String> selectedStations = new LinkedHashSet<>();
    // getSelectionPaths returns null when nothing is selected, so an empty array stands in to keep
    // the loop simple.
    for (TreePath path : Optional.ofNullable(fifoTree.getSelectionPaths()).orElse(new TreePath[0])) {
      List<TreeEntry> tree = findStationTreeEntryFromPath(path, messaggiOrdinati);
      // Only the first entry of the matched key supplies the station description, which assumes
      // all entries under one key share the same station.
      if (!tree.isEmpty() && tree.get(0) != null) {
        selectedStations.add(tree.get(0).stationDescription);
      }
    }
    return selectedStations;
  }

  private Set<String> getSelectedTrainsNumber() {
    return getSelectedTrains().stream().map(t -> parent.ttChecker.getFullTrainNumber(t)).collect(Collectors.toSet());
  }

  private Set<IDTreno> getSelectedTrains() {
    Set<IDTreno> selectedTrains = new LinkedHashSet<>();
    for (TreePath path : Optional.ofNullable(fifoTree.getSelectionPaths()).orElse(new TreePath[0])) {
      List<TreeEntry> tree = findTrainTreeEntryFromPath(path, messaggiOrdinati);
      if (!tree.isEmpty()) {
        // One selected node can match several entries, for example a key node matches every entry
        // stored under it, so all their trains are gathered; the LinkedHashSet drops repeats and
        // keeps selection order.
        selectedTrains.addAll(tree.stream().flatMap(t -> t.trains.stream()).collect(Collectors.toList()));
      }
    }
    return selectedTrains;
  }

  /**
   * Collects the entries whose key or value matches the last node of the path
   */
  private List<TreeEntry> findTrainTreeEntryFromPath(TreePath path, Map<String, List<TreeEntry>> messaggiOrdinati) {
    List<TreeEntry> results = new ArrayList<>();
    // Tree nodes are expected to carry String user objects; any other type fails this cast.
    String key = (String) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    for (List<TreeEntry> treeList : messaggiOrdinati.values()) {
      for (TreeEntry treeEntry : treeList) {
        // Entries added without a trains list hold an empty trains list, so they add no trains
        // when they match here.
        if (treeEntry.value.equals(key) || treeEntry.key.equals(key)) {
          results.add(treeEntry);
        }
      }
    }
    return results;
  }

  /**
   * Walks up the path, stopping below the root, until a node matches a key of
   * the messages map
   */
  private List<TreeEntry> findStationTreeEntryFromPath(TreePath path, Map<String, List<TreeEntry>> messaggiOrdinati) {
    List<TreeEntry> result = new ArrayList<>();
    // The loop stops before reaching the root, so selecting the root alone yields an empty list.
    do {
      String key = (String) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
      if (messaggiOrdinati.containsKey(key)) {
        // The live list from the map is returned, not a copy, so callers must not modify it.
        return messaggiOrdinati.get(key);
      }
      path = path.getParentPath();
    } while (path != null && path.getParentPath() != null);
    return result;
  }

  /**
   * This method adds a string message to the tree under the generic key
   *
   * @param value String message to insert in the leaf of the tree
   */
  public void addEvent(String value) {
    addEvent(testiFondamentali.getString("TreeParserLog.generico"), value, false);
  }

  /**
   * This method adds a messgae to the logging tree, given an explicit String
   * key
   *
   * @param key String key in which to insert the event
   * @param value String message to insert in the leaf of the tree
   */
  public void addEvent(String key, String value) {
    addEvent(key, value, false);
  }

  /**
   * This method adds a messgae to the logging tree, given an explicit String
   * key
   *
   * @param key String key in which to insert the event
   * @param value String message to insert in the leaf of the tree
   */
  public void addEvent(String key, String value, String typeNameValue, List<IDTreno> trains) {
    addEvent(key, value, typeNameValue, trains, false);
  }

  /**
   * This method adds a messgae to the logging tree, given an explicit String
   * key
   *
   * @param key String key in which to insert the event
   * @param value String message to insert in the leaf of the tree
   * @param scrollToEnd Not used
   */
  public void addEvent(String key, String value, boolean scrollToEnd) {
    addEvent(key, value, null, null, scrollToEnd);
  }

  /**
   * This method adds a messgae to the logging tree, given an explicit String
   * key
   *
   * @param key String key in which to insert the event
   * @param value String message to insert in the leaf of the tree
   * @param scrollToEnd Not used
   */
  public void addEvent(String key, String value, String description, List<IDTreno> trains, boolean scrollToEnd) {
    // Any failure while writing closes the file and disables further file logging, while the tree
    // keeps receiving events.
    if (out != null) {
      try {
        out.println(key + "/" + value);
      } catch (Exception ex) {
        out.close();
        out = null;
      }
    }
    // Keys keep their first insertion order in the LinkedHashMap, which is the order used by the
    // copy actions.
    if (!messaggiOrdinati.containsKey(key)) {
      messaggiOrdinati.put(key, new ArrayList<>());
    }
    TreeEntry treeEntry = new TreeEntry(key, value, description, trains);
    messaggiOrdinati.get(key).add(treeEntry);
    // The map and the tree are updated together so that lookups from tree paths can find the entry
    // that matches a node.
    fifoTree.addNode(key, value);
  }

  /**
   * Removes each node except the root node of the tree
   */
  public void reset() {
    // Both the map and the tree are cleared so that selection lookups never find entries for nodes
    // that are gone.
    messaggiOrdinati.clear();
    fifoTree.removeAllNodes();
  }

  /**
   * This changes only the label shown in the tree; the stored rootName field keeps its earlier
   * value.
   */
  public void updateRootName(String rootName) {
    fifoTree.updateRootName(rootName);
  }
}
