package com.cymelia.micro;

/**
 * Taglio di un percorso alla parte che cade nell'infrastruttura micro: indici (a base 0, lungo il
 * percorso nel verso di calcolo) della prima e dell'ultima localita' comprese. -1 se non trovate.
 */
public class DatiTaglioPercorso {

	private final int from;
	private final int to;

	/**
	 * Values are stored as given; either may be -1 when the place was not found.
	 */
	public DatiTaglioPercorso(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}
}
