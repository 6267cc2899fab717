package com.cymelia.fondamentali.orari;

/**
 * Itinerary of a station: the way from one of its arcs to one of its tracks, with the arc's
 * position on its side of the station and whether that side is the left one.
 */
public class DatiItinerarioStazione {

    /**
     * Boxed, so the arc and the track may be null.
     */
    public Integer idArco;
    public Integer idBinarioStazione;
    public int posizione;
    public boolean leftSide;
}
