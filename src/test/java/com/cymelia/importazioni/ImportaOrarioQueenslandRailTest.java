/*
 * Checks the semicolon-separated timetable import called directly rather than through its window.
 * Each test writes a temporary file of stop rows, starts the import, waits on the returned future
 * and then looks the train up by number. Both tests share one scenario whose line holds the three
 * stations the rows name. They use different train numbers so that their trains stay apart.
 */
package com.cymelia.importazioni;

import com.cymelia.base.ScenarioDiProva;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Queensland Rail timetable import from a semicolon-separated file: the runs of a train on
 * different days with the same stops become one train running on those days.
 */
class ImportaOrarioQueenslandRailTest {

    /**
     * Shared by both tests and closed once after the last one.
     */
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
    void identicalRunsOnTwoDaysBecomeOneTrain() throws Exception {
        File file = File.createTempFile("orarioqr", ".csv");
        // The header row comes first. Each data row holds date, train, station, arrival, a column
        // headed x, departure, another x column and platform, here a single space.
        Files.write(file.toPath(), List.of("pkdDate;name;station;arr;x;dep;x;platform",
                "02-Jan-24;T1;ALFA;08:00;;08:00;; ", "02-Jan-24;T1;BETA;08:10;;08:12;; ", "02-Jan-24;T1;GAMMA;08:25;;08:25;; ",
                "03-Jan-24;T1;ALFA;08:00;;08:00;; ", "03-Jan-24;T1;BETA;08:10;;08:12;; ", "03-Jan-24;T1;GAMMA;08:25;;08:25;; "));
        ImportaOrarioQueenslandRail importa = new ImportaOrarioQueenslandRail(s.trenoBase);
        // join blocks until the asynchronous import has finished, so the lookups below see its
        // trains; close is called only after that.
        importa.importa(file).join();
        importa.close();

        // The train is stored under the file's name T1 with a -1 suffix, so looking it up as T1
        // alone would not find it.
        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("T1-1");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // Only the first four days of the first periodicity are compared. The two row dates set
        // indices 1 and 2, and the days on either side stay false.
        boolean[] occorrenze = Arrays.copyOf(s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze, 4);
        assertArrayEquals(new boolean[]{false, true, true, false}, occorrenze);
    }

    @Test
    void rowsWithAnEmptyPlatformAreImported() throws Exception {
        // The same layout as the first test, but with a new train number so its train cannot be
        // confused with T1.
        File file = File.createTempFile("orarioqr", ".csv");
        // The platform, the last column, is left empty.
        Files.write(file.toPath(), List.of("pkdDate;name;station;arr;x;dep;x;platform",
                "04-Jan-24;T2;ALFA;09:00;;09:00;;", "04-Jan-24;T2;BETA;09:10;;09:12;;", "04-Jan-24;T2;GAMMA;09:25;;09:25;;",
                "05-Jan-24;T2;ALFA;09:00;;09:00;;", "05-Jan-24;T2;BETA;09:10;;09:12;;", "05-Jan-24;T2;GAMMA;09:25;;09:25;;"));
        ImportaOrarioQueenslandRail importa = new ImportaOrarioQueenslandRail(s.trenoBase);
        importa.importa(file).join();
        importa.close();

        // As before, the stored number carries the -1 suffix.
        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("T2-1");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
    }
}
