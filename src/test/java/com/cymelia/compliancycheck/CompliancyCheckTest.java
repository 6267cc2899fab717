/*
 * Drives the compliancy check through its window against a scenario with two trains, one stopping
 * at BETA and one passing it. A requirements CSV is chosen through the load button. The test waits
 * for the FixDati window, confirms the station matching there and starts the check. It then waits
 * for the errors file to appear and reads its rows.
 */
package com.cymelia.compliancycheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MenuGrafici.compliancyCheck through its window: the requirements are read from a CSV file, the
 * station names are confirmed in the correction window, and the check writes its errors file in
 * the "errors" folder beside the requirements.
 */
class CompliancyCheckTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // Passes BETA without stopping.
        s.treno("9902", "ALFA 09:00", "BETA 09:10 09:10", "GAMMA 09:25");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRequirementsFileIsCheckedAndTheErrorsWritten() throws Exception {
        File cartella = Files.createTempDirectory("cc").toFile();
        File requisiti = new File(cartella, "linea.csv");
        // Two ST lines name ALFA and GAMMA as mandatory, and an MS line names BETA.
        Files.write(requisiti.toPath(), List.of("ST;ALFA;Station A;Mandatory", "ST;GAMMA;Station B;Mandatory", "MS;BETA"));

        // Button labels come from the program's bundle in its language, so clicks find the same
        // text the window shows.
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.compliancycheck.testi", TrenoMain.lingua);
        CompliancyCheck finestra = ScenarioDiProva.chiama(() -> new CompliancyCheck(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra, testi.getString("CompliancyCheck.apriApproveButton")), requisiti);
        // The station names of the file are matched to the scenario's and confirmed.
        ScenarioDiProva.aspetta(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof FixDati && w.isShowing()));
        // The shown FixDati window is taken from all open windows, since the test holds no
        // reference to it.
        FixDati correzione = (FixDati) Arrays.stream(Window.getWindows()).filter(w -> w instanceof FixDati && w.isShowing()).findFirst().get();
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(correzione, testi.getString("CompliancyCheck.conferma")));
        // Only after the confirmation is the check started.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra, testi.getString("CompliancyCheck.EffettuaCompliancyCheck")));

        // The errors file is named after the requirements file, in an errors folder beside it.
        File errori = new File(cartella, "errors/linea-errors.csv");
        ScenarioDiProva.aspetta(errori::exists);
        List<String> righe = Files.readAllLines(errori.toPath());
        // The NMS row names 9902, whose arrival and departure at BETA coincide. 9901 stops at BETA
        // and appears in no row.
        assertTrue(righe.contains("NMS;9902;BETA"), righe.toString());
        assertTrue(righe.stream().noneMatch(r -> r.contains("9901")), righe.toString());
        ScenarioDiProva.esegui(finestra::close);
    }
}
