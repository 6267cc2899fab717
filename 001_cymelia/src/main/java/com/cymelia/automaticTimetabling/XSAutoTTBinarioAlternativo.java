package com.cymelia.automaticTimetabling;

/**
 * Binario alternativo di una localita' del percorso famiglia, per automatic timetabling.
 * Serializzato da FamiglieAutoTTXStream come elemento binarioAlternativo.
 */
public class XSAutoTTBinarioAlternativo {

	/** Nome del binario. */
	private String nome;

	/**
	 * The name is stored unchanged; nothing here checks it.
	 */
	public XSAutoTTBinarioAlternativo(String nome) {
		this.nome = nome;
	}
}
