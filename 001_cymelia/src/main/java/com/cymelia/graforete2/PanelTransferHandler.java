/*
 * Accepts text drops of location names onto the layer's drawing panel and places that location at
 * the drop point. Transfers that are not drops, drop points outside the panel and failed reads are
 * rejected, and each of these clears li.localitaDroppata. A successful drop stores the name there,
 * and the list's transfer handler compares against it to remove the dragged entry.
 */
package com.cymelia.graforete2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.TransferHandler;

public class PanelTransferHandler extends TransferHandler {
    private int[] indices = null;
    private int addIndex = -1;
    private int addCount = 0;

    private LayerInfrastruttura li;

    public PanelTransferHandler(LayerInfrastruttura li) {
        this.li = li;
    }
    /* Funzionalità dell'oggetto importatore. */
    @Override
    public boolean canImport(TransferHandler.TransferSupport info) {
        // Any transfer offering plain text passes here; the position check happens in importData.
        if (!info.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }
        return true;
    }

    /* Gestisce la sorgente. */
    @Override
    public boolean importData(TransferHandler.TransferSupport info) {
        if (!info.isDrop()) { // solo drop
            li.localitaDroppata = null;
            return false;
        }

        Transferable t = info.getTransferable();
        String str = null;
        
        Point p = null;
        try {
            str = (String) t.getTransferData(DataFlavor.stringFlavor);
            
            TransferHandler.DropLocation dl = info.getDropLocation();
            p = dl.getDropPoint();

            // Bounds in panel pixels from 0,0; a point with x equal to the width falls outside.
            Rectangle r = new Rectangle(0, 0, li.pannelloGrafico.getWidth(), li.pannelloGrafico.getHeight());
            
            if (!r.contains(p)) {
                li.localitaDroppata = null;
                return false;
            }
        } catch (Exception e) { // fallisce quando importa il dato
            li.localitaDroppata = null;
            return false;
        }

        // The arcs and back buffer are invalidated after the placement and before the repaint that
        // shows it.
        li.posizionaLocalitaSenzaCoordinate(str, p);
        
        li.invalidaArchi();
        li.invalidaBackBuffer();
        li.pannelloGrafico.repaint();
        
        // Set last and only on success, so the source list removes its entry only after a
        // completed drop.
        li.localitaDroppata = str;
        
        return true;
    }
}
