/*
 * Corridor identified by numeric id and UUID, exposing its ordered list of arcs.
 */
package com.cymelia.strutture;

import java.util.LinkedList;

public interface IDatiCorridoio {
	
	public int getID();
	public String getNomeCorridoio();
	public String getUUID();
	public boolean isNuovo();
	
	public LinkedList<DatiCorridoioArco> getDatiCorridoioArchi();
}
