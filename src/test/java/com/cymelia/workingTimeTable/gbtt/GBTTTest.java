/*
 * Drives the GBTT window as a user does: picks the corridor, presses the add-stations and generate
 * buttons by their localized labels, then reads the GBTTTableModel. A fresh scenario and window
 * are built before each test and closed after it. The test is bounded at 180 s on a separate
 * thread. Train 201 is added before 101, so the expected column order 101, 201 comes from
 * departure times, not from insertion.
 */
package com.cymelia.workingTimeTable.gbtt;

import static com.cymelia.base.ScenarioDiProva.clicca;
import static com.cymelia.base.ScenarioDiProva.componente;
import static com.cymelia.base.ScenarioDiProva.ore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.main.TrenoMain;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.IDatiComposizione;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The public timetable (GBTT) of the corridor ALFA-GAMMA on Monday 1 January 2024, generated as in
 * the window: corridor added, "generate" pressed. Trains 101 and 201 run ALFA-GAMMA, 102 runs back.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GBTTTest {

    private ScenarioDiProva s;
    private IDatiComposizione ale;
    private GBTT gbtt;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-01-31", false).datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        // The corridor's name is the item the test later looks for and selects in the combo box.
        s.corridoio("ALFA-GAMMA", "ALFA", "BETA", "GAMMA");
        s.collezione("Base");
        ale = s.composizione("ALE");
        // 201 uses its own composition ALE while 101 and 102 use the scenario's default; -1 stands
        // at the arrival of the origin and the departure of the destination.
        s.treno("201", ale, s.id("ALFA"), -1, ore(8, 5), s.id("BETA"), ore(8, 15), ore(8, 17), s.id("GAMMA"), ore(8, 35), -1);
        s.treno("101", s.composizione, s.id("ALFA"), -1, ore(8, 0), s.id("BETA"), ore(8, 10), ore(8, 12), s.id("GAMMA"), ore(8, 25), -1);
        // 102 runs GAMMA to ALFA, the other direction, and must not become a column.
        s.treno("102", s.composizione, s.id("GAMMA"), -1, ore(8, 50), s.id("BETA"), ore(9, 3), ore(9, 5), s.id("ALFA"), ore(9, 15), -1);
        gbtt = new GBTT(s.trenoBase);
    }

    @AfterEach
    void chiudi() throws Exception {
        // The window is closed before the scenario it was built on.
        gbtt.close();
        s.chiudi();
    }

    @Test
    void theTrainsOfTheCorridorDirectionAreColumnsInDepartureOrderWithTheirPublishedTimes() {
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.workingTimeTable.testi", TrenoMain.lingua);
        @SuppressWarnings("unchecked")
        JComboBox<String> corridoi = componente(gbtt.getContentPane(), JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() > 0 && "ALFA-GAMMA".equals(((JComboBox<?>) c).getItemAt(0)));
        assertNotNull(corridoi);
        corridoi.setSelectedItem("ALFA-GAMMA");
        clicca(gbtt.getContentPane(), testi.getString("WorkingTimeTable.aggiungiStazioniCorridoio"));
        clicca(gbtt.getContentPane(), testi.getString("WorkingTimeTable.genera"));

        JTable tabella = componente(gbtt.getContentPane(), JTable.class, t -> t.getModel() instanceof GBTTTableModel);
        GBTTTableModel tm = (GBTTTableModel) tabella.getModel();
        List<Object> treni = new ArrayList<>();
        // Row 0 holds the train numbers, and the trains start at column 2.
        for (int c = 2; c < tm.getColumnCount(); c++) {
            treni.add(tm.getValueAt(0, c));
        }
        assertEquals(List.of("101", "201"), treni);
        List<String> colonna101 = new ArrayList<>();
        // Time rows start after getRowHeaders header rows; column 2 is train 101, as the assertion
        // above has shown.
        for (int r = tm.getRowHeaders(); r < tm.getRowCount(); r++) {
            colonna101.add(String.valueOf(tm.getValueAt(r, 2)));
        }
        // ALFA departure, BETA arrival and departure, GAMMA arrival, as HHmm
        assertTrue(colonna101.containsAll(List.of("0800", "0810", "0812", "0825")), colonna101::toString);
    }
}
