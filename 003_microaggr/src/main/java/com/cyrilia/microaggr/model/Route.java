/*
 * Holds a route's id, start and end main signals and its set of tds. Routes made with the public
 * constructor start with an empty set. getTdss returns that set itself, so callers fill the route
 * through it. toStartRoute derives a variant with no start signal, whose id is built from its tds
 * ids and the end signal id.
 */
package com.cyrilia.microaggr.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class Route {
	private final String routeId;
	private final MainSignal startSignal;
	private final MainSignal endSignal; 
	private final Set<Tds> tdss;
	
	/**
	 * Example: tds ids A and B with end signal S1 give "START[A,B]-S1". The order follows the
	 * collection's iteration.
	 */
	public final static String getStartRouteUniqueId(Collection<String> tdsIds, String endSignalId) {
		return "START["+String.join(",", tdsIds)+"]-"+endSignalId;
	}

	public Route(String routeId,
			MainSignal startSignal,
			MainSignal endSignal
			) {
		this(routeId, startSignal, endSignal, new HashSet<>());
	}
	
	private Route(String routeId,
			MainSignal startSignal,
			MainSignal endSignal,
			Set<Tds> tdss
			) {	
		this.routeId = routeId;
		this.startSignal = startSignal;
		this.endSignal = endSignal;
		this.tdss = tdss;
	}

	public String getRouteId() {
		return routeId;
	}

	public MainSignal getStartSignal() {
		return startSignal;
	}

	public MainSignal getEndSignal() {
		return endSignal;
	}

	public Set<Tds> getTdss() {
		return tdss;
	}
	
	@Override
	public String toString() {
		return routeId;
	}
	
	/**
	 * Copies withTdss into a new set, so later changes to the argument do not reach the route. The
	 * start signal is MainSignal.None() and the end signal is kept.
	 */
	Route toStartRoute(Collection<Tds> withTdss) {
		return new Route(
				getStartRouteUniqueId(withTdss.stream().map(tds -> tds.getTdsId()).collect(Collectors.toList()) , endSignal.getMainSignalId()),
				MainSignal.None(),
				endSignal,
				new HashSet<>(withTdss));
	}
}
