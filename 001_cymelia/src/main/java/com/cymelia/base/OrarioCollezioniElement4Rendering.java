/*
 * Represents one entry of the collection-filter combo: one of two fixed choices, a single
 * collection or a group of collections. For each entry it supplies the display text, the set of
 * collection ids that entry selects, and the entry's place in the sorted list.
 */
package com.cymelia.base;

import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class OrarioCollezioniElement4Rendering implements Comparable<OrarioCollezioniElement4Rendering> {
    private boolean noFilter;
    private boolean activeCollections;
    private DatiCollezione dc;
    private DatiGruppoCollezioni dgc;
    
    OrarioCollezioniElement4Rendering(boolean noFilter, boolean activeConnections, DatiCollezione dc, DatiGruppoCollezioni dgc) {
        if(noFilter==false&&activeConnections==false&&dc!=null&&dgc!=null)
            throw new IllegalArgumentException("All inputs are null or false");
        
        this.noFilter = noFilter;
        this.activeCollections = activeConnections;
        this.dc = dc;
        this.dgc = dgc;
    }
    
    /**
     * Group text gets parentheses, so a group and a collection with the same description show
     * differently; this matters because the combo model restores selections by this text.
     */
    public String toString() {
        if(dc!=null) return dc.descrizione;
        if(dgc!=null) return "("+dgc.getDescrizione()+")";
        if(noFilter) return "<no filter>";
        if(activeCollections) return "<active collections>";
        throw new IllegalStateException("Invalid state");
    }
    
    /**
     * Returns a new HashSet for a group and an immutable set for a collection or the no-filter
     * entry; it returns null for the active-collections entry.
     */
    Set<Integer> getCollections() {
        if(dc!=null) return Collections.singleton(dc.idCollezione);
        if(dgc!=null) return new HashSet<>(dgc.getCollezioniIncluse());
        if(noFilter) return Collections.EMPTY_SET;
        return null;
    }
    
    /**
     * Sort order is the no-filter entry, then active collections, then groups, then collections;
     * groups and collections are each sorted alphabetically, ignoring case. For example, a group
     * Est sorts before a collection Alpha.
     */
    public int compareTo(OrarioCollezioniElement4Rendering o) {
        if(this.noFilter) return -1;
        if(o.noFilter) return 1;
        if(this.activeCollections) return -1;
        if(o.activeCollections) return 1;
        if(this.dgc!=null && o.dgc==null) return -1;
        if(this.dgc==null && o.dgc!=null) return 1;
        if(this.dc!=null && o.dc!=null) return dc.descrizione.compareToIgnoreCase(o.dc.descrizione);
        if(this.dgc!=null && o.dgc!=null) return dgc.getDescrizione().compareToIgnoreCase(o.dgc.getDescrizione());
        throw new RuntimeException("Caso non previsto?");
    }
}
