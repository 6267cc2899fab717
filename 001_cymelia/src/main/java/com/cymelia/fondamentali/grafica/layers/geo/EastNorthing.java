package com.cymelia.fondamentali.grafica.layers.geo;

import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;

/**
 * Coordinate geografiche, espresse come est-ovest (asse x) e nord-sud (asse y)
 * @see Coordinate
 */
public class EastNorthing extends Coordinate
{

	/**
	 * These constructors only pass their arguments on to Coordinate, with x as east and y as
	 * north.
	 */
	public EastNorthing()
	{
		super();
	}

	public EastNorthing(double x, double y)
	{
		super(x, y);
	}
	
	public EastNorthing(Coordinate c)
	{
		super(c);
	}
}
