package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

/**
 * Train rank, identified by a table ID and by a dataset-wide UUID.
 */
public interface IDatiRango extends INomeUnivocoTipiCodice, Comparable<IDatiRango> {
		
    /**
     * Accede all'ID della tabella.
     */
    @Override
    public int getID();
    
    /**
     * UUID è l'ID globale del dataset.
     */
    public String getUUID();
    
    /**
     * Changing the UUID changes the identity used across datasets.
     */
    public void setUUID(String uuid);
    
    /**
     * setta la descrizione con materia.
     */
    public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);
}
