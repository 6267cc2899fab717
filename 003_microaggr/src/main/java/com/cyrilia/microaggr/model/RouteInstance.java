package com.cyrilia.microaggr.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

/**
 * One run of a train over a {@link Route}: the ordered {@link TdsInstance}s the train occupies
 * along the route, each with its running time and the {@link TimingPointInstance}s inside it.
 * <p>
 * Times inside a TdsInstance are running times in seconds from the moment the train enters its
 * Tds, with the stops left out: a stop at a timing point adds its stop time to every later time.
 */
public class RouteInstance {

	private Route route;
	/**
	 * Traversal order matters: the retain methods cut this list by position.
	 */
	private List<TdsInstance> tdsInstances = new ArrayList<>();

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public List<TdsInstance> getTdsInstances() {
		return tdsInstances;
	}

	/**
	 * Keeps the given list itself.
	 */
	public void setTdsInstances(List<TdsInstance> tdsInstances) {
		this.tdsInstances = tdsInstances;
	}

	/**
	 * Creates a TdsInstance of this route instance; it is not added to the list (see
	 * {@link #setTdsInstances(List)}).
	 */
	public TdsInstance createTdsInstance() {
		return new TdsInstance();
	}

	/**
	 * @return a new list of the timing points of all the TdsInstances, in traversal order
	 */
	public List<TimingPointInstance> getTimingPointInstances() {
		// The list is new, but the timing points are the same objects, so changes to them show in
		// this route instance.
		return tdsInstances.stream()
				.flatMap(tdsi -> tdsi.getTimingPoints().stream())
				.collect(Collectors.toList());
	}

	/**
	 * Drops everything this route instance runs before the timing point: the TdsInstances before
	 * the one holding it, and in that one the timing points before it; the times of that
	 * TdsInstance then count from the timing point.
	 *
	 * @param tpi a timing point of this route instance
	 * @return the dropped TdsInstances, in traversal order (empty if tpi is not found)
	 */
	public List<TdsInstance> retainFromTimingPoint(TimingPointInstance tpi) {
		List<TdsInstance> removed = new ArrayList<>();
		// Found by identity, since TimingPointInstance does not override equals.
		int k = indexOfTdsInstanceWith(tpi);
		if (k < 0)
			return removed;
		
		// The dropped instances are copied out before the view is cleared; clearing first would
		// leave removed empty.
		removed.addAll(tdsInstances.subList(0, k));
		tdsInstances.subList(0, k).clear();
		
		// After the clear, the instance holding tpi is always at index 0.
		TdsInstance tdsi = tdsInstances.get(0);
		// Read before remap, which also moves tpi itself to 0.
		int r0 = tpi.getRunTimeToTimingPoint();
		tdsi.getTimingPoints().subList(0, tdsi.getTimingPoints().indexOf(tpi)).clear();
		// Clearings and reservations before the point clamp to 0. E.g. with r0 = 120, a run time
		// of 300 becomes 180 and a clearing at 60 becomes 0.
		tdsi.remap(x -> Math.max(0, x - r0));
		return removed;
	}

	/**
	 * Drops everything this route instance runs after the timing point: the TdsInstances after
	 * the one holding it, and in that one the timing points after it; that TdsInstance then ends
	 * at the timing point.
	 *
	 * @param tpi a timing point of this route instance
	 */
	public void retainUntilTimingPoint(TimingPointInstance tpi) {
		int k = indexOfTdsInstanceWith(tpi);
		if (k < 0)
			return;
		
		// The instance holding tpi is kept; only the ones after it go.
		tdsInstances.subList(k + 1, tdsInstances.size()).clear();
		
		TdsInstance tdsi = tdsInstances.get(k);
		List<TimingPointInstance> tps = tdsi.getTimingPoints();
		// tpi itself stays as the last timing point.
		tps.subList(tps.indexOf(tpi) + 1, tps.size()).clear();
		int end = tpi.getRunTimeToTimingPoint();
		// Later times clamp to the point. E.g. with end = 120, a run time of 300 and a clearing at
		// 200 both become 120.
		tdsi.remap(x -> Math.min(x, end));
	}

	private int indexOfTdsInstanceWith(TimingPointInstance tpi) {
		// Returns the first instance holding tpi.
		for (int i = 0; i < tdsInstances.size(); i++)
			if (tdsInstances.get(i).getTimingPoints().contains(tpi))
				return i;
		return -1;
	}

	/**
	 * Returns a copy with copied TdsInstances, timing points and location timings; the route, the
	 * Tdss and the releasings are shared.
	 */
	RouteInstance copy() {
		// Package-private: callers outside the package use getters to build their own instances.
		RouteInstance copy = new RouteInstance();
		copy.route = route;
		for (TdsInstance tdsi : tdsInstances)
			copy.tdsInstances.add(tdsi.copyInto(copy));
		return copy;
	}
	
	@Override
	public String toString() {
		return String.valueOf(route);
	}

	/**
	 * The occupation of one Tds by the train within this route instance.
	 */
	public class TdsInstance {

		private Tds tds;
		/** Running time from entering the Tds to entering the next one, stops left out */
		private int runTime;
		private List<TimingPointInstance> timingPoints = new ArrayList<>();
		/** Tdss (this one or preceding ones) the train clears here, with the clearing running time */
		private Map<Tds, Integer> clearingTdss = new HashMap<>();
		/** Routes the train reserves here, with the reservation running time */
		private Map<Route, Integer> reservingRoutes = new HashMap<>();
		private TdsReleasing releasing;

		/**
		 * Private, so new instances come only from createTdsInstance or a copy, always bound to an
		 * owning route instance.
		 */
		private TdsInstance() {
		}

		public RouteInstance getRouteInstance() {
			return RouteInstance.this;
		}

		public Tds getTds() {
			return tds;
		}

		public void setTds(Tds tds) {
			this.tds = tds;
		}

		public int getRunTime() {
			return runTime;
		}

		public void setRunTime(int runTime) {
			this.runTime = runTime;
		}

		public List<TimingPointInstance> getTimingPoints() {
			return timingPoints;
		}

		/**
		 * Keeps the given list itself, so later changes to it show here.
		 */
		public void setTimingPoints(List<TimingPointInstance> timingPoints) {
			this.timingPoints = timingPoints;
		}

		public Map<Tds, Integer> getClearingTdss() {
			return clearingTdss;
		}

		/**
		 * Keeps the given map itself, so later changes to it show here.
		 */
		public void setClearingTdss(Map<Tds, Integer> clearingTdss) {
			this.clearingTdss = clearingTdss;
		}

		public Map<Route, Integer> getReservingRoutes() {
			return reservingRoutes;
		}

		/**
		 * Keeps the given map itself, so later changes to it show here.
		 */
		public void setReservingRoutes(Map<Route, Integer> reservingRoutes) {
			this.reservingRoutes = reservingRoutes;
		}

		public TdsReleasing getReleasing() {
			return releasing;
		}

		public void setReleasing(TdsReleasing releasing) {
			this.releasing = releasing;
		}

		/**
		 * The stops made in this Tds before the train clears {@code clearedTds}: their stop times
		 * delay the clearing. A stop exactly at the clearing running time comes after it.
		 *
		 * @param clearedTds a key of {@link #getClearingTdss()}
		 * @throws MicroAggrModelException if this TdsInstance does not clear it
		 */
		public List<TimingPointInstance> getStopsAffectingTdsClearance(Tds clearedTds) throws MicroAggrModelException {
			Integer clearingTime = clearingTdss.get(clearedTds);
			if (clearingTime == null)
				throw new MicroAggrModelException("Tds " + clearedTds + " is not cleared in tds instance " + this);
			return timingPoints.stream()
					.filter(tpi -> tpi.isStop() && tpi.getRunTimeToTimingPoint() < clearingTime)
					.collect(Collectors.toList());
		}

		/**
		 * The stops made in this Tds up to the reservation of {@code route}: their stop times
		 * delay the reservation. A reservation at a stop's running time is made when the train
		 * leaves the stop.
		 *
		 * @param route a key of {@link #getReservingRoutes()}
		 * @throws MicroAggrModelException if this TdsInstance does not reserve it
		 */
		public List<TimingPointInstance> getStopsAffectingRouteReserve(Route route) throws MicroAggrModelException {
			Integer reserveTime = reservingRoutes.get(route);
			if (reserveTime == null)
				throw new MicroAggrModelException("Route " + route + " is not reserved in tds instance " + this);
			return timingPoints.stream()
					.filter(tpi -> tpi.isStop() && tpi.getRunTimeToTimingPoint() <= reserveTime)
					.collect(Collectors.toList());
		}

		/**
		 * Multiplies every running time of this Tds by the factor.
		 */
		public void stretch(double factor) {
			// Rounds to whole seconds. E.g. factor 1.5 turns 101 into 152 (151.5 rounded).
			remap(x -> (int) Math.round(x * factor));
		}

		/**
		 * Multiplies by the factor the running times after the timing point; the part before it
		 * stays.
		 */
		public void stretchFromTimingPoint(TimingPointInstance tpi, double factor) {
			int r0 = tpi.getRunTimeToTimingPoint();
			// E.g. r0 = 100, factor 2: 80 stays 80 and 150 becomes 200.
			remap(x -> x <= r0 ? x : r0 + (int) Math.round((x - r0) * factor));
		}

		/**
		 * Multiplies by the factor the running times up to the timing point; the part after it
		 * moves by the same amount as the timing point.
		 */
		public void stretchUntilTimingPoint(TimingPointInstance tpi, double factor) {
			int r0 = tpi.getRunTimeToTimingPoint();
			// The amount the timing point moves, e.g. r0 = 100 and factor 2 give a shift of 100.
			int shift = (int) Math.round(r0 * factor) - r0;
			// The point itself takes the first branch, giving round(r0 * factor) = r0 + shift,
			// which matches the later times. E.g. 50 becomes 100 and 150 becomes 250.
			remap(x -> x <= r0 ? (int) Math.round(x * factor) : x + shift);
		}

		/**
		 * Applies a change of running time to the run time, the timing points, the clearings and
		 * the reservations alike.
		 */
		private void remap(IntUnaryOperator m) {
			// The timing points, clearings and reservations must all go through the same mapping,
			// or their running times no longer line up with the run time.
			runTime = m.applyAsInt(runTime);
			timingPoints.forEach(tpi -> tpi.setRunTimeToTimingPoint(m.applyAsInt(tpi.getRunTimeToTimingPoint())));
			clearingTdss.replaceAll((k, v) -> m.applyAsInt(v));
			reservingRoutes.replaceAll((k, v) -> m.applyAsInt(v));
		}

		private TdsInstance copyInto(RouteInstance owner) {
			// Built through the owner, so the copy belongs to the new route instance.
			TdsInstance copy = owner.new TdsInstance();
			copy.tds = tds;
			copy.runTime = runTime;
			copy.releasing = releasing;
			// New maps, so remapping the copy leaves this instance's maps as they were.
			copy.clearingTdss = new HashMap<>(clearingTdss);
			copy.reservingRoutes = new HashMap<>(reservingRoutes);
			for (TimingPointInstance tpi : timingPoints)
				copy.timingPoints.add(tpi.copyInto(owner));
			return copy;
		}

		@Override
		public String toString() {
			return String.valueOf(tds);
		}
	}

	/**
	 * The passage of the train at a location (station or timing point) inside a Tds.
	 */
	public class TimingPointInstance {

		/** Running time from entering the Tds, stops before this point left out */
		private int runTimeToTimingPoint;
		private String locationId;
		private String trackId;
		private LocationTiming locationTiming;

		public int getRunTimeToTimingPoint() {
			return runTimeToTimingPoint;
		}

		public void setRunTimeToTimingPoint(int runTimeToTimingPoint) {
			this.runTimeToTimingPoint = runTimeToTimingPoint;
		}

		public String getLocationId() {
			return locationId;
		}

		public void setLocationId(String locationId) {
			this.locationId = locationId;
		}

		public void setTrackId(String trackId) {
			this.trackId = trackId;
		}

		public LocationTiming getLocationTiming() {
			return locationTiming;
		}

		public void setLocationTiming(LocationTiming locationTiming) {
			this.locationTiming = locationTiming;
		}

		public boolean isStop() {
			// Depends on the location timing being set; a null one fails here.
			return locationTiming.isStop();
		}

		private TimingPointInstance copyInto(RouteInstance owner) {
			TimingPointInstance copy = owner.new TimingPointInstance();
			copy.runTimeToTimingPoint = runTimeToTimingPoint;
			copy.locationId = locationId;
			copy.trackId = trackId;
			// Copied, so changing the timing of the copy leaves this instance's timing as it was.
			copy.locationTiming = locationTiming.copy();
			return copy;
		}

		@Override
		public String toString() {
			return locationId;
		}
	}
}
