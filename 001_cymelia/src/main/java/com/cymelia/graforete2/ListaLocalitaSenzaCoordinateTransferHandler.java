/*
 * Lets a location name be dragged out of a JList as plain text and then moves it. The selected
 * name is exported as a string. When the drag ends, the entry is removed from the list model only
 * if the layer's localitaDroppata equals it, and PanelTransferHandler sets that field after a
 * successful drop on the panel.
 */
package com.cymelia.graforete2;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

public class ListaLocalitaSenzaCoordinateTransferHandler extends TransferHandler {
    /**
     * Model position of the dragged entry, kept between exportString and exportDone; it is reset
     * to null after each drag ends.
     */
    private Integer index = null;
    private int addIndex = -1;
    private LayerInfrastruttura li;

    ListaLocalitaSenzaCoordinateTransferHandler(LayerInfrastruttura li) {
        this.li = li;
    }
    /* Esportazione della sorgente. */
    @Override
    protected Transferable createTransferable(JComponent c) {
        return new StringSelection(exportString(c));
    }
    
    @Override
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    @Override
    protected void exportDone(JComponent c, Transferable data, int action) {
        if (index != null) {
            JList source = (JList) c;
            // The list must use a DefaultListModel, or this cast fails.
            DefaultListModel model = (DefaultListModel) source.getModel();
            String val = (String)model.get(index);
            if (li.localitaDroppata != null && li.localitaDroppata.equals(val)) {
                model.remove(index);
            }
        }

        index = null;
    }

    protected String exportString(JComponent c) {
        JList list = (JList) c;
        int[] indexes = list.getSelectedIndices();
        if (indexes.length == 0) {
            return null;
        }
        // Only the first selected index is kept, matching the single value exported below.
        index = indexes[0];

        List<String> values = list.getSelectedValuesList();

        if (!values.isEmpty()) { // sorgente monoselezionabile
            return values.get(0);
        } else {
            return null;
        }
    }
}
