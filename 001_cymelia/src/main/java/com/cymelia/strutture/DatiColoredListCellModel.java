/*
 * Wraps a train passage and its label for a coloured list, with colour fields for selected and
 * unselected states. The non-null map resPerTreno, from train id to that train's cells, is shared
 * with the caller: getValore looks up this cell's train there and, when it holds two or more
 * cells, appends the passage number. Equality and hashing use only the sort group and the train
 * id.
 */
package com.cymelia.strutture;

import com.google.common.base.Preconditions;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Elementi nelle liste dove controllare il colore di font e background dei singoli
 * elementi.
 *
 */
public class DatiColoredListCellModel
{
    private final String valore;
    private final TrenoPassaggio trenoPassaggio;
    
    private final Map<IDTreno, Set<DatiColoredListCellModel>> resPerTreno;
    
    // gruppo di ordinamento
    public int gruppoOrdinamento = 0;
    
    public Color backgroundNotSelected;
    public Color foregroundNotSelected;
    public Color backgroundSelected;
    public Color foregroundSelected;
    public Color fontColor;
    
    public DatiColoredListCellModel(TrenoPassaggio trenoPassaggio, String valore, Map<IDTreno, Set<DatiColoredListCellModel>> resPerTreno)
    {
        Preconditions.checkNotNull(trenoPassaggio);
        Preconditions.checkNotNull(resPerTreno);
        
        this.trenoPassaggio = trenoPassaggio;
        this.valore = valore;
        this.resPerTreno = resPerTreno;
    }

    public TrenoPassaggio getTrenoPassaggio()
    {
        return trenoPassaggio;
    }

    public String getValore()
    {
        // E.g. label "123" whose train has two cells in the map and passage 2 reads "123 (pass
        // 2)"; an absent or single-entry set leaves the label unchanged.
        Set<DatiColoredListCellModel> s = resPerTreno.get(trenoPassaggio.getIDTreno());

        if(s != null && s.size() >= 2)
        {
            return valore + " (pass " + trenoPassaggio.getPassaggio() + ")";
        }
        else
        {
            return valore;
        }
    }

    @Override
    public String toString()
    {
        // Returns the bare label, without the passage suffix added by getValore.
        return valore;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // gruppoOrdinamento is public and mutable but feeds the hash, so it must not change while
        // the cell sits in a hash-based collection.
        hash = 97 * hash + Objects.hashCode(this.gruppoOrdinamento);
        hash = 97 * hash + Objects.hashCode(this.trenoPassaggio.getIDTreno());
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj) return true;
        
        if(obj == null) return false;
        
        if(getClass() != obj.getClass()) return false;
        
        final DatiColoredListCellModel other = (DatiColoredListCellModel) obj;
        
        if(!Objects.equals(this.gruppoOrdinamento, other.gruppoOrdinamento)) return false;
        
        if(!Objects.equals(this.trenoPassaggio.getIDTreno(), other.trenoPassaggio.getIDTreno())) return false;

        return true;
    }
}
