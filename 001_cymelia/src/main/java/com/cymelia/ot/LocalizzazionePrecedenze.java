/*
 * Window where the user types train numbers, one per line, and picks a code type. A button starts
 * a LocalizzazionePrecedenzeWorker on its own thread, and a second button saves the tracks edited
 * in the table. Results arrive in a LocalizzazionePrecedenzeTM shown in the table, whose track
 * column the user can edit. Window values are loaded under the "LocalizzazioneConflitti" key at
 * construction and written back on closing. Closing also releases the timetable interface obtained
 * for this frame.
 */
package com.cymelia.ot;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultRowSorter;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class LocalizzazionePrecedenze extends TrenoFrame implements TimetableRefreshable
{
	private ResourceBundle testi;
	
	/**
	 * Connector for the current scenario, passed both to the table model and to every worker.
	 */
	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Code type names shown in the combo box mapped to their ids; the selected name is turned back
	 * into an id when a search starts.
	 */
	private Map<String, Integer> mapNomiTipoCodice;
	private int idTipoCodice;
	
	private ParserLog log;
	private LocalizzazionePrecedenzeTM localizzazionePrecedenzeTM;
	
	private JButton jButtonGo;
	private JButton jButtonSalva;
	private JComboBox jComboBoxTipiCodice;
	private JLabel jLabel1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JSeparator jSeparator1;
	private JTable jTableConflitti;
	private JTextArea jTextAreaTreni;

	/**
	 * Builds only the widgets and icon; no text bundle, connector, timetable interface or table
	 * model is set up here.
	 */
	public LocalizzazionePrecedenze() {
		initComponents();
		setIconImage(TrenoMain.trenoNaming.getWindowIcon());
	}
	
	public LocalizzazionePrecedenze(TrenoBase tb)
	{
		try {
		// The program exits when the text bundle is missing or its "VersioneProgramma" differs
		// from the running version.
		testi = ResourceBundle.getBundle("com.cymelia.ot.testi",TrenoMain.lingua	);
		if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		}
		catch (MissingResourceException e) {System.exit(0);}
		
		// Saved values share the "LocalizzazioneConflitti" key. The map is created on first use so
		// the read below and the save on closing always find it.
		if(TrenoMain.defaultData.salvataggi.get("LocalizzazioneConflitti") == null)
			TrenoMain.defaultData.salvataggi.put("LocalizzazioneConflitti", new HashMap<String, Object>());
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("LocalizzazioneConflitti");

		// One connector per window, bound to the main connection and the current scenario id.
		this.con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		// The frame is passed as owner and releases the interface again when it closes.
		this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		// Created before initComponents because initComponents installs this model on the table.
		localizzazionePrecedenzeTM = new LocalizzazionePrecedenzeTM(con, interfacciaOrario);
		
		initComponents();
		
		// Loaded after initComponents so the saved values have widgets to apply to.
		SalvataggiFrame.carica(this, valoriSalvati);
		
		// The saved code type is read through its string form and defaults to 0 when absent.
		int tipoCodiceSelezionato = valoriSalvati.get("TipoCodice") != null? Integer.parseInt(valoriSalvati.get("TipoCodice").toString()) : 0;
		mapNomiTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice();
		// Adds every code type name and selects the one whose id matches the saved value. If none
		// matches, the combo keeps its default selection, the first name added.
		Iterator<Map.Entry<String,Integer>> iter = mapNomiTipoCodice.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry<String,Integer> esi = iter.next();
			jComboBoxTipiCodice.addItem(esi.getKey());
			if (esi.getValue().intValue() == tipoCodiceSelezionato) jComboBoxTipiCodice.setSelectedItem(esi.getKey());
		}
		
		// The sorter created here is cast to DefaultRowSorter so both train-number columns sort
		// with ComparatoreNumeroTreno; if the cast fails, the default ordering stays.
		jTableConflitti.setAutoCreateRowSorter(true);
		try
		{
			DefaultRowSorter<LocalizzazionePrecedenzeTM, Object> drs = (DefaultRowSorter<LocalizzazionePrecedenzeTM, Object>)jTableConflitti.getRowSorter();
			drs.setComparator(0, new ComparatoreNumeroTreno<String>());
			drs.setComparator(1, new ComparatoreNumeroTreno<String>());
		}catch (ClassCastException e) {}
		
		new ExcelAdapter(jTableConflitti);
		
	}
	
	/**
	 * Creates the widgets and lays them out: the text area, the code type row and the buttons on
	 * the left, a vertical separator, then the result table, which takes the extra width and
	 * height.
	 */
	private void initComponents()
	{
		jComboBoxTipiCodice = new JComboBox<String>();
		jLabel1 = new JLabel();
		jScrollPane1 = new JScrollPane();
		jTextAreaTreni = new JTextArea();
		jSeparator1 = new JSeparator();
		jScrollPane2 = new JScrollPane();
		jTableConflitti = new JTable();
		jButtonGo = new JButton();
		jButtonSalva = new JButton();

		// The window is disposed on close, and the listener below saves its values before that
		// happens.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jLabel1.setText("jLabel1");

		jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

		jTextAreaTreni.setColumns(20);
		jTextAreaTreni.setRows(5);
		jScrollPane1.setViewportView(jTextAreaTreni);

		jSeparator1.setOrientation(SwingConstants.VERTICAL);

		jScrollPane2.setBorder(BorderFactory.createEtchedBorder());

		// Uses the model created in the constructor; with the no-argument constructor the field is
		// still null at this point.
		jTableConflitti.setModel(localizzazionePrecedenzeTM);
		jScrollPane2.setViewportView(jTableConflitti);

		jButtonGo.setText("Cerc");
		jButtonGo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonGoActionPerformed(evt);
			}
		});

		jButtonSalva.setText("S");
		jButtonSalva.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonSalvaActionPerformed(evt);
			}
		});

		
		
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 274, GroupLayout.PREFERRED_SIZE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 183, GroupLayout.PREFERRED_SIZE))
										.addGroup(layout.createSequentialGroup()
												.addComponent(jButtonGo, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jButtonSalva, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 605, Short.MAX_VALUE)
												.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
								.addComponent(jSeparator1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(jLabel1)
												.addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGap(18, 18, 18)
												.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 363, Short.MAX_VALUE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
														.addComponent(jButtonGo)
														.addComponent(jButtonSalva))))
														.addContainerGap())
				);

		pack();
	}

	/**
	 * Reads the chosen code type, opens a fresh log window and starts a worker thread so the
	 * search does not block the window. Newlines become commas to match the worker's split, e.g.
	 * "1234\n5678" becomes "1234,5678".
	 */
	private void jButtonGoActionPerformed(ActionEvent evt) {
		idTipoCodice = mapNomiTipoCodice.get(jComboBoxTipiCodice.getSelectedItem().toString());
		
		log = new ParserLog();
		log.setVisible(true);
		String stringaTreni = jTextAreaTreni.getText().replaceAll("\n", ",");
		LocalizzazionePrecedenzeWorker lpw = new LocalizzazionePrecedenzeWorker(stringaTreni, con, log, idTipoCodice, localizzazionePrecedenzeTM, interfacciaOrario, getLocalita(idTipoCodice));
		lpw.start();
	}

	/**
	 * Every locality of the scenario, keyed by id, with its type and its description in the code
	 * type with the given id.
	 */
	private Map<Integer, DatiLocalitaFileSimulazione> getLocalita(int idTipoCodice) {
		// Stays empty when no code type has the given id, and then no locality counts for the
		// worker.
		Map<Integer, DatiLocalitaFileSimulazione> ret = new HashMap<>();
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
			if (dtc.getID() != idTipoCodice)
				continue;
			for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
				DatiLocalitaFileSimulazione dlfs = new DatiLocalitaFileSimulazione();
				dlfs.idLocalita = dl.getID();
				dlfs.tipoLocalita = dl.getTipo();
				dlfs.descrizione = dl.getDescrizione(dtc);
				ret.put(dl.getID(), dlfs);
			}
		}
		return ret;
	}

	private void jButtonSalvaActionPerformed(ActionEvent evt) {
		// Applies the edited tracks kept by the table model.
		localizzazionePrecedenzeTM.salva();
	}

	/**
	 * Saves the window values into the map the constructor made sure exists, then releases the
	 * timetable interface and disposes the window.
	 */
	private void formWindowClosing(WindowEvent evt) {
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("LocalizzazioneConflitti");
		SalvataggiFrame.salva(this, valoriSalvati);

		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
		
	}

	/**
	 * Refreshes of timetable data are ignored, so the table keeps the rows of the last search.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	/**
	 * Does nothing in this window.
	 */
	@Override
	public void aggiornaBottoneSalva() {
	}

}
