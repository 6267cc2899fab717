/*
 * Holds the raw data of one passage of a train run: arrival and departure differences, track id
 * and passage type, with no times, interpolation flag or secondary delays. Fields are set only in
 * the constructor and read through getters, so an instance does not change after creation.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.strutture.TipoPassaggio;

public class CircolatoRecordGrezzo {
	
	private int passaggio;
	private Integer differenzaArrivo;
	private Integer differenzaPartenza;
	private Integer idBinarioStazione;
	private TipoPassaggio tipoPassaggio;
	
	public CircolatoRecordGrezzo (
			int passaggio,
			Integer differenzaArrivo, 
			Integer differenzaPartenza, 
			Integer idBinarioStazione,
			TipoPassaggio tipoPassaggio) {
		
		this.passaggio = passaggio;
		this.differenzaArrivo = differenzaArrivo;
		this.differenzaPartenza = differenzaPartenza;
		this.idBinarioStazione = idBinarioStazione;
		this.tipoPassaggio = tipoPassaggio;
	}

	public int getPassaggio() {
		return passaggio;
	}

	public Integer getDifferenzaArrivo() {
		return differenzaArrivo;
	}

	public Integer getDifferenzaPartenza() {
		return differenzaPartenza;
	}

	public Integer getIdBinarioStazione() {
		return idBinarioStazione;
	}

	public TipoPassaggio getTipoPassaggio() {
		return tipoPassaggio;
	}
}
