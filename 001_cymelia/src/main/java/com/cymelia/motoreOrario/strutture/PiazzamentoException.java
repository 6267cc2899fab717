/*
 * Checked exception with a message, declared by Treni.setPiazzamento.
 */
package com.cymelia.motoreOrario.strutture;

public class PiazzamentoException extends Exception {

	public PiazzamentoException(String msg) {
		super(msg);
	}

}
