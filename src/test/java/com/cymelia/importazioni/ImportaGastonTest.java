package com.cymelia.importazioni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The actual running import from GASTON archives, through its window: the arrival and departure
 * records of an entry, under a folder named after the day, are stored as deviations in seconds from
 * the passages of the planned train of that number at the stations of that code.
 */
class ImportaGastonTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "AAA", "BBB", "CCC");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A record: type, 4 bytes, time hhmmss, 1 byte, station, platform, train, 20 bytes. */
    private static String record(char tipo, String ora, String stazione, String treno) {
        return tipo + "0000" + ora + " " + stazione + "   " + treno + " ".repeat(20);
    }

    @Test
    void theRecordsOfTheArchiveBecomeActualData() throws Exception {
        IDTreno idTreno = s.treno("9961", "AAA 08:00", "BBB 08:10 08:12", "CCC 08:25");
        s.blocca();
        File zip = File.createTempFile("gaston", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("gaston/02012024/treni"));
            out.write((record('D', "080300", "AAA", "9961  ") + record('A', "081200", "BBB", "9961  ")
                    + record('D', "081400", "BBB", "9961  ")).getBytes(StandardCharsets.ISO_8859_1));
            out.closeEntry();
        }
        TrenoMain.defaultData.salvataggi.computeIfAbsent("ImportaGaston", k -> new HashMap<>()).put("TipoCodice", s.tipoCodice.getID());
        ImportaGaston finestra = ScenarioDiProva.chiama(() -> new ImportaGaston(s.trenoBase));
        SceltaFile.conFile(finestra.jButtonOpen::doClick, zip);
        ScenarioDiProva.aspetta(() -> finestra.jFileList.getModel().getSize() == 1);
        ScenarioDiProva.esegui(finestra.jButtonGo::doClick);
        String completata = finestra.testi.getString("ImportaGaston.elaborazioneCompletata");
        ScenarioDiProva.aspetta(() -> completata.equals(finestra.jProgressBar.getString()));
        ScenarioDiProva.esegui(finestra.jButtonAnnulla::doClick);

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(2, circolato.size());
        assertArrayEquals(new int[]{1, 1, -99999, 180}, circolato.get(0));
        assertArrayEquals(new int[]{2, 1, 120, 120}, circolato.get(1));
    }
}
