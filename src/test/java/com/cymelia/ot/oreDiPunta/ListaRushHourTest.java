package com.cymelia.ot.oreDiPunta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.ot.ScenarioDiProva;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The peak hours computed from a row of the OreDiPunta window (categories, line, from, to, begin,
 * end) and their effect on the timetable engine once added.
 */
class ListaRushHourTest {

    @BeforeAll
    static void apri() throws Exception {
        ScenarioDiProva.apri();
    }

    @Test
    void aSectionOfTheLineBecomesPeakForEveryCategoryBetweenTheTwoHours() throws Exception {
        ListaRushHour lista = new ListaRushHour(ScenarioDiProva.io, ScenarioDiProva.trenoBase,
                List.of("(ALL)", "L1", "A", "C", "07:00:00", "09:00:00"), ScenarioDiProva.tipoCodice);
        lista.calcolaRushHour();

        List<EnteOraPunta> ore = lista.getListaOreDiPunta();
        assertEquals(Set.of(ScenarioDiProva.ab.idArco, ScenarioDiProva.bc.idArco),
                ore.stream().map(e -> e.idArco).collect(Collectors.toSet()));
        for (EnteOraPunta e : ore) {
            assertEquals(7 * 3600, e.it.inizio);
            assertEquals(9 * 3600, e.it.fine);
            ScenarioDiProva.io.getPerditempi().aggiungiOraDiPunta(e.categoriaTreno, e.idArco, e.it.inizio, e.it.fine);
        }
        assertTrue(ScenarioDiProva.io.getPerditempi().isInOraDiPunta(ScenarioDiProva.categoria, ScenarioDiProva.bc.idArco, 8 * 3600));
        assertFalse(ScenarioDiProva.io.getPerditempi().isInOraDiPunta(ScenarioDiProva.categoria, ScenarioDiProva.bc.idArco, 10 * 3600));
    }

    @Test
    void aTrainAsLimitGivesItsTimesAndAnUnknownStationIsRefused() throws Exception {
        // The end limit is train 103: the peak ends when it arrives at the end of each arc.
        ListaRushHour lista = new ListaRushHour(ScenarioDiProva.io, ScenarioDiProva.trenoBase,
                List.of("Regionale", "L1", "A", "B", "07:00:00", ScenarioDiProva.TRENO_2), ScenarioDiProva.tipoCodice);
        lista.calcolaRushHour();
        assertEquals(1, lista.getListaOreDiPunta().size());
        assertEquals(ScenarioDiProva.PARTENZA_A + 1800 + 600, lista.getListaOreDiPunta().get(0).it.fine);

        ListaRushHour sbagliata = new ListaRushHour(ScenarioDiProva.io, ScenarioDiProva.trenoBase,
                List.of("(ALL)", "L1", "A", "Z", "07:00:00", "09:00:00"), ScenarioDiProva.tipoCodice);
        assertThrows(Exception.class, sbagliata::calcolaRushHour);
    }
}
