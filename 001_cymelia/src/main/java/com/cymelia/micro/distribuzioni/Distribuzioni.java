package com.cymelia.micro.distribuzioni;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.OrarioCollezioniComboBoxModel;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazione4Rendering;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.IDatiTipoCodice;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import com.cymelia.fondamentali.MiscUtils;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Objects;
import javax.swing.table.TableRowSorter;
import com.cymelia.fondamentali.ZoomableChartPanel;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import com.cymelia.fondamentali.tabelle.RXTable;
import java.awt.Color;
import java.text.DecimalFormat;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.Collection;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.Arrays;
import org.apache.commons.io.FileUtils;
import com.cymelia.micro.AntProjectChooser;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.Enumeration;
import javax.swing.JOptionPane;
import com.cymelia.fondamentali.Pair;
import javax.swing.filechooser.FileNameExtensionFilter;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.ot.DistribuzioniFile;
import com.cymelia.ritardisecondari.LettoreRitardiSecondari;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.ritardisecondari.TipoCausaRitardo;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import com.cymelia.fondamentali.ParserLog;
import java.util.LinkedHashMap;
import com.cymelia.fondamentali.finestre.AutoClosingOptionPane;
import com.cymelia.micro.ExportUtils2;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.strutture.TimeInterval;

/**
 * Window holding the simulation setup and the delay distributions, with their assignment to
 * trains. It is notified when the timetable changes, and when the train list or the train bundles
 * change.
 * <p>
 * Frame for setting up train delay distributions, assigning them to trains per category, and the
 * deterministic and stochastic simulation export. It listens to timetable refreshes and to changes
 * in the train and train bundle lists.
 * <p>
 * Main frame for setting up simulation runs. It has a general tab, a deterministic tab and a
 * stochastic tab where distributions are created, shown as a histogram and assigned. It listens
 * for timetable refreshes and for changes to the train and train-bundle lists.
 * <p>
 * Setup window for building a simulation setup: train bundles, distributions and their
 * assignments, driver performance and export options. Reacts to timetable, train-list and
 * bundle-list changes.
 */
@SuppressWarnings("serial")
public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, TrainBundlesListListener
{
/**
 * Extension for saved setup files. The gzip variant below keeps this name as its prefix, so a
 * check on this suffix alone will not match compressed files.
 */
private static String SAVE_EXTENSION = ".simsetup";

/**
 * Ends in ".gz", so a name tested against SAVE_EXTENSION will not match. Test this longer suffix
 * first when telling the two formats apart.
 */
private static String GZIP_SAVE_EXTENSION = ".simsetup.gz";

/** The extension used for distribution files */
private static String DISTRIBUTION_EXTENSION = ".distr";


/**
 * Shared format for dates such as "25/12/2023". SimpleDateFormat holds state while parsing and
 * formatting, so this one instance must only be used from one thread at a time, such as the Swing
 * event thread.
 */
private static final SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
private TrenoBase trenoBase ;
private DBConnector con;

    
    /**
     * Handed to the train-bundles panel when initComponents builds it, so it must be set before
     * initComponents runs.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Resource bundle for localized texts. createChart reads it while initComponents runs, so it
     * must be non-null by then, and each key it asks for must exist or getString throws.
     */
    private ResourceBundle testi;

/**
 * Set once the window has been populated. Refresh events that arrive before then can be told apart
 * by this flag.
 */
private boolean inizializzato;

/**
 * Fixed increment of 1, declared per instance rather than as a static constant.
 */
private final int STEP = 1;

private List<DatiTDSMinimo> datiTDSMinimi;
    /**
     * This model and the next two are installed straight into their combo boxes by initComponents,
     * so they must be built before it runs.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
private AreaSimulazioneComboBoxModel areaSimulazioneModel;
private OrarioCollezioniComboBoxModel orarioCollezioniComboBoxModel;

/** Primo giorno dell'orario da far circolare */
private int giornoInizioCircolato;

/** Ultimo giorno dell'orario da far circolare */
private int giornoFineCircolato;
    /**
     * Backing model of the distributions manager table. It must exist before initComponents, which
     * installs it with setModel.
     */
    private DistributionsManagerTableModel managerTM;
    /**
     * Each assignment table model is passed to JTable.setModel, which rejects null. All of them
     * must therefore be built before initComponents.
     */
    private AssignDistributionsTableModel assignmentTMInitialDelay;
    /**
     * Dwell-time models keyed by integer. initComponents reads key 0 for the on-peak table and key
     * 1 for the off-peak table, so both keys must be present. A missing key gives a null model and
     * setModel throws.
     */
    private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;
private AssignDistributionsTableModel assignmentTMDepartureInaccuracy;
private AssignDistributionsTableModel assignmentTMConnectionDelay;
    /**
     * Driver-performance values. Unlike the others this is an AssignValuesTableModel, shown in an
     * RXTable.
     */
    private AssignValuesTableModel assignmentTMDriverPerformances;

/**
 * -1 means no row has been selected yet, following the JTable convention for an empty selection.
 */
private int lastSelectedRow = -1;

// keeps track of the last selected index in the combo box
private int lastSelectedIndexInComboBoxInitialDelay = 0;

// keeps track of the last selected index in the combo box
private int lastSelectedIndexInComboBoxDwellTime = 0;

// keeps track of the last selected index in the combo box
private int lastSelectedIndexInComboBoxDepartureInaccuracy = 0;

    /**
     * Indice della Distribuzione selezionata nella ComboBox. Utilizzato per mantenere la selezione quando devo ricostruire il componente.
     */
    private int lastSelectedIndexInComboBoxConnectionDelay = 0;

// A cell is being edited
private boolean editing = false;

    /**
     * Indica che bisogna ricostruire la ComboBox: evita di aggiornare queste variabili mentre è in costruzione
     */
    private boolean rebuildingComboBox = false;

/**
 * The filter fields from here down are null until set. Null means the criterion was not given, so
 * they use boxed types instead of primitive defaults.
 */
private Date dateFrom = null;
private Date dateTo = null;
private Integer headCut = null;
private Integer tailCut = null;
/**
 * When present, one flag per weekday.
 */
private List<Boolean> weekdays = null;
private Integer delayThrTop = null;
private Integer delayThrBottom = null;
private Boolean cutStopsMinTime = null;
/**
 * Setup held for saving. It stays null until a setup has been loaded or built.
 */
private DistribuzioniMicroXML distribuzioniXMLSave = null;
private File saveFileTreno = null;
private File saveFileOT = null;
private File saveFileR = null;
/**
 * Starts empty, never null, so it can be iterated without a check.
 */
private Set<Distribution> cuttingDistributions = new HashSet<Distribution>();

    /**
     * Tipo di operazione da eseguire dopo aver impostato i parametri di DistributionFitting. 2 = generazione distribuzioni da dati reali
     */
    private int completeOperation;
private List<ColumnDescriptor> colonneSelezionate;

    /**
     * Default adhesion is 100, default turnback time 60; both are only written into the text
     * fields at the end of construction.
     */
    private double adhesion = 100;

/**
 * Default turnback time, presumably in seconds (60 by default). It backs
 * jTextFieldDefaultTurnbackTime.
 */
private int defaultTurnbackTime = 60;
private File lastSelectedFolder = null;

// Roba per il log
private TreeParserLog2 log;
/**
 * The two lists below keep errors apart from ordinary export messages.
 */
private List<TrenissimoExportMessage> errorMessages;
private List<TrenissimoExportMessage> exportMessages;

/**
 * Output folders chosen by the user. They are null until chosen.
 */
private File cartellaTimetable = null;
private File cartellaSimulation = null;

/**
 * Temporary counterparts of the two folders above, kept separately so the chosen folders are not
 * overwritten.
 */
private File cartellaTimetableTemp = null;

    /**
     * Reference alla cartella temporanea utilizzata per esportare la simulazione.
     */
    private File cartellaSimulationTemp = null;

/**
 * Fallback variance for driver performance, used when no other value is given. 60.0 is written as
 * a double so no integer division can occur.
 */
private static final double DEFAULT_DRIVER_VARIANCE = 60.;

/**
 * Holds the published-delays and WTT-delays radio buttons, so that only one can be selected.
 */
private ButtonGroup buttonGroupDelaysBasedOn;

/**
 * Holds the deterministic and stochastic radio buttons, which are mutually exclusive.
 */
private ButtonGroup buttonGroupDeterministicStochastic;

private DatePicker datePickerData;

private DeterministicSetupPanel deterministicSetupPanel;

private JButton jButtonAddCopy;

private JButton jButtonAddDistributionFromFile;

private JButton jButtonAddNewDistribution;

private JButton jButtonAssignDistribution;

private JButton jButtonAssignDistributionConnectionDelay;

private JButton jButtonAssignDistributionDepartureInaccuracy;

private JButton jButtonAssignDistributionInitialDelay;

private JButton jButtonAssignDistributionOffPeak;

private JButton jButtonAssignDistributionPeak;

private JButton jButtonCarica;

private JButton jButtonConfermaLista;

private JButton jButtonCopyConnectionOffPeakToPeak;

private JButton jButtonCopyConnectionPeakToOffPeak;

private JButton jButtonCopyInitialToConnectionDelay;

private JButton jButtonCopyPeakToOffPeak;

private JButton jButtonCopyPeakToOffPeak1;

private JButton jButtonCutAllSelectedCustomConnectionDelay;

private JButton jButtonCutAllSelectedCustomDepartureInaccuracy;

private JButton jButtonCutAllSelectedCustomDwellTime;

private JButton jButtonCutAllSelectedCustomInitialDelay;

private JButton jButtonDeleteAllDistributions;

private JButton jButtonDeleteAllOffPeak;

private JButton jButtonDeleteAllOnPeak;

private JButton jButtonDeleteSelectedDistributions;

private JButton jButtonDeleteUnusedDistributions;

private JButton jButtonEditSelectedDistribution;

private JButton jButtonExportAllDistributions;

private JButton jButtonExportSelectedDistributions;

private JButton jButtonExportToTrenissimo;

private JButton jButtonExportTrainSubset;

private JButton jButtonGenerateFromRealConnectionDelay;

private JButton jButtonGenerateFromRealDwellTime;

private JButton jButtonGenerateFromRealInitialDelay;

private JButton jButtonPopolaListaTreni;

private JButton jButtonRemoveAssignmentsConnectionDelay;

private JButton jButtonRemoveAssignmentsDepartureInaccuracy;

private JButton jButtonRemoveAssignmentsDwellTime;

private JButton jButtonRemoveAssignmentsInitialDelay;

private JButton jButtonReplaceWithFittedDistributionsConnectionDelay;

private JButton jButtonReplaceWithFittedDistributionsDepartureInaccuracy;

private JButton jButtonReplaceWithFittedDistributionsDwellTime;

private JButton jButtonReplaceWithFittedDistributionsInitialDelay;

private JButton jButtonSalva;

private JButton jButtonScegliCartellaRollingStock;

private JButton jButtonScegliCartellaSimulation;

private JButton jButtonScegliCartellaTimetable;

private JButton jButtonScegliFileFixes;

private JButton jButtonScegliFileLog;

private JCheckBox jCheckBoxEnableSeeding;

private JCheckBox jCheckBoxExportRollingStock;

private JCheckBox jCheckBoxExportSimulation;

private JCheckBox jCheckBoxExportTimetable;

private JCheckBox jCheckBoxGenerateLognormalAcceleration;

private JCheckBox jCheckBoxGenerateLognormalBraking;

private JCheckBox jCheckBoxGenerateLognormalCruising;

private JCheckBox jCheckBoxMakeLogFile;

private JCheckBox jCheckBoxRequirePlatforms;

private JCheckBox jCheckBoxUseTimeFixes;

private JComboBox<String> jComboBoxDistributionsConnectionDelay;

private JComboBox<String> jComboBoxDistributionsDepartureInaccuracy;

private JComboBox<String> jComboBoxDistributionsDwellTime;

private JComboBox<String> jComboBoxDistributionsInitialDelay;

private JComboBox<String> jComboBoxGruppoCollezioni;
    /**
     * Items in the simulation-area combo box are AreaSimulazione4Rendering objects, as supplied by
     * areaSimulazioneModel.
     */
    private javax.swing.JComboBox<com.cymelia.fondamentali.comboBoxModels.AreaSimulazione4Rendering> jComboBoxSimArea;
    /**
     * Items in the code-type combo box are IDatiTipoCodice objects, as supplied by
     * tipoCodiceModel.
     */
    private javax.swing.JComboBox<com.cymelia.strutture.IDatiTipoCodice> jComboBoxTipiCodice;

private JLabel jLabelAdhesion;

private JLabel jLabelAreeSim;

private JLabel jLabelCalculateDelaysBasedOn;

private JLabel jLabelCollectionGroup;

private JLabel jLabelDefaultTurnbackTime;

private JLabel jLabelExportParameters;

private JLabel jLabelFrom;

private JLabel jLabelMediaVarianza;

private JLabel jLabelOffPeakTitle;

private JLabel jLabelOnPeakTitle;

private JLabel jLabelPickDistributionToAssignConnectionDelay;

private JLabel jLabelPickDistributionToAssignDepartureInaccuracy;

private JLabel jLabelPickDistributionToAssignDwellTime;

private JLabel jLabelPickDistributionToAssignInitialDelay;

private JLabel jLabelReferenceDate;

private JLabel jLabelSimulationType;

private JLabel jLabelStationLoadFactor;

private JLabel jLabelTipoCodice;

private JLabel jLabelTo;

private JLabel jLabelTrainsList;

private JList<JCheckBox> jListStationLoadFactor;

private JPanel jPanel1;

private JPanel jPanel10;

private JPanel jPanel2;

private JPanel jPanel3;

private JPanel jPanel4;

private JPanel jPanel5;

private JPanel jPanel7;

private JPanel jPanel8;

private JPanel jPanel9;

private JPanel jPanelAssignDistributionsButtons2;

private JPanel jPanelAssignDistributionsButtonsConnectionDelay;

private JPanel jPanelAssignDistributionsButtonsDwellTime;

private JPanel jPanelAssignDistributionsButtonsInitialDelay;

private JPanel jPanelAssignDistributionsOffPeakDwellTime;

private JPanel jPanelAssignDistributionsOnPeakDwellTime;

private JPanel jPanelConnectionDelayDistributions;

private JPanel jPanelCreateDistributions;

private JPanel jPanelDepartureInaccuracyDistributions;

private JPanel jPanelDistrToAssign2;

private JPanel jPanelDistrToAssignConnectionDelay;

private JPanel jPanelDistrToAssignDwellTime;

private JPanel jPanelDistrToAssignInitialDelay;

private JPanel jPanelDistributionHistogram;

private JPanel jPanelDistributions;

private JPanel jPanelDistributions1;

private JPanel jPanelDistributions3;

private JPanel jPanelDriverPerformancesDistributions;

private JPanel jPanelDwellTimeDistributions;

private JPanel jPanelExportParameters;

private JPanel jPanelGeneral;

private JPanel jPanelGruppiStazioni;

private JPanel jPanelInitialDelayDistributions;

private JPanel jPanelLargeCreateDistributions;

private JPanel jPanelManageAddEditrButtons;

private JPanel jPanelManageDeleteButtons;

private JPanel jPanelManageExportButtons;

private JPanel jPanelRollingStock;

private JPanel jPanelSelezioni;

private JPanel jPanelStochastic;

private JPanel jPanelTimetable;

private JRadioButton jRadioButtonDeterministic;

private JRadioButton jRadioButtonPublishedDelays;

private JRadioButton jRadioButtonStochastic;

private JRadioButton jRadioButtonWTTDelays;

private JScrollPane jScrollPane10;

private JScrollPane jScrollPane11;

private JScrollPane jScrollPane12;

private JScrollPane jScrollPane13;

private JScrollPane jScrollPane14;

private JScrollPane jScrollPane18;

private JScrollPane jScrollPane2;

private JScrollPane jScrollPane5;

private JScrollPane jScrollPane7;

private JSeparator jSeparator2;

private JSpinner jSpinnerVarianceAcceleration;

private JSpinner jSpinnerVarianceBraking;

private JSpinner jSpinnerVarianceCruising;

private JSplitPane jSplitPaneAssignDistributionsDwellTime;

private JSplitPane jSplitPaneCreateDistributions;

private JSplitPane jSplitPaneDistributions;

private JSplitPane jSplitPaneMain;

private JTabbedPane jTabbedPaneDistributionsTrenissimo;

private JTabbedPane jTabbedPaneMain;

private JTable jTableAssignDistributionsConnectionDelay;

private JTable jTableAssignDistributionsDepartureInaccuracy;

private JTable jTableAssignDistributionsInitialDelay;

private JTable jTableAssignDistributionsOffPeakDwellTime;

private JTable jTableAssignDistributionsOnPeakDwellTime;

private JTable jTableAssignDriverPerformances;

private JTable jTableDistributionsManager;

private JTextArea jTextAreaTreni;

private JTextField jTextDurata;

private JTextField jTextFieldAdhesion;

private JTextField jTextFieldDefaultTurnbackTime;

private JTextField jTextOraInizio;

private PlaceHolderTextField placeHolderCartellaRollingStock;

private PlaceHolderTextField placeHolderCartellaSimulation;

private PlaceHolderTextField placeHolderCartellaTimetable;

private PlaceHolderTextField placeHolderFileFixes;

private PlaceHolderTextField placeHolderLogFile;

private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;

    /**
     * Builds the models from the scenario of tb and restores the last saved "TrenissimoSimSetup"
     * values. The order matters: models first, then components, then saved state, then listeners.
     */
    public Distribuzioni(TrenoBase tb) {
        trenoBase = tb;
        // All database reads in this frame are bound to the scenario current at construction.
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        inizializzato = false;
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("TrenissimoSimSetup");

        tipoCodiceModel = new TipoCodiceComboBoxModel(
                interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        // Saved values come back as Object and are cast directly. A value stored with a different
        // type throws ClassCastException here and aborts construction. getOrDefault with a null
        // default behaves exactly like get.
        Integer idtc = (Integer) valoriSalvati.getOrDefault("IDTipoCodice", null);
        if (idtc != null) {
            tipoCodiceModel.setSelectedItemId(idtc);
        }

        // The areas come from the database connector for the current scenario, not from the
        // timetable interface.
        List<AreaSimulazione> asList = new ArrayList<>(con.leggiAreeSimulazione().values());
        // Simulation areas are shown in their natural AreaSimulazione order, not in the map's
        // iteration order.
        Collections.sort(asList);
        areaSimulazioneModel = AreaSimulazioneComboBoxModel.creaNuovo(asList);

        Integer idAreaSim = (Integer) valoriSalvati.getOrDefault("IDAreaSimulazione", null);
        if (idAreaSim != null) {
            areaSimulazioneModel.setSelectedItemId(idAreaSim);
        }

        orarioCollezioniComboBoxModel = new OrarioCollezioniComboBoxModel();

        // Labels translation support. Also we check that the version of the program is the one expected
        try {
            testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi", TrenoMain.lingua);
            // The text bundle also carries the expected program version. A mismatch, or a missing
            // bundle below, ends the whole JVM with status 0 and no message, so a stale or absent
            // bundle looks like a silent normal exit.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        colonneSelezionate = new LinkedList<>();
        // The selected columns start as the station load factor descriptors.
        colonneSelezionate.addAll(ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario));  // NOI18N

        TableSelectionHandler tsh = new TableSelectionHandler(this);

        managerTM = new DistributionsManagerTableModel(testi, this);

        // Initial delay and connection delay use peak/off-peak columns, while dwell time and
        // departure inaccuracy use station load factor columns. All start from an empty row list,
        // and each takes the code type selected at this moment.
        assignmentTMInitialDelay = new AssignDistributionsTableModel(interfacciaOrario,
                new LinkedList<>(), 
                ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), null, testi, tipoCodiceModel.getSelectedItem(), true, true);
        assignmentTMMapDwellTime = new HashMap<>();
            assignmentTMMapDwellTime.put(0, new AssignDistributionsTableModel(interfacciaOrario, 
                    new LinkedList<>(), 
                    ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), null, 
                    testi, tipoCodiceModel.getSelectedItem(), true, true));
            assignmentTMMapDwellTime.put(1, new AssignDistributionsTableModel(interfacciaOrario, 
                    new LinkedList<>(), 
                    ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), null, 
                    testi, tipoCodiceModel.getSelectedItem(), true, true));
        assignmentTMDepartureInaccuracy = new AssignDistributionsTableModel(interfacciaOrario,
                new LinkedList<>(), 
                ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), null, testi, tipoCodiceModel.getSelectedItem(), true, true);
        assignmentTMConnectionDelay = new AssignDistributionsTableModel(interfacciaOrario,
                new LinkedList<>(), 
                ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), null, testi, tipoCodiceModel.getSelectedItem(), true, true);
        // This is the only model built with false as its last flag and without the extra null
        // argument the distribution models take.
        assignmentTMDriverPerformances = new DriverPerformancesTableModel(
                interfacciaOrario,
                new LinkedList<>(), 
                ColumnDescriptor.getListDescrittoriPrestazioniDriver(testi), testi, tipoCodiceModel.getSelectedItem(), true, false);
        // Every table model above is built before the generated components, so they already exist
        // when the components are created. The column model sharing, the date picker setup and
        // every setText call below depend on components that only exist after this call.
        initComponents();

        Map<Integer, DatiCollezione> mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        Map<Integer, DatiGruppoCollezioni> mapGruppiCollezioni = interfacciaOrario.getRotabili().mapGruppiCollezioni();
        orarioCollezioniComboBoxModel.setDati(mapCollezioni.values(), mapGruppiCollezioni.values());
        // When no collection group was saved, the pseudo-entry "<active collections>" is selected;
        // otherwise the saved value is matched by its string form.
        if (valoriSalvati.get("collectionGroupSelezionata") == null) {
            orarioCollezioniComboBoxModel.setSelectedItem("<active collections>");
        } else {
            orarioCollezioniComboBoxModel.setSelectedItem(valoriSalvati.get("collectionGroupSelezionata").toString());
        }

        // This needs the code type chosen above from saved settings, and the train bundles are
        // pushed right after initialisation.
        deterministicSetupPanel.initialize(interfacciaOrario, testi, tipoCodiceModel.getSelectedItem());
        deterministicSetupPanel.updateTrainBundles(getDatiTrainBundles());

        // Translating deterministic/stochastic labels
        jLabelSimulationType.setText(testi.getString("Distribuzioni.tipoSimulazione"));
        jRadioButtonDeterministic.setText(testi.getString("Distribuzioni.deterministica"));
        jRadioButtonStochastic.setText(testi.getString("Distribuzioni.stocastica"));
        
        // sharing column models of the dwell time tables
        assignmentTMMapDwellTime.get(0).setColumnModel(jTableAssignDistributionsOnPeakDwellTime.getColumnModel());
        assignmentTMMapDwellTime.get(1).setColumnModel(jTableAssignDistributionsOffPeakDwellTime.getColumnModel());

        MiscUtils.initializeDatePicker(tb, datePickerData, valoriSalvati,"Giornata");

        setTitle(testi.getString("Distribuzioni.titolo"));
        jLabelAreeSim.setText(testi.getString("Distribuzioni.areeSim"));
        jLabelReferenceDate.setText(testi.getString("Distribuzioni.dataRiferimento"));
        jLabelFrom.setText(testi.getString("Distribuzioni.oraInizio"));
        jLabelTo.setText(testi.getString("Distribuzioni.durata"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        jLabelCollectionGroup.setText(testi.getString("Distribuzioni.collezioni"));
        jButtonPopolaListaTreni.setText(testi.getString("Distribuzioni.popolaListaTreni"));
        jButtonConfermaLista.setText(testi.getString("Distribuzioni.usaListaTreni"));
        jButtonCarica.setText(testi.getString("Distribuzioni.carica"));
        jButtonSalva.setText(testi.getString("Distribuzioni.salva"));

        jTabbedPaneMain.setTitleAt(0, testi.getString("Distribuzioni.generale"));    // NOI18N
        jTabbedPaneMain.setTitleAt(1, testi.getString("Distribuzioni.deterministica"));    // NOI18N
        jTabbedPaneMain.setTitleAt(2, testi.getString("Distribuzioni.stocastica"));    // NOI18N
        jTabbedPaneDistributionsTrenissimo.setTitleAt(0, testi.getString("Distribuzioni.tabbedPaneInitialDelay"));    // NOI18N
        jTabbedPaneDistributionsTrenissimo.setTitleAt(1, testi.getString("Distribuzioni.tabbedPaneDwellTime"));    // NOI18N
        jTabbedPaneDistributionsTrenissimo.setTitleAt(2, testi.getString("Distribuzioni.tabbedPaneDepartureInaccuracy"));    // NOI18N
        jTabbedPaneDistributionsTrenissimo.setTitleAt(3, testi.getString("Distribuzioni.tabbedPaneConnectionDelay"));    // NOI18N
        jTabbedPaneDistributionsTrenissimo.setTitleAt(4, testi.getString("Distribuzioni.tabbedPaneDriverPerformances"));    // NOI18N
        // The stochastic tab starts disabled; only the general and deterministic tabs can be
        // reached at first.
        jTabbedPaneMain.setEnabledAt(2, false);

        jButtonAddNewDistribution.setText(testi.getString("ManagerDistribuzioni.NuovaDistribuzione"));    // NOI18N
        jButtonAddDistributionFromFile.setText(testi.getString("ManagerDistribuzioni.NuovaDistribuzioneDaFile"));    // NOI18N
        jButtonEditSelectedDistribution.setText(testi.getString("ManagerDistribuzioni.ModificaDistribuzione"));    // NOI18N
        jButtonDeleteSelectedDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaDistribuzione"));    // NOI18N
        jButtonDeleteAllDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaTutteDistribuzioni"));    // NOI18N
        jButtonDeleteUnusedDistributions.setText(testi.getString("ManagerDistribuzioni.EliminaDistribuzioniInutilizzate"));    // NOI18N
        jButtonExportSelectedDistributions.setText(testi.getString("ManagerDistribuzioni.EspotaSelezionate"));    // NOI18N
        jButtonExportAllDistributions.setText(testi.getString("ManagerDistribuzioni.EspotaTutte"));    // NOI18N
        jLabelPickDistributionToAssignInitialDelay.setText(testi.getString("ManagerDistribuzioni.DistribuzioneDaAssegnare"));    // NOI18N
        jLabelPickDistributionToAssignDwellTime.setText(testi.getString("ManagerDistribuzioni.DistribuzioneDaAssegnare"));    // NOI18N
        jLabelPickDistributionToAssignDepartureInaccuracy.setText(testi.getString("ManagerDistribuzioni.DistribuzioneDaAssegnare"));    // NOI18N
        jLabelPickDistributionToAssignConnectionDelay.setText(testi.getString("ManagerDistribuzioni.DistribuzioneDaAssegnare"));    // NOI18N
        jButtonAssignDistributionInitialDelay.setText(testi.getString("ManagerDistribuzioni.Assegna"));    // NOI18N
        jButtonAssignDistribution.setText(testi.getString("ManagerDistribuzioni.Assegna"));    // NOI18N
        jButtonAssignDistributionPeak.setText(testi.getString("ManagerDistribuzioni.AssegnaPeak"));    // NOI18N
        jButtonAssignDistributionOffPeak.setText(testi.getString("ManagerDistribuzioni.AssegnaOffPeak"));    // NOI18N
        jButtonAssignDistributionDepartureInaccuracy.setText(testi.getString("ManagerDistribuzioni.Assegna"));    // NOI18N
        jLabelOnPeakTitle.setText(testi.getString("ManagerDistribuzioni.OnPeak"));    // NOI18N
        jLabelOffPeakTitle.setText(testi.getString("ManagerDistribuzioni.OffPeak"));    // NOI18N
        jButtonDeleteAllOnPeak.setText(testi.getString("ManagerDistribuzioni.Clear"));    // NOI18N
        jButtonDeleteAllOffPeak.setText(testi.getString("ManagerDistribuzioni.Clear"));    // NOI18N

        jLabelTrainsList.setText(testi.getString("Distribuzioni.listaTreni"));
        jLabelStationLoadFactor.setText(testi.getString("Distribuzioni.costruttoreGruppiStazioni"));    // NOI18N

        jComboBoxDistributionsInitialDelay.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));    // NOI18N
        jComboBoxDistributionsDwellTime.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));    // NOI18N
        jComboBoxDistributionsConnectionDelay.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));    // NOI18N

        jLabelMediaVarianza.setText(testi.getString("Distribuzioni.NessunaDistribuzioneSelezionata"));    // NOI18N

        jButtonCutAllSelectedCustomInitialDelay.setText(testi.getString("TaglioDistribuzioni.tagliaTutte"));    // NOI18N
        jButtonGenerateFromRealInitialDelay.setText(testi.getString("Distribuzioni.generaCustomDaReal"));    // NOI18N
        jButtonRemoveAssignmentsInitialDelay.setText(testi.getString("Distribuzioni.rimuoviAssegnazioniSelezionate"));    // NOI18N
        jButtonReplaceWithFittedDistributionsInitialDelay.setText(testi.getString("ManagerDistribuzioni.sostituisciDistribuzioniConFit"));    // NOI18N

        jButtonCutAllSelectedCustomDwellTime.setText(testi.getString("TaglioDistribuzioni.tagliaTutte"));    // NOI18N
        jButtonGenerateFromRealDwellTime.setText(testi.getString("Distribuzioni.generaCustomDaReal"));    // NOI18N
        jButtonRemoveAssignmentsDwellTime.setText(testi.getString("Distribuzioni.rimuoviAssegnazioniSelezionate"));    // NOI18N
        jButtonReplaceWithFittedDistributionsDwellTime.setText(testi.getString("ManagerDistribuzioni.sostituisciDistribuzioniConFit"));    // NOI18N

        jButtonCutAllSelectedCustomDepartureInaccuracy.setText(testi.getString("TaglioDistribuzioni.tagliaTutte"));    // NOI18N
        jButtonRemoveAssignmentsDepartureInaccuracy.setText(testi.getString("Distribuzioni.rimuoviAssegnazioniSelezionate"));    // NOI18N
        jButtonReplaceWithFittedDistributionsDepartureInaccuracy.setText(testi.getString("ManagerDistribuzioni.sostituisciDistribuzioniConFit"));    // NOI18N

        jButtonCopyInitialToConnectionDelay.setText(testi.getString("Distribuzioni.copyFromInitialDelay"));    // NOI18N
        jButtonAssignDistributionConnectionDelay.setText(testi.getString("ManagerDistribuzioni.Assegna"));    // NOI18N
        jButtonCutAllSelectedCustomConnectionDelay.setText(testi.getString("TaglioDistribuzioni.tagliaTutte"));    // NOI18N
        jButtonGenerateFromRealConnectionDelay.setText(testi.getString("Distribuzioni.generaCustomDaReal"));    // NOI18N
        jButtonRemoveAssignmentsConnectionDelay.setText(testi.getString("Distribuzioni.rimuoviAssegnazioniSelezionate"));    // NOI18N
        jButtonReplaceWithFittedDistributionsConnectionDelay.setText(testi.getString("ManagerDistribuzioni.sostituisciDistribuzioniConFit"));    // NOI18N

        jButtonCopyConnectionPeakToOffPeak.setText(testi.getString("Distribuzioni.copyDistributionsFromPeakToOffPeak"));    // NOI18N
        jButtonCopyConnectionOffPeakToPeak.setText(testi.getString("Distribuzioni.copyDistributionsFromOffPeakToPeak"));    // NOI18N
        jButtonAddCopy.setText(testi.getString("Distribuzioni.aggiungiCopiaDistribuzione"));    // NOI18N

        jLabelExportParameters.setText(testi.getString("Distribuzioni.exportParameters"));
        jLabelAdhesion.setText(testi.getString("Distribuzioni.adhesion"));
        jLabelDefaultTurnbackTime.setText(testi.getString("Distribuzioni.defaultTurnbackTime"));
        jButtonExportToTrenissimo.setText(testi.getString("Distribuzioni.exportToTrenissimo"));
        jButtonExportTrainSubset.setText(testi.getString("Distribuzioni.exportSubset"));
        jCheckBoxEnableSeeding.setText(testi.getString("Distribuzioni.enableSeeding"));
        
        jCheckBoxRequirePlatforms.setText(testi.getString("Distribuzioni.requirePlatforms"));
        jCheckBoxRequirePlatforms.setToolTipText(testi.getString("Distribuzioni.requirePlatformsTooltip"));
        jLabelCalculateDelaysBasedOn.setText(testi.getString("Distribuzioni.ritardiBasatiSu"));
        jRadioButtonWTTDelays.setText(testi.getString("Distribuzioni.orarioOperativo"));     // NOI18N
        jRadioButtonPublishedDelays.setText(testi.getString("Distribuzioni.orarioPubblicato")); // NOI18N

        placeHolderCartellaTimetable.setPlaceholder(testi.getString("Distribuzioni.timetableFolder"));
        placeHolderCartellaRollingStock.setPlaceholder(testi.getString("Distribuzioni.rollingStockFolder"));
        placeHolderCartellaSimulation.setPlaceholder(testi.getString("Distribuzioni.deterministicSimFolder"));
        placeHolderFileFixes.setPlaceholder(testi.getString("Distribuzioni.fixesFile"));

        jButtonScegliCartellaTimetable.setText(testi.getString("Distribuzioni.selezionaCartella"));
        jButtonScegliCartellaRollingStock.setText(testi.getString("Distribuzioni.selezionaCartella"));
        jButtonScegliCartellaSimulation.setText(testi.getString("Distribuzioni.selezionaCartella"));
        jButtonScegliFileFixes.setText(testi.getString("Distribuzioni.selezionaCartella"));
        jButtonScegliFileLog.setText(testi.getString("Distribuzioni.selezionaCartella"));

        placeHolderCartellaTimetable.setToolTipText(testi.getString("Distribuzioni.timetableFolderTooltip"));
        placeHolderCartellaRollingStock.setToolTipText(testi.getString("Distribuzioni.rollingStockFolderTooltip"));
        placeHolderCartellaSimulation.setToolTipText(testi.getString("Distribuzioni.deterministicSimFolderTooltip"));
        placeHolderFileFixes.setToolTipText(testi.getString("Distribuzioni.fixesFileFolderTooltip"));
        placeHolderLogFile.setToolTipText(testi.getString("Distribuzioni.logFile"));
    
        jCheckBoxGenerateLognormalAcceleration.setText(testi.getString("Distribuzioni.accelerazioneLognormale"));
        jCheckBoxGenerateLognormalBraking.setText(testi.getString("Distribuzioni.frenaturaLognormale"));
        jCheckBoxGenerateLognormalCruising.setText(testi.getString("Distribuzioni.regimeLognormale"));

        // Without the LFT entitlement, the lognormal options and their variance spinners are
        // hidden rather than removed, so they still hold values.
        if (!TrenoMain.getLicenza().hasEntitlement("LFT")) {
            jCheckBoxGenerateLognormalAcceleration.setVisible(false);
            jCheckBoxGenerateLognormalBraking.setVisible(false);
            jCheckBoxGenerateLognormalCruising.setVisible(false);
            jSpinnerVarianceAcceleration.setVisible(false);
            jSpinnerVarianceBraking.setVisible(false);
            jSpinnerVarianceCruising.setVisible(false);
        }

        // With nothing saved, the window starts at hour 0 with a duration of 24, i.e. one full
        // day.
        jTextOraInizio.setText(valoriSalvati.getOrDefault("OraInizio", 0).toString());
        jTextDurata.setText(valoriSalvati.getOrDefault("Durata", 24).toString());

        // These filters keep null when never saved, and null means the filter is unset, matching
        // the field initialisers.
        headCut = (Integer) valoriSalvati.getOrDefault("TaglioTeste", null);
        tailCut = (Integer) valoriSalvati.getOrDefault("TaglioCode", null);
        weekdays = (List<Boolean>) valoriSalvati.getOrDefault("Weekdays", null);
        dateFrom = (Date) valoriSalvati.getOrDefault("CircolatoDa", null);
        dateTo = (Date) valoriSalvati.getOrDefault("CircolatoA", null);
        delayThrTop = (Integer) valoriSalvati.getOrDefault("SogliaRitardoMax", null);
        delayThrBottom = (Integer) valoriSalvati.getOrDefault("SogliaRitardoMin", null);
        cutStopsMinTime = (Boolean) valoriSalvati.getOrDefault("TaglioFermate", null);
       
        placeHolderCartellaTimetable.setText((String) valoriSalvati.getOrDefault("TimetableDirectory", ""));
        placeHolderCartellaRollingStock.setText((String) valoriSalvati.getOrDefault("RollingStockDirectory", ""));
        placeHolderCartellaSimulation.setText((String) valoriSalvati.getOrDefault("DistributionsDirectory", ""));
        placeHolderFileFixes.setText((String) valoriSalvati.getOrDefault("FixesFile", ""));
        placeHolderLogFile.setText((String) valoriSalvati.getOrDefault("LogFile", ""));
        // Flags with no saved value default to unselected.
        jCheckBoxEnableSeeding.setSelected((Boolean) valoriSalvati.getOrDefault("SeedingEnabled", false));        
        jCheckBoxExportTimetable.setSelected((Boolean) valoriSalvati.getOrDefault("TimetableExportSelected", false));
        jCheckBoxExportRollingStock.setSelected((Boolean) valoriSalvati.getOrDefault("RollingStockExportSelected", false));
        jCheckBoxExportSimulation.setSelected((Boolean) valoriSalvati.getOrDefault("DistributionsExportSelected", false));
        jCheckBoxUseTimeFixes.setSelected((Boolean) valoriSalvati.getOrDefault("TimeFixesSelected", false));
        jCheckBoxMakeLogFile.setSelected((Boolean) valoriSalvati.getOrDefault("LogFileSelected", false));
        
        // The two dwell time tables start with equal halves of the split pane.
        jSplitPaneAssignDistributionsDwellTime.setDividerLocation(0.5);

        // Saved values are applied in two passes: the keys read one by one above, then whatever
        // SalvataggiFrame restores here. Anything that pass sets can overwrite the direct reads,
        // and updateAssignTM runs only after both.
        SalvataggiFrame.carica(this, valoriSalvati);
        updateAssignTM();

        // The flag turns true only after every model, label and saved value is in place, so
        // anything that tests it during construction still sees the frame as not ready. The tipo
        // codice handler is then called by hand with a null event, once everything it may read is
        // loaded; any change there must accept a null event.
        inizializzato = true;

        jComboBoxTipiCodiceItemStateChanged(null);
        // Selection events from the manager table are handled only from here on, after
        // initialisation, so restoring state does not trigger them.
        jTableDistributionsManager.getSelectionModel().addListSelectionListener(tsh);

        TableRowSorter<DistributionsManagerTableModel> trs = new TableRowSorter<>(managerTM);
        // Columns 0 and 1 sort ignoring case. This assumes both hold String values; other columns
        // use the sorter's default comparison.
        trs.setComparator(0, String.CASE_INSENSITIVE_ORDER);
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
        jTableDistributionsManager.setRowSorter(trs);
        
        jTableAssignDistributionsInitialDelay.setDefaultRenderer(Object.class, new AssignDistributionsCellRenderer());
        jTableAssignDistributionsOnPeakDwellTime.setDefaultRenderer(Object.class, new AssignDistributionsCellRenderer());
        jTableAssignDistributionsOffPeakDwellTime.setDefaultRenderer(Object.class, new AssignDistributionsCellRenderer());
        jTableAssignDistributionsDepartureInaccuracy.setDefaultRenderer(Object.class, new AssignDistributionsCellRenderer());
        jTableAssignDistributionsConnectionDelay.setDefaultRenderer(Object.class, new AssignDistributionsCellRenderer());
        // Driver performance cells are rendered by class Double, whereas the distribution tables
        // use a renderer for Object.
        jTableAssignDriverPerformances.setDefaultRenderer(Double.class, new DriverCellRenderer());
	// The listener instance is not kept in any field.
	new DriverPerformancesCopyPasteActionListener(jTableAssignDriverPerformances);

        // adhesion is a double, so the default 100 shows as "100.0"; the turnback time is an int
        // and shows as "60".
        jTextFieldAdhesion.setText(Objects.toString(adhesion, ""));
        jTextFieldDefaultTurnbackTime.setText(Objects.toString(defaultTurnbackTime, ""));
        
        jPanelRollingStock.setVisible(false);
        // This forces timetable export on and hides the box, overriding the
        // TimetableExportSelected value read from saved settings above, so that saved value never
        // shows.
        jCheckBoxExportTimetable.setSelected(true);
        jCheckBoxExportTimetable.setVisible(false);
        // All three variances are reset to 60.0 on every opening, even when the lognormal controls
        // were hidden for lack of the LFT entitlement.
        jSpinnerVarianceAcceleration.setValue(DEFAULT_DRIVER_VARIANCE);
        jSpinnerVarianceBraking.setValue(DEFAULT_DRIVER_VARIANCE);
        jSpinnerVarianceCruising.setValue(DEFAULT_DRIVER_VARIANCE);
    }

	/**
	 * Rebuilds or refreshes every assignment table model whenever the train bundles change.
	 */
	void fireTrainBundlesModificati() {
		updateAssignTM();
	}

	private void addRemoveSelectedStationsGroup(boolean select) {
        int selInd = jListStationLoadFactor.getSelectedIndex();
        
        // List index i maps to descriptor i. A negative index means nothing is selected, so the
        // call is ignored.
        if (selInd >= ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario).size() || selInd < 0) {
			return;
		}
		else {
			ColumnDescriptor cd = ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario).get(selInd);
			if (select) {
				colonneSelezionate.add(cd);
			}
			else {
				colonneSelezionate.remove(cd);
			}
		}
		
		// Every check or uncheck updates the load-factor data at once, so the tables follow the
		// selection.
		aggiornaDatiLoadFactor();
	}

	private void aggiornaListaGruppiStazioni() {
		// Checkboxes are rebuilt from the current descriptor list. Their checked state comes from
		// colonneSelezionate, so the selection survives a change of code type.
		jListStationLoadFactor.removeAll();
		LinkedList<JCheckBox> jcbList = new LinkedList<JCheckBox>();
		for (ColumnDescriptor cd : ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario)) {
			String desc;
			// The descriptor with value 0 is the departure station and gets a fixed label, not a
			// coded description.
			if (cd.getValue() == 0) {
				//stazione partenza
				desc = testi.getString("Distribuzioni.stazionePartenza");
			}
			else {
				desc = cd.getDescription(tipoCodiceModel.getSelectedItem());
			}
			 //da gestire come "vuoto"
			if (desc == null) {
				desc = "";
			}
			JCheckBox jcb = new JCheckBox(desc);
			jcb.setSelected(colonneSelezionate.contains(cd));
			jcb.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					addRemoveSelectedStationsGroup(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
			jcbList.add(jcb);
		}
		jListStationLoadFactor.setListData(jcbList.toArray(new JCheckBox[jcbList.size()]));
	}
	
	/**
	 * Returns the selected descriptors in the order of the master descriptor list, not in the
	 * order they were checked.
	 */
	private List<ColumnDescriptor> getDescrittoriColonneSelezionate() {
		List<ColumnDescriptor> cdList = new LinkedList<ColumnDescriptor>();
		for (ColumnDescriptor cd : ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario)) {
			if (colonneSelezionate.contains(cd)) {
				cdList.add(cd);
			}
		}
		return cdList;
	}

	private Map<IDTreno, TrainBundlesTreeMutableTreeNode> getMapTreni() {
		return trainBundlesDefinitionPanel.getMapTreni();
	}

	private Map<TrainBundlesTreeMutableTreeNode, IDTreno> getMapTreniInversa() {
		return trainBundlesDefinitionPanel.getMapTreniInversa();
	}
	
	/**
	 * Maps each train bundle to the columns where its trains make a planned stop or departure
	 * inside the simulated zone. Passing and arrival-only entries are ignored. A null peak means
	 * no peak filter. Otherwise only stations whose load factor is among the given descriptors
	 * count. The partenza flag is not read here.
	 */
	private Map<DatiTrainBundle, Set<ColumnDescriptor>> getTrainBundlesUsages(boolean partenza, List<ColumnDescriptor> cdList, Boolean peak) {
		//creo un map con chiave il valore del descrittore colonna e valore il descrittore stesso
		Map<Integer, ColumnDescriptor> mapColDesc = new HashMap<Integer, ColumnDescriptor>(); 
		// A descriptor that is not a station load factor means peak/off-peak columns. Then stops
		// are grouped by time band, not by station.
		boolean areDescrizioniOraDiPunta = false;
		for (ColumnDescriptor cd : cdList) {
			if (!cd.isStationLoadFactor()) {
				areDescrizioniOraDiPunta = true;
			}
			mapColDesc.put(cd.getValue(), cd);
		}
		
		Map<Integer, DatiTrainBundle> mapIdTrainBundles = new HashMap<Integer, DatiTrainBundle>();
		for (DatiTrainBundle dtb : getDatiTrainBundles()) {
			mapIdTrainBundles.put(dtb.getBundleId(), dtb);
		}
		
		Map<DatiTrainBundle, Set<ColumnDescriptor>> mapUsages = new HashMap<DatiTrainBundle, Set<ColumnDescriptor>>();
		Set<Integer> setLocalitaInZonaSimulazione = getLocalitaSet();
		Map<TrainBundlesTreeMutableTreeNode, IDTreno> mapTreniInv = getMapTreniInversa();
		
		for (TrainBundlesTreeMutableTreeNode node : mapTreniInv.keySet()) {
			IDTreno idt = mapTreniInv.get(node);
			if (node.getDelayGroupID() != null) {
				DatiTrainBundle dtb = mapIdTrainBundles.get(node.getDelayGroupID());
				
				LinkedList<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(idt);
				if (dplList != null && !dplList.isEmpty()) {
					for (DatiPercorsoLocalita dpl : dplList) {
						//consider only the stations in the simulated zone
						if (setLocalitaInZonaSimulazione.contains(dpl.idLocalita)) {
							if (dpl.tipoPassaggio != TipoPassaggio.TRANSITO && dpl.tipoPassaggio != TipoPassaggio.ARRIVO) {
								int idArco = dpl.datiPercorsoArco.idArco;
								int idStationLoadFactor = interfacciaOrario.getInfrastruttura().mapLocalita()
															.get(dpl.idLocalita).getStationLoadFactor().getID();
								
								// With a peak filter, stations whose load-factor id has no column
								// are skipped. Otherwise the lookup below would return null.
								if (peak != null && !mapColDesc.containsKey(idStationLoadFactor)) {
									continue; 
								}
								
								boolean isOraDiPunta = interfacciaOrario.getPerditempi().isInOraDiPunta(
										interfacciaOrario.getTreni().getCategoriaTreno(idt), idArco, dpl.oraPartenza);
								
								if (areDescrizioniOraDiPunta) {
									// Descriptor values 0 and 1 are the peak and off-peak columns,
									// looked up by these keys.
									ColumnDescriptor cd = mapColDesc.get(isOraDiPunta ? 0 : 1);
									if (!mapUsages.containsKey(dtb)) {
										mapUsages.put(dtb, new HashSet<ColumnDescriptor>());
									}
									mapUsages.get(dtb).add(cd);
								}
								else {
									ColumnDescriptor cd = mapColDesc.get(idStationLoadFactor);
									
									// With peak true, only stops in a peak band are kept. With
									// peak false, a stop is kept only when its peak state equals
									// (value == 1). For example, value 1 keeps peak stops and
									// value 2 keeps off-peak stops.
									if (peak != null && cd.getValue() != null && 
											isOraDiPunta != ((cd.getValue() == 1) || peak)) {
										continue;
									}
									if (!mapUsages.containsKey(dtb)) {
										mapUsages.put(dtb, new HashSet<ColumnDescriptor>());
									}
									mapUsages.get(dtb).add(cd);
								}
							}
						}
					}
				}
			}
		}
		
		return mapUsages;
	}
	
	/**
	 * Always returns a new list, empty when the panel or its bundles are not there yet. Callers
	 * may modify it.
	 */
	private LinkedList<DatiTrainBundle> getDatiTrainBundles() {
		if (trainBundlesDefinitionPanel == null ||
				trainBundlesDefinitionPanel.getTrainBundles() == null) {
			return new LinkedList<DatiTrainBundle>();
		}
		else { 
			return new LinkedList<DatiTrainBundle>(trainBundlesDefinitionPanel.getTrainBundles().keySet());
		}
	}
	
    private Map<DatiTrainBundle, Set<ColumnDescriptor>> getUtilizziInitialDelay() {
    	return getTrainBundlesUsages(true, ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), null);
    }
	
    private Map<DatiTrainBundle, Set<ColumnDescriptor>> getUtilizziDwellTime(boolean peak) {
    	return getTrainBundlesUsages(false, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), peak);
    }
    
    private Map<DatiTrainBundle, Set<ColumnDescriptor>> getUtilizziDepartureInaccuracy() {
    	return getTrainBundlesUsages(false, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), null);
    }
    
    private Map<DatiTrainBundle, Set<ColumnDescriptor>> getUtilizziConnectionDelay() {
    	return getTrainBundlesUsages(true, ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), null);
    }

	private void updateAssignTM() {
    	if (deterministicSetupPanel != null) {
    		deterministicSetupPanel.updateTrainBundles(getDatiTrainBundles());
    	}

		// The first call creates the models. Later calls update them in place, so the tables keep
		// the same model objects. Key 0 of the dwell-time map is the peak model and key 1 the
		// off-peak one. The driver-performance model is only updated here, so it must already
		// exist before the second call.
		if (assignmentTMMapDwellTime == null) {
			assignmentTMInitialDelay = new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(), 
						ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), getUtilizziInitialDelay(), testi,
						tipoCodiceModel.getSelectedItem(), true, true);
			assignmentTMMapDwellTime = new HashMap<Integer, AssignDistributionsTableModel>();
			assignmentTMMapDwellTime.put(0, new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(), 
					getDescrittoriColonneSelezionate(), getUtilizziDwellTime(true), testi,
					tipoCodiceModel.getSelectedItem(), true, true));
			assignmentTMMapDwellTime.put(1, new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(),
					getDescrittoriColonneSelezionate(), getUtilizziDwellTime(false), testi,
					tipoCodiceModel.getSelectedItem(), true, true));			
			assignmentTMDepartureInaccuracy = new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(),
				getDescrittoriColonneSelezionate(), getUtilizziDepartureInaccuracy(), testi,
				tipoCodiceModel.getSelectedItem(), true, true);
			assignmentTMConnectionDelay = new AssignDistributionsTableModel(interfacciaOrario, getDatiTrainBundles(),
				ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), getUtilizziConnectionDelay(), testi,
				tipoCodiceModel.getSelectedItem(), true, true);			
		}
		else {
			assignmentTMInitialDelay.updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
										ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), jTableAssignDistributionsInitialDelay);
			assignmentTMInitialDelay.updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMInitialDelay.updatePlannedOperationsMap(getUtilizziInitialDelay());
			assignmentTMMapDwellTime.get(0).updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
								getDescrittoriColonneSelezionate(), jTableAssignDistributionsOnPeakDwellTime);
			assignmentTMMapDwellTime.get(0).updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMMapDwellTime.get(0).updatePlannedOperationsMap(getUtilizziDwellTime(true));
			assignmentTMMapDwellTime.get(1).updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
					getDescrittoriColonneSelezionate(), jTableAssignDistributionsOffPeakDwellTime);
			assignmentTMMapDwellTime.get(1).updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMMapDwellTime.get(1).updatePlannedOperationsMap(getUtilizziDwellTime(false));
			assignmentTMDepartureInaccuracy.updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
					getDescrittoriColonneSelezionate(), jTableAssignDistributionsDepartureInaccuracy);
			assignmentTMDepartureInaccuracy.updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMDepartureInaccuracy.updatePlannedOperationsMap(getUtilizziDepartureInaccuracy());
			assignmentTMConnectionDelay.updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(), 
					ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), jTableAssignDistributionsConnectionDelay);
			assignmentTMConnectionDelay.updateTipoCodice(tipoCodiceModel.getSelectedItem());
			assignmentTMConnectionDelay.updatePlannedOperationsMap(getUtilizziConnectionDelay());
			assignmentTMDriverPerformances.updateTrainBundlesEDescrittoriColonne(getDatiTrainBundles(),
				ColumnDescriptor.getListDescrittoriPrestazioniDriver(testi), jTableAssignDriverPerformances);
			assignmentTMDriverPerformances.updateTipoCodice(tipoCodiceModel.getSelectedItem());
		}
	}
	
	public void redefineDistributionsComboBox() {
		// While true, this flag tells other code that item events fired by removing and adding
		// entries come from the rebuild.
		rebuildingComboBox = true;
		
		jComboBoxDistributionsInitialDelay.removeAllItems();
		jComboBoxDistributionsDwellTime.removeAllItems();
		jComboBoxDistributionsDepartureInaccuracy.removeAllItems();
		jComboBoxDistributionsConnectionDelay.removeAllItems();
		
		//add also the "actual distribution" options only for some combo boxes
		jComboBoxDistributionsInitialDelay.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));
		jComboBoxDistributionsDwellTime.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));
		jComboBoxDistributionsConnectionDelay.addItem(testi.getString("ManagerDistribuzioni.DistribuzioneReale"));
		
		List<String> dNames = new ArrayList<String>();
		for (int j = 0; j < managerTM.getRowCount(); j++) {
			dNames.add(managerTM.getIthName(j));
		}
		// Names are sorted without regard to case, so the stored indexes refer to this sorted
		// order, not to the manager table rows.
		Collections.sort(dNames, String.CASE_INSENSITIVE_ORDER);
		for (String dName : dNames) {
			jComboBoxDistributionsInitialDelay.addItem(dName);
			jComboBoxDistributionsDwellTime.addItem(dName);
			jComboBoxDistributionsDepartureInaccuracy.addItem(dName);
			jComboBoxDistributionsConnectionDelay.addItem(dName);
		}
		rebuildingComboBox = false;

		// A saved index can fall outside a box that now has fewer entries. setSelectedIndex then
		// throws, and the exception is swallowed. The boxes after the failing one in this sequence
		// keep their default selection.
		try {
			jComboBoxDistributionsInitialDelay.setSelectedIndex(lastSelectedIndexInComboBoxInitialDelay);
			jComboBoxDistributionsDwellTime.setSelectedIndex(lastSelectedIndexInComboBoxDwellTime);
			jComboBoxDistributionsDepartureInaccuracy.setSelectedIndex(lastSelectedIndexInComboBoxDepartureInaccuracy);
			jComboBoxDistributionsConnectionDelay.setSelectedIndex(lastSelectedIndexInComboBoxConnectionDelay);
		}
		catch (Exception saveex) { }
	}
	
	protected void updateManagerHistogram() {
		// With no selected row, the last shown distribution is redrawn. A selected view row is
		// converted to a model index because the manager table can be sorted.
		int row = jTableDistributionsManager.getSelectedRow();
		if(row == -1){
			row = lastSelectedRow;
		}else{
			row=jTableDistributionsManager.convertRowIndexToModel(row);
			lastSelectedRow = row;
		}
	
		if (row >= 0) {
			
			Distribution distribution = managerTM.getIthDistribution(row);
			// Rows without a distribution leave the chart unchanged.
			if (distribution == null) {
				return;
			}
	
			String name = managerTM.getIthName(row);
			updateHistogram(distribution.histogram, name);
		}
	}
	
	protected void updateHistogram(Map<Integer, Integer> histogram, String title) {
		
		if (jPanelDistributionHistogram == null) {
			return;
		}
		
	    //Recupero il JFreeChart corrente e aggiorno l'istogramma
		JFreeChart jfreechart = ((ZoomableChartPanel) jPanelDistributionHistogram).getChart();
	    XYSeriesCollection seriesDataset = new XYSeriesCollection();
	    IntervalXYDataset dataset = null;
	    if (dataset == null) {
			dataset = new XYBarDataset(seriesDataset, 1/3D);
			XYPlot xyplot = jfreechart.getXYPlot();
			xyplot.getRangeAxis().setLabel(testi.getString("Distribuzioni.label"));
			xyplot.setDataset(dataset);
			XYItemRenderer xyitemrenderer = xyplot.getRenderer();
			xyitemrenderer.setBaseToolTipGenerator(new XYToolTipDistribuzioneCumulativa(
					testi.getString("Distribuzioni.toolTipDistribuzioneCumulativa"),histogram));
	    }
		
	    XYSeries serie = new XYSeries(testi.getString("Distribuzioni.didascalia"));
	  	// With a null histogram, Distribution.DEFINITION is the divisor used for the axis scaling
	  	// and the series stays empty.
	  	double valsInHistogram = Distribution.DEFINITION;
	  	if (histogram != null) {
		  	valsInHistogram = 0;
			for (int count : histogram.values()) {
				valsInHistogram += count;
			}
			double percentuale = valsInHistogram;
			int ultimoValore = -1;

			Iterator<Map.Entry<Integer, Integer>> histogramIterator = histogram.entrySet().iterator();
			while (histogramIterator.hasNext()) {
				
				Map.Entry<Integer, Integer> entry = histogramIterator.next();
				// Each bar is centred on its integer bin and plotted as a percentage. For example,
				// counts {2:3, 3:1} give 4 values and points (2.5, 75.0) and (3.5, 25.0).
				serie.add(entry.getKey() + 0.5, 100.0 * entry.getValue() / valsInHistogram);
				// This holds whatever count is left after all entries are subtracted. Any
				// remainder is drawn one bin past the last key.
				percentuale -= entry.getValue();
				ultimoValore = entry.getKey();
			}
			
			if (percentuale > 0) {
				serie.add(ultimoValore + 1, percentuale / valsInHistogram);
			}
	  	}
		
	    // The dataset is new on every call, so only this series is shown.
	    seriesDataset.removeAllSeries();
	    seriesDataset.addSeries(serie);
	    
	    jfreechart.setTitle(title);
	    
	    jPanelDistributionHistogram.repaint();
	    
	    ((XYBarDataset) dataset).setBarWidth(2);
	    
	  	if (histogram != null) {
			Integer minX = null; Integer maxX = null; Integer minY = null; Integer maxY = null;
			for (int x : histogram.keySet()) {
				if (minX == null || x < minX) {
					minX = x;
				}
				if (maxX == null || x > maxX) {
					maxX = x;
				}
				Integer y = histogram.get(x);
				if (minY == null || y < minY) {
					minY = y;
				}
				if (maxY == null || y > maxY) {
					maxY = y;
				}
			}
			if (minX != null && maxX != null && minY != null && maxY != null) {
				((ZoomableChartPanel) jPanelDistributionHistogram).updateGraphBounds(minX, maxX + 1, 0.0, maxY * 100.0 / valsInHistogram, false, true);
			}
	  	}
	  	
	  	updateMediaVarianzaLabel(histogram);
	}


	/**
	 * A null histogram shows the "no distribution selected" text instead of statistics.
	 */
	private void updateMediaVarianzaLabel(Map<Integer, Integer> histogram) {
		if (histogram == null) {
			jLabelMediaVarianza.setText(testi.getString("Distribuzioni.NessunaDistribuzioneSelezionata"));
			return;
		}
		
		double mean, variance, tot = 0, nPieces = 0;
		for (Integer key : histogram.keySet()) {
			// The mean uses bin midpoints: counts {2:3, 3:1} give (2.5·3 + 3.5·1) / 4 = 2.75.
			tot += ((double) key + 0.5) * histogram.get(key);
			nPieces += histogram.get(key);
		}
		
		// An empty histogram gives 0/0, so the label shows NaN for both values.
		mean = tot / nPieces;
		
		tot = 0;
		for (Integer key : histogram.keySet()) {
			tot += Math.pow((double) key + 0 - mean, 2.0) * histogram.get(key);
		}
		
		variance = tot / nPieces;
		
		
		jLabelMediaVarianza.setText(testi.getString("CostruzioneDistribuzioni.media") + ": " + String.format("%.3f", mean) + 
				", " + testi.getString("CostruzioneDistribuzioni.varianza") + ": " + String.format("%.3f", variance));
	}
    
    /** Builds the bar chart used as histogram of the selected distribution. */
    private ZoomableChartPanel createChart() {
        XYSeriesCollection seriesDataset = new XYSeriesCollection();
        // The arguments, in order, are: empty title, localized x label, a numeric (not date) x
        // axis, localized y label, the dataset, vertical bars, no legend, tooltips on, no URLs.
        JFreeChart chart = ChartFactory.createXYBarChart(
                "",
                testi.getString("Distribuzioni.secondi"),
                false,
                testi.getString("Distribuzioni.treni"),
                seriesDataset,
                PlotOrientation.VERTICAL,
                false,
                true,
                false
        );
        chart.setBackgroundPaint( Color.white );
        XYPlot plot = chart.getXYPlot();
        XYItemRenderer itemRenderer = plot.getRenderer();
        // Only series 0 gets this colour. Any further series fall back to the renderer's default
        // paints.
        itemRenderer.setSeriesPaint( 0 , Color.DARK_GRAY );
        // The localized pattern receives the series name, x and y. X uses the default
        // DecimalFormat and y is fixed at three decimals, so a y of 0.12345 shows as "0.123".
        StandardXYToolTipGenerator tooltipGenerator = new StandardXYToolTipGenerator(
                testi.getString("Distribuzioni.commentoBarra1Sec"),
                new DecimalFormat(), new DecimalFormat( "0.000" )
        );
        itemRenderer.setBaseToolTipGenerator( tooltipGenerator );
        // The cast holds because createXYBarChart installs an XYBarRenderer. It is the same object
        // as itemRenderer.
        XYBarRenderer  barRenderer = (XYBarRenderer) plot.getRenderer();
        // A flat painter, so bars are drawn without the default gradient shading.
        barRenderer.setBarPainter( new StandardXYBarPainter() );
        // The margin removes half of each bar's width. A bar spanning one second on the x axis is
        // drawn half a second wide, leaving gaps between bars.
        barRenderer.setMargin( 0.5 );
        plot.setBackgroundPaint( Color.lightGray );
        plot.setRangeGridlinePaint( Color.white );
        // The chart is wrapped in the project's zoomable panel. initComponents later gives this
        // panel an empty GroupLayout.
        return new ZoomableChartPanel( chart );
    }

    /** Creates and lays out all the components of the frame. */
    private void initComponents() {
        buttonGroupDeterministicStochastic = new javax.swing.ButtonGroup();
        buttonGroupDelaysBasedOn = new javax.swing.ButtonGroup();
        jTabbedPaneMain = new javax.swing.JTabbedPane();
        jPanelGeneral = new javax.swing.JPanel();
        jPanelSelezioni = new javax.swing.JPanel();
        jLabelAreeSim = new javax.swing.JLabel();
        jLabelReferenceDate = new javax.swing.JLabel();
        jLabelFrom = new javax.swing.JLabel();
        jTextOraInizio = new javax.swing.JTextField();
        jTextDurata = new javax.swing.JTextField();
        jLabelTo = new javax.swing.JLabel();
        jLabelTipoCodice = new javax.swing.JLabel();
        jComboBoxTipiCodice = new javax.swing.JComboBox<>();
        jButtonPopolaListaTreni = new javax.swing.JButton();
        jButtonConfermaLista = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();
        jPanel10 = new javax.swing.JPanel();
        datePickerData = new com.michaelbaranov.microba.calendar.DatePicker();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextAreaTreni = new javax.swing.JTextArea();
        jLabelTrainsList = new javax.swing.JLabel();
        jComboBoxSimArea = new javax.swing.JComboBox<>();
        jPanelExportParameters = new javax.swing.JPanel();
        jLabelAdhesion = new javax.swing.JLabel();
        jTextFieldAdhesion = new javax.swing.JTextField();
        jLabelExportParameters = new javax.swing.JLabel();
        jTextFieldDefaultTurnbackTime = new javax.swing.JTextField();
        jLabelDefaultTurnbackTime = new javax.swing.JLabel();
        jPanelTimetable = new javax.swing.JPanel();
        placeHolderCartellaTimetable = new com.cymelia.fondamentali.PlaceHolderTextField();
        jButtonScegliCartellaTimetable = new javax.swing.JButton();
        jCheckBoxExportTimetable = new javax.swing.JCheckBox();
        jPanelRollingStock = new javax.swing.JPanel();
        placeHolderCartellaRollingStock = new com.cymelia.fondamentali.PlaceHolderTextField();
        jButtonScegliCartellaRollingStock = new javax.swing.JButton();
        jCheckBoxExportRollingStock = new javax.swing.JCheckBox();
        jPanelDistributions = new javax.swing.JPanel();
        jCheckBoxExportSimulation = new javax.swing.JCheckBox();
        jButtonScegliCartellaSimulation = new javax.swing.JButton();
        placeHolderCartellaSimulation = new com.cymelia.fondamentali.PlaceHolderTextField();
        jPanelDistributions3 = new javax.swing.JPanel();
        jCheckBoxMakeLogFile = new javax.swing.JCheckBox();
        jButtonScegliFileLog = new javax.swing.JButton();
        placeHolderLogFile = new com.cymelia.fondamentali.PlaceHolderTextField();
        jPanelDistributions1 = new javax.swing.JPanel();
        jCheckBoxUseTimeFixes = new javax.swing.JCheckBox();
        jButtonScegliFileFixes = new javax.swing.JButton();
        placeHolderFileFixes = new com.cymelia.fondamentali.PlaceHolderTextField();
        jPanel3 = new javax.swing.JPanel();
        jLabelCalculateDelaysBasedOn = new javax.swing.JLabel();
        jRadioButtonPublishedDelays = new javax.swing.JRadioButton();
        jRadioButtonWTTDelays = new javax.swing.JRadioButton();
        jCheckBoxEnableSeeding = new javax.swing.JCheckBox();
        jCheckBoxRequirePlatforms = new javax.swing.JCheckBox();
        jRadioButtonDeterministic = new javax.swing.JRadioButton();
        jRadioButtonStochastic = new javax.swing.JRadioButton();
        jLabelSimulationType = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jButtonSalva = new javax.swing.JButton();
        jButtonCarica = new javax.swing.JButton();
        jPanel8 = new javax.swing.JPanel();
        jButtonExportToTrenissimo = new javax.swing.JButton();
        jPanel9 = new javax.swing.JPanel();
        jButtonExportTrainSubset = new javax.swing.JButton();
        jComboBoxGruppoCollezioni = new javax.swing.JComboBox<>();
        jLabelCollectionGroup = new javax.swing.JLabel();
        jSplitPaneMain = new javax.swing.JSplitPane();
        jPanelGruppiStazioni = new javax.swing.JPanel();
        jLabelStationLoadFactor = new javax.swing.JLabel();
        jScrollPane5 = new javax.swing.JScrollPane();
        jListStationLoadFactor = new com.cymelia.fondamentali.CheckBoxList();
        // Passing this from inside initComponents exposes the frame to the panel before
        // construction has finished.
        trainBundlesDefinitionPanel = new TrainBundlesDefinitionPanel(interfacciaOrario, testi, this);
        deterministicSetupPanel = new DeterministicSetupPanel();
        jPanelStochastic = new javax.swing.JPanel();
        jSplitPaneDistributions = new javax.swing.JSplitPane();
        jPanelLargeCreateDistributions = new javax.swing.JPanel();
        jSplitPaneCreateDistributions = new javax.swing.JSplitPane();
        jPanelCreateDistributions = new javax.swing.JPanel();
        jScrollPane7 = new javax.swing.JScrollPane();
        jTableDistributionsManager = new javax.swing.JTable();
        jPanelManageAddEditrButtons = new javax.swing.JPanel();
        jButtonAddNewDistribution = new javax.swing.JButton();
        jButtonAddDistributionFromFile = new javax.swing.JButton();
        jButtonEditSelectedDistribution = new javax.swing.JButton();
        jButtonAddCopy = new javax.swing.JButton();
        jPanelManageDeleteButtons = new javax.swing.JPanel();
        jButtonDeleteSelectedDistributions = new javax.swing.JButton();
        jButtonDeleteAllDistributions = new javax.swing.JButton();
        jButtonDeleteUnusedDistributions = new javax.swing.JButton();
        jPanelManageExportButtons = new javax.swing.JPanel();
        jButtonExportSelectedDistributions = new javax.swing.JButton();
        jButtonExportAllDistributions = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        // The histogram panel comes from createChart rather than a plain JPanel, which is why
        // testi is needed this early.
        jPanelDistributionHistogram = createChart();
        jLabelMediaVarianza = new javax.swing.JLabel();
        jTabbedPaneDistributionsTrenissimo = new javax.swing.JTabbedPane();
        jPanelInitialDelayDistributions = new javax.swing.JPanel();
        jButtonCutAllSelectedCustomInitialDelay = new javax.swing.JButton();
        jButtonGenerateFromRealInitialDelay = new javax.swing.JButton();
        jButtonRemoveAssignmentsInitialDelay = new javax.swing.JButton();
        jPanelDistrToAssignInitialDelay = new javax.swing.JPanel();
        jLabelPickDistributionToAssignInitialDelay = new javax.swing.JLabel();
        jComboBoxDistributionsInitialDelay = new javax.swing.JComboBox<>();
        jPanelAssignDistributionsButtonsInitialDelay = new javax.swing.JPanel();
        jButtonAssignDistributionInitialDelay = new javax.swing.JButton();
        jButtonReplaceWithFittedDistributionsInitialDelay = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        jScrollPane12 = new javax.swing.JScrollPane();
        // The same override is used for all five assignment tables. The table fills the viewport
        // while its preferred width is smaller than the viewport's. When it is wider, it keeps its
        // preferred width and the scroll pane scrolls horizontally, which works together with
        // AUTO_RESIZE_OFF set below.
        jTableAssignDistributionsInitialDelay = new javax.swing.JTable()
            {
                @Override
                public boolean getScrollableTracksViewportWidth()
                {
                    // getParent is the viewport once the table is placed in its scroll pane. Swing
                    // asks this question only during layout inside that pane.
                    return getPreferredSize().width < getParent().getWidth();
                }
            };
        jPanelDwellTimeDistributions = new javax.swing.JPanel();
        jSplitPaneAssignDistributionsDwellTime = new javax.swing.JSplitPane();
        jPanelAssignDistributionsOnPeakDwellTime = new javax.swing.JPanel();
        jScrollPane10 = new javax.swing.JScrollPane();
        jTableAssignDistributionsOnPeakDwellTime = new javax.swing.JTable()
            {
                @Override
                public boolean getScrollableTracksViewportWidth()
                {
                    return getPreferredSize().width < getParent().getWidth();
                }
            };
        jLabelOnPeakTitle = new javax.swing.JLabel();
        jButtonCopyPeakToOffPeak = new javax.swing.JButton();
        jButtonDeleteAllOnPeak = new javax.swing.JButton();
        jPanelAssignDistributionsOffPeakDwellTime = new javax.swing.JPanel();
        jLabelOffPeakTitle = new javax.swing.JLabel();
        jButtonCopyPeakToOffPeak1 = new javax.swing.JButton();
        jButtonDeleteAllOffPeak = new javax.swing.JButton();
        jScrollPane11 = new javax.swing.JScrollPane();
        jTableAssignDistributionsOffPeakDwellTime = new javax.swing.JTable()
            {
                @Override
                public boolean getScrollableTracksViewportWidth()
                {
                    return getPreferredSize().width < getParent().getWidth();
                }
            };
        jButtonCutAllSelectedCustomDwellTime = new javax.swing.JButton();
        jButtonGenerateFromRealDwellTime = new javax.swing.JButton();
        jButtonRemoveAssignmentsDwellTime = new javax.swing.JButton();
        jPanelDistrToAssignDwellTime = new javax.swing.JPanel();
        jLabelPickDistributionToAssignDwellTime = new javax.swing.JLabel();
        jComboBoxDistributionsDwellTime = new javax.swing.JComboBox<>();
        jPanelAssignDistributionsButtonsDwellTime = new javax.swing.JPanel();
        jButtonAssignDistributionPeak = new javax.swing.JButton();
        jButtonAssignDistribution = new javax.swing.JButton();
        jButtonAssignDistributionOffPeak = new javax.swing.JButton();
        jButtonReplaceWithFittedDistributionsDwellTime = new javax.swing.JButton();
        jPanelDepartureInaccuracyDistributions = new javax.swing.JPanel();
        jButtonCutAllSelectedCustomDepartureInaccuracy = new javax.swing.JButton();
        jButtonRemoveAssignmentsDepartureInaccuracy = new javax.swing.JButton();
        jPanelDistrToAssign2 = new javax.swing.JPanel();
        jLabelPickDistributionToAssignDepartureInaccuracy = new javax.swing.JLabel();
        jComboBoxDistributionsDepartureInaccuracy = new javax.swing.JComboBox<>();
        jPanelAssignDistributionsButtons2 = new javax.swing.JPanel();
        jButtonAssignDistributionDepartureInaccuracy = new javax.swing.JButton();
        jButtonReplaceWithFittedDistributionsDepartureInaccuracy = new javax.swing.JButton();
        jPanel7 = new javax.swing.JPanel();
        jScrollPane14 = new javax.swing.JScrollPane();
        jTableAssignDistributionsDepartureInaccuracy = new javax.swing.JTable()
            {
                @Override
                public boolean getScrollableTracksViewportWidth()
                {
                    return getPreferredSize().width < getParent().getWidth();
                }
            };
        jPanelConnectionDelayDistributions = new javax.swing.JPanel();
        jButtonCutAllSelectedCustomConnectionDelay = new javax.swing.JButton();
        jButtonRemoveAssignmentsConnectionDelay = new javax.swing.JButton();
        jPanelDistrToAssignConnectionDelay = new javax.swing.JPanel();
        jLabelPickDistributionToAssignConnectionDelay = new javax.swing.JLabel();
        jComboBoxDistributionsConnectionDelay = new javax.swing.JComboBox<>();
        jPanelAssignDistributionsButtonsConnectionDelay = new javax.swing.JPanel();
        jButtonAssignDistributionConnectionDelay = new javax.swing.JButton();
        jButtonReplaceWithFittedDistributionsConnectionDelay = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        jScrollPane13 = new javax.swing.JScrollPane();
        jTableAssignDistributionsConnectionDelay = new javax.swing.JTable()
            {
                @Override
                public boolean getScrollableTracksViewportWidth()
                {
                    return getPreferredSize().width < getParent().getWidth();
                }
            };
        jButtonCopyInitialToConnectionDelay = new javax.swing.JButton();
        jButtonCopyConnectionPeakToOffPeak = new javax.swing.JButton();
        jButtonCopyConnectionOffPeakToPeak = new javax.swing.JButton();
        jButtonGenerateFromRealConnectionDelay = new javax.swing.JButton();
        jPanelDriverPerformancesDistributions = new javax.swing.JPanel();
        jScrollPane18 = new javax.swing.JScrollPane();
        // The driver-performance table is an RXTable and gets the same width-tracking override as
        // the JTables.
        jTableAssignDriverPerformances = new RXTable()
            {
                @Override
                public boolean getScrollableTracksViewportWidth()
                {
                    return getPreferredSize().width < getParent().getWidth();
                }
            };
        jCheckBoxGenerateLognormalAcceleration = new javax.swing.JCheckBox();
        jCheckBoxGenerateLognormalBraking = new javax.swing.JCheckBox();
        jCheckBoxGenerateLognormalCruising = new javax.swing.JCheckBox();
        jSpinnerVarianceAcceleration = new javax.swing.JSpinner();
        jSpinnerVarianceBraking = new javax.swing.JSpinner();
        jSpinnerVarianceCruising = new javax.swing.JSpinner();

        // Closing the window does nothing by itself. All close handling goes through
        // formWindowClosing, and the frame stays open unless that handler disposes or hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // 1000x750 is also used as the minimum and preferred size of the main tabbed pane, so the
        // frame cannot shrink below its tabs.
        setMinimumSize(new java.awt.Dimension(1000, 750));
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jTabbedPaneMain.setMinimumSize(new java.awt.Dimension(1000, 750));
        jTabbedPaneMain.setPreferredSize(new java.awt.Dimension(1000, 750));

        // The general panel prefers 1195x800, more than the tabbed pane's 1000x750.
        jPanelGeneral.setMinimumSize(new java.awt.Dimension(1195, 800));
        jPanelGeneral.setPreferredSize(new java.awt.Dimension(1195, 800));

        jLabelAreeSim.setText("jLabelAreeSim");

        jLabelReferenceDate.setText("jLabelReferenceDate");

        jLabelFrom.setText("jLabelFrom");

        jLabelTo.setText("jLabelTo");

        jLabelTipoCodice.setText("jLabel5");

        // Changing the selected item fires itemStateChanged twice, once for the deselected item
        // and once for the selected one.
        jComboBoxTipiCodice.setModel(tipoCodiceModel);
        jComboBoxTipiCodice.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jButtonPopolaListaTreni.setText("jButtonTrainList");
        jButtonPopolaListaTreni.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPopolaListaTreniActionPerformed(evt);
            }
        });

        jButtonConfermaLista.setText("jButtonConfermaLista");
        jButtonConfermaLista.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonConfermaListaActionPerformed(evt);
            }
        });

        jPanel10.setLayout(new java.awt.GridLayout(1, 0));

        jScrollPane2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jTextAreaTreni.setColumns(20);
        jTextAreaTreni.setFont(new java.awt.Font("Tahoma", 0, 11)); // NOI18N
        jTextAreaTreni.setLineWrap(true);
        jTextAreaTreni.setRows(1);
        jTextAreaTreni.setWrapStyleWord(true);
        jTextAreaTreni.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jScrollPane2.setViewportView(jTextAreaTreni);

        jLabelTrainsList.setText("trains list");

        jComboBoxSimArea.setModel(areaSimulazioneModel);

        jLabelAdhesion.setText("adhesion");

        // The adhesion value and the default turnback time (next field) are handled only when the
        // field loses focus. Text typed without leaving the field never reaches the handler.
        jTextFieldAdhesion.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldAdhesionFocusLost(evt);
            }
        });

        jLabelExportParameters.setText("export params");

        jTextFieldDefaultTurnbackTime.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldDefaultTurnbackTimeFocusLost(evt);
            }
        });

        jLabelDefaultTurnbackTime.setText("def turnback");

        placeHolderCartellaTimetable.setPlaceholder("Cartella Timetable");

        jButtonScegliCartellaTimetable.setText("Sfoglia");
        jButtonScegliCartellaTimetable.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonScegliCartellaTimetableActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelTimetableLayout = new javax.swing.GroupLayout(jPanelTimetable);
        jPanelTimetable.setLayout(jPanelTimetableLayout);
        jPanelTimetableLayout.setHorizontalGroup(
                jPanelTimetableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelTimetableLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jCheckBoxExportTimetable)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(placeHolderCartellaTimetable, javax.swing.GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonScegliCartellaTimetable)
                    .addContainerGap())
        );
        jPanelTimetableLayout.setVerticalGroup(
                jPanelTimetableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelTimetableLayout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanelTimetableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(jButtonScegliCartellaTimetable)
                        .addComponent(placeHolderCartellaTimetable, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jCheckBoxExportTimetable, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(0, 0, 0))
        );
        // All three components are forced to the same height.
        jPanelTimetableLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {jButtonScegliCartellaTimetable, jCheckBoxExportTimetable, placeHolderCartellaTimetable});

        placeHolderCartellaRollingStock.setPlaceholder("Cartella Rolling Stock");

        jButtonScegliCartellaRollingStock.setText("Sfoglia");
        jButtonScegliCartellaRollingStock.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonScegliCartellaRollingStockActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelRollingStockLayout = new javax.swing.GroupLayout(jPanelRollingStock);
        jPanelRollingStock.setLayout(jPanelRollingStockLayout);
        jPanelRollingStockLayout.setHorizontalGroup(
                jPanelRollingStockLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelRollingStockLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jCheckBoxExportRollingStock)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(placeHolderCartellaRollingStock, javax.swing.GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonScegliCartellaRollingStock)
                    .addContainerGap())
        );
        jPanelRollingStockLayout.setVerticalGroup(
                jPanelRollingStockLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelRollingStockLayout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanelRollingStockLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jButtonScegliCartellaRollingStock)
                        .addComponent(placeHolderCartellaRollingStock, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jCheckBoxExportRollingStock, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(0, 0, 0))
        );

        jButtonScegliCartellaSimulation.setText("Sfoglia");
        jButtonScegliCartellaSimulation.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonScegliCartellaSimulationActionPerformed(evt);
            }
        });

        placeHolderCartellaSimulation.setToolTipText("Cartella Simulation");
        placeHolderCartellaSimulation.setPlaceholder("Cartella Simulation");

        javax.swing.GroupLayout jPanelDistributionsLayout = new javax.swing.GroupLayout(jPanelDistributions);
        jPanelDistributions.setLayout(jPanelDistributionsLayout);
        jPanelDistributionsLayout.setHorizontalGroup(
                jPanelDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistributionsLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jCheckBoxExportSimulation)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(placeHolderCartellaSimulation, javax.swing.GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonScegliCartellaSimulation)
                    .addContainerGap())
        );
        jPanelDistributionsLayout.setVerticalGroup(
                jPanelDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistributionsLayout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanelDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jButtonScegliCartellaSimulation)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxExportSimulation, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(placeHolderCartellaSimulation, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGap(0, 0, 0))
        );

        jButtonScegliFileLog.setText("Sfoglia");
        jButtonScegliFileLog.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonScegliFileLogActionPerformed(evt);
            }
        });

        placeHolderLogFile.setPlaceholder("Log file");

        javax.swing.GroupLayout jPanelDistributions3Layout = new javax.swing.GroupLayout(jPanelDistributions3);
        jPanelDistributions3.setLayout(jPanelDistributions3Layout);
        jPanelDistributions3Layout.setHorizontalGroup(
                jPanelDistributions3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistributions3Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jCheckBoxMakeLogFile)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(placeHolderLogFile, javax.swing.GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonScegliFileLog)
                    .addGap(0, 0, 0))
        );
        jPanelDistributions3Layout.setVerticalGroup(
                jPanelDistributions3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistributions3Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanelDistributions3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jCheckBoxMakeLogFile, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGroup(jPanelDistributions3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(placeHolderLogFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButtonScegliFileLog)))
                    .addGap(0, 0, 0))
        );

        jButtonScegliFileFixes.setText("Sfoglia");
        jButtonScegliFileFixes.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonScegliFileFixesActionPerformed(evt);
            }
        });

        placeHolderFileFixes.setPlaceholder("Correzioni tempi");

        javax.swing.GroupLayout jPanelDistributions1Layout = new javax.swing.GroupLayout(jPanelDistributions1);
        jPanelDistributions1.setLayout(jPanelDistributions1Layout);
        jPanelDistributions1Layout.setHorizontalGroup(
                jPanelDistributions1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistributions1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jCheckBoxUseTimeFixes)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(placeHolderFileFixes, javax.swing.GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonScegliFileFixes)
                    .addGap(0, 0, 0))
        );
        jPanelDistributions1Layout.setVerticalGroup(
                jPanelDistributions1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistributions1Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanelDistributions1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jCheckBoxUseTimeFixes, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGroup(jPanelDistributions1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(placeHolderFileFixes, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButtonScegliFileFixes)))
                    .addGap(0, 0, 0))
        );

        jLabelCalculateDelaysBasedOn.setText("del based");

        // The two delay-basis radio buttons are mutually exclusive, and the WTT one starts
        // selected. If neither were preselected, the group would begin with no choice.
        buttonGroupDelaysBasedOn.add(jRadioButtonPublishedDelays);
        jRadioButtonPublishedDelays.setText("ptt");

        buttonGroupDelaysBasedOn.add(jRadioButtonWTTDelays);
        jRadioButtonWTTDelays.setSelected(true);
        jRadioButtonWTTDelays.setText("wtt");

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(jLabelCalculateDelaysBasedOn)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jRadioButtonWTTDelays)
                        .addComponent(jRadioButtonPublishedDelays))
                    .addContainerGap(200, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelCalculateDelaysBasedOn)
                        .addComponent(jRadioButtonWTTDelays))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jRadioButtonPublishedDelays)
                    .addGap(0, 0, 0))
        );

        jCheckBoxEnableSeeding.setText("seed");

        jCheckBoxRequirePlatforms.setText("Require platforms");
        jCheckBoxRequirePlatforms.setToolTipText("Passenger trains in revenue service can stop for passenger boarding/alighting only on station tracks served by a platform");

        javax.swing.GroupLayout jPanelExportParametersLayout = new javax.swing.GroupLayout(jPanelExportParameters);
        jPanelExportParameters.setLayout(jPanelExportParametersLayout);
        jPanelExportParametersLayout.setHorizontalGroup(
                jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanelTimetable, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanelRollingStock, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanelDistributions, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanelExportParametersLayout.createSequentialGroup()
                    .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelDistributions1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanelDistributions3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanelExportParametersLayout.createSequentialGroup()
                            .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jLabelExportParameters)
                                .addGroup(jPanelExportParametersLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanelExportParametersLayout.createSequentialGroup()
                                            .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                .addComponent(jLabelDefaultTurnbackTime, javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabelAdhesion, javax.swing.GroupLayout.Alignment.LEADING))
                                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                            .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                                .addComponent(jTextFieldDefaultTurnbackTime, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jTextFieldAdhesion, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(jCheckBoxEnableSeeding))))
                            .addGap(18, 18, 18)
                            .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jPanelExportParametersLayout.createSequentialGroup()
                                    .addComponent(jCheckBoxRequirePlatforms)
                                    .addGap(0, 0, Short.MAX_VALUE))
                                .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                    .addContainerGap())
        );
        jPanelExportParametersLayout.setVerticalGroup(
                jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelExportParametersLayout.createSequentialGroup()
                    .addGap(11, 11, 11)
                    .addComponent(jLabelExportParameters)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelExportParametersLayout.createSequentialGroup()
                            .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextFieldAdhesion, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelAdhesion))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextFieldDefaultTurnbackTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelDefaultTurnbackTime))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addGroup(jPanelExportParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jCheckBoxEnableSeeding)
                                .addComponent(jCheckBoxRequirePlatforms))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(jPanelTimetable, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jPanelRollingStock, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jPanelDistributions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jPanelDistributions1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanelDistributions3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Deterministic is the default simulation type. Stochastic is the only other member of the
        // same group.
        buttonGroupDeterministicStochastic.add(jRadioButtonDeterministic);
        jRadioButtonDeterministic.setSelected(true);
        jRadioButtonDeterministic.setText("det");
        jRadioButtonDeterministic.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonDeterministicActionPerformed(evt);
            }
        });

        buttonGroupDeterministicStochastic.add(jRadioButtonStochastic);
        jRadioButtonStochastic.setText("stoch");
        // Stochastic has both listeners. The change listener fires on every model change of the
        // button: arming, pressing, rollover, and being deselected through the group. The action
        // listener fires only when the user activates this button.
        jRadioButtonStochastic.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jRadioButtonStochasticStateChanged(evt);
            }
        });
        jRadioButtonStochastic.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonStochasticActionPerformed(evt);
            }
        });

        jLabelSimulationType.setText("sim type:");

        jButtonSalva.setText("jButtonSalva");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonCarica.setText("jButtonCarica");
        jButtonCarica.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCaricaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonSalva)
                    .addGap(27, 27, 27)
                    .addComponent(jButtonCarica)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonSalva)
                        .addComponent(jButtonCarica))
                    .addGap(0, 0, 0))
        );

        jButtonExportToTrenissimo.setFont(new java.awt.Font("Tahoma", 2, 14)); // NOI18N
        jButtonExportToTrenissimo.setText("export to trenissimo");
        jButtonExportToTrenissimo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportToTrenissimoActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel8Layout = new javax.swing.GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
                jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel8Layout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonExportToTrenissimo)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel8Layout.setVerticalGroup(
                jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel8Layout.createSequentialGroup()
                    .addComponent(jButtonExportToTrenissimo)
                    .addGap(0, 0, 0))
        );

        jButtonExportTrainSubset.setFont(new java.awt.Font("Tahoma", 2, 11)); // NOI18N
        jButtonExportTrainSubset.setText("export subset");
        jButtonExportTrainSubset.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportTrainSubsetActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel9Layout = new javax.swing.GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
        jPanel9Layout.setHorizontalGroup(
                jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel9Layout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonExportTrainSubset)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel9Layout.setVerticalGroup(
                jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel9Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(jButtonExportTrainSubset)
                    .addGap(0, 0, 0))
        );

        // The collection-group combo box uses a model built outside this method. It has no
        // listener here.
        jComboBoxGruppoCollezioni.setModel(orarioCollezioniComboBoxModel);

        jLabelCollectionGroup.setText("jLabel1");

        javax.swing.GroupLayout jPanelSelezioniLayout = new javax.swing.GroupLayout(jPanelSelezioni);
        jPanelSelezioni.setLayout(jPanelSelezioniLayout);
        jPanelSelezioniLayout.setHorizontalGroup(
                jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelSelezioniLayout.createSequentialGroup()
                    .addComponent(jPanel10, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGap(247, 247, 247))
                .addComponent(jPanelExportParameters, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanelSelezioniLayout.createSequentialGroup()
                    .addComponent(jLabelSimulationType)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(jRadioButtonDeterministic)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(jRadioButtonStochastic)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addComponent(jPanel9, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelSelezioniLayout.createSequentialGroup()
                    .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addGroup(jPanelSelezioniLayout.createSequentialGroup()
                            .addComponent(jLabelCollectionGroup)
                            .addGap(81, 81, 81)
                            .addComponent(jComboBoxGruppoCollezioni, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addComponent(jButtonConfermaLista, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jSeparator2, javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jButtonPopolaListaTreni, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelSelezioniLayout.createSequentialGroup()
                            .addComponent(jLabelTrainsList)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelSelezioniLayout.createSequentialGroup()
                            .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabelTipoCodice)
                                    .addComponent(jLabelFrom, javax.swing.GroupLayout.PREFERRED_SIZE, 111, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabelReferenceDate, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 111, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addComponent(jLabelAreeSim))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jComboBoxSimArea, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jComboBoxTipiCodice, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(datePickerData, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(jPanelSelezioniLayout.createSequentialGroup()
                                    .addComponent(jTextOraInizio, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jLabelTo)
                                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(jTextDurata, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                    .addGap(3, 3, 3))
        );
        jPanelSelezioniLayout.setVerticalGroup(
                jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelSelezioniLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelSimulationType)
                        .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jRadioButtonDeterministic)
                            .addComponent(jRadioButtonStochastic)))
                    .addGap(18, 18, 18)
                    .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelAreeSim)
                        .addComponent(jComboBoxSimArea, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelTipoCodice))
                    .addGap(5, 5, 5)
                    .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelSelezioniLayout.createSequentialGroup()
                            .addComponent(jLabelReferenceDate, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(10, 10, 10)
                            .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelFrom)
                                .addComponent(jTextOraInizio, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGroup(jPanelSelezioniLayout.createSequentialGroup()
                            .addComponent(datePickerData, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextDurata, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelTo))))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelSelezioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxGruppoCollezioni, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelCollectionGroup))
                    .addGap(8, 8, 8)
                    .addComponent(jButtonPopolaListaTreni)
                    .addGap(10, 10, 10)
                    .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(10, 10, 10)
                    .addComponent(jLabelTrainsList)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane2)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonConfermaLista)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanelExportParameters, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel8, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel9, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, 0))
        );

        // The divider starts at 250 px. A resize weight of 0.5 splits extra width evenly between
        // the bundles panel and the station-groups panel.
        jSplitPaneMain.setDividerLocation(250);
        jSplitPaneMain.setResizeWeight(0.5);

        jLabelStationLoadFactor.setText("station groups");

        // Only one station group can be selected at a time.
        jListStationLoadFactor.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane5.setViewportView(jListStationLoadFactor);

        javax.swing.GroupLayout jPanelGruppiStazioniLayout = new javax.swing.GroupLayout(jPanelGruppiStazioni);
        jPanelGruppiStazioni.setLayout(jPanelGruppiStazioniLayout);
        jPanelGruppiStazioniLayout.setHorizontalGroup(
                jPanelGruppiStazioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addGroup(jPanelGruppiStazioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup()
                            .addComponent(jLabelStationLoadFactor)
                            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup()
                            .addComponent(jScrollPane5, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addGap(10, 10, 10))))
        );
        jPanelGruppiStazioniLayout.setVerticalGroup(
                jPanelGruppiStazioniLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelGruppiStazioniLayout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addComponent(jLabelStationLoadFactor)
                    .addGap(10, 10, 10)
                    .addComponent(jScrollPane5, javax.swing.GroupLayout.DEFAULT_SIZE, 638, Short.MAX_VALUE)
                    .addGap(32, 32, 32))
        );

        jSplitPaneMain.setRightComponent(jPanelGruppiStazioni);

        // A small minimum size lets the divider be dragged far to the left without the split pane
        // stopping at the panel's preferred size.
        trainBundlesDefinitionPanel.setMinimumSize(new java.awt.Dimension(50,96));
        jSplitPaneMain.setLeftComponent(trainBundlesDefinitionPanel);

        javax.swing.GroupLayout jPanelGeneralLayout = new javax.swing.GroupLayout(jPanelGeneral);
        jPanelGeneral.setLayout(jPanelGeneralLayout);
        jPanelGeneralLayout.setHorizontalGroup(
                jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelGeneralLayout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addComponent(jPanelSelezioni, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jSplitPaneMain, javax.swing.GroupLayout.DEFAULT_SIZE, 547, Short.MAX_VALUE)
                    .addContainerGap())
        );
        jPanelGeneralLayout.setVerticalGroup(
                jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelGeneralLayout.createSequentialGroup()
                    .addGap(6, 6, 6)
                    .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(jPanelSelezioni, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jSplitPaneMain))
                    .addContainerGap())
        );

        // Tab order is general, deterministic, stochastic. Any code that selects or enables tabs
        // by index depends on this order.
        jTabbedPaneMain.addTab("tabGeneral", jPanelGeneral);

        jTabbedPaneMain.addTab("tabDeterministic", deterministicSetupPanel);

        // Disabling a panel does not disable its child components. componentShown runs each time
        // this tab is brought to the front, since the tabbed pane shows it at that moment.
        jPanelStochastic.setEnabled(false);
        jPanelStochastic.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                jPanelStochasticComponentShown(evt);
            }
        });

        // The stochastic tab is split vertically: the manager and histogram sit above 300 px, the
        // assignment tabs below.
        jSplitPaneDistributions.setDividerLocation(300);
        jSplitPaneDistributions.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        jPanelLargeCreateDistributions.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // The manager table gets 510 px to the left of the histogram.
        jSplitPaneCreateDistributions.setDividerLocation(510);

        jPanelCreateDistributions.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jTableDistributionsManager.setModel(managerTM);
        // Multiple-interval selection is needed because the delete-selected and export-selected
        // actions work on several rows at once.
        jTableDistributionsManager.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane7.setViewportView(jTableDistributionsManager);

        jButtonAddNewDistribution.setText("add new");
        jButtonAddNewDistribution.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddNewDistributionActionPerformed(evt);
            }
        });

        jButtonAddDistributionFromFile.setText("add from file");
        jButtonAddDistributionFromFile.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddDistributionFromFileActionPerformed(evt);
            }
        });

        jButtonEditSelectedDistribution.setText("edit selected");
        jButtonEditSelectedDistribution.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEditSelectedDistributionActionPerformed(evt);
            }
        });

        jButtonAddCopy.setText("add copy");
        jButtonAddCopy.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddCopyActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelManageAddEditrButtonsLayout = new javax.swing.GroupLayout(jPanelManageAddEditrButtons);
        jPanelManageAddEditrButtons.setLayout(jPanelManageAddEditrButtonsLayout);
        jPanelManageAddEditrButtonsLayout.setHorizontalGroup(
                jPanelManageAddEditrButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelManageAddEditrButtonsLayout.createSequentialGroup()
                    .addContainerGap(68, Short.MAX_VALUE)
                    .addComponent(jButtonAddNewDistribution)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonAddDistributionFromFile)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonAddCopy)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonEditSelectedDistribution)
                    .addContainerGap(68, Short.MAX_VALUE))
        );
        jPanelManageAddEditrButtonsLayout.setVerticalGroup(
                jPanelManageAddEditrButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelManageAddEditrButtonsLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(jPanelManageAddEditrButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonAddNewDistribution)
                        .addComponent(jButtonEditSelectedDistribution)
                        .addComponent(jButtonAddDistributionFromFile)
                        .addComponent(jButtonAddCopy))
                    .addGap(1, 1, 1))
        );

        jButtonDeleteSelectedDistributions.setText("delete selected");
        jButtonDeleteSelectedDistributions.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteSelectedDistributionsActionPerformed(evt);
            }
        });

        jButtonDeleteAllDistributions.setText("delete all");
        jButtonDeleteAllDistributions.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteAllDistributionsActionPerformed(evt);
            }
        });

        jButtonDeleteUnusedDistributions.setText("delete unused");
        jButtonDeleteUnusedDistributions.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteUnusedDistributionsActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelManageDeleteButtonsLayout = new javax.swing.GroupLayout(jPanelManageDeleteButtons);
        jPanelManageDeleteButtons.setLayout(jPanelManageDeleteButtonsLayout);
        jPanelManageDeleteButtonsLayout.setHorizontalGroup(
                jPanelManageDeleteButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelManageDeleteButtonsLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonDeleteSelectedDistributions)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonDeleteAllDistributions)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonDeleteUnusedDistributions)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelManageDeleteButtonsLayout.setVerticalGroup(
                jPanelManageDeleteButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelManageDeleteButtonsLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(jPanelManageDeleteButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelManageDeleteButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jButtonDeleteSelectedDistributions)
                            .addComponent(jButtonDeleteAllDistributions))
                        .addComponent(jButtonDeleteUnusedDistributions))
                    .addGap(1, 1, 1))
        );

        jButtonExportSelectedDistributions.setText("export selected");
        jButtonExportSelectedDistributions.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportSelectedDistributionsActionPerformed(evt);
            }
        });

        jButtonExportAllDistributions.setText("export all");
        jButtonExportAllDistributions.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportAllDistributionsActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelManageExportButtonsLayout = new javax.swing.GroupLayout(jPanelManageExportButtons);
        jPanelManageExportButtons.setLayout(jPanelManageExportButtonsLayout);
        jPanelManageExportButtonsLayout.setHorizontalGroup(
                jPanelManageExportButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelManageExportButtonsLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonExportSelectedDistributions)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonExportAllDistributions)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelManageExportButtonsLayout.setVerticalGroup(
                jPanelManageExportButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelManageExportButtonsLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(jPanelManageExportButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonExportSelectedDistributions)
                        .addComponent(jButtonExportAllDistributions))
                    .addGap(1, 1, 1))
        );

        javax.swing.GroupLayout jPanelCreateDistributionsLayout = new javax.swing.GroupLayout(jPanelCreateDistributions);
        jPanelCreateDistributions.setLayout(jPanelCreateDistributionsLayout);
        jPanelCreateDistributionsLayout.setHorizontalGroup(
                jPanelCreateDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(jPanelCreateDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup()
                            .addComponent(jScrollPane7, javax.swing.GroupLayout.DEFAULT_SIZE, 495, Short.MAX_VALUE)
                            .addGap(5, 5, 5))
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelCreateDistributionsLayout.createSequentialGroup()
                            .addComponent(jPanelManageAddEditrButtons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addContainerGap())))
                .addGroup(jPanelCreateDistributionsLayout.createSequentialGroup()
                    .addComponent(jPanelManageDeleteButtons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addContainerGap())
                .addComponent(jPanelManageExportButtons, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanelCreateDistributionsLayout.setVerticalGroup(
                jPanelCreateDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelCreateDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jScrollPane7, javax.swing.GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
                    .addGap(5, 5, 5)
                    .addComponent(jPanelManageAddEditrButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(2, 2, 2)
                    .addComponent(jPanelManageDeleteButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(2, 2, 2)
                    .addComponent(jPanelManageExportButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(5, 5, 5))
        );

        jSplitPaneCreateDistributions.setLeftComponent(jPanelCreateDistributions);

        // These settings apply to the ZoomableChartPanel returned by createChart.
        jPanelDistributionHistogram.setBackground(new java.awt.Color(255, 255, 255));
        jPanelDistributionHistogram.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanelDistributionHistogram.setMinimumSize(new java.awt.Dimension(200, 50));

        // An empty GroupLayout. The vertical gap gives the panel a preferred height of 255 px with
        // no maximum, and the horizontal gap lets it stretch.
        javax.swing.GroupLayout jPanelDistributionHistogramLayout = new javax.swing.GroupLayout(jPanelDistributionHistogram);
        jPanelDistributionHistogram.setLayout(jPanelDistributionHistogramLayout);
        jPanelDistributionHistogramLayout.setHorizontalGroup(
                jPanelDistributionHistogramLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanelDistributionHistogramLayout.setVerticalGroup(
                jPanelDistributionHistogramLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 255, Short.MAX_VALUE)
        );

        jLabelMediaVarianza.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelMediaVarianza.setText("average variance");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanelDistributionHistogram, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap(199, Short.MAX_VALUE)
                    .addComponent(jLabelMediaVarianza)
                    .addContainerGap(200, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jPanelDistributionHistogram, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGap(5, 5, 5)
                    .addComponent(jLabelMediaVarianza)
                    .addGap(5, 5, 5))
        );

        jSplitPaneCreateDistributions.setRightComponent(jPanel1);

        javax.swing.GroupLayout jPanelLargeCreateDistributionsLayout = new javax.swing.GroupLayout(jPanelLargeCreateDistributions);
        jPanelLargeCreateDistributions.setLayout(jPanelLargeCreateDistributionsLayout);
        jPanelLargeCreateDistributionsLayout.setHorizontalGroup(
                jPanelLargeCreateDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelLargeCreateDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jSplitPaneCreateDistributions, javax.swing.GroupLayout.DEFAULT_SIZE, 1013, Short.MAX_VALUE)
                    .addGap(5, 5, 5))
        );
        jPanelLargeCreateDistributionsLayout.setVerticalGroup(
                jPanelLargeCreateDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelLargeCreateDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jSplitPaneCreateDistributions)
                    .addGap(5, 5, 5))
        );

        jSplitPaneDistributions.setLeftComponent(jPanelLargeCreateDistributions);

        jPanelInitialDelayDistributions.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jButtonCutAllSelectedCustomInitialDelay.setText("cut all selected custom distributions");
        jButtonCutAllSelectedCustomInitialDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCutAllSelectedCustomInitialDelayActionPerformed(evt);
            }
        });

        jButtonGenerateFromRealInitialDelay.setText("generate custom from real");
        jButtonGenerateFromRealInitialDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGenerateFromRealInitialDelayActionPerformed(evt);
            }
        });

        jButtonRemoveAssignmentsInitialDelay.setText("remove selected assignments");
        jButtonRemoveAssignmentsInitialDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRemoveAssignmentsInitialDelayActionPerformed(evt);
            }
        });

        jLabelPickDistributionToAssignInitialDelay.setText("distribution to assign:");

        // JComboBox fires actionPerformed when the user picks an item and also when
        // setSelectedItem is called in code. Filling or selecting items programmatically therefore
        // runs this handler too.
        jComboBoxDistributionsInitialDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDistributionsInitialDelayActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelDistrToAssignInitialDelayLayout = new javax.swing.GroupLayout(jPanelDistrToAssignInitialDelay);
        jPanelDistrToAssignInitialDelay.setLayout(jPanelDistrToAssignInitialDelayLayout);
        jPanelDistrToAssignInitialDelayLayout.setHorizontalGroup(
                jPanelDistrToAssignInitialDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDistrToAssignInitialDelayLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelPickDistributionToAssignInitialDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jComboBoxDistributionsInitialDelay, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelDistrToAssignInitialDelayLayout.setVerticalGroup(
                jPanelDistrToAssignInitialDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistrToAssignInitialDelayLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(jPanelDistrToAssignInitialDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxDistributionsInitialDelay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelPickDistributionToAssignInitialDelay))
                    .addGap(1, 1, 1))
        );

        jButtonAssignDistributionInitialDelay.setText("assign");
        jButtonAssignDistributionInitialDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAssignDistributionInitialDelayActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelAssignDistributionsButtonsInitialDelayLayout = new javax.swing.GroupLayout(jPanelAssignDistributionsButtonsInitialDelay);
        jPanelAssignDistributionsButtonsInitialDelay.setLayout(jPanelAssignDistributionsButtonsInitialDelayLayout);
        jPanelAssignDistributionsButtonsInitialDelayLayout.setHorizontalGroup(
                jPanelAssignDistributionsButtonsInitialDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsButtonsInitialDelayLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAssignDistributionInitialDelay)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelAssignDistributionsButtonsInitialDelayLayout.setVerticalGroup(
                jPanelAssignDistributionsButtonsInitialDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsButtonsInitialDelayLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addComponent(jButtonAssignDistributionInitialDelay)
                    .addGap(5, 5, 5))
        );

        jButtonReplaceWithFittedDistributionsInitialDelay.setText("fit replace");
        jButtonReplaceWithFittedDistributionsInitialDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonReplaceWithFittedDistributionsInitialDelayActionPerformed(evt);
            }
        });

        // Each assignment table is set up the same way: its own model, AUTO_RESIZE_OFF so columns
        // keep their widths, and a locked header.
        jTableAssignDistributionsInitialDelay.setModel(assignmentTMInitialDelay);
        jTableAssignDistributionsInitialDelay.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // With column reordering disabled, view column indices always match model indices. This
        // matters for the mouse and key handlers.
        jTableAssignDistributionsInitialDelay.getTableHeader().setReorderingAllowed(false);
        jTableAssignDistributionsInitialDelay.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableAssignDistributionsInitialDelayMouseClicked(evt);
            }
        });
        // The handler runs on keyReleased, after the table has already processed the key, for
        // example after arrow keys have moved the selection.
        jTableAssignDistributionsInitialDelay.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTableAssignDistributionsInitialDelayKeyReleased(evt);
            }
        });
        jScrollPane12.setViewportView(jTableAssignDistributionsInitialDelay);

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane12)
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane12, javax.swing.GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout jPanelInitialDelayDistributionsLayout = new javax.swing.GroupLayout(jPanelInitialDelayDistributions);
        jPanelInitialDelayDistributions.setLayout(jPanelInitialDelayDistributionsLayout);
        jPanelInitialDelayDistributionsLayout.setHorizontalGroup(
                jPanelInitialDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelInitialDelayDistributionsLayout.createSequentialGroup()
                    .addContainerGap(144, Short.MAX_VALUE)
                    .addComponent(jButtonGenerateFromRealInitialDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonCutAllSelectedCustomInitialDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonRemoveAssignmentsInitialDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonReplaceWithFittedDistributionsInitialDelay)
                    .addContainerGap(144, Short.MAX_VALUE))
                .addGroup(jPanelInitialDelayDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(jPanelInitialDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelAssignDistributionsButtonsInitialDelay, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanelDistrToAssignInitialDelay, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        jPanelInitialDelayDistributionsLayout.setVerticalGroup(
                jPanelInitialDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelInitialDelayDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jPanelDistrToAssignInitialDelay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(3, 3, 3)
                    .addComponent(jPanelAssignDistributionsButtonsInitialDelay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(jPanelInitialDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonCutAllSelectedCustomInitialDelay)
                        .addComponent(jButtonGenerateFromRealInitialDelay)
                        .addComponent(jButtonRemoveAssignmentsInitialDelay)
                        .addComponent(jButtonReplaceWithFittedDistributionsInitialDelay))
                    .addGap(4, 4, 4))
        );

        // All assignment tabs are added with the same title. Their order is initial delay, dwell
        // time, departure inaccuracy, connection delay, driver performances, and code that relies
        // on tab indices depends on that order.
        jTabbedPaneDistributionsTrenissimo.addTab("tab1", jPanelInitialDelayDistributions);

        jPanelDwellTimeDistributions.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // The split starts at 510 px. A resize weight of 0.5 gives both sides half of any extra
        // width.
        jSplitPaneAssignDistributionsDwellTime.setDividerLocation(510);
        jSplitPaneAssignDistributionsDwellTime.setResizeWeight(0.5);

        jPanelAssignDistributionsOnPeakDwellTime.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Key 0 of the dwell-time map is the on-peak model.
        jTableAssignDistributionsOnPeakDwellTime.setModel(assignmentTMMapDwellTime.get(0));
        jTableAssignDistributionsOnPeakDwellTime.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTableAssignDistributionsOnPeakDwellTime.getTableHeader().setReorderingAllowed(false);
        jTableAssignDistributionsOnPeakDwellTime.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableAssignDistributionsOnPeakDwellTimeMouseClicked(evt);
            }
        });
        jTableAssignDistributionsOnPeakDwellTime.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTableAssignDistributionsOnPeakDwellTimeKeyReleased(evt);
            }
        });
        jScrollPane10.setViewportView(jTableAssignDistributionsOnPeakDwellTime);

        jLabelOnPeakTitle.setText("on peak");

        // "->" copies from the on-peak table to the off-peak one. "<-" on the off-peak panel goes
        // the other way, despite its field name.
        jButtonCopyPeakToOffPeak.setText("->");
        jButtonCopyPeakToOffPeak.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyPeakToOffPeakActionPerformed(evt);
            }
        });

        jButtonDeleteAllOnPeak.setText("clear");
        jButtonDeleteAllOnPeak.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteAllOnPeakActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelAssignDistributionsOnPeakDwellTimeLayout = new javax.swing.GroupLayout(jPanelAssignDistributionsOnPeakDwellTime);
        jPanelAssignDistributionsOnPeakDwellTime.setLayout(jPanelAssignDistributionsOnPeakDwellTimeLayout);
        jPanelAssignDistributionsOnPeakDwellTimeLayout.setHorizontalGroup(
                jPanelAssignDistributionsOnPeakDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsOnPeakDwellTimeLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(jPanelAssignDistributionsOnPeakDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelAssignDistributionsOnPeakDwellTimeLayout.createSequentialGroup()
                            .addComponent(jButtonDeleteAllOnPeak)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelOnPeakTitle)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonCopyPeakToOffPeak))
                        .addComponent(jScrollPane10, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE))
                    .addContainerGap())
        );
        jPanelAssignDistributionsOnPeakDwellTimeLayout.setVerticalGroup(
                jPanelAssignDistributionsOnPeakDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsOnPeakDwellTimeLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(jPanelAssignDistributionsOnPeakDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelOnPeakTitle)
                        .addComponent(jButtonDeleteAllOnPeak)
                        .addComponent(jButtonCopyPeakToOffPeak))
                    .addGap(5, 5, 5)
                    .addComponent(jScrollPane10, javax.swing.GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
                    .addGap(5, 5, 5))
        );

        jSplitPaneAssignDistributionsDwellTime.setLeftComponent(jPanelAssignDistributionsOnPeakDwellTime);

        jPanelAssignDistributionsOffPeakDwellTime.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jLabelOffPeakTitle.setText("off peak");

        jButtonCopyPeakToOffPeak1.setText("<-");
        jButtonCopyPeakToOffPeak1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyPeakToOffPeak1ActionPerformed(evt);
            }
        });

        jButtonDeleteAllOffPeak.setText("clear");
        jButtonDeleteAllOffPeak.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteAllOffPeakActionPerformed(evt);
            }
        });

        // Key 1 of the dwell-time map is the off-peak model.
        jTableAssignDistributionsOffPeakDwellTime.setModel(assignmentTMMapDwellTime.get(1));
        jTableAssignDistributionsOffPeakDwellTime.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTableAssignDistributionsOffPeakDwellTime.getTableHeader().setReorderingAllowed(false);
        jTableAssignDistributionsOffPeakDwellTime.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableAssignDistributionsOffPeakDwellTimeMouseClicked(evt);
            }
        });
        jTableAssignDistributionsOffPeakDwellTime.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTableAssignDistributionsOffPeakDwellTimeKeyReleased(evt);
            }
        });
        jScrollPane11.setViewportView(jTableAssignDistributionsOffPeakDwellTime);

        javax.swing.GroupLayout jPanelAssignDistributionsOffPeakDwellTimeLayout = new javax.swing.GroupLayout(jPanelAssignDistributionsOffPeakDwellTime);
        jPanelAssignDistributionsOffPeakDwellTime.setLayout(jPanelAssignDistributionsOffPeakDwellTimeLayout);
        jPanelAssignDistributionsOffPeakDwellTimeLayout.setHorizontalGroup(
                jPanelAssignDistributionsOffPeakDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsOffPeakDwellTimeLayout.createSequentialGroup()
                    .addGap(8, 8, 8)
                    .addComponent(jButtonCopyPeakToOffPeak1)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelOffPeakTitle)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonDeleteAllOffPeak)
                    .addGap(8, 8, 8))
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsOffPeakDwellTimeLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jScrollPane11, javax.swing.GroupLayout.DEFAULT_SIZE, 483, Short.MAX_VALUE)
                    .addGap(5, 5, 5))
        );
        jPanelAssignDistributionsOffPeakDwellTimeLayout.setVerticalGroup(
                jPanelAssignDistributionsOffPeakDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsOffPeakDwellTimeLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(jPanelAssignDistributionsOffPeakDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jButtonDeleteAllOffPeak)
                        .addGroup(jPanelAssignDistributionsOffPeakDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jButtonCopyPeakToOffPeak1)
                            .addComponent(jLabelOffPeakTitle)))
                    .addGap(5, 5, 5)
                    .addComponent(jScrollPane11, javax.swing.GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
                    .addGap(5, 5, 5))
        );

        jSplitPaneAssignDistributionsDwellTime.setRightComponent(jPanelAssignDistributionsOffPeakDwellTime);

        jButtonCutAllSelectedCustomDwellTime.setText("cut all selected custom distributions");
        jButtonCutAllSelectedCustomDwellTime.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCutAllSelectedCustomDwellTimeActionPerformed(evt);
            }
        });

        jButtonGenerateFromRealDwellTime.setText("generate custom from real");
        jButtonGenerateFromRealDwellTime.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGenerateFromRealDwellTimeActionPerformed(evt);
            }
        });

        jButtonRemoveAssignmentsDwellTime.setText("remove selected assignments");
        jButtonRemoveAssignmentsDwellTime.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRemoveAssignmentsDwellTimeActionPerformed(evt);
            }
        });

        jLabelPickDistributionToAssignDwellTime.setText("distribution to assign:");

        jComboBoxDistributionsDwellTime.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDistributionsDwellTimeActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelDistrToAssignDwellTimeLayout = new javax.swing.GroupLayout(jPanelDistrToAssignDwellTime);
        jPanelDistrToAssignDwellTime.setLayout(jPanelDistrToAssignDwellTimeLayout);
        jPanelDistrToAssignDwellTimeLayout.setHorizontalGroup(
                jPanelDistrToAssignDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDistrToAssignDwellTimeLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelPickDistributionToAssignDwellTime)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jComboBoxDistributionsDwellTime, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelDistrToAssignDwellTimeLayout.setVerticalGroup(
                jPanelDistrToAssignDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistrToAssignDwellTimeLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(jPanelDistrToAssignDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxDistributionsDwellTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelPickDistributionToAssignDwellTime))
                    .addGap(1, 1, 1))
        );

        // Dwell time has three assign buttons: peak, off-peak, and the plain assign. Each goes to
        // its own handler.
        jButtonAssignDistributionPeak.setText("assign to peak");
        jButtonAssignDistributionPeak.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAssignDistributionPeakActionPerformed(evt);
            }
        });

        jButtonAssignDistribution.setText("assign");
        jButtonAssignDistribution.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAssignDistributionActionPerformed(evt);
            }
        });

        jButtonAssignDistributionOffPeak.setText("assign to off peak");
        jButtonAssignDistributionOffPeak.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAssignDistributionOffPeakActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelAssignDistributionsButtonsDwellTimeLayout = new javax.swing.GroupLayout(jPanelAssignDistributionsButtonsDwellTime);
        jPanelAssignDistributionsButtonsDwellTime.setLayout(jPanelAssignDistributionsButtonsDwellTimeLayout);
        jPanelAssignDistributionsButtonsDwellTimeLayout.setHorizontalGroup(
                jPanelAssignDistributionsButtonsDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsButtonsDwellTimeLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAssignDistributionPeak)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonAssignDistribution)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonAssignDistributionOffPeak)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelAssignDistributionsButtonsDwellTimeLayout.setVerticalGroup(
                jPanelAssignDistributionsButtonsDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsButtonsDwellTimeLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(jPanelAssignDistributionsButtonsDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jButtonAssignDistributionOffPeak, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanelAssignDistributionsButtonsDwellTimeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jButtonAssignDistribution)
                            .addComponent(jButtonAssignDistributionPeak)))
                    .addGap(1, 1, 1))
        );

        jButtonReplaceWithFittedDistributionsDwellTime.setText("fit replace");
        jButtonReplaceWithFittedDistributionsDwellTime.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonReplaceWithFittedDistributionsDwellTimeActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelDwellTimeDistributionsLayout = new javax.swing.GroupLayout(jPanelDwellTimeDistributions);
        jPanelDwellTimeDistributions.setLayout(jPanelDwellTimeDistributionsLayout);
        jPanelDwellTimeDistributionsLayout.setHorizontalGroup(
                jPanelDwellTimeDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDwellTimeDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jSplitPaneAssignDistributionsDwellTime)
                    .addGap(5, 5, 5))
                .addGroup(jPanelDwellTimeDistributionsLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonGenerateFromRealDwellTime)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonCutAllSelectedCustomDwellTime)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonRemoveAssignmentsDwellTime)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonReplaceWithFittedDistributionsDwellTime)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDwellTimeDistributionsLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jPanelDistrToAssignDwellTime, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addContainerGap())
                .addGroup(jPanelDwellTimeDistributionsLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jPanelAssignDistributionsButtonsDwellTime, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addContainerGap())
        );
        jPanelDwellTimeDistributionsLayout.setVerticalGroup(
                jPanelDwellTimeDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDwellTimeDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jPanelDistrToAssignDwellTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(3, 3, 3)
                    .addComponent(jPanelAssignDistributionsButtonsDwellTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(8, 8, 8)
                    .addComponent(jSplitPaneAssignDistributionsDwellTime)
                    .addGap(9, 9, 9)
                    .addGroup(jPanelDwellTimeDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonCutAllSelectedCustomDwellTime)
                        .addComponent(jButtonGenerateFromRealDwellTime)
                        .addComponent(jButtonRemoveAssignmentsDwellTime)
                        .addComponent(jButtonReplaceWithFittedDistributionsDwellTime))
                    .addGap(4, 4, 4))
        );

        jTabbedPaneDistributionsTrenissimo.addTab("tab1", jPanelDwellTimeDistributions);

        jPanelDepartureInaccuracyDistributions.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jButtonCutAllSelectedCustomDepartureInaccuracy.setText("cut all selected custom distributions");
        jButtonCutAllSelectedCustomDepartureInaccuracy.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCutAllSelectedCustomDepartureInaccuracyActionPerformed(evt);
            }
        });

        jButtonRemoveAssignmentsDepartureInaccuracy.setText("remove selected assignments");
        jButtonRemoveAssignmentsDepartureInaccuracy.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRemoveAssignmentsDepartureInaccuracyActionPerformed(evt);
            }
        });

        jLabelPickDistributionToAssignDepartureInaccuracy.setText("distribution to assign:");

        jComboBoxDistributionsDepartureInaccuracy.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDistributionsDepartureInaccuracyActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelDistrToAssign2Layout = new javax.swing.GroupLayout(jPanelDistrToAssign2);
        jPanelDistrToAssign2.setLayout(jPanelDistrToAssign2Layout);
        jPanelDistrToAssign2Layout.setHorizontalGroup(
                jPanelDistrToAssign2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDistrToAssign2Layout.createSequentialGroup()
                    .addContainerGap(240, Short.MAX_VALUE)
                    .addComponent(jLabelPickDistributionToAssignDepartureInaccuracy)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jComboBoxDistributionsDepartureInaccuracy, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(240, Short.MAX_VALUE))
        );
        jPanelDistrToAssign2Layout.setVerticalGroup(
                jPanelDistrToAssign2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistrToAssign2Layout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(jPanelDistrToAssign2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxDistributionsDepartureInaccuracy, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelPickDistributionToAssignDepartureInaccuracy))
                    .addGap(1, 1, 1))
        );

        jButtonAssignDistributionDepartureInaccuracy.setText("assign");
        jButtonAssignDistributionDepartureInaccuracy.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAssignDistributionDepartureInaccuracyActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelAssignDistributionsButtons2Layout = new javax.swing.GroupLayout(jPanelAssignDistributionsButtons2);
        jPanelAssignDistributionsButtons2.setLayout(jPanelAssignDistributionsButtons2Layout);
        jPanelAssignDistributionsButtons2Layout.setHorizontalGroup(
                jPanelAssignDistributionsButtons2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsButtons2Layout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAssignDistributionDepartureInaccuracy)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelAssignDistributionsButtons2Layout.setVerticalGroup(
                jPanelAssignDistributionsButtons2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsButtons2Layout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addComponent(jButtonAssignDistributionDepartureInaccuracy)
                    .addGap(5, 5, 5))
        );

        jButtonReplaceWithFittedDistributionsDepartureInaccuracy.setText("fit replace");
        jButtonReplaceWithFittedDistributionsDepartureInaccuracy.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonReplaceWithFittedDistributionsDepartureInaccuracyActionPerformed(evt);
            }
        });

        jTableAssignDistributionsDepartureInaccuracy.setModel(assignmentTMDepartureInaccuracy);
        jTableAssignDistributionsDepartureInaccuracy.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTableAssignDistributionsDepartureInaccuracy.getTableHeader().setReorderingAllowed(false);
        jTableAssignDistributionsDepartureInaccuracy.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableAssignDistributionsDepartureInaccuracyMouseClicked(evt);
            }
        });
        jTableAssignDistributionsDepartureInaccuracy.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTableAssignDistributionsDepartureInaccuracyKeyReleased(evt);
            }
        });
        jScrollPane14.setViewportView(jTableAssignDistributionsDepartureInaccuracy);

        javax.swing.GroupLayout jPanel7Layout = new javax.swing.GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
                jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane14)
        );
        jPanel7Layout.setVerticalGroup(
                jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane14, javax.swing.GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout jPanelDepartureInaccuracyDistributionsLayout = new javax.swing.GroupLayout(jPanelDepartureInaccuracyDistributions);
        jPanelDepartureInaccuracyDistributions.setLayout(jPanelDepartureInaccuracyDistributionsLayout);
        jPanelDepartureInaccuracyDistributionsLayout.setHorizontalGroup(
                jPanelDepartureInaccuracyDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDepartureInaccuracyDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(jPanelDepartureInaccuracyDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanelDistrToAssign2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanelAssignDistributionsButtons2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel7, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDepartureInaccuracyDistributionsLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCutAllSelectedCustomDepartureInaccuracy)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonRemoveAssignmentsDepartureInaccuracy)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonReplaceWithFittedDistributionsDepartureInaccuracy)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelDepartureInaccuracyDistributionsLayout.setVerticalGroup(
                jPanelDepartureInaccuracyDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDepartureInaccuracyDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jPanelDistrToAssign2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(3, 3, 3)
                    .addComponent(jPanelAssignDistributionsButtons2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(jPanelDepartureInaccuracyDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonCutAllSelectedCustomDepartureInaccuracy)
                        .addComponent(jButtonRemoveAssignmentsDepartureInaccuracy)
                        .addComponent(jButtonReplaceWithFittedDistributionsDepartureInaccuracy))
                    .addGap(4, 4, 4))
        );

        jTabbedPaneDistributionsTrenissimo.addTab("tab1", jPanelDepartureInaccuracyDistributions);

        jPanelConnectionDelayDistributions.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jButtonCutAllSelectedCustomConnectionDelay.setText("cut all selected custom distributions");
        jButtonCutAllSelectedCustomConnectionDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCutAllSelectedCustomConnectionDelayActionPerformed(evt);
            }
        });

        jButtonRemoveAssignmentsConnectionDelay.setText("remove selected assignments");
        jButtonRemoveAssignmentsConnectionDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRemoveAssignmentsConnectionDelayActionPerformed(evt);
            }
        });

        jLabelPickDistributionToAssignConnectionDelay.setText("distribution to assign:");

        jComboBoxDistributionsConnectionDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDistributionsConnectionDelayActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelDistrToAssignConnectionDelayLayout = new javax.swing.GroupLayout(jPanelDistrToAssignConnectionDelay);
        jPanelDistrToAssignConnectionDelay.setLayout(jPanelDistrToAssignConnectionDelayLayout);
        jPanelDistrToAssignConnectionDelayLayout.setHorizontalGroup(
                jPanelDistrToAssignConnectionDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelDistrToAssignConnectionDelayLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelPickDistributionToAssignConnectionDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jComboBoxDistributionsConnectionDelay, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelDistrToAssignConnectionDelayLayout.setVerticalGroup(
                jPanelDistrToAssignConnectionDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDistrToAssignConnectionDelayLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addGroup(jPanelDistrToAssignConnectionDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxDistributionsConnectionDelay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelPickDistributionToAssignConnectionDelay))
                    .addGap(1, 1, 1))
        );

        jButtonAssignDistributionConnectionDelay.setText("assign");
        jButtonAssignDistributionConnectionDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAssignDistributionConnectionDelayActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelAssignDistributionsButtonsConnectionDelayLayout = new javax.swing.GroupLayout(jPanelAssignDistributionsButtonsConnectionDelay);
        jPanelAssignDistributionsButtonsConnectionDelay.setLayout(jPanelAssignDistributionsButtonsConnectionDelayLayout);
        jPanelAssignDistributionsButtonsConnectionDelayLayout.setHorizontalGroup(
                jPanelAssignDistributionsButtonsConnectionDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelAssignDistributionsButtonsConnectionDelayLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAssignDistributionConnectionDelay)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelAssignDistributionsButtonsConnectionDelayLayout.setVerticalGroup(
                jPanelAssignDistributionsButtonsConnectionDelayLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelAssignDistributionsButtonsConnectionDelayLayout.createSequentialGroup()
                    .addGap(1, 1, 1)
                    .addComponent(jButtonAssignDistributionConnectionDelay)
                    .addGap(5, 5, 5))
        );

        jButtonReplaceWithFittedDistributionsConnectionDelay.setText("fit replace");
        jButtonReplaceWithFittedDistributionsConnectionDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonReplaceWithFittedDistributionsConnectionDelayActionPerformed(evt);
            }
        });

        jTableAssignDistributionsConnectionDelay.setModel(assignmentTMConnectionDelay);
        jTableAssignDistributionsConnectionDelay.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTableAssignDistributionsConnectionDelay.getTableHeader().setReorderingAllowed(false);
        jTableAssignDistributionsConnectionDelay.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableAssignDistributionsConnectionDelayMouseClicked(evt);
            }
        });
        jTableAssignDistributionsConnectionDelay.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTableAssignDistributionsConnectionDelayKeyReleased(evt);
            }
        });
        jScrollPane13.setViewportView(jTableAssignDistributionsConnectionDelay);

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
                jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane13)
        );
        jPanel5Layout.setVerticalGroup(
                jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane13, javax.swing.GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
        );

        // Only the connection-delay tab has copy buttons across categories. These are
        // initial-to-connection and connection peak to off-peak and back.
        jButtonCopyInitialToConnectionDelay.setText("cp from init");
        jButtonCopyInitialToConnectionDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyInitialToConnectionDelayActionPerformed(evt);
            }
        });

        jButtonCopyConnectionPeakToOffPeak.setText("cp p->op");
        jButtonCopyConnectionPeakToOffPeak.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyConnectionPeakToOffPeakActionPerformed(evt);
            }
        });

        jButtonCopyConnectionOffPeakToPeak.setText("cp op->p");
        jButtonCopyConnectionOffPeakToPeak.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyConnectionOffPeakToPeakActionPerformed(evt);
            }
        });

        jButtonGenerateFromRealConnectionDelay.setText("generate custom from real");
        jButtonGenerateFromRealConnectionDelay.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGenerateFromRealConnectionDelayActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelConnectionDelayDistributionsLayout = new javax.swing.GroupLayout(jPanelConnectionDelayDistributions);
        jPanelConnectionDelayDistributions.setLayout(jPanelConnectionDelayDistributionsLayout);
        jPanelConnectionDelayDistributionsLayout.setHorizontalGroup(
                jPanelConnectionDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelConnectionDelayDistributionsLayout.createSequentialGroup()
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCopyInitialToConnectionDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonGenerateFromRealConnectionDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonCutAllSelectedCustomConnectionDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonRemoveAssignmentsConnectionDelay)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jButtonReplaceWithFittedDistributionsConnectionDelay)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(jPanelConnectionDelayDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(jPanelConnectionDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelConnectionDelayDistributionsLayout.createSequentialGroup()
                            .addComponent(jButtonCopyConnectionPeakToOffPeak)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonCopyConnectionOffPeakToPeak))
                        .addComponent(jPanelAssignDistributionsButtonsConnectionDelay, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanelDistrToAssignConnectionDelay, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        jPanelConnectionDelayDistributionsLayout.setVerticalGroup(
                jPanelConnectionDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelConnectionDelayDistributionsLayout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jPanelDistrToAssignConnectionDelay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(3, 3, 3)
                    .addComponent(jPanelAssignDistributionsButtonsConnectionDelay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanelConnectionDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonCopyConnectionPeakToOffPeak)
                        .addComponent(jButtonCopyConnectionOffPeakToPeak))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(jPanelConnectionDelayDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonCutAllSelectedCustomConnectionDelay)
                        .addComponent(jButtonRemoveAssignmentsConnectionDelay)
                        .addComponent(jButtonReplaceWithFittedDistributionsConnectionDelay)
                        .addComponent(jButtonCopyInitialToConnectionDelay)
                        .addComponent(jButtonGenerateFromRealConnectionDelay))
                    .addGap(4, 4, 4))
        );

        jTabbedPaneDistributionsTrenissimo.addTab("tab1", jPanelConnectionDelayDistributions);

        jPanelDriverPerformancesDistributions.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // The driver-performance table uses single-interval selection, so a selection is always
        // one contiguous block of rows.
        jTableAssignDriverPerformances.setModel(assignmentTMDriverPerformances);
        jTableAssignDriverPerformances.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTableAssignDriverPerformances.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jTableAssignDriverPerformances.getTableHeader().setReorderingAllowed(false);
        jScrollPane18.setViewportView(jTableAssignDriverPerformances);

        jCheckBoxGenerateLognormalAcceleration.setText("acc");
        // Each lognormal check box has its own item handler. The spinner next to it starts
        // disabled.
        jCheckBoxGenerateLognormalAcceleration.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxGenerateLognormalAccelerationItemStateChanged(evt);
            }
        });

        jCheckBoxGenerateLognormalBraking.setText("bra");
        jCheckBoxGenerateLognormalBraking.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxGenerateLognormalBrakingItemStateChanged(evt);
            }
        });

        jCheckBoxGenerateLognormalCruising.setText("cru");
        jCheckBoxGenerateLognormalCruising.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxGenerateLognormalCruisingItemStateChanged(evt);
            }
        });

        // Each spinner has its own model: starts at 60, minimum 0, no upper bound, step 1. Sharing
        // one model would make the three spinners move together.
        jSpinnerVarianceAcceleration.setModel(new javax.swing.SpinnerNumberModel(60.0d, 0.0d, null, 1.0d));
        jSpinnerVarianceAcceleration.setEnabled(false);

        jSpinnerVarianceBraking.setModel(new javax.swing.SpinnerNumberModel(60.0d, 0.0d, null, 1.0d));
        jSpinnerVarianceBraking.setEnabled(false);

        jSpinnerVarianceCruising.setModel(new javax.swing.SpinnerNumberModel(60.0d, 0.0d, null, 1.0d));
        jSpinnerVarianceCruising.setEnabled(false);

        javax.swing.GroupLayout jPanelDriverPerformancesDistributionsLayout = new javax.swing.GroupLayout(jPanelDriverPerformancesDistributions);
        jPanelDriverPerformancesDistributions.setLayout(jPanelDriverPerformancesDistributionsLayout);
        jPanelDriverPerformancesDistributionsLayout.setHorizontalGroup(
                jPanelDriverPerformancesDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDriverPerformancesDistributionsLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelDriverPerformancesDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane18, javax.swing.GroupLayout.DEFAULT_SIZE, 1011, Short.MAX_VALUE)
                        .addGroup(jPanelDriverPerformancesDistributionsLayout.createSequentialGroup()
                            .addComponent(jCheckBoxGenerateLognormalAcceleration)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(jSpinnerVarianceAcceleration, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(18, 18, 18)
                            .addComponent(jCheckBoxGenerateLognormalBraking)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(jSpinnerVarianceBraking, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(18, 18, 18)
                            .addComponent(jCheckBoxGenerateLognormalCruising)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(jSpinnerVarianceCruising, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        jPanelDriverPerformancesDistributionsLayout.setVerticalGroup(
                jPanelDriverPerformancesDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelDriverPerformancesDistributionsLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jScrollPane18, javax.swing.GroupLayout.DEFAULT_SIZE, 311, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(jPanelDriverPerformancesDistributionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jCheckBoxGenerateLognormalAcceleration)
                        .addComponent(jCheckBoxGenerateLognormalBraking)
                        .addComponent(jCheckBoxGenerateLognormalCruising)
                        .addComponent(jSpinnerVarianceAcceleration, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jSpinnerVarianceBraking, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jSpinnerVarianceCruising, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addContainerGap())
        );

        jTabbedPaneDistributionsTrenissimo.addTab("tab1", jPanelDriverPerformancesDistributions);

        jSplitPaneDistributions.setRightComponent(jTabbedPaneDistributionsTrenissimo);

        javax.swing.GroupLayout jPanelStochasticLayout = new javax.swing.GroupLayout(jPanelStochastic);
        jPanelStochastic.setLayout(jPanelStochasticLayout);
        jPanelStochasticLayout.setHorizontalGroup(
                jPanelStochasticLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelStochasticLayout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addComponent(jSplitPaneDistributions)
                    .addGap(10, 10, 10))
        );
        jPanelStochasticLayout.setVerticalGroup(
                jPanelStochasticLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelStochasticLayout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addComponent(jSplitPaneDistributions)
                    .addGap(10, 10, 10))
        );

        jTabbedPaneMain.addTab("tabStochastic", jPanelStochastic);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPaneMain, javax.swing.GroupLayout.DEFAULT_SIZE, 1047, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPaneMain, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sizes the frame to the preferred sizes set above, but never below the 1000x750
        // minimum.
        pack();
    }

	/**Salva le impostazioni correnti e chiude la finestra*/
	private void formWindowClosing(WindowEvent evt) {
		// The settings map is filled in before the log is closed and the frame is released. The
		// trenoBase map is used as returned, so every put writes into the stored values.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("TrenissimoSimSetup");
		SalvataggiFrame.salva(this, valoriSalvati);
		valoriSalvati.put("Giornata", datePickerData.getDate());
		valoriSalvati.put("OraInizio", jTextOraInizio.getText());
		valoriSalvati.put("Durata", jTextDurata.getText());
		valoriSalvati.put("Step", 1);
		valoriSalvati.put("IDTipoCodice", tipoCodiceModel.getSelectedItemId());
		valoriSalvati.put("IDAreaSimulazione", areaSimulazioneModel.getSelectedItemId());
		valoriSalvati.put("TaglioTeste", headCut);
		valoriSalvati.put("TaglioCode", tailCut);
		valoriSalvati.put("Weekdays", weekdays);
		valoriSalvati.put("CircolatoDa", dateFrom);
		valoriSalvati.put("CircolatoA", dateTo);
		valoriSalvati.put("SogliaRitardoMax", delayThrTop);
		valoriSalvati.put("SogliaRitardoMin", delayThrBottom);
		valoriSalvati.put("TaglioFermate", cutStopsMinTime);
		valoriSalvati.put("TimetableDirectory", placeHolderCartellaTimetable.getText());
		valoriSalvati.put("RollingStockDirectory", placeHolderCartellaRollingStock.getText());
		valoriSalvati.put("DistributionsDirectory", placeHolderCartellaSimulation.getText());
		valoriSalvati.put("FixesFile", placeHolderFileFixes.getText());
		valoriSalvati.put("LogFile", placeHolderLogFile.getText());
		valoriSalvati.put("SeedingEnabled", jCheckBoxEnableSeeding.isSelected());
		valoriSalvati.put("TimetableExportSelected", jCheckBoxExportTimetable.isSelected());
		valoriSalvati.put("RollingStockExportSelected", jCheckBoxExportRollingStock.isSelected());
		valoriSalvati.put("DistributionsExportSelected", jCheckBoxExportSimulation.isSelected());
		valoriSalvati.put("TimeFixesSelected", jCheckBoxUseTimeFixes.isSelected());
		valoriSalvati.put("LogFileSelected", jCheckBoxMakeLogFile.isSelected());
		// The log exists only if one was opened, so it is closed only when it is not null.
		if (log != null) {
			log.close();
		}
		super.closeTrenoFrame();
		// The timetable interface is released after the frame is closed and before dispose, so
		// this window no longer holds it.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	private void jPanelStochasticComponentShown(ComponentEvent evt) {
	}

	/**Completa l'operazione richiesta: salvataggio oppure generazione delle distribuzioni*/
	private void completeOperation() {
		// A value of 1 means save, and any other value falls through to generation. The field has
		// to be set before this runs, otherwise generation happens by default.
		if (completeOperation==1){
			completeSave();
		}
		else{
			completeRealDistributionsGeneration();
		}
	}
	
	/**
	 * Returns null when the lognormal option is off, so a null variance means "not enabled" rather
	 * than zero. The cast assumes the spinner model yields a Double.
	 */
	private Double getLognormalAccelerationVariance(){
		if (!jCheckBoxGenerateLognormalAcceleration.isSelected()){
			return null;
		}
		else{
			return (double)jSpinnerVarianceAcceleration.getValue();
		}
	}
	
	/**
	 * Returns null when braking generation is off, so null means "not enabled". The spinner value
	 * is cast to double.
	 */
	private Double getLognormalBrakingVariance(){
		if (!jCheckBoxGenerateLognormalBraking.isSelected()){
			return null;
		}
		else{
			return (double)jSpinnerVarianceBraking.getValue();
		}
	}
	
	/**
	 * Returns null when cruising generation is off, so null means "not enabled". The spinner value
	 * is cast to double.
	 */
	private Double getLognormalCruisingVariance(){
		if (!jCheckBoxGenerateLognormalCruising.isSelected()){
			return null;
		}
		else{
			return (double)jSpinnerVarianceCruising.getValue();
		}
	}
	
	
	/**
	 * Needs saveFileOT and distribuzioniXMLSave to be non-null. It also needs the start time and
	 * duration fields to hold integers, because parseInt throws on empty or non-numeric text.
	 */
	private void completeSave() {
		String fs = saveFileOT.getAbsolutePath();
		// A name that has neither extension gets the gzip one. For example, "setup" becomes
		// "setup.simsetup.gz", while "a.simsetup" is left as it is.
		if (!fs.endsWith(SAVE_EXTENSION) && !fs.endsWith(GZIP_SAVE_EXTENSION))
			fs += GZIP_SAVE_EXTENSION;

		int oraInizio = Integer.parseInt(jTextOraInizio.getText());
		int durata = Integer.parseInt(jTextDurata.getText());

		// The step is written as the fixed value 1, the same constant that is stored as "Step"
		// when the window closes.
		boolean salvato = distribuzioniXMLSave.scriviSalvataggioXML(fs, "utf-8",
				trainBundlesDefinitionPanel.getRoot(),jRadioButtonStochastic.isSelected(),
				managerTM.getDistributions(), getDatiTrainBundles(),
				colonneSelezionate, deterministicSetupPanel.getDriverPerformancesMap(),
				deterministicSetupPanel.getStepUpDriverValuesMap(),
				areaSimulazioneModel.getSelectedObject().descrizione,
				getAssignmentsMap(), getDriverPerformances(),
				interfacciaOrario, tipoCodiceModel.getSelectedItem(),
				datePickerData.getDate(),1, oraInizio, durata, adhesion,
				defaultTurnbackTime, jCheckBoxRequirePlatforms.isSelected(),
				jCheckBoxExportTimetable.isSelected(),placeHolderCartellaTimetable.getText(),
				jCheckBoxExportRollingStock.isSelected(),placeHolderCartellaRollingStock.getText(),
				jCheckBoxExportSimulation.isSelected(),placeHolderCartellaSimulation.getText(),
				placeHolderFileFixes.getText(), getLognormalAccelerationVariance(), 
				getLognormalBrakingVariance(), getLognormalCruisingVariance(), 
				jRadioButtonWTTDelays.isSelected(), jCheckBoxEnableSeeding.isSelected());
		if (!salvato) {
			TrenoOptionPane.showMessageDialog(this,
					testi.getString("ExportDistribuzioni.erroreExportTreno"),
					"",
					2);
			return;
		}

		TrenoOptionPane
				.showConfirmDialog(
						this,
						testi.getString("ManagerDistribuzioni.ConfermaSalvataggio"),
						testi.getString("ManagerDistribuzioni.Conferma"),
						11);

	}
	
	/**Genera le assegnazioni automatiche per la scheda selezionata*/
	private void completeRealDistributionsGeneration(){
		Distribution ad = Distribution.getAutoDistribution();
		List<Assignment> autoAssignments = new LinkedList<Assignment>();
		Map<Distribution, List<Assignment>> autoMap = new HashMap<Distribution, List<Assignment>>();
		
		
		// Tab 0 handles initial delay and tab 1 handles dwell time. Tab 3 handles connection
		// delay. Any other tab index, including 2 for departure inaccuracy, generates nothing, and
		// the call has no effect.
		if (jTabbedPaneDistributionsTrenissimo.getSelectedIndex() == 0) {
			autoAssignments.addAll(assignmentTMInitialDelay
					.getDistributionAssignments(ad, ColumnDescriptor
							.getDescrittoreOnPeakAsList(testi), true));
			autoAssignments.addAll(assignmentTMInitialDelay
					.getDistributionAssignments(ad, ColumnDescriptor
							.getDescrittoreOffPeakAsList(testi), false));
			autoMap = getAutomaticAssignments(autoAssignments, DistributionAssignmentType.INITIAL_DELAY);
			List<Distribution> nonAddedDistrList = managerTM.addDistributions(new ArrayList<Distribution>(
					autoMap.keySet()), true);
			// A distribution that addDistributions reports as not added keeps its assignments off
			// the table, unless its type is EMPTY. EMPTY distributions are always assigned, even
			// when they were not added.
			for (Distribution d : autoMap.keySet()) {
				if (nonAddedDistrList.contains(d)
						&& d.type != DistributionType.EMPTY) {
					continue;
				}
				List<Assignment> aList = autoMap.get(d);
				if (aList != null) {
					for (Assignment a : aList) {
						assignmentTMInitialDelay.addAssignment(a, d);
					}
				}
			}

			// Listeners are notified once, after the whole batch has been added, not once per
			// assignment.
			assignmentTMInitialDelay.fireTableDataChanged();
		} else if (jTabbedPaneDistributionsTrenissimo.getSelectedIndex() == 1) {
			// Table 0 holds the peak dwell-time assignments and table 1 the off-peak ones. The
			// boolean passed to getDistributionAssignments follows that split (true for 0, false
			// for 1).
			autoAssignments
					.addAll(assignmentTMMapDwellTime
							.get(0)
							.getDistributionAssignments(
									ad,
									ColumnDescriptor
											.getListDescrittoriStationLoadFactor(interfacciaOrario),
									true));
			autoAssignments
					.addAll(assignmentTMMapDwellTime
							.get(1)
							.getDistributionAssignments(
									ad,
									ColumnDescriptor
											.getListDescrittoriStationLoadFactor(interfacciaOrario),
									false));
			autoMap = getAutomaticAssignments(autoAssignments,
					DistributionAssignmentType.DWELL_TIME);
			List<Distribution> nonAddedDistrList = managerTM
					.addDistributions(
							new ArrayList<Distribution>(autoMap.keySet()), true);
			// Same filter as the initial-delay tab: a distribution that was not added is skipped
			// unless it is EMPTY.
			for (Distribution d : autoMap.keySet()) {
				if (nonAddedDistrList.contains(d)
						&& d.type != DistributionType.EMPTY) {
					continue;
				}
				List<Assignment> aList = autoMap.get(d);
				if (aList != null) {
					for (Assignment a : aList) {
						// Dwell-time assignments are routed by their peak flag. Peak goes to table
						// 0 and off-peak goes to table 1, matching the table each one was
						// generated from.
						assignmentTMMapDwellTime.get(
								a.peak == true ? 0 : 1).addAssignment(a, d);
					}
				}
			}

			assignmentTMMapDwellTime.get(0).fireTableDataChanged();
			assignmentTMMapDwellTime.get(1).fireTableDataChanged();

		} else if (jTabbedPaneDistributionsTrenissimo.getSelectedIndex() == 3) {
			autoAssignments.addAll(assignmentTMConnectionDelay
					.getDistributionAssignments(ad, ColumnDescriptor
							.getDescrittoreOnPeakAsList(testi), true));
			autoAssignments.addAll(assignmentTMConnectionDelay
					.getDistributionAssignments(ad, ColumnDescriptor
							.getDescrittoreOffPeakAsList(testi), false));
			autoMap = getAutomaticAssignments(autoAssignments, DistributionAssignmentType.CONNECTION_DELAY);
			List<Distribution> nonAddedDistrList = managerTM.addDistributions(new ArrayList<Distribution>(
					autoMap.keySet()), true);
			// Same filter as the other tabs: a distribution that was not added is skipped unless
			// it is EMPTY.
			for (Distribution d : autoMap.keySet()) {
				if (nonAddedDistrList.contains(d)
						&& d.type != DistributionType.EMPTY) {
					continue;
				}
				List<Assignment> aList = autoMap.get(d);
				if (aList != null) {
					for (Assignment a : aList) {
						assignmentTMConnectionDelay.addAssignment(a, d);
					}
				}
			}
			assignmentTMConnectionDelay.fireTableDataChanged();
		}
	}
	
	
	private void jButtonAssignDistributionOffPeakActionPerformed(ActionEvent evt) {                                                         
		Distribution d = getSelectedDistribution();
		if (d == null)
			return;
		assignmentTMMapDwellTime.get(1).assignDistribution(d);
	}                                                        

	private void jButtonAssignDistributionPeakActionPerformed(ActionEvent evt) {                                                      
		Distribution d = getSelectedDistribution();
		if (d == null)
			return;
		assignmentTMMapDwellTime.get(0).assignDistribution(d);
	}                                                     

	/**
	 * The selected distribution goes to every dwell-time table, both peak and off-peak. With
	 * nothing selected, nothing is assigned.
	 */
	private void jButtonAssignDistributionActionPerformed(ActionEvent evt) {                                                    
		Distribution d = getSelectedDistribution();
		if (d == null)
			return;
		for(Integer key : assignmentTMMapDwellTime.keySet()){
			assignmentTMMapDwellTime.get(key).assignDistribution(d);
		}
	}                                                   

	/**
	 * Collects every distribution referenced by any assignment table. Because the result is a set,
	 * a distribution used by several tables appears once. Calling this also rebuilds the
	 * distributions combo box as a side effect.
	 */
	private Set<Distribution> getUsedDistributions(){
		Set<Distribution> usedDistributions = new HashSet<Distribution>();
		usedDistributions.addAll(assignmentTMInitialDelay.getUsedDistributions());
		for(Integer key : assignmentTMMapDwellTime.keySet()){
			usedDistributions.addAll(assignmentTMMapDwellTime.get(key).getUsedDistributions());
		}
		usedDistributions.addAll(assignmentTMDepartureInaccuracy.getUsedDistributions());
		usedDistributions.addAll(assignmentTMConnectionDelay.getUsedDistributions());
		//aggiorna combo
		redefineDistributionsComboBox();
		return usedDistributions;
	}
	
	
	private void jComboBoxDistributionsDwellTimeActionPerformed(ActionEvent evt) {                                                                
		// ricorda l'ultima selezione valida, ignorando la ricostruzione della combo
		if (!rebuildingComboBox) {
			if (jComboBoxDistributionsDwellTime.getSelectedIndex() != -1)
				lastSelectedIndexInComboBoxDwellTime = jComboBoxDistributionsDwellTime
						.getSelectedIndex();
		}
	}                                                               

	private void jButtonDeleteAllOffPeakActionPerformed(ActionEvent evt) {                                                        
		clearAssignments(false);
	}                                                       

	/**
	 * Table 0 copies its selections onto table 1, so despite the "1" in the name this copies peak
	 * to off-peak.
	 */
	private void jButtonCopyPeakToOffPeak1ActionPerformed(ActionEvent evt) {                                                          
		assignmentTMMapDwellTime.get(0).copySelections(assignmentTMMapDwellTime.get(1));
	}                                                         

	private void jButtonDeleteAllOnPeakActionPerformed(ActionEvent evt) {                                                       
		clearAssignments(true);
	}                                                      

	/**
	 * Table 1 copies its selections onto table 0. This runs the opposite way from what the
	 * handler's name suggests.
	 */
	private void jButtonCopyPeakToOffPeakActionPerformed(ActionEvent evt) {                                                         
		assignmentTMMapDwellTime.get(1).copySelections(assignmentTMMapDwellTime.get(0));
	}                                                        

	private void jButtonDeleteAllDistributionsActionPerformed(ActionEvent evt) {                                                              
		// With no distributions there is nothing to delete, so the confirmation dialog is skipped.
		if (managerTM.getDistributions().isEmpty())
			return;
		int r = TrenoOptionPane
				.showConfirmDialog(
						this,
						testi
								.getString("ManagerDistribuzioni.ConfermaEliminazioneTutteDistribuzioni"),
						testi.getString("ManagerDistribuzioni.Conferma"),
						7,
						5);

		// All tables are cleared only when the dialog returns 11. The combo box is rebuilt
		// whatever the answer was.
		if (r == 11) {
			managerTM.clear();
			assignmentTMInitialDelay.clear(false);
			assignmentTMMapDwellTime.get(0).clear(false);
			assignmentTMMapDwellTime.get(1).clear(false);
			assignmentTMDepartureInaccuracy.clear(false);
			assignmentTMConnectionDelay.clear(false);
		}
		redefineDistributionsComboBox();

	}                                                             

	private void jButtonAddDistributionFromFileActionPerformed(ActionEvent evt) {                                                               
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String[] extensions = {".xml",GZIP_SAVE_EXTENSION,SAVE_EXTENSION,DISTRIBUTION_EXTENSION,".csv",".trenodistr"};
		FileFilter filter = new SimpleFilter(extensions);
		jfc.setFileFilter(filter);
		// Any failure while reading the remembered directory is ignored, and the chooser then
		// opens in its default directory.
		try {
			if (trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup")
					.containsKey("Directory")) {
				jfc.setCurrentDirectory((File) trenoBase
						.getValoriSalvatiCrossDatabase("TrenissimoSimSetup")
						.get("Directory"));
			}
		} catch (Exception e) {
			// do nothing: directory non trovata
		}
		int response = jfc.showOpenDialog(this);

		if (response == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			// The loader is chosen by file suffix. A selected file matching none of these branches
			// loads nothing, but the combo box is still rebuilt.
			if (f.getName().endsWith(".xml")) {
				LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(
						trenoBase);
				if (!ioDistr.apriFileDistribuzioni(f.getAbsolutePath())) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.fileNonValido"), "", 2);
					return;
				}
				List<String> listaNomiDistribuzioni = ioDistr
						.listaDistribuzioni();

				// A single confirmation covers the whole file: either every clashing name is
				// overwritten or none is.
				boolean overwrite = isAllowOverwriteByName(listaNomiDistribuzioni);

				for (String nomeDistr : listaNomiDistribuzioni) {

					DatiDistribuzione datiDistribuzione = ioDistr
							.leggiDistribuzioneLineareATratti(nomeDistr);
					Map<Integer, Integer> pct = datiDistribuzione.percentualiDistribuzione;
					managerTM.addDistribution(new Distribution(nomeDistr, pct, null), overwrite);
				}

			} else if (f.getName().endsWith(DISTRIBUTION_EXTENSION)
					|| f.getName().endsWith(SAVE_EXTENSION)
					|| f.getName().endsWith(GZIP_SAVE_EXTENSION)) {
				// legge il formato proprio di Distribuzioni (.distr e salvataggi)
				DistribuzioniMicroXML distribuzioniXML = new DistribuzioniMicroXML(
						f, testi);
				List<Distribution> dList = distribuzioniXML.leggiDistribuzioni();
				boolean overwrite = isAllowOverwriteByDistribution(dList,false);
				for(Distribution d : dList){
					//genera istogramma (1 min)
					d.calculateHistogram(1);
					managerTM.addDistribution(d, overwrite);
				}
			} else if (f.getName().endsWith(".csv")){
				LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(
						trenoBase);
				List<Distribution> setDistributionsFromR = ioDistr.leggiDistribuzioniDaR(f,1);
				boolean overwrite = isAllowOverwriteByDistribution(setDistributionsFromR,false);
				managerTM.addDistributions(setDistributionsFromR, overwrite);					
			
			} 
			else if (f.getName().endsWith(".trenodistr")){
				LettoreDistribuzioni ioDistr = new LettoreDistribuzioni(
						trenoBase);
				List<Distribution> setDistributionsFromTreno = ioDistr.leggiDistribuzioniDaTreno(f,1);
				boolean overwrite = isAllowOverwriteByDistribution(setDistributionsFromTreno,false);
				for(Distribution d : setDistributionsFromTreno){
					//genera istogramma (1 min)
					d.calculateHistogram(1);
					managerTM.addDistribution(d, overwrite);
				}
			} 
			
		}
		redefineDistributionsComboBox();
	}                                                              

	/**
	 * Returns true only if at least one name is already in use and the user answers 11. Without
	 * any clash the answer is false and no dialog is shown.
	 */
	private boolean isAllowOverwriteByName(Collection<String> collNomiDistribuzioni) {
		boolean hasDuplicates = false;
		for (String nome : collNomiDistribuzioni) {
			if(managerTM.getUsedNames().contains(nome)){
				hasDuplicates = true;
				break;
			}
		}
		boolean overwrite = false;
		if (hasDuplicates) {
			overwrite = TrenoOptionPane
					.showConfirmDialog(
							this,
							testi.getString("Distribuzioni.sovrascriviNomiDistribuzioni"),
							testi.getString("Distribuzioni.nomiDistribuzioniEsistenti"),
							7) == 11;
		}
		return overwrite;
	}

	/**
	 * Same check as isAllowOverwriteByName, but on distribution names. isAlternativeSkip only
	 * changes the wording of the dialog text.
	 */
	private boolean isAllowOverwriteByDistribution(Collection<Distribution> collDistribuzioni, boolean isAlternativeSkip) {
		boolean hasDuplicates = false;
		for (Distribution d : collDistribuzioni) {
			if(managerTM.getUsedNames().contains(d.getName())){
				hasDuplicates = true;
				break;
			}
		}
		boolean overwrite = false;
		if (hasDuplicates) {
			overwrite = TrenoOptionPane
					.showConfirmDialog(
							this,
							isAlternativeSkip?testi.getString("Distribuzioni.sovrascriviNomiDistribuzioniConSkip"):testi.getString("Distribuzioni.sovrascriviNomiDistribuzioni"),
							testi.getString("Distribuzioni.nomiDistribuzioniEsistenti"),
							7) == 11;
		}
		return overwrite;
	}

	private void jButtonDeleteSelectedDistributionsActionPerformed(java.awt.event.ActionEvent evt) {

		List<Integer> sRows = getSortedSelectedRows();
		if (sRows.isEmpty()) {
			return;
		}

		int ans = TrenoOptionPane.showConfirmDialog(this,
				testi.getString("ManagerDistribuzioni.ConfermaEliminazione"),
				testi.getString("ManagerDistribuzioni.ConfermaEliminazioneTitolo"),
				10
				);

		if (ans != 11) {
			return;
		}

		// Rows are removed from the highest model index down, so each removal leaves the indices
		// still to be processed unchanged; ascending order would shift later rows up and delete
		// the wrong distributions.
		Collections.sort(sRows, Collections.reverseOrder() );

		for (int i : sRows) {
			// Each removed distribution is also detached from every assignment table (initial
			// delay, every dwell-time map entry, departure inaccuracy, connection delay), so no
			// table keeps pointing at a distribution the manager no longer lists.
			Distribution d = managerTM.remove(i);
			assignmentTMInitialDelay.removeDistribution(d);
			for (int j : assignmentTMMapDwellTime.keySet()) {
				assignmentTMMapDwellTime.get(j).removeDistribution(d);
			}
			assignmentTMDepartureInaccuracy.removeDistribution(d);
			assignmentTMConnectionDelay.removeDistribution(d);
		}
		lastSelectedRow = -1;
		updateHistogram(null, "");

		redefineDistributionsComboBox();
	}

	/**
	 * Returns the selected rows as model indices, in the table's selection order; the name
	 * promises sorting but no sorting happens here, so callers that need an order must sort the
	 * list themselves. An empty selection gives an empty list.
	 */
	private List<Integer> getSortedSelectedRows() {
		List<Integer> sRows = new LinkedList<>();
		int[] rows = jTableDistributionsManager.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			sRows.add(jTableDistributionsManager.convertRowIndexToModel(rows[i]));
		}
		return sRows;
	}

	private void jButtonEditSelectedDistributionActionPerformed(java.awt.event.ActionEvent evt) {
		List<Integer> selRows = getSortedSelectedRows();

		if (selRows.isEmpty()) {
			return;
		}
		editing = false;

		boolean singleEdit = false;

		if (selRows.size() == 1) {

			Distribution d = managerTM.getIthDistribution(selRows.get(0));

			// A single selected distribution opens the generation dialog only when it is a
			// parametric type; CUSTOM, AUTO and EMPTY distributions fall through to the cutting
			// path below.
			if (!(d.type == DistributionType.CUSTOM || d.type == DistributionType.AUTO || d.type == DistributionType.EMPTY)) {
				singleEdit = true;
				editing = true;

				GeneraDistribuzioneDialog gdd = new GeneraDistribuzioneDialog(this, this, d.getName(), testi, 1);

				// The dialog receives a copy, so edits made in the dialog do not alter the
				// distribution held by the manager table until they are confirmed.
				gdd.useDistribution(new Distribution(d)); // è necessario fare una COPIA !

				gdd.setVisible(true);
			}
		}

		// Multiple selections, or a single CUSTOM/AUTO/EMPTY one, go to cutting. AUTO and EMPTY
		// are skipped, and so is a CUSTOM distribution with an empty histogram, because it has no
		// range to cut.
		if (!singleEdit) {
			cuttingDistributions.clear();

			for (int selRow : selRows) {
				Distribution d = managerTM.getIthDistribution(selRow);
				if (d == null) {
					continue;
				}
				if (d.type == DistributionType.AUTO || d.type == DistributionType.EMPTY) {
					continue;
				}
				if (d.type == DistributionType.CUSTOM && d.histogram.isEmpty()) {
					continue;
				}
				cuttingDistributions.add(d);
			}

			if (!cuttingDistributions.isEmpty()) {
				// The cut range spans all chosen distributions. For example, ranges 0..120 and
				// -30..90 give min -30 and max 120.
				int min = Integer.MAX_VALUE;
				int max = Integer.MIN_VALUE;

				for (Distribution d : cuttingDistributions) {
					if (min > d.getMin()) {
						min = d.getMin();
					}
					if (max < d.getMax()) {
						max = d.getMax();
					}
				}

				CutFrame cFrame = new CutFrame(this, min, max, 1);
				cFrame.setVisible(true);
				// The frame stays disabled while the cut window is open; that window is expected
				// to re-enable it when it closes.
				setEnabled(false);
			}
		}
	}

	private void jButtonAddNewDistributionActionPerformed(java.awt.event.ActionEvent evt) {
		editing = false;
		GeneraDistribuzioneDialog gd = new GeneraDistribuzioneDialog(this, this, "", testi, 1);
		gd.setVisible(true);

	}

	private void jButtonCaricaActionPerformed(java.awt.event.ActionEvent evt) {
		loadData();
	}

	private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt) {
		saveData();
	}

	private void jButtonConfermaListaActionPerformed(java.awt.event.ActionEvent evt) {
		trainBundlesDefinitionPanel.createTree(
				interfacciaOrario,
				interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaTreni.getText()),
				tipoCodiceModel.getSelectedItem()
				);
		updateAssignTM();
		jComboBoxSimArea.setEnabled(false);
	}

	private void jButtonPopolaListaTreniActionPerformed(java.awt.event.ActionEvent evt) {
		if(areaSimulazioneModel.getSelectedObject() == null){
			TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.selezionareAreaSimulazione"), 2);
			return;
		}
		
		try {
			setTextAreaTreni(getTreniAttiviDaParametriFinestra());
		} catch (Exception ex) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"), "", 2);
		}
	}

	/**
	 * Train numbers are sorted with ComparatoreNumeroTreno and joined with ", " so the text area
	 * shows one comma-separated list.
	 */
	private void setTextAreaTreni(Collection<IDTreno> listaTreni) {
		LinkedList<String> listaNumeriTreni = new LinkedList<>();
		for (IDTreno idT : listaTreni) {
			listaNumeriTreni.add(interfacciaOrario.getTreni().getNumeroTreno(idT));
		}
		Collections.sort(listaNumeriTreni, new ComparatoreNumeroTreno());
		jTextAreaTreni.setText(String.join(", ", listaNumeriTreni));
	}

	private void jComboBoxTipiCodiceItemStateChanged(java.awt.event.ItemEvent evt) {
		// Item events fired while the combo boxes are still being set up are ignored until
		// initialisation has finished.
		if (!inizializzato) {
			return;
		}
		aggiornaListaGruppiStazioni();
		deterministicSetupPanel.updateTipoCodice(tipoCodiceModel.getSelectedItem());
	}

	private void jTableAssignDistributionsOnPeakDwellTimeMouseClicked(java.awt.event.MouseEvent evt) {
		// Key 0 of the dwell-time map backs the on-peak table and key 1 the off-peak table.
		distributionsTableNavigated(assignmentTMMapDwellTime.get(0), jTableAssignDistributionsOnPeakDwellTime);
	}

	private void jTableAssignDistributionsOffPeakDwellTimeMouseClicked(java.awt.event.MouseEvent evt) {
		distributionsTableNavigated(assignmentTMMapDwellTime.get(1), jTableAssignDistributionsOffPeakDwellTime);
	}

	/**
	 * When the selected cell holds a distribution name, the matching row is selected and scrolled
	 * into view in the manager table. Non-string cells and names the manager does not know leave
	 * the manager table unchanged.
	 */
	private void distributionsTableNavigated(AssignDistributionsTableModel tm, JTable selectionTable) {

		int selectedRow = selectionTable.getSelectedRow();
		int selectedCol = selectionTable.getSelectedColumn();

		if (selectedRow == -1 || selectedCol == -1) {
			return;
		}

		int row = selectionTable.convertRowIndexToModel(selectedRow);
		int col = selectionTable.convertColumnIndexToModel(selectedCol);

		if (row == -1 || col == -1) {
			return;
		}

		Object selectedItem = tm.getValueAt(row, col);

		if (selectedItem != null && selectedItem.getClass().equals(String.class)) {
			Integer dPos = managerTM.getDistributionPositionByName(selectedItem.toString());
			if (dPos == null) {
				return;
			}
			// The manager position is a model index and must be converted to a view index before
			// it is used for selection and scrolling, because the table may be sorted.
			dPos = jTableDistributionsManager.convertRowIndexToView(dPos);
			jTableDistributionsManager.setRowSelectionInterval(dPos, dPos);

			Rectangle cellRect = jTableDistributionsManager.getCellRect(dPos, 0, true);
			jTableDistributionsManager.scrollRectToVisible(cellRect);
		}

		// The clicked cell is selected again after the manager table has been updated.
		selectionTable.addRowSelectionInterval(selectedRow, selectedRow);
		selectionTable.addColumnSelectionInterval(selectedCol, selectedCol);
	}

	private void cutSelectedDistributions(Collection<AssignDistributionsTableModel> tmList) {
		

		// Only CUSTOM distributions that have both a min and a max are collected. The bounds start
		// as null so the first such distribution sets them.
		Integer minValue = null;
		Integer maxValue = null;
		Set<Distribution> selectedDistributions = new HashSet<>();
		for (AssignDistributionsTableModel tm : tmList) {
			for (Distribution d : tm.getSelectedDistributions()) {

				if (d.type == DistributionType.CUSTOM) {

					Integer dMin = d.getMin(), dMax = d.getMax();
					if (dMin != null && dMax != null) {
						if (minValue == null) {
							minValue = dMin;
						} else if (minValue > dMin) {
							minValue = dMin;
						}
						if (maxValue == null) {
							maxValue = dMax;
						} else if (maxValue < dMax) {
							maxValue = dMax;
						}
						selectedDistributions.add(d);
					}

				}
			}
		}

		if (selectedDistributions.isEmpty()) {
			TrenoOptionPane.showMessageDialog(this,
					testi.getString("TaglioDistribuzioni.nessunaDistribuzioneCustomSelezionata"),
					"", 2);
			return;
		}

		// Distributions collected earlier are discarded, so the cut applies only to the current
		// selection.
		cuttingDistributions.clear();
		cuttingDistributions.addAll(selectedDistributions);

		CutFrame cFrame = new CutFrame(this, minValue, maxValue, 1);
		cFrame.setVisible(true);
		setEnabled(false);

	}

	private void jButtonCutAllSelectedCustomDwellTimeActionPerformed(java.awt.event.ActionEvent evt) {
		cutSelectedDistributions(assignmentTMMapDwellTime.values());
	}

	private void jButtonGenerateFromRealDwellTimeActionPerformed(java.awt.event.ActionEvent evt) {
		// Sets the pending operation before the settings frame opens; the frame reports back to
		// this window when it is done.
		completeOperation = 2;
		RealDistributionsSettingsFrame settingsFrame = new RealDistributionsSettingsFrame(this, this.trenoBase);
		// The filter values used last time are passed in so the settings frame reopens with them.
		settingsFrame.setParameters(dateFrom, dateTo, headCut, tailCut, weekdays, delayThrTop, delayThrBottom, cutStopsMinTime);

		setEnabled(false);
		settingsFrame.setVisible(true);
	}

	private void jButtonRemoveAssignmentsDwellTimeActionPerformed(java.awt.event.ActionEvent evt) {
		assignmentTMMapDwellTime.get(0).removeSelectedAssignments();
		assignmentTMMapDwellTime.get(1).removeSelectedAssignments();
		redefineDistributionsComboBox();
	}

	private void jTableAssignDistributionsOnPeakDwellTimeKeyReleased(java.awt.event.KeyEvent evt) {
		distributionsTableNavigated(assignmentTMMapDwellTime.get(0), jTableAssignDistributionsOnPeakDwellTime);
	}

	private void jTableAssignDistributionsOffPeakDwellTimeKeyReleased(java.awt.event.KeyEvent evt) {
		distributionsTableNavigated(assignmentTMMapDwellTime.get(1), jTableAssignDistributionsOffPeakDwellTime);
	}

	private void jButtonDeleteUnusedDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
		int r = TrenoOptionPane.showConfirmDialog(this,
				testi.getString("ManagerDistribuzioni.ConfermaEliminazioneDistribuzioniInutilizzate"),
				testi.getString("ManagerDistribuzioni.Conferma"),
				7, 5);
		// Only distributions that are still assigned somewhere are kept. The combo boxes are
		// rebuilt even when the dialog is cancelled.
		if (r == 11) {
			managerTM.keepDistributions(getUsedDistributions());
		}

		redefineDistributionsComboBox();
	}

	private void jButtonExportSelectedDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
		ExportDistribuzioniDialog edd = new ExportDistribuzioniDialog(this, true,
				jTableDistributionsManager.getSelectedRows());
		edd.setVisible(true);

	}

	/**
	 * Row indices 0..count-1 are view indices, the same kind that getSelectedRows gives for the
	 * selected-rows export.
	 */
	private void jButtonExportAllDistributionsActionPerformed(java.awt.event.ActionEvent evt) {
		int count = jTableDistributionsManager.getRowCount();
		int[] allRows = new int[count];
		for (int i = 0; i < count; i++) {
			allRows[i] = i;
		}
		ExportDistribuzioniDialog edd = new ExportDistribuzioniDialog(this, true, allRows);
		edd.setVisible(true);

	}

	private void jButtonAddCopyActionPerformed(java.awt.event.ActionEvent evt) {
		List<Integer> selection = getSortedSelectedRows();
		// A single selected index of -1 is treated like an empty selection and does nothing.
		if (selection.isEmpty() || (selection.size() == 1 && selection.get(0) == -1)) {
			return;
		}
		List<Distribution> dList = new ArrayList<>();
		for (int sel : selection) {
			dList.add(managerTM.getIthDistribution(sel));
		}

		for (Distribution d : dList) {
			if (d.type == DistributionType.EMPTY || d.type == DistributionType.AUTO) {
				continue;
			}
			// Each copy is a new Distribution object, so the copy and its source can be edited
			// independently. AUTO and EMPTY entries are not copied.
			managerTM.addDistribution(new Distribution(d), false);
		}

		redefineDistributionsComboBox();
		// Selects the last row so the most recent copy is highlighted. This uses a model count as
		// a view index, so the highlighted row is the newest copy only while the table is
		// unsorted.
		jTableDistributionsManager.setRowSelectionInterval(managerTM.getRowCount() - 1, managerTM.getRowCount() - 1);

	}

	private void replaceWithFittedDistributions(Collection<AssignDistributionsTableModel> tmList) {

		int n = 0;

		for (AssignDistributionsTableModel tm : tmList) {
			for (Distribution d : tm.getUsedDistributions()) {
				// A fitted distribution is found by naming convention: a distribution named "X" is
				// replaced by the one named "X - fit", when that one exists.
				Integer fitPos = managerTM.getDistributionPositionByName(d.getName() + " - fit");
				if (fitPos != null) {
					Distribution fit = managerTM.getIthDistribution(fitPos);

					n += tm.replaceDistributionIfAssigned(d, fit);
				}
			}
		}

		String errorMessage = "";
		// When nothing was replaced, the message adds an explanation and is shown with the error
		// title and message type 2 instead of type 11.
		if (n == 0) {
			errorMessage = "\n\n" + testi.getString("ManagerDistribuzioni.spiegazioneSostituzioneConFit");
		}

		TrenoOptionPane.showMessageDialog(this,
				MessageFormat.format(testi.getString("ManagerDistribuzioni.risultatoSostituzioneConFit"), n) + errorMessage,
				errorMessage.equals("") ? "" : testi.getString("Distribuzioni.Errore"),
				errorMessage.equals("") ? 11 : 2);

	}

	private void jButtonReplaceWithFittedDistributionsDwellTimeActionPerformed(java.awt.event.ActionEvent evt) {
		replaceWithFittedDistributions(assignmentTMMapDwellTime.values());
	}

	private void jTableAssignDistributionsInitialDelayMouseClicked(java.awt.event.MouseEvent evt) {
		distributionsTableNavigated(assignmentTMInitialDelay, jTableAssignDistributionsInitialDelay);
	}

	private void jTableAssignDistributionsInitialDelayKeyReleased(java.awt.event.KeyEvent evt) {
		distributionsTableNavigated(assignmentTMInitialDelay, jTableAssignDistributionsInitialDelay);
	}

	private void jButtonCutAllSelectedCustomInitialDelayActionPerformed(java.awt.event.ActionEvent evt) {
		cutSelectedDistributions(Arrays.asList(new AssignDistributionsTableModel[]{assignmentTMInitialDelay}));
	}

	private void jButtonGenerateFromRealInitialDelayActionPerformed(java.awt.event.ActionEvent evt) {
		completeOperation = 2;
		RealDistributionsSettingsFrame settingsFrame = new RealDistributionsSettingsFrame(this, this.trenoBase);
		settingsFrame.setParameters(dateFrom, dateTo, headCut, tailCut, weekdays, delayThrTop, delayThrBottom, cutStopsMinTime);

		setEnabled(false);
		settingsFrame.setVisible(true);

	}

	private void jButtonRemoveAssignmentsInitialDelayActionPerformed(java.awt.event.ActionEvent evt) {
		assignmentTMInitialDelay.removeSelectedAssignments();
	}

	private void jComboBoxDistributionsInitialDelayActionPerformed(java.awt.event.ActionEvent evt) {
		// Selection events fired while the combo box is being rebuilt, or with no item selected,
		// must not overwrite the remembered index that is used to restore the selection
		// afterwards.
		if (rebuildingComboBox || jComboBoxDistributionsInitialDelay.getSelectedIndex() == -1) {
			return;
		}
		lastSelectedIndexInComboBoxInitialDelay = jComboBoxDistributionsInitialDelay.getSelectedIndex();
	}

	private void jButtonAssignDistributionInitialDelayActionPerformed(java.awt.event.ActionEvent evt) {
		Distribution d = getSelectedDistribution();
		if (d == null) {
			return;
		}
		assignmentTMInitialDelay.assignDistribution(d);
	}

	private void jButtonReplaceWithFittedDistributionsInitialDelayActionPerformed(java.awt.event.ActionEvent evt) {
		replaceWithFittedDistributions(Arrays.asList(new AssignDistributionsTableModel[]{assignmentTMInitialDelay}));
	}

	private void jTableAssignDistributionsDepartureInaccuracyMouseClicked(java.awt.event.MouseEvent evt) {
		distributionsTableNavigated(assignmentTMDepartureInaccuracy, jTableAssignDistributionsDepartureInaccuracy);
	}

	private void jTableAssignDistributionsDepartureInaccuracyKeyReleased(java.awt.event.KeyEvent evt) {
		distributionsTableNavigated(assignmentTMDepartureInaccuracy, jTableAssignDistributionsDepartureInaccuracy);
	}

	private void jButtonCutAllSelectedCustomDepartureInaccuracyActionPerformed(java.awt.event.ActionEvent evt) {
		cutSelectedDistributions(Arrays.asList(new AssignDistributionsTableModel[]{assignmentTMDepartureInaccuracy}));
	}

	private void jButtonRemoveAssignmentsDepartureInaccuracyActionPerformed(java.awt.event.ActionEvent evt) {
		assignmentTMDepartureInaccuracy.removeSelectedAssignments();
	}

	private void jComboBoxDistributionsDepartureInaccuracyActionPerformed(java.awt.event.ActionEvent evt) {
		if (rebuildingComboBox || jComboBoxDistributionsDepartureInaccuracy.getSelectedIndex() == -1) {
			return;
		}
		lastSelectedIndexInComboBoxDepartureInaccuracy = jComboBoxDistributionsDepartureInaccuracy.getSelectedIndex();
	}

	private void jButtonAssignDistributionDepartureInaccuracyActionPerformed(java.awt.event.ActionEvent evt) {
		Distribution d = getSelectedDistribution();
		if (d == null) {
			return;
		}
		assignmentTMDepartureInaccuracy.assignDistribution(d);
	}

	private void jButtonReplaceWithFittedDistributionsDepartureInaccuracyActionPerformed(java.awt.event.ActionEvent evt) {
		replaceWithFittedDistributions(Arrays.asList(new AssignDistributionsTableModel[]{assignmentTMDepartureInaccuracy}));
	}

	private void jRadioButtonStochasticStateChanged(javax.swing.event.ChangeEvent evt) {
	}

	/**
	 * The temporary timetable folder is emptied when it exists, and its subfolders are left in
	 * place. Returns false only when an exception is raised; a failed delete or mkdirs is not
	 * detected.
	 */
	private boolean creaCartellaTimetableTemp() {
		try {
			cartellaTimetableTemp = new File(TrenoMain.baseDir + "micro" + File.separator + "temp" + File.separator + "timetable");
			if (cartellaTimetableTemp.exists()) {
				for (File f : cartellaTimetableTemp.listFiles()) {
					f.delete();
				}
			} else {
				cartellaTimetableTemp.mkdirs();
			}
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	private boolean creaCartellaSimulationTemp() {

		try {
			cartellaSimulationTemp = new File(TrenoMain.baseDir + "micro" + File.separator + "temp" + File.separator + "simulation");
			if (cartellaSimulationTemp.exists()) {
				for (File f : cartellaSimulationTemp.listFiles()) {
					f.delete();
				}
			} else {
				cartellaSimulationTemp.mkdirs();
			}

			//recopiamo il vecchio settings.xml nella cartella temp
			File oldSettingsFile = new File(cartellaSimulation.getAbsolutePath() + File.separator + "settings.xml");
			if (oldSettingsFile.exists()) {
				FileUtils.copyToDirectory(oldSettingsFile, cartellaSimulationTemp);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

   private void jButtonExportToTrenissimoActionPerformed(ActionEvent evt)
   {

      // Controlla la lista di tutte le cartelle e verifica che siano valide

      cartellaTimetable = null;
      cartellaSimulation = null;

      // The folder fields are read only for the data types that are checked. An unchecked type
      // keeps a null folder, which is cleared at the start of each run so a previous run's value
      // cannot leak through.
      if (jCheckBoxExportTimetable.isSelected())
      {
         cartellaTimetable = new File(placeHolderCartellaTimetable.getText());
         if (!cartellaTimetable.exists() || !cartellaTimetable.isDirectory())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.cartellaExportTimetableNonValida"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
         }
         else if (!creaCartellaTimetableTemp())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.creazioneCartellaTimetableTemporaneaFallita"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
         }
      }

      if (jCheckBoxExportSimulation.isSelected())
      {
         cartellaSimulation = new File(placeHolderCartellaSimulation.getText());
         if (!cartellaSimulation.exists() || !cartellaSimulation.isDirectory())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.cartellaExportSimNonValida"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
         }
         else if (!creaCartellaSimulationTemp())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.creazioneCartellaSimTemporaneaFallita"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
         }
      }

      List<TrenissimoTimeFixRow> timeFixesRows;
      List<TrenissimoTrainOffRow> trainsOffRows;
      Map<DatiPercorsoLocalita, String> mapSeedStazioni;
      Map<IDTreno, String> mapSeedPerformance;

      try
      {
         // Fixes are loaded before the remaining checks. A bad fixes file can therefore stop the
         // export even when the checks below would also fail.
         TrenissimoFixes tf = getTrenissimoFixes();

         if (tf == null)
         {
            timeFixesRows = null;
            trainsOffRows = null;
            mapSeedStazioni = null;
            mapSeedPerformance = null;
         }
         else
         {
            timeFixesRows = tf.getTimeFixes();
            trainsOffRows = tf.getOffTrains();

            // Seed maps are passed on only when seeding is enabled. Otherwise they stay null even
            // if the file contains seeds, while time fixes and off trains are still used.
            if (jCheckBoxEnableSeeding.isSelected())
            {
               mapSeedStazioni = tf.getMapSeedLocalitaTreni();
               mapSeedPerformance = tf.getMapSeedPerformanceTreni();
            }
            else
            {
               mapSeedStazioni = null;
               mapSeedPerformance = null;
            }
         }
      }
      catch (IllegalArgumentException iae)
      {
         // The dialog explaining the failure was already shown inside getTrenissimoFixes, so this
         // path just stops.
         return;
      }

      if (!jCheckBoxExportTimetable.isSelected() && !jCheckBoxExportRollingStock.isSelected() && !jCheckBoxExportSimulation.isSelected())
      {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("Distribuzioni.nessunDatoDaEsportareSelezionato"),
               testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
         return;
      }

      if (trainBundlesDefinitionPanel.getNTrains() == 0)
      {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("Distribuzioni.nessunTrenoDaEsportare"),
               testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
         return;
      }

      // Every top-level bundle node needs a non-empty name. The first unnamed node stops the
      // export.
      for (Enumeration e1 = trainBundlesDefinitionPanel.getRoot().children(); e1.hasMoreElements();)
      {
         TrainBundlesTreeMutableTreeNode dmtn1 = (TrainBundlesTreeMutableTreeNode) e1.nextElement();

         if (dmtn1.getUserObject() == null || dmtn1.getUserObject().toString().isEmpty())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.erroreNomeClassifica"),
                  "",
                  JOptionPane.WARNING_MESSAGE);
            return;
         }
      }

      // Any previous log is closed and replaced, so each export starts with an empty log and empty
      // message lists. This happens only after the tree and count checks pass, so an early return
      // keeps the previous run's log.
      if (log != null)
      {
         log.close();
      }

      log = new TreeParserLog2("Simulation setup messages");
      errorMessages = new ArrayList<>();
      exportMessages = new ArrayList<>();

      if (areaSimulazioneModel.getSelectedItem() == null)
      {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("Distribuzioni.selezionareAreaSimulazione"),
               "",
               JOptionPane.WARNING_MESSAGE);
         return;
      }

      int oraInizio;
      int durata;

      try
      {
         // Start time and duration must be whole numbers. A decimal or an empty field shows the
         // numeric-parameters warning.
         oraInizio = Integer.parseInt(jTextOraInizio.getText());
         durata = Integer.parseInt(jTextDurata.getText());
      }
      catch (NumberFormatException nfe)
      {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"),
               testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"),
               JOptionPane.WARNING_MESSAGE);
         return;
      }


      // The thread receives the temporary folders, not the target folders validated above.
      TrenissimoExportThread tet = new TrenissimoExportThread(this, this.testi,
            this.cartellaTimetableTemp, this.cartellaSimulationTemp,
            timeFixesRows, trainsOffRows,
            mapSeedStazioni, mapSeedPerformance,
            interfacciaOrario, trenoBase, tipoCodiceModel.getSelectedItem(),
            new com.cymelia.micro.DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario),
            jRadioButtonStochastic.isSelected(),
            datePickerData.getDate(), oraInizio, durata,
            areaSimulazioneModel.getSelectedObject(),
            getMapTreniBundle(),
            deterministicSetupPanel.getDriverPerformancesMap(),
            adhesion, defaultTurnbackTime,
            jCheckBoxRequirePlatforms.isSelected(),
            jCheckBoxEnableSeeding.isSelected(),
            getStepUpDriverMap(),
            managerTM.getDistributions(),
            getAssignmentsMap(),
            getDriverPerformances(),
            getLognormalAccelerationVariance(),
            getLognormalBrakingVariance(),
            getLognormalCruisingVariance(),
            jRadioButtonWTTDelays.isSelected(),
            getLocalitaSet(), null);

      // The export work runs on the TrenissimoExportThread. Validation up to this point happens on
      // the calling thread.
      tet.execute();
   }

   /**
    * Returns null when time fixes are disabled, and the export then runs with no fixes, no off
    * trains and no seeds. Every failure path shows its own dialog before throwing
    * IllegalArgumentException, so callers must not show a second message.
    */
   private TrenissimoFixes getTrenissimoFixes()
   {
      TrenissimoFixes ttf = null;
      if (jCheckBoxUseTimeFixes.isSelected())
      {
         File fixesFile = new File(placeHolderFileFixes.getText());
         if (!fixesFile.exists())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.fileTimeFixesNonValido"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            // This is thrown rather than returning null, because null already means "fixes not
            // requested" and must stay distinct from "requested but unusable".
            throw new IllegalArgumentException();
         }

         try
         {
            ttf = new TrenissimoFixes(fixesFile, interfacciaOrario,
                  tipoCodiceModel.getSelectedItem(),
                  jCheckBoxEnableSeeding.isSelected(),
                  trainBundlesDefinitionPanel.getMapTreni().keySet());

            if (!ttf.getErrorsMap().isEmpty())
            {
               String listErrori = "";
               int i = 0;
               final int LIMIT = 30;
               for (Map.Entry<String, TrenissimoTimeFixErrorType> errorEntry : ttf.getErrorsMap().entrySet())
               {
                  switch (errorEntry.getValue())
                  {
                     case PARSE:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreParse"), errorEntry.getKey());
                        break;
                     case TIPO_FIX:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreTipoFix"), errorEntry.getKey());
                        break;
                     case NUMERO_TRENO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreNumeroTreno"), errorEntry.getKey());
                        break;
                     case TRENO_FUORI_LISTA_EXPORT:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreTrenoNonInListaExport"), errorEntry.getKey());
                        break;
                     case TRENO_NON_ATTIVO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreTrenoNonAttivo"), errorEntry.getKey());
                        break;
                     case NOME_STAZIONE:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreNomeStazione"), errorEntry.getKey());
                        break;
                     case PARSE_TIPO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreParseTipo"), errorEntry.getKey());
                        break;
                     case VALORE_TIPO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreValoreTipo"), errorEntry.getKey());
                        break;
                     case PARSE_ORARIO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreParseOrario"), errorEntry.getKey());
                        break;
                     case STAZIONE_TRENO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreStazioneTreno"), errorEntry.getKey());
                        break;
                     case ORARI_PERCORSO:
                        // ORARI_PERCORSO keys have two shapes. A leading "#" means the rest of the
                        // key is shown as-is under the no-candidate message. Otherwise the key
                        // must hold at least four comma-separated parts, and the fourth is itself
                        // a resource key looked up in testi.
                        if (errorEntry.getKey().startsWith("#"))
                        {
                           listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreNessunCandidato"), errorEntry.getKey().substring(1));
                        }
                        else
                        {
                           String[] splitStr = errorEntry.getKey().split(",");
                           listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreValoreOrario"), splitStr[0], splitStr[1], splitStr[2],
                                 testi.getString(splitStr[3]));
                        }
                        break;
                     case PARSE_SEED:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreParseSeed"), errorEntry.getKey());
                        break;
                     case STAZIONE_TRENO_RIPETUTA:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreStazioneTrenoRipetuta"), errorEntry.getKey());
                        break;
                  }

                  i++;

                  // The summary line replaces the remaining entries only when at least two are
                  // left over, so a message never says "and 1 more". With 35 errors, 30 are listed
                  // and the suffix reports 5; with exactly 31, all 31 are listed.
                  if (i == LIMIT && ttf.getErrorsMap().size() > LIMIT + 1)
                  {
                     listErrori += MessageFormat.format(testi.getString("Distribuzioni.eAltriN"), ttf.getErrorsMap().size() - LIMIT);
                     break;
                  }
               }

               // The error list is built in the map's iteration order, so the displayed order
               // follows whatever ordering getErrorsMap provides.
               int confirmResponse = TrenoOptionPane.showConfirmDialog(this,
                     MessageFormat.format(testi.getString("Distribuzioni.erroriFileTimeFixes"), listErrori),
                     testi.getString("Distribuzioni.warning"), 10);

               // Any response other than 11 aborts the export. The caller treats the
               // IllegalArgumentException as a silent cancel, because the user has already seen
               // the error list.
               if (confirmResponse != 11)
               {
                  throw new IllegalArgumentException();
               }
            }
         }
         catch (IOException ioe)
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.erroreLetturaFileTimeFixes"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            throw new IllegalArgumentException();
         }
      }
      return ttf;
   }

   /**
    * Messages may arrive after the log was closed or hidden, so the window is recreated or shown
    * again as needed. Every message goes to exportMessages, and only error-category messages are
    * also added to errorMessages.
    */
   void writeLog(TrenissimoExportMessage message)
   {
      if (log == null)
      {
         log = new TreeParserLog2("Simulation setup messages");
         log.setVisible(true);
         errorMessages = new ArrayList<>();
      }
      else if (!log.isVisible())
      {
         log.setVisible(true);
      }

      log.addEvent(message.getCategory().toString(), message.getMessage());

      if (message.getCategory().isErrorMessage())
      {
         errorMessages.add(message);
      }

      exportMessages.add(message);
   }

   private Map<StationTrainsetPair, StepUpValue> getStepUpDriverMap()
   {
      return deterministicSetupPanel.getStepUpDriverValuesMap();
   }

   /**
    * Adhesion accepts zero or any positive number. A negative value or text that does not parse
    * restores the last accepted value in the field, so the field and the adhesion field never
    * disagree after focus leaves.
    */
   private void jTextFieldAdhesionFocusLost(FocusEvent evt)
   {
      try
      {
         double tempAdhesion = Double.parseDouble(jTextFieldAdhesion.getText());

         if (tempAdhesion < 0)
         {
            jTextFieldAdhesion.setText(Objects.toString(adhesion, ""));
         }
         else
         {
            adhesion = Double.parseDouble(jTextFieldAdhesion.getText());
         }
      }
      catch (Exception e)
      {
         jTextFieldAdhesion.setText(Objects.toString(adhesion, ""));
      }
   }

   /**
    * The last folder picked in this window takes priority, and its parent is used. Otherwise the
    * parent of the first filled-in field that names an existing directory is used, checked in the
    * order timetable, rolling stock, then simulation. Returns null when none apply.
    */
   private File getCartellaDefault()
   {
      if (lastSelectedFolder != null)
      {
         // The parent is returned so the chooser opens beside the last project rather than inside
         // it.
         return lastSelectedFolder.getParentFile();
      }
      else
      {
         // cartella di default: cartella  genitore della prima
         // cartella inserita valida (i controlli vanno dal primo
         // all'ultimo)

         if (!placeHolderCartellaTimetable.getText().isEmpty())
         {
            File folder = new File(placeHolderCartellaTimetable.getText());

            if (folder.isDirectory())
            {
               return folder.getParentFile();
            }
         }

         if (!placeHolderCartellaRollingStock.getText().isEmpty())
         {
            File folder = new File(placeHolderCartellaRollingStock.getText());

            if (folder.isDirectory())
            {
               return folder.getParentFile();
            }
         }

         if (!placeHolderCartellaSimulation.getText().isEmpty())
         {
            File folder = new File(placeHolderCartellaSimulation.getText());

            if (folder.isDirectory())
            {
               return folder.getParentFile();
            }
         }
      }

      return null;
   }

   /**
    * The chooser shows only directories and opens in the folder already typed in the field if that
    * exists, otherwise in the default folder. Choosing a folder also ticks its export checkbox.
    */
   private void scegliCartella(PlaceHolderTextField placeHolder, JCheckBox checkBox,
         String chiaveTesti, String chiaveValoriSalvati,
         String... tipiProgetto)
   {
      JFileChooser jfc = new AntProjectChooser(tipiProgetto);
      jfc.setAcceptAllFileFilterUsed(true);
      jfc.setDialogTitle(testi.getString(chiaveTesti));
      jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      File folder = null;

      if (!placeHolder.getText().isEmpty())
      {
         folder = new File(placeHolder.getText());

         if (folder.exists() && folder.isDirectory())
         {
            jfc.setCurrentDirectory(folder);
         }
      }

      // This is reached only when the field is empty. If the typed path exists but is not a
      // directory, folder is non-null, so no default folder is used.
      if (folder == null)
      {
         folder = getCartellaDefault();

         if (folder != null)
         {
            jfc.setCurrentDirectory(folder);
         }
      }

      int response = jfc.showOpenDialog(this);

      if (response == JFileChooser.APPROVE_OPTION)
      {
         File d = jfc.getSelectedFile();

         // Only folder picks update lastSelectedFolder; file picks do not.
         lastSelectedFolder = d;

         placeHolder.setText(d.getPath());
         checkBox.setSelected(true);
      }
   }

   /**
    * The chooser opens in the parent of an existing file named in the field, otherwise in the
    * default folder. Picking a file ticks the related checkbox.
    */
   private void scegliFile(PlaceHolderTextField placeHolder, JCheckBox checkBox,
         String chiaveTesti, String chiaveValoriSalvati)
   {
      JFileChooser jfc = new JFileChooser();
      // This filter only narrows what the chooser lists. The file is read as time fixes regardless
      // of its extension.
      jfc.setFileFilter(new SimpleFilter(".csv"));
      jfc.setDialogTitle(testi.getString(chiaveTesti));
      jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

      File folder = null;

      if (!placeHolder.getText().isEmpty())
      {
         File f = new File(placeHolder.getText());

         if (f.exists())
         {
            folder = f.getParentFile();

            if (folder != null)
            {
               jfc.setCurrentDirectory(folder);
            }
         }
      }

      if (folder == null)
      {
         folder = getCartellaDefault();

         if (folder != null)
         {
            jfc.setCurrentDirectory(folder);
         }
      }

      int response = jfc.showOpenDialog(this);

      if (response == JFileChooser.APPROVE_OPTION)
      {
         File d = jfc.getSelectedFile();

         placeHolder.setText(d.getPath());
         checkBox.setSelected(true);
      }
   }

   private void jButtonScegliCartellaTimetableActionPerformed(ActionEvent evt)
   {
      scegliCartella(placeHolderCartellaTimetable,
            jCheckBoxExportTimetable,
            "Distribuzioni.timetableFolder",
            "TimetableDirectory",
            "com-cyrilia-trilogy-timetable-project");
   }

   private void jButtonScegliCartellaRollingStockActionPerformed(ActionEvent evt)
   {
      scegliCartella(placeHolderCartellaRollingStock,
            jCheckBoxExportRollingStock,
            "Distribuzioni.rollingStockFolder",
            "RollingStockDirectory",
            "com-cyrilia-trilogy-rollingstock-project");
   }

   private void jButtonScegliCartellaSimulationActionPerformed(ActionEvent evt)
   {
      // The deterministic and stochastic modes accept different simulation project types. Both
      // also accept scripted simulation projects.
      if (jRadioButtonDeterministic.isSelected())
      {
         scegliCartella(placeHolderCartellaSimulation,
               jCheckBoxExportSimulation,
               "Distribuzioni.deterministicSimFolder",
               "DistributionsDirectory",
               "com-cyrilia-trilogy-simulation-project",
               "com-cyrilia-trilogy-scripted-simulation-project");
      }
      else
      {
         scegliCartella(placeHolderCartellaSimulation,
               jCheckBoxExportSimulation,
               "Distribuzioni.stochSimFolder",
               "DistributionsDirectory",
               "com-cyrilia-trilogy-stochastic-simulation-project",
               "com-cyrilia-trilogy-scripted-simulation-project");
      }
   }

   /**
    * The same rule applies as for adhesion, but only integers are accepted. For example, "45" is
    * stored, while "-5" or "4.5" reverts the field to the previous value, which starts at 60.
    */
   private void jTextFieldDefaultTurnbackTimeFocusLost(FocusEvent evt)
   {
      try
      {
         double tempDefaultTurnbackTime = Integer.parseInt(jTextFieldDefaultTurnbackTime.getText());

         if (tempDefaultTurnbackTime < 0)
         {
            jTextFieldDefaultTurnbackTime.setText(Objects.toString(defaultTurnbackTime, ""));
         }
         else
         {
            defaultTurnbackTime = Integer.parseInt(jTextFieldDefaultTurnbackTime.getText());
         }
      }
      catch (Exception e)
      {
         jTextFieldDefaultTurnbackTime.setText(Objects.toString(defaultTurnbackTime, ""));
      }
   }

    private void jButtonExportTrainSubsetActionPerformed(java.awt.event.ActionEvent evt) {
        File cartellaTimetable = null;
        File cartellaRollingStock = null;

        // The subset is gathered from the whole tree, so every train under every bundle is
        // exported.
        java.util.Set<IDTreno> subset = getSetTreniFrom(trainBundlesDefinitionPanel.getRoot()); //subset di treni da esportare
        if (subset.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.subsetTreniVuoto"), testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        //controllo che sia stata inserita una cartella valida
        if (jCheckBoxExportTimetable.isSelected()) {
            cartellaTimetable = new File(placeHolderCartellaTimetable.getText());
            if (!cartellaTimetable.exists() || !cartellaTimetable.isDirectory()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.cartellaExportTimetableNonValida"), testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        //controllo che sia stata inserita una cartella valida
        if (jCheckBoxExportRollingStock.isSelected()) {
            cartellaRollingStock = new File(placeHolderCartellaRollingStock.getText());
            if (!cartellaRollingStock.exists() || !cartellaRollingStock.isDirectory()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.cartellaExportRollingStockNonValida"), testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // At least one of the two export targets must be chosen; with both checkboxes off there is
        // nothing to write.
        if (cartellaTimetable == null && cartellaRollingStock == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.cartellaMancanteExportSubset"), testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        //parsing fixes
        List<TrenissimoTimeFixRow> timeFixesRows;
        List<TrenissimoTrainOffRow> trainsOffRows;
        Map<DatiPercorsoLocalita, String> mapSeedStazioni; //mapping località -> classe
        Map<IDTreno, String> mapSeedPerformance; //mapping idtreno -> classe
        try {
            // A null result means no fixes are to be applied, and every fix and seed argument is
            // passed on as null.
            TrenissimoFixes tf = getTrenissimoFixes();
            if (tf == null) {
                timeFixesRows = null;
                trainsOffRows = null;
                mapSeedStazioni = null;
                mapSeedPerformance = null;
            } else {
                timeFixesRows = tf.getTimeFixes();
                trainsOffRows = tf.getOffTrains();
                // The seed maps are passed only when seeding is enabled; otherwise they are null
                // even if the fixes file defines them.
                if (jCheckBoxEnableSeeding.isSelected()) {
                    mapSeedStazioni = tf.getMapSeedLocalitaTreni();
                    mapSeedPerformance = tf.getMapSeedPerformanceTreni();
                } else {
                    mapSeedStazioni = null;
                    mapSeedPerformance = null;
                }
            }
        } catch (IllegalArgumentException iae) { //errore parsing fixes
            return;
        }

        //controllo che i nomi delle classifiche siano validi//
        Enumeration e1 = trainBundlesDefinitionPanel.getRoot().children();
        while (e1.hasMoreElements()) {
            TrainBundlesTreeMutableTreeNode dmtn1 = (TrainBundlesTreeMutableTreeNode) e1.nextElement();
            if (dmtn1.getUserObject()==null || dmtn1.getUserObject().toString().isEmpty()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNomeClassifica"), "", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        //fine controllo

        ExportSubsetFrame esf = new ExportSubsetFrame(this, interfacciaOrario, trenoBase, subset, timeFixesRows, trainsOffRows, mapSeedStazioni, mapSeedPerformance);
        esf.setVisible(true);
        // This window stays disabled while the export subset frame is open; that frame is handed
        // this instance and is expected to re-enable it.
        setEnabled(false);
    }

    private void jButtonScegliFileFixesActionPerformed(java.awt.event.ActionEvent evt) {
        scegliFile(placeHolderFileFixes, jCheckBoxUseTimeFixes, "Distribuzioni.fixesFile", "DistributionsDirectory");
    }

    private void jRadioButtonDeterministicActionPerformed(java.awt.event.ActionEvent evt) {
        // Tab 2 is disabled in deterministic mode and enabled again in stochastic mode.
        jTabbedPaneMain.setEnabledAt(2, false);
        // The simulation folder is cleared on every mode switch, so a folder chosen for one mode
        // is never reused for the other.
        placeHolderCartellaSimulation.setText("");
        placeHolderCartellaSimulation.setToolTipText(testi.getString("Distribuzioni.deterministicSimFolderTooltip"));
        placeHolderCartellaSimulation.setPlaceholder(testi.getString("Distribuzioni.deterministicSimFolder"));

    }

    private void jRadioButtonStochasticActionPerformed(java.awt.event.ActionEvent evt) {
        jTabbedPaneMain.setEnabledAt(2, true);
        placeHolderCartellaSimulation.setText("");
        placeHolderCartellaSimulation.setToolTipText(testi.getString("Distribuzioni.stochSimFolderTooltip"));
        placeHolderCartellaSimulation.setPlaceholder(testi.getString("Distribuzioni.stochSimFolder"));
    }

    private void jCheckBoxGenerateLognormalAccelerationItemStateChanged(java.awt.event.ItemEvent evt) {
        jSpinnerVarianceAcceleration.setEnabled(jCheckBoxGenerateLognormalAcceleration.isSelected());
    }

    private void jCheckBoxGenerateLognormalBrakingItemStateChanged(java.awt.event.ItemEvent evt) {
        jSpinnerVarianceBraking.setEnabled(jCheckBoxGenerateLognormalBraking.isSelected());
    }

    private void jCheckBoxGenerateLognormalCruisingItemStateChanged(java.awt.event.ItemEvent evt) {
        jSpinnerVarianceCruising.setEnabled(jCheckBoxGenerateLognormalCruising.isSelected());
    }

    private void jButtonCutAllSelectedCustomConnectionDelayActionPerformed(java.awt.event.ActionEvent evt) {
        //l'operation deve essere svolta sulla tabella del connection delay
        cutSelectedDistributions(Arrays.asList(assignmentTMConnectionDelay));
    }

    private void jButtonRemoveAssignmentsConnectionDelayActionPerformed(java.awt.event.ActionEvent evt) {
        assignmentTMConnectionDelay.removeSelectedAssignments();
    }

    private void jComboBoxDistributionsConnectionDelayActionPerformed(java.awt.event.ActionEvent evt) {
        // Index -1 means nothing is selected, and events fired while the combo box is being
        // rebuilt are ignored, so the last real user selection survives the rebuild.
        if (!rebuildingComboBox && jComboBoxDistributionsConnectionDelay.getSelectedIndex() != -1) {
            lastSelectedIndexInComboBoxConnectionDelay = jComboBoxDistributionsConnectionDelay.getSelectedIndex();
        }
    }

    private void jButtonAssignDistributionConnectionDelayActionPerformed(java.awt.event.ActionEvent evt) {
        Distribution d = getSelectedDistribution();
        if (d == null) {
            return;
        }
        assignmentTMConnectionDelay.assignDistribution(d);
    }

    private void jButtonReplaceWithFittedDistributionsConnectionDelayActionPerformed(java.awt.event.ActionEvent evt) {
        //l'operation deve essere svolta sulla tabella del connection delay
        replaceWithFittedDistributions(Arrays.asList(assignmentTMConnectionDelay));
    }

    private void jTableAssignDistributionsConnectionDelayMouseClicked(java.awt.event.MouseEvent evt) {
        distributionsTableNavigated(assignmentTMConnectionDelay, jTableAssignDistributionsConnectionDelay);
    }

    private void jTableAssignDistributionsConnectionDelayKeyReleased(java.awt.event.KeyEvent evt) {
        distributionsTableNavigated(assignmentTMConnectionDelay, jTableAssignDistributionsConnectionDelay);
    }

    @SuppressWarnings("unchecked")
    private void jButtonCopyInitialToConnectionDelayActionPerformed(java.awt.event.ActionEvent evt) {
        // The connection delay table is emptied before copying, so any connection delay assignment
        // not present in the initial delay table is lost.
        assignmentTMConnectionDelay.clear(true);
        for (Distribution d : managerTM.getDistributions()) { //ciclo su tutte le distribuzioni
            // Only the on-peak and off-peak columns are copied; assignments under any other column
            // descriptor of the initial delay table are not carried over.
            for (Assignment a : assignmentTMInitialDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOnPeakAsList(testi), true)) { //aggiungo alla tabella dei connection delay le assegnazioni di fascia oraria on-peak
                assignmentTMConnectionDelay.addAssignment(a, d);
            }
            for (Assignment a : assignmentTMInitialDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOffPeakAsList(testi), true)) { //aggiungo alla tabella dei connection delay le assegnazioni di fascia oraria off-peak
                assignmentTMConnectionDelay.addAssignment(a, d);
            }
        }
        // One change notification after all additions, instead of one per assignment.
        assignmentTMConnectionDelay.fireTableDataChanged();
    }

    @SuppressWarnings("unchecked")
    private void jButtonCopyConnectionPeakToOffPeakActionPerformed(java.awt.event.ActionEvent evt) {
        List<Pair<Assignment, Distribution>> assignmentsPairs = new ArrayList<>();
        ColumnDescriptor offPeakDesc = ColumnDescriptor.getDescrittoreOffPeakAsList(testi).get(0);
        for (Distribution d : managerTM.getDistributions()) { //ciclo su tutte le distribuzioni
            for (Assignment a : assignmentTMConnectionDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOnPeakAsList(testi), true)) { //copio le assegnazioni di fascia oraria on-peak anche in off-peak
                assignmentsPairs.add(new Pair<>(a, d));
                // Each on-peak assignment is kept and paired with a new off-peak twin for the same
                // train bundle, so the list holds two entries per source assignment; a peak table
                // with 3 assignments yields 6 pairs before the rebuild.
                assignmentsPairs.add(new Pair<>(new Assignment(offPeakDesc, a.trainBundleId, false), d));
            }
        }
        // The table is cleared only after all pairs are collected, because
        // getDistributionAssignments reads from this same model; clearing first would leave
        // nothing to copy.
        assignmentTMConnectionDelay.clear(true);
        for (Pair<Assignment, Distribution> daPair : assignmentsPairs) {
            assignmentTMConnectionDelay.addAssignment(daPair.getKey(), daPair.getValue());
        }
        assignmentTMConnectionDelay.fireTableDataChanged();
    }

    @SuppressWarnings("unchecked")
    private void jButtonCopyConnectionOffPeakToPeakActionPerformed(java.awt.event.ActionEvent evt) {
        List<Pair<Assignment, Distribution>> assignmentsPairs = new ArrayList<>();
        ColumnDescriptor onPeakDesc = ColumnDescriptor.getDescrittoreOnPeakAsList(testi).get(0);
        for (Distribution d : managerTM.getDistributions()) { //ciclo su tutte le distribuzioni
            for (Assignment a : assignmentTMConnectionDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOffPeakAsList(testi), true)) { //copio le assegnazioni di fascia oraria off-peak anche in on-peak
                assignmentsPairs.add(new Pair<>(a, d));
                // Mirror of the peak-to-off-peak copy: every off-peak assignment is kept and gets
                // an on-peak twin with the flag set to true, where the off-peak twin uses false.
                assignmentsPairs.add(new Pair<>(new Assignment(onPeakDesc, a.trainBundleId, true), d));
            }
        }
        // Cleared after collection for the same reason as the other direction: the source
        // assignments live in the table being rebuilt.
        assignmentTMConnectionDelay.clear(true);
        for (Pair<Assignment, Distribution> daPair : assignmentsPairs) {
            assignmentTMConnectionDelay.addAssignment(daPair.getKey(), daPair.getValue());
        }
        assignmentTMConnectionDelay.fireTableDataChanged();
    }

    private void jButtonGenerateFromRealConnectionDelayActionPerformed(java.awt.event.ActionEvent evt) {
        // The operation code is stored before the settings frame opens so the code that receives
        // the parameters knows they are for generation from real data.
        completeOperation = 2; //operazione di generazione da dati reali
        RealDistributionsSettingsFrame settingsFrame = new RealDistributionsSettingsFrame(this, trenoBase);
        // The previous parameters, all null until first set, are passed back so the frame opens
        // with the last values used.
        settingsFrame.setParameters(dateFrom, dateTo, headCut, tailCut, weekdays, delayThrTop, delayThrBottom, cutStopsMinTime);
        // This window is disabled while the settings frame is visible, the same pattern as the
        // export subset frame.
        setEnabled(false);
        settingsFrame.setVisible(true);
    }

    private void jButtonScegliFileLogActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new FileNameExtensionFilter("Comma-separated values (CSV) file", "csv"));
        // The last directory used, if one was saved for TrenissimoSimSetup, is the one the chooser
        // opens in.
        if (trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").containsKey("Directory")) {
            jfc.setCurrentDirectory((File) trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").get("Directory"));
        }
        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            String path = jfc.getSelectedFile().getAbsolutePath();
            // The .csv suffix is added when missing, since the filter alone does not append an
            // extension to a typed name. The check is case sensitive, so "log.CSV" becomes
            // "log.CSV.csv".
            if (!path.endsWith(".csv")) {
                path = path + ".csv";
            }
            placeHolderLogFile.setText(path);
        }
    }

    /**
     * Wrapper di avvio TrenissimoExportThread per l'esportazione di più treni.
     *
     * @param subset subset di treni da esportare
     * @param ttfRows righe dei time fixes
     * @param trainsOffRows righe dei treni da escludere
     * @param mapSeedStazioni (può essere null) mapping località -> classe
     * @param mapSeedPerformance (può essere null) mapping ID del treno -> classe
     */
    void esportaSubset(Set<IDTreno> subset, List<TrenissimoTimeFixRow> ttfRows, List<TrenissimoTrainOffRow> trainsOffRows, Map<DatiPercorsoLocalita, String> mapSeedStazioni, Map<IDTreno, String> mapSeedPerformance) {
        File cartellaTimetable = null;
        File cartellaSimulation = null;

        //controllo che sia stata inserita una cartella valida
        if (jCheckBoxExportTimetable.isSelected()) {
            // Each checked folder must already exist and be a directory; it is checked before the
            // temporary folder is created.
            cartellaTimetable = new File(placeHolderCartellaTimetable.getText());
            if (!cartellaTimetable.exists() || !cartellaTimetable.isDirectory()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.cartellaExportTimetableNonValida"), testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The export thread receives the temporary folder, not the one the user chose.
            if (!creaCartellaTimetableTemp()) { //creo la cartella temporanea di esportazione del timetable
                TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.creazioneCartellaTimetableTemporaneaFallita"), testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        //controllo che sia stata inserita una cartella valida
        if (jCheckBoxExportSimulation.isSelected()) {
            cartellaSimulation = new File(placeHolderCartellaSimulation.getText());
            if (!cartellaSimulation.exists() || !cartellaSimulation.isDirectory()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.cartellaExportSimNonValida"), testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // As with the timetable, the thread writes to the temporary simulation folder. When a
            // checkbox is off, the matching temporary field keeps whatever value it already had.
            if (!creaCartellaSimulationTemp()) { //creo la cartella temporanea di esportazione della simulazione
                TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.creazioneCartellaSimTemporaneaFallita"), testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // All folder checks come before this one, so a missing area is reported only once the
        // folders are valid.
        if (areaSimulazioneModel.getSelectedItem() == null) { //nessuna area di simulazione selezionata
            TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.selezionareAreaSimulazione"), "", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int oraInizio, durata; //parsing dati numerici
        try {
            // Both values must be whole numbers; an empty or non-numeric field aborts the export
            // with a message, and negative values are not rejected here.
            oraInizio = Integer.parseInt(jTextOraInizio.getText());
            durata = Integer.parseInt(jTextDurata.getText());
        } catch (NumberFormatException nfe) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"), testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        TrenissimoExportThread tet = new TrenissimoExportThread(this, testi, cartellaTimetableTemp, cartellaSimulationTemp, ttfRows, trainsOffRows, mapSeedStazioni, mapSeedPerformance, interfacciaOrario, trenoBase, tipoCodiceModel.getSelectedItem(),
                new com.cymelia.micro.DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario), jRadioButtonStochastic.isSelected(), datePickerData.getDate(), oraInizio, durata, areaSimulazioneModel.getSelectedObject(), getMapTreniBundle(), deterministicSetupPanel.getDriverPerformancesMap(), adhesion, defaultTurnbackTime,
                jCheckBoxRequirePlatforms.isSelected(), jCheckBoxEnableSeeding.isSelected(), getStepUpDriverMap(), managerTM.getDistributions(), getAssignmentsMap(), getDriverPerformances(),
                getLognormalAccelerationVariance(), getLognormalBrakingVariance(), getLognormalCruisingVariance(), jRadioButtonWTTDelays.isSelected(), getLocalitaSet(), subset);
        // The export runs on a worker thread; this method returns as soon as it has started.
        tet.execute();
    }

    /**
     * Recursively collects the trains under a node: a train node yields a one-element set, any
     * other node the union of its children. Being a set, a train that appears under two bundles is
     * counted once; a node with no children yields an empty set.
     */
    private java.util.Set<IDTreno> getSetTreniFrom(TrainBundlesTreeMutableTreeNode node) {
        if (node.isTreno()) {
            java.util.Set<IDTreno> singleSet = new HashSet<>();
            // The node text is taken as the train number; the result of the lookup is added as is,
            // including null if the number is not found.
            singleSet.add(interfacciaOrario.getTreni().getIDTrenoDaNumero(node.toString()));
            return singleSet;
        }
        java.util.Set<IDTreno> setTreni = new HashSet<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            setTreni.addAll(getSetTreniFrom((TrainBundlesTreeMutableTreeNode) node.getChildAt(i)));
        }
        return setTreni;
    }

    /**
     * Returns the bundle-to-trains mapping as built by the definition panel.
     */
    private Map<DatiTrainBundle, List<IDTreno>> getMapTreniBundle() {
        return trainBundlesDefinitionPanel.getTrainBundles();
    }

    private int getBundleId(String nomeBundle, String nomeFolder, List<DatiTrainBundle> dgList) {
        for (DatiTrainBundle dg : dgList) {
            if (dg.nome.equals(nomeBundle) && dg.folder.equals(nomeFolder)) {
                return dg.getBundleId();
            }
        }
        // Returns 0 when no bundle matches both name and folder, so callers cannot tell a missing
        // bundle from one whose id is 0.
        return 0; //mai pervenuto
    }

	void esportaDistribuzioniOT(int[] rows) {
		final JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("xml");
		jfc.setFileFilter(filter);
		if (trenoBase.getValoriSalvatiCrossDatabase(
				"TrenissimoSimSetup").containsKey("Directory")) {
			jfc.setCurrentDirectory((File) trenoBase.getValoriSalvatiCrossDatabase(
							"TrenissimoSimSetup").get("Directory"));
		}
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileOT = jfc.getSelectedFile();
			// The extension is appended only when missing, so the overwrite check below looks at
			// the file that will actually be written.
			if (!saveFileOT.getAbsolutePath().endsWith(".xml") == true) {
				saveFileOT = new File(saveFileOT.getAbsolutePath() + ".xml");
			}
			if (saveFileOT.exists()) {
				int res = TrenoOptionPane.showConfirmDialog(this,
						testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"),
						testi.getString("ManagerDistribuzioni.Conferma"),
						7);
				// Any answer other than the confirming option cancels the whole export, including
				// the directory update below.
				if (res != 11) {
					return;
				}
			}
			// The chosen folder is remembered for the next export and is shared by all three
			// export formats.
			trenoBase.getValoriSalvatiCrossDatabase(
					"TrenissimoSimSetup").put("Directory",
							jfc.getSelectedFile().getParentFile());

			Document doc = DistribuzioniFile.creaFileDistribuzioni();
			for (int i = 0 ; i < rows.length ; ++i) {
				// Selected rows are view indices and must be converted to model indices, because
				// the table may be sorted or filtered.
				Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(rows[i]));
				DistribuzioniFile.aggiungiDistribuzione(doc, d.getName(), d.histogram, 1);
			}

			Transformer trans;
			try {
				TransformerFactory transfac = TransformerFactory.newInstance();
				trans = transfac.newTransformer();
				trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				trans.setOutputProperty(OutputKeys.INDENT, "yes");
				trans.setOutputProperty(
						"{http://xml.apache.org/xslt}indent-amount", "4");

				String filename = saveFileOT.getAbsolutePath();
				if (!filename.endsWith(".xml"))
					filename = filename + ".xml";
				FileOutputStream fos = new FileOutputStream(filename);
				StreamResult result = new StreamResult(fos);
				DOMSource source = new DOMSource(doc);

				// If the transform fails, the stream is not closed and the error dialog is shown
				// instead of the confirmation.
				trans.transform(source, result);
				fos.close();
			} catch (Exception e) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("ExportDistribuzioni.erroreExportOT"),
						"",
						2);
				return;
			}

			TrenoOptionPane.showMessageDialog(this,
					testi.getString("ExportDistribuzioni.confermaExportOT"),
					"",
					3);

		}
	}

	void esportaDistribuzioniR(int[] rows) {
		final JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("csv");
		jfc.setFileFilter(filter);
		if (trenoBase.getValoriSalvatiCrossDatabase(
				"TrenissimoSimSetup").containsKey("Directory")) {
			jfc.setCurrentDirectory((File) trenoBase.getValoriSalvatiCrossDatabase(
							"TrenissimoSimSetup").get("Directory"));
		}
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileR = jfc.getSelectedFile();
			if (!saveFileR.getAbsolutePath().endsWith(".csv") == true) {
				saveFileR = new File(saveFileR.getAbsolutePath() + ".csv");
			}
			if (saveFileR.exists()) {
				int res = TrenoOptionPane.showConfirmDialog(this,
						testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"),
						testi.getString("ManagerDistribuzioni.Conferma"),
						7);
				if (res != 11) {
					return;
				}
			}
			trenoBase.getValoriSalvatiCrossDatabase(
					"TrenissimoSimSetup").put("Directory",
							jfc.getSelectedFile().getParentFile());

			try {
				@SuppressWarnings("resource")
				PrintWriter pw = new PrintWriter(saveFileR, "UTF-8");
				// The header needs one key/value column pair per bin of the widest selected
				// histogram, so every row fits under it.
				int nCols = 0;
				for (int i : rows) {
					Distribution d = managerTM.getIthDistribution(
							jTableDistributionsManager.convertRowIndexToModel(i));
					if (d.histogram.size() > nCols) {
						nCols = d.histogram.size();
					}
				}

				pw.write("name");
				// Rows with fewer bins simply end early; they are not padded to nCols.
				for (int i = 0 ; i < nCols ; ++i) {
					pw.write(";k;v");
				}
				pw.write("\n");

				for (int i : rows) {
					Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(i));
					// Scale so each histogram value becomes a count: values are divided by 10^9 /
					// measurements. For example, with 200 measurements the divisor is 5,000,000,
					// so a stored 25,000,000 is written as 5. Without a measurement count the
					// divisor is 1 and raw values are written.
					double div = d.getNumberOfMeasurements() == null
							? 1 : Math.pow(10, 9) / d.getNumberOfMeasurements().intValue();
					pw.write(d.getName());
					for (Integer key : d.histogram.keySet()) {
						// Keys are written shifted by 0.5, as the midpoint of each integer bin.
						pw.write(";" + (key.intValue() + 0.5) + ";"
								+ (int) Math.round(d.histogram.get(key) / div));
					}
					pw.write("\n");
				}
				pw.close();
			} catch (Exception e) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("ExportDistribuzioni.erroreExportR"),
						"",
						2);
				return;
			}

			TrenoOptionPane.showMessageDialog(this,
					testi.getString("ExportDistribuzioni.confermaExportR"),
					"",
					3);

		}
	}

	void esportaDistribuzioniTreno(int[] rows) {
		final JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("trenodistr");
		jfc.setFileFilter(filter);
		if (trenoBase.getValoriSalvatiCrossDatabase(
				"TrenissimoSimSetup").containsKey("Directory")) {
			File f = (File) trenoBase.getValoriSalvatiCrossDatabase(
					"TrenissimoSimSetup").get("Directory");
			if (f.exists()) {
				jfc.setCurrentDirectory(f);
			}
		}
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileTreno = jfc.getSelectedFile();
			if (!saveFileTreno.getAbsolutePath().endsWith(".trenodistr") == true) {
				saveFileTreno = new File(saveFileTreno.getAbsolutePath() + ".trenodistr");
			}
			if (saveFileTreno.exists()) {
				int res = TrenoOptionPane.showConfirmDialog(this,
						testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"),
						testi.getString("ManagerDistribuzioni.Conferma"),
						7);
				if (res != 11) {
					return;
				}
			}
			trenoBase.getValoriSalvatiCrossDatabase(
					"TrenissimoSimSetup").put("Directory",
							jfc.getSelectedFile().getParentFile());

			// The file is one record per distribution. Each record starts with a
			// "distr;parametric" or "distr;custom" line, and every following line is a key;value
			// pair.
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(saveFileTreno))) {
				for (int i : rows) {
					Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(i));
					bw.write("distr;");
					if (d.isParametric()) {
						bw.write("parametric");
						bw.newLine();
						bw.write("name;" + d.getName());
						bw.newLine();
						bw.write("dtype;" + d.type);
						bw.newLine();
						bw.write("ptype;" + (d.mvtParams ? "mvt" : "abc"));
						bw.newLine();
						bw.write("p1;" + d.p1);
						bw.newLine();
						bw.write("p2;" + d.p2);
						bw.newLine();
						bw.write("p3;" + d.p3);
						bw.newLine();
						// Optional cut and tail fields are written only when set, so a reader has
						// to treat missing keys as unset.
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
						// This flag is written only when true; a missing line means false.
						if (d.startCutToTail) {
							bw.write("startCutToTail;" + d.startCutToTail);
							bw.newLine();
						}
					} else {
						bw.write("custom");
						bw.newLine();
						bw.write("name;" + d.getName());
						bw.newLine();
						if (d.getNumberOfMeasurements() != null) {
							bw.write("nMeasurements;" + d.getNumberOfMeasurements());
							bw.newLine();
						}
						for (Map.Entry<Integer, Integer> e : d.histogram.entrySet()) {
							bw.write("entry;" + e.getKey() + ";" + e.getValue());
							bw.newLine();
						}
					}
				}
			} catch (Exception e) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("ExportDistribuzioni.erroreExportTreno"),
						"",
						2);
				return;
			}

			TrenoOptionPane.showMessageDialog(this,
					testi.getString("ExportDistribuzioni.confermaExportTreno"),
					"",
					3);
		}
	}

	private void clearAssignments(boolean peak) {
		int r = TrenoOptionPane.showConfirmDialog(this,
				testi.getString("ManagerDistribuzioni.ConfermaClear"),
				testi.getString("ManagerDistribuzioni.Conferma"),
				7,
				5);
		if (r == 11) {
			// Index 0 holds the peak assignments and index 1 the off-peak ones.
			assignmentTMMapDwellTime.get(peak ? 0 : 1).clear(true);
		}
	}

	/**
	 * Returns the distribution chosen in the combo box of the active tab. It returns null when no
	 * tab maps to a combo box or nothing is selected, and the automatic distribution when the name
	 * is not among the managed distributions.
	 */
	private Distribution getSelectedDistribution() {
		JComboBox jcb = null;
		switch (jTabbedPaneDistributionsTrenissimo.getSelectedIndex()) {
			case 0:
				jcb = jComboBoxDistributionsInitialDelay;
				break;
			case 1:
				jcb = jComboBoxDistributionsDwellTime;
				break;
			case 2:
				jcb = jComboBoxDistributionsDepartureInaccuracy;
				break;
			case 3:
				jcb = jComboBoxDistributionsConnectionDelay;
				break;
			default:
				break;
		}
		if (jcb == null || jcb.getSelectedIndex() == -1) {
			return null;
		}
		Integer selIndex = managerTM.getDistributionPositionByName((String) jcb.getSelectedItem());
		if (selIndex == null) {
			return Distribution.getAutoDistribution();
		}
		return managerTM.getIthDistribution(selIndex);
	}

	public void updateDistributionView(Distribution d) {
		if (d == null) {
			return;
		}
		// While editing, the selected row's distribution is replaced and the editing state is
		// reset; otherwise the distribution is added as a new entry.
		if (editing) {
			managerTM.changeDistribution(jTableDistributionsManager.convertRowIndexToModel(jTableDistributionsManager.getSelectedRow()), d);
			editing = false;
		} else {
			managerTM.addDistribution(d, false);
		}
		redefineDistributionsComboBox();
		updateManagerHistogram();
	}

	public void updateDistributionView() {
		if (editing) {
			// Every cutting distribution is written to the same selected row, so only the last one
			// iterated remains.
			for (Distribution d : cuttingDistributions) {
				managerTM.changeDistribution(jTableDistributionsManager.convertRowIndexToModel(jTableDistributionsManager.getSelectedRow()), d);
			}
		}
		updateManagerHistogram();
	}

	private Set<Integer> giornate(boolean[] giornateOK) {
		try {
			// Day numbers are offsets from the scenario start date; any failure here, such as
			// unset filter dates, makes the method return null instead of a set.
			giornoInizioCircolato = CalcoliDate.differenzaDate(
					trenoBase.datiScenario.dataInizio, dateFrom);

			giornoFineCircolato = CalcoliDate.differenzaDate(
					trenoBase.datiScenario.dataInizio, dateTo);

			// Weekday of the scenario's first day, added to each offset so that giornateOK is
			// indexed by weekday rather than by day offset.
			int giornoSettimanaleInizioOrario = CalcoliDate
					.calcolaGiornoSettimanale(
							trenoBase.datiScenario.dataInizio, 0);

			Set<Integer> listaGiorni = new HashSet<Integer>();

			try {
				for (int giorno = giornoInizioCircolato; giorno <= giornoFineCircolato; giorno++) {
					// The modulo keeps indices below 7 only for non-negative days; a day before
					// the timetable start gives a negative index, which throws and ends the loop,
					// so days collected up to that point are kept and later ones are dropped.
					if (giornateOK[(giorno + giornoSettimanaleInizioOrario) % 7]) {
						listaGiorni.add(giorno);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// indice negativo per giornate anteriori all'inizio dell'orario
			}

			return listaGiorni;

		} catch (Exception e) {
			return null;
		}
	}

	private RealDistributionHistogram getDistribuzioneDwellTimeAuto(Assignment a) {
		return getDistribuzioneRitardo(a, false);
	}

	private RealDistributionHistogram getDistribuzioneInitialDelayAuto(Assignment a) {
		return getDistribuzioneRitardo(a, true);
	}

	/**
	 * Builds a histogram of primary departure delays for the trains in the assignment's bundle
	 * that have a connection at departure, split by peak and off-peak. Any missing input yields an
	 * empty histogram.
	 */
	private RealDistributionHistogram getDistribuzioneConnectionDelayAuto(Assignment a) {
		List<ColumnDescriptor> cdList = ColumnDescriptor.getListDescrittoriPeakOffPeak(testi);
		if (a.trainBundleId == null) {
			return new RealDistributionHistogram();
		}
		int idg = a.trainBundleId;
		int idtl = -1;
		for (ColumnDescriptor cd : cdList) {
			if (cd.equals(a.columnDescriptor)) {
				idtl = cd.getValue();
			}
		}
		// Bundle ids start at 1, and a column descriptor that is not in the peak/off-peak list
		// leaves idtl at -1.
		if (idg < 1 || idtl < 0) {
			return new RealDistributionHistogram();
		}

		// Without cuts the bounds are the int extremes, so every delay except exactly MIN_VALUE or
		// MAX_VALUE passes the strict comparisons below.
		int taglioTeste = Integer.MIN_VALUE;
		if (headCut != null) {
			taglioTeste = headCut;
		}
		int taglioCode = Integer.MAX_VALUE;
		if (tailCut != null) {
			taglioCode = tailCut;
		}

		HashSet<Integer> setLocalitaZone = getLocalitaSet();
		if (setLocalitaZone.isEmpty()) {
			return new RealDistributionHistogram();
		}

		boolean[] giornateOK = new boolean[7];
		for (int i = 0; i < 7; i++) {
			// Without a weekday filter all seven days are used.
			if (weekdays == null) {
				giornateOK[i] = true;
			} else {
				giornateOK[i] = weekdays.get(i);
			}
		}
		Set<Integer> selezioneGiornate = giornate(giornateOK);
		if (selezioneGiornate == null) {
			return new RealDistributionHistogram();
		}
		if (selezioneGiornate.isEmpty()) {
			return new RealDistributionHistogram();
		}

		int sogliaRitardoPerStimaTop = delayThrTop == null ? Integer.MAX_VALUE : delayThrTop;
		int sogliaRitardoPerStimaBottom = delayThrBottom == null ? Integer.MIN_VALUE : delayThrBottom;
		Set<IDTreno> treni = new HashSet<>();
		for (Map.Entry<TrainBundlesTreeMutableTreeNode, IDTreno> eDTMTNI : getMapTreniInversa().entrySet()) {
			if (eDTMTNI.getKey().getDelayGroupID() != null && eDTMTNI.getKey().getDelayGroupID() == idg) {
				IDTreno idt = eDTMTNI.getValue();
				if (isTrenoWithConnectionAtDeparture(idt)) {
					int idLocalitaPartenza = interfacciaOrario.getTreni().getPercorso(idt).get(0).idLocalita;
					AreaSimulazione areaSim = areaSimulazioneModel.getSelectedObject();
					// Trains whose first location lies outside the selected simulation area are
					// skipped; with no area selected none are skipped.
					if (areaSim != null && !areaSim.localitaComprese.contains(idLocalitaPartenza)) {
						continue;
					}
					treni.add(idt);
				}
			}
		}

		Map<Integer, Integer> datiCircolatoOnPeak = new HashMap<>();
		Map<Integer, Integer> datiCircolatoOffPeak = new HashMap<>();
		LettoreRitardiSecondari lrs = new LettoreRitardiSecondari(interfacciaOrario, trenoBase);
		Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapRitardiSecondari = lrs.getRitardiSecondari(treni, selezioneGiornate);
		Map<Integer, Map<Integer, Integer>> mapRitardiPartenze = con.leggiDatiCircolatoPartenze(treni, selezioneGiornate, sogliaRitardoPerStimaBottom, sogliaRitardoPerStimaTop);
		for (int idTrenoInt : mapRitardiPartenze.keySet()) {
			IDTreno idt = interfacciaOrario.getTrenoEsistente(idTrenoInt);
			if (idt == null) {
				continue;
			}
			if (!isTrenoWithConnectionAtDeparture(idt)) {
				continue;
			}
			Map<Integer, Integer> mapRitardiGiornate = mapRitardiPartenze.get(idTrenoInt);
			for (int giornata : mapRitardiGiornate.keySet()) {
				// Only the connection-caused secondary delay is subtracted. If several are
				// recorded for the same day, the last one iterated wins. For example, a 7-minute
				// departure delay with 4 minutes from a connection counts as a primary delay of 3.
				int ritardoSecondario = 0;
				if (mapRitardiSecondari.containsKey(idt) && mapRitardiSecondari.get(idt).containsKey(giornata)) {
					for (RitardoSecondario rs : mapRitardiSecondari.get(idt).get(giornata)) {
						if (rs.getCausaRitardo() == TipoCausaRitardo.RITARDO_CORRISPONDENTE) {
							ritardoSecondario = rs.getRitardoSecondario();
						}
					}
				}
				int ritardoPrimario = mapRitardiGiornate.get(giornata) - ritardoSecondario;
				// Both cuts are exclusive bounds.
				if (ritardoPrimario > taglioTeste && ritardoPrimario < taglioCode) {
					DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(idt).get(0);
					// Peak or off-peak is decided by train category, first arc and departure time
					// at the train's first location.
					Map<Integer, Integer> mapDatiCircolato = (interfacciaOrario.getPerditempi().isInOraDiPunta(
					        interfacciaOrario.getTreni().getCategoriaTreno(idt),
					        dpl.datiPercorsoArco.idArco,
					        dpl.oraPartenza)) ? datiCircolatoOnPeak : datiCircolatoOffPeak;
					if (!mapDatiCircolato.containsKey(ritardoPrimario)) {
						mapDatiCircolato.put(ritardoPrimario, 1);
					} else {
						mapDatiCircolato.put(ritardoPrimario, mapDatiCircolato.get(ritardoPrimario) + 1);
                    }
                }
			}
		}

		// Only the half matching the assignment's peak flag is returned, while the other half is
		// counted and then discarded.
		HashMap<Integer, Double> percentualeRitardo = a.peak ? occorrenzeAPercentuali(datiCircolatoOnPeak) : occorrenzeAPercentuali(datiCircolatoOffPeak);
		int nOccorrenze = a.peak ? RealDistributionHistogram.getNOccorrenze(datiCircolatoOnPeak) : RealDistributionHistogram.getNOccorrenze(datiCircolatoOffPeak);

		// Percentages are rounded to 7 decimal places and stored together with the number of
		// occurrences.
		return new RealDistributionHistogram(UtilitaArrotondamento.arrotonda(percentualeRitardo, Distribution.DIGITS), nOccorrenze);
	}
	
	/**
	 * True when the train appears as a departing train, at its first passage, in any of its own
	 * turnaround records.
	 */
	private boolean isTrenoWithConnectionAtDeparture(IDTreno idTreno) {
		List<DatiTrenoCorrispondente> dtcList = interfacciaOrario.getManovre().getGiroTreni(idTreno);
		if (dtcList == null || dtcList.isEmpty()) {
			return false;
		}
		for (DatiTrenoCorrispondente dtc : dtcList) {
			for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
				if (tpc.getIDTreno().equals(idTreno) && tpc.getPassaggio() == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns an empty histogram whenever the assignment has no bundle, a bundle below 1, a column
	 * not found in the list, an empty area or no selected days.
	 */
	private RealDistributionHistogram getDistribuzioneRitardo(Assignment a, boolean initialDelay) {
		List<ColumnDescriptor> cdList = initialDelay ? ColumnDescriptor.getListDescrittoriPeakOffPeak(testi)
				: ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario);

		if (a.trainBundleId == null) {
			return new RealDistributionHistogram();
		}

		int trainBundleId = a.trainBundleId;
		// If several descriptors equal the assignment's column, the last one found wins.
		int idStationLoadFactor = -1;
		for (ColumnDescriptor cd : cdList) {
			if (cd.equals(a.columnDescriptor)) {
				idStationLoadFactor = cd.getValue();
			}
		}

		if (trainBundleId < 1) {
			return new RealDistributionHistogram();
		}

		if (idStationLoadFactor < 0) {
			return new RealDistributionHistogram();
		}

		// Unset settings mean no limit: the cuts and thresholds fall back to the int extremes.
		int taglioTeste = Integer.MIN_VALUE; // Taglia teste
		if (this.headCut != null) {
			taglioTeste = this.headCut;
		}
		int taglioCode = Integer.MAX_VALUE; // Taglia code
		if (this.tailCut != null) {
			taglioCode = this.tailCut;
		}

		HashSet<Integer> setLocalitaZone = getLocalitaSet();
		if (setLocalitaZone.isEmpty()) { // Niente zone niente localita' nessun
											// risultato!
			return new RealDistributionHistogram();
		}

		// Giorni della settimana
		boolean[] giornateOK = new boolean[7];
		// With no weekday selection every day is taken; otherwise the list must hold at least
		// seven entries.
		for (int i = 0; i < 7; i++) {
			if (this.weekdays == null) {
				giornateOK[i] = true;
			} else {
				giornateOK[i] = this.weekdays.get(i);
			}
		}

		// A null or empty day set gives an empty histogram rather than a query over no days.
		Set<Integer> selezioneGiornate = giornate(giornateOK);
		if (selezioneGiornate == null) {
			return new RealDistributionHistogram();
		} else if (selezioneGiornate.isEmpty()) {
			return new RealDistributionHistogram();
		}

		int sogliaRitardoPerStimaTop = this.delayThrTop == null ? Integer.MAX_VALUE : this.delayThrTop;
		int sogliaRitardoPerStimaBottom = this.delayThrBottom == null ? Integer.MIN_VALUE : this.delayThrBottom;

		Map<Integer, Integer> datiCircolatoOnPeak = new HashMap<Integer, Integer>();
		Map<Integer, Integer> datiCircolatoOffPeak = new HashMap<Integer, Integer>();

		for (Map.Entry<TrainBundlesTreeMutableTreeNode, IDTreno> eDTMTNI : getMapTreniInversa().entrySet()) {
			// Only trains whose node belongs to the requested bundle are used; nodes with no
			// bundle are skipped.
			if (eDTMTNI.getKey().getDelayGroupID() == null || eDTMTNI.getKey().getDelayGroupID() != trainBundleId) {
				continue;
			}
			IDTreno idTreno = eDTMTNI.getValue();

			Set<Integer> setLocalitaZoneTreno = new HashSet<Integer>(setLocalitaZone);

			// For initial delay the area is narrowed to the first area station the train passes
			// without merely arriving; a train never doing so contributes nothing.
			if (initialDelay) {
				boolean found = false;
				for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
					if (setLocalitaZoneTreno.contains(dpl.idLocalita) && dpl.tipoPassaggio != TipoPassaggio.ARRIVO) {
						found = true;
						setLocalitaZoneTreno.clear();
						setLocalitaZoneTreno.add(dpl.idLocalita);
						break;
					}
				}
				if (!found) {
					setLocalitaZoneTreno.clear();
				}
			}

			if (!setLocalitaZoneTreno.isEmpty())
				calcolaDistribuzioneTrenoLocalita(idTreno, initialDelay ? 0 : idStationLoadFactor, setLocalitaZoneTreno, selezioneGiornate,
						sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom, taglioTeste, taglioCode, datiCircolatoOnPeak, datiCircolatoOffPeak);
		}

		// Only the map matching the assignment's peak flag is returned, though both are filled.
		HashMap<Integer, Double> percentualeRitardo = a.peak ? occorrenzeAPercentuali(datiCircolatoOnPeak) : occorrenzeAPercentuali(datiCircolatoOffPeak);
		int nOccorrenze = a.peak ? RealDistributionHistogram.getNOccorrenze(datiCircolatoOnPeak) : RealDistributionHistogram.getNOccorrenze(datiCircolatoOffPeak);

		// Percentages are rounded to 7 decimal places.
		return new RealDistributionHistogram(UtilitaArrotondamento.arrotonda(percentualeRitardo, Distribution.DIGITS), nOccorrenze);
	}

	private void calcolaDistribuzioneTrenoLocalita(IDTreno idTreno, int idStationLoadFactor, Set<Integer> setLocalitaZone, Set<Integer> selezioneGiornate,
			int sogliaRitardoPerStimaTop, int sogliaRitardoPerStimaBottom, int taglioTeste, int taglioCode, Map<Integer, Integer> datiCircolatoOnPeak,
			Map<Integer, Integer> datiCircolatoOffPeak) {

		LinkedList<DatiPercorsoLocalita> listPassaggiDaCaricare = new LinkedList<DatiPercorsoLocalita>();
		LinkedList<Boolean> listOraPunta = new LinkedList<Boolean>();

		int idArcoPrecedente = -1;
		int idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);

		List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
		for (DatiPercorsoLocalita dpl : percorso) {

			int idStationLoadFactorAttuale = interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getStationLoadFactor().getID();

			// A passage counts only if it is in the area and its station load factor matches the
			// requested one, or the requested one is 0 (initial delay, any factor). With 0,
			// collection stops after the first accepted passage, so initial delay uses one point
			// per train.
			if (setLocalitaZone.contains(dpl.idLocalita) && (idStationLoadFactorAttuale == idStationLoadFactor || idStationLoadFactor == 0) && !(listPassaggiDaCaricare.size() == 1 && idStationLoadFactor == 0)) {
				if (dpl.datiPercorsoArco != null && (dpl.tipoPassaggio.isFermata() || idStationLoadFactor == 0) ) {
					int idArco = idArcoPrecedente < 0 ? dpl.datiPercorsoArco.idArco : idArcoPrecedente;
					int ora = dpl.oraPartenza == null ? dpl.oraArrivo : dpl.oraPartenza;
					boolean inOraPunta = interfacciaOrario.getPerditempi().isInOraDiPunta(idClassifica, idArco, ora);
					listPassaggiDaCaricare.add(dpl);
					listOraPunta.add(inOraPunta);
				}
			}
			idArcoPrecedente = -1;
		}

		for (int x = 0; x < listPassaggiDaCaricare.size(); x++) {
			DatiPercorsoLocalita dpl = listPassaggiDaCaricare.get(x);
			// Service stops are collected only for initial delay; for dwell distributions they are
			// skipped here even though they passed the filter above.
			if (dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO && idStationLoadFactor != 0) {
				continue;
			}

			boolean inOraPunta = listOraPunta.get(x);

			Map<Double, Integer> mapCircolatoD = null;

			// Factor 0 reads delays without the dwell flag; otherwise the stored values are
			// shifted by the scheduled dwell (departure minus arrival) so the map holds actual
			// dwell times. Example: a stored 1.5 at a stop scheduled 10 to 12 becomes 3.5.
			if (idStationLoadFactor == 0) {
				mapCircolatoD = con.leggiDatiCircolato(idTreno, dpl.passaggio, false, giornoInizioCircolato, giornoFineCircolato, selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
			} else {
				Map<Double, Integer> m = con.leggiDatiCircolato(idTreno, dpl.passaggio, true, giornoInizioCircolato, giornoFineCircolato, selezioneGiornate, sogliaRitardoPerStimaTop, sogliaRitardoPerStimaBottom);
				if (m != null) {
					mapCircolatoD = new HashMap<Double, Integer>();
					for (Map.Entry<Double, Integer> eDI : m.entrySet()) {
						if (dpl.oraPartenza != null && dpl.oraArrivo != null) {
							Double d = (double) eDI.getKey() + (dpl.oraPartenza - dpl.oraArrivo);
							// With the cut off, every dwell is kept. With it on, dwells below the
							// minimum are dropped: the passage's own minimum wins, else the first
							// table row matching train category and station load factor,
							// preferring the off-peak value. With no matching row, the value is
							// kept.
							if (cutStopsMinTime == null || !cutStopsMinTime) {
								mapCircolatoD.put(d, eDI.getValue());
							} else {
								if (dpl.tempoDiSostaMinimo != null) {
									if (d >= dpl.tempoDiSostaMinimo) {
										mapCircolatoD.put(d, eDI.getValue());
									}
								} else {
									boolean trovato = false;
									// The minimum dwell table is loaded lazily once and then
									// reused for every later train.
									if (this.datiTDSMinimi == null)
										this.datiTDSMinimi = this.interfacciaOrario.getPerditempi().getDatiTDSMinimi();
									for (DatiTDSMinimo dtds : this.datiTDSMinimi) {
										if (dtds.getCategoriaTreno().getID() == idClassifica && dtds.getStationLoadFactor().getID() == interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getStationLoadFactor().getID()) {
											trovato = true;
											int tds = dtds.tdsMinimoMorbida == null ? dtds.tdsMinimoPunta : dtds.tdsMinimoMorbida;
											if (d >= tds) {
												mapCircolatoD.put(d, eDI.getValue());
											}
										}
									}
									if (!trovato) {
										mapCircolatoD.put(d, eDI.getValue());
									}
								}
							}
						} else {
							// A passage missing either time cannot give a dwell and is dropped;
							// only passages after the first are reported.
							if (dpl.passaggio > 1) {
								System.out.println("Errore: il treno #" + dpl.idTreno + " ha errori nell'orario nella stazione al passaggio " + dpl.passaggio);
							}
						}
					}
				}
			}

			// Salviamo i ritardi del treno
			Map<Integer, Integer> circolatoTreno = null;
			if (mapCircolatoD != null) {
				circolatoTreno = new HashMap<Integer, Integer>();

				for (Map.Entry<Double, Integer> eDI : mapCircolatoD.entrySet()) {
					// Rounds to the nearest whole minute, e.g. 2.5 becomes 3 and -2.5 becomes -2;
					// values meeting in the same minute have their counts summed.
					int deviazioneNew = (int) Math.round((eDI.getKey() * 1.0) / 1.0) * 1; // Arrotondamento al minuto

					Integer occorrenze = circolatoTreno.get(deviazioneNew);
					if (occorrenze == null) {
						circolatoTreno.put(deviazioneNew, eDI.getValue());
					} else {
						circolatoTreno.put(deviazioneNew, occorrenze + eDI.getValue());
					}
				}
			}

			if (circolatoTreno != null) {
				for (Map.Entry<Integer, Integer> eDI : circolatoTreno.entrySet()) {
					// Both bounds are exclusive: with head cut -5 and tail cut 30, only minutes -4
					// through 29 are counted. Unset bounds default to the int extremes, so nothing
					// is cut.
					if (eDI.getKey() > taglioTeste && eDI.getKey() < taglioCode) {

						// Peak and off-peak are decided per passage from the scheduled time, so
						// one train can feed both maps.
						if (inOraPunta) {
							if (datiCircolatoOnPeak.containsKey(eDI.getKey())) {
								int quanti = datiCircolatoOnPeak.get(eDI.getKey());
								datiCircolatoOnPeak.put(eDI.getKey(), quanti + eDI.getValue());
							} else {
								datiCircolatoOnPeak.put(eDI.getKey(), eDI.getValue());
							}
						} else {
							if (datiCircolatoOffPeak.containsKey(eDI.getKey())) {
								int quanti = datiCircolatoOffPeak.get(eDI.getKey());
								datiCircolatoOffPeak.put(eDI.getKey(), quanti + eDI.getValue());
							} else {
								datiCircolatoOffPeak.put(eDI.getKey(), eDI.getValue());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Turns counts into percentages of the total, e.g. {0:3, 5:1} becomes {0:75.0, 5:25.0}. An
	 * empty map yields an empty result; the key sort does not order the returned HashMap.
	 */
	private HashMap<Integer, Double> occorrenzeAPercentuali(Map<Integer, Integer> datiCircolato) {
		int numeroTreni = 0;
		for (int nTreni : datiCircolato.values()) {
			numeroTreni += nTreni;
		}

		LinkedList<Integer> temp = new LinkedList<Integer>(datiCircolato.keySet());
		Collections.sort(temp);

		HashMap<Integer, Double> percentualeRitardo = new HashMap<Integer, Double>();
		for (int ritardoAttuale : temp) {

			Integer occorrenze = datiCircolato.get(ritardoAttuale);
			if (occorrenze == null) {
				occorrenze = 0;
			}
			double percentuale = (occorrenze * 100.0d) / numeroTreni;
			percentualeRitardo.put(ritardoAttuale, percentuale);
		}

		return percentualeRitardo;
	}

	private HashSet<Integer> getLocalitaSet() {
		HashSet<Integer> setLocalitaZone = new HashSet<Integer>();

		if (areaSimulazioneModel.getSelectedObject() != null)
			setLocalitaZone.addAll(areaSimulazioneModel.getSelectedObject().localitaComprese);

		return setLocalitaZone;
	}

	private void saveData() {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// The filter accepts both plain and gzip save extensions.
		FileFilter filter = new SimpleFilter(GZIP_SAVE_EXTENSION, SAVE_EXTENSION);
		jfc.setFileFilter(filter);

		// The default folder takes precedence over the last folder used for saving.
		File dFolder = getCartellaDefault();
		if (dFolder != null) {
			jfc.setCurrentDirectory(dFolder);
		} else if (this.trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").containsKey("Directory")) {
			jfc.setCurrentDirectory((File) this.trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").get("Directory"));
		}

		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileOT = jfc.getSelectedFile();
			// The chosen folder is remembered even if the save is later refused.
			this.trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").put("Directory", jfc.getSelectedFile().getParentFile());
			boolean idClassEmpty = false;
			// Every top-level bundle needs a non-empty name; the first unnamed one stops the save
			// with a warning.
			for (Enumeration<?> e1 = trainBundlesDefinitionPanel.getRoot().children(); e1.hasMoreElements();) {
				TrainBundlesTreeMutableTreeNode dmtn1 = (TrainBundlesTreeMutableTreeNode) e1.nextElement();
				if (dmtn1.getUserObject() == null || dmtn1.getUserObject().toString().isEmpty()) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNomeClassifica"), "", JOptionPane.WARNING_MESSAGE);
					idClassEmpty = true;
					break;
				}
			}
			if (!idClassEmpty) {
				distribuzioniXMLSave = new DistribuzioniMicroXML(null, testi);
				Distribution ad = Distribution.getAutoDistribution();

				List<Assignment> autoAssignments = new LinkedList<Assignment>();

				autoAssignments.addAll(assignmentTMInitialDelay.getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), true));
				// Dwell models 0 and 1 are read with different flags; both keys must be present in
				// the map.
				autoAssignments.addAll(assignmentTMMapDwellTime.get(0).getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), true));
				autoAssignments.addAll(assignmentTMMapDwellTime.get(1).getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), false));
				autoAssignments.addAll(assignmentTMConnectionDelay.getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriPeakOffPeak(testi), true));

				// Saving goes ahead only when no assignment still uses the automatic distribution.
				if (autoAssignments.isEmpty()) {
					completeSave();
				} else {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreDistribuzioniAutoPresenti"), JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

    /**
     * Loads a setup file chosen by the user. If bundles already exist, the user may keep them: the
     * file's bundle and station-group ids are then remapped onto the local ones instead of
     * replacing them.
     */
    private void loadData() {
        JFileChooser jfc = new JFileChooser();
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter(GZIP_SAVE_EXTENSION, SAVE_EXTENSION);
        jfc.setFileFilter(filter);
        File dFolder = getCartellaDefault();
        if (dFolder != null) {
            jfc.setCurrentDirectory(dFolder);
        } else {
            try {
                // Used only when no default folder exists. Any failure reading the saved value
                // just leaves the chooser's own starting folder.
                if (trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").containsKey("Directory"))
                    jfc.setCurrentDirectory((File) trenoBase.getValoriSalvatiCrossDatabase("TrenissimoSimSetup").get("Directory"));
            } catch (Exception e) {
            }
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();
            DistribuzioniMicroXML distribuzioniXML = new DistribuzioniMicroXML(f, testi);
            LinkedList<DatiTrainBundle> dgtList = distribuzioniXML.leggiGruppi();
            // A null bundle list marks an unreadable file. We return before any widget or table is
            // touched.
            if (dgtList == null) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.fileNonValido"), "", 2);
                return;
            }
            // This local log hides the field of the same name, so every import message in this
            // method goes to the local one.
            ParserLog log = new ParserLog();
            log.setMaxNumeroMessaggi(100000);

            if (distribuzioniXML.leggiIsStochastic()) {
                jRadioButtonStochastic.setSelected(true);
                placeHolderCartellaSimulation.setPlaceholder(testi.getString("Distribuzioni.stochSimFolder"));
                // Tab 2 is usable only for stochastic setups.
                jTabbedPaneMain.setEnabledAt(2, true);
            } else {
                jRadioButtonDeterministic.setSelected(true);
                placeHolderCartellaSimulation.setPlaceholder(testi.getString("Distribuzioni.deterministicSimFolder"));
                jTabbedPaneMain.setEnabledAt(2, false);
            }

            // Overwriting is the default when no bundles exist locally. Otherwise bundles are
            // overwritten unless the dialog returns 11.
            boolean overwriteBundles = true;
            if (!trainBundlesDefinitionPanel.getTrainBundles().isEmpty()) {
                overwriteBundles = TrenoOptionPane.showConfirmDialog(this, testi.getString("Distribuzioni.confermaSoloImportaBundle"),
                        testi.getString("Distribuzioni.confermaSoloImportaBundleTitolo"), 7) != 11;
            }

            // Both mappings stay null on the overwrite path, where file ids are used as they are.
            // They are filled only on the keep-local path.
            Map<Integer, Integer> bundlesIdMapping = null;
            Map<Integer, Integer> stationLoadFactorsMapping = null;

            Map<Integer, String> idStationLoadFactorsSelezionati = distribuzioniXML.leggiGruppiStazioniSelezionati();
            // Resolved with the code type selected before the file's code type is applied below.
            // Descriptions are therefore compared under the current selection.
            List<ColumnDescriptor> dtdlList = getDatiStationLoadFactorDaId(idStationLoadFactorsSelezionati);


            if (overwriteBundles) {
                Map<IDTreno, TrainBundlesTreeMutableTreeNode> treniTree = distribuzioniXML.leggiListeTreni(trainBundlesDefinitionPanel.getRoot(), interfacciaOrario);
                // Sorting must follow reading the train lists, which add nodes under this root,
                // and precede loadTree.
                TreeUtils.orderBranch(trainBundlesDefinitionPanel.getRoot());

                trainBundlesDefinitionPanel.loadTree(interfacciaOrario, dgtList, treniTree, tipoCodiceModel.getSelectedItem());

                deterministicSetupPanel.updateTrainBundles(dgtList);
                Date dataCaricata = distribuzioniXML.leggiData();
                if (dataCaricata != null) {
                    try {
                        datePickerData.setDate(dataCaricata);
                    } catch (Exception e) {
                    }
                }
                String tipoCodiceLetto = distribuzioniXML.leggiTipoCodice();
                if ((tipoCodiceLetto != null) && (!tipoCodiceLetto.equals(""))) {
                    for (IDatiTipoCodice tc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                        if (tc.getDescrizione().equals(tipoCodiceLetto)) {
                            tipoCodiceModel.setSelectedItem(tc.getDescrizione());
                            break;
                        }
                    }
                }
                String setSim = distribuzioniXML.leggiSetSimulazione();
                if ((setSim != null) && (!setSim.isEmpty())) {
                    areaSimulazioneModel.setSelectedItemByName(setSim);
                    jComboBoxSimArea.setEnabled(false);
                }

                Integer oraInizio = distribuzioniXML.leggiOraInizio();
                // Absent values fall back to a start hour of 0 and a duration of 24.
                jTextOraInizio.setText(Objects.toString(oraInizio, "0"));
                Integer durata = distribuzioniXML.leggiDurata();
                jTextDurata.setText(Objects.toString(durata, "24"));

                // Unlike start and duration, adhesion and turnback time keep their current field
                // and value when the file has none.
                Double adhesionTmp = distribuzioniXML.leggiAdhesion();
                if (adhesionTmp != null) {
                    jTextFieldAdhesion.setText(Objects.toString(adhesionTmp, ""));
                    this.adhesion = adhesionTmp;
                }

                Integer defaultTurnbackTimeTmp = distribuzioniXML.leggiDefaultTurnbackTime();
                if (defaultTurnbackTimeTmp != null) {
                    jTextFieldDefaultTurnbackTime.setText(Objects.toString(defaultTurnbackTimeTmp, ""));
                    this.defaultTurnbackTime = defaultTurnbackTimeTmp;
                }

                // Require-platforms is reset to false when absent. The export flags below instead
                // keep their current state.
                Boolean requirePlatforms = distribuzioniXML.leggiRequirePlatforms();
                if (requirePlatforms != null) {
                    jCheckBoxRequirePlatforms.setSelected(requirePlatforms);
                } else {
                    jCheckBoxRequirePlatforms.setSelected(false);
                }


                Boolean isTimetableExport = distribuzioniXML.leggiIsTimetableExport();
                if (isTimetableExport != null) {
                    jCheckBoxExportTimetable.setSelected(isTimetableExport);
                }

                Boolean isRollingStockExport = distribuzioniXML.leggiIsRollingStockExport();
                if (isRollingStockExport != null) {
                    jCheckBoxExportRollingStock.setSelected(isRollingStockExport);
                }

                Boolean isSimulationExport = distribuzioniXML.leggiIsSimulationExport();
                if (isSimulationExport != null) {
                    jCheckBoxExportSimulation.setSelected(isSimulationExport);
                }

                String timetablePath = distribuzioniXML.leggiTimetablePath();
                placeHolderCartellaTimetable.setText(timetablePath != null ? timetablePath : "");

                String rollingStockPath = distribuzioniXML.leggiRollingStockPath();
                placeHolderCartellaRollingStock.setText(rollingStockPath != null ? rollingStockPath : "");

                String distributionsPath = distribuzioniXML.leggiDistributionsPath();
                placeHolderCartellaSimulation.setText(distributionsPath != null ? distributionsPath : "");

                String timeFixesPath = distribuzioniXML.leggiFixesFilePath();
                placeHolderFileFixes.setText(timeFixesPath != null ? timeFixesPath : "");
                // The fixes checkbox is derived from the path: a blank or whitespace-only path
                // leaves it unchecked.
                jCheckBoxUseTimeFixes.setSelected((timeFixesPath != null) && (!timeFixesPath.trim().isEmpty()));

                // Both radios are set explicitly, so the state is consistent even without a button
                // group. Nothing changes when the file has no value.
                Boolean isDelaysFromWTT = distribuzioniXML.leggiIsDelaysFromWTT();
                if (isDelaysFromWTT != null) {
                    jRadioButtonWTTDelays.setSelected(isDelaysFromWTT);
                    jRadioButtonPublishedDelays.setSelected(!isDelaysFromWTT);
                }

                Boolean isSeedingEnabled = distribuzioniXML.leggiIsSeedingEnabled();
                if (isSeedingEnabled != null) {
                    jCheckBoxEnableSeeding.setSelected(isSeedingEnabled);
                }

                // Train numbers are sorted as strings, so "10" comes before "9". Example output:
                // "10, 2, 9".
                List<String> listTreni = new LinkedList<>();
                for (IDTreno idt : treniTree.keySet()) {
                    listTreni.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
                }
                Collections.sort(listTreni);
                String strTreni = "";
                for (String nt : listTreni) {
                    if (strTreni.length() > 0) strTreni += ", ";
                    strTreni += nt;
                }
                jTextAreaTreni.setText(strTreni);

                // Station groups are replaced only on the overwrite path. The keep-local path
                // leaves colonneSelezionate untouched.
                colonneSelezionate = dtdlList;
                aggiornaListaGruppiStazioni();
            } else {
                // keep the local bundles and station groups, mapping the file's ids onto the local ones
                List<DatiTrainBundle> additionalTrainBundles = new ArrayList<>();
                bundlesIdMapping = new HashMap<>();
                // A file bundle matches the first local bundle with equal folder and name.
                // Unmatched bundles get no mapping, so their assignments are dropped and only
                // logged.
                for (DatiTrainBundle dtbFile : dgtList) {
                    for (DatiTrainBundle dtbLocal : trainBundlesDefinitionPanel.getTrainBundles().keySet()) {
                        if (dtbFile.folder.equals(dtbLocal.folder) && dtbFile.nome.equals(dtbLocal.nome)) {
                            bundlesIdMapping.put(dtbFile.getBundleId(), dtbLocal.getBundleId());
                            break;
                        }
                    }
                    if (!bundlesIdMapping.containsKey(dtbFile.getBundleId())) {
                        log.addEvent("Train bundle " + dtbFile.folder + "\\" + dtbFile.nome + " from the imported file was not locally found: the corresponding assignments will not be imported");
                    }
                }
                stationLoadFactorsMapping = new HashMap<>();
                // The loop runs over local columns, so file groups with no local counterpart are
                // simply left unmapped. Only local groups missing from the file are logged.
                for (ColumnDescriptor cdLocal : colonneSelezionate) {
                    boolean isMatched = false;
                    for (Map.Entry<Integer, String> cdFile : idStationLoadFactorsSelezionati.entrySet()) {
                        if (cdLocal.getDescription(tipoCodiceModel.getSelectedItem()).equals(cdFile.getValue())) {
                            stationLoadFactorsMapping.put(cdFile.getKey(), cdLocal.getValue());
                            isMatched = true;
                            break;
                        }
                    }
                    if (!isMatched) {
                        log.addEvent("Locally selected station group " + cdLocal.getDescription(tipoCodiceModel.getSelectedItem()) + " not found in file");
                    }
                }
                // From here on the tables are rebuilt from the local bundles, not from the file's.
                dgtList = new LinkedList<>(trainBundlesDefinitionPanel.getTrainBundles().keySet());
            }
            // Must run after the bundle source is settled on either path, because the reads below
            // depend on it.
            updateAssignTM();

            LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> mapDriverPerformanceDet = distribuzioniXML.leggiDriverPerformanceDeterministiche(dgtList, bundlesIdMapping);
            deterministicSetupPanel.updateDriverPerformance(mapDriverPerformanceDet);

            LinkedHashMap<StationTrainsetPair, StepUpValue> mapStepUpDriver = distribuzioniXML.leggiStepUpDriver(interfacciaOrario, tipoCodiceModel.getSelectedItem(), log);
            deterministicSetupPanel.updateStepUpDriverData(mapStepUpDriver);

            List<Distribution> dList = distribuzioniXML.leggiDistribuzioni();
            Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> assegnazioni = distribuzioniXML.leggiAssegnazioneDistribuzioni(this, dList, bundlesIdMapping, colonneSelezionate, stationLoadFactorsMapping);
            // Every table is cleared before being rebuilt, so nothing from a previous load
            // survives.
            assignmentTMInitialDelay.clear(true);
            assignmentTMMapDwellTime.get(0).clear(true);
            assignmentTMMapDwellTime.get(1).clear(true);
            assignmentTMDepartureInaccuracy.clear(true);
            assignmentTMConnectionDelay.clear(true);
            managerTM.clear();

            assignmentTMInitialDelay.updateTrainBundles(dgtList, jTableAssignDistributionsInitialDelay);
            assignmentTMMapDwellTime.get(0).updateTrainBundles(dgtList, jTableAssignDistributionsOnPeakDwellTime);
            assignmentTMMapDwellTime.get(1).updateTrainBundles(dgtList, jTableAssignDistributionsOffPeakDwellTime);
            assignmentTMDepartureInaccuracy.updateTrainBundles(dgtList, jTableAssignDistributionsDepartureInaccuracy);
            assignmentTMConnectionDelay.updateTrainBundles(dgtList, jTableAssignDistributionsConnectionDelay);
            //tabella assegnazioni
            List<Distribution> nonAddedDistrList = managerTM.addDistributions(dList, false);

            for (DistributionAssignmentType dat : assegnazioni.keySet()) {
                for (Distribution d : assegnazioni.get(dat).keySet()) {
                    if (nonAddedDistrList.contains(d)) {
                        continue;
                    }
                    List<Assignment> aList = assegnazioni.get(dat).get(d);
                    if (aList != null) {
                        switch (dat) {
                            case INITIAL_DELAY:
                                for (Assignment a : aList) {
                                    assignmentTMInitialDelay.addAssignment(a, d);
                                }
                                break;
                            case DWELL_TIME:
                                for (Assignment a : aList) {
                                    // Peak assignments go to model 0 and off-peak to model 1,
                                    // matching the tables bound above.
                                    assignmentTMMapDwellTime.get(a.peak ? 0 : 1).addAssignment(a, d);
                                }
                                break;
                            case DEPARTURE_INACCURACY:
                                for (Assignment a : aList) {
                                    assignmentTMDepartureInaccuracy.addAssignment(a, d);
                                }
                                break;
                            case CONNECTION_DELAY:
                                for (Assignment a : aList) {
                                    assignmentTMConnectionDelay.addAssignment(a, d);
                                }
                                break;
                        }
                    }
                }
            }
            redefineDistributionsComboBox();

            // Cleared before putAll, so values from earlier loads do not mix with the file's.
            assignmentTMDriverPerformances.assignedValuesMap.clear();

            assignmentTMDriverPerformances.updateTrainBundles(dgtList, jTableAssignDriverPerformances);
            // Bundles are read back through getDatiTrainBundles, after the panel has been reloaded
            // or kept.
            assignmentTMDriverPerformances.assignedValuesMap.putAll(distribuzioniXML.leggiParametriDriver(getDatiTrainBundles(), bundlesIdMapping, ColumnDescriptor.getListDescrittoriPrestazioniDriver(testi)));

            // Without this entitlement the lognormal controls are left exactly as they were.
            if (TrenoMain.getLicenza().hasEntitlement("LFT")) {
                Double accelerazioneLognormale = distribuzioniXML.leggiAccelerazioneLognormale();
                Double frenaturaLognormale = distribuzioniXML.leggiFrenaturaLognormale();
                Double regimeLognormale = distribuzioniXML.leggiRegimeLognormale();

                jCheckBoxGenerateLognormalAcceleration.setSelected(accelerazioneLognormale != null);
                jCheckBoxGenerateLognormalBraking.setSelected(frenaturaLognormale != null);
                jCheckBoxGenerateLognormalCruising.setSelected(regimeLognormale != null);

                // A missing variance leaves the box unchecked and the spinner at 60.0.
                jSpinnerVarianceAcceleration.setValue(accelerazioneLognormale != null ? accelerazioneLognormale : 60.0d);
                jSpinnerVarianceBraking.setValue(frenaturaLognormale != null ? frenaturaLognormale : 60.0d);
                jSpinnerVarianceCruising.setValue(regimeLognormale != null ? regimeLognormale : 60.0d);

                // The handlers are called directly because Swing fires item events only on a real
                // state change. A checkbox already in the loaded state would otherwise leave its
                // dependent controls out of sync.
                jCheckBoxGenerateLognormalAccelerationItemStateChanged(null);
                jCheckBoxGenerateLognormalBrakingItemStateChanged(null);
                jCheckBoxGenerateLognormalCruisingItemStateChanged(null);

            }
            // Change notification is fired once, after all assignments are added, not per row.
            assignmentTMInitialDelay.fireTableDataChanged();
            assignmentTMMapDwellTime.get(0).fireTableDataChanged();
            assignmentTMMapDwellTime.get(1).fireTableDataChanged();
            assignmentTMDepartureInaccuracy.fireTableDataChanged();
            assignmentTMConnectionDelay.fireTableDataChanged();
            assignmentTMDriverPerformances.fireTableDataChanged();

            // The inverse map is rebuilt from scratch so it mirrors the train map produced by this
            // load.
            getMapTreniInversa().clear();
            for (Map.Entry<IDTreno, TrainBundlesTreeMutableTreeNode> eidtmt : getMapTreni().entrySet()) {
                getMapTreniInversa().put(eidtmt.getValue(), eidtmt.getKey());
            }

            // Remembers the folder for the next dialog. A failure here is ignored and does not
            // undo the load.
            try {
                trenoBase.getValoriSalvati("Distribuzioni").put("Directory", f.getParentFile());
            } catch (Exception e) {
            }

            // The tabs are enabled only after a successful load.
            jTabbedPaneMain.setEnabled(true);
        }
    }

    /**
     * Turns saved station-group entries into column descriptors. Key 0 is skipped. A null value
     * matches by id; otherwise the match is by description under the current code type. The first
     * match wins, and entries with no match are dropped. A null map gives an empty list.
     */
    private List<ColumnDescriptor> getDatiStationLoadFactorDaId(Map<Integer, String> stationLoadFactors) {
        List<ColumnDescriptor> dtdlSet = new LinkedList<>();
        if (stationLoadFactors != null) {
            for (Map.Entry<Integer, String> pair : stationLoadFactors.entrySet()) {
                if (pair.getKey() == 0) {
                    continue;
                }
                for (ColumnDescriptor cd : ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario)) {
                    if (((pair.getValue() == null) && (cd.getValue().equals(pair.getKey()))) || ((pair.getValue() != null) && (cd.getDescription(tipoCodiceModel.getSelectedItem()).equals(pair.getValue())))) {
                        dtdlSet.add(cd);
                        break;
                    }
                }
            }
        }
        return dtdlSet;
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Closing goes through the same path as the window's close event.
        formWindowClosing(null);
    }

   /**
    * Column descriptors are set before the planned-operations map so each table rebuilds against
    * the current station groups.
    */
   private void aggiornaDatiLoadFactor() {
      aggiornaListaGruppiStazioni();

      // Key 0 holds the on-peak dwell time table and key 1 the off-peak one; this matches
      // getUtilizziDwellTime(true) and getUtilizziDwellTime(false).
      assignmentTMMapDwellTime.get(0).updateDescrittoriColonne(getDescrittoriColonneSelezionate(), jTableAssignDistributionsOnPeakDwellTime);
      assignmentTMMapDwellTime.get(0).updatePlannedOperationsMap(getUtilizziDwellTime(true));

      assignmentTMMapDwellTime.get(1).updateDescrittoriColonne(getDescrittoriColonneSelezionate(), jTableAssignDistributionsOffPeakDwellTime);
      assignmentTMMapDwellTime.get(1).updatePlannedOperationsMap(getUtilizziDwellTime(false));

      assignmentTMDepartureInaccuracy.updateDescrittoriColonne(getDescrittoriColonneSelezionate(), jTableAssignDistributionsDepartureInaccuracy);
      assignmentTMDepartureInaccuracy.updatePlannedOperationsMap(getUtilizziDepartureInaccuracy());
   }

   @Override
   public void dataRefreshed(DataRefreshedList dataRefreshedList) {
      if (dataRefreshedList.treniInModificaRemota || dataRefreshedList.famiglieInModificaRemota || dataRefreshedList.infrastrutturaModificata ||
            ((dataRefreshedList.treniModificati != null) && (!dataRefreshedList.treniModificati.isEmpty())) ||
            ((dataRefreshedList.famiglieModificate != null) && (!dataRefreshedList.famiglieModificate.isEmpty()))) {

         if ((dataRefreshedList.treniModificati != null) && (!dataRefreshedList.treniModificati.isEmpty())) {
            // Trains that no longer exist in the timetable are dropped from the bundle panel
            // first, so the planned-operation maps rebuilt below never see a deleted train.
            for(IDTreno idt : dataRefreshedList.treniModificati) {//questo loop deve andare prima dei successivi
               if(interfacciaOrario.getTrenoEsistente(idt.getIDTreno()) == null){
                  trainBundlesDefinitionPanel.eliminaTreno(idt);
               }
            }
         }
            
         // Every assignment table is rebuilt when trains, bundles or infrastructure change,
         // whether the change came from local edits or remote ones.
         assignmentTMInitialDelay.updatePlannedOperationsMap(getUtilizziInitialDelay());
         assignmentTMMapDwellTime.get(0).updatePlannedOperationsMap(getUtilizziDwellTime(true));
         assignmentTMMapDwellTime.get(1).updatePlannedOperationsMap(getUtilizziDwellTime(false));
         assignmentTMDepartureInaccuracy.updatePlannedOperationsMap(getUtilizziDepartureInaccuracy());
         assignmentTMConnectionDelay.updatePlannedOperationsMap(getUtilizziConnectionDelay());
      }

      // Shared data changes only touch the station load factor columns, so just the dwell time and
      // departure inaccuracy tables are reloaded.
      if (dataRefreshedList.datiComuniModificati) {
         aggiornaDatiLoadFactor();
      }

      if (!(dataRefreshedList.infrastrutturaModificata) && (dataRefreshedList.rotabiliModificati != null) && (!dataRefreshedList.rotabiliModificati.isEmpty())) {

      }
   }

   @Override
   public void aggiornaBottoneSalva() {
   }

   void refreshAssignTMs() {
      assignmentTMInitialDelay.fireTableDataChanged();
      for(Integer i : assignmentTMMapDwellTime.keySet()) {
         assignmentTMMapDwellTime.get(i).fireTableDataChanged();
      }
      assignmentTMDepartureInaccuracy.fireTableDataChanged();
      assignmentTMConnectionDelay.fireTableDataChanged();
      assignmentTMDriverPerformances.fireTableDataChanged();
   }

   /**
    * Builds, for every assignment type and every distribution in the manager, the list of its
    * assignments, skipping duplicates already added by the other peak band.
    */
   private Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> getAssignmentsMap() {

      Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> aMap = new LinkedHashMap<>();

      // LinkedHashMap keeps the enum order of assignment types for whoever walks the result.
      for(DistributionAssignmentType dat : DistributionAssignmentType.values()) {
         aMap.put(dat, new HashMap<>());
         for(Distribution d : managerTM.getDistributions()) {
            aMap.get(dat).put(d, new LinkedList<>());
            switch(dat) {
               case INITIAL_DELAY:
                  List<Assignment> aList = assignmentTMInitialDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOnPeakAsList(testi), true);
                  for(Assignment a : aList) {
                     if(!aMap.get(dat).get(d).contains(a)) {
                        aMap.get(dat).get(d).add(a);
                     }
                  }
                  List<Assignment> aList2 = assignmentTMInitialDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOffPeakAsList(testi), false);
                  for(Assignment a2 : aList2) {
                     if(!aMap.get(dat).get(d).contains(a2)) {
                        aMap.get(dat).get(d).add(a2);
                     }
                  }
                  break;
               case DWELL_TIME:
                  aList = assignmentTMMapDwellTime.get(0).getDistributionAssignments(d, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), true);
                  for(Assignment a : aList) {
                     if(!aMap.get(dat).get(d).contains(a)) {
                        aMap.get(dat).get(d).add(a);
                     }
                  }
                  aList2 = assignmentTMMapDwellTime.get(1).getDistributionAssignments(d, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), false);
                  for(Assignment a2 : aList2) {
                     if(!aMap.get(dat).get(d).contains(a2)) {
                        aMap.get(dat).get(d).add(a2);
                     }
                  }
                  break;
               case DEPARTURE_INACCURACY:
                  // Departure inaccuracy has no peak split, so the peak flag passed is null.
                  aList = assignmentTMDepartureInaccuracy.getDistributionAssignments(d, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), null);
                  for(Assignment a : aList) {
                     if(!aMap.get(dat).get(d).contains(a)) {
                        aMap.get(dat).get(d).add(a);
                     }
                  }
                  break;
               case CONNECTION_DELAY:
                  aList = assignmentTMConnectionDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOnPeakAsList(testi), true);
                  for(Assignment a : aList) {
                     if(!aMap.get(dat).get(d).contains(a)) {
                        aMap.get(dat).get(d).add(a);
                     }
                  }
                  aList2 = assignmentTMConnectionDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOffPeakAsList(testi), false);
                  for(Assignment a2 : aList2) {
                     if(!aMap.get(dat).get(d).contains(a2)) {
                        aMap.get(dat).get(d).add(a2);
                     }
                  }
                  break;
               default:
                  break;
            }
         }

      }

      /*Distribuzioni automatiche, ottenute dai dati reali, per i ritardi iniziali INITIAL_DELAY
         e per i tempi di fermata DWELL_TIME.
      */

      //Ritardi iniziali
      Distribution ad = Distribution.getAutoDistribution();
      List<Assignment> autoAssignments = new LinkedList<>();
      autoAssignments.addAll(assignmentTMInitialDelay.getDistributionAssignments(ad, ColumnDescriptor.getDescrittoreOnPeakAsList(testi), true));
      autoAssignments.addAll(assignmentTMInitialDelay.getDistributionAssignments(ad, ColumnDescriptor.getDescrittoreOffPeakAsList(testi), false));
      // The initial delay assignments are grouped twice, once as DWELL_TIME and once as
      // INITIAL_DELAY, and the two groupings are merged by distribution.
      Map<Distribution, List<Assignment>> autoMap = getAutomaticAssignments(autoAssignments, DistributionAssignmentType.DWELL_TIME);
      for(Map.Entry<Distribution, List<Assignment>> entry : getAutomaticAssignments(autoAssignments, DistributionAssignmentType.INITIAL_DELAY).entrySet()) {
         if(!autoMap.containsKey(entry.getKey())) {
            autoMap.put(entry.getKey(), entry.getValue());
         } else {
            autoMap.get(entry.getKey()).addAll(entry.getValue());
         }
      }
      // Each distribution in the merged map is written into the INITIAL_DELAY entry as a copied
      // list, so later merges into autoMap do not change it.
      for(Distribution d : autoMap.keySet()) {
         aMap.get(DistributionAssignmentType.INITIAL_DELAY).put(d, new LinkedList<>(autoMap.get(d)));
      }

      //Tempi di fermata
      autoAssignments.clear();
      autoAssignments.addAll(assignmentTMMapDwellTime.get(0).getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), true));
      autoAssignments.addAll(assignmentTMMapDwellTime.get(1).getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), false));
      // The dwell time assignments are grouped with the INITIAL_DELAY histogram lookup, not the
      // DWELL_TIME one.
      for(Map.Entry<Distribution, List<Assignment>> entry : getAutomaticAssignments(autoAssignments, DistributionAssignmentType.INITIAL_DELAY).entrySet()) {
         if(!autoMap.containsKey(entry.getKey())) {
            autoMap.put(entry.getKey(), entry.getValue());
         } else {
            autoMap.get(entry.getKey()).addAll(entry.getValue());
         }
      }
      for(Distribution d : autoMap.keySet()) {
         aMap.get(DistributionAssignmentType.DWELL_TIME).put(d, new LinkedList<>(autoMap.get(d)));
      }

      return aMap;

   }

   private Map<DatiTrainBundle,Map<ColumnDescriptor,Double>> getDriverPerformances(){
      return assignmentTMDriverPerformances.getAssignedValues();
   }

   /**
    * Groups assignments by a distribution built from the real-data histogram for each one.
    * Assignments with no histogram are left out.
    */
   private Map<Distribution, List<Assignment>> getAutomaticAssignments(List<Assignment> autoAssignments,
         DistributionAssignmentType delayType) {
      Map<Distribution, List<Assignment>> autoAssignmentsMap = new HashMap<>();
      for(Assignment a : autoAssignments) {
         RealDistributionHistogram histogram = null;
         switch(delayType) {
            case INITIAL_DELAY:
               histogram = getDistribuzioneInitialDelayAuto(a);
               break;
            case DWELL_TIME:
               histogram = getDistribuzioneDwellTimeAuto(a);
               break;
            case CONNECTION_DELAY:
               histogram = getDistribuzioneConnectionDelayAuto(a);
               break;
            default:
               break;
         }
         if(histogram == null) {
            //nessun istogramma disponibile: l'assegnamento viene saltato
            continue;
         }
         DatiTrainBundle dgt = getBundleById(a.trainBundleId);
         // If no bundle has this id, the bare id is used as the group name.
         String trainGroupName = a.trainBundleId.toString();
         if(dgt != null) {
            trainGroupName = dgt.folder + " " + dgt.nome;
         }
         String dName = "";
         switch(delayType) {
            case INITIAL_DELAY:
               // The name shows the bundle, the kind of delay and the peak band, e.g. "Real Folder
               // Name <init> p".
               dName = "Real " + trainGroupName + " <init> " +  (a.peak ? "p" : "op");
               break;
            case DWELL_TIME:
               //Ex: "Real <bundle> <stazione> op" oppure "Real <bundle> <stazione> p"
               dName = "Real " + trainGroupName + " " + getStationLoadFactorNameById(a.columnDescriptor.getValue()) + " " + (a.peak ? "p" : "op");
               break;
            case CONNECTION_DELAY:
               dName = "Real " + trainGroupName + " <conn> " + (a.peak ? "p" : "op");
               break;
            default:
               break;
         }
         Distribution d;
         // An empty histogram maps to the shared empty distribution, so all such assignments end
         // up under one key.
         if(histogram.getHistogram().isEmpty()) {
            d = Distribution.getEmptyDistribution();
         } else {
            d = new Distribution(dName, histogram.getHistogram(), histogram.getNumberOfMeasurements());
         }

         // Grouping relies on Distribution equality and hashing; equal distributions share one
         // assignment list.
         if(!autoAssignmentsMap.containsKey(d)) {
            autoAssignmentsMap.put(d, new LinkedList<>());
         }
         autoAssignmentsMap.get(d).add(a);
      }
      return autoAssignmentsMap;
   }

   private String getStationLoadFactorNameById(int id) {
      for(ColumnDescriptor cd : ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario)) {
         if(cd.getValue().equals(id)) {
            return cd.getDescription(tipoCodiceModel.getSelectedItem());
         }
      }
      // Falls back to the numeric id when no station load factor column has that value.
      return Integer.toString(id);
   }

   private DatiTrainBundle getBundleById(int bundleId) {
      for(DatiTrainBundle dgt : getDatiTrainBundles()) {
         if(dgt.getBundleId() == bundleId) {
            return dgt;
         }
      }
      return null;
   }

   /**
    * Stores the filters for the real-data distributions and then runs the pending operation at
    * once.
    */
   void setRealDistributionParameters(Date dateFrom, Date dateTo, Integer headCut, Integer tailCut, List<Boolean> weekdays,
         Integer delayThrTop, Integer delayThrBottom, Boolean cutStopsMinTime) {
      this.dateFrom = dateFrom;
      this.dateTo = dateTo;
      this.headCut = headCut;
      this.tailCut = tailCut;
      this.weekdays = weekdays;
      this.delayThrTop = delayThrTop;
      this.delayThrBottom = delayThrBottom;
      this.cutStopsMinTime = cutStopsMinTime;
      completeOperation();
   }

   /**
    * Trims every distribution marked for cutting to the range from startCut to endCut. Does
    * nothing when none is marked.
    */
   void applyCut(int startCut, int endCut) {
      if(cuttingDistributions.isEmpty()) {
         return;
      }
      List<Distribution> updatedDistributions = new ArrayList<>();
      for(Distribution cuttingDistribution : cuttingDistributions) {
         if(cuttingDistribution.type == DistributionType.CUSTOM) {
            //Scala la distribuzione se è custom
            Map<Integer, Integer> cutHistogram = new HashMap<>();
            int tot = 0;
            for(Integer key : cuttingDistribution.histogram.keySet()) {
               // A bin is kept only if it lies wholly inside the range: bin k covers k to k+1, so
               // with endCut 10 the last kept bin is 9.
               if(key >= startCut && key + 1 <= endCut) {
                  tot+=cuttingDistribution.histogram.get(key);
               }
            }
            for(Integer key : cuttingDistribution.histogram.keySet()) {
               if(key >= startCut && key + 1 <= endCut) {
                  // Kept bins are rescaled so they add up to the definition again; e.g. bins 2 and
                  // 6 with definition 100 become 25 and 75. If no bin is kept, tot is 0 and the
                  // integer division throws.
                  cutHistogram.put(key,
                        (int) (cuttingDistribution.histogram.get(key) * cuttingDistribution.getDefinition() / tot));
               }
            }
            // Rounding to 7 is applied after the integer truncation above.
            cuttingDistribution.histogram = UtilitaArrotondamento.arrotonda(cutHistogram,Distribution.DIGITS);
            updatedDistributions.add(cuttingDistribution);
         } else {
            //Modifica i limiti del taglio e ricalcola l'istogramma per le distribuzioni non custom
            cuttingDistribution.startCut = startCut;
            cuttingDistribution.endCut = endCut;
            cuttingDistribution.calculateHistogram(1);
            updatedDistributions.add(cuttingDistribution);
         }
      }
      // The manager gets the changed distributions and then the histogram view is refreshed, so
      // the view shows the new shapes.
      managerTM.addDistributions(updatedDistributions, true);
      updateManagerHistogram();
   }

   /**
    * Copies the temporary export into the real timetable and simulation folders, leaving out the
    * given files, then deletes the parent of the temp folders. Returns false only if copying
    * fails.
    */
   private boolean finalizeTemporaryData(Set<File> filesNotToExport) {
      try {
         if(cartellaTimetable != null) {
            // The old timetable and distributions are deleted before copying, so a failed copy
            // leaves the folder partly empty.
            ExportUtils2.deleteTimetable(cartellaTimetable);
            ExportUtils2.deleteDistributions(cartellaTimetable);
            if(cartellaTimetableTemp != null && cartellaTimetableTemp.exists()) {
               for(File f : cartellaTimetableTemp.listFiles()) {
                  // A null exclusion set copies every file.
                  if(filesNotToExport == null || !filesNotToExport.contains(f)) {
                     FileUtils.copyToDirectory(f, cartellaTimetable);
                  }
               }
            }
         }
         if(cartellaSimulation != null && cartellaSimulationTemp != null && cartellaSimulationTemp.exists()) {
            for(File f : cartellaSimulationTemp.listFiles()) {
               if(filesNotToExport == null || !filesNotToExport.contains(f)) {
                  FileUtils.copyToDirectory(f, cartellaSimulation);
               }
            }
         }
      }  catch(Exception e) {
         return false;
      }
      // The temp folders are taken to share one parent. That whole parent is deleted and any error
      // there is ignored.
      File tempParent = null;
      if(cartellaTimetableTemp != null) {
         tempParent = cartellaTimetableTemp.getParentFile();
      } else if(cartellaSimulationTemp != null) {
         tempParent = cartellaSimulationTemp.getParentFile();
      }
      if(tempParent != null) {
         try {
            FileUtils.deleteDirectory(tempParent);
         } catch(Exception e2) {
         }
      }
      return true;
   }

   /**
    * When asked, each train with an export error is left out by matching its "<number>.train" file
    * in the temp timetable folder.
    */
   void completeExport(boolean removeTrainsWithErrors) {
      Set<File> filesNotToExport = new HashSet<>();
      if(removeTrainsWithErrors) {
         for(TrenissimoExportMessage tem : errorMessages) {
            if(tem.getIDTreno() != null) {
               // Only messages tied to a train can name a file; other errors do not stop any file
               // from being exported.
               String fileName = interfacciaOrario.getTreni().getNumeroTreno(tem.getIDTreno()) + ".train";
               File f = new File(cartellaTimetableTemp.getAbsolutePath() + File.separator + fileName);
               if(f.exists()) {
                  filesNotToExport.add(f);
               }
            }
         }
      }
      if(!finalizeTemporaryData(filesNotToExport)) {
         TrenoOptionPane.showMessageDialog(Distribuzioni.this, "Error copying temp data...",
               JOptionPane.WARNING_MESSAGE);
      } else {
         AutoClosingOptionPane acop = new AutoClosingOptionPane(this, testi.getString("TrenissimoExport.successo"), testi.getString("TrenissimoExport.done"));
         acop.show();
      }
   }

	void temporaryDataExportCompleted(TrenissimoExportResult result) {
		switch(result) {
		case SUCCESS:
			final File logFile = new File(placeHolderLogFile.getText());
			// The log is written only when the box is ticked and there is at least one message.
			// Otherwise any log file left at the path is deleted, so no stale log from an earlier
			// export remains.
			if(jCheckBoxMakeLogFile.isSelected() && !exportMessages.isEmpty()) {
				try {
					// The append flag is false, so each export overwrites the previous log.
					try(BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, false))) {
						bw.append(String.format("%s,%s,%s,%s%n", "Error", "MessageType", "TrainNumber", "Message"));

						for (TrenissimoExportMessage exportMessage : exportMessages) {
							// Quotes inside the message are doubled so the field stays one CSV
							// value. The first column is the unquoted boolean from isErrorMessage.
							bw.append(String.format("%s,\"%s\",\"%s\",\"%s\"%n", exportMessage.getCategory().isErrorMessage(), exportMessage.getCategory().name(), interfacciaOrario.getTreni().getNumeroTreno(exportMessage.getIDTreno()), exportMessage.getMessage().replace("\"", "\"\"")));
						}
					}
				} catch (IOException ex) {
					// TODO print a message?
				}
			} else {
				if(logFile.exists()) {
					logFile.delete();
				}
			}

			if(errorMessages.isEmpty()) {
				if(finalizeTemporaryData(null) == false) {
					TrenoOptionPane.showMessageDialog(this, "Error copying temp data...", 2);
				} else {
					final AutoClosingOptionPane acop = new AutoClosingOptionPane(this, testi.getString("TrenissimoExport.successo"), testi.getString("TrenissimoExport.done"));
					acop.show();
				}
			} else {
				Set<IDTreno> idtSet = new HashSet<IDTreno>();
				// Only messages with a train and an error category are counted, and the set
				// removes duplicates, so a train with several errors counts once.
				for(TrenissimoExportMessage tem: errorMessages)
					if(tem.getIDTreno() != null && tem.getCategory().isErrorMessage())
						idtSet.add(tem.getIDTreno());

				int nTreniInExport = 0;
				for(List<IDTreno> idtList: getMapTreniBundle().values()) {
					nTreniInExport += idtList.size();
				}

				// The flag passed in is true when at least one train in the bundles had no error,
				// i.e. something is still left to export.
				final TrenissimoExportConfirmationDialog d = new TrenissimoExportConfirmationDialog(this, nTreniInExport > idtSet.size());
				d.setVisible(true);

				// The log window gets focus first and the dialog after it, so the dialog ends up
				// in front.
				if(log != null && log.isVisible())
					log.requestFocus();

				d.requestFocus();
			}
			break;
		case GENERIC_ERROR:
			TrenoOptionPane.showMessageDialog(this, testi.getString("TrenissimoExport.fallimento"), testi.getString("TrenissimoExport.error"), 2);
			break;
		case EXPORT_DIRECTORY_MISSING:
			TrenoOptionPane.showMessageDialog(this, testi.getString("TrenissimoExport.directoryExportMancante"), testi.getString("TrenissimoExport.error"), 2);
			break;
		case EXPORT_DIRECTORY_ERROR:
			TrenoOptionPane.showMessageDialog(this, testi.getString("TrenissimoExport.directoryExportNonPulibile"), testi.getString("TrenissimoExport.error"), 2);
			break;
		case TRAIN_EXPORT_ERROR:
			TrenoOptionPane.showMessageDialog(this, testi.getString("TrenissimoExport.erroreExportTreno"), testi.getString("TrenissimoExport.error"), 2);
			break;
		default:
			break;
		}
	}

	@Override
	public void updateTrainsList(String trainsList) {
		jTextAreaTreni.setText(trainsList);
	}

	@Override
	public void updateTrainBundlesList(List<IDTreno> listaTreni, Map<IDTreno, Pair<String, String>> mapAssegnazioniTreni) {
		// A null set means the input was invalid and the user has already been warned, so nothing
		// is rebuilt.
		Set<IDTreno> treniFinestra = getTreniAttiviDaParametriFinestra();
		if(treniFinestra == null) {
			return; //ERRORE!
		}

		setTextAreaTreni(treniFinestra);

		List<String> listNumeriTrenoInEccesso= new ArrayList<String>();
		List<String> listNumeriTrenoMancanti = new ArrayList<String>();
		for(IDTreno idt: listaTreni) {
			// Trains in the given list that are not active under the current window parameters are
			// only reported, then dropped by retainAll below.
			if(treniFinestra.contains(idt) == false) {
				listNumeriTrenoInEccesso.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
			}
		}
		// Active trains that are absent from the given list are reported and handed to createTree
		// as the missing set.
		Set<IDTreno> treniMancanti = new HashSet<IDTreno>(treniFinestra);
		treniMancanti.removeAll(listaTreni);
		for(IDTreno idt: treniMancanti) {
			listNumeriTrenoMancanti.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
		}

		if(listNumeriTrenoInEccesso.isEmpty() == false) {
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Distribuzioni.treniInEccessoIgnorati"), listToString(listNumeriTrenoInEccesso)), testi.getString("Distribuzioni.warning"), 4);
		}
		if(listNumeriTrenoMancanti.isEmpty() == false) {
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Distribuzioni.treniMancantiAggiunti"), listToString(listNumeriTrenoMancanti)), testi.getString("Distribuzioni.warning"), 4);
		}

		List<IDTreno> trainsListToRetain = new ArrayList<IDTreno>(listaTreni);
		trainsListToRetain.retainAll(treniFinestra);

		trainBundlesDefinitionPanel.createTree(interfacciaOrario, trainsListToRetain, mapAssegnazioniTreni, treniMancanti);
		updateAssignTM();
		// Once bundles are built, the area can no longer be changed, because the trains were
		// filtered by it.
		jComboBoxSimArea.setEnabled(false);
	}

	private String listToString(List<String> strList) {
		String retStr = "";
		int i = 0;
		for(String str: strList) {
			if(retStr.isEmpty() == false) {
				retStr += ", ";
				// Every 20th item after the first starts a new line, so the joined list wraps at
				// 20 names per line; e.g. the 21st name (i = 20) is preceded by ", \n".
				if(i % 20 == 0) {
					retStr += "\n";
					// Output stops after 300 names. At i = 300 the remaining count is appended
					// through the "Distribuzioni.eAltriN" pattern; for 350 names that is 50. An
					// empty list yields "".
					if(i == 300) {
						return retStr + MessageFormat.format(testi.getString("Distribuzioni.eAltriN"), strList.size() - 300);
					}
				}
			}
			retStr += str;
			++i;
		}
		return retStr;
	}

	/**
	 * Returns null after showing a message whenever the start hour or duration is empty,
	 * non-numeric or out of range (start must be 0 to 23, duration must be positive), or when the
	 * interval cannot be built. Otherwise it returns the active trains in the interval.
	 */
	private Set<IDTreno> getTreniAttiviDaParametriFinestra() {
		if(jTextOraInizio.getText().isEmpty() == false && jTextDurata.getText().isEmpty() == false) {
			try {
				int oraInizio = Integer.parseInt(jTextOraInizio.getText());
				int durata = Integer.parseInt(jTextDurata.getText());
				if(oraInizio < 0 || oraInizio >= 24 || durata <= 0) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"), "", 2);
					return null;
				}
			} catch(NumberFormatException nfe) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"), "", 2);
				return null;
			}
			TimeInterval timeInterval;
			try {
				timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerData.getDate(), jTextOraInizio.getText(), jTextDurata.getText());
			} catch(Exception e) {
				TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Distribuzioni.erroreTimeIntervalGenerico"), e.getMessage()), "", 2);
				return null;
			}
			// With no area selected the place set stays empty and is passed to getTreniLoc as it
			// is.
			final HashSet<Integer> listaLocalita = new HashSet<Integer>();
			//Controllo anche se l'oggetto selezionato nel combo box è null
			if(areaSimulazioneModel.getSelectedObject() != null) {
				listaLocalita.addAll(areaSimulazioneModel.getSelectedObject().localitaComprese);
			}

			Set<IDTreno> setTreni = new HashSet<IDTreno>();
			Set<Integer> setCollezioni = orarioCollezioniComboBoxModel.getSelectedCollections();
			for(IDTreno idt: interfacciaOrario.getViste().getTreniLoc(timeInterval, listaLocalita)) {
				if(interfacciaOrario.getTreni().isTrenoAttivo(idt)) {
					Integer idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idt);
					// A null selection falls back to the collections marked active. An empty
					// selection accepts every collection.
					if(setCollezioni == null) {
						if(interfacciaOrario.getRotabili().isCollezioneAttiva(idCollezione)) {
							setTreni.add(idt);
						}
					} else {
						if(setCollezioni.isEmpty() || setCollezioni.contains(idCollezione)) {
							setTreni.add(idt);
						}
					}
				}
			}
			return setTreni;
		} else {
			TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"), "", 2);
			return null;
		}
	}
}
