/*
 * Reads the service descriptions from the periodicity data into a name-sorted map. Each one gets a
 * checkbox whose initial tick mirrors the grid's current set, and the checkbox-to-id pairs are
 * kept in that order. Confirming compares every box with the grid's set as it is at that moment
 * and sends only the differences: removals first, then additions, each call made only when its set
 * is non-empty. Cancel and the window's close button dispose the dialog without touching the grid.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.main.TrenoMain;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Chooses the services (periodicities) whose train families the grid timetable shows: every
 * service of the scenario is listed by name, ticked when the grid already shows it; OK adds the
 * newly ticked services and removes the unticked ones.
 */
public class AggiungiServizio extends JDialog
{
	private final Reticolare reticolare;
	/** Checkbox -> service id, in name order. */
	private final Map<JCheckBox, Integer> mapServizi = new LinkedHashMap<>();

	public AggiungiServizio(Reticolare reticolare, int idTipoCodice)
	{
		super(reticolare, true);
		this.reticolare = reticolare;
		ResourceBundle testi = null;
		// Stops the program when the text bundle is missing or its version differs from the
		// program's.
		try
		{
			testi = ResourceBundle.getBundle("com.cymelia.reticolare2.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}
		setTitle(testi.getString("Reticolare.aggiungiServizio"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Case-insensitive keys sort the names alphabetically. Descriptions that differ only in
		// case become one entry, which keeps the later id.
		Map<String, Integer> servizi = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		servizi.putAll(reticolare.interfacciaOrario.getPeriodicita().getDescrizioniServizi());
		Set<Integer> aggiunti = reticolare.getServiziAggiunti();
		for (Map.Entry<String, Integer> e : servizi.entrySet())
			mapServizi.put(new JCheckBox(e.getKey(), aggiunti.contains(e.getValue())), e.getValue());
		CheckBoxList lista = new CheckBoxList();
		lista.setListData(mapServizi.keySet().toArray(new JCheckBox[0]));
		lista.setVisibleRowCount(15);
		JButton jButtonOk = new JButton(testi.getString("Generic.OK"));
		jButtonOk.addActionListener(e -> conferma());
		JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
		jButtonAnnulla.addActionListener(e -> dispose());
		JPanel bottoni = new JPanel();
		bottoni.add(jButtonOk);
		bottoni.add(jButtonAnnulla);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(lista), BorderLayout.CENTER);
		getContentPane().add(bottoni, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(reticolare);
	}

	private void conferma()
	{
		// Read again here rather than reused from construction, so the comparison is against the
		// grid's set at confirmation time.
		Set<Integer> aggiunti = reticolare.getServiziAggiunti();
		Set<Integer> daAggiungere = new HashSet<>();
		Set<Integer> daRimuovere = new HashSet<>();
		for (Map.Entry<JCheckBox, Integer> e : mapServizi.entrySet())
		{
			// A box whose tick matches the grid's set lands in neither set, so unchanged services
			// cause no call.
			if (e.getKey().isSelected() && !aggiunti.contains(e.getValue()))
				daAggiungere.add(e.getValue());
			else if (!e.getKey().isSelected() && aggiunti.contains(e.getValue()))
				daRimuovere.add(e.getValue());
		}
		if (!daRimuovere.isEmpty())
			reticolare.rimuoviServizi(daRimuovere);
		if (!daAggiungere.isEmpty())
			reticolare.aggiungiServizi(daAggiungere);
		dispose();
	}
}
