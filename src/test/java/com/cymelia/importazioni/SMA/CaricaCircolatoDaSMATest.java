/*
 * Writes a semicolon-separated file of delays in minutes, one event per row, and calls the
 * importer directly rather than through its window. It then reads back the rows stored for each
 * stop.
 */
package com.cymelia.importazioni.SMA;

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
 * The SMA actual data import: the delays of a file are stored against the planned train, and
 * rows of an unknown train are skipped.
 */
class CaricaCircolatoDaSMATest {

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
    void theDelaysOfTheFileBecomeActualData() throws Exception {
        IDTreno idTreno = s.treno("9951", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.blocca();
        File file = File.createTempFile("ritardi", ".csv");
        Files.write(file.toPath(), List.of("Datum;Zug;Station;Ereignis;Verspaetung",
                "02.01.2024;9951;ALFA;D;2", "02.01.2024;9951;BETA;A;3", "02.01.2024;9951;GAMMA;A;-1", "02.01.2024;9999;ALFA;D;1"));
        CaricaCircolatoDaSMA importa = new CaricaCircolatoDaSMA(s.trenoBase);
        // The returned 3 counts the rows stored; the row for train 9999, absent from the scenario,
        // is left out.
        assertEquals(3, importa.importa(file, s.tipoCodice));
        importa.close();

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(3, circolato.size());
        // Each array holds the stop number, a second field, the arrival delay and the departure
        // delay in seconds. ALFA's D of 2 minutes gives 120 on the departure side, BETA's A of 3
        // gives 180 on arrival and GAMMA's -1 gives -60. The side with no event stays -99999.
        assertArrayEquals(new int[]{1, 1, -99999, 120}, circolato.get(0));
        assertArrayEquals(new int[]{2, 1, 180, -99999}, circolato.get(1));
        assertArrayEquals(new int[]{3, 1, -60, -99999}, circolato.get(2));
    }
}
