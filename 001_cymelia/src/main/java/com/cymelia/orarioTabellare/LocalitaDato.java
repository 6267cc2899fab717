/*
 * One timetable row: a locality id, an arrival flag and an arc id.
 */
package com.cymelia.orarioTabellare;

public class LocalitaDato {
	public int idLocalita;
	public boolean arrivo;
	public int idArco;
}
