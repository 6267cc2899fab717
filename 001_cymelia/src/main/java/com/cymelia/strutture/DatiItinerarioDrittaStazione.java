/*
 * Plain holder pairing an arc id with a station track id.
 */
package com.cymelia.strutture;

public class DatiItinerarioDrittaStazione {

	public int idArco;
	public int idBinarioStazione;

}
