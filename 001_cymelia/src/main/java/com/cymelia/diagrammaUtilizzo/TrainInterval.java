/*
 * Swing window that measures train traffic on a chosen station, arc or corridor over a date and
 * hour window split into equal buckets. It can either count departures and arrivals per bucket
 * (capacity) or gather per-bucket headways through HeadwayHelper. The selectable elements come
 * from description maps built once in the constructor for each code type. Timetable records come
 * from getPercorsi and are limited to trains whose collection is marked active. Each calculation
 * fills distribuzione and localitaOrdinate; reloadTable then builds the table dataset and calls
 * reloadGraph for the bar chart, so a change of direction button only re-renders and never
 * recounts. Form settings are read from the module's saved values at construction and written back
 * on closing, which also releases the timetable interface.
 */
package com.cymelia.diagrammaUtilizzo;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.beans.PropertyVetoException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Results live in instance fields shared by the calculate, reload and facade methods rather than
 * being passed between them. interval stays 0 until a calculation parses it, which makes both
 * reload methods return at once before the first run.
 */
public class TrainInterval extends TrenoFrame implements TimetableRefreshable {

    /**
     * Serves both as the key of this window's saved-values map and as the prefix of its own keys
     * in the text bundle.
     */
    private static final String NOME_MODULO = "TrainInterval";

    private InterfacciaOrario io;
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private DefaultCategoryDataset datasetGrafico;
    private DefaultCategoryDataset datasetTabella;
    private ChartPanel chartPanel;
    private JFreeChart graficoIntervalloTreni;
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * True while the constructor runs, so combo events fired during setup, such as restoring the
     * saved code type, return before the description maps exist. It is cleared just before the
     * first real listing.
     */
    private boolean init = true;

    /**
     * Per code type, description to station. The TreeMap keeps the element combo in alphabetical
     * order, and two stations with the same description leave only the one put last.
     */
    protected Map<IDatiTipoCodice, TreeMap<String, DatiLocalita>> mapTipoCodiceDescrizioneLocalita = new HashMap<>();
    /**
     * Per code type, description to arc. An arc with no description of its own may still appear
     * under a name built from its end stations and its line.
     */
    protected Map<IDatiTipoCodice, TreeMap<String, DatiArco>> mapTipoCodiceDescrizioneArco = new HashMap<>();
    /**
     * Corridors by name, the same for every code type, so the corridor list does not change when
     * the code type does.
     */
    protected TreeMap<String, DatiCorridoio> mapTipoCodiceDescrizioneCorridoio = new TreeMap<>();
    /**
     * Lines by id, read only while the constructor names arcs that lack a description.
     */
    private Map<Integer, DatiLinea> mapLinee;

    private final Intervallo.MyTimeFormat dateFormatStart = new Intervallo.MyTimeFormat("D HH:mm");
    /**
     * Time pattern handed to every Intervallo built as a chart or table column.
     */
    private final Intervallo.MyTimeFormat dateFormatEnd = new Intervallo.MyTimeFormat("HH:mm");

    /**
     * Table model bound to jTableData in the constructor; reloadGraph notifies it of structure
     * changes.
     */
    private JTableTrainIntervalModel jTableModel;

    /**
     * Station id as text mapped to its display name, rebuilt by reloadTable. The keys use the same
     * text form as the table dataset's row keys.
     */
    private Map<String, String> nomiLocalita;
    /**
     * Ids, as text, of stations left out of the chart. The table ignores this set, and no
     * calculation clears it, so hidden stations stay hidden across runs.
     */
    private Set<String> localitaNascoste;

    /**
     * Results of the last calculation: a count per key for capacity, a headway value per key for
     * headway. As a TreeMap without a comparator, it needs ChiaveDistribuzione keys that are
     * mutually comparable.
     */
    private Map<ChiaveDistribuzione, Integer> distribuzione;
    /**
     * Stations in the order they were first met, without repeats. Both reload methods walk this
     * list to fix the order of rows and series.
     */
    private ArrayList<DatiLocalita> localitaOrdinate;
    /**
     * Requested window of the last calculation. Its length divided by interval, remainder dropped,
     * gives the number of buckets shown.
     */
    private TimeInterval timeInterval;
    /**
     * Bucket length parsed from the interval field, whose label gives it in seconds.
     */
    private int interval;
    /**
     * Span in hours as parsed by the last calculation.
     */
    private int timeSpan;


    /**
     * Creates new form TrainInterval
     */
    public TrainInterval() {
        // Builds only the widgets and leaves io, testi and the description maps unset, so the
        // calculations need the other constructor.
        initComponents();
    }

    public TrainInterval(TrenoBase tb) {

        // Timetable interface tied to this frame; formWindowClosing hands it back through
        // releaseInterfacciaOrario.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        trenoBase = tb;

        mapLinee = io.getInfrastruttura().mapLinee();

        // The text bundle must load before initComponents, because building the chart reads axis
        // labels from it. A missing bundle, or one whose VersioneProgramma differs from the
        // running program's, ends the whole JVM with status 0.
        try {
            String packageTesti = "com.cymelia.diagrammaUtilizzo.testi";
            testi = ResourceBundle.getBundle(packageTesti, TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // The saved settings are fetched now but applied only after the widgets and description
        // maps exist.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);

        // These must exist before initComponents, which builds the chart panel around
        // datasetGrafico and gives tipoCodiceModel to the code-type combo.
        datasetGrafico = new DefaultCategoryDataset();
        datasetTabella = new DefaultCategoryDataset();
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        distribuzione = new TreeMap<>();
        localitaOrdinate =  new ArrayList<>();

        initComponents();

        nomiLocalita = new HashMap<>();
        localitaNascoste = new HashSet<>();

        // The model is given datasetTabella and nomiLocalita. reloadTable clears and refills both
        // in place rather than replacing them, and this model replaces the placeholder set by the
        // generated code.
        jTableModel = new JTableTrainIntervalModel(testi, datasetTabella, nomiLocalita, this);
        jTableData.setModel(jTableModel);

        // initComponents created jPanelGraph as a ChartPanel, so this cast holds.
        chartPanel = (ChartPanel) jPanelGraph;
        // A zero minimum and a large maximum draw size let JFreeChart draw at the panel's real
        // size. Outside these bounds it would draw at the limit size and scale the image.
        chartPanel.setMinimumDrawWidth(0);
        chartPanel.setMinimumDrawHeight(0);
        chartPanel.setMaximumDrawWidth(7680);  // larger than 1920 (Full HD)
        chartPanel.setMaximumDrawHeight(4320);  // larger than 1080 (Full HD)

        // Same day/month/year pattern used to save the date and to parse it back from the
        // settings.
        datePicker1.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));

        datePicker1.setShowNoneButton(false);
        // The picker's veto policy is built from the scenario's start and end dates.
        datePicker1.setVetoPolicy(new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine));

        // Replaces the placeholder texts of the generated code with localised ones. The
        // station-mode direction labels are set later by the radio-button handlers.
        this.setTitle(testi.getString(NOME_MODULO+".title"));

        this.jLabelTypeName.setText(testi.getString("DiagrammaUtilizzo.tipoCodice"));
        this.jRadioButtonStation.setText(testi.getString("DiagrammaUtilizzo.localita"));
        this.jRadioButtonEdge.setText(testi.getString("DiagrammaUtilizzo.archi"));
        this.jLabelElementSelection.setText(testi.getString(NOME_MODULO + ".elemento"));

        this.jLabelDate.setText(testi.getString("DiagrammaUtilizzo.data"));
        this.jLabelBegining.setText(testi.getString("DiagrammaUtilizzo.inizio"));
        this.jLabelTimespan.setText(testi.getString("DiagrammaUtilizzo.durata"));
        this.jLabelInterval.setText(testi.getString("DiagrammaUtilizzo.intervalloOrario"));

        this.jButtonCalculateCapacity.setText(testi.getString(NOME_MODULO + ".calcolaCapacita"));
        this.jButtonCalculateHeadway.setText(testi.getString(NOME_MODULO + ".calcolaHeadway"));

        this.jRadioButtonForward.setText(testi.getString("DiagrammaUtilizzo.andata"));
        this.jRadioButtonBackward.setText(testi.getString("DiagrammaUtilizzo.ritorno"));
        this.jLabelDirection.setText(testi.getString(NOME_MODULO + ".direzione"));

        this.jRadioButtonCorridor.setText(testi.getString(NOME_MODULO + ".corridoi"));

        this.jCheckBoxIncludePassing.setText(testi.getString(NOME_MODULO + ".includiTreniDiPassaggio"));

        // Costruzione mappe dati

        for (IDatiTipoCodice dtc : io.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            TreeMap<String, DatiLocalita> tm = new TreeMap<>();
            for (DatiLocalita dl : io.getInfrastruttura().mapLocalita().values()) {
                if (dl.getDescrizione(dtc) != null) {
                    tm.put(dl.getDescrizione(dtc), dl);
                }
            }
            mapTipoCodiceDescrizioneLocalita.put(dtc, tm);

            TreeMap<String, DatiArco> tm2 = new TreeMap<>();
            for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
                if (da.getDescrizione(dtc) != null ) {
                    tm2.put(da.getDescrizione(dtc), da);
                } else {
                    // The fallback name needs a line id that is present in mapLinee and a
                    // description of that line for this code type.
                    if (da.idLinea != null) {
                        if (mapLinee.containsKey(da.idLinea)) {
                            DatiLinea dl = mapLinee.get(da.idLinea);
                            if (dl.getDescrizione(dtc) != null) {
                                // Both end stations are expected to be in mapLocalita, since their
                                // descriptions are read without a null check on the station
                                // itself.
                                DatiLocalita dl1 = io.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza);
                                DatiLocalita dl2 = io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione);
                                String descr1 = "-";
                                String descr2 = "-";
                                if (dl1.getDescrizione(dtc) != null) {
                                    descr1 = dl1.getDescrizione(dtc);
                                }
                                if (dl2.getDescrizione(dtc) != null) {
                                    descr2 = dl2.getDescrizione(dtc);
                                }
                                // A composite name equal to another arc's name replaces the
                                // earlier arc in the map.
                                String descr = descr1 + "→" + descr2 + " - " + dl.getDescrizione(dtc);
                                tm2.put(descr, da);
                            }
                        }
                    }
                }
            }
            mapTipoCodiceDescrizioneArco.put(dtc, tm2);
        }

        // Corridors without a name are not listed, and the cast expects every corridor here to be
        // a DatiCorridoio.
        for (IDatiCorridoio dc : io.getInfrastruttura().mapCorridoi().values()) {
            if (dc.getNomeCorridoio() != null) {
                mapTipoCodiceDescrizioneCorridoio.put(dc.getNomeCorridoio(), (DatiCorridoio)dc);
            }
        }


        // Defaults when nothing was saved: passing trains included, an interval of 3600, and empty
        // begin and span fields that the user must fill before calculating.
        jCheckBoxIncludePassing.setSelected((Boolean)valoriSalvati.getOrDefault("IncludePassing", true));
        this.jTextFieldHourlyInterval.setText(valoriSalvati.getOrDefault("HourlyInterval", "3600").toString());
        this.jTextFieldBeginHour.setText(valoriSalvati.getOrDefault("BeginHour", "").toString());
        this.jTextFieldTimeSpan.setText(valoriSalvati.getOrDefault("TimeSpan", "").toString());
        // Selecting the saved code type may fire the combo's action listener, which returns at
        // once because init is still true.
        Integer idTipoCodice = (Integer)valoriSalvati.get("CodeType");
        if (idTipoCodice != null) {
            tipoCodiceModel.setSelectedItemId(idTipoCodice);
        }
        // The date is stored as dd/MM/yyyy text; with none saved, the scenario start date is used.
        // Text that fails to parse, or a date the veto policy rejects, is ignored and the picker
        // keeps its current date.
        String savedDate = (String)valoriSalvati.get("Data");
        try {
            if (savedDate != null) {
                this.datePicker1.setDate(new SimpleDateFormat("dd/MM/yyyy").parse(savedDate));
            } else {
                this.datePicker1.setDate(tb.datiScenario.dataInizio);
            }
        } catch (PropertyVetoException | ParseException ignored) {
        }

        // SalvataggiFrame receives the same map here, and again through salva when the window
        // closes.
        SalvataggiFrame.carica(this, valoriSalvati);

        // Only now, with the maps built, is the element combo filled for the selected mode; every
        // earlier call was stopped by init.
        init=false;
        updateElementsList();
    }



    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        jPanel2 = new javax.swing.JPanel();
        jComboBoxTipoCodice = new javax.swing.JComboBox<>();
        jLabelTypeName = new javax.swing.JLabel();
        jRadioButtonStation = new javax.swing.JRadioButton();
        jRadioButtonEdge = new javax.swing.JRadioButton();
        jRadioButtonCorridor = new javax.swing.JRadioButton();
        jLabelElementSelection = new javax.swing.JLabel();
        jComboBoxElement = new javax.swing.JComboBox<>();
        jTextFieldBeginHour = new javax.swing.JTextField();
        jLabelBegining = new javax.swing.JLabel();
        jLabelTimespan = new javax.swing.JLabel();
        jTextFieldTimeSpan = new javax.swing.JTextField();
        jTextFieldHourlyInterval = new javax.swing.JTextField();
        jLabelInterval = new javax.swing.JLabel();
        jButtonCalculateCapacity = new javax.swing.JButton();
        datePicker1 = new com.michaelbaranov.microba.calendar.DatePicker();
        jLabelDate = new javax.swing.JLabel();
        jLabelDirection = new javax.swing.JLabel();
        jRadioButtonForward = new javax.swing.JRadioButton();
        jRadioButtonBackward = new javax.swing.JRadioButton();
        jCheckBoxIncludePassing = new javax.swing.JCheckBox();
        jButtonCalculateHeadway = new javax.swing.JButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableData = new javax.swing.JTable();
        // Building the panel also stores the chart in graficoIntervalloTreni, through which the
        // calculations restyle it. testi and datasetGrafico must already be set.
        jPanelGraph = new ChartPanel(creaGraficoTreniCorridoio(datasetGrafico));

        jButton1.setText("jButton1");

        // Closing is left to formWindowClosing, which saves the settings, releases the timetable
        // interface and then disposes the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel2.setMaximumSize(new java.awt.Dimension(100, 32767));

        jComboBoxTipoCodice.setModel((ComboBoxModel) tipoCodiceModel);
        jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jLabelTypeName.setText("Type name1");

        buttonGroup1.add(jRadioButtonStation);
        jRadioButtonStation.setText("Stations1");
        jRadioButtonStation.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonStationItemStateChanged(evt);
            }
        });
        jRadioButtonStation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonStationActionPerformed(evt);
            }
        });

        buttonGroup1.add(jRadioButtonEdge);
        jRadioButtonEdge.setText("Edges1");
        jRadioButtonEdge.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonEdgeItemStateChanged(evt);
            }
        });

        buttonGroup1.add(jRadioButtonCorridor);
        // Corridor mode is the default. It is set before the listener is attached, so no item
        // event fires for it.
        jRadioButtonCorridor.setSelected(true);
        jRadioButtonCorridor.setText("Corridors1");
        jRadioButtonCorridor.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonCorridorItemStateChanged(evt);
            }
        });
        jRadioButtonCorridor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonCorridorActionPerformed(evt);
            }
        });

        jLabelElementSelection.setText("Station/edge/corridor1");

        jLabelBegining.setText("Begin [Hour] 1");

        jLabelTimespan.setText("Time span [Hour] 1");

        jLabelInterval.setText("Interval [s] 1");

        jButtonCalculateCapacity.setText("Calculate1");
        jButtonCalculateCapacity.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCalculateCapacityActionPerformed(evt);
            }
        });

        jLabelDate.setText("Data1 [gg/mm/aaaa]");

        jLabelDirection.setText("Direction1");

        buttonGroup2.add(jRadioButtonForward);
        // Forward starts selected, so the views first show PARTENZA keys.
        jRadioButtonForward.setSelected(true);
        jRadioButtonForward.setText("Forward1");
        jRadioButtonForward.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonForwardActionPerformed(evt);
            }
        });

        buttonGroup2.add(jRadioButtonBackward);
        jRadioButtonBackward.setText("Backward1");
        jRadioButtonBackward.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonBackwardActionPerformed(evt);
            }
        });

        jCheckBoxIncludePassing.setSelected(true);
        jCheckBoxIncludePassing.setText("Include passing trains1");
        jCheckBoxIncludePassing.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxIncludePassingActionPerformed(evt);
            }
        });

        jButtonCalculateHeadway.setText("CalculateHeadway1");
        jButtonCalculateHeadway.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCalculateHeadwayActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonCalculateCapacity, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jComboBoxElement, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(jLabelDirection)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jRadioButtonForward)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jRadioButtonBackward))
                            .addComponent(jCheckBoxIncludePassing))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(datePicker1, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelDate, javax.swing.GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(jPanel2Layout.createSequentialGroup()
                                        .addComponent(jTextFieldBeginHour, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabelBegining))
                                    .addGroup(jPanel2Layout.createSequentialGroup()
                                        .addComponent(jTextFieldTimeSpan, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabelTimespan))
                                    .addGroup(jPanel2Layout.createSequentialGroup()
                                        .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabelTypeName))
                                    .addComponent(jRadioButtonStation)
                                    .addComponent(jRadioButtonEdge)
                                    .addComponent(jRadioButtonCorridor)
                                    .addComponent(jLabelElementSelection)
                                    .addGroup(jPanel2Layout.createSequentialGroup()
                                        .addComponent(jTextFieldHourlyInterval, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabelInterval)))
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(jButtonCalculateHeadway, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTypeName))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonStation)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonEdge)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonCorridor)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelElementSelection)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxElement, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabelDate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(datePicker1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldBeginHour, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelBegining))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldTimeSpan, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTimespan))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldHourlyInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelInterval))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxIncludePassing)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelDirection)
                    .addComponent(jRadioButtonForward)
                    .addComponent(jRadioButtonBackward))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonCalculateCapacity)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonCalculateHeadway)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jSplitPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jSplitPane1.setDividerLocation(500);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        // Placeholder model, replaced by JTableTrainIntervalModel in the constructor.
        jTableData.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(jTableData);

        jSplitPane1.setBottomComponent(jScrollPane1);

        javax.swing.GroupLayout jPanelGraphLayout = new javax.swing.GroupLayout(jPanelGraph);
        jPanelGraph.setLayout(jPanelGraphLayout);
        jPanelGraphLayout.setHorizontalGroup(
            jPanelGraphLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 562, Short.MAX_VALUE)
        );
        jPanelGraphLayout.setVerticalGroup(
            jPanelGraphLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 498, Short.MAX_VALUE)
        );

        // In a vertical split the left component is the top one, so the chart sits above the
        // table.
        jSplitPane1.setLeftComponent(jPanelGraph);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jSplitPane1)
                .addGap(18, 18, 18)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 679, Short.MAX_VALUE)
            .addComponent(jPanel2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Stores the current form state under this module's saved values. The text fields are kept
     * exactly as typed, valid or not, and the date uses the same dd/MM/yyyy form the constructor
     * parses.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        valoriSalvati.put("IncludePassing", this.jCheckBoxIncludePassing.isSelected());
        valoriSalvati.put("HourlyInterval", this.jTextFieldHourlyInterval.getText());
        valoriSalvati.put("BeginHour", this.jTextFieldBeginHour.getText());
        valoriSalvati.put("TimeSpan", this.jTextFieldTimeSpan.getText());
        // Stores the id of the selected code type, which the constructor restores through
        // setSelectedItemId.
        valoriSalvati.put("CodeType", tipoCodiceModel.getSelectedItemId());
        valoriSalvati.put("Data", new SimpleDateFormat("dd/MM/yyyy").format(datePicker1.getDate()));
        SalvataggiFrame.salva(this, valoriSalvati);
        // Hands back the timetable interface obtained for this frame in the constructor, after the
        // settings are saved and before the window is freed.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * A new code type brings new descriptions, so the list is rebuilt while keeping the selected
     * position.
     */
    private void jComboBoxTipoCodiceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceActionPerformed
        updateElementsList(true);
    }//GEN-LAST:event_jComboBoxTipoCodiceActionPerformed

    /**
     * Rebuilds without restoring the position, so the first element ends up selected.
     */
    private void updateElementsList() {
        updateElementsList(false);
    }


    /**
     * Refills the element combo with the keys of the current mode: stations or arcs of the
     * selected code type, or corridor names.
     */
    private void updateElementsList(boolean preserveSelection) {
        if (init) return;
        // The position is read before clearing, because after removeAllItems and re-adding, the
        // combo selects the first item added.
        int selected = jComboBoxElement.getSelectedIndex();
        jComboBoxElement.removeAllItems();
        if (jRadioButtonStation.isSelected()) {
            // Stations and arcs come from the map of the selected code type, whose TreeMap keys
            // are already sorted.
            TreeMap<String, DatiLocalita> tm = mapTipoCodiceDescrizioneLocalita.get(getTipoCodiceSelezionato());
            for (String s : tm.keySet()) {
                jComboBoxElement.addItem(s);
            }
        } else {
            if (jRadioButtonEdge.isSelected()) {
                TreeMap<String, DatiArco> tm = mapTipoCodiceDescrizioneArco.get(getTipoCodiceSelezionato());
                for (String s : tm.keySet()) {
                    jComboBoxElement.addItem(s);
                }
            } else {  // RadioButtonCorridor selected
                for (String s : mapTipoCodiceDescrizioneCorridoio.keySet()) {
                    jComboBoxElement.addItem(s);
                }
            }
        }

        // The selection is restored only by position, so after changing the code type the same
        // index may point at a different element. An index past the end of a shorter list leaves
        // the first item selected.
        if (selected > 0 && preserveSelection && selected < jComboBoxElement.getItemCount()) {
            jComboBoxElement.setSelectedIndex(selected);
        }
    }

    /**
     * The code type selected in the combo model chooses which description maps are listed and
     * read.
     */
    private IDatiTipoCodice getTipoCodiceSelezionato() {
        return tipoCodiceModel.getSelectedItem();
    }

    private void jRadioButtonStationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonStationActionPerformed
    }//GEN-LAST:event_jRadioButtonStationActionPerformed

    private void jRadioButtonCorridorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonCorridorActionPerformed
    }//GEN-LAST:event_jRadioButtonCorridorActionPerformed

    /**
     * Station mode labels the direction buttons as departure and arrival. Only the SELECTED event
     * acts, so deselecting the previous button does nothing.
     */
    private void jRadioButtonStationItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonStationItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateElementsList();
            jRadioButtonForward.setText(testi.getString(NOME_MODULO + ".partenza"));
            jRadioButtonBackward.setText(testi.getString(NOME_MODULO + ".arrivo"));
        }
    }//GEN-LAST:event_jRadioButtonStationItemStateChanged

    /**
     * In arc mode, PARTENZA keys are runs along the selected arc and ARRIVO keys are runs along
     * its inverse, so the buttons read forward and return.
     */
    private void jRadioButtonEdgeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonEdgeItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateElementsList();
            jRadioButtonForward.setText(testi.getString("DiagrammaUtilizzo.andata"));
            jRadioButtonBackward.setText(testi.getString("DiagrammaUtilizzo.ritorno"));

        }
    }//GEN-LAST:event_jRadioButtonEdgeItemStateChanged

    /**
     * Corridor mode counts the same way as arc mode, so it uses the same forward and return
     * labels.
     */
    private void jRadioButtonCorridorItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonCorridorItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateElementsList();
            jRadioButtonForward.setText(testi.getString("DiagrammaUtilizzo.andata"));
            jRadioButtonBackward.setText(testi.getString("DiagrammaUtilizzo.ritorno"));

        }
    }//GEN-LAST:event_jRadioButtonCorridorItemStateChanged

    /**
     * Counts trains per bucket, replacing the results of the previous calculation.
     */
    private void jButtonCalculateCapacityActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCalculateCapacityActionPerformed
        calculateCapacity();
    }//GEN-LAST:event_jButtonCalculateCapacityActionPerformed

    private void jCheckBoxIncludePassingActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxIncludePassingActionPerformed
    }//GEN-LAST:event_jCheckBoxIncludePassingActionPerformed

    /**
     * Switching direction only re-renders the last results from distribuzione and does not
     * recount, so edited form fields take effect only at the next calculation.
     */
    private void jRadioButtonBackwardActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonBackwardActionPerformed
        reloadTable();
    }//GEN-LAST:event_jRadioButtonBackwardActionPerformed

    private void jRadioButtonForwardActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonForwardActionPerformed
        reloadTable();
    }//GEN-LAST:event_jRadioButtonForwardActionPerformed

    /**
     * Computes headways instead of counts. It shares distribuzione with the capacity calculation,
     * so the views show whichever ran last.
     */
    private void jButtonCalculateHeadwayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCalculateHeadwayActionPerformed
        calculateHeadway();
    }//GEN-LAST:event_jButtonCalculateHeadwayActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private com.michaelbaranov.microba.calendar.DatePicker datePicker1;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButtonCalculateCapacity;
    private javax.swing.JButton jButtonCalculateHeadway;
    private javax.swing.JCheckBox jCheckBoxIncludePassing;
    private javax.swing.JComboBox<String> jComboBoxElement;
    private javax.swing.JComboBox<String> jComboBoxTipoCodice;
    private javax.swing.JLabel jLabelBegining;
    private javax.swing.JLabel jLabelDate;
    private javax.swing.JLabel jLabelDirection;
    private javax.swing.JLabel jLabelElementSelection;
    private javax.swing.JLabel jLabelInterval;
    private javax.swing.JLabel jLabelTimespan;
    private javax.swing.JLabel jLabelTypeName;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanelGraph;
    private javax.swing.JRadioButton jRadioButtonBackward;
    private javax.swing.JRadioButton jRadioButtonCorridor;
    private javax.swing.JRadioButton jRadioButtonEdge;
    private javax.swing.JRadioButton jRadioButtonForward;
    private javax.swing.JRadioButton jRadioButtonStation;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTable jTableData;
    private javax.swing.JTextField jTextFieldBeginHour;
    private javax.swing.JTextField jTextFieldHourlyInterval;
    private javax.swing.JTextField jTextFieldTimeSpan;
    // End of variables declaration//GEN-END:variables

    private void calculateCapacity() {
        // Parses the window and bucket length, then gathers timetable records of active trains on
        // the selected element. Each qualifying time inside the window is counted into
        // distribuzione, under a key built from the record, the passage type, the station id and
        // the bucket index. A bucket length of zero or less returns before anything is cleared,
        // keeping the previous results. Only NumberFormatException is caught; any other failure
        // reaches the event thread.
        try {
            timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePicker1.getDate(), jTextFieldBeginHour.getText(), (jTextFieldTimeSpan.getText()));
            interval = Integer.parseInt(jTextFieldHourlyInterval.getText());
            if (interval <= 0)
                return;
            Map<Integer, DatiCollezione> mapCollezioni = io.getRotabili().mapCollezioni();
            // Trains whose collection is not marked active are dropped in every mode.
            Set<Integer> idCollezioniAttive = mapCollezioni.values().stream().filter(dc -> dc.attivo).map(dc -> dc.idCollezione).collect(Collectors.toSet());
            localitaOrdinate.clear();
            // Shared by every record, and in corridor mode by every arc, so each station enters
            // localitaOrdinate only once.
            Map<Integer, Boolean> addedStations = new HashMap<>();



            // Cleared before the empty-element check, so an empty list leaves distribuzione empty
            // while the table and chart keep what they last drew.
            distribuzione.clear();
            // An empty element list leaves nothing to count, in every mode.
            if (jComboBoxElement.getSelectedItem() == null)
                return;
            if (jRadioButtonStation.isSelected()) {

                // In station mode, localitaOrdinate holds just the chosen station.
                DatiLocalita dl = mapTipoCodiceDescrizioneLocalita.get(getTipoCodiceSelezionato()).get((String) jComboBoxElement.getSelectedItem());
                // Every arc starting or ending at the station is queried; records located at other
                // stations are then filtered out below.
                int idLocalita = dl.idLocalita;
                localitaOrdinate.add(dl);

                // Preleva tutte le relazioni treno-percorso per il tempo assegnato
                Set<Integer> archi = io.getInfrastruttura().mapArchi().values().stream().filter(datiArco -> datiArco.idLocalitaDestinazione == idLocalita || datiArco.idLocalitaProvenienza == idLocalita).map(da -> da.idArco).collect(Collectors.toSet());
                // ottieni percorsi in base ad attività/scenario
                // e per treni che fermano nella località
                io.getViste().getPercorsi(timeInterval, archi)
                        .stream()
                        .filter(dp -> {
                            int idCollezionetreno = io.getTreni().getCollezioneTreno(dp.idTreno);
                            return idCollezioniAttive.contains(idCollezionetreno);
                        })
                        .filter(datiPercorso -> datiPercorso.idLocalita == dl.idLocalita)
                        .forEach(datiPercorso -> {
                            int chiaveLocalita = datiPercorso.idLocalita;

                            // Passing trains count only when the checkbox is ticked. A stopping
                            // train can give both an ARRIVO and a PARTENZA key, each bucketed by
                            // its own time. For example, with a start of 25200 and an interval of
                            // 1800, an arrival at 27000 and a departure at 27060 both land in
                            // bucket 1.
                            if (jCheckBoxIncludePassing.isSelected() || !TipoPassaggio.TRANSITO.equals(datiPercorso.tipoPassaggio)) {
                                // The window bounds are inclusive at both ends. A time exactly at
                                // the end maps to one bucket past the last full one, and
                                // reloadGraph and reloadTable later filter it out against
                                // the number of intervals in the window.
                                if (datiPercorso.oraArrivo != null && datiPercorso.oraArrivo >= timeInterval.getTempoInizio() && datiPercorso.oraArrivo <= timeInterval.getTempoFine()) {
                                    ChiaveDistribuzione key = new ChiaveDistribuzione(datiPercorso, TipoPassaggio.ARRIVO, chiaveLocalita, valoreToIndiceIntervallo(timeInterval.getTempoInizio(), interval, datiPercorso.oraArrivo));
                                    distribuzione.merge(key, 1, (count, val) -> count + val);
                                }
                                if (datiPercorso.oraPartenza != null && datiPercorso.oraPartenza >= timeInterval.getTempoInizio() && datiPercorso.oraPartenza <= timeInterval.getTempoFine()) {
                                    ChiaveDistribuzione key = new ChiaveDistribuzione(datiPercorso, TipoPassaggio.PARTENZA, chiaveLocalita, valoreToIndiceIntervallo(timeInterval.getTempoInizio(), interval, datiPercorso.oraPartenza));
                                    distribuzione.merge(key, 1, (count, val) -> count + val);
                                }
                            }
                        });
            } else {
                if (jRadioButtonEdge.isSelected()) {
                    // The arc comes from the code-type map. Its inverse is the first arc found on
                    // the same line with swapped ends, and Objects.equals lets two arcs with no
                    // line match each other.
                    DatiArco arcoDiretto = mapTipoCodiceDescrizioneArco.get(getTipoCodiceSelezionato()).get((String) jComboBoxElement.getSelectedItem());
                    //un arco corrisponde a un id localita, uno di provenienza e uno di destinazione

                    // trova l'arco inverso
                    DatiArco arcoInverso = io.getInfrastruttura().mapArchi().values().stream().filter(arco -> Objects.equals(arco.idLinea, arcoDiretto.idLinea) && arco.idLocalitaDestinazione == arcoDiretto.idLocalitaProvenienza && arco.idLocalitaProvenienza == arcoDiretto.idLocalitaDestinazione)
                            .findFirst().orElse(null);

                    // Preleva tutte le relazioni treno-percorso per il tempo assegnato
                    // ottieni percorsi in base ad attività/scenario
                    // e per treni che fermano nella località
                    io.getViste()
                            .getPercorsi(timeInterval, (arcoInverso == null)?Collections.singleton(arcoDiretto.idArco):Arrays.asList(arcoDiretto.idArco, arcoInverso.idArco))
                            .stream()
                            .filter(dp -> {
                                int idCollezionetreno = io.getTreni().getCollezioneTreno(dp.idTreno);
                                return idCollezioniAttive.contains(idCollezionetreno);
                            })
                            .filter(datiPercorso -> datiPercorso.idLocalita == arcoDiretto.idLocalitaDestinazione || datiPercorso.idLocalita == arcoDiretto.idLocalitaProvenienza)

                            .filter(datiPercorso -> datiPercorso.oraPartenza != null)
                            .filter(datiPercorso -> datiPercorso.idArcoUscente != null)
                            .forEach(datiPercorso -> {
                                // Only records with a departure time and an outgoing arc reach
                                // here, and the departure time is the only time used, in both
                                // directions.
                                int chiaveLocalita = datiPercorso.idLocalita;
                                Integer oraPassaggio = datiPercorso.oraPartenza;

                                // Adds the record's station to localitaOrdinate the first time it
                                // is met, even when the time below falls outside the window. The
                                // order follows the records as getPercorsi returns them.
                                localitaOrdinate.addAll(io.getInfrastruttura().mapLocalita().values().stream().filter(l -> {
                                            boolean addStation = (l.idLocalita == datiPercorso.idLocalita) && !(addedStations.getOrDefault(l.idLocalita, false));
                                            if (addStation)
                                                addedStations.put(l.idLocalita, true);
                                            return addStation;
                                        }).collect(Collectors.toList()));

                                if (oraPassaggio <= timeInterval.getTempoFine() && oraPassaggio >= timeInterval.getTempoInizio()) {

                                    if (jCheckBoxIncludePassing.isSelected() || !TipoPassaggio.TRANSITO.equals(datiPercorso.tipoPassaggio)) {
                                        // A departure from the arc's origin onto the arc counts as
                                        // PARTENZA with the origin's id. A departure from the
                                        // inverse arc's origin onto the inverse counts as ARRIVO
                                        // with that station's id, which is the arc's destination.
                                        // Both directions are timed at departure. The earlier null
                                        // filter lets idArcoUscente be unboxed here.
                                        if (datiPercorso.idLocalita == arcoDiretto.idLocalitaProvenienza && datiPercorso.idArcoUscente == arcoDiretto.idArco) {
                                            ChiaveDistribuzione key = new ChiaveDistribuzione(datiPercorso, TipoPassaggio.PARTENZA, chiaveLocalita, valoreToIndiceIntervallo(timeInterval.getTempoInizio(), interval, oraPassaggio));
                                            distribuzione.merge(key, 1, (count, val) -> count + val);
                                        }
                                        if (arcoInverso != null && datiPercorso.idLocalita == arcoInverso.idLocalitaProvenienza && datiPercorso.idArcoUscente == arcoInverso.idArco) {
                                            ChiaveDistribuzione key = new ChiaveDistribuzione(datiPercorso, TipoPassaggio.ARRIVO, chiaveLocalita, valoreToIndiceIntervallo(timeInterval.getTempoInizio(), interval, oraPassaggio));
                                            distribuzione.merge(key, 1, (count, val) -> count + val);
                                        }
                                    }
                                }
                            });
                } else { // RadioButtonCorridor selected
                    if (jComboBoxElement.getSelectedItem() == null)
                        return;
                    // Each corridor arc carries its own inverse id, so no line search is made.
                    // Counts from all arcs accumulate in one map, and a station shared by
                    // consecutive arcs collects keys from both.
                    DatiCorridoio dc = mapTipoCodiceDescrizioneCorridoio.get((String) jComboBoxElement.getSelectedItem());
                    // un corridoio è formato da vari corridoi-arco che vanno reiterati
                    for(DatiCorridoioArco dca : dc.getDatiCorridoioArchi()) {
                        // The direct arc must exist in mapArchi, otherwise get throws
                        // NoSuchElementException. A missing inverse only narrows the query to one
                        // arc.
                        DatiArco arcoDiretto = io.getInfrastruttura().mapArchi().values().stream().filter(a -> (a.idArco == dca.idArco)).findFirst().get();
                        DatiArco arcoInverso = io.getInfrastruttura().mapArchi().values().stream().filter(a -> a.idArco == dca.idArcoInverso).findFirst().orElse(null);
                        io.getViste()
                                .getPercorsi(timeInterval, (arcoInverso == null)?Collections.singleton(arcoDiretto.idArco):Arrays.asList(arcoDiretto.idArco, arcoInverso.idArco))
                                .stream()
                                .filter(dp -> {
                                    int idCollezionetreno = io.getTreni().getCollezioneTreno(dp.idTreno);
                                    return idCollezioniAttive.contains(idCollezionetreno);
                                })
                                .filter(datiPercorso -> datiPercorso.idLocalita == arcoDiretto.idLocalitaDestinazione || datiPercorso.idLocalita == arcoDiretto.idLocalitaProvenienza)
                                .filter(datiPercorso -> datiPercorso.oraPartenza != null)
                                .filter(datiPercorso -> datiPercorso.idArcoUscente != null)
                                .forEach(datiPercorso -> {
                                    int chiaveLocalita = datiPercorso.idLocalita;
                                    Integer oraPassaggio = datiPercorso.oraPartenza;
                                    localitaOrdinate.addAll(io.getInfrastruttura().mapLocalita().values().stream().filter(l -> {
                                        boolean addStation = (l.idLocalita == datiPercorso.idLocalita) && !(addedStations.getOrDefault(l.idLocalita, false));
                                        if (addStation)
                                            addedStations.put(l.idLocalita, true);
                                        return addStation;
                                    }).collect(Collectors.toList()));

                                    if (oraPassaggio <= timeInterval.getTempoFine() && oraPassaggio >= timeInterval.getTempoInizio()) {

                                        if (jCheckBoxIncludePassing.isSelected() || !TipoPassaggio.TRANSITO.equals(datiPercorso.tipoPassaggio)) {
                                            if (datiPercorso.idLocalita == arcoDiretto.idLocalitaProvenienza && datiPercorso.idArcoUscente == arcoDiretto.idArco) {
                                                ChiaveDistribuzione key = new ChiaveDistribuzione(datiPercorso, TipoPassaggio.PARTENZA, chiaveLocalita, valoreToIndiceIntervallo(timeInterval.getTempoInizio(), interval, oraPassaggio));
                                                distribuzione.merge(key, 1, (count, val) -> count + val);
                                            }
                                            if (arcoInverso != null && datiPercorso.idLocalita == arcoInverso.idLocalitaProvenienza && datiPercorso.idArcoUscente == arcoInverso.idArco) {
                                                ChiaveDistribuzione key = new ChiaveDistribuzione(datiPercorso, TipoPassaggio.ARRIVO, chiaveLocalita, valoreToIndiceIntervallo(timeInterval.getTempoInizio(), interval, oraPassaggio));
                                                distribuzione.merge(key, 1, (count, val) -> count + val);
                                            }
                                        }
                                    }
                                });
                    }
                }
            }

            // The span is parsed only after counting. An invalid span therefore stops before the
            // refresh, even though distribuzione already holds the new counts.
            timeSpan = Integer.parseInt(jTextFieldTimeSpan.getText().trim());
            // reloadTable also reloads the chart, so this one call refreshes both views.
            reloadTable();

            // Stile di grafico
            CategoryPlot plot = (CategoryPlot) graficoIntervalloTreni.getPlot();
            BarRenderer renderer = (BarRenderer) plot.getRenderer();
            renderer.setItemMargin(0);
            plot.setBackgroundPaint(new Color(240, 240, 240));

            chartPanel.getChart().setTitle(jComboBoxElement.getSelectedItem().toString() + " - " + testi.getString(NOME_MODULO+".capacita"));
            plot.getRangeAxis().setLabel(testi.getString(NOME_MODULO+".nomeAsseOrdinateGrafico"));

        } catch (NumberFormatException ex) {
            System.out.println("NFE: Some number was not inserted or is not valid!");
        }
    }


    /**
     * Follows calculateCapacity, but feeds the records to two HeadwayHelper objects over a window
     * widened on each side. It then converts their per-bucket headways into distribuzione. Begin
     * and span are parsed as whole numbers before any record is read.
     */
    private void calculateHeadway() {
        try {
            // la fascia oraria mostrata e analizzata è quella richiesta, tranne i valori dell'ultimo intervallo
            // che *devono* prendere treni anche del primo intervallo del giorno dopo,
            // *e* del primo intervallo prima (per chiudere il primo intervallo ammesso)
            int beginHour = Integer.parseInt(this.jTextFieldBeginHour.getText());
            timeSpan = Integer.parseInt(this.jTextFieldTimeSpan.getText()); // variabile d'istanza
            timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePicker1.getDate(), beginHour, timeSpan);
            // time interval interno comprende anche primo e ultimo intervallo precedente e successivo
            // a quello richiesto
            TimeInterval internalTimeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePicker1.getDate(), beginHour-1, timeSpan+2);

            interval = Integer.parseInt(jTextFieldHourlyInterval.getText());
            // Checked after both windows are built, so a non-positive interval returns with the
            // previous results untouched.
            if (interval <= 0)
                return;
            Map<Integer, DatiCollezione> mapCollezioni = io.getRotabili().mapCollezioni();
            Set<Integer> idCollezioniAttive = mapCollezioni.values().stream().filter(dc -> dc.attivo).map(dc -> dc.idCollezione).collect(Collectors.toSet());
            localitaOrdinate.clear();
            Map<Integer, Boolean> addedStations = new HashMap<>();


            distribuzione.clear();
            HeadwayHelper headwayHelper = new HeadwayHelper(this); // arrivi se stazioni, partenze per gli altri casi
            HeadwayHelper headwayHelperDepartures = new HeadwayHelper(this); // headway delle partenze per deflusso stazioni
            // An empty element list leaves nothing to count, in every mode.
            if (jComboBoxElement.getSelectedItem() == null)
                return;
            // In station mode, arrivals and departures go to separate helpers, and the final
            // argument repeats the passage type.
            if (jRadioButtonStation.isSelected()) {

                DatiLocalita dl = mapTipoCodiceDescrizioneLocalita.get(getTipoCodiceSelezionato()).get((String) jComboBoxElement.getSelectedItem());
                int idLocalita = dl.idLocalita;
                localitaOrdinate.add(dl);

                // Preleva tutte le relazioni treno-percorso per il tempo assegnato
                Set<Integer> archi = io.getInfrastruttura().mapArchi().values().stream().filter(datiArco -> datiArco.idLocalitaDestinazione == idLocalita || datiArco.idLocalitaProvenienza == idLocalita).map(da -> da.idArco).collect(Collectors.toSet());
                // ottieni percorsi in base ad attività/scenario
                // e per treni che fermano nella località
                io.getViste().getPercorsi(internalTimeInterval, archi)
                        .stream()
                        .filter(dp -> {
                            int idCollezionetreno = io.getTreni().getCollezioneTreno(dp.idTreno);
                            return idCollezioniAttive.contains(idCollezionetreno);
                        })
                        .filter(datiPercorso -> datiPercorso.idLocalita == dl.idLocalita)
                        .forEach(datiPercorso -> {
                            int chiaveLocalita = datiPercorso.idLocalita;

                            if (jCheckBoxIncludePassing.isSelected() || !TipoPassaggio.TRANSITO.equals(datiPercorso.tipoPassaggio)) {
                                // arrivi e partenze vanno su helper separati
                                if (datiPercorso.oraArrivo != null && datiPercorso.oraArrivo >= internalTimeInterval.getTempoInizio() && datiPercorso.oraArrivo <= internalTimeInterval.getTempoFine()) {
                                    headwayHelper.addData(datiPercorso, TipoPassaggio.ARRIVO, chiaveLocalita, valoreToIndiceIntervallo(internalTimeInterval.getTempoInizio(), interval, datiPercorso.oraArrivo), TipoPassaggio.ARRIVO);
                                }
                                if (datiPercorso.oraPartenza != null && datiPercorso.oraPartenza >= internalTimeInterval.getTempoInizio() && datiPercorso.oraPartenza <= internalTimeInterval.getTempoFine()) {
                                    headwayHelperDepartures.addData(datiPercorso, TipoPassaggio.PARTENZA, chiaveLocalita, valoreToIndiceIntervallo(internalTimeInterval.getTempoInizio(), interval, datiPercorso.oraPartenza), TipoPassaggio.PARTENZA);
                                }
                            }
                        });
            } else {
                if (jRadioButtonEdge.isSelected()) {
                    // Arc and corridor modes follow calculateCapacity, using the wider window and
                    // addData in place of counting. Both directions go to the single
                    // headwayHelper.
                    DatiArco arcoDiretto = mapTipoCodiceDescrizioneArco.get(getTipoCodiceSelezionato()).get((String) jComboBoxElement.getSelectedItem());
                    //un arco corrisponde a un id localita, uno di provenienza e uno di destinazione

                    // trova l'arco inverso
                    DatiArco arcoInverso = io.getInfrastruttura().mapArchi().values().stream().filter(arco -> Objects.equals(arco.idLinea, arcoDiretto.idLinea) && arco.idLocalitaDestinazione == arcoDiretto.idLocalitaProvenienza && arco.idLocalitaProvenienza == arcoDiretto.idLocalitaDestinazione)
                            .findFirst().orElse(null);

                    // Preleva tutte le relazioni treno-percorso per il tempo assegnato
                    // ottieni percorsi in base ad attività/scenario
                    // e per treni che fermano nella località
                    io.getViste()
                            .getPercorsi(internalTimeInterval, (arcoInverso == null)?Collections.singleton(arcoDiretto.idArco):Arrays.asList(arcoDiretto.idArco, arcoInverso.idArco))
                            .stream()
                            .filter(dp -> {
                                int idCollezionetreno = io.getTreni().getCollezioneTreno(dp.idTreno);
                                return idCollezioniAttive.contains(idCollezionetreno);
                            })
                            .filter(datiPercorso -> datiPercorso.idLocalita == arcoDiretto.idLocalitaDestinazione || datiPercorso.idLocalita == arcoDiretto.idLocalitaProvenienza)

                            .filter(datiPercorso -> datiPercorso.oraPartenza != null)
                            .filter(datiPercorso -> datiPercorso.idArcoUscente != null)
                            .forEach(datiPercorso -> {
                                int chiaveLocalita = datiPercorso.idLocalita;
                                Integer oraPassaggio = datiPercorso.oraPartenza;

                                localitaOrdinate.addAll(io.getInfrastruttura().mapLocalita().values().stream().filter(l -> {
                                    boolean addStation = (l.idLocalita == datiPercorso.idLocalita) && !(addedStations.getOrDefault(l.idLocalita, false));
                                    if (addStation)
                                        addedStations.put(l.idLocalita, true);
                                    return addStation;
                                }).collect(Collectors.toList()));

                                if (oraPassaggio <= internalTimeInterval.getTempoFine() && oraPassaggio >= internalTimeInterval.getTempoInizio()) {

                                    if (jCheckBoxIncludePassing.isSelected() || !TipoPassaggio.TRANSITO.equals(datiPercorso.tipoPassaggio)) {
                                        if (datiPercorso.idLocalita == arcoDiretto.idLocalitaProvenienza && datiPercorso.idArcoUscente == arcoDiretto.idArco) {
                                            // Runs along the direct arc (PARTENZA) and along its
                                            // inverse (ARRIVO), both timed at departure, are added
                                            // to the same helper.
                                            headwayHelper.addData(datiPercorso, TipoPassaggio.PARTENZA, chiaveLocalita, valoreToIndiceIntervallo(internalTimeInterval.getTempoInizio(), interval, oraPassaggio));
                                        }
                                        if (arcoInverso != null && datiPercorso.idLocalita == arcoInverso.idLocalitaProvenienza && datiPercorso.idArcoUscente == arcoInverso.idArco) {
                                            headwayHelper.addData(datiPercorso, TipoPassaggio.ARRIVO, chiaveLocalita, valoreToIndiceIntervallo(internalTimeInterval.getTempoInizio(), interval, oraPassaggio));
                                        }
                                    }
                                }
                            });
                } else { // RadioButtonCorridor selected
                    if (jComboBoxElement.getSelectedItem() == null)
                        return;
                    DatiCorridoio dc = mapTipoCodiceDescrizioneCorridoio.get((String) jComboBoxElement.getSelectedItem());
                    // un corridoio è formato da vari corridoi-arco che vanno reiterati
                    for(DatiCorridoioArco dca : dc.getDatiCorridoioArchi()) {
                        // As in capacity mode, the direct arc must exist, while a missing inverse
                        // narrows the query to one arc.
                        DatiArco arcoDiretto = io.getInfrastruttura().mapArchi().values().stream().filter(a -> (a.idArco == dca.idArco)).findFirst().get();
                        DatiArco arcoInverso = io.getInfrastruttura().mapArchi().values().stream().filter(a -> a.idArco == dca.idArcoInverso).findFirst().orElse(null);
                        io.getViste()
                                .getPercorsi(internalTimeInterval, (arcoInverso == null)?Collections.singleton(arcoDiretto.idArco):Arrays.asList(arcoDiretto.idArco, arcoInverso.idArco))
                                .stream()
                                .filter(dp -> {
                                    int idCollezionetreno = io.getTreni().getCollezioneTreno(dp.idTreno);
                                    return idCollezioniAttive.contains(idCollezionetreno);
                                })
                                .filter(datiPercorso -> datiPercorso.idLocalita == arcoDiretto.idLocalitaDestinazione || datiPercorso.idLocalita == arcoDiretto.idLocalitaProvenienza)
                                .filter(datiPercorso -> datiPercorso.oraPartenza != null)
                                .filter(datiPercorso -> datiPercorso.idArcoUscente != null)
                                .forEach(datiPercorso -> {
                                    int chiaveLocalita = datiPercorso.idLocalita;
                                    Integer oraPassaggio = datiPercorso.oraPartenza;
                                    localitaOrdinate.addAll(io.getInfrastruttura().mapLocalita().values().stream().filter(l -> {
                                        boolean addStation = (l.idLocalita == datiPercorso.idLocalita) && !(addedStations.getOrDefault(l.idLocalita, false));
                                        if (addStation)
                                            addedStations.put(l.idLocalita, true);
                                        return addStation;
                                    }).collect(Collectors.toList()));

                                    if (oraPassaggio <= internalTimeInterval.getTempoFine() && oraPassaggio >= internalTimeInterval.getTempoInizio()) {

                                        if (jCheckBoxIncludePassing.isSelected() || !TipoPassaggio.TRANSITO.equals(datiPercorso.tipoPassaggio)) {
                                            if (datiPercorso.idLocalita == arcoDiretto.idLocalitaProvenienza && datiPercorso.idArcoUscente == arcoDiretto.idArco) {
                                                headwayHelper.addData(datiPercorso, TipoPassaggio.PARTENZA, chiaveLocalita, valoreToIndiceIntervallo(internalTimeInterval.getTempoInizio(), interval, oraPassaggio));
                                            }
                                            if (arcoInverso != null && datiPercorso.idLocalita == arcoInverso.idLocalitaProvenienza && datiPercorso.idArcoUscente == arcoInverso.idArco) {
                                                headwayHelper.addData(datiPercorso, TipoPassaggio.ARRIVO, chiaveLocalita, valoreToIndiceIntervallo(internalTimeInterval.getTempoInizio(), interval, oraPassaggio));
                                            }
                                        }
                                    }
                                });
                    }
                }
            }

            // Ora tutti i dati per headway stanno su 2 oggetti HeadwayHelper. Una volta che è stato tutto caricato lo carichiamo sul formato della
            // distribuzione
            loadHeadWayDataIntoDistribuzione(headwayHelper, headwayHelperDepartures);

            // distribuzione now holds headway values instead of counts, and the reload methods
            // display them the same way.
            reloadTable();

            // Stile di grafico
            CategoryPlot plot = (CategoryPlot) graficoIntervalloTreni.getPlot();
            BarRenderer renderer = (BarRenderer) plot.getRenderer();
            renderer.setItemMargin(0);
            plot.setBackgroundPaint(new Color(240, 240, 240));

            // The title and range-axis label switch to the headway texts, replacing the capacity
            // label the chart was created with.
            chartPanel.getChart().setTitle(jComboBoxElement.getSelectedItem().toString() + " - " + testi.getString(NOME_MODULO+".headway"));
            plot.getRangeAxis().setLabel(testi.getString(NOME_MODULO+".nomeAsseOrdinateGraficoHeadway"));

        } catch (NumberFormatException ex) {
            System.out.println("NFE: Some number was not inserted or is not valid!");
        }
    }


    /** Carica i dati degli oggetti HeadwayHelper in formato distribuzione. **/

    public void loadHeadWayDataIntoDistribuzione(HeadwayHelper headwayHelper, HeadwayHelper headwayHelperDepartures) {

        // fuori dalle stazioni arrivi e partenze stanno sullo stesso helper
        if (!jRadioButtonStation.isSelected())
            headwayHelperDepartures = headwayHelper;

        // For each station met, writes one PARTENZA and one ARRIVO value per bucket of the
        // requested window, read from the helpers by station id and bucket index. put is used
        // instead of merge because these are values, not counts. The bucket count drops any
        // remainder; for example, 5400 / 3600 gives one bucket.
        for (DatiLocalita loc : localitaOrdinate) {
            // hd supplies the record stored in each key. A station known only to the departures
            // helper is still written, and one unknown to both helpers is skipped.
            HeadwayHelper.HeadwayData hd = headwayHelper.getStationHeadwayData(loc.idLocalita);
            hd = (hd==null)?headwayHelperDepartures.getStationHeadwayData(loc.idLocalita):hd; // alcune stazioni hanno solo partenze, va preso quello
            if (hd != null) {
                for (int indiceIntervallo = 0; indiceIntervallo < (timeInterval.getSecondiDurata() / interval); indiceIntervallo++) {
                    ChiaveDistribuzione keyP = new ChiaveDistribuzione(hd.datiPercorso, TipoPassaggio.PARTENZA, hd.idLocalita, indiceIntervallo);
                    distribuzione.put(keyP, headwayHelperDepartures.getStationHeadway(loc.idLocalita, indiceIntervallo, TipoPassaggio.PARTENZA));

                    ChiaveDistribuzione keyA = new ChiaveDistribuzione(hd.datiPercorso, TipoPassaggio.ARRIVO, hd.idLocalita, indiceIntervallo);
                    distribuzione.put(keyA, headwayHelper.getStationHeadway(loc.idLocalita, indiceIntervallo, TipoPassaggio.ARRIVO));
                }
            }
        }
    }


    // -------------
    // Facade-like methods
    // -------------

    public boolean isStationHidden(String idLocalita) {
        // Ids are compared as text, the same form used for table rows and nomiLocalita.
        return localitaNascoste.contains(idLocalita);
    }

    public int getHiddenStationsSize() {
        return localitaNascoste.size();
    }

    /**
     * Changes the visibility of one station on the chart only, leaving the table dataset as it is.
     * With reload false, the chart stays unchanged until the next reloadGraph, which lets several
     * stations be toggled before one redraw.
     */
    public void showStationOnGraph(String idLocalita, boolean show, boolean reload) {
        if (show)
            localitaNascoste.remove(idLocalita);
        else
            localitaNascoste.add(idLocalita);
        if (reload)
            reloadGraph();
    }

    /**
     * Redraws the chart at once after the change.
     */
    public void showStationOnGraph(String idLocalita, boolean show) {
        this.showStationOnGraph(idLocalita, show, true);
    }

//----------------------------------------------------------------------------

    public void reloadGraph() {
        // Rebuilds the chart dataset from distribuzione, with stations visited in localitaOrdinate
        // order. There is one series per visible station, named by its description, and one column
        // per bucket. Only entries whose passage type matches the selected direction button are
        // shown. Two stations with the same description fall into the same series.
        if (interval <= 0)
            return;

        // Cleared in place, because the chart was built around this dataset object.
        datasetGrafico.clear();

        boolean initialized = false;


        // Inizializza l'ascissa del grafico con questi intervalli in base a coppie IDLocalita-Tipo Passaggio
        // Va fatto perché dataset mantiene l'ordine con cui riceve i dati
        for (DatiLocalita loc : localitaOrdinate) {
            // Only the first station with a visible entry gets a zero for every bucket, in index
            // order. The break then ends both loops, and other series get values only where they
            // have data.
            List<Map.Entry<ChiaveDistribuzione, Integer>> distribuzioneLocalita =
                    distribuzione.entrySet().stream().filter(e -> e.getKey().getClassifica() == loc.idLocalita).collect(Collectors.toList());
            for (Map.Entry<ChiaveDistribuzione, Integer> entry : distribuzioneLocalita) {
                DatiPercorso dp = entry.getKey().getDatiPercorso();
                if (localitaNascoste.contains(dp.idLocalita + ""))
                    continue;
                for (int indiceIntervallo = 0; indiceIntervallo < (timeInterval.getSecondiDurata() / interval); indiceIntervallo++) {
                    // With a window of 7200 and an interval of 1800, this adds four zero cells,
                    // for indices 0 to 3.
                    datasetGrafico.addValue(0.0, getDescrizioneLocalita(dp.idLocalita), new Intervallo(indiceIntervallo, interval, timeInterval.getTempoInizio(), dateFormatEnd));
                }
                initialized = true;
                break;
            }
            if (initialized)
                break;
        }

        // riempi i dati
        for (DatiLocalita loc : localitaOrdinate) {
            List<Map.Entry<ChiaveDistribuzione, Integer>> distribuzioneLocalita =
                    distribuzione.entrySet().stream().filter(e -> e.getKey().getClassifica() == loc.idLocalita).collect(Collectors.toList());

            // Comparing classifica with each station's id groups the entries by station. Indices
            // at or past the bucket count, such as a time exactly at the window end, are skipped.
            for (Map.Entry<ChiaveDistribuzione, Integer> entry : distribuzioneLocalita) {
                // alla classifica sono associate fermate di una stessa località
                if (entry.getKey().getIndiceIntervallo() >= timeInterval.getSecondiDurata() / interval)
                    continue;

                // A count after a capacity run, a helper headway after a headway run.
                int conteggio = entry.getValue();
                TipoPassaggio tipoPassaggio = entry.getKey().getTipoPassaggio();

                // The column is rebuilt from index, bucket length and window start, the same
                // arguments used in the zero pass.
                Intervallo intervalloGrafico = new Intervallo(entry.getKey().getIndiceIntervallo(), interval, timeInterval.getTempoInizio(), dateFormatEnd);

                // se è una partenza e partenze sono state richieste o se è un arrivo e arrivi sono richiesti ->aggiungi dato
                DatiPercorso dp = entry.getKey().getDatiPercorso();
                // Forward shows PARTENZA keys and Backward shows ARRIVO keys.
                // DefaultCategoryDataset.addValue replaces any value already in the same series
                // and column.
                if ((TipoPassaggio.PARTENZA.equals(tipoPassaggio) && jRadioButtonForward.isSelected()) ||
                        (TipoPassaggio.ARRIVO.equals(tipoPassaggio) && jRadioButtonBackward.isSelected())) {
                    String nomeLocalita = getDescrizioneLocalita(dp.idLocalita);
                    if (!localitaNascoste.contains(dp.idLocalita + ""))
                        datasetGrafico.addValue(conteggio, nomeLocalita, intervalloGrafico);
                }
            }
        }

        // The table model is told its structure changed, so even a chart-only reload from
        // showStationOnGraph refreshes the table view.
        jTableModel.fireTableStructureChanged();

    }


//----------------------------------------------------------------------------

    public void reloadTable() {
        // Rebuilds the table dataset as reloadGraph does the chart, with two differences: rows are
        // keyed by station id as text, and no station is hidden. It then fills nomiLocalita,
        // redraws the chart and resizes the first two columns. It returns at once until a
        // calculation has set a positive interval.
        if (interval <= 0)
            return;

        // Cleared in place, because the table model was handed these same objects.
        datasetTabella.clear();
        nomiLocalita.clear();

        // Inizializza l'ascissa del grafico con questi intervalli in base a coppie IDLocalita-Tipo Passaggio
        // Va fatto perché dataset mantiene l'ordine con cui riceve i dati
        for (DatiLocalita loc : localitaOrdinate) {
            List<Map.Entry<ChiaveDistribuzione, Integer>> distribuzioneLocalita =
                    distribuzione.entrySet().stream().filter(e -> e.getKey().getClassifica() == loc.idLocalita).collect(Collectors.toList());
            // Every station with any entry of either passage type gets a zero row over all
            // buckets. A station with only the unselected direction therefore still shows a row of
            // zeros.
            for (Map.Entry<ChiaveDistribuzione, Integer> entry : distribuzioneLocalita) {
                DatiPercorso dp = entry.getKey().getDatiPercorso();
                for (int indiceIntervallo = 0; indiceIntervallo < (timeInterval.getSecondiDurata() / interval); indiceIntervallo++) {
                    // Repeated for each entry of the station; because addValue replaces, the
                    // repeats leave a single zero per cell.
                    datasetTabella.addValue(0.0, dp.idLocalita + "", new Intervallo(indiceIntervallo, interval, timeInterval.getTempoInizio(), dateFormatEnd));


                    // Aggiungi al map dei nomi le località
                    String nomeLocalita = getDescrizioneLocalita(dp.idLocalita);
                    // A name is recorded for every row id added.
                    nomiLocalita.put(dp.idLocalita + "", nomeLocalita);
                }
            }
        }

        // riempi i dati
        for (DatiLocalita loc : localitaOrdinate) {
            List<Map.Entry<ChiaveDistribuzione, Integer>> distribuzioneLocalita =
                    distribuzione.entrySet().stream().filter(e -> e.getKey().getClassifica() == loc.idLocalita).collect(Collectors.toList());

            for (Map.Entry<ChiaveDistribuzione, Integer> entry : distribuzioneLocalita) {
                // alla classifica sono associate fermate di una stessa località
                if (entry.getKey().getIndiceIntervallo() >= timeInterval.getSecondiDurata() / interval)
                    continue;

                int conteggio = entry.getValue();
                TipoPassaggio tipoPassaggio = entry.getKey().getTipoPassaggio();
                Intervallo intervalloGrafico = new Intervallo(entry.getKey().getIndiceIntervallo(), interval, timeInterval.getTempoInizio(), dateFormatEnd);

                DatiPercorso dp = entry.getKey().getDatiPercorso();

                // se è una partenza e partenze sono state richieste o se è un arrivo e arrivi sono richiesti ->aggiungi dato

                if ((TipoPassaggio.PARTENZA.equals(tipoPassaggio) && jRadioButtonForward.isSelected()) ||
                        (TipoPassaggio.ARRIVO.equals(tipoPassaggio) && jRadioButtonBackward.isSelected())) {
                    datasetTabella.addValue(conteggio, dp.idLocalita + "", intervalloGrafico);
                }

                // Aggiungi al map dei nomi le località
                String nomeLocalita = getDescrizioneLocalita(dp.idLocalita);
                nomiLocalita.put(dp.idLocalita + "", nomeLocalita);
            }
        }

        // The chart is rebuilt after the table, so both reflect the same distribuzione and
        // direction.
        reloadGraph();

        // reimposta le larghezze delle colonne
        autoWidthColumns(0, 1);

    }

    /**
     * Supplies the chart series names and the values of nomiLocalita.
     */
    public String getDescrizioneLocalita(int idLocalita) {
        // The station is assumed to exist. The description follows the currently selected code
        // type; a station without one is named "-", as in the names of the arcs.
        return Objects.requireNonNullElse(io.getInfrastruttura().mapLocalita().get(idLocalita)
                .getDescrizione(tipoCodiceModel.getSelectedItem()), "-");
    }

    /**
     * Looks up a record's train number through the timetable interface.
     */
    public String getNumeroTreno(DatiPercorso dp) {
        return io.getTreni().getNumeroTreno(dp.idTreno);
    }



    /**
     * Resizes each listed column index in turn; each index must exist in the current column model.
     */
    public void autoWidthColumns(int... cols) {
        for (int c : cols) {
            autoWidthColumn(c);
        }
    }

    /**
     * Widens a column to its widest rendered cell, starting from the minimum width and stopping at
     * the maximum. Column 0 instead gets a width of 30 and a maximum of 70 whatever its content.
     * Other columns get the measured width as their minimum, so they can grow but not shrink below
     * it.
     */
    private void autoWidthColumn(int col) {
        final TableColumn tableColumn = jTableData.getColumnModel().getColumn(col);
        int preferredWidth = tableColumn.getMinWidth();
        final int maxWidth = tableColumn.getMaxWidth();


        for (int row = 0; row < jTableData.getRowCount(); row++) {
            TableCellRenderer cellRenderer = jTableData.getCellRenderer(row, col);
            Component c = jTableData.prepareRenderer(cellRenderer, row, col);
            // The gap between cells is added to each measured width.
            int width = c.getPreferredSize().width + jTableData.getIntercellSpacing().width;
            preferredWidth = Math.max(preferredWidth, width);

            // se la larghezza preferita supera il massimo della colonna, usa il massimo
            if (preferredWidth >= maxWidth) {
                // Once the maximum is reached, no wider cell can change the result, so the scan
                // stops.
                preferredWidth = maxWidth;
                break;
            }

        }
        if (col == 0) {
            tableColumn.setWidth(30);
            tableColumn.setMaxWidth(70);
        } else
            tableColumn.setMinWidth(preferredWidth);
    }



    // --------------------------
    // Private methods
    // ----------------------------

    private static int valoreToIndiceIntervallo(int inizio, int intervallo, int valore) {
        // Returns how many whole intervals fit between inizio and valore, by repeated subtraction.
        // For example, inizio 25200, intervallo 1800 and valore 28800 give 27000 and 25200, both
        // kept, then 23400, so the result is 2. A value at or below inizio gives 0. Callers check
        // that intervallo is above zero first, because zero would never end the loop.
        int indice = 0;
        while ((valore -= intervallo) >= inizio)
            indice++;
        return indice;
    }

    /**
     * Timetable refresh notifications are ignored; results change only when a calculation button
     * is pressed.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    /**
     * Left empty; this window has no save button among its widgets.
     */
    @Override
    public void aggiornaBottoneSalva() {

    }

    private JFreeChart creaGraficoTreniCorridoio(CategoryDataset dataset) {

        // Created with the placeholder title "-", legend and tooltips on and URLs off. The
        // calculations later set the real title and range-axis label through
        // graficoIntervalloTreni.
        graficoIntervalloTreni = ChartFactory.createBarChart(
                "-",
                testi.getString(NOME_MODULO + ".nomeAsseDominioGrafico"),
                testi.getString(NOME_MODULO + ".nomeAsseOrdinateGrafico"),
                dataset,
                PlotOrientation.VERTICAL,
                true,
                true,
                false);

        graficoIntervalloTreni.setBackgroundPaint(Color.white);
        CategoryPlot plot = (CategoryPlot) graficoIntervalloTreni.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the value axis to whole numbers.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        BarRenderer renderer = (BarRenderer) plot.getRenderer();

        renderer.setDrawBarOutline(false);
        renderer.setBarPainter(new StandardBarPainter());

        CategoryAxis domainAxis = plot.getDomainAxis();
        // Interval labels are turned vertical so that many buckets fit along the axis.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);

        // linea orizzontale sotto
        plot.setRangeZeroBaselinePaint(Color.BLACK);
        // Draws a black one-pixel baseline at zero under the bars.
        plot.setRangeZeroBaselineStroke(new BasicStroke(1f));
        plot.setRangeZeroBaselineVisible(true);

        return graficoIntervalloTreni;
    }

}
