/*
 * Edits one shunting move (a DatiManovra) for a train passage on a track in a modal Swing form.
 * The constructor restores the dialog's stored entries under the key "EditorManovraDialog" in
 * TrenoMain.defaultData.salvataggi. It then copies the move's start time or train offset,
 * duration, minimum stop time, composition and depot into the fields. Each time field reformats
 * itself on Enter or focus loss. OK writes the fields back into the same dm object and then either
 * creates the move (idCorrispondenza 0) or saves the existing one through InterfacciaOrario.
 * Cancel, OK and the window close button all end in close(), which stores the entries and disposes
 * the dialog.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.Frame;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class EditorManovraDialog extends JDialog implements AcceleratedWindow {

    /**
     * Used to read train compositions, composition descriptions and locality names, and to create
     * or save the move through getManovre().
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Passed to getDescrizione and, through its ID, to getMapNomiLocalita, so it decides which
     * names fill both combo boxes and which names OK maps back to IDs.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * Filled in the constructor and read by OK, which turns the selected text back into a
     * composition; descriptions equal ignoring case share one key, and the last one put wins.
     */
    private TreeMap<String, IDatiComposizione> mapNomiComposizioni;
    /**
     * Locality IDs allowed in the depot combo; localities outside this set are never listed.
     */
    private Set<Integer> depositi;
    
    /**
     * Changed in place: the constructor may overwrite idComposizione, and OK assigns its fields
     * before the save call, so they stay changed if the save is refused.
     */
    private DatiManovra dm;
    /**
     * parsaOra turns field text into an integer time and can throw DateTimeParseException; format
     * turns it back into text for the fields.
     */
    private OraParser oraParser;
    /**
     * Only read when OK creates a new move, together with idBinario and arrivo.
     */
    private TrenoPassaggio trenoPassaggio;
    private int idBinario;
    /**
     * Also picks IN_ARRIVO or IN_PARTENZA for the correspondence built when a new move is created.
     */
    private boolean arrivo; // Se true, indica che la manovra è un arrivo in quel binario. Se false, è una partenza.
    
    public EditorManovraDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * Creates new form EditorManovraDialog
     */
    public EditorManovraDialog(JFrame owner, InterfacciaOrario interfaccia, 
            ResourceBundle testi, DatiManovra dm, TrenoPassaggio tp, int idBinario, boolean eArrivo,
            IDatiTipoCodice tipoCodice, Set<Integer> depositi) {
        
        // Modal with owner, so the caller's setVisible(true) blocks until close() disposes the
        // dialog.
        super(owner, true);
        
        this.interfacciaOrario = interfaccia;        
        this.tipoCodice = tipoCodice;
        this.depositi = depositi;
        
        this.dm = dm;
        this.trenoPassaggio = tp;
        this.idBinario = idBinario;
        this.arrivo = eArrivo;
        this.oraParser = new StandardOraParser();
        
        // Must run first: every later step writes into components that initComponents creates.
        initComponents();
     
        // Creates the entry on first use so that carica here and salva in close() always get a
        // non-null map under the same key.
        if(TrenoMain.defaultData.salvataggi.get("EditorManovraDialog") == null){
            TrenoMain.defaultData.salvataggi.put("EditorManovraDialog", new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("EditorManovraDialog");
        SalvataggiFrame.carica(this, valoriSalvati);
     
        // The tab titles are applied by index, so tab 0 must stay the fixed-time panel and tab 1
        // the offset panel; a missing key makes getString throw MissingResourceException.
        jTabbedPaneInizio.setTitleAt(0, testi.getString("EditorManovraDialog.oraInizio"));
        jTabbedPaneInizio.setTitleAt(1, testi.getString("EditorManovraDialog.differenza"));
        this.jCheckBoxArrivoDaDeposito.setText(testi.getString("EditorManovraDialog.arrivoDaDeposito"));
        jLabelDurataManovra.setText(testi.getString("EditorManovraDialog.durata"));
        jLabelMinStopTime.setText(testi.getString("EditorManovraDialog.minStopTime"));
        jLabelComposizione.setText(testi.getString("EditorManovraDialog.composizione"));
        jLabelParcoDiRiferimento.setText(testi.getString("EditorManovraDialog.parcoRiferimento"));
        
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        
        
        // A null offset means a fixed-time move: tab 0 is selected and getOraPartenza fills the
        // field if set, otherwise the "hh:mm:ss" placeholder stays. A non-null offset selects tab
        // 1.
        if(dm.getDeltaInizioRispettoTreno() == null){
            jTabbedPaneInizio.setSelectedIndex(0);
            Integer oraM = dm.getOraPartenza();
            if(oraM != null){
                jTextOraInizioManovra.setText(oraParser.format(oraM));
            }
        } else {
            jTabbedPaneInizio.setSelectedIndex(1);
            jTextDeltaRispettoTreno.setText(oraParser.format(dm.getDeltaInizioRispettoTreno()));
        }
        
        // The duration shows "hh:mm:ss" when unset; the minimum stop time keeps the placeholder
        // set in initComponents when tdsMinimo is null.
        if(dm.durataManovra != null)
            this.jTextDurataManovra.setText(oraParser.format(dm.durataManovra));
        else
            jTextDurataManovra.setText("hh:mm:ss");
        if(dm.tdsMinimo != null)
            this.jTextMinStopTime.setText(oraParser.format(dm.tdsMinimo));
        jCheckBoxArrivoDaDeposito.setSelected(dm.arrivoDaDeposito);
        
        // Drops the designer's sample entries before the real descriptions are added.
        jComboBoxComposizione.removeAllItems();
        // For a move not yet stored, the composition is preset from the train's composition
        // changes. Passage 1 takes the first entry and any other passage takes the last. For
        // example, changes [A, B, C] on passage 2 give C. Without changes, dm.idComposizione is
        // left as it was.
        if(dm.idCorrispondenza == 0)
        {            
            List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(tp.getIDTreno(), true);
            if(ldcc != null && ldcc.size() > 0)
            {
                if(tp.getPassaggio() == 1)
                    dm.idComposizione = ldcc.get(0).getIdComposizione();
                else 
                    dm.idComposizione = ldcc.get(ldcc.size() -1 ).getIdComposizione();
            }
        }
        // Case-insensitive ordering lists the descriptions alphabetically regardless of case;
        // compositions whose description is null are left out and can't be chosen.
        mapNomiComposizioni = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        for(IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()){
            String s = dc.getDescrizione(tipoCodice);
            if(s != null){
                mapNomiComposizioni.put(s, dc);
            }
        }        
        // Selects the description whose composition ID equals dm.idComposizione. If none matches,
        // the first item added stays selected, since DefaultComboBoxModel selects the first
        // element added to an empty model.
        for(Map.Entry<String, IDatiComposizione> esi : mapNomiComposizioni.entrySet()){
            jComboBoxComposizione.addItem(esi.getKey());
            if(dm.idComposizione == esi.getValue().getID())
                jComboBoxComposizione.setSelectedItem(esi.getKey());
        }
        
        // Lists only names whose locality ID is in depositi, in the order of the returned map, and
        // selects the one equal to dm.idLocalitaDeposito.
        jComboBoxDepositi.removeAllItems();
        for(Map.Entry<String, Integer> esi : interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).entrySet()){
            if(depositi.contains(esi.getValue())){                
                jComboBoxDepositi.addItem(esi.getKey());
                if(dm.idLocalitaDeposito == esi.getValue().intValue())
                    jComboBoxDepositi.setSelectedItem(esi.getKey());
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

        jLabelParcoDiRiferimento = new javax.swing.JLabel();
        jComboBoxDepositi = new javax.swing.JComboBox<String>();
        jButtonOK = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jTabbedPaneInizio = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        jTextOraInizioManovra = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jTextDeltaRispettoTreno = new javax.swing.JTextField();
        jTextDurataManovra = new javax.swing.JTextField();
        jLabelComposizione = new javax.swing.JLabel();
        jComboBoxComposizione = new javax.swing.JComboBox<String>();
        jLabelMinStopTime = new javax.swing.JLabel();
        jTextMinStopTime = new javax.swing.JTextField();
        jLabelDurataManovra = new javax.swing.JLabel();
        jCheckBoxArrivoDaDeposito = new javax.swing.JCheckBox();

        // The window listener below routes the close button through close(), so the stored entries
        // are written before disposal.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelParcoDiRiferimento.setText("jLabel2");

        jButtonOK.setText("jButtonOK");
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

        jTextOraInizioManovra.setText("hh:mm:ss");
        // Focus loss and Enter both call the same handler, so the text is normalized however the
        // user leaves the field.
        jTextOraInizioManovra.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextOraInizioManovraFocusLost(evt);
            }
        });
        jTextOraInizioManovra.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextOraInizioManovraActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextOraInizioManovra, javax.swing.GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextOraInizioManovra, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        // Index 0 is the fixed-time tab; OK and the constructor both rely on this order.
        jTabbedPaneInizio.addTab("tab1", jPanel1);

        jTextDeltaRispettoTreno.setText("hh:mm:ss");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextDeltaRispettoTreno, javax.swing.GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextDeltaRispettoTreno, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jTabbedPaneInizio.addTab("tab2", jPanel2);

        jTextDurataManovra.setText("hh:mm:ss");
        jTextDurataManovra.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextDurataManovraFocusLost(evt);
            }
        });
        jTextDurataManovra.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextDurataManovraActionPerformed(evt);
            }
        });

        jLabelComposizione.setText("jLabel1");

        // Sample items that the constructor removes.
        jComboBoxComposizione.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        jLabelMinStopTime.setText("jLabel1");

        jTextMinStopTime.setText("hh:mm:ss");
        jTextMinStopTime.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextMinStopTimeFocusLost(evt);
            }
        });
        jTextMinStopTime.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextMinStopTimeActionPerformed(evt);
            }
        });

        jLabelDurataManovra.setText("jLabel1");

        jCheckBoxArrivoDaDeposito.setText("jCheckBox1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPaneInizio)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addComponent(jTextDurataManovra)
                    .addComponent(jComboBoxComposizione, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jComboBoxDepositi, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTextMinStopTime)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelDurataManovra)
                            .addComponent(jLabelComposizione)
                            .addComponent(jLabelParcoDiRiferimento)
                            .addComponent(jLabelMinStopTime))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jCheckBoxArrivoDaDeposito, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPaneInizio, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxArrivoDaDeposito)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelDurataManovra)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextDurataManovra, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelMinStopTime)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextMinStopTime, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelComposizione)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxComposizione, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelParcoDiRiferimento)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxDepositi, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jButtonOK))
                .addContainerGap())
        );

        // Sizes the dialog from the layout; the constructor then restores stored entries, which
        // come after this.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // The start time is set on the fixed-time tab. On the second tab the offset is stored for
        // a move already timed from a train, which keeps its train, passage and arrival flag.
        if(jTabbedPaneInizio.getSelectedIndex() == 0){ // Caso manovra a orario fisso
            // A DateTimeParseException from this or any later parsaOra call escapes before the try
            // block, so the dialog stays open and dm keeps whatever was already assigned.
            dm.setOrariFissi(oraParser.parsaOra(jTextOraInizioManovra.getText()));
        } else if(dm.getTrenoPassaggio() != null){ // Caso manovra con differenza rispetto al treno
            dm.setDeltaInizio(oraParser.parsaOra(jTextDeltaRispettoTreno.getText()), dm.getTrenoPassaggio().getIDTreno(), dm.getTrenoPassaggio().getPassaggio(), dm.isTrenoPassaggioArrivo());
        }
        dm.durataManovra = oraParser.parsaOra(jTextDurataManovra.getText());
        dm.tdsMinimo = oraParser.parsaOra(jTextMinStopTime.getText());
        // Cleared on every OK before idComposizione is taken from the selected description.
        dm.idRotabili = null;
        // With an empty combo getSelectedItem returns null, and toString throws here.
        dm.idComposizione = mapNomiComposizioni.get(jComboBoxComposizione.getSelectedItem().toString()).getID();
        // Maps the selected depot name back to its locality ID through a fresh call to the same
        // name map that filled the combo.
        dm.idLocalitaDeposito =  interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(jComboBoxDepositi.getSelectedItem().toString());
        dm.arrivoDaDeposito = jCheckBoxArrivoDaDeposito.isSelected();
        try{
            // An idCorrispondenza of 0 marks a move not yet stored. It is created with a new
            // TrenoPassaggioCorrispondenza built from the dialog's train passage, whose state
            // comes from arrivo, along with the track ID. Otherwise setManovra saves the edited
            // move.
            if(dm.idCorrispondenza == 0)
            {                
                TrenoPassaggioCorrispondenza.Stato stato;
                if(arrivo)
                    stato = TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO;
                else
                    stato = TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA;                  
                interfacciaOrario.getManovre().creaManovra(dm, 
                        new TrenoPassaggioCorrispondenza(trenoPassaggio.getIDTreno(), trenoPassaggio.getPassaggio(), 
                                stato, false), idBinario, arrivo); 
            }else{
                interfacciaOrario.getManovre().setManovra(dm);
            }
            // Reached only when the save succeeds; a PermessiException shows its message and
            // leaves the dialog open for another try or Cancel.
            close();
        } catch (PermessiException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", javax.swing.JOptionPane.WARNING_MESSAGE);
        }
       
    }//GEN-LAST:event_jButtonOKActionPerformed

    /**
     * Cancel writes nothing into dm here, but dm still holds any idComposizione the constructor
     * preset.
     */
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Same exit path as Cancel, so the stored entries are saved however the dialog is dismissed.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Blank text is left as it is. Otherwise the text is parsed and rewritten in the parser's
     * format. newOra is an int, so a null result from parsaOra unboxes into a
     * NullPointerException, which the catch handles like bad text by showing
     * dm.getOraInizioManovra(). The field is only reformatted; dm changes only on OK.
     */
    private void jTextOraInizioManovraActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextOraInizioManovraActionPerformed
        if(jTextOraInizioManovra.getText().trim().isEmpty()) return;
        int newOra;
        try{
            newOra = oraParser.parsaOra(jTextOraInizioManovra.getText());
            jTextOraInizioManovra.setText(oraParser.format(newOra));
        } catch(DateTimeParseException | NullPointerException ex){
            int oraDB = dm.getOraInizioManovra();
            jTextOraInizioManovra.setText(oraParser.format(oraDB));
        }
    }//GEN-LAST:event_jTextOraInizioManovraActionPerformed

    /**
     * Reuses the Enter handler; the null event is never read.
     */
    private void jTextOraInizioManovraFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextOraInizioManovraFocusLost
        jTextOraInizioManovraActionPerformed(null);       
    }//GEN-LAST:event_jTextOraInizioManovraFocusLost

    /**
     * Same pattern as the start time, but with Integer, so a null result shows the placeholder
     * instead of failing. Bad text restores dm.durataManovra, or the placeholder when it is unset.
     */
    private void jTextDurataManovraActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextDurataManovraActionPerformed
        if(jTextDurataManovra.getText().trim().isEmpty()) return;
        Integer newOra;
        try{
            newOra = oraParser.parsaOra(jTextDurataManovra.getText());
            if(newOra != null){
                jTextDurataManovra.setText(oraParser.format(newOra));
            } else {
                jTextDurataManovra.setText("hh:mm:ss");
            }
        } catch(DateTimeParseException ex){
            if(dm.durataManovra == null) {
                jTextDurataManovra.setText("hh:mm:ss");
            } else {
                jTextDurataManovra.setText(oraParser.format(dm.durataManovra));
            }
        }
    }//GEN-LAST:event_jTextDurataManovraActionPerformed

    /**
     * Reuses the Enter handler; the null event is never read.
     */
    private void jTextDurataManovraFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextDurataManovraFocusLost
        jTextDurataManovraActionPerformed(null);
    }//GEN-LAST:event_jTextDurataManovraFocusLost

    /**
     * Same rules as the duration field, restoring from dm.tdsMinimo on bad text.
     */
    private void jTextMinStopTimeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextMinStopTimeActionPerformed
        if(jTextMinStopTime.getText().trim().isEmpty()) return;
        Integer newOra;
        try{
            newOra = oraParser.parsaOra(jTextMinStopTime.getText());
            if(newOra != null)
                jTextMinStopTime.setText(oraParser.format(newOra));
            else
                jTextMinStopTime.setText("hh:mm:ss");
        } catch(DateTimeParseException ex){
            if(dm.tdsMinimo == null) {
                jTextMinStopTime.setText("hh:mm:ss");
            } else {
                jTextMinStopTime.setText(oraParser.format(dm.tdsMinimo));
            }
        }
    }//GEN-LAST:event_jTextMinStopTimeActionPerformed

    /**
     * Reuses the Enter handler; the null event is never read.
     */
    private void jTextMinStopTimeFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextMinStopTimeFocusLost
        jTextMinStopTimeActionPerformed(null);
    }//GEN-LAST:event_jTextMinStopTimeFocusLost
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JCheckBox jCheckBoxArrivoDaDeposito;
    private javax.swing.JComboBox<String> jComboBoxComposizione;
    private javax.swing.JComboBox<String> jComboBoxDepositi;
    private javax.swing.JLabel jLabelComposizione;
    private javax.swing.JLabel jLabelDurataManovra;
    private javax.swing.JLabel jLabelMinStopTime;
    private javax.swing.JLabel jLabelParcoDiRiferimento;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JTabbedPane jTabbedPaneInizio;
    private javax.swing.JTextField jTextDeltaRispettoTreno;
    private javax.swing.JTextField jTextDurataManovra;
    private javax.swing.JTextField jTextMinStopTime;
    private javax.swing.JTextField jTextOraInizioManovra;
    // End of variables declaration//GEN-END:variables

    @Override
    public void print() {
        
    }

    @Override
    public void save() {
        
    }

    /**
     * The single exit path. It writes the dialog's entries into the map that the constructor
     * guaranteed exists, then disposes the dialog.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("EditorManovraDialog");
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }
}
