package com.cymelia.micro;

/**
 * Errore del calcolo micro dei tempi di percorrenza (avvio del calcolatore, scrittura dei file o
 * attesa dei risultati). Una eccezione "cancellata" segnala un'attesa interrotta dall'utente, che
 * non va mostrata come errore.
 */
public class TrilogyException extends Exception {

	private final boolean cancelled;

	public TrilogyException(String message) {
		// A plain error is never a cancellation.
		this(message, false);
	}

	public TrilogyException(String message, boolean cancelled) {
		super(message);
		this.cancelled = cancelled;
	}

	/**
	 * Check this before showing the message: a cancelled wait is not an error.
	 */
	public boolean isCancelled() {
		return cancelled;
	}
}
