/*
 * Builds and runs a Swing window that plots a histogram of train headways at one station of a
 * corridor. The trains are chosen by number, by direction and by the days of the week within a
 * time interval. The constructor loads texts and saved preferences, builds the chart and widgets,
 * finds the train numbers running each way along the corridor's edges, and starts a first
 * calculation. calculateHeadways hands the chosen trains and days to a HeadwaysCalculator, which
 * answers through calcoloHeadwayEffettuato or erroreCalcoloHeadway; createDataset then turns the
 * returned CorridorHeadways into a rounded series, markers and subtitles. Option handlers write to
 * the shared valoriSalvati map, and the current unrounded headway map feeds the report and three
 * export actions.
 */
package com.cymelia.circolato.analisiHeadway;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.circolato.TimeIntervalSource;
import com.cymelia.fondamentali.InterfacciaDistribuzioni;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.jfree.ui.VerticalAlignment;

/**
 * Window that owns the chart, the corridor station list and the option widgets. It receives
 * timetable refreshes through dataRefreshed and train lists from other components through
 * updateTrainsList.
 */
@SuppressWarnings("serial")
public class AnalisiHeadway extends TrenoFrame implements TimetableRefreshable,
		TrainsListListener {

	/**
	 * Descrive il dataset che verrà mostrato.
	 */
	private IntervalXYDataset dataset;

	/**
	 * Collezione di risultati che costituisce la serie.
	 */
	private XYSeriesCollection seriesDataset;

	/**
	 * Titolo del grafico
	 */
	private String titolo;

	/**
	 * Questo oggetto conterrà la crezione ed il disegno del grafico.
	 */
	private JFreeChart jfreechart;

	/**
	 * Corridor identifier, passed unchanged to the calculator on every calculateHeadways call.
	 */
	private int corridorId;

	/**
	 * Insieme di archi che compongono il corridoio di interesse.
	 */
	private List<DatiCorridoioArco> corridorEdges;
	
	/**
	 * Insieme di stazioni del corridoio.
	 */
	private List<Integer> corridorStations;

	/**
	 * Numbers of the trains that run on some corridor edge (idArco) or on an arc with the same end
	 * localities. Filled once in the constructor, it seeds the multiple-trains list and validates
	 * a refresh in the normal direction.
	 */
	private Set<String> numeriTrenoDiretti;
	/**
	 * Same as numeriTrenoDiretti but built from each edge's idArcoInverso, and used whenever the
	 * inverse direction button is selected.
	 */
	private Set<String> numeriTrenoInversi;

	private TrenoBase trenoBase;

	private ResourceBundle testi;

	/**
	 * Planned timetable view that getTrainsListOnEdgeOrParallel uses to test whether a train has a
	 * time on an arc; dataRefreshed refreshes it when trains or families change.
	 */
	private PianificatoTreni pt;
	
	/**
	 * Train number given at construction, or null. It picks the starting direction, fills the
	 * single-train field and selects the station where that train first enters the corridor.
	 */
	private String initialTrain;
	
	/**
	 * Working set for refreshMultipleTrains, created on first use and cleared on each later
	 * refresh.
	 */
	private Set<String> multipleTrains = null;

	// necessario per aggiornare la lista nella jList
	private DefaultListModel<String> listModel;

	// mappa contenente tutti gli headway (NON arrotondati)
	Map<Integer, Integer> headwayNonArrotondati;

	// helper
	private HeadwayHelper headwayHelper;

	private int idTipoCodice;

	/**
	 * Obtained from InterfacciaOrarioFactory for this frame rather than taken from the io
	 * constructor argument, and released in formWindowClosing.
	 */
	private final InterfacciaOrario interfacciaOrario;

	/**
	 * Supplies the first and last day of the analysed interval, used both to filter days and to
	 * build the dates subtitle.
	 */
	private final TimeIntervalSource timeIntervalSource;

	/**
	 * Default bin width, in the same units as the headway keys; the chart divides keys by 60 to
	 * plot minutes, so 60 gives one-minute bins.
	 */
	private static int DEFAULT_STEP = 60;

	/**
	 * Current bin width. It is restored from the saved Step value in caricaDati and updated when
	 * the step field loses focus.
	 */
	private int step = DEFAULT_STEP;
	
	// oggetto contenente i valori salvati
	private Map<String, Object> valoriSalvati;
	
	/**
	 * Progress dialog that calculateHeadways opens only while a calculation is still pending;
	 * either result callback hides it.
	 */
	private DialogCaricamento dialogCaricamento;
	
	/**
	 * Calculator that receives this frame and reports back through calcoloHeadwayEffettuato or
	 * erroreCalcoloHeadway.
	 */
	private HeadwaysCalculator calcolatore;
	
	/**
	 * True from the start of a calculation until a callback arrives. calculateHeadways checks it
	 * after calling the calculator, so no progress dialog opens when the result came back during
	 * that call.
	 */
	private boolean calcoloIniziato = false;

	/**
	 * Wires the frame in a fixed order. Texts must be loaded before createDataset, which reads
	 * them, and createDataset must precede initComponents, whose chart panel wraps the dataset.
	 * The direction sets must exist before the direction button is chosen and before
	 * refreshMultipleTrains runs, and the corridor list must be filled before the initial train's
	 * station is selected. It ends by launching the first calculation.
	 */
	public AnalisiHeadway(TrenoBase tb, int idTipoCodice, int corridorId,
			boolean[] giornate, List<DatiCorridoioArco> percorso,
			String numeroTreno, TimeIntervalSource timeIntervalSource,
			InterfacciaOrario io) {

		super();

		// The factory is keyed to this frame, so the same frame must call releaseInterfacciaOrario
		// when it closes, as formWindowClosing does.
		this.interfacciaOrario = InterfacciaOrarioFactory
				.getInterfacciaOrario(tb, this);
		this.idTipoCodice = idTipoCodice;
		this.timeIntervalSource = timeIntervalSource;
		this.corridorId = corridorId;
		this.trenoBase = tb;
		// The planned timetable shares the interface obtained just above, so arc lookups and train
		// lookups see the same data.
		this.pt = new PianificatoTreni(interfacciaOrario, trenoBase);

		// The preference map is created once under the key AnalisiHeadway. Later windows of this
		// kind get the same map object through valoriSalvati.
		if (TrenoMain.defaultData.salvataggi.get("AnalisiHeadway") == null) {
			TrenoMain.defaultData.salvataggi.put("AnalisiHeadway", new HashMap<String, Object>());
		}
		valoriSalvati = TrenoMain.defaultData.salvataggi.get("AnalisiHeadway");

		this.corridorEdges = percorso;
		this.initialTrain = numeroTreno;

		this.headwayHelper = new HeadwayHelper();

		// inizializza i testi di interfaccia
		try {
			testi = ResourceBundle.getBundle(
					"com.cymelia.circolato.analisiHeadway.testi",
					TrenoMain.lingua);
			// The process exits when the bundle is missing or its VersioneProgramma entry differs
			// from TrenoMain.versioneProgramma, so every text lookup below can assume the bundle
			// is present.
			if (!testi.getString("VersioneProgramma").equals(
					TrenoMain.versioneProgramma))
				System.exit(0);
		} catch (MissingResourceException ex) {
			System.exit(0);
		}

		// The calculator gets this frame for its callbacks and the same timetable interface used
		// for the lookups in this class.
		calcolatore = new HeadwaysCalculator(this, trenoBase, interfacciaOrario);

		// DEVE essere fatto prima di initComponents xchè crea il dataset
		// usato dal grafico
		createDataset(null);

		// initComponents builds every widget with placeholder texts. The two lines after it raise
		// the chart panel's maximum draw size to 7680 by 4320 pixels; ChartPanel draws at most at
		// that size and scales the image beyond it, so large windows keep crisp bars.
		initComponents();

		((ChartPanel) jPanelHistogram).setMaximumDrawWidth(7680);
		((ChartPanel) jPanelHistogram).setMaximumDrawHeight(4320);

		// calcola direttamente i numeri treni NORMALI o INVERSI
		this.numeriTrenoDiretti = new HashSet<>();
		// Each corridor edge adds the numbers of the trains on it or on an arc with the same end
		// localities, and the set drops duplicates when a train uses several edges. The cost grows
		// with edges times parallel arcs times all trains in the timetable.
		for (int i = 0; i < corridorEdges.size(); i++) {
			numeriTrenoDiretti.addAll(getTrainNumbersFromIDTreno(getTrainsListOnEdgeOrParallel(corridorEdges.get(i).idArco)));
		}
		this.numeriTrenoInversi = new HashSet<>();
		// Same scan over each edge's inverse arc, giving the trains of the opposite direction.
		for (int i = 0; i < corridorEdges.size(); i++) {
			numeriTrenoInversi.addAll(getTrainNumbersFromIDTreno(getTrainsListOnEdgeOrParallel(corridorEdges.get(i).idArcoInverso)));
		}

		// seleziona la direzione inversa se il treno iniziale circola in quella direzione
		this.jRadioButtonInverseDirection.setSelected(initialTrain != null && numeriTrenoInversi.contains(initialTrain));

		// Saved frame state is applied before the texts and before caricaDati. caricaDati then
		// overrides the step, option buttons and subtitle boxes from valoriSalvati, using false
		// for subtitle options never saved, which clears the boxes that initComponents had
		// checked.
		SalvataggiFrame.carica(this, valoriSalvati);

		// step still holds DEFAULT_STEP here; caricaDati later replaces it with any saved value
		// and rewrites the field.
		jTextStepSize.setText("" + step);

		jTextFieldSelectedTrainNumber.setText(initialTrain == null ? "" : initialTrain);

		// imposta i testi di interfaccia
		setTitle(testi.getString("AnalisiHeadway.titolo"));
		jLabelCorridor.setText(testi.getString("AnalisiHeadway.corridoio"));

		// The refresh button starts with the single-train wording; the tab listeners and
		// refreshMultipleTrains change it later.
		jButtonRefreshHistogram.setText(MessageFormat.format(testi.getString("AnalisiHeadway.aggiorna"), 
				testi.getString("AnalisiHeadway.aggiornaSingolo")));

		jButtonEsportaCSV.setText(testi.getString("AnalisiHeadway.esportaCSV"));
		jButtonEsportaDistributionCSV.setText(testi.getString("AnalisiHeadway.esportaDistribuzioneCSV"));
		jButtonExportDistribution.setText(testi.getString("AnalisiHeadway.esportaDistribuzione"));
		// The label names the direction selected at this moment, which the initial train may
		// already have switched to inverse.
		jButtonUpdateTrainsList.setText(MessageFormat
				.format(testi.getString("AnalisiHeadway.treniNodo"),
						jRadioButtonNormalDirection.isSelected() ? testi
								.getString("AnalisiHeadway.direzioneDiretta")
								: testi
										.getString("AnalisiHeadway.direzioneInversa")));
		jLabelHeadwayThresholds.setText(testi.getString("AnalisiHeadway.soglieHeadway"));
		jLabelPercentages.setText(testi.getString("AnalisiHeadway.percentuali"));
		jTextHeadwayThresholdsResult.setText("");
		jTextPercentagesResult.setText("");
		jLabelDirection.setText(testi.getString("AnalisiHeadway.direzione"));
		jRadioButtonInverseDirection.setText(testi.getString("AnalisiHeadway.direzioneSu"));
		jRadioButtonNormalDirection.setText(testi.getString("AnalisiHeadway.direzioneGiu"));
		jCheckBoxAverage.setText(testi.getString("AnalisiHeadway.mostraMedia"));
		jCheckBoxMedian.setText(testi.getString("AnalisiHeadway.mostraMediana"));
		jLabelStepSize.setText(testi.getString("AnalisiHeadway.arrotondamento"));

		jCheckBoxMonday.setText(testi.getString("AnalisiHeadway.lunedi"));
		jCheckBoxTuesday.setText(testi.getString("AnalisiHeadway.martedi"));
		jCheckBoxWednesday.setText(testi.getString("AnalisiHeadway.mercoledi"));
		jCheckBoxThursday.setText(testi.getString("AnalisiHeadway.giovedi"));
		jCheckBoxFriday.setText(testi.getString("AnalisiHeadway.venerdi"));
		jCheckBoxSaturday.setText(testi.getString("AnalisiHeadway.sabato"));
		jCheckBoxSunday.setText(testi.getString("AnalisiHeadway.domenica"));

		jRadioButtonAbsoluteHistogram.setText(testi.getString("AnalisiHeadway.assoluto"));
		jRadioButtonPercentageHistogram.setText(testi.getString("AnalisiHeadway.percentuale"));
		jRadioButtonCumulativeHistogram.setText(testi.getString("AnalisiHeadway.cumulativo"));

		jLabelTrainsList.setText(testi.getString("AnalisiHeadway.listaTreni"));
		jLabelReport.setText(testi.getString("AnalisiHeadway.report"));

		jLabelHeadwaysType.setText(testi.getString("AnalisiHeadway.headwaysType"));

		jRadioButtonArrivalVsArrival.setText(testi.getString("AnalisiHeadway.AA"));
		jRadioButtonArrivalVsDeparture.setText(testi.getString("AnalisiHeadway.AD"));
		jRadioButtonDepartureVsArrival.setText(testi.getString("AnalisiHeadway.DA"));
		jRadioButtonDepartureVsDeparture.setText(testi.getString("AnalisiHeadway.DD"));

		jLabelWeekDays.setText(testi.getString("AnalisiHeadway.weekdays"));

		jLabelDisplayOptions.setText(testi.getString("AnalisiHeadway.displayOptions"));

		// giornate is read Monday first. An array of any other length leaves the day boxes as
		// initComponents set them, all checked.
		caricaDati(giornate);

		// The model is installed before defineCorridor fills it, one row per station, and
		// corridorStations starts empty so its rows line up with the list rows.
		listModel = new DefaultListModel<>();
		corridorStations = new ArrayList<>();
		jListCorridor.setModel(listModel);

		// setta il corridoio di default
		defineCorridor();

		// compila la lista dei treni multipli
		refreshMultipleTrains();

		// se c'è un treno iniziale imposta il giusto indice
		if (initialTrain != null) {
			// cerca l'indice di partenza
			jListCorridor.setSelectedIndex(getIndicePrimoPassaggioTrenoSuCorridoio(initialTrain));
		}

		// rende visibile l'elemento selezionato
		jListCorridor.ensureIndexIsVisible(jListCorridor.getSelectedIndex());

		jTabbedPaneTrains.setTitleAt(0, testi.getString("AnalisiHeadway.singleTrain"));
		jTabbedPaneTrains.setTitleAt(1, testi.getString("AnalisiHeadway.multipleTrains"));

		jLabelSingleTrainNumber.setText(testi.getString("AnalisiHeadway.trainNumber"));
		jLabelHistogramType.setText(testi.getString("AnalisiHeadway.histogramType"));
		
		// The first calculation uses whichever tab is selected at this point; with the
		// single-train tab, the text of the number field is passed as it is to the glob lookup.
		this.calculateHeadways();
	}
	
	/**
	 * Returns the corridor list row to select for train number tn. It walks the train's route in
	 * order, takes the first arc on which getTrainsListOnEdgeOrParallel finds that train, and
	 * returns the index of the corridor edge whose idArco or idArcoInverso equals that arc, plus
	 * one in the inverse direction. For example, a first match on edge 2 gives row 2, or row 3 in
	 * the inverse direction. An unknown train, a route with no such arc or an arc outside the
	 * corridor gives row 0.
	 */
	private int getIndicePrimoPassaggioTrenoSuCorridoio(String tn) {
		IDTreno idt = interfacciaOrario.getTreni().getIDTrenoDaNumero(tn);
		if (idt == null)
			return 0;

		List<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(idt);
		Integer idArco = null;
		for (DatiPercorsoLocalita dpl : dplList) {
			if (getTrainsListOnEdgeOrParallel(dpl.datiPercorsoArco.idArco).contains(idt)) {
				// primo arco del percorso su cui il treno circola
				idArco = dpl.datiPercorsoArco.idArco;
				break;
			}
		}

		if (idArco == null)
			return 0;
		for (int i = 0; i < corridorEdges.size(); i++) {
			// idArco is an Integer compared with int fields, so it is unboxed and compared by
			// value.
			if (corridorEdges.get(i).idArco == idArco || corridorEdges.get(i).idArcoInverso == idArco)
				return i + (jRadioButtonInverseDirection.isSelected() ? 1 : 0);
		}

		return 0;
	}

	/**
	 * Parses the field as an integer and keeps it showing a usable value. Empty text returns null
	 * when allowEmpty is set; otherwise the field is refilled with oldValue and oldValue is
	 * returned. Text that fails to parse, such as 12a with oldValue 60, resets the field to 60 and
	 * returns 60. A parsed value is returned as it is, with no range check.
	 */
	private Integer getTextIntValueAndUpdateField(JTextField jtf, Integer oldValue, boolean allowEmpty) {
		if(jtf.getText().isEmpty()) {
			if(allowEmpty)
				return null;
			// A null oldValue leaves the field empty.
			jtf.setText(""+(oldValue == null ? "" : oldValue));
			return oldValue;
		}
		Integer retVal = oldValue;
		try {
			retVal = Integer.parseInt(jtf.getText());
		}catch (NumberFormatException  nfe) {
			jtf.setText(""+(retVal == null ? "" : retVal));
		}
		return retVal;
	}

	/**
	 * Aggiorna gli headways
	 * Il grafico viene aggiornato alla ricezione dei risultati del calcolo.
	 */
	private void calculateHeadways() {
		
		// Trains come from the single number field on tab 0 and from the multiple-trains text
		// otherwise. Both texts are resolved through the timetable's glob lookups into a set of
		// IDTreno.
		Set<IDTreno> setTreni = new HashSet<>();
		// in base alla pagina di TrainsList vuol dire che it's a single train or multi-train case
		if(this.jTabbedPaneTrains.getSelectedIndex() == 0)
			setTreni.addAll(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlob(jTextFieldSelectedTrainNumber.getText()));
		else
			setTreni.addAll(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaTrainsList.getText()));
		
		// Days run inclusive from the interval's first to its last day. A day is kept only when
		// its weekday box is checked, so with every box cleared the set is empty.
		Set<Integer> giornateFiltrate = new HashSet<>();
		for(int gg = timeIntervalSource.getGiornoInizioCircolato();gg <= timeIntervalSource.getGiornoFineCircolato();gg++) {
			// considera solo quelli compatibili con le impostazioni dei days of week
			if(isGiornataInclusa(gg))
				giornateFiltrate.add(gg);
		}
		// The flag is raised before the call so that a callback arriving during it can clear it.
		calcoloIniziato = true;
		// The station count is the number of edges plus one, matching the rows defineCorridor
		// adds; for example, 4 edges give 5 stations. The last argument tells the calculator
		// whether the normal direction is chosen.
		calcolatore.calculateHeadways(setTreni, giornateFiltrate, this.corridorId, this.corridorEdges.size() + 1, jRadioButtonNormalDirection.isSelected());
		
		// A flag still true means the result is pending, so the progress dialog is shown. A
		// callback that already arrived has set it false, and nothing opens.
		if(calcoloIniziato) {
			dialogCaricamento = new DialogCaricamento(this, true);
			dialogCaricamento.setVisible(true);
		}
	}
	
	/**
	 * Genera il dataset da visualizzare nel grafico.
	 * Il dataset viene salvato nella variabile di istanza dataset
	 * @param cHeadways	i dati grezzi da cui attingere informazioni. Se null il dataset risulta vuoto
	 */
	private void createDataset(CorridorHeadways cHeadways) {
		// Dataset objects are made once and reused, and later calls only swap the series inside
		// seriesDataset, so the chart panel built around dataset keeps working. The one-third bar
		// width is later replaced by step/30.
		if(dataset == null) {
			seriesDataset = new XYSeriesCollection();
			dataset = new XYBarDataset(seriesDataset, 1.0/3.0);
		}
		
		// crea la serie 
		XYSeries serie = new XYSeries(testi.getString("AnalisiHeadway.didascalia"));

		// calcola un oggetto con tutti gli headways del treno
		headwayNonArrotondati = new HashMap<>();

		// During the constructor's early call the widgets don't exist yet. The method stops here
		// after resetting headwayNonArrotondati to an empty map, which leaves the dataset empty.
		if(jTabbedPaneTrains == null)
			return;

		// With no result the map stays empty. The selected list row picks the station. The first
		// three headway types read position row+1; departure vs departure reads row+1 in the
		// normal direction and the row itself in the inverse one. Example: row 2 selected in the
		// normal direction gives position 3 for every type.
		if(cHeadways != null) {
			// seleziona gli headways in base al tipo scelto
			if(jRadioButtonArrivalVsArrival.isSelected())
				headwayNonArrotondati = cHeadways.getHeadwaysAA(jListCorridor.getSelectedIndex()+1).getHeadways();
			else if(jRadioButtonArrivalVsDeparture.isSelected())
				headwayNonArrotondati = cHeadways.getHeadwaysAD(jListCorridor.getSelectedIndex()+1).getHeadways();
			else if(jRadioButtonDepartureVsArrival.isSelected())
				headwayNonArrotondati = cHeadways.getHeadwaysDA(jListCorridor.getSelectedIndex()+1).getHeadways();
			else // by default Departure vs Departure
				headwayNonArrotondati = cHeadways.getHeadwaysDD(jListCorridor.getSelectedIndex() + (jRadioButtonNormalDirection.isSelected() ? 1 : 0)).getHeadways();
		}

		// Rounds the raw counts into bins of width step, with Integer.MAX_VALUE as the third
		// argument. The loop below accepts both Integer and Double counts from the result.
		Map<Integer, Number> headwayArrotondati = headwayHelper.arrotonda(headwayNonArrotondati, step, Integer.MAX_VALUE);

		// disaggrega il caso cumulativo e quello percentuale
		if(jRadioButtonCumulativeHistogram != null && jRadioButtonCumulativeHistogram.isSelected()) {
			headwayArrotondati = headwayHelper.cumulativo(headwayArrotondati, step);

			// Any exception while relabelling is discarded, so the series is still rebuilt even if
			// the plot can't be updated.
			try {
				((XYPlot) jfreechart.getPlot()).getRangeAxis().setLabel(testi.getString("AnalisiHeadway.cumulativaTreni"));
				XYPlot xyplot = jfreechart.getXYPlot();
				XYItemRenderer xyitemrenderer = xyplot.getRenderer();
				// The tooltip uses the commentoBarra2 pattern, with a plain DecimalFormat for x
				// and whole numbers for y.
				StandardXYToolTipGenerator tooltipGenerator = new StandardXYToolTipGenerator(testi.getString("AnalisiHeadway.commentoBarra2"), new DecimalFormat(), new DecimalFormat("0"));
				xyitemrenderer.setBaseToolTipGenerator(tooltipGenerator);
			}catch(Exception e) {}

		}else if(jRadioButtonPercentageHistogram != null && jRadioButtonPercentageHistogram.isSelected()) {
			headwayArrotondati = headwayHelper.percentuale(headwayArrotondati);

			try {
				((XYPlot) jfreechart.getPlot()).getRangeAxis().setLabel(testi.getString("AnalisiHeadway.percentualeTreni"));
				XYPlot xyplot = jfreechart.getXYPlot();
				XYItemRenderer xyitemrenderer = xyplot.getRenderer();
				StandardXYToolTipGenerator tooltipGenerator = new
						StandardXYToolTipGenerator(testi.getString("AnalisiHeadway.commentoBarra3"), new DecimalFormat(), new DecimalFormat("0"));
				xyitemrenderer.setBaseToolTipGenerator(tooltipGenerator);
			}catch(Exception e) {}

		}else { // absolute
			try {
				((XYPlot) jfreechart.getPlot()).getRangeAxis().setLabel(testi.getString("AnalisiHeadway.treni"));
				XYPlot xyplot = jfreechart.getXYPlot();
				XYItemRenderer xyitemrenderer = xyplot.getRenderer();
				StandardXYToolTipGenerator tooltipGenerator = new StandardXYToolTipGenerator(testi.getString("AnalisiHeadway.commentoBarra1"), new DecimalFormat(), new DecimalFormat("0"));
				xyitemrenderer.setBaseToolTipGenerator(tooltipGenerator);
			}catch(Exception e) {}
		}

		// inserisce i valori in serie
		for (Integer hdwy : headwayArrotondati.keySet()) {
			
			Number quanti = headwayArrotondati.get(hdwy);
			if (quanti instanceof Integer)
				serie.add(hdwy/60.0, quanti.intValue());
			if(quanti instanceof Double)
				serie.add(hdwy/60.0, quanti.doubleValue());
		}
				
		// Replacing the whole series, rather than editing it, drops every bin of the previous
		// result.
		seriesDataset.removeAllSeries();
		seriesDataset.addSeries(serie);
		
		titolo = testi.getString("AnalisiHeadway.headways");
			
		if(jfreechart != null) {
			jfreechart.setTitle(titolo);
			// Subtitles are rebuilt from scratch each time, so unchecking a box removes its line
			// at the next refresh.
			jfreechart.clearSubtitles();
			
			// aggiornare i subtitles
			if(jCheckBoxSubtitleShowDOW.isSelected()) {
				// Days are listed from Sunday to Saturday. With Monday and Tuesday checked the
				// builder holds ' | MON | TUE', and substring(2) gives ' MON | TUE'. With no day
				// checked the subtitle text is empty.
				StringBuilder sb = new StringBuilder();
				// SUNDAY, MONDAY, TUESDAY, WEDNESDAY,THURSDAY, FRIDAY, SATURDAY
				if(jCheckBoxSunday.isSelected())
					sb.append(" | SUN");
				if(jCheckBoxMonday.isSelected())
					sb.append(" | MON");
				if(jCheckBoxTuesday.isSelected())
					sb.append(" | TUE");
				if(jCheckBoxWednesday.isSelected())
					sb.append(" | WED");
				if(jCheckBoxThursday.isSelected())
					sb.append(" | THR");
				if(jCheckBoxFriday.isSelected())
					sb.append(" | FRI");
				if(jCheckBoxSaturday.isSelected())
					sb.append(" | SAT");
				jfreechart.addSubtitle(new TextTitle(sb.length() >= 3 ? sb.substring(2) : sb.toString(), 
						new Font("Tahoma", Font.PLAIN, 12), Color.GRAY,
						RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
			}
			if(jCheckBoxSubtitleShowDates.isSelected()) {
				StringBuilder sb = new StringBuilder();
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				// Both ends of the interval are turned into dates from the scenario start day and
				// printed as dd/MM/yyyy.
				sb.append(sdf.format(CalcoliDate.dataDaGiornata(trenoBase.datiScenario.dataInizio, timeIntervalSource.getGiornoInizioCircolato())));
				sb.append(" - ");
				sb.append(sdf.format(CalcoliDate.dataDaGiornata(trenoBase.datiScenario.dataInizio, timeIntervalSource.getGiornoFineCircolato())));
				jfreechart.addSubtitle(new TextTitle(sb.toString(), 
						new Font("Tahoma", Font.PLAIN, 12), Color.GRAY,
						RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
			}
			if(jCheckBoxSubtitleShowTrains.isSelected()) {
				// The train text is shown as typed, with line breaks turned into commas.
				String listaTreni = jTabbedPaneTrains.getSelectedIndex() == 0 ? jTextFieldSelectedTrainNumber.getText() : jTextAreaTrainsList.getText();
				listaTreni = listaTreni.replaceAll("\n", ",");
				jfreechart.addSubtitle(new TextTitle("Train(s): "+listaTreni, new Font("Tahoma", Font.PLAIN, 10), Color.GRAY,
						RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
			}
		}
		((XYBarDataset) dataset).setBarWidth(step/30.0);
		
		// abbellimenti grafici: marker su asse x = 0, media e mediana
		if(jfreechart != null) {
			// The bar width was just set to step/30 in minute units, so step 60 gives 2.0. Domain
			// markers are cleared first so that the zero, mean and median lines don't pile up over
			// refreshes.
			XYPlot xyplot = jfreechart.getXYPlot();
			xyplot.clearDomainMarkers();
			
			// A black line marks zero headway on the x axis.
			Marker zero = new ValueMarker(0);
			zero.setPaint(Color.BLACK);
			zero.setLabel("");
			zero.setLabelFont(new Font("Tahoma", Font.PLAIN, 14));
			zero.setLabelTextAnchor(TextAnchor.TOP_CENTER);
			zero.setStroke(new BasicStroke(1.5f));
			xyplot.addDomainMarker(zero);

			if(jCheckBoxAverage.isSelected()) {
				// Mean and median come from headwayHelper rather than from the map here, and are
				// divided by 60 like the bars.
				Marker media = new ValueMarker(headwayHelper.media()/60.0);
				media.setPaint(Color.RED);
				media.setLabel("");
				media.setLabelFont(new Font("Tahoma", Font.PLAIN, 14));
				media.setLabelTextAnchor(TextAnchor.TOP_CENTER);
				media.setStroke(new BasicStroke(2.5f));
				xyplot.addDomainMarker(media);
			}

			if(jCheckBoxMedian.isSelected()) {
				Marker mediana = new ValueMarker(headwayHelper.mediana()/60.0);
				mediana.setPaint(Color.green);
				mediana.setLabel("");
				mediana.setLabelFont(new Font("Tahoma", Font.PLAIN, 14));
				mediana.setLabelTextAnchor(TextAnchor.TOP_CENTER);
				mediana.setStroke(new BasicStroke(2.5f));
				xyplot.addDomainMarker(mediana);
			}
		}
	}
	
	/**
	 * Questo metodo serve per ricevere il calcolato dal calcolatore (e quindi renderizzare i dati da li).
	 * @param cHeadways	i risultati del calcolo
	 */
	void calcoloHeadwayEffettuato(CorridorHeadways cHeadways) {
		// Clearing the flag first lets calculateHeadways see that the result arrived during its
		// call and skip the dialog. The chart then draws the new data with the options selected
		// now, not those at the start of the calculation.
		calcoloIniziato = false;
		if(dialogCaricamento != null)
			dialogCaricamento.setVisible(false);
		createDataset(cHeadways);
	}

	/**
	 * @param gg
	 * @return true se il giorno indicato deve essere considerato per il calcolo (in base all'utente, la giornata della data è
	 * inclusa)
	 */
	private boolean isGiornataInclusa(int gg) {
		// The day number is turned into a date by the scenario, then into a weekday by
		// GregorianCalendar in the default time zone and locale, and each weekday maps to its own
		// box.
		Date d = this.trenoBase.datiScenario.dataDaGiornata(gg);
		Calendar c = new GregorianCalendar();
		c.setTime(d);
		int dow = c.get(Calendar.DAY_OF_WEEK);
		
		switch(dow) {
		case Calendar.SUNDAY:
			return jCheckBoxSunday.isSelected();
		case Calendar.MONDAY:
			return jCheckBoxMonday.isSelected();
		case Calendar.TUESDAY:
			return jCheckBoxTuesday.isSelected();
		case Calendar.WEDNESDAY:
			return jCheckBoxWednesday.isSelected();
		case Calendar.THURSDAY:
			return jCheckBoxThursday.isSelected();
		case Calendar.FRIDAY:
			return jCheckBoxFriday.isSelected();
		case Calendar.SATURDAY:
			return jCheckBoxSaturday.isSelected();
		}
		
		// Reached only for a weekday value outside the seven Calendar constants.
		return false;
	}

	/**
	 * Costruisce il chart.
	 * @param  intervalDataset  the dataset.
	 * @return              	the chart.
	 */
	private JFreeChart createChart(IntervalXYDataset intervalDataset) {
		// genera il grafico
		jfreechart = ChartFactory.createXYBarChart(titolo, testi.getString("AnalisiHeadway.minuti"), false, testi.getString("AnalisiHeadway.treni"), intervalDataset, 
				PlotOrientation.VERTICAL, false, false, false);

		// createXYBarChart is called with a numeric x axis and without legend, tooltips or URLs.
		// Tooltips are then added by hand, so createDataset can swap their pattern for each
		// histogram type.
		jfreechart.setBackgroundPaint(Color.white);
		XYPlot xyplot = (XYPlot) jfreechart.getPlot();

		// tooltips per il renderer
		XYItemRenderer xyitemrenderer = xyplot.getRenderer();
		StandardXYToolTipGenerator tooltipGenerator = new StandardXYToolTipGenerator(testi.getString("AnalisiHeadway.commentoBarra1"), new DecimalFormat(), new DecimalFormat("0"));
		xyitemrenderer.setBaseToolTipGenerator(tooltipGenerator);
		
		// A margin of 0.5 trims each bar by half its width and leaves gaps between adjacent bins;
		// the plain painter with no outline gives flat bars.
		XYBarRenderer renderer = (XYBarRenderer) xyplot.getRenderer();
		renderer.setMargin(0.5);
		
		xyplot.setBackgroundPaint(Color.white);
		xyplot.setRangeGridlinePaint(Color.lightGray);
		renderer.setDrawBarOutline(false);
		renderer.setBarPainter(new StandardXYBarPainter());

		return jfreechart;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		// Every widget is created before any layout, so handlers and layouts can refer to all of
		// them. Most texts set here are placeholders that the constructor replaces from the
		// bundle.
		buttonGroupHeadwaysType = new ButtonGroup();
		buttonGroupHistogramType = new ButtonGroup();
		buttonGroupCompareWith = new ButtonGroup();
		buttonGroupCompareSingleWith = new ButtonGroup();
		buttonGroupDirection = new ButtonGroup();
		jLabelHeadwayThresholds = new JLabel();
		jLabelPercentages = new JLabel();
		jTextDelayThresholds = new JTextField();
		jTextHeadwayThresholdsResult = new JTextField();
		jTextPercentages = new JTextField();
		jTextPercentagesResult = new JTextField();
		jSplitPane1 = new JSplitPane();
		// The chart panel wraps the dataset built by the earlier createDataset(null) call, and
		// createChart stores the chart in jfreechart for later updates.
		jPanelHistogram = new ChartPanel(createChart(dataset));
		jSplitPaneTrainsReport = new JSplitPane();
		jTabbedPaneTrains = new JTabbedPane();
		jPanelSingleTrain = new JPanel();
		jTextFieldSelectedTrainNumber = new JTextField();
		jLabelSingleTrainNumber = new JLabel();
		jPanelMultipleTrains = new JPanel();
		jLabelTrainsList = new JLabel();
		jScrollPaneMultipleTrainsList = new JScrollPane();
		jTextAreaTrainsList = new JTextArea();
		jButtonUpdateTrainsList = new JButton();
		jPanelReport = new JPanel();
		jLabelReport = new JLabel();
		jScrollPaneReport = new JScrollPane();
		jTextReport = new JTextArea();
		jScrollPane1 = new JScrollPane();
		jPanelOptionsInner = new JPanel();
		jRadioButtonAbsoluteHistogram = new JRadioButton();
		jRadioButtonPercentageHistogram = new JRadioButton();
		jRadioButtonCumulativeHistogram = new JRadioButton();
		jCheckBoxAverage = new JCheckBox();
		jButtonExportDistribution = new JButton();
		jCheckBoxSunday = new JCheckBox();
		jCheckBoxMedian = new JCheckBox();
		jButtonRefreshHistogram = new JButton();
		jButtonEsportaDistributionCSV = new JButton();
		jRadioButtonArrivalVsArrival = new JRadioButton();
		jRadioButtonArrivalVsDeparture = new JRadioButton();
		jRadioButtonDepartureVsArrival = new JRadioButton();
		jRadioButtonDepartureVsDeparture = new JRadioButton();
		jLabelHeadwaysType = new JLabel();
		jLabelStepSize = new JLabel();
		jButtonEsportaCSV = new JButton();
		jLabelWeekDays = new JLabel();
		jTextStepSize = new JTextField();
		jLabelDisplayOptions = new JLabel();
		jCheckBoxSubtitleShowTrains = new JCheckBox();
		jCheckBoxSubtitleShowDates = new JCheckBox();
		jCheckBoxMonday = new JCheckBox();
		jCheckBoxSubtitleShowDOW = new JCheckBox();
		jCheckBoxTuesday = new JCheckBox();
		jLabelSubtitles = new JLabel();
		jCheckBoxWednesday = new JCheckBox();
		jCheckBoxThursday = new JCheckBox();
		jCheckBoxFriday = new JCheckBox();
		jCheckBoxSaturday = new JCheckBox();
		jScrollPaneCorridor = new JScrollPane();
		jListCorridor = new JList<>();
		jLabelCorridor = new JLabel();
		jLabelHistogramType = new JLabel();
		jRadioButtonNormalDirection = new JRadioButton();
		jRadioButtonInverseDirection = new JRadioButton();
		jLabelDirection = new JLabel();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		// Closing goes through formWindowClosing, which saves preferences and releases the
		// timetable interface; DISPOSE_ON_CLOSE then disposes the frame.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jLabelHeadwayThresholds.setText("del tholds"); // NOI18N

		jLabelPercentages.setText("percentages"); // NOI18N

		// Default thresholds and percentages are plain comma-separated text handed to
		// headwayHelper on each refresh, and the two result fields are read-only.
		jTextDelayThresholds.setText("60,120,240,480,600"); // NOI18N

		jTextHeadwayThresholdsResult.setEditable(false);
		jTextHeadwayThresholdsResult.setText("jTextField1"); // NOI18N

		jTextPercentages.setText("5,25,50,85,95"); // NOI18N

		jTextPercentagesResult.setEditable(false);
		jTextPercentagesResult.setText("jTextField1"); // NOI18N

		// Vertical split with the chart on top and the trains and report panes below.
		jSplitPane1.setDividerLocation(400);
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

		jPanelHistogram.setPreferredSize(new java.awt.Dimension(680, 425));

		GroupLayout jPanelHistogramLayout = new GroupLayout(jPanelHistogram);
		jPanelHistogram.setLayout(jPanelHistogramLayout);
		jPanelHistogramLayout.setHorizontalGroup(jPanelHistogramLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE));
		jPanelHistogramLayout.setVerticalGroup(jPanelHistogramLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0,
						399, Short.MAX_VALUE));

		jSplitPane1.setTopComponent(jPanelHistogram);

		jSplitPaneTrainsReport.setDividerLocation(360);

		// Showing a tab's panel relabels the refresh button for single or multiple trains; this is
		// how the button text follows tab changes.
		jPanelSingleTrain.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				jPanelSingleTrainComponentShown(evt);
			}
		});

		jLabelSingleTrainNumber.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelSingleTrainNumber.setText("sel"); // NOI18N

		GroupLayout jPanelSingleTrainLayout = new GroupLayout(jPanelSingleTrain);
		jPanelSingleTrain.setLayout(jPanelSingleTrainLayout);
		jPanelSingleTrainLayout.setHorizontalGroup(jPanelSingleTrainLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelSingleTrainLayout
								.createSequentialGroup()
								.addContainerGap(101, Short.MAX_VALUE)
								.addComponent(jLabelSingleTrainNumber)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jTextFieldSelectedTrainNumber,
										GroupLayout.PREFERRED_SIZE, 100,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(130, Short.MAX_VALUE)));
		jPanelSingleTrainLayout.setVerticalGroup(jPanelSingleTrainLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelSingleTrainLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										jPanelSingleTrainLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(
														jTextFieldSelectedTrainNumber,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(
														jLabelSingleTrainNumber))
								.addContainerGap(118, Short.MAX_VALUE)));

		jTabbedPaneTrains.addTab("single", jPanelSingleTrain); // NOI18N

		jPanelMultipleTrains.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				jPanelMultipleTrainsComponentShown(evt);
			}
		});

		jLabelTrainsList.setText("t list"); // NOI18N

		jScrollPaneMultipleTrainsList.setBorder(BorderFactory
				.createEtchedBorder());
		jScrollPaneMultipleTrainsList
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Word wrapping and no horizontal scroll bar keep long comma-separated lists inside the
		// visible width.
		jTextAreaTrainsList.setColumns(20);
		jTextAreaTrainsList.setLineWrap(true);
		jTextAreaTrainsList.setRows(1);
		jTextAreaTrainsList.setTabSize(4);
		jTextAreaTrainsList.setWrapStyleWord(true);
		jScrollPaneMultipleTrainsList.setViewportView(jTextAreaTrainsList);

		jButtonUpdateTrainsList.setText("agg lista treni"); // NOI18N
		jButtonUpdateTrainsList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonUpdateTrainsListActionPerformed(evt);
			}
		});

		GroupLayout jPanelMultipleTrainsLayout = new GroupLayout(jPanelMultipleTrains);
		jPanelMultipleTrains.setLayout(jPanelMultipleTrainsLayout);
		jPanelMultipleTrainsLayout
		.setHorizontalGroup(jPanelMultipleTrainsLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelMultipleTrainsLayout
						.createSequentialGroup()
						.addGap(8, 8, 8)
						.addGroup(
								jPanelMultipleTrainsLayout
								.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addComponent(
												jScrollPaneMultipleTrainsList,
												GroupLayout.DEFAULT_SIZE,
												336, Short.MAX_VALUE)
												.addGroup(
														jPanelMultipleTrainsLayout
														.createSequentialGroup()
														.addComponent(
																jLabelTrainsList)
																.addGap(0, 0,
																		Short.MAX_VALUE)))
																		.addContainerGap())
																		.addGroup(
																				jPanelMultipleTrainsLayout
																				.createSequentialGroup()
																				.addContainerGap(
																						-1,
																						Short.MAX_VALUE)
																						.addComponent(
																								jButtonUpdateTrainsList)
																								.addContainerGap(
																										-1,
																										Short.MAX_VALUE)));
		jPanelMultipleTrainsLayout
		.setVerticalGroup(jPanelMultipleTrainsLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelMultipleTrainsLayout
						.createSequentialGroup()
						.addGap(8, 8, 8)
						.addComponent(jLabelTrainsList)
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(
										jScrollPaneMultipleTrainsList,
										GroupLayout.DEFAULT_SIZE, 81,
										Short.MAX_VALUE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jButtonUpdateTrainsList)
												.addContainerGap()));

		jTabbedPaneTrains.addTab("multiple", jPanelMultipleTrains); // NOI18N

		jSplitPaneTrainsReport.setLeftComponent(jTabbedPaneTrains);

		jLabelReport.setText("report"); // NOI18N

		jScrollPaneReport.setBorder(BorderFactory.createEtchedBorder());

		// The report area is read-only and is filled by the refresh handler from headwayHelper's
		// statistics.
		jTextReport.setEditable(false);
		jTextReport.setColumns(20);
		jTextReport.setFont(new java.awt.Font("Tahoma", 0, 11));
		jTextReport.setRows(5);
		jScrollPaneReport.setViewportView(jTextReport);

		GroupLayout jPanelReportLayout = new GroupLayout(jPanelReport);
		jPanelReport.setLayout(jPanelReportLayout);
		jPanelReportLayout
		.setHorizontalGroup(jPanelReportLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelReportLayout
						.createSequentialGroup()
						.addGap(8, 8, 8)
						.addComponent(jScrollPaneReport,
								GroupLayout.PREFERRED_SIZE, 0,
								Short.MAX_VALUE).addGap(8, 8, 8))
								.addGroup(
										jPanelReportLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(jLabelReport)
										.addContainerGap(-1, Short.MAX_VALUE)));
		jPanelReportLayout.setVerticalGroup(jPanelReportLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelReportLayout
						.createSequentialGroup()
						.addGap(8, 8, 8)
						.addComponent(jLabelReport)
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jScrollPaneReport,
										GroupLayout.DEFAULT_SIZE, 141,
										Short.MAX_VALUE).addGap(8, 8, 8)));

		jSplitPaneTrainsReport.setRightComponent(jPanelReport);

		jSplitPane1.setRightComponent(jSplitPaneTrainsReport);

		// Absolute histogram and departure vs departure are the defaults here; caricaDati then
		// applies any saved choice.
		buttonGroupHistogramType.add(jRadioButtonAbsoluteHistogram);
		jRadioButtonAbsoluteHistogram.setSelected(true);
		jRadioButtonAbsoluteHistogram.setText("abs");
		// These histogram and option handlers only store the choice in valoriSalvati; the chart
		// shows it at the next calculation.
		jRadioButtonAbsoluteHistogram.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonAbsoluteHistogramActionPerformed(evt);
			}
		});

		buttonGroupHistogramType.add(jRadioButtonPercentageHistogram);
		jRadioButtonPercentageHistogram.setText("pct");
		jRadioButtonPercentageHistogram.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonPercentageHistogramActionPerformed(evt);
			}
		});

		buttonGroupHistogramType.add(jRadioButtonCumulativeHistogram);
		jRadioButtonCumulativeHistogram.setText("cumul");
		jRadioButtonCumulativeHistogram.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonCumulativeHistogramActionPerformed(evt);
			}
		});

		jCheckBoxAverage.setForeground(new java.awt.Color(255, 0, 0));
		jCheckBoxAverage.setText("jCheckBox1");
		jCheckBoxAverage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxAverageActionPerformed(evt);
			}
		});

		jButtonExportDistribution.setText("Distr");
		jButtonExportDistribution.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonExportDistributionActionPerformed(evt);
			}
		});

		jCheckBoxSunday.setSelected(true);
		jCheckBoxSunday.setText("jCheckBox1");
		jCheckBoxSunday.setHorizontalAlignment(SwingConstants.LEFT);

		jCheckBoxMedian.setForeground(new java.awt.Color(0, 204, 0));
		jCheckBoxMedian.setText("jCheckBox1");
		jCheckBoxMedian.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxMedianActionPerformed(evt);
			}
		});

		jButtonRefreshHistogram.setText("Aggiorna");
		jButtonRefreshHistogram.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonRefreshHistogramActionPerformed(evt);
			}
		});

		jButtonEsportaDistributionCSV.setText("Distribuzione CSV");
		jButtonEsportaDistributionCSV.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonEsportaDistributionCSVActionPerformed(evt);
			}
		});

		buttonGroupHeadwaysType.add(jRadioButtonArrivalVsArrival);
		jRadioButtonArrivalVsArrival.setText("A vs A");
		jRadioButtonArrivalVsArrival.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonArrivalVsArrivalActionPerformed(evt);
			}
		});

		buttonGroupHeadwaysType.add(jRadioButtonArrivalVsDeparture);
		jRadioButtonArrivalVsDeparture.setText("A vs D");
		jRadioButtonArrivalVsDeparture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonArrivalVsDepartureActionPerformed(evt);
			}
		});

		buttonGroupHeadwaysType.add(jRadioButtonDepartureVsArrival);
		jRadioButtonDepartureVsArrival.setText("D vs A");
		jRadioButtonDepartureVsArrival.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonDepartureVsArrivalActionPerformed(evt);
			}
		});

		buttonGroupHeadwaysType.add(jRadioButtonDepartureVsDeparture);
		jRadioButtonDepartureVsDeparture.setSelected(true);
		jRadioButtonDepartureVsDeparture.setText("D vs D");
		jRadioButtonDepartureVsDeparture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonDepartureVsDepartureActionPerformed(evt);
			}
		});

		jLabelHeadwaysType.setText("headways type (train vs preceding)");                           

		jLabelStepSize.setText("int width");

		jButtonEsportaCSV.setText("CSV");
		jButtonEsportaCSV.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonEsportaCSVActionPerformed(evt);
			}
		});

		jLabelWeekDays.setText("weekdays");

		// The step is committed and saved under Step when the field loses focus.
		jTextStepSize.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				jTextStepSizeFocusLost(evt);
			}
		});

		jLabelDisplayOptions.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabelDisplayOptions.setText("display options");

		jCheckBoxSubtitleShowTrains.setSelected(true);
		jCheckBoxSubtitleShowTrains.setText("Train list");
		jCheckBoxSubtitleShowTrains.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxSubtitleShowTrainsActionPerformed(evt);
			}
		});

		jCheckBoxSubtitleShowDates.setSelected(true);
		jCheckBoxSubtitleShowDates.setText("Dates");
		jCheckBoxSubtitleShowDates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxSubtitleShowDatesActionPerformed(evt);
			}
		});

		jCheckBoxMonday.setSelected(true);
		jCheckBoxMonday.setText("jCheckBox1");

		// These subtitle boxes start checked, but caricaDati sets them from saved values that
		// default to false.
		jCheckBoxSubtitleShowDOW.setSelected(true);
		jCheckBoxSubtitleShowDOW.setText("Days of week");
		jCheckBoxSubtitleShowDOW.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxSubtitleShowDOWActionPerformed(evt);
			}
		});

		jCheckBoxTuesday.setSelected(true);
		jCheckBoxTuesday.setText("jCheckBox1");

		jLabelSubtitles.setText("Subtitles");

		jCheckBoxWednesday.setSelected(true);
		jCheckBoxWednesday.setText("jCheckBox1");

		jCheckBoxThursday.setSelected(true);
		jCheckBoxThursday.setText("jCheckBox1");

		jCheckBoxFriday.setSelected(true);
		jCheckBoxFriday.setText("jCheckBox1");
		jCheckBoxFriday.setHorizontalAlignment(SwingConstants.LEFT);

		jCheckBoxSaturday.setSelected(true);
		jCheckBoxSaturday.setText("jCheckBox1");
		jCheckBoxSaturday.setHorizontalAlignment(SwingConstants.LEFT);

		jScrollPaneCorridor.setBorder(BorderFactory.createEtchedBorder());
		jScrollPaneCorridor
		.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPaneCorridor
		.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Single selection matters because createDataset reads one selected index to choose the
		// station.
		jListCorridor
		.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListCorridor.setAutoscrolls(false);
		jListCorridor.setCursor(new java.awt.Cursor(
				java.awt.Cursor.DEFAULT_CURSOR));
		jListCorridor.setMinimumSize(new java.awt.Dimension(0, 140));
		jScrollPaneCorridor.setViewportView(jListCorridor);

		jLabelCorridor.setText("corridor stations");

		jLabelHistogramType.setText("hist type");

		// The direction buttons only relabel the update-list button; the train list itself changes
		// when that button is pressed.
		buttonGroupDirection.add(jRadioButtonNormalDirection);
		jRadioButtonNormalDirection.setSelected(true);
		jRadioButtonNormalDirection.setText("norm");
		jRadioButtonNormalDirection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonNormalDirectionActionPerformed(evt);
			}
		});

		buttonGroupDirection.add(jRadioButtonInverseDirection);
		jRadioButtonInverseDirection.setText("inv");
		jRadioButtonInverseDirection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonInverseDirectionActionPerformed(evt);
			}
		});

		jLabelDirection.setText("dir:");

		GroupLayout jPanelOptionsInnerLayout = new GroupLayout(jPanelOptionsInner);
		jPanelOptionsInner.setLayout(jPanelOptionsInnerLayout);
		jPanelOptionsInnerLayout
		.setHorizontalGroup(jPanelOptionsInnerLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelOptionsInnerLayout
						.createSequentialGroup()
						.addGap(8, 8, 8)
						.addGroup(
								jPanelOptionsInnerLayout
								.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addGroup(
												jPanelOptionsInnerLayout
												.createSequentialGroup()
												.addGap(10, 10, 10)
												.addComponent(jLabelDirection)
												.addPreferredGap(
														LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(jRadioButtonNormalDirection)
														.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(jRadioButtonInverseDirection))
														.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
																.addComponent(jButtonRefreshHistogram,GroupLayout.Alignment.LEADING,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
																.addGroup(GroupLayout.Alignment.LEADING,
																		jPanelOptionsInnerLayout.createSequentialGroup()
																		.addGap(2, 2, 2)
																		.addComponent(jScrollPaneCorridor, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)))
																		.addComponent(jLabelWeekDays)
																		.addComponent(jLabelDisplayOptions)
																		.addComponent(jLabelSubtitles)
																		.addComponent(jCheckBoxSubtitleShowDOW,GroupLayout.PREFERRED_SIZE,221,GroupLayout.PREFERRED_SIZE)
																		.addComponent(jCheckBoxSubtitleShowTrains)
																		.addComponent(jCheckBoxSubtitleShowDates)
																		.addComponent(jCheckBoxThursday,GroupLayout.PREFERRED_SIZE,125,GroupLayout.PREFERRED_SIZE)
																		.addComponent(jRadioButtonCumulativeHistogram)
																		.addGroup(jPanelOptionsInnerLayout.createSequentialGroup()
																				.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
																						.addComponent(jCheckBoxWednesday, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																						.addComponent(jCheckBoxMonday, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																						.addComponent(jCheckBoxTuesday,GroupLayout.PREFERRED_SIZE,125,GroupLayout.PREFERRED_SIZE))
																						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																						.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
																								.addComponent(jCheckBoxSaturday, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																								.addComponent(jCheckBoxFriday, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																								.addComponent(jCheckBoxSunday,GroupLayout.PREFERRED_SIZE,125,GroupLayout.PREFERRED_SIZE)))
																								.addGroup(jPanelOptionsInnerLayout.createSequentialGroup()
																										.addComponent(jCheckBoxAverage)
																										.addGap(18, 18, 18)
																										.addComponent(jCheckBoxMedian))
																										.addComponent(jLabelHeadwaysType)
																										.addComponent(jLabelCorridor)
																										.addComponent(jLabelHistogramType)
																										.addComponent(jRadioButtonDepartureVsDeparture)
																										.addComponent(jRadioButtonDepartureVsArrival)
																										.addComponent(jRadioButtonArrivalVsDeparture)
																										.addComponent(jRadioButtonArrivalVsArrival)
																										.addComponent(jRadioButtonAbsoluteHistogram)
																										.addComponent(jRadioButtonPercentageHistogram)
																										.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
																												.addComponent(jButtonExportDistribution, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																												.addComponent(jButtonEsportaDistributionCSV, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
																												.addComponent(jButtonEsportaCSV, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																												.addGroup(jPanelOptionsInnerLayout.createSequentialGroup().addComponent(jLabelStepSize)
																														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jTextStepSize, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
																														))
																														.addContainerGap()));
		jPanelOptionsInnerLayout
		.setVerticalGroup(jPanelOptionsInnerLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanelOptionsInnerLayout
						.createSequentialGroup()
						.addGap(8, 8, 8)
						.addComponent(
								jButtonRefreshHistogram)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanelOptionsInnerLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
														.addComponent(
																jRadioButtonNormalDirection)
																.addComponent(
																		jRadioButtonInverseDirection)
																		.addComponent(
																				jLabelDirection))
																				.addGap(18, 18, 18)
																				.addComponent(
																						jLabelCorridor)
																						.addPreferredGap(
																								LayoutStyle.ComponentPlacement.RELATED)
																								.addComponent(jScrollPaneCorridor)
																								.addGap(18, 18, 18)
																								.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																										.addComponent(jLabelStepSize)
																										.addComponent(jTextStepSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																										.addGap(18, 18, 18)
																										.addComponent(jLabelHeadwaysType)
																										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(jRadioButtonDepartureVsDeparture)
																										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(jRadioButtonDepartureVsArrival)
																										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(jRadioButtonArrivalVsDeparture)
																										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(jRadioButtonArrivalVsArrival)
																										.addGap(18, 18, 18)
																										.addComponent(jLabelWeekDays)
																										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																										.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																												.addComponent(jCheckBoxMonday)
																												.addComponent(jCheckBoxFriday))
																												.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																														.addComponent(jCheckBoxTuesday)
																														.addComponent(jCheckBoxSaturday))
																														.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																																.addComponent(jCheckBoxWednesday)
																																.addComponent(jCheckBoxSunday))
																																.addComponent(jCheckBoxThursday)
																																.addGap(18, 18, 18)
																																.addComponent(jLabelDisplayOptions)
																																.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																																.addGroup(jPanelOptionsInnerLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
																																		.addComponent(jCheckBoxMedian, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																																		.addComponent(jCheckBoxAverage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																																		.addGap(18, 18, 18)
																																		.addComponent(jLabelHistogramType)
																																		.addGap(5, 5, 5)
																																		.addComponent(jRadioButtonAbsoluteHistogram)
																																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(jRadioButtonPercentageHistogram)
																																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(jRadioButtonCumulativeHistogram)
																																		.addGap(18, 18, 18)
																																		.addComponent(jLabelSubtitles)
																																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(jCheckBoxSubtitleShowDOW)
																																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(jCheckBoxSubtitleShowDates)
																																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(jCheckBoxSubtitleShowTrains)
																																		.addGap(18, 18, 18)
																																		.addComponent(jButtonEsportaCSV)
																																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(jButtonEsportaDistributionCSV)
																																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)

																																		.addComponent(jButtonExportDistribution)
																																		.addContainerGap()));

		jScrollPane1.setViewportView(jPanelOptionsInner);

		// Frame layout: the chart and report split on the left, a scrollable options column 290
		// pixels wide on the right, and the threshold and percentage rows underneath.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addGap(8, 8, 8)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(jLabelPercentages, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jLabelHeadwayThresholds, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup()
												.addComponent(jTextPercentages, GroupLayout.PREFERRED_SIZE, 275, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jTextPercentagesResult, GroupLayout.DEFAULT_SIZE, 571, Short.MAX_VALUE))
												.addGroup(layout.createSequentialGroup()
														.addComponent(jTextDelayThresholds, GroupLayout.PREFERRED_SIZE, 275, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jTextHeadwayThresholdsResult)))
																.addGap(8, 8, 8))
																.addGroup(layout.createSequentialGroup()
																		.addComponent(jSplitPane1)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 290, GroupLayout.PREFERRED_SIZE)
																		.addContainerGap())
				);

		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 585, Short.MAX_VALUE)
								.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(jTextHeadwayThresholdsResult, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(jTextDelayThresholds, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabelHeadwayThresholds))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(jTextPercentages, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jTextPercentagesResult, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jLabelPercentages))
												.addGap(8, 8, 8)));

		// pack sizes the frame from these preferred sizes.
		pack();
	}

	/**
	 * Saves preferences and releases the timetable interface obtained for this frame.
	 * valoriSalvati is the same map as the AnalisiHeadway entry, so later windows start from the
	 * values written here, including the frame state that SalvataggiFrame.salva records.
	 */
	private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		// salva tutto
		TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").putAll(valoriSalvati);
		SalvataggiFrame.salva(this, valoriSalvati);
		
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		setVisible(false);
	}//GEN-LAST:event_formWindowClosing

	/**
	 * Replaces the multiple-trains text with the corridor's trains in the selected direction,
	 * discarding manual edits.
	 */
	private void jButtonUpdateTrainsListActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonUpdateTrainsListActionPerformed
		refreshMultipleTrains();
	}// GEN-LAST:event_jButtonUpdateTrainsListActionPerformed

	/**
	 * Empty or unparsable text restores the previous step. step is an int and allowEmpty is false,
	 * so the returned value is never null. The value is saved at once so it survives closing.
	 */
	private void jTextStepSizeFocusLost(FocusEvent evt) {// GEN-FIRST:event_jTextStepSizeFocusLost
		step = getTextIntValueAndUpdateField(jTextStepSize, step, false);
		valoriSalvati.put("Step", step);
	}// GEN-LAST:event_jTextStepSizeFocusLost

	/**
	 * Writes the unrounded headways one value per line, each repeated by its count and sorted
	 * ascending; for {120: 2, 60: 1} the lines after the header are 60, 120, 120. The export
	 * reflects the map from the last createDataset call.
	 */
	private void jButtonEsportaCSVActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonEsportaCSVActionPerformed
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("AnalisiHeadway.finestraEsportaCSV"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter(".csv");
		jfc.setFileFilter(filter);
		// The last directory used by any of the three exports is shared through the Directory key.
		if (TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").get("Directory") != null) {
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").get("Directory"));
		}

		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			// selezionato il file
			String f = jfc.getSelectedFile().getPath();
			// A missing .csv suffix is appended, and the existence check uses the final name.
			if (!f.endsWith(".csv"))
				f += ".csv";
			File file = new File(f);
			if (file.exists()) {
				// file già esistente: chiedi conferma
				int res = TrenoOptionPane
						.showConfirmDialog(
								this,
								testi.getString("AnalisiHeadway.confermaSovrascrivi"),
								testi.getString("AnalisiHeadway.fileEsistente"),
								10);
				// Only the dialog result 11 lets the export go on; any other answer returns
				// without writing.
				if (res != 11) {
					// cancella o No--> non scrivere su file
					return;
				}
			}

			// se arriva qui esegui l'esport CSV
			TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").put("Directory", jfc.getSelectedFile().getParentFile());
			// The directory is remembered before writing, even if the write then fails. Opening
			// the FileOutputStream is the step that can throw here; PrintStream records later
			// write errors instead of throwing them.
			try {
				PrintStream dst = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(f)));

				dst.println(testi.getString("AnalisiHeadway.intestazioneCsv"));
				for (Map.Entry<Integer, Integer> entry : new TreeMap<>(
						headwayNonArrotondati).entrySet()) {
					int delta = entry.getKey();
					int occorrenze = entry.getValue();
					// A count of zero or less writes nothing for that headway.
					for (int i = 0; i < occorrenze; i++) {
						dst.printf("%d\n", delta);
					}
				}

				dst.close();
			} catch (IOException ex) {
				TrenoOptionPane
				.showMessageDialog(
						this,
						testi.getString("AnalisiHeadway.erroreScritturaSuFile"),
						testi.getString("AnalisiHeadway.errore"),
						2);
				return;
			}
			
			TrenoOptionPane.showMessageDialog(
					this,
					testi.getString("AnalisiHeadway.exportCompletato"),
					testi.getString("AnalisiHeadway.completato"),
					3);
		}
	}// GEN-LAST:event_jButtonEsportaCSVActionPerformed

	/**
	 * Writes the distribution as headway;count lines sorted by headway. With step 1 or less the
	 * unrounded counts are written; otherwise they are first rounded into bins of width step.
	 */
	private void jButtonEsportaDistributionCSVActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonEsportaDistributionCSVActionPerformed
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("AnalisiHeadway.finestraEsportaCSV"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter(".csv");
		jfc.setFileFilter(filter);
		if (TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").get("Directory") != null) {
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").get("Directory"));
		}

		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			// selezionato il file
			String f = jfc.getSelectedFile().getPath();
			if (!f.endsWith(".csv"))
				f += ".csv";
			File file = new File(f);
			// Same overwrite confirmation and shared directory handling as the raw CSV export.
			if (file.exists()) {
				// file già esistente: chiedi conferma
				int res = TrenoOptionPane
						.showConfirmDialog(
								this,
								testi.getString("AnalisiHeadway.confermaSovrascrivi"),
								testi.getString("AnalisiHeadway.fileEsistente"),
								10);
				if (res != 11) {
					// cancella o No--> non scrivere su file
					return;
				}
			}

			// se arriva qui esegui l'esport CSV
			TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").put("Directory", jfc.getSelectedFile().getParentFile());
			try {
				PrintStream dst = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(f)));

				dst.println(testi.getString("AnalisiHeadway.intestazioneCsvDistribuzioni"));
				
				TreeMap<Integer, Number> mapDaScrivere;
				// The TreeMap sorts the rows by headway whichever branch supplies the counts.
				if(step <= 1)
					mapDaScrivere = new TreeMap<>(this.headwayNonArrotondati);
				else
					mapDaScrivere = new TreeMap<>(this.headwayHelper.arrotonda(headwayNonArrotondati, step, Integer.MAX_VALUE));
				
				for(Integer delta : mapDaScrivere.keySet()) {
					// Prints the key as a whole number followed by its count, so key 120 with
					// count 7 gives 120;7.
					String secondi = Math.round(delta)+";";
					secondi += mapDaScrivere.get(delta);
					dst.println(secondi);
				}

				dst.close();
			} catch (IOException ex) {
				TrenoOptionPane
				.showMessageDialog(
						this,
						testi.getString("AnalisiHeadway.erroreScritturaSuFile"),
						testi.getString("AnalisiHeadway.errore"),
						2);
				return;
			}
			
			TrenoOptionPane.showMessageDialog(
					this,
					testi.getString("AnalisiHeadway.exportCompletato"),
					testi.getString("AnalisiHeadway.completato"),
					3);
		}
	}// GEN-LAST:event_jButtonEsportaDistributionCSVActionPerformed

	/**
	 * Refuses to calculate when none of the selected trains runs in the chosen direction.
	 * Otherwise it recalculates, then fills the report and the two result fields from
	 * headwayNonArrotondati as it stands after calculateHeadways returns.
	 */
	private void jButtonRefreshHistogramActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonRefreshHistogramActionPerformed
		
		if(!isQualcheTrenoSelezionatoInDirezioneSelezionata()) {
			// warning/errore
			TrenoOptionPane.showMessageDialog(
					this,
					MessageFormat.format(testi.getString("AnalisiHeadway.nessunTrenoInDirezioneSpecificata"),
							jRadioButtonNormalDirection.isSelected() ?
									testi.getString("AnalisiHeadway.direzioneDiretta") : testi.getString("AnalisiHeadway.direzioneInversa")),
							testi.getString("AnalisiHeadway.errore"),
							2);
			return;
		}
		
		calculateHeadways();

		if (headwayNonArrotondati != null) {
			// Statistics, thresholds and percentages all read the unrounded map, so they don't
			// depend on the step or the histogram type.
			jTextReport.setText(headwayHelper.statisticheHeadway(
					headwayNonArrotondati, testi));

			jTextHeadwayThresholdsResult.setText(headwayHelper.calcolaSoglia(
					headwayNonArrotondati, jTextDelayThresholds.getText()));

			jTextPercentagesResult.setText(headwayHelper
					.calcolaPercentualiRitardo(headwayNonArrotondati,
							jTextPercentages.getText()));
		}
	}// GEN-LAST:event_jButtonRefreshHistogramActionPerformed

	/**
	 * Adds the current distribution to an XML distributions file under a name asked from the user,
	 * replacing any distribution with the same name; a new file is created when none exists.
	 * saveSuccess stays false when the chooser or the name prompt is cancelled, so those paths
	 * also end in the error dialog.
	 */
	private void jButtonExportDistributionActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonExportDistributionActionPerformed
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("AnalisiHeadway.finestraEsportaDistribuzione"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter(".xml");
		jfc.setFileFilter(filter);
		if (TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").get("Directory") != null) {
			jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").get("Directory"));
		}

		int response = jfc.showSaveDialog(this);
		boolean saveSuccess = false;

		if (response == JFileChooser.APPROVE_OPTION) {
			// esegui il salvataggio
			String f = jfc.getSelectedFile().getPath();
			// A missing .xml suffix is appended before the existence check.
			if (!f.endsWith(".xml"))
				f += ".xml";

			TrenoMain.defaultData.salvataggi.get("AnalisiHeadway").put("Directory", jfc.getSelectedFile().getParentFile());

			// dammi un nome alla distribuzione
			String nomeDistribuzione = TrenoOptionPane.showInputDialog(
					this,
					testi.getString("AnalisiHeadway.nomeDistribuzione"), "");

			if (nomeDistribuzione != null) {
				InterfacciaDistribuzioni iDist = new InterfacciaDistribuzioni(
						trenoBase);

				// se il file esiste, recuperalo
				if (new File(f).exists()) {
					// An existing file that can't be opened stops the export after the error
					// message.
					if (!iDist.apriFileDistribuzioni(f)) {
						TrenoOptionPane.showMessageDialog(this,
								testi.getString("AnalisiHeadway.erroreScritturaSuFile"),
								testi.getString("AnalisiHeadway.errore"),
								2);
						return;
					}
					// rimuovi la distribuzione se già esistente
					iDist.rimuoviDistribuzione(nomeDistribuzione);
				} else
					iDist.creaFileDistribuzioni();

				Map<Integer, Integer> datiCircolato = new HashMap<>();
				// Counts are copied as they are for step 1 or less; otherwise they are rounded to
				// step and their Number values cut to int by intValue, so 2.7 becomes 2.
				if(step <= 1) {
					for(Map.Entry<Integer, Integer> edi : headwayNonArrotondati.entrySet())
						datiCircolato.put(edi.getKey(), edi.getValue());
				}else {
					// arrotondamento secondo lo step
					Map<Integer, Number> circolato = headwayHelper.arrotonda(headwayNonArrotondati, step, Integer.MAX_VALUE);
					for(Map.Entry<Integer, Number> edi : circolato.entrySet())
						datiCircolato.put(edi.getKey(), edi.getValue().intValue());
				}
				// arrotondamento in secondi
				Map<Integer, Integer> percentualeRitardoArrotondato = UtilitaArrotondamento.arrotonda(datiCircolato, 1);

				// The step is stored with the distribution, and the result of salva decides which
				// final message appears.
				iDist.aggiungiDistribuzione(nomeDistribuzione, percentualeRitardoArrotondato, step);
				saveSuccess = iDist.salva(f);
			}
		}

		if (saveSuccess) {
			TrenoOptionPane.showMessageDialog(this,
					testi.getString("AnalisiHeadway.exportCompletato"),
					testi.getString("AnalisiHeadway.completato"),
					3);
		} else {
			TrenoOptionPane.showMessageDialog(this,
					testi.getString("AnalisiHeadway.erroreScritturaSuFile"),
					testi.getString("AnalisiHeadway.errore"),
					2);

		}
	}// GEN-LAST:event_jButtonExportDistributionActionPerformed

	/**
	 * Sets the single-train wording on the refresh button when that tab's panel becomes visible.
	 */
	private void jPanelSingleTrainComponentShown(ComponentEvent evt) {// GEN-FIRST:event_jPanelSingleTrainComponentShown
		jButtonRefreshHistogram.setText(MessageFormat.format(
				testi.getString("AnalisiHeadway.aggiorna"),
				testi.getString("AnalisiHeadway.aggiornaSingolo")));
	}// GEN-LAST:event_jPanelSingleTrainComponentShown

	/**
	 * Sets the multiple-trains wording here; refreshMultipleTrains instead fills the same pattern
	 * with the train count.
	 */
	private void jPanelMultipleTrainsComponentShown(ComponentEvent evt) {// GEN-FIRST:event_jPanelMultipleTrainsComponentShown
		jButtonRefreshHistogram.setText(MessageFormat.format(testi.getString("AnalisiHeadway.aggiorna"), 
				testi.getString("AnalisiHeadway.aggiornaMultipli")));
	}// GEN-LAST:event_jPanelMultipleTrainsComponentShown

	/**
	 * Both direction handlers read the normal button's state, so either one produces the right
	 * label once the group has switched.
	 */
	private void jRadioButtonNormalDirectionActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jRadioButtonNormalDirectionActionPerformed
		jButtonUpdateTrainsList.setText(MessageFormat
				.format(testi.getString("AnalisiHeadway.treniNodo"),
						jRadioButtonNormalDirection.isSelected() ? testi
								.getString("AnalisiHeadway.direzioneDiretta")
								: testi
										.getString("AnalisiHeadway.direzioneInversa")));
	}// GEN-LAST:event_jRadioButtonNormalDirectionActionPerformed

	private void jRadioButtonInverseDirectionActionPerformed(ActionEvent evt) { //GEN-FIRST:event_jRadioButtonInverseDirectionActionPerformed
		jButtonUpdateTrainsList.setText(MessageFormat
				.format(testi.getString("AnalisiHeadway.treniNodo"),
						jRadioButtonNormalDirection.isSelected() ? testi
								.getString("AnalisiHeadway.direzioneDiretta")
								: testi
										.getString("AnalisiHeadway.direzioneInversa")));
	}// GEN-LAST:event_jRadioButtonInverseDirectionActionPerformed

	/**
	 * The four headway-type handlers record a two-letter code that caricaDati maps back to the
	 * same button when the window next opens.
	 */
	private void jRadioButtonDepartureVsDepartureActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jRadioButtonDepartureVsDepartureActionPerformed
		valoriSalvati.put("HeadwaysType", "DD");
	}// GEN-LAST:event_jRadioButtonDepartureVsDepartureActionPerformed

	private void jRadioButtonDepartureVsArrivalActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jRadioButtonDepartureVsArrivalActionPerformed
		valoriSalvati.put("HeadwaysType", "DA");
	}// GEN-LAST:event_jRadioButtonDepartureVsArrivalActionPerformed

	private void jRadioButtonArrivalVsDepartureActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jRadioButtonArrivalVsDepartureActionPerformed
		valoriSalvati.put("HeadwaysType", "AD");
	}// GEN-LAST:event_jRadioButtonArrivalVsDepartureActionPerformed

	private void jRadioButtonArrivalVsArrivalActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jRadioButtonArrivalVsArrivalActionPerformed
		valoriSalvati.put("HeadwaysType", "AA");
	}// GEN-LAST:event_jRadioButtonArrivalVsArrivalActionPerformed

	/**
	 * The display handlers store booleans or a type name under fixed keys read by caricaDati; the
	 * chart changes only at the next calculation.
	 */
	private void jCheckBoxAverageActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxAverageActionPerformed
		valoriSalvati.put("DisplayAverage", jCheckBoxAverage.isSelected());
	}// GEN-LAST:event_jCheckBoxAverageActionPerformed

	private void jCheckBoxMedianActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxMedianActionPerformed
		valoriSalvati.put("DisplayMedian", jCheckBoxMedian.isSelected());
	}// GEN-LAST:event_jCheckBoxMedianActionPerformed

	private void jRadioButtonAbsoluteHistogramActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jRadioButtonAbsoluteHistogramActionPerformed
		valoriSalvati.put("DisplayType", "Absolute");
	}// GEN-LAST:event_jRadioButtonAbsoluteHistogramActionPerformed

	private void jRadioButtonPercentageHistogramActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jRadioButtonPercentageHistogramActionPerformed
		valoriSalvati.put("DisplayType", "Percentage");
	}// GEN-LAST:event_jRadioButtonPercentageHistogramActionPerformed

	private void jRadioButtonCumulativeHistogramActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jRadioButtonCumulativeHistogramActionPerformed
		valoriSalvati.put("DisplayType", "Cumulative");
	}// GEN-LAST:event_jRadioButtonCumulativeHistogramActionPerformed

	private void jCheckBoxSubtitleShowDOWActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxSubtitleShowDOWActionPerformed
		valoriSalvati.put("DisplayDayOfWeek", jCheckBoxSubtitleShowDOW.isSelected());
	}// GEN-LAST:event_jCheckBoxSubtitleShowDOWActionPerformed

	private void jCheckBoxSubtitleShowDatesActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxSubtitleShowDatesActionPerformed
		valoriSalvati.put("DisplayDates", jCheckBoxSubtitleShowDates.isSelected());
	}// GEN-LAST:event_jCheckBoxSubtitleShowDatesActionPerformed

	private void jCheckBoxSubtitleShowTrainsActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxSubtitleShowTrainsActionPerformed
		valoriSalvati.put("DisplayTrainsList", jCheckBoxSubtitleShowTrains.isSelected());
	}// GEN-LAST:event_jCheckBoxSubtitleShowTrainsActionPerformed

	/**
	 * Fills the station list with the origin locality of each corridor edge in order, then the
	 * destination of the last edge, so N edges give N+1 rows, matching the station count sent to
	 * the calculator. Each row shows the locality description for idTipoCodice. corridorStations
	 * receives the same locality ids in the same order and is appended to, not cleared.
	 */
	private void defineCorridor() {
		
		listModel.clear();
		Iterator<DatiCorridoioArco> iDCA = corridorEdges.iterator();
		// After the loop dca holds the last edge, whose destination closes the list.
		DatiCorridoioArco dca = new DatiCorridoioArco(); // inizializzato per l'uso dopo il ciclo
		while (iDCA.hasNext()) {
			dca = iDCA.next();
			int idLoc = interfacciaOrario.getInfrastruttura().mapArchi().get(
					dca.idArco).idLocalitaProvenienza;
			String riga = interfacciaOrario.getInfrastruttura().mapLocalita()
					.get(idLoc).mappaDescrizioni.get(idTipoCodice);
			listModel.addElement(riga);
			corridorStations.add(idLoc);
		}
		
		// l'ultima non viene letta nel ciclo while precedente
		if(dca != null) {
			int idLoc = interfacciaOrario.getInfrastruttura().mapArchi().get(
					dca.idArco).idLocalitaDestinazione;
			String riga = interfacciaOrario.getInfrastruttura().mapLocalita()
					.get(idLoc).mappaDescrizioni.get(idTipoCodice);
			listModel.addElement(riga);
			corridorStations.add(idLoc);
		}
	}

	/**
	 * Restores options from valoriSalvati, with defaults of step 60, headway type DD, Absolute
	 * histogram, and mean, median and subtitles off. A type string that matches no case leaves the
	 * current buttons unchanged. The casts expect the value types that the handlers above store.
	 */
	private void caricaDati(boolean[] giornate) {
		
		if(this.valoriSalvati == null) return;
		
		// The cast expects Step to be an Integer, as jTextStepSizeFocusLost stores it.
		step = (Integer) this.valoriSalvati.getOrDefault("Step", DEFAULT_STEP);
		jTextStepSize.setText(""+step);
		
		String hType = (String) this.valoriSalvati.getOrDefault("HeadwaysType", "DD");
		switch(hType) {
		case "DD":
			jRadioButtonDepartureVsDeparture.setSelected(true);
			break;
		case "AD":
			jRadioButtonArrivalVsDeparture.setSelected(true);
			break;
		case "DA":
			jRadioButtonDepartureVsArrival.setSelected(true);
			break;
		case "AA":
			jRadioButtonArrivalVsArrival.setSelected(true);
			break;
		}
		jCheckBoxAverage.setSelected((Boolean) this.valoriSalvati.getOrDefault("DisplayAverage", false));
		jCheckBoxMedian.setSelected((Boolean) this.valoriSalvati.getOrDefault("DisplayMedian", false));
		String dType = (String) this.valoriSalvati.getOrDefault("DisplayType", "Absolute");
		switch(dType) {
		case "Absolute":
			jRadioButtonAbsoluteHistogram.setSelected(true);
			break;
		case "Cumulative":
			jRadioButtonCumulativeHistogram.setSelected(true);
			break;
		case "Percentage":
			jRadioButtonPercentageHistogram.setSelected(true);
			break;
		}
		
		jCheckBoxSubtitleShowDOW.setSelected((Boolean) this.valoriSalvati.getOrDefault("DisplayDayOfWeek", false));
		jCheckBoxSubtitleShowDates.setSelected((Boolean) this.valoriSalvati.getOrDefault("DisplayDates", false));
		jCheckBoxSubtitleShowTrains.setSelected((Boolean) this.valoriSalvati.getOrDefault("DisplayTrainsList", false));
		
		// carica anche i giorni della settimana
		if(giornate.length == 7) {
			// da lunedì (0) a domenica (6)
			jCheckBoxMonday.setSelected(giornate[0]);
			jCheckBoxTuesday.setSelected(giornate[1]);
			jCheckBoxWednesday.setSelected(giornate[2]);
			jCheckBoxThursday.setSelected(giornate[3]);
			jCheckBoxFriday.setSelected(giornate[4]);
			jCheckBoxSaturday.setSelected(giornate[5]);
			jCheckBoxSunday.setSelected(giornate[6]);
		}
	}

	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		// Refreshes the planned timetable only when the refresh list reports changed families or
		// changed trains. The direction train sets and the chart are not recomputed here.
		if ((dataRefreshedList.famiglieModificate != null && !dataRefreshedList.famiglieModificate
				.isEmpty())
				|| (dataRefreshedList.treniModificati != null && !dataRefreshedList.treniModificati
				.isEmpty())) {
			pt.refresh();
		}
	}

	/**
	 * Left empty: this window has no save button to update.
	 */
	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * @param edgeId
	 * @return	tutti i treni che insistono sull'arco dato o su archi paralleli.
	 */
	private Set<IDTreno> getTrainsListOnEdgeOrParallel(int edgeId) {
		// Collects the trains that have a time on the given arc or on any arc with the same origin
		// and destination localities, the arc itself included. An unknown edgeId gives an empty
		// set. Each train is tested against each such arc through pt.getOrarioArco, so the cost is
		// the number of parallel arcs times the number of trains.
		Set<IDTreno> tSet = new HashSet<>();
		
		// crea un hashset con tutti gli archi "uguali (paralleli)" a questo che vengono
		// verificati per essere inclusi o meno nella lista
		Set<Integer> setArchiDaControllare = new HashSet<>();
		
		Map<Integer, DatiArco> mapArco = interfacciaOrario.getInfrastruttura().mapArchi();
		DatiArco arcoRif = mapArco.get(edgeId);
		if(arcoRif == null)
			return tSet;
		// Scans the whole arc map for arcs sharing both end localities in the same order, so an
		// arc running the opposite way is not included.
		for(Integer idArco : mapArco.keySet()) {
			DatiArco da = mapArco.get(idArco);
			if(da != null && da.idLocalitaProvenienza == arcoRif.idLocalitaProvenienza && 
					da.idLocalitaDestinazione == arcoRif.idLocalitaDestinazione) {
				setArchiDaControllare.add(idArco);
			}
		}
		
		for(Integer idArco : setArchiDaControllare) {
			for(IDTreno idt : interfacciaOrario.getTreni().getListaIDTreni()) {
				if(pt.getOrarioArco(idt, true, idArco) != null) {
					tSet.add(idt);
				}
			}
		}
		return tSet;
	}
	
	/**
	 * @param idtSet
	 * @return	ritorna la lista numero treni in ordine crescente (lessicografico)
	 */
	private List<String> getTrainNumbersFromIDTreno(Set<IDTreno> idtSet) {
		List<String> tnList = new ArrayList<>();

		for(IDTreno idt : idtSet) {
			tnList.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
		}
		// Sorting is by string, so 10 comes before 9.
		Collections.sort(tnList);
		
		return tnList;
	}
	
	/**
	 * @param list
	 * @return una stringa (ES NON HTML) con elementi separati da , (virgola e spazio). Sono utilizzate in textarea 
	 * (saranno interpretate anche con a capo come separatore visuale) 
	 */
	private String getCommaSeparatedStringFromList(List<String> list) {
		// Joins with a comma and a space, so 101 and 205 give 101, 205; an empty list gives an
		// empty string.
		String commaSep = "";
		for(String elem : list) {
			if(!commaSep.isEmpty())
				commaSep += ", ";
			commaSep += elem;
		}
		
		return commaSep;
	}

	/**
	 * Aggiorna la lista dei treni multipli con i numeri treno che percorrono il corridoio nella direzione selezionata
	 */
	private void refreshMultipleTrains() {
		// The set is filled from the precomputed direction set, sorted into the text area, and its
		// size goes into the refresh button label; for example, 12 trains put 12 into the aggiorna
		// pattern.
		if(multipleTrains == null)
			multipleTrains = new HashSet<>();
		else
			multipleTrains.clear();
		
		if(this.jRadioButtonNormalDirection.isSelected())
			multipleTrains.addAll(this.numeriTrenoDiretti);
		else
			multipleTrains.addAll(this.numeriTrenoInversi);
		
		List<String> tnList = new ArrayList<>(multipleTrains);
		Collections.sort(tnList);
		jTextAreaTrainsList.setText(this.getCommaSeparatedStringFromList(tnList));
		
		jButtonRefreshHistogram.setText(MessageFormat.format(testi.getString("AnalisiHeadway.aggiorna"), multipleTrains.size()));
	}
	
	/**
	 * Utilizzato per precondizione prima di aggiornare i dati.
	 * @return	true se se c'è almeno un treno nella lista treni selezionata in base al bottone di direzione selezionato
	 */
	private boolean isQualcheTrenoSelezionatoInDirezioneSelezionata() {
		
		// Resolves the selected text the same way calculateHeadways does, then returns true at the
		// first train number of the chosen direction whose IDTreno is in the selection. An empty
		// selection or an empty direction set gives false.
		Set<IDTreno> setTreniSelezionati;
		if(jTabbedPaneTrains.getSelectedIndex() == 0)
			setTreniSelezionati = new HashSet<>(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlob(jTextFieldSelectedTrainNumber.getText()));
		else
			setTreniSelezionati = new HashSet<> (interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaTrainsList.getText()));
	
		for(String nt : jRadioButtonNormalDirection.isSelected() ? this.numeriTrenoDiretti : this.numeriTrenoInversi) {
			if(setTreniSelezionati.contains(interfacciaOrario.getTreni().getIDTrenoDaNumero(nt)))
				return true;
		}
		
		return false;
	}

	void erroreCalcoloHeadway() {
		// Callback for a failed calculation. After the message, the flag and the progress dialog
		// are reset as in calcoloHeadwayEffettuato, and the chart keeps its previous data.
		TrenoOptionPane.showMessageDialog(this,
				testi.getString("AnalisiHeadway.erroreCalcoloHeadway"),
				testi.getString("AnalisiHeadway.errore"),
				2);
		calcoloIniziato = false;
		if(dialogCaricamento != null)
			dialogCaricamento.setVisible(false);
	}
	
	@Override
	public void updateTrainsList(String trainsList) {
		// Replaces the multiple-trains text with a list sent by another component; the refresh
		// button label and multipleTrains stay as they were.
		jTextAreaTrainsList.setText(trainsList);
	}

	// GEN-BEGIN:variables
	// Variables declaration - do not modify
	private JButton jButtonEsportaCSV;
	/**
	 * Widget fields created in initComponents; the constructor and the handlers rely on every one
	 * of them being non-null once it has run.
	 */
	private JButton jButtonEsportaDistributionCSV;
	private JButton jButtonExportDistribution;
	private JButton jButtonRefreshHistogram;
	private JButton jButtonUpdateTrainsList;
	private JCheckBox jCheckBoxAverage;
	private JCheckBox jCheckBoxFriday;
	private JCheckBox jCheckBoxMedian;
	private JCheckBox jCheckBoxMonday;
	private JCheckBox jCheckBoxSaturday;
	private JCheckBox jCheckBoxSubtitleShowDOW;
	private JCheckBox jCheckBoxSubtitleShowDates;
	private JCheckBox jCheckBoxSubtitleShowTrains;
	private JCheckBox jCheckBoxSunday;
	private JCheckBox jCheckBoxThursday;
	private JCheckBox jCheckBoxTuesday;
	private JCheckBox jCheckBoxWednesday;
	private JLabel jLabelCorridor;
	private JLabel jLabelDirection;
	private JLabel jLabelDisplayOptions;
	private JLabel jLabelHeadwayThresholds;
	private JLabel jLabelHeadwaysType;
	private JLabel jLabelHistogramType;
	private JLabel jLabelPercentages;
	private JLabel jLabelReport;
	private JLabel jLabelSingleTrainNumber;
	private JLabel jLabelStepSize;
	private JLabel jLabelSubtitles;
	private JLabel jLabelTrainsList;
	private JLabel jLabelWeekDays;
	private JList<String> jListCorridor;
	private JPanel jPanelHistogram;
	private JPanel jPanelMultipleTrains;
	private JPanel jPanelOptionsInner;
	private JPanel jPanelReport;
	private JPanel jPanelSingleTrain;
	private JRadioButton jRadioButtonAbsoluteHistogram;
	private JRadioButton jRadioButtonArrivalVsArrival;
	private JRadioButton jRadioButtonArrivalVsDeparture;
	private JRadioButton jRadioButtonCumulativeHistogram;
	private JRadioButton jRadioButtonDepartureVsArrival;
	private JRadioButton jRadioButtonDepartureVsDeparture;
	private JRadioButton jRadioButtonInverseDirection;
	private JRadioButton jRadioButtonNormalDirection;
	private JRadioButton jRadioButtonPercentageHistogram;

	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPaneCorridor;
	private JScrollPane jScrollPaneMultipleTrainsList;
	private JScrollPane jScrollPaneReport;
	private JSplitPane jSplitPane1;
	private JSplitPane jSplitPaneTrainsReport;
	private JTabbedPane jTabbedPaneTrains;

	private JTextArea jTextAreaTrainsList;
	private JTextField jTextDelayThresholds;
	private JTextField jTextFieldSelectedTrainNumber;
	private JTextField jTextHeadwayThresholdsResult;
	private JTextField jTextPercentages;
	private JTextField jTextPercentagesResult;
	private JTextArea jTextReport;
	private JTextField jTextStepSize;


	private ButtonGroup buttonGroupCompareSingleWith;
	private ButtonGroup buttonGroupCompareWith;
	private ButtonGroup buttonGroupDirection;
	private ButtonGroup buttonGroupHeadwaysType;
	private ButtonGroup buttonGroupHistogramType;
	// GEN-END:variables
}
