/*
 * Combines several icons into one by painting them left to right. Width and height are derived
 * from the parts on every call.
 */
package com.cymelia.base.orario;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Icone affiancate orizzontalmente, centrate in verticale, con 2 pixel di distanza.
 */
class CompoundIcon implements Icon {

    private static final int SPAZIO = 2;
    private final List<Icon> icone;

    CompoundIcon(List<Icon> icone) {
        // The list is copied, so later changes to the caller's list leave this icon unchanged.
        this.icone = new ArrayList<>(icone);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int altezza = getIconHeight();
        int xCorrente = x;
        for (Icon icona : icone) {
            // Each part is centred on the tallest one. A total height of 16 and a 10-pixel part
            // give an offset of 3.
            icona.paintIcon(c, g, xCorrente, y + (altezza - icona.getIconHeight()) / 2);
            xCorrente += icona.getIconWidth() + SPAZIO;
        }
    }

    @Override
    public int getIconWidth() {
        int larghezza = 0;
        for (Icon icona : icone) {
            larghezza += icona.getIconWidth();
        }
        // Gaps fall only between parts. Widths 16 and 10 give 16 + 10 + 2 = 28, and an empty list
        // gives 0.
        return larghezza + Math.max(0, icone.size() - 1) * SPAZIO;
    }

    @Override
    public int getIconHeight() {
        int altezza = 0;
        for (Icon icona : icone) {
            altezza = Math.max(altezza, icona.getIconHeight());
        }
        return altezza;
    }
}
