package com.cymelia.schemaLinee.UIC406;

/**
 * Receives the outcome of a UIC 406 calculation, either completion or failure with its exception.
 */
public interface CalcolatoreUIC406Callback {
    
    void calcoloUIC405completato();
    void calcoloUIC405fallito(UIC406Exception eccezione);
    
}
