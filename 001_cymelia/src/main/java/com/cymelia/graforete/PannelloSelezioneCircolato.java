package com.cymelia.graforete;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import com.michaelbaranov.microba.calendar.DatePicker;

/**
 * The choices common to the network diagnostics and to the punctuality graph: the lines whose
 * arcs are analysed, the period of recorded running data with its days of the week, the code type
 * of the names and, optionally, a running-data file read instead of the database.
 */
class PannelloSelezioneCircolato extends JPanel
{
	private final TrenoBase trenoBase;
	private final InterfacciaOrario interfacciaOrario;
	private final ResourceBundle testi;

	final TipoCodiceComboBoxModel tipoCodiceModel;
	private final JComboBox<?> jComboBoxTipoCodice;
	private final DatePicker datePickerDa = new DatePicker();
	private final DatePicker datePickerA = new DatePicker();
	/** Monday to Sunday. */
	private final JCheckBox[] jCheckBoxGiorni = new JCheckBox[7];
	private final JList<String> jListLinee = new JList<>();
	private final JTextField jTextFile = new JTextField(20);
	/** Line name in the selected code type -> line id, in name order. */
	private final Map<String, Integer> mapNomiLinee = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	PannelloSelezioneCircolato(TrenoBase trenoBase, InterfacciaOrario interfacciaOrario, ResourceBundle testi)
	{
		this.trenoBase = trenoBase;
		this.interfacciaOrario = interfacciaOrario;
		this.testi = testi;
		tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
		jComboBoxTipoCodice = new JComboBox<>(tipoCodiceModel);
		jComboBoxTipoCodice.addActionListener(e -> aggiornaLinee());

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		for (DatePicker dp : new DatePicker[] { datePickerDa, datePickerA })
		{
			dp.setDateFormat(sdf);
			dp.setShowNoneButton(false);
			dp.setVetoPolicy(new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine));
			try
			{
				// Both pickers start on the scenario's first day, so until changed the period is
				// that single day.
				dp.setDate(trenoBase.datiScenario.dataInizio);
			}
			catch (PropertyVetoException ex)
			{
			}
		}
		// Monday first, the order of jCheckBoxGiorni and of the array that getSettimana returns,
		// which calcolaGiornateOK relies on.
		String[] giorni = { "lunedi", "martedi", "mercoledi", "giovedi", "venerdi", "sabato", "domenica" };
		JPanel jPanelGiorni = new JPanel();
		for (int i = 0; i < 7; i++)
		{
			jCheckBoxGiorni[i] = new JCheckBox(testi.getString("SelezioneCircolato." + giorni[i]), true);
			jPanelGiorni.add(jCheckBoxGiorni[i]);
		}
		jListLinee.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jListLinee.setVisibleRowCount(8);
		// The path can only be set by the file chooser, by the clear button or by caricaDati. An
		// empty text means no file is chosen.
		jTextFile.setEditable(false);
		JButton jButtonFile = new JButton(testi.getString("SelezioneCircolato.sfoglia"));
		jButtonFile.addActionListener(e -> scegliFile());
		JButton jButtonNessunFile = new JButton(testi.getString("SelezioneCircolato.nessunFile"));
		jButtonNessunFile.addActionListener(e -> jTextFile.setText(""));

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		aggiungi(new JLabel(testi.getString("SelezioneCircolato.tipoCodice")), jComboBoxTipoCodice, c);
		aggiungi(new JLabel(testi.getString("SelezioneCircolato.dataDa")), datePickerDa, c);
		aggiungi(new JLabel(testi.getString("SelezioneCircolato.dataA")), datePickerA, c);
		aggiungi(new JLabel(testi.getString("SelezioneCircolato.giorni")), jPanelGiorni, c);
		JPanel jPanelFile = new JPanel();
		jPanelFile.add(jTextFile);
		jPanelFile.add(jButtonFile);
		jPanelFile.add(jButtonNessunFile);
		aggiungi(new JLabel(testi.getString("SelezioneCircolato.file")), jPanelFile, c);
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		aggiungi(new JLabel(testi.getString("SelezioneCircolato.linee")), new JScrollPane(jListLinee), c);

		// Runs once the combo box exists, since aggiornaLinee reads the selected code type. The
		// list is empty at this point, so no selection is carried over.
		aggiornaLinee();
	}

	/**
	 * Adds one row: the label in column 0 and the component in column 1 taking the spare width. It
	 * then advances c.gridy, which the next call relies on.
	 */
	private void aggiungi(JLabel etichetta, java.awt.Component componente, GridBagConstraints c)
	{
		c.gridx = 0;
		c.weightx = 0;
		add(etichetta, c);
		c.gridx = 1;
		c.weightx = 1;
		add(componente, c);
		c.gridy++;
	}

	/** Rebuilds the line list with the names of the selected code type, keeping the selection by id. */
	private void aggiornaLinee()
	{
		// Read the selection before clearing the map: getLineeSelezionate resolves the selected
		// names through mapNomiLinee, so after the clear every name would give null.
		Set<Integer> selezionate = getLineeSelezionate();
		mapNomiLinee.clear();
		for (DatiLinea dl : interfacciaOrario.getInfrastruttura().mapLinee().values())
		{
			String nome = dl.getDescrizione(tipoCodiceModel.getSelectedItem());
			// Lines with no name in this code type show as "(id)". Two names equal apart from case
			// share one entry: the later id replaces the value and the first spelling stays as the
			// key.
			mapNomiLinee.put(nome == null ? "(" + dl.getID() + ")" : nome, dl.getID());
		}
		// The list rows come from the same TreeMap as its values, so row i always holds the line
		// whose id setLineeSelezionate meets i-th. Rebuilding the list in any other order would
		// break the selection by index.
		jListLinee.setListData(mapNomiLinee.keySet().toArray(new String[0]));
		setLineeSelezionate(selezionate);
	}

	private void scegliFile()
	{
		// Opens in the folder of the file already chosen, or in the chooser's default folder when
		// there is none.
		JFileChooser fc = new JFileChooser(jTextFile.getText().isEmpty() ? null : new File(jTextFile.getText()).getParentFile());
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			jTextFile.setText(fc.getSelectedFile().getAbsolutePath());
	}

	/**
	 * The ids of the selected lines; empty when nothing is selected, which getArchi treats as
	 * every line.
	 */
	Set<Integer> getLineeSelezionate()
	{
		Set<Integer> s = new HashSet<>();
		for (String nome : jListLinee.getSelectedValuesList())
			s.add(mapNomiLinee.get(nome));
		return s;
	}

	/**
	 * Selects the rows whose line id is in linee. Ids not in the list are ignored, and an empty
	 * set clears the selection.
	 */
	void setLineeSelezionate(Set<Integer> linee)
	{
		List<Integer> indici = new ArrayList<>();
		int i = 0;
		for (Integer idLinea : mapNomiLinee.values())
		{
			if (linee.contains(idLinea))
				indici.add(i);
			i++;
		}
		jListLinee.setSelectedIndices(indici.stream().mapToInt(Integer::intValue).toArray());
	}

	/** The arcs of the selected lines; with no line selected, every arc of the scenario. */
	Set<Integer> getArchi()
	{
		Set<Integer> linee = getLineeSelezionate();
		Set<Integer> archi = new HashSet<>();
		for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values())
		{
			// Arcs with no line are included only when no line is selected.
			if (linee.isEmpty() || (da.idLinea != null && linee.contains(da.idLinea)))
				archi.add(da.idArco);
		}
		return archi;
	}

	int getCircolatoDa()
	{
		return trenoBase.datiScenario.giornoDaData(datePickerDa.getDate());
	}

	int getCircolatoA()
	{
		return trenoBase.datiScenario.giornoDaData(datePickerA.getDate());
	}

	boolean[] getSettimana()
	{
		boolean[] settimana = new boolean[7];
		for (int i = 0; i < 7; i++)
			settimana[i] = jCheckBoxGiorni[i].isSelected();
		return settimana;
	}

	/**
	 * One entry per day from getCircolatoDa to getCircolatoA, true when its day of the week is
	 * chosen; empty when the end comes before the start.
	 */
	boolean[] getGiornateOK()
	{
		return calcolaGiornateOK(trenoBase.datiScenario.dataInizio, getCircolatoDa(), getCircolatoA(), getSettimana());
	}

	/**
	 * Days from giornoDa to giornoA (offsets from the scenario start dataInizio, both included):
	 * entry i is the choice in settimana (Monday first) for the weekday of day giornoDa + i.
	 */
	static boolean[] calcolaGiornateOK(Date dataInizio, int giornoDa, int giornoA, boolean[] settimana)
	{
		// For example giornoDa 3 and giornoA 9 give 7 entries; an end before the start gives an
		// empty array rather than a negative size.
		boolean[] giornateOK = new boolean[Math.max(0, giornoA - giornoDa + 1)];
		Calendar cal = new GregorianCalendar();
		cal.setTime(dataInizio);
		cal.add(Calendar.DAY_OF_MONTH, giornoDa);
		for (int i = 0; i < giornateOK.length; i++)
		{
			// DAY_OF_WEEK runs from Sunday (1) to Saturday (7); settimana runs from Monday.
			int indice = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			giornateOK[i] = settimana[indice];
			// Calendar arithmetic moves the weekday correctly across month ends and clock changes.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return giornateOK;
	}

	int getIdTipoCodice()
	{
		return tipoCodiceModel.getSelectedItemId();
	}

	/**
	 * The running-data file chosen, loaded; null when none is chosen or when it cannot be loaded,
	 * in which case the user has been told.
	 */
	InterfacciaFile getInterfacciaFile()
	{
		if (jTextFile.getText().isEmpty())
			return null;
		InterfacciaFile iFile = InterfacciaFile.createNew(new File(jTextFile.getText()), interfacciaOrario, true);
		try
		{
			// Any failure while loading gives the message and null. Callers can tell this from "no
			// file" only with isFileScelto.
			iFile.caricaFile();
		}
		catch (Exception ex)
		{
			TrenoOptionPane.showMessageDialog(this, testi.getString("SelezioneCircolato.erroreFile"), testi.getString("SelezioneCircolato.errore"), 2);
			return null;
		}
		return iFile;
	}

	boolean isFileScelto()
	{
		return !jTextFile.getText().isEmpty();
	}

	/**
	 * Stores the choices under the keys that caricaDati reads back. The dates and the weekday
	 * array are stored as the same objects the getters return.
	 */
	void salvaDati(Map<String, Object> valoriSalvati)
	{
		valoriSalvati.put("TipoCodice", getIdTipoCodice());
		valoriSalvati.put("DataDa", datePickerDa.getDate());
		valoriSalvati.put("DataA", datePickerA.getDate());
		valoriSalvati.put("Settimana", getSettimana());
		valoriSalvati.put("Linee", getLineeSelezionate());
		valoriSalvati.put("File", jTextFile.getText());
	}

	void caricaDati(Map<String, Object> valoriSalvati)
	{
		if (valoriSalvati.get("TipoCodice") != null)
			tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("TipoCodice"));
		try
		{
			// Both dates share one try, so a veto on the start date also skips the end date.
			if (valoriSalvati.get("DataDa") != null)
				datePickerDa.setDate((Date) valoriSalvati.get("DataDa"));
			if (valoriSalvati.get("DataA") != null)
				datePickerA.setDate((Date) valoriSalvati.get("DataA"));
		}
		catch (PropertyVetoException ex)
		{
			// A saved date outside the scenario keeps the scenario start.
		}
		// Expects the 7 entries, Monday first, that salvaDati writes.
		boolean[] settimana = (boolean[]) valoriSalvati.get("Settimana");
		if (settimana != null)
			for (int i = 0; i < 7; i++)
				jCheckBoxGiorni[i].setSelected(settimana[i]);
		// Rebuild the names after the code type is restored and before the selection, so the saved
		// line ids are found among the names of the saved code type.
		aggiornaLinee();
		// Saved line ids that the scenario no longer has are not selected.
		if (valoriSalvati.get("Linee") != null)
			setLineeSelezionate((Set<Integer>) valoriSalvati.get("Linee"));
		// A missing key means no file.
		jTextFile.setText((String) valoriSalvati.getOrDefault("File", ""));
	}
}
