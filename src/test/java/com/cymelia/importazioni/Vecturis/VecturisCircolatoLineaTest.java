/*
 * Tests the Vecturis line running import by driving its window and then reading the rows it
 * stores. The test class opens one shared scenario with line L1 over ALFA, BETA and GAMMA, sets
 * its kilometres, and saves it before any test runs. Each test adds its own planned train, writes
 * a CSV file, and types the file path into the window. It then presses OK and Close on the event
 * thread, and checks tblCircolatoLinea2 for the rows stored against that train.
 */
package com.cymelia.importazioni.Vecturis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiLineaProgressive;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Vecturis line running import, through its window: a row at a kilometre of the line lands
 * at that point of the arc the planned train takes there; a row off the line's kilometres lands
 * at the station it names.
 */
class VecturisCircolatoLineaTest {

    /**
     * Shared by both tests, so each one uses its own train number and file number (9901 and 9801)
     * and reads back only the rows of its own planned train.
     */
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
        // Kilometres grow from 0 at the first arc of the line.
        DatiLineaProgressive dlp = new DatiLineaProgressive();
        // One progressive record starting at arc 1 with increasing kilometres; this is the frame
        // against which the file's kilometre column is placed on the line.
        dlp.idLinea = s.idLinea;
        dlp.progressivaArco = 1;
        dlp.kmCrescente = true;
        s.io.getInfrastruttura().setProgressiveLinea(s.idLinea, new ArrayList<>(List.of(dlp)));
        // Saved so that the kilometre settings are stored with the scenario before a test opens
        // the import window.
        s.salva();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRowsOfTheFileBecomeLineRunning() throws Exception {
        // The train runs from ALFA at 08:00 to BETA at 08:10, leaves BETA at 08:12 and reaches
        // GAMMA at 08:25. The file row at 08:05 therefore falls on the ALFA–BETA arc, and the row
        // at 08:26 falls at GAMMA.
        s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("vecturis", ".csv");
        // The train number of the file, without its first character and the third to fifth, is
        // the planned one.
        Files.write(file.toPath(), List.of("L1,X99YY01,x,02/01/2024,08:05:00,,5000", "L1,X99YY01,x,02/01/2024,08:26:00,GAMMA,99999"));
        // The window is built on the event thread and handed back to the test.
        VecturisCircolatoLinea finestra = ScenarioDiProva.chiama(() -> new VecturisCircolatoLinea(s.trenoBase));
        // The path is set before OK is clicked, and the window is closed right after. The query
        // below has no wait of its own.
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "OK");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Close");
        });

        List<String> righe = new ArrayList<>();
        // The query selects by IDTrenoModello, the id of the planned train, and orders by Ora so
        // the rows line up with the file's times.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement(
                "SELECT \"NumeroTreno\", \"Giornata\", \"IDArco\", \"Progressiva\", \"Ora\" FROM \"tblCircolatoLinea2\" WHERE \"IDTrenoModello\"=? ORDER BY \"Ora\"")) {
            ps.setInt(1, s.idTreno("9901").getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row becomes one string of number, day, arc, kilometre and time, so a
                    // single assertEquals compares every field and shows them all on a mismatch.
                    righe.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5));
                }
            }
        }
        int alfaBeta = s.idArco(s.id("ALFA"), s.id("BETA"));
        int betaGamma = s.idArco(s.id("BETA"), s.id("GAMMA"));
        // The file's train number is stored as written. The row with kilometre 5000 and no station
        // stays at 5000 on ALFA–BETA. The GAMMA row, whose kilometre 99999 is off the line, is
        // placed at 9999 on BETA–GAMMA, the arc the train takes into GAMMA.
        assertEquals(List.of("X99YY01 1 " + alfaBeta + " 5000 " + ScenarioDiProva.secondi("08:05"),
                "X99YY01 1 " + betaGamma + " 9999 " + ScenarioDiProva.secondi("08:26")), righe);
    }

    @Test
    void aRowWithADecimalKilometreIsLeftOutAndTheNextRowsStillImported() throws Exception {
        s.treno("9801", "ALFA 07:00", "BETA 07:10 07:12", "GAMMA 07:25");
        File file = File.createTempFile("vecturis", ".csv");
        // The first row has the kilometre 5000.5, and the second is a plain 6000 at 07:06.
        Files.write(file.toPath(), List.of("L1,X98YY01,x,02/01/2024,07:05:00,,5000.5", "L1,X98YY01,x,02/01/2024,07:06:00,,6000"));
        VecturisCircolatoLinea finestra = ScenarioDiProva.chiama(() -> new VecturisCircolatoLinea(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "OK");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Close");
        });

        List<Integer> ore = new ArrayList<>();
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement(
                "SELECT \"Ora\" FROM \"tblCircolatoLinea2\" WHERE \"IDTrenoModello\"=? ORDER BY \"Ora\"")) {
            ps.setInt(1, s.idTreno("9801").getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ore.add(rs.getInt(1));
                }
            }
        }
        // Only the 07:06 row is stored: the decimal row is dropped and the import carries on.
        assertEquals(List.of(ScenarioDiProva.secondi("07:06")), ore);
    }
}
