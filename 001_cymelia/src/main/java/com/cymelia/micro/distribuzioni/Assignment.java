package com.cymelia.micro.distribuzioni;

/**
 * Assegnazione di una distribuzione alla cella (colonna, train bundle) di una tabella di
 * assegnazione; peak dice la fascia oraria, se nota.
 */
public class Assignment {
	public ColumnDescriptor columnDescriptor;
	public Integer trainBundleId;
	/**
	 * Null when the time band is not known.
	 */
	public Boolean peak;

	public Assignment(ColumnDescriptor columnDescriptor, Integer trainBundleId, Boolean peak) {
		this.columnDescriptor = columnDescriptor;
		this.trainBundleId = trainBundleId;
		this.peak = peak;
	}
}
