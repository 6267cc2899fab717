/*
 * Collects every statistic value produced during a run into one list, in insertion order. Callers
 * obtain a ValueSink bound to a scenario, a train list, a station and, optionally, a train number.
 * Each add call on that sink builds a StatisticsValue carrying this context and appends it to the
 * list of the StatisticsSink that created the sink. Values for a whole list carry a null train
 * number.
 */
package com.cymelia.circolato.qualita;

import java.util.LinkedList;
import java.util.List;

public class StatisticsSink {

    /**
     * Kept in the order the add calls arrive.
     */
    private final List<StatisticsValue> values = new LinkedList<>();

    public ValueSink valueSinkFor(
            AnalisiRitardiScenario scenario,
            ITrainList trainList,
            String stationName,
            AnalisiRitardiStatistic statisticGroup) {
        // A null train number marks totals over the whole list.
        return new ValueSinkImpl(scenario, trainList, null, stationName, statisticGroup);
    }

    public ValueSink valueSinkFor(
            AnalisiRitardiScenario scenario,
            ITrainList trainList,
            String trainNumber,
            String stationName,
            AnalisiRitardiStatistic statisticGroup) {
        return new ValueSinkImpl(scenario, trainList, trainNumber, stationName, statisticGroup);
    }

    /**
     * A non-static inner class, so each instance calls addValue on the StatisticsSink that created
     * it.
     */
    public class ValueSinkImpl implements ValueSink {

        private final AnalisiRitardiScenario scenario;
        private final ITrainList trainList;
        private final String trainNumber;
        private final String stationName;
        private final AnalisiRitardiStatistic statisticGroup;

        private ValueSinkImpl(
                AnalisiRitardiScenario scenario,
                ITrainList trainList,
                String trainNumber,
                String stationName,
                AnalisiRitardiStatistic statistic) {
            this.scenario = scenario;
            this.trainList = trainList;
            this.statisticGroup = statistic;
            this.stationName = stationName;
            this.trainNumber = trainNumber;
        }

        /**
         * Stamps the value with the context fixed when the sink was created.
         */
        private StatisticsValue value(String valueName, String measureUnit, float value) {
            return new StatisticsValue(
                    scenario,
                    trainList,
                    trainNumber,
                    stationName,
                    statisticGroup,
                    valueName,
                    measureUnit,
                    value);
        }

        @Override
        public StatisticsValue add(String valueName, String measureUnit, float value) {
            return addValue(value(valueName, measureUnit, value));
        }

        @Override
        public StatisticsValue add(String valueName, String measureUnit, float dividend, float divisor) {
            // A zero divisor records NaN instead of a division result, so 3/0 stores NaN rather
            // than Infinity.
            if (divisor == 0f) {
                return addValue(value(valueName, measureUnit, Float.NaN));
            }
            return addValue(value(valueName, measureUnit, dividend / divisor));
        }

        @Override
        public StatisticsValue add(String valueName, float value) {
            return addValue(value(valueName, "", value));
        }

        @Override
        public StatisticsValue add(String valueName, float dividend, float divisor) {
            if (divisor == 0f) {
                return addValue(value(valueName, "", Float.NaN));
            }
            return addValue(value(valueName, "", dividend / divisor));
        }

        @Override
        public StatisticsValue addPercent(String valueName, float dividend, float divisor) {
            if (divisor == 0f) {
                return addValue(value(valueName, "%", Float.NaN));
            }
            // One out of four stores 25.0 with unit "%"; a zero divisor stores NaN.
            return addValue(value(valueName, "%", (dividend / divisor) * 100f));
        }

    }

    /**
     * Returns the same value so the add methods can hand it back to their callers.
     */
    StatisticsValue addValue(StatisticsValue value) {
        values.add(value);
        return value;
    }

    public List<StatisticsValue> getValues() {
        // Returns the live list, not a copy; later adds show up in it.
        return values;
    }
}
