/*
 * Charts how train delays are spread along a corridor of consecutive arcs, as stacked bars for
 * each selected station and event type (departure, arrival, stop). The constructor loads texts and
 * saved settings, lists the corridor stations in a selection table and picks a default direction.
 * The user then sets the train list, either by hand or from the corridor or station buttons, and
 * presses refresh. A refresh turns the list into train ids and builds a station → train → passage
 * map. It loads one ElaborazioneStatistiche per selected event type and turns their cumulative
 * results into dataset bands and CSV rows. Data comes from an InterfacciaFile when one is given,
 * otherwise from the timetable interface, and closing the window stores the settings and releases
 * that interface.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ColorTableCellRenderer;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.tabelle.TableModelSelezioneStatisticheLocalita;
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

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;
import org.jfree.util.SortOrder;

/**
 * State shared across refreshes: the corridor arcs, the station name/id maps filled once at
 * construction, the statistics objects reused per event type, the dataset the chart draws, and the
 * CSV rows that each refresh replaces.
 */
public class StatisticheCorridoio extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable,TrainsListListener {

    /**
     * Gives the scenario (start date, id), the database connection and the saved-values map that
     * the constructor reads and formWindowClosing writes back.
     */
    private TrenoBase trenoBase;

    /**
     * Model of the station selection table; its row order is corridor order, and it decides which
     * stations and which event types a refresh covers.
     */
    private TableModelSelezioneStatisticheLocalita tableModelSelezioneStatisticheLocalita;

    /**
     * Localised texts for labels and messages; the constructor also compares its VersioneProgramma
     * entry with the running program version.
     */
    private ResourceBundle testi;

    /**
     * Created once by createChart inside initComponents; refreshes change its dataset contents,
     * series colours, range axis and subtitles but do not replace it.
     */
    private JFreeChart jfreechart;
    /**
     * Shared with the chart: createDataset clears and refills this same object. Series (row) order
     * follows the order in which values are first added, and the colour assignment in
     * createDataset depends on it.
     */
    private DefaultCategoryDataset dataset;
    private String titolo;

    /**
     * Corridor arcs in order, each with its arc id and the id of its opposite arc; direct arcs
     * count as the down direction. It is a copy of the constructor's list, so later changes to
     * that list do not reach here.
     */
    private LinkedList<DatiCorridoioArco> corridoio;

    /**
     * Database access for the current scenario, handed to each ElaborazioneStatistiche.caricaDati
     * call.
     */
    private DBConnector con;
    /**
     * Set from the taglioCode field just before each createDataset and passed to statisticaI and
     * statisticaIp; Integer.MAX_VALUE when the field is empty or not a number.
     */
    private int taglioCode;
    /**
     * Slots are created on first need during a refresh and then reused; slots for event types
     * never selected stay null.
     */
    private ElaborazioneStatistiche[] elaborazioneStatistiche; // indice 0 non usato, 1 (d), 2 (a), 3 (s)

    /**
     * Non-null when the window reads a file; usaFile mirrors this and chooses file calls over
     * timetable calls in most data lookups.
     */
    private InterfacciaFile interfacciaFile;
    private boolean usaFile;
    /**
     * Train the window was opened for, or null. When it is null the category radio buttons are
     * hidden, the default direction is down, and the corridor list button applies no category
     * filter.
     */
    private String numeroTreno;
    /**
     * Inclusive range of scenario day numbers to analyse; it also sizes the weekday mask and feeds
     * the dates subtitle. updateDatesTimes changes it.
     */
    private int giornoInizio;
    private int giornoFine;
    /**
     * Scenario start date, used to find the weekday of day 0 and to turn day numbers into calendar
     * dates for the subtitle.
     */
    private Date inizioScenario;
    /**
     * Display name to locality id, used to turn the names returned by the selection table back
     * into ids; built by elencaStazioniCorridoio. If two stations share a name, only the later id
     * is kept.
     */
    private Map<String, Integer> mappaNomiStazioni;
    /**
     * Locality id to display name, used for chart category labels and the CSV station column.
     */
    private Map<Integer, String> mappaNomiStazioniInversa;
    // Mappa Stazione - Treno - Passaggio
    private Map<Integer, Map<IDTreno, Integer>> mapStazioneTrenoPassaggio;

    /**
     * Code type passed to getDescrizione whenever a station or a category is named.
     */
    private IDatiTipoCodice tipoCodice;

    /**
     * Rows for CSV export, one per value added to the dataset (on tab 1 it holds the cumulative
     * value); each refresh replaces the list, so an export reflects the last refresh.
     */
    private LinkedList<DatiSalvataggioStatisticheCorridoio> datiSalvataggio = new LinkedList<>();
    /**
     * Thresholds and colours for tab 0: the mapSoglieNeg keys give the band limits, with colours
     * before the timetable in mapSoglieNeg and after it in mapSogliePos, plus coloreNegInf and
     * colorePosInf for the two open-ended bands.
     */
    private PuntualitaTableModel puntualitaTableModel;
    /**
     * Thresholds and colours for tab 1, keyed by the mapSoglie thresholds.
     */
    private MedieTableModel medieTableModel;
    /**
     * Obtained for this window in the constructor and released in formWindowClosing; even in file
     * mode it supplies arcs, localities and category data.
     */
    private InterfacciaOrario interfacciaOrario;

    /**
     * Creates new form StatisticheCorridoio
     */
    public StatisticheCorridoio() {
        // Builds only the form and leaves every data field unset.
        initComponents();
    }

    /**
     * Sets up the window for one corridor. The two day arguments form an inclusive range, iFile
     * null makes the timetable interface the data source, and numeroTreno null means no reference
     * train.
     */
    public StatisticheCorridoio(TrenoBase tb, IDatiTipoCodice tipoCodice, List<DatiCorridoioArco> listaArchi, String numeroTreno,
                                InterfacciaFile iFile, int giornoInizioCircolato, int giornoFineCircolato) {

        trenoBase = tb;
        // Requested with this window as the key; formWindowClosing releases it with the same key.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // Four slots, so the event type codes 1, 2 and 3 used in the points of interest can index
        // the array directly.
        elaborazioneStatistiche = new ElaborazioneStatistiche[4];

        this.tipoCodice = tipoCodice;
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);

        corridoio = new LinkedList<>(listaArchi);
        interfacciaFile = iFile;
        usaFile = iFile != null;
        this.numeroTreno = numeroTreno;
        giornoInizio = giornoInizioCircolato;
        giornoFine = giornoFineCircolato;
        // Copies the time value into a new Date, so later changes to the scenario's date object do
        // not reach this window.
        inizioScenario = new Date(tb.datiScenario.dataInizio.getTime());

        // Runs before any label is set: a missing bundle, or a bundle whose VersioneProgramma
        // differs from the running version, ends the process through System.exit(0).
        try {
            testi = ResourceBundle.getBundle("com.cymelia.circolato.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Read before initComponents but applied afterwards, because most of these values are set
        // on components that initComponents creates.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("StatisticheCorridoio");

        // dataset and the selection table model, like testi above, must exist before
        // initComponents, which builds the chart from dataset, reads its axis caption from testi
        // and attaches the table model to jTable1.
        dataset = new DefaultCategoryDataset();

        tableModelSelezioneStatisticheLocalita = new TableModelSelezioneStatisticheLocalita();

        initComponents();

        // initComponents stores a ChartPanel in jPanelGrafico, so this cast holds. A minimum draw
        // size of 0 and a maximum of 7680×4320 make the chart lay out at the panel's real size, up
        // to that limit, instead of being scaled from a drawing of another size.
        ChartPanel cp = (ChartPanel) jPanelGrafico;
        cp.setMinimumDrawWidth(0);
        cp.setMinimumDrawHeight(0);
        cp.setMaximumDrawWidth(7680);
        cp.setMaximumDrawHeight(4320);

        // Hands the saved values to SalvataggiFrame together with this frame; formWindowClosing
        // passes them back through SalvataggiFrame.salva.
        SalvataggiFrame.carica(this, valoriSalvati);

        setTitle(testi.getString("StatisticheCorridoio.titolo"));
        jButtonAggiorna.setText(testi.getString("StatisticheCorridoio.aggiorna"));
        jButtonModificaListaTreni.setText(testi.getString("StatisticheCorridoio.modificaListaTreni"));
        jButtonModificaListaTreniNodo.setText(testi.getString("StatisticheCorridoio.treniNodo"));
        jButtonSalvaCSV.setText(testi.getString("StatisticheCorridoio.esportaCSV"));
        jRadioDirezioneSu.setText(testi.getString("StatisticheCorridoio.direzioneSu"));
        jRadioDirezioneGiu.setText(testi.getString("StatisticheCorridoio.direzioneGiu"));
        jRadioButtonTutteCategorie.setText(testi.getString("StatisticheCorridoio.tutteCategorie"));

        // Solo se proviene dal circolato...
        if (numeroTreno != null){
            // The category id comes from the file or from the timetable, but its description is
            // always read from the timetable's common category data.
            int categoriaTrenoIniziale = usaFile ? interfacciaFile.getCategoriaTreno(interfacciaFile.leggiIDTrenoDaNumero(numeroTreno))
                    : interfacciaOrario.getTreni().getCategoriaTreno(interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno));
            String strCat = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(categoriaTrenoIniziale).getDescrizione(tipoCodice);
            jRadioButtonCategoriaCorrente.setText(MessageFormat.format(testi.getString("StatisticheCorridoio.categoriaCorrente"), strCat));
        } else {
            // With no reference train there is no current category, so both category choices are
            // hidden.
            jRadioButtonCategoriaCorrente.setVisible(false);
            jRadioButtonTutteCategorie.setVisible(false);
        }

        jLabelTaglioCode.setText(testi.getString("StatisticheCorridoio.taglioCode"));
        jLabelArriviSosteBottom.setText(testi.getString("StatisticheCorridoio.sogliaRitardoPerStimaBottom"));
        jLabelArriviSosteTop.setText(testi.getString("StatisticheCorridoio.sogliaRitardoPerStimaTop"));

        // The reference train number becomes the initial list; a null number leaves the text area
        // empty.
        jTextAreaListaTreni.setText(numeroTreno);

        jCheckLunedi.setText(testi.getString("StatisticheCorridoio.lunedi"));
        jCheckMartedi.setText(testi.getString("StatisticheCorridoio.martedi"));
        jCheckMercoledi.setText(testi.getString("StatisticheCorridoio.mercoledi"));
        jCheckGiovedi.setText(testi.getString("StatisticheCorridoio.giovedi"));
        jCheckVenerdi.setText(testi.getString("StatisticheCorridoio.venerdi"));
        jCheckSabato.setText(testi.getString("StatisticheCorridoio.sabato"));
        jCheckDomenica.setText(testi.getString("StatisticheCorridoio.domenica"));

        jTabbedTipoStatistica.setTitleAt(0, testi.getString("StatisticheCorridoio.I"));
        jTabbedTipoStatistica.setTitleAt(1, testi.getString("StatisticheCorridoio.Ip"));

        jButtonColoriDefaultBluI.setText(testi.getString("StatisticheCorridoio.coloriBluDefault"));
        jButtonColoriDefaultVerdeRossoI.setText(testi.getString("StatisticheCorridoio.coloriVerdeRossoDefault"));
        jButtonColoriDefaultM.setText(testi.getString("StatisticheCorridoio.coloriBluDefault"));

        jLabelTrainsList.setText(testi.getString("StatisticheCorridoio.listaTreni"));
        jLabel1.setText(testi.getString("StatisticheCorridoio.sottotitoli"));
        jCheckBoxSubtitleShowDOW.setText(testi.getString("StatisticheCorridoio.sottotitoliDayOfWeek"));
        jCheckBoxSubtitleShowTrains.setText(testi.getString("StatisticheCorridoio.sottotitoliTrains"));
        jCheckBoxSubtitleShowDates.setText(testi.getString("StatisticheCorridoio.sottotitoliDates"));

        // Both table models read their thresholds and colours from the same saved-values map and
        // write them back with salva() when the window closes.
        puntualitaTableModel = new PuntualitaTableModel(testi, valoriSalvati);
        jTableI.setModel(puntualitaTableModel);
        // Columns 1 and 2 of the band table hold colours (before and after the timetable) and are
        // drawn as coloured cells; column 1 of the averages table is set up the same way below.
        jTableI.getColumnModel().getColumn(1).setCellRenderer(new ColorTableCellRenderer(true));
        jTableI.getColumnModel().getColumn(2).setCellRenderer(new ColorTableCellRenderer(true));

        medieTableModel = new MedieTableModel(testi, valoriSalvati);
        jTableM.setModel(medieTableModel);
        jTableM.getColumnModel().getColumn(1).setCellRenderer(new ColorTableCellRenderer(true));


        // Saved values override the selections made in initComponents; with nothing saved, Monday
        // to Friday are ticked, the weekend is not, all subtitles are on and the numeric fields
        // are empty.
        jTextTaglioCode.setText((String) valoriSalvati.getOrDefault("taglioCode", ""));
        jCheckSabato.setSelected((Boolean) valoriSalvati.getOrDefault("sabato", false));
        jCheckDomenica.setSelected((Boolean) valoriSalvati.getOrDefault("domenica", false));

        jCheckLunedi.setSelected((Boolean) valoriSalvati.getOrDefault("lunedi", true));
        jCheckMartedi.setSelected((Boolean) valoriSalvati.getOrDefault("martedi", true));
        jCheckMercoledi.setSelected((Boolean) valoriSalvati.getOrDefault("mercoledi", true));
        jCheckGiovedi.setSelected((Boolean) valoriSalvati.getOrDefault("giovedi", true));
        jCheckVenerdi.setSelected((Boolean) valoriSalvati.getOrDefault("venerdi", true));

        jTextArriviRitardoMinimo.setText((String) valoriSalvati.getOrDefault("sosteBottom", ""));
        jTextArriviRitardoMassimo.setText((String) valoriSalvati.getOrDefault("sosteTop", ""));

        jCheckBoxSubtitleShowDOW.setSelected((Boolean) valoriSalvati.getOrDefault("subtitleDow", true));
        jCheckBoxSubtitleShowDates.setSelected((Boolean) valoriSalvati.getOrDefault("subtitleDates", true));
        jCheckBoxSubtitleShowTrains.setSelected((Boolean) valoriSalvati.getOrDefault("subtitleTrainsList", true));

        // Nothing saved leaves neither category radio selected; the corridor list button then
        // skips the category filter, while the station button in file mode still restricts the
        // list to the current category.
        Boolean tutteCategorie = (Boolean)valoriSalvati.get("tutteCategorie");
        if (tutteCategorie != null){
            if (tutteCategorie){
                jRadioButtonTutteCategorie.setSelected(true);
            } else {
                jRadioButtonCategoriaCorrente.setSelected(true);
            }
        }
        
        // Direction is not saved; it is recomputed from the reference train's path each time the
        // window opens.
        boolean isDirezioneDefaultDown = isDirezioneDefaultDown();
        if (isDirezioneDefaultDown){
            jRadioDirezioneGiu.setSelected(true);
        } else {
            jRadioDirezioneSu.setSelected(true);
        }
        
        // Must run after the table model exists and before any refresh, since createDataset looks
        // up the names and ids stored in the maps it fills.
        elencaStazioniCorridoio();

    }
    
    /**
     * Picks the default direction by counting how many arcs of the reference train's path belong
     * to the corridor in each direction. Example: three direct corridor arcs and one inverse arc
     * give 3 ≥ 1, so down; a tie also gives down.
     */
    private boolean isDirezioneDefaultDown(){
        
        // Non da circolato, restituire giù cioè il default
        if (numeroTreno == null){
            return true;
        }

        // Sets of corridor arc ids, one per direction, for constant-time lookup while walking the
        // path.
        Set<Integer> archiDirettiCorridoio = new HashSet<>();
        Set<Integer> archiInversiCorridoio = new HashSet<>();
        
        for (DatiCorridoioArco dca : corridoio){
            archiDirettiCorridoio.add(dca.idArco);
            archiInversiCorridoio.add(dca.idArcoInverso);
        }
        
        int downEdgesFound = 0;
        int upEdgesFound = 0;
        
        List<DatiPercorsoLocalita> percorso = usaFile ? interfacciaFile.getPercorso(interfacciaFile.leggiIDTrenoDaNumero(numeroTreno)) :
                interfacciaOrario.getTreni().getPercorso(interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno));
        
        // Path entries without an arc are skipped; an arc id present in both sets counts in both
        // directions.
        for (DatiPercorsoLocalita dpl : percorso){
            if (dpl.datiPercorsoArco != null){
            
                if (archiDirettiCorridoio.contains(dpl.datiPercorsoArco.idArco)){
                    downEdgesFound++;
                }

                if (archiInversiCorridoio.contains(dpl.datiPercorsoArco.idArco)){
                    upEdgesFound++;
                }
            
            }
        }
        
        return downEdgesFound >= upEdgesFound;
        
    }

    /**
     * Stores a new inclusive day range and runs the same refresh as the button, which also
     * re-reads the taglioCode field and rebuilds the chart.
     */
    public void updateDatesTimes(int inizioCircolato, int fineCircolato) {

        giornoInizio = inizioCircolato;
        giornoFine = fineCircolato;

        jButtonAggiornaActionPerformed(null);

    }

    /**
     * Rebuilds the chart data and the CSV rows from the current controls. Selected stations and
     * event types become points of interest, and the train text becomes a set of ids. Each train's
     * passage at each point is recorded, and the statistics objects for the selected event types
     * are reloaded. Sorted thresholds are then walked to add one stacked band per interval for
     * each point, and the subtitles are rebuilt last.
     */
    private void createDataset() {

        // Both delay limits default to the full int range when their fields are empty or not
        // numbers; a typed value v is passed as v − 1 for the lower limit and v + 1 for the upper.
        // Example: fields 60 and 600 give ritardoMinimo 59 and ritardoMassimo 601.
        int ritardoMassimo = Integer.MAX_VALUE;
        int ritardoMinimo = Integer.MIN_VALUE;

        try {
            ritardoMinimo = Integer.parseInt(jTextArriviRitardoMinimo.getText()) - 1;
        } catch (NumberFormatException e) {
        }

        try {
            ritardoMassimo = Integer.parseInt(jTextArriviRitardoMassimo.getText()) + 1;
        } catch (NumberFormatException e) {
        }

        // One string per selected station, in table order, holding the letters A, D and S for the
        // event types ticked for it.
        String[] tipiQuery = getTipiQuery();

        int conta = tableModelSelezioneStatisticheLocalita.getNumeroLocalitaSelezionate();
        int localitaCorrente = 0;

        // Each entry is "localityId-type", with type 2 for arrival, 3 for stop and 1 for
        // departure; later the part before the dash is parsed as the locality id and the part
        // after it as the index into elaborazioneStatistiche.
        LinkedList<String> puntiInteresse = new LinkedList<>();
        LinkedList<String> localita = tableModelSelezioneStatisticheLocalita.getLocalitaSelezionate();

        // Down direction walks the stations in table order; within one station the order is
        // arrival, stop, departure, which fixes the left-to-right category order on the chart.
        if (!jRadioDirezioneSu.isSelected()) {
            Iterator<String> iterator = localita.iterator();
            while (iterator.hasNext()) {
                String stazione = iterator.next();
                if (tipiQuery[localitaCorrente].contains("A")) {
                    puntiInteresse.add(mappaNomiStazioni.get(stazione) + "-2");
                }
                if (tipiQuery[localitaCorrente].contains("S")) {
                    puntiInteresse.add(mappaNomiStazioni.get(stazione) + "-3");
                }
                if (tipiQuery[localitaCorrente].contains("D")) {
                    puntiInteresse.add(mappaNomiStazioni.get(stazione) + "-1");
                }
                localitaCorrente++;
            }
        } else {
            // Up direction walks the stations backwards but still reads the tipiQuery entry at
            // each station's own table position: with three stations the first one visited is the
            // last, read at index 3 − 0 − 1 = 2. This relies on getLocalitaSelezionate and
            // getTipiQuery listing stations in the same order.
            Iterator<String> iterator = localita.descendingIterator();
            while (iterator.hasNext()) {
                String stazione = iterator.next();
                if (tipiQuery[conta - localitaCorrente - 1].contains("A")) {
                    puntiInteresse.add(mappaNomiStazioni.get(stazione) + "-2");
                }
                if (tipiQuery[conta - localitaCorrente - 1].contains("S")) {
                    puntiInteresse.add(mappaNomiStazioni.get(stazione) + "-3");
                }
                if (tipiQuery[conta - localitaCorrente - 1].contains("D")) {
                    puntiInteresse.add(mappaNomiStazioni.get(stazione) + "-1");
                }
                localitaCorrente++;
            }
        }

        String[] lista = null;

        // Everything from here through the series colouring, including the passage map, loading
        // the statistics and filling the dataset, sits inside this check; only the subtitle block
        // below runs outside it.
        if (jTextAreaListaTreni != null) {

            // Calcola delle mappe da passare all'estrattore dei dati, in modo da non
            // calcolare lo stesso dato a ogni query
            Set<IDTreno> idsTreno = new HashSet<>();

            // Lista di stringe con i numeri treno, con wildcard
            String testoListaTreni = jTextAreaListaTreni.getText();
            // The text may hold several train numbers with wildcards; the set keeps one copy of an
            // id matched by more than one pattern.
            if (usaFile) {
                idsTreno.addAll(interfacciaFile.getIDTrenoDaNumeroGlobMultiplo(testoListaTreni));
            } else {
                idsTreno.addAll(interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(testoListaTreni));
            }

            // Replaced at each refresh. The outer key is the locality id and the inner map is
            // train id → passage at that locality; the same map object goes to every statistics
            // loader.
            mapStazioneTrenoPassaggio = new HashMap<>();

            // A station selected for several event types appears several times here; each pass
            // rebuilds an equal map for the same key, so the result is unchanged.
            for (String s1 : puntiInteresse){
                int idLocalita = Integer.parseInt(s1.split("-")[0]);
                Map<IDTreno, Integer> mapPassaggioTreno = new HashMap<>();
                if (usaFile) {
                    for (IDTreno idTreno : idsTreno) {
                        // In file mode every train gets an entry, whatever leggiPassaggio returns;
                        // in timetable mode a train gets an entry only when data exists for it at
                        // that locality.
                        int passaggio = interfacciaFile.leggiPassaggio(idTreno, idLocalita, 1);
                        mapPassaggioTreno.put(idTreno, passaggio);
                    }
                } else {
                    for (IDTreno idTreno : idsTreno) {
                        DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno, idLocalita);
                        if (dpl != null){
                            mapPassaggioTreno.put(idTreno, dpl.passaggio);
                        }
                    }
                }
                mapStazioneTrenoPassaggio.put(idLocalita, mapPassaggioTreno);
            }

        // Slot 1 is loaded only if some departure is selected, slot 2 for arrivals and slot 3 for
        // stops. A slot not selected this time keeps older data but is not read, because the
        // points of interest only carry types selected in the table.
        for (int x = 1; x < 4; x++) {
            if ((tableModelSelezioneStatisticheLocalita.almenoUnaPartenzaSelezionata() && x == 1)
                    || (tableModelSelezioneStatisticheLocalita.almenoUnArrivoSelezionato() && x == 2)
                    || (tableModelSelezioneStatisticheLocalita.almenoUnaFermataSelezionata() && x == 3)) {
                if (elaborazioneStatistiche[x] == null) {
                    elaborazioneStatistiche[x] = new ElaborazioneStatistiche();
                }
                // Recomputed for each event type but identical each time: one flag per day from
                // giornoInizio to giornoFine.
                boolean[] giornateOK = selezioneGiornate();
                elaborazioneStatistiche[x].caricaDati(interfacciaFile, con, interfacciaOrario, mapStazioneTrenoPassaggio, x,
                        giornoInizio, giornoFine, giornateOK, ritardoMassimo, ritardoMinimo);
            }
        }

        // Tab 0 thresholds are 0 plus each saved key with both signs, sorted. Example: keys 60 and
        // 300 give −300, −60, 0, 60, 300.
        List<Integer> lSoglieI = new ArrayList<>();
        lSoglieI.add(0);
        for (int i : puntualitaTableModel.mapSoglieNeg.keySet()) {
            lSoglieI.add(i);
            lSoglieI.add(-i);
        }
        Collections.sort(lSoglieI);

        // Tab 1 thresholds are the saved keys, sorted ascending.
        List<Integer> lSoglieIp = new ArrayList<>();
        for (int i : medieTableModel.mapSoglie.keySet()) {
            lSoglieIp.add(i);
        }
        Collections.sort(lSoglieIp);

        // Cleared before refilling, so series and categories from an earlier refresh (other
        // stations, other thresholds) do not linger on the chart or in the export.
        dataset.clear();
        datiSalvataggio = new LinkedList<>();

        CategoryPlot plot = (CategoryPlot) jfreechart.getPlot();

        // Tab 0: statisticaI returns, per locality, a cumulative value up to each threshold;
        // subtracting the previous threshold's value gives the share inside each band.
        if (jTabbedTipoStatistica.getSelectedIndex() == 0) {

            for (String s1 : puntiInteresse){
                String[] s = s1.split("-");
                int idLocalita = Integer.parseInt(s[0]);
                int tipoQuery = Integer.parseInt(s[1]);
                Iterator<Integer> iSoglia = lSoglieI.iterator();
                // I
                String tipoQueryString = null;
                switch (tipoQuery) {
                    case 1:
                        tipoQueryString = " (d)";
                        break;
                    case 2:
                        tipoQueryString = " (a)";
                        break;
                    case 3:
                        tipoQueryString = " (s)";
                        break;
                    default:
                        tipoQueryString = "errore";
                }
                // Starts empty, so the value at the first threshold is used unchanged.
                Map<Integer, Double> circolatoPrecedente = new HashMap<>();
                Integer sogliaPrecedente = null;

                // Example with thresholds −60, 0, 60 and cumulative values 10, 45, 90: the bands
                // are 10 (D ≤ −60), 35 (−60 < D ≤ 0) and 45 (0 < D ≤ 60), and after the loop 100 −
                // 90 = 10 goes to 60 ≤ D.
                while (iSoglia.hasNext()) {

                    Map<Integer, Double> circolato = null;
                    int sogliaI = iSoglia.next();

                    String tipoStatistica = "error";
                    // The result is keyed by locality id; a locality missing from it adds no band
                    // for this threshold.
                    circolato = elaborazioneStatistiche[tipoQuery].statisticaI(sogliaI, taglioCode);

                    Double valore = circolato.get(idLocalita);

                    if (valore != null) {
                        if (circolatoPrecedente.get(idLocalita) != null) {
                            valore -= circolatoPrecedente.get(idLocalita);
                        }

                        // sogliaPrecedente advances only when a value was found, so a band's lower
                        // label is the last threshold that produced a value, while the subtraction
                        // uses the map from the threshold just before.
                        if (sogliaPrecedente == null) {
                            tipoStatistica = "D [s] " + "\u2264" + " " + sogliaI;
                        } else {
                            tipoStatistica = sogliaPrecedente + " < D [s] " + "\u2264" + " " + sogliaI;
                        }
                        // The category key is the station name plus the event suffix, so one
                        // station can show up to three bars.
                        dataset.addValue(valore, tipoStatistica, mappaNomiStazioniInversa.get(idLocalita) + tipoQueryString);

                        // The CSV row stores the band value and its limits; daRitardo is null for
                        // the first band.
                        DatiSalvataggioStatisticheCorridoio dssc = new DatiSalvataggioStatisticheCorridoio();
                        dssc.valore = valore;
                        dssc.localita = mappaNomiStazioniInversa.get(idLocalita) + tipoQueryString;
                        dssc.daRitardo = sogliaPrecedente;
                        dssc.aRitardo = sogliaI;

                        datiSalvataggio.add(dssc);

                        sogliaPrecedente = sogliaI;
                    }

                    // Replaced on every iteration, even when this locality had no value.
                    circolatoPrecedente = circolato;

                }

                // The remainder above the last threshold is computed against 100, so a category's
                // bands add up to 100 when the cumulative values are percentages.
                if (circolatoPrecedente.get(idLocalita) != null) {
                    double valore = 100 - circolatoPrecedente.get(idLocalita);
                    dataset.addValue(100 - circolatoPrecedente.get(idLocalita), sogliaPrecedente + " \u2264 D [s]",
                            mappaNomiStazioniInversa.get(idLocalita) + tipoQueryString);

                    DatiSalvataggioStatisticheCorridoio dssc = new DatiSalvataggioStatisticheCorridoio();
                    dssc.valore = valore;
                    dssc.localita = mappaNomiStazioniInversa.get(idLocalita) + tipoQueryString;
                    dssc.daRitardo = sogliaPrecedente;
                    dssc.aRitardo = null;

                    datiSalvataggio.add(dssc);
                }
            }

            // Colours follow row order. With n saved keys there are 2n + 2 bands: row 0 takes the
            // open-ended colour below, rows 1 to n the colours before the timetable, rows n+1 to
            // 2n the colours after it, and the last row the open-ended colour above. This holds
            // when the first category added has every band.
            CategoryItemRenderer renderer = plot.getRenderer();
            // Colours before the timetable are taken in reverse key order and colours after it in
            // key order; this pairs them with the sorted bands only when the key set iterates in
            // ascending order.
            LinkedList<Integer> listaSoglie = new LinkedList<>(puntualitaTableModel.mapSoglieNeg.keySet());
            renderer.setSeriesPaint(0, puntualitaTableModel.coloreNegInf);

            // Guarded because an empty dataset has no last row to colour.
            if (plot.getDataset().getRowCount() > 0) {
                renderer.setSeriesPaint(plot.getDataset().getRowCount() - 1, puntualitaTableModel.colorePosInf);
            }
            
            // Fixed range from 0 to 101, one unit above a full stack of 100.
            plot.getRangeAxis().setRange(0, 101);
            plot.getRangeAxis().setLabel("Percentage");

            for (int x = 0; x < listaSoglie.size(); x++) {
                renderer.setSeriesPaint(x + 1, puntualitaTableModel.mapSoglieNeg.get(listaSoglie.get(listaSoglie.size() - x - 1)));
            }

            for (int x = 0; x < listaSoglie.size(); x++) {
                renderer.setSeriesPaint(x + listaSoglie.size() + 1, puntualitaTableModel.mapSogliePos.get(listaSoglie.get(x)));
            }

        }
        // Tab 1: statisticaIp gives a cumulative value per threshold; the chart stacks the
        // differences, while the CSV keeps each cumulative value.
        if (jTabbedTipoStatistica.getSelectedIndex() == 1) {
            
            plot.getRangeAxis().setLabel("Delay [s]");

            for (String s1 : puntiInteresse){
                String[] s = s1.split("-");
                int idLocalita = Integer.parseInt(s[0]);
                int tipoQuery = Integer.parseInt(s[1]);
                Iterator<Integer> iSoglia = lSoglieIp.iterator();
                String tipoQueryString = null;
                switch (tipoQuery) {
                    case 1:
                        tipoQueryString = " (d)";
                        break;
                    case 2:
                        tipoQueryString = " (a)";
                        break;
                    case 3:
                        tipoQueryString = " (s)";
                        break;
                    default:
                        tipoQueryString = "errore";
                }
                // Ip
                Map<Integer, Double> circolatoPrecedente = new HashMap<>();
                Integer sogliaPrecedente = null;

                while (iSoglia.hasNext()) {

                    Map<Integer, Double> circolato = null;
                    int sogliaIp = iSoglia.next();

                    String tipoStatistica = "error";
                    circolato = elaborazioneStatistiche[tipoQuery].statisticaIp(sogliaIp, taglioCode);

                    Double valore = circolato.get(idLocalita);

                    if (valore != null) {

                        // Kept before the subtraction, because on this tab the CSV row stores the
                        // cumulative figure and not the band.
                        double valoreIntero = valore;

                        if (circolatoPrecedente.get(idLocalita) != null) {
                            valore -= circolatoPrecedente.get(idLocalita);
                        }

                        // The first band is labelled "%≤t" and later ones "p<%≤t"; unlike tab 0,
                        // no open-ended band follows the last threshold.
                        if (sogliaPrecedente == null) {
                            tipoStatistica = "%" + "\u2264" + sogliaIp;
                        } else {
                            tipoStatistica = sogliaPrecedente + "<%" + "\u2264" + sogliaIp;
                        }
                        dataset.addValue(valore, tipoStatistica, mappaNomiStazioniInversa.get(idLocalita) + tipoQueryString);
                        DatiSalvataggioStatisticheCorridoio dssc = new DatiSalvataggioStatisticheCorridoio();
                        dssc.valore = valoreIntero;
                        dssc.localita = mappaNomiStazioniInversa.get(idLocalita) + tipoQueryString;
                        dssc.daRitardo = sogliaPrecedente;
                        dssc.aRitardo = sogliaIp;
                        datiSalvataggio.add(dssc);

                        sogliaPrecedente = sogliaIp;

                    }

                    circolatoPrecedente = circolato;
                }

            }

            // Row x gets the colour of the x-th key in the key set's iteration order, which
            // matches the band order when that order is ascending.
            CategoryItemRenderer renderer = plot.getRenderer();
            LinkedList<Integer> listaSoglie = new LinkedList<>(medieTableModel.mapSoglie.keySet());

            for (int x = 0; x < plot.getDataset().getRowCount(); x++) {
                renderer.setSeriesPaint(x, medieTableModel.mapSoglie.get(listaSoglie.get(x)));
            }

            // Auto range here, in place of the fixed 0 to 101 used on tab 0.
            plot.getRangeAxis().setAutoRange(true);

        }

        }

        // Subtitles are rebuilt from scratch on each refresh. clearSubtitles also removes the
        // legend, which is itself a subtitle, so the legend is kept first and added back.
        if (jfreechart != null) {

            LegendTitle legend = jfreechart.getLegend();
            jfreechart.clearSubtitles();//titolo + legenda
            jfreechart.addLegend(legend);

            // Days are listed Sunday to Saturday. Each part starts with " | ", and substring(2)
            // drops the leading " |", so Monday and Tuesday give " MON | TUE".
            if (jCheckBoxSubtitleShowDOW.isSelected()) {
                StringBuilder sb = new StringBuilder();
                if (jCheckDomenica.isSelected()) {
                    sb.append(" | SUN");
                }
                if (jCheckLunedi.isSelected()) {
                    sb.append(" | MON");
                }
                if (jCheckMartedi.isSelected()) {
                    sb.append(" | TUE");
                }
                if (jCheckMercoledi.isSelected()) {
                    sb.append(" | WED");
                }
                if (jCheckGiovedi.isSelected()) {
                    sb.append(" | THR");
                }
                if (jCheckVenerdi.isSelected()) {
                    sb.append(" | FRI");
                }
                if (jCheckSabato.isSelected()) {
                    sb.append(" | SAT");
                }

                TextTitle t = new TextTitle(sb.substring(2), new Font("Tahoma", Font.PLAIN, 12), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS);
                jfreechart.addSubtitle(t);

            }

            // In file mode the file name is shown in place of the date range.
            if (jCheckBoxSubtitleShowDates.isSelected()) {
                if (usaFile) {
                    TextTitle t = new TextTitle("File: " + interfacciaFile.getFileName(),
                            new Font("Tahoma", Font.PLAIN, 12), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS);
                    jfreechart.addSubtitle(t);
                } else {
                    // Both ends of the day range are turned into dates from the scenario start
                    // with CalcoliDate.dataDaGiornata and shown as dd/MM/yyyy.
                    StringBuilder sb = new StringBuilder();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    sb.append(sdf.format(CalcoliDate.dataDaGiornata(inizioScenario, giornoInizio)));
                    sb.append(" - ");
                    sb.append(sdf.format(CalcoliDate.dataDaGiornata(inizioScenario, giornoFine)));
                    TextTitle t = new TextTitle(sb.toString(), new Font("Tahoma", Font.PLAIN, 12), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS);
                    jfreechart.addSubtitle(t);

                }
            }

            if (jCheckBoxSubtitleShowTrains.isSelected()) {
                String listaTreni = jTextAreaListaTreni.getText();
                // Line breaks in the list become commas, so the subtitle stays on one line.
                listaTreni = listaTreni.replaceAll("\n", ",");
                TextTitle t = new TextTitle("Train(s): " + listaTreni,
                        new Font("Tahoma", Font.PLAIN, 10), Color.GRAY, RectangleEdge.TOP, HorizontalAlignment.CENTER, VerticalAlignment.TOP, RectangleInsets.ZERO_INSETS);
                jfreechart.addSubtitle(t);

            }

        }
    }

    /**
     * Builds a vertical stacked bar chart over the given dataset, with a legend and without
     * tooltips or URLs, and applies the styling that does not change between refreshes. It also
     * stores the chart in jfreechart, which createDataset reads.
     */
    private JFreeChart createChart(CategoryDataset categoryDataset) {

        jfreechart = ChartFactory.createStackedBarChart(titolo, "", "", categoryDataset, PlotOrientation.VERTICAL, true, false, false);

        jfreechart.setBackgroundPaint(Color.white);

        CategoryPlot plot = (CategoryPlot) jfreechart.getPlot();

        plot.setBackgroundPaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.white);
        plot.setRangeGridlineStroke(new BasicStroke(1.0f));

        CategoryAxis domainAxis = plot.getDomainAxis();
        // Category labels are turned vertical so many station bars fit along the axis.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);

        LegendTitle legend = jfreechart.getLegend();
        legend.setVisible(true);
        legend.setPosition(RectangleEdge.RIGHT);
        // Descending order lists the series in reverse, so the last band added appears first in
        // the legend.
        legend.setSortOrder(SortOrder.DESCENDING);
        legend.setFrame(BlockBorder.NONE);

        legend.setLegendItemGraphicAnchor(RectangleAnchor.CENTER);
        legend.setLegendItemGraphicLocation(RectangleAnchor.CENTER);

        domainAxis.setLabel(testi.getString("StatisticheCorridoio.didascalia"));

        BarRenderer renderer;
        renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);
        // StandardBarPainter fills the bars flat, with no gradient.
        renderer.setBarPainter(new StandardBarPainter());

        return jfreechart;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupCategorie = new ButtonGroup();
        buttonGroupDirezione = new ButtonGroup();
        // The chart is built here from dataset, so the constructor must create dataset before
        // calling this method.
        jPanelGrafico = new ChartPanel(createChart(dataset));
        jTabbedTipoStatistica = new JTabbedPane();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTableI = new JTable();
        jButtonColoriDefaultBluI = new JButton();
        jButtonColoriDefaultVerdeRossoI = new JButton();
        jPanel3 = new JPanel();
        jButtonColoriDefaultM = new JButton();
        jScrollPane3 = new JScrollPane();
        jTableM = new JTable();
        jScrollPane4 = new JScrollPane();
        jTextAreaListaTreni = new JTextArea();
        jPanel5 = new JPanel();
        jButtonAggiorna = new JButton();
        jButtonSalvaCSV = new JButton();
        jPanel9 = new JPanel();
        jPanel10 = new JPanel();
        jCheckGiovedi = new JCheckBox();
        jCheckMercoledi = new JCheckBox();
        jCheckMartedi = new JCheckBox();
        jCheckLunedi = new JCheckBox();
        jPanel11 = new JPanel();
        jCheckDomenica = new JCheckBox();
        jCheckSabato = new JCheckBox();
        jCheckVenerdi = new JCheckBox();
        jScrollPane5 = new JScrollPane();
        jTable1 = new JTable();
        jLabel1 = new JLabel();
        jCheckBoxSubtitleShowDOW = new JCheckBox();
        jCheckBoxSubtitleShowDates = new JCheckBox();
        jCheckBoxSubtitleShowTrains = new JCheckBox();
        jPanel1 = new JPanel();
        jTextTaglioCode = new JTextField();
        jLabelTaglioCode = new JLabel();
        jLabelArriviSosteBottom = new JLabel();
        jTextArriviRitardoMinimo = new JTextField();
        jLabelArriviSosteTop = new JLabel();
        jTextArriviRitardoMassimo = new JTextField();
        jLabelTrainsList = new JLabel();
        jPanel4 = new JPanel();
        jButtonModificaListaTreni = new JButton();
        jButtonModificaListaTreniNodo = new JButton();
        jRadioButtonCategoriaCorrente = new JRadioButton();
        jRadioButtonTutteCategorie = new JRadioButton();
        jRadioDirezioneGiu = new JRadioButton();
        jRadioDirezioneSu = new JRadioButton();
        // Closing the window goes through the windowClosing listener below, which saves the
        // settings and disposes the frame.
        setDefaultCloseOperation(2);
        setCursor(new Cursor(0));
        setMinimumSize(new Dimension(600, 670));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanelGrafico.setBorder(BorderFactory.createEtchedBorder());

        GroupLayout jPanelGraficoLayout = new GroupLayout(jPanelGrafico);
        jPanelGrafico.setLayout(jPanelGraficoLayout);
        jPanelGraficoLayout.setHorizontalGroup(
            jPanelGraficoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanelGraficoLayout.setVerticalGroup(
            jPanelGraficoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        jTabbedTipoStatistica.setPreferredSize(new Dimension(586, 142));

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jTableI.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableIMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableI);

        jButtonColoriDefaultBluI.setText("Blu");
        jButtonColoriDefaultBluI.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonColoriDefaultBluIActionPerformed(evt);
            }
        });

        jButtonColoriDefaultVerdeRossoI.setText("VerdeRosso");
        jButtonColoriDefaultVerdeRossoI.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonColoriDefaultVerdeRossoIActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, -1, 459, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonColoriDefaultBluI, -1, 120, Short.MAX_VALUE)
                    .addComponent(jButtonColoriDefaultVerdeRossoI, -1, -1, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jButtonColoriDefaultBluI)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 46, Short.MAX_VALUE)
                        .addComponent(jButtonColoriDefaultVerdeRossoI))

                    .addComponent(jScrollPane1, -2, 0, Short.MAX_VALUE))
                .addContainerGap()
            )
        );

        // Tab index 0 ("I") selects the band view and index 1 ("M") the statisticaIp view in
        // createDataset; the constructor replaces both titles.
        jTabbedTipoStatistica.addTab("I", jPanel2);

        jButtonColoriDefaultM.setText("jButton1");
        jButtonColoriDefaultM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonColoriDefaultMActionPerformed(evt);
            }
        });

        jScrollPane3.setBorder(BorderFactory.createEtchedBorder());

        jTableM.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableMMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jTableM);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane3, -1, 449, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonColoriDefaultM, -2, 130, -2)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jButtonColoriDefaultM, -1, 92, Short.MAX_VALUE)
                    .addComponent(jScrollPane3, -2, 0, Short.MAX_VALUE))
                .addContainerGap())
        );

        jTabbedTipoStatistica.addTab("M", jPanel3);

        jScrollPane4.setBorder(BorderFactory.createEtchedBorder());
        jScrollPane4.setHorizontalScrollBarPolicy(31);
        jScrollPane4.setVerticalScrollBarPolicy(21);

        jTextAreaListaTreni.setColumns(20);
        jTextAreaListaTreni.setRows(5);
        jScrollPane4.setViewportView(jTextAreaListaTreni);

        jPanel5.setBorder(BorderFactory.createEtchedBorder());

        jButtonAggiorna.setText("jButton1");
        jButtonAggiorna.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiornaActionPerformed(evt);
            }
        });

        jButtonSalvaCSV.setText("jButton1");
        jButtonSalvaCSV.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaCSVActionPerformed(evt);
            }
        });

        jPanel9.setLayout(new GridLayout(1, 0));

        // These initial selections are replaced by the saved values, or by the constructor's
        // defaults, once the constructor runs.
        jCheckGiovedi.setSelected(true);
        jCheckGiovedi.setText("jCheckBox1");

        jCheckMercoledi.setSelected(true);
        jCheckMercoledi.setText("jCheckBox1");

        jCheckMartedi.setSelected(true);
        jCheckMartedi.setText("jCheckBox1");

        jCheckLunedi.setSelected(true);
        jCheckLunedi.setText("jCheckBox1");

        GroupLayout jPanel10Layout = new GroupLayout(jPanel10);
        jPanel10.setLayout(jPanel10Layout);
        jPanel10Layout.setHorizontalGroup(
            jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jCheckGiovedi, GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jCheckLunedi)
                        .addComponent(jCheckMartedi)
                        .addComponent(jCheckMercoledi)))
                .addGap(0, 0, 0))
        );
        jPanel10Layout.setVerticalGroup(
            jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addComponent(jCheckLunedi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckMartedi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckMercoledi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckGiovedi)
                .addGap(0, 0, 0))
        );

        jPanel9.add(jPanel10);

        jCheckDomenica.setText("jCheckBox1");

        jCheckSabato.setText("jCheckBox1");

        jCheckVenerdi.setSelected(true);
        jCheckVenerdi.setText("jCheckBox1");

        GroupLayout jPanel11Layout = new GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jCheckDomenica, -1, -1, Short.MAX_VALUE)
                    .addComponent(jCheckVenerdi, GroupLayout.Alignment.LEADING, -1, -1, Short.MAX_VALUE)
                    .addComponent(jCheckSabato, GroupLayout.Alignment.LEADING, -1, -1, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addComponent(jCheckVenerdi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckSabato)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckDomenica)
                .addGap(0, 0, 0))
        );

        jPanel9.add(jPanel11);

        jScrollPane5.setBorder(BorderFactory.createEtchedBorder());

        // The station table uses tableModelSelezioneStatisticheLocalita, which must exist before
        // this runs; jButtonModificaListaTreniNodo reads the selected row of this table.
        jTable1.setModel(tableModelSelezioneStatisticheLocalita);
        jScrollPane5.setViewportView(jTable1);

        jLabel1.setText("Subtitles");

        jCheckBoxSubtitleShowDOW.setSelected(true);
        jCheckBoxSubtitleShowDOW.setText("Days of week");

        jCheckBoxSubtitleShowDates.setSelected(true);
        jCheckBoxSubtitleShowDates.setText("Dates");

        jCheckBoxSubtitleShowTrains.setSelected(true);
        jCheckBoxSubtitleShowTrains.setText("Train list");

        jTextTaglioCode.setBorder(BorderFactory.createEtchedBorder());

        jLabelTaglioCode.setText("jLabel1");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTaglioCode)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTextTaglioCode))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextTaglioCode, -2, -1, -2)
                    .addComponent(jLabelTaglioCode))
                .addGap(0, 0, 0))
        );

        jLabelArriviSosteBottom.setText("jLabel1");

        jLabelArriviSosteTop.setText("jLabel2");

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, -1, -1, Short.MAX_VALUE)
                    .addComponent(jPanel9, GroupLayout.Alignment.TRAILING, -1, 284, Short.MAX_VALUE)
                    .addComponent(jButtonAggiorna, -1, -1, Short.MAX_VALUE)
                    .addComponent(jButtonSalvaCSV, GroupLayout.Alignment.TRAILING, -1, -1, Short.MAX_VALUE)
                    .addComponent(jScrollPane5, -2, 0, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel5Layout.createSequentialGroup()
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabelArriviSosteTop)
                                    .addComponent(jLabelArriviSosteBottom))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jTextArriviRitardoMinimo)
                                    .addComponent(jTextArriviRitardoMassimo)))
                            .addGroup(jPanel5Layout.createSequentialGroup()
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jCheckBoxSubtitleShowDOW)
                                    .addComponent(jCheckBoxSubtitleShowTrains)
                                    .addComponent(jCheckBoxSubtitleShowDates)
                                    .addComponent(jLabel1))
                                .addGap(0, 0, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonAggiorna)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonSalvaCSV)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane5, -1, 181, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel9, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelArriviSosteBottom, -2, 20, -2)
                    .addComponent(jTextArriviRitardoMinimo, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextArriviRitardoMassimo, -2, -1, -2)
                    .addComponent(jLabelArriviSosteTop, -2, 20, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxSubtitleShowDOW)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxSubtitleShowDates)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxSubtitleShowTrains)
                .addContainerGap())
        );

        jLabelTrainsList.setText("t list");

        jButtonModificaListaTreni.setText("treni");
        jButtonModificaListaTreni.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonModificaListaTreniActionPerformed(evt);
            }
        });

        jButtonModificaListaTreniNodo.setText("treni staz");
        jButtonModificaListaTreniNodo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonModificaListaTreniNodoActionPerformed(evt);
            }
        });

        // Each button group makes its pair exclusive; until one of a pair is selected, neither is.
        buttonGroupCategorie.add(jRadioButtonCategoriaCorrente);
        jRadioButtonCategoriaCorrente.setText("categoria corrente");

        buttonGroupCategorie.add(jRadioButtonTutteCategorie);
        jRadioButtonTutteCategorie.setText("tutte categorie");

        buttonGroupDirezione.add(jRadioDirezioneGiu);
        jRadioDirezioneGiu.setText("jRadioButton1");

        buttonGroupDirezione.add(jRadioDirezioneSu);
        jRadioDirezioneSu.setText("jRadioButton1");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonModificaListaTreniNodo, -1, -1, Short.MAX_VALUE)
                    .addComponent(jButtonModificaListaTreni, -1, -1, Short.MAX_VALUE)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonCategoriaCorrente)
                            .addComponent(jRadioDirezioneGiu))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addComponent(jRadioDirezioneSu)
                                .addContainerGap(-1, Short.MAX_VALUE))
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addComponent(jRadioButtonTutteCategorie)
                                .addGap(0, 0, Short.MAX_VALUE))))))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(17, 17, 17)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonCategoriaCorrente)
                    .addComponent(jRadioButtonTutteCategorie))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioDirezioneGiu)
                    .addComponent(jRadioDirezioneSu))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonModificaListaTreni)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonModificaListaTreniNodo)
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane4)
                    .addComponent(jPanelGrafico, -1, -1, Short.MAX_VALUE)
                    .addComponent(jTabbedTipoStatistica, -1, -1, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTrainsList)
                        .addGap(590, 590, 590)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel5, -1, -1, Short.MAX_VALUE)
                    .addComponent(jPanel4, -1, -1, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanelGrafico, -1, -1, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTabbedTipoStatistica, -2, -1, -2))
                    .addComponent(jPanel5, -1, -1, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTrainsList)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane4, -2, 124, -2))
                    .addComponent(jPanel4, -1, -1, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Reads taglioCode, where an empty field means Integer.MAX_VALUE and a non-number shows a
     * warning and falls back to the same value, then rebuilds the chart. evt is not used, which
     * lets updateDatesTimes call it with null.
     */
    private void jButtonAggiornaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAggiornaActionPerformed
        try {
            // Set first, so a value from an earlier refresh cannot remain when parsing fails.
            taglioCode = Integer.MAX_VALUE;
            String tc = jTextTaglioCode.getText();
            if (!tc.isEmpty()) {
                taglioCode = Integer.parseInt(tc);
            }
        } catch (NumberFormatException ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("StatisticheCorridoio.erroreNumero"), "", 2);
            taglioCode = Integer.MAX_VALUE;
        }
        createDataset();
    }//GEN-LAST:event_jButtonAggiornaActionPerformed

    /**
     * Exports the rows of the last refresh as semicolon-separated lines such as "Station
     * (d);null;-60;12.5". A band with no lower or upper threshold prints "null" in that column, as
     * string concatenation does for null.
     */
    private void jButtonSalvaCSVActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSalvaCSVActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogTitle(testi.getString("StatisticheCorridoio.finestraEsportaCSV"));
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter(".csv");
        jfc.setFileFilter(filter);
        // The last folder used is kept in TrenoMain.defaultData.salvataggi under this window's key
        // and reused as the starting directory.
        if (TrenoMain.defaultData.salvataggi.get("StatisticheCorridoio").get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("StatisticheCorridoio").get("Directory"));
        }
        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            String f = jfc.getSelectedFile().getPath();
            // Adds the extension when it is missing, so "report" is saved as "report.csv".
            if (!f.endsWith(".csv")) {
                f += ".csv";
            }
            // The folder is remembered even if the write then fails.
            TrenoMain.defaultData.salvataggi.get("StatisticheCorridoio").put("Directory", jfc.getSelectedFile().getParentFile());
            try {
                // Data comes from the last refresh. Before any refresh only the header is
                // written. FileNotFoundException from the constructor is the
                // IOException caught below. Write errors inside PrintStream are not thrown.
                PrintStream dst = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
                dst.println("Station;Start;End;Value");
                Iterator<DatiSalvataggioStatisticheCorridoio> iDSSC = datiSalvataggio.iterator();
                while (iDSSC.hasNext()) {
                    DatiSalvataggioStatisticheCorridoio dssc = iDSSC.next();
                    String riga = dssc.localita + ";" + dssc.daRitardo + ";" + dssc.aRitardo + ";" + dssc.valore;
                    dst.println(riga);
                }
                dst.close();
            } catch (IOException ex) {
                TrenoOptionPane.showMessageDialog(this, "Errore in scrittura file", "Errore", 2);
            }
        }

    }//GEN-LAST:event_jButtonSalvaCSVActionPerformed

    /**
     * Stores the field and checkbox values under the same keys the constructor reads, then has
     * SalvataggiFrame and both table models save their own state. It then releases the timetable
     * interface taken in the constructor and disposes the window; close() calls it with null. The
     * direction choice is not stored.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing

        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("StatisticheCorridoio");

        valoriSalvati.put("taglioCode", jTextTaglioCode.getText());
        valoriSalvati.put("domenica", jCheckDomenica.isSelected());
        valoriSalvati.put("lunedi", jCheckLunedi.isSelected());
        valoriSalvati.put("martedi", jCheckMartedi.isSelected());
        valoriSalvati.put("mercoledi", jCheckMercoledi.isSelected());
        valoriSalvati.put("giovedi", jCheckGiovedi.isSelected());
        valoriSalvati.put("venerdi", jCheckVenerdi.isSelected());
        valoriSalvati.put("sabato", jCheckSabato.isSelected());
        valoriSalvati.put("sosteBottom", jTextArriviRitardoMinimo.getText());
        valoriSalvati.put("sosteTop", jTextArriviRitardoMassimo.getText());
        valoriSalvati.put("subtitleDow", jCheckBoxSubtitleShowDOW.isSelected());
        valoriSalvati.put("subtitleDates", jCheckBoxSubtitleShowDates.isSelected());
        valoriSalvati.put("subtitleTrainsList", jCheckBoxSubtitleShowTrains.isSelected());
        valoriSalvati.put("tutteCategorie", jRadioButtonTutteCategorie.isSelected());

        SalvataggiFrame.salva(this, valoriSalvati);

        puntualitaTableModel.salva();
        medieTableModel.salva();

        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

        dispose();

    }//GEN-LAST:event_formWindowClosing

    /**
     * A double-click on a colour column opens a chooser that starts from the cell's colour, or
     * black if the cell holds none; cancelling returns null and changes nothing. The chart shows
     * new colours at the next refresh, when createDataset reads them from the model.
     */
    private void jTableIMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableIMouseClicked
        int col = jTableI.columnAtPoint(evt.getPoint());
        if (col > 0 && evt.getClickCount() > 1) {
            int row = jTableI.rowAtPoint(evt.getPoint());
            Object o = puntualitaTableModel.getValueAt(row, col);
            Color c = Color.black;
            if (o instanceof Color) {
                c = (Color) o;
            }
            Color newColor = JColorChooser.showDialog(this, testi.getString("StatisticheCorridoio.colore"), c);
            if (newColor != null) {
                if (col == 1) { // Quelli prima dell'orario
                    puntualitaTableModel.setColor(row, true, newColor);
                } else { // Quelli dopo l'orario
                    puntualitaTableModel.setColor(row, false, newColor);
                }
            }
        }
    }//GEN-LAST:event_jTableIMouseClicked

    private void jButtonColoriDefaultBluIActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonColoriDefaultBluIActionPerformed
        puntualitaTableModel.impostaColoriBluDefault();
    }//GEN-LAST:event_jButtonColoriDefaultBluIActionPerformed

    /**
     * Same as the band table, but here only column 1 is editable, and there is a single colour per
     * row.
     */
    private void jTableMMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableMMouseClicked
        int col = jTableM.columnAtPoint(evt.getPoint());
        if (col == 1 && evt.getClickCount() > 1) {
            int row = jTableM.rowAtPoint(evt.getPoint());
            Object o = medieTableModel.getValueAt(row, col);
            Color c = Color.black;
            if (o instanceof Color) {
                c = (Color) o;
            }
            Color newColor = JColorChooser.showDialog(this, testi.getString("StatisticheCorridoio.colore"), c);
            if (newColor != null) {
                medieTableModel.setColor(row, newColor);
            }
        }
    }//GEN-LAST:event_jTableMMouseClicked

    private void jButtonColoriDefaultMActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonColoriDefaultMActionPerformed
        medieTableModel.impostaColoriDefault();
    }//GEN-LAST:event_jButtonColoriDefaultMActionPerformed

    private void jButtonColoriDefaultVerdeRossoIActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonColoriDefaultVerdeRossoIActionPerformed
        puntualitaTableModel.impostaColoriVerdeRossoDefault();
    }//GEN-LAST:event_jButtonColoriDefaultVerdeRossoIActionPerformed

    /**
     * Replaces the train list with the trains that use the corridor arcs in the chosen direction
     * or directions over the range 0 to 86400, optionally limited to the reference train's
     * category. The numbers are sorted with ComparatoreNumeroTreno and joined with ", ".
     */
    private void jButtonModificaListaTreniActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModificaListaTreniActionPerformed
        List<Integer> listaArchiDiretti = new ArrayList<>();
        List<Integer> listaArchiInversi = new ArrayList<>();

        // Dall'elenco dei nodi, recupero gli id degli archi sia in direzione diretta
        // sia in direzione inversa

        Iterator<DatiCorridoioArco> iArco = corridoio.iterator();
        while (iArco.hasNext()) {
            DatiCorridoioArco dca = iArco.next();
            listaArchiDiretti.add(dca.idArco);
            listaArchiInversi.add(dca.idArcoInverso);
        }

        List<String> treniVisualizzatiTemp = new ArrayList<>();

        // In file mode the allowed categories come from all trains matching numeroTreno as a
        // pattern, and the DatiPercorso entries are reduced to distinct train ids before their
        // numbers are read.
        if (usaFile) {
            HashSet<DatiPercorso> sdp = new HashSet<>();
            if (jRadioDirezioneGiu.isSelected()) {
                sdp.addAll(interfacciaFile.leggiTreni(0, 86400, listaArchiDiretti));
            }
            if (jRadioDirezioneSu.isSelected()) {
                sdp.addAll(interfacciaFile.leggiTreni(0, 86400, listaArchiInversi));
            }

            HashSet<IDTreno> setTreni = new HashSet<>();

            // Solo se proviene dal circolato...
            // Se si vogliono filtrare i treni della categoria di quello corrente...
            if (numeroTreno != null && jRadioButtonCategoriaCorrente.isSelected()) {
                HashSet<Integer> categorie = new HashSet<>();
                for (IDTreno idT : interfacciaFile.getIDTrenoDaNumeroGlob(numeroTreno)) {
                    categorie.add(interfacciaFile.getCategoriaTreno(idT));
                }
                for (DatiPercorso dp : sdp) {
                    if (categorie.contains(interfacciaFile.getCategoriaTreno(dp.idTreno))) {
                        setTreni.add(dp.idTreno);
                    }
                }
            } else {
                for (DatiPercorso dp : sdp) {
                    setTreni.add(dp.idTreno);
                }
            }
            for (IDTreno idT : setTreni) {
                treniVisualizzatiTemp.add(interfacciaFile.getNumeroTreno(idT));
            }

        } else {

            // In timetable mode the reference train is looked up by its exact number; if it is not
            // found, no category filter is applied.
            HashSet<IDTreno> setTreni = new HashSet<>();
            if (jRadioDirezioneGiu.isSelected()) {
                setTreni.addAll(interfacciaOrario.getViste().getTreniArco(new HashSet<>(listaArchiDiretti), 0, 86400));
            }
            if (jRadioDirezioneSu.isSelected()) {
                setTreni.addAll(interfacciaOrario.getViste().getTreniArco(new HashSet<>(listaArchiInversi), 0, 86400));
            }

            // Se proviene dal circolato e si sono filtrati i treni della categoria corrente...
            if (numeroTreno != null && jRadioButtonCategoriaCorrente.isSelected()) {
                IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
                if (idT != null) {
                    int categoriaRef = interfacciaOrario.getTreni().getCategoriaTreno(idT);
                    Iterator<IDTreno> iT = setTreni.iterator();
                    while (iT.hasNext()) {
                        IDTreno idT2 = iT.next();
                        int cat = interfacciaOrario.getTreni().getCategoriaTreno(idT2);
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // on the set being walked.
                        if (cat != categoriaRef) {
                            iT.remove();
                        }
                    }
                }
            }

            for (IDTreno idT : setTreni) {
                treniVisualizzatiTemp.add(interfacciaOrario.getTreni().getNumeroTreno(idT));
            }

        }

        Comparator<String> comparatoreTreni = new ComparatoreNumeroTreno<>();
        Collections.sort(treniVisualizzatiTemp, comparatoreTreni);


        String s = "";
        Iterator<String> is = treniVisualizzatiTemp.iterator();
        while (is.hasNext()) {
            s += is.next();
            if (is.hasNext()) {
                s += ", ";
            }
        }
        jTextAreaListaTreni.setText(s);
    }//GEN-LAST:event_jButtonModificaListaTreniActionPerformed

    /**
     * Replaces the train list with the trains at one station chosen in the station table. For a
     * selected row k from 1 to the corridor size, the code takes the origin of arc k − 1 and uses
     * arcs k − 1 and k − 2; for row size + 1 it takes the destination of the last arc. Example
     * with 3 arcs: row 2 gives the origin of arc 1 with arcs 0 and 1, and row 4 gives the
     * destination of arc 2.
     */
    private void jButtonModificaListaTreniNodoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModificaListaTreniNodoActionPerformed
        String s = "";
        int localita = -1;
        int index = jTable1.getSelectedRow();
        // No selection (−1) and row 0 return at once, leaving the list as it is.
        if (index <= 0) {
            return;
        }

        HashSet<Integer> archiUp = new HashSet<>();
        HashSet<Integer> archiDown = new HashSet<>();

        // A row beyond size + 1 leaves localita at −1 and both arc sets empty.
        if (index <= corridoio.size() + 1) {

            if (index == corridoio.size() + 1) {
                localita = interfacciaOrario.getInfrastruttura().mapArchi().get(corridoio.get(index - 2).idArco).idLocalitaDestinazione;
                // Serve per sapere quali treni sono pari e quali dispari
                archiUp.add(corridoio.get(index - 2).idArcoInverso);
                archiDown.add(corridoio.get(index - 2).idArco);
            } else {
                localita = interfacciaOrario.getInfrastruttura().mapArchi().get(corridoio.get(index - 1).idArco).idLocalitaProvenienza;
                // Serve per sapere quali treni sono pari e quali dispari
                archiUp.add(corridoio.get(index - 1).idArcoInverso);
                archiDown.add(corridoio.get(index - 1).idArco);
                if (index > 1) {
                    archiUp.add(corridoio.get(index - 2).idArcoInverso);
                    archiDown.add(corridoio.get(index - 2).idArco);
                }
            }

        }

        List<String> treniVisualizzatiTemp = new ArrayList<>();

        // File mode ignores the direction buttons and the arc sets: it asks the file for the train
        // numbers at the locality within the allowed categories, and the set drops duplicates.
        if (usaFile) {

            HashSet<String> trains = new HashSet<>();
            HashSet<Integer> categorie = new HashSet<>();
            if (numeroTreno == null || jRadioButtonTutteCategorie.isSelected()) {
                // tutte le categorie
                for (IDatiCategoriaTreno id : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                    categorie.add(id.getID());
                }
            } else {
                for (IDTreno idT : interfacciaFile.getIDTrenoDaNumeroGlob(numeroTreno)) {
                    categorie.add(interfacciaFile.getCategoriaTreno(idT));
                }
            }
            // Uses the same time range, 0 to 86400, as the corridor list button.
            trains.addAll(interfacciaFile.leggiTreniCategorie(0, 86400, Collections.singleton(localita), categorie));
            treniVisualizzatiTemp.addAll(trains);

        } else {

            // Timetable mode keeps a train when the arc recorded in its path entry at this station
            // is one of the adjacent down or up arcs, according to the direction selected.
            HashSet<IDTreno> setTreni = new HashSet<>();

            // First the trains touching the locality, then their path entries at that locality;
            // each entry's arc decides its direction.
            Set<IDTreno> listTreni = interfacciaOrario.getViste().getTreniLoc(Collections.singleton(localita));
            Set<DatiPercorsoLocalita> sdpl = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(listTreni, localita);
            if (jRadioDirezioneGiu.isSelected()) {
                for (DatiPercorsoLocalita dpl : sdpl) {
                    if (dpl.datiPercorsoArco != null) {
                        if (archiDown.contains(dpl.datiPercorsoArco.idArco)) {
                            setTreni.add(dpl.idTreno);
                        }
                    }
                }
            }
            if (jRadioDirezioneSu.isSelected()) {
                for (DatiPercorsoLocalita dpl : sdpl) {
                    if (dpl.datiPercorsoArco != null) {
                        if (archiUp.contains(dpl.datiPercorsoArco.idArco)) {
                            setTreni.add(dpl.idTreno);
                        }
                    }
                }
            }

            // Se proviene dal circolato e si sono filtrati i treni della categoria corrente...
            if (numeroTreno != null && jRadioButtonCategoriaCorrente.isSelected()) {
                IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
                if (idT != null) {
                    int categoriaRef = interfacciaOrario.getTreni().getCategoriaTreno(idT);
                    Iterator<IDTreno> iT = setTreni.iterator();
                    while (iT.hasNext()) {
                        IDTreno idT2 = iT.next();
                        int cat = interfacciaOrario.getTreni().getCategoriaTreno(idT2);
                        if (cat != categoriaRef) {
                            iT.remove();
                        }
                    }
                }
            }

            for (IDTreno idT : setTreni) {
                treniVisualizzatiTemp.add(interfacciaOrario.getTreni().getNumeroTreno(idT));
            }

        }

        Comparator<String> comparatoreTreni = new ComparatoreNumeroTreno<>();
        Collections.sort(treniVisualizzatiTemp, comparatoreTreni);

        Iterator<String> is = treniVisualizzatiTemp.iterator();
        while (is.hasNext()) {
            s += is.next();
            if (is.hasNext()) {
                s += ", ";
            }
        }
        jTextAreaListaTreni.setText(s);

    }//GEN-LAST:event_jButtonModificaListaTreniNodoActionPerformed

    /**
     * Weekday of the scenario start in Calendar numbering, from 1 for Sunday to 7 for Saturday,
     * using GregorianCalendar's default time zone.
     */
    private int giornataInizioScenario() {

        Calendar dayOfWeek = new GregorianCalendar();
        dayOfWeek.setTime(inizioScenario);
        int giorno = dayOfWeek.get(Calendar.DAY_OF_WEEK);

        return giorno;

    }
    
    /**
     * Returns one flag per analysed day, true when that day's weekday box is ticked; returns null
     * before the checkboxes exist.
     */
    private boolean[] selezioneGiornate() {

        if (jCheckLunedi == null) {
            return null;
        }

        // Indexed from Monday = 0 to Sunday = 6.
        boolean[] selezioneGiornate = new boolean[7];

        selezioneGiornate[0] = jCheckLunedi.isSelected();
        selezioneGiornate[1] = jCheckMartedi.isSelected();
        selezioneGiornate[2] = jCheckMercoledi.isSelected();
        selezioneGiornate[3] = jCheckGiovedi.isSelected();
        selezioneGiornate[4] = jCheckVenerdi.isSelected();
        selezioneGiornate[5] = jCheckSabato.isSelected();
        selezioneGiornate[6] = jCheckDomenica.isSelected();

        // Length giornoFine − giornoInizio + 1; index i stands for day giornoInizio + i.
        boolean[] giornateOK = new boolean[giornoFine - giornoInizio + 1];

        int giornataInizioScenario = giornataInizioScenario();

        for (int i = 0; i < giornoFine - giornoInizio + 1; i++) {
            // Example: a scenario starting on a Wednesday (4), giornoInizio 0, i 0 gives (4 + 0 +
            // 0 − 1) % 7 = 3, plus 1 is 4, Wednesday, so day 0 takes the Wednesday box; i 4 gives
            // (4 + 4 − 1) % 7 = 0, plus 1 is 1, Sunday.
            int giornoSettimanale = (giornataInizioScenario + i + giornoInizio - 1) % 7;
            // Numerazione come Calendar.DAY_OF_WEEK: 1 = domenica ... 7 = sabato
            switch (giornoSettimanale + 1) {
                case 1:
                    giornateOK[i] = selezioneGiornate[6];
                    break;
                case 2:
                    giornateOK[i] = selezioneGiornate[0];
                    break;
                case 3:
                    giornateOK[i] = selezioneGiornate[1];
                    break;
                case 4:
                    giornateOK[i] = selezioneGiornate[2];
                    break;
                case 5:
                    giornateOK[i] = selezioneGiornate[3];
                    break;
                case 6:
                    giornateOK[i] = selezioneGiornate[4];
                    break;
                case 7:
                    giornateOK[i] = selezioneGiornate[5];
                    break;
                default:
                    giornateOK[i] = false;
                    break;
            }

        }

        return giornateOK;

    }

    /**
     * Fills the station table and both name maps with one row per arc for its origin station, then
     * one row for the destination of the last arc, so n arcs give n + 1 stations in corridor
     * order. Each row holds the name, true, true, false and the locality id; an empty corridor
     * gives an empty table.
     */
    private void elencaStazioniCorridoio() {

        mappaNomiStazioni = new HashMap<>();
        mappaNomiStazioniInversa = new HashMap<>();

        DatiCorridoioArco dca = null;
        Iterator<DatiCorridoioArco> iDCA = corridoio.iterator();

        LinkedList< LinkedList<Object>> data = new LinkedList<>();

        while (iDCA.hasNext()) {

            dca = iDCA.next();
            int idLoc = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaProvenienza;
            String nome = interfacciaOrario.getInfrastruttura().mapLocalita().get(interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaProvenienza).getDescrizione(tipoCodice);

            LinkedList<Object> riga = new LinkedList<>();
            mappaNomiStazioni.put(nome, interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaProvenienza);
            mappaNomiStazioniInversa.put(interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaProvenienza, nome);
            riga.addLast(nome);
            riga.addLast(true);
            riga.addLast(true);
            riga.addLast(false);
            // The id is appended after the row is queued, but the queued object is this same list,
            // so the row still ends with the id.
            data.addLast(riga);
            riga.addLast(idLoc);
        }

        // After the loop, dca still refers to the last arc.
        if (dca != null) {

            int idLoc = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaDestinazione;
            String nome = interfacciaOrario.getInfrastruttura().mapLocalita().get(interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaDestinazione).getDescrizione(tipoCodice);

            LinkedList<Object> riga = new LinkedList<>();
            mappaNomiStazioni.put(nome, interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaDestinazione);
            mappaNomiStazioniInversa.put(interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaDestinazione, nome);
            riga.addLast(nome);
            riga.addLast(true);
            riga.addLast(true);
            riga.addLast(false);

            riga.addLast(idLoc);
            data.addLast(riga);

        }

        tableModelSelezioneStatisticheLocalita.setData(data);
    }

    /**
     * Example: a station with arrival and stop selected gives "AS", and one with nothing ticked
     * gives an empty string; the array has one entry per selected station.
     */
    private String[] getTipiQuery() {

        String[] tipiQuery = new String[tableModelSelezioneStatisticheLocalita.getNumeroLocalitaSelezionate()];

        // Cattura i tipiQuery
        int i = 0;
        for (int idLocalita : tableModelSelezioneStatisticheLocalita.getListaIdLocalitaSelezionate()) {
            boolean arrivo = tableModelSelezioneStatisticheLocalita.isArrivoSelezionato(idLocalita);
            boolean partenza = tableModelSelezioneStatisticheLocalita.isPartenzaSelezionata(idLocalita);
            boolean fermata = tableModelSelezioneStatisticheLocalita.isFermataSelezionata(idLocalita);
            tipiQuery[i++] = (arrivo ? "A" : "") + (partenza ? "D" : "") + (fermata ? "S" : "");
        }

        return tipiQuery;

    }

    /**
     * Printing does nothing in this window.
     */
    @Override
    public void print() {
    }

    /**
     * Saving opens the same CSV export dialog as the button.
     */
    @Override
    public void save() {
        jButtonSalvaCSVActionPerformed(null);
    }

    /**
     * Takes the same path as closing the window: the settings are saved, the timetable interface
     * is released and the frame is disposed.
     */
    @Override
    public void close() {
        formWindowClosing(null);
    }

    //Da TimetableRefreshable
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Lasciamo che la query venga rifatta a mano.
    }

    /**
     * Replaces the train list text; the chart changes only at the next refresh.
     */
    @Override
    public void updateTrainsList(String trainsList) {
        jTextAreaListaTreni.setText(trainsList);
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

// <editor-fold defaultstate="collapsed" desc="Variabili">
    private ButtonGroup buttonGroupCategorie;
    private ButtonGroup buttonGroupDirezione;
    private JButton jButtonAggiorna;
    private JButton jButtonColoriDefaultBluI;
    private JButton jButtonColoriDefaultM;
    private JButton jButtonColoriDefaultVerdeRossoI;
    private JButton jButtonModificaListaTreni;
    private JButton jButtonModificaListaTreniNodo;
    private JButton jButtonSalvaCSV;
    private JCheckBox jCheckBoxSubtitleShowDOW;
    private JCheckBox jCheckBoxSubtitleShowDates;
    private JCheckBox jCheckBoxSubtitleShowTrains;
    private JCheckBox jCheckDomenica;
    private JCheckBox jCheckGiovedi;
    private JCheckBox jCheckLunedi;
    private JCheckBox jCheckMartedi;
    private JCheckBox jCheckMercoledi;
    private JCheckBox jCheckSabato;
    private JCheckBox jCheckVenerdi;
    private JLabel jLabel1;
    private JLabel jLabelArriviSosteBottom;
    private JLabel jLabelArriviSosteTop;
    private JLabel jLabelTaglioCode;
    private JLabel jLabelTrainsList;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel9;
    /**
     * Holds the ChartPanel created in initComponents.
     */
    private JPanel jPanelGrafico;
    private JRadioButton jRadioButtonCategoriaCorrente;
    private JRadioButton jRadioButtonTutteCategorie;
    private JRadioButton jRadioDirezioneGiu;
    private JRadioButton jRadioDirezioneSu;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JTabbedPane jTabbedTipoStatistica;
    /**
     * Shows the station selection model.
     */
    private JTable jTable1;
    private JTable jTableI;
    private JTable jTableM;
    /**
     * Read at each refresh and by the trains subtitle; rewritten by both list buttons and by
     * updateTrainsList.
     */
    private JTextArea jTextAreaListaTreni;
    private JTextField jTextArriviRitardoMassimo;
    private JTextField jTextArriviRitardoMinimo;
    private JTextField jTextTaglioCode;
    // End of variables declaration
// </editor-fold>
}
