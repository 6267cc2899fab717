/*
 * Marks a station as standing or sitting for passenger capacity checks.
 */
package com.cymelia.compliancycheck.Toronto;

public enum PassengerCapacityLevelStationType {
	STANDING,
	SITTING,
}
