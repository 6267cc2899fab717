/*
 * GUI tests of TimetableChecker on one scenario shared by all tests, opened once in apri and
 * closed in chiudi. The first test checks on the event thread that the running-time panel sits in
 * a tab titled with the localized RUNNING_TIMES description. The second sets saved filter values
 * before opening the checker and checks which day indexes it picks. The third adds two trains and
 * runs the single-track clash search.
 */
package com.cymelia.timetableChecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The timetable checker (Timetable > timetable checker) opens on a scenario with a tab for each
 * check, the running time check among them.
 */
class TimetableCheckerTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        // Train 9901 runs 08:00 to 08:25 with a two-minute stop at BETA.
        s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theCheckerOpensWithTheRunningTimeCheck() throws Exception {
        // Swing components are built and queried on the event dispatch thread; invokeAndWait
        // blocks until the block ends and rethrows a failed assertion wrapped in
        // InvocationTargetException, which fails the test.
        SwingUtilities.invokeAndWait(() -> {
            TimetableChecker checker = new TimetableChecker(s.trenoBase);
            checker.setVisible(true);
            assertTrue(checker.isShowing());
            JTabbedPane schede = ScenarioDiProva.trova(checker, JTabbedPane.class);
            RunningTimeCheckerPanel tempi = ScenarioDiProva.trova(checker, RunningTimeCheckerPanel.class);
            // The title is found through indexOfComponent, so the check holds at any tab position.
            assertEquals(CheckType.RUNNING_TIMES.getDescription(ResourceBundle.getBundle("com.cymelia.timetableChecker.testi", TrenoMain.lingua)),
                    schede.getTitleAt(schede.indexOfComponent(tempi)));
            checker.close();
        });
    }

    @Test
    void anIntervalEndingBeforeMidnightChecksTheChosenDayOnly() throws Exception {
        // The date and interval filters as the checker saved them last: 08:00 for 2 hours.
        Map<String, Object> filtri = s.trenoBase.getValoriSalvati("CheckDataPanel");
        // The saved map is changed in place, so the checker built next reads these values; the
        // finally clears it so later checkers open without them.
        filtri.put("applyDateFilter", true);
        filtri.put("applyIntervalFilter", true);
        filtri.put("beginHourFilter", "8");
        filtri.put("timeSpanFilter", "2");
        try {
            TimetableChecker checker = ScenarioDiProva.chiama(() -> new TimetableChecker(s.trenoBase));
            try {
                // 08:00 plus 2 hours ends at 10:00, before midnight, so only day index 0 is
                // expected.
                assertEquals(Set.of(0), ScenarioDiProva.chiama(checker::getTreniGiornata).keySet());
            } finally {
                ScenarioDiProva.esegui(checker::close);
            }
        } finally {
            filtri.clear();
        }
    }

    @Test
    void aTrainOvertakenOnItsLastRunIsAClash() throws Exception {
        // 9912 leaves BETA after 9911 and reaches GAMMA, where it ends, 20 minutes before it.
        s.treno("9911", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:50");
        // 9912 leaves BETA at 09:16, after 9911 at 09:12, yet reaches GAMMA at 09:30, before 9911
        // at 09:50, so the two swap order on BETA-GAMMA.
        s.treno("9912", "ALFA 09:05", "BETA 09:14 09:16", "GAMMA 09:30");
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.timetableChecker.testi", TrenoMain.lingua);
        TimetableChecker checker = ScenarioDiProva.chiama(() -> new TimetableChecker(s.trenoBase));
        try {
            SingleTrackClashesCheckerPanel binarioUnico = ScenarioDiProva.trova(checker, SingleTrackClashesCheckerPanel.class);
            // The panel is read only after the wait below sees the run button enabled with its
            // label back.
            ScenarioDiProva.esegui(() -> binarioUnico.findClashes(60, false));
            // The run button shows "Run checks" again once the run is over.
            ScenarioDiProva.aspetta(() -> ScenarioDiProva.componente(binarioUnico, JButton.class,
                    b -> b.isEnabled() && testi.getString("CheckDataPanel.runChecks").equals(b.getText())) != null);
            // The expected border title is the summary text formatted with 1, that is a single
            // conflict.
            String titolo = MessageFormat.format(testi.getString("TimetableChecker.conflictsFoundSummary"), 1);
            assertTrue(ScenarioDiProva.componenti(binarioUnico, JPanel.class).stream()
                    .anyMatch(p -> p.getBorder() instanceof TitledBorder && titolo.equals(((TitledBorder) p.getBorder()).getTitle())));
        } finally {
            // Closed in finally so a failed wait does not leave the window open.
            ScenarioDiProva.esegui(checker::close);
        }
    }
}
