/*
 * Computes a mean delay in which delays of zero or below add nothing to the sum, while their
 * trains still count. Early trains therefore pull the mean toward zero. The result goes to the
 * sink as M+, in seconds.
 */
package com.cymelia.circolato.qualita;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NonNegativeMeanDelayStatistic extends BaseAnalisiRitardiStatistic {

	@Override
	public String getDisplayName() {
		return "Mean of non negative delays";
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
			if(delay > 0) {
				totalDelay += delay * repetitions;
			}
			// The count sits outside the if, so {-60 x1, 120 x3} give a total of 360 over 4
			// trains.
			trainsCount += repetitions;
		}

		sink.add("M+", "s", totalDelay, trainsCount);
	}
	
	@Override
	public List<StatisticsDescriptor> getDescriptors() {
		return Collections.singletonList(
			new StatisticsDescriptor(
				"",
				"M+",
				"s"
			)
		);
	}
}
