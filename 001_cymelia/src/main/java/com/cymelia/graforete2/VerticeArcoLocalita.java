/*
 * Handle drawn where an infrastructure arc meets a locality, centred on the locality's external
 * connection point for that arc. Its shape is a circle of radius 6 in local units, cached lazily.
 * The same scale factor, scalaGeografica times UNITA_METRI, enlarges it when drawing and is
 * divided out when hit-testing, so the two stay consistent. Dragging invalidates the arc and asks
 * the locality to reposition the arc's attachment point.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class VerticeArcoLocalita extends OggettoGrafico {
    protected ArcoInfrastruttura ai;
    private LocalitaInfrastruttura li;
    private Shape shape = null;
    /**
     * Radius in local units before scaling; for example, with a combined scale of 2 it is drawn as
     * 12 px.
     */
    private double raggio = 6.;

    public VerticeArcoLocalita(LocalitaInfrastruttura li, ArcoInfrastruttura ai) {
        super(li.getLayerGrafico());
        this.li = li;
        this.ai = ai;
        setIsRotabile(false);
    }

    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
        if (shape == null) {
            aggiornaShape();
        }
        Color c = g2d.getColor();
        AffineTransform at = g2d.getTransform();
        // Unlike the infrastructure vertex, this handle is filled in every state; for any state
        // not listed, the caller's current colour is used.
        switch (tipoRappresentazione) {
        case EVIDENZIATO:
            g2d.setColor(Defaults.coloreVerticeEvidenziato);
            break;
        case SELEZIONATO:
            g2d.setColor(Defaults.coloreVerticeSelezionato);
            break;
        case PREMUTO:
            g2d.setColor(Defaults.coloreVerticeSelezionato);
            break;
        default:
        }

        g2d.setTransform(ai.layerInfrastruttura.pannelloGrafico.getTrasformataIniziale());

        Point2D.Double centro = li.getPuntoCollegamentoEsternoArco(this.ai);
        g2d.translate(centro.x, centro.y);
        double scalaGeografica = ai.layerInfrastruttura.getScalaGeografica();
        // Scaling happens after the translation, so the circle grows around the connection point
        // rather than around the panel origin.
        g2d.scale(scalaGeografica * LocalitaInfrastruttura.UNITA_METRI, scalaGeografica * LocalitaInfrastruttura.UNITA_METRI);

        g2d.fill(shape);

        g2d.setTransform(at);
        g2d.setColor(c);
    }

    @Override
    public Collection<Shape> getShapeContenitrici() {
        if (shape == null) {
            aggiornaShape();
        }
        if (shape == null) {
            return null;
        }
        Set<Shape> res = new HashSet<Shape>();
        res.add(shape);
        return res;
    }

    @Override
    public boolean contienePunto(Point2D.Double p, boolean usaAncheTrasformataLayer) {
        Point2D.Double centro = li.getPuntoCollegamentoEsternoArco(this.ai);
        if (shape == null) {
            aggiornaShape();
        }

        // riporta il punto nelle coordinate locali della shape (centrata e scalata come in disegna)
        double scalaGeografica = ai.layerInfrastruttura.getScalaGeografica();
        // Undoes the translation and scale used in disegna. With a combined scale of 2, a point 10
        // px from the centre maps to 5 local units, which is inside the radius of 6.
        return shape.contains(new Point2D.Double((p.x - centro.x) / (scalaGeografica * LocalitaInfrastruttura.UNITA_METRI), (p.y - centro.y)
                / (scalaGeografica * LocalitaInfrastruttura.UNITA_METRI)));
    }

    @Override
    public void drag(Point pStart, Point pEnd) {
        isModificato = true;

        // invalida la shape e gli oggetti legati ad essa
        ai.invalida();

        // riposiziona la localita' sull'arco
        Point2D.Double pInterno = li.daEsternoAInterno(new Point2D.Double(pEnd.x, pEnd.y));
        li.posizionaArcoLocalita(pInterno, ai.da.idArco);
    }

    private void aggiornaShape() {
        shape = new Ellipse2D.Double(-raggio, -raggio, 2 * raggio, 2 * raggio);
    }
}
