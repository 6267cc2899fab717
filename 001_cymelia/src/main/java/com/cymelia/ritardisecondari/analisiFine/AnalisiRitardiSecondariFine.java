/*
 * A Swing window for secondary-delay analysis of one scenario, organised in four tabs. The first
 * tab filters the scenario's trains by date, station, train operator, collection and category, and
 * loads two tables for the chosen day: trains that already have fine records, and the remaining
 * trains with only raw running records. The other tabs hold a bulk-calculation panel, a
 * results-analysis panel and a parameters panel. The constructor restores the saved selections and
 * parameters, and closing the window stores them again. A calculation runs through calcola, which
 * starts a worker and shows a modal dialog; calcoloCompletato hides the dialog and reloads both
 * tables for the day last set by the load button.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.CollezioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.LocalitaComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.NomeUnivocoTipiCodiceComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ritardisecondari.RitardiSecondariEngine;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Implements the timetable-refresh callback, so the engine's network and planned data follow edits
 * made elsewhere, and the trains-list callback, which forwards an external list to the
 * bulk-calculation panel.
 */
public class AnalisiRitardiSecondariFine extends TrenoFrame implements TimetableRefreshable,
                                                                       AcceleratedWindow,
                                                                       TrainsListListener {
    /**
     * Timetable interface obtained from the factory for this window; it is released in
     * formWindowClosing before dispose.
     */
    private InterfacciaOrario io;
    private TrenoBase tb;
    /**
     * Localised texts; every label, tab title and the "none" entry of each filter combo come from
     * here.
     */
    private ResourceBundle testi;
    
    /**
     * Selected code type; it drives how the station, operator and category models and both data
     * panels present their items.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private LocalitaComboBoxModel localitaModel;
    private CollezioneComboBoxModel collezioneModel;
    private NomeUnivocoTipiCodiceComboBoxModel<IDatiGestore> gestoreModel;
    private NomeUnivocoTipiCodiceComboBoxModel<IDatiCategoriaTreno> categoriaModel;
    
    /**
     * Day index of the last load. It stays -1 until the load button is pressed, and is reused by
     * the reload methods and by calcola.
     */
    private int giornata = -1;
    private boolean isDefiningData = false;
    
    /**
     * Engine built once in the constructor over pt, rete and a CircolatoTreni instance that only
     * the engine holds.
     */
    private RitardiSecondariEngine rse;
    private PianificatoTreni pt;
    private Rete rete;
    
    /**
     * Modal progress dialog that is non-null only while a calculation started by calcola is
     * running.
     */
    private DialogCaricamento dc = null;
    
    /** Creates new form AnalisiRitardiSecondariFine */
    public AnalisiRitardiSecondariFine(TrenoBase tb) {
        this.tb = tb;
        // The window refuses to run with texts from another program version: a missing bundle or a
        // mismatched VersioneProgramma entry ends the process with exit code 0.
        try {
            this.testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.analisiFine.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException mre) {
            System.exit(0);
        }
        // Saved values for this window; the parameter defaults below (10, 60, 240, 300, false)
        // apply only when a key is absent.
        Map<String,Object> valoriSalvati = tb.getValoriSalvati("AnalisiRitardiSecondariFine");
        
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb,this);
        
        // The code-type model must exist before initComponents, because the generated code
        // installs it on jComboBoxTypeName.
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        if (tb.getValoriSalvati("AnalisiRitardiSecondariFine").containsKey("idTipoCodice"))
            tipoCodiceModel.setSelectedItemId((Integer)tb.getValoriSalvati("AnalisiRitardiSecondariFine").get("idTipoCodice"));
        else
            tipoCodiceModel.setDefaultItem();
        
        initComponents();
        
        // The bulk panel receives a reference to the parameters panel, so it can read the
        // parameters when it runs.
        analisiRitardiSecondariBulkCalculationPanel1.initialize(tb,io,testi,this,parametriRitardiSecondariPanel1);
        
        analisiRitardiSecondariAnalisiRitardiPanel1.initialize(tb,io,testi);
        
        // These titles replace the placeholder tab names from initComponents; the indices follow
        // the addTab order there: data, bulk, analysis, parameters.
        jTabbedPaneMain.setTitleAt(0,testi.getString("AnalisiRitardiSecondariFine.tabDatiFini"));
        jTabbedPaneMain.setTitleAt(1,testi.getString("AnalisiRitardiSecondariFine.tabCalcoloBulk"));
        jTabbedPaneMain.setTitleAt(2,testi.getString("AnalisiRitardiSecondariFine.tabAnalisiRisultati"));
        jTabbedPaneMain.setTitleAt(3,testi.getString("AnalisiRitardiSecondariFine.parametersTab"));
        
        // Both data panels start with the restored code type; later changes reach them through
        // jComboBoxTypeNameActionPerformed.
        calculatedDataPanel.initialize(io,tb,tipoCodiceModel.getSelectedItem(),this);
        uncalculatedDataPanel.initialize(io,tipoCodiceModel.getSelectedItem(),this);
        
        parametriRitardiSecondariPanel1.initialize(this,
                (Integer) valoriSalvati.getOrDefault("SogliaRitardiSecondari",10),
                (Integer) valoriSalvati.getOrDefault("OccupazioneBinarioRitardiSecondari",60),
                (Integer) valoriSalvati.getOrDefault("SeparazioneMassimaRitardiSecondari",240),
                (Integer) valoriSalvati.getOrDefault("TempoInversioneMassimoRitardiSecondari",300),
                (Boolean) valoriSalvati.getOrDefault("PerGiornataRitardiSecondari",false));
        
        setTitle(testi.getString("AnalisiRitardiSecondariFine.titolo"));
        jTabbedPaneData.setTitleAt(0,testi.getString("AnalisiRitardiSecondariFine.calculatedTab"));
        jTabbedPaneData.setTitleAt(1,testi.getString("AnalisiRitardiSecondariFine.uncalculatedTab"));
        
        jLabelDate.setText(testi.getString("AnalisiRitardiSecondariFine.date"));
        jLabelStation.setText(testi.getString("AnalisiRitardiSecondariFine.station"));
        jLabelTOC.setText(testi.getString("AnalisiRitardiSecondariFine.toc"));
        jLabelCollection.setText(testi.getString("AnalisiRitardiSecondariFine.collection"));
        jLabelCategory.setText(testi.getString("AnalisiRitardiSecondariFine.category"));
        jLabelTypeName.setText(testi.getString("AnalisiRitardiSecondariFine.typeName"));
        jButtonLoadData.setText(testi.getString("AnalisiRitardiSecondariFine.load"));
        
        // Restores the saved date, or the scenario start date when none was saved.
        definisciDatePicker(datePickerDateToLoad,(Date) valoriSalvati.getOrDefault("Data",tb.datiScenario.dataInizio));
        
        // Each filter model gets an extra "none" entry. In getListTreni a selection whose object
        // is null switches that filter off.
        localitaModel = LocalitaComboBoxModel.creaNuovo(io.getInfrastruttura().mapLocalita().values(),testi.getString("AnalisiRitardiSecondari.nessuno"));
        localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        if (tb.getValoriSalvati("AnalisiRitardiSecondariFine").containsKey("idLocalita"))
            localitaModel.setSelectedItem(((Integer)tb.getValoriSalvati("AnalisiRitardiSecondariFine").get("idLocalita")).intValue());
        else
            localitaModel.setDefaultItem();
        jComboBoxStation.setModel(localitaModel);
        
        // The collection model receives no code type, unlike the station, operator and category
        // models.
        collezioneModel = CollezioneComboBoxModel.creaNuovo(io.getRotabili().mapCollezioni().values(),testi.getString("AnalisiRitardiSecondari.nessuno"));
        if (tb.getValoriSalvati("AnalisiRitardiSecondariFine").containsKey("idCollezione"))
            collezioneModel.setSelectedItemById(((Integer)tb.getValoriSalvati("AnalisiRitardiSecondariFine").get("idCollezione")).intValue());
        else
            collezioneModel.setDefaultItem();
        jComboBoxCollection.setModel(collezioneModel);
        
        gestoreModel = NomeUnivocoTipiCodiceComboBoxModel.creaNuovo(io.getDatiComuni().getGestori().elencaGestoriTOC(),testi.getString("AnalisiRitardiSecondari.nessuno"));
        gestoreModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        if (tb.getValoriSalvati("AnalisiRitardiSecondariFine").containsKey("idGestore"))
            gestoreModel.setSelectedItemById(((Integer)tb.getValoriSalvati("AnalisiRitardiSecondariFine").get("idGestore")).intValue());
        else
            gestoreModel.setDefaultItem();
        jComboBoxTOC.setModel(gestoreModel);
        
        categoriaModel = NomeUnivocoTipiCodiceComboBoxModel.creaNuovo(io.getDatiComuni().getCategorieTreni().getCategorieOrdinate(),
                testi.getString("AnalisiRitardiSecondari.nessuno"));
        categoriaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        if (tb.getValoriSalvati("AnalisiRitardiSecondariFine").containsKey("idCategoria"))
            categoriaModel.setSelectedItemById(((Integer)tb.getValoriSalvati("AnalisiRitardiSecondariFine").get("idCategoria")).intValue());
        else
            categoriaModel.setDefaultItem();
        jComboBoxCategory.setModel(categoriaModel);
        
        
        // rete/pianificato/circolato
        pt = new PianificatoTreni(io,tb);
        rete = pt.getRete();
        CircolatoTreni ct = new CircolatoTreni(io,tb,pt);
        
        // ritardi secondari engine
        rse = new RitardiSecondariEngine(tb,io,pt,rete,ct);
        
        // Restores the values written by the matching SalvataggiFrame.salva call when the window
        // closes.
        SalvataggiFrame.carica(this, tb.getValoriSalvatiCrossDatabase("AnalisiRitardiSecondariFine"));
    }
    
    /**
     * Sets up a date picker limited by a veto policy built from the scenario start and end dates.
     * If the requested date is refused, it falls back to the scenario start date. If that is
     * refused as well, the picker keeps whatever date it already had.
     */
    private void definisciDatePicker(DatePicker dp,Date valore) {
        dp.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        dp.setShowNoneButton(false);
        CustomVetoPolicy vp = new CustomVetoPolicy(tb.datiScenario.dataInizio,tb.datiScenario.dataFine);
        dp.setVetoPolicy(vp);
        try {
            dp.setDate(valore);
        } catch (Exception e) {
            try {
                dp.setDate(tb.datiScenario.dataInizio);
            } catch (Exception e1) {
                
            }
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPaneMain = new JTabbedPane();
        jPanelFineData = new JPanel();
        jComboBoxStation = new JComboBox<>();
        jComboBoxCollection = new JComboBox<>();
        jButtonLoadData = new JButton();
        jComboBoxCategory = new JComboBox<>();
        jLabelStation = new JLabel();
        jLabelDate = new JLabel();
        jLabelTypeName = new JLabel();
        datePickerDateToLoad = new DatePicker();
        jComboBoxTOC = new JComboBox<>();
        jComboBoxTypeName = new JComboBox<>();
        jTabbedPaneData = new JTabbedPane();
        calculatedDataPanel = new CalculatedDataPanel();
        uncalculatedDataPanel = new UncalculatedDataPanel();
        jLabelCollection = new JLabel();
        jLabelTOC = new JLabel();
        jLabelCategory = new JLabel();
        analisiRitardiSecondariBulkCalculationPanel1 = new AnalisiRitardiSecondariBulkCalculationPanel();
        analisiRitardiSecondariAnalisiRitardiPanel1 = new AnalisiRitardiSecondariAnalisiRitardiPanel();
        parametriRitardiSecondariPanel1 = new ParametriRitardiSecondariPanel();

        // Closing is routed through formWindowClosing, which saves state, releases the timetable
        // interface and disposes the frame itself.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder texts set here are overwritten with localised ones in the constructor.
        jButtonLoadData.setText("jButton1");
        jButtonLoadData.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonLoadDataActionPerformed(evt);
            }
        });

        jLabelStation.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelStation.setText("stat");

        jLabelDate.setText("dt");

        jLabelTypeName.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelTypeName.setText("tn");

        // Relies on tipoCodiceModel having been built before initComponents is called.
        jComboBoxTypeName.setModel(tipoCodiceModel);
        jComboBoxTypeName.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTypeNameActionPerformed(evt);
            }
        });

        // Fixed 717 by 320 gaps only reserve space for the data panels, which build their own
        // content in initialize.
        GroupLayout calculatedDataPanelLayout = new GroupLayout(calculatedDataPanel);
        calculatedDataPanel.setLayout(calculatedDataPanelLayout);
        calculatedDataPanelLayout.setHorizontalGroup(calculatedDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 717, Short.MAX_VALUE)
        );
        calculatedDataPanelLayout.setVerticalGroup(calculatedDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 320, Short.MAX_VALUE)
        );

        jTabbedPaneData.addTab("tab1", calculatedDataPanel);

        GroupLayout uncalculatedDataPanelLayout = new GroupLayout(uncalculatedDataPanel);
        uncalculatedDataPanel.setLayout(uncalculatedDataPanelLayout);
        uncalculatedDataPanelLayout.setHorizontalGroup(uncalculatedDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 717, Short.MAX_VALUE)
        );
        uncalculatedDataPanelLayout.setVerticalGroup(uncalculatedDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 320, Short.MAX_VALUE)
        );

        jTabbedPaneData.addTab("tab2", uncalculatedDataPanel);

        jLabelCollection.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelCollection.setText("coll");

        jLabelTOC.setText("toc");

        jLabelCategory.setText("categ");

        GroupLayout jPanelFineDataLayout = new GroupLayout(jPanelFineData);
        jPanelFineData.setLayout(jPanelFineDataLayout);
        jPanelFineDataLayout.setHorizontalGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFineDataLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPaneData, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanelFineDataLayout.createSequentialGroup()
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanelFineDataLayout.createSequentialGroup()
                                .addComponent(jLabelTypeName)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(datePickerDateToLoad, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jComboBoxTypeName, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                            .addComponent(jLabelDate))
                        .addGap(18, 18, 18)
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelStation)
                            .addComponent(jLabelCollection))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxStation, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxCollection, 0, 1, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelCategory)
                            .addComponent(jLabelTOC))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxTOC, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxCategory, 0, 1, Short.MAX_VALUE)))
                    .addGroup(jPanelFineDataLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonLoadData)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelFineDataLayout.setVerticalGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFineDataLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelFineDataLayout.createSequentialGroup()
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelDate, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                            .addComponent(datePickerDateToLoad, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabelTypeName)
                            .addComponent(jComboBoxTypeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanelFineDataLayout.createSequentialGroup()
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jComboBoxStation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelStation)
                            .addComponent(jLabelTOC)
                            .addComponent(jComboBoxTOC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelFineDataLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jComboBoxCollection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelCollection)
                            .addComponent(jLabelCategory)
                            .addComponent(jComboBoxCategory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonLoadData)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTabbedPaneData)
                .addContainerGap())
        );

        // The tab order fixes the indices that the constructor uses in setTitleAt; the repeated
        // placeholder names are replaced there.
        jTabbedPaneMain.addTab("tab1", jPanelFineData);
        jTabbedPaneMain.addTab("tab4", analisiRitardiSecondariBulkCalculationPanel1);
        jTabbedPaneMain.addTab("tab4", analisiRitardiSecondariAnalisiRitardiPanel1);
        jTabbedPaneMain.addTab("params", parametriRitardiSecondariPanel1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPaneMain)
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPaneMain)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Stores the current date, code type, filters and analysis parameters under the same keys the
     * constructor reads. It then lets both sub-panels save their own values and writes the
     * cross-database values. Finally it releases the timetable interface registered for this
     * window, and only after that disposes the frame.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        
        // Keys must match the ones the constructor reads. Code type and filters are stored as
        // selected ids, the date as a Date object.
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("Data",datePickerDateToLoad.getDate());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("idTipoCodice",tipoCodiceModel.getSelectedItemId());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("idLocalita",localitaModel.getSelectedItemId());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("idCollezione",collezioneModel.getSelectedItemId());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("idGestore",gestoreModel.getSelectedItemId());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("idCategoria",categoriaModel.getSelectedItemId());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("SogliaRitardiSecondari",parametriRitardiSecondariPanel1.getSoglia());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("OccupazioneBinarioRitardiSecondari",parametriRitardiSecondariPanel1.getOccupazioneBinario());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("SeparazioneMassimaRitardiSecondari",parametriRitardiSecondariPanel1.getSeparazioneMassima());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("TempoInversioneMassimoRitardiSecondari",parametriRitardiSecondariPanel1.getTempoInversioneMinimo());
        tb.getValoriSalvati("AnalisiRitardiSecondariFine").put("PerGiornataRitardiSecondari",parametriRitardiSecondariPanel1.isPerGiornata());
        
        // The two sub-panels keep their own settings, so each one saves them itself.
        analisiRitardiSecondariAnalisiRitardiPanel1.salvaParametri();
        analisiRitardiSecondariBulkCalculationPanel1.salvaParametri();
        
        SalvataggiFrame.salva(this, tb.getValoriSalvatiCrossDatabase("AnalisiRitardiSecondariFine"));
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Loads both tables for the picked date. The filtered train list is queried for fine records,
     * and those trains are removed before querying raw records, so each train appears in only one
     * table. For example, if 5 trains pass the filters and 2 of them have fine records, the
     * calculated tab shows those 2 and the raw query covers the other 3.
     */
    private void jButtonLoadDataActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonLoadDataActionPerformed
        // definisco la giornata
        giornata = tb.datiScenario.giornoDaData(datePickerDateToLoad.getDate());
        // carica le righe dei dati calcolati/non calcolati
        List<IDTreno> treni = getListTreni(giornata);
        
        // A new connector is made per load over the main connection and the current scenario id.
        DBConnector dbConn = new DBConnector(tb.trenoMain.connection,tb.datiScenario.idScenario);
        Map<IDTreno,List<CircolatoFineRecordGrezzo>> mapCircolatoFineGrezzo = dbConn.getCircolatoFineGrezzo(io,treni,giornata);
        calculatedDataPanel.caricaDati(mapCircolatoFineGrezzo,giornata);
        
        // Removal relies on IDTreno equality between the train list and the map keys returned by
        // the connector.
        treni.removeAll(mapCircolatoFineGrezzo.keySet());
        
        Map<IDTreno,List<CircolatoRecordGrezzo>> mapCircolatoGrezzo = dbConn.getCircolatoGrezzo(treni,giornata);
        uncalculatedDataPanel.caricaDati(mapCircolatoGrezzo,giornata);
    }//GEN-LAST:event_jButtonLoadDataActionPerformed

    /**
     * Pushes the newly selected code type into the filter models and both data panels. The null
     * checks make the handler do nothing if it fires before the constructor has created these
     * objects.
     */
    private void jComboBoxTypeNameActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxTypeNameActionPerformed
        if ((localitaModel != null) && (gestoreModel != null) && (categoriaModel != null) && (collezioneModel != null)) {
            localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
            gestoreModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
            categoriaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        }
        if ((calculatedDataPanel != null) && (uncalculatedDataPanel != null)) {
            calculatedDataPanel.aggiornaTipoCodice(tipoCodiceModel.getSelectedItem());
            uncalculatedDataPanel.aggiornaTipoCodice(tipoCodiceModel.getSelectedItem());
        }
    }//GEN-LAST:event_jComboBoxTypeNameActionPerformed
    
    
    /**
     * Re-queries fine records for the stored day using the filters as currently selected, which
     * may differ from those in force at the last load.
     */
    void aggiornaDatiCalcolati() {
        // carica le righe dei dati calcolati
        List<IDTreno> treni = getListTreni(giornata);
        
        DBConnector dbConn = new DBConnector(tb.trenoMain.connection,tb.datiScenario.idScenario);
        Map<IDTreno,List<CircolatoFineRecordGrezzo>> mapCircolatoFineGrezzo = dbConn.getCircolatoFineGrezzo(io,treni,giornata);
        calculatedDataPanel.caricaDati(mapCircolatoFineGrezzo,giornata);
    }
    
    /**
     * Reloads the raw-record table for every filtered train that is not in the given collection.
     * calcoloCompletato passes the calculated panel's trains, so the two tables stay disjoint.
     */
    void aggiornaDatiNonCalcolati(Collection<IDTreno> listTreniCalcolati) {
        DBConnector dbConn = new DBConnector(tb.trenoMain.connection,tb.datiScenario.idScenario);
        List<IDTreno> treni = getListTreni(giornata);
        
        treni.removeAll(listTreniCalcolati);
        
        Map<IDTreno,List<CircolatoRecordGrezzo>> mapCircolatoGrezzo = dbConn.getCircolatoGrezzo(treni,giornata);
        uncalculatedDataPanel.caricaDati(mapCircolatoGrezzo,giornata);
    }
    
    /**
     * Builds the train list in the order of the timetable's train ids. A train is kept only if it
     * runs on the given day and matches every active filter: it passes through the selected
     * station, and it has the selected operator, collection and category. An empty list results
     * when nothing matches. For example, with only a station selected, a train whose route never
     * lists that station's id is skipped.
     */
    private List<IDTreno> getListTreni(int giornata) {
        List<IDTreno> treni = new ArrayList<>();
        for (IDTreno idt:io.getTreni().getListaIDTreni()) {
            // The third argument is passed as given; a train that does not run that day is skipped
            // before any route is scanned.
            if (!io.getViste().circolaNellaGiornata(idt,giornata,1))
                continue;
            // The station filter scans the whole route and stops at the first stop whose locality
            // id equals the selected one.
            if (localitaModel.getSelectedObject() != null) {
                boolean trovato=false;
                for (DatiPercorsoLocalita dpl:io.getTreni().getPercorso(idt)) {
                    if (dpl.idLocalita==localitaModel.getSelectedItemId()) {
                        trovato=true;
                        break;
                    }
                }
                if (!trovato)
                    continue;
            }
            // Operator and category are compared with Objects.equals, so a train with no operator
            // or category never matches a selected one.
            if ((gestoreModel.getSelectedObject() != null) && (!Objects.equals(io.getTreni().getGestoreTreno(idt),gestoreModel.getSelectedItemId())))
                continue;
            if ((collezioneModel.getSelectedObject() != null) && (io.getTreni().getCollezioneTreno(idt) != collezioneModel.getSelectedItemId()))
                continue;
            if ((categoriaModel.getSelectedObject() != null) && (!Objects.equals(io.getTreni().getCategoriaTreno(idt), categoriaModel.getSelectedItemId())))
                continue;
            treni.add(idt);
        }
        return treni;
    }
    
    /**
     * Infrastructure changes refresh the network, and family or train changes refresh the planned
     * timetable. Any other change in the list is ignored here.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // The engine works on the network and the planned timetable read when the window opened:
        // they follow the changes that affect them.
        if (dataRefreshedList.infrastrutturaModificata) {
            rete.refresh();
        }
        if (!dataRefreshedList.famiglieModificate.isEmpty() || !dataRefreshedList.treniModificati.isEmpty()) {
            pt.refresh();
        }
    }
    
    /**
     * Does nothing in this window.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }
    
    /**
     * Does nothing in this window.
     */
    @Override
    public void print() {
    }
    
    /**
     * Does nothing in this window.
     */
    @Override
    public void save() {
    }
    
    /**
     * Does nothing in this window.
     */
    @Override
    public void close() {
    }

    /**
     * The calculated table is reloaded first because the raw-record reload takes its exclusion set
     * from calculatedDataPanel.getTreni(). Reversing the two calls would exclude the trains from
     * before the calculation.
     */
    void calcoloCompletato() {
        // Hides and drops the progress dialog, which also lets the modal setVisible call in
        // calcola return.
        if (dc != null) dc.setVisible(false);
        dc = null;
        
        aggiornaDatiCalcolati();
        aggiornaDatiNonCalcolati(calculatedDataPanel.getTreni());
    }
    
    /**
     * Parameters are read from the parameters panel at the moment of the call and passed to the
     * worker together with the stored day.
     */
    void calcola(Collection<IDTreno> listaTreni) {
        ThreadCalcoloFine thread = new ThreadCalcoloFine(rse,this,testi,tb,io,listaTreni,giornata,
                parametriRitardiSecondariPanel1.getSoglia(), parametriRitardiSecondariPanel1.getOccupazioneBinario() ,
                parametriRitardiSecondariPanel1.getSeparazioneMassima(), parametriRitardiSecondariPanel1.getTempoInversioneMinimo(), parametriRitardiSecondariPanel1.isPerGiornata());
        // The worker is started first, because the modal dialog's setVisible(true) blocks this
        // thread until calcoloCompletato hides it.
        thread.execute();

        dc = new DialogCaricamento(this, true);
        dc.setVisible(true);
    }

    /**
     * Returns the code-type combo's current selection, cast to the type that its model holds.
     */
    IDatiTipoCodice getTipoCodice() {
        return (IDatiTipoCodice)jComboBoxTypeName.getSelectedItem();
    }

    /**
     * Forwards the received train list text to the bulk-calculation panel unchanged.
     */
    @Override
    public void updateTrainsList(String trainsList) {
        analisiRitardiSecondariBulkCalculationPanel1.setTrainsList(trainsList);
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private AnalisiRitardiSecondariAnalisiRitardiPanel analisiRitardiSecondariAnalisiRitardiPanel1;
    private AnalisiRitardiSecondariBulkCalculationPanel analisiRitardiSecondariBulkCalculationPanel1;
    private CalculatedDataPanel calculatedDataPanel;
    private DatePicker datePickerDateToLoad;
    private JButton jButtonLoadData;
    /**
     * The filter combos are declared without a type parameter; their models are installed in the
     * constructor after initComponents.
     */
    private JComboBox jComboBoxCategory;
    private JComboBox jComboBoxCollection;
    private JComboBox jComboBoxStation;
    private JComboBox jComboBoxTOC;
    private JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private JLabel jLabelCategory;
    private JLabel jLabelCollection;
    private JLabel jLabelDate;
    private JLabel jLabelStation;
    private JLabel jLabelTOC;
    private JLabel jLabelTypeName;
    private JPanel jPanelFineData;
    private JTabbedPane jTabbedPaneData;
    private JTabbedPane jTabbedPaneMain;
    private ParametriRitardiSecondariPanel parametriRitardiSecondariPanel1;
    private UncalculatedDataPanel uncalculatedDataPanel;
    // End of variables declaration//GEN-END:variables
}
