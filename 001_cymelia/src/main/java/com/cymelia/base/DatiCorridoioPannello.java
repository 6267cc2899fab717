/*
 * An immutable pairing of a corridor with its departure and arrival locations; getName reads the
 * name from the corridor itself.
 */
package com.cymelia.base;

import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLocalita;

class DatiCorridoioPannello {

    private final IDatiCorridoio dc;
    private final IDatiLocalita localitaPartenza;
    private final IDatiLocalita localitaArrivo;

    public DatiCorridoioPannello(IDatiCorridoio dc, IDatiLocalita localitaPartenza, IDatiLocalita localitaArrivo) {
        this.dc = dc;
        this.localitaPartenza = localitaPartenza;
        this.localitaArrivo = localitaArrivo;
    }

    public IDatiCorridoio getCorridoio() {
        return dc;
    }

    /**
     * Delegates to the wrapped corridor on every call instead of storing the name at construction.
     */
    public String getName() {
        return dc.getNomeCorridoio();
    }

    public IDatiLocalita getLocalitaPartenza() {
        return localitaPartenza;
    }

    public IDatiLocalita getLocalitaArrivo() {
        return localitaArrivo;
    }
}
