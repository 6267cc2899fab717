/*
 * Builds a control window whose tabs hold the settings for time-distance charts of corridors, and
 * keeps every chart it has opened in step with them. Choosing a corridor, a date, a start hour and
 * a duration and pressing load creates or reuses that corridor's chart window. aggiornaContenuto
 * then fills the chart with the train paths on the corridor's arcs and with the category,
 * collection and location-type filters, and applicaImpostazioni copies every display control onto
 * it. Later control changes go through applica, which updates, invalidates and repaints all charts
 * in orariGraficiBase, while micro-simulated occupations are pulled into each chart whenever its
 * content is reloaded. Settings are restored from the module's saved values in the constructor and
 * written back in close, and timetable data refreshes reload or flag the affected charts.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.FontChooser;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.comboBoxModels.GruppoCollezioniComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.CalcoloOccupazioniMicro;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.TimeInterval;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.michaelbaranov.microba.calendar.DatePicker;

/**
 * Control window of the graphic timetable: one time-distance chart per corridor, over the chosen
 * day, start hour and duration, all sharing the display options and the filters (location types
 * with their lines, train categories and collections) set here. It can also compute with the
 * micro-simulation the block occupations of the trains shown and draw them on the charts. Reacts
 * to timetable data refreshes.
 */
public class ControlloOrarioGrafico extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{
	/**
	 * Key of this window's saved values in trenoBase, also handed to the location types table
	 * model.
	 */
	private static final String NOME_MODULO = "ControlloOrarioGrafico";

	private final TrenoBase trenoBase;
	private ResourceBundle testi;
	private final InterfacciaOrario interfacciaOrario;

	/**
	 * Chart per corridor id, added or replaced only by caricaOrarioGrafico and never removed in
	 * this class; applica, carica, calcolaOccupazioniMicro and dataRefreshed all iterate it.
	 */
	private final Map<Integer, OrarioGraficoBase> orariGraficiBase = new HashMap<>();
	/**
	 * Window per corridor id; caricaOrarioGrafico replaces an entry whose window is no longer
	 * displayable.
	 */
	private final Map<Integer, FinestraOrarioGraficoBase> finestreOrarioGrafico = new HashMap<>();
	private Map<Integer, IDatiCorridoio> mapDatiCorridoi;
	private Map<Integer, DatiCollezione> mapCollezioni;
	/**
	 * Id of the corridor picked in the list, or null; aggiornaCorridoi clears it when the corridor
	 * disappears or fails the station filter, and caricaOrarioGrafico refuses to run while it is
	 * null.
	 */
	private Integer idCorridoioSelezionato = null;
	/**
	 * Ids of the categories whose trains are shown; the category checkboxes edit this set in place
	 * and it is handed to every chart.
	 */
	private Set<Integer> categoriePermesse = new HashSet<>();
	/**
	 * Ids of the collections whose trains are shown; it may hold null, which stands for trains
	 * without a collection.
	 */
	private Set<Integer> collezioniPermesse = new HashSet<>();
	/**
	 * Collection id to its checkbox, in description order; rebuilt by aggiornaFiltroCollezioni and
	 * read when a group is chosen.
	 */
	private LinkedHashMap<Integer, JCheckBox> mapCheckboxCollezioni = new LinkedHashMap<>();
	/**
	 * Set while code is ticking collection boxes or moving the group combo, so the two listeners
	 * do not set each other off.
	 */
	private boolean isSelectingGroupOfCollections = false;
	/**
	 * The last micro-simulation started, null until the first; every method here that uses it
	 * checks for null first.
	 */
	private CalcoloOccupazioniMicro calcoloOccupazioniMicro;

	private TipoCodiceComboBoxModel tipoCodiceModel;
	private GruppoCollezioniComboBoxModel gruppoCollezioniModel;
	/**
	 * Built only after caricaDati in the constructor, so code that can run earlier checks it for
	 * null.
	 */
	private VisualizzazioneTipiDiLocalitaTableModel tipiDiLocalitaTableModel;

	private final JComboBox<Object> jComboBoxTipoCodice = new JComboBox<>();
	private final SearchField searchFieldFiltroStazione = new SearchField();
	private final JList<String> jListCorridoi = new JList<>();
	private final DatePicker datePickerData = new DatePicker();
	private final PlaceHolderTextField placeHolderOraInizio = new PlaceHolderTextField();
	private final PlaceHolderTextField placeHolderDurata = new PlaceHolderTextField();
	private final JTable jTableTipiDiLocalita = new JTable();
	private final CheckBoxList jListCategorie = new CheckBoxList();
	private final CheckBoxList jListCollezioni = new CheckBoxList();
	private final JComboBox<Object> jComboBoxGruppoCollezioni = new JComboBox<>();

	/** Display checkboxes by saved-value key. */
	private final Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();
	private final JRadioButton jRadioButtonTitoloOD = new JRadioButton();
	private final JRadioButton jRadioButtonTitoloCorridoio = new JRadioButton();
	private final JRadioButton jRadioButtonKmPoints = new JRadioButton();
	private final JRadioButton jRadioButtonInterdistanze = new JRadioButton();
	private final JComboBox<String> jComboBoxVisualizzazioneNumeri = new JComboBox<>();
	private final JComboBox<String> jComboBoxPosizioneNumeri = new JComboBox<>();
	private final JComboBox<String> jComboBoxNascondiStazioni = new JComboBox<>();
	private final JComboBox<String> jComboBoxColoriTreni = new JComboBox<>();
	private final PlaceHolderTextField placeHolderFont = new PlaceHolderTextField();
	private final JSpinner jSpinnerTaccheCorte = new JSpinner(new SpinnerNumberModel(1, 1, 1440, 1));
	private final JSpinner jSpinnerTaccheLunghe = new JSpinner(new SpinnerNumberModel(5, 1, 1440, 1));
	private final JSpinner jSpinnerTaccheGrigie = new JSpinner(new SpinnerNumberModel(60, 1, 1440, 1));
	/**
	 * Width and height for chart windows, used only while custom sizes are ticked, from 100 to
	 * 20000 in steps of 10.
	 */
	private final JSpinner jSpinnerLarghezza = new JSpinner(new SpinnerNumberModel(500, 100, 20000, 10));
	private final JSpinner jSpinnerAltezza = new JSpinner(new SpinnerNumberModel(500, 100, 20000, 10));
	/**
	 * Thickness passed to the micro-simulation, from 1 to 20.
	 */
	private final JSpinner jSpinnerSpessoreMicro = new JSpinner(new SpinnerNumberModel(2, 1, 20, 1));
	private final JButton jButtonRidimensiona = new JButton();

	/**
	 * Order matters: initComponents fills checkBoxes, which caricaDati then looks up by key, and
	 * aggiorna builds the filter checkboxes from the permission sets caricaDati has just restored.
	 */
	public ControlloOrarioGrafico(TrenoBase tb)
	{
		this.trenoBase = tb;
		try
		{
			// The process exits when the text bundle is missing or its VersioneProgramma entry
			// differs from the running program's version.
			testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
		}
		catch (MissingResourceException e)
		{
			System.exit(0);
		}
		// The interface is obtained for this window here and released through the same factory in
		// close.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
		gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(interfacciaOrario.getRotabili().mapGruppiCollezioni().values(), testi.getString("ControlloOrarioGrafico.gruppoCollezioniCustom"));
		mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
		mapDatiCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
		initComponents();
		caricaDati();
		// Created only now, after the saved code type is restored, so the table starts on the
		// selected code type.
		tipiDiLocalitaTableModel = new VisualizzazioneTipiDiLocalitaTableModel(interfacciaOrario, trenoBase, this, testi, NOME_MODULO, tipoCodiceModel.getSelectedItem());
		// One editor instance is shared: the model receives it through setAutoComboBox and the
		// fourth column, index 3, edits with it.
		AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(new AutoComboBox(new ArrayList<>()));
		tipiDiLocalitaTableModel.setAutoComboBox(acbce);
		jTableTipiDiLocalita.setModel(tipiDiLocalitaTableModel);
		jTableTipiDiLocalita.getColumnModel().getColumn(3).setCellEditor(acbce);
		// Fills the corridor list and the category and collection checkboxes from the state just
		// restored.
		aggiorna();
	}

	// <editor-fold defaultstate="collapsed" desc="Componenti">
	private void initComponents()
	{
		setTitle(testi.getString("ControlloOrarioGrafico.titolo"));
		// Closing goes through close, so settings are saved and the chart windows shut before
		// disposal.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent evt)
			{
				close();
			}
		});

		jComboBoxTipoCodice.setModel((javax.swing.ComboBoxModel) tipoCodiceModel);
		// A new code type changes station names and category descriptions, so the table, corridor
		// list and filters are rebuilt.
		jComboBoxTipoCodice.addActionListener(e -> {
			if (tipiDiLocalitaTableModel != null)
				tipiDiLocalitaTableModel.aggiornaTipoCodice(tipoCodiceModel.getSelectedItem());
			aggiorna();
		});
		searchFieldFiltroStazione.setPlaceholder(testi.getString("ControlloOrarioGrafico.filtraPerStazione"));
		// Every edit of the filter text rebuilds the corridor list at once.
		searchFieldFiltroStazione.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				aggiornaCorridoi();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				aggiornaCorridoi();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				aggiornaCorridoi();
			}
		});
		jListCorridoi.addListSelectionListener(e -> jListCorridoiValueChanged());
		datePickerData.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
		datePickerData.setShowNoneButton(false);
		// The picker's veto policy is built from the scenario's start and end dates; caricaDati
		// handles a saved date the picker rejects.
		datePickerData.setVetoPolicy(new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine));
		placeHolderOraInizio.setPlaceholder(testi.getString("ControlloOrarioGrafico.oraInizio"));
		placeHolderDurata.setPlaceholder(testi.getString("ControlloOrarioGrafico.durata"));

		JButton jButtonCarica = new JButton(testi.getString("ControlloOrarioGrafico.carica"));
		jButtonCarica.addActionListener(e -> caricaOrarioGrafico());
		JButton jButtonStampa = new JButton(testi.getString("ControlloOrarioGrafico.stampa"));
		jButtonStampa.addActionListener(e -> stampaSelezionato());

		JPanel generale = griglia();
		GridBagConstraints c = vincoli();
		riga(generale, c, new JLabel(testi.getString("ControlloOrarioGrafico.tipoCodice")), jComboBoxTipoCodice);
		riga(generale, c, new JLabel(testi.getString("ControlloOrarioGrafico.data")), datePickerData);
		JPanel ore = new JPanel(new java.awt.GridLayout(1, 2, 4, 0));
		ore.add(placeHolderOraInizio);
		ore.add(placeHolderDurata);
		riga(generale, c, new JLabel(testi.getString("ControlloOrarioGrafico.oraInizioDurata")), ore);
		riga(generale, c, new JLabel(testi.getString("ControlloOrarioGrafico.corridoi")), searchFieldFiltroStazione);
		// Only the corridor list row stretches vertically; weight and fill are reset right after
		// so the checkbox rows keep their natural height.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		jListCorridoi.setVisibleRowCount(12);
		riga(generale, c, new JScrollPane(jListCorridoi), null);
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Each checkBox call takes the key used for saving and for isSelezionato, then the text
		// key; applicaImpostazioni and caricaDati look up the same keys, so a renamed key must
		// change in every place.
		riga(generale, c, checkBox("MostraDirezioneNormale", "mostraDirezioneNormale", true, OrarioGraficoBase::setMostraDirezioneNormale), null);
		riga(generale, c, checkBox("MostraDirezioneInversa", "mostraDirezioneInversa", true, OrarioGraficoBase::setMostraDirezioneInversa), null);
		riga(generale, c, checkBox("MostraSelettori", "mostraSelettori", false, OrarioGraficoBase::setMostraSelettori), null);
		riga(generale, c, checkBox("MostraTempiSostaEPercorrenza", "mostraTempiSostaEPercorrenza", false, OrarioGraficoBase::setMostraTempiSostaEPercorrenza), null);
		riga(generale, c, checkBox("MostraOreArriviPartenza", "mostraOreArrivoPartenza", true, OrarioGraficoBase::setMostraOreArrivoPartenza), null);
		riga(generale, c, checkBox("MostraBinari", "mostraBinari", true, OrarioGraficoBase::setMostraBinariALato), null);
		riga(generale, c, checkBox("ColoriTipoArco", "coloriTipoDiArco", false, OrarioGraficoBase::setUsaColoriTipoDiArcoCustom), null);
		// getModalitaNascondiStazioni turns the combo index into a mode through its own array, so
		// these four entries must keep that order.
		for (String k : new String[] { "nascondiNessuno", "nascondiEtichette", "nascondiLinee", "nascondiEntrambi" })
			jComboBoxNascondiStazioni.addItem(testi.getString("ControlloOrarioGrafico." + k));
		jComboBoxNascondiStazioni.addActionListener(e -> applica((ogb) -> ogb.setModalitaNascondiStazioni(getModalitaNascondiStazioni())));
		riga(generale, c, new JLabel(testi.getString("ControlloOrarioGrafico.nascondiStazioni")), jComboBoxNascondiStazioni);
		// getColoriTreni reads the index as an ordinal of Treni.SelezioneColoreTrenoEnum, so the
		// entries must follow the order of its constants.
		for (String k : new String[] { "coloriDaTreno", "coloriDaCategoria", "coloriDaToc" })
			jComboBoxColoriTreni.addItem(testi.getString("ControlloOrarioGrafico." + k));
		jComboBoxColoriTreni.addActionListener(e -> applica((ogb) -> ogb.setUsaColoriTreni(getColoriTreni())));
		riga(generale, c, new JLabel(testi.getString("ControlloOrarioGrafico.coloriTreni")), jComboBoxColoriTreni);

		JPanel aspetto = griglia();
		c = vincoli();
		ButtonGroup bgTitolo = new ButtonGroup();
		bgTitolo.add(jRadioButtonTitoloOD);
		bgTitolo.add(jRadioButtonTitoloCorridoio);
		jRadioButtonTitoloOD.setText(testi.getString("ControlloOrarioGrafico.titoloOD"));
		jRadioButtonTitoloCorridoio.setText(testi.getString("ControlloOrarioGrafico.titoloNomeCorridoio"));
		jRadioButtonTitoloOD.setSelected(true);
		// The title checkbox and both radio buttons call setMostraTitolo with the current state of
		// all three, whichever of them changed.
		JCheckBox titolo = checkBox("MostraTitolo", "mostraTitolo", true, (ogb, b) -> ogb.setMostraTitolo(b, jRadioButtonTitoloOD.isSelected()));
		jRadioButtonTitoloOD.addActionListener(e -> applica((ogb) -> ogb.setMostraTitolo(titolo.isSelected(), jRadioButtonTitoloOD.isSelected())));
		jRadioButtonTitoloCorridoio.addActionListener(e -> applica((ogb) -> ogb.setMostraTitolo(titolo.isSelected(), jRadioButtonTitoloOD.isSelected())));
		riga(aspetto, c, titolo, null);
		riga(aspetto, c, jRadioButtonTitoloOD, jRadioButtonTitoloCorridoio);
		riga(aspetto, c, checkBox("MostraData", "mostraData", true, OrarioGraficoBase::setMostraData), null);
		riga(aspetto, c, checkBox("MostraCollezioni", "mostraCollezioni", false, OrarioGraficoBase::setMostraCollezioni), null);
		riga(aspetto, c, checkBox("OreSopra", "mostraOraSopra", true, OrarioGraficoBase::setMostraOreSopra), null);
		riga(aspetto, c, checkBox("OreInBasso", "mostraOraSotto", false, OrarioGraficoBase::setMostraOreSotto), null);
		ButtonGroup bgDistanze = new ButtonGroup();
		bgDistanze.add(jRadioButtonKmPoints);
		bgDistanze.add(jRadioButtonInterdistanze);
		jRadioButtonKmPoints.setText(testi.getString("ControlloOrarioGrafico.mostraKmPoint"));
		jRadioButtonInterdistanze.setText(testi.getString("ControlloOrarioGrafico.mostraInterdistanza"));
		jRadioButtonKmPoints.setSelected(true);
		// Both checkboxes ignore their own value and call applicaDistanze, which reads the
		// checkbox and radio states itself.
		JCheckBox distanze = checkBox("MostraDistanze", "mostraDistanza", true, (ogb, b) -> applicaDistanze(ogb));
		JCheckBox kmAssoluti = checkBox("KmPointsAssoluti", "kmPointsAssoluti", true, (ogb, b) -> applicaDistanze(ogb));
		jRadioButtonKmPoints.addActionListener(e -> applica(this::applicaDistanze));
		jRadioButtonInterdistanze.addActionListener(e -> applica(this::applicaDistanze));
		riga(aspetto, c, distanze, null);
		riga(aspetto, c, jRadioButtonKmPoints, jRadioButtonInterdistanze);
		riga(aspetto, c, kmAssoluti, null);
		// Index i of each combo maps to the i-th constant of VisualizzazioneEtichettaTreno and
		// PosizioneEtichettaTreno respectively.
		for (String k : new String[] { "numeriTreniSempre", "numeriTreniOnOver", "numeriTreniMai" })
			jComboBoxVisualizzazioneNumeri.addItem(testi.getString("ControlloOrarioGrafico." + k));
		for (String k : new String[] { "numeriTreniOrizzontali", "numeriTreniInclinati" })
			jComboBoxPosizioneNumeri.addItem(testi.getString("ControlloOrarioGrafico." + k));
		jComboBoxVisualizzazioneNumeri.addActionListener(e -> applica((ogb) -> ogb.setVisualizzazioneEtichettaTreno(getVisualizzazioneEtichettaTreno())));
		jComboBoxPosizioneNumeri.addActionListener(e -> applica((ogb) -> ogb.setPosizioneEtichettaTreno(getPosizioneEtichettaTreno())));
		riga(aspetto, c, new JLabel(testi.getString("ControlloOrarioGrafico.visualizzazioneNumeriTreni")), jComboBoxVisualizzazioneNumeri);
		riga(aspetto, c, new JLabel(testi.getString("ControlloOrarioGrafico.posizioneNumeriTreni")), jComboBoxPosizioneNumeri);
		// The field cannot be typed in; a click opens the font chooser, and its text holds the
		// font in the string form DatiTipoDiLocalita converts.
		placeHolderFont.setEditable(false);
		placeHolderFont.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				scegliFont();
			}
		});
		riga(aspetto, c, new JLabel(testi.getString("ControlloOrarioGrafico.font")), placeHolderFont);
		// Spinner changes go straight to every open chart.
		jSpinnerTaccheCorte.addChangeListener(e -> applica((ogb) -> ogb.setIntervalloTaccheCorte((Integer) jSpinnerTaccheCorte.getValue())));
		jSpinnerTaccheLunghe.addChangeListener(e -> applica((ogb) -> ogb.setIntervalloTaccheLunghe((Integer) jSpinnerTaccheLunghe.getValue())));
		jSpinnerTaccheGrigie.addChangeListener(e -> applica((ogb) -> ogb.setIntervalloTaccheGrigie((Integer) jSpinnerTaccheGrigie.getValue())));
		riga(aspetto, c, new JLabel(testi.getString("ControlloOrarioGrafico.intervalloTaccheCorte")), jSpinnerTaccheCorte);
		riga(aspetto, c, new JLabel(testi.getString("ControlloOrarioGrafico.intervalloTaccheLunghe")), jSpinnerTaccheLunghe);
		riga(aspetto, c, new JLabel(testi.getString("ControlloOrarioGrafico.intervalloTaccheGrigie")), jSpinnerTaccheGrigie);
		// Not built through checkBox because it acts on this window's controls, not on the charts;
		// it is still put in checkBoxes so it is saved and restored.
		JCheckBox dimensioni = new JCheckBox(testi.getString("ControlloOrarioGrafico.dimensioniPersonalizzate"));
		checkBoxes.put("DimensioniPersonalizzate", dimensioni);
		dimensioni.addItemListener(e -> aggiornaDimensioniAbilitate());
		jButtonRidimensiona.setText(testi.getString("ControlloOrarioGrafico.ridimensionaFinestre"));
		// Resizes every window created so far; ridimensiona does nothing unless custom sizes are
		// ticked.
		jButtonRidimensiona.addActionListener(e -> {
			for (FinestraOrarioGraficoBase f : finestreOrarioGrafico.values())
				ridimensiona(f);
		});
		riga(aspetto, c, dimensioni, jButtonRidimensiona);
		riga(aspetto, c, new JLabel(testi.getString("ControlloOrarioGrafico.larghezza")), jSpinnerLarghezza);
		riga(aspetto, c, new JLabel(testi.getString("ControlloOrarioGrafico.altezza")), jSpinnerAltezza);

		JPanel filtri = griglia();
		c = vincoli();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		riga(filtri, c, new JLabel(testi.getString("ControlloOrarioGrafico.tipiDiLocalita")), null);
		JScrollPane spTipi = new JScrollPane(jTableTipiDiLocalita);
		spTipi.setPreferredSize(new Dimension(300, 150));
		riga(filtri, c, spTipi, null);
		riga(filtri, c, new JLabel(testi.getString("ControlloOrarioGrafico.categorie")), null);
		riga(filtri, c, new JScrollPane(jListCategorie), null);
		jComboBoxGruppoCollezioni.setModel((javax.swing.ComboBoxModel) gruppoCollezioniModel);
		jComboBoxGruppoCollezioni.addActionListener(e -> jComboBoxGruppoCollezioniActionPerformed());
		riga(filtri, c, new JLabel(testi.getString("ControlloOrarioGrafico.collezioni")), jComboBoxGruppoCollezioni);
		riga(filtri, c, new JScrollPane(jListCollezioni), null);

		JPanel micro = griglia();
		c = vincoli();
		// Toggling hands each chart its occupations again or clears them, through
		// aggiornaOccupazioniMicro.
		riga(micro, c, checkBox("MostraOccupazioniMicro", "mostraOccupazioniMicro", true, (ogb, b) -> aggiornaOccupazioniMicro(ogb)), null);
		// Like the thickness spinner, this changes the simulation settings rather than a chart
		// option, so it goes through aggiornaImpostazioniMicro.
		JCheckBox gradiniAllungati = new JCheckBox(testi.getString("ControlloOrarioGrafico.gradiniAllungati"));
		checkBoxes.put("GradiniAllungati", gradiniAllungati);
		gradiniAllungati.addItemListener(e -> aggiornaImpostazioniMicro());
		jSpinnerSpessoreMicro.addChangeListener(e -> aggiornaImpostazioniMicro());
		riga(micro, c, gradiniAllungati, null);
		riga(micro, c, new JLabel(testi.getString("ControlloOrarioGrafico.spessoreOccupazioni")), jSpinnerSpessoreMicro);
		JButton jButtonMicro = new JButton(testi.getString("ControlloOrarioGrafico.calcolaOccupazioniMicro"));
		jButtonMicro.addActionListener(e -> calcolaOccupazioniMicro());
		riga(micro, c, jButtonMicro, null);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(testi.getString("ControlloOrarioGrafico.generale"), new JScrollPane(generale));
		tabs.addTab(testi.getString("ControlloOrarioGrafico.aspetto"), new JScrollPane(aspetto));
		// The filters tab is added without a scroll pane; its table and lists each sit in their
		// own.
		tabs.addTab(testi.getString("ControlloOrarioGrafico.filtri"), filtri);
		tabs.addTab(testi.getString("ControlloOrarioGrafico.occupazioniMicro"), new JScrollPane(micro));
		JPanel bottoni = new JPanel();
		bottoni.add(jButtonCarica);
		bottoni.add(jButtonStampa);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(bottoni, BorderLayout.SOUTH);
		pack();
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
		// Each panel starts from fresh constraints so its rows begin at gridy 0; riga advances
		// gridy after each row.
		c.gridy = 0;
		return c;
	}

	/** One row: a with b beside it, or a across both columns when b is null. */
	static void riga(JPanel p, GridBagConstraints c, Component a, Component b)
	{
		c.gridx = 0;
		// Without a second component the first spans both columns and takes all spare width; with
		// one, the first keeps its size and the second stretches.
		c.gridwidth = b == null ? 2 : 1;
		c.weightx = b == null ? 1 : 0;
		p.add(a, c);
		if (b != null)
		{
			c.gridx = 1;
			c.weightx = 1;
			p.add(b, c);
		}
		// The constraints object is shared by all rows of a panel, so moving gridy here is what
		// puts the next call on a new row.
		c.gridy++;
	}

	/**
	 * A display checkbox, saved under chiave: each change is applied to every open chart by
	 * applicazione, then the charts are redrawn.
	 */
	private JCheckBox checkBox(String chiave, String chiaveTesto, boolean selezionato, BiConsumer<OrarioGraficoBase, Boolean> applicazione)
	{
		JCheckBox jcb = new JCheckBox(testi.getString("ControlloOrarioGrafico." + chiaveTesto), selezionato);
		// Registering the box makes salvaDati and caricaDati persist it and lets isSelezionato
		// find it by key; the linked map keeps insertion order.
		checkBoxes.put(chiave, jcb);
		// The value is read from the box itself when the listener runs.
		jcb.addItemListener(e -> applica((ogb) -> applicazione.accept(ogb, jcb.isSelected())));
		return jcb;
	}
	// </editor-fold>

	/** Applies a setting to every open chart and redraws them. */
	private void applica(java.util.function.Consumer<OrarioGraficoBase> impostazione)
	{
		// With no chart open the loop is empty, so listeners firing while settings are restored
		// have no effect.
		for (OrarioGraficoBase ogb : orariGraficiBase.values())
		{
			impostazione.accept(ogb);
			// The back buffer is invalidated before the repaint, so the chart draws the new
			// setting.
			ogb.layerOrarioGrafico.invalidaBackBuffer();
			ogb.repaint();
		}
	}

	private boolean isSelezionato(String chiave)
	{
		// A key never registered in checkBoxes yields null here and a NullPointerException.
		return checkBoxes.get(chiave).isSelected();
	}

	private void applicaDistanze(OrarioGraficoBase ogb)
	{
		// With distances on and interdistances chosen, km points get false and interdistances
		// true; with distances off both get false and the radios are disabled, while absolute km
		// points follow their own box either way.
		boolean distanze = isSelezionato("MostraDistanze");
		jRadioButtonKmPoints.setEnabled(distanze);
		jRadioButtonInterdistanze.setEnabled(distanze);
		ogb.setMostraKmPoints(distanze && jRadioButtonKmPoints.isSelected());
		ogb.setMostraInterdistanze(distanze && jRadioButtonInterdistanze.isSelected());
		ogb.setMostraKmPointsAssoluti(isSelezionato("KmPointsAssoluti"));
	}

	private void aggiornaDimensioniAbilitate()
	{
		boolean b = isSelezionato("DimensioniPersonalizzate");
		jSpinnerLarghezza.setEnabled(b);
		jSpinnerAltezza.setEnabled(b);
		jButtonRidimensiona.setEnabled(b);
	}

	private void ridimensiona(FinestraOrarioGraficoBase f)
	{
		if (!isSelezionato("DimensioniPersonalizzate"))
			return;
		// The content pane gets both preferred and current size, then pack sizes the window around
		// it: with 800 and 600 the chart area becomes 800 by 600.
		Dimension d = new Dimension((Integer) jSpinnerLarghezza.getValue(), (Integer) jSpinnerAltezza.getValue());
		f.getContentPane().setPreferredSize(d);
		f.getContentPane().setSize(d);
		f.pack();
	}

	VisualizzazioneEtichettaTreno getVisualizzazioneEtichettaTreno()
	{
		// An index of -1, no selection, becomes 0 through Math.max, so the first constant is
		// returned.
		return VisualizzazioneEtichettaTreno.values()[Math.max(0, jComboBoxVisualizzazioneNumeri.getSelectedIndex())];
	}

	PosizioneEtichettaTreno getPosizioneEtichettaTreno()
	{
		return PosizioneEtichettaTreno.values()[Math.max(0, jComboBoxPosizioneNumeri.getSelectedIndex())];
	}

	ModalitaNascondiStazioni getModalitaNascondiStazioni()
	{
		// This array must match the entries added in initComponents and the list used in
		// caricaDati; all three keep the same order.
		ModalitaNascondiStazioni[] m = { ModalitaNascondiStazioni.NESSUNO, ModalitaNascondiStazioni.ETICHETTE, ModalitaNascondiStazioni.LINEE, ModalitaNascondiStazioni.ENTRAMBI };
		return m[Math.max(0, jComboBoxNascondiStazioni.getSelectedIndex())];
	}

	Treni.SelezioneColoreTrenoEnum getColoriTreni()
	{
		return Treni.SelezioneColoreTrenoEnum.values()[Math.max(0, jComboBoxColoriTreni.getSelectedIndex())];
	}

	private void scegliFont()
	{
		FontChooser fc = new FontChooser(trenoBase.trenoMain, DatiTipoDiLocalita.daStringaAFont(placeHolderFont.getText()));
		fc.setVisible(true);
		// fontSelezionato is read after the chooser is shown; when it is null the field and the
		// charts keep their font.
		Font f = fc.fontSelezionato;
		if (f == null)
			return;
		placeHolderFont.setText(DatiTipoDiLocalita.daFontAStringa(f));
		applica((ogb) -> ogb.setFontNumeriTreno(f));
	}

	/** Called by the location types table whenever a type, its label or its line changes. */
	void fireTipiLocalitaModificati()
	{
		applica((ogb) -> ogb.setTipiLocalitaPermessiConVisualizzazioneLinee(tipiDiLocalitaTableModel.getVisualizzazioni()));
	}

	// <editor-fold defaultstate="collapsed" desc="Corridoi">
	private void jListCorridoiValueChanged()
	{
		// A null value, as when setListData clears the selection, leaves idCorridoioSelezionato as
		// it was, which lets aggiornaCorridoi reselect it.
		String val = jListCorridoi.getSelectedValue();
		if (val == null)
			return;
		for (Map.Entry<Integer, IDatiCorridoio> e : mapDatiCorridoi.entrySet())
		{
			// Corridors are matched by name; if two share a name, the first met in the map wins.
			if (val.equals(e.getValue().getNomeCorridoio()))
			{
				idCorridoioSelezionato = e.getKey();
				return;
			}
		}
	}

	/**
	 * Lists the corridors that pass the station filter, in name order, keeping the selected one if
	 * it is still listed, else selecting the first.
	 */
	private void aggiornaCorridoi()
	{
		// The case-insensitive set sorts names regardless of case and keeps one entry for names
		// differing only in case.
		TreeSet<String> nomi = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<Integer, IDatiCorridoio> e : mapDatiCorridoi.entrySet())
			if (corridoioSoddisfaFiltroStazioni(e.getKey()))
				nomi.add(e.getValue().getNomeCorridoio());
		if (idCorridoioSelezionato != null && (!mapDatiCorridoi.containsKey(idCorridoioSelezionato) || !corridoioSoddisfaFiltroStazioni(idCorridoioSelezionato)))
			idCorridoioSelezionato = null;
		// Copied to a local because setListData and the selection calls fire
		// jListCorridoiValueChanged, which may rewrite the field.
		Integer selezionato = idCorridoioSelezionato;
		jListCorridoi.setListData(nomi.toArray(new String[0]));
		// With no previous choice the first listed corridor is selected, and the listener then
		// sets idCorridoioSelezionato; an empty list leaves it null.
		if (selezionato != null)
			jListCorridoi.setSelectedValue(mapDatiCorridoi.get(selezionato).getNomeCorridoio(), true);
		else if (!nomi.isEmpty())
			jListCorridoi.setSelectedIndex(0);
	}

	/** A corridor with arcs passes when the filter is empty or one of its stations contains it, ignoring case. */
	private boolean corridoioSoddisfaFiltroStazioni(int idCorridoio)
	{
		// Only the direct arcs are checked; their endpoints are gathered once each, so arcs A-B
		// and B-C give the locations A, B and C.
		LinkedList<Integer> archi = getArchiDirettiCorridoio(mapDatiCorridoi.get(idCorridoio).getDatiCorridoioArchi());
		if (archi.isEmpty())
			return false;
		String filtro = searchFieldFiltroStazione.getText().trim().toLowerCase();
		if (filtro.isEmpty())
			return true;
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		Set<Integer> localita = new LinkedHashSet<Integer>();
		for (int idA : archi)
		{
			localita.add(mapArchi.get(idA).idLocalitaProvenienza);
			localita.add(mapArchi.get(idA).idLocalitaDestinazione);
		}
		for (int idL : localita)
		{
			// Names come from the selected code type, and a location without a name there cannot
			// match; the filter "nord" matches a station named "Nord" or "Scalo Nord".
			String nome = interfacciaOrario.getInfrastruttura().getNomeLocalita(idL, tipoCodiceModel.getSelectedItemId());
			if (nome != null && nome.toLowerCase().contains(filtro))
				return true;
		}
		return false;
	}

	private static Collection<Integer> getArchiCorridoio(List<DatiCorridoioArco> l)
	{
		// Both the direct and the inverse arc of every corridor entry, used to fetch the paths of
		// trains running either way.
		Collection<Integer> c = new HashSet<>();
		for (DatiCorridoioArco dca : l)
		{
			c.add(dca.idArco);
			c.add(dca.idArcoInverso);
		}
		return c;
	}

	private static LinkedList<Integer> getArchiDirettiCorridoio(List<DatiCorridoioArco> l)
	{
		// Keeps the corridor order; the inverse list below has the same order, so element i there
		// is the inverse of element i here.
		LinkedList<Integer> c = new LinkedList<>();
		for (DatiCorridoioArco dca : l)
			c.add(dca.idArco);
		return c;
	}

	private static LinkedList<Integer> getArchiInversiCorridoio(List<DatiCorridoioArco> l)
	{
		LinkedList<Integer> c = new LinkedList<>();
		for (DatiCorridoioArco dca : l)
			c.add(dca.idArcoInverso);
		return c;
	}

	/** Origin of the first arc - destination of the last arc, in the selected code type. */
	private String getTitoloOD(List<DatiCorridoioArco> l)
	{
		// Needs at least one arc; aggiornaCorridoi never lists a corridor without direct arcs.
		DatiArco primo = interfacciaOrario.getInfrastruttura().mapArchi().get(l.get(0).idArco);
		DatiArco ultimo = interfacciaOrario.getInfrastruttura().mapArchi().get(l.get(l.size() - 1).idArco);
		return interfacciaOrario.getInfrastruttura().getNomeLocalita(primo.idLocalitaProvenienza, tipoCodiceModel.getSelectedItemId()) + " - "
				+ interfacciaOrario.getInfrastruttura().getNomeLocalita(ultimo.idLocalitaDestinazione, tipoCodiceModel.getSelectedItemId());
	}

	/**
	 * For every arc, its inverse: the arc between the same localities the other way, on the same
	 * line when there is one, else on any line; an arc without one is its own inverse.
	 */
	public Map<Integer, Integer> getMapArchiInversi()
	{
		Map<Integer, Integer> res = new HashMap<>();
		Collection<DatiArco> archi = interfacciaOrario.getInfrastruttura().mapArchi().values();
		// Every arc is compared with every other, so the work grows with the square of the arc
		// count.
		for (DatiArco da : archi)
		{
			Integer inverso = null;
			for (DatiArco altro : archi)
			{
				// A same-line inverse ends the search at once; otherwise the first other-line
				// inverse met is kept. With arcs 1 X-Y on line L, 2 Y-X on line M and 3 Y-X on
				// line L met in that order, arc 1 first takes 2, then 3 replaces it and the loop
				// stops.
				if (da.isArcoInversoStessaLinea(altro))
				{
					inverso = altro.idArco;
					break;
				}
				if (inverso == null && da.isArcoInverso(altro))
					inverso = altro.idArco;
			}
			res.put(da.idArco, inverso == null ? da.idArco : inverso);
		}
		return res;
	}
	// </editor-fold>

	/**
	 * Shows a warning and returns false when no corridor is selected, the start hour is not an
	 * integer from 0 to 23 or the duration is not a positive integer.
	 */
	private boolean controlloValori()
	{
		if (idCorridoioSelezionato == null)
		{
			TrenoOptionPane.showMessageDialog(this, testi.getString("ControlloOrarioGrafico.corridoioNonSelezionato"), testi.getString("ControlloOrarioGrafico.titolo"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		try
		{
			// Both texts are trimmed first, so " 8 " passes, while "24", "-1", a duration of 0 or
			// any non-integer text fails.
			int oraInizio = Integer.parseInt(placeHolderOraInizio.getText().trim());
			int durata = Integer.parseInt(placeHolderDurata.getText().trim());
			// Out-of-range values throw the same exception as bad text, so both reach the one
			// warning.
			if (oraInizio < 0 || oraInizio > 23 || durata <= 0)
				throw new NumberFormatException();
		}
		catch (NumberFormatException ex)
		{
			TrenoOptionPane.showMessageDialog(this, testi.getString("ControlloOrarioGrafico.orarioNonValido"), testi.getString("ControlloOrarioGrafico.titolo"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Opens the chart of the selected corridor (or reloads it when its window is open) over the
	 * chosen day, start hour and duration, with every current setting; returns it, or null when
	 * the choices are not valid.
	 */
	OrarioGraficoBase caricaOrarioGrafico()
	{
		if (!controlloValori())
			return null;
		LinkedList<DatiCorridoioArco> l = mapDatiCorridoi.get(idCorridoioSelezionato).getDatiCorridoioArchi();
		FinestraOrarioGraficoBase finestra = finestreOrarioGrafico.get(idCorridoioSelezionato);
		// A window that was closed is no longer displayable, so a fresh one is created and
		// replaces it in the map; an open one is reused and its chart reinitialized.
		if (finestra == null || !finestra.isDisplayable())
		{
			finestra = new FinestraOrarioGraficoBase(trenoBase, interfacciaOrario, getTitoloOD(l));
			finestreOrarioGrafico.put(idCorridoioSelezionato, finestra);
		}
		OrarioGraficoBase ogb = finestra.getOrarioGraficoBase();
		// The texts were validated by controlloValori; the scenario turns date, start hour and
		// duration into the interval.
		TimeInterval timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerData.getDate(), placeHolderOraInizio.getText().trim(), placeHolderDurata.getText().trim());
		ogb.inizializza(idCorridoioSelezionato, l, getTitoloOD(l), mapDatiCorridoi.get(idCorridoioSelezionato).getNomeCorridoio(), timeInterval,
				getArchiDirettiCorridoio(l), getArchiInversiCorridoio(l), null, null);
		// aggiornaContenuto gets the corridor's arcs back from the chart through this list.
		ogb.setListaDatiCorridoio(l);
		// Registered before content and settings are applied, so later control changes reach this
		// chart through applica.
		orariGraficiBase.put(idCorridoioSelezionato, ogb);
		// Content first, then settings: applicaImpostazioni ends by invalidating and repainting.
		aggiornaContenuto(ogb);
		applicaImpostazioni(ogb);
		finestra.setVisible(true);
		// Without custom sizes the window keeps the size it already has.
		ridimensiona(finestra);
		return ogb;
	}

	/** Fills a chart with the paths of its corridor in its time interval and with the filters. */
	private void aggiornaContenuto(OrarioGraficoBase ogb)
	{
		// getArchiCorridoio includes the inverse arcs, so paths in both directions are fetched.
		TreeSet<DatiPercorso> percorsi = interfacciaOrario.getViste().getPercorsi(ogb.getTimeInterval(), getArchiCorridoio(ogb.getListaDatiCorridoio()));
		ogb.setPercorsi(percorsi);
		ogb.setMapCollezioni(mapCollezioni);
		// These are the same sets the filter checkboxes edit.
		ogb.setCategoriePermesse(categoriePermesse);
		ogb.setCollezioniPermesse(collezioniPermesse);
		if (tipiDiLocalitaTableModel != null)
			ogb.setTipiLocalitaPermessiConVisualizzazioneLinee(tipiDiLocalitaTableModel.getVisualizzazioni());
		ogb.setArchiDiretti(getArchiDirettiCorridoio(ogb.getListaDatiCorridoio()));
		ogb.setArchiInversi(getArchiInversiCorridoio(ogb.getListaDatiCorridoio()));
		ogb.setTipoCodice(tipoCodiceModel.getSelectedItem());
		// Runs after the arcs and the code type are set on the chart.
		ogb.ricalcolaMapLocalitaArco();
		// Last step, so the occupations follow the chart's current time interval and hours.
		aggiornaOccupazioniMicro(ogb);
	}

	/** Applies every display setting of this window to one chart. */
	private void applicaImpostazioni(OrarioGraficoBase ogb)
	{
		// Mirrors the listeners built in initComponents: a new display control needs a line here,
		// its listener, and, unless it comes from checkBox, its own save and restore in salvaDati
		// and caricaDati.
		ogb.setMostraDirezioneNormale(isSelezionato("MostraDirezioneNormale"));
		ogb.setMostraDirezioneInversa(isSelezionato("MostraDirezioneInversa"));
		ogb.setMostraSelettori(isSelezionato("MostraSelettori"));
		ogb.setMostraTempiSostaEPercorrenza(isSelezionato("MostraTempiSostaEPercorrenza"));
		ogb.setMostraOreArrivoPartenza(isSelezionato("MostraOreArriviPartenza"));
		ogb.setMostraBinariALato(isSelezionato("MostraBinari"));
		ogb.setUsaColoriTipoDiArcoCustom(isSelezionato("ColoriTipoArco"));
		ogb.setModalitaNascondiStazioni(getModalitaNascondiStazioni());
		ogb.setUsaColoriTreni(getColoriTreni());
		ogb.setMostraTitolo(isSelezionato("MostraTitolo"), jRadioButtonTitoloOD.isSelected());
		ogb.setMostraData(isSelezionato("MostraData"));
		ogb.setMostraCollezioni(isSelezionato("MostraCollezioni"));
		ogb.setMostraOreSopra(isSelezionato("OreSopra"));
		ogb.setMostraOreSotto(isSelezionato("OreInBasso"));
		applicaDistanze(ogb);
		ogb.setVisualizzazioneEtichettaTreno(getVisualizzazioneEtichettaTreno());
		ogb.setPosizioneEtichettaTreno(getPosizioneEtichettaTreno());
		ogb.setFontNumeriTreno(DatiTipoDiLocalita.daStringaAFont(placeHolderFont.getText()));
		ogb.setIntervalloTaccheCorte((Integer) jSpinnerTaccheCorte.getValue());
		ogb.setIntervalloTaccheLunghe((Integer) jSpinnerTaccheLunghe.getValue());
		ogb.setIntervalloTaccheGrigie((Integer) jSpinnerTaccheGrigie.getValue());
		ogb.layerOrarioGrafico.invalidaBackBuffer();
		ogb.repaint();
	}

	/** Reloads the content of every open chart; the micro-simulation calls it when its results arrive. */
	public void carica()
	{
		// Simulation settings are updated before the charts reload, so each chart pulls
		// occupations for the current thickness, day and step option.
		aggiornaImpostazioniMicro();
		for (OrarioGraficoBase ogb : orariGraficiBase.values())
		{
			aggiornaContenuto(ogb);
			ogb.layerOrarioGrafico.invalidaBackBuffer();
			ogb.repaint();
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Occupazioni micro">
	/**
	 * Starts the micro-simulation of the trains shown in the open charts: the families whose
	 * trains appear, and the single trains; its results come back through carica.
	 */
	private void calcolaOccupazioniMicro()
	{
		HashSet<Integer> famiglie = new HashSet<>();
		HashSet<IDTreno> treni = new HashSet<>();
		for (OrarioGraficoBase ogb : orariGraficiBase.values())
		{
			for (DatiPercorso dp : ogb.layerOrarioGrafico.layerContenuto.getPercorsi())
			{
				// A train in a family is sent by its family id, so all trains of one family count
				// once; only single trains are sent by their own id.
				if (dp.idTreno.isTrenoSingolo())
					treni.add(dp.idTreno);
				else
					famiglie.add(dp.idTreno.getIDFamiglia());
			}
		}
		if (famiglie.isEmpty() && treni.isEmpty())
		{
			TrenoOptionPane.showMessageDialog(this, testi.getString("ControlloOrarioGrafico.nessunTreno"), testi.getString("ControlloOrarioGrafico.titolo"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// A previous run is closed before it is replaced.
		if (calcoloOccupazioniMicro != null)
			calcoloOccupazioniMicro.close();
		// The day comes from the picker through the scenario; thickness and step option come from
		// the micro tab.
		calcoloOccupazioniMicro = new CalcoloOccupazioniMicro(this, trenoBase, famiglie, treni, (Integer) jSpinnerSpessoreMicro.getValue(),
				tipoCodiceModel.getSelectedItem(), trenoBase.datiScenario.giornoDaData(datePickerData.getDate()), isSelezionato("GradiniAllungati"));
		calcoloOccupazioniMicro.calcolaOccupazioniMicro();
	}

	private void aggiornaImpostazioniMicro()
	{
		// Before the first run there is nothing to pass the settings to.
		if (calcoloOccupazioniMicro == null)
			return;
		calcoloOccupazioniMicro.setImpostazioni((Integer) jSpinnerSpessoreMicro.getValue(), trenoBase.datiScenario.giornoDaData(datePickerData.getDate()), isSelezionato("GradiniAllungati"));
		for (OrarioGraficoBase ogb : orariGraficiBase.values())
		{
			aggiornaOccupazioniMicro(ogb);
			ogb.repaint();
		}
	}

	/** Gives the chart the micro-simulated occupations of its hours, or none when hidden or not computed. */
	private void aggiornaOccupazioniMicro(OrarioGraficoBase ogb)
	{
		// When hidden, never computed or without an interval, the chart gets null for both steps
		// and traces, so old occupations disappear.
		if (calcoloOccupazioniMicro == null || !isSelezionato("MostraOccupazioniMicro") || ogb.getTimeInterval() == null)
		{
			ogb.setGradiniOccupazione(null);
			ogb.setTraccia(null);
			return;
		}
		// The hours are those of the chart's content layer, so each chart asks only for its own
		// span of time.
		int oraInizio = ogb.layerOrarioGrafico.layerContenuto.getOraInizio();
		int durata = ogb.layerOrarioGrafico.layerContenuto.getOreDurata();
		ogb.setGradiniOccupazione(calcoloOccupazioniMicro.getGradiniMicro(oraInizio, durata));
		ogb.setTraccia(calcoloOccupazioniMicro.getTracceMicro(oraInizio, durata));
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Filtri">
	/** Rebuilds the corridor list and the category and collection filters for the selected code type. */
	private void aggiorna()
	{
		// Called at construction and on every code type change, since station names and category
		// descriptions depend on the code type.
		aggiornaCorridoi();
		aggiornaFiltroCategorie();
		aggiornaFiltroCollezioni();
	}

	private void aggiornaFiltroCategorie()
	{
		TreeMap<String, IDatiCategoriaTreno> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// A category with no description in the selected code type gets no checkbox, but its id
		// stays in categoriePermesse as it was.
		for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
			if (dct.getDescrizione(tipoCodiceModel.getSelectedItem()) != null)
				tm.put(dct.getDescrizione(tipoCodiceModel.getSelectedItem()), dct);
		List<JCheckBox> l = new ArrayList<>();
		for (IDatiCategoriaTreno dct : tm.values())
		{
			// Checkboxes are rebuilt on each call, ticked from categoriePermesse; each change
			// edits the set in place and updates every chart. Two categories whose descriptions
			// are equal ignoring case share one key, so only the later is listed.
			JCheckBox jcb = new JCheckBox(dct.getDescrizione(tipoCodiceModel.getSelectedItem()), categoriePermesse.contains(dct.getID()));
			jcb.addItemListener(e -> {
				if (jcb.isSelected())
					categoriePermesse.add(dct.getID());
				else
					categoriePermesse.remove(dct.getID());
				applica((ogb) -> ogb.setCategoriePermesse(categoriePermesse));
			});
			l.add(jcb);
		}
		jListCategorie.setListData(l.toArray(new JCheckBox[0]));
	}

	private void aggiornaFiltroCollezioni()
	{
		TreeMap<String, DatiCollezione> tm = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// As with categories, descriptions equal ignoring case keep only the last collection.
		for (DatiCollezione dc : mapCollezioni.values())
			tm.put(dc.descrizione, dc);
		// A new map replaces the old one, so group selection ticks only the boxes just built.
		mapCheckboxCollezioni = new LinkedHashMap<>();
		for (DatiCollezione dc : tm.values())
		{
			JCheckBox jcb = new JCheckBox(dc.descrizione, collezioniPermesse.contains(dc.idCollezione));
			jcb.addItemListener(e -> {
				if (jcb.isSelected())
					collezioniPermesse.add(dc.idCollezione);
				else
					collezioniPermesse.remove(dc.idCollezione);
				// A change by hand no longer matches a group: the combo moves to the custom entry.
				if (!isSelectingGroupOfCollections)
				{
					// The flag is raised around the combo change so
					// jComboBoxGruppoCollezioniActionPerformed ignores it and does not re-tick the
					// boxes.
					isSelectingGroupOfCollections = true;
					gruppoCollezioniModel.setSelectedItemById(-1);
					isSelectingGroupOfCollections = false;
				}
				applica((ogb) -> ogb.setCollezioniPermesse(collezioniPermesse));
			});
			mapCheckboxCollezioni.put(dc.idCollezione, jcb);
		}
		jListCollezioni.setListData(mapCheckboxCollezioni.values().toArray(new JCheckBox[0]));
	}

	/** Selecting a group ticks exactly the collections it includes. */
	private void jComboBoxGruppoCollezioniActionPerformed()
	{
		// Returns when the call comes from a box changed by hand, which raised the flag to move
		// the combo to the custom entry.
		if (isSelectingGroupOfCollections)
			return;
		isSelectingGroupOfCollections = true;
		// The custom entry gives null, which leaves the boxes as they are.
		DatiGruppoCollezioni dgc = gruppoCollezioniModel.getSelectedObject();
		// A group including collections 3 and 7 ticks those two boxes and unticks all others; each
		// box that changes fires its listener, which edits collezioniPermesse and redraws the
		// charts while the raised flag keeps the combo where it is.
		if (dgc != null)
			for (Map.Entry<Integer, JCheckBox> e : mapCheckboxCollezioni.entrySet())
				e.getValue().setSelected(dgc.getCollezioniIncluse().contains(e.getKey()));
		jListCollezioni.repaintAll();
		isSelectingGroupOfCollections = false;
	}
	// </editor-fold>

	private void stampaSelezionato()
	{
		// Only the window of the corridor selected in the list is printed, and only when visible.
		FinestraOrarioGraficoBase f = finestreOrarioGrafico.get(idCorridoioSelezionato);
		if (f != null && f.isVisible())
			f.print();
	}

	@Override
	public void print()
	{
		for (FinestraOrarioGraficoBase f : finestreOrarioGrafico.values())
			if (f.isVisible())
				f.print();
	}

	/**
	 * Settings are written by salvaDati in close; nothing is done here.
	 */
	@Override
	public void save()
	{
	}

	@Override
	public void close()
	{
		// Settings and the location types table are saved first, while the controls still hold
		// their values.
		salvaDati();
		if (tipiDiLocalitaTableModel != null)
			tipiDiLocalitaTableModel.salva();
		if (calcoloOccupazioniMicro != null)
			calcoloOccupazioniMicro.close();
		// Only windows still displayable are closed; ones already closed are skipped.
		for (FinestraOrarioGraficoBase f : finestreOrarioGrafico.values())
			if (f.isDisplayable())
				f.close();
		closeTrenoFrame();
		// Releases the interface obtained in the constructor.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	private void salvaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
		// SalvataggiFrame stores its part of the state first, then the module keys follow in the
		// same map.
		SalvataggiFrame.salva(this, valoriSalvati);
		valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
		valoriSalvati.put("Data", datePickerData.getDate());
		// Start hour and duration are stored as typed, valid or not.
		valoriSalvati.put("OraInizio", placeHolderOraInizio.getText());
		valoriSalvati.put("Durata", placeHolderDurata.getText());
		for (Map.Entry<String, JCheckBox> e : checkBoxes.entrySet())
			valoriSalvati.put(e.getKey(), e.getValue().isSelected());
		valoriSalvati.put("TitoloOD", jRadioButtonTitoloOD.isSelected());
		valoriSalvati.put("MostraKmPoints", jRadioButtonKmPoints.isSelected());
		// Enum choices are stored by constant name, which caricaDati reads back with valueOf.
		valoriSalvati.put("VisualizzazioneEtichettaTreno", getVisualizzazioneEtichettaTreno().name());
		valoriSalvati.put("PosizioneEtichettaTreno", getPosizioneEtichettaTreno().name());
		valoriSalvati.put("NascondiStazioni", getModalitaNascondiStazioni().name());
		valoriSalvati.put("ColoriTreni", getColoriTreni().name());
		valoriSalvati.put("Font", placeHolderFont.getText());
		valoriSalvati.put("TaccheCorte", jSpinnerTaccheCorte.getValue());
		valoriSalvati.put("TaccheLunghe", jSpinnerTaccheLunghe.getValue());
		valoriSalvati.put("TaccheGrigie", jSpinnerTaccheGrigie.getValue());
		valoriSalvati.put("Larghezza", jSpinnerLarghezza.getValue());
		valoriSalvati.put("Altezza", jSpinnerAltezza.getValue());
		valoriSalvati.put("SpessoreMicro", jSpinnerSpessoreMicro.getValue());
		// Copies are stored, so later ticks do not change the saved sets.
		valoriSalvati.put("CategoriePermesse", new HashSet<>(categoriePermesse));
		valoriSalvati.put("CollezioniPermesse", new HashSet<>(collezioniPermesse));
	}

	/** Restores the saved settings; missing ones take their defaults: every category and collection allowed. */
	private void caricaDati()
	{
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
		SalvataggiFrame.carica(this, valoriSalvati);
		try
		{
			// A saved date the picker vetoes falls back to the scenario start; if that is vetoed
			// too the picker keeps its date.
			datePickerData.setDate((Date) valoriSalvati.getOrDefault("Data", trenoBase.datiScenario.dataInizio));
		}
		catch (PropertyVetoException ex)
		{
			try
			{
				datePickerData.setDate(trenoBase.datiScenario.dataInizio);
			}
			catch (PropertyVetoException ex1)
			{
				// The picker keeps its date.
			}
		}
		if (valoriSalvati.get("TipoCodice") != null)
			tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("TipoCodice"));
		placeHolderOraInizio.setText((String) valoriSalvati.getOrDefault("OraInizio", ""));
		placeHolderDurata.setText((String) valoriSalvati.getOrDefault("Durata", ""));
		// Keys absent from the saved values leave the defaults the checkboxes were built with.
		for (Map.Entry<String, JCheckBox> e : checkBoxes.entrySet())
			if (valoriSalvati.get(e.getKey()) != null)
				e.getValue().setSelected((Boolean) valoriSalvati.get(e.getKey()));
		// Both radios of each pair are set explicitly; the defaults are the OD title and km
		// points.
		boolean od = (Boolean) valoriSalvati.getOrDefault("TitoloOD", true);
		jRadioButtonTitoloOD.setSelected(od);
		jRadioButtonTitoloCorridoio.setSelected(!od);
		boolean km = (Boolean) valoriSalvati.getOrDefault("MostraKmPoints", true);
		jRadioButtonKmPoints.setSelected(km);
		jRadioButtonInterdistanze.setSelected(!km);
		// Names become combo indexes through ordinal, the same mapping the getters use; a stored
		// name with no matching constant makes valueOf throw IllegalArgumentException.
		jComboBoxVisualizzazioneNumeri.setSelectedIndex(VisualizzazioneEtichettaTreno.valueOf((String) valoriSalvati.getOrDefault("VisualizzazioneEtichettaTreno", VisualizzazioneEtichettaTreno.ONMOUSEOVER.name())).ordinal());
		jComboBoxPosizioneNumeri.setSelectedIndex(PosizioneEtichettaTreno.valueOf((String) valoriSalvati.getOrDefault("PosizioneEtichettaTreno", PosizioneEtichettaTreno.INCLINATA.name())).ordinal());
		// This list must match the combo entries and the array in getModalitaNascondiStazioni.
		jComboBoxNascondiStazioni.setSelectedIndex(List.of(ModalitaNascondiStazioni.NESSUNO, ModalitaNascondiStazioni.ETICHETTE, ModalitaNascondiStazioni.LINEE, ModalitaNascondiStazioni.ENTRAMBI)
				.indexOf(ModalitaNascondiStazioni.valueOf((String) valoriSalvati.getOrDefault("NascondiStazioni", ModalitaNascondiStazioni.NESSUNO.name()))));
		jComboBoxColoriTreni.setSelectedIndex(Treni.SelezioneColoreTrenoEnum.valueOf((String) valoriSalvati.getOrDefault("ColoriTreni", Treni.SelezioneColoreTrenoEnum.DA_TRENO.name())).ordinal());
		// Without a saved font, the look and feel's small font is used when it is custom, else the
		// fixed font string.
		placeHolderFont.setText(valoriSalvati.getOrDefault("Font", TrenoMain.isCustomLookAndFeel() ? DatiTipoDiLocalita.daFontAStringa(UIManager.getFont("verySmallDefaultFont")) : "Tahoma, PLAIN, 11").toString());
		jSpinnerTaccheCorte.setValue(valoriSalvati.getOrDefault("TaccheCorte", 1));
		jSpinnerTaccheLunghe.setValue(valoriSalvati.getOrDefault("TaccheLunghe", 5));
		jSpinnerTaccheGrigie.setValue(valoriSalvati.getOrDefault("TaccheGrigie", 60));
		jSpinnerLarghezza.setValue(valoriSalvati.getOrDefault("Larghezza", 500));
		jSpinnerAltezza.setValue(valoriSalvati.getOrDefault("Altezza", 500));
		jSpinnerSpessoreMicro.setValue(valoriSalvati.getOrDefault("SpessoreMicro", 2));
		Set<Integer> categorie = new HashSet<>();
		for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
			categorie.add(dct.getID());
		// Saved ids are intersected with the current categories: saved {1, 2, 9} with category 9
		// gone gives {1, 2}; with nothing saved every category is allowed.
		categoriePermesse = new HashSet<>((Set<Integer>) valoriSalvati.getOrDefault("CategoriePermesse", categorie));
		categoriePermesse.retainAll(categorie);
		// Trains without a collection (null) are allowed by default.
		Set<Integer> collezioniDefault = new HashSet<>(mapCollezioni.keySet());
		collezioniDefault.add(null);
		collezioniPermesse = new HashSet<>((Set<Integer>) valoriSalvati.getOrDefault("CollezioniPermesse", collezioniDefault));
		// null is noted before retainAll and put back after, so the choice to show trains without
		// a collection survives the intersection with the current collection ids.
		boolean conNull = collezioniPermesse.contains(null);
		collezioniPermesse.retainAll(mapCollezioni.keySet());
		if (conNull)
			collezioniPermesse.add(null);
		// Item listeners fire only on a change, so the enabled state of the size controls is set
		// explicitly once here.
		aggiornaDimensioniAbilitate();
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList)
	{
		// A changed corridor marks its chart in error, its arcs may no longer match.
		if (dataRefreshedList.corridoiModificati != null && !dataRefreshedList.corridoiModificati.isEmpty())
		{
			// Only charts of changed corridors are flagged; their content is not reloaded by this
			// step.
			for (Map.Entry<Integer, OrarioGraficoBase> e : orariGraficiBase.entrySet())
			{
				if (dataRefreshedList.corridoiModificati.contains(e.getKey()))
				{
					e.getValue().setInErrore(testi.getString("OrarioGraficoBase.corridoioModificato"));
					e.getValue().repaint();
				}
			}
			// The corridor map is read again and the list rebuilt; a selected corridor that is
			// gone or filtered out is dropped and the first listed one selected.
			mapDatiCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
			aggiornaCorridoi();
		}
		// Station matrices are recomputed before the content reload below, which the same two
		// flags also trigger.
		if (dataRefreshedList.infrastrutturaModificata || dataRefreshedList.datiComuniModificati)
			for (OrarioGraficoBase ogb : orariGraficiBase.values())
				ogb.aggiornaMatriciStazione();
		// Any change to families, trains, infrastructure or common data reloads the paths and
		// filters of every chart.
		if ((dataRefreshedList.famiglieModificate != null && !dataRefreshedList.famiglieModificate.isEmpty())
				|| (dataRefreshedList.treniModificati != null && !dataRefreshedList.treniModificati.isEmpty())
				|| dataRefreshedList.infrastrutturaModificata || dataRefreshedList.datiComuniModificati)
		{
			for (OrarioGraficoBase ogb : orariGraficiBase.values())
			{
				aggiornaContenuto(ogb);
				ogb.layerOrarioGrafico.invalidaBackBuffer();
				ogb.repaint();
			}
		}
		if ((dataRefreshedList.collezioniModificate != null && !dataRefreshedList.collezioniModificate.isEmpty())
				|| (dataRefreshedList.gruppiCollezioniModificati != null && !dataRefreshedList.gruppiCollezioniModificati.isEmpty()))
		{
			// The group id is kept across the rebuild: new collection map, new combo model, new
			// checkboxes, then the same group selected again by id.
			int idGruppo = gruppoCollezioniModel.getSelectedItemId();
			mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
			gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(interfacciaOrario.getRotabili().mapGruppiCollezioni().values(), testi.getString("ControlloOrarioGrafico.gruppoCollezioniCustom"));
			jComboBoxGruppoCollezioni.setModel((javax.swing.ComboBoxModel) gruppoCollezioniModel);
			aggiornaFiltroCollezioni();
			// Comes after aggiornaFiltroCollezioni, so any reaction to the group selection works
			// on the new checkboxes.
			gruppoCollezioniModel.setSelectedItemById(idGruppo);
		}
	}

	@Override
	public void aggiornaBottoneSalva()
	{
	}
}
