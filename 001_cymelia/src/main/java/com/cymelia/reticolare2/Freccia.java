/*
 * Arrow marker for an external arc. Its shape is built once, in local coordinates, from the arc's
 * stroke plus the filled triangle. Its position and angle are read lazily from the arc's central
 * point and cached until invalida clears them. invalida leaves the shape itself intact.
 */
package com.cymelia.reticolare2;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

class Freccia{

    private Area shape;
    private static final int SIZE = 3;
    private Point2D.Double coordinate = null;
    private Double angolo = null;
    private ArcoEsternoReticolare aer;

    Freccia(ArcoEsternoReticolare aer) {
        this.aer = aer;
    }

    Shape getShape() {
        if (shape == null) {
            GeneralPath gp = new GeneralPath();
            gp.moveTo(0, 0);
            gp.lineTo(-SIZE, -SIZE);
            // The arrow points along positive x, with corners (0,0), (-3,-3), (4.5,0) and (-3,3)
            // for SIZE 3.
            gp.lineTo(SIZE +1.5, 0);
            gp.lineTo(-SIZE, SIZE);
            gp.closePath();

            // The union of the stroked outline and the triangle's interior gives a filled arrow
            // with the arc's thickness.
            shape=new Area(aer.stroke.createStrokedShape(gp));
            shape.add(new Area(gp));
        }
        return shape;
    }
    void invalida(){
        coordinate=null;
        angolo=null;
    }
    /**
     * Reads only position and angle from the arc, together, so both getters refresh the same pair.
     */
    private void aggiornaShape()  {
        coordinate=aer.getCoordinatePuntoCentrale();
        angolo=aer.getAngoloPuntoCentrale();
    }

    public Point2D.Double getCoordinate() {
        if (coordinate == null) {
            aggiornaShape();
        }
        return coordinate;
    }

    public Double getAngolo() {
        if (angolo == null) {
            aggiornaShape();
        }
        return angolo;
    }
}
