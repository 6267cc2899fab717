/*
 * Computes the mean over all trains in the delay distribution, early (negative) delays included.
 * It passes the summed delay and the train count to the sink as M, in seconds.
 */
package com.cymelia.circolato.qualita;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MeanDelayStatistic extends BaseAnalisiRitardiStatistic {

	@Override
	public String getDisplayName() {
		return "Mean delay";
	}

	@Override
	public String getDetails() {
		return "";
	}

	@Override
	public void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount, ValueSink sink) {
		int trainsCount = 0;
		int totalDelay = 0;
		for(Map.Entry<Integer, Integer> entry : delayDistribution.entrySet()) {
			int delay = entry.getKey();
			int repetitions = entry.getValue();
			trainsCount += repetitions;
			// Each distinct delay is weighted by its count, so {-60 x1, 120 x3} give a total of
			// 300 over 4 trains.
			totalDelay += delay * repetitions;
		}

		sink.add("M", "s", totalDelay, trainsCount);
	}

	@Override
	public List<StatisticsDescriptor> getDescriptors() {
		return Collections.singletonList(
			new StatisticsDescriptor(
				"",
				"M",
				"s"
			)
		);
	}
}
