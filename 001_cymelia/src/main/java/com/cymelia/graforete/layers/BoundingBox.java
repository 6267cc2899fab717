/*
 * Holds a rectangle's four edges, which GMapsTileData fills in degrees, and returns its midpoint,
 * east-west average as x and north-south average as y.
 */
package com.cymelia.graforete.layers;

import com.cymelia.graforete.EastNorthing;

public class BoundingBox {

    public double north;
    public double south;
    public double east;
    public double west;

    @Override
    public String toString() {
        return north + "-" + west + "/" + south + "-" + east;
    }


    public EastNorthing posizioneCentrale()
    {
        double x=(east+west)/2.0d;
        double y=(south+north)/2.0d;
        return new EastNorthing(x, y);
    }
}
