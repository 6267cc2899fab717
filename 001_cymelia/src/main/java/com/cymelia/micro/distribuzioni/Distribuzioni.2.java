package com.cymelia.micro.distribuzioni;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.OrarioCollezioniComboBoxModel;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.MiscUtils;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.table.TableRowSorter;

/**
 * Frame for setting up train delay distributions, assigning them to trains per category, and the
 * deterministic and stochastic simulation export. It listens to timetable refreshes and to changes
 * in the train and train bundle lists.
 */
public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, TrainBundlesListListener {

    private TrenoBase trenoBase;
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;

    private ResourceBundle testi;
    private boolean inizializzato;
    
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private AreaSimulazioneComboBoxModel areaSimulazioneModel;
    private OrarioCollezioniComboBoxModel orarioCollezioniComboBoxModel;
    
    private DistributionsManagerTableModel managerTM;
    private AssignDistributionsTableModel assignmentTMInitialDelay;
    private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;
    private AssignDistributionsTableModel assignmentTMDepartureInaccuracy;
    private AssignDistributionsTableModel assignmentTMConnectionDelay;
    private AssignValuesTableModel       assignmentTMDriverPerformances;

    /**
     * Null in these fields means the corresponding filter was never saved or set.
     */
    private Date dateFrom = null;
    private Date dateTo = null;
    private Integer headCut = null;
    private Integer tailCut = null;
    private List<Boolean> weekdays = null;
    private Integer delayThrTop = null;
    private Integer delayThrBottom = null;
    private Boolean cutStopsMinTime = null;

    private List<ColumnDescriptor> colonneSelezionate;

    /**
     * Default adhesion is 100, default turnback time 60; both are only written into the text
     * fields at the end of construction.
     */
    private double adhesion = 100;
    private int defaultTurnbackTime = 60;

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
    private JComboBox<String> jComboBoxDistributionsDwellTime;
    private JComboBox<String> jComboBoxDistributionsInitialDelay;
    private JLabel jLabelAdhesion;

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
        jSpinnerVarianceAcceleration.setValue(60.0d);
        jSpinnerVarianceBraking.setValue(60.0d);
        jSpinnerVarianceCruising.setValue(60.0d);
    }
}
