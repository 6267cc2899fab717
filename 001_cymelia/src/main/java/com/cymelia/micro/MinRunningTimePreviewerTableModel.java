package com.cymelia.micro;

/**
 * Lets a shared cell renderer ask any preview table model whether a given row's minimum running
 * time changed.
 */
public interface MinRunningTimePreviewerTableModel {
	/**
	 * Ritorna true se il MRT è cambiato a questa riga.
	 * @param rowIndex int, la riga della tabella
	 * @return boolean, true se il MRT è cambiato a questa riga
	 */
	public boolean isMRTChanged(int rowIndex);
}
