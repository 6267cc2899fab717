/*
 * Tests the import of service codes from a CSV file, run through the ImportaServiceCode window.
 * Each test writes a temporary file with a header row and data rows, types its path into the
 * window's first text field, and clicks Import. The import's effect is then awaited on the
 * timetable, the window is closed, and the legs are checked. One scenario is shared by all tests,
 * so each test uses its own train numbers, and a free train whose row comes last tells when the
 * earlier rows have been handled.
 */
package com.cymelia.importazioni.serviceCodeImport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service codes import, through its window: a row gives the train its service code on the
 * legs from the named station on (from the start, with no station), and the timetable is saved.
 */
class ImportaServiceCodeTest {

    /**
     * Built once in apri and closed in chiudi, so trains made by one test stay in place for the
     * next ones.
     */
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRowsGiveTheLegsTheirServiceCode() throws Exception {
        // Three stops give three route entries; the assertions below read the leg of entry 0
        // (ALFA) and entry 1 (BETA).
        IDTreno idTreno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("servicecode", ".csv");
        // The row names BETA as its station, so only the legs from BETA onwards should get SC01.
        Files.write(file.toPath(), List.of("TrainNumber,ServiceCode,FromOCP(optional)", "9901,SC01,BETA"));
        ImportaServiceCode finestra = ScenarioDiProva.chiama(() -> new ImportaServiceCode(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The fields of the file and of the separator, in that order.
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
        });
        // Checking right after the click could run before the import lands, so the test waits
        // until BETA's leg shows the code.
        ScenarioDiProva.aspetta(() -> "SC01".equals(s.io.getTreni().getPercorso(idTreno).get(1).datiPercorsoArco.getServiceCode()));
        // The window is closed with the same closing event a user's click on the close box sends.
        ScenarioDiProva.esegui(() -> finestra.dispatchEvent(new java.awt.event.WindowEvent(finestra, java.awt.event.WindowEvent.WINDOW_CLOSING)));

        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(idTreno);
        // ALFA is before the named station, so its leg keeps no service code.
        assertNull(percorso.get(0).datiPercorsoArco.getServiceCode());
        assertEquals("SC01", percorso.get(1).datiPercorsoArco.getServiceCode());
    }

    @Test
    void aTrainLockedByAnotherUserKeepsItsServiceCode() throws Exception {
        // Train 9903 is a free train listed after the locked one; its code showing marks the end
        // of the import.
        IDTreno bloccato = s.treno("9902", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:25");
        IDTreno libero = s.treno("9903", "ALFA 10:00", "BETA 10:10 10:12", "GAMMA 10:25");
        ((DatiTrenoSingolo) ((InterfacciaOrarioImpl) s.io).mapTreni.get(bloccato)).utenteBlocco = "altro";
        // The rows are read in order, so once the free train has its code the locked one was seen.
        importa(() -> "SC03".equals(s.io.getTreni().getPercorso(libero).get(0).datiPercorsoArco.getServiceCode()), "9902,SC02,", "9903,SC03,");
        // The locked train's first leg still has no code, although its row named SC02 with no
        // station.
        assertNull(s.io.getTreni().getPercorso(bloccato).get(0).datiPercorsoArco.getServiceCode());
    }

    @Test
    void aTrainGroupLockedByAnotherUserKeepsItsServiceCodes() throws Exception {
        // The row below names the group by FAMSC rather than by a train number.
        int idFamiglia = s.famiglia("FAMSC", 9910, ScenarioDiProva.ore(11, 0), 3600, 2, "ALFA 00:00", "BETA 00:10 00:12", "GAMMA 00:25");
        IDTreno libero = s.treno("9904", "ALFA 14:00", "BETA 14:10 14:12", "GAMMA 14:25");
        ((InterfacciaOrarioImpl) s.io).mapFamiglie.get(idFamiglia).utenteBlocco = "altro";
        importa(() -> "SC04".equals(s.io.getTreni().getPercorso(libero).get(0).datiPercorsoArco.getServiceCode()), "FAMSC,SC05,", "9904,SC04,");
        // The group's own route keeps no code on its first leg, since the group is locked by
        // "altro".
        assertNull(s.io.getFamiglie().getPercorsoFamiglia(idFamiglia).get(0).datiFamigliaPercorsoArco.getServiceCode());
    }

    /** Imports the rows through the window, waits for the condition and closes the window. */
    private static void importa(BooleanSupplier fatto, String... righe) throws Exception {
        File file = File.createTempFile("servicecode", ".csv");
        List<String> testo = new ArrayList<>(List.of("TrainNumber,ServiceCode,FromOCP(optional)"));
        testo.addAll(List.of(righe));
        Files.write(file.toPath(), testo);
        ImportaServiceCode finestra = ScenarioDiProva.chiama(() -> new ImportaServiceCode(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 0).setText(file.getAbsolutePath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
        });
        // The caller's condition takes the place of a fixed wait, as in the first test.
        ScenarioDiProva.aspetta(fatto);
        ScenarioDiProva.esegui(() -> finestra.dispatchEvent(new WindowEvent(finestra, WindowEvent.WINDOW_CLOSING)));
    }
}
