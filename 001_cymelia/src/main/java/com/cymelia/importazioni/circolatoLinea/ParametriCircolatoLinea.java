/*
 * Plain holder of settings for importing a per-line file: date and time formats, separator, cell
 * width, rows to skip, charset, code type, and column indexes or fixed values.
 */
package com.cymelia.importazioni.circolatoLinea;

import com.cymelia.base.oraParser.MyTimeFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

class ParametriCircolatoLinea {

    SimpleDateFormat formatoDate;
    MyTimeFormat formatoOre;
    String separatore;
    Integer larghezzaCelle;
    int skipRighe;
            
    Integer idTipoCodice;
      
    String charset;
    
    Date dataFissa;

    Integer colonnaData;
    Integer colonnaOra;
    /**
     * This is a primitive int, so unlike the Integer column fields it can never be null.
     */
    int colonnaLocalita;    
    
    String numeroTrenoFisso;
    Integer colonnaNumeroTreno;
    Integer colonnaArco;

    public ParametriCircolatoLinea() {}
}
