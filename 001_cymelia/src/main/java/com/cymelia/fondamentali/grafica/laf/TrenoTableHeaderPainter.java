/*
 * Each instance paints one header state, named by its Tipo, which holds separate keys for the
 * border colour and the fill colour. Both colours are read from the UIManager on every paint, and
 * a colour that is not set skips its part of the drawing.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

/**
 * Swing Painter for table header cells, with colours from the UIManager keys under
 * "TrenoLookAndFeel.TableHeader:": a flat fill with a line at the right and at the bottom.
 */
public class TrenoTableHeaderPainter implements Painter<JComponent> {

    protected static enum Tipo {
        /**
         * DISABLED reads its fill from the "FocusedDisabled" key but its border from "Disabled";
         * every other state uses the same key for both.
         */
        DISABLED_SORTED("DisabledSorted", "DisabledSorted"), DISABLED("Disabled", "FocusedDisabled"),
        ENABLED_FOCUSED_SORTED("EnabledFocusedSorted", "EnabledFocusedSorted"), ENABLED_FOCUSED("EnabledFocused", "EnabledFocused"),
        ENABLED_SORTED("EnabledSorted", "EnabledSorted"), ENABLED("Enabled", "Enabled"), MOUSEHOVER("MouseOver", "MouseOver"),
        PRESSED("Pressed", "Pressed");

        private final String chiaveBordo;
        private final String chiaveRiempimento;

        Tipo(String chiaveBordo, String chiaveRiempimento) {
            this.chiaveBordo = chiaveBordo;
            this.chiaveRiempimento = chiaveRiempimento;
        }
    }

    protected Tipo tipo;

    protected TrenoTableHeaderPainter(Tipo tipo) {
        this.tipo = tipo;
    }

    @Override
    public void paint(Graphics2D g, JComponent object, int width, int height) {
        Color riempimento = UIManager.getColor("TrenoLookAndFeel.TableHeader:coloreRiempimento" + tipo.chiaveRiempimento);
        Color bordo = UIManager.getColor("TrenoLookAndFeel.TableHeader:coloreBordo" + tipo.chiaveBordo);
        if (riempimento != null) {
            g.setColor(riempimento);
            g.fillRect(0, 0, width, height);
        }
        if (bordo != null) {
            g.setColor(bordo);
            // Each cell draws only its own right and bottom edges, at width - 1 and height - 1, so
            // side-by-side headers show a single dividing line between them.
            g.drawLine(width - 1, 0, width - 1, height - 1);
            g.drawLine(0, height - 1, width - 1, height - 1);
        }
    }
}
