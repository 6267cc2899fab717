/*
 * Stores the penalisations of one station, keyed by train category id, where a missing key means
 * none is set for that category.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.strutture.DatiLocalita;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Classe che definisce le penalizzazioni specifiche dei binari/stazione
 */
class StationTrackPenalisations {

	private final DatiLocalita datiLocalita;
	private final Map<Integer, Integer> mapPenalisations = new HashMap<>();	// Key: ID categoria treno, value: penalizzazione

	StationTrackPenalisations(DatiLocalita datiLocalita) {
		this.datiLocalita = datiLocalita;
	}

	DatiLocalita getDatiLocalita() {
		return datiLocalita;
	}

	Integer getPenalisationByCategory(int idCategoria) {
		return mapPenalisations.get(idCategoria);
	}

	void setCategoryPenalisation(int idCategoria, Integer penalisation) {
		// Null removes the entry, so the map never stores null values.
		if (penalisation == null) {
			mapPenalisations.remove(idCategoria);
		} else {
			mapPenalisations.put(idCategoria, penalisation);
		}
	}

	/**
	 * Live key view of the map, not a copy.
	 */
	Set<Integer> getDefinedCategoryIds() {
		return mapPenalisations.keySet();
	}
}
