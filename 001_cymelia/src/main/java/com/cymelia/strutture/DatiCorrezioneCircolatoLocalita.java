/*
 * Plain mutable holder of four integer deltas, for arrival and departure on each side, for one
 * località id.
 */
package com.cymelia.strutture;

public class DatiCorrezioneCircolatoLocalita {

    public int idLocalita;
    public int deltaArrivoSx;
    public int deltaArrivoDx;
    public int deltaPartenzaSx;
    public int deltaPartenzaDx;

}
