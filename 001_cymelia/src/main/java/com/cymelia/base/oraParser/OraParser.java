package com.cymelia.base.oraParser;

/**
 * interfaccia per recuperare la rappresentazione testuale di un orario
 * sottoforma di numero (secondo della giornata)
 */

public interface OraParser {
	/**
	 *
	 * @param orario:
	 *            la traccia testuale dell'orario. Il formato dell'orario
	 *            dipende dall'implementazione
	 * @return il numero rappresentante gli orari secondi trascorsi dalla
	 *         mezzanotte
	 */
	public Integer parsaOra(String orario);

	/**
	 *
	 * @param ora:
	 *            l'ora numerica
	 * @return l'ora formattata come stringa a partire dall'intero che la
	 *         rappresenta
	 */
	public String format(long ora);

	/**
	 *
	 * @return la stringa rappresentante il dato vuoto
	 */
	public String empty();

	/**
	 *
	 * @return la stringa rappresentante il dato non editabile
	 */
	public String notEditable();
}
