package com.cymelia.automaticTimetabling;

/**
 * Piazzamento specifico di un treno in una stazione o bivio, per automatic timetabling.
 * Serializzato da FamiglieAutoTTXStream come elemento datiPercorsoPiazzamento.
 */
public class XSAutoTTDatiPercorsoPiazzamento {

	/** Passaggio del treno (non della famiglia) a cui si riferisce il piazzamento. */
	private int passaggio;

	/** Nome del binario; null se il piazzamento non indica un binario. */
	private String binario;

	/**
	 * Both values are kept exactly as passed; nothing here checks that passaggio matches a real
	 * passage of the train.
	 */
	public XSAutoTTDatiPercorsoPiazzamento(int passaggio, String binario) {
		this.passaggio = passaggio;
		this.binario = binario;
	}
}
