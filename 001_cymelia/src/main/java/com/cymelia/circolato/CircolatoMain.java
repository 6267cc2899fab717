/*
 * Builds a Swing window that draws a histogram of train timing deviations, in seconds, at one
 * corridor location or between two of them, and fills threshold, percentile and report text from
 * the same figures. Data comes from an InterfacciaFile when one is passed, otherwise from the
 * scenario database through DBConnector together with the timetable views of InterfacciaOrario.
 * createDataset is the central step: it reads the selected corridor rows, the query type and the
 * train list, collects a per-train DaysCounter, merges the counts into circolatoNonArrotondato,
 * and puts a rounded series into the XYSeriesCollection behind the JFreeChart. The Aggiorna button
 * and each export handler run it before reading circolatoNonArrotondato. Control settings are kept
 * between openings in the trenoBase map stored under the key CircolatoMain.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.DateRenderer;
import com.cymelia.fondamentali.DaysCounter;
import com.cymelia.fondamentali.InterfacciaDistribuzioni;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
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
 * Also serves as TimetableRefreshable for the InterfacciaOrario it gets from the factory with
 * itself as owner, and as TrainsListListener, whose callback replaces the train list text.
 */
public class CircolatoMain extends TrenoFrame implements TimetableRefreshable, TrainsListListener  {	

	/**
	 * Bar view over seriesDataset, created once by the first createDataset call; its bar width is
	 * set again on every run from arrotondamento and the time unit.
	 */
	private IntervalXYDataset dataset;
	/**
	 * Holds the single plotted series; each createDataset run removes all series and adds the new
	 * one, so the chart built once in initComponents updates in place without being rebuilt.
	 */
	private XYSeriesCollection seriesDataset;
	private String titolo;
	/**
	 * Still null during the constructor's first createDataset call, which is why the axis and
	 * tooltip updates there sit in catch blocks and the later chart steps check for null.
	 */
	private JFreeChart jfreechart;
	/**
	 * Histogram bucket width in seconds, 30 until Aggiorna parses jTextArrotondamento; text that
	 * is not a number keeps the previous value.
	 */
	private int arrotondamento;
	/**
	 * Ordered arcs of the corridor; arc i gives list row i its origin location, and the list has
	 * one extra row for the destination of the last arc.
	 */
	private List<DatiCorridoioArco> percorso;
	/**
	 * Number of the train the window was opened for; when null both category radio buttons are
	 * hidden and no category filtering happens.
	 */
	private String numeroTreno;
	/**
	 * Database access used only when no file interface was passed; leggiCircolato sends it one
	 * query per train.
	 */
	private DBConnector con;
	private TrenoBase trenoBase;
	private ResourceBundle testi;
	private InterfacciaFile interfacciaFile;
	/**
	 * True when an InterfacciaFile was passed; selects the file branch in the data, train list and
	 * subtitle paths.
	 */
	private boolean usaFile;
	private DefaultListModel<String> lm;
	/**
	 * Scenario start date: the day-zero reference for selezioneGiornate and for the date range
	 * subtitle.
	 */
	private Date inizioScenario;
	/**
	 * Raw map from deviation in seconds to occurrence count, merged over all trains and days by
	 * the last createDataset run; the exports read it directly rather than the rounded chart
	 * values.
	 */
	Map<Integer,Integer> circolatoNonArrotondato;
	/**
	 * Shared by createDataset, Aggiorna and the exports; media, mediana and
	 * numeroTreniVisualizzati are read from it after its other calls, so they follow the data of
	 * the latest run.
	 */
	private CircolatoHelper circolatoHelper;
	private IDatiTipoCodice tipoCodice;
	/**
	 * Obtained in the constructor with this window as owner and released again in
	 * formWindowClosing.
	 */
	private final InterfacciaOrario interfacciaOrario;
	private final TimeIntervalSource timeIntervalSource;
	/**
	 * Weekday switches, index 0 Monday through 6 Sunday, used for the description label and the
	 * chart subtitle; replaced in the constructor by the array from timeIntervalSource.
	 */
	private boolean[] enabledDays = new boolean[7];
	/**
	 * Model of the data tab; createDataset clears it and adds one row set per train, and a row
	 * sorter orders column 0 by train number.
	 */
	private final HistogramDataTableModel tm;
	
	/**
	 * Needs either a file interface or a working database connection from tb; io is passed only to
	 * the table model when iFile is null, while every query goes through the factory's
	 * interfacciaOrario.
	 */
	public CircolatoMain(TrenoBase tb, IDatiTipoCodice tipoCodice, List<DatiCorridoioArco> percorso,
			String numeroTreno, InterfacciaFile iFile, TimeIntervalSource timeIntervalSource,
			InterfacciaOrario io) {
		
		// Fetched before anything else, because the first createDataset call and the category
		// lookup below both query it.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb,this);
		
		this.tipoCodice = tipoCodice;
		this.timeIntervalSource = timeIntervalSource;
		this.numeroTreno = numeroTreno;
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		trenoBase = tb;		
		Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati("CircolatoMain");
		this.percorso = percorso;
		arrotondamento = 30;
		this.interfacciaFile = iFile;
		usaFile = iFile != null;
		inizioScenario = tb.datiScenario.dataInizio;
		circolatoHelper = new CircolatoHelper();		
		// A missing bundle, or one whose VersioneProgramma text differs from the running program
		// version, ends the whole JVM through System.exit(0).
		try {
			testi = ResourceBundle.getBundle("com.cymelia.circolato.testi",TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		}
		catch (MissingResourceException e) {
			System.exit(0);
		}
		// Runs before initComponents while every Swing field is still null: the null checks inside
		// make it only build the empty seriesDataset and XYBarDataset, which createChart needs
		// when the chart panel is constructed. tm is not yet assigned either, so its guarded calls
		// are skipped.
		createDataset();
		
		// The table model gets the file interface in file mode, otherwise the io interface from
		// the caller rather than the factory one.
		if(iFile != null)
			tm = new HistogramDataTableModel(tb,iFile,testi);
		else
			tm = new HistogramDataTableModel(tb,io,testi);
		
		initComponents();		
		SalvataggiFrame.carica(this,valoriSalvati);
		
		jTextAreaListaTreni.setText("");
		
		// Replaces the placeholder texts set in initComponents; every key must exist in the
		// bundle, since getString throws MissingResourceException for a missing one.
		setTitle(testi.getString("CircolatoMain.titolo"));
		jRadioButtonPartenza.setText(testi.getString("CircolatoMain.partenza"));
		jRadioButtonArrivo.setText(testi.getString("CircolatoMain.arrivo"));
		jRadioButtonSosta.setText(testi.getString("CircolatoMain.sosta"));
		jRadioButtonPercorrenza.setText(testi.getString("CircolatoMain.percorrenza"));
		jRadioButtonSostaAssoluta.setText(testi.getString("CircolatoMain.sostaAssoluta"));
		jRadioButtonPercorrenzaAssoluta.setText(testi.getString("CircolatoMain.percorrenzaAssoluta"));
		jLabelCorridoio.setText(testi.getString("CircolatoMain.corridoio"));
		jButtonAggiorna.setText(testi.getString("CircolatoMain.aggiorna"));
		jButtonTrenoExport.setText(testi.getString("CircolatoMain.esportaCSVTreno"));
		jButtonEsportaCSV.setText(testi.getString("CircolatoMain.esportaCSV"));
		jButtonEsportaDistribuzioneCSV.setText(testi.getString("CircolatoMain.esportaDistribuzioneCSV"));
		jButtonEsportaDistribuzione.setText(testi.getString("CircolatoMain.esportaDistribuzione"));
		jButtonModificaListaTreni.setText(testi.getString("CircolatoMain.tuttiITreni"));
		jButtonModificaListaTreniNodo.setText(testi.getString("CircolatoMain.treniNodo"));
		jLabelSoglieRitardo.setText(testi.getString("CircolatoMain.soglieRitardo") + " [s]");
		jLabelPercentuali.setText(testi.getString("CircolatoMain.percentuali"));
		jTextSoglieRitardoUscita.setText("");
		jTextPercentualiUscita.setText("");
		jCheckDirezioneSu.setText(testi.getString("CircolatoMain.direzioneSu"));
		jCheckDirezioneGiu.setText(testi.getString("CircolatoMain.direzioneGiu"));
		jLabelData.setText(testi.getString("CircolatoMain.data"));
		jLabelOraInizioDurata.setText(testi.getString("CircolatoMain.oraInizioDurata"));
		jLabelHistogram.setText(testi.getString("CircolatoMain.histogram"));
		jLabelTimeUnit.setText(testi.getString("CircolatoMain.timeUnit"));
		jRadioButtonSeconds.setText(testi.getString("CircolatoMain.seconds"));
		jRadioButtonMinutes.setText(testi.getString("CircolatoMain.minutes"));
		jTabbedPaneGraphData.setTitleAt(0,testi.getString("CircolatoMain.titoloGrafico"));
		jTabbedPaneGraphData.setTitleAt(1,testi.getString("CircolatoMain.titoloDati"));
		jLabelUltimoGiorno.setText(testi.getString("CircolatoMain.dataInizioFine"));
		
		// In database mode column 1 of the table holds dates and gets a day/month/year renderer;
		// in file mode it keeps the default renderer.
		if(iFile == null)
	    	jTableData.getColumnModel().getColumn(1).setCellRenderer(new DateRenderer("dd/MM/yyyy"));
		
		// Column 0 is sorted with the train number comparator instead of plain string order, so
		// numbers are ordered by their value rather than character by character.
		TableRowSorter<HistogramDataTableModel> trs = new TableRowSorter<>(tm);
	    trs.setComparator(0, new ComparatoreNumeroTreno<>());
	    jTableData.setRowSorter(trs);
		
		jCheckMedia.setText(testi.getString("CircolatoMain.mostraMedia"));
		jCheckMediana.setText(testi.getString("CircolatoMain.mostraMediana"));
		jLabelArrotondamento.setText(testi.getString("CircolatoMain.arrotondamento"));
		jLabelTaglioCode.setText(testi.getString("CircolatoMain.taglioCode"));
		jRadioButtonNormale.setText(testi.getString("CircolatoMain.normale"));
		jRadioButtonPercentuale.setText(testi.getString("CircolatoMain.percentuale"));
		jRadioButtonCumulativo.setText(testi.getString("CircolatoMain.cumulativo"));
		jLabelTaglioSosteMin.setText(testi.getString("CircolatoMain.taglioArriviMin"));
		jLabelTaglioSosteMax.setText(testi.getString("CircolatoMain.taglioArriviMax"));
		jLabelTrainsList.setText(testi.getString("CircolatoMain.listaTreni"));
		jLabelReport.setText(testi.getString("CircolatoMain.report"));
				
		// The current-category radio shows the category description of the reference train; in
		// file mode each id matching the number glob is visited and the last one's category is the
		// one shown.
		if(numeroTreno == null)
			jRadioButtonCategoriaCorrente.setText(MessageFormat.format(testi.getString("CircolatoMain.categoriaCorrente"),""));
		else {			
			String cat = "";
			if (usaFile) {
				for (IDTreno idT : interfacciaFile.getIDTrenoDaNumeroGlob(numeroTreno)) {
					int categoriaRef = interfacciaFile.getCategoriaTreno(idT);
					IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(categoriaRef);
					cat = dct.getDescrizione(tipoCodice);
				}
			} else {				
				// In database mode a number with no matching train leaves the category text empty.
				IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
				if (idT != null) {
					int categoriaRef = interfacciaOrario.getTreni().getCategoriaTreno(idT);
					IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(categoriaRef);
					cat = dct.getDescrizione(tipoCodice);
				}
			}
			jRadioButtonCategoriaCorrente.setText(MessageFormat.format(testi.getString("CircolatoMain.categoriaCorrente"),cat));
		}
			
		jRadioButtonTutteCategorie.setText(testi.getString("CircolatoMain.tutteCategorie"));
		// The cut fields start disabled; caricaDati below selects a saved query type, whose item
		// listener runs controlloSoste and enables them again.
		jLabelTaglioSosteMin.setEnabled(false);
		jLabelTaglioSosteMax.setEnabled(false);
		jTextTaglioMin.setEnabled(false);
		jTextTaglioMax.setEnabled(false);
		// Must follow initComponents because it writes saved values into the controls.
		caricaDati();
		// The weekday array is read after caricaDati; its description label is hidden in file
		// mode, where the date subtitle shows the file name instead.
		enabledDays = this.timeIntervalSource.getEnabledDays();		
		jLabelDaysDescription.setText(getEnabledDaysDescription());
		jLabelDaysDescription.setVisible(!usaFile);
		
		// Without a reference train the category choice has no meaning, so both radios are hidden.
		if (numeroTreno == null)
			jRadioButtonCategoriaCorrente.setVisible(false);
		
		if (numeroTreno == null)
			jRadioButtonTutteCategorie.setVisible(false);
		
		// compilaCorridoio fills this model with percorso.size()+1 location names, the rows
		// createDataset maps back to arcs.
		lm = new DefaultListModel<>();		
		jListCorridoio.setModel(lm);
		compilaCorridoio();
		
		// These fields are disabled displays of the chosen interval; file mode shows the first and
		// last day as numbers, database mode as formatted dates.
		placeHolderOraInizio.setText(timeIntervalSource.getOraInizio());
		placeHolderDurata.setText(timeIntervalSource.getDurata());
		jTextFieldDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(timeIntervalSource.getData()));
		
		if(usaFile) {
			jTextFieldFirstDay.setText(String.valueOf(timeIntervalSource.getGiornoInizioCircolato()));
			jTextFieldLastDay.setText(String.valueOf(timeIntervalSource.getGiornoFineCircolato()));
		} else {
			jTextFieldFirstDay.setText(new SimpleDateFormat("dd/MM/yyyy").format(timeIntervalSource.getDataInizio()));
			jTextFieldLastDay.setText(new SimpleDateFormat("dd/MM/yyyy").format(timeIntervalSource.getDataFine()));
		}
		
		// Selecting the first row gives createDataset and the station button a selected row from
		// the start.
		jListCorridoio.setSelectedIndex(0);		
		
		trenoBase.aggiungiFinestraAperta(this);
		
		// A larger unit increment makes the wheel scroll the long settings panel faster than the
		// one-pixel default.
		jScrollPane1.getVerticalScrollBar().setUnitIncrement(8);
	}
		  
	/**
	 * Rebuilds the chart data from the current controls. It returns early, leaving the previous
	 * series on screen, when a run-time query finds trains running the segment backwards or when
	 * the train list matches no train.
	 */
	private void createDataset() {		
		// Clears the previous rows so a rerun doesn't add to the last result.
		if(tm != null)
			tm.resetData();
		
		// Train to passage index at the first and at the last selected location; in database mode
		// only trains that reach the first location get an entry in mapPassaggioTreni.
		HashMap<IDTreno,Integer> mapPassaggioTreni = new HashMap<>();
		HashMap<IDTreno,Integer> mapUltimoPassaggioTreni = new HashMap<>();
		// tipoQuery values follow the radio buttons below: 1 departure, 2 arrival, 3 stop, 4 run
		// time, 5 absolute stop, 6 absolute run time; 0 means none is selected and no reader is
		// called.
		int tipoQuery = 0, primaLocalita = 0, ultimaLocalita = 0;
		int giornoInizio = timeIntervalSource.getGiornoInizioCircolato();
		int giornoFine = timeIntervalSource.getGiornoFineCircolato();
		
		// The list has one more row than percorso: a row below percorso.size() is the origin of
		// that arc, row percorso.size() the destination of the last arc. With three arcs and rows
		// 1 to 3 selected, primaLocalita is the origin of arc 1 and ultimaLocalita the destination
		// of arc 2.
		if(jListCorridoio != null) {
			int[] index = jListCorridoio.getSelectedIndices();
			
			// SINGLE_INTERVAL_SELECTION keeps the selection contiguous, so the first and last
			// index bound the segment; a single selected row leaves ultimaLocalita at 0.
			if(index.length>1) {
				if(index[index.length-1] == percorso.size())
					ultimaLocalita = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index[index.length-1]-1).idArco).idLocalitaDestinazione;
				else
					ultimaLocalita = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index[index.length-1]).idArco).idLocalitaProvenienza;
			}
			if(index[0] <= percorso.size()) {
				if(index[0] == percorso.size())
					primaLocalita = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index[0]-1).idArco).idLocalitaDestinazione;
				else
					primaLocalita = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index[0]).idArco).idLocalitaProvenienza;
			}
		}
				
		// During the constructor call the radios don't exist yet and departure is assumed;
		// afterwards the button group allows at most one selected, so the if chain picks that one.
		if(jRadioButtonPartenza == null)
			tipoQuery = 1;
		else {
			if(jRadioButtonPartenza.isSelected())
				tipoQuery = 1;
			if(jRadioButtonArrivo.isSelected())
				tipoQuery = 2;
			if(jRadioButtonSosta.isSelected())
				tipoQuery = 3;
			if(jRadioButtonPercorrenza.isSelected())
				tipoQuery = 4;
			if(jRadioButtonSostaAssoluta.isSelected())
				tipoQuery = 5;
			if(jRadioButtonPercorrenzaAssoluta.isSelected())
				tipoQuery = 6;
		}
		if (jTextAreaListaTreni != null) {
			Collection<IDTreno> globTrains;
			// The text area may hold several numbers or patterns; each matching train is located
			// at the first location, and at the last location only when a range of rows was
			// selected.
			if (!usaFile) {
				globTrains = interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaListaTreni.getText());
				for (IDTreno idTreno : globTrains) {					
					DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno,primaLocalita);
					Integer passaggio = dpl == null ? null : dpl.passaggio;					
					if(passaggio != null) {
						mapPassaggioTreni.put(idTreno,passaggio);
					}
					if (ultimaLocalita > 0){
						final DatiPercorsoLocalita dplLast = interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno, ultimaLocalita);
						if (dplLast != null)
							mapUltimoPassaggioTreni.put(idTreno, dplLast.passaggio);
					}
				}
				
			} else {
				// File mode stores the passage returned for both locations for every train, also
				// when ultimaLocalita is 0.
				globTrains = interfacciaFile.getIDTrenoDaNumeroGlobMultiplo(jTextAreaListaTreni.getText());
				for (IDTreno idTreno : globTrains) {					
					int passaggio = interfacciaFile.leggiPassaggio(idTreno,primaLocalita,1);
					mapPassaggioTreni.put(idTreno,passaggio);
					int ultimoPassaggio = interfacciaFile.leggiPassaggio(idTreno,ultimaLocalita,1);
					mapUltimoPassaggioTreni.put(idTreno,ultimoPassaggio);
				}
			}	
			
			// For the two run-time queries a train whose last passage index is below its first
			// runs the segment the other way; any such train stops the whole run with a warning
			// and no data is read.
			if(tipoQuery==6 || tipoQuery==4){
				final Set<IDTreno> unwantedTrains = mapPassaggioTreni.entrySet().stream()
						.filter(e -> mapUltimoPassaggioTreni.get(e.getKey())!=null)
						.filter(e -> mapUltimoPassaggioTreni.get(e.getKey()) < e.getValue())
						.map(e -> e.getKey())
						.collect(Collectors.toSet());
				
				if(!unwantedTrains.isEmpty()){
				// The dialog text lists at most ten numbers and then ', ...'; a second text
				// carrying every number is passed along with it. Twelve reversed trains show ten
				// numbers followed by the ellipsis.
				String messageTrains = unwantedTrains.stream()
				.map((t)-> getNumeroTreno(t,usaFile))
				.limit(10)
				.collect(Collectors.joining(", "));
				messageTrains += unwantedTrains.size()>10? ", ...":"";
				
				String clipboardTrains = unwantedTrains.stream()
				.map((t)-> getNumeroTreno(t,usaFile))
				.collect(Collectors.joining(", "));
				
				TrenoOptionPane.showMessageDialog(this, 
						MessageFormat.format(testi.getString("CircolatoMain.trenoInversoTrovato"),messageTrains),
						MessageFormat.format(testi.getString("CircolatoMain.trenoInversoTrovato"),clipboardTrains)
						, "", JOptionPane.WARNING_MESSAGE );
				return;
				}				
			}
			
			// Tested after the reversed-train check; an empty match set warns and keeps the
			// previous chart.
			if (globTrains.isEmpty()) {
				TrenoOptionPane.showMessageDialog(this,testi.getString("CircolatoMain.listaTreniVuota"),"",JOptionPane.WARNING_MESSAGE);		
	            return;
	        }
		}
		
		// Created only once so the chart built in initComponents keeps pointing at the same
		// collection; the starting width of 1/3 is replaced at the end of every run.
		if(dataset == null) {
			seriesDataset = new XYSeriesCollection();		
			dataset = new XYBarDataset(seriesDataset,1.0/3.0);			    	
		}
		XYSeries serie = new XYSeries(testi.getString("CircolatoMain.didascalia"));		
		circolatoNonArrotondato = new HashMap<>();
		// The defaults mean no cut: taglioCode and taglioTop at Integer.MAX_VALUE, taglioBottom at
		// Integer.MIN_VALUE, so every deviation lies strictly between the two bounds.
		int taglioCode = Integer.MAX_VALUE,taglioTop=Integer.MAX_VALUE,taglioBottom=Integer.MIN_VALUE;
		
		// The outer catch absorbs the NullPointerException of the constructor call, when the text
		// fields and radios are still null.
		try {
			try {
				// In minutes mode each cut is multiplied by 60, so 5 typed means 300 s; empty or
				// non-numeric text leaves the default in place.
				taglioCode = Integer.parseInt(jTextTaglioCode.getText());		    
				if(jRadioButtonMinutes.isSelected())taglioCode *= 60;
		    }
		    catch(NumberFormatException e) {}
			
		    try {
		    	// The text of jTextTaglioMin becomes the upper bound taglioTop and the text of
		    	// jTextTaglioMax the lower bound taglioBottom.
		    	taglioTop = Integer.parseInt(jTextTaglioMin.getText());
		    	if(jRadioButtonMinutes.isSelected())taglioTop *= 60;
		    }
		    
		    catch(NumberFormatException e) {}
		    
		    try {
		    	taglioBottom = Integer.parseInt(jTextTaglioMax.getText());
		    	if(jRadioButtonMinutes.isSelected())taglioBottom *= 60;
		    }
		    
		    catch(NumberFormatException e) {}		
		}catch(NullPointerException e) {}
		
		if(usaFile) {
			if(interfacciaFile != null) {
				// Each query type maps to one file reader returning a DaysCounter per train for
				// the day range; types 4 and 6 also take the last passages and receive the two
				// cuts in the order bottom, top.
				Map<IDTreno,DaysCounter> mapPerTrenoGiornata = new HashMap<>();		    
				
				switch (tipoQuery) {
				case 1:
					mapPerTrenoGiornata = interfacciaFile.leggiCircolatoPerGiornata(mapPassaggioTreni, false,
							giornoInizio, giornoFine,taglioTop,taglioBottom);
					break;
				case 2:
					mapPerTrenoGiornata = interfacciaFile.leggiCircolatoPerGiornata(mapPassaggioTreni, true,
							giornoInizio, giornoFine,taglioTop,taglioBottom);
					break;
				case 3:
					mapPerTrenoGiornata = interfacciaFile.leggiSostePerGiornata(mapPassaggioTreni, giornoInizio,
							giornoFine,taglioTop,taglioBottom);
					break;
				case 4:
					mapPerTrenoGiornata = interfacciaFile.leggiPercorrenzaPerGiornata(mapPassaggioTreni,
							mapUltimoPassaggioTreni, giornoInizio, giornoFine,taglioBottom,taglioTop);		    		
					break;
			    case 5:
			    	mapPerTrenoGiornata = interfacciaFile.leggiSosteAssolutePerGiornata(mapPassaggioTreni,
							giornoInizio, giornoFine,taglioTop,taglioBottom);
			    	break;
			    case 6:
			    	mapPerTrenoGiornata = interfacciaFile.leggiPercorrenzaAssolutaPerGiornata(mapPassaggioTreni,
							mapUltimoPassaggioTreni, giornoInizio, giornoFine,taglioBottom,taglioTop);	
			    	break;
			    default:		 
			    	break;
				}
				
				// A TreeMap keeps deviations ascending, so in file mode the raw exports list them
				// in order.
				circolatoNonArrotondato = new TreeMap<>();
				// Counts for equal deviations add up across trains: {60:2} from one train and
				// {60:3, 120:1} from another give {60:5, 120:1}.
				for(Map.Entry<IDTreno,DaysCounter> entry : mapPerTrenoGiornata.entrySet()) {
					if(tm != null) 
						tm.addData(entry.getKey(), entry.getValue());
					
					for(Map.Entry<Integer, Integer> trainEntry : entry.getValue().getOccurrencesMap().entrySet())
						if(!circolatoNonArrotondato.containsKey(trainEntry.getKey()))
							circolatoNonArrotondato.put(trainEntry.getKey(), trainEntry.getValue());
						else
							circolatoNonArrotondato.put(trainEntry.getKey(),
									circolatoNonArrotondato.getOrDefault(trainEntry.getKey(),0)  + trainEntry.getValue());		    
				}
				
				// The table is refreshed once after every train's rows have been added.
				if(tm != null)
					tm.refresh();
			}
		}
		else if (con != null) {
			// Database mode first turns the enabled weekdays into one flag per day from
			// giornoInizio to giornoFine, then reads every train through leggiCircolato.
			boolean[] giornateOK = selezioneGiornate(giornoInizio, giornoFine);
			if (giornateOK != null)
				circolatoNonArrotondato = leggiCircolato(mapPassaggioTreni, mapUltimoPassaggioTreni, tipoQuery,
					giornoInizio, giornoFine, giornateOK, taglioTop, taglioBottom);
		}

		// Bucketing to arrotondamento seconds and the tail cut taglioCode are handled by
		// circolatoHelper; the returned values may be Integer or Double, which the plotting loop
		// below handles separately.
		Map<Integer, Number> circolato = circolatoHelper.arrotonda(circolatoNonArrotondato, arrotondamento,
				taglioCode);

		// The cumulative and percent views transform the rounded map and relabel the range axis
		// and tooltip; the catch covers the constructor call, when jfreechart is still null.
		if (jRadioButtonCumulativo != null && jRadioButtonCumulativo.isSelected()) {
			circolato = circolatoHelper.cumulativo(circolato, arrotondamento);
			try {
				((XYPlot) jfreechart.getPlot()).getRangeAxis().setLabel(testi.getString("CircolatoMain.cumulativaTreni"));
				XYPlot xyplot = jfreechart.getXYPlot();
				XYItemRenderer xyitemrenderer = xyplot.getRenderer();
				// Tooltips use a bundle pattern filled by StandardXYToolTipGenerator with series
				// name, x and y; y is printed with no decimals through the '0' format, and minutes
				// mode takes a separate pattern.
				String barComment = testi.getString("CircolatoMain.commentoBarra2");
				if (jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected())
					barComment = testi.getString("CircolatoMain.commentoMinutiBarra2");
				StandardXYToolTipGenerator standardxytooltipgenerator = new StandardXYToolTipGenerator(barComment,
						new DecimalFormat(), new DecimalFormat("0"));
				xyitemrenderer.setBaseToolTipGenerator(standardxytooltipgenerator);
			} catch (Exception e) {
			}
		}

		else if (jRadioButtonPercentuale != null && jRadioButtonPercentuale.isSelected()) {
			// Percent view: the rounded counts are turned into shares by circolatoHelper and the
			// range label and tooltip switch to their percent texts.
			circolato = circolatoHelper.percentuale(circolato);
			try {
				((XYPlot) jfreechart.getPlot()).getRangeAxis().setLabel(testi.getString("CircolatoMain.percentualeTreni"));
				XYPlot xyplot = jfreechart.getXYPlot();
				XYItemRenderer xyitemrenderer = xyplot.getRenderer();
				String barComment = testi.getString("CircolatoMain.commentoBarra3");
				if (jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected())
					barComment = testi.getString("CircolatoMain.commentoMinutiBarra3");
				StandardXYToolTipGenerator standardxytooltipgenerator = new StandardXYToolTipGenerator(barComment,
						new DecimalFormat(), new DecimalFormat("0"));
				xyitemrenderer.setBaseToolTipGenerator(standardxytooltipgenerator);
			} catch (Exception e) {
			}
		}

		else {
			// The plain count view sets its own labels each time, so switching back from
			// cumulative or percent restores them.
			try {
				((XYPlot) jfreechart.getPlot()).getRangeAxis().setLabel(testi.getString("CircolatoMain.treni"));
				XYPlot xyplot = jfreechart.getXYPlot();
				XYItemRenderer xyitemrenderer = xyplot.getRenderer();
				String barComment = testi.getString("CircolatoMain.commentoBarra1");
				if (jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected())
					barComment = testi.getString("CircolatoMain.commentoMinutiBarra1");
				StandardXYToolTipGenerator standardxytooltipgenerator = new StandardXYToolTipGenerator(barComment,
						new DecimalFormat(), new DecimalFormat("0"));
				xyitemrenderer.setBaseToolTipGenerator(standardxytooltipgenerator);
			} catch (Exception e) {
			}
		}

		// Only buckets below taglioCode are plotted; x is divided by 60 in minutes mode, so 90 s
		// is plotted at 1.5.
		for (Integer ritardo : circolato.keySet()) {
			if (ritardo < taglioCode) {
				Number quanti = circolato.get(ritardo);
				if (quanti instanceof Integer)					
					serie.add((double) ritardo /(jRadioButtonMinutes.isSelected() ? 60: 1), quanti.intValue());
				if (quanti instanceof Double)					
					serie.add((double) ritardo /(jRadioButtonMinutes.isSelected() ? 60: 1), quanti.doubleValue());
			}
		}
		
		// Swaps the single series in the shared collection; the chart listens to the collection
		// and redraws.
		seriesDataset.removeAllSeries();
		seriesDataset.addSeries(serie);
		// The title names the first selected row, and the two run-time titles also name the last
		// selected row; with no query type selected titolo keeps its previous value.
		if (jListCorridoio != null) {

			if (tipoQuery == 1)
				titolo = MessageFormat.format(testi.getString("CircolatoMain.distribuzioneRitardiPartenza"), jListCorridoio.getSelectedValue());
			if (tipoQuery == 2)
				titolo = MessageFormat.format(testi.getString("CircolatoMain.distribuzioneRitardiArrivo"), jListCorridoio.getSelectedValue());
			if (tipoQuery == 3)
				titolo = MessageFormat.format(testi.getString("CircolatoMain.distribuzioneRitardiSosta"), jListCorridoio.getSelectedValue());
			if (tipoQuery == 4)
				titolo = MessageFormat.format(testi.getString("CircolatoMain.distribuzioneRitardiPercorrenza"), jListCorridoio.getSelectedValue(), jListCorridoio.getSelectedValuesList().get(jListCorridoio.getSelectedIndices().length - 1));
			if (tipoQuery == 5)
				titolo = MessageFormat.format(testi.getString("CircolatoMain.distribuzioneRitardiSostaAssoluta"), jListCorridoio.getSelectedValue());
			if (tipoQuery == 6)
				titolo = MessageFormat.format(testi.getString("CircolatoMain.distribuzioneRitardiPercorrenzaAssoluta"), jListCorridoio.getSelectedValue(), jListCorridoio.getSelectedValuesList().get(jListCorridoio.getSelectedIndices().length - 1));

		}

		// Subtitles are cleared and rebuilt from the three checkboxes on every run, added in the
		// order weekdays, dates or file name, train list.
		if (jfreechart != null) {
			jfreechart.setTitle(titolo);
			jfreechart.clearSubtitles();
			
			if(jCheckBoxSubtitleShowDOW.isSelected())
				jfreechart.addSubtitle(new TextTitle(getEnabledDaysDescription(),new Font("Tahoma",Font.PLAIN,12),
						Color.GRAY,RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
			
			if(jCheckBoxSubtitleShowDates.isSelected()) {
				if(usaFile) { 
					jfreechart.addSubtitle(new TextTitle("File: " + interfacciaFile.getFileName(),new Font("Tahoma",Font.PLAIN,12),
							Color.GRAY,RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
				} else {
					// Scenario day numbers become calendar dates counted from inizioScenario,
					// shown as the first and last date joined by ' - '.
					StringBuilder sb = new StringBuilder();
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");		
					sb.append(sdf.format(CalcoliDate.dataDaGiornata(inizioScenario,giornoInizio)));
					sb.append(" - ");
					sb.append(sdf.format(CalcoliDate.dataDaGiornata(inizioScenario,giornoFine)));			
					jfreechart.addSubtitle(new TextTitle(sb.toString(),new Font("Tahoma",Font.PLAIN,12),
							Color.GRAY,RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
					}
			}
			
			if(jCheckBoxSubtitleShowTrains.isSelected()) {
				// Newlines in the list become commas so the subtitle stays on one line.
				String listaTreni = jTextAreaListaTreni.getText();
				listaTreni = listaTreni.replaceAll("\n", ",");
				
				jfreechart.addSubtitle(new TextTitle("Train(s): " + listaTreni,new Font("Tahoma",Font.PLAIN,10),
						Color.GRAY,RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS));
			}
		}
		
		// The dataset width is twice the bucket: 30 s gives 60 in seconds mode and 30/60*2 = 1.0
		// in minutes mode. The renderer margin of 0.5 set in createChart trims each bar to half
		// that, so a drawn bar spans one bucket.
		if(jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected())
			((XYBarDataset) dataset).setBarWidth(arrotondamento/60. * 2.0);
		else
			((XYBarDataset) dataset).setBarWidth(arrotondamento/0.5);

		/*
		 * in base alle impostazioni prendere media e mediana
		 */
		if (jfreechart != null) {
			// Domain markers are cleared and rebuilt every run: a black line at zero, then a red
			// mean line and a green median line when their boxes are checked.
			XYPlot xyplot = jfreechart.getXYPlot();
			xyplot.clearDomainMarkers();
			Marker zero = new ValueMarker(0);
			zero.setPaint(Color.BLACK);
			zero.setLabel("");
			zero.setLabelFont(new Font("Tahoma", Font.PLAIN, 14));
			zero.setLabelTextAnchor(TextAnchor.TOP_CENTER);
			zero.setStroke(new BasicStroke(1.5f));
			xyplot.addDomainMarker(zero);

			if (jCheckMedia.isSelected()) {
				// media() and mediana() take no arguments and are read after arrotonda ran on this
				// run's data. In minutes mode the int division truncates, so a 150 s mean is drawn
				// at 2.
				int media = circolatoHelper.media();
				if (jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected())
					media /= 60;
				Marker media1 = new ValueMarker(media);
				media1.setPaint(Color.RED);
				media1.setLabel("");
				media1.setLabelFont(new Font("Tahoma", Font.PLAIN, 14));
				media1.setLabelTextAnchor(TextAnchor.TOP_CENTER);
				media1.setStroke(new BasicStroke(2.5f));
				xyplot.addDomainMarker(media1);

			}
			if (jCheckMediana.isSelected()) {
				int mediana = circolatoHelper.mediana();
				if (jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected())
					mediana /= 60;
				Marker mediana1 = new ValueMarker(mediana);
				mediana1.setPaint(Color.green);
				mediana1.setLabel("");
				mediana1.setLabelFont(new Font("Tahoma", Font.PLAIN, 14));
				mediana1.setLabelTextAnchor(TextAnchor.TOP_CENTER);
				mediana1.setStroke(new BasicStroke(2.5f));
				xyplot.addDomainMarker(mediana1);
			}
			// The domain label follows the unit selected now, since the chart was created with the
			// unit of the moment it was built.
			xyplot.getDomainAxis().setLabel(jRadioButtonMinutes.isSelected() ? testi.getString("CircolatoMain.minuti") : testi.getString("CircolatoMain.secondi"));
		}
	
	}
	/**
	 * Looks up the displayed number in whichever source the window uses; used only for the
	 * reversed-train warning.
	 */
	private String getNumeroTreno(IDTreno t,boolean usaFile) {
		if(usaFile)
			return interfacciaFile.getNumeroTreno(t);
		
		return interfacciaOrario.getTreni().getNumeroTreno(t);
	}
	/**
	 * Index 0 is Monday and 6 Sunday; each enabled day appends ' | XXX' and the first two
	 * characters are dropped, so Monday and Wednesday give ' MON | WED' with one leading space. No
	 * enabled day gives an empty string.
	 */
	public String getEnabledDaysDescription() {
		StringBuilder sb = new StringBuilder();
		if(enabledDays[0])sb.append(" | MON");
		if(enabledDays[1])sb.append(" | TUE");
		if(enabledDays[2])sb.append(" | WED");
		if(enabledDays[3])sb.append(" | THR");
		if(enabledDays[4])sb.append(" | FRI");
		if(enabledDays[5])sb.append(" | SAT");
		if(enabledDays[6])sb.append(" | SUN");
		
		if(sb.length()>1)
			return sb.substring(2);
		return "";
	}
	
	/**
	 * Builds the chart once, bound to the dataset from the first createDataset call. It reads
	 * jRadioButtonMinutes, so initComponents must create that button before the chart panel. The
	 * three false flags switch off legend, tooltips and URLs at creation; the tooltip generator is
	 * attached by hand right after.
	 */
	private JFreeChart createChart(IntervalXYDataset intervalxydataset)
    {
        jfreechart = ChartFactory.createXYBarChart(titolo,jRadioButtonMinutes.isSelected() ? testi
				.getString("CircolatoMain.minuti") : testi.getString("CircolatoMain.secondi"),false,
				testi.getString("CircolatoMain.treni"),intervalxydataset,PlotOrientation.VERTICAL,
				false,false,false);
        // The title is still null here, because the first createDataset run had no corridor list
        // to name; later runs set it.
        jfreechart.setBackgroundPaint(Color.white);
        XYPlot xyplot = jfreechart.getXYPlot();
        XYItemRenderer xyitemrenderer = xyplot.getRenderer();
        String barComment = testi.getString("CircolatoMain.commentoBarra1");
        if(jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected())
        	barComment = testi.getString("CircolatoMain.commentoMinutiBarra1");
        StandardXYToolTipGenerator standardxytooltipgenerator = new StandardXYToolTipGenerator(barComment,
        		new DecimalFormat(),new DecimalFormat("0"));
        		
        xyitemrenderer.setBaseToolTipGenerator(standardxytooltipgenerator);
        XYBarRenderer renderer = (XYBarRenderer)xyplot.getRenderer(); 
        // A margin of 0.5 trims each bar to half its dataset width; createDataset doubles the
        // width to make up for it.
        renderer.setMargin(0.5);
        xyplot.setBackgroundPaint(Color.white);        
        xyplot.setRangeGridlinePaint(Color.lightGray);
        // Integer tick units on the range axis keep the count axis from showing fractional ticks.
        xyplot.getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        renderer.setDrawBarOutline(false);
        renderer.setBarPainter(new StandardXYBarPainter());
        return jfreechart;
    }
  
	/**
	 * Creates and lays out every control with GroupLayout; the texts set here are placeholders
	 * that the constructor replaces with localized ones. The listeners only forward to the handler
	 * methods further down.
	 */
	private void initComponents() {
		buttonTipoStatistica = new ButtonGroup();
		buttonGroupCategorie = new ButtonGroup();
		buttonGroupTipoGrafico = new ButtonGroup();
		buttonGroupTimeUnit = new ButtonGroup();
		jScrollPane2 = new JScrollPane();
		jTextReport = new JTextArea();
		jScrollPane3 = new JScrollPane();
		jListCorridoio = new JList<>();
		jLabelCorridoio = new JLabel();
		jLabelSoglieRitardo = new JLabel();
		jLabelPercentuali = new JLabel();
		jTextSoglieRitardoIngresso = new JTextField();
		jTextSoglieRitardoUscita = new JTextField();
		jTextPercentualiIngresso = new JTextField();
		jTextPercentualiUscita = new JTextField();
		jScrollPane1 = new JScrollPane();
		jPanel1 = new JPanel();
		jLabelArrotondamento = new JLabel();
		jTextArrotondamento = new JTextField();
		jTextTaglioCode = new JTextField();
		jSeparator1 = new JSeparator();
		jRadioButtonPercorrenza = new JRadioButton();
		jRadioButtonSosta = new JRadioButton();
		jSeparator2 = new JSeparator();
		jRadioButtonNormale = new JRadioButton();
		jRadioButtonPercentuale = new JRadioButton();
		jRadioButtonCumulativo = new JRadioButton();
		jCheckMedia = new JCheckBox();
		jCheckMediana = new JCheckBox();
		jLabelTaglioSosteMin = new JLabel();
		jTextTaglioMin = new JTextField();
		jTextTaglioMax = new JTextField();
		jLabelTaglioCode = new JLabel();
		jRadioButtonPartenza = new JRadioButton();
		jRadioButtonArrivo = new JRadioButton();
		jLabelTaglioSosteMax = new JLabel();
		jRadioButtonSostaAssoluta = new JRadioButton();
		jRadioButtonPercorrenzaAssoluta = new JRadioButton();
		jPanel2 = new JPanel();
		jLabel1 = new JLabel();
		jCheckBoxSubtitleShowDOW = new JCheckBox();
		jCheckBoxSubtitleShowTrains = new JCheckBox();
		jCheckBoxSubtitleShowDates = new JCheckBox();
		jPanel3 = new JPanel();
		jLabelData = new javax.swing.JLabel();
		jLabelOraInizioDurata = new javax.swing.JLabel();
		placeHolderOraInizio = new javax.swing.JTextField();
		placeHolderDurata = new javax.swing.JTextField();
		jLabelHistogram = new JLabel();
		jLabelTimeUnit = new JLabel();
		jRadioButtonSeconds = new JRadioButton();
		jRadioButtonMinutes = new JRadioButton();
		jLabelUltimoGiorno = new javax.swing.JLabel();
		jLabelDaysDescription = new javax.swing.JLabel();
		jTextFieldFirstDay = new javax.swing.JTextField();
		jTextFieldLastDay = new javax.swing.JTextField();
		jTextFieldDate = new javax.swing.JTextField();
		jScrollPane4 = new javax.swing.JScrollPane();
		jTextAreaListaTreni = new JTextArea();
		jLabelReport = new JLabel();
		jLabelTrainsList = new JLabel();
		jPanel4 = new javax.swing.JPanel();
		jCheckDirezioneGiu = new javax.swing.JCheckBox();
		jCheckDirezioneSu = new javax.swing.JCheckBox();
		jButtonModificaListaTreni = new javax.swing.JButton();
		jButtonModificaListaTreniNodo = new javax.swing.JButton();
		jRadioButtonCategoriaCorrente = new javax.swing.JRadioButton();
		jRadioButtonTutteCategorie = new javax.swing.JRadioButton();
		jTabbedPaneGraphData = new javax.swing.JTabbedPane();
		// createChart runs here, with dataset already built by the first createDataset call and
		// jRadioButtonMinutes already created above.
		jPanelGrafico = new ChartPanel(createChart(dataset));
		jPanelDati = new javax.swing.JPanel();
		jScrollPane5 = new javax.swing.JScrollPane();
		jTableData = new javax.swing.JTable();
		jPanel5 = new javax.swing.JPanel();
		jButtonTrenoExport = new JButton();
		jButtonEsportaCSV = new javax.swing.JButton();
		jButtonEsportaDistribuzioneCSV = new javax.swing.JButton();
		jButtonEsportaDistribuzione = new javax.swing.JButton();
		jButtonAggiorna = new javax.swing.JButton();
		// Disposal follows the windowClosing listener, which first saves settings and releases the
		// timetable interface.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});
		jScrollPane2.setBorder(BorderFactory.createEtchedBorder());
		jTextReport.setEditable(false);
		jTextReport.setColumns(20);
		jTextReport.setFont(new java.awt.Font("Tahoma",Font.PLAIN,11));
		jTextReport.setRows(5);
		jScrollPane2.setViewportView(jTextReport);
		jScrollPane3.setBorder(BorderFactory.createEtchedBorder());
		// Contiguous selection is what lets createDataset take the first and last selected index
		// as the bounds of a segment.
		jListCorridoio.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		jScrollPane3.setViewportView(jListCorridoio);
		jLabelCorridoio.setText("jLabel1");
		jLabelSoglieRitardo.setText("jLabel1");
		jLabelPercentuali.setText("jLabel2");
		// These starting thresholds are replaced in caricaDati by the saved text or its own
		// default list.
		jTextSoglieRitardoIngresso.setText("1,3,5,15,30");
		// Typing clears lastThreshHold, so the next unit switch converts the typed values instead
		// of restoring older text.
		jTextSoglieRitardoIngresso.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent evt) {
				jTextSoglieRitardoIngressoKeyTyped(evt);
			}
		});
		jTextSoglieRitardoUscita.setEditable(false);
		jTextSoglieRitardoUscita.setText("jTextField1");
		jTextPercentualiIngresso.setText("5,25,50,85,95");
		jTextPercentualiUscita.setEditable(false);
		jTextPercentualiUscita.setText("jTextField1");
		jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
		jScrollPane1.setHorizontalScrollBar(null);
		jPanel1.setMaximumSize(new java.awt.Dimension(0,0));
		jPanel1.setPreferredSize(new java.awt.Dimension(200,600));
		jPanel1.setRequestFocusEnabled(false);
		jLabelArrotondamento.setText("jLabel1");
		jTextArrotondamento.setText("30");
		// All six query radios share buttonTipoStatistica; each item listener relabels and enables
		// the cut fields through controlloSoste.
		buttonTipoStatistica.add(jRadioButtonPercorrenza);
		jRadioButtonPercorrenza.setText("run");
		jRadioButtonPercorrenza.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jRadioButtonPercorrenzaItemStateChanged(evt);
			}
		});
		buttonTipoStatistica.add(jRadioButtonSosta);
		jRadioButtonSosta.setText("stp");
		jRadioButtonSosta.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jRadioButtonSostaItemStateChanged(evt);
			}
		});
		// Normal, percent and cumulative are exclusive chart views, normal being the starting
		// choice.
		buttonGroupTipoGrafico.add(jRadioButtonNormale);
		jRadioButtonNormale.setSelected(true);
		jRadioButtonNormale.setText("jRadioButton1");
		buttonGroupTipoGrafico.add(jRadioButtonPercentuale);
		jRadioButtonPercentuale.setText("jRadioButton2");
		buttonGroupTipoGrafico.add(jRadioButtonCumulativo);
		jRadioButtonCumulativo.setText("jRadioButton3");
		jCheckMedia.setForeground(new java.awt.Color(255,0,0));
		jCheckMedia.setText("jCheckBox1");
		jCheckMediana.setForeground(new java.awt.Color(0,204,0));
		jCheckMediana.setText("jCheckBox1");
		jLabelTaglioSosteMin.setText("del min");
		jLabelTaglioCode.setText("Taglio code:");
		buttonTipoStatistica.add(jRadioButtonPartenza);
		jRadioButtonPartenza.setText("dep");
		jRadioButtonPartenza.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jRadioButtonPartenzaItemStateChanged(evt);
			}
		});
		buttonTipoStatistica.add(jRadioButtonArrivo);
		jRadioButtonArrivo.setText("arr");
		jRadioButtonArrivo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jRadioButtonArrivoItemStateChanged(evt);
			}
		});
		jLabelTaglioSosteMax.setText("del max");
		buttonTipoStatistica.add(jRadioButtonSostaAssoluta);
		jRadioButtonSostaAssoluta.setText("tot stp");
		jRadioButtonSostaAssoluta.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jRadioButtonSostaAssolutaItemStateChanged(evt);
			}
		});
		buttonTipoStatistica.add(jRadioButtonPercorrenzaAssoluta);
		jRadioButtonPercorrenzaAssoluta.setText("tot run");
		jRadioButtonPercorrenzaAssoluta.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				jRadioButtonPercorrenzaAssolutaItemStateChanged(evt);
			}
		});
		jLabel1.setText("Subtitles");
		// The three subtitle boxes start checked, so a new window shows weekdays, dates and trains
		// on the chart.
		jCheckBoxSubtitleShowDOW.setSelected(true);
		jCheckBoxSubtitleShowDOW.setText("Days of week");
		jCheckBoxSubtitleShowTrains.setSelected(true);
		jCheckBoxSubtitleShowTrains.setText("Train list");
		jCheckBoxSubtitleShowDates.setSelected(true);
		jCheckBoxSubtitleShowDates.setText("Dates");
		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addComponent(jCheckBoxSubtitleShowDOW)
					.addComponent(jCheckBoxSubtitleShowTrains)
					.addComponent(jCheckBoxSubtitleShowDates))
				.addContainerGap(GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
		);
		jPanel2Layout.setVerticalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxSubtitleShowDOW)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxSubtitleShowDates)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxSubtitleShowTrains)
				.addContainerGap())
		);
		jPanel3.setLayout(new java.awt.GridLayout(1,0));
		jLabelData.setText("jLabel2");
		jLabelOraInizioDurata.setText("jLabel2");
		jLabelOraInizioDurata.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		placeHolderOraInizio.setEnabled(false);
		placeHolderDurata.setEnabled(false);
		jLabelHistogram.setText("histogrm");
		jLabelTimeUnit.setText("timeUnit");
		// Seconds is the starting unit. The unit radios use action listeners rather than item
		// listeners, so the setSelected call in caricaDati does not run a threshold conversion.
		buttonGroupTimeUnit.add(jRadioButtonSeconds);
		jRadioButtonSeconds.setSelected(true);
		jRadioButtonSeconds.setText("jRadioButton1");
		jRadioButtonSeconds.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonSecondsActionPerformed(evt);
			}
		});
		buttonGroupTimeUnit.add(jRadioButtonMinutes);
		jRadioButtonMinutes.setText("jRadioButton2");
		jRadioButtonMinutes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonMinutesActionPerformed(evt);
			}
		});
		jLabelUltimoGiorno.setText("jLabel2");
		jLabelDaysDescription.setText("jLabelDaysDescription");
		jLabelDaysDescription.setEnabled(false);
		jTextFieldFirstDay.setText("jTextField1");
		jTextFieldFirstDay.setEnabled(false);
		jTextFieldLastDay.setText("jTextField1");
		jTextFieldLastDay.setEnabled(false);
		jTextFieldDate.setText("jTextField1");
		jTextFieldDate.setEnabled(false);
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING,jPanel1Layout.createSequentialGroup()
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addGroup(GroupLayout.Alignment.LEADING,jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(jSeparator1,GroupLayout.Alignment.LEADING,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
						.addGroup(jPanel1Layout.createSequentialGroup()
							.addGap(16,16,16)
							.addComponent(jPanel3,GroupLayout.PREFERRED_SIZE,220,GroupLayout.PREFERRED_SIZE)))
					.addComponent(jPanel2,GroupLayout.Alignment.LEADING,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
							.addGroup(GroupLayout.Alignment.LEADING,jPanel1Layout.createSequentialGroup()
								.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addGroup(jPanel1Layout.createSequentialGroup()
										.addGap(2,2,2)
										.addComponent(jLabelTimeUnit))
									.addComponent(jRadioButtonSeconds)
									.addComponent(jRadioButtonMinutes)
									.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(jCheckMedia)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jCheckMediana))
									.addComponent(jRadioButtonSosta)
									.addComponent(jRadioButtonArrivo)
									.addComponent(jRadioButtonPartenza)
									.addComponent(jRadioButtonPercorrenza)
									.addComponent(jRadioButtonSostaAssoluta)
									.addComponent(jRadioButtonPercorrenzaAssoluta)
									.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(jLabelTaglioCode)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jTextTaglioCode,GroupLayout.PREFERRED_SIZE,50,GroupLayout.PREFERRED_SIZE))
									.addGroup(jPanel1Layout.createSequentialGroup()
										.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
											.addComponent(jLabelTaglioSosteMax)
											.addComponent(jLabelTaglioSosteMin))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
											.addComponent(jTextTaglioMin,GroupLayout.PREFERRED_SIZE,50,GroupLayout.PREFERRED_SIZE)
											.addComponent(jTextTaglioMax,GroupLayout.PREFERRED_SIZE,50,GroupLayout.PREFERRED_SIZE))))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
								.addComponent(jSeparator2,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
							.addGroup(GroupLayout.Alignment.LEADING,jPanel1Layout.createSequentialGroup()
								.addComponent(placeHolderOraInizio, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(placeHolderDurata, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jLabelOraInizioDurata,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
							.addGroup(GroupLayout.Alignment.LEADING,jPanel1Layout.createSequentialGroup()
								.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
									.addGroup(GroupLayout.Alignment.LEADING,jPanel1Layout.createSequentialGroup()
										.addComponent(jTextFieldFirstDay,GroupLayout.PREFERRED_SIZE,84,GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jTextFieldLastDay,GroupLayout.PREFERRED_SIZE,84,GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelUltimoGiorno))
									.addComponent(jLabelDaysDescription,GroupLayout.Alignment.LEADING)
									.addGroup(GroupLayout.Alignment.LEADING,jPanel1Layout.createSequentialGroup()
										.addComponent(jTextFieldDate,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelData, GroupLayout.PREFERRED_SIZE, 63,GroupLayout.PREFERRED_SIZE))
									.addComponent(jRadioButtonNormale,GroupLayout.Alignment.LEADING)
									.addComponent(jRadioButtonCumulativo,GroupLayout.Alignment.LEADING)
									.addComponent(jRadioButtonPercentuale,GroupLayout.Alignment.LEADING)
									.addComponent(jLabelHistogram,GroupLayout.Alignment.LEADING)
									.addGroup(GroupLayout.Alignment.LEADING,jPanel1Layout.createSequentialGroup()
										.addComponent(jLabelArrotondamento)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jTextArrotondamento,GroupLayout.PREFERRED_SIZE,50,GroupLayout.PREFERRED_SIZE)))
								.addGap(0,0,Short.MAX_VALUE)))))
				.addGap(12,12,12))
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGap(0,0,0)
				.addComponent(jPanel3,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
				.addGap(0,0,0)
				.addComponent(jSeparator1,GroupLayout.PREFERRED_SIZE,10,GroupLayout.PREFERRED_SIZE)
				.addGap(0,0,0)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(jSeparator2,GroupLayout.Alignment.LEADING,GroupLayout.PREFERRED_SIZE,10,GroupLayout.PREFERRED_SIZE)
					.addGroup(GroupLayout.Alignment.LEADING,jPanel1Layout.createSequentialGroup()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabelData,GroupLayout.PREFERRED_SIZE,23,GroupLayout.PREFERRED_SIZE)
							.addComponent(jTextFieldDate,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(placeHolderOraInizio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(placeHolderDurata, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addComponent(jLabelOraInizioDurata,GroupLayout.PREFERRED_SIZE,23,GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jTextFieldFirstDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(jTextFieldLastDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabelUltimoGiorno, GroupLayout.PREFERRED_SIZE,23,GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabelDaysDescription, GroupLayout.PREFERRED_SIZE,23,GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabelHistogram)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonNormale)
						.addGap(0,0,0)
						.addComponent(jRadioButtonPercentuale)
						.addGap(0,0,0)
						.addComponent(jRadioButtonCumulativo)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabelArrotondamento)
							.addComponent(jTextArrotondamento,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonPartenza)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonArrivo)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonSosta)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonPercorrenza)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonSostaAssoluta)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonPercorrenzaAssoluta)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabelTaglioSosteMax)
							.addComponent(jTextTaglioMax,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabelTaglioSosteMin)
							.addComponent(jTextTaglioMin,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jCheckMedia,GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE)
							.addComponent(jCheckMediana))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabelTaglioCode)
							.addComponent(jTextTaglioCode,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jLabelTimeUnit)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonSeconds)
						.addGap(0,0,0)
						.addComponent(jRadioButtonMinutes)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jPanel2,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)))
				.addContainerGap(GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
		);
		jScrollPane1.setViewportView(jPanel1);
		jScrollPane4.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		jScrollPane4.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jTextAreaListaTreni.setColumns(20);
		jTextAreaListaTreni.setLineWrap(true);
		jTextAreaListaTreni.setRows(5);
		jTextAreaListaTreni.setWrapStyleWord(true);
		jScrollPane4.setViewportView(jTextAreaListaTreni);
		jLabelReport.setText("report");
		jLabelTrainsList.setText("t list");
		jCheckDirezioneGiu.setSelected(true);
		jCheckDirezioneGiu.setText("jCheckBox1");
		jCheckDirezioneSu.setSelected(true);
		jCheckDirezioneSu.setText("jCheckBox2");
		jButtonModificaListaTreni.setText("treni");
		jButtonModificaListaTreni.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonModificaListaTreniActionPerformed(evt);
			}
		});
		jButtonModificaListaTreniNodo.setText("treni staz");
		jButtonModificaListaTreniNodo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonModificaListaTreniNodoActionPerformed(evt);
			}
		});
		// With a reference train the user chooses between its category and all categories; all
		// categories is selected at start.
		buttonGroupCategorie.add(jRadioButtonCategoriaCorrente);
		jRadioButtonCategoriaCorrente.setText("categoria corrente");
		buttonGroupCategorie.add(jRadioButtonTutteCategorie);
		jRadioButtonTutteCategorie.setSelected(true);
		jRadioButtonTutteCategorie.setText("tutte categorie");
		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addGap(6,6,6)
				.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(jPanel4Layout.createSequentialGroup()
						.addComponent(jRadioButtonCategoriaCorrente)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonTutteCategorie)
						.addGap(0,0,Short.MAX_VALUE))
					.addGroup(jPanel4Layout.createSequentialGroup()
						.addComponent(jCheckDirezioneGiu,GroupLayout.PREFERRED_SIZE,113,GroupLayout.PREFERRED_SIZE)
						.addGap(0,0,0)
						.addComponent(jCheckDirezioneSu,GroupLayout.PREFERRED_SIZE,113,GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
					.addComponent(jButtonModificaListaTreniNodo,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
					.addComponent(jButtonModificaListaTreni,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)))
		);
		jPanel4Layout.setVerticalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addGap(17,17,17)
				.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jRadioButtonCategoriaCorrente)
					.addComponent(jRadioButtonTutteCategorie))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jCheckDirezioneGiu)
					.addComponent(jCheckDirezioneSu))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jButtonModificaListaTreni)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
				.addComponent(jButtonModificaListaTreniNodo)
				.addGap(0,0,0))
		);
		jPanelGrafico.setPreferredSize(new java.awt.Dimension(680,425));
		GroupLayout jPanelGraficoLayout = new GroupLayout(jPanelGrafico);
		jPanelGrafico.setLayout(jPanelGraficoLayout);
		jPanelGraficoLayout.setHorizontalGroup(
			jPanelGraficoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap(0,0,Short.MAX_VALUE)
		);
		jPanelGraficoLayout.setVerticalGroup(
			jPanelGraficoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap(0,474,Short.MAX_VALUE)
		);
		jTabbedPaneGraphData.addTab("tab1",jPanelGrafico);
		// The table model was created before initComponents, so it can be attached here.
		jTableData.setModel(tm);
		jScrollPane5.setViewportView(jTableData);
		GroupLayout jPanelDatiLayout = new GroupLayout(jPanelDati);
		jPanelDati.setLayout(jPanelDatiLayout);
		jPanelDatiLayout.setHorizontalGroup(
			jPanelDatiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelDatiLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane5,GroupLayout.DEFAULT_SIZE,562,Short.MAX_VALUE)
				.addContainerGap())
		);
		jPanelDatiLayout.setVerticalGroup(
			jPanelDatiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelDatiLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane5,GroupLayout.DEFAULT_SIZE,462,Short.MAX_VALUE)
				.addContainerGap())
		);
		jTabbedPaneGraphData.addTab("tab2",jPanelDati);
		jButtonTrenoExport.setText("TR exp");
		jButtonTrenoExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonTrenoExportActionPerformed(evt);
			}
		});
		jButtonEsportaCSV.setText("CSV");
		jButtonEsportaCSV.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonEsportaCSVActionPerformed(evt);
			}
		});
		jButtonEsportaDistribuzioneCSV.setText("Distribuzione CSV");
		jButtonEsportaDistribuzioneCSV.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonEsportaDistribuzioneCSVActionPerformed(evt);
			}
		});
		jButtonEsportaDistribuzione.setText("Distr");
		jButtonEsportaDistribuzione.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonEsportaDistribuzioneActionPerformed(evt);
			}
		});
		GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(
			jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel5Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jButtonTrenoExport,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
					.addComponent(jButtonEsportaCSV,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
					.addGroup(jPanel5Layout.createSequentialGroup()
						.addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jButtonEsportaDistribuzioneCSV,GroupLayout.PREFERRED_SIZE,236,GroupLayout.PREFERRED_SIZE)
							.addComponent(jButtonEsportaDistribuzione,GroupLayout.PREFERRED_SIZE,237,GroupLayout.PREFERRED_SIZE))
						.addGap(0,0,Short.MAX_VALUE)))
				.addGap(2,2,2))
		);
		jPanel5Layout.setVerticalGroup(
			jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel5Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jButtonTrenoExport)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jButtonEsportaCSV)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jButtonEsportaDistribuzioneCSV)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jButtonEsportaDistribuzione)
				.addContainerGap(GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
		);
		jButtonAggiorna.setText("Aggiorna");
		jButtonAggiorna.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonAggiornaActionPerformed(evt);
			}
		});
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelReport)
						.addGap(764,764,764))
					.addGroup(GroupLayout.Alignment.TRAILING,layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
							.addGroup(GroupLayout.Alignment.LEADING,layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING,false)
									.addComponent(jLabelSoglieRitardo,GroupLayout.DEFAULT_SIZE,135,Short.MAX_VALUE)
									.addComponent(jLabelPercentuali,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(jTextSoglieRitardoIngresso)
									.addComponent(jTextPercentualiIngresso))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(jTextSoglieRitardoUscita)
									.addComponent(jTextPercentualiUscita)))
							.addGroup(GroupLayout.Alignment.LEADING,layout.createSequentialGroup()
								.addComponent(jLabelTrainsList)
								.addGap(0,0,Short.MAX_VALUE))
							.addComponent(jScrollPane4,GroupLayout.Alignment.LEADING)
							.addGroup(layout.createSequentialGroup()
								.addComponent(jTabbedPaneGraphData,GroupLayout.PREFERRED_SIZE,0,Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(jScrollPane3,GroupLayout.PREFERRED_SIZE,212,GroupLayout.PREFERRED_SIZE)
									.addGroup(layout.createSequentialGroup()
										.addGap(5,5,5)
										.addComponent(jLabelCorridoio))))
							.addComponent(jScrollPane2,GroupLayout.Alignment.LEADING))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1,GroupLayout.PREFERRED_SIZE,272,GroupLayout.PREFERRED_SIZE)
					.addComponent(jPanel5,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
					.addComponent(jPanel4,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
					.addGroup(GroupLayout.Alignment.TRAILING,layout.createSequentialGroup()
						.addComponent(jButtonAggiorna,GroupLayout.PREFERRED_SIZE,250,GroupLayout.PREFERRED_SIZE)
						.addGap(16,16,16))))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jScrollPane1,GroupLayout.PREFERRED_SIZE,0,Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonAggiorna))
					.addGroup(GroupLayout.Alignment.TRAILING,layout.createSequentialGroup()
						.addComponent(jLabelCorridoio)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane3))
					.addComponent(jTabbedPaneGraphData))
				.addGap(8,8,8)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING,false)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelTrainsList)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane4))
					.addComponent(jPanel4,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabelReport)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING,false)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jScrollPane2,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
						.addGap(10,10,10)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jTextSoglieRitardoUscita,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
							.addComponent(jTextSoglieRitardoIngresso,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabelSoglieRitardo)))
					.addComponent(jPanel5,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jTextPercentualiIngresso,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextPercentualiUscita,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelPercentuali))
				.addContainerGap())
		);
		// pack sizes the frame from the preferred sizes set in the layouts above.
		pack();
	}

	/**
	 * Fills the train list with each train running on any corridor arc inside the time interval:
	 * direct arcs when the down box is checked, inverse arcs when the up box is checked. With a
	 * reference train and the current-category radio selected, only trains of that category stay.
	 * Numbers are sorted with the train number comparator and joined with ', '.
	 */
	private void jButtonModificaListaTreniActionPerformed(ActionEvent evt) {
		TimeInterval timeInterval = timeIntervalSource.getTimeInterval();
		List<Integer> listaArchiDiretti = new ArrayList<>();
		List<Integer> listaArchiInversi = new ArrayList<>();
		
		// Each corridor entry contributes its arc to the direct list and its reverse arc to the
		// inverse list.
		for(DatiCorridoioArco dca : percorso) {
			listaArchiDiretti.add(dca.idArco);
			listaArchiInversi.add(dca.idArcoInverso);
		}
		
		List<String> treniVisualizzatiTemp = new ArrayList<>();
		
		if(usaFile) {
			// A HashSet removes trains returned for both directions.
			HashSet<DatiPercorso> sdp = new HashSet<>();
			if(jCheckDirezioneGiu.isSelected())
				sdp.addAll(interfacciaFile.leggiTreni(timeInterval.getSecondiInizio(),
						timeInterval.getSecondiFine(),listaArchiDiretti));
			
			if(jCheckDirezioneSu.isSelected())
				sdp.addAll(interfacciaFile.leggiTreni(timeInterval.getSecondiInizio(),
						timeInterval.getSecondiFine(),listaArchiInversi));
			
			HashSet<IDTreno> setTreni = new HashSet<>();
			
			// In file mode a number glob may match several ids, and every category among them is
			// accepted.
			if(numeroTreno != null && jRadioButtonCategoriaCorrente.isSelected()) {			
				HashSet<Integer> categorie = new HashSet<>();
				for(IDTreno idT : interfacciaFile.getIDTrenoDaNumeroGlob(numeroTreno))
					categorie.add(interfacciaFile.getCategoriaTreno(idT));
				
				for(DatiPercorso dp : sdp) {
					if(categorie.contains(interfacciaFile.getCategoriaTreno(dp.idTreno)))
						setTreni.add(dp.idTreno);
				}
			}
			else {
				for(DatiPercorso dp : sdp)
					setTreni.add(dp.idTreno);
			}
			for(IDTreno idT : setTreni)
				treniVisualizzatiTemp.add(interfacciaFile.getNumeroTreno(idT));
		} else {
			// Database mode asks the timetable views for trains on the arc set within the
			// interval's start and end seconds.
			HashSet<IDTreno> setTreni = new HashSet<>();
			if(jCheckDirezioneGiu.isSelected()){
				setTreni.addAll(interfacciaOrario.getViste().getTreniArco(new HashSet<>(listaArchiDiretti),
						timeInterval.getSecondiInizio(), timeInterval.getSecondiFine()));
			}
			if(jCheckDirezioneSu.isSelected()){
				setTreni.addAll(interfacciaOrario.getViste().getTreniArco(new HashSet<>(listaArchiInversi),
						timeInterval.getSecondiInizio(), timeInterval.getSecondiFine()));
			}
			// Only the category of the single id for the reference number is kept; when no id is
			// found no filtering happens.
			if(numeroTreno != null && jRadioButtonCategoriaCorrente.isSelected()) {
				IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
				if(idT != null) {
					int categoriaRef = interfacciaOrario.getTreni().getCategoriaTreno(idT);
				
					Iterator<IDTreno> iT = setTreni.iterator();

					while(iT.hasNext()) {
						IDTreno idT2 = iT.next();
						int cat = interfacciaOrario.getTreni().getCategoriaTreno(idT2);
						if(cat != categoriaRef) 
							iT.remove();
						
					}
				}
			}
			
			for(IDTreno idT : setTreni)
				treniVisualizzatiTemp.add(interfacciaOrario.getTreni().getNumeroTreno(idT));			
		}
		
		Comparator<String> comparatoreTreni = new ComparatoreNumeroTreno<>();	
		Collections.sort(treniVisualizzatiTemp,comparatoreTreni);
		
		// With both direction boxes unchecked no train is found and the text area is emptied.
		String s = "";
		for(Iterator<String> is = treniVisualizzatiTemp.iterator();is.hasNext();) {
			s += is.next();
			if(is.hasNext())
				s += ", ";
		}
		jTextAreaListaTreni.setText(s);	
	}
	
	/**
	 * Saves frame state into the shared map, then releases this window's hold on the timetable
	 * interface before hiding it.
	 */
	private void formWindowClosing(WindowEvent evt) {		
		Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati("CircolatoMain");
		SalvataggiFrame.salva(this,valoriSalvati);			
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		setVisible(false);
	}
	
	/**
	 * Fills the train list with trains passing the selected location. The selected row fixes the
	 * location and the arcs touching it: for an inner row the arc leaving it and the arc arriving,
	 * for the first row only the leaving arc, for the last row only the arriving arc.
	 */
	private void jButtonModificaListaTreniNodoActionPerformed(ActionEvent evt) {
		String s = "";
		int localita = -1;	
		// getSelectedIndex gives the first selected row, so only that location counts even when a
		// range is selected.
		int index = jListCorridoio.getSelectedIndex();
		HashSet<Integer> archiUp = new HashSet<>();
		HashSet<Integer> archiDown = new HashSet<>();
		
		// archiDown collects direct arcs and archiUp their inverses, so the two direction boxes
		// pick trains by the arc recorded at the location.
		if(index <= percorso.size()) {
			if(index == percorso.size()) {
				localita = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index-1).idArco).idLocalitaDestinazione;			
				archiUp.add(percorso.get(index-1).idArcoInverso);
				archiDown.add(percorso.get(index-1).idArco);
			}
			else {
				localita = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(index).idArco).idLocalitaProvenienza;			
				archiUp.add(percorso.get(index).idArcoInverso);
				archiDown.add(percorso.get(index).idArco);

				if(index>0){
					archiUp.add(percorso.get(index-1).idArcoInverso);
					archiDown.add(percorso.get(index-1).idArco);
				}
			}
		}
		
		List<String> treniVisualizzatiTemp = new ArrayList<>();
		// File mode filters by location and category only; the direction boxes and arc sets are
		// consulted in the database branch.
		if(usaFile) {
			HashSet<String> trains = new HashSet<>();
			HashSet<Integer> categorie = new HashSet<>();
			// Here the category filter applies whenever the all-categories radio is not selected;
			// otherwise every known category id is passed.
			if(numeroTreno != null && !jRadioButtonTutteCategorie.isSelected()) {
				for(IDTreno idT : interfacciaFile.getIDTrenoDaNumeroGlob(numeroTreno))
					categorie.add(interfacciaFile.getCategoriaTreno(idT));
			}
			else {
				for(IDatiCategoriaTreno id : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
					categorie.add(id.getID());
			}
			TimeInterval timeInterval = timeIntervalSource.getTimeInterval();
			
			trains.addAll(interfacciaFile.leggiTreniCategorie(timeInterval.getSecondiInizio(),
					timeInterval.getSecondiFine(), Collections.singleton(localita), categorie));
			treniVisualizzatiTemp.addAll(trains);
		} else {
			HashSet<IDTreno> setTreni = new HashSet<>();
			// Database mode takes the trains at the location within the interval, then keeps those
			// whose path data there refers to one of the selected arcs.
			Set<IDTreno> listTreni = interfacciaOrario.getViste().getTreniLoc(
					timeIntervalSource.getTimeInterval(),Collections.singleton(localita));
			
			Set<DatiPercorsoLocalita> sdpl = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(
					listTreni, localita);

			if(jCheckDirezioneGiu.isSelected()){
				for(DatiPercorsoLocalita dpl : sdpl){
					// Path entries without arc data are skipped.
					if(dpl.datiPercorsoArco != null && archiDown.contains(dpl.datiPercorsoArco.idArco)){
						setTreni.add(dpl.idTreno);
					}
				}
			}
			if(jCheckDirezioneSu.isSelected()){
				for(DatiPercorsoLocalita dpl : sdpl){
					if(dpl.datiPercorsoArco != null && archiUp.contains(dpl.datiPercorsoArco.idArco)){
						setTreni.add(dpl.idTreno);
					}
				}
			}
			// Same category filter as the corridor button: trains whose category differs from the
			// reference train's are removed.
			if(numeroTreno != null && jRadioButtonCategoriaCorrente.isSelected()) {
				IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
				if(idT != null) {
				int categoriaRef = interfacciaOrario.getTreni().getCategoriaTreno(idT);
				
				Iterator<IDTreno> iT = setTreni.iterator();

					while(iT.hasNext()) {
						IDTreno idT2 = iT.next();
						int cat = interfacciaOrario.getTreni().getCategoriaTreno(idT2);
						if(cat != categoriaRef)
							iT.remove();
						
					}
				}
			}
			
			for(IDTreno idT : setTreni)
				treniVisualizzatiTemp.add(interfacciaOrario.getTreni().getNumeroTreno(idT));
		}
		
		Comparator<String> comparatoreTreni = new ComparatoreNumeroTreno<>();	
		Collections.sort(treniVisualizzatiTemp,comparatoreTreni);
		
		for(Iterator<String> is = treniVisualizzatiTemp.iterator();is.hasNext();) {
			s += is.next();
			if(is.hasNext())
				s += ", ";
		}

		
		jTextAreaListaTreni.setText(s);
	}
	
	/**
	 * Saves the current distribution under a user-given name into an XML distribution file. Only
	 * departure, arrival, stop and absolute stop queries export; with a run-time type selected
	 * nothing is written after the file dialog.
	 */
	private void jButtonEsportaDistribuzioneActionPerformed(ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("CircolatoMain.finestraEsportaDistribuzione"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);	
		
		FileFilter filter = new SimpleFilter(".xml");
		jfc.setFileFilter(filter);
		
		// The last chosen folder is kept in the shared map under Directory and reused as the
		// starting folder of every export dialog.
		if(trenoBase.getValoriSalvati("CircolatoMain").get("Directory") != null)
			jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati("CircolatoMain").get("Directory"));
		
		int response = jfc.showSaveDialog(this);
		
		if(response == JFileChooser.APPROVE_OPTION) {
			// A missing extension is appended, so 'dist' becomes 'dist.xml'.
			String f = jfc.getSelectedFile().getPath();
			if(!f.endsWith(".xml"))
				f += ".xml";
			
			trenoBase.getValoriSalvati("CircolatoMain").put("Directory",jfc.getSelectedFile().getParentFile());
			if(jRadioButtonPartenza.isSelected()||jRadioButtonArrivo.isSelected()||
					jRadioButtonSosta.isSelected()||jRadioButtonSostaAssoluta.isSelected()) {
				// Recomputes so circolatoNonArrotondato matches the controls; an early return
				// inside leaves the data of the previous run.
				createDataset();				  
				
				String nomeDistribuzione = TrenoOptionPane.showInputDialog(this,testi.getString(
						"CircolatoMain.nomeDistribuzione"),"");
				
				// Cancelling the name dialog returns null and nothing is written.
				if(nomeDistribuzione != null) {
					InterfacciaDistribuzioni iDist = new InterfacciaDistribuzioni(trenoBase);	
					
					// An existing file is opened and any distribution of the same name removed
					// first, so saving replaces it; a file that cannot be opened stops with a
					// warning.
					if(new File(f).exists()) {
						if(!iDist.apriFileDistribuzioni(f)) {
							TrenoOptionPane.showMessageDialog(this,"Errore in scrittura file","Errore",JOptionPane.WARNING_MESSAGE);
							return;
						}
						iDist.rimuoviDistribuzione(nomeDistribuzione);
					}
					else
						iDist.creaFileDistribuzioni();
					
					Map<Integer,Integer> datiCircolato = new HashMap<>();
					
					// A bucket of 1 s or less exports the raw counts; larger buckets export the
					// rounded map with the tail cut, each value converted to int.
					if(arrotondamento <= 1) {
						for(Map.Entry<Integer,Integer> edi : circolatoNonArrotondato.entrySet()) {
							datiCircolato.put(edi.getKey(),edi.getValue());
						}
					}
					else {
						// The tail cut is read again from the field with the same minute
						// conversion as createDataset, 5 minutes becoming 300 s.
						int taglioCode = Integer.MAX_VALUE;
							try	{
							taglioCode = Integer.parseInt(jTextTaglioCode.getText());
							if(jRadioButtonMinutes.isSelected())taglioCode*=60;
						}
						catch (NumberFormatException e) {}	
						Map<Integer,Number> circolato = circolatoHelper.arrotonda(circolatoNonArrotondato,
								arrotondamento,taglioCode);
						
						for(Map.Entry<Integer,Number> edi : circolato.entrySet()) {
							datiCircolato.put(edi.getKey(),edi.getValue().intValue());
						}
					}					
					// The bucket size is stored together with the distribution's values.
					Map<Integer,Integer> percentualeRitardoArrotondato = UtilitaArrotondamento.arrotonda(datiCircolato, 1);
					iDist.aggiungiDistribuzione(nomeDistribuzione,percentualeRitardoArrotondato,arrotondamento);					
					iDist.salva(f);
				}
			}
		}	
	}
	
	/**
	 * Writes a header and one 'delta;count' row per bucket, using raw counts when arrotondamento
	 * is 1 or less and rounded counts with no tail cut otherwise.
	 */
	private void jButtonEsportaDistribuzioneCSVActionPerformed(ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("CircolatoMain.finestraEsportaCSV"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);	
		
		FileFilter filter = new SimpleFilter(".csv");
		jfc.setFileFilter(filter);
		
		if(trenoBase.getValoriSalvati("CircolatoMain").get("Directory") != null)
			jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati("CircolatoMain").get("Directory"));
		
		int response = jfc.showSaveDialog(this);
		
		if(response == JFileChooser.APPROVE_OPTION) {
			String f = jfc.getSelectedFile().getPath();
			if(!f.endsWith(".csv"))
				f += ".csv";
			
			trenoBase.getValoriSalvati("CircolatoMain").put("Directory",jfc.getSelectedFile().getParentFile());
			
			if(jRadioButtonPartenza.isSelected() || jRadioButtonArrivo.isSelected() || jRadioButtonSosta.isSelected() ||
					jRadioButtonPercorrenza.isSelected() || jRadioButtonSostaAssoluta.isSelected() ||
					jRadioButtonPercorrenzaAssoluta.isSelected()) {
				createDataset();
				
				try {
					// Only opening the file can throw IOException here; PrintStream keeps later
					// write errors to itself instead of throwing.
					PrintStream dst = new PrintStream(new BufferedOutputStream(
							new FileOutputStream(f)));		
					
					dst.println("Delta (seconds)" + ";" + "Occurrences");
					
					// Row order follows the map: ascending for the file-mode TreeMap, hash order
					// for the database-mode raw HashMap.
					if(arrotondamento <= 1) {
						for(Integer delta : circolatoNonArrotondato.keySet()) {
							String secondi = Math.round(delta) + ";";
							secondi += circolatoNonArrotondato.get(delta);
							dst.println(secondi);
						}
					}
					else {
						// Integer.MAX_VALUE as cut keeps every bucket, unlike the chart, which
						// applies the typed tail cut.
						Map<Integer,Number> circolato = circolatoHelper.arrotonda(
								circolatoNonArrotondato,arrotondamento, Integer.MAX_VALUE);
						for(Integer delta : circolato.keySet()) {
							String secondi = Math.round(delta) + ";";
							secondi += circolato.get(delta).intValue();
							dst.println(secondi);
						}
					}
					
					dst.close();
				}	    
			    catch(IOException ex) {
			    	TrenoOptionPane.showMessageDialog(this,"Errore in scrittura file","Errore",JOptionPane.WARNING_MESSAGE);
			    }	
			}
		}	
	}
	
	/**
	 * Writes each single occurrence as its own row, in ascending order through a TreeMap copy:
	 * {-30:2, 60:1} gives the rows -30, -30, 60.
	 */
	private void jButtonEsportaCSVActionPerformed(ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("CircolatoMain.finestraEsportaCSV"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);	
		
		FileFilter filter = new SimpleFilter(".csv");
		jfc.setFileFilter(filter);
		
		if(trenoBase.getValoriSalvati("CircolatoMain").get("Directory")!=null)
			jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati("CircolatoMain").get("Directory"));
		
		int response = jfc.showSaveDialog(this);
		
		if(response == JFileChooser.APPROVE_OPTION) {
			String f = jfc.getSelectedFile().getPath();
			if(!f.endsWith(".csv"))
				f += ".csv";
			
			trenoBase.getValoriSalvati("CircolatoMain").put("Directory",jfc.getSelectedFile().getParentFile());
			
			if(jRadioButtonPartenza.isSelected()||jRadioButtonArrivo.isSelected()||
					jRadioButtonSosta.isSelected()||jRadioButtonPercorrenza.isSelected()||
					jRadioButtonSostaAssoluta.isSelected()||jRadioButtonPercorrenzaAssoluta.isSelected()) {		
				createDataset();
				
				try {
					PrintStream dst = new PrintStream(new BufferedOutputStream(
							new FileOutputStream(f)));		
					
					// Deltas are written in seconds whatever unit the chart shows.
					dst.println("Delta (seconds)");
					
					for(Map.Entry<Integer, Integer> entry : new TreeMap<>(circolatoNonArrotondato).entrySet()) {
						int delta = entry.getKey();
						int occorrenze = entry.getValue();
						for(int i=0; i<occorrenze; i++)
							dst.printf("%d\n",delta);
					}					
						
					dst.close();
				}	    
			    catch(IOException ex) {
			    	TrenoOptionPane.showMessageDialog(this,"Errore in scrittura file","Errore",JOptionPane.WARNING_MESSAGE);
			    }	
			}
		}	
	}
	
	/**
	 * Writes a text file with a 'distr;custom' header, the chart title as name, the count from
	 * circolatoHelper as nMeasurements, and one 'entry;delta;count' line per raw deviation.
	 */
	private void jButtonTrenoExportActionPerformed(ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogTitle(testi.getString("CircolatoMain.finestraEsportaCSVTreno"));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);	
		
		FileFilter filter = new SimpleFilter(".trenodistr");
		jfc.setFileFilter(filter);
		
		if(trenoBase.getValoriSalvati("CircolatoMain").get("Directory")!=null)
			jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati("CircolatoMain").get("Directory"));
		
		int response = jfc.showSaveDialog(this);
		
		if(response == JFileChooser.APPROVE_OPTION) {
			String f = jfc.getSelectedFile().getPath();
			if(!f.endsWith(".trenodistr"))
				f += ".trenodistr";
			
			trenoBase.getValoriSalvati("CircolatoMain").put("Directory",jfc.getSelectedFile().getParentFile());
			
			if(jRadioButtonPartenza.isSelected()||jRadioButtonArrivo.isSelected()||
					jRadioButtonSosta.isSelected()||jRadioButtonPercorrenza.isSelected()||
					jRadioButtonSostaAssoluta.isSelected()||jRadioButtonPercorrenzaAssoluta.isSelected()) {		
				createDataset();
				
				// try-with-resources closes the writer also when a write fails.
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(f));){		
					bw.write("distr;custom");bw.newLine();
					bw.write("name;"+this.titolo);bw.newLine();
					bw.write("nMeasurements;"+this.circolatoHelper.numeroTreniVisualizzati);bw.newLine();
					
					// Entries follow the raw map's iteration order, ascending in file mode only.
					for(Map.Entry<Integer, Integer> e : this.circolatoNonArrotondato.entrySet()){
						bw.write("entry;"+e.getKey()+";"+e.getValue());bw.newLine();
					}
				}
				catch(IOException ex) {
			    	TrenoOptionPane.showMessageDialog(this,"Errore in scrittura file","Errore",JOptionPane.WARNING_MESSAGE);
				}	
			}
		}	
	}

	/**
	 * Selecting or deselecting any query radio relabels the cut fields, so a switch runs
	 * controlloSoste once for each of the two buttons.
	 */
	private void jRadioButtonPercorrenzaAssolutaItemStateChanged(ItemEvent evt) {
		controlloSoste();
	}

	private void jRadioButtonSostaAssolutaItemStateChanged(ItemEvent evt) {
		controlloSoste();
	}

	private void jRadioButtonSostaItemStateChanged(ItemEvent evt) {
		controlloSoste();
	}

	private void jRadioButtonPercorrenzaItemStateChanged(ItemEvent evt) {
		controlloSoste();
	}

	/**
	 * Main refresh: parses the bucket size, rebuilds the dataset when a query type is selected,
	 * fills the threshold, percentile and report fields from the raw map, then stores the
	 * controls.
	 */
	private void jButtonAggiornaActionPerformed(ActionEvent evt) {
		try	{
			// Non-numeric text leaves arrotondamento at its previous value.
			arrotondamento = Integer.parseInt(jTextArrotondamento.getText());
		}
		catch (NumberFormatException e) {}	
		if(jRadioButtonPartenza.isSelected()||jRadioButtonArrivo.isSelected()||
				jRadioButtonSosta.isSelected()||jRadioButtonPercorrenza.isSelected()||
				jRadioButtonSostaAssoluta.isSelected()||jRadioButtonPercorrenzaAssoluta.isSelected())		  
			createDataset();
		// The raw map already exists after the constructor's first run, so these texts are also
		// filled with no query type selected, from the last data computed.
		if(circolatoNonArrotondato != null) {
			// In minutes mode the minute variants of the threshold and report helpers are used,
			// matching the converted text handleTimeUnitChange leaves in the field.
			if(jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected()) {
				jTextSoglieRitardoUscita.setText(circolatoHelper.calcolaSogliaMinuti(circolatoNonArrotondato,
						jTextSoglieRitardoIngresso.getText()));			
				jTextReport.setText(circolatoHelper.statisticheMinuti(circolatoNonArrotondato,testi));
			}
			else {
				jTextSoglieRitardoUscita.setText(circolatoHelper.calcolaSoglia(circolatoNonArrotondato,
						jTextSoglieRitardoIngresso.getText()));			
				jTextReport.setText(circolatoHelper.statistiche(circolatoNonArrotondato,testi));
			}				
			// Percentiles come from the raw map and the typed list, such as the default
			// 5,25,50,85,95.
			jTextPercentualiUscita.setText(circolatoHelper.calcolaPercentualiRitardo(
					circolatoNonArrotondato,jTextPercentualiIngresso.getText()));	
		}	
		// Settings are stored after each refresh, so closing and reopening keeps the last values
		// used.
		salvaDati();
	}
	/**
	 * Threshold text as it was before the last unit conversion; non-null means the field still
	 * shows converted values the user hasn't edited, so the next switch restores this text.
	 */
	String lastThreshHold = null;
	/**
	 * Unit in force at the last conversion; lets handleTimeUnitChange ignore a click on the unit
	 * already selected.
	 */
	boolean lastTimeUnitStateToSeconds = true;
	private ButtonGroup buttonGroupCategorie;
	private ButtonGroup buttonGroupTimeUnit;
	private ButtonGroup buttonGroupTipoGrafico;
	private ButtonGroup buttonTipoStatistica;
	private JButton jButtonAggiorna;
	private JButton jButtonEsportaCSV;
	private JButton jButtonEsportaDistribuzione;
	private JButton jButtonEsportaDistribuzioneCSV;
	private JButton jButtonModificaListaTreni;
	private JButton jButtonModificaListaTreniNodo;
	private JButton jButtonTrenoExport;
	private JCheckBox jCheckBoxSubtitleShowDOW;
	private JCheckBox jCheckBoxSubtitleShowDates;
	private JCheckBox jCheckBoxSubtitleShowTrains;
	private JCheckBox jCheckDirezioneGiu;
	private JCheckBox jCheckDirezioneSu;
	private JCheckBox jCheckMedia;
	private JCheckBox jCheckMediana;
	private JLabel jLabel1;
	private JLabel jLabelArrotondamento;
	private JLabel jLabelCorridoio;
	private JLabel jLabelData;
	private JLabel jLabelDaysDescription;
	private JLabel jLabelHistogram;
	private JLabel jLabelOraInizioDurata;
	private JLabel jLabelPercentuali;
	private JLabel jLabelReport;
	private JLabel jLabelSoglieRitardo;
	private JLabel jLabelTaglioCode;
	private JLabel jLabelTaglioSosteMax;
	private JLabel jLabelTaglioSosteMin;
	private JLabel jLabelTimeUnit;
	private JLabel jLabelTrainsList;
	private JLabel jLabelUltimoGiorno;
	private JList<String> jListCorridoio;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanelDati;
	private JPanel jPanelGrafico;
	private JRadioButton jRadioButtonArrivo;
	private JRadioButton jRadioButtonCategoriaCorrente;
	private JRadioButton jRadioButtonCumulativo;
	private JRadioButton jRadioButtonMinutes;
	private JRadioButton jRadioButtonNormale;
	private JRadioButton jRadioButtonPartenza;
	private JRadioButton jRadioButtonPercentuale;
	private JRadioButton jRadioButtonPercorrenza;
	private JRadioButton jRadioButtonPercorrenzaAssoluta;
	private JRadioButton jRadioButtonSeconds;
	private JRadioButton jRadioButtonSosta;
	private JRadioButton jRadioButtonSostaAssoluta;
	private JRadioButton jRadioButtonTutteCategorie;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JScrollPane jScrollPane5;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private JTabbedPane jTabbedPaneGraphData;
	private JTable jTableData;
	private JTextArea jTextAreaListaTreni;
	private JTextField jTextArrotondamento;
	private JTextField jTextFieldDate;
	private JTextField jTextFieldFirstDay;
	private JTextField jTextFieldLastDay;
	private JTextField jTextPercentualiIngresso;
	private JTextField jTextPercentualiUscita;
	private JTextArea jTextReport;
	private JTextField jTextSoglieRitardoIngresso;
	private JTextField jTextSoglieRitardoUscita;
	private JTextField jTextTaglioCode;
	private JTextField jTextTaglioMax;
	private JTextField jTextTaglioMin;
	private JTextField placeHolderDurata;
	private JTextField placeHolderOraInizio;
	/**
	 * Converts the threshold list when the unit really changes: to minutes each value is divided
	 * by 60 and rounded to two decimals, to seconds multiplied by 60. '10,60,180' becomes '0.17,
	 * 1.0, 3.0'; switching back without typing restores '10,60,180' from lastThreshHold rather
	 * than '10.2, 60.0, 180.0'.
	 */
	private void handleTimeUnitChange(){
		// A click on the already selected unit returns here without touching the text.
		if(lastTimeUnitStateToSeconds){
			if(jRadioButtonSeconds != null && jRadioButtonSeconds.isSelected())
				return;
			lastTimeUnitStateToSeconds = false;
		}
		else{
			if(jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected())
				return;
			lastTimeUnitStateToSeconds = true;
		}
		String timeUnit = "";
		String newThreshold = "";
		// Whitespace is removed before splitting on commas; pieces that aren't numbers are
		// skipped.
		String threshHoldList = jTextSoglieRitardoIngresso.getText().replaceAll("\\s", "");
		if(jRadioButtonMinutes != null && jRadioButtonMinutes.isSelected()){
			timeUnit = " [min]";
			for(String num : threshHoldList.split(",")){
				Double val = toDouble(num);
				if(val != null)
					newThreshold += round(val/60,2)+", ";
			}
		}
		else{
			timeUnit = " [s]";
			for(String num : threshHoldList.split(",")){
				Double val = toDouble(num);
				if(val != null)
					newThreshold += round(val*60,2)+", ";
			}
		}
		// The label gets the new unit suffix even when no value could be converted.
		jLabelSoglieRitardo.setText(testi.getString("CircolatoMain.soglieRitardo") + timeUnit);
		boolean useLastThreshold = false;
		if(lastThreshHold != null)
			useLastThreshold = true;
		// Only when at least one value was converted: the trailing ', ' is cut off, then either
		// the saved text is restored or the current text is saved and replaced.
		if(newThreshold.length() > 1){
			newThreshold = newThreshold.substring(0, newThreshold.length()-2);
			if(useLastThreshold){
				jTextSoglieRitardoIngresso.setText(lastThreshHold);
				lastThreshHold = null;
			}
			else{
				lastThreshHold = jTextSoglieRitardoIngresso.getText();
				jTextSoglieRitardoIngresso.setText(newThreshold);
			}
		}
	}
	/**
	 * Any typed character makes the field's current content the new reference for conversions.
	 */
	private void jTextSoglieRitardoIngressoKeyTyped(KeyEvent evt) {
		lastThreshHold = null;
	}

	private void jRadioButtonPartenzaItemStateChanged(ItemEvent evt) {
		controlloSoste();
	}

	private void jRadioButtonArrivoItemStateChanged(ItemEvent evt) {
		controlloSoste();
	}

	/**
	 * Both unit buttons convert the threshold text and then relabel the cut fields with the keys
	 * of the new unit.
	 */
	private void jRadioButtonSecondsActionPerformed(ActionEvent evt) {
		handleTimeUnitChange();
		controlloSoste();
	}

	private void jRadioButtonMinutesActionPerformed(ActionEvent evt) {
		handleTimeUnitChange();
		controlloSoste();
	}
	/**
	 * Returns null instead of throwing for text that is not a number, such as an empty piece
	 * between two commas.
	 */
	private Double toDouble(String num){
		Double val = null;
		try{
			val = Double.valueOf(num);
		}
		catch(NumberFormatException e){}
		return val;
	}
	/**
	 * Rounds half up to the given decimals: 0.16666 with 2 gives round(16.666)/100 = 0.17; null
	 * passes through unchanged.
	 */
	private Double round(Double num,int decimals){
		if(num != null)
			return Math.round(num*Math.pow(10, decimals)) / Math.pow(10, decimals);
		return num;
	}
	/**
	 * Stop, absolute stop and arrival use the taglioArrivi label keys, run, absolute run and
	 * departure the taglioPartenze keys; minutes mode appends 'Minuti' to each key, so the bundle
	 * must hold both variants. The cut fields are only enabled here, never disabled.
	 */
	private void controlloSoste() {
		String minutesSuffix = "";
		
		if(jRadioButtonMinutes.isSelected())
			minutesSuffix = "Minuti";
		
		if(jRadioButtonSosta.isSelected() || jRadioButtonSostaAssoluta.isSelected() || jRadioButtonArrivo.isSelected()) {			
			jLabelTaglioSosteMin.setText(testi.getString("CircolatoMain.taglioArriviMin" + minutesSuffix));
			jLabelTaglioSosteMax.setText(testi.getString("CircolatoMain.taglioArriviMax" + minutesSuffix));
			jLabelTaglioSosteMin.setEnabled(true);
			jLabelTaglioSosteMax.setEnabled(true);
			jTextTaglioMin.setEnabled(true);
			jTextTaglioMax.setEnabled(true);
		}
		else if(jRadioButtonPercorrenza.isSelected() || jRadioButtonPercorrenzaAssoluta.isSelected() || jRadioButtonPartenza.isSelected()) {
			jLabelTaglioSosteMin.setText(testi.getString("CircolatoMain.taglioPartenzeMin" + minutesSuffix));
			jLabelTaglioSosteMax.setText(testi.getString("CircolatoMain.taglioPartenzeMax" + minutesSuffix));
			jLabelTaglioSosteMin.setEnabled(true);
			jLabelTaglioSosteMax.setEnabled(true);
			jTextTaglioMin.setEnabled(true);
			jTextTaglioMax.setEnabled(true);			
		}
		jLabelTaglioCode.setText(testi.getString("CircolatoMain.taglioCode" + minutesSuffix));
	}
	
	/**
	 * Lists the origin name of each arc, then the destination of the last one: arcs from A to B
	 * and from B to C give A, B, C. Names use the code type tipoCodice.
	 */
	private void compilaCorridoio() {
		lm.clear();
		
		Iterator<DatiCorridoioArco> iDCA = percorso.iterator();
		DatiCorridoioArco dca = new DatiCorridoioArco();
		String riga;
		while(iDCA.hasNext()) {
			dca = iDCA.next();
			riga = interfacciaOrario.getInfrastruttura().mapLocalita().
					get(interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).
							idLocalitaProvenienza). getDescrizione(tipoCodice);		
			lm.addElement(riga);
		}
		// The last arc read by the loop supplies the final destination row.
		if(dca != null) {
			riga = interfacciaOrario.getInfrastruttura().mapLocalita().
					get(interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).
							idLocalitaDestinazione).getDescrizione(tipoCodice);
			lm.addElement(riga);
		}
	}		
	/**
	 * Calendar numbering, Sunday 1 to Saturday 7, which selezioneGiornate shifts per day.
	 */
	private int giornataInizioScenario() {
		Calendar dayOfWeek = new GregorianCalendar();
		dayOfWeek.setTime(inizioScenario);
		return dayOfWeek.get(Calendar.DAY_OF_WEEK);
	}
	
	/** Restituisce le giornate dello scenario.
	 * 
	 * @param giornoInizio Il primo giorno del periodo di interesse
	 * @param giornoFine L'ultimo giorno del periodo di interesse
	 * 
	 * @return Le giornate selezionate */
	private boolean[] selezioneGiornate(int giornoInizio,int giornoFine) {
		
		// The weekday switches are read fresh from timeIntervalSource, index 0 Monday to 6 Sunday.
		boolean[] selezioneGiornate = timeIntervalSource.getEnabledDays();
		// One flag per day from giornoInizio to giornoFine inclusive; days 0 to 6 give seven
		// entries, index i standing for day giornoInizio+i.
		boolean[] giornateOK = new boolean[giornoFine - giornoInizio + 1];
		int giornoSettimanale;
		int giornataInizioScenario = giornataInizioScenario();			
				
		for(int i=0;i<(giornoFine-giornoInizio + 1);i++) {
			// giornoSettimanale+1 segue la numerazione di Calendar.DAY_OF_WEEK
			giornoSettimanale = (giornataInizioScenario + i + giornoInizio - 1)%7;
							
			// With a scenario starting on a Wednesday (4) and giornoInizio 0: i=0 gives
			// (4+0+0-1)%7 = 3, case 4 WEDNESDAY, switch index 2; i=4 gives 0, case 1 SUNDAY,
			// switch index 6. Day 0 is therefore the scenario start day.
			switch (giornoSettimanale+1) {
				case Calendar.MONDAY: giornateOK[i] = selezioneGiornate[0];
					break;
				case Calendar.TUESDAY: giornateOK[i] = selezioneGiornate[1];
					break;
				case Calendar.WEDNESDAY: giornateOK[i] = selezioneGiornate[2];
					break;
				case Calendar.THURSDAY: giornateOK[i] = selezioneGiornate[3];
					break;
				case Calendar.FRIDAY: giornateOK[i] = selezioneGiornate[4];
					break;
				case Calendar.SATURDAY: giornateOK[i] = selezioneGiornate[5];
					break;
				case Calendar.SUNDAY: giornateOK[i] = selezioneGiornate[6];
					break;
				// Only reached when the sum is negative, since % then returns a negative value.
				default:
					giornateOK[i] = false;
			}
		}
		return giornateOK;
	}
	
	/* carica nei controlli della finestra i valori salvati */
	private void caricaDati() {
		// Missing keys fall back to defaults: both directions on, bucket 30, no tail cut,
		// thresholds 10,60,180,300,600,900 and percentiles 5,25,50,85,95. Four of the six query
		// radios are stored, so an absolute stop or absolute run choice isn't restored.
		Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati("CircolatoMain");
		
		// The Boolean casts expect the types salvaDati writes into the map.
		jCheckDirezioneGiu.setSelected(valoriSalvati.get("DirezioneGiu") != null ?(Boolean)valoriSalvati.get("DirezioneGiu") : true);
		jCheckDirezioneSu.setSelected(valoriSalvati.get("DirezioneSu") != null ? (Boolean)valoriSalvati.get("DirezioneSu") : true);
		jTextArrotondamento.setText(valoriSalvati.get("Arrotondamento") != null ? valoriSalvati.get("Arrotondamento").toString() : "30");
		jTextTaglioCode.setText(valoriSalvati.get("TaglioCode") != null ? valoriSalvati.get("TaglioCode").toString() : "");
		jRadioButtonPartenza.setSelected(valoriSalvati.get("Partenza") !=null ? (Boolean)valoriSalvati.get("Partenza") : false);
		jRadioButtonArrivo.setSelected(valoriSalvati.get("Arrivo") != null ? (Boolean)valoriSalvati.get("Arrivo") : false);
		jRadioButtonSosta.setSelected(valoriSalvati.get("Sosta") != null ? (Boolean)valoriSalvati.get("Sosta") : false);
		jRadioButtonPercorrenza.setSelected(valoriSalvati.get("Percorrenza") != null ? (Boolean)valoriSalvati.get("Percorrenza") : false);
		// The LineeAggiuntive key holds only the mean checkbox; the median box always starts
		// unchecked.
		jCheckMedia.setSelected(valoriSalvati.get("LineeAggiuntive") != null ? (Boolean)valoriSalvati.get("LineeAggiuntive") : false);
		jTextSoglieRitardoIngresso.setText(valoriSalvati.get("SoglieRitardi") != null ? valoriSalvati.get("SoglieRitardi").toString() : "10,60,180,300,600,900");
		jTextPercentualiIngresso.setText(valoriSalvati.get("SogliePercentuali") != null ? valoriSalvati.get("SogliePercentuali").toString() : "5,25,50,85,95");
		// setSelected fires no action event, so no threshold conversion runs while loading.
		jRadioButtonMinutes.setSelected(valoriSalvati.get("UnitaDiTempoMinuti") != null ? (Boolean)valoriSalvati.get("UnitaDiTempoMinuti") : false);
		// Keeps the unit memory in step with the loaded unit, so the first real switch converts
		// the saved text correctly.
		lastTimeUnitStateToSeconds = !jRadioButtonMinutes.isSelected();
		
	}
	
	private void salvaDati() {
		// clear() removes every key first, including the Directory entry the export dialogs store,
		// so only the keys written below remain.
		Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati("CircolatoMain");
		
		valoriSalvati.clear();
		
		valoriSalvati.put("DirezioneGiu", jCheckDirezioneGiu.isSelected());
		valoriSalvati.put("DirezioneSu", jCheckDirezioneSu.isSelected());
		// Bucket and tail cut are stored as text; caricaDati reads them back with toString().
		valoriSalvati.put("Arrotondamento", jTextArrotondamento.getText());
		valoriSalvati.put("TaglioCode", jTextTaglioCode.getText());
		valoriSalvati.put("Partenza", jRadioButtonPartenza.isSelected());
		valoriSalvati.put("Arrivo", jRadioButtonArrivo.isSelected());
		valoriSalvati.put("Sosta", jRadioButtonSosta.isSelected());
		valoriSalvati.put("Percorrenza", jRadioButtonPercorrenza.isSelected());
		valoriSalvati.put("LineeAggiuntive", jCheckMedia.isSelected());	
		valoriSalvati.put("SoglieRitardi", jTextSoglieRitardoIngresso.getText());
		valoriSalvati.put("SogliePercentuali", jTextPercentualiIngresso.getText());
		valoriSalvati.put("UnitaDiTempoMinuti", jRadioButtonMinutes.isSelected());
		
	}

	/**
	 * Left empty: refresh notifications from the timetable don't change this window.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	/**
	 * Empty as well; the window has no save button to update.
	 */
	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * Database counterpart of the file readers: asks con for each train's per-day DaysCounter over
	 * the flagged days, adds it to the table, and merges its deviation counts into one map keyed
	 * by deviation.
	 */
	private Map<Integer, Integer> leggiCircolato(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUPTreni, int tipoQuery, int giornoInizio, int giornoFine,
			boolean[] giornateOK, int taglioTop, int taglioBottom) {
		Map<Integer, Integer> circolato = new HashMap<>();
		
		// Departure and arrival: the cut is applied here, keeping values strictly between
		// taglioBottom and taglioTop; with bottom -60 and top 600 a deviation of 600 is dropped
		// and 599 kept.
		if(tipoQuery < 3) {
			for(Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
				IDTreno idTreno = eidi.getKey();
				
				DaysCounter dc = con.leggiCircolatoPerGiornata(idTreno, 
						eidi.getValue(), tipoQuery, giornoInizio, giornoFine, giornateOK);
				
				tm.addData(idTreno, dc);
				
				Map<Integer,Integer> circolatoTemp = dc.getOccurrencesMap();	
				
				Iterator<Integer> iDeviazione = circolatoTemp.keySet().iterator();
				
				while(iDeviazione.hasNext()) {
					Integer deviazione = iDeviazione.next();
					if((deviazione>taglioBottom)&&(deviazione<taglioTop)) { 
					
						// Counts for a deviation already present are added: {60:2} plus {60:1,
						// 90:4} gives {60:3, 90:4}.
						if(circolato.containsKey(deviazione)) {
							int i = circolato.remove(deviazione);
							i += circolatoTemp.get(deviazione);
							circolato.put(deviazione, i);						
						}
						else {
							Integer i = circolatoTemp.get(deviazione);
							circolato.put(deviazione, i);
						}
					}
				}
			}	
		}
		
		// Stops pass both cuts to the connector, so every returned deviation is merged as it
		// comes.
		if(tipoQuery == 3) {
			for(Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
				IDTreno idTreno = eidi.getKey();
				
				DaysCounter dc = con.leggiSostePerGiornata(idTreno, eidi.getValue(), 
						giornoInizio, giornoFine, giornateOK, taglioTop, taglioBottom);
				
				tm.addData(idTreno, dc);
				
				Map<Integer,Integer> circolatoTemp = dc.getOccurrencesMap();	
				
				Iterator<Integer> iDeviazione = circolatoTemp.keySet().iterator();
				
				while(iDeviazione.hasNext()) {
					Integer deviazione = iDeviazione.next();
					
					if(circolato.containsKey(deviazione)) {
						int i = circolato.remove(deviazione);
						i += circolatoTemp.get(deviazione);
						circolato.put(deviazione, i);						
					}
					else {
						Integer i = circolatoTemp.get(deviazione);
						circolato.put(deviazione, i);
					}
				}					
			}				
		}
		
		// Run time needs a passage at the last location; trains without one are left out of both
		// table and histogram.
		if(tipoQuery == 4) {
			for(Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
				IDTreno idTreno = eidi.getKey();
				
				if(mapUPTreni.get(idTreno) != null) {
					
					DaysCounter dc = con.leggiPercorrenzaPerGiornata(idTreno, eidi.getValue(), 
							mapUPTreni.get(idTreno), giornoInizio, giornoFine, giornateOK, taglioTop, taglioBottom);
					
					tm.addData(idTreno, dc);
				
					Map<Integer,Integer> circolatoTemp = dc.getOccurrencesMap();	
				
					Iterator<Integer> iDeviazione = circolatoTemp.keySet().iterator();
				
					while(iDeviazione.hasNext()) {
						Integer deviazione = iDeviazione.next();
					
						if(circolato.containsKey(deviazione)) {
							int i = circolato.remove(deviazione);
							i += circolatoTemp.get(deviazione);
							circolato.put(deviazione, i);						
						}
						else {
							Integer i = circolatoTemp.get(deviazione);
							circolato.put(deviazione, i);
						}
					}
				}
			}				
		}
		
		// Absolute stop: each deviation is moved by the scheduled dwell from leggiTDS, so a -30 s
		// deviation at a 120 s dwell counts at 90. Trains without a scheduled arrival or departure
		// there stay in the table but not in the histogram.
		if(tipoQuery == 5) {
			for(Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
				IDTreno idTreno = eidi.getKey();
				
				DaysCounter dc = con.leggiSostePerGiornata(idTreno, eidi.getValue(), 
						giornoInizio, giornoFine, giornateOK, taglioTop, taglioBottom);
				
				tm.addData(idTreno, dc);
			
				Map<Integer,Integer> circolatoTemp = dc.getOccurrencesMap();	
			
				Integer tds = leggiTDS(idTreno,eidi.getValue());			
				
				if(tds != null) {
					int deviazione;
					for(Integer deviazioneTemp : circolatoTemp.keySet()) {
						deviazione = deviazioneTemp + tds;
						if(circolato.containsKey(deviazione)) {
							int i = circolato.remove(deviazione);
							i += circolatoTemp.get(deviazioneTemp);
							circolato.put(deviazione, i);						
						}
						else {
							Integer i = circolatoTemp.get(deviazioneTemp);
							circolato.put(deviazione, i);
						}
					}
				}		
			}				
		}
		
		// Same train filter as the run-time case; each deviation is then shifted as the comment
		// below describes.
		if(tipoQuery == 6) {
			for(Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
				IDTreno idTreno = eidi.getKey();
				
				if(mapUPTreni.get(idTreno) != null) {
					
					DaysCounter dc = con.leggiPercorrenzaPerGiornata(idTreno, eidi.getValue(), 
							mapUPTreni.get(idTreno), giornoInizio, giornoFine, giornateOK, taglioTop, taglioBottom);
					
					tm.addData(idTreno, dc);
				
					Map<Integer,Integer> circolatoTemp = dc.getOccurrencesMap();	
				
					int deviazione;
					// Absolute run time: each deviation is moved by the scheduled run time between
					// the two passages. leggiTDP can return null; such trains are left out of the
					// histogram but stay in the table.
					Integer tdp = leggiTDP(idTreno,eidi.getValue(),mapUPTreni.get(idTreno));
					if(tdp == null)
						continue;
					
					for(Integer deviazioneTemp : circolatoTemp.keySet()) {
						deviazione = deviazioneTemp + tdp;
					
						if(circolato.containsKey(deviazione)) {
							int i = circolato.remove(deviazione);
							i += circolatoTemp.get(deviazioneTemp);
							circolato.put(deviazione, i);						
						}
						else {
							Integer i = circolatoTemp.get(deviazioneTemp);
							circolato.put(deviazione, i);
						}
					}
				}
			}				
		}

		// The table is refreshed once after all trains have been added.
		if(tm != null)
			tm.refresh();
		
		return circolato;
	}

	/**
	 * Scheduled dwell at one passage: departure minus arrival, so arrival 36000 and departure
	 * 36120 give 120; null when either time is missing.
	 */
	private Integer leggiTDS(IDTreno idTreno, int passaggio) {
		DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoPassaggio(idTreno,passaggio);
		
		if(dpl.oraArrivo != null && dpl.oraPartenza != null)
			return dpl.oraPartenza - dpl.oraArrivo;
		
		return null;
	}
	
	/**
	 * Takes the lower passage index as origin and the higher as destination, so it works whatever
	 * order the two come in: passages 7 and 3 read the departure at 3 and the arrival at 7,
	 * returning their difference.
	 */
	private Integer leggiTDP(IDTreno idTreno, Integer passaggioDa, int passaggioA) {
		DatiPercorsoLocalita dplDa = interfacciaOrario.getViste().leggiDatiTrenoPassaggio(idTreno,passaggioDa < passaggioA ? passaggioDa : passaggioA);
		DatiPercorsoLocalita dplA = interfacciaOrario.getViste().leggiDatiTrenoPassaggio(idTreno,passaggioDa > passaggioA ? passaggioDa : passaggioA);
		
		if(dplA.oraArrivo != null && dplDa.oraPartenza != null)
			return dplA.oraArrivo - dplDa.oraPartenza;
		
		return null;
	}

	/**
	 * Replaces the train list text; the next createDataset run reads it.
	 */
	@Override
	public void updateTrainsList(String trainsList) {
		jTextAreaListaTreni.setText(trainsList);		
	}
	
}
