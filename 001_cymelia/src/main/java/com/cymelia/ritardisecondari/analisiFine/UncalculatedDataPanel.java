/*
 * Lists trains from a map of raw circulation records, one row per train, and lets the user send a
 * selection to the calculation. After construction, initialize loads the texts and installs the
 * table model with a row sorter. caricaDati then stores the train-to-records map and fills the
 * model with rows built from each train's route. The button converts the selected view rows to
 * model rows, collects their train ids and passes them to the parent's calcola.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.table.TableRowSorter;

public class UncalculatedDataPanel extends javax.swing.JPanel {

	private AnalisiRitardiSecondariFine parent;
	private InterfacciaOrario io;
	private CircolatoFineTableModel tm;
	private ResourceBundle testi;
	/**
	 * The keys decide which rows exist, and each list's size becomes that row's record count.
	 */
	private Map<IDTreno, List<CircolatoRecordGrezzo>> mapTreni; // utilizzato per creare le righe
	 
	public UncalculatedDataPanel() {
		initComponents();
	}
	
    /**
     * Must run before caricaDati or aggiornaTipoCodice, because it creates tm, which both of them
     * use.
     */
    void initialize(InterfacciaOrario io, IDatiTipoCodice tipoCodice, AnalisiRitardiSecondariFine parent) {
        
    	this.parent = parent;
        
        // The program exits if the bundle is missing or its VersioneProgramma differs from
        // TrenoMain.versioneProgramma.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.analisiFine.testi",TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        
        this.io = io;
        // The model gets the code type before the table exists. The caption, model and sorter set
        // below apply to the components created by the initComponents call that follows.
        tm = new CircolatoFineTableModel(false, io, testi);
        tm.aggiornaTipoCodice(tipoCodice);
    	initComponents();
        
        jButtonCalculateSelected.setText(testi.getString("UncalculatedDataPanel.calculateSelected"));
        
        jTableUncalculatedData.setModel(tm);
        // The sorter lets the user reorder rows by column, so view indices can differ from model
        // indices, which the button handler accounts for.
        TableRowSorter<CircolatoFineTableModel> rowSorter = new TableRowSorter<CircolatoFineTableModel>(tm);
        jTableUncalculatedData.setRowSorter(rowSorter);
        
    }
    
    /**
     * Replaces the table's content with one row per key of the map, for the given day.
     */
    void caricaDati(Map<IDTreno, List<CircolatoRecordGrezzo>> mapTreni, int giornata) {

    	this.mapTreni = mapTreni;
    	
    	tm.setData(getRigheTrenoCircolato(), giornata);
    	
    }
    
    // crea le righe di trenoCircolato dalla mappa ID treno / dati grezzi
    private List<RigaTrenoCircolato> getRigheTrenoCircolato() {

    	List<RigaTrenoCircolato> rtcList = new ArrayList<RigaTrenoCircolato>();
    	
    	// Row order from the map is irrelevant, because the list is sorted afterwards.
    	for (IDTreno idt:mapTreni.keySet()) {

    		List<CircolatoRecordGrezzo> listCircolato = mapTreni.get(idt);
    		
			// The route must have at least one stop, since get(0) on an empty list throws
			// IndexOutOfBoundsException.
			List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idt);

    		// For example, a route of 4 stops with first departure 480, last arrival 615 and 12
    		// raw records gives the row (id, 1, 4, 480, 615, 12, 0). The delay total always starts
    		// at 0.
    		rtcList.add(new RigaTrenoCircolato(idt, 1, percorso.size(), 
    				percorso.get(0).oraPartenza, percorso.get(percorso.size()-1).oraArrivo, listCircolato.size(), 0));
    	}    	    	
    	
    	// Orders rows by departure and then arrival through RigaTrenoCircolato.compareTo, with
    	// null times counted as 0. The user can re-sort the view later through the sorter.
    	Collections.sort(rtcList);
    	
    	return rtcList;
    	
    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTableUncalculatedData = new javax.swing.JTable();
        jButtonCalculateSelected = new javax.swing.JButton();

        jTableUncalculatedData.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        // Several train rows can be selected and calculated together.
        jTableUncalculatedData.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(jTableUncalculatedData);

        jButtonCalculateSelected.setText("jButton1");
        jButtonCalculateSelected.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCalculateSelectedActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonCalculateSelected)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonCalculateSelected)
                .addContainerGap())
        );
    }
    // </editor-fold>//GEN-END:initComponents

  private void jButtonCalculateSelectedActionPerformed(java.awt.event.ActionEvent evt//GEN-FIRST:event_jButtonCalculateSelectedActionPerformed
  	) {//GEN-HEADEREND:event_jButtonCalculateSelectedActionPerformed
  
  	// The set drops repeated ids. An empty selection still calls calcola, with an empty set.
  	Set<IDTreno> treni = new HashSet<IDTreno>();
  	
  	for (int row:jTableUncalculatedData.getSelectedRows()) {
  		// Selected rows are view indices, so each is converted to a model index before asking the
  		// model for its train id. Otherwise a sorted table would yield the wrong trains.
  		treni.add(tm.getIDTrenoAtRow(jTableUncalculatedData.convertRowIndexToModel(row)));
  	}
  	
  	parent.calcola(treni);
  	
  }//GEN-LAST:event_jButtonCalculateSelectedActionPerformed

  
    /**
     * Forwards the new code type to the table model, which tm must already hold from initialize.
     */
    void aggiornaTipoCodice(IDatiTipoCodice tipoCodice) {
    	tm.aggiornaTipoCodice(tipoCodice);
    }
  
  
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton jButtonCalculateSelected;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTable jTableUncalculatedData;
  // End of variables declaration//GEN-END:variables
  
}
