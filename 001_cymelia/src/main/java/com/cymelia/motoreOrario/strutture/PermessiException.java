/*
 * Checked exception with a message, declared by most Treni editing methods.
 */
package com.cymelia.motoreOrario.strutture;

public class PermessiException extends Exception {

	public PermessiException(String msg) {
		super(msg);
	}

}
