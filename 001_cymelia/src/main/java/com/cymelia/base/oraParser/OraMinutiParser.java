package com.cymelia.base.oraParser;

import java.text.ParseException;

/**
 * {@link OraParser} per orari rappresentati con soli minuti e ore
 */
public class OraMinutiParser implements OraParser {
	private final MyTimeFormat tf;

	/**
	 * crea un parser di ore utilizzando un {@link MyTimeFormat} gia'
	 * esistente
	 *
	 * @param tf:
	 *            l'oggetto erogatore del metodo format, utilizzato per
	 *            parsificare l'orario
	 */
	private OraMinutiParser(MyTimeFormat tf) {
		this.tf = tf;
	}

	/**
	 * crea un parser di ore utilizzando la stringa passatagli per creare
	 * l'oggetto {@link DateTimeFormatter} che verra' poi utilizzato per
	 * parsificare e riconvertire in stringa gli orari
	 *
	 * @param oraFormat:
	 *            stringa da utilizzare per creare l'oggetto
	 *            {@link DateTimeFormatter}
	 */
	public OraMinutiParser(String oraFormat) {
		this(new MyTimeFormat(oraFormat));
	}

	/**
	 * crea un parser di ore utilizzando "HH:mm" come pattern
	 */
	public OraMinutiParser() {
		this(new MyTimeFormat("HH:mm"));
	}

	@Override
	public Integer parsaOra(String orario) {
		Integer orarioInt = null;
		try {
			// Four-character input without a separator is taken as HHmm, so "0930" parses as
			// "09:30".
			if (orario.length() == 4)
				orarioInt = tf.parse(
						orario.substring(0, 2) + ":" + orario.substring(2, 4));
			else
				orarioInt = tf.parse(orario);

		} catch (ParseException e) {}
		return orarioInt;
	}

	@Override
	public String format(long ora) {
		// Values of a day or more wrap, e.g. 90000 formats as 01:00. A negative remainder is left
		// for MyTimeFormat to wrap.
		ora = ora % 86400L;
		return tf.format(ora);
	}

	@Override
	public String empty() {
		return "--:--";
	}

	@Override
	public String notEditable() {
		return "##:##";
	}

}
