package com.cymelia.ot.distribuzioni;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Quadratino pieno del colore del gruppo di ritardo, con un bordo del secondo colore se dato.
 * Serve anche ai bundle di treni delle distribuzioni micro (TrainBundlesTreeGroupIcon).
 */
public class DistribuzioniTreeGroupIcon implements Icon
{
	private static final int LATO = 12;
	private final Color colore;
	private final Color coloreBordo;

	public DistribuzioniTreeGroupIcon(Color colore, Color coloreBordo)
	{
		this.colore = colore;
		this.coloreBordo = coloreBordo;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Color old = g.getColor();
		if (colore != null)
		{
			g.setColor(colore);
			// Fills 10x10 pixels at offset 1, leaving a 1-pixel margin inside the 12-pixel icon.
			g.fillRect(x + 1, y + 1, LATO - 2, LATO - 2);
		}
		if (coloreBordo != null)
		{
			g.setColor(coloreBordo);
			// drawRect covers width+1 pixels, so LATO - 3 = 9 outlines exactly the filled 10x10
			// area.
			g.drawRect(x + 1, y + 1, LATO - 3, LATO - 3);
		}
		// The caller's colour is restored because the Graphics is shared with the rest of the
		// painting.
		g.setColor(old);
	}

	@Override
	public int getIconWidth()
	{
		return LATO;
	}

	@Override
	public int getIconHeight()
	{
		return LATO;
	}
}
