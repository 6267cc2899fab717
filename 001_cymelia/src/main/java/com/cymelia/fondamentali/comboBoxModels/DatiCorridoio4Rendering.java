/*
 * Wraps either an IDatiCorridoio or a placeholder label so that both can share one combo box, with
 * toString giving the text shown.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.strutture.IDatiCorridoio;

public class DatiCorridoio4Rendering
{
    private String noSelectionString;
    private IDatiCorridoio datiCorridoio;
    
    public DatiCorridoio4Rendering(IDatiCorridoio datiCorridoio)
    {
        this.datiCorridoio = datiCorridoio;
    }

    public DatiCorridoio4Rendering(String noSelectionString)
    {
        this.noSelectionString = noSelectionString;
    }

    public IDatiCorridoio getDatiCorridoio()
    {
        return datiCorridoio;
    }

    /**
     * True only for a wrapper built from a non-null string; wrappers around an IDatiCorridoio
     * always report false.
     */
    public boolean isNoSelection()
    {
        return noSelectionString != null;
    }

    @Override
    public String toString()
    {
        if (noSelectionString != null)
            return noSelectionString; 
        
        // A wrapper around a null IDatiCorridoio shows an empty label; otherwise the label is
        // getNomeCorridoio.
        if (datiCorridoio == null)
            return "";
        
        return datiCorridoio.getNomeCorridoio();
    }
}
