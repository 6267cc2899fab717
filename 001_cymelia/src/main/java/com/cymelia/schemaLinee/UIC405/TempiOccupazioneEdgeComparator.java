/*
 * Orders edge occupations by ascending lock time, using Double.compare, so NaN sorts last.
 */
package com.cymelia.schemaLinee.UIC405;

import com.cymelia.micro.TempiOccupazioneEdge;

import java.util.Comparator;

public class TempiOccupazioneEdgeComparator implements Comparator<TempiOccupazioneEdge> {
    @Override
    public int compare(TempiOccupazioneEdge o1, TempiOccupazioneEdge o2) {
        return Double.compare(o1.getTempoLock(), o2.getTempoLock());
    }
    
    
}
