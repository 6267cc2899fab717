/*
 * Checks the periodicity import window. The train already exists before the file is read. The test
 * fills the path field, clicks Import and calls rilascia in the same event-thread block, then
 * reads the train's first periodicity. The file's second row names a train the scenario lacks;
 * only the known train is checked.
 */
package com.cymelia.importazioni.NetworkRail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.cymelia.base.ScenarioDiProva;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The periodicity import from CSV, through its window: a row's bitmask, from its start date on,
 * becomes the days the train of that number runs (Y or 1 a running day).
 */
class ImportaPeriodicitaCSVTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theBitmaskBecomesTheDaysOfTheTrain() throws Exception {
        // The import changes the days of this existing train.
        s.treno("1A03", "ALFA 08:00", "BETA 08:10");
        File file = File.createTempFile("periodicita", ".csv");
        // The mask starts at index 2, the row's start date. Y and 1 are running days, 0 and N are
        // not, so Y0N1 sets indices 2 and 5, and the days before the start stay false.
        Files.write(file.toPath(), List.of("1A03,2024-01-03,Y0N1", "9Z99,2024-01-01,YYYY"));
        ImportaPeriodicitaCSV finestra = ScenarioDiProva.chiama(() -> new ImportaPeriodicitaCSV(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
            ScenarioDiProva.rilascia(finestra);
        });

        // Seven days cover the start offset plus the whole four-character mask.
        boolean[] giorni = Arrays.copyOf(s.io.getTreni().getPeriodicitaTreno(s.idTreno("1A03")).getFirst().occorrenze, 7);
        assertArrayEquals(new boolean[]{false, false, true, false, false, true, false}, giorni);
    }
}
