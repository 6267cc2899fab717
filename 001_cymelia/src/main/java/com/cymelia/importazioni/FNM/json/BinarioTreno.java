/*
 * Jackson-mapped assignment of a platform to a train at one stop, identified by station and stop
 * progressive number; the date field is excluded from JSON and is left null by deserialization.
 */
package com.cymelia.importazioni.FNM.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDate;

public class BinarioTreno implements Serializable {
	@JsonIgnore
	private LocalDate data;
	@JsonProperty(value = "Treno")
	private Treno treno;
	@JsonProperty(value = "Impianto")
	private String impianto;
	@JsonProperty(value = "ProgFerm")
	private Integer progFerm;
	@JsonProperty(value = "Binario")
	private String binario;
	
	public LocalDate getData() {
		return data;
	}
	
	/**
	 * Identificativo del treno sul formato UID
	 * 
	 * @return Identificativo del treno
	 */
	public Treno getTreno() {
		return treno;
	}

	public String getImpianto() {
		return impianto;
	}

	public Integer getProgFerm() {
		return progFerm;
	}

	public String getBinario() {
		return binario;
	}
}
