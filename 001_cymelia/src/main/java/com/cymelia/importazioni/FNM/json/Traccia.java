/*
 * Jackson-mapped path of one train: its identity, line, service type, category, class, operator,
 * contract and mode, plus the ordered stops as LocalitaTraccia entries. The date field is excluded
 * from JSON, so only code outside deserialization can fill it.
 */
package com.cymelia.importazioni.FNM.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Modello per la traccia di un treno.
 */
public class Traccia implements Serializable {
	@JsonIgnore
	private LocalDate data;
	@JsonProperty(value = "Treno")
	private Treno treno;
	@JsonProperty(value = "Linea")
	private String linea;
	@JsonProperty("TipoServizio")
	private String tipoServizio;
	@JsonProperty("Categoria")
	private String categoria;
	@JsonProperty("Classe")
	private Integer classe;
	@JsonProperty("Impresa")
	private String impresa;
	@JsonProperty("Contratto")
	private String contratto;
	@JsonProperty("Modalita")
	private String modalita;
	/**
	 * Starts as an empty list, so a JSON object without a Localita key still yields a non-null
	 * list. An explicit null in the JSON replaces it with null under Jackson's default handling.
	 */
	@JsonProperty(value = "Localita")
	private List<LocalitaTraccia> localitaTraccia = new ArrayList<>();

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

	public String getLinea() {
		return linea;
	}

	public String getTipoServizio() {
		return tipoServizio;
	}

	public String getCategoria() {
		return categoria;
	}

	public Integer getClasse() {
		return classe;
	}

	public String getImpresa() {
		return impresa;
	}

	public String getContratto() {
		return contratto;
	}

	public String getModalita() {
		return modalita;
	}

	public List<LocalitaTraccia> getLocalitaTraccia() {
		return localitaTraccia;
	}
}
