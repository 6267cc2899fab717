/*
 * Supplies a chosen time window for circulated data: first and last day, enabled days, dates,
 * start time, duration and a TimeInterval.
 */
package com.cymelia.circolato;

import com.cymelia.strutture.TimeInterval;

import java.util.Date;

public interface TimeIntervalSource
{
    int getGiornoInizioCircolato();
    int getGiornoFineCircolato();
    boolean[] getEnabledDays();
    
    Date getDataInizio();
    Date getDataFine();
    Date getData();
    
    String getOraInizio();
    String getDurata();
    
    TimeInterval getTimeInterval();
}
