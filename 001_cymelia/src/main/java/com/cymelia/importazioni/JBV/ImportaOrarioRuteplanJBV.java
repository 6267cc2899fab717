/*
 * Imports train timetables into the open scenario from two tab-separated Latin-1 text files: a
 * stop-by-stop Ruteplan file and a Toginfo file with one row per train per day. carica runs on a
 * ThreadImportazione started by OK. It reads Ruteplan to check localities and find each train's
 * earliest date, reads Toginfo for category, operator and train data, rereads Ruteplan to warn
 * about trains lacking Toginfo data, then imports Ruteplan rows grouped by date and train number.
 * Each distinct stop sequence of a number becomes its own train, which processVariants ranks,
 * renumbers and gives running days.
 */
package com.cymelia.importazioni.JBV;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

/**
 * Import window holding all per-run state in fields; carica resets the counters and warning sets,
 * and inizializzaMappe rebuilds the lookup maps, at the start of every run. print, save,
 * dataRefreshed and aggiornaBottoneSalva are empty here; close and annullaTask are the interface
 * methods with behaviour.
 */
public class ImportaOrarioRuteplanJBV extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Key under which the chooser directory, the selected code type and the form values are kept
     * in TrenoMain.defaultData.salvataggi between openings of the window.
     */
    private String nomeModulo = "ImportaOrarioRuteplanJBV";

    private TrenoBase trenoBase;

    private ResourceBundle testi;

    private DBConnector con;

    /**
     * Obtained from InterfacciaOrarioFactory in the constructor and released in close, or straight
     * away when the scenario is not editable; every read or write of trains, infrastructure and
     * common data goes through it.
     */
    private InterfacciaOrario io;

    private File logFile = null;

    /**
     * Non-null only while a log file is open; carica's finally block closes it and sets it back to
     * null, and addEvent writes here whenever logFile is set.
     */
    private BufferedWriter logWriter = null;
    /**
     * Log window used by addEvent when no log file is set; carica calls its finish method only on
     * a completed, uncancelled run.
     */
    private ParserLog log;

    /**
     * Filled in the constructor from the scenario's code type names, whose keys populate the code
     * type combo box.
     */
    private Map<String, Integer> mapNomiTipoCodice;
    private Map<String, Integer> mapNomiArchi;

    /**
     * Code type chosen in the combo box at the start of carica; every name lookup for localities,
     * tracks, categories, operators and train sets uses its descriptions.
     */
    private IDatiTipoCodice tipoCodice;

    /**
     * Field separators passed to String.split, which takes them as regular expressions; a tab has
     * no special meaning there.
     */
    private String divisoreRuteplan = "\t";
    private String divisoreToginfo = "\t";

    private String divisoreLookup = ";";

    /**
     * Non-null while an import thread runs; jButtonOKActionPerformed refuses to start another, and
     * carica's finally block clears it.
     */
    private ThreadImportazione threadImportazione = null;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
    private MyTimeFormat stf = new MyTimeFormat("HH:mm:ss"); //$NON-NLS-1$

    /**
     * Cancel flag, set by annullaTask (also through close) and cleared when carica starts; only
     * the import loop of the last Ruteplan pass polls it, once per row.
     */
    private boolean taskAnnullato;

    private boolean isBloccato = false;

    /**
     * Zero-based column indexes into a split Ruteplan row, assigned in inizializzaColonne before
     * any file is read.
     */
    private int colonnaDataRuteplan;
    private int colonnaNumeroTrenoRuteplan;
    private int colonnaLocalitaRuteplan;
    private int colonnaArrivoRuteplan;
    private int colonnaActualArrivoRuteplan;
    private int colonnaPartenzaRuteplan;
    private int colonnaActualPartenzaRuteplan;
    private int colonnaBinarioRuteplan;
    private int colonnaEsclusioneRuteplan;
    
    /**
     * Zero-based column indexes into a split Toginfo row, assigned in inizializzaColonne.
     */
    private int colonnaDataToginfo;
    private int colonnaNumeroTrenoToginfo;
    private int colonnaLocalitaOrigineToginfo;
    private int colonnaLocalitaDestinazioneToginfo;
    private int colonnaCategoriaToginfo;
    private int colonnaOperatoreToginfo;
    private int colonnaTrainsetToginfo;
    private int colonnaLunghezzaTrenoToginfo;
    private int colonnaPesoTrenoToginfo;
    private int colonnaServiceCodeToginfo;

    /**
     * Date columns are parsed as day.month.year, while the arrival and departure columns carry a
     * full date and time, so a stop after midnight keeps its own calendar day and yields more than
     * 86400 seconds.
     */
    private SimpleDateFormat ruteplanDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private SimpleDateFormat ruteplanTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private SimpleDateFormat toginfoDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Locality name under the chosen code type mapped to its locality ID; a Ruteplan row whose
     * locality is not a key is dropped by parseRigaRuteplan.
     */
    private Map<String, Integer> mapDescrLocalita;
    /**
     * Locality ID mapped to that station's track names and their track IDs; localities for which
     * the infrastructure returns no track map have no entry.
     */
    private Map<Integer, Map<String, Integer>> mapIdLocalitaDescrBinario;

    private IDatiGestori gestori;

    private Map<String, Integer> mapDescrCategorie;

    /**
     * Earliest Ruteplan date seen for each train number; Toginfo category and operator are taken
     * only from the row on this date.
     */
    private Map<String, Date> mapNumeroTrenoRuteplanDataIniziale;

    /**
     * Origin locality of each infrastructure arc mapped to the set of destination localities its
     * arcs reach.
     */
    private Map<Integer, Set<Integer>> mapLocalitaRaggiungibili;

    /**
     * Train number mapped to each distinct preprocessed stop sequence and its running-day flags;
     * each array has one slot per scenario day, indexed from the scenario start.
     */
    private Map<String, Map<List<RigaRutePlanForVariant>, boolean[]>> mapNumeroTrenoGiornatePerVariante;

    /**
     * Category and operator IDs per train number, set from the Toginfo row on the train's earliest
     * date; the stored value may be null when that row names an unknown category or operator.
     */
    private Map<String, Integer> mapNumeroTrenoCategoria;
    private Map<String, Integer> mapNumeroTrenoGestore;
    /**
     * Toginfo rows by date, then by train number; a later row with the same date and number
     * replaces an earlier one.
     */
    Map<Date, Map<String, RigaToginfo>> mapDataNumeroTrenoToginfo;

    /**
     * success and skipped are the train counts shown while importing and in the final dialogs;
     * progresso counts processed rows, or train numbers inside processVariants.
     */
    private int success;
    private int skipped;
    private int progresso;

    /**
     * Case-insensitive sorted sets, so names that differ only in letter case are reported once and
     * the warning lists come out in alphabetical order.
     */
    private TreeSet<String> categorieSconosciute;
    private TreeSet<String> gestoriSconosciuti;
    private TreeSet<String> treniConCategoriaAssente;
    private TreeSet<String> treniConGestoreAssente;
    private TreeSet<String> localitaSconosciute;

    private Map<String, String> mapLookupCategoria;

    /**
     * Train number mapped to the stop sequences for which a train has already been created; the
     * set's size sets the next variant suffix in parseTrenoRuteplan.
     */
    private Map<String, Set<List<RigaRutePlanForVariant>>> mapNumeroTrenoCreatedTrainVariantsPath;

    /**
     * Trains created per train number, each paired with its path and stop-sequence key;
     * processVariants reorders and renumbers these lists.
     */
    private Map<String, List<TrainVariant>> mapNumeroTrenoTrainVariants;

    /**
     * Per stop sequence, how many further days repeated an already created variant;
     * processVariants reads missing entries as 1 when ranking.
     */
    private Map<List<RigaRutePlanForVariant>, Integer> mapRuteplanFrequencyForVariants;

    /**
     * Target number of progress bar refreshes per phase; the refresh period is the item count
     * divided by this, with a minimum of 1.
     */
    private static final int MAX_PROGRESS_UPDATES = 100;

    private JButton jButton1;
    protected JButton jButtonAnnulla;
    protected JButton jButtonApriRuteplan;
    protected JButton jButtonApriToginfo;
    private JButton jButtonOK;
    private JButton jButtonSelectLogFile;
    private JCheckBox jCheckBoxIgnoreTrackVariation;
    private JCheckBox jCheckBoxIncludeCancelled;
    protected JComboBox<String> jComboBoxTipoCodice;
    private JLabel jLabelClienti;
    private JLabel jLabelIgnoreTrackVariation;
    private JLabel jLabelIncludeCancelled;
    private JLabel jLabelLogOnFile;
    private JLabel jLabelMaxAutopasses;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelTreni;
    private JSpinner jSpinnerMaxAutopasses;
    private PlaceHolderTextField placeHolderLogFile;
    private PlaceHolderTextField placeHolderRuteplan;
    private PlaceHolderTextField placeHolderToginfo;

    /**
     * Builds only the form, without loading texts, connections or scenario data.
     */
    public ImportaOrarioRuteplanJBV() {
        initComponents();
        setIconImage(TrenoMain.trenoNaming.getWindowIcon());
    }

    /**
     * Full setup: connects to the scenario, loads the localized texts, refuses locked scenarios,
     * builds the form, fills the code type list and restores the saved values.
     */
    public ImportaOrarioRuteplanJBV(TrenoBase tb) {
        trenoBase = tb;
        con = new DBConnector(tb.trenoMain.connection);
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this); // $codepro.audit.disable closeResource
        try {
            // A missing bundle or a bundle whose VersioneProgramma differs from the running
            // program ends the whole process through System.exit.
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.JBV.testi", TrenoMain.lingua); // $codepro.audit.disable closeResource, $codepro.audit.disable closeResource
            
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) { // $codepro.audit.disable closeResource, closeResource
                System.exit(0);
            }
            
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // On a scenario that is not editable, the window shows a message, releases io and returns
        // before initComponents, so no form is built.
        if (!tb.datiScenario.editabile) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain, testi.getString("Generic.importazioneTreniSuBloccato"), "", 2); //$NON-NLS-1$ //$NON-NLS-2$
            InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            return;
        }
        initComponents();
        // The file choosers call get(nomeModulo).get("Directory") directly, so the module's map
        // must exist before any button can be pressed.
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo) == null) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }
        caricaTesti();
        sdf = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
       
        jComboBoxTipoCodice.removeAllItems();
        // Items are added in the map's iteration order; caricaDati later selects the saved code
        // type or the first name.
        mapNomiTipoCodice = io.getDatiComuni().getNomiTipiCodice();
        
        for (Map.Entry<String, Integer> eis : mapNomiTipoCodice.entrySet()) {
            jComboBoxTipoCodice.addItem(eis.getKey());
        }
        caricaDati();
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code.
     * The content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jButton1 = new JButton();
        jButtonApriToginfo = new JButton();
        jLabelClienti = new JLabel();
        jButtonAnnulla = new JButton();
        jLabelTreni = new JLabel();
        jLabelTipoCodice = new JLabel();
        jButtonApriRuteplan = new JButton();
        jComboBoxTipoCodice = new JComboBox<>();
        jButtonOK = new JButton();
        placeHolderRuteplan = new PlaceHolderTextField();
        placeHolderToginfo = new PlaceHolderTextField();
        jLabelMaxAutopasses = new JLabel();
        jSpinnerMaxAutopasses = new JSpinner();
        jLabelLogOnFile = new JLabel();
        jButtonSelectLogFile = new JButton();
        placeHolderLogFile = new PlaceHolderTextField();
        jLabelIncludeCancelled = new JLabel();
        jCheckBoxIncludeCancelled = new JCheckBox();
        jLabelIgnoreTrackVariation = new JLabel();
        jCheckBoxIgnoreTrackVariation = new JCheckBox();

        jButton1.setText("jButton1"); //$NON-NLS-1$

        // Closing the window does nothing on its own; the listener sends it to close, which
        // cancels, saves and releases io.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonApriToginfo.setText("Open"); //$NON-NLS-1$
        jButtonApriToginfo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonApriToginfoActionPerformed(evt);
            }
        });

        jLabelClienti.setText("Toginfo file"); //$NON-NLS-1$

        jButtonAnnulla.setText("Cancel"); //$NON-NLS-1$
        jButtonAnnulla.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelTreni.setText("Ruteplan file"); //$NON-NLS-1$

        jLabelTipoCodice.setText("Type name"); //$NON-NLS-1$

        jButtonApriRuteplan.setText("Open"); //$NON-NLS-1$
        jButtonApriRuteplan.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonApriRuteplanActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK"); //$NON-NLS-1$
        jButtonOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jLabelMaxAutopasses.setText("Max autopasses"); //$NON-NLS-1$

        // Starting value 15, minimum 0, no upper bound, step 1; parsePercorsoRuteplan reads it as
        // the maxAutoPasses limit for each path extension.
        jSpinnerMaxAutopasses.setModel(new SpinnerNumberModel(Integer.valueOf(15), Integer.valueOf(0), null, Integer.valueOf(1)));

        jLabelLogOnFile.setText("Log on file"); //$NON-NLS-1$

        jButtonSelectLogFile.setText("Open"); //$NON-NLS-1$
        jButtonSelectLogFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectLogFileActionPerformed(evt);
            }
        });

        jLabelIncludeCancelled.setText("Include cancelled"); //$NON-NLS-1$

        jCheckBoxIncludeCancelled.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxIncludeCancelledActionPerformed(evt);
            }
        });

        jLabelIgnoreTrackVariation.setText("Ignore track variation"); //$NON-NLS-1$

        // Checked by default; carica copies the state into
        // RigaRutePlanForVariant.ignoreTrackVariation before reading any file.
        jCheckBoxIgnoreTrackVariation.setSelected(true);
        jCheckBoxIgnoreTrackVariation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxIgnoreTrackVariationActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGap(5, 5, 5)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                        .addComponent(jLabelTreni)
                                                                        .addComponent(jLabelClienti)
                                                                        .addComponent(jLabelTipoCodice)
                                                                        .addComponent(jLabelMaxAutopasses)
                                                                        .addComponent(jLabelLogOnFile)
                                                                        .addComponent(jLabelIncludeCancelled)))
                                                        .addComponent(jLabelIgnoreTrackVariation, GroupLayout.Alignment.TRAILING))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(placeHolderLogFile, GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(jButtonSelectLogFile))
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                                        .addComponent(placeHolderRuteplan, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                                        .addComponent(placeHolderToginfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(jButtonApriToginfo, GroupLayout.Alignment.TRAILING)
                                                                                        .addComponent(jButtonApriRuteplan, GroupLayout.Alignment.TRAILING))))
                                                                .addGap(6, 6, 6))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                                                .addComponent(jSpinnerMaxAutopasses, GroupLayout.Alignment.LEADING)
                                                                                .addComponent(jComboBoxTipoCodice, GroupLayout.Alignment.LEADING, 0, 158, Short.MAX_VALUE))
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addGap(1, 1, 1)
                                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                                        .addComponent(jCheckBoxIgnoreTrackVariation)
                                                                                        .addComponent(jCheckBoxIncludeCancelled))))
                                                                .addGap(0, 399, Short.MAX_VALUE))))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(jButtonOK)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jButtonAnnulla)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonApriRuteplan)
                                        .addComponent(jLabelTreni)
                                        .addComponent(placeHolderRuteplan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonApriToginfo)
                                        .addComponent(jLabelClienti)
                                        .addComponent(placeHolderToginfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelTipoCodice))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelMaxAutopasses)
                                        .addComponent(jSpinnerMaxAutopasses, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(jCheckBoxIncludeCancelled)
                                        .addComponent(jLabelIncludeCancelled))
                                .addGap(8, 8, 8)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabelIgnoreTrackVariation)
                                        .addComponent(jCheckBoxIgnoreTrackVariation))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelLogOnFile)
                                        .addComponent(jButtonSelectLogFile)
                                        .addComponent(placeHolderLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonAnnulla)
                                        .addComponent(jButtonOK))
                                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Lets the user pick the Toginfo file; the remembered directory is the same "Directory" entry
     * that the Ruteplan chooser uses, so either choice moves both.
     */
    private void jButtonApriToginfoActionPerformed(ActionEvent evt) { // NOSONAR      
        final JFileChooser jfc = new JFileChooser();        
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaOrarioRuteplanJBV.toginfo")); //$NON-NLS-1$
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        final FileFilter filter = new SimpleFilter("txt"); //$NON-NLS-1$
        jfc.setFileFilter(filter);

        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) { //$NON-NLS-1$
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory")); //$NON-NLS-1$
        }

        final int response = jfc.showOpenDialog(this);

        // Only an approved choice updates the path field and the remembered directory; cancelling
        // the dialog leaves both untouched.
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderToginfo.setText(jfc.getSelectedFile().getPath());
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile()); //$NON-NLS-1$
        }

    }

    private void jButtonAnnullaActionPerformed(ActionEvent evt) { // $codepro.audit.disable largeNumberOfParameters
        close();
    }

    @Override
    public void close() {
    	super.closeTrenoFrame();
        annullaTask();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Lets the user pick the Ruteplan file, filtered to .txt while still offering all files, and
     * starting in the remembered directory.
     */
    private void jButtonApriRuteplanActionPerformed(ActionEvent evt) { // NOSONAR
        final JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);

        jfc.setDialogTitle(testi.getString("ImportaOrarioRuteplanJBV.ruteplan")); //$NON-NLS-1$
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        final FileFilter filter = new SimpleFilter("txt"); //$NON-NLS-1$
        jfc.setFileFilter(filter);

        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) { //$NON-NLS-1$
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory")); //$NON-NLS-1$
        }

        final int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderRuteplan.setText(jfc.getSelectedFile().getPath());
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile()); //$NON-NLS-1$
        }
    }

    @Override
    public void annullaTask() {
        taskAnnullato = true;
    }

    /**
     * A row counts as header when its date column cannot be parsed; only the leading rows are
     * skipped this way, and later bad rows are handled by the row parsers returning null.
     */
    private boolean isHeaderRuteplan(String[] rigaDivisa) {
        try {
            return ricavaDataRuteplan(rigaDivisa) == null;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Same test as isHeaderRuteplan, applied to the Toginfo date column.
     */
    private boolean isHeaderToginfo(String[] rigaDivisa) {
        try {
            return ricavaDataToginfo(rigaDivisa) == null;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Whole import, run on the worker thread. Every early return (invalid file, declined warning,
     * cancel) still runs the finally block, which clears threadImportazione, closes the log file
     * and unlocks the frame; only a cancel also saves and reports partial counts.
     */
    private void carica() { // NOSONAR
        // Written to a static field before any variant key is built, so every key of this run sees
        // the same setting.
        RigaRutePlanForVariant.ignoreTrackVariation = jCheckBoxIgnoreTrackVariation.isSelected();
        try {
            taskAnnullato = false;

            String fileRuteplan = placeHolderRuteplan.getText().trim();
            // Both paths must name an existing, readable file before anything is locked or parsed.
            if (fileRuteplan.isEmpty() || !new File(fileRuteplan).exists() || !new File(fileRuteplan).canRead()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaOrarioRuteplanJBV.fileRuteplanNonValido"), testi.getString("ImportaOrarioRuteplanJBV.fileRuteplanNonValidoTitolo"), 2); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }

            String fileToginfo = placeHolderToginfo.getText().trim();
            if (fileToginfo.isEmpty() || !new File(fileToginfo).exists() || !new File(fileToginfo).canRead()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaOrarioRuteplanJBV.fileToginfoNonValido"), testi.getString("ImportaOrarioRuteplanJBV.fileToginfoNonValidoTitolo"), 2); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
            
            setInCaricamento(testi.getString("ImportaOrarioRuteplanJBV.caricamentoFile")); //$NON-NLS-1$

            setIndeterminate(true);
            // The reading and checking passes cannot be cancelled; cancellation is enabled only
            // just before the import pass.
            setAnnullabile(false);
            inizializzaLog();
            // tipoCodice must be set before inizializzaMappe, which builds every name lookup from
            // it.
            tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipoCodice.getSelectedItem().toString());
            

            inizializzaMappe();

            inizializzaColonne();

            // Counters and warning sets are recreated so nothing carries over from a previous run
            // of the same window.
            success = 0;
            skipped = 0;
            progresso = 0;
            categorieSconosciute = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            gestoriSconosciuti = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            treniConCategoriaAssente = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            treniConGestoreAssente = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            localitaSconosciute = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

            setMessaggio(testi.getString("ImportaOrarioRuteplanJBV.parseRuteplan1")); //$NON-NLS-1$
            // Read as ISO-8859-1, so each byte becomes one character and no byte sequence can make
            // decoding fail.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileRuteplan), Charset.forName("ISO8859-1"))); // $codepro.audit.disable closeResource //$NON-NLS-1$
            String rigaIn = br.readLine();
            String[] rigaSplit = null; // $codepro.audit.disable variableNamingConventions
            if (rigaIn != null) {
            	// The -1 limit keeps trailing empty fields, so column indexes stay valid for rows
            	// whose last columns are blank.
            	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
            }            
            while (rigaIn != null && isHeaderRuteplan(rigaSplit)) {
                rigaIn = br.readLine();
                if (rigaIn != null) {
                	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
                }                
            }
            // First pass: unknown localities are collected from every row with a train number and
            // a date, even rows later dropped, and each train's earliest date is recorded for the
            // Toginfo pass.
            while (rigaIn != null) {
                // Controllo località esistenti
                RigaRuteplan rigaRuteplan = parseRigaRuteplanSemplice(rigaSplit);
                if (rigaRuteplan != null) {
                    String descrLocalita = rigaSplit[colonnaLocalitaRuteplan].trim();
                    if (!mapDescrLocalita.containsKey(descrLocalita)) {
                        localitaSconosciute.add(descrLocalita);
                    }

                    aggiornaMapNumeroTrenoPrimaData(rigaRuteplan);
                }

                rigaIn = br.readLine();
                if (rigaIn != null) {
                	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
                }               
            }

            br.close();

            // Controllo località sconosciute
            if (!localitaSconosciute.isEmpty()) {
                String msg = costruisciMessaggioDiAvvisoLocalitaSconosciute(localitaSconosciute);
                String clipboardMessage = costruisciMessaggioDiAvvisoLocalitaSconosciute(localitaSconosciute, -1);
                String ttl = costruisciTitoloMessaggioDiAvvisoLocalitaSconosciute(localitaSconosciute);
                // Any dialog result other than the one tested below stops the import before the
                // Toginfo file is read and before any train is created.
                int res = TrenoOptionPane.showConfirmDialog(this, msg, clipboardMessage, ttl, 7, 5);
                if (res != 11) {
                    return;
                }

            }

            // Toginfo pass: gathers per-train category and operator, unknown category and operator
            // names, and the per-date rows that supply service code, train set, length and weight.
            setMessaggio(testi.getString("ImportaOrarioRuteplanJBV.parseToginfo")); //$NON-NLS-1$
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileToginfo), Charset.forName("ISO8859-1"))); // $codepro.audit.disable closeResource //$NON-NLS-1$
            rigaIn = br.readLine();
            rigaSplit = null;
            if (rigaIn != null) {
            	rigaSplit = rigaIn.split(divisoreToginfo, -1);
            }   
            while (rigaIn != null && isHeaderToginfo(rigaSplit)) {
                rigaIn = br.readLine();
                if (rigaIn != null) {
                	rigaSplit = rigaIn.split(divisoreToginfo, -1);
                }                
            }
            while (rigaIn != null) {
                RigaToginfo rigaToginfo = parseRigaToginfo(rigaSplit);

                if (rigaToginfo != null) {
                    // Categoria e gestore del treno sono quelli della sua prima giornata nel Ruteplan
                    if (mapNumeroTrenoRuteplanDataIniziale.containsKey(rigaToginfo.numeroTreno)) {
                        // A Toginfo row for another date of the same train stores nothing here.
                        // Example: train 4501 runs on two days but Toginfo lists only its second
                        // day, so 4501 gets no category and is later skipped with the noCategoria
                        // message.
                        if (mapNumeroTrenoRuteplanDataIniziale.get(rigaToginfo.numeroTreno).equals(rigaToginfo.data)) {
                            mapNumeroTrenoCategoria.put(rigaToginfo.numeroTreno, rigaToginfo.idCategoria);
                            mapNumeroTrenoGestore.put(rigaToginfo.numeroTreno, rigaToginfo.idGestore);
                        }
                    }

                    // Unknown names are collected from every Toginfo row, not only from rows on a
                    // train's earliest date.
                    if (rigaToginfo.idCategoria == null) {
                        categorieSconosciute.add(getDescrizioneCategoria(rigaSplit));
                    }

                    if (rigaToginfo.idGestore == null) {
                        gestoriSconosciuti.add(getDescrizioneGestore(rigaSplit));
                    }

                    // Rows for every date are kept, because setServiceCode and the other attribute
                    // setters look up the row for the date being imported.
                    mapDataNumeroTrenoToginfo.putIfAbsent(rigaToginfo.data, new TreeMap<>());
                    mapDataNumeroTrenoToginfo.get(rigaToginfo.data).put(rigaToginfo.numeroTreno, rigaToginfo);

                }

                rigaIn = br.readLine();
                if (rigaIn != null) {
                	rigaSplit = rigaIn.split(divisoreToginfo, -1);
                }      
            }

            br.close();

            // Controllo categorie e gestori sconosciuti
            if (!categorieSconosciute.isEmpty() || !gestoriSconosciuti.isEmpty()) {
                String msg = costruisciMessaggioDiAvvisoCategorieGestori(categorieSconosciute, gestoriSconosciuti);
                String clipboardMessage = costruisciMessaggioDiAvvisoCategorieGestori(categorieSconosciute, gestoriSconosciuti, -1);
                String ttl = costruisciTitoloMessaggioDiAvvisoCategorieGestori(categorieSconosciute, gestoriSconosciuti);
                int res = TrenoOptionPane.showConfirmDialog(this, msg, clipboardMessage, ttl, 7, 5);
                if (res != 11) {
                    return;
                }
            }

            // From here the user can cancel, but the flag is polled only inside the import loop of
            // the third Ruteplan pass.
            setAnnullabile(true);
            setMessaggio(testi.getString("ImportaOrarioRuteplanJBV.parseRuteplan2")); //$NON-NLS-1$
            // Counts every readLine, header lines and the final null read included. Example: a
            // 1000-line file with one header line ends with fileRuteplanLines = 1001.
            int fileRuteplanLines = 1;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileRuteplan), Charset.forName("ISO8859-1"))); //$NON-NLS-1$
            rigaIn = br.readLine();
            rigaSplit = null;
            if (rigaIn != null) {
            	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
            }             
            while (rigaIn != null && isHeaderRuteplan(rigaSplit)) {
                rigaIn = br.readLine();
                fileRuteplanLines++;
                if (rigaIn != null) {
                	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
                }             
            }
            String oldNumeroTreno = null;
            Date oldData = null;

            // conto quante righe ha il file
            while (rigaIn != null) {
                            	
                RigaRuteplan rigaRuteplan = parseRigaRuteplanSemplice(rigaSplit);
                if (rigaRuteplan != null) {
                    // Recomputes the same earliest dates as the first pass; the map already holds
                    // them, so the values do not change.
                    aggiornaMapNumeroTrenoPrimaData(rigaRuteplan);

                    // A train counts as lacking Toginfo data when its number never got an entry in
                    // the category or operator map, that is when no Toginfo row exists on its
                    // earliest date.
                    if (isGestoreAssenteDaToginfo(rigaRuteplan)) {
                        treniConGestoreAssente.add(rigaRuteplan.numeroTreno);
                    }

                    if (isCategoriaAssenteDaToginfo(rigaRuteplan)) {
                        treniConCategoriaAssente.add(rigaRuteplan.numeroTreno);
                    }                  
                }

                rigaIn = br.readLine();
                fileRuteplanLines++;
                if (rigaIn != null) {
                	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
                }                 
            }
            br.close();

            // Controllo categorie e gestori che mancano in Toginfo
            if (!treniConCategoriaAssente.isEmpty() || !treniConGestoreAssente.isEmpty()) {
                String msg = costruisciMessaggioDiAvvisoCategorieGestoriNonInToginfo(treniConCategoriaAssente, treniConGestoreAssente);
                String clipboardMessage = costruisciMessaggioDiAvvisoCategorieGestoriNonInToginfo(treniConCategoriaAssente, treniConGestoreAssente, -1);
                String ttl = costruisciTitoloMessaggioDiAvvisoCategorieGestoriNonInToginfo(treniConCategoriaAssente, treniConGestoreAssente);
                int res = TrenoOptionPane.showConfirmDialog(this, msg, clipboardMessage, ttl, 7, 5);
                if (res != 11) {
                    return;
                }
            }

            setIndeterminate(false);
            // With 1001 counted lines the bar is refreshed every 10 rows; below 100 lines the
            // division gives 0, raised to 1.
            final int updateProgressPeriod = Integer.max(1, fileRuteplanLines / MAX_PROGRESS_UPDATES);
            setProgressoMassimo(fileRuteplanLines);
            setProgresso(0);

            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileRuteplan), Charset.forName("ISO8859-1"))); // $codepro.audit.disable closeResource //$NON-NLS-1$
            rigaIn = br.readLine();
            rigaSplit = null;
            if (rigaIn != null) {
            	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
            }
            while (rigaIn != null && isHeaderRuteplan(rigaSplit)) {
                // Salto le righe di intestazione
                rigaIn = br.readLine();
                if (rigaIn != null) {
                	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
                }                
            }

            // Seeding both previous dates with the first data row's date means that row does not
            // trigger a flush of the still-empty groups.
            oldData = (rigaSplit == null ? null : ricavaDataRuteplan(rigaSplit));
            Date oldDatePeriodicita = (rigaSplit == null ? null : ricavaDataRuteplan(rigaSplit));
            // Two independent groupings of the same rows: one builds trains, the other collects
            // running days per stop sequence; each parses its own copies of the rows.
            Map<String, List<RigaRuteplan>> mapNumeroTrenoRigheRuteplan = new HashMap<>();
            Map<String, List<RigaRuteplan>> mapNumeroTrenoRigheRuteplanPeriodicita = new HashMap<>();
            while (rigaIn != null) {

                // Returning here skips processVariants, so trains created in earlier chunks keep
                // no periodicity from this run; the finally block then saves them and reports the
                // counts.
                if (taskAnnullato) {
                    return;
                }

                // Rows are grouped by train number until the date changes, so rows of one date
                // must be contiguous in the file; a date that reappears later starts a new chunk
                // and is imported again.
                oldData = processImportazioneRigaRuteplan(rigaSplit, oldData, mapNumeroTrenoRigheRuteplan);               
                oldDatePeriodicita = processPeriodicitaVarianteTreno(rigaSplit, oldDatePeriodicita, mapNumeroTrenoRigheRuteplanPeriodicita);

                rigaIn = br.readLine();
                if (rigaIn != null) {
                	rigaSplit = rigaIn.split(divisoreRuteplan, -1);
                }               
                progresso++;
                // Sets the bar only every updateProgressPeriod rows, about MAX_PROGRESS_UPDATES
                // times in all.
                if (progresso % updateProgressPeriod == 0) {
                    setProgresso(progresso);
                }
            }

            br.close();
            // The last date's groups are still pending when the loop ends, so they must be flushed
            // here or those trains would never be created.
            processChunkImportazioneRigaRuteplan(mapNumeroTrenoRigheRuteplan);
            processChunkPeriodicitaVarianteTreno(mapNumeroTrenoRigheRuteplanPeriodicita);

            // Runs only after all chunks are flushed, because variant ranking and day assignment
            // need the full frequency and day maps.
            processVariants();

            setMessaggio(testi.getString("ImportaOrarioRuteplanJBV.salvataggio")); //$NON-NLS-1$
            setIndeterminate(true);
            setAnnullabile(false);
            // Saving happens with cancellation disabled; the completion dialog appears only if no
            // cancel arrived in the meantime.
            PersistenzaHelper.salvaDatiComuniEOrario(io, this);
            if (!taskAnnullato) {
                if (log != null) {
                    log.finish();
                }
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.completato"), success, skipped), testi.getString("ImportaOrarioRuteplanJBV.completatoTitolo"), 3); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (IOException | PermessiException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex); //$NON-NLS-1$
        } finally {
            threadImportazione = null;
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException e) {
                }
                logWriter = null;
            }
            if (!isBloccato) {
                sblocca();
            }
            // A cancel still saves whatever was created and reports success, skipped and the
            // number of distinct train numbers seen.
            if (taskAnnullato) {
                setAnnullabile(false);
                PersistenzaHelper.salvaDatiComuniEOrario(io, this);
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.annullato"), success, skipped, mapNumeroTrenoRuteplanDataIniziale.size()), testi.getString("ImportaOrarioRuteplanJBV.annullatoTitolo"), 3); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * For each train number, sorts its created variants, renames them in rank order and sets each
     * one's running days; the first-ranked variant finally gets every day of the number that no
     * other variant claims.
     */
    private void processVariants() throws PermessiException { // NOSONAR
        progresso = 0;
        int maxProgress = mapNumeroTrenoTrainVariants.size();
        final int updateProgressPeriod = Integer.max(1, maxProgress / MAX_PROGRESS_UPDATES);
        sblocca();
        setInCaricamento(testi.getString("ImportaOrarioRuteplanJBV.parseRuteplan3")); //$NON-NLS-1$

        setProgressoMassimo(maxProgress);
        setProgresso(progresso);
        for (Map.Entry<String, List<TrainVariant>> e : mapNumeroTrenoTrainVariants.entrySet()) {

            List<TrainVariant> listOfVariantS = e.getValue();
            String numeroTrenoRute = e.getKey();

            if (listOfVariantS.isEmpty()) {
                continue;
            }

            // Parameters are swapped on purpose, so the order is descending: the most frequent
            // stop sequence comes first, and on a tie the one with the longer path.
            Collections.sort(listOfVariantS, (w2, w1) -> {
                int compare = mapRuteplanFrequencyForVariants.getOrDefault(w1.righeRuteplanForVariant, 1).compareTo(mapRuteplanFrequencyForVariants.getOrDefault(w2.righeRuteplanForVariant, 1));
                if (compare == 0) {
                    return Integer.compare(w1.percorso.size(), w2.percorso.size());
                }
                return compare;
            });

            // variantCount 1 keeps the plain number; later variants get "#2", "#3" and so on.
            // periodicitaVarianti collects the days of all variants after the first.
            int variantCount = 1;
            boolean[] periodicitaVarianti = new boolean[trenoBase.datiScenario.durata];
            for (TrainVariant variant : listOfVariantS) {

                IDTreno idTreno = variant.idTreno;

                String variantSuffix = "";
                // Looks up the day array stored for this variant's stop sequence; null means no
                // day inside the scenario was recorded for it.
                boolean[] periodicitaTreno = mapNumeroTrenoGiornatePerVariante.getOrDefault(numeroTrenoRute, new HashMap<>()).get(variant.righeRuteplanForVariant);

                if (variantCount > 1) {
                    variantSuffix = "#" + variantCount;
                }

                try {
                    String numeroTreno = numeroTrenoRute + variantSuffix;


                    // A variant without valid days is deleted, and aggiornaProgresso(false, true)
                    // moves it from success to skipped: 10 and 2 become 9 and 3.
                    if (periodicitaTreno == null) {
                        io.getTreni().eliminaTreni(new HashSet<>(Arrays.asList(idTreno)));
                        addEvent(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.trenoSenzaGiornateValide"), numeroTreno));
                        aggiornaProgresso(false, true);
                        continue;
                    }

                    // Renaming can collide with a train created under that number by another
                    // variant, so the clash is resolved by swapping numbers.
                    setTrainVariantNameAndNumber(idTreno, numeroTreno);

                    DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, 1, periodicitaTreno);
                    io.getTreni().setPeriodicitaTreno(idTreno, Arrays.asList(dpt));

                    // The first variant's days are left out of periodicitaVarianti because they
                    // are recomputed below for the main train.
                    if (variantCount > 1) {
                        for (int i = 0; i < trenoBase.datiScenario.durata; i++) {
                            periodicitaVarianti[i] |= periodicitaTreno[i];
                        }
                    }
                } catch (PermessiException | IllegalTrainNumberException ex) {
                    Logger.getLogger(ImportaOrarioRuteplanJBV.class.getName()).log(Level.SEVERE, null, ex);
                }

                variantCount++;

            }

            // After sorting, index 0 is the main train; its periodicity set inside the loop is
            // overwritten by the one computed here.
            TrainVariant mainTrainWrapped = listOfVariantS.get(0);
            IDTreno mainTrain = mainTrainWrapped.idTreno;
            String mainTrainNumber = mainTrainWrapped.numeroTreno;

            boolean[] mainPeriodicita = new boolean[trenoBase.datiScenario.durata];
            // The main train gets the union of every day array stored for its number, minus days
            // owned by other variants. Example: sequences on days {0,1,2}, {3,4} and {5}, with
            // {3,4} belonging to variant #2, give the main train {0,1,2,5}.
            for (Map.Entry<List<RigaRutePlanForVariant>, boolean[]> entry : mapNumeroTrenoGiornatePerVariante.getOrDefault(mainTrainNumber, new HashMap<>()).entrySet()) {
                boolean[] periodicitaRuteplan = entry.getValue();
                for (int i = 0; i < mainPeriodicita.length; i++) {
                    mainPeriodicita[i] = mainPeriodicita[i] || periodicitaRuteplan[i];

                    mainPeriodicita[i] = mainPeriodicita[i] && !periodicitaVarianti[i];
                }
            }

            DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(mainTrain, 1, mainPeriodicita);
            io.getTreni().setPeriodicitaTreno(mainTrain, Arrays.asList(dpt));

            progresso++;
            if (progresso % updateProgressPeriod == 0) {
                setProgresso(progresso);
            }
        }
    }

    /**
     * Gives idTreno the wanted number even when another train holds it: the holder first moves to
     * a free placeholder, then takes idTreno's old number, so the two numbers are swapped.
     * Example: "123#2" becoming "123" sends the old "123" to "123_rename#0", then to "123#2".
     */
    private void setTrainVariantNameAndNumber(IDTreno idTreno, String number) throws PermessiException, IllegalTrainNumberException {
        String oldNumber = io.getTreni().getNumeroTreno(idTreno);
        IDTreno trainNumberClash = io.getTreni().getIDTrenoDaNumero(number);

        if (trainNumberClash != null && !trainNumberClash.equals(idTreno)) {
            setTrainName(trainNumberClash, getFreeTrainNumber(number));
        }

        io.getTreni().setNumeroTreno(idTreno, number);
        io.getTreni().setCambioNumero(idTreno, 1, number);

        if (trainNumberClash != null && !trainNumberClash.equals(idTreno)) {
            setTrainName(trainNumberClash, oldNumber);
        }
    }

    private void setTrainName(IDTreno idTreno, String number) throws PermessiException, IllegalTrainNumberException {
        io.getTreni().setNumeroTreno(idTreno, number);
        io.getTreni().setCambioNumero(idTreno, 1, number);
    }

    /**
     * Returns startingNumber if free, otherwise the first free of startingNumber + "_rename#0",
     * "_rename#1" and so on.
     */
    private String getFreeTrainNumber(String startingNumber) {
        String number = startingNumber;
        int count = 0;
        while (io.getTreni().getIDTrenoDaNumero(number) != null) {
            number = startingNumber + "_rename#" + count;
            count++;
        }
        return number;
    }
    
    /**
     * Same date-chunking as processImportazioneRigaRuteplan, but feeding only the day map, so days
     * are recorded even for stop sequences whose train was never created.
     */
    private Date processPeriodicitaVarianteTreno(String[] rigaSplit, Date oldData, Map<String, List<RigaRuteplan>> mapNumeroTrenoRigheRuteplan) {
        // Rows marked as excluded are always kept here, whatever the include-cancelled checkbox
        // says.
        RigaRuteplan rigaRuteplan = parseRigaRuteplan(rigaSplit, true);                   
        if (rigaRuteplan != null) {
            if (!rigaRuteplan.data.equals(oldData)) {        
                processChunkPeriodicitaVarianteTreno(mapNumeroTrenoRigheRuteplan);
                mapNumeroTrenoRigheRuteplan.clear();
                oldData = rigaRuteplan.data;
                mapNumeroTrenoRigheRuteplan.put(rigaRuteplan.numeroTreno, new ArrayList<>());
                mapNumeroTrenoRigheRuteplan.get(rigaRuteplan.numeroTreno).add(rigaRuteplan);
                return oldData;
            }

            if (!mapNumeroTrenoRigheRuteplan.containsKey(rigaRuteplan.numeroTreno)) {
                mapNumeroTrenoRigheRuteplan.put(rigaRuteplan.numeroTreno, new ArrayList<>());
            }

            mapNumeroTrenoRigheRuteplan.get(rigaRuteplan.numeroTreno).add(rigaRuteplan);
        }
        return oldData;
    }
    
    /**
     * Each list in the map holds one train number's rows for a single date.
     */
    private void processChunkPeriodicitaVarianteTreno(Map<String, List<RigaRuteplan>> mapNumeroTrenoRigheRuteplan) {
        for (List<RigaRuteplan> l : mapNumeroTrenoRigheRuteplan.values()) {
            parseTrenoRuteplanPeriodicita(l);
        }
    }

    /**
     * Must use the same preprocessing as parseTrenoRuteplan, so the resulting variant list equals
     * the key created there; otherwise processVariants finds no days. The day index is counted
     * from the scenario start; a date outside the scenario is ignored.
     */
    private void parseTrenoRuteplanPeriodicita(List<RigaRuteplan> righeTreno) {

        preprocessRigheTreno(righeTreno);

        if (righeTreno.isEmpty()) {
            return;
        }
        
        String trainNumber = righeTreno.get(0).numeroTreno;

        int giornataCircolazione = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, righeTreno.get(0).data);
        if (giornataCircolazione < 0 || giornataCircolazione >= trenoBase.datiScenario.durata) {
            return;
        }
        // Equal stop-sequence lists on different days share one array, so each matching day sets
        // one more flag in it.
        List<RigaRutePlanForVariant> righeTrenoVariant = righeTreno.stream().map(r -> new RigaRutePlanForVariant(r)).collect(Collectors.toList());
        mapNumeroTrenoGiornatePerVariante.putIfAbsent(trainNumber, new HashMap<>());
        mapNumeroTrenoGiornatePerVariante.get(trainNumber).putIfAbsent(righeTrenoVariant, new boolean[trenoBase.datiScenario.durata]);
        mapNumeroTrenoGiornatePerVariante.get(trainNumber).get(righeTrenoVariant)[giornataCircolazione] = true;

    }    
    
    /**
     * Adds a parsed row to its train's list for the current date; when a row carries a new date,
     * all lists of the previous date are built into trains first and the map is restarted with
     * that row alone. Returns the date now being grouped.
     */
    private Date processImportazioneRigaRuteplan(String[] rigaSplit, Date oldData, Map<String, List<RigaRuteplan>> mapNumeroTrenoRigheRuteplan) {
        RigaRuteplan rigaRuteplan = parseRigaRuteplan(rigaSplit);
        if (rigaRuteplan != null) {
            if (!rigaRuteplan.data.equals(oldData)) {        
                processChunkImportazioneRigaRuteplan(mapNumeroTrenoRigheRuteplan);
                mapNumeroTrenoRigheRuteplan.clear();
                oldData = rigaRuteplan.data;
                mapNumeroTrenoRigheRuteplan.put(rigaRuteplan.numeroTreno, new ArrayList<>());
                mapNumeroTrenoRigheRuteplan.get(rigaRuteplan.numeroTreno).add(rigaRuteplan);
                return oldData;
            }

            if (!mapNumeroTrenoRigheRuteplan.containsKey(rigaRuteplan.numeroTreno)) {
                mapNumeroTrenoRigheRuteplan.put(rigaRuteplan.numeroTreno, new ArrayList<>());
            }

            mapNumeroTrenoRigheRuteplan.get(rigaRuteplan.numeroTreno).add(rigaRuteplan);
        }
        return oldData;
    }

    /**
     * Builds the trains of one date; HashMap order decides which train number is processed first.
     */
    private void processChunkImportazioneRigaRuteplan(Map<String, List<RigaRuteplan>> mapNumeroTrenoRigheRuteplan) {
        for (List<RigaRuteplan> l : mapNumeroTrenoRigheRuteplan.values()) {
            parseTrenoRuteplan(l);
        }
    }

    /**
     * With an empty path, a log window is used. If the path is given but the file cannot be
     * created or opened for writing, a log window is used.
     */
    @SuppressWarnings("resource")
	private void inizializzaLog() {
        // The text field is read twice; both reads trim it, so surrounding spaces do not change
        // the path.
        if (!placeHolderLogFile.getText().trim().isEmpty()) {
            File f = new File(placeHolderLogFile.getText().trim());
            if (!f.exists()) {
                try {
                    f.createNewFile();
                    if (!f.canWrite()) {
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoCSV2.fileLogNonCorretto"), testi.getString("ImportaPianificatoCSV2.fileLogNonCorrettoTitolo"), 2); //$NON-NLS-1$ //$NON-NLS-2$
                        f = null;
                    }
                } catch (IOException ex) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoCSV2.fileLogNonCorretto"), testi.getString("ImportaPianificatoCSV2.fileLogNonCorrettoTitolo"), 2); //$NON-NLS-1$ //$NON-NLS-2$
                    f = null;
                }
            }
            if (f != null) {
                try {
                    logFile = f;

                    // FileWriter without append truncates an existing log file, so each run starts
                    // a fresh log.
                    FileWriter fw = new FileWriter(logFile.getAbsoluteFile()); // $codepro.audit.disable closeResource
                    logWriter = new BufferedWriter(fw);

                } catch (IOException ex) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoCSV2.fileLogNonCorretto"), testi.getString("ImportaPianificatoCSV2.fileLogNonCorrettoTitolo"), 2); //$NON-NLS-1$ //$NON-NLS-2$
                    f = null;
                }
            }
            if (f == null) {
                logFile = null;
                log = new ParserLog();
                log.setVisible(true);
            }
        } else {
            logFile = null;
            log = new ParserLog();
            log.setVisible(true);
        }
    }

    /**
     * The guard refuses a second click while a run is active; carica runs on the new thread so the
     * window stays responsive.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) { // NOSONAR
        if (threadImportazione != null) {
            return;
        }
        threadImportazione = new ThreadImportazione(this);
        threadImportazione.start();
    }

    private void formWindowClosing(WindowEvent evt) { // $codepro.audit.disable largeNumberOfParameters
        close();
    }

    private void jButtonSelectLogFileActionPerformed(ActionEvent evt) { // NOSONAR
        JFileChooser chooser = new JFileChooser();

        // Starts in the saved "logDir" path, or the working directory when none is saved; the full
        // selected path is saved under that key.
        String logDir = trenoBase.getValoriSalvati(nomeModulo).getOrDefault("logDir", ".").toString();
        chooser.setCurrentDirectory(new File(logDir));


        chooser.setDialogTitle(testi.getString("ImportaOrarioJVBOTFormat.logFile")); //$NON-NLS-1$

        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            placeHolderLogFile.setText(chooser.getSelectedFile().toString());
            trenoBase.getValoriSalvati(nomeModulo).put("logDir", chooser.getSelectedFile().toString());
        }

    }

    private void jCheckBoxIncludeCancelledActionPerformed(ActionEvent evt) { // $codepro.audit.disable largeNumberOfParameters

    }

    private void jCheckBoxIgnoreTrackVariationActionPerformed(ActionEvent evt) { // $codepro.audit.disable largeNumberOfParameters

    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    /**
     * Replaces the form editor's placeholder texts with localized strings from the bundle; it
     * needs testi, so only the full constructor calls it.
     */
    private void caricaTesti() {
        setTitle(testi.getString("ImportaOrarioRuteplanJBV.titolo")); //$NON-NLS-1$
        jButtonAnnulla.setText(testi.getString("Generic.Annulla")); //$NON-NLS-1$
        jButtonOK.setText(testi.getString("Generic.OK")); //$NON-NLS-1$
        jButtonApriRuteplan.setText(testi.getString("ImportaOrarioRuteplanJBV.selezionaFileRuteplan")); //$NON-NLS-1$
        jButtonApriToginfo.setText(testi.getString("ImportaOrarioRuteplanJBV.selezionaFileToginfo")); //$NON-NLS-1$
        jButtonSelectLogFile.setText(testi.getString("ImportaOrarioRuteplanJBV.selezionaFileLookup")); //$NON-NLS-1$
        jLabelClienti.setText(testi.getString("ImportaOrarioRuteplanJBV.toginfo")); //$NON-NLS-1$
        jLabelTreni.setText(testi.getString("ImportaOrarioRuteplanJBV.ruteplan")); //$NON-NLS-1$
        placeHolderToginfo.setPlaceholder(testi.getString("ImportaOrarioRuteplanJBV.toginfo")); //$NON-NLS-1$
        placeHolderRuteplan.setPlaceholder(testi.getString("ImportaOrarioRuteplanJBV.ruteplan")); //$NON-NLS-1$
        placeHolderLogFile.setPlaceholder(testi.getString("ImportaOrarioRuteplanJBV.lookup3")); //$NON-NLS-1$
        jLabelTipoCodice.setText(testi.getString("ImportaOrarioRuteplanJBV.tipoCodice")); //$NON-NLS-1$
        jLabelMaxAutopasses.setText(testi.getString("ImportaOrarioJVBOTFormat.maxAutoPass")); //$NON-NLS-1$
        jLabelIncludeCancelled.setText(testi.getString("ImportaOrarioJVBOTFormat.includeCancelled"));
        jLabelIgnoreTrackVariation.setText(testi.getString("ImportaOrarioJVBOTFormat.ignoreTrackVariation"));
        jLabelLogOnFile.setText(testi.getString("ImportaOrarioJVBOTFormat.logSuFile"));
    }

    /**
     * quale is 0 when both sets have entries, 1 when only categories do, otherwise 2; callers
     * build the dialog only after checking that at least one set is non-empty.
     */
    private String costruisciTitoloMessaggioDiAvvisoCategorieGestori(TreeSet<String> categorieSconosciute, TreeSet<String> gestoriSconosciuti) {
        int quale = !categorieSconosciute.isEmpty() && !gestoriSconosciuti.isEmpty() ? 0 : !categorieSconosciute.isEmpty() ? 1 : 2;
        String ttl = null;

        switch (quale) {
            case 0:
                ttl = testi.getString("ImportaOrarioRuteplanJBV.categorieEGestoriSconosciutiTitolo"); //$NON-NLS-1$
                break;
            case 1:
                ttl = testi.getString("ImportaOrarioRuteplanJBV.categorieSconosciuteTitolo"); //$NON-NLS-1$
                break;
            case 2:
                ttl = testi.getString("ImportaOrarioRuteplanJBV.gestoriSconosciutiTitolo"); //$NON-NLS-1$
                break;
            default:
                break;
        }

        return ttl;
    }

    private String costruisciMessaggioDiAvvisoCategorieGestori(TreeSet<String> categorieSconosciute, TreeSet<String> gestoriSconosciuti) {
        return costruisciMessaggioDiAvvisoCategorieGestori(categorieSconosciute, gestoriSconosciuti, 10);
    }

    /**
     * Lists each set's entries in sorted order, one "- name" per line; once limiteEntry entries
     * are listed, the "eAltriN" text gives how many remain. Example: 13 unknown categories with
     * limit 10 list 10 names and report 3 more. A limit of -1 lists all, which feeds the clipboard
     * text.
     */
    private String costruisciMessaggioDiAvvisoCategorieGestori(TreeSet<String> categorieSconosciute, TreeSet<String> gestoriSconosciuti, int limiteEntry) {
        int quale = !categorieSconosciute.isEmpty() && !gestoriSconosciuti.isEmpty() ? 0 : !categorieSconosciute.isEmpty() ? 1 : 2;

        String msg = null;
        switch (quale) {
            case 0:
                msg = testi.getString("ImportaOrarioRuteplanJBV.categorieEGestoriSconosciuti"); //$NON-NLS-1$
                break;
            case 1:
                msg = testi.getString("ImportaOrarioRuteplanJBV.categorieSconosciute"); //$NON-NLS-1$
                break;
            case 2:
                msg = testi.getString("ImportaOrarioRuteplanJBV.gestoriSconosciuti"); //$NON-NLS-1$
                break;
            default:
                break;
        }

        Iterator<String> itCategorie = categorieSconosciute.iterator();
        int i = 0;
        StringBuilder sbCategorie = new StringBuilder();
        while (itCategorie.hasNext()) {
            if (limiteEntry >= 0 && i >= limiteEntry) {
                sbCategorie.append(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.eAltriN"), categorieSconosciute.size() - (limiteEntry))); //$NON-NLS-1$
                break;
            }

            sbCategorie.append("- "); //$NON-NLS-1$
            sbCategorie.append(itCategorie.next());
            sbCategorie.append("\n"); //$NON-NLS-1$

            i++;
        }

        Iterator<String> itGestori = gestoriSconosciuti.iterator();
        i = 0;
        StringBuilder sbGestori = new StringBuilder();
        while (itGestori.hasNext()) {
            if (limiteEntry >= 0 && i >= limiteEntry) {
                sbGestori.append(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.eAltriN"), gestoriSconosciuti.size() - (limiteEntry))); //$NON-NLS-1$
                break;
            }

            sbGestori.append("- "); //$NON-NLS-1$
            sbGestori.append(itGestori.next());
            sbGestori.append("\n"); //$NON-NLS-1$

            i++;
        }

        switch (quale) {
            case 0:
                msg = MessageFormat.format(msg, sbCategorie.toString(), sbGestori.toString());
                break;
            case 1:
                msg = MessageFormat.format(msg, sbCategorie.toString());
                break;
            case 2:
                msg = MessageFormat.format(msg, sbGestori.toString());
                break;
            default:
                break;
        }

        return msg;
    }

    /**
     * Same three-way choice as the unknown-names title, with titles for trains that have no
     * Toginfo category or operator.
     */
    private String costruisciTitoloMessaggioDiAvvisoCategorieGestoriNonInToginfo(TreeSet<String> categorieSconosciute, TreeSet<String> gestoriSconosciuti) {
        int quale = !categorieSconosciute.isEmpty() && !gestoriSconosciuti.isEmpty() ? 0 : !categorieSconosciute.isEmpty() ? 1 : 2;
        String ttl = null;

        switch (quale) {
            case 0:
                ttl = testi.getString("ImportaOrarioRuteplanJBV.categorieEGestoriNonInToginfoTitolo"); //$NON-NLS-1$
                break;
            case 1:
                ttl = testi.getString("ImportaOrarioRuteplanJBV.categorieNonInToginfoTitolo"); //$NON-NLS-1$
                break;
            case 2:
                ttl = testi.getString("ImportaOrarioRuteplanJBV.gestoriNonInToginfoTitolo"); //$NON-NLS-1$
                break;
            default:
                break;
        }

        return ttl;
    }

    private String costruisciMessaggioDiAvvisoCategorieGestoriNonInToginfo(TreeSet<String> categorieSconosciute, TreeSet<String> gestoriSconosciuti) {
        return costruisciMessaggioDiAvvisoCategorieGestoriNonInToginfo(categorieSconosciute, gestoriSconosciuti, 10);
    }

    /**
     * Same layout and limit rule as the unknown-names message, filled with train numbers instead
     * of names.
     */
    private String costruisciMessaggioDiAvvisoCategorieGestoriNonInToginfo(TreeSet<String> categorieSconosciute, TreeSet<String> gestoriSconosciuti, int limiteEntry) {
        int quale = !categorieSconosciute.isEmpty() && !gestoriSconosciuti.isEmpty() ? 0 : !categorieSconosciute.isEmpty() ? 1 : 2;

        String msg = null;
        switch (quale) {
            case 0:
                msg = testi.getString("ImportaOrarioRuteplanJBV.categorieEGestoriNonInToginfo"); //$NON-NLS-1$
                break;
            case 1:
                msg = testi.getString("ImportaOrarioRuteplanJBV.categorieNonInToginfo"); //$NON-NLS-1$
                break;
            case 2:
                msg = testi.getString("ImportaOrarioRuteplanJBV.gestoriNonInToginfo"); //$NON-NLS-1$
                break;
            default:
                break;
        }

        Iterator<String> itCategorie = categorieSconosciute.iterator();
        int i = 0;
        StringBuilder sbCategorie = new StringBuilder();
        while (itCategorie.hasNext()) {
            if (limiteEntry >= 0 && i >= limiteEntry) {
                sbCategorie.append(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.eAltriN"), categorieSconosciute.size() - (limiteEntry))); //$NON-NLS-1$
                break;
            }

            sbCategorie.append("- "); //$NON-NLS-1$
            sbCategorie.append(itCategorie.next());
            sbCategorie.append("\n"); //$NON-NLS-1$

            i++;
        }

        Iterator<String> itGestori = gestoriSconosciuti.iterator();
        i = 0;
        StringBuilder sbGestori = new StringBuilder();
        while (itGestori.hasNext()) {
            if (limiteEntry >= 0 && i >= limiteEntry) {
                sbGestori.append(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.eAltriN"), gestoriSconosciuti.size() - (limiteEntry))); //$NON-NLS-1$
                break;
            }
            sbGestori.append("- "); //$NON-NLS-1$
            sbGestori.append(itGestori.next());
            sbGestori.append("\n"); //$NON-NLS-1$

            i++;
        }

        switch (quale) {
            case 0:
                msg = MessageFormat.format(msg, sbCategorie.toString(), sbGestori.toString());
                break;
            case 1:
                msg = MessageFormat.format(msg, sbCategorie.toString());
                break;
            case 2:
                msg = MessageFormat.format(msg, sbGestori.toString());
                break;
            default:
                break;
        }

        return msg;
    }

    private String costruisciTitoloMessaggioDiAvvisoLocalitaSconosciute(TreeSet<String> localitaSconosciute) {
        return testi.getString("ImportaOrarioRuteplanJBV.localitaSconosciuteTitolo"); //$NON-NLS-1$
    }

    private String costruisciMessaggioDiAvvisoLocalitaSconosciute(TreeSet<String> localitaSconosciute) {
        return costruisciMessaggioDiAvvisoLocalitaSconosciute(localitaSconosciute, 10);
    }

    /**
     * Single-list version of the same formatting; with the default limit of 10 the dialog stays
     * short, while the -1 form lists every locality.
     */
    private String costruisciMessaggioDiAvvisoLocalitaSconosciute(TreeSet<String> localitaSconosciute, int limiteEntry) {
        String msg = testi.getString("ImportaOrarioRuteplanJBV.localitaSconosciute"); //$NON-NLS-1$

        Iterator<String> itLocalita = localitaSconosciute.iterator();
        int i = 0;
        StringBuilder sbLocalita = new StringBuilder();
        while (itLocalita.hasNext()) {
            if (limiteEntry >= 0 && i >= limiteEntry) {
                sbLocalita.append(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.eAltriN"), localitaSconosciute.size() - (limiteEntry))); //$NON-NLS-1$
                break;
            }

            sbLocalita.append("- "); //$NON-NLS-1$
            sbLocalita.append(itLocalita.next());
            sbLocalita.append("\n"); //$NON-NLS-1$

            i++;
        }

        return MessageFormat.format(msg, sbLocalita.toString());
    }

    /**
     * Writes one line per event to the log file when one is open, otherwise adds it to the log
     * window; a write error is only printed, so the import keeps going.
     */
    private void addEvent(String str) {
        if (logFile != null) {
            try {
                logWriter.write(str);
                logWriter.newLine();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            log.addEvent(str, false);
        }
    }

    /**
     * Any failure, including a row too short for the date column, returns null, which marks the
     * row as header or invalid.
     */
    private Date ricavaDataRuteplan(String[] rigaDivisa) {
        try {
            return ruteplanDateFormat.parse(rigaDivisa[colonnaDataRuteplan].trim());
        } catch (Exception ex) {
            return null;
        }
    }
    
    private Date ricavaDataToginfo(String[] rigaDivisa) {
        try {
            return toginfoDateFormat.parse(rigaDivisa[colonnaDataToginfo].trim());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Unknown names, missing columns and any other exception all give null.
     */
    private Integer ricavaIdLocalitaRuteplan(String[] rigaDivisa) {
        try {
            return mapDescrLocalita.getOrDefault(rigaDivisa[colonnaLocalitaRuteplan].trim(), null);
        } catch (Exception ex) {
            return null;
        }
    }

    private String ricavaNumeroTrenoRuteplan(String[] rigaDivisa) {
        try {
            return rigaDivisa[colonnaNumeroTrenoRuteplan].trim();

        } catch (Exception ex) {
            return null;
        }
    }

    private Integer ricavaIdLocalitaOrigineToginfo(String[] rigaDivisa) {
        try {
            return mapDescrLocalita.getOrDefault(rigaDivisa[colonnaLocalitaOrigineToginfo].trim(), null);
        } catch (Exception ex) {
            return null;
        }
    }

    private Integer ricavaIdLocalitaDestinazioneToginfo(String[] rigaDivisa) {
        try {
            return mapDescrLocalita.getOrDefault(rigaDivisa[colonnaLocalitaDestinazioneToginfo].trim(), null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Seconds from midnight of the row's date, so times on the next calendar day go past 86400.
     * Example: arrival 08:15:00 on the row's date gives 29700, and 01:30:00 on the following day
     * gives 91800.
     */
    private Integer ricavaOraArrivoRuteplan(String[] rigaDivisa) {
        try {
            long deltaMS = differenzaOraLocale(ruteplanTimeFormat.parse(rigaDivisa[colonnaArrivoRuteplan].trim()), ruteplanDateFormat.parse(rigaDivisa[colonnaDataRuteplan].trim()));
            return (int) (deltaMS / 1000);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same computation as ricavaOraArrivoRuteplan, on the departure column.
     */
    private Integer ricavaOraPartenzaRuteplan(String[] rigaDivisa) {
        try {
            long deltaMS = differenzaOraLocale(ruteplanTimeFormat.parse(rigaDivisa[colonnaPartenzaRuteplan].trim()), ruteplanDateFormat.parse(rigaDivisa[colonnaDataRuteplan].trim()));
            return (int) (deltaMS / 1000);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The actual-time columns use the same computation.
     */
    private Integer ricavaOraArrivoActualRuteplan(String[] rigaDivisa) {
        try {
            long deltaMS = differenzaOraLocale(ruteplanTimeFormat.parse(rigaDivisa[colonnaActualArrivoRuteplan].trim()), ruteplanDateFormat.parse(rigaDivisa[colonnaDataRuteplan].trim()));
            return (int) (deltaMS / 1000);
        } catch (Exception ex) {
            return null;
        }
    }

    private Integer ricavaOraPartenzaActualRuteplan(String[] rigaDivisa) {
        try {
            long deltaMS = differenzaOraLocale(ruteplanTimeFormat.parse(rigaDivisa[colonnaActualPartenzaRuteplan].trim()), ruteplanDateFormat.parse(rigaDivisa[colonnaDataRuteplan].trim()));
            return (int) (deltaMS / 1000);
        } catch (Exception ex) {
            return null;
        }
    }    
    
    /**
     * Adding each instant's time zone offset turns both into local wall-clock milliseconds, so a
     * clock change between midnight and the stop does not shift the result: 08:15 gives 29700
     * seconds on any day.
     */
    private long differenzaOraLocale(Date ora, Date data) {
        TimeZone tz = ruteplanTimeFormat.getTimeZone();
        return ora.getTime() + tz.getOffset(ora.getTime()) - data.getTime() - tz.getOffset(data.getTime());
    }

    /**
     * Only "Y", in any case, marks a row as excluded; a blank or missing column means the row is
     * kept.
     */
    private boolean escludiRuteplan(String[] rigaDivisa) {
        try {
            return rigaDivisa[colonnaEsclusioneRuteplan].trim().equalsIgnoreCase("Y");
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * A locality missing from the track table makes the lookup throw, which is caught; that case
     * and an unknown track name both give null, and the stop is kept without a track.
     */
    private Integer ricavaIdBinarioRuteplan(String[] rigaDivisa) {
        try {
            Integer idLocalita = ricavaIdLocalitaRuteplan(rigaDivisa);
            if (idLocalita == null) {
                return null;
            }
            return mapIdLocalitaDescrBinario.get(idLocalita).getOrDefault(rigaDivisa[colonnaBinarioRuteplan].trim(), null);
        } catch (Exception ex) {
            return null;
        }
    }

    private String ricavaNumeroTrenoToginfo(String[] rigaDivisa) {
        try {
            return rigaDivisa[colonnaNumeroTrenoToginfo].trim();
        } catch (Exception ex) {
            return null;
        }
    }
    
    private String ricavaServiceCodeToginfo(String[] rigaDivisa) {
        try {
            return rigaDivisa[colonnaServiceCodeToginfo].trim();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Scans the train sets in serial order and returns the first whose description under the
     * chosen code type equals the column text; no match gives null.
     */
    private IDatiComposizione ricavaTrainsetToginfo(String[] rigaDivisa) {
        try {
            for (IDatiComposizione dc : io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
                if (dc.getDescrizione(tipoCodice) != null && dc.getDescrizione(tipoCodice).equals(rigaDivisa[colonnaTrainsetToginfo].trim())){
                    return dc;
                }                    
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Only unparseable numbers are caught here, giving null, in which case no length is set.
     */
    private Double ricavaLunghezzaTrenoToginfo(String[] rigaDivisa) {
        try {
            return Double.valueOf(rigaDivisa[colonnaLunghezzaTrenoToginfo].trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
    
    /**
     * Same rule as the length column: non-numeric text gives null and no weight is set.
     */
    private Double ricavaPesoTrenoToginfo(String[] rigaDivisa) {
        try {
            return Double.valueOf(rigaDivisa[colonnaPesoTrenoToginfo].trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Any exception from the operator lookup or from reading its ID gives null; the train is still
     * imported with a null operator.
     */
    private Integer ricavaIdGestoreToginfo(String[] rigaDivisa) {
        try {
            return gestori.cercaGestore(tipoCodice, rigaDivisa[colonnaOperatoreToginfo].trim()).getID();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Exact, case-sensitive match on the category description under the chosen code type.
     */
    private Integer ricavaIdCategoriaToginfo(String[] rigaDivisa) {
        try {
            return mapDescrCategorie.getOrDefault(rigaDivisa[colonnaCategoriaToginfo].trim(), null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fixed file layouts: in Ruteplan the exclusion flag sits at index 7, before the track at
     * index 8; in Toginfo only the indexes listed here are read.
     */
    private void inizializzaColonne() {
        colonnaDataRuteplan = 0;
        colonnaNumeroTrenoRuteplan = 1;
        colonnaLocalitaRuteplan = 2;
        colonnaArrivoRuteplan = 3;
        colonnaPartenzaRuteplan = 4;
        colonnaActualArrivoRuteplan = 5;
        colonnaActualPartenzaRuteplan = 6;
        colonnaBinarioRuteplan = 8;
        colonnaEsclusioneRuteplan = 7;

        colonnaDataToginfo = 0;
        colonnaNumeroTrenoToginfo = 1;
        colonnaLocalitaOrigineToginfo = 2;
        colonnaLocalitaDestinazioneToginfo = 3;
        colonnaCategoriaToginfo = 5;
        colonnaOperatoreToginfo = 6;
        colonnaPesoTrenoToginfo = 7;
        colonnaLunghezzaTrenoToginfo = 8;
        colonnaTrainsetToginfo = 16;
        colonnaServiceCodeToginfo = 19;
    }

    /**
     * Rebuilds every per-run map; it needs tipoCodice, so carica calls it only after reading the
     * combo box.
     */
    private void inizializzaMappe() {
        mapDescrLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());

        mapIdLocalitaDescrBinario = new HashMap<>();
        // Only tracks with a name under the chosen code type are added, so a Ruteplan track
        // written any other way is not found.
        for (int idLocalita : mapDescrLocalita.values()) {
            Map<Integer, DatiBinario> m = io.getInfrastruttura().getBinariStazione(idLocalita);
            if (m != null) {
                Map<String, Integer> m2 = new HashMap<>();

                for (int idBinario : m.keySet()) {
                    String descr = io.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, tipoCodice.getID());
                    if (descr != null) {
                        m2.put(descr, idBinario);
                    }
                }

                mapIdLocalitaDescrBinario.put(idLocalita, m2);
            }
        }

        gestori = io.getDatiComuni().getGestori();

        mapNumeroTrenoRuteplanDataIniziale = new HashMap<>();

        // One set of destinations per origin, collected from every arc of the infrastructure.
        mapLocalitaRaggiungibili = new HashMap<>();
        for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
            if (!mapLocalitaRaggiungibili.containsKey((da.idLocalitaProvenienza))) {
                mapLocalitaRaggiungibili.put(da.idLocalitaProvenienza, new HashSet<>());
            }

            mapLocalitaRaggiungibili.get(da.idLocalitaProvenienza).add(da.idLocalitaDestinazione);
        }

        mapNumeroTrenoGiornatePerVariante = new HashMap<>();

        mapNumeroTrenoCategoria = new HashMap<>();
        mapNumeroTrenoGestore = new HashMap<>();
        mapDataNumeroTrenoToginfo = new TreeMap<>();

        mapLookupCategoria = new HashMap<>();

        mapDescrCategorie = new HashMap<>();

        mapNumeroTrenoCreatedTrainVariantsPath = new TreeMap<>();
        
        mapNumeroTrenoTrainVariants = new HashMap<>();
        
        mapRuteplanFrequencyForVariants = new HashMap<>();
        
        // Categories without a description under the chosen code type cannot be matched by name
        // and count as unknown in Toginfo.
        for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            String descr = dct.getDescrizione(tipoCodice);

            if (descr != null) {
                mapDescrCategorie.put(descr, dct.getID());

            }
        }
    }

    // Ricavo solo numero treno e data della riga
    private RigaRuteplan parseRigaRuteplanSemplice(String[] rigaDivisa) { // NOSONAR
        // Used by the checking passes, so rows with unknown localities or no times still count
        // toward each train's earliest date.
        RigaRuteplan rr = new RigaRuteplan();
        rr.numeroTreno = ricavaNumeroTrenoRuteplan(rigaDivisa);
        if (rr.numeroTreno == null) {
            return null;
        }

        rr.data = ricavaDataRuteplan(rigaDivisa);
        if (rr.data == null) {
            return null;
        }

        return rr;
    }
    
    /**
     * Import pass version: whether excluded rows are kept follows the include-cancelled checkbox.
     */
    private RigaRuteplan parseRigaRuteplan(String[] rigaDivisa) { // NOSONAR
        return parseRigaRuteplan(rigaDivisa, jCheckBoxIncludeCancelled.isSelected());
    }


    /**
     * Rejects a row, returning null, when it lacks a train number, a known locality or a date, has
     * neither a planned arrival nor a planned departure, or is marked excluded while
     * includeCancelled is false.
     */
    private RigaRuteplan parseRigaRuteplan(String[] rigaDivisa, boolean includeCancelled) { // NOSONAR
        RigaRuteplan rr = new RigaRuteplan();
        rr.numeroTreno = ricavaNumeroTrenoRuteplan(rigaDivisa);
        if (rr.numeroTreno == null) {
            return null;
        }
       
        rr.idLocalita = ricavaIdLocalitaRuteplan(rigaDivisa);
        if (rr.idLocalita == null) {
            return null;
        }
        
        rr.data = ricavaDataRuteplan(rigaDivisa);
        if (rr.data == null) {
            return null;
        }
        
        rr.oraArrivo = ricavaOraArrivoRuteplan(rigaDivisa);
        rr.oraPartenza = ricavaOraPartenzaRuteplan(rigaDivisa);
        rr.oraArrivoActual = ricavaOraArrivoActualRuteplan(rigaDivisa);
        rr.oraPartenzaActual = ricavaOraPartenzaActualRuteplan(rigaDivisa);

        // Only planned times decide this; actual times are read but do not keep a row.
        if (rr.oraArrivo == null && rr.oraPartenza == null) {
            return null;
        }
        rr.idBinario = ricavaIdBinarioRuteplan(rigaDivisa);

        // The exclusion check runs last, so an excluded row is parsed fully before being dropped.
        if (escludiRuteplan(rigaDivisa) && !includeCancelled) {
            return null;
        }
        
        return rr;
    }

    /**
     * Only the train number and the date are required; every other field may be null, which later
     * means that attribute is left unset.
     */
    private RigaToginfo parseRigaToginfo(String[] rigaDivisa) { // NOSONAR
        RigaToginfo rt = new RigaToginfo();

        rt.numeroTreno = ricavaNumeroTrenoToginfo(rigaDivisa);
        if (rt.numeroTreno == null) {
            return null;
        }

        rt.data = ricavaDataToginfo(rigaDivisa);
        if (rt.data == null) {
            return null;
        }

        rt.idCategoria = ricavaIdCategoriaToginfo(rigaDivisa);
        rt.idGestore = ricavaIdGestoreToginfo(rigaDivisa);
        rt.serviceCode = ricavaServiceCodeToginfo(rigaDivisa);
        
        rt.idLocalitaOrigine = ricavaIdLocalitaOrigineToginfo(rigaDivisa);
        rt.idLocalitaDestinazione = ricavaIdLocalitaDestinazioneToginfo(rigaDivisa);
        
        rt.trainset = ricavaTrainsetToginfo(rigaDivisa);
        rt.trainLength = ricavaLunghezzaTrenoToginfo(rigaDivisa);
        rt.trainWeight = ricavaPesoTrenoToginfo(rigaDivisa);
        return rt;
    }

    private void aggiornaProgresso(boolean fatto) {
        aggiornaProgresso(fatto, false);
    }

    /**
     * Counts one train as done or skipped; with decrementOther the opposite counter drops by one,
     * so a train can move between counters without changing the total.
     */
    private void aggiornaProgresso(boolean fatto, boolean decrementOther) {
        if (fatto) {
            success++;
        } else {
            skipped++;
        }
        if (decrementOther) {
            if (!fatto) {
                success--;
            } else {
                skipped--;
            }
        }
        setMessaggio(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.progresso"), success, skipped)); //$NON-NLS-1$
    }

    /**
     * The order matters: missing times are filled first so that removeSameTimePasses and the
     * duplicate check never compare null times, and sorting comes before the duplicate check
     * because it compares neighbouring rows.
     */
    private void preprocessRigheTreno(List<RigaRuteplan> righeTreno) {
        sistemaOreBucheRuteplan(righeTreno);
        Collections.sort(righeTreno);
        removeSameTimePasses(righeTreno);
        sistemaOreDuplicateRuteplan(righeTreno);
    }
    
    /**
     * Builds one train from one train number's rows for one date, unless the same stop sequence
     * was already built on another day, in which case that variant's frequency count is raised
     * instead.
     */
    private void parseTrenoRuteplan(List<RigaRuteplan> righeTreno) {
        // Copia delle righe prima del preprocessing, che può rimuoverle tutte
        final ArrayList<RigaRuteplan> oldRigheTreno = new ArrayList<>(righeTreno);

        preprocessRigheTreno(righeTreno);

        // Preprocessing can drop every row; the saved copy lets the log show the stops that were
        // in the file.
        if (righeTreno.isEmpty()) {
            if (oldRigheTreno.isEmpty()) {
                return;
            }

            String fullPath = String.join(", ", oldRigheTreno.stream().map(r -> io.getInfrastruttura().getNomeLocalita(r.idLocalita, tipoCodice.getID())).collect(Collectors.toList()));
            String message = MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.percorsoTrenoImpossibile"), oldRigheTreno.get(0).numeroTreno, fullPath); // $codepro.audit.disable openResource
            addEvent(message);

            aggiornaProgresso(false);
            return;
        }
        
        String numeroTrenoRute = righeTreno.get(0).numeroTreno;

        // Day index from the scenario start, as in parseTrenoRuteplanPeriodicita; days outside the
        // scenario count as skipped.
        int giornataCircolazione = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, righeTreno.get(0).data);
        if (giornataCircolazione < 0 || giornataCircolazione >= trenoBase.datiScenario.durata) {
            aggiornaProgresso(false);
            return;
        }
        // The day is recorded before the checks below, so a day of a train that is then skipped is
        // still in the day map.
        List<RigaRutePlanForVariant> righeTrenoVariant = righeTreno.stream().map(r -> new RigaRutePlanForVariant(r)).collect(Collectors.toList());
        mapNumeroTrenoCreatedTrainVariantsPath.putIfAbsent(numeroTrenoRute, new HashSet<>());
        mapNumeroTrenoGiornatePerVariante.putIfAbsent(numeroTrenoRute, new HashMap<>());
        mapNumeroTrenoGiornatePerVariante.get(numeroTrenoRute).putIfAbsent(righeTrenoVariant, new boolean[trenoBase.datiScenario.durata]);
        mapNumeroTrenoGiornatePerVariante.get(numeroTrenoRute).get(righeTrenoVariant)[giornataCircolazione] = true;

        // A repeat on another day creates no new train; the count starts at 0 and grows by one per
        // repeat.
        if (variantAlreadyCreated(righeTrenoVariant)) {
            mapRuteplanFrequencyForVariants.putIfAbsent(righeTrenoVariant, 0);
            mapRuteplanFrequencyForVariants.put(righeTrenoVariant, mapRuteplanFrequencyForVariants.get(righeTrenoVariant) + 1);
            return;
        }

        // The first stop sequence keeps the plain number; the next one gets "#2", the third "#3",
        // because the suffix is the set's size plus one.
        String numeroTreno = numeroTrenoRute + (mapNumeroTrenoCreatedTrainVariantsPath.get(numeroTrenoRute).isEmpty() ? "" : "#" + (mapNumeroTrenoCreatedTrainVariantsPath.get(numeroTrenoRute).size() + 1));

        try {

            // A number already held by any train skips this one, including trains from earlier
            // imports.
            if (io.getTreni().getIDTrenoDaNumero(numeroTreno) != null) {
                addEvent(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.trenoPresente"), numeroTreno)); //$NON-NLS-1$
                aggiornaProgresso(false);
                return;
            }

            // Trains without a Toginfo category on their earliest date are never created.
            Integer idCategoria = mapNumeroTrenoCategoria.get(numeroTrenoRute);
            if (idCategoria == null) {
                addEvent(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.noCategoria"), numeroTrenoRute)); //$NON-NLS-1$
                aggiornaProgresso(false);
                return;
            }

            // The operator is optional; a null is passed on to the train.
            Integer idGestore = mapNumeroTrenoGestore.getOrDefault(numeroTrenoRute, null);

            // The train is created before its path is known, because the path elements carry its
            // ID; every failure below deletes it again.
            IDTreno idTreno = io.getTreni().creaNuovoTreno();
            try {
                List<Integer> fromToStationErrors = new ArrayList<>();
                List<DatiPercorsoLocalita> percorso = parsePercorsoRuteplan(righeTreno, idTreno, fromToStationErrors);
                // Fewer than two path elements covers both a single-row train and an extension
                // failure, since parsePercorsoRuteplan returns an empty list on failure.
                if (percorso.size() >= 2) {
                    // Attributes come from the Toginfo row for this chunk's date, which may differ
                    // from the earliest-date row used for category and operator.
                    RigaToginfo rigaTogInfo = mapDataNumeroTrenoToginfo.getOrDefault(righeTreno.get(0).data, Collections.emptyMap()).get(numeroTrenoRute);

                    io.getTreni().setPercorsoTreno(idTreno, new LinkedList<>(percorso));
                    io.getTreni().setCambioNumero(idTreno, 1, numeroTreno);
                    io.getTreni().setNomeTreno(idTreno, numeroTrenoRute);
                    io.getTreni().setCategoriaTreno(idTreno, idCategoria);
                    io.getTreni().setGestoreTreno(idTreno, idGestore);
                    
                    setServiceCode(idTreno, rigaTogInfo);
                    setTrainset(idTreno, rigaTogInfo);
                    setTrainLength(idTreno, rigaTogInfo);
                    setTrainWeight(idTreno, rigaTogInfo);
                    
                    // Flags the passes whose times were filled by interpolation rather than read
                    // from the file.
                    for (DatiPercorsoLocalita dpl : percorso) {
                    	if (dpl.orarioInterpolato) {
                    		io.getTreni().setOrarioInterpolato(idTreno, dpl.passaggio, true);
                    	}                        
                    }
                    
                    // Registers the stop sequence and the created train, so later days reuse it
                    // and processVariants can rank it.
                    mapNumeroTrenoCreatedTrainVariantsPath.get(numeroTrenoRute).add(righeTrenoVariant);
                    mapNumeroTrenoTrainVariants.putIfAbsent(numeroTrenoRute, new ArrayList<>());
                    mapNumeroTrenoTrainVariants.get(numeroTrenoRute).add(new TrainVariant(percorso, righeTrenoVariant));
                    aggiornaProgresso(true);
                    return;
                } else { // NOSONAR
                    io.getTreni().eliminaTreni(new HashSet<>(Arrays.asList(idTreno)));

                    String message = "";
                    String fullPath = String.join(", ", righeTreno.stream().map(r -> io.getInfrastruttura().getNomeLocalita(r.idLocalita, tipoCodice.getID())).collect(Collectors.toList()));
                    // The detailed message, naming the two localities that could not be joined, is
                    // used only when the failing pair was recorded.
                    if (fromToStationErrors.size() < 2) {
                        message = MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.percorsoTrenoImpossibile"), numeroTreno, fullPath); // $codepro.audit.disable openResource //$NON-NLS-1$
                    } else {
                        message = MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.percorsoTrenoImpossibileDettagliato"), // $codepro.audit.disable openResource //$NON-NLS-1$
                                numeroTreno,
                                io.getInfrastruttura().getNomeLocalita(fromToStationErrors.get(0), tipoCodice.getID()),
                                io.getInfrastruttura().getNomeLocalita(fromToStationErrors.get(1), tipoCodice.getID()), fullPath);
                    }
                    addEvent(message);
                    aggiornaProgresso(false);
                }

            } catch (PermessiException | IllegalTrainNumberException ex) {
                // Cleanup after a failed attribute write; a permission error during this deletion
                // is ignored.
                try {
                    io.getTreni().eliminaTreni(new HashSet<>(Arrays.asList(idTreno)));
                } catch (PermessiException e) {
                    // E' già in caso di eccezione, tanto vale lasciarlo così
                }
                addEvent(MessageFormat.format(testi.getString("ImportaOrarioRuteplanJBV.trenNonImportatoErroreGenerico"), numeroTrenoRute)); //$NON-NLS-1$
                aggiornaProgresso(false);
                ex.printStackTrace();
            }
        } catch (NoTrainSetDefinedException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
            aggiornaProgresso(false);
        }
    }

	/**
	 * Sets the total weight from Toginfo at pass 1; no Toginfo row, or no parseable weight, leaves
	 * it unset.
	 */
	private void setTrainWeight(IDTreno idTreno, RigaToginfo rigaTogInfo) throws PermessiException {
		if (rigaTogInfo == null || rigaTogInfo.trainWeight == null) {
			return;
		}
		
		io.getTreni().setPesoTotaleTreno(idTreno, rigaTogInfo.trainWeight, 1);
	}

	/**
	 * Sets the total length from Toginfo at pass 1, under the same rule as the weight.
	 */
	private void setTrainLength(IDTreno idTreno, RigaToginfo rigaTogInfo) throws PermessiException {
		if (rigaTogInfo == null || rigaTogInfo.trainLength == null) {
			return;
		}
		io.getTreni().setLunghezzaTotaleTreno(idTreno, rigaTogInfo.trainLength, 1);
	}

	/**
	 * Assigns the train set matched by name; no Toginfo row or no match leaves it unset.
	 */
	private void setTrainset(IDTreno idTreno, RigaToginfo rigaTogInfo) throws PermessiException {
		if (rigaTogInfo == null || rigaTogInfo.trainset == null) {
			return;
		}
		io.getTreni().setComposizioneTreno(idTreno, rigaTogInfo.trainset);
	}

	/**
	 * Looks up the created set under the first row's train number; the list must be non-empty,
	 * which parseTrenoRuteplan ensures by returning earlier on an empty list.
	 */
	private boolean variantAlreadyCreated(List<RigaRutePlanForVariant> percorsoRute) {
        RigaRutePlanForVariant rigaTreno = percorsoRute.get(0);
        if (!mapNumeroTrenoCreatedTrainVariantsPath.containsKey(rigaTreno.numeroTreno)) {
            return false;
        }

        return mapNumeroTrenoCreatedTrainVariantsPath.get(rigaTreno.numeroTreno).contains(percorsoRute);
    }

	/**
	 * Copies the Toginfo service code onto every pass of the stored path, including passes added
	 * between Ruteplan stops; the code may be null.
	 */
	private void setServiceCode(IDTreno idTreno, RigaToginfo rigaTogInfo) {
		if (rigaTogInfo == null) {
			return;
		}
		LinkedList<DatiPercorsoLocalita> percorso= io.getTreni().getPercorso(idTreno);
        for (DatiPercorsoLocalita datiPercorsoLocalita : percorso) {
        	io.getTreni().setServiceCode(idTreno, datiPercorsoLocalita.passaggio, rigaTogInfo.serviceCode);
		}		
	}

	/**
	 * Works through the sorted list comparing each row with the previous one, queuing later rows
	 * whose times repeat the earlier row's, and moving every queued row forward by one second at
	 * each step. The size check guards the first it.next().
	 */
	private void sistemaOreDuplicateRuteplan(List<RigaRuteplan> righeTreno) {
        if (righeTreno.size() <= 1) {
            return;
        }

        Iterator<RigaRuteplan> it = righeTreno.iterator();

        Set<RigaRuteplan> righeDuplArr = new HashSet<>();
        Set<RigaRuteplan> righeDuplPart = new HashSet<>();

        RigaRuteplan riga1 = it.next();
        Integer oraDuplicata = null;
        do {
            righeDuplArr.clear();
            righeDuplPart.clear();

            while (it.hasNext()) {
                RigaRuteplan riga2 = it.next();

                if (riga1.oraArrivo != null && riga1.oraArrivo.equals(riga2.oraArrivo)) {
                    righeDuplArr.add(riga2);
                }

                if (riga1.oraPartenza != null && riga1.oraPartenza.equals(riga2.oraArrivo)) {
                    righeDuplArr.add(riga2);
                }

                if (riga1.oraPartenza != null && riga1.oraPartenza.equals(riga2.oraPartenza)) {
                    righeDuplPart.add(riga2);
                }

                // When a queued row's arrival and departure were equal, both move together, so a
                // row with a single time keeps one time.
                for (RigaRuteplan r : righeDuplArr) {
                    if (r.oraArrivo.equals(r.oraPartenza)) {
                        r.oraPartenza++;
                    }

                    r.oraArrivo++;
                }

                for (RigaRuteplan r : righeDuplPart) {
                    if (r.oraPartenza.equals(r.oraArrivo)) {
                        r.oraArrivo++;
                    }

                    r.oraPartenza++;
                }

                riga1 = riga2;
            }

        } while (!righeDuplArr.isEmpty() || !righeDuplPart.isEmpty());
    }

    /**
     * Starts a path at the first row as departure, then for each next row extends the path to that
     * row's locality and writes the row's track and times on the element reached. Any failed
     * extension records the two localities in fromToStationErrors and returns an empty list.
     */
    private List<DatiPercorsoLocalita> parsePercorsoRuteplan(List<RigaRuteplan> righe, IDTreno idTreno, List<Integer> fromToStationErrors) {

        // Read from the spinner on the worker thread for each train; the limit is handed to the
        // path extension utility.
        int maxAutoPasses = (int) jSpinnerMaxAutopasses.getValue();

        List<DatiPercorsoLocalita> percorso = new ArrayList<>();
        RigaRuteplan primaRigaRuteplan = righe.get(0);
        DatiPercorsoLocalita primoDpl = new DatiPercorsoLocalita();
        primoDpl.idBinarioPiazzamento = primaRigaRuteplan.idBinario;
        primoDpl.idLocalita = primaRigaRuteplan.idLocalita;
        primoDpl.idTreno = idTreno;
        // The origin has no arrival time, whatever the first row says.
        primoDpl.oraArrivo = null;
        primoDpl.oraPartenza = primaRigaRuteplan.oraPartenza;
        primoDpl.passaggio = 1;
        primoDpl.tipoPassaggio = TipoPassaggio.PARTENZA;

        percorso.add(primoDpl);

        for (int i = 1; i < righe.size(); i++) {

            RigaRuteplan rigaRuteplan = righe.get(i);

            // A new utility instance is created for each row; only the reached element is filled
            // from the file, while any passes added in between keep no times until the
            // interpolation step.
            UtilitaModificaPercorsoTreno umpt = new UtilitaModificaPercorsoTreno(io, maxAutoPasses);
            UtilitaModificaPercorsoTreno.Risultato risultato
                = umpt.prolungaPercorsoFinoALocalita(percorso, rigaRuteplan.idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null);

            if (risultato != UtilitaModificaPercorsoTreno.Risultato.OK) {
                fromToStationErrors.addAll(Arrays.asList(percorso.get(percorso.size() - 1).idLocalita, rigaRuteplan.idLocalita));
                return new ArrayList<>();
            }

            // The extension leaves the reached locality as the last element, which becomes a stop,
            // or the arrival when it is the last row.
            percorso.get(percorso.size() - 1).idBinarioPiazzamento = rigaRuteplan.idBinario;
            percorso.get(percorso.size() - 1).idTreno = idTreno;
            percorso.get(percorso.size() - 1).oraArrivo = rigaRuteplan.oraArrivo;
            percorso.get(percorso.size() - 1).oraPartenza = rigaRuteplan.oraPartenza;
            percorso.get(percorso.size() - 1).tipoPassaggio = TipoPassaggio.FERMATA;
            percorso.get(percorso.size() - 1).orarioInterpolato = false;

            if (i == righe.size() - 1) {
                percorso.get(percorso.size() - 1).tipoPassaggio = TipoPassaggio.ARRIVO;
            }
        }

        // Run once on the whole path, after every row has been placed.
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);

        return percorso;
    }

    /**
     * Keeps the earliest date per train; equal or later dates leave the entry unchanged.
     */
    private void aggiornaMapNumeroTrenoPrimaData(RigaRuteplan rigaRuteplan) {
        Date dataPrecedente = mapNumeroTrenoRuteplanDataIniziale.getOrDefault(rigaRuteplan.numeroTreno, null);

        if (dataPrecedente == null || dataPrecedente.after(rigaRuteplan.data)) {
            mapNumeroTrenoRuteplanDataIniziale.put(rigaRuteplan.numeroTreno, rigaRuteplan.data);
        }
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Restores the saved form values, then the saved code type, falling back to the first
     * available name, or to null when there are none.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);

        SalvataggiFrame.carica(this, valoriSalvati);
        jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", io.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : io.getDatiComuni().getNomiTipiCodice().keySet().iterator().next())); //$NON-NLS-1$

    }

    /**
     * Saves the form values and, only when one is selected, the code type, so a null selection
     * never overwrites the saved one.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        if (null != jComboBoxTipoCodice.getSelectedItem()) {
            valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem()); //$NON-NLS-1$
        }
    }

    /**
     * Runs carica off the event thread; the frame starts a new instance for each run.
     */
    private class ThreadImportazione extends Thread {

        ImportaOrarioRuteplanJBV ior;

        public ThreadImportazione(ImportaOrarioRuteplanJBV ior) {
            this.ior = ior;
        }
        
        @Override
        public void run() {
            ior.carica();
        }
    }

    /**
     * Unlike the ricava methods, these read the raw cell with no exception handling; they are
     * called only on rows parseRigaToginfo has already accepted.
     */
    private String getDescrizioneCategoria(String[] rigaDivisa) {
        return rigaDivisa[colonnaCategoriaToginfo].trim();
    }

    private String getDescrizioneGestore(String[] rigaDivisa) {
        return rigaDivisa[colonnaOperatoreToginfo].trim();
    }

    /**
     * A row with only one of the two times gets it for both, so the later steps see arrival and
     * departure on every row.
     */
    private void sistemaOreBucheRuteplan(List<RigaRuteplan> righeTreno) {
        for (RigaRuteplan rr : righeTreno) {
            if (rr.oraArrivo == null) {
                rr.oraArrivo = rr.oraPartenza;
            }
            if (rr.oraPartenza == null) {
                rr.oraPartenza = rr.oraArrivo;
            }
        }
    }

    /**
     * Rows that isPass reports true for and that are neither the Toginfo origin nor the Toginfo
     * destination are grouped by date and arrival time; every group of two or more is removed
     * entirely. Example: two such rows both at 36000 seconds are both dropped.
     */
    private void removeSameTimePasses(List<RigaRuteplan> righeTreno) {
        Map<Date, Map<Integer, Set<RigaRuteplan>>> passingTimesBuckets = new HashMap<>();

        for (RigaRuteplan ruteplan : righeTreno) {
            if (ruteplan.isPass() && !ruteplan.isRuteplanTogfileOrigin(mapDataNumeroTrenoToginfo) && !ruteplan.isRuteplanTogfileDestination(mapDataNumeroTrenoToginfo)) {
                passingTimesBuckets.putIfAbsent(ruteplan.data, new HashMap<>());
                passingTimesBuckets.get(ruteplan.data).putIfAbsent(ruteplan.oraArrivo, new HashSet<>());

                passingTimesBuckets.get(ruteplan.data).get(ruteplan.oraArrivo).add(ruteplan);
            }
        }

        for (Map<Integer, Set<RigaRuteplan>> passingTimesBucketsByDay : passingTimesBuckets.values()) {
            for (Set<RigaRuteplan> bucketValues : passingTimesBucketsByDay.values()) {
                if (bucketValues.size() > 1) {
                    righeTreno.removeAll(bucketValues);
                }
            }
        }
    }

    /**
     * True only when no Toginfo row matched the train's earliest date; a matched row with an
     * unknown category still counts as present here.
     */
    private boolean isCategoriaAssenteDaToginfo(RigaRuteplan rigaRuteplan) {
        return !mapNumeroTrenoCategoria.containsKey(rigaRuteplan.numeroTreno);
    }

    private boolean isGestoreAssenteDaToginfo(RigaRuteplan rigaRuteplan) {
        return !mapNumeroTrenoGestore.containsKey(rigaRuteplan.numeroTreno);
    }
}
