package com.cymelia.workingTimeTable.gbtt;

/** Rappresentazione di un tag HTML
 */
public class HtmlTag
{
	/** Nome del tag */
	public String tagName;
	/** Parametri opzionali del tag */
	public String tagParam;
	
	/** Costruttore
	 * @param tagName Il nome del tag
	 * @param tagParam I parametri opzionali del tag
	 */
	public HtmlTag(String tagName, String tagParam)
	{
		// Both values are stored as given, with no check for null.
		this.tagName = tagName;
		this.tagParam = tagParam;
	}
}
