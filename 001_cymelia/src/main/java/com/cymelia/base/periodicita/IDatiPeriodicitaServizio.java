package com.cymelia.base.periodicita;

import java.util.List;

/**
 * Una periodicità (servizio): nome, intervallo di validità, codici settimanali e date speciali.
 */
public interface IDatiPeriodicitaServizio {

    public int getId();

    /**
     * @return descrizione e nome breve separati da " - "
     */
    public String getNomeCompleto();

    /**
     * The part after " - " in getNomeCompleto.
     */
    public String getNomeBreve();

    public boolean setNomeBreve(String s);

    /**
     * The part before " - " in getNomeCompleto.
     */
    public String getDescrizione();

    public boolean setDescrizione(String s);

    /**
     * @return la prima giornata di validità, null se non impostata
     */
    public Integer getDaGiorno();

    public boolean setDaGiorno(Integer giornata);

    /**
     * @return l'ultima giornata di validità, null se non impostata
     */
    public Integer getAGiorno();

    public boolean setAGiorno(Integer giornata);

    /**
     * The base code has a null offset; the holiday codes are told apart by their offset.
     */
    public List<IDatiPeriodicitaCodice> getPeriodicitaCodici();

    public List<IDatiPeriodicitaSpeciale> getPeriodicitaSpeciale();

    public boolean addPeriodicitaCodici(IDatiPeriodicitaCodice periodicitaCodice);

    public boolean setPeriodicitaCodici(List<IDatiPeriodicitaCodice> periodicitaCodici);

    public boolean addPeriodicitaSpeciale(IDatiPeriodicitaSpeciale periodicitaSpeciale);

    public boolean setPeriodicitaSpeciale(List<IDatiPeriodicitaSpeciale> periodicitaSpeciali);

    public boolean isNuovo();

    /**
     * @return per ogni giornata dello scenario se il servizio è attivo
     */
    public boolean[] getBitmask();
}
