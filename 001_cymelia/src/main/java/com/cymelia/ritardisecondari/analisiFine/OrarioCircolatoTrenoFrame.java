/*
 * Shows one train's run on one operating day (giornata) in a sortable table window, one row per
 * point of its route. A double-click on a row opens a detail window on that stop's secondary
 * delays. Both constructors end in initialize, which needs the resource bundle, the timetable
 * interface and the data; the shorter constructor first fetches the records for this single train
 * through DBConnector. Column widths and window parameters are read from the cross-database saved
 * values, under the class's simple name, when the window opens. They are written back there when
 * it closes, and closing also releases the timetable interface taken from
 * InterfacciaOrarioFactory.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

public class OrarioCircolatoTrenoFrame extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

	private InterfacciaOrario io = null;
	private OrarioTrenoCircolatoTableModel tm;
	private final TrenoBase tb;
	private final IDTreno idTreno;
	private final int giornata;
	private final IDatiTipoCodice tipoCodice;
	
	public OrarioCircolatoTrenoFrame(TrenoBase tb, IDatiTipoCodice tipoCodice, IDTreno idTreno, int giornata, List<CircolatoFineRecordGrezzo> dati) {
		this.tb=tb;
		this.idTreno=idTreno;
		this.giornata=giornata;
		this.tipoCodice=tipoCodice;
		initialize(tb, tipoCodice, idTreno, giornata, dati);
	}
	
	public OrarioCircolatoTrenoFrame(TrenoBase tb, IDatiTipoCodice tipoCodice, IDTreno idTreno, int giornata) {
		this.tb=tb;
		this.idTreno=idTreno;
		this.giornata=giornata;
		this.tipoCodice=tipoCodice;
		DBConnector dbConn=new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		// The interface is acquired here because the query needs it, and initialize then skips its
		// own acquisition because io is no longer null.
		this.io=InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		List<IDTreno> idtList=new ArrayList<IDTreno>();
		idtList.add(idTreno);
		// get(idTreno) yields null when the query returned nothing for this train, and the model
		// then shows zero rows.
		initialize(tb, tipoCodice, idTreno, giornata, dbConn.getCircolatoFineGrezzo(io, idtList, giornata).get(idTreno));
	}
	
	private final void initialize(TrenoBase tb, IDatiTipoCodice tipoCodice, IDTreno idTreno, int giornata, List<CircolatoFineRecordGrezzo> dati) {
		//Testo
		ResourceBundle testi=null;
		// The whole application exits if the bundle is missing or if its VersioneProgramma entry
		// differs from the running program's version, so the bundle and the code must be updated
		// together.
		try {
			testi=ResourceBundle.getBundle("com.cymelia.ritardisecondari.analisiFine.testi", TrenoMain.lingua);
			if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch(MissingResourceException e) {
			System.exit(0);
		}
		// Only the first constructor reaches here with io null, so each frame acquires one
		// interface, and formWindowClosing releases it.
		if(this.io==null) {
			this.io=InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		}
		tm=new OrarioTrenoCircolatoTableModel(this.io, testi, tipoCodice, idTreno, giornata, dati);
		this.initComponents();

		//renderers
		OrarioCircolatoTrenoCellRenderer renderer=new OrarioCircolatoTrenoCellRenderer(tm);
		// It is registered for Object, so it covers the String columns, while the Integer columns
		// still resolve to JTable's built-in Number renderer.
		this.jTableOrarioTrenoCircolato.setDefaultRenderer(Object.class, renderer);

		//Setta le larghezze delle colonne
		Map<Integer, Integer> larghezzaColonne=(Map<Integer, Integer>)tb.getValoriSalvatiCrossDatabase(OrarioCircolatoTrenoFrame.class.getSimpleName()).get("larghezzaColonne");
		if(larghezzaColonne!=null) {
			for(Map.Entry<Integer, Integer> e: larghezzaColonne.entrySet()) {
				jTableOrarioTrenoCircolato.getColumnModel().getColumn(e.getKey()).setPreferredWidth(e.getValue());
			}
		}

		//sorter per la tabella
		TableRowSorter<OrarioTrenoCircolatoTableModel> rowSorter=new TableRowSorter<OrarioTrenoCircolatoTableModel>(tm);
		// Sorting makes view rows and model rows differ, which is why the click handler converts
		// the row index.
		jTableOrarioTrenoCircolato.setRowSorter(rowSorter);

		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
		// The title pattern receives the train number and the calendar date of the giornata,
		// formatted as dd/MM/yyyy.
		this.setTitle(MessageFormat.format(testi.getString("OrarioCircolatoTrenoFrame.titolo"), io.getTreni().getNumeroTreno(idTreno), sdf.format(tb.datiScenario.dataDaGiornata(giornata))));

		//carica i parametri della finestra e le sue dimensioni
		SalvataggiFrame.carica(this, tb.getValoriSalvatiCrossDatabase(OrarioCircolatoTrenoFrame.class.getSimpleName()));

	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		jScrollPane1 = new JScrollPane();
		jTableOrarioTrenoCircolato = new JTable();

		// The frame closes only through formWindowClosing, which saves its state and disposes the
		// frame itself.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jTableOrarioTrenoCircolato.setModel(this.tm);
		jTableOrarioTrenoCircolato.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jTableOrarioTrenoCircolatoMouseClicked(evt);
			}
		});
		jScrollPane1.setViewportView(jTableOrarioTrenoCircolato);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addContainerGap()
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 580, Short.MAX_VALUE)
			.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addContainerGap()
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE)
			.addContainerGap())
		);

		pack();
	}

	private void formWindowClosing(WindowEvent evt) {

		//salva i parametri della finestra
		SalvataggiFrame.salva(this, tb.getValoriSalvatiCrossDatabase(OrarioCircolatoTrenoFrame.class.getSimpleName()));

		//salva la larghezza delle colonne
		Map<Integer, Integer> larghezzaColonne=new HashMap<Integer, Integer>();
		// A width is recorded for every model column, keyed by its index, for the restore loop in
		// initialize.
		for(int c=0; c<tm.getColumnCount(); c++) {

			larghezzaColonne.put(c, jTableOrarioTrenoCircolato.getColumnModel().getColumn(c).getWidth());
		}
		tb.getValoriSalvatiCrossDatabase(OrarioCircolatoTrenoFrame.class.getSimpleName()).put("larghezzaColonne", larghezzaColonne);

		// Pairs with the getInterfacciaOrario call made for this frame in a constructor or in
		// initialize.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}

	private void jTableOrarioTrenoCircolatoMouseClicked(MouseEvent evt) {
		// Only double-clicks or more do anything; single clicks are ignored.
		if(evt.getClickCount()>1) {
			int row = jTableOrarioTrenoCircolato.rowAtPoint(evt.getPoint());
			if(row==-1) {
				return;
			}
			//la tabella puo' essere ordinata: serve l'indice del modello
			row = jTableOrarioTrenoCircolato.convertRowIndexToModel(row);
			CircolatoFineRecordGrezzo cfrg=tm.getDatiARiga(row);
			// Rows outside the recorded run, and rows whose arrival and departure secondary totals
			// sum to zero, have nothing to analyse.
			if(cfrg==null || cfrg.getTotaleRitardoSecondarioArrivo()+cfrg.getTotaleRitardoSecondarioPartenza()==0) {
				return;
			}
			List<RitardoSecondario> rsList=new ArrayList<RitardoSecondario>();
			rsList.addAll(cfrg.getRitardiSecondariArrivo());
			rsList.addAll(cfrg.getRitardiSecondariPartenza());
			// Arrival and departure delays are merged into one list, ordered by
			// RitardoSecondario's natural order.
			Collections.sort(rsList);
			// row+1 turns the model row back into the 1-based passage number that the model uses.
			AnalisiRitardiSecondariPassaggioTrenoFrame frameAnalisi=new AnalisiRitardiSecondariPassaggioTrenoFrame(tb, idTreno, giornata, row+1, tipoCodice, rsList);
			frameAnalisi.setVisible(true);
		}
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	@Override
	public void print() {
	}

	@Override
	public void save() {
	}

	@Override
	public void close() {
	}


	private JScrollPane jScrollPane1;
	private JTable jTableOrarioTrenoCircolato;

}
