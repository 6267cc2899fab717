/*
 * Wraps either an AreaSimulazione or a placeholder label so that both kinds can sit in one combo
 * box, with toString giving the text shown.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.ot.AreaSimulazione;

public class AreaSimulazione4Rendering
{
    private String noSelectionString;
    private AreaSimulazione areaSimulazione;
    
    public AreaSimulazione4Rendering(String noSelectionString)
    {
        this.noSelectionString = noSelectionString;
    }

    public AreaSimulazione4Rendering(AreaSimulazione areaSimulazione)
    {
        this.areaSimulazione = areaSimulazione;
    }

    /**
     * True only for the placeholder built from a non-null string; a wrapper around an
     * AreaSimulazione, even a null one, reports false.
     */
    public boolean isNoSelection()
    {
        return noSelectionString != null;
    }

    public AreaSimulazione getAreaSimulazione()
    {
        return areaSimulazione;
    }

    @Override
    public String toString()
    {
        if (noSelectionString != null)
            return noSelectionString; 
        
        // A wrapper around a null AreaSimulazione shows an empty label instead of throwing.
        if (areaSimulazione == null)
            return "";
        
        return areaSimulazione.descrizione;
    }
}
