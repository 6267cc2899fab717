package com.cymelia.circolato.qualita;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.sql.Connection;
import java.util.SortedMap;

/**
 * Connector of the delay analysis on the recorded running data of the scenario; it opens to this
 * package the readers of the base connector.
 */
public class DBConnector extends com.cymelia.circolato.DBConnector {

    public DBConnector(Connection c, int idScenario) {
        super(c, idScenario);
    }

    /**
     * tipoQuery: 1 departure deviation, 2 arrival deviation, 3 departure minus arrival deviation
     * (extra dwell).
     */
    @Override
    protected SortedMap<Integer, Integer> leggiCircolato(IDTreno idTreno, int passaggio, int tipoQuery,
            int giornoInizio, int giornoFine, boolean[] giornateOK) {
        return super.leggiCircolato(idTreno, passaggio, tipoQuery, giornoInizio, giornoFine, giornateOK);
    }

    /**
     * Deviation of the running time from the departure at passaggioInizio to the arrival at
     * passaggioFine.
     */
    @Override
    protected SortedMap<Integer, Integer> leggiPercorrenza(IDTreno idTreno, int passaggioInizio, int passaggioFine,
            int giornoInizio, int giornoFine, boolean[] giornateOK) {
        return super.leggiPercorrenza(idTreno, passaggioInizio, passaggioFine, giornoInizio, giornoFine, giornateOK);
    }
}
