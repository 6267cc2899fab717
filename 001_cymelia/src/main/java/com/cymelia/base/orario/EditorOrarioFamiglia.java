/*
 * Edits one train family through the shared timetable interface. The constructor gets the
 * interface, creates a new family when no id is given (optionally inheriting from another), builds
 * the controls, attaches `OrarioFamigliaTableModel` to the table, restores saved geometry and
 * column layouts, and loads the controls. Control events write through `modifica` or
 * `modificaPercorso`. The interface then calls back `dataRefreshed`, which reloads the controls
 * with `caricaDatiFamiglia`. The `caricato` flag stops that reloading from being written back.
 * Column layouts are kept per combination of table properties and saved on close. Composition,
 * periodicity and detour windows are opened from the buttons.
 */
package com.cymelia.base.orario;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.base.periodicita.EditorPeriodicitaTreno;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.VerticalScrollAdjustmentListener;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Editor dell'orario di una famiglia di treni: i dati della famiglia (descrizione, categoria,
 * gestore, collezione, cadenza, numero e partenza delle corse, anche simmetriche), il percorso con
 * i suoi tempi (OrarioFamigliaTableModel) e le statistiche. Si puo' mostrare la famiglia intera o
 * un suo treno, con gli orari traslati su quel treno.
 * <p>
 * Senza id si crea una nuova famiglia, che prende categoria, gestore, collezione e composizione
 * dalla famiglia da ereditare, se indicata. Tutte le modifiche passano dall'interfaccia orario e si
 * salvano con "Salva".
 */
public class EditorOrarioFamiglia extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

    private final TrenoBase trenoBase;
    protected ResourceBundle testi;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Assigned only after a possible creation, so it always holds an id the interface knows about.
     */
    private Integer idFamiglia;
    protected OraParser oraParser;
    protected OrarioFamigliaTableModel oftm;
    private CustomTableColumnModel columnModel;
    private GestoreMappingColonne gestoreMappingColonne;
    /**
     * The property set the current columns were built for. It stays null until the first
     * `aggiornaColonne`; `memorizzaColonne` and `dataRefreshed` do nothing while it is null.
     */
    private Set<String> proprietaColonne;
    private IDatiGestori datiGestori;
    /**
     * Child windows are reused while still displayable and recreated once disposed.
     */
    private EditorCambioComposizione editorCambioComposizione;
    private EditorPeriodicitaTreno editorPeriodicita;
    /**
     * The train whose periodicity editor is open; a different train shown in the table makes
     * `periodicita` replace that editor.
     */
    private IDTreno idTrenoPeriodicita;
    private VerticalScrollAdjustmentListener verticalScrollAdjustmentListener;
    /**
     * I treni della famiglia nell'ordine della combo, dopo la voce "tutta la famiglia".
     */
    private final List<IDTreno> treniCombo = new ArrayList<>();
    /**
     * false mentre i controlli vengono caricati dal modello, cosi' i loro eventi non scrivono.
     */
    private boolean caricato = false;
    /**
     * True while `chiudi` deletes the family, so the refresh that deletion causes does not call
     * `close` and `chiudi` again.
     */
    private boolean blockRefresh = false;

    public EditorOrarioFamiglia(Integer idFamiglia, Integer idFamigliaDaEreditare, TrenoBase tb, IDatiTipoCodice tipoCodice) {
        this.trenoBase = tb;
        this.oraParser = new StandardOraParser();
        try {
            testi = ResourceBundle.getBundle("com.cymelia.base.orario.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Passing `this` registers the window for `dataRefreshed` until `chiudi` releases it.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        datiGestori = interfacciaOrario.getDatiComuni().getGestori();
        if (idFamiglia == null) {
            idFamiglia = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
            // The source family is used only if it still exists; otherwise the new family keeps
            // its defaults.
            if (idFamigliaDaEreditare != null && interfacciaOrario.isFamigliaEsistente(idFamigliaDaEreditare)) {
                eredita(idFamiglia, idFamigliaDaEreditare);
            }
        }
        // The listeners made in `initComponents` read this field when they run, so it has to be
        // set first.
        this.idFamiglia = idFamiglia;

        initComponents();
        // `jButtonSalva` exists only after `initComponents`.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

        // Created after `initComponents`: the listeners wired there reach the model only when they
        // fire, and the Archi radio button guards against `oftm` being null.
        oftm = new OrarioFamigliaTableModel(this, interfacciaOrario, idFamiglia, tipoCodice);
        // The custom column model is installed before the model is set on the table.
        columnModel = new CustomTableColumnModel(jTable);
        jTable.setColumnModel(columnModel);
        jTable.setModel(oftm);
        jTable.setDefaultRenderer(Object.class, new OrarioTrenoTableCellRenderer(oftm, oftm));
        new ExcelAdapter(jTable);
        // Any change to the table data recomputes the statistics fields.
        oftm.addTableModelListener(e -> oftm.ricalcolaStatistiche());

        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("EditorOrarioFamiglia");
        SalvataggiFrame.carica(this, valoriSalvati);
        // Stored layouts are read from the saved values; `chiudi` writes them back under the same
        // key.
        gestoreMappingColonne = new GestoreMappingColonne(valoriSalvati.get("mappingColonne"));

        // Editing needs both an editable scenario and the "Orario" entitlement. Without them the
        // route-editing buttons are hidden and `modifica` ignores every control.
        oftm.editabile = trenoBase.datiScenario.editabile && TrenoMain.getLicenza().hasEntitlement("Orario");
        if (!oftm.editabile) {
            for (JButton b : new JButton[]{jButtonNuovoPassaggioInizio, jButtonNuovoPassaggioFine, jButtonNuovoPassaggioLinea,
                jButtonRimuoviPrimoPassaggio, jButtonRimuoviUltimoPassaggio, jButtonDeviazioni}) {
                b.setVisible(false);
            }
        }
        // Loads the controls before `aggiornaColonne` sets `proprietaColonne`, so refreshes
        // arriving until then are ignored by `dataRefreshed`.
        caricaDatiFamiglia();
        aggiornaColonne();
        setLocationRelativeTo(null);
    }

    /**
     * La nuova famiglia prende categoria, gestore, collezione e la prima composizione di quella
     * indicata; cio' che l'interfaccia rifiuta resta com'e'.
     */
    private void eredita(int idNuova, int idDaEreditare) {
        try {
            Integer idCategoria = interfacciaOrario.getFamiglie().getCategoriaFamiglia(idDaEreditare);
            // A null category leaves the default of the new family in place.
            if (idCategoria != null) {
                interfacciaOrario.getFamiglie().setCategoriaFamiglia(idNuova, idCategoria);
            }
            interfacciaOrario.getFamiglie().setGestoreFamiglia(idNuova, interfacciaOrario.getFamiglie().getGestoreFamiglia(idDaEreditare));
            interfacciaOrario.getFamiglie().setCollezioneFamiglia(idNuova, interfacciaOrario.getFamiglie().getCollezioneFamiglia(idDaEreditare));
            List<IDatiCambioComposizioneFamiglia> composizioni = interfacciaOrario.getFamiglie().getComposizioneFamiglia(idDaEreditare);
            // Only the composition of the first change is copied, and only when one exists.
            if (composizioni != null && !composizioni.isEmpty() && composizioni.get(0).getComposizione() != null) {
                interfacciaOrario.getFamiglie().setComposizioneFamiglia(idNuova, composizioni.get(0).getComposizione());
            }
        } catch (Exception ex) {
            // Steps before the one that failed stay applied.
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void initComponents() {
        // The frame's close button goes through `chiudi`, which may delete a too-short family or
        // let the user cancel.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                chiudi();
            }
        });

        jTextDescrizioneFamiglia = new JTextField(10);
        jComboClassifica = new JComboBox<>();
        jComboGestore = new JComboBox<>();
        jComboBoxCollezione = new JComboBox<>();
        jComboTrenoVisualizzato = new JComboBox<>();
        jTextCadenza = new JTextField(8);
        jTextNumeroCorse = new JTextField(5);
        jTextPartenzaPrimoTreno = new JTextField(8);
        jTextNumeroPrimoTreno = new JTextField(8);
        jTextStepSomma = new JTextField(5);
        jTextNumeroCorseSimmetrico = new JTextField(5);
        jTextPartenzaPrimoTrenoSimmetrico = new JTextField(8);
        jTextShiftSimmetrico = new JTextField(5);
        jCheckBoxAllungamentiObbligatori = new JCheckBox(testi.getString("EditorOrario.allungamentiObbligatori"));
        jCheckBoxAllungamentiCalcolati = new JCheckBox(testi.getString("EditorOrario.allungamentiCalcolati"));
        jCheckBoxPercentualiAdd = new JCheckBox(testi.getString("EditorOrario.allungamentiPercentualiAdd"));
        jCheckBoxPercentualiSupp = new JCheckBox(testi.getString("EditorOrario.allungamentiPercentualiSupp"));
        jCheckBoxAllungaTDP = new JCheckBox(testi.getString("EditorOrario.allungaTDP"));
        jCheckBoxVisualizzaTotali = new JCheckBox(testi.getString("EditorOrario.visualizzaTotali"), true);
        jRadioButtonArchi = new JRadioButton(testi.getString("EditorOrario.perArchi"));
        jRadioButtonLinea = new JRadioButton(testi.getString("EditorOrario.perLinee"), true);
        ButtonGroup bgVista = new ButtonGroup();
        bgVista.add(jRadioButtonArchi);
        bgVista.add(jRadioButtonLinea);
        jPanelColor = new JPanel();
        jPanelColor.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        jButtonColore = new JButton(testi.getString("EditorOrario.colore"));
        jButtonRemoveColor = new JButton(testi.getString("EditorOrario.rimuoviColore"));

        // Six cells per row hold three label and field pairs, filled row by row in the order
        // added.
        JPanel jPanelDati = new JPanel(new GridLayout(0, 6, 6, 3));
        aggiungiCampo(jPanelDati, "EditorOrario.descrizioneFamiglia", jTextDescrizioneFamiglia);
        aggiungiCampo(jPanelDati, "EditorOrario.classifica", jComboClassifica);
        aggiungiCampo(jPanelDati, "EditorOrario.gestore", jComboGestore);
        aggiungiCampo(jPanelDati, "EditorOrario.collezione", jComboBoxCollezione);
        aggiungiCampo(jPanelDati, "EditorOrario.cadenza", jTextCadenza);
        aggiungiCampo(jPanelDati, "EditorOrario.trenoVisualizzato", jComboTrenoVisualizzato);
        aggiungiCampo(jPanelDati, "EditorOrario.numeroCorse", jTextNumeroCorse);
        aggiungiCampo(jPanelDati, "EditorOrario.partenzaPrimoTreno", jTextPartenzaPrimoTreno);
        aggiungiCampo(jPanelDati, "EditorOrario.numeroPrimoTreno", jTextNumeroPrimoTreno);
        aggiungiCampo(jPanelDati, "EditorOrario.numeroCorseSimmetrico", jTextNumeroCorseSimmetrico);
        aggiungiCampo(jPanelDati, "EditorOrario.partenzaPrimoTrenoSimmetrico", jTextPartenzaPrimoTrenoSimmetrico);
        aggiungiCampo(jPanelDati, "EditorOrario.stepSomma", jTextStepSomma);
        aggiungiCampo(jPanelDati, "EditorOrario.shiftSimmetrico", jTextShiftSimmetrico);
        // The colour button, its swatch, the remove button and an empty label fill one row of six.
        jPanelDati.add(jButtonColore);
        jPanelDati.add(jPanelColor);
        jPanelDati.add(jButtonRemoveColor);
        jPanelDati.add(new JLabel());

        JPanel jPanelOpzioni = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (java.awt.Component c : new java.awt.Component[]{jCheckBoxAllungamentiObbligatori, jCheckBoxAllungamentiCalcolati,
            jCheckBoxPercentualiAdd, jCheckBoxPercentualiSupp, jCheckBoxAllungaTDP, jCheckBoxVisualizzaTotali, jRadioButtonLinea, jRadioButtonArchi}) {
            jPanelOpzioni.add(c);
        }

        JPanel jPanelNord = new JPanel(new BorderLayout());
        jPanelNord.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        jPanelNord.add(jPanelDati, BorderLayout.CENTER);
        jPanelNord.add(jPanelOpzioni, BorderLayout.SOUTH);

        jTable = new RXTable();
        jScrollPane1 = new JScrollPane(jTable);
        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
        verticalScrollAdjustmentListener = new VerticalScrollAdjustmentListener();
        jScrollPane1.getVerticalScrollBar().addAdjustmentListener(verticalScrollAdjustmentListener);

        jTextTDPMinimo = campoStatistica();
        jTextFieldMST = campoStatistica();
        jTextFieldTotTravelTime = campoStatistica();
        jTextVCommerciale = campoStatistica();
        jTextTotaleAllungamenti = campoStatistica();
        jTextTotaleAllungamentiS = campoStatistica();
        jTextTotaleAllungamentiP = campoStatistica();
        jTextAllungamentoPercentuale = campoStatistica();
        jTextAllungamentoPercentualeS = campoStatistica();
        jTextAllungamentoPercentualeP = campoStatistica();
        jRadioButtonAllungamentoSuTotale = new JRadioButton(testi.getString("EditorOrario.percentualiSuTotale"), true);
        jRadioButtonAllungamentoSuMinimo = new JRadioButton(testi.getString("EditorOrario.percentualiSuMinimo"));
        ButtonGroup bgPercentuali = new ButtonGroup();
        bgPercentuali.add(jRadioButtonAllungamentoSuTotale);
        bgPercentuali.add(jRadioButtonAllungamentoSuMinimo);
        // Both radio buttons share a group, so switching either one changes this button's state
        // and fires the listener once per switch.
        jRadioButtonAllungamentoSuTotale.addItemListener(e -> oftm.ricalcolaStatistiche());

        JPanel jPanelStatistiche = new JPanel(new GridLayout(0, 8, 6, 3));
        jPanelStatistiche.setBorder(BorderFactory.createTitledBorder(testi.getString("EditorOrario.statistics")));
        aggiungiCampo(jPanelStatistiche, "EditorOrario.TDPMinimo", jTextTDPMinimo);
        aggiungiCampo(jPanelStatistiche, "EditorOrario.minStopTime", jTextFieldMST);
        aggiungiCampo(jPanelStatistiche, "EditorOrario.totalTravelTime", jTextFieldTotTravelTime);
        aggiungiCampo(jPanelStatistiche, "EditorOrario.vCommerciale", jTextVCommerciale);
        aggiungiCampo(jPanelStatistiche, "EditorOrario.totaleAllungamenti", jTextTotaleAllungamenti);
        aggiungiCampo(jPanelStatistiche, "EditorOrario.totaleAllungamentiS", jTextTotaleAllungamentiS);
        aggiungiCampo(jPanelStatistiche, "EditorOrario.totaleAllungamentiP", jTextTotaleAllungamentiP);
        jPanelStatistiche.add(jRadioButtonAllungamentoSuTotale);
        jPanelStatistiche.add(jRadioButtonAllungamentoSuMinimo);
        jPanelStatistiche.add(jTextAllungamentoPercentuale);
        jPanelStatistiche.add(jTextAllungamentoPercentualeS);
        jPanelStatistiche.add(jTextAllungamentoPercentualeP);

        jButtonNuovoPassaggioInizio = new JButton(testi.getString("EditorOrario.nuovoPassaggioInizio"));
        jButtonNuovoPassaggioFine = new JButton(testi.getString("EditorOrario.nuovoPassaggio"));
        jButtonNuovoPassaggioLinea = new JButton(testi.getString("EditorOrario.nuovoPassaggioLinea"));
        jButtonRimuoviPrimoPassaggio = new JButton(testi.getString("EditorOrario.rimuoviPrimoPassaggio"));
        jButtonRimuoviUltimoPassaggio = new JButton(testi.getString("EditorOrario.rimuoviUltimoPassaggio"));
        jButtonDeviazioni = new JButton(testi.getString("EditorOrario.deviazioni"));
        jButtonComposizioni = new JButton(testi.getString("EditorOrario.composizioni"));
        jButtonPeriodicita = new JButton(testi.getString("EditorOrario.periodicita"));
        jButtonSalva = new JButton(testi.getString("EditorOrario.salva"));
        JPanel jPanelBottoni = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton b : new JButton[]{jButtonNuovoPassaggioInizio, jButtonNuovoPassaggioFine, jButtonNuovoPassaggioLinea,
            jButtonRimuoviPrimoPassaggio, jButtonRimuoviUltimoPassaggio, jButtonDeviazioni, jButtonComposizioni, jButtonPeriodicita, jButtonSalva}) {
            jPanelBottoni.add(b);
        }

        JPanel jPanelSud = new JPanel(new BorderLayout());
        jPanelSud.add(jPanelStatistiche, BorderLayout.CENTER);
        jPanelSud.add(jPanelBottoni, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jPanelNord, BorderLayout.NORTH);
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        getContentPane().add(jPanelSud, BorderLayout.SOUTH);
        setSize(1200, 700);

        // Ogni campo scrive il suo valore quando perde il fuoco o con Invio.
        collegaCampo(jTextDescrizioneFamiglia, () -> interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamiglia, jTextDescrizioneFamiglia.getText().trim()));
        collegaCampo(jTextCadenza, () -> {
            // Text the parser rejects leaves the stored cadence unchanged.
            Integer cadenza = oraParser.parsaOra(jTextCadenza.getText().trim());
            if (cadenza != null) {
                interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamiglia, cadenza);
            }
        });
        // An empty field writes 0; non-numeric text throws inside `intero`, and `modifica` shows
        // the error and reloads the controls.
        collegaCampo(jTextNumeroCorse, () -> interfacciaOrario.getFamiglie().setNumeroCorse(idFamiglia, intero(jTextNumeroCorse, 0)));
        collegaCampo(jTextNumeroCorseSimmetrico, () -> interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamiglia, intero(jTextNumeroCorseSimmetrico, 0)));
        collegaCampo(jTextPartenzaPrimoTreno, () -> {
            Integer ora = oraParser.parsaOra(jTextPartenzaPrimoTreno.getText().trim());
            if (ora != null) {
                interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamiglia, ora);
            }
        });
        collegaCampo(jTextPartenzaPrimoTrenoSimmetrico, () -> {
            Integer ora = oraParser.parsaOra(jTextPartenzaPrimoTrenoSimmetrico.getText().trim());
            if (ora != null) {
                interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamiglia, ora);
            }
        });
        // Here an empty field writes null.
        collegaCampo(jTextNumeroPrimoTreno, () -> interfacciaOrario.getFamiglie().setNumeroPrimoTreno(idFamiglia, intero(jTextNumeroPrimoTreno, null)));
        collegaCampo(jTextStepSomma, () -> interfacciaOrario.getFamiglie().setStepSomma(idFamiglia, intero(jTextStepSomma, null)));
        collegaCampo(jTextShiftSimmetrico, () -> interfacciaOrario.getFamiglie().setShiftSimmetrico(idFamiglia, intero(jTextShiftSimmetrico, null)));

        // The category is found by matching its description with the selected text, the same
        // descriptions the combo was filled with. The events the refill itself fires are stopped
        // by `caricato` inside `modifica`.
        jComboClassifica.addActionListener(e -> modifica(() -> {
            Object o = jComboClassifica.getSelectedItem();
            for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                if (o != null && o.toString().equals(dct.getDescrizione(oftm.tipoCodice))) {
                    interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, dct.getID());
                }
            }
        }));
        jComboGestore.addActionListener(e -> modifica(() -> {
            Object o = jComboGestore.getSelectedItem();
            if (o != null) {
                // La voce vuota toglie il gestore.
                interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamiglia, datiGestori.cercaIDGestore(oftm.tipoCodice.getID(), o.toString()));
            }
        }));
        jComboBoxCollezione.addActionListener(e -> modifica(() -> {
            Object o = jComboBoxCollezione.getSelectedItem();
            for (DatiCollezione dc : interfacciaOrario.getRotabili().mapCollezioni().values()) {
                if (o != null && dc.descrizione.equals(o.toString())) {
                    interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamiglia, dc.idCollezione);
                }
            }
        }));
        // Index 0 is the whole family, and index i is `treniCombo.get(i - 1)`. This does not go
        // through `modifica`, so it also works when editing is off.
        jComboTrenoVisualizzato.addActionListener(e -> {
            if (caricato) {
                int i = jComboTrenoVisualizzato.getSelectedIndex();
                oftm.setTrenoVisualizzato(i <= 0 ? null : treniCombo.get(i - 1));
            }
        });
        jCheckBoxAllungamentiObbligatori.addActionListener(e -> modifica(()
                -> interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamiglia, jCheckBoxAllungamentiObbligatori.isSelected())));
        jCheckBoxAllungamentiCalcolati.addActionListener(e -> modifica(()
                -> interfacciaOrario.getFamiglie().setAllungamentiCalcolati(idFamiglia, jCheckBoxAllungamentiCalcolati.isSelected())));
        // Le colonne delle percentuali compaiono o spariscono: la struttura della tabella cambia.
        jCheckBoxPercentualiAdd.addActionListener(e -> {
            // The layout is stored under the property set that is still current; `aggiornaColonne`
            // then applies the one stored for the new set.
            memorizzaColonne();
            modifica(() -> interfacciaOrario.getFamiglie().setAllungamentiPercentualiAdd(idFamiglia, jCheckBoxPercentualiAdd.isSelected()));
            aggiornaColonne();
        });
        jCheckBoxPercentualiSupp.addActionListener(e -> {
            memorizzaColonne();
            modifica(() -> interfacciaOrario.getFamiglie().setAllungamentiPercentualiSupp(idFamiglia, jCheckBoxPercentualiSupp.isSelected()));
            aggiornaColonne();
        });
        // Only the model flag changes; nothing is redrawn here.
        jCheckBoxAllungaTDP.addActionListener(e -> oftm.allungaTDP = jCheckBoxAllungaTDP.isSelected());
        jCheckBoxVisualizzaTotali.addActionListener(e -> {
            oftm.visualizzaTotali = jCheckBoxVisualizzaTotali.isSelected();
            oftm.fireTableDataChanged();
        });
        // Selecting Linea deselects Archi and also fires this listener. The equality check
        // rebuilds the columns only when the view really changes.
        jRadioButtonArchi.addItemListener(e -> {
            if (oftm != null && oftm.visualizzaArchi != jRadioButtonArchi.isSelected()) {
                memorizzaColonne();
                oftm.visualizzaArchi = jRadioButtonArchi.isSelected();
                aggiornaColonne();
            }
        });
        jButtonColore.addActionListener(e -> {
            // The chooser returns null when cancelled, and then nothing is written.
            Color c = JColorChooser.showDialog(this, testi.getString("EditorOrario.colore"), jPanelColor.getBackground());
            if (c != null) {
                modifica(() -> interfacciaOrario.getFamiglie().setColoreFamiglia(idFamiglia, c));
            }
        });
        jButtonRemoveColor.addActionListener(e -> modifica(() -> interfacciaOrario.getFamiglie().setColoreFamiglia(idFamiglia, null)));

        // Route changes use `modificaPercorso`, which does not check `caricato`. The reload comes
        // from the refresh the interface sends back.
        jButtonNuovoPassaggioInizio.addActionListener(e -> modificaPercorso(() -> interfacciaOrario.getFamiglie().nuovoPassaggioInizio(idFamiglia)));
        jButtonNuovoPassaggioFine.addActionListener(e -> {
            modificaPercorso(() -> interfacciaOrario.getFamiglie().nuovoPassaggioFine(idFamiglia));
            // Adding at the end sets the scroll listener's state to BOTTOM.
            verticalScrollAdjustmentListener.setState(VerticalScrollAdjustmentListener.State.BOTTOM);
        });
        jButtonNuovoPassaggioLinea.addActionListener(e -> {
            modificaPercorso(() -> interfacciaOrario.getFamiglie().nuoviPassaggiLinea(idFamiglia));
            verticalScrollAdjustmentListener.setState(VerticalScrollAdjustmentListener.State.BOTTOM);
        });
        jButtonRimuoviPrimoPassaggio.addActionListener(e -> modificaPercorso(() -> interfacciaOrario.getFamiglie().rimuoviPrimoPassaggio(idFamiglia)));
        jButtonRimuoviUltimoPassaggio.addActionListener(e -> modificaPercorso(() -> interfacciaOrario.getFamiglie().rimuoviUltimoPassaggio(idFamiglia)));
        jButtonDeviazioni.addActionListener(e -> deviazione());
        jButtonComposizioni.addActionListener(e -> composizioni());
        jButtonPeriodicita.addActionListener(e -> periodicita());
        jButtonSalva.addActionListener(e -> save());
    }

    private void aggiungiCampo(JPanel pannello, String chiave, java.awt.Component campo) {
        pannello.add(new JLabel(testi.getString(chiave)));
        pannello.add(campo);
    }

    private JTextField campoStatistica() {
        JTextField jtf = new JTextField(8);
        jtf.setEditable(false);
        return jtf;
    }

    /**
     * Intero del campo; un campo vuoto da' il valore indicato, un testo non numerico un errore.
     */
    private Integer intero(JTextField campo, Integer seVuoto) {
        String s = campo.getText().trim();
        // `Integer.valueOf` throws `NumberFormatException` on non-numeric text, which `modifica`
        // catches.
        return s.isEmpty() ? seVuoto : Integer.valueOf(s);
    }

    /**
     * Lets the lambdas throw checked exceptions from the interface, so `modifica` can catch and
     * show them.
     */
    private interface Modifica {

        void esegui() throws Exception;
    }

    /**
     * Esegue una modifica dei dati della famiglia; un errore dell'interfaccia orario e' mostrato e
     * i controlli tornano ai valori del modello.
     */
    private void modifica(Modifica m) {
        // Ignored while the controls are being loaded or when editing is off.
        if (!caricato || !oftm.editabile) {
            return;
        }
        // Kept false during the write, so control events that the change sets off while it runs
        // are not written back.
        caricato = false;
        try {
            m.esegui();
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage() == null ? ex.toString() : ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
            // After a failure the controls are reloaded from the model, undoing what the user
            // typed.
            caricato = true;
            caricaDatiFamiglia();
            return;
        }
        caricato = true;
    }

    private void modificaPercorso(Modifica m) {
        // Checks only whether the scenario is editable; `caricato` is not checked and the controls
        // are not reloaded on error.
        if (!trenoBase.datiScenario.editabile) {
            return;
        }
        try {
            m.esegui();
        } catch (Exception ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage() == null ? ex.toString() : ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void collegaCampo(JTextField campo, Modifica m) {
        campo.addActionListener(e -> modifica(m));
        campo.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                modifica(m);
            }
        });
    }

    /**
     * Ricarica nei controlli i dati della famiglia.
     */
    private void caricaDatiFamiglia() {
        // Emptying and refilling the combos fires their action listeners; with `caricato` false,
        // `modifica` ignores them.
        caricato = false;
        IDatiTipoCodice tipoCodice = oftm.tipoCodice;
        String desc = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
        desc = desc == null ? "" : desc;
        // A "* " prefix marks a family with unsaved changes.
        setTitle((interfacciaOrario.getFamiglie().isModificata(idFamiglia) ? "* " : "") + testi.getString("EditorOrario.titoloFamiglia") + desc);
        jTextDescrizioneFamiglia.setText(desc);

        jComboClassifica.removeAllItems();
        Integer idCategoria = interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia);
        String categoriaSelezionata = null;
        List<String> lista = new ArrayList<>();
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            String s = dct.getDescrizione(tipoCodice);
            // Categories without a description for this code type are left out and cannot be
            // selected.
            if (s != null) {
                lista.add(s);
                if (idCategoria != null && dct.getID() == idCategoria) {
                    categoriaSelezionata = s;
                }
            }
        }
        Collections.sort(lista, String.CASE_INSENSITIVE_ORDER);
        lista.forEach(jComboClassifica::addItem);
        // With no matching category the selection is cleared.
        jComboClassifica.setSelectedItem(categoriaSelezionata);

        jComboGestore.removeAllItems();
        // The blank entry stands for no operator and is selected when the family has none.
        jComboGestore.addItem(" ");
        lista = datiGestori.elencaGestoriTOC(tipoCodice);
        Collections.sort(lista, String.CASE_INSENSITIVE_ORDER);
        lista.forEach(jComboGestore::addItem);
        Integer idGestore = interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamiglia);
        jComboGestore.setSelectedItem(idGestore == null ? " " : datiGestori.leggiDescrizione(idGestore, tipoCodice.getID()));

        jComboBoxCollezione.removeAllItems();
        int idCollezione = interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia);
        String collezioneSelezionata = null;
        lista = new ArrayList<>();
        for (DatiCollezione dc : interfacciaOrario.getRotabili().mapCollezioni().values()) {
            lista.add(dc.descrizione);
            if (dc.idCollezione == idCollezione) {
                collezioneSelezionata = dc.descrizione;
            }
        }
        Collections.sort(lista, String.CASE_INSENSITIVE_ORDER);
        lista.forEach(jComboBoxCollezione::addItem);
        jComboBoxCollezione.setSelectedItem(collezioneSelezionata);

        // The shown train is read before the combo is rebuilt, because rebuilding changes the
        // selection.
        IDTreno visualizzato = oftm.getTrenoVisualizzato();
        jComboTrenoVisualizzato.removeAllItems();
        jComboTrenoVisualizzato.addItem(testi.getString("EditorOrario.tuttaLaFamiglia"));
        treniCombo.clear();
        List<IDTreno> treni = interfacciaOrario.getFamiglie().getTreniFamigliaOrdinati(idFamiglia);
        if (treni != null) {
            treniCombo.addAll(treni);
        }
        for (IDTreno idt : treniCombo) {
            jComboTrenoVisualizzato.addItem(interfacciaOrario.getTreni().getNumeroTreno(idt));
        }
        // Example: with the shown train third in `treniCombo`, `indexOf` gives 2 and item 3 is
        // selected; with no train, -1 selects item 0.
        int indice = visualizzato == null ? -1 : treniCombo.indexOf(visualizzato);
        jComboTrenoVisualizzato.setSelectedIndex(indice + 1);
        // A shown train that is no longer in the family makes the table show the whole family.
        if (visualizzato != null && indice < 0) {
            oftm.setTrenoVisualizzato(null);
        }

        jTextCadenza.setText(formattaOra(interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia)));
        jTextNumeroCorse.setText(testo(interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia)));
        jTextPartenzaPrimoTreno.setText(formattaOra(interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia)));
        jTextNumeroPrimoTreno.setText(testo(interfacciaOrario.getFamiglie().getNumeroPrimoTreno(idFamiglia)));
        jTextStepSomma.setText(testo(interfacciaOrario.getFamiglie().getStepSomma(idFamiglia)));
        jTextNumeroCorseSimmetrico.setText(testo(interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia)));
        jTextPartenzaPrimoTrenoSimmetrico.setText(formattaOra(interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia)));
        jTextShiftSimmetrico.setText(testo(interfacciaOrario.getFamiglie().getShiftSimmetrico(idFamiglia)));
        jCheckBoxAllungamentiObbligatori.setSelected(interfacciaOrario.getFamiglie().isAllungamentiObbligatori(idFamiglia));
        jCheckBoxAllungamentiCalcolati.setSelected(interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamiglia));
        jCheckBoxPercentualiAdd.setSelected(interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia));
        jCheckBoxPercentualiSupp.setSelected(interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia));
        Color colore = interfacciaOrario.getFamiglie().getColoreFamiglia(idFamiglia);
        jPanelColor.setBackground(colore == null ? getBackground() : colore);

        oftm.fireTableDataChanged();
        // Set last, so the control events fired by the loading above were all ignored.
        caricato = true;
    }

    private String testo(Integer valore) {
        return valore == null ? "" : valore.toString();
    }

    private String formattaOra(Integer valore) {
        return valore == null ? "" : oraParser.format(valore);
    }

    /**
     * Proprieta' della tabella che decidono quali colonne ci sono; per ogni combinazione si ricorda
     * una disposizione delle colonne.
     */
    private Set<String> getProprietaColonne() {
        // Example: arc view with added percentages gives {"archi", "percentualiAdd"}. Each
        // distinct set has its own stored layout.
        Set<String> prop = new HashSet<>();
        if (oftm.visualizzaArchi) {
            prop.add("archi");
        }
        if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)) {
            prop.add("percentualiAdd");
        }
        if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)) {
            prop.add("percentualiSupp");
        }
        return prop;
    }

    private void memorizzaColonne() {
        // Before the first `aggiornaColonne` there is no layout to store.
        if (proprietaColonne == null) {
            return;
        }
        Map<Integer, Integer> larghezze = new HashMap<>();
        for (int x = 0; x < columnModel.getColumnCount(true); x++) {
            larghezze.put(x, columnModel.getColumn(x, true).getWidth());
        }
        // The layout and widths are stored under the property set the current columns were built
        // for, not the one the model now reports.
        gestoreMappingColonne.addMapping(proprietaColonne, columnModel.getMapping(), larghezze);
    }

    /**
     * Ricrea le colonne, con l'editor a combo su tutte, e applica la disposizione ricordata per le
     * proprieta' correnti (o derivata da una vicina).
     */
    private void aggiornaColonne() {
        // A structure change recreates the columns, so editors and stored layouts must be applied
        // again afterwards.
        oftm.fireTableStructureChanged();
        // One editor instance serves every column, and the model gets it through `modelli`.
        AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(new AutoComboBox(new LinkedList<String>()));
        for (int c = 0; c < jTable.getColumnModel().getColumnCount(); c++) {
            jTable.getColumnModel().getColumn(c).setCellEditor(acbce);
        }
        oftm.modelli(acbce);
        proprietaColonne = getProprietaColonne();
        // The layout of the fresh columns is passed as the default the manager can start from.
        Map<String, Integer> mappingDefault = columnModel.getMapping();
        Map<String, Integer> mapping = gestoreMappingColonne.getMapping(proprietaColonne, mappingDefault);
        Map<Integer, Integer> larghezze = gestoreMappingColonne.getLarghezzaCol(proprietaColonne, mappingDefault);
        // With nothing stored or derived for these properties, the fresh columns stay as they are.
        if (mapping == null || mapping.isEmpty() || larghezze == null || larghezze.isEmpty()) {
            return;
        }
        // Una disposizione che non corrisponde piu' alle colonne viene ignorata.
        try {
            columnModel.setMapping(mapping);
            for (int x = 0; x < columnModel.getColumnCount(true); x++) {
                columnModel.getColumn(x, true).setPreferredWidth(larghezze.get(x));
            }
        } catch (Exception e) {
        }
    }

    private void deviazione() {
        if (!trenoBase.datiScenario.editabile) {
            return;
        }
        int[] rows = jTable.getSelectedRows();
        // At least two selected rows are needed; the first and last selected rows mark where the
        // detour starts and ends.
        if (rows.length < 2) {
            return;
        }
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = oftm.getPercorso();
        // When a train is shown whose `getProgressivaTrenoFamiglia()` is null, row r matches route
        // index size-1-r, so the ends swap. Example: 10 stops, rows 2 to 5: start is index 4 and
        // end is index 7.
        DatiFamigliaPercorsoLocalita inizio = percorso.get(oftm.getTrenoVisualizzato() == null || oftm.getTrenoVisualizzato().getProgressivaTrenoFamiglia() != null
                ? rows[0] : percorso.size() - 1 - rows[rows.length - 1]);
        DatiFamigliaPercorsoLocalita fine = percorso.get(oftm.getTrenoVisualizzato() == null || oftm.getTrenoVisualizzato().getProgressivaTrenoFamiglia() != null
                ? rows[rows.length - 1] : percorso.size() - 1 - rows[0]);
        Deviazione d = new Deviazione(this, inizio.idLocalita, fine.idLocalita, interfacciaOrario.getInfrastruttura().mapLinee(), oftm.mapArchiUscenti,
                interfacciaOrario.getInfrastruttura().mapLocalita(), oftm.tipoCodice);
        // The dialog is modal, so the result is ready when this returns.
        d.setVisible(true);
        if (d.getDatiReroute() == null) {
            return;
        }
        // The chosen arcs replace the route between the two passages.
        modificaPercorso(() -> interfacciaOrario.getFamiglie().reroute(idFamiglia, inizio.passaggio, fine.passaggio, d.getDatiReroute()));
    }

    private void composizioni() {
        if (oftm.getPercorso().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("EditorOrario.percorsoVuoto"), testi.getString("EditorOrario.errore"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A disposed editor is not displayable, so one closed by the user is recreated.
        if (editorCambioComposizione == null || !editorCambioComposizione.isDisplayable()) {
            editorCambioComposizione = new EditorCambioComposizione(testi, trenoBase, oftm.tipoCodice, idFamiglia);
        }
        editorCambioComposizione.setVisible(true);
    }

    /**
     * La periodicita' e' dei singoli treni: si modifica quella del treno mostrato.
     */
    private void periodicita() {
        IDTreno idTreno = oftm.getTrenoVisualizzato();
        if (idTreno == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("EditorOrario.nessunTrenoVisualizzato"), "", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // An editor open for another train is closed and replaced.
        if (editorPeriodicita == null || !editorPeriodicita.isDisplayable() || !idTreno.equals(idTrenoPeriodicita)) {
            if (editorPeriodicita != null) {
                editorPeriodicita.close();
            }
            editorPeriodicita = new EditorPeriodicitaTreno(trenoBase, testi, idTreno, oftm.tipoCodice.getID());
            idTrenoPeriodicita = idTreno;
        }
        editorPeriodicita.setVisible(true);
    }

    public Integer getIDFamiglia() {
        return idFamiglia;
    }

    /**
     * Mostra gli orari del treno indicato della famiglia; null mostra la famiglia.
     */
    public void setTrenoVisualizzato(IDTreno idTreno) {
        oftm.setTrenoVisualizzato(idTreno);
        caricaDatiFamiglia();
    }

    /**
     * Seleziona la riga del passaggio indicato (da 1).
     */
    public void selectPassaggio(int passaggio) {
        // Numbers outside 1 to the row count are ignored.
        if (passaggio < 1 || passaggio > jTable.getRowCount()) {
            return;
        }
        jTable.setRowSelectionInterval(passaggio - 1, passaggio - 1);
        jTable.scrollRectToVisible(new Rectangle(jTable.getCellRect(passaggio - 1, 0, true)));
    }

    /**
     * Chiamato dal modello dopo che una localita' del percorso e' cambiata.
     */
    void aggiornaNomiLocalita() {
        oftm.updateMaps();
        oftm.fireTableDataChanged();
    }

    /**
     * Chiude l'editor. Una famiglia con meno di due passaggi non si puo' salvare: chiudendo viene
     * eliminata, dopo conferma.
     *
     * @return false se l'utente ha annullato la chiusura
     */
    public boolean chiudi() {
        // Only a family that still exists and has at most one passage is offered for deletion.
        if (interfacciaOrario.isFamigliaEsistente(idFamiglia) && interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size() <= 1) {
            // The code compared against below cancels the closing, and `chiudi` returns false with
            // nothing changed.
            if (TrenoOptionPane.showConfirmDialog(this, testi.getString("EditorOrario.famigliaTroppoCortaMessaggioChiudi"),
                    testi.getString("EditorOrario.famigliaTroppoCortaTitolo"), 10) == 13) {
                return false;
            }
            Set<Integer> daEliminare = new HashSet<>();
            daEliminare.add(idFamiglia);
            try {
                // Deletion sends a refresh in which the family no longer exists. Without this
                // flag, `dataRefreshed` would call `close` and re-enter `chiudi`.
                blockRefresh = true;
                interfacciaOrario.getFamiglie().eliminaFamiglie(daEliminare);
            } catch (Exception ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), JOptionPane.WARNING_MESSAGE);
            } finally {
                blockRefresh = false;
            }
        }
        // Child windows are closed together with this one.
        if (editorCambioComposizione != null) {
            editorCambioComposizione.close();
        }
        if (editorPeriodicita != null) {
            editorPeriodicita.close();
        }
        // Stores the current layout first, so the mappings saved below include it.
        memorizzaColonne();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("EditorOrarioFamiglia");
        SalvataggiFrame.salva(this, valoriSalvati);
        // The mappings are written as a new `HashSet`, under the key the constructor reads them
        // from.
        valoriSalvati.put("mappingColonne", new HashSet<>(gestoreMappingColonne.getMapping()));
        setVisible(false);
        dispose();
        // After disposal, `trenoBase` is told the family id. The interface registration is
        // released last.
        trenoBase.eliminaFinestraOrarioFamiglia(idFamiglia);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        return true;
    }

    @Override
    public void print() {
    }

    /**
     * Salva l'orario; una famiglia con meno di due passaggi non si salva.
     */
    @Override
    public void save() {
        // Commits the value still being typed, so it is saved too.
        if (jTable.isEditing()) {
            jTable.getCellEditor().stopCellEditing();
        }
        // A family with one passage or none is refused with a warning.
        if (interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size() <= 1) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("EditorOrario.famigliaTroppoCortaMessaggioSalva"),
                    testi.getString("EditorOrario.famigliaTroppoCortaTitolo"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }

    @Override
    public void close() {
        // The result of `chiudi` is dropped, so a cancelled close just leaves the window open.
        chiudi();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Le modifiche fatte dal costruttore (nuova famiglia, dati ereditati) arrivano prima che
        // la finestra sia pronta.
        if (blockRefresh || proprietaColonne == null) {
            return;
        }
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        // A family deleted elsewhere closes this editor.
        if (!interfacciaOrario.isFamigliaEsistente(idFamiglia)) {
            close();
            return;
        }
        // Infrastructure changes refresh the model's lookup maps before the table reloads.
        if (dataRefreshedList.infrastrutturaModificata) {
            oftm.updateMaps();
        }
        // `&&` binds tighter than `||`: the reload happens when this family is among those
        // modified, or on any infrastructure or common-data change.
        if (dataRefreshedList.famiglieModificate != null && dataRefreshedList.famiglieModificate.contains(idFamiglia)
                || dataRefreshedList.infrastrutturaModificata || dataRefreshedList.datiComuniModificati) {
            // Properties changed from outside, such as the percentage flags, need the columns
            // rebuilt; the old layout is stored first under the old property set.
            if (proprietaColonne != null && !proprietaColonne.equals(getProprietaColonne())) {
                memorizzaColonne();
                aggiornaColonne();
            }
            caricaDatiFamiglia();
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }

    private JButton jButtonColore;
    private JButton jButtonComposizioni;
    private JButton jButtonDeviazioni;
    private JButton jButtonNuovoPassaggioFine;
    private JButton jButtonNuovoPassaggioInizio;
    private JButton jButtonNuovoPassaggioLinea;
    private JButton jButtonPeriodicita;
    private JButton jButtonRemoveColor;
    private JButton jButtonRimuoviPrimoPassaggio;
    private JButton jButtonRimuoviUltimoPassaggio;
    protected JButton jButtonSalva;
    private JCheckBox jCheckBoxAllungaTDP;
    private JCheckBox jCheckBoxAllungamentiCalcolati;
    private JCheckBox jCheckBoxAllungamentiObbligatori;
    private JCheckBox jCheckBoxPercentualiAdd;
    private JCheckBox jCheckBoxPercentualiSupp;
    private JCheckBox jCheckBoxVisualizzaTotali;
    private JComboBox<String> jComboBoxCollezione;
    private JComboBox<String> jComboClassifica;
    private JComboBox<String> jComboGestore;
    private JComboBox<String> jComboTrenoVisualizzato;
    private JPanel jPanelColor;
    private JRadioButton jRadioButtonArchi;
    private JRadioButton jRadioButtonLinea;
    protected JRadioButton jRadioButtonAllungamentoSuMinimo;
    protected JRadioButton jRadioButtonAllungamentoSuTotale;
    private JScrollPane jScrollPane1;
    protected RXTable jTable;
    private JTextField jTextCadenza;
    private JTextField jTextDescrizioneFamiglia;
    private JTextField jTextNumeroCorse;
    private JTextField jTextNumeroCorseSimmetrico;
    private JTextField jTextNumeroPrimoTreno;
    private JTextField jTextPartenzaPrimoTreno;
    private JTextField jTextPartenzaPrimoTrenoSimmetrico;
    private JTextField jTextShiftSimmetrico;
    private JTextField jTextStepSomma;
    protected JTextField jTextAllungamentoPercentuale;
    protected JTextField jTextAllungamentoPercentualeP;
    protected JTextField jTextAllungamentoPercentualeS;
    protected JTextField jTextFieldMST;
    protected JTextField jTextFieldTotTravelTime;
    protected JTextField jTextTDPMinimo;
    protected JTextField jTextTotaleAllungamenti;
    protected JTextField jTextTotaleAllungamentiP;
    protected JTextField jTextTotaleAllungamentiS;
    protected JTextField jTextVCommerciale;
}
