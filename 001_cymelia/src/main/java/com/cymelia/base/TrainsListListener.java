package com.cymelia.base;

/**
 * ascoltatore di una lista di treni
 */
public interface TrainsListListener {
	/**
	 * Called with the id of the train to show.
	 */
	public void updateTrainsList(String idTreno);
}
