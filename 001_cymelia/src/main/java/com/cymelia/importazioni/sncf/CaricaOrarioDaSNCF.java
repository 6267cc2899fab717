/*
 * Imports train runs from a semicolon-separated CSV timetable file, in one of two column layouts,
 * into the timetable reached through an InterfacciaOrario, behind a small Swing window. Pressing
 * OK starts a ThreadImportazione that runs carica, which checks the input, resets per-run state
 * and builds lookup maps. importaGeneric then reads the file line by line, groups consecutive rows
 * with the same train number and date, and hands each group to parseTreno, which builds a route
 * with parsePercorso and either reuses a matching train or creates a new one. Each accepted run
 * sets one day flag in an occurrence array kept in mapOccorrenzeTreni, and these arrays are
 * written back as periodicity before saving. Cancellation and concurrent data changes reach the
 * worker thread through the annullato and modificaConcorrente flags, which the reading loop polls.
 */
package com.cymelia.importazioni.sncf;

import com.cymelia.base.TrenoBase;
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
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.filechooser.FileFilter;

/**
 * The window is the owner of its InterfacciaOrario and receives dataRefreshed callbacks. Its
 * fields are shared between the Swing thread and the import thread: the handlers write the flags
 * and the worker reads them between rows.
 */
@SuppressWarnings("serial")
public class CaricaOrarioDaSNCF extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {
	
	/**
	 * Key of this window's saved settings in TrenoMain.defaultData.salvataggi. caricaDati creates
	 * the map under this key. The file choosers and salvaDati call get on it without a null check,
	 * so they rely on caricaDati having run first.
	 */
	private static String nomeModulo = "CaricaOrarioDaSNCF";
	
    private TrenoBase trenoBase;
    /**
     * Code type chosen in the combo. It selects which descriptions of locations, categories,
     * compositions, lines and arcs are matched against the file. carica reads it again from the
     * combo at the start of each import.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * Pattern for the leading date column, set by importaTipo1 or importaTipo2 just before
     * importaGeneric: "dd/MM/yyyy" for format 1 and "yyyyMMdd" for format 2.
     */
    private SimpleDateFormat dateFormat; // due formati
    /**
     * Number of characters cut from the date column before parsing, so that a trailing time part
     * is ignored: 10 for "dd/MM/yyyy" and 8 for "yyyyMMdd".
     */
    private int dateFormatLength; // due formati
    /**
     * Full timestamp pattern for the time columns. A parsed timestamp minus the row's date, which
     * is midnight of that day, gives seconds into the day.
     */
    private SimpleDateFormat timeFormat; // due formati
    /**
     * Event window used when events are not written to a file. carica sets it to null at the start
     * of each run, and addEvent creates and shows it on the first event.
     */
    private ParserLog log;
    /**
     * Stays false while the constructor fills and restores the combos, so
     * jComboBoxTipoCodiceActionPerformed ignores the action events those changes fire until the
     * data it needs is ready.
     */
    private boolean inizializzato = false;
    private Map<String, Integer> mapNomiLocalita;
    /**
     * Obtained from InterfacciaOrarioFactory with this window as owner, and released in close.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Non-null only while an import thread runs. OK clicks are ignored while it is set, and
     * dataRefreshed uses it to tell an import in progress from an idle window. carica's finally
     * block clears it.
     */
    private ThreadImportazione threadImportazione = null;
    /**
     * Set by annullaTask. importaGeneric polls it before each line and before each group is
     * parsed. When carica ends with it set, the partial import is still saved and reported.
     */
    private boolean annullato; // annullamento task
    /**
     * Set only by dataRefreshed when shared data changes during an import, so the reading loop
     * stops at the next line.
     */
    private boolean modificaConcorrente;
    private ResourceBundle testi;

    // variabili riempite nel thread prima di lanciare parseTreno
    private Set<String> treniSuccess;
    /**
     * Number of row groups that produced no train, counted by aggiornaProgresso whenever
     * parseTreno returns null.
     */
    private int treniSkipped;
    // fine variabili riempite nel thread prima di lanciare parseTreno
    private Map<String, Integer> mapDescrizioniIdLocalita; // due formati
    /**
     * Category lookup, case-insensitive, rebuilt by ricaricaClassifica. Format 1 looks up the
     * combo's choice once per run, and format 2 looks up column 8 on every row.
     */
    private TreeMap<String, Integer> mapDescrizioneCategoria;
    /**
     * Case-insensitive lookup of composition descriptions, matched against column 8 in format 2.
     * Compositions without a description for the code type are left out. If two share a
     * description, the later one in serial order wins.
     */
    private TreeMap<String, IDatiComposizione> mapDescrizioneComposizione; // formato 2
    /**
     * Day flags per train. Each train gets its first periodicity's array the first time parseTreno
     * meets it in a run, later rows set flags in that same array, and aggiornaOccorrenze writes it
     * back once at the end.
     */
    private Map<IDTreno, boolean[]> mapOccorrenzeTreni; // due formati
    /**
     * Non-null only after inizializzaLog has opened the log file. addEvent checks this field, not
     * logWriter, to decide whether an event goes to the file or to the window.
     */
    private File logFile = null;
    private BufferedWriter logWriter = null;
    /**
     * Created fresh for each import. parsePercorso uses it to extend a route across the network to
     * each next location.
     */
    private UtilitaModificaPercorsoTreno umpt;
    /**
     * Category id of the combo's choice, given to every format 1 row. carica refuses a format 1
     * import when it is null.
     */
    private Integer idCategoriaFormato1 = null; // formato 1
    private DBConnector con; // formato 2
    /**
     * Arcs grouped by the id of their origin location, built by importaTipo2 so that
     * ricavaIdArcoFormato2 only scans the arcs leaving one location.
     */
    private Map<Integer, Set<DatiArco>> mapArchiUscentiLocalita; // formato 2
    /**
     * Line descriptions mapped to line ids. Null and empty descriptions are left out, so an empty
     * column never matches a line.
     */
    private Map<String, Integer> mapNomiLinea; // formato 2
    

// Variables declaration - do not modify                     
    private ButtonGroup buttonGroup;
    private JButton jButtonAnnulla;
    private JButton jButtonLogFile;
    private JButton jButtonOK;
    private JButton jButtonSfoglia;
    private JCheckBox jCheckBoxLogSuFile;
    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String> jComboBoxTipoCodice;
    private JLabel jLabelCategoria;
    private JLabel jLabelFile;
    private JLabel jLabelStato;
    private JLabel jLabelTipoCodice;
    private JRadioButton jRadioButtonFormato1;
    private JRadioButton jRadioButtonFormato2;
    private JSeparator jSeparator1;
    private PlaceHolderTextField placeHolderFile;
    private PlaceHolderTextField placeHolderLogFile;
// End of variables declaration                   

    private enum Formato {
    	FORMATO_1,
    	FORMATO_2
    }
    
    /**
     * Creates new form CaricaOrarioDaSNCF
     */
    public CaricaOrarioDaSNCF() {
        // Builds only the widgets. interfacciaOrario, testi and the lookup maps stay null with
        // this constructor.
        initComponents();
    }

    /**
     * The order of steps matters here. The timetable interface comes first because the code-type
     * combo is filled from it. The saved selections are restored while inizializzato is still
     * false, and the handlers are then called by hand so that enabled states and tipoCodice follow
     * the restored values.
     */
    public CaricaOrarioDaSNCF(TrenoBase tb) {
        // Registers this window as the owner of the interface. close hands it back through
        // releaseInterfacciaOrario.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        this.trenoBase = tb;	
        this.con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        // recupero testi
        try {
            // Texts come from the bundle for TrenoMain.lingua. The process exits if the bundle is
            // missing or if its VersioneProgramma entry differs from TrenoMain.versioneProgramma.
            this.testi = ResourceBundle.getBundle("com.cymelia.importazioni.sncf.testi", TrenoMain.lingua);
            if (!this.testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // fine recupero testi

        initComponents();
        
        // Clears the placeholder items set in initComponents before the real code-type names are
        // added.
        jComboBoxTipoCodice.removeAllItems();
        for (String s : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipoCodice.addItem(s);
        }

        // Right after filling, the selection is the first name added. At least one code type must
        // exist, because toString is called on the selected item.
        this.tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipoCodice.getSelectedItem().toString());

        // Window texts replace the placeholder labels of initComponents before the saved settings
        // are restored.
        caricaTesti();
        caricaDati();
        // Fills the category combo for the current tipoCodice, keeping whatever item is selected
        // at that moment.
        ricaricaClassifica();

        // From here on the combo handler responds. The four calls below pass a null event, which
        // none of the handlers read.
        inizializzato = true;
        // Enables the log-file field and button only if the restored checkbox is ticked.
        jCheckBoxLogSuFileItemStateChanged(null);
        // Reads tipoCodice from the restored combo selection and reloads the categories under that
        // code type.
        jComboBoxTipoCodiceActionPerformed(null);
        jRadioButtonFormato1ItemStateChanged(null);
        jRadioButtonFormato2ItemStateChanged(null);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup = new ButtonGroup();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        jLabelFile = new JLabel();
        jButtonSfoglia = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelCategoria = new JLabel();
        jComboBoxCategoria = new JComboBox<>();
        jRadioButtonFormato1 = new JRadioButton();
        jRadioButtonFormato2 = new JRadioButton();
        placeHolderFile = new PlaceHolderTextField();
        jLabelStato = new JLabel();
        jCheckBoxLogSuFile = new JCheckBox();
        placeHolderLogFile = new PlaceHolderTextField();
        jButtonLogFile = new JButton();
        jSeparator1 = new JSeparator();

        // The window does not close by itself. Closing goes through close, so settings are saved
        // and a running import is cancelled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("Cancel");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelFile.setText("File:");

        jButtonSfoglia.setText("Open");
        jButtonSfoglia.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSfogliaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("Type name");

        // Placeholder items only. The constructor replaces them with the code-type names.
        jComboBoxTipoCodice.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jLabelCategoria.setText("Train category");

        // Placeholder items only. ricaricaClassifica replaces them with category descriptions.
        jComboBoxCategoria.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        buttonGroup.add(jRadioButtonFormato1);
        // Format 1 is the default until caricaDati restores the saved choice.
        jRadioButtonFormato1.setSelected(true);
        jRadioButtonFormato1.setText("Format 1");
        jRadioButtonFormato1.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonFormato1ItemStateChanged(evt);
            }
        });

        buttonGroup.add(jRadioButtonFormato2);
        jRadioButtonFormato2.setText("Format 2");
        jRadioButtonFormato2.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonFormato2ItemStateChanged(evt);
            }
        });

        jLabelStato.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelStato.setText(" ");

        jCheckBoxLogSuFile.setText("jCheckBox1");
        jCheckBoxLogSuFile.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxLogSuFileItemStateChanged(evt);
            }
        });

        jButtonLogFile.setText("jButton4");
        jButtonLogFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLogFileActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jSeparator1)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelStato, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAnnulla))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jCheckBoxLogSuFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(placeHolderLogFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonLogFile))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTipoCodice)
                            .addComponent(jLabelFile, javax.swing.GroupLayout.Alignment.TRAILING))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(placeHolderFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonSfoglia))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jLabelCategoria)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jComboBoxCategoria, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jRadioButtonFormato1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jRadioButtonFormato2)
                                .addGap(0, 153, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFile)
                    .addComponent(jButtonSfoglia)
                    .addComponent(placeHolderFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCategoria)
                    .addComponent(jComboBoxCategoria, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRadioButtonFormato2)
                    .addComponent(jRadioButtonFormato1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 6, Short.MAX_VALUE)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxLogSuFile)
                    .addComponent(placeHolderLogFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonLogFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jLabelStato))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Closing the window and pressing Cancel both end in close, so they behave the same.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Creates this module's settings map on first use and restores the widgets from it. Defaults
     * when nothing is saved: the first code-type name, or null if there is none, format 1
     * selected, and logging to file off.
     */
    private void caricaDati() {
		if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
			TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<String, Object>());
		}
		
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		
		SalvataggiFrame.carica(this, valoriSalvati);
		jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
		// Saved flags are read back as Boolean, matching what salvaDati puts under the same keys.
		jRadioButtonFormato1.setSelected((Boolean)valoriSalvati.getOrDefault("formato1", true));
		jRadioButtonFormato2.setSelected((Boolean)valoriSalvati.getOrDefault("formato2", false));
		jCheckBoxLogSuFile.setSelected((Boolean)valoriSalvati.getOrDefault("logSuFile", false));
	
		// The category is restored only if one was saved, and before ricaricaClassifica refills
		// the combo.
		if (valoriSalvati.containsKey("categoriaFormato1")) {
			jComboBoxCategoria.setSelectedItem(valoriSalvati.get("categoriaFormato1"));
		}
	}

    /**
     * Copies the widget state back into the map that caricaDati created. A null combo selection is
     * not written, so the earlier saved value under that key is kept.
     */
    private void salvaDati() {
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
	
		SalvataggiFrame.salva(this, valoriSalvati);
		if (null != jComboBoxTipoCodice.getSelectedItem()) {
			valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
		}
		valoriSalvati.put("formato1", jRadioButtonFormato1.isSelected());
		valoriSalvati.put("formato2", jRadioButtonFormato2.isSelected());
		if (jComboBoxCategoria.getSelectedItem() != null) {
			valoriSalvati.put("categoriaFormato1", jComboBoxCategoria.getSelectedItem());
		}
		valoriSalvati.put("logSuFile", jCheckBoxLogSuFile.isSelected());
	}

    /**
     * Settings are saved first. annullaTask then sets annullato, so a running import stops at its
     * next poll. Finally the interface is released and the window disposed.
     */
    @Override
    public void close() {
        super.closeTrenoFrame();
        salvaDati();
        annullaTask();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Makes times along a route strictly increase between consecutive points. When a point's
     * arrival is not later than the previous point's departure, but is less than 12 hours earlier,
     * the arrival is moved to one second after that departure. The departure is moved with it,
     * keeping the dwell time for points that are not FERMATA. Example: the previous point departs
     * at 36000, and a TRANSITO point arrives at 36000 and departs at 36060; delta is 0, the dwell
     * is 60, and the new times are 36001 and 36061.
     */
    private void correggiOreCoincidentiPercorso(LinkedList<DatiPercorsoLocalita> percorso) {
    	if (percorso.isEmpty()) {
    		return;
    	}
    	Iterator<DatiPercorsoLocalita> it = percorso.iterator();
    	DatiPercorsoLocalita dplPrec = it.next();
		while (it.hasNext()) {
			DatiPercorsoLocalita dpl = it.next();
    		// Pairs where either time is missing are left as they are.
    		if (dplPrec.oraPartenza != null && dpl.oraArrivo != null) {
    			// Seconds from the previous departure to this arrival. A gap of -43200 or less,
    			// that is twelve hours or more backwards, is left alone.
    			int delta = dpl.oraArrivo - dplPrec.oraPartenza;
    			if (delta > 0) {
    				dplPrec = dpl;
    			} else if (delta > -3600 * 12) { // se arriva al passaggio successivo entro 12 ore
    				// Points of type FERMATA get a dwell of 0 here, so their departure equals the
    				// corrected arrival.
    				int tempoSosta = (dpl.tipoPassaggio != TipoPassaggio.FERMATA && dpl.oraPartenza != null && dpl.oraArrivo != null) ? dpl.oraPartenza - dpl.oraArrivo : 0;
    				if (dplPrec.oraPartenza != null) {
    					dpl.oraArrivo = dplPrec.oraPartenza + 1;
    				} else if (dpl.oraArrivo != null) {
    					dpl.oraArrivo++;
    				}
					dpl.oraPartenza = dpl.oraArrivo + tempoSosta;
    			}
    		}
    		// The comparison always moves on to the pair formed by this point and the next,
    		// whether or not the times were changed.
    		dplPrec = dpl;
		}
	}

    /**
     * Allows only one import at a time. The field is set here on the Swing thread and cleared by
     * the worker when carica finishes.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        if (threadImportazione != null) {
            return;
        }
        threadImportazione = new ThreadImportazione(this);
        threadImportazione.start();
    }//GEN-LAST:event_jButtonOKActionPerformed

    /**
     * Runs on the import thread. It validates the file and the category, prepares per-run state
     * and the log, dispatches on the chosen format, writes back day flags and saves. The finally
     * block always clears the thread field, saves and reports a cancelled run, and closes the log.
     */
    private void carica() {
        try {
            // A new event window is created for each run, by inizializzaLog or on the first
            // addEvent.
            log = null;
            if (!jButtonOK.isEnabled()) {
                return;
            }
            String fileName = placeHolderFile.getText().trim();
            // The file must exist and be readable. Otherwise a warning is shown and nothing is
            // changed.
            if (fileName.isEmpty() || !(new File(fileName).exists()) || !(new File(fileName).canRead())) {
                TrenoOptionPane.showMessageDialog(CaricaOrarioDaSNCF.this, testi.getString("CaricaOrarioDaSNCF.fileNonValido"), testi.getString("CaricaOrarioDaSNCF.fileNonValidoTitolo"), TrenoOptionPane.WARNING_MESSAGE);
                return;
            }
            // Looked up for both formats, but only format 1 needs it, so a missing category blocks
            // format 1 alone.
            idCategoriaFormato1 = mapDescrizioneCategoria.get((String) jComboBoxCategoria.getSelectedItem());
            if (jRadioButtonFormato1.isSelected() && idCategoriaFormato1 == null) {
                TrenoOptionPane.showMessageDialog(CaricaOrarioDaSNCF.this, testi.getString("CaricaOrarioDaSNCF.nessunaCategoria"), testi.getString("CaricaOrarioDaSNCF.nessunaCategoriaTitolo"), TrenoOptionPane.WARNING_MESSAGE);
                return;
            }
            // Progress state while reading; cancellation is allowed only during this phase.
            setInCaricamento(testi.getString("CaricaOrarioDaSNCF.importazioneInCorso"));
            setIndeterminate(true);
            setAnnullabile(true);
            // Must run before any row is parsed, because parsing reports problems through
            // addEvent.
            inizializzaLog();
            umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);
            // Per-run counters, flags and maps are reset here, so results never carry over from an
            // earlier import.
            annullato = false;
            modificaConcorrente = false;
            treniSkipped = 0;
            mapOccorrenzeTreni = new HashMap<>();
            treniSuccess = new HashSet<>();
            
            // Read from the combo again, since the selection may have changed after the
            // constructor ran.
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodice.getSelectedItem());
                
            // Location keys for the chosen code type, used by both ricavaIdLocalita methods.
            mapDescrizioniIdLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());

            if (jRadioButtonFormato1.isSelected()) {
                importaTipo1();
            } else if (jRadioButtonFormato2.isSelected()) {
                importaTipo2();
            }

            // Day flags are written back even after a cancelled or interrupted read, so every
            // train created so far gets its days.
            setIndeterminate(true);
            setAnnullabile(false);
            setMessaggio(testi.getString("CaricaOrarioDaSNCF.salvataggioOccorrenze"));
            aggiornaOccorrenze();
            if (annullato) {
                return;
            }
            // The timetable is saved here only if at least one train was imported. A cancelled run
            // is saved in the finally block instead.
            if (!treniSuccess.isEmpty()) {
                setMessaggio(testi.getString("CaricaOrarioDaSNCF.salvataggio"));
                PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
            }
            // Reports the imported and skipped counts, for example 12 trains imported and 3 groups
            // skipped.
            TrenoOptionPane.showMessageDialog(CaricaOrarioDaSNCF.this, MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.completato"), treniSuccess.size(), treniSkipped), testi.getString("CaricaOrarioDaSNCF.completatoTitolo"), TrenoOptionPane.QUESTION_MESSAGE);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Cleared first so that a new import may be started once this one ends.
            threadImportazione = null;
            // A cancelled import keeps the trains imported so far: they are saved and the counts
            // are reported.
            if (annullato) {
                setAnnullabile(false);
                setMessaggio(testi.getString("CaricaOrarioDaSNCF.salvataggio"));
                PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
                TrenoOptionPane.showMessageDialog(CaricaOrarioDaSNCF.this, MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.annullato"), treniSuccess.size(), treniSkipped), testi.getString("CaricaOrarioDaSNCF.annullatoTitolo"), TrenoOptionPane.QUESTION_MESSAGE);
            }
            sblocca();
            // Closing the writer flushes the buffered events to the file. With no file, the event
            // window is finished instead.
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException ex) {
                }
            } else if (log != null) {
                log.finish();
            }
        }
    }
    /**
     * Offers CSV files but lets the user pick any file. The chosen file's parent directory is
     * stored as a File under "Directory" and reused as the starting folder next time.
     */
    private void jButtonSfogliaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSfogliaActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("CaricaOrarioDaSNCF.selezionaFileSNCF"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderFile.setText(jfc.getSelectedFile().getPath());
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }//GEN-LAST:event_jButtonSfogliaActionPerformed

    private void jComboBoxTipoCodiceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceActionPerformed
        if (!inizializzato) {
            return;
        }
        if (jComboBoxTipoCodice.getSelectedItem() != null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodice.getSelectedItem());
        }
        ricaricaClassifica();
    }//GEN-LAST:event_jComboBoxTipoCodiceActionPerformed

    private void jCheckBoxLogSuFileItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jCheckBoxLogSuFileItemStateChanged
        placeHolderLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
        jButtonLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
        
    }//GEN-LAST:event_jCheckBoxLogSuFileItemStateChanged

    /**
     * The full path of the chosen file is stored as a string under "logDir" and passed back as the
     * starting location on the next call.
     */
    private void jButtonLogFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonLogFileActionPerformed
        JFileChooser chooser = new JFileChooser();
        String logDir = (String)TrenoMain.defaultData.salvataggi.get(nomeModulo).getOrDefault("logDir", ".");
        chooser.setCurrentDirectory(new File(logDir));
        chooser.setDialogTitle(testi.getString("CaricaOrarioDaSNCF.logFile"));
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            placeHolderLogFile.setText(chooser.getSelectedFile().toString());
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("logDir", chooser.getSelectedFile().toString());
        }
    }//GEN-LAST:event_jButtonLogFileActionPerformed

    /**
     * Both format handlers run the same code: category widgets are enabled only for format 1,
     * since format 2 takes the category from each row.
     */
    private void jRadioButtonFormato2ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonFormato2ItemStateChanged
        jLabelCategoria.setEnabled(jRadioButtonFormato1.isSelected());
        jComboBoxCategoria.setEnabled(jRadioButtonFormato1.isSelected());
    }//GEN-LAST:event_jRadioButtonFormato2ItemStateChanged

    private void jRadioButtonFormato1ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonFormato1ItemStateChanged
        jLabelCategoria.setEnabled(jRadioButtonFormato1.isSelected());
        jComboBoxCategoria.setEnabled(jRadioButtonFormato1.isSelected());
    }//GEN-LAST:event_jRadioButtonFormato1ItemStateChanged

    /**
     * Rebuilds the case-insensitive map from category description to id for the current code type.
     * Categories come in their sorted order, so for duplicate descriptions the later one wins. The
     * combo is refilled and its previous selection restored if it is still in the list.
     */
    private void ricaricaClassifica() {
        mapDescrizioneCategoria = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            mapDescrizioneCategoria.put(dct.getDescrizione(tipoCodice), dct.getID());
        }
        Object sel = jComboBoxCategoria.getSelectedItem();
        jComboBoxCategoria.removeAllItems();
        for (String s : mapDescrizioneCategoria.keySet()) {
            jComboBoxCategoria.addItem(s);
        }
        jComboBoxCategoria.setSelectedItem(sel);
    }

    /**
     * Format 1 dates are "dd/MM/yyyy", the first 10 characters of column 0. Times are full
     * "dd/MM/yyyy HH:mm:ss" timestamps in column 10.
     */
    private void importaTipo1() {
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        this.dateFormatLength = 10;
        this.timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        importaGeneric(Formato.FORMATO_1);
    }

    /**
     * Builds the extra lookups that format 2 rows need: compositions, arcs by origin location, and
     * lines by description. It then parses "yyyyMMdd" dates, the first 8 characters of column 1,
     * and "yyyyMMddHHmmss" times.
     */
    private void importaTipo2() {
        
        this.mapDescrizioneComposizione = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            String desc = dc.getDescrizione(tipoCodice);
            if (desc != null) {
                mapDescrizioneComposizione.put(desc, dc);
            }
        }
        mapArchiUscentiLocalita = new HashMap<>();
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (!mapArchiUscentiLocalita.containsKey(da.idLocalitaProvenienza)) {
                mapArchiUscentiLocalita.put(da.idLocalitaProvenienza, new HashSet<>());
            }
            mapArchiUscentiLocalita.get(da.idLocalitaProvenienza).add(da);
        }
        mapNomiLinea = new HashMap<>();
        for (DatiLinea datiLinea: interfacciaOrario.getInfrastruttura().mapLinee().values()) {
            String descrLinea = datiLinea.getDescrizione(tipoCodice);
            if (descrLinea != null && !descrLinea.isEmpty()) {
                mapNomiLinea.put(descrLinea, datiLinea.getID());
            }
        }
        this.dateFormat = new SimpleDateFormat("yyyyMMdd");
        this.dateFormatLength = 8;
        this.timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        importaGeneric(Formato.FORMATO_2);
        
    }

    /**
     * Reads the file and sends each run of consecutive rows that share a train number and a date
     * to parseTreno. Rows of one train must be contiguous, because a new number or date closes the
     * current group. All timetable changes of the run fall inside one action group, which the
     * finally block commits even after an early return.
     */
    private void importaGeneric(Formato formato) {
        this.mapNomiLocalita = new HashMap<>();
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            String s = dl.getDescrizione(tipoCodice);
            if (s != null) {
                // Keys are trimmed descriptions for the chosen code type. Locations with no
                // description are left out.
                mapNomiLocalita.put(s.trim(), dl.idLocalita);
            }
        }
        
        File f = new File(placeHolderFile.getText());
        if (!f.exists()) {
            return;
        }
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
        try {
            // Read as ISO-8859-1, so each byte becomes one character.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
            String rigaIn;
            String oldNumeroTreno = null;
            Date oldData = null;
            LinkedList<RigaPianificatoSNCF> righeTreno = null;

            boolean isHeader = true;
            while ((rigaIn = br.readLine()) != null) {
                // Polled before every line. Returning here drops the group being collected, but
                // the finally block still commits what was already imported.
                if (modificaConcorrente || annullato) {
                    return;
                }
                // Leading lines are header lines until one has a date that parses in the layout's
                // date column. Those lines are skipped, and after the first good line no more
                // header checks are made.
                if (isHeader && rigaIn.length() > 0) {
                    try {
                    	switch (formato) {
                    	case FORMATO_1:
                    		dateFormat.parse(rigaIn.split(";", -1)[0].substring(0, dateFormatLength));
                    		break;
                    	case FORMATO_2:
                    		dateFormat.parse(rigaIn.split(";", -1)[1].substring(0, dateFormatLength));
                    		break;
                    	}
                        isHeader = false;
                    } catch (Exception ex) {
                        continue;
                    }
                }
                RigaPianificatoSNCF rigaSNCF = parseRigaSNCF(rigaIn, formato);
                // A row continues the current group only if its date is non-null and equal to the
                // group's date. A row with a null date always starts a new group.
                if (rigaSNCF != null && rigaSNCF.numeroTreno.equals(oldNumeroTreno) && rigaSNCF.data != null && rigaSNCF.data.equals(oldData)) {
                    // riga del treno successiva alla precedente
                    righeTreno.addLast(rigaSNCF);
                } else {
                    // A row that fails to parse is dropped without closing the current group, so a
                    // bad line between two rows of one train does not split it.
                    if (rigaSNCF != null) {
                        oldNumeroTreno = rigaSNCF.numeroTreno;
                        oldData = rigaSNCF.data;
						if (righeTreno != null) {
							if (annullato) {
								return;
							}
							// The previous group is parsed only when a valid row of a different
							// train or date arrives. parseTreno's result goes straight to the
							// progress counters.
							String numeroTreno = parseTreno(normalizzaFormato(righeTreno, formato));
							aggiornaProgresso(numeroTreno);
						}

						// inizio raccolta nuovo treno 
						righeTreno = new LinkedList<>();
						righeTreno.addLast(rigaSNCF);
					}
                }
            }

            // After the end of the file, the last group is still pending and is parsed here.
            if (righeTreno != null) {
                if (annullato) {
                    return;
                }
                String numeroTreno = parseTreno(normalizzaFormato(righeTreno, formato));
                aggiornaProgresso(numeroTreno);
            }

            br.close();
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } finally {
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        }
    }

    /**
     * The flag is set after the superclass call, and the import thread sees it at its next poll.
     */
    @Override
    public void annullaTask() {
        super.annullaTask();
        annullato = true;
    }

    /**
     * During an import, any change to common data or infrastructure stops the import, warns the
     * user and closes the window, since the lookup maps built at the start could now be stale.
     * When idle, only a change to common data reloads the categories.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        if ((dataRefreshedList.datiComuniModificati || dataRefreshedList.infrastrutturaModificata) && threadImportazione != null) {
            modificaConcorrente = true;
            annullaTask();
            TrenoOptionPane.showMessageDialog(CaricaOrarioDaSNCF.this, testi.getString("CaricaOrarioDaSNCF.infrastrutturaModificata"), testi.getString("CaricaOrarioDaSNCF.infrastrutturaModificataTitolo"), TrenoOptionPane.WARNING_MESSAGE);
            close();
        }
        if (dataRefreshedList.datiComuniModificati && threadImportazione == null) {
            ricaricaClassifica();
        }
    }

    /**
     * Left empty, as are print and save below: this window has nothing to save or print.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    /**
     * Replaces every label with the bundle's text. Each key must exist, or getString throws.
     */
    private void caricaTesti() {
        setTitle(testi.getString("CaricaOrarioDaSNCF.titolo"));

        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonSfoglia.setText(testi.getString("CaricaOrarioDaSNCF.apri"));
        jLabelCategoria.setText(testi.getString("CaricaOrarioDaSNCF.categoria"));
        jLabelFile.setText(testi.getString("CaricaOrarioDaSNCF.file"));
        jLabelTipoCodice.setText(testi.getString("CaricaOrarioDaSNCF.tipoCodice"));
        placeHolderFile.setPlaceholder(testi.getString("CaricaOrarioDaSNCF.file"));
        jRadioButtonFormato1.setText(testi.getString("CaricaOrarioDaSNCF.formato1"));
        jRadioButtonFormato2.setText(testi.getString("CaricaOrarioDaSNCF.formato2"));
        jButtonLogFile.setText(testi.getString("CaricaOrarioDaSNCF.selezionaLogFile"));
        placeHolderLogFile.setPlaceholder(testi.getString("CaricaOrarioDaSNCF.logFile"));
        jCheckBoxLogSuFile.setText(testi.getString("CaricaOrarioDaSNCF.logSuFile"));
    }

    // Classi di supporto
    private class ThreadImportazione extends Thread {

        private CaricaOrarioDaSNCF cosncf;

        private ThreadImportazione(CaricaOrarioDaSNCF cosncf) {
            this.cosncf = cosncf;
        }

        @Override
        public void run() {
            cosncf.carica();
        }
    }

    /**
     * A null train number means the group was skipped. A number already in the set does not raise
     * the success count again.
     */
    private void aggiornaProgresso(String nuovoNumeroTreno) {
        if (nuovoNumeroTreno == null) {
            treniSkipped++;
        } else {
            treniSuccess.add(nuovoNumeroTreno);
        }
        setMessaggio(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.progresso"), treniSuccess.size(), treniSkipped));
    }

    /**
     * Column 0 is trimmed and cut to the pattern length. A column that is too short, missing or
     * does not parse gives null.
     */
    private Date ricavaDataFormato1(String[] split) {
    	try {
    		return dateFormat.parse(split[0].trim().substring(0, dateFormatLength));
    	} catch (Exception ex) {
    		return null;
    	}
    }
    
    /**
     * Same as the format 1 reader but for column 1. A null result makes parseRigaSNCF2 reject the
     * row.
     */
    private Date ricavaDataFormato2(String[] split) {
    	try {
    		return dateFormat.parse(split[1].trim().substring(0, dateFormatLength));
    	} catch (Exception ex) {
    		return null;
    	}
    }
    
    private String ricavaNumeroTrenoFormato1(String[] split) {
    	return split[1].trim();
    }
    
    private String ricavaNumeroTrenoFormato2(String[] split) {
    	return split[0].trim();
    }
    
    /**
     * Format 1 names the location by the description in column 3 alone.
     */
    private Integer ricavaIdLocalitaFormato1(String[] split) {
    	// formato CSV 1:
    	// 0: Date Horodatage
    	// 1: N°Train
    	// 2: Code tiers liaison
    	// 3: Localisation
    	// 4: Teletrain
    	// 5: Teletrain confirmé
    	// 6: Supprimé
    	// 7: Confirmé
    	// 8: Horaire origine
    	// 9: Dept/Pas/Arr
    	// 10: Heure
    	// 11: code régime
    	// 12: type origine
    	// 13: categ
    	return mapDescrizioniIdLocalita.get(split[3].trim());
    }
    
    /**
     * Format 2 builds the key from columns 2 and 3 joined by "+": for columns "R1" and "L5" the
     * key is "R1+L5".
     */
    private Integer ricavaIdLocalitaFormato2(String[] split) {
    	// formato CSV 2:
    	// 0: CodeTiers
    	// 1: CircEvenement
    	// 2: CodeReseau
    	// 3: CodeLocalisation
    	// 4: Localisation
    	// 5: Heure_Arrivee
    	// 6: Heure_Passage
    	// 7: Heure_Départ
    	// 8: TypeEvenement
    	// 9: CV
    	// 10: CodeSite_parcours
    	// 11: CodeLiaisonWeb
   	    // 12: VV
    	return mapDescrizioniIdLocalita.get(split[2].trim()+"+"+split[3].trim());
    }
    
    /**
     * The value in column 9 must be exactly the name of a RigaPianificatoSNCF.TipoPassaggio
     * constant. Any other value is logged with the train number and the "column 2+column 3" code,
     * and the row is rejected.
     */
    private RigaPianificatoSNCF.TipoPassaggio ricavaTipoPassaggioFormato1(String[] split) {
        try {
            // tipo passaggio
            return RigaPianificatoSNCF.TipoPassaggio.valueOf(split[9].trim());
        } catch (Exception ex) {
        	addEvent(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.tipoPassaggioSconosciuto"), split[9].trim(),ricavaNumeroTrenoFormato1(split),split[2].trim()+"+"+split[3].trim()));
            return null;
        }
    }

    /**
     * Seconds from midnight of the row's date to the timestamp in column 10. Example: 08:30:00 on
     * the same day gives 30600, and 00:10:00 on the next day gives 87000, so times past midnight
     * keep counting upward.
     */
    private Integer ricavaOraFormato1(String[] split, Date dataRef) {
        try {
            long timeRef = dataRef.getTime();
            long time = timeFormat.parse(split[10].trim()).getTime();
            return (int) (time - timeRef) / 1000;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Format 2 keeps its three times in separate columns: arrival in 5, passage in 6 and departure
     * in 7.
     */
    private Integer ricavaOraPartenzaFormato2(String[] split, Date dataRef) {
    	return ricavaOraFormato2(split, dataRef, 7);
    }
    
    private Integer ricavaOraArrivoFormato2(String[] split, Date dataRef) {
    	return ricavaOraFormato2(split, dataRef, 5);
    }
    
    private Integer ricavaOraTransitoFormato2(String[] split, Date dataRef) {
    	return ricavaOraFormato2(split, dataRef, 6);
    }
    
    /**
     * Same arithmetic as ricavaOraFormato1. An empty or unparsable column gives null without a log
     * entry, which is how a row with only some of its times is read.
     */
    private Integer ricavaOraFormato2(String[] split, Date dataRef, int col) {
    	try {
    		long timeRef = dataRef.getTime();
    		long time = timeFormat.parse(split[col].trim()).getTime();

    		return (int)(time - timeRef) / 1000; 
        } catch (Exception ex) {
            return null;
        }
    }

    private Integer ricavaCategoriaTrenoFormato2(String[] rigaSplit) {
    	// parseRigaSNCF2 has already required at least 11 columns, so column 8 exists. An unknown
    	// category is logged with the train number and rejects the row.
    	Integer idCategoria = mapDescrizioneCategoria.get(rigaSplit[8].trim()); // vedi dimensioni rigaSplit, controllato prima
    	if (idCategoria == null) {
    		addEvent(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.categoriaSconosciuta"), rigaSplit[0].trim(),rigaSplit[8].trim()));
    	}
    	return idCategoria;
    }
    
    private IDatiComposizione ricavaComposizioneTrenoFormato2(String[] rigaSplit) {
    	// Column 8 is looked up both as a category and as a composition. No match gives null, and
    	// the train is then created without a composition.
    	return mapDescrizioneComposizione.get(rigaSplit[8].trim());
    }
    
    /**
     * Finds the arc leaving the given location that matches columns 10 and 11, trying three rules
     * in order. First an exact match of "column 10+column 11" against the arc description, then a
     * description ending in "+" plus column 11, then any arc on the line whose description equals
     * column 11. No column 11, an empty one, or no outgoing arcs give null without a log entry.
     */
    private Integer ricavaIdArcoFormato2(String[] rigaSplit, int idLocalita) {
    	if (rigaSplit.length < 12) {
		    return null;
		}
		if (!mapArchiUscentiLocalita.containsKey(idLocalita)) {
		    return null;
		}
		String descrLinea = rigaSplit[11].trim();
		if (descrLinea.isEmpty()) {
		    return null;
		}
		// For example, columns "V1" and "L42" give "V1+L42".
		String descrBinarioLinea = rigaSplit[10].trim()+"+"+rigaSplit[11].trim();
		
		// identificazione per descrizione arco
		for (DatiArco da: mapArchiUscentiLocalita.get(idLocalita)) {
		    if (descrBinarioLinea.equals(da.getDescrizione(tipoCodice))) {
		        return da.idArco;
		    }
		}

		// identificazione per parte seguente la descrizione arco
		for (DatiArco da: mapArchiUscentiLocalita.get(idLocalita)) {
		    String descrArco = da.getDescrizione(tipoCodice);
		    if (descrArco != null && descrArco.endsWith("+"+descrLinea)) {
		        return da.idArco;
		    }
		}

		// identificazione per descrizione della linea
		Integer idLinea = mapNomiLinea.get(descrLinea);
		if (idLinea != null) {
		    for (DatiArco da: mapArchiUscentiLocalita.get(idLocalita)) {
		        if (Objects.equals(da.idLinea, idLinea)) {
		            return da.idArco;
		        }
		    }
		}

		// log generato per identificazioni mancate, in quanto viene generato un errore per la mancanza di un arco
    	addEvent(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.arcoSconosciuto"), rigaSplit[0].trim(),descrLinea,rigaSplit[2].trim()));
		return null;
    }
    
    /**
     * Sends the line to the parser of the chosen layout.
     */
    private RigaPianificatoSNCF parseRigaSNCF(String rigaIn, Formato formato) {
    	switch (formato) {
    	case FORMATO_1:
    		return parseRigaSNCF1(rigaIn);
    	case FORMATO_2:
    		return parseRigaSNCF2(rigaIn);
    	default:
    		return null;
    	}
    }
    
    /**
     * Splits keeping trailing empty fields. A row needs at least 11 columns, a date, a known
     * location and a known category. The arc and the composition are optional, and any exception
     * rejects the row.
     */
    private RigaPianificatoSNCF parseRigaSNCF2(String rigaIn) {
        String rigaSplit[] = rigaIn.split(";", -1);
        if (rigaSplit.length < 11) {
            return null;
        }
        try {
        	RigaPianificatoSNCF riga = new RigaPianificatoSNCF();

            // data
            riga.data = ricavaDataFormato2(rigaSplit);
            if (riga.data == null) {
            	return null;
            }
            
            // numero treno
            riga.numeroTreno = ricavaNumeroTrenoFormato2(rigaSplit);

            // località e binario
            riga.idLocalita = ricavaIdLocalitaFormato2(rigaSplit);
            if (riga.idLocalita == null) {
            	return null;
            }
            
            // orario partenza/arrivo
            riga.oraPartenza = ricavaOraPartenzaFormato2(rigaSplit, riga.data);
            riga.oraArrivo = ricavaOraArrivoFormato2(rigaSplit, riga.data);
            riga.oraTransito = ricavaOraTransitoFormato2(rigaSplit, riga.data);
            
            // categoria
            riga.idCategoria = ricavaCategoriaTrenoFormato2(rigaSplit);
            if (riga.idCategoria == null) {
            	return null;
            }
            
            // composizione
            riga.composizione = ricavaComposizioneTrenoFormato2(rigaSplit);
            
            // controllo arco
            riga.idArco = ricavaIdArcoFormato2(rigaSplit, riga.idLocalita);
            
            return riga;
        } catch (Exception ex) {
            return null;
        }    	
    }
    
    /**
     * A format 1 row is a single event. Its type in column 9 decides whether column 10 is stored
     * as departure, arrival or passage time. The date may be null here, and the category is the
     * one chosen in the combo.
     */
    private RigaPianificatoSNCF parseRigaSNCF1(String rigaIn) {
        String rigaSplit[] = rigaIn.split(";", -1);
        if (rigaSplit.length < 11) {
            return null;
        }
        try {
        	RigaPianificatoSNCF riga = new RigaPianificatoSNCF();

            // data
            riga.data = ricavaDataFormato1(rigaSplit);

            // numero treno
            riga.numeroTreno = ricavaNumeroTrenoFormato1(rigaSplit);

            // località
            riga.idLocalita = ricavaIdLocalitaFormato1(rigaSplit);
            // An unknown location rejects the row without a log entry.
            if (riga.idLocalita == null) {
                return null;
            }

            // tipo passaggio
            riga.tipoPassaggio = ricavaTipoPassaggioFormato1(rigaSplit);
            if (riga.tipoPassaggio == null) {
                // errore già segnalato
                return null;
            }

            // categoria
            riga.idCategoria = idCategoriaFormato1;
            
            // ora
            switch (riga.tipoPassaggio) {
            case D:
            	riga.oraPartenza = ricavaOraFormato1(rigaSplit, riga.data);
            	break;
            case A:
            	riga.oraArrivo = ricavaOraFormato1(rigaSplit, riga.data);
            	break;
            case P:
            	riga.oraTransito = ricavaOraFormato1(rigaSplit, riga.data);
            	break;
            }
            return riga;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Merges or passes through the group's rows so each location appears once before the route is
     * built.
     */
    private LinkedList<RigaPianificatoSNCF> normalizzaFormato(LinkedList<RigaPianificatoSNCF> righeTreno, Formato formato) {
    	switch (formato) {
    	case FORMATO_1:
    		return normalizzaFormato1(righeTreno);
    	case FORMATO_2:
    		return normalizzaFormato2(righeTreno);
    	default:
    		return null;
    	}
    }

    /**
     * Format 2 already has one row per location with all its times, so the group is passed through
     * unchanged.
     */
    private LinkedList<RigaPianificatoSNCF> normalizzaFormato2(LinkedList<RigaPianificatoSNCF> righeTreno) {
    	return righeTreno;
    }
    
    /**
     * Merges consecutive format 1 events at the same location into one row. Example: A at 30000,
     * then D at 30120 at the same location, give one row with arrival 30000 and departure 30120.
     * If the two times arrive in the wrong order they are swapped. Every row must have a location,
     * since equals is called on it.
     */
    private LinkedList<RigaPianificatoSNCF> normalizzaFormato1(LinkedList<RigaPianificatoSNCF> righeTreno) {
        Integer idLocalitaPrecedente = null;
        LinkedList<RigaPianificatoSNCF> res = new LinkedList<>();
        for (RigaPianificatoSNCF riga : righeTreno) {
        	// A row at the same location as the one before updates the last result row instead of
        	// starting a new one.
        	RigaPianificatoSNCF rigaRes = riga.idLocalita.equals(idLocalitaPrecedente) ? res.getLast() : new RigaPianificatoSNCF();
        	
            switch (riga.tipoPassaggio) {
            case D:
                rigaRes.oraPartenza = riga.oraPartenza;
                break;
            case A:
                rigaRes.oraArrivo = riga.oraArrivo;
                break;
            case P:
                rigaRes.oraTransito = riga.oraTransito;
                break;
            }

            // The merged row keeps the fields of the most recent event at that location.
            rigaRes.data = riga.data;
            rigaRes.idCategoria = riga.idCategoria;
            rigaRes.composizione = riga.composizione;
            rigaRes.idLocalita = riga.idLocalita;
            rigaRes.numeroTreno = riga.numeroTreno;

            // The swap only happens once both times are known on a merged row. A new location's
            // row is simply appended.
            if (riga.idLocalita.equals(idLocalitaPrecedente)) {
                // inverte i due orari se necessario
                if (rigaRes.oraArrivo != null && rigaRes.oraPartenza != null && rigaRes.oraArrivo > rigaRes.oraPartenza) {
                    int temp = rigaRes.oraArrivo;
                    rigaRes.oraArrivo = rigaRes.oraPartenza;
                    rigaRes.oraPartenza = temp;
                }
            } else {
                res.addLast(rigaRes);
            }

            idLocalitaPrecedente = riga.idLocalita;

        }
        return res;
    }

    /**
     * Looks for an existing train whose number equals the file's number, or starts with it
     * followed by "#" (e.g. "1234" matches "1234#2"), and whose route passes the same locations.
     * The first such train in the list order is returned, or null if none matches.
     */
    private String ricavaNumeroTrenoCompatibile(LinkedList<DatiPercorsoLocalita> percorso, String numeroTreno) {
        for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
            String nt = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
            if (nt != null && (nt.equals(numeroTreno) || nt.startsWith(numeroTreno + "#"))) {
                if (isPercorsiCoincidenti(percorso, interfacciaOrario.getTreni().getPercorso(idTreno), numeroTreno, nt)) {
                    return nt;
                }
            }
        }
        return null;
    }
		    		
    /**
     * Replaces the periodicity of every train touched in this run with a single entry built from
     * its collected day flags. A PermessiException stops the loop, and the user sees its message.
     */
    private void aggiornaOccorrenze() {
        try {
            for (Map.Entry<IDTreno, boolean[]> e : mapOccorrenzeTreni.entrySet()) {
                IDTreno idTreno = e.getKey();
                DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, 1, e.getValue());
                interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, new LinkedList<>(Arrays.asList(new DatiPeriodicitaTreno[]{dpt})));
            }
        } catch (PermessiException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", TrenoOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * With file logging on, the file is created if needed and opened without appending, so an
     * existing log is overwritten. With it off, a new event window is created.
     */
    private void inizializzaLog() {
        if (jCheckBoxLogSuFile.isSelected()) {
            // Reset so that a file that fails to open leaves logFile null and addEvent sends
            // events to the window.
            this.logFile = null;
            this.logWriter = null;
            File f = new File(placeHolderLogFile.getText().trim());
            // If the file cannot be created or opened, a warning is shown, and the import goes on
            // with its events in the log window.
            if (!f.exists()) {
                try {
                    f.createNewFile();
                    if (!f.canWrite()) {
                        TrenoOptionPane.showMessageDialog(CaricaOrarioDaSNCF.this, testi.getString("CaricaOrarioDaSNCF.fileLogNonCorretto"), testi.getString("CaricaOrarioDaSNCF.fileLogNonCorrettoTitolo"), TrenoOptionPane.WARNING_MESSAGE);
                        return;
                    }
                } catch (IOException ex) {
                    TrenoOptionPane.showMessageDialog(CaricaOrarioDaSNCF.this, testi.getString("CaricaOrarioDaSNCF.fileLogNonCorretto"), testi.getString("CaricaOrarioDaSNCF.fileLogNonCorrettoTitolo"), TrenoOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            try {
                FileWriter fw = new FileWriter(f.getAbsoluteFile());
                this.logWriter = new BufferedWriter(fw);
                this.logFile = f;
            } catch (IOException ex) {
                TrenoOptionPane.showMessageDialog(CaricaOrarioDaSNCF.this, testi.getString("CaricaOrarioDaSNCF.fileLogNonCorretto"), testi.getString("CaricaOrarioDaSNCF.fileLogNonCorrettoTitolo"), TrenoOptionPane.WARNING_MESSAGE);
                return;
            }
        } else {
            this.logFile = null;
            this.log = new ParserLog();
        }
    }

    /**
     * Writes one event per line to the file when one is open. Otherwise the event goes to the
     * window, which is created and shown on the first event.
     */
    private void addEvent(String str) {
        if (logFile != null) {
            try {
                this.logWriter.write(str);
                this.logWriter.newLine();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            if (log == null) {
                log = new ParserLog();
            }
            if (!log.isVisible()) {
                log.setVisible(true);
            }
            log.addEvent(str);
        }
    }

    /**
     * Stamps the train id on every point of the route and on each arc leg attached to a point.
     */
    private void setIDTrenoAPercorso(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> p) {
        for (DatiPercorsoLocalita dpl : p) {
            dpl.idTreno = idTreno;
            if (dpl.datiPercorsoArco != null) {
                dpl.datiPercorsoArco.idTreno = idTreno;
            }
        }
    }

    /**
     * Builds a route from the group's rows. The first located row becomes a PARTENZA point with
     * only a departure time. Each later row extends the route to its location with umpt, and the
     * reached point takes the row's times. When a row names an arc leaving the current last point,
     * a TRANSITO point at the arc's destination is added with interpolated times. Any extension
     * failure discards the whole route.
     */
    private LinkedList<DatiPercorsoLocalita> parsePercorso(LinkedList<RigaPianificatoSNCF> righeOrdinate) {
        if (righeOrdinate.isEmpty()) {
            return null;
        }
        String numeroTreno = righeOrdinate.getFirst().numeroTreno;
        LinkedList<DatiPercorsoLocalita> percorso = null;
        for (RigaPianificatoSNCF riga : righeOrdinate) {
        	// un orario mancante viene ricavato dall'altro
        	if (riga.oraArrivo == null) {
        		// Copying one time into the other leaves both null only when the row has a passage
        		// time alone; such rows fall back to oraTransito below.
        		riga.oraArrivo = riga.oraPartenza;
        	}
        	if (riga.oraPartenza == null) {
        		riga.oraPartenza = riga.oraArrivo;
        	}
 
            if (riga.idLocalita != null) {
                int sizePrima = percorso == null ? 0 : percorso.size();
                if (sizePrima == 0) {
                    percorso = new LinkedList<>();
                    DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                    dpl.idLocalita = riga.idLocalita;
                    dpl.passaggio = 1;
                    dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                    dpl.idTreno = null;
                    dpl.oraArrivo = null;
                    // The first point has no arrival. Its departure falls back to the passage
                    // time, so a train can start from a point it only passes.
                    dpl.oraPartenza = (riga.oraPartenza != null) ? riga.oraPartenza : riga.oraTransito;
                    percorso.add(dpl);
                } else {
                    // The route is extended by the lowest travelled distance. Intermediate points
                    // the helper inserts take no times here, so they are left for interpolation
                    // later.
                    UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, riga.idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.DISTANZA_PERCORSA, null);
                    if (risultato != UtilitaModificaPercorsoTreno.Risultato.OK) {
                        addEvent(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.percorsoImpossibile"), numeroTreno));
                        System.out.println("errore prolungamento percorso: " + numeroTreno + ", " + riga.idLocalita);
                        return null;
                    }
                    // Times of the reached point come from the row, falling back to the passage
                    // time, and the point is marked as not interpolated.
                    percorso.getLast().oraArrivo = (riga.oraArrivo != null) ? riga.oraArrivo : riga.oraTransito;
                    percorso.getLast().oraPartenza = (riga.oraPartenza != null) ? riga.oraPartenza : riga.oraTransito;
                    percorso.getLast().orarioInterpolato = false;
                }
                if (riga.idArco != null) {
                	DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(riga.idArco);
                	// The arc is used only if it leaves the location the route now ends at.
                	// Otherwise it is ignored.
                	if (da.idLocalitaProvenienza == percorso.getLast().idLocalita) {
                		DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                		// The new point at the arc's far end has no times and is flagged
                		// interpolated, so the interpolation step fills them.
                		dpl.idLocalita = da.idLocalitaDestinazione;                		dpl.idTreno = null;
                		dpl.orarioInterpolato = true;
                		dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                		// Passage numbers stay consecutive: the arc leg carries the current
                		// point's number, and the new point gets the next one.
                		dpl.passaggio = percorso.getLast().passaggio + 1;
                		percorso.getLast().datiPercorsoArco = new DatiPercorsoArco();
                		percorso.getLast().datiPercorsoArco.idArco = da.idArco;
                		percorso.getLast().datiPercorsoArco.idTreno = null;
                		percorso.getLast().datiPercorsoArco.passaggio = percorso.getLast().passaggio;
                		percorso.addLast(dpl);
                	}
                }
            }
        }
        // Reached only when no row had a location, so no route was started.
        if (percorso == null) {
            addEvent(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.percorsoNonTrovato"), righeOrdinate.getFirst().numeroTreno));
            return null;
        } 
        return percorso;
    }

    /**
     * Imports one group and returns the train number it was booked under, or null when it was
     * skipped. A group whose route matches an existing train reuses that train. Otherwise a new
     * train is created with a free number, its route checked, interpolated and time-corrected, and
     * its number, name, category and composition set. In both cases the day of the group's date is
     * flagged in the train's occurrence array.
     */
    private String parseTreno(LinkedList<RigaPianificatoSNCF> righeOrdinate) {
        IDTreno idTreno = null;
        Boolean isNuovoTreno = null;
        try {
        	if (righeOrdinate.isEmpty()) {
    			return null;
    		}
        	// A single row without a location rejects the whole group.
        	for (RigaPianificatoSNCF riga: righeOrdinate) {
        		if (riga.idLocalita == null) {
        			return null;
        		}
        	}
            LinkedList<DatiPercorsoLocalita> percorso = parsePercorso(righeOrdinate);

            // A route with fewer than two points cannot form a train.
            if (percorso == null || percorso.size() < 2) {
                return null;
            }

            String numeroTreno = ricavaNumeroTrenoCompatibile(percorso, righeOrdinate.getFirst().numeroTreno);

            // Records whether this call created the train, so the error paths delete only trains
            // made here.
            isNuovoTreno = (numeroTreno == null);
            if (numeroTreno == null) {
            	String nuovoNumeroTreno =  righeOrdinate.getFirst().numeroTreno;
            	
            	// ricerca treno con stesso numero
            	int k = 2;
            	while (interfacciaOrario.getTreni().getIDTrenoDaNumero(nuovoNumeroTreno) != null) {
            		nuovoNumeroTreno = righeOrdinate.getFirst().numeroTreno+"#"+(k++);
            	}
            	numeroTreno = nuovoNumeroTreno;            	
                // The order of steps matters. The train must exist before its route is checked,
                // and times are interpolated before correggiOreCoincidentiPercorso makes them
                // increase, because the correction needs both neighbouring times.
                idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
                interfacciaOrario.getTreni().controllaPercorsoTreno(idTreno, percorso);
                UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, false);
                correggiOreCoincidentiPercorso(percorso);
                // The checks above may have shortened the route. A route left with fewer than two
                // points removes the newly created train.
                if (percorso.size() < 2) {
                    interfacciaOrario.getTreni().eliminaTreni(Collections.singleton(idTreno));
                	return null;
                }
                interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
                interfacciaOrario.getTreni().setCambioNumero(idTreno, 1, numeroTreno);
                interfacciaOrario.getTreni().setNomeTreno(idTreno, numeroTreno);
                // Category and composition come from the group's first row.
                interfacciaOrario.getTreni().setCategoriaTreno(idTreno, righeOrdinate.getFirst().idCategoria);
                if (righeOrdinate.getFirst().composizione != null) {
                    interfacciaOrario.getTreni().setComposizioneTreno(idTreno, righeOrdinate.getFirst().composizione);
                }
            } else {
                idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
                
            }
            // A train with no periodicity gets one entry with an all-false flag array, one flag
            // per scenario day, so that the first entry always exists below.
            LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
            if (ldpt.isEmpty()) {
                boolean[] occorrenze = new boolean[trenoBase.datiScenario.durata];
                DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, 1, occorrenze);
                ldpt.add(dpt);
                interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, ldpt);
            }
            // A train's array is fetched only the first time it is met in this run. Later groups,
            // on other days, add to the same array.
            if (!mapOccorrenzeTreni.containsKey(idTreno)) {
                mapOccorrenzeTreni.put(idTreno, interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze);
            }
            boolean[] occorrenze = mapOccorrenzeTreni.get(idTreno);
            // Day index counted from the scenario start. A row dated three days after the start
            // sets index 3, and any index outside 0 to durata-1 is logged, with a newly created
            // train deleted.
            int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, righeOrdinate.getFirst().data);
            if (giornata < 0 || giornata >= trenoBase.datiScenario.durata) {
                addEvent(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.erroreGiornoFuoriScenario"), numeroTreno, dateFormat.format(righeOrdinate.getFirst().data)));
                if (isNuovoTreno) {
                     interfacciaOrario.getTreni().eliminaTreni(new HashSet<>(Arrays.asList(idTreno)));
                }
                return null;
            }
            occorrenze[giornata] = true;
            mapOccorrenzeTreni.put(idTreno, occorrenze);
            return numeroTreno;
        } catch (NoTrainSetDefinedException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", TrenoOptionPane.WARNING_MESSAGE);
            return null;
        } catch (Exception ex) {
            // On any other error a train created in this call is deleted. A permission error
            // during that deletion is ignored.
            ex.printStackTrace();
            if (idTreno != null && isNuovoTreno) {
                try {
                    interfacciaOrario.getTreni().eliminaTreni(new HashSet<>(Arrays.asList(idTreno)));
                } catch (PermessiException ex2) {
                }
            }
            return null;
        }
    }

    /**
     * Two routes match when they have the same length and the same location at each position. Time
     * differences never prevent a match: they are printed to the console and, once per kind,
     * logged with both train numbers.
     */
    private boolean isPercorsiCoincidenti(LinkedList<DatiPercorsoLocalita> percorso1, LinkedList<DatiPercorsoLocalita> percorso2, String numeroTreno, String numeroTrenoDB) {
        if (percorso1.size() != percorso2.size()) {
            return false;
        }
        // verifica località
        for (int i = 0; i < percorso1.size(); i++) {
            DatiPercorsoLocalita dpl1 = percorso1.get(i);
            DatiPercorsoLocalita dpl2 = percorso2.get(i);
            if (dpl1.idLocalita != dpl2.idLocalita) {
                return false;
            }
        }
        // verifica archi e orari
        boolean warningOraArrivo = false;
        boolean warningOraPartenza = false;
        for (int i = 0; i < percorso1.size(); i++) {
            DatiPercorsoLocalita dpl1 = percorso1.get(i);
            DatiPercorsoLocalita dpl2 = percorso2.get(i);
            if ((dpl1.datiPercorsoArco == null && dpl2.datiPercorsoArco != null)
            		|| (dpl1.datiPercorsoArco != null && dpl2.datiPercorsoArco == null)) { // viene lasciata ma non più considerata
            	}
            if (dpl1.datiPercorsoArco == null || dpl2.datiPercorsoArco == null) { // evita null pointer exceptions nel confronto seguente
            }
            else if (dpl1.datiPercorsoArco.idArco != dpl1.datiPercorsoArco.idArco) { // viene lasciata ma non più considerata
            }
            // confronto orario di arrivo
            if (dpl1.oraArrivo != null && !dpl1.oraArrivo.equals(dpl2.oraArrivo)) {
                warningOraArrivo = true;
                System.out.println("treno " + interfacciaOrario.getTreni().getNumeroTreno(percorso2.getFirst().idTreno) + ": ora arrivo al passaggio " + dpl1.passaggio + " non coincidente");
            }
            // confronto orario di partenza
            if (dpl1.oraPartenza != null && !dpl1.oraPartenza.equals(dpl2.oraPartenza)) {
                warningOraPartenza = true;
                System.out.println("treno " + interfacciaOrario.getTreni().getNumeroTreno(percorso2.getFirst().idTreno) + ": ora partenza al passaggio " + dpl1.passaggio + " non coincidente");
            }
        }
        // One log event per kind of mismatch, however many points differ.
        if (warningOraArrivo) {
            addEvent(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.oraArrivoNonCombacia"), numeroTreno, numeroTrenoDB));
        }
        if (warningOraPartenza) {
            addEvent(MessageFormat.format(testi.getString("CaricaOrarioDaSNCF.oraPartenzaNonCombacia"), numeroTreno, numeroTrenoDB));
        }
        return true;
    }
}
