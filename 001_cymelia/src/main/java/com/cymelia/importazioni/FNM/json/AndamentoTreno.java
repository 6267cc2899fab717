/*
 * Jackson-mapped record of one train event at a station: the train, the event time, the station,
 * the stop's progressive number, whether it is an arrival or a departure, and the delay. The date
 * field is outside the JSON mapping, and getOrario and the two boolean checks derive values from
 * the mapped fields.
 */
package com.cymelia.importazioni.FNM.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Andamento del treno
 */
public class AndamentoTreno implements Serializable {
	/**
	 * Excluded from JSON binding, so deserialization leaves it null.
	 */
	@JsonIgnore
	private LocalDate data;
	@JsonProperty(value = "Treno")
	private Treno treno;
	@JsonProperty(value = "DataOra")
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	private LocalDateTime dataOra;
	@JsonProperty(value = "Impianto")
	private String impianto;
	@JsonProperty(value = "ProgFerm")
	private Integer progFerm;
	@JsonProperty(value = "AP")
	private Activity activity;
	@JsonProperty(value = "Ritardo")
	private Integer ritardo;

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

	public LocalDateTime getDataOra() {
		return dataOra;
	}

	/**
	 * Seconds since midnight of DataOra with the date dropped; for example 08:30:15 gives 28800 +
	 * 1800 + 15 = 30615. Throws NullPointerException when DataOra was absent.
	 */
	public int getOrario() {
		return dataOra.toLocalTime().toSecondOfDay();
	}

	public String getImpianto() {
		return impianto;
	}

	public Integer getProgFerm() {
		return progFerm;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * If AP is missing, activity is null and both isArrivo and isPartenza return false.
	 */
	public boolean isArrivo() {
		return activity == Activity.A;
	}

	public boolean isPartenza() {
		return activity == Activity.P;
	}

	/**
	 * Ritardo, null se non disponibile
	 * 
	 * @return Ritardo
	 */
	public Integer getRitardo() {
		return ritardo;
	}
}
