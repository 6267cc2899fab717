/*
 * Immutable label for a statistic, made of a group, a value name and a measure unit. The
 * two-argument constructor sets the unit to an empty string. getValueName returns the
 * statisticName field.
 */
package com.cymelia.circolato.qualita;

public final class StatisticsDescriptor {
    private final String statisticGroup;
    private final String statisticName;
    private final String measureUnit;

    public StatisticsDescriptor(String statisticGroup, String statisticName, String measureUnit) {
        this.statisticGroup = statisticGroup;
        this.statisticName = statisticName;
        this.measureUnit = measureUnit;
    }

    public StatisticsDescriptor(String statisticGroup, String statisticName) {
        this.statisticGroup = statisticGroup;
        this.statisticName = statisticName;
        this.measureUnit = "";
    }

    public String getStatisticGroup() {
        return statisticGroup;
    }

    public String getValueName() {
        return statisticName;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

}
