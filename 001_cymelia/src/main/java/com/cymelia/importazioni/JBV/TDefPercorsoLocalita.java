package com.cymelia.importazioni.JBV;

/**
 * A station of a train as read from a TDef or OT format file, before the path is completed with
 * the intermediate stations: times in seconds, whether the train stops and its minimum dwell.
 */
public class TDefPercorsoLocalita {

    /**
     * Unlike the times, the station is a primitive int: it defaults to 0 and is never null.
     */
    public int idLocalita;
    public Integer oraArrivo;
    public Integer oraPartenza;
    public boolean ferma;
    public Integer tempoMinimoSosta;
    public Integer idBinarioPiazzamento;
}
