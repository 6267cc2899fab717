package com.cymelia.micro.distribuzioni;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

@SuppressWarnings("serial")
public class Distribuzioni extends TrenoFrame implements TrainsListListener,
		TrainBundlesListListener, TimetableRefreshable, AcceleratedWindow {

	private static String SAVE_EXTENSION = ".simsetup";
	private static String GZIP_SAVE_EXTENSION = SAVE_EXTENSION + ".gz";
	private static String DISTRIBUTION_EXTENSION = ".distr";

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

	private int lastSelectedIndexInComboBoxDwellTime = 0;
	private boolean rebuildingComboBox = false;

	private Date dateFrom = null;
	private Date dateTo = null;
	private Integer headCut = null;
	private Integer tailCut = null;
	private List<Boolean> weekdays = null;
	private Integer delayThrTop = null;
	private Integer delayThrBottom = null;
	private Boolean cutStopsMinTime = null;

	private DistribuzioniMicroXML distribuzioniXMLSave = null;
	private File saveFileOT = null;
	private int completeOperation;

	private List<ColumnDescriptor> colonneSelezionate;

	private double adhesion = 100.0;
	private int defaultTurnbackTime = 60;

	private TreeParserLog2 log;

	private JTextField jTextDurata;
	private JTextField jTextOraInizio;
	private DatePicker datePickerData;
	private JTabbedPane jTabbedPaneDistributionsTrenissimo;
	private DeterministicSetupPanel deterministicSetupPanel;
	private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;

	private JComboBox<String> jComboBoxDistributionsDwellTime;
	private JCheckBox jCheckBoxGenerateLognormalAcceleration;
	private JSpinner jSpinnerVarianceAcceleration;
	private JCheckBox jCheckBoxRequirePlatforms;
	private JCheckBox jCheckBoxGenerateLognormalBraking;
	private JSpinner jSpinnerVarianceBraking;
	private JCheckBox jCheckBoxGenerateLognormalCruising;
	private JSpinner jSpinnerVarianceCruising;
	private JRadioButton jRadioButtonWTTDelays;

	private PlaceHolderTextField placeHolderCartellaTimetable;
	private PlaceHolderTextField placeHolderCartellaRollingStock;
	private PlaceHolderTextField placeHolderCartellaSimulation;

	private JCheckBox jCheckBoxUseTimeFixes;
	private PlaceHolderTextField placeHolderFileFixes;
	private PlaceHolderTextField placeHolderLogFile;
	private JCheckBox jCheckBoxExportTimetable;
	private JCheckBox jCheckBoxExportRollingStock;
	private JCheckBox jCheckBoxExportSimulation;
	private JCheckBox jCheckBoxMakeLogFile;
	private JCheckBox jCheckBoxEnableSeeding;
	private JRadioButton jRadioButtonStochastic;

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
		distribuzioniXMLSave.scriviSalvataggioXML(fs, "utf-8",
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
				ioDistr.apriFileDistribuzioni(f.getAbsolutePath());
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


	
}
