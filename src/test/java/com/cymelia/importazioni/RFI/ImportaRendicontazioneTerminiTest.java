package com.cymelia.importazioni.RFI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Roma Termini reports import, through its window: the rows of a report file of the chosen
 * station, whose platforms it matches by name, are read to the end of the file, and the window
 * tells the load is complete. Each row becomes the delay and platform of the planned train passing
 * the station at its scheduled time that day; with the overwrite box unticked a row already
 * recorded stays.
 */
class ImportaRendicontazioneTerminiTest {

    private static ScenarioDiProva s;
    private static int idBinario;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        idBinario = s.binario("BETA", "1", 1);
        s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.treno("9902", "BETA 23:50", "GAMMA 23:58");
        s.blocca();
        // 9902 already has a 60 s departure delay at stop 1, which the file's row for it has to
        // leave as it is.
        s.registraCircolato(s.idTreno("9902"), 1, 1, null, 60);
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** Loads the file for BETA through the window, checks it tells the load is complete, and closes it. */
    private static void carica(File file) throws Exception {
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.importazioni.RFI.testi", TrenoMain.lingua);
        ImportaRendicontazioneTermini finestra = ScenarioDiProva.chiama(() -> new ImportaRendicontazioneTermini(s.trenoBase));
        ScenarioDiProva.esegui(() -> ScenarioDiProva.componente(finestra.getContentPane(), JComboBox.class,
                c -> ((javax.swing.DefaultComboBoxModel<?>) c.getModel()).getIndexOf("BETA") >= 0).setSelectedItem("BETA"));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("ImportaRendicontazioneTermini.scegliFile")), file);
        JProgressBar barra = ScenarioDiProva.trova(finestra.getContentPane(), JProgressBar.class);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("ImportaRendicontazioneTermini.carica")));
        // The bar reaches 1 when the load ends.
        ScenarioDiProva.aspetta(() -> barra.getValue() == 1);

        assertEquals(testi.getString("ImportaRendicontazioneTermini.elaborazioneCompletata"), barra.getString());
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("Generic.Annulla")));
    }

    @Test
    void theRowsOfAReportFileAreReadToTheEnd() throws Exception {
        // Scheduled yy_MM_dd HH:mm:ss | reserved | line type | actual | platform; the second row
        // crosses midnight.
        File file = File.createTempFile("termini", ".storAscii");
        // 9901 reaches BETA at 08:13, 180 s after its 08:10 arrival. 9902 leaves BETA at 00:10 the
        // next day, 20 minutes after its 23:50 departure.
        Files.write(file.toPath(), List.of("24_01_02 08:10:00| |R|24_01_02 08:13:00|1",
                "24_01_02 23:50:00| |R|24_01_03 00:10:00|1"), Charset.forName("Cp1252"));
        carica(file);
        IDTreno idTreno = s.idTreno("9901");
        assertArrayEquals(new int[]{2, 1, 180, -99999}, s.circolato(idTreno).get(0));
        // The delay is still 60, not 1200, because the overwrite box is unticked and the recorded
        // row stays.
        assertArrayEquals(new int[]{1, 1, -99999, 60}, s.circolato(s.idTreno("9902")).get(0));
        // The stored platform is the id of BETA platform 1.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("SELECT \"IDBinarioStazione\" FROM \"tblCircolato\" WHERE \"IDTreno\"=?")) {
            ps.setInt(1, idTreno.getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(idBinario, rs.getInt(1));
            }
        }
    }

    @Test
    void aReportFileEndingWithABlankLineIsReadToTheEnd() throws Exception {
        File file = File.createTempFile("termini", ".storAscii");
        // A blank last line must not stop the read before the end.
        Files.write(file.toPath(), List.of("24_01_04 08:10:00| |R|24_01_04 08:12:00|1", ""), Charset.forName("Cp1252"));
        carica(file);
        List<int[]> circolato = s.circolato(s.idTreno("9901"));
        // 4 January at 08:12 against 08:10 is 120 s, day 3, and it is checked as the last row of
        // 9901.
        assertArrayEquals(new int[]{2, 3, 120, -99999}, circolato.get(circolato.size() - 1));
    }
}
