/*
 * Identifies a report row by train set and origin and destination station. The index is stored and
 * readable but is left out of both hashCode and equals, so keys that differ only by index are
 * equal. Equality uses the fields' own equals, so it depends on how ReportInputTrainSet and
 * DatiLocalita define it.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.strutture.DatiLocalita;

import java.util.Objects;

public class ReportOutputRowKey
{
    private final ReportInputTrainSet trainSet;
    private final int index;
    private final DatiLocalita originStation;
    private final DatiLocalita destinationStation;

    public ReportOutputRowKey(ReportInputTrainSet trainSet, int index,
            DatiLocalita originStation, DatiLocalita destinationStation)
    {
        this.trainSet = trainSet;
        this.originStation = originStation;
        this.index = index;
        this.destinationStation = destinationStation;
    }

    public ReportInputTrainSet getTrainSet()
    {
        return trainSet;
    }

    public DatiLocalita getOriginStation()
    {
        return originStation;
    }

    public DatiLocalita getDestinationStation()
    {
        return destinationStation;
    }

    public int getIndex()
    {
        return index;
    }

    @Override
    public int hashCode()
    {
        // Combines the same three fields that equals compares, which keeps equal keys in the same
        // HashMap bucket.
        int hash = 3;
        hash = 29 * hash + Objects.hashCode(this.trainSet);
        hash = 29 * hash + Objects.hashCode(this.originStation);
        hash = 29 * hash + Objects.hashCode(this.destinationStation);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // ReportOutputRowKey.
        if (getClass() != obj.getClass())
            return false;
        final ReportOutputRowKey other = (ReportOutputRowKey) obj;
        if (!Objects.equals(this.trainSet, other.trainSet))
            return false;
        if (!Objects.equals(this.originStation, other.originStation))
            return false;
        if (!Objects.equals(this.destinationStation, other.destinationStation))
            return false;
        return true;
    }
}
