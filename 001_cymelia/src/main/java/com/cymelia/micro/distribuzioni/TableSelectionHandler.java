/*
 * Listens for selection changes in a table and, on each event, refreshes the histogram and the
 * assignment table models of the given Distribuzioni.
 */
package com.cymelia.micro.distribuzioni;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Gestione di una selection nella tabella
 */
class TableSelectionHandler implements ListSelectionListener {

    private Distribuzioni d;

    TableSelectionHandler(Distribuzioni d) {
        this.d = d;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        d.updateManagerHistogram();
        d.refreshAssignTMs();
    }
}
