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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RailSys timetable import: the trains of a RailSys XML file are created with their class as
 * category; a train of an unknown class is skipped.
 */
class ImportaOrarioRailSysTest {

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
        ImportaOrarioRailSys importa = new ImportaOrarioRailSys(s.trenoBase);
        importa.importa(file, s.tipoCodice);
        s.io.salvaDatiComuniEOrario();
        importa.close();

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("9931");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        assertEquals(TipoPassaggio.TRANSITO, s.io.getTreni().getPercorso(idTreno).get(1).tipoPassaggio);
        assertEquals(8 * 3600 + 1500, s.io.getTreni().getPercorso(idTreno).get(2).oraArrivo);
        assertNull(s.io.getTreni().getIDTrenoDaNumero("9932"));
    }
}
