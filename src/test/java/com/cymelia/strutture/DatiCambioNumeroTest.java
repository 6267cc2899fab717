/*
 * Checks the natural ordering of DatiCambioNumero by sorting three changes that are listed out of
 * order and reading back their numbers.
 */
package com.cymelia.strutture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The order of the number changes: by train, then by the pass from which each number applies.
 */
class DatiCambioNumeroTest {

    @Test
    void aListOfTheChangesOfTwoTrainsIsSortedTrainByTrain() {
        // Changes (train 1, pass 5), (2, 1) and (1, 1) sort to (1, 1), (1, 5), (2, 1). Train 2
        // goes last even though its pass 1 is lower than 5, so the train decides before the pass.
        List<DatiCambioNumero> cambi = new ArrayList<>(List.of(cambio(1, 5, "101B"), cambio(2, 1, "201"), cambio(1, 1, "101")));
        Collections.sort(cambi);

        List<String> numeri = new ArrayList<>();
        cambi.forEach(dcn -> numeri.add(dcn.numero));
        assertEquals(List.of("101", "101B", "201"), numeri);
    }

    /**
     * Sets only the three fields that the ordering and the assertion read.
     */
    private static DatiCambioNumero cambio(int idTreno, int daPassaggio, String numero) {
        DatiCambioNumero dcn = new DatiCambioNumero();
        dcn.idTreno = new IDTreno(idTreno);
        dcn.daPassaggio = daPassaggio;
        dcn.numero = numero;
        return dcn;
    }
}
