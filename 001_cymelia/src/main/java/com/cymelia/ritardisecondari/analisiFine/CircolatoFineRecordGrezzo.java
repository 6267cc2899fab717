/*
 * Holds the data of one passage of a train run (arrival and departure differences, times, track
 * id, passage type, interpolation flag) together with two lists of secondary delays, one for
 * arrival and one for departure. To total the secondary delay at one end, each delay becomes an
 * interval that starts at its position and is as long as its amount. Pairs of intervals that
 * mergeWith joins are collapsed, so shared time is counted once. The summed length is then capped
 * by the positive difference at that end.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CircolatoFineRecordGrezzo {
	
	private int passaggio;
	private Integer differenzaArrivo;
	private Integer differenzaPartenza;
	private Integer oraArrivo;
	private Integer oraPartenza;
	private Integer idBinarioStazione;
	private TipoPassaggio tipoPassaggio;
	private boolean interpolato;
	
	// informazioni sui ritardi secondari
	private List<RitardoSecondario> ritardiSecondariArrivo;
	/**
	 * When the lists are filled through the add methods they only receive delays with a positive
	 * amount; the full constructor stores the caller's lists by reference without that filter.
	 */
	private List<RitardoSecondario> ritardiSecondariPartenza;
	
	/**
	 * Keeps the two given lists by reference, so later changes made by the caller show up here,
	 * and their entries are not checked for a positive amount.
	 */
	public CircolatoFineRecordGrezzo (
			int passaggio,
			Integer differenzaArrivo, 
			Integer differenzaPartenza, 
			Integer oraArrivo, 
			Integer oraPartenza, 
			Integer idBinarioStazione,
			TipoPassaggio tipoPassaggio,
			boolean interpolato,
			List<RitardoSecondario> ritardiSecondariArrivo,
			List<RitardoSecondario> ritardiSecondariPartenza) {
		
		this.passaggio = passaggio;
		this.differenzaArrivo = differenzaArrivo;
		this.differenzaPartenza = differenzaPartenza;
		this.oraArrivo = oraArrivo;
		this.oraPartenza = oraPartenza;
		this.idBinarioStazione = idBinarioStazione;
		this.tipoPassaggio = tipoPassaggio;
		this.interpolato = interpolato;
		this.ritardiSecondariArrivo = ritardiSecondariArrivo;
		this.ritardiSecondariPartenza = ritardiSecondariPartenza;
	}

	/**
	 * Starts with empty, modifiable lists, to be filled through addRitardoSecondarioArrivo and
	 * addRitardoSecondarioPartenza.
	 */
	public CircolatoFineRecordGrezzo(int passaggio, Integer differenzaArrivo,
			Integer differenzaPartenza, Integer oraArrivo, Integer oraPartenza,
			Integer idBinarioStazione, TipoPassaggio tipoPassaggio, boolean interpolato) {
		this.passaggio = passaggio;
		this.differenzaArrivo = differenzaArrivo;
		this.differenzaPartenza = differenzaPartenza;
		this.oraArrivo = oraArrivo;
		this.oraPartenza = oraPartenza;
		this.idBinarioStazione = idBinarioStazione;
		this.tipoPassaggio = tipoPassaggio;
		this.interpolato = interpolato;
		
		this.ritardiSecondariArrivo = new ArrayList<RitardoSecondario>();
		this.ritardiSecondariPartenza = new ArrayList<RitardoSecondario>();
	}

	public void addRitardoSecondarioArrivo(RitardoSecondario rs) {
		// Null and non-positive delays are dropped, which also keeps getRitardoSecondario non-null
		// for the interval arithmetic in aggiungiRitardoSecondarioAdIntervalli.
		if(rs.getRitardoSecondario() != null && rs.getRitardoSecondario().intValue()>0)
			this.ritardiSecondariArrivo.add(rs);
	}

	public void addRitardoSecondarioPartenza(RitardoSecondario rs) {
		if(rs.getRitardoSecondario() != null && rs.getRitardoSecondario().intValue()>0)
			this.ritardiSecondariPartenza.add(rs);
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

	public Integer getOraArrivo() {
		return oraArrivo;
	}

	public Integer getOraPartenza() {
		return oraPartenza;
	}

	public Integer getIdBinarioStazione() {
		return idBinarioStazione;
	}

	public TipoPassaggio getTipoPassaggio() {
		return tipoPassaggio;
	}

	public boolean isInterpolato() {
		return interpolato;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it reach this record.
	 */
	public List<RitardoSecondario> getRitardiSecondariArrivo() {
		return ritardiSecondariArrivo;
	}

	public List<RitardoSecondario> getRitardiSecondariPartenza() {
		return ritardiSecondariPartenza;
	}

	public int getTotaleRitardoSecondarioArrivo() {
		// No secondary delay is counted when the arrival difference is missing, zero or negative.
		if(differenzaArrivo==null || differenzaArrivo.intValue() <=0)
			return 0;
		
		// Example: a difference of 300 and delays of 120 at position 0 and 120 at position 60 give
		// the intervals 0–120 and 60–180. If mergeWith joins them into 0–180, the union is 180 and
		// min(300, 180) returns 180. A union of 400 would be capped to 300.
		return Math.min(differenzaArrivo.intValue(), getTotaleRitardoSecondario(ritardiSecondariArrivo));
	}
	
	public List<IDTreno> getTreniCausaRitardoSecondarioArrivo() {
		return getTreniRitardoSecondario(ritardiSecondariArrivo);
	}

	public int getTotaleRitardoSecondarioPartenza() {
		if(differenzaPartenza==null || differenzaPartenza.intValue() <=0)
			return 0;
		
		// Same rule as for arrival, capped by the positive departure difference.
		return Math.min(differenzaPartenza.intValue(), getTotaleRitardoSecondario(ritardiSecondariPartenza)); 
	}

	public List<IDTreno> getTreniCausaRitardoSecondarioPartenza() {
		return getTreniRitardoSecondario(ritardiSecondariPartenza);
	}
	
	/**
	 * Builds the intervals one delay at a time, compacting after each addition, then sums end
	 * minus start over what is left; an empty collection gives 0.
	 */
	private int getTotaleRitardoSecondario(Collection<RitardoSecondario> rsList) {
		
		// colleziona gli intervalli di ritardo
		List<IntervalloRitardo> intervalliRitardo = new ArrayList<IntervalloRitardo>();
		for (RitardoSecondario rs : rsList)
			aggiungiRitardoSecondarioAdIntervalli(rs, intervalliRitardo);
		
		// calcola il totale del ritardo secondario
		int totaleRitardo = 0;
		for (IntervalloRitardo intervallo : intervalliRitardo) 
			totaleRitardo += intervallo.getFine()-intervallo.getInizio();
		
		return totaleRitardo;
	}
	
	/**
	 * Adds one entry per stored delay, in list order, so a train causing several delays appears
	 * several times.
	 */
	private List<IDTreno> getTreniRitardoSecondario(Collection<RitardoSecondario> rsList) {
		List<IDTreno> treni = new ArrayList<IDTreno>();
		for (RitardoSecondario rs : rsList) 
			treni.add(rs.getIDTrenoSecondario());
		
		return treni;
	}
	
	private void aggiungiRitardoSecondarioAdIntervalli(RitardoSecondario rs, List<IntervalloRitardo> intervalliRitardo) {
		// The interval runs from the delay's position to position plus amount; for example,
		// position 60 and amount 120 give 60–180.
		IntervalloRitardo nuovoIntervallo = new IntervalloRitardo(rs.getPosizioneRitardo(), rs.getPosizioneRitardo()+rs.getRitardoSecondario().intValue());
		intervalliRitardo.add(nuovoIntervallo);
		
		// compatta la lista degli intervalli di ritardo in modo da eliminare eventuali sovrapposizioni
		compattaIntervalli(intervalliRitardo);
	}
	
	private void compattaIntervalli(List<IntervalloRitardo> intervalliRitardo) {
		// Sorting places neighbouring intervals next to each other, so only adjacent pairs are
		// tried; the ordering comes from IntervalloRitardo's compareTo.
		Collections.sort(intervalliRitardo);
		IntervalloRitardo merge = null;
		IntervalloRitardo i1 = null;
		IntervalloRitardo i2 = null;
		for (int i=1; i<intervalliRitardo.size(); i++) {
			i1 = intervalliRitardo.get(i-1);
			i2 = intervalliRitardo.get(i);
			
			merge = i1.mergeWith(i2);
			
			// Stops at the first pair that mergeWith joins, leaving i1 and i2 pointing at that
			// pair for the removal below.
			if(merge != null)
				break;
		}
		
		// Replaces the pair with the merged interval and starts over. Each round shrinks the list
		// by one, so the recursion ends once no adjacent pair merges or only one interval remains.
		if(merge != null) {
			intervalliRitardo.remove(i1);
			intervalliRitardo.remove(i2);
			intervalliRitardo.add(merge);
			compattaIntervalli(intervalliRitardo);
		}
	}
}
