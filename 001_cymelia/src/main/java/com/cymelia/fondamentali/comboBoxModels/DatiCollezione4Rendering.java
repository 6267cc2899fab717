/*
 * Wraps either a DatiCollezione or a placeholder label so that both can share one combo box, with
 * toString giving the text shown.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.strutture.DatiCollezione;

public class DatiCollezione4Rendering
{
    private String noSelectionString;
    private DatiCollezione datiCollezione;
    
    public DatiCollezione4Rendering(DatiCollezione datiCollezione)
    {
        this.datiCollezione = datiCollezione;
    }

    public DatiCollezione4Rendering(String noSelectionString)
    {
        this.noSelectionString = noSelectionString;
    }

    public DatiCollezione getDatiCollezione()
    {
        return datiCollezione;
    }

    /**
     * True only for a wrapper built from a non-null string; collection wrappers always report
     * false.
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
        
        // A wrapper around a null DatiCollezione shows an empty label.
        if (datiCollezione == null)
            return "";
        
        return datiCollezione.descrizione;
    }
}
