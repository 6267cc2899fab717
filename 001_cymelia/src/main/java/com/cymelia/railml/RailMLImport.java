/*
 * Swing dialog that imports a RailML timetable file, in the 1.0 or the 2.2 layout, into the
 * timetable reached through InterfacciaOrario. The data constructor fills the code-type, service
 * and category combos. It then restores the last choices from the values trenoBase keeps for this
 * module and syncs the enabled states; close writes those choices back. Pressing OK starts
 * ThreadImportazione, whose run calls importa, which checks the file, opens the log, builds an
 * InformazioniImportazione10 or 22 from the form and passes it to RailMLReader10 or
 * RailMLReader22. Building the options scans the file, may ask for a timetable period and may ask
 * the user to confirm the detected code types. The options object stays in ii10 or ii22 for the
 * whole run, so annullaTask can flag it and importa's finally block can report its counts and then
 * clear it.
 */
package com.cymelia.railml;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.comboBoxModels.CollezioneComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.railml.struttureRailML22.TimetablePeriod;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.CardLayout;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class RailMLImport extends FinestraImportazioneRailML implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Key under which trenoBase keeps this dialog's saved values: the last browsed directory, the
     * last log file path and the whole form state that salvaDati writes and caricaDati reads back
     * when the dialog is next opened.
     */
    private final static String nomeModulo = "RailMLImport";
    private TrenoBase trenoBase;
    /**
     * Timetable access obtained from InterfacciaOrarioFactory for this window in the data
     * constructor and handed back with releaseInterfacciaOrario in close. It supplies code types,
     * categories, services and collections, and it is passed to the scanners and readers.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Localized texts for every label, message and dialog title of the form; caricaTesti and the
     * message dialogs read keys from it, and getString throws MissingResourceException for a key
     * the bundle lacks.
     */
    private ResourceBundle testi;
    /**
     * Model behind jComboBoxCollezione. It has to exist before initComponents runs, because the
     * form code installs it with setModel, and its selected object becomes datiCollezione of each
     * import options object.
     */
    private CollezioneComboBoxModel collezioneComboBoxModel;

    /**
     * Source filter for 2.2 imports. The constant names match the strings listed in
     * jComboBoxSource10 and jComboBoxSource22, so Source.valueOf on the selected string yields the
     * constant; for example "actual" gives actual. caricaDati also uses planned.toString() as the
     * default selection.
     */
    protected static enum Source {
        planned,
        actual,
        calculated
    }

    //strutture dati
    private HashMap<IDatiTipoCodice, TreeMap<String, Integer>> mapDescrizioneCategorie
            = new HashMap<IDatiTipoCodice, TreeMap<String, Integer>>();
    /**
     * Non-null from the moment OK starts an import until importa's finally block resets it.
     * jButtonOKActionPerformed checks it, so a second press of OK during a run starts nothing.
     */
    private ThreadImportazione threadImportazione = null;
    /**
     * In-memory event log that addEvent uses while no log file stream is open; inizializzaLog
     * replaces it with a fresh instance at the start of a run, or sets it to null when a log file
     * is opened.
     */
    private TreeParserLog2 log;
    /**
     * Buffered stream to the chosen log file for the current run; addEvent writes to it when it is
     * non-null, and importa's finally block closes it, which also flushes the buffer to disk.
     */
    private PrintStream logStream = null;
    
    /**
     * Code type whose descriptions currently fill jComboBoxCategoriaPredefinita10.
     * jComboBoxTipoCodice10ActionPerformed passes it to aggiornaCategoriaDefault10 as the previous
     * type, so the chosen category can follow a code type change, and then overwrites it with the
     * new one.
     */
    private IDatiTipoCodice ultimoTipoCodiceCategoria10 = null;
    /**
     * Same role as ultimoTipoCodiceCategoria10, for jComboBoxCategoriaPredefinita22 and the code
     * type chosen in jComboBoxTipoCodiceCategorie22.
     */
    private IDatiTipoCodice ultimoTipoCodiceCategoria22 = null;
    
    /**
     * Formats the scanners' match scores for the confirmation dialogs with at least one integer
     * digit and one decimal, so 12.34 is shown as "12.3" and 0 as "0.0".
     */
    private DecimalFormat floatFormatter = new DecimalFormat("#0.0");
    
    /**
     * Options of the import in progress: set by importaRailML10, flagged by annullaTask when the
     * user cancels, then read for the result message and set back to null by importa's finally
     * block.
     */
    private InformazioniImportazione10 ii10 = null;
    /**
     * Same life cycle as ii10 for 2.2 imports: set by importaRailML22, flagged by annullaTask,
     * reported and cleared in importa's finally block.
     */
    private InformazioniImportazione22 ii22 = null;
    
    

    /**
     * Creates new form RailMLImport
     */
    public RailMLImport() {
        // Builds the widgets alone: no timetable interface, texts, combo contents or saved values
        // are set up, so the constructor that takes a TrenoBase is the one that yields a working
        // dialog.
        initComponents();
    }
    
    public RailMLImport(TrenoBase tb) {
        this.trenoBase = tb;
        // Obtained first, because the collection model, the service and code type combos,
        // mapDescrizioneCategorie and caricaDati all read from it.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
            // A missing bundle, or a VersioneProgramma entry that differs from
            // TrenoMain.versioneProgramma, ends the program with exit code 0 instead of opening
            // the dialog.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        
        // Created before initComponents, which installs this model on jComboBoxCollezione. It is
        // built from the collections of the rolling stock data together with the
        // nonImpostareCollezione text.
        this.collezioneComboBoxModel = CollezioneComboBoxModel.creaNuovo(
                interfacciaOrario.getRotabili().mapCollezioni().values(),
                testi.getString("RailMLImport.nonImpostareCollezione"));

        initComponents();
        //riempi combobox con periodicita
        jComboBoxPeriodicitaFamigliaPredefinita22.removeAllItems();
        // Maps the full service names to their IDs; generaInformazioniImportazione10 and 22 later
        // turn the chosen name back into idServizioFamigliaPredefinita through this same map.
        Map<String, Integer> mapNomiServizi = interfacciaOrario.getPeriodicita().getNomiCompletiServizi();
        // Sorted ignoring case, and the set treats names that differ only in case as one, so
        // "Feriale" and "feriale" become a single item in both family service combos.
        TreeSet<String> ts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        ts.addAll(mapNomiServizi.keySet());
        for (String descr : ts) {
            jComboBoxPeriodicitaFamigliaPredefinita10.addItem(descr);
            jComboBoxPeriodicitaFamigliaPredefinita22.addItem(descr);
        }
        //fine riepimento con pericicita

        //carica testi da properties file
        caricaTesti();
        // Order matters here. The code type combos and mapDescrizioneCategorie must be filled
        // before caricaDati, because caricaDati selects saved items by value, and selecting a code
        // type refills the category combos from those maps.
        riempiComboBoxTipiCodice();
        //carica dati della precedente scelta dell'utente
        caricaDati();
        //inizializza interfaccia
        jRadioButtonRailML10ItemStateChanged(null);
        jRadioButtonRailML22ItemStateChanged(null);
        jCheckBoxAutoTipoCodice10ItemStateChanged(null);
        jCheckBoxAutoTipoCodice22ItemStateChanged(null);
        jCheckBoxFiltraPerSource10ItemStateChanged(null);
        jCheckBoxFiltraPerSource22ItemStateChanged(null);
        jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged(null);
        jCheckBoxForzaImportTreniSenzaCategoria22ItemStateChanged(null);
        jCheckBoxImportaFamiglie10ItemStateChanged(null);
        jCheckBoxImportaFamiglie22ItemStateChanged(null);
        jCheckBoxForzaBeginEndFermate10ItemStateChanged(null);
        jCheckBoxForzaBeginEndFermate22ItemStateChanged(null);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Button group roles: group 1 picks the file format; groups 2 and 4 pick where the train
        // number comes from for 1.0 and for 2.2; groups 3 and 5 pick arc or line naming from
        // sections; group 6 picks track naming for 1.0; group 7 holds the two 2.2 formation speed
        // options.
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        buttonGroup3 = new javax.swing.ButtonGroup();
        buttonGroup4 = new javax.swing.ButtonGroup();
        buttonGroup5 = new javax.swing.ButtonGroup();
        buttonGroup6 = new javax.swing.ButtonGroup();
        buttonGroup7 = new javax.swing.ButtonGroup();
        jButtonSfogliaFile = new javax.swing.JButton();
        placeHolderTextFieldNomeFile = new com.cymelia.fondamentali.PlaceHolderTextField();
        jLabelNomeFile = new javax.swing.JLabel();
        jRadioButtonRailML10 = new javax.swing.JRadioButton();
        jRadioButtonRailML22 = new javax.swing.JRadioButton();
        jButtonOK = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jButtonFileLog = new javax.swing.JButton();
        placeHolderTextFieldFileLog = new com.cymelia.fondamentali.PlaceHolderTextField();
        jCheckBoxUsaFileLog = new javax.swing.JCheckBox();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jComboBoxTipoCodice10 = new javax.swing.JComboBox<>();
        jLabelTipoCodice10 = new javax.swing.JLabel();
        jCheckBoxImportaPeriodicita10 = new javax.swing.JCheckBox();
        jRadioButtonNumeroTrenoDaID10 = new javax.swing.JRadioButton();
        jRadioButtonNomeArcoDaSectionID10 = new javax.swing.JRadioButton();
        jRadioButtonNumeroTrenoDaTrainNumber10 = new javax.swing.JRadioButton();
        jRadioButtonNomeLineaDaSectionID10 = new javax.swing.JRadioButton();
        jCheckBoxImportaFamiglie10 = new javax.swing.JCheckBox();
        jCheckBoxForzaBeginEndFermate10 = new javax.swing.JCheckBox();
        jCheckBoxForzaBeginEndTransiti10 = new javax.swing.JCheckBox();
        jCheckBoxFiltraPerSource10 = new javax.swing.JCheckBox();
        jComboBoxSource10 = new javax.swing.JComboBox<>();
        jCheckBoxAutoTipoCodice10 = new javax.swing.JCheckBox();
        jCheckBoxForzaImportTreniSenzaCategoria10 = new javax.swing.JCheckBox();
        jComboBoxCategoriaPredefinita10 = new javax.swing.JComboBox<>();
        jCheckBoxForzaImportFamiglieSenzaPeriodicita10 = new javax.swing.JCheckBox();
        jComboBoxPeriodicitaFamigliaPredefinita10 = new javax.swing.JComboBox<>();
        jRadioButtonNomeBinarioDaTrackID10 = new javax.swing.JRadioButton();
        jRadioButtonNomeBinarioDaTrackInfo10 = new javax.swing.JRadioButton();
        jPanel3 = new javax.swing.JPanel();
        jCheckBoxAutoTipoCodice22 = new javax.swing.JCheckBox();
        jComboBoxTipoCodiceOCP22 = new javax.swing.JComboBox<>();
        jComboBoxTipoCodiceAbbrevation22 = new javax.swing.JComboBox<>();
        jComboBoxTipoCodiceCategorie22 = new javax.swing.JComboBox<>();
        jLabelTipoCodiceOCP22 = new javax.swing.JLabel();
        jLabelTipoCodiceAbbrevation22 = new javax.swing.JLabel();
        jLabelTipoCodiceCategorie22 = new javax.swing.JLabel();
        jCheckBoxImportaPeriodicita22 = new javax.swing.JCheckBox();
        jRadioButtonNumeroTrenoDaID22 = new javax.swing.JRadioButton();
        jRadioButtonNumeroTrenoDaTrainNumber22 = new javax.swing.JRadioButton();
        jRadioButtonNomeArcoDaSection22 = new javax.swing.JRadioButton();
        jRadioButtonNomeLineaDaSection22 = new javax.swing.JRadioButton();
        jCheckBoxImportaFamiglie22 = new javax.swing.JCheckBox();
        jCheckBoxForzaBeginEndFermate22 = new javax.swing.JCheckBox();
        jCheckBoxForzaBeginEndTransiti22 = new javax.swing.JCheckBox();
        jCheckBoxUsaNumeriTrenoAddizionali22 = new javax.swing.JCheckBox();
        jCheckBoxFiltraPerSource22 = new javax.swing.JCheckBox();
        jComboBoxSource22 = new javax.swing.JComboBox<>();
        jCheckBoxForzaImportTreniSenzaCategoria22 = new javax.swing.JCheckBox();
        jComboBoxCategoriaPredefinita22 = new javax.swing.JComboBox<>();
        jCheckBoxForzaImportFamiglieSenzaPeriodicita22 = new javax.swing.JCheckBox();
        jComboBoxPeriodicitaFamigliaPredefinita22 = new javax.swing.JComboBox<>();
        jCheckBoxSkipTreniInattivi22 = new javax.swing.JCheckBox();
        jComboBoxTipoCodiceBinari22 = new javax.swing.JComboBox<>();
        jLabelTipoCodiceBinari22 = new javax.swing.JLabel();
        jLabelMaxPassInterpolati = new javax.swing.JLabel();
        jTextFieldMaxPassInt = new javax.swing.JTextField();
        jRadioButtonNumeroTrenoDaTrainPartNumber22 = new javax.swing.JRadioButton();
        jRadioButtonFormationSpeedComposizione22 = new javax.swing.JRadioButton();
        jRadioButtonFormationSpeedArco22 = new javax.swing.JRadioButton();
        jComboBoxCollezione = new javax.swing.JComboBox<>();
        jLabelCollezioni = new javax.swing.JLabel();

        // With DISPOSE_ON_CLOSE the window listener below still runs close, so closing from the
        // title bar cancels, saves and releases the timetable interface just like Annulla does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonSfogliaFile.setText("jButton1");
        jButtonSfogliaFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSfogliaFileActionPerformed(evt);
            }
        });

        jLabelNomeFile.setText("jLabel1");

        buttonGroup1.add(jRadioButtonRailML10);
        jRadioButtonRailML10.setText("jRadioButton1");
        jRadioButtonRailML10.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonRailML10ItemStateChanged(evt);
            }
        });

        buttonGroup1.add(jRadioButtonRailML22);
        // 2.2 is the format selected when the form is built; caricaDati then applies the saved
        // choice, which also defaults to 2.2.
        jRadioButtonRailML22.setSelected(true);
        jRadioButtonRailML22.setText("jRadioButton2");
        jRadioButtonRailML22.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonRailML22ItemStateChanged(evt);
            }
        });

        jButtonOK.setText("jButton2");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton3");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jButtonFileLog.setText("jButton4");
        jButtonFileLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFileLogActionPerformed(evt);
            }
        });

        jCheckBoxUsaFileLog.setText("jCheckBox1");

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // jPanel1 holds the 1.0 options as "card2" and the 2.2 options as "card3"; the two format
        // radio handlers switch between them by these names, so the names here and there must stay
        // the same.
        jPanel1.setLayout(new java.awt.CardLayout());

        jComboBoxTipoCodice10.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodice10ActionPerformed(evt);
            }
        });

        jLabelTipoCodice10.setText("jLabel2");

        jCheckBoxImportaPeriodicita10.setText("jCheckBox2");

        buttonGroup2.add(jRadioButtonNumeroTrenoDaID10);
        jRadioButtonNumeroTrenoDaID10.setText("jRadioButton3");

        buttonGroup3.add(jRadioButtonNomeArcoDaSectionID10);
        jRadioButtonNomeArcoDaSectionID10.setText("jRadioButton4");

        buttonGroup2.add(jRadioButtonNumeroTrenoDaTrainNumber10);
        jRadioButtonNumeroTrenoDaTrainNumber10.setText("jRadioButton5");

        buttonGroup3.add(jRadioButtonNomeLineaDaSectionID10);
        jRadioButtonNomeLineaDaSectionID10.setText("jRadioButton6");

        jCheckBoxImportaFamiglie10.setText("jCheckBox4");
        jCheckBoxImportaFamiglie10.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxImportaFamiglie10ItemStateChanged(evt);
            }
        });

        jCheckBoxForzaBeginEndFermate10.setText("jCheckBox5");
        jCheckBoxForzaBeginEndFermate10.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxForzaBeginEndFermate10ItemStateChanged(evt);
            }
        });

        jCheckBoxForzaBeginEndTransiti10.setText("jCheckBox6");

        jCheckBoxFiltraPerSource10.setText("jCheckBox7");
        jCheckBoxFiltraPerSource10.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxFiltraPerSource10ItemStateChanged(evt);
            }
        });

        // These strings are turned into enum constants with valueOf in the options builders,
        // RailMLImportQR.Source for 1.0 and Source for 2.2, so a changed string makes valueOf
        // throw IllegalArgumentException.
        jComboBoxSource10.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "planned", "actual", "calculated" }));

        jCheckBoxAutoTipoCodice10.setText("jCheckBox17");
        jCheckBoxAutoTipoCodice10.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxAutoTipoCodice10ItemStateChanged(evt);
            }
        });

        jCheckBoxForzaImportTreniSenzaCategoria10.setText("jCheckBox16");
        jCheckBoxForzaImportTreniSenzaCategoria10.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged(evt);
            }
        });

        jCheckBoxForzaImportFamiglieSenzaPeriodicita10.setText("jCheckBox1");
        jCheckBoxForzaImportFamiglieSenzaPeriodicita10.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged(evt);
            }
        });

        buttonGroup6.add(jRadioButtonNomeBinarioDaTrackID10);
        jRadioButtonNomeBinarioDaTrackID10.setText("jRadioButton1");

        buttonGroup6.add(jRadioButtonNomeBinarioDaTrackInfo10);
        jRadioButtonNomeBinarioDaTrackInfo10.setText("jRadioButton2");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jCheckBoxFiltraPerSource10)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxSource10, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jCheckBoxForzaBeginEndFermate10)
                    .addComponent(jCheckBoxAutoTipoCodice10)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jComboBoxTipoCodice10, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelTipoCodice10))
                    .addComponent(jCheckBoxImportaPeriodicita10)
                    .addComponent(jCheckBoxImportaFamiglie10)
                    .addComponent(jCheckBoxForzaImportTreniSenzaCategoria10)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxForzaBeginEndTransiti10)
                            .addComponent(jCheckBoxForzaImportFamiglieSenzaPeriodicita10)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(jComboBoxPeriodicitaFamigliaPredefinita10, javax.swing.GroupLayout.PREFERRED_SIZE, 190, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jComboBoxCategoriaPredefinita10, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonNumeroTrenoDaID10)
                            .addComponent(jRadioButtonNomeArcoDaSectionID10)
                            .addComponent(jRadioButtonNomeBinarioDaTrackID10))
                        .addGap(100, 100, 100)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonNomeBinarioDaTrackInfo10)
                            .addComponent(jRadioButtonNomeLineaDaSectionID10)
                            .addComponent(jRadioButtonNumeroTrenoDaTrainNumber10))))
                .addContainerGap(110, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxAutoTipoCodice10)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodice10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice10))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxImportaPeriodicita10)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxImportaFamiglie10)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxForzaImportFamiglieSenzaPeriodicita10)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxPeriodicitaFamigliaPredefinita10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxForzaImportTreniSenzaCategoria10)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxCategoriaPredefinita10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonNumeroTrenoDaID10)
                    .addComponent(jRadioButtonNumeroTrenoDaTrainNumber10))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonNomeArcoDaSectionID10)
                    .addComponent(jRadioButtonNomeLineaDaSectionID10))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonNomeBinarioDaTrackID10)
                    .addComponent(jRadioButtonNomeBinarioDaTrackInfo10))
                .addGap(31, 31, 31)
                .addComponent(jCheckBoxForzaBeginEndFermate10)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxForzaBeginEndTransiti10)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxFiltraPerSource10)
                    .addComponent(jComboBoxSource10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(154, Short.MAX_VALUE))
        );

        // Card name matched in jRadioButtonRailML10ItemStateChanged.
        jPanel1.add(jPanel2, "card2");

        jCheckBoxAutoTipoCodice22.setText("jCheckBox8");
        jCheckBoxAutoTipoCodice22.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxAutoTipoCodice22ItemStateChanged(evt);
            }
        });

        jComboBoxTipoCodiceCategorie22.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodiceCategorie22ActionPerformed(evt);
            }
        });

        jLabelTipoCodiceOCP22.setText("jLabel3");

        jLabelTipoCodiceAbbrevation22.setText("jLabel4");

        jLabelTipoCodiceCategorie22.setText("jLabel5");

        jCheckBoxImportaPeriodicita22.setText("jCheckBox9");
        jCheckBoxImportaPeriodicita22.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxImportaPeriodicita22ActionPerformed(evt);
            }
        });

        buttonGroup4.add(jRadioButtonNumeroTrenoDaID22);
        jRadioButtonNumeroTrenoDaID22.setText("jRadioButton7");

        buttonGroup4.add(jRadioButtonNumeroTrenoDaTrainNumber22);
        jRadioButtonNumeroTrenoDaTrainNumber22.setText("jRadioButton8");

        buttonGroup5.add(jRadioButtonNomeArcoDaSection22);
        jRadioButtonNomeArcoDaSection22.setText("jRadioButton9");

        buttonGroup5.add(jRadioButtonNomeLineaDaSection22);
        jRadioButtonNomeLineaDaSection22.setText("jRadioButton10");

        jCheckBoxImportaFamiglie22.setText("jCheckBox11");
        jCheckBoxImportaFamiglie22.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxImportaFamiglie22ItemStateChanged(evt);
            }
        });

        jCheckBoxForzaBeginEndFermate22.setText("jCheckBox12");
        jCheckBoxForzaBeginEndFermate22.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxForzaBeginEndFermate22ItemStateChanged(evt);
            }
        });

        jCheckBoxForzaBeginEndTransiti22.setText("jCheckBox13");

        jCheckBoxUsaNumeriTrenoAddizionali22.setText("jCheckBox14");

        jCheckBoxFiltraPerSource22.setText("jCheckBox15");
        jCheckBoxFiltraPerSource22.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxFiltraPerSource22ItemStateChanged(evt);
            }
        });

        jComboBoxSource22.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "planned", "actual", "calculated" }));

        jCheckBoxForzaImportTreniSenzaCategoria22.setText("jCheckBox16");
        jCheckBoxForzaImportTreniSenzaCategoria22.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxForzaImportTreniSenzaCategoria22ItemStateChanged(evt);
            }
        });

        jCheckBoxForzaImportFamiglieSenzaPeriodicita22.setText("jCheckBox1");
        jCheckBoxForzaImportFamiglieSenzaPeriodicita22.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxForzaImportFamiglieSenzaPeriodicita22ItemStateChanged(evt);
            }
        });

        jCheckBoxSkipTreniInattivi22.setText("jCheckBox1");

        jLabelTipoCodiceBinari22.setText("jLabel5");

        jLabelMaxPassInterpolati.setText("max pass int");

        // Value shown until caricaDati sets the saved limit, which itself falls back to "20" when
        // nothing is stored.
        jTextFieldMaxPassInt.setText("20");

        buttonGroup4.add(jRadioButtonNumeroTrenoDaTrainPartNumber22);
        jRadioButtonNumeroTrenoDaTrainPartNumber22.setText("jRadioButton8");

        buttonGroup7.add(jRadioButtonFormationSpeedComposizione22);
        jRadioButtonFormationSpeedComposizione22.setText("jRadioButton9");

        buttonGroup7.add(jRadioButtonFormationSpeedArco22);
        jRadioButtonFormationSpeedArco22.setText("jRadioButton10");

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxAutoTipoCodice22)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jComboBoxTipoCodiceAbbrevation22, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jComboBoxTipoCodiceCategorie22, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jComboBoxTipoCodiceOCP22, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTipoCodiceAbbrevation22)
                            .addComponent(jLabelTipoCodiceCategorie22)
                            .addComponent(jLabelTipoCodiceOCP22)))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jComboBoxTipoCodiceBinari22, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelTipoCodiceBinari22))
                    .addComponent(jCheckBoxForzaImportTreniSenzaCategoria22)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jCheckBoxFiltraPerSource22)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxSource22, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jCheckBoxUsaNumeriTrenoAddizionali22)
                    .addComponent(jCheckBoxForzaBeginEndFermate22)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonNumeroTrenoDaID22)
                            .addComponent(jRadioButtonNomeArcoDaSection22))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonNomeLineaDaSection22)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                .addComponent(jRadioButtonNumeroTrenoDaTrainNumber22)
                                .addGap(18, 18, 18)
                                .addComponent(jRadioButtonNumeroTrenoDaTrainPartNumber22))))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jCheckBoxImportaPeriodicita22)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxSkipTreniInattivi22))
                    .addComponent(jCheckBoxImportaFamiglie22)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxCategoriaPredefinita22, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jCheckBoxForzaBeginEndTransiti22)
                            .addComponent(jCheckBoxForzaImportFamiglieSenzaPeriodicita22)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(jComboBoxPeriodicitaFamigliaPredefinita22, javax.swing.GroupLayout.PREFERRED_SIZE, 190, javax.swing.GroupLayout.PREFERRED_SIZE))))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelMaxPassInterpolati)
                        .addGap(18, 18, 18)
                        .addComponent(jTextFieldMaxPassInt, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jRadioButtonFormationSpeedComposizione22)
                        .addGap(18, 18, 18)
                        .addComponent(jRadioButtonFormationSpeedArco22)))
                .addContainerGap(54, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxAutoTipoCodice22)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodiceOCP22, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodiceOCP22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodiceAbbrevation22, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodiceAbbrevation22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodiceCategorie22, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodiceCategorie22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodiceBinari22, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodiceBinari22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxImportaPeriodicita22)
                    .addComponent(jCheckBoxSkipTreniInattivi22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxImportaFamiglie22)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxForzaImportFamiglieSenzaPeriodicita22)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxPeriodicitaFamigliaPredefinita22, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxForzaImportTreniSenzaCategoria22)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxCategoriaPredefinita22, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonNumeroTrenoDaID22)
                    .addComponent(jRadioButtonNumeroTrenoDaTrainNumber22)
                    .addComponent(jRadioButtonNumeroTrenoDaTrainPartNumber22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonNomeArcoDaSection22)
                    .addComponent(jRadioButtonNomeLineaDaSection22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonFormationSpeedComposizione22)
                    .addComponent(jRadioButtonFormationSpeedArco22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxForzaBeginEndFermate22)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxForzaBeginEndTransiti22)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxUsaNumeriTrenoAddizionali22)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxFiltraPerSource22)
                    .addComponent(jComboBoxSource22, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelMaxPassInterpolati)
                    .addComponent(jTextFieldMaxPassInt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Card name matched in jRadioButtonRailML22ItemStateChanged.
        jPanel1.add(jPanel3, "card3");

        // collezioneComboBoxModel is read here, so the data constructor creates it before calling
        // initComponents.
        jComboBoxCollezione.setModel(collezioneComboBoxModel);

        jLabelCollezioni.setText("jLabel1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelNomeFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(placeHolderTextFieldNomeFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSfogliaFile))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jCheckBoxUsaFileLog)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(placeHolderTextFieldFileLog, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonFileLog))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jRadioButtonRailML10)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jRadioButtonRailML22)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelCollezioni)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxCollezione, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSfogliaFile)
                    .addComponent(placeHolderTextFieldNomeFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelNomeFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonRailML10)
                    .addComponent(jRadioButtonRailML22))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxCollezione, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCollezioni))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonFileLog)
                    .addComponent(placeHolderTextFieldFileLog, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckBoxUsaFileLog))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * A radio change fires for the button losing the selection and for the one gaining it. Only
     * the selected one switches the card, so between the two handlers the card shown is the one
     * for the chosen format. The constructor calls it with null to show the card of the loaded
     * choice.
     */
    private void jRadioButtonRailML10ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonRailML10ItemStateChanged
        CardLayout cl = (CardLayout) (jPanel1.getLayout());
        if (jRadioButtonRailML10.isSelected()) {
            cl.show(jPanel1, "card2");
        }
    }//GEN-LAST:event_jRadioButtonRailML10ItemStateChanged

    private void jRadioButtonRailML22ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonRailML22ItemStateChanged
        CardLayout cl = (CardLayout) (jPanel1.getLayout());
        if (jRadioButtonRailML22.isSelected()) {
            cl.show(jPanel1, "card3");
        }
    }//GEN-LAST:event_jRadioButtonRailML22ItemStateChanged

    /**
     * Resolves the chosen description to a code type. An unknown name gives null: the category
     * list is then left as it is, but the null is still recorded, so the next change has no
     * previous type to carry a category from.
     */
    private void jComboBoxTipoCodiceCategorie22ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceCategorie22ActionPerformed
        IDatiTipoCodice tipoCodiceCategoria = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipoCodiceCategorie22.getSelectedItem().toString());
        if (tipoCodiceCategoria != null) {
            aggiornaCategoriaDefault22(ultimoTipoCodiceCategoria22, tipoCodiceCategoria);
        }
        ultimoTipoCodiceCategoria22 = tipoCodiceCategoria;
    }//GEN-LAST:event_jComboBoxTipoCodiceCategorie22ActionPerformed

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // A run is still in progress when the field is set, so the press is ignored.
        if (threadImportazione != null) {
            return;
        }
        // The import runs on its own thread, whose run calls importa, so this handler returns at
        // once.
        threadImportazione = new ThreadImportazione(this);
        threadImportazione.start();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonSfogliaFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSfogliaFileActionPerformed
        // Files can be filtered by the two extensions passed to SimpleFilter, and the all-files
        // filter stays available.
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("RailMLImport.selezionaFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter(".xml", ".railml");
        jfc.setFileFilter(filter);

        // determina directory corrente da valoriSalvati, se presente
        if (trenoBase.getValoriSalvati(nomeModulo).get("Directory") != null) {
            // The stored value is a File, the folder of the last chosen RailML file, and it opens
            // the chooser there.
            jfc.setCurrentDirectory((File) trenoBase.getValoriSalvati(nomeModulo).get("Directory"));
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderTextFieldNomeFile.setText(jfc.getSelectedFile().getPath());
            // Stores the parent folder rather than the file, so the next browse opens next to the
            // file just chosen.
            trenoBase.getValoriSalvati(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }//GEN-LAST:event_jButtonSfogliaFileActionPerformed

    private void jCheckBoxAutoTipoCodice10ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxAutoTipoCodice10ItemStateChanged
        // When automatic detection is on, generaInformazioniImportazione10 ignores this combo,
        // because is stays non-null and getTipoCodice10 returns the scanned type, so the combo is
        // disabled.
        jComboBoxTipoCodice10.setEnabled(!jCheckBoxAutoTipoCodice10.isSelected());
    }//GEN-LAST:event_jCheckBoxAutoTipoCodice10ItemStateChanged

    private void jCheckBoxAutoTipoCodice22ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxAutoTipoCodice22ItemStateChanged
        // Same rule for the four 2.2 code type combos: the getTipoCodice...22 helpers read them
        // only when automatic detection is off and is has been set to null.
        jComboBoxTipoCodiceOCP22.setEnabled(!jCheckBoxAutoTipoCodice22.isSelected());
        jComboBoxTipoCodiceAbbrevation22.setEnabled(!jCheckBoxAutoTipoCodice22.isSelected());
        jComboBoxTipoCodiceCategorie22.setEnabled(!jCheckBoxAutoTipoCodice22.isSelected());
        jComboBoxTipoCodiceBinari22.setEnabled(!jCheckBoxAutoTipoCodice22.isSelected());
    }//GEN-LAST:event_jCheckBoxAutoTipoCodice22ItemStateChanged

    private void jCheckBoxFiltraPerSource22ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxFiltraPerSource22ItemStateChanged
        // The source combo only matters while filtering is on; the options builder sets source to
        // null when the box is off.
        jComboBoxSource22.setEnabled(jCheckBoxFiltraPerSource22.isSelected());
    }//GEN-LAST:event_jCheckBoxFiltraPerSource22ItemStateChanged

    private void jCheckBoxFiltraPerSource10ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxFiltraPerSource10ItemStateChanged
        jComboBoxSource10.setEnabled(jCheckBoxFiltraPerSource10.isSelected());
    }//GEN-LAST:event_jCheckBoxFiltraPerSource10ItemStateChanged

    private void jCheckBoxForzaImportTreniSenzaCategoria22ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxForzaImportTreniSenzaCategoria22ItemStateChanged
        // The default category is read by generaInformazioniImportazione22 only when forcing the
        // import of trains without a category, so the combo follows this box.
        jComboBoxCategoriaPredefinita22.setEnabled(jCheckBoxForzaImportTreniSenzaCategoria22.isSelected());
    }//GEN-LAST:event_jCheckBoxForzaImportTreniSenzaCategoria22ItemStateChanged

    private void jCheckBoxForzaImportFamiglieSenzaPeriodicita22ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxForzaImportFamiglieSenzaPeriodicita22ItemStateChanged
        // Needs both boxes: for example, with family import off and this box on, the combo stays
        // disabled, matching the builder, which sets forzaImportazioneFamiglieSenzaPeriodicita
        // only when both boxes are selected.
        jComboBoxPeriodicitaFamigliaPredefinita22.setEnabled(
                jCheckBoxForzaImportFamiglieSenzaPeriodicita22.isSelected()
                && jCheckBoxImportaFamiglie22.isSelected()
        );
    }//GEN-LAST:event_jCheckBoxForzaImportFamiglieSenzaPeriodicita22ItemStateChanged

    private void jCheckBoxImportaFamiglie22ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxImportaFamiglie22ItemStateChanged
        // The forcing option depends on importing families. The handler below is called as well
        // because the default service combo depends on both boxes and would otherwise keep a stale
        // enabled state.
        jCheckBoxForzaImportFamiglieSenzaPeriodicita22.setEnabled(
                jCheckBoxImportaFamiglie22.isSelected()
        );
        jCheckBoxForzaImportFamiglieSenzaPeriodicita22ItemStateChanged(null);
    }//GEN-LAST:event_jCheckBoxImportaFamiglie22ItemStateChanged

    private void jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged
        // Same rule as the 2.2 version: the 1.0 default category is used only while forcing the
        // import of trains without a category.
        jComboBoxCategoriaPredefinita10.setEnabled(jCheckBoxForzaImportTreniSenzaCategoria10.isSelected());
    }//GEN-LAST:event_jCheckBoxForzaImportTreniSenzaCategoria10ItemStateChanged

    private void jComboBoxTipoCodice10ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodice10ActionPerformed
        // Mirrors the 2.2 handler, but this single combo drives both the code type and the
        // category list for 1.0; when the name is unknown the null is recorded and the category
        // list is left as it is.
        IDatiTipoCodice tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipoCodice10.getSelectedItem().toString());
        if (tipoCodice != null) {
            aggiornaCategoriaDefault10(ultimoTipoCodiceCategoria10, tipoCodice);
        }
        ultimoTipoCodiceCategoria10 = tipoCodice;
    }//GEN-LAST:event_jComboBoxTipoCodice10ActionPerformed

    private void jCheckBoxForzaBeginEndFermate10ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxForzaBeginEndFermate10ItemStateChanged
        // The transit option is available only while forcing begin and end times at stops is
        // selected.
        jCheckBoxForzaBeginEndTransiti10.setEnabled(jCheckBoxForzaBeginEndFermate10.isSelected());
    }//GEN-LAST:event_jCheckBoxForzaBeginEndFermate10ItemStateChanged

    private void jCheckBoxForzaBeginEndFermate22ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxForzaBeginEndFermate22ItemStateChanged
        jCheckBoxForzaBeginEndTransiti22.setEnabled(jCheckBoxForzaBeginEndFermate22.isSelected());
    }//GEN-LAST:event_jCheckBoxForzaBeginEndFermate22ItemStateChanged

    private void jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged
        // Same two-box rule as the 2.2 version, for the 1.0 default family service.
        jComboBoxPeriodicitaFamigliaPredefinita10.setEnabled(
                jCheckBoxForzaImportFamiglieSenzaPeriodicita10.isSelected()
                && jCheckBoxImportaFamiglie10.isSelected()
        );
    }//GEN-LAST:event_jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged

    private void jCheckBoxImportaFamiglie10ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxImportaFamiglie10ItemStateChanged
        // As with the 2.2 boxes, the forcing option follows family import, and the combo is
        // refreshed through its own handler.
        jCheckBoxForzaImportFamiglieSenzaPeriodicita10.setEnabled(
                jCheckBoxImportaFamiglie10.isSelected()
        );
        jCheckBoxForzaImportFamiglieSenzaPeriodicita10ItemStateChanged(null);
    }//GEN-LAST:event_jCheckBoxImportaFamiglie10ItemStateChanged

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        // Goes through close, which also flags a running import as cancelled before saving and
        // disposing.
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jButtonFileLogActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFileLogActionPerformed
        JFileChooser chooser = new JFileChooser();
        // "logDir" holds the full path of the last chosen log file rather than a folder.
        // JFileChooser.setCurrentDirectory uses the parent when given a file, so the chooser opens
        // in that file's folder, or in the working directory "." when nothing is stored.
        String logDir = (String) trenoBase.getValoriSalvati(nomeModulo).getOrDefault("logDir", ".");
        chooser.setCurrentDirectory(new File(logDir));
        chooser.setDialogTitle(testi.getString("RailMLImport.fileLog"));
        chooser.setAcceptAllFileFilterUsed(false);
        // An open dialog lets an existing file be picked; when the typed name does not exist yet,
        // inizializzaLog creates the file at the start of the run.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            placeHolderTextFieldFileLog.setText(chooser.getSelectedFile().toString());
            trenoBase.getValoriSalvati(nomeModulo).put("logDir", chooser.getSelectedFile().toString());
        }
    }//GEN-LAST:event_jButtonFileLogActionPerformed

    private void jCheckBoxImportaPeriodicita22ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxImportaPeriodicita22ActionPerformed
        // Registered as an action listener, so it runs on user clicks. setSelected calls in
        // caricaDati do not fire action events, and the constructor's null-event calls do not
        // include this handler.
        jCheckBoxSkipTreniInattivi22.setEnabled(jCheckBoxImportaPeriodicita22.isSelected());
    }//GEN-LAST:event_jCheckBoxImportaPeriodicita22ActionPerformed

    private void importa() {
        try {
            // Runs on ThreadImportazione. The path is trimmed, and an empty, missing or unreadable
            // file stops the run before the log is opened. The early return still runs the finally
            // block, which finds ii10 and ii22 null and shows no result message.
            String fileRailML = placeHolderTextFieldNomeFile.getText().trim();
            if (fileRailML.isEmpty() || !(new File(fileRailML).exists()) || !(new File(fileRailML).canRead())) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.fileRailMLNonValido"),
                        testi.getString("RailMLImport.fileRailMLNonValidoTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Opened before the options are built, so any addEvent call during the scan or the
            // import reaches this run's log.
            inizializzaLog();
            setInCaricamento(testi.getString("RailMLImport.importazioneInCorso"));
            setIndeterminate(true);
            setAnnullabile(false);
            // The 1.0 path runs only when its radio is selected; otherwise the 2.2 path runs.
            if (jRadioButtonRailML10.isSelected()) {
                // A false result ends the run here. Whether a result message follows depends only
                // on whether the options object was built, because the finally block checks ii10
                // and ii22, not this result.
                if (!importaRailML10()) {
                    return;
                }
            } else {
                if (!importaRailML22()) {
                    return;
                }
            }
        } finally {
            // comunica risultato
            if (ii10 != null) {
                // ii10 is set once generaInformazioniImportazione10 returned options, even if the
                // reader then returned false or threw. The message uses the reader's counts as its
                // first two arguments; for example, 120 imported and 3 not imported fill
                // placeholders {0} and {1} of the completed or cancelled text.
                if (ii10.isAnnullato) {
                    TrenoOptionPane.showMessageDialog(this,
                            MessageFormat.format(testi.getString("RailMLImport.annullato"),
                                    ii10.out.importati, ii10.out.nonImportati),
                            testi.getString("RailMLImport.annullatoTitolo"),
                            JOptionPane.PLAIN_MESSAGE);

                } else {
                    TrenoOptionPane.showMessageDialog(this,
                            MessageFormat.format(testi.getString("RailMLImport.completato"),
                                    ii10.out.importati, ii10.out.nonImportati),
                            testi.getString("RailMLImport.completatoTitolo"),
                            JOptionPane.PLAIN_MESSAGE);
                }
                // Cleared so a later annullaTask call or the next run does not see this finished
                // import.
                ii10 = null;
            }
            if (ii22 != null) {
                // Same report for 2.2, chosen by the cancellation flag that annullaTask sets on
                // ii22.
                if (ii22.isAnnullato) {
                    TrenoOptionPane.showMessageDialog(this,
                            MessageFormat.format(testi.getString("RailMLImport.annullato"),
                                    ii22.out.importati, ii22.out.nonImportati),
                            testi.getString("RailMLImport.annullatoTitolo"),
                            JOptionPane.PLAIN_MESSAGE);
                } else {
                    TrenoOptionPane.showMessageDialog(this,
                            MessageFormat.format(testi.getString("RailMLImport.completato"),
                                    ii22.out.importati, ii22.out.nonImportati),
                            testi.getString("RailMLImport.completatoTitolo"),
                            JOptionPane.PLAIN_MESSAGE);
                }
                ii22 = null;
            }
            // chiudi file di log
            if (this.logStream != null) {
                // Closing flushes the buffered stream, so the log file holds everything written
                // during the run.
                this.logStream.close();
            }
            // aggiorna interfaccia
            sblocca();
            // Reset last, after the report and the log closing, so OK can start a new import only
            // once this one has fully finished.
            this.threadImportazione = null;
        }
    }

    /**
     * Left empty: this window offers nothing to print.
     */
    @Override
    public void print() {
    }

    /**
     * Left empty: this window has nothing of its own to save; its form state is stored by
     * salvaDati when it closes.
     */
    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Order of shutdown: the frame is closed and a running import is flagged as cancelled;
        // then the form state is saved while the widgets can still be read; then the timetable
        // interface is released and the window disposed.
        super.closeTrenoFrame();
        annullaTask();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }

    /**
     * Left empty, so refresh notifications from the timetable interface leave the combos holding
     * the lists read in the constructor.
     */
    @Override
    public void dataRefreshed(DataRefreshedList drl) {
        
    }

    /**
     * Left empty: this dialog has no save button to update.
     */
    @Override
    public void aggiornaBottoneSalva() {
        
    }

    /**
     * Routes one event: to the in-memory log when no log file stream is open, otherwise to the
     * file.
     */
    protected void addEvent(String tipoEvento, String messaggio) {
        if (this.logStream == null) {
            // Created on demand in case addEvent is called before inizializzaLog has run.
            if (log == null) log = new TreeParserLog2();
            log.addEvent(tipoEvento, messaggio);
        } else {
            // When writing to a file, tipoEvento is dropped, and each message takes one line.
            this.logStream.println(messaggio);
        }
    }

    /**
     * It opens the log chosen on the form. A missing file is created first; if it cannot be
     * created, written or opened, messages go to a fresh in-memory log.
     */
    private void inizializzaLog() {
        if (jCheckBoxUsaFileLog.isSelected()) {
            File f = new File(placeHolderTextFieldFileLog.getText().trim());
            boolean scrivibile = true;
            // Only a missing file is created and tested for writability. An existing file goes
            // straight to FileOutputStream, and a failure to open it raises FileNotFoundException,
            // an IOException, which is caught below.
            if (!f.exists()) {
                try {
                    f.createNewFile();
                    scrivibile = f.canWrite();
                } catch (IOException ex) {
                    scrivibile = false;
                }
            }
            if (scrivibile) try {
                // FileOutputStream without the append flag truncates an existing file, so the log
                // holds only the current run. Output stays buffered until the buffer fills or
                // importa's finally block closes the stream.
                this.logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(f.getAbsoluteFile())));
                // With log null, addEvent writes to the stream for the rest of the run.
                this.log = null;
                return;
            } catch (IOException ex) {
                // Falls through to the in-memory log below.
            }
        }
        // Without a usable log file, every run starts with a fresh in-memory log.
        this.logStream = null;
        this.log = new TreeParserLog2();
    }

    private void caricaDati() {
        // SalvataggiFrame.carica runs first, and the explicit values below then set the widgets
        // from the same map; each getOrDefault supplies the value used when nothing has been saved
        // under that key.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        // In a ButtonGroup, setSelected(false) cannot deselect a radio, so the last true wins in
        // each group. With nothing saved, 2.2 gets true; with a saved 1.0 choice, 1.0 is set true
        // and the following false for 2.2 changes nothing.
        jRadioButtonRailML10.setSelected((Boolean) valoriSalvati.getOrDefault("RailML10", false));
        jRadioButtonRailML22.setSelected((Boolean) valoriSalvati.getOrDefault("RailML22", true));
        jCheckBoxAutoTipoCodice10.setSelected((Boolean) valoriSalvati.getOrDefault("autoTipoCodice10", true));
        // Falls back to the first name of getNomiTipiCodice, or null when there are none.
        // setSelectedItem fires the combo's action listener, which refills
        // jComboBoxCategoriaPredefinita10 for the chosen type; a name missing from the
        // non-editable combo leaves the selection unchanged.
        jComboBoxTipoCodice10.setSelectedItem(
                valoriSalvati.getOrDefault("TipoCodice10",
                        interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        jCheckBoxImportaPeriodicita10.setSelected((Boolean) valoriSalvati.getOrDefault("ImportaPeriodicita10", true));
        jRadioButtonNumeroTrenoDaID10.setSelected((Boolean) valoriSalvati.getOrDefault("NumeroTrenoDaID10", true));
        jRadioButtonNumeroTrenoDaTrainNumber10.setSelected((Boolean) valoriSalvati.getOrDefault("NumeroTrenoDaTrainNumber10", false));
        jRadioButtonNomeArcoDaSectionID10.setSelected((Boolean) valoriSalvati.getOrDefault("NomeArcoDaSectionID10", true));
        jRadioButtonNomeLineaDaSectionID10.setSelected((Boolean) valoriSalvati.getOrDefault("NomeLineaDaSectionID10", false));
        // Both track radios are driven from the single key NomeBinarioDaTrackInfo10 with opposite
        // values, so one of them receives true; with nothing saved, naming by track ID is
        // selected.
        jRadioButtonNomeBinarioDaTrackID10.setSelected(!(Boolean) valoriSalvati.getOrDefault("NomeBinarioDaTrackInfo10", false));
        jRadioButtonNomeBinarioDaTrackInfo10.setSelected((Boolean) valoriSalvati.getOrDefault("NomeBinarioDaTrackInfo10", false));
        jCheckBoxImportaFamiglie10.setSelected((Boolean) valoriSalvati.getOrDefault("ImportaFamiglie10", true));
        jCheckBoxForzaBeginEndFermate10.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaBeginEndFermate10", true));
        jCheckBoxForzaBeginEndTransiti10.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaBeginEndTransiti10", true));
        jCheckBoxFiltraPerSource10.setSelected((Boolean) valoriSalvati.getOrDefault("FiltraPerSource10", true));
        jComboBoxSource10.setSelectedItem(valoriSalvati.getOrDefault("Source10", Source.planned.toString()));
        jCheckBoxForzaImportTreniSenzaCategoria10.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaImportTreniSenzaCategoria10", true));
        jCheckBoxForzaImportFamiglieSenzaPeriodicita10.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaImportFamiglieSenzaPeriodicita10", true));
        // The family service combo keeps the first, case-insensitively smallest name filled by the
        // constructor unless a saved name exists and is still in the list.
        if (valoriSalvati.containsKey("PeriodicitaFamigliaPredefinita10")) {
            jComboBoxPeriodicitaFamigliaPredefinita10.setSelectedItem(valoriSalvati.get("PeriodicitaFamigliaPredefinita10"));
        }
        jCheckBoxAutoTipoCodice22.setSelected((Boolean) valoriSalvati.getOrDefault("autoTipoCodice22", true));
        // The four 2.2 code type combos share the same fallback, the first code type name;
        // choosing the categories type also refills jComboBoxCategoriaPredefinita22 through its
        // action listener.
        jComboBoxTipoCodiceOCP22.setSelectedItem(
                valoriSalvati.getOrDefault("TipoCodiceOCP22",
                        interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        jComboBoxTipoCodiceAbbrevation22.setSelectedItem(
                valoriSalvati.getOrDefault("TipoCodiceAbbrevation22",
                        interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        jComboBoxTipoCodiceCategorie22.setSelectedItem(
                valoriSalvati.getOrDefault("TipoCodiceCategorie22",
                        interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        jComboBoxTipoCodiceBinari22.setSelectedItem(
                valoriSalvati.getOrDefault("TipoCodiceBinari22",
                        interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        jCheckBoxImportaPeriodicita22.setSelected((Boolean) valoriSalvati.getOrDefault("ImportaPeriodicita22", true));
        jCheckBoxSkipTreniInattivi22.setSelected((Boolean) valoriSalvati.getOrDefault("SkipTreniInattivi22", true));
        jCheckBoxForzaImportTreniSenzaCategoria22.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaImportTreniSenzaCategoria22", true));
        // The limit is stored as a string; salvaDati normalises it through Integer.parseInt, and
        // importaRailML22 parses it again before importing.
        jTextFieldMaxPassInt.setText((String) valoriSalvati.getOrDefault("MaxPassaggiInterpolati", "20"));
        String nomeCategoria = null;
        // Picks the description that sorts first ignoring case among the categories of the chosen
        // code type. For example, "Regionale", "espresso" and "IC" give "espresso", since e sorts
        // before r and before i. The loop stops at once when the code type combo is empty.
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            String descrTipoCodiceCat = (String) jComboBoxTipoCodice10.getSelectedItem();
            if (descrTipoCodiceCat == null) {
                break;
            }
            IDatiTipoCodice tipoCodiceCategoria = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(descrTipoCodiceCat);
            String descr = dct.getDescrizione(tipoCodiceCategoria);
            if (nomeCategoria == null) {
                nomeCategoria = descr;
            }
            if ((descr != null) && (descr.compareToIgnoreCase(nomeCategoria) < 0)) {
                nomeCategoria = descr;
            }
        }
        // A saved category takes priority over the computed one. setSelectedItem ignores a
        // description that is not listed under the current code type, and then the combo keeps its
        // current selection.
        if (valoriSalvati.containsKey("CategoriaPredefinita10")) {
            jComboBoxCategoriaPredefinita10.setSelectedItem(valoriSalvati.get("CategoriaPredefinita10"));
        } else if (nomeCategoria != null) {
            jComboBoxCategoriaPredefinita10.setSelectedItem(nomeCategoria);
        }

        // Same choice of a first description for 2.2, driven by the code type picked in
        // jComboBoxTipoCodiceCategorie22.
        nomeCategoria = null;
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            String descrTipoCodiceCat = (String) jComboBoxTipoCodiceCategorie22.getSelectedItem();
            if (descrTipoCodiceCat == null) {
                break;
            }
            IDatiTipoCodice tipoCodiceCategoria = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(descrTipoCodiceCat);
            String descr = dct.getDescrizione(tipoCodiceCategoria);
            if (nomeCategoria == null) {
                nomeCategoria = descr;
            }
            if ((descr != null) && (descr.compareToIgnoreCase(nomeCategoria) < 0)) {
                nomeCategoria = descr;
            }
        }
        if (valoriSalvati.containsKey("CategoriaPredefinita22")) {
            jComboBoxCategoriaPredefinita22.setSelectedItem(valoriSalvati.get("CategoriaPredefinita22"));
        } else if (nomeCategoria != null) {
            jComboBoxCategoriaPredefinita22.setSelectedItem(nomeCategoria);
        }
        if (valoriSalvati.containsKey("PeriodicitaFamigliaPredefinita22")) {
            jComboBoxPeriodicitaFamigliaPredefinita22.setSelectedItem(valoriSalvati.get("PeriodicitaFamigliaPredefinita22"));
        }
        // The 2.2 train number group has three radios. With nothing saved, both TrainNumber and
        // TrainPartNumber default to true, and TrainPartNumber, set last, ends up selected.
        jRadioButtonNumeroTrenoDaID22.setSelected((Boolean) valoriSalvati.getOrDefault("NumeroTrenoDaID22", false));
        jRadioButtonNumeroTrenoDaTrainNumber22.setSelected((Boolean) valoriSalvati.getOrDefault("NumeroTrenoDaTrainNumber22", true));
        jRadioButtonNumeroTrenoDaTrainPartNumber22.setSelected((Boolean) valoriSalvati.getOrDefault("NumeroTrenoDaTrainPartNumber22", true));
        jRadioButtonNomeArcoDaSection22.setSelected((Boolean) valoriSalvati.getOrDefault("NomeArcoDaSection22", false));
        jRadioButtonNomeLineaDaSection22.setSelected((Boolean) valoriSalvati.getOrDefault("NomeLineaDaSection22", true));
        // The key VelocitaMassimaArco22 holds the Composizione radio and
        // VelocitaMassimaComposizione22 holds the Arco radio, exactly as salvaDati writes them, so
        // the state round-trips. Change both sides together if either changes; with nothing saved,
        // Composizione is selected.
        jRadioButtonFormationSpeedComposizione22.setSelected((Boolean) valoriSalvati.getOrDefault("VelocitaMassimaArco22", true));
        jRadioButtonFormationSpeedArco22.setSelected((Boolean) valoriSalvati.getOrDefault("VelocitaMassimaComposizione22", false));
        jCheckBoxImportaFamiglie22.setSelected((Boolean) valoriSalvati.getOrDefault("ImportaFamiglie22", true));
        jCheckBoxForzaBeginEndFermate22.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaBeginEndFermate22", true));
        jCheckBoxForzaBeginEndTransiti22.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaBeginEndTransiti22", true));
        jCheckBoxForzaImportFamiglieSenzaPeriodicita22.setSelected((Boolean) valoriSalvati.getOrDefault("ForzaImportFamiglieSenzaPeriodicita22", true));
        jCheckBoxUsaNumeriTrenoAddizionali22.setSelected((Boolean) valoriSalvati.getOrDefault("UsaNumeriTrenoAddizionali22", true));
        // Unlike the 1.0 filter, filtering 2.2 files by source starts switched off when nothing
        // has been saved.
        jCheckBoxFiltraPerSource22.setSelected((Boolean) valoriSalvati.getOrDefault("FiltraPerSource22", false));
        jComboBoxSource22.setSelectedItem(valoriSalvati.getOrDefault("Source22", Source.planned.toString()));
    }

    private void salvaDati() {
        // Explicit values are written after SalvataggiFrame.salva into the same map. The map
        // belongs to trenoBase, so the values outlive this dialog and caricaDati reads them back
        // when the dialog is next opened.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        // TipoCodice10 is written again without the null check a few lines below, so the value
        // kept is the current selection, null included.
        if (null != jComboBoxTipoCodice10.getSelectedItem()) {
            valoriSalvati.put("TipoCodice10", jComboBoxTipoCodice10.getSelectedItem());
        }
        valoriSalvati.put("RailML10", jRadioButtonRailML10.isSelected());
        valoriSalvati.put("RailML22", jRadioButtonRailML22.isSelected());
        valoriSalvati.put("autoTipoCodice10", jCheckBoxAutoTipoCodice10.isSelected());
        valoriSalvati.put("TipoCodice10", jComboBoxTipoCodice10.getSelectedItem());
        valoriSalvati.put("ImportaPeriodicita10", jCheckBoxImportaPeriodicita10.isSelected());
        valoriSalvati.put("ForzaImportTreniSenzaCategoria10", jCheckBoxForzaImportTreniSenzaCategoria10.isSelected());
        try {
            // Stores the parsed number back as text, so "015" is kept as "15". Text that does not
            // parse, such as " 15" with a leading space or an empty field, stores "20".
            valoriSalvati.put("MaxPassaggiInterpolati", "" + Integer.parseInt(jTextFieldMaxPassInt.getText()));
        } catch (NumberFormatException nfe) {
            valoriSalvati.put("MaxPassaggiInterpolati", "20");
        }
        valoriSalvati.put("CategoriaPredefinita10", jComboBoxCategoriaPredefinita10.getSelectedItem());
        valoriSalvati.put("PeriodicitaFamigliaPredefinita10", jComboBoxPeriodicitaFamigliaPredefinita10.getSelectedItem());
        valoriSalvati.put("NumeroTrenoDaID10", jRadioButtonNumeroTrenoDaID10.isSelected());
        valoriSalvati.put("NumeroTrenoDaTrainNumber10", jRadioButtonNumeroTrenoDaTrainNumber10.isSelected());
        valoriSalvati.put("NomeArcoDaSectionID10", jRadioButtonNomeArcoDaSectionID10.isSelected());
        valoriSalvati.put("NomeLineaDaSectionID10", jRadioButtonNomeLineaDaSectionID10.isSelected());
        valoriSalvati.put("NomeBinarioDaTrackInfo10", jRadioButtonNomeBinarioDaTrackInfo10.isSelected());
        valoriSalvati.put("ImportaFamiglie10", jCheckBoxImportaFamiglie10.isSelected());
        valoriSalvati.put("ForzaBeginEndFermate10", jCheckBoxForzaBeginEndFermate10.isSelected());
        valoriSalvati.put("ForzaBeginEndTransiti10", jCheckBoxForzaBeginEndTransiti10.isSelected());
        valoriSalvati.put("ForzaImportFamiglieSenzaPeriodicita10", jCheckBoxForzaImportFamiglieSenzaPeriodicita10.isSelected());
        valoriSalvati.put("FiltraPerSource10", jCheckBoxFiltraPerSource10.isSelected());
        valoriSalvati.put("Source10", jComboBoxSource10.getSelectedItem());

        valoriSalvati.put("autoTipoCodice22", jCheckBoxAutoTipoCodice22.isSelected());
        valoriSalvati.put("TipoCodiceOCP22", jComboBoxTipoCodiceOCP22.getSelectedItem());
        valoriSalvati.put("TipoCodiceAbbrevation22", jComboBoxTipoCodiceAbbrevation22.getSelectedItem());
        valoriSalvati.put("TipoCodiceCategorie22", jComboBoxTipoCodiceCategorie22.getSelectedItem());
        valoriSalvati.put("TipoCodiceBinari22", jComboBoxTipoCodiceBinari22.getSelectedItem());
        valoriSalvati.put("ImportaPeriodicita22", jCheckBoxImportaPeriodicita22.isSelected());
        valoriSalvati.put("SkipTreniInattivi22", jCheckBoxSkipTreniInattivi22.isSelected());
        valoriSalvati.put("ForzaImportTreniSenzaCategoria22", jCheckBoxForzaImportTreniSenzaCategoria22.isSelected());
        valoriSalvati.put("CategoriaPredefinita22", jComboBoxCategoriaPredefinita22.getSelectedItem());
        valoriSalvati.put("PeriodicitaFamigliaPredefinita22", jComboBoxPeriodicitaFamigliaPredefinita22.getSelectedItem());
        valoriSalvati.put("NumeroTrenoDaID22", jRadioButtonNumeroTrenoDaID22.isSelected());
        valoriSalvati.put("NumeroTrenoDaTrainNumber22", jRadioButtonNumeroTrenoDaTrainNumber22.isSelected());
        valoriSalvati.put("NumeroTrenoDaTrainPartNumber22", jRadioButtonNumeroTrenoDaTrainPartNumber22.isSelected());
        valoriSalvati.put("NomeArcoDaSection22", jRadioButtonNomeArcoDaSection22.isSelected());
        valoriSalvati.put("NomeLineaDaSection22", jRadioButtonNomeLineaDaSection22.isSelected());
        valoriSalvati.put("VelocitaMassimaArco22", jRadioButtonFormationSpeedComposizione22.isSelected());
        valoriSalvati.put("VelocitaMassimaComposizione22", jRadioButtonFormationSpeedArco22.isSelected());
        valoriSalvati.put("ImportaFamiglie22", jCheckBoxImportaFamiglie22.isSelected());
        valoriSalvati.put("ForzaBeginEndFermate22", jCheckBoxForzaBeginEndFermate22.isSelected());
        valoriSalvati.put("ForzaBeginEndTransiti22", jCheckBoxForzaBeginEndTransiti22.isSelected());
        valoriSalvati.put("ForzaImportFamiglieSenzaPeriodicita22", jCheckBoxForzaImportFamiglieSenzaPeriodicita22.isSelected());
        valoriSalvati.put("UsaNumeriTrenoAddizionali22", jCheckBoxUsaNumeriTrenoAddizionali22.isSelected());
        valoriSalvati.put("FiltraPerSource22", jCheckBoxFiltraPerSource22.isSelected());
        valoriSalvati.put("Source22", jComboBoxSource22.getSelectedItem());
    }

    private void caricaTesti() {
        // Replaces the placeholder texts set in initComponents with localized ones from the
        // bundle. A key missing from the bundle throws MissingResourceException out of the
        // constructor.
        this.setTitle(testi.getString("RailMLImport.titolo"));
        jLabelNomeFile.setText(testi.getString("RailMLImport.nomeFile"));
        placeHolderTextFieldNomeFile.setPlaceholder(testi.getString("RailMLImport.nomeFile"));
        jButtonSfogliaFile.setText(testi.getString("RailMLImport.sfoglia"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jCheckBoxUsaFileLog.setText(testi.getString("RailMLImport.usaFileLog"));
        placeHolderTextFieldFileLog.setPlaceholder(testi.getString("RailMLImport.fileLog"));
        jButtonFileLog.setText(testi.getString("RailMLImport.sfogliaFileLog"));
        jRadioButtonRailML10.setText(testi.getString("RailMLImport.railML10"));
        // The 2.2 format radio takes its label from the key railML23.
        jRadioButtonRailML22.setText(testi.getString("RailMLImport.railML23"));
        jLabelCollezioni.setText(testi.getString("RailMLImport.collezioni"));
        // 1.0
        jCheckBoxAutoTipoCodice10.setText(testi.getString("RailMLImport.selezioneAutomaticaTipoCodice10"));
        jCheckBoxFiltraPerSource10.setText(testi.getString("RailMLImport.filtraPerSource10"));
        jCheckBoxForzaBeginEndFermate10.setText(testi.getString("RailMLImport.forzaInizioFineFermate10"));
        jCheckBoxForzaBeginEndTransiti10.setText(testi.getString("RailMLImport.forzaInizioFineTransiti10"));
        jCheckBoxForzaImportTreniSenzaCategoria10.setText(testi.getString("RailMLImport.forzaImportazioneTreniSenzaCategoria10"));
        jCheckBoxImportaFamiglie10.setText(testi.getString("RailMLImport.importaFamiglie10"));
        jCheckBoxImportaPeriodicita10.setText(testi.getString("RailMLImport.importaPeriodicita10"));
        jLabelTipoCodice10.setText(testi.getString("RailMLImport.tipoCodice10"));
        jRadioButtonNomeArcoDaSectionID10.setText(testi.getString("RailMLImport.sectionIDContieneNomeArco10"));
        jRadioButtonNomeLineaDaSectionID10.setText(testi.getString("RailMLImport.sectionIDContieneNomeLinea10"));
        jRadioButtonNumeroTrenoDaID10.setText(testi.getString("RailMLImport.usaIDComeNumeroTreno10"));
        jRadioButtonNumeroTrenoDaTrainNumber10.setText(testi.getString("RailMLImport.usaTrainNumberComeNumeroTreno10"));
        jRadioButtonNomeBinarioDaTrackID10.setText(testi.getString("RailMLImport.nomeBinarioDaTrackID10"));
        jRadioButtonNomeBinarioDaTrackInfo10.setText(testi.getString("RailMLImport.nomeBinarioDaTrackInfo10"));
        jCheckBoxForzaImportFamiglieSenzaPeriodicita10.setText(testi.getString("RailMLImport.forzaImportazioneFamigliaSenzaPeriodicita10"));
        // 2.2
        jCheckBoxAutoTipoCodice22.setText(testi.getString("RailMLImport.selezioneAutomaticaTipoCodice22"));
        jCheckBoxFiltraPerSource22.setText(testi.getString("RailMLImport.filtraPerSource22"));
        jCheckBoxForzaBeginEndFermate22.setText(testi.getString("RailMLImport.forzaInizioFineFermate22"));
        jCheckBoxForzaBeginEndTransiti22.setText(testi.getString("RailMLImport.forzaInizioFineTransiti22"));
        jCheckBoxForzaImportTreniSenzaCategoria22.setText(testi.getString("RailMLImport.forzaImportazioneTreniSenzaCategoria22"));
        jCheckBoxImportaFamiglie22.setText(testi.getString("RailMLImport.importaFamiglie22"));
        jCheckBoxImportaPeriodicita22.setText(testi.getString("RailMLImport.importaPeriodicita22"));
        jCheckBoxSkipTreniInattivi22.setText(testi.getString("RailMLImport.skipTreniInattivi22"));
        jCheckBoxUsaNumeriTrenoAddizionali22.setText(testi.getString("RailMLImport.usaNumeroTrenoAddizionaleDovePossibile22"));
        jLabelTipoCodiceAbbrevation22.setText(testi.getString("RailMLImport.tipoCodiceAbbrevation22"));
        jLabelTipoCodiceCategorie22.setText(testi.getString("RailMLImport.tipoCodiceCategorie22"));
        jLabelTipoCodiceOCP22.setText(testi.getString("RailMLImport.tipoCodiceOCP22"));
        jLabelTipoCodiceBinari22.setText(testi.getString("RailMLImport.tipoCodiceBinari22"));
        jRadioButtonNomeArcoDaSection22.setText(testi.getString("RailMLImport.sectionContieneNomeArco22"));
        jRadioButtonNomeLineaDaSection22.setText(testi.getString("RailMLImport.sectionContieneNomeLinea22"));
        jRadioButtonFormationSpeedArco22.setText(testi.getString("RailMLImport.formationSpeedArco22"));
        jRadioButtonFormationSpeedComposizione22.setText(testi.getString("RailMLImport.formationSpeedComposizione22"));
        jRadioButtonNumeroTrenoDaID22.setText(testi.getString("RailMLImport.usaIDComeNumeroTreno22"));
        jRadioButtonNumeroTrenoDaTrainNumber22.setText(testi.getString("RailMLImport.usaTrainNumberComeNumeroTreno22"));
        jRadioButtonNumeroTrenoDaTrainPartNumber22.setText(testi.getString("RailMLImport.usaTrainPartNumberComeNumeroTreno22"));
        jCheckBoxForzaImportFamiglieSenzaPeriodicita22.setText(testi.getString("RailMLImport.forzaImportazioneFamigliaSenzaPeriodicita22"));
        jLabelMaxPassInterpolati.setText(testi.getString("RailMLImport.maxPassaggiInterpolati"));
    }

    private void riempiComboBoxTipiCodice() {
        // The five code type combos are emptied and refilled in the order of getTipiCodice.
        // getTipoCodice10 and the getTipoCodice...22 helpers rely on that order, because they
        // index getTipiCodice with the combo's selected index: the third item maps to get(2).
        jComboBoxTipoCodice10.removeAllItems();
        jComboBoxTipoCodiceOCP22.removeAllItems();
        jComboBoxTipoCodiceAbbrevation22.removeAllItems();
        jComboBoxTipoCodiceCategorie22.removeAllItems();
        jComboBoxTipoCodiceBinari22.removeAllItems();
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            // The map for a code type is stored before its description is added to the combos.
            // Adding the first item to an empty combo selects it and fires the action listener,
            // which reads this map.
            mapDescrizioneCategorie.put(dtc, new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER));
            for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                String desc = dct.getDescrizione(dtc);
                // Categories without a description for this code type are left out of its map and
                // so out of the category combo. Keys compare ignoring case, so "IC" and "ic" from
                // two categories share one key and keep the ID put last.
                if (desc != null) {
                    mapDescrizioneCategorie.get(dtc).put(desc, dct.getID());
                }
            }
            jComboBoxTipoCodice10.addItem(dtc.getDescrizione());
            jComboBoxTipoCodiceOCP22.addItem(dtc.getDescrizione());
            jComboBoxTipoCodiceAbbrevation22.addItem(dtc.getDescrizione());
            jComboBoxTipoCodiceCategorie22.addItem(dtc.getDescrizione());
            jComboBoxTipoCodiceBinari22.addItem(dtc.getDescrizione());
        }
    }

    /**
     * Refills the default category combo for a new code type while keeping the same category when
     * it can. The old selection is turned into a category ID under the previous type, and that ID
     * is turned back into a description under the new type.
     */
    private void aggiornaCategoriaDefault22(IDatiTipoCodice ultimoTipoCodiceCategoria, IDatiTipoCodice tipoCodiceCategoria) {
        if (jComboBoxTipoCodiceCategorie22.getSelectedItem() != null) { // questa combo viene svuotata ogni qual volta si cambia il tipo codice
            // ricorda la categoria default selezionata
            Integer idSelezioneCategoria = null;
            if ((ultimoTipoCodiceCategoria != null) && (jComboBoxCategoriaPredefinita22.getSelectedItem() != null)) {
                // Case-insensitive lookup in the previous type's map; a description not found
                // there leaves the ID null, and the combo then keeps its first entry.
                idSelezioneCategoria = mapDescrizioneCategorie.get(ultimoTipoCodiceCategoria).get((String) jComboBoxCategoriaPredefinita22.getSelectedItem());
            }
            // After removeAllItems, the first description added becomes selected, so without a
            // carried ID the combo shows the alphabetically first entry of the new type.
            jComboBoxCategoriaPredefinita22.removeAllItems();
            for (String descr : mapDescrizioneCategorie.get(tipoCodiceCategoria).keySet()) {
                jComboBoxCategoriaPredefinita22.addItem(descr);
            }
            // seleziona la categoria default corrispondente
            if (idSelezioneCategoria != null) {
                // Example: category ID 4 shown as "IC" under the old type is shown as "Intercity"
                // if that is its description under the new type. If it has no description there,
                // the first entry stays selected.
                IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idSelezioneCategoria);
                String desc = dct.getDescrizione(tipoCodiceCategoria);
                if (desc != null) {
                    jComboBoxCategoriaPredefinita22.setSelectedItem(desc);
                }
            }
        }
    }

    /**
     * Same carrying of the category across code types as aggiornaCategoriaDefault22, for the
     * single 1.0 code type combo and jComboBoxCategoriaPredefinita10.
     */
    private void aggiornaCategoriaDefault10(IDatiTipoCodice ultimoTipoCodiceCategoria, IDatiTipoCodice tipoCodiceCategoria) {
        if (jComboBoxTipoCodice10.getSelectedItem() != null) { // questa combo viene svuotata ogni qual volta si cambia il tipo codice
            // ricorda la categoria default selezionata
            Integer idSelezioneCategoria = null;
            if ((ultimoTipoCodiceCategoria != null) && (jComboBoxCategoriaPredefinita10.getSelectedItem() != null)) {
                idSelezioneCategoria = mapDescrizioneCategorie.get(ultimoTipoCodiceCategoria).get((String) jComboBoxCategoriaPredefinita10.getSelectedItem());
            }
            jComboBoxCategoriaPredefinita10.removeAllItems();
            for (String descr : mapDescrizioneCategorie.get(tipoCodiceCategoria).keySet()) {
                jComboBoxCategoriaPredefinita10.addItem(descr);
            }
            // seleziona la categoria default corrispondente
            if (idSelezioneCategoria != null) {
                IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idSelezioneCategoria);
                String desc = dct.getDescrizione(tipoCodiceCategoria);
                if (desc != null) {
                    jComboBoxCategoriaPredefinita10.setSelectedItem(desc);
                }
            }
        }
    }

    /**
     * Copies the 1.0 form into a fresh options object, then scans the file to fill in what the
     * form cannot know. It returns null when the scan fails, a dialog is dismissed or a required
     * default is missing, and importaRailML10 then stops without importing.
     */
    private InformazioniImportazione10 generaInformazioniImportazione10() {
        // genera informazioni per importazione
        InformazioniImportazione10 ii = new InformazioniImportazione10();
        ii.forzaBeginEndFermate = jCheckBoxForzaBeginEndFermate10.isSelected();
        ii.forzaBeginEndTransiti = jCheckBoxForzaBeginEndTransiti10.isSelected();
        ii.file = new File(placeHolderTextFieldNomeFile.getText().trim());
        ii.importaFamiglia = jCheckBoxImportaFamiglie10.isSelected();
        ii.importaPeriodicita = jCheckBoxImportaPeriodicita10.isSelected();
        ii.numeroTrenoDaID = jRadioButtonNumeroTrenoDaID10.isSelected();
        ii.nomeArcoDaSection = jRadioButtonNomeArcoDaSectionID10.isSelected();
        ii.nomeBinarioStazioneDaInfo = jRadioButtonNomeBinarioDaTrackInfo10.isSelected();
        // A null source means no filtering; otherwise the selected string is converted with
        // RailMLImportQR.Source.valueOf.
        ii.source = jCheckBoxFiltraPerSource10.isSelected() ? RailMLImportQR.Source.valueOf((String) jComboBoxSource10.getSelectedItem()) : null;
        ii.rmi = this;
        ii.trenoBase = trenoBase;
        ii.isAnnullato = false;
        ii.datiCollezione = collezioneComboBoxModel.getSelectedObject();

        setMessaggio(testi.getString("RailMLImport.scansione"));
        // The scan is told whether periodicity is imported; a null result means the scan failed,
        // and the user is warned.
        InformazioniScan10 is = RailMLScanner10.scan(interfacciaOrario, ii.file, ii.importaPeriodicita);
        if (is == null) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("RailMLImport.scanNonRiuscito"),
                    testi.getString("RailMLImport.scanNonRiuscitoTitolo"),
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // The user is asked for a period only when the file offers more than one. With one period
        // or none, timetablePeriodID keeps its initial value; closing the dialog without a choice
        // leaves timetablePeriod null and aborts.
        if (is.timetablePeriods.size() > 1) {
            SelezioneTimetablePeriodDialog10 stpd = new SelezioneTimetablePeriodDialog10(this, true, is.timetablePeriods.values(), testi, trenoBase);
            stpd.setVisible(true);
            if (stpd.timetablePeriod == null) {
                return null;
            }
            ii.timetablePeriodID = stpd.timetablePeriod;
        }

        // With automatic detection, the scanned code type is used, or the first known code type
        // when none was detected, and the user must confirm it next to its match score. Without
        // it, is is set to null, so getTipoCodice10 reads the combo instead.
        if (jCheckBoxAutoTipoCodice10.isSelected()) {
            if (is.tipoCodice10 == null) {
                is.tipoCodice10 = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            }
            if (is.tipoCodice10 != null) {
                String descrTipoCodice
                        = (is.tipoCodice10 == null)
                        ? testi.getString("RailMLImport.nessuno")
                        : is.tipoCodice10.getDescrizione();
                // opzioni e tipo messaggio propri di TrenoOptionPane; 11 indica la conferma
                int res = TrenoOptionPane.showConfirmDialog(this,
                        MessageFormat.format(testi.getString("RailMLImport.tipiCodiceRiconosciuti10"),
                                descrTipoCodice,
                                floatFormatter.format(is.numeroMatchPosID)),
                        testi.getString("RailMLImport.tipiCodiceRiconosciutiTitolo10"),
                        7,
                        5);
                if (res != 11) {
                    return null;
                }
            }
        } else {
            is = null;
        }
        // Resolved after the confirmation step, so a rejected detection never reaches the options.
        ii.tipoCodice = getTipoCodice10(is);
        ii.forzaImportazioneTreniSenzaCategoria = jCheckBoxForzaImportTreniSenzaCategoria10.isSelected();

        // A default category is needed only when forcing the import of trains without a category;
        // an empty combo stops the run with a warning.
        if (ii.forzaImportazioneTreniSenzaCategoria) {
            if (jComboBoxCategoriaPredefinita10.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.categoriaNulla"),
                        testi.getString("RailMLImport.categoriaNullaTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return null;
            }
            // The description is looked up under the tipo codice chosen in jComboBoxTipoCodice10
            // (kept in ultimoTipoCodiceCategoria10), whose descriptions the category combo lists.
            // The ID is null when that description is not listed for this tipo codice.
            ii.idCategoriaPredefinita = mapDescrizioneCategorie.get(ultimoTipoCodiceCategoria10 != null ? ultimoTipoCodiceCategoria10 : ii.tipoCodice).get((String) jComboBoxCategoriaPredefinita10.getSelectedItem());
        }
        ii.forzaImportazioneFamiglieSenzaPeriodicita = jCheckBoxForzaImportFamiglieSenzaPeriodicita10.isSelected() && jCheckBoxImportaFamiglie10.isSelected();
        // Both boxes must be on, the same rule that enables the service combo; an empty combo
        // stops the run with a warning.
        if (ii.forzaImportazioneFamiglieSenzaPeriodicita) {
            if (jComboBoxPeriodicitaFamigliaPredefinita10.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.periodicitaFamigliaNulla"),
                        testi.getString("RailMLImport.periodicitaFamigliaNullaTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return null;
            }
            // Resolved through the service name map used to fill the combo; a name not in the map
            // gives null.
            ii.idServizioFamigliaPredefinita
                    = interfacciaOrario.getPeriodicita().getNomiCompletiServizi().get((String) jComboBoxPeriodicitaFamigliaPredefinita10.getSelectedItem());
        }
        return ii;
    }

    /**
     * Copies the 2.2 form into a fresh options object, whose Out counters start at zero, scans the
     * file and resolves the four code types. It returns null when the scan fails, a dialog is
     * dismissed or a required default is missing.
     */
    private InformazioniImportazione22 generaInformazioniImportazione22() {
        InformazioniImportazione22 ii = new InformazioniImportazione22();
        ii.forzaBeginEndFermate = jCheckBoxForzaBeginEndFermate22.isSelected();
        ii.forzaBeginEndTransiti = jCheckBoxForzaBeginEndTransiti22.isSelected();
        ii.file = new File(placeHolderTextFieldNomeFile.getText().trim());
        ii.importaFamiglia = jCheckBoxImportaFamiglie22.isSelected();
        ii.importaPeriodicita = jCheckBoxImportaPeriodicita22.isSelected();
        ii.skipTreniInattivi = jCheckBoxSkipTreniInattivi22.isSelected();
        ii.nomeArcoDaSection = jRadioButtonNomeArcoDaSection22.isSelected();
        ii.numeroTrenoDaID = jRadioButtonNumeroTrenoDaID22.isSelected();
        ii.numeroTrenoDaTrainPart = jRadioButtonNumeroTrenoDaTrainPartNumber22.isSelected();
        // A null source means no filtering; otherwise the selected string becomes a constant of
        // this class's Source.
        ii.source = jCheckBoxFiltraPerSource22.isSelected() ? Source.valueOf((String) jComboBoxSource22.getSelectedItem()) : null;
        ii.usaNumeroTrenoAggiuntivo = jCheckBoxUsaNumeriTrenoAddizionali22.isSelected();
        // True only when the Arco speed radio is chosen; with Composizione chosen it stays false.
        ii.importaVelocitaMassimaArco = jRadioButtonFormationSpeedArco22.isSelected();
        ii.rmi = this;
        ii.trenoBase = trenoBase;
        ii.isAnnullato = false;
        ii.datiCollezione = collezioneComboBoxModel.getSelectedObject();

        setMessaggio(testi.getString("RailMLImport.scansione"));
        InformazioniScan22 is = RailMLScanner22.scan(interfacciaOrario, ii.file, ii.importaPeriodicita);
        if (is == null) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("RailMLImport.scanNonRiuscito"),
                    testi.getString("RailMLImport.scanNonRiuscitoTitolo"),
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // Same single-period rule as for 1.0; the chosen period is stored as timetablePeriodRef.
        if (is.timetablePeriods.size() > 1) {
            SelezioneTimetablePeriodDialog22 stpd = new SelezioneTimetablePeriodDialog22(this, true, is.timetablePeriods.values(), testi, trenoBase);
            stpd.setVisible(true);
            if (stpd.timetablePeriod == null) {
                return null;
            }
            ii.timetablePeriodRef = stpd.timetablePeriod;
        }

        // Each of the four detected code types falls back on its own to the first known code type,
        // so a partial detection still yields four values to confirm.
        if (jCheckBoxAutoTipoCodice22.isSelected()) {
            if (is.tipoCodiceCode22 == null) {
                is.tipoCodiceCode22 = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            }
            if (is.tipoCodiceCategorie22 == null) {
                is.tipoCodiceCategorie22 = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            }
            if (is.tipoCodiceOCP22 == null) {
                is.tipoCodiceOCP22 = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            }
            if (is.tipoCodiceBinari22 == null) {
                is.tipoCodiceBinari22 = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            }
            // The four descriptions and then their four scores, in the order OCP, abbreviations,
            // categories, tracks, fill placeholders {0} to {7} of the confirmation text.
            if ((is.tipoCodiceOCP22 != null)
                    && (is.tipoCodiceCode22 != null)
                    && (is.tipoCodiceCategorie22 != null)
                    && (is.tipoCodiceBinari22 != null)) {
                String descrOCP = is.tipoCodiceOCP22.getDescrizione();
                String descrAbbrevations = is.tipoCodiceCode22.getDescrizione();
                String descrCategorie = is.tipoCodiceCategorie22.getDescrizione();
                String descrBinari = is.tipoCodiceBinari22.getDescrizione();
                // opzioni e tipo messaggio propri di TrenoOptionPane; 11 indica la conferma
                int res = TrenoOptionPane.showConfirmDialog(this,
                        MessageFormat.format(testi.getString("RailMLImport.tipiCodiceRiconosciuti22"),
                                descrOCP,
                                descrAbbrevations,
                                descrCategorie,
                                descrBinari,
                                floatFormatter.format(is.numeroMatchOCP22),
                                floatFormatter.format(is.numeroMatchCode22),
                                floatFormatter.format(is.numeroMatchCategorie22),
                                floatFormatter.format(is.numeroMatchBinari22)),
                        testi.getString("RailMLImport.tipiCodiceRiconosciutiTitolo22"),
                        7,
                        5);
                if (res != 11) {
                    return null;
                }
            }
        } else {
            is = null;
        }

        // With is null, each code type comes from its own combo by selected index; otherwise the
        // confirmed scanned values are used.
        ii.tipoCodiceCode = getTipoCodiceAbbrevation22(is);
        ii.tipoCodiceCategoria = getTipoCodiceCategoria22(is);
        ii.tipoCodiceOCP = getTipoCodiceOCP22(is);
        ii.tipoCodiceBinari = getTipoCodiceBinari22(is);
        ii.forzaImportazioneTreniSenzaCategoria = jCheckBoxForzaImportTreniSenzaCategoria22.isSelected();

        if (ii.forzaImportazioneTreniSenzaCategoria) {
            // The default category is looked up under the code type named in
            // jComboBoxTipoCodiceCategorie22, the type whose descriptions fill the category combo,
            // even when detection chose another type for ii.tipoCodiceCategoria. A description
            // absent from that map gives null.
            IDatiTipoCodice tipoCodiceCategoria = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodiceCategorie22.getSelectedItem());
            if (jComboBoxCategoriaPredefinita22.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.categoriaNulla"),
                        testi.getString("RailMLImport.categoriaNullaTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return null;
            }
            ii.idCategoriaPredefinita = mapDescrizioneCategorie.get(tipoCodiceCategoria).getOrDefault(jComboBoxCategoriaPredefinita22.getSelectedItem(), null);
        }
        ii.forzaImportazioneFamiglieSenzaPeriodicita = jCheckBoxForzaImportFamiglieSenzaPeriodicita22.isSelected() && jCheckBoxImportaFamiglie22.isSelected();
        if (ii.forzaImportazioneFamiglieSenzaPeriodicita) {
            if (jComboBoxPeriodicitaFamigliaPredefinita22.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("RailMLImport.periodicitaFamigliaNulla"),
                        testi.getString("RailMLImport.periodicitaFamigliaNullaTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return null;
            }
            // A name not found in the service map gives null.
            ii.idServizioFamigliaPredefinita = interfacciaOrario.getPeriodicita().getNomiCompletiServizi().get((String) jComboBoxPeriodicitaFamigliaPredefinita22.getSelectedItem());
        }
        return ii;
    }

    /**
     * Returns the scanned code type when detection was used. Otherwise it returns the entry of
     * getTipiCodice at the combo's selected index, which works because riempiComboBoxTipiCodice
     * fills the combo in that list's order.
     */
    private IDatiTipoCodice getTipoCodice10(InformazioniScan10 is) {
        if (is != null) {
            return is.tipoCodice10;
        }
        return interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(jComboBoxTipoCodice10.getSelectedIndex());
    }

    /**
     * Scanned abbreviation code type when detection was used, else the getTipiCodice entry at the
     * abbreviation combo's index.
     */
    private IDatiTipoCodice getTipoCodiceAbbrevation22(InformazioniScan22 is) {
        if (is != null) {
            return is.tipoCodiceCode22;
        }
        return interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(jComboBoxTipoCodiceAbbrevation22.getSelectedIndex());
    }

    /**
     * Scanned category code type when detection was used, else the getTipiCodice entry at the
     * category code type combo's index.
     */
    private IDatiTipoCodice getTipoCodiceCategoria22(InformazioniScan22 is) {
        if (is != null) {
            return is.tipoCodiceCategorie22;
        }
        return interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(jComboBoxTipoCodiceCategorie22.getSelectedIndex());
    }

    /**
     * Scanned OCP code type when detection was used, else the getTipiCodice entry at the OCP
     * combo's index.
     */
    private IDatiTipoCodice getTipoCodiceOCP22(InformazioniScan22 is) {
        if (is != null) {
            return is.tipoCodiceOCP22;
        }
        return interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(jComboBoxTipoCodiceOCP22.getSelectedIndex());
    }

    /**
     * Scanned track code type when detection was used, else the getTipiCodice entry at the track
     * combo's index.
     */
    private IDatiTipoCodice getTipoCodiceBinari22(InformazioniScan22 is) {
        if (is != null) {
            return is.tipoCodiceBinari22;
        }
        return interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(jComboBoxTipoCodiceBinari22.getSelectedIndex());
    }

    /**
     * Result of RailMLScanner10.scan. tipoCodice10 is the detected code type or null,
     * numeroMatchPosID is the score shown for it in the confirmation dialog, and the values of
     * timetablePeriods are offered when there are more than one. The score starts at 0 and the map
     * starts empty, so a scan that finds no period asks nothing.
     */
    protected static class InformazioniScan10 {

        IDatiTipoCodice tipoCodice10;
        float numeroMatchPosID;
        Map<String, com.cymelia.railml.struttureRailML10.TimetablePeriod> timetablePeriods;

        InformazioniScan10() {
            super();
            this.numeroMatchPosID = 0;
            this.timetablePeriods = new HashMap<>();
        }
    }

    /**
     * Result of RailMLScanner22.scan: four detected code types, each possibly null until
     * generaInformazioniImportazione22 fills the gaps, each with a score that starts at 0, plus
     * the file's timetable periods in a map that starts empty.
     */
    protected static class InformazioniScan22 {

        IDatiTipoCodice tipoCodiceOCP22;
        IDatiTipoCodice tipoCodiceCode22;
        IDatiTipoCodice tipoCodiceCategorie22;
        IDatiTipoCodice tipoCodiceBinari22;
        float numeroMatchOCP22;
        float numeroMatchCode22;
        float numeroMatchCategorie22;
        float numeroMatchBinari22;
        Map<String, TimetablePeriod> timetablePeriods;

        InformazioniScan22() {
            super();
            this.numeroMatchOCP22 = 0;
            this.numeroMatchCode22 = 0;
            this.numeroMatchCategorie22 = 0;
            this.numeroMatchBinari22 = 0;
            this.timetablePeriods = new HashMap<>();
        }
    }

    /**
     * ii10 stays set after a successful build even if the reader returns false, so importa's
     * finally block still reports its counts; a null build leaves no report.
     */
    private boolean importaRailML10() {
        ii10 = generaInformazioniImportazione10();
        if (ii10 == null) {
            return false;
        }
        setMessaggio(testi.getString("RailMLImport.importazione"));
        return RailMLReader10.importa(interfacciaOrario, ii10, this);
    }

    /**
     * The interpolation limit is parsed before the options are built, so an invalid number stops
     * the run before the scan and any dialog. ii22 stays null in that case, and no result message
     * follows.
     */
    private boolean importaRailML22() {
        // leggi e valida input
        int maxPassInterpolati;
        try {
            maxPassInterpolati = Integer.parseInt(jTextFieldMaxPassInt.getText());
        } catch (NumberFormatException nfe) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("RailMLImport.numeroPassaggiInterpolatiNonValido"),
                    testi.getString("RailMLImport.errore"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        ii22 = generaInformazioniImportazione22();
        if (ii22 == null) {
            return false;
        }

        // importa
        setMessaggio(testi.getString("RailMLImport.importazione"));
        // The parsed limit goes to the reader separately from the options object.
        return RailMLReader22.importa(interfacciaOrario, ii22, maxPassInterpolati, this);
    }

    /**
     * Flags whichever import options object exists, after the superclass's own cancellation. The
     * readers receive these objects, and importa's finally block chooses the cancelled message
     * from the flag.
     */
    @Override
    public void annullaTask() {
        super.annullaTask();
        if (ii22 != null) {
            ii22.isAnnullato = true;
        }
        if (ii10 != null) {
            ii10.isAnnullato = true;
        }
    }

    /**
     * These are the options for one 1.0 import, read from the form when OK is pressed: those of
     * the QR 1.1 import, whose reader RailMLReader10 extends, and the collection of the trains.
     * Each options object carries its own counters, so every run starts from zero.
     */
    protected class InformazioniImportazione10 extends RailMLImportQR.InformazioniImportazione11QR {

        /**
         * Collection selected in jComboBoxCollezione when OK was pressed, read through
         * collezioneComboBoxModel.getSelectedObject.
         */
        DatiCollezione datiCollezione;
    }

    /**
     * Options for one 2.2 import, filled by generaInformazioniImportazione22 and read by
     * RailMLReader22. The Out object created in the constructor gives each run counters that start
     * at zero.
     */
    protected static class InformazioniImportazione22 {

        /**
         * The four code types to use for OCP, abbreviation, category and track codes, taken from
         * detection or from the combos.
         */
        IDatiTipoCodice tipoCodiceOCP;
        IDatiTipoCodice tipoCodiceCode;
        IDatiTipoCodice tipoCodiceCategoria;
        IDatiTipoCodice tipoCodiceBinari;
        boolean importaPeriodicita;
        boolean skipTreniInattivi;
        boolean forzaImportazioneTreniSenzaCategoria;
        boolean forzaImportazioneFamiglieSenzaPeriodicita;
        /**
         * Null unless forcing the import of trains without a category and the chosen description
         * is found under the category code type.
         */
        Integer idCategoriaPredefinita;
        /**
         * Null unless forcing the import of families without periodicity and the chosen service
         * name is found.
         */
        Integer idServizioFamigliaPredefinita;
        boolean numeroTrenoDaID;
        boolean numeroTrenoDaTrainPart;
        boolean nomeArcoDaSection;
        boolean importaFamiglia;
        boolean forzaBeginEndFermate;
        boolean forzaBeginEndTransiti;
        boolean usaNumeroTrenoAggiuntivo;
        boolean importaVelocitaMassimaArco;
        /**
         * Null when the file is not filtered by source.
         */
        RailMLImport.Source source;
        File file;
        FinestraImportazioneRailML rmi;
        TrenoBase trenoBase;
        /**
         * Set by annullaTask; importa's finally block reads it to choose between the cancelled and
         * the completed message.
         */
        boolean isAnnullato;
        /**
         * Null unless the file has more than one period and the user picked one.
         */
        String timetablePeriodRef;
        /**
         * Counts of imported and not imported items, shown as {0} and {1} in the result message.
         */
        RailMLImport.Out out;
        DatiCollezione datiCollezione;

        InformazioniImportazione22() {
            super();
            this.out = new Out();
        }
    }

    /**
     * Counters an import fills in; they are ints that start at zero.
     */
    protected static class Out {

        int importati;
        int nonImportati;
    }

    /**
     * Background thread started by OK; it keeps a reference to the dialog and runs one import.
     */
    private class ThreadImportazione extends Thread {

        RailMLImport rmi;

        private ThreadImportazione(RailMLImport rmi) {
            this.rmi = rmi;
        }

        @Override
        public void run() {
            // The whole import, including the result dialogs and the reset of threadImportazione,
            // runs on this thread.
            rmi.importa();
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.ButtonGroup buttonGroup3;
    private javax.swing.ButtonGroup buttonGroup4;
    private javax.swing.ButtonGroup buttonGroup5;
    private javax.swing.ButtonGroup buttonGroup6;
    private javax.swing.ButtonGroup buttonGroup7;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonFileLog;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonSfogliaFile;
    private javax.swing.JCheckBox jCheckBoxAutoTipoCodice10;
    private javax.swing.JCheckBox jCheckBoxAutoTipoCodice22;
    private javax.swing.JCheckBox jCheckBoxFiltraPerSource10;
    private javax.swing.JCheckBox jCheckBoxFiltraPerSource22;
    private javax.swing.JCheckBox jCheckBoxForzaBeginEndFermate10;
    private javax.swing.JCheckBox jCheckBoxForzaBeginEndFermate22;
    private javax.swing.JCheckBox jCheckBoxForzaBeginEndTransiti10;
    private javax.swing.JCheckBox jCheckBoxForzaBeginEndTransiti22;
    private javax.swing.JCheckBox jCheckBoxForzaImportFamiglieSenzaPeriodicita10;
    private javax.swing.JCheckBox jCheckBoxForzaImportFamiglieSenzaPeriodicita22;
    private javax.swing.JCheckBox jCheckBoxForzaImportTreniSenzaCategoria10;
    private javax.swing.JCheckBox jCheckBoxForzaImportTreniSenzaCategoria22;
    private javax.swing.JCheckBox jCheckBoxImportaFamiglie10;
    private javax.swing.JCheckBox jCheckBoxImportaFamiglie22;
    private javax.swing.JCheckBox jCheckBoxImportaPeriodicita10;
    private javax.swing.JCheckBox jCheckBoxImportaPeriodicita22;
    private javax.swing.JCheckBox jCheckBoxSkipTreniInattivi22;
    private javax.swing.JCheckBox jCheckBoxUsaFileLog;
    private javax.swing.JCheckBox jCheckBoxUsaNumeriTrenoAddizionali22;
    private javax.swing.JComboBox<String> jComboBoxCategoriaPredefinita10;
    private javax.swing.JComboBox<String> jComboBoxCategoriaPredefinita22;
    /**
     * Raw type, because it holds the CollezioneComboBoxModel installed in initComponents rather
     * than a list of strings.
     */
    private javax.swing.JComboBox jComboBoxCollezione;
    private javax.swing.JComboBox<String> jComboBoxPeriodicitaFamigliaPredefinita10;
    private javax.swing.JComboBox<String> jComboBoxPeriodicitaFamigliaPredefinita22;
    private javax.swing.JComboBox<String> jComboBoxSource10;
    private javax.swing.JComboBox<String> jComboBoxSource22;
    private javax.swing.JComboBox<String> jComboBoxTipoCodice10;
    private javax.swing.JComboBox<String> jComboBoxTipoCodiceAbbrevation22;
    private javax.swing.JComboBox<String> jComboBoxTipoCodiceBinari22;
    private javax.swing.JComboBox<String> jComboBoxTipoCodiceCategorie22;
    private javax.swing.JComboBox<String> jComboBoxTipoCodiceOCP22;
    private javax.swing.JLabel jLabelCollezioni;
    private javax.swing.JLabel jLabelMaxPassInterpolati;
    private javax.swing.JLabel jLabelNomeFile;
    private javax.swing.JLabel jLabelTipoCodice10;
    private javax.swing.JLabel jLabelTipoCodiceAbbrevation22;
    private javax.swing.JLabel jLabelTipoCodiceBinari22;
    private javax.swing.JLabel jLabelTipoCodiceCategorie22;
    private javax.swing.JLabel jLabelTipoCodiceOCP22;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JRadioButton jRadioButtonFormationSpeedArco22;
    private javax.swing.JRadioButton jRadioButtonFormationSpeedComposizione22;
    private javax.swing.JRadioButton jRadioButtonNomeArcoDaSection22;
    private javax.swing.JRadioButton jRadioButtonNomeArcoDaSectionID10;
    private javax.swing.JRadioButton jRadioButtonNomeBinarioDaTrackID10;
    private javax.swing.JRadioButton jRadioButtonNomeBinarioDaTrackInfo10;
    private javax.swing.JRadioButton jRadioButtonNomeLineaDaSection22;
    private javax.swing.JRadioButton jRadioButtonNomeLineaDaSectionID10;
    private javax.swing.JRadioButton jRadioButtonNumeroTrenoDaID10;
    private javax.swing.JRadioButton jRadioButtonNumeroTrenoDaID22;
    private javax.swing.JRadioButton jRadioButtonNumeroTrenoDaTrainNumber10;
    private javax.swing.JRadioButton jRadioButtonNumeroTrenoDaTrainNumber22;
    private javax.swing.JRadioButton jRadioButtonNumeroTrenoDaTrainPartNumber22;
    private javax.swing.JRadioButton jRadioButtonRailML10;
    private javax.swing.JRadioButton jRadioButtonRailML22;
    /**
     * Holds the 2.2 interpolation limit as text; importaRailML22 parses it before importing, and
     * salvaDati stores it, with "20" when it does not parse.
     */
    private javax.swing.JTextField jTextFieldMaxPassInt;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextFieldFileLog;
    private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextFieldNomeFile;
    // End of variables declaration//GEN-END:variables
}
