package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

/**
 * Railway line identified by a local ID and by a global UUID.
 */
public interface IDatiLinea extends INomeUnivocoTipiCodice, Comparable<IDatiLinea> {
	
	/**
	 * UUID è l'ID globale della tabella.
	 */
    public String getUUID();
    
    /**
     * Setta l'UUID è l'ID globale della tabella.
     */
    public void setUUID(String uuid);

    /**
     * Setta la descrizione di una determinata materia.
     */
	public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);

}
