/*
 * Holds a train passage's data over one arc: four optional travel-time components, set and maximum
 * speeds, and a service code. The travel-time getters turn a missing value into 0, while the speed
 * and code getters return the stored value, null included.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.Serializable;
import java.util.Objects;

public class DatiPercorsoArco implements Serializable{

	public IDTreno idTreno;
	public int passaggio;
	public int idArco;
	public Integer tempoPercorrenzaMinimo;
	public Integer tempoPercorrenzaAddizionale;
	public Integer tempoPercorrenzaSupplementare;
	public Integer tempoPercorrenzaUlteriore;
	
	private Integer velocitaImpostazione;

	private Integer velocitaMassima;

	private String serviceCode;

	public DatiPercorsoArco(){}

	/**
	 * Copies every field; the IDTreno reference is shared with the source rather than duplicated.
	 */
	public DatiPercorsoArco(DatiPercorsoArco dpa) {
		idTreno = dpa.idTreno;
		passaggio = dpa.passaggio;
		idArco = dpa.idArco;
		tempoPercorrenzaMinimo = dpa.tempoPercorrenzaMinimo;
		tempoPercorrenzaAddizionale = dpa.tempoPercorrenzaAddizionale;
		tempoPercorrenzaSupplementare = dpa.tempoPercorrenzaSupplementare;
		tempoPercorrenzaUlteriore = dpa.tempoPercorrenzaUlteriore;

		velocitaImpostazione = dpa.velocitaImpostazione;
		velocitaMassima = dpa.velocitaMassima;
		serviceCode = dpa.serviceCode;
	}

	/**
	 * Reads null as 0, so the getter gives 0 both when the field is null and when it holds 0.
	 */
	public int getTempoPercorrenzaMinimo() {
		return tempoPercorrenzaMinimo == null ? 0 : tempoPercorrenzaMinimo;
	}

	public int getTempoPercorrenzaAddizionale() {
		return tempoPercorrenzaAddizionale == null ? 0 : tempoPercorrenzaAddizionale;
	}

	public int getTempoPercorrenzaSupplementare() {
		return tempoPercorrenzaSupplementare == null ? 0 : tempoPercorrenzaSupplementare;
	}

	public int getTempoPercorrenzaUlteriore() {
		return tempoPercorrenzaUlteriore == null ? 0 : tempoPercorrenzaUlteriore;
	}

	public Integer getVelocitaImpostazione() {
		return velocitaImpostazione;
	}

	public void setVelocitaImpostazione(Integer velocita) {
		velocitaImpostazione = velocita;
	}

	public Integer getVelocitaMassima() {
		return velocitaMassima;
	}

	public void setVelocitaMassima(Integer velocita) {
		velocitaMassima = velocita;
	}
	
	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	
	/**
	 * Hash and equality cover every field, so a copy made with the copy constructor is equal to
	 * its source.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(idTreno, passaggio, idArco, tempoPercorrenzaMinimo, tempoPercorrenzaAddizionale,
				tempoPercorrenzaSupplementare, tempoPercorrenzaUlteriore, velocitaImpostazione, velocitaMassima, serviceCode);
	}

	/**
	 * Compares the raw fields, not the getter values. A null travel time and a 0 travel time
	 * therefore make two objects unequal, although every getter returns the same numbers. The
	 * class check makes instances of a subclass unequal to this one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final DatiPercorsoArco other = (DatiPercorsoArco) obj;
		return passaggio == other.passaggio
				&& idArco == other.idArco
				&& Objects.equals(idTreno, other.idTreno)
				&& Objects.equals(tempoPercorrenzaMinimo, other.tempoPercorrenzaMinimo)
				&& Objects.equals(tempoPercorrenzaAddizionale, other.tempoPercorrenzaAddizionale)
				&& Objects.equals(tempoPercorrenzaSupplementare, other.tempoPercorrenzaSupplementare)
				&& Objects.equals(tempoPercorrenzaUlteriore, other.tempoPercorrenzaUlteriore)
				&& Objects.equals(velocitaImpostazione, other.velocitaImpostazione)
				&& Objects.equals(velocitaMassima, other.velocitaMassima)
				&& Objects.equals(serviceCode, other.serviceCode);
	}

}
