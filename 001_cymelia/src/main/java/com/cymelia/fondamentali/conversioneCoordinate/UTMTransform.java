package com.cymelia.fondamentali.conversioneCoordinate;

/**
 * <p>Description: Universal Transverse Mercator (UTM) projection
 *
 * Transversal mercator is rotated Mercator projection, from a cylindro tangent
 * to ellipsoid on a meridian.
 *
 * UTM uses:
 *  -full earth divised in 60 zone,(projection is Transverse Mercator)
 *   each zone 6 degrees of longitude wide
 *
 * UTM can ONLY produce (x,y) coordinates  , not for 3D map
 * </p>
 *
 */
public class UTMTransform extends TransverseMercatorTransform {

    // UTM Projection constants
    protected static double cenmdnBase = -3.193952531149623;    //Meridiano base
    /**
     * Zones count from -180 degrees, so zone 1 starts at the antimeridian.
     */
    protected static double longitudeBase = -Math.PI;

    protected static double zoneWidth = 0.10471975511965977;    // 6 degree

    // Specified values constants
    protected static double scaleFactor = 0.9996;    //Transverse mercator scale factor: .0004 means you are "1 meter every 2500 meter" out
    /**
     * falseEasting is static and not final, so changing it affects every UTMTransform.
     */
    protected static double falseEasting = 500000; //metri  500 Kilometer di shift per east calculation
    protected static double hemisphereOffset = 10000000;

    // Zone and hemisphere specified values
    protected int zone = 30;
    /**
     * This must match the sign of the data, because the offset below is added only when it is
     * false.
     */
    protected boolean northernHemisphere = true;

    /**
     * Default constructor - sets zone to 30, northern hemisphere.
     */
    public UTMTransform() {
        // The field initialiser has already set zone to 30, so this uses the central meridian for
        // zone 30.
        setCentralMeridian(centralMeridian(zone));
    }

    /**
     * Constructor - constructs a UTM projection for the specified zone in the
     * specified hemisphere.
     */
    public UTMTransform(int zone, boolean northHemi) {
        // No range check here, unlike setZone.
        this.zone = zone;
        this.northernHemisphere = northHemi;
        setCentralMeridian(centralMeridian(zone));
    }

    /**
     * Sets the hemisphere of the UTM projection - true for northern hemisphere;
     * false for the southern hemisphere.
     */
    public void setNorthernHemisphere(boolean val) {
        this.northernHemisphere = val;
    }

    /**
     * Return  the hemisphere of the UTM projection:  true for northern hemisphere;
     * false for the southern hemisphere.
     */
    public boolean isNorthernHemisphere() {
        return this.northernHemisphere;
    }

    /**
     * Sets the UTM projection to the specified zone (1-60).
     */
    public void setZone(int zone) {

        // Out-of-range values throw before the zone or meridian change.
        if (zone < 1 || zone > 60)
            throw new RuntimeException("Zone value out of range: " + zone);

        this.zone = zone;
        setCentralMeridian(centralMeridian(zone));
    }

    /**
     * Retrieves the current zone of the UTM projection.
     */
    public int getZone() {
        return zone;
    }

    /**
     * Retrieves the zone for the specified longitude.
     *
     * @param lon The longitude in radians for which to find the zone.
     * @return The zone for the specified longitude
     */
    public static int zoneForLongitude(double lon) {
        // Example: lon = 0 gives (pi/(pi/30)) + 1 = 31; lon = pi gives 61, beyond the valid zones.
        return (int) ((lon - longitudeBase) / zoneWidth) + 1;
    }

    /**
     * Transform geographic (latitude and longitude) coordinates to
     * projected UTM XY coordinates.
     *
     * @param geo The geographic (lat/lon) coordinate pair to transform.
     * @return The projected UTM XY coordinate pair.
     * <p>
     * UTM derive directly from Trasform TM
     */
    public Coordinate forward(Coordinate geo) {
        // Apply the scale factor, the false easting and, in the southern
        // hemisphere, the northing offset to the Transverse Mercator result.
        Coordinate xyloc = super.forward(geo);
        // The scale is applied before the false easting; inverse subtracts the easting first, then
        // divides.
        xyloc.setLocation((xyloc.getX() * scaleFactor) + falseEasting, xyloc.getY() * scaleFactor);
        if (!northernHemisphere) {
            // Adding 10,000,000 m keeps southern northings positive; the equator maps to
            // 10,000,000 m.
            xyloc.setLocation(xyloc.getX(), xyloc.getY() + hemisphereOffset);
        }
        return xyloc;
    }

    /**
     * Transform UTM XY coordinates to geographic (latitude and longitude)
     * coordinates.
     *
     * @param point The XY coordinate pair to transform.
     * @return The geographic (lat/lon) coordinate pair.
     * <p>
     * UTM derive directly from Trasform TM
     */
    public Coordinate inverse(Coordinate point) {
        // Remove the offsets and the scale factor, then apply the Transverse Mercator inverse.
        double x = point.getX();
        double y = point.getY();
        x = (x - falseEasting) / scaleFactor;
        if (!northernHemisphere) {
            // The hemisphere offset is removed before the scale is undone, reversing forward.
            y = (y - hemisphereOffset) / scaleFactor;
        } else {
            y = y / scaleFactor;
        }

        return super.inverse(new Coordinate(x, y));
    }

    /**
     * Retrieves the central meridian line for the specified zone.
     */
    protected double centralMeridian(double zone) {
        // Zone 1 gives -3.1939 + 0.1047, i.e. -177 degrees, the middle of the -180 to -174 band.
        return (cenmdnBase + (zone * zoneWidth));
    }

    /**
     * Gets the common name of the transform.
     *
     * @return The common name of the transform
     */
    public String getName() {
        return "UTM";
    }

    /**
     * Gets a short identifier of the transform
     *
     * @return Always returns "UTM"
     */
    public String getProjId() {
        return "UTM";
    }

    /**
     * Range check is not supported for this projection.
     *
     * @param coordinatepair The Coordinate containing the point to check
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    public boolean isValid(Coordinate coordinatepair) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
