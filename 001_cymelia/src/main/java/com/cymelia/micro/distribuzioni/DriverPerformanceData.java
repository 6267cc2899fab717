/*
 * Lists the twelve driver-performance quantities and ties each to a fixed position from 0 to 11,
 * which the table model offsets by two to get its column. getIndex and getFromIndex translate
 * between constant and position, and getDescription gives an English label for each constant.
 */
package com.cymelia.micro.distribuzioni;

import java.util.HashMap;
import java.util.Map;

enum DriverPerformanceData {

	ONTIME_MIN_ACC,
	ONTIME_MAX_ACC,		
	ONTIME_MIN_BRA,
	ONTIME_MAX_BRA,		
	ONTIME_MIN_CRU,
	ONTIME_MAX_CRU,
	DELAY_THR,
	DELAY_MIN_INC,
	DELAY_MAX_INC,
	EARLY_THR,
	EARLY_MIN_INC,
	EARLY_MAX_INC;
	
	/**
	 * Builds a new map on every call, so each lookup allocates and fills twelve entries.
	 */
	private static Map<DriverPerformanceData, Integer> getIndexMapping() {
		Map<DriverPerformanceData, Integer> map = new HashMap<DriverPerformanceData, Integer>();
		map.put(ONTIME_MIN_ACC, 0); 
		map.put(ONTIME_MAX_ACC, 1);	
		map.put(ONTIME_MIN_BRA, 2);
		map.put(ONTIME_MAX_BRA, 3);	
		map.put(ONTIME_MIN_CRU, 4);
		map.put(ONTIME_MAX_CRU, 5);
		map.put(DELAY_THR, 6);
		map.put(DELAY_MIN_INC, 7);
		map.put(DELAY_MAX_INC, 8);
		map.put(EARLY_THR, 9);
		map.put(EARLY_MIN_INC, 10);
		map.put(EARLY_MAX_INC, 11);

		return map;
	}
	
	/**
	 * Returns, given a DriverPerformanceData, its index.
	 */
	static Integer getIndex(DriverPerformanceData obj) {
		// An argument with no entry, such as null, gives a null result because HashMap.get returns
		// null for a missing key.
		return getIndexMapping().get(obj);
	}
	
	/**
	 * Returns, given an index, the matching DriverPerformanceData, or null if there is none. 
	 */
	static DriverPerformanceData getFromIndex(int index) {
		// Scans every entry for the position, so any index outside 0..11 falls through to null.
		Map<DriverPerformanceData, Integer> map = getIndexMapping();
		for (DriverPerformanceData dpd : map.keySet())
			if (map.get(dpd).equals(index))
				return dpd;
		return null;
	}
	
	String getDescription() {
		
		switch (this) {
		case ONTIME_MIN_ACC:
			return "Min acceleration";
		case ONTIME_MAX_ACC:
			return "Max acceleration";
		case ONTIME_MIN_BRA:
			return "Min braking";
		case ONTIME_MAX_BRA:
			return "Max braking";
		case ONTIME_MIN_CRU:
			return "Min cruising";
		case ONTIME_MAX_CRU:
			return "Max cruising";
		case DELAY_THR:
			return "Delay threshold";
		case DELAY_MIN_INC:
			return "Min delay delta";
		case DELAY_MAX_INC:
			return "Max delay delta";
		case EARLY_THR:
			return "Early threshold";
		case EARLY_MIN_INC:
			return "Min early delta";
		case EARLY_MAX_INC:
			return "Max early delta";
		};
		// The switch covers all twelve constants, and this return is needed only because the
		// switch has no default branch.
		return null;
	}
	
}
