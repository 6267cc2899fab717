/*
 * Holds one accepted time fix: the route point, whether it sets arrival, departure or pass, and
 * the new time.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.strutture.DatiPercorsoLocalita;

public class TrenissimoTimeFixRow {
	private DatiPercorsoLocalita dpl;
	private TipoTrenissimoTimeFix tipoFix;
	private int orario;
	
	public TrenissimoTimeFixRow(DatiPercorsoLocalita dpl, TipoTrenissimoTimeFix tipoFix, int orario) {
		this.dpl = dpl;
		this.tipoFix = tipoFix;
		this.orario = orario;
	}
	
	public DatiPercorsoLocalita getDatiPercorsoLocalita() {
		return dpl;
	}
	
	public TipoTrenissimoTimeFix getTipoFix() {
		return tipoFix;
	}
	
	public int getOrario() {
		return orario;
	}
	
	/**
	 * An ARRIVAL fix keeps the scheduled departure; any other kind returns the fixed time, so PASS
	 * gives the same value on both sides.
	 */
	public Integer getOrarioPartenza() {
		if(tipoFix == TipoTrenissimoTimeFix.ARRIVAL) {
			return dpl.oraPartenza;
		} else {
			return orario;
		}
	}
	
	public Integer getOrarioArrivo() {
		if(tipoFix == TipoTrenissimoTimeFix.DEPARTURE) {
			return dpl.oraArrivo;
		} else {
			return orario;
		}
	}
}
