package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

public interface IDatiArco extends INomeUnivocoTipiCodice {
    
	/**
	 * Use of an arc; the declaration order fixes the ordinals 0 to 3 that are given in the
	 * comments.
	 */
	public enum UsoArco {
    	/** 0 = DN */
        DN,
        /** 1 = DC */
        DC,
        /** 2 = IN */
        IN,
        /** 3 = IC */
        IC
    };
    
	/**
	 * UUID è l'ID globale della tabella.
	 */
	public String getUUID();
    
    public IDatiTipoDiArco getTipo();
    public void setTipo(IDatiTipoDiArco tipo);
    public Integer getIDLinea();
    /**
     * Null together with getIDLinea() when the arc has no line.
     */
    public Integer getProgressivaLinea();
    public UsoArco getUsoArco();
    public boolean isNuovo();
    
    /**
     * Setta la descrizione di un arco in una determinata materia.
     * @param tipoCodice la materia descrittiva
     * @param descrizione la descrizione
     * @return true se la modifica ha avuto successo; false altrimenti
     */
    public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);
}
