/*
 * Checked exception carrying a message about a duplicated train number.
 */
package com.cymelia.motoreOrario.strutture;

public class NumeroTrenoDuplicatoException extends Exception {

	public NumeroTrenoDuplicatoException(String msg) {
		super(msg);
	}
}
