/*
 * Checks the ZIP import of actual running: each text row gives a train number, a category, arrival
 * and departure delays in minutes and a station, and the delays are stored in seconds against that
 * train's passages. Two planned trains are set up once for the class. Each test writes a one-file
 * archive, chooses it through the window, waits for the file list to show it, starts the load and
 * waits for the Go button to be enabled again before closing the window and reading the stored
 * rows through s.circolato.
 */
package com.cymelia.importazioni.RFI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The actual running import from ZIP archives, through its window: the delays in minutes of the
 * text files of an archive are stored, in seconds, against the passages of the planned train of
 * that number and category; rows of an unknown train are skipped.
 */
class ImportaCircolatoZIPTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // Both trains run ALFA, BETA, GAMMA, so BETA is their second passage and GAMMA their
        // third.
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.treno("9951", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.treno("9953", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:25");
        s.blocca();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theDelaysOfTheArchiveBecomeActualData() throws Exception {
        IDTreno idTreno = s.idTreno("9951");
        // Train; date; ...; category; arrival delay; departure delay; ...; ...; station.
        File zip = File.createTempFile("circolato", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("circolato.txt"));
            // Rows are joined with CRLF; the 9999 row names no planned train and must be skipped,
            // so only three rows are stored from four.
            out.write(String.join("\r\n", "9999;02/01/2024;1;REG;+5;+5;;;ALFA",
                    "9951;02/01/2024;1;REG; ;+2;;;ALFA", "9951;02/01/2024;1;REG;+3;+2,5;;;BETA",
                    "9951;02/01/2024;1;REG;+1; ;;;GAMMA").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        ImportaCircolatoZIP finestra = ScenarioDiProva.chiama(() -> new ImportaCircolatoZIP(s.trenoBase));
        SceltaFile.conFile(finestra.jButtonOpen::doClick, zip);
        // One entry in the list means the archive was read and its file is ready to load.
        ScenarioDiProva.aspetta(() -> ScenarioDiProva.trova(finestra.getContentPane(), JList.class).getModel().getSize() == 1);
        ScenarioDiProva.esegui(finestra.jButtonGo::doClick);
        // The loader gives the buttons back at its end.
        ScenarioDiProva.aspetta(finestra.jButtonGo::isEnabled);
        ScenarioDiProva.esegui(finestra::close);

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(3, circolato.size());
        // ALFA has a blank arrival and +2 departure: 2 minutes become 120 seconds, and the blank
        // slot holds -99999.
        assertArrayEquals(new int[]{1, 1, -99999, 120}, circolato.get(0));
        // BETA has +3 and +2,5 with a decimal comma: 3 × 60 = 180 and 2.5 × 60 = 150.
        assertArrayEquals(new int[]{2, 1, 180, 150}, circolato.get(1));
        // GAMMA has +1 arrival (60) and a blank departure.
        assertArrayEquals(new int[]{3, 1, 60, -99999}, circolato.get(2));
    }

    @Test
    void withoutOverwriteTheReportsAlreadyStoredAreKept() throws Exception {
        IDTreno idTreno = s.idTreno("9953");
        // A report already stored for BETA with 600 in both slots; the archive brings 180 and 120
        // for the same passage.
        s.registraCircolato(idTreno, 2, 1, 600, 600);
        File zip = File.createTempFile("circolato", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("circolato.txt"));
            out.write(String.join("\r\n", "9953;02/01/2024;1;REG;+3;+2;;;BETA",
                    "9953;02/01/2024;1;REG;+1; ;;;GAMMA").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        ImportaCircolatoZIP finestra = ScenarioDiProva.chiama(() -> new ImportaCircolatoZIP(s.trenoBase));
        // The window's only check box is cleared before the load; with it off the BETA row of the
        // archive must not replace the stored one.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.trova(finestra.getContentPane(), JCheckBox.class).setSelected(false));
        SceltaFile.conFile(finestra.jButtonOpen::doClick, zip);
        ScenarioDiProva.aspetta(() -> ScenarioDiProva.trova(finestra.getContentPane(), JList.class).getModel().getSize() == 1);
        ScenarioDiProva.esegui(finestra.jButtonGo::doClick);
        ScenarioDiProva.aspetta(finestra.jButtonGo::isEnabled);
        ScenarioDiProva.esegui(finestra::close);

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(2, circolato.size());
        // BETA still holds 600/600, while GAMMA, which had no report, is added from the archive.
        assertArrayEquals(new int[]{2, 1, 600, 600}, circolato.get(0));
        assertArrayEquals(new int[]{3, 1, 60, -99999}, circolato.get(1));
    }
}
