/*
 * Holds one planned stop of a train: station, index, and arrival and departure in seconds. A
 * missing arrival or departure is filled from the other, so both are always set.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.strutture.DatiLocalita;

public class TrenoPianificatoPassaggio
{
    private final DatiLocalita station;
    private final int index;
    private final int arrivalTime;
    private final int departureTime;

    public TrenoPianificatoPassaggio(DatiLocalita station, int index, Integer arrivalTime, Integer departureTime)
    {
        this.station = station;
        this.index = index;
        // At least one time must be non-null; if both are null, unboxing throws
        // NullPointerException.
        this.arrivalTime = arrivalTime == null ? departureTime : arrivalTime;
        this.departureTime = departureTime == null ? arrivalTime : departureTime;
    }

    public DatiLocalita getStation()
    {
        return station;
    }

    public int getIndex()
    {
        return index;
    }
    
    public int getArrivalTime()
    {
        return arrivalTime;
    }

    public int getDepartureTime()
    {
        return departureTime;
    }
}
