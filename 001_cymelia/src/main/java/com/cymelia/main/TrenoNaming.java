package com.cymelia.main;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Nome del programma, icona delle finestre e intestazione dei file XML esportati.
 */
public class TrenoNaming {

	private static final String NOME_PROGRAMMA = "Treno";

	/**
	 * Icona vuota (segnaposto).
	 */
	private final Image iconaFinestra = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);

	public String getSoftwareName() {
		return NOME_PROGRAMMA;
	}

	public Image getWindowIcon() {
		return iconaFinestra;
	}

	/**
	 * Testo per il commento in testa ai file XML esportati: programma e versione estesa.
	 */
	public String getExtendedXMLCopyrights() {
		// The spaces pad the text inside the XML comment markers, e.g. "<!-- Treno 9.31.0 - all
		// rights reserved -->".
		return " " + NOME_PROGRAMMA + " " + TrenoMain.versioneEstesaProgramma + " - all rights reserved ";
	}
}
