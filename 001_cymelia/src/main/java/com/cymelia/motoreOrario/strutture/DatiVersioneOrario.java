/*
 * Plain holder for one timetable version: id, user and timestamp.
 */
package com.cymelia.motoreOrario.strutture;

import java.util.Date;

public class DatiVersioneOrario {

	public int idVersione;
	public String utente;
	public Date timestamp;

}
