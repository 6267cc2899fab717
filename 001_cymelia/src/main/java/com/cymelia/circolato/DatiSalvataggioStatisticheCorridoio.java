/*
 * One corridor statistic value with its delay range and locality.
 */
package com.cymelia.circolato;

class DatiSalvataggioStatisticheCorridoio {
	public Integer daRitardo;
	public Integer aRitardo;
	public double valore;
	public String localita;
}
