package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

import java.awt.Color;

/**
 * Traction system, with a colour and per-subject descriptions.
 */
public interface IDatiSistemaTrazione extends INomeUnivocoTipiCodice, Comparable<IDatiSistemaTrazione> {
	
	public Color getColore();
    
    @Override
    public int getID();
    
    /**
     * UUID è l'ID globale della tabella.
     */
    public String getUUID();
    
    public void setUUID(String uuid);
    public void setColore(Color colore);
    
    /**
     * Setta la descrizione di una determinata materia.
     */
	public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);
}
