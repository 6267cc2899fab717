/*
 * Builds a control window that loads, for each chosen station with tracks, a separate
 * OccupazioneBinariCircolatoForm drawing one planned day's occupations against a range of actual
 * days, taken from the database or from a chosen file. Settings flow one way: the tabs hold them,
 * caricaStazioni validates them, preparaSorgenteCircolato picks the data source, and carica pushes
 * them into each form's panel before it computes. The forms map, keyed by station, is the shared
 * state that listeners, list refreshes and close all walk, while formConFocus decides which window
 * the track and train lists describe. Two lock flags keep list rebuilds and construction from
 * triggering reloads, and settings are kept in a general map and a per-scenario map, read in the
 * constructor and written back in close.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.ColoredListCellRenderer;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiColoredListCellModel;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import com.michaelbaranov.microba.calendar.DatePicker;

/**
 * Track occupation history: for each selected station a window (OccupazioneBinariCircolatoForm)
 * shows the planned occupations of one day with, over each of them, how often the track was
 * actually held over a range of days, read from the actual running data of the database or from a
 * simulation file. Settings are kept like those of OccupazioneBinari.
 */
@SuppressWarnings("serial")
public class OccupazioneBinariCircolato extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Key under which both saved-settings maps of this window are stored, read in the constructor
     * and written in close.
     */
    private static final String SALVATAGGI = "OccupazioneBinariCircolato";

    private final TrenoBase trenoBase;
    private final InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * Planned and actual timetables built from the database on demand; dataRefreshed sets both to
     * null when trains or families change so the next load rebuilds them.
     */
    private PianificatoTreni pt;
    private CircolatoTreni ct;
    /**
     * File-based source of actual data; nomeFileCaricato is the trimmed name it was read from,
     * compared on each load to decide whether the file must be read again.
     */
    private InterfacciaFile interfacciaFile;
    private String nomeFileCaricato;
    /** While true, the station list and dataRefreshed do not reload the windows */
    protected boolean refreshStazioneLocked = true;
    /**
     * Set while the station list's data and selection are replaced in code, so the selection
     * listener does not overwrite stazioniSelezionate with a half-built selection.
     */
    private boolean bloccoRefreshJListLocalita = false;
    private IDatiTipoCodice tipoCodice;
    /**
     * Stations chosen by the user, kept as locality objects rather than names so the choice
     * survives a change of code type, which changes the displayed names.
     */
    private final Set<IDatiLocalita> stazioniSelezionate = new HashSet<>();
    private final TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    /**
     * One window per station; insertion order is kept, so print and the list refreshes see windows
     * in the order they were first opened.
     */
    private final Map<IDatiLocalita, OccupazioneBinariCircolatoForm> forms = new LinkedHashMap<>();
    /**
     * Window whose tracks and trains fill the side lists; set to the first window opened when none
     * is focused and cleared when all windows are closed.
     */
    private OccupazioneBinariCircolatoForm formConFocus = null;
    /**
     * Deletion thread for the selected stations; eliminaGiri starts no new one while this is not
     * null.
     */
    public ThreadCancellazioneGiriCircolato threadCancellazioneGiri;

    private JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;
    private DatePicker datePickerGiorno;
    private JTextField jTextOraInizio;
    private JTextField jTextDurata;
    private DatePicker datePickerCircolatoDal;
    private DatePicker datePickerCircolatoAl;
    private JCheckBox[] jCheckBoxGiorniSettimana;
    private JCheckBox jCheckBoxUsaFile;
    private JTextField jTextFile;
    private JButton jButtonSfoglia;
    private JCheckBox jCheckBoxAncheDefault;
    private JCheckBox jCheckBoxOccupazioni;
    private JCheckBox jCheckBoxMostraComposizioni;
    private JCheckBox jCheckBoxShowCollections;
    private JComboBox<String> jComboBoxVisualizzazioneTrainNumber;
    private JTextField jTextFieldSeparatoreNumeroTreno;
    private JRadioButton jRadioButtonColoriCategorie;
    private JRadioButton jRadioButtonColoriTreni;
    private JRadioButton jRadioButtonColoriTOC;
    private JSpinner jSpinnerIntervalloTaccheCorte;
    private JSpinner jSpinnerIntervalloTaccheLunghe;
    private JSpinner jSpinnerIntervalloTaccheGrigie;
    private JCheckBox jCheckBoxRigheOrizzontali;
    private JCheckBox jCheckBoxTaccheCorte;
    private JCheckBox jCheckBoxTaccheLunghe;
    private JCheckBox jCheckBoxTaccheGrigie;
    private JSpinner jSpinnerPassoIstogramma;
    private CheckBoxList jListBinari;
    private JList<String> jListLocalita;
    private JList<DatiColoredListCellModel> jListTreni;
    private JButton jButtonCarica;
    private JButton jButtonSalvaImmagine;
    private JButton jButtonEliminaGiri;
    private JButton jButtonSaveChanges;
    private JButton jButtonAnnulla;

    public OccupazioneBinariCircolato(TrenoBase tb) {
        this.trenoBase = tb;
        try {
            // The text bundle must carry the same program version as the running program; a
            // mismatch or a missing bundle ends the process at once.
            testi = ResourceBundle.getBundle("com.cymelia.occupazioneBinari.testi", TrenoMain.lingua);
            // controllo che la versione della finestra sia la stessa di quella attuale
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // The timetable interface is obtained for this window and handed back in close through
        // releaseInterfacciaOrario.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

        initComponents();
        aggiornaBottoneSalva(interfacciaOrario, jButtonSaveChanges);
        setTitle(testi.getString("OccupazioneBinariCircolato.titolo"));

        // The pickers are limited to the scenario's date range.
        CustomVetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        // Each picker shows day/month/year and refuses dates outside the scenario, so a saved date
        // outside it falls back to its default in impostaData.
        for (DatePicker dp : new DatePicker[]{datePickerGiorno, datePickerCircolatoDal, datePickerCircolatoAl}) {
            dp.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
            dp.setShowNoneButton(false);
            dp.setVetoPolicy(vp);
        }

        // General settings shared across databases (hours, appearance, tick intervals, weekdays),
        // while valoriSalvatiScenario holds the dates, file, code type and stations of this
        // scenario only.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossDatabase(SALVATAGGI);
        SalvataggiFrame.carica(this, valoriSalvati);
        Map<String, Object> valoriSalvatiScenario = trenoBase.getValoriSalvati(SALVATAGGI);

        // The planned day and the start of the actual range default to the scenario's first day,
        // the end of the range to its last day.
        impostaData(datePickerGiorno, valoriSalvatiScenario.get("Data"), trenoBase.datiScenario.dataInizio);
        impostaData(datePickerCircolatoDal, valoriSalvatiScenario.get("DataCircolatoDal"), trenoBase.datiScenario.dataInizio);
        impostaData(datePickerCircolatoAl, valoriSalvatiScenario.get("DataCircolatoAl"), trenoBase.datiScenario.dataFine);
        jTextFile.setText(valoriSalvatiScenario.getOrDefault("File", "").toString());
        jCheckBoxUsaFile.setSelected((boolean) valoriSalvatiScenario.getOrDefault("UsaFile", false));
        jTextOraInizio.setText(valoriSalvati.getOrDefault("OraInizio", "0").toString());
        // The key "OraFine" holds the duration in hours, not an end hour; close writes the
        // duration text back under the same key.
        jTextDurata.setText(valoriSalvati.getOrDefault("OraFine", "24").toString());
        // The saved index selects the train-number format; the combo is filled from
        // TrainNumberFormat.values() in the same order, so indices match enum positions.
        jComboBoxVisualizzazioneTrainNumber.setSelectedIndex(Integer.parseInt(valoriSalvati.getOrDefault("VisualizzazioneTrainNumber", 0).toString()));
        jTextFieldSeparatoreNumeroTreno.setText(valoriSalvati.getOrDefault("SeparatoreNumeroTreno", "#").toString());
        jCheckBoxAncheDefault.setSelected((boolean) valoriSalvati.getOrDefault("AncheDefault", true));
        jCheckBoxOccupazioni.setSelected((boolean) valoriSalvati.getOrDefault("ConsideraOccupazioni", true));
        jCheckBoxMostraComposizioni.setSelected((boolean) valoriSalvati.getOrDefault("MostraComposizioni", false));
        jCheckBoxShowCollections.setSelected((boolean) valoriSalvati.getOrDefault("VisualizzaCollezioni", true));
        jSpinnerIntervalloTaccheCorte.setValue(valoriSalvati.getOrDefault("IntervalloTaccheCorte", 1));
        jSpinnerIntervalloTaccheLunghe.setValue(valoriSalvati.getOrDefault("IntervalloTaccheLunghe", 5));
        jSpinnerIntervalloTaccheGrigie.setValue(valoriSalvati.getOrDefault("IntervalloTaccheGrigie", 60));
        jCheckBoxRigheOrizzontali.setSelected((boolean) valoriSalvati.getOrDefault("MostraRigheOrizzontali", true));
        jCheckBoxTaccheCorte.setSelected((boolean) valoriSalvati.getOrDefault("MostraTaccheCorte", true));
        jCheckBoxTaccheLunghe.setSelected((boolean) valoriSalvati.getOrDefault("MostraTaccheLunghe", true));
        jCheckBoxTaccheGrigie.setSelected((boolean) valoriSalvati.getOrDefault("MostraTaccheGrigie", true));
        jSpinnerPassoIstogramma.setValue(valoriSalvati.getOrDefault("PassoIstogramma", DettagliOccupazioneBinariCircolato.STEP_ISTOGRAMMA_DEFAULT));
        // Stored are the excluded weekdays as indices 0 to 6, Sunday first; an absent entry leaves
        // all seven boxes checked.
        @SuppressWarnings("unchecked")
        Set<Integer> giorniEsclusi = (Set<Integer>) valoriSalvati.getOrDefault("GiorniSettimanaEsclusi", new HashSet<Integer>());
        for (int i = 0; i < 7; i++) {
            jCheckBoxGiorniSettimana[i].setSelected(!giorniEsclusi.contains(i));
        }
        // A saved colour mode selects exactly one of the three grouped radio buttons; with nothing
        // saved, colouring by category is chosen.
        Treni.SelezioneColoreTrenoEnum colore = Treni.SelezioneColoreTrenoEnum.valueOf((String) valoriSalvati.getOrDefault("SelezioneColoreTreno", Treni.SelezioneColoreTrenoEnum.DA_CATEGORIA.name()));
        jRadioButtonColoriTreni.setSelected(colore == Treni.SelezioneColoreTrenoEnum.DA_TRENO);
        jRadioButtonColoriCategorie.setSelected(colore == Treni.SelezioneColoreTrenoEnum.DA_CATEGORIA);
        jRadioButtonColoriTOC.setSelected(colore == Treni.SelezioneColoreTrenoEnum.DA_TOC);

        // Without a saved code type the model is asked to select ID 0; tipoCodice is then taken
        // from whatever item the model ends up selecting.
        int idTipoCodice = valoriSalvatiScenario.get("IDTipoCodice") != null ? Integer.parseInt(valoriSalvatiScenario.get("IDTipoCodice").toString()) : 0;
        tipoCodiceComboBoxModel.setSelectedItemId(idTipoCodice);
        tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
        // Saved station IDs are matched against the current infrastructure; IDs of localities no
        // longer present are dropped silently.
        @SuppressWarnings("unchecked")
        Set<Integer> stazioni = (Set<Integer>) valoriSalvatiScenario.getOrDefault("SetStazioni", new HashSet<Integer>());
        Map<Integer, DatiLocalita> mapLoc = interfacciaOrario.getInfrastruttura().mapLocalita();
        for (int idLoc : stazioni) {
            if (mapLoc.get(idLoc) != null) {
                stazioniSelezionate.add(mapLoc.get(idLoc));
            }
        }

        // In a read-only scenario the delete and save buttons are hidden, so neither action can be
        // started from here.
        if (!trenoBase.datiScenario.editabile) {
            jButtonEliminaGiri.setVisible(false);
            jButtonSaveChanges.setVisible(false);
        }
        // Runs last because aggiornaNomiStazione fills the station list from stazioniSelezionate
        // and clears refreshStazioneLocked, which stays true until then so listeners fired while
        // settings were restored cause no reloads.
        aggiornaFile();
        aggiornaNomiStazione();
    }

    /**
     * Parses a saved "dd/MM/yyyy" text or uses the default when nothing is saved; a parse failure
     * or a date refused by the veto policy also falls back to the default, and if the default is
     * refused too the picker keeps its current date.
     */
    private static void impostaData(DatePicker dp, Object salvata, Date predefinita) {
        try {
            dp.setDate(salvata != null ? new SimpleDateFormat("dd/MM/yyyy").parse(salvata.toString()) : predefinita);
        } catch (Exception ex) {
            try {
                dp.setDate(predefinita);
            } catch (PropertyVetoException ignored) {
            }
        }
    }

    /**
     * Creates every control, wires listeners that reload or repaint the station windows, and lays
     * out four tabs, the action buttons, a station/train split and the save/cancel row.
     */
    private void initComponents() {
        // Closing through the title bar goes through close so settings are saved and the station
        // windows disposed rather than the frame just being hidden.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });

        jComboBoxTipiCodice = new JComboBox<>(tipoCodiceComboBoxModel);
        // A new code type changes station and track names, so the station list is rebuilt and the
        // track list relabelled, but not while construction or a rebuild holds the lock.
        jComboBoxTipiCodice.addItemListener(evt -> {
            if (!refreshStazioneLocked) {
                aggiornaNomiStazione();
                aggiornaListaBinari();
            }
        });
        datePickerGiorno = new DatePicker();
        jTextOraInizio = new JTextField(4);
        jTextDurata = new JTextField(4);
        datePickerCircolatoDal = new DatePicker();
        datePickerCircolatoAl = new DatePicker();
        jCheckBoxUsaFile = new JCheckBox(testi.getString("OccupazioneBinariCircolato.usaFile"));
        jCheckBoxUsaFile.addActionListener(evt -> aggiornaFile());
        jTextFile = new JTextField(20);
        jButtonSfoglia = new JButton(testi.getString("OccupazioneBinariCircolato.sfoglia"));
        jButtonSfoglia.addActionListener(evt -> scegliFile());

        // Giorni della settimana nell'ordine di Calendar, da domenica (1) a sabato (7).
        String[] nomiGiorni = new DateFormatSymbols(TrenoMain.lingua).getShortWeekdays();
        // getShortWeekdays is indexed by Calendar constants, with Sunday at 1, so box i shows the
        // name at Calendar.SUNDAY + i: box 0 is Sunday and box 6 Saturday, matching the
        // sunday..saturday flags set in carica.
        jCheckBoxGiorniSettimana = new JCheckBox[7];
        JPanel jPanelGiorni = new JPanel(new GridLayout(1, 7));
        for (int i = 0; i < 7; i++) {
            jCheckBoxGiorniSettimana[i] = new JCheckBox(nomiGiorni[Calendar.SUNDAY + i], true);
            jPanelGiorni.add(jCheckBoxGiorniSettimana[i]);
        }
        jPanelGiorni.setBorder(BorderFactory.createTitledBorder(testi.getString("OccupazioneBinariCircolato.giorniSettimana")));

        jCheckBoxAncheDefault = new JCheckBox(testi.getString("OccupazioneBinari.mostraDefault"));
        jCheckBoxOccupazioni = new JCheckBox(testi.getString("OccupazioneBinari.mostraOccupazioni"));
        jCheckBoxMostraComposizioni = new JCheckBox(testi.getString("OccupazioneBinari.mostraComposizione"));
        jCheckBoxShowCollections = new JCheckBox(testi.getString("OccupazioneBinari.visualizzaCollections"));
        // These four options change what the panel computes, so each toggle recalculates every
        // open window through ricaricaFinestre.
        for (JCheckBox jcb : new JCheckBox[]{jCheckBoxAncheDefault, jCheckBoxOccupazioni, jCheckBoxMostraComposizioni, jCheckBoxShowCollections}) {
            jcb.addActionListener(evt -> ricaricaFinestre());
        }
        jComboBoxVisualizzazioneTrainNumber = new JComboBox<>();
        for (TrainNumberFormat tnf : TrainNumberFormat.values()) {
            jComboBoxVisualizzazioneTrainNumber.addItem(testi.getString(tnf.getResourceDescriptor()));
        }
        jComboBoxVisualizzazioneTrainNumber.addActionListener(evt -> ricaricaFinestre());
        jTextFieldSeparatoreNumeroTreno = new JTextField(3);
        // The separator is applied when the field loses focus rather than on each keystroke, so a
        // full recalculation runs once per edit.
        jTextFieldSeparatoreNumeroTreno.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                ricaricaFinestre();
            }
        });
        jRadioButtonColoriCategorie = new JRadioButton(testi.getString("OccupazioneBinari.coloriCategorie"));
        jRadioButtonColoriTreni = new JRadioButton(testi.getString("OccupazioneBinari.coloriTreni"));
        jRadioButtonColoriTOC = new JRadioButton(testi.getString("OccupazioneBinari.coloriTOC"));
        ButtonGroup buttonGroupColori = new ButtonGroup();
        for (JRadioButton jrb : new JRadioButton[]{jRadioButtonColoriCategorie, jRadioButtonColoriTreni, jRadioButtonColoriTOC}) {
            buttonGroupColori.add(jrb);
            jrb.addActionListener(evt -> ricaricaFinestre());
        }

        // Tick intervals are at least 1 and unbounded above; the minimum of 1 keeps intervals from
        // being zero or negative.
        jSpinnerIntervalloTaccheCorte = new JSpinner(new SpinnerNumberModel(1, 1, null, 1));
        jSpinnerIntervalloTaccheLunghe = new JSpinner(new SpinnerNumberModel(5, 1, null, 1));
        jSpinnerIntervalloTaccheGrigie = new JSpinner(new SpinnerNumberModel(60, 1, null, 1));
        // Tick interval changes only update and repaint each panel, without recomputing
        // occupations; the field is set and the update method is also called with the same value.
        jSpinnerIntervalloTaccheCorte.addChangeListener(evt -> {
            for (OccupazioneBinariCircolatoForm f : forms.values()) {
                f.occupazioneBinariCircolatoPanel.intervalloTaccheCorte = (Integer) jSpinnerIntervalloTaccheCorte.getValue();
                f.occupazioneBinariCircolatoPanel.updateTaccheCorte((Integer) jSpinnerIntervalloTaccheCorte.getValue());
                f.occupazioneBinariCircolatoPanel.repaint();
            }
        });
        jSpinnerIntervalloTaccheLunghe.addChangeListener(evt -> {
            for (OccupazioneBinariCircolatoForm f : forms.values()) {
                f.occupazioneBinariCircolatoPanel.intervalloTaccheLunghe = (Integer) jSpinnerIntervalloTaccheLunghe.getValue();
                f.occupazioneBinariCircolatoPanel.updateTaccheLunghe((Integer) jSpinnerIntervalloTaccheLunghe.getValue());
                f.occupazioneBinariCircolatoPanel.repaint();
            }
        });
        jSpinnerIntervalloTaccheGrigie.addChangeListener(evt -> {
            for (OccupazioneBinariCircolatoForm f : forms.values()) {
                f.occupazioneBinariCircolatoPanel.intervalloTaccheGrigie = (Integer) jSpinnerIntervalloTaccheGrigie.getValue();
                f.occupazioneBinariCircolatoPanel.updateTaccheGrigie((Integer) jSpinnerIntervalloTaccheGrigie.getValue());
                f.occupazioneBinariCircolatoPanel.repaint();
            }
        });

        jCheckBoxRigheOrizzontali = new JCheckBox(testi.getString("OccupazioneBinariCircolato.mostraRigheOrizzontali"));
        // Display toggles of the details tab act on every open panel directly, with no
        // recalculation and no lock check.
        jCheckBoxRigheOrizzontali.addActionListener(evt -> forms.values().forEach(f -> f.occupazioneBinariCircolatoPanel.updateMostraRigheOrizzontali(jCheckBoxRigheOrizzontali.isSelected())));
        jCheckBoxTaccheCorte = new JCheckBox(testi.getString("OccupazioneBinariCircolato.mostraTaccheCorte"));
        jCheckBoxTaccheCorte.addActionListener(evt -> forms.values().forEach(f -> f.occupazioneBinariCircolatoPanel.updateMostraTaccheCorte(jCheckBoxTaccheCorte.isSelected())));
        jCheckBoxTaccheLunghe = new JCheckBox(testi.getString("OccupazioneBinariCircolato.mostraTaccheLunghe"));
        jCheckBoxTaccheLunghe.addActionListener(evt -> forms.values().forEach(f -> f.occupazioneBinariCircolatoPanel.updateMostraTaccheLunghe(jCheckBoxTaccheLunghe.isSelected())));
        jCheckBoxTaccheGrigie = new JCheckBox(testi.getString("OccupazioneBinariCircolato.mostraTaccheGrigie"));
        jCheckBoxTaccheGrigie.addActionListener(evt -> forms.values().forEach(f -> f.occupazioneBinariCircolatoPanel.updateMostraTaccheGrigie(jCheckBoxTaccheGrigie.isSelected())));
        jSpinnerPassoIstogramma = new JSpinner(new SpinnerNumberModel(DettagliOccupazioneBinariCircolato.STEP_ISTOGRAMMA_DEFAULT, 1, null, 10));
        // The histogram step starts at the panel class's default, steps by 10, and is passed to
        // each open panel as it changes.
        jSpinnerPassoIstogramma.addChangeListener(evt -> forms.values().forEach(f -> f.occupazioneBinariCircolatoPanel.updateHistogramStep(getPassoIstogramma())));

        jListBinari = new CheckBoxList();
        jListLocalita = new JList<>();
        // Each selection change replaces stazioniSelezionate, unless the list is being refilled in
        // code.
        jListLocalita.addListSelectionListener(evt -> jListLocalitaValueChanged());
        jListTreni = new JList<>();
        jListTreni.setCellRenderer(new ColoredListCellRenderer());

        jButtonCarica = new JButton(testi.getString("OccupazioneBinari.carica"));
        jButtonCarica.addActionListener(evt -> caricaStazioni());
        jButtonSalvaImmagine = new JButton(testi.getString("OccupazioneBinari.salvaScreenshot"));
        jButtonSalvaImmagine.addActionListener(evt -> print());
        jButtonEliminaGiri = new JButton(testi.getString("OccupazioneBinari.eliminaGiri"));
        jButtonEliminaGiri.addActionListener(evt -> eliminaGiri());
        jButtonSaveChanges = new JButton(testi.getString("OccupazioneBinari.salva"));
        jButtonSaveChanges.addActionListener(evt -> save());
        jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
        jButtonAnnulla.addActionListener(evt -> close());

        // Scheda dei dati: giorno pianificato, finestra oraria, sorgente e periodo del circolato.
        JPanel jPanelDati = new JPanel(new GridBagLayout());
        // Rows are numbered with a running counter so adding a row in the middle needs no
        // renumbering; the last call adds an empty filler panel.
        int riga = 0;
        aggiungiRiga(jPanelDati, riga++, new JLabel(testi.getString("Generic.tipoCodice")), jComboBoxTipiCodice);
        aggiungiRiga(jPanelDati, riga++, new JLabel(testi.getString("OccupazioneBinari.giorno")), datePickerGiorno);
        JPanel jPanelOre = new JPanel(new GridLayout(1, 2, 4, 0));
        jPanelOre.add(jTextOraInizio);
        jPanelOre.add(jTextDurata);
        aggiungiRiga(jPanelDati, riga++, new JLabel(testi.getString("OccupazioneBinari.oraDurata")), jPanelOre);
        aggiungiRiga(jPanelDati, riga++, new JLabel(testi.getString("OccupazioneBinariCircolato.circolatoDal")), datePickerCircolatoDal);
        aggiungiRiga(jPanelDati, riga++, new JLabel(testi.getString("OccupazioneBinariCircolato.circolatoAl")), datePickerCircolatoAl);
        // A null right-hand component makes the row span both columns, as for the weekday panel
        // and the check boxes.
        aggiungiRiga(jPanelDati, riga++, jPanelGiorni, null);
        aggiungiRiga(jPanelDati, riga++, jCheckBoxUsaFile, null);
        aggiungiRiga(jPanelDati, riga++, jTextFile, jButtonSfoglia);
        // An empty JPanel in the last row takes all vertical slack (see aggiungiRiga), keeping the
        // real rows packed at the top.
        aggiungiRiga(jPanelDati, riga, new JPanel(), null);

        JPanel jPanelAspetto = new JPanel(new GridBagLayout());
        riga = 0;
        aggiungiRiga(jPanelAspetto, riga++, jCheckBoxAncheDefault, null);
        aggiungiRiga(jPanelAspetto, riga++, jCheckBoxOccupazioni, null);
        aggiungiRiga(jPanelAspetto, riga++, jCheckBoxMostraComposizioni, null);
        aggiungiRiga(jPanelAspetto, riga++, jCheckBoxShowCollections, null);
        aggiungiRiga(jPanelAspetto, riga++, new JLabel(testi.getString("OccupazioneBinari.visualizzazioneNumeroTreno")), jComboBoxVisualizzazioneTrainNumber);
        aggiungiRiga(jPanelAspetto, riga++, new JLabel(testi.getString("OccupazioneBinari.separatoreNumeroTreno")), jTextFieldSeparatoreNumeroTreno);
        aggiungiRiga(jPanelAspetto, riga++, jRadioButtonColoriCategorie, null);
        aggiungiRiga(jPanelAspetto, riga++, jRadioButtonColoriTreni, null);
        aggiungiRiga(jPanelAspetto, riga++, jRadioButtonColoriTOC, null);
        aggiungiRiga(jPanelAspetto, riga++, new JLabel(testi.getString("OccupazioneBinari.intervalloTaccheCorte")), jSpinnerIntervalloTaccheCorte);
        aggiungiRiga(jPanelAspetto, riga++, new JLabel(testi.getString("OccupazioneBinari.intervalloTaccheLunghe")), jSpinnerIntervalloTaccheLunghe);
        aggiungiRiga(jPanelAspetto, riga++, new JLabel(testi.getString("OccupazioneBinari.intervalloTaccheGrigie")), jSpinnerIntervalloTaccheGrigie);
        aggiungiRiga(jPanelAspetto, riga, new JPanel(), null);

        JPanel jPanelDettagli = new JPanel(new GridBagLayout());
        riga = 0;
        aggiungiRiga(jPanelDettagli, riga++, jCheckBoxRigheOrizzontali, null);
        aggiungiRiga(jPanelDettagli, riga++, jCheckBoxTaccheCorte, null);
        aggiungiRiga(jPanelDettagli, riga++, jCheckBoxTaccheLunghe, null);
        aggiungiRiga(jPanelDettagli, riga++, jCheckBoxTaccheGrigie, null);
        aggiungiRiga(jPanelDettagli, riga++, new JLabel(testi.getString("OccupazioneBinariCircolato.passoIstogramma")), jSpinnerPassoIstogramma);
        aggiungiRiga(jPanelDettagli, riga, new JPanel(), null);

        JTabbedPane jTabbedPane = new JTabbedPane();
        jTabbedPane.addTab(testi.getString("OccupazioneBinariCircolato.circolato"), jPanelDati);
        jTabbedPane.addTab(testi.getString("OccupazioneBinari.aspetto"), jPanelAspetto);
        jTabbedPane.addTab(testi.getString("OccupazioneBinariCircolato.dettagli"), jPanelDettagli);
        jTabbedPane.addTab(testi.getString("OccupazioneBinari.binari"), new JScrollPane(jListBinari));

        JPanel jPanelBottoni = new JPanel(new GridLayout(0, 1, 0, 4));
        jPanelBottoni.add(jButtonCarica);
        jPanelBottoni.add(jButtonSalvaImmagine);
        jPanelBottoni.add(jButtonEliminaGiri);

        JPanel jPanelSinistro = new JPanel(new BorderLayout(0, 6));
        jPanelSinistro.setBorder(BorderFactory.createEtchedBorder());
        jPanelSinistro.add(jTabbedPane, BorderLayout.CENTER);
        jPanelSinistro.add(jPanelBottoni, BorderLayout.SOUTH);

        JPanel jPanelStazioni = new JPanel(new BorderLayout());
        jPanelStazioni.add(new JLabel(testi.getString("OccupazioneBinari.stazioni")), BorderLayout.NORTH);
        jPanelStazioni.add(new JScrollPane(jListLocalita), BorderLayout.CENTER);
        JPanel jPanelTreni = new JPanel(new BorderLayout());
        jPanelTreni.add(new JLabel(testi.getString("OccupazioneBinari.listaTreni")), BorderLayout.NORTH);
        jPanelTreni.add(new JScrollPane(jListTreni), BorderLayout.CENTER);
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPanelStazioni, jPanelTreni);
        jSplitPane.setResizeWeight(0.5);
        jSplitPane.setDividerLocation(220);

        JPanel jPanelSotto = new JPanel(new BorderLayout());
        jPanelSotto.add(jButtonSaveChanges, BorderLayout.WEST);
        jPanelSotto.add(jButtonAnnulla, BorderLayout.EAST);

        JPanel contenuto = new JPanel(new BorderLayout(6, 6));
        contenuto.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        contenuto.add(jPanelSinistro, BorderLayout.WEST);
        contenuto.add(jSplitPane, BorderLayout.CENTER);
        contenuto.add(jPanelSotto, BorderLayout.SOUTH);
        setContentPane(contenuto);
        setSize(900, 650);
    }

    /**
     * Adds one row to a two-column GridBag: a label-like component in column 0 and the control in
     * column 1, which takes the extra width.
     */
    private static void aggiungiRiga(JPanel p, int riga, JComponent sinistra, JComponent destra) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = riga;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        if (destra == null) {
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            // Only an empty panel gets vertical weight, so only filler rows stretch; the weekday
            // panel, which has children, keeps its height.
            if (sinistra instanceof JPanel && ((JPanel) sinistra).getComponentCount() == 0) {
                gbc.weighty = 1;
            }
            p.add(sinistra, gbc);
            return;
        }
        gbc.gridx = 0;
        p.add(sinistra, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        p.add(destra, gbc);
    }

    /**
     * The file path and browse button are enabled only while the file source is chosen; their
     * contents are kept when disabled.
     */
    private void aggiornaFile() {
        jTextFile.setEnabled(jCheckBoxUsaFile.isSelected());
        jButtonSfoglia.setEnabled(jCheckBoxUsaFile.isSelected());
    }

    /**
     * Starts the chooser at the current path when one is typed and writes back the absolute path
     * only when the user confirms.
     */
    private void scegliFile() {
        JFileChooser fc = new JFileChooser();
        if (!jTextFile.getText().isEmpty()) {
            fc.setSelectedFile(new File(jTextFile.getText()));
        }
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextFile.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Rebuilds the station list: the localities with tracks, by name in the chosen code type;
     * the selection is carried over by name.
     */
    private void aggiornaNomiStazione() {
        // Holds the lock through the whole rebuild so the combo and checkbox listeners cannot
        // reload windows while names and selection are inconsistent.
        refreshStazioneLocked = true;
        IDatiTipoCodice nuovoTipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
        // The current selection is turned back into localities using the old code type still in
        // tipoCodice, because the displayed names belong to it; once tipoCodice changes those
        // names may no longer match. An empty selection leaves stazioniSelezionate as it was,
        // which is how the constructor's restored stations survive the first call.
        if (!jListLocalita.getSelectedValuesList().isEmpty()) {
            stazioniSelezionate.clear();
            Map<String, IDatiLocalita> mapDL = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice);
            for (String nomeLoc : jListLocalita.getSelectedValuesList()) {
                if (mapDL.get(nomeLoc) != null) {
                    stazioniSelezionate.add(mapDL.get(nomeLoc));
                }
            }
        }
        tipoCodice = nuovoTipoCodice;
        // Names are sorted ignoring case, and a name shared by two localities appears once; only
        // localities with at least one track and a name in the chosen code type are listed.
        TreeSet<String> stazioni = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (IDatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            Map<Integer, DatiBinario> binari = interfacciaOrario.getInfrastruttura().getBinariStazione(dl.getID());
            if (binari != null && !binari.isEmpty() && dl.getDescrizione(tipoCodice) != null) {
                stazioni.add(dl.getDescrizione(tipoCodice));
            }
        }
        // Open windows relabel themselves with the new code type; their occupations are not
        // recomputed here.
        for (OccupazioneBinariCircolatoForm f : forms.values()) {
            f.occupazioneBinariCircolatoPanel.setTipoCodice(tipoCodice);
        }
        bloccoRefreshJListLocalita = true;
        List<String> nomi = new ArrayList<>(stazioni);
        jListLocalita.setListData(nomi.toArray(new String[0]));
        // Each selected locality is looked up by its name in the new code type; a locality with no
        // name there, or no tracks, gives index -1 and is not reselected, though it stays in
        // stazioniSelezionate.
        int[] indici = stazioniSelezionate.stream().mapToInt(dl -> nomi.indexOf(dl.getDescrizione(tipoCodice))).filter(i -> i >= 0).toArray();
        jListLocalita.setSelectedIndices(indici);
        bloccoRefreshJListLocalita = false;
        refreshStazioneLocked = false;
    }

    /**
     * Rebuilds stazioniSelezionate from the names now selected, resolved through the current code
     * type; names with no locality are skipped.
     */
    private void jListLocalitaValueChanged() {
        if (bloccoRefreshJListLocalita) {
            return;
        }
        stazioniSelezionate.clear();
        Map<String, IDatiLocalita> mapDL = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice);
        for (String nomeLoc : jListLocalita.getSelectedValuesList()) {
            if (mapDL.get(nomeLoc) != null) {
                stazioniSelezionate.add(mapDL.get(nomeLoc));
            }
        }
    }

    /**
     * IDs of the rolling-stock collections whose active flag is set, given to each panel with its
     * station so only those collections are drawn.
     */
    private Set<Integer> getCollezioniAttive() {
        Set<Integer> collSet = new HashSet<>();
        for (Map.Entry<Integer, DatiCollezione> entry : interfacciaOrario.getRotabili().mapCollezioni().entrySet()) {
            if (entry.getValue().attivo) {
                collSet.add(entry.getKey());
            }
        }
        return collSet;
    }

    /**
     * Reads the colour mode from the radio group; with none selected it returns DA_TRENO.
     */
    private Treni.SelezioneColoreTrenoEnum getSelezioneColoreTrenoEnum() {
        if (jRadioButtonColoriTOC.isSelected()) {
            return Treni.SelezioneColoreTrenoEnum.DA_TOC;
        }
        if (jRadioButtonColoriCategorie.isSelected()) {
            return Treni.SelezioneColoreTrenoEnum.DA_CATEGORIA;
        }
        return Treni.SelezioneColoreTrenoEnum.DA_TRENO;
    }

    boolean isMostraRigheOrizzontali() {
        return jCheckBoxRigheOrizzontali.isSelected();
    }

    boolean isMostraTaccheCorte() {
        return jCheckBoxTaccheCorte.isSelected();
    }

    boolean isMostraTaccheLunghe() {
        return jCheckBoxTaccheLunghe.isSelected();
    }

    boolean isMostraTaccheGrigie() {
        return jCheckBoxTaccheGrigie.isSelected();
    }

    /**
     * The spinner model holds Integer values, so the cast matches what it returns.
     */
    int getPassoIstogramma() {
        return (Integer) jSpinnerPassoIstogramma.getValue();
    }

    /**
     * The source of the actual data: the file when chosen (read again when its name changes),
     * otherwise the database. Null with a message when the file cannot be read.
     */
    private boolean preparaSorgenteCircolato() {
        // Returns false after showing a warning when the chosen file cannot be read; true means
        // interfacciaFile or ct is ready for carica.
        if (jCheckBoxUsaFile.isSelected()) {
            String nomeFile = jTextFile.getText().trim();
            // The file is read only when none is loaded or the trimmed path differs from the last
            // one loaded; with the same path, edits made to the file meanwhile are not picked up.
            if (interfacciaFile == null || !nomeFile.equals(nomeFileCaricato)) {
                InterfacciaFile iFile = InterfacciaFile.createNew(new File(nomeFile), interfacciaOrario, true);
                try {
                    iFile.caricaFile();
                } catch (Exception ex) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("OccupazioneBinariCircolato.erroreFile"), testi.getString("OccupazioneBinariCircolato.titolo"), JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                // Windows are built with the source current at their creation, so after a new file
                // loads they are disposed and carica opens fresh ones; on a read failure the old
                // file and windows stay.
                chiudiFinestre();
                interfacciaFile = iFile;
                nomeFileCaricato = nomeFile;
            }
        } else {
            // Going back to the database drops the loaded file and closes the windows built on it,
            // so a later file load reads the file again.
            if (interfacciaFile != null) {
                chiudiFinestre();
                interfacciaFile = null;
                nomeFileCaricato = null;
            }
            // The actual timetable is built only when missing; dataRefreshed clears it after train
            // or family changes, and the windows holding the old one are closed first.
            if (ct == null) {
                chiudiFinestre();
                // The planned timetable is kept when only ct was cleared and reused to build the
                // new actual one.
                if (pt == null) {
                    pt = new PianificatoTreni(interfacciaOrario, trenoBase);
                }
                ct = new CircolatoTreni(interfacciaOrario, trenoBase, pt);
            }
        }
        return true;
    }

    /**
     * Disposes every station window and empties the map; formConFocus is cleared so the side lists
     * do not refer to a disposed window.
     */
    private void chiudiFinestre() {
        for (OccupazioneBinariCircolatoForm f : forms.values()) {
            f.dispose();
        }
        forms.clear();
        formConFocus = null;
    }

    /**
     * Validates the hours and the actual range, prepares the source, loads or refreshes each
     * selected station, closes windows of stations no longer selected, and refreshes both side
     * lists.
     */
    private void caricaStazioni() {
        int oraInizio;
        int durata;
        try {
            // Start hour must be 0 to 23; text that is not a number is mapped to -1 so it fails
            // the same check.
            oraInizio = Integer.parseInt(jTextOraInizio.getText().trim());
        } catch (NumberFormatException ex) {
            oraInizio = -1;
        }
        if (oraInizio < 0 || oraInizio >= 24) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("OccupazioneBinari.oraInizioNonValida"), testi.getString("OccupazioneBinari.oraInizioNonValidaTitolo"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Duration must be positive; unreadable text becomes 0 and is refused with the same
        // message.
        try {
            durata = Integer.parseInt(jTextDurata.getText().trim());
        } catch (NumberFormatException ex) {
            durata = 0;
        }
        if (durata <= 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("OccupazioneBinari.durataNonValida"), testi.getString("OccupazioneBinari.durataNonValidaTitolo"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Days are offsets from the scenario start; a range from day 5 to day 3 is refused, while
        // a single day such as 4 to 4 is allowed.
        int giornataInizioCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerCircolatoDal.getDate());
        int giornataFineCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerCircolatoAl.getDate());
        if (giornataFineCircolato < giornataInizioCircolato) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("OccupazioneBinariCircolato.intervalloCircolatoNonValido"), testi.getString("OccupazioneBinariCircolato.titolo"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Source preparation runs only after validation, so invalid input never closes windows or
        // reads a file.
        if (!preparaSorgenteCircolato()) {
            return;
        }
        // The planned day is the offset of datePickerGiorno from the scenario start, like the
        // range bounds.
        int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerGiorno.getDate());
        for (IDatiLocalita loc : stazioniSelezionate) {
            carica(loc, oraInizio, durata, giornata, giornataInizioCircolato, giornataFineCircolato);
        }
        // Windows whose station was deselected are disposed; windows of selected stations without
        // tracks are not in the map, since carica skips them.
        Set<IDatiLocalita> daChiudere = new HashSet<>(forms.keySet());
        daChiudere.removeAll(stazioniSelezionate);
        for (IDatiLocalita dl : daChiudere) {
            forms.remove(dl).dispose();
        }
        aggiornaListaBinari();
        aggiornaListaTreni();
    }

    /**
     * Opens or reuses the window of one station and pushes every setting into its panel before
     * the occupations are computed.
     */
    private void carica(IDatiLocalita loc, int oraInizio, int durata, int giornata, int giornataInizioCircolato, int giornataFineCircolato) {
        // Stations without tracks get no window and are skipped without a message.
        Map<Integer, DatiBinario> binari = interfacciaOrario.getInfrastruttura().getBinariStazione(loc.getID());
        if (binari == null || binari.isEmpty()) {
            return;
        }
        OccupazioneBinariCircolatoForm form = forms.get(loc);
        // A window closed by the user is no longer displayable and is replaced; an open one is
        // reused and recomputed with the new settings.
        if (form == null || !form.isDisplayable()) {
            form = new OccupazioneBinariCircolatoForm(testi, trenoBase, this, interfacciaOrario, interfacciaFile, ct);
            forms.put(loc, form);
        }
        OccupazioneBinariCircolatoPanel p = form.occupazioneBinariCircolatoPanel;
        p.setTipoCodice(tipoCodice);
        p.oraInizio = oraInizio;
        p.durata = durata;
        p.giornata = giornata;
        p.giornataInizioCircolato = giornataInizioCircolato;
        p.giornataFineCircolato = giornataFineCircolato;
        // Weekday flags follow the Sunday-first order of the check boxes, letting the panel leave
        // out actual days falling on unchecked weekdays.
        p.sunday = jCheckBoxGiorniSettimana[0].isSelected();
        p.monday = jCheckBoxGiorniSettimana[1].isSelected();
        p.tuesday = jCheckBoxGiorniSettimana[2].isSelected();
        p.wednesday = jCheckBoxGiorniSettimana[3].isSelected();
        p.thursday = jCheckBoxGiorniSettimana[4].isSelected();
        p.friday = jCheckBoxGiorniSettimana[5].isSelected();
        p.saturday = jCheckBoxGiorniSettimana[6].isSelected();
        p.intervalloTaccheCorte = (Integer) jSpinnerIntervalloTaccheCorte.getValue();
        p.intervalloTaccheLunghe = (Integer) jSpinnerIntervalloTaccheLunghe.getValue();
        p.intervalloTaccheGrigie = (Integer) jSpinnerIntervalloTaccheGrigie.getValue();
        // A null track set means all tracks are shown, so each load resets any track filter made
        // in the Tracks tab.
        p.binariSelezionati = null;
        impostaAspetto(p);
        // Called after every field and the appearance are set, since the panel computes its
        // occupations from them here.
        p.setIDLocalitaECollezioni(loc, getCollezioniAttive());
        if (!form.isVisible()) {
            form.setVisible(true);
        }
        // The first window opened becomes the one the side lists show until another gains focus.
        if (formConFocus == null) {
            formConFocus = form;
        }
    }

    /**
     * Copies the appearance options into a panel; carica and ricaricaFinestre both call it before
     * asking the panel to recompute.
     */
    private void impostaAspetto(OccupazioneBinariCircolatoPanel p) {
        // The combo index maps straight onto TrainNumberFormat positions because the combo was
        // filled in enum order.
        p.formatoNumeroTreno = TrainNumberFormat.values()[jComboBoxVisualizzazioneTrainNumber.getSelectedIndex()];
        p.separatoreNumeroTreno = jTextFieldSeparatoreNumeroTreno.getText();
        p.disegnaDefault = jCheckBoxAncheDefault.isSelected();
        p.disegnaOccupazioni = jCheckBoxOccupazioni.isSelected();
        p.mostraComposizioni = jCheckBoxMostraComposizioni.isSelected();
        p.visualizzaCollezioni = jCheckBoxShowCollections.isSelected();
        p.setUsaColoriTreni(getSelezioneColoreTrenoEnum());
    }

    /**
     * An appearance setting changed: every open window takes it and computes its occupations
     * again.
     */
    private void ricaricaFinestre() {
        // Ignored while the lock is held, which covers construction and station list rebuilds.
        if (refreshStazioneLocked) {
            return;
        }
        // Each window recomputes for its station with the active collections read again, so
        // collection changes also take effect.
        for (Map.Entry<IDatiLocalita, OccupazioneBinariCircolatoForm> e : forms.entrySet()) {
            impostaAspetto(e.getValue().occupazioneBinariCircolatoPanel);
            e.getValue().occupazioneBinariCircolatoPanel.setIDLocalitaECollezioni(e.getKey(), getCollezioniAttive());
        }
        aggiornaListaTreni();
    }

    /**
     * Called when a station window gains focus: the track and train lists follow it.
     */
    protected void setFinestraSelezionata(OccupazioneBinariCircolatoForm form) {
        formConFocus = form;
        aggiornaListaBinari();
        aggiornaListaTreni();
    }

    /**
     * Finds a window's station by identity; returns null when the window is no longer in the map.
     */
    private IDatiLocalita getLocalitaFinestra(OccupazioneBinariCircolatoForm form) {
        for (Map.Entry<IDatiLocalita, OccupazioneBinariCircolatoForm> e : forms.entrySet()) {
            if (e.getValue() == form) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * One check box per track of the focused window's station, in position order; toggling one
     * shows or hides that track in the window.
     */
    private void aggiornaListaBinari() {
        // With no focused window, or a focused window no longer in the map, the track list is
        // emptied.
        IDatiLocalita loc = formConFocus == null ? null : getLocalitaFinestra(formConFocus);
        if (loc == null) {
            jListBinari.setListData(new JCheckBox[]{});
            return;
        }
        final OccupazioneBinariCircolatoPanel p = formConFocus.occupazioneBinariCircolatoPanel;
        // Tracks are ordered by their position value; the map keeps one track per position value.
        TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<>();
        for (DatiBinario db : interfacciaOrario.getInfrastruttura().getBinariStazione(loc.getID()).values()) {
            tmBinari.put(db.posizione, db);
        }
        List<JCheckBox> caselle = new LinkedList<>();
        for (final DatiBinario db : tmBinari.values()) {
            // A track without a name in the current code type is labelled with "#" and its ID.
            JCheckBox jcb = new JCheckBox(db.getDescrizione(tipoCodice) == null ? "#" + db.idBinario : db.getDescrizione(tipoCodice));
            // Boxes start checked for every track when the panel has no filter, otherwise only for
            // tracks in its set.
            jcb.setSelected(p.binariSelezionati == null || p.binariSelezionati.contains(db.idBinario));
            jcb.addItemListener(evt -> {
                // On the first toggle the null filter becomes an explicit set of all track IDs
                // before one is added or removed; with tracks 10, 11 and 12, unchecking 11 leaves
                // {10, 12}. Only a repaint follows, with no recalculation.
                if (p.binariSelezionati == null) {
                    p.binariSelezionati = tmBinari.values().stream().map(b -> b.idBinario).collect(Collectors.toCollection(HashSet::new));
                }
                if (jcb.isSelected()) {
                    p.binariSelezionati.add(db.idBinario);
                } else {
                    p.binariSelezionati.remove(db.idBinario);
                }
                p.repaint();
            });
            caselle.add(jcb);
        }
        jListBinari.setListData(caselle.toArray(new JCheckBox[0]));
    }

    /**
     * Fills the train list from the focused panel's computed train names; a panel that has none
     * yet gives an empty list.
     */
    private void aggiornaListaTreni() {
        if (formConFocus == null) {
            jListTreni.setListData(new DatiColoredListCellModel[0]);
            return;
        }
        LinkedList<DatiColoredListCellModel> listaTreni = formConFocus.occupazioneBinariCircolatoPanel.getListaNomiTreni();
        jListTreni.setListData(listaTreni == null ? new DatiColoredListCellModel[0] : listaTreni.toArray(new DatiColoredListCellModel[0]));
    }

    /**
     * Asks for confirmation and then starts a background deletion for all selected stations, not
     * only the loaded ones.
     */
    private void eliminaGiri() {
        // Nothing happens while a deletion thread is referenced or when no station is selected.
        if (threadCancellazioneGiri != null || stazioniSelezionate.isEmpty()) {
            return;
        }
        int option = TrenoOptionPane.showConfirmDialog(this, testi.getString("OccupazioneBinari.confermaEliminazioneGiri"), "", 7);
        if (option == 11) {
            // The thread gets the station IDs as a new set, so later selection changes do not
            // affect a running deletion.
            threadCancellazioneGiri = new ThreadCancellazioneGiriCircolato(this, interfacciaOrario,
                    stazioniSelezionate.stream().map(IDatiLocalita::getID).collect(Collectors.toSet()));
            threadCancellazioneGiri.start();
        }
    }

    @Override
    public void print() {
        // Exporting an image needs exactly one open window; with none or several, nothing happens.
        if (forms.size() != 1) {
            return;
        }
        OccupazioneBinariCircolatoPanel p = forms.values().iterator().next().occupazioneBinariCircolatoPanel;
        // The export takes the panel's current size, so the image matches what is on screen.
        CustomExportDialog export = new CustomExportDialog(trenoBase.trenoMain, p, null, p.getWidth(), p.getHeight());
        export.setVisible(true);
    }

    @Override
    public void save() {
        // Saves the shared data and timetable through the helper; the save button state is
        // refreshed in dataRefreshed and aggiornaBottoneSalva.
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }

    @Override
    public void close() {
        // Station windows are closed before settings are saved and the timetable interface
        // released, so none is left using it.
        chiudiFinestre();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The maps returned are written into in place, so the puts below are what the next opening
        // reads back.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossDatabase(SALVATAGGI);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("OraInizio", jTextOraInizio.getText());
        // Stores the duration text under "OraFine", the key the constructor reads the duration
        // from.
        valoriSalvati.put("OraFine", jTextDurata.getText());
        valoriSalvati.put("VisualizzazioneTrainNumber", jComboBoxVisualizzazioneTrainNumber.getSelectedIndex());
        valoriSalvati.put("SeparatoreNumeroTreno", jTextFieldSeparatoreNumeroTreno.getText());
        valoriSalvati.put("AncheDefault", jCheckBoxAncheDefault.isSelected());
        valoriSalvati.put("ConsideraOccupazioni", jCheckBoxOccupazioni.isSelected());
        valoriSalvati.put("MostraComposizioni", jCheckBoxMostraComposizioni.isSelected());
        valoriSalvati.put("VisualizzaCollezioni", jCheckBoxShowCollections.isSelected());
        valoriSalvati.put("IntervalloTaccheCorte", jSpinnerIntervalloTaccheCorte.getValue());
        valoriSalvati.put("IntervalloTaccheLunghe", jSpinnerIntervalloTaccheLunghe.getValue());
        valoriSalvati.put("IntervalloTaccheGrigie", jSpinnerIntervalloTaccheGrigie.getValue());
        valoriSalvati.put("MostraRigheOrizzontali", jCheckBoxRigheOrizzontali.isSelected());
        valoriSalvati.put("MostraTaccheCorte", jCheckBoxTaccheCorte.isSelected());
        valoriSalvati.put("MostraTaccheLunghe", jCheckBoxTaccheLunghe.isSelected());
        valoriSalvati.put("MostraTaccheGrigie", jCheckBoxTaccheGrigie.isSelected());
        valoriSalvati.put("PassoIstogramma", getPassoIstogramma());
        valoriSalvati.put("SelezioneColoreTreno", getSelezioneColoreTrenoEnum().name());
        // Only unchecked weekdays are stored, as indices 0 (Sunday) to 6, matching how the
        // constructor reads them.
        Set<Integer> giorniEsclusi = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            if (!jCheckBoxGiorniSettimana[i].isSelected()) {
                giorniEsclusi.add(i);
            }
        }
        valoriSalvati.put("GiorniSettimanaEsclusi", giorniEsclusi);

        // Dates are stored as "dd/MM/yyyy" text, the format impostaData parses.
        Map<String, Object> valoriSalvatiScenario = trenoBase.getValoriSalvati(SALVATAGGI);
        valoriSalvatiScenario.put("Data", sdf.format(datePickerGiorno.getDate()));
        valoriSalvatiScenario.put("DataCircolatoDal", sdf.format(datePickerCircolatoDal.getDate()));
        valoriSalvatiScenario.put("DataCircolatoAl", sdf.format(datePickerCircolatoAl.getDate()));
        valoriSalvatiScenario.put("UsaFile", jCheckBoxUsaFile.isSelected());
        valoriSalvatiScenario.put("File", jTextFile.getText());
        valoriSalvatiScenario.put("IDTipoCodice", tipoCodice.getID());
        // Stations are stored by ID, so the constructor can match them against the infrastructure
        // as it is when the window next opens.
        valoriSalvatiScenario.put("SetStazioni", stazioniSelezionate.stream().map(IDatiLocalita::getID).collect(Collectors.toSet()));

        // The interface is released only after all settings are stored and before the frame is
        // disposed.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // The save button state is updated on every notification, even a null one, which changes
        // nothing else.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSaveChanges);
        if (dataRefreshedList == null) {
            return;
        }
        // Changed infrastructure may add, remove or rename stations and tracks, so the station
        // list is rebuilt; this also clears refreshStazioneLocked.
        if (dataRefreshedList.infrastrutturaModificata) {
            aggiornaNomiStazione();
        }
        // The planned timetable behind the actual data is built again at the next load.
        if ((dataRefreshedList.famiglieModificate != null && !dataRefreshedList.famiglieModificate.isEmpty())
                || (dataRefreshedList.treniModificati != null && !dataRefreshedList.treniModificati.isEmpty())) {
            pt = null;
            ct = null;
        }
        // While the lock is held no window is recomputed; pt and ct are still cleared above so the
        // next load uses fresh data.
        if (refreshStazioneLocked) {
            return;
        }
        // Iterates over a copy so windows closed by the user can be removed from forms during the
        // loop; the rest recompute with the active collections.
        Map<IDatiLocalita, OccupazioneBinariCircolatoForm> aperte = new HashMap<>(forms);
        for (Map.Entry<IDatiLocalita, OccupazioneBinariCircolatoForm> e : aperte.entrySet()) {
            if (e.getValue().isDisplayable()) {
                e.getValue().occupazioneBinariCircolatoPanel.setIDLocalitaECollezioni(e.getKey(), getCollezioniAttive());
            } else {
                forms.remove(e.getKey());
            }
        }
        aggiornaListaTreni();
    }

    @Override
    public void aggiornaBottoneSalva() {
        // Entry point without arguments, used by the framework to refresh the save button from
        // outside this window.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSaveChanges);
    }
}
