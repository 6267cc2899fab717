/*
 * Holds one passenger capacity requirement: the level required at one station for one year and one
 * service-hour time set, as read from a requirements sheet.
 */
package com.cymelia.compliancycheck.Toronto;

import com.cymelia.strutture.IDatiLocalita;

public class StationPassengerCapacityLevel {
	private int year;
	private IDatiLocalita station;
	private TorontoTimeSet serviceHour;
	/**
	 * The rounded level from the sheet cell.
	 */
	private int passengers;

	public StationPassengerCapacityLevel(int year, IDatiLocalita station, TorontoTimeSet serviceHour, int passengers) {
		this.year = year;
		this.station = station;
		this.serviceHour = serviceHour;
		this.passengers = passengers;
	}

	public int getYear() {
		return year;
	}

	public IDatiLocalita getStation() {
		return station;
	}

	public TorontoTimeSet getServiceHour() {
		return serviceHour;
	}

	public int getPassengers() {
		return passengers;
	}
}
