/*
 * Serializable holder that links idLocalita to idCorridoio and nLocalitaCorridoio; the constructor
 * sets the fields, which stay public and mutable.
 */
package com.cymelia.workingTimeTable;

import java.io.Serializable;

public class StazioneSecondaria implements Serializable{

	public int idLocalita;
	public int idCorridoio;
	public int nLocalitaCorridoio;

	public StazioneSecondaria (int idLocalita, int idCorridoio, int nLocalitaCorridoio){
		this.idLocalita = idLocalita;
		this.idCorridoio = idCorridoio;
		this.nLocalitaCorridoio = nLocalitaCorridoio;
	}
}
