/*
 * Runs the unbalanced-connection check and shows its results. For each day, it walks every train's
 * route within the checked interval and keeps the points at stations in the checked set, skipping
 * excluded edges. It gathers the connections at those points, then compares, part by part, the
 * composition arriving with the composition departing. Mismatches fill the table model. Buttons
 * let the user exclude the selected stations or trains and re-run the check, or copy train numbers
 * to the clipboard. Row selections are sent out as train-selection events. initialize must run
 * before any check, because it creates the table model that runChecks and updateTypeName use.
 */
package com.cymelia.timetableChecker;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class UnbalancedConnectionsCheckerPanel extends CheckerPanel {
	private static final MyTimeFormat TIME_FORMAT = new MyTimeFormat("HH:mm:ss");
	/**
	 * Stays null until initialize runs, and is replaced nowhere else.
	 */
	private UnbalancedConnectionsCheckResultsTableModel resultTM;
	private JButton jButtonCopyTrains;
	private JButton jButtonEscludiStazioniSelezionate;
	private JButton jButtonEscludiTreniSelezionati;
	private JButton jButtonRunChecks;
	private JPanel jPanelResults;
	private JScrollPane jScrollPane1;
	private JTable jTableRTCheckResults;
	
	public UnbalancedConnectionsCheckerPanel() {
		initComponents();
	}

	@Override
	void initialize(InterfacciaOrario io, TrenoBase tb, ResourceBundle testi, CheckData ttChecker) {
		super.initialize(io, tb, testi, ttChecker);
		
		// Replaces the placeholder model set up in initComponents with the real model, starting
		// from the checker's current code type.
		resultTM = new UnbalancedConnectionsCheckResultsTableModel(io, testi, ttChecker.getTipoCodice());
		jTableRTCheckResults.setModel(resultTM);

		for(int c=0; c < resultTM.getColumnCount(); c++) {
			if (resultTM.getColumnClass(c) == Float.class || resultTM.getColumnClass(c)  == Double.class)
				jTableRTCheckResults.getColumnModel().getColumn(c).setCellRenderer(new DecimalFormatRenderer());
		}

		// With sorting on, view rows and model rows differ, which is why every lookup below goes
		// through convertRowIndexToModel.
		TableRowSorter<UnbalancedConnectionsCheckResultsTableModel> trs = new TableRowSorter<>(resultTM);
		jTableRTCheckResults.setRowSorter(trs);
		jTableRTCheckResults.setCellSelectionEnabled(true);
		
		jButtonCopyTrains.setText(testi.getString("TreeParserPanel.copiaTreniSuClipboard"));
		jButtonRunChecks.setText(testi.getString("CheckDataPanel.runChecks"));
		jButtonEscludiStazioniSelezionate.setText(testi.getString("TreeParserPanel.escludiStazioniSelezionate"));
		jButtonEscludiTreniSelezionati.setText(testi.getString("TreeParserPanel.escludiTreniSelezionati"));
		((TitledBorder)jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
		
		// Every change of row selection sends the combined set of trains of all selected rows to
		// the rest of the application.
		ListSelectionModel selectionModel = jTableRTCheckResults.getSelectionModel();
		selectionModel.addListSelectionListener((ListSelectionEvent e) -> {
			tb.trenoMain.callEvent(SelezioneTrenoEvent.class, getSelectedTrains());
		});
	}
	
	private void initComponents() {
		jButtonRunChecks = new JButton();
		jPanelResults = new JPanel();
		jScrollPane1 = new JScrollPane();
		// RXTable stands in for a plain JTable, and the rest of the panel only uses the JTable API
		// on it.
		jTableRTCheckResults = new RXTable();
		jButtonCopyTrains = new JButton();
		jButtonEscludiStazioniSelezionate = new JButton();
		jButtonEscludiTreniSelezionati = new JButton();

		// Placeholder labels, replaced with bundle texts in initialize.
		jButtonRunChecks.setText("run checks");
		jButtonRunChecks.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonRunChecksActionPerformed(evt);
			}
		});

		jPanelResults.setBorder(BorderFactory.createTitledBorder("res"));

		jScrollPane1.setBorder(null);

		// Four-by-four placeholder content that is shown only until initialize sets the results
		// model.
		jTableRTCheckResults.setModel(new DefaultTableModel(
			new Object[][] {
				{null, null, null, null},
				{null, null, null, null},
				{null, null, null, null},
				{null, null, null, null}
			},
			new String[] {
				"Title 1", "Title 2", "Title 3", "Title 4"
			}
		));
		jScrollPane1.setViewportView(jTableRTCheckResults);

		jButtonCopyTrains.setText("copy trains");
		jButtonCopyTrains.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonCopyTrainsActionPerformed(evt);
			}
		});

		jButtonEscludiStazioniSelezionate.setText("exclude selected stations");
		jButtonEscludiStazioniSelezionate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonEscludiStazioniSelezionateActionPerformed(evt);
			}
		});

		jButtonEscludiTreniSelezionati.setText("exclude selected trains");
		jButtonEscludiTreniSelezionati.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonEscludiTreniSelezionatiActionPerformed(evt);
			}
		});

		// The results panel puts the table over a single row of buttons: copy on the left, then a
		// stretchable gap that pushes the two exclude buttons to the right.
		GroupLayout jPanelResultsLayout = new GroupLayout(jPanelResults);
		jPanelResults.setLayout(jPanelResultsLayout);
		jPanelResultsLayout.setHorizontalGroup(
			jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1)
			.addGroup(jPanelResultsLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jButtonCopyTrains)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 70, Short.MAX_VALUE)
				.addComponent(jButtonEscludiTreniSelezionati)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jButtonEscludiStazioniSelezionate)
				.addContainerGap())
		);
		jPanelResultsLayout.setVerticalGroup(
			jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelResultsLayout.createSequentialGroup()
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanelResultsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonCopyTrains)
					.addComponent(jButtonEscludiStazioniSelezionate)
					.addComponent(jButtonEscludiTreniSelezionati))
				.addContainerGap())
		);

		// The run button sits on top, and the results panel takes all remaining width and height.
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jButtonRunChecks)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(jPanelResults, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jButtonRunChecks)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelResults, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);
	}

	private void jButtonRunChecksActionPerformed(ActionEvent evt) {
		runChecks(ttChecker);
	}

	/**
	 * Stations are collected by the description shown in column 1, which is written in the current
	 * code type. The linked set keeps one entry per station when several selected rows share it.
	 */
	private void jButtonEscludiStazioniSelezionateActionPerformed(ActionEvent evt) {
		Set<String> selectedStations = new LinkedHashSet<>();
		int[] selectedRows = jTableRTCheckResults.getSelectedRows();
		for(int selectedRow: selectedRows)
			selectedStations.add(((String)resultTM.getValueAt(jTableRTCheckResults.convertRowIndexToModel(selectedRow), 1)));
		
		// Called even when nothing is selected, but the check is only re-run when at least one
		// station was picked.
		ttChecker.excludeStations(selectedStations);
		if (!selectedStations.isEmpty())
			jButtonRunChecksActionPerformed(null);
	}

	private void jButtonEscludiTreniSelezionatiActionPerformed(ActionEvent evt) {
		// Uses the same train union as the selection event, so all trains of each selected
		// connection are excluded together.
		Set<IDTreno> selectedTrains = getSelectedTrains();
		ttChecker.excludeTrains(selectedTrains);
		if (!selectedTrains.isEmpty())
			jButtonRunChecksActionPerformed(null);
	}

	/**
	 * With no selection, every row is copied. Otherwise only the selected rows are copied.
	 */
	private void jButtonCopyTrainsActionPerformed(ActionEvent evt) {
		// The sorted set drops repeated cell texts and orders them as strings. For example, cells
		// "99" and "101, 102" come out as "101, 102" and then "99".
		Set<String> numbers = new TreeSet<>();
		int rows = resultTM.getRowCount();
		int[] selectedRows = jTableRTCheckResults.getSelectedRows();
		
		if (selectedRows.length <= 0) {
			for(int i=0; i < rows; i++) 
				numbers.add(((String)resultTM.getValueAt(jTableRTCheckResults.convertRowIndexToModel(i), 0)));
		} else {
			for(int i=0; i < selectedRows.length; i++)
				numbers.add(((String)resultTM.getValueAt(jTableRTCheckResults.convertRowIndexToModel(selectedRows[i]), 0)));
		}
		
		StringBuilder sb = new StringBuilder();
        for (String stationDesc : numbers) {
			boolean isFirst = true;
            if (!isFirst)
				sb.append(System.lineSeparator());
            sb.append(stationDesc);
            isFirst = false;
			// Each collected entry ends with a line separator, so the clipboard text ends with one
			// as well.
			sb.append(System.lineSeparator());
        }
		
		StringSelection stringSelection = new StringSelection(sb.toString());
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The selection object also serves as the clipboard owner.
		clipboard.setContents(stringSelection, stringSelection);
	}
	
	/**
	 * Keeps trains in the order they first appear across the selected rows, and gives an empty set
	 * when no row is selected.
	 */
	private Set<IDTreno> getSelectedTrains() {
		Set<IDTreno> selectedTrains = new LinkedHashSet<>();
		int[] selectedRows = jTableRTCheckResults.getSelectedRows();

		for (int selectedRow: selectedRows)
			selectedTrains.addAll(resultTM.getTrainAt(jTableRTCheckResults.convertRowIndexToModel(selectedRow)));
		return selectedTrains;
	}

	@Override
	void runChecks(CheckData data) {
		if (!data.controlloValori())
			return;
		
		Set<String> excludedEdges = data.getExcludedEdges();
		
		Set<Integer> stations = data.getStations();
		Map<Integer, Set<IDTreno>> treniGiornata = data.getTreniGiornata();
		// Called once with every train of every day merged into one set, before the loop over
		// days.
		data.getTrainPaths(treniGiornata.values().stream()
				.flatMap(m -> m.stream())
				.collect(Collectors.toSet()));
		
		List<UnbalancedConnectionCheckResult> results = new ArrayList<>();
		((TitledBorder)jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
		// The set is created once, outside the day loop, and cleared at the start of each day.
		// This set also removes duplicate connections reached from several trains.
		Set<DatiTrenoCorrispondente> connections = new HashSet<>();
		
		for (Map.Entry<Integer, Set<IDTreno>> e: treniGiornata.entrySet()) {
			// The map key is the day. It selects each train's route interval and is stored with
			// each result to prefix the times.
			int giorno = e.getKey();
			connections.clear();
			
			for (IDTreno idt: e.getValue()) {
				List<DatiPercorsoLocalita> percorso = ttChecker.getPercorsoInIntervallo(idt, giorno);
				
				for (DatiPercorsoLocalita dpl: percorso) {
					// Only route points at stations in the checked set can contribute connections.
					boolean isCurrentInSimArea = stations.contains(dpl.idLocalita);
					
					if (!isCurrentInSimArea) 
						continue;
					
					// The edge is matched by its description in the current code type, so the
					// excluded edges must use that same text form.
					String edge = dpl.datiPercorsoArco == null ? null : (io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).getDescrizione(ttChecker.getTipoCodice()));
					if (excludedEdges.contains(edge))
						continue;
					
					// Gives the connection this train takes part in at this passage, or null when
					// there is none at that point.
					DatiTrenoCorrispondente connection = io.getManovre().getGiroTreni(idt, dpl.passaggio);

					if (connection != null) 
						connections.add(connection);
				}
			}
			
			// Each distinct connection of the day is checked once. The row order follows the hash
			// set, and the user can re-sort it in the table.
			for (DatiTrenoCorrispondente connection: connections) {
				UnbalancedConnectionCheckResult check = controllaConnection(connection, giorno);
				if (check != null)
					results.add(check);
			}
		}
	
		resultTM.setResults(results);
		((TitledBorder)jPanelResults.getBorder()).setTitle(MessageFormat.format(testi.getString("TimetableChecker.conflictsFoundSummary"), results.size()));
		// The completion dialog repeats the number of unbalanced connections found.
		TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("TimetableChecker.operationCompleted"), results.size()), 3);
	}

	
	// A connection is unbalanced when the composition parts arriving differ from those departing.
	private UnbalancedConnectionCheckResult controllaConnection(DatiTrenoCorrispondente connection, int giorno) {
		// Arriving composition parts are counted in a multiset, so the same part appearing twice
		// counts twice.
		Multiset<IDatiParteComposizione> composizioneArrivo = HashMultiset.create();
		
		for (TrenoPassaggioCorrispondenza tpc: connection.idTreniInArrivo) {
			// The arriving composition is read at passage minus one, and the departing one, below,
			// at the passage itself.
			IDatiCambioComposizioneTreno composizioneInArrivo = io.getTreni().getComposizioneTreno(tpc.getIDTreno(), tpc.getPassaggio() - 1);
			List<IDatiParteComposizione> partiComposizione = composizioneInArrivo.getComposizioneModel() == null ? null : composizioneInArrivo.getComposizioneModel().getPartiComposizione();
			
			// If any train has no composition model or no composition parts, the whole connection
			// is skipped instead of being reported as unbalanced.
			if (partiComposizione == null || partiComposizione.isEmpty())
				return null;
			
			composizioneArrivo.addAll(composizioneInArrivo.getComposizioneModel().getPartiComposizione());
		}
		
		Multiset<IDatiParteComposizione> composizioneOut = HashMultiset.create();
		
		for (TrenoPassaggioCorrispondenza tpc: connection.idTreniInPartenza) {
			IDatiCambioComposizioneTreno composizioneInPartenza = io.getTreni().getComposizioneTreno(tpc.getIDTreno(), tpc.getPassaggio());
			List<IDatiParteComposizione> partiComposizione = composizioneInPartenza.getComposizioneModel() == null ? null : composizioneInPartenza.getComposizioneModel().getPartiComposizione();
			
			if (partiComposizione == null || partiComposizione.isEmpty())
				return null;
			composizioneOut.addAll(composizioneInPartenza.getComposizioneModel().getPartiComposizione());
		}
		
		// The two multisets match only when each part occurs the same number of times on both
		// sides, with parts compared through their equals and hashCode. For example, arriving
		// parts A and B against a departing A alone gives a result, while A plus A on both sides
		// does not. A connection with no arriving and no departing trains compares two empty
		// multisets and is not reported.
		if (!composizioneArrivo.equals(composizioneOut)) {
			return new UnbalancedConnectionCheckResult(connection, giorno);
		}
		
		return null;
	}
	
	/**
	 * Holds no resources, so closing needs no cleanup.
	 */
	@Override
	void onClose() { }

	@Override
	void updateTypeName(IDatiTipoCodice tipoCodice) {
		resultTM.setTipoCodice(tipoCodice);
	}
}
