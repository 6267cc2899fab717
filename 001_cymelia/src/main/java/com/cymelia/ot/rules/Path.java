/*
 * Holds one named path from a trafIT document, with its ordered routes; toString returns name.
 */
package com.cymelia.ot.rules;

import java.util.LinkedList;

public
class Path {
	public String				name;
	public String				documentName;
	public String				id;
	public LinkedList<Route>	routes;
	public int				idBinarioStart;
	public int				idBinarioStop;
	public Path() {
		routes=new LinkedList<Route>();
	}
	public String toString() {
		return name;
	}
}
