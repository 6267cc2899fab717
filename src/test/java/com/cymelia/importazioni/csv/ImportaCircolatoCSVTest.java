package com.cymelia.importazioni.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The actual running import from CSV, through its window: the file is chosen as the window opens,
 * the column layout comes from a template, and the actual times of the file become deviations
 * from the timetable on the day of the date column; rows of an unknown train are skipped.
 */
class ImportaCircolatoCSVTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theActualTimesOfTheFileBecomeDeviations() throws Exception {
        // Planned times are 08:00 at ALFA, 08:10/08:12 at BETA and 08:25 at GAMMA.
        IDTreno idTreno = s.treno("9931", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.blocca();
        File file = File.createTempFile("circolato", ".csv");
        // The header line is skipped by skipRighe 1. The 9999 row names no train of the scenario.
        Files.write(file.toPath(), List.of("data;treno;stazione;arrivo;partenza",
                "02/01/2024;9931;ALFA;;08:01:00", "02/01/2024;9931;BETA;08:12:00;08:13:30",
                "02/01/2024;9931;GAMMA;08:27:00;", "02/01/2024;9999;ALFA;;09:00:00"));
        File template = File.createTempFile("circolato", ".tmpl");
        // The template has one tab-separated key and value per line. Columns count from 1: date 1,
        // train 2, station 3, arrival 4, departure 5.
        Files.write(template.toPath(), List.of("charset\tUTF-8", "sepCol\t;", "skipRighe\t1", "formatoData\tdd/MM/yyyy",
                "oraSelezionata\ttrue", "formatoOra\tHH:mm:ss", "localitaSuColonna\ttrue", "colonnaLocalita\t3",
                "tipoCodice\t" + s.tipoCodice.getDescrizione(), "dataColonnaSelezionata\ttrue", "colonnaData\t1",
                "colonnaNumeroTrenoSelezionata\ttrue", "colonnaNumeroTreno\t2", "importaBinariSelezionata\tfalse",
                "colonnaOraArrivo\t4", "colonnaOraPartenza\t5"));

        // The window asks for the file as it opens, as the menu item opens it.
        AtomicReference<ImportaCircolatoCSV> aperta = new AtomicReference<>();
        // The constructor itself asks for the file, so it runs inside the chooser answer. The
        // window is handed out through a reference.
        SceltaFile.conFile(() -> aperta.set(new ImportaCircolatoCSV(s.trenoBase)), file);
        // The construction may finish on another thread, so the test waits for the reference.
        ScenarioDiProva.aspetta(() -> aperta.get() != null);
        ImportaCircolatoCSV finestra = aperta.get();
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Load template"), template);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "OK"));
        // The import ends when its three deviations are stored and the loading glass pane is
        // hidden. The lambda cannot throw a checked exception, so the exception is wrapped.
        ScenarioDiProva.aspetta(() -> {
            try {
                return s.circolato(idTreno).size() == 3 && !finestra.getGlassPane().isVisible();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        ScenarioDiProva.esegui(() -> finestra.dispatchEvent(new WindowEvent(finestra, WindowEvent.WINDOW_CLOSING)));

        List<int[]> circolato = s.circolato(idTreno);
        // Only the three rows of 9931 count. The 9999 row adds nothing.
        assertEquals(3, circolato.size());
        // The intermediate stop has both times; origin and destination only the one they have.
        assertArrayEquals(new int[]{1, 1, -99999, 60}, circolato.get(0));
        // BETA arrives at 08:12 instead of 08:10, which gives 120 s, and leaves at 08:13:30
        // instead of 08:12, which gives 90 s. ALFA's 08:01 against 08:00 gave 60. A side the file
        // has no time for holds -99999.
        assertArrayEquals(new int[]{2, 1, 120, 90}, circolato.get(1));
        // GAMMA arrives at 08:27 instead of 08:25, which gives 120 s.
        assertArrayEquals(new int[]{3, 1, 120, -99999}, circolato.get(2));
    }

    @Test
    void aLogFileThatCannotBeCreatedLeavesTheWindowUsable() throws Exception {
        File file = File.createTempFile("circolato", ".csv");
        // The file is a header only, so the run fails on the log alone.
        Files.write(file.toPath(), List.of("data;treno;stazione;arrivo;partenza"));
        AtomicReference<ImportaCircolatoCSV> aperta = new AtomicReference<>();
        SceltaFile.conFile(() -> aperta.set(new ImportaCircolatoCSV(s.trenoBase)), file);
        ScenarioDiProva.aspetta(() -> aperta.get() != null);
        ImportaCircolatoCSV finestra = aperta.get();
        // The log goes "inside" the CSV file, a file and not a folder: it cannot be created.
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), JCheckBox.class, c -> "Write log to file".equals(c.getText())).doClick();
            ScenarioDiProva.trova(finestra.getContentPane(), PlaceHolderTextField.class).setText(new File(file, "log.txt").getPath());
            ScenarioDiProva.clicca(finestra.getContentPane(), "OK");
        });
        // The import threads are found among all live threads and joined. This makes the check
        // below follow the failed run.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof ImportaCircolatoCSV.ThreadImportazioneCircolato)
                t.join();

        // The glass pane is hidden again after the failure, so the window takes input.
        assertFalse(ScenarioDiProva.chiama(() -> finestra.getGlassPane().isVisible()));
        ScenarioDiProva.esegui(() -> finestra.dispatchEvent(new WindowEvent(finestra, WindowEvent.WINDOW_CLOSING)));
    }
}
