package com.cymelia.base;

import com.cymelia.fondamentali.Pair;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.List;
import java.util.Map;

/**
 * ascoltatore di una lista di combo di treni
 */
public interface TrainBundlesListListener {
	/**
	 * Called with the bundle ids and, per id, a pair of annotation strings.
	 */
	public void updateTrainBundlesList(List<IDTreno> idTreno,
			Map<IDTreno, Pair<String, String>> annotazioni);

}
