package com.cymelia.rostering;

/**
 * Interfaccia per il blocco di circolazione di un treno formato da una composizione per il ciclo di rostering rotazioni
 */
public interface ComposizioneOraria extends Comparable<ComposizioneOraria>{
	
	/**
	 * Start and end of the block. Both implementations order by the start value first.
	 */
	public int getOrarioInizio();
	
	public int getOrarioFine();

}
