/*
 * Swing window that collects two sets of performance percentages, normal and maximum, and computes
 * minimum running times for a given set of trains and train groups in one pass. The constructor
 * restores the saved percentages, the checkbox choice and the window state. It also warns how many
 * of the train groups already pass isAllungamentiCalcolati. Each of the three buttons records a
 * CALLBACK_MODE and goes through runTrilogy, which leads to useTrilogy, which builds a
 * MultipleRTCalculator through calcola. trilogyDone and trilogyFailed report the outcome and close
 * the window, and close writes the settings back.
 */
package com.cymelia.micro;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JTextField;

/**
 * The frame is also the callback object for the Trilogy flow. It is passed to
 * TrilogyManagementFrame, to InterfacciaOrarioFactory and to MultipleRTCalculator.calcola. The
 * fields callbackMode, editOrario and mrtc carry state from the button click to the later
 * callbacks.
 */
public class MultipleMicroRTCalculatorFrame extends TrenoFrame implements AcceleratedWindow,
        TimetableRefreshable, TrilogyManagementCallback, TrilogyAwaiter {

    /**
     * Timetable access obtained from InterfacciaOrarioFactory with this frame as owner; close
     * releases it again, so it is not meant to be used after close.
     */
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    /**
     * Localized texts for every label, title and dialog; loaded in the constructor before any
     * listener that reads it can fire.
     */
    private ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;

    /**
     * The constructor uses only the list sizes for the title and iterates trainGroupsList to count
     * groups with computed margins; both lists go unchanged to MultipleRTCalculator.
     */
    private List<IDTreno> trainsList;
    private List<Integer> trainGroupsList;

    /**
     * Normal performance percentages; the five normal spinners write into this object on each
     * change, and close stores it under the key datiPrestazione.
     */
    private DatiPrestazioneMicro datiPrestazione;
    /**
     * Maximum performance percentages, fed by the five Max spinners and saved under
     * datiPrestazioneMax.
     */
    private DatiPrestazioneMicro datiPrestazioneMax;

    /**
     * Which button started the run; set before runTrilogy and read later by useTrilogy and
     * trilogyDone, where REVIEW turns the first flag of the editor calls to false.
     */
    private CALLBACK_MODE callbackMode;
    /**
     * Set by applica: false for the MRT button, true for the TT button; trilogyDone passes it as
     * the second argument of both editor calls.
     */
    private boolean editOrario;

    /**
     * Calculator of the current run. calcola assigns it, applica overwrites it with calcola's
     * result (null after a fatal error), and trilogyDone skips all processing when it is null.
     */
    private MultipleRTCalculator mrtc;

    /**
     * Creates new form MultipleMicroRTCalculatorFrame
     */
    public MultipleMicroRTCalculatorFrame() {
        // Builds only the widgets. trenoBase, testi, the lists and both performance objects stay
        // null, so the spinner listeners, the calculation buttons and close all depend on the
        // fields set by the other constructor.
        initComponents();
    }

    /**
     * Fields, texts and performance objects are set before initComponents. The setValue and
     * setSelected calls after it fire listeners that write into datiPrestazione and
     * datiPrestazioneMax and read testi.
     */
    @SuppressWarnings("unchecked")
    public MultipleMicroRTCalculatorFrame(TrenoBase trenoBase, List<IDTreno> trainsList,
            List<Integer> trainGroupsList, IDatiTipoCodice tipoCodice) {
        this.trenoBase = trenoBase;
        this.trainsList = trainsList;
        this.trainGroupsList = trainGroupsList;
        this.tipoCodice = tipoCodice;
        // The factory is handed this frame; close hands the same frame back to
        // releaseInterfacciaOrario.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        try {
            // A missing bundle, or one whose VersioneProgramma differs from
            // TrenoMain.versioneProgramma, ends the whole JVM with status 0, not just this window.
            testi = ResourceBundle.getBundle("com.cymelia.micro.testi", TrenoMain.lingua);
            if (testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma) == false) {
                System.exit(0);
            }
        } catch (MissingResourceException mre) {
            System.exit(0);
        }

        try {
            // Any exception here falls back to fresh default percentages, so a bad saved entry
            // does not stop the window from opening. That includes a stored value of another type
            // failing the cast, or a null map.
            datiPrestazione = (DatiPrestazioneMicro) trenoBase.getValoriSalvatiCrossScenario(
                    "MultipleTrainGroupMicroRTCalculator").getOrDefault("datiPrestazione",
                    new DatiPrestazioneMicro());
        } catch (Exception ex) {
            datiPrestazione = new DatiPrestazioneMicro();
        }
        try {
            // Same fallback for the maximum set, read from the same cross-scenario map under its
            // own key.
            datiPrestazioneMax = (DatiPrestazioneMicro) trenoBase.getValoriSalvatiCrossScenario(
                    "MultipleTrainGroupMicroRTCalculator").getOrDefault("datiPrestazioneMax",
                    new DatiPrestazioneMicro());
        } catch (Exception ex) {
            datiPrestazioneMax = new DatiPrestazioneMicro();
        }

        // Must follow the creation of the performance objects: the listeners installed here
        // dereference them as soon as the spinner values are set below.
        initComponents();

        // Restores the window state saved by SalvataggiFrame.salva in close, from the
        // cross-database store. The performance values instead come from the cross-scenario store.
        SalvataggiFrame.carica(this,
                trenoBase.getValoriSalvatiCrossDatabase("MultipleTrainGroupMicroRTCalculator"));

        // Each saved value is capped before it reaches the spinner: at 100 for most fields, and at
        // 70 for frenatura even though that spinner's model allows up to 100. For example, a saved
        // frenatura of 85 shows as 70. The spinner listener copies a value into the performance
        // object only when it differs from the model's current value.
        jSpinnerAccelerazione.setValue(Math.min(datiPrestazione.getAccelerazione(), 100.));
        jSpinnerAderenza.setValue(Math.min(datiPrestazione.getAderenza(), 100.));
        jSpinnerFrenatura.setValue(Math.min(datiPrestazione.getFrenatura(), 70.));
        jSpinnerRegime.setValue(Math.min(datiPrestazione.getRegime(), 100.));
        jSpinnerVMaxConvoglio.setValue(Math.min(datiPrestazione.getVMaxConvoglio(), 100.));
        jSpinnerAccelerazioneMax.setValue(Math.min(datiPrestazioneMax.getAccelerazione(), 100.));
        jSpinnerAderenzaMax.setValue(Math.min(datiPrestazioneMax.getAderenza(), 100.));
        jSpinnerFrenaturaMax.setValue(Math.min(datiPrestazioneMax.getFrenatura(), 70.));
        jSpinnerRegimeMax.setValue(Math.min(datiPrestazioneMax.getRegime(), 100.));
        jSpinnerVMaxConvoglioMax.setValue(Math.min(datiPrestazioneMax.getVMaxConvoglio(), 100.));
        // The saved value is cast to boolean, with false when the key is absent. initComponents
        // preset the box to true, so a false here changes the state and fires the item listener.
        jCheckBoxUseTrainGroupData.setSelected((boolean) trenoBase.getValoriSalvatiCrossScenario(
                "MultipleTrainGroupMicroRTCalculator").getOrDefault("useTrainGroupPerformanceData",
                false));

        // The title pattern receives the number of trains and the number of train groups, in that
        // order, as format arguments.
        setTitle(MessageFormat.format(testi.getString("MultipleTrainGroupMicroRTCalculator.title"),
                trainsList.size(), trainGroupsList.size()));
        jLabelPerformanceData.setText(testi
                .getString("MultipleTrainGroupMicroRTCalculator.performanceData"));
        jCheckBoxUseTrainGroupData.setText(testi
                .getString("MultipleTrainGroupMicroRTCalculator.useTrainGroupsPerformanceData"));
        // Called directly with null because setSelected above fires the item listener only when
        // the state changes. This way the explanatory label matches the checkbox whether or not it
        // changed.
        jCheckBoxUseTrainGroupDataItemStateChanged(null);
        jLabelAccelerazione.setText(testi.getString("PercentualiPrestazione.accelerazione"));
        jLabelRegime.setText(testi.getString("PercentualiPrestazione.regime"));
        jLabelVMaxConvoglio.setText(testi.getString("PercentualiPrestazione.vMaxConvoglio"));
        jLabelFrenatura.setText(testi.getString("PercentualiPrestazione.frenatura"));
        jLabelAderenza.setText(testi.getString("PercentualiPrestazione.aderenza"));
        jLabelPrestazioni.setText(testi
                .getString("MultipleTrainGroupMicroRTCalculator.prestazioni"));
        jLabelPrestazioniNormali.setText(testi
                .getString("MultipleTrainGroupMicroRTCalculator.prestazioniNormali"));
        jLabelPrestazioniMax.setText(testi
                .getString("MultipleTrainGroupMicroRTCalculator.prestazioniMax"));
        jButtonCalculateAndApplyMRT.setText(testi
                .getString("MultipleTrainGroupMicroRTCalculator.calculateApplyMRT"));
        jButtonCalculateAndApplyTT.setText(testi
                .getString("MultipleTrainGroupMicroRTCalculator.calculateApplyTT"));
        jButtonCalculateAndReview.setText(testi
                .getString("MultipleTrainGroupMicroRTCalculator.calculateReview"));
        // Counts the selected train groups for which isAllungamentiCalcolati is true; the count
        // picks one of three states for the warning label. Example: 2 of 5 groups counted gives
        // the partial warning formatted with 2 and 5.
        int nTrainGroupsWithCalculatedRecMargins = 0;
        for (final int idFam : trainGroupsList) {
            if (interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFam)) {
                nTrainGroupsWithCalculatedRecMargins++;
            }
        }
        // None counted, which also covers an empty trainGroupsList. The warning is shown and the
        // five normal spinners are disabled, leaving only the Max column editable.
        if (nTrainGroupsWithCalculatedRecMargins == 0) {
            jLabelWarningUsoPerformance.setText(testi
                    .getString("MultipleTrainGroupMicroRTCalculator.warningPerformanceNormaliNonUtilizzabili"));
            jSpinnerAccelerazione.setEnabled(false);
            jSpinnerAderenza.setEnabled(false);
            jSpinnerFrenatura.setEnabled(false);
            jSpinnerRegime.setEnabled(false);
            jSpinnerVMaxConvoglio.setEnabled(false);
        } else if (nTrainGroupsWithCalculatedRecMargins < trainGroupsList.size()) {
            jLabelWarningUsoPerformance.setText(MessageFormat.format(testi
                    .getString("MultipleTrainGroupMicroRTCalculator.warningPerformance"),
                    nTrainGroupsWithCalculatedRecMargins, trainGroupsList.size()));
        } else {
            // nTrainGroupsWithCalculatedRecMargins ==
            // trainGroupsList.size()
            jLabelWarningUsoPerformance.setVisible(false);
        }
        // pack runs again after the localized texts replace the placeholder strings, so the window
        // is sized for the real labels.
        pack();
        jButtonCalculateAndApplyMRT.requestFocus();
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT
     * modify this code. The content of this method is always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed"
    // desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form: creates every widget, wires each listener to its handler method, then
        // lays them out. The placeholder texts set here are replaced by localized ones in the main
        // constructor.
        buttonGroupData = new javax.swing.ButtonGroup();
        jLabelPerformanceData = new javax.swing.JLabel();
        jButtonCalculateAndApplyMRT = new javax.swing.JButton();
        jButtonCalculateAndReview = new javax.swing.JButton();
        jCheckBoxUseTrainGroupData = new javax.swing.JCheckBox();
        jLabelSpecificPerformanceData = new javax.swing.JLabel();
        jButtonCalculateAndApplyTT = new javax.swing.JButton();
        jPanelPrestazioni = new javax.swing.JPanel();
        jLabelPrestazioni = new javax.swing.JLabel();
        jLabelPrestazioniNormali = new javax.swing.JLabel();
        jLabelPrestazioniMax = new javax.swing.JLabel();
        jLabelAccelerazione = new javax.swing.JLabel();
        jSpinnerAccelerazione = new javax.swing.JSpinner();
        jSpinnerAccelerazioneMax = new javax.swing.JSpinner();
        jLabelFrenatura = new javax.swing.JLabel();
        jSpinnerFrenatura = new javax.swing.JSpinner();
        jSpinnerFrenaturaMax = new javax.swing.JSpinner();
        jLabelRegime = new javax.swing.JLabel();
        jSpinnerRegime = new javax.swing.JSpinner();
        jSpinnerRegimeMax = new javax.swing.JSpinner();
        jLabelAderenza = new javax.swing.JLabel();
        jSpinnerAderenza = new javax.swing.JSpinner();
        jSpinnerAderenzaMax = new javax.swing.JSpinner();
        jLabelVMaxConvoglio = new javax.swing.JLabel();
        jSpinnerVMaxConvoglio = new javax.swing.JSpinner();
        jSpinnerVMaxConvoglioMax = new javax.swing.JSpinner();
        jLabelWarningUsoPerformance = new javax.swing.JLabel();

        // The title-bar close does not dispose the window by itself; the window listener routes it
        // to close, so the settings are saved on that path too.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelPerformanceData.setText("jLabelPerfData");

        jButtonCalculateAndApplyMRT.setText("mrt");
        jButtonCalculateAndApplyMRT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCalculateAndApplyMRTActionPerformed(evt);
            }
        });

        jButtonCalculateAndReview.setText("rev");
        jButtonCalculateAndReview.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCalculateAndReviewActionPerformed(evt);
            }
        });

        // Preselected here; the main constructor then replaces this with the saved choice.
        jCheckBoxUseTrainGroupData.setSelected(true);
        jCheckBoxUseTrainGroupData.setText("jCheckUseTGData");
        jCheckBoxUseTrainGroupData.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxUseTrainGroupDataItemStateChanged(evt);
            }
        });

        jLabelSpecificPerformanceData.setText("jLabelSpecificPerfData");

        jButtonCalculateAndApplyTT.setText("tt");
        jButtonCalculateAndApplyTT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCalculateAndApplyTTActionPerformed(evt);
            }
        });

        // Six rows of three cells, filled strictly in add order: a header row, then one row per
        // parameter holding its label, normal spinner and Max spinner. Reordering the add calls
        // would shift cells into the wrong columns.
        jPanelPrestazioni.setLayout(new java.awt.GridLayout(6, 3, 5, 5));

        jLabelPrestazioni.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabelPrestazioni.setText("perf");
        jPanelPrestazioni.add(jLabelPrestazioni);

        jLabelPrestazioniNormali.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabelPrestazioniNormali.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelPrestazioniNormali.setText("norm");
        jPanelPrestazioni.add(jLabelPrestazioniNormali);

        jLabelPrestazioniMax.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabelPrestazioniMax.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelPrestazioniMax.setText("norm");
        jPanelPrestazioni.add(jLabelPrestazioniMax);

        jLabelAccelerazione.setText("accelerazione");
        jPanelPrestazioni.add(jLabelAccelerazione);

        // SpinnerNumberModel arguments are initial value, minimum, maximum and step: here 100
        // within 20 to 100, stepping by 1. The values are Double, which the listeners' casts rely
        // on.
        jSpinnerAccelerazione.setModel(new javax.swing.SpinnerNumberModel(100.0, 20.0, 100.0,
                1.0));
        jSpinnerAccelerazione.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerAccelerazioneStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerAccelerazione);

        jSpinnerAccelerazioneMax.setModel(new javax.swing.SpinnerNumberModel(100.0, 20.0, 100.0,
                1.0));
        jSpinnerAccelerazioneMax.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerAccelerazioneMaxStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerAccelerazioneMax);

        jLabelFrenatura.setText("frenatura");
        jPanelPrestazioni.add(jLabelFrenatura);

        // Braking starts at 70 while its range still reaches 100, unlike the other parameters,
        // which start at their maximum.
        jSpinnerFrenatura.setModel(new javax.swing.SpinnerNumberModel(70.0, 20.0, 100.0, 1.0));
        jSpinnerFrenatura.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerFrenaturaStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerFrenatura);

        jSpinnerFrenaturaMax.setModel(new javax.swing.SpinnerNumberModel(70.0, 20.0, 100.0, 1.0));
        jSpinnerFrenaturaMax.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerFrenaturaMaxStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerFrenaturaMax);

        jLabelRegime.setText("regime");
        jPanelPrestazioni.add(jLabelRegime);

        jSpinnerRegime.setModel(new javax.swing.SpinnerNumberModel(100.0, 20.0, 100.0, 1.0));
        jSpinnerRegime.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerRegimeStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerRegime);

        jSpinnerRegimeMax.setModel(new javax.swing.SpinnerNumberModel(100.0, 20.0, 100.0, 1.0));
        jSpinnerRegimeMax.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerRegimeMaxStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerRegimeMax);

        jLabelAderenza.setText("aderenza");
        jPanelPrestazioni.add(jLabelAderenza);

        jSpinnerAderenza.setModel(new javax.swing.SpinnerNumberModel(100.0, 20.0, 100.0, 1.0));
        jSpinnerAderenza.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerAderenzaStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerAderenza);

        jSpinnerAderenzaMax.setModel(new javax.swing.SpinnerNumberModel(100.0, 20.0, 100.0, 1.0));
        jSpinnerAderenzaMax.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerAderenzaMaxStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerAderenzaMax);

        jLabelVMaxConvoglio.setText("velocita massima");
        jPanelPrestazioni.add(jLabelVMaxConvoglio);

        jSpinnerVMaxConvoglio.setModel(new javax.swing.SpinnerNumberModel(100.0, 20.0, 100.0, 1.0));
        jSpinnerVMaxConvoglio.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerVMaxConvoglioStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerVMaxConvoglio);

        jSpinnerVMaxConvoglioMax
                .setModel(new javax.swing.SpinnerNumberModel(100.0, 20.0, 100.0, 1.0));
        jSpinnerVMaxConvoglioMax.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerVMaxConvoglioMaxStateChanged(evt);
            }
        });
        jPanelPrestazioni.add(jSpinnerVMaxConvoglioMax);

        jLabelWarningUsoPerformance.setText("performance warning");

        // Generated GroupLayout. The three buttons share one baseline row at the bottom with
        // stretchable gaps between them. The data label, checkbox, explanation label, spinner grid
        // and warning label are stacked above them.
        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                .addGroup(
                                                        layout.createSequentialGroup()
                                                                .addComponent(
                                                                        jButtonCalculateAndReview)
                                                                .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                        Short.MAX_VALUE)
                                                                .addComponent(
                                                                        jButtonCalculateAndApplyTT)
                                                                .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                        Short.MAX_VALUE)
                                                                .addComponent(
                                                                        jButtonCalculateAndApplyMRT))
                                                .addGroup(
                                                        layout.createSequentialGroup()
                                                                .addGroup(
                                                                        layout.createParallelGroup(
                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                .addGroup(
                                                                                        layout.createSequentialGroup()
                                                                                                .addGap(10,
                                                                                                        10,
                                                                                                        10)
                                                                                                .addGroup(
                                                                                                        layout.createParallelGroup(
                                                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                                                .addComponent(
                                                                                                                        jLabelSpecificPerformanceData)
                                                                                                                .addComponent(
                                                                                                                        jCheckBoxUseTrainGroupData)))
                                                                                .addComponent(
                                                                                        jLabelPerformanceData))
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                .addGroup(
                                                        layout.createSequentialGroup()
                                                                .addGap(0, 0, Short.MAX_VALUE)
                                                                .addGroup(
                                                                        layout.createParallelGroup(
                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                .addComponent(
                                                                                        jPanelPrestazioni,
                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addComponent(
                                                                                        jLabelWarningUsoPerformance))
                                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap()));
        layout.setVerticalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE).addComponent(jLabelPerformanceData)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jCheckBoxUseTrainGroupData)
                                .addGap(18, 18, Short.MAX_VALUE)
                                .addComponent(jLabelSpecificPerformanceData)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jPanelPrestazioni,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabelWarningUsoPerformance)
                                .addGap(18, 18, Short.MAX_VALUE)
                                .addGroup(
                                        layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(jButtonCalculateAndApplyTT)
                                                .addComponent(jButtonCalculateAndApplyMRT)
                                                .addComponent(jButtonCalculateAndReview))
                                .addGap(11, 11, 11)));
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The title-bar close, trilogyDone and trilogyFailed all end here; close saves the settings
     * and disposes the window.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
        close();
    }// GEN-LAST:event_formWindowClosing

    /**
     * Picks the performanceDataOtherTrainGroups text when the box is selected and the
     * performanceDataAllTrainGroups text otherwise. evt is ignored, so calling it with null is
     * valid.
     */
    private void jCheckBoxUseTrainGroupDataItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jCheckBoxUseTrainGroupDataItemStateChanged
        jLabelSpecificPerformanceData
                .setText(jCheckBoxUseTrainGroupData.isSelected() ? testi
                        .getString("MultipleTrainGroupMicroRTCalculator.performanceDataOtherTrainGroups")
                        : testi
                                .getString("MultipleTrainGroupMicroRTCalculator.performanceDataAllTrainGroups"));
    }// GEN-LAST:event_jCheckBoxUseTrainGroupDataItemStateChanged

    /**
     * Records MRT mode before starting the run; useTrilogy later maps it to applica(false).
     */
    private void jButtonCalculateAndApplyMRTActionPerformed(
            java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonCalculateAndApplyMRTActionPerformed
        callbackMode = CALLBACK_MODE.MRT;
        runTrilogy();
    }// GEN-LAST:event_jButtonCalculateAndApplyMRTActionPerformed

    /**
     * When TrilogyManager is not yet running, opens TrilogyManagementFrame with this frame,
     * disables this window and returns. This frame offers useTrilogy and abortUsingTrilogy for the
     * later steps, and abortUsingTrilogy re-enables the window. When the manager is running, it is
     * run with trenoBase and useTrilogy follows at once.
     */
    private void runTrilogy() {
        if (!TrilogyManager.isRunning()) {
            final TrilogyManagementFrame man = new TrilogyManagementFrame(trenoBase, this);
            man.setVisible(true);
            this.setEnabled(false);
            return;
        }

        try {
            // On a TrilogyException the message is printed to standard output and shown in a
            // dialog, and nothing is calculated. The window was not disabled on this path.
            TrilogyManager.run(trenoBase);
        } catch (TrilogyException tex) {
            System.out.println(tex.getMessage());
            TrenoOptionPane.showMessageDialog(this, tex.getMessage(),
                    testi.getString("CalcolatoreTempoPercorrenza.errore"),
                    2);
            return;
        }

        useTrilogy();

    }

    /**
     * Stores editOrario for trilogyDone and keeps the calculator. When calcola fails fatally, mrtc
     * becomes null and trilogyDone then only closes the window.
     */
    private void applica(boolean editOrario) {
        this.editOrario = editOrario;
        mrtc = calcola();
    }

    private void jButtonCalculateAndReviewActionPerformed(
            java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonCalculateAndReviewActionPerformed
        // Records REVIEW mode; useTrilogy then runs calculateAndReview instead of applica, and
        // trilogyDone passes false as the first flag.
        callbackMode = CALLBACK_MODE.REVIEW;
        runTrilogy();
    }// GEN-LAST:event_jButtonCalculateAndReviewActionPerformed

    private void calculateAndReview() {
        // The result goes into a local variable, but calcola has already stored the same
        // calculator in the mrtc field. A null result means calcola has already shown its error,
        // so nothing else happens.
        final MultipleRTCalculator mrtc = calcola();
        if (mrtc != null) {
            final MultipleRunningTimeData mrtd = mrtc.getMultipleRunningTimeData();
            final MultipleMinRunningTimeEditor mmrte = new MultipleMinRunningTimeEditor(
                    interfacciaOrario, mrtd);
            try {
                // Fills the calculator's running-time data with minimum times (both flags false)
                // before the previewer shows it. A PermessiException or VincoloOrarioException
                // shows its message instead of opening the previewer.
                mmrte.updateMultipleRunningTimeDataWithMinimumRunningTimes(false, false);
                final MinRunningTimePreviewerFrame mrtpFrame = new MinRunningTimePreviewerFrame(
                        this, interfacciaOrario, trenoBase, mrtd, mrtc);
                mrtpFrame.setVisible(true);
            } catch (PermessiException | VincoloOrarioException pe) {
                TrenoOptionPane.showMessageDialog(this, pe.getMessage(),
                        testi.getString("CalcolatoreTempoPercorrenza.errore"),
                        2);
                return;
            }
        }
    }

    private void jButtonCalculateAndApplyTTActionPerformed(
            java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonCalculateAndApplyTTActionPerformed
        // Records TT mode; useTrilogy maps it to applica(true).
        callbackMode = CALLBACK_MODE.TT;
        runTrilogy();
    }// GEN-LAST:event_jButtonCalculateAndApplyTTActionPerformed

    private void jSpinnerAccelerazioneStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerAccelerazioneStateChanged
        // Each of the ten spinner handlers copies its spinner's Double value into the matching
        // field of datiPrestazione or datiPrestazioneMax. Edits therefore reach the objects passed
        // to calcola and saved in close.
        datiPrestazione.setAccelerazione((Double) jSpinnerAccelerazione.getValue());
    }// GEN-LAST:event_jSpinnerAccelerazioneStateChanged

    private void jSpinnerAderenzaStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerAderenzaStateChanged
        datiPrestazione.setAderenza((Double) jSpinnerAderenza.getValue());
    }// GEN-LAST:event_jSpinnerAderenzaStateChanged

    private void jSpinnerVMaxConvoglioStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerVMaxConvoglioStateChanged
        datiPrestazione.setVMaxConvoglio((Double) jSpinnerVMaxConvoglio.getValue());
    }// GEN-LAST:event_jSpinnerVMaxConvoglioStateChanged

    private void jSpinnerRegimeStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerRegimeStateChanged
        datiPrestazione.setRegime((Double) jSpinnerRegime.getValue());
    }// GEN-LAST:event_jSpinnerRegimeStateChanged

    private void jSpinnerFrenaturaStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerFrenaturaStateChanged
        datiPrestazione.setFrenatura((Double) jSpinnerFrenatura.getValue());
    }// GEN-LAST:event_jSpinnerFrenaturaStateChanged

    private void jSpinnerAccelerazioneMaxStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerAccelerazioneMaxStateChanged
        // The Max column handlers write into datiPrestazioneMax in the same way.
        datiPrestazioneMax.setAccelerazione((Double) jSpinnerAccelerazioneMax.getValue());
    }// GEN-LAST:event_jSpinnerAccelerazioneMaxStateChanged

    private void jSpinnerAderenzaMaxStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerAderenzaMaxStateChanged
        datiPrestazioneMax.setAderenza((Double) jSpinnerAderenzaMax.getValue());
    }// GEN-LAST:event_jSpinnerAderenzaMaxStateChanged

    private void jSpinnerVMaxConvoglioMaxStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerVMaxConvoglioMaxStateChanged
        datiPrestazioneMax.setVMaxConvoglio((Double) jSpinnerVMaxConvoglioMax.getValue());
    }// GEN-LAST:event_jSpinnerVMaxConvoglioMaxStateChanged

    private void jSpinnerRegimeMaxStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerRegimeMaxStateChanged
        datiPrestazioneMax.setRegime((Double) jSpinnerRegimeMax.getValue());
    }// GEN-LAST:event_jSpinnerRegimeMaxStateChanged

    private void jSpinnerFrenaturaMaxStateChanged(
            javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_jSpinnerFrenaturaMaxStateChanged
        datiPrestazioneMax.setFrenatura((Double) jSpinnerFrenaturaMax.getValue());
    }// GEN-LAST:event_jSpinnerFrenaturaMaxStateChanged

    private MultipleRTCalculator calcola() {
        // Builds a new calculator from both lists, both performance objects and the checkbox,
        // stores it in mrtc and runs it with this frame. The checkbox value is read at this
        // moment, so it reflects the state at click time.
        mrtc = new MultipleRTCalculator(interfacciaOrario, tipoCodice, trainsList, trainGroupsList,
                datiPrestazione, datiPrestazioneMax, jCheckBoxUseTrainGroupData.isSelected());
        try {
            mrtc.calcola(this);
        } catch (Exception ex) {
            // A thrown exception is judged by what was still computed. Nothing gives an error
            // dialog and null. Something gives a warning, and the partial calculator is returned.
            // Example: 4 trains and 0 groups computed shows the warning with 4, 0 and the
            // exception message, then returns mrtc.
            try {
                final int nCalcT = mrtc.getTreniCalcolati().size();
                final int nCalcF = mrtc.getFamiglieCalcolate().size();
                // The two counts are sizes and cannot be negative, so this test means that nothing
                // was computed.
                if (nCalcT + nCalcF <= 0) {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi
                            .getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"), ex
                            .getMessage()), testi
                            .getString("CalcolatoreTempoPercorrenza.errore"),
                            2);
                    return null;
                } else {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi
                            .getString("CalcolatoreTempoPercorrenza.warningRTCMicro"), nCalcT,
                            nCalcF, ex.getMessage()), testi
                            .getString("CalcolatoreTempoPercorrenza.warning"),
                            4);
                }
            } catch (Exception ex2) {
                // If even reading the counts throws, the original exception's message is shown as
                // an error and null is returned.
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi
                        .getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"), ex.getMessage()),
                        testi.getString("CalcolatoreTempoPercorrenza.errore"),
                        2);
                return null;
            }
        }
        return mrtc;
    }

    /**
     * Feeds the watcher results into the calculator, then writes the minimum running times first
     * for trains and then for train groups. The first flag is true except in REVIEW mode, and
     * editOrario is passed through. Errors recorded by the calculator are checked only after the
     * times are written, so a partial result is still applied before it is reported.
     */
    @Override
    public void trilogyDone(List<WatcherResult> watcherResult) {
        try {
            if (mrtc != null) {
                mrtc.elaborate(watcherResult);
                final MultipleMinRunningTimeEditor mmrte = new MultipleMinRunningTimeEditor(
                        interfacciaOrario, mrtc.getMultipleRunningTimeData());
                try {
                    mmrte.getTempiDiPercorrenzaMinimiTreni(callbackMode != CALLBACK_MODE.REVIEW,
                            editOrario, null);
                    mmrte.getTempiDiPercorrenzaMinimi(callbackMode != CALLBACK_MODE.REVIEW,
                            editOrario, null);
                } catch (PermessiException pe) {
                    TrenoOptionPane.showMessageDialog(this, pe.getMessage(),
                            testi.getString("CalcolatoreTempoPercorrenza.errore"),
                            2);
                    // This return skips the final formWindowClosing, so after a PermessiException
                    // the window stays open instead of closing.
                    return;
                }
                if (mrtc.hasErrori()) {
                    // The error text is printed to standard output and then shown as an error when
                    // nothing was computed. Otherwise it appears as a warning with the train and
                    // group counts.
                    System.out.println(mrtc.getStringErrori());
                    if (mrtc.getTreniCalcolati().isEmpty() && mrtc.getFamiglieCalcolate().isEmpty()) {
                        TrenoOptionPane.showMessageDialog(this,
                                MessageFormat.format(
                                        testi.getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"),
                                        mrtc.getStringErrori()),
                                testi.getString("CalcolatoreTempoPercorrenza.errore"),
                                2);
                    } else {
                        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi
                                .getString("CalcolatoreTempoPercorrenza.warningRTCMicro"),
                                mrtc.getTreniCalcolati().size(), mrtc.getFamiglieCalcolate().size(),
                                mrtc.getStringErrori()), testi
                                .getString("CalcolatoreTempoPercorrenza.warning"),
                                4);
                    }
                }
            }
        } catch (Exception ex) {
            // Any other exception, including one from elaborate, is shown as an error, and the
            // window still closes below.
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(
                    testi.getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"), ex.getMessage()),
                    testi.getString("CalcolatoreTempoPercorrenza.errore"), 2);

        }
        // Reached after success, reported errors or a caught exception; closing saves the settings
        // and disposes the window.
        formWindowClosing(null);
    }

    /**
     * A cancelled run closes silently; any other failure shows its message first. The window
     * closes in both cases.
     */
    @Override
    public void trilogyFailed(TrilogyException exception) {
        if (!exception.isCancelled()) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(
                    testi.getString("CalcolatoreTempoPercorrenza.erroreRTCMicro"),
                    exception.getMessage()), testi.getString("CalcolatoreTempoPercorrenza.errore"),
                    2);
        }
        formWindowClosing(null);
    }

    /**
     * Re-enables this window, which runTrilogy disabled when it opened the management frame.
     */
    @Override
    public void abortUsingTrilogy() {
        this.setEnabled(true);
    }

    /**
     * Dispatches on the mode recorded by the button. callbackMode must already be set, since a
     * switch on a null enum throws NullPointerException.
     */
    @Override
    public void useTrilogy() {
        switch (callbackMode) {
        case MRT:
            applica(false);
            break;
        case TT:
            applica(true);
            break;
        case REVIEW:
            calculateAndReview();
            break;
        }
    }

    /**
     * Parses the field as a double; on a NumberFormatException it rewrites the field with the
     * previous value and returns that value. Example: text abc with oldValue 85.0 leaves 85.0 in
     * the field and returns 85.0.
     */
    private double getDoubleValueFromTextFieldOrOld(JTextField jtf, double oldValue) {
        try {
            return Double.parseDouble(jtf.getText());
        } catch (NumberFormatException nfe) {
            jtf.setText("" + oldValue);
            return oldValue;
        }
    }

    /**
     * Does nothing; the settings are written in close instead.
     */
    @Override
    public void save() {

    }

    @Override
    public void print() {

    }

    /**
     * Releases the timetable access obtained in the constructor. It stores both performance
     * objects and the checkbox under the same cross-scenario keys the constructor reads, and saves
     * the window state to the cross-database store, before disposing.
     */
    @Override
    public void close() {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        trenoBase.getValoriSalvatiCrossScenario("MultipleTrainGroupMicroRTCalculator").put(
                "datiPrestazione", datiPrestazione);
        trenoBase.getValoriSalvatiCrossScenario("MultipleTrainGroupMicroRTCalculator").put(
                "datiPrestazioneMax", datiPrestazioneMax);
        trenoBase.getValoriSalvatiCrossScenario("MultipleTrainGroupMicroRTCalculator").put(
                "useTrainGroupPerformanceData", jCheckBoxUseTrainGroupData.isSelected());
        SalvataggiFrame.salva(this,
                trenoBase.getValoriSalvatiCrossDatabase("MultipleTrainGroupMicroRTCalculator"));
        this.dispose();
    }

    /**
     * Refresh notifications are ignored, so the warning about computed groups is not recomputed
     * while the window is open.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupData;
    private javax.swing.JButton jButtonCalculateAndApplyMRT;
    private javax.swing.JButton jButtonCalculateAndApplyTT;
    private javax.swing.JButton jButtonCalculateAndReview;
    private javax.swing.JCheckBox jCheckBoxUseTrainGroupData;
    private javax.swing.JLabel jLabelAccelerazione;
    private javax.swing.JLabel jLabelAderenza;
    private javax.swing.JLabel jLabelFrenatura;
    private javax.swing.JLabel jLabelPerformanceData;
    private javax.swing.JLabel jLabelPrestazioni;
    private javax.swing.JLabel jLabelPrestazioniMax;
    private javax.swing.JLabel jLabelPrestazioniNormali;
    private javax.swing.JLabel jLabelRegime;
    private javax.swing.JLabel jLabelSpecificPerformanceData;
    private javax.swing.JLabel jLabelVMaxConvoglio;
    private javax.swing.JLabel jLabelWarningUsoPerformance;
    private javax.swing.JPanel jPanelPrestazioni;
    private javax.swing.JSpinner jSpinnerAccelerazione;
    private javax.swing.JSpinner jSpinnerAccelerazioneMax;
    private javax.swing.JSpinner jSpinnerAderenza;
    private javax.swing.JSpinner jSpinnerAderenzaMax;
    private javax.swing.JSpinner jSpinnerFrenatura;
    private javax.swing.JSpinner jSpinnerFrenaturaMax;
    private javax.swing.JSpinner jSpinnerRegime;
    private javax.swing.JSpinner jSpinnerRegimeMax;
    private javax.swing.JSpinner jSpinnerVMaxConvoglio;
    private javax.swing.JSpinner jSpinnerVMaxConvoglioMax;

    // End of variables declaration//GEN-END:variables

    private enum CALLBACK_MODE {
        /**
         * MRT and TT both apply the computed times through applica and differ only in editOrario,
         * false and true; REVIEW opens a preview first.
         */
        MRT, TT, REVIEW
    }
}
