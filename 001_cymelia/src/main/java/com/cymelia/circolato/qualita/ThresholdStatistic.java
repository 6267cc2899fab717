/*
 * Computes punctuality figures for one delay threshold from a delay distribution that maps each
 * delay to the number of times it occurred. Trains whose delay is below the threshold count as on
 * time. Four switches choose which figures go to the ValueSink: the on-time count, the on-time
 * share of all trains, and two on-time delay totals. getDescriptors lists the same figures under
 * the same keys and in the same order, so the two methods must be changed together.
 */
package com.cymelia.circolato.qualita;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ThresholdStatistic extends BaseAnalisiRitardiStatistic {
    /**
     * Threshold in seconds; labels show it in whole minutes when it divides by 60 and in seconds
     * otherwise.
     */
    private int threshold;
    /**
     * By default only the count and the percentage are produced; both means stay off until
     * enabled.
     */
    private boolean trainsCountEnabled = true;
    private boolean trainsPercentageEnabled = true;
    private boolean meanEnabled;
    private boolean nonNegativeMeanEnabled;

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }


    public boolean isTrainsCountEnabled() {
        return trainsCountEnabled;
    }

    public void setTrainsCountEnabled(boolean trainsCount) {
        this.trainsCountEnabled = trainsCount;
    }

    public boolean isTrainsPercentageEnabled() {
        return trainsPercentageEnabled;
    }

    public void setTrainsPercentageEnabled(boolean trainsPercentage) {
        this.trainsPercentageEnabled = trainsPercentage;
    }

    public boolean isMeanEnabled() {
        return meanEnabled;
    }

    public void setMeanEnabled(boolean meanEnabled) {
        this.meanEnabled = meanEnabled;
    }

    public boolean isNonNegativeMeanEnabled() {
        return nonNegativeMeanEnabled;
    }

    public void setNonNegativeMeanEnabled(boolean nonNegativeMeanEnabled) {
        this.nonNegativeMeanEnabled = nonNegativeMeanEnabled;
    }

    @Override
    public String getDisplayName() {
        return "Punctuality";
    }

    @Override
    public String getDetails() {
        // With 300 this gives "Punctuality at 5"; with 90 it gives "Punctuality at 90 s".
        if (threshold % 60 == 0) {
            return String.format("Punctuality at %d", threshold/60);
        }
        return String.format("Punctuality at %d s", threshold);
    }

    @Override
    public String columnGroupHeader() {
        if (threshold % 60 == 0) {
            // With 300 this gives "P05"; with 90 it gives "P0090", so headers in minutes and in
            // seconds stay distinct.
            return String.format("P%02d", threshold/60);
        }
        return String.format("P%04d", threshold);
    }

    @Override
    public void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount, ValueSink sink) {

        int trainsCount = 0;
        int onTimeTrainsCount = 0;
        int onTimeTrainsDelay = 0;
        int onTimeTrainsNonNegativeDelay = 0;

        // Example with threshold 300 and distribution {-60:2, 120:3, 400:1}: trainsCount 6,
        // onTimeTrainsCount 5, onTimeTrainsDelay -120+360=240, onTimeTrainsNonNegativeDelay 360.
        for (Map.Entry<Integer, Integer> entry : delayDistribution.entrySet()) {
            int delay = entry.getKey();
            int repetitions = entry.getValue();

            trainsCount += repetitions;
            // The comparison is strict, so a train delayed by exactly the threshold counts as
            // late.
            if (delay < threshold) {
                onTimeTrainsCount += repetitions;
                onTimeTrainsDelay += delay*repetitions;
                // Early or exact trains add nothing to this sum, but they still count in
                // onTimeTrainsCount, which both means take as their second argument.
                if (delay > 0) {
                    onTimeTrainsNonNegativeDelay += delay*repetitions;
                }
            }
        }
        if (trainsCountEnabled) {
            sink.add("N", onTimeTrainsCount);
        }
        if (trainsPercentageEnabled) {
            sink.addPercent("%", onTimeTrainsCount, trainsCount);
        }
        if (meanEnabled) {
            sink.add("M", "s", onTimeTrainsDelay, onTimeTrainsCount);
        }
        if (nonNegativeMeanEnabled) {
            sink.add("M+", "s", onTimeTrainsNonNegativeDelay, onTimeTrainsCount);
        }
    }

    @Override
    public List<StatisticsDescriptor> getDescriptors() {
        // Each key ("N", "%", "M", "M+") and its position must match what calculateValues writes
        // for the same flags; every descriptor uses getDetails as its group label.
        List<StatisticsDescriptor> descriptors = new ArrayList<>();
        if (trainsCountEnabled) {
            descriptors.add(new StatisticsDescriptor(getDetails(), "N"));
        }
        if (trainsPercentageEnabled) {
            descriptors.add(new StatisticsDescriptor(getDetails(), "%", "%"));
        }
        if (meanEnabled) {
            descriptors.add(new StatisticsDescriptor(getDetails(), "M", "s"));
        }
        if (nonNegativeMeanEnabled) {
            descriptors.add(new StatisticsDescriptor(getDetails(), "M+", "s"));
        }
        return descriptors;
    }
}
