package com.cymelia.graforete;

import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;

/**
 * The coordinates of a point with respect to the East-Northing system
 * 
 */
public class EastNorthing
    extends Coordinate
{

    public EastNorthing()
    {
        super();
    }

    /**
     * x is the easting and y the northing, passed straight to Coordinate.
     */
    public EastNorthing( double x, double y )
    {
        super( x, y );
    }

    public EastNorthing( Coordinate c )
    {
        super( c );
    }

}
