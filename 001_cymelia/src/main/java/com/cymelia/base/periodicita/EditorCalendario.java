/*
 * Edits the periodicity of timetable services in one window: a weekly day mask, extra offset codes
 * shown as extra tabs, special-day rows held by a table model, and a validity range taken from two
 * date pickers. The selected service is loaded into datiPeriodicitaCorrente. Every change to a
 * control rebuilds that object in selezioneModificata and recomputes a boolean occurrence array
 * through CalcolatorePeriodicita, which the month calendar table then draws. applica writes the
 * object back through InterfacciaOrario inside one action group, and save applies and then
 * persists. Three flags stop unwanted reentry: bloccoComboBoxNomeServizio while the combo is
 * refilled, bloccoRicalcolo while controls are loaded, and salvando while this window itself
 * changes services, so that dataRefreshed does not reload over it.
 */
package com.cymelia.base.periodicita;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ArrowButton;
import com.cymelia.fondamentali.CalendarTable;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiScenario;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Frame per la gestione della periodicità dei servizi
 *
 */
public class EditorCalendario extends TrenoFrame implements AcceleratedWindow,
        TimetableRefreshable {

    /**
     * Main program object. It supplies the scenario data, the editable flag, and the store of
     * per-window saved values that the constructor reads and close writes back.
     */
    protected TrenoBase trenoBase;

    /**
     * Timetable interface obtained for this window in the constructor and handed back in close.
     * Every read and write of services, festivities and the action manager goes through it.
     */
    private InterfacciaOrario interfacciaOrario;

    /**
     * Testi localizzati
     */
    private ResourceBundle testi;
    /**
     * Riferimento all'oggetto contenente i dati dello scenario
     */
    private DatiScenario datiScenario;
    /**
     * Riferimento al modello della tabella dei giorni speciali
     */
    private SpecialiTableModel specialiTableModel;
    /**
     * Riferimento ai dati periodicità del servizio corrente
     */
    private DatiPeriodicitaServizio datiPeriodicitaCorrente;
    /**
     * Flag sulla non-persistenza dei dati periodicità del servizio corrente
     */
    private boolean periodicitaCorrenteNuova;
    /**
     * Flag sulle modifiche apportate ai dati del servizio corrente e non persistite
     */
    private boolean periodicitaCorrenteModificata;
    /**
     * Informazioni di visualizzazione sul periodo corrente
     */
    private boolean[] periodicitaVisualizzata;
    /**
     * Classe per ricavare i nomi dei mesi
     */
    private DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
    /**
     * Mese di riferimento per la visualizzazione (0 .. 11)
     */
    private int meseCorrente;
    /**
     * Anno di riferimento per la visualizzazione
     */
    private int annoCorrente;
    /**
     * Flag che blocca la jComboBoxNomeServizioActionPerformed
     */
    private boolean bloccoComboBoxNomeServizio = false;
    /**
     * Flag che indica di bloccare il ricalcolo della selezione modificata
     */
    private boolean bloccoRicalcolo = false;
    /**
     * Flag che indica un salvataggio in corso, ignorato da dataRefreshed
     */
    private boolean salvando = false;
    /**
     * Lista dei dati offset festivo modificabili
     */
    private LinkedList<PanelFestivi> listaPanelFestivi;
    /**
     * Declared as JTable but always built as a CalendarTable in initComponents. That is why
     * aggiornaTabella and selezioneModificata cast it to reach setDate and setOccorrenze.
     */
    private JTable calendarTable;
    private DatePicker datePickerA;
    private DatePicker datePickerDa;
    private JButton jButtonAggiungiTab;
    private JButton jButtonApplica;
    private JButton jButtonEliminaMultiplo;
    private JButton jButtonEliminaServizio;
    private JButton jButtonMeseAvanti;
    private JButton jButtonMeseIndietro;
    private JButton jButtonNuovoServizio;
    private JButton jButtonRimuoviTab;
    private JButton jButtonRinominaServizio;
    private JButton jButtonSalva;
    private JCheckBox jCheckBoxDomenica;
    private JCheckBox jCheckBoxGiovedi;
    private JCheckBox jCheckBoxLunedi;
    private JCheckBox jCheckBoxMartedi;
    private JCheckBox jCheckBoxMercoledi;
    private JCheckBox jCheckBoxSabato;
    private JCheckBox jCheckBoxVenerdi;
    /**
     * Lists service full names, sorted case-insensitively. Its action listener loads the selected
     * service, so any code that refills or reselects it programmatically sets
     * bloccoComboBoxNomeServizio around the change.
     */
    protected JComboBox<String> jComboBoxNomeServizio;
    private JLabel jLabelA;
    private JLabel jLabelDa;
    private JLabel jLabelGiorniSpeciali;
    private JLabel jLabelGiornoNormale;
    private JLabel jLabelMese;
    private JLabel jLabelNomeServizio;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanelNormale;
    private JPanel jPanelSpeciali;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTabbedPane jTabbedPane1;
    /**
     * Built as an RXTable over specialiTableModel. The constructor gives column 0 an
     * AutoComboBoxCellEditor.
     */
    private JTable jTableSpeciali;

    /**
     * Crea una nuova istanza vuota di EditorCalendario
     */
    public EditorCalendario() {
    }

    /**
     * Crea una nuova istanza di EditorCalendario
     *
     * @param tb riferimento all'oggetto principale del programma
     */
    public EditorCalendario(TrenoBase tb) {
        trenoBase = tb;
        // Must exist before aggiornaServizi runs in this constructor, because loading a service
        // walks and extends this list inside aggiornaTabella.
        listaPanelFestivi = new LinkedList<PanelFestivi>();
        // The interface is requested with this window as the key. close later passes the same
        // window to releaseInterfacciaOrario.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        /*
         * Lettura dei testi. Se ci sono errori, esco dal programma
         */
        try {
            // The bundle must load and its VersioneProgramma entry must equal
            // TrenoMain.versioneProgramma. Otherwise the whole program exits with status 0, either
            // in the check below or in the catch.
            testi = ResourceBundle.getBundle(
                    "com.cymelia.base.periodicita.testi", TrenoMain.lingua);
            /* Controllo il numero di versione */
            if (!testi.getString("VersioneProgramma").equals(
                    TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Riferimento all'oggetto contenente i dati dello scenario
        datiScenario = trenoBase.datiScenario;
        // Nuovo modello della tabella dei giorni speciali
        specialiTableModel = new SpecialiTableModel(testi, datiScenario.dataInizio,
                datiScenario.durata, this);

        // Costruisco interfaccia grafica
        initComponents();
        // Runs only after initComponents, because it reads jButtonSalva, which does not exist
        // before then.
        aggiornaBottoneSalva();
        // Cerco i dati di questa finestra, se presenti
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("EditorCalendario");
        // Restores window values stored under the key EditorCalendario. close stores them again
        // under the same key, after the window has been packed and laid out here.
        SalvataggiFrame.carica(this, valoriSalvati);
        // Selezione multipla sulla tabella
        calendarTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Disabilito Salva se lo scenario non è modificabile
        if (!trenoBase.datiScenario.editabile) {
            // For a non-editable scenario the Salva button is disabled here. applica and save also
            // return at once in that case.
            jButtonSalva.setEnabled(false);
        }
        // Inizialmente non ho modifiche, quindi disabilito il tasto Applica
        jButtonApplica.setEnabled(false);

        // Setto le date
        datePickerDa.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // With the None button hidden, the picker offers no button that clears its date. Both
        // dates are read directly by selezioneModificata and passed to CalcoliDate.differenzaDate.
        datePickerDa.setShowNoneButton(false);
        datePickerA.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerA.setShowNoneButton(false);
        // Setto da e a tra i quali posso scegliere
        VetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        // The same veto policy, built from the scenario start and end dates, is shared by both
        // pickers, so both limit choices the same way.
        datePickerDa.setVetoPolicy(vp);
        datePickerA.setVetoPolicy(vp);

        // Testi multilingua
        jButtonApplica.setText(testi.getString("EditorPeriodicita.applica"));
        // These localized strings replace the placeholder texts that initComponents sets on the
        // buttons.
        jButtonSalva.setText(testi.getString("Generic.salva"));
        jButtonAggiungiTab.setText(testi.getString("EditorPeriodicita.aggiungiTab"));
        jButtonRimuoviTab.setText(testi.getString("EditorPeriodicita.rimuoviTab"));

        setTitle(testi.getString("EditorPeriodicita.titoloCalendario"));
        jLabelNomeServizio.setText(testi.getString("EditorPeriodicita.nomeServizio"));
        jButtonNuovoServizio.setText(testi.getString("EditorPeriodicita.nuovoServizio"));
        jButtonRinominaServizio.setText(testi.getString("EditorPeriodicita.rinominaServizio"));
        jButtonEliminaServizio.setText(testi.getString("EditorPeriodicita.eliminaServizio"));
        // Tab 0 is the weekday panel and tab 1 holds the special days. PanelFestivi tabs always
        // start at index 2, and the add-tab, remove-tab and setPaneTitle code all rely on that
        // offset.
        jTabbedPane1.setTitleAt(0, testi.getString("EditorPeriodicita.giornoNormale"));
        jTabbedPane1.setTitleAt(1, testi.getString("EditorPeriodicita.speciali"));

        jCheckBoxLunedi.setText(testi.getString("EditorPeriodicita.lunedi"));
        jCheckBoxMartedi.setText(testi.getString("EditorPeriodicita.martedi"));
        jCheckBoxMercoledi.setText(testi.getString("EditorPeriodicita.mercoledi"));
        jCheckBoxGiovedi.setText(testi.getString("EditorPeriodicita.giovedi"));
        jCheckBoxVenerdi.setText(testi.getString("EditorPeriodicita.venerdi"));
        jCheckBoxSabato.setText(testi.getString("EditorPeriodicita.sabato"));
        jCheckBoxDomenica.setText(testi.getString("EditorPeriodicita.domenica"));

        jLabelGiornoNormale.setText(testi.getString("EditorPeriodicita.giornoNormale"));
        jLabelGiorniSpeciali.setText(testi.getString("EditorPeriodicita.speciali"));

        jLabelDa.setText(testi.getString("EditorPeriodicita.daGiorno"));
        jLabelA.setText(testi.getString("EditorPeriodicita.aGiorno"));

        jButtonEliminaMultiplo.setText(testi.getString("EditorPeriodicita.eliminaMultiplo"));

        // Setto il cellEditor della prima colonna della tabella
        AutoComboBox acb = new AutoComboBox(new LinkedList<String>());
        // Column 0 of the special-days table is edited through an auto-completing combo box that
        // starts with an empty item list. The same editor instance is handed to the model through
        // modelli.
        AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(acb);
        jTableSpeciali.getColumnModel().getColumn(0).setCellEditor(acbce);
        // Passo l'editor al modello della tabella dei giorni speciali
        specialiTableModel.modelli(acbce);

        // Mese e anno iniziali della visualizzazione
        Calendar calendar = new GregorianCalendar();
        // The calendar opens on the month that contains the scenario start date. meseCorrente uses
        // Calendar's 0-based months, so a start in March gives 2.
        calendar.setTime(datiScenario.dataInizio);
        meseCorrente = (calendar.get(Calendar.MONTH));
        annoCorrente = calendar.get(Calendar.YEAR);

        // Nessuna modifica iniziale
        periodicitaCorrenteNuova = false;
        // Both flags start false, so the first aggiornaServizi call, which runs the combo handler,
        // loads a service without asking to abandon changes.
        periodicitaCorrenteModificata = false;
        // Riempio comboBox con servizi
        aggiornaServizi();

        // Visualizzo tabella
        aggiornaTabella();
    }

    /**
     * Costruisce i componenti grafici
     */
    private void initComponents() {

        // Every control is created before any layout is built. calendarTable reads
        // datiScenario.dataInizio and jTableSpeciali later takes specialiTableModel, so the
        // constructor must set both before calling this method.
        jButtonSalva = new JButton();
        jPanel1 = new JPanel();
        jButtonMeseIndietro = new ArrowButton(SwingConstants.WEST, 1, 5);
        jLabelMese = new JLabel();
        jScrollPane1 = new JScrollPane();
        calendarTable = new CalendarTable(datiScenario.dataInizio);
        jButtonMeseAvanti = new ArrowButton(SwingConstants.EAST, 1, 5);
        jTabbedPane1 = new JTabbedPane();
        jPanelNormale = new JPanel();
        jCheckBoxLunedi = new JCheckBox();
        jCheckBoxMartedi = new JCheckBox();
        jCheckBoxMercoledi = new JCheckBox();
        jCheckBoxGiovedi = new JCheckBox();
        jCheckBoxVenerdi = new JCheckBox();
        jCheckBoxSabato = new JCheckBox();
        jCheckBoxDomenica = new JCheckBox();
        jLabelGiornoNormale = new JLabel();
        jPanelSpeciali = new JPanel();
        jLabelGiorniSpeciali = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTableSpeciali = new RXTable();
        jPanel2 = new JPanel();
        jLabelNomeServizio = new JLabel();
        jButtonEliminaServizio = new JButton();
        jComboBoxNomeServizio = new JComboBox<String>();
        jButtonRinominaServizio = new JButton();
        jButtonNuovoServizio = new JButton();
        jButtonAggiungiTab = new JButton();
        jButtonRimuoviTab = new JButton();
        jButtonApplica = new JButton();
        jPanel3 = new JPanel();
        datePickerDa = new DatePicker();
        datePickerA = new DatePicker();
        jLabelDa = new JLabel();
        jLabelA = new JLabel();
        jButtonEliminaMultiplo = new JButton();

        // La chiusura è gestita da formWindowClosing
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Because the default close operation does nothing, the window stays open unless close()
        // itself disposes it. A refused abandon-changes confirmation therefore keeps the window on
        // screen.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The literal texts set in this method are placeholders. The constructor replaces the
        // visible ones with localized strings from testi, and aggiornaTabella fills the month
        // label.
        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonMeseIndietro.setText(" ");
        jButtonMeseIndietro.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonMeseIndietroActionPerformed(evt);
            }
        });

        // Centered label that aggiornaTabella fills with the month name followed by the year.
        jLabelMese.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelMese.setText("jLabel1");

        jScrollPane1.setViewportView(calendarTable);

        jButtonMeseAvanti.setText(" ");
        jButtonMeseAvanti.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonMeseAvantiActionPerformed(evt);
            }
        });

        // Left panel layout: the two arrow buttons sit around the month label on one row, and the
        // calendar scroll pane below takes all the extra space.
        GroupLayout jPanel1Layout = new GroupLayout(
                jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout
                .createParallelGroup(
                        GroupLayout.Alignment.LEADING)
                .addGroup(
                        GroupLayout.Alignment.TRAILING,
                        jPanel1Layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        jPanel1Layout
                                                .createParallelGroup(
                                                        GroupLayout.Alignment.TRAILING)
                                                .addComponent(
                                                        jScrollPane1,
                                                        GroupLayout.Alignment.LEADING,
                                                        GroupLayout.DEFAULT_SIZE, 343,
                                                        Short.MAX_VALUE)
                                                .addGroup(
                                                        jPanel1Layout
                                                                .createSequentialGroup()
                                                                .addComponent(
                                                                        jButtonMeseIndietro,
                                                                        GroupLayout.PREFERRED_SIZE, 50,
                                                                        GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(
                                                                        LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jLabelMese,
                                                                        GroupLayout.DEFAULT_SIZE,
                                                                        235, Short.MAX_VALUE)
                                                                .addPreferredGap(
                                                                        LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(
                                                                        jButtonMeseAvanti,
                                                                        GroupLayout.PREFERRED_SIZE, 50,
                                                                        GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap()));
        jPanel1Layout
                .setVerticalGroup(jPanel1Layout
                        .createParallelGroup(
                                GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel1Layout
                                        .createSequentialGroup()
                                        .addGap(12, 12, 12)
                                        .addGroup(
                                                jPanel1Layout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jButtonMeseIndietro)
                                                        .addComponent(jLabelMese)
                                                        .addComponent(jButtonMeseAvanti))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jScrollPane1,
                                                GroupLayout.PREFERRED_SIZE, 0,
                                                Short.MAX_VALUE).addContainerGap()));

        jTabbedPane1.setMinimumSize(new Dimension(38, 10));

        jCheckBoxLunedi.setText("jCheckBox1");
        // All seven day checkboxes route to selezioneModificata. That method rebuilds the whole
        // service object from every control, not just the one day that changed.
        jCheckBoxLunedi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                selezioneModificata(evt);
            }
        });

        jCheckBoxMartedi.setText("jCheckBox2");
        jCheckBoxMartedi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                selezioneModificata(evt);
            }
        });

        jCheckBoxMercoledi.setText("jCheckBox3");
        jCheckBoxMercoledi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                selezioneModificata(evt);
            }
        });

        jCheckBoxGiovedi.setText("jCheckBox4");
        jCheckBoxGiovedi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                selezioneModificata(evt);
            }
        });

        jCheckBoxVenerdi.setText("jCheckBox5");
        jCheckBoxVenerdi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                selezioneModificata(evt);
            }
        });

        jCheckBoxSabato.setText("jCheckBox6");
        jCheckBoxSabato.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                selezioneModificata(evt);
            }
        });

        jCheckBoxDomenica.setText("jCheckBox7");
        jCheckBoxDomenica.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                selezioneModificata(evt);
            }
        });

        jLabelGiornoNormale.setText("jLabel1");
        jLabelGiornoNormale.setMaximumSize(new Dimension(41, 18));
        jLabelGiornoNormale.setMinimumSize(new Dimension(41, 18));
        jLabelGiornoNormale.setPreferredSize(new Dimension(41, 18));

        // Weekday panel layout: Monday to Thursday in one column and Friday to Sunday in a second
        // column, below the title label.
        GroupLayout jPanelNormaleLayout = new GroupLayout(jPanelNormale);
        jPanelNormale.setLayout(jPanelNormaleLayout);
        jPanelNormaleLayout.setHorizontalGroup(jPanelNormaleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanelNormaleLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanelNormaleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jLabelGiornoNormale, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)
                                .addGroup(jPanelNormaleLayout.createSequentialGroup()
                                        .addGroup(jPanelNormaleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jCheckBoxLunedi)
                                                .addComponent(jCheckBoxMartedi)
                                                .addComponent(jCheckBoxMercoledi)
                                                .addComponent(jCheckBoxGiovedi))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 156, Short.MAX_VALUE)
                                        .addGroup(jPanelNormaleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jCheckBoxVenerdi)
                                                .addComponent(jCheckBoxSabato)
                                                .addComponent(jCheckBoxDomenica))))
                        .addContainerGap()));
        jPanelNormaleLayout.setVerticalGroup(jPanelNormaleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanelNormaleLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabelGiornoNormale, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelNormaleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanelNormaleLayout.createSequentialGroup()
                                        .addComponent(jCheckBoxLunedi)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxMartedi)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxMercoledi)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxGiovedi))
                                .addGroup(jPanelNormaleLayout.createSequentialGroup()
                                        .addComponent(jCheckBoxVenerdi)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxSabato)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jCheckBoxDomenica)))
                        .addContainerGap(-1, Short.MAX_VALUE)));
        // Added first, so it is tab index 0.
        jTabbedPane1.addTab("tab1", jPanelNormale);

        jLabelGiorniSpeciali.setText("jLabel1");

        // The special-days table shows specialiTableModel, so the model must already exist when
        // initComponents runs.
        jTableSpeciali.setModel(specialiTableModel);
        jTableSpeciali.setMinimumSize(new Dimension(30, 30));
        jScrollPane2.setViewportView(jTableSpeciali);

        GroupLayout jPanelSpecialiLayout = new GroupLayout(jPanelSpeciali);
        jPanelSpeciali.setLayout(jPanelSpecialiLayout);
        jPanelSpecialiLayout.setHorizontalGroup(jPanelSpecialiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanelSpecialiLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanelSpecialiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)
                                .addComponent(jLabelGiorniSpeciali))
                        .addContainerGap()));
        jPanelSpecialiLayout.setVerticalGroup(jPanelSpecialiLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanelSpecialiLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabelGiorniSpeciali)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)));
        // Added second, so it is tab index 1. PanelFestivi tabs follow from index 2.
        jTabbedPane1.addTab("tab6", jPanelSpeciali);

        jLabelNomeServizio.setText("jLabel1");

        jButtonEliminaServizio.setText("jButton1");
        jButtonEliminaServizio.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaServizioActionPerformed(evt);
            }
        });

        // The listener fires on user selection and also on programmatic changes such as
        // removeAllItems, addItem and setSelectedItem. This is why callers that change the combo
        // set bloccoComboBoxNomeServizio first.
        jComboBoxNomeServizio.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jComboBoxNomeServizioActionPerformed(evt);
            }
        });

        jButtonRinominaServizio.setText("jButton1");
        jButtonRinominaServizio.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonRinominaServizioActionPerformed(evt);
            }
        });

        jButtonNuovoServizio.setText("jButton2");
        jButtonNuovoServizio.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonNuovoServizioActionPerformed(evt);
            }
        });

        // Top bar layout: the label, a combo that stretches, and then the New, Rename and Delete
        // buttons.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabelNomeServizio)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxNomeServizio, 0, 414, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonNuovoServizio)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonRinominaServizio)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonEliminaServizio)
                        .addContainerGap()));
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelNomeServizio)
                                .addComponent(jComboBoxNomeServizio, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jButtonEliminaServizio)
                                .addComponent(jButtonRinominaServizio)
                                .addComponent(jButtonNuovoServizio))
                        .addContainerGap()));

        jButtonAggiungiTab.setText("jButton1");
        jButtonAggiungiTab.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonAggiungiTabActionPerformed(evt);
            }
        });

        jButtonRimuoviTab.setText("jButton2");
        jButtonRimuoviTab.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonRimuoviTabActionPerformed(evt);
            }
        });

        jButtonApplica.setText("jButton1");
        jButtonApplica.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonApplicaActionPerformed(evt);
            }
        });

        // Date changes go through selezioneModificata. Any action events fired while
        // jComboBoxNomeServizioActionPerformed sets the dates are ignored, because bloccoRicalcolo
        // is true there.
        datePickerDa.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                datePickerDaActionPerformed(evt);
            }
        });

        datePickerA.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                datePickerAActionPerformed(evt);
            }
        });

        jLabelDa.setText("jLabel1");

        jLabelA.setText("jLabel2");

        // Date panel layout: the two labels on one row and the two pickers on the row below, each
        // 130 wide and pushed to opposite edges.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(datePickerDa, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(datePickerA, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
                .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelDa)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelA)));
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelDa)
                                .addComponent(jLabelA))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(datePickerA, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(datePickerDa, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))));

        jButtonEliminaMultiplo.setText("del mult");
        jButtonEliminaMultiplo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaMultiploActionPerformed(evt);
            }
        });

        // Main layout: the service bar on top, the calendar panel on the left, and a right column
        // holding the date range, the tabs and the add/remove tab buttons. A bottom row holds
        // Apply, Save and multiple delete.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jButtonAggiungiTab)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(jButtonRimuoviTab))
                                                .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addGroup(layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(jButtonApplica)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jButtonSalva)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jButtonEliminaMultiplo)))
                        .addContainerGap())
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jButtonAggiungiTab)
                                                .addComponent(jButtonRimuoviTab))))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonSalva)
                                        .addComponent(jButtonApplica))
                                .addComponent(jButtonEliminaMultiplo))
                        .addContainerGap()));

        // Sizes the frame to the preferred sizes. The constructor then restores saved window
        // values over this size.
        pack();
    }

    /**
     * Chiudo la finestra.
     *
     * @param evt non usato
     */
    private void formWindowClosing(WindowEvent evt) {
        // All closing logic lives in close, including the prompt about unapplied changes.
        close();
    }

    /**
     * Salvo
     *
     * @param evt non usato
     */
    private void jButtonSalvaActionPerformed(ActionEvent evt) {
        save();
    }

    /**
     * Succede quando si clicca sull'apposito bottone per avanzare al prossimo
     * mese
     *
     * @param evt non usato
     */
    private void jButtonMeseAvantiActionPerformed(ActionEvent evt) {
        // Wraps December to January of the next year: meseCorrente 11 becomes 12, is reset to 0,
        // and annoCorrente goes up by one. Only the view moves, and the already computed
        // occurrence array is redrawn.
        meseCorrente++;
        if (meseCorrente > 11) {
            meseCorrente = 0;
            annoCorrente++;
        }
        aggiornaTabella();
    }

    /**
     * Succede quando si clicca sull'apposito bottone per tornare al mese
     * precedente
     *
     * @param evt non usato
     */
    private void jButtonMeseIndietroActionPerformed(ActionEvent evt) {
        // Wraps January back to December: meseCorrente 0 becomes -1, is set to 11, and
        // annoCorrente goes down by one.
        meseCorrente--;
        if (meseCorrente < 0) {
            meseCorrente = 11;
            annoCorrente--;
        }
        aggiornaTabella();
    }

    /**
     * Succede quando si clicca sull'apposito bottone per eliminare un servizio
     *
     * @param evt non usato
     */
    private void jButtonEliminaServizioActionPerformed(ActionEvent evt) {
        // Cerco di eliminare qualora esistesse datiPeriodicitaServizio
        if (datiPeriodicitaCorrente != null) {
            // Asks for confirmation, showing the service description. Only a result of 11 goes on
            // to delete; any other result leaves the service alone, and the combo is still rebuilt
            // afterwards.
            int res = TrenoOptionPane.showConfirmDialog(this,
                    MessageFormat.format(testi.getString("EditorPeriodicita.confermaEliminazioneServizio"),
                            datiPeriodicitaCorrente.getDescrizione()), "",
                    7);
            // Controllo la conferma
            if (res == 11) {
                // While salvando is true, dataRefreshed does not reload the current service during
                // the delete.
                salvando = true;
                // Elimino il servizio corrente
                int stato = interfacciaOrario.getPeriodicita().eliminaPeriodicitaServizio(datiPeriodicitaCorrente.getId());
                salvando = false;
                // A non-negative status drops the in-memory service and its flags. The
                // aggiornaServizi call that follows then lists only stored services.
                if (stato >= 0) {
                    datiPeriodicitaCorrente = null;
                    periodicitaCorrenteNuova = false;
                    periodicitaCorrenteModificata = false;
                    jButtonApplica.setEnabled(false);
                }
                // Statuses -1 and -2 each show a message (servizioInUso and erroreDelete) and
                // return without rebuilding the combo. The in-memory service is kept in those
                // cases. Any other negative status falls through to aggiornaServizi.
                if (stato == -1) {
                    TrenoOptionPane
                            .showMessageDialog(this,
                                    testi.getString("EditorPeriodicita.servizioInUso"),
                                    "", 2);
                    return;
                }
                if (stato == -2) {
                    TrenoOptionPane.showMessageDialog(this,
                            testi.getString("EditorPeriodicita.erroreDelete"),
                            "", 2);
                    return;
                }
            }
        }
        // Aggiorno lista servizi
        aggiornaServizi();
    }

    /**
     * Succede quando si clicca sull'apposito bottone per generare un nuovo
     * servizio
     *
     * @param evt non usato
     */
    private void jButtonNuovoServizioActionPerformed(ActionEvent evt) {
        // Abbandono le modifiche precedenti?
        if (periodicitaCorrenteNuova || periodicitaCorrenteModificata) {
            // A new or modified service must be explicitly abandoned before a new one replaces it.
            // Any result other than 11 cancels.
            int ok = TrenoOptionPane.showConfirmDialog(this,
                    testi.getString("EditorPeriodicita.confermaAbbandonoModifiche"),
                    "", 7);
            if (ok != 11) {
                return;
            }
        }
        // Chiedo il nome del nuovo servizio (nome completo)
        String desc = TrenoOptionPane.showInputDialog(this,
                testi.getString("EditorPeriodicita.nomeNuovoServizio"),
                "", 5);
        // A null result means the dialog was cancelled. An empty string is not null and is
        // rejected below as an invalid name.
        if (desc == null) {
            return;
        }
        // Chiedo il nome del nuovo servizio (nome breve)
        String breve = TrenoOptionPane.showInputDialog(this,
                testi.getString("EditorPeriodicita.nomeNuovoServizioBreve"),
                "", 5);
        if (breve == null) {
            return;
        }
        // Controllo la validità dei nomi
        if (desc.isEmpty() || breve.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorPeriodicita.erroreNomeServizio"),
                    2);
            return;
        } else if (interfacciaOrario.getPeriodicita().getDescrizioniServizi().containsKey(desc)
                || interfacciaOrario.getPeriodicita().getNomiBreviServizi().containsKey(breve)) {
            // Both names must be unused: the full description is checked against
            // getDescrizioniServizi and the short name against getNomiBreviServizi.
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorPeriodicita.erroreNomeDuplicatoServizio"),
                    2);
            return;
        } else {
            // Guards dataRefreshed while the new service object is set up.
            salvando = true;
            // Setto i flag ed aggiorno grafica
            periodicitaCorrenteNuova = true;
            periodicitaCorrenteModificata = true;
            jButtonApplica.setEnabled(true);
            // Costruisco un nuovo oggetto dati
            datiPeriodicitaCorrente = new DatiPeriodicitaServizio(true, null);
            // Costruisco il periodicitaCodici di base
            DatiPeriodicitaCodice periodicitaCodice = new DatiPeriodicitaCodice(datiPeriodicitaCorrente);
            // A new service starts with a single code built on its own object. It lives only in
            // memory until applica calls creaPeriodicitaServizio.
            datiPeriodicitaCorrente.addPeriodicitaCodici(periodicitaCodice);
            datiPeriodicitaCorrente.descrizione = desc;
            datiPeriodicitaCorrente.nomeBreve = breve;

            // aggiornaServizi adds the new name to the combo, selects it and runs the selection
            // handler. That handler finds no stored id for the name and, because
            // periodicitaCorrenteNuova is true, treats it as id 0.
            salvando = false;
            // Aggiorno jComboBoxNomeServizio e la tabella
            aggiornaServizi();
        }
    }

    /**
     * Succede quando si clicca sull'apposito bottone per rinominare un servizio
     * esistente
     *
     * @param evt non usato
     */
    private void jButtonRinominaServizioActionPerformed(ActionEvent evt) {
        // There is nothing to rename without a loaded or new service.
        if (datiPeriodicitaCorrente == null) {
            return;
        }
        // Chiedo il nuovo nome per il servizio
        String desc = TrenoOptionPane.showInputDialog(this,
                testi.getString("EditorPeriodicita.nomeNuovoServizio"),
                "", 5);
        // Se ho cliccato Cancel
        if (desc == null) {
            return;
        }
        String breve = TrenoOptionPane.showInputDialog(this,
                testi.getString("EditorPeriodicita.nomeNuovoServizioBreve"),
                "", 5);
        // Se ho cliccato Cancel
        if (breve == null) {
            return;
        }
        // Controllo la validità dei nomi
        if (desc.isEmpty() || breve.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorPeriodicita.erroreNomeServizio"),
                    2);
            return;
        }
        // I nomi non devono essere già usati da un altro servizio
        Integer idD = interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(desc);
        // A name may already belong to this same service; the check fails only when a name maps to
        // a different idServizio. For example, changing only the short name keeps desc, whose id
        // equals the current one, so it passes.
        Integer idB = interfacciaOrario.getPeriodicita().getNomiBreviServizi().get(breve);
        if ((idD != null && idD.intValue() != datiPeriodicitaCorrente.idServizio)
                || (idB != null && idB.intValue() != datiPeriodicitaCorrente.idServizio)) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EditorPeriodicita.erroreNomeDuplicatoServizio"),
                    2);
            return;
        }
        // Effettuo la modifica (in memoria)
        datiPeriodicitaCorrente.descrizione = desc;
        datiPeriodicitaCorrente.nomeBreve = breve;
        // Applico il nuovo nome
        periodicitaCorrenteModificata = true;
        jButtonApplica.setEnabled(true);
        // The rename is written at once. applica stores the whole service object, creating the
        // service if it was still new, so any other pending edits are written too.
        applica();
        // Rebuilds the combo so the new full name replaces the old one and stays selected.
        aggiornaServizi();
    }

    /**
     * Succede quando avviene una modifica.
     *
     * @param evt non usato
     */
    protected void selezioneModificata(ActionEvent evt) {
        // Skipped while controls are being loaded (bloccoRicalcolo) and when no service is
        // selected.
        if (!bloccoRicalcolo && datiPeriodicitaCorrente != null) {
            // Setto i flag ed aggiorno grafica
            periodicitaCorrenteModificata = true;
            jButtonApplica.setEnabled(true);
            // Aggiorno le date, poi ..
            datiPeriodicitaCorrente.daGiorno = CalcoliDate.differenzaDate(datiScenario.dataInizio,
                    datePickerDa.getDate());
            // aGiorno, like daGiorno just above, is stored as CalcoliDate.differenzaDate from
            // datiScenario.dataInizio. jComboBoxNomeServizioActionPerformed turns it back into a
            // date with CalcoliDate.dataDaGiornata.
            datiPeriodicitaCorrente.aGiorno = CalcoliDate.differenzaDate(datiScenario.dataInizio,
                    datePickerA.getDate());
            // Azzero prima del tutto ..
            datiPeriodicitaCorrente.periodicitaCodici.clear();
            // The code list and the special list are both cleared and rebuilt from the controls,
            // so a code or row removed in the window is gone from the object too.
            datiPeriodicitaCorrente.periodicitaSpeciali.clear();
            // Aggiorno il codice settimanale ..
            DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
            // The weekly code is marked by a null offset and progressivo 0, and aggiornaTabella
            // finds it by the null offset. Indexes 0 to 6 follow the checkboxes from Monday to
            // Sunday.
            dpc.offsetPeriodicita = null;
            dpc.progressivo = 0;
            dpc.getCodice()[0] = jCheckBoxLunedi.isSelected();
            dpc.getCodice()[1] = jCheckBoxMartedi.isSelected();
            dpc.getCodice()[2] = jCheckBoxMercoledi.isSelected();
            dpc.getCodice()[3] = jCheckBoxGiovedi.isSelected();
            dpc.getCodice()[4] = jCheckBoxVenerdi.isSelected();
            dpc.getCodice()[5] = jCheckBoxSabato.isSelected();
            dpc.getCodice()[6] = jCheckBoxDomenica.isSelected();
            datiPeriodicitaCorrente.addPeriodicitaCodici(dpc);
            // .. e i codici dei festivi
            for (PanelFestivi pf : listaPanelFestivi) {
                // Each offset tab then adds its own code after the weekly one, in tab order.
                dpc = pf.getDatiPeriodicitaCodice();
                datiPeriodicitaCorrente.addPeriodicitaCodici(dpc);
            }
            // Aggiorno i periodici speciali
            datiPeriodicitaCorrente.setPeriodicitaSpeciale(specialiTableModel.getSpeciali());
            // Rimuovo i giorni speciali con intervallo vuoto
            Iterator<IDatiPeriodicitaSpeciale> iDPS = datiPeriodicitaCorrente.getPeriodicitaSpeciale().iterator();
            // Special rows whose start day is after their end day are dropped. A row from 10 to 5
            // is removed, while 5 to 5 is kept.
            while (iDPS.hasNext()) {
                IDatiPeriodicitaSpeciale dpSpec = iDPS.next();
                if (dpSpec.getDaGiorno() > dpSpec.getAGiorno()) {
                    iDPS.remove();
                }
            }
            // Ricalcolo periodicità
            Collection<DatiFestivitaNazionali> festivitaNazionali = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
            // Recomputes the occurrence array from the rebuilt object, the scenario and the
            // national festivities, so the calendar reflects the edit immediately.
            periodicitaVisualizzata = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(
                    datiPeriodicitaCorrente, datiScenario,
                    festivitaNazionali);
            // Aggiorno-disegno la tabella
            ((CalendarTable) calendarTable).setOccorrenze(periodicitaVisualizzata);
            // Forces the table to repaint with the new occurrences for the month currently shown.
            calendarTable.updateUI();
        }
    }

    /**
     * Handler della comparsa di un nuovo tab
     *
     * @param evt non usato
     */
    private void jButtonAggiungiTabActionPerformed(ActionEvent evt) {
        // The new panel's code is appended to the service object, so a service must be loaded or
        // new.
        if (datiPeriodicitaCorrente == null) {
            return;
        }
        // Creo l'oggetto Panel nuovo
        PanelFestivi pf = new PanelFestivi(testi, this);
        // Lo aggiungo alla lista dei Festivi
        listaPanelFestivi.add(pf);
        // After the add, size()+1 is the index just past the existing offset tabs. With one panel
        // it is 2, right after the special-days tab.
        jTabbedPane1.add(pf, listaPanelFestivi.size() + 1);
        // The tab is titled with offset 0. setPaneTitle can change the title later.
        jTabbedPane1.setTitleAt(listaPanelFestivi.size() + 1,
                MessageFormat.format(testi.getString("EditorPeriodicita.offsetFestivoTitolo"),
                        Integer.valueOf(0)));
        // Lo aggiungo al datiPeriodicitaServizio
        DatiPeriodicitaCodice dpc = pf.getDatiPeriodicitaCodice();
        // The panel's code is appended directly to the object, keeping code order aligned with tab
        // order until selezioneModificata rebuilds the list.
        datiPeriodicitaCorrente.periodicitaCodici.add(dpc);
        // Modifico flag
        periodicitaCorrenteModificata = true;
        jButtonApplica.setEnabled(true);
    }

    /**
     * Handler dell'eliminazione di un ultimo tab
     *
     * @param evt non usato
     */
    private void jButtonRimuoviTabActionPerformed(ActionEvent evt) {
        // Removes the last offset panel. After removeLast, size()+2 is the index of its tab: with
        // three panels on tabs 2, 3 and 4, the size drops to 2 and tab 4 is removed.
        if (!listaPanelFestivi.isEmpty()) {
            // Rimuovo dalla list
            listaPanelFestivi.removeLast();
            // Rimuovo la tab
            jTabbedPane1.remove(listaPanelFestivi.size() + 2);
            // Rimuovo dal datiPeriodicitaServizio
            datiPeriodicitaCorrente.periodicitaCodici.removeLast();
            // Modifico flag
            periodicitaCorrenteModificata = true;
            jButtonApplica.setEnabled(true);
        }
    }

    /**
     * Handler del bottone Applica
     *
     * @param evt non usato
     */
    private void jButtonApplicaActionPerformed(ActionEvent evt) {
        // Writes the service object to the timetable without persisting it. save does both.
        applica();
    }

    /**
     * Handler usato quando si cambia "daGiorno"
     *
     * @param evt non usato
     */
    private void datePickerDaActionPerformed(ActionEvent evt) {
        // Passes null as the event, which selezioneModificata does not read.
        selezioneModificata(null);
    }

    /**
     * Handler usato quando si cambia "aGiorno"
     *
     * @param evt non usato
     */
    private void datePickerAActionPerformed(ActionEvent evt) {
        // Same path as the start date. Both bounds are recomputed together in selezioneModificata.
        selezioneModificata(null);
    }

    /**
     * Carica la periodicità del servizio selezionato e aggiorna la tabella.
     * Se ci sono modifiche non applicate chiede conferma per abbandonarle.
     *
     * @param evt non usato
     */
    private void jComboBoxNomeServizioActionPerformed(ActionEvent evt) {
        // Solo quando aggiorno i combobox
        if (bloccoComboBoxNomeServizio) {
            // Set while the combo is refilled or reselected by code, so those events neither
            // reload a service nor prompt the user.
            return;
        }
        // Se non c'è selezione, non succede niente
        if (jComboBoxNomeServizio.getSelectedItem() == null) {
            // An empty combo or a cleared selection stops here.
            return;
        }
        // Cerco l'id del servizio partendo dal nome
        String servizio = jComboBoxNomeServizio.getSelectedItem().toString();

        // Full names map to service ids. A name missing from the map is either the unapplied new
        // service or unknown.
        Map<String, Integer> nomiServizi = interfacciaOrario.getPeriodicita().getNomiCompletiServizi();
        Integer idServizio = nomiServizi.get(servizio);
        // ID == null se è un nuovo servizio
        if (idServizio == null) {
            if (!periodicitaCorrenteNuova) {
                // Nome sconosciuto: non faccio niente
                return;
            } else {
                // The new service has no stored id yet, so 0 is used for the comparison below.
                idServizio = 0;
            }
        }
        // Carico il servizio se è cambiato
        if (datiPeriodicitaCorrente == null
                || datiPeriodicitaCorrente.idServizio != idServizio.intValue()) {
            // Se servizio corrente modificato in memoria, chiedo
            // se si vuole abbandonare le modifiche .. poi setto i flag di modifica
            if (periodicitaCorrenteModificata) {
                // The combo stays blocked during the prompt. On refusal, the previous service's
                // name is reselected without running this handler again, and nothing else changes.
                bloccoComboBoxNomeServizio = true;
                int ok = TrenoOptionPane.showConfirmDialog(this,
                        testi.getString("EditorPeriodicita.confermaAbbandonoModifiche"),
                        "", 7);
                if (ok != 11) {
                    bloccoComboBoxNomeServizio = true;
                    jComboBoxNomeServizio.setSelectedItem(datiPeriodicitaCorrente.getNomeCompleto());
                    bloccoComboBoxNomeServizio = false;
                    return;
                }
                // On acceptance the object is dropped and the combo is rebuilt. The nested handler
                // call may load whatever name the rebuilt combo selects. The user's choice is then
                // reselected silently, and the lines below load it.
                bloccoComboBoxNomeServizio = false;
                datiPeriodicitaCorrente = null;
                periodicitaCorrenteModificata = false;
                jButtonApplica.setEnabled(false);
                aggiornaServizi();	// Risetto la comboBox
                bloccoComboBoxNomeServizio = true;
                jComboBoxNomeServizio.setSelectedItem(servizio);
                bloccoComboBoxNomeServizio = false;
            }
            // Setto il servizio nuovo
            datiPeriodicitaCorrente = new DatiPeriodicitaServizio(
                    interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizio),
                    null);
            // Setto i flag
            periodicitaCorrenteNuova = false;
            // Loading resets both flags and disables Apply, because the window now shows the
            // stored state.
            periodicitaCorrenteModificata = false;
            jButtonApplica.setEnabled(false);
        }
        // Aggiorno la periodicità visulizzata sul periodo
        Collection<DatiFestivitaNazionali> festivitaNazionali = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
        // Stays on while the table, checkboxes and pickers are filled. Their events then do not
        // reach selezioneModificata and do not mark the freshly loaded service as modified.
        bloccoRicalcolo = true;
        // The occurrence array is computed from the service as loaded, before aggiornaTabella
        // draws it and syncs the checkboxes and tabs.
        periodicitaVisualizzata = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(datiPeriodicitaCorrente,
                datiScenario, festivitaNazionali);
        specialiTableModel.setSpeciali(datiPeriodicitaCorrente.getPeriodicitaSpeciale());
        // Aggiorno la tabella
        aggiornaTabella();
        // Aggiorno il tooltip
        jComboBoxNomeServizio.setToolTipText(servizio);

        // Inizializzo daGiorno e aGiorno
        try {
            // A null daGiorno shows the scenario's dataInizio and a null aGiorno shows dataFine.
            // Otherwise the stored day count is turned back into a date.
            if (datiPeriodicitaCorrente.daGiorno == null) {
                datePickerDa.setDate(datiScenario.dataInizio);
            } else {
                datePickerDa.setDate(CalcoliDate.dataDaGiornata(datiScenario.dataInizio,
                        datiPeriodicitaCorrente.daGiorno));
            }
            if (datiPeriodicitaCorrente.aGiorno == null) {
                datePickerA.setDate(datiScenario.dataFine);
            } else {
                datePickerA.setDate(CalcoliDate.dataDaGiornata(datiScenario.dataInizio,
                        datiPeriodicitaCorrente.aGiorno));
            }
        } catch (PropertyVetoException e) {
        }
        // From here on, control changes count as user edits again.
        bloccoRicalcolo = false;
    }

    /**
     * Apre la finestra di eliminazione multipla delle periodicità
     *
     * @param evt non usato
     */
    private void jButtonEliminaMultiploActionPerformed(ActionEvent evt) {
        // Opens the multiple-delete window on the same timetable interface and localized texts.
        EliminaPeriodicitaMultiplo epm = new EliminaPeriodicitaMultiplo(trenoBase, interfacciaOrario, testi);
        epm.setVisible(true);
    }

    /**
     * Aggiorna la tabella del mese corrente e i controlli del servizio
     * corrente, usando periodicitaVisualizzata già calcolata.
     */
    private void aggiornaTabella() {
        // NOME DEL MESE + ANNO CORRENTE
        String stringaMese = dateFormatSymbols.getMonths()[meseCorrente] + " "
                + annoCorrente;
        // The month name comes from DateFormatSymbols of the default locale, indexed by the
        // 0-based meseCorrente, so 0 gives the first month's name. The label shows that name
        // followed by annoCorrente.
        jLabelMese.setText(stringaMese);

        // Parametrizzo e codicizzo la tabella
        ((CalendarTable) calendarTable).setDate(meseCorrente, annoCorrente);
        ((CalendarTable) calendarTable).setOccorrenze(periodicitaVisualizzata);
        // Aggiorno–disegno la tabella
        calendarTable.updateUI();

        // Aggiorno i giorni della settimana e i pannelli dei festivi
        if (datiPeriodicitaCorrente != null) {
            // Panels that existed before this pass are tracked in a copy. Each one matched to an
            // offset code is struck off the copy, and those left over are removed afterwards, so
            // the tabs end up matching the service's offset codes.
            LinkedList<PanelFestivi> listaPanelFestiviOld = new LinkedList<PanelFestivi>(listaPanelFestivi);
            for (IDatiPeriodicitaCodice dpc : datiPeriodicitaCorrente.getPeriodicitaCodici()) {
                // The null-offset code is the weekly one and sets the seven checkboxes.
                if (dpc.getOffsetPeriodicita() == null) {
                    jCheckBoxLunedi.setSelected(dpc.getCodice()[0]);
                    jCheckBoxMartedi.setSelected(dpc.getCodice()[1]);
                    jCheckBoxMercoledi.setSelected(dpc.getCodice()[2]);
                    jCheckBoxGiovedi.setSelected(dpc.getCodice()[3]);
                    jCheckBoxVenerdi.setSelected(dpc.getCodice()[4]);
                    jCheckBoxSabato.setSelected(dpc.getCodice()[5]);
                    jCheckBoxDomenica.setSelected(dpc.getCodice()[6]);
                } else {
                    boolean trovato = false;
                    for (PanelFestivi pf : listaPanelFestivi) {
                        // Panels are matched to codes by offset value, and a match rebinds the
                        // panel to this code.
                        if (pf.offset == dpc.getOffsetPeriodicita().intValue()) {
                            trovato = true;
                            pf.setDatiPeriodicitaCodice(dpc);
                            listaPanelFestiviOld.remove(pf);
                        }
                    }
                    // No panel exists for this offset yet, so a new one is created. Its tab is
                    // inserted after the existing offset tabs and titled with the offset.
                    if (!trovato) {
                        PanelFestivi pf = new PanelFestivi(testi, this);
                        pf.setDatiPeriodicitaCodice(dpc);
                        listaPanelFestivi.add(pf);
                        jTabbedPane1.add(pf, listaPanelFestivi.size() + 1);
                        jTabbedPane1.setTitleAt(listaPanelFestivi.size() + 1,
                                MessageFormat.format(testi.getString("EditorPeriodicita.offsetFestivoTitolo"),
                                        dpc.getOffsetPeriodicita()));
                    }

                }
            }
            // Panels whose offset no longer appears among the codes lose both their tab and their
            // list entry.
            for (PanelFestivi pf : listaPanelFestiviOld) {
                jTabbedPane1.remove(pf);
                listaPanelFestivi.remove(pf);
            }
        }
    }

    /**
     * Ricostruisce la lista dei servizi nella jComboBoxNomeServizio,
     * includendo il servizio corrente, e aggiorna la visualizzazione.
     */
    protected void aggiornaServizi() {

        // Stored services keyed by full name. The service being edited is handled separately
        // below.
        Map<String, Integer> mapNomiServizi = interfacciaOrario.getPeriodicita().getNomiCompletiServizi();

        // Costruisco la lista ordinata dei nomi
        LinkedList<String> temp = new LinkedList<String>();
        if (datiPeriodicitaCorrente == null) {
            temp.addAll(mapNomiServizi.keySet());
        } else {
            // When a service is loaded, the stored name with its id is skipped and its current
            // full name is added instead. An unapplied rename or a new service then appears
            // exactly once.
            for (Map.Entry<String, Integer> esi : mapNomiServizi.entrySet()) {
                if (esi.getValue().intValue() != datiPeriodicitaCorrente.idServizio) {
                    temp.add(esi.getKey());
                }
            }
            temp.add(datiPeriodicitaCorrente.getNomeCompleto());
        }
        // Sorted ignoring case, so alpha, Beta, gamma stay in that order.
        Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        // Cancello e ricostruisco jComboBoxNomeServizio bloccando chiamate a AzionePerformed
        bloccoComboBoxNomeServizio = true;
        // Blocked while refilling, because removeAllItems and addItem change the selection and
        // fire the listener.
        jComboBoxNomeServizio.removeAllItems();
        for (String s : temp) {
            jComboBoxNomeServizio.addItem(s);
        }
        if (datiPeriodicitaCorrente != null) {
            // Without a loaded service there is no explicit selection. The combo keeps whatever
            // selection the refill left, and the call below loads that service.
            jComboBoxNomeServizio.setSelectedItem(datiPeriodicitaCorrente.getNomeCompleto());
        }
        // Unblocked before the direct handler call, so that call really loads or keeps the
        // selected service and redraws the calendar.
        bloccoComboBoxNomeServizio = false;
        // Aggiorno anche la tabella
        jComboBoxNomeServizioActionPerformed(null);
    }

    /**
     * Imposta il titolo della tab relativa al pannello festivi
     *
     * @param pf pannello festivi
     * @param testo nuovo titolo
     */
    protected void setPaneTitle(PanelFestivi pf, String testo) {
        // The tab index is the panel's list position plus 2, past the normal and special-days
        // tabs. An unknown panel gives -1 and is ignored.
        int index = listaPanelFestivi.indexOf(pf);
        if (index >= 0) {
            jTabbedPane1.setTitleAt(index + 2, testo);
        }
    }

    /**
     * Funzione che serve per l'aggiornamento
     *
     * @param dataRefreshedList
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // The Save button state is refreshed on every notification.
        aggiornaBottoneSalva();

        // Only notifications that list modified services touch the service view.
        if (dataRefreshedList.serviziModificati != null) {
            // Reloads only if the current service is among them and the change did not come from
            // this window's own write (salvando).
            if (datiPeriodicitaCorrente != null && dataRefreshedList.serviziModificati.contains(datiPeriodicitaCorrente.getId())
                    && !salvando) {
                // Controllo di avere il servizio ancora attivo
                if (jComboBoxNomeServizio != null
                        && jComboBoxNomeServizio.getSelectedItem() != null
                        && !interfacciaOrario.getPeriodicita().getNomiCompletiServizi().containsKey((String) jComboBoxNomeServizio.getSelectedItem())) {
                    // If the selected name is no longer among the stored full names, the service
                    // object and its flags are dropped before the handler runs.
                    datiPeriodicitaCorrente = null;
                    periodicitaCorrenteNuova = false;
                    periodicitaCorrenteModificata = false;
                    jButtonApplica.setEnabled(false);
                }
                // Aggiorno la comboBox
                jComboBoxNomeServizioActionPerformed(null);
            }
            // The combo is rebuilt for any service change, even when the current service was not
            // affected, so added, renamed or removed services show up.
            aggiornaServizi();
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
        // Delegates to the two-argument aggiornaBottoneSalva with this window's interface and Save
        // button.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }

    /**
     * Chiude la finestra: se ci sono modifiche non applicate chiede conferma
     * per abbandonarle, poi salva i valori della finestra
     */
    @Override
    public void close() {
        // Unapplied edits need confirmation. A refusal returns and the window stays open, since
        // the close operation itself does nothing.
        if (periodicitaCorrenteModificata) {
            int ok = TrenoOptionPane.showConfirmDialog(this,
                    testi.getString("EditorPeriodicita.confermaAbbandonoModifiche"),
                    "", 7);
            if (ok != 11) {
                return;
            }
        }
        // The order is: closeTrenoFrame, then the window values are stored, then the interface is
        // released, and only then the window is disposed.
        super.closeTrenoFrame();

        // Salvo i valori della finestra
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(
                "EditorCalendario");
        // Stores this window's values under the same key the constructor restored them from.
        SalvataggiFrame.salva(this, valoriSalvati);

        // Rilascio l'interfaccia orario
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

        // Elimino la finestra
        dispose();
    }

    /**
     * Stampa non supportata
     */
    @Override
    public void print() {
    }

    /**
     * Applica le modifiche del servizio corrente in un gruppo di azioni: crea
     * il servizio se è nuovo, altrimenti aggiorna quello esistente. Infine
     * azzera i flag "Nuovo" e "Modificato".
     */
    private void applica() {

        // In a non-editable scenario nothing is written and the flags keep their values, so Apply
        // stays enabled.
        if (!trenoBase.datiScenario.editabile) {
            return;
        }
        // Effettuo il salvataggio dei dati in un gruppo di azioni
        if (datiPeriodicitaCorrente != null && periodicitaCorrenteModificata) {
            // Only a loaded service with pending edits is written. salvando stays true for the
            // whole write, so dataRefreshed skips reloading.
            salvando = true;
            // All writes below form one action group, committed after the flags are reset.
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
            IDatiPeriodicitaServizio dpsSav;
            if (periodicitaCorrenteNuova) {
                // A new service is created with its names and range. Its id is copied back so that
                // later lookups by id, in the combo handler and aggiornaServizi, match the stored
                // service.
                dpsSav = interfacciaOrario.getPeriodicita().creaPeriodicitaServizio(
                        datiPeriodicitaCorrente.descrizione,
                        datiPeriodicitaCorrente.nomeBreve,
                        datiPeriodicitaCorrente.daGiorno,
                        datiPeriodicitaCorrente.aGiorno);
                datiPeriodicitaCorrente.idServizio = dpsSav.getId();
            } else {
                // For an existing service, the names and range are overwritten on the stored
                // object fetched by id.
                dpsSav = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(datiPeriodicitaCorrente.idServizio);
                dpsSav.setDescrizione(datiPeriodicitaCorrente.descrizione);
                dpsSav.setNomeBreve(datiPeriodicitaCorrente.nomeBreve);
                dpsSav.setDaGiorno(datiPeriodicitaCorrente.daGiorno);
                dpsSav.setAGiorno(datiPeriodicitaCorrente.aGiorno);
            }
            // In both cases codes and specials come from the service object's lists.
            dpsSav.setPeriodicitaCodici(datiPeriodicitaCorrente.getPeriodicitaCodici());
            dpsSav.setPeriodicitaSpeciale(datiPeriodicitaCorrente.getPeriodicitaSpeciale());
            periodicitaCorrenteNuova = false;
            periodicitaCorrenteModificata = false;
            jButtonApplica.setEnabled(false);
            // Commits the group, closing the group started above.
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
            salvando = false;
        }
    }

    /**
     * Applica le modifiche correnti e salva i dati
     */
    @Override
    public void save() {
        // Nothing happens for a non-editable scenario.
        if (!trenoBase.datiScenario.editabile) {
            return;
        }

        // Applying first means salvaDatiComuniEOrario persists the current service's edits
        // together with the rest.
        applica();			// Se necessario applico le modifiche del servizio corrente

        // Salvo dati comuni e orario
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }
}
