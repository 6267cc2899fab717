/*
 * A window where the user picks an XML file and a code type, then starts a ParsaPath thread to
 * import paths into the current scenario. It can also delete every path of the scenario through
 * DBConnector after a confirmation dialog. The TrenoBase constructor loads the texts, checks the
 * version, opens the connector and the timetable interface, and restores saved settings. close
 * stores the chosen code type and the window values back under the "ImportaPath" key of
 * TrenoMain.defaultData.salvataggi and releases the interface.
 */
package com.cymelia.ot;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ImportaPath extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Loaded only by the TrenoBase constructor. With the no-argument constructor it stays null, so
     * the file chooser and delete handlers, which read it, would throw.
     */
    protected ResourceBundle testi;
    /**
     * Bound to the shared connection and the current scenario id. Only the delete-all button uses
     * it here.
     */
    protected DBConnector con;
    /**
     * Obtained from InterfacciaOrarioFactory with this window as requester, and handed back in
     * close through releaseInterfacciaOrario.
     */
    protected InterfacciaOrario interfacciaOrario;
    /**
     * Maps each code-type name shown in the combo to its numeric id, so the OK handler and close
     * can turn the selected name back into an id.
     */
    private Map<String, Integer> mapNomiTipoCodice;

    /**
     * Creates new form ImportaPath
     */
    public ImportaPath() {
        // Builds only the components and icon: no texts, connector, timetable interface or code
        // types are set up.
        initComponents();
        setIconImage(TrenoMain.trenoNaming.getWindowIcon());
    }

    public ImportaPath(TrenoBase tb) {

        try {
            // Exits the whole JVM before any window is built when the bundle is missing or its
            // VersioneProgramma differs from TrenoMain.versioneProgramma.
            testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Makes sure the per-window map exists, so the later get("ImportaPath") calls in the file
        // chooser and in close never return null.
        if (TrenoMain.defaultData.salvataggi.get("ImportaPath") == null) {
            TrenoMain.defaultData.salvataggi.put("ImportaPath", new HashMap<String, Object>());
        }

        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);

        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        // The components must exist before the setText calls below.
        initComponents();

        setTitle(testi.getString("ImportaPath.titolo"));
        jLabelFile.setText(testi.getString("ImportaPath.file"));
        jButtonApriFile.setText(testi.getString("ImportaPath.apri"));
        jLabelTipoRailML.setText(testi.getString("ImportaPath.tipoRailML"));
        jCheckBoxCancellaVecchiPath.setText(testi.getString("ImportaPath.cancellaVecchi"));
        jButtonGo.setText(testi.getString("Generic.OK"));
        jButtonPulisciPathScenario.setText(testi.getString("ImportaPath.cancellaTuttiPathScenario"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));


        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaPath");
        // The matching SalvataggiFrame.salva call with the same map is made in close.
        SalvataggiFrame.carica(this, valoriSalvati);

        // toString then parseInt reads the saved id whether it was stored as an Integer or a
        // String, so a stored 3 becomes "3" and then 3. A missing entry gives 0.
        int tipoCodiceSelezionato = valoriSalvati.get("TipoCodice") != null ? Integer.parseInt(valoriSalvati.get("TipoCodice").toString()) : 0;

        mapNomiTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice();

        // Names are added in the map's iteration order, and the entry whose id equals the saved
        // one is selected. The Integer is unboxed, so ids compare by value. If no id matches, the
        // combo keeps its default selection, the first item added.
        for (Map.Entry<String, Integer> esi : mapNomiTipoCodice.entrySet()) {
            jComboBoxTipiCodice.addItem(esi.getKey());
            if (esi.getValue() == tipoCodiceSelezionato) {
                jComboBoxTipiCodice.setSelectedItem(esi.getKey());
            }
        }

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelFile = new javax.swing.JLabel();
        jTextFile = new javax.swing.JTextField();
        jButtonApriFile = new javax.swing.JButton();
        jButtonGo = new javax.swing.JButton();
        jCheckBoxCancellaVecchiPath = new javax.swing.JCheckBox();
        jLabelTipoRailML = new javax.swing.JLabel();
        jComboBoxTipiCodice = new javax.swing.JComboBox<>();
        jButtonPulisciPathScenario = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();

        // Nothing happens automatically on close, so every close goes through the listener to
        // close(), which saves settings and releases the interface before dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // These placeholder texts are replaced from the bundle only in the TrenoBase constructor.
        jLabelFile.setText("File");

        jButtonApriFile.setText("A");
        jButtonApriFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApriFileActionPerformed(evt);
            }
        });

        jButtonGo.setText("OK");
        jButtonGo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGoActionPerformed(evt);
            }
        });

        jCheckBoxCancellaVecchiPath.setText("ccc");

        jLabelTipoRailML.setText("TipoRailML");

        jComboBoxTipiCodice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jButtonPulisciPathScenario.setText("jButton1");
        jButtonPulisciPathScenario.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPulisciPathScenarioActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxCancellaVecchiPath, javax.swing.GroupLayout.DEFAULT_SIZE, 429, Short.MAX_VALUE)
                    .addComponent(jLabelFile, javax.swing.GroupLayout.DEFAULT_SIZE, 429, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jTextFile, javax.swing.GroupLayout.DEFAULT_SIZE, 334, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonApriFile, javax.swing.GroupLayout.PREFERRED_SIZE, 89, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonGo, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonPulisciPathScenario)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 172, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTipoRailML, javax.swing.GroupLayout.PREFERRED_SIZE, 146, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxTipiCodice, 0, 271, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelFile)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonApriFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoRailML)
                    .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxCancellaVecchiPath)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonGo)
                    .addComponent(jButtonPulisciPathScenario)
                    .addComponent(jButtonAnnulla))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A disabled button does nothing. The handler needs a selected code type: an empty combo gives
     * null at getSelectedItem, and a name missing from the map gives null, which fails when
     * unboxed to int.
     */
    private void jButtonGoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonGoActionPerformed

        if (!jButtonGo.isEnabled()) {
            return;
        }
        ParserLog log = new ParserLog();
        log.setVisible(true);
        int idTipoCodiceRailML = mapNomiTipoCodice.get(jComboBoxTipiCodice.getSelectedItem().toString());
        // ParsaPath receives the file path, the log window, the delete-old-paths flag and the code
        // id, and its work runs in the started thread.
        ParsaPath pt = new ParsaPath(this, jTextFile.getText(), log, jCheckBoxCancellaVecchiPath.isSelected(), idTipoCodiceRailML);
        pt.start();
        // The window closes straight after starting the thread, while the log window stays open.
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonGoActionPerformed

    /**
     * The xml filter is preselected, but the accept-all filter stays available. The start
     * directory comes from the saved "Directory" File, if there is one.
     */
    private void jButtonApriFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonApriFileActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaPath.finestraApri"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileFilter filter = new SimpleFilter("xml");

        jfc.setFileFilter(filter);
        if (TrenoMain.defaultData.salvataggi.get("ImportaPath").get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("ImportaPath").get("Directory"));
        }
        int response = jfc.showOpenDialog(this);
        // Only an approved choice updates the text field and stores the parent folder for the next
        // opening. Cancelling leaves both unchanged.
        if (response == JFileChooser.APPROVE_OPTION) {
            jTextFile.setText(jfc.getSelectedFile().getPath());
            TrenoMain.defaultData.salvataggi.get("ImportaPath").put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }//GEN-LAST:event_jButtonApriFileActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jComboBoxTipiCodiceItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
    }//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

    /**
     * Paths are deleted only when the dialog returns 11; any other result leaves them in place.
     */
    private void jButtonPulisciPathScenarioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonPulisciPathScenarioActionPerformed
        int i = TrenoOptionPane.showConfirmDialog(this, testi.getString("ImportaPath.confermaEliminazione"), "", 10, 5);
        if (i == 11) {
            con.eliminaPathScenario();
        }
    }//GEN-LAST:event_jButtonPulisciPathScenarioActionPerformed

    /**
     * Cancel follows the same path as closing the window, so the settings are still saved.
     */
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonAnnullaActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonApriFile;
    private javax.swing.JButton jButtonGo;
    private javax.swing.JButton jButtonPulisciPathScenario;
    private javax.swing.JCheckBox jCheckBoxCancellaVecchiPath;
    private javax.swing.JComboBox<String> jComboBoxTipiCodice;
    private javax.swing.JLabel jLabelFile;
    private javax.swing.JLabel jLabelTipoRailML;
    private javax.swing.JTextField jTextFile;
    // End of variables declaration//GEN-END:variables

    @Override
    public void dataRefreshed(final DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {

        // The frame-level close runs first, then the settings are stored, the interface is
        // released and the window is disposed.
        super.closeTrenoFrame();

        // Saves the code type only when the combo has a selection.
        Object tipoSelezionato = jComboBoxTipiCodice.getSelectedItem();

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaPath");
        // Otherwise the TipoCodice value saved earlier stays in the map.
        if (tipoSelezionato != null) {
            // The numeric id is stored, not the display name, because the constructor parses it
            // back and compares it with the map's values.
            valoriSalvati.put("TipoCodice", mapNomiTipoCodice.get(tipoSelezionato.toString()));
        }

        SalvataggiFrame.salva(this, valoriSalvati);

        // Release comes after saving and before dispose, which makes it the last use of
        // interfacciaOrario in this window.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }
}
