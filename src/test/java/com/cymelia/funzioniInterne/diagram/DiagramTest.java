package com.cymelia.funzioniInterne.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal function that loads the diagrams of the trains from a CSV (train;trainset;diagram
 * or train;diagram) before they are saved as rolling stock.
 */
class DiagramTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // A line with no name.
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theLinesOfKnownTrainsAreKeptAndTheOthersReported() throws Exception {
        // Each stop is "station arrival departure"; the first has only a departure and the last
        // only an arrival.
        IDTreno primo = s.treno("5001", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.treno("5002", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:25");
        File csv = File.createTempFile("diagram", ".csv");
        // In order: a line with a trainset, one without, a repeat of 5002, an unknown train, and a
        // line with one part.
        Files.write(csv.toPath(), List.of("5001;ETR;D5", "5002;D6", "5002;D7", "5003;D8", "5001"));

        DatiDiagram dd = new DatiDiagram();
        RisultatiCaricamento ris = dd.caricaDaCSV(csv, s.tipoCodice, s.io);

        // 5002 is named twice, 5003 is no train of the scenario, the last line has one part.
        assertEquals(Set.of(primo), dd.getListDatiDiagram().keySet());
        assertEquals("D5", dd.getListDatiDiagram().get(primo).getDescrizione());
        assertEquals(s.composizione, dd.getListDatiDiagram().get(primo).getComposizione());
        // A repeated train loses all its lines, the first one too. The three errors are 5002, 5003
        // and the one-part line.
        assertEquals(3, ris.getErrori().size());
        // D5 is not yet known, so it is reported as to be created with trainset ETR.
        assertTrue(ris.getWarning().contains("Il diagram D5 non è attualmente presente e verrà creato, associato al trainset ETR"));
    }
}
