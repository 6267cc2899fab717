/*
 * Passes each added value to a shared global sink first, then to its own inherited handling.
 */
package com.cymelia.circolato.qualita;

public class PartialStatisticsSink extends StatisticsSink {

	private final StatisticsSink global;

	public PartialStatisticsSink(StatisticsSink global) {
		this.global = global;
	}

	@Override
	StatisticsValue addValue(StatisticsValue value) {
		global.addValue(value);
		return super.addValue(value);
	}
}
