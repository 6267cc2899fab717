/*
 * Mutable point marker for a train passage on an arc, placed by time and by fraction along the
 * arc, with size and colour.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;

public class ElementoPunto {

	public IDTreno idTreno;
	public int passaggio;
	public int idArco;
	public int arcoOra;
	public double percentualeArco;
	public float dimensione;
	public Color colore;


	public ElementoPunto() {
	}


	/**
	 * Shallow copy; ep must not be null.
	 */
	public ElementoPunto(ElementoPunto ep) {
		idTreno = ep.idTreno;
		passaggio = ep.passaggio;
		idArco = ep.idArco;
		arcoOra = ep.arcoOra;
		percentualeArco = ep.percentualeArco;
		dimensione = ep.dimensione;
		colore = ep.colore;
	}

	
}
