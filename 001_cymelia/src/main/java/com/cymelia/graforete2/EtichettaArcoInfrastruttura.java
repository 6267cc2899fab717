/*
 * Label drawn beside an infrastructure arc at the arc's midpoint, showing a text with an arrow
 * along the arc direction. The constructor anchors the label to the midpoint and sets its angle
 * there. update recomputes the offset, the arrow and the rotation from the arc's current on-panel
 * geometry and the layer scale. disegna switches to the panel's initial transform and draws the
 * arc indirectly highlighted or selected when the label is highlighted, selected or pressed. It
 * then draws the label and restores the caller's transform. Dragging does nothing.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

class EtichettaArcoInfrastruttura extends EtichettaGrafica{
    
    public EtichettaArcoInfrastruttura(ArcoInfrastruttura ai, String s, boolean isDiretta){
        // The anchor is the arc point at half its length, ai.da.lunghezza / 2.
        super(ai.layerInfrastruttura, ai.getPointOnPanel(ai.da.lunghezza / 2), s);
        text = s;
        pRef = ai.getPointOnPanel(ai.da.lunghezza / 2);
        
        double a = ai.getAngoloOnPanel(ai.da.lunghezza / 2);
        // keep the text upright
        if(a < 3*Math.PI/2 && a > Math.PI/2)
            a = a - Math.PI;
        // Example: an angle of 200° becomes 20° after the turn above, while 80° is kept as it is.
        setAngolo(a);
        this.ai = ai;
        isArcoDiretto = isDiretta;
        
        setNascondiControlloRotazione(true);
        
        font = new Font("Arial", Font.BOLD, font.getSize());
        scaledFont = getScaledFont(font);
    }
    
    public void update(){
        pRef = ai.getPointOnPanel(ai.da.lunghezza / 2);
        double a = ai.getAngoloOnPanel(ai.da.lunghezza / 2);
        AffineTransform at = new AffineTransform();
        at.translate(pRef.x, pRef.y);
        
        // Slope of the arc on the panel; a slope near zero is clamped to 0.0001 so the
        // perpendicular slope -1/m stays finite.
        double m = Math.tan(-a);

        if(Math.abs(m) < 0.0001)
            m = 0.0001;
        
        // offset the label perpendicularly to the arc
        double mOrtogonale = -1D/m;
        
        // dx and dy form a vector of length r along the perpendicular; with mOrtogonale = 1, dx =
        // dy = r/√2, and r is 50 plus the arc's selectable spacing.
        double r = DISTANZA_DA_ARCO + ai.getInterdistanzaSelezionabile();
        double dx = r / Math.sqrt(1 + mOrtogonale*mOrtogonale);
        double dy = mOrtogonale*dx;

        double aDeg = Math.toDegrees(a);

        // For angles above 180° the opposite perpendicular direction is taken.
        if(aDeg > 180){
            dx = -dx;
            dy = -dy;
        }
        
        // A direct arc at 0° gets "text ->" and at 180° gets "<- text"; a non-direct arc gets the
        // reverse.
        boolean isFrecciaDestra = (aDeg > 90 && aDeg <= 270) ^ isArcoDiretto;
        
        setTesto(isFrecciaDestra ? text + " -> " : "<- " + text);
        
        // Direct arcs put the label on the opposite side from non-direct ones, and the offset is
        // multiplied by the layer's x and y scale.
        at.translate((isArcoDiretto ? -dx * ai.layerInfrastruttura.getScalaX() : dx * ai.layerInfrastruttura.getScalaX()), (isArcoDiretto ? -dy * ai.layerInfrastruttura.getScalaY() : dy * ai.layerInfrastruttura.getScalaY()));
        
        // The rotation stays out of the upside-down range: 100° gives 80°, and 30° gives -30°.
        double aRistretto = (aDeg >= 90 && aDeg < 270 ? 180D - aDeg : -aDeg);
        at.rotate(Math.toRadians(aRistretto));
        
        // Unless label sizes are locked, the label grows and shrinks with the layer scale.
        if(!ai.layerInfrastruttura.lockDimensioniEtichette)
            at.scale(ai.layerInfrastruttura.getScalaX(), ai.layerInfrastruttura.getScalaY());
        setTransform(at);
    }
    
    @Override
    public void drag(Point pStart, Point pEnd){
    }
    
    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione t){
        AffineTransform at = g2d.getTransform();
        // The transform set by update is in panel coordinates, so drawing starts from the panel's
        // initial transform.
        g2d.setTransform(ai.layerInfrastruttura.pannelloGrafico.getTrasformataIniziale());
        
        if(t == Defaults.TipoRappresentazione.EVIDENZIATO){
            ai.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
            // When not drawing on a back buffer, the graphics is shifted back by the panel size
            // after drawing the arc; the selected and pressed cases below do the same.
            if(!ai.layerInfrastruttura.isDisegnoSuBackBuffer())
                g2d.translate(-ai.layerInfrastruttura.pannelloGrafico.getWidth(), -ai.layerInfrastruttura.pannelloGrafico.getHeight());
        }
        if(t == Defaults.TipoRappresentazione.SELEZIONATO){
            ai.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
            if(!ai.layerInfrastruttura.isDisegnoSuBackBuffer())
                g2d.translate(-ai.layerInfrastruttura.pannelloGrafico.getWidth(), -ai.layerInfrastruttura.pannelloGrafico.getHeight());
        }
        
        if(t == Defaults.TipoRappresentazione.PREMUTO){
            // A pressed label shows its arc as indirectly selected.
            ai.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
            if(!ai.layerInfrastruttura.isDisegnoSuBackBuffer())
                g2d.translate(-ai.layerInfrastruttura.pannelloGrafico.getWidth(), -ai.layerInfrastruttura.pannelloGrafico.getHeight());
        }
        
        super.disegna(g2d, t);
        g2d.setTransform(at);
        
    }
    
    ArcoInfrastruttura ai;
    
    /**
     * Base distance between the arc and the label, before the layer scale is applied.
     */
    private double DISTANZA_DA_ARCO = 50;
    private Point2D.Double pRef;
    private final boolean isArcoDiretto;
    
    private String text;
}
