package com.cymelia.timetableChecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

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
        s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theCheckerOpensWithTheRunningTimeCheck() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            TimetableChecker checker = new TimetableChecker(s.trenoBase);
            checker.setVisible(true);
            assertTrue(checker.isShowing());
            JTabbedPane schede = ScenarioDiProva.trova(checker, JTabbedPane.class);
            RunningTimeCheckerPanel tempi = ScenarioDiProva.trova(checker, RunningTimeCheckerPanel.class);
            assertEquals(CheckType.RUNNING_TIMES.getDescription(ResourceBundle.getBundle("com.cymelia.timetableChecker.testi", TrenoMain.lingua)),
                    schede.getTitleAt(schede.indexOfComponent(tempi)));
            checker.close();
        });
    }

    @Test
    void anIntervalEndingBeforeMidnightChecksTheChosenDayOnly() throws Exception {
        // The date and interval filters as the checker saved them last: 08:00 for 2 hours.
        Map<String, Object> filtri = s.trenoBase.getValoriSalvati("CheckDataPanel");
        filtri.put("applyDateFilter", true);
        filtri.put("applyIntervalFilter", true);
        filtri.put("beginHourFilter", "8");
        filtri.put("timeSpanFilter", "2");
        try {
            TimetableChecker checker = ScenarioDiProva.chiama(() -> new TimetableChecker(s.trenoBase));
            try {
                assertEquals(Set.of(0), ScenarioDiProva.chiama(checker::getTreniGiornata).keySet());
            } finally {
                ScenarioDiProva.esegui(checker::close);
            }
        } finally {
            filtri.clear();
        }
    }
}
