/*
 * Shows the secondary delays computed by a RitardiSecondariEngine as an aggregated, filterable and
 * sortable Swing table with CSV/XLS/XLSX export. The constructor reads the infrastructure maps
 * from io, builds the widgets, derives the corridor/arc map through Rete, and turns the engine's
 * per-train results into one key per delayed train, delaying train and passage for
 * AggregazioneRitardiSecondariTableModel. Only after the model exists does it fill the combo
 * boxes, install the row sorter and apply the code type. Each filter, search and ordering handler
 * then forwards the user's choice to that shared model or sorter. Changing the code type rebuilds
 * the station and category lookup maps, which the later filter events read.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.poi.TableWriter;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

/**
 * Finestra visualizzazione risultati in forma tabellare
 */
public class RisultatiAggregatiRitardiSecondari extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow{
    /**
     * Source of the results: definisciTableModel reads the circulated trains and the per-train
     * delays from it, and it is handed to the table model.
     */
    private RitardiSecondariEngine rse;
    private IDatiTipoCodice tipoCodice;
    /**
     * Stays false until impostaLayout has filled idTipoCodiceJCB, so that combo events raised
     * while that list is still being built are ignored by selezionaTipoCodice.
     */
    private boolean jcbIdTipoCodiceDefinita;
    /**
     * Name of the code type last applied to the model; null means none has been applied yet, and
     * selezionaTipoCodice uses that case to save the choice as a parameter.
     */
    private String ultimoTipoCodiceVisualizzato = null;
    private ResourceBundle testi;
    /**
     * Maps each label of trainOrderingJCB to an ordering code; the code "N" selects numeric
     * train-number sorting, and any other code selects case-insensitive text sorting.
     */
    private Map<String, String> ordinamentiTreni;
    private Map<Integer, DatiLocalita> mapLocalita;
    /**
     * Label-to-ID lookup for filterStationJCB; it is replaced every time the code type changes,
     * because the station list is built from tipoCodice.
     */
    private Map<String, Integer> mapNomiLocalita;
    /**
     * Label-to-ID lookup for filterCollectionJCB, filled once in impostaLayout.
     */
    private Map<String, Integer> mapNomiCollezioni;
    /**
     * Parent window, used here only to read and store the saved code-type parameter.
     */
    private RitardiSecondari rsFrame;
    private InterfacciaOrario io;
    private TrenoBase tb;
    private AggregazioneRitardiSecondariTableModel rsTableModel;
    /**
     * Map obtained from Rete.getMapCorridoiSetArchi in the constructor and passed unchanged to the
     * table model.
     */
    private Map<Integer, Set<Integer>> mapCorridoioArchi;
    private Map<Integer, IDatiCorridoio> mapCorridoi;
    /**
     * Label-to-ID lookup for filterCategoryJCB; like the station map, it is rebuilt on each
     * code-type change.
     */
    private Map<String, Integer> mapNomiCategorie;
    private JComboBox<String> filterCategoryJCB;
    private JLabel filterCategoryJL;
    private JComboBox<String> filterCollectionJCB;
    private JLabel filterCollectionJL;
    private JComboBox<String> filterCorridorJCB;
    private JLabel filterCorridorJL;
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
     * Costruttore 
     * @param rsFrame
     * @param tb
     * @param io
     * @param tipoCodice
     * @param rse 
     */
    public RisultatiAggregatiRitardiSecondari(RitardiSecondari rsFrame, TrenoBase tb, InterfacciaOrario io, IDatiTipoCodice tipoCodice, 
        RitardiSecondariEngine rse) {
        this.rsFrame = rsFrame;
        this.tb = tb;
        this.io = io;
        this.rse = rse;
        this.tipoCodice = tipoCodice;
        // Must be false before initComponents registers the combo listeners, otherwise an early
        // event would reach selezionaTipoCodice with an empty combo and a null model.
        jcbIdTipoCodiceDefinita = false;
        mapLocalita = io.getInfrastruttura().mapLocalita();
        mapNomiLocalita = new HashMap<>();
        mapNomiCollezioni = new HashMap<>();
        // Every visible label and the "none" filter entry are read from this bundle in the
        // language held by TrenoMain.lingua.
        this.testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);
        mapCorridoi = io.getInfrastruttura().mapCorridoi();
        // Creates every widget, so it has to run before any step below that touches risultatiJT or
        // a combo box.
        initComponents();
        Rete rete = new Rete(io, tb);
        mapCorridoioArchi = rete.getMapCorridoiSetArchi();
        // Runs before impostaLayout because impostaOrdinamento wraps rsTableModel in a row sorter.
        // At this point tipoCodice is still the constructor argument, since impostaLayout has not
        // replaced it yet.
        definisciTableModel();
        impostaLayout();
        impostaEtichette();
        // Applies the type selected in idTipoCodiceJCB now that the flag is set; because
        // ultimoTipoCodiceVisualizzato is still null, this first call also stores the selection as
        // a saved parameter.
        selezionaTipoCodice();
    }
    
    /**
     * Imposta layout della finestra
     */
    private void impostaLayout(){
        // imposta placeholder jtextfield di ricerca
        searchTrainNumberPH.setPlaceholder(testi.getString("RitardiSecondari.cerca"));
        // Both search fields use the same placeholder text.
        searchTrainIDPH.setPlaceholder(testi.getString("RitardiSecondari.cerca"));
        // definisce i jcb
        ordinamentiTreni = 
            FunzionalitaFinestreRitardiSecondari.definisciJCBTrainOrdering(trainOrderingJCB);
        // Fallback passed to definisciJCBIDTipoCodice when no saved parameter can be read.
        String nomeTipoCodice = "";
        try{
            // Any failure here, whether a missing parameter or a value that is not a String, is
            // swallowed, and the empty name is kept.
            nomeTipoCodice = (String)rsFrame.getParametroSalvato("RisultatiRitardiSecondari.tipoCodice");
        }
        catch(Exception ec){
            // in assenza di un tipo codice salvato resta la stringa vuota
        }
        // carica l'elenco dei tipi codice nella jcb, identifica il tipo codice da mostrare
        // e lo salva in this.tipoCodice
        tipoCodice = FunzionalitaFinestreRitardiSecondari.definisciJCBIDTipoCodice(idTipoCodiceJCB, io, 
            nomeTipoCodice);
        // si segna che la jcb del tipo codice è definita: ciò serve qualora si scatenasse l'evento
        // ma tale jcb non fosse stata ancora definita
        jcbIdTipoCodiceDefinita = true;
        // definisce i contenuti delle jcb filtro treni
        mapNomiCategorie = FunzionalitaFinestreRitardiSecondari.definisciJCBFilterCategory(filterCategoryJCB, 
            io, this.tipoCodice);
        // The corridor combo keeps no lookup map of its own; filterCorridorJCBActionPerformed
        // resolves the name against mapCorridoi each time.
        FunzionalitaFinestreRitardiSecondari.definisciJCBFilterCorridor(filterCorridorJCB, mapCorridoi);
        mapNomiCollezioni = 
            FunzionalitaFinestreRitardiSecondari.definisciJCBFilterCollection(filterCollectionJCB, io);
        // The station and category lists depend on tipoCodice, so they must be built after
        // tipoCodice has been reassigned above.
        mapNomiLocalita = FunzionalitaFinestreRitardiSecondari.definisciJCBFilterStation(filterStationJCB,
            mapLocalita, tipoCodice);
        // imposta l'ordinamento della tabella dei risultati
        impostaOrdinamento(true);
    }

    /**
     * Definisce il table model associato alla tabella.
     */
    protected final void definisciTableModel(){
        // determina la lista di ritardi secondari da passare al table model
        List<ChiaveTernaRitardoSecondario> ctrsList = new LinkedList<>();
        // If the circulated trains cannot be read, the method returns before creating a model. The
        // JTable then keeps whatever model it already had, which is the empty placeholder from
        // initComponents on the first call.
        Set<IDTreno> setIdTreni;
        try{
            setIdTreni = rse.getCircolatoTreni().getIDTreni();
        }
        catch(Exception ec){
            return;
        }
        for(IDTreno idt: setIdTreni){
            // A train with no entry in the engine's delay store contributes no rows.
            DatiRitardiSecondariTreno rt = rse.gr.getRitardiTreno(idt);
            if(rt == null)
                continue;
            // reperisce la lista di ritardi secondari che partono dai passaggi che presentano almeno un
            // ritardo
            Set<Integer> passRit = rt.getPassaggiRitardati();
            // Trains with no delayed passage are skipped before their delays are read.
            if(passRit.isEmpty())
                continue;
            // scorre i passaggi che partono da ogni passaggio soggetto a ritardo
            for(Integer passaggio : rt.getPassaggiRitardati() ){
                if(passaggio == null)
                    continue;
                // reperisce la mappa degli eventuali ritardi differenziati per giornate
                Map<Integer, Set<RitardoSecondario>> rsMap = rt.getRitardiSecondari(passaggio);
                // The outer key separates the delays by day, but the day is not part of the row
                // key built below.
                for(int giornata : rsMap.keySet()){
                    // aggiunge la chiave per ogni passaggio in ogni giornata, senza duplicati
                    for(RitardoSecondario rs: rsMap.get(giornata)){
                        // One key is built per delayed train, delaying train and passage, so the
                        // same pair recurring on several days collapses into a single row. For
                        // example, train A delayed at passage 12 by train B on days 1 and 3 yields
                        // one key (A, B, 12). The duplicate check relies on the key's equals,
                        // because List.contains uses equals.
                        ChiaveTernaRitardoSecondario ctrs = new ChiaveTernaRitardoSecondario(idt,
                            rs.idTrenoSecondario, passaggio);
                        if(! ctrsList.contains(ctrs))
                            ctrsList.add(ctrs);
                    }
                }
            }
        }
        // The model receives the deduplicated keys, the corridor/arc map and the current code-type
        // ID; each later filter call goes to this instance.
        rsTableModel = new AggregazioneRitardiSecondariTableModel(rse, ctrsList, mapCorridoioArchi, 
            tipoCodice.getID());
        risultatiJT.setModel(rsTableModel);
        // Forces the table to redraw with the new model and columns.
        risultatiJT.updateUI();
    }
    
    @Override
    public void print() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close() {
        dispose();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        risultatiJT = new javax.swing.JTable();
        filterCollectionJCB = new javax.swing.JComboBox<>();
        searchTrainNumberPH = new SearchField();
        trainOrderingJL = new javax.swing.JLabel();
        searchTrainIDPH = new SearchField();
        trainOrderingJCB = new javax.swing.JComboBox<>();
        filterStationJL = new javax.swing.JLabel();
        filterStationJCB = new javax.swing.JComboBox<>();
        idTipoCodiceJCB = new javax.swing.JComboBox<>();
        filterCategoryJL = new javax.swing.JLabel();
        idTipoCodiceJL = new javax.swing.JLabel();
        filterCategoryJCB = new javax.swing.JComboBox<>();
        filterCorridorJL = new javax.swing.JLabel();
        searchTrainNumberJL = new javax.swing.JLabel();
        filterCorridorJCB = new javax.swing.JComboBox<>();
        searchTrainIDJL = new javax.swing.JLabel();
        filterCollectionJL = new javax.swing.JLabel();
        jButtonExport = new javax.swing.JButton();

        // The window does not close by itself; the listener below routes the close request to
        // close(), which disposes of the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder model shown until definisciTableModel installs the real one. In these
        // headers, index 2 and index 4 are the train-number columns and 5 to 9 are the statistics,
        // matching the indexes used in impostaOrdinamento.
        risultatiJT.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Station", "Delayed train #", "Delayed train number", "Delaying train #", "Delaying train number", "Occurrences", "Sec. delay tot", "Sec. delay avg", "Sec. delay std dev", "Sec. delay max"
            }
        ));
        // Mode 4 is JTable.AUTO_RESIZE_ALL_COLUMNS, which spreads any width change over every
        // column.
        risultatiJT.setAutoResizeMode(4);
        // Mode 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION; searchTreno still sets a
        // single-row interval.
        risultatiJT.setSelectionMode(2);
        jScrollPane1.setViewportView(risultatiJT);

        filterCollectionJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterCollectionJCBActionPerformed(evt);
            }
        });

        // Search runs on key release, so the field text already contains the character just typed,
        // and every keystroke repeats the search.
        searchTrainNumberPH.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                searchTrainNumberPHKeyReleased(evt);
            }
        });

        trainOrderingJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        // These English texts are placeholders overwritten by impostaEtichette with bundle
        // strings.
        trainOrderingJL.setText("train ordering");

        searchTrainIDPH.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                searchTrainIDPHKeyReleased(evt);
            }
        });

        trainOrderingJCB.setMinimumSize(new java.awt.Dimension(110, 20));
        trainOrderingJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                trainOrderingJCBActionPerformed(evt);
            }
        });

        filterStationJL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        filterStationJL.setText("filter by station");

        filterStationJCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterStationJCBActionPerformed(evt);
            }
        });

        // A combo box can fire this event when its selection changes programmatically, for example
        // while the list is being filled, which is why selezionaTipoCodice checks
        // jcbIdTipoCodiceDefinita.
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

        jButtonExport.setText("export");
        jButtonExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(filterStationJL, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(filterStationJCB, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(filterCorridorJL, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(filterCorridorJCB, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(filterCollectionJL, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(filterCollectionJCB, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(trainOrderingJL, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(filterCategoryJL, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(filterCategoryJCB, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(searchTrainNumberJL, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(trainOrderingJCB, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(searchTrainNumberPH, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(searchTrainIDJL, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(idTipoCodiceJL, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(idTipoCodiceJCB, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(searchTrainIDPH, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonExport)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(filterCorridorJL)
                            .addComponent(filterCollectionJL)
                            .addComponent(filterCollectionJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(trainOrderingJL)
                            .addComponent(trainOrderingJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(filterCorridorJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(filterStationJL)
                            .addComponent(filterStationJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(filterCategoryJL)
                            .addComponent(filterCategoryJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(searchTrainNumberJL)
                            .addComponent(searchTrainNumberPH, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(searchTrainIDJL)
                            .addComponent(searchTrainIDPH, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(idTipoCodiceJCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(idTipoCodiceJL, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonExport)
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes of the layout, with the table area starting at
        // 395 pixels high.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Gestisce la visualizzazione di una specifica collezione
     * @param evt
     */
    private void filterCollectionJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterCollectionJCBActionPerformed
        // Every failure is swallowed silently, including a null selection or a model that was
        // never created, and the filter is then left unchanged.
        try{
            Integer idCollezione = null;
            String selItemStr = (String) filterCollectionJCB.getSelectedItem();
            boolean filtroAttivo = true;
            // The localized "none" entry switches the filter off and passes a null collection ID.
            if(selItemStr.equals(testi.getString("RitardiSecondari.nessuno"))){
                // disattiva il filtro
                filtroAttivo = false;
            }
            else{
                // Any other label is looked up by name; a label missing from the map gives a null
                // ID while the filter stays active.
                try{
                    idCollezione = mapNomiCollezioni.get((String) filterCollectionJCB.getSelectedItem());
                }
                catch(Exception e){
                }
            }
            // io is passed along so the model can resolve the collection's contents itself.
            rsTableModel.selezionaCollezione(idCollezione, filtroAttivo, io);
        }
        catch(Exception e){
        }
    }//GEN-LAST:event_filterCollectionJCBActionPerformed

    /**
     * Gestisce la ricerca su numero treno
     * Cerca il primo treno che inizia con quelle cifre. Una volta trovato lo evidenzia e
     * scrolla la tabella a riga corrispondente.
     * @param evt
     */
    private void searchTrainNumberPHKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_searchTrainNumberPHKeyReleased
        // true selects search on the train-number text rather than on the ID.
        searchTreno(searchTrainNumberPH, true);
    }//GEN-LAST:event_searchTrainNumberPHKeyReleased

    /**
     * Gestisce la ricerca su ID ritardatore
     * Cerca il primo treno che con quell'ID. Una volta trovato lo evidenzia e
     * scrolla la tabella a riga corrispondente.
     * @param evt
     */
    private void searchTrainIDPHKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_searchTrainIDPHKeyReleased
        // false selects search by ID in getRigaCorrispondente.
        searchTreno(searchTrainIDPH, false);
    }//GEN-LAST:event_searchTrainIDPHKeyReleased

    /**
     * Gestisce l'ordinamento richiesto per i treni
     * @param evt
     */
    private void trainOrderingJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_trainOrderingJCBActionPerformed
        try{
            // The label is mapped to its ordering code. If the label is unknown, the null code
            // throws inside the try, and the current sorter is left in place.
            String ordering = ordinamentiTreni.get((String) trainOrderingJCB.getSelectedItem());
            // sceglie il table sorter adeguato e lo applica alla table model
            impostaOrdinamento(ordering.equals("N"));
        }
        catch(Exception e){
        }
    }//GEN-LAST:event_trainOrderingJCBActionPerformed

    /**
     * Gestisce la richiesta di filtraggio località
     * @param evt
     */
    private void filterStationJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterStationJCBActionPerformed
        try{
            Integer idLocalita = 
                mapNomiLocalita.get((String) filterStationJCB.getSelectedItem());
            // A label that is not in mapNomiLocalita passes a null ID to the model.
            rsTableModel.selezionaStazione(idLocalita);
        }
        catch(Exception e){
        }
    }//GEN-LAST:event_filterStationJCBActionPerformed

    /**
     * Gestisce la richiesta di cambio tipo codice
     * @param evt
     */
    private void idTipoCodiceJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_idTipoCodiceJCBActionPerformed
        // The same method the constructor calls last; it returns at once if the selection has not
        // changed.
        selezionaTipoCodice();
    }//GEN-LAST:event_idTipoCodiceJCBActionPerformed

    private void filterCategoryJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterCategoryJCBActionPerformed
        // Only the lookup is guarded; the call to the model below sits outside the try.
        Integer idCategoria = null;
        try{
            // An unknown label, or a failed lookup, leaves the ID null.
            idCategoria = mapNomiCategorie.get((String) filterCategoryJCB.getSelectedItem());
        }
        catch (Exception ec){
            
        }
        rsTableModel.selezionaCategoria(idCategoria);
    }//GEN-LAST:event_filterCategoryJCBActionPerformed

    private void filterCorridorJCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterCorridorJCBActionPerformed
        // The corridor ID is resolved from its name against mapCorridoi at each event, instead of
        // through a stored map.
        rsTableModel.selezionaCorridoio(FunzionalitaFinestreRitardiSecondari.getIDCorridoioDaNome(mapCorridoi,
                (String) filterCorridorJCB.getSelectedItem()));
    }//GEN-LAST:event_filterCorridorJCBActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonExportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonExportActionPerformed
        // The writer is offered CSV, XLS and XLSX as formats, and it receives the table model
        // rather than the JTable, so the view's sorting and selection are not passed to it.
        TableWriter tw = new TableWriter();
        tw.supportCSV();
        tw.supportXLS();
        tw.supportXLSX();
        // The frame is the parent of the writer's dialog; "aggr sec del" is the name handed to the
        // writer.
        tw.launchWriter(this, null, rsTableModel, "aggr sec del");
    }//GEN-LAST:event_jButtonExportActionPerformed

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    @Override
    public void aggiornaBottoneSalva() {

    }

    /**
     * Permette la ricerca su di una colonna
     * @param phtf jtextfield di ricerca
     * @param numeroTreno modalità ricerca: true su numero treno
     */
    private void searchTreno(PlaceHolderTextField phtf, boolean numeroTreno){
        // When the field is empty or blank, row 0 is selected and the view scrolls back to the
        // top.
        int row = 0;
        if(! phtf.getText().trim().isEmpty()){
            // Surrounding spaces are ignored; " 123 " is searched as "123".
            String s = phtf.getText().trim();
            // cerca il primo treno corrispondente
            row = risultatiJT.convertRowIndexToView(rsTableModel.getRigaCorrispondente(s, numeroTreno));
        }
        // A single-row interval replaces any previous selection.
        risultatiJT.getSelectionModel().setSelectionInterval(row, row);
        // Scrolls to the first cell of the found row; the copy made by new Rectangle keeps the
        // JTable's rectangle separate from the one passed to the scroll call.
        risultatiJT.scrollRectToVisible(new Rectangle(risultatiJT.getCellRect(row, 0, true)));
    }

    /**
     * Cambia il tipo codice in base al tipo codice selezionato tramite
     * la jcb idTipoCodiceJCB
     * Se il tipo codice cambia viene aggiornata la tabella ed il model
     */
    private void selezionaTipoCodice() {
        // la jcb idTipoCodiceJCB era stata definita?
        if(jcbIdTipoCodiceDefinita){
            // The combo holds code-type names, and the name is also the value later saved as a
            // parameter.
            String selItem = (String) idTipoCodiceJCB.getSelectedItem();
            // Returning here makes repeated events for the same type cheap and stops the filter
            // combos from being rebuilt.
            if(selItem.equals(ultimoTipoCodiceVisualizzato)){
                // il tipo codice non cambia:
                // non fare niente
                return;
            }
            // The name is resolved to the code-type object through the shared type registry in io.
            tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(selItem);
            // The model is switched to the new type before the table is redrawn below.
            rsTableModel.setIdTipoCodice(tipoCodice.getID());
            // Only the first application of a type stores it as the saved parameter that
            // impostaLayout reads back; later changes are not saved here.
            if(ultimoTipoCodiceVisualizzato == null){
                // la prima volta
                rsFrame.salvaParametro("RisultatiRitardiSecondari.tipoCodice", selItem);
                risultatiJT.updateUI();
                ultimoTipoCodiceVisualizzato = selItem;
            }
            else if(! ultimoTipoCodiceVisualizzato.equals(selItem)){
                risultatiJT.updateUI();
                ultimoTipoCodiceVisualizzato = selItem;
            }
            // The station and category lists depend on the type, so both combos and their lookup
            // maps are rebuilt. Any filter that was selected in them is therefore not preserved by
            // this method.
            mapNomiLocalita = FunzionalitaFinestreRitardiSecondari.definisciJCBFilterStation(filterStationJCB,
                mapLocalita, tipoCodice);
            mapNomiCategorie = 
                FunzionalitaFinestreRitardiSecondari.definisciJCBFilterCategory(filterCategoryJCB, io, tipoCodice);
        }
    }

    /**
     * Imposta l'ordinamento richiesto per la tabella
     * @param numeric tipo di ordinamento richiesto
     */
    private void impostaOrdinamento(boolean numeric) {
        // crea il TableSorter
        TableRowSorter<AggregazioneRitardiSecondariTableModel> trs =
            new TableRowSorter<>(rsTableModel);
        // Columns 5 to 9 compare their values as Comparable objects instead of as text, so 9 sorts
        // before 10 rather than after it as the strings "10" and "9" would. Values in one column
        // must therefore be mutually comparable.
        trs.setComparator(5, Comparator.naturalOrder());
        trs.setComparator(6, Comparator.naturalOrder());
        trs.setComparator(7, Comparator.naturalOrder());
        trs.setComparator(8, Comparator.naturalOrder());
        trs.setComparator(9, Comparator.naturalOrder());
        if(numeric){
            // Numeric mode orders the two train-number columns with ComparatoreNumeroTreno.
            trs.setComparator(2, new ComparatoreNumeroTreno<>());
            trs.setComparator(4, new ComparatoreNumeroTreno<>());
        }
        else{
            // Text mode compares the two train-number columns ignoring case, which requires their
            // values to be Strings.
            trs.setComparator(2, String.CASE_INSENSITIVE_ORDER);
            trs.setComparator(4, String.CASE_INSENSITIVE_ORDER);
        }
        // Installing the sorter also gives the table clickable column headers; searchTreno
        // converts indexes through it.
        risultatiJT.setRowSorter(trs);
        risultatiJT.updateUI();
    }

    private void impostaEtichette() {
        // Replaces the English placeholders set in initComponents; a missing key makes getString
        // throw MissingResourceException, which would abort the constructor.
        setTitle(testi.getString("RitardiSecondari.risultatiAggregatiTitolo"));
        idTipoCodiceJL.setText(
            testi.getString("RitardiSecondari.tipoCodice"));
        filterCorridorJL.setText(
            testi.getString("RitardiSecondari.filtraCorridoio"));
        filterCollectionJL.setText(
            testi.getString("RitardiSecondari.filtraCollezione"));
        trainOrderingJL.setText(
            testi.getString("RitardiSecondari.ordineTreni"));
        filterStationJL.setText(
            testi.getString("RitardiSecondari.filtraStazione"));
        filterCategoryJL.setText(
            testi.getString("RitardiSecondari.filtraCategoria"));
        searchTrainNumberJL.setText(
            testi.getString("RitardiSecondari.cercaNumeroTreno"));
        // This label belongs to the ID search field, whose text comes from the key
        // RitardiSecondari.cercaIDLocalita.
        searchTrainIDJL.setText(
            testi.getString("RitardiSecondari.cercaIDLocalita"));
        jButtonExport.setText(
            testi.getString("RitardiSecondari.esporta"));
    }
}
