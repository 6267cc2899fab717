package com.cymelia.micro.distribuzioni;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazione4Rendering;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Setup window for building a simulation setup: train bundles, distributions and their
 * assignments, driver performance and export options. Reacts to timetable, train-list and
 * bundle-list changes.
 */
public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, TrainBundlesListListener {
    private static String SAVE_EXTENSION = ".simsetup";
    private static String GZIP_SAVE_EXTENSION = ".simsetup.gz";
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private AreaSimulazioneComboBoxModel areaSimulazioneModel;
    private DistributionsManagerTableModel managerTM;
    private AssignDistributionsTableModel assignmentTMInitialDelay;
    private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;
    private AssignDistributionsTableModel assignmentTMDepartureInaccuracy;
    private AssignDistributionsTableModel assignmentTMConnectionDelay;
    private AssignValuesTableModel assignmentTMDriverPerformances;
    private List<ColumnDescriptor> colonneSelezionate;
    private double adhesion = 100.0;
    private int defaultTurnbackTime = 60;
    private TreeParserLog2 log;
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
    private JComboBox<AreaSimulazione4Rendering> jComboBoxSimArea;
    private JRadioButton jRadioButtonDeterministic;
    private JRadioButton jRadioButtonPublishedDelays;
    private JRadioButton jRadioButtonStochastic;
    private JRadioButton jRadioButtonWTTDelays;
    private JSpinner jSpinnerVarianceAcceleration;
    private JSpinner jSpinnerVarianceBraking;
    private JSpinner jSpinnerVarianceCruising;
    private JTabbedPane jTabbedPaneMain;
    private JTable jTableAssignDistributionsConnectionDelay;
    private JTable jTableAssignDistributionsDepartureInaccuracy;
    private JTable jTableAssignDistributionsInitialDelay;
    private JTable jTableAssignDistributionsOffPeakDwellTime;
    private JTable jTableAssignDistributionsOnPeakDwellTime;
    private JTable jTableAssignDriverPerformances;
    private JTextArea jTextAreaTreni;
    private JTextField jTextDurata;
    private JTextField jTextFieldAdhesion;
    private JTextField jTextFieldDefaultTurnbackTime;
    private JTextField jTextOraInizio;
    private PlaceHolderTextField placeHolderCartellaRollingStock;
    private PlaceHolderTextField placeHolderCartellaSimulation;
    private PlaceHolderTextField placeHolderCartellaTimetable;
    private PlaceHolderTextField placeHolderFileFixes;
    private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;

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

}
