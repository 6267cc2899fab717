package com.cymelia.circolato.qualita;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Calculates percentile k, where k is an integer ranging from 0 to 100.
 * The result is the first delay of the distribution at which the cumulative
 * number of trains reaches k% of all trains.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PercentileStatistic extends BaseAnalisiRitardiStatistic {
	
	private int percentile;
	
	public PercentileStatistic() {
	}

	public PercentileStatistic(int percentile) {
		this.percentile = percentile;
	}

	@Override
	public String getDisplayName() {
		return "Percentile";
	}

	@Override
	public String getDetails() {
		return String.format(
			"Value of %s-th percentile",
			percentile
		);
	}

	@Override
	public String columnGroupHeader() {
		return String.format("P %02d%%", percentile);
	}
	
	public int getPercentile() {
		return percentile;
	}

	public void setPercentile(int percentile) {
		this.percentile = percentile;
	}

	@Override
	public void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount, ValueSink sink) {
		sink.add("", "s", calculatePercentile(delayDistribution, percentile));
	}

	/**
	 * Relies on the map iterating by ascending delay, for example a TreeMap; with any other order
	 * the result is not a percentile.
	 */
	static float calculatePercentile(Map<Integer, Integer> delayDistribution, int percentile) {
		int count = 0;
		for(Integer value : delayDistribution.values()) {
			count += value;
		}
		
		// Nearest rank, rounded up: 7 trains at percentile 50 give rank 4.
		int rank = (count * percentile + 99) / 100;
		
		int index = 0;
		for(Map.Entry<Integer, Integer> entry : delayDistribution.entrySet()) {
			index += entry.getValue();
			// With rank 0, from percentile 0, the first entry is returned.
			if(index >= rank) {
				return entry.getKey();
			}
		}
		
		// Reached only for an empty distribution, which exported sheets write as an empty cell.
		return Float.NaN;
	}

	@Override
	public List<StatisticsDescriptor> getDescriptors() {
		return Collections.singletonList(
			new StatisticsDescriptor(
				"",
				"",
				"s"
			)
		);
	}
}
