/*
 * Runs DBMigration.migrate against the test database three times and records the messages each run
 * shows. The runs cover an already migrated database, one whose history holds a version newer than
 * the program's, and an emptied one. The scenario's database is shared by the three steps, which
 * must stay in this order: the future-version row is added after the first check, and the emptying
 * comes last.
 */
package com.cymelia.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connecting to a database as MenuMain does, through DBMigration: a migrated one opens at once, one
 * migrated by a newer version of the program is refused after the warning, an empty one is
 * migrated after the confirmation.
 */
class DBMigrationTest {

    private static ScenarioDiProva s;
    /**
     * Message texts are read in the program's language so they match what the dialogs show.
     */
    private static final ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.db.testi", TrenoMain.lingua);

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.database();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** Connects with the user's answer to each dialog; returns the messages shown. */
    private static List<String> connetti(DBMigration migration, Consumer<JDialog> utente) throws Exception {
        // Runs the migration with the test database's connection details, handing each dialog to
        // utente and returning the messages shown.
        return ScenarioDiProva.conDialoghi(() -> migration.migrate(TestDatabase.host(), TestDatabase.nome(), TestDatabase.utente(), TestDatabase.password()), utente);
    }

    @Test
    void aDatabaseIsOpenedOnlyAtTheProgramsVersion() throws Exception {
        DBMigration migrato = new DBMigration(s.trenoMain, true);
        // An already migrated database opens with no dialog at all.
        assertEquals(List.of(), connetti(migrato, d -> d.setVisible(false)));
        assertTrue(migrato.isDatabaseReadyForUse());

        try (Connection con = TestDatabase.connetti(); Statement st = con.createStatement()) {
            // Adds a successful history row for version 99, above any migration the program
            // carries.
            st.execute("INSERT INTO flyway_schema_history (installed_rank, version, description, type, script, checksum, installed_by, execution_time, success)"
                    + " VALUES (100, '99', 'Future', 'SQL', 'V99__Future.sql', 0, 'treno', 0, true)");
        }
        DBMigration futuro = new DBMigration(s.trenoMain, true);
        // The warning appears, and hiding it leaves the database not ready.
        assertEquals(List.of(testi.getString("OlderTRENOVersionConfirmContinue")), connetti(futuro, d -> d.setVisible(false)));
        assertFalse(futuro.isDatabaseReadyForUse());

        // The emptied database needs the full migration, so a confirmation naming host/database is
        // asked.
        TestDatabase.svuota();
        DBMigration vuoto = new DBMigration(s.trenoMain, true);
        // the first button of the confirmation: yes
        assertEquals(List.of(MessageFormat.format(testi.getString("UpdateDbConfirmMessage"), TestDatabase.host() + "/" + TestDatabase.nome())),
                connetti(vuoto, d -> ScenarioDiProva.trova(d, JButton.class).doClick()));
        s.chiudiMessaggi();
        // The migration goes on after the answer, so the test closes pending messages and waits
        // until it reports ready.
        ScenarioDiProva.aspetta(vuoto::isDatabaseReadyForUse);
        try (Connection con = TestDatabase.connetti();
                PreparedStatement ps = con.prepareStatement("SELECT \"IDVersione\" FROM \"tblVersioni\" WHERE \"IDProgramma\"=?")) {
            // The version row for program ID 9 must hold the program's own version after
            // migrating.
            ps.setInt(1, 9);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(TrenoMain.versioneProgramma, rs.getString(1));
            }
        }
    }
}
