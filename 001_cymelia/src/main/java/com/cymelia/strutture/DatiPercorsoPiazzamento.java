/*
 * Assigns a track to a train's family passage, and sorts first by train and then by passage.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class DatiPercorsoPiazzamento implements Comparable<DatiPercorsoPiazzamento>{

	public IDTreno idTreno;
	public int passaggioFamiglia;
	public Integer idBinario;

	public DatiPercorsoPiazzamento(){}

	public DatiPercorsoPiazzamento(DatiPercorsoPiazzamento dpp){
		idTreno = dpp.idTreno;
		passaggioFamiglia = dpp.passaggioFamiglia;
		idBinario = dpp.idBinario;
	}

	/**
	 * Copies the passage and track of dpp under a different train id.
	 */
	public DatiPercorsoPiazzamento(IDTreno idT, DatiPercorsoPiazzamento dpp){
		idTreno = idT;
		passaggioFamiglia = dpp.passaggioFamiglia;
		idBinario = dpp.idBinario;
	}

	/**
	 * idTreno must be non-null here. Equal trains compare by the difference of passaggioFamiglia,
	 * so 3 against 5 gives -2.
	 */
	@Override
	public int compareTo(DatiPercorsoPiazzamento o) {
		int i = idTreno.compareTo(o.idTreno);
		if(i == 0)
			return passaggioFamiglia - o.passaggioFamiglia;
		else return i;
	}

	@Override
	public String toString() {
		return idTreno + " " + passaggioFamiglia + " " + idBinario;
	}


}
