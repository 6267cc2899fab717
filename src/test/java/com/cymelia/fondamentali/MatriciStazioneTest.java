/*
 * Station 5 has inbound arcs 1 and 2 and outbound arcs 3 and 4. riempiMatriciStazione creates one
 * row for each inbound-outbound pair, each arrival-only arc and each departure-only arc. A row
 * prints as inbound-outbound-passage, with null for a missing arc. Track choices are added with a
 * priority and read back in priority order, falling back from a passage-specific row to the ""
 * row. The proxy notifier records the station id each time matriciStazioneModificata is called.
 */
package com.cymelia.fondamentali;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.strutture.TipoPassaggio;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The route compatibility matrices of a station: arcs 1 and 2 come in, arcs 3 and 4 go out.
 */
class MatriciStazioneTest {

    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<Integer> segnalazioni = new ArrayList<>();

    private MatriciStazioneImpl matrici() {
        ISegnalazioneModifiche s = (ISegnalazioneModifiche) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISegnalazioneModifiche.class}, (proxy, method, args) -> {
                    if (method.getName().equals("matriciStazioneModificata")) {
                        segnalazioni.add((Integer) args[0]);
                    }
                    return null;
                });
        // Station id 5, which the notifier receives as args[0] on each call.
        MatriciStazioneImpl ms = new MatriciStazioneImpl(5, null, s);
        ms.riempiMatriciStazione(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(Arrays.asList(3, 4)));
        return ms;
    }

    @Test
    void hasARowForEveryWayThroughTheStation() {
        MatriciStazioneImpl ms = matrici();
        // 4 pairs of arcs, 2 arrivals, 2 departures.
        assertEquals(8, ms.size());
        List<String> righe = new ArrayList<>();
        for (int i = 0; i < ms.size(); i++) {
            righe.add(ms.leggiPosizione(i).toString());
        }
        assertTrue(righe.contains("null-3-PN"));
        assertTrue(righe.contains("2-null-AN"));
        assertTrue(righe.contains("1-4-"));
        assertTrue(ms.leggiSceltaDefaultBinari(1, 4, "", true).isEmpty());
    }

    @Test
    void aTrainGetsTheTracksOfItsPassageOrElseThoseOfAnyPassage() {
        MatriciStazioneImpl ms = matrici();
        ms.aggiungiSceltaBinario(1, 3, "", 1, 10);
        ms.aggiungiSceltaBinario(1, 3, "", 2, 11);
        ms.aggiungiSceltaBinario(1, 3, "TN", 1, 12);
        ms.aggiungiSceltaBinario(null, 4, "PN", 1, 13);

        // A transit through 1-3 finds its own TN row, so it gets only track 12 and not the ""
        // tracks.
        assertEquals(Arrays.asList(12), ms.leggiSceltaDefaultBinari(1, 3, TipoPassaggio.TRANSITO, false));
        // No row exists for a stop through 1-3, so it falls back to the "" row, ordered by
        // priority: 10 at priority 1, then 11 at priority 2.
        assertEquals(Arrays.asList(10, 11), ms.leggiSceltaDefaultBinari(1, 3, TipoPassaggio.FERMATA, false));
        // With the last flag true, the assertion shows that no fallback to the "" row is taken.
        assertTrue(ms.leggiSceltaDefaultBinari(1, 3, TipoPassaggio.FERMATA, true).isEmpty());
        // Without an inbound arc the train starts here, whatever its passage says.
        assertEquals(Integer.valueOf(13), ms.leggiSceltaDefaultBinario(null, 4, TipoPassaggio.FERMATA, false));
        // No track was ever added for 2-4, so even the fallback finds nothing.
        assertEquals(null, ms.leggiSceltaDefaultBinario(2, 4, TipoPassaggio.TRANSITO, false));
    }

    @Test
    void aTrackAddedAtAPriorityMovesAheadOfTheOthers() {
        MatriciStazioneImpl ms = matrici();
        ms.aggiungiSceltaBinario(2, 3, "", 1, 10);
        ms.aggiungiSceltaBinario(2, 3, "", 2, 11);
        ms.aggiungiSceltaBinario(2, 3, "", 1, 11);
        // Adding 11 again at priority 1 moves it to first place instead of adding a second entry:
        // [11, 10].
        assertEquals(Arrays.asList(11, 10), ms.leggiSceltaDefaultBinari(2, 3, "", true));

        ms.eliminaBinario(11);
        assertEquals(Arrays.asList(10), ms.leggiSceltaDefaultBinari(2, 3, "", true));

        int priorita = 0;
        for (DatiMatriceStazione dms : ms.iteratoreDati()) {
            if (dms.idBinarioStazione == 10) {
                priorita = dms.priorita;
            }
        }
        // Deleting track 11 leaves track 10 at priority 1.
        assertEquals(1, priorita);
    }

    @Test
    void splittingAWayByPassageReplacesItsRowAndRemovingTheSplitBringsItBack() {
        MatriciStazioneImpl ms = matrici();
        ms.aggiungiSceltaBinario(1, 3, "TN", 1, 12);
        ms.aggiungiSceltaBinario(1, 3, "FN", 1, 12);
        ms.rimuoviSceltaBinario(1, 3, "");
        // Adding TN and FN rows and removing the "" row gives 8 + 2 - 1 = 9.
        assertEquals(9, ms.size());

        ms.rimuoviSceltaBinario(1, 3, "TN");
        ms.rimuoviSceltaBinario(1, 3, "FN");
        // Removing both passage rows brings the "" row back with no tracks: 9 - 2 + 1 = 8.
        assertEquals(8, ms.size());
        assertTrue(ms.leggiSceltaDefaultBinari(1, 3, "", true).isEmpty());
    }

    @Test
    void removingAnArcRemovesEveryWayThatUsesIt() {
        MatriciStazioneImpl ms = matrici();
        ms.aggiungiSceltaBinario(1, 3, "", 1, 10);
        ms.eliminaArco(3);
        // 2 pairs of arcs, 2 arrivals, 1 departure left.
        assertEquals(5, ms.size());
        assertTrue(ms.leggiSceltaDefaultBinari(1, 3, "", true).isEmpty());
        assertFalse(ms.listaIDArchiUscita.contains(3));
    }

    @Test
    void changesAreReportedOnlyOnceAMatrixIsLive() {
        // Built with a null notifier and with no call to riempiMatriciStazione, so a track added
        // here does not mark it modified.
        MatriciStazioneImpl letta = new MatriciStazioneImpl(7, null, null);
        letta.aggiungiSceltaBinario(1, 3, "", 1, 10);
        assertFalse(letta.isModificato());

        MatriciStazioneImpl ms = matrici();
        ms.aggiungiSceltaBinarioBatch(1, 10, 1, 3, "");
        assertTrue(ms.isModificato());
        // The batch add marks the matrix modified but sends no notice.
        assertTrue(segnalazioni.isEmpty());
        ms.aggiungiSceltaBinario(1, 4, "", 1, 10);
        // A single add sends one notice, carrying the station id 5.
        assertEquals(Arrays.asList(5), segnalazioni);
        // salvato clears the modified flag after the change.
        ms.salvato();
        assertFalse(ms.isModificato());
    }
}
