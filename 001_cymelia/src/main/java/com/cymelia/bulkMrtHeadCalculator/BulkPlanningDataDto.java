/*
 * Carries a list of MRT entries and a list of Headway entries as one value. The constructor stores
 * the given lists as they are, and the getters return those same list objects.
 */
package com.cymelia.bulkMrtHeadCalculator;

import com.cymelia.automaticTimetabling.Headway;
import com.cymelia.automaticTimetabling.MRT;

import java.util.List;

/**
 * DTO holding MRTs and headways for bulk planning.
 */
public class BulkPlanningDataDto {

	private final List<MRT> mrts;

	private final List<Headway> headways;

	public BulkPlanningDataDto(List<MRT> mrts, List<Headway> headways) {
		this.mrts = mrts;
		this.headways = headways;
	}

	public List<MRT> getMrts() {
		return mrts;
	}

	public List<Headway> getHeadways() {
		return headways;
	}
}
