/*
 * Sets up one shared scenario with line ALFA, BETA, GAMMA, and each test adds its own trains under
 * distinct numbers. Each test writes its data straight into the store: circolato records actual
 * running at the three passages, and ritardoSecondario inserts a row into tblRitardiSecondari by
 * SQL. It then opens AnalisiRitardiSecondariFine and drives a panel. The first test loads day 0,
 * calculates the listed trains and waits until they move to the calculated panel. The second loads
 * two days with Monday unticked and counts the rows left.
 */
package com.cymelia.ritardisecondari.analisiFine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.TipoCausaRitardo;

import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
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
        // chiudiMessaggi closes message dialogs as they appear, so the window's reports do not
        // block the tests.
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
        // The first train arrives and leaves BETA 240 s late and reaches GAMMA 240 s late. The
        // second train runs 180 s late.
        circolato(primo, 0, 240, 240);
        circolato(secondo, 0, 180, 180);

        AnalisiRitardiSecondariFine finestra = ScenarioDiProva.chiama(() -> new AnalisiRitardiSecondariFine(s.trenoBase));
        UncalculatedDataPanel nonCalcolati = ScenarioDiProva.trova(finestra.getContentPane(), UncalculatedDataPanel.class);
        CalculatedDataPanel calcolati = ScenarioDiProva.trova(finestra.getContentPane(), CalculatedDataPanel.class);
        // The panels build their widgets twice; the tables in use are those of the train rows.
        JTable tabellaNonCalcolati = ScenarioDiProva.componente(nonCalcolati, JTable.class, t -> t.getModel() instanceof CircolatoFineTableModel);
        JTable tabellaCalcolati = ScenarioDiProva.componente(calcolati, JTable.class, t -> t.getModel() instanceof CircolatoFineTableModel);
        // The date and the Load click run together on the event thread, so the tables are filled
        // before the counts below are read.
        ScenarioDiProva.esegui(() -> {
            try {
                ScenarioDiProva.trova(finestra.getContentPane(), DatePicker.class).setDate(new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime());
            } catch (Exception ex) {
                // setDate declares a checked exception, which cannot leave the lambda, so it is
                // rethrown unchecked.
                throw new IllegalStateException(ex);
            }
            ScenarioDiProva.clicca(finestra.getContentPane(), "Load");
        });
        // Both trains have actual running on that day and no fine data yet.
        assertEquals(2, tabellaNonCalcolati.getRowCount());
        assertEquals(0, tabellaCalcolati.getRowCount());

        // The calculation waits behind a modal dialog, which its end closes.
        SwingUtilities.invokeLater(() -> {
            tabellaNonCalcolati.selectAll();
            ScenarioDiProva.clicca(nonCalcolati, "Calculate selected");
        });
        // The wait happens on the test thread, because the event thread is held by the modal
        // dialog until the calculation ends.
        ScenarioDiProva.aspetta(() -> tabellaNonCalcolati.getRowCount() == 0);
        // Both trains now show in the calculated panel's own list.
        assertEquals(2, calcolati.getTreni().size());
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(finestra));
    }

    @Test
    void theDelaysOfAnUntickedWeekdayAreNotLoaded() throws Exception {
        IDTreno ritardato = s.treno("9911", "ALFA 10:00", "BETA 10:10 10:12", "GAMMA 10:25");
        // The causing train leaves ALFA five minutes before the delayed one.
        IDTreno causa = s.treno("9912", "ALFA 09:55", "BETA 10:05 10:07", "GAMMA 10:20");
        // A secondary delay on Monday 2024-01-01 (day 0) and one on Tuesday (day 1).
        ritardoSecondario(ritardato, causa, 0);
        ritardoSecondario(ritardato, causa, 1);

        AnalisiRitardiSecondariFine finestra = ScenarioDiProva.chiama(() -> new AnalisiRitardiSecondariFine(s.trenoBase));
        AnalisiRitardiSecondariAnalisiRitardiPanel analisi = ScenarioDiProva.trova(finestra.getContentPane(), AnalisiRitardiSecondariAnalisiRitardiPanel.class);
        JTable tabella = ScenarioDiProva.componente(analisi, JTable.class, t -> t.getModel() instanceof AnalisiRitardiSecondariAnalisiRitardiTableModel);
        ScenarioDiProva.esegui(() -> {
            try {
                // The first picker is the start of the range and the second its end, spanning
                // Monday and Tuesday.
                ScenarioDiProva.componente(analisi, DatePicker.class, 0).setDate(new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime());
                ScenarioDiProva.componente(analisi, DatePicker.class, 1).setDate(new GregorianCalendar(2024, Calendar.JANUARY, 2).getTime());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            // With Monday unticked, the day 0 delay is left out of the load.
            ScenarioDiProva.componente(analisi, JCheckBox.class, c -> "Mon".equals(c.getText())).setSelected(false);
            // One row for each day.
            ScenarioDiProva.componente(analisi, JCheckBox.class, c -> "Day".equals(c.getText())).doClick();
            ScenarioDiProva.clicca(analisi, "Load");
        });
        // Only Tuesday's delay remains, one row for one day.
        assertEquals(1, tabella.getRowCount());
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(finestra));
    }

    /** A stored secondary delay of 120 s at the departure from BETA, caused by the other train. */
    private static void ritardoSecondario(IDTreno idTreno, IDTreno causa, int giornata) throws Exception {
        // Passage 2 is BETA, and the 'D' movement with 120 s marks a departure delay there.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblRitardiSecondari\" (\"IDTreno\", \"Passaggio\","
                + " \"Giornata\", \"PosizioneRitardoSecondario\", \"RitardoSecondario\", \"TipoMovimento\", \"IDTrenoCausaRitardo\","
                + " \"GiornataTrenoCausaRitardo\", \"TipoCausaRitardo\") VALUES (?, 2, ?, ?, 120, 'D', ?, ?, ?)")) {
            ps.setInt(1, idTreno.getIDTreno());
            ps.setInt(2, giornata);
            // ore(10, 12) = 36720 s, the 10:12 departure from BETA in train 9911's timetable.
            ps.setInt(3, ScenarioDiProva.ore(10, 12));
            ps.setInt(4, causa.getIDTreno());
            // The causing train's day is set to the delayed train's day, so the cause lies on the
            // same day.
            ps.setInt(5, giornata);
            ps.setString(6, TipoCausaRitardo.RITARDO_ARCO_SEPARAZIONE.getCodiceCausaRitardo());
            ps.executeUpdate();
        }
    }

    /** Actual running of day 0 (2024-01-01): the deviations in seconds at each passage. */
    private static void circolato(IDTreno idTreno, int partenza, int intermedio, int arrivo) throws Exception {
        // The first stop gets no arrival and the last no departure, which is why those values are
        // null.
        s.registraCircolato(idTreno, 1, 0, null, partenza);
        s.registraCircolato(idTreno, 2, 0, intermedio, intermedio);
        s.registraCircolato(idTreno, 3, 0, arrivo, null);
    }
}
