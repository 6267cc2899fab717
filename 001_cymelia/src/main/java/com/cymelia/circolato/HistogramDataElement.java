/*
 * Immutable tuple of a train, a histogram value and a day number, holding one row of
 * HistogramDataTableModel.
 */
package com.cymelia.circolato;

import com.cymelia.motoreOrario.strutture.IDTreno;

class HistogramDataElement {
	private final IDTreno idTreno;
	private final int value;
	private final int giornata;
	
	public HistogramDataElement(final IDTreno idTreno, final int value, final int giornata) {
		this.idTreno = idTreno;
		this.value = value;
		this.giornata = giornata;
	}
	
	public IDTreno getIdTreno() {
		return idTreno;
	}

	public int getValue() {
		return value;
	}

	public int getGiornata() {
		return giornata;
	}
}
