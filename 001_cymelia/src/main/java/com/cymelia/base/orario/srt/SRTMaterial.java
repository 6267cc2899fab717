package com.cymelia.base.orario.srt;

import java.util.Objects;

/**
* A set of material characteristics for a segment of a timetable path.
*/
class SRTMaterial {

	private String tractionType;
	private String gauge;
	private Integer load;
	private Integer speed;

	/**
	 * Creates a new SRTMaterial object.
	 *
	 * @param tractionType
	 *            the 6-characters SRT traction type code.
	 * @param gauge
	 *            the 3-characters SRT gauge code.
	 * @param load
	 *            the trailing load.
	 * @param speed
	 *            the speed.
	 */
	public SRTMaterial(String tractionType, String gauge, Integer load, Integer speed) {
		this.tractionType = tractionType;
		this.gauge = gauge;
		this.load = load;
		this.speed = speed;
	}

	/**
	 * Getter.
	 *
	 * @return the 6-characters SRT traction type code.
	 */
	public String getTractionType() {
		return tractionType;
	}

	/**
	 * Getter.
	 *
	 * @return the 3-characters SRT gauge code.
	 */
	public String getGauge() {
		return gauge;
	}

	/**
	 * Getter.
	 *
	 * @return the trailing load.
	 */
	public Integer getLoad() {
		return load;
	}

	/**
	 * Getter.
	 *
	 * @return the speed.
	 */
	public Integer getSpeed() {
		return speed;
	}

	/**
	 * Tests if a timing link is compatible with this one with regards to
	 * material and gauge specs.
	 *
	 * @param timingLink
	 *            the timing link to test.
	 * @return true if the timing link is compatible with this SRTMaterial in
	 * terms of material and gauge.
	 */
	boolean isLinkCompatible(TimingLinkData timingLink) {
		// Unlike isCompatibleWith, every field must match exactly, null included.
		if (!Objects.equals(tractionType, timingLink.getTractionType())) {
			return false;
		}

		if (!Objects.equals(gauge, timingLink.getGauge())) {
			return false;
		}

		if (!Objects.equals(load, timingLink.getLoad())) {
			return false;
		}

		if (!Objects.equals(speed, timingLink.getSpeed())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 97 * hash + Objects.hashCode(this.tractionType);
		hash = 97 * hash + Objects.hashCode(this.gauge);
		hash = 97 * hash + Objects.hashCode(this.load);
		hash = 97 * hash + Objects.hashCode(this.speed);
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
		final SRTMaterial other = (SRTMaterial) obj;
		if (!Objects.equals(this.tractionType, other.tractionType)) {
			return false;
		}
		if (!Objects.equals(this.gauge, other.gauge)) {
			return false;
		}
		if (!Objects.equals(this.load, other.load)) {
			return false;
		}
		if (!Objects.equals(this.speed, other.speed)) {
			return false;
		}
		return true;
	}

	/**
	 * A null material, or any null field in it, acts as a wildcard that matches anything.
	 */
	boolean isCompatibleWith(SRTMaterial material) {
		if (material == null) {
			return true;
		}

		if (material.getTractionType() != null && !Objects.equals(tractionType, material.getTractionType())) {
			return false;
		}

		if (material.getSpeed() != null && !Objects.equals(speed, material.getSpeed())) {
			return false;
		}

		if (material.getLoad() != null && !Objects.equals(load, material.getLoad())) {
			return false;
		}

		if (material.getGauge() != null && !Objects.equals(gauge, material.getGauge())) {
			return false;
		}

		return true;
	}

}
