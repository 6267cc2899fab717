/*
 * Manages the micro travel-time calculator. The constructor loads the texts, exiting if they are
 * missing or their version differs from the program's. It then reads the
 * "ParametriCalcolatoreMicro" map from TrenoBase and builds and fills the form. Starting the
 * calculator copies the fields into that map, passes the folders to TrilogyManager and runs
 * TrilogyManager.run in a SwingWorker. done then refreshes the status and RTC state and, when a
 * callback exists, closes the window and calls useTrilogy. Closing the window saves the same map
 * and calls abortUsingTrilogy. callbackRichiamata guarantees that at most one of the two callback
 * methods is ever called.
 */
package com.cymelia.micro;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * Finestra di gestione del calcolatore micro dei tempi di percorrenza: le cartelle
 * dell'infrastruttura micro e del materiale rotabile, l'avvio automatico all'apertura dello
 * scenario e il riavvio quando l'infrastruttura cambia (salvati in ParametriCalcolatoreMicro),
 * l'avvio e l'arresto del calcolatore. Aperta da una finestra che ha bisogno del calcolatore
 * (callback), dopo un avvio riuscito la richiama con useTrilogy e si chiude; chiusa senza avvio la
 * richiama con abortUsingTrilogy.
 */
public class TrilogyManagementFrame extends TrenoFrame {

    private final TrenoBase trenoBase;
    private final TrilogyManagementCallback callback;
    /**
     * Not final because it is assigned inside the try block, where the constructor can also exit.
     */
    private ResourceBundle testi;
    /**
     * The shared saved-values map: salvaParametri writes the form's values straight into it, and
     * close also hands it to SalvataggiFrame.salva.
     */
    private final Map<String, Object> valoriSalvati;
    /** Vero dopo che la callback e' stata richiamata, cosi' da richiamarla una sola volta. */
    private boolean callbackRichiamata = false;

    private JLabel jLabelMicro;
    private JTextField jTextFieldMicro;
    private JButton jButtonSfogliaMicro;
    private JLabel jLabelRollingStock;
    private JTextField jTextFieldRollingStock;
    private JButton jButtonSfogliaRollingStock;
    private JCheckBox jCheckBoxAutostart;
    private JCheckBox jCheckBoxRestart;
    private JLabel jLabelStato;
    private JButton jButtonAvvia;
    private JButton jButtonFerma;
    private JButton jButtonChiudi;

    public TrilogyManagementFrame(TrenoBase trenoBase) {
        // With no callback, neither useTrilogy nor abortUsingTrilogy is ever called, and a
        // successful start leaves the window open.
        this(trenoBase, null);
    }

    public TrilogyManagementFrame(TrenoBase trenoBase, TrilogyManagementCallback callback) {
        this.trenoBase = trenoBase;
        this.callback = callback;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.micro.testi", TrenoMain.lingua);
            // The program exits if the micro texts are missing or their VersioneProgramma differs
            // from TrenoMain.versioneProgramma.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        valoriSalvati = trenoBase.getValoriSalvati("ParametriCalcolatoreMicro");
        // The components must exist before the texts and saved values below are put into them.
        initComponents();

        setTitle(testi.getString("TrilogyManagementFrame.titolo"));
        jLabelMicro.setText(testi.getString("TrilogyManagementFrame.cartellaMicro"));
        jLabelRollingStock.setText(testi.getString("TrilogyManagementFrame.cartellaRollingStock"));
        jButtonSfogliaMicro.setText(testi.getString("MicroExport.sfoglia"));
        jButtonSfogliaRollingStock.setText(testi.getString("MicroExport.sfoglia"));
        jCheckBoxAutostart.setText(testi.getString("TrilogyManagementFrame.autostart"));
        jCheckBoxRestart.setText(testi.getString("TrilogyManagementFrame.riavvioSeCambiaInfrastruttura"));
        jButtonAvvia.setText(testi.getString("TrilogyManagementFrame.avvia"));
        jButtonFerma.setText(testi.getString("TrilogyManagementFrame.ferma"));
        jButtonChiudi.setText(testi.getString("TrilogyManagementFrame.chiudi"));

        // Absent keys give empty fields. Boolean.TRUE.equals turns a missing or null value into an
        // unchecked box.
        jTextFieldMicro.setText((String) valoriSalvati.getOrDefault("MicroDirectory", ""));
        jTextFieldRollingStock.setText((String) valoriSalvati.getOrDefault("RollingStockDirectory", ""));
        jCheckBoxAutostart.setSelected(Boolean.TRUE.equals(valoriSalvati.get("Autostart")));
        jCheckBoxRestart.setSelected(Boolean.TRUE.equals(valoriSalvati.get("RestartOnInfraChange")));
        // The status line shows whether the calculator is already running when the window opens,
        // for example after an autostart.
        aggiornaStato();
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    private void initComponents() {
        jLabelMicro = new JLabel();
        jTextFieldMicro = new JTextField(40);
        jButtonSfogliaMicro = new JButton();
        jLabelRollingStock = new JLabel();
        jTextFieldRollingStock = new JTextField(40);
        jButtonSfogliaRollingStock = new JButton();
        jCheckBoxAutostart = new JCheckBox();
        jCheckBoxRestart = new JCheckBox();
        jLabelStato = new JLabel();
        jButtonAvvia = new JButton();
        jButtonFerma = new JButton();
        jButtonChiudi = new JButton();

        // Closing through the title bar does nothing by itself, so it always goes through close(),
        // which saves the values and notifies the callback.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
        jButtonSfogliaMicro.addActionListener(evt -> scegliCartella(jTextFieldMicro, new JFileChooser()));
        // The rolling-stock folder uses a different chooser, but scegliCartella still forces
        // directory-only selection on it.
        jButtonSfogliaRollingStock.addActionListener(evt -> scegliCartella(jTextFieldRollingStock,
                new AntProjectChooser("com-cyrilia-trilogy-rollingstock-project")));
        jButtonAvvia.addActionListener(this::jButtonAvviaActionPerformed);
        jButtonFerma.addActionListener(this::jButtonFermaActionPerformed);
        jButtonChiudi.addActionListener(evt -> close());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelMicro)
                        .addComponent(jLabelRollingStock))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jTextFieldMicro)
                        .addComponent(jTextFieldRollingStock))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jButtonSfogliaMicro)
                        .addComponent(jButtonSfogliaRollingStock)))
                .addComponent(jCheckBoxAutostart)
                .addComponent(jCheckBoxRestart)
                .addComponent(jLabelStato)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(jButtonAvvia)
                    .addComponent(jButtonFerma)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonChiudi))
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelMicro)
                    .addComponent(jTextFieldMicro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSfogliaMicro))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelRollingStock)
                    .addComponent(jTextFieldRollingStock, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSfogliaRollingStock))
                .addComponent(jCheckBoxAutostart)
                .addComponent(jCheckBoxRestart)
                .addComponent(jLabelStato)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAvvia)
                    .addComponent(jButtonFerma)
                    .addComponent(jButtonChiudi))
        );
        pack();
    }

    private void scegliCartella(JTextField campo, JFileChooser jfc) {
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        File f = new File(campo.getText());
        // The chooser opens on the current folder only if the field holds an existing directory;
        // otherwise it uses its own default.
        if (f.isDirectory())
            jfc.setCurrentDirectory(f);
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            campo.setText(jfc.getSelectedFile().getPath());
    }

    private void aggiornaStato() {
        if (TrilogyManager.isRunning()) {
            // The last build time is formatted as local date and time, for example "2024-03-05
            // 14:07:09", and shown with the loaded micro folder.
            String build = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(TrilogyManager.getLastBuildTimestamp()));
            jLabelStato.setText(MessageFormat.format(testi.getString("TrilogyManagementFrame.inEsecuzione"),
                    TrilogyManager.getLoadedMicroFolder().getPath(), build));
        } else {
            jLabelStato.setText(testi.getString("TrilogyManagementFrame.fermo"));
        }
        // Stop is enabled only while the calculator is running.
        jButtonFerma.setEnabled(TrilogyManager.isRunning());
    }

    private void salvaParametri() {
        // The raw field texts are stored even when empty, and the checkbox states are stored as
        // Boolean values.
        valoriSalvati.put("MicroDirectory", jTextFieldMicro.getText());
        valoriSalvati.put("RollingStockDirectory", jTextFieldRollingStock.getText());
        valoriSalvati.put("Autostart", jCheckBoxAutostart.isSelected());
        valoriSalvati.put("RestartOnInfraChange", jCheckBoxRestart.isSelected());
    }

    /**
     * Sets the folders and starts the calculator in the background, with the window blocked.
     * Errors are shown and leave the window open.
     */
    private void jButtonAvviaActionPerformed(ActionEvent evt) {
        // The values are saved first, so they are kept even if the folder setters below fail.
        salvaParametri();
        try {
            TrilogyManager.setMicroFolder(new File(jTextFieldMicro.getText()));
            TrilogyManager.setRollingStockFolder(new File(jTextFieldRollingStock.getText()));
            // If any setter throws, its message is shown as a warning (message type 2 is
            // JOptionPane.WARNING_MESSAGE). The method then returns without starting, leaving the
            // window open.
            TrilogyManager.setRestartOnInfraChange(jCheckBoxRestart.isSelected());
        } catch (TrilogyException tex) {
            TrenoOptionPane.showMessageDialog(this, tex.getMessage(), testi.getString("TrilogyManagementFrame.errore"), 2);
            return;
        }
        // The window shows the start message with an indeterminate, non-cancellable wait state
        // until done calls sblocca.
        setInCaricamento(testi.getString("TrilogyManagementFrame.avvioInCorso"));
        setIndeterminate(true);
        setAnnullabile(false);
        // The failure is returned as the worker's result rather than thrown, so done handles it
        // together with other errors.
        new SwingWorker<TrilogyException, Object>() {
            @Override
            protected TrilogyException doInBackground() {
                try {
                    TrilogyManager.run(trenoBase);
                    return null;
                } catch (TrilogyException tex) {
                    return tex;
                }
            }

            @Override
            protected void done() {
                // Unblocking comes first, so the window is usable whatever the outcome.
                sblocca();
                TrilogyException tex = null;
                try {
                    // get can throw for an interruption or an unexpected exception inside run.
                    // Such an exception is wrapped into a TrilogyException whose message is its
                    // toString text.
                    tex = get();
                } catch (Exception ex) {
                    tex = new TrilogyException(ex.toString());
                }
                // The status is refreshed before any message, so after a failure it shows the
                // calculator's actual state.
                aggiornaStato();
                if (tex != null) {
                    TrenoOptionPane.showMessageDialog(TrilogyManagementFrame.this, tex.getMessage(),
                            testi.getString("TrilogyManagementFrame.errore"), 2);
                    return;
                }
                // The RTC state is refreshed only after a successful start; a failure returns
                // before reaching this line.
                trenoBase.refreshRTCState();
                if (callback != null) {
                    // The flag is set before dispose so that a later close() cannot also call
                    // abortUsingTrilogy. dispose does not fire windowClosing, so close() is not
                    // run here.
                    callbackRichiamata = true;
                    dispose();
                    callback.useTrilogy();
                }
            }
        }.execute();
    }

    private void jButtonFermaActionPerformed(ActionEvent evt) {
        // reset stops the calculator. The status line and RTC state are then refreshed, and the
        // callback is not touched.
        TrilogyManager.reset();
        aggiornaStato();
        trenoBase.refreshRTCState();
    }

    private void close() {
        salvaParametri();
        // The values are copied into the map before the map is handed to SalvataggiFrame.salva.
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
        // abortUsingTrilogy is called only if useTrilogy has not already run, which keeps each
        // callback to a single notification.
        if (callback != null && !callbackRichiamata) {
            callbackRichiamata = true;
            callback.abortUsingTrilogy();
        }
    }
}
