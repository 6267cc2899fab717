/*
 * Orders occupancy records by ascending lock time, with Double.compare ordering for NaN and signed
 * zero.
 */
package com.cymelia.schemaLinee.UIC406;

import com.cymelia.micro.TempiOccupazioneEdge;

import java.util.Comparator;

public class TempiOccupazioneEdgeComparator implements Comparator<TempiOccupazioneEdge> {

    @Override
    public int compare(TempiOccupazioneEdge o1, TempiOccupazioneEdge o2) {
      return Double.compare(o1.getTempoLock(), o2.getTempoLock());
    }
 
}
