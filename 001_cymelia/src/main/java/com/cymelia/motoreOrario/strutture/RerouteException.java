/*
 * Checked exception with a message, declared by Treni.reroute.
 */
package com.cymelia.motoreOrario.strutture;

public class RerouteException extends Exception {

	public RerouteException(String message) {
		super(message);
	}
}
