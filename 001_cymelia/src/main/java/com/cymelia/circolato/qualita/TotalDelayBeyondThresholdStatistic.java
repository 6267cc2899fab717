/*
 * Sums, over all occurrences, the part of each delay that exceeds a fixed threshold, and reports
 * the sum as a single "T" value in seconds. The column header uses minutes when the threshold
 * divides by 60.
 */
package com.cymelia.circolato.qualita;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TotalDelayBeyondThresholdStatistic extends BaseAnalisiRitardiStatistic {
    /**
     * Threshold in seconds; getDetails states the unit, and the no-argument constructor leaves it
     * at 0.
     */
    private int threshold;

    public TotalDelayBeyondThresholdStatistic() {}

    public TotalDelayBeyondThresholdStatistic(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public String getDisplayName() {
        return "Total delay beyond threshold";
    }

    @Override
    public String getDetails() {
        return String.format("Total of delays beyond %d seconds", threshold);
    }

    @Override
    public String columnGroupHeader() {
        if (threshold % 60 == 0) {
            return String.format("B%02d", threshold/60);
        }
        return String.format("B%04d", threshold);
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount, ValueSink sink) {
        int totalDelay = 0;
        for (Map.Entry<Integer, Integer> entry : delayDistribution.entrySet()) {
            int delay = entry.getKey();
            int repetitions = entry.getValue();

            // Only the excess counts: with threshold 180 and {200:2, 100:5}, the result is
            // (200-180)*2 = 40, and delays at or below 180 add nothing.
            if (delay > threshold) {
                totalDelay += (delay-threshold)*repetitions;
            }
        }
        sink.add("T", "s", totalDelay);
    }

    @Override
    public List<StatisticsDescriptor> getDescriptors() {
        // One descriptor under key "T" with an empty group label, unlike ThresholdStatistic, which
        // labels its descriptors with getDetails.
        return Collections.singletonList(new StatisticsDescriptor("", "T", "s"));
    }
}
