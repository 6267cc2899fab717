package com.cymelia.scenari;

import com.cymelia.strutture.DatiArco;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Archi disegnati come un'unica linea nel grafico del confronto tra reti (per esempio i due sensi
 * di un doppio binario): il tooltip mostra i commenti di tutti.
 */
public class GruppoArchi {

    public final List<DatiArco> datiArco = new ArrayList<>();

    public GruppoArchi() {
    }

    public GruppoArchi(Collection<DatiArco> datiArco) {
        // The given elements are added to this group's own list, so later changes to the argument
        // collection do not affect the group.
        this.datiArco.addAll(datiArco);
    }
}
