/*
 * Builds a window that merges two train families into one new family: its route runs along one
 * family and then continues along the other, joined at the station where the first ends and the
 * second begins. The constructor fills the labels and enables only the join directions whose end
 * and start stations match. Selecting a direction computes a default stop time at the junction
 * into tempoFermataDefault. On OK, unisciGruppi checks the inputs, builds the merged route with
 * shifted times, copies most attributes from the head family and composition changes from both,
 * and can delete the two sources; only on success is the timetable reloaded and the window closed.
 * Every way out goes through close(), which saves the form and releases the timetable interface
 * taken in the constructor.
 */
package com.cymelia.base;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Implements the window and refresh interfaces only as far as closing needs; the other callbacks
 * are empty.
 */
public class UnisciGruppiTreno extends TrenoFrame implements
        AcceleratedWindow, TimetableRefreshable {

    /**
     * Key under which salvaDati and caricaDati store and read this window's saved form values.
     */
    private static final String nomeModulo = "UnisciGruppiTreno";
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    /**
     * Ids of the two families to merge; many calls unbox them with intValue(), so neither may be
     * null when the full constructor runs.
     */
    private Integer idFamiglia1;
    private Integer idFamiglia2;
    private Orario orario;
    /**
     * Junction stop time in seconds. The direction handlers recompute it each time a direction
     * becomes selected; it stays 0 if no direction is ever selected.
     */
    private int tempoFermataDefault;
    /**
     * Obtained from InterfacciaOrarioFactory in the constructor and handed back in close(); every
     * family read and write goes through its getFamiglie().
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Formats tempoFermataDefault for the default stop-time label.
     */
    OraParser oraParser = new StandardOraParser();

    /**
     * Creates new form UnisciGruppiTreno
     */
    public UnisciGruppiTreno() {
        // Builds the bare widgets only, keeping their placeholder texts and leaving
        // interfacciaOrario and the family ids unset.
        initComponents();
    }

    /**
     * Creates new form UnisciGruppiTreno
     */
    public UnisciGruppiTreno(TrenoBase tb, Orario orario, 
            Integer idFamiglia1, Integer idFamiglia2) {
        this.trenoBase = tb;
        this.orario = orario;
        this.testi = tb.testi;
        this.idFamiglia1 = idFamiglia1;
        this.idFamiglia2 = idFamiglia2;
        // Obtained before any text setup, because the labels and route checks below read family
        // data through it.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        initComponents();

        // Replaces the placeholder texts set in initComponents with localized ones.
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        placeHolderDescrizioneFamiglia.setPlaceholder(testi.getString("Orario.nomeNuovaFamiglia"));
        placeHolderTempoFermataIntermedia.setPlaceholder(testi.getString("Orario.tempoFermataIntermedia"));
        jCheckBoxEliminaGruppiSorgente.setText(testi.getString("Orario.eliminaGruppiSorgente"));
        // The family description is substituted into the localized pattern, so each fix option
        // names the family it keeps in place.
        jRadioFissaGruppo1.setText(MessageFormat.format(testi.getString("Orario.unisciGruppiTreniFissaGruppo1"),
                interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia1.intValue())));
        jRadioFissaGruppo2.setText(MessageFormat.format(testi.getString("Orario.unisciGruppiTreniFissaGruppo2"),
                interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia2.intValue())));
        jRadioButtonAddStopTime.setText(testi.getString("Orario.unisciGruppiTreniAggiungiStopTime"));
        // The computed stop-time option needs both families to have at least one direct run; a
        // null count counts as none.
        jRadioButtonAddStopTime.setEnabled(hasCorseDirette(idFamiglia1) && hasCorseDirette(idFamiglia2));
        
        this.setTitle(testi.getString("Orario.unisciGruppiTreno"));

        // Both routes are read here only to decide which join directions are possible.
        LinkedList<DatiFamigliaPercorsoLocalita> percorso1 = 
                interfacciaOrario.getFamiglie().getPercorsoFamiglia(
                idFamiglia1);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso2 = 
                interfacciaOrario.getFamiglie().getPercorsoFamiglia(
                idFamiglia2);

        // Each direction label names the family that runs first, then the one that follows it.
        jRadioButtonAB.setText(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia1.intValue()) + 
                " -> " + interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia2.intValue()));
        jRadioButtonBA.setText(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia2.intValue()) +
                " -> " + interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia1.intValue()));
        
        // B then A is possible only when family 2's route ends at the station where family 1's
        // route starts. Selecting it fires jRadioButtonBAItemStateChanged, which fills the default
        // stop time.
        if (!percorso1.isEmpty() && !percorso2.isEmpty()
                && percorso2.getLast().idLocalita == percorso1.getFirst().idLocalita) {
            jRadioButtonBA.setEnabled(true);
            jRadioButtonBA.setSelected(true);
        } else {
            jRadioButtonBA.setEnabled(false);
        }

        // Checked after B then A. When both directions qualify (the routes form a loop), this
        // selection replaces the earlier one in buttonGroup2, so A then B ends up selected.
        if (!percorso1.isEmpty() && !percorso2.isEmpty()
                && percorso1.getLast().idLocalita == percorso2.getFirst().idLocalita) {
            jRadioButtonAB.setEnabled(true);
            jRadioButtonAB.setSelected(true);
        } else {
            jRadioButtonAB.setEnabled(false);
        }
        
        // The manual stop-time field is disabled while the computed stop-time option is chosen.
        placeHolderTempoFermataIntermedia.setEnabled(!jRadioButtonAddStopTime.isSelected());
        
        // Saved values are applied last, on top of the data-driven state set above.
        caricaDati();
    }

    /**
     * True only for a positive direct-run count: 0 or null both give false. Callers pass an
     * Integer id, which is unboxed here, so a null id would throw.
     */
    private boolean hasCorseDirette(int idFamiglia) {
        Integer nCorseDirette = interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia);
        return (nCorseDirette != null && nCorseDirette > 0);
    }

    /**
     * buttonGroup1 makes the two fix options and the add-stop-time option mutually exclusive;
     * buttonGroup2 holds the two join directions.
     */
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private JButton jButtonAnnulla;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxEliminaGruppiSorgente;
    private JLabel jLabelTempoSostaDefault;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JRadioButton jRadioButtonAB;
    private JRadioButton jRadioButtonAddStopTime;
    private JRadioButton jRadioButtonBA;
    private JRadioButton jRadioFissaGruppo1;
    private JRadioButton jRadioFissaGruppo2;
    private PlaceHolderTextField placeHolderDescrizioneFamiglia;
    private PlaceHolderTextField placeHolderTempoFermataIntermedia;

    /**
     * Creates and lays out the widgets with placeholder texts, which the full constructor
     * replaces.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        jPanel1 = new JPanel();
        jCheckBoxEliminaGruppiSorgente = new JCheckBox();
        jRadioFissaGruppo2 = new JRadioButton();
        jRadioFissaGruppo1 = new JRadioButton();
        placeHolderTempoFermataIntermedia = new PlaceHolderTextField();
        jLabelTempoSostaDefault = new JLabel();
        placeHolderDescrizioneFamiglia = new PlaceHolderTextField();
        jRadioButtonAddStopTime = new JRadioButton();
        jPanel2 = new JPanel();
        jRadioButtonAB = new JRadioButton();
        jRadioButtonBA = new JRadioButton();

        // The frame does not close by itself. The closing event reaches close() through the
        // listener, so the form is always saved and the interface released before disposal.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The OK and cancel texts here are placeholders only.
        jButtonOK.setText("jButton1");
        jButtonOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        // Panel 1 holds the new description, the default stop-time label, the manual stop-time
        // field, the three exclusive options and the delete-sources check box.
        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        jCheckBoxEliminaGruppiSorgente.setText("jCheckBox1");

        buttonGroup1.add(jRadioFissaGruppo2);
        jRadioFissaGruppo2.setText("jRadioButton2");
        jRadioFissaGruppo2.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jRadioFissaGruppo2ItemStateChanged(evt);
            }
        });

        buttonGroup1.add(jRadioFissaGruppo1);
        // Fixing group 1 is the default choice until saved values are loaded.
        jRadioFissaGruppo1.setSelected(true);
        jRadioFissaGruppo1.setText("jRadioButton1");
        jRadioFissaGruppo1.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jRadioFissaGruppo1ItemStateChanged(evt);
            }
        });

        jLabelTempoSostaDefault.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTempoSostaDefault.setText("-");

        // Shares buttonGroup1 with the two fix options, so choosing it clears both; unisciGruppi
        // then treats the head group as not fixed.
        buttonGroup1.add(jRadioButtonAddStopTime);
        jRadioButtonAddStopTime.setText("jRadioButton1");
        jRadioButtonAddStopTime.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jRadioButtonAddStopTimeItemStateChanged(evt);
            }
        });

        // The label and text fields stretch across the panel width; the options and the check box
        // keep their preferred widths.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel1Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                jPanel1Layout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addComponent(
                                                                placeHolderDescrizioneFamiglia,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE)
                                                        .addComponent(
                                                                placeHolderTempoFermataIntermedia,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE)
                                                        .addComponent(
                                                                jLabelTempoSostaDefault,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE)
                                                        .addGroup(
                                                                jPanel1Layout
                                                                        .createSequentialGroup()
                                                                        .addGroup(
                                                                                jPanel1Layout
                                                                                        .createParallelGroup(
                                                                                                GroupLayout.Alignment.LEADING)
                                                                                        .addComponent(
                                                                                                jRadioFissaGruppo2)
                                                                                        .addComponent(
                                                                                                jRadioFissaGruppo1)
                                                                                        .addComponent(
                                                                                                jCheckBoxEliminaGruppiSorgente))
                                                                        .addGap(0,
                                                                                0,
                                                                                Short.MAX_VALUE))
                                                        .addGroup(
                                                                jPanel1Layout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                jRadioButtonAddStopTime)
                                                                        .addPreferredGap(
                                                                                LayoutStyle.ComponentPlacement.RELATED,
                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                Short.MAX_VALUE)))
                                        .addContainerGap()));
        // Top to bottom: description, default stop-time label, manual field, the three options,
        // then the check box pushed to the bottom by a stretchable gap.
        jPanel1Layout
                .setVerticalGroup(jPanel1Layout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel1Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(
                                                placeHolderDescrizioneFamiglia,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jLabelTempoSostaDefault)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                placeHolderTempoFermataIntermedia,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jRadioFissaGruppo1)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jRadioFissaGruppo2)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jRadioButtonAddStopTime)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED,
                                                3, Short.MAX_VALUE)
                                        .addComponent(
                                                jCheckBoxEliminaGruppiSorgente)
                                        .addContainerGap()));

        // Panel 2 holds only the two join directions.
        jPanel2.setBorder(BorderFactory.createEtchedBorder());

        buttonGroup2.add(jRadioButtonAB);
        jRadioButtonAB.setText("jRadioButton1");
        // Both directions start disabled; the full constructor enables only those whose route
        // endpoints match.
        jRadioButtonAB.setEnabled(false);
        jRadioButtonAB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jRadioButtonABItemStateChanged(evt);
            }
        });

        buttonGroup2.add(jRadioButtonBA);
        jRadioButtonBA.setText("jRadioButton2");
        jRadioButtonBA.setEnabled(false);
        jRadioButtonBA.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jRadioButtonBAItemStateChanged(evt);
            }
        });

        // The directions are stacked at the left, with the remaining width left empty.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout
                .setHorizontalGroup(jPanel2Layout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel2Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                jPanel2Layout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addComponent(
                                                                jRadioButtonAB)
                                                        .addComponent(
                                                                jRadioButtonBA))
                                        .addContainerGap(
                                                GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));
        jPanel2Layout
                .setVerticalGroup(jPanel2Layout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel2Layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(jRadioButtonAB)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jRadioButtonBA)
                                        .addContainerGap(
                                                GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));

        // Content pane: direction panel on top, options panel below it, and the OK and cancel
        // buttons on a shared baseline at the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        GroupLayout.Alignment.TRAILING,
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        layout.createParallelGroup(
                                                GroupLayout.Alignment.TRAILING)
                                                .addComponent(
                                                        jPanel2,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        Short.MAX_VALUE)
                                                .addGroup(
                                                        GroupLayout.Alignment.LEADING,
                                                        layout.createSequentialGroup()
                                                                .addComponent(
                                                                        jButtonOK)
                                                                .addPreferredGap(
                                                                        LayoutStyle.ComponentPlacement.RELATED,
                                                                        GroupLayout.DEFAULT_SIZE,
                                                                        Short.MAX_VALUE)
                                                                .addComponent(
                                                                        jButtonAnnulla))
                                                .addComponent(
                                                        jPanel1,
                                                        GroupLayout.Alignment.LEADING,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        Short.MAX_VALUE))
                                .addContainerGap()));
        layout.setVerticalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        GroupLayout.Alignment.TRAILING,
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel2,
                                        GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(
                                        LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel1,
                                        GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE)
                                .addPreferredGap(
                                        LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        layout.createParallelGroup(
                                                GroupLayout.Alignment.BASELINE)
                                                .addComponent(jButtonOK)
                                                .addComponent(jButtonAnnulla))
                                .addContainerGap()));

        // Sizes the non-resizable frame to the preferred sizes of this layout.
        pack();
    }

    /**
     * Passes the current form to SalvataggiFrame with the map kept under this module name. It is
     * called from close(), so every way of leaving the window stores it.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
    }

    /**
     * Restores the form from the same map that salvaDati writes to.
     */
    private void caricaDati() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);

        // Read separately and cast to Boolean: a missing entry gives false, and a stored value of
        // another type would throw ClassCastException.
        jRadioFissaGruppo2.setSelected((Boolean)valoriSalvati.getOrDefault("FissaGruppo2", false));
    }

    /**
     * Single exit shared by the close box, Cancel and a successful OK.
     */
    @Override
    public void close() {
        // Frame bookkeeping comes first. The form is then saved while the widgets still hold their
        // values, and only then are the interface released and the window disposed.
        super.closeTrenoFrame();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }

    /**
     * Printing, saving and refresh notifications have no effect in this window.
     */
    @Override
    public void print() {
    }
    
    @Override
    public void save() {
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Routed to close() because the default close operation does nothing.
     */
    private void formWindowClosing(WindowEvent evt) {
        close();
    }

    /**
     * Cancel discards the inputs, but close() still saves the form state.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {
        close();
    }

    /**
     * If the merge fails, a message has already been shown or an exception printed, and the window
     * stays open for corrections. On success the timetable is reloaded before the window closes.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        if (unisciGruppi()) {
            this.orario.caricaOrario();
            close();
        }
    }

    /**
     * Fires on both selection and deselection and acts only when A then B is now selected. It
     * computes how long the first run of family 1 waits at the junction before the first run of
     * family 2 leaves.
     */
    private void jRadioButtonABItemStateChanged(ItemEvent evt) {
        if (jRadioButtonAB.isSelected()) {
            LinkedList<DatiFamigliaPercorsoLocalita> percorso1 = interfacciaOrario
                    .getFamiglie().getPercorsoFamiglia(idFamiglia1);
            LinkedList<DatiFamigliaPercorsoLocalita> percorso2 = interfacciaOrario
                    .getFamiglie().getPercorsoFamiglia(idFamiglia2);

            // With an empty route there is no junction, so the previous tempoFermataDefault and
            // label are kept.
            if (percorso1.isEmpty() || percorso2.isEmpty()) {
                return;
            }

            Integer partenzaPrimaCorsa1 = interfacciaOrario.getFamiglie()
                    .getPartenzaPrimoTreno(idFamiglia1);
            Integer partenzaPrimaCorsa2 = interfacciaOrario.getFamiglie()
                    .getPartenzaPrimoTreno(idFamiglia2);

            // Route times are offsets from the first departure, so the first run reaches the end
            // of route 1 at that departure plus the last arrival offset.
            if (partenzaPrimaCorsa1 != null && partenzaPrimaCorsa2 != null) {
                int arrivoPrimo = partenzaPrimaCorsa1
                        + percorso1.getLast().oraArrivo;
                // Example: departure 28800 with last arrival offset 5400 gives arrival 34200;
                // family 2 leaving at 33600 gives -600, which the loop raises to 85800.
                tempoFermataDefault = partenzaPrimaCorsa2 - arrivoPrimo;
                while (tempoFermataDefault < 0) {
                    tempoFermataDefault += 3600 * 24;
                }
                // The value is already non-negative after the loop; the modulo folds only values
                // of a full day or more, e.g. 90000 to 3600.
                tempoFermataDefault %= 3600 * 24;
            } else {
                // If either family has no first departure, a fixed 60 seconds is used.
                tempoFermataDefault = 60;// Default
            }

            // The label shows the time both through oraParser and as plain seconds.
            String descrTempoSecondi = Integer.toString(tempoFermataDefault);

            jLabelTempoSostaDefault.setText(MessageFormat.format(
                    testi.getString("Orario.stopTimePredefinito"),
                    oraParser.format(tempoFermataDefault),
                    descrTempoSecondi));
        }
    }

    /**
     * Same computation as the A then B handler with the roles swapped: family 2's first run
     * arrives at the junction and family 1's first run leaves from it.
     */
    private void jRadioButtonBAItemStateChanged(ItemEvent evt) {
        if (jRadioButtonBA.isSelected()) {
            LinkedList<DatiFamigliaPercorsoLocalita> percorso1 = interfacciaOrario
                    .getFamiglie().getPercorsoFamiglia(idFamiglia1);
            LinkedList<DatiFamigliaPercorsoLocalita> percorso2 = interfacciaOrario
                    .getFamiglie().getPercorsoFamiglia(idFamiglia2);

            // As in the A then B handler, an empty route leaves the earlier value and label in
            // place.
            if (percorso1.isEmpty() || percorso2.isEmpty()) {
                return;
            }

            Integer partenzaPrimaCorsa1 = interfacciaOrario.getFamiglie()
                    .getPartenzaPrimoTreno(idFamiglia1);
            Integer partenzaPrimaCorsa2 = interfacciaOrario.getFamiglie()
                    .getPartenzaPrimoTreno(idFamiglia2);

            if (partenzaPrimaCorsa1 != null && partenzaPrimaCorsa2 != null) {
                int arrivoPrimo = partenzaPrimaCorsa2
                        + percorso2.getLast().oraArrivo;
                // Example: family 2 leaving at 3600 with last arrival offset 1800 arrives at 5400,
                // and family 1 leaving at 6000 gives a default of 600.
                tempoFermataDefault = partenzaPrimaCorsa1 - arrivoPrimo;
                while (tempoFermataDefault < 0) {
                    tempoFermataDefault += 3600 * 24;
                }
                tempoFermataDefault %= 3600 * 24;
            } else {
                tempoFermataDefault = 60;// Default
            }

            String descrTempoSecondi = Integer.toString(tempoFermataDefault);

            jLabelTempoSostaDefault.setText(MessageFormat.format(
                    testi.getString("Orario.stopTimePredefinito"),
                    oraParser.format(tempoFermataDefault),
                    descrTempoSecondi));
        }
    }

    /**
     * All three option handlers set the same state, since any change in buttonGroup1 fires events
     * on both the newly selected and the deselected button.
     */
    private void jRadioFissaGruppo1ItemStateChanged(ItemEvent evt) {
        placeHolderTempoFermataIntermedia.setEnabled(!jRadioButtonAddStopTime.isSelected());
    }

    /**
     * Same update as for group 1, so the field follows whichever option is left selected.
     */
    private void jRadioFissaGruppo2ItemStateChanged(ItemEvent evt) {
        placeHolderTempoFermataIntermedia.setEnabled(!jRadioButtonAddStopTime.isSelected());
    }

    /**
     * Disables the manual field while the computed stop time is chosen and enables it again when
     * another option takes over.
     */
    private void jRadioButtonAddStopTimeItemStateChanged(ItemEvent evt) {
        placeHolderTempoFermataIntermedia.setEnabled(!jRadioButtonAddStopTime.isSelected());
    }

    /**
     * Returns true only when the new family has been fully built. Each input check that fails
     * shows a warning and returns false; the listed timetable exceptions are printed and also give
     * false.
     */
    private boolean unisciGruppi() {

        // The new family copies these four flags from the head family alone, so both sources must
        // agree on each of them.
        if (interfacciaOrario.getFamiglie().isAllungamentiObbligatori(
                idFamiglia1.intValue()) != interfacciaOrario.getFamiglie()
                .isAllungamentiObbligatori(idFamiglia2.intValue())
                || interfacciaOrario.getFamiglie().isAllungamentiCalcolati(
                idFamiglia1.intValue()) != interfacciaOrario.getFamiglie()
                .isAllungamentiCalcolati(idFamiglia2.intValue())
                || interfacciaOrario.getFamiglie()
                .isAllungamentiPercentualiAdd(idFamiglia1.intValue()) != interfacciaOrario
                .getFamiglie().isAllungamentiPercentualiAdd(idFamiglia2.intValue())
                || interfacciaOrario.getFamiglie()
                .isAllungamentiPercentualiSupp(idFamiglia1.intValue()) != interfacciaOrario
                .getFamiglie().isAllungamentiPercentualiSupp(idFamiglia2.intValue())) {
            TrenoOptionPane.showMessageDialog(
                    this,
                    testi.getString("Orario.famiglieConMarginiMisti"),
                    testi.getString("Orario.erroreTitolo"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        try {
            Integer tempoFermata = null;
            // Surrounding spaces are dropped before the description is checked and stored.
            String descrizioneFamiglia = placeHolderDescrizioneFamiglia.getText().trim();
            boolean fissaTrenoTesta;
            boolean eliminaSorgenti;

            // True when the fixed group is the head: group 1 for A then B, group 2 for B then A.
            // Choosing the add-stop-time option leaves both fix options unselected, which gives
            // false.
            fissaTrenoTesta = jRadioButtonAB.isSelected() ? jRadioFissaGruppo1.isSelected() : jRadioFissaGruppo2.isSelected();

            // Read now but applied only after the new family is complete.
            eliminaSorgenti = jCheckBoxEliminaGruppiSorgente.isSelected();

            // Accepted only if non-empty and left unchanged by fixTrainNumber, that is, already in
            // the form that helper returns.
            if (descrizioneFamiglia.isEmpty()
                    || !descrizioneFamiglia.equals(interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(
                    descrizioneFamiglia))) {
                TrenoOptionPane.showMessageDialog(
                        this,
                        testi.getString("Orario.descrizioneFamigliaNonValida"),
                        testi.getString("Orario.descrizioneFamigliaNonValidaTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // A description already used by an existing family is refused.
            if (interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(
                    descrizioneFamiglia) != null) {
                TrenoOptionPane.showMessageDialog(
                        this,
                        testi.getString("Orario.descrizioneFamigliaEsistente"),
                        testi.getString("Orario.descrizioneFamigliaEsistenteTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // When A then B is not selected, including when neither direction could be enabled,
            // family 2 becomes the head and family 1 the tail.
            Integer idFamigliaTesta = jRadioButtonAB.isSelected() ? idFamiglia1
                    : idFamiglia2;
            Integer idFamigliaCoda = jRadioButtonAB.isSelected() ? idFamiglia2
                    : idFamiglia1;

            LinkedList<DatiFamigliaPercorsoLocalita> percorsoTesta = interfacciaOrario
                    .getFamiglie().getPercorsoFamiglia(idFamigliaTesta);
            LinkedList<DatiFamigliaPercorsoLocalita> percorsoCoda = interfacciaOrario
                    .getFamiglie().getPercorsoFamiglia(idFamigliaCoda);

            // Source of the stop time: the computed default when its option is chosen; otherwise
            // the typed value in seconds, or the default if the field is blank. Text such as "abc"
            // fails to parse and ends in the warning below.
            try {
                if (jRadioButtonAddStopTime.isSelected()) {
                    tempoFermata = tempoFermataDefault;
                } else if (!placeHolderTempoFermataIntermedia.getText().trim().isEmpty()) {
                    tempoFermata = Integer.parseInt(placeHolderTempoFermataIntermedia.getText().trim());
                } else {
                    tempoFermata = tempoFermataDefault;
                }
            } catch (Exception ex) {
                TrenoOptionPane.showMessageDialog(
                        this,
                        testi.getString("Orario.tempoFermataNonValido"),
                        testi.getString("Orario.tempoFermataNonValidoTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // Zero is allowed, which makes the junction departure equal to its arrival.
            if (tempoFermata < 0) {
                TrenoOptionPane.showMessageDialog(
                        this,
                        testi.getString("Orario.tempoFermataNonValido"),
                        testi.getString("Orario.tempoFermataNonValidoTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // The id created here is stamped on every route entry, arc and periodicity record
            // built below.
            Integer idFamiglia = interfacciaOrario.getFamiglie()
                    .creaNuovaFamiglia();

            LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();

            // Both routes need at least one entry, since the junction joins the head's last entry
            // with the tail's first.
            if (percorsoTesta.isEmpty()) {
                TrenoOptionPane
                        .showMessageDialog(
                        this,
                        MessageFormat.format(
                        testi.getString("Orario.percorsoVuoto"),
                        interfacciaOrario.getFamiglie()
                        .getDescrizioneFamiglia(
                        idFamigliaTesta.intValue())),
                        testi.getString("Orario.percorsoVuotoTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
            if (percorsoCoda.isEmpty()) {
                TrenoOptionPane
                        .showMessageDialog(
                        this,
                        MessageFormat.format(
                        testi.getString("Orario.percorsoVuoto"),
                        interfacciaOrario.getFamiglie()
                        .getDescrizioneFamiglia(
                        idFamigliaCoda.intValue())),
                        testi.getString("Orario.percorsoVuotoTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // Head entries are copied with the copy constructor, so the edits below apply to this
            // new list's objects.
            for (DatiFamigliaPercorsoLocalita dpl : percorsoTesta) {
                percorso.add(new DatiFamigliaPercorsoLocalita(dpl));
            }

            // The head's last station becomes the junction and is forced to be a stop.
            percorso.getLast().tipoPassaggio = TipoPassaggio.FERMATA;

            // Departure is the arrival plus the stop time, e.g. arrival 5400 and stop 300 give
            // 5700.
            percorso.getLast().oraPartenza = percorso.getLast().oraArrivo
                    + tempoFermata;

            // The tail's first entry is consumed here and never added, because its station is the
            // junction already held by the head's last entry.
            Iterator<DatiFamigliaPercorsoLocalita> itCoda = percorsoCoda
                    .iterator();
            DatiFamigliaPercorsoLocalita primaLocCoda = itCoda.next();

            // The junction takes the tail's outgoing arc, so the route continues onto the tail's
            // first section.
            percorso.getLast().datiFamigliaPercorsoArco = primaLocCoda.datiFamigliaPercorsoArco;

            // The whole junction dwell is recorded as the minimum stop.
            percorso.getLast().tempoDiSostaMinimo = tempoFermata;
            // The additional and supplementary parts are set to zero so they do not add to the
            // chosen stop time.
            percorso.getLast().tempoDiSostaAddizionale = percorso.getLast().tempoDiSostaSupplementare = 0;

            // delta maps tail times onto the merged timeline. With junction departure 5700 and
            // tail first departure 0, delta is -5700, so a tail arrival at 1200 becomes 6900.
            int delta = percorsoCoda.getFirst().oraPartenza
                    - percorso.getLast().oraPartenza;
            while (itCoda.hasNext()) {
                DatiFamigliaPercorsoLocalita dpl = new DatiFamigliaPercorsoLocalita(
                        itCoda.next());
                percorso.addLast(dpl);

                // Null times stay null; only present times are shifted.
                if (dpl.oraArrivo != null) {
                    dpl.oraArrivo -= delta;
                }

                if (dpl.oraPartenza != null) {
                    dpl.oraPartenza -= delta;
                }
            }

            int passaggio = 1;

            for (DatiFamigliaPercorsoLocalita dpl : percorso) {
                dpl.idFamiglia = idFamiglia;
                // Passage numbers restart at 1 in route order, covering head entries, the junction
                // and the tail entries.
                dpl.passaggio = passaggio++;

                if (dpl.datiFamigliaPercorsoArco != null) {
                    // Arcs are updated through the same reference the entry holds, including the
                    // arc moved onto the junction.
                    dpl.datiFamigliaPercorsoArco.idFamiglia = idFamiglia;
                }
            }

            // When the head is not fixed, every time is shifted back by delta. Tail entries regain
            // their original values (6900 back to 1200 in the example) and head entries, junction
            // included, move by the same amount.
            if (!fissaTrenoTesta) {
                for (DatiFamigliaPercorsoLocalita dpl : percorso) {
                    if (dpl.oraArrivo != null) {
                        dpl.oraArrivo += delta;
                    }
                    if (dpl.oraPartenza != null) {
                        dpl.oraPartenza += delta;
                    }
                }
            }

            // Attributes of the new family come from the head; the four flags were checked equal
            // above, so either source would give the same values.
            interfacciaOrario.getFamiglie()
                    .setAllungamentiObbligatori(idFamiglia,
                            interfacciaOrario.getFamiglie().isAllungamentiObbligatori(
                            idFamigliaTesta));
            interfacciaOrario.getFamiglie()
                    .setAllungamentiCalcolati(idFamiglia,
                            interfacciaOrario.getFamiglie().isAllungamentiCalcolati(
                            idFamigliaTesta));
            interfacciaOrario.getFamiglie()
                    .setAllungamentiPercentualiAdd(idFamiglia,
                            interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(
                            idFamigliaTesta));
            interfacciaOrario.getFamiglie()
                    .setAllungamentiPercentualiSupp(idFamiglia,
                            interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(
                            idFamigliaTesta));

            // Stores the merged route built above under the new id.
            interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamiglia,
                    percorso);

            interfacciaOrario.getFamiglie()
                    .setCategoriaFamiglia(idFamiglia,
                            interfacciaOrario.getFamiglie().getCategoriaFamiglia(
                            idFamigliaTesta));
            interfacciaOrario.getFamiglie()
                    .setCollezioneFamiglia(idFamiglia,
                            interfacciaOrario.getFamiglie().getCollezioneFamiglia(
                            idFamigliaTesta));

            // Stores the description validated earlier.
            interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamiglia,
                    descrizioneFamiglia);
            interfacciaOrario.getFamiglie()
                    .setGestoreFamiglia(idFamiglia,
                            interfacciaOrario.getFamiglie().getGestoreFamiglia(
                            idFamigliaTesta));

            // Periodicity records are copied from the head with the new id set on each copy.
            // setPeriodicitaFamiglia takes only the list, so the id inside each record is what
            // ties it to the new family.
            LinkedList<DatiPeriodicitaFamiglia> ldpf = new LinkedList<>();
            LinkedList<DatiPeriodicitaFamiglia> ldpfTesta = interfacciaOrario
                    .getFamiglie().getPeriodicitaFamiglia(idFamigliaTesta);
            for (DatiPeriodicitaFamiglia dpfTesta : ldpfTesta) {
                DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia(
                        dpfTesta);
                dpf.idFamiglia = idFamiglia;
                ldpf.addLast(dpf);
            }
            interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(ldpf);

            interfacciaOrario.getFamiglie()
                    .setCadenzaFamiglia(idFamiglia,
                            interfacciaOrario.getFamiglie().getCadenzaFamiglia(
                            idFamigliaTesta));
            interfacciaOrario.getFamiglie()
                    .setDatiCalcoloTDP(idFamiglia,
                            interfacciaOrario.getFamiglie().getDatiCalcoloTDP(
                            idFamigliaTesta));

            // Run counts, direct and symmetric, come from the head family.
            interfacciaOrario.getFamiglie().setNumeroCorse(
                    idFamiglia,
                    interfacciaOrario.getFamiglie().getNumeroCorse(
                    idFamigliaTesta));
            interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(
                    idFamiglia,
                    interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(
                    idFamigliaTesta));

            // The first departure comes from the head if it has direct runs, otherwise from the
            // tail; if neither has any, none is set.
            if (hasCorseDirette(idFamigliaTesta)) {
                interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(
                        idFamiglia,
                        interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(
                        idFamigliaTesta));
            } else if (hasCorseDirette(idFamigliaCoda)) {
                interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(
                        idFamiglia,
                        interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(
                        idFamigliaCoda));
            }

            // The symmetric first departure follows the same head-then-tail rule, using the
            // symmetric run count.
            if (interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(
                    idFamigliaTesta) > 0) {
                interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(
                        idFamiglia,
                        interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(
                        idFamigliaTesta));
            } else if (interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(
                    idFamigliaCoda) > 0) {
                interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(
                        idFamiglia,
                        interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(
                        idFamigliaCoda));
            }

            // Taken from the head, like the cadence and calculation data above.
            interfacciaOrario.getFamiglie()
                    .setStepSomma(idFamiglia,
                            interfacciaOrario.getFamiglie().getStepSomma(
                            idFamigliaTesta));

            // The head's composition changes are added as they are; the tail's are rebuilt with
            // their starting passage moved past the head's entries.
            List<IDatiCambioComposizioneFamiglia> ldccf = new LinkedList<>();
            for (IDatiCambioComposizioneFamiglia dcf : interfacciaOrario
                    .getFamiglie().getComposizioneFamiglia(idFamigliaTesta.intValue())) {
                ldccf.add(dcf);
            }

            // The offset is the head route length minus one because the tail's first entry merged
            // into the head's last. With a 4-entry head, a tail change at passage 1 lands on
            // passage 4 (the junction) and one at passage 3 lands on 6.
            for (IDatiCambioComposizioneFamiglia dcf : interfacciaOrario
                    .getFamiglie().getComposizioneFamiglia(idFamigliaCoda.intValue())) {
                ldccf.add(new DatiCambioComposizioneFamiglia(dcf
                        .getDaPassaggio()
                        + percorsoTesta.size() - 1, null, dcf.getComposizione(), dcf
                        .getRango(), dcf.getPesoTrailer(), dcf
                        .getLunghezzaTrailer(), dcf.getPesoTotale(), dcf
                        .getLunghezzaTotale(), dcf.getVelocitaMassima()));
            }
            // The combined list is stored first, then compacted for the new family.
            interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia.intValue(),
                    ldccf);
            interfacciaOrario.getFamiglie().compattaComposizioneFamiglia(
                    idFamiglia);

            // Only if requested, both source families are deleted together, after the new family
            // has been fully built.
            if (eliminaSorgenti) {
                interfacciaOrario.getFamiglie().eliminaFamiglie(
                        new HashSet<>(Arrays.asList(idFamigliaTesta, 
                                idFamigliaCoda)));
            }

        } catch (PermessiException | VincoloOrarioException | NumeroTrenoDuplicatoException | IllegalTrainNumberException ex) {
            // No dialog for these failures: the stack trace is printed and the window stays open.
            ex.printStackTrace();
            return false;
        }

        // Reached only after every step above has completed without returning early.
        return true;
    }
}
