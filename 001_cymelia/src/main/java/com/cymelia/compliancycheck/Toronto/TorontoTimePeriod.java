/*
 * Holds a time span in seconds as a start and an end, ordered by start and then by end. Unless it
 * is flagged as a single unique period, it can split itself into one-hour windows that start every
 * half hour.
 */
package com.cymelia.compliancycheck.Toronto;

import java.util.ArrayList;
import java.util.List;

public class TorontoTimePeriod implements Comparable<TorontoTimePeriod> {
	private final int inizio;
	private final int fine;
	
	private final boolean uniqueTimePeriod;
	
	public TorontoTimePeriod(int inizio, int oraFine) {
		this.inizio = inizio;
		fine = oraFine;
		uniqueTimePeriod = false;
	}
	
	public TorontoTimePeriod(int inizio, int oraFine, boolean uniqueTimePeriod) {
		this.inizio = inizio;
		fine = oraFine;
		this.uniqueTimePeriod = uniqueTimePeriod;
	}

	public int getInizio() {
		return inizio;
	}

	public int getFine() {
		return fine;
	}
	
	public boolean isUniqueTimePeriod() {
		return uniqueTimePeriod;
	}

	@Override
	public int compareTo(TorontoTimePeriod o) {
		// A null period sorts before any real period.
		if(o == null)
			return 1;
		if(inizio != o.inizio)
			return inizio - o.inizio;
		else
			return fine - o.fine;
	}
	
	/**
	 * Returns a list of all one-hour subintervals starting every half hour,
	 * or the whole period if it is unique.
	 * 
	 * @return the list of periods
	 */
	List<TorontoTimePeriod> getHourlyPeriodsEveryHalfHourIfNotUnique() {
		List<TorontoTimePeriod> halfHourPeriodsList = new ArrayList<>();
		if(uniqueTimePeriod) {
			// The copy is built with the two-argument constructor, so it is not flagged as unique.
			halfHourPeriodsList.add(new TorontoTimePeriod(inizio, fine));
		}else {
			// The minus 60 lets the last window overrun the end by up to a minute. For example,
			// span 0 to 7200 gives windows starting at 0, 1800 and 3600. Span 0 to 7140 gives the
			// same windows, the last one ending at 7200.
			for(int t = inizio; t + 60*60 - 60 <= fine; t += 30 * 60) {
				halfHourPeriodsList.add(new TorontoTimePeriod(t, t + 60 * 60));
			}
		}
		return halfHourPeriodsList;
	}

	boolean containsTime(int time) {
		// Both bounds are inclusive.
		return time >= inizio && time <= fine;
	}
	
}
