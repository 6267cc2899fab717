package com.cymelia.base.periodicita;

/**
 * Periodicità in formato codice: sette valori, uno per giorno della settimana (lunedì=0 ...
 * domenica=6). Con un offset non null la periodicità vale per i giorni che seguono di offset
 * giorni una festività nazionale.
 */
public interface IDatiPeriodicitaCodice {

    /**
     * @return i sette valori del codice, lunedì per primo
     */
    public boolean[] getCodice();

    /**
     * @return l'ID del servizio a cui appartiene il codice
     */
    public int getIdServizio();

    /**
     * Kept unchanged by the holiday tab, which has no control for it and copies it back into the
     * code it builds.
     */
    public int getProgressivo();

    /**
     * @return null per il codice di base, altrimenti lo scostamento in giorni da una festività
     * nazionale
     */
    public Integer getOffsetPeriodicita();
}
