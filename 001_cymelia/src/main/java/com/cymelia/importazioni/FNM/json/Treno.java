/*
 * Jackson-mapped train identity made of number, branch, network and an optional modifier, which
 * getUid joins into one underscore-separated key.
 */
package com.cymelia.importazioni.FNM.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.StringJoiner;

public class Treno implements Serializable {
	@JsonProperty(value = "NT")
	private Integer nt;
	@JsonProperty(value = "Ramo")
	private String ramo;
	@JsonProperty(value = "Rete")
	private String rete;
	@JsonProperty(value = "Modificatore")
	private String modificatore;

	public Integer getNt() {
		return nt;
	}

	public String getRamo() {
		return ramo;
	}

	public String getRete() {
		return rete;
	}

	public String getModificatore() {
		return modificatore;
	}

	/**
	 * For example nt 1234, ramo A and rete B give "1234_A_B"; a modifier of " X " adds "_X", while
	 * a blank modifier adds nothing. A null nt throws on unboxing, and a null ramo or rete appears
	 * as "null".
	 */
	public String getUid() {
		StringJoiner sj = new StringJoiner("_");
		sj.add(Integer.toString(nt)).add(ramo).add(rete);
		if (modificatore != null && !modificatore.trim().isEmpty()) {
			sj.add(modificatore.trim());
		}
		return sj.toString();
	}
}
