/*
 * Opens a scenario with three trains stopping at BETA and presets the saved window values, then
 * builds the utilisation window once per test and closes both it and the scenario afterwards. One
 * test reads the arrivals and departures table after a calculation for BETA. Two others add a
 * second type name, save, build the window again and switch to that name. Every component is
 * reached by its content or its selection rather than through a field.
 */
package com.cymelia.diagrammaUtilizzo;

import static com.cymelia.base.ScenarioDiProva.clicca;
import static com.cymelia.base.ScenarioDiProva.componente;
import static com.cymelia.base.ScenarioDiProva.esegui;
import static com.cymelia.base.ScenarioDiProva.ore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.main.TrenoMain;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The utilisation diagram of BETA on Monday 1 January 2024 from 08:00 for two hours, in slots of
 * an hour: REG 101 stops 08:10-08:12, REG 201 08:15-08:17 and REG 102 09:03-09:05.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DiagrammaUtilizzoTest {

    private ScenarioDiProva s;
    private IDatiComposizione ale;
    private DiagrammaUtilizzo du;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-01-31", false).datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.collezione("Base");
        ale = s.composizione("ALE");
        // Trains 101 and 102 use the scenario's composition and 201 uses ALE, yet the first test
        // expects one arrivals row and one departures row, so all three fall under a single
        // category.
        s.treno("101", s.composizione, s.id("ALFA"), -1, ore(8, 0), s.id("BETA"), ore(8, 10), ore(8, 12), s.id("GAMMA"), ore(8, 25), -1);
        s.treno("201", ale, s.id("ALFA"), -1, ore(8, 5), s.id("BETA"), ore(8, 15), ore(8, 17), s.id("GAMMA"), ore(8, 35), -1);
        s.treno("102", s.composizione, s.id("GAMMA"), -1, ore(8, 50), s.id("BETA"), ore(9, 3), ore(9, 5), s.id("ALFA"), ore(9, 15), -1);
        // The window starts from the values saved at its last closing.
        Map<String, Object> valori = s.trenoBase.getValoriSalvati("DiagrammaUtilizzo");
        // Worked: start 8, duration 2 and an interval of 3600 s give the two slots 08-09 and 09-10
        // that the first test reads; the values go in before the window below is built.
        valori.put("OraInizio", "8");
        valori.put("Durata", "2");
        valori.put("Intervallo", "3600");
        du = new DiagrammaUtilizzo(s.trenoBase);
    }

    @AfterEach
    void chiudi() throws Exception {
        // The tests that build the window again close the first one themselves, so only the last
        // instance is closed here.
        du.close();
        s.chiudi();
    }

    @Test
    void arrivalsAndDeparturesOfTheStationAreCountedPerCategoryAndSlot() {
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.diagrammaUtilizzo.testi", TrenoMain.lingua);
        // The station combo is the one whose items include BETA, since the window holds more than
        // one combo.
        JComboBox<?> elementi = componente(du.getContentPane(), JComboBox.class, c -> {
            for (int i = 0; i < c.getItemCount(); i++) {
                if ("BETA".equals(c.getItemAt(i))) {
                    return true;
                }
            }
            return false;
        });
        assertNotNull(elementi);
        elementi.setSelectedItem("BETA");
        clicca(du.getContentPane(), testi.getString("DiagrammaUtilizzo.calcola"));

        JTable tabella = componente(du.getContentPane(), JTable.class, t -> t.getModel() instanceof JTableArriviPartenzeTableModel);
        JTableArriviPartenzeTableModel tm = (JTableArriviPartenzeTableModel) tabella.getModel();
        // Rows: REG arrivals, REG departures, totals; columns: category, 08-09, 09-10, total.
        List<List<Object>> righe = new ArrayList<>();
        // Column 0 holds the category and is skipped. Worked: arrivals 08:10 and 08:15 fall in
        // 08-09 and 09:03 in 09-10, giving 2, 1, 3; departures 08:12, 08:17 and 09:05 give the
        // same; the totals row sums to 4 and 2 and shows "-" as its total.
        for (int r = 0; r < tm.getRowCount(); r++) {
            List<Object> riga = new ArrayList<>();
            for (int c = 1; c < tm.getColumnCount(); c++) {
                riga.add(tm.getValueAt(r, c));
            }
            righe.add(riga);
        }
        assertEquals(List.of(List.of(2, 1, 3), List.of(2, 1, 3), List.of(4, 2, "-")), righe);
    }

    @Test
    void switchingToATypeNameWithFewerElementsSelectsItsFirstElement() throws Exception {
        // A second type name that names only ALFA.
        IDatiTipoCodice nomi = s.io.getDatiComuni().getDatiTipiCodice().nuovoTipoCodice("Nomi", false);
        s.io.getInfrastruttura().mapLocalita().get(s.id("ALFA")).mappaDescrizioni.put(nomi.getID(), "A");
        s.salva();
        du.close();
        // The window is built again after saving, so that it starts from the scenario holding the
        // new type name.
        du = new DiagrammaUtilizzo(s.trenoBase);
        JComboBox<?> elementi = componente(du.getContentPane(), JComboBox.class, c -> "ALFA".equals(c.getSelectedItem()));
        JComboBox<?> tipi = componente(du.getContentPane(), JComboBox.class, c -> c.getSelectedItem() instanceof IDatiTipoCodice);
        esegui(() -> {
            // GAMMA is selected first, so the switch leaves an element the new type name does not
            // name; the only element it names is ALFA, shown as "A", which becomes the selection.
            elementi.setSelectedItem("GAMMA");
            tipi.setSelectedItem(nomi);
        });
        assertEquals("A", elementi.getSelectedItem());
    }

    @Test
    void calculatingForATypeNameThatNamesNoStationIsSkipped() throws Exception {
        // A second type name that names no station.
        IDatiTipoCodice nomi = s.io.getDatiComuni().getDatiTipiCodice().nuovoTipoCodice("Nomi", false);
        s.salva();
        du.close();
        du = new DiagrammaUtilizzo(s.trenoBase);
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.diagrammaUtilizzo.testi", TrenoMain.lingua);
        JComboBox<?> elementi = componente(du.getContentPane(), JComboBox.class, c -> "ALFA".equals(c.getSelectedItem()));
        JComboBox<?> tipi = componente(du.getContentPane(), JComboBox.class, c -> c.getSelectedItem() instanceof IDatiTipoCodice);
        esegui(() -> {
            // The new type name names no station, so after the switch and the calculation the
            // element combo is left with no selection.
            tipi.setSelectedItem(nomi);
            clicca(du.getContentPane(), testi.getString("DiagrammaUtilizzo.calcola"));
        });
        assertNull(elementi.getSelectedItem());
    }
}
