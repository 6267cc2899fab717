package com.cymelia.importazioni.JBV;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Jernbanedirektoratet actual running import, through its window: the actual times of the
 * file, against the planned times of the train, become the deviations of its passages on that day
 * (a side the file lacks takes the other side's), with the platform named; a row of an unknown
 * station is skipped.
 */
class ImportaCircolatoJernbanedirektoratetTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Rethrows as unchecked, so the row count can sit inside the wait condition below.
     */
    private static int righe(IDTreno idTreno) {
        try {
            return s.circolato(idTreno).size();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void theActualTimesOfTheFileBecomeActualData() throws Exception {
        IDTreno idTreno = s.treno("9951", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // BETA gets a platform named "2", the name the file gives in its last column.
        int idBinario = s.binario("BETA", "2", 1);
        s.blocca();
        // Day, train, station, planned arrival, planned departure, actual arrival, actual departure, -, -, platform.
        String g = "02.01.2024";
        File file = File.createTempFile("circolato", ".txt");
        // ALFA lacks a planned and an actual arrival, and GAMMA lacks both departures. DELTA is
        // not on the line.
        Files.write(file.toPath(), List.of(g + "\t9951\tALFA\t\t" + g + " 08:00:00\t\t" + g + " 08:02:00",
                g + "\t9951\tBETA\t" + g + " 08:10:00\t" + g + " 08:12:00\t" + g + " 08:13:00\t" + g + " 08:14:00\t\t\t2",
                g + "\t9951\tGAMMA\t" + g + " 08:25:00\t\t" + g + " 08:24:00",
                g + "\t9951\tDELTA\t" + g + " 08:30:00\t\t" + g + " 08:31:00"), StandardCharsets.ISO_8859_1);

        // The button label comes from the bundle in the program's language.
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.importazioni.JBV.testi", TrenoMain.lingua);
        ImportaCircolatoJernbanedirektoratet importa = ScenarioDiProva.chiama(() -> new ImportaCircolatoJernbanedirektoratet(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The upper field is the file, the lower one the log file.
            ScenarioDiProva.componenti(importa.getContentPane(), PlaceHolderTextField.class).stream()
                    .min(Comparator.comparingInt(c -> SwingUtilities.convertPoint(c, 0, 0, importa.getContentPane()).y))
                    .get().setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(importa.getContentPane(), testi.getString("Generic.OK"));
        });
        // Three rows are expected, because DELTA, an unknown station, is skipped.
        ScenarioDiProva.aspetta(() -> righe(idTreno) == 3 && !importa.getGlassPane().isVisible());
        ScenarioDiProva.esegui(importa::close);

        List<int[]> circolato = s.circolato(idTreno);
        // Deviations are in seconds. At ALFA the departure is 08:02 against 08:00, so 120, and the
        // missing arrival takes it too.
        assertArrayEquals(new int[]{1, 1, 120, 120}, circolato.get(0));
        // At BETA the arrival is 08:13 against 08:10, so 180, and the departure 08:14 against
        // 08:12, so 120.
        assertArrayEquals(new int[]{2, 1, 180, 120}, circolato.get(1));
        // GAMMA arrives at 08:24 against 08:25, so -60, and the missing departure takes the same
        // value.
        assertArrayEquals(new int[]{3, 1, -60, -60}, circolato.get(2));
        // Passage 2 is BETA; its platform must be the one made above.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement(
                "SELECT \"IDBinarioStazione\" FROM \"tblCircolato\" WHERE \"IDTreno\"=? AND \"Passaggio\"=2")) {
            ps.setInt(1, idTreno.getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(idBinario, rs.getInt(1));
            }
        }
    }
}
