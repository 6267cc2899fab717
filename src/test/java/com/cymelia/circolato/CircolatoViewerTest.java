/*
 * Checks the actual running viewer end to end. Records are written for two trains, and the viewer
 * is opened with only 9901 in its list and BETA chosen. Update must list exactly the one BETA
 * record of 9901. Delete of that row must then remove it from the database, while the ALFA record
 * of 9901 and the record of 9902 stay. The shared scenario is opened once before all tests and
 * closed after them.
 */
package com.cymelia.circolato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The actual running viewer (Analysis > view actual running): Update lists the recorded
 * deviations of the listed trains at the chosen station, and Delete removes the selected rows
 * from the database.
 */
class CircolatoViewerTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theDeviationsAtTheStationAreListedAndADeletedRowLeavesTheDatabase() throws Exception {
        IDTreno treno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        IDTreno altro = s.treno("9902", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:25");
        s.blocca();
        // Arrival is passed as null here, and the final assertion expects -99999 in the arrival
        // slot of this record.
        s.registraCircolato(treno, 1, 1, null, 30);     // at ALFA, not shown
        s.registraCircolato(treno, 2, 1, 120, 90);
        s.registraCircolato(altro, 2, 1, 60, 60);       // not in the list

        CircolatoViewer finestra = ScenarioDiProva.chiama(() -> new CircolatoViewer(s.trenoBase));
        JTable tabella = ScenarioDiProva.trova(finestra, JTable.class);
        JButton aggiorna = ScenarioDiProva.bottone(finestra, "Update");
        ScenarioDiProva.esegui(() -> {
            finestra.setVisible(true);
            finestra.updateTrainsList("9901");
            // The station combo is picked as the one holding three items, the three stations of
            // the line once updateTrainsList has filled it.
            @SuppressWarnings("unchecked")
            JComboBox<String> stazioni = ScenarioDiProva.componente(finestra, JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() == 3);
            stazioni.setSelectedItem("BETA");
            aggiorna.doClick();
        });
        // The test waits until Update is enabled and then runs an empty task through esegui, so
        // the table is read only after that round trip.
        ScenarioDiProva.aspetta(aggiorna::isEnabled);
        ScenarioDiProva.esegui(() -> { });

        assertEquals(1, tabella.getRowCount());
        // Day 1 of the record is shown as 02/01/2024, and the arrival and departure differences
        // 120 and 90 come through unchanged.
        assertEquals(List.of("9901", "02/01/2024", 120, 90),
                List.of(tabella.getValueAt(0, 0), tabella.getValueAt(0, 1), tabella.getValueAt(0, 2), tabella.getValueAt(0, 3)));

        ScenarioDiProva.esegui(() -> {
            tabella.setRowSelectionInterval(0, 0);
            ScenarioDiProva.clicca(finestra, "Delete");
        });
        ScenarioDiProva.aspetta(aggiorna::isEnabled);
        ScenarioDiProva.esegui(finestra::close);

        List<int[]> rimasto = s.circolato(treno);
        assertEquals(1, rimasto.size());
        // Only the passage 1 record is left after the delete, and the record of the other train is
        // still there.
        assertArrayEquals(new int[]{1, 1, -99999, 30}, rimasto.get(0));
        assertEquals(1, s.circolato(altro).size());
    }
}
