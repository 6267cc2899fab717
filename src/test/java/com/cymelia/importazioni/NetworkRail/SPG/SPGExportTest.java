package com.cymelia.importazioni.NetworkRail.SPG;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SPG export, through its window: a train with no connections is a group of its own, opened
 * by a "T" line, whose main portion (M0) lists each stop with its arrival and departure in minutes
 * of the day, its kind of stop and its trainset; the file closes with one more "T" line.
 */
class SPGExportTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The names have three letters because each stop line holds the station in the three
        // characters after I.
        s = ScenarioDiProva.apri().datiComuni().linea("ML", 10000, "ALF", "BET", "GAM").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aTrainBecomesAGroupOfItsStops() throws Exception {
        s.treno("1A23", "ALF 08:00", "BET 08:10 08:12", "GAM 08:25");
        File file = File.createTempFile("spg", ".spg");
        SPGExport finestra = ScenarioDiProva.chiama(() -> new SPGExport(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "OK"), file);
        ScenarioDiProva.aspetta(() -> file.length() > 0 && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);

        // In minutes of the day: 08:00 is 480, 08:10 is 490, 08:12 is 492 and 08:25 is 505.
        List<String> righe = Files.readAllLines(file.toPath());
        // Station, portion, arrival and departure in minutes, stop kind, service code, trainset.
        assertEquals(List.of("T", "IALFM0 480 480N    ETR", "IBETM0 490 492N    ETR", "IGAMM0 505 505N    ETR", "T"), righe);
    }
}
