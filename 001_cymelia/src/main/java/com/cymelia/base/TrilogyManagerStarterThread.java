/*
 * Runs TrilogyManager away from the event thread and keeps any TrilogyException instead of
 * throwing it. done() then hands the result to TrenoBase.trilogyDone and refreshes the timestamps.
 */
package com.cymelia.base;

import com.cymelia.micro.TrilogyException;
import com.cymelia.micro.TrilogyManager;

import javax.swing.SwingWorker;

/**
 * thread che si occupa del lancio del trilogy manager
 */
class TrilogyManagerStarterThread extends SwingWorker {
	private TrenoBase tb;
	private TrilogyException exception;

	public TrilogyManagerStarterThread(TrenoBase tb) {
		this.tb = tb;
	}

	public TrilogyException getException() {
		return exception;
	}

	@Override
	protected Object doInBackground() throws TrilogyException {
		try {
			TrilogyManager.run(tb);
		} catch (TrilogyException tex) {
			// Storing the exception lets done() report it, so this method never actually throws.
			exception = tex;
		}
		return null;
	}

	@Override
	protected void done() {
		tb.trilogyDone(exception);
		// This runs after trilogyDone, and a failure to update the timestamps is ignored.
		try {
			// aggiorno i timestamp
			TrilogyManager.updateTimestamps();

		} catch (TrilogyException tex) {
			// errore ignorato
		}
	}
}
