package com.cymelia.base.orario.bulkedit;

/**
 * Collects the minimum and maximum of existing integer values, recording separately whether any
 * value was null. A null minimum means no non-null value has been added yet.
 */
public class ExistingIntegerTrainDataRange {

	private boolean isAnyExistingValueNull;
	private Integer minExistingValue;
	private Integer maxExistingValue;

	public ExistingIntegerTrainDataRange() {
		this.isAnyExistingValueNull = false;
		this.minExistingValue = null;
		this.maxExistingValue = null;
	}

	public ExistingIntegerTrainDataRange(boolean isAnyExistingValueNull, Integer minExistingValue, Integer maxExistingValue) {
		this.isAnyExistingValueNull = isAnyExistingValueNull;
		this.minExistingValue = minExistingValue;
		this.maxExistingValue = maxExistingValue;
	}

	/**
	 * @return the isAnyExistingValueNull
	 */
	public boolean isAnyExistingValueNull() {
		return this.isAnyExistingValueNull;
	}

	/**
	 * @param isAnyExistingValueNull the isAnyExistingValueNull to set
	 */
	public void setIsAnyExistingValueNull(boolean isAnyExistingValueNull) {
		this.isAnyExistingValueNull = isAnyExistingValueNull;
	}

	/**
	 * @return the minExistingValue
	 */
	public Integer getMinExistingValue() {
		return this.minExistingValue;
	}

	/**
	 * @param minExistingValue the minExistingValue to set
	 */
	public void setMinExistingValue(Integer minExistingValue) {
		this.minExistingValue = minExistingValue;
	}

	/**
	 * @return the maxExistingValue
	 */
	public Integer getMaxExistingValue() {
		return this.maxExistingValue;
	}

	/**
	 * @param maxExistingValue the maxExistingValue to set
	 */
	public void setMaxExistingValue(Integer maxExistingValue) {
		this.maxExistingValue = maxExistingValue;
	}

	public void reset() {
		this.isAnyExistingValueNull = false;
		this.minExistingValue = null;
		this.maxExistingValue = null;
	}

	/**
	 * Widens the range to include the value; a null value is only recorded as present.
	 */
	public void addValue(Integer value) {
		// Nulls never affect min or max, so a mix of nulls and numbers still yields a numeric
		// range, with the flag set.
		if (value == null) {
			this.isAnyExistingValueNull = true;
		} else if (this.minExistingValue == null) {
			this.minExistingValue = value;
			this.maxExistingValue = value;
		} else {
			this.minExistingValue = Integer.min(this.minExistingValue, value);
			this.maxExistingValue = Integer.max(this.maxExistingValue, value);
		}
	}

}
