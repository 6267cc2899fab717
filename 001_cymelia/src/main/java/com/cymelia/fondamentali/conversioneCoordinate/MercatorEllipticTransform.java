package com.cymelia.fondamentali.conversioneCoordinate;

/**
 * Mercator proiection, Cylindrical projection, from a generic (cylindro) that
 * fit the ellipsoid (global earth) , each point is projected from geographic
 * center to cylindro
 */
public class MercatorEllipticTransform extends CoordTransform {
    /**
     * false easting
     */
    private double x_0 = 0;
    /**
     * false northing
     */
    private double y_0 = 0;
    /**
     * Longitude of natural origin
     */
    private double lon_0 = 0;
    /**
     * amount TO scale meter
     */
    private double k_0 = 1.0;

    /**
     * Constructs a new <code>MercatorEllipticTransform</code> object with the
     * default values. The reference ellipsoid is the WGS84
     */
    public MercatorEllipticTransform() {
        this.referenceEllipsoid = Ellipsoid.referenceEllipsoid();
    }

    public MercatorEllipticTransform(Ellipsoid ell) {
        this.referenceEllipsoid = ell;
    }

    /**
     * Trasform geographic (latitude and longitude) coordinates to Mercator XY
     * coordinates.
     *
     * @param coordinatepair The latitude/longitude pair to transform
     * @return The projected XY coordinate
     */
    public Coordinate forward(Coordinate coordinatepair) {
        Coordinate prj = new Coordinate();
        double lat_rad = coordinatepair.getY();
        // Input is radians while lon_0 is in degrees, which is why only lon_0 is converted.
        double lon_rad = coordinatepair.getX() - Math.toRadians(lon_0);
        lat_rad = Math.sin(lat_rad);
        // This is ln(t) for the ellipsoid; the sign is flipped below because t falls as latitude
        // rises.
        lat_rad = Math.log(pj_tsfn(coordinatepair.getY(), lat_rad, referenceEllipsoid.ecc));
        prj.setY(-lat_rad);
        prj.setY(referenceEllipsoid.a * k_0 * prj.getY() + y_0);
        prj.setX(referenceEllipsoid.a * k_0 * lon_rad + x_0);
        return prj;
    }

    private double pj_tsfn(double phi, double sinphi, double e) {
        sinphi *= e;
        // t = tan(pi/4 - phi/2) / ((1 - e sin phi)/(1 + e sin phi))^(e/2); at the equator this
        // gives t = 1.
        return (Math.tan(FOURTHPI - 0.5 * phi) /
                Math.pow((1. - sinphi) / (1. + sinphi), 0.5 * e));
    }

    /**
     * Transform XY Mercator coordinates to geographic (latitude and longitude)
     * coordinates. Output is in radians
     *
     * @param coordinatepair The XY coordinate pair to transform.
     * @return The geographic (lat/lon) coordinate pair.
     */
    public Coordinate inverse(Coordinate coordinatepair) {
        Coordinate prj = new Coordinate();
        double lambda = (coordinatepair.getX() - x_0) / (referenceEllipsoid.a * k_0) + Math.toRadians(lon_0);
        double basePhi = (coordinatepair.getY() - y_0) / (referenceEllipsoid.a * k_0);
        // exp(y/(a k0)) recovers t, which forward turned into its log.
        double phi = pj_phi2(Math.exp(basePhi), referenceEllipsoid.ecc);
        prj.setY(phi);
        prj.setX(lambda);
        return prj;
    }

    // Iterative latitude computation (15 iterations)
    private double pj_phi2(double ts, double e) {
        double eccnth = 0.5 * e;
        double con, dphi;

        // There are always 15 fixed passes with no convergence test, so the cost is constant per
        // point.
        int i = 15;
        // The start value is the spherical latitude; each pass adds the eccentricity correction.
        double phi = -HALFPI + 2.0 * Math.atan(ts);

        do {
            con = e * Math.sin(phi);
            dphi = HALFPI - 2.0 * Math.atan(ts * Math.pow((1.0 - con) /
                    (1.0 + con), eccnth)) - phi;
            phi += dphi;
        } while (--i != 0);

        // The sign is flipped to match the negated Y from forward.
        return -phi;
    }

    /**
     * Gets the common name of the transform.
     *
     * @return The common name of the transform
     */
    public String getName() {
        return "Mercator (elliptic)";
    }

    /**
     * Gets a short identifier of the transform
     *
     * @return Always returns "MercatorEll"
     */
    public String getProjId() {
        return "MercatorEll";
    }

    /**
     * Checks if the given point is within the valid range limits.
     *
     * @param coordinatepair The Coordinate containing the point to check
     * @return true if the point is within valid limits.
     */
    public boolean isValid(Coordinate coordinatepair) {
        // Both axes use the same bound, about pi times the WGS84 equatorial radius.
        if (Math.abs(coordinatepair.getX()) > 20037508.34279)
            return false;

        if (Math.abs(coordinatepair.getY()) > 20037508.34279)
            return false;
        return true;
    }


}
