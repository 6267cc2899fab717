/*
 * Edits the track, platform and arc layout of one station, picked from the infrastructure held by
 * the timetable interface, and its default-track choices. The constructor builds the table and
 * combo-box models first, then the Swing components, restores saved settings, and wires selection
 * listeners and key bindings. selezionaStazione then copies the chosen station's tracks, platforms
 * and grouped arcs into layoutStazionePanel, which both draws them and serves as the shared state
 * read by the tables and actions. Edits go back through the infrastructure's modifica methods.
 * save persists through PersistenzaHelper, close stores the view settings and releases the
 * interface, and the caricando flag keeps reloads from re-entering each other.
 */
package com.cymelia.layoutStazione;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CoordinateMatrice;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.LocalitaComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

/**
 * Station layout frame. Through TimetableRefreshable it is told of outside data changes in
 * dataRefreshed, and through LayoutStazioneBivio it exposes code-type selection, arc/line label
 * toggles, save and close.
 */
public class LayoutStazione
                extends TrenoFrame
                implements LayoutStazioneBivio, AcceleratedWindow, TimetableRefreshable {

    // abilita l'aggiornamento della combo box delle stazioni a caricamento terminato
    private boolean nonBloccareUpdateJComboBoxStazione = false;

    /**
     * True while the station list or the current station's data is being rebuilt.
     * selezionaStazione, the rotate action and dataRefreshed return at once while it is set, so
     * combo-box events fired by model changes do not reload the station halfway through a reload.
     */
    boolean caricando = false;

    /**
     * Set by comprimiMapArco when an FSB arc does not end up with exactly one counterpart; the
     * constructor checks it last and shows parserLog if it is true.
     */
    private boolean       errori    = false;
    /**
     * Collects one message per unmatched FSB arc, built from the localized
     * LayoutStazioneBivio.fsbSenzaCorrispettivo pattern.
     */
    private ParserLog     parserLog = new ParserLog();
    public boolean        licenzaConcessa = false;
    /**
     * Database access built on the main connection. It supplies simulation areas, the scenario
     * name map used by copy, and the arc maps used by the idScenario overloads.
     */
    protected DBConnector con;
    protected TrenoBase   trenoBase;
    /**
     * The three table models are created in the constructor before initComponents, which assigns
     * them to their tables. They get the layout panel only afterwards, because the panel is built
     * inside initComponents.
     */
    DatiBinarioTableModel               datiBinarioTableModel;
    DatiMarciapiedeTableModel           datiMarciapiedeTableModel;
    BinariPredefinitiTableModel         binariPredefinitiTableModel;
    /**
     * The simulation area list comes from the database for the current scenario, plus one
     * no-filter entry. aggiornaJComboBoxStazione treats a null selected area as no filtering.
     */
    private AreaSimulazioneComboBoxModel areaSimulazioneModel;
    private TipoCodiceComboBoxModel     tipoCodiceComboBoxModel;
    private LocalitaComboBoxModel       localitaComboBoxModel;

    // il listener delle tabelle non è attivo di default
    protected boolean listenerDistanzeAttivo = false;

    /**
     * Localized texts. The constructor ends the program if this bundle is missing or its
     * VersioneProgramma key differs from the running version.
     */
    protected ResourceBundle testi;
    DialogCaricamento jDialogSalvataggio;

    /**
     * Obtained from InterfacciaOrarioFactory for this frame and handed back in close. It is also
     * handed back in the constructor when the infrastructure has no locations.
     */
    InterfacciaOrario interfacciaOrario;

    private ButtonGroup buttonGroup1;
    private JButton jButtonAggiungiBinario;
    private JButton jButtonAggiungiMarciapiede;
    private JButton jButtonCompletaNomiBinari;
    private JButton jButtonCopiaNomiBinari;
    private JButton jButtonDefaultTrack;
    private JButton jButtonResetDatiArcoLocalita;
    private JButton jButtonRotate180;
    private JButton jButtonSalva;
    private JButton jButtonSplitStopPass;
    private JCheckBox jCheckBoxDestinazioni;
    private JCheckBox jCheckBoxMostraColoreArchi;
    private JComboBox jComboBoxSimArea;
    private JComboBox jComboBoxStazione;
    protected JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;
    private JLabel jLabelLocalita;
    private JLabel jLabelSimArea;
    private JLabel jLabelTipiCodice;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel              jPanelBinari;
    private JPanel              jPanelBinariDefault;
    private LayoutStazioneCommentPanel jPanelComment;
    private JPanel              jPanelMarciapiedi;
    protected JRadioButton      jRadioButtonMostraNomiArchi;
    protected JRadioButton      jRadioButtonMostraNomiLinee;
    private JScrollPane         jScrollPane1;
    private JScrollPane         jScrollPane4;
    private JScrollPane         jScrollPane7;
    private JSplitPane          jSplitPane1;
    protected JTabbedPane       jTabbedPaneAvanzate;
    protected JTable            jTableBinariPredefiniti;
    private JTable              jTableDatiBinari;
    private JTable              jTableDatiMarciapiedi;
    /**
     * Drawing panel for the current station. Its public fields (current location, track and
     * platform sets, arcs, selected object, predefined route) are written here and read by the
     * table models and actions.
     */
    protected LayoutStazionePanel layoutStazionePanel;

    /**
     * Builds only the Swing components. testi, interfacciaOrario and every model stay null on an
     * instance made this way.
     */
    public LayoutStazione() {
        initComponents();
    }

    /**
     * Setup order matters. The interface and bundle come first, then the models, then
     * initComponents (which needs both), then the panel's code types, saved settings, listeners
     * and key bindings, and last the first station load. The constructor throws a RuntimeException
     * when no code type is defined.
     */
    public LayoutStazione(TrenoBase tb) throws Exception {
        trenoBase = tb;

        // Fetched first because initComponents passes it to both the comment panel and the layout
        // panel.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);

        try {
            // testi.properties coi testi interni alle interfacce
            testi = ResourceBundle.getBundle("com.cymelia.layoutStazione.testi", TrenoMain.lingua);
            // A bundle from another program version, or a missing bundle, ends the JVM with status
            // 0 and shows no message.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                // bundle di una versione diversa del programma
                System.exit(0);
            }
        } catch (MissingResourceException mre) {
            System.exit(0);
        }
        // With no locations the frame shows a warning, returns the interface and returns before
        // initComponents, so none of its components exist.
        if (interfacciaOrario.getInfrastruttura().mapLocalita().isEmpty()) {
            TrenoOptionPane.showMessageDialog(null, testi.getString("LayoutStazione.nessunaStazioneDefinita"), testi.getString("LayoutStazione.errore"), JOptionPane.WARNING_MESSAGE);
            InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            return;
        }

        // This single list feeds the track table model, the code-type combo and the panel, so
        // every view offers the same code types in the same order.
        List<IDatiTipoCodice> tipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();

        datiBinarioTableModel = new DatiBinarioTableModel(testi, tipiCodice);
        datiMarciapiedeTableModel = new DatiMarciapiedeTableModel(testi);
        binariPredefinitiTableModel = new BinariPredefinitiTableModel(interfacciaOrario, testi);
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(tipiCodice);
        localitaComboBoxModel = LocalitaComboBoxModel.creaNuovo(interfacciaOrario.getInfrastruttura().mapLocalita().values());
        con = new DBConnector(trenoBase.trenoMain.connection);
        // The second argument is the localized label of the entry that means no area filter.
        areaSimulazioneModel = AreaSimulazioneComboBoxModel.creaNuovo(
                con.leggiAreeSimulazione(tb.datiScenario.idScenario).values(),
                testi.getString("LayoutStazione.nessunFiltroAreaSimulazione"));

        // Must follow model creation: every setModel call inside initComponents uses the fields
        // assigned above.
        initComponents();

        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        jPanelBinari.setName("binari");
        jPanelBinariDefault.setName("binariDefault");
        jPanelMarciapiedi.setName("marciapiedi");
        jPanelComment.setName("");

        layoutStazionePanel.tipiCodice = tipiCodice;

        // A code type is required to label tracks and locations. With none, the user is warned and
        // construction aborts with an exception the caller must handle.
        if (layoutStazionePanel.tipiCodice.isEmpty()) {
            TrenoOptionPane.showMessageDialog(trenoBase.trenoMain,
                    testi.getString("LayoutStazioneBivio.nessunTipoCodice"),
                    testi.getString("LayoutStazioneBivio.nessunTipoCodiceTitolo"),
                    JOptionPane.WARNING_MESSAGE);
            throw new RuntimeException();
        }
        // The first code type in the list is the default until a saved choice is restored below.
        if (layoutStazionePanel.tipoCodice == null) {
            layoutStazionePanel.tipoCodice = layoutStazionePanel.tipiCodice.get(0);
        }

        // The same map is filled by close under the keys TipiCodice, MostraColoreArchi,
        // MostraDestinazioneArchi and MostraNomiArchi, so these keys must stay in step with close.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("LayoutStazione");

        // The saved value is cast to Integer and passed to the combo model. Any exception, such as
        // a wrong type or an unknown id, is swallowed and the default stays selected.
        if (valoriSalvati.get("TipiCodice") != null) {
            try {
                tipoCodiceComboBoxModel.setSelectedItemId((Integer) valoriSalvati.get("TipiCodice"));
            } catch (Exception e2) {
            }
        }
        // Location descriptions in the combo depend on the code type, so the model is told which
        // one the panel uses before the list is built.
        localitaComboBoxModel.setTipoCodice(layoutStazionePanel.tipoCodice);
        // Colour and destination display default to on when nothing was saved. The checkbox and
        // the panel flag are set together so they agree from the start.
        if (valoriSalvati.get("MostraColoreArchi") != null) {
            jCheckBoxMostraColoreArchi.setSelected((Boolean) valoriSalvati.get("MostraColoreArchi"));
            layoutStazionePanel.mostraColoreArchi = (Boolean) valoriSalvati.get("MostraColoreArchi");
        } else {
            jCheckBoxMostraColoreArchi.setSelected(true);
            layoutStazionePanel.mostraColoreArchi = true;
        }
        if (valoriSalvati.get("MostraDestinazioneArchi") != null) {
            jCheckBoxDestinazioni.setSelected((Boolean) valoriSalvati.get("MostraDestinazioneArchi"));
            layoutStazionePanel.mostraDestinazioneArchi = (Boolean) valoriSalvati.get("MostraDestinazioneArchi");
        } else {
            jCheckBoxDestinazioni.setSelected(true);
            layoutStazionePanel.mostraDestinazioneArchi = true;
        }
        // The panel keeps its own reference to the location map; paste, setTipoCodiceELocalita and
        // dataRefreshed look locations up in it by id.
        layoutStazionePanel.mapDatiLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        setTitle(testi.getString("LayoutStazione.titolo"));
        jLabelTipiCodice.setText(testi.getString("Generic.tipoCodice"));
        jLabelLocalita.setText(testi.getString("LayoutStazione.stazione"));
        jLabelSimArea.setText(testi.getString("LayoutStazione.areaSimulazione"));
        jButtonAggiungiBinario.setText(testi.getString("LayoutStazione.aggiungiBinario"));
        jButtonAggiungiMarciapiede.setText(testi.getString("LayoutStazione.aggiungiMarciapiede"));
        jButtonSalva.setText(testi.getString("LayoutStazione.salva"));
        // Tab indices 0 to 3 follow the order the tabs are added in initComponents: tracks,
        // platforms, default tracks, comment.
        jTabbedPaneAvanzate.setTitleAt(0, testi.getString("LayoutStazione.datiBinari"));
        jTabbedPaneAvanzate.setTitleAt(1, testi.getString("LayoutStazione.datiMarciapiedi"));
        jTabbedPaneAvanzate.setTitleAt(2, testi.getString("LayoutStazione.matriceStazione"));
        jTabbedPaneAvanzate.setTitleAt(3, testi.getString("LayoutStazione.commentoStazione"));
        jRadioButtonMostraNomiArchi.setText(testi.getString("LayoutStazione.mostraNomiArchi"));
        jRadioButtonMostraNomiLinee.setText(testi.getString("LayoutStazione.mostraNomiLinee"));
        jCheckBoxMostraColoreArchi.setText(testi.getString("LayoutStazione.mostraColoreArchi"));
        jCheckBoxDestinazioni.setText(testi.getString("LayoutStazione.mostraDestinazioneArchi"));
        jButtonDefaultTrack.setText(testi.getString("LayoutStazione.impostaBinariDefault"));
        jButtonCompletaNomiBinari.setText(testi.getString("LayoutStazione.completaNomiBinari"));
        jButtonCopiaNomiBinari.setText(testi.getString("LayoutStazione.copiaNomiBinari"));
        jButtonResetDatiArcoLocalita.setText(testi.getString("LayoutStazione.resetDatiArcoLocalita"));
        jButtonRotate180.setText(testi.getString("LayoutStazione.rotate180Degrees"));

        // larghezza fissa delle combo box, indipendente dal contenuto
        jComboBoxSimArea.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXX");
        jComboBoxStazione.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXX");

        SalvataggiFrame.carica(this, valoriSalvati);

        // Station list updates are enabled only now. Until this point aggiornaJComboBoxStazione
        // returns at once, so events raised while the frame is being set up cannot rebuild the
        // list.
        nonBloccareUpdateJComboBoxStazione = true;
        aggiornaJComboBoxStazione();
        // Selects the first location in the combo as the starting station.
        localitaComboBoxModel.setSelectedItem(localitaComboBoxModel.getElementAt(0));
        // Set true here. selezionaStazione sets it false again on each station load.
        listenerDistanzeAttivo = true;
        // Each table model gets the panel only now, because the panel did not exist before
        // initComponents.
        datiBinarioTableModel.setLayoutStazionePanel(layoutStazionePanel);
        datiMarciapiedeTableModel.setLayoutStazionePanel(layoutStazionePanel);
        binariPredefinitiTableModel.setLayoutStazionePanel(layoutStazionePanel);
        // Sorting applies only to the default-track table. Its first four columns compare as
        // case-insensitive strings, which is why its selection handlers convert view rows to model
        // rows before reading.
        TableRowSorter<BinariPredefinitiTableModel> sorter = new TableRowSorter<>(binariPredefinitiTableModel);

        sorter.setComparator(0, String.CASE_INSENSITIVE_ORDER);
        sorter.setComparator(1, String.CASE_INSENSITIVE_ORDER);
        sorter.setComparator(2, String.CASE_INSENSITIVE_ORDER);
        sorter.setComparator(3, String.CASE_INSENSITIVE_ORDER);
        jTableBinariPredefiniti.setRowSorter(sorter);
        // Selecting a track row stores the DatiBinario from column 3 as the panel's selected
        // object, which the panel highlights and the delete key can remove.
        jTableDatiBinari.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        DatiBinarioTableModel dbtm = (DatiBinarioTableModel) jTableDatiBinari.getModel();
                        // The range check skips selection events that still point past the rows
                        // after the model has been reloaded with fewer rows.
                        if (jTableDatiBinari.getSelectedRow() >= 0 && jTableDatiBinari.getSelectedRow() < dbtm.getRowCount()) {
                            layoutStazionePanel.oggettoSelezionato = dbtm.getValueAt(jTableDatiBinari.getSelectedRow(), 3);
                            layoutStazionePanel.repaint();
                        }
                    }
                });
        // Same as for tracks, but the platform object sits in column 4 of the platform model.
        jTableDatiMarciapiedi.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        DatiMarciapiedeTableModel dmtm = (DatiMarciapiedeTableModel) jTableDatiMarciapiedi.getModel();
                        if (jTableDatiMarciapiedi.getSelectedRow() >= 0 && jTableDatiMarciapiedi.getSelectedRow() < dmtm.getRowCount()) {
                            layoutStazionePanel.oggettoSelezionato = dmtm.getValueAt(jTableDatiMarciapiedi.getSelectedRow(), 4);
                            layoutStazionePanel.repaint();
                        }
                    }
                });
        // Delegates to jTableBinariPredefinitiValueChanged, which also updates the split/merge
        // button.
        jTableBinariPredefiniti.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        jTableBinariPredefinitiValueChanged(e);
                    }
                });

        // Each table has its own action, and all three only call aggiorna on the panel. They are
        // handed to the cell listeners below so that an edited cell triggers a redraw.
        Action jTableDatiBinarioCellChangedAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                layoutStazionePanel.aggiorna();
            }
        };
        Action jTableDatiMarciapiedeCellChangedAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                layoutStazionePanel.aggiorna();
            }
        };
        Action jTableBinariPredefinitiCellChangedAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                layoutStazionePanel.aggiorna();
            }
        };

        jTableDatiBinari.addPropertyChangeListener(new DatiBinarioTableCellListener(jTableDatiBinari, jTableDatiBinarioCellChangedAction));
        jTableDatiMarciapiedi.addPropertyChangeListener(new DatiMarciapiedeTableCellListener(jTableDatiMarciapiedi, jTableDatiMarciapiedeCellChangedAction));
        jTableBinariPredefiniti.addPropertyChangeListener(
                new BinariPredefinitiTableCellListener(jTableBinariPredefiniti, jTableBinariPredefinitiCellChangedAction));
        // The panel is given the combo's current location before its first aggiorna, so it does
        // not draw with no location set.
        layoutStazionePanel.datiLocalitaCorrente = localitaComboBoxModel.getSelectedObject();
        layoutStazionePanel.aggiorna();

        // A single renderer instance, built on the layout panel, draws the first four text columns
        // of the default-track table.
        BinariPredefinitiCellRenderer binariPredefinitiTableCellRenderer = new BinariPredefinitiCellRenderer(layoutStazionePanel);
        // impostazione del renderer per le 4 prime colonne

        jTableBinariPredefiniti.getColumnModel().getColumn(0).setCellRenderer(binariPredefinitiTableCellRenderer);
        jTableBinariPredefiniti.getColumnModel().getColumn(1).setCellRenderer(binariPredefinitiTableCellRenderer);
        jTableBinariPredefiniti.getColumnModel().getColumn(2).setCellRenderer(binariPredefinitiTableCellRenderer);
        jTableBinariPredefiniti.getColumnModel().getColumn(3).setCellRenderer(binariPredefinitiTableCellRenderer);

        // Ctrl+C action. It looks up the scenario name whose id matches the current scenario and
        // puts that name with the current location id on the clipboard through ClipboardManager.
        // If no name matches, nothing is copied.
        Action copiaAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("copia");
                String scenario = null;
                Map<String, Integer> scenari = con.leggiScenari();
                for (Map.Entry<String, Integer> entry : scenari.entrySet()) {
                    if (entry.getValue().equals(trenoBase.datiScenario.idScenario)) {
                        scenario = entry.getKey();
                        new ClipboardManager().setScenarioELocalita(scenario, layoutStazionePanel.datiLocalitaCorrente.idLocalita);
                        return;
                    }
                }
            }
        };
        // Ctrl+V action. The clipboard entry holds a scenario name as key and a location id as
        // value. It acts only when that id exists in this frame's location map and is not the
        // station already shown, and then asks for confirmation.
        Action incollaAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("incolla");
                Map.Entry<String, Integer> entry = new ClipboardManager().getScenarioELocalita();
                if (entry != null) {
                    System.out.println("entry<" + entry.getKey() + "," + entry.getValue() + ">");
                    if (layoutStazionePanel.mapDatiLocalita.containsKey(entry.getValue())) {
                        DatiLocalita dl = layoutStazionePanel.mapDatiLocalita.get(entry.getValue());
                        if (layoutStazionePanel.datiLocalitaCorrente != null && dl.idLocalita == layoutStazionePanel.datiLocalitaCorrente.idLocalita) {
                            return;
                        }
                        // The two numeric option constants are passed to TrenoOptionPane
                        // unchanged; only the returned value is tested below.
                        int res = TrenoOptionPane.showConfirmDialog(layoutStazionePanel.parent,
                                testi.getString("LayoutStazione.optionPaneIncollare"),
                                testi.getString("LayoutStazione.optionPaneIncollareTitolo"),
                                7, 4);

                        // A result of 11 copies the layout from the clipboard scenario onto the
                        // matching location here. A result of 12, or any other value, does
                        // nothing.
                        switch (res) {
                        case 11:
                            new CopiaLayoutStazione(layoutStazionePanel.parent, true, testi).copia(entry.getKey(), dl);
                            break;
                        case 12:
                            return;
                        }
                    }
                }
            }
        };
        // Delete-key action. It removes the panel's selected object if it is a track or a platform
        // and redraws; any other selection, or none, is ignored.
        Action deleteAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutStazionePanel.oggettoSelezionato == null) {
                    return;
                }

                if (layoutStazionePanel.oggettoSelezionato instanceof DatiBinario) {
                    DatiBinario  db   = (DatiBinario) layoutStazionePanel.oggettoSelezionato;
                    layoutStazionePanel.cancellaBinario(db);
                    layoutStazionePanel.aggiorna();
                } else if (layoutStazionePanel.oggettoSelezionato instanceof DatiMarciapiede) {
                    DatiMarciapiede dm = (DatiMarciapiede) layoutStazionePanel.oggettoSelezionato;
                    layoutStazionePanel.cancellaMarciapiede(dm);
                    layoutStazionePanel.aggiorna();
                }
            }
        };
        // Bindings are placed on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the
        // keys work whichever child component has focus.
        InputMap  inputMap  = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getRootPane().getActionMap();

        if (inputMap != null && actionMap != null) {
            // copia e incolla
            inputMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
                    "copia");
            inputMap.put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),
                    "incolla");
            // enter, canc e escape
            inputMap.put(
                    KeyStroke.getKeyStroke('\n'), "enter");
            // The DEL character and the ESC character are matched as typed key strokes.
            inputMap.put(
                    KeyStroke.getKeyStroke('\u007f'), "delete");
            inputMap.put(
                    KeyStroke.getKeyStroke('\u001b'), "escape");
            // Only copia, incolla and delete get actions in the action map.
            actionMap.put("copia", copiaAction);
            actionMap.put("incolla", incollaAction);
            actionMap.put("delete", deleteAction);
        }

        // The code type is applied first, because it rebuilds the station list and labels.
        // selezionaStazione then loads the selected station's data into the panel and tables.
        updateTipoCodice(tipoCodiceComboBoxModel.getSelectedItem());
        selezionaStazione();

        // With no saved value, the line-names radio button stays selected, as set in
        // initComponents.
        if (valoriSalvati.get("MostraNomiArchi") != null) {
            if ((Boolean) valoriSalvati.get("MostraNomiArchi")) {
                jRadioButtonMostraNomiArchi.setSelected(true);
            } else {
                jRadioButtonMostraNomiLinee.setSelected(true);
            }
        }

        // errori can only have been set by the arc grouping done during the station loads above.
        if (errori) {
            parserLog.setVisible(true);
        }
    }

    /**
     * Also called with a null event when the default-track tab is shown, so the event is never
     * read. The selected view row is mapped to a model row, and columns 4, 5 and 6 give the
     * inbound arc, outbound arc and track that the panel highlights.
     */
    public void jTableBinariPredefinitiValueChanged(ListSelectionEvent e) {
        if (jTableBinariPredefiniti.getSelectedRow() < 0) {
            return;
        }
        // The table has a row sorter, so the view index must be converted before the model is
        // read.
        int  row        = jTableBinariPredefiniti.getRowSorter().convertRowIndexToModel(jTableBinariPredefiniti.getSelectedRow());
        BinariPredefinitiTableModel dmtm       = (BinariPredefinitiTableModel) jTableBinariPredefiniti.getModel();
        IDatiTipoDiLocalita         tipoLocalita = layoutStazionePanel.datiLocalitaCorrente.getTipo();

        if (row >= 0 && row < dmtm.getRowCount()) {
            // The selected track or platform is cleared so the panel shows only the predefined
            // route.
            layoutStazionePanel.oggettoSelezionato = null;
            layoutStazionePanel.arcoEntranteBinarioPredefinito = (Arco) dmtm.getValueAt(row, 4);
            layoutStazionePanel.arcoUscenteBinarioPredefinito = (Arco) dmtm.getValueAt(row, 5);
            layoutStazionePanel.binarioBinarioPredefinito = (DatiBinario) dmtm.getValueAt(row, 6);
            layoutStazionePanel.repaint();

            // Stop and other location types never get the split/merge button. For a station,
            // column 3's localized text decides: the combined stop-and-pass text enables Dividi,
            // and the stop-only or pass-only text enables Unisci. Example: a row reading the
            // fermata text shows an enabled Unisci button.
            if (tipoLocalita.isFermata() || tipoLocalita.isOther()) {
                jButtonSplitStopPass.setEnabled(false);
                jButtonSplitStopPass.setText(testi.getString("LayoutStazione.dividi"));
            } else {
                // A row without a track has nothing to split or merge, so the button is disabled.
                if (layoutStazionePanel.binarioBinarioPredefinito != null) {
                    if (dmtm.getValueAt(row, 3).equals(testi.getString("LayoutStazione.fermataETransito"))) {
                        jButtonSplitStopPass.setEnabled(true);
                        jButtonSplitStopPass.setText(testi.getString("LayoutStazione.dividi"));
                    } else if (dmtm.getValueAt(row, 3).equals(testi.getString("LayoutStazione.fermata")) ||
                               dmtm.getValueAt(row, 3).equals(testi.getString("LayoutStazione.transito"))) {
                        jButtonSplitStopPass.setEnabled(true);
                        jButtonSplitStopPass.setText(testi.getString("LayoutStazione.unisci"));
                    } else {
                        jButtonSplitStopPass.setEnabled(false);
                        jButtonSplitStopPass.setText(testi.getString("LayoutStazione.dividi"));
                    }
                } else {
                    jButtonSplitStopPass.setEnabled(false);
                    jButtonSplitStopPass.setText(testi.getString("LayoutStazione.dividi"));
                }
            }
        } else { // riga fuori dal modello
            jButtonSplitStopPass.setEnabled(false);
            jButtonSplitStopPass.setText(testi.getString("LayoutStazione.dividi"));
        }
    }

    /**
     * Selects the code type by its description string. If the location id is unknown, only the
     * code type changes; otherwise the location is selected in the combo and becomes the panel's
     * current location.
     */
    public void setTipoCodiceELocalita(IDatiTipoCodice tipoCodice, int idLocalita) {
        String descrCodice = tipoCodice.getDescrizione();

        tipoCodiceComboBoxModel.setSelectedItem(descrCodice);
        if (!layoutStazionePanel.mapDatiLocalita.containsKey(idLocalita)) {
            return;
        }
        DatiLocalita dl = layoutStazionePanel.mapDatiLocalita.get(idLocalita);

        localitaComboBoxModel.setSelectedItem(dl.idLocalita);
        layoutStazionePanel.datiLocalitaCorrente = dl;
    }

    /**
     * Wraps each DatiArcoLocalita in a one-element Arco tagged with its arc type from the
     * infrastructure. An entry whose arc lookup throws, for example because the arc is not in the
     * map, is skipped. FSB arcs are then paired by comprimiMapArco.
     */
    Set<Arco> creaSetArco(DatiLocalita dl, Map<Integer, DatiArcoLocalita> mapDatiArcoLocalita) {
        Set<Arco>         result = new HashSet<>();
        Iterator<DatiArcoLocalita> it     = mapDatiArcoLocalita.values().iterator();

        while (it.hasNext()) {
            DatiArcoLocalita          dal  = it.next();
            Set<DatiArcoLocalita> s    = new HashSet<>();
            DatiTipoDiArco.TipoDiArco tipo;

            s.add(dal);
            try {
                tipo = interfacciaOrario.getInfrastruttura().mapArchi().get(dal.idArco).getTipo().getTipo();
            } catch (Exception e) {
                continue;
            }
            Arco a = new Arco(s, tipo);

            result.add(a);
        }
        result = comprimiMapArco(dl, result);
        return result;
    }

    boolean comprimibili(DatiArcoLocalita dal1, DatiArcoLocalita dal2) {
        DatiArco da1 = interfacciaOrario.getInfrastruttura().mapArchi().get(dal1.idArco);
        DatiArco da2 = interfacciaOrario.getInfrastruttura().mapArchi().get(dal2.idArco);

        return datiArcoAntiparalleli(da1, da2) && stessaLinea(da1, da2);
    }

    /**
     * FSB arcs are grouped greedily. The first remaining one absorbs every later remaining arc it
     * is compatible with, and those leave the pool. A group that does not hold exactly two entries
     * is logged and sets errori, but it is still added. Arcs of other types pass through
     * unchanged.
     */
    Set<Arco> comprimiMapArco(DatiLocalita dl, Set<Arco> startSet) {
        Set<Arco>       result     = new HashSet<>();
        Iterator<Arco>  it1        = startSet.iterator();
        Set<Arco>       fsb        = new HashSet<>();
        Arco            a;

        while (it1.hasNext()) {
            a = it1.next();
            if (a.tipo == DatiTipoDiArco.TipoDiArco.FSB) {
                fsb.add(a);
            }
        }
        while (!fsb.isEmpty()) {
            // The carrier arc is taken and removed through the same iterator, which then keeps
            // scanning the rest of the pool for partners.
            Iterator<Arco> i = fsb.iterator();

            a = i.next();
            i.remove();
            while (i.hasNext()) {
                Arco a2 = i.next();

                if (comprimibili(a.getDatiArcoLocalita(), a2.getDatiArcoLocalita())) {
                    a.setDAL.add(a2.getDatiArcoLocalita());
                    i.remove();
                }
            }

            // Example: an FSB arc with no opposite arc ends with size 1 and is logged, and three
            // mutually compatible arcs end with size 3 and are logged as well. Missing source or
            // destination locations print as a dash.
            if (a.setDAL.size() != 2) {
                String srcDescr = "-";
                String dstDescr = "-";
                DatiArcoLocalita dal       = a.setDAL.iterator().next();
                DatiArco         da        = interfacciaOrario.getInfrastruttura().mapArchi().get(dal.idArco);
                DatiLocalita     src       = layoutStazionePanel.mapDatiLocalita.get(da.idLocalitaProvenienza);
                DatiLocalita     dst       = layoutStazionePanel.mapDatiLocalita.get(da.idLocalitaDestinazione);

                if (src != null) {
                    srcDescr = src.getDescrizione(layoutStazionePanel.tipoCodice);
                }
                if (dst != null) {
                    dstDescr = dst.getDescrizione(layoutStazionePanel.tipoCodice);
                }
                parserLog.addEvent(MessageFormat.format(testi.getString("LayoutStazioneBivio.fsbSenzaCorrispettivo"), dl.getDescrizione(layoutStazionePanel.tipoCodice), srcDescr, dstDescr));
                errori = true;
            }
            result.add(a);
        }

        // Non-FSB arcs are added after the FSB pass, each as its own one-element Arco.
        for (Arco a2 : startSet) {
            if (a2.tipo != DatiTipoDiArco.TipoDiArco.FSB) {
                result.add(a2);
            }
        }
        return result;
    }

    /**
     * Same as the other overload, but arc types come from con.mapArchi for the given scenario,
     * with the ordered arc types from the common data. The map is requested once per entry.
     */
    Set<Arco> creaSetArco(DatiLocalita dl, Map<Integer, DatiArcoLocalita> mapDatiArcoLocalita, int idScenario) {
        Set<Arco>            result = new HashSet<>();
        Iterator<DatiArcoLocalita> it     = mapDatiArcoLocalita.values().iterator();

        while (it.hasNext()) {
            DatiArcoLocalita dal  = it.next();
            Set<DatiArcoLocalita> s    = new HashSet<>();

            s.add(dal);
            DatiTipoDiArco.TipoDiArco tipo = con.mapArchi(idScenario, interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()).get(dal.idArco).getTipo().getTipo();
            Arco a = new Arco(s, tipo);

            result.add(a);
        }
        result = comprimiMapArco(dl, result, idScenario);
        return result;
    }

    /**
     * Same pairing rule, evaluated on the given scenario's arcs read through con.mapArchi.
     */
    boolean comprimibili(DatiArcoLocalita dal1, DatiArcoLocalita dal2, int idScenario) {
        Map<Integer, DatiArco> m   = con.mapArchi(idScenario, interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati());
        DatiArco               da1 = m.get(dal1.idArco);
        DatiArco               da2 = m.get(dal2.idArco);

        return datiArcoAntiparalleli(da1, da2) && stessaLinea(da1, da2);
    }

    /**
     * Non-FSB arcs go straight to the result. Each FSB arc still unpaired takes the first other
     * unpaired FSB arc it is compatible with, absorbs its entries and is added. Each arc joins at
     * most one partner, and FSB arcs that find none are not added to the result and are not
     * logged.
     */
    Set<Arco> comprimiMapArco(DatiLocalita dl, Set<Arco> startSet, int idScenario) {
        Set<Arco>           result = new HashSet<>();
        LinkedList<Arco>    l      = new LinkedList<>(startSet);
        LinkedList<Arco>    fsb1   = new LinkedList<>();
        LinkedList<Arco>    fsb2   = new LinkedList<>();

        for (int i = 0; i < l.size(); i++) {
            Arco a = l.get(i);
            if (a.isFSB()) {
                fsb1.add(a);
                fsb2.add(a);
            } else {
                result.add(a);
            }
        }
        Iterator<Arco> it1 = fsb1.iterator();
        Arco a1;
        Arco a2;

        while (it1.hasNext()) {
            a1 = it1.next();
            if (!fsb2.contains(a1)) {
                continue;
            }
            Iterator<Arco> it2 = fsb2.iterator();
            while (it2.hasNext()) {
                a2 = it2.next();
                // Arcs with equal entry sets, including the arc compared with itself, are never
                // paired.
                if (a1.setDAL.equals(a2.setDAL)) {
                    continue;
                }
                if (comprimibili(a1.getDatiArcoLocalita(), a2.getDatiArcoLocalita(), idScenario)) {
                    a1.setDAL.addAll(a2.setDAL);
                    result.add(a1);
                    // a1 leaves fsb1 through it1, a2 leaves fsb2 through it2, and a1 is also
                    // dropped from fsb2 so it cannot be taken as a partner later. a2 stays in fsb1
                    // but is skipped by the containment check at the top of the loop.
                    it1.remove();
                    it2.remove();
                    fsb2.remove(a1);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True when each arc's origin is the other's destination, so they join the same two locations
     * in opposite directions.
     */
    boolean datiArcoAntiparalleli(DatiArco da1, DatiArco da2) {
        return da1.idLocalitaProvenienza  == da2.idLocalitaDestinazione &&
               da1.idLocalitaDestinazione == da2.idLocalitaProvenienza;
    }

    /**
     * Two arcs with no line count as the same line. One null and one set do not, and otherwise the
     * line ids are compared with equals.
     */
    boolean stessaLinea(DatiArco da1, DatiArco da2) {
        if (da1.idLinea == null && da2.idLinea == null) {
            return true;
        }
        if (da1.idLinea == null) {
            return false;
        }
        if (da2.idLinea == null) {
            return false;
        }

        return da1.idLinea.equals(da2.idLinea);
    }

    /**
     * Rebuilds the location list, filtered by the selected simulation area when there is one, and
     * relabels it for the current code type. caricando is held during the rebuild so the combo
     * events it fires are ignored. The station is reloaded only if the selected object changed,
     * compared by reference.
     */
    protected void aggiornaJComboBoxStazione() {
        if (!nonBloccareUpdateJComboBoxStazione) {
            return;
        }
        caricando = true;

        DatiLocalita dlSelezionato = localitaComboBoxModel.getSelectedObject();
        AreaSimulazione areaSim = areaSimulazioneModel.getSelectedObject();

        if (areaSim == null) {
            localitaComboBoxModel.setLocalita(interfacciaOrario.getInfrastruttura().mapLocalita().values());
        } else {
            // A location is kept when its id is among the area's localitaComprese.
            localitaComboBoxModel.setLocalita(interfacciaOrario.getInfrastruttura().mapLocalita().values().stream()
                    .filter(t -> areaSim.localitaComprese.contains(t.getID()))
                    .collect(Collectors.toSet())
            );
        }
        localitaComboBoxModel.setTipoCodice(layoutStazionePanel.tipoCodice);

        caricando = false;
        if (localitaComboBoxModel.getSelectedObject() != dlSelezionato) {
            selezionaStazione();
        }
        jComboBoxStazione.repaint();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     *
     * WARNING: Do NOT modify this code. The content of this
     * method is always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        jButtonAggiungiBinario = new JButton();
        jButtonSalva = new JButton();
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        jTabbedPaneAvanzate = new JTabbedPane();
        jPanelBinari = new JPanel();
        jScrollPane4 = new JScrollPane();
        // The track and default-track tables are RXTable instances; the platform table is a plain
        // JTable.
        jTableDatiBinari = new RXTable();
        jPanelMarciapiedi = new JPanel();
        jScrollPane7 = new JScrollPane();
        jTableDatiMarciapiedi = new JTable();
        jPanelBinariDefault = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTableBinariPredefiniti = new RXTable();
        jCheckBoxMostraColoreArchi = new JCheckBox();
        jButtonDefaultTrack = new JButton();
        jButtonSplitStopPass = new JButton();
        // Both panels take interfacciaOrario in their constructors, which is why the field must be
        // set before initComponents runs.
        jPanelComment = new LayoutStazioneCommentPanel(interfacciaOrario);
        jPanel2 = new JPanel();
        layoutStazionePanel = new LayoutStazionePanel(this, interfacciaOrario);
        jComboBoxStazione = new JComboBox<>();
        jLabelLocalita = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        jLabelTipiCodice = new JLabel();
        jComboBoxSimArea = new JComboBox<>();
        jLabelSimArea = new JLabel();
        jButtonAggiungiMarciapiede = new JButton();
        jRadioButtonMostraNomiArchi = new JRadioButton();
        jRadioButtonMostraNomiLinee = new JRadioButton();
        jCheckBoxDestinazioni = new JCheckBox();
        jButtonCompletaNomiBinari = new JButton();
        jButtonResetDatiArcoLocalita = new JButton();
        jButtonCopiaNomiBinari = new JButton();
        jButtonRotate180 = new JButton();

        // Closing disposes the frame, and the window listener first routes the close through
        // close(), which saves settings and returns the interface.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setMinimumSize(new Dimension(900, 400));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonAggiungiBinario.setText("Agg. bin");
        jButtonAggiungiBinario.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiungiBinarioActionPerformed(evt);
            }
        });

        jButtonSalva.setText("Salv");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jSplitPane1.setDividerLocation(700);
        jSplitPane1.setResizeWeight(0.5);

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        jTabbedPaneAvanzate.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jTabbedPaneAvanzateStateChanged(evt);
            }
        });

        jScrollPane4.setBorder(BorderFactory.createEtchedBorder());
        jScrollPane4.setPreferredSize(new Dimension(200, 406));

        // The model fields are read here, so with the no-argument constructor these tables get
        // null models.
        jTableDatiBinari.setModel(datiBinarioTableModel);
        jTableDatiBinari.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane4.setViewportView(jTableDatiBinari);

        GroupLayout jPanelBinariLayout = new GroupLayout(jPanelBinari);
        jPanelBinari.setLayout(jPanelBinariLayout);
        jPanelBinariLayout.setHorizontalGroup(jPanelBinariLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
        );
        jPanelBinariLayout.setVerticalGroup(jPanelBinariLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 504, Short.MAX_VALUE)
        );

        // Tabs are added as tracks, platforms, default tracks and comment.
        // jTabbedPaneAvanzateStateChanged relies on the default-track tab being index 2.
        jTabbedPaneAvanzate.addTab("tab4", jPanelBinari);

        jScrollPane7.setBorder(BorderFactory.createEtchedBorder());

        jTableDatiMarciapiedi.setModel(datiMarciapiedeTableModel);
        jTableDatiMarciapiedi.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane7.setViewportView(jTableDatiMarciapiedi);

        GroupLayout jPanelMarciapiediLayout = new GroupLayout(jPanelMarciapiedi);
        jPanelMarciapiedi.setLayout(jPanelMarciapiediLayout);
        jPanelMarciapiediLayout.setHorizontalGroup(jPanelMarciapiediLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
        );
        jPanelMarciapiediLayout.setVerticalGroup(jPanelMarciapiediLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane7, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 504, Short.MAX_VALUE)
        );

        jTabbedPaneAvanzate.addTab("tab7", jPanelMarciapiedi);

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jTableBinariPredefiniti.setModel(binariPredefinitiTableModel);
        jTableBinariPredefiniti.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jTableBinariPredefiniti);

        jCheckBoxMostraColoreArchi.setText("Colore");
        jCheckBoxMostraColoreArchi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxMostraColoreArchiActionPerformed(evt);
            }
        });

        jButtonDefaultTrack.setText("Default");
        jButtonDefaultTrack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDefaultTrackActionPerformed(evt);
            }
        });

        jButtonSplitStopPass.setText("Split");
        jButtonSplitStopPass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSplitStopPassActionPerformed(evt);
            }
        });

        GroupLayout jPanelBinariDefaultLayout = new GroupLayout(jPanelBinariDefault);
        jPanelBinariDefault.setLayout(jPanelBinariDefaultLayout);
        jPanelBinariDefaultLayout.setHorizontalGroup(jPanelBinariDefaultLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
            .addGroup(jPanelBinariDefaultLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxMostraColoreArchi)
                .addPreferredGap(ComponentPlacement.RELATED, 116, Short.MAX_VALUE)
                .addComponent(jButtonSplitStopPass)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonDefaultTrack)
                .addContainerGap())
        );
        jPanelBinariDefaultLayout.setVerticalGroup(jPanelBinariDefaultLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelBinariDefaultLayout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 475, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanelBinariDefaultLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonDefaultTrack)
                    .addComponent(jCheckBoxMostraColoreArchi)
                    .addComponent(jButtonSplitStopPass)))
        );

        jTabbedPaneAvanzate.addTab("tab1", jPanelBinariDefault);

        jTabbedPaneAvanzate.addTab("tab5", jPanelComment);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPaneAvanzate, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPaneAvanzate)
                .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanel1);

        jPanel2.setBorder(BorderFactory.createEtchedBorder());
        jPanel2.setMinimumSize(new Dimension(500, 0));

        GroupLayout layoutStazionePanelLayout = new GroupLayout(layoutStazionePanel);
        layoutStazionePanel.setLayout(layoutStazionePanelLayout);
        layoutStazionePanelLayout.setHorizontalGroup(layoutStazionePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 688, Short.MAX_VALUE)
        );
        layoutStazionePanelLayout.setVerticalGroup(layoutStazionePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 486, Short.MAX_VALUE)
        );

        // The location and code-type combos use the models built in the constructor, and their
        // action listeners reload the station or the code type on every selection change.
        jComboBoxStazione.setModel(localitaComboBoxModel);
        jComboBoxStazione.setMinimumSize(new Dimension(200, 26));
        jComboBoxStazione.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxStazioneActionPerformed(evt);
            }
        });

        jLabelLocalita.setText("jLabel2");
        jLabelLocalita.setHorizontalTextPosition(SwingConstants.LEADING);

        jComboBoxTipiCodice.setModel(tipoCodiceComboBoxModel);
        jComboBoxTipiCodice.setMinimumSize(new Dimension(200, 26));
        jComboBoxTipiCodice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });

        jLabelTipiCodice.setText("jLabel1");

        jComboBoxSimArea.setModel(areaSimulazioneModel);
        jComboBoxSimArea.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxSimAreaActionPerformed(evt);
            }
        });

        jLabelSimArea.setText("jLabel1");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(layoutStazionePanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTipiCodice)
                            .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(jComboBoxSimArea, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(jComboBoxStazione, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(jLabelSimArea)
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelLocalita)))))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipiCodice)
                    .addComponent(jLabelLocalita)
                    .addComponent(jLabelSimArea))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxStazione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxSimArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(layoutStazionePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane1.setLeftComponent(jPanel2);

        jButtonAggiungiMarciapiede.setText("Agg. mar");
        jButtonAggiungiMarciapiede.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiungiMarciapiedeActionPerformed(evt);
            }
        });

        // Only the arc-names button has an item listener. In a ButtonGroup, selecting the
        // line-names button deselects it and fires that listener too, so both choices update the
        // panel.
        buttonGroup1.add(jRadioButtonMostraNomiArchi);
        jRadioButtonMostraNomiArchi.setText("jRadioButton1");
        jRadioButtonMostraNomiArchi.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jRadioButtonMostraNomiArchiItemStateChanged(evt);
            }
        });

        buttonGroup1.add(jRadioButtonMostraNomiLinee);
        // Line names are the default label mode until a saved MostraNomiArchi value overrides it.
        jRadioButtonMostraNomiLinee.setSelected(true);
        jRadioButtonMostraNomiLinee.setText("jRadioButton2");

        jCheckBoxDestinazioni.setSelected(true);
        jCheckBoxDestinazioni.setText("jCheckBox2");
        jCheckBoxDestinazioni.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxDestinazioniActionPerformed(evt);
            }
        });

        jButtonCompletaNomiBinari.setText("jButton1");
        jButtonCompletaNomiBinari.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCompletaNomiBinariActionPerformed(evt);
            }
        });

        jButtonResetDatiArcoLocalita.setText("jButton1");
        jButtonResetDatiArcoLocalita.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonResetDatiArcoLocalitaActionPerformed(evt);
            }
        });

        jButtonCopiaNomiBinari.setText("jButton1");
        jButtonCopiaNomiBinari.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopiaNomiBinariActionPerformed(evt);
            }
        });

        jButtonRotate180.setText("Rotate180");
        jButtonRotate180.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRotate180ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonAggiungiBinario)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonAggiungiMarciapiede)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonCompletaNomiBinari)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonCopiaNomiBinari)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonResetDatiArcoLocalita)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonRotate180)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jRadioButtonMostraNomiArchi)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jRadioButtonMostraNomiLinee)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxDestinazioni)
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonSalva, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 1059, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jSplitPane1)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAggiungiBinario)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonAggiungiMarciapiede)
                    .addComponent(jRadioButtonMostraNomiArchi)
                    .addComponent(jRadioButtonMostraNomiLinee)
                    .addComponent(jCheckBoxDestinazioni)
                    .addComponent(jButtonCompletaNomiBinari)
                    .addComponent(jButtonResetDatiArcoLocalita)
                    .addComponent(jButtonCopiaNomiBinari)
                    .addComponent(jButtonRotate180))
                .addContainerGap())
        );

        // pack sizes the frame from its components and the 900 by 400 minimum; a null parent for
        // setLocationRelativeTo centres it on screen.
        pack();
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the modal new-track dialog for this station.
     */
    private void jButtonAggiungiBinarioActionPerformed(java.awt.event.ActionEvent evt) {                                                       
         new JDialogNuovoBinarioStazione(this, true,testi).setVisible(true);
    }

    /**
     * A track name is valid when it is not null, has no comma and does not match, ignoring case,
     * the current-code-type description of any other track of the station. The selected object is
     * left out so a track may keep its own name. Example: with track "1" selected, "1" is
     * accepted, while "2" is refused if another track is already named "2".
     */
    boolean nomeBinarioCorretto(final String nome) {
        if(nome==null)
            return false;
        if(nome.contains(","))
            return false;
        for(DatiBinario db : layoutStazionePanel.setDatiBinarioStazioneCorrente)
            if(nome.equalsIgnoreCase(db.getDescrizione(layoutStazionePanel.tipoCodice)) && layoutStazionePanel.oggettoSelezionato!=db)
                return false;
        return true;
    }

    /**
     * Save button handler; delegates to save().
     */
    private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        save();
    }

    /**
     * Without positions, every platform of the station is listed in its TreeSet order. With
     * positions, the rows are sorted by ascending position and only platforms that have one are
     * listed; platforms sharing a position collapse to the last one put in the TreeMap.
     */
    protected void aggiornaTabellaDatiMarciapiede() {
        if (layoutStazionePanel.mapDatiMarciapiedeQuote == null || layoutStazionePanel.mapDatiMarciapiedeQuote.isEmpty()) {
            datiMarciapiedeTableModel.setDatiMarciapiede(new ArrayList<>(layoutStazionePanel.setDatiMarciapiedeStazioneCorrente));
            datiMarciapiedeTableModel.fireTableDataChanged();
            return;
        }
        TreeMap<Double, DatiMarciapiede> temp = new TreeMap<>();

        if (layoutStazionePanel.mapDatiMarciapiedeQuote != null && !layoutStazionePanel.mapDatiMarciapiedeQuote.isEmpty()) {
            for (DatiMarciapiede dm : layoutStazionePanel.setDatiMarciapiedeStazioneCorrente) {
                if (layoutStazionePanel.mapDatiMarciapiedeQuote.containsKey(dm)) {
                    temp.put(layoutStazionePanel.mapDatiMarciapiedeQuote.get(dm), dm);
                }
            }
        }
        datiMarciapiedeTableModel.setDatiMarciapiede(new ArrayList<>(temp.values()));
        datiMarciapiedeTableModel.fireTableDataChanged();
    }

    /**
     * Reloads the default-track table model for the panel's current location id.
     */
    protected void aggiornaTabellaBinariPredefiniti() {
        BinariPredefinitiTableModel tm = (BinariPredefinitiTableModel) jTableBinariPredefiniti.getModel();

        tm.updateLocalita(layoutStazionePanel.datiLocalitaCorrente.idLocalita);
        tm.fireTableDataChanged();
    }

    /**
     * Same rule as for platforms: without positions every track is listed in set order, and with
     * positions rows are sorted by position and tracks without one are left out.
     */
    protected void aggiornaTabellaDatiBinario() {
        if (layoutStazionePanel.mapDatiBinarioQuote == null || layoutStazionePanel.mapDatiBinarioQuote.isEmpty()) {
            datiBinarioTableModel.setDatiBinario(layoutStazionePanel.setDatiBinarioStazioneCorrente);
            datiBinarioTableModel.fireTableDataChanged();
            return;
        }
        TreeMap<Double, DatiBinario> temp = new TreeMap<>();

        if (layoutStazionePanel.mapDatiBinarioQuote != null && !layoutStazionePanel.mapDatiBinarioQuote.isEmpty()) {
            for (DatiBinario db : layoutStazionePanel.setDatiBinarioStazioneCorrente) {
                if (layoutStazionePanel.mapDatiBinarioQuote.containsKey(db)) {
                    temp.put(layoutStazionePanel.mapDatiBinarioQuote.get(db), db);
                }
            }
        }
        datiBinarioTableModel.setDatiBinario(temp.values());
        datiBinarioTableModel.fireTableDataChanged();
    }

    /**
     * Finds the track's row by comparing model ids and selects it. The selection listener then
     * makes it the panel's selected object. No row is selected if the id is absent.
     */
    void setBinarioSelezionatoInTabella(DatiBinario db) {
        for (int r = 0; r < jTableDatiBinari.getModel().getRowCount(); r++) {
            if (db.idBinario == datiBinarioTableModel.getIDBinario(r)) {
                jTableDatiBinari.setRowSelectionInterval(r, r);
                break;
            }
        }
    }

    /**
     * Platform counterpart of setBinarioSelezionatoInTabella, matched on idMarciapiede.
     */
    void setMarciapiedeSelezionatoInTabella(DatiMarciapiede dm) {
        for (int r = 0; r < jTableDatiMarciapiedi.getModel().getRowCount(); r++) {
            if (dm.idMarciapiede == datiMarciapiedeTableModel.getIDMarciapiede(r)) {
                jTableDatiMarciapiedi.setRowSelectionInterval(r, r);
                return;
            }
        }
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        close();
    }

    /**
     * When the default-track tab is shown, its current row is applied to the panel. Any other tab
     * clears the predefined route. In every case the selected track or platform is cleared and the
     * panel is repainted.
     */
    private void jTabbedPaneAvanzateStateChanged(ChangeEvent evt) {
        switch (jTabbedPaneAvanzate.getSelectedIndex()) {
        case 2: // binari predefiniti, aggiorno la selezione
            jTableBinariPredefinitiValueChanged(null);
            break;
        default: // altre schede
            layoutStazionePanel.arcoEntranteBinarioPredefinito = null;
            layoutStazionePanel.arcoUscenteBinarioPredefinito = null;
            layoutStazionePanel.binarioBinarioPredefinito = null;
        }
        layoutStazionePanel.oggettoSelezionato = null;
        layoutStazionePanel.repaint();
    }

    /**
     * The panel adds the platform to its current set, and the platform table is reloaded so the
     * new row appears.
     */
    private void jButtonAggiungiMarciapiedeActionPerformed(java.awt.event.ActionEvent evt) {
        layoutStazionePanel.aggiungiMarciapiede();
        aggiornaTabellaDatiMarciapiede();
    }

    /**
     * The default-track table is reloaded together with the panel, since both show arcs by name or
     * by line according to this flag.
     */
    private void jRadioButtonMostraNomiArchiItemStateChanged(ItemEvent evt) {
        layoutStazionePanel.mostraNomiArchi = jRadioButtonMostraNomiArchi.isSelected();
        aggiornaTabellaBinariPredefiniti();
        layoutStazionePanel.repaint();
    }

    private void jComboBoxTipiCodiceActionPerformed(ActionEvent evt) {
        updateTipoCodice();
    }

    void updateTipoCodice() {
        updateTipoCodice(tipoCodiceComboBoxModel.getSelectedItem());
    }

    /**
     * Null is ignored. Otherwise the panel takes the new code type, the station list is rebuilt
     * with descriptions in that type, the current location is reselected by id, and track and arc
     * labels are recomputed before the station is reloaded. With no current location it stops
     * after the list rebuild.
     */
    public void updateTipoCodice(IDatiTipoCodice tipoCodice) {
        if (tipoCodice == null) {
            return;
        }
        layoutStazionePanel.tipoCodice = tipoCodice;
        aggiornaJComboBoxStazione();
        if (layoutStazionePanel.datiLocalitaCorrente == null) {
            return;
        }
        localitaComboBoxModel.setTipoCodice(tipoCodice);
        localitaComboBoxModel.setSelectedItem(layoutStazionePanel.datiLocalitaCorrente.idLocalita);
        layoutStazionePanel.aggiornaEtichetteBinari();
        layoutStazionePanel.aggiornaEtichetteArchi();
        selezionaStazione();
    }

    private void jComboBoxStazioneActionPerformed(ActionEvent evt) {
        selezionaStazione();
    }

    /**
     * Loads the combo's selected location into the panel and refreshes all three tables and the
     * comment panel. It returns when nothing is selected or a load is already in progress.
     * caricando is held for the whole load.
     */
    void selezionaStazione() {
        if (jComboBoxStazione.getSelectedItem() == null) {
            return;
        }
        if (caricando) {
            return;
        }
        caricando = true;
        listenerDistanzeAttivo = false;
        DatiLocalita dl = localitaComboBoxModel.getSelectedObject();
        // Tracks and platforms are copied into new TreeSets, so the panel works on sorted sets of
        // its own rather than on the infrastructure's maps.
        layoutStazionePanel.setDatiBinarioStazioneCorrente = new TreeSet<>(interfacciaOrario.getInfrastruttura().getBinariStazione(dl.idLocalita).values());
        layoutStazionePanel.setDatiMarciapiedeStazioneCorrente = new TreeSet<>(interfacciaOrario.getInfrastruttura().mapMarciapiedi(dl.idLocalita).values());
        layoutStazionePanel.mapDatiArcoCorrente = interfacciaOrario.getInfrastruttura().mapArchi();
        // Arcs are grouped from the station's arc-location entries, with opposite FSB arcs merged.
        layoutStazionePanel.setArcoCorrente = creaSetArco(dl, interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaIndet(dl.idLocalita));
        layoutStazionePanel.datiLocalitaCorrente = dl;
        // Only arcs that do not already have a colour get one from the panel.
        for(Arco a: layoutStazionePanel.setArcoCorrente)
            if(a.getColore()==null)
                a.setColore(layoutStazionePanel.decidiColoreArco(a));

        // No default-track row is selected after a reload, so the split/merge button starts
        // disabled.
        jButtonSplitStopPass.setEnabled(false);

        layoutStazionePanel.aggiorna();
        aggiornaTabellaDatiBinario();
        aggiornaTabellaBinariPredefiniti();
        aggiornaTabellaDatiMarciapiede();
        jPanelComment.setStation(interfacciaOrario.getInfrastruttura().mapLocalita().get(dl.idLocalita));
        caricando = false;
    }

    /**
     * The default-track table is refreshed as well, because its renderer was built on the panel
     * whose colour flag just changed.
     */
    private void jCheckBoxMostraColoreArchiActionPerformed(ActionEvent evt) {
        layoutStazionePanel.mostraColoreArchi = jCheckBoxMostraColoreArchi.isSelected();
        layoutStazionePanel.aggiorna();
        binariPredefinitiTableModel.fireTableDataChanged();
    }

    /**
     * Recomputes the default platforms, refreshes the save button state, then reloads the station
     * so the tables show the new choices.
     */
    private void jButtonDefaultTrackActionPerformed(ActionEvent evt) {
        layoutStazionePanel.ricalcolaDefaultPlatforms();
        aggiornaBottoneSalva();
        selezionaStazione();
    }

    private void jCheckBoxDestinazioniActionPerformed(ActionEvent evt) {
        layoutStazionePanel.mostraDestinazioneArchi = jCheckBoxDestinazioni.isSelected();
        layoutStazionePanel.aggiorna();
    }

    /**
     * For each track, every code type whose description is null or empty takes the description in
     * the current code type. Each track is then written back to the infrastructure. Example: a
     * track named "3" in the current type with an empty entry in another type gets "3" there.
     */
    private void jButtonCompletaNomiBinariActionPerformed(ActionEvent evt) {
        String sDef;

        for(DatiBinario db : layoutStazionePanel.setDatiBinarioStazioneCorrente) {
            sDef = db.getDescrizione(layoutStazionePanel.tipoCodice);
            for(IDatiTipoCodice dtc : layoutStazionePanel.tipiCodice) {
                String s = db.getDescrizione(dtc);
                if(s!=null && !s.isEmpty())
                    continue;
                db.setDescrizione(dtc, sDef);
            }
            interfacciaOrario.getInfrastruttura().modificaBinario(db);
        }
        layoutStazionePanel.aggiorna();
    }

    /**
     * Resets the stored arc-location data of the current station in the infrastructure; the view
     * is not reloaded here.
     */
    private void jButtonResetDatiArcoLocalitaActionPerformed(ActionEvent evt) {
        interfacciaOrario.getInfrastruttura().resetDatiArcoLocalita(layoutStazionePanel.datiLocalitaCorrente.getID());
    }

    /**
     * Copies each track's description in the current code type to every other code type, compared
     * by reference. Each track is stored back, but only when the dialog returns 11. The panel is
     * redrawn whatever the answer.
     */
    private void jButtonCopiaNomiBinariActionPerformed(ActionEvent evt) {                                                       
        ArrayList<IDatiTipoCodice> destTC = new ArrayList<>();
        for(IDatiTipoCodice dtc : layoutStazionePanel.tipiCodice) {
            if(dtc==layoutStazionePanel.tipoCodice)
                continue;
            destTC.add(dtc);
        }
        final int ret = TrenoOptionPane.showConfirmDialog(this,
                MessageFormat.format(testi.getString("LayoutStazione.copiaNomiBinariDialog"), layoutStazionePanel.tipoCodice.getDescrizione()),
                "",
                7);
        if(ret==11) {
            IDatiTipoCodice tcOrigine = layoutStazionePanel.tipoCodice;
            for(DatiBinario db : layoutStazionePanel.setDatiBinarioStazioneCorrente) {
                for(IDatiTipoCodice dtc : destTC) {
                    String s = db.getDescrizione(tcOrigine);
                    if(s==null && (s!=null || dtc.isObbligatorio()))
                        continue;
                    db.setDescrizione(dtc, s);
                }
                interfacciaOrario.getInfrastruttura().modificaBinario(db);
            }
        }
        layoutStazionePanel.aggiorna();
    }                                                      

    /**
     * A new area filter rebuilds the station list, which reloads the station if the selection
     * changes.
     */
    private void jComboBoxSimAreaActionPerformed(ActionEvent evt) {                                                 
        aggiornaJComboBoxStazione();
    }                                                

    /**
     * Switches the selected row between one combined passage entry and separate TN and FN entries.
     * Example: default tracks [4, 5] under the empty type become TN priorities 1 and 2 with tracks
     * 4 and 5, the same under FN, and the empty entry is removed. The reverse copies the list to
     * the empty type and removes both TN and FN.
     */
    private void jButtonSplitStopPassActionPerformed(ActionEvent evt) {
        if (jTableBinariPredefiniti.getSelectedRow() < 0) {
            return;
        }
        // Converted to the model index because the table is sorted; the same index selects the
        // matrix position.
        int row = jTableBinariPredefiniti.getRowSorter().convertRowIndexToModel(jTableBinariPredefiniti.getSelectedRow());
        BinariPredefinitiTableModel dmtm = (BinariPredefinitiTableModel) jTableBinariPredefiniti.getModel();
        MatriciStazione matriciStazione = interfacciaOrario.getInfrastruttura().getMatriciStazione(layoutStazionePanel.datiLocalitaCorrente.idLocalita);
        CoordinateMatrice c = matriciStazione.leggiPosizione(row);

        if (row >= 0 && row < dmtm.getRowCount()) {
            LinkedList<Integer> binariDefault = matriciStazione.leggiSceltaDefaultBinari(c.getIdArcoIngresso(), c.getIdArcoUscita(), c.getTipoPassaggio(), true);
            // With no default tracks for that position, nothing is changed.
            if (!binariDefault.isEmpty()) {
                if (c.getTipoPassaggio().equals("")) {
                    for (int i = 0; i < binariDefault.size(); i++) {
                        matriciStazione.aggiungiSceltaBinario(c.getIdArcoIngresso(), c.getIdArcoUscita(), "TN", i + 1, binariDefault.get(i));
                        matriciStazione.aggiungiSceltaBinario(c.getIdArcoIngresso(), c.getIdArcoUscita(), "FN", i + 1, binariDefault.get(i));
                    }
                    matriciStazione.rimuoviSceltaBinario(c.getIdArcoIngresso(), c.getIdArcoUscita(), "");
                } else {
                    for (int i = 0; i < binariDefault.size(); i++) {
                        matriciStazione.aggiungiSceltaBinario(c.getIdArcoIngresso(), c.getIdArcoUscita(), "", i + 1, binariDefault.get(i));
                    }

                    matriciStazione.rimuoviSceltaBinario(c.getIdArcoIngresso(), c.getIdArcoUscita(), "TN");
                    matriciStazione.rimuoviSceltaBinario(c.getIdArcoIngresso(), c.getIdArcoUscita(), "FN");
                }
            }
        }
        // The table and save button are refreshed even when nothing changed.
        dmtm.fireTableDataChanged();
        aggiornaBottoneSalva();
    }

    /**
     * Mirrors the station end to end. Track and platform positions are swapped pairwise, left and
     * right signal labels are exchanged, platform axis offsets are measured from the other end,
     * and arc sides are swapped with their positions renumbered. Everything is stored and the
     * station reloaded.
     */
    private void jButtonRotate180ActionPerformed(ActionEvent evt) {
        if (jComboBoxStazione.getSelectedItem() == null) {
            return;
        }
        if (caricando) {
            return;
        }
        final DatiLocalita dl = localitaComboBoxModel.getSelectedObject();
        final Map<Integer, DatiArcoLocalita> mapDatiArcoLocalita = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaIndet(dl.idLocalita);

        // Tracks and platforms share one position order. Keyed by posizione, a platform put after
        // a track with the same position replaces it in the map.
        final TreeMap<Integer, Object> mapPosizioniBinarioMarciapiede = new TreeMap<>();

        layoutStazionePanel.setDatiBinarioStazioneCorrente.forEach(b -> mapPosizioniBinarioMarciapiede.put(b.posizione, b));
        layoutStazionePanel.setDatiMarciapiedeStazioneCorrente.forEach(m -> mapPosizioniBinarioMarciapiede.put(m.posizione, m));

        final List<Object> sorted = new ArrayList<>(mapPosizioniBinarioMarciapiede.values());
        final List<Object> reverseOrder = new ArrayList<>(mapPosizioniBinarioMarciapiede.descendingMap().values());

        // scambia le posizioni degli elementi speculari
        for (int i = 0; i < sorted.size() / 2; i++) {
            int oldPos = getElementPos(sorted.get(i));
            setElementPos(sorted.get(i), getElementPos(reverseOrder.get(i)));
            setElementPos(reverseOrder.get(i), oldPos);
        }

        // The left and right signal description maps are swapped, since the sides are exchanged.
        layoutStazionePanel.setDatiBinarioStazioneCorrente.forEach(b -> {
            Map<Integer, String> segnaliSx = b.mappaDescrizioniSegnaleSx;
            b.mappaDescrizioniSegnaleSx = b.mappaDescrizioniSegnaleDx;
            b.mappaDescrizioniSegnaleDx = segnaliSx;
        });
        // Only platforms with both values set are changed. Example: length 300 with the axis at 80
        // becomes 220.
        layoutStazionePanel.setDatiMarciapiedeStazioneCorrente.stream()
                .filter(m -> m.posizioneAsseStazione != null)
                .filter(m -> m.lunghezza != null)
                .forEach(m -> m.posizioneAsseStazione = m.lunghezza.intValue() - m.posizioneAsseStazione.intValue());

        layoutStazionePanel.setDatiBinarioStazioneCorrente.forEach(interfacciaOrario.getInfrastruttura()::modificaBinario);
        layoutStazionePanel.setDatiMarciapiedeStazioneCorrente.forEach(interfacciaOrario.getInfrastruttura()::modificaMarciapiede);

        final Set<DatiArcoLocalita> dalSinistra = mapDatiArcoLocalita.values().stream()
                .filter(a -> DatiArcoLocalita.LatoStazione.S.equals(a.lato))
                .collect(Collectors.toSet());
        final Set<DatiArcoLocalita> dalDestra = mapDatiArcoLocalita.values().stream()
                .filter(a -> DatiArcoLocalita.LatoStazione.D.equals(a.lato))
                .collect(Collectors.toSet());
        final Set<DatiArcoLocalita> dalSconosciuti = mapDatiArcoLocalita.values().stream()
                .filter(a -> DatiArcoLocalita.LatoStazione.X.equals(a.lato))
                .collect(Collectors.toSet());

        int countSinistra = dalSinistra.size();
        int countDestra = dalDestra.size();

        for (DatiArcoLocalita dalSx : dalSinistra) {
            dalSx.lato = DatiArcoLocalita.LatoStazione.D;
            // The old left arcs are renumbered against the count of old left arcs. For example,
            // with 3 arcs on the left, a left arc at posizione 1 becomes right posizione 3 - 1 =
            // 2. Arcs with side X keep their side and position.
            dalSx.posizione = countSinistra - dalSx.posizione;
        }
        for (DatiArcoLocalita dalDx : dalDestra) {
            dalDx.lato = DatiArcoLocalita.LatoStazione.S;
            // This mirrors the step above, using the count of old right arcs. Both counts are read
            // before either loop runs, so moving arcs from one side to the other does not change
            // the number used for the other side.
            dalDx.posizione = countDestra - dalDx.posizione;
        }

        // Arcs with side X are sent back unchanged along with the moved ones, so the full set of
        // the station's entries is written.
        final Set<DatiArcoLocalita> dalModificati = new HashSet<>(dalSinistra);

        dalModificati.addAll(dalDestra);
        dalModificati.addAll(dalSconosciuti);

        interfacciaOrario.getInfrastruttura().modificaDatiArcoLocalita(dl.idLocalita, dalModificati);
        selezionaStazione();
    }

    /**
     * Returns -1 for anything that is neither a track nor a platform; the rotate action only
     * passes those two types.
     */
    private int getElementPos(Object element) {
        if (element instanceof DatiBinario) {
            return ((DatiBinario) element).posizione;
        } else if (element instanceof DatiMarciapiede) {
            return ((DatiMarciapiede) element).posizione;
        }
        return -1;
    }

    /**
     * Objects of any other type are left untouched.
     */
    private void setElementPos(Object element, final int pos) {
        if (element instanceof DatiBinario) {
            ((DatiBinario) element).posizione = pos;
        } else if (element instanceof DatiMarciapiede) {
            ((DatiMarciapiede) element).posizione = pos;
        }
    }

    /**
     * Selects the code type whose item matches the string; the combo's action listener then
     * applies it.
     */
    @Override
    public void selezionaTipoCodice(String s) {
        tipoCodiceComboBoxModel.setSelectedItem(s);
    }

    @Override
    public void setJRBVisualizzaNomeArchi() {
        jRadioButtonMostraNomiArchi.setSelected(true);
    }

    @Override
    public void setJRBVisualizzaNomeLinee() {
        jRadioButtonMostraNomiLinee.setSelected(true);
    }

    @Override
    public boolean isJRBVisualizzaNomeArchi() {
        return jRadioButtonMostraNomiArchi.isSelected();
    }

    @Override
    public boolean isJRBVisualizzaNomeLinee() {
        return jRadioButtonMostraNomiLinee.isSelected();
    }

    /**
     * Returns the selected code type as its string form.
     */
    @Override
    public String getTipoCodiceSelezionato() {
        return tipoCodiceComboBoxModel.getSelectedItem().toString();
    }

    /**
     * The panel is refreshed first, so that the values it computes are current when the common
     * data and timetable are persisted.
     */
    @Override
    public void save() {
        layoutStazionePanel.aggiorna();
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }

    @Override
    public void print() {
    }

    /**
     * Stores the four view settings under the keys the constructor reads, saves the frame values,
     * returns the interface and disposes the frame. Settings are read from the components before
     * dispose.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("LayoutStazione");

        valoriSalvati.put("TipiCodice", tipoCodiceComboBoxModel.getSelectedItemId());
        valoriSalvati.put("MostraColoreArchi", jCheckBoxMostraColoreArchi.isSelected());
        valoriSalvati.put("MostraDestinazioneArchi", jCheckBoxDestinazioni.isSelected());
        valoriSalvati.put("MostraNomiArchi", jRadioButtonMostraNomiArchi.isSelected());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Ignored while this frame is loading, because its own changes would trigger it. The save
     * button is always refreshed. When the infrastructure changed, the current location is looked
     * up again by id in the new map.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        if (caricando) {
            return;
        }
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        if (dataRefreshedList != null
                && dataRefreshedList.infrastrutturaModificata) {
            layoutStazionePanel.mapDatiLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
            if (layoutStazionePanel.datiLocalitaCorrente != null) {
                // ricerco di nuovo la località selezionata tra le mappe della nuova infrastruttura
                layoutStazionePanel.datiLocalitaCorrente = layoutStazionePanel.mapDatiLocalita.get(layoutStazionePanel.datiLocalitaCorrente.getID());
            }
            DatiLocalita locCorrente = layoutStazionePanel.datiLocalitaCorrente;
            // If the location is gone, or has no track map, the user is told and the frame closes.
            if (locCorrente == null
                    || !layoutStazionePanel.mapDatiLocalita.containsKey(locCorrente.getID())
                    || interfacciaOrario.getInfrastruttura().getBinariStazione(locCorrente.idLocalita) == null) {
                // località eliminata: chiudo la finestra
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("LayoutStazione.stazioneSelezionataEliminataMessaggio"),
                        testi.getString("LayoutStazione.warning"),
                        4);
                close();
                return;
            } else {
                // località ancora presente: ricarico l'elenco delle località
                caricando = true;
                localitaComboBoxModel.setLocalita(layoutStazionePanel.mapDatiLocalita.values());
                caricando = false;
                updateTipoCodice();
            }
        }
    }

    /**
     * Refreshes the save button using this frame's interface and button.
     */
    @Override
    public void aggiornaBottoneSalva() {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }
}
