/*
 * Wraps a DatiLocalita, or a placeholder label, for display in a combo box. The label depends on a
 * replaceable IDatiTipoCodice, so the same locations can be relabelled through setTipoCodice
 * without building new wrappers. Equality and hashing ignore the code type, which lets a
 * relabelled wrapper still match its earlier self.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.google.common.base.Preconditions;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Objects;

public class DatiLocalita4Rendering
{
    /**
     * Null for location wrappers, set for the placeholder; isNoSelection tests this field.
     */
    private final String noSelectionString;
    private final DatiLocalita dl;
    /**
     * Not final, because setTipoCodice can swap it after construction to change the label.
     */
    private IDatiTipoCodice dtc; 
    
    public DatiLocalita4Rendering(DatiLocalita dl, IDatiTipoCodice dtc)
    {
        // Guava's checkNotNull throws NullPointerException, so every location wrapper holds a
        // non-null dl.
        Preconditions.checkNotNull(dl);
        
        this.noSelectionString = null;
        this.dl = dl;
        this.dtc = dtc;
    }

    public DatiLocalita4Rendering(String noSelectionString)
    {
        this.noSelectionString = noSelectionString;
        this.dl = null;
        this.dtc = null;
    }

    /**
     * Imposta il tipo di codice usato per la descrizione della localita'.
     * @param dtc il tipo di codice
     */
    public void setTipoCodice(IDatiTipoCodice dtc)
    {
        // Changes only toString output; equals and hashCode stay the same.
        this.dtc = dtc;
    }

    public DatiLocalita getDatiLocalita()
    {
        return dl;
    }

    public boolean isNoSelection()
    {
        return noSelectionString != null;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        
        if (obj == null)
        {
            return false;
        }
        
        if (getClass() != obj.getClass())
        {
            return false;
        }
        
        final DatiLocalita4Rendering other = (DatiLocalita4Rendering) obj;
        
        // Compares only noSelectionString and dl, so the same DatiLocalita shown under two
        // different code types counts as one entry.
        if (!Objects.equals(this.noSelectionString, other.noSelectionString))
        {
            return false;
        }
        
        if (!Objects.equals(this.dl, other.dl))
        {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals. For example, a location wrapper with dl hash h gives
        // 47 * (47 * 7 + 0) + h = 15463 + h.
        int hash = 7;
        
        hash = 47 * hash + Objects.hashCode(this.noSelectionString);
        hash = 47 * hash + Objects.hashCode(this.dl);
        
        return hash;
    }

    @Override
    public String toString()
    {
        if (noSelectionString != null)
            return noSelectionString; 
        
        // With no code type set yet, a location shows an empty label.
        if (dtc == null)
            return "";
        
        return dl.getDescrizione(dtc);
    }

    
}
