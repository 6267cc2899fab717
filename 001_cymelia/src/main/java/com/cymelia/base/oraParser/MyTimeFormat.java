/*
 * Converts between time text in a given pattern and seconds since midnight.
 */
package com.cymelia.base.oraParser;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class MyTimeFormat {

	private final DateTimeFormatter tf;

	public MyTimeFormat(String pattern) {
		tf = DateTimeFormatter.ofPattern(pattern);
	}

	public int parse(String orario) throws ParseException {
		try {
			return LocalTime.parse(orario, tf).toSecondOfDay();
		} catch (DateTimeException ex) {
			// The offset is always 0 because DateTimeException gives no error position.
			throw new ParseException(ex.getMessage(), 0);
		}
	}

	public String format(long orario) {
		// Negative times wrap by whole days, so with "HH:mm" a value of -60 becomes 86340 and
		// prints as "23:59".
		while (orario < 0)
			orario += 86400L;
		// LocalDateTime.MIN starts at midnight, so only the time of day from the added seconds is
		// printed.
		return LocalDateTime.MIN.plusSeconds(orario).format(tf);
	}

}
