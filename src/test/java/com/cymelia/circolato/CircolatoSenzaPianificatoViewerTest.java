/*
 * Writes actual trains without a plan straight into tblCircolatoTreno and
 * tblCircolatoTrenoLocalita and checks what the viewer lists for them. The scenario and a corridor
 * over ALFA, BETA and GAMMA are shared by both tests, so rows one test inserts stay visible to the
 * other. The first test stores X1 on days 1 and 2 and expects one row, ALFA to GAMMA, with 2 days.
 * The second stores three runs of X2, moves two of them to another scenario, expects only the
 * remaining one to be counted, then deletes X2.
 */
package com.cymelia.circolato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MenuAnalisi.visualizzaCircolatoSenzaPianificato: actual trains imported without a planned
 * timetable are listed in the viewer with their origin, destination and number of days.
 */
class CircolatoSenzaPianificatoViewerTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.corridoio("Linea", "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** An actual train on the day, through the stations ten minutes apart from 08:00. */
    private static void circolatoTreno(String nome, int giornata, String... stazioni) throws Exception {
        // The train row is inserted first; its generated IDTrenoCircolato is read from the
        // RETURNING result and used for every station row.
        int id;
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolatoTreno\" (\"Nome\",\"GiornataInizio\",\"IDScenario\") VALUES (?,?,?) RETURNING \"IDTrenoCircolato\"")) {
            ps.setString(1, nome);
            ps.setInt(2, giornata);
            ps.setInt(3, s.trenoBase.datiScenario.idScenario);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getInt(1);
            }
        }
        // Values are in the table's column order: the train id, a sequence from 1, the station id
        // and the same time twice.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolatoTrenoLocalita\" VALUES (?,?,?,?,?)")) {
            for (int i = 0; i < stazioni.length; i++) {
                // Seconds from the scenario start: day 1, third station gives 86400 + 28800 + 1200
                // = 116400.
                int ora = giornata * 86400 + 8 * 3600 + i * 600;
                ps.setInt(1, id);
                ps.setInt(2, i + 1);
                ps.setInt(3, s.id(stazioni[i]));
                ps.setInt(4, ora);
                ps.setInt(5, ora);
                ps.executeUpdate();
            }
        }
        // With auto-commit off the rows are committed here, before the viewer reads them.
        if (!s.trenoMain.connection.getAutoCommit()) {
            s.trenoMain.connection.commit();
        }
    }

    @Test
    void theActualTrainsWithoutPlanAreListed() throws Exception {
        // As the import of actual trains without a plan stores them: day 1 and day 2 of the scenario.
        circolatoTreno("X1", 1, "ALFA", "BETA", "GAMMA");
        // Same name on two days, so the viewer should merge them into one row.
        circolatoTreno("X1", 2, "ALFA", "BETA", "GAMMA");

        CircolatoSenzaPianificatoViewer finestra = ScenarioDiProva.chiama(() -> new CircolatoSenzaPianificatoViewer(s.trenoBase));
        JTable tabella = ScenarioDiProva.trova(finestra, JTable.class);
        // Both refresh buttons (corridor and station) have this text; the corridor and the first
        // station, ALFA, both see the train.
        String aggiorna = ResourceBundle.getBundle("com.cymelia.circolato.testi", TrenoMain.lingua).getString("CircolatoSenzaPianificatoViewer.aggiorna");
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra, aggiorna));
        // Waits for the table to fill instead of reading it right after the click.
        ScenarioDiProva.aspetta(() -> tabella.getRowCount() > 0);

        // One row for X1 with 2 days; the day count column holds a Number.
        assertEquals(1, tabella.getRowCount());
        assertEquals("X1", tabella.getValueAt(0, 0));
        assertEquals("ALFA", tabella.getValueAt(0, 1));
        assertEquals("GAMMA", tabella.getValueAt(0, 2));
        assertEquals(2, ((Number) tabella.getValueAt(0, 3)).intValue());
        ScenarioDiProva.rilascia(finestra);
    }

    @Test
    void theActualTrainsOfAnotherScenarioAreLeftOut() throws Exception {
        // X2 runs ALFA - GAMMA on day 3 here, and GAMMA - ALFA on days 1 and 2 of another scenario.
        circolatoTreno("X2", 3, "ALFA", "BETA", "GAMMA");
        circolatoTreno("X2", 1, "GAMMA", "BETA", "ALFA");
        circolatoTreno("X2", 2, "GAMMA", "BETA", "ALFA");
        // GiornataInizio below 3 picks the two GAMMA–ALFA runs, which move to the new scenario
        // Altro.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("UPDATE \"tblCircolatoTreno\" SET \"IDScenario\"=? WHERE \"Nome\"='X2' AND \"GiornataInizio\"<3")) {
            ps.setInt(1, s.nuovoScenario("Altro", "2024-01-01", "2024-01-31", true).idScenario);
            ps.executeUpdate();
        }
        if (!s.trenoMain.connection.getAutoCommit()) {
            s.trenoMain.connection.commit();
        }

        CircolatoSenzaPianificatoViewer finestra = ScenarioDiProva.chiama(() -> new CircolatoSenzaPianificatoViewer(s.trenoBase));
        JTable tabella = ScenarioDiProva.trova(finestra, JTable.class);
        String aggiorna = ResourceBundle.getBundle("com.cymelia.circolato.testi", TrenoMain.lingua).getString("CircolatoSenzaPianificatoViewer.aggiorna");
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra, aggiorna));
        ScenarioDiProva.aspetta(() -> tabella.getRowCount() > 0);

        // Keeps the last row named X2; if there is none, riga stays -1 and the reads below fail.
        int riga = -1;
        for (int i = 0; i < tabella.getRowCount(); i++) {
            riga = "X2".equals(tabella.getValueAt(i, 0)) ? i : riga;
        }
        assertEquals("ALFA", tabella.getValueAt(riga, 1));
        assertEquals("GAMMA", tabella.getValueAt(riga, 2));
        // Only the day 3 run remains in this scenario, so the direction is ALFA to GAMMA and the
        // count is 1.
        assertEquals(1, ((Number) tabella.getValueAt(riga, 3)).intValue());
        ScenarioDiProva.rilascia(finestra);
        // The other test counts the rows of this scenario.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("DELETE FROM \"tblCircolatoTreno\" WHERE \"Nome\"='X2'")) {
            // Deletes every X2 train row, including those moved to Altro.
            ps.executeUpdate();
        }
        if (!s.trenoMain.connection.getAutoCommit()) {
            s.trenoMain.connection.commit();
        }
    }
}
