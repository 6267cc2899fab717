/*
 * Public-field record tying two families by id to a departure bound range, two passages and a
 * violation penalty.
 */
package com.cymelia.strutture;

public class DatiVincoliFamiglie {
    public int idFamiglia1;
    public int idFamiglia2;
    public int lowerBoundPartenza;
    public int upperBoundPartenza;
    public int penalitaViolazioneVincolo;
    public int passaggio1;
    public int passaggio2;
    public boolean partenza1;
}
