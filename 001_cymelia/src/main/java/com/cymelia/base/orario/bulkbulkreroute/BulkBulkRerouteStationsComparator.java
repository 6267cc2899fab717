/*
 * Orders reroute stations alphabetically by the description of their location, looked up in the
 * infrastructure's location map with the current code type. That code type can be swapped between
 * sorts.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Comparator;

/**
 * Ordina le stazioni per descrizione della localita, secondo il tipo codice impostato.
 */
class BulkBulkRerouteStationsComparator implements Comparator<IBulkBulkRerouteStation> {
	private final InterfacciaOrario io;
	private IDatiTipoCodice tipoCodice;
	
	public BulkBulkRerouteStationsComparator(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		this.io = io;
		this.tipoCodice = tipoCodice;
	}
	
	public void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
	}

	public int compare(IBulkBulkRerouteStation st1, IBulkBulkRerouteStation st2) {
		// A null first argument sorts first even when both are null, so compare(null, null) gives
		// -1, not 0.
		if(st1 == null) {
		  return -1;
		}
		if(st2 == null) {
		  return 1;
		}
		
		// Each side is looked up by its location id; an id absent from the map makes get return
		// null and the call throw.
		return io.getInfrastruttura().mapLocalita().get(st1.getIdLocalita()).getDescrizione(tipoCodice).compareTo(io.getInfrastruttura().mapLocalita().get(st2.getIdLocalita()).getDescrizione(tipoCodice));
	}
}
