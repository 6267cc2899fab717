/*
 * Moves a train's actual running rows forward by one day with TraslaCircolato.trasla and checks
 * what remains in tblCircolato. The test inserts rows for days 0, 1 and 30, each with its own
 * delay, and shifts them. It then reads the remaining rows back to check that their days changed
 * and their delays did not.
 */
package com.cymelia.funzioniInterne.traslaCircolato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.base.ScenarioDiProva;

import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal function that moves the actual running of the scenario by some days.
 */
class TraslaCircolatoTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Stores the same delay as both the arrival and the departure difference, so one number
     * describes the whole row.
     */
    private static void circolato(IDTreno idTreno, int passaggio, int giornata, int ritardo) throws Exception {
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolato\" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\") VALUES (?,?,?,?,?)")) {
            ps.setInt(1, idTreno.getIDTreno());
            ps.setInt(2, passaggio);
            ps.setInt(3, giornata);
            ps.setInt(4, ritardo);
            ps.setInt(5, ritardo);
            ps.executeUpdate();
        }
    }

    @Test
    void theActualRunningMovesByTheDaysAndWhatLeavesTheScenarioIsDeleted() throws Exception {
        IDTreno idTreno = s.treno("7001", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        circolato(idTreno, 1, 0, 60);
        circolato(idTreno, 1, 1, 120);
        circolato(idTreno, 1, 30, 180);

        // Day 0 goes onto day 1 while day 1 moves on to day 2; day 30, the last of the
        // scenario, would fall outside it.
        assertEquals(2, TraslaCircolato.trasla(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario, s.trenoBase.datiScenario.durata, 1));

        // Each row reads as passage, day, arrival difference and departure difference, as the
        // expected arrays show.
        List<int[]> righe = s.circolato(idTreno);
        assertEquals(2, righe.size());
        // The day-0 row now sits on day 1 with its 60, and the former day-1 row sits on day 2 with
        // its 120. No row is left for the day-30 delay of 180.
        assertArrayEquals(new int[]{1, 1, 60, 60}, righe.get(0));
        assertArrayEquals(new int[]{1, 2, 120, 120}, righe.get(1));
    }
}
