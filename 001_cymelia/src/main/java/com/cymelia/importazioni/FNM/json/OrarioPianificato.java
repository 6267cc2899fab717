/*
 * Jackson-mapped planned timetable for one date, holding the list of train paths read from the
 * Tracce key.
 */
package com.cymelia.importazioni.FNM.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

public class OrarioPianificato implements Serializable {
	@JsonProperty(value = "Data")
	@JsonDeserialize(using = LocalDateDeserializer.class)
	private LocalDate data;
	@JsonProperty(value = "Tracce")
	private List<Traccia> tracce;

	public LocalDate getData() {
		return data;
	}

	/**
	 * Never returns null: an absent Tracce key gives an empty immutable list.
	 */
	public List<Traccia> getTracce() {
		return tracce == null ? Collections.emptyList() : tracce;
	}
}
