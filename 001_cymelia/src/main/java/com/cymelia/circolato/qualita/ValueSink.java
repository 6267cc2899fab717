/*
 * Receives statistic values by name, optionally with a category and a maximum; every add variant
 * returns a StatisticsValue.
 */
package com.cymelia.circolato.qualita;

public interface ValueSink {

    StatisticsValue add(String category, String name, float value, float max);

    StatisticsValue add(String categoryName, String name, float value);

    StatisticsValue add(String category, float value, float max);

    StatisticsValue add(String name, float value);

    StatisticsValue addPercent(String name, float value, float max);
}
