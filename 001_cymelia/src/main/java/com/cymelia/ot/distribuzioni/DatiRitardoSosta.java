/*
 * Holds a locality's id and name with its tdsMinimo and tdsMedio values, each of which may be
 * null.
 */
package com.cymelia.ot.distribuzioni;

public class DatiRitardoSosta {
	
	public int idLocalita;
	public String nomeLocalita;
	public Double tdsMinimo;
	public Double tdsMedio;
	
}
