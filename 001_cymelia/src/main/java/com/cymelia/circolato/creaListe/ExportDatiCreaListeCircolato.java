/*
 * Shows a window where the user picks what to export: actual data over a date range and set of
 * weekdays, simulated data from chosen files over a simulation-number range, or both. The user
 * also picks a code type and, optionally, a simulation area. The export button checks these inputs
 * and asks for a CSV target. It then hands every choice to ExportDatiCreaListeCircolatoThread and
 * starts it with execute(). The thread reports back through updateProgress,
 * updateProgressWithErrorCode and exportCompleted, which drive the loading bar and end the window.
 * The settings are read from the trenoBase saved-values map by caricaDati at construction and
 * written back by salvaDati inside close, which also releases the timetable interface and closes
 * the parent window.
 */
package com.cymelia.circolato.creaListe;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/** Finestra per esportare i dati di circolato di varie simulazioni. */
public class ExportDatiCreaListeCircolato extends TrenoFrame implements
    AcceleratedWindow, TimetableRefreshable {

    /** Modello della combo box dei <code>TipoCodice</code>'s. */
    private final TipoCodiceComboBoxModel tipoCodiceModel;
    /** La classe <code>ExportDatiCreaListe</code> che ha aperto la finestra. */
    private final ExportDatiCreaListe parent;
    /**
     * Gives the scenario start and end dates, the database connection and the saved-values map
     * used by caricaDati and salvaDati.
     */
    private final TrenoBase trenoBase;
    /** <code>InterfacciaOrario</code> per accedere al database. */
    private final InterfacciaOrario interfacciaOrario;
    /** Testi della finestra. */
    private ResourceBundle testi;
    /** La lista dei file indicati. */
    private final List<File> selectedFiles;
    /** La cartella predefinita per l'apertura dei file indicati. */
    private File defaultSimDataDirectory = null;
    /** La cartella predefinita per il salvataggio del file da esportare. */
    private File defaultSaveDirectory = null;
    /** Il numero massimo della barra di caricamento. */
    private Integer progressoMassimo = null;
    /** Indica se si sta esportando il dataset attuale. */
    private boolean isExportingActual = false;
    /** Il numero del file in esportazione. */
    private Integer nFileInEsportazione = null;
    /** Indica se si sta esportando. */
    private boolean isExporting = false;
    /** Il modello della combo box delle AreeSimulazione. */
    private AreaSimulazioneComboBoxModel areaSimulazioneModel;

    /**
     * First and last day for actual data; the constructor limits both to the scenario's start and
     * end dates through a CustomVetoPolicy, and they are enabled only while jCheckBoxActualData is
     * ticked.
     */
    private DatePicker datePickerPrimoGiorno;
    private DatePicker datePickerUltimoGiorno;
    private JButton jButtonExport;
    private JButton jButtonSelectFiles;
    private JCheckBox jCheckBoxActualData;
    /**
     * The seven weekday boxes are read by getSelectedDaysOfWeek in Sunday-first order, not in the
     * alphabetical order they are declared in here.
     */
    private JCheckBox jCheckBoxFriday;
    private JCheckBox jCheckBoxMonday;
    private JCheckBox jCheckBoxSaturday;
    private JCheckBox jCheckBoxSimArea;
    private JCheckBox jCheckBoxSimulatedData;
    private JCheckBox jCheckBoxSunday;
    private JCheckBox jCheckBoxThursday;
    private JCheckBox jCheckBoxTuesday;
    private JCheckBox jCheckBoxWednesday;
    private JComboBox jComboBoxSimArea;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JLabel jLabelActualFrom;
    private JLabel jLabelActualTo;
    private JLabel jLabelSelectedFiles;
    private JLabel jLabelSimFrom;
    private JLabel jLabelSimTo;
    private JLabel jLabelTipoCodice;
    private JPanel jPanel1;
    private JPanel jPanelActualData;
    private JPanel jPanelActualDataParameters;
    private JPanel jPanelSimDataParameters;
    private JPanel jPanelSimulatedData;
    private JPanel jPanelWeekdays;
    /**
     * Range of simulation numbers to export; both spinner models start at 0 with minimum 0, no
     * maximum and step 1, and the export button refuses a From greater than To.
     */
    private JSpinner jSpinnerSimFrom;
    private JSpinner jSpinnerSimTo;

    /**
     * Costruttore della classe.
     *
     * @param parent la classe <code>ExportDatiCreaListe</code> che ha aperto
     *               la finestra.
     * @param trenoBase il <code>TrenoBase</code>.
     * @param tipoCodice il preferito per la combo box <code>jComboBoxTipoCodice</code>.
     */
    public ExportDatiCreaListeCircolato(ExportDatiCreaListe parent, TrenoBase trenoBase, IDatiTipoCodice tipoCodice) {
        this.parent = parent;
        // Gets the timetable interface bound to this window; close hands it back with
        // releaseInterfacciaOrario(this), so the window has to end through close.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        this.trenoBase = trenoBase;
        selectedFiles = new ArrayList<>();

        try {
            // The text bundle for the current language must exist and its VersioneProgramma entry
            // must equal the running program's version; if either check fails, the whole program
            // ends with System.exit(0) before any component is built.
            testi = ResourceBundle.getBundle("com.cymelia.circolato.creaListe.testi", TrenoMain.lingua);
            if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        }
        catch (MissingResourceException e) {
            System.exit(0);
        }

        // Preparo le combo box
        tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        // The constructor argument only sets a first choice; caricaDati later replaces it if an
        // IDTipoCodice was saved.
        tipoCodiceModel.setSelectedItem(tipoCodice);

        // scarico le aree di simulazione
        final DBConnector dbConn = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
        List<AreaSimulazione> asList = new ArrayList<>(dbConn.mapAreeSimulazione().values());
        Collections.sort(asList);

        areaSimulazioneModel = AreaSimulazioneComboBoxModel.creaNuovo(asList);

        // Creates every component, so all the setText calls below must come after it; the short
        // texts set inside initComponents are only placeholders that these calls overwrite.
        initComponents();

        // Setto i testi
        this.setTitle(testi.getString("ExportDatiCreaListeCircolato.titolo"));
        jCheckBoxActualData.setText(testi.getString("ExportDatiCreaListeCircolato.exportActualData"));
        jLabelActualFrom.setText(testi.getString("ExportDatiCreaListeCircolato.actualFrom"));
        jLabelActualTo.setText(testi.getString("ExportDatiCreaListeCircolato.actualTo"));
        jCheckBoxSimulatedData.setText(testi.getString("ExportDatiCreaListeCircolato.exportSimData"));
        jLabelSimFrom.setText(testi.getString("ExportDatiCreaListeCircolato.simFrom"));
        jLabelSimTo.setText(testi.getString("ExportDatiCreaListeCircolato.simTo"));
        jButtonSelectFiles.setText(testi.getString("ExportDatiCreaListeCircolato.selectFiles"));
        // The placeholder in the selected-files text is filled with "0" because no file has been
        // chosen yet; jButtonSelectFilesActionPerformed later fills it with the real count.
        jLabelSelectedFiles.setText(MessageFormat.format(testi.getString("ExportDatiCreaListeCircolato.selectedFiles"), "0"));
        jButtonExport.setText(testi.getString("ExportDatiCreaListeCircolato.export"));
        jCheckBoxSimArea.setText(testi.getString("ExportDatiCreaListeCircolato.areaSimulazione"));

        jCheckBoxMonday.setText(testi.getString("ExportDatiCreaListeCircolato.monday"));
        jCheckBoxTuesday.setText(testi.getString("ExportDatiCreaListeCircolato.tuesday"));
        jCheckBoxWednesday.setText(testi.getString("ExportDatiCreaListeCircolato.wednesday"));
        jCheckBoxThursday.setText(testi.getString("ExportDatiCreaListeCircolato.thursday"));
        jCheckBoxFriday.setText(testi.getString("ExportDatiCreaListeCircolato.friday"));
        jCheckBoxSaturday.setText(testi.getString("ExportDatiCreaListeCircolato.saturday"));
        jCheckBoxSunday.setText(testi.getString("ExportDatiCreaListeCircolato.sunday"));

        // Both pickers show day/month/year, hide the none button and veto any date outside the
        // scenario's start–end range, so setDate with such a date throws PropertyVetoException,
        // which caricaDati relies on.
        datePickerPrimoGiorno.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerPrimoGiorno.setShowNoneButton(false);
        datePickerPrimoGiorno.setVetoPolicy(new CustomVetoPolicy(trenoBase.datiScenario.dataInizio,
            trenoBase.datiScenario.dataFine));
        datePickerUltimoGiorno.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerUltimoGiorno.setShowNoneButton(false);
        datePickerUltimoGiorno.setVetoPolicy(new CustomVetoPolicy(trenoBase.datiScenario.dataInizio,
            trenoBase.datiScenario.dataFine));

        // With no simulation area in the scenario the simulated-data checkbox is disabled, so the
        // user cannot tick it.
        if(asList.isEmpty()) {
            jCheckBoxSimulatedData.setEnabled(false);
        }
        // Brings the enabled state of both parameter groups in line with their checkboxes;
        // caricaDati repeats this after restoring the saved selections.
        updateActualDataParametersEnabled();
        updateSimDataParametersEnabled();

        // carico i salvataggi
        caricaDati();

        // Centres the window on the parent window and then sizes it with smartPack.
        this.setLocationRelativeTo(parent);
        this.smartPack();
    }

    /**
     * Inizializza i componenti della finestra.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanelActualData = new JPanel();
        jCheckBoxActualData = new JCheckBox();
        jPanelActualDataParameters = new JPanel();
        jLabelActualFrom = new JLabel();
        datePickerUltimoGiorno = new DatePicker();
        jLabelActualTo = new JLabel();
        datePickerPrimoGiorno = new DatePicker();
        jPanelWeekdays = new JPanel();
        jCheckBoxMonday = new JCheckBox();
        jCheckBoxTuesday = new JCheckBox();
        jCheckBoxWednesday = new JCheckBox();
        jCheckBoxThursday = new JCheckBox();
        jCheckBoxFriday = new JCheckBox();
        jCheckBoxSaturday = new JCheckBox();
        jCheckBoxSunday = new JCheckBox();
        jPanelSimulatedData = new JPanel();
        jCheckBoxSimulatedData = new JCheckBox();
        jPanelSimDataParameters = new JPanel();
        jButtonSelectFiles = new JButton();
        jLabelSimFrom = new JLabel();
        jLabelSimTo = new JLabel();
        jSpinnerSimTo = new JSpinner();
        jLabelSelectedFiles = new JLabel();
        jSpinnerSimFrom = new JSpinner();
        jButtonExport = new JButton();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelTipoCodice = new JLabel();
        jCheckBoxSimArea = new JCheckBox();
        jComboBoxSimArea = new JComboBox();

        // Closing by the window border disposes the window, but the listener first routes through
        // close, so settings are saved and the parent is closed as well.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The actual-data and simulated-data panels sit side by side in one row of two columns,
        // with 5-pixel gaps.
        jPanel1.setLayout(new GridLayout(1, 2, 5, 5));

        // Placeholder text; the constructor replaces it with the localized label.
        jCheckBoxActualData.setText("real");
        jCheckBoxActualData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxActualDataActionPerformed(evt);
            }
        });

        jLabelActualFrom.setText("fr");

        jLabelActualTo.setText("t");

        // The From/To labels share a right-aligned column next to a column holding the two date
        // pickers, which stretch horizontally.
        GroupLayout jPanelActualDataParametersLayout = new GroupLayout(jPanelActualDataParameters);
        jPanelActualDataParameters.setLayout(jPanelActualDataParametersLayout);
        jPanelActualDataParametersLayout.setHorizontalGroup(
            jPanelActualDataParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelActualDataParametersLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelActualDataParametersLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabelActualFrom)
                    .addComponent(jLabelActualTo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelActualDataParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(datePickerPrimoGiorno, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(datePickerUltimoGiorno, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        jPanelActualDataParametersLayout.setVerticalGroup(
            jPanelActualDataParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelActualDataParametersLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelActualDataParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabelActualFrom, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(datePickerPrimoGiorno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelActualDataParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(datePickerUltimoGiorno, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelActualTo, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );

        // Two rows with four cells each for seven boxes: Monday to Thursday fill the first row,
        // and Friday to Sunday the second, leaving one cell empty.
        jPanelWeekdays.setLayout(new GridLayout(2, 4));

        // Every weekday starts ticked, matching the default of true that caricaDati uses when
        // nothing was saved.
        jCheckBoxMonday.setSelected(true);
        jCheckBoxMonday.setText("mo");
        jPanelWeekdays.add(jCheckBoxMonday);

        jCheckBoxTuesday.setSelected(true);
        jCheckBoxTuesday.setText("tu");
        jPanelWeekdays.add(jCheckBoxTuesday);

        jCheckBoxWednesday.setSelected(true);
        jCheckBoxWednesday.setText("we");
        jPanelWeekdays.add(jCheckBoxWednesday);

        jCheckBoxThursday.setSelected(true);
        jCheckBoxThursday.setText("th");
        jPanelWeekdays.add(jCheckBoxThursday);

        jCheckBoxFriday.setSelected(true);
        jCheckBoxFriday.setText("fr");
        jPanelWeekdays.add(jCheckBoxFriday);

        jCheckBoxSaturday.setSelected(true);
        jCheckBoxSaturday.setText("sa");
        jPanelWeekdays.add(jCheckBoxSaturday);

        jCheckBoxSunday.setSelected(true);
        jCheckBoxSunday.setText("su");
        jPanelWeekdays.add(jCheckBoxSunday);

        GroupLayout jPanelActualDataLayout = new GroupLayout(jPanelActualData);
        jPanelActualData.setLayout(jPanelActualDataLayout);
        jPanelActualDataLayout.setHorizontalGroup(
            jPanelActualDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelActualDataLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelActualDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelActualDataParameters, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelActualDataLayout.createSequentialGroup()
                        .addComponent(jCheckBoxActualData)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jPanelWeekdays, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelActualDataLayout.setVerticalGroup(
            jPanelActualDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelActualDataLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxActualData)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanelActualDataParameters, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelWeekdays, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        jPanel1.add(jPanelActualData);

        jCheckBoxSimulatedData.setText("sim");
        jCheckBoxSimulatedData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxSimulatedDataActionPerformed(evt);
            }
        });

        jButtonSelectFiles.setText("sel");
        jButtonSelectFiles.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectFilesActionPerformed(evt);
            }
        });

        jLabelSimFrom.setText("fr");

        jLabelSimTo.setText("t");

        // Minimum 0 and a null maximum let the spinner go down to 0 and up without limit, in steps
        // of 1.
        jSpinnerSimTo.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));

        jLabelSelectedFiles.setText("s files");

        jSpinnerSimFrom.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));

        // The file button and the selected-count label form the first row; From and To with their
        // spinners, each 60 pixels wide, form the second.
        GroupLayout jPanelSimDataParametersLayout = new GroupLayout(jPanelSimDataParameters);
        jPanelSimDataParameters.setLayout(jPanelSimDataParametersLayout);
        jPanelSimDataParametersLayout.setHorizontalGroup(
            jPanelSimDataParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSimDataParametersLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelSimDataParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelSimDataParametersLayout.createSequentialGroup()
                        .addComponent(jButtonSelectFiles)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabelSelectedFiles)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanelSimDataParametersLayout.createSequentialGroup()
                        .addComponent(jLabelSimFrom)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSpinnerSimFrom, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 10, Short.MAX_VALUE)
                        .addComponent(jLabelSimTo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSpinnerSimTo, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
                .addGap(0, 0, 0))
        );
        jPanelSimDataParametersLayout.setVerticalGroup(
            jPanelSimDataParametersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSimDataParametersLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelSimDataParametersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSelectFiles)
                    .addComponent(jLabelSelectedFiles))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelSimDataParametersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jSpinnerSimFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSimFrom)
                    .addComponent(jSpinnerSimTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSimTo))
                .addGap(0, 0, 0))
        );

        GroupLayout jPanelSimulatedDataLayout = new GroupLayout(jPanelSimulatedData);
        jPanelSimulatedData.setLayout(jPanelSimulatedDataLayout);
        jPanelSimulatedDataLayout.setHorizontalGroup(
            jPanelSimulatedDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSimulatedDataLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelSimulatedDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelSimulatedDataLayout.createSequentialGroup()
                        .addComponent(jCheckBoxSimulatedData)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jPanelSimDataParameters, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelSimulatedDataLayout.setVerticalGroup(
            jPanelSimulatedDataLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSimulatedDataLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxSimulatedData)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanelSimDataParameters, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.add(jPanelSimulatedData);

        // Placeholder text; the constructor sets the localized export label.
        jButtonExport.setText("jButton1");
        jButtonExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        // The combo box uses the model built in the constructor, so its first selection is the
        // code type passed in.
        jComboBoxTipoCodice.setModel(tipoCodiceModel);

        jLabelTipoCodice.setText("t name");

        jCheckBoxSimArea.setText("s area");
        jCheckBoxSimArea.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxSimAreaActionPerformed(evt);
            }
        });

        // The area combo box stays disabled until jCheckBoxSimArea is ticked, either by the user
        // or by caricaDati.
        jComboBoxSimArea.setModel(areaSimulazioneModel);
        jComboBoxSimArea.setEnabled(false);

        // Top to bottom, the main layout shows the code-type row, the two data panels, the
        // simulation-area row and the export button centred by flexible gaps.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonExport)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBoxSimArea)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxSimArea, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxSimArea)
                    .addComponent(jComboBoxSimArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonExport)
                .addContainerGap())
        );

        pack();
    }

    /** Chiude la finestra. */
    private void formWindowClosing(WindowEvent evt) {
        // Every border close goes through close, so the settings are saved and the parent window
        // closes too.
        close();
    }

    /** Aggiorna lo stato abilitato dei parametri dei dati attuali. */
    private void jCheckBoxActualDataActionPerformed(ActionEvent evt) {
        // Runs on each click of the actual-data checkbox, enabling or disabling the two date
        // pickers.
        updateActualDataParametersEnabled();
    }

    /** Aggiorna lo stato abilitato dei parametri di simulazione. */
    private void jCheckBoxSimulatedDataActionPerformed(ActionEvent evt) {
        // Runs on each click of the simulated-data checkbox, enabling or disabling the file button
        // and both spinners.
        updateSimDataParametersEnabled();
    }

    /** Esporta i dati nel file scelto. */
    private void jButtonExportActionPerformed(ActionEvent evt) {

        // Controllo che sia stato scelto almeno un tipo di dati
        if(!jCheckBoxActualData.isSelected() && !jCheckBoxSimulatedData.isSelected()) {
            // When neither source is ticked, only a warning is shown and no file dialog opens.
            TrenoOptionPane.showMessageDialog(this,
                testi.getString("ExportDatiCreaListeCircolato.noDataSelected"),
                testi.getString("ExportDatiCreaListeCircolato.error"),
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Controllo che i file delle simulazioni siano stati anche indicati
        // ed anche che l'intervallo scelto sia valido
        Integer simDataFrom = null, simDataTo = null;
        if(jCheckBoxSimulatedData.isSelected()) {
            // Simulated data needs at least one file chosen through
            // jButtonSelectFilesActionPerformed; the list is empty until that dialog is approved.
            if(selectedFiles.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ExportDatiCreaListeCircolato.noFileSelected"),
                    testi.getString("ExportDatiCreaListeCircolato.error"),
                    JOptionPane.WARNING_MESSAGE);
                return;
            }

            // The spinner models hold Integer values; equal bounds are allowed, so 3 to 3 passes
            // while 5 to 2 is rejected.
            simDataFrom = (Integer) jSpinnerSimFrom.getValue();
            simDataTo = (Integer) jSpinnerSimTo.getValue();
            if(simDataFrom > simDataTo) {
                TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ExportDatiCreaListeCircolato.invalidSimulationsFromTo"),
                    testi.getString("ExportDatiCreaListeCircolato.error"),
                    JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // controllo input dei dati attuali
        if(jCheckBoxActualData.isSelected() && datePickerPrimoGiorno.getDate().after(datePickerUltimoGiorno.getDate())) {
            TrenoOptionPane.showMessageDialog(this,
                testi.getString("ExportDatiCreaListeCircolato.invalidDaysSelection"),
                testi.getString("ExportDatiCreaListeCircolato.error"),
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // scegliere il file in cui salvare
        JFileChooser jfc = new JFileChooser();
        if (defaultSaveDirectory != null)
        {
            // Opens in the folder of the last approved save, which caricaDati restores only if it
            // still exists.
            jfc.setCurrentDirectory(defaultSaveDirectory);
        }
        jfc.setMultiSelectionEnabled(false);
        // inserisco solo il filtro per l'estensione CSV
        jfc.setFileFilter(new SimpleFilter(".csv"));

        if(jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // Remembers the folder for the next export; salvaDati stores it as an absolute path.
            defaultSaveDirectory = jfc.getCurrentDirectory();
            String saveFilePath = jfc.getSelectedFile().getAbsolutePath();
            // Adds the extension when it is missing: a typed name "report" becomes "report.csv",
            // while "report.csv" stays unchanged.
            if(!saveFilePath.endsWith(".csv")) saveFilePath += ".csv";

            // chiamare il thread per l'esportazione
            ExportDatiCreaListeCircolatoThread thread;
            // The thread gets the parent's train assignment, both source flags, both dates, the
            // Sunday-first weekday list, the simulation range, the target file and the code type;
            // the area is passed only when its box is ticked, and null otherwise.
            thread = new ExportDatiCreaListeCircolatoThread(this, interfacciaOrario, trenoBase, selectedFiles,
                parent.getAssegnazioneTreni(), jCheckBoxActualData.isSelected(), jCheckBoxSimulatedData.isSelected(),
                datePickerPrimoGiorno.getDate(), datePickerUltimoGiorno.getDate(),
                getSelectedDaysOfWeek(), (int)jSpinnerSimFrom.getValue(),
                (int)jSpinnerSimTo.getValue(), new File(saveFilePath), tipoCodiceModel.getSelectedItem(),
                jCheckBoxSimArea.isSelected() ? areaSimulazioneModel.getSelectedObject() : null);
            // Set before execute so that progress reports from the thread pass the guard at the
            // top of updateProgress.
            isExporting = true;
            thread.execute();

            // Enters the loading state with the generic export text and a provisional maximum of
            // 100, until the first progress report gives the real train total.
            setInCaricamento(testi.getString("ExportDatiCreaListeCircolato.exporting"));
            setProgressoMassimo(100);

            // Resetto le variabili che indicano quale item sto esportando,
            // altrimenti se l'utente ricarica l'esportazione non aggiornerei
            // la barra di caricamento perche' la vecchia esportazione avrebbe
            // settato una variabile diversa.
            isExportingActual = false;
            nFileInEsportazione = null;
            // Mirrors the provisional maximum just set, so the first report with a different train
            // total calls setProgressoMassimo.
            progressoMassimo = 100;
        }
    }

    /**
     * @return i giorni della settimana selezionati, a partire dalla domenica.
     */
    List<Boolean> getSelectedDaysOfWeek() {
        // Index 0 is Sunday and index 6 is Saturday; with only Monday ticked, the result is
        // [false, true, false, false, false, false, false].
        List<Boolean> selectedDow = new ArrayList<>();
        selectedDow.add(jCheckBoxSunday.isSelected());
        selectedDow.add(jCheckBoxMonday.isSelected());
        selectedDow.add(jCheckBoxTuesday.isSelected());
        selectedDow.add(jCheckBoxWednesday.isSelected());
        selectedDow.add(jCheckBoxThursday.isSelected());
        selectedDow.add(jCheckBoxFriday.isSelected());
        selectedDow.add(jCheckBoxSaturday.isSelected());

        return selectedDow;
    }

    /**
     * Aggiorna lo stato del processo di esportazione.
     *
     * @param progress il progresso dell'esportazione.
     */
    void updateProgress(ExportDatiCreaListeCircolatoProgress progress) {
        // Ignores reports arriving before an export starts or after exportCompleted has cleared
        // the flag.
        if(!isExporting) return;
        // The loading text changes only when the phase changes: the first actual-data report
        // switches the text once, and later ones only move the bar.
        if(progress.isExportingActualData()) {
            if(!isExportingActual) {
                isExportingActual = true;
                // Leaves the loading state and enters it again with the new text, the same pattern
                // used for each new simulated file.
                sblocca();
                setInCaricamento(testi.getString("ExportDatiCreaListeCircolato.exportingActual"));
            }
        }
        else {
            // For simulated data the text is refreshed when the file number changes; for example,
            // moving to file 2 of 5 formats the message with 2 and 5.
            if(!Objects.equals(nFileInEsportazione, progress.getNFile())) {
                nFileInEsportazione = progress.getNFile();
                sblocca();
                setInCaricamento(MessageFormat.format(testi.getString("ExportDatiCreaListeCircolato.exportingSimulated"),
                    progress.getNFile(), progress.getNFileTotale()));
            }
        }

        // The maximum is reset only when the train total changes; for example, a first report with
        // 250 trains replaces the provisional 100, and later reports with 250 skip the call.
        if(!Objects.equals(progressoMassimo, progress.getNTreniTotale())) {
            setProgressoMassimo(progress.getNTreniTotale());
            progressoMassimo = progress.getNTreniTotale();
        }

        // Every accepted report moves the bar to the number of trains processed so far.
        setProgresso(progress.getNTreniProcessati());
    }

    /**
     * Apre un <code>JFileChooser</code> per scegliere i file delle simulazioni.
     */
    private void jButtonSelectFilesActionPerformed(ActionEvent evt) {
        // Creo il JFileChooser
        JFileChooser jfc = new JFileChooser();
        if (defaultSimDataDirectory != null)
        {
            jfc.setCurrentDirectory(defaultSimDataDirectory);
        }
        // Several files can be picked at once, and the filter offers only the four simulation-data
        // extensions.
        jfc.setMultiSelectionEnabled(true);
        jfc.setFileFilter(new SimpleFilter(".circolato", ".stoch.gz", ".det.gz", ".bin.gz"));

        if(jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // An approved choice replaces the whole previous list rather than adding to it;
            // cancelling leaves both the list and its count label unchanged.
            selectedFiles.clear();
            selectedFiles.addAll(Arrays.asList(jfc.getSelectedFiles()));
            jLabelSelectedFiles.setText(MessageFormat.format(testi.getString("ExportDatiCreaListeCircolato.selectedFiles"),
                selectedFiles.size()));
            // Remembers the folder for the next file choice; salvaDati stores it and caricaDati
            // restores it only if it still exists.
            defaultSimDataDirectory = jfc.getCurrentDirectory();
        }
    }

    /** Aggiorna lo stato di abilitazione della combo box delle aree di
     * simulazione.
     */
    private void jCheckBoxSimAreaActionPerformed(ActionEvent evt) {
        // Keeps the area combo box usable only while its checkbox is ticked; caricaDati applies
        // the same rule after restoring a saved area.
        jComboBoxSimArea.setEnabled(jCheckBoxSimArea.isSelected());
    }

    /**
     * Esportazione completata.
     *
     * @param rowsWritten le righe scritte nel file.
     */
    void exportCompleted(Integer rowsWritten) {
        // Cleared first so that any progress report still arriving is ignored by updateProgress.
        isExporting = false;
        System.out.println("sblocco");
        // Three outcomes: null shows the failure warning, -1 shows no message, and any other count
        // shows the completion message with that count, so 1200 rows gives a message with 1200.
        if(rowsWritten == null || rowsWritten != -1) {
            if(rowsWritten == null) {
                TrenoOptionPane.showMessageDialog(this,
                    MessageFormat.format(testi.getString("ExportDatiCreaListeCircolato.exportFailed"), rowsWritten),
                    testi.getString("ExportDatiCreaListeCircolato.error"),
                    JOptionPane.WARNING_MESSAGE);

            }
            else {
                TrenoOptionPane.showMessageDialog(this,
                    MessageFormat.format(testi.getString("ExportDatiCreaListeCircolato.exportCompleted"), rowsWritten),
                    testi.getString("ExportDatiCreaListeCircolato.done"),
                    JOptionPane.QUESTION_MESSAGE);
            }
        }
        // Whatever the outcome, the loading state ends and the window closes, which also saves the
        // settings and closes the parent window.
        sblocca();
        close();
    }

    /** Abilita o disabilita i parametri per esportare i dati attuali.
     */
    private void updateActualDataParametersEnabled() {
        // Both date pickers follow the actual-data checkbox; the weekday boxes stay enabled either
        // way.
        datePickerPrimoGiorno.setEnabled(jCheckBoxActualData.isSelected());
        datePickerUltimoGiorno.setEnabled(jCheckBoxActualData.isSelected());
    }

    /** Abilita o disabilita i parametri per esportare i dati simulati. */
    private void updateSimDataParametersEnabled() {
        // The file button and both spinners follow the simulated-data checkbox.
        jButtonSelectFiles.setEnabled(jCheckBoxSimulatedData.isSelected());
        jSpinnerSimFrom.setEnabled(jCheckBoxSimulatedData.isSelected());
        jSpinnerSimTo.setEnabled(jCheckBoxSimulatedData.isSelected());
    }

    /** Carica i dati della finestra. */
    private void caricaDati() {
        // The values live in the trenoBase map under this window's key; salvaDati writes the same
        // keys that are read here.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ExportDatiCreaListeCircolato");

        // Frame-level values are restored through SalvataggiFrame before the window-specific keys
        // below.
        SalvataggiFrame.carica(this, valoriSalvati);

        try {
            // Missing dates fall back to the scenario start and end; a saved date outside the
            // scenario range is vetoed, and then both pickers are reset to the scenario range.
            datePickerPrimoGiorno.setDate((Date) valoriSalvati.getOrDefault("DataPrimoGiorno",
                trenoBase.datiScenario.dataInizio));
            datePickerUltimoGiorno.setDate((Date) valoriSalvati.getOrDefault("DataUltimoGiorno",
                trenoBase.datiScenario.dataFine));
        } catch (PropertyVetoException ex) {
            // date salvate non valide: uso quelle dello scenario
            try {
                datePickerPrimoGiorno.setDate(trenoBase.datiScenario.dataInizio);
                datePickerUltimoGiorno.setDate(trenoBase.datiScenario.dataFine);
            } catch (PropertyVetoException e) {
            }
        }
        // A saved folder is used only if it still exists; otherwise the field stays null and the
        // file dialog opens in its default folder.
        String defaultSimDataDirectoryPath = (String) valoriSalvati.get("DefaultSimDataDirectory");
        if(defaultSimDataDirectoryPath != null) {
            defaultSimDataDirectory = new File(defaultSimDataDirectoryPath);
            if(!defaultSimDataDirectory.exists()) defaultSimDataDirectory = null;
        }
        String defaultSaveDirectoryPath = (String) valoriSalvati.get("DefaultSaveDirectory");
        if(defaultSaveDirectoryPath != null) {
            defaultSaveDirectory = new File(defaultSaveDirectoryPath);
            if(!defaultSaveDirectory.exists()) defaultSaveDirectory = null;
        }
        // Without saved values, both sources start unticked and both spinners start at 0.
        jCheckBoxActualData.setSelected((Boolean) valoriSalvati.getOrDefault("ActualSelected", false));
        jCheckBoxSimulatedData.setSelected((Boolean) valoriSalvati.getOrDefault("SimSelected", false));
        jSpinnerSimFrom.setValue((Integer) valoriSalvati.getOrDefault("SimFrom", 0));
        jSpinnerSimTo.setValue((Integer) valoriSalvati.getOrDefault("SimTo", 0));

        // Each weekday defaults to ticked when no value was saved for it.
        jCheckBoxMonday.setSelected((Boolean) valoriSalvati.getOrDefault("Monday", true));
        jCheckBoxTuesday.setSelected((Boolean) valoriSalvati.getOrDefault("Tuesday", true));
        jCheckBoxWednesday.setSelected((Boolean) valoriSalvati.getOrDefault("Wednesday", true));
        jCheckBoxThursday.setSelected((Boolean) valoriSalvati.getOrDefault("Thursday", true));
        jCheckBoxFriday.setSelected((Boolean) valoriSalvati.getOrDefault("Friday", true));
        jCheckBoxSaturday.setSelected((Boolean) valoriSalvati.getOrDefault("Saturday", true));
        jCheckBoxSunday.setSelected((Boolean) valoriSalvati.getOrDefault("Sunday", true));

        // A saved code-type id overrides the code type passed to the constructor.
        Integer idTipoCodice = (Integer) valoriSalvati.get("IDTipoCodice");
        if(idTipoCodice != null) {
            tipoCodiceModel.setSelectedItemId(idTipoCodice);
        }
        // A null id skips this block, leaving the area box unticked; otherwise the saved id is
        // selected in the model, and the box is ticked according to the comparison between the
        // model's selected id and the saved one.
        Integer idAreaSimulazione = (Integer) valoriSalvati.get("IDAreaSimulazione");
        if(idAreaSimulazione != null) {
            areaSimulazioneModel.setSelectedItemId(idAreaSimulazione);
            jCheckBoxSimArea.setSelected(areaSimulazioneModel.getSelectedItemId() == idAreaSimulazione);
            jComboBoxSimArea.setEnabled(jCheckBoxSimArea.isSelected());
        }

        // Re-applies the enabled states because the checkboxes may have changed above.
        updateActualDataParametersEnabled();
        updateSimDataParametersEnabled();
    }

    /** Salva i dati della finestra. */
    private void salvaDati() {
        // Writes into the same map and under the same keys that caricaDati reads.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ExportDatiCreaListeCircolato");

        // Frame-level values go through SalvataggiFrame, mirroring the call in caricaDati.
        SalvataggiFrame.salva(this, valoriSalvati);

        valoriSalvati.put("ActualSelected", jCheckBoxActualData.isSelected());
        valoriSalvati.put("SimSelected", jCheckBoxSimulatedData.isSelected());
        valoriSalvati.put("DataPrimoGiorno", datePickerPrimoGiorno.getDate());
        valoriSalvati.put("DataUltimoGiorno", datePickerUltimoGiorno.getDate());
        valoriSalvati.put("SimFrom", (Integer) jSpinnerSimFrom.getValue());
        valoriSalvati.put("SimTo", (Integer) jSpinnerSimTo.getValue());
        // Folders are stored as absolute path strings, or null when none has been chosen in this
        // session or restored.
        valoriSalvati.put("DefaultSimDataDirectory", defaultSimDataDirectory == null ? null :
            defaultSimDataDirectory.getAbsolutePath());
        valoriSalvati.put("DefaultSaveDirectory", defaultSaveDirectory == null ? null :
            defaultSaveDirectory.getAbsolutePath());
        valoriSalvati.put("Monday", jCheckBoxMonday.isSelected());
        valoriSalvati.put("Tuesday", jCheckBoxTuesday.isSelected());
        valoriSalvati.put("Wednesday", jCheckBoxWednesday.isSelected());
        valoriSalvati.put("Thursday", jCheckBoxThursday.isSelected());
        valoriSalvati.put("Friday", jCheckBoxFriday.isSelected());
        valoriSalvati.put("Saturday", jCheckBoxSaturday.isSelected());
        valoriSalvati.put("Sunday", jCheckBoxSunday.isSelected());
        // The code type is stored by id, which caricaDati passes to setSelectedItemId.
        valoriSalvati.put("IDTipoCodice", tipoCodiceModel.getSelectedItemId());
        // The area id is saved only while its box is ticked; a null makes caricaDati skip the area
        // block next time.
        valoriSalvati.put("IDAreaSimulazione", jCheckBoxSimArea.isSelected() ? areaSimulazioneModel.getSelectedItemId() : null);
    }

    /**
     * Has no body, so a print request does nothing in this window.
     */
    @Override
    public void print() {
    }

    /**
     * Has no body; the settings are stored through salvaDati when the window closes, not here.
     */
    @Override
    public void save() {
    }

    @Override
    public void close() {
        // The order is: release the timetable interface, save the settings, close the parent
        // ExportDatiCreaListe, then dispose this window. It is reached both from a border close
        // and from exportCompleted.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        salvaDati();
        // chiudere la classe da cui tutto e' partito
        parent.close();
        dispose();
    }

    /**
     * Has no body, so timetable refresh notifications do not change this window.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * Has no body; the window shows no save button to update.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Esportazione fallita. Esce dallo stato di caricamento e stampa l'errore
     * dato.
     *
     * @param errorCode il codice errore.
     */
    void updateProgressWithErrorCode(int errorCode) {
        // Leaves the loading state before any error message is shown.
        sblocca();
        // Codes 1, 2 and 3 each show their own warning: file not found, generic file error and
        // scenario mismatch. Any other code only leaves the loading state.
        switch(errorCode) {
            case 1: // file non trovato
                TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ExportDatiCreaListeCircolato.erroreFileNonTrovato"),
                    JOptionPane.WARNING_MESSAGE);
                break;
            case 2: // errore nell'apertura del file
                TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ExportDatiCreaListeCircolato.erroreGenericoInterfacciaFile"),
                    JOptionPane.WARNING_MESSAGE);
                break;
            case 3: // scenario del file diverso da quello attuale
                TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ExportDatiCreaListeCircolato.erroreScenarioMismatch"),
                    JOptionPane.WARNING_MESSAGE);
                break;
        }
    }
}
