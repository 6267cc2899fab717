/*
 * Tests TrilogyManagementFrame with a calculator jar assembled before the tests from the compiled
 * trilogy package into TrilogyManager's folder. The test writes a timestamp file into a temporary
 * micro folder, enters the micro and rolling stock folders, presses Start and waits for the status
 * label to report Running with the build time read from that file. It then writes an empty train
 * file into the calculator's input folder and waits for the matching flag, which reports a
 * failure. Stop and Close follow, and TrilogyManager is reset before the scenario closes.
 */
package com.cymelia.micro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.spi.ToolProvider;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The micro calculator management window: with a micro folder holding micro.timestamp it starts
 * the outside calculator (here its stand-in, built as trilogy.jar in the settings folder), shows
 * the build time it loaded, and the calculator answers a train file; Stop stops it.
 */
class TrilogyManagementFrameTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri();
        // The jar as README.md builds it, from the folder that holds the compiled stand-in.
        Path classi = Path.of(Class.forName("trilogy.TrilogyStandIn").getProtectionDomain().getCodeSource().getLocation().toURI());
        TrilogyManager.TRILOGY_FOLDER.mkdirs();
        // The jar tool runs in this process with trilogy.TrilogyStandIn as main class; -C switches
        // to the classes folder so the package lands at the jar's root.
        int esito = ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "--create", "--file",
                new File(TrilogyManager.TRILOGY_FOLDER, "trilogy.jar").getPath(), "--main-class", "trilogy.TrilogyStandIn",
                "-C", classi.toString(), "trilogy");
        assertEquals(0, esito);
    }

    @AfterAll
    static void chiudi() throws Exception {
        TrilogyManager.reset();
        s.chiudi();
    }

    @Test
    void startRunsTheCalculatorOnTheMicroFolder(@TempDir Path cartella) throws Exception {
        File micro = Files.createDirectories(cartella.resolve("micro")).toFile();
        File rotabili = Files.createDirectories(cartella.resolve("rollingstock")).toFile();
        // The first line of the timestamp file holds this number; each further line is a uuid and
        // a number separated by a semicolon.
        long costruzione = 1704067200000L;
        Files.writeString(micro.toPath().resolve(TrilogyManager.TIMESTAMP_FILE_NAME), costruzione + "\nuuid-a;1704067100000\n");

        TrilogyManagementFrame finestra = ScenarioDiProva.chiama(() -> new TrilogyManagementFrame(s.trenoBase));
        // The status label is found by its initial text Stopped before Start is pressed, then kept
        // by reference, since its text changes afterwards.
        JLabel stato = ScenarioDiProva.componente(finestra.getContentPane(), JLabel.class, l -> "Stopped".equals(l.getText()));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 0).setText(micro.getPath());
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 1).setText(rotabili.getPath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "Start");
        });
        ScenarioDiProva.aspetta(() -> stato.getText().startsWith("Running"));
        // The expected build text is the first line's number read as epoch milliseconds and
        // formatted with this pattern in the default time zone.
        String build = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(costruzione));
        assertEquals("Running on " + micro.getPath() + " (built " + build + ")", stato.getText());
        // Only the uuid part of each further line of the timestamp file becomes a micro station
        // UUID.
        assertEquals(List.of("uuid-a"), List.copyOf(TrilogyManager.getMicroStationsUUIDs()));

        // The started calculator answers a train file written in its input folder.
        WatchService attesa = TrilogyManager.createWatchKey();
        Files.writeString(new File(TrilogyManager.getCurrentInputFolder(), "12D.train").toPath(), "");
        WatcherResult risultato = TrilogyManager.waitForFiles(attesa, List.of("12D.flag")).get(0);
        // The micro folder holds only the timestamp file, so the calculator answers the train with
        // a failure about the missing infrastructure model.
        assertFalse(risultato.isSuccess());
        assertTrue(risultato.getErrorMessage().startsWith("no micro infrastructure model"), risultato.getErrorMessage());

        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Stop"));
        // Checked right after the click with no waiting, so Stop must have ended the calculator by
        // the time esegui returns.
        assertFalse(TrilogyManager.isRunning());
        assertEquals("Stopped", stato.getText());
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Close"));
    }
}
