/*
 * Holds a family id, a daPassaggio value and a service id; the copy constructor copies all three.
 */
package com.cymelia.strutture;

public class DatiPeriodicitaFamiglia {

	public int idFamiglia;
	public int daPassaggio;
	public int idServizio;

	public DatiPeriodicitaFamiglia(){}

	public DatiPeriodicitaFamiglia(DatiPeriodicitaFamiglia dpf){
		daPassaggio = dpf.daPassaggio;
		idFamiglia = dpf.idFamiglia;
		idServizio = dpf.idServizio;
	}
}
