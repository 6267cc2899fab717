/*
 * Checks the divide trains window on a scenario where 9901 runs ALFA–BETA–GAMMA with a stop at
 * BETA. The window's private fields are reached by reflection to type the train number, select
 * BETA and press the divide button, and the message it shows is captured and closed. After saving,
 * the two pieces must meet at BETA, and both new numbers must be in tblCambioNumero.
 */
package com.cymelia.base.orario.dividetrains;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Divide trains: a train listed in the window is cut at the chosen station into pieces numbered
 * with Roman numerals, each from the station before to the one after the cut, saved.
 */
class TagliaTrenoTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.chiama(() -> {
            ScenarioDiProva sc = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
            sc.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            return sc;
        });
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Looks only at fields declared on the runtime class of o, not its superclasses, and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Object campo(Object o, String nome) throws Exception {
        Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void theTrainIsCutAtTheStationIntoTwoPieces() throws Exception {
        TagliaTreno finestra = ScenarioDiProva.chiama(() -> new TagliaTreno(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            try {
                ((JTextArea) campo(finestra, "jTextTreni")).setText("9901");
                ((JComboBox<?>) campo(finestra, "jComboBoxLoc")).setSelectedItem("BETA");
            } catch (Exception ex) {
                // Reflection failures are rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        });
        JButton dividi = (JButton) campo(finestra, "jButtonTaglia");
        // The click runs through conMessaggio, which returns the message text; the handler just
        // closes it.
        String messaggio = ScenarioDiProva.conMessaggio(dividi::doClick, d -> d.dispose());
        // The scenario has one listed train and no train groups, hence 1 of 1 and 0 of 0.
        assertEquals("Operation completed\n1 of 1 trains divided.\n0 of 0 train groups divided.", messaggio);
        ScenarioDiProva.esegui(() -> s.salva());

        // Each piece keeps BETA: the first ends there, the second starts there.
        assertEquals(List.of("ALFA", "BETA"), s.stazioni(s.idTreno("9901-I")));
        assertEquals(List.of("BETA", "GAMMA"), s.stazioni(s.idTreno("9901-II")));
        // The pieces are in the database.
        List<String> numeri = new ArrayList<>();
        // ORDER BY 1 sorts the numbers as text, so "9901-I" comes before "9901-II".
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement(
                "SELECT \"NumeroTreno\" FROM \"tblCambioNumero\" WHERE \"NumeroTreno\" LIKE '9901-%' ORDER BY 1");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                numeri.add(rs.getString(1));
            }
        }
        assertEquals(List.of("9901-I", "9901-II"), numeri);
        ScenarioDiProva.rilascia(finestra);
    }
}
