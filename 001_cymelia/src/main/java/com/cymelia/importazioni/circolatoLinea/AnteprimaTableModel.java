/*
 * A Swing table model that previews imported text as a grid of strings, with headers built from
 * names assigned to each column. setData loads the grid and creates one empty, case-insensitive
 * name set per column. addNomeColonna and removeNomeColonna then edit those sets and refresh the
 * table structure. Until setData has run, name calls do nothing and headers are empty strings.
 */
package com.cymelia.importazioni.circolatoLinea;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

/**
 * Gestione della preview della tabella.
 *
 */
class AnteprimaTableModel extends AbstractTableModel {
    private int numeroRighe;
    private int numeroMassimoColonne;
    /**
     * Rows may hold fewer cells than numeroMassimoColonne; getValueAt fills the gap.
     */
    private String[][] dati;
    
    /**
     * Keys run from 0 to numeroMassimoColonne-1. CASE_INSENSITIVE_ORDER makes "Data" and "data"
     * count as one name, so only the first one added is kept.
     */
    private HashMap<Integer,TreeSet<String>> nomiColonne=null;

    protected AnteprimaTableModel() {
        numeroRighe = 0;
        numeroMassimoColonne = 0;
        dati = null;
    }

    protected void setData(int numeroRighe, int numeroMassimoColonne, String[][] dati) {
        this.numeroRighe = numeroRighe;
        this.numeroMassimoColonne = numeroMassimoColonne;
        this.dati = dati;
        fireTableStructureChanged();
        nomiColonne=new HashMap<>();
        for(int i=0; i< numeroMassimoColonne;i++ ) {
            nomiColonne.put(i, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
        }
    }

    @Override
    public int getRowCount() {
        return numeroRighe;
    }

    @Override
    public int getColumnCount() {
        return numeroMassimoColonne;
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (dati == null || row >= dati.length) {
            return "";
        }
        String[] riga = dati[row];
        // A short row shows blanks: with a two-cell row, column 3 returns "".
        if (col >= riga.length) {
            return "";
        }

        return riga[col];
    }
    
    protected void clearNomiColonne() {
        if (nomiColonne==null)
            return;
        // The keys are contiguous from 0, so counting up to size() reaches every set.
        for (int i=0;i<nomiColonne.size();i++)
        nomiColonne.get(i).clear();
    }

    protected void addNomeColonna(int col, String name) {
        // Indexes at or past the column count are ignored without error.
        if (nomiColonne==null || nomiColonne.size()<=col)
            return;
        nomiColonne.get(col).add(name);
        fireTableStructureChanged();
    }
    protected void removeNomeColonna(int col, String name) {
        if (nomiColonne==null || nomiColonne.size()<=col)
            return;
        nomiColonne.get(col).remove(name);
        fireTableStructureChanged();
    }
    
    @Override
    public String getColumnName(int col) {
        if (nomiColonne==null || nomiColonne.size()<=col)
            return "";

        TreeSet<String> nomi = nomiColonne.get(col);
        StringBuilder sb=new StringBuilder();
        // Names are joined in sorted order, with the 1-based index after the last one. For
        // example, {"ora","Data"} on column 0 gives "Data, ora (1)", and an empty set gives "(1)".
        if (!nomi.isEmpty()) {
            Iterator<String> it=nomi.iterator();
            while (it.hasNext()) {
                String s=it.next();
                sb.append(s);
                if (it.hasNext()) 
                    sb.append(", ");
                else {
                    sb.append(" (");
                    sb.append(col + 1);
                    sb.append(")");
                }
            }
            return sb.toString();
        }
        
        return "(" + Integer.toString(col + 1) + ")";
}
}
