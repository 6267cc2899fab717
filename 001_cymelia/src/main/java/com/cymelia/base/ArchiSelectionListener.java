/*
 * Turns the rows a user selects in an edge table into edge IDs and broadcasts them as a
 * SelezioneArcoEvent through trenoBase.trenoMain. Each selected view row is mapped first through
 * the table's row sorter and then through ArchiTableModel.leggiIDArco.
 */
package com.cymelia.base;

import com.cymelia.base.eventi.SelezioneArcoEvent;

import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ArchiSelectionListener implements ListSelectionListener{
        
    private JTable jTable;
    private ArchiTableModel atm;
    private TrenoBase trenoBase;
    
    public ArchiSelectionListener(JTable jTable, ArchiTableModel atm, TrenoBase tb){
        this.jTable=jTable;
        this.atm=atm;
        this.trenoBase=tb;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        
        HashSet<Integer> selectedEdges=new HashSet();
        int[] selectedRows = jTable.getSelectedRows();
        for (int x=0; x<selectedRows.length; x++) {
            int r=selectedRows[x];
            // View indices differ from model indices once the table is sorted, so converting first
            // keeps each ID matched to the row the user sees; this requires a row sorter on the
            // table.
            int index=jTable.getRowSorter().convertRowIndexToModel(r);
            int idArco = atm.leggiIDArco(index);
            selectedEdges.add(idArco);
        }
        trenoBase.trenoMain.callEvent(SelezioneArcoEvent.class, selectedEdges);
    }    
}
