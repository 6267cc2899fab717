package com.cymelia.fondamentali.conversioneCoordinate;

import java.io.Serializable;

/**
 * <p>Description: Representation of a biaxial ellipsoid</p>
 */
public class Ellipsoid implements Serializable {
    public String name = null;

    /**
     * non usato
     */
    public int id;

    /**
     * equator radius meter
     */
    public double a;

    /**
     * polar radius in meter
     */
    public double b;

    /**
     * flattening
     */
    public double f;

    /**
     * eccentricity
     */
    public double ecc;

    /**
     * eccentricity squared
     */
    public double eccSquared;

    /**
     * constructor
     * lo scostamento da una sfera è dato dal rapporto della flattening
     *
     * @param name     descrizione ellissoide
     * @param id       id ellissoid non usato
     * @param a        equator radius meter
     * @param invF     reciproco della flattening. Es. se f = 1/1000 viene passato 1000
     */
    public Ellipsoid(String name, int id, double a, double invF) {
        // A null name throws here, although toString handles a null name.
        this.name = new String(name);
        this.id = id;
        this.a = a;
        // invF must be non-zero; 0 gives an infinite f and NaN for b and the eccentricity.
        this.f = 1.0 / invF;
        // Example for WGS84: a = 6378137, f = 1/298.257223563 gives b of about 6356752.314 m.
        this.b = this.a - (this.a * this.f);       //b = a(1 - f)
        // Equals 1 - (b/a)^2; for WGS84 this is about 0.00669438.
        eccSquared = 2.0 * f - (f * f);            //es^2 = 2 * flatt - flatt^2
        ecc = Math.sqrt(eccSquared);
    }

    /**
     * Copy constructor.
     */
    public Ellipsoid(Ellipsoid e) {
        // A null name in the source throws here.
        this.name = new String(e.name);
        this.id = e.id;
        this.a = e.a;
        this.b = e.b;
        this.f = e.f;
        this.ecc = e.ecc;
        this.eccSquared = e.eccSquared;
    }

    /**
     * Retrieves a string representation of the Ellipsoid.
     *
     * @return A string representation of the Ellipsoid.
     */
    public String toString() {
        if (name != null) {
            return "Ellipsoid: " + this.name + " [a = " + this.a + ", b = " + this.b + ", f = "
                    + this.f + ", eccSquared = " + this.eccSquared + "]";
        } else {
            return "Ellipsoid: (unnamed) [ a = " + this.a + ", b = " + this.b + ", f = "
                    + this.f + ", eccSquared = " + this.eccSquared + "]";
        }
    }

    /**
     * Retrieves a reference ellipsoid to use for initialization.
     * It is used in this library to return the WGS 84 Reference Ellipsoid
     *
     * @return the reference ellipsoid.
     */
    public static Ellipsoid referenceEllipsoid() {
        return wgs84Ellipsoid();
    }

    /**
     * Retrieves a WGS 84 Reference Ellipsoid.
     *
     * @return the WGS 84 Reference Ellipsoid.
     */
    public static Ellipsoid wgs84Ellipsoid() {
        // Each call returns a new instance, so callers may change fields without affecting other
        // users.
        return new Ellipsoid("WGS84", -1, WGS84_A, WGS84_INVF);
    }

    /**
     * Retrieves an International 1924 Reference Ellipsoid
     * Ellipsoid Equatorial Radius: 6 378 388 meters
     * Ellipsoid flattening: 1/297
     * @return the International 1924 Reference Ellipsoid.
     */
    public static Ellipsoid int1924Ellipsoid() {
        return new Ellipsoid("International 1909 (Hayford/Intl 1924)",
                -1, 6378388, 297.0);
    }

    /**
     * WGS 84 Datum Constants
     */
    public static double WGS84_A = 6378137.0;
    /**
     * These are public and non-final, so any change alters every later WGS84 instance.
     */
    public static double WGS84_INVF = 298.257223563;


}
