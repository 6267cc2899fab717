package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.awt.Color;

/**
 * Train category with colour, freight and empty flags, and per-subject descriptions.
 */
public interface IDatiCategoriaTreno extends INomeUnivocoTipiCodice, Comparable<IDatiCategoriaTreno> {
	/**
	 * The enforcer keeps the copied name unique, and any changes it makes are reported to
	 * warningConsumer.
	 */
	public DatiCategoriaTreno copia(NomeUnivocoTipiCodiceEnforcer nomeUnivocoTipoCodiceEnforcer, ISegnalazioneModifiche warningConsumer);
    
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
    
    /**
     * 'true' se è un treno merci.
     */
    public boolean isMerci();
    
    /**
     * 'true' se è un treno vuoto.
     */
    public boolean isVuoto();
    
    /**
     * 'true' se il modello dati è stato modificato.
     */
    public boolean isModificato();
    
	/**
	 * Setters mark the model as changed, which isModificato() then reports.
	 */
	public void setColore(Color color);
   
    /**
     * Setta la descrizione di una determinata materia.
     */	
    public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);
    
    public void setMerci(boolean isMerci);
    
    public void setVuoto(boolean isVuoto);
}
