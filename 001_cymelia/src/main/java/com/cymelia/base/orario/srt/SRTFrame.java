/*
 * Builds a Swing window that computes sectional running times for one train over a chosen stretch
 * of its path. The left tabs serve three jobs: picking a contiguous range of path rows and
 * filters, browsing the timing links that fit the preview row in focus, and importing a .txt.gz
 * file into the database through a worker thread that reports progress back. Search fills
 * srtFeasibleSolutions, which then drives the traction, speed, load and gauge combos. Calculate
 * passes those filters to SRTCalculator and writes the result into the preview model. Preview row
 * r stands for pass r+1, and Apply pushes the preview into the train.
 */
package com.cymelia.base.orario.srt;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Extends TrenoFrame, which supplies the progress calls used during import (setInCaricamento,
 * setProgressoMassimo, setProgresso, setMessaggio and sblocca). The import callbacks near the end
 * are package-private rather than private, so the loader thread created here can reach them.
 */
public class SRTFrame extends TrenoFrame{

    // INIZIALIZZAZIONE DATI GENERALI
    
    private TrenoBase trenoBase;
    /**
     * Supplies both the train data through getTreni and the infrastructure through
     * getInfrastruttura. It is passed to the path model, the preview model and the calculator, so
     * all of them read the same timetable.
     */
    private InterfacciaOrario io;
    /**
     * Holds every label and message for TrenoMain.lingua. It also resolves the error code carried
     * by SRTDBException, so those codes must exist as keys in this bundle.
     */
    private ResourceBundle testi;
    /**
     * The only train this window works on. Every path lookup goes through
     * io.getTreni().getPercorso(idTreno), whose list index is the pass number minus one.
     */
    private IDTreno idTreno;
    /**
     * Its ID selects station names in lookups, searches and the preview. initializeData also keeps
     * only the locations that have a description for this code type.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * Backs the left path table. getPassAtIthRow turns a selected table row into the pass number
     * that the calculator and the preview model expect, so the code never treats that table's row
     * index as a pass.
     */
    private TrainPathTableModel trainPathTM = null;
    /**
     * Preview model in which row r shows pass r+1. Calculate, Use original, the graph browser and
     * Reroute all change it, and Apply writes its content to the train.
     */
    private SRTPreviewTableModel srtTM = null;
    /**
     * Lists the timing links found for the selected preview row. The user can re-sort its rows, so
     * the view indexes from the table must be converted to model indexes before a lookup.
     */
    private SRTGraphBrowserTableModel graphTM = null;
    /**
     * Maps each location ID on the path to its description for the current code type, and is
     * rebuilt by initializeData. A location without a description has no entry, and a location
     * visited twice appears once.
     */
    private Map<Integer,String> stationsMap = null;
    /**
     * Performs every search and calculation. It receives conn at construction, so it is created
     * only after the connector attempt.
     */
    private SRTCalculator calculator = null;
    /**
     * Opened in the constructor and closed in formWindowClosing. Its data source is also handed to
     * the import thread, so the import writes to the same database the calculator reads.
     */
    private SRTDBConnector conn = null;
    
    // dati di input/output relativi a calcolo SRT
    private File outputFile = new File("srt.csv");
    private File srtFile = null;
    private static final String WINDOW_TITLE = "Sectional Running Times";
    
    // soluzioni trovate relativamente diversi materiali (filtri di ricerca)
    private Collection<SRTMaterialRun> srtFeasibleSolutions;
    // serve a bloccare la modifica delle combobox quando si setta il loro contenuto
    private boolean lockAll = false;
    /**
     * Each of these three flags mutes one filter combo's handler. A handler sets the other two
     * flags while it rebuilds the lists, so the refills it triggers cannot start a second update
     * that reads half-built selections.
     */
    private boolean lockSpeedCombo;
    private boolean lockLoadCombo;
    private boolean lockGaugeCombo;
    
    // alternative routes available for rerouting, by line code
    private Map<String,TimingLinkData> mapAlternativeRoutes;

    
    // VARIABLES DECLARATION
    
    private JButton jButtonApply;
    private JButton jButtonCalculate;
    private JButton jButtonLoadData;
    private JButton jButtonReroute;
    private JButton jButtonSearchApplicableData;
    private JButton jButtonUseOriginalData;
    private JCheckBox jCheckBoxDeleteExistingData;
    private JComboBox<String> jComboBoxGauge;
    private JComboBox<String> jComboBoxLoad;
    private JComboBox<String> jComboBoxRerouteOnLine;
    private JComboBox<String> jComboBoxSpeed;
    private JComboBox<DisplayNameSource> jComboBoxTiplocNameSource;
    private JComboBox<String> jComboBoxTractionType;
    private JLabel jLabelGauge;
    private JLabel jLabelLineNameInitialsToIgnore;
    private JLabel jLabelLoad;
    private JLabel jLabelNameSource;
    private JLabel jLabelPathSelection;
    private JLabel jLabelPreview;
    private JLabel jLabelRerouteOnLine;
    private JLabel jLabelSelectInPreview;
    private JLabel jLabelSpeed;
    private JLabel jLabelTractionType;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanelLeft;
    private JPanel jPanelLoadData;
    private JPanel jPanelRerouteOnLine;
    private JPanel jPanelRight;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JSplitPane jSplitPane;
    private JTabbedPane jTabbedPaneSearch;
    private JTable jTableGraphBrowser;
    private JTable jTablePreview;
    private JTable jTableTrainPath;
    private JTextField jTextFieldLineNameInitialsToIgnore;

    // End of variables declaration
    
    
    
    /**
     * Creates the SRT frame and initializes the whole
     * interface with the data of the given train.
     */
    public SRTFrame(TrenoBase trenoBase, InterfacciaOrario io,
    		IDTreno idTreno, IDatiTipoCodice tipoCodice, Map<Integer,DatiLinea> mapLinee) {

    	this.trenoBase = trenoBase;
    	this.io = io;
    	this.idTreno = idTreno;
        this.tipoCodice = tipoCodice;
    	
    	// inizializzazioni varie
        try {
            // The program exits when the bundle is missing or its VersioneProgramma text differs
            // from TrenoMain.versioneProgramma. Past this block, every getString call can
            // therefore assume the bundle is loaded.
            this.testi = ResourceBundle.getBundle("com.cymelia.base.orario.srt.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException ex) {
            System.exit(0);
        }
        // Every component is created by this call, so the label, tab and button setup below must
        // come after it. The tab indexes 0 to 2 used next follow the order in which initComponents
        // adds the tabs.
        initComponents();
        
        // set etichette / tooltips
        jLabelNameSource.setText(testi.getString("Srt.TiplocNameSource"));
        jLabelTractionType.setText(testi.getString("Srt.TractionType"));
        jLabelLoad.setText(testi.getString("Srt.Load"));
        jLabelSpeed.setText(testi.getString("Srt.Speed"));
        jLabelGauge.setText(testi.getString("Srt.Gauge"));
        jLabelSelectInPreview.setText(testi.getString("Srt.SelectInPreview"));
        jLabelLineNameInitialsToIgnore.setText(testi.getString("Srt.IgnoreLineNameInitials"));
        jTextFieldLineNameInitialsToIgnore.setToolTipText(testi.getString("Srt.IgnoreLineNameInitialsTooltip"));
        jLabelPathSelection.setText(testi.getString("Srt.TrainPath"));
        jButtonSearchApplicableData.setText(testi.getString("Srt.Search"));
        jTabbedPaneSearch.setTitleAt(0, testi.getString("Srt.SearchFilters"));
        jTabbedPaneSearch.setTitleAt(1, testi.getString("Srt.BrowseGraph"));
        jTabbedPaneSearch.setTitleAt(2, testi.getString("Srt.LoadData"));
        jButtonCalculate.setText(testi.getString("Srt.Calculate"));
        jButtonApply.setText(testi.getString("Srt.Apply"));
        jButtonUseOriginalData.setText(testi.getString("Srt.UseOriginal"));
        jButtonLoadData.setText(testi.getString("Srt.LoadData"));
        jLabelPreview.setText(testi.getString("Srt.Preview"));
        // Rerouting stays disabled until updateRerouting finds another line for a selected preview
        // row.
        jButtonReroute.setEnabled(false);
        jLabelRerouteOnLine.setText(testi.getString("Srt.RerouteOnLine"));
        jButtonReroute.setText(testi.getString("Srt.Reroute"));
        jCheckBoxDeleteExistingData.setText(testi.getString("Srt.DeleteExistingData"));
        
        // search graph data based on current train path -> search box
        this.trainPathTM = new TrainPathTableModel(io, testi, tipoCodice, idTreno);
        // The path table drives Search, Calculate and Use original, all of which read only its
        // first and last selected rows.
        jTableTrainPath.setModel(trainPathTM);
        // SRT preview table model
        this.srtTM = new SRTPreviewTableModel(io, testi, idTreno,
                tipoCodice.getID(), mapLinee);
        // The preview model receives the same mapLinee map as the calculator below, so both
        // resolve lines from the same data.
        jTablePreview.setModel(srtTM);
        // set up graph browser table & filters
        this.graphTM = new SRTGraphBrowserTableModel(testi);
        jTableGraphBrowser.setModel(graphTM);
        // Sorting is attached only after graphTM is installed, because the row sorter is taken
        // from graphTM itself.
        setTableModelSorting();
        
        // set renderers
        jTablePreview.setDefaultRenderer(Object.class, new CustomCellRenderer());
        
        // set up DB connection
        try {
            // If the connector cannot be created, the bundle text named by the exception's error
            // code is shown and the window is disposed. The conn field then stays null, because
            // the assignment never completed.
            this.conn = new SRTDBConnector();
        } catch (SRTDBException ex) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString(ex.getErrorMessageCode()), testi.getString("Srt.ErrorTitle"), 2);
            dispose();
        }
        // calculator
        this.calculator = new SRTCalculator(io, idTreno, mapLinee, conn);
        
        setTitle(WINDOW_TITLE); 
        jComboBoxTiplocNameSource.setModel(
                new DefaultComboBoxModel<DisplayNameSource>(DisplayNameSource.values()));
        jComboBoxTiplocNameSource.setSelectedItem("TIPLOC");
        // Starting with an empty collection lets the combo handlers loop over it before any Search
        // has run.
        this.srtFeasibleSolutions = new ArrayList<SRTMaterialRun>();
        // Called last because it refills the traction combo. The action events of that refill
        // reach updateSecondaryComboBoxes, which needs srtFeasibleSolutions to be set already.
        initializeData();
    }

    
    /**
     * Resets the traction type filter and collects the
     * station descriptions along the train path.
     */
    private void initializeData() {
        // initialize graph browser filters
        jComboBoxTractionType.removeAllItems();
        // Index 0 always holds Any, and every filter reader in this class treats index 0 as no
        // filter. Refilling the combo fires its action event, which rebuilds the speed, load and
        // gauge lists with nothing fixed.
        jComboBoxTractionType.addItem(testi.getString("Srt.Any"));
        stationsMap = new HashMap<Integer,String>();
        // Walks the passes in path order. Because the map is keyed by location ID, a location
        // visited twice keeps a single entry.
        Iterator<DatiPercorsoLocalita> it = io.getTreni().getPercorso(idTreno).iterator();
        while (it.hasNext()) {
            DatiPercorsoLocalita dplTemp = it.next();
            // only locations having a description for the current code type are kept
            if (io.getInfrastruttura().mapLocalita().get(dplTemp.idLocalita).getDescrizione(tipoCodice) != null)
                stationsMap.put(dplTemp.idLocalita, io.getInfrastruttura().mapLocalita().get(dplTemp.idLocalita).getDescrizione(tipoCodice));
        }
        List<String> orderedStations = new ArrayList<String>(stationsMap.values());
        Collections.sort(orderedStations);
    }
    
    
    /**
     * Set up table rows sorting.
     */
    private void setTableModelSorting() {
        TableRowSorter<SRTGraphBrowserTableModel> sorter = new TableRowSorter<>(graphTM);
        // The table takes graphTM's own row sorter, so rows can appear in sorter order. That is
        // why jTableGraphBrowserMouseClicked converts the selected view row to a model row.
        this.jTableGraphBrowser.setRowSorter(graphTM.getTableRowSorter());
    }
    
    
    /**
     * Updates traction types available inside the combo box based
     * on results returned by the previous search.
     */
    private void updateTractionTypesComboBox() {
        // Any goes back to index 0 first. The runs are then reduced to their distinct traction
        // types and sorted, so runs of types E, D and E give the items Any, D, E.
        this.jComboBoxTractionType.removeAllItems();
        this.jComboBoxTractionType.addItem(testi.getString("Srt.Any"));
        List<String> tractionTypesList = new ArrayList<String>();
        for (SRTMaterialRun matRun: srtFeasibleSolutions) {
            if (!tractionTypesList.contains(matRun.getMaterial().getTractionType()))
                tractionTypesList.add(matRun.getMaterial().getTractionType());
        }
        Collections.sort(tractionTypesList);
        for (String ttype: tractionTypesList)
            this.jComboBoxTractionType.addItem(ttype);
    }
    
    
    /**
     * Updates all secondary combo boxes for SRT filters.
     */
    private void updateSecondaryComboBoxes(Integer fixedSpeed, Integer fixedLoad,
            String fixedGauge) {
        // Index 0 means Any and gives null. While the traction combo is being refilled it can have
        // no selection, and getSelectedItem then yields null as well. With no traction type
        // chosen, each rebuilt combo holds only Any.
        String selectedTractionType = this.jComboBoxTractionType.getSelectedIndex() == 0 ?
                null : (String)this.jComboBoxTractionType.getSelectedItem();
        // load speed
        if (!this.lockAll) {
            // lockAll is checked and set around each block because removeAllItems and addItem fire
            // the combo's action event. That event calls back into this method, and the set flag
            // makes the nested call skip every block.
            this.lockAll = true;
            this.jComboBoxSpeed.removeAllItems();
            this.jComboBoxSpeed.addItem(testi.getString("Srt.Any"));
            if (selectedTractionType != null) {
                List<Integer> speeds = new ArrayList<Integer>();
                for (SRTMaterialRun matRun: srtFeasibleSolutions) {
                    // A run counts only if it matches the selected traction type and every fixed
                    // value passed in; a null argument leaves that attribute open. Example: runs
                    // (E, 100, 400, A), (E, 120, 400, A) and (E, 120, 600, B), given as traction,
                    // speed, load, gauge, with fixedLoad 600 leave the speeds [120].
                    if (matRun.getMaterial().getTractionType().equals(selectedTractionType) &&
                            (fixedLoad == null || matRun.getMaterial().getLoad().equals(fixedLoad)) &&
                            (fixedSpeed == null || matRun.getMaterial().getSpeed().equals(fixedSpeed)) &&
                            (fixedGauge == null || matRun.getMaterial().getGauge().equals(fixedGauge))) {
                        // contains keeps each speed once, and the sort below orders them
                        // numerically, so the speeds 120, 100, 120 become the items Any, 100, 120.
                        if (!speeds.contains(matRun.getMaterial().getSpeed())) {
                            speeds.add(matRun.getMaterial().getSpeed());
                        }
                    }
                }
                Collections.sort(speeds);
                for (Integer speed: speeds)
                    this.jComboBoxSpeed.addItem("" + (speed == null ? "" : speed));
                // Refilling leaves Any selected, because it is the first item added. The fixed
                // value is therefore reselected through its string form, matching the way the
                // items were added.
                if (fixedSpeed != null) {
                    String fixedStr = "" + fixedSpeed;
                    this.jComboBoxSpeed.setSelectedItem(fixedStr);
                }
            }
            this.lockAll = false;
        }
        
        // load load
        if (!this.lockAll) {
            this.lockAll = true;
            this.jComboBoxLoad.removeAllItems();
            this.jComboBoxLoad.addItem(testi.getString("Srt.Any"));
            // Same matching rule as the speed block. The load list holds only the loads of runs
            // that also agree with the fixed speed, load and gauge.
            if (selectedTractionType != null) {
                List<Integer> loads = new ArrayList<Integer>();
                for (SRTMaterialRun matRun: srtFeasibleSolutions) {
                    if (matRun.getMaterial().getTractionType().equals(selectedTractionType) &&
                            (fixedLoad == null || matRun.getMaterial().getLoad().equals(fixedLoad)) &&
                            (fixedSpeed == null || matRun.getMaterial().getSpeed().equals(fixedSpeed)) &&
                            (fixedGauge == null || matRun.getMaterial().getGauge().equals(fixedGauge))) {
                        if (!loads.contains(matRun.getMaterial().getLoad()))
                            loads.add(matRun.getMaterial().getLoad());
                    }
                }
                Collections.sort(loads);
                for (Integer load: loads)
                    this.jComboBoxLoad.addItem("" + (load == null ? "" : load));
                // Reselects the chosen load after the refill, which would otherwise leave Any
                // selected.
                if (fixedLoad != null) {
                    String fixedStr = "" + fixedLoad;
                    this.jComboBoxLoad.setSelectedItem(fixedStr);
                }
            }
            this.lockAll = false;
        }
        
        // load gauge
        if (!this.lockAll && fixedGauge == null) {
            this.lockAll = true;
            this.jComboBoxGauge.removeAllItems();
            this.jComboBoxGauge.addItem(testi.getString("Srt.Any"));
            if (selectedTractionType != null) {
                List<String> gauges = new ArrayList<String>();
                for (SRTMaterialRun matRun: srtFeasibleSolutions) {
                    if (matRun.getMaterial().getTractionType().equals(selectedTractionType) &&
                            (fixedLoad == null || matRun.getMaterial().getLoad().equals(fixedLoad)) &&
                            (fixedSpeed == null || matRun.getMaterial().getSpeed().equals(fixedSpeed)) &&
                            (fixedGauge == null || matRun.getMaterial().getGauge().equals(fixedGauge))) {
                        if (!gauges.contains(matRun.getMaterial().getGauge()))
                            gauges.add(matRun.getMaterial().getGauge());
                    }
                }
                // Gauges are strings, so they are sorted alphabetically rather than numerically.
                Collections.sort(gauges);
                for (String gauge: gauges)
                    this.jComboBoxGauge.addItem("" + (gauge == null ? "" : gauge));
                if (fixedGauge != null)
                    this.jComboBoxGauge.setSelectedItem(fixedGauge);
            }
            this.lockAll = false;
        }
    }
    
    
    /**
     * Sorts the map by value identified by K-V entries.
     */
    public <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        // Entries are copied into a list and sorted by value in ascending order. Collections.sort
        // is stable, so entries with equal values keep the map's iteration order.
        List<Map.Entry<K, V>> list
        = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // A LinkedHashMap keeps insertion order, so the sorted order survives: {1=b, 2=a} comes
        // back as {2=a, 1=b}.
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds the left tabs and the right preview panel inside one split pane. The placeholder
        // texts set here are replaced with bundle texts by the constructor.
        jSplitPane = new JSplitPane();
        jPanelLeft = new JPanel();
        jTabbedPaneSearch = new JTabbedPane();
        jPanel4 = new JPanel();
        jLabelPathSelection = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableTrainPath = new JTable();
        jPanel6 = new JPanel();
        jButtonSearchApplicableData = new JButton();
        jButtonUseOriginalData = new JButton();
        jPanel2 = new JPanel();
        jLabelNameSource = new JLabel();
        jComboBoxTiplocNameSource = new JComboBox<DisplayNameSource>();
        jLabelTractionType = new JLabel();
        jComboBoxTractionType = new JComboBox<String>();
        jLabelSpeed = new JLabel();
        jComboBoxSpeed = new JComboBox<String>();
        jLabelLoad = new JLabel();
        jComboBoxLoad = new JComboBox<String>();
        jLabelGauge = new JLabel();
        jComboBoxGauge = new JComboBox<String>();
        jLabelLineNameInitialsToIgnore = new JLabel();
        jTextFieldLineNameInitialsToIgnore = new JTextField();
        jPanel1 = new JPanel();
        jButtonCalculate = new JButton();
        jPanel7 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jTableGraphBrowser = new JTable();
        jLabelSelectInPreview = new JLabel();
        jPanelLoadData = new JPanel();
        jButtonLoadData = new JButton();
        jCheckBoxDeleteExistingData = new JCheckBox();
        jPanelRight = new JPanel();
        jPanel3 = new JPanel();
        jButtonApply = new JButton();
        jPanelRerouteOnLine = new JPanel();
        jButtonReroute = new JButton();
        jLabelRerouteOnLine = new JLabel();
        jComboBoxRerouteOnLine = new JComboBox<String>();
        jScrollPane2 = new JScrollPane();
        jTablePreview = new RXTable();
        jLabelPreview = new JLabel();

        // Closing does nothing by itself; the window listener routes the close to
        // formWindowClosing, which closes the database connection and then disposes the window.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jSplitPane.setDividerSize(3);

        jLabelPathSelection.setText("path sel");

        jTableTrainPath.setToolTipText("");
        // A single contiguous selection lets the handlers take the first and last selected rows as
        // the two ends of one path section.
        jTableTrainPath.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(jTableTrainPath);

        jButtonSearchApplicableData.setText("search");
        jButtonSearchApplicableData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSearchApplicableDataActionPerformed(evt);
            }
        });

        jButtonUseOriginalData.setText("use original");
        jButtonUseOriginalData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonUseOriginalDataActionPerformed(evt);
            }
        });

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, jPanel6Layout.createSequentialGroup()
                    .addContainerGap(84, Short.MAX_VALUE)
                    .addComponent(jButtonSearchApplicableData)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jButtonUseOriginalData)
                    .addContainerGap(81, Short.MAX_VALUE))
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanel6Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonSearchApplicableData)
                        .addComponent(jButtonUseOriginalData))
                    .addGap(0, 0, 0))
        );

        jLabelNameSource.setText("name source");

        jComboBoxTiplocNameSource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTiplocNameSourceActionPerformed(evt);
            }
        });

        jLabelTractionType.setText("traction type");

        // JComboBox fires these action events for programmatic selection changes as well as for
        // user choices. That is why the refill code depends on lockAll and the per-combo flags.
        jComboBoxTractionType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTractionTypeActionPerformed(evt);
            }
        });

        jLabelSpeed.setText("speed");

        jComboBoxSpeed.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxSpeedActionPerformed(evt);
            }
        });

        jLabelLoad.setText("load");

        jComboBoxLoad.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxLoadActionPerformed(evt);
            }
        });

        jLabelGauge.setText("gauge");

        jComboBoxGauge.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxGaugeActionPerformed(evt);
            }
        });

        jLabelLineNameInitialsToIgnore.setText("ignore line initials");

        // Default line initials to ignore. getLineInitialTrims splits this text on commas before
        // each calculation.
        jTextFieldLineNameInitialsToIgnore.setText("U,D");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(jLabelLineNameInitialsToIgnore)
                        .addComponent(jLabelNameSource)
                        .addComponent(jLabelGauge)
                        .addComponent(jLabelLoad)
                        .addComponent(jLabelSpeed)
                        .addComponent(jLabelTractionType))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jComboBoxTiplocNameSource, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboBoxGauge, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboBoxLoad, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboBoxSpeed, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jComboBoxTractionType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jTextFieldLineNameInitialsToIgnore))
                    .addGap(10, 10, 10))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelNameSource)
                        .addComponent(jComboBoxTiplocNameSource, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(18, 18, 18)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelTractionType)
                        .addComponent(jComboBoxTractionType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelSpeed)
                        .addComponent(jComboBoxSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelLoad)
                        .addComponent(jComboBoxLoad, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelGauge)
                        .addComponent(jComboBoxGauge, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(18, 18, 18)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelLineNameInitialsToIgnore)
                        .addComponent(jTextFieldLineNameInitialsToIgnore, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap())
        );

        jButtonCalculate.setText("calc");
        jButtonCalculate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCalculateActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCalculate)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addComponent(jButtonCalculate)
        );

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                            .addComponent(jLabelPathSelection)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelPathSelection)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
                    .addGap(11, 11, 11)
                    .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        // Tabs are added in the order path and filters, graph browser, then load data, which
        // matches the indexes 0, 1 and 2 passed to setTitleAt in the constructor.
        jTabbedPaneSearch.addTab("tab1", jPanel4);

        // Placeholder model only; the constructor installs graphTM before the window is used.
        jTableGraphBrowser.setModel(new DefaultTableModel(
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
        // Clicks are forwarded as they are, and jTableGraphBrowserMouseClicked acts only on double
        // clicks.
        jTableGraphBrowser.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableGraphBrowserMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jTableGraphBrowser);

        jLabelSelectInPreview.setText("select in preview");

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel7Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 327, Short.MAX_VALUE)
                        .addGroup(jPanel7Layout.createSequentialGroup()
                            .addComponent(jLabelSelectInPreview)
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel7Layout.createSequentialGroup()
                    .addGap(13, 13, 13)
                    .addComponent(jLabelSelectInPreview)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .addContainerGap())
        );

        jTabbedPaneSearch.addTab("tab2", jPanel7);

        jButtonLoadData.setText("load");
        jButtonLoadData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonLoadDataActionPerformed(evt);
            }
        });

        jCheckBoxDeleteExistingData.setText("del existing data");

        GroupLayout jPanelLoadDataLayout = new GroupLayout(jPanelLoadData);
        jPanelLoadData.setLayout(jPanelLoadDataLayout);
        jPanelLoadDataLayout.setHorizontalGroup(
            jPanelLoadDataLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelLoadDataLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jButtonLoadData)
                    .addGap(18, 18, 18)
                    .addComponent(jCheckBoxDeleteExistingData)
                    .addContainerGap(161, Short.MAX_VALUE))
        );
        jPanelLoadDataLayout.setVerticalGroup(
            jPanelLoadDataLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelLoadDataLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelLoadDataLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonLoadData)
                        .addComponent(jCheckBoxDeleteExistingData))
                    .addContainerGap(475, Short.MAX_VALUE))
        );

        jTabbedPaneSearch.addTab("tab3", jPanelLoadData);

        GroupLayout jPanelLeftLayout = new GroupLayout(jPanelLeft);
        jPanelLeft.setLayout(jPanelLeftLayout);
        jPanelLeftLayout.setHorizontalGroup(
            jPanelLeftLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelLeftLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jTabbedPaneSearch)
                    .addGap(10, 10, 10))
        );
        jPanelLeftLayout.setVerticalGroup(
            jPanelLeftLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelLeftLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jTabbedPaneSearch)
                    .addContainerGap())
        );

        jSplitPane.setLeftComponent(jPanelLeft);

        jButtonApply.setText("apply");
        jButtonApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApplyActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonApply)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
                .addComponent(jButtonApply, Alignment.TRAILING)
        );

        jButtonReroute.setText("reroute");
        jButtonReroute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRerouteActionPerformed(evt);
            }
        });

        jLabelRerouteOnLine.setText("reroute on line:");

        GroupLayout jPanelRerouteOnLineLayout = new GroupLayout(jPanelRerouteOnLine);
        jPanelRerouteOnLine.setLayout(jPanelRerouteOnLineLayout);
        jPanelRerouteOnLineLayout.setHorizontalGroup(
            jPanelRerouteOnLineLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelRerouteOnLineLayout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(jLabelRerouteOnLine)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jComboBoxRerouteOnLine, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGap(18, 18, 18)
                    .addComponent(jButtonReroute)
                    .addGap(0, 0, 0))
        );
        jPanelRerouteOnLineLayout.setVerticalGroup(
            jPanelRerouteOnLineLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelRerouteOnLineLayout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addGroup(jPanelRerouteOnLineLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanelRerouteOnLineLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jComboBoxRerouteOnLine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelRerouteOnLine))
                        .addComponent(jButtonReroute)))
        );

        // The handlers read getSelectedRow, which is the first selected row, so only the top row
        // of a multi-row preview selection is acted on.
        jTablePreview.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // Any click, single or double, refreshes both the graph browser and the reroute options.
        jTablePreview.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTablePreviewMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(jTablePreview);

        jLabelPreview.setText("calculation preview");

        GroupLayout jPanelRightLayout = new GroupLayout(jPanelRight);
        jPanelRight.setLayout(jPanelRightLayout);
        jPanelRightLayout.setHorizontalGroup(
            jPanelRightLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelRightLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelRightLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jScrollPane2, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE)
                        .addGroup(jPanelRightLayout.createSequentialGroup()
                            .addComponent(jLabelPreview)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(jPanelRerouteOnLine, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        jPanelRightLayout.setVerticalGroup(
            jPanelRightLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelRightLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelPreview)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jPanelRerouteOnLine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        jSplitPane.setRightComponent(jPanelRight);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(jSplitPane)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(jSplitPane)
                    .addGap(0, 0, 0))
        );

        // Sizes the window from the preferred sizes of the group layouts above.
        pack();
    }//GEN-END:initComponents

    
    /**
     * Attempts to calculate SRT guesses for selected section.
     */
    private void jButtonCalculateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCalculateActionPerformed
        // false asks for a full solution built with the chosen filters, instead of only reloading
        // the filter lists as Search does.
        runSRT(false);
    }//GEN-LAST:event_jButtonCalculateActionPerformed

    
    /**
     * Replaces values for preview in calculator with those finally
     * used for SRT application.
     */
    private void jButtonApplyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApplyActionPerformed
        try {
            // The table is redrawn only when the apply succeeds. A PermessiException skips the
            // redraw and shows the permission error instead.
            this.srtTM.applyPreviewToTrain();
            srtTM.fireTableDataChanged();
        } catch(PermessiException pe) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("Srt.PermessiExceptionText"), testi.getString("Srt.ErrorTitle"), 2);
        }
    }//GEN-LAST:event_jButtonApplyActionPerformed

    private void jComboBoxTractionTypeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxTractionTypeActionPerformed
        // Choosing a traction type drops any fixed speed, load or gauge and rebuilds all three
        // lists for the new type. This also runs on every refill of the traction combo.
        updateSecondaryComboBoxes(null, null, null);
    }//GEN-LAST:event_jComboBoxTractionTypeActionPerformed

    private void jComboBoxSpeedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxSpeedActionPerformed
        // The guard ignores events raised while the load or gauge handler is rebuilding the lists.
        // This handler in turn mutes those two handlers while it runs.
        if (!this.lockSpeedCombo) {
            this.lockGaugeCombo = true;
            this.lockLoadCombo = true;
            Integer speed = null, load = null;
            String gauge = null;
            // The three current selections become the fixed values. A parse failure jumps to the
            // catch, which leaves that value and any value not yet read as null, so they act as no
            // filter.
            try {
                speed = this.jComboBoxSpeed.getSelectedIndex() == 0 ?
                        null : Integer.parseInt((String)this.jComboBoxSpeed.getSelectedItem());
                load = this.jComboBoxLoad.getSelectedIndex() == 0 ?
                        null : Integer.parseInt((String)this.jComboBoxLoad.getSelectedItem());
                gauge = this.jComboBoxGauge.getSelectedIndex() == 0 ?
                        null : (String)this.jComboBoxGauge.getSelectedItem();
            } catch (Exception ex) {
            }
            // Example: speed 120 picked while load and gauge show Any gives
            // updateSecondaryComboBoxes(120, null, null). That call narrows the load and gauge
            // lists to runs at 120 and reselects 120 in the speed combo.
            updateSecondaryComboBoxes(speed, load, gauge);
            this.lockGaugeCombo = false;
            this.lockLoadCombo = false;
        }
    }//GEN-LAST:event_jComboBoxSpeedActionPerformed

    private void jComboBoxLoadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxLoadActionPerformed
        // Mirrors the speed handler, with load as the combo being handled and speed and gauge
        // muted.
        if (!this.lockLoadCombo) {
            this.lockGaugeCombo = true;
            this.lockSpeedCombo = true;
            Integer speed = null, load = null;
            String gauge = null;
            try {
                speed = this.jComboBoxSpeed.getSelectedIndex() == 0 ?
                        null : Integer.parseInt((String)this.jComboBoxSpeed.getSelectedItem());
                load = this.jComboBoxLoad.getSelectedIndex() == 0 ?
                        null : Integer.parseInt((String)this.jComboBoxLoad.getSelectedItem());
                gauge = this.jComboBoxGauge.getSelectedIndex() == 0 ?
                        null : (String)this.jComboBoxGauge.getSelectedItem();
            } catch (Exception ex) {
            }
            updateSecondaryComboBoxes(speed, load, gauge);
            this.lockGaugeCombo = false;
            this.lockSpeedCombo = false;
        }
    }//GEN-LAST:event_jComboBoxLoadActionPerformed

    private void jComboBoxGaugeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxGaugeActionPerformed
        // Mirrors the speed handler for gauge. Because updateSecondaryComboBoxes skips the gauge
        // block when a gauge is fixed, the chosen gauge stays selected.
        if (!this.lockGaugeCombo) {
            this.lockLoadCombo = true;
            this.lockSpeedCombo = true;
            Integer speed = null, load = null;
            String gauge = null;
            try {
                speed = this.jComboBoxSpeed.getSelectedIndex() == 0 ?
                        null : Integer.parseInt((String)this.jComboBoxSpeed.getSelectedItem());
                load = this.jComboBoxLoad.getSelectedIndex() == 0 ?
                        null : Integer.parseInt((String)this.jComboBoxLoad.getSelectedItem());
                gauge = this.jComboBoxGauge.getSelectedIndex() == 0 ?
                        null : (String)this.jComboBoxGauge.getSelectedItem();
            } catch (Exception ex) {
            }
            updateSecondaryComboBoxes(speed, load, gauge);
            this.lockLoadCombo = false;
            this.lockSpeedCombo = false;
        }
    }//GEN-LAST:event_jComboBoxGaugeActionPerformed

    private void jComboBoxTiplocNameSourceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxTiplocNameSourceActionPerformed
        // Switching the name source also rebuilds the speed, load and gauge lists with nothing
        // fixed.
        updateSecondaryComboBoxes(null, null, null);
    }//GEN-LAST:event_jComboBoxTiplocNameSourceActionPerformed

    private void jButtonUseOriginalDataActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonUseOriginalDataActionPerformed
        int[] selRows = this.jTableTrainPath.getSelectedRows();
        // Fewer than two selected rows cannot bound a section. Single-interval selection
        // guarantees the first and last selected rows enclose every row in between.
        if (selRows.length < 2) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Srt.NoSelectionSpecified"),
                testi.getString("Srt.ErrorTitle"), 2);
            return;
        }
        int initialPosition = this.trainPathTM.getPassAtIthRow(
                this.jTableTrainPath.getSelectedRows()[0]);
        int finalPosition = this.trainPathTM.getPassAtIthRow(
                this.jTableTrainPath.getSelectedRows()[this.jTableTrainPath.getSelectedRows().length - 1]);
        // Both ends of the selection are mapped to pass numbers before the preview model restores
        // original values for that range.
        this.srtTM.restoreOriginalValuesForSelection(initialPosition, finalPosition);
        this.srtTM.fireTableDataChanged();
    }//GEN-LAST:event_jButtonUseOriginalDataActionPerformed

    private void jButtonSearchApplicableDataActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSearchApplicableDataActionPerformed
        runSRT(true);
    }//GEN-LAST:event_jButtonSearchApplicableDataActionPerformed

    private void jTableGraphBrowserMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableGraphBrowserMouseClicked
        // A single click only selects a row; the link is applied on a double click.
        if (evt.getClickCount() != 2) return;
        // (?) should print appropriate alert / error message?
        int pass = this.jTablePreview.getSelectedRow()+1;
        // pass is the preview row plus one, because preview row r shows pass r+1; with no preview
        // row selected it is 0. Nothing happens if the preview model does not accept a timing link
        // at that pass.
        if (!this.srtTM.isTimingLinkApplicableAtPass(pass, this.tipoCodice.getID()))
            return;
        // The view row is converted to a model row because the sorter may show rows in a different
        // order than graphTM stores them.
        TimingLinkData tl = this.graphTM.getTimingLinkAtRow(
                this.jTableGraphBrowser.convertRowIndexToModel(this.jTableGraphBrowser.getSelectedRow()));
        if (tl != null) {
            this.srtTM.useTimingLinkAtPass(tl, pass, tipoCodice.getID());
            this.srtTM.fireTableDataChanged();
            // attempts to select next row
            Integer next = this.srtTM.getNextNonInterpolatedPass(pass);
            // Selection moves to the next pass the preview model reports as not interpolated, at
            // row next-1. For example, applying at pass 4 with next equal to 6 selects row 5, and
            // the browser then lists links for pass 6.
            if (next != null) {
                this.jTablePreview.setRowSelectionInterval(next-1, next-1);
                updateFeasibleSRTsTable();
            }
        }
    }//GEN-LAST:event_jTableGraphBrowserMouseClicked

    
    /**
     * Updates graph browser with applicable timing links.
     */
    private void jTablePreviewMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTablePreviewMouseClicked
        // Both refreshes read the newly selected preview row, so the browser and the reroute combo
        // always describe the same pass.
        updateFeasibleSRTsTable();
        updateRerouting();
    }//GEN-LAST:event_jTablePreviewMouseClicked

    
    /**
     * Reroute current selection on alternative route. Overwrites
     * duplicate data.
     */
    private void jButtonRerouteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonRerouteActionPerformed
        TimingLinkData tld = null;
        // With nothing chosen in the reroute combo, tld stays null, and only the reroute list is
        // recomputed.
        if (this.jComboBoxRerouteOnLine.getSelectedIndex() != -1)
            tld = this.mapAlternativeRoutes.get(this.jComboBoxRerouteOnLine.getSelectedItem());
        if (tld != null) {
            // applies to following passes as well?
            int pass = this.jTablePreview.getSelectedRow()+1;
            // Applies the TimingLinkData that updateRerouting stored under the chosen line code to
            // the pass shown in the first selected preview row.
            this.srtTM.reroutePassOnLine(pass, tld, tipoCodice.getID());
            this.srtTM.fireTableDataChanged();
            // attempts to select next row
            Integer next = this.srtTM.getNextNonInterpolatedPass(pass);
            // Same advance-to-next-pass step as the graph browser double click: it selects row
            // next-1 and refreshes the browser for that pass.
            if (next != null) {
                this.jTablePreview.setRowSelectionInterval(next-1, next-1);
                updateFeasibleSRTsTable();
            }
        }
        // Runs last so the reroute combo reflects the row selected now, which may be the next pass
        // chosen just above.
        updateRerouting();
    }//GEN-LAST:event_jButtonRerouteActionPerformed

    
    /**
     * Invokes DB creator thread.
     */
    private void jButtonLoadDataActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonLoadDataActionPerformed
        // When deletion is requested the user must confirm first. Any dialog result other than the
        // accepted one returns before a file is chosen.
        if (this.jCheckBoxDeleteExistingData.isSelected()) {
            int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("Srt.ConfirmDeleteExistingData"),
                    testi.getString("Srt.Confirm"), 10);
            if (res != 11)
                return;
        }
        JFileChooser jfc = new JFileChooser();
        // The saved values under the SRT key remember the last import folder. The chooser starts
        // there only if that folder still exists, and any failure while reading it is ignored.
        Map<String, Object> valoriSalvati = this.trenoBase.getValoriSalvatiCrossDatabase("SRT");
        if (valoriSalvati.containsKey("ImportBplanFolder")) {
            try {
                File currDir = new File((String)valoriSalvati.get("ImportBplanFolder"));
                if (currDir.exists())
                    jfc.setCurrentDirectory(currDir);
            } catch (Exception ex) {
            }
        }
        // Restricts the chooser to names ending in .txt.gz and allows one file at a time.
        jfc.setFileFilter(new SimpleFilter(".txt.gz"));
        jfc.setMultiSelectionEnabled(false);
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The chosen file's parent folder is written back into the same map under the same
            // key, so the next chooser can start there.
            valoriSalvati.put("ImportBplanFolder",
                    jfc.getSelectedFile().getParent());
            // lauch loading thread
            setInCaricamento(testi.getString("Srt.ReadingTimingLinks"));
            setProgressoMassimo(100); // it's a percentage here!
            // Starts at 0 on the 0 to 100 scale that updateReadTimingLinks later reports against.
            setProgresso(0);
            // The thread receives this frame, the connector's data source, the chosen file and the
            // delete flag, with the flag read again here after the confirmation step.
            SRTDBCreatorThread thread = new SRTDBCreatorThread(
                    this, conn.getDataSource(), jfc.getSelectedFile(),
                    this.jCheckBoxDeleteExistingData.isSelected());
            thread.execute();
        }
    }//GEN-LAST:event_jButtonLoadDataActionPerformed

    
    /**
     * DB creation has been completed; deal with it
     * accordingly (either reload data, or just display
     * error message).
     */
    void dbCreationCompleted(boolean success) {
        // Called on both outcomes, before either dialog is shown.
        sblocca();
        if (success) {
            // On success, the traction filter is reset to Any and stationsMap is rebuilt, so the
            // filters no longer reflect the data that existed before the import.
            initializeData();
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("Srt.ImportCompleted"), testi.getString("Srt.Done"), 1);
        }
        else {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("Srt.ErrorText"), testi.getString("Srt.ErrorTitle"), 0);
        }
    }
    
    
    /**
     * Closes frame.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // The default close operation does nothing, so this handler has to dispose the window
        // itself. It closes the connection first.
        this.conn.closeConnection();
        dispose();
    }//GEN-LAST:event_formWindowClosing

    
    /**
     * Updates list of alternative routes to be used for rerouting.
     */
    private void updateRerouting() {
        // With no preview row selected, the combo is emptied and Reroute is disabled.
        if (this.jTablePreview.getSelectedRow() == -1) {
            this.jComboBoxRerouteOnLine.removeAllItems();
            this.jButtonReroute.setEnabled(false);
            return;
        }
        int pass = this.jTablePreview.getSelectedRow()+1;
        // The current timing link of the pass. When it is null, no search runs, the alternative
        // set stays empty and Reroute ends up disabled.
        TimingLinkData timingLink = this.srtTM.getTimingLinkAtPass(pass);
        Set<TimingLinkData> alternativeRoutes = new HashSet<TimingLinkData>();
        if (timingLink != null) {
            try {
                // nextStop skips over passes marked TRANSITO to the next pass of any other kind,
                // bounded by path size plus one. Example: with 6 passes, pass 2 selected, passes 3
                // and 4 TRANSITO and pass 5 not, nextStop becomes 5. If every later pass is
                // TRANSITO, it ends at 7.
                int nextStop = pass+1;
                while (nextStop <= this.io.getTreni().getPercorso(idTreno).size() &&
                        this.io.getTreni().getPercorso(idTreno).get(nextStop-1).tipoPassaggio == TipoPassaggio.TRANSITO) {
                    ++nextStop;
                }
                // The search is rerun for that segment using the material of the current link.
                // Only runs compatible with the current link contribute alternative lines.
                List<SRTMaterialRun> matRunList = this.calculator.calculateSRTFilters(
                    pass, nextStop, timingLink.getMaterial(),
                    (DisplayNameSource)this.jComboBoxTiplocNameSource.getSelectedItem(),
                    tipoCodice.getID(), getLineInitialTrims(), false);
                for (SRTMaterialRun matRun: matRunList) {
                    if (matRun.isLinkCompatible(timingLink))
                        alternativeRoutes.addAll(matRun.getAlternativeLines(this.io, idTreno, this.tipoCodice.getID(), timingLink));
                }
            }
            catch (MissingStationNameException missingEx) {
                // A missing station name yields no alternatives: the combo is cleared and Reroute
                // is disabled, with no message shown.
                this.jComboBoxRerouteOnLine.removeAllItems();
                this.jButtonReroute.setEnabled(false);
                return;
            }
        }
        // Keyed by line code, so each line code keeps one link, with a later duplicate replacing
        // an earlier one, and the codes come out sorted. The current link's own line is left out.
        this.mapAlternativeRoutes = new TreeMap<String,TimingLinkData>();
        for (TimingLinkData tld: alternativeRoutes) {
            if (!tld.getLineCode().equals(timingLink.getLineCode()))
                this.mapAlternativeRoutes.put(tld.getLineCode(), tld);
        }
        this.jComboBoxRerouteOnLine.removeAllItems();
        // Reroute is enabled only when at least one line other than the current one remains.
        if (this.mapAlternativeRoutes.isEmpty())
            this.jButtonReroute.setEnabled(false);
        else {
            for (String line: this.mapAlternativeRoutes.keySet())
                this.jComboBoxRerouteOnLine.addItem(line);
            this.jButtonReroute.setEnabled(true);
        }
    }
    
    
    /**
     * Search applicable feasible solutions for selection in
     * preview table and update corresponding table inside
     * 'select in preview' tab.
     */
    private void updateFeasibleSRTsTable() {
        // With no preview row selected, the browser keeps whatever it showed before.
        if (this.jTablePreview.getSelectedRow() == -1) return;
        int pass = this.jTablePreview.getSelectedRow()+1;
        // (?) should print appropriate alert / error message?
        if (!this.srtTM.isTimingLinkApplicableAtPass(pass, this.tipoCodice.getID()))
        {
            // When no timing link is applicable at the pass, the browser is emptied so it does not
            // keep showing links that belong to another row.
            this.graphTM.clear();
            this.graphTM.fireTableDataChanged();
            return;
        }
        // The material that the preview model requires for this pass narrows the search. Search,
        // by contrast, passes no material at all.
        SRTMaterial mat = this.srtTM.getMandatoryMaterialFromPass(pass);
        int nextStop = pass+1;
        // Same TRANSITO skip as updateRerouting: the segment runs from the pass to the next pass
        // that is not a pass-through, or to path size plus one.
        while (nextStop <= this.io.getTreni().getPercorso(idTreno).size() &&
                this.io.getTreni().getPercorso(idTreno).get(nextStop-1).tipoPassaggio == TipoPassaggio.TRANSITO) {
            ++nextStop;
        }
        try {
            List<SRTMaterialRun> matRunList = this.calculator.calculateSRTFilters(
                pass, nextStop, mat,
                (DisplayNameSource)this.jComboBoxTiplocNameSource.getSelectedItem(),
                tipoCodice.getID(), getLineInitialTrims(), false);
            List<TimingLinkData> tlDataList = new ArrayList<TimingLinkData>();
            // The links of every returned run, each traced back from its root, are concatenated
            // and replace the browser contents in a single call.
            for (SRTMaterialRun matRun: matRunList) {
                tlDataList.addAll(matRun.getTimingLinksFromRoot(
                    this.io, this.idTreno, tipoCodice.getID()));
            }
            this.graphTM.setTimingLinks(tlDataList);
            this.graphTM.fireTableDataChanged();
        }
        catch (Exception genericEx) {
            // Any failure, including a missing station name, only prints the stack trace. Because
            // setTimingLinks is never reached, the browser keeps its previous rows.
            genericEx.printStackTrace();
        }
    }
    
    
    /**
     * Attempt to calculate required SRTs. Requires that
     * at least two rows of the train path are selected.
     * @param loadFilters load available filters only
     */
    private void runSRT(boolean loadFilters) {
        // Fewer than two selected path rows stops here with an error dialog, before any station
        // check or calculator call.
        if (this.jTableTrainPath.getSelectedRows().length < 2) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Srt.NoPathSectionSelected"),
                    testi.getString("Srt.ErrorTitle"), 2);
            return;
        }
        // check missing station names
        List<String> missingStations = this.calculator.getMissingStationNamesForDisplayNameSource(
            tipoCodice.getID(), (DisplayNameSource)this.jComboBoxTiplocNameSource.getSelectedItem());
        if (!missingStations.isEmpty()) {
            String missingNames = "";
            int i = 0;
            // The warning lists at most 100 names, ten per line, and past that adds one note with
            // the remaining count. Example: 130 missing names produce ten lines of ten names, then
            // the note formatted with 30.
            for (String miss: missingStations) {
                if (i == 100) {
                    missingNames += "\n\n" + MessageFormat.format(testi.getString("Srt.MissingNamesOther"),
                            missingStations.size() - 100);
                    break;
                }
                // A comma goes before every name after the first, and a line break goes before
                // names 10, 20 and so on, counting from 0.
                missingNames += (missingNames.isEmpty() ? "" : ", ") +
                    (i % 10 == 0 && i > 0 ? "\n" : "") + miss;
                ++i;
            }
            int res = TrenoOptionPane.showConfirmDialog(this,
                MessageFormat.format(testi.getString("Srt.MissingNames"), missingNames),
                testi.getString("Srt.Warning"), 10);
            // The user decides whether to continue despite the missing names. Any result other
            // than the accepted one returns without calculating.
            if (res != 11)
                return;
        }
        // get parameters
        int firstPass = this.trainPathTM.getPassAtIthRow(this.jTableTrainPath.getSelectedRows()[0]);
        // Both ends of the selection are mapped to pass numbers; the path list is indexed by pass
        // minus one.
        int lastPass = this.trainPathTM.getPassAtIthRow(this.jTableTrainPath.getSelectedRows()[this.jTableTrainPath.getSelectedRows().length - 1]);
        DatiPercorsoLocalita dplStart = this.io.getTreni().getPercorso(idTreno).get(firstPass-1);
        DatiPercorsoLocalita dplEnd = this.io.getTreni().getPercorso(idTreno).get(lastPass-1);
        List<String> orderedStations = new ArrayList<String>();
        for (int i = firstPass; i <= lastPass; i++)
            orderedStations.add(this.io.getInfrastruttura().getNomeLocalita(
                    this.io.getTreni().getPercorso(idTreno).get(i-1).idLocalita,
                    this.tipoCodice.getID()));
        // material
        SRTMaterial mat = null;
        // A material is built only when at least one filter combo is off Any. With all four at
        // Any, mat stays null and null is what calculateSRT receives.
        if (this.jComboBoxTractionType.getSelectedIndex() != 0 ||
                this.jComboBoxSpeed.getSelectedIndex() != 0 ||
                this.jComboBoxLoad.getSelectedIndex() != 0 ||
                this.jComboBoxGauge.getSelectedIndex() != 0) {
            String selTracType = this.jComboBoxTractionType.getSelectedIndex() == 0 ?
                    null : (String)this.jComboBoxTractionType.getSelectedItem();
            Integer selSpeed = null;
            // A value that does not parse as an integer silently becomes null, the same as Any.
            try {
                selSpeed = this.jComboBoxSpeed.getSelectedIndex() == 0 ?
                    null : Integer.parseInt((String)this.jComboBoxSpeed.getSelectedItem());
            } catch (Exception ex) {}
            Integer selLoad = null;
            try {
                selLoad = this.jComboBoxLoad.getSelectedIndex() == 0 ?
                    null : Integer.parseInt((String)this.jComboBoxLoad.getSelectedItem());
            } catch (Exception ex) {}
            String selGauge = this.jComboBoxGauge.getSelectedIndex() == 0 ?
                    null : (String)this.jComboBoxGauge.getSelectedItem();
            // The constructor takes traction type, gauge, load and speed in that order, which
            // differs from the order of the combos on screen.
            mat = new SRTMaterial(selTracType, selGauge, selLoad, selSpeed);
        }
        // Read once, so every call below gets the same trims even if the text field changes
        // meanwhile.
        List<String> lineInitialTrims = getLineInitialTrims();
        // perform the attempt to calculate
        try {
            if (loadFilters) {
                // Search passes no material and keeps every feasible run. It then refills the
                // traction combo, and that refill in turn resets speed, load and gauge.
                this.srtFeasibleSolutions = this.calculator.calculateSRTFilters(
                    firstPass, lastPass, null,
                    (DisplayNameSource)this.jComboBoxTiplocNameSource.getSelectedItem(),
                    tipoCodice.getID(), lineInitialTrims, true);
                updateTractionTypesComboBox();
            }
            else {
                // Computes one solution for the pass range with the chosen material. A null result
                // only shows a warning and leaves the preview unchanged.
                SRTSolution solution = this.calculator.calculateSRT(
                    firstPass, lastPass, mat,
                    (DisplayNameSource)this.jComboBoxTiplocNameSource.getSelectedItem(),
                    tipoCodice.getID(), lineInitialTrims, true);
                if (solution == null) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("Srt.NoSolutionFound"),
                            testi.getString("Srt.Warning"), 4);
                }
                else {
                    // The solution is handed to the preview model together with the name source
                    // and the pass bounds, and the table is redrawn afterwards.
                    this.srtTM.updateSRT(
                        (DisplayNameSource)this.jComboBoxTiplocNameSource.getSelectedItem(),
                        tipoCodice.getID(), solution, firstPass, lastPass);
                    this.srtTM.fireTableDataChanged();
                }
            }
        }
        catch (MissingStationNameException missingEx) {
            // Reports the station named by the exception. This catch precedes the generic one,
            // which would otherwise take it.
            TrenoOptionPane.showMessageDialog(this,
                    MessageFormat.format(testi.getString("Srt.MissingStationName"), missingEx.getStationName()),
                    testi.getString("Srt.ErrorTitle"), 2);
        }
        catch (Exception genericEx) {
            // Any other failure shows a generic message and prints the stack trace.
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("Srt.CalculationFailed"), testi.getString("Srt.ErrorTitle"), 2);
            genericEx.printStackTrace();
        }
    }
    
    
    /**
     * Get line initials that should be trimmed
     * from line names.
     */
    private List<String> getLineInitialTrims() {
        List<String> initials = new ArrayList<String>();
        String txt = this.jTextFieldLineNameInitialsToIgnore.getText();
        if (txt.isEmpty()) return initials;
        // Splits on commas and trims each piece: the default U,D gives [U, D], and " U , D " gives
        // the same list. Empty text has already returned an empty list above.
        String[] initialsArray = txt.split(",");
        for (String initial: initialsArray)
            initials.add(initial.trim());
        return initials;
    }
    
    
    /**
     * Updates progress bar.
     */
    void updateReadTimingLinks(int pct) {
        // pct is on the 0 to 100 scale set in jButtonLoadDataActionPerformed. For example, 40
        // fills the bar to 40 and is formatted into the loaded-links message.
        setProgresso(pct);
        setMessaggio(MessageFormat.format(testi.getString("Srt.LoadedTimingLinks"), pct));
    }
    
    
    /**
     * Update message for loading.
     */
    void updateMessage(String messageCode) {
        // The argument is a bundle key, not display text. ResourceBundle.getString throws
        // MissingResourceException for an unknown key.
        setMessaggio(testi.getString(messageCode));
    }
    
}
