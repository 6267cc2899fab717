/*
 * A small diamond marker placed at a fixed point of the graphic timetable and linked to two route
 * data entries, one before it and one after. The user cannot rotate, move or zoom it. It is
 * skipped in print mode, and hit-testing uses a larger diamond than the one drawn, so the marker
 * is easier to pick.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.motoreOrario.viste.DatiPercorso;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class SelettoreArcoOrarioGrafico extends OggettoGrafico {

    private static final Color COLORE = new Color(47, 125, 174);
    private static final Color COLORE_EVIDENZIATO = new Color(112, 176, 216);
    private static final double DIMENSIONI = 6.;
    private static final double DIMENSIONI_SELEZIONE = 16.;
    private static final Shape shape;

    private static final Shape selectionShape;

    static {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0., DIMENSIONI);
        gp.lineTo(DIMENSIONI, 0.);
        gp.lineTo(0., -DIMENSIONI);
        gp.lineTo(-DIMENSIONI, 0.);
        gp.closePath();
        shape = gp;

        gp = new GeneralPath();
        gp.moveTo(0., DIMENSIONI_SELEZIONE);
        gp.lineTo(DIMENSIONI_SELEZIONE, 0.);
        gp.lineTo(0., -DIMENSIONI_SELEZIONE);
        gp.lineTo(-DIMENSIONI_SELEZIONE, 0.);
        gp.closePath();
        selectionShape = gp;
    }

    /**
     * The route entries on either side of the marker, stored as given with package access.
     */
    DatiPercorso dpPrec, dpSucc;

    public SelettoreArcoOrarioGrafico(LayerGrafico l, DatiPercorso dpPrec, DatiPercorso dpSucc, Point2D.Double coordinate) {
        super(l);
        this.dpPrec = dpPrec;
        this.dpSucc = dpSucc;
        setOffset(coordinate.x, coordinate.y);
        setIsRotabile(false);
        setIsTraslabile(false);
        setIsZoomabile(false);
    }

    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
        // Print mode draws nothing, so markers never appear on paper.
        if (Boolean.TRUE.equals(g2d.getRenderingHint(TrenoRenderingHintsKey.PRINT_MODE))) {
            return;
        }
        // The transform and color are saved and then restored, so objects drawn after this one are
        // not shifted or tinted.
        AffineTransform at = g2d.getTransform();
        g2d.transform(getTransform());
        Color c = g2d.getColor();
        // Only STANDARD uses the base blue; every other representation uses the lighter color.
        if (Defaults.TipoRappresentazione.STANDARD == tipoRappresentazione) {
            g2d.setColor(COLORE);
        } else {
            g2d.setColor(COLORE_EVIDENZIATO);
        }
        g2d.fill(shape);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

    @Override
    public Collection<Shape> getShapeContenitrici() {
        // Builds a new set on every call, holding only the larger selection diamond.
        return new HashSet<>(Arrays.asList(selectionShape));
    }

    void setCoordinate(double x, double y) {
        setOffset(x, y);
    }
}
