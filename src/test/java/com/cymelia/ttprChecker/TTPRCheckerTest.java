/*
 * Drives the TTPRChecker window end to end against a checker jar that is built once for the whole
 * class. apri lays out a three-station line, gives every station its arc sides, and writes the
 * compiled ttpr classes into TTPRChecker.jar under TrenoMain.baseDir. Each test writes a checks
 * CSV, picks it through Browse..., presses Run checks and reads the text areas of the results
 * window that risultati finds. The scenario and the jar are shared by both tests and removed only
 * in chiudi, so each test adds its own collection and train on top of whatever the other left.
 */
package com.cymelia.ttprChecker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The timetable planning rules check, end to end: the window writes the scenario of the chosen day
 * as XML, runs the checker program (<baseDir>TTPRChecker.jar, here the stand-in of stubs/ttpr)
 * on it with the checks file, and shows the passed and failed checks in the results window.
 */
class TTPRCheckerTest {

    /**
     * Station order along L1. A station's index here decides on which side of another station
     * their shared arc lies.
     */
    private static final String[] STAZIONI = {"ALFA", "BETA", "GAMMA"};
    private static ScenarioDiProva s;

    /**
     * Kept so that chiudi can delete the jar written by apri.
     */
    private static File jar;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea("L1", 10000, STAZIONI);
        // Every station with its arcs laid out, as a user does, so that no layout is missing.
        for (int i = 0; i < STAZIONI.length; i++) {
            Set<DatiArcoLocalita> lati = new HashSet<>();
            for (DatiArco da : s.io.getInfrastruttura().mapArchi().values()) {
                // The station at the other end of the arc, or -1 when the arc does not touch
                // STAZIONI[i]. Arcs in either direction count, so BETA collects its arcs with both
                // ALFA and GAMMA.
                int altra = da.idLocalitaProvenienza == s.id(STAZIONI[i]) ? da.idLocalitaDestinazione
                        : da.idLocalitaDestinazione == s.id(STAZIONI[i]) ? da.idLocalitaProvenienza : -1;
                if (altra != -1) {
                    DatiArcoLocalita dal = new DatiArcoLocalita();
                    dal.idArco = da.idArco;
                    dal.idLocalita = s.id(STAZIONI[i]);
                    // S when the neighbour comes earlier in STAZIONI, D otherwise. For BETA, the
                    // arcs with ALFA get S and those with GAMMA get D, while ALFA gets only D and
                    // GAMMA only S.
                    dal.lato = List.of(STAZIONI).indexOf(s.nomeLocalita(altra)) < i ? DatiArcoLocalita.LatoStazione.S : DatiArcoLocalita.LatoStazione.D;
                    // Positions count up from 0 in the order the arcs are met, since size is read
                    // before each add.
                    dal.posizione = lati.size();
                    lati.add(dal);
                }
            }
            // One call per station, replacing its arc layout with the set just built.
            s.io.getInfrastruttura().modificaDatiArcoLocalita(s.id(STAZIONI[i]), lati);
        }
        jar = new File(TrenoMain.baseDir + "TTPRChecker.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Must name the class by its package and simple name exactly as the entries below are
        // stored under ttpr/.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "ttpr.TTPRCheckerStandIn");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // Nested classes compile to their own class files, so Punto and Treno are copied
            // alongside the outer class.
            for (String classe : new String[] {"TTPRCheckerStandIn", "TTPRCheckerStandIn$Punto", "TTPRCheckerStandIn$Treno"}) {
                out.putNextEntry(new JarEntry("ttpr/" + classe + ".class"));
                // Reads the compiled bytes from the test class path; each resource must be there
                // for transferTo to have a stream to read.
                try (InputStream in = TTPRCheckerTest.class.getClassLoader().getResourceAsStream("ttpr/" + classe + ".class")) {
                    in.transferTo(out);
                }
            }
        }
    }

    @AfterAll
    static void chiudi() throws Exception {
        jar.delete();
        s.chiudi();
    }

    @Test
    void theChecksOfTheFileRunOnTheTrainsOfTheDay() throws Exception {
        s.collezione("Base");
        // The stop at BETA lasts 2 minutes (120 s), the run ALFA-BETA takes 10 minutes (600 s),
        // and the run BETA-GAMMA takes 13 minutes (780 s).
        s.treno("9941", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        File checks = File.createTempFile("checks", ".csv");
        // Each row is name;rule;limit. Taken as seconds, 120 meets 60 for Dwell, while 600 falls
        // under 700 and 780 does not, giving Run exactly one violation.
        Files.write(checks.toPath(), List.of("Dwell;MinDwell;60", "Run;MinRunningTime;700"));
        TTPRChecker finestra = ScenarioDiProva.chiama(() -> new TTPRChecker(s.trenoBase));
        // Browse... is pressed inside SceltaFile.conFile, with checks as the file to be chosen.
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Browse..."), checks);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Run checks"));
        // Polls until risultati finds a showing results window; until then it returns null.
        ScenarioDiProva.aspetta(() -> risultati() != null);

        List<String> testi = new ArrayList<>();
        for (JTextArea area : ScenarioDiProva.componenti(risultati().getContentPane(), JTextArea.class)) {
            testi.add(area.getText());
        }
        // A stop of 2 minutes passes the dwell check; the first run, 10 minutes, fails the other.
        assertTrue(testi.contains("Dwell"), testi.toString());
        // The areas show a passed check by its name alone and a failed check with its count of
        // violations.
        assertTrue(testi.contains("Run: 1 violations"), testi.toString());
        ScenarioDiProva.esegui(finestra::close);
    }

    @Test
    void aTickedCollectionDeletedWhileTheWindowIsOpenIsLeftOutOfTheRun() throws Exception {
        // Autunno gets a train; Scarto stays empty and is deleted further down, after it has been
        // ticked.
        s.collezione("Autunno");
        s.treno("9943", "ALFA 09:00", "BETA 09:12 09:14", "GAMMA 09:26");
        // Its id is kept for the later eliminaCollezione call.
        int scarto = s.collezione("Scarto");
        File checks = File.createTempFile("checks", ".csv");
        Files.write(checks.toPath(), List.of("Dwell;MinDwell;60"));
        TTPRChecker finestra = ScenarioDiProva.chiama(() -> new TTPRChecker(s.trenoBase));
        // Both ticked, in the collections to check and in those to consider.
        ScenarioDiProva.esegui(() -> {
            for (JList<?> l : ScenarioDiProva.componenti(finestra, JList.class)) {
                for (int i = 0; i < l.getModel().getSize(); i++) {
                    JCheckBox c = (JCheckBox) l.getModel().getElementAt(i);
                    // Keeps any box that was already selected and adds the two collections, in
                    // every list of the window.
                    c.setSelected(c.isSelected() || List.of("Autunno", "Scarto").contains(c.getText()));
                }
            }
        });
        // Deleted and saved only after the window has listed and ticked it, so the run meets a
        // ticked collection that no longer exists.
        s.io.getRotabili().eliminaCollezione(scarto);
        s.salva();
        // Any results window already showing, possibly one left by the other test; waiting for a
        // different one keeps old results from satisfying the checks.
        TTPRResults prima = risultati();
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Browse..."), checks);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Run checks"));
        ScenarioDiProva.aspetta(() -> risultati() != null && risultati() != prima);

        List<String> testi = new ArrayList<>();
        for (JTextArea area : ScenarioDiProva.componenti(risultati().getContentPane(), JTextArea.class)) {
            testi.add(area.getText());
        }
        // The Autunno train stops 2 minutes at BETA, so Dwell passes even with the deleted
        // collection in the selection.
        assertTrue(testi.contains("Dwell"), testi.toString());
        ScenarioDiProva.esegui(() -> {
            risultati().dispose();
            ScenarioDiProva.rilascia(finestra);
        });
    }

    /** The results window, once it shows. */
    private static TTPRResults risultati() {
        // Returns the first TTPRResults that is showing; hidden or disposed windows are skipped,
        // so null means none shows yet.
        for (Window w : Window.getWindows()) {
            if (w instanceof TTPRResults && w.isShowing()) {
                return (TTPRResults) w;
            }
        }
        return null;
    }
}
