package com.cymelia.micro.distribuzioni;

/**
 * Kinds of timing quantity a distribution can be assigned to.
 */
public enum DistributionAssignmentType {
	INITIAL_DELAY, 				// il valore: fissato, distribuzione
	DWELL_TIME,
	DEPARTURE_INACCURACY,       // il valore: fissato, distribuzione
	CONNECTION_DELAY,
	DRIVER_PERFORMANCES;
}
