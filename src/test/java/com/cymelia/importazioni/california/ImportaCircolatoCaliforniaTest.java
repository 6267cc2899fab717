package com.cymelia.importazioni.california;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The California actual running import, through its window: the actual times of a file (train,
 * station, date, arrival, departure) become deviations from the timetable on the day of the date;
 * rows of an unknown train are skipped.
 */
class ImportaCircolatoCaliforniaTest {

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
    void theActualTimesOfTheFileBecomeDeviations() throws Exception {
        IDTreno idTreno = s.treno("9921", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.blocca();
        File file = File.createTempFile("california", ".csv");
        // Each row holds the train, station, date, actual arrival and actual departure. 9999 is no
        // planned train.
        Files.write(file.toPath(), List.of("9921,ALFA,1/2/2024,08:02:00,08:02:00", "9921,BETA,1/2/2024,08:13:00,08:14:00",
                "9921,GAMMA,1/2/2024,08:24:00,08:24:00", "9999,ALFA,1/2/2024,09:00:00,09:00:00"));
        ImportaCircolatoCalifornia finestra = ScenarioDiProva.chiama(() -> new ImportaCircolatoCalifornia(s.trenoBase));
        // Select opens a file chooser, which SceltaFile answers.
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Select"), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import"));
        ScenarioDiProva.aspetta(() -> {
            try {
                // The wait needs both conditions: all three stops stored and the glass pane
                // hidden, so the window is idle before it is closed.
                return s.circolato(idTreno).size() == 3 && !finestra.getGlassPane().isVisible();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Closed the way the title-bar close button would close it.
        ScenarioDiProva.esegui(() -> finestra.dispatchEvent(new WindowEvent(finestra, WindowEvent.WINDOW_CLOSING)));

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(3, circolato.size());
        // The first stop takes its departure deviation for arrival too, the last its arrival one.
        assertArrayEquals(new int[]{1, 1, 120, 120}, circolato.get(0));
        // BETA arrives at 08:13 instead of 08:10 (180) and leaves at 08:14 instead of 08:12 (120).
        // ALFA leaves at 08:02 instead of 08:00 (120).
        assertArrayEquals(new int[]{2, 1, 180, 120}, circolato.get(1));
        assertArrayEquals(new int[]{3, 1, -60, -60}, circolato.get(2));
    }
}
