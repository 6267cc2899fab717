/*
 * Wraps either a DatiGruppoCollezioni or a custom-selection label so that both can share one combo
 * box, with toString giving the text shown.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.strutture.DatiGruppoCollezioni;

public class DatiGruppoCollezioni4Rendering
{
    private String customSelectionString;
    private DatiGruppoCollezioni datiGruppoCollezioni;
    
    public DatiGruppoCollezioni4Rendering(DatiGruppoCollezioni datiGruppoCollezioni)
    {
        this.datiGruppoCollezioni = datiGruppoCollezioni;
    }

    public DatiGruppoCollezioni4Rendering(String customSelectionString)
    {
        this.customSelectionString = customSelectionString;
    }

    public DatiGruppoCollezioni getDatiGruppoCollezioni()
    {
        return datiGruppoCollezioni;
    }

    /**
     * True only for a wrapper built from a non-null string; the comparator uses this flag to put
     * such an entry ahead of every group.
     */
    public boolean isCustomSelection()
    {
        return customSelectionString != null;
    }

    @Override
    public String toString()
    {
        if (customSelectionString != null)
            return customSelectionString; 
        
        // A wrapper around a null DatiGruppoCollezioni shows an empty label; otherwise the label
        // is getDescrizione.
        if (datiGruppoCollezioni == null)
            return "";
        
        return datiGruppoCollezioni.getDescrizione();
    }
}
