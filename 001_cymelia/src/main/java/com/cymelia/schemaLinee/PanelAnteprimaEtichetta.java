package com.cymelia.schemaLinee;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

/**
 * Preview of a label in the label editor: the label em is drawn centred in the panel, with the
 * look it currently has.
 */
@SuppressWarnings("serial")
public class PanelAnteprimaEtichetta extends JPanel {

    EtichettaSchema em;

    public PanelAnteprimaEtichetta(EtichettaSchema em) {
        this.em = em;
        setBackground(Color.WHITE);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (em == null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Kept so the centring translation below is undone and does not shift whatever the panel
        // paints afterwards.
        AffineTransform at = g2d.getTransform();
        // The shape is rebuilt first, so that getCentro below reads the centre of the label's
        // current look.
        if (em.needsUpdate()) {
            em.aggiornaShape(g2d);
        }
        Point2D.Double centro = em.getCentro();
        // Moves the label's centre onto the panel's centre. For example, a 200x100 panel with
        // centre (30, 10) is translated by (70, 40).
        g2d.translate(getWidth() / 2.0 - centro.x, getHeight() / 2.0 - centro.y);
        em.disegna(g2d);
        g2d.setTransform(at);
    }
}
