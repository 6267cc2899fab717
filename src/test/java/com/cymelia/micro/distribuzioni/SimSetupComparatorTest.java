package com.cymelia.micro.distribuzioni;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.ParserLog;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sim setup comparator, through its window: two sim setup files that differ in their
 * simulation area and in one train of a bundle give a log listing both differences.
 */
class SimSetupComparatorTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theDifferencesBetweenTwoSimSetupsAreLogged() throws Exception {
        File f1 = simSetup("Area Nord", "101");
        File f2 = simSetup("Area Sud", "101", "103");

        String log = confronta(f1, f2);
        assertTrue(log.contains("Simulation area 1: Area Nord"), log);
        assertTrue(log.contains("Simulation area 2: Area Sud"), log);
        assertTrue(log.contains("File 2 has train numbers not present in file 1 in bundle Regionali/Mattino:\n103"), log);
        // Every train of file 1 is also in file 2, so no line for the reverse direction may
        // appear.
        assertTrue(!log.contains("File 1 has train numbers"), log);
    }

    @Test
    void aDriverPerformanceSetOnlyInTheSecondSimSetupIsLogged() throws Exception {
        File f1 = simSetupDiTipo("Area Est", "stochastic", "", "201");
        // trainGroup="1" matches groupId="1" of the group built by simSetupDiTipo, so the value
        // belongs to that bundle in file 2 only.
        File f2 = simSetupDiTipo("Area Est", "stochastic", " <stochasticDriverPerformances>\n  <trainGroupPerformance trainGroup=\"1\">\n"
                + "   <performanceData dataType=\"DELAY_THR\" dataValue=\"30.0\"/>\n  </trainGroupPerformance>\n </stochasticDriverPerformances>\n", "201");

        String log = confronta(f1, f2);
        assertTrue(log.contains("is null in file 1, while it is 30.0 in file 2"), log);
    }

    /** The log of the comparison of the two files, once it has ended; the comparator is released. */
    private static String confronta(File f1, File f2) throws Exception {
        SimSetupComparator finestra = ScenarioDiProva.chiama(() -> new SimSetupComparator(s.trenoBase));
        // A snapshot taken before Compare, so the new ParserLog can be told apart from any left
        // open by earlier tests.
        List<Window> prima = List.of(Window.getWindows());
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 0).setText(f1.getPath());
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 1).setText(f2.getPath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "Compare");
        });
        // The comparison's log: the new ParserLog; its text area fills on a timer.
        JTextArea log = null;
        for (Window w : Window.getWindows()) {
            // If more than one new log is open, the last one found wins.
            if (w instanceof ParserLog && !prima.contains(w)) {
                log = ScenarioDiProva.trova((ParserLog) w, JTextArea.class);
            }
        }
        // The lambda below needs an effectively final variable, and log is reassigned in the loop.
        JTextArea testo = log;
        // The log ends either with its closing line or with the note that the files are the same.
        ScenarioDiProva.aspetta(() -> testo.getText().contains("Analysis completed") || testo.getText().contains("No differences"));
        String testoLog = testo.getText();
        // The text is copied before the comparator is released.
        ScenarioDiProva.rilascia(finestra);
        return testoLog;
    }

    /** A deterministic sim setup of one bundle of trains, as the reader reads it. */
    private static File simSetup(String area, String... treni) throws Exception {
        return simSetupDiTipo(area, "deterministic", "", treni);
    }

    /** A sim setup of one bundle of trains, with the given type and further sections. */
    private static File simSetupDiTipo(String area, String tipo, String sezioni, String... treni) throws Exception {
        // The date is in epoch milliseconds, like the build time of the other files.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<treno version=\"3\">\n"
                + " <environment>\n  <param name=\"simType\" value=\"" + tipo + "\"/>\n"
                + "  <param name=\"setSim\" value=\"" + area + "\"/>\n  <param name=\"date\" value=\"1704067200000\"/>\n"
                + " </environment>\n <trainGroups>\n  <category name=\"Regionali\">\n"
                + "   <group name=\"Mattino\" groupId=\"1\" color=\"255,0,0\">\n");
        // One train element per number, in the order given.
        for (String numero : treni) {
            xml.append("    <train number=\"").append(numero).append("\"/>\n");
        }
        xml.append("   </group>\n  </category>\n </trainGroups>\n").append(sezioni).append("</treno>\n");
        File file = File.createTempFile("confronto", ".simsetup");
        Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
        return file;
    }
}
