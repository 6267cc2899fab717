/*
 * Supplies a combo box with collection filters: a no-filter entry, an active-collections entry,
 * then groups and single collections, kept in the order defined by the elements' compareTo.
 * setDati rebuilds the list and keeps the current choice when an element with the same text still
 * exists; getSelectedCollections turns the choice into collection ids. The list can only be
 * replaced as a whole, because the add, insert and remove methods all throw.
 */
package com.cymelia.base;

import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

public class OrarioCollezioniComboBoxModel extends AbstractListModel implements MutableComboBoxModel {
    private final List<OrarioCollezioniElement4Rendering> dati;
    private OrarioCollezioniElement4Rendering selectedElement;
    
    /**
     * Starts with only the two fixed entries and the no-filter entry selected, so a selection
     * exists before setDati is first called.
     */
    public OrarioCollezioniComboBoxModel() {
        dati = new ArrayList<>();
        dati.add(new OrarioCollezioniElement4Rendering(true,false,null,null));
        dati.add(new OrarioCollezioniElement4Rendering(false,true,null,null));
        selectedElement = dati.get(0);
    }
    public void setDati(Iterable<DatiCollezione> collezioni, Iterable<DatiGruppoCollezioni> gruppiCollezioni) {
        // The old choice is remembered by its text, because the rebuilt elements are new objects
        // and the element class inherits identity equality.
        String selectedElementText = this.getSelectedItem().toString();
        selectedElement = null;
        dati.clear();
        
        dati.add(new OrarioCollezioniElement4Rendering(true,false,null,null));
        dati.add(new OrarioCollezioniElement4Rendering(false,true,null,null));
        // Of the fixed pair, only the active-collections entry is matched here; a no-filter choice
        // is restored by the fallback below, because sorting puts the no-filter entry at index 0.
        if(dati.get(1).toString().equals(selectedElementText)) {
            selectedElement = dati.get(1);
        }
        
        OrarioCollezioniElement4Rendering o;
        for(DatiCollezione dc:collezioni) {
            dati.add(o=new OrarioCollezioniElement4Rendering(false,false,dc,null));
            // If several new elements share the old text, the last one added becomes the
            // selection.
            if(o.toString().equals(selectedElementText)) {
                selectedElement = o;
            }
        }
        
        for(DatiGruppoCollezioni dgc:gruppiCollezioni) {
            dati.add(o=new OrarioCollezioniElement4Rendering(false,false,null,dgc));
            if(o.toString().equals(selectedElementText)) {
                selectedElement = o;
            }
        }
        
        Collections.sort(dati);
        if(selectedElement == null) {
            selectedElement = dati.get(0);
        }
        
        // The list always holds at least the two fixed entries, so the range 0 to size-1 is valid.
        super.fireContentsChanged(this,0,dati.size()-1);
    }
    public int getSize() {
        return dati.size();
    }
    public Object getElementAt(int index) {
        return dati.get(index);
    }
    
    public void addElement(Object item) {
        throw new UnsupportedOperationException("Not supported");
    }
    public void removeElement(Object obj) {
        throw new UnsupportedOperationException("Not supported.");
    }
    public void insertElementAt(Object item,int index) {
        throw new UnsupportedOperationException("Not supported");
    }
    public void removeElementAt(int index) {
        throw new UnsupportedOperationException("Not supported");
    }
    
    public void setSelectedItem(Object anItem) {
        if(anItem instanceof OrarioCollezioniElement4Rendering) {
            OrarioCollezioniElement4Rendering item = (OrarioCollezioniElement4Rendering)anItem;
            // An item that is not in the current list is ignored, and the old selection is kept.
            if(dati.contains(item)) {
                selectedElement = item;
            }
        }
    }
    public void setSelectedItem(String s) {
        for(OrarioCollezioniElement4Rendering o:dati) {
            if(o.toString().equals(s)) {
                selectedElement = o;
                super.fireContentsChanged(this,0,dati.size()-1);
                return;
            }
        }
        // If no entry matches, the first entry is chosen and no change event is fired.
        selectedElement = dati.get(0);
    }
    public Object getSelectedItem() {
        return selectedElement;
    }
    
    /**
     * Returns an empty set for no filter and null for active collections; otherwise it returns the
     * ids of the chosen collection or group.
     */
    public Set<Integer> getSelectedCollections() {
        return selectedElement.getCollections();
    }
}
