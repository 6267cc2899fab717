package com.cymelia.layoutStazione;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Copies a station layout through the system clipboard, so that it can be pasted in another
 * window or another running program: the clipboard holds a marker line, the name of the scenario
 * and the id of the locality.
 */
class ClipboardManager
{
	static final String MARCATORE = "com.cymelia.layoutStazione";

	private final Clipboard clipboard;

	ClipboardManager()
	{
		this(Toolkit.getDefaultToolkit().getSystemClipboard());
	}

	ClipboardManager(Clipboard clipboard)
	{
		this.clipboard = clipboard;
	}

	void setScenarioELocalita(String scenario, int idLocalita)
	{
		// getScenarioELocalita accepts exactly three lines, so the scenario name must hold no line
		// break.
		StringSelection s = new StringSelection(MARCATORE + "\n" + scenario + "\n" + idLocalita);
		// The selection is also passed as the clipboard owner.
		clipboard.setContents(s, s);
	}

	/**
	 * The scenario and the locality last copied, or null when the clipboard holds anything else.
	 */
	Map.Entry<String, Integer> getScenarioELocalita()
	{
		try
		{
			String testo = (String) clipboard.getData(DataFlavor.stringFlavor);
			// Limit -1 keeps trailing empty strings, so a trailing line break makes four parts and
			// the content is refused.
			String[] righe = testo.split("\n", -1);
			if (righe.length != 3 || !righe[0].equals(MARCATORE))
				return null;
			// trim lets an id followed by blanks or a carriage return still parse.
			return new AbstractMap.SimpleImmutableEntry<>(righe[1], Integer.parseInt(righe[2].trim()));
		}
		catch (Exception e)
		{
			// Any failure, such as no text on the clipboard or an id that is not a number, is
			// treated like foreign content.
			return null;
		}
	}
}
