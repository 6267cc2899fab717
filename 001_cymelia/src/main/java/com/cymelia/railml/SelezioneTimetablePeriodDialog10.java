/*
 * A modal Swing dialog that lets the user pick one timetable period of the struttureRailML10
 * classes and records the chosen period's timetablePeriodID in timetablePeriod. The constructor
 * builds a label for each period and keeps label and period in a case-insensitive sorted map. That
 * map both fills the list and maps the selection back on OK; the constructor then restores the
 * stored values for the window. OK compares the period's dates with the scenario's start and
 * length and asks for confirmation when they do not line up, while close saves the window values
 * and disposes. timetablePeriod stays null after cancel or a refused confirmation.
 */
package com.cymelia.railml;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.railml.struttureRailML10.TimetablePeriod;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.DefaultListModel;

public class SelezioneTimetablePeriodDialog10 extends javax.swing.JDialog implements AcceleratedWindow {

    private static final String nomeModulo = "SelezioneTimetablePeriodDialog";
    
    /**
     * Labels are the keys and are compared without case, so the list comes out alphabetical, and
     * periods whose labels coincide or differ only in case keep only the last one put.
     */
    TreeMap<String, TimetablePeriod> mapTimetablePeriods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    ResourceBundle testi;
    private TrenoBase trenoBase;
    /**
     * Result of the dialog: the id of the accepted period, null until OK succeeds and again after
     * cancel or a refused confirmation.
     */
    String timetablePeriod = null;
    /**
     * Creates new form SelezioneTimetablePeriodDialog
     */
    public SelezioneTimetablePeriodDialog10(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public SelezioneTimetablePeriodDialog10(TrenoFrame parent, boolean modal, Collection<TimetablePeriod> timetablePeriods,ResourceBundle testi,TrenoBase tb) {
        super(parent, modal);
        this.testi = testi;
        trenoBase = tb;
        initComponents();
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        setTitle(testi.getString("RailMLImport.selezionaTimetablePeriod"));
        
        DefaultListModel<String> dlm = new DefaultListModel<>();
        
        for(TimetablePeriod t:timetablePeriods){
            // The label is the description followed by the date range, with the unknown text
            // standing for a missing date. When there is neither a description nor any date, the
            // unknown text plus the id keeps the label non-empty. Example: description "Winter"
            // with both dates gives "Winter (start -> end)".
            String s = "";
            if(t.description != null) s += t.description + " ";
            if(t.startDate != null && t.endDate!=null){
                s += "(" + t.startDate + " -> " + t.endDate + ")";
            } else {
                // With exactly one date present, only one of these two lines adds text.
                if(t.startDate != null) s += "(" + t.startDate + " -> " + testi.getString("RailMLImport.sconosciuto") + ")";
                if(t.endDate!=null) s += "(" + testi.getString("RailMLImport.sconosciuto") + " -> " + t.endDate + ")";
            }
            if(s.isEmpty()) s+= testi.getString("RailMLImport.sconosciuto") +t.timetablePeriodID;
            mapTimetablePeriods.put(s, t);
        }
        for(String s:mapTimetablePeriods.keySet()){
            dlm.addElement(s);
        }
        jList1.setModel(dlm);
        // The first entry is preselected so OK has a selection whenever the list is not empty.
        if(jList1.getModel().getSize()>0) jList1.setSelectedIndex(0);
        
        caricaDati();
    }

    private void caricaDati() {
        // The map entry is created on first use so that salvaDati, which only reads it, finds it;
        // the key is the same string used by SelezioneTimetablePeriodDialog22, so both dialogs
        // share stored values.
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);        
        SalvataggiFrame.salva(this, valoriSalvati);
    }
    

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList<>();
        jButtonOK = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();

        // The window's own close button disposes directly without calling close(), so no values
        // are saved then and timetablePeriod is left as it is.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jList1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jList1);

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

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        timetablePeriod = null;
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // With nothing selected, OK does nothing and the dialog stays open.
        if (jList1.getSelectedValue() == null) return;
        TimetablePeriod ttp = mapTimetablePeriods.get(jList1.getSelectedValue());
        // The id is set before the checks so that a confirmed mismatch keeps it; each refused
        // prompt below clears it and returns without closing, so the user can choose again.
        timetablePeriod = ttp.timetablePeriodID;
        
        //Scatta se l'orario comincia dopo la fine dello scenario oppure finisce prima
        try{
            // A null or unparsable date ends up in the catch: the period cannot be checked
            // against the scenario, so it is confirmed as one that does not match it.
            Date startDate = com.cymelia.railml.RailMLReader10.sdf.parse(ttp.startDate);
            Date endDate = com.cymelia.railml.RailMLReader10.sdf.parse(ttp.endDate);

            // Both offsets count days from the scenario start through CalcoliDate.differenzaDate;
            // the period is outside when it ends before day 0 or starts on or after day durata.
            // Example: with durata 365, start 0 and end 365 raise no prompt, start 10 and end 200
            // raise the mismatch prompt, and start 400 raises the outside prompt.
            int primaGiornata = com.cymelia.motoreOrario.CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, startDate);
            int ultimaGiornata = com.cymelia.motoreOrario.CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, endDate);
            if (ultimaGiornata<0||primaGiornata >=trenoBase.datiScenario.durata){
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("RailMLImport.timetablePeriodEsternoAScenario"), testi.getString("RailMLImport.timetablePeriodEsternoAScenarioTitolo"), 7);
                // Any answer other than the value 11 counts as a refusal.
                if(res != 11){
                    timetablePeriod = null;
                    return;
                }
            }else if (primaGiornata != 0||ultimaGiornata!= trenoBase.datiScenario.durata) {
                int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("RailMLImport.timetablePeriodNonCombacia"), testi.getString("RailMLImport.timetablePeriodNonCombaciaTitolo"), 7);
                if(res != 11){
                    timetablePeriod = null;
                    return;
                }
            }
        }catch(Exception ex){
            // The stack trace goes to standard error, then the same mismatch prompt decides
            // whether the id is kept.
            ex.printStackTrace();
            if(TrenoOptionPane.showConfirmDialog(this, testi.getString("RailMLImport.timetablePeriodNonCombacia"), testi.getString("RailMLImport.timetablePeriodNonCombaciaTitolo"), 7) != 11){
                timetablePeriod = null;
                return;
            }
        }
    
        close();
    }//GEN-LAST:event_jButtonOKActionPerformed


    /**
     * print and save do nothing for this dialog; only close has behaviour.
     */
    @Override
    public void print() {

    }

    @Override
    public void save() {

    }

    @Override
    public void close() {
        // Saving comes before dispose, so window values are stored whether OK or cancel led here.
        salvaDati();
        this.dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonOK;
    /**
     * Shows the period labels, each a key of mapTimetablePeriods.
     */
    private javax.swing.JList<String> jList1;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}
