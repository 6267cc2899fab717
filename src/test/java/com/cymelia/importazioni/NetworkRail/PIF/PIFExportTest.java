package com.cymelia.importazioni.NetworkRail.PIF;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PIF export, through its window: each active train becomes a header (THD) with its number
 * and days, a stop record (TSP) for each station, a leg record (TMV) along the line between
 * stations, and the file closes with the count of each kind of record.
 */
class PIFExportTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea("ML", 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theTrainsBecomePifRecords() throws Exception {
        s.treno("1A23AB", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("pif", ".pex");
        PIFExport finestra = ScenarioDiProva.chiama(() -> new PIFExport(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "OK"), file);
        // The export writes in the background. Waiting for content and for the glass pane to hide
        // again keeps the window open until the file is done.
        ScenarioDiProva.aspetta(() -> file.length() > 0 && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);

        List<String> righe = Files.readAllLines(file.toPath());
        assertTrue(righe.get(0).startsWith("PIF\t001\tTRENO\t"));
        // The -1 limit keeps trailing empty fields, so field positions hold.
        String[] thd = righe.get(1).split("\t", -1);
        assertEquals("THD", thd[0]);
        assertEquals("1A23AB", thd[3]);
        assertTrue(thd[7].startsWith("YYYYYYY"), thd[7]);
        assertEquals(List.of("ALFA", "08:00:00", "GAMMA", "08:25:00"), List.of(thd[10], thd[11], thd[12], thd[13]));
        assertEquals(3, righe.stream().filter(r -> r.startsWith("TSP")).count());
        List<String> tratte = righe.stream().filter(r -> r.startsWith("TMV")).toList();
        assertEquals(2, tratte.size());
        // The second leg runs BETA to GAMMA on line ML, from the 08:12 departure to the 08:25
        // arrival.
        assertTrue(tratte.get(1).startsWith("TMV\tA\t5\tBETA\tGAMMA\tML\t08:12:00\t08:25:00"), tratte.get(1));
        // The trailer counts one header, three stops and two legs.
        assertTrue(righe.get(righe.size() - 1).startsWith("PIT\tTHD\t1\t0\t0\tTSP\t3\t0\t0\tTMV\t2\t"), righe.get(righe.size() - 1));
    }
}
