/*
 * Immutable record of one train run over an arc between two localities on a given day. It stores
 * arrival and departure times at both ends and derives dwell and running times from them by
 * subtraction, in the same units as the times.
 */
package com.cymelia.circolato;

public class DatiCircolatoTrenoArco {
		
	public final int idCircolatoTreno;
	public final String nomeTreno;
	public final int giornata;
	public final int idLocalitaOrigine;
	public final int idLocalitaDestinazioe;
	public final int oraArrivoOrigine;
	public final int oraPartenzaOrigine;
	public final int oraArrivoDestinazione;
	public final int oraPartenzaDestinazione;
	
	public DatiCircolatoTrenoArco(int idCircolatoTreno, String nomeTreno, int giornata, int idLocalitaOrigine, int idLocalitaDestinazioe, int oraArrivoOrigine, int oraPartenzaOrigine, int oraArrivoDestinazione, int oraPartenzaDestinazione) {
		this.idCircolatoTreno = idCircolatoTreno;
		this.nomeTreno = nomeTreno;
		this.giornata = giornata;
		this.idLocalitaOrigine = idLocalitaOrigine;
		this.idLocalitaDestinazioe = idLocalitaDestinazioe;
		this.oraArrivoOrigine = oraArrivoOrigine;
		this.oraPartenzaOrigine = oraPartenzaOrigine;
		this.oraArrivoDestinazione = oraArrivoDestinazione;
		this.oraPartenzaDestinazione = oraPartenzaDestinazione;
	}
	
	/**
	 * Dwell at origin as departure minus arrival; for example arrival 3600 and departure 3720 give
	 * 120.
	 */
	public int getTempoSostaOrigine() {
		return oraPartenzaOrigine - oraArrivoOrigine;
	}
	
	public int getTempoSostaDestinazione() {
		return oraPartenzaDestinazione - oraArrivoDestinazione;
	}
	
	/**
	 * Running time from leaving the origin to reaching the destination, excluding both dwells.
	 */
	public int getTempoPercorrenza() {
		return oraArrivoDestinazione - oraPartenzaOrigine;
	}

	/* ------------------ GETTERS --------------------- */
	public int getIdCircolatoTreno() {
		return idCircolatoTreno;
	}

	public int getGiornata() {
		return giornata;
	}

	public int getIdLocalitaOrigine() {
		return idLocalitaOrigine;
	}

	public int getIdLocalitaDestinazioe() {
		return idLocalitaDestinazioe;
	}

	public int getOraArrivoOrigine() {
		return oraArrivoOrigine;
	}

	public int getOraPartenzaOrigine() {
		return oraPartenzaOrigine;
	}

	public int getOraArrivoDestinazione() {
		return oraArrivoDestinazione;
	}

	public int getOraPartenzaDestinazione() {
		return oraPartenzaDestinazione;
	};
}
