/*
 * One computed number together with its full context: scenario, train list, optional train number,
 * station name, statistic, value name and measure unit. getKey builds a Key from the six
 * identifying fields and leaves out the number and its unit, so values for the same measurement
 * produce equal keys usable in hash maps. Key equality applies Objects.equals to each field, so
 * scenario, train list and statistic compare through their own equals methods.
 */
package com.cymelia.circolato.qualita;

import java.util.Objects;

public class StatisticsValue {
    private final AnalisiRitardiScenario scenario;

    private final ITrainList trainList;
    private final String trainNumber;
    private final String stationName;

    private final AnalisiRitardiStatistic statisticGroup;

    private final String valuename;
    private final String measureUnit;

    private final float value;

    /**
     * Package-private; within this code values are created by StatisticsSink.
     */
    StatisticsValue(
            AnalisiRitardiScenario scenario,
            ITrainList trainList,
            String trainNumber,
            String stationName,
            AnalisiRitardiStatistic statisticGroup,
            String valueName,
            String measureUnit,
            float value) {
        this.scenario = scenario;
        this.trainList = trainList;
        this.trainNumber = trainNumber;
        this.stationName = stationName;
        this.statisticGroup = statisticGroup;
        this.valuename = valueName;
        this.value = value;
        this.measureUnit = measureUnit;
    }

    public String getNomeScenario() {
        return scenario.getName();
    }

    public AnalisiRitardiScenario getScenario() {
        return scenario;
    }

    public String getNomeTrainList() {
        return trainList.getName();
    }

    public ITrainList getTrainList() {
        return trainList;
    }

    /**
     * Null for values that cover the whole train list.
     */
    public String getTrainNumber() {
        return trainNumber;
    }

    public AnalisiRitardiStatistic getStatistic() {
        return statisticGroup;
    }

    public String getValuename() {
        return valuename;
    }

    public float getValue() {
        return value;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public String getStationName() {
        return stationName;
    }

    /**
     * Builds a new Key on each call, without the value and the measure unit.
     */
    public Key getKey() {
        return new Key(
                scenario,
                trainList,
                trainNumber,
                stationName,
                statisticGroup,
                valuename);
    }

    /**
     * Immutable composite key; any field may be null, because Objects.hashCode and Objects.equals
     * accept null.
     */
    public static class Key {
        private final AnalisiRitardiScenario scenario;

        private final ITrainList trainList;
        private final String trainNumber;
        private final String stationName;

        private final AnalisiRitardiStatistic statisticGroup;

        private final String valuename;

        public Key(
                AnalisiRitardiScenario scenario,
                ITrainList trainList,
                String trainNumber,
                String stationName,
                AnalisiRitardiStatistic statisticGroup,
                String valuename) {
            this.scenario = scenario;
            this.trainList = trainList;
            this.trainNumber = trainNumber;
            this.stationName = stationName;
            this.statisticGroup = statisticGroup;
            this.valuename = valuename;
        }

        @Override
        public int hashCode() {
            // Starts at 7 and folds in each field as 41*hash + fieldHash. It uses the same six
            // fields as equals, so equal keys always hash alike.
            int hash = 7;
            hash = 41 * hash + Objects.hashCode(this.scenario);
            hash = 41 * hash + Objects.hashCode(this.trainList);
            hash = 41 * hash + Objects.hashCode(this.trainNumber);
            hash = 41 * hash + Objects.hashCode(this.stationName);
            hash = 41 * hash + Objects.hashCode(this.statisticGroup);
            hash = 41 * hash + Objects.hashCode(this.valuename);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so an instance of a subclass never equals a Key.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Key other = (Key) obj;
            // The fields are checked in a different order than in hashCode, but the set is the
            // same; the order only decides which mismatch returns first.
            if (!Objects.equals(this.stationName, other.stationName)) {
                return false;
            }
            if (!Objects.equals(this.valuename, other.valuename)) {
                return false;
            }
            if (!Objects.equals(this.scenario, other.scenario)) {
                return false;
            }
            if (!Objects.equals(this.trainList, other.trainList)) {
                return false;
            }
            if (!Objects.equals(this.trainNumber, other.trainNumber)) {
                return false;
            }
            if (!Objects.equals(this.statisticGroup, other.statisticGroup)) {
                return false;
            }
            return true;
        }
    }

}
