/*
 * Parses "HH:mm:ss" times and also accepts compact digit forms. It returns null when parsing
 * fails, and formats seconds back into text, wrapping them into a single day.
 */
package com.cymelia.base.oraParser;

import java.text.ParseException;

public class StandardOraParser implements OraParser {

	private MyTimeFormat tf;

	public StandardOraParser() {
		tf = new MyTimeFormat("HH:mm:ss");
	}

	@Override
	public Integer parsaOra(String orario) {
		Integer orarioInt = null;
		try {
			// Input shorter than four characters is padded with leading zeros, so "930" becomes
			// "0930", then "09:30:00", which is 34200.
			if (orario.length() < 4)
				while (orario.length() < 4)
					orario = "0" + orario;
			// Six characters are read as HHmmss, so "123045" becomes 45045. Any other length is
			// passed to the formatter unchanged.
			if (orario.length() == 6)
				orarioInt = tf.parse(orario.substring(0, 2) + ":"
						+ orario.substring(2, 4) + ":"
						+ orario.substring(4, 6));
			else if (orario.length() == 4)
				orarioInt = tf.parse(
						orario.substring(0, 2) + ":" + orario.substring(2, 4)
								+ ":00");
			else
				orarioInt = tf.parse(orario);
		} catch (ParseException e) {

		}
		return orarioInt;
	}

	@Override
	public String format(long ora) {
		// Negatives are first raised into range and then reduced modulo a day, so 90000 prints as
		// "01:00:00".
		while(ora < 0)
			ora += 86400L;
		return tf.format(ora % 86400L);
	}

	@Override
	public String empty() {
		return "--:--:--";
	}

	@Override
	public String notEditable() {
		return "##:##:##";
	}
}
