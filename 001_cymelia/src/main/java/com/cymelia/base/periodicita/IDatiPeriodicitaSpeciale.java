package com.cymelia.base.periodicita;

/**
 * Periodicità in formato speciale: un intervallo di giornate, estremi inclusi, in cui il servizio
 * è incluso o escluso.
 */
public interface IDatiPeriodicitaSpeciale {

    public int getSequenza();

    /**
     * @return true se il servizio è attivo nell'intervallo, false se escluso
     */
    public boolean includi();

    public int getDaGiorno();

    /**
     * Inclusive, so equal bounds cover a single day.
     */
    public int getAGiorno();
}
