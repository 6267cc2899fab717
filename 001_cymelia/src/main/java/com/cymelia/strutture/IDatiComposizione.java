package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

import java.util.List;

/**
 * Rolling-stock composition made of ordered parts, carrying the physical data used by the train
 * calculations.
 */
public interface IDatiComposizione extends INomeUnivocoTipiCodice, Comparable<IDatiComposizione> {

	/**
	 * Accede all'ID della tabella.
	 */
	@Override
	public int getID();
	
	public String getUUID();
	
	public void setUUID(String uuid);
	
	/**
	 * Null means no minimum reversal time is set, just as null in the other boxed getters means
	 * the value is unknown.
	 */
	public Integer getTempoMinimoDiInversione();

    public IDatiRango getRango();
    
    public IDatiGestore getGestore();

    public Double getLunghezza();

    public Double getVelocitaMassima();

    public Double getPesoFrenatoPercentuale();

    public Double getTara();
    
    public Double getPesoLordo();
    
    public Double getPesoRimorchiato();
    
    public Integer getPostiASedere();
    
    public Integer getPostiInPiedi();
    
    /**
     * Has no setter, so it is presumably derived from the seated and standing places.
     */
    public Integer getPostiTotali();
    
    public void setTempoMinimoDiInversione(Integer tempoMinimoDiInversione);

    public void setRango(IDatiRango rango);

    public void setGestore(IDatiGestore gestore);

    public void setLunghezza(Double lunghezza);

    public void setVelocitaMassima(Double velocitaMassima);

    public void setPesoFrenatoPercentuale(Double pesoFrenatoPercentuale);

    public void setTara(Double tara);
    
    public void setPesoLordo(Double pesoLordo);
    
    public void setPesoRimorchiato(Double pesoRimorchiato);
    
    
    public void setPostiASedere(Integer postiASedere);
    
    public void setPostiInPiedi(Integer postiInPiedi);
    
    
    /**
     * Ritorna 'true' se la parte di composizione è usata dalla composizione.
     */
    public boolean usaParteComposizione(IDatiParteComposizione parteComposizione);
    
    /**
     * Setta la descrizione di una determinata materia.
     */
    public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);
    
    /**
     * Accedi alle parti di composizione della composizione.
     */
    public List<IDatiParteComposizione> getPartiComposizione();
    
    /**
     * Ritorna la descrizione della composizione per la materia data; nel caso non esistesse, ritorna una descrizione composta dalle descrizioni delle parti di composizione.
     */
    public String getDescrizionePartiComposizione(IDatiTipoCodice tipo);

    /**
     * Rimuove le particomposizione dalla composizione.<br/>
     * Successivamente è possibile aggiungere parti una ad una usando {@link #setParteComposizione}
     */
	public void rimuoviPartiComposizione();
	
	/**
	 * Aggiungiamo un parte di composizione alla composizione (in posizione 'indice').<br/>
	 * Se il 'parteComposizione' è null nessuna parte verrà aggiunta
	 */
	public void setParteComposizione(int indice, IDatiParteComposizione parteComposizione);
}
