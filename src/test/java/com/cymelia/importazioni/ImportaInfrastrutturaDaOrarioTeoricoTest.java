/*
 * Checks that the RailML infrastructure import window opens on the default code type and offers,
 * in some combo box, the arc type, locality type and manager known to that code type. A second
 * check edits an arc type while the window is open and confirms that cancelling the window leaves
 * the change in place.
 */
package com.cymelia.importazioni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiTipoDiArco;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window of the infrastructure import from a RailML timetable: it opens on the default code
 * type, with the arc types, locality types and managers named in that code type to choose from.
 */
class ImportaInfrastrutturaDaOrarioTeoricoTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    private static boolean contiene(JComboBox<?> c, String voce) {
        // getIndexOf returns -1 for an absent item; the cast fails with ClassCastException if a
        // combo box uses any other model.
        return ((DefaultComboBoxModel<?>) c.getModel()).getIndexOf(voce) >= 0;
    }

    @Test
    void theWindowOffersTheTypesAndManagersOfTheCodeType() throws Exception {
        ImportaInfrastrutturaDaOrarioTeorico finestra = ScenarioDiProva.chiama(() -> new ImportaInfrastrutturaDaOrarioTeorico(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            assertEquals(s.tipoCodice.getDescrizione(), finestra.jComboBoxTipiCodice.getSelectedItem());
            // Any combo box in the window will do, as long as its list holds the item, so the
            // order of the boxes does not matter here.
            assertNotNull(ScenarioDiProva.componente(finestra.getContentPane(), JComboBox.class, c -> contiene(c, "Semplice")));
            assertNotNull(ScenarioDiProva.componente(finestra.getContentPane(), JComboBox.class, c -> contiene(c, "Stazione")));
            assertNotNull(ScenarioDiProva.componente(finestra.getContentPane(), JComboBox.class, c -> contiene(c, "RFI")));
            // Cancelling inside the same Swing step closes the window before the next test opens a
            // new one.
            finestra.jButtonAnnulla.doClick();
        });
    }

    @Test
    void theCommonDataCanBeEditedWhileTheWindowIsOpen() throws Exception {
        ImportaInfrastrutturaDaOrarioTeorico finestra = ScenarioDiProva.chiama(() -> new ImportaInfrastrutturaDaOrarioTeorico(s.trenoBase));
        // The arc type is changed on the Swing thread while the window is still open, and the
        // assertion after cancelling shows it was neither reset nor overwritten.
        ScenarioDiProva.esegui(() -> s.tipoArco.setTipo(DatiTipoDiArco.TipoDiArco.FDD));
        ScenarioDiProva.esegui(finestra.jButtonAnnulla::doClick);
        assertEquals(DatiTipoDiArco.TipoDiArco.FDD, s.tipoArco.getTipo());
    }
}
