/*
 * Immutable holder tying a location id to a line id, with nullable arrival and departure
 * progressive values. The constructor sets every field and only getters expose them, so a null
 * means that value is absent.
 */
package com.cymelia.strutture;

public class DatiProgressivaLocalitaLinea {

    private int idLocalita;
    private int idLinea;
    private Integer progressivaArrivo;
    private Integer progressivaPartenza;

    public DatiProgressivaLocalitaLinea(int idLocalita, int idLinea, Integer progressivaArrivo, Integer progressivaPartenza) {
        this.idLocalita = idLocalita;
        this.idLinea = idLinea;
        this.progressivaArrivo = progressivaArrivo;
        this.progressivaPartenza = progressivaPartenza;
    }

    public int getIdLocalita() {
        return idLocalita;
    }

    public int getIdLinea() {
        return idLinea;
    }

    public Integer getProgressivaArrivo() {
        return progressivaArrivo;
    }

    public Integer getProgressivaPartenza() {
        return progressivaPartenza;
    }
}
