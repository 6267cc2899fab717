/*
 * Builds its own scenario in which 9901 is planned on track 1 of BETA, then writes four days of
 * actual running at the train's second stop straight into tblCircolato, on tracks 1, 1, 2 and 1.
 * The window is opened on the event thread, BETA selected, 9901 typed and Load clicked; the result
 * frame's table must hold one row per track, with 3 days for track 1 and 1 day for track 2. The
 * scenario is closed in finally, whether or not the checks pass.
 */
package com.cymelia.circolato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Window;
import java.sql.PreparedStatement;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/**
 * Analysis > placement analysis: for one train at a station, the window counts the days of actual
 * running on each track. Train 9901, planned on track 1 of BETA, ran on track 1 three days and on
 * track 2 one day.
 */
class AnalisiPiazzamentiTest {

    @Test
    void theDaysOfActualRunningAreCountedByTrack() throws Exception {
        ScenarioDiProva s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        try {
            IDTreno treno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            int binario1 = s.binario("BETA", "1", 1);
            int binario2 = s.binario("BETA", "2", 2);
            s.piazza(treno, s.id("BETA"), binario1);
            // The index is the day: days 0, 1 and 3 on track 1, day 2 on track 2.
            int[] binari = {binario1, binario1, binario2, binario1};
            // Passage 2 is BETA; both time differences are 60 and every row carries the scenario
            // id.
            try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolato\" (\"IDTreno\", \"Passaggio\", \"Giornata\","
                    + " \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDBinarioStazione\", \"IDScenario\") VALUES (?, 2, ?, 60, 60, ?, ?)")) {
                for (int giornata = 0; giornata < binari.length; giornata++) {
                    ps.setInt(1, treno.getIDTreno());
                    ps.setInt(2, giornata);
                    ps.setInt(3, binari[giornata]);
                    ps.setInt(4, s.trenoBase.datiScenario.idScenario);
                    ps.executeUpdate();
                }
            }

            ScenarioDiProva.esegui(() -> {
                AnalisiPiazzamenti finestra = new AnalisiPiazzamenti(s.trenoBase);
                finestra.setVisible(true);
                // The station combo is the one whose items include BETA.
                JComboBox<?> stazioni = ScenarioDiProva.componente(finestra, JComboBox.class, c -> indice(c, "BETA") >= 0);
                assertNotNull(stazioni);
                stazioni.setSelectedIndex(indice(stazioni, "BETA"));
                ScenarioDiProva.trova(finestra, JTextArea.class).setText("9901");
                ScenarioDiProva.clicca(finestra, "Load");

                AnalisiPiazzamentiFrame risultato = null;
                // If more than one result frame shows, the last one listed is kept.
                for (Window w : Window.getWindows()) {
                    if (w instanceof AnalisiPiazzamentiFrame && w.isShowing()) {
                        risultato = (AnalisiPiazzamentiFrame) w;
                    }
                }
                assertNotNull(risultato);
                JTable tabella = ScenarioDiProva.trova(risultato, JTable.class);
                assertEquals(2, tabella.getRowCount());
                for (int r = 0; r < 2; r++) {
                    // Row order is not relied on: track "1" expects "3" days, the other track "1";
                    // values are compared as strings.
                    assertEquals(tabella.getValueAt(r, 0).equals("1") ? "3" : "1", tabella.getValueAt(r, 1), "track " + tabella.getValueAt(r, 0));
                }
                finestra.close();
            });
        } finally {
            s.chiudi();
        }
    }

    /**
     * Matches items through String.valueOf and returns -1 when absent, so it serves both as the
     * combo filter and as the index to select.
     */
    private static int indice(JComboBox<?> c, String voce) {
        for (int i = 0; i < c.getItemCount(); i++) {
            if (voce.equals(String.valueOf(c.getItemAt(i)))) {
                return i;
            }
        }
        return -1;
    }
}
