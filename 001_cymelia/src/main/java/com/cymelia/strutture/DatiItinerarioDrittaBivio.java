/*
 * Plain holder of an entry arc id and an exit arc id.
 */
package com.cymelia.strutture;

public class DatiItinerarioDrittaBivio {

	public int idArcoIngresso;
	public int idArcoUscita;

}
