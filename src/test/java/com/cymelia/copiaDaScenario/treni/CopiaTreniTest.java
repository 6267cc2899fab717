/*
 * Copies from scenario Origine into scenario Destinazione through the CopiaTreni window. Origine
 * is filled with train 8001 and group FA and closed. Destinazione is then added with the same
 * station names. Each test reads a private list of the window by reflection, selects its first
 * entry and fires the private double-click and OK handlers. The tests then check the copied times
 * and that the scenario saves with OK. Both tests share Destinazione, so its data carries from one
 * to the other.
 */
package com.cymelia.copiaDaScenario.treni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Copying trains from another scenario: a train of the scenario "Origine" is chosen in the
 * CopiaTreni window of the scenario "Destinazione" (double click on the list of trains, then OK)
 * and lands on the stations of the same names there.
 */
class CopiaTreniTest {

    private static ScenarioDiProva destinazione;

    @BeforeAll
    static void apri() throws Exception {
        // Origine is built and closed before Destinazione is added, so the copy reads it from
        // storage.
        ScenarioDiProva origine = ScenarioDiProva.apri("Origine", "2024-01-01", "2024-01-31", true).datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        origine.treno("8001", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // A train group with no buffer before (the default).
        origine.famiglia("FA", 7001, ScenarioDiProva.ore(8, 0), 3600, 1, "ALFA 00:00", "BETA 00:10 00:12", "GAMMA 00:25");
        origine.chiudi();
        destinazione = ScenarioDiProva.aggiungi("Destinazione").datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        destinazione.servizioGiornaliero();
    }

    @AfterAll
    static void chiudi() throws Exception {
        destinazione.chiudi();
    }

    /**
     * Reads a private field of the window by reflection, for the Swing lists it holds.
     */
    private static Object campo(Object o, String nome) throws Exception {
        Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Calls a private one-argument method by reflection, used to fire the window's event handlers
     * directly.
     */
    private static void invoca(Object o, String metodo, Class<?> tipo, Object argomento) throws Exception {
        Method m = o.getClass().getDeclaredMethod(metodo, tipo);
        m.setAccessible(true);
        m.invoke(o, argomento);
    }

    @Test
    void aTrainChosenInAnotherScenarioIsCopiedOntoTheStationsOfTheSameName() throws Exception {
        assertNull(destinazione.io.getTreni().getIDTrenoDaNumero("8001"));
        CopiaTreni ct = new CopiaTreni(destinazione.trenoBase);
        // The list offers only trains not yet in Destinazione, here 8001 alone.
        JList<?> treniNo = (JList<?>) campo(ct, "jListTreniNo");
        assertEquals(1, treniNo.getModel().getSize());
        treniNo.setSelectedIndex(0);
        // A click count of 2 makes the event a double click on the selected entry.
        invoca(ct, "jListTreniNoMouseClicked", MouseEvent.class,
                new MouseEvent(treniNo, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
        // The OK handler is called with a null event.
        invoca(ct, "jButtonOKActionPerformed", java.awt.event.ActionEvent.class, null);

        IDTreno copiato = destinazione.io.getTreni().getIDTrenoDaNumero("8001");
        assertNotNull(copiato);
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), destinazione.stazioni(copiato));
        List<DatiPercorsoLocalita> percorso = destinazione.io.getTreni().getPercorso(copiato);
        assertEquals(destinazione.id("ALFA"), percorso.get(0).idLocalita);
        // 8 * 3600 = 28800 s is the 08:00 departure from ALFA, kept unchanged by the copy.
        assertEquals(8 * 3600, percorso.get(0).oraPartenza);
        // 28800 + 1500 s gives the 08:25 arrival at GAMMA.
        assertEquals(8 * 3600 + 1500, percorso.get(2).oraArrivo);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, destinazione.io.salvaDatiComuniEOrario());
    }

    @Test
    void aTrainGroupWithoutBufferBeforeIsCopiedAndTheScenarioSaves() throws Exception {
        CopiaTreni ct = new CopiaTreni(destinazione.trenoBase);
        JList<?> famiglieNo = (JList<?>) campo(ct, "jListFamiglieNo");
        famiglieNo.setSelectedIndex(0);
        invoca(ct, "jListFamiglieNoMouseClicked", MouseEvent.class,
                new MouseEvent(famiglieNo, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
        invoca(ct, "jButtonOKActionPerformed", java.awt.event.ActionEvent.class, null);

        Integer copiata = destinazione.io.getFamiglie().getFamigliaDaDescrizione("FA");
        assertNotNull(copiata);
        // The group's times are relative to its start, so GAMMA's arrival is 00:25, that is 1500
        // s.
        assertEquals(25 * 60, destinazione.io.getFamiglie().getPercorsoFamiglia(copiata).getLast().oraArrivo);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, destinazione.io.salvaDatiComuniEOrario());
    }
}
