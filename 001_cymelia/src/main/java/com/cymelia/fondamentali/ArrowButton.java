/*
 * Draws a button whose icon is a row of filled triangles. Their direction, count and size are
 * fixed at construction. The icon's width and height follow from the direction: horizontal arrows
 * sit side by side, each d wide and 2d tall, and vertical ones are stacked. Painting uses a copy
 * of the Graphics, which is disposed at the end.
 */
package com.cymelia.fondamentali;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button showing a row of arrows pointing one way (SwingConstants.NORTH, SOUTH, EAST or WEST), as
 * for the next and previous month of a calendar.
 */
public class ArrowButton extends JButton {

    /**
     * @param direzione where the arrows point
     * @param numeroFrecce how many arrows, side by side
     * @param dimensione the size of each arrow in pixels
     */
    public ArrowButton(int direzione, int numeroFrecce, int dimensione) {
        // Only the icon is set; text and other button settings keep their defaults.
        setIcon(new IconaFrecce(direzione, numeroFrecce, dimensione));
    }

    private static class IconaFrecce implements Icon {

        private final int direzione;
        private final int numero;
        private final int dimensione;

        IconaFrecce(int direzione, int numero, int dimensione) {
            this.direzione = direzione;
            this.numero = numero;
            this.dimensione = dimensione;
        }

        /**
         * Only EAST and WEST count as horizontal. Any other value, NORTH included, is laid out
         * vertically.
         */
        private boolean orizzontale() {
            return direzione == SwingConstants.EAST || direzione == SwingConstants.WEST;
        }

        @Override
        public int getIconWidth() {
            // For example, 3 horizontal arrows of size 6 give an icon 18 wide and 12 high.
            return orizzontale() ? dimensione * numero : dimensione * 2;
        }

        @Override
        public int getIconHeight() {
            return orizzontale() ? dimensione * 2 : dimensione * numero;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Hints and colour are set on a copy, so they do not stay on the caller's Graphics.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A disabled button draws its arrows in a darker shade of its background instead of
            // its foreground.
            g2d.setColor(c.isEnabled() ? c.getForeground() : c.getBackground().darker());
            int d = dimensione;
            for (int i = 0; i < numero; i++) {
                Polygon p = new Polygon();
                if (direzione == SwingConstants.EAST) {
                    // EAST: the base is the left edge at x0, and the tip is at x0+d, halfway down
                    // the 2d height.
                    int x0 = x + i * d;
                    p.addPoint(x0, y);
                    p.addPoint(x0 + d, y + d);
                    p.addPoint(x0, y + 2 * d);
                } else if (direzione == SwingConstants.WEST) {
                    int x0 = x + i * d;
                    p.addPoint(x0 + d, y);
                    p.addPoint(x0, y + d);
                    p.addPoint(x0 + d, y + 2 * d);
                } else if (direzione == SwingConstants.NORTH) {
                    // NORTH: the apex is at the top middle, x+d, and the base runs d lower across
                    // the 2d width.
                    int y0 = y + i * d;
                    p.addPoint(x, y0 + d);
                    p.addPoint(x + d, y0);
                    p.addPoint(x + 2 * d, y0 + d);
                } else {
                    int y0 = y + i * d;
                    p.addPoint(x, y0);
                    p.addPoint(x + d, y0 + d);
                    p.addPoint(x + 2 * d, y0);
                }
                g2d.fillPolygon(p);
            }
            g2d.dispose();
        }
    }
}
