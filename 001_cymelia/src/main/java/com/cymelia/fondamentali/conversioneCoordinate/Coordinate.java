package com.cymelia.fondamentali.conversioneCoordinate;

import java.awt.geom.Point2D;

/**
 * A pair of coordinates: longitude (x) and latitude (y) in radians for geographic points, east (x)
 * and north (y) in metres for projected ones.
 */
public class Coordinate extends Point2D.Double {

    private static final long serialVersionUID = 1L;

    public Coordinate() {
        super();
    }

    public Coordinate(double x, double y) {
        super(x, y);
    }

    public Coordinate(Coordinate c) {
        // Copies the values, so a later setX or setY on either point leaves the other unchanged.
        super(c.x, c.y);
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }
}
