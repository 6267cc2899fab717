/*
 * Counts trains and those on the correct track.
 */
package com.cymelia.circolato;

class DatiPiazzamento{
	public int numeroTreni, treniSuBinarioCorretto;
}
