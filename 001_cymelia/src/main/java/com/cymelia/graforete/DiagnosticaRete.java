/*
 * Holds the choices of the network diagnostics (selection panel, thresholds, colour limits) and on
 * Calcola hands them to a DiagnosticaReteWorker, which runs while a new DiagnosticaReteForm waits
 * locked. The constructor loads the texts, gets the timetable interface and a DBConnector on the
 * open scenario, builds the window and then restores the saved values. Spinners live in one
 * key-to-spinner map that drives the layout, the worker settings and the saving under NOME_MODULO.
 * close saves the values before releasing the timetable interface.
 */
package com.cymelia.graforete;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.orarioGrafico.InterfacciaTreni;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiProgressivaLocalitaLinea;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Network diagnostics: for the chosen lines, period and trains, computes from the recorded running
 * data the alarms of every arc (travel time, arrival and departure delays) and of every station
 * (dwell), one train at a time or all trains together, and shows them coloured against the
 * chosen thresholds in a DiagnosticaReteForm.
 */
public class DiagnosticaRete extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{
	/**
	 * Key under which the values of this window are kept among the saved values of the TrenoBase.
	 */
	private static final String NOME_MODULO = "DiagnosticaRete";

	private final TrenoBase trenoBase;
	ResourceBundle testi;
	private final InterfacciaOrario interfacciaOrario;
	/**
	 * One connector for the life of the window, on the scenario open at construction; every worker
	 * started by calcola reads through it.
	 */
	private final DBConnector con;

	private PannelloSelezioneCircolato pannelloSelezione;
	/**
	 * Pattern of train numbers, "*" by default; caricaDati replaces it with the saved one.
	 */
	private final JTextField jTextTreni = new JTextField("*", 20);
	private final JCheckBox jCheckBoxTrenoPerTreno = new JCheckBox();
	private final JCheckBox jCheckBoxColori = new JCheckBox();
	/** Spinners by saved-value key, in the order of the form. */
	private final Map<String, JSpinner> spinners = new java.util.LinkedHashMap<>();

	public DiagnosticaRete(TrenoBase tb)
	{
		this.trenoBase = tb;
		try
		{
			testi = ResourceBundle.getBundle("com.cymelia.graforete.testi", TrenoMain.lingua);
			// A version mismatch or a missing bundle exits the program with status 0 before any
			// window is built.
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		initComponents();
		// Must follow initComponents: the saved values go into spinners and fields that
		// initComponents creates.
		caricaDati();
	}

	private void initComponents()
	{
		setTitle(testi.getString("DiagnosticaRete.titolo"));
		// Closing goes through close so the values are saved and the timetable interface released.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent evt)
			{
				close();
			}
		});
		pannelloSelezione = new PannelloSelezioneCircolato(trenoBase, interfacciaOrario, testi);

		JPanel jPanelSoglie = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// One constraints object serves the whole panel; spinner moves gridy down one row per
		// call.
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		jCheckBoxTrenoPerTreno.setText(testi.getString("DiagnosticaRete.trenoPerTreno"));
		jCheckBoxColori.setText(testi.getString("DiagnosticaRete.abilitaColori"));
		jCheckBoxColori.setSelected(true);
		c.gridx = 0;
		jPanelSoglie.add(new JLabel(testi.getString("DiagnosticaRete.treni")), c);
		c.gridx = 1;
		jPanelSoglie.add(jTextTreni, c);
		c.gridy++;
		c.gridx = 0;
		jPanelSoglie.add(jCheckBoxTrenoPerTreno, c);
		c.gridx = 1;
		jPanelSoglie.add(jCheckBoxColori, c);
		c.gridy++;
		// Cut of the tails: delays from taglioCode up are dropped, then only the given percentage
		// of the trains, the least delayed, is kept.
		spinner("taglioCode", 30, -1440, 1440, c, jPanelSoglie);
		// Percentages run from 0 to 100; the time values are in minutes from -1440 to 1440, one
		// day either way.
		spinner("taglioCodePercentuale", 100, 0, 100, c, jPanelSoglie);
		spinner("taglioCodeSoste", 30, -1440, 1440, c, jPanelSoglie);
		spinner("taglioCodeSostePercentuale", 100, 0, 100, c, jPanelSoglie);
		spinner("sogliaStazioniI", 2, -1440, 1440, c, jPanelSoglie);
		spinner("sogliaPAI", 5, -1440, 1440, c, jPanelSoglie);
		spinner("sogliaPercorrenzaI", 2, -1440, 1440, c, jPanelSoglie);
		// The dMax values are limits in minutes and the p values percentages, one pair each for
		// stazioni, PA and percorrenza, all passed to setSoglieF.
		spinner("dMaxStazioni", 10, 0, 1440, c, jPanelSoglie);
		spinner("pStazioni", 2, 0, 100, c, jPanelSoglie);
		spinner("dMaxPA", 15, 0, 1440, c, jPanelSoglie);
		spinner("pPA", 2, 0, 100, c, jPanelSoglie);
		spinner("dMaxPercorrenza", 10, 0, 1440, c, jPanelSoglie);
		spinner("pPercorrenza", 2, 0, 100, c, jPanelSoglie);

		JPanel jPanelColori = new JPanel(new GridBagLayout());
		// Reset because the colour panel starts its own rows with the same constraints.
		c.gridy = 0;
		// The I alarms are percentages of punctual trains: green from the first threshold down.
		// The other alarms are delays: green up to the first threshold.
		for (String gruppo : new String[] { "IRitardo", "MRitardo", "FRitardo", "SumRitardo", "IStazione", "MStazione", "FStazione", "SumStazione" })
		{
			boolean decrescente = gruppo.startsWith("I");
			// Keys are "colore" + group + Min, Mid or Max, the same keys calcola reads; IRitardo
			// gets 90, 70, 50 and MRitardo 2, 5, 10.
			spinner("colore" + gruppo + "Min", decrescente ? 90 : 2, -1440, 1440, c, jPanelColori);
			spinner("colore" + gruppo + "Mid", decrescente ? 70 : 5, -1440, 1440, c, jPanelColori);
			spinner("colore" + gruppo + "Max", decrescente ? 50 : 10, -1440, 1440, c, jPanelColori);
		}

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(testi.getString("DiagnosticaRete.selezione"), pannelloSelezione);
		tabs.addTab(testi.getString("DiagnosticaRete.soglie"), new JScrollPane(jPanelSoglie));
		tabs.addTab(testi.getString("DiagnosticaRete.colori"), new JScrollPane(jPanelColori));

		JButton jButtonCalcola = new JButton(testi.getString("DiagnosticaRete.calcola"));
		jButtonCalcola.addActionListener(e -> calcola());
		JPanel jPanelBottoni = new JPanel();
		jPanelBottoni.add(jButtonCalcola);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(jPanelBottoni, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Adds one labelled row and registers the spinner under chiave; the label is the resource
	 * "DiagnosticaRete." + chiave, and the same key is used for saving and in calcola.
	 */
	private void spinner(String chiave, int valore, int min, int max, GridBagConstraints c, JPanel pannello)
	{
		JSpinner s = new JSpinner(new SpinnerNumberModel(valore, min, max, 1));
		spinners.put(chiave, s);
		c.gridx = 0;
		pannello.add(new JLabel(testi.getString("DiagnosticaRete." + chiave)), c);
		c.gridx = 1;
		pannello.add(s, c);
		c.gridy++;
	}

	private int valore(String chiave)
	{
		// The key must be one given to spinner, otherwise the map returns null and this throws.
		return (Integer) spinners.get(chiave).getValue();
	}

	/**
	 * The trains whose number matches the pattern of the trains field (several patterns may be
	 * separated by commas), among the trains of the file when one is chosen.
	 */
	Set<IDTreno> getTreni(InterfacciaFile iFile)
	{
		// Without a chosen file the trains come from the timetable interface.
		InterfacciaTreni it = iFile == null ? interfacciaOrario.getTreni() : iFile;
		// A LinkedHashSet keeps each train once even when several patterns match it, in the order
		// first returned.
		return new LinkedHashSet<>(it.getIDTrenoDaNumeroGlobMultiplo(jTextTreni.getText().trim()));
	}

	/**
	 * For each line, the first and the last locality along it by km point: the key is the
	 * locality at the smallest km point, the value the one at the largest.
	 */
	Map<Integer, Pair<Integer, Integer>> getMapLineeOD()
	{
		Map<Integer, Pair<Integer, Integer>> mapLineeOD = new HashMap<>();
		for (DatiLinea dl : interfacciaOrario.getInfrastruttura().mapLinee().values())
		{
			List<DatiProgressivaLocalitaLinea> l = interfacciaOrario.getInfrastruttura().getProgressiveLocalitaLinea(dl.getID());
			Integer idMin = null, idMax = null, min = null, max = null;
			for (DatiProgressivaLocalitaLinea dpll : l)
			{
				// The arrival km point is used when present, else the departure one; a locality
				// with neither is skipped.
				Integer p = dpll.getProgressivaArrivo() != null ? dpll.getProgressivaArrivo() : dpll.getProgressivaPartenza();
				if (p == null)
					continue;
				// Strict comparisons keep the first locality met at an equal km point; for km
				// points 12, 5, 30 the pair is the locality at 5 and the one at 30.
				if (min == null || p < min)
				{
					min = p;
					idMin = dpll.getIdLocalita();
				}
				if (max == null || p > max)
				{
					max = p;
					idMax = dpll.getIdLocalita();
				}
			}
			// A line with no km point at all is left out of the map.
			if (idMin != null)
				mapLineeOD.put(dl.getID(), new Pair<>(idMin, idMax));
		}
		return mapLineeOD;
	}

	/**
	 * Builds the worker with the choices of the window, opens the results form locked while it
	 * runs, and starts it; returns the worker, or null when the choices give nothing to compute.
	 */
	DiagnosticaReteWorker calcola()
	{
		InterfacciaFile iFile = pannelloSelezione.getInterfacciaFile();
		// A chosen file that yields no file interface ends here without a message.
		if (pannelloSelezione.isFileScelto() && iFile == null)
			return null;
		int da = pannelloSelezione.getCircolatoDa();
		int a = pannelloSelezione.getCircolatoA();
		Set<IDTreno> treni = getTreni(iFile);
		// An inverted period, such as from day 10 to day 3, or no matching train, gives a warning
		// and computes nothing.
		if (a < da || treni.isEmpty())
		{
			TrenoOptionPane.showMessageDialog(this, testi.getString("DiagnosticaRete.nienteDaCalcolare"), testi.getString("DiagnosticaRete.titolo"), 2);
			return null;
		}
		// A new form for every computation; the colour option is fixed when it is created.
		DiagnosticaReteForm form = new DiagnosticaReteForm(testi, jCheckBoxColori.isSelected());
		int idTipoCodice = pannelloSelezione.getIdTipoCodice();
		DiagnosticaReteWorker worker = new DiagnosticaReteWorker(interfacciaOrario, iFile, con, form,
				pannelloSelezione.getArchi(), da, a, pannelloSelezione.getGiornateOK(), treni,
				jCheckBoxTrenoPerTreno.isSelected(), new DatiInfrastrutturaGR(interfacciaOrario, idTipoCodice),
				interfacciaOrario.getInfrastruttura().mapArchi(), interfacciaOrario.getInfrastruttura().mapLinee(),
				getMapLineeOD(), idTipoCodice);
		// The worker receives the form's drTM1, drTM2, drcr1 and drcr2, so its results land in
		// this form.
		worker.drTM1 = form.drTM1;
		worker.drTM2 = form.drTM2;
		worker.drcr1 = form.drcr1;
		worker.drcr2 = form.drcr2;
		// The window takes minutes, the recorded running data are in seconds.
		worker.setTagliCode(valore("taglioCode") * 60, valore("taglioCodePercentuale"), valore("taglioCodeSoste") * 60, valore("taglioCodeSostePercentuale"));
		// Threshold minutes become seconds, for example 2 becomes 120.
		worker.setSoglieI(valore("sogliaStazioniI") * 60, valore("sogliaPAI") * 60, valore("sogliaPercorrenzaI") * 60);
		worker.setSoglieF(valore("dMaxStazioni") * 60, valore("pStazioni"), valore("dMaxPA") * 60, valore("pPA"), valore("dMaxPercorrenza") * 60, valore("pPercorrenza"));
		worker.setColoriIRitardo(valore("coloreIRitardoMin"), valore("coloreIRitardoMid"), valore("coloreIRitardoMax"));
		worker.setColoriMRitardo(valore("coloreMRitardoMin") * 60, valore("coloreMRitardoMid") * 60, valore("coloreMRitardoMax") * 60);
		worker.setColoriFRitardo(valore("coloreFRitardoMin") * 60, valore("coloreFRitardoMid") * 60, valore("coloreFRitardoMax") * 60);
		worker.setColoriSumRitardo(valore("coloreSumRitardoMin") * 60, valore("coloreSumRitardoMid") * 60, valore("coloreSumRitardoMax") * 60);
		worker.setColoriIStazione(valore("coloreIStazioneMin"), valore("coloreIStazioneMid"), valore("coloreIStazioneMax"));
		worker.setColoriMStazione(valore("coloreMStazioneMin") * 60, valore("coloreMStazioneMid") * 60, valore("coloreMStazioneMax") * 60);
		worker.setColoriFStazione(valore("coloreFStazioneMin") * 60, valore("coloreFStazioneMid") * 60, valore("coloreFStazioneMax") * 60);
		worker.setColoriSumStazione(valore("coloreSumStazioneMin") * 60, valore("coloreSumStazioneMid") * 60, valore("coloreSumStazioneMax") * 60);
		// The form is shown, marked as loading and set not cancellable before the worker starts.
		form.setVisible(true);
		form.setInCaricamento(testi.getString("DiagnosticaRete.calcoloInCorso"));
		form.setAnnullabile(false);
		worker.start();
		return worker;
	}

	private void caricaDati()
	{
		// The same saved map is read by the frame, the selection panel and the spinners; a key
		// with no value leaves the default of initComponents.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
		SalvataggiFrame.carica(this, valoriSalvati);
		pannelloSelezione.caricaDati(valoriSalvati);
		for (Map.Entry<String, JSpinner> e : spinners.entrySet())
			if (valoriSalvati.get(e.getKey()) != null)
				e.getValue().setValue(valoriSalvati.get(e.getKey()));
		// Missing keys fall back to the defaults: "*", train by train off, colours on.
		jTextTreni.setText((String) valoriSalvati.getOrDefault("Treni", "*"));
		jCheckBoxTrenoPerTreno.setSelected((Boolean) valoriSalvati.getOrDefault("TrenoPerTreno", false));
		jCheckBoxColori.setSelected((Boolean) valoriSalvati.getOrDefault("Colori", true));
	}

	private void salvaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
		SalvataggiFrame.salva(this, valoriSalvati);
		pannelloSelezione.salvaDati(valoriSalvati);
		for (Map.Entry<String, JSpinner> e : spinners.entrySet())
			valoriSalvati.put(e.getKey(), e.getValue().getValue());
		valoriSalvati.put("Treni", jTextTreni.getText());
		valoriSalvati.put("TrenoPerTreno", jCheckBoxTrenoPerTreno.isSelected());
		valoriSalvati.put("Colori", jCheckBoxColori.isSelected());
	}

	/**
	 * Print and save do nothing for this window.
	 */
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
		// Saving comes first, while the controls still hold the values the user left.
		salvaDati();
		closeTrenoFrame();
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	/**
	 * Refreshes are ignored; calcola reads arcs, lines and km points again each time it runs.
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
