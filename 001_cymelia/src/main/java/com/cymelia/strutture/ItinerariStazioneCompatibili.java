/*
 * Flag telling whether itinerarioStazione1 and itinerarioStazione2 are compatible.
 */
package com.cymelia.strutture;

public class ItinerariStazioneCompatibili {
    
    public int itinerarioStazione1;
    public int itinerarioStazione2;
    public boolean compatibili;

}
