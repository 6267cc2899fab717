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

/**
 * Window holding the simulation setup and the delay distributions, with their assignment to
 * trains. It is notified when the timetable changes, and when the train list or the train bundles
 * change.
 */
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
private InterfacciaOrario interfacciaOrario;
private ResourceBundle	testi;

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
private TipoCodiceComboBoxModel tipoCodiceModel;
private AreaSimulazioneComboBoxModel areaSimulazioneModel;
private OrarioCollezioniComboBoxModel orarioCollezioniComboBoxModel;

/** Primo giorno dell'orario da far circolare */
private int giornoInizioCircolato;

/** Ultimo giorno dell'orario da far circolare */
private int giornoFineCircolato;

private DistributionsManagerTableModel managerTM;
private AssignDistributionsTableModel assignmentTMInitialDelay;
/**
 * One dwell-time assignment model per integer key, unlike the other delay kinds, which each have a
 * single model.
 */
private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;
private AssignDistributionsTableModel assignmentTMDepartureInaccuracy;
private AssignDistributionsTableModel assignmentTMConnectionDelay;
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

// keeps track of the last selected index in the combo box
private int lastSelectedIndexInComboBoxConnectionDelay = 0;

// A cell is being edited
private boolean editing = false;

// The combo box is being rebuilt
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

private int completeOperation;
private List<ColumnDescriptor> colonneSelezionate;

/**
 * Adhesion as a percentage. 100 is the full value and the starting default.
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

private JComboBox<AreaSimulazione4Rendering> jComboBoxSimArea;

private JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;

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

}
