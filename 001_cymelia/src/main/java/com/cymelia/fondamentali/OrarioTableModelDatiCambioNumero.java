/*
 * Wraps a list of DatiCambioNumero. getFirst returns element 0, so the list must not be empty.
 * toString joins the distinct numero values with ", " in list order, so A, B, A gives A, B.
 */
package com.cymelia.fondamentali;

import com.cymelia.strutture.DatiCambioNumero;

import java.util.List;
import java.util.stream.Collectors;

public class OrarioTableModelDatiCambioNumero {

    private final List<DatiCambioNumero> datiCambioNumero;
    
    public OrarioTableModelDatiCambioNumero(List<DatiCambioNumero> datiCambioNumero) {
        this.datiCambioNumero = datiCambioNumero;
    }

    public DatiCambioNumero getFirst() {
        return datiCambioNumero.get(0);
    }

    public String toString() {
        return datiCambioNumero.stream().map(dcn -> dcn.numero).distinct()
                .collect(Collectors.joining(", "));
    }
}
