package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.Serializable;

/**
 * Null travel times read as 0 through the int getters, while the speed getters return null as is.
 */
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
	 * Copy is field by field; the train id is shared, not duplicated.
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
	 * Unboxing guard: returns 0 instead of throwing when the time is unset.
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
	
}
