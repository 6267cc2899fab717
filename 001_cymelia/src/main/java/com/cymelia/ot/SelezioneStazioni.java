/*
 * Shows a modal dialog for editing a set of locality ids, listing their names in case-insensitive
 * order. The constructor works on a copy of the caller's id set, and the caller reads the result
 * from setStazioniUsate once the dialog is gone. OK keeps the edited set, while Cancel and the
 * window close button both set it to null. The add, remove, save and load buttons each change the
 * set or a file, and the changes to the set end with aggiorna rebuilding the list from
 * mapNomiLocalita. The folder last used for saving or loading is kept in the shared
 * TrenoMain.defaultData.salvataggi map under the key "SelezioneStazioni", and the constructor
 * creates that entry before any handler needs it.
 */
package com.cymelia.ot;

import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class SelezioneStazioni extends JDialog{
    
    /**
     * Connection object that is only passed to AggiungiLocalitaFrame when the add button is
     * pressed.
     */
    private DBConnector con;
    private ResourceBundle testi;
    
    /**
     * Most recent add-locality frame; it is replaced each time the add button is pressed.
     */
    private AggiungiLocalitaFrame alf;
    
    /**
     * Ids of the localities currently chosen; null after Cancel or closing the window, which tells
     * that case apart from an empty choice.
     */
    protected HashSet<Integer> setStazioniUsate;
    
    /**
     * Maps each locality name to its id; used to map ids to names for display and selected names
     * back to ids for removal.
     */
    protected Map<String, Integer> mapNomiLocalita;
    
    /** Creates new form SelezioneStazioni */
    public SelezioneStazioni(java.awt.Frame parent, boolean modal) {
        // This constructor leaves con, testi and both collections null and skips aggiorna, so the
        // list starts empty.
        super(parent, modal);
        initComponents();
    }
    
    /**
     * Builds the working dialog, which is always modal, and fills the list straight away.
     */
    public SelezioneStazioni(java.awt.Frame parent, DBConnector con, ResourceBundle testi, Map<String, Integer> mapNomiLocalita, HashSet<Integer> setStazioniUsate){
        super(parent, true);
        this.con = con;
        this.testi = testi;
        this.mapNomiLocalita = mapNomiLocalita;
        // Edits go to a copy, so the caller's set stays unchanged even when the user cancels.
        this.setStazioniUsate = new HashSet<Integer>(setStazioniUsate);
        initComponents();
        
        // The save and load handlers call get("SelezioneStazioni").get("Directory") with no null
        // check on the first lookup, so the inner map has to exist before either button can be
        // used.
        if(TrenoMain.defaultData.salvataggi.get("SelezioneStazioni") == null)
            TrenoMain.defaultData.salvataggi.put("SelezioneStazioni", new HashMap<>());
        
        setTitle(testi.getString("SelezioneStazioni.titolo"));
        jButtonCaricaDaFile.setText(testi.getString("SelezioneStazioni.carica"));
        jButtonSalvaSuFile.setText(testi.getString("SelezioneStazioni.salva"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        
        // Shows the localities already in the copied set.
        aggiorna();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        jScrollPane3 = new JScrollPane();
        jListLocalita = new JList<>();
        jButtonAggiungiLocalita = new JButton();
        jButtonCancella = new JButton();
        jButtonSalvaSuFile = new JButton();
        jButtonCaricaDaFile = new JButton();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        
        // Closing from the title bar does nothing by itself; the listener sends it to the same
        // path as Cancel, so closing also discards the choice.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        
        
        jScrollPane3.setBorder(BorderFactory.createEtchedBorder());
        
        jScrollPane3.setViewportView(jListLocalita);
        
        jButtonAggiungiLocalita.setText("+");
        jButtonAggiungiLocalita.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiungiLocalitaActionPerformed(evt);
            }
        });
        
        
        jButtonCancella.setText("-");
        jButtonCancella.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancellaActionPerformed(evt);
            }
        });
        
        
        jButtonSalvaSuFile.setText("S");
        jButtonSalvaSuFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaSuFileActionPerformed(evt);
            }
        });
        
        
        jButtonCaricaDaFile.setText("C");
        jButtonCaricaDaFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCaricaDaFileActionPerformed(evt);
            }
        });
        
        
        // Placeholder label; the full constructor replaces it with localized text.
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
        
        
        // The list stretches with the window, and the flexible gaps push the load/save buttons and
        // Cancel to the right edge of their rows.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jButtonAggiungiLocalita)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jButtonCancella)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonCaricaDaFile)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jButtonSalvaSuFile))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jButtonOK)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonAnnulla)))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonAggiungiLocalita)
                        .addComponent(jButtonCancella)
                        .addComponent(jButtonSalvaSuFile)
                        .addComponent(jButtonCaricaDaFile))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonOK)
                        .addComponent(jButtonAnnulla))
                    .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

	private void jButtonAggiungiLocalitaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonAggiungiLocalitaActionPerformed
        {//GEN-HEADEREND:event_jButtonAggiungiLocalitaActionPerformed
            // A new frame is given this dialog. aggiorna runs once setVisible returns, so the list
            // reflects whatever the frame has changed by then.
            alf = new AggiungiLocalitaFrame(con, this, testi);
            alf.setVisible(true);
            aggiorna();
        }//GEN-LAST:event_jButtonAggiungiLocalitaActionPerformed

	private void jButtonCancellaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonCancellaActionPerformed
        {//GEN-HEADEREND:event_jButtonCancellaActionPerformed
            // Selected names are turned back into ids through mapNomiLocalita. A name with no
            // entry is skipped, and removing an id that is not in the set has no effect.
            Object[] oa = jListLocalita.getSelectedValues();
            
            for(int x=0; x<oa.length; x++){
                String s = oa[x].toString();
                Integer idLoc = mapNomiLocalita.get(s);
                if(idLoc != null){
                    setStazioniUsate.remove(idLoc);
                }
            }
            
            aggiorna();
        }//GEN-LAST:event_jButtonCancellaActionPerformed

	private void jButtonSalvaSuFileActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonSalvaSuFileActionPerformed
        {//GEN-HEADEREND:event_jButtonSalvaSuFileActionPerformed
            JFileChooser jfc = new JFileChooser();
            // Saving offers only the .staz filter; loading also allows all files.
            jfc.setAcceptAllFileFilterUsed(false);
            jfc.setDialogTitle(testi.getString("SelezioneStazioni.salvaFile"));
            jfc.setDialogType(JFileChooser.SAVE_DIALOG);
            jfc.setMultiSelectionEnabled(false);
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            FileFilter filter = new SimpleFilter("staz");
            jfc.setFileFilter(filter);
            if(TrenoMain.defaultData.salvataggi.get("SelezioneStazioni").get("Directory") != null)
                jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("SelezioneStazioni").get("Directory"));
            int response = jfc.showSaveDialog(this);
            if(response == JFileChooser.APPROVE_OPTION){
                String f = jfc.getSelectedFile().getPath();
                // Adds the extension when it is missing, so "rete" becomes "rete.staz" and
                // "rete.staz" stays as it is.
                if(!f.endsWith(".staz"))
                    f = f+".staz";
                
                try {
                    // Writes one id per line, in the set's iteration order. The file is
                    // overwritten if it already exists.
                    PrintStream ps = new PrintStream(new FileOutputStream(f));
                    
                    for(int i : setStazioniUsate)
                        ps.println(i);
                    
                    ps.close();
                    // PrintStream does not throw on write errors; checkError after close reports
                    // them, and the path becomes the message shown to the user.
                    if(ps.checkError())
                        throw new IOException(f);
                    
                } catch (IOException ex) {
                    TrenoOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), 2);
                    return;
                }
                
                // The parent directory is remembered only when writing succeeded, and the next save
                // or load starts from it.
                TrenoMain.defaultData.salvataggi.get("SelezioneStazioni").put("Directory", jfc.getSelectedFile().getParentFile());
            }
        }//GEN-LAST:event_jButtonSalvaSuFileActionPerformed

	private void jButtonCaricaDaFileActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonCaricaDaFileActionPerformed
        {//GEN-HEADEREND:event_jButtonCaricaDaFileActionPerformed
            JFileChooser jfc = new JFileChooser();
            // All files are accepted here, so any text file can be read; only lines that parse as
            // integers are used.
            jfc.setAcceptAllFileFilterUsed(true);
            jfc.setDialogTitle(testi.getString("SelezioneStazioni.apriFile"));
            jfc.setMultiSelectionEnabled(false);
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            FileFilter filter = new SimpleFilter("staz");
            jfc.setFileFilter(filter);
            if(TrenoMain.defaultData.salvataggi.get("SelezioneStazioni").get("Directory") != null)
                jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get("SelezioneStazioni").get("Directory"));
            int response = jfc.showOpenDialog(this);
            if(response == JFileChooser.APPROVE_OPTION){
                File f = jfc.getSelectedFile();
                
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                    
                    // Each line is parsed as an int and added to the current set, so loading
                    // merges with the existing selection instead of replacing it. A line such as
                    // "abc", an empty line or " 12" with a leading space fails parseInt and is
                    // skipped.
                    String idLoc = br.readLine();
                    while(idLoc != null){
                        
                        try{
                            int idLocalita = Integer.parseInt(idLoc);
                            setStazioniUsate.add(idLocalita);
                        }
                        catch(NumberFormatException nfe){}
                        
                        idLoc = br.readLine();
                    }
                    
                    br.close();
                    
                } catch (IOException ex) {
                //TODO: aggiungere la visualizazzione dell'errore
                }
                
                // This sits outside the try, so the folder is remembered and the list refreshed
                // even when reading failed partway.
                TrenoMain.defaultData.salvataggi.get("SelezioneStazioni").put("Directory", jfc.getSelectedFile().getParentFile());
                aggiorna();
            }
        }//GEN-LAST:event_jButtonCaricaDaFileActionPerformed

	private void jButtonOKActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonOKActionPerformed
        {//GEN-HEADEREND:event_jButtonOKActionPerformed
            // Leaves setStazioniUsate as edited, for the caller to read after the modal dialog
            // returns.
            dispose();
        }//GEN-LAST:event_jButtonOKActionPerformed

	private void jButtonAnnullaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonAnnullaActionPerformed
        {//GEN-HEADEREND:event_jButtonAnnullaActionPerformed
            // Null is the cancel result; the list is not refreshed afterwards because the dialog
            // is closed immediately.
            setStazioniUsate = null;
            jButtonOKActionPerformed(null);
        }//GEN-LAST:event_jButtonAnnullaActionPerformed

	private void formWindowClosing(WindowEvent evt)//GEN-FIRST:event_formWindowClosing
        {//GEN-HEADEREND:event_formWindowClosing
            jButtonAnnullaActionPerformed(null);
        }//GEN-LAST:event_formWindowClosing
    
    /**
     * Shows only ids that have a name in mapNomiLocalita. An id with no name stays in the set and
     * is still saved, but it never appears in the list and so cannot be removed with the list.
     * Sorting ignores case, so "bari" and "Ancona" are shown as "Ancona", "bari".
     */
    private void aggiorna(){
        LinkedList<String> temp = new LinkedList<String>();
        
        for(Map.Entry<String, Integer> eis : mapNomiLocalita.entrySet()){
            if(setStazioniUsate.contains(eis.getValue()))
                temp.add(eis.getKey());
        }
        
        Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        jListLocalita.setListData(temp.toArray(new String[temp.size()]));
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonAggiungiLocalita;
    private JButton jButtonAnnulla;
    private JButton jButtonCancella;
    private JButton jButtonCaricaDaFile;
    private JButton jButtonOK;
    private JButton jButtonSalvaSuFile;
    private JList<String> jListLocalita;
    private JScrollPane jScrollPane3;
    // End of variables declaration//GEN-END:variables
}
