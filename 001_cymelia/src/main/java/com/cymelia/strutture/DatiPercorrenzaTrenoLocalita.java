/*
 * Holds one train's run on a given day from an origin locality to a destination locality, each
 * with its progressive number. It also holds the origin departure and destination arrival times,
 * all readable through plain getters.
 */
package com.cymelia.strutture;

public class DatiPercorrenzaTrenoLocalita {
	public int idCircolatoTreno;
	public int giornata;
	public int progressivoOrigine;
	public int idLocalitaOrigine;
	public int progressivoDestinazione;
	public int idLocalitaDestinazione;
	/**
	 * Both times stay -1 until assigned.
	 */
	public int oraArrivoDestinazione = -1;
	public int oraPartenzaOrigine = -1;

	public int getIdCircolatoTreno(){
		return idCircolatoTreno;
	}

	public int getGiornata(){
		return giornata;
	}

	public int getProgressivoOrigine(){
		return progressivoOrigine;
	}

	public int getIdLocalitaOrigine(){
		return idLocalitaOrigine;
	}

	public int getProgressivoDestinazione(){
		return progressivoDestinazione;
	}

	public int getIdLocalitaDestinazione(){
		return idLocalitaDestinazione;
	}

	public int getOraArrivoDestinazione(){
		return oraArrivoDestinazione;
	}

	public int getOraPartenzaOrigine(){
		return oraPartenzaOrigine;
	}

}
