/*
 * Previews a BasicStroke by drawing one horizontal line with it, in the foreground colour, on a
 * copy of the Graphics.
 */
package com.cymelia.fondamentali;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JComponent;

/**
 * Shows a line stroke: a horizontal line across the component drawn with it. With no stroke it
 * draws nothing.
 */
public class StrokeSample extends JComponent {

    private BasicStroke stroke;

    public StrokeSample() {
        this(null);
    }

    public StrokeSample(BasicStroke stroke) {
        this.stroke = stroke;
        setPreferredSize(new Dimension(80, 18));
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (stroke == null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(getForeground());
        g2d.setStroke(stroke);
        Insets i = getInsets();
        // Vertical middle of the inner area, kept as a double: with the preferred 18-pixel height
        // and no insets, y is 9.0.
        double y = i.top + (getHeight() - i.top - i.bottom) / 2.0;
        // The line runs 4 pixels inside the insets on each side: at the preferred 80-pixel width
        // it goes from x 4 to 76.
        g2d.draw(new Line2D.Double(i.left + 4, y, getWidth() - i.right - 4, y));
        g2d.dispose();
    }
}
