package com.cymelia.importazioni.mrt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The import of simulated running times into train groups, through its window: the times of the
 * group's trains in the simulation output (rows after the "Course" line) become the minimum running
 * times of the group's legs, the longest of its trains on each leg.
 */
class ImportaMRTFamiglieFrameTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A row of the simulation output: train, station, arrival and departure in seconds. */
    private static String riga(String treno, String stazione, int arrivo, int partenza) {
        // The fields are tab-separated: train, station, five unused fields, arrival, one unused
        // field, departure. -1 stands where a stop has no such time.
        return treno + "\t" + stazione + "\tx\tx\tx\tx\tx\t" + arrivo + "\tx\t" + partenza;
    }

    @Test
    void theSimulatedTimesBecomeTheMinimumRunningTimesOfTheGroup() throws Exception {
        // Group FA starts at 08:00 with two hourly runs.
        int idFamiglia = s.famiglia("FA", 1000, ScenarioDiProva.ore(8, 0), 3600, 2, "ALFA 00:00", "BETA 00:10 00:11", "GAMMA 00:20");
        // Only rows after the "Course" line are read.
        List<String> righe = new ArrayList<>(List.of("Simulation output", "Course\tStation\t..."));
        int partenza = 8 * 3600;
        int corsa = 0;
        for (IDTreno idTreno : s.io.getFamiglie().getTreniFamiglia(idFamiglia)) {
            String numero = s.io.getTreni().getNumeroTreno(idTreno);
            // The post-increment gives the first run 08:00 and corsa 1, the second 09:00 and corsa
            // 2.
            int inizio = partenza + 3600 * corsa++;
            // The second run is slower from BETA to GAMMA.
            righe.add(riga(numero, "ALFA", -1, inizio));
            righe.add(riga(numero, "BETA", inizio + 540, inizio + 600));
            // BETA to GAMMA takes 480 s on the first run and 500 s on the second.
            righe.add(riga(numero, "GAMMA", inizio + 600 + (corsa == 2 ? 500 : 480), -1));
        }
        File file = File.createTempFile("mrt", ".txt");
        Files.write(file.toPath(), righe);
        ImportaMRTFamiglieFrame finestra = ScenarioDiProva.chiama(() -> new ImportaMRTFamiglieFrame(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Browse..."), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import"));
        // The import runs in the background. The test waits for the slower leg's 500.
        ScenarioDiProva.aspetta(() -> Integer.valueOf(500).equals(s.io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(1).datiFamigliaPercorsoArco.tempoPercorrenzaMinimo));
        ScenarioDiProva.esegui(finestra::close);

        List<DatiFamigliaPercorsoLocalita> percorso = s.io.getFamiglie().getPercorsoFamiglia(idFamiglia);
        // ALFA to BETA takes 540 s on both runs. BETA to GAMMA takes the longest, 500 over 480.
        assertEquals(540, percorso.get(0).datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
        assertEquals(500, percorso.get(1).datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
    }
}
