/*
 * Swing panel that edits how an infrastructure layer is drawn and, when attached, how a simulation
 * layer shows its files and areas. setLayerInfrastruttura rebuilds the checkbox lists from the
 * layer's data and then pushes the value of every control into the layer through fireAllUpdates.
 * Each control's listener calls one apply method, and that method returns early while its layer is
 * null. Settings travel through a string-keyed map: salvaDati writes it, caricaDati reads it back
 * into the controls and reapplies them, and copiaValori chains the two.
 */
package com.cymelia.graforete2;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.main.TrenoMain;
import com.cymelia.ot.LayerSimulazione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Control panel of a LayerInfrastruttura: the drawing settings of the compact panel
 * (PannelloControlloLayerInfrastrutturaSmall), the thickness of the arcs, the extra labels, the
 * location types and lines shown and, when a simulation layer is attached, the transparency of
 * its files and areas. Every control writes its value into the attached layers at once.
 */
public class PannelloControlloLayerInfrastruttura extends javax.swing.JPanel
{
	/**
	 * Loaded in the constructor before initComponents, which takes every label text from it.
	 */
	private ResourceBundle testi;
	private LayerInfrastruttura infrastruttura;
	/**
	 * While null, the transparency rows stay hidden and applicaTrasparenze does nothing.
	 */
	private LayerSimulazione layerSimulazione;
	/** Set while the lists are rebuilt, so that their checkboxes do not write back into the layer. */
	private boolean aggiornando = false;

	/**
	 * Receives the same infrastructure layer, and it reads and writes the same saved-values map as
	 * this panel.
	 */
	private final PannelloControlloLayerInfrastrutturaSmall pannelloSmall = new PannelloControlloLayerInfrastrutturaSmall();
	/**
	 * The Float model starts at 1.0 and steps by 0.1 between 0.1 and 100. The value is cast to
	 * Float when applied and when loaded, so a saved SpessoreArchi must be a Float.
	 */
	private final JSpinner jSpinnerSpessoreArchi = new JSpinner(new SpinnerNumberModel(Float.valueOf(1.0f), Float.valueOf(0.1f), Float.valueOf(100.0f), Float.valueOf(0.1f)));
	private final JCheckBox jCheckBoxEtichetteAggiuntive = new JCheckBox();
	private final JCheckBox jCheckBoxLineaSingola = new JCheckBox();
	private final CheckBoxList jListTipiLocalita = new CheckBoxList();
	private final CheckBoxList jListLinee = new CheckBoxList();
	/**
	 * Ranges from 0 to 100 and starts at 50; the value goes to the simulation layer unchanged.
	 */
	private final JSlider jSliderTrasparenzaFiles = new JSlider(0, 100, 50);
	private final JSlider jSliderTrasparenzaAree = new JSlider(0, 100, 50);
	private final JLabel jLabelTrasparenzaFiles = new JLabel();
	private final JLabel jLabelTrasparenzaAree = new JLabel();

	public PannelloControlloLayerInfrastruttura(TrenoBase trenoBase)
	{
		try
		{
			// Exits the program when the bundle cannot be loaded or its VersioneProgramma text
			// differs from the running program's version.
			testi = ResourceBundle.getBundle("com.cymelia.graforete2.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (Exception e)
		{
			System.exit(0);
		}
		initComponents();
	}

	private void initComponents()
	{
		jCheckBoxEtichetteAggiuntive.setText(testi.getString("PannelloControlloLayerInfrastruttura.etichetteAggiuntive"));
		jCheckBoxLineaSingola.setText(testi.getString("PannelloControlloLayerInfrastruttura.lineaSingolaArchiSemplici"));
		jLabelTrasparenzaFiles.setText(testi.getString("PannelloControlloLayerInfrastruttura.trasparenzaFiles"));
		jLabelTrasparenzaAree.setText(testi.getString("PannelloControlloLayerInfrastruttura.trasparenzaAree"));
		jListTipiLocalita.setVisibleRowCount(6);
		jListLinee.setVisibleRowCount(6);

		// These listeners also fire when caricaDati sets values in code, so loading applies each
		// value at once.
		jSpinnerSpessoreArchi.addChangeListener(e -> applicaSpessoreArchi());
		jCheckBoxEtichetteAggiuntive.addItemListener(e -> applicaEtichetteAggiuntive());
		jCheckBoxLineaSingola.addItemListener(e -> applicaLineaSingola());
		jSliderTrasparenzaFiles.addChangeListener(e -> applicaTrasparenze());
		jSliderTrasparenzaAree.addChangeListener(e -> applicaTrasparenze());

		// A two-column grid: every row spans both columns except the thickness row, which has the
		// spinner in column 0 and its label in column 1.
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridwidth = 2;
		c.weightx = 1;
		c.gridy = 0;
		add(pannelloSmall, c);
		c.gridy++;
		c.gridwidth = 1;
		add(jSpinnerSpessoreArchi, c);
		c.gridx = 1;
		add(new JLabel(testi.getString("PannelloControlloLayerInfrastruttura.spessoreArchi")), c);
		c.gridx = 0;
		c.gridwidth = 2;
		c.gridy++;
		add(jCheckBoxEtichetteAggiuntive, c);
		c.gridy++;
		add(jCheckBoxLineaSingola, c);
		c.gridy++;
		add(new JLabel(testi.getString("PannelloControlloLayerInfrastruttura.tipiLocalita")), c);
		c.gridy++;
		add(new JScrollPane(jListTipiLocalita), c);
		c.gridy++;
		add(new JLabel(testi.getString("PannelloControlloLayerInfrastruttura.linee")), c);
		c.gridy++;
		add(new JScrollPane(jListLinee), c);
		c.gridy++;
		add(jLabelTrasparenzaFiles, c);
		c.gridy++;
		add(jSliderTrasparenzaFiles, c);
		c.gridy++;
		add(jLabelTrasparenzaAree, c);
		c.gridy++;
		add(jSliderTrasparenzaAree, c);
		// No simulation layer is attached yet, so the transparency rows start hidden.
		aggiornaVisibilitaSimulazione();
	}

	public void setLayerInfrastruttura(LayerInfrastruttura infrastruttura)
	{
		this.infrastruttura = infrastruttura;
		pannelloSmall.setLayerInfrastruttura(infrastruttura);
		// The lists are built first; fireAllUpdates then writes the panel's current values into
		// the new layer, replacing the layer's own settings.
		aggiornaListe();
		fireAllUpdates();
	}

	public void setLayerSimulazione(LayerSimulazione layerSimulazione)
	{
		this.layerSimulazione = layerSimulazione;
		aggiornaVisibilitaSimulazione();
		// Attaching a layer pushes both slider values at once; with null, the method only hides
		// the rows.
		applicaTrasparenze();
	}

	private void aggiornaVisibilitaSimulazione()
	{
		boolean b = layerSimulazione != null;
		jLabelTrasparenzaFiles.setVisible(b);
		jSliderTrasparenzaFiles.setVisible(b);
		jLabelTrasparenzaAree.setVisible(b);
		jSliderTrasparenzaAree.setVisible(b);
	}

	/**
	 * Rebuilds the lists of location types and lines from the data of the layer, each ticked when
	 * the layer shows it; names are those of the layer's code type.
	 */
	void aggiornaListe()
	{
		if (infrastruttura == null)
			return;
		// The item listeners below return while this flag is set.
		aggiornando = true;
		IDatiTipoCodice tipoCodice = infrastruttura.getTipoCodice();
		// Sorted ignoring case, so a later type whose name matches an earlier one ignoring case
		// replaces it and gets no checkbox of its own.
		TreeMap<String, IDatiTipoDiLocalita> tipi = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (IDatiTipoDiLocalita dtdl : infrastruttura.interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati())
		{
			String nome = tipoCodice == null ? dtdl.getDescrizioneDefault() : dtdl.getDescrizione(tipoCodice);
			// A type with no name is listed as its ID in parentheses.
			tipi.put(nome == null ? "(" + dtdl.getID() + ")" : nome, dtdl);
		}
		// The LinkedHashMap keeps the sorted order for the list, and the listener looks up its own
		// type here when clicked. The map is filled after the listener is created, which works
		// because the lookup only happens at click time.
		Map<JCheckBox, IDatiTipoDiLocalita> mapTipi = new LinkedHashMap<>();
		for (Map.Entry<String, IDatiTipoDiLocalita> e : tipi.entrySet())
		{
			JCheckBox jcb = new JCheckBox(e.getKey(), infrastruttura.getTipiLocalitaPermessi().contains(e.getValue()));
			// Each tick adds or removes a single type. The back buffer is then invalidated so that
			// the next repaint redraws it.
			jcb.addItemListener(ev -> {
				if (aggiornando)
					return;
				if (jcb.isSelected())
					infrastruttura.aggiungiTipoLocalitaPermessa(mapTipi.get(jcb));
				else
					infrastruttura.rimuoviTipoLocalitaPermessa(mapTipi.get(jcb));
				infrastruttura.invalidaBackBuffer();
				infrastruttura.pannelloGrafico.repaint();
			});
			mapTipi.put(jcb, e.getValue());
		}
		jListTipiLocalita.setListData(mapTipi.keySet().toArray(new JCheckBox[0]));

		TreeMap<String, Integer> linee = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (DatiLinea dl : infrastruttura.mapLinee.values())
		{
			String nome = tipoCodice == null ? dl.getDescrizioneDefault() : dl.getDescrizione(tipoCodice);
			String chiave = nome == null ? "(" + dl.getID() + ")" : nome;
			linee.put(linee.containsKey(chiave) ? chiave + " (" + dl.getID() + ")" : chiave, dl.getID());
		}
		Map<JCheckBox, Integer> mapLinee = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> e : linee.entrySet())
		{
			JCheckBox jcb = new JCheckBox(e.getKey(), infrastruttura.getLineePermesse().contains(e.getValue()));
			jcb.addItemListener(ev -> {
				if (aggiornando)
					return;
				// Unlike the types, a tick rebuilds the whole set of permitted line IDs from every
				// checkbox and replaces the layer's set.
				Set<Integer> permesse = new HashSet<>();
				for (Map.Entry<JCheckBox, Integer> e2 : mapLinee.entrySet())
					if (e2.getKey().isSelected())
						permesse.add(e2.getValue());
				infrastruttura.setLineePermesse(permesse);
				infrastruttura.invalidaBackBuffer();
				infrastruttura.pannelloGrafico.repaint();
			});
			mapLinee.put(jcb, e.getValue());
		}
		jListLinee.setListData(mapLinee.keySet().toArray(new JCheckBox[0]));
		aggiornando = false;
	}

	private void applicaSpessoreArchi()
	{
		if (infrastruttura == null)
			return;
		// Repaints without invalidating the back buffer, as applicaLineaSingola does. The
		// extra-label toggle and the list ticks invalidate it first.
		infrastruttura.setSpessoreArchi((Float) jSpinnerSpessoreArchi.getValue());
		infrastruttura.pannelloGrafico.repaint();
	}

	private void applicaEtichetteAggiuntive()
	{
		if (infrastruttura == null)
			return;
		infrastruttura.setMostraEtichetteAggiuntive(jCheckBoxEtichetteAggiuntive.isSelected());
		infrastruttura.invalidaBackBuffer();
		infrastruttura.pannelloGrafico.repaint();
	}

	private void applicaLineaSingola()
	{
		if (infrastruttura == null)
			return;
		infrastruttura.setLineaSingolaArchiSemplici(jCheckBoxLineaSingola.isSelected());
		infrastruttura.pannelloGrafico.repaint();
	}

	private void applicaTrasparenze()
	{
		if (layerSimulazione == null)
			return;
		// Both values are sent together, whichever slider moved.
		layerSimulazione.setTrasparenzaFiles(jSliderTrasparenzaFiles.getValue());
		layerSimulazione.setTrasparenzaAree(jSliderTrasparenzaAree.getValue());
		layerSimulazione.pannelloGrafico.repaint();
	}

	/** Writes the value of every control into the attached layers. */
	public void fireAllUpdates()
	{
		// Attaches the current layer to the compact panel again, then runs each apply step; a step
		// whose layer is null does nothing.
		pannelloSmall.setLayerInfrastruttura(infrastruttura);
		applicaSpessoreArchi();
		applicaEtichetteAggiuntive();
		applicaLineaSingola();
		applicaTrasparenze();
	}

	/**
	 * Restores the saved values; the location types and lines shown are restored only with
	 * filtri, otherwise the layer shows them all.
	 */
	public void caricaDati(Map<String, Object> valoriSalvati, boolean filtri)
	{
		// Without filtri, the method works on a copy, so the caller's map keeps the two filter
		// keys. This class never reads those keys; the copy only changes what
		// pannelloSmall.caricaDati receives.
		Map<String, Object> valori = valoriSalvati;
		if (!filtri)
		{
			valori = new HashMap<>(valoriSalvati);
			valori.remove("TipiLocalitaSelezionati");
			valori.remove("LineeSelezionate");
		}
		pannelloSmall.caricaDati(valori);
		try
		{
			// A missing key keeps the control's current value. A value of another type throws
			// ClassCastException, which is printed, and the controls after it in this block keep
			// their values.
			jSpinnerSpessoreArchi.setValue((Float) valori.getOrDefault("SpessoreArchi", jSpinnerSpessoreArchi.getValue()));
			jCheckBoxEtichetteAggiuntive.setSelected((Boolean) valori.getOrDefault("EtichetteAggiuntive", jCheckBoxEtichetteAggiuntive.isSelected()));
			jCheckBoxLineaSingola.setSelected((Boolean) valori.getOrDefault("LineaSingolaArchiSemplici", jCheckBoxLineaSingola.isSelected()));
			jSliderTrasparenzaFiles.setValue((Integer) valori.getOrDefault("TrasparenzaFiles", jSliderTrasparenzaFiles.getValue()));
			jSliderTrasparenzaAree.setValue((Integer) valori.getOrDefault("TrasparenzaAree", jSliderTrasparenzaAree.getValue()));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// The lists are rebuilt after loading so that their ticks match the layer, and then every
		// value is pushed again.
		aggiornaListe();
		fireAllUpdates();
	}

	/** Saves the values of the controls; the location types and lines shown only with filtri. */
	public void salvaDati(Map<String, Object> valoriSalvati, boolean filtri)
	{
		// The compact panel writes first. Without filtri, the two filter keys are then removed
		// from the caller's map itself.
		pannelloSmall.salvaDati(valoriSalvati);
		if (!filtri)
		{
			valoriSalvati.remove("TipiLocalitaSelezionati");
			valoriSalvati.remove("LineeSelezionate");
		}
		valoriSalvati.put("SpessoreArchi", jSpinnerSpessoreArchi.getValue());
		valoriSalvati.put("EtichetteAggiuntive", jCheckBoxEtichetteAggiuntive.isSelected());
		valoriSalvati.put("LineaSingolaArchiSemplici", jCheckBoxLineaSingola.isSelected());
		valoriSalvati.put("TrasparenzaFiles", jSliderTrasparenzaFiles.getValue());
		valoriSalvati.put("TrasparenzaAree", jSliderTrasparenzaAree.getValue());
	}

	/** Copies the values of the other panel into this one and into its layers. */
	void copiaValori(PannelloControlloLayerInfrastruttura altro)
	{
		Map<String, Object> valori = new HashMap<>();
		// Uses a fresh map with filtri true on both sides, so any filter keys the compact panel
		// saves are carried over too.
		altro.salvaDati(valori, true);
		caricaDati(valori, true);
	}
}
