package com.cymelia.ttprChecker;

/**
 * Indica un'eccezione avvenuta durante l'esecuzione del TTPRChecker
 */
@SuppressWarnings("serial")
class TTPRException extends Exception{
	/**
	 * The message is shown to the user as the exception text.
	 */
	public TTPRException(String message){
		super(message);
	}
}
