package com.cymelia.motoreOrario.strutture;

/**
 * Eccezione che indica il non rispetto di un vincolo orario applicabile ai
 * treni e/o alle famiglie.
 *
 */
public class VincoloOrarioException extends Exception {

	/**
	 * The message should say which constraint was broken.
	 */
	public VincoloOrarioException(String msg) {
		super(msg);
	}
}
