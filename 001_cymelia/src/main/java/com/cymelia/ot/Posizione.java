/*
 * Mutable latitude and longitude pair; the copy constructor copies both primitive values, so a
 * copy changes independently of its source.
 */
package com.cymelia.ot;

public class Posizione {

    public double latitudine;
    public double longitudine;

    public Posizione() {
    }

    public Posizione(double latitudine, double longitudine) {
        this.latitudine = latitudine;
        this.longitudine = longitudine;
    }

    public Posizione(Posizione p) {
        this.latitudine = p.latitudine;
        this.longitudine = p.longitudine;
    }
}
