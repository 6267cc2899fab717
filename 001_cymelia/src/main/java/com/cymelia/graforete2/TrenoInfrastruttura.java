/*
 * Draws a train as a filled square placed on an infrastructure arc at position progressiva, then
 * draws its label. update builds the object's transform from the panel's initial transform: it
 * moves to the arc point, turns by the arc angle and, unless label sizes are locked on the layer,
 * applies the layer's X/Y scale. disegna calls update on every draw, so the symbol follows changes
 * to ai, progressiva or the view. While ai is null, nothing is drawn.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * Simbolo grafico che rappresenta un treno nel grafo infrastruttura, legato
 * a un LayerInfrastruttura.
 */
class TrenoInfrastruttura extends OggettoGrafico {

    LayerInfrastruttura li;
    protected String descrizione;
    /**
     * Position along ai, used for both the point and the angle read from the arc.
     */
    Integer progressiva=null;
    ArcoInfrastruttura ai=null;
    protected Point2D.Double pRef=null;
    public Color colore=Defaults.coloreTreno;
    protected EtichettaTrenoInfrastruttura eti;
    
    public TrenoInfrastruttura(LayerInfrastruttura li,String descrizione) {
        super(li);
        this.li=li;
        this.descrizione=descrizione;
        setNascondiControlloRotazione(true);
        eti=new EtichettaTrenoInfrastruttura(this);
    }
    
    /**
     * Aggiorna il punto di riferimento del treno e l'orientamento del poligono
     * da disegnare.
     */
    public void update() {
        if (ai==null) return;
        pRef=ai.getPointOnPanel(progressiva);
        double a=ai.getAngoloOnPanel(progressiva);
        // Composed as initial transform, then translation, rotation and optional scale, so the
        // square's own coordinates are centered on pRef and turned along the arc.
        AffineTransform at=li.pannelloGrafico.getTrasformataIniziale();
        at.translate(pRef.x,pRef.y);
        // The arc angle is applied negated.
        at.rotate(-a);
        if (!ai.layerInfrastruttura.lockDimensioniEtichette)
            at.scale(ai.layerInfrastruttura.getScalaX(), ai.layerInfrastruttura.getScalaY());
        setTransform(at);
    }
    
    /**
     * Disegna il simbolo grafico del treno. Necessita di un ArcoInfrastruttura
     * e di un progressivo corretti.
     */
    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
        if (ai==null) return;
        update();
        // The caller's transform and colour are saved here and restored after painting, so later
        // drawing is unaffected by the train's placement.
        AffineTransform at=g2d.getTransform();
        g2d.setTransform(getTransform());
        Color c=g2d.getColor();
        g2d.setColor(Defaults.coloreTreno);
        // The square spans -10 to 10 on both axes, so it is centered on pRef after the transform;
        // only the fillRect call below paints anything.
        Rectangle2D r2d=new Rectangle2D.Double(-10,-10,20,20);
        Shape s=g2d.getTransform().createTransformedShape(r2d);
        Rectangle2D r2db=s.getBounds2D();
        g2d.fillRect(-10,-10,20,20);
        g2d.setColor(c);
        // The caller's transform is back in place before the label draws, so the label is not
        // drawn with the train's rotation and scale.
        g2d.setTransform(at);
        
        //disegno l'etichetta
        eti.disegna(g2d,tipoRappresentazione);
    }

    @Override
    public Collection<Shape> getShapeContenitrici() {
        return null;
    }
    
}
