package com.cyrilia.microaggr.model;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.cyrilia.microaggr.model.RouteInstance.TdsInstance;
import com.cyrilia.microaggr.model.RouteInstance.TimingPointInstance;

/**
 * A train is a path of RouteInstances whose timings are relative to baseTime; derived times are
 * recomputed by walking that path, never stored.
 */
public class Train {
	
	private static final Color DEFAULT_TRAIN_COLOR = Color.DARK_GRAY;

	private final String trainId;
	/** The planned journey */
	private Journey journey;
	/** The base time in [s] to which the times in the RouteInstances are relative */
	private int baseTime = 0;
	/** The path along the infrastructure, as the ordered RouteInstances from start to end.
	 */
	private final List<RouteInstance> routeInstances;
	/** The color of this train for graphical rendering */
	private Color color = DEFAULT_TRAIN_COLOR;
		
	private Train(String trainId, Journey journey, int baseTime, List<RouteInstance> routeInstances, Color color) {
		this.trainId = trainId;
		this.journey = journey;
		this.baseTime = baseTime;
		this.routeInstances = routeInstances;
		this.color = color;
	}

	/**
	 * Starts without a journey, with base time 0 and the default color; the given list is kept as
	 * is, not copied.
	 */
	public Train(String trainId, List<RouteInstance> journeyInstance) {
		this(trainId, null, 0, journeyInstance, DEFAULT_TRAIN_COLOR);
	}
	
	public String getTrainId() {
		return trainId;
	}
		
	public Journey getJourney() {
		return journey;
	}
	
	public List<RouteInstance> getRouteInstances() {
		return routeInstances;
	}
	
	/**
	 * One LocationTiming per timing point in traversal order, so a location shared by successive
	 * TDS appears twice.
	 */
	public List<LocationTiming> getLocationTimings() {
		return getTimingPoints().stream().map(tpi -> tpi.getLocationTiming()).collect(Collectors.toList());
	}
	
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getBaseTime() {
		return baseTime;
	}

	public void setBaseTime(int baseTime) {
		this.baseTime = baseTime;
	}
	
	public List<TdsInstance> getTdsInstancesAsList()  {
		List<TdsInstance> list = new ArrayList<>();
		// Flattens the routes in order, so the result follows traversal order across route
		// boundaries.
		routeInstances.forEach(ri -> list.addAll(ri.getTdsInstances()));
		return list;
	}
	
	@Override
	public String toString() {
		return trainId;
	}
	
	/** Returns a new list containing all timing points along the path traversed by this train.
	 * A timing point shared by successive TDS occurs twice. To use its methods on the same object,
	 * consider storing a temporary mapping after retrieving this list once.
	 * @return a new list of TimingPointInstance objects ordered by "traversal sequence"
	 */
	public List<TimingPointInstance> getTimingPoints() {
		List<TimingPointInstance> list = new ArrayList<>();
		for (RouteInstance routeInst : routeInstances) 
			for (TdsInstance tdsInst : routeInst.getTdsInstances()) 
				list.addAll(tdsInst.getTimingPoints());
		return list;
	}
	
	Train withId(String id) {
		return new Train(id, this.journey, this.baseTime, this.routeInstances, this.color);
	}
	
	/**
	 * Mutates and returns this object, unlike withId, which builds a new Train sharing the same
	 * route list.
	 */
	public Train withColor(Color color) {
		this.color = color;
		return this;
	}
	
	/**
	 * Moves the whole train in time: every derived arrival shifts by delta because all times are
	 * relative to baseTime.
	 */
	public Train shift(int delta) {
		this.baseTime += delta;
		return this;
	}
	
	/** Returns a copy of this object with copied route instances. The journey is just referenced.
	 */
	Train copy() {
		return new Train(
				this.trainId, 
				this.journey, 
				this.baseTime, 
				this.routeInstances.stream().map(RouteInstance::copy).collect(Collectors.toList()), 
				this.color
				);
	}
	
	public List<Tds> __getTdssBetweenLocations__(String fromLocationId, String toLocationId) {
		List<Tds> myTdss = new ArrayList<>();
		boolean doRecord = false;
		// Recording starts at the first TDS containing the from-location and includes the TDS
		// containing the to-location; if the to-location comes first, the loop stops before
		// anything is recorded.
		for (TdsInstance tdsi : this.getTdsInstancesAsList()) {
			if (tdsi.getTimingPoints().stream().anyMatch(tpi -> tpi.getLocationId().equals(fromLocationId)))
				doRecord = true;
			if (doRecord)
				myTdss.add(tdsi.getTds());
			if (tdsi.getTimingPoints().stream().anyMatch(tpi -> tpi.getLocationId().equals(toLocationId)))
				break;
		}
		return myTdss;
	}
	
	public List<TdsInstance> __getTdssInstances__(String tdsId) {
		return this.getTdsInstancesAsList().stream()
		.filter(tdsi -> tdsi.getTds().getTdsId().equals(tdsId))
		.collect(Collectors.toList());
	}
	
	public TrainEditor getTrainEditor() {
		return new TrainEditor(this);
	}
	
	public void retainFromLocation(String locationId) {
		this.getTrainEditor().retainFromLocation(locationId);
	}
	
	public void retainFromPassage(int passIdx) {
		this.getTrainEditor().retainFromPassage(passIdx);
	}
	
	/** Retain all running elements which are traversed up to the specified timing point
	 */
	public void retainUntilPassage(int passIdx){
		this.getTrainEditor().retainUntilPassage(passIdx);
	}
	
	public void retainUntilLocation(String locationId) {
		this.getTrainEditor().retainUntilLocation(locationId);
	}
	
	/**
	 * Sums baseTime plus the full run and stop time of every TDS before the one holding tpi, then
	 * the stops before tpi inside it and tpi's own run time. Example: base 100, one earlier TDS
	 * with run 60 and stops 10, tpi at run 20 with no earlier stops gives 190. If tpi is never
	 * found, the total time of the whole path is returned.
	 */
	public int getArrivalTime(TimingPointInstance tpi) {
		int arrTime = baseTime;
		boolean found = false;
		
		for (RouteInstance ri : this.routeInstances) {
			for (TdsInstance tdsi : ri.getTdsInstances()) {
				if (tdsi.getTimingPoints().contains(tpi)) {
					for (TimingPointInstance tpii : tdsi.getTimingPoints()) {
						if (tpii.equals(tpi))
							break;
						arrTime += tpii.getLocationTiming().getStopTime();
					}
					arrTime += tpi.getRunTimeToTimingPoint();
					found = true;
					break;
				}
				arrTime += tdsi.getRunTime();				
				arrTime += tdsi.getTimingPoints().stream()
				.mapToInt(tpii -> tpii.getLocationTiming().getStopTime())
				.sum();
			}
			if (found)
				break;
		}
		
		return arrTime;
	}
	
	public int getDepartureTime(TimingPointInstance tpi) {
		// Departure equals arrival plus the dwell at that timing point.
		return this.getArrivalTime(tpi) + tpi.getLocationTiming().getStopTime();
	}
	
	public void stretchBetweenTimingPointsByFactor(TimingPointInstance tpi1, TimingPointInstance tpi2, double factor) {
		this.getTrainEditor().stretchBetweenTimingPointsByFactor(tpi1, tpi2, factor);
	}
	
	public void stretchBetweenTimingPointsToArrival(TimingPointInstance tpi1, TimingPointInstance tpi2, int desiredArr) {
		// Uses a default tolerance of 30 s.
		this.stretchBetweenTimingPointsToArrival(tpi1, tpi2, desiredArr, 30);
	}
	
	public void stretchBetweenTimingPointsToArrival(TimingPointInstance tpi1, TimingPointInstance tpi2, int desiredArr, int tol) {
		this.getTrainEditor().stretchBetweenTimingPointsToArrival(tpi1, tpi2, desiredArr, tol);
	}	
		
	public void stretchBetweenLocationsByFactor(String locId1, String locId2, double factor) throws MicroAggrModelException {
		this.getTrainEditor().stretchBetweenLocationsByFactor(locId1, locId2, factor);
	}
		
}
