/*
 * Builds a scenario with a three-station line and writes a one-course XML file to a temporary
 * file. It then drives the import window through the scenario helpers: it picks the file through
 * the chooser, presses OK, and waits until the train exists and the glass pane is hidden. After
 * that it closes the window and reopens the scenario, so the checks read what was saved and not
 * what the window holds in memory.
 */
package com.cymelia.importazioni.otxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OT XML timetable import, through its window: a course of the file (its courseID and its
 * timetable entries) becomes a train of the chosen category, saved to the database.
 */
class ImportazioneOTXMLTest {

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
     * Builds one timetable entry; a null arrival or departure leaves out its element, which is how
     * the first stop gets only a departure and the last only an arrival.
     */
    private static String fermata(String stazione, String arrivo, String partenza) {
        return "<timetableEntry stopInformation=\"yes\"><stationID>" + stazione + "</stationID>"
                + (arrivo == null ? "" : "<arrivalTime>" + arrivo + "</arrivalTime>")
                + (partenza == null ? "" : "<departureTime>" + partenza + "</departureTime>") + "</timetableEntry>";
    }

    @Test
    void aCourseOfTheFileBecomesATrain() throws Exception {
        File file = File.createTempFile("otxml", ".xml");
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><timetable><course><courseID>9911</courseID>"
                + fermata("ALFA", null, "08:00:00") + fermata("BETA", "08:10:00", "08:12:00") + fermata("GAMMA", "08:25:00", null)
                + "</course></timetable>");
        ImportazioneOTXML finestra = ScenarioDiProva.chiama(() -> new ImportazioneOTXML(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Browse..."), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "OK"));
        // The wait needs both conditions, so the window is closed only once the train number
        // resolves and the glass pane is no longer shown.
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero("9911") != null && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        // Reopening before the checks makes every assertion below read the data back from the
        // database.
        s.riapri(s.trenoBase);

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("9911");
        assertNotNull(idTreno);
        assertEquals(s.categoria.getID(), s.io.getTreni().getCategoriaTreno(idTreno));
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(idTreno);
        // Times are seconds from midnight: 08:00:00 gives 8 * 3600 = 28800.
        assertEquals(8 * 3600, percorso.get(0).oraPartenza);
        assertEquals(TipoPassaggio.FERMATA, percorso.get(1).tipoPassaggio);
        // BETA's entry carries both times and is expected as a stop, departing at 08:12:00, which
        // is 720 seconds after eight.
        assertEquals(8 * 3600 + 720, percorso.get(1).oraPartenza);
        // GAMMA's 08:25:00 arrival is 25 minutes, 1500 seconds, after eight.
        assertEquals(8 * 3600 + 1500, percorso.get(2).oraArrivo);
    }
}
