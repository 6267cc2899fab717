/*
 * Checks the ScenarioInfo window against the stored scenario. One scenario is opened for the whole
 * class in apri and closed in chiudi, so data added by a test persists for any later test. The
 * test adds a holiday and saves it before opening the window. It then reads the scenario table and
 * the holiday table, and closes the window with its OK button.
 */
package com.cymelia.scenari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiFestivitaNazionali;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ResourceBundle;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MenuScenario.scenarioInfo: the window shows the chosen scenario as stored in the database, with
 * the national holidays saved through the timetable engine.
 */
class ScenarioInfoTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theWindowShowsTheScenarioAndItsHolidays() throws Exception {
        DatiFestivitaNazionali epifania = new DatiFestivitaNazionali();
        // data is a day index within the scenario, not a calendar date.
        epifania.data = 5;
        epifania.descrizione = "Epifania";
        s.io.getPeriodicita().aggiungiFestivitaNazionale(epifania);
        // The holiday is saved before the window opens, because the window shows the scenario as
        // stored.
        s.salva();

        ScenarioInfo finestra = ScenarioDiProva.chiama(() -> new ScenarioInfo(s.trenoBase));
        // The first table holds the scenario data and the second holds the holidays, matched by
        // their index in the window.
        JTable dati = ScenarioDiProva.componente(finestra, JTable.class, 0);
        JTable feste = ScenarioDiProva.componente(finestra, JTable.class, 1);
        assertEquals(s.trenoBase.datiScenario.idScenario, dati.getValueAt(0, 1));
        assertEquals("Scenario di prova", dati.getValueAt(1, 1));
        assertEquals(31, dati.getValueAt(4, 1));
        assertEquals(1, feste.getRowCount());
        // Day 5 counted from 1 January 2024.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, TrenoMain.lingua).format(Date.valueOf("2024-01-06")), feste.getValueAt(0, 0));
        assertEquals("Epifania", feste.getValueAt(0, 1));

        // The OK label comes from the resource bundle in TrenoMain.lingua, so the click finds the
        // button in the running language.
        String ok = ResourceBundle.getBundle("com.cymelia.scenari.testi", TrenoMain.lingua).getString("Generic.OK");
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra, ok));
        // Clicking OK has disposed the window.
        assertFalse(finestra.isDisplayable());
    }
}
