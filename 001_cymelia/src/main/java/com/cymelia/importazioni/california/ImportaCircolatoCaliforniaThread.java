/*
 * Runs the frame's import on a background thread, then calls the frame's done() on the event
 * dispatch thread.
 */
package com.cymelia.importazioni.california;

class ImportaCircolatoCaliforniaThread extends javax.swing.SwingWorker {

	
	private ImportaCircolatoCalifornia parent;
	
	public ImportaCircolatoCaliforniaThread(ImportaCircolatoCalifornia parent) {
		this.parent = parent;
	}
	
	@Override
	protected Object doInBackground() throws Exception {
        parent.startImport();
        return null;
	}

	@Override
	protected void done() {
		parent.done();
	}

}
