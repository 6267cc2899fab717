package com.cymelia.micro.distribuzioni;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Quadratino pieno del colore del bundle di treni, con un bordo del secondo colore se dato.
 */
class TrainBundlesTreeGroupIcon implements Icon
{
	private static final int LATO = 12;
	private final Color colore;
	private final Color coloreBordo;

	TrainBundlesTreeGroupIcon(Color colore, Color coloreBordo)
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
			g.fillRect(x + 1, y + 1, LATO - 2, LATO - 2);
		}
		if (coloreBordo != null)
		{
			g.setColor(coloreBordo);
			g.drawRect(x + 1, y + 1, LATO - 3, LATO - 3);
		}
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
