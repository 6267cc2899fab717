/*
 * Runs the frame's carica method on a SwingWorker background thread instead of the Swing event
 * thread, and yields no result value.
 */
package com.cymelia.importazioni.queenslandrail.vizirail;

import javax.swing.SwingWorker;

public class ViziRailImportThread extends SwingWorker{
    
    private ViziRailImportFrame importFrame;

    public ViziRailImportThread(ViziRailImportFrame importFrame) {
        this.importFrame = importFrame;
    }
    
    @Override
    protected Object doInBackground() throws Exception {
        importFrame.carica();
        return null;
    }

}
