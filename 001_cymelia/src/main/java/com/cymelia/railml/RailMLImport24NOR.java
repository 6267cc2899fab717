/*
 * Shows a Swing window that gathers options for importing a RailML timetable file, then runs the
 * import on a separate thread. The constructor takes a timetable interface from
 * InterfacciaOrarioFactory, fills the code-type, category and periodicity lists from it, and
 * restores the options saved under this module's key; close() writes them back before releasing
 * the interface. OK starts ThreadImportazione. importa checks the file and opens a log,
 * generaInformazioniImportazione24NOR scans the file and packs the choices into one
 * InformazioniImportazione24NOR, and RailMLReader22 imports with it. Cancelling flags that shared
 * object, and importa's finally reports the counts, closes the log and unlocks the window.
 */
package com.cymelia.railml;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.PlaceHolderTextField;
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
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

/**
 * The window is both the import front end and the object handed to the reader. The
 * AcceleratedWindow and TimetableRefreshable hooks print, save, dataRefreshed and
 * aggiornaBottoneSalva have empty bodies here.
 */
public class RailMLImport24NOR extends FinestraImportazioneRailML implements AcceleratedWindow, TimetableRefreshable {

    
    /**
     * Key under which trenoBase keeps this window's saved values: the last RailML folder as
     * "Directory", the log path as "logDir", and every option that caricaDati reads.
     */
    private static final String nomeModulo = "RailMLImport24NOR";

    protected enum Source {
        planned,
        actual,
        calculated
    }

    /**
     * Owner of the saved-values maps read and written under nomeModulo; it is also passed on to
     * the import settings and to the timetable period dialog.
     */
    private TrenoBase trenoBase;
    /**
     * Timetable engine access for this window. Code types, categories, periodicities and
     * rolling-stock collections are read from it, and the reader imports into it.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Localised texts. Every caption and message in this window comes from here, and a missing key
     * throws when it is read.
     */
    private ResourceBundle testi;
    private CollezioneComboBoxModel collezioneComboBoxModel;
    /**
     * For each code type, maps a category's description in that type to the category's ID. Keys
     * compare case-insensitively, so two descriptions that differ only in case share one entry,
     * and the category met later in getCategorieOrdinate keeps the ID. riempiComboBoxTipiCodice
     * fills it once.
     */
    private HashMap<IDatiTipoCodice, TreeMap<String, Integer>> mapDescrizioneCategorie = new HashMap<>();
    /**
     * Non-null from the OK click until importa's finally block clears it; jButtonOKActionPerformed
     * uses it to refuse a second import while one is running.
     */
    private ThreadImportazione threadImportazione = null;
    /**
     * After inizializzaLog exactly one sink is active: this in-memory tree log, or logStream for a
     * file. addEvent chooses between them by testing logStream.
     */
    private TreeParserLog2 log;
    /**
     * Non-null only when a writable log file was opened for the current import.
     */
    private PrintStream logStream = null;
    /**
     * Code type the categories combo showed before its last change, so that the default category
     * can be carried over by ID to the new type.
     */
    private IDatiTipoCodice ultimoTipoCodiceCategoria22 = null;
    /**
     * Formats scan match scores with at least one integer digit and exactly one decimal, e.g.
     * 12.345 gives "12.3" and 7 gives "7.0".
     */
    private DecimalFormat floatFormatter = new DecimalFormat("#0.0");
    /**
     * Settings of the import in progress. importaRailML24NOR sets it on the worker thread,
     * annullaTask flags it from the UI thread, and importa's finally block reads its counts and
     * resets it.
     */
    private InformazioniImportazione24NOR ii24NOR = null;

    /**
     * Builds only the widgets. No texts, timetable data or saved values are loaded, and trenoBase
     * stays null.
     */
    public RailMLImport24NOR() {
        initComponents();
    }

    /**
     * The order of setup matters. The collection model must exist before initComponents installs
     * it, the code-type combos must be filled before caricaDati restores their selections, and the
     * handlers are then called by hand so that enabled states match the restored checkboxes.
     */
    public RailMLImport24NOR(TrenoBase trenoBase) {
        this.trenoBase = trenoBase;
        // The interface is obtained for this window and released again in close().
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
            // If the bundle is missing, or its VersioneProgramma differs from the running
            // program's version, System.exit(0) ends the whole JVM and not just this window.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // The collection combo offers every rolling-stock collection plus an extra entry labelled
        // from the bundle. The model's selected object later becomes the settings' datiCollezione.
        this.collezioneComboBoxModel = CollezioneComboBoxModel.creaNuovo(this.interfacciaOrario.getRotabili().mapCollezioni().values(), testi.getString("RailMLImport.nonImpostareCollezione"));
        initComponents();
        // Clears whatever the builder left in the combo before the service names are added.
        jComboBoxPeriodicitaFamigliaPredefinita22.removeAllItems();
        // The names are shown sorted case-insensitively, and names that differ only in case
        // collapse into one item. generaInformazioniImportazione24NOR maps the chosen name back to
        // a service ID through this same map.
        Map<String, Integer> mapNomiServizi = this.interfacciaOrario.getPeriodicita().getNomiCompletiServizi();
        TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ts.addAll(mapNomiServizi.keySet());
        for (String descr : ts) {
            jComboBoxPeriodicitaFamigliaPredefinita22.addItem(descr);
        }
        // Replaces the placeholder captions that initComponents set.
        caricaTesti();
        // Must come before caricaDati, which selects items in these combos, and before any
        // categories type is chosen, since choosing one reads mapDescrizioneCategorie.
        riempiComboBoxTipiCodice();
        caricaDati();
        // ItemListeners fire only on a real state change, so these explicit calls bring the
        // dependent combos and checkboxes in line with the restored values even when setSelected
        // changed nothing.
        jCheckBoxAutoTipoCodice22ItemStateChanged(null);
        jCheckBoxForzaImportTreniSenzaCategoria22ItemStateChanged(null);
        jCheckBoxImportaFamiglie22ItemStateChanged(null);
        jCheckBoxForzaBeginEndFermate22ItemStateChanged(null);
    }

    /**
     * Creates and lays out every widget with placeholder captions such as "jButton1" that
     * caricaTesti later replaces, and wires each listener to its handler method. It reads
     * collezioneComboBoxModel, so that field must already be set.
     */
    private void initComponents() {
        this.buttonGroup1 = new ButtonGroup();
        this.buttonGroup2 = new ButtonGroup();
        this.buttonGroup3 = new ButtonGroup();
        this.buttonGroup4 = new ButtonGroup();
        this.buttonGroup5 = new ButtonGroup();
        this.buttonGroup6 = new ButtonGroup();
        this.jButtonSfogliaFile = new JButton();
        this.placeHolderTextFieldNomeFile = new PlaceHolderTextField();
        this.jLabelNomeFile = new JLabel();
        this.jButtonOK = new JButton();
        this.jButtonAnnulla = new JButton();
        this.jButtonFileLog = new JButton();
        this.placeHolderTextFieldFileLog = new PlaceHolderTextField();
        this.jCheckBoxUsaFileLog = new JCheckBox();
        this.jPanel3 = new JPanel();
        this.jCheckBoxAutoTipoCodice22 = new JCheckBox();
        this.jComboBoxTipoCodiceOCP22 = new JComboBox<>();
        this.jComboBoxTipoCodiceAbbrevation22 = new JComboBox<>();
        this.jComboBoxTipoCodiceCategorie22 = new JComboBox<>();
        this.jLabelTipoCodiceOCP22 = new JLabel();
        this.jLabelTipoCodiceAbbrevation22 = new JLabel();
        this.jLabelTipoCodiceCategorie22 = new JLabel();
        this.jCheckBoxImportaPeriodicita22 = new JCheckBox();
        this.jCheckBoxImportaFamiglie22 = new JCheckBox();
        this.jCheckBoxForzaBeginEndFermate22 = new JCheckBox();
        this.jCheckBoxForzaBeginEndTransiti22 = new JCheckBox();
        this.jCheckBoxForzaImportTreniSenzaCategoria22 = new JCheckBox();
        this.jComboBoxCategoriaPredefinita22 = new JComboBox<>();
        this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22 = new JCheckBox();
        this.jComboBoxPeriodicitaFamigliaPredefinita22 = new JComboBox<>();
        this.jCheckBoxSkipTreniInattivi22 = new JCheckBox();
        this.jComboBoxTipoCodiceBinari22 = new JComboBox<>();
        this.jLabelTipoCodiceBinari22 = new JLabel();
        this.jLabelMaxPassInterpolati = new JLabel();
        this.jTextFieldMaxPassInt = new JTextField();
        this.jComboBoxCollezione = new JComboBox<>();
        this.jLabelCollezioni = new JLabel();
        // The window listener below runs close() first, which already disposes the frame.
        // DISPOSE_ON_CLOSE then applies after the listeners have run.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setResizable(false);
        // Closing by the title bar takes the same path as Cancel, so the options are saved and a
        // running import is flagged as cancelled.
        this.addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The captions set in this method are placeholders; caricaTesti overwrites them from the
        // resource bundle.
        this.jButtonSfogliaFile.setText("jButton1");
        this.jButtonSfogliaFile.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonSfogliaFileActionPerformed(evt);
            }
        });

        this.jLabelNomeFile.setText("jLabel1");

        this.jButtonOK.setText("jButton2");
        this.jButtonOK.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        this.jButtonAnnulla.setText("jButton3");
        this.jButtonAnnulla.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        this.jButtonFileLog.setText("jButton4");
        this.jButtonFileLog.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonFileLogActionPerformed(evt);
            }
        });

        this.jCheckBoxUsaFileLog.setText("jCheckBox1");

        this.jCheckBoxAutoTipoCodice22.setText("jCheckBox8");
        this.jCheckBoxAutoTipoCodice22.addItemListener(new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent evt) {
                jCheckBoxAutoTipoCodice22ItemStateChanged(evt);
            }
        });

        // Fires on every selection change, including the automatic selection when
        // riempiComboBoxTipiCodice adds the first item and the restore in caricaDati. Each time it
        // rebuilds the default category list.
        this.jComboBoxTipoCodiceCategorie22.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jComboBoxTipoCodiceCategorie22ActionPerformed(evt);
            }
        });

        this.jLabelTipoCodiceOCP22.setText("jLabel3");

        this.jLabelTipoCodiceAbbrevation22.setText("jLabel4");

        this.jLabelTipoCodiceCategorie22.setText("jLabel5");

        this.jCheckBoxImportaPeriodicita22.setText("jCheckBox9");
        // This is an ActionListener, not an ItemListener, so it runs on user clicks but not when
        // caricaDati calls setSelected.
        this.jCheckBoxImportaPeriodicita22.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jCheckBoxImportaPeriodicita22ActionPerformed(evt);
            }
        });

        this.jCheckBoxImportaFamiglie22.setText("jCheckBox11");
        // Also re-evaluates the family periodicity combo, which depends on this checkbox and the
        // force checkbox together.
        this.jCheckBoxImportaFamiglie22.addItemListener(new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent evt) {
                jCheckBoxImportaFamiglie22ItemStateChanged(evt);
            }
        });

        this.jCheckBoxForzaBeginEndFermate22.setText("jCheckBox12");
        this.jCheckBoxForzaBeginEndFermate22.addItemListener(new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent evt) {
                jCheckBoxForzaBeginEndFermate22ItemStateChanged(evt);
            }
        });

        this.jCheckBoxForzaBeginEndTransiti22.setText("jCheckBox13");

        this.jCheckBoxForzaImportTreniSenzaCategoria22.setText("jCheckBox16");
        this.jCheckBoxForzaImportTreniSenzaCategoria22.addItemListener(new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent evt) {
                jCheckBoxForzaImportTreniSenzaCategoria22ItemStateChanged(evt);
            }
        });

        this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22.setText("jCheckBox1");
        this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22.addItemListener(new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent evt) {
                jCheckBoxForzaImportFamiglieSenzaPeriodicita22ItemStateChanged(evt);
            }
        });

        this.jCheckBoxSkipTreniInattivi22.setText("jCheckBox1");

        this.jLabelTipoCodiceBinari22.setText("jLabel5");

        this.jLabelMaxPassInterpolati.setText("max pass int");

        // Initial value only; caricaDati overwrites it with the saved text, or with "20" when none
        // is saved.
        this.jTextFieldMaxPassInt.setText("20");

        // Horizontal layout: the code-type combos are fixed at 160 pixels with their labels beside
        // them. Controls that depend on another checkbox are indented by 21 pixels, and the family
        // periodicity combo by a further 21.
        GroupLayout jPanel3Layout = new GroupLayout(this.jPanel3);
        this.jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.jCheckBoxForzaBeginEndFermate22)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(this.jLabelMaxPassInterpolati)
                        .addGap(18, 18, 18)
                        .addComponent(this.jTextFieldMaxPassInt, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                    .addComponent(this.jCheckBoxAutoTipoCodice22)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(this.jComboBoxTipoCodiceAbbrevation22, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                            .addComponent(this.jComboBoxTipoCodiceCategorie22, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                            .addComponent(this.jComboBoxTipoCodiceOCP22, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(this.jLabelTipoCodiceAbbrevation22)
                            .addComponent(this.jLabelTipoCodiceCategorie22)
                            .addComponent(this.jLabelTipoCodiceOCP22)))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(this.jComboBoxTipoCodiceBinari22, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.jLabelTipoCodiceBinari22))
                    .addComponent(this.jCheckBoxForzaImportTreniSenzaCategoria22)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(this.jCheckBoxImportaPeriodicita22)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.jCheckBoxSkipTreniInattivi22))
                    .addComponent(this.jCheckBoxImportaFamiglie22)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(this.jCheckBoxForzaBeginEndTransiti22)
                            .addComponent(this.jComboBoxCategoriaPredefinita22, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                            .addComponent(this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(this.jComboBoxPeriodicitaFamigliaPredefinita22, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertical order from top to bottom: the automatic type checkbox, the four type rows,
        // periodicity and skip-inactive on one row, the family options, the default category, stop
        // and transit forcing, and the max-pass field.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.jCheckBoxAutoTipoCodice22)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jComboBoxTipoCodiceOCP22, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.jLabelTipoCodiceOCP22))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jComboBoxTipoCodiceAbbrevation22, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.jLabelTipoCodiceAbbrevation22))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jComboBoxTipoCodiceCategorie22, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.jLabelTipoCodiceCategorie22))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jComboBoxTipoCodiceBinari22, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.jLabelTipoCodiceBinari22))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jCheckBoxImportaPeriodicita22)
                    .addComponent(this.jCheckBoxSkipTreniInattivi22))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.jCheckBoxImportaFamiglie22)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.jComboBoxPeriodicitaFamigliaPredefinita22, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(this.jCheckBoxForzaImportTreniSenzaCategoria22)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.jComboBoxCategoriaPredefinita22, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.jCheckBoxForzaBeginEndFermate22)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.jCheckBoxForzaBeginEndTransiti22)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jLabelMaxPassInterpolati)
                    .addComponent(this.jTextFieldMaxPassInt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Needs collezioneComboBoxModel to be built already; the full constructor creates it just
        // before calling initComponents.
        this.jComboBoxCollezione.setModel(this.collezioneComboBoxModel);

        this.jLabelCollezioni.setText("jLabel1");

        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // Outer layout: the file row, the options panel, the collection row, the log-file row, and
        // OK and Cancel pushed to opposite edges.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.jLabelNomeFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.placeHolderTextFieldNomeFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.jButtonSfogliaFile))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(this.jButtonAnnulla))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(this.jCheckBoxUsaFileLog)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.placeHolderTextFieldFileLog, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.jButtonFileLog))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.jLabelCollezioni)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.jComboBoxCollezione, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jButtonSfogliaFile)
                    .addComponent(this.placeHolderTextFieldNomeFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.jLabelNomeFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jComboBoxCollezione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.jLabelCollezioni))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jButtonFileLog)
                    .addComponent(this.placeHolderTextFieldFileLog, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.jCheckBoxUsaFileLog))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jButtonOK)
                    .addComponent(this.jButtonAnnulla))
                .addContainerGap())
        );
        // Sizes the frame to its preferred size; with setResizable(false) this becomes its final
        // size.
        this.pack();
    }

    /**
     * Closing the window and pressing Cancel both go through close().
     */
    private void formWindowClosing(WindowEvent evt) {
        close();
    }

    /**
     * Looks the type up by the text shown in the combo. When it is found, the default category
     * list is rebuilt for that type and keeps the selected category by ID.
     */
    private void jComboBoxTipoCodiceCategorie22ActionPerformed(ActionEvent evt) {
        IDatiTipoCodice tipoCodiceCategoria = this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(this.jComboBoxTipoCodiceCategorie22.getSelectedItem().toString());
        if (tipoCodiceCategoria != null)
            aggiornaCategoriaDefault22(this.ultimoTipoCodiceCategoria22, tipoCodiceCategoria);
        // Updated even when the lookup gave null, so the next change then has no previous type to
        // carry a selection from.
        this.ultimoTipoCodiceCategoria22 = tipoCodiceCategoria;
    }

    /**
     * Only one import can run at a time: while threadImportazione is set, a click does nothing.
     * The import runs on its own thread so the window keeps handling events, and importa clears
     * the field when it ends.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        if (this.threadImportazione != null) {
            return;
        }

        // The thread holds this window and calls importa, which does all the work.
        this.threadImportazione = new ThreadImportazione(this);
        this.threadImportazione.start();
    }

    private void jButtonSfogliaFileActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();

        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(this.testi.getString("RailMLImport.selezionaFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Preselects the XML/RailML filter, while the accept-all filter stays available.
        FileFilter filter = new SimpleFilter(".xml", ".railml"); 
        jfc.setFileFilter(filter);

        // The last folder is stored as a File under "Directory". Without one, the chooser opens in
        // its default folder.
        if (trenoBase.getValoriSalvati(nomeModulo).get("Directory")!=null)jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati(nomeModulo).get("Directory"));

        int response = jfc.showOpenDialog(this);
        // Cancelling the chooser leaves the path field and the saved folder unchanged.
        if (response == JFileChooser.APPROVE_OPTION) {
            this.placeHolderTextFieldNomeFile.setText(jfc.getSelectedFile().getPath());
            // Saves the file's parent folder, not the file itself, for the next browse.
            trenoBase.getValoriSalvati(nomeModulo).put("Directory",jfc.getSelectedFile().getParentFile());
        }
    }

    /**
     * In automatic mode the four code types come from the scan, so their combos are disabled;
     * unchecking the box enables them for a manual choice.
     */
    private void jCheckBoxAutoTipoCodice22ItemStateChanged(ItemEvent evt) {
        this.jComboBoxTipoCodiceOCP22.setEnabled(!this.jCheckBoxAutoTipoCodice22.isSelected());
        this.jComboBoxTipoCodiceAbbrevation22.setEnabled(!this.jCheckBoxAutoTipoCodice22.isSelected());
        this.jComboBoxTipoCodiceCategorie22.setEnabled(!this.jCheckBoxAutoTipoCodice22.isSelected());
        this.jComboBoxTipoCodiceBinari22.setEnabled(!this.jCheckBoxAutoTipoCodice22.isSelected());
    }

    /**
     * The default category is used only when trains without a category are forced in, so its combo
     * is enabled only then.
     */
    private void jCheckBoxForzaImportTreniSenzaCategoria22ItemStateChanged(ItemEvent evt) {
        this.jComboBoxCategoriaPredefinita22.setEnabled(this.jCheckBoxForzaImportTreniSenzaCategoria22.isSelected());
    }

    /**
     * Enabled only when families are imported and families without periodicity are forced.
     * generaInformazioniImportazione24NOR applies the same conjunction when it builds the
     * settings.
     */
    private void jCheckBoxForzaImportFamiglieSenzaPeriodicita22ItemStateChanged(ItemEvent evt) {
        this.jComboBoxPeriodicitaFamigliaPredefinita22.setEnabled(
                this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22.isSelected() &&
                this.jCheckBoxImportaFamiglie22.isSelected()
        );
    }

    /**
     * Disabling the force checkbox leaves its selection as it was, so the periodicity combo has to
     * be re-evaluated here as well.
     */
    private void jCheckBoxImportaFamiglie22ItemStateChanged(ItemEvent evt) {
        this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22.setEnabled(
                this.jCheckBoxImportaFamiglie22.isSelected()
        );
        jCheckBoxForzaImportFamiglieSenzaPeriodicita22ItemStateChanged(null);
    }

    /**
     * Transit forcing is offered only together with stop forcing.
     */
    private void jCheckBoxForzaBeginEndFermate22ItemStateChanged(ItemEvent evt) {
        this.jCheckBoxForzaBeginEndTransiti22.setEnabled(this.jCheckBoxForzaBeginEndFermate22.isSelected());
    }

    /**
     * Same path as closing the window.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {
        close();
    }

    private void jButtonFileLogActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        // The log location is saved as a String path. It defaults to ".", the working directory.
        String logDir = (String)trenoBase.getValoriSalvati(nomeModulo).getOrDefault("logDir",".");
        chooser.setCurrentDirectory(new File(logDir));
        chooser.setDialogTitle(this.testi.getString("RailMLImport.fileLog"));
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            this.placeHolderTextFieldFileLog.setText(chooser.getSelectedFile().toString());
            // Unlike the RailML chooser, this saves the chosen file's full path. Next time
            // setCurrentDirectory receives a file and opens in its parent folder.
            trenoBase.getValoriSalvati(nomeModulo).put("logDir",chooser.getSelectedFile().toString());
        }
    }

    /**
     * Skipping inactive trains is offered only when periodicities are imported.
     */
    private void jCheckBoxImportaPeriodicita22ActionPerformed(ActionEvent evt) {
        this.jCheckBoxSkipTreniInattivi22.setEnabled(this.jCheckBoxImportaPeriodicita22.isSelected());
    }

    /**
     * Runs on the import thread. It checks the RailML file, prepares the log and puts the window
     * into an indeterminate loading state before calling importaRailML24NOR. Every exit, the early
     * returns included, passes through the finally block.
     */
    private void importa () {
        try {
            String fileRailML = placeHolderTextFieldNomeFile.getText().trim();
            // Rejects an empty path, a missing file or an unreadable one with a warning. In that
            // case no log is opened and ii24NOR is still null, so no summary follows.
            if (fileRailML.isEmpty()||!new File(fileRailML).exists()||!new File(fileRailML).canRead()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("RailMLImport.fileRailMLNonValido"),testi.getString("RailMLImport.fileRailMLNonValidoTitolo"),2);
                return;
            }
            // The log is opened only after the file passed the check, so an invalid path creates
            // no log file.
            inizializzaLog();
            setInCaricamento(testi.getString("RailMLImport.importazioneInCorso"));
            setIndeterminate(true);
            setAnnullabile(false);
            // On a false result importa returns at once; what the user sees next is decided in the
            // finally block.
            if (!importaRailML24NOR()) return;
        } finally {
            // ii24NOR is non-null only when the settings were built, so the summary appears
            // whenever the reader was reached, even if it returned false. Cancelled imports get
            // the cancel message. Both messages take out.importati and out.nonImportati as their
            // two MessageFormat arguments.
            if (ii24NOR!=null){
                if (ii24NOR.isAnnullato) TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("RailMLImport.annullato"),ii24NOR.out.importati,ii24NOR.out.nonImportati),testi.getString("RailMLImport.annullatoTitolo"),3);
                else TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("RailMLImport.completato"),ii24NOR.out.importati,ii24NOR.out.nonImportati),testi.getString("RailMLImport.completatoTitolo"),3);
                // Cleared so that a later annullaTask cannot flag a finished import, and the next
                // import starts clean.
                ii24NOR=null;
            }
            // This is reached on every exit, so the log stream is flushed and closed even after an
            // invalid-file or failed-import return.
            if (logStream != null) logStream.close();
            // Unlocks the window. Clearing threadImportazione afterwards lets the next OK click
            // start a new import.
            sblocca();
            threadImportazione = null;
        }
    }

    /**
     * The print and save hooks have nothing to do in this dialog.
     */
    @Override
	public void print(){
    }

    @Override
	public void save(){
    }

    /**
     * Cancellation is flagged before the options are saved and the timetable interface is
     * released; the frame is disposed last.
     */
    @Override
	public void close(){
        // The inherited frame cleanup runs first, then annullaTask flags a running import as
        // cancelled.
        super.closeTrenoFrame();
        annullaTask();
        salvaDati();
        // Releases the interface obtained for this window in the constructor.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Refresh notifications from the timetable interface are ignored; the lists are filled only
     * once, in the constructor.
     */
    @Override
    public void dataRefreshed(DataRefreshedList drl) {
    }

    @Override
	public void aggiornaBottoneSalva() {
    }

    /**
     * Sink for import events. With a log file, each event becomes one line holding its text, and
     * tipoEvento is not written. Otherwise the event goes into the tree log, which is created here
     * if inizializzaLog has not run yet.
     */
    protected void addEvent(String tipoEvento,String str) {
        if (logStream==null) {
            if (this.log==null) this.log = new TreeParserLog2();
            this.log.addEvent(tipoEvento, str);
        }
        else logStream.println(str);
    }

    /**
     * When a log file is requested and it is opened, the method returns early. Otherwise, also
     * when the file cannot be created, written or opened, the events go to a new tree log.
     */
    private void inizializzaLog() {
        // With the checkbox unchecked, the path field is ignored and the tree log is used.
        if (this.jCheckBoxUsaFileLog.isSelected()) {
            // controlla file.
            File f = new File(this.placeHolderTextFieldFileLog.getText().trim());
            boolean scrivibile = true;
            // A new file is tested for writability only after it is created. An existing file is
            // taken as writable, and any problem shows up when the stream is opened.
            if (!f.exists()) try {
                // crea
                f.createNewFile();
                scrivibile = f.canWrite();
            }
            catch (IOException ex) {
                scrivibile = false;
            }
            if (scrivibile) try {
                // The output is buffered; the close() in importa's finally block flushes whatever
                // is left.
                this.logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(f.getAbsoluteFile())));
                // Dropping the tree log makes addEvent write to the file.
                this.log = null;
                return;
            } catch (IOException ex) {
                // Falls through to the tree log below.
            }
        }
        this.logStream = null;
        // A fresh tree log for each import, which discards the events of an earlier one.
        this.log = new TreeParserLog2();
    }

    /**
     * Restores the options from the saved map. Each value must have the type salvaDati wrote,
     * Boolean for checkboxes and String for the max-pass field, or the cast fails. Missing keys
     * fall back to defaults: checkboxes on, max-pass "20", and code types set to the first key of
     * the type-name map, or null when that map is empty.
     */
    private void caricaDati() {
        Map<String, Object> valoriSalvati = this.trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.carica(this,valoriSalvati);
        this.jCheckBoxAutoTipoCodice22.setSelected((Boolean)valoriSalvati.getOrDefault("autoTipoCodice22", true));
        this.jComboBoxTipoCodiceOCP22.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceOCP22", this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        this.jComboBoxTipoCodiceAbbrevation22.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceAbbrevation22", this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        // Selecting the categories type fires its action handler, which fills the default category
        // combo. That has to happen before CategoriaPredefinita22 is restored below, or the saved
        // value would not be in the list.
        this.jComboBoxTipoCodiceCategorie22.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceCategorie22", this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        this.jComboBoxTipoCodiceBinari22.setSelectedItem(valoriSalvati.getOrDefault("TipoCodiceBinari22", this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : this.interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        this.jCheckBoxImportaPeriodicita22.setSelected((Boolean)valoriSalvati.getOrDefault("ImportaPeriodicita22", true));
        this.jCheckBoxSkipTreniInattivi22.setSelected((Boolean)valoriSalvati.getOrDefault("SkipTreniInattivi22", true));
        this.jCheckBoxForzaImportTreniSenzaCategoria22.setSelected((Boolean)valoriSalvati.getOrDefault("ForzaImportTreniSenzaCategoria22", true));
        this.jTextFieldMaxPassInt.setText((String)valoriSalvati.getOrDefault("MaxPassaggiInterpolati", "20"));
        // Restored only if it was saved. The combo is not editable, so an item missing from its
        // list is ignored and the current selection stays.
        if (valoriSalvati.containsKey("CategoriaPredefinita22")) this.jComboBoxCategoriaPredefinita22.setSelectedItem(valoriSalvati.get("CategoriaPredefinita22"));
        if (valoriSalvati.containsKey("PeriodicitaFamigliaPredefinita22")) this.jComboBoxPeriodicitaFamigliaPredefinita22.setSelectedItem(valoriSalvati.get("PeriodicitaFamigliaPredefinita22"));
        // Enabled states are not changed by these setSelected calls alone; the constructor's
        // explicit handler calls align them afterwards.
        this.jCheckBoxImportaFamiglie22.setSelected((Boolean)valoriSalvati.getOrDefault("ImportaFamiglie22", true));
        this.jCheckBoxForzaBeginEndFermate22.setSelected((Boolean)valoriSalvati.getOrDefault("ForzaBeginEndFermate22", true));
        this.jCheckBoxForzaBeginEndTransiti22.setSelected((Boolean)valoriSalvati.getOrDefault("ForzaBeginEndTransiti22", true));
        this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22.setSelected((Boolean)valoriSalvati.getOrDefault("ForzaImportFamiglieSenzaPeriodicita22", true));
    }

    /**
     * Saves the live widget state, including the selections of disabled widgets, under keys that
     * caricaDati reads back by the same names. close() calls it every time the window closes.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = this.trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.salva(this,valoriSalvati);
        valoriSalvati.put("autoTipoCodice22", this.jCheckBoxAutoTipoCodice22.isSelected());
        valoriSalvati.put("TipoCodiceOCP22",  this.jComboBoxTipoCodiceOCP22.getSelectedItem());
        valoriSalvati.put("TipoCodiceAbbrevation22",  this.jComboBoxTipoCodiceAbbrevation22.getSelectedItem());
        valoriSalvati.put("TipoCodiceCategorie22",  this.jComboBoxTipoCodiceCategorie22.getSelectedItem());
        valoriSalvati.put("TipoCodiceBinari22",  this.jComboBoxTipoCodiceBinari22.getSelectedItem());
        valoriSalvati.put("ImportaPeriodicita22", this.jCheckBoxImportaPeriodicita22.isSelected());
        valoriSalvati.put("SkipTreniInattivi22", this.jCheckBoxSkipTreniInattivi22.isSelected());
        valoriSalvati.put("ForzaImportTreniSenzaCategoria22", this.jCheckBoxForzaImportTreniSenzaCategoria22.isSelected());
        valoriSalvati.put("CategoriaPredefinita22", this.jComboBoxCategoriaPredefinita22.getSelectedItem());
        valoriSalvati.put("PeriodicitaFamigliaPredefinita22", this.jComboBoxPeriodicitaFamigliaPredefinita22.getSelectedItem());
        valoriSalvati.put("ImportaFamiglie22", this.jCheckBoxImportaFamiglie22.isSelected());
        valoriSalvati.put("ForzaBeginEndFermate22", this.jCheckBoxForzaBeginEndFermate22.isSelected());
        valoriSalvati.put("ForzaBeginEndTransiti22", this.jCheckBoxForzaBeginEndTransiti22.isSelected());
        valoriSalvati.put("ForzaImportFamiglieSenzaPeriodicita22", this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22.isSelected());
    }

    /**
     * Replaces every placeholder caption with text from the resource bundle; a missing key throws
     * MissingResourceException.
     */
    private void caricaTesti() {
        setTitle(this.testi.getString("RailMLImport24NOR.titolo"));
        this.jLabelNomeFile.setText(this.testi.getString("RailMLImport.nomeFile"));
        this.placeHolderTextFieldNomeFile.setPlaceholder(this.testi.getString("RailMLImport.nomeFile"));
        this.jButtonSfogliaFile.setText(this.testi.getString("RailMLImport.sfoglia"));
        this.jButtonOK.setText(this.testi.getString("Generic.OK"));
        this.jButtonAnnulla.setText(this.testi.getString("Generic.Annulla"));
        this.jCheckBoxUsaFileLog.setText(this.testi.getString("RailMLImport.usaFileLog"));
        this.placeHolderTextFieldFileLog.setPlaceholder(this.testi.getString("RailMLImport.fileLog"));
        this.jButtonFileLog.setText(this.testi.getString("RailMLImport.sfogliaFileLog"));
        this.jCheckBoxAutoTipoCodice22.setText(this.testi.getString("RailMLImport.selezioneAutomaticaTipoCodice22"));
        this.jCheckBoxForzaBeginEndFermate22.setText(this.testi.getString("RailMLImport.forzaInizioFineFermate22"));
        this.jCheckBoxForzaBeginEndTransiti22.setText(this.testi.getString("RailMLImport.forzaInizioFineTransiti22"));
        this.jCheckBoxForzaImportTreniSenzaCategoria22.setText(this.testi.getString("RailMLImport.forzaImportazioneTreniSenzaCategoria22"));
        this.jCheckBoxImportaFamiglie22.setText(this.testi.getString("RailMLImport.importaFamiglie22"));
        this.jCheckBoxImportaPeriodicita22.setText(this.testi.getString("RailMLImport.importaPeriodicita22"));
        this.jCheckBoxSkipTreniInattivi22.setText(this.testi.getString("RailMLImport.skipTreniInattivi22"));
        this.jLabelTipoCodiceAbbrevation22.setText(this.testi.getString("RailMLImport.tipoCodiceAbbrevation22"));
        this.jLabelTipoCodiceCategorie22.setText(this.testi.getString("RailMLImport.tipoCodiceCategorie22"));
        this.jLabelTipoCodiceOCP22.setText(this.testi.getString("RailMLImport.tipoCodiceOCP22"));
        this.jLabelTipoCodiceBinari22.setText(this.testi.getString("RailMLImport.tipoCodiceBinari22"));
        this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22.setText(this.testi.getString("RailMLImport.forzaImportazioneFamigliaSenzaPeriodicita22"));
        this.jLabelMaxPassInterpolati.setText(this.testi.getString("RailMLImport.maxPassaggiInterpolati"));
        this.jLabelCollezioni.setText(this.testi.getString("RailMLImport.collezioni"));
    }

    /**
     * Builds mapDescrizioneCategorie and fills the four code-type combos with type descriptions.
     */
    private void riempiComboBoxTipiCodice() {
        this.jComboBoxTipoCodiceOCP22.removeAllItems();
        this.jComboBoxTipoCodiceAbbrevation22.removeAllItems();
        this.jComboBoxTipoCodiceCategorie22.removeAllItems();
        this.jComboBoxTipoCodiceBinari22.removeAllItems();
        // Types are listed in getTipiCodice() order, so a combo's selected index is also the index
        // into that list used by the index-based getters below.
        for (IDatiTipoCodice dtc : this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            // The type's map entry is created before its description is added to the combos.
            // Adding the first item selects it and fires the categories combo handler, which reads
            // this map.
            this.mapDescrizioneCategorie.put(dtc, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
            for (IDatiCategoriaTreno dct : this.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                String desc = dct.getDescrizione(dtc);
                // Categories with no description in this type are skipped, so they cannot be
                // chosen as the default under it.
                if (desc != null) this.mapDescrizioneCategorie.get(dtc).put(desc, dct.getID());
            }
            this.jComboBoxTipoCodiceOCP22.addItem(dtc.getDescrizione());
            this.jComboBoxTipoCodiceAbbrevation22.addItem(dtc.getDescrizione());
            this.jComboBoxTipoCodiceCategorie22.addItem(dtc.getDescrizione());
            this.jComboBoxTipoCodiceBinari22.addItem(dtc.getDescrizione());
        }
    }

    /**
     * Rebuilds the default category combo for a newly chosen categories type and tries to keep the
     * same category. Example: under the old type the combo shows a description mapped to ID 7, and
     * after the switch category 7's description in the new type is selected. If category 7 has no
     * description there, or nothing was selected, the first description in case-insensitive order
     * stays selected, because adding the first item selects it.
     */
    private void aggiornaCategoriaDefault22(IDatiTipoCodice ultimoTipoCodiceCategoria, IDatiTipoCodice tipoCodiceCategoria) {
        if (this.jComboBoxTipoCodiceCategorie22.getSelectedItem() != null) {
            Integer idSelezioneCategoria = null;
            // Without a previous type, as on the first fill, nothing is carried over.
            if (ultimoTipoCodiceCategoria != null && this.jComboBoxCategoriaPredefinita22.getSelectedItem() != null) {
                idSelezioneCategoria = this.mapDescrizioneCategorie.get(ultimoTipoCodiceCategoria).get((String)this.jComboBoxCategoriaPredefinita22.getSelectedItem());
            }
            // Clearing and refilling this combo triggers no handler, since no listener is attached
            // to it.
            this.jComboBoxCategoriaPredefinita22.removeAllItems();
            for (String descr : this.mapDescrizioneCategorie.get(tipoCodiceCategoria).keySet()) {
                this.jComboBoxCategoriaPredefinita22.addItem(descr);
            }
            if (idSelezioneCategoria != null) {
                IDatiCategoriaTreno dct = this.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idSelezioneCategoria);
                String desc = dct.getDescrizione(tipoCodiceCategoria);
                if (desc != null) this.jComboBoxCategoriaPredefinita22.setSelectedItem(desc);
            }
        }
    }

    /**
     * Turns the widget state into import settings. It returns null whenever the user has to be
     * told something or cancels: a failed scan, no timetable period chosen, detected types
     * rejected, or a required default missing. It also scans the file, so it must run before the
     * reader, and it is called on the import thread.
     */
    private InformazioniImportazione24NOR generaInformazioniImportazione24NOR() {
        InformazioniImportazione24NOR ii = new InformazioniImportazione24NOR();
        ii.forzaBeginEndFermate = this.jCheckBoxForzaBeginEndFermate22.isSelected();
        ii.forzaBeginEndTransiti = this.jCheckBoxForzaBeginEndTransiti22.isSelected();
        // The same trimmed path that importa validated.
        ii.file = new File(this.placeHolderTextFieldNomeFile.getText().trim());
        ii.importaFamiglia = this.jCheckBoxImportaFamiglie22.isSelected();
        ii.importaPeriodicita = this.jCheckBoxImportaPeriodicita22.isSelected();
        ii.skipTreniInattivi = this.jCheckBoxSkipTreniInattivi22.isSelected();
        // These three reader options are fixed for this import and have no widget.
        ii.nomeArcoDaSection = false;
        ii.numeroTrenoDaID = false;
        ii.usaNumeroTrenoAggiuntivo = false;
        ii.rmi = this;
        ii.trenoBase = this.trenoBase;
        ii.isAnnullato=false;
        // The collection picked in the collection combo.
        ii.datiCollezione = collezioneComboBoxModel.getSelectedObject();
        // individua il periodo di validita!
        this.setMessaggio(this.testi.getString("RailMLImport.scansione"));
        // The scan result supplies the timetable periods and, for each code-type role, a detected
        // type with a match score that the confirmation below shows.
        RailMLImport.InformazioniScan22 is = RailMLScanner22.scan(this.interfacciaOrario,ii.file,ii.importaPeriodicita);
        // A null scan result means the scan failed; a warning is shown and no settings are
        // returned.
        if (is == null) {
            TrenoOptionPane.showMessageDialog(this, this.testi.getString("RailMLImport.scanNonRiuscito"), this.testi.getString("RailMLImport.scanNonRiuscitoTitolo"),2);
            return null;
        }
        // The user chooses a period only when there are two or more; with one, timetablePeriodRef
        // is left unset here.
        if (is.timetablePeriods.size()>1) {// seleziona il timetable period!
            SelezioneTimetablePeriodDialog22 stpd = new SelezioneTimetablePeriodDialog22(this,true,is.timetablePeriods.values(),this.testi,this.trenoBase);
            stpd.setVisible(true);
            // Closing the period dialog without a choice abandons the import.
            if (stpd.timetablePeriod == null) return null;
            ii.timetablePeriodRef=stpd.timetablePeriod;
        }
        // Roles the scan could not detect fall back to the first code type in the list.
        if (this.jCheckBoxAutoTipoCodice22.isSelected()) {
            if (is.tipoCodiceCode22 == null) is.tipoCodiceCode22 = this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            if (is.tipoCodiceCategorie22 == null) is.tipoCodiceCategorie22 = this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            if (is.tipoCodiceOCP22 == null) is.tipoCodiceOCP22 = this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            if (is.tipoCodiceBinari22 == null) is.tipoCodiceBinari22 = this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(0);
            // The confirmation is asked only when all four roles have a type.
            if (is.tipoCodiceOCP22 != null && is.tipoCodiceCode22 != null && is.tipoCodiceCategorie22 != null && is.tipoCodiceBinari22 != null) {
                String descrOCP = is.tipoCodiceOCP22.getDescrizione();
                String descrAbbrevations = is.tipoCodiceCode22.getDescrizione();
                String descrCategorie = is.tipoCodiceCategorie22.getDescrizione();
                String descrBinari = is.tipoCodiceBinari22.getDescrizione();
                // Message arguments: the descriptions of the OCP, Code, Categorie and Binari
                // types, then their four scores with one decimal each.
                int res= TrenoOptionPane.showConfirmDialog(this, 
                        MessageFormat.format(
                                this.testi.getString("RailMLImport.tipiCodiceRiconosciuti22"), 
                                descrOCP, descrAbbrevations, descrCategorie, descrBinari,
                                floatFormatter.format(is.numeroMatchOCP22),
                                floatFormatter.format(is.numeroMatchCode22),
                                floatFormatter.format(is.numeroMatchCategorie22),
                                floatFormatter.format(is.numeroMatchBinari22)),
                        this.testi.getString("RailMLImport.tipiCodiceRiconosciutiTitolo22"), 
                        7,
                        5);
                // Any answer other than 11 abandons the import.
                if (res!=11) return null;
            }
        }
        else is=null;
        // A null scan result makes these four getters read the manual combo selections. In
        // automatic mode they return the scanned or fallback types.
        ii.tipoCodiceCode = getTipoCodiceAbbrevation22(is);
        ii.tipoCodiceCategoria =  getTipoCodiceCategoria22(is);
        ii.tipoCodiceOCP = getTipoCodiceOCP22(is);
        ii.tipoCodiceBinari = getTipoCodiceBinari22(is);
        ii.forzaImportazioneTreniSenzaCategoria = this.jCheckBoxForzaImportTreniSenzaCategoria22.isSelected();
        if (ii.forzaImportazioneTreniSenzaCategoria) {
            // The default category is looked up under the type selected in the categories combo,
            // even in automatic mode, where the scanned type is used for the import itself.
            IDatiTipoCodice tipoCodiceCategoria = this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String)this.jComboBoxTipoCodiceCategorie22.getSelectedItem());
            if (this.jComboBoxCategoriaPredefinita22.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this, this.testi.getString("RailMLImport.categoriaNulla"), this.testi.getString("RailMLImport.categoriaNullaTitolo"),2);
                return null;
            }
            // Null when the selected description is not in that type's map.
            ii.idCategoriaPredefinita = this.mapDescrizioneCategorie.get(tipoCodiceCategoria).getOrDefault(this.jComboBoxCategoriaPredefinita22.getSelectedItem(), null);
        }
        // The same conjunction that enables the periodicity combo in the window.
        ii.forzaImportazioneFamiglieSenzaPeriodicita =
                this.jCheckBoxForzaImportFamiglieSenzaPeriodicita22.isSelected() && 
                this.jCheckBoxImportaFamiglie22.isSelected();
        if (ii.forzaImportazioneFamiglieSenzaPeriodicita) {
            if (this.jComboBoxPeriodicitaFamigliaPredefinita22.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this, this.testi.getString("RailMLImport.periodicitaFamigliaNulla"), this.testi.getString("RailMLImport.periodicitaFamigliaNullaTitolo"),2);
                return null;
            }
            // Maps the service name back to its ID through the map that filled the combo.
            ii.idServizioFamigliaPredefinita = this.interfacciaOrario.getPeriodicita().getNomiCompletiServizi().get((String)this.jComboBoxPeriodicitaFamigliaPredefinita22.getSelectedItem());
        }
        return ii;
    }

    /**
     * Each of the four getters returns the scanned type when a scan result is given. Otherwise it
     * returns the type at the combo's selected index, which relies on the combos listing types in
     * getTipiCodice() order.
     */
    private IDatiTipoCodice getTipoCodiceAbbrevation22(RailMLImport.InformazioniScan22 is) {
        if (is!=null) {
            return is.tipoCodiceCode22;
        }
        else {
            return this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(this.jComboBoxTipoCodiceAbbrevation22.getSelectedIndex());
        }
    }

    private IDatiTipoCodice getTipoCodiceCategoria22(RailMLImport.InformazioniScan22 is) {
        if (is!=null) {
            return is.tipoCodiceCategorie22;
        }
        else {
            return this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(this.jComboBoxTipoCodiceCategorie22.getSelectedIndex());
        }
    }

    private IDatiTipoCodice getTipoCodiceOCP22(RailMLImport.InformazioniScan22 is) {
        if (is!=null) {
            return is.tipoCodiceOCP22;
        }
        else {
            return this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(this.jComboBoxTipoCodiceOCP22.getSelectedIndex());
        }
    }

    private IDatiTipoCodice getTipoCodiceBinari22(RailMLImport.InformazioniScan22 is) {
        if (is!=null) {
            return is.tipoCodiceBinari22;
        }
        else {
            return this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().get(this.jComboBoxTipoCodiceBinari22.getSelectedIndex());
        }
    }

    /**
     * Parses the max-pass field before anything else. Integer.parseInt does not trim, so " 20" is
     * rejected just like "abc", while any plain integer is accepted.
     */
    private boolean importaRailML24NOR() {
        int maxPassInterpolati;
        try {
            maxPassInterpolati = Integer.parseInt(this.jTextFieldMaxPassInt.getText());
        }
        catch (NumberFormatException nfe) {
            TrenoOptionPane.showMessageDialog(this, this.testi.getString("RailMLImport.numeroPassaggiInterpolatiNonValido"), this.testi.getString("RailMLImport.errore"), 2);
            return false;
        }
        // The settings are stored in the field before the reader runs, so that annullaTask can
        // flag them and importa can report their counts.
        this.ii24NOR = this.generaInformazioniImportazione24NOR();
        if (this.ii24NOR == null) {
            return false;
        }
        this.setMessaggio(this.testi.getString("RailMLImport.importazione"));
        // Passes this window along with the settings and the max-pass value; the reader's boolean
        // result is returned to importa.
        return RailMLReader22.importa(this.interfacciaOrario, this.ii24NOR, maxPassInterpolati, this);
    }

    /**
     * Besides the inherited cancellation, it sets isAnnullato on the running import's settings,
     * and importa then reports that import as cancelled. With no import running, only the
     * inherited part acts.
     */
    @Override
	public void annullaTask(){
        super.annullaTask();
        if (this.ii24NOR!=null) this.ii24NOR.isAnnullato=true;
    }

    /**
     * Settings and results for one import, shared with the reader: those of a RailML 2.x import,
     * read by RailMLReader22. The train number is the train's own (never a train part's) and the
     * arcs take their maximum speed. isAnnullato is set from the UI thread while the worker thread
     * reads it.
     */
    protected class InformazioniImportazione24NOR extends RailMLImport.InformazioniImportazione22 {

        /**
         * Sets the inherited flag. The other fields keep their InformazioniImportazione22 defaults
         * until generaInformazioniImportazione24NOR fills them.
         */
        InformazioniImportazione24NOR() {
            importaVelocitaMassimaArco = true;
        }
    }

    /**
     * Worker that runs importa off the event thread. Each OK click that is accepted creates one
     * instance, which ends when importa returns.
     */
    private class ThreadImportazione extends Thread {

        /**
         * The window whose import this thread runs.
         */
        RailMLImport24NOR rmi;

        private ThreadImportazione(RailMLImport24NOR rmi) {
            this.rmi = rmi;
        }

        @Override
        public void run() {
            // The whole import runs on this thread, its dialogs included.
            rmi.importa();
        }
    }


    // Variables declaration - do not modify
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private ButtonGroup buttonGroup3;
    private ButtonGroup buttonGroup4;
    private ButtonGroup buttonGroup5;
    private ButtonGroup buttonGroup6;
    private JButton jButtonAnnulla;
    private JButton jButtonFileLog;
    private JButton jButtonOK;
    private JButton jButtonSfogliaFile;
    private JCheckBox jCheckBoxAutoTipoCodice22;
    private JCheckBox jCheckBoxForzaBeginEndFermate22;
    private JCheckBox jCheckBoxForzaBeginEndTransiti22;
    private JCheckBox jCheckBoxForzaImportFamiglieSenzaPeriodicita22;
    private JCheckBox jCheckBoxForzaImportTreniSenzaCategoria22;
    private JCheckBox jCheckBoxImportaFamiglie22;
    private JCheckBox jCheckBoxImportaPeriodicita22;
    private JCheckBox jCheckBoxSkipTreniInattivi22;
    private JCheckBox jCheckBoxUsaFileLog;
    private JComboBox<String> jComboBoxCategoriaPredefinita22;
    /**
     * Raw type because it holds a CollezioneComboBoxModel. The selection is read from that model,
     * not from the combo.
     */
    private JComboBox jComboBoxCollezione;
    private JComboBox<String> jComboBoxPeriodicitaFamigliaPredefinita22;
    private JComboBox<String> jComboBoxTipoCodiceAbbrevation22;
    private JComboBox<String> jComboBoxTipoCodiceBinari22;
    private JComboBox<String> jComboBoxTipoCodiceCategorie22;
    private JComboBox<String> jComboBoxTipoCodiceOCP22;
    private JLabel jLabelCollezioni;
    private JLabel jLabelMaxPassInterpolati;
    private JLabel jLabelNomeFile;
    private JLabel jLabelTipoCodiceAbbrevation22;
    private JLabel jLabelTipoCodiceBinari22;
    private JLabel jLabelTipoCodiceCategorie22;
    private JLabel jLabelTipoCodiceOCP22;
    private JPanel jPanel3;
    private JTextField jTextFieldMaxPassInt;
    private PlaceHolderTextField placeHolderTextFieldFileLog;
    private PlaceHolderTextField placeHolderTextFieldNomeFile;
    // End of variables declaration
}
