/*
 * Jackson-mapped stop in a train's path, with its station, stop progressive number, arrival and
 * departure timestamps, platform and cancellation flag. The helper methods turn the timestamps
 * into seconds since midnight and decide from them whether the train actually stops there.
 */
package com.cymelia.importazioni.FNM.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Modello per un elemento della traccia di un treno.
 */
public class LocalitaTraccia implements Serializable {
	@JsonProperty(value = "Impianto")
	private String impianto;
	@JsonProperty(value = "ProgFerm")
	private Integer progFerm;
	@JsonProperty(value = "Arrivo")
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	private LocalDateTime arrivo;
	@JsonProperty(value = "Partenza")
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	private LocalDateTime partenza;
	@JsonProperty(value = "Binario")
	private String binario;
	@JsonProperty(value = "Soppresso")
	private Boolean soppresso;

	public String getImpianto() {
		return impianto;
	}

	public Integer getProgFerm() {
		return progFerm;
	}

	public LocalDateTime getArrivo() {
		return arrivo;
	}

	/**
	 * Null when there is no arrival; otherwise seconds since midnight, for example 07:05:00 gives
	 * 25500.
	 */
	public Integer getArrivoSecondi() {
		return arrivo == null ? null : arrivo.toLocalTime().toSecondOfDay();
	}

	public LocalDateTime getPartenza() {
		return partenza;
	}

	public Integer getPartenzaSecondi() {
		return partenza == null ? null : partenza.toLocalTime().toSecondOfDay();
	}

	/**
	 * Compared with Guava's null-safe equal: true when the times differ, including when only one
	 * of them is null; false when both are null or identical, for example a transit with arrival
	 * and departure both 10:00.
	 */
	public boolean isFermata() {
		return !Objects.equal(arrivo, partenza);
	}

	public String getBinario() {
		return binario;
	}

	public Boolean getSoppresso() {
		return soppresso;
	}
}
