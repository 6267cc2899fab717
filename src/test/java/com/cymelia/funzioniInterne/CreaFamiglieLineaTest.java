/*
 * Runs the "crea famiglie per linea" function of the internal functions window on a scenario with
 * one line, L1, through ALFA, BETA and GAMMA. It then saves the scenario and reads the train
 * groups back from the database. Each section should give one group, with its start station as
 * passage 1 and its end station as passage 2.
 */
package com.cymelia.funzioniInterne;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;

import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal functions' "crea famiglie per linea": one train group for each section of the
 * chosen line, from its start to its end station, saved to the database.
 */
class CreaFamiglieLineaTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.chiama(() -> ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA"));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aTrainGroupForEachSectionOfTheLine() throws Exception {
        FunzioniInterne funzioni = ScenarioDiProva.chiama(() -> new FunzioniInterne(s.trenoBase));
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(funzioni.getContentPane(), "crea famiglie per linea"));
        CreaFamiglieLinea finestra = null;
        // The click opens the window without returning it, so the test looks for it among all
        // windows. Disposed windows are skipped, and the last displayable match wins.
        for (Window w : Window.getWindows()) {
            if (w instanceof CreaFamiglieLinea && w.isDisplayable()) {
                finestra = (CreaFamiglieLinea) w;
            }
        }
        // A final copy lets the lambdas below use the window.
        CreaFamiglieLinea crea = finestra;
        // The only line, L1, is chosen when the list is filled.
        assertEquals("Done!", ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(crea.getContentPane(), "Crea"), d -> d.dispose()));
        // Saving writes the groups to the tables that the query below reads.
        ScenarioDiProva.esegui(() -> s.salva());

        List<String> tratte = new ArrayList<>();
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("SELECT pl.\"IDLocalita\", pl.\"Passaggio\" FROM \"tblFamigliaPercorsoLocalita\" pl"
                + " JOIN \"tblFamigliaTreni\" f ON f.\"IDFamiglia\" = pl.\"IDFamiglia\" WHERE f.\"IDScenario\" = ? ORDER BY pl.\"IDFamiglia\", pl.\"Passaggio\"")) {
            ps.setInt(1, s.trenoBase.datiScenario.idScenario);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row becomes the station name followed by the passage number, for
                    // example "ALFA1" for ALFA as passage 1.
                    tratte.add(s.nomeLocalita(rs.getInt(1)) + rs.getInt(2));
                }
            }
        }
        // Two groups in id order: ALFA to BETA, then BETA to GAMMA.
        assertEquals(List.of("ALFA1", "BETA2", "BETA1", "GAMMA2"), tratte);
        ScenarioDiProva.esegui(() -> {
            crea.close();
            funzioni.dispose();
        });
    }
}
