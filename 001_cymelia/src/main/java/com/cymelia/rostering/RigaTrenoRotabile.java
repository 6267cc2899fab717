package com.cymelia.rostering;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiRotabile;

/**
 * Riga della tabella dei treni di un particolare rotabile
 *
 */
public class RigaTrenoRotabile implements Comparable<RigaTrenoRotabile> {

	private IDTreno idTreno;
	private int passaggioDa;
	private int passaggioA;
	private IDatiRotabile rotabile;
	
	/**
	 * Costruisce una riga
	 * @param idTreno
	 * @param passaggioDa passaggio di partenza
	 * @param passaggioA passaggio di arrivo
	 * @param rotabile rotabile utilizzato
	 */
	public RigaTrenoRotabile(IDTreno idTreno, int passaggioDa, int passaggioA, IDatiRotabile rotabile){
		this.idTreno = idTreno;
		this.passaggioDa = passaggioDa;
		this.passaggioA = passaggioA;
		this.rotabile = rotabile;
	}
	
	public IDTreno getIdTreno() {
		return idTreno;
	}
	
	public int getPassaggioDa() {
		return passaggioDa;
	}
	
	public int getPassaggioA() {
		return passaggioA;
	}
	
	public IDatiRotabile getRotabile() {
		return rotabile;
	}

	@Override
	public int compareTo(RigaTrenoRotabile o) {
		// Null sorts after this row.
		if (o == null)
			return -1;
		// This is a reference comparison. Only the very same IDTreno object falls through to the
		// passage check; distinct objects go to compareTo.
		if (idTreno != o.idTreno)
			return idTreno.compareTo(o.idTreno);
		if (passaggioDa != o.passaggioDa)
			return passaggioDa - o.passaggioDa;
		// The last tie-breaker is the rolling stock description, which must be non-null.
		return rotabile.getDescrizione().compareTo(o.rotabile.getDescrizione());
	}
	
	
	
	
	
}
