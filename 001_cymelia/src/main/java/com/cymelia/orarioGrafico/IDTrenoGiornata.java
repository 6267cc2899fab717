/*
 * Pairs a train identifier with an integer day in two package-visible fields.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class IDTrenoGiornata
{
	IDTreno idTreno;
	int giornata;
	
	public IDTrenoGiornata(IDTreno idTreno, int giornata)
	{
		this.idTreno = idTreno;
		this.giornata = giornata;
	}
}
