/*
 * Collects report rows keyed by train set and origin and destination station, merging the data of
 * every slice with an equal key into one row. The LinkedHashMap keeps rows in the order their keys
 * first appear, which is the order the writer prints them.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.circolato.DatiCircolatoTrenoArco;
import com.cymelia.strutture.DatiLocalita;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportOutputModel
{
    private final List<ReportMeasure> measures;
    private final List<ReportStatistic> statistics;
    private final Map<ReportOutputRowKey, ReportOutputRow> items = new LinkedHashMap<>();

    public ReportOutputModel(List<ReportMeasure> measures, List<ReportStatistic> statistics)
    {
        this.measures = measures;
        this.statistics = statistics;
    }

    public void addData(ReportInputTrainSet trainSet,
            DatiLocalita originStation, DatiLocalita destinationStation, int index,  
            Collection<DatiCircolatoTrenoArco> data, List<ReportMeasure> measures)
    {
        ReportOutputRowKey key = new ReportOutputRowKey(trainSet, index, originStation, destinationStation);
        
        // The row is created the first time a key appears, and later slices with an equal key add
        // to it; because key equality ignores the index, slices that differ only by index merge
        // too.
        items.computeIfAbsent(key, ReportOutputRow::new).addData(data, measures);
    }

    public Collection<ReportOutputRow> getItems()
    {
        return items.values();
    }

    public List<ReportMeasure> getMeasures()
    {
        return measures;
    }

    public List<ReportStatistic> getStatistics()
    {
        return statistics;
    }
}
