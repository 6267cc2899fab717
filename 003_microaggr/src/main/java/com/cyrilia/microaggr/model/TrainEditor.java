package com.cyrilia.microaggr.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cyrilia.microaggr.model.RouteInstance.TdsInstance;
import com.cyrilia.microaggr.model.RouteInstance.TimingPointInstance;

public class TrainEditor {
	
	private static final Logger logger = LoggerFactory.getLogger(TrainEditor.class.getName());
	
	private final Train train;
	
	public TrainEditor(Train train) {
		this.train = train;
	}

	/** Retain all running elements which are either traversed after the specified location (included)
	 * or are connected, directly or through a long sequence of links where a continuous
	 * failure can stop the train to reach the location
	 */
	public void retainFromLocation(String locationId) {
		int fromPass =
				train.getTimingPoints().stream()
				.map(tpi -> tpi.getLocationId())
				.collect(Collectors.toList())
				.indexOf(locationId);
		if (fromPass >= 0)
			this.retainFromPassage(fromPass);
		else
			logger.warn("Location {} not found in train {}", locationId, train.getTrainId());
	}
	
	/**
	 * Retain all running elements which are either traversed after the specified timing point (included)
	 * or are connected, directly or through a long sequence of links where a continuous
	 * failure can stop the train to reach the timing point.
	 * The base time is moved to the arrival at the timing point.
	 */
	public void retainFromPassage(int passIdx) {
		// Throws if passIdx is outside the timing point list.
		TimingPointInstance targetTpi = train.getTimingPoints().get(passIdx);
		
		/* Determine the arrival time at the target location considering the
		 * preceding running and stopping time
		 */
		int arrTimeAtLoc = train.getBaseTime();
		boolean found = false;
		for (RouteInstance ri : train.getRouteInstances()) {
			for (TdsInstance tdsi : ri.getTdsInstances()) {
				for(TimingPointInstance tpi : tdsi.getTimingPoints()) {
					if (tpi.equals(targetTpi)) {
						// The target's run time is added but its own stop time is not, so the new
						// base time is the arrival at the target.
						arrTimeAtLoc += tpi.getRunTimeToTimingPoint();
						found = true;
						break;
					}
					arrTimeAtLoc += tpi.getLocationTiming().getStopTime();
				}
				if (found)
					break;
				// The TDS run time is added only after all its stops, matching the sum in
				// Train.getArrivalTime.
				arrTimeAtLoc += tdsi.getRunTime();
			}
			if (found)
				break;
		}
		
		//this should always be true
		if (found) {
			train.setBaseTime(arrTimeAtLoc);
		}
		else {
			return;
		}
		
		//drop the routes preceding the new start and the clearings of their TDS
		List<Tds> toClear = new LinkedList<>();
		boolean removeRoute = true;
		ListIterator<RouteInstance> riIter = train.getRouteInstances().listIterator();
		while(riIter.hasNext()) {
			RouteInstance ri = riIter.next();
			// Routes before the one holding the target are dropped whole; the route holding it is
			// cut at the target and turns removeRoute off for all later routes.
			if (ri.getTimingPointInstances().stream()
				.anyMatch(tpi -> tpi.equals(targetTpi))) {
				for (TdsInstance tdsi : ri.retainFromTimingPoint(targetTpi)) {
					toClear.add(tdsi.getTds());
					// A TDS cleared by a retained instance no longer needs clearing here, so it
					// leaves the list.
					toClear.removeAll(tdsi.getClearingTdss().keySet());
				}
				removeRoute = false;			
			}
			if (removeRoute) {
				for (TdsInstance tdsi : ri.getTdsInstances()) {
					toClear.add(tdsi.getTds());
					toClear.removeAll(tdsi.getClearingTdss().keySet());
				}
				riIter.remove();
			}
			else {
				for (TdsInstance tdsi : ri.getTdsInstances()) {					
					// Clearing events in kept instances that refer to dropped TDS are deleted;
					// once none are left to match, the later routes need no scan.
					List<Tds> s = tdsi.getClearingTdss().keySet().stream().filter(tds -> toClear.contains(tds)).collect(Collectors.toList());
					toClear.removeAll(s);
					s.forEach(tds -> tdsi.getClearingTdss().remove(tds));
				}
				if (toClear.isEmpty())
					break;
			}
		}
		
		//reserve the routes whose reservation preceded the new start.
		//Iterate the leftover routes in inverse order
		List<Route> toReserve = new LinkedList<>();
		// Walking backwards, a route stays in toReserve only if no remaining instance at or after
		// it reserves it, i.e. its reservation happened before the new start.
		riIter = train.getRouteInstances().listIterator(train.getRouteInstances().size());
		while(riIter.hasPrevious()) {
			RouteInstance ri  = riIter.previous();
			toReserve.add(ri.getRoute());
			ri.getTdsInstances().forEach(tdsi -> toReserve.removeAll(tdsi.getReservingRoutes().keySet()));
		}
		toReserve.forEach(route -> {
			//reserve from the beginning for a time of 0. 
			train.getRouteInstances().get(0).getTdsInstances().get(0).getReservingRoutes().put(route, 0);
		});
	}

	/** 
	 * Retain all running elements which are either traversed before the specified location (included)
	 * or are connected, directly or through a long sequence of links where a continuous
	 * failure can stop the train to reach the location.
	 */
	public void retainUntilLocation(String locationId) {		
		//starting from the last location is also ok
		int untilPass =
				train.getTimingPoints().stream()
				.map(tpi -> tpi.getLocationId())
				.collect(Collectors.toList())
				.lastIndexOf(locationId);
		if (untilPass >= 0) {
			this.retainUntilPassage(untilPass);
		}
		else {
			logger.warn("Location {} not found in train {}", locationId, train.getTrainId());
		}
	}

	/** 
	 * Retain all running elements which are either traversed before the specified timing point (included)
	 * or are connected, directly or through a long sequence of links where a continuous
	 * failure can stop the train to reach the timing point.
	 */
	public void retainUntilPassage(int passIdx) {
		TimingPointInstance targetTpi = train.getTimingPoints().get(passIdx);
		
		//remove the elements which doesn't contain the target timing point
		//in reverse order
		ListIterator<RouteInstance> riIter = 
				train.getRouteInstances().listIterator(train.getRouteInstances().size());
		// Scans from the end and stops at the first route holding the target, so later routes are
		// removed and earlier ones are untouched.
		while(riIter.hasPrevious()) {
			RouteInstance ri = riIter.previous();
			if (ri.getTimingPointInstances().stream()
					.anyMatch(tpi -> tpi.equals(targetTpi)))
			{
				//Contains. Set it as last element. Take the element and stop
				ri.retainUntilTimingPoint(targetTpi);
				break;
			}
			else {
				//Remove the element
				riIter.remove();
			}
		}
		
		//Remove reservations of other routes after the effectively used
		List<Route> reservedRoutes = new LinkedList<>();
		List<Tds> tdsToClear = new LinkedList<>();
		// After the loop, tdsToClear holds the kept TDS that no kept instance clears, and
		// reservedRoutes holds reserved routes not run by the train.
		for (RouteInstance ri : train.getRouteInstances()) {
			for (TdsInstance tdsi: ri.getTdsInstances()) {
				tdsToClear.add(tdsi.getTds());
				tdsToClear.removeAll(tdsi.getClearingTdss().keySet());
				reservedRoutes.addAll(tdsi.getReservingRoutes().keySet());
			}
			reservedRoutes.remove(ri.getRoute());
		}

		List<TdsInstance> tdsiList = train.getTdsInstancesAsList();
		ListIterator<TdsInstance> iter = tdsiList.listIterator(tdsiList.size());
		// Reservations of routes not run are removed from the latest reserving instance first;
		// each route is removed from one instance only.
		while (iter.hasPrevious()) {
			TdsInstance tdsi = iter.previous();
			Iterator<Route> rIter = reservedRoutes.iterator();
			while(rIter.hasNext()) {
			  Route r = rIter.next();
			  if (Objects.nonNull(tdsi.getReservingRoutes().remove(r)))
				  rIter.remove();
			}
			if (reservedRoutes.isEmpty())
				break;
		} 	
		
		//append a new releasing event.
		//All TDS in routeInstances set to be cleared in completely removed TdsInstances (so that they never clear)
		//or in the last retained TdsInstance
		TdsInstance lastTdsi = tdsiList.get(train.getTdsInstancesAsList().size()-1);
		int clearTime = lastTdsi.getTimingPoints().get(lastTdsi.getTimingPoints().size()-1).getRunTimeToTimingPoint();
		tdsToClear.forEach(tds -> lastTdsi.getClearingTdss().put(tds, clearTime));
		
		//Ensure that every TdsInstance has a following releasing TDS
		List<TdsInstance> notReleased = new ArrayList<>();
		for (int i = 0; i < tdsiList.size(); i++) {
			boolean found = false;
			for (int j = i; j < tdsiList.size(); j++) {
				// The search starts at i itself, so an instance whose releasing refers to its own
				// TDS counts as released.
				if (tdsiList.get(j).getTds().equals(tdsiList.get(i).getReleasing().getReferenceTds())) {
					found = true;
					break;
				}
			}
			if (!found) 
				notReleased.add(tdsiList.get(i));
		}
		
		for (TdsInstance tdsi : notReleased) {
			// The last instance releases after clearing its own TDS; earlier ones release with the
			// following TDS at offset 0.
			if (tdsi.equals(lastTdsi))
				lastTdsi.setReleasing(TdsReleasing.afterClearing(lastTdsi.getTds(), 0));
			else
				tdsi.setReleasing(TdsReleasing.withFollowingTds(tdsi.getTds(), 0));
		}
	}
		
	/** Stretch the timings of the tds instances needed to go from tpi1 to tpi2 by the specified factor.
	 * Timing points t1 and t2 must be located along the route traversed by the train, t1 before t2.
	 * Note: this just affects the running and stopping times.	
	 * @param tpi1
	 * @param tpi2
	 * @param factor Factor applied to the timings between tpi1 and tpi2
	 */
	public void stretchBetweenTimingPointsByFactor(TimingPointInstance tpi1, TimingPointInstance tpi2, double factor) {
		boolean tpi1Reached = false;
		// Stretching starts in the TDS holding tpi1 and ends in the TDS holding tpi2. TDS in
		// between are stretched whole. If both are in the same TDS, only stretchFromTimingPoint
		// runs there, and the loop stops right after it. If tpi2 is never
		// reached, every TDS after tpi1 is stretched.
		for (TdsInstance tdsi :train.getTdsInstancesAsList()) {
			if (tdsi.getTimingPoints().contains(tpi1)) {
				tdsi.stretchFromTimingPoint(tpi1, factor);
				tpi1Reached = true;
				if (tdsi.getTimingPoints().contains(tpi2))
					break;
			}
			if (tpi1Reached && tdsi.getTimingPoints().contains(tpi2)) {
				tdsi.stretchUntilTimingPoint(tpi2, factor);
				break;
			}
			if (tpi1Reached && !tdsi.getTimingPoints().contains(tpi1) && !tdsi.getTimingPoints().contains(tpi2))
				tdsi.stretch(factor);
		}
	}
	
	/**
	 * Both locations resolve to their first passage; a missing one throws before anything is
	 * stretched.
	 */
	public void stretchBetweenLocationsByFactor(String locId1, String locId2, double factor) throws MicroAggrModelException {
		//retrieve the needed timingPointInstances
		TimingPointInstance tpi1 = train.getTimingPoints().stream().filter(tpi -> tpi.getLocationId().equals(locId1))
				.findFirst().orElseThrow(() -> new MicroAggrModelException("Impossible to retrieve a timing point with location Id "+locId1));
		TimingPointInstance tpi2 = train.getTimingPoints().stream().filter(tpi -> tpi.getLocationId().equals(locId2))
				.findFirst().orElseThrow(() -> new MicroAggrModelException("Impossible to retrieve a timing point with location Id "+locId2));
		
		this.stretchBetweenTimingPointsByFactor(tpi1, tpi2, factor);
	}
	
	
	/** Iteratively stretch the running times of the train between tpi1 and tpi2 until the arrival time at tpi2
	 * is within the tolerance around the desired arrival time, for at most 100 iterations.
	 * A factor between 0.85 and 1.15 is applied each time.
	 * @param tpi1 Timing point where the stretching starts
	 * @param tpi2 Timing point of interest
	 * @param desiredArr Desired arrival time at tpi2
	 * @param tol Tolerance in [s] around the desired arrival time
	 */
	void stretchBetweenTimingPointsToArrival(TimingPointInstance tpi1, TimingPointInstance tpi2, int desiredArr, int tol) {
		int iterCount = 0;
		int maxIter = 100;
		while(Math.abs(train.getArrivalTime(tpi2)-desiredArr) > tol) {
			int currentArrival = train.getArrivalTime(tpi2);
			int currentRunTime = currentArrival - train.getDepartureTime(tpi1);
			// Scales the tpi1->tpi2 run time so the arrival lands on desiredArr. Example: run 200
			// s arriving 40 s late gives 160/200 = 0.8, clamped to 0.85. A zero run time makes the
			// factor infinite or NaN.
			double factor = ((double) currentRunTime + (desiredArr - currentArrival)) / currentRunTime;
			factor = Math.min(factor, 1.15);
			factor = Math.max(factor, 0.85);
						
			train.stretchBetweenTimingPointsByFactor(tpi1, tpi2, factor);
			
			iterCount++;
			if (iterCount >= maxIter)
				break;
		}
		int delta = train.getArrivalTime(tpi2)-desiredArr;
		// Logs the remaining deviation, tolerance and iteration count on every call, not only on
		// failure.
		logger.warn("{}, {}->{}:  {}  /  {} ({})", 
				train.getTrainId(), tpi1.getLocationId(), tpi2.getLocationId(),
				delta, tol, iterCount);				
		if (iterCount >= maxIter) {
			int i = 0;
		}
	}
	
}
