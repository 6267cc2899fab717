/*
 * One row of the train table. It holds the train id, the first and last route positions covered,
 * departure and arrival times, a raw record count and a secondary-delay total. It has no setters,
 * and instances sort by departure time, then by arrival time.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class RigaTrenoCircolato implements Comparable<RigaTrenoCircolato> {

	private IDTreno idTreno;
	private int passaggioInizio;
	private int passaggioFine;
	private Integer oraPartenza;
	private Integer oraArrivo;
	private Integer nRecord;
	private Integer totaleRitardoSecondario;
	
	public RigaTrenoCircolato(IDTreno idTreno, int passaggioInizio, int passaggioFine, Integer oraPartenza, Integer oraArrivo, Integer nRecord, Integer totaleRitardoSecondario) {
		this.idTreno = idTreno;
		this.passaggioInizio = passaggioInizio;
		this.passaggioFine = passaggioFine;
		this.oraPartenza = oraPartenza;
		this.oraArrivo = oraArrivo;
		this.nRecord = nRecord;
		this.totaleRitardoSecondario = totaleRitardoSecondario;
	}
	
	public IDTreno getIdTreno() {
		return idTreno;
	}

	public int getPassaggioInizio() {
		return passaggioInizio;
	}

	public int getPassaggioFine() {
		return passaggioFine;
	}

	public Integer getOraPartenza() {
		return oraPartenza;
	}

	public Integer getOraArrivo() {
		return oraArrivo;
	}

	public Integer getNRecord() {
		return nRecord;
	}

	public Integer getTotaleRitardoSecondario() {
		return totaleRitardoSecondario;
	}

	@Override
	public int compareTo(RigaTrenoCircolato o) {
		// A null time counts as 0, so rows without times sort first. For example, departure 600
		// against 600 ties, and arrival 700 against 650 gives 50, so the 650 row comes first.
		int thisPartenza = oraPartenza != null ? oraPartenza.intValue() : 0;
		int oPartenza = o.oraPartenza != null ? o.oraPartenza.intValue() : 0;
		int thisArrivo = oraArrivo != null ? oraArrivo.intValue() : 0;
		int oArrivo = o.oraArrivo != null ? o.oraArrivo.intValue() : 0;
		
		if (oPartenza != thisPartenza) {
			return thisPartenza - oPartenza;
		}
		else {
			return thisArrivo - oArrivo;
		}
	}
	
}
