/*
 * Paints a small filled triangular arrow as a javax.swing.Painter. The constructor fixes the
 * direction and the state, and the first paint call builds the triangle through creaShape. Each
 * paint then takes the colour for the state from UIManager, moves the origin to the centre of the
 * area and fills the triangle there.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

public class TrenoArrowPainter implements Painter<JComponent> {

    protected enum Direzione {

        UP, DOWN, LEFT, RIGHT;
    }

    protected enum Tipo {

        ENABLED, DISABLED, MOUSEOVER, PRESSED;
    }
    /**
     * Size of the triangle; every vertex lies at plus or minus arrowSize/2 from the origin.
     */
    double arrowSize = 6.0;
    Direzione direzione;
    Tipo tipo;

    Shape freccia;

    public TrenoArrowPainter(Direzione direzione, Tipo tipo) {
        this.direzione = direzione;
        this.tipo = tipo;
    }

    @Override
    public void paint(Graphics2D g, JComponent object, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Built only on the first paint and reused afterwards; creaShape does not use width or
        // height, so later size changes give the same shape.
        if (freccia == null) {
            freccia = creaShape(direzione, width, height);
        }

        Color coloreFreccia;
        // ENABLED has no case of its own and takes the default colour.
        switch (tipo) {
            case DISABLED:
                coloreFreccia = UIManager.getColor("TrenoLookAndFeel.Frecce:coloreDisabled");
                break;

            case MOUSEOVER:
                coloreFreccia = UIManager.getColor("TrenoLookAndFeel.Frecce:coloreMouseOver");
                break;

            case PRESSED:
                coloreFreccia = UIManager.getColor("TrenoLookAndFeel.Frecce:colorePressed");
                break;

            default:
                coloreFreccia = UIManager.getColor("TrenoLookAndFeel.Frecce:coloreEnabled");
                break;
        }

        // Saves the caller's colour to restore after filling; translating by half the area puts
        // the origin-centred triangle in the middle, e.g. (8, 8) for a 16×16 area.
        Color c = g.getColor();
        g.translate((double) width / 2, (double) height / 2);
        g.setColor(coloreFreccia);
        g.fill(freccia);
        g.setColor(c);


    }

    private Shape creaShape(Direzione direzione, int width, int height) {
        GeneralPath gp = new GeneralPath();

        switch (direzione) {
            // With arrowSize 6 the base runs from (-3, 3) to (3, 3) and the tip is at (0, -3);
            // screen y grows downward, so the tip points up.
            case UP:
                gp.moveTo(-arrowSize / 2, arrowSize / 2);
                gp.lineTo(arrowSize / 2, arrowSize / 2);
                gp.lineTo(0, -arrowSize / 2);
                gp.closePath();
                break;

            case DOWN:
                gp.moveTo(-arrowSize / 2, -arrowSize / 2);
                gp.lineTo(arrowSize / 2, -arrowSize / 2);
                gp.lineTo(0, arrowSize / 2);
                gp.closePath();
                break;


            case LEFT:
                gp.moveTo(arrowSize / 2, -arrowSize / 2);
                gp.lineTo(arrowSize / 2, arrowSize / 2);
                gp.lineTo(-arrowSize / 2, 0);
                gp.closePath();
                break;

            case RIGHT:
                gp.moveTo(-arrowSize / 2, -arrowSize / 2);
                gp.lineTo(-arrowSize / 2, arrowSize / 2);
                gp.lineTo(arrowSize / 2, 0);
                gp.closePath();
                break;
        }

        return gp;
    }
}
