/*
 * Checks that the connections window hands the results of its search to its table model on the
 * event thread. Two trains stopping at BETA are made, a listener on the table model records for
 * each event whether it ran on the event thread, the search is started with both numbers, and the
 * test waits for the first event. It then requires exactly one event, fired on the event thread.
 */
package com.cymelia.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connections between listed trains, through their window: the search runs on its own thread
 * and hands what it found to the table.
 */
class ConnectionsTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // Line ALFA-BETA-GAMMA, on which both trains of the test are built.
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theFoundConnectionsReachTheTableOnTheEventThread() throws Exception {
        // Both trains stand at BETA at the same time, 08:12 to 08:15, so the search has something
        // to find.
        s.treno("9901", "ALFA 08:00", "BETA 08:10 08:15", "GAMMA 08:25");
        s.treno("9902", "ALFA 08:05", "BETA 08:12 08:20", "GAMMA 08:30");
        Connections finestra = ScenarioDiProva.chiama(() -> new Connections(s.trenoBase));
        // A thread-safe list, since the listener may add from another thread while the test thread
        // polls it.
        List<Boolean> suEventThread = new CopyOnWriteArrayList<>();
        ScenarioDiProva.esegui(() -> {
            // The table at index 1 of the content pane is the one whose model is watched.
            ScenarioDiProva.componente(finestra.getContentPane(), JTable.class, 1).getModel()
                    .addTableModelListener(e -> suEventThread.add(SwingUtilities.isEventDispatchThread()));
            // One train number per line, as a user types them.
            ScenarioDiProva.trova(finestra.getContentPane(), JTextArea.class).setText("9901\n9902");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Search");
        });
        // Waits until at least one model event has come, since the search runs on its own thread.
        ScenarioDiProva.aspetta(() -> !suEventThread.isEmpty());
        // Exactly one event, and on the event thread; a second event or one fired on the search
        // thread fails.
        assertEquals(List.of(true), suEventThread);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(finestra));
    }
}
