/*
 * Plain holder of line id, arc progressive, change point, new progressive and direction flag.
 */
package com.cymelia.strutture;

public class DatiLineaProgressive {

	public int idLinea;
	public int progressivaArco;
	public int puntoCambioProgressiva;
	public int nuovaProgressiva;
	public boolean kmCrescente;


}
