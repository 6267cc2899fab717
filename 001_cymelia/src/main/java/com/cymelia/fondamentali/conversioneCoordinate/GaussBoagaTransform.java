package com.cymelia.fondamentali.conversioneCoordinate;

/**
 * <p>Description: Gauss Boaga projection (Italy)
 * Gauss Boaga is conforme USUALLY also
 * TRANSVERSAL MERCATOR PROJECTION, is each zone is under projection
 *
 * Mercator proiection, Cylindrical projection, from a generic (cylindro) that
 * fit the ellipsoid, each point is projected from geographic center to cylindro
 *
 * Transversal mercator is rotated Mercator projection, from a cylindro tangent
 * to ellipsoid on a meridian.
 *
 * Gauss Boaga uses:
 *  Ellipsoid International 1924 (hayford), as ellipsoid
 *  Italy meridian  (multi projection is used) zone 1 and 2
 * </p>
 */
public class GaussBoagaTransform extends TransverseMercatorTransform {

    // GaussBoaga Projection constants
    protected static double cenmdnBase = 0.05235987755982989;                    // 3 degree in radians
    /**
     * Zone numbering counts from this longitude in zoneWidth steps.
     */
    protected static double longitudeBase = 0.0;               //Meridiano di riferimento greenwich
    protected static double zoneWidth = 0.10471975511965978; // 6 degree

    // I've specified these values explicitly
    protected static double scaleFactor = 0.9996;    //Transverse mercator scale factor: .0004 means you are "1 meter every 2500 meter" out
    /**
     * The false easting is picked from the zone by setZone and by the constructors.
     */
    protected static double falseEastingWest = 1500000; //metri  1500 Kilometer di shift per east calculation
    protected static double falseEastingEast = 2520000;    //metri  2520 Kilometer di shift per east calculation
    protected double falseEasting;

    // Zone
    protected int zone;                              //  1 2

    /**
     * Default constructor - sets zone to 1, ellipsoid to International 1924.
     */
    public GaussBoagaTransform() {
        applicaZona(1);
        // The zone constructor sets no ellipsoid, unlike this one, so it keeps whatever the
        // superclass gives.
        setEllipsoid(Ellipsoid.int1924Ellipsoid());
    }

    /**
     * Constructor - constructs a Gauss Boaga projection for the specified zone.
     */
    public GaussBoagaTransform(int zone) {
        // No range check here, unlike setZone.
        applicaZona(zone);
    }

    /**
     * Sets the Gauss Boaga projection to the specified zone (1-2).
     */
    public void setZone(int zone) {

        // Only zones 1 and 2 are accepted; anything else fails before any state changes.
        if (zone < 1 || zone > 2)
            throw new RuntimeException("Zone value out of range: " + zone);

        applicaZona(zone);
    }

    private void applicaZona(int zone) {
        this.zone = zone;
        setCentralMeridian(centralMeridian(zone));

        // Zone 2 gets a larger false easting so the eastings of the two zones cannot overlap.
        if (zone == 1) falseEasting = falseEastingWest;
        if (zone == 2) falseEasting = falseEastingEast;
    }

    /**
     * Retrieves the current zone of the Gauss Boaga projection.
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
        // The int cast truncates toward zero, so longitudes just west of the base still give zone
        // 0 rather than -1.
        return (int) ((lon - longitudeBase) / zoneWidth);
    }

    /**
     * Transform geographic (latitude and longitude) coordinates to
     * projected Gauss Boaga XY coordinates.
     *
     * @param geo The geographic (lat/lon) coordinate pair to transform.
     * @return The projected XY coordinate pair.
     */
    public Coordinate forward(Coordinate geo) {
        // Apply the scale factor and the false easting to the Transverse Mercator result.
        Coordinate xyloc = super.forward(geo);
        // The scale is applied to the Transverse Mercator output before the easting is added;
        // inverse undoes these in the opposite order.
        xyloc.setLocation((xyloc.getX() * scaleFactor) + falseEasting, xyloc.getY() * scaleFactor);
        return xyloc;
    }

    /**
     * Transform Gauss Boaga XY coordinates to geographic (latitude and longitude)
     * coordinates.
     *
     * @param point The XY coordinate pair to transform.
     * @return The geographic (lat/lon) coordinate pair.
     */
    public Coordinate inverse(Coordinate point) {
        // Remove the false easting and the scale factor, then apply the Transverse Mercator inverse.
        double x = point.getX();
        double y = point.getY();
        // The false easting is subtracted before dividing by the scale, mirroring forward.
        x = (x - falseEasting) / scaleFactor;
        y = y / scaleFactor;
        return super.inverse(new Coordinate(x, y));
    }

    /**
     * Retrieves the central meridian line for the specified zone for the Gauss Boaga projection.
     */
    protected final double centralMeridian(double zone) {
        // The result is cenmdnBase plus zone times zoneWidth, in radians.
        return (cenmdnBase + (zone * zoneWidth));
    }

    /**
     * Gets the common name of the transform.
     *
     * @return The common name of the transform
     */
    public String getName() {
        return "Gauss-Boaga (Italy)";
    }

    /**
     * Gets a short identifier of the transform
     *
     * @return Always returns "GaussBoaga"
     */
    public String getProjId() {
        return "GaussBoaga";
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
