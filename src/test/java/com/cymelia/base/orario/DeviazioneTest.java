/*
 * Checks that Deviazione proposes the route with the least total length from one locality to
 * another, and none when the destination cannot be reached. The arco helper builds bare arcs, and
 * the deviazione helper groups them by origin into the map of outgoing arcs. It then builds
 * Deviazione through ScenarioDiProva.chiama, with the other maps left empty.
 */
package com.cymelia.base.orario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiTipoCodice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The shortest route proposed by the detour dialog: the least total length over the outgoing arcs,
 * and none when the destination cannot be reached.
 */
class DeviazioneTest {

    private static DatiArco arco(int id, int da, int a, int lunghezza) {
        DatiArco arco = new DatiArco(true);
        arco.idArco = id;
        arco.idLocalitaProvenienza = da;
        arco.idLocalitaDestinazione = a;
        arco.lunghezza = lunghezza;
        return arco;
    }

    private static Deviazione deviazione(int da, int a, DatiArco... archi) throws Exception {
        Map<Integer, LinkedList<DatiArco>> uscenti = new HashMap<>();
        for (DatiArco arco : archi) {
            // Arcs are grouped by origin locality, and each list keeps the order in which the arcs
            // were passed.
            uscenti.computeIfAbsent(arco.idLocalitaProvenienza, k -> new LinkedList<>()).add(arco);
        }
        return ScenarioDiProva.chiama(() -> new Deviazione(null, da, a, new HashMap<>(), uscenti, new HashMap<>(),
                new DatiTipoCodice(1, "Name", true, false, null)));
    }

    @Test
    void proposesTheShortestRoute() throws Exception {
        // Going 1→2→3 costs 4000 + 5000 = 9000, which beats the direct 12000 arc. The back arc 2→1
        // adds a cycle that the search must not take.
        DatiArco ab = arco(1, 1, 2, 4000);
        DatiArco bc = arco(2, 2, 3, 5000);
        DatiArco ac = arco(3, 1, 3, 12000);
        DatiArco ba = arco(4, 2, 1, 4000);
        List<DatiArco> percorso = deviazione(1, 3, ab, bc, ac, ba).getPercorsoMinimo();
        assertEquals(Arrays.asList(ab, bc), percorso);
    }

    @Test
    void proposesNothingWhenTheEndCannotBeReached() throws Exception {
        // Localities 1 and 2 lead only to each other, so 3 is never reached, and the result is
        // null rather than an empty list.
        assertNull(deviazione(1, 3, arco(1, 1, 2, 4000), arco(2, 2, 1, 4000)).getPercorsoMinimo());
    }
}
