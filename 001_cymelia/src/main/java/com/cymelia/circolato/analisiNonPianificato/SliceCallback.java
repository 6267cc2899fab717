/*
 * Receives one slice: a train set, the time bands of two consecutive stations, and the date.
 */
package com.cymelia.circolato.analisiNonPianificato;

import java.time.LocalDate;

public interface SliceCallback
{
    public void onSlice(ReportInputTrainSet trainSet, MovingTimeBand originTimeBand, MovingTimeBand destinationTimeBand, LocalDate date);
}
