/*
 * Builds a per-tds timetable of train movements from a model and answers queries on it. fromModel
 * creates one movement per tds instance of each train, computes its occupation and utilization
 * times with updateTrainMovements, and then files it in a TreeSet keyed by its tds. The per-train
 * and per-tds views, the snapshot and the conflict search are all rebuilt on each call from that
 * single map, which is the only stored index. updateTrain recomputes the times of an existing
 * train's movements in place.
 */
package com.cyrilia.microaggr.model;

import com.google.common.collect.Sets;
import com.cyrilia.microaggr.importUtils.fromTrenissimo.ImporterFromTrenissimo;
import com.cyrilia.microaggr.tdsViewSnapshot.Conflict;
import com.cyrilia.microaggr.tdsViewSnapshot.SnapshotTdsMovement;
import com.cyrilia.microaggr.tdsViewSnapshot.SnapshotTdsView;
import com.cyrilia.microaggr.tdsViewSnapshot.TdsMovement;
import com.cyrilia.microaggr.tdsViewSnapshot.TdsView;
import com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer.TdsGanttEditorFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelTdsView implements TdsView {
	private final static Logger logger = LoggerFactory.getLogger(ModelTdsView.class.getName());

	// snapshot view of the tds occupation by trains
	private final Map<Tds, TreeSet<ModelTdsMovement>> tdsView;
	
	/**
	 * Lookup from tds id to Tds, built lazily from the keys of tdsView on the first getTdsFromId
	 * call. It is never rebuilt, so it reflects the keys present at that first call.
	 */
	private HashMap<String, Tds> tdsMap = null;
	
	private ModelTdsView() {
		this(new HashMap<>());
	}
	
	private ModelTdsView(Map<Tds, TreeSet<ModelTdsMovement>> tdsView) {
		this.tdsView = tdsView;
	}
	
	/**
	 * Times are computed before a movement goes into its tds set, so each insertion already sees
	 * the final times. A MicroAggrModelException is only logged, so the view returned holds the
	 * trains processed before the failure and none after it.
	 */
	public static ModelTdsView fromModel(MAModel model) {
		ModelTdsView view = new ModelTdsView();
		
		try {
			for (Train train : model.getTrains().values()) {
			    List<ModelTdsMovement> trainMovements = initViewForTrain(train);
			    view.updateTrainMovements(train, trainMovements);
			    for (ModelTdsMovement mov : trainMovements) {
			    	// The first movement seen on a tds creates that tds's set.
			    	view.tdsView.putIfAbsent(mov.getTds(), new TreeSet<>());
			    	view.tdsView.get(mov.getTds()).add(mov);
			    }
			
			}
		} catch (MicroAggrModelException e) {
			logger.error(e.getMessage());
		}

		return view;
	}
	
	/**
	 * idx runs across all route instances of the train, so a train with 3 and then 2 tds instances
	 * gets indexes 0 to 4. The list follows the same nested traversal that updateTrainMovements
	 * relies on when it reads movements by position.
	 */
	private static List<ModelTdsMovement> initViewForTrain(Train train) {
		List<ModelTdsMovement> movements = new ArrayList<>();
		int idx = 0;
	    for ( RouteInstance ri : train.getRouteInstances())
	        for (RouteInstance.TdsInstance tdsi : ri.getTdsInstances())
	            movements.add(new ModelTdsMovement(train, 
	                    tdsi,
	            		idx++));
	                    
	    return movements;
	}
	
	public void updateTrain(Train train) throws MicroAggrModelException {
		// The train's movements come from the tds sets, regrouped by train id and sorted by
		// occupation start and then occupation end. updateTrainMovements then matches them by
		// position against the route traversal.
		List<ModelTdsMovement> movements = getTrainsView().get(train.getTrainId());
		if (Objects.isNull(movements))
			throw new MicroAggrModelException("No train with id "+train.getTrainId()+" is present. Impossible to update");
		
		// take the movements out of their sorted sets while their times change
		for (ModelTdsMovement mov : movements)
			tdsView.get(mov.getTds()).remove(mov);
		try {
			updateTrainMovements(train, movements);
		} finally {
			for (ModelTdsMovement mov : movements)
				tdsView.get(mov.getTds()).add(mov);
		}
	}
	
	/**
	 * Runs three passes in a fixed order. Occupation sets the start and end times. Utilization end
	 * reads those occupation ends. Utilization start only reads occupation starts, but it must
	 * follow the first pass.
	 */
	private void updateTrainMovements(Train train, List<ModelTdsMovement> movements) throws MicroAggrModelException {
		int t=train.getBaseTime();

        // OCCUPATION
        int iMov=0;
        // QUESTO LOOP E' GIA' STATO FATTO NEL METODO PRECEDENTE initViewForTRain.
        // NON SAREBBE MEGLIO FARE UN'UNICO METODO CHE SI SCORRE LA MODEL DI TRAIN UNA
        // SOLA VOLTA
        for (RouteInstance ri : train.getRouteInstances()) {
            for (RouteInstance.TdsInstance tdsi : ri.getTdsInstances()) {
                
                ModelTdsMovement mov = movements.get(iMov);
                
                // Example: with base time 100, a tds holding one stop of 30 and a run time of 60
                // starts at 100, and the next tds starts at 190.
                int occStart = t;
                
                for (RouteInstance.TimingPointInstance tpi : tdsi.getTimingPoints()) {
                	if (tpi.isStop())
                		t += tpi.getLocationTiming().getStopTime();
                }
                
                t+=tdsi.getRunTime();
                
                mov.setOccupationStart(occStart);

                for (Map.Entry<Tds, Integer> e : tdsi.getClearingTdss().entrySet()) {
                    Tds tds = e.getKey();
                    // Example: occupation start 100, a clearing offset of 45 and one affecting
                    // stop of 30 give an occupation end of 175.
                    int occEnd = occStart + e.getValue();
                    for (RouteInstance.TimingPointInstance tpi : tdsi.getStopsAffectingTdsClearance(tds)) {
                        occEnd += tpi.getLocationTiming().getStopTime();
                    }
                    // walk back to the latest movement on the cleared tds
                    ListIterator<ModelTdsMovement> revIter = movements.listIterator(iMov+1);
                    while (revIter.hasPrevious()) {
                        ModelTdsMovement precMov = revIter.previous();

                        if (precMov.getTdsInstance().getTds().equals(tds)){
                            precMov.setOccupationEnd(occEnd);
                            break;
                        }
                    }
                }
                iMov++;
            }

        }

        // UTILIZATION END
		for (int i=0; i<movements.size(); i++) {
			// For each movement, the scan goes forward from the movement itself to the first
			// movement on its releasing reference tds. The utilization end is that movement's
			// occupation end plus the release time. If no such movement is found, the utilization
			// end is not set.
			Tds refTdsForRelease = movements.get(i).getTdsInstance().getReleasing().getReferenceTds();
			for (int j=i; j<movements.size(); j++)
				if (movements.get(j).getTdsInstance().getTds().equals(refTdsForRelease)) {
					movements.get(i).setUtilizationEnd(movements.get(j).getOccupationEnd() + movements.get(i).getTdsInstance().getReleasing().getReleaseTime());
					break;
				}
		}

        // UTILIZATION START
        for (int i=0; i<movements.size(); i++) {
            int os = movements.get(i).getOccupationStart();
            RouteInstance.TdsInstance tdsi = movements.get(i).getTdsInstance();
            
            for (Map.Entry<Route, Integer> e : tdsi.getReservingRoutes().entrySet()) {
                Route route = e.getKey();
                // For each route this tds instance reserves, the start is the occupation start
                // plus the route offset plus the affecting stop times.
                int utStart = os +e.getValue();
                
            	for(RouteInstance.TimingPointInstance tpi : tdsi.getStopsAffectingRouteReserve(route))
            		utStart += tpi.getLocationTiming().getStopTime();
            	
                boolean routeFound = false;
                // The start goes to the first consecutive run of movements at or after i that lie
                // on the route. For example, if i and i+1 are on the route and i+2 is not, only
                // those two are set.
                for (int j=i; j<movements.size(); j++){
                    if (movements.get(j).getRoute().equals(route)) {
                        routeFound = true;
                    
                        movements.get(j).setUtilizationStart(utStart);
                    } else if (routeFound) // a sequence of movements must have the the same route
                    	break;
                }
            }
                
        }
	}
	
	public Map<Tds, TreeSet<ModelTdsMovement>> getTdsView() {
		return tdsView;
	}
	
	/**
	 * Builds a new map on every call. The lists are new, but the movements in them are the same
	 * objects held in tdsView.
	 */
	public Map<String, List<ModelTdsMovement>> getTrainsView() {
		Map<String, List<ModelTdsMovement>> viewPerTrain = new HashMap<>();
		for (Set<ModelTdsMovement> l : tdsView.values())
			for(ModelTdsMovement mov : l) 
				viewPerTrain.merge(mov.getTrainId(), new ArrayList<>(Arrays.asList(mov)),
						(v, newL) -> {v.addAll(newL); return v;}
				);
		
		viewPerTrain.values().forEach(l -> l.sort(ModelTdsMovement.occStartThenOccEndComparator));
		
		return viewPerTrain;
	}

	@Override
	public Map<String, List<TdsMovement>> getViewPerTds() {
		Map<String, List<TdsMovement>> viewPerTds = new HashMap<>();
		tdsView.entrySet().forEach(e -> viewPerTds.put(e.getKey().getTdsId(), new ArrayList<>(e.getValue())));
		
		return viewPerTds;
	}

	@Override
	public Map<String, List<TdsMovement>> getViewPerTrain() {
		Map<String, List<TdsMovement>> viewPerTrain = new HashMap<>();
		for (Set<ModelTdsMovement> l : tdsView.values())
			for(ModelTdsMovement mov : l) 
				viewPerTrain.merge(mov.getTrainId(), new ArrayList<TdsMovement>() {{add(mov);}},
						(v, newL) -> {v.addAll(newL); return v;}
				);
		
		viewPerTrain.values().forEach(l -> l.sort(ModelTdsMovement.occStartThenOccEndComparator));
		
		return viewPerTrain;
	}
	
	/**
	 * Converts each movement with SnapshotTdsMovement.fromModel, keeping the tds-id keys and the
	 * set order.
	 */
	public SnapshotTdsView castToSnapshot() {
	
		Map<String, List<SnapshotTdsMovement>> castedView = new HashMap<>();
		
		for (Map.Entry<Tds, TreeSet<ModelTdsMovement>> e : tdsView.entrySet()) {
			castedView.put(
					e.getKey().getTdsId(), 
					e.getValue().stream()
						.map(modTdsMov -> SnapshotTdsMovement.fromModel(modTdsMov))
						.collect(Collectors.toList())
					);
		}
		
		return new SnapshotTdsView(castedView);
	}
	
	public void saveToXml(String fileName) {
		SnapshotTdsView snapshot = castToSnapshot();
		snapshot.saveToXml(fileName);
	}
	
	private void computeTdsMap() {
		tdsMap = new HashMap<>();
		tdsView.keySet().forEach(tds -> tdsMap.put(tds.getTdsId(), tds));
	}
	
	/**
	 * Returns null for an id that is not among the tds keys.
	 */
	public Tds getTdsFromId(String tdsId) {
		if (Objects.isNull(tdsMap))
			computeTdsMap();
		return tdsMap.get(tdsId);
	}

	@Override
	public List<Conflict> searchConflicts() {
		return searchConflicts(0);
	}
	
	@Override
	public List<Conflict> searchConflicts(int bufferTime) {
		List<Conflict> conflicts = new ArrayList<>();
		
		for (TreeSet<ModelTdsMovement> set : tdsView.values()) {
			List<ModelTdsMovement> list = new ArrayList<>(set);
			for (int i=0; i<list.size(); i++) {
				ModelTdsMovement mov1 = list.get(i);
				for (int j=i+1; j<list.size(); j++) {
				    ModelTdsMovement mov2 = list.get(j);
				    ModelConflict.getConflict(mov1, mov2, bufferTime).ifPresent(cf -> conflicts.add(cf));
				    
				    if (mov1.getUtilizationEnd()+bufferTime < mov2.getUtilizationStart()) 
				    	break;
				}
			}
		}
		
		return conflicts;
	}

	@Override
	public TdsView retainAll(Set<String> tdssToRetain) {
		// Only the map is new; the TreeSets and the movements inside them are shared with this
		// view. Ids that are not found become null and match no key.
		ModelTdsView retainedView =  new ModelTdsView(new HashMap<>(tdsView));
		
		Set<Tds> tdss = tdssToRetain.stream().map(tdsId -> getTdsFromId(tdsId)).collect(Collectors.toSet());
		// copy the difference, since it is a live view of the map being modified
		List<Tds> toRemove = new ArrayList<>(Sets.difference(retainedView.tdsView.keySet(), tdss));
		toRemove.forEach(tds -> retainedView.tdsView.remove(tds));
		
		return retainedView;
	}
	
	/**
	 * Reads the folder from the first argument or falls back to a default, parses it into a model
	 * and shows it in the Gantt editor frame.
	 */
	public static void main(String[] args) {
		// The folder of the Trenissimo files is the first argument.
		String masterFolderName = args.length > 0 ? args[0] : "/Users/user/Downloads/TestUIC406";
		ImporterFromTrenissimo imp = new ImporterFromTrenissimo (masterFolderName);
		MAModel model = imp.parse();

		TdsGanttEditorFrame frame = new TdsGanttEditorFrame(model);
		frame.setVisible(true);
		
	}
}
