/*
 * Holds one train's reference data for a rostering row: identity, departure and arrival times and
 * stations, number, composition id and distance. The copy constructor duplicates each field;
 * idTreno and the strings are shared references. Natural order is by departure time, then by
 * arrival time.
 */
package com.cymelia.rostering;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class RiferimentoTreno implements Comparable<RiferimentoTreno>{
	protected IDTreno idTreno;
	protected int oraPartenza;
	protected int oraArrivo;	
	protected String stazionePartenza;
	protected String stazioneArrivo;
	protected String numeroTreno;
	protected int idComposizione;
	protected int metriViaggio;
	
	public RiferimentoTreno(){
	}
	
	public RiferimentoTreno(RiferimentoTreno rt){
		//costruttore di copia
		idTreno = rt.idTreno;
		oraPartenza = rt.oraPartenza;
		oraArrivo = rt.oraArrivo;
		stazionePartenza = rt.stazionePartenza;
		stazioneArrivo = rt.stazioneArrivo;
		numeroTreno = rt.numeroTreno;
		idComposizione = rt.idComposizione;
		metriViaggio = rt.metriViaggio;
	}

	@Override
	public int compareTo(RiferimentoTreno o) {
		// A null argument compares as smaller, so this object sorts after null.
		if (o == null)
			return 1;
		if (o.oraPartenza !=  this.oraPartenza){
			return this.oraPartenza - o.oraPartenza;
		} else {
			return this.oraArrivo - o.oraArrivo;
		}
	}

}
