package com.cymelia.fondamentali;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;

/**
 * A panel that CustomExportDialog can draw into an image, an SVG or a PDF: it paints itself on
 * the given graphics at the given size, with the given transform (null for none).
 */
public interface Exportable {

    /**
     * This has the same name as JComponent.paintComponent but more parameters, so a panel
     * implementing it overloads rather than overrides.
     */
    void paintComponent(Graphics g, AffineTransform at, Dimension d);
}
