/*
 * Holds one planned-timetable row: a train number on a date at a locality, with category,
 * composition, arc, times and pass type.
 */
package com.cymelia.importazioni.sncf;

import com.cymelia.strutture.IDatiComposizione;

import java.util.Date;

class RigaPianificatoSNCF {
	Date data;
	String numeroTreno;
	Integer idCategoria;
	Integer idLocalita;
	IDatiComposizione composizione;
	Integer idArco;
	Integer oraArrivo;
	Integer oraTransito;
	Integer oraPartenza;
	TipoPassaggio tipoPassaggio;
	protected enum TipoPassaggio {P, D, A};
}
