package com.cymelia.layoutStazione;

import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;

import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFrame;

/**
 * A panel that draws the layout of a locality (a station, or a junction) inside a window that
 * implements LayoutStazioneBivio.
 */
public interface LayoutPanel
{
	/** Whether the arcs are labelled with their own names rather than with those of their lines. */
	boolean isMostraNomiArchi();

	/** Called when the data of the locality shown have changed. */
	void fireLocalitaCorrenteModificata();

	/** The arcs of the locality shown, by id. */
	Map<Integer, DatiArco> getMapDatiArcoCorrente();

	/** Every locality, by id. */
	Map<Integer, DatiLocalita> getMapDatiLocalita();

	/**
	 * The window that holds this panel, with its code type and arc-name choices.
	 */
	LayoutStazioneBivio getLayoutPanelParent();

	/**
	 * The window holding the panel, as a JFrame.
	 */
	JFrame getLayoutPanelParentJFrame();

	/**
	 * Localised texts used by the panel.
	 */
	ResourceBundle getTesti();
}
