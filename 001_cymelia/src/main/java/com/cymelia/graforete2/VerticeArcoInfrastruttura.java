/*
 * Selectable, draggable point of an infrastructure arc, anchored at a geographic EastNorthing that
 * is converted to panel pixels whenever it is drawn or hit-tested. Its shape is a circle centred
 * on the origin whose diameter is the arc's selectable inter-distance. The circle is built lazily
 * and cached until invalida() clears it. Hit tests and drawing translate that circle to the
 * vertex's panel position. Highlighting, selecting or pressing the vertex also redraws its owning
 * arc and the arc's labels in the matching indirect state. Dragging shifts the stored coordinates
 * by the geographic delta and then invalidates the arc.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.layers.geo.EastNorthing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class VerticeArcoInfrastruttura extends OggettoGrafico {
    private boolean isVerticeDiTesta;
    protected EastNorthing en;
    ArcoInfrastruttura ai;
    /**
     * Cached circle in vertex-local coordinates; null means it must be rebuilt by aggiornaShape.
     */
    Shape shape = null;

    public VerticeArcoInfrastruttura(ArcoInfrastruttura ai, boolean isVerticeDiTesta, EastNorthing en) {
        super(ai.layerInfrastruttura);
        this.ai = ai;
        this.en = en;
        this.isVerticeDiTesta = isVerticeDiTesta;
        setIsRotabile(false);
    }

    @Override
    public boolean intersecaRettangolo(Rectangle2D.Double rect) {
        Collection<Shape> shapeContenitrici = getShapeContenitrici();
        if (shapeContenitrici == null || shapeContenitrici.isEmpty()) {
            return false;
        }

        // The cached shape is centred on the origin, so it is moved to the vertex's current panel
        // position before being compared with the rectangle.
        AffineTransform at = getTransform();
        Point2D.Double p = ai.layerInfrastruttura.getPointOnPanel(en);
        at.translate(p.x, p.y);

        for (Shape shapeContenitrice : shapeContenitrici) {
            Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
            // Counts as a hit if the circle overlaps the rectangle, encloses it, or lies wholly
            // inside it.
            if (shapeOggettoTrasformata.intersects(rect) || shapeOggettoTrasformata.contains(rect)
                    || rect.contains(shapeOggettoTrasformata.getBounds2D())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
        Collection<Shape> shapeContenitrici = getShapeContenitrici();
        if (shapeContenitrici == null || shapeContenitrici.isEmpty()) {
            return false;
        }

        AffineTransform at = getTransform();
        Point2D.Double p = ai.layerInfrastruttura.getPointOnPanel(en);
        at.translate(p.x, p.y);

        for (Shape shapeContenitrice : shapeContenitrici) {
            Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
            // Stricter than intersecaRettangolo: the circle's bounding box must lie fully inside
            // the rectangle.
            if (rect.contains(shapeOggettoTrasformata.getBounds2D())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean contienePunto(Point2D.Double p, boolean usaAncheTrasformataLayer) {
        Point2D.Double pEn = ai.layerInfrastruttura.getPointOnPanel(en);
        if (shape == null) {
            aggiornaShape();
        }
        // The point is moved into vertex-local coordinates rather than moving the shape. The
        // usaAncheTrasformataLayer flag is not used. For example, with a radius of 5 a click 3 px
        // right and 3 px below the vertex gives (3,3), which lies inside.
        return shape.contains(new Point2D.Double(p.x - pEn.x, p.y - pEn.y));
    }

    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
        Color c = g2d.getColor();
        AffineTransform at = g2d.getTransform();
        // Only the three interactive states draw anything; any other state returns before the
        // colour or transform is touched. PREMUTO is drawn the same way as SELEZIONATO.
        switch (tipoRappresentazione) {
        case EVIDENZIATO:
            g2d.setColor(Defaults.coloreVerticeEvidenziato);
            ai.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
            if (ai.etichettaDiretta != null) {
                ai.etichettaDiretta.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
            }
            if (ai.etichettaInversa != null) {
                ai.etichettaInversa.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
            }
            break;
        case SELEZIONATO:
            g2d.setColor(Defaults.coloreVerticeSelezionato);
            ai.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
            if (ai.etichettaDiretta != null) {
                ai.etichettaDiretta.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
            }
            if (ai.etichettaInversa != null) {
                ai.etichettaInversa.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
            }
            break;
        case PREMUTO:
            g2d.setColor(Defaults.coloreVerticeSelezionato);
            ai.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
            if (ai.etichettaDiretta != null) {
                ai.etichettaDiretta.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
            }
            if (ai.etichettaInversa != null) {
                ai.etichettaInversa.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
            }
            break;
        default:
            return;
        }

        // Drawing restarts from the panel's initial transform and only adds a pixel translation,
        // so the dot is not affected by whatever transform the caller had set.
        g2d.setTransform(ai.layerInfrastruttura.pannelloGrafico.getTrasformataIniziale());
        Point2D.Double p = ai.layerInfrastruttura.getPointOnPanel(en); // in pixel
        g2d.translate(p.x, p.y);
        g2d.fill(getShape());

        // Restores the caller's transform and colour.
        g2d.setTransform(at);
        g2d.setColor(c);
    }

    private Shape getShape() {
        if (shape == null) {
            aggiornaShape();
        }
        return shape;

    }

    private void aggiornaShape() {
        // Example: an inter-distance of 12 gives r = 6 and an ellipse at (-6,-6) with size 12x12,
        // centred on the origin.
        double r = ai.getInterdistanzaSelezionabile() / 2.;
        shape = new Ellipse2D.Double(-r, -r, 2 * r, 2 * r);
    }

    @Override
    public Collection<Shape> getShapeContenitrici() {
        if (shape == null) {
            aggiornaShape();
        }
        if (shape == null) {
            return null;
        }
        // A new one-element set is built on each call.
        Set<Shape> res = new HashSet<Shape>();
        res.add(shape);
        return res;
    }

    /**
     * sposta il vertice della stessa distanza (in coordinate geografiche) fra i due punti del pannello
     */
    @Override
    public void drag(Point pStart, Point pEnd) {
        EastNorthing enStart = this.ai.layerInfrastruttura.getEastNorthingFromPointOnPanel(new Point2D.Double(pStart.x,
                pStart.y));
        EastNorthing enEnd = this.ai.layerInfrastruttura.getEastNorthingFromPointOnPanel(new Point2D.Double(pEnd.x,
                pEnd.y));
        // en is changed in place by the geographic delta between the two panel points. For
        // example, if pStart maps to (1000,2000) and pEnd to (1010,1995), en moves by (+10,-5).
        this.en.setX(this.en.getX() + enEnd.getX() - enStart.getX());
        this.en.setY(this.en.getY() + enEnd.getY() - enStart.getY());
        this.isModificato = true;

        // The owning arc is invalidated after en changes, because the arc's geometry depends on
        // this vertex.
        ai.invalida();
    }

    void invalida() {
        // Clears the cached circle so the next use rebuilds it from the arc's current
        // inter-distance.
        this.shape = null;
    }

    @Override
    public boolean elimina() {
        int index = ai.verticiIntermedi.indexOf(this);
        // An index of -1 (vertex not in the list), 0 or the last index is refused. With 4
        // vertices, only indices 1 and 2 can be removed.
        if (index <= 0 || index >= ai.verticiIntermedi.size() - 1) {
            return false; // non possiamo eliminare il primo o l'ultimo vertice!
        }
        ai.verticiIntermedi.remove(this);
        ai.invalida();
        return true;
    }
}
