/*
 * Identifies one train passage at a locality, with its track and train number.
 */
package com.cymelia.circolato;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

public class DatiTrenoLocalita {
	public IDTreno idTreno;
	public int idLocalita;
	public int passaggio;
	public Integer idBinario;
	public String numeroTreno;

	DatiTrenoLocalita(){}
	
	/**
	 * Copies the passage fields from dpl, taking idBinario from idBinarioPiazzamento, while the
	 * train number comes separately.
	 */
	DatiTrenoLocalita(DatiPercorsoLocalita dpl, String nt){
		this.idTreno = dpl.idTreno;
		this.idLocalita = dpl.idLocalita;
		this.passaggio = dpl.passaggio;
		this.idBinario = dpl.idBinarioPiazzamento;
		this.numeroTreno = nt;
	}
}
