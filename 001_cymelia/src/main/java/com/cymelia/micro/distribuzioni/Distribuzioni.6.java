package com.cymelia.micro.distribuzioni;

import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazione4Rendering;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import java.awt.Rectangle;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;

public class Distribuzioni extends TrenoFrame
	implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, TrainBundlesListListener {

	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private boolean inizializzato;
	private TipoCodiceComboBoxModel tipoCodiceModel;
	private AreaSimulazioneComboBoxModel areaSimulazioneModel;
	private DistributionsManagerTableModel managerTM;
	private AssignDistributionsTableModel assignmentTMInitialDelay;
	private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;
	private AssignDistributionsTableModel assignmentTMDepartureInaccuracy;
	private AssignDistributionsTableModel assignmentTMConnectionDelay;
	private int lastSelectedRow = -1;
	private int lastSelectedIndexInComboBoxInitialDelay = 0;
	private int lastSelectedIndexInComboBoxDepartureInaccuracy = 0;
	private boolean editing = false;
	private boolean rebuildingComboBox = false;
	private Date dateFrom = null;
	private Date dateTo = null;
	private Integer headCut = null;
	private Integer tailCut = null;
	private List<Boolean> weekdays = null;
	private Integer delayThrTop = null;
	private Integer delayThrBottom = null;
	private Boolean cutStopsMinTime = null;
	private Set<Distribution> cuttingDistributions = new HashSet<>();
	private int completeOperation;
	private File cartellaSimulation = null;
	private File cartellaTimetableTemp = null;
	private File cartellaSimulationTemp = null;
	private DeterministicSetupPanel deterministicSetupPanel;
	private JComboBox<String> jComboBoxDistributionsDepartureInaccuracy;
	private JComboBox<String> jComboBoxDistributionsInitialDelay;
	private JComboBox<AreaSimulazione4Rendering> jComboBoxSimArea;
	private JTable jTableAssignDistributionsDepartureInaccuracy;
	private JTable jTableAssignDistributionsInitialDelay;
	private JTable jTableAssignDistributionsOffPeakDwellTime;
	private JTable jTableAssignDistributionsOnPeakDwellTime;
	private JTable jTableDistributionsManager;
	private JTextArea jTextAreaTreni;
	private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;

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
}
