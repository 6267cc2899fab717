package com.cymelia.layoutStazione;

/**
 * A window that shows the layout of a locality in a LayoutPanel: its choices of code type and of
 * the names shown on the arcs.
 */
public interface LayoutStazioneBivio
{
	/**
	 * Makes s the selected code type.
	 */
	void selezionaTipoCodice(String s);

	String getTipoCodiceSelezionato();

	/** Shows the names of the arcs on them. */
	void setJRBVisualizzaNomeArchi();

	/** Shows the names of the lines of the arcs on them. */
	void setJRBVisualizzaNomeLinee();

	/**
	 * Whether the arcs show their own names.
	 */
	boolean isJRBVisualizzaNomeArchi();

	/**
	 * Whether the arcs show the names of their lines.
	 */
	boolean isJRBVisualizzaNomeLinee();
}
