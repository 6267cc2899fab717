/*
 * Checks the lock and unlock round trip through the BloccaScenario window. The lock flag is read
 * straight from tblScenario, and editability is read from the engine. The first Change locks the
 * scenario, which has no actual running yet. Then actual running is recorded, and a second Change
 * raises a confirmation. Answering yes to it clears the flag, makes the engine editable again and
 * empties the train's actual running.
 */
package com.cymelia.scenari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * Scenario > lock scenario: the Change button locks an editable scenario for actual running, in
 * the database and in the engine; on a scenario with actual running, Change unlocks it once the
 * user confirms, and deletes the actual running.
 */
class BloccaScenarioTest {

    /**
     * Reads BloccoEditing for the open scenario's id, bypassing the engine, so the database and
     * engine states are checked separately.
     */
    private static boolean bloccatoNelDatabase(ScenarioDiProva s) throws Exception {
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("SELECT \"BloccoEditing\" FROM \"tblScenario\" WHERE \"IDScenario\"=?")) {
            ps.setInt(1, s.trenoBase.datiScenario.idScenario);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing scenario row fails the test here instead of reading an empty result
                // set.
                assertTrue(rs.next());
                return rs.getBoolean(1);
            }
        }
    }

    @Test
    void changeLocksTheScenarioAndUnlockingItDeletesTheActualRunning() throws Exception {
        // The scenario is opened inside the test and closed in the finally block, so it is closed
        // even when an assertion fails.
        ScenarioDiProva s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA");
        try {
            IDTreno treno = s.treno("9901", "ALFA 08:00", "BETA 08:10");

            ScenarioDiProva.esegui(() -> {
                BloccaScenario finestra = new BloccaScenario(s.trenoBase, s.trenoMain);
                finestra.setVisible(true);
                ScenarioDiProva.clicca(finestra, "Change");
                // After Change the window has disposed itself.
                assertFalse(finestra.isDisplayable());
            });
            assertTrue(bloccatoNelDatabase(s));
            assertFalse(s.io.isEditabile());

            s.registraCircolato(treno, 1, 0, null, 60);
            // A one-element array lets the lambda run by esegui hand the window back, because a
            // lambda can capture only effectively final locals.
            BloccaScenario[] finestra = new BloccaScenario[1];
            ScenarioDiProva.esegui(() -> {
                finestra[0] = new BloccaScenario(s.trenoBase, s.trenoMain);
                finestra[0].setVisible(true);
            });
            // The handler clicks the look and feel's own Yes label, so the click matches the
            // button in any locale.
            List<String> messaggi = ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra[0], "Change"),
                    d -> ScenarioDiProva.clicca(d, UIManager.getString("OptionPane.yesButtonText")));

            // Exactly one dialog, the confirmation, appears during the unlock.
            assertEquals(1, messaggi.size());
            assertFalse(bloccatoNelDatabase(s));
            assertTrue(s.io.isEditabile());
            assertTrue(s.circolato(treno).isEmpty());
        } finally {
            s.chiudi();
        }
    }
}
