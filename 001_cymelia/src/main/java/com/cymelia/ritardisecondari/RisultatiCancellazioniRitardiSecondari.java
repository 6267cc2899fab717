/*
 * Shows, in a Swing window, one table row per cancelled train, per day of that cancellation and
 * per train that corresponds to it, as found by a secondary-delay computation. The constructor
 * reads infrastructure maps from the timetable interface and builds the components. It then
 * derives the corridor arcs and builds the table model. Only after that does impostaLayout fill
 * the combo boxes and install a row sorter, which needs the model to exist. Each filter combo, the
 * date field and the two search fields forward their value to the table model's selection methods;
 * changing the code type also rebuilds the station and category lists. Export hands the model to a
 * TableWriter.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.fondamentali.orari.TrenoCorrispondente;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.poi.TableWriter;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.TableRowSorter;

/**
 * finestra dei risultati della ricerca di cancellazioni di ritardi secondari.
 *
 */
public class RisultatiCancellazioniRitardiSecondari extends TrenoFrame implements AcceleratedWindow {

    /**
     * engine holding the computed results: its gr gives the cancellations and its planned
     * timetable gives the corresponding trains; it is also handed to the table model.
     */
    private RitardiSecondariEngine rse;
    /**
     * starts null, is set first in impostaLayout from the combo and then replaced by
     * selezionaTipoCodice on every new selection.
     */
    private IDatiTipoCodice tipoCodice;      // tipoCodice impostato
    /**
     * until impostaLayout has filled idTipoCodiceJCB this stays false and selezionaTipoCodice does
     * nothing, so a combo event fired before then cannot push an unset code type into
     * rsTableModel.
     */
    private boolean jcbIdTipoCodiceDefinita;             // vero se jcbIdTipoCodice è stata già assegnata
    /**
     * name of the code type last applied to the model; selezionaTipoCodice compares the new
     * selection with it to skip repeated selections, and it is null until the first one is
     * applied.
     */
    private String ultimoTipoCodiceVisualizzato = null;
    /**
     * texts for TrenoMain.lingua, used for labels and placeholders and also as the value of the
     * collection combo entry that turns the collection filter off.
     */
    private ResourceBundle testi;
    /**
     * the values are codes; trainOrderingJCBActionPerformed picks numeric train ordering only when
     * the code is "N".
     */
    private Map<String, String> ordinamentiTreni;   // nome ordinamento - ordinamento
    private Map<Integer, DatiLocalita> mapLocalita;// mappa ID Località - Dati Località
    /**
     * rebuilt from scratch on each code-type change, because the station names depend on the code
     * type.
     */
    private Map<String, Integer> mapNomiLocalita;  // mappa nomi località - ID Località, usata per ricevere ID località dai nomi delle località
    private Map<String, Integer> mapNomiCollezioni;  // mappa nomi collezioni - ID collezioni, usata per ricevere ID collezioni dai nomi delle collezioni
    /**
     * besides being the parent search window, it supplies the saved parameter with the last chosen
     * code type.
     */
    private RitardiSecondari rsFrame;           // finestra con parametri di ricerca dei ritardi secondari
    /**
     * supplies the infrastructure maps, the code types looked up by name, and is passed to the
     * model when filtering by collection.
     */
    private InterfacciaOrario io;
    /**
     * also supplies the scenario start date and duration that bound the date filter.
     */
    private TrenoBase tb;                          // TrenoBase, per definire il modello di dati della tabella
    /**
     * created only by definisciTableModel; every filter and search handler reads or writes its
     * state, and the row sorter is built on it.
     */
    private CancellazioniRitardiSecondariTableModel rsTableModel;    // TableModel
    /**
     * taken from Rete in the constructor and handed to the table model, which uses it when
     * filtering by corridor.
     */
    private Map<Integer, Set<Integer>> mapCorridoioArchi;   // mappa ID corridoio - archi
    private Map<Integer, IDatiCorridoio> mapCorridoi;       // mappa ID corridoio - dati corridoio
    /**
     * rebuilt together with the station map on each code-type change.
     */
    private Map<String, Integer> mapNomiCategorie; // mappa nomi categorie - ID categorie, usata per ricevere ID categorie dai nomi delle categorie
    private Integer tempoInversioneMassimo;
    private JComboBox<String> filterCategoryJCB;
    private JLabel filterCategoryJL;
    private JComboBox<String> filterCollectionJCB;
    private JLabel filterCollectionJL;
    private JComboBox<String> filterCorridorJCB;
    private JLabel filterCorridorJL;
    private JLabel filterDateJL;
    private PlaceHolderTextField filterDatePH;
    private JComboBox<String> filterStationJCB;
    private JLabel filterStationJL;
    private JComboBox<String> idTipoCodiceJCB;
    private JLabel idTipoCodiceJL;
    private JButton jButtonExport;
    private JScrollPane jScrollPane1;
    private JTable risultatiJT;
    private JLabel searchTrainIDJL;
    private PlaceHolderTextField searchTrainIDPH;
    private JLabel searchTrainNumberJL;
    private PlaceHolderTextField searchTrainNumberPH;
    private JComboBox<String> trainOrderingJCB;
    private JLabel trainOrderingJL;

    /**
     * costruttore
     *
     * @param rsFrame finestra della ricerca dei ritardi secondari
     * @param tb base treno
     * @param io interfaccia orario
     * @param rse motore di calcolo dei ritardi secondari
     * @param tempoInversioneMassimo tempo di inversione massimo
     */
    public RisultatiCancellazioniRitardiSecondari(RitardiSecondari rsFrame, TrenoBase tb, InterfacciaOrario io, RitardiSecondariEngine rse, Integer tempoInversioneMassimo) {

        this.rsFrame = rsFrame;
        this.tb = tb;
        this.io = io;
        this.rse = rse;
        this.tipoCodice = null;
        this.tempoInversioneMassimo = tempoInversioneMassimo;
        jcbIdTipoCodiceDefinita = false;
        // the location map is read once here and reused each time the station combo is rebuilt.
        mapLocalita = io.getInfrastruttura().mapLocalita();
        mapNomiLocalita = new HashMap<>();
        mapNomiCollezioni = new HashMap<>();
        this.testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);
        mapCorridoi = io.getInfrastruttura().mapCorridoi();
        // must run before anything below, because definisciTableModel and impostaLayout work on
        // the components it creates.
        initComponents();

        // definisco archi e corridoi
        Rete rete = new Rete(io, tb);
        // the corridor-arc map has to be ready before definisciTableModel, which passes it to the
        // model.
        mapCorridoioArchi = rete.getMapCorridoiSetArchi();
        // tipoCodice is still null at this point, so the model starts without a code type;
        // selezionaTipoCodice below sets the chosen one.
        definisciTableModel();

        // imposto gli altri elementi della finestra
        impostaLayout();
        impostaEtichette();
        // jcbIdTipoCodiceDefinita is true by now, so this applies the selected code type to the
        // model, records it as the last shown and refreshes the table.
        selezionaTipoCodice();

    }

    /**
     * flattens the cancellations into row keys: for every cancelled train, every day in its
     * getGiornate and every corresponding train it adds one key. Example: a train cancelled on 2
     * days with 3 corresponding trains gives 2 × 3 = 6 rows; an empty cancellation map gives an
     * empty table. In the constructor this runs before impostaLayout, which then builds the sorter
     * on this model.
     */
    protected final void definisciTableModel() {

        // conversione dei RitardiSecondariTreniCancellati in ChiaveRitardoSecondario
        List<ChiaveRitardoSecondario> crsList = new LinkedList<>();
        Map<IDTreno, RitardiSecondariTreniCancellati> mapCancellazioni = rse.gr.getCancellazioniTreni();
        for (IDTreno idt : mapCancellazioni.keySet()) {
            RitardiSecondariTreniCancellati rstc = mapCancellazioni.get(idt);
            for (Integer gg : rstc.getGiornate()) {
                for (TrenoCorrispondente tc : rse.getPianificatoTreni().getTreniCorrispondenti(idt)) {
                    // the first two arguments are the cancelled train and the corresponding train,
                    // and the third is the day index.
                    crsList.add(new ChiaveRitardoSecondario(idt, tc.getIDTreno(), gg, 1, true));
                }
            }
        }
        // passes the current tipoCodice, which is null when called from the constructor.
        rsTableModel = new CancellazioniRitardiSecondariTableModel(tb, rse, crsList, mapCorridoioArchi, tipoCodice);
        // replaces the placeholder DefaultTableModel installed by initComponents; updateUI forces
        // the table to redraw with the new columns and rows.
        risultatiJT.setModel(rsTableModel);
        risultatiJT.updateUI();
    }

    /**
     * imposta i parametri della finestra
     */
    private void impostaLayout() {

        filterDatePH.setPlaceholder(testi.getString("RitardiSecondari.ggmmaaaa"));
        searchTrainNumberPH.setPlaceholder(testi.getString("RitardiSecondari.cerca"));
        searchTrainIDPH.setPlaceholder(testi.getString("RitardiSecondari.cerca"));
        // fills the ordering combo and keeps its map from displayed name to ordering code.
        ordinamentiTreni = FunzionalitaFinestreRitardiSecondari.definisciJCBTrainOrdering(trainOrderingJCB);
        // carica l'ultimo tipoCodice selezionato
        String nomeTipoCodice = "";
        try {
            nomeTipoCodice = (String) this.rsFrame.getParametroSalvato("RisultatiRitardiSecondari.tipoCodice");
        } catch (Exception e) {
        }
        // fills the code-type combo, preferring the saved name, and returns the code type it
        // selected.
        tipoCodice = FunzionalitaFinestreRitardiSecondari.definisciJCBIDTipoCodice(idTipoCodiceJCB, io, nomeTipoCodice);
        // from here on selezionaTipoCodice acts on combo selections.
        jcbIdTipoCodiceDefinita = true;
        // the categories offered depend on the code type just selected, so this must follow the
        // line above.
        mapNomiCategorie = FunzionalitaFinestreRitardiSecondari.definisciJCBFilterCategory(filterCategoryJCB, io, tipoCodice);
        // definisco parte dei componenti
        FunzionalitaFinestreRitardiSecondari.definisciJCBFilterCorridor(filterCorridorJCB, mapCorridoi);
        mapNomiCollezioni = FunzionalitaFinestreRitardiSecondari.definisciJCBFilterCollection(filterCollectionJCB, io);
        // the station list also depends on the code type; the returned name-to-ID map is what
        // filterStationJCBActionPerformed looks names up in.
        mapNomiLocalita = FunzionalitaFinestreRitardiSecondari.definisciJCBFilterStation(filterStationJCB, mapLocalita, tipoCodice);
        // the window opens with numeric ordering of the train-number columns.
        impostaOrdinamento(true);

    }

    /**
     * imposta le etichette della finestra con i testi della lingua selezionata
     */
    private void impostaEtichette() {
        // replaces the English defaults set in initComponents with the texts of the selected
        // language; a missing key makes ResourceBundle.getString throw MissingResourceException.
        this.setTitle(testi.getString("RitardiSecondari.risultatiCancellazioniTitolo"));
        idTipoCodiceJL.setText(testi.getString("RitardiSecondari.tipoCodice"));
        filterCorridorJL.setText(testi.getString("RitardiSecondari.filtraCorridoio"));
        filterCollectionJL.setText(testi.getString("RitardiSecondari.filtraCollezione"));
        trainOrderingJL.setText(testi.getString("RitardiSecondari.ordineTreni"));
        filterDateJL.setText(testi.getString("RitardiSecondari.filtraData"));
        filterStationJL.setText(testi.getString("RitardiSecondari.filtraStazione"));
        filterCategoryJL.setText(testi.getString("RitardiSecondari.filtraCategoria"));
        searchTrainNumberJL.setText(testi.getString("RitardiSecondari.cercaNumeroTreno"));
        searchTrainIDJL.setText(testi.getString("RitardiSecondari.cercaIDLocalita"));
        jButtonExport.setText(testi.getString("RitardiSecondari.esporta"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        risultatiJT = new JTable();
        filterDateJL = new JLabel();
        filterStationJL = new JLabel();
        filterStationJCB = new JComboBox<>();
        idTipoCodiceJCB = new JComboBox<>();
        filterCategoryJL = new JLabel();
        idTipoCodiceJL = new JLabel();
        filterCategoryJCB = new JComboBox<>();
        filterCorridorJL = new JLabel();
        searchTrainNumberJL = new JLabel();
        filterCorridorJCB = new JComboBox<>();
        searchTrainIDJL = new JLabel();
        filterCollectionJL = new JLabel();
        filterDatePH = new SearchField();
        filterCollectionJCB = new JComboBox<>();
        searchTrainNumberPH = new SearchField();
        trainOrderingJL = new JLabel();
        searchTrainIDPH = new SearchField();
        trainOrderingJCB = new JComboBox<>();
        jButtonExport = new JButton();

        // closing is routed through formWindowClosing, so the window goes away only by way of
        // close(), which disposes it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocation(new java.awt.Point(40, 40));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // placeholder model with column headers only; definisciTableModel replaces it before the
        // window is used.
        risultatiJT.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{},
                new String[]{
                    "#", "Train number", "Date", "Dep. Station", "Sched. departure", "Secondary delay", "Secondary train #", "Secondary train number"
                }
        ));
        risultatiJT.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
        // several rows can be selected, though searchTreno always selects just one.
        risultatiJT.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(risultatiJT);

        filterDateJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        filterDateJL.setText("filter by date");

        filterStationJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        filterStationJL.setText("filter by station");

        filterStationJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterStationJCBActionPerformed(evt);
            }
        });

        idTipoCodiceJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                idTipoCodiceJCBActionPerformed(evt);
            }
        });

        filterCategoryJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        filterCategoryJL.setText("filter by category");

        idTipoCodiceJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        idTipoCodiceJL.setText("Type name");

        filterCategoryJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterCategoryJCBActionPerformed(evt);
            }
        });

        filterCorridorJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        filterCorridorJL.setText("filter by corridor");

        searchTrainNumberJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        searchTrainNumberJL.setText("search train number");

        filterCorridorJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterCorridorJCBActionPerformed(evt);
            }
        });

        searchTrainIDJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        searchTrainIDJL.setText("search #");

        filterCollectionJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        filterCollectionJL.setText("filter by collection");

        // the date filter is applied on the field's action event, not on each keystroke.
        filterDatePH.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterDatePHActionPerformed(evt);
            }
        });

        filterCollectionJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterCollectionJCBActionPerformed(evt);
            }
        });

        // both search fields react on every key release, so the selection follows the text as it
        // is typed.
        searchTrainNumberPH.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                searchTrainNumberPHKeyReleased(evt);
            }
        });

        trainOrderingJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        trainOrderingJL.setText("train ordering");

        searchTrainIDPH.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                searchTrainIDPHKeyReleased(evt);
            }
        });

        // a minimum size keeps the ordering combo readable when the layout shrinks.
        trainOrderingJCB.setMinimumSize(new Dimension(110, 20));
        trainOrderingJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                trainOrderingJCBActionPerformed(evt);
            }
        });

        jButtonExport.setText("export");
        jButtonExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        // horizontally, the table spans the width and below it sit filter columns of fixed-width
        // (110) labels and combos separated by stretchable gaps, with the code-type combo allowed
        // to grow.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(filterStationJL, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(filterStationJCB, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(filterCorridorJL, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(filterCorridorJCB, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(filterCollectionJL, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(filterCollectionJCB, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                                .addComponent(trainOrderingJL, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(filterCategoryJL, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(filterCategoryJCB, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                                .addComponent(searchTrainNumberJL, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                        .addComponent(trainOrderingJCB, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(searchTrainNumberPH, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jButtonExport)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(filterDateJL, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(searchTrainIDJL, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(idTipoCodiceJL, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                .addComponent(idTipoCodiceJCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(filterDatePH, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(searchTrainIDPH, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))))
                                .addContainerGap())
        );
        // vertically, the table takes all extra height (preferred 393, no upper bound) and the
        // three rows of filters and the export button keep their preferred heights, aligned on the
        // baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(filterCorridorJL)
                                        .addComponent(filterCollectionJL)
                                        .addComponent(filterCollectionJCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(trainOrderingJL)
                                        .addComponent(trainOrderingJCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(filterDateJL)
                                        .addComponent(filterCorridorJCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(filterDatePH, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(filterStationJL)
                                        .addComponent(filterStationJCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(filterCategoryJL)
                                        .addComponent(filterCategoryJCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(searchTrainNumberJL)
                                        .addComponent(searchTrainIDJL)
                                        .addComponent(searchTrainNumberPH, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(searchTrainIDPH, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(idTipoCodiceJCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(idTipoCodiceJL, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonExport))
                                .addContainerGap())
        );

        // sizes the window to the preferred sizes computed by the layout above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * turns the selected station name into its ID; a name missing from the map gives null, which
     * is passed to the model as is.
     */
    private void filterStationJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterStationJCBActionPerformed

        // any exception from the lookup or from the model is swallowed, so a bad selection has no
        // further effect here.
        try {
            Integer idLocalita = mapNomiLocalita.get((String) filterStationJCB.getSelectedItem());
            rsTableModel.selezionaStazione(idLocalita);
        } catch (Exception e) {
        }
    }//GEN-LAST:event_filterStationJCBActionPerformed

    private void idTipoCodiceJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_idTipoCodiceJCBActionPerformed

        selezionaTipoCodice();
    }//GEN-LAST:event_idTipoCodiceJCBActionPerformed

    /**
     * imposta il tipo codice selezionato
     */
    private void selezionaTipoCodice() {

        // does nothing until impostaLayout has filled the combo and set the flag.
        if (jcbIdTipoCodiceDefinita) {
            String selItem = (String) idTipoCodiceJCB.getSelectedItem();
            // reselecting the code type already shown returns early, so the model is not reset and
            // the station and category lists are not rebuilt.
            if (selItem.equals(ultimoTipoCodiceVisualizzato)) {
                return;
            }
            // looks the code type up by the displayed name and hands it to the model, which uses
            // it for what it shows.
            tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(selItem);
            rsTableModel.setTipoCodice(tipoCodice);
            // because equal names already returned above, exactly one of these two branches runs
            // whenever this point is reached: the table is refreshed and the new name is recorded.
            if (ultimoTipoCodiceVisualizzato == null) {
                risultatiJT.updateUI();
                ultimoTipoCodiceVisualizzato = selItem;
            } else if (!ultimoTipoCodiceVisualizzato.equals(selItem)) {
                risultatiJT.updateUI();
                ultimoTipoCodiceVisualizzato = selItem;
            }
            // station and category lists are rebuilt for the new code type, since their entries
            // depend on it; this replaces whatever was selected in those two combos.
            mapNomiLocalita = FunzionalitaFinestreRitardiSecondari.definisciJCBFilterStation(filterStationJCB, mapLocalita, tipoCodice);
            mapNomiCategorie = FunzionalitaFinestreRitardiSecondari.definisciJCBFilterCategory(filterCategoryJCB, io, tipoCodice);
        }
    }

    private void filterCategoryJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterCategoryJCBActionPerformed

        // stays null if the lookup throws; unlike the station handler, the model call is outside
        // the try, so exceptions it raises propagate.
        Integer idCategoria = null;
        try {
            idCategoria = mapNomiCategorie.get((String) filterCategoryJCB.getSelectedItem());
        } catch (Exception e) {
        }
        rsTableModel.selezionaCategoria(idCategoria);
    }//GEN-LAST:event_filterCategoryJCBActionPerformed

    /**
     * builds a new sorter on each call, so the current sort keys are dropped when the ordering
     * changes.
     */
    private void impostaOrdinamento(boolean numeric) {

        TableRowSorter<CancellazioniRitardiSecondariTableModel> trs = new TableRowSorter<>(rsTableModel);
        // column 2 is drawn by DateRenderer and sorted by natural order, so its values must be
        // Comparable with one another.
        risultatiJT.getColumnModel().getColumn(2).setCellRenderer(new DateRenderer());
        trs.setComparator(2, Comparator.naturalOrder());
        // column 5 uses MixedComparator regardless of the chosen ordering.
        trs.setComparator(5, new MixedComparator<>());
        // numeric ordering compares columns 1 and 7 with ComparatoreNumeroTreno; otherwise they
        // are compared as strings ignoring case, which needs String values in those columns.
        if (numeric) {
            trs.setComparator(1, new ComparatoreNumeroTreno<>());
            trs.setComparator(7, new ComparatoreNumeroTreno<>());
        } else {
            trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
            trs.setComparator(7, String.CASE_INSENSITIVE_ORDER);
        }

        // installs the sorter and refreshes the table so the new ordering shows at once.
        risultatiJT.setRowSorter(trs);
        risultatiJT.updateUI();
    }

    private void filterCorridorJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterCorridorJCBActionPerformed
        // the corridor name is turned into an ID by the shared helper and passed straight to the
        // model; there is no try here, so exceptions propagate.
        rsTableModel.selezionaCorridoio(FunzionalitaFinestreRitardiSecondari.getIDCorridoioDaNome(mapCorridoi, (String) filterCorridorJCB.getSelectedItem()));
    }//GEN-LAST:event_filterCorridorJCBActionPerformed

    private void filterDatePHActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterDatePHActionPerformed

        // the text must be in day/month/year form; SimpleDateFormat is lenient by default, so
        // out-of-range fields roll over instead of failing.
        String data = filterDatePH.getText();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date d = sdf.parse(data);

            // the day index is the difference returned between the scenario start and the parsed
            // date, and it is accepted from 0 to durata inclusive. Example: with durata 6, an
            // index of 6 is selected, while 7 or -1 sends -1 to the model.
            int giornata = CalcoliDate.differenzaDate(tb.datiScenario.dataInizio, d);
            if (giornata >= 0 && giornata <= tb.datiScenario.durata) {
                rsTableModel.selezionaGiornata(giornata);
            } else {
                rsTableModel.selezionaGiornata(-1);
            }
        } catch (Exception e) {
            // text that cannot be parsed, including empty text, sends null to the model instead of
            // -1.
            rsTableModel.selezionaGiornata(null);
        }
    }//GEN-LAST:event_filterDatePHActionPerformed

    private void filterCollectionJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterCollectionJCBActionPerformed

        // the outer try swallows a null selection, which throws at equals, so nothing is sent to
        // the model in that case.
        try {
            Integer idCollezione = null;
            String selItemStr = (String) filterCollectionJCB.getSelectedItem();
            boolean filtroAttivo = true;
            // the localized "nessuno" entry turns the collection filter off and sends a null ID;
            // any other entry keeps it active, with a null ID when the name is not in the map.
            if (selItemStr.equals(testi.getString("RitardiSecondari.nessuno"))) {
                filtroAttivo = false;
            } else {
                try {
                    idCollezione = mapNomiCollezioni.get((String) filterCollectionJCB.getSelectedItem());
                } catch (Exception e) {
                }
            }
            rsTableModel.selezionaCollezione(idCollezione, filtroAttivo, io);
        } catch (Exception e) {
        }
    }//GEN-LAST:event_filterCollectionJCBActionPerformed

    private void searchTrainNumberPHKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_searchTrainNumberPHKeyReleased

        // searches by train number.
        searchTreno(searchTrainNumberPH, true);
    }//GEN-LAST:event_searchTrainNumberPHKeyReleased

    private void searchTrainIDPHKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_searchTrainIDPHKeyReleased

        // searches by the row number ("#") column rather than by train number.
        searchTreno(searchTrainIDPH, false);
    }//GEN-LAST:event_searchTrainIDPHKeyReleased

    /**
     * an empty or blank search text selects view row 0 and scrolls to the top.
     */
    private void searchTreno(PlaceHolderTextField phtf, boolean numeroTreno) {

        int row = 0;
        if (!phtf.getText().trim().isEmpty()) {
            String s = phtf.getText().trim();
            // the model answers with a model row index; it is converted to the view index so the
            // right row is selected under the current sorting.
            row = risultatiJT.convertRowIndexToView(rsTableModel.getRigaCorrispondente(s, numeroTreno));
        }
        // selects just that one row and scrolls its first cell into view.
        risultatiJT.getSelectionModel().setSelectionInterval(row, row);
        risultatiJT.scrollRectToVisible(new Rectangle(risultatiJT.getCellRect(row, 0, true)));
    }

    private void trainOrderingJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_trainOrderingJCBActionPerformed

        try {
            // an ordering name missing from the map gives null, and the resulting exception is
            // swallowed, leaving the ordering unchanged.
            String ordering = ordinamentiTreni.get((String) trainOrderingJCB.getSelectedItem());
            impostaOrdinamento(ordering.equals("N"));
        } catch (Exception e) {
        }
    }//GEN-LAST:event_trainOrderingJCBActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing

        // the only way the window closes, because the default close operation is
        // DO_NOTHING_ON_CLOSE.
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonExportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonExportActionPerformed

        // offers CSV, XLS and XLSX as export formats and writes the whole table model, with "sec
        // canc" passed as the name.
        TableWriter tw = new TableWriter();
        tw.supportCSV();
        tw.supportXLS();
        tw.supportXLSX();
        tw.launchWriter(this, null, rsTableModel, "sec canc");
    }

    @Override
    public void close() {
        // releases the window's resources; the window is not kept for reuse.
        this.dispose();
    }

    @Override
    public void print() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
