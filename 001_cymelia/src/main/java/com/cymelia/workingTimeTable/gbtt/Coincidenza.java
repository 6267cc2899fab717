/*
 * Holds one connection: a time value paired with the identifier of the connecting train.
 */
package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class Coincidenza {
	public Integer orario;
	public IDTreno idTreno;

	public Coincidenza(Integer orario, IDTreno idTreno) {
		this.orario = orario;
		this.idTreno = idTreno;
	}
}
