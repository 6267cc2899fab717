/*
 * Tests the micro running time calculator window for a single train, driven without the outside
 * calculator. The test opens the window for a train and checks that the update buttons start
 * disabled. It then writes the result files the calculator would leave in its current input folder
 * and reports the run as done through trilogyDone. After that report, both buttons must be
 * enabled.
 */
package com.cymelia.micro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The micro running time calculator of a train: the results of a calculation, read from the
 * files the outside calculator writes in its input folder, reach the window.
 */
class CalcolatoreTempoPercorrenzaMicroTreniTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theTimetableButtonsAreEnabledWhenTheFirstResultsArrive() throws Exception {
        IDTreno treno = s.treno("9801", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // The window is built first and bound to the train with inizializza; the buttons are
        // looked up only after that.
        CalcolatoreTempoPercorrenzaMicroTreni calcolatore = ScenarioDiProva.chiama(() -> new CalcolatoreTempoPercorrenzaMicroTreni(s.trenoBase, s.tipoCodice));
        ScenarioDiProva.esegui(() -> calcolatore.inizializza(treno));
        JButton modificaOrario = ScenarioDiProva.bottone(calcolatore.getContentPane(), "OK and update timetable");
        JButton modificaTDPMin = ScenarioDiProva.bottone(calcolatore.getContentPane(), "OK and update minimum running times");
        // With no results read yet, the timetable button cannot be used.
        assertFalse(modificaOrario.isEnabled());

        // The passing times and the speed steps of the max-performance run, as the calculator writes them.
        File cartella = TrilogyManager.getCurrentInputFolder();
        // The input folder may not exist yet in a fresh test environment, so it is created before
        // the files are written.
        cartella.mkdirs();
        // The three passing times, 0, 560 and 1400 seconds, line up with the distances 0, 5000 and
        // 10000 m in the steps file, which are the three stations of the 10000 m line.
        Files.writeString(new File(cartella, treno.getIDTreno() + "Smax.times").toPath(), "time\n0\n560\n1400\n");
        Files.writeString(new File(cartella, treno.getIDTreno() + "Smax.steps").toPath(),
                "time,speed,acceleration,totalDistance,maxSpeed,altitude\n0,0,0,0,160,0\n560,0,0,5000,160,0\n1400,0,0,10000,160,0\n");
        // The result carries the same stem, train id plus "Smax", as the file names above, along
        // with a done message, which is how the window finds the two files.
        ScenarioDiProva.esegui(() -> calcolatore.trilogyDone(List.of(WatcherResult.getWatcherResult(treno.getIDTreno() + "Smax", treno.getIDTreno() + "Smax.train: done"))));
        assertTrue(modificaOrario.isEnabled());
        assertTrue(modificaTDPMin.isEnabled());
        // Closed through close on the same thread helper that drove the window.
        ScenarioDiProva.esegui(calcolatore::close);
    }
}
