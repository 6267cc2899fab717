package com.cymelia.fondamentali.conversioneCoordinate;

/**
 * I sistemi di conversione da coordinate geografiche a coordinate geodetiche 
 * possono essere diversi (es. Gauss-Boaga, UTM,...).
 * Questa super classe è la base di queste trasformazioni
 */
public abstract class CoordTransform {

	protected static final double HALFPI = Math.PI / 2;
	protected static final double FOURTHPI = Math.PI / 4;

	/**
	 * Ellissoide di riferimento della proiezione
	 */
	public Ellipsoid referenceEllipsoid;

	/**
	 * Nome della trasformazione.
	 */
	public abstract String getName();
	
	/**
	 * Identifier of the projection, separate from the display name.
	 */
	public abstract String getProjId();

	/**
	 * Turns geographic coordinates into projected ones; inverse does the reverse.
	 */
	public abstract Coordinate forward(Coordinate latLong);

	public abstract Coordinate inverse(Coordinate customCoord);

	/**
	 * Tells whether a geographic point can be handled by this projection.
	 */
	public abstract boolean isValid(Coordinate latLong);
}
