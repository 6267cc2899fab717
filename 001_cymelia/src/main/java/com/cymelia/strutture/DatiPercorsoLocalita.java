/*
 * Holds one train passage's data at a locality: passage type, actual and published arrival and
 * departure times, track, stop-time components, an interpolation flag and the data of its arc.
 * copia and trasla build new instances through the copy constructor; trasla also moves every time
 * of day by the same amount. Equality and hash cover every field.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.Serializable;
import java.util.Objects;

public class DatiPercorsoLocalita implements Serializable{

	public IDTreno idTreno;
	public int passaggio;
	public int idLocalita;
	public DatiPercorsoArco datiPercorsoArco;
	public TipoPassaggio tipoPassaggio;
	public Integer oraArrivo;
	public Integer oraPartenza;
	public Integer idBinarioPiazzamento;
	public Integer arrivoPubblicato;
	public Integer partenzaPubblicata;

	public Integer tempoDiSostaMinimo;
	public Integer tempoDiSostaAddizionale;
	public Integer tempoDiSostaSupplementare;
	
	public boolean orarioInterpolato;

	public DatiPercorsoLocalita(){}

	/**
	 * Copies every field; the IDTreno and TipoPassaggio references are shared with the source.
	 */
	public DatiPercorsoLocalita(DatiPercorsoLocalita o) {

		idTreno = o.idTreno;
		passaggio = o.passaggio;
		idLocalita = o.idLocalita;
		// The arc data is copied deeply so a copy or shifted entry never shares it with the
		// source; it compares by value, so the copy is still equal to the source.
		if(o.datiPercorsoArco != null) datiPercorsoArco = new DatiPercorsoArco(o.datiPercorsoArco);
		tipoPassaggio = o.tipoPassaggio;
		oraArrivo = o.oraArrivo;
		oraPartenza = o.oraPartenza;
		idBinarioPiazzamento = o.idBinarioPiazzamento;
		arrivoPubblicato = o.arrivoPubblicato;
		partenzaPubblicata = o.partenzaPubblicata;
		tempoDiSostaMinimo = o.tempoDiSostaMinimo;
		tempoDiSostaAddizionale = o.tempoDiSostaAddizionale;
		tempoDiSostaSupplementare = o.tempoDiSostaSupplementare;
		orarioInterpolato = o.orarioInterpolato;
	}

	/**
	 * Restituisce un oggetto uguale a this.
	 * @return DatiPercorsoLocalita
	 */
	public DatiPercorsoLocalita copia(){
		return new DatiPercorsoLocalita(this);
	}

	/**
	 * Works on a copy, so this object is unchanged. Arrival, departure and the two published times
	 * each move by secondi when set and stay null otherwise, while the stop-time durations are
	 * left as they are. With oraArrivo 3600, oraPartenza null and secondi 120, the copy has 3720
	 * and null. No wrap at 86400 is applied, so 86300 shifted by 200 gives 86500.
	 */
	public DatiPercorsoLocalita trasla(int secondi){
		DatiPercorsoLocalita traslato = new DatiPercorsoLocalita(this);
		if(traslato.oraArrivo != null) traslato.oraArrivo += secondi;
		if(traslato.oraPartenza != null) traslato.oraPartenza += secondi;
		if(traslato.arrivoPubblicato != null) traslato.arrivoPubblicato += secondi;
		if(traslato.partenzaPubblicata != null) traslato.partenzaPubblicata += secondi;
		return traslato;
	}
	
	public int getIdLocalita() {
		return idLocalita;
	}

	/**
	 * Mixes each field in turn with multiplier 83, over the same fields that equals compares, so
	 * equal objects get equal hashes.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 83 * hash + Objects.hashCode(this.idTreno);
		hash = 83 * hash + this.passaggio;
		hash = 83 * hash + this.idLocalita;
		hash = 83 * hash + Objects.hashCode(this.datiPercorsoArco);
		hash = 83 * hash + Objects.hashCode(this.tipoPassaggio);
		hash = 83 * hash + Objects.hashCode(this.oraArrivo);
		hash = 83 * hash + Objects.hashCode(this.oraPartenza);
		hash = 83 * hash + Objects.hashCode(this.idBinarioPiazzamento);
		hash = 83 * hash + Objects.hashCode(this.arrivoPubblicato);
		hash = 83 * hash + Objects.hashCode(this.partenzaPubblicata);
		hash = 83 * hash + Objects.hashCode(this.tempoDiSostaMinimo);
		hash = 83 * hash + Objects.hashCode(this.tempoDiSostaAddizionale);
		hash = 83 * hash + Objects.hashCode(this.tempoDiSostaSupplementare);
		hash = 83 * hash + (this.orarioInterpolato ? 1 : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DatiPercorsoLocalita other = (DatiPercorsoLocalita) obj;
		// The primitive comparisons run first, before the object fields.
		if (this.passaggio != other.passaggio) {
			return false;
		}
		if (this.idLocalita != other.idLocalita) {
			return false;
		}
		if (this.orarioInterpolato != other.orarioInterpolato) {
			return false;
		}
		if (!Objects.equals(this.idTreno, other.idTreno)) {
			return false;
		}
		// DatiPercorsoArco compares by value, so deep copies compare equal.
		if (!Objects.equals(this.datiPercorsoArco, other.datiPercorsoArco)) {
			return false;
		}
		// The passage type is compared by reference with !=, not through equals.
		if (this.tipoPassaggio != other.tipoPassaggio) {
			return false;
		}
		if (!Objects.equals(this.oraArrivo, other.oraArrivo)) {
			return false;
		}
		if (!Objects.equals(this.oraPartenza, other.oraPartenza)) {
			return false;
		}
		if (!Objects.equals(this.idBinarioPiazzamento, other.idBinarioPiazzamento)) {
			return false;
		}
		if (!Objects.equals(this.arrivoPubblicato, other.arrivoPubblicato)) {
			return false;
		}
		if (!Objects.equals(this.partenzaPubblicata, other.partenzaPubblicata)) {
			return false;
		}
		if (!Objects.equals(this.tempoDiSostaMinimo, other.tempoDiSostaMinimo)) {
			return false;
		}
		if (!Objects.equals(this.tempoDiSostaAddizionale, other.tempoDiSostaAddizionale)) {
			return false;
		}
		return Objects.equals(this.tempoDiSostaSupplementare, other.tempoDiSostaSupplementare);
	}
}
