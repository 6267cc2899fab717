package com.cymelia.strutture;

/**
 * Single vehicle, with a copy operation and a link to the composition part it belongs to.
 */
public interface IDatiRotabile extends Comparable<IDatiRotabile> {
	public IDatiRotabile copia();
	
	/**
	 * ID del rotabile nella tabella
	 */
	public int getID();

    /**
     * Recupera la descrizione del rotabile.
     */
	public String getDescrizione();
    
    /**
     * Ritorna 'true' se il modello dati è stato modificato.
     */
    public boolean isModificato();

	public IDatiParteComposizione getParteComposizione();
}
