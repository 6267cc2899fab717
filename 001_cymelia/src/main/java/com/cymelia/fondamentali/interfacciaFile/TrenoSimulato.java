package com.cymelia.fondamentali.interfacciaFile;

import java.util.Map;
import java.util.TreeMap;

/**
 * The simulated runs of one train of a simulation file, by day.
 */
public class TrenoSimulato {

    private final IDTrenoFile idTreno;
    /**
     * TreeMap keeps the days in ascending order.
     */
    private final Map<Integer, OccorrenzaTrenoSimulato> simulazioniTreno = new TreeMap<>();

    public TrenoSimulato(IDTrenoFile idTreno) {
        this.idTreno = idTreno;
    }

    /** The runs, by day in order. */
    public Map<Integer, OccorrenzaTrenoSimulato> getSimulazioniTreno() {
        return simulazioniTreno;
    }

    /**
     * Records the deviation, in seconds, of the train's arrival or departure at a pass on a day.
     */
    public void addDatoSimulato(int giornata, int passaggio, int deviazione, boolean arrivo) {
        // Creates the day and the pass on first use. A second value for the same day, pass and
        // side replaces the first.
        DatiPercorsoLocalitaSimulato dpls = simulazioniTreno.computeIfAbsent(giornata, g -> new OccorrenzaTrenoSimulato()).getPassaggio(passaggio);
        if (arrivo) {
            dpls.setDeltaArrivo(deviazione);
        } else {
            dpls.setDeltaPartenza(deviazione);
        }
    }
}
