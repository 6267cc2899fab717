/*
 * Collects the stop types found in existing train data and keeps each kind once, in a fixed order,
 * so callers see the same sequence however the values were added. addStopType and setData both
 * reorder the list after changing it.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.List;

public class ExistingStopTypeTrainDataRange {

	private final List<TipoPassaggio> tpList;

	public ExistingStopTypeTrainDataRange() {
		this.tpList = new ArrayList<TipoPassaggio>();
	}

	public void addStopType(TipoPassaggio tp) {
		this.tpList.add(tp);
		// Sorting after each add also removes repeats: adding FERMATA, TRANSITO, FERMATA gives
		// [TRANSITO, FERMATA].
		this.sortList();
	}

	public void reset() {
		this.tpList.clear();
	}

	public List<TipoPassaggio> getDefinedStopTypes() {
		// Returns the live list, so changes a caller makes to it bypass the ordering.
		return this.tpList;
	}

	public boolean isAnyValueDefined() {
		return this.tpList != null && !this.tpList.isEmpty();
	}

	void setData(ExistingStopTypeTrainDataRange other) {
		// Replaces the current contents instead of merging them with the other range.
		this.reset();
		this.tpList.addAll(other.tpList);
		this.sortList();
	}

	// Rebuilds the list in a fixed stop type order, dropping duplicates
	private void sortList() {
		List<TipoPassaggio> sortedList = new ArrayList<TipoPassaggio>();

		if (this.tpList.contains(TipoPassaggio.TRANSITO))
			sortedList.add(TipoPassaggio.TRANSITO);
		if (this.tpList.contains(TipoPassaggio.FERMATA))
			sortedList.add(TipoPassaggio.FERMATA);
		if (this.tpList.contains(TipoPassaggio.FERMATA_SERVIZIO))
			sortedList.add(TipoPassaggio.FERMATA_SERVIZIO);
		if (this.tpList.contains(TipoPassaggio.FERMATA_SALITA))
			sortedList.add(TipoPassaggio.FERMATA_SALITA);
		if (this.tpList.contains(TipoPassaggio.FERMATA_DISCESA))
			sortedList.add(TipoPassaggio.FERMATA_DISCESA);
		if (this.tpList.contains(TipoPassaggio.FERMATA_SENZA_ORARIO))
			sortedList.add(TipoPassaggio.FERMATA_SENZA_ORARIO);

		this.tpList.clear();
		this.tpList.addAll(sortedList);
	}

}
