/*
 * Compresses the timetable inside one line section by solving a linear optimisation model, then
 * reports how long the section stays occupied. compress runs a fixed sequence of steps.
 * initializeModel trims the local working model, picks the base train and appends a shifted copy
 * of it as a bounding train. computeHeadwayBlocks pairs each train's movements in the section with
 * the next occupant of the same Tds and groups runs of such pairs into HeadwayBlock objects.
 * buildAndSolveMilpModel turns entry times and selected dwell times into variables, adds one
 * headway constraint per block and optimises the bounding train's entry, and computeResults reads
 * the solved times back; each step fills instance fields the next one reads, and the solution is
 * written into the local working model's Train objects.
 */
package com.cyrilia.microaggr.UIC406;

import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.MicroAggrModelException;
import com.cyrilia.microaggr.model.ModelTdsMovement;
import com.cyrilia.microaggr.model.ModelTdsView;
import com.cyrilia.microaggr.model.Route;
import com.cyrilia.microaggr.model.RouteInstance;
import com.cyrilia.microaggr.model.Tds;
import com.cyrilia.microaggr.model.Train;
import com.cyrilia.microaggr.tdsViewSnapshot.SnapshotTdsView;
import com.cyrilia.milp.LinExpr;
import com.cyrilia.milp.ModelWrapper;
import com.cyrilia.milp.Sense;
import com.cyrilia.milp.Var;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the working state of one compression run; results is only filled by compress, either with
 * empty, unfeasible or computed section results.
 */
class CompressionStage {
	//input attributes
	private final MAModel localWorkingModel, plannedModel;
	/**
	 * Only movements on this section's Tds set take part in base-train selection, headway blocks
	 * and the travel-time cut-offs.
	 */
	private final LineSection lineSection;
	private final UIC406Configuration config;
	/**
	 * Removed from the local model before compression, but added back to the reported train list
	 * in computeResults.
	 */
	private final Set<String> trainIdsToExclude;
	
	//readonly attribute for the model area which is compressed 
	private ModelTdsView view = null;
	/**
	 * Id of the train whose section entry is fixed as a constant; stays null when no remaining
	 * train touches the section, which makes the stage empty.
	 */
	private String baseTrainId = null;
	
	//attributes for additional dummy train used for bounding compression
	private String comprBoundTrainId = null;		
	/**
	 * The bounding train id is this prefix plus the base train id, so it differs from every other
	 * id only as long as no real train already carries that name.
	 */
	private final static String COMPR_BOUND_PREFIX = "CBT_";
	private final static Color COMPR_BOUND_COLOR = Color.RED;
	
	/**
	 * Set true either when no base train is found or when the view holds no movements at all;
	 * compress then skips every later step.
	 */
	private boolean empty = false;
	
	//set by computeHeadwayBlocks()
	private Map<String, LinkedList<HeadwayBlock>> headBlockGraph = null;
	
	//model quantities set by compress()
	private ModelWrapper milpModel = null;
	/**
	 * Keyed by timing point instance, so a stop that appears in several headway blocks still maps
	 * to a single variable.
	 */
	private Map<RouteInstance.TimingPointInstance, Var> stopVariables = null;
	/**
	 * Per train id, the linear expression for the train's base time: a constant for the base
	 * train, one bounded continuous variable for every other train.
	 */
	private Map<String, LinExpr> entryExpressions = null;
	/**
	 * Numbering for HeadwayBlock ids, starting at 1 and growing with each block created by this
	 * instance; it is not reset, so the ids stay distinct within one instance.
	 */
	private int headwayBlockIdCounter=1;
	/**
	 * Upper bound for a stop variable of an ordinary train, raised to the planned stop time when
	 * that is larger.
	 */
	private static final int MAX_STOP_TIME = 300000;
	/**
	 * Extra amount added to the bounding train's shift, on top of the gap between compression end
	 * and the base train's first section occupation.
	 */
	private static final int DELTA_BOUND = 21600;
	
	/**
	 * Null until compress has produced empty, unfeasible or computed results.
	 */
	private LineSectionResults results=null;
	
	public CompressionStage(MAModel localWorkingModel, MAModel plannedModel, LineSection lineSection, UIC406Configuration config, Set<String> trainIdsToExclude) {
		this.localWorkingModel = localWorkingModel;
		this.plannedModel = plannedModel;
		this.lineSection = lineSection;
		this.config = config;
		this.trainIdsToExclude = trainIdsToExclude;
	}
	
	/**
	 * Needs headBlockGraph, so it only works after computeHeadwayBlocks; compress skips that step
	 * when the stage is empty, leaving the map null. Every train in the view has a key, even one
	 * with no blocks.
	 */
	Set<String> getVisitedTrains() {
		return new HashSet<>(headBlockGraph.keySet());
	}
	
	/**
	 * Each step depends on fields filled by the one before it, so the order initialize, headway
	 * blocks, solve, results cannot be changed.
	 */
	void compress() throws MicroAggrModelException, UIC406CompressionException {
		initializeModel();
		if(empty) {				
			results=LineSectionResults.empty(config, lineSection);
			return;
		}		
		computeHeadwayBlocks();
		buildAndSolveMilpModel();
		computeResults();
	}
	
	/*
	 * 1. Removes excluded trains and trains not running in the line section within the compression window
	 * 2. Selects the base train
	 * 3. Adds a new ("dummy") train to bound compression
	 * 4. Computes the view of the local working model
	 */
	private void initializeModel() throws MicroAggrModelException {
		/*
		 * Remove trains in set
		 */
		localWorkingModel.removeTrainsWithIds(trainIdsToExclude);
		// Filtering happens before the base train is chosen, so a train that runs in the section
		// only outside the compression window can never become the base train.
		filterValidTrains();

		/*
		 * Take the train which occupies a section tds at earliest time
		 */
		Map<String, List<ModelTdsMovement>> viewsPerTrain = ModelTdsView.fromModel(localWorkingModel).getTrainsView();
		// Running minimum of section occupation starts over all trains; the train that last
		// lowered it becomes the base train.
		int baseRefTime = Integer.MAX_VALUE;
		for(String trainId: viewsPerTrain.keySet()) {
		  for(ModelTdsMovement mov: viewsPerTrain.get(trainId)) {
		    if(lineSection.getTdss().contains(mov.getTds()) && mov.getOccupationStart()<baseRefTime) {
		      baseRefTime = mov.getOccupationStart();
		      baseTrainId = trainId;
		      // Stops at the first section movement of this train that beats the current minimum,
		      // so later movements of the same train are not compared.
		      break;
		    }
		  }
		}
		// No remaining train occupies any section Tds, so there is nothing to compress.
		if(Objects.isNull(baseTrainId)) {
      empty = true;
      return;
    }
		/*
		 * Compute the model view and adds a dummy train to bound compression
		 */
		comprBoundTrainId = COMPR_BOUND_PREFIX+baseTrainId;
		// Example: compression end 36000 and baseRefTime 30000 give a shift of 6000 + 21600 =
		// 27600, placing the copy well after the window. Its base time after the shift becomes its
		// entry variable's upper bound in buildAndSolveMilpModel.
		localWorkingModel.copyTrainWithId(baseTrainId, comprBoundTrainId).withColor(COMPR_BOUND_COLOR).shift(config.getCompressionEnd()-baseRefTime+DELTA_BOUND);
		for(RouteInstance.TimingPointInstance tpi:localWorkingModel.getTrains().get(comprBoundTrainId).getTimingPoints()) {
      if(tpi.isStop()) {
      }
    }
		// Built after the bounding train is added, so the copy gets its own movements and headway
		// blocks like any other train.
		view = ModelTdsView.fromModel(localWorkingModel);	
		// Even with a base train, the stage counts as empty when every Tds entry of the view has
		// an empty movement set.
		empty = view.getTdsView().values().stream().allMatch(Set::isEmpty);
	}
	
	boolean isEmpty() {
		return empty;
	}
	
	public LineSectionResults getResults() {
		return results;
	}
	

	/**
	 * Judges the planned model, not the local one: a train is kept only if some planned movement
	 * on a section Tds starts occupation within compression start and end, bounds included. Trains
	 * that fail are removed from the local working model.
	 */
	private void filterValidTrains() {
	  Map<String, List<ModelTdsMovement>> viewsPerTrain = ModelTdsView.fromModel(plannedModel).getTrainsView();
	  Set<String> trainIdsToRemove = new HashSet<>();
	  for(String trainId: viewsPerTrain.keySet()) {
      boolean remove = true;
      for(ModelTdsMovement mov: viewsPerTrain.get(trainId)) {
        // One qualifying movement is enough to keep the train, hence the break.
        if(lineSection.getTdss().contains(mov.getTds()) 
            &&
           (config.getCompressionStart() <= mov.getOccupationStart() && mov.getOccupationStart() <= config.getCompressionEnd())) {
          remove = false;
          break;
        }
      }
      if(remove) {
        trainIdsToRemove.add(trainId);
      }
    }
	  // Ids are collected first and removed afterwards, so the planned view is never read while
	  // trains are being removed.
	  trainIdsToRemove.forEach(trainId -> {
	    @SuppressWarnings("unused")
      Train train = localWorkingModel.getTrains().remove(trainId); 
	  });
	}
	
	/*
	 * Computes the list of headway blocks for each trainId
	 */
	private Map<String, LinkedList<HeadwayBlock>> computeHeadwayBlocks() throws MicroAggrModelException{
		// Each train starts with an empty block list; blocks are appended in the order of the
		// train's movements, so getLast is always the block being extended.
		headBlockGraph = new HashMap<>();
		for(Map.Entry<String, List<ModelTdsMovement>> e:view.getTrainsView().entrySet()) {
			String fromTrainId = e.getKey();
			headBlockGraph.put(fromTrainId, new LinkedList<>());
			for(ModelTdsMovement prevMov:e.getValue()) {
				Tds tds = prevMov.getTds();
				if(lineSection.getTdss().contains(tds)) {
					// higher returns the next movement on the same Tds after prevMov in the view's
					// ordering, which is the train that follows; when prevMov is the last occupant
					// there is no pair and nothing is added.
					ModelTdsMovement nextMov=view.getTdsView().get(tds).higher(prevMov);
					//last movement (next==null)
					if(Objects.nonNull(nextMov)) {
						// The first pair of a train always opens a block; later pairs either
						// extend the last block or open a new one returned by addMovements.
						if(headBlockGraph.get(fromTrainId).isEmpty()) {
							headBlockGraph.get(fromTrainId).add(new HeadwayBlock(prevMov, nextMov));
						}else {
							headBlockGraph.get(fromTrainId).getLast().addMovements(prevMov, nextMov)
											.ifPresent(headBlock -> headBlockGraph.get(fromTrainId).add(headBlock));
						}
					}
				}else if(!headBlockGraph.get(fromTrainId).isEmpty()) {	//i.e., it has already encountered some movements within the linesection, then it cannot add anything
					// Leaving the section after having been in it locks the last block, so a later
					// return into the section starts a new block instead of joining the old one.
					headBlockGraph.get(fromTrainId).getLast().lock();
				}
			}
		}
		
		return headBlockGraph;
	}
	
	/*
	 * Sum of the stop times and travel times of all TdsInstances in the Routes preceding the first occurrence in lineSection
	 */
	private int getTravelTimeToLineSection(Train train) {
		// Example: Tds instances A (run 60, one stop of 30), B (run 40) and then a section Tds C
		// give 60 + 30 + 40 = 130; a train whose first Tds is in the section gives 0.
		int minRt=0;
		for(RouteInstance.TdsInstance tdsi:train.getTdsInstancesAsList()) {
			// Stops at the first section Tds only; nothing at or after the entry point is counted.
			if(lineSection.getTdss().contains(tdsi.getTds())) break;
			minRt += tdsi.getRunTime();
			minRt += tdsi.getTimingPoints().stream().filter(RouteInstance.TimingPointInstance::isStop).mapToInt(tpi -> tpi.getLocationTiming().getStopTime()).sum();
		}
		return minRt;
	}
	
	/*
	 * Builds a linear expression with the same logic as the above function getTravelTimeToLineSection,
	 * but subbing stopExpressions (variables) to stoptime constants
	 */
	private LinExpr getEntryTimeInLineSection(Train train) {
		// Starts from the train's base-time expression, so the result is the entry time as a
		// function of model variables and evaluates to the solved entry after optimisation.
		LinExpr rtExpr= milpModel.getNewLinearExpression().linExprAdd(entryExpressions.get(train.getTrainId()));
		for(RouteInstance.TdsInstance tdsi:train.getTdsInstancesAsList()) {
			if(lineSection.getTdss().contains(tdsi.getTds())) break;
			rtExpr.constantAdd(tdsi.getRunTime());
			tdsi.getTimingPoints().stream().filter(RouteInstance.TimingPointInstance::isStop).forEach(tpi -> rtExpr.linExprAdd(getStopAsExpr(tpi)));
		}
		return rtExpr;
	}
	       
	/*
	 * Adds to the model two collections of expressions:
	 * - entryExpressions: expressions for the entry (base) times of the trains
	 * - stopVariables: variables corresponding to stop times. Only variables corresponding to stops within headway blocks are added.
	 * 		For the remaining stops, constants are used. The dummy train's stops are bounded to their minimum stop time.
	 * Headway constraints connect the two collections; the entry time of the dummy train is minimized.
	 */
	private void buildAndSolveMilpModel() throws MicroAggrModelException, UIC406CompressionException {
		// The solver is chosen by name through ModelWrapper; every variable and constraint below
		// is added to this model.
		milpModel = ModelWrapper.getModelWrapper("OJALGO");
		stopVariables=new HashMap<>();
		entryExpressions = new HashMap<>();
		
		/*
		 * build the linear expressions for the base times of each train; the base train is fixed,
		 * the others are bounded variables
		 */
		for(Train train: localWorkingModel.getTrains().values()) {
			int minTravelTimeToLineSection=getTravelTimeToLineSection(train);
			// Lower bound is the base time at which the train would reach the section exactly at
			// compression start with planned stop times, e.g. 28800 − 130 = 28670.
			int lowerBound=config.getCompressionStart()-minTravelTimeToLineSection;
			if(train.getTrainId().equals(baseTrainId)) {
				// The base train's base time is a constant, which anchors the whole model in time.
				entryExpressions.put(train.getTrainId(), milpModel.getNewLinearExpression().constantAdd(lowerBound));
			}else {
				// Other trains may enter the section at most 10 after compression end, e.g. 36000
				// − 130 + 10 = 35880; the bounding train instead is capped by its shifted base
				// time, so it can only move earlier.
				int upperBound = train.getTrainId().equals(comprBoundTrainId)?localWorkingModel.getTrains().get(comprBoundTrainId).getBaseTime():config.getCompressionEnd()-minTravelTimeToLineSection+10;
				entryExpressions.put(train.getTrainId(), milpModel.getNewLinearExpression().termAdd(1,milpModel.addContVar(lowerBound, upperBound, "ENTRY "+train.getTrainId())));
			}
		}
		
		/*
		 * build the variables for the stop times
		 */
		for(Map.Entry<String, LinkedList<HeadwayBlock>> e:headBlockGraph.entrySet()) {
    		for(HeadwayBlock hb:e.getValue()) {
    		  for(Map.Entry<String, List<RouteInstance.TimingPointInstance>> entry:hb.getAllStopTimingPoints().entrySet()) {
    		    String trainId = entry.getKey();
    		    for(RouteInstance.TimingPointInstance tpi:entry.getValue()) {
	    		    //Add variables and constraints for TPs
        		  int maxStopTime = trainId.equals(comprBoundTrainId)?tpi.getLocationTiming().getMinimumStopTime():Math.max(MAX_STOP_TIME, tpi.getLocationTiming().getStopTime()); //dummy train or not
        		  String varName = "STOP "+String.join(" ",trainId, tpi.getLocationId(), String.valueOf(tpi.hashCode()));
        		  // The hash code is part of the name so that two stops of the same train at the
        		  // same location get distinct variable names.
        		  stopVariables.putIfAbsent(tpi, milpModel.addContVar(tpi.getLocationTiming().getMinimumStopTime(),maxStopTime,varName));
              }
    		  }
    		}   
	    }		
		
		/*
		 * add headway constraints
		 */
		for(Map.Entry<String, LinkedList<HeadwayBlock>> e:headBlockGraph.entrySet()) {
			for(HeadwayBlock hb:e.getValue()) {
				hb.setHeadwayConstraint();
			}	
		}
	    
		/*
		 * Force r[firstTrain] >=config.getCompressionStart()
		 */
		Train baseTrain=localWorkingModel.getTrains().get(baseTrainId);
		// Makes the base train's section entry, with its stop terms, no earlier than compression
		// start; with planned stop constants this matches the base expression built above.
		milpModel.addConstr(getEntryTimeInLineSection(baseTrain), Sense.GREATER_EQUAL, config.getCompressionStart(), "ENTRY_"+baseTrain.getTrainId());
		
		/*
		 * Set objective and optimize
		 */
		LinExpr objExp = milpModel.getNewLinearExpression().linExprAdd(entryExpressions.get(comprBoundTrainId));
		
		milpModel.setObjective(objExp, "COMPRESS");
		milpModel.optimize();		
		// On failure, unfeasible results are stored before throwing, so getResults still returns a
		// section view of the unchanged local model.
		if(!milpModel.isSolved()) {
			SnapshotTdsView theView = ModelTdsView.fromModel(localWorkingModel).castToSnapshot().retainAll(lineSection.getTdss().stream().map(Tds::getTdsId).collect(Collectors.toSet()));
			// The snapshot keeps only the section's Tds ids, the same filter used for successful
			// results.
			results=LineSectionResults.unfeasible(config, lineSection, theView);
			throw new UIC406CompressionException("The Compression LP model is unfeasible, possibly due to conflicts in the input model.");
		}
		/*
		 * Retrieve the base times and write them as training base times
		 */
		for(String trainId:entryExpressions.keySet()) {
			// Base times are written back as the evaluated expressions, truncated to int; the base
			// train's constant is written too.
			localWorkingModel.getTrains().get(trainId).setBaseTime((int)entryExpressions.get(trainId).eval());
		}
		/*
		 * Set the stop times in the Train objects as per the optimal solution of the MILP model
		 */
		for(Map.Entry<RouteInstance.TimingPointInstance, Var> e:stopVariables.entrySet()) {	
			// Only stops that received a variable are updated; every other stop keeps its planned
			// stop time, which matches the constants used in the model.
			e.getKey().getLocationTiming().setStopTime((int)e.getValue().getOptVal());
		}	
	}
	
	/**
	 * Central choice between free and fixed dwell: a stop with a variable contributes that
	 * variable, any other stop its current stop time as a constant. Must be called after stop
	 * variables are created, or every stop is treated as fixed.
	 */
	private LinExpr getStopAsExpr(RouteInstance.TimingPointInstance tpi) {
		Var stopVar = stopVariables.get(tpi);
		LinExpr stopExpr = milpModel.getNewLinearExpression();
		if(Objects.nonNull(stopVar)) {
			stopExpr.termAdd(1, stopVar);
		}else {
			stopExpr.constantAdd(tpi.getLocationTiming().getStopTime());
		}
		return stopExpr;
	}
	
	private void computeResults() {	
		// Occupancy is the solved section entry of the bounding train minus that of the base
		// train, truncated to int. Example: entries 30000 and 37200 give 7200.
		int occupancyTime =
		    (int) (getEntryTimeInLineSection(localWorkingModel.getTrains().get(comprBoundTrainId)).eval() - getEntryTimeInLineSection(localWorkingModel.getTrains().get(baseTrainId)).eval());
		    
		// The bounding train is dropped from the reported ids, while every visited train, even one
		// without blocks, stays.
		List<String> trainIds = new ArrayList<>(headBlockGraph.keySet());
		trainIds.remove(comprBoundTrainId);
		// Excluded trains are appended after the visited ones, so they are reported even though
		// they were never part of the model.
		trainIds.addAll(trainIdsToExclude);
		// The view is taken after the solved base and stop times were written back, so it shows
		// the compressed timetable.
		SnapshotTdsView theView = ModelTdsView.fromModel(localWorkingModel).castToSnapshot().retainAll(lineSection.getTdss().stream().map(Tds::getTdsId).collect(Collectors.toSet()));
		results=new LineSectionResults(config, lineSection, occupancyTime, trainIds, theView);
	}
	
	//Headway block between a leading train and the train following it on the same tdss
	private class HeadwayBlock {
	    /**
	     * Taken from the outer counter at construction and used only in the constraint name.
	     */
	    private final int headwayBlockId;
		/**
		 * Stops of the leading and following train whose dwell times enter this block's
		 * constraint; both lists are empty when dwell times are fixed by configuration.
		 */
		private final List<RouteInstance.TimingPointInstance> prevTimingsUE, nextTimingsUS;
		/**
		 * Index-aligned with nextMovements: position i pairs a leading movement with the following
		 * movement on the same Tds.
		 */
		private final List<ModelTdsMovement> prevMovements=new ArrayList<>();
		private final List<ModelTdsMovement> nextMovements=new ArrayList<>();
		/**
		 * Once locked, addMovements never extends this block and always returns a new one.
		 */
		private boolean locked = false;
		private List<RouteInstance.TimingPointInstance> timingPointsToOSPrev = null;
        private int runTimeToOSPrev;
        private List<RouteInstance.TimingPointInstance> timingPointsToOSNext = null;
        private int runTimeToOSNext;
        private int headway;

		public HeadwayBlock(ModelTdsMovement prevMovement, ModelTdsMovement nextMovement) throws MicroAggrModelException {
			// The constructor calls outer methods that read localWorkingModel and config, so the
			// block must be built after the trains are in place.
			this.headwayBlockId = headwayBlockIdCounter++;
			prevMovements.add(prevMovement);
			nextMovements.add(nextMovement);
			prevTimingsUE=getDwellTimingsForPrevMovementUE(prevMovement);
			nextTimingsUS=getDwellTimingsForNextMovementUS(nextMovement);
		}
		
		void lock() {
			this.locked=true;
		}
		
		private boolean isLocked() {
			return this.locked;
		}
		
		List<Tds> getTds_p(){
			return prevMovements.stream().map(ModelTdsMovement::getTds).collect(Collectors.toList());
		}
		
		List<Tds> getTds_n(){
			return nextMovements.stream().map(ModelTdsMovement::getTds).collect(Collectors.toList());
		}
		
		@Override
		public String toString() {
			// Shows the trains and the first and last Tds of the leading train's movements; it
			// becomes part of the constraint name.
			return getPrevTrainId() + "->" + getNextTrainId() + ": " + getTds_p().get(0).toString() + " - " + getTds_p().get(prevMovements.size()-1).toString();
		}
		
		Map<String, List<RouteInstance.TimingPointInstance>> getAllStopTimingPoints(){
			Map<String, List<RouteInstance.TimingPointInstance>> tps = new HashMap<>();
			tps.put(getPrevTrainId(), prevTimingsUE);
			tps.put(getNextTrainId(), nextTimingsUS);
			return tps;
		}
		
		/**
		 * Returns empty when the pair was merged into this block, or a new block that the caller
		 * must append. Merging requires an unlocked block, the same two trains and identical dwell
		 * timing lists for the new pair.
		 */
		Optional<HeadwayBlock> addMovements(ModelTdsMovement prevMov, ModelTdsMovement nextMov) throws MicroAggrModelException{
			List<RouteInstance.TimingPointInstance> incumbentPrevTimings = getDwellTimingsForPrevMovementUE(prevMov);
			List<RouteInstance.TimingPointInstance> incumbentNextTimings = getDwellTimingsForNextMovementUS(nextMov);
			
			// Equal dwell lists mean the new Tds depends on the same stops, so one headway value
			// can cover both positions.
			if(!isLocked() 
				&& 
				getNextTrainId().equals(nextMov.getTrainId()) 
				&& 
				getPrevTrainId().equals(prevMov.getTrainId())
				&&
				(prevTimingsUE.equals(incumbentPrevTimings))
				&&
				(nextTimingsUS.equals(incumbentNextTimings))
				)
			{
				prevMovements.add(prevMov);
				nextMovements.add(nextMov);
				return Optional.empty();
			}else {
				// The new block starts unlocked with just this pair.
				return Optional.of(new HeadwayBlock(prevMov, nextMov));	//trailing train change->create a new headway block
			}
		}
		
		String getNextTrainId() {
			return nextMovements.get(0).getTrainId();
		}
				
		String getPrevTrainId() {
			return prevMovements.get(0).getTrainId();
		}
		
		private List<RouteInstance.TimingPointInstance> getDwellTimingsForPrevMovementUE(ModelTdsMovement mov) throws MicroAggrModelException{
			// With fixed dwell times no stop is collected, so no stop variables are created and
			// every stop stays a constant.
			if(config.isFixDwellTimes()) return Collections.EMPTY_LIST;
			
			Train train=localWorkingModel.getTrains().get(mov.getTrainId());
			List<RouteInstance.TimingPointInstance> timings = new ArrayList<>();
			int i = 0;
			RouteInstance.TdsInstance tdsiToClearForUtEnd = null;
        loop:
			for(RouteInstance.TdsInstance tdsi:train.getTdsInstancesAsList()) {
			  // Looks from the movement's own index onward for the Tds that the movement's
			  // releasing reference points to, and remembers it.
			  if(i>=mov.getIdx() && tdsi.getTds().equals(mov.getTdsInstance().getReleasing().getReferenceTds())) {
			    tdsiToClearForUtEnd = tdsi;
			  }
			  // The first Tds instance, from the remembered one onward, whose clearing map
			  // contains that Tds contributes only its stops affecting clearance and ends the
			  // scan; if none is found, every stop of the train is collected.
			  if(Objects.nonNull(tdsiToClearForUtEnd) && tdsi.getClearingTdss().containsKey(tdsiToClearForUtEnd.getTds())) {
					timings.addAll(tdsi.getStopsAffectingTdsClearance(tdsiToClearForUtEnd.getTds()));
					break loop;
				}else {
					// Every stop up to that point is collected, since earlier dwell times shift
					// the moment the Tds is released.
					timings.addAll(tdsi.getTimingPoints().stream().filter(RouteInstance.TimingPointInstance::isStop).collect(Collectors.toList()));
				}
			  i++;
			}
			
			 return  timings;
		}
		
		private List<RouteInstance.TimingPointInstance> getDwellTimingsForNextMovementUS(ModelTdsMovement mov) throws MicroAggrModelException{
			// Same rule as above: fixed dwell times yield no stop variables for the following
			// train.
			if(config.isFixDwellTimes()) return Collections.EMPTY_LIST;
			
			Train train=localWorkingModel.getTrains().get(mov.getTrainId());
			List<RouteInstance.TimingPointInstance> timings = new ArrayList<>();
        loop:
			for(RouteInstance.TdsInstance tdsi:train.getTdsInstancesAsList()) {
                    boolean stop = false;
                    // Scans from the train's first Tds instance for a reserving route that covers
                    // the movement's Tds; that instance contributes only its stops affecting route
                    // reservation.
                    for(Route route: tdsi.getReservingRoutes().keySet()) {
                        if(route.getTdss().contains(mov.getTds())) {
                            timings.addAll(tdsi.getStopsAffectingRouteReserve(route));
                            stop = true;
                            break;
                        }
                    }
                    // The labelled break ends the outer scan once the reserving route is found, so
                    // later stops never delay the reservation.
                    if(stop) break loop;

                    timings.addAll(tdsi.getTimingPoints().stream().filter(RouteInstance.TimingPointInstance::isStop).collect(Collectors.toList()));
            }
            
             return timings;
		}
		
		private ModelTdsMovement getFirstMovement(Collection<ModelTdsMovement> movements) {
			// Earliest occupation start among the movements; the lists are never empty because the
			// constructor adds one pair.
			return movements.stream().sorted(Comparator.comparing(ModelTdsMovement::getOccupationStart)).findFirst().get();	
		}
		
		/**
		 * Sums run times and collects stops of all Tds instances before the block's earliest
		 * leading movement, giving the offset from base time to the block's first occupation.
		 */
		private void computeTimingPointsToOSPrev() {
			timingPointsToOSPrev = new ArrayList<>();
			runTimeToOSPrev=0;
			List<RouteInstance.TdsInstance> tdsis = localWorkingModel.getTrains().get(getPrevTrainId()).getTdsInstancesAsList();
			// getIdx is used as the position in the train's Tds instance list, so the loop covers
			// exactly the instances before the block.
			for(int iTdsi=0;iTdsi<getFirstMovement(prevMovements).getIdx();iTdsi++) {
				RouteInstance.TdsInstance tdsi = tdsis.get(iTdsi);
				runTimeToOSPrev+=tdsi.getRunTime();
				timingPointsToOSPrev.addAll(tdsi.getTimingPoints().stream().filter(RouteInstance.TimingPointInstance::isStop).collect(Collectors.toList()));
			}
		}
		
		private void computeTimingPointsToOSNext() {
			timingPointsToOSNext = new ArrayList<>();
            runTimeToOSNext=0;
            List<RouteInstance.TdsInstance> tdsis = localWorkingModel.getTrains().get(getNextTrainId()).getTdsInstancesAsList();
            for(int iTdsi=0;iTdsi<getFirstMovement(nextMovements).getIdx();iTdsi++) {
				RouteInstance.TdsInstance tdsi = tdsis.get(iTdsi);
				runTimeToOSNext+=tdsi.getRunTime();
				timingPointsToOSNext.addAll(tdsi.getTimingPoints().stream().filter(RouteInstance.TimingPointInstance::isStop).collect(Collectors.toList()));
            }
		}
		
		/**
		 * Travel time inside the block from its first movement to targetMov, with planned stop
		 * constants. Example: movements with run times 20, 30, 25 and no stops give 50 for the
		 * third one.
		 */
		private int getTravelTimeToTds(List<ModelTdsMovement> theList, ModelTdsMovement targetMov) {
			List<ModelTdsMovement> working;
			// When the list's first entry starts later than the target, the list is reversed so
			// the sum runs from the earliest movement.
			if(theList.get(0).getOccupationStart()<=targetMov.getOccupationStart()) working = theList;
			else {
				working = new ArrayList<>(theList);
				Collections.reverse(working);						
			}			    
			int minTravelTime=0;
			for(ModelTdsMovement item:working) {
				if(item.equals(targetMov)) break;
				// Adds the run time and the planned stop times of each movement passed before
				// reaching the target.
				minTravelTime += item.getTdsInstance().getRunTime() +
						         item.getTdsInstance().getTimingPoints().stream()
						         .filter(RouteInstance.TimingPointInstance::isStop)
						         .mapToInt(tpi -> tpi.getLocationTiming().getStopTime()).sum();
			}
			return minTravelTime;
		}
		
		private LinExpr getHeadwayExpression() {
			int h = Integer.MIN_VALUE;
			// Planned stop times of leading-train dwell points that lie after block entry; they
			// are taken out of the constant and re-added as stop expressions below.
			int stopTimeToDetractPrev = prevTimingsUE.stream()
									  .filter(tp -> !timingPointsToOSPrev.contains(tp))
									  .mapToInt(tp -> tp.getLocationTiming().getStopTime())
									  .sum();
			// Planned stop times before the following train's block entry that are not among its
			// reservation stops; they are also swapped from constant to expression.
			int stopTimeToDetractNext = timingPointsToOSNext.stream()
                                      .filter(tp -> !nextTimingsUS.contains(tp))
                                      .mapToInt(tp -> tp.getLocationTiming().getStopTime())
                                      .sum();
			for(int iTds=0;iTds<prevMovements.size();iTds++) {
				nextMovements.get(iTds).getTds();
				// Per position, hStar is the following train's span from utilization start to
				// occupation start plus the leading train's span from occupation start to
				// utilization end. Example: (1000 − 880) + (1200 − 1000) − 0 − 0 = 320.
				int hStar = (nextMovements.get(iTds).getOccupationStart()-nextMovements.get(iTds).getUtilizationStart())
						 +
						 (prevMovements.get(iTds).getUtilizationEnd()-prevMovements.get(iTds).getOccupationStart())
						 - stopTimeToDetractPrev - stopTimeToDetractNext;
				int t1 = getTravelTimeToTds(prevMovements, prevMovements.get(iTds));
				int t2 = getTravelTimeToTds(nextMovements, nextMovements.get(iTds));
                // Shifts each position's headway back to the block's first Tds using the in-block
                // travel times, e.g. 320 + 50 − 40 = 330; the block keeps the largest value over
                // all positions.
                int hRiporto = hStar + t1-t2;
                if (hRiporto > h)
                    h = hRiporto;
			}	
			// Stored for the constraint name; the block always has at least one position, so the
			// initial minimum value is always replaced.
			headway=h;
			LinExpr hExpr = milpModel.getNewLinearExpression();
			hExpr.constantAdd(h);
			// Re-adds the detracted stops as variables or constants, so the headway grows with the
			// dwell times the solver chooses.
			prevTimingsUE.stream().filter(tp -> !timingPointsToOSPrev.contains(tp)).forEach(tp -> hExpr.linExprAdd(getStopAsExpr(tp)));
			timingPointsToOSNext.stream().filter(tp -> !nextTimingsUS.contains(tp)).forEach(tp -> hExpr.linExprAdd(getStopAsExpr(tp)));
			return hExpr;
		}
		
		
		
		/**
		 * Builds leading base time + travel to block + stops + headway ≤ following base time +
		 * travel to block + stops, i.e. the following train reaches the block no sooner than one
		 * headway after the leader.
		 */
		void setHeadwayConstraint() {
			computeTimingPointsToOSPrev();
			computeTimingPointsToOSNext();
			// The offset lists must be computed first: getHeadwayExpression filters against them
			// and would otherwise read null lists.
			LinExpr lhs = milpModel.getNewLinearExpression()
							.constantAdd(runTimeToOSPrev)
							.linExprAdd(entryExpressions.get(getPrevTrainId()));
			this.timingPointsToOSPrev.forEach(tp -> lhs.linExprAdd(getStopAsExpr(tp)));
			lhs.linExprAdd(getHeadwayExpression());
			
			// Mirrors the left side for the following train, without a headway term.
			LinExpr rhs = milpModel.getNewLinearExpression()
							.constantAdd(runTimeToOSNext)
							.linExprAdd(entryExpressions.get(getNextTrainId()));
			this.timingPointsToOSNext.forEach(tp -> rhs.linExprAdd(getStopAsExpr(tp)));
			
			// The constraint name carries the headway value, block id and block description, so a
			// constraint reported by the solver can be traced back to its block.
			String constrName = String.join(" ", "HC", String.valueOf(headway),String.valueOf(headwayBlockId), this.toString());  //identifier of the model constraint, needed to recover the description of the Headway Block 
			// LESS_EQUAL keeps the following train's occupation no earlier than the leader's plus
			// headway at every Tds of the block.
			milpModel.addConstr(lhs, Sense.LESS_EQUAL, rhs, constrName);
		}
	}
}
