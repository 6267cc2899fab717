/*
 * Computes the mean delay of the trains whose delay lies in the half-open range [from, to), in
 * seconds. It passes the summed delay and the count of trains in range to the sink under the name
 * M.
 */
package com.cymelia.circolato.qualita;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Returns the mean delay, in seconds, of the trains delayed within a certain range [from, to).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MeanDelayBetweenThresholdsStatistic extends BaseAnalisiRitardiStatistic {
	private int from;
    private int to;

	public MeanDelayBetweenThresholdsStatistic() {
	}

	public MeanDelayBetweenThresholdsStatistic(int from, int to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public String getDisplayName() {
		return "Mean delay between threshold";
	}

	@Override
	public String getDetails() {
		return String.format(
			"Mean of delays between %d and %d seconds",
			from,
			to
		);
	}

	@Override
	public String columnGroupHeader() {
		// Whole-minute bounds are shown in minutes and others in seconds: 300 and 600 give
		// "05-10", while 90 and 600 give "0090-0600".
		if(from % 60 == 0 && to % 60 == 0) {
			return String.format("%02d-%02d", from / 60, to / 60);
		} else {
			return String.format("%04d-%04d", from, to);
		}
	}
	
	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	@Override
	public void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount, ValueSink sink) {
		int delayedTrainsCount = 0;
		int totalDelay = 0;
		for(Map.Entry<Integer, Integer> entry : delayDistribution.entrySet()) {
			int delay = entry.getKey();
			int repetitions = entry.getValue();
			// The lower bound is included and the upper bound excluded. With from 60 and to 600,
			// delays {120 x2, 300 x1, 600 x3} give 3 trains and a total of 540 seconds.
			if(from <= delay && delay < to) {
				delayedTrainsCount += repetitions;
				totalDelay += delay * repetitions;
			}
		}

		// The average is taken over the trains within the range only,
		// not over all trains.
		sink.add("M", "s", totalDelay, delayedTrainsCount);
	}

	@Override
	public List<StatisticsDescriptor> getDescriptors() {
		return Collections.singletonList(
				new StatisticsDescriptor(
						"",
						"M"
				)
		);
	}
}
