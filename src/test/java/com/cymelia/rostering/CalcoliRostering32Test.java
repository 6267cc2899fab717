package com.cymelia.rostering;

import static com.cymelia.occupazioneBinari.ScenarioStazioni.ore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.occupazioneBinari.ScenarioStazioni;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Rostering of the ETR vehicles V1 and V2 over three trains: 101 brings a vehicle to GAMMA at
 * 08:25, 103 leaves GAMMA at 08:30 and 102 at 08:50, with 10 minutes to turn a vehicle round.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CalcoliRostering32Test {

    private ScenarioStazioni s;

    @BeforeEach
    void apri() throws Exception {
        s = new ScenarioStazioni();
    }

    @AfterEach
    void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aVehicleWaitsAtTheStationUntilItHasTurnedAndThenWorksTheNextTrain() throws Exception {
        IDTreno t101 = s.creaTreno("101", s.etr, s.idAlfa, -1, ore(8, 0), s.idBeta, ore(8, 10), ore(8, 12), s.idGamma, ore(8, 25), -1);
        IDTreno t102 = s.creaTreno("102", s.etr, s.idGamma, -1, ore(8, 50), s.idBeta, ore(9, 3), ore(9, 5), s.idAlfa, ore(9, 15), -1);
        IDTreno t103 = s.creaTreno("103", s.etr, s.idGamma, -1, ore(8, 30), s.idBeta, ore(8, 43), ore(8, 45), s.idAlfa, ore(8, 55), -1);

        CalcoliRostering32 calcoli = new CalcoliRostering32(s.trenoBase, s.io, new PianificatoTreni(s.io, s.trenoBase));
        assertTrue(calcoli.calcola(Set.of(t101, t102, t103), Set.of(s.etr), 600, 0, 0));

        // V1 is free again at GAMMA at 08:35: too late for 103, in time for 102.
        assertEquals(Set.of(t101, t102), s.io.getRotabili().getTreniRotabile(s.v1));
        assertEquals(Set.of(t103), s.io.getRotabili().getTreniRotabile(s.v2));
    }
}
