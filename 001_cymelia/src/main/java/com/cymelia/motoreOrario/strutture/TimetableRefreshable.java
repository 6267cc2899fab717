package com.cymelia.motoreOrario.strutture;

/**
 * Interfaccia per mantenere allineati i dati dell'applicazione con i dati del
 * DB.
 *
 */
public interface TimetableRefreshable {

	/**
	 * Aggiornamento dei dati dell'applicazione.
	 *
	 * @param refreshedList
	 *            Struttura con i dati da aggiornare
	 */
	void dataRefreshed(DataRefreshedList refreshedList);

	/**
	 * Se le condizioni di salvataggio cambiano, questo metodo viene invocato in
	 * modo da cambiare lo stato del bottone salva.
	 */
	void aggiornaBottoneSalva();
}
