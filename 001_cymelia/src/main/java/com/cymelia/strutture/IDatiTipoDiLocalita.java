package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.awt.Font;

/**
 * Type of location, with a display font and character and a kind from
 * DatiTipoDiLocalita.TipoDiLocalita.
 */
public interface IDatiTipoDiLocalita extends INomeUnivocoTipiCodice, Comparable<IDatiTipoDiLocalita> {
	
    /**
     * Crea una copia di questo tipo di localita'.
     */
    public DatiTipoDiLocalita copia(NomeUnivocoTipiCodiceEnforcer nomeUnivocoTipoCodiceEnforcer, ISegnalazioneModifiche warningConsumer);

    /**
     * Accede all'ID della tabella.
     */
    @Override
    public int getID();
    
    /**
     * Recupera la descrizione di una determinata materia.
     */
    @Override
    public String getDescrizione(IDatiTipoCodice tipoCodice);
    
    /**
     * Setta la descrizione di una determinata materia.
     */
    public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);
    /**
     * Character shown for this location type in displays, drawn with getFont().
     */
    public String getCarattere();
    public void setCarattere(String carattere);
    public Font getFont();
    public void setFont(Font font);
    public DatiTipoDiLocalita.TipoDiLocalita getTipo();
    public void setTipo(DatiTipoDiLocalita.TipoDiLocalita tipo);
    /**
     * The is and set pairs mirror getTipo()/setTipo(); each set method switches the kind, so only
     * one of the is methods should be true at a time.
     */
    public boolean isStazione();
    public void setStazione();
    public boolean isBivio();
    public void setBivio();
    public boolean isFermata();
    /**
     * Sets the kind that isFermata() then reports.
     */
    public void setHalt();
    public boolean isOther();
    public void setOther();
    
    /**
     * Ritorna 'true' se il modello dati è stato modificato.
     */
    public boolean isModificato();
}
