/*
 * Shows, for one chosen location, the share of recorded arrivals that each track received, built
 * from placement history stored in the database. The constructor localises the labels, restores
 * the last inputs from the saved-values map under the key "AnalisiPiazzamenti" and fills the
 * location list; changing the code type rebuilds that list. The load button resolves the location,
 * saves the inputs, turns the date range and weekday boxes into a set of day offsets, picks the
 * trains, reads their history through DBConnector and hands the percentages to a separate
 * AnalisiPiazzamentiFrame. Closing saves state, disposes that frame and releases the timetable
 * interface taken at construction.
 */
package com.cymelia.circolato;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Window that also receives train lists from elsewhere through updateTrainsList; the text it puts
 * in the train area decides, on the next load, which trains are analysed instead of every train at
 * the location.
 */
public class AnalisiPiazzamenti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener {
    
    /**
     * Source of the scenario bounds, the database connection and the saved-values map that
     * persists this window's inputs between openings.
     */
    private TrenoBase trenoBase;
    /**
     * Localised strings for this package; the constructor ends the process if they cannot be
     * loaded, so later getString calls assume the bundle is present.
     */
    private ResourceBundle testi;
    /**
     * Reads the placement history for the current scenario; set only in the parameterised
     * constructor.
     */
    private DBConnector con;
    /**
     * Pattern dd/MM/yyyy, used both to show dates in the pickers and to store them in the saved
     * values as text, so saving and restoring must keep the same pattern or the stored dates stop
     * parsing.
     */
    private final SimpleDateFormat sdf;
    /**
     * Model of the code-type combo box; its selected item picks which description of each location
     * is listed and matched, and its selected id is persisted and passed to the result frame.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel;
    /**
     * Result window, created on the first load and reused afterwards; each load clears its panel
     * before filling it again.
     */
    private AnalisiPiazzamentiFrame analisiPiazzamentiFrame;
    /**
     * Timetable access obtained from the factory for this window and handed back to the factory
     * when the window closes.
     */
    private InterfacciaOrario interfacciaOrario;
    
    /**
     * Builds the bare component tree only: no texts, no saved values and no data connection are
     * set up.
     */
    public AnalisiPiazzamenti() {
        initComponents();
        sdf=null;
    }
    
    @SuppressWarnings({"unchecked"})
    public AnalisiPiazzamenti(TrenoBase tb) {
        // Must run before initComponents, because initComponents installs tipoCodiceModel on the
        // combo box and the model is built from the code types this interface provides.
        interfacciaOrario=InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        tipoCodiceModel=new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        initComponents();
        this.trenoBase=tb;
        try {
            testi=ResourceBundle.getBundle("com.cymelia.circolato.testi", TrenoMain.lingua);
            // The bundle carries its own version string; if it differs from the running program's
            // version, or the bundle is missing, the whole process exits instead of showing
            // untranslated or mismatched texts.
            if (testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)==false) System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        setTitle(testi.getString("AnalisiPiazzamenti.titolo"));
        jLabelLocalita.setText(testi.getString("AnalisiPiazzamenti.localita"));
        jLabelTipoCodici.setText(testi.getString("Generic.tipoCodice"));
        jButtonPopolaLista.setText(testi.getString("AnalisiPiazzamenti.carica"));
        jLabelTreni.setText(testi.getString("AnalisiPiazzamenti.treni"));
        jLabelRitardoMinimo.setText(testi.getString("AnalisiPiazzamenti.ritardoMinimo"));
        jLabelRitardoMassimo.setText(testi.getString("AnalisiPiazzamenti.ritardoMassimo"));
        
        // Tab 0 is the date-range panel and tab 1 the weekday panel, in the order initComponents
        // adds them.
        jTabbedPaneDate.setTitleAt(0, testi.getString("AnalisiPiazzamenti.periodoCircolato"));
        jLabelCircolatoDa.setText(testi.getString("AnalisiPiazzamenti.circolatoDa"));
        jLabelCircolatoA.setText(testi.getString("AnalisiPiazzamenti.circolatoA"));
        jTabbedPaneDate.setTitleAt(1, testi.getString("AnalisiPiazzamenti.giorniSettimanali"));
        jCheckLunedi.setText(testi.getString("AnalisiPiazzamenti.lunedi"));
        jCheckMartedi.setText(testi.getString("AnalisiPiazzamenti.martedi"));
        jCheckMercoledi.setText(testi.getString("AnalisiPiazzamenti.mercoledi"));
        jCheckGiovedi.setText(testi.getString("AnalisiPiazzamenti.giovedi"));
        jCheckVenerdi.setText(testi.getString("AnalisiPiazzamenti.venerdi"));
        jCheckSabato.setText(testi.getString("AnalisiPiazzamenti.sabato"));
        jCheckDomenica.setText(testi.getString("AnalisiPiazzamenti.domenica"));
        
        // The same map object is fetched again in the load handler, refreshLocalita and the
        // closing handler, so values put into it here or there are shared by all of them.
        Map<String, Object> valoriSalvati=trenoBase.getValoriSalvati("AnalisiPiazzamenti");
        SalvataggiFrame.carica(this, valoriSalvati);
        try {
            // The code type is stored as text; a missing key (null toString) or a non-numeric
            // value is swallowed and the model keeps its initial selection.
            int idTipoCodiceSelezionato=Integer.parseInt(valoriSalvati.get("TipoCodice").toString());
            tipoCodiceModel.setSelectedItemId(idTipoCodiceSelezionato);
        } catch (Exception e) {
        }
        // A missing value shows as an empty field, which the load handler reads as "no bound".
        jTextRitardoMinimo.setText(valoriSalvati.get("RitardoMinimo")==null?"":valoriSalvati.get("RitardoMinimo").toString());
        jTextRitardoMassimo.setText(valoriSalvati.get("RitardoMassimo")==null?"":valoriSalvati.get("RitardoMassimo").toString());
        
        // Created here rather than at the declaration so that both constructors assign the final
        // field exactly once.
        sdf=new SimpleDateFormat("dd/MM/yyyy");
        datePickerDa.setDateFormat(sdf);
        datePickerDa.setShowNoneButton(false);
        datePickerA.setDateFormat(sdf);
        datePickerA.setShowNoneButton(false);
        // The same policy, built from the scenario start and end dates, restricts both pickers.
        VetoPolicy vp=new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine);
        datePickerDa.setVetoPolicy(vp);
        datePickerA.setVetoPolicy(vp);

        if (valoriSalvati.get("CircolatoDa")!=null) {
            // A stored date the picker vetoes falls back to the scenario start; an unparsable
            // stored string is ignored and leaves the picker as it was.
            try {
                datePickerDa.setDate(sdf.parse(valoriSalvati.get("CircolatoDa").toString()));
            } catch (java.beans.PropertyVetoException ex) {
                try {
                    datePickerDa.setDate(tb.datiScenario.dataInizio);
                } catch (PropertyVetoException ex1) {
                    java.util.logging.Logger.getLogger(CircolatoViewer.class.getName()).log(java.util.logging.Level.SEVERE, null, ex1);
                }
            } catch (java.text.ParseException e) {
            }
        } else {
            try {
                datePickerDa.setDate(tb.datiScenario.dataInizio);
            } catch (PropertyVetoException e) {
            }
        }
        // Same restore as for the start date, but a vetoed value falls back to the scenario end
        // date.
        if (valoriSalvati.get("CircolatoA")!=null) {
            try {
                datePickerA.setDate(sdf.parse(valoriSalvati.get("CircolatoA").toString()));
            } catch (java.beans.PropertyVetoException ex) {
                try {
                    datePickerA.setDate(tb.datiScenario.dataFine);
                } catch (PropertyVetoException ex1) {
                    java.util.logging.Logger.getLogger(CircolatoViewer.class.getName()).log(java.util.logging.Level.SEVERE, null, ex1);
                }
            } catch (java.text.ParseException e) {
            }
        } else {
            try {
                datePickerA.setDate(tb.datiScenario.dataFine);
            } catch (java.beans.PropertyVetoException e) {
            }
        }

        // Connector bound to the main connection and this scenario's id; every history read goes
        // through it.
        con=new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);

        // Fills the location list for the code type just restored, and reselects the saved
        // location.
        refreshLocalita();
    }
    
    // <editor-fold defaultstate="collapsed" desc="GUI">
    private void initComponents() {

        jScrollPane1=new JScrollPane();
        jTextListaTreni=new JTextArea();
        jLabelTreni=new JLabel();
        jPanel1=new JPanel();
        jLabelLocalita=new JLabel();
        jComboBoxTipiCodice=new JComboBox();
        jLabelTipoCodici=new JLabel();
        jComboStazioni=new JComboBox<String>();
        jButtonPopolaLista=new JButton();
        jLabelRitardoMinimo=new JLabel();
        jTextRitardoMinimo=new JTextField();
        jLabelRitardoMassimo=new JLabel();
        jTextRitardoMassimo=new JTextField();
        jTabbedPaneDate=new JTabbedPane();
        jPanel6=new JPanel();
        jLabelCircolatoDa=new JLabel();
        jLabelCircolatoA=new JLabel();
        datePickerDa=new DatePicker();
        datePickerA = new DatePicker();
        jPanel7 = new JPanel();
        jCheckLunedi = new JCheckBox();
        jCheckMartedi = new JCheckBox();
        jCheckMercoledi = new JCheckBox();
        jCheckGiovedi = new JCheckBox();
        jCheckVenerdi = new JCheckBox();
        jCheckSabato = new JCheckBox();
        jCheckDomenica = new JCheckBox();

        // Closing only disposes this window; the listener below runs the save and release steps
        // first.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Routes the window's close button to formWindowClosing, so saved values are written and
        // the timetable interface is released.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jTextListaTreni.setColumns(20);
        jTextListaTreni.setFont(new Font("Tahoma", 0, 11));
        jTextListaTreni.setRows(5);
        jScrollPane1.setViewportView(jTextListaTreni);

        // Placeholder texts in this method are replaced by localised strings in the parameterised
        // constructor.
        jLabelTreni.setText("jLabel1");

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        jLabelLocalita.setText("jLabel1");

        // Selecting a code type triggers refreshLocalita, because the listed location names depend
        // on it.
        jComboBoxTipiCodice.setModel(tipoCodiceModel);
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jLabelTipoCodici.setText("jLabel1");

        jButtonPopolaLista.setText("jButton1");
        jButtonPopolaLista.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPopolaListaActionPerformed(evt);
            }
        });

        jLabelRitardoMinimo.setText("jLabel1");

        jLabelRitardoMassimo.setText("jLabel1");

        GroupLayout jPanel1Layout=new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTipoCodici, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
                            .addComponent(jLabelLocalita, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jComboStazioni, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxTipiCodice, 0, 180, Short.MAX_VALUE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelRitardoMinimo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 202, Short.MAX_VALUE)
                        .addComponent(jTextRitardoMinimo, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelRitardoMassimo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 202, Short.MAX_VALUE)
                        .addComponent(jTextRitardoMassimo, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jButtonPopolaLista, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 313, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodici)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelLocalita)
                    .addComponent(jComboStazioni, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelRitardoMinimo)
                    .addComponent(jTextRitardoMinimo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelRitardoMassimo)
                    .addComponent(jTextRitardoMassimo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonPopolaLista)
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        jLabelCircolatoDa.setText("jLabel1");

        jLabelCircolatoA.setText("jLabel2");

        GroupLayout jPanel6Layout=new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addComponent(jLabelCircolatoDa)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 79, Short.MAX_VALUE)
                        .addComponent(datePickerDa, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addComponent(jLabelCircolatoA)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(datePickerA, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelCircolatoDa)
                    .addComponent(datePickerDa, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(datePickerA, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCircolatoA))
                .addContainerGap(60, Short.MAX_VALUE))
        );

        // Added first, so it becomes tab index 0.
        jTabbedPaneDate.addTab("tab1", jPanel6);

        // Every weekday starts checked, so by default no day of the chosen range is excluded.
        jCheckLunedi.setSelected(true);
        jCheckLunedi.setText("jCheckBox1");

        jCheckMartedi.setSelected(true);
        jCheckMartedi.setText("jCheckBox1");

        jCheckMercoledi.setSelected(true);
        jCheckMercoledi.setText("jCheckBox1");

        jCheckGiovedi.setSelected(true);
        jCheckGiovedi.setText("jCheckBox1");

        jCheckVenerdi.setSelected(true);
        jCheckVenerdi.setText("jCheckBox1");

        jCheckSabato.setSelected(true);
        jCheckSabato.setText("jCheckBox1");

        jCheckDomenica.setSelected(true);
        jCheckDomenica.setText("jCheckBox1");

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jCheckLunedi, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckVenerdi, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jCheckMartedi, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckSabato, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jCheckMercoledi, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckDomenica, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jCheckGiovedi, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE))
                .addGap(63, 63, 63))
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckLunedi)
                    .addComponent(jCheckVenerdi))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckMartedi)
                    .addComponent(jCheckSabato))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckMercoledi)
                    .addComponent(jCheckDomenica))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckGiovedi)
                .addContainerGap(50, Short.MAX_VALUE))
        );

        // Added second, so it becomes tab index 1.
        jTabbedPaneDate.addTab("tab2", jPanel7);

        GroupLayout layout=new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 627, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTabbedPaneDate, GroupLayout.PREFERRED_SIZE, 292, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabelTreni, GroupLayout.Alignment.LEADING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jTabbedPaneDate, 0, 0, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelTreni)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 235, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Sizes the frame from the preferred sizes set above.
        pack();
    }
    // </editor-fold>

    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {
        // Rebuilds the location names for the newly selected code type and tries to reselect the
        // saved location.
        refreshLocalita();
    }

    private void jButtonPopolaListaActionPerformed(ActionEvent evt) {
        // Finds the location whose description, for the current code type, equals the selected
        // name; the loop does not stop, so if several match, the last one iterated wins.
        Iterator<DatiLocalita> iDL=interfacciaOrario.getInfrastruttura().mapLocalita().values().iterator();
        int idLocalita=0;
        while (iDL.hasNext()) {
            DatiLocalita dl=iDL.next();
            String s=dl.getDescrizione(tipoCodiceModel.getSelectedItem());
            if (s!=null && s.equals(jComboStazioni.getSelectedItem().toString())) {
                idLocalita=dl.idLocalita;
            }
        }
        // No match leaves the id at 0, and the click does nothing.
        if (idLocalita<=0) return;

        Map<String, Object> valoriSalvati=trenoBase.getValoriSalvati("AnalisiPiazzamenti");
        // These inputs are stored before the remaining checks, so they are kept even when a later
        // check ends the click.
        valoriSalvati.put("TipoCodice",Integer.toString(tipoCodiceModel.getSelectedItemId()));
        valoriSalvati.put("Localita", jComboStazioni.getSelectedItem().toString());

        valoriSalvati.put("CircolatoDa", sdf.format(datePickerDa.getDate()));
        valoriSalvati.put("CircolatoA", sdf.format(datePickerA.getDate()));

        // Turns the pickers and weekday boxes into day offsets from the scenario start.
        Set<Integer> giornate=giornate();
        // No day qualifies (for example every box unchecked, or a range with no checked weekday),
        // so nothing is shown.
        if (giornate.isEmpty()) return;

        int ritardoMinimo=0;
        // A number is stored as typed; an empty field means no lower bound (Integer.MIN_VALUE,
        // stored as empty text); any other text shows an error and ends the click.
        try {
            ritardoMinimo=Integer.parseInt(jTextRitardoMinimo.getText());
            valoriSalvati.put("RitardoMinimo", Integer.toString(ritardoMinimo));
        } catch (NumberFormatException ex) {
            if (jTextRitardoMinimo.getText().equals("")==false) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiPiazzamenti.erroreNumero"), "", 2);
                return;
            } else {
                // Using the smallest int means any recorded delay passes the lower bound.
                ritardoMinimo=Integer.MIN_VALUE;
                valoriSalvati.put("RitardoMinimo", "");
            }
        }

        // Same rules as the minimum, with an empty field becoming Integer.MAX_VALUE so that no
        // upper bound applies.
        int ritardoMassimo=0;
        try {
            ritardoMassimo=Integer.parseInt(jTextRitardoMassimo.getText());
            valoriSalvati.put("RitardoMassimo", Integer.toString(ritardoMassimo));
        } catch (NumberFormatException ex) {
            if (jTextRitardoMassimo.getText().equals("")==false) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("AnalisiPiazzamenti.erroreNumero"), "", 2);
                return;
            } else {
                ritardoMassimo=Integer.MAX_VALUE;
                valoriSalvati.put("RitardoMassimo", "");
            }
        }

        // The code-type id is fixed when the frame is first created; later loads only update the
        // panel's idTipoCodice field.
        if (analisiPiazzamentiFrame==null) {
            analisiPiazzamentiFrame=new AnalisiPiazzamentiFrame(tipoCodiceModel.getSelectedItemId(), testi);
        }
        analisiPiazzamentiFrame.setVisible(true);

        // mapDatiTrenoLocalita holds one entry per train id with its stop data here;
        // mapNumeriTreni maps a train number to its id and is used to sort numbers and skip
        // repeats.
        Map<IDTreno, DatiTrenoLocalita> mapDatiTrenoLocalita=new HashMap<IDTreno, DatiTrenoLocalita>();
        Map<String, IDTreno> mapNumeriTreni=new HashMap<String, IDTreno>();
        // An empty train area means every train serving the location is analysed, and the area is
        // then filled with their numbers.
        if (jTextListaTreni.getText().equals("")) {
            Set<IDTreno> treniPerLocalita=interfacciaOrario.getViste().leggiDatiTrenoDaLocalita(idLocalita, null);
            Set<DatiPercorsoLocalita> percorsiTreniPerLocalita=interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(treniPerLocalita, idLocalita);
            mapDatiTrenoLocalita=getDatiTrenoLocalita(percorsiTreniPerLocalita);
            Iterator<DatiTrenoLocalita> iDTL=mapDatiTrenoLocalita.values().iterator();
            while (iDTL.hasNext()) {
                DatiTrenoLocalita dtl=iDTL.next();
                mapNumeriTreni.put(dtl.numeroTreno, dtl.idTreno);
            }
            LinkedList<String> temp=new LinkedList<String>(mapNumeriTreni.keySet());
            // Numbers are ordered by ComparatoreNumeroTreno and joined with ", ", e.g. three
            // trains give "101, 205, 3012" with no trailing separator.
            Collections.sort(temp, new ComparatoreNumeroTreno());
            String lista="";
            Iterator<String> iTemp=temp.iterator();
            while (iTemp.hasNext()) {
                lista+=iTemp.next();
                if (iTemp.hasNext()) {
                    lista+=", ";
                }
            }
            jTextListaTreni.setText(lista);
        } else {
            // Otherwise the typed text is resolved to train ids by the timetable interface; each
            // train number is handled once.
            Collection<IDTreno> idTreniColl=interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextListaTreni.getText());
            for (IDTreno idTreno:idTreniColl) {
                String numeroTreno=interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                if (mapNumeriTreni.containsKey(numeroTreno)==false) {
                    LinkedList<DatiPercorsoLocalita> percorso=interfacciaOrario.getTreni().getPercorso(idTreno);
                    DatiTrenoLocalita datiTrenoLocalita=null;
                    // The route is scanned to the end, so if a train calls at the location more
                    // than once the last call is the one used, and its number for that passage is
                    // taken.
                    for (DatiPercorsoLocalita dpl:percorso) {
                        if (dpl.idLocalita==idLocalita) {
                            String nt=interfacciaOrario.getTreni().getNumeroTreno(idTreno, dpl.passaggio);
                            datiTrenoLocalita=new DatiTrenoLocalita(dpl, nt);
                        }
                    }
                    // Trains that never call at the location are left out.
                    if (datiTrenoLocalita!=null && !mapDatiTrenoLocalita.containsKey(datiTrenoLocalita.idTreno)) {
                        mapDatiTrenoLocalita.put(datiTrenoLocalita.idTreno, datiTrenoLocalita);
                        mapNumeriTreni.put(numeroTreno, datiTrenoLocalita.idTreno);
                    }
                }
            }
        }

        // Track data for the location is loaded and the result panel is cleared before either
        // result branch fills it.
        Map<Integer, DatiBinario> datiBinari=interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
        analisiPiazzamentiFrame.analisiPiazzamentiPanel.clear();
        analisiPiazzamentiFrame.analisiPiazzamentiPanel.idTipoCodice=tipoCodiceModel.getSelectedItemId();
        analisiPiazzamentiFrame.setDatiBinari(datiBinari);

        // With exactly one train the panel shows that train's full spread over tracks, plus the
        // track it is planned on.
        if (mapDatiTrenoLocalita.size()==1) {
            // Treno singolo
            DatiTrenoLocalita dtl=mapDatiTrenoLocalita.values().iterator().next();
            // History filtered by delay bounds and qualifying days, as track id to number of
            // records on that track.
            Map<Integer, Integer> mapPiazzamenti=con.leggiStoricoPiazzamenti(dtl.idTreno, dtl.passaggio, ritardoMinimo, ritardoMassimo, giornate);

            // Kept as a double so the division below is not integer division.
            double numeroDati=0.0;
            Iterator<Integer> iInt=mapPiazzamenti.values().iterator();
            while (iInt.hasNext()) {
                numeroDati+=iInt.next();
            }
            Map<Integer, Double> mapPercentuali=new HashMap<Integer, Double>();
            Map<Integer, Integer> mapNumeri=new HashMap<Integer, Integer>();
            iInt=mapPiazzamenti.keySet().iterator();
            while (iInt.hasNext()) {
                int idBinario=iInt.next();
                // Share of this train's records on each track, e.g. counts {3: 6, 5: 2} give a
                // total of 8, so 75.0 for track 3 and 25.0 for track 5.
                double percentuale=100.0*mapPiazzamenti.get(idBinario)/numeroDati;
                mapPercentuali.put(idBinario, percentuale);
                mapNumeri.put(idBinario, mapPiazzamenti.get(idBinario));
            }
            analisiPiazzamentiFrame.analisiPiazzamentiPanel.setPiazzamenti(mapPercentuali);
            analisiPiazzamentiFrame.setTrenoSingolo(mapNumeri);
            // Marks the track the train is planned to use at this location.
            analisiPiazzamentiFrame.analisiPiazzamentiPanel.setPiazzamentoDefault(dtl.idBinario);
            analisiPiazzamentiFrame.analisiPiazzamentiPanel.repaint();
        }

        // With several trains the panel shows, for each planned track, how often trains planned
        // there were actually recorded on it; a train with no planned track is skipped.
        if (mapDatiTrenoLocalita.size()>1) {
            // Treni multipli
            Map<String, Double> mapPercentualiAggregato=new HashMap<String, Double>();
            Map<Integer, Set<DatiPiazzamento>> mapPercentualiPiazzamento=new HashMap<Integer, Set<DatiPiazzamento>>();
            Iterator<DatiTrenoLocalita> iDTL=mapDatiTrenoLocalita.values().iterator();
            while (iDTL.hasNext()) {
                DatiTrenoLocalita dtl=iDTL.next();
                if (dtl.idBinario!=null) {
                    Map<Integer, Integer> mapPiazzamenti=con.leggiStoricoPiazzamenti(dtl.idTreno, dtl.passaggio, ritardoMinimo, ritardoMassimo, giornate);

                    int numeroDati=0;
                    Iterator<Integer> iInt=mapPiazzamenti.values().iterator();
                    while (iInt.hasNext()) {
                        numeroDati+=iInt.next();
                    }
                    // Records on the planned track; null when none, which leaves the share at 0.0
                    // and avoids dividing by a total that may be zero.
                    Integer quanti=mapPiazzamenti.get(dtl.idBinario);
                    double percentuale=0.0;
                    if (quanti!=null) {
                        percentuale=100.0*quanti/numeroDati;
                    }
                    // Keyed by train number, this feeds the per-train list in the result frame.
                    mapPercentualiAggregato.put(dtl.numeroTreno, percentuale);

                    // Groups each train's totals under its planned track so the track percentage
                    // weights every record equally rather than averaging train percentages.
                    Set<DatiPiazzamento> setDatiPiazzamento=mapPercentualiPiazzamento.get(dtl.idBinario);
                    if (setDatiPiazzamento==null) {
                        setDatiPiazzamento=new HashSet<DatiPiazzamento>();
                        mapPercentualiPiazzamento.put(dtl.idBinario, setDatiPiazzamento);
                    }
                    DatiPiazzamento dp=new DatiPiazzamento();
                    dp.numeroTreni=numeroDati;
                    dp.treniSuBinarioCorretto=quanti==null?0:quanti;
                    setDatiPiazzamento.add(dp);
                }
            }

            Map<Integer, Double> mapPercentuali=new HashMap<Integer, Double>();
            Iterator<Integer> iIDBinario=mapPercentualiPiazzamento.keySet().iterator();
            while (iIDBinario.hasNext()) {
                int idBinario=iIDBinario.next();
                Set<DatiPiazzamento> setDatiPiazzamento=mapPercentualiPiazzamento.get(idBinario);
                // Totals for one track, e.g. two trains planned on it with 10 records (8 on it)
                // and 5 records (1 on it) give (8+1)/15*100 = 60.0.
                double numeroTreni=0.0;
                int treniSuBinarioCorretto=0;
                Iterator<DatiPiazzamento> iDP=setDatiPiazzamento.iterator();
                while (iDP.hasNext()) {
                    DatiPiazzamento dp=iDP.next();
                    numeroTreni+=dp.numeroTreni;
                    treniSuBinarioCorretto+=dp.treniSuBinarioCorretto;
                }
                // numeroTreni is a double, so the division keeps its fraction.
                mapPercentuali.put(idBinario, treniSuBinarioCorretto/numeroTreni*100.0);
            }
            analisiPiazzamentiFrame.analisiPiazzamentiPanel.setPiazzamenti(mapPercentuali);
            analisiPiazzamentiFrame.setTrenoAggregato(mapPercentualiAggregato);
            analisiPiazzamentiFrame.analisiPiazzamentiPanel.repaint();
        }
    }

    /**
     * Called by the close button and by close(); evt is not read, so null is accepted.
     */
    private void formWindowClosing(WindowEvent evt) {
        Map<String, Object> valoriSalvati=trenoBase.getValoriSalvati("AnalisiPiazzamenti");
        // Stores the window's own state into the shared map before the window goes away.
        SalvataggiFrame.salva(this, valoriSalvati);
        if (analisiPiazzamentiFrame!=null) {
            analisiPiazzamentiFrame.dispose();
        }
        // Hands the timetable interface back to the factory; this window must not use it
        // afterwards.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Rebuilds the location combo box from every location's description for the selected code
     * type.
     */
    private void refreshLocalita() {
        Map<String, Object> valoriSalvati=trenoBase.getValoriSalvati("AnalisiPiazzamenti");
        // Absent saved location becomes an empty string, which matches no item and leaves the
        // selection to the combo box.
        String localitaSelezionata=valoriSalvati.get("Localita")!=null?valoriSalvati.get("Localita").toString():"";

        jComboStazioni.removeAllItems();
        List<String> l=new ArrayList<String>();
        Iterator<DatiLocalita> iDL=interfacciaOrario.getInfrastruttura().mapLocalita().values().iterator();
        while (iDL.hasNext()) {
            String s=iDL.next().getDescrizione(tipoCodiceModel.getSelectedItem());
            // Locations with no description for this code type are left out of the list.
            if (s!=null) {
                l.add(s);
            }
        }
        // Case-insensitive order, so a lowercase name does not sort after all uppercase ones.
        Collections.sort(l, String.CASE_INSENSITIVE_ORDER);
        Iterator<String> is=l.iterator();
        while (is.hasNext()) {
            jComboStazioni.addItem(is.next());
        }
        // Failures while reselecting are ignored and the list stays as built.
        try {
            jComboStazioni.setSelectedItem(localitaSelezionata);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the offsets, counted in days from the scenario start, of every day in the picker
     * range whose weekday is checked.
     */
    private Set<Integer> giornate() {
        // Monday first: index 0 is Monday and index 6 is Sunday, matching the order of the check
        // boxes.
        boolean giornateOK[]=new boolean[7];
        giornateOK[0]=jCheckLunedi.isSelected();
        giornateOK[1]=jCheckMartedi.isSelected();
        giornateOK[2]=jCheckMercoledi.isSelected();
        giornateOK[3]=jCheckGiovedi.isSelected();
        giornateOK[4]=jCheckVenerdi.isSelected();
        giornateOK[5]=jCheckSabato.isSelected();
        giornateOK[6]=jCheckDomenica.isSelected();

        Date dataInizio=trenoBase.datiScenario.dataInizio;
        // Both range bounds become day offsets from the scenario start using CalcoliDate.
        int giornoInizioCircolato=CalcoliDate.differenzaDate(dataInizio, datePickerDa.getDate());
        int giornoFineCircolato=CalcoliDate.differenzaDate(dataInizio, datePickerA.getDate());
        // Weekday index of the scenario's first day, used as an offset so that (offset + start
        // weekday) % 7 lands on the Monday-first array.
        int giornoSettimanaleInizioOrario=CalcoliDate.calcolaGiornoSettimanale(trenoBase.datiScenario.dataInizio, 0);

        Set<Integer> listaGiorni=new HashSet<Integer>();
        try {
            // Both bounds are inclusive; e.g. with a start weekday of 2, offset 0 maps to index 2
            // (Wednesday) and offset 5 to 7 % 7 = 0 (Monday).
            for (int giorno=giornoInizioCircolato; giorno<=giornoFineCircolato; giorno++) {
                if (giornateOK[(giorno+giornoSettimanaleInizioOrario)%7]) {
                    listaGiorni.add(giorno);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return listaGiorni;
    }
    
    @Override
    public void print() {
    }
    
    @Override
    public void save() {
    }
    
    @Override
    public void close() {
        // Reuses the window-closing steps so an external close request saves, releases and
        // disposes in the same way.
        formWindowClosing(null);
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Turns route entries at the location into per-train stop data, with the planned track,
     * passage and train number; the map is keyed by train id, so when a train appears more than
     * once only the entry iterated last is kept.
     */
    private Map<IDTreno, DatiTrenoLocalita> getDatiTrenoLocalita(Set<DatiPercorsoLocalita> percorsiTreniPerLocalita) {
        Map<IDTreno, DatiTrenoLocalita> res=new HashMap<IDTreno, DatiTrenoLocalita>();
        for (DatiPercorsoLocalita dpl:percorsiTreniPerLocalita) {
            DatiTrenoLocalita dtl=new DatiTrenoLocalita();
            dtl.idBinario=dpl.idBinarioPiazzamento;
            dtl.idLocalita=dpl.idLocalita;
            dtl.idTreno=dpl.idTreno;
            dtl.numeroTreno=interfacciaOrario.getTreni().getNumeroTreno(dpl.idTreno);
            dtl.passaggio=dpl.passaggio;
            res.put(dtl.idTreno, dtl);
        }
        return res;
    }

    @Override
    public void updateTrainsList(String trainsList) {
        jTextListaTreni.setText(trainsList);
    }
    
    
    // Variables declaration - do not modify
    private DatePicker datePickerA;
    private DatePicker datePickerDa;
    private JButton jButtonPopolaLista;
    private JCheckBox jCheckDomenica;
    private JCheckBox jCheckGiovedi;
    private JCheckBox jCheckLunedi;
    private JCheckBox jCheckMartedi;
    private JCheckBox jCheckMercoledi;
    private JCheckBox jCheckSabato;
    private JCheckBox jCheckVenerdi;
    /**
     * Raw combo type, since its model is the custom code-type model rather than a list of strings.
     */
    private JComboBox jComboBoxTipiCodice;
    private JComboBox<String> jComboStazioni;
    private JLabel jLabelCircolatoA;
    private JLabel jLabelCircolatoDa;
    private JLabel jLabelLocalita;
    private JLabel jLabelRitardoMassimo;
    private JLabel jLabelRitardoMinimo;
    private JLabel jLabelTipoCodici;
    private JLabel jLabelTreni;
    private JPanel jPanel1;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane1;
    private JTabbedPane jTabbedPaneDate;
    /**
     * Holds the train numbers to analyse; empty means every train at the location, and a load
     * fills it in that case.
     */
    private JTextArea jTextListaTreni;
    private JTextField jTextRitardoMassimo;
    private JTextField jTextRitardoMinimo;
    // End of variables declaration
}
