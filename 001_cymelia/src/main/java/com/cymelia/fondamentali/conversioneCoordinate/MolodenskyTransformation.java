package com.cymelia.fondamentali.conversioneCoordinate;

/**
 * <p>Description: Datum transformations for converting
 * between geocentric datums.
 * <p>The transformations are based on the Molodensky formulas,
 * which assume a constant displacement for a given location, in the
 * direction of the translation.
 * Transformations are expressed as translation deltas with respect to a
 * reference datum, which in this case is taken to be WGS84.
 * A forward transformation is from the WGS84 datum to the named datum.
 * An inverse transformation is from the named datum to WGS84.
 */
public class MolodenskyTransformation extends CoordTransform {

    protected String name;
    /**
     * Ellissoid of surface of new referential
     */
    protected Ellipsoid forwardEllipsoid;
    protected double forwardDx, forwardDy, forwardDz;
    protected double xError;
    protected double yError;
    protected double zError;

    /**
     * Constructs a new <code>MolodenskyTransformation</code> object with the
     * default values. The reference ellipsoid is the WGS84
     */
    public MolodenskyTransformation() {
        this.name = "Reference datum (WGS84)";
        this.referenceEllipsoid = Ellipsoid.referenceEllipsoid();
        // Both ellipsoids are identical, so forward and inverse take the early return and give
        // back the same object.
        this.forwardEllipsoid = Ellipsoid.referenceEllipsoid();

        this.forwardDx = 0.0;
        this.forwardDy = 0.0;
        this.forwardDz = 0.0;
    }

    /**
     * Constucts a MolodenskyTransformation object using the specified parameter values.
     *
     * @param name The name of the datum being transformed
     * @param e    The reference ellipsoid of the datum
     * @param dx   x translation delta
     * @param dy   y translation delta
     * @param dz   z translation delta
     * @param ex   Standard error for x (in meters)
     * @param ey   Standard error for y (in meters)
     * @param ez   Standard error for z (in meters)
     */
    public MolodenskyTransformation(String name, Ellipsoid e, double dx, double dy, double dz,
                                    double ex, double ey, double ez) {
        this.referenceEllipsoid = Ellipsoid.referenceEllipsoid();
        // The deltas are stored negated, so forward applies -dx and inverse applies +dx.
        setTransform(name, e, dx, dy, dz, ex, ey, ez);
    }


    /**
     * Transforms a point from WGS84 to the named datum.
     *
     * @param point The point to transform (in radians)
     * @return The transformed point (in radians)
     */
    public Coordinate forward(Coordinate point) {

        //calculate the transformation, if non-trivial, and return if trivial
        if (forwardEllipsoid.equals(this.referenceEllipsoid) &&
                forwardDx == 0.0 && forwardDy == 0.0 && forwardDz == 0.0) {
            // The same instance is returned, not a copy; callers that change it change the input.
            return point;
        }

        //transformation is from WGS84 to forwardEllipsoid
        return transform(point, referenceEllipsoid.a, referenceEllipsoid.f, referenceEllipsoid.eccSquared,
                forwardEllipsoid.a - referenceEllipsoid.a,
                forwardEllipsoid.f - referenceEllipsoid.f, forwardDx, forwardDy, forwardDz);
    }

    /**
     * Get the ellipsoid of forward transformation
     *
     * @return Ellipsoid (see Ellipsoid)
     */
    public Ellipsoid getForwardEllipsoid() {
        return forwardEllipsoid;
    }

    /**
     * get transformation name
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Not supported for a transform.
     *
     * @throws UnsupportedOperationException always
     */
    public String getProjId() {
        throw new UnsupportedOperationException("Not supported for a transform");
    }

    /**
     * X precision error
     * @return double
     */
    public double getXError() {
        return xError;
    }

    /**
     * Y precision error
     * @return double
     */
    public double getYError() {
        return yError;
    }

    /**
     * Z precision error
     * @return double
     */
    public double getZError() {
        return zError;
    }

    /**
     * Transforms a point from the named datum to WGS84.
     *
     * @param point The point to transform  (in radians)
     * @return The transformed point (in radians)
     */
    public Coordinate inverse(Coordinate point) {
        //transformation is from named datum to WGS84


        //calculate the transformation, if non-trivial, and return if trivial
        if (forwardEllipsoid.equals(this.referenceEllipsoid) &&
                (forwardDx == 0.0 && forwardDy == 0.0 && forwardDz == 0.0)) {
            return point;
        }

        // The source is now forwardEllipsoid; da, df and the deltas are the exact negation of
        // forward.
        return transform(point, forwardEllipsoid.a, forwardEllipsoid.f, forwardEllipsoid.eccSquared,
                referenceEllipsoid.a - forwardEllipsoid.a,
                referenceEllipsoid.f - forwardEllipsoid.f, -forwardDx, -forwardDy, -forwardDz);


    }

    /**
     * Checks whether the given transformation has the same ellipsoids and translation deltas.
     *
     * @param datum MolodenskyTransformation
     * @return boolean
     */
    public boolean isEquivalentTo(MolodenskyTransformation datum) {
        // The error terms and the name are ignored in this comparison.
        return (this.referenceEllipsoid.equals(datum.referenceEllipsoid) &&
                this.forwardEllipsoid.equals(datum.forwardEllipsoid) &&
                this.forwardDx == datum.forwardDx &&
                this.forwardDy == datum.forwardDy &&
                this.forwardDz == datum.forwardDz);
    }

    /**
     * @see #MolodenskyTransformation(String name, Ellipsoid e, double dx, double dy, double dz, double ex, double ey, double ez)
     */
    public final void setTransform(String name, Ellipsoid e, double dx, double dy, double dz, double ex, double ey, double ez) {
        this.name = name;
        this.forwardEllipsoid = e;
        // The sign flip means callers pass translations in the named-datum-to-WGS84 direction.
        this.forwardDx = -dx; this.forwardDy = -dy; this.forwardDz = -dz;
        this.xError = ex;
        this.yError = ey;
        this.zError = ez;
    }

    /**
     * String representation
     *
     * @return String
     */
    public String toString() {
        return "MolodenskyTransformation :" + name + "[ellipsoid = " + forwardEllipsoid +
                ", dx = " + forwardDx + ", dy = " + forwardDy + ", dz = " + forwardDz +
                "]";
    }


    /**
     * Transforms a point from one ellipsoidal system to another.
     *
     * @return a Coordinate object with the transformed values, in radians
     */
    protected Coordinate transform(Coordinate from, double from_a, double from_f, double from_esq,
                                   double da, double df, double dx, double dy, double dz) {
        // Input longitude & latitude are in radians
        // a is the equatorial radius of the from_ellipsoid
        // f is the flattening of the ellipsoid
        // da is the equatorial radius difference from_ellipsoid -> to_ellipsoid
        // df is the flattening difference
        // dx, dy, dz are x, y, z offset - transform coefficients
        // h is the height above the ellipsoid

        double slat = Math.sin(from.getY());
        double clat = Math.cos(from.getY());
        double slon = Math.sin(from.getX());
        double clon = Math.cos(from.getX());
        double ssqlat = slat * slat;
        // This is a/b; for f = 1/298.257 it is about 1.00336.
        double adb = 1.0 / (1.0 - from_f);

        //
        // The following uses Rn, Rm, latitude, and longitude values based on the from_a /
        // from_f as the default ellipsoid
        //

        double rn = from_a / (Math.sqrt(1.0 - from_esq * ssqlat));
        // Meridian radius: rm = a(1-e^2)/(1-e^2 sin^2 lat)^1.5, written as 3/2.0 so the division
        // is not integer.
        double rm = from_a * (1.0 - from_esq) / Math.pow((1.0 - from_esq * ssqlat), 3 / 2.0);

        // With the height fixed at zero, the result is 2D only.
        double from_h = 0.0;  // height is always taken as zero

        //
        // Perform geocentric latitude, longitude offsets using molodensky equations
        //
        double dlat = (-dx * slat * clon - dy * slat * slon + dz * clat
                + da * (rn * from_esq * slat * clat / from_a)
                + df * (rm * adb + rn / adb) * slat * clat)
                / (rm + from_h);

        // At the poles clat is 0, so dlon becomes infinite or NaN.
        double dlon = (-dx * slon + dy * clon) / ((rn + from_h) * clat);
        // dh is computed but not returned, since Coordinate carries only X and Y.
        double dh = dx * clat * clon + dy * clat * slon + dz * slat - da * (from_a / rn) + df * rn * ssqlat / adb;

        return new Coordinate(from.getX() + dlon, from.getY() + dlat);
    }

    /**
     * Range check is not supported for a transform.
     *
     * @param coordinatepair The Coordinate containing the point to check
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    public boolean isValid(Coordinate coordinatepair) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
