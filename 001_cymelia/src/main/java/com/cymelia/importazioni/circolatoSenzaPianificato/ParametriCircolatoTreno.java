/*
 * Plain holder of settings for importing per-train data. Besides formats, separator, charset and
 * rows to skip, it holds column indexes or fixed values for train number and category. Boolean
 * flags select whether times come as arrival/departure or arrival/stop and how stop durations are
 * written.
 */
package com.cymelia.importazioni.circolatoSenzaPianificato;

import com.cymelia.base.oraParser.MyTimeFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

class ParametriCircolatoTreno {

    SimpleDateFormat formatoDate;
    MyTimeFormat formatoOre;
    String separatore;
    Integer larghezzaCelle;
    int skipRighe;
            
    Integer idTipoCodice;
      
    String charset;
    
    Date dataFissa;

    Integer colonnaData;
    boolean oraArrivoOraPartenza;
    boolean oraArrivoSosta;
    Integer colonnaOraArrivo;
    Integer colonnaOraPartenza;
    Integer colonnaTransito;
    Integer colonnaSosta;
    boolean sostaFormattata;
    boolean sostaInSecondi;
    boolean righeInOrdineTemporale;
    /**
     * A primitive int, so unlike the Integer column fields it cannot be left null.
     */
    int colonnaLocalita;    
    
    String numeroTrenoFisso;
    Integer colonnaNumeroTreno;
    Integer idCategoriaFissa;
    Integer colonnaCategoria;

    public ParametriCircolatoTreno() {}
}
