package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import com.cyrilia.microaggr.model.Tds;
import com.cyrilia.microaggr.model.Train;
import com.cyrilia.microaggr.tdsViewSnapshot.TdsMovement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A class to keep a simplified corridor view for one corridor.
 *
 * The corridor is obtained from a list of track-segments (track-circuits or TDSs). The
 * view contains no geographical information. Just a numeric id for each track
 * segment.
 */
public class CorridorView {
	
	private String corridorName = "";
	private Map<String, Integer> tds2i = new HashMap<>();
	
	/**
	 * Construct a corridor view from a train's route
	 * @param train
	 * @return corridor view constructed from a train's route
	 */
	static CorridorView fromTrain(Train train) {
		return fromTdsIdsCollection(train.getTrainId(), 
				train.getTdsInstancesAsList().stream()
				.map(tdsi -> tdsi.getTds().getTdsId())
				.distinct()
				.collect(Collectors.toList()));
	}

	public static CorridorView fromTrainMovements(String trainId, List<TdsMovement> trainMovements) {
		return fromTdsIdsCollection(trainId, 
				trainMovements.stream()
				.map(TdsMovement::getTdsId)
				.distinct()
				.collect(Collectors.toList()));
	}

	/**
	 * Construct a corridor view from a list of tds' 
	 * @param tdsCollection
	 * @return corridor view constructed from a list of tds' 
	 */
	public static CorridorView fromTdsCollection(String name, Collection<Tds> tdsCollection) {
		return fromTdsIdsCollection(name, 
				tdsCollection.stream()
				.map(Tds::getTdsId)
				.distinct()
				.collect(Collectors.toList()));
	}
	
	
	private static CorridorView fromTdsIdsCollection(String name, Collection<String> tdsIdsCollection) {
		CorridorView corridor = new CorridorView();
		corridor.corridorName = name;
		// Indexes start at 1, so a corridor of n segments uses 1 to n; the first occurrence of an
		// id fixes its position, keeping the route order.
		int i = 1;
		for (String tdsId : tdsIdsCollection) {
			// Callers already apply distinct(), but this check keeps indexes dense even if a
			// collection holds duplicates.
			if (!corridor.tds2i.containsKey(tdsId)) {
				corridor.tds2i.put(tdsId, i++);
			}
		}
		
		return corridor;
	}

	/**
	 * Creates a corridor view with no track segments.
	 * @return an empty corridor view
	 */
	public static CorridorView empty() {
		CorridorView corridor = new CorridorView();
		// The empty view uses an immutable map, so it cannot gain segments later.
		corridor.tds2i = Collections.EMPTY_MAP;
		corridor.corridorName = "EMPTY";
		return corridor;
	}

	/**
	 * 
	 * @return name of corridor or name of track (train) if group of tds' is a route 
	 */
	public String getCorridorName() {
		return corridorName;
	}


	/**
	 * Return the index in the view correspondent to the tds id. From 1 to <i>n</i>.
	 * @param tdsId 
	 * @return the index in the view correspondent to the tds id
	 */
	public int tds2i(String tdsId) {
		// Unboxing the result throws NullPointerException when the id is not in this corridor;
		// check getTdsIds() first if unsure.
		return tds2i.get(tdsId);
	}
	
	/**
	 * @return tds ids in an arbitrary order.
	 */
	public Set<String> getTdsIds() {
		// This is a live view of the map, not a copy; iteration order does not follow the index
		// order.
		return tds2i.keySet();
	}

	/**
	 * 
	 * @return if contains no track segments.
	 */
	public boolean isEmpty() {
		return tds2i.isEmpty();
	}
	
	
	/**
	 * 
	 * @return the number of track segments in the view.
	 */
	public int size() {
		return tds2i.size();
	}
	
	@Override
	public String toString() {
		return corridorName;
	}
}
