package com.cymelia.circolato;

import com.cymelia.base.oraParser.MyTimeFormat;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Formats the seconds of the chart axes as a time of day, e.g. 27000 as "07:30"; times past
 * midnight wrap to the next day.
 */
@SuppressWarnings("serial")
public class StatisticheStazioneNumberFormatOrario extends NumberFormat {

	private final MyTimeFormat timeFormat = new MyTimeFormat("HH:mm");

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		// Rounded to the nearest second.
		return format(Math.round(number), toAppendTo, pos);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		// 86400 seconds a day, so 90000 is formatted as "01:00".
		return toAppendTo.append(timeFormat.format(number % 86400L));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		try {
			// Parses the rest of the string from the current index; on success the whole string
			// counts as read.
			int secondi = timeFormat.parse(source.substring(parsePosition.getIndex()).trim());
			parsePosition.setIndex(source.length());
			return secondi;
		} catch (ParseException e) {
			// The error points at where parsing started.
			parsePosition.setErrorIndex(parsePosition.getIndex());
			return null;
		}
	}
}
