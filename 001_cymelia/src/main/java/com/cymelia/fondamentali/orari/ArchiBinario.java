package com.cymelia.fondamentali.orari;

/**
 * A station track with the inbound and outbound arcs of one of its ways in the station matrices;
 * either arc is null for a way that starts or ends at the station.
 */
class ArchiBinario {

    Integer idArcoIngresso;
    Integer idArcoUscita;
    /**
     * Unlike the arcs, the track is an int and always has a value.
     */
    int idBinarioStazione;
}
