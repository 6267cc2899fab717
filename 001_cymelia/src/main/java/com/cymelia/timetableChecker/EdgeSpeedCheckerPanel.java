/*
 * Flags train runs whose average speed between two consecutive stops falls outside a user-set
 * range, and lists them in a sortable table. runChecks goes through every train of every day
 * supplied by CheckData and pairs each stop with the one before it. It keeps pairs whose stations
 * are both in the checked set and whose times fall on the same day, then turns edge length over
 * elapsed time into km/h. The table model, the spinners and the shared check data drive buttons
 * that copy edge descriptions to the clipboard, or exclude stations or trains and rerun the check.
 * initialize must run after construction and before any button or check, because it creates the
 * table model; onClose saves the spinner values that initialize reads back.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Built in two steps: the constructor lays out the widgets, then initialize binds them to the
 * timetable, texts and check data, which it passes on to CheckerPanel.
 */
public class EdgeSpeedCheckerPanel extends CheckerPanel {

	/**
	 * Null until initialize runs. A row sorter is installed, so table selection indices reach this
	 * model's rows only through convertRowIndexToModel.
	 */
	private EdgeSpeedCheckResultsTableModel resultTM;
	private JButton jButtonCopyEdges;
	private JButton jButtonEscludiStazioniSelezionate;
	private JButton jButtonEscludiTreniSelezionati;
	private JButton jButtonRunChecks;
	private JLabel jLabelKph1;
	private JLabel jLabelKph2;
	private JLabel jLabelMaximumSpeed;
	private JLabel jLabelMinimumSpeed;
	private JPanel jPanelResults;
	private JScrollPane jScrollPane1;
	private JSpinner jSpinnerMaximumSpeed;
	private JSpinner jSpinnerMinimumSpeed;
	private JTable jTableSpeedCheckResults;

	/**
	 * Creates new form EdgeSpeedCheckerPanel
	 */
	public EdgeSpeedCheckerPanel() {
		initComponents();
	}
	
	@Override
	void initialize(InterfacciaOrario io, TrenoBase tb, ResourceBundle testi, CheckData ttChecker) {
		// Hands the shared objects to CheckerPanel before the table model and texts are built from
		// them.
		super.initialize(io, tb, testi, ttChecker);
		
		// TABELLA
		resultTM = new EdgeSpeedCheckResultsTableModel(io, testi, ttChecker.getTipoCodice());
		// Replaces the placeholder model set in initComponents.
		jTableSpeedCheckResults.setModel(resultTM);
		// Float and Double columns get DecimalFormatRenderer; other columns keep the table's
		// default renderer.
		for (int c = 0; c < resultTM.getColumnCount(); c++) {
			if (resultTM.getColumnClass(c) == Float.class || resultTM.getColumnClass(c) == Double.class) {
				jTableSpeedCheckResults.getColumnModel().getColumn(c).setCellRenderer(new DecimalFormatRenderer());
			}
		}
		// With sorting on, view row indices differ from model indices, which is why every handler
		// converts selected rows before reading resultTM.
		TableRowSorter<EdgeSpeedCheckResultsTableModel> trs = new TableRowSorter<>(resultTM);
		jTableSpeedCheckResults.setRowSorter(trs);
		jTableSpeedCheckResults.setCellSelectionEnabled(true);
		jLabelMinimumSpeed.setText(testi.getString("EdgeSpeedCheckerPanel.minimumSpeed"));
		jLabelMaximumSpeed.setText(testi.getString("EdgeSpeedCheckerPanel.maximumSpeed"));
		
		// tasto
		jButtonRunChecks.setText(testi.getString("CheckDataPanel.runChecks"));
		jButtonCopyEdges.setText(testi.getString("TreeParserPanel.copiaArchiSuClipboard"));
		jButtonEscludiStazioniSelezionate.setText(testi.getString("TreeParserPanel.escludiCoppiaDiStazioniSelezionate"));
		jButtonEscludiTreniSelezionati.setText(testi.getString("TreeParserPanel.escludiTreniSelezionati"));
		((TitledBorder) jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
		
		// salvataggio
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("EdgeSpeedCheckerPanel");
		// The defaults 0 and 300 match the spinner models. The cast needs the stored value to be a
		// Float, which onClose supplies because both spinner models hold Float values.
		jSpinnerMinimumSpeed.setValue((Float) valoriSalvati.getOrDefault("minSpeed", 0f));
		jSpinnerMaximumSpeed.setValue((Float) valoriSalvati.getOrDefault("maxSpeed", 300f));
		
		// riga selezionata
		ListSelectionModel selectionModel = jTableSpeedCheckResults.getSelectionModel();
		// Fires on each selection change, adjusting events included, and publishes the set of
		// trains on the selected rows; an empty selection publishes an empty set.
		selectionModel.addListSelectionListener((ListSelectionEvent e) -> {
			tb.trenoMain.callEvent(SelezioneTrenoEvent.class, getSelectedTrains());
		});
	}
	
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		jLabelMinimumSpeed = new JLabel();
		jSpinnerMinimumSpeed = new JSpinner();
		jLabelKph1 = new JLabel();
		jLabelMaximumSpeed = new JLabel();
		jSpinnerMaximumSpeed = new JSpinner();
		jLabelKph2 = new JLabel();
		jButtonRunChecks = new JButton();
		jPanelResults = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTableSpeedCheckResults = new RXTable();
		jButtonCopyEdges = new JButton();
		jButtonEscludiStazioniSelezionate = new JButton();
		jButtonEscludiTreniSelezionati = new JButton();

		jLabelMinimumSpeed.setText("min speed");

		// Float model with minimum 0, no upper bound and step 1. runChecks and onClose rely on
		// getValue returning a Float.
		jSpinnerMinimumSpeed.setModel(new SpinnerNumberModel(Float.valueOf(0.0F), Float.valueOf(0.0F), null, Float.valueOf(1.0F)));

		jLabelKph1.setText("[kph]");

		jLabelMaximumSpeed.setText("max speed");

		jSpinnerMaximumSpeed.setModel(new SpinnerNumberModel(Float.valueOf(300.0F), Float.valueOf(0.0F), null, Float.valueOf(1.0F)));

		jLabelKph2.setText("[kph]");

		jButtonRunChecks.setText("run checks");
		jButtonRunChecks.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonRunChecksActionPerformed(evt);
			}
		});

		jPanelResults.setBorder(BorderFactory.createTitledBorder("results"));

		// Placeholder only; initialize swaps in the results model.
		jTableSpeedCheckResults.setModel(new DefaultTableModel(new Object [][] { {null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null} }, new String [] {"Title 1", "Title 2", "Title 3", "Title 4"}));
		jScrollPane1.setViewportView(jTableSpeedCheckResults);

		jButtonCopyEdges.setText("copy edges");
		jButtonCopyEdges.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCopyEdgesActionPerformed(evt);
			}
		});

		jButtonEscludiStazioniSelezionate.setText("exclude selected stations");
		jButtonEscludiStazioniSelezionate.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonEscludiStazioniSelezionateActionPerformed(evt);
			}
		});

		jButtonEscludiTreniSelezionati.setText("exclude selected trains");
		jButtonEscludiTreniSelezionati.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonEscludiTreniSelezionatiActionPerformed(evt);
			}
		});

		// Buttons sit in one row under the scrolling table, and the stretching gap after the copy
		// button keeps the two exclude buttons to the right.
		GroupLayout jPanelResultsLayout = new GroupLayout(jPanelResults);
		jPanelResults.setLayout(jPanelResultsLayout);
		jPanelResultsLayout.setHorizontalGroup(
				jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelResultsLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jButtonCopyEdges)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonEscludiTreniSelezionati)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonEscludiStazioniSelezionate)
						.addContainerGap())
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 531, Short.MAX_VALUE)
				);
		jPanelResultsLayout.setVerticalGroup(
				jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelResultsLayout.createSequentialGroup()
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonCopyEdges)
								.addComponent(jButtonEscludiStazioniSelezionate)
								.addComponent(jButtonEscludiTreniSelezionati))
						.addContainerGap())
				);

		// The run button and the speed fields form a top row above the results panel, which takes
		// all remaining space.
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
										.addComponent(jLabelMinimumSpeed)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jSpinnerMinimumSpeed, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelKph1)
										.addGap(18, 18, 18)
										.addComponent(jLabelMaximumSpeed)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jSpinnerMaximumSpeed, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelKph2))
								.addComponent(jPanelResults, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelMinimumSpeed)
								.addComponent(jSpinnerMinimumSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelKph1)
								.addComponent(jLabelMaximumSpeed)
								.addComponent(jSpinnerMaximumSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelKph2)
								.addComponent(jButtonRunChecks))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jPanelResults, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap())
				);
	}// </editor-fold>

	private void jButtonRunChecksActionPerformed(ActionEvent evt) {
		// Rechecks against the shared ttChecker, the same object the exclude handlers update.
		runChecks(ttChecker);
	}

	private void jButtonCopyEdgesActionPerformed(ActionEvent evt) {
		// The TreeSet sorts the descriptions and collapses rows that share an edge, so several
		// trains on one edge copy a single line.
		Set<String> descriptions = new TreeSet<>();
		List<EdgeCheckResult> results = resultTM.getResults();
		int[] selectedRows = jTableSpeedCheckResults.getSelectedRows();
		// With no rows selected, every result is copied.
		if (selectedRows.length <= 0) {
			for (EdgeCheckResult res : results) {
				List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(res.getIdTreno());
				// daPassaggio is the 1-based position of the departure stop, so index daPassaggio
				// - 1 gives that stop's entry, whose edge is the same one runChecks measured.
				String description = io.getInfrastruttura().mapArchi().get(percorso.get(res.getDaPassaggio() - 1).datiPercorsoArco.idArco).getDescrizione(ttChecker.getTipoCodice());
				descriptions.add(description);
			}
		} else {
			for (int i = 0; i < selectedRows.length; i++) {
				// Selected view rows are mapped to model rows because the sorter may have
				// reordered them.
				EdgeCheckResult res = resultTM.getResults().get(jTableSpeedCheckResults.convertRowIndexToModel(selectedRows[i]));
				List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(res.getIdTreno());
				String description = io.getInfrastruttura().mapArchi().get(percorso.get(res.getDaPassaggio() - 1).datiPercorsoArco.idArco).getDescrizione(ttChecker.getTipoCodice());
				descriptions.add(description);
			}
		}
		StringBuilder sb = new StringBuilder();
		// Each description is followed by a line separator, the last one included.
		for (String stationDesc : descriptions) {
			boolean isFirst = true;
			if (!isFirst) {
				sb.append(System.lineSeparator());
			}
			sb.append(stationDesc);
			isFirst = false;
			sb.append(System.lineSeparator());
		}
		StringSelection stringSelection = new StringSelection(sb.toString());
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The selection is also passed as the clipboard owner.
		clipboard.setContents(stringSelection, stringSelection);
	}

	private void jButtonEscludiStazioniSelezionateActionPerformed(ActionEvent evt) {
		Set<String> selectedStations = new LinkedHashSet<>();
		int[] selectedRows = jTableSpeedCheckResults.getSelectedRows();
		for (int selectedRow : selectedRows) {
			// Both model columns 1 and 3 of each selected row are collected; the LinkedHashSet
			// drops repeats and keeps selection order.
			selectedStations.add((String) resultTM.getValueAt(jTableSpeedCheckResults.convertRowIndexToModel(selectedRow), 1));
			selectedStations.add((String) resultTM.getValueAt(jTableSpeedCheckResults.convertRowIndexToModel(selectedRow), 3));
		}
		ttChecker.excludeStations(selectedStations);
		// Reruns only when something was selected, so an empty selection neither recomputes nor
		// shows the completion dialog.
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
	 * Collects the train of each selected row, once per train even when it fills several rows, in
	 * selection order. Returns an empty set when nothing is selected.
	 */
	private Set<IDTreno> getSelectedTrains() {
		Set<IDTreno> selectedTrains = new LinkedHashSet<>();
		int[] selectedRows = jTableSpeedCheckResults.getSelectedRows();
		for (int selectedRow : selectedRows) {
			selectedTrains.add(resultTM.getTrainAt(jTableSpeedCheckResults.convertRowIndexToModel(selectedRow)));
		}
		return selectedTrains;
	}

	@Override
	void runChecks(CheckData data) {
		// When CheckData rejects its values, the method returns at once and the table and title
		// stay unchanged.
		if (!data.controlloValori()) {
			return;
		}
		List<EdgeCheckResult> results = new ArrayList<>();
		// Mirrors results for fast membership tests, so results keep the order they were found in
		// while equal results are dropped.
		Set<EdgeCheckResult> addedResults = new HashSet<>();
		float minSpeed = ((Float) jSpinnerMinimumSpeed.getValue());
		float maxSpeed = ((Float) jSpinnerMaximumSpeed.getValue());
		
		Set<String> excludedEdges = data.getExcludedEdges();
		Set<Integer> stations = data.getStations();
		Map<Integer, Set<IDTreno>> treniGiornata = data.getTreniGiornata();
		// Paths are fetched once for the union of all days' trains, so a train running on several
		// days is looked up once.
		Map<IDTreno, List<DatiPercorsoLocalita>> trainPaths = data.getTrainPaths(treniGiornata.values().stream().flatMap(m -> m.stream()).collect(Collectors.toSet()));
		
		((TitledBorder) jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
		
		for (Map.Entry<Integer, Set<IDTreno>> e : treniGiornata.entrySet()) {
			final int giorno = e.getKey();
			
			for (IDTreno idt : e.getValue()) {
				// Stops to check come from ttChecker's per-day path, while the preceding stop is
				// read by position from the full path in trainPaths.
				List<DatiPercorsoLocalita> percorso = ttChecker.getPercorsoInIntervallo(idt, giorno);
				for (DatiPercorsoLocalita dpl : percorso) {
					
					// passaggio is 1-based, so the first stop has no predecessor and the previous
					// stop sits at index passaggio - 2. For example, stop 5 pairs with list index
					// 3, which is stop 4.
					if (dpl.passaggio > 1) {
						DatiPercorsoLocalita dplPrec = trainPaths.get(idt).get(dpl.passaggio - 2);
						boolean isPreviousInSimArea = stations.contains(dplPrec.idLocalita);
						boolean isCurrentInSimArea = stations.contains(dpl.idLocalita);
						
						// A leg counts only when both ends are in the checked station set and
						// there is a departure time at the previous stop and an arrival time here;
						// stops missing either time are skipped.
						if (isPreviousInSimArea && isCurrentInSimArea && (dplPrec.oraPartenza != null) && (dpl.oraArrivo != null)) {
							// 86400 = seconds in a day
							int dplDay = dpl.oraArrivo / 86400;
							int dplPrecDay = dplPrec.oraPartenza / 86400;
							String previousStation = io.getInfrastruttura().mapArchi()
									.get(dplPrec.datiPercorsoArco.idArco)
									.getDescrizione(ttChecker.getTipoCodice());
							// Null when this stop has no edge data; the previous stop's edge is
							// dereferenced without a check.
							String currentStation = dpl.datiPercorsoArco == null? null :
									io.getInfrastruttura().mapArchi()
									.get(dpl.datiPercorsoArco.idArco)
									.getDescrizione(ttChecker.getTipoCodice());
							
							// Legs crossing midnight are skipped: a departure at 86000 s (day 0)
							// and an arrival at 86500 s (day 1) fall on different days. A leg is
							// also skipped when the edge description of either stop is in the
							// excluded set.
							if ((dplDay == dplPrecDay) && !excludedEdges.contains(previousStation) && !excludedEdges.contains(currentStation)) {
								float edgeLength = io.getInfrastruttura().mapArchi().get(dplPrec.datiPercorsoArco.idArco).lunghezza;
								float time = (float) dpl.oraArrivo - dplPrec.oraPartenza;
								// The factor 3.6 turns metres per second into km/h, matching the
								// kph spinners: 10000 over 300 s gives 36000 / 300 = 120. With
								// float division, a zero time gives Infinity for a positive
								// length, which exceeds any maximum, while 0/0 gives NaN, which
								// fails both comparisons and is never flagged.
								float speed = (3.6f * edgeLength) / time;
								
								// The bounds are exclusive, so a speed exactly at the minimum or
								// maximum passes. An arrival before departure gives a negative
								// speed, which is below any minimum the spinner allows.
								if ((speed < minSpeed) || (speed > maxSpeed)) {
									// Recorded against the departure stop's passaggio and the day;
									// the copy handler uses that passaggio to find the edge.
									EdgeCheckResult result = new EdgeCheckResult(idt, dplPrec.passaggio, giorno);
									if (!addedResults.contains(result)) {
										results.add(result);
										addedResults.add(result);
									}
								}
							}
						}
					}
					
				}
			}
		}
		
		// The table is replaced only after the full scan. The title then shows the count, and a
		// dialog reports it.
		resultTM.setResults(results);
		((TitledBorder) jPanelResults.getBorder()).setTitle(MessageFormat.format(testi.getString("TimetableChecker.conflictsFoundSummary"), results.size()));
		TrenoOptionPane.showMessageDialog(EdgeSpeedCheckerPanel.this, MessageFormat.format(testi.getString("TimetableChecker.operationCompleted"), results.size()), JOptionPane.QUESTION_MESSAGE);
	}

	@Override
	void updateTypeName(IDatiTipoCodice tipoCodice) {
		// Only the table model receives the new type; the stored results are kept as they are.
		resultTM.setTipoCodice(tipoCodice);
	}

	@Override
	void onClose() {
		// Writes under the same key that initialize reads, so the spinners reopen with the last
		// values.
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("EdgeSpeedCheckerPanel");
		valoriSalvati.put("minSpeed", jSpinnerMinimumSpeed.getValue());
		valoriSalvati.put("maxSpeed", jSpinnerMaximumSpeed.getValue());
	}

}
