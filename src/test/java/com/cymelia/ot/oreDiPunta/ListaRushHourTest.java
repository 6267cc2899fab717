/*
 * Sets up one shared scenario: line L1 over A, B and C, with train 101 leaving A at 08:00 and 103
 * at 08:30. Each test builds a ListaRushHour from a six-field row, calls calcolaRushHour and reads
 * getListaOreDiPunta. The first test also adds every result to the scenario's Perditempi and asks
 * isInOraDiPunta at times inside and outside the peak. The second uses a train number as the end
 * limit and a station off the line.
 */
package com.cymelia.ot.oreDiPunta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The peak hours computed from a row of the OreDiPunta window (categories, line, from, to, begin,
 * end) and their effect on the timetable engine once added.
 */
class ListaRushHourTest {

    private static final String TRENO_2 = "103";
    /**
     * 8 × 3600 = 28800 s, which is 08:00, train 101's departure from A. The end check offsets from
     * it to reach train 103's times.
     */
    private static final int PARTENZA_A = 8 * 3600;
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri("Scenario simulazione", "2024-01-01", "2024-03-31", false).datiComuni("Regionale").linea("L1", 8000, "A", "B", "C");
        s.treno("101", "A 08:00", "B 08:10 08:11", "C 08:20");
        s.treno(TRENO_2, "A 08:30", "B 08:40 08:41", "C 08:50");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aSectionOfTheLineBecomesPeakForEveryCategoryBetweenTheTwoHours() throws Exception {
        // "(ALL)" takes every category. From A to C covers both arcs, A-B and B-C.
        ListaRushHour lista = new ListaRushHour(s.io, s.trenoBase,
                List.of("(ALL)", "L1", "A", "C", "07:00:00", "09:00:00"), s.tipoCodice);
        lista.calcolaRushHour();

        List<EnteOraPunta> ore = lista.getListaOreDiPunta();
        assertEquals(Set.of(s.arco("A", "B").idArco, s.arco("B", "C").idArco),
                ore.stream().map(e -> e.idArco).collect(Collectors.toSet()));
        for (EnteOraPunta e : ore) {
            // 7 × 3600 = 25200 s and 9 × 3600 = 32400 s, taken from the row's begin and end times.
            assertEquals(7 * 3600, e.it.inizio);
            assertEquals(9 * 3600, e.it.fine);
            // Only after this step does the timetable engine see the peak hours.
            s.io.getPerditempi().aggiungiOraDiPunta(e.categoriaTreno, e.idArco, e.it.inizio, e.it.fine);
        }
        // 08:00 falls inside 07:00–09:00, so the arc is at peak then. 10:00 falls outside it.
        assertTrue(s.io.getPerditempi().isInOraDiPunta(s.categoria, s.arco("B", "C").idArco, 8 * 3600));
        assertFalse(s.io.getPerditempi().isInOraDiPunta(s.categoria, s.arco("B", "C").idArco, 10 * 3600));
    }

    @Test
    void aTrainAsLimitGivesItsTimesAndAnUnknownStationIsRefused() throws Exception {
        // The end limit is train 103: the peak ends when it arrives at the end of each arc.
        ListaRushHour lista = new ListaRushHour(s.io, s.trenoBase,
                List.of("Regionale", "L1", "A", "B", "07:00:00", TRENO_2), s.tipoCodice);
        lista.calcolaRushHour();
        // From A to B covers a single arc, so there is one peak hour.
        assertEquals(1, lista.getListaOreDiPunta().size());
        // 28800 + 1800 + 600 = 31200 s, which is 08:40. Train 103 leaves A at 08:30 and reaches B
        // ten minutes later.
        assertEquals(PARTENZA_A + 1800 + 600, lista.getListaOreDiPunta().get(0).it.fine);

        ListaRushHour sbagliata = new ListaRushHour(s.io, s.trenoBase,
                List.of("(ALL)", "L1", "A", "Z", "07:00:00", "09:00:00"), s.tipoCodice);
        // Station Z is not on L1. The failure shows at calcolaRushHour, not when the list is
        // built.
        assertThrows(Exception.class, sbagliata::calcolaRushHour);
    }
}
