/*
 * Checks that the optimised-timetable import turns the rows of tblTimetable into trains, one each
 * way, carrying the table's times rather than the group's own times, and puts them in a newly
 * created collection named in the window. Both tests share one scenario with the line
 * ALFA–BETA–GAMMA. Each test seeds the table with riga, drives the window on the Swing thread,
 * waits until the trains exist and the glass pane is hidden again, and only then closes the window
 * and reads the result.
 */
package com.cymelia.importazioni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The import of an optimised timetable (tblTimetable, written by an outside optimiser): each run of
 * a train group found there becomes a train along the group's route, one each way, with the times
 * of the table, and the collection named in the window is created.
 */
class ImportaDaPesentiTest {

    /**
     * Opened once for the whole class, so rows written to tblTimetable by one test are still there
     * for the next unless deleted.
     */
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A row of tblTimetable: run n of group f is train n*1000000+f; the way back adds 100000 to both. */
    private static void riga(int idTreno, int idFamiglia, int passaggio, Integer arrivo, Integer partenza) throws Exception {
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement(
                "INSERT INTO \"tblTimetable\" (\"IDTreno\",\"IDFamiglia\",\"IDPassaggio\",\"OrarioArrivo\",\"OrarioPartenza\") VALUES (?,?,?,?,?)")) {
            ps.setInt(1, idTreno);
            ps.setInt(2, idFamiglia);
            ps.setInt(3, passaggio);
            // setObject with Types.INTEGER lets a null reach the column as SQL NULL, which setInt
            // cannot do; the first passage has no arrival and the last has no departure.
            ps.setObject(4, arrivo, Types.INTEGER);
            ps.setObject(5, partenza, Types.INTEGER);
            ps.executeUpdate();
        }
    }

    @Test
    void theRunsOfTheOptimisedTimetableBecomeTrainsBothWays() throws Exception {
        // The group's own stops are at 00:10/00:11 and 00:20 from an 08:00 start, so the later
        // assertions can only pass if the imported times come from the table.
        int f = s.famiglia("FA", 1000, ScenarioDiProva.ore(8, 0), 3600, 1, "ALFA 00:00", "BETA 00:10 00:11", "GAMMA 00:20");
        int ora = ScenarioDiProva.ore(9, 0);
        // Run 1 of group f is train 1000000+f; with ora at 09:00 it leaves ALFA at 32400 s,
        // reaches BETA 660 s later and GAMMA 1380 s later.
        riga(1000000 + f, f, 1, null, ora);
        riga(1000000 + f, f, 2, ora + 660, ora + 720);
        riga(1000000 + f, f, 3, ora + 1380, null);
        // The way back adds 100000 to both train and group (1100000+f, 100000+f), one hour after
        // the outward start.
        riga(1100000 + f, 100000 + f, 1, null, ora + 3600);
        riga(1100000 + f, 100000 + f, 2, ora + 4200, ora + 4260);
        riga(1100000 + f, 100000 + f, 3, ora + 4800, null);
        ImportaDaPesenti finestra = ScenarioDiProva.chiama(() -> new ImportaDaPesenti(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), PlaceHolderTextField.class).setText("Ottimizzato");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
        });
        // Waiting only for the train to exist could close the window while its work is still
        // showing; the hidden glass pane is required as well.
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero(f + ".1I") != null && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        // Saving and reopening makes the assertions read what was persisted, not what the window
        // left in memory.
        s.salva();
        s.riapri(s.trenoBase);

        assertTrue(s.io.getRotabili().mapCollezioni().values().stream().map((DatiCollezione dc) -> dc.descrizione).anyMatch("Ottimizzato"::equals));
        IDTreno andata = s.io.getTreni().getIDTrenoDaNumero(f + ".1D");
        assertNotNull(andata);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(andata));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(andata);
        assertEquals(ora, percorso.get(0).oraPartenza);
        assertEquals(ora + 660, percorso.get(1).oraArrivo);
        assertEquals(ora + 1380, percorso.get(2).oraArrivo);
        IDTreno ritorno = s.io.getTreni().getIDTrenoDaNumero(f + ".1I");
        assertEquals(List.of("GAMMA", "BETA", "ALFA"), s.stazioni(ritorno));
        // Passage 2 of the return is BETA, whose table departure is ora+4260, not the group's
        // 00:11 offset.
        assertEquals(ora + 4260, s.io.getTreni().getPercorso(ritorno).get(1).oraPartenza);
    }

    @Test
    void theImportedTrainsGoToTheNewCollection() throws Exception {
        try (Statement st = s.trenoMain.connection.createStatement()) {
            // Clears the first test's rows so that only group FB is imported here.
            st.executeUpdate("DELETE FROM \"tblTimetable\"");
        }
        int f = s.famiglia("FB", 2000, ScenarioDiProva.ore(10, 0), 3600, 1, "ALFA 00:00", "BETA 00:10");
        int ora = ScenarioDiProva.ore(11, 0);
        riga(1000000 + f, f, 1, null, ora);
        riga(1000000 + f, f, 2, ora + 600, null);
        ImportaDaPesenti finestra = ScenarioDiProva.chiama(() -> new ImportaDaPesenti(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), PlaceHolderTextField.class).setText("Nuova");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Import");
        });
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero(f + ".1D") != null && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        try (Statement st = s.trenoMain.connection.createStatement()) {
            // Empties the table again so these rows are not left for any later import.
            st.executeUpdate("DELETE FROM \"tblTimetable\"");
        }

        // findFirst().get() throws if no collection is described as "Nuova", which fails the test
        // before the comparison.
        int nuova = s.io.getRotabili().mapCollezioni().values().stream().filter(dc -> "Nuova".equals(dc.descrizione)).findFirst().get().idCollezione;
        assertEquals(nuova, s.io.getTreni().getCollezioneTreno(s.io.getTreni().getIDTrenoDaNumero(f + ".1D")));
    }
}
