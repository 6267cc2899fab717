/*
 * Shows, in its own window, the secondary delays that other trains caused to one passage of a
 * train on a given day, and remembers the window state and column widths between openings. The
 * constructor obtains a timetable interface registered to this frame and loads the localized
 * texts. It then builds an AnalisiRitardiSecondariTableModel over the given delays and attaches a
 * sorter and a date renderer. On closing, formWindowClosing stores the current column widths and
 * frame state under the "AnalisiRitardiPassaggioTrenoFrame" key of the cross-database saved
 * values, releases the timetable interface and disposes the window.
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
import com.cymelia.ritardisecondari.DateRenderer;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

public class AnalisiRitardiSecondariPassaggioTrenoFrame extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow
{
	private final TrenoBase					 tb;
	private final InterfacciaOrario			 io;
	private AnalisiRitardiSecondariTableModel	 tm;
	private JScrollPane						 jScrollPane1;
	private JTable							 jTableRitardiSecondari;

	/**
	 * Crea una nuova finestra
	 */
	public AnalisiRitardiSecondariPassaggioTrenoFrame(TrenoBase tb, IDTreno idTrenoRiceventeRitardo, int giornataTrenoRiceventeRitardo, int passaggioTrenoRiceventeRitardo, IDatiTipoCodice tipoCodice, List<RitardoSecondario> ritardiSecondari)
	{
		this.tb = tb;
		// The interface is tied to this frame and is released in formWindowClosing with the same
		// frame as key.
		io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		// Recuperiamo la lingua dei messaggi
		ResourceBundle testi = null;
		// The process ends if the texts bundle is missing or its VersioneProgramma entry differs
		// from TrenoMain.versioneProgramma, so testi is set past this block.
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
		// The model must exist before initComponents, which installs it on the table.
		tm = new AnalisiRitardiSecondariTableModel(tb, io, testi, ritardiSecondari);
		initComponents();
		// Column 1 holds the causing train's departure date and is the only column whose model
		// class is Date.
		jTableRitardiSecondari.getColumnModel().getColumn(1).setCellRenderer(new DateRenderer());
		// The sorter uses the model's column classes, so the date column sorts by date rather than
		// as text.
		final TableRowSorter<AnalisiRitardiSecondariTableModel> rowSorter = new TableRowSorter<>(tm);
		jTableRitardiSecondari.setRowSorter(rowSorter);
		// larghezza delle colonne
		final Map<Integer, Integer> larghezzaColonne = (Map<Integer, Integer>) tb.getValoriSalvatiCrossDatabase("AnalisiRitardiPassaggioTrenoFrame").get("larghezzaColonne");
		// Keys are model column indices saved on close; there is no entry on the first opening,
		// and the table then keeps its layout defaults.
		if (larghezzaColonne != null)
			for (final Map.Entry<Integer, Integer> e : larghezzaColonne.entrySet())
				jTableRitardiSecondari.getColumnModel().getColumn(e.getKey()).setPreferredWidth(e.getValue());

		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// Passage numbers are 1-based while the route list is 0-based, so passage 3 reads route
		// element 2 to name the location; the date comes from the scenario's day index.
		setTitle(MessageFormat.format(testi.getString("AnalisiRitardiPassaggioTrenoFrame.titolo"), io.getTreni().getNumeroTreno(idTrenoRiceventeRitardo), sdf.format(tb.datiScenario.dataDaGiornata(giornataTrenoRiceventeRitardo)), "" + passaggioTrenoRiceventeRitardo, io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(idTrenoRiceventeRitardo).get(passaggioTrenoRiceventeRitardo - 1).idLocalita).getDescrizione(tipoCodice)));
		// Restores the frame state saved on the previous close, after the title and columns are
		// set.
		SalvataggiFrame.carica(this, tb.getValoriSalvatiCrossDatabase("AnalisiRitardiPassaggioTrenoFrame"));
	}

	@SuppressWarnings("unchecked")
	private void initComponents()
	{

		jScrollPane1 = new JScrollPane();
		jTableRitardiSecondari = new JTable();

		// Closing is handled by formWindowClosing, which saves the widths and releases the
		// timetable interface before dispose.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});

		jTableRitardiSecondari.setModel(tm);
		jScrollPane1.setViewportView(jTableRitardiSecondari);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE).addContainerGap()));

		pack();
	}

	/**
	 * Saves actual widths (getWidth), which the constructor reapplies as preferred widths; a
	 * column dragged to 150 pixels reopens at 150. State is stored before the interface is
	 * released and the window disposed.
	 */
	private void formWindowClosing(WindowEvent evt)
	{
		// memorizza larghezza colonne
		final Map<Integer, Integer> larghezzaColonne = new HashMap<>();
		for (int c = 0; c < tm.getColumnCount(); c++)
			larghezzaColonne.put(c, jTableRitardiSecondari.getColumnModel().getColumn(c).getWidth());
		tb.getValoriSalvatiCrossDatabase("AnalisiRitardiPassaggioTrenoFrame").put("larghezzaColonne", larghezzaColonne);
		SalvataggiFrame.salva(this, tb.getValoriSalvatiCrossDatabase("AnalisiRitardiPassaggioTrenoFrame"));
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList)
	{
	}

	@Override
	public void aggiornaBottoneSalva()
	{
	}

	@Override
	public void print()
	{
	}

	@Override
	public void save()
	{
	}

	@Override
	public void close()
	{
	}

}
