/*
 * Builds the window that prepares an automatic timetabling run on the open scenario, launches it
 * and applies its results. The constructor loads headways, MRTs and track penalisations through
 * DBConnector and restores the last AutoTTSettings from the saved values. Salva writes the three
 * tables back to the scenario. Calcola turns the window into an AutoTTSettings, warns about
 * movable or optional groups lacking data, then avviaCalcolo copies the code type, day interval
 * and groups into fields and starts ACOAutoTTExecutionThread. That thread calls back
 * createExportThread to write the input files, and later esecuzioneACOAutoTTCompletata, which
 * imports the results and can move the original groups to another collection.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

/**
 * Finestra dell'automatic timetabling: i gruppi treno fissi, le aggregazioni di gruppi spostabili e
 * opzionali con i loro valori di default, l'intervallo di giorni, i distanziamenti, i tempi minimi
 * di percorrenza e le penalizzazioni dei binari (letti e salvati nello scenario). Calcola lancia la
 * ricerca a colonie di formiche (ACOAutoTTExecutionThread, programma esterno ATMOLauncher) e, alla
 * fine, importa i treni calcolati, nella collezione scelta; i gruppi spostabili e opzionali
 * originali passano, se scelta, in un'altra collezione.
 */
public class AutoTTFrame extends TrenoFrame implements TimetableRefreshable {

    /**
     * Source of the scenario dates (spinner bounds, interval) and of the DB connection and
     * scenario id handed to DBConnector.
     */
    private final TrenoBase trenoBase;
    /**
     * Obtained from InterfacciaOrarioFactory for this frame and handed back in close() through
     * releaseInterfacciaOrario.
     */
    private final InterfacciaOrario io;
    /**
     * Not final because it is assigned inside the try block of the constructor; if the bundle
     * cannot be loaded the application exits before it is used.
     */
    private ResourceBundle testi;
    /**
     * Reads and writes the headways, MRTs and penalisations of the scenario whose id was given at
     * construction.
     */
    private final DBConnector con;
    /**
     * Saved values of this window: "Settings" holds the last AutoTTSettings and
     * "DefaultPathImportExport" the last directory chosen for a CSV import.
     */
    private final Map<String, Object> valoriSalvati;

    /**
     * Shared by the combo box and by the code lookups of the tables, panels, imports and
     * creaSettings, so all of them read the same selected code type.
     */
    private final TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    /**
     * Built in the constructor with the code type selected at that time;
     * jComboBoxTipoCodiceActionPerformed keeps it in step afterwards.
     */
    private final HeadwaysTableModel headwaysTableModel;
    private final MRTsTableModel mrtsTableModel;
    private final TrackPenalisationsTableModel penalisationsTableModel;

    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JSpinner jSpinnerGiornoInizio;
    private JSpinner jSpinnerGiornoFine;
    private JTextField jTextFieldGruppiFissi;
    private TrainGroupsAggregationsPanel movablePanel;
    private TrainGroupsAggregationsPanel optionalPanel;
    private JCheckBox jCheckBoxMostraGUI;
    private JComboBox<String> jComboBoxCollezioneOriginali;
    private JComboBox<String> jComboBoxCollezioneCalcolati;

    private JRadioButton jRadioButtonMarginePercentuale;
    private JRadioButton jRadioButtonMargineDaOrario;
    private JSpinner jSpinnerMarginePercentuale;
    private JCheckBox jCheckBoxPartenzaPercentuale;
    private JSpinner jSpinnerPartenzaPrimaSecondi;
    private JSpinner jSpinnerPartenzaDopoSecondi;
    private JSpinner jSpinnerPartenzaPrimaPercentuale;
    private JSpinner jSpinnerPartenzaDopoPercentuale;
    private JCheckBox jCheckBoxArrivoPercentuale;
    private JSpinner jSpinnerArrivoPrimaSecondi;
    private JSpinner jSpinnerArrivoDopoSecondi;
    private JSpinner jSpinnerArrivoPrimaPercentuale;
    private JSpinner jSpinnerArrivoDopoPercentuale;
    private JSpinner jSpinnerTdpMassimo;
    private JSpinner jSpinnerTdsMassimo;

    private JButton jButtonCalcola;

    /** Dati del calcolo in corso, raccolti sul thread grafico prima di lanciarlo. */
    private IDatiTipoCodice tipoCodiceCalcolo;
    /**
     * Read again by createExportThread and esecuzioneACOAutoTTCompletata, so changes made in the
     * window after Calcola do not alter the run in progress.
     */
    private TimeInterval intervalloCalcolo;
    private Collection<Integer> famiglieFisseCalcolo;
    private List<TrainGroupsAggregation> spostabiliCalcolo;
    private List<TrainGroupsAggregation> opzionaliCalcolo;
    /**
     * Non-null only between avviaCalcolo and esecuzioneACOAutoTTCompletata; annullaTask cancels it
     * while it is set.
     */
    private ACOAutoTTExecutionThread esecuzione;

    public AutoTTFrame(TrenoBase trenoBase) {
        this.trenoBase = trenoBase;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.automaticTimetabling.testi", TrenoMain.lingua);
            // The whole application terminates if the bundle's program version differs from the
            // running one, or if the bundle is missing.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
        valoriSalvati = trenoBase.getValoriSalvati("AutoTTFrame");

        // The tables need the selected code type, so the model is filled and set to the mandatory
        // default type before any of them is built.
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        tipoCodiceComboBoxModel.setSelectedItem(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        IDatiTipoCodice tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
        // The three table models must exist before initComponents, because pannelloTabella builds
        // a JTable on each of them.
        headwaysTableModel = new HeadwaysTableModel(io, testi, tipoCodice, con.leggiHeadways());
        mrtsTableModel = new MRTsTableModel(io, testi, tipoCodice, con.leggiMRTs());
        penalisationsTableModel = new TrackPenalisationsTableModel(io, con.leggiPenalisations(io), tipoCodice, testi);

        initComponents();
        setTitle(testi.getString("AutoTTFrame.titolo"));

        // Null when no settings were ever stored for this window, for example the first time it is
        // opened in the scenario.
        AutoTTSettings settings = (AutoTTSettings) valoriSalvati.get("Settings");
        if (settings != null) {
            // Applied before the panels are initialised, so a code type restored here is the one
            // the panels receive below.
            applicaSettings(settings);
        }
        // Default priority of new aggregations: MEDIUM for the movable panel, LOW for the optional
        // one.
        movablePanel.initialize(this, io, tipoCodiceComboBoxModel.getSelectedItem(), testi, AutoTTTrainGroupPriority.MEDIUM);
        optionalPanel.initialize(this, io, tipoCodiceComboBoxModel.getSelectedItem(), testi, AutoTTTrainGroupPriority.LOW);
        if (settings != null) {
            // Saved aggregations are loaded only after initialize, with the code type that the
            // settings may have changed.
            movablePanel.setTipoCodiceEAggregations(tipoCodiceComboBoxModel.getSelectedItem(), settings.getMovableTrainGroupsAggregations());
            optionalPanel.setTipoCodiceEAggregations(tipoCodiceComboBoxModel.getSelectedItem(), settings.getOptionalTrainGroupsAggregations());
        }
        // Paired with SalvataggiFrame.salva in close(), both working on the same saved-values map.
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    private void initComponents() {
        // Closing the window does nothing by itself; the listener below routes it to close(),
        // which stores the settings before disposing.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });

        jComboBoxTipoCodice = new JComboBox<>(tipoCodiceComboBoxModel);
        // Registered only after the model is filled, so the initial selection does not reach the
        // listener.
        jComboBoxTipoCodice.addActionListener(this::jComboBoxTipoCodiceActionPerformed);
        Date inizio = trenoBase.datiScenario.dataInizio;
        Date fine = trenoBase.datiScenario.dataFine;
        // Both spinners start on the scenario's first day and their arrows step one day at a time
        // without going beyond the scenario's first and last day.
        jSpinnerGiornoInizio = new JSpinner(new SpinnerDateModel(inizio, inizio, fine, Calendar.DAY_OF_MONTH));
        jSpinnerGiornoInizio.setEditor(new JSpinner.DateEditor(jSpinnerGiornoInizio, "dd/MM/yyyy"));
        jSpinnerGiornoFine = new JSpinner(new SpinnerDateModel(inizio, inizio, fine, Calendar.DAY_OF_MONTH));
        jSpinnerGiornoFine.setEditor(new JSpinner.DateEditor(jSpinnerGiornoFine, "dd/MM/yyyy"));
        jTextFieldGruppiFissi = new JTextField(40);
        jCheckBoxMostraGUI = new JCheckBox(testi.getString("AutoTTFrame.mostraGUI"), true);
        List<String> collezioni = new ArrayList<>();
        // The empty entry means no collection; under case-insensitive order it sorts first, so it
        // is the initial selection of both combo boxes.
        collezioni.add("");
        for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
            collezioni.add(dc.getDescrizione());
        }
        collezioni.sort(String.CASE_INSENSITIVE_ORDER);
        // Each combo box gets its own array, so the two selections are independent even though
        // they list the same names.
        jComboBoxCollezioneOriginali = new JComboBox<>(collezioni.toArray(new String[0]));
        jComboBoxCollezioneCalcolati = new JComboBox<>(collezioni.toArray(new String[0]));

        JPanel jPanelGenerale = new JPanel(new GridBagLayout());
        aggiungiRiga(jPanelGenerale, 0, "AutoTTFrame.tipoCodice", jComboBoxTipoCodice);
        aggiungiRiga(jPanelGenerale, 1, "AutoTTFrame.giornoInizio", jSpinnerGiornoInizio);
        aggiungiRiga(jPanelGenerale, 2, "AutoTTFrame.giornoFine", jSpinnerGiornoFine);
        aggiungiRiga(jPanelGenerale, 3, "AutoTTFrame.gruppiFissi", jTextFieldGruppiFissi);
        aggiungiRiga(jPanelGenerale, 4, "AutoTTFrame.collezioneOriginali", jComboBoxCollezioneOriginali);
        aggiungiRiga(jPanelGenerale, 5, "AutoTTFrame.collezioneCalcolati", jComboBoxCollezioneCalcolati);
        aggiungiRiga(jPanelGenerale, 6, null, jCheckBoxMostraGUI);

        jRadioButtonMarginePercentuale = new JRadioButton(testi.getString("TrainGroupsAggregationsPanel.minimoMarginePercentuale"), true);
        jRadioButtonMargineDaOrario = new JRadioButton(testi.getString("TrainGroupsAggregationsPanel.margineDaOrario"));
        ButtonGroup bgMargine = new ButtonGroup();
        bgMargine.add(jRadioButtonMarginePercentuale);
        bgMargine.add(jRadioButtonMargineDaOrario);
        // Whole percentage from 0 to 100; used only when the percentage margin radio button is
        // selected.
        jSpinnerMarginePercentuale = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        jCheckBoxPartenzaPercentuale = new JCheckBox(testi.getString("TrainGroupsAggregationsPanel.percentuale"));
        // Seconds from 0 to 86400 (one day), in steps of 10; the percentage spinners below hold
        // float values from 0 to 100.
        jSpinnerPartenzaPrimaSecondi = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_SECONDS, 0, 86400, 10));
        jSpinnerPartenzaDopoSecondi = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_SECONDS, 0, 86400, 10));
        jSpinnerPartenzaPrimaPercentuale = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_PERCENTAGE, 0f, 100f, 1f));
        jSpinnerPartenzaDopoPercentuale = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_PERCENTAGE, 0f, 100f, 1f));
        jCheckBoxArrivoPercentuale = new JCheckBox(testi.getString("TrainGroupsAggregationsPanel.percentuale"));
        jSpinnerArrivoPrimaSecondi = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_SECONDS, 0, 86400, 10));
        jSpinnerArrivoDopoSecondi = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_SECONDS, 0, 86400, 10));
        jSpinnerArrivoPrimaPercentuale = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_PERCENTAGE, 0f, 100f, 1f));
        jSpinnerArrivoDopoPercentuale = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_PERCENTAGE, 0f, 100f, 1f));
        // Maximum running time as a percentage, allowed up to 1000, so it can exceed the minimum
        // running time by up to ten times.
        jSpinnerTdpMassimo = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_MAX_RUNNING_TIME_PERCENTAGE, 0f, 1000f, 1f));
        jSpinnerTdsMassimo = new JSpinner(new SpinnerNumberModel(TrainGroupsAggregation.DEFAULT_MAX_STOP_TIME, 0, 86400, 10));

        String prima = testi.getString("TrainGroupsAggregationsPanel.prima");
        String dopo = testi.getString("TrainGroupsAggregationsPanel.dopo");
        String secondi = testi.getString("TrainGroupsAggregationsPanel.secondi");
        String percentuale = testi.getString("TrainGroupsAggregationsPanel.percentuale");
        JPanel jPanelDefault = new JPanel(new GridBagLayout());
        // The radio buttons sit on the same row as the spinner they govern, and the ButtonGroup
        // keeps exactly one selected.
        aggiungiRiga(jPanelDefault, 0, null, riga(jRadioButtonMarginePercentuale, jSpinnerMarginePercentuale, jRadioButtonMargineDaOrario));
        aggiungiRiga(jPanelDefault, 1, "TrainGroupsAggregationsPanel.partenza", riga(new JLabel(prima + " (" + secondi + ")"), jSpinnerPartenzaPrimaSecondi,
                new JLabel(dopo + " (" + secondi + ")"), jSpinnerPartenzaDopoSecondi));
        aggiungiRiga(jPanelDefault, 2, null, riga(jCheckBoxPartenzaPercentuale, new JLabel(prima + " (" + percentuale + ")"), jSpinnerPartenzaPrimaPercentuale,
                new JLabel(dopo + " (" + percentuale + ")"), jSpinnerPartenzaDopoPercentuale));
        aggiungiRiga(jPanelDefault, 3, "TrainGroupsAggregationsPanel.arrivo", riga(new JLabel(prima + " (" + secondi + ")"), jSpinnerArrivoPrimaSecondi,
                new JLabel(dopo + " (" + secondi + ")"), jSpinnerArrivoDopoSecondi));
        aggiungiRiga(jPanelDefault, 4, null, riga(jCheckBoxArrivoPercentuale, new JLabel(prima + " (" + percentuale + ")"), jSpinnerArrivoPrimaPercentuale,
                new JLabel(dopo + " (" + percentuale + ")"), jSpinnerArrivoDopoPercentuale));
        aggiungiRiga(jPanelDefault, 5, "TrainGroupsAggregationsPanel.tdpMax", jSpinnerTdpMassimo);
        aggiungiRiga(jPanelDefault, 6, "TrainGroupsAggregationsPanel.tdsMax", jSpinnerTdsMassimo);

        // Created empty here; the constructor calls initialize on both once the settings have been
        // applied.
        movablePanel = new TrainGroupsAggregationsPanel();
        optionalPanel = new TrainGroupsAggregationsPanel();

        JTabbedPane jTabbedPane = new JTabbedPane();
        jTabbedPane.addTab(testi.getString("AutoTTFrame.generale"), jPanelGenerale);
        jTabbedPane.addTab(testi.getString("AutoTTFrame.valoriDefault"), jPanelDefault);
        jTabbedPane.addTab(testi.getString("AutoTTFrame.spostabili"), movablePanel);
        jTabbedPane.addTab(testi.getString("AutoTTFrame.opzionali"), optionalPanel);
        jTabbedPane.addTab(testi.getString("AutoTTFrame.distanziamenti"), pannelloTabella(headwaysTableModel,
                "AutoTTFrame.importaDistanziamenti", evt -> importaHeadways()));
        jTabbedPane.addTab(testi.getString("AutoTTFrame.tdpMinimi"), pannelloTabella(mrtsTableModel,
                "AutoTTFrame.importaTDPMinimi", evt -> importaMRTs()));
        // The penalisations tab gets no import button because the key and the action are null.
        jTabbedPane.addTab(testi.getString("AutoTTFrame.penalizzazioni"), pannelloTabella(penalisationsTableModel, null, null));

        JButton jButtonSalva = new JButton(testi.getString("AutoTTFrame.salva"));
        jButtonSalva.addActionListener(evt -> salvaDati());
        jButtonCalcola = new JButton(testi.getString("AutoTTFrame.calcola"));
        jButtonCalcola.addActionListener(this::jButtonCalcolaActionPerformed);
        JPanel jPanelPulsanti = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jPanelPulsanti.add(jButtonSalva);
        jPanelPulsanti.add(jButtonCalcola);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jTabbedPane, BorderLayout.CENTER);
        getContentPane().add(jPanelPulsanti, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Lays out one grid row: optional label in column 0, component in column 1 stretched
     * horizontally. With a null key column 0 stays empty, as for the checkbox row.
     */
    private void aggiungiRiga(JPanel pannello, int riga, String chiaveEtichetta, JComponent componente) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = riga;
        gbc.gridx = 0;
        if (chiaveEtichetta != null) {
            pannello.add(new JLabel(testi.getString(chiaveEtichetta)), gbc);
        }
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        pannello.add(componente, gbc);
    }

    /**
     * Groups several components left to right on one line, so a whole row can go into column 1 of
     * aggiungiRiga.
     */
    private static JPanel riga(JComponent... componenti) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        for (JComponent c : componenti) {
            p.add(c);
        }
        return p;
    }

    /**
     * Wraps the model in a sortable, scrolling JTable; the import button at the bottom is added
     * only when a text key is given.
     */
    private JPanel pannelloTabella(javax.swing.table.AbstractTableModel model, String chiavePulsante,
            java.awt.event.ActionListener azione) {
        JTable tabella = new JTable(model);
        // Sorting changes only the displayed order; the model keeps its own row order.
        tabella.setRowSorter(new TableRowSorter<>(model));
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JScrollPane(tabella), BorderLayout.CENTER);
        if (chiavePulsante != null) {
            JButton b = new JButton(testi.getString(chiavePulsante));
            b.addActionListener(azione);
            JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT));
            pp.add(b);
            p.add(pp, BorderLayout.SOUTH);
        }
        return p;
    }

    /**
     * Every table and both aggregation panels switch to the new code type together, so all tabs
     * show names for the same type.
     */
    private void jComboBoxTipoCodiceActionPerformed(ActionEvent evt) {
        IDatiTipoCodice tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
        headwaysTableModel.setTipoCodice(tipoCodice);
        mrtsTableModel.setTipoCodice(tipoCodice);
        penalisationsTableModel.setTipoCodice(tipoCodice);
        movablePanel.aggiornaTipoCodice(tipoCodice);
        optionalPanel.aggiornaTipoCodice(tipoCodice);
    }

    /**
     * Pushes every stored value into its control; a null target collection maps back to the empty
     * "no collection" entry.
     */
    private void applicaSettings(AutoTTSettings s) {
        tipoCodiceComboBoxModel.setSelectedItem(s.getTypeName());
        jTextFieldGruppiFissi.setText(s.getFixedTrainGroups());
        jCheckBoxMostraGUI.setSelected(s.isShowJarGUI());
        jComboBoxCollezioneOriginali.setSelectedItem(s.getTargetCollectionOriginalTrainGroups() == null ? "" : s.getTargetCollectionOriginalTrainGroups());
        jComboBoxCollezioneCalcolati.setSelectedItem(s.getTargetCollectionCalculatedTrainGroups() == null ? "" : s.getTargetCollectionCalculatedTrainGroups());
        // Both radio buttons are set explicitly from the same flag, keeping the pair consistent.
        jRadioButtonMarginePercentuale.setSelected(s.isMinimumMarginGivenAsPercentage());
        jRadioButtonMargineDaOrario.setSelected(!s.isMinimumMarginGivenAsPercentage());
        jSpinnerMarginePercentuale.setValue(s.getMinimumPercentageMargin());
        jCheckBoxPartenzaPercentuale.setSelected(s.isDepartureDeltaPercentage());
        jSpinnerPartenzaPrimaSecondi.setValue(s.getDepartureDeltaBeforeSeconds());
        jSpinnerPartenzaDopoSecondi.setValue(s.getDepartureDeltaAfterSeconds());
        jSpinnerPartenzaPrimaPercentuale.setValue(s.getDepartureDeltaBeforePercentage());
        jSpinnerPartenzaDopoPercentuale.setValue(s.getDepartureDeltaAfterPercentage());
        jCheckBoxArrivoPercentuale.setSelected(s.isArrivalDeltaPercentage());
        jSpinnerArrivoPrimaSecondi.setValue(s.getArrivalDeltaBeforeSeconds());
        jSpinnerArrivoDopoSecondi.setValue(s.getArrivalDeltaAfterSeconds());
        jSpinnerArrivoPrimaPercentuale.setValue(s.getArrivalDeltaBeforePercentage());
        jSpinnerArrivoDopoPercentuale.setValue(s.getArrivalDeltaAfterPercentage());
        jSpinnerTdpMassimo.setValue(s.getMaximumRunningTimePercentage());
        jSpinnerTdsMassimo.setValue(s.getMaximumStopTime());
        // Days outside the scenario (a settings object from another scenario) are ignored.
        try {
            if (s.getGiornoInizio() != null)
                jSpinnerGiornoInizio.setValue(s.getGiornoInizio());
            if (s.getGiornoFine() != null)
                jSpinnerGiornoFine.setValue(s.getGiornoFine());
        } catch (IllegalArgumentException ex) {
            // giorno fuori dallo scenario
        }
    }

    /**
     * Reads the whole window into one AutoTTSettings; the empty collection entry becomes null,
     * mirroring applicaSettings.
     */
    private AutoTTSettings creaSettings() {
        String collOrig = (String) jComboBoxCollezioneOriginali.getSelectedItem();
        String collCalc = (String) jComboBoxCollezioneCalcolati.getSelectedItem();
        return new AutoTTSettings(tipoCodiceComboBoxModel.getSelectedItem().getDescrizione(),
                jTextFieldGruppiFissi.getText(), movablePanel.getAggregations(), optionalPanel.getAggregations(),
                jCheckBoxMostraGUI.isSelected(),
                collOrig == null || collOrig.isEmpty() ? null : collOrig,
                collCalc == null || collCalc.isEmpty() ? null : collCalc,
                isMinimumPercentageMargin(), getDefaultMinimumPercentageMargin(),
                isDefaultDepartureDeltaPercentage(), getDefaultDepartureDeltaBeforeSeconds(), getDefaultDepartureDeltaAfterSeconds(),
                getDefaultDepartureDeltaBeforePercentage(), getDefaultDepartureDeltaAfterPercentage(),
                isDefaultArrivalDeltaPercentage(), getDefaultArrivalDeltaBeforeSeconds(), getDefaultArrivalDeltaAfterSeconds(),
                getDefaultArrivalDeltaBeforePercentage(), getDefaultArrivalDeltaAfterPercentage(),
                getDefaultMaximumRunningTimePercentage(), getDefaultMaximumStopTime(),
                (Date) jSpinnerGiornoInizio.getValue(), (Date) jSpinnerGiornoFine.getValue());
    }

    /**
     * These getters read the default-values tab. Values go through Number because the spinners
     * hold Integer or Float depending on how their models were built; intValue truncates any
     * fraction.
     */
    boolean isMinimumPercentageMargin() {
        return jRadioButtonMarginePercentuale.isSelected();
    }

    int getDefaultMinimumPercentageMargin() {
        return ((Number) jSpinnerMarginePercentuale.getValue()).intValue();
    }

    boolean isDefaultDepartureDeltaPercentage() {
        return jCheckBoxPartenzaPercentuale.isSelected();
    }

    int getDefaultDepartureDeltaBeforeSeconds() {
        return ((Number) jSpinnerPartenzaPrimaSecondi.getValue()).intValue();
    }

    int getDefaultDepartureDeltaAfterSeconds() {
        return ((Number) jSpinnerPartenzaDopoSecondi.getValue()).intValue();
    }

    float getDefaultDepartureDeltaBeforePercentage() {
        return ((Number) jSpinnerPartenzaPrimaPercentuale.getValue()).floatValue();
    }

    float getDefaultDepartureDeltaAfterPercentage() {
        return ((Number) jSpinnerPartenzaDopoPercentuale.getValue()).floatValue();
    }

    boolean isDefaultArrivalDeltaPercentage() {
        return jCheckBoxArrivoPercentuale.isSelected();
    }

    int getDefaultArrivalDeltaBeforeSeconds() {
        return ((Number) jSpinnerArrivoPrimaSecondi.getValue()).intValue();
    }

    int getDefaultArrivalDeltaAfterSeconds() {
        return ((Number) jSpinnerArrivoDopoSecondi.getValue()).intValue();
    }

    float getDefaultArrivalDeltaBeforePercentage() {
        return ((Number) jSpinnerArrivoPrimaPercentuale.getValue()).floatValue();
    }

    float getDefaultArrivalDeltaAfterPercentage() {
        return ((Number) jSpinnerArrivoDopoPercentuale.getValue()).floatValue();
    }

    float getDefaultMaximumRunningTimePercentage() {
        return ((Number) jSpinnerTdpMassimo.getValue()).floatValue();
    }

    int getDefaultMaximumStopTime() {
        return ((Number) jSpinnerTdsMassimo.getValue()).intValue();
    }

    /**
     * A null file means the chooser was cancelled, and the table is left unchanged.
     */
    private void importaHeadways() {
        File f = scegliFileCSV();
        if (f != null) {
            // A new importer and ParserLog are made for each import, using the code type selected
            // at that moment.
            AutoTTDataImportExport importer = new AutoTTDataImportExport(io, tipoCodiceComboBoxModel.getSelectedItem(), testi, new ParserLog());
            headwaysTableModel.addHeadways(importer.readHeadways(f), true);
        }
    }

    private void importaMRTs() {
        File f = scegliFileCSV();
        if (f != null) {
            AutoTTDataImportExport importer = new AutoTTDataImportExport(io, tipoCodiceComboBoxModel.getSelectedItem(), testi, new ParserLog());
            mrtsTableModel.addMRTs(importer.readMRTs(f), true);
        }
    }

    private File scegliFileCSV() {
        // Starts from the last directory used; on the first import the stored path is null and
        // JFileChooser opens its default directory.
        JFileChooser jfc = new JFileChooser((String) valoriSalvati.get("DefaultPathImportExport"));
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileFilter(new SimpleFilter(".csv"));
        if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // The directory is remembered only when a file is approved, and it is kept in the saved
        // values of the window.
        valoriSalvati.put("DefaultPathImportExport", jfc.getCurrentDirectory().getAbsolutePath());
        return jfc.getSelectedFile();
    }

    /**
     * Writes headways, MRTs and track penalisations to the scenario, replacing the stored ones.
     */
    private void salvaDati() {
        // Only the three tables are written here; the window settings are stored by avviaCalcolo
        // and by close().
        con.scriviHeadways(headwaysTableModel.getHeadways());
        con.scriviMRTs(mrtsTableModel.getMRTs());
        con.scriviPenalisations(penalisationsTableModel.getPenalisations());
    }

    /**
     * Warns about the movable and optional train groups that lack MRTs or headways, then starts
     * the calculation with the settings of the window.
     */
    private void jButtonCalcolaActionPerformed(ActionEvent evt) {
        // The settings are built first because they hold the aggregations whose train groups are
        // checked below.
        AutoTTSettings settings = creaSettings();
        Set<Integer> famiglieSpostabili = new HashSet<>();
        // Only movable and optional groups are checked; the fixed groups typed in the General tab
        // are not part of this set.
        for (List<TrainGroupsAggregation> aggregazioni : List.of(settings.getMovableTrainGroupsAggregations(), settings.getOptionalTrainGroupsAggregations())) {
            for (TrainGroupsAggregation tga : aggregazioni) {
                // Each aggregation's train groups string resolves to group IDs; the set merges a
                // group named in more than one aggregation.
                famiglieSpostabili.addAll(io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(tga.getTrainGroupsString()));
            }
        }
        // Union of the groups lacking MRTs and those lacking headways, so a group missing both is
        // listed once.
        Set<Integer> senzaDati = new HashSet<>(AutoTTDataChecker.getTrainGroupsWithMissingMRTs(io, famiglieSpostabili, mrtsTableModel.getMRTs()));
        senzaDati.addAll(AutoTTDataChecker.getTrainGroupsWithMissingHeadways(io, famiglieSpostabili, headwaysTableModel.getHeadways()));
        if (!senzaDati.isEmpty()) {
            // Keyed by description, so the warning lists the names in alphabetical order.
            TreeMap<String, Integer> nomi = new TreeMap<>();
            for (int idFamiglia : senzaDati) {
                nomi.put(io.getFamiglie().getDescrizioneFamiglia(idFamiglia), idFamiglia);
            }
            // 10 = ok/cancel, 11 = ok
            if (TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("AutoTTFrame.gruppiSenzaDati"),
                    String.join(", ", nomi.keySet())), testi.getString("AutoTTFrame.conferma"), 10) != 11) {
                // Anything but the confirming answer stops here, before settings are stored or the
                // window is blocked.
                return;
            }
        }
        avviaCalcolo(settings);
    }

    /**
     * Starts the search in the background with the given settings (kept as the window's settings),
     * with the window blocked until it ends; the code type is the one selected in the window.
     */
    void avviaCalcolo(AutoTTSettings settings) {
        // Stored before the run because esecuzioneACOAutoTTCompletata reads the settings back from
        // this map.
        valoriSalvati.put("Settings", settings);
        // Taken from the combo box and not from the settings; kept in a field for the export and
        // the import at the end.
        tipoCodiceCalcolo = tipoCodiceComboBoxModel.getSelectedItem();
        Date giornoInizio = settings.getGiornoInizio();
        // Inclusive day count, with rounding absorbing 23 or 25 hour days. From 01/03 to 03/03 the
        // gap is 2 days, giving 3; an end day before the start gives 0 or less and stops below.
        int giorni = (int) Math.round((settings.getGiornoFine().getTime() - giornoInizio.getTime()) / 86_400_000.0) + 1;
        if (giorni < 1) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AutoTTFrame.intervalloNonValido"), 2);
            return;
        }
        // The interval runs from hour 0 of the first day for 24 hours per day, for example 72
        // hours for 3 days.
        intervalloCalcolo = trenoBase.datiScenario.timeIntervalForDateAndHours(giornoInizio, 0, 24 * giorni);
        // Blank text gives an empty list without asking for any lookup.
        famiglieFisseCalcolo = settings.getFixedTrainGroups().trim().isEmpty() ? new ArrayList<>()
                : io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(settings.getFixedTrainGroups());
        spostabiliCalcolo = settings.getMovableTrainGroupsAggregations();
        opzionaliCalcolo = settings.getOptionalTrainGroupsAggregations();

        // The button stays disabled until esecuzioneACOAutoTTCompletata re-enables it, so a second
        // run cannot start while one is in progress.
        jButtonCalcola.setEnabled(false);
        setInCaricamento(testi.getString("AutoTTFrame.calcoloInCorso"));
        setIndeterminate(true);
        // The thread receives this frame and calls back createExportThread and
        // esecuzioneACOAutoTTCompletata.
        esecuzione = new ACOAutoTTExecutionThread(settings.isShowJarGUI(), io, tipoCodiceCalcolo, this, testi);
        esecuzione.execute();
    }

    /**
     * Cancelling only stops waiting for the search; the external program is not stopped.
     */
    @Override
    public void annullaTask() {
        if (esecuzione != null) {
            // Passing true asks to interrupt the waiting thread; the window is then released by
            // the superclass call.
            esecuzione.cancel(true);
        }
        super.annullaTask();
    }

    /**
     * Called by ACOAutoTTExecutionThread before the search: writes headways, MRTs and track
     * penalisations into the folder and returns the exporter of the train groups to the input
     * file.
     */
    ExportFamiglieAutoTTThread createExportThread(AutoTTExportListener listener, File cartella, String nomeFileHeadways,
            String nomeFileMRTs, String nomeFilePenalizzazioni, String nomeFileInput) {
        // Uses the fields set by avviaCalcolo, so it must only run after it; the three tables are
        // read at this call, not at Calcola.
        cartella.mkdirs();
        AutoTTDataImportExport exporter = new AutoTTDataImportExport(io, tipoCodiceCalcolo, testi, new ParserLog());
        exporter.writeHeadways(new File(cartella, nomeFileHeadways), headwaysTableModel.getHeadways());
        exporter.writeMRTs(new File(cartella, nomeFileMRTs), mrtsTableModel.getMRTs());
        exporter.writePenalisations(new File(cartella, nomeFilePenalizzazioni), io, penalisationsTableModel.getPenalisations());
        // Fixed, movable and optional groups and the interval go to the exporter, together with
        // the MRTs once more.
        return new ExportFamiglieAutoTTThread(io, listener, new File(cartella, nomeFileInput).getAbsolutePath(), tipoCodiceCalcolo,
                intervalloCalcolo, famiglieFisseCalcolo, spostabiliCalcolo, opzionaliCalcolo, mrtsTableModel.getMRTs());
    }

    /**
     * Called at the end of the search. On success the calculated trains are imported into the
     * chosen collection and the original movable and optional train groups are moved to theirs.
     */
    void esecuzioneACOAutoTTCompletata(boolean success) {
        // Released first, so the window is usable again on every outcome, including failure.
        sblocca();
        jButtonCalcola.setEnabled(true);
        // Cleared so that a later annullaTask has nothing to cancel.
        esecuzione = null;
        if (!success) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("AutoTTFrame.calcoloFallito"), 2);
            return;
        }
        // The settings stored by avviaCalcolo; close() replaces them only when the window is
        // closed.
        AutoTTSettings settings = (AutoTTSettings) valoriSalvati.get("Settings");
        // Each name becomes a collection id, or null when no collection was chosen or no
        // collection has that description any more.
        Integer collezioneOriginali = getIdCollezione(settings.getTargetCollectionOriginalTrainGroups());
        Integer collezioneCalcolati = getIdCollezione(settings.getTargetCollectionCalculatedTrainGroups());
        // Reads the results from the thread's fixed output folder, using the code type captured
        // when the run started.
        ACOAutoTTResultsImport.importResults(ACOAutoTTExecutionThread.OUTPUT_FOLDER, io, tipoCodiceCalcolo,
                collezioneOriginali, collezioneCalcolati, this, testi);
        if (collezioneOriginali != null) {
            // Every move below falls between iniziaGruppoAzioni and commitGruppoAzioni; the commit
            // runs even after a PermessiException, which ends the loops at the first refused group
            // and keeps the earlier moves.
            io.getAzioniManager().iniziaGruppoAzioni();
            try {
                for (List<TrainGroupsAggregation> aggregazioni : List.of(spostabiliCalcolo, opzionaliCalcolo)) {
                    for (TrainGroupsAggregation tga : aggregazioni) {
                        // Group IDs are resolved again from the same aggregation strings used at
                        // launch.
                        for (int idFamiglia : io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(tga.getTrainGroupsString())) {
                            io.getFamiglie().setCollezioneFamiglia(idFamiglia, collezioneOriginali);
                        }
                    }
                }
            } catch (PermessiException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
            }
            io.getAzioniManager().commitGruppoAzioni();
        }
        // Shown after a successful run, whether or not the originals were moved.
        TrenoOptionPane.showMessageDialog(this, testi.getString("AutoTTFrame.calculationCompletedMessage"),
                testi.getString("AutoTTFrame.done"), 3);
    }

    /**
     * Linear search over the collections; the first one whose description equals the name wins,
     * and null comes back for a null or unknown name.
     */
    private Integer getIdCollezione(String nome) {
        if (nome == null) {
            return null;
        }
        for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
            if (dc.getDescrizione().equals(nome)) {
                return dc.idCollezione;
            }
        }
        return null;
    }

    /**
     * Refresh notifications are ignored; the tables keep what was loaded at opening or imported
     * since.
     */
    @Override
    public void dataRefreshed(DataRefreshedList refreshedList) {
        //noop
    }

    @Override
    public void aggiornaBottoneSalva() {
        //noop
    }

    /**
     * Stores the current window as the saved settings, overwriting those of the last run, before
     * the saved values are written and the timetable interface is released.
     */
    private void close() {
        valoriSalvati.put("Settings", creaSettings());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }
}
