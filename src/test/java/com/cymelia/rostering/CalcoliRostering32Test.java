/*
 * Checks the vehicle rostering of V1 and V2 over trains 101, 102 and 103. The first test calls
 * CalcoliRostering32 directly. The second drives the rostering window, which runs the calculation
 * on a CalcoliRostering32Thread. Each test gets a fresh scenario from apri and closes it in
 * chiudi. The trains are rebuilt inside each test. Both tests then expect the same assignment read
 * from s.io: V1 works 101 then 102, and V2 works 103.
 */
package com.cymelia.rostering;

import static com.cymelia.base.ScenarioDiProva.ore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.IDatiRotabile;

import java.util.List;
import java.util.Map;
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

    /**
     * Scenario of the running test, opened before each test and closed after it, so no trains or
     * rosters carry over between tests.
     */
    private ScenarioDiProva s;
    /**
     * Vehicles in the order their names are passed to s.rotabili; the assertions read index 0 as
     * V1 and index 1 as V2.
     */
    private List<IDatiRotabile> rotabili;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-01-31", false).datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        // The second test finds this collection by its name "Base" in the window's check-box list.
        s.collezione("Base");
        // ETR turns in 10 minutes at least; its vehicles V1 and V2.
        s.composizione.setTempoMinimoDiInversione(600);
        rotabili = s.rotabili(s.composizione, "ETR-A", "V1", "V2");
    }

    @AfterEach
    void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aVehicleWaitsAtTheStationUntilItHasTurnedAndThenWorksTheNextTrain() throws Exception {
        // 101 reaches GAMMA at 08:25, so with the 600 s turn its vehicle can leave GAMMA no
        // earlier than 08:35.
        IDTreno t101 = s.treno("101", s.composizione, s.id("ALFA"), -1, ore(8, 0), s.id("BETA"), ore(8, 10), ore(8, 12), s.id("GAMMA"), ore(8, 25), -1);
        IDTreno t102 = s.treno("102", s.composizione, s.id("GAMMA"), -1, ore(8, 50), s.id("BETA"), ore(9, 3), ore(9, 5), s.id("ALFA"), ore(9, 15), -1);
        // 103 leaves GAMMA at 08:30, five minutes after 101 arrives, which is less than the turn;
        // that is why V1 cannot take it.
        IDTreno t103 = s.treno("103", s.composizione, s.id("GAMMA"), -1, ore(8, 30), s.id("BETA"), ore(8, 43), ore(8, 45), s.id("ALFA"), ore(8, 55), -1);

        CalcoliRostering32 calcoli = new CalcoliRostering32(s.trenoBase, s.io, new PianificatoTreni(s.io, s.trenoBase));
        // calcola has to report true before the assignments are read back through
        // s.io.getRotabili().
        assertTrue(calcoli.calcola(Set.of(t101, t102, t103), Set.of(s.composizione), 600, 0, 0));

        // V1 is free again at GAMMA at 08:35: too late for 103, in time for 102.
        assertEquals(Set.of(t101, t102), s.io.getRotabili().getTreniRotabile(rotabili.get(0)));
        // 103 starts before V1 is free, so it goes to V2, the only other vehicle.
        assertEquals(Set.of(t103), s.io.getRotabili().getTreniRotabile(rotabili.get(1)));
    }

    @Test
    void theRosteringWindowComputesTheRostersOfTheChosenCollectionWithItsFirstSettings() throws Exception {
        IDTreno t101 = s.treno("101", s.composizione, s.id("ALFA"), -1, ore(8, 0), s.id("BETA"), ore(8, 10), ore(8, 12), s.id("GAMMA"), ore(8, 25), -1);
        IDTreno t102 = s.treno("102", s.composizione, s.id("GAMMA"), -1, ore(8, 50), s.id("BETA"), ore(9, 3), ore(9, 5), s.id("ALFA"), ore(9, 15), -1);
        IDTreno t103 = s.treno("103", s.composizione, s.id("GAMMA"), -1, ore(8, 30), s.id("BETA"), ore(8, 43), ore(8, 45), s.id("ALFA"), ore(8, 55), -1);
        // From 06:00 for six hours; every other setting as the window first opens.
        Map<String, Object> valori = s.trenoBase.getValoriSalvati("RosteringGui");
        // The values go into the saved settings before the window is built, so they are already
        // there when the constructor runs.
        valori.put("OraInizio", "6");
        valori.put("Durata", "6");
        ControlloRostering cr = ScenarioDiProva.chiama(() -> new ControlloRostering(s.trenoBase));

        // conDialoghi runs the action, closes every dialog it meets with the given handler and
        // returns their messages; the empty list asserted below means no dialog appeared.
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> {
            // The predicate picks the check-box list that holds an item named "Base", not just the
            // first CheckBoxList in the window.
            CheckBoxList collezioni = ScenarioDiProva.componente(cr, CheckBoxList.class, l -> {
                for (int i = 0; i < l.getModel().getSize(); i++) {
                    if ("Base".equals(l.getModel().getElementAt(i).getText())) {
                        return true;
                    }
                }
                return false;
            });
            // Only "Base" ends up selected and every other item is cleared, so the run covers that
            // collection alone.
            for (int i = 0; i < collezioni.getModel().getSize(); i++) {
                collezioni.getModel().getElementAt(i).setSelected("Base".equals(collezioni.getModel().getElementAt(i).getText()));
            }
            ScenarioDiProva.clicca(cr, "Compute rosters");
        }, d -> d.dispose());

        assertEquals(List.of(), messaggi);
        // The calculation runs on its own thread.
        ScenarioDiProva.aspetta(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof CalcoliRostering32Thread));
        // An empty task through esegui, so that work esegui waits behind has run before the
        // rosters are read.
        ScenarioDiProva.esegui(() -> { });
        assertEquals(Set.of(t101, t102), s.io.getRotabili().getTreniRotabile(rotabili.get(0)));
        assertEquals(Set.of(t103), s.io.getRotabili().getTreniRotabile(rotabili.get(1)));
    }
}
