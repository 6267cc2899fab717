package com.cymelia.strutture;

import com.cymelia.base.oraParser.MyTimeFormat;

/**
 * Closed time interval; isIn includes both ends, while intersects treats touching ends as not
 * overlapping.
 */
public class IntervalloTemporale {
	public int inizio;
	public int fine;
	
	public IntervalloTemporale() {
		
	}
	
	public IntervalloTemporale(int inizio, int fine) {
		this.inizio = inizio;
		this.fine = fine;
	}
	
    public boolean isIn(int time){
        // For example, [600,700] contains both 600 and 700.
        return this.inizio <= time && this.fine >= time;
    }

    /**
     * Ritorna true se il l'intervallo temporale passato va ad intersecarsi con la durata di questo.
     */
    public boolean intersects(IntervalloTemporale it){
        // The two clauses are symmetric, so either one alone gives the same result; for example,
        // [600,700] and [700,800] do not intersect.
        return ((this.inizio < it.fine && this.fine > it.inizio) ||
                (it.inizio < this.fine && it.fine > this.inizio));
    }

    /**
     * Ritorna true se il parametri relativi all'intervallo temporale passati vanno ad intersecarsi con la durata di questo.
     */
    public boolean intersects(int oraInizio, int oraFine){
        return ((this.inizio < oraFine && this.fine > oraInizio) ||
                (oraInizio < this.fine && oraFine > this.inizio));
    }
    
    @Override
    public String toString() {
		MyTimeFormat tf = new MyTimeFormat("HH:mm");
    	// Both ends are formatted as HH:mm, for example "10:00-11:40".
    	return tf.format(inizio)+"-"+tf.format(fine);
    }
}
