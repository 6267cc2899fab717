/*
 * Tests two export windows, MicroExport and TrainTemplatesExport, on a small scenario with train
 * 101 over stations A, B and C. esporta builds the window on the event thread, fills its private
 * folder and train fields by reflection and clicks export. It then polls for the file written
 * last, waits one more second, disposes the window and every dialog, and asserts that the file
 * exists. Each test then checks the files that its export should produce and that the train's file
 * mentions 101.
 */
package com.cymelia.micro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The micro export and the train templates export, run from their windows on train 101 of the
 * small scenario into an empty timetable folder.
 */
class MicroExportTest {

    /**
     * Used both as the train list typed into the window and as the stem of the expected file
     * names.
     */
    private static final String TRENO_1 = "101";
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri("Scenario simulazione", "2024-01-01", "2024-03-31", false).datiComuni("Regionale").linea("L1", 8000, "A", "B", "C");
        s.collezione("Base");
        s.treno(TRENO_1, "A 08:00", "B 08:10 08:11", "C 08:20");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theMicroExportWritesTheIndexTheConnectionsAndTheTrain(@TempDir Path cartella) throws Exception {
        // The train file is the one esporta waits for; the index and connections files are checked
        // only once it exists.
        File treno = cartella.resolve(TRENO_1 + ".train").toFile();
        esporta(() -> new MicroExport(s.trenoBase), cartella, treno);
        assertTrue(cartella.resolve("timetable.index").toFile().isFile());
        assertTrue(cartella.resolve("timetable.connections").toFile().isFile());
        assertTrue(Files.readString(treno.toPath(), StandardCharsets.UTF_8).contains(TRENO_1));
    }

    @Test
    void theTrainTemplatesExportWritesOneTemplatePerTrain(@TempDir Path cartella) throws Exception {
        File template = cartella.resolve(TRENO_1 + ".traintemplate").toFile();
        esporta(() -> new TrainTemplatesExport(s.trenoBase), cartella, template);
        assertTrue(Files.readString(template.toPath(), StandardCharsets.UTF_8).contains(TRENO_1));
    }

    /**
     * Opens the window, fills in the folder and the train list, presses the export button and
     * waits for the file the export writes last.
     */
    private static void esporta(java.util.function.Supplier<JFrame> finestra, Path cartella, File atteso) throws Exception {
        // A one-element array lets the lambda run on the event thread hand the window back to this
        // method.
        JFrame[] w = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            w[0] = finestra.get();
            try {
                ((JTextComponent) campo(w[0], "placeHolderCartellaTimetable")).setText(cartella.toString());
                ((JTextComponent) campo(w[0], "jTextListaTreni")).setText(TRENO_1);
                ((JButton) campo(w[0], "jButtonExport")).doClick();
            } catch (ReflectiveOperationException ex) {
                // Runnable can't throw checked exceptions, so reflection errors are wrapped;
                // invokeAndWait then rethrows them as an InvocationTargetException.
                throw new IllegalStateException(ex);
            }
        });
        // Polls every 200 ms for at most 60 seconds; if the file never appears the loop just ends,
        // and the final assertion fails with the file's name.
        long limite = System.currentTimeMillis() + 60_000;
        while (!atteso.isFile() && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
        }
        // The file is complete once the export has logged its end: give the worker a moment.
        Thread.sleep(1000);
        // Every open JDialog is disposed, not only those of this export, along with the export
        // window itself.
        SwingUtilities.invokeAndWait(() -> {
            for (Window finestraAperta : Window.getWindows()) {
                if (finestraAperta instanceof JDialog || finestraAperta == w[0]) {
                    finestraAperta.dispose();
                }
            }
        });
        assertTrue(atteso.isFile(), atteso.getName());
    }

    /**
     * getDeclaredField looks only at the window's own class, not its superclasses, so each field
     * named must be declared there.
     */
    private static Object campo(Object o, String nome) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(o);
    }
}
