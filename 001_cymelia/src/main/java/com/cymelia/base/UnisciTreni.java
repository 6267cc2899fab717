/*
 * Builds a dialog that joins two trains whose routes meet end to start into one new train in the
 * timetable. The constructor gets an InterfacciaOrario from the factory. It enables each direction
 * (1 → 2 or 2 → 1) where one train's last locality equals the other's first. Selecting a direction
 * stores the default junction stop time in tempoFermataDefault. On OK, unisciTreni checks the new
 * number and stop time, then joins the head's route to the tail's route without the tail's
 * repeated junction entry. It shifts times so that either the head or the tail keeps its schedule,
 * copies composition and other attributes, and can delete both source trains. close saves the
 * dialog state, releases the InterfacciaOrario and disposes the window; OK (after a successful
 * merge), Annulla and the window's close box all lead to it.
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
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.TipoPassaggio;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class UnisciTreni extends TrenoFrame implements  AcceleratedWindow,TimetableRefreshable {

    /**
     * Key passed to trenoBase.getValoriSalvati, so this dialog's saved settings are stored apart
     * from other modules' settings.
     */
    private static final String nomeModulo="UnisciTreni";
    
    /**
     * Gives access to the localized texts, the saved-values map and the InterfacciaOrario factory.
     */
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    /**
     * The two trains to merge; which one becomes the head and which the tail depends on the
     * direction radio buttons.
     */
    private IDTreno idTreno1,idTreno2;
    /**
     * Timetable view that is reloaded after a successful merge, so the new train appears there.
     */
    private Orario orario;
    /**
     * Default junction stop time in seconds, written by the AB/BA listeners and read by
     * unisciTreni. It stays 0 if neither direction gets selected, because neither pair of routes
     * meets.
     */
    int tempoFermataDefault;
    /**
     * Obtained in the constructor and released in close; all train reads and writes go through it.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Formats tempoFermataDefault as a time of day for the default stop time label.
     */
    OraParser oraParser=new StandardOraParser();
    /** Creates new form UnisciTreni */
    public UnisciTreni() {
        // Builds only the widgets. trenoBase, orario, the train ids and interfacciaOrario stay
        // null, and the widgets keep their placeholder texts.
        initComponents();
        
    }
    public UnisciTreni(TrenoBase trenoBase, Orario orario, IDTreno idTreno1, IDTreno idTreno2) {
        this.trenoBase = trenoBase;
        this.orario = orario;
        testi=trenoBase.testi;
        this.idTreno1=idTreno1;
        this.idTreno2=idTreno2;
        // Obtained before initComponents and the text setup, because the radio labels and the
        // route checks below read train data through it.
        interfacciaOrario=InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        
        initComponents();
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        
        placeHolderNumeroTreno.setPlaceholder(testi.getString("Orario.nomeNuovoTreno"));
        // Starts the new train number empty, so the placeholder text shows.
        placeHolderNumeroTreno.setText("");
        placeHolderTempoFermataIntermedia.setPlaceholder(testi.getString("Orario.tempoFermataIntermedia"));
        
        jCheckBoxEliminaTreniSorgente.setText(testi.getString("Orario.eliminaTreniSorgente"));
        
        // Each "fix train" option names the train number it refers to, substituted into the
        // localized pattern.
        jRadioFissaTreno1.setText(MessageFormat.format(testi.getString("Orario.unisciTreniFissaTreno1"),interfacciaOrario.getTreni().getNumeroTreno(idTreno1)));
        jRadioFissaTreno2.setText(MessageFormat.format(testi.getString("Orario.unisciTreniFissaTreno2"),interfacciaOrario.getTreni().getNumeroTreno(idTreno2)));
        
        jRadioButtonAddStopTime.setText(testi.getString("Orario.unisciGruppiTreniAggiungiStopTime"));
        
        setTitle(testi.getString("Orario.unisciTreni"));
        
        // Routes are fetched once here, only to decide which join directions are possible.
        LinkedList<DatiPercorsoLocalita> percorso1=interfacciaOrario.getTreni().getPercorso(idTreno1);
        LinkedList<DatiPercorsoLocalita> percorso2=interfacciaOrario.getTreni().getPercorso(idTreno2);
        
        jRadioButtonAB.setText(interfacciaOrario.getTreni().getNumeroTreno(idTreno1)+" -> "+interfacciaOrario.getTreni().getNumeroTreno(idTreno2));
        jRadioButtonBA.setText(interfacciaOrario.getTreni().getNumeroTreno(idTreno2)+" -> "+interfacciaOrario.getTreni().getNumeroTreno(idTreno1));
        
        // 2 → 1 is possible only when train 2 ends at the locality where train 1 starts. The
        // isEmpty guards keep getFirst/getLast from throwing on an empty route.
        if (!percorso1.isEmpty() && !percorso2.isEmpty() && percorso2.getLast().idLocalita==percorso1.getFirst().idLocalita)
        {
            jRadioButtonBA.setEnabled(true);
            // Selecting the button fires jRadioButtonBAItemStateChanged, which fills
            // tempoFermataDefault and the label.
            jRadioButtonBA.setSelected(true);
        }
        else
        {
            jRadioButtonBA.setEnabled(false);
        }
        
        // Checked after BA, and both buttons are in buttonGroup2. If both directions connect, AB
        // ends up selected and its listener recomputes the default stop time.
        if (!percorso1.isEmpty() && !percorso2.isEmpty() && percorso1.getLast().idLocalita==percorso2.getFirst().idLocalita)
        {
            jRadioButtonAB.setEnabled(true);
            jRadioButtonAB.setSelected(true);
        }
        else
        {
            jRadioButtonAB.setEnabled(false);
        }
        // Restores saved settings only after the direction has been chosen, so saved values apply
        // on top of the defaults above.
        caricaDati();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Holds the two "fix train" options and the "add stop time" option, so exactly one of the
        // three is selected.
        buttonGroup1 = new javax.swing.ButtonGroup();
        // Holds the two direction buttons.
        buttonGroup2 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        placeHolderNumeroTreno = new PlaceHolderTextField();
        placeHolderTempoFermataIntermedia = new PlaceHolderTextField();
        jRadioFissaTreno1 = new javax.swing.JRadioButton();
        jRadioFissaTreno2 = new javax.swing.JRadioButton();
        jCheckBoxEliminaTreniSorgente = new javax.swing.JCheckBox();
        jLabelTempoSostaDefault = new javax.swing.JLabel();
        jRadioButtonAddStopTime = new javax.swing.JRadioButton();
        jButtonOK = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jRadioButtonAB = new javax.swing.JRadioButton();
        jRadioButtonBA = new javax.swing.JRadioButton();

        // The close box does nothing by itself. The windowClosing listener below sends it through
        // close(), so state is saved and the interface released as with Annulla.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        buttonGroup1.add(jRadioFissaTreno1);
        // Fixing train 1 is the starting choice until caricaDati restores a saved one.
        jRadioFissaTreno1.setSelected(true);
        jRadioFissaTreno1.setText("jRadioButton1");
        jRadioFissaTreno1.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioFissaTreno1ItemStateChanged(evt);
            }
        });

        buttonGroup1.add(jRadioFissaTreno2);
        jRadioFissaTreno2.setText("jRadioButton2");
        jRadioFissaTreno2.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioFissaTreno2ItemStateChanged(evt);
            }
        });

        jCheckBoxEliminaTreniSorgente.setText("jCheckBox1");

        jLabelTempoSostaDefault.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelTempoSostaDefault.setText("-");

        // Being in the same group as the two "fix train" buttons, selecting this one clears both.
        // unisciTreni then sees fissaTrenoTesta as false.
        buttonGroup1.add(jRadioButtonAddStopTime);
        jRadioButtonAddStopTime.setText("jRadioButton1");
        jRadioButtonAddStopTime.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonAddStopTimeItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(placeHolderNumeroTreno, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(placeHolderTempoFermataIntermedia, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelTempoSostaDefault, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonAddStopTime)
                            .addComponent(jCheckBoxEliminaTreniSorgente)
                            .addComponent(jRadioFissaTreno2)
                            .addComponent(jRadioFissaTreno1))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(placeHolderNumeroTreno, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelTempoSostaDefault)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(placeHolderTempoFermataIntermedia, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jRadioFissaTreno1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioFissaTreno2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonAddStopTime)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jCheckBoxEliminaTreniSorgente)
                .addGap(16, 16, 16))
        );

        jButtonOK.setText("jButton1");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        buttonGroup2.add(jRadioButtonAB);
        jRadioButtonAB.setText("jRadioButton1");
        // Both directions start disabled; the constructor enables only the ones whose routes meet.
        jRadioButtonAB.setEnabled(false);
        jRadioButtonAB.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonABItemStateChanged(evt);
            }
        });

        buttonGroup2.add(jRadioButtonBA);
        jRadioButtonBA.setText("jRadioButton2");
        jRadioButtonBA.setEnabled(false);
        jRadioButtonBA.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRadioButtonBAItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jRadioButtonAB)
                    .addComponent(jRadioButtonBA))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButtonAB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonBA)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        // Sizes the window to its contents, since setResizable(false) keeps the user from resizing
        // it.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    /**
     * Writes the widget state into the map kept by trenoBase under nomeModulo; called from close.
     */
    private void salvaDati()
    {
        final Map<String,Object> valoriSalvati=trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
    }
    private void caricaDati()
    {
        final Map<String,Object> valoriSalvati=trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        // Reads the flag as a Boolean; when the key is absent, setSelected(false) leaves the
        // current choice in buttonGroup1 as it is.
        jRadioFissaTreno2.setSelected((Boolean)valoriSalvati.getOrDefault("FissaTreno2",false));
    }
    /**
     * Order: frame bookkeeping, save settings, release the InterfacciaOrario obtained in the
     * constructor, then dispose. Every exit path from the dialog goes through here.
     */
    public void close()
    {
        super.closeTrenoFrame();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * No-op: the merge is written only by the OK button.
     */
    public void save()
    {
    }

    public void print()
    {
    }
    /**
     * No-op: the train labels and direction choices are computed once in the constructor and are
     * not refreshed.
     */
    public void dataRefreshed(DataRefreshedList dataRefreshedList)
    {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // The dialog closes only when the merge succeeds; on a validation failure it stays open so
        // the user can correct the input.
        if (unisciTreni())
        {
            // Reloads the timetable view so it shows the new train, and the deleted sources if
            // that option was set.
            orario.caricaOrario();
            close();
        }
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jRadioButtonABItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonABItemStateChanged
        // Item events fire on both select and deselect; only selection recomputes the default.
        if (jRadioButtonAB.isSelected())
        {
            LinkedList<DatiPercorsoLocalita> percorso1=interfacciaOrario.getTreni().getPercorso(idTreno1);
            LinkedList<DatiPercorsoLocalita> percorso2=interfacciaOrario.getTreni().getPercorso(idTreno2);
            if (percorso1.isEmpty() || percorso2.isEmpty())
                return;
            // Gap between train 1's arrival at the junction and train 2's departure, both taken as
            // seconds within a day. Example: arrival 85800 (23:50), departure 600 (00:10) gives
            // -85200, and adding 86400 gives 1200 seconds.
            tempoFermataDefault=percorso2.getFirst().oraPartenza%86400-percorso1.getLast().oraArrivo%86400;
            if (tempoFermataDefault<0)
                tempoFermataDefault+=86400;
            tempoFermataDefault%=86400;
            String descrTempoSecondi=Integer.toString(tempoFermataDefault);
            // The label shows the default both as formatted time and as raw seconds.
            jLabelTempoSostaDefault.setText(MessageFormat.format(testi.getString("Orario.stopTimePredefinito"),oraParser.format(tempoFermataDefault),descrTempoSecondi));
        }
    }//GEN-LAST:event_jRadioButtonABItemStateChanged

    private void jRadioButtonBAItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonBAItemStateChanged
        if (jRadioButtonBA.isSelected())
        {
            LinkedList<DatiPercorsoLocalita> percorso1=interfacciaOrario.getTreni().getPercorso(idTreno1);
            LinkedList<DatiPercorsoLocalita> percorso2=interfacciaOrario.getTreni().getPercorso(idTreno2);
            if (percorso1.isEmpty() || percorso2.isEmpty())
                return;
            // Same computation as for AB with the roles swapped: train 2 is the head and train 1
            // the tail.
            tempoFermataDefault=percorso1.getFirst().oraPartenza%86400-percorso2.getLast().oraArrivo%86400;
            if (tempoFermataDefault<0)
                tempoFermataDefault+=86400;
            String descrTempoSecondi=Integer.toString(tempoFermataDefault);
            jLabelTempoSostaDefault.setText(MessageFormat.format(testi.getString("Orario.stopTimePredefinito"),oraParser.format(tempoFermataDefault),descrTempoSecondi));
        }
    }//GEN-LAST:event_jRadioButtonBAItemStateChanged

    private void jRadioFissaTreno1ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioFissaTreno1ItemStateChanged
        // All three buttons in buttonGroup1 share this rule: the custom stop time field is usable
        // only when "add stop time" is not selected. Each handler repeats it because any of them
        // may be the one whose state changes.
        placeHolderTempoFermataIntermedia.setEnabled(!jRadioButtonAddStopTime.isSelected());
    }//GEN-LAST:event_jRadioFissaTreno1ItemStateChanged

    private void jRadioFissaTreno2ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioFissaTreno2ItemStateChanged
        placeHolderTempoFermataIntermedia.setEnabled(!jRadioButtonAddStopTime.isSelected());
    }//GEN-LAST:event_jRadioFissaTreno2ItemStateChanged

    private void jRadioButtonAddStopTimeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jRadioButtonAddStopTimeItemStateChanged
        placeHolderTempoFermataIntermedia.setEnabled(!jRadioButtonAddStopTime.isSelected());
    }//GEN-LAST:event_jRadioButtonAddStopTimeItemStateChanged

    private boolean unisciTreni() {
        try {
            Integer tempoFermata=null;
            
            String numeroTreno=placeHolderNumeroTreno.getText().trim();
            // Maps "fix train 1/2" to "fix head": in AB the head is train 1, in BA it is train 2.
            // When "add stop time" is selected, both are false.
            boolean fissaTrenoTesta=jRadioButtonAB.isSelected()?jRadioFissaTreno1.isSelected():jRadioFissaTreno2.isSelected();
            boolean eliminaSorgenti=jCheckBoxEliminaTreniSorgente.isSelected();
            
            // Rejects an empty number and any number that fixTrainNumber would rewrite, so only
            // numbers already in normalized form are accepted.
            if (numeroTreno.isEmpty() || !numeroTreno.equals(interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(numeroTreno)))
            {
                TrenoOptionPane.showMessageDialog(this,testi.getString("Orario.nomeTrenoNonValido"),testi.getString("Orario.nomeTrenoNonValidoTitolo"),JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // The new number must not belong to an existing train.
            if (interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno)!=null)
            {
                TrenoOptionPane.showMessageDialog(this,testi.getString("Orario.nomeTrenoEsistente"),testi.getString("Orario.nomeTrenoEsistenteTitolo"),JOptionPane.WARNING_MESSAGE);
                return false;
            }
            try {
                interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInTrainNumber(numeroTreno);
            } catch (IllegalTrainNumberException ex) {
                TrenoOptionPane.showMessageDialog(this,ex.getMessage(),testi.getString("Orario.nomeTrenoNonValido"),JOptionPane.WARNING_MESSAGE);
                return false;
            }


            // Stop time: the computed default when "add stop time" is chosen or the field is
            // blank, otherwise the integer typed in the field, in seconds.
            if (jRadioButtonAddStopTime.isSelected())
                tempoFermata=tempoFermataDefault;
            else if (!placeHolderTempoFermataIntermedia.getText().trim().isEmpty())
            {
                    try {
                        tempoFermata=Integer.parseInt(placeHolderTempoFermataIntermedia.getText().trim());
                    }
                    catch (Exception ex)
                    {
                        TrenoOptionPane.showMessageDialog(this,testi.getString("Orario.tempoFermataNonValido"),testi.getString("Orario.tempoFermataNonValidoTitolo"),JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
            }
            else
                tempoFermata=tempoFermataDefault;

            // tempoFermata is non-null here, because every branch above either sets it or returns.
            if (tempoFermata<0)
            {
                TrenoOptionPane.showMessageDialog(this,testi.getString("Orario.tempoFermataNonValido"),testi.getString("Orario.tempoFermataNonValidoTitolo"),JOptionPane.WARNING_MESSAGE);
                return false;
            }
            
            // The selected direction decides which train's route comes first (head) and which
            // continues it (tail).
            IDTreno idTrenoTesta=jRadioButtonAB.isSelected()?idTreno1:idTreno2;
            IDTreno idTrenoCoda=jRadioButtonAB.isSelected()?idTreno2:idTreno1;
            

            // The new train is created here, before the empty-route checks below.
            IDTreno idTreno=interfacciaOrario.getTreni().creaNuovoTreno();                       
            LinkedList<DatiPercorsoLocalita> percorso=new LinkedList<>();

            LinkedList<DatiPercorsoLocalita> percorsoTesta=interfacciaOrario.getTreni().getPercorso(idTrenoTesta);
            LinkedList<DatiPercorsoLocalita> percorsoCoda=interfacciaOrario.getTreni().getPercorso(idTrenoCoda);
            if (percorsoTesta.isEmpty())
            {
                TrenoOptionPane.showMessageDialog(this,MessageFormat.format(testi.getString("Orario.percorsoVuoto"),interfacciaOrario.getTreni().getNumeroTreno(idTrenoTesta)),testi.getString("Orario.percorsoVuotoTitolo"),JOptionPane.WARNING_MESSAGE);
                return false;
            }
            if (percorsoCoda.isEmpty())
            {
                TrenoOptionPane.showMessageDialog(this,MessageFormat.format(testi.getString("Orario.percorsoVuoto"),interfacciaOrario.getTreni().getNumeroTreno(idTrenoCoda)),testi.getString("Orario.percorsoVuotoTitolo"),JOptionPane.WARNING_MESSAGE);
                return false;                
            }
            
            // The merged route starts with new entries built from the head's entries.
            for (DatiPercorsoLocalita dpl:percorsoTesta)
                percorso.add(new DatiPercorsoLocalita(dpl));
            // The junction becomes a stop for the merged train, departing tempoFermata seconds
            // after the head's arrival.
            percorso.getLast().tipoPassaggio=TipoPassaggio.FERMATA;
            percorso.getLast().oraPartenza=(percorso.getLast().oraArrivo+tempoFermata);

            Iterator<DatiPercorsoLocalita> itCoda=percorsoCoda.iterator();
            // Skips the tail's first entry, which is the junction locality already at the end of
            // the merged route, as required for a direction to be enabled.
            itCoda.next();
            // delta is how much later the tail actually departs the junction than the merged train
            // now does. Example: head arrives 36000, stop 300, so it departs 36300; tail departs
            // 37200, so delta is 900.
            int delta=percorsoCoda.getFirst().oraPartenza-percorso.getLast().oraPartenza;
            while (itCoda.hasNext())
            {
                DatiPercorsoLocalita dpl=new DatiPercorsoLocalita(itCoda.next());
                percorso.addLast(dpl);
                if (dpl.oraArrivo!=null)
                    dpl.oraArrivo-=delta;
                if (dpl.oraPartenza!=null)
                    dpl.oraPartenza-=delta;
            }
            // Renumbers the passages 1..n along the merged route and assigns every entry and its
            // arc data to the new train.
            int passaggio=1;
            for (DatiPercorsoLocalita dpl:percorso)
            {
                dpl.idTreno=idTreno;
                dpl.passaggio=passaggio++;
                if (dpl.datiPercorsoArco!=null)
                    dpl.datiPercorsoArco.idTreno=idTreno;
            }
                
                // When the tail is the fixed train, every time is moved forward by delta, so the
                // tail keeps its original times and the head moves instead. In the example, the
                // head now arrives at 36900 and departs at 37200. With "add stop time" and both
                // trains on the same day, delta is 0 and neither train moves.
                if (!fissaTrenoTesta)
                    for (DatiPercorsoLocalita dpl:percorso)
                    {
                        if (dpl.oraArrivo!=null)
                            dpl.oraArrivo+=delta;
                        if (dpl.oraPartenza!=null)
                            dpl.oraPartenza+=delta;
                    }

            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, true);
            interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
            // Category, collection and, further down, operator and periodicity are all taken from
            // the head train.
            interfacciaOrario.getTreni().setCategoriaTreno(idTreno, interfacciaOrario.getTreni().getCategoriaTreno(idTrenoTesta));
            interfacciaOrario.getTreni().setCollezioneTreno(idTreno, interfacciaOrario.getTreni().getCollezioneTreno(idTrenoTesta));
            try {
                // The number has already passed every check above, so an exception here is
                // ignored.
                interfacciaOrario.getTreni().setNumeroTreno(idTreno, numeroTreno);
            } catch (IllegalTrainNumberException ex) {
                //ignora...
            }
            interfacciaOrario.getTreni().setNomeTreno(idTreno, numeroTreno);
            List<IDatiCambioComposizioneTreno> dcctList=new LinkedList<>();               
            // Head composition changes keep their passage numbers, because the head's entries open
            // the merged route unchanged.
            for (IDatiCambioComposizioneTreno dcct:interfacciaOrario.getTreni().getComposizioneTreno(idTrenoTesta, false))
            {
                dcctList.add(new DatiCambioComposizioneTreno(dcct.getDaPassaggio(),null,dcct.getComposizioneModel(),null,dcct.getRango(),dcct.getPesoTrailer(),dcct.getLunghezzaTrailer(),dcct.getPesoTotale(),dcct.getLunghezzaTotale(),dcct.getVelocitaMassima()));

            }
            // Tail passage k becomes headSize + k - 1, because the tail's first entry was merged
            // into the head's last. Example: head of 5 entries, a tail change at passage 1 maps to
            // 5 (the junction), and one at passage 3 maps to 7.
            for (IDatiCambioComposizioneTreno dcct:interfacciaOrario.getTreni().getComposizioneTreno(idTrenoCoda, false))
                dcctList.add(new DatiCambioComposizioneTreno(percorsoTesta.size()+dcct.getDaPassaggio()-1,null,dcct.getComposizioneModel(),null,dcct.getRango(),dcct.getPesoTrailer(),dcct.getLunghezzaTrailer(),dcct.getPesoTotale(),dcct.getLunghezzaTotale(),dcct.getVelocitaMassima()));
            for (IDatiCambioComposizioneTreno dcct:dcctList)
            {
                // Each change is applied attribute by attribute at its passage, head changes first
                // and then tail changes.
                interfacciaOrario.getTreni().setComposizioneTreno(idTreno, dcct.getComposizioneModel(), dcct.getDaPassaggio());
                interfacciaOrario.getTreni().setRangoTreno(idTreno, dcct.getRango(), dcct.getDaPassaggio());
                interfacciaOrario.getTreni().setPesoTrailerTreno(idTreno, dcct.getPesoTrailer(), dcct.getDaPassaggio());
                interfacciaOrario.getTreni().setLunghezzaTrailerTreno(idTreno, dcct.getLunghezzaTrailer(), dcct.getDaPassaggio());
                interfacciaOrario.getTreni().setPesoTotaleTreno(idTreno, dcct.getPesoTotale(), dcct.getDaPassaggio());
                interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTreno, dcct.getLunghezzaTotale(), dcct.getDaPassaggio());
                interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTreno, dcct.getVelocitaMassima(), dcct.getDaPassaggio());    
            }
            // Called once, after every change from both trains has been set.
            interfacciaOrario.getTreni().compattaComposizioneTreno(idTreno);
            
            interfacciaOrario.getTreni().setGestoreTreno(idTreno, interfacciaOrario.getTreni().getGestoreTreno(idTrenoTesta));
            interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, interfacciaOrario.getTreni().getPeriodicitaTreno(idTrenoTesta));
            

            // The sources are deleted only after the new train is fully built, and only when the
            // checkbox is ticked.
            if (eliminaSorgenti)
            {
                interfacciaOrario.getTreni().eliminaTreno(idTrenoTesta);
                interfacciaOrario.getTreni().eliminaTreno(idTrenoCoda);
            }
            return true;
        } catch (NoTrainSetDefinedException ex) {
            // Reports a train set error to the user; the dialog stays open.
            TrenoOptionPane.showMessageDialog(this,ex.getMessage(),"",JOptionPane.WARNING_MESSAGE);
            return false;
        } catch (Exception ex) {
            // Any other failure is only printed, and false keeps the dialog open.
            ex.printStackTrace();
            return false;
        }
    }

    // Variabili di dichiarazione - da non modificare//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Groups the AB and BA direction buttons.
     */
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JCheckBox jCheckBoxEliminaTreniSorgente;
    private javax.swing.JLabel jLabelTempoSostaDefault;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    /**
     * Selected means train 1 is the head; otherwise BA is assumed.
     */
    private javax.swing.JRadioButton jRadioButtonAB;
    /**
     * Selected means the computed default stop time is used and the typed field is ignored.
     */
    private javax.swing.JRadioButton jRadioButtonAddStopTime;
    private javax.swing.JRadioButton jRadioButtonBA;
    private javax.swing.JRadioButton jRadioFissaTreno1;
    private javax.swing.JRadioButton jRadioFissaTreno2;
    /**
     * New train number; it is also used as the train's name.
     */
    private PlaceHolderTextField placeHolderNumeroTreno;
    /**
     * Optional stop time in whole seconds; blank means the computed default.
     */
    private PlaceHolderTextField placeHolderTempoFermataIntermedia;
    // Fine della dichiarazione delle variabili//GEN-END:variables

}
