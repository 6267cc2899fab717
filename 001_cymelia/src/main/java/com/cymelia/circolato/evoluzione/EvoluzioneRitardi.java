/*
 * Plots train delays along a corridor: x is position along the chosen direction's arcs, y is the
 * arrival and departure delay, with one gray line per train and day, or per run from a simulation
 * file, and optional mean, median and standard-deviation series on top. Control-panel choices go
 * straight into the map from provideValoriSalvati, which close() persists. The load button clears
 * both datasets, snapshots the ticked localities for CorridorAxis, fills dataset and
 * ritardiPerLocalita through caricaDatiDb or caricaDatiFile, then reduces each position's delays
 * into datasetInterval and rebuilds renderers, title and subtitles. The text bundle and both combo
 * models must exist before initComponents, which builds the chart.
 */
package com.cymelia.circolato.evoluzione;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.circolato.DatiCircolatoPassaggioGiornata;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFileException;
import com.cymelia.fondamentali.interfacciaFile.ScenarioMismatchException;
import com.cymelia.graforete.DatiCircolatoPassaggio;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiCorridoio;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.ValueTick;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.jfree.ui.VerticalAlignment;

public class EvoluzioneRitardi extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {
	/**
	 * Shared by both date pickers through setDateFormat in initComponents, so each picker shows
	 * and parses days as dd/MM/yyyy.
	 */
	private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Keys under which the window's choices are stored in the map from provideValoriSalvati; the
	 * constructor reads them back with getOrDefault, so a missing key falls back to the literal
	 * default given at each read site.
	 */
	private static final String VALORI_SALVATI_CORRIDOIO = "corridoio";
	private static final String VALORI_SALVATI_DIREZIONE = "isDirezioneNormale";
	private static final String VALORI_SALVATI_TIPO_CODICE = "tipoCodice";
	private static final String VALORI_SALVATI_DATA_INIZIO = "dataInizio";
	private static final String VALORI_SALVATI_DATA_FINE = "dataFine";
	private static final String VALORI_SALVATI_CATEGORIE = "categorie";
	private static final String VALORI_SALVATI_LOCALITA = "localita";
	private static final String VALORI_SALVATI_GIORNI_SETTIMANA = "giorniSettimana";
	private static final String VALORI_SALVATI_MOSTRA_MEDIA = "mostraMedia";
	private static final String VALORI_SALVATI_MOSTRA_MEDIANA = "mostraMediana";
	private static final String VALORI_SALVATI_MOSTRA_DEVIAZIONE_STANDARD = "mostraDeviazioneStandard";
	private static final String VALORI_SALVATI_TITOLO_DATE = "titoloIntevalloDate";
	private static final String VALORI_SALVATI_TITOLO_GIORNI = "titoloGiorniSettimana";
	private static final String VALORI_SALVATI_TITOLO_TRENI = "titoloListaTreni";
	/**
	 * The delay cuts are stored as the text field's string, not as an int, because the constructor
	 * puts the saved string straight back into the field; 3600 and -300 seconds are the defaults
	 * used when a value is absent or rejected on focus loss.
	 */
	private static final String VALORI_SALVATI_RITARDO_MASSIMO = "taglioCode";
	private static final String VALORI_SALVATI_RITARDO_MASSIMO_DEFAULT = "3600";
	private static final String VALORI_SALVATI_RITARDO_MINIMO = "taglioTeste";
	private static final String VALORI_SALVATI_RITARDO_MINIMO_DEFAULT = "-300";
	/**
	 * Source of the scenario's start and end dates, its day conversion and the saved-values map;
	 * set only by the TrenoBase constructor.
	 */
	private TrenoBase trenoBase;
	private ResourceBundle testi;
	/**
	 * Reads day-by-day pass records for the database path in caricaDatiDb, bound to the connection
	 * and the scenario id of the TrenoBase passed in.
	 */
	private DBConnector con;
	/**
	 * Obtained from InterfacciaOrarioFactory for this window and given back in close(); supplies
	 * corridors, arcs, localities, code types, train numbers and train routes.
	 */
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Path and loaded reader of the last simulation file; iFile is rebuilt only when the chosen
	 * path differs from file or when the previous load failed and cleared it.
	 */
	private File file;
	private InterfacciaFile iFile;
	/**
	 * Filled in the constructor before initComponents, because initComponents installs this model
	 * on the corridor combo; elements come from elencaCorridoi in name order.
	 */
	private DefaultComboBoxModel<DatiCorridoio> corridoiComboBoxModel = new DefaultComboBoxModel<>();
	private TipoCodiceComboBoxModel tipiCodiceComboBoxModel;
	/**
	 * Assigned inside createChart, which initComponents calls while building jPanelGrafico; every
	 * method that touches the chart relies on it being set by then.
	 */
	private JFreeChart jfreechart;
	/**
	 * Dataset 0 of the plot, holding one series per train and day in database mode or per train
	 * and run in file mode; datasetInterval is dataset 1 and holds the deviation, mean and median
	 * series.
	 */
	private XYSeriesCollection dataset = new XYSeriesCollection();
	private YIntervalSeriesCollection datasetInterval = new YIntervalSeriesCollection();
	/**
	 * Localities ticked in the list, changed live by the checkbox listeners; null until the first
	 * refreshLocalita, which reads null as the request to tick every locality of the corridor.
	 */
	private Set<Integer> localitaSelezionate = null;
	/**
	 * Weekday indices 0 to 6, Monday to Sunday as listed by refreshGiorniSettimana; filled from
	 * saved values, with all seven days when nothing is saved.
	 */
	private Set<Integer> giorniSettimanaSelezionati = new HashSet<>();
	/**
	 * Snapshot of localitaSelezionate taken at construction and at each load; CorridorAxis draws
	 * ticks only for these, so ticking boxes changes the axis only after the next load.
	 */
	private Set<Integer> localitaVisualizzate = new HashSet<>();
	/**
	 * Day indices of the scenario in database mode, or run numbers in file mode; set by whichever
	 * load ran last and read again when the dates subtitle is built.
	 */
	private int giornoInizio;
	private int giornoFine;
	/**
	 * Delays collected per x position across every series of the last load, with null for a
	 * missing value; a TreeMap, so the statistics series are built in ascending position.
	 */
	private Map<Double, List<Integer>> ritardiPerLocalita;
	/**
	 * Train numbers that produced at least one series, sorted case-insensitively, so numbers
	 * differing only in letter case appear once in the trains subtitle.
	 */
	private Set<String> numeriTrenoEffettivi;

	public EvoluzioneRitardi() {
		initComponents();
	}

	/**
	 * Order matters here: the text bundle is needed by createChart and refreshLocalita, and both
	 * combo models must exist before initComponents installs them. A bundle that is missing or
	 * reports a version other than TrenoMain.versioneProgramma ends the process with
	 * System.exit(0).
	 */
	public EvoluzioneRitardi(TrenoBase tb) {
		this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		this.trenoBase = tb;
		try {
			testi = ResourceBundle.getBundle("com.cymelia.circolato.evoluzione.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		// Database reader for the current scenario, used only by the database branch of the load
		// button.
		this.con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		Map<String, Object> valoriSalvati = provideValoriSalvati();
		// Saved weekdays are stored as Integer[] by createDOWCheckbox, so the cast matches what
		// was written; when no entry exists all seven days start selected.
		Integer[] giorniSettimanaSalvati = (Integer[]) valoriSalvati.getOrDefault(VALORI_SALVATI_GIORNI_SETTIMANA,
				new Integer[]{0, 1, 2, 3, 4, 5, 6});
		giorniSettimanaSelezionati.addAll(Arrays.asList(giorniSettimanaSalvati));
		tipiCodiceComboBoxModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
		// The saved code type is applied if present; with no entry the unboxing cast throws, the
		// exception is swallowed and the model keeps its own initial selection.
		try {
			int idTipoCodiceSelezionato = (int) valoriSalvati.get(VALORI_SALVATI_TIPO_CODICE);
			tipiCodiceComboBoxModel.setSelectedItemId(idTipoCodiceSelezionato);
		} catch (Exception ignored) {
			//ignored
		}
		// Corridors are added in name order while the saved id is matched; if no corridor matches,
		// the first one is selected once the combo exists.
		Integer idCorridoioSelezionato = (Integer) valoriSalvati.get(VALORI_SALVATI_CORRIDOIO);
		DatiCorridoio corridoioSelezionato = null;
		for (DatiCorridoio datiCorridoio : elencaCorridoi()) {
			corridoiComboBoxModel.addElement(datiCorridoio);
			if (datiCorridoio.getId().equals(idCorridoioSelezionato)) {
				corridoioSelezionato = datiCorridoio;
			}
		}
		// Widgets exist only from here on, so every component access below must follow this call.
		initComponents();
		if (corridoioSelezionato != null) {
			corridoiComboBoxModel.setSelectedItem(corridoioSelezionato);
		} else if (corridoiComboBoxModel.getSize() > 0) {
			corridoiComboBoxModel.setSelectedItem(corridoiComboBoxModel.getElementAt(0));
		}
		// Any exception from reading the saved direction is swallowed, leaving the
		// normal-direction radio that initComponents selects by default.
		try {
			boolean isDirezioneNormale = (boolean) valoriSalvati.getOrDefault(VALORI_SALVATI_DIREZIONE, true);
			if (isDirezioneNormale) {
				jRadioButtonNormalDirection.setSelected(true);
			} else {
				jRadioButtonInverseDirection.setSelected(true);
			}
		} catch (Exception ignored) {
			//ignored
		}
		// Every visible caption is replaced from the bundle, overriding the placeholder texts set
		// in initComponents.
		jLabelCorridoio.setText(testi.getString("EvoluzioneRitardi.corridoio"));
		jLabelLocalita.setText(testi.getString("EvoluzioneRitardi.localita"));
		jLabelGiornoInizio.setText(testi.getString("EvoluzioneRitardi.giornoInizio"));
		jLabelGiornoFine.setText(testi.getString("EvoluzioneRitardi.giornoFine"));
		jLabelRitardoMassimo.setText(testi.getString("EvoluzioneRitardi.ritardoMassimo"));
		jLabelRitardoMinimo.setText(testi.getString("EvoluzioneRitardi.ritardoMinimo"));
		jLabelStatistics.setText(testi.getString("EvoluzioneRitardi.statistiche"));
		jCheckBoxMean.setText(testi.getString("EvoluzioneRitardi.media"));
		jCheckBoxMedian.setText(testi.getString("EvoluzioneRitardi.mediana"));
		jCheckBoxStdDev.setText(testi.getString("EvoluzioneRitardi.stdDev"));
		jLabelSubtitles.setText(testi.getString("EvoluzioneRitardi.titoli"));
		jCheckBoxTitleDates.setText(testi.getString("EvoluzioneRitardi.date"));
		jCheckBoxTitleDays.setText(testi.getString("EvoluzioneRitardi.giorni"));
		jCheckBoxTitleTrains.setText(testi.getString("EvoluzioneRitardi.treni"));
		jLabelGiorniSettimana.setText(testi.getString("EvoluzioneRitardi.giorniSettimana"));
		jLabelListaTreni.setText(testi.getString("EvoluzioneRitardi.treni"));
		jButtonCarica.setText(testi.getString("EvoluzioneRitardi.carica"));
		jButtonShiftIndietro.setText(testi.getString("EvoluzioneRitardi.shiftBackward"));
		jButtonShiftAvanti.setText(testi.getString("EvoluzioneRitardi.shiftForward"));
		jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
		jCheckBoxLoadFromFile.setText(testi.getString("EvoluzioneRitardi.caricaDaFile"));
		placeHolderFile.setPlaceholder(testi.getString("EvoluzioneRitardi.placeHolderFile"));
		jButtonOpenFile.setText(testi.getString("EvoluzioneRitardi.apri"));
		jLabelFirstDay.setText(testi.getString("EvoluzioneRitardi.primaGiornata"));
		jLabelLastDay.setText(testi.getString("EvoluzioneRitardi.ultimaGiornata"));
		jRadioButtonNormalDirection.setText(testi.getString("EvoluzioneRitardi.direzioneNormale") + " ");
		jRadioButtonInverseDirection.setText(testi.getString("EvoluzioneRitardi.direzioneInversa") + " ");
		jCheckBoxIncludeParallelEdges.setText(testi.getString("EvoluzioneRitardi.includiArchiParalleli") + " ");

		// Run here unconditionally, so the locality list is built whether or not setting the
		// corridor above went through the combo listener; in both cases every locality of the
		// corridor ends up ticked.
		refreshLocalita();
		// Axis ticks start by covering every ticked locality; this needs the non-null set left by
		// refreshLocalita on the line above.
		localitaVisualizzate = new HashSet<>(localitaSelezionate);
		refreshGiorniSettimana();
		// Setting these may fire the checkbox listeners, which only write the same values back
		// into the saved map.
		jCheckBoxMean.setSelected((boolean) valoriSalvati.getOrDefault(VALORI_SALVATI_MOSTRA_MEDIA, true));
		jCheckBoxMedian.setSelected((boolean) valoriSalvati.getOrDefault(VALORI_SALVATI_MOSTRA_MEDIANA, true));
		jCheckBoxStdDev.setSelected((boolean) valoriSalvati.getOrDefault(VALORI_SALVATI_MOSTRA_DEVIAZIONE_STANDARD, true));
		jCheckBoxTitleDates.setSelected((boolean) valoriSalvati.getOrDefault(VALORI_SALVATI_TITOLO_DATE, true));
		jCheckBoxTitleDays.setSelected((boolean) valoriSalvati.getOrDefault(VALORI_SALVATI_TITOLO_GIORNI, true));
		jCheckBoxTitleTrains.setSelected((boolean) valoriSalvati.getOrDefault(VALORI_SALVATI_TITOLO_TRENI, false));
		jTextFieldRitardoMassimo.setText((String) valoriSalvati.getOrDefault(VALORI_SALVATI_RITARDO_MASSIMO, VALORI_SALVATI_RITARDO_MASSIMO_DEFAULT));
		jTextFieldRitardoMinimo.setText((String) valoriSalvati.getOrDefault(VALORI_SALVATI_RITARDO_MINIMO, VALORI_SALVATI_RITARDO_MINIMO_DEFAULT));
		// Both pickers get a veto policy built from the scenario's start and end dates; a saved
		// date that the policy rejects falls back to the scenario bound, and a rejection of that
		// too is ignored.
		datePickerDataInizio.setVetoPolicy(new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine));
		datePickerDataFine.setVetoPolicy(new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine));
		try {
			datePickerDataInizio.setDate((Date) valoriSalvati.getOrDefault(VALORI_SALVATI_DATA_INIZIO, tb.datiScenario.dataInizio));
		} catch (PropertyVetoException ex) {
			try {
				datePickerDataInizio.setDate(tb.datiScenario.dataInizio);
			} catch (PropertyVetoException ignored) {
				//ignored
			}
		}
		try {
			datePickerDataFine.setDate((Date) valoriSalvati.getOrDefault(VALORI_SALVATI_DATA_FINE, tb.datiScenario.dataFine));
		} catch (PropertyVetoException ex) {
			try {
				datePickerDataFine.setDate(tb.datiScenario.dataFine);
			} catch (PropertyVetoException ignored) {
				//ignored
			}
		}
		// The file-mode fields use plain string keys written by close(), not the constants above;
		// run numbers default to 0.
		placeHolderFile.setText((String) valoriSalvati.getOrDefault("fileName", ""));
		jSpinnerFirstDay.setValue(((Integer) valoriSalvati.getOrDefault("firstDayFile", 0)).intValue());
		jSpinnerLastDay.setValue(((Integer) valoriSalvati.getOrDefault("lastDayFile", 0)).intValue());
		jCheckBoxLoadFromFile.setSelected((boolean) valoriSalvati.getOrDefault("loadFromFile", false));
		this.setTitle(testi.getString("EvoluzioneRitardi.frameTitle"));
		// Hands SalvataggiFrame the same map that close() later passes to SalvataggiFrame.salva.
		SalvataggiFrame.carica(this, valoriSalvati);
		
		// jPanelGrafico is declared as JPanel but created in initComponents as a
		// DelayEvolutionChartPanel; this cast relies on that type. The maximum draw size sets how
		// large ChartPanel draws the chart before it scales instead, and tooltips appear after 10
		// ms.
		final ChartPanel chartPanel = (ChartPanel) jPanelGrafico;
		chartPanel.setInitialDelay(10);
		chartPanel.setMaximumDrawWidth(7680);
		chartPanel.setMaximumDrawHeight(4320);
		
		// Installs the corridor axis and title for the corridor chosen above while the datasets
		// are still empty.
		updateChartAxis();
	}

	/**
	 * Normal direction is the default; the inverse radio is the only other button in the group.
	 */
	private boolean isDirezioneNormale() {
		return jRadioButtonNormalDirection.isSelected();
	}

	/**
	 * Rebuilds the locality checkbox list for the selected corridor, always in normal-direction
	 * arc order regardless of the direction radio. On the first call every locality is added to
	 * localitaSelezionate; later calls keep the set, so a locality ticked before keeps its tick
	 * and ids from a previously chosen corridor stay in it. With no corridor the list is emptied.
	 */
	private void refreshLocalita() {
		boolean addAll = (localitaSelezionate == null);
		if (localitaSelezionate == null) {
			localitaSelezionate = new HashSet<>();
		}
		DatiCorridoio corridoioSelezionato = getCorridoioSelezionato();
		if (corridoioSelezionato != null) {
			List<JCheckBox> checkboxLocalita = new ArrayList<>();
			// getNomiLocalita returns a LinkedHashMap, so each locality appears once, at the
			// position of its first visit along the corridor.
			for (final Map.Entry<Integer, String> entry : getNomiLocalita(corridoioSelezionato.archi).entrySet()) {
				final JCheckBox checkBox = new JCheckBox(entry.getValue());
				if (addAll) {
					localitaSelezionate.add(entry.getKey());
				}
				checkBox.setSelected(localitaSelezionate.contains(entry.getKey()));
				// Each box writes straight into localitaSelezionate; the axis snapshot in
				// localitaVisualizzate and the chart follow only on the next load.
				checkBox.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							localitaSelezionate.add(entry.getKey());
						} else {
							localitaSelezionate.remove(entry.getKey());
						}
					}
				});
				checkboxLocalita.add(checkBox);
			}
			jListLocalita.setListData(new Vector<>(checkboxLocalita));
		} else {
			jListLocalita.setListData(new Vector<>());
		}
	}

	/**
	 * Index 0 is Monday and 6 is Sunday; the same numbering is compared with
	 * CalcoliDate.calcolaGiornoSettimanale during a database load and mapped to day names in the
	 * weekday subtitle.
	 */
	private void refreshGiorniSettimana() {
		List<JCheckBox> checkboxGiorniSettimana = new ArrayList<>();
		checkboxGiorniSettimana.add(createDOWCheckbox(testi.getString("EvoluzioneRitardi.lunedi"), 0));
		checkboxGiorniSettimana.add(createDOWCheckbox(testi.getString("EvoluzioneRitardi.martedi"), 1));
		checkboxGiorniSettimana.add(createDOWCheckbox(testi.getString("EvoluzioneRitardi.mercoledi"), 2));
		checkboxGiorniSettimana.add(createDOWCheckbox(testi.getString("EvoluzioneRitardi.giovedi"), 3));
		checkboxGiorniSettimana.add(createDOWCheckbox(testi.getString("EvoluzioneRitardi.venerdi"), 4));
		checkboxGiorniSettimana.add(createDOWCheckbox(testi.getString("EvoluzioneRitardi.sabato"), 5));
		checkboxGiorniSettimana.add(createDOWCheckbox(testi.getString("EvoluzioneRitardi.domenica"), 6));
		jListGiorniSettimana.setListData(new Vector<>(checkboxGiorniSettimana));
	}

	/**
	 * Each toggle updates giorniSettimanaSelezionati and saves the whole set as an Integer[], the
	 * type the constructor casts the saved value back to.
	 */
	private JCheckBox createDOWCheckbox(String name, final int index) {
		final JCheckBox checkBox = new JCheckBox(name);
		checkBox.setSelected(giorniSettimanaSelezionati.contains(index));
		checkBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					giorniSettimanaSelezionati.add(index);
				} else {
					giorniSettimanaSelezionati.remove(index);
				}
				provideValoriSalvati().put(VALORI_SALVATI_GIORNI_SETTIMANA, giorniSettimanaSelezionati.toArray(new Integer[giorniSettimanaSelezionati.size()]));
			}
		});
		return checkBox;
	}

    /**
     * Builds the window as a split pane with the control panel on the left and the chart panel on
     * the right. It installs the combo models and creates the chart through createChart, so
     * corridoiComboBoxModel, tipiCodiceComboBoxModel, testi and dataset must be ready before it
     * runs. Captions set here are placeholders that the constructor replaces from the bundle.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jCheckBox1 = new JCheckBox();
        buttonGroupDirection = new ButtonGroup();
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        jLabelCorridoio = new JLabel();
        jComboBoxCorridoi = new JComboBox<>();
        jButtonCarica = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelListaTreni = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTextAreaTreni = new JTextArea();
        jLabelGiorniSettimana = new JLabel();
        jScrollPane3 = new JScrollPane();
        jListGiorniSettimana = new CheckBoxList();
        jLabelRitardoMassimo = new JLabel();
        jTextFieldRitardoMassimo = new JTextField();
        jCheckBoxMean = new JCheckBox();
        jCheckBoxMedian = new JCheckBox();
        jCheckBoxStdDev = new JCheckBox();
        jLabelStatistics = new JLabel();
        jLabelSubtitles = new JLabel();
        jCheckBoxTitleDates = new JCheckBox();
        jCheckBoxTitleDays = new JCheckBox();
        jCheckBoxTitleTrains = new JCheckBox();
        jLabelLocalita = new JLabel();
        jScrollPane4 = new JScrollPane();
        jListLocalita = new CheckBoxList();
        jLabelRitardoMinimo = new JLabel();
        jTextFieldRitardoMinimo = new JTextField();
        jCheckBoxLoadFromFile = new JCheckBox();
        placeHolderFile = new PlaceHolderTextField();
        jButtonOpenFile = new JButton();
        jPanelDateSelection = new JPanel();
        jPanelDbDates = new JPanel();
        jPanel2 = new JPanel();
        jButtonShiftIndietro = new JButton();
        jButtonShiftAvanti = new JButton();
        jLabelGiornoFine = new JLabel();
        jLabelGiornoInizio = new JLabel();
        datePickerDataInizio = new DatePicker();
        datePickerDataFine = new DatePicker();
        jPanelCircolatoDays = new JPanel();
        jLabelFirstDay = new JLabel();
        jLabelLastDay = new JLabel();
        jSpinnerFirstDay = new JSpinner();
        jSpinnerLastDay = new JSpinner();
        jPanel3 = new JPanel();
        jRadioButtonInverseDirection = new JRadioButton();
        jRadioButtonNormalDirection = new JRadioButton();
        jCheckBoxIncludeParallelEdges = new JCheckBox();
        // createChart also assigns the jfreechart field; the panel type created here is what the
        // later casts to DelayEvolutionChartPanel and ChartPanel rely on.
        jPanelGrafico = new DelayEvolutionChartPanel(createChart(dataset));

        jCheckBox1.setText("jCheckBox1");

        // The window does not close by itself; the window listener sends closing through close(),
        // which saves settings and releases interfacciaOrario before disposing.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setBounds(new Rectangle(0, 0, 0, 0));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The left control panel starts 400 pixels wide.
        jSplitPane1.setDividerLocation(400);

        jLabelCorridoio.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelCorridoio.setText("Corridoio");

        // Selecting a corridor clears both datasets and rebuilds localities and axis through
        // jComboBoxCorridoiItemStateChanged.
        jComboBoxCorridoi.setModel(corridoiComboBoxModel);
        jComboBoxCorridoi.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxCorridoiItemStateChanged(evt);
            }
        });

        jButtonCarica.setText("Carica");
        jButtonCarica.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCaricaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelTipoCodice.setText("Tipo Codice");

        jComboBoxTipoCodice.setModel(tipiCodiceComboBoxModel);
        jComboBoxTipoCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipoCodiceItemStateChanged(evt);
            }
        });

        jLabelListaTreni.setText("Treni");

        jTextAreaTreni.setColumns(20);
        jTextAreaTreni.setRows(5);
        jScrollPane2.setViewportView(jTextAreaTreni);

        jLabelGiorniSettimana.setText("Giorni settimana");

        jScrollPane3.setViewportView(jListGiorniSettimana);

        jLabelRitardoMassimo.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelRitardoMassimo.setText("Maximum delay [s]");

        // The delay cuts are checked on focus loss, which resets bad text; the load button parses
        // them again before use.
        jTextFieldRitardoMassimo.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jTextFieldRitardoMassimoFocusLost(evt);
            }
        });

        jCheckBoxMean.setText("Mean");
        jCheckBoxMean.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxMeanItemStateChanged(evt);
            }
        });

        jCheckBoxMedian.setText("Median");
        jCheckBoxMedian.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxMedianItemStateChanged(evt);
            }
        });

        jCheckBoxStdDev.setText("StdDev");
        jCheckBoxStdDev.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxStdDevItemStateChanged(evt);
            }
        });

        jLabelStatistics.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelStatistics.setText("Statistiche");

        jLabelSubtitles.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelSubtitles.setText("Titoli");

        jCheckBoxTitleDates.setText("Dates");
        jCheckBoxTitleDates.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxTitleDatesItemStateChanged(evt);
            }
        });

        jCheckBoxTitleDays.setText("Weekdays");
        jCheckBoxTitleDays.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxTitleDaysItemStateChanged(evt);
            }
        });

        jCheckBoxTitleTrains.setText("Trains");
        jCheckBoxTitleTrains.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxTitleTrainsItemStateChanged(evt);
            }
        });

        jLabelLocalita.setText("Località");

        jScrollPane4.setViewportView(jListLocalita);

        jLabelRitardoMinimo.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelRitardoMinimo.setText("Minimum delay [s]");

        jTextFieldRitardoMinimo.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jTextFieldRitardoMinimoFocusLost(evt);
            }
        });

        jCheckBoxLoadFromFile.setText("file");
        jCheckBoxLoadFromFile.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxLoadFromFileItemStateChanged(evt);
            }
        });

        // The path field and open button start disabled and follow the load-from-file checkbox.
        placeHolderFile.setEnabled(false);

        jButtonOpenFile.setText("op");
        jButtonOpenFile.setEnabled(false);
        jButtonOpenFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOpenFileActionPerformed(evt);
            }
        });

        // Two cards share this area: cardDb with the date pickers and shift buttons, cardCircolato
        // with the run spinners; jCheckBoxLoadFromFileItemStateChanged switches between them.
        jPanelDateSelection.setLayout(new CardLayout());

        jButtonShiftIndietro.setText("Indietro");
        jButtonShiftIndietro.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonShiftIndietroActionPerformed(evt);
            }
        });

        jButtonShiftAvanti.setText("Avanti");
        jButtonShiftAvanti.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent evt) {
                jButtonShiftAvantiAncestorAdded(evt);
            }
            public void ancestorMoved(AncestorEvent evt) {
            }
            public void ancestorRemoved(AncestorEvent evt) {
            }
        });
        jButtonShiftAvanti.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonShiftAvantiActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonShiftIndietro)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonShiftAvanti)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonShiftIndietro)
                    .addComponent(jButtonShiftAvanti))
                .addGap(0, 0, 0))
        );

        jLabelGiornoFine.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelGiornoFine.setText("Data di fine");

        jLabelGiornoInizio.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelGiornoInizio.setText("Data di inizio");

        datePickerDataInizio.setDateFormat(DEFAULT_DATE_FORMAT);
        datePickerDataInizio.setShowNoneButton(false);
        datePickerDataInizio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                datePickerDataInizioActionPerformed(evt);
            }
        });

        datePickerDataFine.setDateFormat(DEFAULT_DATE_FORMAT);
        datePickerDataFine.setShowNoneButton(false);
        datePickerDataFine.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                datePickerDataFineActionPerformed(evt);
            }
        });

        GroupLayout jPanelDbDatesLayout = new GroupLayout(jPanelDbDates);
        jPanelDbDates.setLayout(jPanelDbDatesLayout);
        jPanelDbDatesLayout.setHorizontalGroup(
            jPanelDbDatesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelDbDatesLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelDbDatesLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelGiornoFine, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabelGiornoInizio, javax.swing.GroupLayout.Alignment.TRAILING))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanelDbDatesLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(datePickerDataInizio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(datePickerDataFine, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        jPanelDbDatesLayout.setVerticalGroup(
            jPanelDbDatesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelDbDatesLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelDbDatesLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(datePickerDataInizio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelGiornoInizio, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanelDbDatesLayout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(jLabelGiornoFine, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(datePickerDataFine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        jPanelDateSelection.add(jPanelDbDates, "cardDb");

        jLabelFirstDay.setText("fst");

        jLabelLastDay.setText("lst day asdasd");

        // Run numbers start at 0, have no upper bound and step by 1.
        jSpinnerFirstDay.setModel(new SpinnerNumberModel(0, 0, null, 1));

        jSpinnerLastDay.setModel(new SpinnerNumberModel(0, 0, null, 1));

        GroupLayout jPanelCircolatoDaysLayout = new GroupLayout(jPanelCircolatoDays);
        jPanelCircolatoDays.setLayout(jPanelCircolatoDaysLayout);
        jPanelCircolatoDaysLayout.setHorizontalGroup(
            jPanelCircolatoDaysLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanelCircolatoDaysLayout.createSequentialGroup()
                .addContainerGap(167, Short.MAX_VALUE)
                .addGroup(jPanelCircolatoDaysLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelFirstDay, GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabelLastDay, GroupLayout.Alignment.TRAILING))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanelCircolatoDaysLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jSpinnerLastDay, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jSpinnerFirstDay, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(157, Short.MAX_VALUE))
        );
        jPanelCircolatoDaysLayout.setVerticalGroup(
            jPanelCircolatoDaysLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelCircolatoDaysLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelCircolatoDaysLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabelFirstDay)
                    .addComponent(jSpinnerFirstDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanelCircolatoDaysLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabelLastDay)
                    .addComponent(jSpinnerLastDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(39, Short.MAX_VALUE))
        );

        jPanelDateSelection.add(jPanelCircolatoDays, "cardCircolato");

        buttonGroupDirection.add(jRadioButtonInverseDirection);
        jRadioButtonInverseDirection.setText("Inverse direction ");

        buttonGroupDirection.add(jRadioButtonNormalDirection);
        // Only the normal-direction radio has a listener; selecting the inverse one deselects it
        // through the button group, so one handler records both choices.
        jRadioButtonNormalDirection.setSelected(true);
        jRadioButtonNormalDirection.setText("Normal direction ");
        jRadioButtonNormalDirection.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jRadioButtonNormalDirectionItemStateChanged(evt);
            }
        });

        jCheckBoxIncludeParallelEdges.setText("Include parallel edges ");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButtonNormalDirection)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jRadioButtonInverseDirection)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxIncludeParallelEdges)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jRadioButtonNormalDirection)
                    .addComponent(jRadioButtonInverseDirection)
                    .addComponent(jCheckBoxIncludeParallelEdges))
                .addGap(0, 0, 0))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelStatistics)
                    .addComponent(jLabelSubtitles, javax.swing.GroupLayout.Alignment.TRAILING))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jCheckBoxMean)
                    .addComponent(jCheckBoxTitleDates))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jCheckBoxMedian)
                    .addComponent(jCheckBoxTitleDays))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jCheckBoxStdDev)
                    .addComponent(jCheckBoxTitleTrains))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabelCorridoio)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jComboBoxCorridoi, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jButtonCarica, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane2, Alignment.TRAILING)
                    .addComponent(jScrollPane3, Alignment.TRAILING)
                    .addComponent(jScrollPane4, GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jCheckBoxLoadFromFile)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(placeHolderFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jButtonOpenFile))
                            .addComponent(jPanelDateSelection, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
                    .addComponent(jLabelLocalita)
                    .addComponent(jLabelListaTreni)
                    .addComponent(jLabelGiorniSettimana)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(9, 9, 9)
                                .addComponent(jLabelRitardoMinimo, GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE))
                            .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jLabelRitardoMassimo, javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(jLabelTipoCodice, javax.swing.GroupLayout.Alignment.TRAILING))))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jTextFieldRitardoMinimo, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTextFieldRitardoMassimo, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jPanel3, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jCheckBoxLoadFromFile)
                    .addComponent(placeHolderFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonOpenFile))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabelCorridoio)
                    .addComponent(jComboBoxCorridoi, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanelDateSelection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jTextFieldRitardoMinimo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelRitardoMinimo))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jTextFieldRitardoMassimo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelRitardoMassimo))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jCheckBoxMean)
                    .addComponent(jCheckBoxMedian)
                    .addComponent(jCheckBoxStdDev)
                    .addComponent(jLabelStatistics))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jCheckBoxTitleDates)
                    .addComponent(jCheckBoxTitleDays)
                    .addComponent(jCheckBoxTitleTrains)
                    .addComponent(jLabelSubtitles))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabelLocalita)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabelGiorniSettimana)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabelListaTreni)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jButtonCarica)
                .addContainerGap())
        );

        jSplitPane1.setLeftComponent(jPanel1);

        // Each resize of the chart panel restores the chart's automatic bounds.
        jPanelGrafico.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                jPanelGraficoComponentResized(evt);
            }
        });

        GroupLayout jPanelGraficoLayout = new GroupLayout(jPanelGrafico);
        jPanelGrafico.setLayout(jPanelGraficoLayout);
        jPanelGraficoLayout.setHorizontalGroup(
            jPanelGraficoLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 450, Short.MAX_VALUE)
        );
        jPanelGraficoLayout.setVerticalGroup(
            jPanelGraficoLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 873, Short.MAX_VALUE)
        );

        jSplitPane1.setRightComponent(jPanelGrafico);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1)
                .addContainerGap())
        );

        pack();
    }//GEN-END:initComponents

	/**
	 * On a new selection the chart is emptied and the axis redrawn for the new corridor; data are
	 * read again only when the load button is pressed. The literal key "corridoio" equals
	 * VALORI_SALVATI_CORRIDOIO, so the constructor finds it.
	 */
	private void jComboBoxCorridoiItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxCorridoiItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			provideValoriSalvati().put("corridoio", getCorridoioSelezionato().getId());
			dataset.removeAllSeries();
			datasetInterval.removeAllSeries();
			refreshLocalita();
			updateChartAxis();
		}
	}//GEN-LAST:event_jComboBoxCorridoiItemStateChanged

	private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		close();
	}//GEN-LAST:event_formWindowClosing

	/**
	 * Stores the chosen end date so that the constructor restores it in the next window.
	 */
	private void datePickerDataFineActionPerformed(ActionEvent evt) {//GEN-FIRST:event_datePickerDataFineActionPerformed
		provideValoriSalvati().put(VALORI_SALVATI_DATA_FINE, datePickerDataFine.getDate());
	}//GEN-LAST:event_datePickerDataFineActionPerformed

	/**
	 * Database branch of the load button. Picker dates become scenario day indices, trains on the
	 * given arcs at any second of the day (0 to 24*60*60 = 86400) are cut to those matching the
	 * train pattern, and their passes are read for the day range. Each train and day on a selected
	 * weekday becomes one series named with the number and date, and every value also goes into
	 * ritardiPerLocalita under the same x position.
	 */
	private void caricaDatiDb(DatiCorridoio corridoioSelezionato, Set<Integer> archiCorridoio, double startDistance, double endDistance) {
		this.giornoInizio = trenoBase.datiScenario.giornoDaData(datePickerDataInizio.getDate());
		this.giornoFine = trenoBase.datiScenario.giornoDaData(datePickerDataFine.getDate());
		Set<IDTreno> idTreni = interfacciaOrario.getViste().getTreniArco(archiCorridoio, 0, 24 * 60 * 60);
		Collection<IDTreno> idTreniScelti = interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaTreni.getText());
		// Keeps only trains that both use the arcs and match the pattern typed in the train text
		// area.
		idTreni.retainAll(idTreniScelti);
		ritardiPerLocalita = new TreeMap<>();
		// Positions are relative to startDistance and clamped to the shown span, as computed in
		// getProgressiveLocalitaTraDistanze.
		Map<Integer, Double> progressiveLocalita = getProgressiveLocalitaTraDistanze(corridoioSelezionato.getArchi(isDirezioneNormale()), startDistance, endDistance);
		numeriTrenoEffettivi = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		// Change notification is switched off while many series are added and switched on again
		// after the last one.
		dataset.setNotify(false);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

		for (IDTreno idTreno : idTreni) {
			String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
			LinkedList<DatiPercorsoLocalita> percorsoTreno = interfacciaOrario.getTreni().getPercorso(idTreno);
			// Passes come back as one record per pass and day; grouping by giornata gives one list
			// per day of this train.
			List<DatiCircolatoPassaggioGiornata> circolatoTreno = con.leggiCircolatoPassaggi(this.giornoInizio, this.giornoFine, percorsoTreno);
			Map<Integer, List<DatiCircolatoPassaggioGiornata>> circolatoPerGiorno = circolatoTreno.stream()
					.collect(Collectors.groupingBy(datiCircolato -> datiCircolato.giornata));
			for (Map.Entry<Integer, List<DatiCircolatoPassaggioGiornata>> circolatoGiornaliero : circolatoPerGiorno.entrySet()) {
				// Day indices count from the scenario start date; the weekday found is compared
				// with the 0 to 6 indices held in giorniSettimanaSelezionati.
				if (!giorniSettimanaSelezionati.contains(CalcoliDate.calcolaGiornoSettimanale(trenoBase.datiScenario.dataInizio, circolatoGiornaliero.getKey()))) {
					//Salto i giorni della settimana non selezionati.
					continue;
				}
				Date date = CalcoliDate.dataDaGiornata(trenoBase.datiScenario.dataInizio, circolatoGiornaliero.getKey());
				XYSeries xySeries = new XYSeries(numeroTreno + " " + simpleDateFormat.format(date));
				numeriTrenoEffettivi.add(numeroTreno);
				for (DatiCircolatoPassaggioGiornata datiCircolato : circolatoGiornaliero.getValue()) {
					// passaggio is 1-based, so pass 1 is the first entry of the train's route,
					// which supplies the locality of the pass.
					DatiPercorsoLocalita datiPercorsoLocalita = percorsoTreno.get(datiCircolato.passaggio - 1);
					int idLocalita = datiPercorsoLocalita.idLocalita;
					// A pass is plotted only if its locality is ticked and lies on the arcs of the
					// selected direction.
					if (!localitaSelezionate.contains(idLocalita) || !progressiveLocalita.containsKey(idLocalita)) {
						//Salto le località non selezionate o non all'interno del corridoio.
						continue;
					}
					// Arrival is plotted 0.01 before the locality and departure 0.01 after, so a
					// stop draws a short step between the two values; at position 12.5 arrival
					// goes to 12.49 and departure to 12.51, which also keeps them as separate keys
					// in ritardiPerLocalita.
					double kmPoint = progressiveLocalita.get(idLocalita);
					if (datiCircolato.scostamentoArrivo != null) {
						xySeries.add(kmPoint - 0.01, datiCircolato.scostamentoArrivo);
						ritardiPerLocalita.computeIfAbsent(kmPoint - 0.01, k -> new ArrayList<>()).add(datiCircolato.scostamentoArrivo);
					} else {
						// A missing value is stored as a null y and a null delay, so the series
						// keeps the x point and the statistics later skip it.
						xySeries.add(kmPoint - 0.01, null);
						ritardiPerLocalita.computeIfAbsent(kmPoint - 0.01, k -> new ArrayList<>()).add(null);
					}
					if (datiCircolato.scostamentoPartenza != null) {
						xySeries.add(kmPoint + 0.01, datiCircolato.scostamentoPartenza);
						ritardiPerLocalita.computeIfAbsent(kmPoint + 0.01, k -> new ArrayList<>()).add(datiCircolato.scostamentoPartenza);
					} else {
						xySeries.add(kmPoint + 0.01, null);
						ritardiPerLocalita.computeIfAbsent(kmPoint + 0.01, k -> new ArrayList<>()).add(null);
					}
				}
				// The series is added even when every pass of the day was skipped, so it may hold
				// no points.
				dataset.addSeries(xySeries);
			}
		}
		dataset.setNotify(true);
	}

	/**
	 * Reads every record the file has on the given arcs over the whole day (0 to 86400 seconds)
	 * and groups them by train, each in a TreeSet that follows DatiPercorso's own ordering.
	 * caricaDatiFile uses only the key set, as the list of candidate trains.
	 */
	private Map<IDTreno, TreeSet<DatiPercorso>> leggiTreniArchi(InterfacciaFile iFile, Set<Integer> archi) {
		Map<IDTreno, TreeSet<DatiPercorso>> mapTreni = new HashMap<>();
		for (DatiPercorso dp : iFile.leggiTreni(0L, 24L * 60 * 60, archi)) {
			if (!mapTreni.containsKey(dp.idTreno)) {
				mapTreni.put(dp.idTreno, new TreeSet<DatiPercorso>());
			}
			mapTreni.get(dp.idTreno).add(dp);
		}
		return mapTreni;
	}

	/**
	 * Turns the file's per-pass maps of run-to-delay into, for each train, a map from run to a
	 * list of pass records ordered by passaggio. The arrival value of file pass p is stored on
	 * passaggio p+1 and the departure value on passaggio p, both rounded to int: pass 3 with
	 * arrival 62.4 and departure 90.6 in run 1 gives passaggio 4 with scostamentoArrivo 62 and
	 * passaggio 3 with scostamentoPartenza 91.
	 */
	private Map<IDTreno, Map<Integer, List<DatiCircolatoPassaggioGiornata>>> leggiCircolatoTreniArchiDaFile(InterfacciaFile iFile, Set<Integer> setArchi,
	                                                                                                        List<IDTreno> listTreni) {
		Map<IDTreno, Map<Integer, List<DatiCircolatoPassaggioGiornata>>> mapCircolatoEvo = new HashMap<>();
		// The reader limits records to the given arcs and trains and to the run range that
		// caricaDatiFile set from the spinners just before this call.
		Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> mapCircolato = iFile.leggiPercorsoLimitato(setArchi, listTreni, giornoInizio, giornoFine);
		for (IDTreno idt : mapCircolato.keySet()) {
			Map<Integer, DatiCircolatoPassaggio> mapCircolatoTreno = mapCircolato.get(idt);
			Map<Integer, Map<Integer, DatiCircolatoPassaggioGiornata>> mapGiornatePassaggiTreno = new HashMap<>();
			for (Integer pass : mapCircolatoTreno.keySet()) {
				DatiCircolatoPassaggio dcp = mapCircolatoTreno.get(pass);
				// Runs are taken from the arrival map's keys; the departure map is read only for
				// those runs.
				for (int gg : dcp.differenzeArrivo.keySet()) {
					if (!mapGiornatePassaggiTreno.containsKey(gg)) {
						// A TreeMap keyed by passaggio, so values() later come out in route order.
						mapGiornatePassaggiTreno.put(gg, new TreeMap<Integer, DatiCircolatoPassaggioGiornata>());
					}
					Double da = dcp.differenzeArrivo.get(gg);
					if (da != null) {
						DatiCircolatoPassaggioGiornata dcpgArr;
						// A record for this run and passaggio may already exist from the departure
						// of another pass, so it is reused and only its arrival field is set.
						if (mapGiornatePassaggiTreno.get(gg).containsKey(pass + 1)) {
							dcpgArr = mapGiornatePassaggiTreno.get(gg).get(pass + 1);
						} else {
							dcpgArr = new DatiCircolatoPassaggioGiornata();
							dcpgArr.passaggio = pass + 1;
							dcpgArr.giornata = gg;
							dcpgArr.idTreno = idt.getIDTreno();
						}
						dcpgArr.scostamentoArrivo = (da == null ? null : (int) Math.round(da));
						mapGiornatePassaggiTreno.get(gg).put(pass + 1, dcpgArr);
					}
					Double dp = dcp.differenzePartenza.get(gg);
					if (dp != null) {
						DatiCircolatoPassaggioGiornata dcpgDep;
						if (mapGiornatePassaggiTreno.get(gg).containsKey(pass)) {
							dcpgDep = mapGiornatePassaggiTreno.get(gg).get(pass);
						} else {
							dcpgDep = new DatiCircolatoPassaggioGiornata();
							dcpgDep.passaggio = pass;
							dcpgDep.giornata = gg;
							dcpgDep.idTreno = idt.getIDTreno();
						}
						dcpgDep.scostamentoPartenza = (dp == null ? null : (int) Math.round(dp));
						mapGiornatePassaggiTreno.get(gg).put(pass, dcpgDep);
					}
				}
			}
			// Every train in the file result gets an entry, even one without runs.
			mapCircolatoEvo.put(idt, new TreeMap<Integer, List<DatiCircolatoPassaggioGiornata>>());
			for (int gg : mapGiornatePassaggiTreno.keySet()) {
				mapCircolatoEvo.get(idt).put(gg, new ArrayList<>(mapGiornatePassaggiTreno.get(gg).values()));
			}
		}
		return mapCircolatoEvo;
	}

	/**
	 * File branch of the load button. The spinner values become giornoInizio and giornoFine,
	 * candidate trains on the arcs are cut to those matching the pattern, and their runs are read.
	 * Each file train is matched to an interfacciaOrario train by number, whose route maps
	 * passaggio to locality; a number unknown there is skipped. Each run becomes one series
	 * labelled through EvoluzioneRitardi.labelRunN, and no weekday filter applies.
	 */
	private void caricaDatiFile(InterfacciaFile iFile, DatiCorridoio corridoioSelezionato, Set<Integer> archiCorridoio, double startDistance, double endDistance) {
		this.giornoInizio = (int) jSpinnerFirstDay.getValue();
		this.giornoFine = (int) jSpinnerLastDay.getValue();
		Map<IDTreno, TreeSet<DatiPercorso>> mapTreni = leggiTreniArchi(iFile, archiCorridoio);
		String glob = jTextAreaTreni.getText().trim();
		// Blank text is turned into "*" before matching, whereas the database branch passes the
		// text as it is.
		Collection<IDTreno> idTreniScelti = iFile.getIDTrenoDaNumeroGlobMultiplo((glob.isEmpty() ? "*" : glob));
		Set<IDTreno> idTrenoDaRimuovere = new HashSet<>(mapTreni.keySet());
		idTrenoDaRimuovere.removeAll(idTreniScelti);
		for (IDTreno idt : idTrenoDaRimuovere) {
			mapTreni.remove(idt);
		}
		// Only the train ids left after the pattern cut are passed on to the reader.
		Map<IDTreno, Map<Integer, List<DatiCircolatoPassaggioGiornata>>> mapCircolato = leggiCircolatoTreniArchiDaFile(iFile, archiCorridoio, new ArrayList<>(mapTreni.keySet()));
		ritardiPerLocalita = new TreeMap<>();
		Map<Integer, Double> progressiveLocalita = getProgressiveLocalitaTraDistanze(corridoioSelezionato.getArchi(isDirezioneNormale()), startDistance, endDistance);
		numeriTrenoEffettivi = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		dataset.setNotify(false);
		for (IDTreno idTreno : mapCircolato.keySet()) {
			String numeroTreno = iFile.getNumeroTreno(idTreno);
			// Routes come from interfacciaOrario, not from the file, so passaggio indices from the
			// file must line up with the route of the train with the same number.
			IDTreno idTrenoDb = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
			if (idTrenoDb == null) {
				continue;
			}
			LinkedList<DatiPercorsoLocalita> percorsoTreno = interfacciaOrario.getTreni().getPercorso(idTrenoDb);
			Map<Integer, List<DatiCircolatoPassaggioGiornata>> circolatoPerGiorno = mapCircolato.get(idTreno);
			for (Map.Entry<Integer, List<DatiCircolatoPassaggioGiornata>> circolatoGiornaliero : circolatoPerGiorno.entrySet()) {
				int nRun = circolatoGiornaliero.getKey();
				// The series key, number plus run, also becomes the tooltip through the generator
				// set after loading.
				XYSeries xySeries = new XYSeries(MessageFormat.format(testi.getString("EvoluzioneRitardi.labelRunN"), numeroTreno, nRun));
				numeriTrenoEffettivi.add(numeroTreno);
				for (DatiCircolatoPassaggioGiornata datiCircolato : circolatoGiornaliero.getValue()) {
					DatiPercorsoLocalita datiPercorsoLocalita = percorsoTreno.get(datiCircolato.passaggio - 1);
					int idLocalita = datiPercorsoLocalita.idLocalita;
					if (!localitaSelezionate.contains(idLocalita) || !progressiveLocalita.containsKey(idLocalita)) {
						//Salto le località non selezionate o non all'interno del corridoio.
						continue;
					}
					double kmPoint = progressiveLocalita.get(idLocalita);
					if (datiCircolato.scostamentoArrivo != null) {
						xySeries.add(kmPoint - 0.01, datiCircolato.scostamentoArrivo);
						ritardiPerLocalita.computeIfAbsent(kmPoint - 0.01, k -> new ArrayList<>()).add(datiCircolato.scostamentoArrivo);
					} else {
						xySeries.add(kmPoint - 0.01, null);
						ritardiPerLocalita.computeIfAbsent(kmPoint - 0.01, k -> new ArrayList<>()).add(null);
					}
					if (datiCircolato.scostamentoPartenza != null) {
						xySeries.add(kmPoint + 0.01, datiCircolato.scostamentoPartenza);
						ritardiPerLocalita.computeIfAbsent(kmPoint + 0.01, k -> new ArrayList<>()).add(datiCircolato.scostamentoPartenza);
					} else {
						xySeries.add(kmPoint + 0.01, null);
						ritardiPerLocalita.computeIfAbsent(kmPoint + 0.01, k -> new ArrayList<>()).add(null);
					}
				}
				dataset.addSeries(xySeries);
			}
		}
		dataset.setNotify(true);
	}

	/**
	 * Rebuilds the chart from scratch: clears both datasets, snapshots ticked localities for the
	 * axis, redraws the axis for the current direction, validates the delay cuts, loads series
	 * from file or database, reduces ritardiPerLocalita to statistics, then resets renderers,
	 * title and subtitles. An unparsable cut turns its field red and stops after the chart has
	 * already been cleared.
	 */
	private void jButtonCaricaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCaricaActionPerformed
		dataset.removeAllSeries();
		datasetInterval.removeAllSeries();
		localitaVisualizzate = new HashSet<>(localitaSelezionate);
		updateChartAxis();
		XYPlot plot = (XYPlot) jfreechart.getPlot();
		DatiCorridoio corridoioSelezionato = getCorridoioSelezionato();
		int ritardoMassimo;
		int ritardoMinimo;
		try {
			ritardoMassimo = Integer.parseInt(jTextFieldRitardoMassimo.getText());
			jTextFieldRitardoMassimo.setForeground(UIManager.getColor("TextField.foreground"));
		} catch (NumberFormatException ex) {
			ritardoMassimo = Integer.MAX_VALUE;
			jTextFieldRitardoMassimo.setForeground(Color.red);
			return;
		}
		try {
			ritardoMinimo = Integer.parseInt(jTextFieldRitardoMinimo.getText());
			jTextFieldRitardoMinimo.setForeground(UIManager.getColor("TextField.foreground"));
		} catch (NumberFormatException ex) {
			ritardoMinimo = Integer.MIN_VALUE;
			jTextFieldRitardoMinimo.setForeground(Color.red);
			return;
		}
		// getIdArchi builds a new set on each call, so adding parallel arcs leaves the corridor
		// unchanged.
		Set<Integer> archiDaConsiderare = corridoioSelezionato.getIdArchi(isDirezioneNormale());
		if (jCheckBoxIncludeParallelEdges.isSelected()) {
			archiDaConsiderare.addAll(getArchiParalleli(archiDaConsiderare));
		}
		// Start and end are cumulative distances along the direction's arcs to the first and last
		// ticked locality; their difference divided by 1000 is the shown axis width and the
		// smallest auto range allowed, so start 1000 and end 3000 give a span of 2.0.
		double startDistance = getDistanzaInizioCorridoio(corridoioSelezionato);
		double endDistance = getDistanzaFineCorridoio(corridoioSelezionato);
		double lunghezzaCorridoioVisualizzato = endDistance - startDistance;
		plot.getDomainAxis().setAutoRangeMinimumSize(lunghezzaCorridoioVisualizzato / 1000.0);
		((DelayEvolutionChartPanel) jPanelGrafico).setCorridorData(plot, lunghezzaCorridoioVisualizzato / 1000.0);
		((DelayEvolutionChartPanel) jPanelGrafico).restoreAutoBounds();
		if (jCheckBoxLoadFromFile.isSelected()) {
			// A missing file shows a warning and stops before anything is read.
			File f = new File(placeHolderFile.getText());
			if (!f.exists()) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("EvoluzioneRitardi.fileNonEsistente"), testi.getString("EvoluzioneRitardi.errore"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			// A loaded reader is reused while the path is unchanged, so repeated loads of the same
			// file skip reading it again.
			if (iFile == null || !f.equals(file)) {
				file = f;
				// If loading fails, iFile is cleared, so clicking again with the same path
				// reloads the file.
				iFile = InterfacciaFile.createNew(f, interfacciaOrario, true);
				try {
					iFile.caricaFile();
				} catch (InterfacciaFileException ex) {
					iFile = null;
					TrenoOptionPane.showMessageDialog(this, testi.getString("EvoluzioneRitardi.fileNonValido"), testi.getString("EvoluzioneRitardi.errore"), JOptionPane.WARNING_MESSAGE);
					return;
				} catch (ScenarioMismatchException ex) {
					iFile = null;
					TrenoOptionPane.showMessageDialog(this, testi.getString("EvoluzioneRitardi.erroreScenarioMismatch"), "", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			// Both branches receive the same arcs and distances, so file and database results
			// share one axis.
			caricaDatiFile(iFile, corridoioSelezionato, archiDaConsiderare, startDistance, endDistance);
		} else {
			caricaDatiDb(corridoioSelezionato, archiDaConsiderare, startDistance, endDistance);
		}
		// One point per x position: the mean with a band of one standard deviation either side,
		// the mean alone, and the median alone, all interval series so DeviationRenderer can draw
		// them.
		YIntervalSeries deviationSeries = new YIntervalSeries("Deviation");
		YIntervalSeries meanSeries = new YIntervalSeries("Mean");
		YIntervalSeries medianSeries = new YIntervalSeries("Median");
		for (Map.Entry<Double, List<Integer>> entry : ritardiPerLocalita.entrySet()) {
			double kmPoint = entry.getKey();
			DescriptiveStatistics statistiche = new DescriptiveStatistics();
			// Only non-null delays within the inclusive cuts count: with cuts 3600 and -300, the
			// values 30, 4000, null and -400 leave just 30. The cuts shape the statistics only,
			// not the gray train lines.
			for (Integer delay : entry.getValue()) {
				if (delay == null) continue;
				if (delay <= ritardoMassimo && delay >= ritardoMinimo) {
					statistiche.addValue(delay);
				}
			}
			double median = statistiche.getPercentile(50);
			double mean = statistiche.getMean();
			// A position with no counted value has a NaN mean in DescriptiveStatistics and is left
			// out of all three series.
			if (!Double.isNaN(mean)) {
				deviationSeries.add(kmPoint, mean, mean - statistiche.getStandardDeviation(), mean + statistiche.getStandardDeviation());
				meanSeries.add(kmPoint, mean, mean, mean);
				medianSeries.add(kmPoint, median, median, median);
			}
		}
		// seriesIndex counts only the series actually added, so each style lands on the right
		// series: with StdDev off and Mean and Median on, the mean is series 0 and the median
		// series 1.
		DeviationRenderer deviationRenderer = new DeviationRenderer(true, false);
		plot.setRenderer(1, deviationRenderer);
		int seriesIndex = 0;
		if (jCheckBoxStdDev.isSelected()) {
			datasetInterval.addSeries(deviationSeries);
			deviationRenderer.setSeriesLinesVisible(seriesIndex, false);
			deviationRenderer.setSeriesFillPaint(seriesIndex, Color.cyan);
			seriesIndex++;
		}
		if (jCheckBoxMean.isSelected()) {
			datasetInterval.addSeries(meanSeries);
			deviationRenderer.setSeriesStroke(seriesIndex, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			deviationRenderer.setSeriesPaint(seriesIndex, Color.red);
			seriesIndex++;
		}
		if (jCheckBoxMedian.isSelected()) {
			datasetInterval.addSeries(medianSeries);
			deviationRenderer.setSeriesStroke(seriesIndex, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// The median line is blue at half opacity, so the red mean stays visible where the two
			// overlap.
			deviationRenderer.setSeriesPaint(seriesIndex, new Color(0.0f, 0.0f, 1.0f, 0.5f));
			seriesIndex++;
		}
		// Dataset 0 is drawn with lines only, in gray, and each point's tooltip is the series key,
		// such as a train number with its date or run.
		XYLineAndShapeRenderer renderer = new APXYLineAndShapeRenderer(true, false);
		// Sets a 5-pixel default entity radius on this renderer.
		renderer.setDefaultEntityRadius(5);
		renderer.setBaseItemLabelsVisible(true);
		renderer.setDrawSeriesLineAsPath(true);
		plot.setRenderer(renderer);
		XYToolTipGenerator generator = new XYToolTipGenerator() {
			/**
			 * Returns the series key as the tooltip text.
			 *
			 * @param dataset the dataset.
			 * @param series the series index (zero-based).
			 * @param item the item index (zero-based).
			 *
			 * @return The tool tip text.
			 */
			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				return dataset.getSeriesKey(series).toString();
			}
		};
		// seriesIndex is reused from the statistics block and reset to 0 here, covering every
		// train series of dataset 0.
		for (seriesIndex = 0; seriesIndex < dataset.getSeriesCount(); seriesIndex++) {
			plot.getRenderer().setSeriesPaint(seriesIndex, Color.gray);
			plot.getRenderer().setSeriesToolTipGenerator(seriesIndex, generator);
			plot.getRenderer().setSeriesItemLabelsVisible(seriesIndex, true);
		}
		// The title key depends on the direction, whereas updateChartAxis always uses the
		// normal-direction key.
		jfreechart.setTitle(MessageFormat.format(isDirezioneNormale() ? testi.getString("EvoluzioneRitardi.title") : testi.getString("EvoluzioneRitardi.titleInverse"), corridoioSelezionato.getNome()));
		jfreechart.clearSubtitles();
		// The weekday subtitle is shown only in database mode, matching its checkbox being
		// disabled in file mode.
		if (!jCheckBoxLoadFromFile.isSelected()) {
			if (jCheckBoxTitleDays.isSelected() && !giorniSettimanaSelezionati.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				//Partiamo da zero e non da uno!
				if (giorniSettimanaSelezionati.contains(6)) {
					sb.append(" | SUN");
				}
				if (giorniSettimanaSelezionati.contains(0)) {
					sb.append(" | MON");
				}
				if (giorniSettimanaSelezionati.contains(1)) {
					sb.append(" | TUE");
				}
				if (giorniSettimanaSelezionati.contains(2)) {
					sb.append(" | WED");
				}
				if (giorniSettimanaSelezionati.contains(3)) {
					sb.append(" | THR");
				}
				if (giorniSettimanaSelezionati.contains(4)) {
					sb.append(" | FRI");
				}
				if (giorniSettimanaSelezionati.contains(5)) {
					sb.append(" | SAT");
				}
				// substring(2) drops the leading space and bar: days {0, 6} build " | SUN | MON"
				// and show " SUN | MON"; Sunday comes first although its index is 6.
				jfreechart.addSubtitle(new TextTitle(sb.substring(2), new Font("Tahoma", 0, 12), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
			}
		}
		if (jCheckBoxTitleDates.isSelected()) {
			StringBuilder sb = new StringBuilder();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// In file mode the subtitle gives the run range through
			// EvoluzioneRitardi.titoloNumeroSim; otherwise the day indices are turned back into
			// dates from the scenario start.
			if (jCheckBoxLoadFromFile.isSelected()) {
				sb.append(MessageFormat.format(testi.getString("EvoluzioneRitardi.titoloNumeroSim"), giornoInizio, giornoFine));
			} else {
				sb.append(sdf.format(CalcoliDate.dataDaGiornata(trenoBase.datiScenario.dataInizio, giornoInizio)));
				sb.append(" - ");
				sb.append(sdf.format(CalcoliDate.dataDaGiornata(trenoBase.datiScenario.dataInizio, giornoFine)));
			}
			jfreechart.addSubtitle(new TextTitle(sb.toString(), new Font("Tahoma", 0, 12), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
		}
		if (jCheckBoxTitleTrains.isSelected()) {
			// Lists the train numbers that produced a series, in case-insensitive order.
			jfreechart.addSubtitle(new TextTitle("Train(s): " + String.join(", ", numeriTrenoEffettivi), new Font("Tahoma", Font.PLAIN, 10), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
		}
		showPlotRangeZeroBaseline(plot);
	}//GEN-LAST:event_jButtonCaricaActionPerformed

	/**
	 * Groups every arc of the infrastructure by its OrigineDestinazione key, then for each
	 * corridor arc takes all arcs sharing that key. The corridor's own arcs are removed at the
	 * end, so only other arcs sharing a key come back. The grouping relies on
	 * OrigineDestinazione's equals and hashCode and is rebuilt on every call.
	 */
	private Set<Integer> getArchiParalleli(Set<Integer> setArchi) {
		Set<Integer> archiParalleli = new HashSet<>();
		Map<OrigineDestinazione, Set<Integer>> mapOrigineDestinazioneSetArchi = new HashMap<>();
		for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
			OrigineDestinazione od = new OrigineDestinazione(da);
			if (!mapOrigineDestinazioneSetArchi.containsKey(od)) {
				mapOrigineDestinazioneSetArchi.put(od, new HashSet<Integer>());
			}
			mapOrigineDestinazioneSetArchi.get(od).add(da.idArco);
		}
		for (int idArco : setArchi) {
			DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
			OrigineDestinazione od = new OrigineDestinazione(da);
			archiParalleli.addAll(mapOrigineDestinazioneSetArchi.get(od));
		}
		archiParalleli.removeAll(setArchi); //Rimuovo gli archi già inclusi del corridoio.
		return archiParalleli;
	}

	/**
	 * Cumulative length of the direction's arcs before the first arc whose origin is ticked. With
	 * arcs of 1000, 2000 and 1500 and the first ticked locality at the origin of the second arc,
	 * the result is 1000. Returns 0 when no origin is ticked, the same as when the first locality
	 * is ticked.
	 */
	private double getDistanzaInizioCorridoio(DatiCorridoio corridoio) {
		double dist = 0.0d;
		// This walks the arc list of the selected direction.
		for (DatiCorridoioArco dca : corridoio.getArchi(isDirezioneNormale())) {
			DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco);
			if (this.localitaSelezionate.contains(da.idLocalitaProvenienza)) {
				return dist;
			}
			dist += da.lunghezza;
		}
		return 0.0d;
	}

	/**
	 * Cumulative length up to the destination of the last arc whose destination is ticked: with
	 * the arcs above and the second arc's destination as the last ticked, the result is 3000. With
	 * none ticked it falls back to getLunghezza, which sums the normal-direction arcs.
	 */
	private double getDistanzaFineCorridoio(DatiCorridoio corridoio) {
		double dist = 0.0d;
		Double lastDist = null;
		for (DatiCorridoioArco dca : corridoio.getArchi(isDirezioneNormale())) {
			DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco);
			dist += da.lunghezza;
			if (this.localitaSelezionate.contains(da.idLocalitaDestinazione)) {
				lastDist = dist;
			}
		}
		return lastDist == null ? corridoio.getLunghezza() : lastDist;
	}

	/**
	 * Draws a dashed line at y = 0, 10 units on and 2 off with width 1.5; called again after each
	 * axis or data rebuild.
	 */
	private void showPlotRangeZeroBaseline(XYPlot plot) {
		plot.setRangeZeroBaselineVisible(true);
		plot.setRangeZeroBaselineStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{10f, 2f}, 0));
	}

	/**
	 * An extension of the {@link XYLineAndShapeRenderer} used for the train delay series.
	 */
	private static class APXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

		/**
		 * For serialization.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new renderer.
		 */
		public APXYLineAndShapeRenderer() {
		}

		/**
		 * Creates a new renderer.
		 *
		 * @param lines  draw lines?
		 * @param shapes draw shapes?
		 */
		public APXYLineAndShapeRenderer(boolean lines, boolean shapes) {
			super(lines, shapes);
		}

		/**
		 * Adds an entity to the collection.
		 *
		 * @param entities the entity collection being populated.
		 * @param area the entity area (if null, a default will be created).
		 * @param dataset the dataset.
		 * @param series the series index.
		 * @param item the item index.
		 * @param entityX the entity's center x-coordinate in user space (only
		 *     used if {@code area} is {@code null}).
		 * @param entityY the entity's center y-coordinate in user space (only
		 *     used if {@code area} is {@code null}).
		 */
		@Override
		protected void addEntity(EntityCollection entities, Shape area, XYDataset dataset, int series, int item, double entityX, double entityY) {
			super.addEntity(entities, area, dataset, series, item, entityX, entityY);
		}
	}

	/**
	 * Replaces the domain axis with a CorridorAxis over the selected direction, resets the title
	 * to the normal-direction key and removes subtitles; with no corridor it installs a plain
	 * NumberAxis and an empty title. The axis reads localitaVisualizzate and the code type each
	 * time it draws, so callers update those first.
	 */
	private void updateChartAxis() {
		XYPlot plot = (XYPlot) jfreechart.getPlot();
		DatiCorridoio corridoioSelezionato = getCorridoioSelezionato();
		if (corridoioSelezionato != null) {
			CorridorAxis corridorAxis = new CorridorAxis(corridoioSelezionato.getArchi(isDirezioneNormale()), getDistanzaInizioCorridoio(corridoioSelezionato), getDistanzaFineCorridoio(corridoioSelezionato));
			corridorAxis.setVerticalTickLabels(true);
			corridorAxis.setLabelAngle(Math.PI / 2);
			plot.setDomainAxis(corridorAxis);
			// The range is set after installing the axis: start 1000 and end 3000 give a visible
			// span of 0 to 2.0.
			corridorAxis.setRange(0.0, (corridorAxis.endDistance - corridorAxis.startDistance) / 1000.0);
			jfreechart.setTitle(MessageFormat.format(testi.getString("EvoluzioneRitardi.title"), corridoioSelezionato.getNome()));
		} else {
			plot.setDomainAxis(new NumberAxis());
			jfreechart.setTitle("");
		}
		jfreechart.clearSubtitles();
		showPlotRangeZeroBaseline(plot);
	}

	/**
	 * Null when the combo model holds no corridor.
	 */
	private DatiCorridoio getCorridoioSelezionato() {
		return (DatiCorridoio) corridoiComboBoxModel.getSelectedItem();
	}

	/**
	 * Inner axis that reads the window's code-type selection and localitaVisualizzate on every
	 * tick refresh instead of copying them.
	 */
	private class CorridorAxis extends NumberAxis {
		private final Deque<DatiCorridoioArco> archi;
		private final double startDistance;
		private final double endDistance;

		public CorridorAxis(Deque<DatiCorridoioArco> archi, double startDistance, double endDistance) {
			this.archi = archi;
			this.startDistance = startDistance;
			this.endDistance = endDistance;
		}

		/**
		 * Returns one tick per visible locality instead of numeric ticks, labelled with its name
		 * for the current code type. The first locality sits at 0; each later one sits at the
		 * cumulative arc length divided by 1000 minus startDistance/1000. A locality visited twice
		 * gets a tick at each visit. The list is rebuilt on every redraw.
		 */
		@Override
		public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
			int tipoCodiceCorrente = ((DatiTipoCodice) tipiCodiceComboBoxModel.getSelectedItem()).idTipoCodice;
			List<ValueTick> ticks = new ArrayList<>();
			double kmPoint = 0.0d;
			Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
			//Prima località.
			DatiArco primoArco = mapArchi.get(archi.getFirst().idArco);
			DatiLocalita primaLocalita = interfacciaOrario.getInfrastruttura().mapLocalita().get(primoArco.idLocalitaProvenienza);
			String nomePrimaLocalita = primaLocalita.mappaDescrizioni.get(tipoCodiceCorrente);
			if (localitaVisualizzate.contains(primoArco.idLocalitaProvenienza)) {
				ticks.add(new NumberTick(0, nomePrimaLocalita, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, getLabelAngle()));
			}
			//Altre località successive.
			for (DatiCorridoioArco datiCorridoioArco : archi) {
				DatiArco arco = mapArchi.get(datiCorridoioArco.idArco);
				DatiLocalita localita = interfacciaOrario.getInfrastruttura().mapLocalita().get(arco.idLocalitaDestinazione);
				String nomeLocalita = localita.mappaDescrizioni.get(tipoCodiceCorrente);
				kmPoint += arco.lunghezza / 1000.0d;
				if (localitaVisualizzate.contains(arco.idLocalitaDestinazione)) {
					ticks.add(new NumberTick(kmPoint - startDistance / 1000.0, nomeLocalita, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, getLabelAngle()));
				}
			}
			return ticks;
		}
	}

	/**
	 * Maps each locality of the arcs to its x position relative to startDistance, clamped to 0
	 * through (end minus start)/1000. With arcs 1000, 2000 and 1500, start 1000 and end 3000, the
	 * first origin gets 0, the destinations get 0.0 (1.0 minus 1.0), 2.0, and 2.0 again because
	 * 4.5 lies beyond the end. A locality met twice keeps its later position.
	 */
	private Map<Integer, Double> getProgressiveLocalitaTraDistanze(Deque<DatiCorridoioArco> archi, double startDistance, double endDistance) {
		Map<Integer, Double> res = new TreeMap<>();
		double kmPoint = 0.0d;
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		//Prima località.
		DatiArco primoArco = mapArchi.get(archi.getFirst().idArco);
		res.put(primoArco.idLocalitaProvenienza, kmPoint);
		//Altre località successive.
		for (DatiCorridoioArco datiCorridoioArco : archi) {
			DatiArco arco = mapArchi.get(datiCorridoioArco.idArco);
			kmPoint += arco.lunghezza / 1000.0d;
			if (kmPoint > endDistance / 1000.0d) {
				res.put(arco.idLocalitaDestinazione, endDistance / 1000.0d - startDistance / 1000.0);
			} else if (kmPoint >= startDistance / 1000.0d) {
				res.put(arco.idLocalitaDestinazione, kmPoint - startDistance / 1000.0);
			} else {
				res.put(arco.idLocalitaDestinazione, 0.0d);
			}
		}
		return res;
	}

	/**
	 * Maps each locality id to its name for the selected code type, the first origin and then
	 * every destination in arc order. getFirst needs a non-empty deque, which elencaCorridoi
	 * guarantees for listed corridors.
	 */
	private Map<Integer, String> getNomiLocalita(Deque<DatiCorridoioArco> archi) {
		int tipoCodiceCorrente = ((DatiTipoCodice) tipiCodiceComboBoxModel.getSelectedItem()).idTipoCodice;
		Map<Integer, String> res = new LinkedHashMap<>();
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		//Prima località.
		DatiArco primoArco = mapArchi.get(archi.getFirst().idArco);
		DatiLocalita primaLocalita = interfacciaOrario.getInfrastruttura().mapLocalita().get(primoArco.idLocalitaProvenienza);
		String nomePrimaLocalita = primaLocalita.mappaDescrizioni.get(tipoCodiceCorrente);
		res.put(primoArco.idLocalitaProvenienza, nomePrimaLocalita);
		//Altre località successive.
		for (DatiCorridoioArco datiCorridoioArco : archi) {
			DatiArco arco = mapArchi.get(datiCorridoioArco.idArco);
			DatiLocalita localita = interfacciaOrario.getInfrastruttura().mapLocalita().get(arco.idLocalitaDestinazione);
			String nomeLocalita = localita.mappaDescrizioni.get(tipoCodiceCorrente);
			res.put(arco.idLocalitaDestinazione, nomeLocalita);
		}
		return res;
	}

	/**
	 * Stores the new code type and rebuilds the locality list and axis so names follow it; ticks
	 * are kept because localitaSelezionate is already set.
	 */
	private void jComboBoxTipoCodiceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			provideValoriSalvati().put(VALORI_SALVATI_TIPO_CODICE, ((DatiTipoCodice) tipiCodiceComboBoxModel.getSelectedItem()).idTipoCodice);
			refreshLocalita();
			updateChartAxis();
		}
	}//GEN-LAST:event_jComboBoxTipoCodiceItemStateChanged

	private void jPanelGraficoComponentResized(ComponentEvent evt) {//GEN-FIRST:event_jPanelGraficoComponentResized
		((ChartPanel) jPanelGrafico).restoreAutoBounds();
	}//GEN-LAST:event_jPanelGraficoComponentResized

	private void datePickerDataInizioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_datePickerDataInizioActionPerformed
		provideValoriSalvati().put(VALORI_SALVATI_DATA_INIZIO, datePickerDataInizio.getDate());
	}//GEN-LAST:event_datePickerDataInizioActionPerformed

	/**
	 * Moves both dates one day back by subtracting 24*60*60*1000 = 86,400,000 ms, which fits in an
	 * int. Each picker is handled alone: when its veto rejects the new date the old one is
	 * restored, so one date can move while the other stays.
	 */
	private void jButtonShiftIndietroActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonShiftIndietroActionPerformed
		Date da = datePickerDataInizio.getDate();
		Date dateDa = new Date(da.getTime() - 24 * 60 * 60 * 1000);
		try {
			datePickerDataInizio.setDate(dateDa);
			datePickerDataInizio.repaint();
		} catch (PropertyVetoException ex) {
			try {
				datePickerDataInizio.setDate(da);
				datePickerDataInizio.repaint();
			} catch (PropertyVetoException ex1) {
				ex1.printStackTrace();
			}
		}
		Date a = datePickerDataFine.getDate();
		Date dateA = new Date(a.getTime() - 24 * 60 * 60 * 1000);
		try {
			datePickerDataFine.setDate(dateA);
			datePickerDataFine.repaint();
		} catch (PropertyVetoException ex) {
			try {
				datePickerDataFine.setDate(a);
				datePickerDataFine.repaint();
			} catch (PropertyVetoException ex1) {
				ex1.printStackTrace();
			}
		}
	}//GEN-LAST:event_jButtonShiftIndietroActionPerformed

	private void jButtonShiftAvantiAncestorAdded(AncestorEvent evt) {//GEN-FIRST:event_jButtonShiftAvantiAncestorAdded
	}//GEN-LAST:event_jButtonShiftAvantiAncestorAdded

	/**
	 * Same as the backward shift, with one day added to each date.
	 */
	private void jButtonShiftAvantiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonShiftAvantiActionPerformed
		Date da = datePickerDataInizio.getDate();
		Date dateDa = new Date(da.getTime() + 24 * 60 * 60 * 1000);
		try {
			datePickerDataInizio.setDate(dateDa);
			datePickerDataInizio.repaint();
		} catch (PropertyVetoException ex) {
			try {
				datePickerDataInizio.setDate(da);
				datePickerDataInizio.repaint();
			} catch (PropertyVetoException ex1) {
				ex1.printStackTrace();
			}
		}
		Date a = datePickerDataFine.getDate();
		Date dateA = new Date(a.getTime() + 24 * 60 * 60 * 1000);
		try {
			datePickerDataFine.setDate(dateA);
			datePickerDataFine.repaint();
		} catch (PropertyVetoException ex) {
			try {
				datePickerDataFine.setDate(a);
				datePickerDataFine.repaint();
			} catch (PropertyVetoException ex1) {
				ex1.printStackTrace();
			}
		}
	}//GEN-LAST:event_jButtonShiftAvantiActionPerformed

	/**
	 * This and the handlers below only store the checkbox state; the chart picks up the statistics
	 * and subtitle choices on the next load.
	 */
	private void jCheckBoxMeanItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxMeanItemStateChanged
		provideValoriSalvati().put(VALORI_SALVATI_MOSTRA_MEDIA, evt.getStateChange() == ItemEvent.SELECTED);
	}//GEN-LAST:event_jCheckBoxMeanItemStateChanged

	private void jCheckBoxMedianItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxMedianItemStateChanged
		provideValoriSalvati().put(VALORI_SALVATI_MOSTRA_MEDIANA, evt.getStateChange() == ItemEvent.SELECTED);
	}//GEN-LAST:event_jCheckBoxMedianItemStateChanged

	private void jCheckBoxStdDevItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxStdDevItemStateChanged
		provideValoriSalvati().put(VALORI_SALVATI_MOSTRA_DEVIAZIONE_STANDARD, evt.getStateChange() == ItemEvent.SELECTED);
	}//GEN-LAST:event_jCheckBoxStdDevItemStateChanged

	private void jCheckBoxTitleDatesItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxTitleDatesItemStateChanged
		provideValoriSalvati().put(VALORI_SALVATI_TITOLO_DATE, evt.getStateChange() == ItemEvent.SELECTED);
	}//GEN-LAST:event_jCheckBoxTitleDatesItemStateChanged

	private void jCheckBoxTitleDaysItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxTitleDaysItemStateChanged
		provideValoriSalvati().put(VALORI_SALVATI_TITOLO_GIORNI, evt.getStateChange() == ItemEvent.SELECTED);
	}//GEN-LAST:event_jCheckBoxTitleDaysItemStateChanged

	private void jCheckBoxTitleTrainsItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxTitleTrainsItemStateChanged
		provideValoriSalvati().put(VALORI_SALVATI_TITOLO_TRENI, evt.getStateChange() == ItemEvent.SELECTED);
	}//GEN-LAST:event_jCheckBoxTitleTrainsItemStateChanged

	/**
	 * A negative or unparsable maximum becomes "3600" before saving: "-5" and "abc" are replaced,
	 * while "0" is kept.
	 */
	private void jTextFieldRitardoMassimoFocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextFieldRitardoMassimoFocusLost
		String text = jTextFieldRitardoMassimo.getText();
		try {
			int value = Integer.parseInt(text);
			if (value < 0) jTextFieldRitardoMassimo.setText(VALORI_SALVATI_RITARDO_MASSIMO_DEFAULT);
		} catch (NumberFormatException ex) {
			jTextFieldRitardoMassimo.setText(VALORI_SALVATI_RITARDO_MASSIMO_DEFAULT);
		}
		provideValoriSalvati().put(VALORI_SALVATI_RITARDO_MASSIMO, jTextFieldRitardoMassimo.getText());
	}//GEN-LAST:event_jTextFieldRitardoMassimoFocusLost

	/**
	 * Mirror rule for the minimum: a positive or unparsable value becomes "-300", while zero is
	 * kept.
	 */
	private void jTextFieldRitardoMinimoFocusLost(FocusEvent evt) {//GEN-FIRST:event_jTextFieldRitardoMinimoFocusLost
		String text = jTextFieldRitardoMinimo.getText();
		try {
			int value = Integer.parseInt(text);
			if (value > 0) jTextFieldRitardoMinimo.setText(VALORI_SALVATI_RITARDO_MINIMO_DEFAULT);
		} catch (NumberFormatException ex) {
			jTextFieldRitardoMinimo.setText(VALORI_SALVATI_RITARDO_MINIMO_DEFAULT);
		}
		provideValoriSalvati().put(VALORI_SALVATI_RITARDO_MINIMO, jTextFieldRitardoMinimo.getText());
	}//GEN-LAST:event_jTextFieldRitardoMinimoFocusLost

	/**
	 * Switches between file and database inputs: enables the path field and open button, shows the
	 * run spinners or the date pickers, disables the weekday subtitle and renames the dates option
	 * to the run-number text.
	 */
	private void jCheckBoxLoadFromFileItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxLoadFromFileItemStateChanged
		placeHolderFile.setEnabled(jCheckBoxLoadFromFile.isSelected());
		jButtonOpenFile.setEnabled(jCheckBoxLoadFromFile.isSelected());
		CardLayout cl = (CardLayout) jPanelDateSelection.getLayout();
		cl.show(jPanelDateSelection, jCheckBoxLoadFromFile.isSelected() ? "cardCircolato" : "cardDb");
		jCheckBoxTitleDays.setEnabled(!jCheckBoxLoadFromFile.isSelected());
		jCheckBoxTitleDates.setText(jCheckBoxLoadFromFile.isSelected() ? testi.getString("EvoluzioneRitardi.numeroSim") : testi.getString("EvoluzioneRitardi.date"));
	}//GEN-LAST:event_jCheckBoxLoadFromFileItemStateChanged

	/**
	 * Starts in the path saved under "UltimoFile", the current directory by default, filters by
	 * the four listed suffixes and on approval puts the path in the text field; the file is read
	 * only on the next press of the load button.
	 */
	private void jButtonOpenFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOpenFileActionPerformed
		Map<String, Object> valoriSalvati = provideValoriSalvati();
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File((String) valoriSalvati.getOrDefault("UltimoFile", ".")));
		chooser.setDialogTitle(testi.getString("EvoluzioneRitardi.apri"));
		FileFilter filter = new SimpleFilter(".circolato", ".stoch.gz", ".det.gz", ".bin.gz");
		chooser.setFileFilter(filter);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			placeHolderFile.setText(chooser.getSelectedFile().toString());
			valoriSalvati.put("UltimoFile", chooser.getSelectedFile().toString());
		}
	}//GEN-LAST:event_jButtonOpenFileActionPerformed

	/**
	 * Fires on both selection and deselection, so choosing the inverse radio stores false; the
	 * axis follows the new direction only on the next load.
	 */
	private void jRadioButtonNormalDirectionItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jRadioButtonNormalDirectionItemStateChanged
		provideValoriSalvati().put(VALORI_SALVATI_DIREZIONE, jRadioButtonNormalDirection.isSelected());
	}//GEN-LAST:event_jRadioButtonNormalDirectionItemStateChanged

	public void print() {
		return;
	}

	public void save() {
		return;
	}

	/**
	 * Stores the file-mode fields, which have no listeners of their own, hands the map to
	 * SalvataggiFrame.salva, releases the interfacciaOrario obtained for this window in the
	 * constructor and disposes the frame.
	 */
	public void close() {
		Map<String, Object> valoriSalvati = provideValoriSalvati();
		valoriSalvati.put("fileName", placeHolderFile.getText());
		valoriSalvati.put("firstDayFile", (int) jSpinnerFirstDay.getValue());
		valoriSalvati.put("lastDayFile", (int) jSpinnerLastDay.getValue());
		valoriSalvati.put("loadFromFile", jCheckBoxLoadFromFile.isSelected());
		SalvataggiFrame.salva(this, valoriSalvati);
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	public void aggiornaBottoneSalva() {
		return;
	}

    /**
     * Creates an XY line chart without legend, with tooltips and without URLs, with the given
     * dataset as 0 and datasetInterval as 1. FORWARD order draws datasets in index order, so the
     * statistics are painted over the gray train lines. Needs testi loaded, and assigns the
     * jfreechart field as a side effect.
     */
    private JFreeChart createChart(IntervalXYDataset intervalxydataset) {
		jfreechart = ChartFactory.createXYLineChart("Delay Evolution", testi.getString("EvoluzioneRitardi.localita"),
				testi.getString("EvoluzioneRitardi.ritardo"), intervalxydataset, PlotOrientation.VERTICAL, false, true, false);
		jfreechart.setBackgroundPaint(Color.white);
		XYPlot xyplot = jfreechart.getXYPlot();
		xyplot.setBackgroundPaint(Color.white);
		xyplot.setRangeGridlinePaint(Color.lightGray);
		xyplot.setDomainGridlinePaint(Color.lightGray);
		xyplot.getRenderer(0).setBasePaint(Color.gray);
		xyplot.setDataset(1, datasetInterval);
		xyplot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		showPlotRangeZeroBaseline(xyplot);
		return jfreechart;
	}

	/**
	 * Acts only when corridors changed: rebuilds the combo from elencaCorridoi, then refreshes the
	 * localities and the axis.
	 */
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		if (dataRefreshedList.corridoiModificati != null && !dataRefreshedList.corridoiModificati.isEmpty()) {
			corridoiComboBoxModel.removeAllElements();
			// elencaCorridoi leaves out corridors without arcs.
			for (DatiCorridoio datiCorridoio : elencaCorridoi()) {
				corridoiComboBoxModel.addElement(datiCorridoio);
			}
			refreshLocalita();
			updateChartAxis();
		}
	}

	/**
	 * Corridor with its arcs in both directions; ordering and equality in the TreeSet of
	 * elencaCorridoi come from the case-insensitive name, so of two corridors whose names differ
	 * only in case just the first added is kept.
	 */
	public static class DatiCorridoio implements Comparable<DatiCorridoio> {
		private static final Comparator<DatiCorridoio> COMPARATOR = Comparator.comparing(DatiCorridoio::getNome, String.CASE_INSENSITIVE_ORDER);
		private final Integer id;
		private final String nome;
		private final Deque<DatiCorridoioArco> archi;
		private final Deque<DatiCorridoioArco> archiInversi;
		private final Map<Integer, DatiArco> mapArchi;

		/**
		 * Builds the inverse direction by walking the arcs in order, swapping each arc id with its
		 * inverse and pushing it to the front, so the inverse deque runs backwards. For arcs with
		 * progressivo 1, 2 and 3, the inverse deque holds progressivo 1, 2 and 3 made from arcs 3,
		 * 2 and 1.
		 */
		public DatiCorridoio(Integer id, String nome, Deque<DatiCorridoioArco> archi, Map<Integer, DatiArco> mapArchi) {
			this.id = id;
			this.nome = nome;
			this.archi = archi;
			archiInversi = new LinkedList<>();
			for (DatiCorridoioArco dca : archi) {
				DatiCorridoioArco dcaInv = new DatiCorridoioArco();
				dcaInv.idArco = dca.idArcoInverso;
				dcaInv.idArcoInverso = dca.idArco;
				dcaInv.progressivo = (archi.size() - dca.progressivo) + 1;
				archiInversi.addFirst(dcaInv);
			}
			this.mapArchi = mapArchi;
		}

		public Integer getId() {
			return id;
		}

		public String getNome() {
			return nome;
		}

		/**
		 * Returns the stored deques themselves, not copies, so callers share them.
		 */
		public Deque<DatiCorridoioArco> getArchi(boolean isDirezioneNormale) {
			if (isDirezioneNormale) {
				return this.archi;
			}
			return this.archiInversi;
		}

		/**
		 * Sums normal-direction arc lengths from mapArchi; the inverse deque is not consulted.
		 */
		public double getLunghezza() {
			double lunghezza = 0.0d;
			for (DatiCorridoioArco datiCorridoioArco : archi) {
				lunghezza += mapArchi.get(datiCorridoioArco.idArco).lunghezza;
			}
			return lunghezza;
		}

		/**
		 * A new TreeSet on each call, so callers may add to it without changing the corridor.
		 */
		public Set<Integer> getIdArchi(boolean isDirezioneNormale) {
			Set<Integer> idArchi = new TreeSet<>();
			for (DatiCorridoioArco datiCorridoioArco : (isDirezioneNormale ? archi : archiInversi)) {
				idArchi.add(datiCorridoioArco.idArco);
			}
			return idArchi;
		}

		/**
		 * The name is the text shown for the corridor in the combo.
		 */
		@Override
		public String toString() {
			return nome;
		}

		@Override
		public int compareTo(DatiCorridoio o) {
			return COMPARATOR.compare(this, o);
		}
	}

	/**
	 * Listener callback; the text becomes the train pattern used at the next load.
	 */
	public void updateTrainsList(String trainsList) {
		jTextAreaTreni.setText(trainsList);
	}

	/**
	 * Every handler writes into this one map under the key "EvoluzioneRitardi", and close() passes
	 * it to SalvataggiFrame.salva.
	 */
	private Map<String, Object> provideValoriSalvati() {
		return trenoBase.getValoriSalvati("EvoluzioneRitardi");
	}

	/**
	 * Builds a DatiCorridoio for each corridor of the infrastructure and keeps those with at least
	 * one arc, sorted by name, because getNomiLocalita and CorridorAxis call getFirst on the arcs.
	 */
	private SortedSet<DatiCorridoio> elencaCorridoi() {
		SortedSet<DatiCorridoio> corridoi = new TreeSet<>();
		for (IDatiCorridoio dc : interfacciaOrario.getInfrastruttura().mapCorridoi().values()) {
			DatiCorridoio datiCorridoio = new DatiCorridoio(
					dc.getID(),
					dc.getNomeCorridoio(),
					dc.getDatiCorridoioArchi(),
					interfacciaOrario.getInfrastruttura().mapArchi()
			);
			if (!datiCorridoio.archi.isEmpty()) {
				corridoi.add(datiCorridoio);
			}
		}
		return corridoi;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroupDirection;
    private DatePicker datePickerDataFine;
    private DatePicker datePickerDataInizio;
    private JButton jButtonCarica;
    private JButton jButtonOpenFile;
    private JButton jButtonShiftAvanti;
    private JButton jButtonShiftIndietro;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBoxIncludeParallelEdges;
    private JCheckBox jCheckBoxLoadFromFile;
    private JCheckBox jCheckBoxMean;
    private JCheckBox jCheckBoxMedian;
    private JCheckBox jCheckBoxStdDev;
    private JCheckBox jCheckBoxTitleDates;
    private JCheckBox jCheckBoxTitleDays;
    private JCheckBox jCheckBoxTitleTrains;
    private JComboBox<DatiCorridoio> jComboBoxCorridoi;
    private JComboBox jComboBoxTipoCodice;
    private JLabel jLabelCorridoio;
    private JLabel jLabelFirstDay;
    private JLabel jLabelGiorniSettimana;
    private JLabel jLabelGiornoFine;
    private JLabel jLabelGiornoInizio;
    private JLabel jLabelLastDay;
    private JLabel jLabelListaTreni;
    private JLabel jLabelLocalita;
    private JLabel jLabelRitardoMassimo;
    private JLabel jLabelRitardoMinimo;
    private JLabel jLabelStatistics;
    private JLabel jLabelSubtitles;
    private JLabel jLabelTipoCodice;
    private JList<JCheckBox> jListGiorniSettimana;
    private JList<JCheckBox> jListLocalita;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanelCircolatoDays;
    private JPanel jPanelDateSelection;
    private JPanel jPanelDbDates;
    /**
     * Declared as JPanel but built in initComponents as a DelayEvolutionChartPanel, which the
     * casts elsewhere depend on.
     */
    private JPanel jPanelGrafico;
    private JRadioButton jRadioButtonInverseDirection;
    private JRadioButton jRadioButtonNormalDirection;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    /**
     * Run range for file loading, copied into giornoInizio and giornoFine by caricaDatiFile and
     * saved on close.
     */
    private JSpinner jSpinnerFirstDay;
    private JSpinner jSpinnerLastDay;
    private JSplitPane jSplitPane1;
    private JTextArea jTextAreaTreni;
    private JTextField jTextFieldRitardoMassimo;
    private JTextField jTextFieldRitardoMinimo;
    /**
     * Path typed or chosen for file loading, saved as fileName on close.
     */
    private PlaceHolderTextField placeHolderFile;
    // End of variables declaration//GEN-END:variables
}
