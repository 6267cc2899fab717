/*
 * Reports three statistics from a delay distribution: total trains, number of days and trains per
 * day. Their names match, in the same order, the descriptors returned by getDescriptors.
 */
package com.cymelia.circolato.qualita;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TrainsPerDayStatistic extends BaseAnalisiRitardiStatistic {

    @Override
    public String getDisplayName() {
        return "Trains per day";
    }

    @Override
    public String getDetails() {
        return "";
    }

    @Override
    public void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount, ValueSink sink) {
        int trainsCount = 0;
        // Summing the map's values gives the train total; for example {0: 5, 3: 2} yields 7.
        for (Integer value : delayDistribution.values())
            trainsCount += value;

        sink.add("Trains", trainsCount);
        sink.add("Days", daysCount);
        sink.add("Trains/day", trainsCount, daysCount);
    }

    @Override
    public List<StatisticsDescriptor> getDescriptors() {
        return Arrays.asList(new StatisticsDescriptor("", "Trains"), new StatisticsDescriptor("", "Days"), new StatisticsDescriptor("", "Trains/day"));
    }
}
