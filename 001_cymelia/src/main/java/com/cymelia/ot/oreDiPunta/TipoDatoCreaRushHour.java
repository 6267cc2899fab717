package com.cymelia.ot.oreDiPunta;

/**
 * Enumerator to store possible selected Rush Hour value
 */
enum TipoDatoCreaRushHour {
    /**
     * Order of the constants is their ordinal order.
     */
    CATEGORIE,LINEA,STAZIONE_DA,STAZIONE_A,INIZIO,FINE
}
