/*
 * Holds one flagged connection, fixed at construction: station id, arriving train and departing
 * train. The check builds these rows, the comparator orders them and the table model reads them
 * back for display.
 */
package com.cymelia.funzioniInterne;

import com.cymelia.motoreOrario.strutture.IDTreno;

class DatoCorrispondenzaMultipla {

    private int idLocalita;
    private IDTreno idTrenoArrivo;
    private IDTreno idTrenoPartenza;

    public DatoCorrispondenzaMultipla(
            int idLocalita,
            IDTreno idTrenoArrivo,
            IDTreno idTrenoPartenza) {
        this.idLocalita = idLocalita;
        this.idTrenoArrivo = idTrenoArrivo;
        this.idTrenoPartenza = idTrenoPartenza;
    }

    public int getIdLocalita() {
        return idLocalita;
    }

    public IDTreno getIdTrenoArrivo() {
        return idTrenoArrivo;
    }

    public IDTreno getIdTrenoPartenza() {
        return idTrenoPartenza;
    }

}
