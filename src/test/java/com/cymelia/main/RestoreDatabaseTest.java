/*
 * Runs a full restore through the Swing windows. It migrates the test database, dumps it with
 * pg_dump in custom format, opens RestoreDatabase from the connection options, enters the archive
 * path and a new database name, and presses start. It then waits for the message dialog, checks
 * that its text is the success message, and reads the program's row of tblVersioni in the new
 * database to check its version. The new database is dropped and the main window disposed even
 * when a check fails.
 */
package com.cymelia.main;

import static com.cymelia.base.ScenarioDiProva.aspetta;
import static com.cymelia.base.ScenarioDiProva.chiama;
import static com.cymelia.base.ScenarioDiProva.clicca;
import static com.cymelia.base.ScenarioDiProva.componente;
import static com.cymelia.base.ScenarioDiProva.esegui;
import static com.cymelia.base.ScenarioDiProva.trova;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.db.TestDatabase;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Connection options > Restore backup: a pg_dump archive restored into a new database by RestoreDatabase. */
class RestoreDatabaseTest {

    @Test
    void ripristinaUnBackupInUnNuovoDatabase() throws Exception {
        // Emptying and then migrating gives a schema in a known state, so the dump holds just what
        // the migrations create.
        TestDatabase.svuota();
        TestDatabase.flyway().migrate();
        File backup = File.createTempFile("treno", ".backup");
        backup.deleteOnExit();
        // -Fc selects pg_dump's custom archive format; inheritIO sends the tool's output to the
        // test's own console.
        ProcessBuilder pb = new ProcessBuilder("pg_dump", "-h", TestDatabase.host(), "-U", TestDatabase.utente(), "-Fc",
                "-f", backup.getPath(), TestDatabase.nome()).inheritIO();
        // The password goes through PGPASSWORD so pg_dump never prompts; any exit code other than
        // 0 fails the test before a window opens.
        pb.environment().put("PGPASSWORD", TestDatabase.password());
        assertEquals(0, pb.start().waitFor());
        // Set only when missing, so a value given from outside is kept; the temporary folder path
        // ends with a separator.
        if (System.getProperty("treno.baseDir") == null) {
            System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
        }
        String nuovo = TestDatabase.nome() + "_ripristinato";
        TrenoMain trenoMain = chiama(TrenoMain::new);
        OpzioniDiConnessione opzioni = chiama(() -> new OpzioniDiConnessione(trenoMain));
        // As the "Restore backup..." button of the connection options opens it.
        RestoreDatabase finestra = chiama(() -> new RestoreDatabase(opzioni, TestDatabase.host(), TestDatabase.utente(),
                TestDatabase.password()));
        esegui(() -> {
            // The first text field of the window takes the archive path, the second the name of
            // the database to create.
            componente(finestra, JTextField.class, 0).setText(backup.getPath());
            componente(finestra, JTextField.class, 1).setText(nuovo);
            clicca(finestra, trenoMain.testi.getString("RestoreDatabase.avvia"));
        });
        AtomicReference<JDialog> messaggio = new AtomicReference<>();
        // The restore reports its end in a JOptionPane; aspetta polls until a showing JDialog
        // holding one is found.
        aspetta(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && trova((JDialog) w, JOptionPane.class) != null) {
                    messaggio.set((JDialog) w);
                }
            }
            return messaggio.get() != null;
        });
        // The message is read from the JTextArea inside the option pane, and only then is the
        // dialog hidden.
        String testo = chiama(() -> trova(messaggio.get(), JTextArea.class).getText());
        esegui(() -> messaggio.get().setVisible(false));
        try {
            assertEquals(trenoMain.testi.getString("RestoreDatabase.SUCCESS"), testo);
            try (Connection con = DriverManager.getConnection("jdbc:postgresql://" + TestDatabase.host() + "/" + nuovo,
                    TestDatabase.utente(), TestDatabase.password());
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT \"IDVersione\" FROM \"tblVersioni\" WHERE \"IDProgramma\" = 9")) {
                assertEquals(true, rs.next());
                assertEquals(TrenoMain.versioneProgramma, rs.getString(1));
            }
        } finally {
            // Dropped through a connection to the test database, because PostgreSQL refuses to
            // drop a database while connected to it; the connection to the new one is already
            // closed here.
            try (Connection con = TestDatabase.connetti(); Statement stmt = con.createStatement()) {
                stmt.execute("DROP DATABASE IF EXISTS \"" + nuovo + "\"");
            }
            esegui(trenoMain::dispose);
        }
    }
}
