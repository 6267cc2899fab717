/*
 * Sets up a line of three stations with four trains at BETA, presets the saved window values and
 * builds the train interval window. The tests choose the element kind and the counting mode
 * through radio buttons, pick an element, compute, and read the counts per interval from the
 * table. Two tests add a second type name and build the window again: one with a name that names
 * nothing, one that leaves only ALFA unnamed. The scenario is closed after each test.
 */
package com.cymelia.diagrammaUtilizzo;

import static com.cymelia.base.ScenarioDiProva.chiama;
import static com.cymelia.base.ScenarioDiProva.clicca;
import static com.cymelia.base.ScenarioDiProva.componente;
import static com.cymelia.base.ScenarioDiProva.esegui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The train interval of BETA on Monday 1 January 2024 from 08:00 for two hours, in intervals of an
 * hour: 101 stops 08:10-08:12, 201 08:15-08:17, 103 08:58-09:01 and 102 09:03-09:05.
 */
class TrainIntervalTest {

    private ScenarioDiProva s;
    private TrainInterval ti;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
        s.collezione("Base");
        // Train 103 spans the hour at BETA, arriving 08:58 and leaving 09:01, so it falls in
        // different intervals by arrival and by departure.
        s.treno("101", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.treno("201", "ALFA 08:05", "BETA 08:15 08:17", "GAMMA 08:30");
        s.treno("103", "ALFA 08:48", "BETA 08:58 09:01", "GAMMA 09:15");
        s.treno("102", "GAMMA 08:50", "BETA 09:03 09:05", "ALFA 09:15");
        // The window starts from the values saved at its last closing.
        Map<String, Object> valori = s.trenoBase.getValoriSalvati("TrainInterval");
        // Worked: begin hour 8, span 2 and 3600 s give the two columns 08-09 and 09-10; the values
        // go in before the window is built.
        valori.put("BeginHour", "8");
        valori.put("TimeSpan", "2");
        valori.put("HourlyInterval", "3600");
        ti = chiama(() -> new TrainInterval(s.trenoBase));
    }

    @AfterEach
    void chiudi() throws Exception {
        s.chiudi();
    }

    private JRadioButton radio(String testo) {
        return componente(ti.getContentPane(), JRadioButton.class, b -> testo.equals(b.getText()));
    }

    /** The trains of BETA in the two intervals of the table. */
    private List<Integer> treniPerIntervallo() {
        JTable tabella = componente(ti.getContentPane(), JTable.class, t -> t.getModel() instanceof JTableTrainIntervalModel);
        // Row 0 must be BETA; columns 2 and 3 are the two intervals, read as Number and turned
        // into int.
        assertEquals("BETA", tabella.getModel().getValueAt(0, 1));
        return List.of(((Number) tabella.getModel().getValueAt(0, 2)).intValue(), ((Number) tabella.getModel().getValueAt(0, 3)).intValue());
    }

    @Test
    void theTrainsOfTheStationAreCountedPerIntervalByTheirDepartureOrByTheirArrival() throws Exception {
        esegui(() -> {
            radio("Location").doClick();
            // Location mode is chosen first, and the element combo is found while it still shows
            // ALFA.
            componente(ti.getContentPane(), JComboBox.class, c -> "ALFA".equals(c.getSelectedItem())).setSelectedItem("BETA");
            clicca(ti.getContentPane(), "Compute capacity");
        });
        // Worked: by departure BETA has 08:12 and 08:17 before 09:00 and 09:01 and 09:05 after, so
        // 2 and 2.
        assertEquals(List.of(2, 2), treniPerIntervallo());

        // Only the mode changes and the table is read again without another click; by arrival
        // 08:10, 08:15 and 08:58 fall in the first hour and 09:03 in the second, 3 and 1.
        esegui(() -> radio("Arrival").doClick());
        assertEquals(List.of(3, 1), treniPerIntervallo());
    }

    @Test
    void intervalsShorterThanAnHourAreCountedOverTheWholeSpan() throws Exception {
        esegui(() -> {
            radio("Location").doClick();
            componente(ti.getContentPane(), JComboBox.class, c -> "ALFA".equals(c.getSelectedItem())).setSelectedItem("BETA");
            // The interval field is the one still holding 3600; 1800 splits the 7200 s span into
            // four half hours, read from columns 2 to 5.
            componente(ti.getContentPane(), JTextField.class, t -> "3600".equals(t.getText())).setText("1800");
            clicca(ti.getContentPane(), "Compute capacity");
        });
        // Departures of BETA per half hour from 08:00: 08:12 and 08:17, then 09:01 and 09:05.
        JTable tabella = componente(ti.getContentPane(), JTable.class, t -> t.getModel() instanceof JTableTrainIntervalModel);
        assertEquals(List.of(2, 0, 2, 0), List.of(2, 3, 4, 5).stream().map(c -> ((Number) tabella.getModel().getValueAt(0, c)).intValue()).toList());
    }

    @Test
    void computingForATypeNameThatNamesNoStationIsSkipped() throws Exception {
        // A second type name that names no station.
        IDatiTipoCodice nomi = s.io.getDatiComuni().getDatiTipiCodice().nuovoTipoCodice("Nomi", false);
        s.salva();
        ti = chiama(() -> new TrainInterval(s.trenoBase));
        JComboBox<?> tipi = componente(ti.getContentPane(), JComboBox.class, c -> c.getSelectedItem() instanceof IDatiTipoCodice);
        esegui(() -> radio("Location").doClick());
        JComboBox<?> elementi = componente(ti.getContentPane(), JComboBox.class, c -> "ALFA".equals(c.getSelectedItem()));
        esegui(() -> {
            // With a type name that names no station, the computation leaves the element combo
            // with no selection.
            tipi.setSelectedItem(nomi);
            clicca(ti.getContentPane(), "Compute capacity");
        });
        assertNull(elementi.getSelectedItem());
    }

    @Test
    void theSectionFromAStationThatTheTypeNameLeavesUnnamedIsCounted() throws Exception {
        // A second type name that names the line, BETA and GAMMA, not ALFA.
        IDatiTipoCodice nomi = s.io.getDatiComuni().getDatiTipiCodice().nuovoTipoCodice("Nomi", false);
        // The line, BETA and GAMMA get names under the new type but ALFA does not, so the section
        // from ALFA starts with "-", as in "-→BETA - L1".
        s.io.getInfrastruttura().mapLinee().values().iterator().next().setDescrizione(nomi, "L1");
        for (String nome : List.of("BETA", "GAMMA")) {
            s.io.getInfrastruttura().mapLocalita().get(s.id(nome)).setDescrizione(nomi, nome);
        }
        s.salva();
        ti = chiama(() -> new TrainInterval(s.trenoBase));
        JComboBox<?> tipi = componente(ti.getContentPane(), JComboBox.class, c -> c.getSelectedItem() instanceof IDatiTipoCodice);
        esegui(() -> radio("Location").doClick());
        JComboBox<?> elementi = componente(ti.getContentPane(), JComboBox.class, c -> "ALFA".equals(c.getSelectedItem()));
        esegui(() -> {
            tipi.setSelectedItem(nomi);
            radio("Sections").doClick();
            elementi.setSelectedItem("-→BETA - L1");
            clicca(ti.getContentPane(), "Compute capacity");
        });
        // Departures from ALFA toward BETA per hour: 08:00, 08:05 and 08:48.
        JTable tabella = componente(ti.getContentPane(), JTable.class, t -> t.getModel() instanceof JTableTrainIntervalModel);
        // The section row is whichever of rows 0 and 1 is labelled "-", since the test does not
        // fix the row order; orElseThrow fails the test when neither is.
        int riga = List.of(0, 1).stream().filter(r -> "-".equals(tabella.getModel().getValueAt(r, 1))).findFirst().orElseThrow();
        // Worked: 101, 201 and 103 leave ALFA at 08:00, 08:05 and 08:48, all in 08-09, giving 3;
        // 102 runs from GAMMA to ALFA and adds nothing to this section, so 0.
        assertEquals(List.of(3, 0), List.of(2, 3).stream().map(c -> ((Number) tabella.getModel().getValueAt(riga, c)).intValue()).toList());
    }
}
