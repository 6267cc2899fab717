package com.cymelia.importazioni.otxml;

import java.util.LinkedList;

/**
 * Oggetto contenente i principali dati di una Timetable ferroviaria
 */
class Timetable {
	
	/**
	 * Lista di Course per questo oggetto {@link #Timetable()}
	 */
	LinkedList<Course> courses;
	
	/**
	 * Inizializza la lista dei Course
	 */
	Timetable() {
		// The list starts empty; the handler appends courses in document order.
		this.courses = new LinkedList<Course>();
	}
	
	/**
	 * Corsa di un treno
	 */
	protected class Course {
		
		/**
		 * Identificativo del treno
		 */
		String id;

		/**
		 * Lista delle fermate del treno
		 */
		LinkedList<TimetableEntry> entries;
		
		/**
		 * Inizializzazione delle liste
		 */
		Course() {
			// Entries are appended in document order, so their order follows the stops in the
			// file.
			entries = new LinkedList<TimetableEntry>();
		}
	}

	/**
	 * Fermata di un treno OT
	 */
	protected class TimetableEntry {
		
		/**
		 * true se l'attributo stopInformation della fermata vale "yes"
		 */
		boolean stopInformation;
		
		/**
		 * Codice identificativo di fermata (stazione)
		 */
		String stationID;
		
		/**
		 * Orario di entrata in stazione
		 */
		String arrivalTime;

		/**
		 * Orario di uscita da stazione
		 */
		String departureTime;
	}
}
