/*
 * Builds a scenario with line L1 of three stations, writes semicolon-separated rows to a temporary
 * file and drives the import window. It chooses the file with "Apri" and loads it with "Carica".
 * It then waits until a group whose description is the train number exists and the glass pane is
 * hidden, closes the window, and reopens the scenario so the checks read saved data. Both tests
 * share one scenario opened once, so each uses its own train numbers to keep their groups apart.
 */
package com.cymelia.importazioni.prorail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ProRail planned timetable import, through its window: the rows of a train in the file
 * (number;station;track;arc;category;arrival;departure;trainset) become a train group of ten hourly
 * runs numbered four apart, with the track, category and trainset of the file.
 */
class ImportaPianificatoProrailTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRowsOfATrainBecomeAnHourlyTrainGroup() throws Exception {
        // The track made here is the one the BETA row names in its third field, and its returned
        // id is what the group's middle location must hold.
        int binario = s.binario("BETA", "2", 1);
        File file = File.createTempFile("prorail", ".csv");
        // An empty field leaves out a value: ALFA has no track or arrival, and GAMMA has no track
        // or departure.
        Files.write(file.toPath(), List.of("9901;ALFA;;ALFA-BETA;REG;;0800;ETR",
                "9901;BETA;2;ALFA-BETA;REG;0810;0812;ETR",
                "9901;GAMMA;;BETA-GAMMA;REG;0825;;ETR"));
        ImportaPianificatoProrail finestra = ScenarioDiProva.chiama(() -> new ImportaPianificatoProrail(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Apri"), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Carica"));
        ScenarioDiProva.aspetta(() -> s.io.getFamiglie().getFamigliaDaDescrizione("9901") != null && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        s.riapri(s.trenoBase);

        Integer idFamiglia = s.io.getFamiglie().getFamigliaDaDescrizione("9901");
        assertNotNull(idFamiglia);
        // Ten runs numbered four apart starting from 9901 give 9901, 9905, and so on up to 9901 +
        // 9 * 4 = 9937, which is checked at the end.
        assertEquals(10, s.io.getFamiglie().getNumeroCorse(idFamiglia));
        assertEquals(s.categoria.getID(), s.io.getFamiglie().getCategoriaFamiglia(idFamiglia));
        List<DatiFamigliaPercorsoLocalita> percorso = s.io.getFamiglie().getPercorsoFamiglia(idFamiglia);
        assertEquals(3, percorso.size());
        // The middle location of the group, BETA, must carry the track created above.
        assertEquals(binario, percorso.get(1).getPiazzamento1());
        IDTreno secondo = s.io.getTreni().getIDTrenoDaNumero("9905");
        assertNotNull(secondo);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(secondo));
        // The second run, 9905, leaves one hour after the first: 08:00 plus 3600 seconds gives 9 *
        // 3600.
        assertEquals(9 * 3600, s.io.getTreni().getPercorso(secondo).get(0).oraPartenza);
        // The 08:10 arrival at BETA shifted by one hour is 9 * 3600 + 600.
        assertEquals(9 * 3600 + 600, s.io.getTreni().getPercorso(secondo).get(1).oraArrivo);
        // GAMMA's 08:25 arrival shifted by one hour is 9 * 3600 + 1500.
        assertEquals(9 * 3600 + 1500, s.io.getTreni().getPercorso(secondo).get(2).oraArrivo);
        assertNotNull(s.io.getTreni().getIDTrenoDaNumero("9937"));
    }

    @Test
    void aFileEndingOnARowLeftOutStillGivesTheLastTrainGroup() throws Exception {
        File file = File.createTempFile("prorail", ".csv");
        // The last row names a station the scenario does not have, so it is left out.
        Files.write(file.toPath(), List.of("9801;ALFA;;ALFA-BETA;REG;;0700;ETR",
                "9801;BETA;;ALFA-BETA;REG;0710;;ETR",
                "9801;OMEGA;;BETA-GAMMA;REG;0720;;ETR"));
        ImportaPianificatoProrail finestra = ScenarioDiProva.chiama(() -> new ImportaPianificatoProrail(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Apri"), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Carica"));
        ScenarioDiProva.aspetta(() -> s.io.getFamiglie().getFamigliaDaDescrizione("9801") != null && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        s.riapri(s.trenoBase);

        Integer idFamiglia = s.io.getFamiglie().getFamigliaDaDescrizione("9801");
        assertNotNull(idFamiglia);
        // With the OMEGA row left out, only ALFA and BETA remain. The group is still saved even
        // though the dropped row is the last one of the file.
        assertEquals(2, s.io.getFamiglie().getPercorsoFamiglia(idFamiglia).size());
    }
}
