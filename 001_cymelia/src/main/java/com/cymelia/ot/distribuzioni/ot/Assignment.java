/*
 * Holds one assignment: the station-group id, the train-group id and the peak flag.
 */
package com.cymelia.ot.distribuzioni.ot;

public class Assignment {
public Integer stationGroupId;
public Integer trainGroupId;
public boolean peak;
public Assignment(Integer stationGroupId, Integer trainGroupId,boolean peak) {
	super();
	this.stationGroupId = stationGroupId;
	this.trainGroupId = trainGroupId;
	this.peak = peak;
}

}
