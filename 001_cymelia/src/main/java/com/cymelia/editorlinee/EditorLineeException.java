package com.cymelia.editorlinee;

/**
 * Indicazioni di problemi avvenuti nella modifica di una rete.
 *
 */
@SuppressWarnings("serial")
class EditorLineeException extends Exception {

	/**
	 * The message key is chosen from this value in getResourceKey.
	 */
	private EditorLineeErrorType errorType;

	/**
	 * Costruttore
	 *
	 * @param errorType tipo di errore
	 */
	public EditorLineeException(EditorLineeErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * @return the errorType
	 */
	public EditorLineeErrorType getErrorType() {
		return errorType;
	}

	/**
	 * Restituisce la chiave del messaggio d'errore da presentare all'utente.
	 *
	 * @return la chiave del messaggio d'errore.
	 */
	public String getResourceKey() {
		switch (errorType) {
		case CREAZIONE_ARCO:
			return "EditorLinee.erroreCreazioneArco";
		default:
			// Only reached for values added to the enum without a case here.
			return "EditorLinee.erroreGenerico";
		}
	}

}
