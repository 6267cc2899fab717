/*
 * Runs one of the two import routines of the given ImportTrainset on its own thread:
 * startImportTreniSingoli when the constructor flag is true, otherwise startImportFamiglie.
 */
package com.cymelia.importazioni.importTrainset;

public class ImportTrainsetThread extends Thread {
	private ImportTrainset parent;
	private boolean modalitaTreniSingoli;
	
	public ImportTrainsetThread(ImportTrainset parent,  boolean modalitaTreniSingoli) {
		this.parent = parent;
		this.modalitaTreniSingoli = modalitaTreniSingoli;
	}
	
	public void run() {
		if (modalitaTreniSingoli)
			parent.startImportTreniSingoli();
		else
			parent.startImportFamiglie();
	}
}
