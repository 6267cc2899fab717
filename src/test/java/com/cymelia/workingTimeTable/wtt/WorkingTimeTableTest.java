/*
 * Builds a three-station scenario with the corridor ALFA-GAMMA and three trains, opens a
 * WorkingTimeTable on it before each test, and closes both afterwards. One test drives the window
 * as a user would, choosing the corridor, adding its stations, generating, and then reading the
 * table model. The other round-trips WTTSaveData through Java serialization and its stream
 * constructor. The class-wide timeout runs each test on a separate thread and fails it after 180
 * seconds.
 */
package com.cymelia.workingTimeTable.wtt;

import static com.cymelia.base.ScenarioDiProva.clicca;
import static com.cymelia.base.ScenarioDiProva.componente;
import static com.cymelia.base.ScenarioDiProva.ore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.main.TrenoMain;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.workingTimeTable.WTTSaveData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The working timetable of the corridor ALFA-GAMMA on Monday 1 January 2024, generated as in the
 * window: corridor added, "generate" pressed. Trains 101 and 201 run ALFA-GAMMA, 102 runs back.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WorkingTimeTableTest {

    private ScenarioDiProva s;
    /**
     * The ALE composition, given to train 201; 101 and 102 use s.composizione.
     */
    private IDatiComposizione ale;
    private WorkingTimeTable wtt;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-01-31", false).datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.corridoio("ALFA-GAMMA", "ALFA", "BETA", "GAMMA");
        s.collezione("Base");
        ale = s.composizione("ALE");
        // 201 is added before 101 but leaves ALFA five minutes later (08:05 against 08:00), so the
        // expected column order follows departure time, not insertion.
        s.treno("201", ale, s.id("ALFA"), -1, ore(8, 5), s.id("BETA"), ore(8, 15), ore(8, 17), s.id("GAMMA"), ore(8, 35), -1);
        s.treno("101", s.composizione, s.id("ALFA"), -1, ore(8, 0), s.id("BETA"), ore(8, 10), ore(8, 12), s.id("GAMMA"), ore(8, 25), -1);
        // 102 runs GAMMA to ALFA, the opposite direction, and is not expected among the columns.
        s.treno("102", s.composizione, s.id("GAMMA"), -1, ore(8, 50), s.id("BETA"), ore(9, 3), ore(9, 5), s.id("ALFA"), ore(9, 15), -1);
        wtt = new WorkingTimeTable(s.trenoBase);
    }

    @AfterEach
    void chiudi() throws Exception {
        wtt.close();
        s.chiudi();
    }

    @Test
    void theTrainsOfTheCorridorDirectionAreColumnsInDepartureOrderWithTheirTimes() {
        // Button labels come from the workingTimeTable bundle in TrenoMain.lingua, so the clicks
        // below match the localized text.
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.workingTimeTable.testi", TrenoMain.lingua);
        @SuppressWarnings("unchecked")
        JComboBox<String> corridoi = componente(wtt.getContentPane(), JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() > 0 && "ALFA-GAMMA".equals(((JComboBox<?>) c).getItemAt(0)));
        assertNotNull(corridoi);
        corridoi.setSelectedItem("ALFA-GAMMA");
        // The corridor's stations are added before generating, the same order a user follows.
        clicca(wtt.getContentPane(), testi.getString("WorkingTimeTable.aggiungiStazioniCorridoio"));
        clicca(wtt.getContentPane(), testi.getString("WorkingTimeTable.genera"));

        JTable tabella = componente(wtt.getContentPane(), JTable.class, t -> t.getModel() instanceof WorkingTimeTableTableModel);
        WorkingTimeTableTableModel tm = (WorkingTimeTableTableModel) tabella.getModel();
        List<Object> treni = new ArrayList<>();
        // Train columns start at index 2, and row 0 holds each train's number.
        for (int c = 2; c < tm.getColumnCount(); c++) {
            treni.add(tm.getValueAt(0, c));
        }
        assertEquals(List.of("101", "201"), treni);
        List<String> colonna101 = new ArrayList<>();
        for (int r = 0; r < tm.getRowCount(); r++) {
            // Column 2 is the first train, 101.
            colonna101.add(String.valueOf(tm.getValueAt(r, 2)));
        }
        // Matches 08, an optional non-digit, then the minutes, so 08:00, 08.00 and 0800 all pass.
        // The three checks cover the departure from ALFA, the departure from BETA and the arrival
        // at GAMMA.
        assertTrue(colonna101.stream().anyMatch(v -> v.matches(".*08\\D?00.*")), colonna101::toString);
        assertTrue(colonna101.stream().anyMatch(v -> v.matches(".*08\\D?12.*")), colonna101::toString);
        assertTrue(colonna101.stream().anyMatch(v -> v.matches(".*08\\D?25.*")), colonna101::toString);
    }

    @Test
    void savedSettingsReadThroughTheStreamConstructorKeepTheirFields() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The remaining arguments are nulls, flags and empty collections; only headerTitle,
            // giornata and fixData are checked after reading back.
            out.writeObject(new WTTSaveData(s.io, "hash", "Corridor ALFA-GAMMA", 3, null, null, null, true, true, new ArrayList<>(), new HashMap<>(),
                    new HashSet<>(), new HashSet<>(), "", true, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()));
        }
        // Reads back through the constructor that takes an ObjectInputStream, so this covers that
        // path rather than readObject alone.
        WTTSaveData data = new WTTSaveData(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("Corridor ALFA-GAMMA", data.headerTitle);
        assertEquals(3, data.giornata);
        // With only empty collections saved, fixData gives an empty list for the fresh maps passed
        // in.
        assertEquals(List.of(), data.fixData(s.io, s.trenoBase, new HashMap<>(), new HashMap<>()));
    }
}
