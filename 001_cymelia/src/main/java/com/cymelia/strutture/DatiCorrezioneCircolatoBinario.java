/*
 * Plain mutable holder of four integer deltas, for arrival and departure on each side, for one
 * binario id.
 */
package com.cymelia.strutture;

public class DatiCorrezioneCircolatoBinario {

    public int idBinario;
    public int deltaArrivoSx;
    public int deltaArrivoDx;
    public int deltaPartenzaSx;
    public int deltaPartenzaDx;

}
