/*
 * Writes a distributions file that is not well formed, asks the distributions window to add
 * distributions from a file, and checks the single message it shows. The scenario is opened once
 * for the class and shared by its tests.
 */
package com.cymelia.fondamentali;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.distribuzioni.Distribuzioni;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The distributions files, as the distributions window adds the distributions of one to its own.
 */
class InterfacciaDistribuzioniTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aDistributionsFileThatIsNotWellFormedIsReportedAsNotValid(@TempDir Path cartella) throws Exception {
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi", TrenoMain.lingua);
        File file = cartella.resolve("distribuzioni.xml").toFile();
        Files.writeString(file.toPath(), "<treno>\n <distributions>\n");

        Distribuzioni finestra = ScenarioDiProva.chiama(() -> new Distribuzioni(s.trenoBase));
        // The file choice runs on its own thread, started before the click and joined after it, so
        // it can run alongside the click that asks for a file; a failure there is rethrown
        // unchecked on that thread.
        Thread scelta = new Thread(() -> {
            try {
                SceltaFile.conFile(() -> { }, file);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        scelta.start();
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(),
                testi.getString("ManagerDistribuzioni.NuovaDistribuzioneDaFile")), java.awt.Window::dispose);
        scelta.join();
        // The window is released before the assertion, so it goes even when the check fails.
        ScenarioDiProva.rilascia(finestra);
        assertEquals(List.of(testi.getString("Distribuzioni.fileNonValido")), messaggi);
    }
}
