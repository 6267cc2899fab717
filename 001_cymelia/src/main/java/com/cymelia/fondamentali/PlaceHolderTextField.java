/*
 * Paints a faded hint over an empty text field: the normal field is painted first, then the hint
 * is drawn on a copy of the Graphics.
 */
package com.cymelia.fondamentali;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * Text field that shows a hint, in a faded colour, while it is empty.
 */
public class PlaceHolderTextField extends JTextField {

    private String placeholder;

    public PlaceHolderTextField() {
        super();
    }

    public PlaceHolderTextField(String text) {
        super(text);
    }


    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The hint shows only while there is no text, focused or not; a null or empty hint draws
        // nothing.
        if (placeholder == null || placeholder.isEmpty() || !getText().isEmpty()) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Color c = getForeground();
        g2d.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 110));
        g2d.setFont(getFont());
        Insets i = getInsets();
        // Centres the font's line box in the inner height, then adds the ascent to get the
        // baseline: height 24, insets 2 and 2, font height 14 and ascent 11 give y = 2 + 3 + 11 =
        // 16.
        int y = i.top + (getHeight() - i.top - i.bottom - g2d.getFontMetrics().getHeight()) / 2 + g2d.getFontMetrics().getAscent();
        g2d.drawString(placeholder, i.left, y);
        g2d.dispose();
    }
}
