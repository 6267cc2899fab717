package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.IStationLoadFactor;

/**
 * Station load factor attached to a location.
 */
public interface IDatiStationLoadFactor extends Comparable<IDatiStationLoadFactor> {
	
    /**
     * Accede all'ID della tabella.
     */
    public int getID();
    
    /**
     * Recupera la descrizione del station load factor.
     */
    public String getDescrizione();
    
    /**
     * Setta la descrizione di un station load factor.
     */
	public boolean setDescrizione(IStationLoadFactor stationLoadFactor, String descrizione) throws IllegalArgumentException;
}
