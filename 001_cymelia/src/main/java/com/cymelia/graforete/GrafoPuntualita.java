/*
 * Gathers the user's choices for a punctuality graph and keeps them between sessions: the
 * constructor builds the window and restores the saved values, and dispose writes them back to the
 * same per-module map. The selection panel supplies lines, period and file, while this window
 * supplies the train pattern, the statistics, the query codes and the spinner values that
 * PanelPuntualita reads through the package-level getters. Pressing draw creates the
 * GrafoPuntualitaForm on first use, or again once it has been disposed, and always asks its panel
 * to recompute. Closing goes through the form when it is showing, and the chiuso flag makes the
 * saving and the release of the timetable happen once however dispose is reached.
 */
package com.cymelia.graforete;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.orarioGrafico.InterfacciaTreni;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Punctuality graph: chooses the lines, period and trains of the recorded running data and the
 * statistic that colours the stations and the arcs of the network; "draw" opens (or refreshes) the
 * GrafoPuntualitaForm that shows the network so coloured. Closing that form closes this window.
 */
public class GrafoPuntualita extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{
	/**
	 * Key under which TrenoBase keeps this window's saved values, shared by caricaDati and
	 * salvaDati.
	 */
	private static final String NOME_MODULO = "GrafoPuntualita";

	/** The statistic that colours stations or arcs (see ElaborazioneStatistiche). */
	enum TipoStatistica
	{
		/** No statistic: stations grey, arcs not coloured. */
		NESSUNA,
		/** Percentage of trains with a delay below the threshold. */
		I,
		/** Mean delay. */
		M,
		/** Weighted share of the delays beyond dMax. */
		F,
		/** Sum of the delays. */
		SUM
	}

	private final TrenoBase trenoBase;
	/**
	 * Package-visible because the form and the panels built from here receive the same bundle.
	 */
	ResourceBundle testi;
	private final InterfacciaOrario interfacciaOrario;
	private final DBConnector con;
	private GrafoPuntualitaForm form;
	private boolean chiuso = false;

	PannelloSelezioneCircolato pannelloSelezione;
	private final JTextField jTextTreni = new JTextField("*", 20);
	private final JComboBox<TipoStatistica> jComboBoxStatisticaStazioni = new JComboBox<>(TipoStatistica.values());
	private final JComboBox<TipoStatistica> jComboBoxStatisticaArchi = new JComboBox<>(TipoStatistica.values());
	private final JComboBox<String> jComboBoxQueryStazioni = new JComboBox<>();
	private final JComboBox<String> jComboBoxQueryArchi = new JComboBox<>();
	private final JCheckBox jCheckBoxAutoColor = new JCheckBox();
	private final Map<String, JSpinner> spinners = new LinkedHashMap<>();

	public GrafoPuntualita(TrenoBase tb)
	{
		this.trenoBase = tb;
		try
		{
			// The application ends when the text bundle is missing or its VersioneProgramma entry
			// differs from the running program's version, so the texts always match the code.
			testi = ResourceBundle.getBundle("com.cymelia.graforete.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}
		// Obtained with this window as owner and handed back in dispose through
		// releaseInterfacciaOrario, so the two calls must stay paired.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		initComponents();
		caricaDati();
	}

	private void initComponents()
	{
		setTitle(testi.getString("GrafoPuntualita.titolo"));
		// The window does not close itself, so every close request goes through close(), which
		// decides whether the form or this window is disposed first.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent evt)
			{
				close();
			}
		});
		// Built before the tabs because it is also the source that caricaDati and salvaDati
		// delegate to.
		pannelloSelezione = new PannelloSelezioneCircolato(trenoBase, interfacciaOrario, testi);
		// Index + 1 is the query code of ElaborazioneStatistiche.
		jComboBoxQueryStazioni.addItem(testi.getString("GrafoPuntualita.stazioniPartenza"));
		jComboBoxQueryStazioni.addItem(testi.getString("GrafoPuntualita.stazioniArrivo"));
		jComboBoxQueryStazioni.addItem(testi.getString("GrafoPuntualita.stazioniSosta"));
		jComboBoxQueryArchi.addItem(testi.getString("GrafoPuntualita.archiPartenza"));
		jComboBoxQueryArchi.addItem(testi.getString("GrafoPuntualita.archiArrivo"));
		jComboBoxQueryArchi.addItem(testi.getString("GrafoPuntualita.archiPercorrenza"));
		jCheckBoxAutoColor.setText(testi.getString("GrafoPuntualita.autoColor"));
		jCheckBoxAutoColor.setSelected(true);

		JPanel jPanelStatistica = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		// Each riga call fills one grid row and moves gridy down, so the order of these calls is
		// the order of the rows on screen.
		riga(jPanelStatistica, c, "treni", jTextTreni);
		riga(jPanelStatistica, c, "statisticaStazioni", jComboBoxStatisticaStazioni);
		riga(jPanelStatistica, c, "queryStazioni", jComboBoxQueryStazioni);
		riga(jPanelStatistica, c, "statisticaArchi", jComboBoxStatisticaArchi);
		riga(jPanelStatistica, c, "queryArchi", jComboBoxQueryArchi);
		// Each spinner is stored under its key, and that key is at once the label suffix, the name
		// getValore answers to and the key in the saved values.
		spinner("soglia", 5, -1440, 1440, c, jPanelStatistica);
		spinner("taglioCode", 30, -1440, 1440, c, jPanelStatistica);
		spinner("taglioCodePercentuale", 100, 0, 100, c, jPanelStatistica);
		spinner("dMax", 10, 0, 1440, c, jPanelStatistica);
		spinner("p", 2, 0, 100, c, jPanelStatistica);
		c.gridx = 0;
		jPanelStatistica.add(jCheckBoxAutoColor, c);
		// The checkbox takes a whole row of its own by hand, because riga would add a label in
		// front of it.
		c.gridy++;
		// Thresholds green, yellow and red, used when the colours are not automatic: decreasing
		// for the I statistic (percentages), increasing for the others (delays).
		spinner("lowArchi", 2, -1440, 1440, c, jPanelStatistica);
		spinner("midArchi", 5, -1440, 1440, c, jPanelStatistica);
		spinner("highArchi", 10, -1440, 1440, c, jPanelStatistica);
		spinner("lowStazioni", 2, -1440, 1440, c, jPanelStatistica);
		spinner("midStazioni", 5, -1440, 1440, c, jPanelStatistica);
		spinner("highStazioni", 10, -1440, 1440, c, jPanelStatistica);
		// Added after setSelected(true) above, so that first change does not disable the threshold
		// spinners; caricaDati calls aggiornaSoglieAbilitate itself to bring them in line.
		jCheckBoxAutoColor.addItemListener(e -> aggiornaSoglieAbilitate());

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(testi.getString("GrafoPuntualita.selezione"), pannelloSelezione);
		tabs.addTab(testi.getString("GrafoPuntualita.statistica"), new JScrollPane(jPanelStatistica));

		JButton jButtonDisegna = new JButton(testi.getString("GrafoPuntualita.disegna"));
		jButtonDisegna.addActionListener(e -> disegna());
		JPanel jPanelBottoni = new JPanel();
		jPanelBottoni.add(jButtonDisegna);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(jPanelBottoni, BorderLayout.SOUTH);
		pack();
	}

	private void riga(JPanel pannello, GridBagConstraints c, String chiave, java.awt.Component componente)
	{
		c.gridx = 0;
		pannello.add(new JLabel(testi.getString("GrafoPuntualita." + chiave)), c);
		c.gridx = 1;
		pannello.add(componente, c);
		c.gridy++;
	}

	private void spinner(String chiave, int valore, int min, int max, GridBagConstraints c, JPanel pannello)
	{
		// Step 1 with int arguments gives an Integer model, which is what the cast in getValore
		// relies on.
		JSpinner s = new JSpinner(new SpinnerNumberModel(valore, min, max, 1));
		spinners.put(chiave, s);
		riga(pannello, c, chiave, s);
	}

	private void aggiornaSoglieAbilitate()
	{
		// Only the six colour thresholds depend on the checkbox; the statistic parameters stay
		// editable in both modes.
		for (String k : new String[] { "lowArchi", "midArchi", "highArchi", "lowStazioni", "midStazioni", "highStazioni" })
			spinners.get(k).setEnabled(!jCheckBoxAutoColor.isSelected());
	}

	int getValore(String chiave)
	{
		// The key must be one registered through spinner(), otherwise get returns null and the
		// call fails.
		return (Integer) spinners.get(chiave).getValue();
	}

	TipoStatistica getStatisticaStazioni()
	{
		return (TipoStatistica) jComboBoxStatisticaStazioni.getSelectedItem();
	}

	TipoStatistica getStatisticaArchi()
	{
		return (TipoStatistica) jComboBoxStatisticaArchi.getSelectedItem();
	}

	/** 1 departures, 2 arrivals, 3 dwell. */
	int getQueryStazioni()
	{
		return jComboBoxQueryStazioni.getSelectedIndex() + 1;
	}

	/** 1 departures, 2 arrivals, 3 travel time. */
	int getQueryArchi()
	{
		return jComboBoxQueryArchi.getSelectedIndex() + 1;
	}

	boolean isAutoColor()
	{
		return jCheckBoxAutoColor.isSelected();
	}

	/** The trains whose number matches the pattern of the trains field, in the file when one is given. */
	Set<IDTreno> getTreni(InterfacciaFile iFile)
	{
		// With no file chosen the trains come from the open timetable; a file is searched instead
		// because it is itself an InterfacciaTreni.
		InterfacciaTreni it = iFile == null ? interfacciaOrario.getTreni() : iFile;
		// The LinkedHashSet drops trains matched more than once by the pattern and keeps the order
		// in which they were found.
		return new LinkedHashSet<>(it.getIDTrenoDaNumeroGlobMultiplo(jTextTreni.getText().trim()));
	}

	/** Opens the graph form, or brings the open one forward, and recomputes its colours. */
	void disegna()
	{
		// A form that has been disposed is not reused: isDisplayable is false after dispose, and a
		// new one is built.
		if (form == null || !form.isDisplayable())
		{
			form = new GrafoPuntualitaForm(interfacciaOrario, trenoBase, con, testi, this);
			form.setVisible(true);
		}
		form.toFront();
		// Runs on every press, even when the form has just been created, and the work itself goes
		// to a background thread.
		form.panelPuntualita.aggiorna();
	}

	GrafoPuntualitaForm getForm()
	{
		return form;
	}

	private void caricaDati()
	{
		// The same map that salvaDati fills, so an entry left out there falls back to the defaults
		// below.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
		SalvataggiFrame.carica(this, valoriSalvati);
		pannelloSelezione.caricaDati(valoriSalvati);
		// Only spinners with a saved value are touched; the others keep the defaults given at
		// construction.
		for (Map.Entry<String, JSpinner> e : spinners.entrySet())
			if (valoriSalvati.get(e.getKey()) != null)
				e.getValue().setValue(valoriSalvati.get(e.getKey()));
		jTextTreni.setText((String) valoriSalvati.getOrDefault("Treni", "*"));
		// The statistics are saved as enum names and read back with valueOf; with nothing saved
		// both default to I.
		jComboBoxStatisticaStazioni.setSelectedItem(TipoStatistica.valueOf((String) valoriSalvati.getOrDefault("StatisticaStazioni", TipoStatistica.I.name())));
		jComboBoxStatisticaArchi.setSelectedItem(TipoStatistica.valueOf((String) valoriSalvati.getOrDefault("StatisticaArchi", TipoStatistica.I.name())));
		// Query codes are stored as 1 to 3 and turned back into indices: the default 1 selects
		// departures for stations, and the default 2 selects arrivals for arcs.
		jComboBoxQueryStazioni.setSelectedIndex((Integer) valoriSalvati.getOrDefault("QueryStazioni", 1) - 1);
		jComboBoxQueryArchi.setSelectedIndex((Integer) valoriSalvati.getOrDefault("QueryArchi", 2) - 1);
		jCheckBoxAutoColor.setSelected((Boolean) valoriSalvati.getOrDefault("AutoColor", true));
		// Called explicitly because setSelected fires the item listener only when the state
		// changes, and a saved true leaves the box unchanged.
		aggiornaSoglieAbilitate();
	}

	private void salvaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
		// Writes the same keys that caricaDati reads, with the query codes stored still counted
		// from 1.
		SalvataggiFrame.salva(this, valoriSalvati);
		pannelloSelezione.salvaDati(valoriSalvati);
		for (Map.Entry<String, JSpinner> e : spinners.entrySet())
			valoriSalvati.put(e.getKey(), e.getValue().getValue());
		valoriSalvati.put("Treni", jTextTreni.getText());
		valoriSalvati.put("StatisticaStazioni", getStatisticaStazioni().name());
		valoriSalvati.put("StatisticaArchi", getStatisticaArchi().name());
		valoriSalvati.put("QueryStazioni", getQueryStazioni());
		valoriSalvati.put("QueryArchi", getQueryArchi());
		valoriSalvati.put("AutoColor", isAutoColor());
	}

	@Override
	public void print()
	{
		// Printing acts on the graph, so it happens only while a form is showing.
		if (form != null && form.isDisplayable())
			form.print();
	}

	@Override
	public void save()
	{
	}

	@Override
	public void close()
	{
		// When the form is open, its own closing comes back here through dispose, so this window
		// is closed second.
		if (form != null && form.isDisplayable())
			form.close(); // the form disposes this window in turn
		else
			dispose();
	}

	/**
	 * Also reached when the graph form closes: the settings are saved and the timetable released
	 * once.
	 */
	@Override
	public void dispose()
	{
		// dispose can be reached both from close and from the form, and the flag keeps the saving
		// and the release to a single run.
		if (!chiuso)
		{
			chiuso = true;
			salvaDati();
			closeTrenoFrame();
			InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		}
		// The Swing dispose runs every time, even after the first call has already saved.
		super.dispose();
	}

	/**
	 * Timetable refresh notifications are ignored; the colours change only when draw is pressed.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList)
	{
	}

	@Override
	public void aggiornaBottoneSalva()
	{
	}
}
