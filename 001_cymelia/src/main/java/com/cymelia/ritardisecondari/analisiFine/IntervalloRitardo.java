package com.cymelia.ritardisecondari.analisiFine;

/**
 * A half-open delay interval, ordered by its start.
 */
public class IntervalloRitardo implements Comparable<IntervalloRitardo>{
	private int inizio;
	private int fine;
	
	public IntervalloRitardo(int inizio, int fine){
		this.inizio = inizio;
		this.fine = fine;
	}
	
	public int getInizio(){
		return inizio;
	}
	
	public int getFine(){
		return fine;
	}
	
	public IntervalloRitardo mergeWith(IntervalloRitardo other){
		/* La mutua relazione tra gli intervalli \E8 ad uno tra i seguenti scenari:
		 * 
		 * fine1 <= inizio2	=> unione impossibile
		 * fine1 > inizio2	=> unione possibile
		 */
		IntervalloRitardo i1 = (inizio <= other.inizio)? this : other;
		IntervalloRitardo i2 = (inizio <= other.inizio)? other : this;
		if(i1.fine > i2.inizio){
			return new IntervalloRitardo(i1.inizio ,Math.max(i1.fine, i2.fine));
		} else {
			// Example: [10,20] and [20,25] touch but are not merged.
			return null; // nel caso comunque in cui gli intervalli siano limitrofi, vince la sequenziale => intervalli non unibili
		}
	}

	@Override
	public int compareTo(IntervalloRitardo o) {
		// A subtraction is used here, which can overflow if the starts are far apart.
		return inizio-o.inizio;
	}
}
