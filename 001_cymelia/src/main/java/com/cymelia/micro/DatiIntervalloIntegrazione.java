/*
 * Values of one integration interval. getPotenzaIstantanea multiplies velocita by sforzoTrazione,
 * divides by 3.6 and clamps negative results to zero.
 */
package com.cymelia.micro;

public class DatiIntervalloIntegrazione {

	double velocita;
	double distanza;
	double tempo;
	double accelerazione;
	double potenza;
	double sforzoTrazione;
	double sforzoFrenatura;
	double quota;
	double resistenza;
	double velocitaMax;
	int idLocalitaAllaDistanza;
	
	double getPotenzaIstantanea() 
	{
		return  Math.max(velocita *sforzoTrazione/3.6,0.0);
	}
}
