/*
 * Builds the control window for delay-history charts, opens one chart window per corridor and
 * keeps those charts in step with its fields. The constructor checks the text bundle, creates the
 * timetable interface, database connector and planned, running and secondary-delay readers, builds
 * the form, restores the saved values and fills the corridor list. The load button runs
 * caricaStoricoTracce: it checks the fields, loads an optional file, reuses or creates the
 * corridor's FinestraStoricoTracce and passes its StoricoTracce every choice plus the filtered
 * paths. Display checkboxes update open charts live, dataRefreshed reacts to timetable edits, and
 * close saves every field before releasing the timetable interface.
 */
package com.cymelia.orarioGrafico;

import static com.cymelia.orarioGrafico.ControlloOrarioGrafico.riga;

import com.cymelia.base.TrenoBase;
import com.cymelia.circolato.TimeIntervalSource;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.ritardisecondari.LettoreRitardiSecondari;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.TimeInterval;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import com.michaelbaranov.microba.calendar.DatePicker;

/**
 * Control window of the history of the paths: for the selected corridor it opens a chart of the
 * planned paths of one day, hours and duration, on which the recorded running data of a period
 * (only the chosen days of the week) are drawn as delay bands between percentiles, means, medians
 * and secondary delays, read from the database or from a running-data file. It is the time
 * interval source of its charts.
 */
public class ControlloStoricoTracce extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TimeIntervalSource
{
	/**
	 * Key under which trenoBase keeps this window's saved values, used by both salvaDati and
	 * caricaDati.
	 */
	private static final String NOME_MODULO = "ControlloStoricoTracce";

	private final TrenoBase trenoBase;
	private ResourceBundle testi;
	private final InterfacciaOrario interfacciaOrario;
	private final DBConnector con;
	private final PianificatoTreni pianificatoTreni;
	private final CircolatoTreni circolatoTreni;
	private final LettoreRitardiSecondari lettoreRitardiSecondari;

	/**
	 * Open chart windows keyed by corridor id, so loading the same corridor again reuses its
	 * window.
	 */
	private final Map<Integer, FinestraStoricoTracce> finestre = new HashMap<>();
	/**
	 * Not final because dataRefreshed reloads it when corridors change.
	 */
	private Map<Integer, IDatiCorridoio> mapDatiCorridoi;
	/**
	 * Filled only by aggiornaCorridoi, and only with corridors that have arcs; if several
	 * corridors share a name, the id met last is kept.
	 */
	private final Map<String, Integer> mapNomiCorridoi = new HashMap<>();

	private TipoCodiceComboBoxModel tipoCodiceModel;
	private final JList<String> jListCorridoi = new JList<>();
	private final DatePicker datePickerData = new DatePicker();
	private final DatePicker datePickerDataInizio = new DatePicker();
	private final DatePicker datePickerDataFine = new DatePicker();
	private final PlaceHolderTextField placeHolderOraInizio = new PlaceHolderTextField();
	private final PlaceHolderTextField placeHolderDurata = new PlaceHolderTextField();
	/** Monday to Sunday. */
	private final JCheckBox[] jCheckBoxGiorni = new JCheckBox[7];
	/**
	 * Train selection pattern passed to getIDTrenoDaNumeroGlobMultiplo; it starts as "*" and
	 * caricaDati falls back to "*" too.
	 */
	private final JTextField jTextTreni = new JTextField("*", 20);
	private final JTextField jTextFile = new JTextField(20);
	private final JTextField jTextPercentili = new JTextField("10,25,75,90", 10);
	/**
	 * Starts at 3600 and accepts 0 to 1000000 in steps of 60; caricaStoricoTracce passes the value
	 * unchanged to setTaglioCode.
	 */
	private final JSpinner jSpinnerTaglioCode = new JSpinner(new SpinnerNumberModel(3600, 0, 1000000, 60));
	/**
	 * Display checkboxes keyed by their save key; the same keys drive applicaImpostazioni,
	 * salvaDati and caricaDati, and insertion order keeps saving in the order they were built.
	 */
	private final Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();

	public ControlloStoricoTracce(TrenoBase tb)
	{
		this.trenoBase = tb;
		try
		{
			// A missing bundle, or one whose VersioneProgramma differs from the running program,
			// ends the process before any window is built.
			testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}
		// The window passes itself here and gives it back in close through
		// releaseInterfacciaOrario.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		pianificatoTreni = new PianificatoTreni(interfacciaOrario, tb);
		circolatoTreni = new CircolatoTreni(interfacciaOrario, tb, pianificatoTreni);
		lettoreRitardiSecondari = new LettoreRitardiSecondari(interfacciaOrario, tb);
		// The code-type model must exist before initComponents, which wraps it in the combo box.
		tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
		mapDatiCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
		// The order matters: components must exist before caricaDati restores their values, and
		// aggiornaCorridoi needs mapDatiCorridoi, read just above.
		initComponents();
		caricaDati();
		aggiornaCorridoi();
	}

	private void initComponents()
	{
		setTitle(testi.getString("ControlloStoricoTracce.titolo"));
		// Closing the window only calls close() through the listener below, so settings are always
		// saved and chart windows closed first.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent evt)
			{
				close();
			}
		});
		JComboBox<Object> jComboBoxTipoCodice = new JComboBox<>((javax.swing.ComboBoxModel) tipoCodiceModel);
		// Choosing a code type rebuilds the corridor list, keeping the current selection when its
		// name is still present.
		jComboBoxTipoCodice.addActionListener(e -> aggiornaCorridoi());
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		for (DatePicker dp : new DatePicker[] { datePickerData, datePickerDataInizio, datePickerDataFine })
		{
			dp.setDateFormat(sdf);
			dp.setShowNoneButton(false);
			// All three pickers share one veto policy built from the scenario start and end dates;
			// a vetoed date is handled in imposta.
			dp.setVetoPolicy(new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine));
		}
		placeHolderOraInizio.setPlaceholder(testi.getString("ControlloStoricoTracce.oraInizio"));
		placeHolderDurata.setPlaceholder(testi.getString("ControlloStoricoTracce.durata"));
		String[] giorni = { "lunedi", "martedi", "mercoledi", "giovedi", "venerdi", "sabato", "domenica" };
		JPanel jPanelGiorni = new JPanel();
		// The check boxes are stored Monday first, matching the index order that getEnabledDays
		// and getListaGiorni rely on.
		for (int i = 0; i < 7; i++)
		{
			jCheckBoxGiorni[i] = new JCheckBox(testi.getString("ControlloStoricoTracce." + giorni[i]), true);
			jPanelGiorni.add(jCheckBoxGiorni[i]);
		}
		jTextFile.setEditable(false);
		JButton jButtonFile = new JButton(testi.getString("ControlloStoricoTracce.sfoglia"));
		jButtonFile.addActionListener(e -> {
			JFileChooser fc = new JFileChooser();
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				jTextFile.setText(fc.getSelectedFile().getAbsolutePath());
		});
		JButton jButtonNessunFile = new JButton(testi.getString("ControlloStoricoTracce.nessunFile"));
		// An empty file field makes caricaStoricoTracce read the timetable instead of a file.
		jButtonNessunFile.addActionListener(e -> jTextFile.setText(""));
		JButton jButtonCarica = new JButton(testi.getString("ControlloStoricoTracce.carica"));
		jButtonCarica.addActionListener(e -> caricaStoricoTracce());
		JButton jButtonStampa = new JButton(testi.getString("ControlloStoricoTracce.stampa"));
		jButtonStampa.addActionListener(e -> print());

		JPanel generale = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		riga(generale, c, new JLabel(testi.getString("ControlloStoricoTracce.tipoCodice")), jComboBoxTipoCodice);
		riga(generale, c, new JLabel(testi.getString("ControlloStoricoTracce.dataPianificato")), datePickerData);
		JPanel ore = new JPanel(new java.awt.GridLayout(1, 2, 4, 0));
		ore.add(placeHolderOraInizio);
		ore.add(placeHolderDurata);
		riga(generale, c, new JLabel(testi.getString("ControlloStoricoTracce.oraInizioDurata")), ore);
		riga(generale, c, new JLabel(testi.getString("ControlloStoricoTracce.dataInizio")), datePickerDataInizio);
		riga(generale, c, new JLabel(testi.getString("ControlloStoricoTracce.dataFine")), datePickerDataFine);
		riga(generale, c, jPanelGiorni, null);
		riga(generale, c, new JLabel(testi.getString("ControlloStoricoTracce.treni")), jTextTreni);
		JPanel file = new JPanel();
		file.add(jTextFile);
		file.add(jButtonFile);
		file.add(jButtonNessunFile);
		riga(generale, c, new JLabel(testi.getString("ControlloStoricoTracce.file")), file);
		// Only the corridor list stretches both ways; the aspect tab below resets gridy, weighty
		// and fill because c is shared.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		jListCorridoi.setVisibleRowCount(10);
		riga(generale, c, new JLabel(testi.getString("ControlloStoricoTracce.corridoi")), new JScrollPane(jListCorridoi));

		JPanel aspetto = new JPanel(new GridBagLayout());
		c.gridy = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		riga(aspetto, c, new JLabel(testi.getString("ControlloStoricoTracce.taglioCode")), jSpinnerTaglioCode);
		riga(aspetto, c, new JLabel(testi.getString("ControlloStoricoTracce.percentili")), jTextPercentili);
		// Each call gives the save key, the text key, the default state and the setter that
		// checkBox applies to open charts.
		riga(aspetto, c, checkBox("DisegnaPianificato", "disegnaPianificato", true, StoricoTracce::setDisegnaPianificato), null);
		riga(aspetto, c, checkBox("DisegnaCircolato", "disegnaCircolato", false, StoricoTracce::setDisegnaCircolato), null);
		riga(aspetto, c, checkBox("DisegnaRitardi", "disegnaFasceRitardi", true, StoricoTracce::setDisegnaRitardi), null);
		riga(aspetto, c, checkBox("DisegnaMedia", "disegnaMedia", false, StoricoTracce::setDisegnaMedia), null);
		riga(aspetto, c, checkBox("DisegnaMediana", "disegnaMediana", true, StoricoTracce::setDisegnaMediana), null);
		riga(aspetto, c, checkBox("DisegnaRitardiSecondari", "disegnaRitardiSecondari", false, StoricoTracce::setDisegnaRitardiSecondari), null);
		riga(aspetto, c, checkBox("PartePrimariaRitardiSecondari", "partePrimariaRitardiSecondari", false, StoricoTracce::setDisegnaPartePrimariaRitardiSecondari), null);
		riga(aspetto, c, checkBox("MostraTitolo", "mostraTitolo", true, (st, b) -> st.setMostraTitolo(b, true)), null);
		riga(aspetto, c, checkBox("MostraData", "mostraData", true, StoricoTracce::setMostraData), null);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(testi.getString("ControlloStoricoTracce.generale"), generale);
		tabs.addTab(testi.getString("ControlloStoricoTracce.aspetto"), new JScrollPane(aspetto));
		JPanel bottoni = new JPanel();
		bottoni.add(jButtonCarica);
		bottoni.add(jButtonStampa);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(bottoni, BorderLayout.SOUTH);
		pack();
	}

	/** A display checkbox saved under chiave, applied at once to every open chart. */
	private JCheckBox checkBox(String chiave, String chiaveTesto, boolean selezionato, BiConsumer<StoricoTracce, Boolean> applicazione)
	{
		JCheckBox jcb = new JCheckBox(testi.getString("ControlloStoricoTracce." + chiaveTesto), selezionato);
		checkBoxes.put(chiave, jcb);
		// Every open chart window, visible or not, gets the new value, then its layer back buffer
		// is invalidated and it is repainted.
		jcb.addItemListener(e -> {
			for (FinestraStoricoTracce f : finestre.values())
			{
				applicazione.accept(f.getStoricoTracce(), jcb.isSelected());
				f.getStoricoTracce().layerOrarioGrafico.invalidaBackBuffer();
				f.getStoricoTracce().repaint();
			}
		});
		return jcb;
	}

	/**
	 * Applies all nine display flags to a freshly loaded chart; each key must match one registered
	 * through checkBox, because get returns null for an unknown key and isSelected would then
	 * fail.
	 */
	private void applicaImpostazioni(StoricoTracce st)
	{
		st.setDisegnaPianificato(checkBoxes.get("DisegnaPianificato").isSelected());
		st.setDisegnaCircolato(checkBoxes.get("DisegnaCircolato").isSelected());
		st.setDisegnaRitardi(checkBoxes.get("DisegnaRitardi").isSelected());
		st.setDisegnaMedia(checkBoxes.get("DisegnaMedia").isSelected());
		st.setDisegnaMediana(checkBoxes.get("DisegnaMediana").isSelected());
		st.setDisegnaRitardiSecondari(checkBoxes.get("DisegnaRitardiSecondari").isSelected());
		st.setDisegnaPartePrimariaRitardiSecondari(checkBoxes.get("PartePrimariaRitardiSecondari").isSelected());
		st.setMostraTitolo(checkBoxes.get("MostraTitolo").isSelected(), true);
		st.setMostraData(checkBoxes.get("MostraData").isSelected());
	}

	/** Lists every corridor with arcs, by name. */
	private void aggiornaCorridoi()
	{
		// The selection is read before setListData replaces the list contents, so it can be
		// restored afterwards.
		String selezionato = jListCorridoi.getSelectedValue();
		mapNomiCorridoi.clear();
		// Names are sorted ignoring case; corridors without arcs are skipped, which getTitoloOD
		// relies on when it reads the first and last arc.
		TreeSet<String> nomi = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<Integer, IDatiCorridoio> e : mapDatiCorridoi.entrySet())
		{
			if (e.getValue().getDatiCorridoioArchi().isEmpty())
				continue;
			nomi.add(e.getValue().getNomeCorridoio());
			mapNomiCorridoi.put(e.getValue().getNomeCorridoio(), e.getKey());
		}
		jListCorridoi.setListData(nomi.toArray(new String[0]));
		// When the old name is gone, the first name is chosen, so a non-empty list always has a
		// selection.
		if (selezionato != null && mapNomiCorridoi.containsKey(selezionato))
			jListCorridoi.setSelectedValue(selezionato, true);
		else if (!nomi.isEmpty())
			jListCorridoi.setSelectedIndex(0);
	}

	/**
	 * The percentile rows of the delay bands: one row of integers separated by commas; an empty
	 * field gives no band.
	 */
	int[][] getPercentuali()
	{
		String testo = jTextPercentili.getText().trim();
		if (testo.isEmpty())
			return new int[0][];
		// For example "10,25,75,90" gives {{10,25,75,90}}. String.split drops trailing empty
		// fields, so "10,25," gives {10,25}, while "10,,25" fails at parseInt with a
		// NumberFormatException that caricaStoricoTracce reports.
		String[] campi = testo.split(",");
		int[] riga = new int[campi.length];
		for (int i = 0; i < campi.length; i++)
			riga[i] = Integer.parseInt(campi[i].trim());
		return new int[][] { riga };
	}

	/** The days from the first to the last of the period whose day of the week is chosen. */
	Set<Integer> getListaGiorni()
	{
		// A TreeSet returns the day indexes in ascending order.
		Set<Integer> giorni = new TreeSet<>();
		Calendar cal = new GregorianCalendar();
		cal.setTime(trenoBase.datiScenario.dataInizio);
		int da = getGiornoInizioCircolato();
		// The calendar is moved to the first day of the period, so the day it reads stays matched
		// with g at every step.
		cal.add(Calendar.DAY_OF_MONTH, da);
		boolean[] settimana = getEnabledDays();
		// For example a Sunday gives (1+5)%7 = 6, the last box, and a Monday gives (2+5)%7 = 0,
		// the first. An end before the start gives an empty set.
		for (int g = da; g <= getGiornoFineCircolato(); g++)
		{
			// DAY_OF_WEEK runs from Sunday (1); the week of the window from Monday.
			if (settimana[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7])
				giorni.add(g);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return giorni;
	}

	/**
	 * Opens the chart of the selected corridor (or reloads it when open) with the planned paths
	 * of the chosen trains and their recorded running data over the period; returns it, or null
	 * when the choices are not valid.
	 */
	StoricoTracce caricaStoricoTracce()
	{
		String nome = jListCorridoi.getSelectedValue();
		// Start hour and duration are whole numbers; the range checks below reuse the parse
		// failure path so that every bad value shows the same message.
		int oraInizio, durata;
		int[][] percentuali;
		try
		{
			oraInizio = Integer.parseInt(placeHolderOraInizio.getText().trim());
			durata = Integer.parseInt(placeHolderDurata.getText().trim());
			percentuali = getPercentuali();
			// The hour must be 0 to 23 and the duration positive, so "24" or "0" is rejected.
			if (oraInizio < 0 || oraInizio > 23 || durata <= 0)
				throw new NumberFormatException();
		}
		catch (NumberFormatException ex)
		{
			TrenoOptionPane.showMessageDialog(this, testi.getString("ControlloStoricoTracce.valoriNonValidi"), testi.getString("ControlloStoricoTracce.titolo"), JOptionPane.WARNING_MESSAGE);
			return null;
		}
		// Also checked before any file or window is touched: a corridor must be selected and the
		// period may not end before it starts.
		if (nome == null || getGiornoFineCircolato() < getGiornoInizioCircolato())
		{
			TrenoOptionPane.showMessageDialog(this, testi.getString("ControlloStoricoTracce.valoriNonValidi"), testi.getString("ControlloStoricoTracce.titolo"), JOptionPane.WARNING_MESSAGE);
			return null;
		}
		InterfacciaFile iFile = null;
		if (!jTextFile.getText().isEmpty())
		{
			// On a load failure the method returns before any chart window is created or changed.
			iFile = InterfacciaFile.createNew(new File(jTextFile.getText()), interfacciaOrario, true);
			try
			{
				iFile.caricaFile();
			}
			catch (Exception ex)
			{
				TrenoOptionPane.showMessageDialog(this, testi.getString("ControlloStoricoTracce.erroreFile"), testi.getString("ControlloStoricoTracce.titolo"), JOptionPane.WARNING_MESSAGE);
				return null;
			}
		}
		// The name always comes from the list, which aggiornaCorridoi fills from mapNomiCorridoi,
		// so the lookup finds an id.
		int idCorridoio = mapNomiCorridoi.get(nome);
		LinkedList<DatiCorridoioArco> l = mapDatiCorridoi.get(idCorridoio).getDatiCorridoioArchi();
		int giornataPianificato = trenoBase.datiScenario.giornoDaData(datePickerData.getDate());
		FinestraStoricoTracce f = finestre.get(idCorridoio);
		// A window closed in the meantime is no longer displayable and is replaced by a new one
		// under the same id.
		if (f == null || !f.isDisplayable())
		{
			f = new FinestraStoricoTracce(trenoBase, interfacciaOrario, nome, idCorridoio, getEnabledDays(), giornataPianificato);
			finestre.put(idCorridoio, f);
		}
		StoricoTracce st = f.getStoricoTracce();
		// The chart interval is the planned day plus the start hour and duration; the running
		// period is passed separately through the start and end days below.
		TimeInterval timeInterval = trenoBase.datiScenario.timeIntervalForDayIndexAndHours(giornataPianificato, oraInizio, durata);
		LinkedList<Integer> diretti = new LinkedList<>();
		LinkedList<Integer> inversi = new LinkedList<>();
		Collection<Integer> archi = new HashSet<>();
		// Forward and reverse arc lists keep corridor order, while archi holds both directions
		// together for the path query below.
		for (DatiCorridoioArco dca : l)
		{
			diretti.add(dca.idArco);
			inversi.add(dca.idArcoInverso);
			archi.add(dca.idArco);
			archi.add(dca.idArcoInverso);
		}
		// The setters below run after inizializza, on a chart that may already hold data from an
		// earlier load.
		st.inizializza(idCorridoio, l, getTitoloOD(l), nome, timeInterval, diretti, inversi, null, null);
		st.setListaDatiCorridoio(l);
		st.setTipoCodice(tipoCodiceModel.getSelectedItem());
		st.setInterfacciaFile(iFile);
		st.setTimeIntervalSource(this);
		st.setGiornataPianificato(giornataPianificato);
		st.setGiornoIniziale(getGiornoInizioCircolato());
		st.setGiornoFinale(getGiornoFineCircolato());
		st.setListaGiorni(getListaGiorni());
		st.setTaglioCode((Integer) jSpinnerTaglioCode.getValue());
		st.setPercentuali(percentuali);
		st.setRitardiSecondari(lettoreRitardiSecondari);
		st.setPianificatoTreni(pianificatoTreni);
		st.setRete(pianificatoTreni.getRete());
		st.setCircolatoTreni(circolatoTreni);
		st.setDBConnector(con);
		st.setArchiDiretti(diretti);
		st.setArchiInversi(inversi);
		st.ricalcolaMapLocalitaArco();

		// Trains come from the file when one was loaded, otherwise from the timetable, and the
		// pattern is matched as typed, for example "*" by default.
		Set<IDTreno> treni = new HashSet<>((iFile == null ? (InterfacciaTreni) interfacciaOrario.getTreni() : iFile).getIDTrenoDaNumeroGlobMultiplo(jTextTreni.getText().trim()));
		// Paths are taken over the chart interval on both directions of every corridor arc, from
		// the same source as the trains.
		TreeSet<DatiPercorso> percorsi = iFile == null ? interfacciaOrario.getViste().getPercorsi(timeInterval, archi) : iFile.leggiTreni(timeInterval.getTempoInizio(), timeInterval.getTempoFine(), archi);
		// Paths of trains outside the pattern are dropped, so the chart shows only the chosen
		// trains.
		percorsi.removeIf(dp -> !treni.contains(dp.idTreno));
		Set<Integer> collezioni = new HashSet<>(interfacciaOrario.getRotabili().mapCollezioni().keySet());
		// null joins every known collection id in the set; categories below get the same
		// treatment.
		collezioni.add(null);
		st.setCollezioniPermesse(collezioni);
		Set<Integer> categorie = new HashSet<>();
		interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().forEach(dct -> categorie.add(dct.getID()));
		categorie.add(null);
		st.setCategoriePermesse(categorie);
		st.setIdTreni(treni);
		st.setIdTreniCircolato(treni);
		st.setPercorsi(percorsi);
		// Content and sub-charts are updated first; the display flags are applied next and the
		// window is shown last.
		st.aggiornaContenutoStoricoTracce();
		st.aggiornaSottoGrafici();
		applicaImpostazioni(st);
		f.setVisible(true);
		return st;
	}

	private String getTitoloOD(List<DatiCorridoioArco> l)
	{
		// Origin is the departure place of the first arc and destination is the arrival place of
		// the last, both named in the selected code type, for example "A - B".
		DatiArco primo = interfacciaOrario.getInfrastruttura().mapArchi().get(l.get(0).idArco);
		DatiArco ultimo = interfacciaOrario.getInfrastruttura().mapArchi().get(l.get(l.size() - 1).idArco);
		return interfacciaOrario.getInfrastruttura().getNomeLocalita(primo.idLocalitaProvenienza, tipoCodiceModel.getSelectedItemId()) + " - "
				+ interfacciaOrario.getInfrastruttura().getNomeLocalita(ultimo.idLocalitaDestinazione, tipoCodiceModel.getSelectedItemId());
	}

	// <editor-fold defaultstate="collapsed" desc="TimeIntervalSource">
	@Override
	public int getGiornoInizioCircolato()
	{
		// The chart reads the period through these methods, because the window is set as its
		// TimeIntervalSource.
		return trenoBase.datiScenario.giornoDaData(datePickerDataInizio.getDate());
	}

	@Override
	public int getGiornoFineCircolato()
	{
		return trenoBase.datiScenario.giornoDaData(datePickerDataFine.getDate());
	}

	/** Monday to Sunday. */
	@Override
	public boolean[] getEnabledDays()
	{
		boolean[] b = new boolean[7];
		for (int i = 0; i < 7; i++)
			b[i] = jCheckBoxGiorni[i].isSelected();
		return b;
	}

	@Override
	public Date getDataInizio()
	{
		return datePickerDataInizio.getDate();
	}

	@Override
	public Date getDataFine()
	{
		return datePickerDataFine.getDate();
	}

	@Override
	public Date getData()
	{
		return datePickerData.getDate();
	}

	@Override
	public String getOraInizio()
	{
		return placeHolderOraInizio.getText().trim();
	}

	@Override
	public String getDurata()
	{
		return placeHolderDurata.getText().trim();
	}

	@Override
	public TimeInterval getTimeInterval()
	{
		// Built from the field texts at call time, so it follows later edits of date, hour or
		// duration.
		return trenoBase.datiScenario.timeIntervalForDateAndHours(getData(), getOraInizio(), getDurata());
	}
	// </editor-fold>

	@Override
	public void print()
	{
		String nome = jListCorridoi.getSelectedValue();
		// Only the chart of the corridor selected in the list is printed, and only while its
		// window is visible.
		FinestraStoricoTracce f = nome == null ? null : finestre.get(mapNomiCorridoi.get(nome));
		if (f != null && f.isVisible())
			f.print();
	}

	@Override
	public void save()
	{
	}

	@Override
	public void close()
	{
		// Values are saved before the charts close and before the timetable interface is released.
		salvaDati();
		for (FinestraStoricoTracce f : finestre.values())
			if (f.isDisplayable())
				f.close();
		closeTrenoFrame();
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	private void salvaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
		// SalvataggiFrame stores the frame's own state first; the field values then go in under
		// fixed keys that caricaDati reads back with matching types.
		SalvataggiFrame.salva(this, valoriSalvati);
		valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
		valoriSalvati.put("Data", datePickerData.getDate());
		valoriSalvati.put("DataInizio", datePickerDataInizio.getDate());
		valoriSalvati.put("DataFine", datePickerDataFine.getDate());
		valoriSalvati.put("OraInizio", placeHolderOraInizio.getText());
		valoriSalvati.put("Durata", placeHolderDurata.getText());
		// Stored as a seven-element boolean array, Monday first, which caricaDati casts back.
		valoriSalvati.put("Settimana", getEnabledDays());
		valoriSalvati.put("Treni", jTextTreni.getText());
		valoriSalvati.put("File", jTextFile.getText());
		valoriSalvati.put("Percentili", jTextPercentili.getText());
		valoriSalvati.put("TaglioCode", jSpinnerTaglioCode.getValue());
		for (Map.Entry<String, JCheckBox> e : checkBoxes.entrySet())
			valoriSalvati.put(e.getKey(), e.getValue().isSelected());
	}

	private void caricaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
		SalvataggiFrame.carica(this, valoriSalvati);
		// Each value is restored only when present; missing ones keep a default: the scenario
		// start for dates, empty text for hour and duration, "*" for trains and 3600 for the
		// spinner.
		if (valoriSalvati.get("TipoCodice") != null)
			tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("TipoCodice"));
		imposta(datePickerData, (Date) valoriSalvati.get("Data"));
		imposta(datePickerDataInizio, (Date) valoriSalvati.get("DataInizio"));
		imposta(datePickerDataFine, (Date) valoriSalvati.get("DataFine"));
		placeHolderOraInizio.setText((String) valoriSalvati.getOrDefault("OraInizio", ""));
		placeHolderDurata.setText((String) valoriSalvati.getOrDefault("Durata", ""));
		// A missing array leaves all seven days checked, as built in initComponents.
		boolean[] settimana = (boolean[]) valoriSalvati.get("Settimana");
		if (settimana != null)
			for (int i = 0; i < 7; i++)
				jCheckBoxGiorni[i].setSelected(settimana[i]);
		jTextTreni.setText((String) valoriSalvati.getOrDefault("Treni", "*"));
		jTextFile.setText((String) valoriSalvati.getOrDefault("File", ""));
		jTextPercentili.setText((String) valoriSalvati.getOrDefault("Percentili", "10,25,75,90"));
		jSpinnerTaglioCode.setValue(valoriSalvati.getOrDefault("TaglioCode", 3600));
		// Checkboxes without a saved value keep the default set in initComponents.
		for (Map.Entry<String, JCheckBox> e : checkBoxes.entrySet())
			if (valoriSalvati.get(e.getKey()) != null)
				e.getValue().setSelected((Boolean) valoriSalvati.get(e.getKey()));
	}

	/** Sets the date, or the start of the scenario when it is missing or outside the scenario. */
	private void imposta(DatePicker dp, Date data)
	{
		try
		{
			// A missing date becomes the scenario start; a date the veto policy rejects also falls
			// back to it through the catch below.
			dp.setDate(data == null ? trenoBase.datiScenario.dataInizio : data);
		}
		catch (PropertyVetoException ex)
		{
			try
			{
				dp.setDate(trenoBase.datiScenario.dataInizio);
			}
			catch (PropertyVetoException ex1)
			{
				// The picker keeps its date.
			}
		}
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList)
	{
		// Charts of changed corridors are only marked in error and repainted, not reloaded; the
		// corridor map and the list are then rebuilt.
		if (dataRefreshedList.corridoiModificati != null && !dataRefreshedList.corridoiModificati.isEmpty())
		{
			for (Map.Entry<Integer, FinestraStoricoTracce> e : finestre.entrySet())
			{
				if (dataRefreshedList.corridoiModificati.contains(e.getKey()))
				{
					e.getValue().getStoricoTracce().setInErrore(testi.getString("OrarioGraficoBase.corridoioModificato"));
					e.getValue().getStoricoTracce().repaint();
				}
			}
			mapDatiCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
			aggiornaCorridoi();
		}
		// Changed families or trains refresh the planned timetable shared by every chart; charts
		// already open are not reloaded here.
		if ((dataRefreshedList.famiglieModificate != null && !dataRefreshedList.famiglieModificate.isEmpty())
				|| (dataRefreshedList.treniModificati != null && !dataRefreshedList.treniModificati.isEmpty()))
			pianificatoTreni.refresh();
	}

	@Override
	public void aggiornaBottoneSalva()
	{
	}
}
