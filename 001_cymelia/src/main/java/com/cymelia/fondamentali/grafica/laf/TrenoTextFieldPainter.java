package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

/**
 * Swing Painter for text fields, with colours from the UIManager keys under
 * "TrenoLookAndFeel.TextField:". The state numbers are those the look and feels use: 1 to 4 paint
 * the background of a disabled, focused, enabled and selected field, 5 to 8 its border in the
 * same order.
 */
public class TrenoTextFieldPainter implements Painter<JComponent> {

    private static final String[] STATI = {"Disabled", "Focused", "Enabled", "Selected"};
    private static final int RAGGIO = 6;

    private final int stato;

    public TrenoTextFieldPainter(int stato) {
        this.stato = stato;
    }

    @Override
    public void paint(Graphics2D g, JComponent object, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean bordo = stato > 4;
        // stato must be 1 to 8. For example 6 gives index 1, Focused, read with bordo as
        // coloreBordoFocused.
        String nomeStato = STATI[(stato - 1) % 4];
        Color colore = UIManager.getColor("TrenoLookAndFeel.TextField:" + (bordo ? "coloreBordo" : "coloreRiempimento") + nomeStato);
        // No colour for this key: nothing is painted.
        if (colore == null) {
            return;
        }
        g.setColor(colore);
        if (bordo) {
            // The outline covers width + 1 pixels, so width - 3 here and width - 2 below both
            // cover pixels 1 to width - 2.
            g.drawRoundRect(1, 1, width - 3, height - 3, RAGGIO, RAGGIO);
        } else {
            g.fillRoundRect(1, 1, width - 2, height - 2, RAGGIO, RAGGIO);
        }
    }
}
