/*
 * Builds train delay groups and assigns delay distributions to them in one Swing window. The user
 * picks a simulation area, a date and an hour window, fills a list of train numbers, then confirms
 * it into a three-level tree: category folders, origin-destination or family groups, and train
 * leaves, where each leaf can carry a delay group ID from the groups table. Distributions live in
 * the manager table model, and two assignment table models, keyed 0 for on peak and 1 for off
 * peak, link them to pairs of train group and station group. The "real" combo entry computes
 * histograms from recorded running data read through DBConnector, binned to the step
 * arrotondamento and filtered by the date, weekday, threshold, tail and dwell parameters. Projects
 * are saved and loaded as .distr files through DistribuzioniXMLV2, distributions can be imported
 * or exported in several formats, and window settings persist in the shared "Distribuzioni2" map.
 */
package com.cymelia.ot.distribuzioni.ot;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ColorTableCellRenderer;
import com.cymelia.fondamentali.CustomListCellRenderer;
import com.cymelia.fondamentali.MiscUtils;
import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.distribuzioni.DBConnector;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeCellRenderer;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeMutableTreeNode;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeTransferHandler;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.IDatiTipoCodice;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeriesCollection;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.Iterator;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.tabelle.RXTable;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.ot.distribuzioni.DatiDistribuzione;
import com.cymelia.ot.distribuzioni.DistribuzioniUtils;
import java.util.Enumeration;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TimeInterval;
import java.awt.Rectangle;
import java.util.LinkedList;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.ot.DistribuzioniFile;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;
import javax.swing.JOptionPane;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import java.util.LinkedHashMap;

/**
 * Window class that also implements three interfaces; their overrides sit at the end of the class,
 * where four have empty bodies, close runs the window-closing handler and updateTrainsList
 * replaces the train list text.
 */
public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {

    /**
     * Default bin width for delay values, used to initialise arrotondamento; it is public and not
     * final, so it can be reassigned, and frames built afterwards start from the new value.
     */
    public static int ARROTONDAMENTO_DEFAULT = 30;

    /**
     * Bin width shared by every histogram step in the window: real data is rounded to its
     * multiples, bars and exported CSV keys sit at key plus half of it, and cuts test key plus it
     * against the end bound. It is restored from the saved "Step" value, replaced by the text
     * field on confirm and by the value read from a loaded file.
     */
    private int arrotondamento = ARROTONDAMENTO_DEFAULT;
    /**
     * Simulation areas keyed by area ID, read once from the database in the constructor; the
     * locality set of the selected area limits both the train search and the passages used for
     * real data.
     */
    private Map<Integer, AreaSimulazione> listaSetSim;

	/**
	 * Corrispondenze tra il nome del set di simulazione e il suo ID
	 */
	private TreeMap<String, Integer> corrispondenzeSetSim;
    /**
     * Tree model wrapping root; the tree view and its transfer handler work on nodes reachable
     * from it, and auto-grouping calls reload on it after changing delay groups.
     */
    private DefaultTreeModel defaultTreeModel;

    /**
     * The handlers treat level 1 as a category folder, level 2 as a group of trains and level 3 as
     * a train leaf, which is how the getLevel checks in the popup handlers choose their case.
     */
    private DistribuzioniTreeMutableTreeNode root;        // nodo radice dell'albero delle cartelle distribuzioni - gruppi treni
    private DistribuzioniTreeCellRenderer distribuzioniTreeCellRenderer;
    /**
     * Minimum dwell table fetched lazily by the first dwell cut that needs it and reused for the
     * rest of the frame's life.
     */
    private List<DatiTDSMinimo> datiTDSMinimi;

    /**
     * Its listaDatiGruppo list is the single source of delay groups: both assignment models
     * receive that same list object, and the auto-group, remove-empty and load paths edit it in
     * place.
     */
    private GruppiTreniTableModel gruppiTreniTM;             // table model dei gruppi di treni selezionati per distribuzione
    // contiene le corrispondenze tra treni presenti nel treeview e corrispondente DTM
    private Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> mapTreni;

    /**
     * Inverse of mapTreni, rebuilt with it on confirm and after a load; the real-data computation
     * walks its entries to find every train leaf carrying a given delay group, and empty-group
     * removal scans its keys.
     */
    private Map<DistribuzioniTreeMutableTreeNode, RenderableIDTreno> mapTreniInversa;    // ID dei treni dell'albero nei DistribuzioneTreeMutableTreeNode

    // tipocodice correntemente utilizzato
    private IDatiTipoCodice tipoCodice;

    // colori associati ai ritardi dei treni
    private Map<Integer, Color> delayColors;
    /**
     * Database access bound to the scenario's ID; it supplies the simulation areas and the
     * recorded running data per train passage.
     */
    private DBConnector con;

    /**
     * Station groups available for the current code type, and the subset the user has ticked.
     * Position i of the check box list matches index i of the available list, which is how a
     * toggle finds its group; the selected list is rebuilt from IDs on load but not when the code
     * type changes.
     */
    private List<DatiTipoDiLocalitaDistr> gruppiStazioneSelezionati, gruppiStazioneDisponibili;
    /**
     * Day offsets from the scenario start of the first and last recorded day; giornate writes them
     * and the database queries read them, so giornate must run before any passage is evaluated.
     */
    private int giornoInizioCircolato, giornoFineCircolato;

    /**
     * Series collection per chart panel; createChart registers it so updateHistogram can find the
     * collection behind a panel.
     */
    private Map<ChartPanel, XYSeriesCollection> seriesDatasetMap;
    /**
     * Bar dataset per chart panel, looked up by updateHistogram to decide whether a new bar
     * dataset has to be installed on the plot.
     */
    private Map<ChartPanel, XYBarDataset> datasetMap;

    /**
     * Table model of the defined distributions; combo item i+1 maps to its row i, because combo
     * item 0 is the real entry.
     */
    private DistributionsManagerTableModel managerTM;
    /**
     * Assignment table models keyed 0 for on peak and 1 for off peak; every lookup and loop in the
     * class relies on exactly these two keys.
     */
    private Map<Integer, AssignDistributionsTableModel> assignmentTMMap;

    /**
     * Model index of the last manager row shown in the histogram, or -1; used when the selection
     * is empty and reset after deletions because indices shift.
     */
    private int lastSelectedRow = -1;
    /**
     * Combo index restored after each rebuild; only the combo's action listener updates it, and
     * only outside a rebuild.
     */
    private int lastSelectedIndexInComboBox = 0;
    
    private boolean editing = false;              // true quando ha senso modificare la distribuzione selezionata
    
    private boolean rebuildingComboBox = false;   // true mentre la comboBox delle distribuzioni viene ricostruita
    /**
     * Previous colour used as reference by getRandomColor; while null, the distance checks compare
     * against an out-of-range sentinel.
     */
    private Color lastRandomColor = null;
    /**
     * Created on first use and seeded with the current time.
     */
    private Random random = null;
		
	/** Date modes and periods for calculating real distributions **/  
	private Date dateFrom = null;
    /**
     * Last day of recorded data considered; giornate turns dateFrom and dateTo into day offsets,
     * and both persist through the saved settings.
     */
    private Date dateTo = null;

	/*
	 * Parametri delle distribuzioni
	 */
	private Integer tailCut = null;
    /**
     * Seven weekday flags, indexed the way giornate computes the weekday of each day; null enables
     * every day.
     */
    private List<Boolean> weekdays = null;
    /**
     * Upper delay threshold handed to the data query; null becomes Integer.MAX_VALUE, meaning no
     * upper limit.
     */
    private Integer delayThrTop = null;
    /**
     * Lower delay threshold handed to the data query; null becomes Integer.MIN_VALUE.
     */
    private Integer delayThrBottom = null;
    /**
     * When Boolean.TRUE, real dwell values below the minimum dwell time are discarded; null or
     * false keeps them all.
     */
    private Boolean cutStopsMinTime = null;
    
    /**
     * saveData creates a new writer for every save, and completeSave requires it to be set.
     */
    private DistribuzioniXMLV2 distribuzioniXMLSave = null;    // salva le selezioni preliminari di un progetto o le distribuzioni generate
    /**
     * Last target of the train-format export; it is set even if writing later fails.
     */
    private File saveFileTreno = null;
    /**
     * Target of the project save and of the XML export; completeSave appends .distr to its path
     * when missing.
     */
    private File saveFileOT = null;
    /**
     * Target of the CSV export.
     */
    private File saveFileR = null;
    /**
     * Distributions handed to the cut frame; the edit and cut-all buttons replace its content, and
     * applyCut and the no-argument updateDistributionView read it.
     */
    private Set<Distribution> cuttingDistributions = new HashSet<>();
    
    /**
     * 1 completes a save, any other value generates real distributions; it is set before the
     * settings frame is shown.
     */
    private int completeOperation;    // operazione da completare quando si conferma il dialog di intestazione distribuzioni reali
    private int exportType;

    /**
     * Start hour and duration as integers, parsed when the train list is populated or read from a
     * loaded file, and written into the saved project.
     */
    private int oraInizio;
    private int durata;
    
    private ResourceBundle testi;       // testi relativi alla finestra attuale
    /**
     * Owner of the scenario data and the database connection used throughout.
     */
    private TrenoBase trenoBase;


	// Communication
	private InterfacciaOrario interfacciaOrario;
    /**
     * False until the constructor has filled every control; the code-type combo handler returns at
     * once while it is false, so item events fired while the combo is filled do nothing.
     */
    private boolean inizializzato;

    private DatePicker datePickerDataGruppiTreni;
    private JButton jButtonAddCopy;
    private JButton jButtonAddDistributionFromFile;
    private JButton jButtonAddNewDistribution;
    private JButton jButtonAssignDistribution;
    private JButton jButtonAssignDistributionOffPeak;
    private JButton jButtonAssignDistributionPeak;
    private JButton jButtonCarica;
    private JButton jButtonConfermaLista;
    private JButton jButtonCopyPeakToOffPeak;
    private JButton jButtonCopyPeakToOffPeak1;
    private JButton jButtonCutAllSelectedCustom;
    private JButton jButtonDeleteAllDistributions;
    private JButton jButtonDeleteAllOffPeak;
    private JButton jButtonDeleteAllOnPeak;
    private JButton jButtonDeleteSelectedDistributions;
    private JButton jButtonDeleteUnusedDistributions;
    private JButton jButtonEditSelectedDistribution;
    private JButton jButtonExportAllDistributions;
    private JButton jButtonExportSelectedDistributions;
    private JButton jButtonGenerateFromReal;
    private JButton jButtonGruppiAutomatici;
    private JButton jButtonGruppo;
    private JButton jButtonIndividuale;
    private JButton jButtonPopolaListaTreni;
    private JButton jButtonRemoveAssignments;
    private JButton jButtonReplaceWithFittedDistributions;
    private JButton jButtonRimuoviGruppiVuoti;
    private JButton jButtonSalva;
    private JComboBox<String> jComboBoxDistributions;
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabelAreeSim;
    private JLabel jLabelArrotondamento;
    private JLabel jLabelCostruttoreGruppiStazioni;
    private JLabel jLabelCostruttoreGruppiTreni;
    private JLabel jLabelFrom;
    private JLabel jLabelMediaVarianza;
    private JLabel jLabelOffPeakTitle;
    private JLabel jLabelOnPeakTitle;
    private JLabel jLabelParametriGruppi;
    private JLabel jLabelPickDistributionToAssign;
    private JLabel jLabelReferenceDate;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelTo;
    private JLabel jLabelTrainsList;
    private JList<JCheckBox> jListGruppiStazioni;
    private JList<String> jListSetSimulazione;
    private JMenuItem jMenuItemGruppa;
    private JMenuItem jMenuItemNuovoGruppo;
    private JMenuItem jMenuItemRinomina;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel3;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanelAssignDistributions;
    private JPanel jPanelAssignDistributionsButtons;
    private JPanel jPanelAssignDistributionsOffPeak;
    private JPanel jPanelAssignDistributionsOnPeak;
    private JPanel jPanelCreateDistributions;
    private JPanel jPanelDistrToAssign;
    private JPanel jPanelDistributionHistogram;
    private JPanel jPanelDistributions;
    private JPanel jPanelGruppiStazioni;
    private JPanel jPanelLargeCreateDistributions;
    private JPanel jPanelManageAddEditrButtons;
    private JPanel jPanelManageDeleteButtons;
    private JPanel jPanelManageExportButtons;
    private JPanel jPanelSelezioni;
    private JPanel jPanelSuddividiGruppi;
    private JPopupMenu jPopupMenu;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane10;
    private JScrollPane jScrollPane11;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane7;
    private JSeparator jSeparator2;
    private JSplitPane jSplitPaneAssignDistributions;
    private JSplitPane jSplitPaneCreateDistributions;
    private JSplitPane jSplitPaneDistributions;
    private JSplitPane jSplitPaneMain;
    private JTabbedPane jTabbedPaneDistributions;
    private JTable jTableAssignDistributionsOffPeak;
    private JTable jTableAssignDistributionsOnPeak;
    private JTable jTableDistributionsManager;
    private JTable jTableGruppiTreni;
    private JTextArea jTextAreaTreni;
    private JTextField jTextDurata;
    private JTextField jTextFieldArrotondamento;
    private JTextField jTextOraInizio;
    private JTree jTreeIniziale;

    /**
     * Construction order matters: the timetable interface and saved values come first, then texts
     * and station groups, then the table models that initComponents installs on the tables, then
     * the restore of saved values and list data, and only last the flag that lets the code-type
     * handler run.
     */
    public Distribuzioni(TrenoBase trenoBase) {
        this.trenoBase = trenoBase;
        con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
        inizializzato = false;
        seriesDatasetMap = new HashMap<ChartPanel, XYSeriesCollection>();
        datasetMap = new HashMap<ChartPanel, XYBarDataset>();
        oraInizio = 0;
        durata = 0;
        // Obtained from the factory for this frame and released through the same factory when the
        // window closes.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);

        // Creates the settings map on first use, so every later get of "Distribuzioni2" in this
        // class finds a map.
        if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2") == null) {
            TrenoMain.defaultData.salvataggi.put("Distribuzioni2", new HashMap<String, Object>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("Distribuzioni2");
        tipoCodice = null;
        // A missing key makes toString throw and a non-numeric value makes parseInt throw; either
        // exception is ignored and tipoCodice stays null, so the default code type below takes
        // over.
        try {
            int idTipoCodice = Integer.parseInt(valoriSalvati.get("TipoCodice").toString());
            for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (dtc.getID() == idTipoCodice) {
                    tipoCodice = dtc;
                    break;
                }
            }
        } catch (Exception e) {
        }
        if (tipoCodice == null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }

        // The bundle must exist and carry a version string equal to the program's; otherwise the
        // whole JVM exits.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.ot.distribuzioni.ot.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Available groups depend on the code type; a copy starts fully selected, so later toggles
        // change only the selected list.
        gruppiStazioneDisponibili = DatiTipoDiLocalitaDistr.getAll(interfacciaOrario, tipoCodice);
        gruppiStazioneSelezionati = new ArrayList<DatiTipoDiLocalitaDistr>(gruppiStazioneDisponibili);

        root = new DistribuzioniTreeMutableTreeNode(testi.getString("Distribuzioni.root"));
        defaultTreeModel = new DefaultTreeModel(root);

        // Listener built now but attached to the manager table's selection only at the end of the
        // constructor, once the table exists.
        TableSelectionHandler tsh = new TableSelectionHandler(this);

        managerTM = new DistributionsManagerTableModel(testi, this);
        // Both assignment models must exist before initComponents, which installs them on the two
        // tables; they start with no train groups and receive them through updateAssignTM.
        assignmentTMMap = new HashMap<Integer, AssignDistributionsTableModel>();
        // 0 = on peak, 1 = off peak
        assignmentTMMap.put(
                0,
                new AssignDistributionsTableModel(interfacciaOrario, new ArrayList<>(), gruppiStazioneDisponibili, testi, tipoCodice)
        );
        assignmentTMMap.put(
                1,
                new AssignDistributionsTableModel(interfacciaOrario, new ArrayList<>(), gruppiStazioneDisponibili, testi, tipoCodice)
        );

        // initComponents also calls createChart, which needs testi and seriesDatasetMap to be set
        // already.
        initComponents();

        // Each model receives its table's column model, which is possible only once the tables
        // exist.
        assignmentTMMap.get(0).setColumnModel(jTableAssignDistributionsOnPeak.getColumnModel());
        assignmentTMMap.get(1).setColumnModel(jTableAssignDistributionsOffPeak.getColumnModel());

        // Restores the date picker from the "Giornata" value, the same key the close handler
        // writes.
        MiscUtils.initializeDatePicker(trenoBase, datePickerDataGruppiTreni, valoriSalvati, "Giornata");
        // testi dei componenti
        setTitle(testi.getString("Distribuzioni.titolo"));
        jLabelAreeSim.setText(testi.getString("Distribuzioni.areeSim"));
        jLabelReferenceDate.setText(testi.getString("Distribuzioni.dataRiferimento"));
        jLabelFrom.setText(testi.getString("Distribuzioni.oraInizio"));
        jLabelTo.setText(testi.getString("Distribuzioni.durata"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));

        jButtonPopolaListaTreni.setText(testi.getString("Distribuzioni.popolaListaTreni"));
        jButtonConfermaLista.setText(testi.getString("Distribuzioni.usaListaTreni"));
        jButtonCarica.setText(testi.getString("Distribuzioni.carica"));
        jButtonSalva.setText(testi.getString("Distribuzioni.salva"));
        jButtonIndividuale.setText(testi.getString("Distribuzioni.individuale"));
        jButtonGruppo.setText(testi.getString("Distribuzioni.gruppo"));
        jButtonGruppiAutomatici.setText(testi.getString("Distribuzioni.creaGruppiAuto"));
        jButtonRimuoviGruppiVuoti.setText(testi.getString("Distribuzioni.rimuoviGruppiVuoti"));
        jTabbedPaneDistributions.setTitleAt(0, testi.getString("Distribuzioni.suddividiGruppi"));
        jTabbedPaneDistributions.setTitleAt(1, testi.getString("Distribuzioni.gestoreDistribuzioni"));
        jMenuItemNuovoGruppo.setVisible(false);
        jMenuItemNuovoGruppo.setText(testi.getString("Distribuzioni.nuovoGruppo"));
        jMenuItemRinomina.setText(testi.getString("Distribuzioni.rimomina"));
        jMenuItemGruppa.setText(testi.getString("Distribuzioni.gruppa"));
        jLabelParametriGruppi.setText(testi.getString("Distribuzioni.parametriGruppi"));

        jButtonAddNewDistribution.setText(testi.getString("ManagerDistribuzioni.NuovaDistribuzione"));
        jButtonAddDistributionFromFile.setText(testi.getString("ManagerDistribuzioni.NuovaDistribuzioneDaFile"));
        jButtonEditSelectedDistribution.setText(testi.getString("ManagerDistribuzioni.ModificaDistribuzione"));
        jButtonDeleteSelectedDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaDistribuzione"));
        jButtonDeleteAllDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaTutteDistribuzioni"));
        jButtonDeleteUnusedDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaDistribuzioniInutilizzate"));

        jButtonExportSelectedDistributions.setText(testi.getString("ManagerDistribuzioni.EspotaSelezionate"));
        jButtonExportAllDistributions.setText(testi.getString("ManagerDistribuzioni.EspotaTutte"));

        jLabelPickDistributionToAssign.setText(testi.getString("ManagerDistribuzioni.DistribuzioneDaAssegnare"));

        jButtonAssignDistribution.setText(testi.getString("ManagerDistribuzioni.Assegna"));
        jButtonAssignDistributionPeak.setText(testi.getString("ManagerDistribuzioni.AssegnaPeak"));
        jButtonAssignDistributionOffPeak.setText(testi.getString("ManagerDistribuzioni.AssegnaOffPeak"));
        jLabelOnPeakTitle.setText(testi.getString("ManagerDistribuzioni.OnPeak"));
        jLabelOffPeakTitle.setText(testi.getString("ManagerDistribuzioni.OffPeak"));
        jButtonDeleteAllOnPeak.setText(testi.getString("ManagerDistribuzioni.Clear"));
        jButtonDeleteAllOffPeak.setText(testi.getString("ManagerDistribuzioni.Clear"));

        jLabelTrainsList.setText(testi.getString("Distribuzioni.listaTreni"));
        jLabelCostruttoreGruppiStazioni.setText(testi.getString("Distribuzioni.costruttoreGruppiStazioni"));
        jLabelCostruttoreGruppiTreni.setText(testi.getString("Distribuzioni.costruttoreGruppiTreni"));

        // Item 0 is the real entry; getSelectedDistribution maps it to a fresh AUTO distribution
        // and shifts every other index down by one.
        jComboBoxDistributions.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));

        jLabelMediaVarianza.setText(testi.getString("Distribuzioni.NessunaDistribuzioneSelezionata"));
        jLabelArrotondamento.setText(testi.getString("Distribuzioni.step"));
        jButtonCutAllSelectedCustom.setText(testi.getString("TaglioDistribuzioni.tagliaTutte"));
        jButtonGenerateFromReal.setText(testi.getString("Distribuzioni.generaCustomDaReal"));
        jButtonRemoveAssignments.setText(testi.getString("Distribuzioni.rimuoviAssegnazioniSelezionate"));
        jButtonAddCopy.setText(testi.getString("Distribuzioni.aggiungiCopiaDistribuzione"));
        jButtonReplaceWithFittedDistributions.setText(testi.getString("ManagerDistribuzioni.sostituisciDistribuzioniConFit"));

        // vengono ripristinati i valori precedenti
        if (valoriSalvati.get("OraInizio") != null) {
            // Start and duration are saved as the field text, so toString is used here instead of
            // a cast.
            jTextOraInizio.setText(valoriSalvati.get("OraInizio").toString());
        }
        if (valoriSalvati.get("Durata") != null) {
            jTextDurata.setText(valoriSalvati.get("Durata").toString());
        }
        // parametri per il taglio dei tempi
        if (valoriSalvati.get("TaglioCode") != null) {
            try {
                // Each restore casts the stored object; a wrong type throws ClassCastException,
                // which is ignored and leaves the field at its default.
                tailCut = (Integer) valoriSalvati.get("TaglioCode");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("Weekdays") != null) {
            try {
                // The cast to List<Boolean> is unchecked, so only the List type itself is verified
                // here.
                weekdays = (List<Boolean>) valoriSalvati.get("Weekdays");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("CircolatoDa") != null) {
            try {
                dateFrom = (Date) valoriSalvati.get("CircolatoDa");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("CircolatoA") != null) {
            try {
                dateTo = (Date) valoriSalvati.get("CircolatoA");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("SogliaRitardoMax") != null) {
            try {
                delayThrTop = (Integer) valoriSalvati.get("SogliaRitardoMax");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("SogliaRitardoMin") != null) {
            try {
                delayThrBottom = (Integer) valoriSalvati.get("SogliaRitardoMin");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("TaglioFermate") != null) {
            try {
                cutStopsMinTime = (Boolean) valoriSalvati.get("TaglioFermate");
            } catch (Exception e) {
            }
        }
        if (valoriSalvati.get("Step") != null) {
            try {
                // A restored step replaces ARROTONDAMENTO_DEFAULT and is shown in the text field
                // just below.
                arrotondamento = (Integer) valoriSalvati.get("Step");
            } catch (Exception e) {
            }
        }
        jTextFieldArrotondamento.setText("" + arrotondamento);

        // Hands the saved map to SalvataggiFrame.carica; the close handler calls the matching
        // salva with the same map.
        SalvataggiFrame.carica(this, valoriSalvati);

        // One colour map is shared by the tree renderer and the groups table model, so both show
        // the same colour for a delay group.
        delayColors = new HashMap<Integer, Color>();
        distribuzioniTreeCellRenderer = new DistribuzioniTreeCellRenderer(delayColors);
        jTreeIniziale.setCellRenderer(distribuzioniTreeCellRenderer);

        gruppiTreniTM = new GruppiTreniTableModel(this, testi, delayColors);
        jTableGruppiTreni.setModel(gruppiTreniTM);
        jTableGruppiTreni.setDefaultRenderer(Color.class, new ColorTableCellRenderer(true));

        // Both maps start empty and are filled on confirm or load; these same instances go to the
        // transfer handler, so later code clears and refills them rather than replacing them.
        mapTreni = new HashMap<RenderableIDTreno, DistribuzioniTreeMutableTreeNode>();
        mapTreniInversa = new HashMap<DistribuzioniTreeMutableTreeNode, RenderableIDTreno>();

        // Area names are sorted for display; the case-insensitive map turns the selected name back
        // into an area ID, and two names differing only in case keep just the last area read.
        listaSetSim = con.leggiAreeSimulazione();
        ArrayList<String> temp = new ArrayList<String>();
        corrispondenzeSetSim = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        for (AreaSimulazione gas : listaSetSim.values()) {
            temp.add(gas.descrizione);
            corrispondenzeSetSim.put(gas.descrizione, gas.idArea);
        }
        Collections.sort(temp);
        jListSetSimulazione.removeAll();
        jListSetSimulazione.setListData(temp.toArray(new String[temp.size()]));

        // Tabs stay disabled until a train list is confirmed or a project is loaded.
        jTabbedPaneDistributions.setEnabled(false);

        // Caricamento tipi codice
        jComboBoxTipiCodice.removeAllItems();
        boolean found = false;
        // The combo is refilled with every code type and the current one is preselected; the item
        // events fired meanwhile are ignored because inizializzato is still false.
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            jComboBoxTipiCodice.addItem(dtc.getDescrizione());
            if (dtc.equals(tipoCodice)) {
                jComboBoxTipiCodice.setSelectedItem(dtc.getDescrizione());
                found = true;
            }
        }
        // caricamento informazioni assegnazione distribuzioni
        updateAssignTM();

        jTreeIniziale.setDragEnabled(true);
        // Drops can land on a node or between nodes; the transfer handler receives both train maps
        // together with the tree.
        jTreeIniziale.setDropMode(DropMode.ON_OR_INSERT);
        DistribuzioniTreeTransferHandler dtth = new DistribuzioniTreeTransferHandler(jTreeIniziale, interfacciaOrario, mapTreni, mapTreniInversa);
        jTreeIniziale.setTransferHandler(dtth);
        // Discontiguous selection lets the popup entries and the group buttons act on several
        // trains at once.
        jTreeIniziale.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        jListSetSimulazione.setCellRenderer(new CustomListCellRenderer());
        try {
            jListSetSimulazione.setSelectedIndex(0);
        } catch (Exception ex) {
            // nessun set di simulazione
        }
        // With the flag set, the handler is called directly with a null event, which it never
        // reads, to sync tipoCodice with the combo and build the station group check boxes.
        inizializzato = true;
        jComboBoxTipiCodiceItemStateChanged(null);
        jTableDistributionsManager.getSelectionModel().addListSelectionListener(tsh);
        // The sorter lets view order differ from model order, so the handlers convert view rows
        // with convertRowIndexToModel before reading the manager model.
        TableRowSorter<DistributionsManagerTableModel> trs = new TableRowSorter<DistributionsManagerTableModel>(managerTM);
        // le prime due colonne sono ordinate come stringhe
        trs.setComparator(0, String.CASE_INSENSITIVE_ORDER);
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
        jTableDistributionsManager.setRowSorter(trs);
        // Keeps the current position and sets the size to 800 by 700.
        setBounds(getLocation().x, getLocation().y, 800, 700);
    }

	/**
	 * Called by every check box listener; it does not receive the box that changed, so it relies
	 * on the list's selected index to identify the group.
	 */
	private void addRemoveSelectedStationsGroup(boolean select) {
		// Detect the selected index in the list box
		int selInd = jListGruppiStazioni.getSelectedIndex();
		// List index i maps to gruppiStazioneDisponibili index i, so a valid index runs from 0
		// to gruppiStazioneDisponibili.size() - 1; anything larger is ignored.
		if (selInd >= gruppiStazioneDisponibili.size())
			return;

		// No selected row gives -1, and nothing changes.
		if (selInd < 0)
			return;

		DatiTipoDiLocalitaDistr dtdld = gruppiStazioneDisponibili.get(selInd);
		
		// Adding appends without looking for the group first, and removing drops the first element
		// equal to it.
		if (select) { // adding the station
			gruppiStazioneSelezionati.add(dtdld);
		} else { 				// removing the station
			gruppiStazioneSelezionati.remove(dtdld);
		}
	}
	
	/**
	 * Called after the code type changes and after a load; each box starts ticked when its group
	 * is in the selected list and reports later toggles back to it.
	 */
	private void aggiornaListaGruppiStazioni() {
		// Here we have to fill the JList with a set of check boxes
		// taking the descriptions of the station groups in
		// gruppiStazioneDisponibili
		jListGruppiStazioni.removeAll();
		// Buffer
		ArrayList<JCheckBox> jcbList = new ArrayList<JCheckBox>();
		// Only the available groups get a check box, so list index i matches
		// gruppiStazioneDisponibili index i.
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioneDisponibili) {
			String desc;
			// The departure group is shown with a fixed text rather than its own description.
			if (dtdld.isPartenza()) {
				desc = testi.getString("Distribuzioni.stazionePartenza");
			} else {
				desc = dtdld.getDescrizione(tipoCodice);
			}

			// A missing description becomes an empty label.
			if (desc == null) {
				desc = "";
			}
			JCheckBox jcb = new JCheckBox(desc);
			// contains compares with equals, so a group ticked under another code type shows as
			// ticked only if it equals the new object.
			jcb.setSelected(gruppiStazioneSelezionati.contains(dtdld));
			jcb.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					// ItemEvent.SELECTED equals 1, so true means the box became ticked.
					addRemoveSelectedStationsGroup(e.getStateChange() == 1);
				}

			});
			jcbList.add(jcb);
		}
		jListGruppiStazioni.setListData(jcbList
				.toArray(new JCheckBox[jcbList.size()]));
	}

	/**
	 * Renames a group node inside the folder named gruppo.folder, matching the folder and the old
	 * group name exactly. Returns false when the new name already exists in that folder ignoring
	 * case, or when no node matches; the groups table model is not touched here.
	 */
	public boolean updateNomeGruppoTreni(DatiGruppoTreni gruppo, String nome) {
		// controllare se gruppo esiste già
		if (!verificaNomeGruppoTreniInCartellaDisponibile(gruppo.folder, nome))
			return false;

		// Scans every folder; several folders can share a name, and the first matching group node
		// found is renamed.
		ArrayList<DistribuzioniTreeMutableTreeNode> folders =
			DistribuzioniTreeMutableTreeNode.properCast(root.children());

		for (DistribuzioniTreeMutableTreeNode node : folders) {
			String nomeFolder =
				node.getUserObject() == null ? ""
						: node.getUserObject().toString();
			if (!nomeFolder.equals(gruppo.folder))
				continue;
			
			// Folder found! Loop over children
			ArrayList<DistribuzioniTreeMutableTreeNode> famiglie =
				DistribuzioniTreeMutableTreeNode.properCast(node.children());
			for (DistribuzioniTreeMutableTreeNode node2 : famiglie) {
				String nomeFamiglia =
					node2.getUserObject() == null ? ""
							: node2.getUserObject().toString();
				if (nomeFamiglia.equals(gruppo.nome)) {
					node2.setUserObject(nome);
					// updateUI makes the tree repaint its nodes after the user object change.
					jTreeIniziale.updateUI();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Renames the first folder whose name equals gruppo.folder; the new name must not match any
	 * folder ignoring case, so even a case-only change of the same folder is refused. Only the
	 * tree node changes.
	 */
	public boolean updateNomeCartellaTreni(DatiGruppoTreni gruppo, String nome) {
		// Verifica che il nome non sia già usato da un'altra cartella
		if (!verificaNomeCartellaDisponibile(nome))
			return false;

		// Cerca il folder per nome in cui si trova il gruppo passato
		ArrayList<DistribuzioniTreeMutableTreeNode> folders =
			DistribuzioniTreeMutableTreeNode.properCast(root.children());
		boolean done = false;

		for (DistribuzioniTreeMutableTreeNode node : folders) {
			String nomeFolder = node.getUserObject().toString();
			if (nomeFolder.equals(gruppo.folder)) {
				node.setUserObject(nome);
				done = true;
				break;
			}
		}
		if (!done)
			return false;

		jTreeIniziale.updateUI();
		return true;
	}

	/**
	 * True when no folder name equals nome ignoring case; "Regionale" blocks "regionale", for
	 * example.
	 */
	private boolean verificaNomeCartellaDisponibile(String nome) {
		ArrayList<DistribuzioniTreeMutableTreeNode> folders =
			DistribuzioniTreeMutableTreeNode.properCast(root.children());

		for (DistribuzioniTreeMutableTreeNode node : folders) {
			String nomeFolder = node.getUserObject().toString();
			if (nome.equalsIgnoreCase(nomeFolder))
				return false;
		}
		return true;
	}

	/**
	 * True when no group in the folder named nomeCartella has a name equal to nomeGruppo ignoring
	 * case; groups in other folders may reuse the name, and a missing folder means the name is
	 * free.
	 */
	private boolean
	verificaNomeGruppoTreniInCartellaDisponibile(String nomeCartella,
			String nomeGruppo) {
		ArrayList<DistribuzioniTreeMutableTreeNode> folders =
			DistribuzioniTreeMutableTreeNode.properCast(root.children());
		for (DistribuzioniTreeMutableTreeNode node : folders) {
			String nomeFolder =
				node.getUserObject() == null ? ""
						: node.getUserObject().toString();

			if (!nomeFolder.equals(nomeCartella))
				continue;

			ArrayList<DistribuzioniTreeMutableTreeNode> famiglie =
				DistribuzioniTreeMutableTreeNode.properCast(node.children());

			for (DistribuzioniTreeMutableTreeNode node2 : famiglie) {
				String nomeFamiglia =
					node2.getUserObject() == null ? ""
							: node2.getUserObject().toString();

				if (nomeFamiglia.equalsIgnoreCase(nomeGruppo))
					return false;
			}

		}
		return true; // Tutti gli step di verifica passati, ok!
	}
	
	/**
	 * Gives the table models a copy, so later toggles of the selected list reach them only at the
	 * next update.
	 */
	private List<DatiTipoDiLocalitaDistr> getGruppiStazioniSelezionati() {
		return new ArrayList<DatiTipoDiLocalitaDistr>(gruppiStazioneSelezionati);
	}
	
	/**
	 * Both tables receive the same train group list object, a separate copy of the selected
	 * station groups each, and the current code type; it runs on construction, when the
	 * distributions tab is shown and when the code type changes.
	 */
	private void updateAssignTM() {
		// There are two AssignmentTableModels: created on first call, updated afterwards
		if (assignmentTMMap == null) {
			assignmentTMMap = new HashMap<Integer,AssignDistributionsTableModel>();

			assignmentTMMap.put(0, new AssignDistributionsTableModel(
					interfacciaOrario, gruppiTreniTM.listaDatiGruppo,
					getGruppiStazioniSelezionati(),
					testi, tipoCodice));
			assignmentTMMap.put(1, new AssignDistributionsTableModel(
					interfacciaOrario, gruppiTreniTM.listaDatiGruppo,
					getGruppiStazioniSelezionati(),
					testi, tipoCodice));
		} else {
			// Here we update every time
			assignmentTMMap.get(0).updateGruppiTreni(
					gruppiTreniTM.listaDatiGruppo);
			assignmentTMMap.get(0).updateGruppiStazioni(
					getGruppiStazioniSelezionati());
			assignmentTMMap.get(0).updateTipoCodice(tipoCodice);
			
			assignmentTMMap.get(1).updateGruppiTreni(
					gruppiTreniTM.listaDatiGruppo);
			assignmentTMMap.get(1).updateGruppiStazioni(
					getGruppiStazioniSelezionati());
			assignmentTMMap.get(1).updateTipoCodice(tipoCodice);
		}
		
	}

	/**
	 * Rebuilds the combo as the real entry followed by the manager's names in model order, then
	 * restores the last chosen index.
	 */
	public void redefineDistributionsComboBox() {
		// Distribuzione reale, poi le distribuzioni del manager
		rebuildingComboBox = true;
		// While rebuildingComboBox is true, the action listener ignores the selection changes
		// fired by removeAllItems and addItem, so the remembered index survives the rebuild.
		jComboBoxDistributions.removeAllItems();
		jComboBoxDistributions.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));
		for (int j = 0; j < managerTM.getRowCount(); j++) {
			jComboBoxDistributions.addItem(managerTM.getIthName(j));
		}
		rebuildingComboBox = false;
		// An index past the new end throws IllegalArgumentException, which is ignored; the
		// selection then stays on the first item added. For example, with the index at 3 and only
		// one distribution left, the real entry stays selected.
		try {
			jComboBoxDistributions.setSelectedIndex(lastSelectedIndexInComboBox);
		} catch (Exception e) {
			// Indice non più valido: selezione invariata
		}
	}

	/**
	 * Shows the selected manager row in the histogram panel; with no selection it reuses
	 * lastSelectedRow, which is already a model index, and with -1 it does nothing.
	 */
	protected void updateManagerHistogram() {
		int i = jTableDistributionsManager.getSelectedRow();
		if (i == -1) {
			// Nessuna riga selezionata: usa l'ultima
			i = lastSelectedRow;
		} else {
			// Stored as a model index, so a later sort does not change which distribution
			// lastSelectedRow refers to.
			i = jTableDistributionsManager.convertRowIndexToModel(i);
			lastSelectedRow = i;
		}
		if (i >= 0) {
			Distribution d = managerTM.getIthDistribution(i);
			// A null distribution leaves the chart as it is.
			if (d == null)
				return;
			String name = managerTM.getIthName(i);
			updateHistogram((ChartPanel) jPanelDistributionHistogram, d.histogram, name);
		}
	}

	/** updateHistogram */
	protected void updateHistogram(ChartPanel cp,
			Map<Integer, Integer> histogram, String title) {
		// Replaces the chart's single series with bars built from a per-mille histogram, then sets
		// the title, the bar width and the mean and variance label; a null histogram leaves an
		// empty series and the "no distribution" text.
		JFreeChart jfreechart = cp.getChart();
		XYSeriesCollection seriesDataset = seriesDatasetMap.get(cp);
		XYBarDataset dataset = datasetMap.get(cp);
		// When no bar dataset is registered for this panel, a new series collection is wrapped in
		// an XYBarDataset and installed on the plot, and the range axis gets its label.
		if (dataset == null) {
			seriesDataset = new XYSeriesCollection();
			dataset = new XYBarDataset(seriesDataset, 1.0 / 3.0);

			XYPlot xyplot = jfreechart.getXYPlot();
			xyplot.getRangeAxis().setLabel(testi.getString("Distribuzioni.label"));
			xyplot.setDataset(dataset);
		}
		
		XYSeries serie = new XYSeries(testi.getString("Distribuzioni.didascalia"));

		if (histogram != null) {
			if (histogram != null) {
				// Values are per mille and total at most 1000; each bar sits at the bin centre key
				// + step/2 with height value/10 as a percent, and whatever remains of 1000 becomes
				// one extra bar.
				int percentuale = 1000;
				// Starts at minus the step, so an empty histogram puts its single 100% bar at 0.
				int ultimoValore = -arrotondamento;
				for (Iterator<Map.Entry<Integer, Integer>> iterator = histogram.entrySet()
				.iterator(); iterator.hasNext();) {
					Map.Entry<Integer, Integer> entry = iterator.next();
					serie.add(entry.getKey() + arrotondamento / 2.0, entry.getValue() / 10.0);
					percentuale -= entry.getValue();
					ultimoValore = entry.getKey();
				}
				// Example with step 30 and entries 0:400, 30:500: bars at 15 with 40.0 and at 45
				// with 50.0, then 100 remains, so a bar at 30 + 30 = 60 with 10.0. The last key is
				// taken in iteration order, so it is the largest key only when the map iterates
				// sorted.
				if (percentuale > 0) {
					// Remaining percentage goes after the last element
					serie.add(ultimoValore + arrotondamento, percentuale / 10.0);
				}
			}
		}
		// The old series is removed first, so each call shows exactly one series.
		seriesDataset.removeAllSeries();
		seriesDataset.addSeries(serie);
		jfreechart.setTitle(title);
		// Bar width is twice the step, in x-axis units.
		dataset.setBarWidth(arrotondamento * 2.0);
		
		updateMediaVarianzaLabel(histogram);
	}

	/**
	 * Mean and variance use bin centres key + step/2 weighted by the per-mille values divided by a
	 * fixed 1000, not by their actual sum. With step 30 and entries 0:500, 30:500 the centres are
	 * 15 and 45, the mean is 30 and the variance is (225 * 500 + 225 * 500) / 1000 = 225.
	 */
	private void updateMediaVarianzaLabel(Map<Integer, Integer> histogram) {
		// A null histogram shows the "no distribution selected" text and skips the computation.
		if (histogram==null) {
			jLabelMediaVarianza.setText(testi.getString("Distribuzioni.NessunaDistribuzioneSelezionata"));
			return;
		}
		double tot = 0;
		for (Integer key: histogram.keySet()) {
			tot += (key+arrotondamento/2.0) * histogram.get(key);
		}
		
		double media = tot / 1000.0;
		
		tot = 0;
		for (Integer key: histogram.keySet()) {
			tot += Math.pow(((key+arrotondamento/2.0) - media),2) * histogram.get(key);
		}
		double varianza = tot / 1000.0;
		jLabelMediaVarianza.setText(testi.getString("CostruzioneDistribuzioni.media")+": "+
				String.format("%.3f",media)+", "+
				testi.getString("CostruzioneDistribuzioni.varianza")+": "+
				String.format("%.3f",varianza));
	}

	// Builds the bar chart used for the distribution histograms
	private ChartPanel createChart() {
		XYSeriesCollection seriesDataset = new XYSeriesCollection();
		// The positional arguments turn off the date axis, the legend, tooltips and URLs; a
		// tooltip generator is then set on the renderer by hand.
		JFreeChart jfc = ChartFactory.createXYBarChart("", testi.getString("Distribuzioni.secondi"), false,
				testi.getString("Distribuzioni.treni"), seriesDataset,
				PlotOrientation.VERTICAL, false, false, false);

		jfc.setBackgroundPaint(Color.white);
		XYPlot xyplot = jfc.getXYPlot();
		XYItemRenderer itemRenderer = xyplot.getRenderer();
		StandardXYToolTipGenerator tooltipGenerator
		= new StandardXYToolTipGenerator(testi.getString("Distribuzioni.commentoBarra1Sec"), new DecimalFormat(),
				new DecimalFormat("0"));
		itemRenderer.setBaseToolTipGenerator(tooltipGenerator);
		
		// createXYBarChart installs an XYBarRenderer, so this cast holds; a margin of 0.5 narrows
		// each drawn bar.
		XYBarRenderer renderer = (XYBarRenderer) xyplot.getRenderer();
		renderer.setMargin(0.5);
		xyplot.setBackgroundPaint(Color.lightGray);
		xyplot.setRangeGridlinePaint(Color.white);
		
		ChartPanel cp = new ChartPanel(jfc);
		// Registers the series collection so updateHistogram can reach it through the panel.
		seriesDatasetMap.put(cp, seriesDataset);
		return cp;
	}

    /**
     * Builds the components of the form, lays them out and wires their event handlers.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Creates every control, then sets listeners and GroupLayout groups; the models it
        // installs, defaultTreeModel, managerTM and both assignment models, must already exist
        // when it runs.
        jPopupMenu = new JPopupMenu();
        jMenuItemNuovoGruppo = new JMenuItem();
        jMenuItemRinomina = new JMenuItem();
        jMenuItemGruppa = new JMenuItem();
        jTabbedPaneDistributions = new JTabbedPane();
        jPanelSuddividiGruppi = new JPanel();
        jPanelSelezioni = new JPanel();
        jScrollPane1 = new JScrollPane();
        jListSetSimulazione = new JList<String>();
        jLabelAreeSim = new JLabel();
        jLabelReferenceDate = new JLabel();
        jLabelFrom = new JLabel();
        jTextOraInizio = new JTextField();
        jTextDurata = new JTextField();
        jLabelTo = new JLabel();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<String>();
        jButtonPopolaListaTreni = new JButton();
        jButtonConfermaLista = new JButton();
        jSeparator2 = new JSeparator();
        jPanel10 = new JPanel();
        datePickerDataGruppiTreni = new DatePicker();
        jScrollPane2 = new JScrollPane();
        jTextAreaTreni = new JTextArea();
        jLabelTrainsList = new JLabel();
        jButtonSalva = new JButton();
        jButtonCarica = new JButton();
        jLabelParametriGruppi = new JLabel();
        jLabelArrotondamento = new JLabel();
        jTextFieldArrotondamento = new JTextField();
        jSplitPaneMain = new JSplitPane();
        jPanel3 = new JPanel();
        jLabelCostruttoreGruppiTreni = new JLabel();
        jPanel5 = new JPanel();
        jScrollPane4 = new JScrollPane();
        jTableGruppiTreni = new RXTable();
        jButtonRimuoviGruppiVuoti = new JButton();
        jButtonGruppiAutomatici = new JButton();
        jPanel6 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jTreeIniziale = new JTree();
        jButtonIndividuale = new JButton();
        jButtonGruppo = new JButton();
        jPanelGruppiStazioni = new JPanel();
        jLabelCostruttoreGruppiStazioni = new JLabel();
        jScrollPane5 = new JScrollPane();
        jListGruppiStazioni = new CheckBoxList();
        jPanelDistributions = new JPanel();
        jSplitPaneDistributions = new JSplitPane();
        jPanelLargeCreateDistributions = new JPanel();
        jSplitPaneCreateDistributions = new JSplitPane();
        jPanelCreateDistributions = new JPanel();
        jScrollPane7 = new JScrollPane();
        jTableDistributionsManager = new JTable();
        jPanelManageAddEditrButtons = new JPanel();
        jButtonAddNewDistribution = new JButton();
        jButtonAddDistributionFromFile = new JButton();
        jButtonEditSelectedDistribution = new JButton();
        jButtonAddCopy = new JButton();
        jPanelManageDeleteButtons = new JPanel();
        jButtonDeleteSelectedDistributions = new JButton();
        jButtonDeleteAllDistributions = new JButton();
        jButtonDeleteUnusedDistributions = new JButton();
        jPanelManageExportButtons = new JPanel();
        jButtonExportSelectedDistributions = new JButton();
        jButtonExportAllDistributions = new JButton();
        jPanel1 = new JPanel();
        jPanelDistributionHistogram = createChart();
        jLabelMediaVarianza = new JLabel();
        jPanelAssignDistributions = new JPanel();
        jSplitPaneAssignDistributions = new JSplitPane();
        jPanelAssignDistributionsOnPeak = new JPanel();
        jScrollPane10 = new JScrollPane();
        jTableAssignDistributionsOnPeak = new JTable();
        jLabelOnPeakTitle = new JLabel();
        jButtonCopyPeakToOffPeak = new JButton();
        jButtonDeleteAllOnPeak = new JButton();
        jPanelAssignDistributionsOffPeak = new JPanel();
        jLabelOffPeakTitle = new JLabel();
        jButtonCopyPeakToOffPeak1 = new JButton();
        jButtonDeleteAllOffPeak = new JButton();
        jScrollPane11 = new JScrollPane();
        jTableAssignDistributionsOffPeak = new JTable();
        jButtonCutAllSelectedCustom = new JButton();
        jButtonGenerateFromReal = new JButton();
        jButtonRemoveAssignments = new JButton();
        jPanelDistrToAssign = new JPanel();
        jLabelPickDistributionToAssign = new JLabel();
        jComboBoxDistributions = new JComboBox<>();
        jPanelAssignDistributionsButtons = new JPanel();
        jButtonAssignDistributionPeak = new JButton();
        jButtonAssignDistribution = new JButton();
        jButtonAssignDistributionOffPeak = new JButton();
        jButtonReplaceWithFittedDistributions = new JButton();

        // Popup entries shown on right click in the tree: new group, which the constructor hides,
        // rename, and merge of delay group IDs.
        jMenuItemNuovoGruppo.setText("jMenu nuovo gruppo");
        jMenuItemNuovoGruppo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemNuovoGruppoActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemNuovoGruppo);

        jMenuItemRinomina.setText("jMenuItem1");
        jMenuItemRinomina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRinominaActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemRinomina);

        jMenuItemGruppa.setText("jMenuItem1");
        jMenuItemGruppa.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemGruppaActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemGruppa);

        // Closing the window does nothing by itself; the listener added next runs
        // formWindowClosing, which saves settings, releases the timetable interface and disposes.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setMinimumSize(new Dimension(956, 826));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jListSetSimulazione.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jListSetSimulazione);

        jLabelAreeSim.setText("jLabelAreeSim");

        jLabelReferenceDate.setText("jLabelReferenceDate");

        jLabelFrom.setText("jLabelFrom");

        jLabelTo.setText("jLabelTo");

        jLabelTipoCodice.setText("jLabel5");

        // Placeholder items, replaced by the real code types in the constructor.
        jComboBoxTipiCodice.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // The handler returns at once until inizializzato is set.
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jButtonPopolaListaTreni.setText("jButtonTrainList");
        jButtonPopolaListaTreni.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPopolaListaTreniActionPerformed(evt);
            }
        });

        jButtonConfermaLista.setText("jButtonConfermaLista");
        jButtonConfermaLista.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonConfermaListaActionPerformed(evt);
            }
        });

        jPanel10.setLayout(new GridLayout(1, 0));

        jScrollPane2.setBorder(BorderFactory.createEtchedBorder());

        jTextAreaTreni.setColumns(20);
        jTextAreaTreni.setFont(new Font("Tahoma", 0, 11));
        jTextAreaTreni.setLineWrap(true);
        jTextAreaTreni.setRows(1);
        jTextAreaTreni.setWrapStyleWord(true);
        jTextAreaTreni.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jScrollPane2.setViewportView(jTextAreaTreni);

        jLabelTrainsList.setText("trains list");

        jButtonSalva.setText("jButtonSalva");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonCarica.setText("jButtonCarica");
        jButtonCarica.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCaricaActionPerformed(evt);
            }
        });

        jLabelParametriGruppi.setText("train groups parameters");

        jLabelArrotondamento.setText("step (locked after confirm)");

        jTextFieldArrotondamento.setText("30");

        // The GroupLayout code from here on only places controls, with sizes and gaps; it holds no
        // behaviour.
        GroupLayout jPanelSelezioniLayout = new GroupLayout(jPanelSelezioni);
        jPanelSelezioni.setLayout(jPanelSelezioniLayout);
        jPanelSelezioniLayout.setHorizontalGroup(
                jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel10, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanelSelezioniLayout.createSequentialGroup()
                                .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jButtonConfermaLista, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jScrollPane1)
                                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addContainerGap()
                                                .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(jButtonSalva)
                                                                .addGap(27, 27, 27).addComponent(jButtonCarica).addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addGroup(jPanelSelezioniLayout
                                                                .createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabelTipoCodice)
                                                                .addComponent(jLabelFrom, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE).addComponent(jLabelTo)
                                                                .addComponent(jLabelReferenceDate, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(jComboBoxTipiCodice, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addComponent(jTextDurata).addComponent(jTextOraInizio)
                                                                        .addComponent(datePickerDataGruppiTreni, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                                        .addComponent(jSeparator2).addComponent(jButtonPopolaListaTreni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane2)
                                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabelAreeSim).addComponent(jLabelParametriGruppi).addComponent(jLabelTrainsList))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addGap(3, 3, 3))
                        .addGroup(jPanelSelezioniLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jLabelArrotondamento).addGap(15, 15, 15)
                                .addComponent(jTextFieldArrotondamento, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelSelezioniLayout.setVerticalGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanelSelezioniLayout.createSequentialGroup().addComponent(jLabelAreeSim).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5).addComponent(jLabelParametriGruppi)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelTipoCodice))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanelSelezioniLayout.createSequentialGroup().addComponent(jLabelReferenceDate, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                                        .addGap(10, 10, 10)
                                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabelFrom).addComponent(jTextOraInizio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addComponent(datePickerDataGruppiTreni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextDurata, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabelTo))
                        .addGap(10, 10, 10).addComponent(jButtonPopolaListaTreni).addGap(10, 10, 10)
                        .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(10, 10, 10)
                        .addComponent(jLabelTrainsList).addGap(8, 8, 8).addComponent(jScrollPane2).addGap(8, 8, 8)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelArrotondamento).addComponent(jTextFieldArrotondamento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(10, 10, 10).addComponent(jButtonConfermaLista)
                        .addGap(15, 15, 15)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonSalva).addComponent(jButtonCarica))
                        .addGap(1, 1, 1).addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 0)));


        jSplitPaneMain.setDividerLocation(580);
        jSplitPaneMain.setLastDividerLocation(470);

        jPanel3.setPreferredSize(new Dimension(0, 0));

        jLabelCostruttoreGruppiTreni.setText("train groups");

        jScrollPane4.setBorder(BorderFactory.createEtchedBorder());

        // The groups table stays disabled until a train list is confirmed or a project is loaded.
        jTableGruppiTreni.setEnabled(false);
        jTableGruppiTreni.setMinimumSize(new Dimension(200, 200));
        jTableGruppiTreni.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableGruppiTreniMouseClicked(evt);
            }
        });
        jScrollPane4.setViewportView(jTableGruppiTreni);

        jButtonRimuoviGruppiVuoti.setText("jBRGVuoti");
        jButtonRimuoviGruppiVuoti.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRimuoviGruppiVuotiActionPerformed(evt);
            }
        });

        jButtonGruppiAutomatici.setText("jBGAuto");
        jButtonGruppiAutomatici.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGruppiAutomaticiActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
                jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel5Layout.createSequentialGroup().addContainerGap(63, Short.MAX_VALUE).addComponent(jButtonGruppiAutomatici)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonRimuoviGruppiVuoti)
                                .addContainerGap(63, Short.MAX_VALUE))
                        .addGroup(jPanel5Layout.createSequentialGroup().addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE).addGap(5, 5, 5)));
        jPanel5Layout.setVerticalGroup(
                jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup().addGap(5, 5, 5).addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE)
                                .addGap(10, 10, 10)
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonGruppiAutomatici).addComponent(jButtonRimuoviGruppiVuoti))
                                .addGap(10, 10, 10)));

        jScrollPane3.setBorder(BorderFactory.createEtchedBorder());

        jTreeIniziale.setModel(defaultTreeModel);
        jTreeIniziale.setMinimumSize(new Dimension(200, 200));
        // Right click opens the popup menu; other clicks are left to the tree's own handling.
        jTreeIniziale.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTreeInizialeMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jTreeIniziale);

        jButtonIndividuale.setText("jBIndividuale");
        jButtonIndividuale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonIndividualeActionPerformed(evt);
            }
        });

        jButtonGruppo.setText("jBGruppo");
        jButtonGruppo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGruppoActionPerformed(evt);
            }
        });

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel6Layout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane3, GroupLayout.Alignment.TRAILING)
                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel6Layout.createSequentialGroup().addGap(0, 48, Short.MAX_VALUE)
                                                .addComponent(jButtonIndividuale).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonGruppo).addGap(0, 48, Short.MAX_VALUE)))
                                .addGap(5, 5, 5)));
        jPanel6Layout.setVerticalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel6Layout.createSequentialGroup().addGap(5, 5, 5).addComponent(jScrollPane3).addGap(10, 10, 10)
                                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonIndividuale).addComponent(jButtonGruppo))
                                .addGap(10, 10, 10)));

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createSequentialGroup().addGap(5, 5, 5).addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(5, 5, 5).addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addGroup(jPanel3Layout.createSequentialGroup().addGap(10, 10, 10).addComponent(jLabelCostruttoreGruppiTreni)))
                                .addGap(5, 5, 5)));
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup().addGap(10, 10, 10).addComponent(jLabelCostruttoreGruppiTreni)
                                .addGap(5, 5, 5).addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))));

        jSplitPaneMain.setLeftComponent(jPanel3);

        jLabelCostruttoreGruppiStazioni.setText("station groups");

        jListGruppiStazioni.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        jScrollPane5.setViewportView(jListGruppiStazioni);

        GroupLayout jPanelGruppiStazioniLayout = new GroupLayout(jPanelGruppiStazioni);
        jPanelGruppiStazioni.setLayout(jPanelGruppiStazioniLayout);
        jPanelGruppiStazioniLayout.setHorizontalGroup(
                jPanelGruppiStazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup().addGap(10, 10, 10)
                                .addGroup(jPanelGruppiStazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup()
                                                .addComponent(jLabelCostruttoreGruppiStazioni).addContainerGap(98, Short.MAX_VALUE))
                                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup().addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                                .addGap(10, 10, 10)))));
        jPanelGruppiStazioniLayout.setVerticalGroup(
                jPanelGruppiStazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup().addGap(10, 10, 10).addComponent(jLabelCostruttoreGruppiStazioni).addGap(10, 10, 10)
                                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 610, Short.MAX_VALUE).addGap(44, 44, 44)));

        jSplitPaneMain.setRightComponent(jPanelGruppiStazioni);

        GroupLayout jPanelSuddividiGruppiLayout = new GroupLayout(jPanelSuddividiGruppi);
        jPanelSuddividiGruppi.setLayout(jPanelSuddividiGruppiLayout);
        jPanelSuddividiGruppiLayout.setHorizontalGroup(
                jPanelSuddividiGruppiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelSuddividiGruppiLayout.createSequentialGroup().addGap(8, 8, 8)
                                .addComponent(jPanelSelezioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jSplitPaneMain, GroupLayout.DEFAULT_SIZE, 763, Short.MAX_VALUE)
                                .addContainerGap()));
        jPanelSuddividiGruppiLayout.setVerticalGroup(
                jPanelSuddividiGruppiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelSuddividiGruppiLayout.createSequentialGroup().addGap(6, 6, 6)
                                .addGroup(jPanelSuddividiGruppiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelSuddividiGruppiLayout.createSequentialGroup().addComponent(jSplitPaneMain).addContainerGap())
                                        .addGroup(jPanelSuddividiGruppiLayout.createSequentialGroup()
                                                .addComponent(jPanelSelezioni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(20, 20, 20)))));

        jTabbedPaneDistributions.addTab("tabSuddividiGruppi", jPanelSuddividiGruppi);

        // The distributions tab starts disabled; its componentShown listener refreshes the
        // assignment tables each time the tab becomes visible.
        jPanelDistributions.setEnabled(false);
        jPanelDistributions.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                jPanelDistributionsComponentShown(evt);
            }
        });

        jSplitPaneDistributions.setDividerLocation(300);
        jSplitPaneDistributions.setOrientation(JSplitPane.VERTICAL_SPLIT);

        jPanelLargeCreateDistributions.setBorder(BorderFactory.createEtchedBorder());

        jSplitPaneCreateDistributions.setDividerLocation(510);

        jPanelCreateDistributions.setBorder(BorderFactory.createEtchedBorder());

        // Multiple-interval selection lets delete, copy, edit and export act on several manager
        // rows at once.
        jTableDistributionsManager.setModel(managerTM);
        jTableDistributionsManager.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane7.setViewportView(jTableDistributionsManager);

        jButtonAddNewDistribution.setText("add new");
        jButtonAddNewDistribution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddNewDistributionActionPerformed(evt);
            }
        });

        jButtonAddDistributionFromFile.setText("add from file");
        jButtonAddDistributionFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddDistributionFromFileActionPerformed(evt);
            }
        });

        jButtonEditSelectedDistribution.setText("edit selected");
        jButtonEditSelectedDistribution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEditSelectedDistributionActionPerformed(evt);
            }
        });

        jButtonAddCopy.setText("add copy");
        jButtonAddCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddCopyActionPerformed(evt);
            }
        });

        GroupLayout jPanelManageAddEditrButtonsLayout = new GroupLayout(jPanelManageAddEditrButtons);
        jPanelManageAddEditrButtons.setLayout(jPanelManageAddEditrButtonsLayout);
        jPanelManageAddEditrButtonsLayout.setHorizontalGroup(
                jPanelManageAddEditrButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelManageAddEditrButtonsLayout.createSequentialGroup().addContainerGap(68, Short.MAX_VALUE).addComponent(jButtonAddNewDistribution)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonAddDistributionFromFile)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonAddCopy)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonEditSelectedDistribution).addContainerGap(68, Short.MAX_VALUE)));
        jPanelManageAddEditrButtonsLayout.setVerticalGroup(
                jPanelManageAddEditrButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelManageAddEditrButtonsLayout.createSequentialGroup().addGap(1, 1, 1)
                                .addGroup(jPanelManageAddEditrButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonAddNewDistribution).addComponent(jButtonEditSelectedDistribution)
                                        .addComponent(jButtonAddDistributionFromFile).addComponent(jButtonAddCopy))
                                .addGap(1, 1, 1)));

        jButtonDeleteSelectedDistributions.setText("delete selected");
        jButtonDeleteSelectedDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteSelectedDistributionsActionPerformed(evt);
            }
        });

        jButtonDeleteAllDistributions.setText("delete all");
        jButtonDeleteAllDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteAllDistributionsActionPerformed(evt);
            }
        });

        jButtonDeleteUnusedDistributions.setText("delete unused");
        jButtonDeleteUnusedDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteUnusedDistributionsActionPerformed(evt);
            }
        });

        GroupLayout jPanelManageDeleteButtonsLayout = new GroupLayout(jPanelManageDeleteButtons);
        jPanelManageDeleteButtons.setLayout(jPanelManageDeleteButtonsLayout);
        jPanelManageDeleteButtonsLayout.setHorizontalGroup(
                jPanelManageDeleteButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelManageDeleteButtonsLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jButtonDeleteSelectedDistributions).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonDeleteAllDistributions).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonDeleteUnusedDistributions).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelManageDeleteButtonsLayout.setVerticalGroup(
                jPanelManageDeleteButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelManageDeleteButtonsLayout.createSequentialGroup().addGap(1, 1, 1)
                                .addGroup(jPanelManageDeleteButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelManageDeleteButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jButtonDeleteSelectedDistributions).addComponent(jButtonDeleteAllDistributions))
                        .addComponent(jButtonDeleteUnusedDistributions))
                                .addGap(1, 1, 1)));

        jButtonExportSelectedDistributions.setText("export selected");
        jButtonExportSelectedDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportSelectedDistributionsActionPerformed(evt);
            }
        });

        jButtonExportAllDistributions.setText("export all");
        jButtonExportAllDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportAllDistributionsActionPerformed(evt);
            }
        });

        GroupLayout jPanelManageExportButtonsLayout = new GroupLayout(jPanelManageExportButtons);
        jPanelManageExportButtons.setLayout(jPanelManageExportButtonsLayout);
        jPanelManageExportButtonsLayout.setHorizontalGroup(
                jPanelManageExportButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelManageExportButtonsLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jButtonExportSelectedDistributions).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonExportAllDistributions).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelManageExportButtonsLayout.setVerticalGroup(
                jPanelManageExportButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelManageExportButtonsLayout.createSequentialGroup().addGap(1, 1, 1)
                                .addGroup(jPanelManageExportButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonExportSelectedDistributions).addComponent(jButtonExportAllDistributions))
                                .addGap(1, 1, 1)));

        GroupLayout jPanelCreateDistributionsLayout = new GroupLayout(jPanelCreateDistributions);
        jPanelCreateDistributions.setLayout(jPanelCreateDistributionsLayout);
        jPanelCreateDistributionsLayout.setHorizontalGroup(
                jPanelCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanelCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup().addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 495, Short.MAX_VALUE)
                                                .addGap(5, 5, 5))
                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelCreateDistributionsLayout.createSequentialGroup()
                                                .addComponent(jPanelManageAddEditrButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()))
                                )
                        .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup().addComponent(jPanelManageDeleteButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
                        .addComponent(jPanelManageExportButtons, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        jPanelCreateDistributionsLayout.setVerticalGroup(
                jPanelCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelCreateDistributionsLayout.createSequentialGroup().addGap(5, 5, 5).addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
                                .addGap(5, 5, 5).addComponent(jPanelManageAddEditrButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2)
                                .addComponent(jPanelManageDeleteButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2)
                                .addComponent(jPanelManageExportButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(5, 5, 5)));

        jSplitPaneCreateDistributions.setLeftComponent(jPanelCreateDistributions);

        jPanelDistributionHistogram.setBackground(new Color(255, 255, 255));
        jPanelDistributionHistogram.setBorder(BorderFactory.createEtchedBorder());
        jPanelDistributionHistogram.setMinimumSize(new Dimension(200, 50));

        GroupLayout jPanelDistributionHistogramLayout = new GroupLayout(jPanelDistributionHistogram);
        jPanelDistributionHistogram.setLayout(jPanelDistributionHistogramLayout);
        jPanelDistributionHistogramLayout.setHorizontalGroup(
                jPanelDistributionHistogramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE));
        jPanelDistributionHistogramLayout.setVerticalGroup(
                jPanelDistributionHistogramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 255, Short.MAX_VALUE));

        jLabelMediaVarianza.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelMediaVarianza.setText("average variance");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelDistributionHistogram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap(217, Short.MAX_VALUE).addComponent(jLabelMediaVarianza)
                                .addContainerGap(217, Short.MAX_VALUE)));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup().addComponent(jPanelDistributionHistogram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(5, 5, 5)
                                .addComponent(jLabelMediaVarianza).addGap(5, 5, 5)));

        jSplitPaneCreateDistributions.setRightComponent(jPanel1);

        GroupLayout jPanelLargeCreateDistributionsLayout = new GroupLayout(jPanelLargeCreateDistributions);
        jPanelLargeCreateDistributions.setLayout(jPanelLargeCreateDistributionsLayout);
        jPanelLargeCreateDistributionsLayout.setHorizontalGroup(
                jPanelLargeCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelLargeCreateDistributionsLayout.createSequentialGroup().addGap(5, 5, 5)
                        .addComponent(jSplitPaneCreateDistributions).addGap(5, 5, 5)));
        jPanelLargeCreateDistributionsLayout.setVerticalGroup(
                jPanelLargeCreateDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelLargeCreateDistributionsLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addComponent(jSplitPaneCreateDistributions).addGap(5, 5, 5)));

        jSplitPaneDistributions.setLeftComponent(jPanelLargeCreateDistributions);

        jPanelAssignDistributions.setBorder(BorderFactory.createEtchedBorder());

        jSplitPaneAssignDistributions.setDividerLocation(510);

        jPanelAssignDistributionsOnPeak.setBorder(BorderFactory.createEtchedBorder());

        // The on-peak table shows assignment model 0 with header reordering disabled; mouse clicks
        // and key releases both run the same navigation handler.
        jTableAssignDistributionsOnPeak.setModel(assignmentTMMap.get(0));
        jTableAssignDistributionsOnPeak.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTableAssignDistributionsOnPeak.getTableHeader().setReorderingAllowed(false); //ferma il trascinamento della testata per riordino
        jTableAssignDistributionsOnPeak.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableAssignDistributionsOnPeakMouseClicked(evt);
            }
        });
        jTableAssignDistributionsOnPeak.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jTableAssignDistributionsOnPeakKeyReleased(evt);
            }
        });
        jScrollPane10.setViewportView(jTableAssignDistributionsOnPeak);

        jLabelOnPeakTitle.setText("on peak");

        jButtonCopyPeakToOffPeak.setText("->");
        jButtonCopyPeakToOffPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyPeakToOffPeakActionPerformed(evt);
            }
        });

        jButtonDeleteAllOnPeak.setText("clear");
        jButtonDeleteAllOnPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteAllOnPeakActionPerformed(evt);
            }
        });

        GroupLayout jPanelAssignDistributionsOnPeakLayout = new GroupLayout(jPanelAssignDistributionsOnPeak);
        jPanelAssignDistributionsOnPeak.setLayout(jPanelAssignDistributionsOnPeakLayout);
        jPanelAssignDistributionsOnPeakLayout.setHorizontalGroup(
                jPanelAssignDistributionsOnPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsOnPeakLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanelAssignDistributionsOnPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelAssignDistributionsOnPeakLayout.createSequentialGroup().addComponent(jButtonDeleteAllOnPeak)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jLabelOnPeakTitle).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jButtonCopyPeakToOffPeak))
                                        .addComponent(jScrollPane10, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE))
                                .addContainerGap()));
        jPanelAssignDistributionsOnPeakLayout.setVerticalGroup(
                jPanelAssignDistributionsOnPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsOnPeakLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanelAssignDistributionsOnPeakLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelOnPeakTitle).addComponent(jButtonDeleteAllOnPeak).addComponent(jButtonCopyPeakToOffPeak))
                                .addGap(5, 5, 5).addComponent(jScrollPane10, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE).addGap(5, 5, 5)));

        jSplitPaneAssignDistributions.setLeftComponent(jPanelAssignDistributionsOnPeak);

        jPanelAssignDistributionsOffPeak.setBorder(BorderFactory.createEtchedBorder());

        jLabelOffPeakTitle.setText("off peak");

        jButtonCopyPeakToOffPeak1.setText("<-");
        jButtonCopyPeakToOffPeak1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyPeakToOffPeak1ActionPerformed(evt);
            }
        });

        jButtonDeleteAllOffPeak.setText("clear");
        jButtonDeleteAllOffPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteAllOffPeakActionPerformed(evt);
            }
        });

        // The off-peak table shows assignment model 1 and is wired the same way as the on-peak
        // one.
        jTableAssignDistributionsOffPeak.setModel(assignmentTMMap.get(1));
        jTableAssignDistributionsOffPeak.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTableAssignDistributionsOffPeak.getTableHeader().setReorderingAllowed(false); //ferma il trascinamento della testata per riordino
        jTableAssignDistributionsOffPeak.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableAssignDistributionsOffPeakMouseClicked(evt);
            }
        });
        jTableAssignDistributionsOffPeak.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jTableAssignDistributionsOffPeakKeyReleased(evt);
            }
        });
        jScrollPane11.setViewportView(jTableAssignDistributionsOffPeak);

        GroupLayout jPanelAssignDistributionsOffPeakLayout = new GroupLayout(jPanelAssignDistributionsOffPeak);
        jPanelAssignDistributionsOffPeak.setLayout(jPanelAssignDistributionsOffPeakLayout);
        jPanelAssignDistributionsOffPeakLayout.setHorizontalGroup(
                jPanelAssignDistributionsOffPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsOffPeakLayout.createSequentialGroup().addGap(8, 8, 8).addComponent(jButtonCopyPeakToOffPeak1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jLabelOffPeakTitle)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonDeleteAllOffPeak).addGap(8, 8, 8))
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsOffPeakLayout.createSequentialGroup().addContainerGap()
                                .addComponent(jScrollPane11, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE).addGap(5, 5, 5)));
        jPanelAssignDistributionsOffPeakLayout.setVerticalGroup(
                jPanelAssignDistributionsOffPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsOffPeakLayout.createSequentialGroup().addGap(5, 5, 5)
                                .addGroup(jPanelAssignDistributionsOffPeakLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jButtonDeleteAllOffPeak).addGroup(jPanelAssignDistributionsOffPeakLayout
                                        .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonCopyPeakToOffPeak1).addComponent(jLabelOffPeakTitle)))
                                .addGap(5, 5, 5).addComponent(jScrollPane11, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE).addGap(5, 5, 5)));

        jSplitPaneAssignDistributions.setRightComponent(jPanelAssignDistributionsOffPeak);

        jButtonCutAllSelectedCustom.setText("cut all selected custom distributions");
        jButtonCutAllSelectedCustom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCutAllSelectedCustomActionPerformed(evt);
            }
        });

        jButtonGenerateFromReal.setText("generate custom from real");
        jButtonGenerateFromReal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGenerateFromRealActionPerformed(evt);
            }
        });

        jButtonRemoveAssignments.setText("remove selected assignments");
        jButtonRemoveAssignments.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRemoveAssignmentsActionPerformed(evt);
            }
        });

        jLabelPickDistributionToAssign.setText("distribution to assign:");

        // Records the combo index on every selection change outside a rebuild.
        jComboBoxDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxDistributionsActionPerformed(evt);
            }
        });

        GroupLayout jPanelDistrToAssignLayout = new GroupLayout(jPanelDistrToAssign);
        jPanelDistrToAssign.setLayout(jPanelDistrToAssignLayout);
        jPanelDistrToAssignLayout.setHorizontalGroup(
                jPanelDistrToAssignLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelDistrToAssignLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelPickDistributionToAssign).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jComboBoxDistributions, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelDistrToAssignLayout.setVerticalGroup(
                jPanelDistrToAssignLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelDistrToAssignLayout.createSequentialGroup().addGap(1, 1, 1)
                        .addGroup(jPanelDistrToAssignLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jComboBoxDistributions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelPickDistributionToAssign))
                        .addGap(1, 1, 1)));

        jButtonAssignDistributionPeak.setText("assign to peak");
        jButtonAssignDistributionPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAssignDistributionPeakActionPerformed(evt);
            }
        });

        jButtonAssignDistribution.setText("assign to both");
        jButtonAssignDistribution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAssignDistributionActionPerformed(evt);
            }
        });

        jButtonAssignDistributionOffPeak.setText("assign to off peak");
        jButtonAssignDistributionOffPeak.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAssignDistributionOffPeakActionPerformed(evt);
            }
        });

        GroupLayout jPanelAssignDistributionsButtonsLayout = new GroupLayout(jPanelAssignDistributionsButtons);
        jPanelAssignDistributionsButtons.setLayout(jPanelAssignDistributionsButtonsLayout);
        jPanelAssignDistributionsButtonsLayout.setHorizontalGroup(
                jPanelAssignDistributionsButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsButtonsLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonAssignDistributionPeak)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonAssignDistribution)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonAssignDistributionOffPeak).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelAssignDistributionsButtonsLayout.setVerticalGroup(
                jPanelAssignDistributionsButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsButtonsLayout.createSequentialGroup().addGap(1, 1, 1)
                                .addGroup(jPanelAssignDistributionsButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jButtonAssignDistributionOffPeak, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(jPanelAssignDistributionsButtonsLayout
                                                .createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonAssignDistribution).addComponent(jButtonAssignDistributionPeak)))
                                .addGap(1, 1, 1)));

        jButtonReplaceWithFittedDistributions.setText("fit replace");
        jButtonReplaceWithFittedDistributions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonReplaceWithFittedDistributionsActionPerformed(evt);
            }
        });

        GroupLayout jPanelAssignDistributionsLayout = new GroupLayout(jPanelAssignDistributions);
        jPanelAssignDistributions.setLayout(jPanelAssignDistributionsLayout);
        jPanelAssignDistributionsLayout.setHorizontalGroup(jPanelAssignDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsLayout.createSequentialGroup().addGap(5, 5, 5).addComponent(jSplitPaneAssignDistributions).addGap(5, 5, 5))
                .addGroup(jPanelAssignDistributionsLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonGenerateFromReal)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonCutAllSelectedCustom).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonRemoveAssignments).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonReplaceWithFittedDistributions).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsLayout.createSequentialGroup().addContainerGap().addComponent(jPanelDistrToAssign, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                .addGroup(jPanelAssignDistributionsLayout.createSequentialGroup().addContainerGap().addComponent(jPanelAssignDistributionsButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap()));
        jPanelAssignDistributionsLayout.setVerticalGroup(
                jPanelAssignDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsLayout.createSequentialGroup().addGap(5, 5, 5).addComponent(jPanelDistrToAssign, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(3, 3, 3)
                                .addComponent(jPanelAssignDistributionsButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(8, 8, 8).addComponent(jSplitPaneAssignDistributions).addGap(9, 9, 9)
                                .addGroup(jPanelAssignDistributionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonCutAllSelectedCustom).addComponent(jButtonGenerateFromReal).addComponent(jButtonRemoveAssignments)
                                        .addComponent(jButtonReplaceWithFittedDistributions))
                                .addGap(4, 4, 4)));

        jSplitPaneDistributions.setRightComponent(jPanelAssignDistributions);

        GroupLayout jPanelDistributionsLayout = new GroupLayout(jPanelDistributions);
        jPanelDistributions.setLayout(jPanelDistributionsLayout);
        jPanelDistributionsLayout.setHorizontalGroup(
                jPanelDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelDistributionsLayout.createSequentialGroup().addGap(10, 10, 10).addComponent(jSplitPaneDistributions)
                        .addGap(10, 10, 10)));
        jPanelDistributionsLayout
                .setVerticalGroup(jPanelDistributionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelDistributionsLayout.createSequentialGroup().addGap(10, 10, 10)
                                .addComponent(jSplitPaneDistributions).addGap(10, 10, 10)));

        jTabbedPaneDistributions.addTab("tabDistributions", jPanelDistributions);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(jTabbedPaneDistributions).addGap(0, 0, 0)));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jTabbedPaneDistributions));

        // pack sizes the frame from the layouts; the constructor sets its final size afterwards.
        pack();
    }

    /**
     * Moves the selected nodes out of the tree, gathers every train below them and puts fresh
     * train nodes into a new group, named by the user, inside the folder of the reference group.
     * The constructor hides the menu item that runs this.
     */
    private void jMenuItemNuovoGruppoActionPerformed(ActionEvent evt)
    {
        // trovo i nodi selezionati dall'albero
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();

        // se treePaths è valorizzato posso continuare
        if(treePaths != null)
        {
            DistribuzioniTreeMutableTreeNode bestParent = null;   // il gruppo di riferimento per il nuovo gruppo

            // foglie da aggiungere al nuovo gruppo
            HashSet<DistribuzioniTreeMutableTreeNode> dmtnLeafSet = new HashSet<>();

            // set di nodi non foglia, espansi in seguito fino alle foglie
            HashSet<DistribuzioniTreeMutableTreeNode> dmtnSet = new HashSet<>();

            // The reference group is the parent of the last selected train or the last selected
            // group; selecting only folders leaves it null, and then no new group is created
            // although the selected nodes are still detached.
            for (int i = 0; i < treePaths.length; i++)
            {
                TreePath treePath = treePaths[i];
                DistribuzioniTreeMutableTreeNode dmtn = (DistribuzioniTreeMutableTreeNode) treePath.getLastPathComponent();
                DistribuzioniTreeMutableTreeNode dmtnParent = (DistribuzioniTreeMutableTreeNode) dmtn.getParent();

                // per un treno il gruppo di riferimento è il suo padre
                if(dmtn.getLevel() == 3)
                    bestParent = dmtnParent;

                // per un gruppo il gruppo di riferimento è il nodo stesso
                if(dmtn.getLevel() == 2)
                    bestParent = dmtn;

                // il nodo viene eliminato dal padre, poi è aggiunto al set delle foglie se è una foglia, al set dei nodi da espandere altrimenti
                dmtnParent.remove(dmtn);

                if(dmtn.isLeaf()) dmtnLeafSet.add(dmtn);
                else dmtnSet.add(dmtn);
            }

            // espande i nodi non foglia fino a raccogliere tutte le foglie
            while(!dmtnSet.isEmpty())
            {
                // Takes any node from the worklist and removes it, so each node is expanded once;
                // children of detached nodes remain reachable through them.
                Iterator<DistribuzioniTreeMutableTreeNode> iDMTN = dmtnSet.iterator();
                DistribuzioniTreeMutableTreeNode dmtn = iDMTN.next();
                iDMTN.remove();

                if(dmtn.isLeaf())
                    dmtnLeafSet.add(dmtn);
                else
                {
                    // aggiungo i figli al set di nodi da controllare
                    Enumeration e = dmtn.children();
                    while(e.hasMoreElements())
                    {
                        DistribuzioniTreeMutableTreeNode newDmtn = (DistribuzioniTreeMutableTreeNode) e.nextElement();
                        dmtnSet.add(newDmtn);
                    }
                }
            }

            // se ci sono treni e un gruppo di riferimento creo il nuovo gruppo
            if(!dmtnLeafSet.isEmpty() && bestParent != null)
            {
                // The name field starts with the reference group's name, and the entered value
                // becomes the new node's user object as returned.
                String s = TrenoOptionPane.showInputDialog(
                        this,
                        testi.getString("Distribuzioni.nomeGruppoTreni"),
                        bestParent.getUserObject());
                DistribuzioniTreeMutableTreeNode dmtnR = new DistribuzioniTreeMutableTreeNode(s);

                // il nuovo gruppo va nella cartella che contiene il gruppo di riferimento
                DistribuzioniTreeMutableTreeNode dmtnParent = (DistribuzioniTreeMutableTreeNode) bestParent.getParent();
                dmtnParent.add(dmtnR);

                Iterator<DistribuzioniTreeMutableTreeNode> iDMTN = dmtnLeafSet.iterator();
                while(iDMTN.hasNext())
                {
                    // Collected nodes without an entry in mapTreniInversa add nothing; the others
                    // give a new leaf labelled with the train number of their mapped ID.
                    RenderableIDTreno idTreno = mapTreniInversa.get(iDMTN.next());
                    if(idTreno != null)
                    {
                        DistribuzioniTreeMutableTreeNode dmtn = new DistribuzioniTreeMutableTreeNode(idTreno.getNumeroTreno(interfacciaOrario));
                        dmtnR.add(dmtn);
                    }
                }
            }

            // Sorts the whole tree and refreshes the view even when no group was created.
            DistribuzioniUtils.orderBranch(root);
            DistribuzioniUtils.refreshJTree(jTreeIniziale);
        }
    }

    /**
     * Renames the first selected node whose level is below 3, checking the new name against its
     * siblings by level and keeping the groups table in step.
     */
    private void jMenuItemRinominaActionPerformed(ActionEvent evt)
    {
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();

        if(treePaths != null && treePaths.length > 0)
        {
            // si considera solo il primo path selezionato
            int i = 0;
            TreePath treePath = null;
            // treePath is set in the first iteration, so the loop runs once and only the first
            // selected path is considered.
            while(i < treePaths.length && treePath == null)
            {
                treePath = treePaths[i];
                DistribuzioniTreeMutableTreeNode dmtn = (DistribuzioniTreeMutableTreeNode) treePath.getLastPathComponent();

                // solo cartelle e gruppi di treni si possono rinominare
                if(dmtn.getLevel() < 3)
                {

                    // Level 0, the root, also passes the check and is renamed without any name
                    // test.
                    String nomeCorrente = dmtn.getUserObject().toString();
                    String s = TrenoOptionPane.showInputDialog(this, "Nome gruppo treni?", nomeCorrente);

                    // A null answer leaves the node unchanged.
                    if(s != null)
                    {
                        // livello 1: cartella
                        if(dmtn.getLevel() == 1)
                        {
                            // se il nome non è disponibile non rinomina
                            if (!verificaNomeCartellaDisponibile(s))
                                return;

                            // Renames the folder in the groups table entries too, so table and
                            // tree agree.
                            gruppiTreniTM.aggiornaNomeCartellaTableModelGruppiTreni(nomeCorrente, s);
                        }
                        else
                        if(dmtn.getLevel() == 2)
                        {
                            // livello 2: gruppo di treni, nella cartella che lo contiene
                            String nomeCartella = ((DistribuzioniTreeMutableTreeNode)dmtn.getParent()).getUserObject().toString();

                            // An unavailable name ends the handler without any message.
                            if(!verificaNomeGruppoTreniInCartellaDisponibile(nomeCartella, s))
                                return;

                            gruppiTreniTM.aggiornaNomeGruppoTableModelGruppiTreni(nomeCartella, nomeCorrente, s);
                        }

                        // The node's user object changes only after the checks and the table
                        // update.
                        dmtn.setUserObject(s);

                        DistribuzioniUtils.orderBranch(root);
                        DistribuzioniUtils.refreshJTree(jTreeIniziale);
                    }

                }
            }                
        }
    }

    /**
     * Persists the window settings into "Distribuzioni2" under the keys the constructor reads,
     * then closes the frame, releases the timetable interface and disposes. close() calls it with
     * a null event, which is never read.
     */
    private void formWindowClosing(WindowEvent evt)
    {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("Distribuzioni2");
        
        SalvataggiFrame.salva(this, valoriSalvati);   
        
        valoriSalvati.put("Giornata", datePickerDataGruppiTreni.getDate());
        // Start and duration are stored as raw text, which the constructor restores through
        // toString.
        valoriSalvati.put("OraInizio", jTextOraInizio.getText());
        valoriSalvati.put("Durata", jTextDurata.getText());
        // The step is stored as an Integer, matching the cast used on restore.
        valoriSalvati.put("Step", arrotondamento);
        
        valoriSalvati.put("TaglioCode", tailCut);
        valoriSalvati.put("Weekdays", weekdays);
        
        valoriSalvati.put("CircolatoDa", dateFrom);
        valoriSalvati.put("CircolatoA", dateTo);
        
        valoriSalvati.put("SogliaRitardoMax", delayThrTop);
        valoriSalvati.put("SogliaRitardoMin", delayThrBottom);        
        
        valoriSalvati.put("TaglioFermate", cutStopsMinTime);
        
        super.closeTrenoFrame();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Gives all selected trains the same delay group when exactly one distinct group is found
     * among them.
     */
    private void jMenuItemGruppaActionPerformed(ActionEvent evt)
    {
        // trovo i nodi selezionati dall'albero
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();

        // se treePaths è valorizzato posso continuare
        if(treePaths != null && treePaths.length > 0)
        {
            // un set per non processare più di uno stesso treno
            HashSet<DistribuzioniTreeMutableTreeNode> sdmtn = new HashSet<>();

            // gruppi di ritardo già assegnati ai treni selezionati:
            // si assegna a tutti solo se ne è stato trovato uno solo
            HashSet<Integer> distribuzioniTrovate = new HashSet<>();

            for (int i = 0; i < treePaths.length; i++)
            {
                TreePath treePath = treePaths[i];
                DistribuzioniTreeMutableTreeNode dmtn = (DistribuzioniTreeMutableTreeNode) treePath.getLastPathComponent();

                if(dmtn.getLevel() == 3)
                {
                    // Trains without a group add nothing to the set of groups but are still
                    // collected.
                    Integer distr = dmtn.getDelayGroupID();
                    if(distr != null)
                        distribuzioniTrovate.add(distr);
                    sdmtn.add(dmtn);
                }
            }

            // Examples: trains in groups 5, none and 5 give {5}, so all three get 5; groups 5 and
            // 7 give two IDs and nothing changes; no grouped train gives an empty set and nothing
            // changes.
            if(distribuzioniTrovate.size() == 1)
            {
                int idDistr = distribuzioniTrovate.iterator().next();
                for(DistribuzioniTreeMutableTreeNode dmtn : sdmtn)
                    dmtn.setDelayGroupId(idDistr);
            }

            DistribuzioniUtils.orderBranch(root);

            DistribuzioniUtils.refreshJTree(jTreeIniziale);
        }
    }

    /**
     * Runs each time the distributions tab becomes visible, so the assignment tables pick up group
     * and station changes made on the first tab.
     */
    private void jPanelDistributionsComponentShown(ComponentEvent evt)
    {
        // aggiorna le tabelle di assegnazione
        updateAssignTM();  
    }
    
    /**
     * Permette di modificare i parametri circa la scelta delle date di circolazione, il TailClipping e il ritardo,
     * prima di salvare i valori di assegnazione delle distribuzioni tra Peak e Off-Peak.
     * 
     */
    private void updateParametersIfNecessary()
    {
        // A Distribution named "AUTO" is the probe that collects the cells assigned to the real
        // entry; the boolean is true for the on-peak table and false for the off-peak one.
        Distribution ad = new Distribution("AUTO");        
        
        List<Assignment> autoAssignments = new ArrayList<>();
        autoAssignments.addAll( assignmentTMMap.get(0).getDistributionAssignments(ad, true) );
        autoAssignments.addAll( assignmentTMMap.get(1).getDistributionAssignments(ad, false) );
        
        // Without real assignments no parameters are needed and the project is written at once.
        if (autoAssignments.isEmpty()) {
            completeSave();
            return;
        }
        
        // Marks the pending step as a save; setRealDistributionParameters stores the chosen values
        // and then calls completeOperation, which reads this mark.
        completeOperation = 1;

        RealDistributionsSettingsFrame settingsFrame = new RealDistributionsSettingsFrame(this, trenoBase);
        // The settings frame opens with the current values, which start from the saved settings.
        settingsFrame.setParameters(dateFrom, dateTo, tailCut, weekdays, delayThrTop, delayThrBottom, cutStopsMinTime);

        // This window stays disabled while the settings frame is open.
        setEnabled(false);
        settingsFrame.setVisible(true);     // poi il comando di salvataggio sarà invocato da RealDistributionsSettingsFrame

    }
    
    /**
     * Comando che completa l'operazione assegnata al RealDistributionsSettingsFrame (salva oppure genera le reali).
     * 
     */
    private void completeOperation()
    {
        // Any value other than 1 runs real generation.
        if (completeOperation == 1)
            completeSave();
        else
            completeRealDistributionsGeneration();
    }
    
    /**
     * Writes the whole project through the writer created by saveData; distribuzioniXMLSave and
     * saveFileOT must already be set.
     */
    private void completeSave()
    {
        // getAssignmentsMap reads recorded data again for every real assignment, so the saved real
        // distributions reflect the parameters set just before.
        distribuzioniXMLSave.scriviAssegnazioneDistribuzioni(
                interfacciaOrario,
                root,
                gruppiTreniTM.listaDatiGruppo, 
                gruppiStazioneSelezionati, jListSetSimulazione.getSelectedValue(),
                getAssignmentsMap(),
                tipoCodice.getDescrizione(),
                datePickerDataGruppiTreni.getDate(),
                arrotondamento, oraInizio, durata);
        
        String fs = saveFileOT.getAbsolutePath();
        // The .distr extension is appended when missing, so "proj" becomes "proj.distr"; the file
        // is written as UTF-8.
        if(!fs.endsWith(".distr"))
            fs += ".distr";

        distribuzioniXMLSave.salva(fs, "utf-8");

        TrenoOptionPane.showConfirmDialog(
                this, 
                testi.getString("ManagerDistribuzioni.ConfermaSalvataggio"), 
                testi.getString("ManagerDistribuzioni.Conferma"), 11);
    }
    
    
    /**
     * Computes a histogram for every real assignment, adds the resulting distributions to the
     * manager and attaches each assignment to its distribution in the table chosen by its peak
     * flag.
     */
    private void completeRealDistributionsGeneration()
    {
        Distribution ad = new Distribution("AUTO");        
        
        List<Assignment> autoAssignments = new ArrayList<>();
        autoAssignments.addAll( assignmentTMMap.get(0).getDistributionAssignments(ad, true) );
        autoAssignments.addAll( assignmentTMMap.get(1).getDistributionAssignments(ad, false) );
        
        Map<Distribution, List<Assignment>> autoMap = getAutomaticAssignments(autoAssignments);
        
        // The returned list is used below as the set of distributions to skip.
        List<Distribution> nonAddedDistrList = managerTM.addDistributions(autoMap.keySet(), true);        
        
        // aggiunge tutti i dati
        for (Distribution d : autoMap.keySet())
        {
            // salta le distribuzioni non aggiunte al manager, tranne quelle vuote
            if (nonAddedDistrList.contains(d) && d.type != DistributionType.EMPTY)
                continue;
            
            // Skipped distributions drop their assignments, except EMPTY ones, whose assignments
            // are attached anyway.
            List<Assignment> aList = autoMap.get(d);
            
            if (aList != null)
                for (Assignment a : aList)
                    assignmentTMMap.get(a.peak? 0 : 1).addAssignment(a, d);
        }           
        
        // Both tables are refreshed once, after all assignments are attached.
        assignmentTMMap.get(0).fireTableDataChanged();
        assignmentTMMap.get(1).fireTableDataChanged();
    }

    /**
     * Passes the combo's distribution to the off-peak model; with no selection nothing happens.
     */
    private void jButtonAssignDistributionOffPeakActionPerformed(ActionEvent evt)
    {
        Distribution d = this.getSelectedDistribution();
        if (d == null)
            return;
        
        assignmentTMMap.get(1).assignDistribution(d);
    }

    /**
     * Same as the off-peak button, for model 0.
     */
    private void jButtonAssignDistributionPeakActionPerformed(ActionEvent evt)
    {
        Distribution d = this.getSelectedDistribution();
        if (d == null)
            return;
        
        assignmentTMMap.get(0).assignDistribution(d);
    }

    /**
     * Passes the same distribution object to both models.
     */
    private void jButtonAssignDistributionActionPerformed(ActionEvent evt)
    {
        Distribution d = this.getSelectedDistribution();
        if (d == null)            
            return;
        
        for (Integer key : assignmentTMMap.keySet())
            assignmentTMMap.get(key).assignDistribution(d);
    }
    
    
    /**
     * Ritorna l'insieme di distribuzioni effettivamente utilizzate nelle tabelle di assegnazione.
     * 
     * @return Insieme delle distribuzioni distinte
     */
    private Set<Distribution> getUsedDistributions()
    {
        // Union over both tables; a distribution used in both appears once, by equals and
        // hashCode.
        Set<Distribution> usedDistributions = new HashSet<>();
        
        for (Integer key : assignmentTMMap.keySet())
            usedDistributions.addAll( assignmentTMMap.get(key).getUsedDistributions() );
       
        // Rebuilds the combo as a side effect on every call.
        redefineDistributionsComboBox();
        
        return usedDistributions;
    }

    private void jComboBoxDistributionsActionPerformed(ActionEvent evt)
    {
        // memorizza l'ultimo indice selezionato, tranne durante la ricostruzione della comboBox
        if (!rebuildingComboBox && jComboBoxDistributions.getSelectedIndex() != -1)
            lastSelectedIndexInComboBox = jComboBoxDistributions.getSelectedIndex();        
    }

    private void jButtonDeleteAllOffPeakActionPerformed(ActionEvent evt)
    {
        clearAssignments(false);
    }

    /**
     * The "<-" button of the off-peak panel calls copySelections on model 0 with model 1 as
     * argument.
     */
    private void jButtonCopyPeakToOffPeak1ActionPerformed(ActionEvent evt)
    {
        assignmentTMMap.get(0).copySelections( assignmentTMMap.get(1) );
    }

    private void jButtonDeleteAllOnPeakActionPerformed(ActionEvent evt)
    {
        clearAssignments(true);
    }

    /**
     * The "->" button of the on-peak panel calls copySelections on model 1 with model 0 as
     * argument.
     */
    private void jButtonCopyPeakToOffPeakActionPerformed(ActionEvent evt)
    {
        assignmentTMMap.get(1).copySelections( assignmentTMMap.get(0) );
    }

    /**
     * Asks for confirmation only when the manager has distributions, and on the result value 11
     * clears the manager and both assignment tables; the combo is rebuilt either way.
     */
    private void jButtonDeleteAllDistributionsActionPerformed(ActionEvent evt)
    {        
        if (managerTM.getDistributions().isEmpty()) return;
        
        int r = TrenoOptionPane.showConfirmDialog(
                this,
                testi.getString("ManagerDistribuzioni.ConfermaEliminazioneTutteDistribuzioni"),
                testi.getString("ManagerDistribuzioni.Conferma"), 7, 5);
        
        if (r == 11)
        {
            managerTM.clear();
            assignmentTMMap.get(0).clear();
            assignmentTMMap.get(1).clear();
        }
        
        redefineDistributionsComboBox();
    }

    /**
     * Imports distributions from a file whose extension picks the reader; only the manager gains
     * rows, and assignments stored in the file are not applied.
     */
    private void jButtonAddDistributionFromFileActionPerformed(ActionEvent evt)
    {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String[] extensions = {".xml", ".distr", ".simsetup", ".csv", ".trenodistr"};
        FileFilter filter = new SimpleFilter(extensions);
        jfc.setFileFilter(filter);

        // The start directory comes from the "Distribuzioni" map, which may be absent; any failure
        // here just leaves the chooser's default directory.
        try
        {
            if (TrenoMain.defaultData.salvataggi.get("Distribuzioni").get("Directory") != null)
                jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("Distribuzioni").get("Directory"));
        }
        catch(Exception e){}   // non fare nulla se il salvataggio predefinito o la directory non sono disponibili

        int response = jfc.showOpenDialog(this);

        if(response == JFileChooser.APPROVE_OPTION)
        {
            File f = jfc.getSelectedFile();

            // XML: each named piecewise-linear distribution is added with its percentages as read;
            // an unreadable file shows a warning and returns before the combo is rebuilt.
            if(f.getName().endsWith(".xml"))
            {
                LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(trenoBase);

                if (!ioDistr.apriFileDistribuzioni(f.getAbsolutePath()))
                {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.fileNonValido"), "",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }

                List<String> listaNomiDistribuzioni = ioDistr.listaDistribuzioni();

                for(String nomeDistr : listaNomiDistribuzioni)
                {
                    DatiDistribuzione datiDistribuzione = ioDistr.leggiDistribuzioneLineareATratti(nomeDistr);
                    Map<Integer, Integer> pct = datiDistribuzione.percentualiDistribuzione;
                    managerTM.addDistribution(new Distribution(nomeDistr, pct));

                }
            }
            else if (f.getName().endsWith(".distr") || f.getName().endsWith(".simsetup"))
            {
                // Project files: only the distributions are used, and each histogram is recomputed
                // with the current step before it is added.
                DistribuzioniXMLV2 distribuzioniXML = new DistribuzioniXMLV2(f, testi);

                Map<Distribution, List<Assignment>> distributionAssignments = distribuzioniXML.leggiAssegnazioneDistribuzioni();

                for(Distribution d : distributionAssignments.keySet())
                {
                    d.calculateHistogram(arrotondamento);
                    managerTM.addDistribution(d);
                }
            }
            else if (f.getName().endsWith(".csv"))
            {
                // CSV input is parsed with the current step; the list of distributions the manager
                // skips is ignored here.
                LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(trenoBase);
                
                Set<Distribution> setDistributionsFromR = ioDistr.leggiDistribuzioniDaR(f, arrotondamento);
                
                managerTM.addDistributions(setDistributionsFromR, false);
            }
            else if (f.getName().endsWith(".trenodistr"))
            {
                // Same extension that esportaDistribuzioniTreno writes; read with the current
                // step.
                LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(trenoBase);
                
                Set<Distribution> setDistributionsFromR = ioDistr.leggiDistribuzioniDaTreno(f, arrotondamento);

                managerTM.addDistributions(setDistributionsFromR, false);
            }
        }     
        
        // The combo is rebuilt after every chooser outcome except an invalid XML file.
        redefineDistributionsComboBox();
    }

    /**
     * After confirmation, removes the selected distributions from the manager and from both
     * assignment tables, then clears the chart.
     */
    private void jButtonDeleteSelectedDistributionsActionPerformed(ActionEvent evt)
    {
        List<Integer> sRows = getSortedSelectedRows();
        
        if (sRows.isEmpty()) return;
        
        int ans = TrenoOptionPane.showConfirmDialog(this,
                testi.getString("ManagerDistribuzioni.ConfermaEliminazione"),
                testi.getString("ManagerDistribuzioni.ConfermaEliminazioneTitolo"),
                10);

        if(ans != 11) return;

        // Descending model order keeps the remaining indices valid while rows are removed; rows 1
        // and 4 are removed as 4, then 1.
        Collections.sort(sRows, Collections.reverseOrder());

        for (int i : sRows)
        {
            // The removed distribution is dropped from both assignment models as well.
            Distribution d = managerTM.remove(i);
            
            for (Integer j : assignmentTMMap.keySet())
                assignmentTMMap.get(j).removeDistribution(d);
        }
        
        // Old row indices no longer hold after removal.
        lastSelectedRow = -1;
        
        // A null histogram empties the chart and resets the mean and variance label.
        updateHistogram((ChartPanel) jPanelDistributionHistogram, null, "");
        redefineDistributionsComboBox();
    }
    
    /**
     * Converts the view selection into model indices, kept in selection order; callers sort when
     * they need to.
     */
    private List<Integer> getSortedSelectedRows()
    {
        List<Integer> sRows = new ArrayList<>();
        
        int[] rows = jTableDistributionsManager.getSelectedRows();

        for (int i = 0; i < rows.length; i++)
            sRows.add( jTableDistributionsManager.convertRowIndexToModel(rows[i]) );  // per rimuovere dal managerTM servono gli indici del modello
        
        return sRows;
    }

    private void jButtonEditSelectedDistributionActionPerformed(ActionEvent evt)
    {
        List<Integer> selRows = getSortedSelectedRows();
        
        if(selRows.isEmpty()) return;
        
        editing = false;    // default
        boolean singleEdit = false;    // default
        
        if (selRows.size() == 1)
        {        
            Distribution d = managerTM.getIthDistribution(selRows.get(0));

            // CUSTOM, AUTO and EMPTY distributions are never opened in the generator; a single one
            // of these falls through to the cut path.
            if(!(d.type == DistributionType.CUSTOM || d.type == DistributionType.AUTO || d.type == DistributionType.EMPTY))
            {
                singleEdit = true;
                // editing makes updateDistributionView(Distribution) replace the selected row
                // instead of adding a new one.
                editing = true;
                GeneraDistribuzioneDialog gdd = new GeneraDistribuzioneDialog(this, this, d.name, testi, arrotondamento);
                
                gdd.useDistribution(new Distribution(d));    // usa una copia della distribuzione
                gdd.setVisible(true);
            }
        }
        
        if (!singleEdit)
        {
            // Cut candidates exclude AUTO, EMPTY and CUSTOM distributions with an empty histogram;
            // null rows are skipped.
            cuttingDistributions.clear();
            
            for(int selRow : selRows)
            {
                Distribution d = managerTM.getIthDistribution(selRow);
                
                if(d != null)
                    if(!(d.type == DistributionType.AUTO || d.type == DistributionType.EMPTY || (d.type == DistributionType.CUSTOM && d.histogram.isEmpty())))
                        cuttingDistributions.add(d);
            }
            
            if (!cuttingDistributions.isEmpty())
            {
                // cerca il minimo e il massimo 
                int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
                
                // The range spans all candidates: one over 0..120 and another over -30..90 give
                // -30..120.
                for (Distribution d : cuttingDistributions)
                {
                    if (min > d.getMin())
                        min = d.getMin();
                    
                    if (max < d.getMax())
                        max = d.getMax();
                }
                
                CutFrame cFrame = new CutFrame(this, min, max, arrotondamento); 
                cFrame.setVisible(true);

                setEnabled(false);    // va abilitato quando si chiude la finestra
            }
        }
    }

    /**
     * editing false makes the dialog's result a new manager row and a new combo item.
     */
    private void jButtonAddNewDistributionActionPerformed(ActionEvent evt) {
        editing = false;
        GeneraDistribuzioneDialog gd = new GeneraDistribuzioneDialog(this,
                this,
                "", testi, arrotondamento);
        gd.setVisible(true);
    }


    /**
     * For each folder and group name, collects the trains without a delay group and turns every
     * non-empty set into a new delay group with a random colour, assigning its ID to those trains.
     */
    private void jButtonGruppiAutomaticiActionPerformed(ActionEvent evt) {
        Map<String, Map<String, HashSet<DistribuzioniTreeMutableTreeNode>>> mapFamiglie = new HashMap<>();
        ArrayList<DistribuzioniTreeMutableTreeNode> categorie = DistribuzioniTreeMutableTreeNode.properCast(root.children());
        for (DistribuzioniTreeMutableTreeNode dtmtn1 : categorie) {
            // Groups are keyed by folder and group names, so two group nodes with the same name in
            // one folder share one new delay group.
            String nomeFolder = (dtmtn1.getUserObject() == null ? "" : dtmtn1.getUserObject().toString());
            ArrayList<DistribuzioniTreeMutableTreeNode> famiglie = DistribuzioniTreeMutableTreeNode.properCast(dtmtn1.children());
            for (DistribuzioniTreeMutableTreeNode dtmtn2 : famiglie) {
                String nomeFamiglia = (dtmtn2.getUserObject() == null ? "" : dtmtn2.getUserObject().toString());
                HashSet<DistribuzioniTreeMutableTreeNode> temp = null;
                if (!mapFamiglie.containsKey(nomeFolder)) {
                    mapFamiglie.put(nomeFolder,
                            new HashMap<String, HashSet<DistribuzioniTreeMutableTreeNode>>());
                }
                if (!mapFamiglie.get(nomeFolder).containsKey(nomeFamiglia)) {
                    temp = new HashSet<>();
                    mapFamiglie.get(nomeFolder).put(nomeFamiglia, temp);
                } else {
                    temp = mapFamiglie.get(nomeFolder).get(nomeFamiglia);
                }
                ArrayList<DistribuzioniTreeMutableTreeNode> treni = DistribuzioniTreeMutableTreeNode.properCast(dtmtn2.children());
                for (DistribuzioniTreeMutableTreeNode dtmtn3 : treni) {
                    // Trains already in a delay group keep it.
                    if (dtmtn3.getDelayGroupID() == null) {
                        temp.add(dtmtn3);
                    }
                }
            }
        }
        LinkedList<DatiGruppoTreni> listaDatiGruppo = gruppiTreniTM.listaDatiGruppo;
        // New IDs continue above the largest existing one: IDs 1 and 4 make the first new group 5,
        // and an empty list starts at 1.
        int maxGruppo = 0;
        for (Iterator<DatiGruppoTreni> iDG = listaDatiGruppo.iterator(); iDG.hasNext(); ) {
            DatiGruppoTreni dg = iDG.next();
            maxGruppo = Math.max(dg.idGruppo, maxGruppo);
        }
        maxGruppo++;
        // HashMap iteration order decides which group receives which ID.
        for (Iterator<String> iFolder = mapFamiglie.keySet().iterator(); iFolder.hasNext(); ) {
            String nomeFolder = iFolder.next();
            for (Iterator<String> iGruppi = mapFamiglie.get(nomeFolder).keySet().iterator(); iGruppi.hasNext(); ) {
                String nomeGruppo = iGruppi.next();
                HashSet<DistribuzioniTreeMutableTreeNode> setTreni = mapFamiglie.get(nomeFolder).get(nomeGruppo);
                if (setTreni.isEmpty()) {
                    continue;
                }
                DatiGruppoTreni dg = new DatiGruppoTreni();
                dg.idGruppo = maxGruppo;
                dg.nome = nomeGruppo;
                dg.folder = nomeFolder;
                dg.colore = getRandomColor();

                for (Iterator<DistribuzioniTreeMutableTreeNode> iDTMTN = setTreni.iterator(); iDTMTN.hasNext(); ) {
                    DistribuzioniTreeMutableTreeNode dtmtn = iDTMTN.next();
                    dtmtn.setDelayGroupId(maxGruppo);
                }
                listaDatiGruppo.add(dg);
                maxGruppo++;
            }
        }
        // Refreshes the groups table and reloads the tree so the renderers show the new colours.
        gruppiTreniTM.aggiorna();
        defaultTreeModel.reload();
    }

    private void jTableGruppiTreniMouseClicked(MouseEvent evt) {
    }


    /**
     * Drops every delay group that no train leaf in mapTreniInversa carries, removing through the
     * iterator while walking the list.
     */
    private void jButtonRimuoviGruppiVuotiActionPerformed(ActionEvent evt) {

        for (Iterator<DatiGruppoTreni> iDG = gruppiTreniTM.listaDatiGruppo.iterator(); iDG.hasNext(); ) {
            DatiGruppoTreni dg = iDG.next();
            boolean trovato = false;
            for (DistribuzioniTreeMutableTreeNode d : mapTreniInversa.keySet()) {
                Integer id = d.getDelayGroupID();
                // id is unboxed for the comparison with the int group ID.
                if (id != null && id == dg.idGruppo) {
                    trovato = true;
                }
            }
            if (!trovato) {
                iDG.remove();
            }
        }

        gruppiTreniTM.fireTableDataChanged();
    }

    /**
     * Gives the delay group of the selected table row to every selected train leaf; other nodes
     * are ignored.
     */
    private void jButtonGruppoActionPerformed(ActionEvent evt) {
        int t = jTableGruppiTreni.convertRowIndexToModel(jTableGruppiTreni.getSelectedRow());
        // A model index outside the groups list ends the handler without changes.
        if (t < 0 || t >= gruppiTreniTM.listaDatiGruppo.size()) {
            return;
        }
        DatiGruppoTreni dg = gruppiTreniTM.listaDatiGruppo.get(t);
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();
        if (treePaths == null) {
            return;
        }
        for (int i = 0; i < treePaths.length; i++) {
            TreePath tp = treePaths[i];
            DistribuzioniTreeMutableTreeNode dtn = (DistribuzioniTreeMutableTreeNode) tp.getLastPathComponent();
            if (dtn.isTreno()) {
                dtn.setDelayGroupId(dg.idGruppo);
            }
        }
        // A repaint is enough, since only the rendering of the leaves changes.
        jTreeIniziale.repaint();
    }

    private void jTreeInizialeMouseClicked(MouseEvent evt) {
        // BUTTON3 is the right button; the popup opens at the click point.
        if (evt.getButton() == MouseEvent.BUTTON3) {
            jPopupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }


    /**
     * Clears the delay group of the selected train leaves, leaving them individual.
     */
    private void jButtonIndividualeActionPerformed(ActionEvent evt) {
        TreePath[] treePaths = jTreeIniziale.getSelectionPaths();
        if (treePaths == null) {
            return;
        }
        for (int i = 0; i < treePaths.length; i++) {
            TreePath tp = treePaths[i];
            DistribuzioniTreeMutableTreeNode dtn = (DistribuzioniTreeMutableTreeNode) tp.getLastPathComponent();
            if (dtn.isTreno()) {
                dtn.setDelayGroupId(null);
            }
        }
        jTreeIniziale.repaint();
    }


    private void jButtonCaricaActionPerformed(ActionEvent evt) {
        loadData();
    }

    private void jButtonSalvaActionPerformed(ActionEvent evt) {
        saveData();
    }

    /**
     * Besides fixing the step, locks the area list and enables the tabs and the groups table; the
     * tree is rebuilt with a folder, group and leaf per train, and both train maps are refilled
     * alongside it.
     */
    private void jButtonConfermaListaActionPerformed(ActionEvent evt) {
        //confirm the rounding step and rebuild the trains tree
        try {
            arrotondamento = Integer.parseInt(jTextFieldArrotondamento.getText());
        } catch (Exception e) {
            // A non-integer step shows a message and returns before anything else changes.
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.stepNonValido"),
                    "", 2);
            return;
        }
        // The step field is locked because every histogram built afterwards uses this value.
        jTextFieldArrotondamento.setEnabled(false);
        jTabbedPaneDistributions.setEnabled(true);
        jTableGruppiTreni.setEnabled(true);
        jListSetSimulazione.setEnabled(false);
        // The old tree and both train maps are discarded before the rebuild.
        root.removeAllChildren();
        Map<Integer, DistribuzioniTreeMutableTreeNode> mapClassifiche = new HashMap<>();
        Map<Integer, DistribuzioniTreeMutableTreeNode> mapFamiglie = new HashMap<>();
        Map<Integer, Map<String, DistribuzioniTreeMutableTreeNode>> mapODTreni = new HashMap<>();
        mapTreni.clear();
        mapTreniInversa.clear();
        // The text is resolved into train IDs; unresolved entries come back as null and are
        // skipped.
        for (IDTreno idTreno : interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaTreni.getText())) {
            if (idTreno == null) {
                continue;
            }
            DistribuzioniTreeMutableTreeNode classificheDTN = null;
            // One folder per train category, created on first sight and labelled with the
            // category's description in the current code type.
            Integer idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
            if (!mapClassifiche.containsKey(idClassifica)) {
                classificheDTN = new DistribuzioniTreeMutableTreeNode();
                classificheDTN.setUserObject(interfacciaOrario.getDatiComuni().getCategorieTreni().
                        getCategoriaTrenoDaID(idClassifica).getDescrizione(tipoCodice));
                root.add(classificheDTN);
                mapClassifiche.put(idClassifica, classificheDTN);
            } else {
                classificheDTN = mapClassifiche.get(idClassifica);
            }


            DistribuzioniTreeMutableTreeNode famiglieDTN = null;
            // Single trains are grouped per category by the text "(departure-arrival)" of their
            // route ends; other trains are grouped by family ID and labelled with the route ends
            // before the family description.
            if (idTreno.isTrenoSingolo()) {
                try {
                    LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                    String partenza = interfacciaOrario.getInfrastruttura().
                            getNomeLocalita(percorso.getFirst().idLocalita, tipoCodice.getID());
                    String arrivo = interfacciaOrario.getInfrastruttura().
                            getNomeLocalita(percorso.getLast().idLocalita, tipoCodice.getID());
                    String stringaOD = "(" + partenza + "-" + arrivo + ")";
                    Map<String, DistribuzioniTreeMutableTreeNode> mapODTreniClass = mapODTreni.get(idClassifica);
                    if (mapODTreniClass == null) {
                        mapODTreniClass = new HashMap<>();
                        mapODTreni.put(idClassifica, mapODTreniClass);
                    }
                    if (!mapODTreniClass.containsKey(stringaOD)) {
                        famiglieDTN = new DistribuzioniTreeMutableTreeNode();
                        famiglieDTN.setUserObject(stringaOD);
                        mapODTreniClass.put(stringaOD, famiglieDTN);
                    } else {
                        famiglieDTN = mapODTreniClass.get(stringaOD);
                    }
                    // add on a node that already has this parent moves it to the end instead of
                    // duplicating it, so each origin-destination node appears once.
                    classificheDTN.add(famiglieDTN);

                } catch (Exception e) {
                }
            } else {
                // For a family train a route lookup failure only drops the prefix from the label;
                // for a single train it leaves no group node, and the train is skipped below.
                int idFamiglia = idTreno.getIDFamiglia();
                if (!mapFamiglie.containsKey(idFamiglia)) {
                    famiglieDTN = new DistribuzioniTreeMutableTreeNode();
                    String stringaFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
                    try {
                        LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                        String partenza = interfacciaOrario.getInfrastruttura().
                                getNomeLocalita(percorso.getFirst().idLocalita, tipoCodice.getID());
                        String arrivo = interfacciaOrario.getInfrastruttura().
                                getNomeLocalita(percorso.getLast().idLocalita, tipoCodice.getID());
                        stringaFamiglia = "(" + partenza + "-" + arrivo + ") " + stringaFamiglia;
                    } catch (Exception e) {
                    }
                    famiglieDTN.setUserObject(stringaFamiglia);
                    classificheDTN.add(famiglieDTN);
                    mapFamiglie.put(idFamiglia, famiglieDTN);
                } else {
                    famiglieDTN = mapFamiglie.get(idFamiglia);
                }
            }
            // A train whose family node could not be built has no place in the tree.
            if (famiglieDTN == null) {
                continue;
            }
            if (!mapTreni.containsKey(idTreno)) {
                // Three separate RenderableIDTreno wrappers are made: one inside the leaf, one as
                // mapTreni key and one as mapTreniInversa value.
                DistribuzioniTreeMutableTreeNode trenoDTN = new DistribuzioniTreeMutableTreeNode();
                String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                trenoDTN.setUserObject(numeroTreno);
                trenoDTN.setTreno(null, new RenderableIDTreno(idTreno));
                famiglieDTN.add(trenoDTN);
                mapTreni.put(new RenderableIDTreno(idTreno), trenoDTN);
                mapTreniInversa.put(trenoDTN, new RenderableIDTreno(idTreno));
            }
        }
        // Sorts folders, groups and trains before the view is refreshed.
        DistribuzioniUtils.orderBranch(root);
        DistribuzioniUtils.refreshJTree(jTreeIniziale);
    }

    /**
     * Fills the train list with the numbers of active trains, in active collections, that pass any
     * locality of the selected area within the chosen date and hour window.
     */
    private void jButtonPopolaListaTreniActionPerformed(ActionEvent evt) {
        if (jListSetSimulazione.getSelectedIndex() == -1) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.selezionareAreaSimulazione"),
                    2);
            return;
        }
        try {
            // oraInizio is stored before durata is parsed, so a bad duration still leaves the new
            // start hour in the field while the list stays unchanged.
            oraInizio = Integer.parseInt(jTextOraInizio.getText());
            durata = Integer.parseInt(jTextDurata.getText());
            // The interval is built from the same two texts parsed just above.
            TimeInterval timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerDataGruppiTreni.getDate(),
                    jTextOraInizio.getText(), jTextDurata.getText());
            String ss = jListSetSimulazione.getSelectedValue();
            HashSet<Integer> listaLocalita = new HashSet<>();
            // Looks the area up by its displayed name through the case-insensitive map.
            listaLocalita.addAll(listaSetSim.get(corrispondenzeSetSim.get(ss)).localitaComprese);
            Set<IDTreno> listaTreni = interfacciaOrario.getViste().getTreniLoc(timeInterval, listaLocalita);
            List<String> listaNumeriTreni = new ArrayList<>();
            for (IDTreno idT : listaTreni) {
                if (interfacciaOrario.getTreni().isTrenoAttivo(idT)) {
                    Integer idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idT);
                    if (interfacciaOrario.getRotabili().isCollezioneAttiva(idCollezione)) {
                        listaNumeriTreni.add(interfacciaOrario.getTreni().getNumeroTreno(idT));
                    }
                }
            }
            // Sorted with ComparatoreNumeroTreno and joined with ", " and no trailing separator.
            Collections.sort(listaNumeriTreni, new ComparatoreNumeroTreno());
            String treni = "";
            for (Iterator<String> iS = listaNumeriTreni.iterator(); iS.hasNext(); ) {
                String s = iS.next();
                treni = treni + s;
                if (iS.hasNext()) {
                    treni = treni + ", ";
                }
            }
            jTextAreaTreni.setText(treni);

        } catch (Exception ex) {
            // Any failure in the block, from number parsing to lookups, shows the same error
            // message.
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"),
                    "", 2);
        }
    }


    /**
     * Switches to the code type whose description equals the combo text, then rebuilds the
     * available station groups, the assignment models and the check boxes; the selected station
     * groups are kept as they were.
     */
    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {
        // Ignored until construction ends.
        if (!inizializzato) {
            return;
        }
        String tcS = jComboBoxTipiCodice.getSelectedItem().toString();
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            if (dtc.getDescrizione().equals(tcS)) {
                tipoCodice = dtc;
                break;
            }
        }
        gruppiStazioneDisponibili = DatiTipoDiLocalitaDistr.getAll(interfacciaOrario, tipoCodice);
        updateAssignTM();
        aggiornaListaGruppiStazioni();

    }

    private void jTableAssignDistributionsOnPeakMouseClicked(MouseEvent evt) {

        onPeakTableNavigated();
    }

    /**
     * Shows the train group of the selected row in the title and, when the selected cell holds a
     * String, treats it as a distribution name and selects that row in the manager table,
     * scrolling it into view.
     */
    private void onPeakTableNavigated() {
        int row = jTableAssignDistributionsOnPeak.getSelectedRow();
        int col = jTableAssignDistributionsOnPeak.getSelectedColumn();
        String selTrainGroup = assignmentTMMap.get(0).getTrainGroupAtRow(row);
        // A null group name shows the "no train group" text.
        jLabelOnPeakTitle.setText(testi.getString("Distribuzioni.onPeakSelected") + " " +
                (selTrainGroup == null ? testi.getString("Distribuzioni.nessunGruppoTreni") : selTrainGroup));
        if (row != -1 && col != -1) {
            Object selectedItem = assignmentTMMap.get(0).getValueAt(row, col);
            if (selectedItem == null) {
                return;
            }
            // Exact class test: only String cells trigger the lookup, other cell values keep the
            // manager selection as it was.
            if (selectedItem.getClass().equals(String.class)) {
                //Get index in distributions manager and set selection interval
                Integer dPos = managerTM.getDistributionPositionByName(selectedItem.toString());
                if (dPos == null) {
                    return;
                }
                // Manager positions are model indices, while selecting and scrolling need a view
                // index.
                dPos = jTableDistributionsManager.convertRowIndexToView(dPos);
                jTableDistributionsManager.setRowSelectionInterval(dPos, dPos);
                Rectangle cellRect = jTableDistributionsManager.getCellRect(dPos, 0, true);
                jTableDistributionsManager.scrollRectToVisible(cellRect);
            }
            // Adds the cell's row and column to this table's selection again after the manager
            // table selection may have changed.
            jTableAssignDistributionsOnPeak.addRowSelectionInterval(row, row);
            jTableAssignDistributionsOnPeak.addColumnSelectionInterval(col, col);
        }
    }

    private void jTableAssignDistributionsOffPeakMouseClicked(MouseEvent evt) {

        offPeakTableNavigated();

    }

    /**
     * Same as onPeakTableNavigated, for model 1 and its table.
     */
    private void offPeakTableNavigated() {
        int row = jTableAssignDistributionsOffPeak.getSelectedRow();
        int col = jTableAssignDistributionsOffPeak.getSelectedColumn();
        String selTrainGroup = assignmentTMMap.get(1).getTrainGroupAtRow(row);
        jLabelOffPeakTitle.setText(testi.getString("Distribuzioni.offPeakSelected") + " " +
                (selTrainGroup == null ? testi.getString("Distribuzioni.nessunGruppoTreni") : selTrainGroup));

        if (row != -1 && col != -1) {
            Object selectedItem = assignmentTMMap.get(1).getValueAt(row, col);
            if (selectedItem == null) {
                return;
            }
            if (selectedItem.getClass().equals(String.class)) {
                //Get index in distributions manager and set selection interval
                Integer dPos = managerTM.getDistributionPositionByName(selectedItem.toString());
                if (dPos == null) {
                    return;
                }
                dPos = jTableDistributionsManager.convertRowIndexToView(dPos);
                jTableDistributionsManager.setRowSelectionInterval(dPos, dPos);
                Rectangle cellRect = jTableDistributionsManager.getCellRect(dPos, 0, true);
                jTableDistributionsManager.scrollRectToVisible(cellRect);
            }
            jTableAssignDistributionsOffPeak.addRowSelectionInterval(row, row);
            jTableAssignDistributionsOffPeak.addColumnSelectionInterval(col, col);
        }
    }

    /**
     * Collects the CUSTOM distributions selected in either table whose min and max are known,
     * spans their range and opens the cut frame on them; with none it shows a warning.
     */
    private void jButtonCutAllSelectedCustomActionPerformed(ActionEvent evt) {
        Integer minValue = null;
        Integer maxValue = null;
        Set<Distribution> selectedDistributions = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            for (Distribution d : assignmentTMMap.get(i).getSelectedDistributions()) {
                if (d.type == DistributionType.CUSTOM) {
                    Integer dMin = d.getMin();
                    Integer dMax = d.getMax();
                    if (dMin != null && dMax != null) {
                        // Range across all of them: 0..90 and 30..150 give 0..150.
                        if (minValue == null) minValue = dMin;
                        else if (minValue > dMin) minValue = dMin;
                        if (maxValue == null) maxValue = dMax;
                        else if (maxValue < dMax) maxValue = dMax;
                        selectedDistributions.add(d);
                    }
                }
            }
        }
        if (selectedDistributions.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("TaglioDistribuzioni.nessunaDistribuzioneCustomSelezionata"), "", 2);
            return;
        } 
        // Replaces the previous cut targets.
        cuttingDistributions.clear();
        cuttingDistributions.addAll(selectedDistributions);
        CutFrame cFrame = new CutFrame(this, minValue, maxValue, arrotondamento);
        cFrame.setVisible(true);
        // This window stays disabled while the cut frame is open.
        setEnabled(false);
    }
    
    /**
     * Marks the pending step as generation and opens the settings frame with the current
     * parameters; completeOperation then runs completeRealDistributionsGeneration.
     */
    private void jButtonGenerateFromRealActionPerformed(java.awt.event.ActionEvent evt) {
        completeOperation = 2;
        RealDistributionsSettingsFrame settingsFrame = new RealDistributionsSettingsFrame(this, trenoBase);
        settingsFrame.setParameters(dateFrom, dateTo, tailCut, weekdays, delayThrTop, delayThrBottom, cutStopsMinTime);
        setEnabled(false);
        settingsFrame.setVisible(true);
    }

    /**
     * Removes the selected cells in both tables, then rebuilds the combo.
     */
    private void jButtonRemoveAssignmentsActionPerformed(java.awt.event.ActionEvent evt) {
        assignmentTMMap.get(0).removeSelectedAssignments();
        assignmentTMMap.get(1).removeSelectedAssignments();
        redefineDistributionsComboBox();
    }

    private void jTableAssignDistributionsOnPeakKeyReleased(java.awt.event.KeyEvent evt) {
        onPeakTableNavigated();
    }
    
    private void jTableAssignDistributionsOffPeakKeyReleased(java.awt.event.KeyEvent evt) {
        offPeakTableNavigated();
    }

    /**
     * After confirmation keeps only the distributions used in either table; the used set is
     * computed only when confirmed.
     */
    private void jButtonDeleteUnusedDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
        int r = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaEliminazioneDistribuzioniInutilizzate"), testi.getString("ManagerDistribuzioni.Conferma"), 7, 5);
        if (r == 11) {
            managerTM.keepDistributions(getUsedDistributions());
        }
        redefineDistributionsComboBox();
    }
    
    /**
     * Passes view row indices; each export method converts them to model indices.
     */
    private void jButtonExportSelectedDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
        ExportDistribuzioniDialog edd = new ExportDistribuzioniDialog(trenoBase, this, true, jTableDistributionsManager.getSelectedRows());
        edd.setVisible(true);
    }

    private void jButtonExportAllDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
        // Every row in view order, 0 to count - 1.
        int count = jTableDistributionsManager.getRowCount();
        int[] allRows = new int[count];
        for (int i = 0; i < count; i++) {
            allRows[i] = i;
        }
        ExportDistribuzioniDialog edd = new ExportDistribuzioniDialog(trenoBase, this, true, allRows);
        edd.setVisible(true);
    }

    private void jButtonAddCopyActionPerformed(java.awt.event.ActionEvent evt) {
        List<Integer> selection = getSortedSelectedRows();
        // An empty selection, or a single -1, does nothing.
        if (selection.isEmpty() || (selection.size() == 1 && selection.get(0) == -1)) return;
        // Distributions are fetched before any copy is added, so additions cannot shift the rows
        // being read.
        List<Distribution> dList = new ArrayList<>();
        for (int sel : selection) {
            dList.add(managerTM.getIthDistribution(sel));
        }
        for (Distribution d : dList) {
            if (d.type == DistributionType.EMPTY || d.type == DistributionType.AUTO) {
                continue;
            }
            managerTM.addDistribution(new Distribution(d));
        }
        redefineDistributionsComboBox();
        jTableDistributionsManager.setRowSelectionInterval(managerTM.getRowCount() - 1, managerTM.getRowCount() - 1);
    }

    /**
     * For each distribution used in each table, looks for a manager entry with the same name plus
     * " - fit" and replaces it there; the message reports the total count.
     */
    private void jButtonReplaceWithFittedDistributionsActionPerformed(ActionEvent evt) {
        int n = 0;
        for (int p : assignmentTMMap.keySet()) {
            for (Distribution d : assignmentTMMap.get(p).getUsedDistributions()) {
                // For example "Real IC p" looks for "Real IC p - fit".
                Integer fitPos = managerTM.getDistributionPositionByName(d.getName() + " - fit");
                if (fitPos != null) {
                    // The found position is already a model index and is used directly.
                    Distribution fit = managerTM.getIthDistribution(fitPos);
                    n += assignmentTMMap.get(p).replaceDistribution(d, fit);
                }
            }
        }
        String errorMessage = "";
        // With no replacement the explanation is appended and the error title is used.
        if (n == 0) errorMessage = "\n\n" + testi.getString("ManagerDistribuzioni.spiegazioneSostituzioneConFit");
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ManagerDistribuzioni.risultatoSostituzioneConFit"), n) + errorMessage, errorMessage.equals("") ? "" : testi.getString("Distribuzioni.Errore"), errorMessage.equals("") ? 11 : 2);
    }

    /**
     * Writes the given view rows as semicolon-separated lines: each distribution starts with
     * "distr;parametric" or "distr;custom", followed by its name and either its parameters with
     * optional cut keys, or one "entry;key;value" line per bin.
     */
    void esportaDistribuzioniTreno(int[] rows) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("trenodistr");
        jfc.setFileFilter(filter);

        // The "Distribuzioni2" map exists from the constructor on; the stored directory may still
        // be null.
        if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory") != null)
        	jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory"));

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            saveFileTreno = jfc.getSelectedFile();
            // Appends .trenodistr when missing.
            if (!saveFileTreno.getAbsolutePath().endsWith(".trenodistr")) {
                saveFileTreno = new File(saveFileTreno.getAbsolutePath() + ".trenodistr");
            }
            // An existing file is overwritten only on the result value 11 of the confirmation.
            if (saveFileTreno.exists()) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"), testi.getString("ManagerDistribuzioni.Conferma"), 7);
                if (res != 11) {
                    return;
                }
            }
            // The directory is remembered before writing, even if writing then fails.
            TrenoMain.defaultData.salvataggi.get("Distribuzioni2").put("Directory", jfc.getSelectedFile().getParentFile());
            // try-with-resources closes the writer on both paths; any exception shows an error and
            // skips the success message.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(saveFileTreno))) {
                for (int r : rows) {
                    Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(r));
                    bw.write("distr;");
                    if (d.isParametric()) {
                        bw.write("parametric");
                        bw.newLine();
                        bw.write("name;" + d.getName());
                        bw.newLine();
                        bw.write("dtype;" + d.type);
                        bw.newLine();
                        // ptype is "mvt" when mvtParams is set, otherwise "abc".
                        bw.write("ptype;" + (d.mvtParams ? "mvt" : "abc"));
                        bw.newLine();
                        bw.write("p1;" + d.p1);
                        bw.newLine();
                        bw.write("p2;" + d.p2);
                        bw.newLine();
                        bw.write("p3;" + d.p3);
                        bw.newLine();
                        // Optional values are written only when set; startCutToTail only when
                        // true.
                        if (d.startCut != null) {
                            bw.write("startCut;" + d.startCut);
                            bw.newLine();
                        }
                        if (d.endCut != null) {
                            bw.write("endCut;" + d.endCut);
                            bw.newLine();
                        }
                        if (d.tailStart != null) {
                            bw.write("tailStart;" + d.tailStart);
                            bw.newLine();
                        }
                        if (d.tailStartPct != null) {
                            bw.write("tailStartPct;" + d.tailStartPct);
                            bw.newLine();
                        }
                        if (d.tailEnd != null) {
                            bw.write("tailEnd;" + d.tailEnd);
                            bw.newLine();
                        }
                        if (d.startCutToTail) {
                            bw.write("startCutToTail;" + d.startCutToTail);
                            bw.newLine();
                        }
                    } else {
                        bw.write("custom");
                        bw.newLine();
                        bw.write("name;" + d.getName());
                        bw.newLine();
                        // Custom bins follow the histogram's iteration order, one line each such
                        // as "entry;0;400".
                        for (Map.Entry<Integer, Integer> e : d.histogram.entrySet()) {
                            bw.write("entry;" + e.getKey() + ";" + e.getValue());
                            bw.newLine();
                        }
                    }
                }
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.erroreExportTreno"), "", 2);
                return;
            }
            TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.confermaExportTreno"), "", 3);
        }
    }

    /**
     * Builds one XML document holding each chosen distribution's histogram and the current step,
     * then writes it as indented UTF-8.
     */
    void esportaDistribuzioniOT(int[] rows) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("xml");
        jfc.setFileFilter(filter);

        if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory") != null)
        	jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory"));

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            saveFileOT = jfc.getSelectedFile();
            if (!saveFileOT.getAbsolutePath().endsWith(".xml")) {
                saveFileOT = new File(saveFileOT.getAbsolutePath() + ".xml");
            }
            if (saveFileOT.exists()) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"), testi.getString("ManagerDistribuzioni.Conferma"), 7);
                if (res != 11) {
                    return;
                }
            }
            TrenoMain.defaultData.salvataggi.get("Distribuzioni2").put("Directory", jfc.getSelectedFile().getParentFile());

            // Document creation and distribution entries come from DistribuzioniFile.
            Document doc = DistribuzioniFile.creaFileDistribuzioni();

            for (int i = 0; i < rows.length; i++) {
                Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(rows[i]));
                DistribuzioniFile.aggiungiDistribuzione(doc, d.name, d.histogram, arrotondamento);
            }

            try {
                TransformerFactory transfac = TransformerFactory.newInstance();
                Transformer trans = transfac.newTransformer();
                trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                // Sets an indentation of 4 through that output property key.
                trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

                String filename = saveFileOT.getAbsolutePath();
                if (!filename.endsWith(".xml")) {
                    filename = filename + ".xml";
                }
                // The stream is closed after the transform; any failure shows an error and skips
                // the success message.
                FileOutputStream fos = new FileOutputStream(filename);
                StreamResult result = new StreamResult(fos);
                DOMSource source = new DOMSource(doc);
                trans.transform(source, result);
                fos.close();
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.erroreExportOT"), "", 2);
                return;
            }

            TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.confermaExportOT"), "", 3);

        }
    }

    /**
     * Writes a semicolon CSV: a header of "name" plus ";k;v" for each bin of the widest histogram,
     * then one row per distribution with bin centres and values.
     */
    void esportaDistribuzioniR(int[] rows) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);

        if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory") != null)
        	jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory"));

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            saveFileR = jfc.getSelectedFile();
            if (!saveFileR.getAbsolutePath().endsWith(".csv")) {
                saveFileR = new File(saveFileR.getAbsolutePath() + ".csv");
            }
            if (saveFileR.exists()) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"), testi.getString("ManagerDistribuzioni.Conferma"), 7);
                if (res != 11) {
                    return;
                }
            }
            TrenoMain.defaultData.salvataggi.get("Distribuzioni2").put("Directory", jfc.getSelectedFile().getParentFile());

            try {
                // Written as UTF-8.
                PrintWriter pw = new PrintWriter(saveFileR, "UTF-8");
                // First pass finds the largest bin count for the header.
                int nCols = 0;
                for (int r : rows) {
                    Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(r));
                    if (d.histogram.size() > nCols) {
                        nCols = d.histogram.size();
                    }
                }

                pw.write("name");
                for (int c = 0; c < nCols; c++) {
                    pw.write(";k;v");
                }
                pw.write("\n");
                for (int r : rows) {
                    Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(r));
                    pw.write(d.name);
                    for (Integer key : d.histogram.keySet()) {
                        // Keys are written as bin centres: with step 30, entries 0:600 and 30:400
                        // give "D;15.0;600;45.0;400". Rows with fewer bins are shorter than the
                        // header.
                        pw.write(";" + (key + (double) arrotondamento / 2) + ";" + d.histogram.get(key));
                    }
                    pw.write("\n");
                }
                pw.close();
            } catch (Exception e) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.erroreExportR"), "", 2);
                return;
            }

            TrenoOptionPane.showMessageDialog(this, testi.getString("ExportDistribuzioni.confermaExportR"), "", 3);

        }
    }

    /**
     * Draws a colour with each component in 56..255, redrawing while it is too close to
     * lastRandomColor.
     */
    private Color getRandomColor() {
        // Seeded once, with the current time, on first use.
        if (random == null) random = new Random(System.currentTimeMillis());
        // The -100 sentinel keeps every channel distance at least 156 when there is no previous
        // colour, so the first draw is accepted.
        int lastR = -100, lastG = -100, lastB = -100;
        if (lastRandomColor != null) {
            lastR = lastRandomColor.getRed();
            lastG = lastRandomColor.getGreen();
            lastB = lastRandomColor.getBlue();
        }
        int r, g, b;
        // Redrawn when all channels are within 50 of the previous ones or the summed distance is
        // below 100; (100,100,100) against (130,140,120) differs by 30, 40 and 20 and is redrawn.
        do {
            r = 56 + random.nextInt(200);
            g = 56 + random.nextInt(200);
            b = 56 + random.nextInt(200);
        } while (Math.abs(r - lastR) < 50 && Math.abs(g - lastG) < 50 && Math.abs(b - lastB) < 50 || Math.abs(r - lastR) + Math.abs(g - lastG) + Math.abs(b - lastB) < 100 || r + g + b < 120);
        lastR = r;
        lastG = g;
        lastB = b;
        return new Color(r, g, b);
    }

    /**
     * Clears one table after confirmation: true for on peak, false for off peak.
     */
    private void clearAssignments(boolean peak) {
        int r = TrenoOptionPane.showConfirmDialog(this, testi.getString("ManagerDistribuzioni.ConfermaClear"), testi.getString("ManagerDistribuzioni.Conferma"), 7, 5);
        if (r == 11) {
            assignmentTMMap.get(peak ? 0 : 1).clear();
        }
    }

    /**
     * Maps the combo index to a distribution: -1 gives null, 0 a new AUTO distribution on each
     * call, and i the manager row i - 1 in model order, so index 3 gives row 2.
     */
    private Distribution getSelectedDistribution() {
        if (jComboBoxDistributions.getSelectedIndex() == -1) return null;
        if (jComboBoxDistributions.getSelectedIndex() == 0) {
            return new Distribution("AUTO");
        } else {
            return managerTM.getIthDistribution(jComboBoxDistributions.getSelectedIndex() - 1);
        }
    }

    /**
     * Receives a built distribution: when editing, it replaces the selected manager row and clears
     * the flag; otherwise it is added and the name returned by the manager is appended to the
     * combo.
     */
    public void updateDistributionView(Distribution d) {
        if (d == null) return;
        if (editing) {
            // The selected view row is converted to a model index before the change.
            managerTM.changeDistribution(jTableDistributionsManager.convertRowIndexToModel(jTableDistributionsManager.getSelectedRow()), d);
            editing = false;
        } else {
            String name = managerTM.addDistribution(d);
            jComboBoxDistributions.addItem(name);
        }
        // The histogram panel then shows the selected row, or the last one shown.
        updateManagerHistogram();
    }
    
    /**
     * When editing is set, each cut distribution is written into the selected manager row; the
     * chart is refreshed either way.
     */
    public void updateDistributionView() {
        if (editing) {
            for (Distribution d : cuttingDistributions) {
                managerTM.changeDistribution(jTableDistributionsManager.convertRowIndexToModel(jTableDistributionsManager.getSelectedRow()), d);
            }
        }
        updateManagerHistogram();
    }

    /**
     * Turns the recorded period into day offsets from the scenario start and keeps those whose
     * weekday is enabled; any date error returns null.
     */
    private Set<Integer> giornate(boolean[] giornateOK) {
        try {
            // Also sets the two day-offset fields that the data queries read.
            giornoInizioCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, dateFrom);
            giornoFineCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, dateTo);
            int giornoSettimanaleInizioOrario = CalcoliDate.calcolaGiornoSettimanale(trenoBase.datiScenario.dataInizio, 0);
            Set<Integer> listaGiorni = new HashSet<>();
            try {
                for (int giorno = giornoInizioCircolato; giorno <= giornoFineCircolato; giorno++) {
                    // The weekday index is (day + start weekday) % 7: with the scenario start at
                    // weekday 2, day 5 gives index 0. A day before the scenario start can give a
                    // negative index, which throws and ends the loop with the days kept so far.
                    if (giornateOK[(giorno + giornoSettimanaleInizioOrario) % 7]) {
                        listaGiorni.add(giorno);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            return listaGiorni;
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Dato un assignment, restituisce la distribuzione calcolata automaticamente
	 */
	private Map<Integer, Integer> getDistribuzioneAuto(Assignment a) {
		// An assignment without a train group yields an empty histogram, which later becomes an
		// EMPTY distribution.
		if (a.trainGroupId == null) {
			return new HashMap<Integer, Integer>();
		}

		// The station group type is used only if it is among the available groups; otherwise idtl
		// stays -1 and the result is empty.
		int idg = a.trainGroupId;
		int idtl = -1;
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioneDisponibili) {
			if (dtdld.getIdTipo() == a.stationGroupId.intValue()) {
				idtl = dtdld.getIdTipo();
			}
		}

		// Group IDs below 1 also give an empty result.
		if (idg < 1 || idtl < 0) {
			return new HashMap<Integer, Integer>();
		}

		// Without a tail cut, no bin is dropped by the tail check.
		int taglioCode = Integer.MAX_VALUE;
		if (tailCut != null) {
			taglioCode = tailCut;
		}

		// Prendi le località del set di simulazione
		HashSet<Integer> setLocalitaZone = getLocalitaSet();
		// Requires a selected simulation area; an area without localities gives an empty result.
		if (setLocalitaZone.isEmpty()) {
			return new HashMap<Integer, Integer>();
		}

		// Prendi i giorni della settimana abilitati
		boolean giornateOK[] = new boolean[7];
		// weekdays must hold seven flags when set; null enables all.
		for (int i = 0; i < 7; i++) {
			if (weekdays == null) {
				giornateOK[i] = true;
			} else {
				giornateOK[i] = weekdays.get(i);
			}
		}

		// Also fills the day-offset fields used by the queries below.
		Set<Integer> selezioneGiornate = giornate(giornateOK);
		if (selezioneGiornate == null) {
			return new HashMap<Integer, Integer>();
		} else if (selezioneGiornate.isEmpty()) {
			return new HashMap<Integer, Integer>();
		}

		// Soglie di ritardo entro cui i dati del circolato sono considerati
		int sogliaRitardoPerStimaTop = (delayThrTop == null) ? Integer.MAX_VALUE : delayThrTop.intValue();
		int sogliaRitardoPerStimaBottom = (delayThrBottom == null) ? Integer.MIN_VALUE : delayThrBottom.intValue();

		// Occorrenze di numero di treni con ritardo Key.intValue() in ognuna
		// delle categorie in cui si divide la circolazione
		Map<Integer, Integer> datiCircolatoOnPeak = new HashMap<Integer, Integer>();
		Map<Integer, Integer> datiCircolatoOffPeak = new HashMap<Integer, Integer>();

		/*
		 * Cicla su tutti i treni collegati al gruppo di ritardi della distribuzione
		 * calcolata
		 */
		for (Map.Entry<DistribuzioniTreeMutableTreeNode, RenderableIDTreno> eDTMTNI : mapTreniInversa.entrySet()) {
			// Only train leaves carrying this group are evaluated.
			if (eDTMTNI.getKey().getDelayGroupID() == null || eDTMTNI.getKey().getDelayGroupID().intValue() != idg) {
				continue; // È un treno che non c'interessa
			}
			// Dati del treno da elaborare
			RenderableIDTreno idTreno = eDTMTNI.getValue();

			// Each train adds its binned counts to both maps; only the map matching the
			// assignment's peak flag is used afterwards.
			calcolaDistribuzioneTrenoLocalita(idTreno.getIDTreno(interfacciaOrario), idtl, setLocalitaZone,
					selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom, taglioCode,
					datiCircolatoOnPeak, datiCircolatoOffPeak);

		}

		// Ora dalle occorrenze (numero di treni per ritardo) si possono
		// calcolare le distribuzioni percentuali
		HashMap<Integer, Double> percentualeRitardo = (a.peak) ? occorrenzeAPercentuali(datiCircolatoOnPeak)
				: occorrenzeAPercentuali(datiCircolatoOffPeak);

		// Arrotonda la distribuzione
		return UtilitaArrotondamento.arrotonda(percentualeRitardo, 1);
	}

	/**
	 * Picks the passages of one train that count for the station type, reads their recorded
	 * values, optionally adds scheduled dwell and drops short dwells, bins the values to the step,
	 * drops the tail and adds the counts to the on-peak or off-peak map by each passage's peak
	 * flag.
	 */
	private void calcolaDistribuzioneTrenoLocalita(IDTreno idTreno, int idTipoLocalita, Set<Integer> setLocalitaZone,
			Set<Integer> selezioneGiornate, int sogliaRitardoPerStimaTop, int sogliaRitardoPerStimaBottom, int taglioCode,
			Map<Integer, Integer> datiCircolatoOnPeak, Map<Integer, Integer> datiCircolatoOffPeak) {
		// Passages and their peak flags are kept in parallel lists sharing the same index.
		final List<DatiPercorsoLocalita> listPassaggiDaCaricare = new ArrayList<DatiPercorsoLocalita>();
		final List<Boolean> listOraPunta = new ArrayList<Boolean>();
		int idArcoPrecedente = -1;

		final int idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
		final List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
		// Type 0 takes only the first qualifying passage and needs no stop; other types take every
		// stop of that type inside the area. Every passage needs arc data.
		for (DatiPercorsoLocalita dpl : percorso) {

			IDatiTipoDiLocalita tipoLocalitaAttuale = interfacciaOrario.getInfrastruttura()
					.getTipoLocalita(dpl.idLocalita);

			// Se la località fa parte del set di simulazione
			if (setLocalitaZone.contains(dpl.idLocalita)
					// and Se si tratta del tipo di località richiesto (0 = tutti)
					&& (tipoLocalitaAttuale.getID() == idTipoLocalita || idTipoLocalita == 0)
					// and Se con tipo 0 non c'è già esattamente un passaggio nella lista
					&& !(listPassaggiDaCaricare.size() == 1 && idTipoLocalita == 0)
					// and Se esiste il dato di arco percorso a cavallo
					&& dpl.datiPercorsoArco != null
					// and Se passa fermo oppure vuole il tempo di percorrenza
					&& (dpl.tipoPassaggio.isFermata() || idTipoLocalita == 0)) {

				// The peak test uses the passage's own arc and its departure time, or its arrival
				// time when no departure exists.
				final int idArco = (idArcoPrecedente < 0) ? dpl.datiPercorsoArco.idArco : idArcoPrecedente;
				final int ora = (dpl.oraPartenza == null) ? dpl.oraArrivo : dpl.oraPartenza;
				final boolean inOraPunta = interfacciaOrario.getPerditempi().isInOraDiPunta(idClassifica, idArco, ora);

				listPassaggiDaCaricare.add(dpl);
				listOraPunta.add(inOraPunta);
			}
			idArcoPrecedente = -1;
		}

		for (int x = 0; x < listPassaggiDaCaricare.size(); x++) {
			DatiPercorsoLocalita dpl = listPassaggiDaCaricare.get(x);

			// Elimina i passaggi di servizio
			if (dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO) {
				continue;
			}

			// Type 0 uses the recorded values as they are, read with false as third argument.
			final boolean inOraPunta = listOraPunta.get(x);
			Map<Double, Integer> mapCircolatoD = null;
			if (idTipoLocalita == 0) {
				mapCircolatoD = con.leggiDatiCircolato(idTreno, dpl.passaggio, false, giornoInizioCircolato,
						giornoFineCircolato, selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);

			} else {
				// Other types read with true, and each value then gets the scheduled dwell added.
				Map<Double, Integer> m = con.leggiDatiCircolato(idTreno, dpl.passaggio, true, giornoInizioCircolato,
						giornoFineCircolato, selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
				if (m != null) {
					mapCircolatoD = new HashMap<Double, Integer>();
					for (Map.Entry<Double, Integer> eDI : m.entrySet()) {

						// Passages missing either scheduled time are skipped; a message is printed
						// only after the first passage.
						if (dpl.oraPartenza == null || dpl.oraArrivo == null) {
							if (dpl.passaggio > 1) {
								System.out.println(
										"Errore: il treno #" + dpl.idTreno + " ha errori nell'orario nella stazione "
												+ "al passaggio " + dpl.passaggio);
							}
							continue;
						}

						// valore letto sommato alla sosta prevista dall'orario
						Double d = eDI.getKey() + (dpl.oraPartenza - dpl.oraArrivo);

						// Dwell example: recorded 60 with arrival 36000 and departure 36120 gives
						// 60 + 120 = 180, kept against a minimum of 150 and dropped against 200.
						if (cutStopsMinTime != null && cutStopsMinTime == true) {
							/*
							 * Taglia la distribuzione sotto la sosta minima.
							 * 
							 * Se per la stazione non è ricavabile il dato di sosta minima
							 * salta il controllo sulla sosta minima.
							 */
							boolean trovato = false;

							// A minimum stored on the passage takes priority and ends the check
							// for this value.
							if (dpl.tempoDiSostaMinimo != null) {
								if (d >= dpl.tempoDiSostaMinimo) {
									mapCircolatoD.put(d, eDI.getValue());
								}
								continue;
							}

							// Loaded once and cached in the field.
							if (datiTDSMinimi == null) {
								datiTDSMinimi = interfacciaOrario.getPerditempi().getDatiTDSMinimi();
							}

							for (DatiTDSMinimo dtds : datiTDSMinimi) {
								// Table rows match on train category and the station's load
								// factor; a match uses the off-peak minimum, or the peak one when
								// the off-peak value is null.
								if (dtds.getCategoriaTreno().getID() == idClassifica && dtds.getStationLoadFactor()
										.getID() == interfacciaOrario.getInfrastruttura().mapLocalita()
												.get(dpl.idLocalita).getStationLoadFactor().getID()) {
									trovato = true;
									// La condizione è soddisfatta
									int tds = dtds.tdsMinimoMorbida == null ? dtds.tdsMinimoPunta
											: dtds.tdsMinimoMorbida;

									if (d >= tds) {
										mapCircolatoD.put(d, eDI.getValue());
									}
								}
							}

							// Se non c'è una tabella di soglie di sosta minima in cui è contemplato
							// l'attuale valore di tipo di stazione allora procediamo senza alcun
							// taglio
							if (!trovato) {
								mapCircolatoD.put(d, eDI.getValue());
							}
						} else {
							mapCircolatoD.put(d, eDI.getValue());
						}
					}
				}
			}
			// Values that round to the same multiple have their counts summed.
			Map<Integer, Integer> circolatoTreno = null;
			if (mapCircolatoD != null) {
				circolatoTreno = new HashMap<Integer, Integer>();
				// Rounds to the nearest multiple of the step with Math.round, which rounds halves
				// upward: with step 30, 44 gives 30, 45 gives 60, -44 gives -30 and -45 gives -30.
				for (Map.Entry<Double, Integer> eDI : mapCircolatoD.entrySet()) {
					// L'arrotondamento è al multiplo di arrotondamento
					// più vicino
					int deviazioneNew = (int) Math.round(eDI.getKey() * 1.0 / arrotondamento) * arrotondamento;
					Integer occorrenze = circolatoTreno.get(deviazioneNew);
					if (occorrenze == null) {
						circolatoTreno.put(deviazioneNew, eDI.getValue());
					} else {
						circolatoTreno.put(deviazioneNew, occorrenze + eDI.getValue());
					}
				}
			}
			if (circolatoTreno != null) {
				// Bins at or above the tail cut are dropped: with a cut of 600, bin 600 goes and
				// 570 stays.
				for (Map.Entry<Integer, Integer> eDI : circolatoTreno.entrySet()) {

					/*
					 * Elimina le code eccessive, pari o superiori al taglio code
					 */
					if (eDI.getKey() >= taglioCode) {
						continue;
					}

					// Counts go to the on-peak or off-peak map by the flag stored for this
					// passage.
					if (inOraPunta) {
						if (datiCircolatoOnPeak.containsKey(eDI.getKey())) {
							// Se la distribuzione ha già la data chiave
							int quanti = datiCircolatoOnPeak.get(eDI.getKey());
							datiCircolatoOnPeak.put(eDI.getKey(), quanti + eDI.getValue());
						} else {
							// Altrimenti
							datiCircolatoOnPeak.put(eDI.getKey(), eDI.getValue());
						}
					} else {
						if (datiCircolatoOffPeak.containsKey(eDI.getKey())) {
							// Se la distribuzione ha già la data chiave
							int quanti = datiCircolatoOffPeak.get(eDI.getKey());
							datiCircolatoOffPeak.put(eDI.getKey(), quanti + eDI.getValue());
						} else {
							// Altrimenti
							datiCircolatoOffPeak.put(eDI.getKey(), eDI.getValue());
						}
					}
				}
			}
		}

	}

	/**
	 * Turns counts into percentages of their total: 0:3 and 30:1 give 75.0 and 25.0. An empty map
	 * gives an empty result, and all-zero counts give NaN.
	 */
	private HashMap<Integer, Double> occorrenzeAPercentuali(Map<Integer, Integer> datiCircolato) {
		int numeroTreni = 0;
		for (int integer : datiCircolato.values()) {
			int nTreni = ((Integer) integer).intValue();
			numeroTreni += nTreni;
		}
		// Keys are visited in ascending order, though the result is a HashMap.
		List<Integer> temp = new ArrayList<Integer>(datiCircolato.keySet());
		Collections.sort(temp);
		HashMap<Integer, Double> percentualeRitardo = new HashMap<Integer, Double>();
		for (int ritardoAttuale : temp) {
			Integer occorrenze = datiCircolato.get(ritardoAttuale);
			if (occorrenze == null) {
				// non ci sono treni in questa difficoltà (il relativo nodo
				// si potrebbe eliminare)
				occorrenze = 0;
			}
			// calcola la percentuale di treni di questo ritardo sul
			// totale di treni in questa categoria
			double percentuale = (occorrenze * 100.0) / numeroTreni;

			percentualeRitardo.put(ritardoAttuale, percentuale);
		}
		return percentualeRitardo;
	}

	/**
	 * Localities of the selected area; with no area selected the lookup with a null name throws.
	 */
	private HashSet<Integer> getLocalitaSet() {
		HashSet<Integer> setLocalitaZone = new HashSet<Integer>();
		int setSim = corrispondenzeSetSim.get((jListSetSimulazione.getSelectedValue())).intValue();
		setLocalitaZone.addAll(listaSetSim.get(setSim).localitaComprese);
		return setLocalitaZone;
	}

	/**
	 * Picks a target file, checks that every folder has a name, creates a fresh writer and hands
	 * over to updateParametersIfNecessary, which saves at once or after the settings frame.
	 */
	private void saveData() {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("distr");
		jfc.setFileFilter(filter);
		if (TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory") != null) {
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("Distribuzioni2").get("Directory"));
		}
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileOT = jfc.getSelectedFile();
			// The directory is remembered before the folder check.
			TrenoMain.defaultData.salvataggi.get("Distribuzioni2").put("Directory", jfc.getSelectedFile().getParentFile());
			for (Enumeration e1 = root.children(); e1.hasMoreElements();) {
				DistribuzioniTreeMutableTreeNode dmtn1 = (DistribuzioniTreeMutableTreeNode) e1.nextElement();
				// A folder with a null or empty name stops the save with a warning.
				if (dmtn1.getUserObject() == null || dmtn1.getUserObject().toString().isEmpty()) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNomeClassifica"), "",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			// Created with no file; completeSave passes the path when writing.
			distribuzioniXMLSave = new DistribuzioniXMLV2(null, testi);
			updateParametersIfNecessary();
		}
	}

	/**
	 * Carica dati, non vuole argomenti
	 */
	@SuppressWarnings("unchecked")
	private void loadData() {
		// Replaces the whole window state from a .distr file: groups, date, code type, step, area,
		// hours, train tree, selected station groups, distributions and assignments, in that
		// order.
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("distr");
		jfc.setFileFilter(filter);
		try {
			// Start directory from the "Distribuzioni" map, which may be missing; failures are
			// ignored.
			if (TrenoMain.defaultData.salvataggi.get("Distribuzioni").get("Directory") != null) {
				jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("Distribuzioni").get("Directory"));
			}
		} catch (Exception e) {
		}
		int response = jfc.showOpenDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			DistribuzioniXMLV2 distribuzioniXML = new DistribuzioniXMLV2(f, testi);
			// The group table is cleared only after validation, so an invalid file leaves it as it was.
			LinkedList<DatiGruppoTreni> ldg = distribuzioniXML.leggiGruppi();
			if (ldg == null) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.fileNonValido"), "",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			// This is the same list object the assignment models hold, so it is cleared and
			// refilled rather than replaced.
			gruppiTreniTM.listaDatiGruppo.clear();
			gruppiTreniTM.listaDatiGruppo.addAll(ldg);

			Date dataCaricata = distribuzioniXML.leggiData();
			if (dataCaricata != null) {
				try {
					// A date the picker rejects is ignored.
					datePickerDataGruppiTreni.setDate(dataCaricata);
				} catch (Exception e) {
				}
			}

			String nomeTipoCodice = distribuzioniXML.leggiTipoCodice();
			if (nomeTipoCodice != null && !nomeTipoCodice.equals("")) {
				for (Iterator iterator = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()
						.iterator(); iterator.hasNext();) {
					IDatiTipoCodice dtc = (IDatiTipoCodice) iterator.next();
					String desc = dtc.getDescrizione();
					if (desc.equals(nomeTipoCodice)) {
						tipoCodice = dtc;
						// When the selection changes, the item handler rebuilds the available
						// station groups for this code type.
						jComboBoxTipiCodice.setSelectedItem(desc);
						break;
					}
				}
			}
			// The step from the file replaces the current one, even after a confirm locked the
			// field.
			arrotondamento = distribuzioniXML.leggiArrotondamento();
			jTextFieldArrotondamento.setText("" + arrotondamento);
			String setSim = distribuzioniXML.leggiSetSimulazione();
			if (setSim != null && !setSim.isEmpty()) {
				// Selects the saved area by name when it is present in the list.
				jListSetSimulazione.setSelectedValue(setSim, true);
			}

			Integer oraInizio = distribuzioniXML.leggiOraInizio();
			if (oraInizio != null) {
				jTextOraInizio.setText("" + oraInizio);
				this.oraInizio = oraInizio.intValue();
			}

			Integer durata = distribuzioniXML.leggiDurata();
			if (durata != null) {
				jTextDurata.setText("" + durata);
				this.durata = durata.intValue();
			}

			// Refreshes the groups table before the tree is rebuilt from the file.
			gruppiTreniTM.aggiorna();
			mapTreni.clear();
			// The reader receives root and returns each train ID with its leaf; the IDs are
			// wrapped before going into mapTreni.
			Map<IDTreno, DistribuzioniTreeMutableTreeNode> treniTree = distribuzioniXML.leggiListeTreni(root,
					interfacciaOrario);
			Map<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> transferableTreniTree = new HashMap<RenderableIDTreno, DistribuzioniTreeMutableTreeNode>();
			for (IDTreno idt : treniTree.keySet()) {
				transferableTreniTree.put(new RenderableIDTreno(idt), treniTree.get(idt));
			}
			mapTreni.putAll(transferableTreniTree);
			DistribuzioniUtils.orderBranch(root);
			DistribuzioniUtils.refreshJTree(jTreeIniziale);

			List<String> listTreni = new ArrayList<String>();
			for (IDTreno idt : treniTree.keySet()) {
				listTreni.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
			}
			// Plain string sort, unlike the populate button: "1002" comes before "201".
			Collections.sort(listTreni);

			String strTreni = "";
			for (String nt : listTreni) {
				if (strTreni.length() > 0) {
					strTreni += ", ";
				}
				strTreni += nt;
			}
			jTextAreaTreni.setText(strTreni);

			/*
			 * Iniziamo ad aggiornare il gestore di assegnazioni
			 */
			List<Integer> idGruppiStazioniSelezionati = distribuzioniXML.leggiGruppiStazioniSelezionati();
			// Only IDs present among the available groups of the current code type are kept, in
			// the available order.
			gruppiStazioneSelezionati = getDatiTipoDiLocalitaDaId(idGruppiStazioniSelezionati);
			aggiornaListaGruppiStazioni();

			assignmentTMMap.get(0).updateGruppiStazioni(gruppiStazioneSelezionati);
			assignmentTMMap.get(1).updateGruppiStazioni(gruppiStazioneSelezionati);

			// Svuota l'elenco di assegnazioni
			Map<Distribution, List<Assignment>> assegnazioni = distribuzioniXML.leggiAssegnazioneDistribuzioni();
			// Both tables and the manager are emptied before the file's distributions are added;
			// distributions the manager does not add are skipped together with their assignments.
			assignmentTMMap.get(0).clear();
			assignmentTMMap.get(1).clear();
			managerTM.clear();
			List<Distribution> nonAddedDistrList = managerTM.addDistributions(assegnazioni.keySet(), false);
			for (Distribution d : assegnazioni.keySet()) {
				if (nonAddedDistrList.contains(d)) {
					continue;
				}
				List<Assignment> aList = assegnazioni.get(d);
				if (aList != null) {
					for (Assignment a : aList) {
						assignmentTMMap.get(a.peak ? 0 : 1).addAssignment(a, d);
					}
				}
			}

			redefineDistributionsComboBox();
			// The inverse map is rebuilt from mapTreni only now, after the tree is final.
			mapTreniInversa.clear();
			for (Map.Entry<RenderableIDTreno, DistribuzioniTreeMutableTreeNode> eidtmt : mapTreni.entrySet()) {
				mapTreniInversa.put(eidtmt.getValue(), eidtmt.getKey());
			}
			try {
				// Remembers the directory in the "Distribuzioni" map, which is separate from the
				// one used by save and export.
				TrenoMain.defaultData.salvataggi.get("Distribuzioni").put("Directory", f.getParentFile());
			} catch (Exception exception) {
			}
			jTabbedPaneDistributions.setEnabled(true);
			jTableGruppiTreni.setEnabled(true);
		}
	}
	
	/**
	 * Keeps available groups whose type ID is in the list, in the available order; unknown IDs are
	 * dropped.
	 */
	private List<DatiTipoDiLocalitaDistr> getDatiTipoDiLocalitaDaId(List<Integer> idGruppiStazioni) {
		List<DatiTipoDiLocalitaDistr> dtdldList = new ArrayList<DatiTipoDiLocalitaDistr>();
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioneDisponibili) {
			if (idGruppiStazioni.contains(dtdld.getIdTipo())) dtdldList.add(dtdld);
		}
		return dtdldList;
	}

	/**
	 * print, save, dataRefreshed and aggiornaBottoneSalva have empty bodies here.
	 */
	@Override
	public void print() {

	}
	
	@Override
	public void save() {

	}
	
	@Override
	public void close() {
		// Goes through the same path as the window's close button.
		formWindowClosing(null);
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		
	}


	@Override
	public void aggiornaBottoneSalva() {
		
	}

	/**
	 * Fires a full data change on both assignment models.
	 */
	void refreshAssignTMs() {
		for (Integer i : assignmentTMMap.keySet()) {
			assignmentTMMap.get(i).fireTableDataChanged();
		}
	}
	
	/**
	 * Builds the map written on save: each manager distribution in manager order with its on-peak
	 * then off-peak assignments, followed by the real distributions computed now.
	 */
	private Map<Distribution, List<Assignment>> getAssignmentsMap() {
		Map<Distribution, List<Assignment>> aMap = new LinkedHashMap<Distribution, List<Assignment>>();
		for (Distribution d : managerTM.getDistributions()) {
			aMap.put(d, new ArrayList<Assignment>());
			aMap.get(d).addAll(assignmentTMMap.get(0).getDistributionAssignments(d, true));
			aMap.get(d).addAll(assignmentTMMap.get(1).getDistributionAssignments(d, false));
		}
		// automatic assignments
		Distribution ad = new Distribution("AUTO");
		List<Assignment> autoAssignments = new ArrayList<Assignment>();
		autoAssignments.addAll(assignmentTMMap.get(0).getDistributionAssignments(ad, true));
		autoAssignments.addAll(assignmentTMMap.get(1).getDistributionAssignments(ad, false));
		// Real distributions are recomputed from recorded data on each call.
		Map<Distribution, List<Assignment>> autoMap = getAutomaticAssignments(autoAssignments);
		for (Distribution d : autoMap.keySet()) {
			// A real distribution equal to a manager one replaces its list; LinkedHashMap keeps
			// the original position on re-insertion.
			aMap.put(d, new ArrayList<Assignment>());
			aMap.get(d).addAll(autoMap.get(d));
		}
		return aMap;
	}
	
	/**
	 * Computes a histogram per real assignment and groups the assignments by the resulting
	 * distribution; equal distributions share one list.
	 */
	private Map<Distribution, List<Assignment>> getAutomaticAssignments(List<Assignment> autoAssignments) {
		Map<Distribution, List<Assignment>> autoAssignmentsMap = new HashMap<Distribution, List<Assignment>>();
		for (Assignment a : autoAssignments) {
			Map<Integer, Integer> histogram = getDistribuzioneAuto(a);
			DatiGruppoTreni dgt = getGruppoTreniById(a.trainGroupId);
			String trainGroupName = a.trainGroupId.toString();
			// The name falls back to the group ID when the group is not in the table.
			if (dgt != null) trainGroupName = dgt.folder + " " + dgt.nome;
			// Example: folder "IC", group "(A-B)", station group "Stops" and on peak give "Real IC
			// (A-B) Stops p".
			String dName = "Real " + trainGroupName + " " + getStationGroupNameById(a.stationGroupId)+ " " + (a.peak ? "p" : "op"); 
			// An empty histogram is named "EMPTY" and typed EMPTY.
			if (histogram.isEmpty()) dName = "EMPTY";
			Distribution d = new Distribution(dName, histogram);
			if (dName.equals("EMPTY")) d.type = DistributionType.EMPTY;
			if (!autoAssignmentsMap.containsKey(d)) autoAssignmentsMap.put(d, new ArrayList<Assignment>());
			autoAssignmentsMap.get(d).add(a);
		}
		return autoAssignmentsMap;
	}

	/**
	 * Departure groups get the fixed departure text, others their description in the current code
	 * type, and unknown IDs their number as text.
	 */
	private String getStationGroupNameById(int id) {
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioneDisponibili) {
			if (dtdld.getIdTipo() == id) {
				if (dtdld.isPartenza()) return testi.getString("Distribuzioni.stazionePartenza");
				else return dtdld.getDescrizione(tipoCodice);
			}
		}
		return id + "";
	}
	
	/**
	 * Null when no group has this ID; the caller's Integer is unboxed at the call.
	 */
	private DatiGruppoTreni getGruppoTreniById(int idGruppo) {
		for (DatiGruppoTreni dgt : gruppiTreniTM.listaDatiGruppo) {
			if (dgt.idGruppo == idGruppo) return dgt;
		}
		return null;
	}

	/**
	 * Stores the parameters chosen for real data, which then persist on close, and runs the
	 * operation recorded in completeOperation, a save or a generation.
	 */
	void setRealDistributionParameters(
			Date dateFrom,
			Date dateTo, Integer tailCut, 
			List<Boolean> weekdays, 
			Integer delayThrTop, Integer delayThrBottom, Boolean cutStopsMinTime) {
		
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.tailCut = tailCut;
		this.weekdays = weekdays;
		this.delayThrTop = delayThrTop;
		this.delayThrBottom = delayThrBottom;
		this.cutStopsMinTime = cutStopsMinTime;
		completeOperation();
	}

	/**
	 * Cuts every target: custom histograms keep bins with key >= startCut and key + step < endCut
	 * and rescale them to 1000, while parametric ones get the bounds and recompute their
	 * histogram; the manager then receives the updated set.
	 */
	void applyCut(int startCut, int endCut) {
		if (cuttingDistributions.isEmpty()) return;			
		Set<Distribution> updatedDistributions = new HashSet<Distribution>();
		for (Distribution cuttingDistribution : cuttingDistributions) {
			if (cuttingDistribution.type == DistributionType.CUSTOM) {
				Map<Integer, Integer> cutHistogram = new HashMap<Integer, Integer>();
				//	calculate original total
				int tot = 0;
				// Example with step 30, cut 0..90 and bins -30:100, 0:300, 30:400, 60:200: bins 0
				// and 30 stay, since 60 + 30 is not below 90, and the total is 700.
				for (Integer key : cuttingDistribution.histogram.keySet()) {
					if (key >= startCut && key + arrotondamento < endCut) tot += cuttingDistribution.histogram.get(key);
				}
				// creates new histogram
				for (Integer key : cuttingDistribution.histogram.keySet()) {
					// Integer rescaling gives 300 * 1000 / 700 = 428 and 400 * 1000 / 700 = 571;
					// the division runs only for kept bins, so keeping none means no division.
					if (key >= startCut && key + arrotondamento < endCut) cutHistogram.put(key, cuttingDistribution.histogram.get(key) * 1000 / tot);
				}
				// rounds new histogram
				cuttingDistribution.histogram = UtilitaArrotondamento.arrotonda(cutHistogram, 1);
				// The distribution object is changed in place, so the tables holding it see the
				// new histogram.
				updatedDistributions.add(cuttingDistribution);
			} else {
				cuttingDistribution.startCut = startCut;
				cuttingDistribution.endCut = endCut;
				cuttingDistribution.calculateHistogram(arrotondamento);
				updatedDistributions.add(cuttingDistribution);
			}
		}
		// Hands the changed set to the manager with true as second argument and refreshes the
		// chart.
		managerTM.addDistributions(updatedDistributions, true);
		updateManagerHistogram();
	}
	
	// START
	// to implement the interface TrainsListListener
	
	@Override
	public void updateTrainsList(String trainsList) {
		// Replaces the train list text; the tree changes only on the next confirm.
		jTextAreaTreni.setText(trainsList);
	}
	
	// END
		
}
