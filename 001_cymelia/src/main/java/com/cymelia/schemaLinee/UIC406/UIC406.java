/*
 * A Swing window that shows UIC 406 capacity results on a schematic line diagram. The user opens a
 * schematic into the embedded PanelSchemaLinee, then picks a day, start hour, duration, regime and
 * additional time rate, and either computes results through CalcolatoreUIC406 or loads them from a
 * results file. Computing first builds one Raggruppamento per edge group of the diagram, then
 * waits for the Trilogy service, either directly or through a TrilogyManagementFrame that calls
 * back useTrilogy or abortUsingTrilogy. Both paths end in elaboraDatiCaricati, which fills three
 * per-edge maps, sets thickness, colour and labels on the diagram, and writes a capacity file.
 * Those maps, the groupings and the calculator are shared state that opening a new schematic
 * clears; settings are read from TrenoBase stores in the constructor and written back in close.
 */
package com.cymelia.schemaLinee.UIC406;

import com.google.common.collect.FluentIterable;
import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.JDialogCaricamento;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.TrilogyException;
import com.cymelia.micro.TrilogyManagementCallback;
import com.cymelia.micro.TrilogyManagementFrame;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.schemaLinee.PanelSchemaLinee;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TimeInterval;
import com.cyrilia.microaggr.UIC406.LineSectionResults;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyVetoException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The window implements the management callback so that a TrilogyManagementFrame, which receives
 * this window, can resume or cancel a computation that is waiting. print and close come from the
 * window interfaces and are reached from the print button and from the window-closing listener.
 */
public class UIC406 extends TrenoFrame
        implements AcceleratedWindow, TimetableRefreshable, TrilogyManagementCallback {

    /**
     * A single static instance formats dates as two-digit day, two-digit month and four-digit
     * year, separated by slashes. It is used both by the date picker and in the automatic chart
     * title.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * The same bold font is used for the custom title and for the automatic title.
     */
    private static final Font FONT_TITOLO = new Font("Tahoma", Font.BOLD, 16);
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private InterfacciaOrario interfacciaOrario;
    private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    private IDatiTipoCodice tipoCodice;
    /**
     * Per-edge results are keyed by the diagram's edges: occupancy time rate here, capacity
     * consumption and train count below. registraRisultati fills all three together, so they share
     * key sets. They are null after a new schematic is opened and are fresh empty maps at the
     * start of each computation or load, which is the state salvaJBActionPerformed tests through
     * mapCapCons.
     */
    private Map<IDatiArco, Float> mapOccTimeRate;
    private Map<IDatiArco, Float> mapCapCons;
    private Map<IDatiArco, Integer> mapContaTreni;
    /**
     * This is the schematic the user opened. Its name, without a trailing .sl, is written into
     * capacity files, and elaboraDatiCaricati reads it after every draw.
     */
    private File fileSchemaLinee;
    /**
     * Holds the calculator of the latest computation or load. It is replaced each time, after the
     * compression viewer of the previous calculator is closed.
     */
    private CalcolatoreUIC406 uic406;
    /**
     * Groupings built from the panel's edge sets by creaRaggruppamenti, consumed by the calculator
     * when computing or loading.
     */
    private Collection<Raggruppamento> raggruppamenti;
    /**
     * Stored by calcolaJBActionPerformed before the Trilogy step, so that useTrilogy still sees it
     * when the management frame calls back later.
     */
    private TimeInterval timeInterval;
    /**
     * Rate read from the selected regime's field at compute time, kept for the same deferred
     * useTrilogy call.
     */
    private double additionalTimeRate;
    /**
     * A loading dialog is created for each computation and handed to caricaDatiECalcola.
     */
    private JDialogCaricamento jDialogCaricamento;
    /**
     * These extensions serve both as save-dialog filter extensions and as the suffix appended to a
     * chosen name that lacks it.
     */
    final static String resExt = ".uic406res";
    final static String capExt = ".uic406cap";

    /**
     * Seconds in 24 hours. A requested interval longer than this is refused, while exactly 86400
     * seconds is accepted.
     */
    final static int SEC_IN_DAY = 86400;

    /**
     * Label colour used for a direction whose result is unfeasible.
     */
    private static final Color COLORE_LABEL_UNFCOMPR = Color.red.brighter();

    /**
     * Creates new form UIC406
     */
    public UIC406() {
        initComponents();
    }

    /**
     * The order of steps matters. The timetable interface and trenoBase must be set, and the
     * code-type combo model built, before initComponents, because that method creates the panel
     * from both fields and installs the model in the combo box.
     */
    public UIC406(TrenoBase tb) {
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        trenoBase = tb;
        try {
            // The bundle must carry a VersioneProgramma equal to the running program's. On a
            // mismatch, or when the bundle or that key is missing, the process ends with exit
            // status 0.
            testi = ResourceBundle.getBundle("com.cymelia.schemaLinee.UIC406.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(
                interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

        initComponents();

        // Saved values come from three scopes. Cross-database holds hours, duration, spinner
        // scale, planned-timetable flag and edge-label flag. Cross-scenario holds the code type
        // id. Scenario-specific holds the day, title settings and the last file or directory.
        Map<String, Object> valoriSalvatiCrossDb = trenoBase.getValoriSalvatiCrossDatabase("UIC406");
        Map<String, Object> valoriSalvatiCrossScenario = trenoBase.getValoriSalvatiCrossScenario("UIC406");
        Map<String, Object> valoriSalvatiScenarioSpecific = trenoBase.getValoriSalvati("UIC406");
        // The spinner starts from the saved scale, or from 100 when none was saved.
        jSpinnerScalaFermate.setValue(valoriSalvatiCrossDb.get("ScalaHalOth") == null ? Integer.valueOf(100)
                : valoriSalvatiCrossDb.get("ScalaHalOth"));
        SalvataggiFrame.carica(this, valoriSalvatiCrossDb);
        // The code type is restored only when an Integer id was saved. The instanceof test already
        // rules out null.
        if (valoriSalvatiCrossScenario.get("TipiCodice") != null
                && valoriSalvatiCrossScenario.get("TipiCodice") instanceof Integer) {
            tipoCodiceComboBoxModel.setSelectedItemId((Integer) valoriSalvatiCrossScenario.get("TipiCodice"));
        }
        // Called directly so that tipoCodice and the panel's code type are taken from the combo
        // selection even when no action event has fired.
        jComboBoxTipiCodiceActionPerformed(null);
        datePickerData.setDateFormat(DATE_FORMAT);
        datePickerData.setShowNoneButton(false);
        // The veto policy limits the selectable days to the scenario's start and end dates.
        datePickerData.setVetoPolicy(new CustomVetoPolicy(trenoBase.datiScenario.dataInizio,
                trenoBase.datiScenario.dataFine));
        // Hours and duration are restored as text. The empty default makes the compute button
        // refuse to run until both are filled.
        jTextOraInizio.setText(valoriSalvatiCrossDb.getOrDefault("OraInizio", "").toString());
        jTextDurata.setText(valoriSalvatiCrossDb.getOrDefault("Durata", "").toString());
        forceModelToPlannedCB.setSelected((Boolean) valoriSalvatiCrossDb.getOrDefault("ForzaSuPianificato", false));
        // A saved day is stored as epoch milliseconds. The catch ignores any failure, such as a
        // PropertyVetoException for a day the veto policy rejects.
        try {
            if (valoriSalvatiScenarioSpecific.get("Giorno") != null) {
                datePickerData.setDate(new Date(((Long) valoriSalvatiScenarioSpecific.get("Giorno")).longValue()));
            } else {
                datePickerData.setDate(trenoBase.datiScenario.dataInizio);
            }
        } catch (Exception ex) {
        }
        // The label checkbox state is also written straight into the panel field, because
        // setSelected on a checkbox fires no action event, so the listener that normally syncs the
        // panel does not run.
        boolean etichetteArchiSel = (Boolean) valoriSalvatiCrossDb.getOrDefault("DisegnaEtichetteArchi", true);
        jCheckBoxDisegnaEtichetteArchi.setSelected(etichetteArchiSel);
        panelSchemaLinee.mostraEtichetteAggiuntiveArchiELocalita = etichetteArchiSel;

        // All visible texts come from the bundle and replace the placeholder texts set in
        // initComponents.
        setTitle(testi.getString("UIC406.titolo"));
        apriSchemaLineaJB.setText(testi.getString("UIC406.apri"));
        calcolaJB.setText(testi.getString("UIC406.calcola"));
        jButtonElencoLocalitaNodo.setText(testi.getString("UIC406.elencoLocalita"));
        oraNormaleRB.setText(testi.getString("UIC406.interaGiornata"));
        oraPuntaRB.setText(testi.getString("UIC406.oraPunta"));
        forceModelToPlannedCB.setText(testi.getString("UIC406.forzaModelloSuPianificato"));
        jLabelBufferS1.setText(testi.getString("UIC406.additionalTimeRate"));
        jLabelBufferS2.setText(testi.getString("UIC406.additionalTimeRate"));
        jLabel1.setText(testi.getString("UIC406.scalaFermate"));
        salvaJB.setText(testi.getString("UIC406.SaveResults"));
        caricaJB.setText(testi.getString("UIC406.LoadResults"));
        // The additional time rates are reset to these defaults each time the window opens; close
        // does not save them.
        oraNormaleAddTimeRateJT.setText("0.18");
        oraPuntaAddTimeRateJT.setText("0.43");
        openGanttViewerCB.setText(testi.getString("UIC406.vediCompressione"));
        jLabelGiornoInizio.setText(testi.getString("UIC406.data"));
        jLabelDurata.setText(testi.getString("UIC406.ora/durata"));
        stampaJB.setText(testi.getString("UIC406.stampa"));
        jCheckBoxDisegnaEtichetteArchi.setText(testi.getString("UIC406.disegnaEtichetteArchi"));

        jCheckBoxMostraTitolo.setText(testi.getString("UIC406.mostraTitolo"));
        jRadioButtonAutomaticTitle.setText(testi.getString("UIC406.titoloAutomatico"));
        // Invoked with null so that only the rate field of the currently selected regime is
        // enabled.
        oraNormaleRBItemStateChanged(null);

        panelSchemaLinee.bloccaSelezione = true;

        panelSchemaLinee.requestFocusInWindow();
        panelSchemaLinee.mantieniSpessoriArchiFissati = true;
        panelSchemaLinee.mostraGriglia = false;

        // Forces the scale into the panel and redraws. A restored value equal to the model's
        // initial 1 fired no change event, so without this call the panel would keep its own
        // scale.
        jSpinnerScalaFermateStateChanged(null);

        // Title settings are scenario-specific. The automatic title defaults to selected, which
        // deselects the custom radio button in the same group.
        jCheckBoxMostraTitolo.setSelected((Boolean) valoriSalvatiScenarioSpecific.getOrDefault("MostraTitolo", false));
        jRadioButtonAutomaticTitle
                .setSelected((Boolean) valoriSalvatiScenarioSpecific.getOrDefault("TitoloAutomatico", true));

        // Syncs the enabled state of the title controls, since the setSelected calls above fire no
        // action events.
        aggiornaEnablingElementiTitolo();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupOraNormalePunta = new javax.swing.ButtonGroup();
        buttonGroupTitle = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        oraNormaleRB = new javax.swing.JRadioButton();
        oraPuntaAddTimeRateJT = new javax.swing.JTextField();
        oraNormaleAddTimeRateJT = new javax.swing.JTextField();
        apriSchemaLineaJB = new javax.swing.JButton();
        oraPuntaRB = new javax.swing.JRadioButton();
        jLabelBufferS1 = new javax.swing.JLabel();
        calcolaJB = new javax.swing.JButton();
        jLabelBufferS2 = new javax.swing.JLabel();
        jButtonElencoLocalitaNodo = new javax.swing.JButton();
        jComboBoxTipiCodice = new javax.swing.JComboBox<com.cymelia.strutture.IDatiTipoCodice>();
        stampaJB = new javax.swing.JButton();
        jSpinnerScalaFermate = new javax.swing.JSpinner();
        jLabel1 = new javax.swing.JLabel();
        jLabelGiornoInizio = new javax.swing.JLabel();
        datePickerData = new DatePicker();
        jLabelDurata = new javax.swing.JLabel();
        jTextOraInizio = new javax.swing.JTextField();
        jTextDurata = new javax.swing.JTextField();
        jCheckBoxDisegnaEtichetteArchi = new javax.swing.JCheckBox();
        salvaJB = new javax.swing.JButton();
        caricaJB = new javax.swing.JButton();
        jCheckBoxMostraTitolo = new javax.swing.JCheckBox();
        jRadioButtonAutomaticTitle = new javax.swing.JRadioButton();
        jRadioButtonCustomTitle = new javax.swing.JRadioButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaTitolo = new javax.swing.JTextArea();
        openGanttViewerCB = new javax.swing.JCheckBox();
        forceModelToPlannedCB = new javax.swing.JCheckBox();
        // The panel is built from trenoBase and interfacciaOrario, so under the no-argument
        // constructor it receives nulls.
        panelSchemaLinee = new PanelSchemaLinee(trenoBase, interfacciaOrario, null);

        // Closing the window does nothing by itself. The listener below routes it to close(),
        // which saves settings and releases resources before dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Only oraNormaleRB gets an ItemListener. Because both regime buttons share this group,
        // selecting oraPuntaRB deselects oraNormaleRB and so still runs the enabling handler.
        buttonGroupOraNormalePunta.add(oraNormaleRB);
        oraNormaleRB.setSelected(true);
        oraNormaleRB.setText("daily");
        oraNormaleRB.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                oraNormaleRBItemStateChanged(evt);
            }
        });
        oraNormaleRB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                oraNormaleRBActionPerformed(evt);
            }
        });

        oraPuntaAddTimeRateJT.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                oraPuntaAddTimeRateJTKeyReleased(evt);
            }
        });

        oraNormaleAddTimeRateJT.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                oraNormaleAddTimeRateJTKeyReleased(evt);
            }
        });

        apriSchemaLineaJB.setText("jButtonApri");
        apriSchemaLineaJB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                apriSchemaLineaJBActionPerformed(evt);
            }
        });

        buttonGroupOraNormalePunta.add(oraPuntaRB);
        oraPuntaRB.setText("peakHour");
        oraPuntaRB.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                oraPuntaRBKeyReleased(evt);
            }
        });

        jLabelBufferS1.setText("jLabel1");

        calcolaJB.setText("calcola");
        calcolaJB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                calcolaJBActionPerformed(evt);
            }
        });

        jLabelBufferS2.setText("jLabel2");

        jButtonElencoLocalitaNodo.setText("jButton1");
        jButtonElencoLocalitaNodo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonElencoLocalitaNodoActionPerformed(evt);
            }
        });

        // The model must exist before this call; the constructor creates it before initComponents.
        jComboBoxTipiCodice.setModel(tipoCodiceComboBoxModel);
        jComboBoxTipiCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });

        stampaJB.setText("stampa");
        stampaJB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stampaJBActionPerformed(evt);
            }
        });

        // The spinner ranges from 1 to 400 in steps of 1, starting at 1. The constructor then
        // applies the saved scale or 100.
        jSpinnerScalaFermate.setModel(new javax.swing.SpinnerNumberModel(1, 1, 400, 1));
        jSpinnerScalaFermate.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerScalaFermateStateChanged(evt);
            }
        });

        jLabel1.setText("jLabel1");

        jLabelGiornoInizio.setText("jLabel1");

        datePickerData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                datePickerDataActionPerformed(evt);
            }
        });

        jLabelDurata.setText("jLabel1");

        jTextOraInizio.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextOraInizioKeyReleased(evt);
            }
        });

        jTextDurata.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextDurataKeyReleased(evt);
            }
        });

        jCheckBoxDisegnaEtichetteArchi.setSelected(true);
        jCheckBoxDisegnaEtichetteArchi.setText("show edge labels");
        jCheckBoxDisegnaEtichetteArchi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxDisegnaEtichetteArchiActionPerformed(evt);
            }
        });

        salvaJB.setText("salva res");
        salvaJB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                salvaJBActionPerformed(evt);
            }
        });

        caricaJB.setText("load res");
        caricaJB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                caricaJBActionPerformed(evt);
            }
        });

        jCheckBoxMostraTitolo.setText("jCheckBox1");
        jCheckBoxMostraTitolo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxMostraTitoloActionPerformed(evt);
            }
        });

        buttonGroupTitle.add(jRadioButtonAutomaticTitle);
        jRadioButtonAutomaticTitle.setText("auto");
        jRadioButtonAutomaticTitle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonAutomaticTitleActionPerformed(evt);
            }
        });

        buttonGroupTitle.add(jRadioButtonCustomTitle);
        // The custom title starts selected, but the constructor then applies the saved
        // automatic-title choice.
        jRadioButtonCustomTitle.setSelected(true);
        jRadioButtonCustomTitle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonCustomTitleActionPerformed(evt);
            }
        });

        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jTextAreaTitolo.setColumns(20);
        jTextAreaTitolo.setRows(5);
        jTextAreaTitolo.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaTitoloKeyReleased(evt);
            }
        });
        jScrollPane1.setViewportView(jTextAreaTitolo);

        openGanttViewerCB.setSelected(true);
        openGanttViewerCB.setText("openGanttViewer");
        openGanttViewerCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openGanttViewerCBActionPerformed(evt);
            }
        });

        forceModelToPlannedCB.setText("Calculate capacity using planned timetable");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.Alignment.TRAILING, 0,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(apriSchemaLineaJB, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(oraNormaleRB, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(oraPuntaRB, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(jLabelBufferS1, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(oraNormaleAddTimeRateJT, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        80, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                .addComponent(jLabelBufferS2, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(oraPuntaAddTimeRateJT, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        80, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(jButtonElencoLocalitaNodo, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(calcolaJB, javax.swing.GroupLayout.Alignment.TRAILING,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(stampaJB, javax.swing.GroupLayout.Alignment.TRAILING,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(salvaJB, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(caricaJB, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(jCheckBoxMostraTitolo)
                                                .addGap(18, 18, 18)
                                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                                .addComponent(jRadioButtonCustomTitle)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jScrollPane1))
                                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                                .addComponent(jRadioButtonAutomaticTitle)
                                                                .addGap(0, 0, Short.MAX_VALUE))))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jCheckBoxDisegnaEtichetteArchi,
                                                                javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                                .addComponent(jLabel1)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                                .addComponent(jSpinnerScalaFermate, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                        78, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                                .addComponent(jLabelGiornoInizio)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(datePickerData, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                        150, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                                .addComponent(jLabelDurata)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jTextOraInizio, javax.swing.GroupLayout.PREFERRED_SIZE, 50,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jTextDurata, javax.swing.GroupLayout.PREFERRED_SIZE, 50,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE))))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(openGanttViewerCB)
                                                        .addComponent(forceModelToPlannedCB))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(apriSchemaLineaJB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(oraNormaleRB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelBufferS1)
                                        .addComponent(oraNormaleAddTimeRateJT, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(72, 72, 72)
                                .addComponent(oraPuntaRB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(oraPuntaAddTimeRateJT, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelBufferS2))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(forceModelToPlannedCB)
                                .addGap(47, 47, 47)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jSpinnerScalaFermate, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel1))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                        .addComponent(jLabelGiornoInizio, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(datePickerData, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelDurata)
                                        .addComponent(jTextDurata, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jTextOraInizio, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(57, 57, 57)
                                .addComponent(jCheckBoxDisegnaEtichetteArchi)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jCheckBoxMostraTitolo)
                                        .addComponent(jRadioButtonAutomaticTitle))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
                                        .addComponent(jRadioButtonCustomTitle))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(openGanttViewerCB)
                                .addGap(5, 5, 5)
                                .addComponent(calcolaJB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(stampaJB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(salvaJB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(caricaJB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonElencoLocalitaNodo)
                                .addContainerGap())
        );

        // Preferred width 500 with zero height. The content layout lets the panel grow into all
        // the space left of the control column.
        panelSchemaLinee.setPreferredSize(new java.awt.Dimension(500, 0));

        javax.swing.GroupLayout panelSchemaLineeLayout = new javax.swing.GroupLayout(panelSchemaLinee);
        panelSchemaLinee.setLayout(panelSchemaLineeLayout);
        panelSchemaLineeLayout.setHorizontalGroup(
                panelSchemaLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 356, Short.MAX_VALUE)
        );
        panelSchemaLineeLayout.setVerticalGroup(
                panelSchemaLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The diagram panel on the left takes all extra width, while the control panel on the
        // right stays at its preferred width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(panelSchemaLinee, javax.swing.GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE)
                                .addGap(0, 0, 0)
                                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(panelSchemaLinee, javax.swing.GroupLayout.DEFAULT_SIZE, 839, Short.MAX_VALUE)
                        .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a schematic through the panel, starting from the last saved location. Only when a file
     * was actually chosen are the per-edge maps, calculator and groupings dropped, so the previous
     * schematic's results can no longer be saved. A cancelled dialog keeps the old state. The
     * chosen file itself is stored under Directory for later file choosers.
     */
    private void apriSchemaLineaJBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_apriSchemaLineaJBActionPerformed
        File f = null;
        if (trenoBase.getValoriSalvati("UIC406").get("Directory") != null) {
            f = (File) trenoBase.getValoriSalvati("UIC406").get("Directory");
        }
        this.fileSchemaLinee = panelSchemaLinee.apriFileSchemaLinee(f);
        if (fileSchemaLinee != null) {
            mapOccTimeRate = null;
            mapCapCons = null;
            mapContaTreni = null;
            this.uic406 = null;
            this.raggruppamenti = null;
            trenoBase.getValoriSalvati("UIC406").put("Directory", fileSchemaLinee);
        }
    }//GEN-LAST:event_apriSchemaLineaJBActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Rebuilds the groupings from the panel's current edge sets, one per set, in the panel's order
     * inside a LinkedHashSet. An empty result means the diagram has no edge groups; this is
     * reported and returned as false, so callers stop before creating a calculator.
     */
    private boolean creaRaggruppamenti() {
        this.raggruppamenti = new LinkedHashSet<>();
        for (Set<DatiArco> s : panelSchemaLinee.getRaggruppamentiArco()) {
            Raggruppamento r = new Raggruppamento(s, this.interfacciaOrario);
            raggruppamenti.add(r);
        }
        if (this.raggruppamenti.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("UIC406.missingInfraFile"),
                    testi.getString("UIC406.Error"), 2);
            return false;
        }
        return true;
    }

    /**
     * Validates the inputs, prepares shared state and then obtains the Trilogy service before
     * calculating. If the service is not running, a TrilogyManagementFrame is shown and this
     * window disabled; that frame, given this window as callback, leads to useTrilogy or
     * abortUsingTrilogy, and both re-enable the window. If it is running, run is called and the
     * computation goes on at once; a TrilogyException there is printed, shown and ends the
     * attempt.
     */
    private void calcolaJBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_calcolaJBActionPerformed
        // Both fields must be non-empty whole numbers. For example start 7 with duration 3 passes,
        // while 7.5 fails parseInt and shows the same missing-timespan message.
        if (jTextOraInizio.getText().isEmpty() || jTextDurata.getText().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("UIC406.missingTimespan"),
                    testi.getString("UIC406.Error"), 2);
            return;
        }

        // Controllo correttezza tempo
        try {
            Integer.parseInt(jTextOraInizio.getText());
            Integer.parseInt(jTextDurata.getText());
        } catch (NumberFormatException nfe) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("UIC406.missingTimespan"),
                    testi.getString("UIC406.Error"), 2);
            return;
        }

        // Ok, avvio calcolo
        this.mapOccTimeRate = new HashMap<>();
        this.mapCapCons = new HashMap<>();
        this.mapContaTreni = new HashMap<>();

        // Creo i raggruppamenti
        if (!creaRaggruppamenti()) {
            return;
        }

        // The rate comes from the field of the selected regime. A non-numeric text there makes
        // parseDouble throw NumberFormatException, which this method does not catch.
        if (oraNormaleRB.isSelected()) {
            this.additionalTimeRate = Double.parseDouble(this.oraNormaleAddTimeRateJT.getText());
        } else {
            this.additionalTimeRate = Double.parseDouble(this.oraPuntaAddTimeRateJT.getText());
        }

        // Controllo che la data sia compresa tra quelle valide
        try {
            // The scenario converts the picked date and the two hour texts into an interval. An
            // IllegalArgumentException clears timeInterval and is reported with the invalid-day
            // message.
            timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerData.getDate(),
                    jTextOraInizio.getText(),
                    jTextDurata.getText());
        } catch (IllegalArgumentException ex) {
            timeInterval = null;
            TrenoOptionPane.showMessageDialog(this, testi.getString("UIC406.giornataNonValida"), "",
                    2);
            return;
        }

        // Controllo se la durata è maggiore di 24 ore
        if (timeInterval.getSecondiDurata() > UIC406.SEC_IN_DAY) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("UIC406.durataMaggioreDi24h"), "",
                    2);
            return;
        }

        // Collects the IDs of every edge drawn on the diagram, across all groups, for the new
        // calculator.
        HashSet<Integer> archiDisegnatiSulGrafico = new LinkedHashSet<>();
        for (Set<DatiArco> s : panelSchemaLinee.getRaggruppamentiArco()) {
            archiDisegnatiSulGrafico
                    .addAll(FluentIterable.from(s).transform(DatiArco::getID).toSet());
        }

        // The previous calculator's compression viewer is closed before that calculator is
        // replaced.
        if (uic406 != null) {
            uic406.closeCompressionViewer();
        }

        uic406 = new CalcolatoreUIC406(trenoBase, interfacciaOrario, this.tipoCodice,
                archiDisegnatiSulGrafico, testi, this.openGanttViewerCB.isSelected());
        jDialogCaricamento = new JDialogCaricamento(this, true,
                testi.getString("UIC406.calcolando"), "");

        if (!TrilogyManager.isRunning()) {
            TrilogyManagementFrame man = new TrilogyManagementFrame(trenoBase, this);
            man.setVisible(true);
            this.setEnabled(false);
        } else {
            try {
                TrilogyManager.run(trenoBase);
            } catch (TrilogyException tex) {
                tex.printStackTrace(System.out);
                TrenoOptionPane.showMessageDialog(this, tex.getMessage(),
                        testi.getString("UIC406.Error"), 2);
                return;
            }
            useTrilogy();
        }
    }//GEN-LAST:event_calcolaJBActionPerformed

    /**
     * Called back when Trilogy management is cancelled. It only re-enables the window; the
     * prepared calculator and the empty maps stay unused.
     */
    @Override
    public void abortUsingTrilogy() {
        this.setEnabled(true);
    }

    /**
     * Called back once Trilogy is available, either directly from calcolaJBActionPerformed or from
     * the management frame. It relies on raggruppamenti, additionalTimeRate and timeInterval
     * stored by that method. The regime and planned-timetable flags are read from the controls at
     * this moment, and the results are then drawn.
     */
    @Override
    public void useTrilogy() {
        this.setEnabled(true);
        uic406.caricaDatiECalcola(raggruppamenti, additionalTimeRate, oraPuntaRB.isSelected(),
                forceModelToPlannedCB.isSelected(), timeInterval, jDialogCaricamento);
        elaboraDatiCaricati();
    }

        /**
         * The pattern keeps at most one decimal digit and drops a trailing zero; for example 45.67
         * becomes 45.7 and 80.0 becomes 80.
         */
        private static NumberFormat doubleFormatter = new DecimalFormat("#.#");

        /**
         * Builds the edge label "trains / occupancy% / consumption%". Example: 12 trains with an
         * occupancy rate of 0.456 and a consumption of 0.8 give "12 / 45.6% / 80%". Unfeasible
         * results show only the train count followed by "*!*".
         */
        private static String formatLabel(LineSectionResults lsr)
        {
            if (lsr.isUnfeasible())
            {
                return lsr.getTrainsCount() + " / *!*";
            }
            return lsr.getTrainsCount() + " / "
                + doubleFormatter.format(lsr.getOccupancyTimeRate() * 100)
                + "% / " + doubleFormatter.format(lsr.getCapacityConsumption() * 100) + "%";
        }

    /**
     * Turns the calculator's compression results into diagram styling and stored values. A first
     * pass finds the largest capacity consumption over all sections and directions. A second pass
     * sets each section's thickness, colour and labels and records the per-edge results. It then
     * rebuilds the legend and title, redraws, and writes the capacity file into the program base
     * directory. Nothing happens when the calculator holds no results.
     */
    private void elaboraDatiCaricati()
    {
        if (uic406.getRisultatiCompressione() == null)
            return;

        if (openGanttViewerCB.isSelected()) {
            uic406.issueCompressionViewer();
        }

        // The starting maximum of 0.1 keeps the thickness divisor at 0.1 or more. spessoreMax is
        // the thickness given to the section with the largest consumption.
        double capacitaMax = 0.1;
        double spessoreMax = 12;

        // Computo valori di riferimento
        for (RisultatiCompressioneTratta ris : uic406.getRisultatiCompressione())
        {
            // This maximum includes unfeasible results, unlike the per-section value below.
            // getAsDouble needs at least one direction of each section to be non-null.
            capacitaMax = Math.max(capacitaMax,
                Arrays.asList(ris.getResultsDritti(), ris.getResultsInversi()).stream()
                    .filter(Objects::nonNull)
                    .mapToDouble(lsr -> lsr.getCapacityConsumption())
                    .max().getAsDouble());
        }

        // Disegno valori sullo schema
        for (RisultatiCompressioneTratta ris : uic406.getRisultatiCompressione())
        {
            // Only the first edge of each direction is styled and labelled on the diagram; the
            // other edges of the section receive values only in the maps.
            IDatiArco refArcoDritto = ris.getTratta().getArchiDritti().iterator().next();
            IDatiArco refArcoInverso = ris.getTratta().getArchiInversi() != null
                ? ris.getTratta().getArchiInversi().iterator().next() : null;

            // The per-section value is the larger feasible consumption of the two directions. If
            // no direction is feasible it becomes Double.MIN_VALUE, the smallest positive double,
            // so the thickness is almost zero and the hue is that of about 0 percent.
            double capacitaMaxDueDir = Arrays.asList(ris.getResultsDritti(), ris.getResultsInversi()).stream()
                    .filter(Objects::nonNull)
                    // Remove unfeasible
                    .filter(lsr -> !lsr.isUnfeasible())
                    // Get capacity consumption
                    .mapToDouble(lsr -> lsr.getCapacityConsumption())
                    .max().orElse(Double.MIN_VALUE);

            // The forward results are used without a null check here. The reverse count is added
            // only when reverse results exist.
            int nTotTreniDueDir = ris.getResultsDritti().getTrainsCount()
                + (Objects.nonNull(ris.getResultsInversi()) ? ris.getResultsInversi().getTrainsCount() : 0);

            // Reverse results are recorded only when both the results and the reverse edge set
            // exist.
            registraRisultati(ris.getTratta().getArchiDritti(), ris.getResultsDritti());
            if (Objects.nonNull(ris.getResultsInversi()) && ris.getTratta().getArchiInversi() != null) {
                registraRisultati(ris.getTratta().getArchiInversi(), ris.getResultsInversi());
            }

            Color c = Color.BLACK;

            // Thickness scales linearly. With capacitaMax 0.8 and a section at 0.4, the edge gets
            // 0.4 / 0.8 * 12 = 6. Sections with no trains in either direction get a fixed 3 and
            // stay black.
            if (nTotTreniDueDir > 0)
            {
                panelSchemaLinee.setSpessoreArco(refArcoDritto,
                    capacitaMaxDueDir * 1.0 / capacitaMax * spessoreMax);

                // The colour takes the section value as a percentage, for example 0.4 becomes 40
                // for gradazioneRossi.
                c = gradazioneRossi((float)capacitaMaxDueDir * 100f);
            }
            else
            {
                panelSchemaLinee.setSpessoreArco(refArcoDritto, 3);
            }

            panelSchemaLinee.setColoreArco(refArcoDritto, c);

            // The forward label uses the red label colour when unfeasible. The boolean passed is
            // true for sections that are not double track.
            if (ris.getResultsDritti().isUnfeasible())
            {
                panelSchemaLinee.setEtichettaArco(refArcoDritto,
                    !(ris.getTratta().isDoppioBinario()),
                    formatLabel(ris.getResultsDritti()), COLORE_LABEL_UNFCOMPR);
            }
            else
            {
                panelSchemaLinee.setEtichettaArco(refArcoDritto,
                    !(ris.getTratta().isDoppioBinario()),
                    formatLabel(ris.getResultsDritti()));
            }

            // The reverse label goes on the reverse reference edge with false always passed.
            // refArcoInverso is null when the section has no reverse edge set.
            if (Objects.nonNull(ris.getResultsInversi()))
            {
                if (ris.getResultsInversi().isUnfeasible())
                {
                    panelSchemaLinee.setEtichettaArco(refArcoInverso, false,
                        formatLabel(ris.getResultsInversi()), COLORE_LABEL_UNFCOMPR);
                }
                else
                {
                    panelSchemaLinee.setEtichettaArco(refArcoInverso, false,
                        formatLabel(ris.getResultsInversi()));
                }

            }
        }

        // Coloro valori sulla leggenda
        panelSchemaLinee.mostraLegenda = true;
        // The title flag follows the checkbox, and aggiornaTitoloGrafico below sets the text.
        panelSchemaLinee.mostraTitolo = jCheckBoxMostraTitolo.isSelected();
        // The legend is cleared and rebuilt on each draw with fixed colour entries and fixed
        // thickness samples of 10, 5 and 1. None of them depends on capacitaMax or the computed
        // values.
        panelSchemaLinee.svuotaLegenda();
        aggiornaTitoloGrafico();

        panelSchemaLinee.inserisciTitoloVociColoreLegenda(testi.getString("UIC406.capacitaUtilizzata"),
                new Font("Tahoma", Font.BOLD, 11));

        panelSchemaLinee.aggiungiVoceColore(testi.getString("UIC406.nonDisponibile"),
                new Font("Tahoma", Font.PLAIN, 12), Color.BLACK);
        panelSchemaLinee.aggiungiVoceColore(testi.getString("UIC406.scarsa"),
                new Font("Tahoma", Font.PLAIN, 12), Color.RED);
        panelSchemaLinee.aggiungiVoceColore(testi.getString("UIC406.media"), new Font("Tahoma", Font.PLAIN, 12),
                Color.ORANGE);
        panelSchemaLinee.aggiungiVoceColore(testi.getString("UIC406.alta"), new Font("Tahoma", Font.PLAIN, 12),
                Color.GREEN);

        panelSchemaLinee.inserisciTitoloVociSpessoreLegenda(testi.getString("UIC406.capacitaMassima"),
                new Font("Tahoma", Font.BOLD, 11));
        panelSchemaLinee.aggiungiVoceSpessore(testi.getString("UIC406.massima"),
                new Font("Tahoma", Font.PLAIN, 12), 10);
        panelSchemaLinee.aggiungiVoceSpessore(testi.getString("UIC406.media"),
                new Font("Tahoma", Font.PLAIN, 12), 5);
        panelSchemaLinee.aggiungiVoceSpessore(testi.getString("UIC406.bassa"),
                new Font("Tahoma", Font.PLAIN, 12), 1);

        // Reapplies the spinner scale before rebuilding the back buffer, so the redraw uses the
        // current value.
        panelSchemaLinee.setScalaFermate((Integer) this.jSpinnerScalaFermate.getValue());
        panelSchemaLinee.ridisegnaBackBuffer();
        panelSchemaLinee.repaint();
        panelSchemaLinee.requestFocusInWindow();

        // The schematic name without a trailing .sl (for example rete.sl gives rete) names the
        // capacity file written after every draw to the fixed file UIC405Cap.uiccap under
        // TrenoMain.baseDir. A write failure shows the error dialog from writeUicCapFile.
        String name = this.fileSchemaLinee.getName();
        if (name.endsWith(".sl")) {
            name = name.substring(0, name.length() - 3);
        }

        writeUicCapFile(new File(TrenoMain.baseDir + "UIC405Cap.uiccap"), name);
    }

    /**
     * Enables only the rate field of the selected regime, so that the field the user can edit is
     * the one read at compute time and shown in the automatic title.
     */
    private void oraNormaleRBItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_oraNormaleRBItemStateChanged

        if (oraNormaleRB.isSelected()) {
            oraNormaleAddTimeRateJT.setEnabled(true);
            oraPuntaAddTimeRateJT.setEnabled(false);
        } else {
            oraNormaleAddTimeRateJT.setEnabled(false);
            oraPuntaAddTimeRateJT.setEnabled(true);
        }
    }//GEN-LAST:event_oraNormaleRBItemStateChanged

    /**
     * Exports a tab-separated list of node locations for the active trains. A location counts as a
     * node when a train starts or ends there, or when it is classified as branching; that
     * classification is made once per location and cached in localitaDiramazione. The file has a
     * header of code-type descriptions, then one row per node in discovery order with the
     * location's description in each code type.
     */
    private void jButtonElencoLocalitaNodoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonElencoLocalitaNodoActionPerformed
        JFileChooser jfc = new javax.swing.JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("UIC406.apri"));
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("txt");
        jfc.setFileFilter(filter);
        if (trenoBase.getValoriSalvati("UIC406").get("Directory") != null) {
            jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("UIC406").get("Directory"));
        }

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati("UIC406").get("Directory"));

            Map<Integer, Boolean> localitaDiramazione = new HashMap<>();
            Set<Integer> stazioniNodo = new LinkedHashSet<>();
            for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
                // A train counts only when it is active and the collection returned for it is
                // active in getRotabili().
                boolean attivo = interfacciaOrario.getTreni().isTrenoAttivo(idTreno) && interfacciaOrario.getRotabili()
                        .isCollezioneAttiva(interfacciaOrario.getTreni().getCollezioneTreno(idTreno));
                if (attivo) {
                    LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                    for (DatiPercorsoLocalita dfpl : percorso) {
                        // Locations already classified as nodes are skipped.
                        if (!stazioniNodo.contains(dfpl.idLocalita)) {
                            Boolean diramazione = localitaDiramazione.get(dfpl.idLocalita);

                            // Classification: a location that is neither isStazione nor isBivio is
                            // not branching. Such a location with no edge map is not branching
                            // either. With exactly four edge entries it is branching only when
                            // those edges have more than one type, and with any other count it is
                            // branching. For example, four entries all of one type give false,
                            // while three entries give true.
                            if (diramazione == null) {
                                IDatiTipoDiLocalita dtdl = interfacciaOrario.getInfrastruttura()
                                        .getTipoLocalita(dfpl.idLocalita);
                                if (!dtdl.isStazione() && !dtdl.isBivio()) {
                                    diramazione = false;
                                } else {
                                    Map<Integer, DatiArcoLocalita> mdal = interfacciaOrario.getInfrastruttura()
                                            .getDatiArcoLocalitaIndet(dfpl.idLocalita);
                                    if (mdal == null) {
                                        diramazione = false;
                                    } else if (mdal.size() == 4) { // 2 binari a/r
                                        // Controllo il tipo degli archi
                                        Set<IDatiTipoDiArco> setTipi = new LinkedHashSet<>();
                                        for (DatiArcoLocalita dal : mdal.values()) {
                                            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi()
                                                    .get(dal.idArco);
                                            setTipi.add(da.getTipo());
                                        }
                                        diramazione = setTipi.size() > 1;
                                    } else {
                                        diramazione = true;
                                    }
                                }

                                localitaDiramazione.put(dfpl.idLocalita, diramazione);
                            }

                            if (diramazione) {
                                stazioniNodo.add(dfpl.idLocalita);
                            }
                        }
                    }
                    // The first and last locations of every active route are always added,
                    // whatever their classification.
                    stazioniNodo.add(percorso.getFirst().idLocalita);
                    stazioniNodo.add(percorso.getLast().idLocalita);
                }
            }

            try {
                String f = jfc.getSelectedFile().getAbsolutePath();
                // The .txt suffix is appended when missing.
                if (!f.endsWith(".txt")) {
                    f = f + ".txt";
                }

                PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
                List<IDatiTipoCodice> tipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();

                StringJoiner sjHeader = new StringJoiner("\t");

                // The header and every row put the selected code type first, then the others in
                // list order, skipping the selected one by equals, so the columns line up.
                sjHeader.add(this.tipoCodice.getDescrizione());
                for (IDatiTipoCodice tc : tipiCodice) {
                    if (!tc.equals(this.tipoCodice)) {
                        sjHeader.add(tc.getDescrizione());
                    }
                }
                ps.println(sjHeader.toString());

                for (int idLoc : stazioniNodo) {
                    DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
                    StringJoiner sjRecord = new StringJoiner("\t");
                    sjRecord.add(dl.getDescrizione(this.tipoCodice));
                    for (IDatiTipoCodice tipoCodice : tipiCodice) {
                        if (!tipoCodice.equals(this.tipoCodice)) {
                            sjRecord.add(dl.getDescrizione(tipoCodice));
                        }
                    }
                    ps.println(sjRecord.toString());
                }
                ps.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }//GEN-LAST:event_jButtonElencoLocalitaNodoActionPerformed

    /**
     * Keeps tipoCodice and the panel's code type equal to the combo selection. tipoCodice names
     * edges and locations in the exported and capacity files.
     */
    private void jComboBoxTipiCodiceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceActionPerformed
        this.tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
        panelSchemaLinee.setTipoCodice(this.tipoCodice);
    }//GEN-LAST:event_jComboBoxTipiCodiceActionPerformed

    private void stampaJBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stampaJBActionPerformed
        print();
    }//GEN-LAST:event_stampaJBActionPerformed

    /**
     * Applies the scale to the panel and rebuilds the back buffer before repaint, so the new scale
     * becomes visible.
     */
    private void jSpinnerScalaFermateStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSpinnerScalaFermateStateChanged
        panelSchemaLinee.setScalaFermate((Integer) this.jSpinnerScalaFermate.getValue());
        panelSchemaLinee.ridisegnaBackBuffer();
        panelSchemaLinee.repaint();
    }//GEN-LAST:event_jSpinnerScalaFermateStateChanged

    /**
     * The panel flag follows the checkbox; the back buffer must be rebuilt for labels to appear or
     * vanish.
     */
    private void jCheckBoxDisegnaEtichetteArchiActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDisegnaEtichetteArchiActionPerformed
        panelSchemaLinee.mostraEtichetteAggiuntiveArchiELocalita = jCheckBoxDisegnaEtichetteArchi.isSelected();
        panelSchemaLinee.ridisegnaBackBuffer();
        panelSchemaLinee.repaint();
    }//GEN-LAST:event_jCheckBoxDisegnaEtichetteArchiActionPerformed

    /**
     * Saves the current results in the format picked by the dialog's filter: the calculator's XML
     * results or the semicolon capacity file. It requires an opened schematic and non-empty
     * results; a success message follows only when the writer returns true.
     */
    private void salvaJBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_salvaJBActionPerformed
        if (this.fileSchemaLinee == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("UIC406.ErrorLoadSchematicFileFirst"),
                    testi.getString("UIC406.Error"), 2);
            return;
        }
        if (this.mapCapCons == null || this.mapCapCons.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("UIC406.ErrorCalculateResultsFirst"),
                    testi.getString("UIC406.Error"), 2);
            return;
        }

        JFileChooser jfc = new JFileChooser();
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setAcceptAllFileFilterUsed(false);
        LinkedHashMap<String, String> fileFilterMap = new LinkedHashMap<>();
        fileFilterMap.put("UIC406 results file (.uic406res)", resExt);
        fileFilterMap.put("UIC406 capacity map file (.uic406cap)", capExt);
        for (String desc : fileFilterMap.keySet()) {
            jfc.addChoosableFileFilter(new FileNameExtensionFilter(desc, fileFilterMap.get(desc)));
        }
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("UIC406");
        if (valoriSalvati.containsKey("Directory")) {
            try { jfc.setCurrentDirectory((File) valoriSalvati.get("Directory")); } catch (Exception ignoredEx) { }
        }

        if (jfc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        String outFilePath = jfc.getSelectedFile().getAbsolutePath();
        // The filter's description maps back to its extension, which is appended when missing. For
        // example, the name out with the capacity filter becomes out.uic406cap.
        String selectedExtension = fileFilterMap.get(jfc.getFileFilter().getDescription());
        if (!outFilePath.endsWith(selectedExtension)) {
            outFilePath = outFilePath + selectedExtension;
        }
        File outFile = new File(outFilePath);
        // An existing file is overwritten only when the confirm dialog returns 11; any other
        // answer ends the save.
        if (outFile.exists()) {
            if (TrenoOptionPane.showConfirmDialog(this, testi.getString("UIC406.ConfirmOverwriteFile"),
                    testi.getString("UIC406.Confirm"), 7) != 11) return;
        }
        // The parent directory is remembered for the next dialogs, and any failure doing so is
        // ignored.
        try { valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile()); } catch (Exception ignoredEx) { }

        String name = outFile.getName();
        // The name without its extension, for example out for out.uic406cap, becomes the info;name
        // value of a capacity file.
        name = name.substring(0, name.length() - selectedExtension.length());
        if(selectedExtension.equals(capExt)) {
            if (writeUicCapFile(outFile, name))
                TrenoOptionPane.showMessageDialog(this,
                    testi.getString("UIC406.FileSuccessfullyWritten"),
                    (testi.getString("UIC406.Done")),
                    3);
        } else {
            if (writeUicResFile(outFile)) {
                TrenoOptionPane.showMessageDialog(this,
                    testi.getString("UIC406.FileSuccessfullyWritten"),
                    (testi.getString("UIC406.Done")),
                    3);
            }
        }
    }//GEN-LAST:event_salvaJBActionPerformed

    /**
     * Loads saved XML results instead of computing them. It needs edge groups on the diagram, then
     * rebuilds the groupings and a new calculator as the compute path does. It fills the
     * calculator from the file, copies the stored day, hours, regime and rate back into the
     * controls, and draws through elaboraDatiCaricati. No Trilogy step is involved.
     */
    private void caricaJBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_caricaJBActionPerformed
        if (panelSchemaLinee.getRaggruppamentiArco().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("UIC406.missingInfraFile"),
                    testi.getString("UIC406.Error"), 2);
            return;
        }

        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("UIC406.apri"));
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter(resExt);
        jfc.setFileFilter(filter);
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("UIC406");
        if (valoriSalvati.containsKey("Directory")) {
            try { jfc.setCurrentDirectory((File) valoriSalvati.get("Directory")); } catch (Exception ignoredEx) { }
        }

        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            // Mantengo in memoria la directory selezionata
            try {
                valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
            } catch (Exception ignoredEx) {
            }
            // Calcolo gli archi del grafico corrente
            HashSet<Integer> archiDisegnatiSulGrafico = new LinkedHashSet<>();
            for (Set<DatiArco> s : panelSchemaLinee.getRaggruppamentiArco()) {
                archiDisegnatiSulGrafico.addAll(s.stream().map(a -> a.getID()).collect(Collectors.toSet()));
            }

            // Creo i raggruppamenti
            if (!creaRaggruppamenti()) {
                return;
            }

            if (uic406 != null) {
                uic406.closeCompressionViewer();
            }

            uic406 = new CalcolatoreUIC406(trenoBase, interfacciaOrario, this.tipoCodice,
                    archiDisegnatiSulGrafico, testi, this.openGanttViewerCB.isSelected());
            this.mapOccTimeRate = new HashMap<>();
            this.mapCapCons = new HashMap<>();
            this.mapContaTreni = new HashMap<>();

            // Parse messages go to a fresh ParserLog created only for this call.
            uic406.caricaRisultatiXML(raggruppamenti, jfc.getSelectedFile().getPath(), new ParserLog());

            // A loaded day that the picker rejects is logged at SEVERE, and loading continues.
            try {
                datePickerData.setDate(uic406.getTimeInterval().getDataInizio());
            } catch (PropertyVetoException ex) {
                Logger.getLogger(UIC406.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Seconds become whole hours by integer division. For example, a start of 27000
            // seconds shows 7 and a duration of 9000 seconds shows 2, so fractions of an hour are
            // lost in the fields.
            jTextOraInizio.setText(String.valueOf(uic406.getTimeInterval().getTempoInizio() / 3600));
            jTextDurata.setText(String.valueOf(uic406.getTimeInterval().getSecondiDurata() / 3600));

            // The stored regime selects its radio button and receives the stored rate; the other
            // regime's field keeps its text.
            if (uic406.isPeakHour()) {
                oraPuntaRB.setSelected(true);
                oraPuntaAddTimeRateJT.setText(Double.toString(uic406.getUic406Configuration().getAdditionalTimeRate()));
            } else {
                oraNormaleRB.setSelected(true);
                oraNormaleAddTimeRateJT.setText(Double.toString(uic406.getUic406Configuration().getAdditionalTimeRate()));
            }

            // Elaboro dati caricati
            elaboraDatiCaricati();
        }
    }//GEN-LAST:event_caricaJBActionPerformed

    /**
     * The radio buttons follow the show-title checkbox. The text area is enabled only when a title
     * is shown and the custom title is chosen.
     */
    private void aggiornaEnablingElementiTitolo() {
        jRadioButtonAutomaticTitle.setEnabled(jCheckBoxMostraTitolo.isSelected());
        jRadioButtonCustomTitle.setEnabled(jCheckBoxMostraTitolo.isSelected());
        jTextAreaTitolo.setEnabled(jCheckBoxMostraTitolo.isSelected() && jRadioButtonCustomTitle.isSelected());
    }

    private void jCheckBoxMostraTitoloActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMostraTitoloActionPerformed
        aggiornaEnablingElementiTitolo();
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_jCheckBoxMostraTitoloActionPerformed

    private void jRadioButtonCustomTitleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonCustomTitleActionPerformed
        aggiornaEnablingElementiTitolo();
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_jRadioButtonCustomTitleActionPerformed

    private void jRadioButtonAutomaticTitleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonAutomaticTitleActionPerformed
        aggiornaEnablingElementiTitolo();
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_jRadioButtonAutomaticTitleActionPerformed

    /**
     * Every edit of a value that appears in the automatic title refreshes the title at once; the
     * handlers below do the same for their fields.
     */
    private void jTextAreaTitoloKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaTitoloKeyReleased
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_jTextAreaTitoloKeyReleased

    private void oraNormaleRBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_oraNormaleRBActionPerformed
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_oraNormaleRBActionPerformed

    private void oraNormaleAddTimeRateJTKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_oraNormaleAddTimeRateJTKeyReleased
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_oraNormaleAddTimeRateJTKeyReleased

    private void oraPuntaRBKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_oraPuntaRBKeyReleased
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_oraPuntaRBKeyReleased

    private void oraPuntaAddTimeRateJTKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_oraPuntaAddTimeRateJTKeyReleased
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_oraPuntaAddTimeRateJTKeyReleased

    private void datePickerDataActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_datePickerDataActionPerformed
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_datePickerDataActionPerformed

    private void jTextOraInizioKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextOraInizioKeyReleased
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_jTextOraInizioKeyReleased

    private void jTextDurataKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextDurataKeyReleased
        aggiornaTitoloGrafico();
    }//GEN-LAST:event_jTextDurataKeyReleased

    /**
     * Opens or closes the current calculator's viewer to match the checkbox, only when a
     * calculator exists and the viewer state differs. Later calculators receive the checkbox value
     * when created.
     */
    private void openGanttViewerCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openGanttViewerCBActionPerformed
        if (Objects.nonNull(uic406)) {
            if (openGanttViewerCB.isSelected()) {
                if (Objects.isNull(uic406.getCompressionViewer())) {
                    uic406.issueCompressionViewer();
                }
            } else {
                if (Objects.nonNull(uic406.getCompressionViewer())) {
                    uic406.closeCompressionViewer();
                }
            }
        }
    }//GEN-LAST:event_openGanttViewerCBActionPerformed

    /**
     * Sets the panel's title from the custom text or from the bundle pattern UIC406.titoloGrafico,
     * then repaints. Unparsable start or duration texts become ? instead of failing, so the title
     * can refresh on every keystroke. Nothing happens while the panel does not exist yet.
     */
    private void aggiornaTitoloGrafico() {
        if (panelSchemaLinee != null) {
            if (jCheckBoxMostraTitolo.isSelected()) {
                panelSchemaLinee.mostraTitolo = true;
                if (jRadioButtonCustomTitle.isSelected()) {
                    panelSchemaLinee.setTitolo(jTextAreaTitolo.getText(), FONT_TITOLO);

                } else {
                    Integer oraInizio = null;
                    Integer durata = null;
                    try {
                        oraInizio = Integer.parseInt(jTextOraInizio.getText());
                    } catch (Exception ex) {

                    }
                    try {
                        durata = Integer.parseInt(jTextDurata.getText());
                    } catch (Exception ex) {

                    }
                    String addTimeRate;
                    if (oraNormaleRB.isSelected()) {
                        addTimeRate = oraNormaleAddTimeRateJT.getText();
                    } else {
                        addTimeRate = oraPuntaAddTimeRateJT.getText();
                    }
                    // Pattern arguments, in order: scenario description, picked day, start hour,
                    // end hour as start plus duration, regime text, and the regime's rate text as
                    // typed. For example, start 7 and duration 3 give 7 and 10; if either is not a
                    // number, the end hour is ?.
                    panelSchemaLinee.setTitolo(MessageFormat.format(testi.getString("UIC406.titoloGrafico"),
                            trenoBase.datiScenario.descrizione,
                            DATE_FORMAT.format(datePickerData.getDate()),
                            oraInizio == null ? "?" : oraInizio,
                            (oraInizio != null && durata != null) ? (oraInizio + durata) : "?",
                            oraNormaleRB.isSelected() ? testi.getString("UIC406.oraNormale") : testi
                            .getString("UIC406.oraPunta"),
                            addTimeRate), FONT_TITOLO);
                }
            } else {
                panelSchemaLinee.mostraTitolo = false;
            }
            panelSchemaLinee.repaint();
        }
    }

    /**
     * Writes a UTF-8 semicolon-separated file. It holds info lines for name, start hour, duration,
     * peak flag, active rate, day in epoch milliseconds and schematic name; one edge line per
     * recorded edge with description, occupancy rate, consumption and train count, such as
     * edge;A;0.45;0.8;12; and one node line per main location of the panel. Any exception shows
     * the write error and returns false.
     */
    private boolean writeUicCapFile(File outFile, String name) {
        try (PrintWriter pw = new PrintWriter(outFile, "UTF-8")) {
            // Outputting to CSV
            pw.println("info;name;" + name);
            pw.println("info;startHour;" + jTextOraInizio.getText());
            pw.println("info;duration;" + jTextDurata.getText());
            pw.println("info;peak;" + oraPuntaRB.isSelected());
            pw.println("info;additionalTimeRate;" + (oraNormaleRB.isSelected() ? oraNormaleAddTimeRateJT.getText() : oraPuntaAddTimeRateJT.getText()));
            pw.println("info;date;" + datePickerData.getDate().getTime());
            String nameSchemaLinee = fileSchemaLinee.getName();
            if (nameSchemaLinee.endsWith(".sl")) {
                nameSchemaLinee = nameSchemaLinee.substring(0, nameSchemaLinee.length() - 3);
            }
            pw.println("info;schematicNetworkFile;" + nameSchemaLinee);
            // Edges come from a HashMap, so their order in the file is not fixed. The three map
            // lookups match because registraRisultati fills all maps for the same keys.
            for (IDatiArco arco : mapCapCons.keySet()) {
                pw.println("edge;" + arco.getDescrizione(tipoCodice)
                        + ";" + mapOccTimeRate.get(arco)
                        + ";" + mapCapCons.get(arco)
                        + ";" + mapContaTreni.get(arco));
            }

            for (int idLoc : panelSchemaLinee.getLocalitaPrincipali()) {
                pw.println("node;" + interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc).getDescrizione(tipoCodice));
            }
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this,
                testi.getString("UIC406.ErrorWritingFile"),
                (testi.getString("UIC406.Error")), 2);
            return false;
        }
        return true;
    }

    /**
     * Delegates writing the XML results to the calculator, returning false when none exists.
     */
    private boolean writeUicResFile(File outFile) {
        if (uic406 == null) return false;
        return uic406.scriviRisultatiXML(outFile.getPath());
    }

    /**
     * Stores the results of one direction for each of its edges in the result maps.
     */
    private void registraRisultati(Iterable<? extends IDatiArco> archi, LineSectionResults lsr) {
        // Values are narrowed to float, and a later call for the same edge replaces the earlier
        // values.
        for (IDatiArco arco : archi) {
            mapOccTimeRate.put(arco, (float) lsr.getOccupancyTimeRate());
            mapCapCons.put(arco, (float) lsr.getCapacityConsumption());
            mapContaTreni.put(arco, lsr.getTrainsCount());
        }
    }

    @Override
    public void print() {
        if (panelSchemaLinee == null)
        {
            return;
        }
        panelSchemaLinee.repaint();
        CustomExportDialog export = new CustomExportDialog(trenoBase.trenoMain, panelSchemaLinee, null,
                panelSchemaLinee.getWidth(), panelSchemaLinee.getHeight());
        export.setVisible(true);
        panelSchemaLinee.requestFocusInWindow();
    }

    @Override
    public void save() {
        return;
    }

    @Override
    public void close() {
        Map<String, Object> valoriSalvatiCrossDb = trenoBase.getValoriSalvatiCrossDatabase("UIC406");
        Map<String, Object> valoriSalvatiCrossScenario = trenoBase.getValoriSalvatiCrossScenario("UIC406");
        Map<String, Object> valoriSalvatiScenarioSpecific = trenoBase.getValoriSalvati("UIC406");
        valoriSalvatiCrossScenario.put("TipiCodice", tipoCodiceComboBoxModel.getSelectedItem().getID());
        SalvataggiFrame.salva(this, valoriSalvatiCrossDb);
        valoriSalvatiCrossDb.put("ScalaHalOth", this.jSpinnerScalaFermate.getValue());
        valoriSalvatiCrossDb.put("OraInizio", this.jTextOraInizio.getText());
        valoriSalvatiCrossDb.put("Durata", this.jTextDurata.getText());
        valoriSalvatiCrossDb.put("ForzaSuPianificato", this.forceModelToPlannedCB.isSelected());
        valoriSalvatiScenarioSpecific.put("Giorno", datePickerData.getDate().getTime());
        valoriSalvatiCrossDb.put("DisegnaEtichetteArchi", this.jCheckBoxDisegnaEtichetteArchi.isSelected());
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

        if (Objects.nonNull(uic406)) {
            uic406.closeCompressionViewer();
        }

        dispose();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton apriSchemaLineaJB;
    private javax.swing.ButtonGroup buttonGroupOraNormalePunta;
    private javax.swing.ButtonGroup buttonGroupTitle;
    private javax.swing.JButton calcolaJB;
    private javax.swing.JButton caricaJB;
    private com.michaelbaranov.microba.calendar.DatePicker datePickerData;
    private javax.swing.JCheckBox forceModelToPlannedCB;
    private javax.swing.JButton jButtonElencoLocalitaNodo;
    private javax.swing.JCheckBox jCheckBoxDisegnaEtichetteArchi;
    private javax.swing.JCheckBox jCheckBoxMostraTitolo;
    private javax.swing.JComboBox<com.cymelia.strutture.IDatiTipoCodice> jComboBoxTipiCodice;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabelBufferS1;
    private javax.swing.JLabel jLabelBufferS2;
    private javax.swing.JLabel jLabelDurata;
    private javax.swing.JLabel jLabelGiornoInizio;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JRadioButton jRadioButtonAutomaticTitle;
    private javax.swing.JRadioButton jRadioButtonCustomTitle;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSpinner jSpinnerScalaFermate;
    private javax.swing.JTextArea jTextAreaTitolo;
    private javax.swing.JTextField jTextDurata;
    private javax.swing.JTextField jTextOraInizio;
    private javax.swing.JCheckBox openGanttViewerCB;
    private javax.swing.JTextField oraNormaleAddTimeRateJT;
    private javax.swing.JRadioButton oraNormaleRB;
    private javax.swing.JTextField oraPuntaAddTimeRateJT;
    private javax.swing.JRadioButton oraPuntaRB;
    private com.cymelia.schemaLinee.PanelSchemaLinee panelSchemaLinee;
    private javax.swing.JButton salvaJB;
    private javax.swing.JButton stampaJB;
    // End of variables declaration//GEN-END:variables

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * Empty, as is the timetable refresh handler above it, so a timetable change does not
     * recompute or redraw the shown results.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Maps a percentage to a hue between green and red at full saturation and brightness, with hue
     * = (100 - min(p, 100)) / 360. For example, 100 or more gives hue 0, pure red; 40 gives
     * 60/360, yellow; 0 gives 100/360, a green hue. All values above 100 give red.
     */
    private Color gradazioneRossi(float percentuale)
    {
        float h = (100f - Math.min(percentuale, 100f) ) / 360f;

        return Color.getHSBColor(h, 1f, 1f);
    }

}
