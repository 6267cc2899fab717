/*
 * Kilometre span of one line segment, with its direct and reverse arc ids.
 */
package com.cymelia.importazioni.Vecturis;

class LimitiProgressive {
    public int kmInizio;
    public int kmFine;
    public int arcoDiretto;
    public int arcoInverso;

    @Override
    public String  toString() {
        return kmInizio + ";" + kmFine;
    }

}
