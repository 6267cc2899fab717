/*
 * Flag telling whether itinerarioBivio1 and itinerarioBivio2 are compatible.
 */
package com.cymelia.strutture;

public class ItinerariBivioCompatibili {
    
	public int itinerarioBivio1;
    public int itinerarioBivio2;
    
    public boolean compatibili;

}
