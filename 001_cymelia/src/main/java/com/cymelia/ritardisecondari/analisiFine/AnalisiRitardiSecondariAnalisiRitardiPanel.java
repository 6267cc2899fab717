/*
 * Swing panel for analysing secondary train delays. The left side narrows the timetable's trains
 * by number text, collection, category, locality and corridor, and picks a date range and
 * weekdays. The Load button then fetches those trains' delays on those days through
 * LettoreRitardiSecondari and hands them to a CalcolatoreRitardiSecondariAggregati, whose grouping
 * follows the aggregation boxes; its rows fill a sortable table. Combo selections, weekday boxes,
 * dates, most aggregation boxes and column layout are read back by initialize and written by
 * salvaParametri. initialize must run before any control is used, since it builds the aggregator
 * and combo models.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.comboBoxModels.CollezioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.CorridoioComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.LocalitaComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.NomeUnivocoTipiCodiceComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.LettoreRitardiSecondari;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.TableRowSorter;

public class AnalisiRitardiSecondariAnalisiRitardiPanel extends javax.swing.JPanel {
    
    private boolean jcbIdTipoCodiceDefinita;
    /**
     * Code type chosen here is pushed into the locality model, the category model and the table
     * model, both at start-up and whenever the combo changes.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private LocalitaComboBoxModel localitaModel;
    /**
     * Category choices; its selected id drives the category filter in getTreniDaFiltri.
     */
    private NomeUnivocoTipiCodiceComboBoxModel<IDatiCategoriaTreno> categoriaModel;
    /**
     * Collection choices; a null selected object turns the collection filter off.
     */
    private CollezioneComboBoxModel collezioneModel;
    /**
     * Corridor choices; the selected id must be a key of the infrastructure corridor map when the
     * filter is on.
     */
    private CorridoioComboBoxModel corridoioModel;
    /**
     * Source of the saved-values map and of the scenario dates; set only by initialize.
     */
    private TrenoBase trenoBase;
    /**
     * Timetable interface used for train lists, train attributes, infrastructure maps and the
     * combo contents; set only by initialize.
     */
    private InterfacciaOrario io;
    /**
     * Bundle for every visible text; set only by initialize, so caricaTesti and the warning
     * dialogs need it first.
     */
    private ResourceBundle testi;
    /**
     * Built in the field initializer, which runs before the constructor body, so it already exists
     * when initComponents installs it as jTable1's model.
     */
    private AnalisiRitardiSecondariAnalisiRitardiTableModel tm = new AnalisiRitardiSecondariAnalisiRitardiTableModel();
    /**
     * Holds the current delay list and aggregation flags and produces the table rows; null until
     * initialize, so the aggregation handlers and Load depend on that call.
     */
    private CalcolatoreRitardiSecondariAggregati datiAggregati;
    /**
     * Wraps jTable1's columns and keeps the column order mapping and widths that are saved and
     * restored through the saved-values map.
     */
    private CustomTableColumnModel columnModel;
    /**
     * Creates new form AnalisiRitardiSecondariAnalisiRitardiPanel
     */
    public AnalisiRitardiSecondariAnalisiRitardiPanel() {
        // Runs first because it creates jTable1 and every other component used by the lines below.
        initComponents();
        // Double-typed cells are drawn by DoubleCellFormatter instead of the table's default
        // renderer.
        jTable1.setDefaultRenderer(Double.class, new DoubleCellFormatter(2));
        // A TableRowSorter over tm lets the user sort by clicking column headers; sorting changes
        // only the view, not tm's row order.
        TableRowSorter<AnalisiRitardiSecondariAnalisiRitardiTableModel> rowSorter = new TableRowSorter<>(tm);
        jTable1.setRowSorter(rowSorter);
        // The custom column model replaces the one JTable created, so later width and mapping
        // calls go through it.
        columnModel = new CustomTableColumnModel(jTable1);
        jTable1.setColumnModel(columnModel);
    }

    /**
     * Stores the shared objects, prepares the aggregator and table model, then restores the saved
     * layout, dates, selections and texts. Everything after the assignments reads trenoBase, io or
     * testi, so those come first.
     */
    public void initialize(TrenoBase trenoBase, InterfacciaOrario io, ResourceBundle testi){

        this.trenoBase = trenoBase;
        this.io = io;
        this.testi = testi;

        // A fresh aggregator starts with no delays; rows appear only after Load.
        datiAggregati = new CalcolatoreRitardiSecondariAggregati(io);
        tm.inizializza(trenoBase, io, testi);
        
        // Any failure reading the saved mapping, such as a wrong stored type, is swallowed and the
        // default column order stays.
        try{
            // The cast is unchecked; a map of another type is only noticed later, inside
            // CustomTableColumnModel.
            if(trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").containsKey("mapping"))
                columnModel.setMapping((Map<String, Integer>) trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("mapping"));
        }catch(Exception e){
            //Ignora
        }
        
        // Widths are restored after the mapping so they apply to the restored column set.
        try{
            if(trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").containsKey("larghezzaColonne")){
                // Keys are column indexes, values widths, as written by salvaParametri.
                Map<Integer, Integer> larghezzaCol = (Map<Integer, Integer>) trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("larghezzaColonne");
                // A missing index makes get return null and unboxing throws inside the try, which
                // stops the loop: with 5 saved widths and 6 columns, columns 0 to 4 get their
                // widths and column 5 keeps its default.
                for(int x = 0; x < columnModel.getColumnCount(true); x++){
                    columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
                }
            }
        }catch(Exception e){
            //Ignora
        }

        jcbIdTipoCodiceDefinita = false;
        // The saved value may be absent; definisciDatePicker then falls back to the scenario start
        // date if the picker refuses it.
        definisciDatePicker(datePickerFrom, (Date)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("DataInizio"));
        definisciDatePicker(datePickerTo, (Date)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("DataFine"));
        
        // Must follow the date pickers only in that both read the saved map; it builds all combo
        // models, which the combo and Load handlers need.
        inizializzaElementi();
        // Replaces the placeholder texts set in initComponents with bundle texts.
        caricaTesti();
        jcbIdTipoCodiceDefinita = true;
    }
    
    /**
     * Configures one picker: day/month/year format, no none button, a veto policy from the
     * scenario bounds, and an initial date.
     */
    private void definisciDatePicker(DatePicker dp, Date valore){
        dp.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // Without the none button the picker offers no button to clear the date;
        // getGiornateSelezionate reads both dates without checking for null.
        dp.setShowNoneButton(false);

        // The policy receives the scenario's first and last dates, the same bounds the day numbers
        // in getGiornateSelezionate refer to.
        CustomVetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        dp.setVetoPolicy(vp);
        
        // setDate may throw, for example when the policy refuses the date; the scenario start is
        // then tried, and if that also fails the picker keeps its current date.
        try{
            dp.setDate(valore);
        }catch(Exception e){
            try{
                dp.setDate(trenoBase.datiScenario.dataInizio);
            }catch(Exception e2){
                //Ignora
            }
        }
    }
    
    /**
     * Restores every left-side filter and five aggregation boxes from the saved map. Weekday boxes
     * default to ticked and aggregation boxes to unticked when no value was saved; the code type
     * is restored first because the locality and category models take it next.
     */
    private void inizializzaElementi() {
        //Parte superiore sinistra
        jCheckBoxMo.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("Monday", true));
        // Each key is a weekday name; getOrDefault supplies true, so a first use selects every
        // day.
        jCheckBoxTu.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("Tuesday", true));
        jCheckBoxWe.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("Wednesday", true));
        jCheckBoxTh.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("Thursday", true));
        jCheckBoxFr.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("Friday", true));
        jCheckBoxSa.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("Saturday", true));
        jCheckBoxSu.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("Sunday", true));
                
        //Tipo di codice
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        // A saved id is selected again; with none saved the model picks its own default item.
        Integer idTipoCodiceSel = (Integer) trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("idTipoCodice");
        if(idTipoCodiceSel != null){
            tipoCodiceModel.setSelectedItemId(idTipoCodiceSel);
        }else{
            tipoCodiceModel.setDefaultItem();
        }
        // Installed only after its selection is set, so the combo opens on the restored code type.
        jComboBoxTypeName.setModel(tipoCodiceModel);

        //Località
        localitaModel = LocalitaComboBoxModel.creaNuovo(io.getInfrastruttura().mapLocalita().values(), testi.getString("AnalisiRitardiSecondari.nessuno"));
        // Receives the code type before the saved locality is selected, matching what
        // jComboBoxTypeNameActionPerformed does on later changes.
        localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        // intValue picks the int overload of setSelectedItem, so the id is matched rather than
        // treated as an item object.
        Integer idLocSel = (Integer) trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("idLocalita");
        if(idLocSel != null){
            localitaModel.setSelectedItem(idLocSel.intValue());
        }else{
            localitaModel.setDefaultItem();
        }
        // The locality model was created with the bundle's none text as a choice; that choice
        // leaves the locality filter off.
        jComboBoxStation.setModel(localitaModel);

        //Categoria
        categoriaModel = NomeUnivocoTipiCodiceComboBoxModel.creaNuovo(io.getDatiComuni().getCategorieTreni().getCategorieOrdinate(), testi.getString("AnalisiRitardiSecondari.nessuno"));
        // Same code type step as for localities, done before the saved category is selected.
        categoriaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        // Saved category id, or the model default when absent.
        Integer idCatSel = (Integer) trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("idCategoria");
        if(idCatSel != null){
            categoriaModel.setSelectedItemById(idCatSel);
        }else{
            categoriaModel.setDefaultItem();
        }
        jComboBoxCategory.setModel(categoriaModel);
        
        //Collezione
        collezioneModel = CollezioneComboBoxModel.creaNuovo(io.getRotabili().mapCollezioni().values(), testi.getString("AnalisiRitardiSecondari.nessuno"));
        // Collections take no code type; only the saved id or the default is applied.
        Integer idCollSel = (Integer) trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("idCollezione");
        if(idCollSel != null){
            collezioneModel.setSelectedItemById(idCollSel);
        }else{
            collezioneModel.setDefaultItem();
        }
        jComboBoxCollection.setModel(collezioneModel);
        
        //Corridoio
        corridoioModel = CorridoioComboBoxModel.creaNuovo(io.getInfrastruttura().mapCorridoi().values(), testi.getString("AnalisiRitardiSecondari.nessuno"));
        // Saved corridor id, or the model default when absent.
        Integer idCorrSel = (Integer) trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").get("idCorridoio");
        if(idCorrSel != null){
            corridoioModel.setSelectedItemById(idCorrSel);
        }else{
            corridoioModel.setDefaultItem();
        }
        jComboBoxCorridor.setModel(corridoioModel);
        
        //Aggegazioni
        jCheckBoxDelayedTrain.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("AggregateByDelayedTrain", false));
        // Aggregation boxes default to unticked; the departure/arrival box is left as
        // initComponents set it.
        jCheckBoxDate.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("AggregateByDate", false));
        jCheckBoxStation.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("AggregateByStation", false));
        jCheckBoxTriggerTrain.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("AggregateByTriggerTrain", false));
        jCheckBoxCauseOfDelay.setSelected((boolean)trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").getOrDefault("AggregateByCauseOfDelay", false));
    }

    /**
     * Sets every label and box text from the bundle. Each key must exist, since
     * ResourceBundle.getString throws MissingResourceException for an unknown key.
     */
    private void caricaTesti() {
        jLabelTypeName.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.tipoCodice"));
        jLabelFromDate.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.dataDa"));
        jLabelToDate.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.dataA"));
        jLabelWeekdays.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.giorniSettimana"));
        jCheckBoxMo.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.mo"));
        jCheckBoxTu.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.tu"));
        jCheckBoxWe.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.we"));
        jCheckBoxTh.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.th"));
        jCheckBoxFr.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.fr"));
        jCheckBoxSa.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.sa"));
        jCheckBoxSu.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.su"));
        
        jLabelCollection.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.collezione"));
        jLabelCategory.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.categoria"));
        jLabelStation.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.localita"));
        jLabelCorridor.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.corridoio"));
        jLabelTrainNumbers.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.numeriTreno"));
        // Load button text; the button runs jButtonLoadActionPerformed.
        jButtonLoad.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.carica"));
        
        jLabelAggregateBy.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.aggrega"));
        jCheckBoxDelayedTrain.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.trenoRitardato"));
        jCheckBoxDate.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.giornata"));
        jCheckBoxStation.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.localita"));
        jCheckBoxCauseOfDelay.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.tipoCausaRitardoSecondario"));
        jCheckBoxTriggerTrain.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.trenoTrigger"));
        // This box's text comes from the bundle like the others, though its state is not in the
        // saved map.
        jCheckBoxDepartureArrival.setText(testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.partenzaArrivo"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        jPanelFilters = new javax.swing.JPanel();
        jLabelTypeName = new javax.swing.JLabel();
        jComboBoxTypeName = new javax.swing.JComboBox<>();
        jLabelFromDate = new javax.swing.JLabel();
        jLabelToDate = new javax.swing.JLabel();
        datePickerFrom = new com.michaelbaranov.microba.calendar.DatePicker();
        datePickerTo = new com.michaelbaranov.microba.calendar.DatePicker();
        jLabelWeekdays = new javax.swing.JLabel();
        jCheckBoxMo = new javax.swing.JCheckBox();
        jCheckBoxTu = new javax.swing.JCheckBox();
        jCheckBoxWe = new javax.swing.JCheckBox();
        jCheckBoxTh = new javax.swing.JCheckBox();
        jCheckBoxFr = new javax.swing.JCheckBox();
        jCheckBoxSa = new javax.swing.JCheckBox();
        jCheckBoxSu = new javax.swing.JCheckBox();
        jLabelCollection = new javax.swing.JLabel();
        jComboBoxCollection = new javax.swing.JComboBox<>();
        jLabelCategory = new javax.swing.JLabel();
        jComboBoxCategory = new javax.swing.JComboBox<>();
        jLabelStation = new javax.swing.JLabel();
        jComboBoxStation = new javax.swing.JComboBox<>();
        jComboBoxCorridor = new javax.swing.JComboBox<>();
        jLabelCorridor = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jLabelTrainNumbers = new javax.swing.JLabel();
        jButtonLoad = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaTrainNumbers = new javax.swing.JTextArea();
        jPanelTable = new javax.swing.JPanel();
        jLabelAggregateBy = new javax.swing.JLabel();
        jCheckBoxDelayedTrain = new javax.swing.JCheckBox();
        jCheckBoxDate = new javax.swing.JCheckBox();
        jCheckBoxStation = new javax.swing.JCheckBox();
        jCheckBoxTriggerTrain = new javax.swing.JCheckBox();
        jCheckBoxCauseOfDelay = new javax.swing.JCheckBox();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        jCheckBoxDepartureArrival = new javax.swing.JCheckBox();

        jLabelTypeName.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // Placeholder text; caricaTesti overwrites it, as it does every placeholder below.
        jLabelTypeName.setText("t name");

        // Every change of code type goes through jComboBoxTypeNameActionPerformed.
        jComboBoxTypeName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        jLabelFromDate.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelFromDate.setText("fr");

        jLabelToDate.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelToDate.setText("to");

        jLabelWeekdays.setText("days");

        // All weekday boxes start ticked here; inizializzaElementi then overwrites them from the
        // saved map.
        jCheckBoxMo.setSelected(true);
        jCheckBoxMo.setText("Mo");

        jCheckBoxTu.setSelected(true);
        jCheckBoxTu.setText("Tu");

        jCheckBoxWe.setSelected(true);
        jCheckBoxWe.setText("We");

        jCheckBoxTh.setSelected(true);
        jCheckBoxTh.setText("Th");

        jCheckBoxFr.setSelected(true);
        jCheckBoxFr.setText("Fr");

        jCheckBoxSa.setSelected(true);
        jCheckBoxSa.setText("Sa");

        jCheckBoxSu.setSelected(true);
        jCheckBoxSu.setText("Su");

        jLabelCollection.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelCollection.setText("coll");

        jLabelCategory.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelCategory.setText("cat");

        jLabelStation.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelStation.setText("stat");

        jLabelCorridor.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelCorridor.setText("corr");

        jLabelTrainNumbers.setText("tns");

        jButtonLoad.setText("ld");
        // The only path that loads delays into the table.
        jButtonLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLoadActionPerformed(evt);
            }
        });

        // Free text read by getTreniDaFiltri; left empty, every train is taken.
        jTextAreaTrainNumbers.setColumns(20);
        jTextAreaTrainNumbers.setRows(5);
        jScrollPane1.setViewportView(jTextAreaTrainNumbers);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The train-number area stretches with the panel, and the Load button sits at its right
        // edge below it.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelTrainNumbers)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonLoad)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The scroll pane takes the spare height, from 162 pixels up.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabelTrainNumbers)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonLoad))
        );

        javax.swing.GroupLayout jPanelFiltersLayout = new javax.swing.GroupLayout(jPanelFilters);
        jPanelFilters.setLayout(jPanelFiltersLayout);
        // Two columns: right-aligned labels, then controls that stretch; the seven weekday boxes
        // sit on two rows, Monday to Thursday then Friday to Sunday.
        jPanelFiltersLayout.setHorizontalGroup(
            jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFiltersLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelFiltersLayout.createSequentialGroup()
                        .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelCategory)
                            .addComponent(jLabelWeekdays)
                            .addComponent(jLabelToDate)
                            .addComponent(jLabelTypeName)
                            .addComponent(jLabelFromDate)
                            .addComponent(jLabelCollection)
                            .addComponent(jLabelStation)
                            .addComponent(jLabelCorridor))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jComboBoxCategory, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(datePickerFrom, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(datePickerTo, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelFiltersLayout.createSequentialGroup()
                                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jCheckBoxMo)
                                    .addComponent(jCheckBoxFr))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(jPanelFiltersLayout.createSequentialGroup()
                                        .addComponent(jCheckBoxSa)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jCheckBoxSu))
                                    .addGroup(jPanelFiltersLayout.createSequentialGroup()
                                        .addComponent(jCheckBoxTu)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jCheckBoxWe)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jCheckBoxTh))))
                            .addComponent(jComboBoxCollection, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxStation, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxCorridor, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addGap(5, 5, 5))
        );
        // Top-to-bottom order is code type, dates, weekdays, collection, category, locality,
        // corridor, then the train-number subpanel, which takes the leftover height.
        jPanelFiltersLayout.setVerticalGroup(
            jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFiltersLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTypeName)
                    .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(datePickerFrom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFromDate, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(6, 6, 6)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabelToDate, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(datePickerTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelWeekdays)
                    .addComponent(jCheckBoxMo)
                    .addComponent(jCheckBoxTu)
                    .addComponent(jCheckBoxWe)
                    .addComponent(jCheckBoxTh))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxFr)
                    .addComponent(jCheckBoxSa)
                    .addComponent(jCheckBoxSu))
                .addGap(18, 18, 18)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCollection)
                    .addComponent(jComboBoxCollection, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCategory)
                    .addComponent(jComboBoxCategory, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxStation, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelStation))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelFiltersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxCorridor, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCorridor))
                .addGap(18, 18, 18)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );

        // Filters on the left of the split pane, table on the right.
        jSplitPane1.setLeftComponent(jPanelFilters);

        jLabelAggregateBy.setText("agg by");

        jCheckBoxDelayedTrain.setText("del train");
        // Each aggregation box has its own handler, and all of them call aggiornaAggregazioni.
        jCheckBoxDelayedTrain.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxDelayedTrainActionPerformed(evt);
            }
        });

        jCheckBoxDate.setText("day");
        jCheckBoxDate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxDateActionPerformed(evt);
            }
        });

        jCheckBoxStation.setText("stat");
        jCheckBoxStation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxStationActionPerformed(evt);
            }
        });

        jCheckBoxTriggerTrain.setText("trig train");
        jCheckBoxTriggerTrain.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxTriggerTrainActionPerformed(evt);
            }
        });

        jCheckBoxCauseOfDelay.setText("delay cs");
        jCheckBoxCauseOfDelay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxCauseOfDelayActionPerformed(evt);
            }
        });

        // tm is non-null here because field initializers run before the constructor calls
        // initComponents.
        jTable1.setModel(tm);
        jScrollPane2.setViewportView(jTable1);

        jCheckBoxDepartureArrival.setText("deparr");
        // Toggling this box regroups the current rows like the other aggregation boxes.
        jCheckBoxDepartureArrival.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxDepartureArrivalActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelTableLayout = new javax.swing.GroupLayout(jPanelTable);
        jPanelTable.setLayout(jPanelTableLayout);
        // The table scroll pane stretches horizontally from 498 pixels; the aggregation boxes sit
        // in one row above it.
        jPanelTableLayout.setHorizontalGroup(
            jPanelTableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTableLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelTableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelTableLayout.createSequentialGroup()
                        .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
                        .addGap(5, 5, 5))
                    .addGroup(jPanelTableLayout.createSequentialGroup()
                        .addComponent(jLabelAggregateBy)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jCheckBoxDelayedTrain)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckBoxDate)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckBoxStation)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckBoxTriggerTrain)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckBoxCauseOfDelay)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckBoxDepartureArrival)
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        // The table takes the spare height, from 440 pixels up.
        jPanelTableLayout.setVerticalGroup(
            jPanelTableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTableLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelTableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelAggregateBy)
                    .addComponent(jCheckBoxDelayedTrain)
                    .addComponent(jCheckBoxDate)
                    .addComponent(jCheckBoxStation)
                    .addComponent(jCheckBoxTriggerTrain)
                    .addComponent(jCheckBoxCauseOfDelay)
                    .addComponent(jCheckBoxDepartureArrival))
                .addGap(4, 4, 4)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );

        jSplitPane1.setRightComponent(jPanelTable);

        // The whole panel is the split pane inside standard container gaps.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Sends the new code type to the category model, the locality model and the table model. The
     * null check skips the update until inizializzaElementi has built both combo models, so a
     * combo event during start-up does nothing.
     */
    private void jComboBoxTypeNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTypeNameActionPerformed
        if(categoriaModel != null && localitaModel != null){
            categoriaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
            localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
            tm.setTipoCodice(tipoCodiceModel.getSelectedItem());
        }
    }//GEN-LAST:event_jComboBoxTypeNameActionPerformed

    /**
     * Builds the train set and day set, fetches the delays, flattens them into one list and
     * redraws the table. Either an empty train set or a start date after the end date shows a
     * warning and leaves the table unchanged.
     */
    private void jButtonLoadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonLoadActionPerformed
        LettoreRitardiSecondari lrs = new LettoreRitardiSecondari(io, trenoBase);
        Set<IDTreno> treni = getTreniDaFiltri();
        // No train passed the filters, so nothing is fetched.
        if(treni.isEmpty()){
            TrenoOptionPane.showMessageDialog(getParent(), testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.nessunTreno"), testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.errore"), javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }
        // An empty set is not null: with only the Sunday box ticked and a Monday-to-Tuesday range,
        // no day is kept and the load still goes ahead.
        Set<Integer> giornate = getGiornateSelezionate();
        if(giornate == null){
            TrenoOptionPane.showMessageDialog(getParent(), testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.giornateNonValide"), testi.getString("AnalisiRitardiSecondariAnalisiRitardiPanel.errore"), javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The result is nested by train and then by day number, each holding a set of delays.
        Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapRitardi = lrs.getRitardiSecondari(treni, giornate);
        List<RitardoSecondario> rsSet = new ArrayList<>();
        // Flattened into a list, so delays from different sets are all kept, even equal ones.
        for(Map<Integer, Set<RitardoSecondario>> mapRitardiTreno : mapRitardi.values()){
            for(Set<RitardoSecondario> mapRitardiTrenoGiornata : mapRitardiTreno.values()){
                rsSet.addAll(mapRitardiTrenoGiornata);
            }
        }
        
        // The list is emptied first, so any refresh that aggiornaAggregazioni triggers works on no
        // delays instead of the previous load.
        datiAggregati.setRitardi(new ArrayList<>());
        // Applies the current box states to the aggregator before the new delays arrive.
        aggiornaAggregazioni();
        datiAggregati.setRitardi(rsSet);
        // The table is always set from the new list here, whether or not the aggregation flags
        // changed.
        tm.setData(datiAggregati.getListDatiAggregati(), tipoCodiceModel.getSelectedItem());
    }//GEN-LAST:event_jButtonLoadActionPerformed

    /**
     * Starts from the trains named in the text area, or all trains, then removes those failing
     * each active filter in turn, so the result is the intersection of all filters. A filter whose
     * combo has a null selected object is skipped.
     */
    private Set<IDTreno> getTreniDaFiltri() {
        Set<IDTreno> treni = new HashSet<>();
        //Prende i treni con l'elenco numeri
        String filtroTreni = jTextAreaTrainNumbers.getText().trim();
        // Empty text after trimming means every train in the timetable.
        if(filtroTreni.isEmpty()){
            treni.addAll(io.getTreni().getListaIDTreni());
        }else{
            // The trimmed text is passed unchanged to the timetable's glob lookup.
            treni.addAll(io.getTreni().getIDTrenoDaNumeroGlob(filtroTreni));
        }
        // No trains, so the filters, including building PianificatoTreni, are skipped.
        if(treni.isEmpty())return treni;
        
        //Elimina per collezione
        if(collezioneModel.getSelectedObject() != null){
            // Trains to drop are gathered first and removed after the loop, since removing from a
            // HashSet while a for-each walks it throws ConcurrentModificationException.
            Set<IDTreno> treniDaRimuovere = new HashSet<>();
            for(IDTreno idt : treni){
                // A train is dropped when its collection differs from the selected collection id.
                if(io.getTreni().getCollezioneTreno(idt) != collezioneModel.getSelectedItemId()){
                    treniDaRimuovere.add(idt);
                }
            }
            treni.removeAll(treniDaRimuovere);
        }
        
        //Categoria
        if(categoriaModel.getSelectedObject() != null){
            // Same gather-then-remove pattern as for collections.
            Set<IDTreno> treniDaRimuovere = new HashSet<>();
            for(IDTreno idt : treni){
                // A train with no category is always dropped; the null check comes before intValue
                // so unboxing never meets null.
                if(io.getTreni().getCategoriaTreno(idt) == null || io.getTreni().getCategoriaTreno(idt).intValue() != categoriaModel.getSelectedItemId()){
                    treniDaRimuovere.add(idt);
                }
            }
            treni.removeAll(treniDaRimuovere);
        }
        
        //Località e corridoio
        if(localitaModel.getSelectedObject() != null || corridoioModel.getSelectedObject() != null){
            // Built once and shared by the locality and corridor filters, and only when at least
            // one of them is on.
            PianificatoTreni pt = new PianificatoTreni(io, trenoBase);
            
            //Località
            if(localitaModel.getSelectedObject() != null){
                // A train is kept only if its locality set contains the selected locality id.
                Set<IDTreno> treniDaRimuovere = new HashSet<>();
                for(IDTreno idt : treni){
                    if(!pt.getSetLocalita(idt).contains(localitaModel.getSelectedItemId())){
                        treniDaRimuovere.add(idt);
                    }
                }
                treni.removeAll(treniDaRimuovere);
            }
            
            //Corridoio
            if(corridoioModel.getSelectedObject() != null){
                //Compone lista di località
                Set<Integer> localitaCorridoio = new HashSet<>();
                // Every arc of the corridor adds both its end localities: arcs A to B and B to C
                // give {A, B, C}.
                for(DatiCorridoioArco dca : io.getInfrastruttura().mapCorridoi().get(corridoioModel.getSelectedItemId()).getDatiCorridoioArchi()){
                    // Each arc id in the corridor must be in the arc map, or the next line fails
                    // with a null arc.
                    DatiArco da = io.getInfrastruttura().mapArchi().get(dca.idArco);
                    localitaCorridoio.add(da.idLocalitaProvenienza);
                    localitaCorridoio.add(da.idLocalitaDestinazione);
                }
                //Rimuove treni che non abbiano località nella lista
                Set<IDTreno> treniDaRimuovere = new HashSet<>();
                // A train is kept if it shares at least one locality with the corridor.
                for(IDTreno idt : treni){
                    // The locality set is copied so that retainAll does not change the set
                    // PianificatoTreni returned.
                    Set<Integer> setLocalitaTreno = new HashSet<>();
                    setLocalitaTreno.addAll(pt.getSetLocalita(idt));
                    // Example: a train through {C, D} against the corridor set {A, B, C} keeps
                    // {C}, so the train stays; a train through {D, E} ends empty and is dropped.
                    setLocalitaTreno.retainAll(localitaCorridoio);
                    if(setLocalitaTreno.isEmpty()){
                        treniDaRimuovere.add(idt);
                    }
                }
                treni.removeAll(treniDaRimuovere);
            }
        }
        
        return treni;
    }

    /**
     * Returns every scenario day from the start picker to the end picker, both included, whose
     * weekday box is ticked. With all boxes ticked, day numbers 3 and 5 give {3, 4, 5}, and equal
     * days give a single day. Returns null when the start falls after the end.
     */
    private Set<Integer> getGiornateSelezionate() {
        Set<Integer> giornate = new HashSet<>();
        // Both dates become scenario day numbers through giornoDaData; both pickers must hold a
        // date.
        int ggInizio = trenoBase.datiScenario.giornoDaData(datePickerFrom.getDate());
        int ggFine = trenoBase.datiScenario.giornoDaData(datePickerTo.getDate());
        if(ggInizio > ggFine)return null;
        // Calendar.getInstance uses the default time zone and locale; it starts on the start date
        // and advances one day per pass together with gg, so each day number is checked against
        // its own weekday.
        Calendar cal = Calendar.getInstance();
        cal.setTime(datePickerFrom.getDate());
        for(int gg = ggInizio; gg <= ggFine; gg++){
            if(giornoSettimanaSelezionato(cal.get(Calendar.DAY_OF_WEEK))){
                giornate.add(gg);
            }
            // Adding to DATE rolls over month and year ends.
            cal.add(Calendar.DATE, 1);
        }
        return giornate;
    }

    /**
     * Maps a Calendar DAY_OF_WEEK value to its box. The default branch covers SUNDAY, the only
     * remaining value of the seven.
     */
    private boolean giornoSettimanaSelezionato(int giornoSettimana) {
        switch(giornoSettimana){
            case Calendar.MONDAY: return jCheckBoxMo.isSelected();
            case Calendar.TUESDAY: return jCheckBoxTu.isSelected();
            case Calendar.WEDNESDAY: return jCheckBoxWe.isSelected();
            case Calendar.THURSDAY: return jCheckBoxTh.isSelected();
            case Calendar.FRIDAY: return jCheckBoxFr.isSelected();
            case Calendar.SATURDAY: return jCheckBoxSa.isSelected();
            default: return jCheckBoxSu.isSelected();
        }
    }
    
    /**
     * This and the five handlers below only regroup the rows already loaded; no new delays are
     * fetched.
     */
    private void jCheckBoxDelayedTrainActionPerformed(ActionEvent evt) {
        aggiornaAggregazioni();
    }

    private void jCheckBoxDateActionPerformed(ActionEvent evt) {
        aggiornaAggregazioni();
    }

    private void jCheckBoxStationActionPerformed(ActionEvent evt) {
        aggiornaAggregazioni();
    }

    private void jCheckBoxTriggerTrainActionPerformed(ActionEvent evt) {
        aggiornaAggregazioni();
    }

    private void jCheckBoxCauseOfDelayActionPerformed(ActionEvent evt) {
        aggiornaAggregazioni();
    }

    /**
     * Included in the aggregation flags like the other five boxes.
     */
    private void jCheckBoxDepartureArrivalActionPerformed(ActionEvent evt) {
        aggiornaAggregazioni();
    }
    
    /**
     * Passes the six box states to the aggregator and rebuilds the table only when setAggregazioni
     * returns true; otherwise the table stays as it is. The argument order is delayed train,
     * trigger train, date, station, cause, departure/arrival, which differs from the on-screen
     * order and must match setAggregazioni's parameters.
     */
    private void aggiornaAggregazioni() {
        if(datiAggregati.setAggregazioni(jCheckBoxDelayedTrain.isSelected(), jCheckBoxTriggerTrain.isSelected(), jCheckBoxDate.isSelected(), jCheckBoxStation.isSelected(), jCheckBoxCauseOfDelay.isSelected(), jCheckBoxDepartureArrival.isSelected())){
            // Rows are rebuilt with the code type currently selected, the same one the combo
            // handler gave tm.
            tm.setData(datiAggregati.getListDatiAggregati(), tipoCodiceModel.getSelectedItem());
        }
    }
    
    /**
     * Writes the panel state into the saved-values map under the same keys that initialize and
     * inizializzaElementi read back; renaming a key on one side only loses that value on the next
     * start. Needs initialize to have run, since it reads trenoBase and the combo models.
     */
    void salvaParametri() {
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("Monday", jCheckBoxMo.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("Tuesday", jCheckBoxTu.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("Wednesday", jCheckBoxWe.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("Thursday", jCheckBoxTh.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("Friday", jCheckBoxFr.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("Saturday", jCheckBoxSa.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("Sunday", jCheckBoxSu.isSelected());
        
        // Ids of the current combo selections, read back as Integer by inizializzaElementi.
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("idTipoCodice", tipoCodiceModel.getSelectedItemId());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("idLocalita", localitaModel.getSelectedItemId());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("idCategoria", categoriaModel.getSelectedItemId());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("idCollezione", collezioneModel.getSelectedItemId());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("idCorridoio", corridoioModel.getSelectedItemId());
        
        // Dates are stored as Date objects, matching the casts in initialize.
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("DataInizio", datePickerFrom.getDate());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("DataFine", datePickerTo.getDate());
        
        // Five aggregation boxes are saved here; the departure/arrival box is not among them.
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("AggregateByDelayedTrain", jCheckBoxDelayedTrain.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("AggregateByDate", jCheckBoxDate.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("AggregateByStation", jCheckBoxStation.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("AggregateByTriggerTrain", jCheckBoxTriggerTrain.isSelected());
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("AggregateByCauseOfDelay", jCheckBoxCauseOfDelay.isSelected());
        
        // Column order mapping, restored through setMapping in initialize.
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("mapping", columnModel.getMapping());
        // Widths keyed by column index, in the form initialize expects.
        Map<Integer, Integer> larghezzaCol = new HashMap<>();
        for(int x = 0; x < columnModel.getColumnCount(true); x++){
            // The current width is saved and later restored as the preferred width, so a user's
            // resize survives a restart.
            larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());
        }
        trenoBase.getValoriSalvati("AnalisiRitardiSecondariAnalisiRitardiPanel").put("larghezzaColonne", larghezzaCol);
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private com.michaelbaranov.microba.calendar.DatePicker datePickerFrom;
    /**
     * End of the date range; its date feeds both getGiornateSelezionate and the DataFine key.
     */
    private com.michaelbaranov.microba.calendar.DatePicker datePickerTo;
    private javax.swing.JButton jButtonLoad;
    private javax.swing.JCheckBox jCheckBoxCauseOfDelay;
    private javax.swing.JCheckBox jCheckBoxDate;
    private javax.swing.JCheckBox jCheckBoxDelayedTrain;
    private javax.swing.JCheckBox jCheckBoxDepartureArrival;
    private javax.swing.JCheckBox jCheckBoxFr;
    private javax.swing.JCheckBox jCheckBoxMo;
    private javax.swing.JCheckBox jCheckBoxSa;
    private javax.swing.JCheckBox jCheckBoxStation;
    private javax.swing.JCheckBox jCheckBoxSu;
    private javax.swing.JCheckBox jCheckBoxTh;
    private javax.swing.JCheckBox jCheckBoxTriggerTrain;
    private javax.swing.JCheckBox jCheckBoxTu;
    private javax.swing.JCheckBox jCheckBoxWe;
    /**
     * Raw combo types; each receives its model in inizializzaElementi.
     */
    private javax.swing.JComboBox jComboBoxCategory;
    private javax.swing.JComboBox jComboBoxCollection;
    private javax.swing.JComboBox jComboBoxCorridor;
    private javax.swing.JComboBox jComboBoxStation;
    /**
     * Typed to IDatiTipoCodice; its model is tipoCodiceModel and its changes reach
     * jComboBoxTypeNameActionPerformed.
     */
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JLabel jLabelAggregateBy;
    private javax.swing.JLabel jLabelCategory;
    private javax.swing.JLabel jLabelCollection;
    private javax.swing.JLabel jLabelCorridor;
    private javax.swing.JLabel jLabelFromDate;
    private javax.swing.JLabel jLabelStation;
    private javax.swing.JLabel jLabelToDate;
    private javax.swing.JLabel jLabelTrainNumbers;
    private javax.swing.JLabel jLabelTypeName;
    private javax.swing.JLabel jLabelWeekdays;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanelFilters;
    private javax.swing.JPanel jPanelTable;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    /**
     * Its model is tm, and the constructor replaces its row sorter and column model after
     * initComponents.
     */
    private javax.swing.JTable jTable1;
    /**
     * Train number text; an empty or blank entry means all trains.
     */
    private javax.swing.JTextArea jTextAreaTrainNumbers;
    // End of variables declaration//GEN-END:variables
}
