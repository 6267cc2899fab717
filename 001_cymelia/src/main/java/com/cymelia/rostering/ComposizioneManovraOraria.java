package com.cymelia.rostering;

import com.cymelia.strutture.DatiManovra;

/**
 * Oggetto che rappresenta il blocco di circolazione di una manovra
 * per il rostering
 *
 */
public class ComposizioneManovraOraria implements ComposizioneOraria {
	
	/**
	 * Start and end times are read from this object on every call and are never cached.
	 */
	private DatiManovra datiManovra;
	
	/**
	 * Costruisce l'oggetto
	 * @param datiManovra
	 */
	public ComposizioneManovraOraria(DatiManovra datiManovra){
		this.datiManovra = datiManovra;
	}
	
	public DatiManovra getDatiManovra(){
		return datiManovra;
	}

	@Override
	public int getOrarioInizio() {
		return datiManovra.getOraInizioManovra();
	}

	@Override
	public int getOrarioFine() {
		return datiManovra.getOraFineManovra();
	}

	@Override
	public int compareTo(ComposizioneOraria o) {
		// Blocks are ordered by start time. With equal starts the result is never 0, so two
		// manoeuvres starting together are both kept in a sorted set.
		if (this.getOrarioInizio() != o.getOrarioInizio())
			return this.getOrarioInizio() - o.getOrarioInizio();
		else
			return -1;
	}

}
