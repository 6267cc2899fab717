/*
 * Checks planned running times over the timetable data in CheckData. initialize must run before
 * anything else: it calls super.initialize with the interface, base, texts and checker, builds the
 * table model and restores the two limits. runChecks then pairs each stop a train reaches within
 * the interval with the stop before it on the train's full path, and puts each pair whose time
 * from departure to arrival falls outside the limits into the table. Selecting rows announces the
 * selected trains. The two exclude buttons pass stations or trains to the checker and run the
 * check again.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableRowSorter;

/**
 * Running time check: lists the runs between two consecutive stops of the chosen stations whose
 * planned running time, from the departure at the first stop to the arrival at the next, is below
 * the minimum or above the maximum running time.
 */
public class RunningTimeCheckerPanel extends CheckerPanel {

	/**
	 * Null until initialize. The run button, both exclude buttons and the selection listener all
	 * read it.
	 */
	private RunningTimeCheckResultsTableModel resultTM;
	private JButton jButtonEscludiStazioniSelezionate;
	private JButton jButtonEscludiTreniSelezionati;
	private JButton jButtonRunChecks;
	private JLabel jLabelMinimumRunningTime;
	private JLabel jLabelMaximumRunningTime;
	private JLabel jLabelSeconds1;
	private JLabel jLabelSeconds2;
	private JPanel jPanelResults;
	private JScrollPane jScrollPane1;
	private JSpinner jSpinnerMinimumRunningTime;
	private JSpinner jSpinnerMaximumRunningTime;
	private JTable jTableRTCheckResults;

	/**
	 * Builds only the widgets with placeholder texts. The model, localized texts and saved limits
	 * are set later, in initialize.
	 */
	public RunningTimeCheckerPanel() {
		initComponents();
	}

	@Override
	void initialize(InterfacciaOrario io, TrenoBase tb, ResourceBundle testi, CheckData ttChecker) {
		super.initialize(io, tb, testi, ttChecker);

		// The model takes the checker's code type. updateTypeName replaces it later, without
		// rebuilding the model.
		resultTM = new RunningTimeCheckResultsTableModel(io, testi, ttChecker.getTipoCodice());
		jTableRTCheckResults.setModel(resultTM);
		// With a sorter, view row indices differ from model row indices. Every handler below
		// converts a selected row with convertRowIndexToModel before reading the model.
		jTableRTCheckResults.setRowSorter(new TableRowSorter<>(resultTM));
		jTableRTCheckResults.setCellSelectionEnabled(true);
		jLabelMinimumRunningTime.setText(testi.getString("RunningTimeCheckerPanel.minimumRunningTime"));
		jLabelMaximumRunningTime.setText(testi.getString("RunningTimeCheckerPanel.maximumRunningTime"));

		jButtonRunChecks.setText(testi.getString("CheckDataPanel.runChecks"));
		jButtonEscludiStazioniSelezionate.setText(testi.getString("TreeParserPanel.escludiCoppiaDiStazioniSelezionate"));
		jButtonEscludiTreniSelezionati.setText(testi.getString("TreeParserPanel.escludiTreniSelezionati"));
		((TitledBorder) jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));

		Map<String, Object> valoriSalvati = tb.getValoriSalvati("RunningTimeCheckerPanel");
		// The saved values are cast to Integer. When a key is missing, the defaults of 30 s and
		// 3600 s are used, the same values as the spinner models in initComponents.
		jSpinnerMinimumRunningTime.setValue((Integer) valoriSalvati.getOrDefault("minRunningTime", 30));
		jSpinnerMaximumRunningTime.setValue((Integer) valoriSalvati.getOrDefault("maxRunningTime", 3600));

		ListSelectionModel selectionModel = jTableRTCheckResults.getSelectionModel();
		// Fires on every selection change, and passes the set of trains in the selected rows. An
		// empty selection sends an empty set.
		selectionModel.addListSelectionListener(e -> tb.trenoMain.callEvent(SelezioneTrenoEvent.class, getSelectedTrains()));
	}

	private void initComponents() {
		jLabelMinimumRunningTime = new JLabel("min running time");
		// The minimum is 0, there is no upper bound (null) and the step is 1, so both limits are
		// whole, non-negative numbers of seconds.
		jSpinnerMinimumRunningTime = new JSpinner(new SpinnerNumberModel(Integer.valueOf(30), Integer.valueOf(0), null, Integer.valueOf(1)));
		jLabelSeconds1 = new JLabel("[s]");
		jLabelMaximumRunningTime = new JLabel("max running time");
		jSpinnerMaximumRunningTime = new JSpinner(new SpinnerNumberModel(Integer.valueOf(3600), Integer.valueOf(0), null, Integer.valueOf(1)));
		jLabelSeconds2 = new JLabel("[s]");
		jButtonRunChecks = new JButton("run checks");
		jPanelResults = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTableRTCheckResults = new RXTable();
		jButtonEscludiStazioniSelezionate = new JButton("exclude selected stations");
		jButtonEscludiTreniSelezionati = new JButton("exclude selected trains");

		jButtonRunChecks.addActionListener(this::jButtonRunChecksActionPerformed);
		jButtonEscludiStazioniSelezionate.addActionListener(this::jButtonEscludiStazioniSelezionateActionPerformed);
		jButtonEscludiTreniSelezionati.addActionListener(this::jButtonEscludiTreniSelezionatiActionPerformed);

		jPanelResults.setBorder(BorderFactory.createTitledBorder("results"));
		jScrollPane1.setViewportView(jTableRTCheckResults);

		GroupLayout jPanelResultsLayout = new GroupLayout(jPanelResults);
		jPanelResults.setLayout(jPanelResultsLayout);
		jPanelResultsLayout.setHorizontalGroup(
				jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelResultsLayout.createSequentialGroup()
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonEscludiTreniSelezionati)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonEscludiStazioniSelezionate)
						.addContainerGap())
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 531, Short.MAX_VALUE));
		jPanelResultsLayout.setVerticalGroup(
				jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelResultsLayout.createSequentialGroup()
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonEscludiStazioniSelezionate)
								.addComponent(jButtonEscludiTreniSelezionati))
						.addContainerGap()));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(jButtonRunChecks)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 49, Short.MAX_VALUE)
										.addComponent(jLabelMinimumRunningTime)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jSpinnerMinimumRunningTime, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelSeconds1)
										.addGap(18, 18, 18)
										.addComponent(jLabelMaximumRunningTime)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jSpinnerMaximumRunningTime, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelSeconds2))
								.addComponent(jPanelResults, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap()));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelMinimumRunningTime)
								.addComponent(jSpinnerMinimumRunningTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelSeconds1)
								.addComponent(jLabelMaximumRunningTime)
								.addComponent(jSpinnerMaximumRunningTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelSeconds2)
								.addComponent(jButtonRunChecks))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jPanelResults, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));
	}

	private void jButtonRunChecksActionPerformed(ActionEvent evt) {
		runChecks(ttChecker);
	}

	private void jButtonEscludiStazioniSelezionateActionPerformed(ActionEvent evt) {
		Set<String> selectedStations = new LinkedHashSet<>();
		// The LinkedHashSet keeps the first-seen order and drops a station that several selected
		// rows share. For example, two rows with stations (A, B) and (B, C) give {A, B, C}.
		for (int selectedRow : jTableRTCheckResults.getSelectedRows()) {
			// Columns 1 and 3 hold the two stations of the run; both are excluded.
			selectedStations.add((String) resultTM.getValueAt(jTableRTCheckResults.convertRowIndexToModel(selectedRow), 1));
			selectedStations.add((String) resultTM.getValueAt(jTableRTCheckResults.convertRowIndexToModel(selectedRow), 3));
		}
		// The exclusion is passed on even when nothing is selected. The check runs again only when
		// at least one station was collected.
		ttChecker.excludeStations(selectedStations);
		if (!selectedStations.isEmpty())
			jButtonRunChecksActionPerformed(null);
	}

	private void jButtonEscludiTreniSelezionatiActionPerformed(ActionEvent evt) {
		Set<IDTreno> selectedTrains = getSelectedTrains();
		ttChecker.excludeTrains(selectedTrains);
		if (!selectedTrains.isEmpty())
			jButtonRunChecksActionPerformed(null);
	}

	/**
	 * Several selected rows of the same train give a single entry, in the order the rows are
	 * selected.
	 */
	private Set<IDTreno> getSelectedTrains() {
		Set<IDTreno> selectedTrains = new LinkedHashSet<>();
		for (int selectedRow : jTableRTCheckResults.getSelectedRows()) {
			selectedTrains.add(resultTM.getTrainAt(jTableRTCheckResults.convertRowIndexToModel(selectedRow)));
		}
		return selectedTrains;
	}

	@Override
	void runChecks(CheckData data) {
		// When the values fail controlloValori, the table and the results title keep the previous
		// run's results.
		if (!data.controlloValori()) {
			return;
		}
		// The limits are not checked against each other. With min 100 and max 50, every run is
		// listed: 70 s is below 100 and 200 s is above 50.
		List<EdgeCheckResult> results = cercaTempiFuoriLimite(data, (Integer) jSpinnerMinimumRunningTime.getValue(),
				(Integer) jSpinnerMaximumRunningTime.getValue());
		resultTM.setResults(results);
		((TitledBorder) jPanelResults.getBorder()).setTitle(MessageFormat.format(testi.getString("TimetableChecker.conflictsFoundSummary"), results.size()));
		TrenoOptionPane.showMessageDialog(RunningTimeCheckerPanel.this, MessageFormat.format(testi.getString("TimetableChecker.operationCompleted"), results.size()), JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * The runs whose planned running time is below minRunningTime or above maxRunningTime, both in
	 * seconds. Only runs with both stops among the chosen stations count, with a departure time at
	 * the first and an arrival time at the next, on an edge not excluded. Each train and run is
	 * listed once, on the first day it is met.
	 */
	List<EdgeCheckResult> cercaTempiFuoriLimite(CheckData data, int minRunningTime, int maxRunningTime) {
		List<EdgeCheckResult> results = new ArrayList<>();
		// Whether a result repeats is decided by EdgeCheckResult's equality. The list keeps the
		// order in which results are found.
		Set<EdgeCheckResult> addedResults = new HashSet<>();
		Set<String> excludedEdges = data.getExcludedEdges();
		Set<Integer> stations = data.getStations();
		Map<Integer, Set<IDTreno>> treniGiornata = data.getTreniGiornata();
		// The full paths are fetched once, for the union of the trains of all days. A train that
		// runs on several days is looked up only once.
		Map<IDTreno, List<DatiPercorsoLocalita>> trainPaths = data.getTrainPaths(treniGiornata.values().stream().flatMap(Set::stream).collect(Collectors.toSet()));

		for (Map.Entry<Integer, Set<IDTreno>> e : treniGiornata.entrySet()) {
			final int giorno = e.getKey();
			for (IDTreno idt : e.getValue()) {
				for (DatiPercorsoLocalita dpl : data.getPercorsoInIntervallo(idt, giorno)) {
					// Passage 1 is the first stop of the path, which has no previous stop to
					// measure from.
					if (dpl.passaggio <= 1) {
						continue;
					}
					// Passages are 1-based: the previous stop is at index passaggio - 2 of the full
					// path, which the interval path may not hold.
					DatiPercorsoLocalita dplPrec = trainPaths.get(idt).get(dpl.passaggio - 2);
					// Both stops must be among the chosen stations. A stop with no departure time,
					// or a next stop with no arrival time, is skipped, so a stop with no times
					// never counts as the start or end of a run.
					if (!stations.contains(dplPrec.idLocalita) || !stations.contains(dpl.idLocalita)
							|| dplPrec.oraPartenza == null || dpl.oraArrivo == null) {
						continue;
					}
					// The edge leaving the previous stop is matched by its description under the
					// checker's current code type, so the excluded names must be those
					// descriptions. The lookup runs only when some edge is excluded and the stop
					// has an edge.
					if (!excludedEdges.isEmpty() && dplPrec.datiPercorsoArco != null && excludedEdges.contains(
							io.getInfrastruttura().mapArchi().get(dplPrec.datiPercorsoArco.idArco).getDescrizione(data.getTipoCodice()))) {
						continue;
					}
					// Example: departure 36000 and arrival 36020 give 20 s, below the default
					// minimum of 30, so the run is flagged. Arrival 40000 gives 4000 s, above the
					// default 3600, so it is flagged too. A negative difference is always below
					// the minimum, since the minimum is at least 0.
					int runningTime = dpl.oraArrivo - dplPrec.oraPartenza;
					if (runningTime < minRunningTime || runningTime > maxRunningTime) {
						// Keyed on the departing stop, as the results table reads it.
						EdgeCheckResult result = new EdgeCheckResult(idt, dplPrec.passaggio, giorno);
						// add returns false when an equal result is already present, so the same
						// result is not listed twice.
						if (addedResults.add(result)) {
							results.add(result);
						}
					}
				}
			}
		}
		return results;
	}

	@Override
	void updateTypeName(IDatiTipoCodice tipoCodice) {
		// Only the model needs the new code type. Descriptions used for edge exclusion are read
		// from the checker on each run.
		resultTM.setTipoCodice(tipoCodice);
	}

	@Override
	void onClose() {
		// Writes the spinners back into the same map and keys that initialize reads, so the limits
		// are restored when the panel is next initialized.
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("RunningTimeCheckerPanel");
		valoriSalvati.put("minRunningTime", jSpinnerMinimumRunningTime.getValue());
		valoriSalvati.put("maxRunningTime", jSpinnerMaximumRunningTime.getValue());
	}
}
