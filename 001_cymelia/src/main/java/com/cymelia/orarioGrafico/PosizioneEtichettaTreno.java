/*
 * The two ways a train label is drawn: horizontal or inclined, each with a predicate.
 */
package com.cymelia.orarioGrafico;

public enum PosizioneEtichettaTreno {

    ORIZZONTALE,
    INCLINATA;

    public boolean isOrizzontale() {
        return ORIZZONTALE.equals(this);
    }

    public boolean isInclinata() {
        return INCLINATA.equals(this);
    }
}
