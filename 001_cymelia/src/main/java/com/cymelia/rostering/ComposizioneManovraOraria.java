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
		// Blocks are ordered by start time. With equal starts a train block sorts first, as
		// ComposizioneTrenoOraria orders it; between manoeuvres, ties are broken by end time and then
		// by object identity, so two distinct manoeuvres starting together are kept in a sorted set.
		if (this == o)
			return 0;
		if (this.getOrarioInizio() != o.getOrarioInizio())
			return this.getOrarioInizio() - o.getOrarioInizio();
		else if (o instanceof ComposizioneTrenoOraria)
			return 1;
		else if (this.getOrarioFine() != o.getOrarioFine())
			return Integer.compare(this.getOrarioFine(), o.getOrarioFine());
		else
			return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

}
