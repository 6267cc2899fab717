package com.cymelia.importazioni;

import com.cymelia.base.ScenarioDiProva;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OT format timetable import, driven through its window: the tab-separated rows of the
 * timetable section become trains of the chosen category, with the minimum dwell of their stops,
 * running every day.
 */
class ImportaOrarioDaOTFormatTest {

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
    void theTimetableSectionBecomesTrains() throws Exception {
        File file = File.createTempFile("otformat", ".txt");
        // The header line opens the timetable section, tab-separated. HH:MM:SS stands where a stop
        // has no time: the first arrival and the last departure.
        Files.write(file.toPath(), List.of("// Timetable (Import/Export)",
                "9981\tx\tx\tx\tALFA\tx\tx\tHH:MM:SS\tx\t08:00:00\tx\t1",
                "9981\tx\tx\tx\tBETA\tx\tx\t08:10:00\tx\t08:12:00\t90\t1",
                "9981\tx\tx\tx\tGAMMA\tx\tx\t08:25:00\tx\tHH:MM:SS\tx\t1"));
        ImportaOrarioDaOTFormat importa = new ImportaOrarioDaOTFormat(s.trenoBase);
        // The window is driven on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> {
            // The first text field takes the path of the file.
            ScenarioDiProva.componente(importa.getContentPane(), PlaceHolderTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.bottone(importa.getContentPane(), "OK").doClick();
        });
        // The train appearing and the glass pane hidden together mark the end of the import.
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero("9981") != null && !importa.getGlassPane().isVisible());
        SwingUtilities.invokeAndWait(importa::close);

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("9981");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // Times are seconds from midnight: 08:10 at BETA is 8 × 3600 + 600 = 29400.
        assertEquals(8 * 3600 + 600, s.io.getTreni().getPercorso(idTreno).get(1).oraArrivo);
        // The minimum dwell of a stop, in seconds, is the column before its stop flag.
        assertEquals(90, s.io.getTreni().getPercorso(idTreno).get(1).tempoDiSostaMinimo);
        // The train runs every day, also once reopened from the database.
        s.riapri(s.trenoBase);
        assertEquals(1, s.io.getTreni().getPeriodicitaTreno(s.idTreno("9981")).size());
    }
}
