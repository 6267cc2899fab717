package com.cymelia.base;

/**
 * ascoltatore di una lista di gruppi di treni
 */
public interface TrainGroupsListListener {
	/**
	 * Called with the id of the group to show.
	 */
	public void updateTrainGroupsList(String idGruppo);
}
