/*
 * Manoeuvre model between two localities; minimum time and cost default to 1.
 */
package com.cymelia.strutture;

public class DatiModelloManovra {
	public int idLocalitaPartenza;
	public int idLocalitaArrivo;
	public int tempoMinimo = 1;
	public Integer tempoMassimo;
	public Integer costo = 1;
	public Integer idFamigliaModello;
}
