package com.cymelia.importazioni.RailSys;

/**
 * An entry of a train's timetable in a RailSys file, as read: station, times as written
 * (requested time when present), minimum stop time, entry type ("stop" or "pass"), trainset and
 * track.
 */
class DatiPercorso {

    String nomeLocalita;
    /**
     * Kept as text, in the form of the file.
     */
    String oraArrivo;
    String oraPartenza;
    String tdsMin;
    String tipoFermata;
    String composizione;
    String binarioPiazzamento;
}
