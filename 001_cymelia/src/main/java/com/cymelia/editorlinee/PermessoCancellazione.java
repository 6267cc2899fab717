package com.cymelia.editorlinee;

/**
 * Motivo per il quale non è permesso cancellare della infrastruttura.
 *
 */
enum PermessoCancellazione {
	
	/**
	 * Cancellazione consentita.
	 */
	CONSENTITA,
	/**
	 * Lo stato degli elementi impedisce la cancellazione.
	 */
	STATO_INCOMPATIBILE,
	/**
	 * Vi sono treni che ribattono alla stessa stazione lato selezione su composizione istante.
	 */
	TRENI_RIBATTUTA,
	/**
	 * Vi sono treni che utilizzano il primo arco nella selezione su composizione istante.
	 */
	TRENI_ESISTENTI_PRIMO_ARCO,
	/**
	 * Vi sono treni che utilizzano l'ultimo arco nella selezione su composizione istante.
	 */
	TRENI_ESISTENTI_ULTIMO_ARCO,
	/**
	 * Vi sono famiglie che ribattono alla stessa stazione lato selezione su composizione istante.
	 */
	FAMIGLIE_RIBATTUTA,
	/**
	 * Vi sono famiglie che utilizzano il primo arco nella selezione su composizione istante.
	 */
	FAMIGLIE_ESISTENTI_PRIMO_ARCO,
	/**
	 * Vi sono famiglie che utilizzano l'ultimo arco nella selezione su composizione istante.
	 */
	FAMIGLIE_ESISTENTI_ULTIMO_ARCO,
	/**
	 * Esistono dei corridoi sugli id selezionati.
	 */
	CORRIDOI_ESISTENTI
}
