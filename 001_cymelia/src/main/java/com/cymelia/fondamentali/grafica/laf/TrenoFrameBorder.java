/*
 * Swing border, marked as a UIResource, that draws a frame in the UIManager colour
 * nimbusLightBackground and reports fixed insets.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class TrenoFrameBorder extends AbstractBorder implements UIResource {

    private static final Insets defaultInsets = new Insets(3, 4, 5, 4);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Color coloreBordo = UIManager.getColor("nimbusLightBackground");
        g.setColor(coloreBordo);
        // Draws nested rectangles for i = 1, 2, 3, each one pixel further in, inside the rounded
        // outline drawn at the very edge.
        for (int i = 1; i < defaultInsets.left; i++) {
            g.drawRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1);
        }
        g.drawRoundRect(x, y, w - 1, h - 1, 5, 5);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets newInsets) {
        // Bottom is one less than defaultInsets holds, so the insets are 3, 4, 4, 4.
        newInsets.set(defaultInsets.top,
                defaultInsets.left,
                defaultInsets.bottom - 1,
                defaultInsets.right);
        return newInsets;
    }
}
