package com.cymelia.importazioni.RailSys;

/**
 * A connection declared in a RailSys timetable entry: the train that connects to the train of
 * the entry, at the entry's station and position in the raw route.
 */
class DatiConnection {

    String numeroTrenoCollegato;
    String numeroTrenoProvenienza;
    /**
     * Position of the entry in the raw route, with nomeLocalita as its station.
     */
    int passaggio;
    String nomeLocalita;
}
