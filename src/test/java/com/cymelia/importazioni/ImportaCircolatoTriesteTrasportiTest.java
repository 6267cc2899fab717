package com.cymelia.importazioni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Trieste Trasporti actual running import, through its window: the actual times of a run's
 * passages on a weekday become its deviations from the planned train of that number (at the first
 * stop only the departure, at the last only the arrival); other kinds of rows and weekend days are
 * left out.
 */
class ImportaCircolatoTriesteTrasportiTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 1000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theActualTimesBecomeDeviations() throws Exception {
        IDTreno idTreno = s.treno("17001", "ALFA 08:00", "BETA 08:10 08:11", "GAMMA 08:20");
        s.blocca();
        File file = File.createTempFile("trieste", ".csv");
        // The row of type 1 and the row on a weekend day are left out. The passage number gives
        // the stop, and the dates fall on days 1, 5 and 2.
        Files.write(file.toPath(), List.of("DATA;CORSA;PASSAGGIO;X;X;X;ARRIVO;PARTENZA;TIPO",
                "2024/01/02;17001;2;x;x;x;08:11:00;08:13:00;2", "2024/01/02;17001;3;x;x;x;08:19:00;08:19:00;1",
                "2024/01/06;17001;3;x;x;x;08:25:00;08:25:00;2",
                "2024/01/03;17001;1;x;x;x;08:00:00;08:01:00;2", "2024/01/03;17001;3;x;x;x;08:22:00;08:22:00;2"));
        ImportaCircolatoTriesteTrasporti finestra = ScenarioDiProva.chiama(() -> new ImportaCircolatoTriesteTrasporti(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Load"), file);
        ScenarioDiProva.aspetta(() -> {
            try {
                // The import runs away from the event thread. The test waits until data have been
                // written and the glass pane is hidden again.
                return !s.circolato(idTreno).isEmpty() && !finestra.getGlassPane().isVisible();
            } catch (Exception ex) {
                // The lambda cannot throw the checked exception of circolato, so it is wrapped.
                throw new RuntimeException(ex);
            }
        });
        ScenarioDiProva.esegui(finestra::close);

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(3, circolato.size());
        // Day 1, BETA: arrival 08:11 against 08:10 is 60 s late, and departure 08:13 against 08:11
        // is 120 s.
        assertArrayEquals(new int[]{2, 1, 60, 120}, circolato.get(0));
        // Day 2, ALFA: only the departure counts, 08:01 against 08:00. The arrival given in the
        // file is ignored.
        assertArrayEquals(new int[]{1, 2, -99999, 60}, circolato.get(1));
        // Day 2, GAMMA: only the arrival counts, 08:22 against 08:20.
        assertArrayEquals(new int[]{3, 2, 120, -99999}, circolato.get(2));
    }
}
