/*
 * Orders station penalisation rows by their locality description in the current code type, with a
 * null row placed before a non-null one.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Comparator;

/**
 * Comparatore di StationTrackPenalisations
 *
 */
class StationTrackPenalisationsComparator implements Comparator<StationTrackPenalisations> {

	private IDatiTipoCodice tipoCodice;

	public StationTrackPenalisationsComparator(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
	}

	/**
	 * Must be called when the display code type changes; otherwise the order follows the old
	 * descriptions.
	 */
	public void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
	}

	@Override
	public int compare(StationTrackPenalisations stp1, StationTrackPenalisations stp2) {
		if (stp1 == null) {
			return -1;
		}
		if (stp2 == null) {
			return 1;
		}
		return stp1.getDatiLocalita().getDescrizione(tipoCodice).compareTo(stp2.getDatiLocalita().getDescrizione(tipoCodice));
	}

}
