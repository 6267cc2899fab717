/*
 * Draws a light grey grid over the area visible in the panel, with lines spaced snap units apart
 * on multiples of snap. The layer reports no hover objects, is not printable and ignores back
 * buffer requests.
 */
package com.cymelia.fondamentali.grafica.layers;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;

public class LayerGriglia extends LayerGrafico {

    static Color COLORE_GRIGLIA = new Color(230, 230, 230);
    static double SNAP_PREDEFINITO = 20.0;

    /**
     * Grid spacing in layer units, used for both axes; the drawing loops advance by it, so it must
     * be positive for them to end.
     */
    double snap = SNAP_PREDEFINITO;

    public LayerGriglia(final PannelloGrafico pannelloGrafico) {
        super(pannelloGrafico);
    }

    @Override
    public boolean isPrintable() {
        return false;
    }

    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        return new HashSet<>();
    }

    @Override
    public void disegna(final Graphics2D g2d) {
        Point2D.Double lim1;
        Point2D.Double lim2;
        final Color c = g2d.getColor();
        g2d.setColor(COLORE_GRIGLIA);
        final double unitaGrigliaX = snap;
        final double unitaGrigliaY = snap;

        double w = pannelloGrafico.getWidth();
        double h = pannelloGrafico.getHeight();
        // The panel corners are mapped back into layer coordinates to find the visible range.
        lim1 = antitrasformaPunto(new Point2D.Double());
        lim2 = antitrasformaPunto(new Point2D.Double(w, h));

        // Casting to int truncates toward zero, so with snap 20 both -45 and 45 move toward zero,
        // to -40 and 40. The line extents below reach one extra unit on each side to cover such
        // gaps.
        final Point2D.Double limite1 = new Point2D.Double(
            ((int) (lim1.x / unitaGrigliaX)) * unitaGrigliaX,
            ((int) (lim1.y / unitaGrigliaY)) * unitaGrigliaY);

        final Point2D.Double limite2 = new Point2D.Double(
            ((int) (lim2.x / unitaGrigliaX)) * unitaGrigliaX,
            ((int) (lim2.y / unitaGrigliaY)) * unitaGrigliaY);
        for (double i = limite1.x; i <= limite2.x + unitaGrigliaX; i += unitaGrigliaX) {
            g2d.drawLine((int) Math.round(i), (int) Math.round(limite1.y - unitaGrigliaY), (int) Math.round(i), (int) Math.round(limite2.y + unitaGrigliaY));
        }
        for (double i = limite1.y; i <= limite2.y + unitaGrigliaY; i += unitaGrigliaY) {
            g2d.drawLine((int) Math.round(limite1.x - unitaGrigliaX), (int) Math.round(i), (int) Math.round(limite2.x + unitaGrigliaX), (int) Math.round(i));
        }
        // Restores the colour saved at the start so later drawing is unaffected.
        g2d.setColor(c);
    }

    @Override
    public void setUsaBackBuffer(final boolean usaBackBuffer) {
    }

    public void setSnap(final double snap) {
        this.snap = snap;
    }

    @Override
    public boolean isOggettiGraficiModificati() {
        return false;
    }

    @Override
    public void close() {
    }
}
