/*
 * Pairs a vehicle with an int giving when it becomes available; both are set in the constructor
 * and only read afterwards.
 */
package com.cymelia.rostering;

import com.cymelia.strutture.IDatiRotabile;

class RotabileDisponibile {
	
	private IDatiRotabile rotabile;
	private int oraInizioDisponibilita;
	
	public RotabileDisponibile(IDatiRotabile rotabile, int oraInizioDisponibilita) {
		this.rotabile = rotabile;
		this.oraInizioDisponibilita = oraInizioDisponibilita;
	}
	
	public IDatiRotabile getRotabile() {
		return rotabile;
	}
	
	public int getOraInizioDisponibilita() {
		return oraInizioDisponibilita;
	}
}
