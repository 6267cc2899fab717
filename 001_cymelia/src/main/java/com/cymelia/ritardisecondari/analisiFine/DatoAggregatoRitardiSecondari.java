/*
 * Holds one bucket of secondary delays together with the six filter values that define it: delayed
 * train, causing train, day, location, arrival or departure, and cause type. A null filter means
 * that dimension is not restricted. The add methods keep only delays that pass every active
 * filter, while the second constructor copies its list without checking. The totals and the mean
 * are computed from the list each time they are called.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.ritardisecondari.TipoCausaRitardo;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class DatoAggregatoRitardiSecondari {
	private IDTreno idTrenoRitardatoAggregato; // null se "Tutti"
	private IDTreno idTrenoTriggerAggregato; // null se "Tutti"
	private Integer giornataAggregata; // null se "Tutti"
	private DatiLocalita localitaAggregata; // null se "Tutti"
	/**
	 * Here null means both arrival and departure delays are accepted. true accepts only arrivals
	 * and false only departures.
	 */
	private Boolean isRitardoArrivoAggregato; // null se "Tutti" (/!\ PRESTARE ATTENZIONE!!!)
	private TipoCausaRitardo tipoCausaRitardoAggregato; // null se "Tutti"
	private List<RitardoSecondario> listRitardiSecondari;
	
	public DatoAggregatoRitardiSecondari(IDTreno idTrenoRitardatoAggregato, IDTreno idTrenoTriggerAggregato,
			Integer giornataAggregata, DatiLocalita localitaAggregata, Boolean isRitardoArrivoAggregato, 
			TipoCausaRitardo tipoCausaRitardoAggregato){
		this.idTrenoRitardatoAggregato = idTrenoRitardatoAggregato;
		this.idTrenoTriggerAggregato = idTrenoTriggerAggregato;
		this.giornataAggregata = giornataAggregata;
		this.localitaAggregata = localitaAggregata;
		this.isRitardoArrivoAggregato = isRitardoArrivoAggregato;
		this.tipoCausaRitardoAggregato = tipoCausaRitardoAggregato;
		this.listRitardiSecondari = new ArrayList<>();
	}
	

	public DatoAggregatoRitardiSecondari(IDTreno idTrenoRitardatoAggregato, IDTreno idTrenoTriggerAggregato,
			Integer giornataAggregata, DatiLocalita localitaAggregata, Boolean isRitardoArrivoAggregato, 
			TipoCausaRitardo tipoCausaRitardoAggregato, List<RitardoSecondario> listRitardiSecondari){
		this(idTrenoRitardatoAggregato, idTrenoTriggerAggregato, giornataAggregata, localitaAggregata, isRitardoArrivoAggregato, tipoCausaRitardoAggregato);
		// The given list is copied into this object's own list without applying the filters.
		this.listRitardiSecondari.addAll(listRitardiSecondari);
	}
	
	public void addRitardoSecondario(InterfacciaOrario io, RitardoSecondario rs){
		if(!isRitardoSecondarioMatchingFiltri(io,rs)){
			return;
		}
		listRitardiSecondari.add(rs);
	}
	/**
	 * Returns false at the first active filter the delay fails. The location check comes near the
	 * end because it looks up the delayed train's route through the timetable.
	 */
	public boolean isRitardoSecondarioMatchingFiltri(InterfacciaOrario io, RitardoSecondario rs) {
		//Questa funzione verifica (effettuando i controlli in questo ordine, dai pi\F9 semplici ai pi\F9 onerosi) se il ritardo secondario che riceve in
		// ingresso rispetta i filtri attivi per l'aggregazione.
		if(idTrenoRitardatoAggregato!=null && !rs.getIdTreno().equals(idTrenoRitardatoAggregato)){
			return false;
		}
		if(idTrenoTriggerAggregato!=null && !rs.getIDTrenoSecondario().equals(idTrenoTriggerAggregato)){
			return false;
		}
		// The day filter is compared with the day of the train that caused the delay. The Integer
		// filter is unboxed for the comparison.
		if(giornataAggregata!=null && rs.getGiornataPartenzaTrenoCausaRitardo()!=giornataAggregata){
			return false;
		}
		// Passage numbers start at 1 and route indices at 0. For example, passage 3 reads route
		// element 2, and that element's location ID must equal the filter's ID.
		if(localitaAggregata!=null && io.getTreni().getPercorso(rs.getIdTreno()).get(rs.getPassaggio()-1).idLocalita!=localitaAggregata.getID()){ //-1 per indice da 0
			return false;
		}
		if(isRitardoArrivoAggregato!=null && rs.isRitardoArrivo()!=isRitardoArrivoAggregato){
			return false;
		}
		if(tipoCausaRitardoAggregato!=null && !rs.getCausaRitardo().equals(tipoCausaRitardoAggregato)){
			return false;
		}
		return true;
	}


	public void addRitardiSecondari(InterfacciaOrario io, Collection<RitardoSecondario> collRitardiSecondari) {
		for(RitardoSecondario rs: collRitardiSecondari){
			addRitardoSecondario(io, rs);
		}
	}
	
	public IDTreno getIdTrenoRitardatoAggregato() {
		return idTrenoRitardatoAggregato;
	}
	
	public IDTreno getIdTrenoTriggerAggregato() {
		return idTrenoTriggerAggregato;
	}


	public Integer getGiornataAggregata() {
		return giornataAggregata;
	}


	public DatiLocalita getLocalitaAggregata() {
		return localitaAggregata;
	}


	public Boolean getIsRitardoPartenzaAggregato() {
		return isRitardoArrivoAggregato;
	}


	public TipoCausaRitardo getTipoCausaRitardoAggregato() {
		return tipoCausaRitardoAggregato;
	}

	
	public List<RitardoSecondario> getListRitardiSecondari() {
		return listRitardiSecondari;
	}
	public int getNumeroRecord(){
		return listRitardiSecondari.size();
	}
	/**
	 * A null delay adds 0 but is still counted by getNumeroRecord. For example, 120, null and 60
	 * give a total of 180 and a mean of 60 over three records.
	 */
	public int getRitardoSecondarioTotale(){
		int tot = 0;
		for(RitardoSecondario rs: listRitardiSecondari){
			tot += (rs.getRitardoSecondario() != null)?rs.getRitardoSecondario():0;
		}
		return tot;
	}
	public double getRitardoSecondarioMedio(){
		// Uses floating-point division. An empty list gives 0/0.0, which is NaN.
		return getRitardoSecondarioTotale()/(double)getNumeroRecord();
	}


	/**
	 * Compares each stored filter with the given value in a null-aware way, so a null ("all")
	 * filter matches only a null argument.
	 */
	boolean equalsDatiAggregati(IDTreno idTrenoRitardato, IDTreno idTrenoTrigger,
			Integer giornata, DatiLocalita localita, TipoCausaRitardo tipoRitardo, Boolean isRitardoPartenza) {
		return Objects.equals(idTrenoRitardatoAggregato, idTrenoRitardato) 
				&& Objects.equals(idTrenoTriggerAggregato, idTrenoTrigger)
				&& Objects.equals(giornataAggregata, giornata)
				&& Objects.equals(localitaAggregata, localita)
				&& Objects.equals(tipoCausaRitardoAggregato, tipoRitardo)
				&& Objects.equals(isRitardoArrivoAggregato, isRitardoPartenza);
	}
}
