package com.cymelia.fondamentali.conversioneCoordinate;

/**
 * Transverse Mercator projection on an ellipsoid (Snyder's series), with scale factor 1 and no
 * false easting or northing: the projections built on it (UTM, Gauss-Boaga) apply their own. The
 * ellipsoid is WGS84 unless set; the central meridian is in radians.
 */
public abstract class TransverseMercatorTransform extends CoordTransform {

    private double centralMeridian = 0;

    protected TransverseMercatorTransform() {
        // Default ellipsoid; setEllipsoid replaces it, and must be called before projecting.
        this.referenceEllipsoid = Ellipsoid.referenceEllipsoid();
    }

    public void setEllipsoid(Ellipsoid ellipsoid) {
        this.referenceEllipsoid = ellipsoid;
    }

    public void setCentralMeridian(double centralMeridian) {
        this.centralMeridian = centralMeridian;
    }

    /**
     * @param geo longitude (x) and latitude (y) in radians
     * @return east (x) from the central meridian and north (y) from the equator, in metres
     */
    @Override
    public Coordinate forward(Coordinate geo) {
        double a = referenceEllipsoid.a;
        double e2 = referenceEllipsoid.eccSquared;
        // Second eccentricity squared: e'^2 = e^2 / (1 - e^2).
        double ep2 = e2 / (1 - e2);
        double phi = geo.getY();
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        // Radius of curvature in the prime vertical at phi.
        double n = a / Math.sqrt(1 - e2 * sin * sin);
        // Near the poles tan(phi) grows very large, so results there are not usable.
        double t = Math.tan(phi) * Math.tan(phi);
        double c = ep2 * cos * cos;
        // Longitude offset times cos(phi), in radians. The series hold near the central meridian,
        // and accuracy falls as this value grows.
        double aa = (geo.getX() - centralMeridian) * cos;
        double x = n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120);
        double y = arcoMeridiano(phi) + n * Math.tan(phi) * (aa * aa / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720);
        return new Coordinate(x, y);
    }

    /**
     * @param point east (x) from the central meridian and north (y) from the equator, in metres
     * @return longitude (x) and latitude (y) in radians
     */
    @Override
    public Coordinate inverse(Coordinate point) {
        double a = referenceEllipsoid.a;
        double e2 = referenceEllipsoid.eccSquared;
        double ep2 = e2 / (1 - e2);
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        // mu is y divided by the meridian length per radian, using the same first coefficient as
        // arcoMeridiano.
        double mu = point.getY() / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
        // phi1 is the footpoint latitude, whose meridian arc equals y.
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin1 = Math.sin(phi1);
        double cos1 = Math.cos(phi1);
        double c1 = ep2 * cos1 * cos1;
        double t1 = Math.tan(phi1) * Math.tan(phi1);
        double n1 = a / Math.sqrt(1 - e2 * sin1 * sin1);
        double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin1 * sin1, 1.5);
        // East distance in units of n1; like aa in forward, it must stay small for the series to
        // hold.
        double d = point.getX() / n1;
        double phi = phi1 - (n1 * Math.tan(phi1) / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lambda = centralMeridian + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos1;
        return new Coordinate(lambda, phi);
    }

    /** Length of the meridian arc from the equator to the latitude, in metres. */
    private double arcoMeridiano(double phi) {
        double e2 = referenceEllipsoid.eccSquared;
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        // The coefficients match the denominator of mu in inverse, so on the central meridian
        // inverse(forward(p)) gives back p within the series' error.
        return referenceEllipsoid.a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }
}
