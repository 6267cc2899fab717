/*
 * Pairs a route ID with an optional minimal length, written as one routeExclusionCondition.
 */
package com.cymelia.ot.rules;

public
class RuleExclusionCondition {
	public String		routeID;
	public Integer	minimalLength;
	public RuleExclusionCondition(String routeID, Integer minimalLength) {
		super();
		this.routeID = routeID;
		this.minimalLength = minimalLength;
	}
}
