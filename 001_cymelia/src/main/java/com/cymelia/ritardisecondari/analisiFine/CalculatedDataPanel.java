/*
 * Panel listing, one row per train, the trains whose fine-grained run data is already computed for
 * a day, with a button to delete the selected ones and a double-click that opens a train's run
 * timetable. initialize must run before any other method: it loads the texts, creates the
 * CircolatoFineTableModel with a sorter and sets the code type. caricaDati then receives the raw
 * records per train and the day, builds summary rows and keeps both for deletion and detail
 * windows. After a deletion the parent is told which trains remain.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class CalculatedDataPanel extends JPanel
{
	private AnalisiRitardiSecondariFine parent;
	private TrenoBase					tb;
	private CircolatoFineTableModel		tm;
	private ResourceBundle				testi;
	/**
	 * Null and -1 until caricaDati supplies the records and day used by deletion and double-click.
	 */
	private Map<IDTreno, List<CircolatoFineRecordGrezzo>> mapTreni	= null;
	private int										  giornata	= -1;

	/**
	 * Crea un nuovo pannello
	 */
	public CalculatedDataPanel()
	{
		initComponents();
	}

	void initialize(InterfacciaOrario io, TrenoBase tb, IDatiTipoCodice tipoCodice, AnalisiRitardiSecondariFine parent)
	{
		this.parent = parent;
		this.tb = tb;
		// Recuperiamo la lingua dei messaggi
		try
		{
			testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.analisiFine.testi", TrenoMain.lingua);
			//se la versione è già stata aggiornata non fare nulla, altrimenti esci
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}
		// Builds the table model, so initialize must precede caricaDati, aggiornaTipoCodice and
		// getTreni.
		tm = new CircolatoFineTableModel(true, io, testi);
		tm.aggiornaTipoCodice(tipoCodice);
		// Rebuilds the components created by the constructor; the table and button used from here
		// on are these new ones, so the label, model and sorter are set after this call.
		initComponents();
		jButtonDeleteSelected.setText(testi.getString("CalculatedDataPanel.deleteSelected"));
		jTableCalculatedData.setModel(tm);
		final TableRowSorter<CircolatoFineTableModel> rowSorter = new TableRowSorter<>(tm);
		jTableCalculatedData.setRowSorter(rowSorter);
	}

	void caricaDati(Map<IDTreno, List<CircolatoFineRecordGrezzo>> mapTreni, int giornata)
	{
		this.mapTreni = mapTreni;
		this.giornata = giornata;
		// The map and day are kept because the summary rows alone do not hold the per-record data
		// needed by the detail window and the deletion.
		tm.setData(getRigheTrenoCircolato(), giornata);
	}

	/**
	 * Crea la lista di righe treno per riempire la tabella
	 */
	private List<RigaTrenoCircolato> getRigheTrenoCircolato()
	{
		final List<RigaTrenoCircolato> rtcList = new ArrayList<>();
		for (final IDTreno idt : mapTreni.keySet())
		{
			final List<CircolatoFineRecordGrezzo> listCircolato = mapTreni.get(idt);
			// Secondary delay totals add arrival and departure over all of a train's records;
			// records of (10, 5) and (0, 20) give 35.
			int totRitSec = 0;
			for (final CircolatoFineRecordGrezzo cfrg : listCircolato)
				totRitSec += cfrg.getTotaleRitardoSecondarioArrivo() + cfrg.getTotaleRitardoSecondarioPartenza();
			// Each train's list must hold at least one record in route order: the first gives the
			// starting passage and departure time, the last the final passage and arrival time,
			// and the size the record count.
			rtcList.add(new RigaTrenoCircolato(idt, listCircolato.get(0).getPassaggio(), listCircolato.get(listCircolato.size() - 1).getPassaggio(), listCircolato.get(0).getOraPartenza(), listCircolato.get(listCircolato.size() - 1).getOraArrivo(), listCircolato.size(), totRitSec));
		}
		// Row order comes from RigaTrenoCircolato's natural ordering.
		Collections.sort(rtcList);
		return rtcList;
	}

	@SuppressWarnings("unchecked")
	private void initComponents()
	{

		jScrollPane1 = new JScrollPane();
		jTableCalculatedData = new JTable();
		jButtonDeleteSelected = new JButton();

		jTableCalculatedData.setModel(new DefaultTableModel(new Object[][] {}, new String[]
		{}));
		jTableCalculatedData.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jTableCalculatedData.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				jTableCalculatedDataMouseClicked(evt);
			}
		});
		jScrollPane1.setViewportView(jTableCalculatedData);

		jButtonDeleteSelected.setText("jButton1");
		jButtonDeleteSelected.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				jButtonDeleteSelectedActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(jButtonDeleteSelected).addGap(0, 0, Short.MAX_VALUE))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jButtonDeleteSelected).addContainerGap()));
	}

	private void jButtonDeleteSelectedActionPerformed(ActionEvent evt)
	{
		// Proceeds only when the confirmation dialog returns 11.
		if (TrenoOptionPane.showConfirmDialog(this, testi.getString("CalculatedDataPanel.confirmDeleteSelected"), testi.getString("CalculatedDataPanel.confirm"), 10) == 11)
		{
			final DBConnector dbConn = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
			final List<IDTreno> treniSelezionati = new ArrayList<>();
			// Selected rows are view indices and are converted to model indices because the sorter
			// may reorder rows.
			for (final int row : jTableCalculatedData.getSelectedRows())
				treniSelezionati.add(tm.getIDTrenoAtRow(jTableCalculatedData.convertRowIndexToModel(row)));
			// Deletes from the database first, then removes the same trains from the table, then
			// hands the parent the trains still listed.
			dbConn.eliminaCircolatoFine(treniSelezionati, giornata);
			tm.rimuoviTreni(treniSelezionati);
			parent.aggiornaDatiNonCalcolati(tm.getListaTreni());
		}
	}

	private void jTableCalculatedDataMouseClicked(MouseEvent evt)
	{
		// Single clicks are ignored; rowAtPoint returns -1 when the click falls below the last
		// row.
		if (evt.getClickCount() < 2)
			return;
		final int row = jTableCalculatedData.rowAtPoint(evt.getPoint());
		if (row == -1)
			return;
		final IDTreno idt = tm.getIDTrenoAtRow(jTableCalculatedData.convertRowIndexToModel(row));
		// Opens a detail window for that train's raw records of the loaded day.
		final OrarioCircolatoTrenoFrame octf = new OrarioCircolatoTrenoFrame(tb, parent.getTipoCodice(), idt, giornata, mapTreni.get(idt));
		octf.setVisible(true);
	}

	private JButton		  jButtonDeleteSelected;
	private JScrollPane	 jScrollPane1;
	private JTable		  jTableCalculatedData;

	void aggiornaTipoCodice(IDatiTipoCodice tipoCodice)
	{
		tm.aggiornaTipoCodice(tipoCodice);
	}

	Collection<IDTreno> getTreni()
	{
		// Trains currently shown, reflecting any deletions made from this panel.
		return tm.getListaTreni();
	}
}
