/*
 * Subtype of the correspondence conflict for roster conflicts, so callers can catch it on its own.
 * Each constructor forwards its arguments unchanged to the matching parent constructor and adds no
 * state.
 */
package com.cymelia.motoreOrario.manovre;

import com.cymelia.strutture.DatiTrenoCorrispondente;

import java.util.Set;

public class ConflittoRosterException extends ConflittoCorrispondenzeException {

	public ConflittoRosterException(String message, Set<Integer> corrispondenzeErrate) {
		super(message, corrispondenzeErrate);
	}
	public ConflittoRosterException(String message, int idCorrispondenza) {
		super(message, idCorrispondenza);
	}
	public ConflittoRosterException(String message, int idCorrispondenza, int messageType) {
		super(message, idCorrispondenza, messageType);
	}
	public ConflittoRosterException(String message, DatiTrenoCorrispondente dtc) {
		super(message, dtc);
	}
}
