package com.cymelia.ritardisecondari.analisiFine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.michaelbaranov.microba.calendar.DatePicker;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fine secondary-delay analysis, through its window: the trains with actual running on the
 * chosen day and no fine data yet are listed as uncalculated; calculating them moves them to the
 * calculated list.
 */
class AnalisiRitardiSecondariFineTest {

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
    void theUncalculatedTrainsOfTheDayAreCalculated() throws Exception {
        IDTreno primo = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        IDTreno secondo = s.treno("9902", "ALFA 08:05", "BETA 08:15 08:17", "GAMMA 08:30");
        circolato(primo, 0, 240, 240);
        circolato(secondo, 0, 180, 180);

        AnalisiRitardiSecondariFine finestra = ScenarioDiProva.chiama(() -> new AnalisiRitardiSecondariFine(s.trenoBase));
        UncalculatedDataPanel nonCalcolati = ScenarioDiProva.trova(finestra.getContentPane(), UncalculatedDataPanel.class);
        CalculatedDataPanel calcolati = ScenarioDiProva.trova(finestra.getContentPane(), CalculatedDataPanel.class);
        // The panels build their widgets twice; the tables in use are those of the train rows.
        JTable tabellaNonCalcolati = ScenarioDiProva.componente(nonCalcolati, JTable.class, t -> t.getModel() instanceof CircolatoFineTableModel);
        JTable tabellaCalcolati = ScenarioDiProva.componente(calcolati, JTable.class, t -> t.getModel() instanceof CircolatoFineTableModel);
        ScenarioDiProva.esegui(() -> {
            try {
                ScenarioDiProva.trova(finestra.getContentPane(), DatePicker.class).setDate(new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            ScenarioDiProva.clicca(finestra.getContentPane(), "Load");
        });
        assertEquals(2, tabellaNonCalcolati.getRowCount());
        assertEquals(0, tabellaCalcolati.getRowCount());

        // The calculation waits behind a modal dialog, which its end closes.
        SwingUtilities.invokeLater(() -> {
            tabellaNonCalcolati.selectAll();
            ScenarioDiProva.clicca(nonCalcolati, "Calculate selected");
        });
        ScenarioDiProva.aspetta(() -> tabellaNonCalcolati.getRowCount() == 0);
        assertEquals(2, calcolati.getTreni().size());
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(finestra));
    }

    /** Actual running of day 0 (2024-01-01): the deviations in seconds at each passage. */
    private static void circolato(IDTreno idTreno, int partenza, int intermedio, int arrivo) throws Exception {
        s.registraCircolato(idTreno, 1, 0, null, partenza);
        s.registraCircolato(idTreno, 2, 0, intermedio, intermedio);
        s.registraCircolato(idTreno, 3, 0, arrivo, null);
    }
}
