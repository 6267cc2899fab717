/*
 * Holds one report row: its key plus one DescriptiveStatistics per measure. Each measure pushes
 * into its own statistics the values it derives from the arcs of every slice merged into the row.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.circolato.DatiCircolatoTrenoArco;
import com.cymelia.strutture.DatiLocalita;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class ReportOutputRow
{
    private final ReportOutputRowKey key;
    private final Map<ReportMeasure, DescriptiveStatistics> statistics = new LinkedHashMap<>();

    public ReportOutputRow(ReportOutputRowKey key)
    {
        this.key = key;
    }

    public ReportOutputRowKey getKey()
    {
        return key;
    }

    public String getTrainSetName()
    {
        return key.getTrainSet().getItemName();
    }

    public ReportInputTrainSet getTrainSet()
    {
        return key.getTrainSet();
    }

    public DatiLocalita getOriginStation()
    {
        return key.getOriginStation();
    }

    public DatiLocalita getDestinationStation()
    {
        return key.getDestinationStation();
    }

    public int getIndex()
    {
        return key.getIndex();
    }

    public void addData(Collection<DatiCircolatoTrenoArco> data, List<ReportMeasure> measures)
    {
        // The receiver of the method reference is evaluated before addMeasures runs, so every
        // measure in the list gets an entry even when it adds no values, and later lookups return
        // empty statistics rather than null.
        for (ReportMeasure reportMeasure: measures)
            reportMeasure.addMeasures(data, statistics
                    .computeIfAbsent(reportMeasure, s -> new DescriptiveStatistics())::addValue);
    }

    /**
     * Returns null for a measure that was never passed to addData.
     */
    public DescriptiveStatistics getStatistics(ReportMeasure statistic)
    {
        return statistics.get(statistic);
    }
}
