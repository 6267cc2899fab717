/*
 * Tests two settings windows against a bare scenario opened on the event thread, using texts from
 * the package bundle in the program's language so buttons and check boxes are found by their
 * current labels. The first test adds the holiday Epifania on 6 January 2024; the second creates
 * the periodicity Feriale, short name FER, running Monday to Friday. Each test saves through the
 * window, reopens the scenario and checks what the periodicity engine reads back.
 */
package com.cymelia.base.periodicita;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.michaelbaranov.microba.calendar.DatePicker;

import java.awt.Window;
import java.sql.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Settings > National holidays (FestivitaNazionali) and Settings > Calendar (EditorCalendario)
 * windows on a scenario of January 2024: what the user enters is saved by the window's Save button
 * and read back from the database by a fresh engine.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PeriodicitaFinestreTest {

    private static ScenarioDiProva s;
    private static ResourceBundle testi;

    @BeforeAll
    static void apri() throws Exception {
        // Opened on the event thread: the windows save from there.
        s = ScenarioDiProva.chiama(ScenarioDiProva::apri);
        testi = ResourceBundle.getBundle("com.cymelia.base.periodicita.testi", TrenoMain.lingua);
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void savesAHolidayEnteredInTheWindow() throws Exception {
        FestivitaNazionali finestra = ScenarioDiProva.chiama(() -> new FestivitaNazionali(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // Formatted text fields are skipped, so the match lands on the plain description
            // field.
            ScenarioDiProva.componente(finestra, JTextField.class, t -> !(t instanceof JFormattedTextField)).setText("Epifania");
            try {
                // setDate declares a checked exception, which is rethrown unchecked.
                ScenarioDiProva.trova(finestra, DatePicker.class).setDate(Date.valueOf("2024-01-06"));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("FestivitaNazionali.aggiungi"));
            ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("Generic.salva"));
            finestra.close();
        });

        // Reopening reloads the data, so the checks below see what was saved.
        ScenarioDiProva.esegui(() -> s.riapri(s.trenoBase));
        List<DatiFestivitaNazionali> feste = List.copyOf(s.io.getPeriodicita().getFestivitaNazionali());
        assertEquals(1, feste.size());
        assertEquals("Epifania", feste.get(0).descrizione);
        // The date is a day number counting from 0: 6 January gives 5.
        assertEquals(5, feste.get(0).data);
    }

    @Test
    void savesANewPeriodicityWithItsWeekdays() throws Exception {
        EditorCalendario finestra = ScenarioDiProva.chiama(() -> new EditorCalendario(s.trenoBase));
        // The user names the new periodicity (full, then short name) ...
        Iterator<String> nomi = List.of("Feriale", "FER").iterator();
        // The handler runs once per dialog: the first gets "Feriale", the second "FER"; a third
        // would exhaust the iterator and throw. It types the name and clicks the button labelled
        // with the look and feel's OK text, or disposes the dialog.
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("EditorPeriodicita.nuovoServizio")), d -> {
            ScenarioDiProva.trova(d, JTextField.class).setText(nomi.next());
            for (AbstractButton ok : ScenarioDiProva.componenti(d, JButton.class)) {
                if (ok.getText().equals(UIManager.getString("OptionPane.okButtonText"))) {
                    ok.doClick();
                    return;
                }
            }
            d.dispose();
        });
        // ... ticks Monday to Friday, applies and saves; nothing is left to discard on closing.
        ScenarioDiProva.esegui(() -> {
            // Each weekday box is found by its label in the bundle.
            for (String giorno : List.of("lunedi", "martedi", "mercoledi", "giovedi", "venerdi")) {
                String testo = testi.getString("EditorPeriodicita." + giorno);
                ScenarioDiProva.componente(finestra, JCheckBox.class, c -> testo.equals(c.getText())).doClick();
            }
            ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("EditorPeriodicita.applica"));
        });
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> {
            ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("Generic.salva"));
            finestra.close();
        }, Window::dispose);
        // An empty list means saving and closing showed no dialog at all.
        assertEquals(List.of(), messaggi);

        ScenarioDiProva.esegui(() -> s.riapri(s.trenoBase));
        Integer id = s.io.getPeriodicita().getDescrizioniServizi().get("Feriale");
        assertNotNull(id);
        IDatiPeriodicitaServizio feriale = s.io.getPeriodicita().getPeriodicitaServizio(id);
        assertEquals("FER", feriale.getNomeBreve());
        // Seven flags from Monday: Monday to Friday set, the last two clear.
        assertArrayEquals(new boolean[] { true, true, true, true, true, false, false }, feriale.getPeriodicitaCodici().get(0).getCodice());
    }
}
