/*
 * Checked exception for train numbers, with or without a message.
 */
package com.cymelia.motoreOrario.treni;

public class IllegalTrainNumberException extends Exception {

	public IllegalTrainNumberException() {
	}
	
	public IllegalTrainNumberException(String msg) {
		super(msg);
	}
}
