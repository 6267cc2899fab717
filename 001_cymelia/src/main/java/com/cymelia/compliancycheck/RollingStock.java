/*
 * Finds a rolling stock composition by its description among the timetable's common data. A failed
 * search is remembered, so later calls return null at once.
 */
package com.cymelia.compliancycheck;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;

public class RollingStock {
    
    String nomeRollingStock;
    
    IDatiComposizione rollingStock;
    
    /**
     * Set after one full unsuccessful scan and never reset, so from then on null is returned even
     * for a different io or tipoCodice.
     */
    private boolean rollingStockNonTrovabile;
    
    public RollingStock(String nomeRollingStock){
        
        rollingStockNonTrovabile = false;
        
        this.nomeRollingStock = nomeRollingStock;
        rollingStock = null;
    }
    
    public IDatiComposizione getRollingStock(InterfacciaOrario io, IDatiTipoCodice tipoCodice){
        
        if(rollingStockNonTrovabile)
            return null;
        
        // Scans the compositions in serial order, and the first whose description for tipoCodice
        // equals the name wins. A successful lookup is stored but not reused, so every call scans
        // again.
        List<IDatiComposizione> composizioni = io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale();
        for(IDatiComposizione dc : composizioni){
            if(dc.getDescrizione(tipoCodice).equals(nomeRollingStock)){
                rollingStock = dc;
                return rollingStock;
            }
        }
        
        rollingStockNonTrovabile = true;
        return null;
    }
}
