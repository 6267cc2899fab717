package com.cymelia.rostering;

/**
 * Oggetto per la tabella elenco percorsi dei locomotori ciclo rostering
 *
 */
class DatiTabellaRostering {
	/**
	 * A plain row holder. Times are ints and the distance is in kilometres.
	 */
	String numeroTreno;
	String nomeRotabile;
	String composizione;
	String classifica;
	String stazionePartenza;
	String stazioneArrivo;
	int oraPartenza;
	int oraArrivo;
	double kilometri;

}
