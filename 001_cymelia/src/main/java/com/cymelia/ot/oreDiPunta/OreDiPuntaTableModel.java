/*
 * Shows and edits rush-hour intervals as table rows, one per (train category, arc id, interval)
 * taken from a nested map. It also tracks which category/arc pairs have been touched since the
 * last save. The constructor flattens and sorts the rows, and one blank row always follows them
 * for entering a new one. Every edit and deletion records its category/arc pair in oreModificate.
 * getOreDiPuntaModificate rebuilds a nested map only for those pairs, and dataSaved clears the
 * record. setTipoCodice must be called before arc cells are shown or edited, because those paths
 * dereference tipoCodice.
 */
package com.cymelia.ot.oreDiPunta;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.TableModelCelleVerificate;
import com.cymelia.motoreOrario.datiComuni.datamodel.ICategorieTreni;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IntervalloTemporale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

class OreDiPuntaTableModel extends AbstractTableModel implements TableModelCelleVerificate {
    private ResourceBundle testi;
    /**
     * Row data, kept sorted by the constructor; rows added later by setValueAt or
     * addListEnteOraPunta are appended unsorted.
     */
    private List<EnteOraPunta> righe;
    private OraParser oraParser;
    private IDatiTipoCodice tipoCodice;
    private List<IDatiCategoriaTreno> listCategoriaTreno;
    private Map<Integer,DatiArco> mapArchi;
    private OreDiPunta parent;
    /**
     * Category to arc ids whose intervals changed since the last dataSaved; the set of pairs that
     * must be rewritten on save.
     */
    private Map<IDatiCategoriaTreno,Set<Integer>> oreModificate;
    /** Set to true when not editable */
    private boolean isEditingLocked = false;
    
    public OreDiPuntaTableModel(ResourceBundle testi,
            Map<IDatiCategoriaTreno,Map<Integer,Set<IntervalloTemporale>>> oreDiPunta,
            ICategorieTreni categorie,Map<Integer,DatiArco> mapArchi, OreDiPunta parent) {
        this.testi=testi;
        this.parent=parent;
        oraParser=new StandardOraParser();
        righe=new ArrayList<>();
        
        // Each interval becomes its own row, so a category with 2 arcs of 3 intervals each yields
        // 6 rows.
        for(Map.Entry<IDatiCategoriaTreno,Map<Integer,Set<IntervalloTemporale>>> entry : oreDiPunta.entrySet()) {
            IDatiCategoriaTreno categoriaTreno=entry.getKey();
            Map<Integer,Set<IntervalloTemporale>> mappaArchi=entry.getValue();
            for(Map.Entry<Integer,Set<IntervalloTemporale>> arcoEntry : mappaArchi.entrySet()) {
                int idArco=arcoEntry.getKey();
                Set<IntervalloTemporale> intervalli=arcoEntry.getValue();
                for(IntervalloTemporale intervallo : intervalli) {
                    EnteOraPunta eop=new EnteOraPunta(categoriaTreno,idArco,intervallo);
                    righe.add(eop);
                }
            }
        }
        
        listCategoriaTreno=categorie.getCategorieOrdinate();
        this.mapArchi=mapArchi;
        oreModificate=new HashMap<>();
        // Requires EnteOraPunta to be Comparable, or sort throws at runtime.
        Collections.sort(righe);
    }
    
    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice=tipoCodice;
        fireTableDataChanged();
    }
    
    @Override
    public int getRowCount() {
        // The extra row is the blank entry row; getValueAt shows it empty and setValueAt turns it
        // into a real row.
        return righe.size()+1;
    }
    
    @Override
    public int getColumnCount() {
        return 4;
    }
    
    @Override
    public Object getValueAt(int row, int col) {
        if(row>=righe.size()) {
            return "";
        }else {
            EnteOraPunta eop=righe.get(row);
            if(col==0) {
                IDatiCategoriaTreno dct=eop.categoriaTreno;
                if(dct==null) {
                    return "";
                }
                String s1=dct.getDescrizione(tipoCodice);
                // Falls back to "<id>" when the category has no description for the current code
                // type.
                return s1==null?"<"+dct.getID()+">":s1;
            }else if(col==1) {
                DatiArco da=mapArchi.get(eop.idArco);
                if(da==null) {
                    return "";
                }
                // Arc descriptions are keyed by the code type's ID, so a null tipoCodice fails
                // here.
                String s2=da.mappaDescrizioni.get(tipoCodice.getID());
                return s2==null?"<"+eop.idArco+">":s2;
            }else if(col==2) {
                return oraParser.format(eop.it.inizio);
            }else if (col==3) {
                return oraParser.format(eop.it.fine);
            }else {
                return "error";
            }
        }
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
    	// Applies to every cell, the blank row included, until setNotEditable is called; there is
    	// no way to unlock.
    	return !isEditingLocked;
    }
    
    @Override
    public void setValueAt(Object o, int row, int col) {
        boolean aggiunta=false;
        if(row>=righe.size()) { // nuova riga aggiunta in fondo
            // Editing the blank row appends a new row, so row now indexes it.
            righe.add(new EnteOraPunta());
            aggiunta=true;
        }
        EnteOraPunta eop=righe.get(row);
        // Called before and after the edit so both the old and the new pair are marked; changing
        // arc 5 to 7 under category C marks C/5 and C/7.
        segnaModificato(eop);
        String s=o.toString();
        if(col==0) {
            // Matches typed text against descriptions; no match leaves the value unchanged, and
            // with duplicate descriptions the last match wins.
            for(IDatiCategoriaTreno dct : listCategoriaTreno) {
                String s2=dct.getDescrizione(tipoCodice);
                if(s2!=null&&s2.equals(s)) {
                    eop.categoriaTreno=dct;
                }
            }
        }
        if(col==1) {
            for(DatiArco da : mapArchi.values()) {
                String s2=da.mappaDescrizioni.get(tipoCodice.getID());
                if(s2!=null&&s2.equals(s)) {
                    eop.idArco=da.idArco;
                }
            }
        }
        if(col==2) {
            // Clearing a time cell deletes the whole row.
            if(s.isEmpty()) {
                righe.remove(row);
                aggiunta=true;
            }else {
                eop.it.inizio=oraParser.parsaOra(s);
            }
        }
        if(col==3) {
            if(s.isEmpty()) {
                righe.remove(row);
            }else {
                eop.it.fine=oraParser.parsaOra(s);
            }
        }
        //default: non modifica negli altri casi
        segnaModificato(eop);
        
        parent.aggiornaBottoneSalva();
        fireTableDataChanged();
    }

    private void segnaModificato(EnteOraPunta eop) {
        // Rows lacking a category or arc are not tracked until both are set.
        if(eop.idArco!=null&&eop.categoriaTreno!=null)
            oreModificate.computeIfAbsent(eop.categoriaTreno,k->new HashSet<>()).add(eop.idArco);
    }
    
    @Override
    public String getColumnName(int col) {
        switch(col) {
            case 0: return testi.getString("OreDiPunta.classifica");
            case 1: return testi.getString("OreDiPunta.arco");
            case 2: return testi.getString("OreDiPunta.oraDa");
            case 3: return testi.getString("OreDiPunta.oraA");
            default: return "error";
        }
    }
    
    public Map<IDatiCategoriaTreno,Map<Integer,Set<IntervalloTemporale>>> getOreDiPuntaModificate() {
        Map<IDatiCategoriaTreno,Map<Integer,Set<IntervalloTemporale>>> oreDiPunta=new HashMap<>();
        for(EnteOraPunta eop : righe) {
            // A marked category gets an entry even when this row's arc is unmarked, so it may map
            // to an empty map; marked pairs with no rows left appear only in
            // getOreDiPuntaEliminate.
            if(oreModificate.containsKey(eop.categoriaTreno)) {
                Set<Integer> archi=oreModificate.get(eop.categoriaTreno);
                Map<Integer,Set<IntervalloTemporale>> mappaIntervalli=oreDiPunta.get(eop.categoriaTreno);
                if(mappaIntervalli==null) {
                    mappaIntervalli=new HashMap<>();
                    oreDiPunta.put(eop.categoriaTreno,mappaIntervalli);
                }
                if(archi!=null&&archi.contains(eop.idArco)) {
                    Set<IntervalloTemporale> intervalli=mappaIntervalli.get(eop.idArco);
                    if(intervalli==null) {
                        intervalli=new HashSet<>();
                        mappaIntervalli.put(eop.idArco,intervalli);
                    }
                    intervalli.add(eop.it);
                }
            }
        }
        return oreDiPunta;
    }
    
    public Map<IDatiCategoriaTreno,Set<Integer>> getOreDiPuntaEliminate() {
        // Returns the live map, so dataSaved also empties any reference the caller keeps.
        return this.oreModificate;
    }
    
    public void deleteRow(int row) {
        if(righe.size()>row) {
            EnteOraPunta eop=righe.get(row);
            // Unlike segnaModificato, marks the pair even when category or arc is null, and it
            // fires no table event.
            if(!oreModificate.containsKey(eop.categoriaTreno)) {
                oreModificate.put(eop.categoriaTreno,new HashSet<Integer>());
            }
            oreModificate.get(eop.categoriaTreno).add(eop.idArco);
            righe.remove(row);
        }
    }
    
    /**
     * Add list of records
     * @param eopList
     */
    void addListEnteOraPunta(List<EnteOraPunta> eopList) {
    	// Appended rows are not re-sorted; every added pair is marked.
    	righe.addAll(eopList);
        for(EnteOraPunta eop : eopList) {
            if(!oreModificate.containsKey(eop.categoriaTreno)) {
                oreModificate.put(eop.categoriaTreno,new HashSet<Integer>());
            }
            oreModificate.get(eop.categoriaTreno).add(eop.idArco);
        }
    	this.fireTableDataChanged();
    }
    
    /**
     * Get the list of records
     * @return the list of records
     */
    List<EnteOraPunta> getListEnteOraPunta() {
    	// Returns the live list, not a copy.
    	return righe;
    }
    
    /**
     * Check whether the data are unsaved
     * @return true if the data are unsaved
     */
	boolean hasUnsavedEdits() {
		// True once any pair is marked, including by deleteRow or addListEnteOraPunta.
		return !oreModificate.isEmpty();
	}
    
    @Override
    public boolean isCellaValida(int row, int col) {
        if(row<righe.size()) {
            EnteOraPunta eop=righe.get(row);
            switch(col) {
                case 0: return eop.categoriaTreno!=null;
                case 1: return eop.idArco!=null;
                // Both time columns require a strictly earlier start, so 08:00–08:00 is invalid in
                // each.
                default: return eop.it!=null&&eop.it.inizio<eop.it.fine;
            }
        }else {
            return true;
        }
    }
    
    @Override
    public boolean isValoreObbligatorioMancante(int row, int col) {
        if(row<righe.size()) {
            EnteOraPunta eop=righe.get(row);
            switch(col) {
                case 0: return eop.categoriaTreno==null;
                case 1: return eop.idArco==null;
                default: return eop.it==null;
            }
        }else {
            return false;
        }
    }
    
    @Override
    public boolean isCellaWarning(int row, int col) {
        return false;
    }

    /**
     * Check whether there are values that are invalid
     * @return true if the data has invalid values
     */
    boolean hasInvalidValues() {
		// Scans real rows only; the blank entry row never counts as invalid.
		for (int r = 0; r < righe.size(); r++) {
    		for (int c = 0; c < this.getColumnCount(); c++) {
    			if (this.isValoreObbligatorioMancante(r, c) ||
						!this.isCellaValida(r,c)) {
					return true;
				}
			}
		}
    	return false;
	}

	/**
	 * Actions when data saved
	 */
	void dataSaved() {
		oreModificate.clear();
	}

	/**
	 * Set to not editable
	 */
	void setNotEditable() {
		this.isEditingLocked = true;
	}
}
