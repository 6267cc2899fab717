/*
 * Tests Timetable > reload from database, with the scenario's trains in memory and a second JDBC
 * connection acting as another user. The first test changes a departure in the database from
 * outside, renames a train in memory only, runs InterfacciaOrarioFactory.ricaricaDaDB, and answers
 * its dialog with Yes. The second test hides the trainset table while a reload runs, then checks
 * that the code types read before it are still the same object. Both tests work on the one shared
 * scenario.
 */
package com.cymelia.motoreOrario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.db.TestDatabase;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Timetable > reload from database: the unsaved changes are dropped, once the user agrees, and a
 * change another connection saved to the database shows.
 */
class RicaricaDaDBTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The whole setup, scenario and train alike, runs through chiama, like the other calls
        // that touch the timetable.
        s = ScenarioDiProva.chiama(() -> {
            ScenarioDiProva sc = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA");
            sc.treno("9901", "ALFA 08:00", "BETA 08:10");
            return sc;
        });
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theReloadDropsTheUnsavedChangeAndShowsTheOneSavedElsewhere() throws Exception {
        IDTreno idTreno = s.idTreno("9901");
        // Another user moves the departure to 08:05 and saves.
        try (Connection altra = TestDatabase.connetti();
                PreparedStatement ps = altra.prepareStatement("UPDATE \"tblPercorsoLocalita\" SET \"Partenza\" = ? WHERE \"IDTreno\" = ? AND \"Passaggio\" = 1")) {
            // Pass 1 is the departure from ALFA, route entry 0; the new time is 08:05 instead of
            // 08:00.
            ps.setInt(1, ScenarioDiProva.secondi("08:05"));
            ps.setInt(2, idTreno.getIDTreno());
            // Exactly one row must change, which proves the train id and pass exist in the table.
            assertEquals(1, ps.executeUpdate());
            // JDBC's commit fails on a connection in auto-commit mode, so the commit is made only
            // when auto-commit is off.
            if (!altra.getAutoCommit()) {
                altra.commit();
            }
        }
        // Here the train gets a name, not saved.
        ScenarioDiProva.chiama(() -> {
            // This rename stays in memory only; the reload is expected to drop it.
            s.io.getTreni().setNomeTreno(idTreno, "non salvato");
            return null;
        });

        // Every dialog the reload shows gets the Yes button, found by its look-and-feel label, or
        // else its first button.
        ScenarioDiProva.conDialoghi(InterfacciaOrarioFactory::ricaricaDaDB, d -> {
            for (AbstractButton si : ScenarioDiProva.componenti(d, JButton.class)) {
                if (si.getText().equals(javax.swing.UIManager.getString("OptionPane.yesButtonText"))) {
                    si.doClick();
                    return;
                }
            }
            ScenarioDiProva.componenti(d, JButton.class).get(0).doClick();
        });

        // The id is looked up again after the reload instead of reusing idTreno.
        IDTreno ricaricato = s.idTreno("9901");
        assertEquals(ScenarioDiProva.secondi("08:05"), s.io.getTreni().getPercorso(ricaricato).get(0).oraPartenza);
        assertNotEquals("non salvato", s.io.getTreni().getNomeTreno(ricaricato));
    }

    @Test
    void aReloadThatCannotReadTheTrainsetsKeepsTheCommonDataItHad() throws Exception {
        InterfacciaOrarioImpl io = (InterfacciaOrarioImpl) s.io;
        // The object held before the reload; the last assertion compares it by identity.
        TipiCodice tipiCodice = io.tipiCodice;
        ScenarioDiProva.chiama(() -> {
            s.io.getTreni().setNomeTreno(s.idTreno("9901"), "non salvato");
            return null;
        });
        // The names of the trainsets, read after the code types, cannot be read.
        try (Connection altra = TestDatabase.connetti(); Statement st = altra.createStatement()) {
            // This PostgreSQL setting makes the renames below give up after 10 s, instead of
            // waiting without end for locks.
            st.execute("SET lock_timeout = '10s'");
            st.execute("ALTER TABLE \"tblComposizioneCodice\" RENAME TO \"tblComposizioneCodiceAltrove\"");
            try {
                // The reload fails while the table is renamed; any dialog it shows is closed with
                // its first button.
                ScenarioDiProva.conDialoghi(InterfacciaOrarioFactory::ricaricaDaDB, d -> ScenarioDiProva.componenti(d, JButton.class).get(0).doClick());
            } finally {
                // The table gets its name back even when the reload throws, so the later closing
                // of the scenario can use it.
                st.execute("ALTER TABLE \"tblComposizioneCodiceAltrove\" RENAME TO \"tblComposizioneCodice\"");
            }
        }

        // The failed reload must not replace the code types it had already read before the
        // failure.
        assertSame(tipiCodice, io.tipiCodice);
    }
}
