package com.cymelia.editorlinee;

/**
 * Indicare il tipo di errore intervenuto nella modifica di una rete.
 * Serve a proporre l'appropriato messaggio d'avviso all'utente.
 *
 */
enum EditorLineeErrorType {
	/**
	 * Creazione dell'arco non riuscito.
	 */
	CREAZIONE_ARCO
}
