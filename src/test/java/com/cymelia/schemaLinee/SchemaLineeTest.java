package com.cymelia.schemaLinee;

import static com.cymelia.base.ScenarioDiProva.chiama;
import static com.cymelia.base.ScenarioDiProva.esegui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiArco;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The line schematic as the window draws it: the line L1 ALFA - BETA - GAMMA chosen with "Add
 * line" and placed with a click on the drawing, saved to a file and opened again, as the UIC 405
 * and UIC 406 windows open it to group the arcs they compute on.
 */
class SchemaLineeTest {

    private ScenarioDiProva s;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterEach
    void chiudi() throws Exception {
        s.chiudi();
    }

    /** The arc groups of the schematic, each as the set of the ids of its arcs. */
    private static Set<Set<Integer>> gruppi(PanelSchemaLinee p) {
        Set<Set<Integer>> gruppi = new HashSet<>();
        for (Set<DatiArco> g : p.getRaggruppamentiArco()) {
            Set<Integer> id = new HashSet<>();
            for (DatiArco da : g) {
                id.add(da.idArco);
            }
            gruppi.add(id);
        }
        return gruppi;
    }

    @Test
    void aLinePlacedOnTheSchematicGroupsItsArcsBetweenStationsAndIsReadBackFromItsFile() throws Exception {
        SchemaLinee sl = chiama(() -> new SchemaLinee(s.trenoBase));
        PanelSchemaLinee p = sl.prm;
        esegui(() -> {
            // As "Add line" leaves it on OK: the line to place, in its own direction.
            p.idLineaDaInserire = s.idLinea;
            p.lineaDaInserireRovescia = false;
            p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON1));
        });

        Set<Integer> stazioni = Set.of(s.id("ALFA"), s.id("BETA"), s.id("GAMMA"));
        // One group per stretch between stations, with the arcs of both directions.
        Set<Set<Integer>> attesi = Set.of(
                Set.of(s.arco("ALFA", "BETA").idArco, s.arco("BETA", "ALFA").idArco),
                Set.of(s.arco("BETA", "GAMMA").idArco, s.arco("GAMMA", "BETA").idArco));
        assertEquals(stazioni, p.getLocalitaPrincipali());
        assertEquals(attesi, gruppi(p));

        File file = Files.createTempFile("schema", ".sl").toFile();
        assertTrue(Serializzatore.salva(file, p));
        SchemaLinee riaperto = chiama(() -> new SchemaLinee(s.trenoBase));
        assertEquals(Serializzatore.NO_ERR, (int) chiama(() -> Serializzatore.carica(file, riaperto.prm, s.io)));
        assertEquals(stazioni, riaperto.prm.getLocalitaPrincipali());
        assertEquals(attesi, gruppi(riaperto.prm));
    }
}
