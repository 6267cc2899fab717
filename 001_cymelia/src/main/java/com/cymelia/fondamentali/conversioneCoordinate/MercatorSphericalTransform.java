package com.cymelia.fondamentali.conversioneCoordinate;

/**
 * <p>Description: Mercator proiection, Cylindrical projection, from a generic (cylindro) that
 * fit the ellipsoid (global earth) , each point is projected from geographic
 * center to cylindro
 *
 * This Mercator uses only the equatorial radius of the ellipsoid, i.e. a sphere.
 * </p>
 */
public class MercatorSphericalTransform extends CoordTransform {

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
     * Constructs a new <code>MercatorSphericalTransform</code> object with the
     * default values. The reference ellipsoid is the WGS84
     */
    public MercatorSphericalTransform(){
        this.referenceEllipsoid = Ellipsoid.referenceEllipsoid();
    }

    public MercatorSphericalTransform(Ellipsoid ell){
        this.referenceEllipsoid = ell;
    }
    /**
     * Trasform geographic (latitude and longitude) coordinates to Mercator XY
     * coordinates.
     *
     * @param coordinatepair The latitude/longitude pair to transform
     * @return The projected (X,Y) coordinate
     */
    public Coordinate forward(Coordinate coordinatepair) {
        Coordinate prj = new Coordinate();
        double lat_rad = coordinatepair.getY();
        double lon_rad = coordinatepair.getX() - Math.toRadians(lon_0);
        // Y = ln(tan(pi/4 + lat/2)); this becomes infinite as lat reaches plus or minus pi/2.
        lat_rad = Math.log(Math.tan(FOURTHPI + (0.5 * lat_rad)));
        prj.setY(lat_rad);
        prj.setY((referenceEllipsoid.a * k_0 * prj.getY() + y_0));
        // The longitude is in radians, so X is arc length along the equator: a*k0*lambda.
        prj.setX(referenceEllipsoid.a * k_0 * lon_rad + x_0);
        return prj;
    }

    /**
     * Transform XY Mercator coordinates to geographic (latitude and longitude)
     * coordinates. Output is in radians
     *
     * @param coordinatepair The (X,Y) coordinate to transform
     * @return The latitude/longitude pair.
     */
    public Coordinate inverse(Coordinate coordinatepair) {
        Coordinate prj = new Coordinate();
        double lambda = (coordinatepair.getX() - x_0) / (referenceEllipsoid.a * k_0) + Math.toRadians(lon_0);
        double basePhi = (coordinatepair.getY() - y_0) / (referenceEllipsoid.a * k_0);
        // Gudermannian inverse; basePhi = 0 gives latitude 0.
        double phi = -HALFPI + 2 * Math.atan(Math.exp(basePhi));
        prj.setY(phi);
        prj.setX(lambda);
        return prj;
    }

    /**
     * Gets the common name of the transform.
     *
     * @return The common name of the transform
     */
    public String getName() {
        return "Mercator (spherical)";
    }

    /**
     * Gets a short identifier of the transform
     *
     * @return Always returns "MercatorSph"
     */
    public String getProjId() {
        return "MercatorSph";
    }

    /**
     * Checks if the given point is within the valid range limits.
     * max extension of neatline
     *
     * @param coordinatepair The Coordinate containing the point to check
     * @return true if the point is within valid limits.
     */
    public boolean isValid(Coordinate coordinatepair) {
        // The bound is pi*a for WGS84; other ellipsoids still use the same fixed value.
        if (Math.abs(coordinatepair.getX()) > 20037508.34279) return false;
        if (Math.abs(coordinatepair.getY()) > 20037508.34279) return false;
        return true;
    }


}
