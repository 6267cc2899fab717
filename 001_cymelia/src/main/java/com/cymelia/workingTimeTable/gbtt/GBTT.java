/*
 * Builds a public timetable for one or more corridors and lets the user edit and export it. Added
 * corridors are kept in step in idCorridoi, datiArchiCorridoi, the station-selection model and the
 * corridor model. genera turns the ticked stations into rows with definisciRighe, then
 * definisciTableModel uses ColonneManager and GestoreCoincidenze to fill the GBTT and notes
 * models. The category, collection and family sets edited by the filter widgets are read by
 * filtriSoddisfatti. Settings are read from the saved-values map when the frame opens and written
 * back to it in close.
 */
package com.cymelia.workingTimeTable.gbtt;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainGroupsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.DatiGruppoCollezioni4Rendering;
import com.cymelia.fondamentali.comboBoxModels.GruppoCollezioniComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import com.cymelia.workingTimeTable.LocalitaTipo;
import com.cymelia.workingTimeTable.StazioneSecondaria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;

/**
 * Public timetable (GBTT) of one or more corridors: the stations chosen in the corridors give the
 * rows, the trains that stop there in the chosen days give the columns, with published times,
 * connections to secondary stations and the notes of the passenger connections. Built like the
 * working timetable (WorkingTimeTable), whose bundle it shares.
 */
@SuppressWarnings("serial")
public class GBTT extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainGroupsListListener {

    /**
     * Key of the saved-values map used by caricaDati, salvaDati and esporta. Changing it makes
     * settings saved under the old key unreachable.
     */
    private static final String SALVATAGGI = "GBTT";

    private final TrenoBase trenoBase;
    private final InterfacciaOrario interfacciaOrario;
    /**
     * Loaded in the constructor, which ends the program if the bundle cannot be used, so the rest
     * of the class reads keys from it without checks.
     */
    private ResourceBundle testi;

    /**
     * Starts as the mandatory default code type and is replaced by impostaTipoCodice whenever the
     * combo box names a known type.
     */
    private IDatiTipoCodice tipoCodice;
    private final Map<Integer, DatiLocalita> mapLocalita;
    private final Map<Integer, DatiArco> mapArchi;
    /**
     * Not final: dataRefreshed reloads it when corridors change.
     */
    private Map<Integer, IDatiCorridoio> mapCorridoi;
    /**
     * Not final: dataRefreshed reloads it when collections or collection groups change.
     */
    private Map<Integer, DatiCollezione> mapCollezioni;
    /**
     * Corridor ids in the order of the corridor table. Position k here matches key k of
     * datiArchiCorridoi and the k-th corridor block of the station-selection rows.
     */
    private final List<Integer> idCorridoi = new LinkedList<>();
    /**
     * Keyed by corridor position 0..n-1, not by corridor id. A corridor with k arcs contributes k
     * + 1 station rows, which aggiungiStazioneSecondaria counts to find the corridor of a row.
     */
    private final Map<Integer, List<DatiCorridoioArco>> datiArchiCorridoi = new HashMap<>();

    private final SelezioneLocalitaGBTTTableModel selezioneLocalitaTM;
    private final CorridoiTableModel corridoiTM;
    private GBTTTableModel gbttTM;
    private final NotesTableModel notesTM;

    /**
     * Ids of the ticked categories, changed directly by the checkbox listeners. The value -1 lets
     * trains with category 0 pass filtriSoddisfatti.
     */
    private final Set<Integer> categoriePermesse = new HashSet<>();
    /**
     * Ids of the ticked collections. The value -1 lets trains with no collection pass
     * filtriSoddisfatti.
     */
    private final Set<Integer> collezioniPermesse = new HashSet<>();
    /**
     * Rebuilt from the family text at each generation. The value -1, added when single trains are
     * included, lets trains with no family pass.
     */
    private Set<Integer> famigliePermesse = new HashSet<>();
    /**
     * True only until the first aggiornaListe, so that run ticks every category and collection.
     * Later rebuilds keep what the user chose.
     */
    private boolean primaDefinizioneListe = true;
    private GruppoCollezioniComboBoxModel gruppoCollezioniModel;
    /**
     * Collection checkboxes by collection id, in displayed order. selezionaGruppoCollezioni ticks
     * them from a group.
     */
    private LinkedHashMap<Integer, JCheckBox> mapCheckboxCollezioni;
    /**
     * Set while one of the collection checkboxes or the group combo is being changed by code. It
     * stops them from triggering each other in a loop.
     */
    private boolean isSelectingGroupOfCollections = false;

    /**
     * Rows in normal direction as built by definisciRighe. They stay null until the first
     * generation.
     */
    private List<LocalitaTipo> righeTabella;
    /**
     * Station ids of the rows ticked as request stops, passed on to the GBTT model.
     */
    private List<Integer> fermateRichieste;

    private JComboBox<String> jComboBoxTipiCodice;
    private JComboBox<String> jComboBoxCorridoi;
    private DatePicker datePickerDa;
    private DatePicker datePickerA;
    private JRadioButton jRadioButtonDirezioneNormale;
    private JRadioButton jRadioButtonDirezioneInversa;
    private JTextField jTextFieldTitoloHeader;
    private JTable jTableSelezioni;
    private JTable jTableCorridoi;
    private JTable jTableGBTT;
    private JTable jTableNote;
    private CheckBoxList jListCategoria;
    private CheckBoxList jListCollezione;
    private JComboBox<DatiGruppoCollezioni4Rendering> jComboBoxGruppoCollezioni;
    private JTextArea jTextAreaFamiglie;
    private JCheckBox jCheckBoxIncludeSingleTrains;
    private JComboBox<String> jComboBoxFormatoOrario;
    private JCheckBox jCheckBoxNumeroTreno;
    private JCheckBox jCheckBoxTOC;
    private JCheckBox jCheckBoxOD;
    private JCheckBox jCheckBoxTrainset;
    private JCheckBox jCheckBoxDiagram;
    private JCheckBox jCheckBoxPeriodicita;
    private JCheckBox jCheckBoxVisualizzaFrecce;
    private JCheckBox jCheckBoxAbbreviazioni;
    private JCheckBox jCheckBoxAbbreviazioniOD;
    private JCheckBox jCheckBoxBarreTransiti;
    private JCheckBox jCheckBoxUsaWorking;
    private JCheckBox jCheckBoxTempiNonArrotondati;
    private JCheckBox jCheckBoxOrdinaColonne;
    private JCheckBox jCheckBoxNote;
    private JCheckBox jCheckBoxSoloPasseggeri;
    private JCheckBox jCheckBoxRigheAutomatiche;
    private JComboBox<String> jComboBoxStazioneSecondaria;

    /**
     * The steps run in an order that matters. The table models exist before initComponents builds
     * the tables on them. The code type combo is filled before caricaDati selects the saved name.
     * Lists and corridor names are built only after the settings are loaded.
     */
    public GBTT(TrenoBase tb) {
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.workingTimeTable.testi", TrenoMain.lingua);
            // The program ends when the bundle is missing or its VersioneProgramma differs from
            // the running program's version.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
        mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();

        selezioneLocalitaTM = new SelezioneLocalitaGBTTTableModel(testi, interfacciaOrario, this);
        corridoiTM = new CorridoiTableModel(interfacciaOrario, testi);
        gbttTM = new GBTTTableModel(testi, interfacciaOrario, tb, interfacciaOrario.getDatiComuni().getGestori(), true);
        notesTM = new NotesTableModel(interfacciaOrario, true);
        gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(interfacciaOrario.getRotabili().mapGruppiCollezioni().values(),
                testi.getString("GBWTT.gruppoCollezioniCustom"));

        initComponents();
        setTitle(testi.getString("GBTT.titolo"));

        // Both pickers share one veto policy bounded by the scenario's start and end dates, so no
        // day outside the scenario can be picked.
        CustomVetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        for (DatePicker dp : new DatePicker[]{datePickerDa, datePickerA}) {
            dp.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
            dp.setShowNoneButton(false);
            dp.setVetoPolicy(vp);
        }

        // The combo shows the descriptions, and impostaTipoCodice resolves the chosen one back to
        // a code type by name.
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            jComboBoxTipiCodice.addItem(dtc.getDescrizione());
        }
        caricaDati();
        impostaTipoCodice();
        definisciComboCorridoi();
        aggiornaListe();

        new ExcelAdapter(jTableGBTT);
    }

    private void initComponents() {
        // Closing the window does nothing by itself. The listener routes it through close, so
        // settings are saved and the timetable interface is released before dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });

        jComboBoxTipiCodice = new JComboBox<>();
        // Fires on any selection change, including the ones made by caricaDati, so loading a saved
        // name also applies that code type to every model.
        jComboBoxTipiCodice.addItemListener(evt -> impostaTipoCodice());
        jComboBoxCorridoi = new JComboBox<>();
        datePickerDa = new DatePicker();
        datePickerA = new DatePicker();
        jRadioButtonDirezioneNormale = new JRadioButton(testi.getString("WorkingTimeTable.direzioneNormale"), true);
        jRadioButtonDirezioneInversa = new JRadioButton(testi.getString("WorkingTimeTable.direzioneInversa"));
        ButtonGroup bg = new ButtonGroup();
        bg.add(jRadioButtonDirezioneNormale);
        bg.add(jRadioButtonDirezioneInversa);
        jTextFieldTitoloHeader = new JTextField(20);

        jTableSelezioni = new JTable(selezioneLocalitaTM);
        jTableCorridoi = new JTable(corridoiTM);
        jTableGBTT = new JTable(gbttTM);
        // With one column per train the table keeps its column widths and scrolls sideways instead
        // of squeezing the columns.
        jTableGBTT.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTableNote = new JTable(notesTM);

        jListCategoria = new CheckBoxList();
        jListCollezione = new CheckBoxList();
        jComboBoxGruppoCollezioni = new JComboBox<>(gruppoCollezioniModel);
        // Choosing a group in the combo rewrites the collection checkboxes through
        // selezionaGruppoCollezioni.
        jComboBoxGruppoCollezioni.addActionListener(evt -> selezionaGruppoCollezioni());
        jTextAreaFamiglie = new JTextArea(3, 20);
        jCheckBoxIncludeSingleTrains = new JCheckBox(testi.getString("GBWTT.includiTreniSingoli"), true);

        // The choices come from GBTTTableModel. getFormatoOrario falls back to "HHmm" when nothing
        // is selected.
        jComboBoxFormatoOrario = new JComboBox<>(GBTTTableModel.getSupportedTimeFormatDescriptions().toArray(new String[0]));
        jCheckBoxNumeroTreno = new JCheckBox(testi.getString("GBTT.visualizzaNumeroTreno"), true);
        jCheckBoxTOC = new JCheckBox(testi.getString("GBTT.visualizzaTOC"), true);
        jCheckBoxOD = new JCheckBox(testi.getString("GBTT.visualizzaOD"), true);
        jCheckBoxTrainset = new JCheckBox(testi.getString("GBTT.visualizzaTrainset"), true);
        jCheckBoxDiagram = new JCheckBox(testi.getString("GBTT.visualizzaDiagram"), true);
        jCheckBoxPeriodicita = new JCheckBox(testi.getString("GBTT.visualizzaPeriodicita"), false);
        jCheckBoxVisualizzaFrecce = new JCheckBox(testi.getString("WorkingTimeTable.visualizzaFrecce"), true);
        jCheckBoxAbbreviazioni = new JCheckBox(testi.getString("GBTT.abbreviazioni"), true);
        jCheckBoxAbbreviazioniOD = new JCheckBox(testi.getString("GBTT.abbreviazioniOD"), true);
        jCheckBoxBarreTransiti = new JCheckBox(testi.getString("GBTT.visualizzaBarreTransiti"), true);
        jCheckBoxUsaWorking = new JCheckBox(testi.getString("GBTT.usaWorkingSePubblicatoMancante"), true);
        jCheckBoxTempiNonArrotondati = new JCheckBox(testi.getString("GBTT.consideraTempiNonArrotondati"), false);
        jCheckBoxOrdinaColonne = new JCheckBox(testi.getString("WorkingTimeTable.ordinaColonne"), true);
        jCheckBoxNote = new JCheckBox(testi.getString("GBTT.noteAbilitate"), true);
        jCheckBoxSoloPasseggeri = new JCheckBox(testi.getString("GBTT.soloConnessioniPasseggeri"), true);
        jCheckBoxRigheAutomatiche = new JCheckBox(testi.getString("GBTT.visualizzaRigheAutomatiche"), true);

        jComboBoxStazioneSecondaria = new JComboBox<>();

        // In alto: corridoio, giorni, direzione, titolo, tipo codice, comandi.
        JPanel jPanelComandi = new JPanel(new GridBagLayout());
        int r = 0;
        // r++ gives each call its own grid row. The last call uses r without increment because no
        // row follows.
        riga(jPanelComandi, r++, new JLabel(testi.getString("Generic.tipoCodiceStazioni")), jComboBoxTipiCodice);
        JButton jButtonAggiungiCorridoio = new JButton(testi.getString("WorkingTimeTable.aggiungiStazioniCorridoio"));
        jButtonAggiungiCorridoio.addActionListener(evt -> aggiungiCorridoio());
        riga(jPanelComandi, r++, new JLabel(testi.getString("WorkingTimeTable.corridoio")), affianca(jComboBoxCorridoi, jButtonAggiungiCorridoio));
        riga(jPanelComandi, r++, new JLabel(testi.getString("WorkingTimeTable.data")), affianca(datePickerDa, new JLabel(testi.getString("GBTT.dataFine")), datePickerA));
        riga(jPanelComandi, r++, new JLabel(), affianca(jRadioButtonDirezioneNormale, jRadioButtonDirezioneInversa));
        riga(jPanelComandi, r++, new JLabel(testi.getString("GBWTT.titoloHeader")), jTextFieldTitoloHeader);
        JButton jButtonGenera = new JButton(testi.getString("WorkingTimeTable.genera"));
        jButtonGenera.addActionListener(evt -> genera());
        JButton jButtonEsporta = new JButton(testi.getString("WorkingTimeTable.esporta"));
        jButtonEsporta.addActionListener(evt -> esporta());
        riga(jPanelComandi, r, new JLabel(), affianca(jButtonGenera, jButtonEsporta));

        // Scheda stazioni: filtri per stazione e stazioni secondarie.
        JButton jButtonSeleziona = new JButton(testi.getString("WorkingTimeTable.selezionaGruppo"));
        // The selected view rows are passed unchanged to the model, which decides which of them
        // are stations.
        jButtonSeleziona.addActionListener(evt -> selezioneLocalitaTM.selezionaRighe(jTableSelezioni.getSelectedRows()));
        JButton jButtonDeseleziona = new JButton(testi.getString("WorkingTimeTable.deselezionaGruppo"));
        jButtonDeseleziona.addActionListener(evt -> selezioneLocalitaTM.deselezionaRighe(jTableSelezioni.getSelectedRows()));
        JButton jButtonAggiungiSecondaria = new JButton(testi.getString("GBTT.aggiungiStazioneSecondaria"));
        jButtonAggiungiSecondaria.addActionListener(evt -> aggiungiStazioneSecondaria());
        JButton jButtonRimuoviSecondaria = new JButton(testi.getString("GBTT.rimuoviStazioneSecondaria"));
        jButtonRimuoviSecondaria.addActionListener(evt -> rimuoviStazioneSecondaria());
        JPanel jPanelStazioni = new JPanel(new BorderLayout());
        jPanelStazioni.add(new JScrollPane(jTableSelezioni), BorderLayout.CENTER);
        JPanel jPanelAzioniStazioni = new JPanel(new GridLayout(0, 1, 0, 2));
        jPanelAzioniStazioni.add(affianca(new JLabel(testi.getString("WorkingTimeTable.azioniGruppo")), jButtonSeleziona, jButtonDeseleziona));
        jPanelAzioniStazioni.add(affianca(jComboBoxStazioneSecondaria, jButtonAggiungiSecondaria, jButtonRimuoviSecondaria));
        jPanelStazioni.add(jPanelAzioniStazioni, BorderLayout.SOUTH);

        // Scheda treni: filtri per categoria, collezione e famiglia.
        JPanel jPanelTreni = new JPanel(new GridLayout(1, 3, 4, 0));
        JPanel jPanelCategorie = new JPanel(new BorderLayout());
        jPanelCategorie.add(new JLabel(testi.getString("WorkingTimeTable.filtraPerCategoria")), BorderLayout.NORTH);
        jPanelCategorie.add(new JScrollPane(jListCategoria), BorderLayout.CENTER);
        JPanel jPanelCollezioni = new JPanel(new BorderLayout());
        jPanelCollezioni.add(affianca(new JLabel(testi.getString("WorkingTimeTable.filtraPerCollezione")), jComboBoxGruppoCollezioni), BorderLayout.NORTH);
        jPanelCollezioni.add(new JScrollPane(jListCollezione), BorderLayout.CENTER);
        JPanel jPanelFamiglie = new JPanel(new BorderLayout());
        jPanelFamiglie.add(new JLabel(testi.getString("WorkingTimeTable.filtraPerFamiglia")), BorderLayout.NORTH);
        jPanelFamiglie.add(new JScrollPane(jTextAreaFamiglie), BorderLayout.CENTER);
        jPanelFamiglie.add(jCheckBoxIncludeSingleTrains, BorderLayout.SOUTH);
        jPanelTreni.add(jPanelCategorie);
        jPanelTreni.add(jPanelCollezioni);
        jPanelTreni.add(jPanelFamiglie);

        // Scheda corridoi: ordine e rimozione dei corridoi scelti.
        JButton jButtonSu = new JButton(testi.getString("WorkingTimeTable.su"));
        jButtonSu.addActionListener(evt -> spostaCorridoi(true));
        JButton jButtonGiu = new JButton(testi.getString("WorkingTimeTable.giu"));
        jButtonGiu.addActionListener(evt -> spostaCorridoi(false));
        JButton jButtonElimina = new JButton(testi.getString("WorkingTimeTable.elimina"));
        jButtonElimina.addActionListener(evt -> eliminaCorridoi());
        JButton jButtonEliminaUltimo = new JButton(testi.getString("WorkingTimeTable.eliminaUltimoCorridoio"));
        jButtonEliminaUltimo.addActionListener(evt -> eliminaUltimoCorridoio());
        JButton jButtonEliminaTutte = new JButton(testi.getString("WorkingTimeTable.eliminaTutte"));
        jButtonEliminaTutte.addActionListener(evt -> eliminaTutti());
        JPanel jPanelCorridoi = new JPanel(new BorderLayout());
        jPanelCorridoi.add(new JScrollPane(jTableCorridoi), BorderLayout.CENTER);
        jPanelCorridoi.add(affianca(jButtonSu, jButtonGiu, jButtonElimina, jButtonEliminaUltimo, jButtonEliminaTutte), BorderLayout.SOUTH);

        // Scheda opzioni.
        JPanel jPanelOpzioni = new JPanel(new GridLayout(0, 2, 4, 2));
        jPanelOpzioni.add(affianca(new JLabel(testi.getString("GBTT.formatoOrario")), jComboBoxFormatoOrario));
        // These are the same sixteen boxes that getCaselleOpzioni saves and loads. A box added
        // here persists only if it is added there too.
        for (JCheckBox jcb : new JCheckBox[]{jCheckBoxNumeroTreno, jCheckBoxTOC, jCheckBoxOD, jCheckBoxTrainset, jCheckBoxDiagram,
            jCheckBoxPeriodicita, jCheckBoxVisualizzaFrecce, jCheckBoxAbbreviazioni, jCheckBoxAbbreviazioniOD, jCheckBoxBarreTransiti,
            jCheckBoxUsaWorking, jCheckBoxTempiNonArrotondati, jCheckBoxOrdinaColonne, jCheckBoxNote, jCheckBoxSoloPasseggeri,
            jCheckBoxRigheAutomatiche}) {
            jPanelOpzioni.add(jcb);
        }

        JTabbedPane jTabbedPane = new JTabbedPane();
        jTabbedPane.addTab(testi.getString("WorkingTimeTable.filtriPerStazione"), jPanelStazioni);
        jTabbedPane.addTab(testi.getString("WorkingTimeTable.filtriTreni"), jPanelTreni);
        jTabbedPane.addTab(testi.getString("WorkingTimeTable.gestioneCorridoi"), jPanelCorridoi);
        jTabbedPane.addTab(testi.getString("WorkingTimeTable.tabOpzioni"), new JScrollPane(jPanelOpzioni));

        JPanel jPanelImpostazioni = new JPanel(new BorderLayout(0, 4));
        jPanelImpostazioni.add(jPanelComandi, BorderLayout.NORTH);
        jPanelImpostazioni.add(jTabbedPane, BorderLayout.CENTER);

        JPanel jPanelNote = new JPanel(new BorderLayout());
        jPanelNote.setBorder(BorderFactory.createTitledBorder(testi.getString("GBTT.notesPanelTitle")));
        jPanelNote.add(new JScrollPane(jTableNote), BorderLayout.CENTER);
        JSplitPane jSplitPaneRisultato = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(jTableGBTT), jPanelNote);
        // The timetable gets 80% of any extra height and the notes panel the rest.
        jSplitPaneRisultato.setResizeWeight(0.8);
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPanelImpostazioni, jSplitPaneRisultato);
        // The settings side gets 40% of any extra width and the result side 60%.
        jSplitPane.setResizeWeight(0.4);
        setContentPane(jSplitPane);
        setSize(1200, 750);
    }

    /**
     * Lays out one form row: the left component sits in column 0 anchored west, and the right one
     * fills column 1 and takes all extra width.
     */
    private static void riga(JPanel p, int r, JComponent sinistra, JComponent destra) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = r;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        p.add(sinistra, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(destra, gbc);
    }

    /**
     * Places the components side by side, left-aligned, with 4-pixel horizontal gaps and no
     * vertical gap.
     */
    private static JPanel affianca(JComponent... componenti) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        for (JComponent c : componenti) {
            p.add(c);
        }
        return p;
    }

    /**
     * The code type chosen in the combo box names stations, lines and corridors everywhere.
     */
    private void impostaTipoCodice() {
        // An empty selection, or a name that matches no code type, leaves the current code type
        // and every model unchanged.
        if (jComboBoxTipiCodice.getSelectedItem() == null) {
            return;
        }
        IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipiCodice.getSelectedItem().toString());
        if (dtc == null) {
            return;
        }
        tipoCodice = dtc;
        // The selection and corridor models take the type's id, while the GBTT model takes the
        // type object itself.
        selezioneLocalitaTM.setTipoCodice(tipoCodice.getID());
        corridoiTM.setIdTipoCodice(tipoCodice.getID());
        gbttTM.setTipoCodice(tipoCodice);
        // The secondary-station choices become every location that has a name in this code type,
        // sorted ignoring case. Locations with no such name cannot be picked.
        List<String> nomi = new ArrayList<>();
        for (DatiLocalita dl : mapLocalita.values()) {
            if (dl.getDescrizione(tipoCodice) != null) {
                nomi.add(dl.getDescrizione(tipoCodice));
            }
        }
        Collections.sort(nomi, String.CASE_INSENSITIVE_ORDER);
        jComboBoxStazioneSecondaria.removeAllItems();
        for (String s : nomi) {
            jComboBoxStazioneSecondaria.addItem(s);
        }
        // Category names depend on the code type, so the filter lists are rebuilt. The current
        // ticks survive because primaDefinizioneListe is false after the first build.
        aggiornaListe();
    }

    private void definisciComboCorridoi() {
        // Holds corridor names only. aggiungiCorridoio maps the chosen name back to an id.
        List<String> nomi = new LinkedList<>();
        for (IDatiCorridoio dc : mapCorridoi.values()) {
            nomi.add(dc.getNomeCorridoio());
        }
        Collections.sort(nomi, String.CASE_INSENSITIVE_ORDER);
        jComboBoxCorridoi.removeAllItems();
        for (String s : nomi) {
            jComboBoxCorridoi.addItem(s);
        }
    }

    private void aggiungiCorridoio() {
        if (jComboBoxCorridoi.getSelectedItem() == null) {
            return;
        }
        String nome = jComboBoxCorridoi.getSelectedItem().toString();
        // The first entry with an equal name wins. If two corridors share a name, which one that
        // is depends on the map's iteration order.
        for (Map.Entry<Integer, IDatiCorridoio> e : mapCorridoi.entrySet()) {
            if (e.getValue().getNomeCorridoio().equals(nome)) {
                aggiungiCorridoio(e.getKey());
                return;
            }
        }
    }

    /**
     * Appends the corridor to all four stores in step. The key datiArchiCorridoi.size() is the new
     * position, for example key 2 for the third corridor. Nothing stops the same corridor from
     * being added twice.
     */
    void aggiungiCorridoio(int idCorridoio) {
        List<DatiCorridoioArco> nuoviDati = mapCorridoi.get(idCorridoio).getDatiCorridoioArchi();
        idCorridoi.add(idCorridoio);
        datiArchiCorridoi.put(datiArchiCorridoi.size(), nuoviDati);
        selezioneLocalitaTM.addCorridoio(nuoviDati, mapLocalita, mapArchi);
        corridoiTM.addCorridoio(idCorridoio);
    }

    /**
     * Moves the selected corridors one place in both models, then repeats the move in idCorridoi
     * and datiArchiCorridoi.
     */
    private void spostaCorridoi(boolean su) {
        int[] daSpostare = jTableCorridoi.getSelectedRows();
        if (su) {
            corridoiTM.spostaCorridoiSu(daSpostare);
            selezioneLocalitaTM.spostaCorridoiSu(daSpostare);
        } else {
            corridoiTM.spostaCorridoiGiu(daSpostare);
            selezioneLocalitaTM.spostaCorridoiGiu(daSpostare);
        }
        // Moving up takes indices in ascending order and moving down in descending order, so
        // adjacent selections shift as a block. Selecting 1 and 2 of A,B,C and moving up swaps 1
        // with 0, then 2 with 1, giving B,C,A.
        for (int k = 0; k < daSpostare.length; k++) {
            int i = su ? daSpostare[k] : daSpostare[daSpostare.length - 1 - k];
            int j = su ? i - 1 : i + 1;
            // A swap that would go before the first corridor or past the last one is skipped.
            if (i >= 0 && j >= 0 && i < idCorridoi.size() && j < idCorridoi.size()) {
                Collections.swap(idCorridoi, i, j);
                List<DatiCorridoioArco> temp = datiArchiCorridoi.get(i);
                datiArchiCorridoi.put(i, datiArchiCorridoi.get(j));
                datiArchiCorridoi.put(j, temp);
            }
        }
    }

    private void eliminaCorridoi() {
        int confirm = TrenoOptionPane.showConfirmDialog(this, testi.getString("WorkingTimeTable.ConfermaEliminaCorridoio"), testi.getString("WorkingTimeTable.TitoloConfermaEliminaCorridoio"), 7);
        if (confirm == 12) {
            return;
        }
        int[] daRimuovere = jTableCorridoi.getSelectedRows();
        corridoiTM.deleteCorridoi(daRimuovere);
        selezioneLocalitaTM.deleteCorridoi(daRimuovere);
        // Removes from the highest index down so each removal leaves the lower indices valid. With
        // an int argument, remove deletes by position, not by corridor id.
        for (int i = daRimuovere.length - 1; i >= 0; i--) {
            idCorridoi.remove(daRimuovere[i]);
        }
        // The removals leave gaps in the positions, so the arc lists are rekeyed 0..n-1 in the new
        // order.
        ricostruisciDatiArchiCorridoi();
    }

    private void eliminaUltimoCorridoio() {
        selezioneLocalitaTM.removeUltimoCorridoio();
        corridoiTM.deleteUltimoCorridoio();
        // With no corridors left the id list is left as it is and only rebuilt.
        if (!idCorridoi.isEmpty()) {
            idCorridoi.remove(idCorridoi.size() - 1);
        }
        ricostruisciDatiArchiCorridoi();
    }

    private void eliminaTutti() {
        int confirm = TrenoOptionPane.showConfirmDialog(this, testi.getString("WorkingTimeTable.ConfermaEliminaTutti"), testi.getString("WorkingTimeTable.TitoloConfermaEliminaTutti"), 7);
        if (confirm == 12) {
            return;
        }
        // All four stores are emptied together so their positions stay aligned.
        idCorridoi.clear();
        datiArchiCorridoi.clear();
        selezioneLocalitaTM.azzera();
        corridoiTM.resettaListaCorridoi();
    }

    /**
     * Rebuilds the map so key k holds the arcs of the k-th corridor in idCorridoi.
     * aggiungiStazioneSecondaria and spostaCorridoi rely on that.
     */
    private void ricostruisciDatiArchiCorridoi() {
        datiArchiCorridoi.clear();
        for (int idCorr : idCorridoi) {
            datiArchiCorridoi.put(datiArchiCorridoi.size(), mapCorridoi.get(idCorr).getDatiCorridoioArchi());
        }
    }

    /**
     * Inserts the station chosen in the combo box as a secondary station right after the selected
     * row, inside the corridor that row belongs to.
     */
    private void aggiungiStazioneSecondaria() {
        int selRow = jTableSelezioni.getSelectedRow();
        // Table row r is index r - 1 in the model's station accessors, as
        // rimuoviStazioneSecondaria also uses. A selection below 1, or no station chosen, shows
        // the error and inserts nothing.
        if (selRow < 1 || jComboBoxStazioneSecondaria.getSelectedItem() == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GBTT.nessunaRigaSelezionata"), testi.getString("WorkingTimeTable.Errore"), 2);
            return;
        }
        Integer idLocalita = null;
        // The loop does not stop at a match, so when two locations share the chosen name the last
        // one in the map's order is used.
        for (DatiLocalita dl : mapLocalita.values()) {
            if (jComboBoxStazioneSecondaria.getSelectedItem().equals(dl.getDescrizione(tipoCodice))) {
                idLocalita = dl.idLocalita;
            }
        }
        if (idLocalita == null) {
            return;
        }
        int pos = selRow; // la riga dopo quella selezionata, con la riga di selezione esclusa
        // Corridor of the row: the primary rows before it, counted against each corridor's size.
        int primarie = 0;
        // Counts the primary rows among model indices 0..pos-1, which include the selected station
        // itself.
        for (int i = 0; i < pos; i++) {
            if (selezioneLocalitaTM.getStazioneSecondaria(i) == null) {
                primarie++;
            }
        }
        // Used when no corridor block reaches that count: the last corridor, or 0 with none, and a
        // station count of 0.
        int idCorridoio = idCorridoi.isEmpty() ? 0 : idCorridoi.get(idCorridoi.size() - 1);
        int nLocalitaCorridoio = 0;
        int conta = 0;
        // Corridors with 3 and 4 arcs hold 4 and 5 stations. For 6 primary rows: 6 <= 0 + 4 fails
        // and conta becomes 4, then 6 <= 4 + 5 holds, so the row lies in the second corridor and n
        // is 5.
        for (int i = 0; i < idCorridoi.size(); i++) {
            int n = datiArchiCorridoi.get(i).size() + 1;
            if (primarie <= conta + n) {
                idCorridoio = idCorridoi.get(i);
                nLocalitaCorridoio = n;
                break;
            }
            conta += n;
        }
        selezioneLocalitaTM.aggiungiStazioneSecondaria(pos, new StazioneSecondaria(idLocalita, idCorridoio, nLocalitaCorridoio));
    }

    private void rimuoviStazioneSecondaria() {
        int selRow = jTableSelezioni.getSelectedRow();
        // Only a secondary-station row can be removed. Selecting a corridor station does nothing.
        if (selRow < 1 || selezioneLocalitaTM.getStazioneSecondaria(selRow - 1) == null) {
            return;
        }
        selezioneLocalitaTM.rimuoviStazioneSecondaria(selRow - 1);
    }

    /**
     * One row per chosen arrival or departure of the selected stations, in corridor order.
     * Secondary stations give rows flagged secondary; a ticked "sec" on a corridor station shows
     * the connections there; ticked "req" stations are request stops.
     */
    private void definisciRighe() {
        boolean direzioneNormale = jRadioButtonDirezioneNormale.isSelected();
        // The selection model has one row more than there are stations, so that row is left out.
        int nRighe = selezioneLocalitaTM.getRowCount() - 1;
        Map<Integer, Set<Integer>> mapLocalitaArchi = new HashMap<>();
        // First pass, primary stations only: gathers the arcs before and after each occurrence in
        // the chosen direction. A station that appears in two corridors gets the arcs of both.
        // Negative arc values are not added.
        for (int i = 0; i < nRighe; i++) {
            if (selezioneLocalitaTM.getStazioneSecondaria(i) != null) {
                continue;
            }
            int idLocalita = selezioneLocalitaTM.getIdLocalita(i);
            int idArcoPrec = direzioneNormale ? selezioneLocalitaTM.getArco(i - 1) : selezioneLocalitaTM.getArcoInv(i - 1);
            int idArcoSucc = direzioneNormale ? selezioneLocalitaTM.getArco(i) : selezioneLocalitaTM.getArcoInv(i);
            Set<Integer> archi = mapLocalitaArchi.computeIfAbsent(idLocalita, k -> new HashSet<>());
            if (idArcoPrec >= 0) {
                archi.add(idArcoPrec);
            }
            if (idArcoSucc >= 0) {
                archi.add(idArcoSucc);
            }
        }

        // Both lists are rebuilt from scratch at each call, so earlier generations leave nothing
        // behind.
        righeTabella = new LinkedList<>();
        fermateRichieste = new LinkedList<>();
        for (int i = 0; i < nRighe; i++) {
            // Second pass: only ticked rows become timetable rows.
            if (!selezioneLocalitaTM.isSelectedRiga(i)) {
                continue;
            }
            StazioneSecondaria ss = selezioneLocalitaTM.getStazioneSecondaria(i);
            // A secondary row uses its own station and the arcs gathered for that station as a
            // primary station. A station that is primary nowhere gets an empty arc list.
            int idLocalita = ss != null ? ss.idLocalita : selezioneLocalitaTM.getIdLocalita(i);
            List<Integer> archi = new ArrayList<>(mapLocalitaArchi.getOrDefault(idLocalita, new HashSet<>()));
            // Arrival and departure each get their own row, with arrival first when both are
            // ticked.
            if (selezioneLocalitaTM.isSelectedArrivo(i)) {
                LocalitaTipo lt = new LocalitaTipo(idLocalita, archi);
                lt.setDatoArrivo();
                aggiungiRiga(lt, ss != null, i);
            }
            if (selezioneLocalitaTM.isSelectedPartenza(i)) {
                LocalitaTipo lt = new LocalitaTipo(idLocalita, archi);
                lt.setDatoPartenza();
                aggiungiRiga(lt, ss != null, i);
            }
            // Request stops come only from primary stations.
            if (ss == null && selezioneLocalitaTM.isSelectedRequested(i)) {
                fermateRichieste.add(idLocalita);
            }
        }
    }

    private void aggiungiRiga(LocalitaTipo lt, boolean secondaria, int i) {
        if (secondaria) {
            lt.setSecondaria(true);
        } else {
            lt.setMostraConnessioni(selezioneLocalitaTM.isSelectedSecondaria(i));
        }
        // The same station with the same kind of row twice is one row with both arcs.
        if (righeTabella.contains(lt)) {
            // The row keeps the position of its first occurrence and only gains the new arcs. The
            // flags of the later copy are dropped.
            righeTabella.get(righeTabella.indexOf(lt)).addArchi(lt.getArchi());
            return;
        }
        righeTabella.add(lt);
    }

    /**
     * The rows in the opposite direction: stations in reverse order, the rows of one station
     * keeping their order.
     */
    private List<LocalitaTipo> getRigheDirezioneOpposta(List<LocalitaTipo> righeDirette) {
        // Holds the index where the previous row went. A row of the same station as that row goes
        // right after it, and any other row goes to the front.
        List<LocalitaTipo> righeInverse = new LinkedList<>();
        int ultimoInserimento = -1;
        for (LocalitaTipo ld : righeDirette) {
            if (ultimoInserimento == -1) {
                righeInverse.add(ld);
                ultimoInserimento = 0;
                continue;
            }
            if (ld.getIdLocalita() == righeInverse.get(ultimoInserimento).getIdLocalita()) {
                ultimoInserimento++;
            } else {
                ultimoInserimento = 0;
            }
            // For rows A-arr, A-dep, B-arr, B-dep, C-dep, the inserts give C-dep, B-arr, B-dep,
            // A-arr, A-dep.
            righeInverse.add(ultimoInserimento, ld);
        }
        return righeInverse;
    }

    private void aggiornaFamigliePermesse() {
        // The set is replaced at each call, so only the current text counts. The value -1 lets
        // trains with no family pass.
        famigliePermesse = new HashSet<>(interfacciaOrario.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(jTextAreaFamiglie.getText()));
        if (jCheckBoxIncludeSingleTrains.isSelected()) {
            famigliePermesse.add(-1);
        }
    }

    private void genera() {
        // Rows must be built before anything else, since the station check and definisciTableModel
        // both read them.
        definisciRighe();
        Set<Integer> stazioni = new HashSet<>();
        for (LocalitaTipo lt : righeTabella) {
            stazioni.add(lt.getIdLocalita());
        }
        // Counts distinct stations, so the arrival and departure rows of a single station count as
        // one and are rejected. On rejection nothing is built and the models keep their earlier
        // content.
        if (stazioni.size() < 2) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.SelezionareAlmenoDueStazioni"), testi.getString("WorkingTimeTable.Errore"), 2);
            return;
        }
        // Families are read here so that edits to the text since the last run take effect.
        aggiornaFamigliePermesse();
        definisciTableModel();
        // The warning about multiple stations comes after the table is built and does not stop it.
        List<String> multiple = selezioneLocalitaTM.getStazioniMultiple();
        if (!multiple.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GBTT.stazioniMultiple"), String.join(", ", multiple)), testi.getString("WorkingTimeTable.warning"), 2);
        }
    }

    /**
     * Builds the columns for the chosen days and fills the GBTT and notes models.
     */
    void definisciTableModel() {
        // Needs righeTabella and fermateRichieste from definisciRighe, which genera runs first.
        boolean direzioneNormale = jRadioButtonDirezioneNormale.isSelected();
        boolean usaWorking = jCheckBoxUsaWorking.isSelected();
        int giornataDa = trenoBase.datiScenario.giornoDaData(datePickerDa.getDate());
        // An end day before the start day is raised to it. Start day 5 with end day 3 gives days
        // 5..5.
        int giornataA = Math.max(giornataDa, trenoBase.datiScenario.giornoDaData(datePickerA.getDate()));

        // The reversed rows are derived again at each run, and righeTabella itself stays in normal
        // order.
        List<LocalitaTipo> righe = direzioneNormale ? righeTabella : getRigheDirezioneOpposta(righeTabella);
        ColonneManager cm = new ColonneManager(interfacciaOrario, usaWorking, jCheckBoxOrdinaColonne.isSelected());
        cm.setGiornate(giornataDa, giornataA);
        cm.setRighe(righe);
        cm.definisciColonne(categoriePermesse, collezioniPermesse, famigliePermesse);
        // Secondary rows, and rows with neither arrival nor departure, add no trains. They only
        // take part in connections and coincidences.
        for (LocalitaTipo lt : righe) {
            if (lt.isSecondaria() || !(lt.isDatoArrivo() || lt.isDatoPartenza())) {
                continue;
            }
            cm.addTreni(this, lt, direzioneNormale);
        }
        List<ColonnaGBTT> colonne = cm.getColonne();
        // Connections to secondary stations are defined only after every column exists.
        cm.definisciConnessioni(selezioneLocalitaTM.getMapStazioniSecondarie());

        GestoreCoincidenze gestoreCoincidenze = new GestoreCoincidenze(interfacciaOrario, usaWorking);
        gestoreCoincidenze.creaCoincidenze(righe, colonne);
        Map<DatiTrenoCorrispondente, String> identificativi = cm.getIdentificativiManovre(jCheckBoxSoloPasseggeri.isSelected());

        // Only trains that have a column get their paths collected below.
        Set<IDTreno> treniTabella = new HashSet<>();
        for (ColonnaGBTT col : colonne) {
            treniTabella.add(col.getIdTreno());
        }
        // Starts at hour 0 of the start date and spans 24 hours per day. Days 5 to 7 give 72
        // hours.
        TimeInterval timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerDa.getDate(), 0, 24 * (giornataA - giornataDa + 1));
        Map<IDTreno, LinkedList<DatiPercorso>> mapVisualizzazioni = new HashMap<>();
        // Asks for paths on every arc of the network and keeps them per train in the order
        // returned.
        for (DatiPercorso dp : interfacciaOrario.getViste().getPercorsi(timeInterval, mapArchi.keySet())) {
            if (treniTabella.contains(dp.idTreno)) {
                mapVisualizzazioni.computeIfAbsent(dp.idTreno, k -> new LinkedList<>()).addLast(dp);
            }
        }

        boolean note = jCheckBoxNote.isSelected();
        // The notes flag goes to both models so the table and the notes list agree.
        gbttTM.setNoteAbilitate(note);
        // Set again here because the code type may have changed since the model was last filled.
        gbttTM.setTipoCodice(tipoCodice);
        gbttTM.setData(righe, colonne, identificativi, mapVisualizzazioni, mapLocalita, fermateRichieste, gestoreCoincidenze,
                jCheckBoxVisualizzaFrecce.isSelected(), jCheckBoxAbbreviazioni.isSelected(), jCheckBoxAbbreviazioniOD.isSelected(),
                jCheckBoxNumeroTreno.isSelected(), jCheckBoxTOC.isSelected(), jCheckBoxOD.isSelected(), jCheckBoxTrainset.isSelected(),
                jCheckBoxDiagram.isSelected(), jCheckBoxBarreTransiti.isSelected(), usaWorking,
                jCheckBoxTempiNonArrotondati.isSelected(), jCheckBoxPeriodicita.isSelected(), getFormatoOrario());
        notesTM.setNoteAbilitate(note);
        notesTM.definisciManovre(identificativi, tipoCodice, mapLocalita, usaWorking);
    }

    private String getFormatoOrario() {
        // "HHmm" is also the default that caricaDati applies when no format was saved.
        return jComboBoxFormatoOrario.getSelectedItem() == null ? "HHmm" : jComboBoxFormatoOrario.getSelectedItem().toString();
    }

    private void esporta() {
        // An empty GBTT model means nothing has been generated, so export stops with a message.
        if (gbttTM.getRowCount() == 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("WorkingTimeTable.wttNonCreata"), testi.getString("WorkingTimeTable.wttNonCreataTitolo"), 2);
            return;
        }
        // An empty title field becomes null, meaning no heading title.
        String headingTitle = jTextFieldTitoloHeader.getText().isEmpty() ? null : jTextFieldTitoloHeader.getText();
        // The bottom borders are taken from the station selection, depending on the automatic-rows
        // option and on whether the direction is reversed.
        GBTTTableWriter tw = new GBTTTableWriter(headingTitle, gbttTM.getRowHeaders(), jCheckBoxNumeroTreno.isSelected(),
                selezioneLocalitaTM.getRigheBordiInferiori(jCheckBoxRigheAutomatiche.isSelected(), !jRadioButtonDirezioneNormale.isSelected()),
                notesTM.getNote(), getFormatoOrario());
        List<TableModel> tms = new ArrayList<>();
        tms.add(gbttTM);
        List<String> titoli = new ArrayList<>();
        titoli.add("GBTT");
        // The writer gets the same saved-values map as this frame and a single sheet titled
        // "GBTT".
        tw.launchWriter(this, trenoBase.getValoriSalvati(SALVATAGGI), tms, titoli);
    }

    private void aggiornaListe() {
        aggiornaListaCategoria();
        aggiornaListaCollezione();
        primaDefinizioneListe = false;
    }

    private void aggiornaListaCategoria() {
        // Category ids map to names in the current code type, ordered by id first and then by name
        // through ordinaPerNome.
        Map<Integer, String> nomi = new TreeMap<>();
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            // A category with no name in this code type is listed with an empty label.
            nomi.put(dct.getID(), dct.getDescrizione(tipoCodice) == null ? "" : dct.getDescrizione(tipoCodice));
        }
        List<JCheckBox> caselle = new LinkedList<>();
        for (Map.Entry<Integer, String> e : ordinaPerNome(nomi).entrySet()) {
            final int idCat = e.getKey();
            if (primaDefinizioneListe) {
                categoriePermesse.add(idCat);
            }
            JCheckBox jcb = new JCheckBox(e.getValue(), categoriePermesse.contains(idCat));
            // The listener edits categoriePermesse directly, and the next generation reads it
            // through filtriSoddisfatti.
            jcb.addItemListener(evt -> {
                if (jcb.isSelected()) {
                    categoriePermesse.add(idCat);
                } else {
                    categoriePermesse.remove(idCat);
                }
            });
            caselle.add(jcb);
        }
        jListCategoria.setListData(caselle.toArray(new JCheckBox[0]));
    }

    private void aggiornaListaCollezione() {
        // Replaced at each rebuild, so selezionaGruppoCollezioni always works on the checkboxes
        // being shown.
        mapCheckboxCollezioni = new LinkedHashMap<>();
        Map<Integer, String> nomi = new TreeMap<>();
        for (Map.Entry<Integer, DatiCollezione> e : mapCollezioni.entrySet()) {
            nomi.put(e.getKey(), e.getValue().descrizione == null ? "" : e.getValue().descrizione);
        }
        for (Map.Entry<Integer, String> e : ordinaPerNome(nomi).entrySet()) {
            final int idColl = e.getKey();
            if (primaDefinizioneListe) {
                collezioniPermesse.add(idColl);
            }
            JCheckBox jcb = new JCheckBox(e.getValue(), collezioniPermesse.contains(idColl));
            jcb.addItemListener(evt -> {
                if (jcb.isSelected()) {
                    collezioniPermesse.add(idColl);
                } else {
                    collezioniPermesse.remove(idColl);
                }
                // A manual tick switches the group combo to the entry with id -1, unless a group
                // is being applied, in which case the flag is already set.
                if (!isSelectingGroupOfCollections) {
                    isSelectingGroupOfCollections = true;
                    gruppoCollezioniModel.setSelectedItemById(-1);
                    isSelectingGroupOfCollections = false;
                }
            });
            mapCheckboxCollezioni.put(idColl, jcb);
        }
        jListCollezione.setListData(mapCheckboxCollezioni.values().toArray(new JCheckBox[0]));
    }

    private static Map<Integer, String> ordinaPerNome(Map<Integer, String> map) {
        List<Map.Entry<Integer, String>> list = new ArrayList<>(map.entrySet());
        // List.sort is stable, so equal names keep the ascending id order of the TreeMap. The
        // LinkedHashMap keeps the sorted order.
        list.sort((o1, o2) -> o1.getValue().compareToIgnoreCase(o2.getValue()));
        Map<Integer, String> result = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> e : list) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    private void selezionaGruppoCollezioni() {
        // Returns when the change came from a collection checkbox setting the combo, which stops
        // the two from calling each other.
        if (isSelectingGroupOfCollections) {
            return;
        }
        isSelectingGroupOfCollections = true;
        DatiGruppoCollezioni dgc = gruppoCollezioniModel.getSelectedObject();
        if (dgc != null && mapCheckboxCollezioni != null) {
            for (Map.Entry<Integer, JCheckBox> e : mapCheckboxCollezioni.entrySet()) {
                // Ticks exactly the collections in the group and unticks all others. Each change
                // fires its checkbox listener, which updates collezioniPermesse but does not reset
                // the group.
                e.getValue().setSelected(dgc.getCollezioniIncluse().contains(e.getKey()));
            }
        }
        jListCollezione.repaintAll();
        isSelectingGroupOfCollections = false;
    }

    /**
     * Verifica che il treno soddisfi i filtri per categoria, collezione e famiglia.
     */
    public boolean filtriSoddisfatti(IDTreno idTreno) {
        // A train passes only when all three tests hold. Each test accepts either the train's own
        // id or -1 for a missing value: category 0, no collection, or no family.
        int idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
        Integer idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
        return (categoriePermesse.contains(idClassifica) || (idClassifica == 0 && categoriePermesse.contains(-1)))
                && (collezioniPermesse.contains(idCollezione) || (idCollezione == null && collezioniPermesse.contains(-1)))
                && (famigliePermesse.contains(idTreno.getIDFamiglia()) || (idTreno.getIDFamiglia() == null && famigliePermesse.contains(-1)));
    }

    /**
     * @return true if both arcs exist and are parallel (same origin and destination)
     */
    public static boolean areArcsParallel(InterfacciaOrario interfacciaOrario, Integer idArco1, Integer idArco2) {
        // Direction matters: an arc from A to B and one from B to A are not parallel, because
        // origin is compared with origin.
        if (idArco1 == null || idArco2 == null) {
            return false;
        }
        DatiArco da1 = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco1);
        DatiArco da2 = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco2);
        if (da1 == null || da2 == null) {
            return false;
        }
        return da1.idLocalitaProvenienza == da2.idLocalitaProvenienza && da1.idLocalitaDestinazione == da2.idLocalitaDestinazione;
    }

    private void caricaDati() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(SALVATAGGI);
        SalvataggiFrame.carica(this, valoriSalvati);
        // Selecting the name fires impostaTipoCodice. A name absent from the non-editable combo
        // leaves the selection unchanged.
        if (valoriSalvati.get("TipoCodice") != null) {
            jComboBoxTipiCodice.setSelectedItem(valoriSalvati.get("TipoCodice"));
        } else {
            jComboBoxTipiCodice.setSelectedItem(tipoCodice.getDescrizione());
        }
        // Dates are saved as dd/MM/yyyy text and read back by impostaData.
        impostaData(datePickerDa, valoriSalvati.get("DataDa"));
        impostaData(datePickerA, valoriSalvati.get("DataA"));
        // Only a saved false switches to the reverse direction. A missing value keeps normal.
        if (!(boolean) valoriSalvati.getOrDefault("DirezioneNormale", true)) {
            jRadioButtonDirezioneInversa.setSelected(true);
        }
        jTextFieldTitoloHeader.setText(valoriSalvati.getOrDefault("TitoloHeader", "").toString());
        jTextAreaFamiglie.setText(valoriSalvati.getOrDefault("FiltroFamiglie", "").toString());
        jCheckBoxIncludeSingleTrains.setSelected((boolean) valoriSalvati.getOrDefault("IncludiTreniSingoli", true));
        // Like the code type, a saved format that is not among the choices leaves the current
        // selection.
        jComboBoxFormatoOrario.setSelectedItem(valoriSalvati.getOrDefault("FormatoOrario", "HHmm"));
        @SuppressWarnings("unchecked")
        Map<String, Boolean> opzioni = (Map<String, Boolean>) valoriSalvati.getOrDefault("Opzioni", new HashMap<String, Boolean>());
        // Only the options present in the saved map are changed. The rest keep the defaults set in
        // initComponents.
        for (Map.Entry<String, JCheckBox> e : getCaselleOpzioni().entrySet()) {
            if (opzioni.containsKey(e.getKey())) {
                e.getValue().setSelected(opzioni.get(e.getKey()));
            }
        }
    }

    private void impostaData(DatePicker dp, Object salvata) {
        try {
            // A missing saved date gives the scenario start date.
            dp.setDate(salvata != null ? new SimpleDateFormat("dd/MM/yyyy").parse(salvata.toString()) : trenoBase.datiScenario.dataInizio);
        } catch (Exception ex) {
            // A date that cannot be parsed, or one the veto policy rejects, falls back to the
            // scenario start date. If that is rejected too, the picker keeps its date.
            try {
                dp.setDate(trenoBase.datiScenario.dataInizio);
            } catch (PropertyVetoException ignored) {
            }
        }
    }

    /**
     * The keys are the names under which the options sit in the saved map. Renaming one drops its
     * saved value at the next load.
     */
    private Map<String, JCheckBox> getCaselleOpzioni() {
        Map<String, JCheckBox> caselle = new LinkedHashMap<>();
        caselle.put("NumeroTreno", jCheckBoxNumeroTreno);
        caselle.put("TOC", jCheckBoxTOC);
        caselle.put("OD", jCheckBoxOD);
        caselle.put("Trainset", jCheckBoxTrainset);
        caselle.put("Diagram", jCheckBoxDiagram);
        caselle.put("Periodicita", jCheckBoxPeriodicita);
        caselle.put("Frecce", jCheckBoxVisualizzaFrecce);
        caselle.put("Abbreviazioni", jCheckBoxAbbreviazioni);
        caselle.put("AbbreviazioniOD", jCheckBoxAbbreviazioniOD);
        caselle.put("BarreTransiti", jCheckBoxBarreTransiti);
        caselle.put("UsaWorking", jCheckBoxUsaWorking);
        caselle.put("TempiNonArrotondati", jCheckBoxTempiNonArrotondati);
        caselle.put("OrdinaColonne", jCheckBoxOrdinaColonne);
        caselle.put("Note", jCheckBoxNote);
        caselle.put("SoloPasseggeri", jCheckBoxSoloPasseggeri);
        caselle.put("RigheAutomatiche", jCheckBoxRigheAutomatiche);
        return caselle;
    }

    private void salvaDati() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(SALVATAGGI);
        // Writes into the same map that caricaDati reads, so any key not written here keeps its
        // earlier value.
        SalvataggiFrame.salva(this, valoriSalvati);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        valoriSalvati.put("TipoCodice", jComboBoxTipiCodice.getSelectedItem());
        Date da = datePickerDa.getDate();
        Date a = datePickerA.getDate();
        // A date left empty is not written, so the previously saved date survives.
        if (da != null) {
            valoriSalvati.put("DataDa", sdf.format(da));
        }
        if (a != null) {
            valoriSalvati.put("DataA", sdf.format(a));
        }
        valoriSalvati.put("DirezioneNormale", jRadioButtonDirezioneNormale.isSelected());
        valoriSalvati.put("TitoloHeader", jTextFieldTitoloHeader.getText());
        valoriSalvati.put("FiltroFamiglie", jTextAreaFamiglie.getText());
        valoriSalvati.put("IncludiTreniSingoli", jCheckBoxIncludeSingleTrains.isSelected());
        valoriSalvati.put("FormatoOrario", getFormatoOrario());
        Map<String, Boolean> opzioni = new HashMap<>();
        for (Map.Entry<String, JCheckBox> e : getCaselleOpzioni().entrySet()) {
            opzioni.put(e.getKey(), e.getValue().isSelected());
        }
        valoriSalvati.put("Opzioni", opzioni);
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Settings are saved while the widgets still exist, then the timetable interface is
        // released, and only then is the window disposed.
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        if (dataRefreshedList == null) {
            return;
        }
        // Any corridor change list, even an empty one, reloads the corridors and the corridor
        // names. Unlike the collection check below, emptiness is not tested.
        if (dataRefreshedList.corridoiModificati != null) {
            mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
            corridoiTM.aggiornaMapCorridoi();
            definisciComboCorridoi();
        }
        if ((dataRefreshedList.collezioniModificate != null && !dataRefreshedList.collezioniModificate.isEmpty())
                || (dataRefreshedList.gruppiCollezioniModificati != null && !dataRefreshedList.gruppiCollezioniModificati.isEmpty())) {
            mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
            // The selected group id is remembered before the group model is replaced, and
            // reselected once the collection checkboxes have been rebuilt.
            int idGruppoSelezionato = gruppoCollezioniModel.getSelectedItemId();
            gruppoCollezioniModel = GruppoCollezioniComboBoxModel.creaNuovo(interfacciaOrario.getRotabili().mapGruppiCollezioni().values(),
                    testi.getString("GBWTT.gruppoCollezioniCustom"));
            jComboBoxGruppoCollezioni.setModel(gruppoCollezioniModel);
            aggiornaListaCollezione();
            gruppoCollezioniModel.setSelectedItemById(idGruppoSelezionato);
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void updateTrainGroupsList(String trainGroupsList) {
        // Only the text changes here. It becomes the family filter at the next generation through
        // aggiornaFamigliePermesse.
        jTextAreaFamiglie.setText(trainGroupsList);
    }
}
