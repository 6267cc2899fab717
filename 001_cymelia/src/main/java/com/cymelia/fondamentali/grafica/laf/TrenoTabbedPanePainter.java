/*
 * Each painter instance draws one state, fixed by its Tipo. The AREA_ states draw only the line
 * under the tab area, and the others draw a tab. Colours are looked up on every paint by joining a
 * prefix with the state's key, falling back to the "Default" key. When a colour is missing under
 * both keys, that part of the drawing is skipped.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

/**
 * Swing Painter for tabbed panes, with colours from the UIManager keys under
 * "TrenoLookAndFeel.TabbedPane:". A tab is a box rounded at the top; the tab area is a line under
 * the tabs.
 */
public class TrenoTabbedPanePainter implements Painter<JComponent> {

    /**
     * Some constants share a key: AREA_DISABLED and DISABLED both use "Disabled". So an area state
     * and the tab state of the same kind read the same colours; only isArea tells them apart.
     */
    protected static enum Tipo {
        AREA_DISABLED("Disabled"), AREA_ENABLED_MOUSEHOVER("EnabledMouseOver"), AREA_ENABLED_PRESSED("EnabledPressed"), AREA_ENABLED("Enabled"),
        DISABLED_SELECTED("DisabledSelected"), DISABLED("Disabled"), ENABLED_MOUSEHOVER("EnabledMouseOver"), ENABLED_PRESSED("EnabledPressed"),
        ENABLED("Enabled"), FOCUSED_MOUSEHOVER_SELECTED("FocusedMouseOverSelected"), FOCUSED_PRESSED_SELECTED("FocusedPressedSelected"),
        FOCUSED_SELECTED("FocusedSelected"), MOUSEHOVER_SELECTED("MouseOverSelected"), PRESSED_SELECTED("PressedSelected"), SELECTED("Selected");

        private final String chiave;

        Tipo(String chiave) {
            this.chiave = chiave;
        }

        boolean isArea() {
            return name().startsWith("AREA_");
        }
    }

    private static final int RAGGIO = 8;

    protected Tipo tipo;

    protected TrenoTabbedPanePainter(Tipo tipo) {
        this.tipo = tipo;
    }

    @Override
    public void paint(Graphics2D g, JComponent object, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color bordo = colore("coloreBordo");
        if (tipo.isArea()) {
            if (bordo != null) {
                g.setColor(bordo);
                g.drawLine(0, height - 1, width - 1, height - 1);
            }
            return;
        }
        Color riempimento = colore("coloreRiempimento");
        if (riempimento != null) {
            g.setColor(riempimento);
            // The height plus RAGGIO pushes the bottom corners past the painted area, so only the
            // top corners show rounded. For example, height 20 gives a box from y 1 to y 29.
            g.fillRoundRect(1, 1, width - 2, height + RAGGIO, RAGGIO, RAGGIO);
        }
        if (bordo != null) {
            g.setColor(bordo);
            // Width - 3 puts the outline's right edge at x = width - 2, one pixel inside the
            // fill's right edge.
            g.drawRoundRect(1, 1, width - 3, height + RAGGIO, RAGGIO, RAGGIO);
        }
    }

    private Color colore(String prefisso) {
        Color c = UIManager.getColor("TrenoLookAndFeel.TabbedPane:" + prefisso + tipo.chiave);
        return c != null ? c : UIManager.getColor("TrenoLookAndFeel.TabbedPane:" + prefisso + "Default");
    }
}
