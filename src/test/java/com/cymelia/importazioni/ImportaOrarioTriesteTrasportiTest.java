package com.cymelia.importazioni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Trieste Trasporti timetable import, through its window: the weekday runs of the file, one
 * row a stop and a date, become trains of the chosen category along the network; weekend runs are
 * left out.
 */
class ImportaOrarioTriesteTrasportiTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 1000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theWeekdayRunsBecomeTrains() throws Exception {
        File file = File.createTempFile("trieste", ".csv");
        // Tuesday 2 and Wednesday 3 January repeat run 17001; run 17002 runs on Saturday 6 only.
        String[] fermate = {"1;ALFA;;;;;08:00:00;08:00:00", "2;GAMMA;;;;;08:20:00;08:20:00"};
        // The columns read are date, run, line, progressive, stop, arrival and departure; the X
        // ones are filler.
        List<String> righe = new java.util.ArrayList<>(List.of("DATA;X;CORSA;LINEA;X;X;OFFSET;FERMATA;X;X;X;X;ARRIVO;PARTENZA"));
        for (String giorno : new String[]{"2024/01/02", "2024/01/03"}) {
            for (String f : fermate) {
                // Fields: progressive, stop, four empty ones, arrival and departure. The -1 limit
                // keeps the empty fields, so the times stay at 6 and 7.
                String[] c = f.split(";", -1);
                // One row a stop and a date: the same run 17001 on two weekdays.
                righe.add(giorno + ";x;17001;L17;x;x;" + c[0] + ";" + c[1] + ";x;x;x;x;" + c[6] + ";" + c[7]);
            }
        }
        righe.add("2024/01/06;x;17002;L17;x;x;1;ALFA;x;x;x;x;09:00:00;09:00:00");
        righe.add("2024/01/06;x;17002;L17;x;x;2;GAMMA;x;x;x;x;09:20:00;09:20:00");
        Files.write(file.toPath(), righe);
        ImportaOrarioTriesteTrasporti finestra = ScenarioDiProva.chiama(() -> new ImportaOrarioTriesteTrasporti(s.trenoBase));
        // The stops are the stations of the network, not stops of each line.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.trova(finestra.getContentPane(), javax.swing.JCheckBox.class).setSelected(false));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import"), file);
        // Train 17001 appearing and the hidden glass pane together mark the end of the import.
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero("17001") != null && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        // The import saved the timetable.
        s.riapri(s.trenoBase);

        IDTreno idTreno = s.idTreno("17001");
        // The path runs through the station between the two stops.
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        // The arrival at the last stop, GAMMA, is the file's 08:20.
        assertEquals(ScenarioDiProva.secondi("08:20"), s.io.getTreni().getPercorso(idTreno).getLast().oraArrivo);
        // The window is left as it opens, so the trains take the scenario's category.
        assertEquals(s.categoria.getID(), s.io.getTreni().getCategoriaTreno(idTreno));
        // Run 17002 runs on a Saturday only, so no train is made.
        assertNull(s.io.getTreni().getIDTrenoDaNumero("17002"));
    }
}
