/*
 * Pairs two station itineraries with a public flag recording whether they are compatible; fields
 * are set directly or through the three-argument constructor.
 */
package com.cymelia.fondamentali.orari;

class ItinerariStazioneCompatibili
{
	public DatiItinerarioStazione itinerarioStazione1;
	public DatiItinerarioStazione itinerarioStazione2;
	public boolean compatibili;
	
	/**
	 * Leaves both itineraries null and compatibili false until the caller assigns them.
	 */
	public ItinerariStazioneCompatibili()
	{
	}
	
	public ItinerariStazioneCompatibili(DatiItinerarioStazione itinerarioStazione1, DatiItinerarioStazione itinerarioStazione2, boolean compatibili) {
		super();
		this.itinerarioStazione1 = itinerarioStazione1;
		this.itinerarioStazione2 = itinerarioStazione2;
		this.compatibili = compatibili;
	}
}
