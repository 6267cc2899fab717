/*
 * Edits the stop at one pass of a train, or of a train inside a family, in a small non-resizable
 * window: the stop type, the dwell time and its minimum, additional and supplementary components.
 * Each accepted field edit is written straight to the timetable through an InterfacciaOrario.
 * refreshValues then reads the pass back, so the fields and cached values match the model. When a
 * write moves this pass's arrival or departure, shiftTrainIfNeeded moves the whole train or family
 * the other way, as chosen by the direction radio buttons. Values captured at construction let
 * Cancel, Reset and a confirmed close write the starting state back inside one action group.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * The window registers itself as the TimetableRefreshable of its InterfacciaOrario, so
 * dataRefreshed runs when trains or families change elsewhere. close hands the interface back to
 * the factory.
 */
public class GraphicalStopTimeEditor extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

    private TrenoBase tb;
    /**
     * Obtained from InterfacciaOrarioFactory with this window as listener and released in close;
     * every read and write of the timetable goes through it.
     */
    private InterfacciaOrario io;
    private IDTreno idTreno;
    /**
     * One-based position of the edited pass in the train's route. Each route lookup uses pass - 1,
     * and pass 1 and the last pass get fixed combo entries instead of a type list.
     */
    private int pass;
    /**
     * Localized texts for labels and messages in the language TrenoMain.lingua; it must be loaded
     * before any label text or message is set.
     */
    private ResourceBundle testi;

    /**
     * Snapshot of the pass taken in the constructor after the first refreshValues.
     * isPendingChanges compares against it and reset writes it back. The final initOraArrivo lets
     * reset measure how far the arrival has drifted since opening.
     */
    private TipoPassaggio initTipoPassaggio = null;
    private final int initOraArrivo;
    private Integer initST, initMinST = null, initAddST = null, initSuppST = null;
    /**
     * Current values as last read from the model by refreshValues. The combo handler also sets
     * tipoPassaggio and, for a transit, clears the three components before anything is written.
     */
    private TipoPassaggio tipoPassaggio = null;
    private Integer st, minST = null, addST = null, suppST = null;
    /**
     * Set by checkTimetableEditable. before is true when a symmetry progressive of the family lies
     * below this pass, and after when one lies above; both true makes the pass uneditable.
     */
    private boolean before = false, after = false;

    /**
     * Maps each localized combo label to its stop type. It is filled only for intermediate passes,
     * so for the first and last pass every lookup gives null.
     */
    private Map<String, TipoPassaggio> mapNomiTipiPassaggio;

    /**
     * Per-class window settings kept in TrenoMain.defaultData.salvataggi under the key
     * GraphicalStopTimeEditor; loaded in the constructor and stored again in close.
     */
    private Map<String, Object> valoriSalvati;

    /**
     * True until the constructor has filled the combo, read the values and packed the window.
     * While it is set, combo events and updateStopType do nothing, so filling and preselecting the
     * combo writes nothing to the timetable.
     */
    private boolean isInitializing = true;
    /**
     * True only inside reset. While it is set, the family branches of the minimum, additional and
     * supplementary updates open no action group of their own and skip the shift, because reset
     * wraps everything in one group and shifts once at the end.
     */
    private boolean isResetting = false;

    private ButtonGroup buttonGroupDirection;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JButton jButtonReset;
    private JComboBox<String> jComboBoxStopType;
    private JLabel jLabelAddST;
    private JLabel jLabelMinST;
    private JLabel jLabelMoveTimetable;
    private JLabel jLabelPassDescriptor;
    private JLabel jLabelST;
    private JLabel jLabelStopType;
    private JLabel jLabelSuppST;
    private JLabel jLabelTrainGroup;
    private JLabel jLabelTrainNumber;
    private JPanel jPanel2;
    private JPanel jPanelDirection;
    private JRadioButton jRadioButtonDopo;
    private JRadioButton jRadioButtonPrima;
    private JTextField jTextFieldAddST;
    private JTextField jTextFieldMinST;
    private JTextField jTextFieldST;
    private JTextField jTextFieldSuppST;

    /**
     * Order matters here: initComponents creates the widgets before anything touches them, and the
     * bundle loads before any label. initStopTypes sets tipoPassaggio before the fields are
     * enabled from it, and refreshValues runs before the snapshot is taken. A missing bundle, or
     * one whose VersioneProgramma differs from TrenoMain.versioneProgramma, ends the whole program
     * with System.exit(0).
     */
    public GraphicalStopTimeEditor(TrenoBase tb, IDTreno idTreno, int pass, IDatiTipoCodice tipoCodice) {
        initComponents();
        try {
            testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        this.tb = tb;
        this.io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        this.idTreno = idTreno;
        this.pass = pass;

        // Clears the interpolated flag on this pass of the train route as soon as the editor opens
        // for it.
        io.getTreni().getPercorso(idTreno).get(pass - 1).orarioInterpolato = false;

        this.initStopTypes();

        // A transit has no dwell, so all four time fields start disabled for a transit pass.
        boolean isTransito = this.tipoPassaggio == TipoPassaggio.TRANSITO;
        this.jTextFieldST.setEnabled(!isTransito);
        this.jTextFieldAddST.setEnabled(!isTransito);
        this.jTextFieldMinST.setEnabled(!isTransito);
        this.jTextFieldSuppST.setEnabled(!isTransito);

        // While isInitializing is still true, the updateStopType call at the end of refreshValues
        // returns at once, so this first read writes nothing back.
        this.refreshValues();
        // Taken after refreshValues, so the snapshot matches the values first shown in the fields.
        this.initOraArrivo = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
        this.initST = this.st;
        this.initMinST = this.minST;
        this.initAddST = this.addST;
        this.initSuppST = this.suppST;

        // The location name is looked up in the coding scheme identified by tipoCodice.
        String nomeLocalita = io.getInfrastruttura().getNomeLocalita(io.getTreni().getPercorso(idTreno).get(pass - 1).idLocalita, tipoCodice.getID());
        this.setTitle(testi.getString("GraphicalStopTimeEditor.title"));
        jLabelTrainNumber.setText(MessageFormat.format(testi.getString("GraphicalStopTimeEditor.trainNumber"), io.getTreni().getNumeroTreno(idTreno)));
        jLabelPassDescriptor.setText(MessageFormat.format(testi.getString("GraphicalStopTimeEditor.passDescriptor"), pass, nomeLocalita));
        // A single train has no family, so the family label is hidden; otherwise it shows the
        // family description.
        if (idTreno.isTrenoSingolo()) {
            jLabelTrainGroup.setVisible(false);
        } else {
            jLabelTrainGroup.setText(MessageFormat.format(testi.getString("GraphicalStopTimeEditor.trainGroup"), io.getFamiglie().getDescrizioneFamiglia(idTreno.getIDFamiglia())));
        }
        jLabelStopType.setText(testi.getString("GraphicalStopTimeEditor.StopType"));
        jLabelST.setText(testi.getString("GraphicalStopTimeEditor.ST"));
        jLabelMinST.setText(testi.getString("GraphicalStopTimeEditor.MinST"));
        jLabelAddST.setText(testi.getString("GraphicalStopTimeEditor.AddST"));
        jLabelSuppST.setText(testi.getString("GraphicalStopTimeEditor.SuppST"));
        jLabelMoveTimetable.setText(testi.getString("GraphicalStopTimeEditor.moveDirection"));
        jRadioButtonDopo.setText(testi.getString("GraphicalStopTimeEditor.Dopo"));
        jRadioButtonPrima.setText(testi.getString("GraphicalStopTimeEditor.Prima"));
        jButtonOK.setText(testi.getString("GraphicalStopTimeEditor.OK"));
        jButtonCancel.setText(testi.getString("GraphicalStopTimeEditor.Cancel"));
        jButtonReset.setText(testi.getString("GraphicalStopTimeEditor.Reset"));

        // Creates the settings map on first use, so SalvataggiFrame.carica here and
        // SalvataggiFrame.salva in close always receive a map.
        if (!TrenoMain.defaultData.salvataggi.containsKey("GraphicalStopTimeEditor")) {
            TrenoMain.defaultData.salvataggi.put("GraphicalStopTimeEditor", new HashMap<String, Object>());
        }
        valoriSalvati = TrenoMain.defaultData.salvataggi.get("GraphicalStopTimeEditor");
        SalvataggiFrame.carica(this, valoriSalvati);

        this.pack();

        // Cleared only after pack, so the action events fired while the combo was being filled and
        // preselected are ignored.
        this.isInitializing = false;

        // Checked after isInitializing is cleared. A family pass with locked positions on both
        // sides gets no editor, and the frame is disposed straight away.
        if (!this.checkTimetableEditable()) {
            this.dispose();
        }

    }

    /**
     * Decides whether this pass may be edited and fixes the shift direction for family trains.
     * Single trains always pass, and their radio state is left alone. For a family, each symmetry
     * progressive below pass sets before and each one above sets after; one equal to pass sets
     * neither. Example with pass 5: {2, 8} gives false, {2} forces jRadioButtonDopo and locks both
     * radios, {8} forces jRadioButtonPrima and locks them, and an empty set unlocks them. Called
     * again from dataRefreshed, so the locks follow changes to the family.
     */
    private boolean checkTimetableEditable() {
        if (!idTreno.isTrenoSingolo()) {
            Set<Integer> progressiveSimmetria = io.getFamiglie().getProgressiveSimmetria(idTreno.getIDFamiglia());
            if (!progressiveSimmetria.isEmpty()) {
                before = false;
                after = false;
                for (int progressiva : progressiveSimmetria) {
                    if (progressiva < pass) {
                        before = true;
                    } else if (progressiva > pass) {
                        after = true;
                    }
                }
                // With locked positions on both sides, neither direction may be chosen, so the
                // pass is reported as not editable and the radios are left untouched.
                if (before && after) {
                    return false;
                } else if (before) {
                    this.jRadioButtonDopo.setSelected(true);
                    this.jRadioButtonPrima.setEnabled(false);
                    this.jRadioButtonDopo.setEnabled(false);
                    this.jRadioButtonPrima.setToolTipText(testi.getString("GraphicalStopTimeEditor.trainGroupWithLockedStations"));
                    this.jRadioButtonDopo.setToolTipText(testi.getString("GraphicalStopTimeEditor.trainGroupWithLockedStations"));
                } else if (after) {
                    this.jRadioButtonPrima.setSelected(true);
                    this.jRadioButtonPrima.setEnabled(false);
                    this.jRadioButtonDopo.setEnabled(false);
                    this.jRadioButtonPrima.setToolTipText(testi.getString("GraphicalStopTimeEditor.trainGroupWithLockedStations"));
                    this.jRadioButtonDopo.setToolTipText(testi.getString("GraphicalStopTimeEditor.trainGroupWithLockedStations"));
                }
            } else {
                before = false;
                after = false;
            }
            // No lock in either direction: both radios become usable again and lose the lock
            // tooltip, undoing a lock set by an earlier call.
            if (!before && !after) {
                this.jRadioButtonPrima.setEnabled(true);
                this.jRadioButtonDopo.setEnabled(true);
                this.jRadioButtonPrima.setToolTipText(null);
                this.jRadioButtonDopo.setToolTipText(null);
            }
        }
        return true;
    }

    /**
     * Fills the stop-type combo and records the pass's stored type as both the current and the
     * initial type. Pass 1 shows only the departure label and the last pass only the arrival
     * label; both are disabled and absent from mapNomiTipiPassaggio. Pass 1 is tested first, so a
     * route of a single pass counts as a departure. Intermediate passes list six types, and
     * mapInversa, used only here, turns the stored type back into its label for the preselection.
     */
    private void initStopTypes() {
        this.tipoPassaggio = this.initTipoPassaggio = io.getTreni().getPercorso(idTreno).get(pass - 1).tipoPassaggio;
        mapNomiTipiPassaggio = new HashMap<String, TipoPassaggio>();
        Map<TipoPassaggio, String> mapInversa = new HashMap<TipoPassaggio, String>();
        jComboBoxStopType.removeAllItems();
        int nPassaggiTreno = io.getTreni().getPercorso(idTreno).size();
        if (pass == 1) {
            jComboBoxStopType.addItem(testi.getString("GraphicalStopTimeEditor.partenza"));
            jComboBoxStopType.setEnabled(false);
        } else if (pass == nPassaggiTreno) {
            jComboBoxStopType.addItem(testi.getString("GraphicalStopTimeEditor.arrivo"));
            jComboBoxStopType.setEnabled(false);
        } else {
            mapNomiTipiPassaggio.put(testi.getString("GraphicalStopTimeEditor.fermata"), TipoPassaggio.FERMATA);
            mapInversa.put(TipoPassaggio.FERMATA, testi.getString("GraphicalStopTimeEditor.fermata"));
            jComboBoxStopType.addItem(testi.getString("GraphicalStopTimeEditor.fermata"));
            mapNomiTipiPassaggio.put(testi.getString("GraphicalStopTimeEditor.fermataServizio"), TipoPassaggio.FERMATA_SERVIZIO);
            mapInversa.put(TipoPassaggio.FERMATA_SERVIZIO, testi.getString("GraphicalStopTimeEditor.fermataServizio"));
            jComboBoxStopType.addItem(testi.getString("GraphicalStopTimeEditor.fermataServizio"));
            mapNomiTipiPassaggio.put(testi.getString("GraphicalStopTimeEditor.fermataSalita"), TipoPassaggio.FERMATA_SALITA);
            mapInversa.put(TipoPassaggio.FERMATA_SALITA, testi.getString("GraphicalStopTimeEditor.fermataSalita"));
            jComboBoxStopType.addItem(testi.getString("GraphicalStopTimeEditor.fermataSalita"));
            mapNomiTipiPassaggio.put(testi.getString("GraphicalStopTimeEditor.fermataDiscesa"), TipoPassaggio.FERMATA_DISCESA);
            mapInversa.put(TipoPassaggio.FERMATA_DISCESA, testi.getString("GraphicalStopTimeEditor.fermataDiscesa"));
            jComboBoxStopType.addItem(testi.getString("GraphicalStopTimeEditor.fermataDiscesa"));
            mapNomiTipiPassaggio.put(testi.getString("GraphicalStopTimeEditor.fermataSenzaOrario"), TipoPassaggio.FERMATA_SENZA_ORARIO);
            mapInversa.put(TipoPassaggio.FERMATA_SENZA_ORARIO, testi.getString("GraphicalStopTimeEditor.fermataSenzaOrario"));
            jComboBoxStopType.addItem(testi.getString("GraphicalStopTimeEditor.fermataSenzaOrario"));
            mapNomiTipiPassaggio.put(testi.getString("GraphicalStopTimeEditor.transito"), TipoPassaggio.TRANSITO);
            mapInversa.put(TipoPassaggio.TRANSITO, testi.getString("GraphicalStopTimeEditor.transito"));
            jComboBoxStopType.addItem(testi.getString("GraphicalStopTimeEditor.transito"));
            // Preselects the label of the stored type. isInitializing is still true, so the
            // resulting combo event writes nothing.
            jComboBoxStopType.setSelectedItem(mapInversa.get(initTipoPassaggio));
            jComboBoxStopType.setEnabled(true);
        }
    }

    /**
     * Builds the widgets, wires every listener to its handler method and lays out the window with
     * GroupLayout. Each time field commits both on focus loss and on Enter; Enter also closes the
     * window when the value is accepted.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonGroupDirection = new ButtonGroup();
        jLabelMinST = new JLabel();
        jTextFieldMinST = new JTextField();
        jLabelAddST = new JLabel();
        jTextFieldAddST = new JTextField();
        jLabelSuppST = new JLabel();
        jTextFieldSuppST = new JTextField();
        jPanel2 = new JPanel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();
        jButtonReset = new JButton();
        jPanelDirection = new JPanel();
        jRadioButtonPrima = new JRadioButton();
        jRadioButtonDopo = new JRadioButton();
        jLabelMoveTimetable = new JLabel();
        jLabelStopType = new JLabel();
        jComboBoxStopType = new JComboBox<String>();
        jLabelTrainNumber = new JLabel();
        jLabelPassDescriptor = new JLabel();
        jLabelTrainGroup = new JLabel();
        jLabelST = new JLabel();
        jTextFieldST = new JTextField();

        // Closing from the title bar does nothing by itself; formWindowClosing decides whether to
        // close directly, or to ask first and revert.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelMinST.setText("min ST");

        jTextFieldMinST.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                jTextFieldMinSTFocusLost(evt);
            }
        });
        jTextFieldMinST.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jTextFieldMinSTActionPerformed(evt);
            }
        });

        jLabelAddST.setText("add ST");

        jTextFieldAddST.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                jTextFieldAddSTFocusLost(evt);
            }
        });
        jTextFieldAddST.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jTextFieldAddSTActionPerformed(evt);
            }
        });

        jLabelSuppST.setText("supp ST");

        jTextFieldSuppST.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                jTextFieldSuppSTFocusLost(evt);
            }
        });
        jTextFieldSuppST.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jTextFieldSuppSTActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.setMargin(new Insets(2, 8, 2, 8));
        jButtonOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("canc");
        jButtonCancel.setMargin(new Insets(2, 8, 2, 8));
        jButtonCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonReset.setText("res");
        jButtonReset.setMargin(new Insets(2, 8, 2, 8));
        jButtonReset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonResetActionPerformed(evt);
            }
        });

        // Button row: OK on the left, Reset and Cancel on the right, with a stretchable gap
        // between them.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jButtonOK)
                                .addGap(18, 18, Short.MAX_VALUE)
                                .addComponent(jButtonReset)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jButtonCancel)
                                .addContainerGap()));
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jButtonOK)
                                        .addComponent(jButtonCancel)
                                        .addComponent(jButtonReset))));

        // Both direction radios share one ButtonGroup, so selecting one clears the other.
        // jRadioButtonDopo starts selected, and checkTimetableEditable may force the choice and
        // lock it.
        buttonGroupDirection.add(jRadioButtonPrima);
        jRadioButtonPrima.setText("dwnw");

        buttonGroupDirection.add(jRadioButtonDopo);
        jRadioButtonDopo.setSelected(true);
        jRadioButtonDopo.setText("upw");

        jLabelMoveTimetable.setText("move");

        // jRadioButtonPrima sits on the direction label's baseline and jRadioButtonDopo below it,
        // both centred in the panel by the stretchable container gaps.
        GroupLayout jPanelDirectionLayout = new GroupLayout(jPanelDirection);
        jPanelDirection.setLayout(jPanelDirectionLayout);
        jPanelDirectionLayout.setHorizontalGroup(
                jPanelDirectionLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanelDirectionLayout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelMoveTimetable)
                                .addGap(6, 6, 6)
                                .addGroup(jPanelDirectionLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jRadioButtonDopo)
                                        .addComponent(jRadioButtonPrima))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelDirectionLayout.setVerticalGroup(
                jPanelDirectionLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanelDirectionLayout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addGroup(jPanelDirectionLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jRadioButtonPrima)
                                        .addComponent(jLabelMoveTimetable))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jRadioButtonDopo)
                                .addGap(0, 0, 0)));

        jLabelStopType.setText("stype");

        // Every selection change, whether made by the user or by code such as reset, goes through
        // jComboBoxStopTypeActionPerformed.
        jComboBoxStopType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxStopTypeActionPerformed(evt);
            }
        });

        jLabelTrainNumber.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTrainNumber.setText("tn");

        jLabelPassDescriptor.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelPassDescriptor.setText("pass");

        jLabelTrainGroup.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTrainGroup.setText("tg");

        jLabelST.setText("ST");

        jTextFieldST.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                jTextFieldSTFocusLost(evt);
            }
        });
        jTextFieldST.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jTextFieldSTActionPerformed(evt);
            }
        });

        // Main layout from top to bottom: train number, pass and family labels, the stop-type row,
        // the direction panel, the four labelled time fields, then the button row. The ST and min
        // ST fields have a fixed width of 80, and the other two share their column.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jPanelDirection, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(8, 8, 8)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabelPassDescriptor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addContainerGap())
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addGap(0, 0, Short.MAX_VALUE)
                                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(Alignment.LEADING)
                                                                                .addComponent(jLabelAddST)
                                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                                        .addComponent(jLabelST)
                                                                                        .addComponent(jLabelMinST)))
                                                                        .addComponent(jLabelSuppST, GroupLayout.Alignment.TRAILING))
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                                                .addComponent(jTextFieldSuppST)
                                                                                .addComponent(jTextFieldAddST)
                                                                                .addComponent(jTextFieldMinST, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                                                                        .addComponent(jTextFieldST, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jLabelStopType)
                                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                                .addComponent(jComboBoxStopType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                                .addGap(8, 8, 8))))
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabelTrainNumber, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jLabelTrainGroup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(8, 8, 8)
                                .addComponent(jLabelTrainNumber)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabelPassDescriptor)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabelTrainGroup)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelStopType)
                                        .addComponent(jComboBoxStopType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(jPanelDirection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelST)
                                        .addComponent(jTextFieldST, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelMinST)
                                        .addComponent(jTextFieldMinST, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelAddST)
                                        .addComponent(jTextFieldAddST, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabelSuppST)
                                        .addComponent(jTextFieldSuppST, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    }

    /**
     * True when any of the five edited values differs from the snapshot. Objects.equals treats two
     * nulls as equal, so a component that started empty and is still empty counts as unchanged.
     */
    private boolean isPendingChanges() {
        return !Objects.equals(this.initAddST, this.addST) || !Objects.equals(this.initMinST, this.minST)
                || !Objects.equals(this.initSuppST, this.suppST) || !Objects.equals(this.initTipoPassaggio, this.tipoPassaggio)
                || !Objects.equals(this.initST, this.st);
    }

    /**
     * With no pending change the window closes directly. Otherwise a confirmation dialog is shown,
     * and only a result of 11 reverts the edits and closes. Any other result leaves the window
     * open with the edits still applied to the timetable.
     */
    private void formWindowClosing(WindowEvent evt) {
        if (!this.isPendingChanges()) {
            close();
        } else if (TrenoOptionPane.showConfirmDialog(this, testi.getString("GraphicalStopTimeEditor.confirmCloseMessage"),
                testi.getString("GraphicalStopTimeEditor.confirmCloseTitle"), 10) == 11) {
            resetAndClose();
        }
    }

    /**
     * Cancel always reverts to the snapshot before closing, whereas OK just closes and keeps what
     * was already written.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {
        resetAndClose();
    }

    /**
     * Writes the snapshot back to the timetable, with the value writes grouped into one action
     * group so they can be undone as a single step. With nothing pending it returns at once,
     * before isResetting is set.
     */
    private void reset() {

        if (!this.isPendingChanges()) {
            return;
        }

        this.isResetting = true;

        // Selecting the initial label runs the combo's action handler when the selection changes;
        // that handler sets tipoPassaggio and writes the type through updateStopType, before the
        // action group below is opened. For the first and last pass the map is empty, so nothing
        // is selected.
        for (String desc : this.mapNomiTipiPassaggio.keySet()) {
            if (this.mapNomiTipiPassaggio.get(desc).equals(this.initTipoPassaggio)) {
                jComboBoxStopType.setSelectedItem(desc);
                break;
            }
        }

        io.getAzioniManager().iniziaGruppoAzioni();

        // Runs inside the action group and selects the label matching tipoPassaggio as left by the
        // handler that the first loop triggered.
        for (String desc : this.mapNomiTipiPassaggio.keySet()) {
            if (this.mapNomiTipiPassaggio.get(desc).equals(this.tipoPassaggio)) {
                jComboBoxStopType.setSelectedItem(desc);
                break;
            }
        }

        // For a transit the fields are only set in the window; no update method is called, so no
        // dwell value is written here.
        if (this.tipoPassaggio == TipoPassaggio.TRANSITO) {
            jTextFieldST.setText("0");
            jTextFieldMinST.setText("");
            jTextFieldAddST.setText("");
            jTextFieldSuppST.setText("");
        } else {
            // azzera i tempi di sosta prima di ripristinare i valori iniziali
            jTextFieldST.setText("" + (this.initST == null ? "" : this.initST));
            jTextFieldMinST.setText("" + (this.initMinST == null ? "" : this.initMinST));
            jTextFieldAddST.setText("" + (this.initAddST == null ? "" : this.initAddST));
            jTextFieldSuppST.setText("" + (this.initSuppST == null ? "" : this.initSuppST));
            // Each update ends in refreshValues, which rewrites all four fields from the model, so
            // each field's text is set immediately before its own update call. Passing through 0
            // turns the restore into two real writes: a minimum of 3 now and 5 at opening writes
            // 0, then 5. When the initial value is 0, the second update finds no change and is
            // skipped.
            jTextFieldMinST.setText("0");
            this.updateMinST();
            jTextFieldAddST.setText("0");
            this.updateAddST();
            jTextFieldSuppST.setText("0");
            this.updateSuppST();
            jTextFieldMinST.setText("" + (this.initMinST == null ? "" : this.initMinST));
            this.updateMinST();
            jTextFieldAddST.setText("" + (this.initAddST == null ? "" : this.initAddST));
            this.updateAddST();
            jTextFieldSuppST.setText("" + (this.initSuppST == null ? "" : this.initSuppST));
            this.updateSuppST();
            // ST is restored last, after the three components, because their updates measure
            // arrival and departure around each write and so can move them.
            jTextFieldST.setText("" + (this.initST == null ? "" : this.initST));
            this.updateST();
        }

        // Difference between the arrival now and at opening; for example, 610 now against 600
        // gives 10. Passed as both deltas, it makes shiftTrainIfNeeded move the train by -10
        // whichever radio is selected. Shift failures are only printed, and the group is still
        // committed.
        int shiftAvanti = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo - this.initOraArrivo;

        try {
            this.shiftTrainIfNeeded(shiftAvanti, shiftAvanti);
        } catch (PermessiException | VincoloOrarioException ex) {
            ex.printStackTrace();
        }

        io.getAzioniManager().commitGruppoAzioni();

        this.isResetting = false;
    }

    /**
     * Used by Cancel and by a confirmed close: the snapshot is written back before the interface
     * is released.
     */
    private void resetAndClose() {
        reset();
        close();
    }

    /**
     * OK only closes, because every accepted value has already been written when its field was
     * committed.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        close();
    }

    /**
     * Converts the one-based train pass into the matching one-based pass of the family route. The
     * family setters use it directly, and getPercorsoFamiglia uses it with minus one as a list
     * index.
     */
    private int getPassaggioFamiglia() {
        return io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, pass);
    }

    /**
     * Writes the combo's type to the single train, or to the family at the matching family pass,
     * then shifts the train if the write moved this pass's times. For family trains the old type
     * comes from the family route, so the comparison is against what the family holds. Returns
     * true when nothing needed writing or the write succeeded. A VincoloOrarioException or
     * PermessiException shows a forbidden-operation message containing the exception text and
     * returns false.
     */
    private boolean updateStopType() {

        if (this.isInitializing) {
            return true;
        }

        try {

            // Times before the write, so the deltas measured after it tell shiftTrainIfNeeded how
            // far this pass moved.
            int oraArrivoPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
            int oraPartenzaPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;

            TipoPassaggio vecchioTipoPassaggio;
            if (idTreno.isTrenoSingolo()) {
                DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(pass - 1);
                vecchioTipoPassaggio = dpl.tipoPassaggio;
            } else {
                DatiFamigliaPercorsoLocalita dfpl = io.getFamiglie().getPercorsoFamiglia(idTreno.getIDFamiglia()).get(this.getPassaggioFamiglia() - 1);
                vecchioTipoPassaggio = dfpl.tipoPassaggio;
            }

            TipoPassaggio nuovoTipoPassaggio = this.mapNomiTipiPassaggio.get((String) jComboBoxStopType.getSelectedItem());
            // An unchanged type writes nothing, nor does the first or last pass, whose combo
            // gives no type. This also stops the refreshValues -> updateStopType cycle after a
            // successful write.
            if (nuovoTipoPassaggio == null || nuovoTipoPassaggio == vecchioTipoPassaggio) {
                return true;
            }

            if (idTreno.isTrenoSingolo()) {
                io.getTreni().setTipoPassaggio(idTreno, pass, nuovoTipoPassaggio, false);
            } else {
                io.getFamiglie().setTipoPassaggio(idTreno.getIDFamiglia(), this.getPassaggioFamiglia(), nuovoTipoPassaggio);
            }

            int oraArrivoAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
            int oraPartenzaAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
            this.shiftTrainIfNeeded(oraArrivoAfter - oraArrivoPrec, oraPartenzaAfter - oraPartenzaPrec);

        } catch (VincoloOrarioException | PermessiException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalStopTimeEditor.forbiddenOperation"), ex.getMessage()),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            return false;
        }

        return true;
    }

    /**
     * Commits the dwell field. Empty text means null. Text that is not an integer shows an error
     * and puts the last accepted value back, and so does a negative number. An unchanged value
     * returns true without touching the model. A single train gets the dwell with the
     * jRadioButtonDopo flag; a family gets it at the family pass. In both cases the train is then
     * shifted by the measured deltas. No action group is opened here, and any exception from the
     * write is printed and returns false without a refresh.
     */
    private boolean updateST() {
        Integer newST;
        try {
            newST = jTextFieldST.getText().isEmpty() ? null : Integer.parseInt(jTextFieldST.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalStopTimeEditor.InvalidValue"),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldST.setText("" + (this.st == null ? "" : this.st));
            return false;
        }
        if (Objects.equals(newST, this.st)) {
            return true;
        }
        if (newST != null && newST < 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalStopTimeEditor.NegativeValue"),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldST.setText("" + (this.st == null ? "" : this.st));
            return false;
        }
        if (!Objects.equals(this.st, newST)) {
            try {
                int oraArrivoPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
                int oraPartenzaPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
                if (idTreno.isTrenoSingolo()) {
                    io.getTreni().setTempoDiSosta(idTreno, pass, newST, jRadioButtonDopo.isSelected());
                } else {
                    io.getFamiglie().setTempoSosta(idTreno.getIDFamiglia(), this.getPassaggioFamiglia(), newST);
                }
                // Cached before the shift, so if the shift throws, st already holds the value just
                // written.
                this.st = newST;
                int oraArrivoAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
                int oraPartenzaAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
                this.shiftTrainIfNeeded(oraArrivoAfter - oraArrivoPrec, oraPartenzaAfter - oraPartenzaPrec);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // Reads the pass back, so st and all four fields show what the model now holds, which may
        // differ from what was typed.
        this.refreshValues();
        return true;
    }

    /**
     * Commits the minimum dwell. Parsing, the unchanged check and the negative check work as in
     * updateST. For a single train, the jRadioButtonDopo flag goes to setTDSMinimo and no shift is
     * done here. For a family, the write gets its own action group followed by a shift, unless
     * reset is running, in which case reset's outer group and final shift cover it.
     */
    private boolean updateMinST() {
        Integer newMinST;
        try {
            newMinST = jTextFieldMinST.getText().isEmpty() ? null : Integer.parseInt(jTextFieldMinST.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalStopTimeEditor.InvalidValue"),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldMinST.setText("" + (this.minST == null ? "" : this.minST));
            return false;
        }
        if (Objects.equals(newMinST, this.minST)) {
            return true;
        }
        if (newMinST != null && newMinST < 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalStopTimeEditor.NegativeValue"),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldMinST.setText("" + (this.minST == null ? "" : this.minST));
            return false;
        }
        if (!Objects.equals(this.minST, newMinST)) {
            try {
                if (idTreno.isTrenoSingolo()) {
                    io.getTreni().setTDSMinimo(idTreno, pass, newMinST, jRadioButtonDopo.isSelected());
                } else {
                    if (!this.isResetting) {
                        io.getAzioniManager().iniziaGruppoAzioni();
                    }
                    // Arrival and departure read around the family write give the deltas for the
                    // shift below.
                    int oraArrivoPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
                    int oraPartenzaPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
                    io.getFamiglie().setTDSMinimo(idTreno.getIDFamiglia(), this.getPassaggioFamiglia(), newMinST);
                    int oraArrivoAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
                    int oraPartenzaAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
                    if (!this.isResetting) {
                        this.shiftTrainIfNeeded(oraArrivoAfter - oraArrivoPrec, oraPartenzaAfter - oraPartenzaPrec);
                        io.getAzioniManager().commitGruppoAzioni();
                    }
                }
                // Cached only once the write has returned without an exception.
                this.minST = newMinST;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        this.refreshValues();
        return true;
    }

    /**
     * Commits the additional dwell like updateMinST, except that a negative number is not refused
     * but clamped: typing -3 sets the field to 0 and goes on with 0 as the new value.
     */
    private boolean updateAddST() {
        Integer newAddST;
        try {
            newAddST = jTextFieldAddST.getText().isEmpty() ? null : Integer.parseInt(jTextFieldAddST.getText());
            if (newAddST != null && newAddST < 0) {
                newAddST = 0;
                jTextFieldAddST.setText("" + newAddST);
            }
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalStopTimeEditor.InvalidValue"),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldAddST.setText("" + (this.addST == null ? "" : this.addST));
            return false;
        }
        if (Objects.equals(newAddST, this.addST)) {
            return true;
        }
        if (newAddST != null && newAddST < 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalStopTimeEditor.NegativeValue"),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldAddST.setText("" + (this.addST == null ? "" : this.addST));
            return false;
        }
        if (!Objects.equals(this.addST, newAddST)) {
            try {
                if (idTreno.isTrenoSingolo()) {
                    io.getTreni().setTDSAdd(idTreno, pass, newAddST, jRadioButtonDopo.isSelected());
                } else {
                    if (!this.isResetting) {
                        io.getAzioniManager().iniziaGruppoAzioni();
                    }
                    int oraArrivoPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
                    int oraPartenzaPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
                    io.getFamiglie().setTDSAdd(idTreno.getIDFamiglia(), this.getPassaggioFamiglia(), newAddST);
                    int oraArrivoAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
                    int oraPartenzaAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
                    if (!this.isResetting) {
                        this.shiftTrainIfNeeded(oraArrivoAfter - oraArrivoPrec, oraPartenzaAfter - oraPartenzaPrec);
                        io.getAzioniManager().commitGruppoAzioni();
                    }
                }
                this.addST = newAddST;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        this.refreshValues();
        return true;
    }

    /**
     * Compensates a move of this pass by moving the whole train by the opposite amount. With
     * jRadioButtonDopo selected, a change in arrival triggers the shift; with jRadioButtonPrima
     * selected, a change in departure does. The amount is the arrival delta when non-zero,
     * otherwise the departure delta. For example, arrival up by 4 with jRadioButtonDopo selected
     * gives traslaOrario(-4) for a single train. A family instead has the departure of its first
     * train lowered by the amount, or that of its first symmetric train when the id carries no
     * progressive. Permission and constraint failures are passed to the caller.
     */
    private void shiftTrainIfNeeded(int shiftAvantiPassaggioPrecedente, int shiftAvantiPassaggioSuccessivo) throws PermessiException, VincoloOrarioException {

        if (shiftAvantiPassaggioPrecedente != 0 && jRadioButtonDopo.isSelected()
                || shiftAvantiPassaggioSuccessivo != 0 && jRadioButtonPrima.isSelected()) {

            int shiftAvanti = shiftAvantiPassaggioPrecedente != 0 ? shiftAvantiPassaggioPrecedente : shiftAvantiPassaggioSuccessivo;

            if (idTreno.isTrenoSingolo()) {
                io.getTreni().traslaOrario(idTreno, -shiftAvanti);
            } else {
                if (idTreno.getProgressivaTrenoFamiglia() != null) {
                    io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - shiftAvanti);
                } else {
                    io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - shiftAvanti);
                }
            }

        }

    }

    /**
     * Commits the supplementary dwell with the same parsing, checks and action-group handling as
     * updateMinST.
     */
    private boolean updateSuppST() {

        Integer newSuppST;
        try {
            newSuppST = jTextFieldSuppST.getText().isEmpty() ? null : Integer.parseInt(jTextFieldSuppST.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalStopTimeEditor.InvalidValue"),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldSuppST.setText("" + (this.suppST == null ? "" : this.suppST));
            return false;
        }
        if (Objects.equals(newSuppST, this.suppST)) {
            return true;
        }
        if (newSuppST != null && newSuppST < 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalStopTimeEditor.NegativeValue"),
                    testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldSuppST.setText("" + (this.suppST == null ? "" : this.suppST));
            return false;
        }

        if (!Objects.equals(this.suppST, newSuppST)) {
            try {
                if (idTreno.isTrenoSingolo()) {
                    io.getTreni().setTDSSupp(idTreno, pass, newSuppST, jRadioButtonDopo.isSelected());
                } else {
                    if (!this.isResetting) {
                        io.getAzioniManager().iniziaGruppoAzioni();
                    }
                    int oraArrivoPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
                    int oraPartenzaPrec = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
                    io.getFamiglie().setTDSSupp(idTreno.getIDFamiglia(), this.getPassaggioFamiglia(), newSuppST);
                    int oraArrivoAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
                    int oraPartenzaAfter = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza;
                    if (!this.isResetting) {
                        this.shiftTrainIfNeeded(oraArrivoAfter - oraArrivoPrec, oraPartenzaAfter - oraPartenzaPrec);
                        io.getAzioniManager().commitGruppoAzioni();
                    }
                }
                this.suppST = newSuppST;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        this.refreshValues();
        return true;
    }

    /**
     * Reads this pass from the train route into the cached values and the four fields, for family
     * trains too. st is derived as departure minus arrival, so 612 and 610 give 2; it is never
     * null, and the ST field always shows a number. Null components appear as empty text. Ends
     * with updateStopType, which writes the combo's type only when it differs from the type the
     * model holds.
     */
    private void refreshValues() {

        this.tipoPassaggio = io.getTreni().getPercorso(idTreno).get(pass - 1).tipoPassaggio;
        this.st = io.getTreni().getPercorso(idTreno).get(pass - 1).oraPartenza - io.getTreni().getPercorso(idTreno).get(pass - 1).oraArrivo;
        this.minST = io.getTreni().getPercorso(idTreno).get(pass - 1).tempoDiSostaMinimo;
        this.addST = io.getTreni().getPercorso(idTreno).get(pass - 1).tempoDiSostaAddizionale;
        this.suppST = io.getTreni().getPercorso(idTreno).get(pass - 1).tempoDiSostaSupplementare;

        jTextFieldST.setText("" + this.st);
        jTextFieldMinST.setText("" + (this.minST == null ? "" : this.minST));
        jTextFieldAddST.setText("" + (this.addST == null ? "" : this.addST));
        jTextFieldSuppST.setText("" + (this.suppST == null ? "" : this.suppST));

        this.updateStopType();

    }

    /**
     * Enter commits the field and closes the window only when the value was accepted; a rejected
     * value keeps the window open.
     */
    private void jTextFieldMinSTActionPerformed(ActionEvent evt) {
        if (this.updateMinST()) {
            this.close();
        }
    }

    private void jTextFieldAddSTActionPerformed(ActionEvent evt) {
        if (this.updateAddST()) {
            this.close();
        }
    }

    private void jTextFieldSuppSTActionPerformed(ActionEvent evt) {
        if (this.updateSuppST()) {
            this.close();
        }
    }

    /**
     * Leaving the field commits it without closing the window.
     */
    private void jTextFieldMinSTFocusLost(FocusEvent evt) {
        this.updateMinST();
    }

    private void jTextFieldAddSTFocusLost(FocusEvent evt) {
        this.updateAddST();
    }

    private void jTextFieldSuppSTFocusLost(FocusEvent evt) {
        this.updateSuppST();
    }

    /**
     * Reset reverts to the snapshot but keeps the window open for further edits.
     */
    private void jButtonResetActionPerformed(ActionEvent evt) {
        this.reset();
    }

    /**
     * Runs on every combo selection once initialization is over, including selections made by
     * reset. The label is mapped back to a type, which is null for the fixed first- and last-pass
     * labels. A transit disables the four fields, clears their texts and drops the three cached
     * components before updateStopType writes the type; st is left as it is.
     */
    private void jComboBoxStopTypeActionPerformed(ActionEvent evt) {
        if (!this.isInitializing) {

            this.tipoPassaggio = this.mapNomiTipiPassaggio.get((String) jComboBoxStopType.getSelectedItem());

            boolean isTransito = this.tipoPassaggio == TipoPassaggio.TRANSITO;
            this.jTextFieldST.setEnabled(!isTransito);
            this.jTextFieldAddST.setEnabled(!isTransito);
            this.jTextFieldMinST.setEnabled(!isTransito);
            this.jTextFieldSuppST.setEnabled(!isTransito);

            if (isTransito) {
                this.jTextFieldST.setText("");
                this.jTextFieldAddST.setText("");
                this.jTextFieldMinST.setText("");
                this.jTextFieldSuppST.setText("");
                this.minST = null;
                this.addST = null;
                this.suppST = null;
            }

            this.updateStopType();

        }
    }

    /**
     * Leaving the dwell field commits it; Enter commits it and also closes the window when the
     * value is accepted.
     */
    private void jTextFieldSTFocusLost(FocusEvent evt) {
        this.updateST();
    }

    private void jTextFieldSTActionPerformed(ActionEvent evt) {
        if (this.updateST()) {
            this.close();
        }
    }

    /**
     * Reacts only when the edited single train, or the family of a family train, is in the
     * matching modified list; a null list counts as no change. Editability is checked again
     * because the family's symmetry positions may have changed. If the pass is now locked on both
     * sides, an error is shown and the window closes; otherwise the fields are reread.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

        if (idTreno.isTrenoSingolo()
                && dataRefreshedList.treniModificati != null
                && dataRefreshedList.treniModificati.contains(idTreno)
                || !idTreno.isTrenoSingolo()
                && dataRefreshedList.famiglieModificate != null
                && dataRefreshedList.famiglieModificate.contains(idTreno.getIDFamiglia())) {
            if (!this.checkTimetableEditable()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalEditor.lockedTimetable"),
                        testi.getString("GraphicalStopTimeEditor.Error"), 2);
                this.close();
            } else {
                this.refreshValues();
            }
        }

    }

    /**
     * Empty: there is no save button to update, since each edit reaches the timetable when its
     * field is committed.
     */
    @Override
    public void aggiornaBottoneSalva() {

    }

    /**
     * Empty: this window offers nothing to print.
     */
    @Override
    public void print() {

    }

    /**
     * Empty: there is nothing to save beyond the edits already written through io.
     */
    @Override
    public void save() {

    }

    /**
     * Gives the interface back to the factory, stores the window settings into valoriSalvati and
     * disposes the frame. Changes already written stay in the timetable.
     */
    @Override
    public void close() {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        SalvataggiFrame.salva(this, this.valoriSalvati);
        this.dispose();
    }

}
