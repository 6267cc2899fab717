/*
 * Builds the tabbed control panel of the network graph and sends each setting to the layers of the
 * graph that it holds. Each control's listener calls one apply method, which writes every value of
 * its group into the layer and repaints. salvaValori and caricaValori move all the settings
 * through a string-keyed map, which serves both the saved module data and copiaValori between two
 * panels. leggiFileUIC405 parses a capacity file and matches names to arc and locality ids through
 * every code type. When the panel has no data, initComponents is never run and tipoCodiceModel
 * stays null, and the package-visible entry points check for that null first.
 */
package com.cymelia.graforete2;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.layers.geo.ControlloLayerGeografico;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Control panel of the network graph: how it sits beside the network (overlapped or side by
 * side), the infrastructure file, the code type, the map, the drawing of the infrastructure, the
 * title, the legend and the coloured background, the UIC 405 capacity layers read from the files
 * that the UIC 405 window writes, and the localities without coordinates, which can be dragged
 * onto the map. GrafoRete keeps two of them, one per view, and copies the values of the visible
 * one into the other.
 */
public class PannelloControlloGrafoRete extends JPanel
{
	private final TrenoBase trenoBase;
	private final GrafoRete grafoRete;
	private ResourceBundle testi;
	/**
	 * Set only for the duration of salvaInfrastruttura and read through isSaving.
	 */
	private boolean saving = false;

	/**
	 * The two view choices, made exclusive by a ButtonGroup in initComponents; copiaValori copies
	 * their state from the other panel.
	 */
	JRadioButton jRadioButtonSovrapposto = new JRadioButton();
	JRadioButton jRadioButtonAffiancato = new JRadioButton();
	/**
	 * The models hold Float values, so the (Float) casts on getValue hold; widths run from 0.1 to
	 * 50 in steps of 0.5, starting at 1 and 12.
	 */
	JSpinner jSpinnerUICMinLineWidth = new JSpinner(new SpinnerNumberModel(Float.valueOf(1f), Float.valueOf(0.1f), Float.valueOf(50f), Float.valueOf(0.5f)));
	JSpinner jSpinnerUICMaxLineWidth = new JSpinner(new SpinnerNumberModel(Float.valueOf(12f), Float.valueOf(0.1f), Float.valueOf(50f), Float.valueOf(0.5f)));

	/**
	 * Still null when the constructor returns early; every package-visible method tests it and
	 * returns at once.
	 */
	private TipoCodiceComboBoxModel tipoCodiceModel;
	private final JComboBox<LayerInfrastruttura.TipoColoreArchi> jComboBoxColoriArchi = new JComboBox<>(LayerInfrastruttura.TipoColoreArchi.values());
	private ControlloLayerGeografico controlloLayerGeografico;
	private PannelloControlloLayerInfrastruttura pannelloControlloLayerInfrastruttura;
	private final JCheckBox jCheckBoxTitolo = new JCheckBox();
	private final JTextField jTextTitolo = new JTextField(15);
	private final JSpinner jSpinnerFontTitolo = new JSpinner(new SpinnerNumberModel(20, 4, 200, 1));
	private final JButton jButtonColoreTitolo = new JButton();
	/**
	 * Kept outside any widget; it changes only through the colour chooser or caricaValori.
	 */
	private Color coloreTitolo = Color.BLACK;
	private final JCheckBox jCheckBoxLegenda = new JCheckBox();
	private final JCheckBox jCheckBoxSfondo = new JCheckBox();
	private final JButton jButtonColoreSfondo = new JButton();
	private Color coloreSfondo = Color.WHITE;
	/**
	 * A percentage from 0 to 100, handed to the coloured layer as a float.
	 */
	private final JSpinner jSpinnerTrasparenzaSfondo = new JSpinner(new SpinnerNumberModel(50, 0, 100, 1));
	private UIC405LayerTableModel uic405TableModel;
	private final JTable jTableUIC405 = new JTable();
	private final JRadioButton jRadioButtonGradazione = new JRadioButton();
	private final JRadioButton jRadioButtonSoglie = new JRadioButton();
	/**
	 * Threshold values used only when jRadioButtonSoglie is selected; they start at 60 and 80.
	 */
	private final JSpinner jSpinnerSogliaMin = new JSpinner(new SpinnerNumberModel(60, 0, 1000, 1));
	private final JSpinner jSpinnerSogliaMax = new JSpinner(new SpinnerNumberModel(80, 0, 1000, 1));
	/**
	 * Filled by aggiornaLocalitaSenzaCoordinate from the infrastructure layer; the list's items
	 * can be dragged onto the map.
	 */
	private final DefaultListModel<String> localitaSenzaCoordinateModel = new DefaultListModel<>();
	private final JList<String> jListLocalitaSenzaCoordinate = new JList<>(localitaSenzaCoordinateModel);
	/**
	 * Pressing Enter centres the map on the locality whose name is typed.
	 */
	private final JTextField jTextCerca = new JTextField(15);

	public PannelloControlloGrafoRete(TrenoBase trenoBase, GrafoRete grafoRete, boolean sovrapposto)
	{
		this.trenoBase = trenoBase;
		this.grafoRete = grafoRete;
		try
		{
			// The bundle must carry the same VersioneProgramma as the running program; on a
			// mismatch or a failed load the JVM exits.
			testi = ResourceBundle.getBundle("com.cymelia.graforete2.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (Exception e)
		{
			System.exit(0);
		}
		// The no-argument constructor of GrafoRete builds its panels before any data exists.
		if (grafoRete == null || grafoRete.interfacciaOrario == null)
			return;
		// Only reached when there is data; setSelected on a radio button fires no ActionEvent, so
		// this does not switch the graph view.
		initComponents();
		jRadioButtonSovrapposto.setSelected(sovrapposto);
		jRadioButtonAffiancato.setSelected(!sovrapposto);
	}

	private InterfacciaOrario io()
	{
		// Read on each call, so a replaced schedule interface is picked up.
		return grafoRete.interfacciaOrario;
	}

	private void initComponents()
	{
		ButtonGroup bgVista = new ButtonGroup();
		bgVista.add(jRadioButtonSovrapposto);
		bgVista.add(jRadioButtonAffiancato);
		jRadioButtonSovrapposto.setText(testi.getString("PannelloControlloGrafoRete.sovrapposto"));
		jRadioButtonAffiancato.setText(testi.getString("PannelloControlloGrafoRete.affiancato"));
		// Only a user click fires these, switching the graph between overlapped and side-by-side
		// views.
		jRadioButtonSovrapposto.addActionListener(e -> grafoRete.setVistaSovrapposta());
		jRadioButtonAffiancato.addActionListener(e -> grafoRete.setVistaAffiancata());

		// The code types come from the common data of the current schedule interface.
		tipoCodiceModel = new TipoCodiceComboBoxModel(io().getDatiComuni().getDatiTipiCodice().getTipiCodice());
		JComboBox<IDatiTipoCodice> jComboBoxTipoCodice = new JComboBox<>(tipoCodiceModel);
		jComboBoxTipoCodice.addActionListener(e -> applicaTipoCodice());
		jComboBoxColoriArchi.addActionListener(e -> applicaColoriArchi());
		JButton jButtonApri = new JButton(testi.getString("PannelloControlloGrafoRete.apri"));
		jButtonApri.addActionListener(e -> {
			// After a file is opened, fireAllUpdates writes every panel value into the layer
			// again, so the loaded network is shown with the current settings.
			grafoRete.getLayerInfrastruttura().apriFile(true);
			fireAllUpdates();
		});
		JButton jButtonSalva = new JButton(testi.getString("PannelloControlloGrafoRete.salva"));
		jButtonSalva.addActionListener(e -> salvaInfrastruttura(false));
		JButton jButtonSalvaCome = new JButton(testi.getString("PannelloControlloGrafoRete.salvaCome"));
		jButtonSalvaCome.addActionListener(e -> salvaInfrastruttura(true));

		controlloLayerGeografico = new ControlloLayerGeografico(grafoRete.pannelloRete);
		pannelloControlloLayerInfrastruttura = new PannelloControlloLayerInfrastruttura(trenoBase);

		jCheckBoxTitolo.setText(testi.getString("PannelloControlloGrafoRete.mostraTitolo"));
		jButtonColoreTitolo.setText(testi.getString("PannelloControlloGrafoRete.colore"));
		// All three title controls call applicaTitolo, which sends every title value at once; the
		// text field applies only on Enter.
		jCheckBoxTitolo.addItemListener(e -> applicaTitolo());
		jTextTitolo.addActionListener(e -> applicaTitolo());
		jSpinnerFontTitolo.addChangeListener(e -> applicaTitolo());
		jButtonColoreTitolo.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, testi.getString("PannelloControlloGrafoRete.colore"), coloreTitolo);
			// The chooser returns null on cancel, which leaves the colour unchanged.
			if (c != null)
			{
				coloreTitolo = c;
				applicaTitolo();
			}
		});
		jCheckBoxLegenda.setText(testi.getString("PannelloControlloGrafoRete.mostraLegenda"));
		jCheckBoxLegenda.setSelected(true);
		jCheckBoxLegenda.addItemListener(e -> applicaLegenda());
		jCheckBoxSfondo.setText(testi.getString("PannelloControlloGrafoRete.sfondoColorato"));
		jButtonColoreSfondo.setText(testi.getString("PannelloControlloGrafoRete.colore"));
		jCheckBoxSfondo.addItemListener(e -> applicaSfondo());
		jSpinnerTrasparenzaSfondo.addChangeListener(e -> applicaSfondo());
		jButtonColoreSfondo.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, testi.getString("PannelloControlloGrafoRete.colore"), coloreSfondo);
			if (c != null)
			{
				coloreSfondo = c;
				applicaSfondo();
			}
		});

		// The table model gets the graph, so that its selections and removals act on the graph's
		// layers.
		uic405TableModel = new UIC405LayerTableModel(testi, grafoRete);
		jTableUIC405.setModel(uic405TableModel);
		ButtonGroup bgColori = new ButtonGroup();
		bgColori.add(jRadioButtonGradazione);
		bgColori.add(jRadioButtonSoglie);
		jRadioButtonGradazione.setText(testi.getString("PannelloControlloGrafoRete.gradazioneColori"));
		jRadioButtonSoglie.setText(testi.getString("PannelloControlloGrafoRete.soglieColori"));
		// Thresholds mode is the default, matching the false default of UICGradazione in
		// caricaValori.
		jRadioButtonSoglie.setSelected(true);
		jRadioButtonGradazione.addActionListener(e -> applicaColoriUIC());
		jRadioButtonSoglie.addActionListener(e -> applicaColoriUIC());
		jSpinnerSogliaMin.addChangeListener(e -> applicaColoriUIC());
		jSpinnerSogliaMax.addChangeListener(e -> applicaColoriUIC());
		jSpinnerUICMinLineWidth.addChangeListener(e -> {
			// The graph's thickness bound changes first, then applicaColoriUIC sends the new
			// widths to the legend.
			grafoRete.updateMinSpessoreLinee((Float) jSpinnerUICMinLineWidth.getValue());
			applicaColoriUIC();
		});
		jSpinnerUICMaxLineWidth.addChangeListener(e -> {
			grafoRete.updateMaxSpessoreLinee((Float) jSpinnerUICMaxLineWidth.getValue());
			applicaColoriUIC();
		});
		JButton jButtonAggiungiUIC = new JButton(testi.getString("PannelloControlloGrafoRete.aggiungiLayerUIC"));
		jButtonAggiungiUIC.addActionListener(e -> aggiungiLayerUIC());
		JButton jButtonRimuoviUIC = new JButton(testi.getString("PannelloControlloGrafoRete.rimuoviLayerUIC"));
		jButtonRimuoviUIC.addActionListener(e -> {
			Set<LayerUIC405> daRimuovere = new HashSet<>();
			// View row indexes are turned into model indexes before lookup; rows without a layer
			// give null, which is removed before the layers go.
			for (int riga : jTableUIC405.getSelectedRows())
				daRimuovere.add(uic405TableModel.getLayerAtRow(jTableUIC405.convertRowIndexToModel(riga)));
			daRimuovere.remove(null);
			uic405TableModel.removeLayers(daRimuovere);
			grafoRete.aggiornaLegenda();
		});
		JButton jButtonTuttiUIC = new JButton(testi.getString("PannelloControlloGrafoRete.selezionaTutti"));
		jButtonTuttiUIC.addActionListener(e -> uic405TableModel.selectAll());
		JButton jButtonNessunoUIC = new JButton(testi.getString("PannelloControlloGrafoRete.selezionaNessuno"));
		jButtonNessunoUIC.addActionListener(e -> uic405TableModel.deselectAll());
		JButton jButtonVistaUIC = new JButton(testi.getString("PannelloControlloGrafoRete.cambiaVista"));
		jButtonVistaUIC.addActionListener(e -> uic405TableModel.setChangeView());

		jListLocalitaSenzaCoordinate.setDragEnabled(true);
		// Searches the infrastructure layer by the typed text on Enter.
		jTextCerca.addActionListener(e -> grafoRete.getLayerInfrastruttura().centraSuLocalita(jTextCerca.getText()));

		// Each tab gets a fresh constraints object from vincoli, so its rows start again at gridy
		// 0.
		JPanel generale = griglia();
		GridBagConstraints c = vincoli();
		riga(generale, c, jRadioButtonSovrapposto, jRadioButtonAffiancato);
		riga(generale, c, new JLabel(testi.getString("PannelloControlloGrafoRete.tipoCodice")), jComboBoxTipoCodice);
		JPanel file = new JPanel();
		file.add(jButtonApri);
		file.add(jButtonSalva);
		file.add(jButtonSalvaCome);
		riga(generale, c, file, null);
		riga(generale, c, new JLabel(testi.getString("PannelloControlloGrafoRete.cerca")), jTextCerca);
		riga(generale, c, controlloLayerGeografico, null);
		riga(generale, c, jCheckBoxTitolo, null);
		riga(generale, c, jTextTitolo, jButtonColoreTitolo);
		riga(generale, c, new JLabel(testi.getString("PannelloControlloGrafoRete.dimensioneTitolo")), jSpinnerFontTitolo);
		riga(generale, c, jCheckBoxLegenda, null);
		riga(generale, c, jCheckBoxSfondo, jButtonColoreSfondo);
		riga(generale, c, new JLabel(testi.getString("PannelloControlloGrafoRete.trasparenzaSfondo")), jSpinnerTrasparenzaSfondo);

		JPanel infrastrutturaPanel = griglia();
		c = vincoli();
		riga(infrastrutturaPanel, c, new JLabel(testi.getString("PannelloControlloGrafoRete.coloriArchi")), jComboBoxColoriArchi);
		riga(infrastrutturaPanel, c, pannelloControlloLayerInfrastruttura, null);

		JPanel uic = griglia();
		c = vincoli();
		JPanel bottoniUIC = new JPanel();
		bottoniUIC.add(jButtonAggiungiUIC);
		bottoniUIC.add(jButtonRimuoviUIC);
		bottoniUIC.add(jButtonTuttiUIC);
		bottoniUIC.add(jButtonNessunoUIC);
		bottoniUIC.add(jButtonVistaUIC);
		riga(uic, c, bottoniUIC, null);
		JScrollPane spTabella = new JScrollPane(jTableUIC405);
		// Fixed preferred sizes keep the table and list at a usable height inside the scrolling
		// tab.
		spTabella.setPreferredSize(new java.awt.Dimension(300, 150));
		riga(uic, c, spTabella, null);
		riga(uic, c, new JLabel(testi.getString("PannelloControlloGrafoRete.spessoreMinimo")), jSpinnerUICMinLineWidth);
		riga(uic, c, new JLabel(testi.getString("PannelloControlloGrafoRete.spessoreMassimo")), jSpinnerUICMaxLineWidth);
		riga(uic, c, jRadioButtonGradazione, jRadioButtonSoglie);
		riga(uic, c, new JLabel(testi.getString("PannelloControlloGrafoRete.sogliaMinima")), jSpinnerSogliaMin);
		riga(uic, c, new JLabel(testi.getString("PannelloControlloGrafoRete.sogliaMassima")), jSpinnerSogliaMax);

		JPanel senzaCoordinate = griglia();
		c = vincoli();
		riga(senzaCoordinate, c, new JLabel(testi.getString("PannelloControlloGrafoRete.trascinaLocalita")), null);
		JScrollPane spLista = new JScrollPane(jListLocalitaSenzaCoordinate);
		spLista.setPreferredSize(new java.awt.Dimension(300, 200));
		riga(senzaCoordinate, c, spLista, null);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(testi.getString("PannelloControlloGrafoRete.generale"), new JScrollPane(generale));
		tabs.addTab(testi.getString("PannelloControlloGrafoRete.infrastruttura"), new JScrollPane(infrastrutturaPanel));
		tabs.addTab(testi.getString("PannelloControlloGrafoRete.uic405"), new JScrollPane(uic));
		tabs.addTab(testi.getString("PannelloControlloGrafoRete.localitaSenzaCoordinate"), new JScrollPane(senzaCoordinate));
		setLayout(new java.awt.BorderLayout());
		add(tabs, java.awt.BorderLayout.CENTER);
		// Sized to its preferred size; aggiorna does the same after the lists change.
		setSize(getPreferredSize());
	}

	private static JPanel griglia()
	{
		return new JPanel(new GridBagLayout());
	}

	private static GridBagConstraints vincoli()
	{
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		return c;
	}

	/** One row: a with b beside it, or a across both columns when b is null. */
	private static void riga(JPanel p, GridBagConstraints c, java.awt.Component a, java.awt.Component b)
	{
		// For example, riga(p, c, label, spinner) puts the label in column 0 with weight 0 and the
		// spinner in column 1 with weight 1, while riga(p, c, panel, null) spans both columns with
		// weight 1; gridy then moves to the next row.
		c.gridx = 0;
		c.gridwidth = b == null ? 2 : 1;
		c.weightx = b == null ? 1 : 0;
		p.add(a, c);
		if (b != null)
		{
			c.gridx = 1;
			c.weightx = 1;
			p.add(b, c);
		}
		c.gridy++;
	}

	private void salvaInfrastruttura(boolean chiediFile)
	{
		// The finally block clears the flag even when salva throws.
		saving = true;
		try
		{
			grafoRete.getLayerInfrastruttura().salva(chiediFile);
		}
		finally
		{
			saving = false;
		}
	}

	/** True while the infrastructure is being saved from this panel. */
	boolean isSaving()
	{
		return saving;
	}

	private void applicaTipoCodice()
	{
		// With no code type selected nothing is applied.
		if (tipoCodiceModel.getSelectedItem() == null)
			return;
		// The layer gets the code type first, because the lists and the localities without
		// coordinates are refreshed from it with names in that type.
		grafoRete.getLayerInfrastruttura().setTipoCodice(tipoCodiceModel.getSelectedItem());
		pannelloControlloLayerInfrastruttura.aggiornaListe();
		aggiornaLocalitaSenzaCoordinate();
		grafoRete.repaint();
	}

	private void applicaColoriArchi()
	{
		grafoRete.getLayerInfrastruttura().setColoriArchi((LayerInfrastruttura.TipoColoreArchi) jComboBoxColoriArchi.getSelectedItem());
		grafoRete.repaint();
	}

	private void applicaTitolo()
	{
		grafoRete.aggiornaTitolo(jCheckBoxTitolo.isSelected(), jTextTitolo.getText(), (Integer) jSpinnerFontTitolo.getValue(), coloreTitolo);
		grafoRete.repaint();
	}

	private void applicaLegenda()
	{
		grafoRete.getLayerLegenda().setIsVisualizzato(jCheckBoxLegenda.isSelected());
		grafoRete.repaint();
	}

	private void applicaSfondo()
	{
		// All three background values go out on every change, whichever control fired.
		LayerColorato lc = grafoRete.getLayerColorato();
		lc.setVisible(jCheckBoxSfondo.isSelected());
		// For example, a spinner value of 50 is passed as 50.0f.
		lc.setTransparency(((Integer) jSpinnerTrasparenzaSfondo.getValue()).floatValue());
		lc.setColorRGB(coloreSfondo);
		grafoRete.repaint();
	}

	/** Applies the colour mode and the line widths of the UIC 405 layers and updates the legend. */
	private void applicaColoriUIC()
	{
		// The thresholds are read even in gradient mode, where the legend receives null in their
		// place.
		int min = (Integer) jSpinnerSogliaMin.getValue();
		int max = (Integer) jSpinnerSogliaMax.getValue();
		if (jRadioButtonGradazione.isSelected())
			uic405TableModel.setUsaGradazioneColori();
		else
			uic405TableModel.setUsaSoglieColori(min, max);
		// For example, thresholds 60 and 80 with widths 1 and 12 give aggiornaLegenda(1.0, 12.0,
		// false, 60, 80); in gradient mode they give (1.0, 12.0, true, null, null).
		grafoRete.aggiornaLegenda((Float) jSpinnerUICMinLineWidth.getValue(), (Float) jSpinnerUICMaxLineWidth.getValue(),
				jRadioButtonGradazione.isSelected(), jRadioButtonSoglie.isSelected() ? min : null, jRadioButtonSoglie.isSelected() ? max : null);
		grafoRete.repaint();
	}

	/** Asks for a UIC 405 capacity file and adds its layer to the graph and to the table. */
	private void aggiungiLayerUIC()
	{
		JFileChooser fc = new JFileChooser();
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// Output collections that leggiFileUIC405 fills; on a failed read they are discarded.
		Map<Integer, Float> mapCapacita = new HashMap<>();
		Map<Integer, Integer> mapContaTreni = new HashMap<>();
		Set<Integer> localitaPrincipali = new HashSet<>();
		LayerUIC405Info info;
		try
		{
			info = leggiFileUIC405(fc.getSelectedFile(), io(), mapCapacita, mapContaTreni, localitaPrincipali);
		}
		catch (IOException | RuntimeException ex)
		{
			// Covers I/O errors and number-format errors from the file; the message is shown and
			// no layer is added.
			TrenoOptionPane.showMessageDialog(this, testi.getString("PannelloControlloGrafoRete.erroreFileUIC"), testi.getString("PannelloControlloGrafoRete.errore"), 2);
			return;
		}
		// The layer starts with the panel's current colour mode and thresholds; on null the table
		// is left unchanged.
		LayerUIC405 layer = grafoRete.addLayerUIC(info, mapCapacita, mapContaTreni, localitaPrincipali,
				jRadioButtonSoglie.isSelected(), (Integer) jSpinnerSogliaMin.getValue(), (Integer) jSpinnerSogliaMax.getValue());
		if (layer != null)
		{
			uic405TableModel.addLayer(layer);
			applicaColoriUIC();
		}
	}

	/**
	 * Reads a UIC 405 capacity file as the UIC 405 window writes it (';'-separated UTF-8 lines:
	 * "info;key;value", then "edge;arc;capacity;trains" and "node;locality"): fills the capacity
	 * and train count of each arc and the main localities, found by their names in any code type,
	 * and returns the description of the layer. Arcs and localities that the scenario lacks are
	 * skipped; a missing train count counts as 0.
	 */
	static LayerUIC405Info leggiFileUIC405(File file, InterfacciaOrario io, Map<Integer, Float> mapCapacita,
			Map<Integer, Integer> mapContaTreni, Set<Integer> localitaPrincipali) throws IOException
	{
		Map<String, String> info = new HashMap<>();
		Map<String, Integer> archi = new HashMap<>();
		Map<String, Integer> localita = new HashMap<>();
		// putIfAbsent keeps the first id met for a name: an earlier code type, and within it the
		// first arc or locality found, wins over later ones.
		for (IDatiTipoCodice dtc : io.getDatiComuni().getDatiTipiCodice().getTipiCodice())
		{
			for (DatiArco da : io.getInfrastruttura().mapArchi().values())
				if (da.getDescrizione(dtc) != null)
					archi.putIfAbsent(da.getDescrizione(dtc), da.idArco);
			for (DatiLocalita dl : io.getInfrastruttura().mapLocalita().values())
				if (dl.getDescrizione(dtc) != null)
					localita.putIfAbsent(dl.getDescrizione(dtc), dl.idLocalita);
		}
		try (BufferedReader br = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			String riga;
			while ((riga = br.readLine()) != null)
			{
				// The -1 limit keeps trailing empty fields, so "edge;A;12.5;" gives four fields
				// with an empty train count, which becomes 0.
				String[] campi = riga.split(";", -1);
				// Short lines, unknown kinds and names that the scenario lacks are skipped; a
				// repeated info key keeps the later value.
				if (campi[0].equals("info") && campi.length >= 3)
					info.put(campi[1], campi[2]);
				else if (campi[0].equals("edge") && campi.length >= 4 && archi.containsKey(campi[1]))
				{
					int idArco = archi.get(campi[1]);
					// The capacity must use a dot as its decimal mark; a bad number throws
					// NumberFormatException, which the caller catches.
					mapCapacita.put(idArco, Float.parseFloat(campi[2]));
					mapContaTreni.put(idArco, campi[3].isEmpty() || campi[3].equals("null") ? 0 : Integer.parseInt(campi[3]));
				}
				else if (campi[0].equals("node") && campi.length >= 2 && localita.containsKey(campi[1]))
					localitaPrincipali.add(localita.get(campi[1]));
			}
		}
		// Missing entries take defaults: the file name as name, 0 for numbers through intero and
		// decimale, false for peak unless "true" in any case; date is read as milliseconds since
		// the epoch.
		return new LayerUIC405Info(info.getOrDefault("name", file.getName()), intero(info.get("startHour")), intero(info.get("duration")),
				Boolean.parseBoolean(info.get("peak")), decimale(info.get("singleTrackBuffer")), decimale(info.get("doubleTrackBuffer")),
				decimale(info.get("sectionMargin")), info.get("date") == null ? null : new Date(Long.parseLong(info.get("date"))),
				info.get("schematicNetworkFile"));
	}

	private static int intero(String s)
	{
		try
		{
			// A null or non-numeric string throws, and the catch turns it into 0; " 7 " gives 7.
			return Integer.parseInt(s.trim());
		}
		catch (RuntimeException ex)
		{
			return 0;
		}
	}

	private static double decimale(String s)
	{
		try
		{
			// A comma becomes a dot first, so "1,5" gives 1.5; null or bad text gives 0.
			return Double.parseDouble(s.trim().replace(',', '.'));
		}
		catch (RuntimeException ex)
		{
			return 0;
		}
	}

	/** Refreshes the lists of the panel with the current data of the layers. */
	void aggiorna()
	{
		if (tipoCodiceModel == null)
			return;
		if (tipoCodiceModel.getSelectedItem() != null)
			grafoRete.getLayerInfrastruttura().setTipoCodice(tipoCodiceModel.getSelectedItem());
		// The sub-panel is pointed at the graph's current infrastructure layer, which may be a
		// different instance from before.
		pannelloControlloLayerInfrastruttura.setLayerInfrastruttura(grafoRete.getLayerInfrastruttura());
		aggiornaLocalitaSenzaCoordinate();
		// The lists may have grown, so the panel is resized to its new preferred size.
		setSize(getPreferredSize());
	}

	/** Lists again the localities shown that have no coordinates. */
	void aggiornaLocalitaSenzaCoordinate()
	{
		if (tipoCodiceModel == null)
			return;
		// A new handler is bound each time to the current layer, so a dropped locality goes to the
		// layer being shown.
		jListLocalitaSenzaCoordinate.setTransferHandler(new ListaLocalitaSenzaCoordinateTransferHandler(grafoRete.getLayerInfrastruttura()));
		localitaSenzaCoordinateModel.clear();
		for (String s : grafoRete.getLayerInfrastruttura().getListaLocalitaSenzaCoordinate())
			localitaSenzaCoordinateModel.addElement(s);
	}

	/** Writes every value of the panel into the layers of the graph (after they are rebuilt). */
	void fireAllUpdates()
	{
		if (tipoCodiceModel == null)
			return;
		// The code type goes first so that the infrastructure sub-panel and later steps work with
		// names in that type.
		applicaTipoCodice();
		pannelloControlloLayerInfrastruttura.setLayerInfrastruttura(grafoRete.getLayerInfrastruttura());
		applicaColoriArchi();
		applicaTitolo();
		applicaLegenda();
		applicaSfondo();
		applicaColoriUIC();
	}

	private void salvaValori(Map<String, Object> valori)
	{
		valori.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
		// The arc colour mode is stored by its enum name so that caricaValori can restore it with
		// valueOf.
		valori.put("ColoriArchi", ((LayerInfrastruttura.TipoColoreArchi) jComboBoxColoriArchi.getSelectedItem()).name());
		valori.put("MostraTitolo", jCheckBoxTitolo.isSelected());
		valori.put("Titolo", jTextTitolo.getText());
		valori.put("FontTitolo", jSpinnerFontTitolo.getValue());
		valori.put("ColoreTitolo", coloreTitolo);
		valori.put("MostraLegenda", jCheckBoxLegenda.isSelected());
		valori.put("Sfondo", jCheckBoxSfondo.isSelected());
		valori.put("ColoreSfondo", coloreSfondo);
		valori.put("TrasparenzaSfondo", jSpinnerTrasparenzaSfondo.getValue());
		valori.put("UICMinLineWidth", jSpinnerUICMinLineWidth.getValue());
		valori.put("UICMaxLineWidth", jSpinnerUICMaxLineWidth.getValue());
		valori.put("UICGradazione", jRadioButtonGradazione.isSelected());
		valori.put("UICSogliaMin", jSpinnerSogliaMin.getValue());
		valori.put("UICSogliaMax", jSpinnerSogliaMax.getValue());
		// The map sub-panel and the infrastructure sub-panel add their own keys to the same map.
		controlloLayerGeografico.salvaDati(valori);
		pannelloControlloLayerInfrastruttura.salvaDati(valori, true);
	}

	private void caricaValori(Map<String, Object> valori)
	{
		try
		{
			// Each missing key falls back to the control's initial default; a value of the wrong
			// type or an unknown enum name throws and stops the assignments after it.
			if (valori.get("TipoCodice") != null)
				tipoCodiceModel.setSelectedItemId((Integer) valori.get("TipoCodice"));
			jComboBoxColoriArchi.setSelectedItem(LayerInfrastruttura.TipoColoreArchi.valueOf((String) valori.getOrDefault("ColoriArchi", LayerInfrastruttura.TipoColoreArchi.STANDARD.name())));
			jCheckBoxTitolo.setSelected((Boolean) valori.getOrDefault("MostraTitolo", false));
			jTextTitolo.setText((String) valori.getOrDefault("Titolo", ""));
			jSpinnerFontTitolo.setValue(valori.getOrDefault("FontTitolo", 20));
			coloreTitolo = (Color) valori.getOrDefault("ColoreTitolo", Color.BLACK);
			jCheckBoxLegenda.setSelected((Boolean) valori.getOrDefault("MostraLegenda", true));
			jCheckBoxSfondo.setSelected((Boolean) valori.getOrDefault("Sfondo", false));
			coloreSfondo = (Color) valori.getOrDefault("ColoreSfondo", Color.WHITE);
			jSpinnerTrasparenzaSfondo.setValue(valori.getOrDefault("TrasparenzaSfondo", 50));
			jSpinnerUICMinLineWidth.setValue(valori.getOrDefault("UICMinLineWidth", 1f));
			jSpinnerUICMaxLineWidth.setValue(valori.getOrDefault("UICMaxLineWidth", 12f));
			// Both buttons are set explicitly rather than relying on the group.
			boolean gradazione = (Boolean) valori.getOrDefault("UICGradazione", false);
			jRadioButtonGradazione.setSelected(gradazione);
			jRadioButtonSoglie.setSelected(!gradazione);
			jSpinnerSogliaMin.setValue(valori.getOrDefault("UICSogliaMin", 60));
			jSpinnerSogliaMax.setValue(valori.getOrDefault("UICSogliaMax", 80));
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
		}
		// Outside the try, so the sub-panels load even when an assignment above threw.
		controlloLayerGeografico.caricaDati(valori);
		pannelloControlloLayerInfrastruttura.caricaDati(valori, true);
		// Widget setters alone do not send every value (the colours are plain fields with no
		// listener), so everything is applied to the layers here.
		fireAllUpdates();
	}

	/** Restores the saved values of the module (saved across databases). */
	void caricaDati(TrenoBase tb, String nomeModulo)
	{
		if (tipoCodiceModel == null)
			return;
		// The map is the one that salvaDati writes for the same module name.
		caricaValori(tb.getValoriSalvatiCrossDatabase(nomeModulo));
	}

	void salvaDati(TrenoBase tb, String nomeModulo)
	{
		if (tipoCodiceModel == null)
			return;
		salvaValori(tb.getValoriSalvatiCrossDatabase(nomeModulo));
	}

	/** Takes over the values and the UIC 405 layers of the other panel. */
	void copiaValori(PannelloControlloGrafoRete altro)
	{
		// Both panels must have their components built, or nothing is copied.
		if (tipoCodiceModel == null || altro.tipoCodiceModel == null)
			return;
		Map<String, Object> valori = new HashMap<>();
		// The values pass through a fresh map with the same keys as a save; the view buttons are
		// not in it, so they are copied directly below, and the UIC 405 layers through updateData.
		altro.salvaValori(valori);
		caricaValori(valori);
		jRadioButtonSovrapposto.setSelected(altro.jRadioButtonSovrapposto.isSelected());
		jRadioButtonAffiancato.setSelected(altro.jRadioButtonAffiancato.isSelected());
		uic405TableModel.updateData(altro.uic405TableModel);
	}
}
