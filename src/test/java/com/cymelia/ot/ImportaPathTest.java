/*
 * Sets up one shared scenario: a two-station line, one track at each station, and a simulation
 * file "Zona" that covers Asd. It then drives the path import windows the way a user would. Each
 * test writes a one-path XML file, hands it to the window through importa, and polls the database
 * through importato until the path shows up. The static fields are filled once in apri and read by
 * every test, so all tests share one database and each imports under its own path name. The last
 * test polls the open windows for a parser log instead.
 */
package com.cymelia.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OT path import, through its windows: each "path" of the file's "paths" element, named after
 * its origin and destination tracks, lands in the simulation file its documentname names, with the
 * priority its "P:" flag gives.
 */
class ImportaPathTest {

    /**
     * Set once before all tests and closed after them, so each test sees what earlier tests
     * imported.
     */
    private static ScenarioDiProva s;
    private static DBConnector con;
    private static int idFile;
    /**
     * The track ids that importato uses to list paths by origin and destination track. They are
     * the Asd 1 and Ut 2 tracks that the path names refer to.
     */
    private static int binarioPartenza;
    private static int binarioArrivo;

    @BeforeAll
    static void apri() throws Exception {
        // chiudiMessaggi closes message dialogs as they appear, so an import that reports
        // something does not block the test.
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "Asd", "Ut");
        binarioPartenza = s.binario("Asd", "1", 1);
        binarioArrivo = s.binario("Ut", "2", 1);
        con = new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario);
        FileSimulazione fs = new FileSimulazione();
        fs.descrizione = "Zona";
        fs.localitaComprese.add(s.id("Asd"));
        // The simulation file is added inside a start/complete editing pair. Its id is read only
        // after the edit completes.
        con.startEditingSimulazione();
        assertTrue(con.aggiungiFileSimulazione(fs));
        con.completeEditingSimulazione();
        // Every imported path is expected inside this file, both by name lookup and by the
        // fileSimulazione check.
        idFile = fs.idFile;
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    private static File file(String nomePath) throws Exception {
        File file = File.createTempFile("path", ".xml");
        // The documentname "Zona" matches the description given in apri, and id "7" comes back as
        // the path's idOT. The root element is "treno".
        Files.write(file.toPath(), List.of("<?xml version=\"1.0\"?>", "<treno><paths>",
                "<path name=\"" + nomePath + "\" documentname=\"Zona\" id=\"7\"/>", "</paths></treno>"));
        return file;
    }

    /** Picks the file and the scenario's code type in the window and presses OK. */
    private static void importa(Container pannello, File file) throws Exception {
        // conFile answers the chooser that Browse opens with the given file. The rest runs on the
        // event thread once the file is chosen.
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(pannello, "Browse..."), file);
        ScenarioDiProva.esegui(() -> {
            JComboBox<?> tipi = ScenarioDiProva.trova(pannello, JComboBox.class);
            // The combo shows code type names, so the map from names to ids is scanned for the
            // scenario's own id. If no id matches, the combo keeps its current choice.
            for (Map.Entry<String, Integer> e : s.io.getDatiComuni().getNomiTipiCodice().entrySet()) {
                if (e.getValue() == s.tipoCodice.getID()) {
                    tipi.setSelectedItem(e.getKey());
                }
            }
            ScenarioDiProva.clicca(pannello, "OK");
        });
    }

    private static Path importato(String nome) throws Exception {
        // Polls until the path exists in the simulation file, because the import can still be
        // running when OK returns.
        ScenarioDiProva.aspetta(() -> con.verificaEsistenzaPath(idFile, nome));
        // An existing path that is not between these two tracks ends in the AssertionError
        // carrying its name.
        for (Path p : con.leggiPathDaBinariStazione(binarioPartenza, binarioArrivo)) {
            if (p.name.equals(nome)) {
                return p;
            }
        }
        throw new AssertionError(nome);
    }

    @Test
    void aPathBetweenTwoTracksIsImportedIntoItsSimulationFile() throws Exception {
        ImportaPath finestra = ScenarioDiProva.chiama(() -> new ImportaPath(s.trenoBase));
        // "P:3" in the name is what gives the priority of 3 checked below. "Asd_1" and "Ut_2" name
        // the origin and destination tracks.
        importa(finestra.getContentPane(), file("XXAsd_1-Ut_2/P:3"));
        Path p = importato("XXAsd_1-Ut_2/P:3");
        assertEquals(3, p.priorita);
        assertEquals("7", p.idOT);
        assertEquals("Zona", p.fileSimulazione);
    }

    @Test
    void theNLImportReadsTracksWrittenAfterTheStationName() throws Exception {
        ImportaPathNL finestra = ScenarioDiProva.chiama(() -> new ImportaPathNL(s.trenoBase));
        // Here the track number follows the station name directly (Asd1, Ut2). The trailing
        // "(nota)" still leaves priority 2 readable.
        importa(finestra.getContentPane(), file("Asd1-Ut2/P:2 (nota)"));
        assertEquals(2, importato("Asd1-Ut2/P:2 (nota)").priorita);
    }

    @Test
    void aFileOfAnotherKindIsReportedAndItsLogIsFinished() throws Exception {
        // Both texts are read from the bundles in the current language, so the check holds
        // whatever language is set.
        String nonValido = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua).getString("ImportaPath.fileNonValido");
        String finito = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua).getString("ParserLog.finito");
        File file = File.createTempFile("path", ".xml");
        // A "railml" root instead of "treno" is what makes the file of another kind.
        Files.write(file.toPath(), List.of("<?xml version=\"1.0\"?>", "<railml><paths/></railml>"));
        ImportaPath finestra = ScenarioDiProva.chiama(() -> new ImportaPath(s.trenoBase));
        importa(finestra.getContentPane(), file);
        // Scans every open window for a parser log whose text area shows the invalid-file message
        // and also the finished line.
        ScenarioDiProva.aspetta(() -> {
            for (Window w : Window.getWindows()) {
                JTextArea testo = w instanceof ParserLog ? ScenarioDiProva.trova((ParserLog) w, JTextArea.class) : null;
                if (testo != null && testo.getText().contains(nonValido) && testo.getText().contains(finito)) {
                    return true;
                }
            }
            return false;
        });
    }
}
