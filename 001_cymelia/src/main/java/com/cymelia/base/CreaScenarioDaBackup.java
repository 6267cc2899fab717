/*
 * A modal dialog that lets the user pick a scenario backup file and choose which parts of it to
 * import. The checkboxes follow dependency rules. Selecting a part also selects the parts it
 * needs, and checks() disables those needed parts while the part that needs them stays selected.
 * OK checks the path, hands the selected flags to ThreadImportazioneScenarioDaBackup and shows a
 * modal loading dialog; importDone hides that dialog, reports the result, deletes the current
 * scenario on failure and closes. Saved window values and the last chosen directory live in the
 * "CreaScenarioDaBackup" entry of TrenoMain.defaultData.salvataggi, which the constructor creates
 * on first use and close() writes back.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Beep;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.DialogCaricamento;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class CreaScenarioDaBackup extends JDialog implements AcceleratedWindow, ImportDoneInterface {

    /**
     * Localised texts taken from the owning SceltaScenario; the constructor uses them to replace
     * every placeholder label set in initComponents.
     */
    private ResourceBundle testi;
    private TrenoMain trenoMain;
    /**
     * Owner of this dialog. It supplies the texts, the connection used to delete a failed scenario
     * and aggiornaLista, which close() calls to refresh the scenario list.
     */
    private SceltaScenario ss;
    /**
     * Loading dialog shown while the import runs. It is kept in a field so importDone can hide it
     * later from a different call.
     */
    private DialogCaricamento dc;
    private JButton jButtonAnnulla;
    private JButton jButtonFile;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxAreeSim;
    private JCheckBox jCheckBoxCorridoi;
    private JCheckBox jCheckBoxInfrastrutturaBase;
    private JCheckBox jCheckBoxLayoutStazione;
    private JCheckBox jCheckBoxManovre;
    private JCheckBox jCheckBoxPeriodicita;
    private JCheckBox jCheckBoxRotabili;
    private JCheckBox jCheckBoxTrainVersionHistory;
    private JCheckBox jCheckBoxTreni;
    private JPanel jPanel2;
    private PlaceHolderTextField jTextFile;
    private JCheckBox jcheckBoxTempiTreni;

    /**
     * super(ss, true) makes the dialog modal over SceltaScenario, so the owner stays blocked until
     * close() disposes it.
     */
    public CreaScenarioDaBackup(SceltaScenario ss) {
        super(ss, true);
        testi = ss.testi;
        trenoMain = ss.trenoBase.trenoMain;
        this.ss = ss;
        initComponents();
        // The saved-values entry is created here when missing. close() and
        // jButtonFileActionPerformed read it with a plain get and no null check, so they rely on
        // this step having run first.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CreaScenarioDaBackup");
        if (valoriSalvati == null) {
            valoriSalvati = new HashMap<String, Object>();
            TrenoMain.defaultData.salvataggi.put("CreaScenarioDaBackup", valoriSalvati);
        }
        // Saved values are handed to SalvataggiFrame after initComponents, because the components
        // must already exist; the labels are set afterwards.
        SalvataggiFrame.carica(this, valoriSalvati);

        // These calls overwrite the placeholder texts written in initComponents ("jButton1", "jcb
        // Treni" and so on), so a new checkbox needs a matching line here.
        setTitle(testi.getString("CreaScenarioDaBackup.titolo"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jCheckBoxInfrastrutturaBase.setText(testi.getString("CreaScenarioDaBackup.infrastrutturaBase"));
        jCheckBoxLayoutStazione.setText(testi.getString("CreaScenarioDaBackup.layoutStazione"));
        jCheckBoxAreeSim.setText(testi.getString("CreaScenarioDaBackup.areeSim"));
        jCheckBoxCorridoi.setText(testi.getString("CreaScenarioDaBackup.corridoi"));
        jCheckBoxRotabili.setText(testi.getString("CreaScenarioDaBackup.rotabili"));
        jCheckBoxPeriodicita.setText(testi.getString("CreaScenarioDaBackup.periodicita"));
        jcheckBoxTempiTreni.setText(testi.getString("CreaScenarioDaBackup.tempiTreni"));
        jCheckBoxTreni.setText(testi.getString("CreaScenarioDaBackup.treni"));
        jCheckBoxManovre.setText(testi.getString("CreaScenarioDaBackup.manovre"));
        jButtonFile.setText(testi.getString("CreaScenarioDaBackup.selezionaFile"));
        jCheckBoxTrainVersionHistory.setText(testi.getString("CreaScenarioDaBackup.versioniAttivate"));

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        jPanel2 = new JPanel();
        jCheckBoxLayoutStazione = new JCheckBox();
        jCheckBoxPeriodicita = new JCheckBox();
        jCheckBoxCorridoi = new JCheckBox();
        jCheckBoxRotabili = new JCheckBox();
        jCheckBoxAreeSim = new JCheckBox();
        jCheckBoxManovre = new JCheckBox();
        jCheckBoxInfrastrutturaBase = new JCheckBox();
        jCheckBoxTreni = new JCheckBox();
        jcheckBoxTempiTreni = new JCheckBox();
        jTextFile = new PlaceHolderTextField();
        jButtonFile = new JButton();
        jCheckBoxTrainVersionHistory = new JCheckBox();

        // With DISPOSE_ON_CLOSE plus this listener, closing from the title bar also goes through
        // close(), so values are saved and the owner's list is refreshed just as with Annulla.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
                              @Override
                              public void windowClosing(WindowEvent evt) {
                                  formWindowClosing(evt);
                              }
                          });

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

        jPanel2.setBorder(BorderFactory.createEtchedBorder());

        // All parts start selected, and the ones some other selected part needs start disabled.
        // This matches what checks() would compute from the all-selected state. For example, Treni
        // starts disabled because Manovre is selected.
        jCheckBoxLayoutStazione.setSelected(true);
        jCheckBoxLayoutStazione.setText("jcb Layout Stazione");
        jCheckBoxLayoutStazione.setEnabled(false);
        // An ItemListener also fires when setSelected changes the box from code. The cascades from
        // Treni and Manovre that select this box therefore rerun checks() through this listener
        // too.
        jCheckBoxLayoutStazione.addItemListener(new ItemListener() {
                                                    @Override
                                                    public void itemStateChanged(ItemEvent evt) {
                                                        jCheckBoxLayoutStazioneItemStateChanged(evt);
                                                    }
                                                });

        jCheckBoxPeriodicita.setSelected(true);
        jCheckBoxPeriodicita.setText("jcb Periodicita");
        jCheckBoxPeriodicita.setEnabled(false);

        jCheckBoxCorridoi.setSelected(true);
        jCheckBoxCorridoi.setText("jcb Corridoi");
        // Corridoi uses an ActionListener, which fires only on user clicks, so programmatic
        // changes to it do not reach its handler.
        jCheckBoxCorridoi.addActionListener(new ActionListener() {
                                                @Override
                                                public void actionPerformed(ActionEvent evt) {
                                                    jCheckBoxCorridoiActionPerformed(evt);
                                                }
                                            });

        jCheckBoxRotabili.setSelected(true);
        jCheckBoxRotabili.setText("jcb Rotabili");
        jCheckBoxRotabili.setEnabled(false);

        // Aree simulazione has no listener, but checks() reads its state when it decides whether
        // Infrastruttura base can be changed.
        jCheckBoxAreeSim.setSelected(true);
        jCheckBoxAreeSim.setText("jcb AreeSimulazione");

        jCheckBoxManovre.setSelected(true);
        jCheckBoxManovre.setText("jcb Manovre");
        jCheckBoxManovre.addItemListener(new ItemListener() {
                                             @Override
                                             public void itemStateChanged(ItemEvent evt) {
                                                 jCheckBoxManovreItemStateChanged(evt);
                                             }
                                         });

        jCheckBoxInfrastrutturaBase.setSelected(true);
        jCheckBoxInfrastrutturaBase.setText("jcb Infrastruttura base");
        jCheckBoxInfrastrutturaBase.setEnabled(false);

        jCheckBoxTreni.setSelected(true);
        jCheckBoxTreni.setText("jcb Treni");
        jCheckBoxTreni.setEnabled(false);
        jCheckBoxTreni.addItemListener(new ItemListener() {
                                           @Override
                                           public void itemStateChanged(ItemEvent evt) {
                                               jCheckBoxTreniItemStateChanged(evt);
                                           }
                                       });

        // Tempi treni has no listener and is not part of any dependency rule; its state is only
        // read when OK is pressed.
        jcheckBoxTempiTreni.setSelected(true);
        jcheckBoxTempiTreni.setText("jCheckBox1");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup().addContainerGap()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jCheckBoxAreeSim).addComponent(jCheckBoxCorridoi)
                                .addComponent(jCheckBoxLayoutStazione)
                                .addComponent(jCheckBoxInfrastrutturaBase).addComponent(jCheckBoxPeriodicita).addComponent(jCheckBoxTreni)
                                .addComponent(jCheckBoxManovre)
                                .addComponent(jCheckBoxRotabili).addComponent(jcheckBoxTempiTreni))
                        .addGap(100, 100, 100))

        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup().addContainerGap()
                        .addComponent(jCheckBoxInfrastrutturaBase).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxLayoutStazione).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxAreeSim).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxCorridoi).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxRotabili).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxPeriodicita).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jcheckBoxTempiTreni).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxTreni).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxManovre)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButtonFile.setText("jButton1");
        jButtonFile.addActionListener(new ActionListener() {
                                          @Override
                                          public void actionPerformed(ActionEvent evt) {
                                              jButtonFileActionPerformed(evt);
                                          }
                                      });

        // Version history starts unselected, unlike the part checkboxes, and its handler only
        // shows a warning.
        jCheckBoxTrainVersionHistory.setText("vers hist");
        jCheckBoxTrainVersionHistory.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxTrainVersionHistoryActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(jCheckBoxTrainVersionHistory).addGap(0, 0, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addComponent(jButtonOK).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButtonAnnulla)).addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(jTextFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButtonFile))).addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jTextFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jButtonFile)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jCheckBoxTrainVersionHistory).addGap(18, 18, 18).addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonOK).addComponent(jButtonAnnulla)).addContainerGap())
        );

        // pack() sizes the dialog to the layouts' preferred sizes; the constructor later changes
        // label texts after this call.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // The path comes straight from the text field, which may also be typed by hand. A path
        // that does not exist shows an error and keeps the dialog open.
        File f = new File(jTextFile.getText());
        if (f.exists() == false) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaScenarioDaBackup.nessunFileSelezionato"), testi.getString("CreaScenarioDaBackup.errore"), 2);
            return;
        }
        // The thread receives the flags as positional booleans: version history, rotabili,
        // infrastruttura, layout, corridoi, tempi treni, treni, periodicità, manovre, aree
        // simulazione, then a fixed false. Their order must match the thread constructor.
        ThreadImportazioneScenarioDaBackup ti = new ThreadImportazioneScenarioDaBackup(jTextFile.getText(), this, ss, jCheckBoxTrainVersionHistory.isSelected(), jCheckBoxRotabili.isSelected(), jCheckBoxInfrastrutturaBase.isSelected(), jCheckBoxLayoutStazione.isSelected(), jCheckBoxCorridoi.isSelected(), jcheckBoxTempiTreni.isSelected(), jCheckBoxTreni.isSelected(), jCheckBoxPeriodicita.isSelected(), jCheckBoxManovre.isSelected(), jCheckBoxAreeSim.isSelected(), false);
        ti.execute();
        // The loading dialog is built and shown after execute(). It is modal with no owner, so the
        // user cannot work with the application while the import runs, until importDone hides it.
        dc = new DialogCaricamento(null, true);
        dc.setVisible(true);
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jCheckBoxLayoutStazioneItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxLayoutStazioneItemStateChanged
        checks();
    }//GEN-LAST:event_jCheckBoxLayoutStazioneItemStateChanged

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // The same map object loaded in the constructor receives the current values, so changes
        // made in the file chooser (the Directory key) are stored together with them.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("CreaScenarioDaBackup");
        SalvataggiFrame.salva(this, valoriSalvati);
        this.dispose();
        // The list is refreshed after dispose, so SceltaScenario shows a scenario created by the
        // import, or no longer shows one deleted after a failure.
        ss.aggiornaLista();
    }

    /**
     * checks() runs before Infrastruttura base is forced on, so its enabled state comes from the
     * box's state before this click. If Corridoi was just selected, it is already disabled here.
     */
    private void jCheckBoxCorridoiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxCorridoiActionPerformed
        checks();
        if (jCheckBoxCorridoi.isSelected()) {
            jCheckBoxInfrastrutturaBase.setSelected(true);
        }
    }//GEN-LAST:event_jCheckBoxCorridoiActionPerformed

    /**
     * Manovre needs trains and everything trains need. Selecting Treni here also fires the Treni
     * listener when its state changes. Example: with Treni off, checking Manovre turns on five
     * boxes, then checks() disables Treni, Periodicità, Rotabili, Layout and Infrastruttura base.
     */
    private void jCheckBoxManovreItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxManovreItemStateChanged
        if (jCheckBoxManovre.isSelected()) {
            jCheckBoxInfrastrutturaBase.setSelected(true);
            jCheckBoxLayoutStazione.setSelected(true);
            jCheckBoxRotabili.setSelected(true);
            jCheckBoxPeriodicita.setSelected(true);
            jCheckBoxTreni.setSelected(true);
        }
        checks();
    }//GEN-LAST:event_jCheckBoxManovreItemStateChanged

    /**
     * Treni needs infrastruttura, layout, rotabili and periodicità. Unchecking Treni selects
     * nothing, but checks() enables Periodicità, Rotabili and Layout again. Infrastruttura stays
     * disabled while Layout, Corridoi or Aree simulazione is selected.
     */
    private void jCheckBoxTreniItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxTreniItemStateChanged
        if (jCheckBoxTreni.isSelected()) {
            jCheckBoxInfrastrutturaBase.setSelected(true);
            jCheckBoxLayoutStazione.setSelected(true);
            jCheckBoxRotabili.setSelected(true);
            jCheckBoxPeriodicita.setSelected(true);
        }
        checks();
    }//GEN-LAST:event_jCheckBoxTreniItemStateChanged

    @Override
    public void importDone(String message) {
        // The loading dialog is hidden first, which lets the user work with the application again
        // before the result message appears.
        dc.setVisible(false);
        Beep.beep();
        // A non-null message means the import failed. Any scenario left in
        // ss.trenoBase.datiScenario is then deleted by its id, so the list does not keep a partial
        // import.
        if (message != null) {
            TrenoOptionPane.showMessageDialog(this, message, "", 2);
            // An unreadable file fails before the scenario is created, so there is nothing to
            // delete.
            if (ss.trenoBase.datiScenario != null) {
                ss.con.eliminaScenario(ss.trenoBase.datiScenario.idScenario);
            }
        } else {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaScenarioDaBackup.finito"), "", 3);
        }
        // Both outcomes end in close(), so values are saved and the owner's list refreshed after
        // success and after failure.
        close();
    }
    private void jButtonFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonFileActionPerformed
        JFileChooser jfc = new JFileChooser();
        // With the accept-all filter disabled, the chooser lists only directories and files ending
        // in .scenarioBackup or .xml (via SimpleFilter). FILES_ONLY stops a directory from being
        // returned as the selection.
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String[] sa = new String[2];
        sa[0] = ".scenarioBackup";
        sa[1] = ".xml";
        FileFilter filter = new SimpleFilter(sa);
        jfc.setFileFilter(filter);
        // The chooser opens in the directory remembered from the last approved choice, if any.
        // Otherwise it uses JFileChooser's default directory.
        if (TrenoMain.defaultData.salvataggi.get("CreaScenarioDaBackup").get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get("CreaScenarioDaBackup").get("Directory"));
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            jfc.getSelectedFile().getPath();
            // The parent directory, not the file, is remembered, so the next chooser opens where
            // the previous backup was found.
            TrenoMain.defaultData.salvataggi.get("CreaScenarioDaBackup").put("Directory", jfc.getSelectedFile().getParentFile());
            jTextFile.setText(jfc.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_jButtonFileActionPerformed

    
    /**
     * The warning appears only when the box becomes selected; unselecting it shows nothing.
     */
    private void jCheckBoxTrainVersionHistoryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxTrainVersionHistoryActionPerformed
        if (jCheckBoxTrainVersionHistory.isSelected()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("CreaScenario.warningStoricoModifiche"), 4);
        }
    }//GEN-LAST:event_jCheckBoxTrainVersionHistoryActionPerformed

    /**
     * Recomputes which boxes may be toggled: a box is disabled while some selected part depends on
     * it, and only its enabled state changes here, never its selection.
     */
    private void checks(){
        // Treni is locked while Manovre is selected, because Manovre forced it on.
        jCheckBoxTreni.setEnabled(!jCheckBoxManovre.isSelected());
        jCheckBoxPeriodicita.setEnabled(!jCheckBoxTreni.isSelected());
        jCheckBoxRotabili.setEnabled(!jCheckBoxTreni.isSelected());
        jCheckBoxLayoutStazione.setEnabled(!jCheckBoxTreni.isSelected());
        // Infrastruttura base is needed by Layout, Corridoi, Aree simulazione and Treni, so it
        // stays disabled while any one of them is selected.
        jCheckBoxInfrastrutturaBase.setEnabled(!jCheckBoxLayoutStazione.isSelected() && !jCheckBoxCorridoi.isSelected() && !jCheckBoxAreeSim.isSelected() && !jCheckBoxTreni.isSelected());
    }
}
