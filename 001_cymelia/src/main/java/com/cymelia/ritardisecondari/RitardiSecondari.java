/*
 * The constructor checks the text bundle, acquires a timetable interface for this window, takes
 * the module's saved-values map from the base, builds the controls and then loads each control
 * from that map. The same map is open to the result windows through getParametroSalvato and
 * salvaParametro. Calculating validates the dates, the weekdays and the four integer parameters,
 * stores the choices, builds the planned trains, the network, the circulated trains and the
 * engine, and hands them with the filters to a background worker. A modal loading dialog blocks
 * until the worker finishes; the windows it built are then shown or disposed according to the
 * three result boxes. Closing always goes through close, which saves the map and releases the
 * timetable interface.
 */
package com.cymelia.ritardisecondari;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.CollezioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.CorridoioComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.LocalitaComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.NomeUnivocoTipiCodiceComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Window of the secondary delays: the days (date range and days of the week), the calculation
 * parameters and the filters on the trains. Calculate runs the engine in the background and then
 * opens the chosen result windows, which read and save their own settings through this window.
 */
@SuppressWarnings("serial")
public class RitardiSecondari extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Module name under which the base hands out this window's saved-values map.
     */
    private static final String NOME_MODULO = "RitardiSecondari";

    private final TrenoBase trenoBase;
    /**
     * Acquired in the constructor for this window and released in close. Every combo model and the
     * train-number lookup read from it.
     */
    private final InterfacciaOrario io;
    private ResourceBundle testi;
    /**
     * Shared map of saved choices. It is read in inizializzaElementi, written by salvaParametri
     * and by the result windows through salvaParametro, and passed to SalvataggiFrame.salva on
     * close. Values are read back with casts, so each key must keep its type: Date for dates,
     * Boolean for boxes, Integer for numbers and ids.
     */
    private final Map<String, Object> valoriSalvati;

    private TipoCodiceComboBoxModel tipoCodiceModel;
    private CollezioneComboBoxModel collezioneModel;
    private NomeUnivocoTipiCodiceComboBoxModel<IDatiCategoriaTreno> categoriaModel;
    private LocalitaComboBoxModel localitaModel;
    private CorridoioComboBoxModel corridoioModel;

    private final DatePicker datePickerDataInizio = new DatePicker();
    private final DatePicker datePickerDataFine = new DatePicker();
    /**
     * Filled in initComponents. EnumMap iterates in DayOfWeek order, Monday first.
     */
    private final Map<DayOfWeek, JCheckBox> giorniSettimana = new EnumMap<>(DayOfWeek.class);
    private final JTextField jTextFieldSoglia = new JTextField(6);
    private final JTextField jTextFieldOccupazioneBinario = new JTextField(6);
    private final JTextField jTextFieldSeparazioneMassima = new JTextField(6);
    private final JTextField jTextFieldTempoInversioneMassimo = new JTextField(6);
    private final JCheckBox jCheckBoxPerGiornata = new JCheckBox();
    private final JComboBox<IDatiTipoCodice> jComboBoxTipoCodice = new JComboBox<>();
    private final JComboBox<Object> jComboBoxCorridoio = new JComboBox<>();
    private final JComboBox<Object> jComboBoxCategoria = new JComboBox<>();
    private final JComboBox<Object> jComboBoxCollezione = new JComboBox<>();
    private final JComboBox<Object> jComboBoxLocalita = new JComboBox<>();
    private final JTextArea jTextAreaNumeriTreno = new JTextArea(4, 20);
    private final JCheckBox jCheckBoxRisultatiDettaglio = new JCheckBox();
    private final JCheckBox jCheckBoxRisultatiAggregati = new JCheckBox();
    private final JCheckBox jCheckBoxRisultatiCancellazioni = new JCheckBox();
    private final JButton jButtonCalcola = new JButton();

    /**
     * These steps must keep their order. initComponents creates the weekday boxes that
     * inizializzaElementi then fills from the map; calling it earlier would find the day map
     * empty.
     */
    public RitardiSecondari(TrenoBase tb) {
        this.trenoBase = tb;
        try {
            // A missing bundle, or a version text that differs from the program's, ends the whole
            // program.
            testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Obtained with this window as the key that releaseInterfacciaOrario uses in close.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        valoriSalvati = tb.getValoriSalvati(NOME_MODULO);

        initComponents();
        inizializzaElementi();
        // Runs last, when every control exists and already holds its saved value.
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * A value saved by one of the result windows, null if none.
     */
    public Object getParametroSalvato(String chiave) {
        // Reads the map that close later passes to SalvataggiFrame.salva.
        return valoriSalvati.get(chiave);
    }

    public void salvaParametro(String chiave, Object valore) {
        // Writes into that same map, so the value is handed to SalvataggiFrame.salva with the rest
        // when this window closes.
        valoriSalvati.put(chiave, valore);
    }

    private void initComponents() {
        // Window closing is routed to close, so the choices are saved and the timetable interface
        // is released however the window is shut.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });
        setTitle(testi.getString("RitardiSecondari.titolo"));

        // Days
        final JPanel jPanelGiorni = new JPanel(new GridBagLayout());
        jPanelGiorni.setBorder(BorderFactory.createTitledBorder(testi.getString("RitardiSecondari.selezioneDate")));
        aggiungiRiga(jPanelGiorni, 0, new JLabel(testi.getString("RitardiSecondari.dataInizio")), datePickerDataInizio);
        aggiungiRiga(jPanelGiorni, 1, new JLabel(testi.getString("RitardiSecondari.dataFine")), datePickerDataFine);
        // Zero rows with four columns: the seven day boxes wrap into a row of four and a row of
        // three.
        final JPanel jPanelSettimana = new JPanel(new GridLayout(0, 4));
        // Indexed by DayOfWeek ordinal, so the keys must stay in Monday-to-Sunday order or the
        // labels land on the wrong days.
        final String[] chiaviGiorni = {"RitardiSecondari.lunedi", "RitardiSecondari.martedi", "RitardiSecondari.mercoledi",
                "RitardiSecondari.giovedi", "RitardiSecondari.venerdi", "RitardiSecondari.sabato", "RitardiSecondari.domenica"};
        for (DayOfWeek dow : DayOfWeek.values()) {
            final JCheckBox jcb = new JCheckBox(testi.getString(chiaviGiorni[dow.ordinal()]));
            giorniSettimana.put(dow, jcb);
            jPanelSettimana.add(jcb);
        }
        aggiungiRiga(jPanelGiorni, 2, new JLabel(testi.getString("RitardiSecondari.selezioneGiorni")), jPanelSettimana);

        // Parameters
        final JPanel jPanelParametri = new JPanel(new GridBagLayout());
        jPanelParametri.setBorder(BorderFactory.createTitledBorder(testi.getString("RitardiSecondari.parametri")));
        aggiungiRiga(jPanelParametri, 0, new JLabel(testi.getString("RitardiSecondari.soglia")), jTextFieldSoglia);
        aggiungiRiga(jPanelParametri, 1, new JLabel(testi.getString("RitardiSecondari.occupazioneBinario")), jTextFieldOccupazioneBinario);
        aggiungiRiga(jPanelParametri, 2, new JLabel(testi.getString("RitardiSecondari.separazioneMassima")), jTextFieldSeparazioneMassima);
        aggiungiRiga(jPanelParametri, 3, new JLabel(testi.getString("RitardiSecondari.tempoInversioneMassimo")), jTextFieldTempoInversioneMassimo);
        jCheckBoxPerGiornata.setText(testi.getString("RitardiSecondari.perGiornata"));
        aggiungiRiga(jPanelParametri, 4, new JLabel(), jCheckBoxPerGiornata);

        // Filters
        final JPanel jPanelFiltri = new JPanel(new GridBagLayout());
        jPanelFiltri.setBorder(BorderFactory.createTitledBorder(testi.getString("RitardiSecondari.filtri")));
        aggiungiRiga(jPanelFiltri, 0, new JLabel(testi.getString("RitardiSecondari.tipoCodice")), jComboBoxTipoCodice);
        aggiungiRiga(jPanelFiltri, 1, new JLabel(testi.getString("RitardiSecondari.filtraCorridoio")), jComboBoxCorridoio);
        aggiungiRiga(jPanelFiltri, 2, new JLabel(testi.getString("RitardiSecondari.filtraCategoria")), jComboBoxCategoria);
        aggiungiRiga(jPanelFiltri, 3, new JLabel(testi.getString("RitardiSecondari.filtraCollezione")), jComboBoxCollezione);
        aggiungiRiga(jPanelFiltri, 4, new JLabel(testi.getString("RitardiSecondari.filtraStazione")), jComboBoxLocalita);
        aggiungiRiga(jPanelFiltri, 5, new JLabel(testi.getString("RitardiSecondari.numeriTreno")), new JScrollPane(jTextAreaNumeriTreno));

        // Results
        final JPanel jPanelRisultati = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jPanelRisultati.setBorder(BorderFactory.createTitledBorder(testi.getString("RitardiSecondari.risultati")));
        jCheckBoxRisultatiDettaglio.setText(testi.getString("RitardiSecondari.risultatiTitolo"));
        jCheckBoxRisultatiAggregati.setText(testi.getString("RitardiSecondari.risultatiAggregatiTitolo"));
        jCheckBoxRisultatiCancellazioni.setText(testi.getString("RitardiSecondari.risultatiCancellazioniTitolo"));
        jPanelRisultati.add(jCheckBoxRisultatiDettaglio);
        jPanelRisultati.add(jCheckBoxRisultatiAggregati);
        jPanelRisultati.add(jCheckBoxRisultatiCancellazioni);

        jButtonCalcola.setText(testi.getString("RitardiSecondari.calcola"));
        jButtonCalcola.addActionListener(evt -> calcola());
        final JPanel jPanelBottoni = new JPanel(new FlowLayout(FlowLayout.CENTER));
        jPanelBottoni.add(jButtonCalcola);

        final JPanel jPanelSinistra = new JPanel(new BorderLayout());
        jPanelSinistra.add(jPanelGiorni, BorderLayout.NORTH);
        jPanelSinistra.add(jPanelParametri, BorderLayout.CENTER);
        final JPanel jPanelCentro = new JPanel(new GridLayout(1, 2, 5, 0));
        jPanelCentro.add(jPanelSinistra);
        jPanelCentro.add(jPanelFiltri);
        final JPanel jPanelSud = new JPanel(new BorderLayout());
        jPanelSud.add(jPanelRisultati, BorderLayout.CENTER);
        jPanelSud.add(jPanelBottoni, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jPanelCentro, BorderLayout.CENTER);
        getContentPane().add(jPanelSud, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Each call uses fresh constraints. The label sits in column 0, anchored left; the field sits
     * in column 1 with weight 1 and horizontal fill. Widening the panel therefore only widens the
     * fields.
     */
    private static void aggiungiRiga(JPanel pannello, int riga, JComponent etichetta, JComponent campo) {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = riga;
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        pannello.add(etichetta, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        pannello.add(campo, gbc);
    }

    /**
     * Restores the saved choices; the defaults are those of the fine analysis: threshold 10 s,
     * track occupation 60 s, maximum separation 240 s, maximum turnback 300 s.
     */
    private void inizializzaElementi() {
        // A saved date wins; otherwise the scenario's own start and end dates are shown.
        definisciDatePicker(datePickerDataInizio, (Date) valoriSalvati.getOrDefault("DataInizio", trenoBase.datiScenario.dataInizio));
        definisciDatePicker(datePickerDataFine, (Date) valoriSalvati.getOrDefault("DataFine", trenoBase.datiScenario.dataFine));
        for (Map.Entry<DayOfWeek, JCheckBox> e : giorniSettimana.entrySet()) {
            // Keys are the enum names, e.g. MONDAY. A day with nothing saved starts ticked.
            e.getValue().setSelected((Boolean) valoriSalvati.getOrDefault(e.getKey().name(), true));
        }
        // Saved numbers are Integers, and concatenating them with an empty string turns them into
        // the field text.
        jTextFieldSoglia.setText("" + valoriSalvati.getOrDefault("SogliaRitardiSecondari", 10));
        jTextFieldOccupazioneBinario.setText("" + valoriSalvati.getOrDefault("OccupazioneBinarioRitardiSecondari", 60));
        jTextFieldSeparazioneMassima.setText("" + valoriSalvati.getOrDefault("SeparazioneMassimaRitardiSecondari", 240));
        jTextFieldTempoInversioneMassimo.setText("" + valoriSalvati.getOrDefault("TempoInversioneMassimoRitardiSecondari", 300));
        jCheckBoxPerGiornata.setSelected((Boolean) valoriSalvati.getOrDefault("PerGiornataRitardiSecondari", false));
        jCheckBoxRisultatiDettaglio.setSelected((Boolean) valoriSalvati.getOrDefault("RisultatiDettaglio", true));
        jCheckBoxRisultatiAggregati.setSelected((Boolean) valoriSalvati.getOrDefault("RisultatiAggregati", true));
        jCheckBoxRisultatiCancellazioni.setSelected((Boolean) valoriSalvati.getOrDefault("RisultatiCancellazioni", true));

        // The code type comes first: categories and stations are named in it.
        tipoCodiceModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        jComboBoxTipoCodice.setModel(tipoCodiceModel);
        // Uses the saved code type id if there is one, else the model's default item. It must be
        // chosen before the category and locality models below take it.
        if (valoriSalvati.containsKey("idTipoCodice"))
            tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati.get("idTipoCodice"));
        else
            tipoCodiceModel.setDefaultItem();
        final String nessuno = testi.getString("RitardiSecondari.nessuno");
        // Each filter model receives the localized none text along with its items.
        collezioneModel = CollezioneComboBoxModel.creaNuovo(io.getRotabili().mapCollezioni().values(), nessuno);
        jComboBoxCollezione.setModel((javax.swing.ComboBoxModel) collezioneModel);
        categoriaModel = NomeUnivocoTipiCodiceComboBoxModel.creaNuovo(io.getDatiComuni().getCategorieTreni().getCategorieOrdinate(), nessuno);
        // Categories and localities are labelled in the selected code type, so they receive it
        // right after creation.
        categoriaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        jComboBoxCategoria.setModel((javax.swing.ComboBoxModel) categoriaModel);
        localitaModel = LocalitaComboBoxModel.creaNuovo(io.getInfrastruttura().mapLocalita().values(), nessuno);
        localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        jComboBoxLocalita.setModel((javax.swing.ComboBoxModel) localitaModel);
        corridoioModel = CorridoioComboBoxModel.creaNuovo(io.getInfrastruttura().mapCorridoi().values(), nessuno);
        jComboBoxCorridoio.setModel((javax.swing.ComboBoxModel) corridoioModel);
        // -1 stands for no saved id. Whenever a model's selected id is still negative after these
        // calls, its default item is selected instead.
        collezioneModel.setSelectedItemById((Integer) valoriSalvati.getOrDefault("idCollezione", -1));
        categoriaModel.setSelectedItemById((Integer) valoriSalvati.getOrDefault("idCategoria", -1));
        localitaModel.setSelectedItem(((Integer) valoriSalvati.getOrDefault("idLocalita", -1)).intValue());
        corridoioModel.setSelectedItemById((Integer) valoriSalvati.getOrDefault("idCorridoio", -1));
        if (collezioneModel.getSelectedItemId() < 0)
            collezioneModel.setDefaultItem();
        if (categoriaModel.getSelectedItemId() < 0)
            categoriaModel.setDefaultItem();
        if (localitaModel.getSelectedItemId() < 0)
            localitaModel.setDefaultItem();
        if (corridoioModel.getSelectedItemId() < 0)
            corridoioModel.setDefaultItem();
        // The listener is attached only after restoring. Later changes of code type relabel
        // categories and localities; the first code type was passed in directly above.
        jComboBoxTipoCodice.addActionListener(evt -> {
            categoriaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
            localitaModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
        });
    }

    /**
     * Dates show as day/month/year with no button to clear them, and the veto policy is built from
     * the scenario's first and last dates.
     */
    private void definisciDatePicker(DatePicker dp, Date valore) {
        dp.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        dp.setShowNoneButton(false);
        dp.setVetoPolicy(new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine));
        try {
            // setDate can throw. The picker then falls back to the scenario start, and if that
            // throws too it keeps its current date.
            dp.setDate(valore);
        } catch (Exception e) {
            try {
                dp.setDate(trenoBase.datiScenario.dataInizio);
            } catch (Exception e2) {
            }
        }
    }

    private Set<DayOfWeek> getGiorniSettimana() {
        // Holds only the ticked days. An empty set makes calcola refuse to run.
        final Set<DayOfWeek> giorni = new HashSet<>();
        for (Map.Entry<DayOfWeek, JCheckBox> e : giorniSettimana.entrySet()) {
            if (e.getValue().isSelected())
                giorni.add(e.getKey());
        }
        return giorni;
    }

    /**
     * The days from the first to the last date, both included, whose day of the week is chosen, as
     * day numbers from the start of the scenario.
     */
    private Set<Integer> getGiornate(Set<DayOfWeek> giorni) {
        final Set<Integer> giornate = new HashSet<>();
        // Both ends become day offsets from the scenario start, and the loop includes both. E.g.
        // offsets 2 and 8 visit seven days, 2 to 8, keeping those whose weekday is ticked; with
        // every day ticked the result is {2, 3, 4, 5, 6, 7, 8}.
        final int inizio = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerDataInizio.getDate());
        final int fine = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerDataFine.getDate());
        for (int gg = inizio; gg <= fine; gg++) {
            // calcolaGiornoSettimanale counts from 0 for Monday, as DayOfWeek does from 1.
            if (giorni.contains(DayOfWeek.of(CalcoliDate.calcolaGiornoSettimanale(trenoBase.datiScenario.dataInizio, gg) + 1)))
                giornate.add(gg);
        }
        return giornate;
    }

    private void calcola() {
        final Set<DayOfWeek> giorni = getGiorniSettimana();
        // Rejects a missing date, a start after the end, or no ticked weekday. Equal dates pass
        // and give that single day, if its weekday is ticked.
        if (datePickerDataInizio.getDate() == null || datePickerDataFine.getDate() == null
                || datePickerDataInizio.getDate().after(datePickerDataFine.getDate()) || giorni.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("RitardiSecondari.dateNonValide"),
                    testi.getString("RitardiSecondari.erroreDatiInput"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        final int soglia;
        final int occupazioneBinario;
        final int separazioneMassima;
        final int tempoInversioneMassimo;
        try {
            // All four fields must parse as integers after trimming. The first failure shows the
            // warning, and nothing is saved or run.
            soglia = Integer.parseInt(jTextFieldSoglia.getText().trim());
            occupazioneBinario = Integer.parseInt(jTextFieldOccupazioneBinario.getText().trim());
            separazioneMassima = Integer.parseInt(jTextFieldSeparazioneMassima.getText().trim());
            tempoInversioneMassimo = Integer.parseInt(jTextFieldTempoInversioneMassimo.getText().trim());
        } catch (NumberFormatException e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("RitardiSecondari.parametriNonValidi"),
                    testi.getString("RitardiSecondari.erroreDatiInput"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Blank text means no train filter; train numbers that match no train stop the run.
        Collection<IDTreno> collTreni = null;
        if (!jTextAreaNumeriTreno.getText().trim().isEmpty()) {
            // The whole text goes to the lookup in one call, and its result becomes the train
            // filter for the worker.
            collTreni = io.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextAreaNumeriTreno.getText());
            if (collTreni.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("RitardiSecondari.trenoRicercatoNonEsiste"),
                        testi.getString("RitardiSecondari.erroreDatiInput"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // Saved only once every check has passed, and before the run, so the choices are kept even
        // if the calculation fails.
        salvaParametri();

        // Built in this order because each piece takes the earlier ones: the network comes from
        // the planned trains, the circulated trains need the planned ones, and the engine takes
        // all three.
        final PianificatoTreni pt = new PianificatoTreni(io, trenoBase);
        final Rete rete = pt.getRete();
        final CircolatoTreni ct = new CircolatoTreni(io, trenoBase, pt);
        final RitardiSecondariEngine rse = new RitardiSecondariEngine(trenoBase, io, pt, rete, ct);
        // Modal loading dialog owned by this window; its setVisible call below blocks.
        final DialogCaricamento dialogCaricamento = new DialogCaricamento(this, true);
        // The day numbers are worked out here, from the pickers and the ticked weekdays, before
        // the worker starts.
        final ThreadCalcoloRitardi tcr = new ThreadCalcoloRitardi(rse, this, trenoBase, io, tipoCodiceModel.getSelectedItem(),
                soglia, occupazioneBinario, separazioneMassima, getGiornate(giorni), tempoInversioneMassimo,
                jCheckBoxPerGiornata.isSelected(), dialogCaricamento, testi);
        // Filters go in as the selected ids. collTreni is null when no train numbers were typed.
        tcr.impostaFiltri(corridoioModel.getSelectedItemId(), categoriaModel.getSelectedItemId(),
                collezioneModel.getSelectedItemId(), localitaModel.getSelectedItemId(), collTreni, giorni);
        // mostraRisultati reads the same three boxes again to decide which of the built windows to
        // show.
        tcr.impostaRisultatiDaVisualizzare(jCheckBoxRisultatiDettaglio.isSelected(), jCheckBoxRisultatiAggregati.isSelected(),
                jCheckBoxRisultatiCancellazioni.isSelected());
        // The worker starts before the modal dialog, which blocks here until done hides it.
        tcr.execute();
        dialogCaricamento.setVisible(true);
        // Runs only after the loading dialog has been hidden.
        mostraRisultati(tcr);
    }

    /**
     * Shows the result windows that were chosen: details, aggregated, cancellations, in the order
     * the worker builds them. A failed run builds none.
     */
    @SuppressWarnings("unchecked")
    private void mostraRisultati(ThreadCalcoloRitardi tcr) {
        final List<TrenoFrame> finestre;
        try {
            // If get throws, the method returns without showing or disposing any window.
            finestre = (List<TrenoFrame>) tcr.get();
        } catch (Exception e) {
            return;
        }
        final boolean[] scelte = {jCheckBoxRisultatiDettaglio.isSelected(), jCheckBoxRisultatiAggregati.isSelected(),
                jCheckBoxRisultatiCancellazioni.isSelected()};
        // Window i is paired with choice i. The loop stops at the shorter of the two, so a list of
        // two windows never reads the third choice. Windows that were not chosen are disposed
        // rather than left hidden.
        for (int i = 0; i < finestre.size() && i < scelte.length; i++) {
            if (scelte[i]) {
                finestre.get(i).setVisible(true);
            } else {
                finestre.get(i).dispose();
            }
        }
    }

    private void salvaParametri() {
        // Dates are stored as Date objects, matching the casts that read them back.
        valoriSalvati.put("DataInizio", datePickerDataInizio.getDate());
        valoriSalvati.put("DataFine", datePickerDataFine.getDate());
        for (Map.Entry<DayOfWeek, JCheckBox> e : giorniSettimana.entrySet()) {
            valoriSalvati.put(e.getKey().name(), e.getValue().isSelected());
        }
        try {
            // The four parses share one try. If one fails, the values put before it stay stored
            // and the later ones keep their old values. E.g. a valid threshold with a track
            // occupation of x saves only the threshold.
            valoriSalvati.put("SogliaRitardiSecondari", Integer.parseInt(jTextFieldSoglia.getText().trim()));
            valoriSalvati.put("OccupazioneBinarioRitardiSecondari", Integer.parseInt(jTextFieldOccupazioneBinario.getText().trim()));
            valoriSalvati.put("SeparazioneMassimaRitardiSecondari", Integer.parseInt(jTextFieldSeparazioneMassima.getText().trim()));
            valoriSalvati.put("TempoInversioneMassimoRitardiSecondari", Integer.parseInt(jTextFieldTempoInversioneMassimo.getText().trim()));
        } catch (NumberFormatException e) {
            // Invalid numbers keep the values saved before.
        }
        valoriSalvati.put("PerGiornataRitardiSecondari", jCheckBoxPerGiornata.isSelected());
        valoriSalvati.put("RisultatiDettaglio", jCheckBoxRisultatiDettaglio.isSelected());
        valoriSalvati.put("RisultatiAggregati", jCheckBoxRisultatiAggregati.isSelected());
        valoriSalvati.put("RisultatiCancellazioni", jCheckBoxRisultatiCancellazioni.isSelected());
        // Selected ids are boxed into Integer, the type the restore casts expect.
        valoriSalvati.put("idTipoCodice", tipoCodiceModel.getSelectedItemId());
        valoriSalvati.put("idCollezione", collezioneModel.getSelectedItemId());
        valoriSalvati.put("idCategoria", categoriaModel.getSelectedItemId());
        valoriSalvati.put("idLocalita", localitaModel.getSelectedItemId());
        valoriSalvati.put("idCorridoio", corridoioModel.getSelectedItemId());
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Saved first, so the map reflects the current controls before it goes to
        // SalvataggiFrame.salva. The interface is released before the window is disposed.
        salvaParametri();
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Refresh notifications change nothing here. The combo lists keep what inizializzaElementi
     * read, while each calculation builds its own planned and circulated trains.
     */
    @Override
    public void dataRefreshed(DataRefreshedList refreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }
}
