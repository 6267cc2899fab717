package com.cymelia.fondamentali.orari;

/**
 * Enumerazione che elenca i punti in cui possono essere confrontati gli orari
 * tra treni.
 */
public enum TipoOrario {
    /**
     * Only two points: a train's departure and its arrival.
     */
    PARTENZA, ARRIVO;
}
