package com.cymelia.importazioni.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Duplicating train groups from CSV, through the window: each departure time of a line (group,
 * direction, reference station, times) becomes a train of the group's route, numbered after the
 * group and saved with the scenario.
 */
class DuplicaFamiglieDaCSVTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The window creates trains on the event thread, so the engine is opened there, as the program opens it.
        s = ScenarioDiProva.chiama(() -> ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA"));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void eachTimeOfTheFileBecomesATrainOfTheGroup() throws Exception {
        // Group FA starts at 06:00 and has two hourly runs; its legs are ALFA 00:00, BETA
        // 00:10-00:11, GAMMA 00:20.
        famiglia("Base", "FA", 1000);
        // The reference station is BETA, which the group leaves 11 minutes after its start.
        duplica("FA;A;BETA;08:11:00;09:41:00", "FX;A;BETA;08:00:00", "short;line");

        // The duplicated trains are named group, direction and run index: FA.A1 is the first time,
        // 08:11:00.
        IDTreno primo = s.idTreno("FA.A1");
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(primo));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(primo);
        // The time at BETA is the group's departure there, 11 minutes in, so 08:11 - 11 min =
        // 08:00 at ALFA.
        assertEquals(ScenarioDiProva.secondi("08:00"), percorso.get(0).oraPartenza);
        assertEquals(ScenarioDiProva.secondi("08:10"), percorso.get(1).oraArrivo);
        assertEquals(ScenarioDiProva.secondi("08:20"), percorso.get(2).oraArrivo);
        // The second time gives 09:41 - 11 min = 09:30.
        assertEquals(ScenarioDiProva.secondi("09:30"), s.io.getTreni().getPercorso(s.idTreno("FA.A2")).get(0).oraPartenza);
        assertEquals(s.idCollezione, s.io.getTreni().getCollezioneTreno(primo));
        assertNull(s.io.getTreni().getIDTrenoDaNumero("FA.A3"));
        // The new train has a trainset from its first passage.
        assertNotNull(s.io.getTreni().getComposizioneTreno(primo, 1));
    }

    @Test
    void aTimeAtTheLastStationOfTheGroupGivesTheTrainArrivingThen() throws Exception {
        // The scenario is shared by the tests, so each test uses its own collection and group
        // name.
        famiglia("Base FB", "FB", 2000);
        // The reference station is GAMMA, the end of the group's route, reached 20 minutes after its start.
        duplica("FB;A;GAMMA;08:20:00");

        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(s.idTreno("FB.A1"));
        // The time at GAMMA is an arrival 20 minutes in, so 08:20 - 20 min = 08:00.
        assertEquals(ScenarioDiProva.secondi("08:00"), percorso.get(0).oraPartenza);
        assertEquals(ScenarioDiProva.secondi("08:20"), percorso.get(2).oraArrivo);
    }

    /** A group of two runs, of the given name and first number, in a new collection of the given name; saved. */
    private static void famiglia(String collezione, String nome, int numeroPrimo) throws Exception {
        // The group is built on the event thread, like the window's work.
        ScenarioDiProva.chiama(() -> {
            s.collezione(collezione);
            int idFamiglia = s.famiglia(nome, numeroPrimo, ScenarioDiProva.ore(6, 0), 3600, 2, "ALFA 00:00", "BETA 00:10 00:11", "GAMMA 00:20");
            // The group's own trains numbered numeroPrimo, numeroPrimo + 2, so that the names nome.A1... are free.
            s.io.getFamiglie().setStepSomma(idFamiglia, 2);
            s.io.getFamiglie().setShiftSimmetrico(idFamiglia, 1);
            s.salva();
            return idFamiglia;
        });
    }

    /** Duplicates the groups from a CSV file of the given lines through the window, then saves and reopens the scenario. */
    private static void duplica(String... righe) throws Exception {
        File file = File.createTempFile("famiglie", ".csv");
        Files.write(file.toPath(), List.of(righe));

        DuplicaFamiglieDaCSV finestra = ScenarioDiProva.chiama(() -> new DuplicaFamiglieDaCSV(s.trenoBase));
        // The file chooser opened by the click is answered with the file.
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Browse..."), file);
        // OK duplicates the groups. Cancel comes only afterwards, to close the window.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "OK"));
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Cancel"));
        ScenarioDiProva.esegui(() -> {
            // The checks then read the trains as stored after a reopen, not as held in memory.
            s.salva();
            s.riapri(s.trenoBase);
        });
    }
}
