package com.cymelia.ritardisecondari;

public enum TipoCausaRitardo {
	RITARDO_PRIMARIO,		//Ritardi dovuti al rispetto degli orari d'arrivo, delle partenze e delle posizioni sul binario immesso dall'utente.
	RITARDO_ARCO_INUTILIZZO,		//Ritardi dovuti ai tempi minimi di inutilizzo di un arco.
	RITARDO_ARCO_SEPARAZIONE,
	RITARDO_CORRISPONDENTE,		//Ritardi dovuti al rispetto delle coincidenze.
	RITARDO_BINARIO,
	RITARDO_INCOMPATIBILITA;

	/**
	 * Primary delays have no code and give null, so a null code cannot be turned back into a
	 * cause.
	 */
	public String getCodiceCausaRitardo() {
		switch (this) {
			case RITARDO_CORRISPONDENTE:
				return "C";
			case RITARDO_ARCO_INUTILIZZO:
				return "E";
			case RITARDO_ARCO_SEPARAZIONE:
				return "H";
			case RITARDO_BINARIO:
				return "T";
			case RITARDO_INCOMPATIBILITA:
				return "I";
			case RITARDO_PRIMARIO:
				return null;
		}
		return null;
	}
	
	/**
	 * Inverse of getCodiceCausaRitardo; unknown codes give null, and a null code throws in the
	 * switch.
	 */
	public static TipoCausaRitardo getCausaRitardoDaCodice(String codice) {
		switch (codice) {
			case "C":
				return RITARDO_CORRISPONDENTE;
			case "E":
				return RITARDO_ARCO_INUTILIZZO;
			case "H":
				return RITARDO_ARCO_SEPARAZIONE;
			case "T":
				return RITARDO_BINARIO;
			case "I":
				return RITARDO_INCOMPATIBILITA;
			default:
				return null;
		}
	}
}
