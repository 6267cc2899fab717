/*
 * Shows a window where the user picks an XML file, a code type and whether to delete old paths,
 * then passes them to ParsaPathNL and closes. The bundle constructor checks the localized texts
 * against the program version and makes sure a settings map named ImportaPathNL exists in
 * TrenoMain.defaultData.salvataggi. It then opens a DBConnector for the current scenario and
 * borrows a timetable interface from InterfacciaOrarioFactory. The handlers share that settings
 * map: it holds the last directory, the chosen code-type id and the frame state. formWindowClosing
 * writes the map back before the interface is released and the frame disposed.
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

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

/**
 * Of the interface methods overridden at the end of the class, only close() does anything.
 */
public class ImportaPathNL extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

    /**
     * Localized texts; the bundle constructor exits the program if this bundle is missing or its
     * VersioneProgramma differs from TrenoMain.versioneProgramma.
     */
    protected ResourceBundle testi;
    private TrenoBase trenoBase;
    protected InterfacciaOrario interfacciaOrario;
    /**
     * Bound to the scenario open in the TrenoBase at construction; here it is only asked to remove
     * that scenario's paths.
     */
    protected DBConnector con;
    /**
     * Maps each display name to its numeric code-type id, from the timetable's common data; the
     * combo lists the keys, and the id of the chosen key is passed on and saved.
     */
    private Map<String, Integer> mapNomiTipoCodice;

    /**
     * Builds only the widgets and icon; testi, con, interfacciaOrario and mapNomiTipoCodice stay
     * null, and the widgets keep their placeholder texts.
     */
    public ImportaPathNL() {
        initComponents();
        setIconImage(TrenoMain.trenoNaming.getWindowIcon());
    }

    public ImportaPathNL(TrenoBase tb) {
        super();
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
            // A bundle from another program version ends the program with status 0 before any
            // window or connection is made.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Created on first use so the file chooser and the closing code can read and put values
        // under "ImportaPathNL" without a null check.
        if (TrenoMain.defaultData.salvataggi.get("ImportaPathNL") == null) {
            TrenoMain.defaultData.salvataggi.put("ImportaPathNL", new HashMap<String, Object>());
        }
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        // The frame is passed as owner; formWindowClosing hands the interface back with
        // releaseInterfacciaOrario(this).
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        // The widgets must exist before the localized texts below are set and before
        // SalvataggiFrame.carica works on this frame.
        initComponents();
        setTitle(testi.getString("ImportaPathNL.titolo"));
        jLabelFile.setText(testi.getString("ImportaPath.file"));
        jButtonApriFile.setText(testi.getString("ImportaPath.apri"));
        jLabelTipoRailML.setText(testi.getString("ImportaPath.tipoRailML"));
        jCheckBoxCancellaVecchiPath.setText(testi.getString("ImportaPath.cancellaVecchi"));
        jButtonGo.setText(testi.getString("Generic.OK"));
        jButtonPulisciPathScenario.setText(testi.getString("ImportaPath.cancellaTuttiPathScenario"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaPathNL");
        // Restores the state that SalvataggiFrame.salva stored on the last close.
        SalvataggiFrame.carica(this, valoriSalvati);
        // The id is saved as an Integer but read back through toString, so a saved 3 becomes "3"
        // and then 3 again; with nothing saved the id is 0.
        int tipoCodiceSelezionato = valoriSalvati.get("TipoCodice") != null ? Integer.parseInt(valoriSalvati.get("TipoCodice").toString()) : 0;
        mapNomiTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice();
        // Items follow the map's iteration order. An empty combo selects the first item added, so
        // when no id matches the saved one the first name stays selected; a match replaces that
        // selection.
        for (Map.Entry<String, Integer> esi : mapNomiTipoCodice.entrySet()) {
            jComboBoxTipiCodice.addItem(esi.getKey());
            if (esi.getValue().intValue() == tipoCodiceSelezionato) {
                jComboBoxTipiCodice.setSelectedItem(esi.getKey());
            }

        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelFile = new JLabel();
        jTextFile = new JTextField();
        jButtonApriFile = new JButton();
        jButtonGo = new JButton();
        jCheckBoxCancellaVecchiPath = new JCheckBox();
        jLabelTipoRailML = new JLabel();
        jComboBoxTipiCodice = new JComboBox<String>();
        jButtonPulisciPathScenario = new JButton();
        jButtonAnnulla = new JButton();

        // Disposal on close is preceded by the windowClosing listener below, which saves settings
        // and releases the interface.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // This placeholder text, like those on the other widgets, is overwritten from the bundle
        // by the TrenoBase constructor.
        jLabelFile.setText("File");

        jButtonApriFile.setText("A");
        jButtonApriFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonApriFileActionPerformed(evt);
            }
        });

        jButtonGo.setText("OK");
        jButtonGo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonGoActionPerformed(evt);
            }
        });

        jCheckBoxCancellaVecchiPath.setText("ccc");

        jLabelTipoRailML.setText("TipoRailML");

        // Its handler is empty, so a new code type takes effect only when OK or closing reads the
        // selection.
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jButtonPulisciPathScenario.setText("jButton1");
        jButtonPulisciPathScenario.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonPulisciPathScenarioActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontal: one column holding the checkbox and file label at full width, the file field
        // with the open button, the OK and clear buttons with a stretchable gap before cancel, and
        // the code-type label with the combo.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jCheckBoxCancellaVecchiPath, GroupLayout.DEFAULT_SIZE, 429, Short.MAX_VALUE)
                        .addComponent(jLabelFile, GroupLayout.DEFAULT_SIZE, 429, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(jTextFile, GroupLayout.DEFAULT_SIZE, 334, Short.MAX_VALUE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jButtonApriFile, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jButtonGo, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jButtonPulisciPathScenario)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 172, Short.MAX_VALUE)
                            .addComponent(jButtonAnnulla))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabelTipoRailML, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(jComboBoxTipiCodice, 0, 271, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        // Vertical order: file label, file row, code-type row, checkbox, button row, then a
        // stretchable bottom gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelFile)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jTextFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonApriFile))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelTipoRailML)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxCancellaVecchiPath)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonGo)
                        .addComponent(jButtonPulisciPathScenario)
                        .addComponent(jButtonAnnulla))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the frame to the preferred sizes set above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Starts the import with the current field values and then closes this window; the ParserLog
     * window, which is handed to ParsaPathNL, stays open.
     */
    private void jButtonGoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonGoActionPerformed
        if (!jButtonGo.isEnabled()) {
            return;
        }
        ParserLog log = new ParserLog();
        log.setVisible(true);
        // Turns the selected display name back into its id through the same map that filled the
        // combo; the file path is passed exactly as typed.
        int idTipoCodiceRailML = mapNomiTipoCodice.get(jComboBoxTipiCodice.getSelectedItem().toString());
        ParsaPathNL pt = new ParsaPathNL(this, jTextFile.getText(), log,
                jCheckBoxCancellaVecchiPath.isSelected(), idTipoCodiceRailML);
        pt.start();
        // Closing right after the start also saves the chosen code type, so the next opening
        // preselects it.
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonGoActionPerformed

    /**
     * Opens a file chooser filtered to xml, with the accept-all filter still offered, starting in
     * the directory of the last chosen file.
     */
    private void jButtonApriFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApriFileActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaPath.finestraApri"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("xml");
        jfc.setFileFilter(filter);
        // The directory is kept as a File object in the shared settings map, which the constructor
        // has already created.
        if (TrenoMain.defaultData.salvataggi.get("ImportaPathNL").get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("ImportaPathNL").get("Directory"));
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            jTextFile.setText(jfc.getSelectedFile().getPath());
            // Saves the parent directory, e.g. /data/paths for /data/paths/net.xml, so the next
            // chooser starts there.
            TrenoMain.defaultData.salvataggi.get("ImportaPathNL").put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }//GEN-LAST:event_jButtonApriFileActionPerformed

    /**
     * The single close path, used by the window's close box, Annulla, close() and after OK. It
     * saves the settings, releases the interface and then disposes. The code type is saved only
     * when the combo has a selection.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        Object tipoSelezionato = jComboBoxTipiCodice.getSelectedItem();
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaPathNL");
        if (tipoSelezionato != null) {
            // Stores the id, not the name; on the next opening the constructor matches it against
            // the map's values.
            valoriSalvati.put("TipoCodice", mapNomiTipoCodice.get(tipoSelezionato.toString()));
        }
        // Runs after the TipoCodice entry is set, so the map passed to salva already holds it.
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
    }//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

    /**
     * Only TrenoOptionPane's answer code 11 asks the connector to remove the scenario's paths; any
     * other answer does nothing.
     */
    private void jButtonPulisciPathScenarioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPulisciPathScenarioActionPerformed
        // option type, message type and answer codes are TrenoOptionPane's own values
        int i = TrenoOptionPane.showConfirmDialog(this, testi.getString("ImportaPath.confermaEliminazione"), "", 10, 5);
        if (i == 11) {
            con.eliminaPathScenario();
        }
    }//GEN-LAST:event_jButtonPulisciPathScenarioActionPerformed

    /**
     * Cancel closes by the same steps as OK, so the settings are saved here too.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonAnnullaActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonAnnulla;
    private JButton jButtonApriFile;
    private JButton jButtonGo;
    private JButton jButtonPulisciPathScenario;
    private JCheckBox jCheckBoxCancellaVecchiPath;
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabelFile;
    private JLabel jLabelTipoRailML;
    private JTextField jTextFile;
    // End of variables declaration//GEN-END:variables

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * Left empty, like print and save below: calls from the host have no effect on this frame.
     */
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
        formWindowClosing(null);
    }
}
