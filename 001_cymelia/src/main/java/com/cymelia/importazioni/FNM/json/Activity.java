package com.cymelia.importazioni.FNM.json;

/**
 * Arrivo o partenza.
 */
public enum Activity {
	/**
	 * Arrivo
	 */
	A,
	/**
	 * Partenza
	 */
	P
}
