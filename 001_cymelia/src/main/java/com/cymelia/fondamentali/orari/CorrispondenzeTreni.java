package com.cymelia.fondamentali.orari;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * For each train, the trains whose rolling stock forms it: those that arrive in a train connection
 * (giro treni) from which it departs, each with the connection's minimum turnaround time.
 */
class CorrispondenzeTreni {

    private final Map<IDTreno, Set<TrenoCorrispondente>> mapCorrispondenze = new HashMap<>();

    /**
     * @param pt the planned timetable that the connections belong to
     * @param treni the trains whose connections are read
     */
    CorrispondenzeTreni(InterfacciaOrario io, PianificatoTreni pt, Collection<IDTreno> treni) {
        for (IDTreno idTreno : treni) {
            for (DatiTrenoCorrispondente dtc : io.getManovre().getGiroTreni(idTreno)) {
                for (TrenoPassaggioCorrispondenza inPartenza : dtc.idTreniInPartenza) {
                    // Only connections in which this train is among the departing ones count.
                    if (!idTreno.equals(inPartenza.getIDTreno())) {
                        continue;
                    }
                    // Every arriving train of the connection hands over stock, each with the same
                    // minimum turnaround.
                    for (TrenoPassaggioCorrispondenza inArrivo : dtc.idTreniInArrivo) {
                        // A train gets an entry only when at least one such connection exists.
                        mapCorrispondenze.computeIfAbsent(idTreno, k -> new HashSet<>())
                                .add(new TrenoCorrispondente(inArrivo.getIDTreno(), dtc.tempoMinimoInversione));
                    }
                }
            }
        }
    }

    /** The trains that hand their rolling stock to this one; empty when there are none. */
    Set<TrenoCorrispondente> getTreniCorrispondenti(IDTreno idTreno) {
        // The empty result is Collections.emptySet, which throws on add; a found set is the map's
        // own.
        return mapCorrispondenze.getOrDefault(idTreno, Collections.emptySet());
    }
}
