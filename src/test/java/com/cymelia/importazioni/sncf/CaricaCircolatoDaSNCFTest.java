package com.cymelia.importazioni.sncf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SNCF actual running import in its first format, through its window: each line's delay lands
 * on the planned train's passage at the location, on the side its event gives (A arrival, D
 * departure, P both); the lines of an unknown train are skipped.
 */
class CaricaCircolatoDaSNCFTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A line of the first format on 2 January 2024: train, location, event and delay in seconds. */
    private static String riga(String treno, String localita, String evento, String ritardo) {
        // The fields are separated by ';' at fixed positions: train 3rd, location 5th, event 11th,
        // delay 14th. The date is always 02/01/2024.
        return "1;02/01/2024;" + treno + ";87;" + localita + ";;;;;;" + evento + ";;;" + ritardo;
    }

    @Test
    void theDelaysOfTheLinesBecomeActualRunning() throws Exception {
        IDTreno idTreno = s.treno("9971", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.blocca();
        File file = File.createTempFile("sncf", ".csv");
        // No train 9999 is planned in the scenario, so its line must be skipped. Three passages
        // are expected, not four.
        Files.write(file.toPath(), List.of("Id;Date;Train;Code;Localisation;;;;;;Evenement;;;Retard",
                riga("9971", "ALFA", "D", "120"), riga("9971", "BETA", "P", "60"), riga("9971", "GAMMA", "A", "-60"),
                riga("9999", "ALFA", "D", "300")), StandardCharsets.ISO_8859_1);
        CaricaCircolatoDaSNCF finestra = ScenarioDiProva.chiama(() -> new CaricaCircolatoDaSNCF(s.trenoBase));
        // The log file has a "Browse..." button too, disabled while the log goes to a window.
        SceltaFile.conFile(() -> ScenarioDiProva.componente(finestra.getContentPane(), JButton.class,
                b -> b.isEnabled() && "Browse...".equals(b.getText())).doClick(), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "OK"));
        ScenarioDiProva.aspetta(() -> {
            try {
                // The read can throw checked exceptions, so they are rethrown unchecked inside the
                // condition.
                return s.circolato(idTreno).size() == 3 && !finestra.getGlassPane().isVisible();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        ScenarioDiProva.esegui(finestra::close);

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(3, circolato.size());
        // D fills only the last field (120), A only the third (-60), and P both (60, 60). The side
        // an event leaves out holds -99999.
        assertArrayEquals(new int[]{1, 1, -99999, 120}, circolato.get(0));
        assertArrayEquals(new int[]{2, 1, 60, 60}, circolato.get(1));
        assertArrayEquals(new int[]{3, 1, -60, -99999}, circolato.get(2));
    }
}
