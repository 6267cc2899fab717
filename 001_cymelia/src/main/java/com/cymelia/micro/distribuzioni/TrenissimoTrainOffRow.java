/*
 * Holds the train named by one OFF line of the fixes file.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class TrenissimoTrainOffRow {
	private IDTreno idTreno;
	
	public TrenissimoTrainOffRow(IDTreno idTreno) {
		this.idTreno = idTreno;
	}
	
	public IDTreno getIdTreno() {
		return idTreno;
	}
}
