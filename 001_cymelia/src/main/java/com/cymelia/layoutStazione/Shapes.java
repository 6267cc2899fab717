package com.cymelia.layoutStazione;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * The shapes of the arc ends drawn at the sides of a station, centred on the point where the arc
 * meets its track: a short bar with an arrow head that points away from the station for an
 * outgoing arc, towards it for an incoming one, and both ways for a single-track (FSB) arc used in
 * both directions; the plain bar has no head. The left shapes extend to the left of the point,
 * the right ones are their mirror image.
 */
class Shapes
{
	/** Length of the bar, in pixels. */
	static final double LUNGHEZZA = 12;
	/** Half the thickness of the bar. */
	static final double SEMISPESSORE = 1.5;
	/** Length and half width of an arrow head. */
	static final double LUNGHEZZA_PUNTA = 5, SEMILARGHEZZA_PUNTA = 4;

	final Shape arcoSinistro;
	final Shape arcoSinistroUscente;
	final Shape arcoSinistroEntrante;
	final Shape arcoSinistroFSB;
	final Shape arcoDestro;
	final Shape arcoDestroUscente;
	final Shape arcoDestroEntrante;
	final Shape arcoDestroFSB;

	Shapes()
	{
		// Left side: the station is to the right of the point, outside is towards negative x.
		arcoSinistro = freccia(false, false);
		arcoSinistroUscente = freccia(true, false);
		arcoSinistroEntrante = freccia(false, true);
		arcoSinistroFSB = freccia(true, true);
		// Mirrors across the y axis (x becomes -x), so the right shapes extend to positive x with
		// their heads reversed.
		AffineTransform specchio = AffineTransform.getScaleInstance(-1, 1);
		arcoDestro = specchio.createTransformedShape(arcoSinistro);
		arcoDestroUscente = specchio.createTransformedShape(arcoSinistroUscente);
		arcoDestroEntrante = specchio.createTransformedShape(arcoSinistroEntrante);
		arcoDestroFSB = specchio.createTransformedShape(arcoSinistroFSB);
	}

	/**
	 * A bar from -LUNGHEZZA to 0 on the x axis, with a head at its outer end (pointing to negative
	 * x) and/or at its inner end (pointing to 0).
	 */
	private static Shape freccia(boolean puntaEsterna, boolean puntaInterna)
	{
		// Worked numbers: the bar runs from x = -12 to 0 and from y = -1.5 to 1.5, so it is 3
		// pixels thick.
		double xe = -LUNGHEZZA;
		double xi = 0;
		// The outline runs along the upper edge from the outer end to the inner one, then back
		// along the lower edge.
		GeneralPath gp = new GeneralPath();
		if (puntaEsterna)
		{
			// Outer head: tip at (-12, 0), back corners at x = -7, y = ±4.
			gp.moveTo(xe, 0);
			gp.lineTo(xe + LUNGHEZZA_PUNTA, -SEMILARGHEZZA_PUNTA);
			gp.lineTo(xe + LUNGHEZZA_PUNTA, -SEMISPESSORE);
		}
		else
		{
			gp.moveTo(xe, -SEMISPESSORE);
		}
		if (puntaInterna)
		{
			// Inner head: tip at (0, 0), base at x = -5. With both heads, only x = -7 to -5 is
			// plain bar, so LUNGHEZZA must exceed 2 * LUNGHEZZA_PUNTA (12 > 10).
			gp.lineTo(xi - LUNGHEZZA_PUNTA, -SEMISPESSORE);
			gp.lineTo(xi - LUNGHEZZA_PUNTA, -SEMILARGHEZZA_PUNTA);
			gp.lineTo(xi, 0);
			gp.lineTo(xi - LUNGHEZZA_PUNTA, SEMILARGHEZZA_PUNTA);
			gp.lineTo(xi - LUNGHEZZA_PUNTA, SEMISPESSORE);
		}
		else
		{
			gp.lineTo(xi, -SEMISPESSORE);
			gp.lineTo(xi, SEMISPESSORE);
		}
		if (puntaEsterna)
		{
			gp.lineTo(xe + LUNGHEZZA_PUNTA, SEMISPESSORE);
			gp.lineTo(xe + LUNGHEZZA_PUNTA, SEMILARGHEZZA_PUNTA);
		}
		else
		{
			gp.lineTo(xe, SEMISPESSORE);
		}
		// Joins the last lower point back to the starting point.
		gp.closePath();
		return gp;
	}
}
