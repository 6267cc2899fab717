/*
 * Checks the ViziRail import window: a fixed-width file with a STRT record, one record per timing
 * point and an END record becomes one train with that number, its stations in order and their
 * times. A second test checks that closing the window stores its width under the "ViziRailImport"
 * saved values. The file is chosen through the second "Select" button; the test presses Import and
 * then waits first for a train to appear and then for the loading panel to hide before asserting.
 */
package com.cymelia.importazioni.queenslandrail.vizirail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MenuOrario.importaPianificatoQueenslandRailViziRail: a fixed-width ViziRail timetable file
 * (STRT record, timing-point records, END record) chosen in the window becomes a train.
 */
class ViziRailImportFrameTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMA");
        // The collection named in the STRT record must already exist.
        s.collezione("SUBN");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A timing-point record: arrival and departure hhmm plus six-second steps, stop code, station in columns 44-48. */
    private static String nodo(String arrivo, String partenza, String codice, String stazione) {
        // Four blanks, then arrival at 4-8 and departure at 9-13, the code padded to 30 characters
        // at 14-43, then the station.
        return String.format("    %s%s%-30s%s", arrivo, partenza, codice, stazione);
    }

    @Test
    void aViziRailTripBecomesATrain() throws Exception {
        File file = File.createTempFile("vizirail", ".txt");
        file.deleteOnExit();
        // STRT: train number in columns 8-14, days code 254 (every day) in 15-18, collection in 18-22.
        Files.write(file.toPath(), List.of("TTBL header",
                "STRT      1234 254SUBN ",
                nodo("08000", "08000", "D", "ALFA"),
                nodo("08100", "08120", "D", "BETA"),
                nodo("08250", "08250", "D", "GAMA"),
                "END "));

        ViziRailImportFrame finestra = ScenarioDiProva.chiama(() -> new ViziRailImportFrame(s.trenoBase));
        // The file's "Select" button is the second one in the window (the log file's comes first).
        JButton scegli = ScenarioDiProva.componenti(finestra, JButton.class).stream().filter(b -> "Select".equals(b.getText())).toList().get(1);
        SceltaFile.conFile(scegli::doClick, file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra, "Import"));
        // The scenario starts with no trains, so any train in the list comes from this import.
        ScenarioDiProva.aspetta(() -> !s.io.getTreni().getListaIDTreni().isEmpty());
        // The loading panel hides once the trains are saved.
        ScenarioDiProva.aspetta(() -> !finestra.getGlassPane().isVisible());

        List<IDTreno> treni = new ArrayList<>(s.io.getTreni().getListaIDTreni());
        assertEquals(1, treni.size());
        IDTreno idTreno = treni.get(0);
        assertEquals("1234", s.io.getTreni().getNomeTreno(idTreno));
        assertEquals(List.of("ALFA", "BETA", "GAMA"), s.stazioni(idTreno));
        DatiPercorsoLocalita beta = s.io.getTreni().getPercorso(idTreno).get(1);
        // "08100" reads as 0810 plus 0 steps, which is 8 × 3600 + 10 × 60 = 29400.
        assertEquals(8 * 3600 + 600, beta.oraArrivo);
        // "08120" gives 08:12, that is 29520.
        assertEquals(8 * 3600 + 720, beta.oraPartenza);
        assertEquals(8 * 3600 + 25 * 60, s.io.getTreni().getPercorso(idTreno).get(2).oraArrivo);
        // The days code in the STRT record must leave the train with at least one day of running.
        assertNotNull(s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst());
        ScenarioDiProva.rilascia(finestra);
    }

    @Test
    void closingTheWindowSavesItsSize() throws Exception {
        ViziRailImportFrame finestra = ScenarioDiProva.chiama(() -> new ViziRailImportFrame(s.trenoBase));
        // 100 pixels wider than the window opened, so a stored width equal to this can only come
        // from the close.
        int larghezza = finestra.getWidth() + 100;
        ScenarioDiProva.esegui(() -> {
            finestra.setSize(larghezza, finestra.getHeight());
            // Resizing and closing happen in one Swing step, so the close handler reads the new
            // width.
            finestra.dispatchEvent(new WindowEvent(finestra, WindowEvent.WINDOW_CLOSING));
        });
        assertEquals(larghezza, s.trenoBase.getValoriSalvati("ViziRailImport").get("Width"));
    }
}
