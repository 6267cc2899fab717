/*
 * Describes a span of passages from daPassaggio to aPassaggio and the day mask on which it
 * applies. The mask is either passed in directly or computed from a service periodicity shifted by
 * an offset, depending on the constructor.
 */
package com.cymelia.motoreOrario.strutture;

import com.google.common.base.Preconditions;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;

public class IntervalloPercorsoGiorno {

	public int daPassaggio;

	public int aPassaggio;

	private boolean[] giornate;

	private IDatiPeriodicitaServizio dps;

	private Integer shiftPeriodicitaServizio;

	public IntervalloPercorsoGiorno(int daPassaggio, int aPassaggio,
			boolean[] giornate) {
		Preconditions.checkNotNull(giornate);
		this.daPassaggio = daPassaggio;
		this.aPassaggio = aPassaggio;
		this.giornate = giornate;
	}

	public IntervalloPercorsoGiorno(int daPassaggio, int aPassaggio,
			IDatiPeriodicitaServizio dps, int shiftPeriodicitaServizio) {
		Preconditions.checkNotNull(dps);
		this.daPassaggio = daPassaggio;
		this.aPassaggio = aPassaggio;
		this.dps = dps;
		this.shiftPeriodicitaServizio = shiftPeriodicitaServizio;
	}

	public boolean[] getGiornate() {
		// calcolate in modo pigro dalla periodicita' di servizio traslata
		if (giornate == null) {
			// Only the periodicity constructor leaves giornate null, so the shifted mask is built
			// on the first call and cached; later calls return the same array.
			final boolean[] mask = dps.getBitmask();
			giornate = CalcolatorePeriodicita.shiftOccorrenze(mask,
					shiftPeriodicitaServizio);
		}

		return giornate;
	}

	/**
	 * Null when built from an explicit day mask, as is the shift.
	 */
	public IDatiPeriodicitaServizio getServizio() {
		return dps;
	}

	public Integer getShiftPeriodicitaServizio() {
		return shiftPeriodicitaServizio;
	}
}
