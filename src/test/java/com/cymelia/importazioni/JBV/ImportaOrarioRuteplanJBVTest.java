/*
 * Drives the window that reads a Ruteplan file of stop rows together with a Toginfo file of train
 * details. ruteplan and toginfo build the tab-separated rows for one train on one day. importa
 * fills both file fields, presses OK and waits for the named train, so each test only writes its
 * files and checks the result. The tests share one scenario and use different train numbers.
 */
package com.cymelia.importazioni.JBV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JBV Ruteplan import, driven through its window: a train running the same path on two days
 * becomes one train on those days, with the category of its Toginfo rows.
 */
class ImportaOrarioRuteplanJBVTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Three stops of one train on one day. Empty fields between tabs leave out the arrival at the
     * first stop and the departure at the last.
     */
    private static List<String> ruteplan(String giorno, String treno) {
        return List.of(giorno + "\t" + treno + "\tALFA\t\t" + giorno + " 08:00:00\t\t\tN\t",
                giorno + "\t" + treno + "\tBETA\t" + giorno + " 08:10:00\t" + giorno + " 08:12:00\t\t\tN\t",
                giorno + "\t" + treno + "\tGAMMA\t" + giorno + " 08:25:00\t\t\t\tN\t");
    }

    private static String toginfo(String giorno, String treno) {
        // One row for each train and day; its sixth field, REG, is the category name the first
        // test expects the train to get.
        return giorno + "\t" + treno + "\tALFA\tGAMMA\t\tREG\tRFI\t300\t150\t\t\t\t\t\t\t\tETR\t\t\tSC";
    }

    /**
     * Returns only once the train with the given number exists and the glass pane is hidden, then
     * closes the window on the event thread.
     */
    private static void importa(File fileRuteplan, File fileToginfo, String numero) throws Exception {
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.importazioni.JBV.testi", TrenoMain.lingua);
        ImportaOrarioRuteplanJBV importa = new ImportaOrarioRuteplanJBV(s.trenoBase);
        SwingUtilities.invokeAndWait(() -> {
            List<PlaceHolderTextField> campi = new ArrayList<>();
            // Sorting the first three fields by their vertical position makes the assignment
            // follow the layout rather than the order in which the components were added.
            for (int i = 0; i < 3; i++) {
                campi.add(ScenarioDiProva.componente(importa.getContentPane(), PlaceHolderTextField.class, i));
            }
            // From the top: Ruteplan file, Toginfo file, log file.
            campi.sort(Comparator.comparingInt(c -> SwingUtilities.convertPoint(c, 0, 0, importa.getContentPane()).y));
            campi.get(0).setText(fileRuteplan.getAbsolutePath());
            campi.get(1).setText(fileToginfo.getAbsolutePath());
            // The OK label is read in the program's language, so the lookup matches the window's
            // text.
            ScenarioDiProva.bottone(importa.getContentPane(), testi.getString("Generic.OK")).doClick();
        });
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero(numero) != null && !importa.getGlassPane().isVisible());
        SwingUtilities.invokeAndWait(importa::close);
    }

    @Test
    void aTrainRunningTheSamePathOnTwoDaysBecomesOneTrain() throws Exception {
        File fileRuteplan = File.createTempFile("ruteplan", ".txt");
        // Each file begins with a header row.
        List<String> righe = new ArrayList<>(List.of("Dato\tTog\tStasjon"));
        righe.addAll(ruteplan("02.01.2024", "1234"));
        righe.addAll(ruteplan("03.01.2024", "1234"));
        Files.write(fileRuteplan.toPath(), righe);
        File fileToginfo = File.createTempFile("toginfo", ".txt");
        // Each Toginfo row matches the Ruteplan rows of the same day and train.
        Files.write(fileToginfo.toPath(), List.of("Dato\tTog", toginfo("02.01.2024", "1234"), toginfo("03.01.2024", "1234")));

        // Once importa returns, the train exists and the window is closed.
        importa(fileRuteplan, fileToginfo, "1234");

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("1234");
        assertNotNull(idTreno);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // The expected category is looked up by the REG name used in the Toginfo rows.
        assertEquals(s.io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(s.tipoCodice, "REG").getID(), s.io.getTreni().getCategoriaTreno(idTreno));
        // Both file days fall into a single periodicity as indices 1 and 2; the index before them
        // and the one after stay false.
        boolean[] occorrenze = s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze;
        assertEquals(false, occorrenze[0]);
        assertEquals(true, occorrenze[1]);
        assertEquals(true, occorrenze[2]);
        assertEquals(false, occorrenze[3]);
    }

    @Test
    void aDayBeforeTheScenarioIsLeftOut() throws Exception {
        File fileRuteplan = File.createTempFile("ruteplan", ".txt");
        List<String> righe = new ArrayList<>(List.of("Dato\tTog\tStasjon"));
        // This day falls before the scenario, so it has no index of its own.
        righe.addAll(ruteplan("31.12.2023", "5678"));
        righe.addAll(ruteplan("02.01.2024", "5678"));
        Files.write(fileRuteplan.toPath(), righe);
        File fileToginfo = File.createTempFile("toginfo", ".txt");
        Files.write(fileToginfo.toPath(), List.of("Dato\tTog", toginfo("31.12.2023", "5678"), toginfo("02.01.2024", "5678")));

        // The earlier day must not stop the import of the day inside the scenario.
        importa(fileRuteplan, fileToginfo, "5678");

        IDTreno idTreno = s.io.getTreni().getIDTrenoDaNumero("5678");
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // Only the day inside the scenario is set, at index 1. The earlier day is dropped rather
        // than moved onto index 0.
        boolean[] occorrenze = s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze;
        assertEquals(false, occorrenze[0]);
        assertEquals(true, occorrenze[1]);
    }
}
