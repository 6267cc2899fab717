package com.cymelia.automaticTimetabling;

import java.util.List;

/**
 * Radice del file di input (tg4aco.xml) di automatic timetabling: le famiglie da considerare e i
 * dati comuni dell'istanza. Serializzato da FamiglieAutoTTXStream come elemento datiFamiglie.
 */
public class XSAutoTTDatiFamiglie {

	/** Famiglie, nell'ordine fisse, spostabili, opzionali. */
	private List<XSAutoTTFamigliaTreni> listFamiglie;

	/** Tempo di rioccupazione di un binario di linea semplice, in secondi. */
	private int singleTrackReoccupationTime;

	/** Tipo codice con cui sono scritti i nomi di localita', linee e binari. */
	private String tipoCodice;

	/** Numero di giorni dell'intervallo considerato. */
	private int numeroGiorni;

	/** Primo giorno dell'intervallo, dd/MM/yyyy. */
	private String dataInizio;

	/**
	 * The values are stored as given, without checks. The list is kept by reference, not copied,
	 * so changes made to it later still appear when the object is serialized.
	 */
	public XSAutoTTDatiFamiglie(List<XSAutoTTFamigliaTreni> listFamiglie, int singleTrackReoccupationTime,
			String tipoCodice, int numeroGiorni, String dataInizio) {
		this.listFamiglie = listFamiglie;
		this.singleTrackReoccupationTime = singleTrackReoccupationTime;
		this.tipoCodice = tipoCodice;
		this.numeroGiorni = numeroGiorni;
		this.dataInizio = dataInizio;
	}
}
