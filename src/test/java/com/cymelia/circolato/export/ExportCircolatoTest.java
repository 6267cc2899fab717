package com.cymelia.circolato.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import com.michaelbaranov.microba.calendar.DatePicker;

import java.beans.PropertyVetoException;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The actual running export (Actual running > export): the window's Export button writes the
 * recorded deviations of the chosen trains, with their planned and aligned times, to a CSV file.
 */
class ExportCircolatoTest {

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
    void theRecordedDeviationsOfTheTrainAreWrittenToTheFile() throws Exception {
        IDTreno treno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // 9902 is not chosen and has nothing recorded, so it adds no rows.
        s.treno("9902", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:25");
        s.blocca();
        // 2024-01-02: 60 s late from ALFA, 120 s late into BETA and 90 s late out of it.
        s.registraCircolato(treno, 1, 1, null, 60);
        s.registraCircolato(treno, 2, 1, 120, 90);
        // The file already exists empty, so its length only grows once the export writes it.
        File file = File.createTempFile("circolato", ".csv");

        ExportCircolato finestra = ScenarioDiProva.chiama(() -> new ExportCircolato(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            finestra.setVisible(true);
            // Only 9901 is picked for export.
            finestra.updateTrainsList("9901");
            // With nothing saved both dates show the first day of the scenario: the user picks
            // the last day (the layout holds the end picker first, then the start picker).
            try {
                ScenarioDiProva.componente(finestra, DatePicker.class, 0).setDate(java.sql.Date.valueOf("2024-01-31"));
            } catch (PropertyVetoException ex) {
                // setDate may veto; the lambda cannot throw a checked exception, so it is rethrown
                // unchecked.
                throw new IllegalStateException(ex);
            }
        });
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra, "Export"), file);
        // The file is written at once, when the worker closes it.
        ScenarioDiProva.aspetta(() -> file.length() > 0);
        ScenarioDiProva.esegui(finestra::close);

        List<String> righe = Files.readAllLines(file.toPath());
        assertEquals("Train ID;Train Number;Date;Calling point ID;Station Name;Delay on arrival;Delay on departure;"
                + "Scheduled Arrival Time;Scheduled Departure Time;Aligned Arrival Time;Aligned Departure Time", righe.get(0));
        int id = treno.getIDTreno();
        // Aligned time is scheduled plus deviation: ALFA 28800 (08:00) + 60 = 28860; BETA 29400 +
        // 120 = 29520 and 29520 + 90 = 29610. An absent event leaves its fields empty.
        assertEquals(List.of(id + ";9901;02/01/2024;1;ALFA;;60;;28800;;28860",
                id + ";9901;02/01/2024;2;BETA;120;90;29400;29520;29520;29610"), righe.subList(1, righe.size()));
    }
}
