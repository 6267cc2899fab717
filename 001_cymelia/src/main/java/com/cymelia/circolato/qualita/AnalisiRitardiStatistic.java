package com.cymelia.circolato.qualita;

import java.util.List;
import java.util.Map;

/**
 * A statistic of the delay analysis: from a distribution of delays (delay in seconds to number of
 * trains) it sends its values to a sink, one per descriptor and in the descriptors' order.
 */
public interface AnalisiRitardiStatistic {

    String getDisplayName();

    String getDetails();

    boolean isEnabled();

    /**
     * Header of the statistic's group of columns in the exported sheets.
     */
    String columnGroupHeader();

    /**
     * daysCount is the scenario's number of days, as given by its getDaysCount.
     */
    void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount, ValueSink sink);

    /**
     * The list order is the order in which calculateValues sends the values.
     */
    List<StatisticsDescriptor> getDescriptors();
}
