package com.cymelia.ot.rules;

/**
 * A route of a path, as read from the trafIT file.
 */
public
class Route {
	public String	documentname;
	public String	id;
	public String	name;
	public Route() {
	}
	public String toString() {
		return name;
	}
}
