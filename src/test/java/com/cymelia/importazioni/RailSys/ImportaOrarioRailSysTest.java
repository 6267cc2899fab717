package com.cymelia.importazioni.RailSys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RailSys timetable import, through its window: the trains of a RailSys XML file are created
 * with their class as category and saved; a train of an unknown class is skipped.
 */
class ImportaOrarioRailSysTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The window saves the import, so the engine is opened on the event thread, as the program opens it.
        s = ScenarioDiProva.chiama(() -> ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA"));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theTrainsOfTheFileAreCreatedAndOnesOfUnknownClassSkipped() throws Exception {
        File file = File.createTempFile("railsys", ".xml");
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><railsys><timetable>"
                + "<train number=\"T1\" name=\"9931\" class=\"REG\" typeNumber=\"ETR\"><timetableentries>"
                + "<entry stationID=\"ALFA\" departure=\"08:00:00\" type=\"stop\"/>"
                + "<entry stationID=\"BETA\" arrival=\"08:10:00\" departure=\"08:10:00\" type=\"pass\"/>"
                + "<entry stationID=\"GAMMA\" arrival=\"08:25:00\" type=\"stop\"/>"
                + "</timetableentries></train>"
                + "<train number=\"T2\" name=\"9932\" class=\"IC\" typeNumber=\"ETR\"><timetableentries>"
                + "<entry stationID=\"ALFA\" departure=\"09:00:00\" type=\"stop\"/>"
                + "<entry stationID=\"BETA\" arrival=\"09:10:00\" type=\"stop\"/>"
                + "</timetableentries></train></timetable></railsys>");
        // Built on the event thread, as the program builds it.
        ImportaOrarioRailSys importa = ScenarioDiProva.chiama(() -> new ImportaOrarioRailSys(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The window's first text field takes the file path.
            ScenarioDiProva.componente(importa.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(importa.getContentPane(), "Import");
        });
        // The import counts as finished once the glass pane is hidden again.
        ScenarioDiProva.aspetta(() -> !importa.getGlassPane().isVisible());
        // A save after the import still works; the trains are read back from the database.
        ScenarioDiProva.chiama(() -> s.treno("9939", "ALFA 12:00", "BETA 12:10"));
        ScenarioDiProva.esegui(() -> {
            // Closing and reopening reloads the engine, so the checks below read what the database
            // holds and not what the window left in memory.
            importa.close();
            s.riapri(s.trenoBase);
        });

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("9931");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // The BETA entry of type "pass" becomes a passage without a stop.
        assertEquals(TipoPassaggio.TRANSITO, s.io.getTreni().getPercorso(idTreno).get(1).tipoPassaggio);
        // GAMMA's arrival 08:25:00 is 28800 + 1500 seconds.
        assertEquals(8 * 3600 + 1500, s.io.getTreni().getPercorso(idTreno).get(2).oraArrivo);
        // 9932 has class IC and is never created.
        assertNull(s.io.getTreni().getIDTrenoDaNumero("9932"));
    }
}
