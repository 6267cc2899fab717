package com.cymelia.fondamentali.tabelle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

/**
 * Modello della tabella che serve per la preview del foglio importato.
 * Contiene anche l'indicazione dei nomi assegnati alle colonne.
 */
public class AnteprimaTableModel
    extends AbstractTableModel{
	
	private int numeroRighe;
	private int numeroMassimoColonne;
	/**
	 * Rows may be shorter than numeroMassimoColonne. Missing cells read as an empty string.
	 */
	private String[][] dati;
	/**
	 * Null until setData is called. Before that, the name methods do nothing and getColumnName
	 * returns an empty string.
	 */
	private HashMap<Integer, TreeSet<String>> nomiColonne = null;
	
	
//###########	COSTRUTTORI ############################################	
	
	public AnteprimaTableModel(){
		super();
		this.numeroRighe = 0;
		this.numeroMassimoColonne = 0;
		this.dati = null;
	}
	
//############ METODI PUBBLICI ########################################	
    /**
     * Carica la struttura dati
     * 
     * @param numeroRighe  : il numero di righe importate
     * @param numeroMassimoColonne : il numero di colonne presenti
     *            nell'importazione iniziale
     * @param dati
     */
	public void setData(
			int numeroRighe,
			int numeroMassimoColonne,
			String[][] dati){
		
		this.numeroRighe = numeroRighe;
		this.numeroMassimoColonne = numeroMassimoColonne;
		this.dati = dati;
		
		//nella prima inizializzazione non vengono riportati i nomi assegnati 
		//alle colonne
		fireTableStructureChanged();
		
		//inizializzazione della gestione dei nomi
		//le colonne sono numerate da 0 alla dimensione-1: inizialmente
		//nessuna colonna ha nomi assegnati
		nomiColonne = new HashMap<>();
		// Keys run from 0 to numeroMassimoColonne-1 with no gaps, which clearNomiColonne relies
		// on. The sets are case-insensitive: "Treno" and "treno" are one name, and names sort
		// ignoring case.
		for (int i = 0; i< numeroMassimoColonne; i++)
			nomiColonne.put(i, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
		
	}
	
	
    /**
     * @return il numero di righe della tabella
     */
    @Override
	public int getRowCount(){
		return numeroRighe;
	}
	
    /**
     * @return il numero di colonne della tabella. Non e' detto che siano tutte
     *         colonne necessarie.
     */
    @Override
	public int getColumnCount(){
		return numeroMassimoColonne;
	}
	
    /**
     * Restituisce l'oggetto che agisce nella cella: contiene una stringa.
     */
    @Override
	public Object getValueAt(int row, int col){
		// With no data, or a row beyond the array, the cell reads as empty rather than throwing.
		if (dati==null || row>=dati.length) return "";
		String[] riga = dati[row];
		if (col>=riga.length) return "";
		return riga[col];
	}

	//########## GESTIONE DEI NOMI SUGLI HEADER ############################
	
    /**
     * Svuota i nomi delle colonne della tabella. Utile quando si applica un
     * nuovo mapping e vogliamo svuotare i dati.
     */
    public void clearNomiColonne() {
	    
        if (nomiColonne == null) return;
        for (int i = 0; i < nomiColonne.size(); i++)
            nomiColonne.get(i).clear();
	}
    
    /**
     * Aggiunge un nuovo nome alla colonna col.
     * 
     * @param col
     * @param name
     */
    public void addNomeColonna(int col, String name) {
        
        // Out-of-range columns are ignored. A name already present (ignoring case) is not added
        // again, but the structure event still fires.
        if ((nomiColonne == null) || (nomiColonne.size() <= col)) return;
        nomiColonne.get(col).add(name);
        fireTableStructureChanged();
    }
   
    public void removeNomeColonna(int col, String name) {
        if ((nomiColonne == null) || (nomiColonne.size() <= col)) return;
        nomiColonne.get(col).remove(name);
        fireTableStructureChanged();
    }
	
    /**
     * serve a formire un header piu' lungo della colonna in modo che sia piu'
     * facile vedere il contenuto di una cella senza modificare la larghezza.
     * 
     */
    @Override
    public String getColumnName(int col) {
        if ((nomiColonne == null) || (nomiColonne.size() <= col)) return "";
        TreeSet<String> nomi = nomiColonne.get(col);
        StringBuilder sb = new StringBuilder();

        if (nomi.isEmpty()) {
            // Column numbers are shown 1-based. Column 0 without names gives "(1)"; column 2 with
            // "b" and "A" gives "A, b (3)".
            return "(" + Integer.toString(col + 1) + ")";
        } else {
            Iterator<String> it = nomi.iterator();
            while (it.hasNext()) {
                String s = it.next();
                sb.append(s);
                if (it.hasNext()) sb.append(", ");
                else sb.append(" (").append(col + 1).append(")");
            }
        }
        return sb.toString();
    }
	

}
