/*
 * Checks the unplanned-running report end to end. The shared scenario stores five recorded runs
 * straight into the database: three of category REG inside the band on Monday and Tuesday, one of
 * no category and one after the band. The first test parses a template into a ReportInputModel and
 * runs ReportOutputCreatorWorker on it. It then reads the CSV the worker wrote. The other two
 * tests build a single TRAINS_PER_HOUR measure from its name and open the window, checking the
 * columns of its train-set table.
 */
package com.cymelia.circolato.analisiNonPianificato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.circolato.DatiCircolatoTrenoArco;
import com.cymelia.strutture.IDatiCategoriaTreno;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report of the running without plan (Analysis > unplanned running report): a template read
 * as the window reads it and the report written by the window's worker, from the unplanned runs
 * recorded in the database. The reference train 9901 leaves ALFA at 08:00, calls at BETA 08:10-08:12
 * and reaches GAMMA at 08:25; the bands last 30 minutes.
 */
class CircolatoSenzaPianificatoReportTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // reg starts at -1 and takes the ID of each category whose description in the scenario's
        // code type is "REG", so the last match wins; with no match the runs are stored with -1.
        int reg = -1;
        for (IDatiCategoriaTreno dct : s.io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            if ("REG".equals(dct.getDescrizione(s.tipoCodice))) {
                reg = dct.getID();
            }
        }
        // Times in seconds from the start of the scenario (2024-01-01, a Monday).
        corsa("U1", 0, reg, new int[][] {{s.id("ALFA"), 29100, 29100}, {s.id("BETA"), 29700, 29760}, {s.id("GAMMA"), 30600, 30600}});
        // U1 leaves ALFA at 29100 s (08:05) and U2 at 30000 s (08:20), both on day 0, the Monday.
        corsa("U2", 0, reg, new int[][] {{s.id("ALFA"), 30000, 30000}, {s.id("BETA"), 30720, 30780}, {s.id("GAMMA"), 31680, 31680}});
        // Not of the chosen category.
        corsa("U3", 0, null, new int[][] {{s.id("ALFA"), 29400, 29400}, {s.id("BETA"), 30000, 30000}});
        // U4 starts on day 1, so each of its times adds 86400 s; ALFA 28920 s is 08:02 on the
        // Tuesday.
        corsa("U4", 1, reg, new int[][] {{s.id("ALFA"), 86400 + 28920, 86400 + 28920}, {s.id("BETA"), 86400 + 29580, 86400 + 29640}, {s.id("GAMMA"), 86400 + 30480, 86400 + 30480}});
        // After the band.
        corsa("U5", 1, reg, new int[][] {{s.id("ALFA"), 86400 + 32400, 86400 + 32400}, {s.id("BETA"), 86400 + 33000, 86400 + 33000}});
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Inserts one run, with its starting day offset and optional category, then one calling row
     * per element of fermate, each holding {location ID, arrival, departure} in seconds.
     */
    private static void corsa(String nome, int giornata, Integer categoria, int[][] fermate) throws Exception {
        int id;
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolatoTreno\""
                + " (\"Nome\", \"GiornataInizio\", \"IDScenario\", \"IDCategoriaTreno\") VALUES (?, ?, ?, ?) RETURNING \"IDTrenoCircolato\"")) {
            ps.setString(1, nome);
            ps.setInt(2, giornata);
            ps.setInt(3, s.trenoBase.datiScenario.idScenario);
            // Binding with SQL type INTEGER lets a null category be stored, as for U3.
            ps.setObject(4, categoria, java.sql.Types.INTEGER);
            try (ResultSet rs = ps.executeQuery()) {
                // The RETURNING clause gives one row holding the new run's ID, which the calling
                // rows below refer to.
                rs.next();
                id = rs.getInt(1);
            }
        }
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolatoTrenoLocalita\""
                + " (\"IDCircolatoTreno\", \"Progressivo\", \"IDLocalita\", \"OraArrivo\", \"OraPartenza\") VALUES (?, ?, ?, ?, ?)")) {
            for (int i = 0; i < fermate.length; i++) {
                ps.setInt(1, id);
                // Progressivo numbers the stops from 1 in the order of the array.
                ps.setInt(2, i + 1);
                ps.setInt(3, fermate[i][0]);
                ps.setInt(4, fermate[i][1]);
                ps.setInt(5, fermate[i][2]);
                ps.executeUpdate();
            }
        }
    }

    @Test
    void theReportGivesTheStatisticsOfTheRunsInEachBand() throws Exception {
        // The template lists the weekdays and one band named Morning from ALFA to GAMMA, tied to
        // train 9901 with a length of 00:30 and category REG. It then lists the two measures and
        // the two statistics; the dates use yyyy/MM/dd and the times HH:mm.
        ReportInputModel modello = new ReportInputParser(s.io, s.tipoCodice, "yyyy/MM/dd", "HH:mm").parse(new BufferedReader(new StringReader(
                "W;Monday\nW;Tuesday\n"
                + "R;Morning;2024/01/01;2024/01/02;ALFA;GAMMA;9901;00:30;REG\n"
                + "M;RUNNING_TIME\nM;TRAINS_PER_DAY\n"
                + "S;MEAN\nS;N\n")));
        File file = File.createTempFile("report", ".csv");
        List<RuntimeException> errori = new ArrayList<>();
        // The anonymous subclass only collects errors, so a failure inside the worker shows up in
        // the assertion on errori.
        ReportOutputCreatorWorker worker = new ReportOutputCreatorWorker(file, s.trenoMain.connection,
                s.trenoBase.datiScenario.idScenario, LocalDate.of(2024, 1, 1), s.tipoCodice, modello) {
            @Override
            protected void onDone(ReportOutputModel result) {
            }

            @Override
            protected void onError(RuntimeException error) {
                errori.add(error);
            }

            @Override
            protected void onCancelled() {
            }
        };
        worker.execute();
        worker.get();
        // SwingWorker runs done() on the event dispatch thread, and this empty task is queued
        // after it, so any onError the finished worker posted has run before errori is checked.
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(errori.isEmpty(), errori.toString());
        List<String> righe = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("Name,Origin,Destination,Measure,Mean,Count", righe.get(0));
        // ALFA - BETA: 600 and 720 s on Monday, 660 s on Tuesday; 2 and 1 trains per day.
        assertTrue(righe.contains("Morning,ALFA,BETA,Running time,660.0,3.0"), righe.toString());
        // Only U1, U2 and U4 count: U3 has no category and U5 runs after the band. Monday gives 2
        // trains and Tuesday 1, so the mean is (2 + 1) / 2 = 1.5 over 2 days.
        assertTrue(righe.contains("Morning,ALFA,BETA,Trains per day,1.5,2.0"), righe.toString());
        // BETA - GAMMA: 840, 900 and 840 s.
        assertTrue(righe.contains("Morning,BETA,GAMMA,Running time,860.0,3.0"), righe.toString());
    }

    @Test
    void theTrainsPerHourOfTrainsLeavingTogetherGiveNoRate() {
        // parseMeasure builds a single measure from its template name, with no file read.
        ReportMeasure treniOra = new ReportInputParser(s.io, s.tipoCodice, "yyyy/MM/dd", "HH:mm").parseMeasure("TRAINS_PER_HOUR");
        List<Double> valori = new ArrayList<>();
        // Both arcs leave ALFA at 29100 s, so the two departures are 0 s apart.
        treniOra.addMeasures(List.of(new DatiCircolatoTrenoArco(1, "U1", 0, s.id("ALFA"), s.id("BETA"), 29100, 29100, 29700, 29760),
                new DatiCircolatoTrenoArco(2, "U2", 0, s.id("ALFA"), s.id("BETA"), 29100, 29100, 29820, 29880)), valori::add);
        // No value is passed to valori for two simultaneous departures.
        assertEquals(List.of(), valori);
    }

    @Test
    void theWindowOpensWithTheTrainSetsTable() throws Exception {
        // The window is built, shown and closed on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> {
            CircolatoSenzaPianificatoReport finestra = new CircolatoSenzaPianificatoReport(s.trenoBase);
            finestra.setVisible(true);
            assertTrue(finestra.isShowing());
            finestra.close();
        });
        // The column layout is checked on a table model over an empty input model, apart from the
        // window.
        ReportInputTrainSetTableModel tabella = new ReportInputTrainSetTableModel(new ReportInputModel());
        assertEquals(8, tabella.getColumnCount());
        assertEquals(com.cymelia.strutture.DatiLocalita.class, tabella.getColumnClass(3));
        assertEquals(CategorieSelezionate.class, tabella.getColumnClass(7));
    }
}
