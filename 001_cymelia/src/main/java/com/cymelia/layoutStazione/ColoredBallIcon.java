package com.cymelia.layoutStazione;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * A small ball filled with a colour and outlined in a darker shade of it, as the default-track
 * table shows the colour of each arc; one icon per colour is kept.
 */
class ColoredBallIcon implements Icon
{
	private static final int DIAMETRO = 10;
	/**
	 * One icon per colour, never removed; the static method is synchronized because HashMap is
	 * not.
	 */
	private static final Map<Color, ColoredBallIcon> CACHE = new HashMap<>();

	private final Color colore;

	private ColoredBallIcon(Color colore)
	{
		this.colore = colore;
	}

	static synchronized ColoredBallIcon getColoredBallIcon(Color colore)
	{
		return CACHE.computeIfAbsent(colore, ColoredBallIcon::new);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// Works on a copy so that the antialiasing hint and the colour do not change the caller's
		// Graphics; the copy is disposed at the end.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(colore);
		// drawOval covers width plus one pixel, so 9 gives an outline 10 pixels wide, matching the
		// icon size.
		g2d.fillOval(x, y, DIAMETRO - 1, DIAMETRO - 1);
		g2d.setColor(colore.darker());
		g2d.drawOval(x, y, DIAMETRO - 1, DIAMETRO - 1);
		g2d.dispose();
	}

	@Override
	public int getIconWidth()
	{
		return DIAMETRO;
	}

	@Override
	public int getIconHeight()
	{
		return DIAMETRO;
	}
}
