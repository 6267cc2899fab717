/*
 * Mutable record of a train's entry and exit offsets at one progressive point on a day.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class ElementoPercorsoLocalitaRelativo {

	public IDTreno idTreno;
	public int progressivo;
	public int giornata;
	public Integer differenzaIngresso;
	public Integer differenzaUscita;
	
}
