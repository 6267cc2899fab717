/*
 * Edits the list of station load factors in the common timetable data through a sortable table
 * with save, add and delete buttons. Adding asks for a name and rejects blank or already used
 * ones. Deleting runs a chain of checks before removing anything. The selection must not cover the
 * whole list, the database is asked which scenarios use the records, and the open scenario's
 * localities and minimum TDS records are scanned. If any use is found, a warning names the uses
 * and scenarios and nothing is deleted. Window state is kept in the saved values under
 * "StationLoadFactor", loaded in the constructor and written back on closing.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.IDatiStationLoadFactor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

public class FStationLoadFactor extends TrenoFrame implements TimetableRefreshable {

	private TrenoBase tb;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private StationLoadFactorTableModel tm;

	// Variables declaration - do not modify
	private JButton jButtonAdd;
	private JButton jButtonDelete;
	private JButton jButtonSave;
	private JScrollPane jScrollPane1;
	private JTable jTableStationLoadFactor;
	// End of variables declaration

	public FStationLoadFactor(TrenoBase tb) {
		this.tb = tb;
		testi = tb.testi;
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		// Must be built before initComponents, which installs tm on the table. JTable rejects a
		// null model, so building the components first would fail.
		tm = new StationLoadFactorTableModel(interfacciaOrario.getDatiComuni().getStationLoadFactor(), testi);
		initComponents();
		aggiornaBottoneSalva(interfacciaOrario, jButtonSave);
		setTitle(testi.getString("StationLoadFactor.title"));
		jButtonSave.setText(testi.getString("StationLoadFactor.salva"));
		jButtonAdd.setText(testi.getString("StationLoadFactor.aggiungi"));
		jButtonDelete.setText(testi.getString("StationLoadFactor.elimina"));

		// With the sorter, view row indices can differ from model indices, which is why the delete
		// handler converts them.
		TableRowSorter<StationLoadFactorTableModel> trs = new TableRowSorter<StationLoadFactorTableModel>(tm);
		jTableStationLoadFactor.setRowSorter(trs);
		SalvataggiFrame.carica(this, this.tb.getValoriSalvatiCrossDatabase("StationLoadFactor"));

	}

	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jTableStationLoadFactor = new JTable();
		jButtonSave = new JButton();
		jButtonDelete = new JButton();
		jButtonAdd = new JButton();

		// Closing is routed through formWindowClosing so the interface is released and state saved
		// before dispose.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jTableStationLoadFactor.setModel(tm);

		jScrollPane1.setViewportView(jTableStationLoadFactor);

		jButtonSave.setText("save");
		jButtonSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonSaveActionPerformed(evt);
			}
		});

		jButtonDelete.setText("delete");
		jButtonDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonDeleteActionPerformed(evt);
			}
		});

		jButtonAdd.setText("add");
		jButtonAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonAddActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jButtonSave)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonAdd)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonDelete)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonSave)
					.addComponent(jButtonDelete)
					.addComponent(jButtonAdd))
				.addContainerGap())
		);

		pack();
	}

	private void formWindowClosing(WindowEvent evt) {
		// The state is saved into the same "StationLoadFactor" map that the constructor loaded
		// from.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		SalvataggiFrame.salva(this, tb.getValoriSalvatiCrossDatabase("StationLoadFactor"));
		dispose();
	}

	private void jButtonSaveActionPerformed(ActionEvent evt) {
		PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, FStationLoadFactor.this);
	}

	private void jButtonAddActionPerformed(ActionEvent evt) {
		// A cancelled dialog gives null and a whitespace-only name is rejected. The name is
		// otherwise checked and stored as typed, so surrounding spaces are kept.
		String desc = TrenoOptionPane.showInputDialog(testi.getString("StationLoadFactor.fornireNomeNuovo"));
		if (desc == null || desc.trim().isEmpty())
			return;
		
		if (!tm.isDescriptionAvailable(desc)) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("StationLoadFactor.nomeGiaEsistente"), testi.getString("StationLoadFactor.errore"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		interfacciaOrario.getDatiComuni().getStationLoadFactor().nuovoStationLoadFactor(desc);
		tm.fireTableDataChanged();
	}

	private void jButtonDeleteActionPerformed(ActionEvent evt) {
		List<IDatiStationLoadFactor> dslfToDelete = new ArrayList<IDatiStationLoadFactor>();
		// Each selected view row is converted to its model index and used to pick the element at
		// that position in the common list. This relies on model rows following the list order.
		for (int r : jTableStationLoadFactor.getSelectedRows()) {
			dslfToDelete.add(interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().get(jTableStationLoadFactor.convertRowIndexToModel(r)));
		}
		
		// With nothing selected, the table is only refreshed.
		if (dslfToDelete.isEmpty()) {
			tm.fireTableDataChanged();
			return;
		}
		// At least one entry must remain: with three entries and all three selected, the warning
		// is shown and nothing is deleted.
		if (dslfToDelete.size() == interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().size()) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("StationLoadFactor.eliminazioneDiTuttiVietata"), testi.getString("StationLoadFactor.errore"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Sorted into descending natural order of the entries, the order in which the loop at the
		// end deletes them; this needs the entries to be Comparable.
		Collections.sort(dslfToDelete, Collections.reverseOrder());

		// cerco se i dati della selezione sono usati in qualche scenario		
		DBConnector con = new DBConnector(tb.trenoMain.connection);
		// A null result means the query failed, so the generic error is shown.
		List<String> scenariosInUse = con.getScenariosUsingStationLoadFactor(dslfToDelete);
		if (scenariosInUse == null) {
			TrenoOptionPane.showMessageDialog(this, testi.getString("StationLoadFactor.erroreGenerico"), testi.getString("StationLoadFactor.errore"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// controllo se ci sono localita' o TDS minimi dello scenario aperto che usano il record
		
		boolean isUsatoDaStazioniScenarioCorrente = false;
		// Stops at the first locality that uses any selected entry, and adds the open scenario's
		// description to the list once if the database did not already report it.
		for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
			if (!dslfToDelete.contains(dl.getStationLoadFactor()))
				continue;
			if (!scenariosInUse.contains(tb.datiScenario.descrizione))
				scenariosInUse.add(tb.datiScenario.descrizione);
			isUsatoDaStazioniScenarioCorrente = true;
			break;
		}
		

		boolean isUsatoDaTdsMinimiScenarioCorrente = false;
		// Same check over the minimum TDS records of the open scenario.
		for (DatiTDSMinimo tds : interfacciaOrario.getPerditempi().getDatiTDSMinimi()) {
			if (!dslfToDelete.contains(tds.getStationLoadFactor()))
				continue;
			if (!scenariosInUse.contains(tb.datiScenario.descrizione))
				scenariosInUse.add(tb.datiScenario.descrizione);
			isUsatoDaTdsMinimiScenarioCorrente = true;
			break;
		}

		// se lo scenario corrente e' tra quelli che usano i dati, segnalo gli utilizzi e gli altri scenari se presenti
		if (scenariosInUse.contains(tb.datiScenario.descrizione)) {

			String strUtilizzi = "";
			if (isUsatoDaStazioniScenarioCorrente)
				strUtilizzi = testi.getString("StationLoadFactor.utilizzoStazioni");
			if (isUsatoDaTdsMinimiScenarioCorrente) {
				if (!strUtilizzi.isEmpty())
					strUtilizzi = strUtilizzi + ", ";
				strUtilizzi = strUtilizzi + testi.getString("StationLoadFactor.utilizzoTds");
			}
			
			// An empty usage text means the open scenario was reported only by the database, with
			// no local use found. The warning then depends on whether the timetable has unsaved
			// changes.
			if (strUtilizzi.isEmpty()) {
				if (interfacciaOrario.isOrarioModificato())
					TrenoOptionPane.showMessageDialog(this, testi.getString("StationLoadFactor.erroreInUsoSalvare"), testi.getString("StationLoadFactor.errore"),
							JOptionPane.WARNING_MESSAGE);
				else
					TrenoOptionPane.showMessageDialog(this, testi.getString("StationLoadFactor.erroreGenerico"), testi.getString("StationLoadFactor.errore"),
							JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			String altriScenari = "";
			// Other scenarios are sorted case-insensitively, the open one is skipped, and the rest
			// are joined with ", ". For example, with ["b", "Cur", "A"] and current "Cur", the
			// result is "A, b", formatted into the secondary message.
			if (scenariosInUse.size() > 1) {
				Collections.sort(scenariosInUse, String.CASE_INSENSITIVE_ORDER);
				for (String desc : scenariosInUse) {
					if (desc.equals(tb.datiScenario.descrizione))
						continue;
					if (!altriScenari.isEmpty())
						altriScenari = altriScenari + ", ";
					altriScenari = altriScenari + desc;
				}
				altriScenari = MessageFormat.format(testi.getString("StationLoadFactor.erroreInUsoSalvareInfraStazioniTdsScenariMultipli"), altriScenari);
			}

			// Argument {0} is the usage text and {1} is the other-scenarios text, or empty when
			// only the open scenario uses the entries.
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("StationLoadFactor.erroreInUsoSalvareInfraStazioniTds"), strUtilizzi, altriScenari), testi.getString("StationLoadFactor.errore"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// se sono usati da altri scenari
		if (!scenariosInUse.isEmpty()) {
			String strScenarios = null;
			for (String str : scenariosInUse) {
				if (strScenarios == null)
					strScenarios = "";
				else
					strScenarios = strScenarios + ", ";
				strScenarios = strScenarios + str;
			}
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("StationLoadFactor.erroreInUso"), strScenarios), testi.getString("StationLoadFactor.errore"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// posso cancellare
		for (IDatiStationLoadFactor dslf : dslfToDelete)
			interfacciaOrario.getDatiComuni().getStationLoadFactor().eliminaStationLoadFactor(dslf);
		
		tm.fireTableDataChanged();
	}

	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		// Only the save button is refreshed here; the table is redrawn only by the add and delete
		// handlers.
		aggiornaBottoneSalva(interfacciaOrario, jButtonSave);
	}

	@Override
	public void aggiornaBottoneSalva() {
		aggiornaBottoneSalva(interfacciaOrario, jButtonSave);
	}
}
