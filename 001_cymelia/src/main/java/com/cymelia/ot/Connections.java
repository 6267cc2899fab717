/*
 * Builds the search form and restores its last settings from the frame's saved-values map. On Go
 * it passes these to a LocalizzazioneConnectionsWorker together with the results table model: the
 * train list, the cut, the same-category flag, the code type id, the live map of the priorities
 * table and the localities of the chosen area. The saved-values map is written back on every
 * search and on closing. The timetable interface taken from InterfacciaOrarioFactory in the
 * constructor is released when the window closes. The table models and the area model are built
 * before initComponents, because the area combo box and both tables are created from them.
 */
package com.cymelia.ot;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.DefaultRowSorter;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Window that takes a list of train numbers and shows the connections that
 * LocalizzazioneConnectionsWorker finds between them at the localities of the chosen simulation
 * area (the whole infrastructure without an area): a train that reaches a locality from another
 * arc and continues on the same arc as an earlier one. Reports later than the cut (seconds) are
 * dropped, and so are those where the first train's category priority is higher than the
 * second's (or equal, unless same category connections are kept).
 */
public class Connections extends TrenoFrame implements TimetableRefreshable
{
	private ResourceBundle testi;

	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;
	private Map<String, Object> valoriSalvati;
	private Map<String, Integer> mapNomiTipoCodice;

	private LocalizzazioneConnectionsTM localizzazioneConnectionsTM;
	private PrioritaCategorieTM prioritaCategorieTM;
	private AreaSimulazioneComboBoxModel areaSimulazioneModel;

	private JComboBox<String> jComboBoxTipiCodice;
	private JComboBox<?> jComboBoxAreaSimulazione;
	private JTextArea jTextAreaTreni;
	private JSpinner jSpinnerTaglioCode;
	private JCheckBox jCheckBoxStessaCategoria;
	private JTable jTablePriorita;
	private JTable jTableConnections;
	private JButton jButtonGo;

	public Connections(TrenoBase tb)
	{
		try {
			testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
			// The program ends when the bundle is missing or its VersioneProgramma differs from
			// the running one.
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		}
		catch (MissingResourceException e) {System.exit(0);}

		// Settings kept under the "Connections" key, read here and written by salvaValori.
		valoriSalvati = tb.getValoriSalvati("Connections");
		this.con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

		// Needs the interface obtained just above; the same goes for PrioritaCategorieTM, whose
		// constructor reads the categories from interfacciaOrario.
		localizzazioneConnectionsTM = new LocalizzazioneConnectionsTM(con, interfacciaOrario);
		// Saved map from category id to priority; when it is absent, every category starts at 0.
		Map<Integer, Integer> prioritaSalvate = (Map<Integer, Integer>) valoriSalvati.getOrDefault("PrioritaCategorie", new HashMap<Integer, Integer>());
		prioritaCategorieTM = new PrioritaCategorieTM(prioritaSalvate);
		List<AreaSimulazione> aree = new ArrayList<>(con.mapAreeSimulazione().values());
		// Sorted by AreaSimulazione's natural order: description ignoring case, with areas without
		// a description last.
		java.util.Collections.sort(aree);
		areaSimulazioneModel = AreaSimulazioneComboBoxModel.creaNuovo(aree, testi.getString("Connections.nessunaArea"));

		initComponents();
		setTitle(testi.getString("Connections.titolo"));

		mapNomiTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice();
		// Defaults to 0 when nothing is saved. If no type has the wanted id, the loop selects
		// nothing and the combo box keeps its first added item, which DefaultComboBoxModel selects
		// automatically.
		int tipoCodiceSelezionato = valoriSalvati.get("TipoCodice") != null ? (Integer) valoriSalvati.get("TipoCodice") : 0;
		for (Map.Entry<String, Integer> esi : mapNomiTipoCodice.entrySet()) {
			jComboBoxTipiCodice.addItem(esi.getKey());
			if (esi.getValue().intValue() == tipoCodiceSelezionato) jComboBoxTipiCodice.setSelectedItem(esi.getKey());
		}
		// The default item is set first, so a saved area id, when present, replaces it.
		areaSimulazioneModel.setDefaultItem();
		if (valoriSalvati.get("AreaSimulazione") != null)
			areaSimulazioneModel.setSelectedItemId((Integer) valoriSalvati.get("AreaSimulazione"));
		jTextAreaTreni.setText((String) valoriSalvati.getOrDefault("Treni", ""));
		jSpinnerTaglioCode.setValue(valoriSalvati.getOrDefault("TaglioCode", 600));
		// Boolean.TRUE.equals turns a missing value into false.
		jCheckBoxStessaCategoria.setSelected(Boolean.TRUE.equals(valoriSalvati.get("StessaCategoria")));

		// The auto-created sorter is a TableRowSorter, which extends DefaultRowSorter; the cast
		// only serves to install ComparatoreNumeroTreno on the first two columns. If the cast
		// fails, the columns keep the default comparators.
		jTableConnections.setAutoCreateRowSorter(true);
		try
		{
			DefaultRowSorter<LocalizzazioneConnectionsTM, Object> drs = (DefaultRowSorter<LocalizzazioneConnectionsTM, Object>) jTableConnections.getRowSorter();
			drs.setComparator(0, new ComparatoreNumeroTreno<String>());
			drs.setComparator(1, new ComparatoreNumeroTreno<String>());
		} catch (ClassCastException e) {}
		new ExcelAdapter(jTableConnections);

		// Paired with SalvataggiFrame.salva in formWindowClosing, which receives the same map.
		SalvataggiFrame.carica(this, valoriSalvati);
	}

	private void initComponents()
	{
		// Closing is left to the window listener, so that settings are saved and the timetable
		// interface is released before dispose.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jComboBoxTipiCodice = new JComboBox<>();
		jComboBoxAreaSimulazione = new JComboBox<>(areaSimulazioneModel);
		jTextAreaTreni = new JTextArea(8, 25);
		// Initial value 600, range 0 to 86400 (one day in seconds), steps of 30.
		jSpinnerTaglioCode = new JSpinner(new SpinnerNumberModel(600, 0, 86400, 30));
		jCheckBoxStessaCategoria = new JCheckBox(testi.getString("Connections.stessaCategoria"));
		jTablePriorita = new JTable(prioritaCategorieTM);
		jTableConnections = new JTable(localizzazioneConnectionsTM);
		jButtonGo = new JButton(testi.getString("Connections.cerca"));
		jButtonGo.addActionListener(this::jButtonGoActionPerformed);

		JPanel jPanelDati = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// All calls share one GridBagConstraints, so each row resets the fields it needs. Rows 0
		// to 3 hold a label in column 0 and a field in column 1 (row 3 has no label). Row 4 holds
		// a label spanning two columns. Rows 5 and 6 hold the train text and the priority table,
		// which take the extra height through weighty 1. Row 7 holds the unstretched button.
		aggiungi(jPanelDati, gbc, 0, new JLabel(testi.getString("Connections.tipoCodice")), jComboBoxTipiCodice);
		aggiungi(jPanelDati, gbc, 1, new JLabel(testi.getString("Connections.areaSimulazione")), jComboBoxAreaSimulazione);
		aggiungi(jPanelDati, gbc, 2, new JLabel(testi.getString("Connections.taglioCode")), jSpinnerTaglioCode);
		aggiungi(jPanelDati, gbc, 3, null, jCheckBoxStessaCategoria);
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.gridwidth = 2;
		jPanelDati.add(new JLabel(testi.getString("Connections.treni")), gbc);
		gbc.gridy = 5;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		jPanelDati.add(new JScrollPane(jTextAreaTreni), gbc);
		gbc.gridy = 6;
		jPanelDati.add(new JScrollPane(jTablePriorita), gbc);
		gbc.gridy = 7;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		jPanelDati.add(jButtonGo, gbc);

		JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPanelDati, new JScrollPane(jTableConnections));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jSplitPane, BorderLayout.CENTER);
		pack();
	}

	private static void aggiungi(JPanel p, GridBagConstraints gbc, int riga, JLabel etichetta, java.awt.Component c)
	{
		// Sets gridwidth back to 1, because a caller may have left it at 2.
		gbc.gridy = riga;
		gbc.gridwidth = 1;
		if (etichetta != null) {
			gbc.gridx = 0;
			p.add(etichetta, gbc);
		}
		gbc.gridx = 1;
		p.add(c, gbc);
	}

	/**
	 * The localities searched, keyed by id, with their description in the chosen code type.
	 */
	private Map<Integer, DatiLocalitaFileSimulazione> getLocalitaArea(IDatiTipoCodice tipoCodice)
	{
		// With no area selected, every locality of the infrastructure is used. Ids of the area
		// that are missing from the infrastructure are skipped. For example, an area holding {5,
		// 9}, where only 5 is in mapLocalita, gives a one-entry map.
		Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
		AreaSimulazione area = areaSimulazioneModel.getSelectedObject();
		Collection<Integer> ids = area == null ? mapLocalita.keySet() : area.localitaComprese;
		Map<Integer, DatiLocalitaFileSimulazione> ret = new HashMap<>();
		for (int idLocalita : ids) {
			DatiLocalita dl = mapLocalita.get(idLocalita);
			if (dl == null)
				continue;
			DatiLocalitaFileSimulazione dlfs = new DatiLocalitaFileSimulazione();
			dlfs.idLocalita = idLocalita;
			dlfs.tipoLocalita = dl.getTipo();
			dlfs.descrizione = dl.getDescrizione(tipoCodice);
			ret.put(idLocalita, dlfs);
		}
		return ret;
	}

	private void jButtonGoActionPerformed(ActionEvent evt)
	{
		// Turns the displayed name back into its id.
		int idTipoCodice = mapNomiTipoCodice.get(jComboBoxTipiCodice.getSelectedItem().toString());
		IDatiTipoCodice tipoCodice = null;
		// Keeps the last type with that id; if none matches, tipoCodice stays null and is passed
		// on as null to getLocalitaArea.
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
			if (dtc.getID() == idTipoCodice)
				tipoCodice = dtc;
		}
		// Saving before the search keeps the settings of this run even if the window is never
		// closed normally.
		salvaValori();

		ParserLog log = new ParserLog();
		log.setVisible(true);
		// Both one train per line and comma-separated input end up as one comma list;
		// "101\n102,103" becomes "101,102,103". Only "\n" is replaced, so any "\r" stays in the
		// text.
		String stringaTreni = jTextAreaTreni.getText().replaceAll("\n", ",");
		// getPriorita returns the table model's own map, not a copy, so the worker sees any later
		// edit made in the priorities table.
		LocalizzazioneConnectionsWorker lcw = new LocalizzazioneConnectionsWorker(stringaTreni, con, localizzazioneConnectionsTM,
				prioritaCategorieTM.getPriorita(), log, ((Number) jSpinnerTaglioCode.getValue()).intValue(),
				jCheckBoxStessaCategoria.isSelected(), idTipoCodice, interfacciaOrario, getLocalitaArea(tipoCodice));
		lcw.start();
	}

	private void salvaValori()
	{
		if (jComboBoxTipiCodice.getSelectedItem() != null)
			valoriSalvati.put("TipoCodice", mapNomiTipoCodice.get(jComboBoxTipiCodice.getSelectedItem().toString()));
		valoriSalvati.put("AreaSimulazione", areaSimulazioneModel.getSelectedItemId());
		valoriSalvati.put("Treni", jTextAreaTreni.getText());
		valoriSalvati.put("TaglioCode", ((Number) jSpinnerTaglioCode.getValue()).intValue());
		valoriSalvati.put("StessaCategoria", jCheckBoxStessaCategoria.isSelected());
		// A copy is stored, so table edits made after this save don't change the saved map until
		// the next call.
		valoriSalvati.put("PrioritaCategorie", new HashMap<>(prioritaCategorieTM.getPriorita()));
	}

	private void formWindowClosing(WindowEvent evt)
	{
		salvaValori();
		SalvataggiFrame.salva(this, valoriSalvati);
		// Gives back the interface obtained from InterfacciaOrarioFactory in the constructor for
		// this same window.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * One row per train category with its priority, editable; a lower number is a higher
	 * priority. Categories without a saved priority start at 0.
	 */
	private class PrioritaCategorieTM extends AbstractTableModel
	{
		/**
		 * Rows follow the order of getCategorieOrdinate.
		 */
		private final List<IDatiCategoriaTreno> categorie;
		/**
		 * Holds one entry per listed category, keyed by its id; saved priorities of categories not
		 * in the list are not copied in.
		 */
		private final Map<Integer, Integer> priorita = new HashMap<>();

		PrioritaCategorieTM(Map<Integer, Integer> prioritaSalvate)
		{
			categorie = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate();
			for (IDatiCategoriaTreno dct : categorie)
				priorita.put(dct.getID(), prioritaSalvate.getOrDefault(dct.getID(), 0));
		}

		Map<Integer, Integer> getPriorita()
		{
			return priorita;
		}

		@Override
		public int getRowCount()
		{
			return categorie.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(int column)
		{
			return column == 0 ? testi.getString("Connections.categoria") : testi.getString("Connections.priorita");
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			// Declaring Integer makes JTable use its number editor, which hands setValueAt an
			// Integer.
			return columnIndex == 0 ? String.class : Integer.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Only the priority column can be edited; the category name is read-only.
			return columnIndex == 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			IDatiCategoriaTreno dct = categorie.get(rowIndex);
			return columnIndex == 0 ? dct.getDescrizioneDefault() : priorita.get(dct.getID());
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// Any value that is not an Integer is ignored, and the old priority is kept.
			if (aValue instanceof Integer)
				priorita.put(categorie.get(rowIndex).getID(), (Integer) aValue);
		}
	}
}
