package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

import java.awt.Color;

/**
 * Type of arc, with a display colour and a kind taken from DatiTipoDiArco.TipoDiArco.
 */
public interface IDatiTipoDiArco extends INomeUnivocoTipiCodice, Comparable<IDatiTipoDiArco> {
	
    /**
     * Accede all'ID della tabella.
     */
    @Override
    public int getID();
    
    public Color getColore();
    
    /**
     * Recupera la descrizione di una determinata materia.
     */
    @Override
    public String getDescrizione(IDatiTipoCodice tipoCodice);
    
    public DatiTipoDiArco.TipoDiArco getTipo();

    /**
     * Meaning of this flag is set by the implementation.
     */
    public boolean isFSB();
    
    /**
     * Ritorna 'true' se il modello dati è stato modificato.
     */
    public boolean isModificato();
	
    // setter
    
	public void setColore(Color colore);
	
    /**
     * Setta la descrizione di una determinata materia.
     */
	public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);
    
    /**
     * Changing the kind can change how arcs of this type are treated.
     */
    public void setTipo(DatiTipoDiArco.TipoDiArco tipo);
}
