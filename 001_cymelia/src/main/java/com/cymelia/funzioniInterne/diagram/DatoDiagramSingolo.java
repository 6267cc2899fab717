package com.cymelia.funzioniInterne.diagram;

import com.cymelia.strutture.IDatiComposizione;

/**
 * One row of a diagram CSV: the trainset of the train and the name of its diagram.
 */
class DatoDiagramSingolo {
    private final IDatiComposizione composizione;
    private final String descrizione;

    /**
     * Both values are kept as given, with no null check, and the getters return them unchanged.
     */
    DatoDiagramSingolo(IDatiComposizione composizione, String descrizione) {
        this.composizione = composizione;
        this.descrizione = descrizione;
    }

    IDatiComposizione getComposizione() {
        return composizione;
    }

    String getDescrizione() {
        return descrizione;
    }
}
