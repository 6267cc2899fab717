/*
 * Tests IntertempiTratta on the single-track section A-B, built from plain DatiLocalita and
 * DatiArco objects without a scenario. Families are given as FamigliaDirezione values over routes
 * built by percorso. The first test records headways and train counts for the two directions of
 * one family route. The second gives a family route that goes on to C and expects addHeadway to
 * reject it, leaving no headway recorded.
 */
package com.cymelia.schemaLinee.UIC405;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiArco;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The headways of a UIC 405 line section: a single-track section A-B (arc 1 from A to B, arc 2
 * back), a family running A-B and a family running B-A.
 */
class IntertempiTrattaTest {

    /**
     * One arc type shared by all three arcs.
     */
    private final DatiTipoDiArco binarioSemplice = new DatiTipoDiArco(1, "0, 0, 0", "FSB", new HashMap<>(), null, true);
    private final DatiLocalita a = localita(10);
    private final DatiLocalita b = localita(20);
    /**
     * c lies beyond the section; it is reached only through bc.
     */
    private final DatiLocalita c = localita(30);
    private final DatiArco ab = arco(1, a, b, IDatiArco.UsoArco.DN);
    private final DatiArco ba = arco(2, b, a, IDatiArco.UsoArco.IN);
    /**
     * bc leaves the section at B; only the family that runs past B uses it.
     */
    private final DatiArco bc = arco(3, b, c, IDatiArco.UsoArco.DN);

    private static DatiLocalita localita(int id) {
        DatiLocalita dl = new DatiLocalita(true);
        dl.idLocalita = id;
        return dl;
    }

    private DatiArco arco(int id, DatiLocalita da, DatiLocalita a, IDatiArco.UsoArco uso) {
        DatiArco arco = new DatiArco(true);
        arco.idArco = id;
        arco.idLocalitaProvenienza = da.idLocalita;
        arco.idLocalitaDestinazione = a.idLocalita;
        arco.idLinea = 5;
        arco.usoArco = uso;
        arco.setTipo(binarioSemplice);
        return arco;
    }

    /** The route of a family over the given localities; each leaves by the arc that follows it. */
    private static List<DatiFamigliaPercorsoLocalita> percorso(DatiLocalita[] localita, DatiArco[] archi, DatiArco[] archiInversi) {
        DatiFamigliaPercorsoLocalita[] percorso = new DatiFamigliaPercorsoLocalita[localita.length];
        for (int i = 0; i < localita.length; i++) {
            percorso[i] = new DatiFamigliaPercorsoLocalita();
            percorso[i].idLocalita = localita[i].idLocalita;
            // passaggio numbers the stops from 1 along the route.
            percorso[i].passaggio = i + 1;
            // archi has one entry fewer than localita, so the last locality gets no arc;
            // archiInversi is paired with archi by index.
            if (i < archi.length) {
                percorso[i].datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
                percorso[i].datiFamigliaPercorsoArco.idArco = archi[i].idArco;
                percorso[i].datiFamigliaPercorsoArco.idArcoInverso = archiInversi[i].idArco;
            }
        }
        return List.of(percorso);
    }

    @Test
    void headwaysAreKeptPerOrderedPairOfFamilyDirectionsAndTrainsAreCountedPerArc() throws Exception {
        Tratta tratta = new Tratta(a, b, List.of(ab), List.of(ba));
        IntertempiTratta intertempi = new IntertempiTratta(tratta);
        List<DatiFamigliaPercorsoLocalita> percorsoAB = percorso(new DatiLocalita[]{a, b}, new DatiArco[]{ab}, new DatiArco[]{ba});
        FamigliaDirezione andata = new FamigliaDirezione(100, percorsoAB, true);
        // Both directions share the route A-B; they differ by id and by the boolean flag.
        FamigliaDirezione ritorno = new FamigliaDirezione(200, percorsoAB, false);

        // The pair (andata, ritorno) is added twice, first with 240 and then with 260; only 260 is
        // expected, one entry per ordered pair, while (ritorno, andata) stays separate with 300.
        intertempi.addHeadway(andata, ritorno, 240);
        intertempi.addHeadway(ritorno, andata, 300);
        intertempi.addHeadway(andata, ritorno, 260);
        intertempi.addNumeroCorse(andata, 3);
        intertempi.addNumeroCorse(ritorno, 5);

        assertFalse(intertempi.isDoppioBinario());
        assertEquals(Map.of(new CoppiaFamigliaDirezione(andata, ritorno), 260, new CoppiaFamigliaDirezione(ritorno, andata), 300),
                intertempi.getHeadways());
        // Train counts are mapped to arcs by direction: andata's 3 go on ab and ritorno's 5 go on
        // ba, with the arcs looked up by id.
        assertEquals(Map.of(ab, 3, ba, 5), intertempi.calcolaTreniPerArco(Map.of(1, ab, 2, ba)));
    }

    @Test
    void aFamilyRunningBeyondTheSectionHasNoHeadwayThere() throws Exception {
        IntertempiTratta intertempi = new IntertempiTratta(new Tratta(a, b, List.of(ab), List.of(ba)));
        FamigliaDirezione andata = new FamigliaDirezione(100,
                percorso(new DatiLocalita[]{a, b}, new DatiArco[]{ab}, new DatiArco[]{ba}), true);
        FamigliaDirezione oltre = new FamigliaDirezione(300,
                percorso(new DatiLocalita[]{a, b, c}, new DatiArco[]{ab, bc}, new DatiArco[]{ba, bc}), true);

        // The route of oltre runs on past B to C, so addHeadway rejects it with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> intertempi.addHeadway(andata, oltre, 200));
        // The rejected call leaves no headway behind.
        assertTrue(intertempi.getHeadways().isEmpty());
    }
}
