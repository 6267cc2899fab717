/*
 * Lets the user pick a code type and enter family names in a text area, then exports the matching
 * families to an XML file chosen in a save dialog. The constructor gets io from
 * InterfacciaOrarioFactory, loads localized texts and the saved values map, builds the components
 * and restores saved window state. The export button turns the text into family IDs through io,
 * asks for a file and starts an ExportFamiglieThread. That worker later calls back
 * esportazioneCompletata or esportazioneFallita. Closing the window releases io and writes the
 * saved values back.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.base.TrainGroupsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

/**
 * Esporta delle famiglie in un file di tipo XML.
 *
 */
public class EsportaFamiglieFrame extends TrenoFrame implements TimetableRefreshable, TrainGroupsListListener {

    /**
     * Obtained for this frame in the constructor and released in formWindowClosing; family lookups
     * go through it.
     */
    private InterfacciaOrario io;
    private TrenoBase tb;
    private ResourceBundle testi;
    /**
     * Built before initComponents, which installs it as the combo box model; creating it
     * afterwards would leave the combo box without this model.
     */
    private final TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    /**
     * Holds persisted settings; the export handler reads and updates DefaultPath here, and the map
     * is saved again only when the window closes.
     */
    private Map<String, Object> valoriSalvati;

    public EsportaFamiglieFrame(TrenoBase tb) {
        this.tb = tb;
        this.io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        testi = ResourceBundle.getBundle("com.cymelia.famiglieImportExport.testi",TrenoMain.lingua);
        // Se la versione non coincide esce
        if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
            // Ends the whole JVM, not just this window, when the bundle's version string differs
            // from TrenoMain.versioneProgramma.
            System.exit(0);
        }
        valoriSalvati = tb.getValoriSalvatiCrossDatabase("EsportaImportaFamiglie");
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        tipoCodiceComboBoxModel.setSelectedItem(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        // The localized texts set just below replace the placeholder labels that initComponents
        // assigns.
        initComponents();
        setTitle(testi.getString("EsportaFamiglieFrame.titolo"));
        jLabelTipoCodice.setText(testi.getString("EsportaFamiglieFrame.tipoCodice"));
        jLabelTrainGroups.setText(testi.getString("EsportaFamiglieFrame.famiglieDaEsportare"));
        jButtonEsporta.setText(testi.getString("EsportaFamiglieFrame.esporta"));
        // Runs last so that saved state can be applied to components that already exist.
        SalvataggiFrame.carica(this, valoriSalvati);        
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelTipoCodice = new javax.swing.JLabel();
        jComboBoxTypeName = new javax.swing.JComboBox<>();
        jLabelTrainGroups = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaNomiFamiglie = new javax.swing.JTextArea();
        jButtonEsporta = new javax.swing.JButton();

        // Closing is left to formWindowClosing, which must release io and save the settings before
        // it disposes the window.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelTipoCodice.setText("t name"); // NOI18N

        jComboBoxTypeName.setModel(tipoCodiceComboBoxModel);

        jLabelTrainGroups.setText("t groups"); // NOI18N

        jTextAreaNomiFamiglie.setColumns(20);
        jTextAreaNomiFamiglie.setRows(5);
        jScrollPane1.setViewportView(jTextAreaNomiFamiglie);

        jButtonEsporta.setText("exp"); // NOI18N
        jButtonEsporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEsportaActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The combo box stretches beside its label, the text area fills the width from a preferred
        // 300, and two elastic gaps keep the button centred.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTipoCodice)
                        .addGap(18, 18, 18)
                        .addComponent(jComboBoxTypeName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelTrainGroups)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonEsporta)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Label and combo box share a baseline; only the scroll pane grows vertically beyond its
        // preferred height of 151.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTypeName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jLabelTrainGroups)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonEsporta)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonEsportaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonEsportaActionPerformed
        // The matching rules that turn the typed text into IDs belong to
        // getIDFamigliaDaNumeroGlobMultiplo, not to this frame.
        Collection<Integer> collGruppi = io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(jTextAreaNomiFamiglie.getText());
        // When nothing matches, an error is shown and no file dialog opens.
        if (collGruppi.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("EsportaFamiglieFrame.nessunaFamigliaSoddisfatta"),
                    testi.getString("EsportaFamiglieFrame.errore"), 2);
            return;
        }
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTypeName.getSelectedItem();
        // On first use DefaultPath is absent, and a null path makes JFileChooser start in the
        // user's default directory.
        String defaultPath = (String) valoriSalvati.get("DefaultPath");
        JFileChooser jfc = new javax.swing.JFileChooser(defaultPath);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileFilter(new SimpleFilter(".xml"));
        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            if (jfc.getSelectedFile() == null) {
                return;
            }
            String fileName = jfc.getSelectedFile().getAbsolutePath();
            // Appends the extension when missing: choosing /data/out saves /data/out.xml. The test
            // is case sensitive, so out.XML becomes out.XML.xml.
            if (!fileName.endsWith(".xml")) {
                fileName += ".xml";
            }
            // Stores the directory rather than the file as the next start point.
            valoriSalvati.put("DefaultPath", jfc.getCurrentDirectory().getAbsolutePath());
            // The file is written away from the event thread; the outcome comes back through the
            // two callbacks below.
            ExportFamiglieThread threadExport = new ExportFamiglieThread(io, this, fileName, tipoCodice, collGruppi);
            threadExport.execute();
        }
    }//GEN-LAST:event_jButtonEsportaActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Called from the worker's done(), so it runs on the event thread; the exception message fills
     * the localized errorMessage pattern.
     */
    void esportazioneFallita(Exception e) {
        e.printStackTrace();
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("EsportaFamiglieFrame.errorMessage"), e.getMessage()),
                testi.getString("EsportaFamiglieFrame.errore"), 2);
    }

    void esportazioneCompletata() {
        TrenoOptionPane.showMessageDialog(this, testi.getString("EsportaFamiglieFrame.completedMessage"), testi.getString("EsportaFamiglieFrame.done"), 3);
    }
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton jButtonEsporta;
    private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTypeName;
    private javax.swing.JLabel jLabelTipoCodice;
    private javax.swing.JLabel jLabelTrainGroups;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextAreaNomiFamiglie;
    // End of variables declaration//GEN-END:variables

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * Like dataRefreshed above, left empty: the window keeps no timetable data to reload and has
     * no save button.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    @Override
    public void updateTrainGroupsList(String trainGroupsList) {
        // Replaces the whole text, so the next export uses exactly this list.
        jTextAreaNomiFamiglie.setText(trainGroupsList);
    }
}
