/*
 * Checked exception with a message, declared by Treni's train-creating methods.
 */
package com.cymelia.motoreOrario.treni;

public class NoTrainSetDefinedException extends Exception {

	public NoTrainSetDefinedException(String message) {
		super(message);
	}
}
