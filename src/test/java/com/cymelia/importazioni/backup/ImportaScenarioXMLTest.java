/*
 * Exports a scenario with one train to an XML file, then brings it back through the
 * ImportaScenarioXML window into a newly created, empty scenario. The OK click opens a file
 * chooser, which SceltaFile answers with the exported file. The test waits for the window to close
 * itself, reopens the scenario, and checks the stations, the train's route and a departure time.
 */
package com.cymelia.importazioni.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MenuScenario.importaXML: a scenario exported by EsportaScenarioXML to a file is imported through
 * the ImportaScenarioXML window into a new, empty scenario.
 */
class ImportaScenarioXMLTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The line is created without a name, over three stations.
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aBackupFileIsImportedThroughTheWindowIntoANewScenario() throws Exception {
        s.treno("9921", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File file = File.createTempFile("scenario", ".xml");
        // The export file is deleted when the JVM exits.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // Every boolean option of the export is passed as true.
            EsportaScenarioXML.exportScenarioBackup(s.trenoMain, s.trenoBase, s.io, out, true, true, true, true, true, true, true, true, true);
        }

        // The new scenario is selected, so the import lands in a scenario other than the one
        // exported.
        s.scegli(s.nuovoScenario("Scenario importato", "2024-01-01", "2024-01-31", true));
        ImportaScenarioXML finestra = ScenarioDiProva.chiama(() -> new ImportaScenarioXML(s.trenoBase));
        // The OK label is read from the bundle in the program's current language, so the click
        // finds the button whatever that language is.
        String ok = ResourceBundle.getBundle("com.cymelia.importazioni.testi", TrenoMain.lingua).getString("Generic.OK");
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra, ok), file);
        // The window closes itself once the import is done and its message is answered.
        ScenarioDiProva.aspetta(() -> !finestra.isDisplayable());
        // The scenario is reopened so that the checks read what the import stored.
        s.riapri(s.trenoBase);

        assertEquals(3, s.io.getInfrastruttura().mapLocalita().size());
        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("9921");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // 8 * 3600 + 720 is 08:12, the departure from BETA, the second stop.
        assertEquals(8 * 3600 + 720, s.io.getTreni().getPercorso(idTreno).get(1).oraPartenza);
    }
}
