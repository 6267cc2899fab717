package com.cymelia.base;

import com.cymelia.db.TestDatabase;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiScenario;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test fixture: the test database emptied and migrated by the program's Flyway migrations, one
 * scenario created by the program's own DBConnector, and the main window and scenario controller
 * (TrenoMain, TrenoBase) opened on it as File > Connect and the scenario chooser do.
 */
public final class ScenarioDiProva {

    private ScenarioDiProva() {
    }

    /**
     * Empties and migrates the test database and creates one editable scenario.
     */
    public static DatiScenario creaDatabase(String descrizione, boolean versioniAttivate) throws Exception {
        // TrenoMain reads its settings folder once, when the class is loaded.
        if (System.getProperty("treno.baseDir") == null) {
            System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
        }
        TestDatabase.svuota();
        TestDatabase.flyway().migrate();
        try (java.sql.Connection con = TestDatabase.connetti()) {
            DBConnector db = new DBConnector(con);
            int id = db.aggiungiScenario(descrizione, Date.valueOf("2024-01-01"), Date.valueOf("2024-03-31"), versioniAttivate);
            return db.leggiScenari().get(id);
        }
    }

    /**
     * The main window connected to the test database and the scenario controller with the given
     * scenario chosen (null: none chosen yet).
     */
    public static TrenoBase apri(DatiScenario scenario) throws Exception {
        TrenoMain trenoMain = chiama(TrenoMain::new);
        trenoMain.connection = TestDatabase.connetti();
        trenoMain.listenNotifyConnection = (com.impossibl.postgres.api.jdbc.PGConnection) DriverManager.getConnection(
                "jdbc:pgsql://" + TestDatabase.host() + "/" + TestDatabase.nome(), TestDatabase.utente(), TestDatabase.password());
        TrenoBase tb = new TrenoBase(trenoMain, new LinkedList<>());
        tb.datiScenario = scenario;
        return tb;
    }

    public static void chiudi(TrenoBase tb) throws Exception {
        tb.trenoMain.connection.close();
        tb.trenoMain.listenNotifyConnection.close();
        SwingUtilities.invokeAndWait(tb.trenoMain::dispose);
    }

    /**
     * Runs the call on the event thread, as the program does, and returns its result.
     */
    public static <T> T chiama(Callable<T> c) throws Exception {
        AtomicReference<T> risultato = new AtomicReference<>();
        AtomicReference<Exception> errore = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                risultato.set(c.call());
            } catch (Exception ex) {
                errore.set(ex);
            }
        });
        if (errore.get() != null) {
            throw errore.get();
        }
        return risultato.get();
    }

    public static void esegui(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Runs the action on the event thread and hands every option-pane dialog it opens to the
     * user's answer, which must close it. Returns the texts of the messages, in order.
     */
    public static List<String> conDialoghi(Runnable azione, Consumer<JDialog> utente) throws Exception {
        List<String> messaggi = new ArrayList<>();
        Set<JDialog> risposti = new HashSet<>();
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !risposti.contains(w)) {
                    JOptionPane op = trova((JDialog) w, JOptionPane.class);
                    if (op != null) {
                        risposti.add((JDialog) w);
                        // TrenoOptionPane shows a text message in a read-only text area.
                        JTextArea testo = trova((JDialog) w, JTextArea.class);
                        messaggi.add(testo != null ? testo.getText() : String.valueOf(op.getMessage()));
                        utente.accept((JDialog) w);
                        return;
                    }
                }
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            timer.start();
            azione.run();
        });
        timer.stop();
        return messaggi;
    }

    /**
     * Like conDialoghi, for an action that opens at most one dialog; null if none showed.
     */
    public static String conMessaggio(Runnable azione, Consumer<JDialog> utente) throws Exception {
        List<String> messaggi = conDialoghi(azione, utente);
        return messaggi.isEmpty() ? null : messaggi.get(0);
    }

    public static <C extends Component> C trova(Container c, Class<C> tipo) {
        for (Component figlio : c.getComponents()) {
            if (tipo.isInstance(figlio)) {
                return tipo.cast(figlio);
            }
            if (figlio instanceof Container) {
                C trovato = trova((Container) figlio, tipo);
                if (trovato != null) {
                    return trovato;
                }
            }
        }
        return null;
    }
}
