package com.cymelia.fondamentali;

/**
 * Implemented by components that may hold unsaved edits; saveDataAndClose returns false when
 * saving fails.
 */
public interface ComponentWithDataToSave {
	/**
	 * Salva i dati e se è andato tutto bene restituisce vero
	 */
	public boolean saveDataAndClose();
	
	public boolean hasUnsavedData();
	
	public String getTitle();
}
