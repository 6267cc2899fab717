package com.cymelia.micro.distribuzioni;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiPercorsoLocalita;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, TrainBundlesListListener {

    private TrenoBase trenoBase;

    private InterfacciaOrario interfacciaOrario;

    private ResourceBundle testi;

    private TipoCodiceComboBoxModel tipoCodiceModel;

    private AreaSimulazioneComboBoxModel areaSimulazioneModel;

    private DistributionsManagerTableModel managerTM;

    private AssignDistributionsTableModel assignmentTMInitialDelay;

    private AssignDistributionsTableModel assignmentTMConnectionDelay;

    /**
     * Indice della Distribuzione selezionata nella ComboBox. Utilizzato per mantenere la selezione quando devo ricostruire il componente.
     */
    private int lastSelectedIndexInComboBoxConnectionDelay = 0;

    /**
     * Indica che bisogna ricostruire la ComboBox: evita di aggiornare queste variabili mentre è in costruzione
     */
    private boolean rebuildingComboBox = false;

    /**
     * Parametri per la generazione delle distribuzioni da dati reali
     */
    private Date dateFrom = null;
    private Date dateTo = null;
    private Integer headCut = null;
    private Integer tailCut = null;
    private List<Boolean> weekdays = null;
    private Integer delayThrTop = null;
    private Integer delayThrBottom = null;
    private Boolean cutStopsMinTime = null;

    /**
     * Tipo di operazione da eseguire dopo aver impostato i parametri di DistributionFitting. 2 = generazione distribuzioni da dati reali
     */
    private int completeOperation;

    /**
     * Coefficiente di adesione
     */
    private double adhesion = 100.;

    /**
     * Tempo di ribaltamento predefinito
     */
    private int defaultTurnbackTime = 60;

    /**
     * Reference alla cartella temporanea utilizzata per esportare il timetable.
     */
    private File cartellaTimetableTemp = null;

    /**
     * Reference alla cartella temporanea utilizzata per esportare la simulazione.
     */
    private File cartellaSimulationTemp = null;

    private DatePicker datePickerData;
    private DeterministicSetupPanel deterministicSetupPanel;
    private JCheckBox jCheckBoxEnableSeeding;
    private JCheckBox jCheckBoxExportRollingStock;
    private JCheckBox jCheckBoxExportSimulation;
    private JCheckBox jCheckBoxExportTimetable;
    private JCheckBox jCheckBoxGenerateLognormalAcceleration;
    private JCheckBox jCheckBoxGenerateLognormalBraking;
    private JCheckBox jCheckBoxGenerateLognormalCruising;
    private JCheckBox jCheckBoxRequirePlatforms;
    private JCheckBox jCheckBoxUseTimeFixes;
    private JComboBox<String> jComboBoxDistributionsConnectionDelay;
    private JRadioButton jRadioButtonStochastic;
    private JRadioButton jRadioButtonWTTDelays;
    private JSpinner jSpinnerVarianceAcceleration;
    private JSpinner jSpinnerVarianceBraking;
    private JSpinner jSpinnerVarianceCruising;
    private JTabbedPane jTabbedPaneMain;
    private JTable jTableAssignDistributionsConnectionDelay;
    private JTextField jTextDurata;
    private JTextField jTextOraInizio;
    private PlaceHolderTextField placeHolderCartellaRollingStock;
    private PlaceHolderTextField placeHolderCartellaSimulation;
    private PlaceHolderTextField placeHolderCartellaTimetable;
    private PlaceHolderTextField placeHolderFileFixes;
    private PlaceHolderTextField placeHolderLogFile;
    private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;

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
        ColumnDescriptor offPeakDesc = (ColumnDescriptor) ColumnDescriptor.getDescrittoreOffPeakAsList(testi).get(0);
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
        ColumnDescriptor onPeakDesc = (ColumnDescriptor) ColumnDescriptor.getDescrittoreOnPeakAsList(testi).get(0);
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

}
