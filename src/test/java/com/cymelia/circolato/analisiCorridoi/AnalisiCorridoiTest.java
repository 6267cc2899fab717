/*
 * Builds corridor C over ALFA-BETA-GAMMA with trains 9901 and 9902 and their day 0 running. It
 * then generates the train list, computes headways and margins, and looks for the departure
 * headway of 9902 behind 9901 at the start. Table rows are copied out inside conDialoghi and
 * asserted after it, and the scenario is closed in a finally block.
 */
package com.cymelia.circolato.analisiCorridoi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/**
 * Analysis > corridor analysis: the train list of the corridor is generated from the timetable,
 * and the headways between its trains are computed from the actual running of the first day.
 * Train 9902, planned 5 minutes behind 9901, ran 60 s late while 9901 ran on time.
 */
class AnalisiCorridoiTest {

    @Test
    void theHeadwaysOfTheCorridorTrainsComeFromTheActualRunning() throws Exception {
        ScenarioDiProva s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        try {
            s.corridoio("C", "ALFA", "BETA", "GAMMA");
            IDTreno primo = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            IDTreno secondo = s.treno("9902", "ALFA 08:05", "BETA 08:15 08:17", "GAMMA 08:30");
            for (int passaggio = 1; passaggio <= 3; passaggio++) {
                // Arrival is null at the first passage and departure is null at the last. 9901 is
                // on time everywhere else, and 9902 is 60 s late, leaving ALFA at 08:06.
                s.registraCircolato(primo, passaggio, 0, passaggio == 1 ? null : 0, passaggio == 3 ? null : 0);
                s.registraCircolato(secondo, passaggio, 0, passaggio == 1 ? null : 60, passaggio == 3 ? null : 60);
            }

            List<String> righe = new ArrayList<>();
            // The second argument disposes each dialog given to it; righe is filled inside the
            // block and checked after it returns.
            ScenarioDiProva.conDialoghi(() -> {
                AnalisiCorridoi finestra = new AnalisiCorridoi(s.trenoBase);
                finestra.setVisible(true);
                ScenarioDiProva.clicca(finestra, "Generate train list");
                assertEquals("9901, 9902", ScenarioDiProva.trova(finestra, JTextArea.class).getText());
                ScenarioDiProva.clicca(finestra, "Headways and margins");

                // The headway table is found by its model type, not by position.
                JTable headway = ScenarioDiProva.componente(finestra, JTable.class, t -> t.getModel() instanceof HeadwaysTableModel);
                assertNotNull(headway);
                for (int r = 0; r < headway.getModel().getRowCount(); r++) {
                    // Columns 2, 1, 0 and 3 are joined in that order to match the expected "9902
                    // Start 1 360", where 360 is 08:06 - 08:00 in seconds.
                    righe.add(headway.getModel().getValueAt(r, 2) + " " + headway.getModel().getValueAt(r, 1)
                            + " " + headway.getModel().getValueAt(r, 0) + " " + headway.getModel().getValueAt(r, 3));
                }
                finestra.close();
            }, d -> d.dispose());

            // 9902 left ALFA at 08:06 behind 9901 at 08:00.
            assertTrue(righe.contains("9902 Start 1 360"), righe.toString());
        } finally {
            s.chiudi();
        }
    }
}
