package com.cymelia.rostering;

import java.util.Comparator;

/**
 * Comparatore di oggetti del tipo <code>RotabileDisponibile</code> secondo il valore
 * del parametro <code>oraInizioDisponibilita</code>
 *
 */
class ComparatoreRotabiliDisponibili implements Comparator<RotabileDisponibile> {

	@Override
	public int compare(RotabileDisponibile o1, RotabileDisponibile o2) {
		// The rolling stock with the earliest start of availability sorts first.
		return o1.getOraInizioDisponibilita() - o2.getOraInizioDisponibilita();
	}
	
	

}
