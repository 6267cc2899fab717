package com.cymelia.ritardisecondari;

/**
 * Eccezioni calcolo ritardi secondari
 */
public class RitardiSecondariException extends Exception{
    /**
     * Carries only a code and no message text; callers tell failures apart with getCodice.
     */
    private RitardiSecondariExceptionCode codice;
    
    /**
     * Costruttore
     * @param codice 
     */
    public RitardiSecondariException(RitardiSecondariExceptionCode codice){
        this.codice = codice;
    }
    
    /**
     * Fornisce il codice d'errore derivato da 
     * <code>RitardiSecondariExceptionCode</code>
     * @return 
     */
    public RitardiSecondariExceptionCode getCodice(){
        // This is the code given to the constructor, which may be null.
        return codice;
    }
}
