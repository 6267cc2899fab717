/*
 * Parses an OTXML file with SAX into a Timetable of courses, each holding a list of stop entries.
 * Each course element appends a new course and each timetableEntry appends an entry to the latest
 * course. startElement marks which text field the following characters calls fill, and endElement
 * clears that mark. Text always goes into the last course or the last entry of the last course.
 */
package com.cymelia.importazioni.otxml;

import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler per la lettura dei file .xml in formato OTXML
 */
public class OTXMLHandler extends DefaultHandler {
	
	private final Timetable timetable = new Timetable();

	/**
	 * Legge il file specificato e lo salva in un oggetto Timetable
	 * @param fileName Nome del file contenente la timetable
	 * @return Timetable, oppure null in caso di errore
	 */
	protected static Timetable getTimetable(String fileName) {
		// Each call uses a new handler, so the result holds only this file's data; any parser
		// setup, SAX or I/O error gives null.
		try {
			SAXParserFactory spfac = SAXParserFactory.newInstance();
			// External general and parameter entities are not resolved, and no external DTD is
			// loaded while parsing.
			spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spfac.newSAXParser();
			OTXMLHandler handler = new OTXMLHandler();
			sp.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			sp.parse(fileName, handler);
			return handler.timetable;
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			return null;
		}
	}
	
	private OTXMLHandler() {
	}
	
	private enum Elemento {
		nessuno,
		courseID,
		stationID,
		arrivalTime,
		departureTime
	};
	
	Elemento elemento = Elemento.nessuno;
	
	/**
	 * True until the first text chunk of the current element. SAX may split one text into several
	 * characters calls, so the first chunk replaces the field and later ones append; for example
	 * "08:1" then "5" gives "08:15".
	 */
	private boolean primoFrammento = true;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		primoFrammento = true;
		switch (qName) {
			case "course" :
				this.timetable.courses.addLast(this.timetable.new Course());
				break;
			case "timetableEntry" :
				// Entries and text fields are written to the last course in the list, so they
				// assume a course element was opened earlier; otherwise LinkedList.getLast throws
				// NoSuchElementException.
				this.timetable.courses.getLast().entries.addLast(this.timetable.new TimetableEntry());
				// True only when the attribute is exactly "yes"; a missing attribute gives false.
				this.timetable.courses.getLast().entries.getLast().stopInformation
						= "yes".equals(attributes.getValue("stopInformation"));
				break;
			case "courseID" :
				elemento = this.timetable.courses.getLast().id == null ? Elemento.courseID : Elemento.nessuno;	//mantiene solo il primo courseID del course
				break;
			case "stationID" :
				elemento = Elemento.stationID;
				break;
			case "arrivalTime" :
				elemento = Elemento.arrivalTime;
				break;
			case "departureTime" :
				elemento = Elemento.departureTime;
				break;
			default :
				elemento = Elemento.nessuno;
				break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Text that follows a closed child element inside its parent is therefore ignored.
		elemento = Elemento.nessuno;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String str;
		switch (elemento) {
			case courseID :
			case stationID :
			case arrivalTime :
			case departureTime :
				char[] chars = Arrays.copyOfRange(ch, start, start + length);
				str = new String(chars);
				switch (elemento) {
					case courseID :
						this.timetable.courses.getLast().id = primoFrammento ? str : this.timetable.courses.getLast().id + str;
						break;
					case stationID :
						this.timetable.courses.getLast().entries.getLast().stationID = primoFrammento ? str : this.timetable.courses.getLast().entries.getLast().stationID + str;
						break;
					case arrivalTime :
						this.timetable.courses.getLast().entries.getLast().arrivalTime = primoFrammento ? str : this.timetable.courses.getLast().entries.getLast().arrivalTime + str;
						break;
					case departureTime :
						this.timetable.courses.getLast().entries.getLast().departureTime = primoFrammento ? str : this.timetable.courses.getLast().entries.getLast().departureTime + str;
						break;
				}
				primoFrammento = false;
				break;
		}
	}
}
