/*
 * Checked exception that carries the IDs of the conflicting correspondences and an optional
 * numeric message type. Every constructor except the Set one wraps a single ID in an immutable
 * singleton set.
 */
package com.cymelia.motoreOrario.manovre;

import com.cymelia.strutture.DatiTrenoCorrispondente;

import java.util.Collections;
import java.util.Set;

public class ConflittoCorrispondenzeException extends Exception {
	private final Set<Integer> corrispondenzeErrate;
	/**
	 * Stays null unless the three-argument int constructor is used, so callers must null-check
	 * getMessageType.
	 */
	private Integer messageType = null;
	
	public ConflittoCorrispondenzeException(String message, Set<Integer> corrispondenzeErrate) {
		super(message);
		this.corrispondenzeErrate = corrispondenzeErrate;
	}
	public ConflittoCorrispondenzeException(String message, int idCorrispondenza) {
		super(message);
		this.corrispondenzeErrate = Collections.singleton(idCorrispondenza);
	}
	public ConflittoCorrispondenzeException(String message, int idCorrispondenza, int messageType) {
		super(message);
		this.corrispondenzeErrate = Collections.singleton(idCorrispondenza);
		this.messageType = messageType;
	}
	public ConflittoCorrispondenzeException(String message, DatiTrenoCorrispondente dtc) {
		super(message);
		this.corrispondenzeErrate = Collections.singleton(dtc.getIDCorrispondenza());
	}
	
	public Set<Integer> getCorrispondenzeErrate() {
		// Returns the Set given to the constructor as it is, without copying it.
		return corrispondenzeErrate;
	}
	public Integer getMessageType() {
		return messageType;
	}
}
