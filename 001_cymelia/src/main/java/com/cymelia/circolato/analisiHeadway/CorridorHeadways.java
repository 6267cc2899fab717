package com.cymelia.circolato.analisiHeadway;

import java.util.HashMap;
import java.util.Map;

/**
 * Headways measured on a corridor in one direction. Stations are numbered from 1 in the order of
 * the corridor, edges from 1 (edge k joins stations k and k+1). AA, AD and DA are kept by station,
 * DD by the edge the trains leave on.
 */
public class CorridorHeadways {

	/**
	 * Distribution of the headways at one place: headway in seconds to number of occurrences.
	 */
	public static class HeadwaysPunto {
		/**
		 * Headway in seconds to number of occurrences; the same headway recorded twice raises its
		 * count to 2.
		 */
		private final Map<Integer, Integer> headways = new HashMap<>();

		public Map<Integer, Integer> getHeadways() {
			// The live map is returned, not a copy.
			return headways;
		}

		void add(int headway) {
			headways.merge(headway, 1, Integer::sum);
		}
	}

	private final boolean direzioneNormale;
	private final Map<Integer, HeadwaysPunto> headwaysAA = new HashMap<>();
	private final Map<Integer, HeadwaysPunto> headwaysAD = new HashMap<>();
	private final Map<Integer, HeadwaysPunto> headwaysDA = new HashMap<>();
	private final Map<Integer, HeadwaysPunto> headwaysDD = new HashMap<>();

	CorridorHeadways(boolean direzioneNormale) {
		this.direzioneNormale = direzioneNormale;
	}

	/** Arrival of the train after the arrival of the train before it, at the station. */
	public HeadwaysPunto getHeadwaysAA(int stazione) {
		return get(headwaysAA, stazione);
	}

	/** Arrival of the train after the departure of the train before it, at the station. */
	public HeadwaysPunto getHeadwaysAD(int stazione) {
		return get(headwaysAD, stazione);
	}

	/** Departure of the train after the arrival of the train before it, at the station. */
	public HeadwaysPunto getHeadwaysDA(int stazione) {
		return get(headwaysDA, stazione);
	}

	/**
	 * Departure of the train after the departure of the train before it onto the edge: from station
	 * k in the normal direction, from station k+1 in the inverse one.
	 */
	public HeadwaysPunto getHeadwaysDD(int arco) {
		// In the inverse direction trains leave edge k from station k+1, so DD is kept by that
		// station: edge 3 is read from station 4.
		return get(headwaysDD, direzioneNormale ? arco : arco + 1);
	}

	/**
	 * Records a headway; tipo is "AA", "AD", "DA" or "DD", and DD headways are given by station.
	 */
	void add(String tipo, int stazione, int headway) {
		final Map<Integer, HeadwaysPunto> map;
		switch (tipo) {
			case "AA":
				map = headwaysAA;
				break;
			case "AD":
				map = headwaysAD;
				break;
			case "DA":
				map = headwaysDA;
				break;
			default:
				map = headwaysDD;
				break;
		}
		// Any tipo other than "AA", "AD" or "DA" is stored as DD.
		map.computeIfAbsent(stazione, k -> new HeadwaysPunto()).add(headway);
	}

	private static HeadwaysPunto get(Map<Integer, HeadwaysPunto> map, int punto) {
		final HeadwaysPunto hp = map.get(punto);
		// A place with no headways gives a new empty distribution that is not stored, so the
		// getters never return null and never add keys.
		return hp != null ? hp : new HeadwaysPunto();
	}
}
