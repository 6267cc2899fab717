package com.cymelia.importazioni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Queensland Rail actual running import from a semicolon-separated file, through its window:
 * the rows of a run (date, train, ..., arrival in column 5, departure in column 7), one per stop
 * in route order, become deviations of the planned train "number-1" on the day of the date; a run
 * of an unknown train is skipped.
 */
class ImportaCircolatoQueenslandRailTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theActualTimesOfARunBecomeDeviations() throws Exception {
        // The file names the train Q1, and the import looks for the planned train "Q1-1".
        IDTreno idTreno = s.treno("Q1-1", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.blocca();
        File file = File.createTempFile("circolatoqr", ".csv");
        // Q9 has no planned train, so its row is skipped. The date 02-Jan-24 falls on day 1 of the
        // scenario.
        Files.write(file.toPath(), List.of("pkdDate;name;station;x;arr;x;dep;platform",
                "02-Jan-24;Q1;ALFA;;;;08:02;1", "02-Jan-24;Q1;BETA;;08:13;;08:14;1", "02-Jan-24;Q1;GAMMA;;08:24;;;1",
                "02-Jan-24;Q9;ALFA;;;;09:00;1"));
        ImportaCircolatoQueenslandRail finestra = ScenarioDiProva.chiama(() -> new ImportaCircolatoQueenslandRail(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Open file"), file);
        // The file is read on the event thread, once it is chosen.
        ScenarioDiProva.esegui(() -> {
        });
        ScenarioDiProva.esegui(finestra::close);

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(3, circolato.size());
        // Departure from ALFA at 08:02 against 08:00: 120 s late. The first stop has no arrival.
        assertArrayEquals(new int[]{1, 1, -99999, 120}, circolato.get(0));
        // BETA: arrival 08:13 against 08:10 is 180 s late, and departure 08:14 against 08:12 is
        // 120 s.
        assertArrayEquals(new int[]{2, 1, 180, 120}, circolato.get(1));
        // GAMMA: arrival 08:24 against 08:25 is 60 s early. The last stop has no departure.
        assertArrayEquals(new int[]{3, 1, -60, -99999}, circolato.get(2));
    }
}
