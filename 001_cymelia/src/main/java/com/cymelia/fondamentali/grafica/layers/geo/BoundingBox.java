package com.cymelia.fondamentali.grafica.layers.geo;

import java.awt.geom.Point2D;

/**
 * Rappresenta un rettangolo in coordinate geografiche e fornisce un metodo toString() con solo stringhe facilmente parsabili.
 * 
 *
 */
public class BoundingBox
{
	public double north, south, east, west;
	@Override
	public String toString()
	{
		// Each coordinate is printed with its sign, so a negative value adds a second minus, e.g.
		// "45.0--7.5/44.0-8.0".
		return north+"-"+west+"/"+south+"-"+east;
	}
	public Point2D.Double posizioneCentrale()
	{
		// Plain mean of the edges. It does not handle a box that crosses the antimeridian, where
		// west is greater than east.
		double x = (east + west) / 2;
		double y = (south + north) / 2;
		return new Point2D.Double(x, y);		
	}
}
