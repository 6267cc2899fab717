/*
 * Computes the mean of how far delays exceed a threshold, counting only trains strictly above it.
 * It passes the summed excess and that count to the sink under the name M, in seconds.
 */
package com.cymelia.circolato.qualita;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Returns the mean excess delay, in seconds, over a certain threshold of the trains
 * delayed more than that threshold.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MeanDelayBeyondThresholdStatistic extends BaseAnalisiRitardiStatistic {
	private int threshold;

	public MeanDelayBeyondThresholdStatistic() {
	}

	public MeanDelayBeyondThresholdStatistic(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public String getDisplayName() {
		return "Mean delay beyond threshold";
	}

	@Override
	public String getDetails() {
		return String.format(
			"Mean of delays beyond %d seconds",
			threshold
		);
	}

	@Override
	public String columnGroupHeader() {
		// A whole-minute threshold is shown in minutes and any other in seconds: 600 gives "B10",
		// while 90 gives "B0090".
		if(threshold % 60 == 0) {
			return String.format("B%02d", threshold / 60);
		} else {
			return String.format("B%04d", threshold);
		}
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount, ValueSink sink) {
		int delayedTrainsCount = 0;
		int totalDelay = 0;
		for(Map.Entry<Integer, Integer> entry : delayDistribution.entrySet()) {
			int delay = entry.getKey();
			int repetitions = entry.getValue();
			// A delay equal to the threshold is excluded. With threshold 300, delays {240 x4, 360
			// x2, 900 x1} give 3 trains and an excess of 60x2 + 600 = 720 seconds.
			if(delay > threshold) {
				delayedTrainsCount += repetitions;
				totalDelay += (delay - threshold) * repetitions;
			}
		}
		
		// The average is taken over the trains above the threshold only,
		// not over all trains.
		sink.add("M", "s", totalDelay, delayedTrainsCount);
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
