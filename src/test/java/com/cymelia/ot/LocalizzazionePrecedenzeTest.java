/*
 * Tests the precedence localisation window on a scenario with the line ALFA-BETA-GAMMA. The first
 * test puts two trains on the same track of BETA at overlapping times, searches with their numbers
 * and the scenario's tipo codice, and waits for two rows. It then types track 2 into the row of
 * 9902 and saves, and finally reads the train's placing back from the engine. The second test only
 * checks that the search's results reach the table model on the event thread.
 */
package com.cymelia.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The precedence localisation, through its window: two of the listed trains standing at the same
 * time on the same track of a station give a precedence row each way; a track typed in a row's
 * estimated-placing cell is where the save places that row's first train.
 */
class LocalizzazionePrecedenzeTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // Line ALFA-BETA-GAMMA; the tracks and trains below are added to its BETA.
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void twoTrainsOnOneTrackAtOnceGiveAPrecedenceAndTheEditedTrackIsSaved() throws Exception {
        // Two tracks at BETA, named "1" and "2"; the save later moves a train from the first to
        // the second.
        int binario1 = s.binario("BETA", "1", 1);
        int binario2 = s.binario("BETA", "2", 2);
        // The first train stands at BETA from 08:10 to 08:15 and the second from 08:12 to 08:20,
        // so they overlap from 08:12 to 08:15.
        IDTreno primo = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:15", "GAMMA 08:25");
        IDTreno secondo = s.treno("9902", "ALFA 08:05", "BETA 08:12 08:20", "GAMMA 08:30");
        s.piazza(primo, s.id("BETA"), binario1);
        // Both are placed on track 1, which makes the overlap a precedence.
        s.piazza(secondo, s.id("BETA"), binario1);

        LocalizzazionePrecedenze finestra = ScenarioDiProva.chiama(() -> new LocalizzazionePrecedenze(s.trenoBase));
        JTable tabella = ScenarioDiProva.trova(finestra.getContentPane(), JTable.class);
        TableModel tm = tabella.getModel();
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), JTextArea.class).setText("9901\n9902");
            JComboBox<?> tipi = ScenarioDiProva.trova(finestra.getContentPane(), JComboBox.class);
            // The combo lists tipo codice names, so the name whose id matches the scenario's tipo
            // codice is selected.
            for (Map.Entry<String, Integer> e : s.io.getDatiComuni().getNomiTipiCodice().entrySet()) {
                if (e.getValue() == s.tipoCodice.getID()) {
                    tipi.setSelectedItem(e.getKey());
                }
            }
            ScenarioDiProva.clicca(finestra.getContentPane(), "Cerc");
        });
        // Two rows: the precedence seen from each train, since the search runs off the event
        // thread.
        ScenarioDiProva.aspetta(() -> tm.getRowCount() == 2);

        ScenarioDiProva.esegui(() -> {
            for (int r = 0; r < tm.getRowCount(); r++) {
                // Column 2 is the station and column 3 the track; both rows must show BETA and
                // track 1.
                assertEquals("BETA", tm.getValueAt(r, 2));
                assertEquals("1", tm.getValueAt(r, 3));
                // Column 0 holds the row's first train; only the row led by 9902 gets track 2.
                if ("9902".equals(tm.getValueAt(r, 0))) {
                    tm.setValueAt("2", r, 3);
                }
            }
            // The save places each row's first train on the track typed in its cell.
            ScenarioDiProva.clicca(finestra.getContentPane(), "S");
        });

        // At BETA the second train must now stand on track 2.
        for (DatiPercorsoLocalita dpl : s.io.getTreni().getPercorso(secondo)) {
            if (dpl.idLocalita == s.id("BETA")) {
                assertEquals(binario2, dpl.idBinarioPiazzamento);
            }
        }
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(finestra));
    }

    @Test
    void theFoundPrecedencesReachTheTableOnTheEventThread() throws Exception {
        // The search is run without setting the tipo codice; the test needs only a model event,
        // whatever rows it brings.
        LocalizzazionePrecedenze finestra = ScenarioDiProva.chiama(() -> new LocalizzazionePrecedenze(s.trenoBase));
        // Thread-safe, since the listener may add from another thread while the test thread polls.
        List<Boolean> suEventThread = new CopyOnWriteArrayList<>();
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), JTable.class).getModel()
                    .addTableModelListener(e -> suEventThread.add(SwingUtilities.isEventDispatchThread()));
            ScenarioDiProva.trova(finestra.getContentPane(), JTextArea.class).setText("9901\n9902");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Cerc");
        });
        ScenarioDiProva.aspetta(() -> !suEventThread.isEmpty());
        // Exactly one event, and on the event thread.
        assertEquals(List.of(true), suEventThread);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(finestra));
    }
}
