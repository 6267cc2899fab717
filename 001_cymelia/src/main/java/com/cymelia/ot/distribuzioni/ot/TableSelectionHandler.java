package com.cymelia.ot.distribuzioni.ot;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 
 * Classe componente di gestione degli eventi di selezione nella Tabella dei TM
 *
 */
class TableSelectionHandler implements ListSelectionListener {
	   
    /**
     * Owning frame whose histogram and TM assignment are refreshed on each selection change.
     */
    private Distribuzioni d;
    
    /**
     * Costruttore
     * @param d	Riferimento al frame parent
     */
    TableSelectionHandler(Distribuzioni d) {
        this.d = d;
    }
    
    /**
     * Gestisce l'evento di selezione di una riga della tabella
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Runs on every selection event, including intermediate ones while getValueIsAdjusting is
        // true, so both refreshes may repeat during a drag.
        d.updateManagerHistogram();
        d.refreshAssignTMs();
    }
    
}
