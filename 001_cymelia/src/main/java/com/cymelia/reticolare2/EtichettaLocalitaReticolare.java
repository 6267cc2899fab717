/*
 * Draws the name label of a locality at its coordinates, taking the text on each draw from the
 * locality's description for the layer's code type. A highlighted or selected label also draws its
 * locality in the matching indirect mode. Rectangle hit tests apply the layer transform and then
 * the label's own transform to each containing shape before comparing it with the rectangle.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

class EtichettaLocalitaReticolare extends EtichettaGrafica {

    private final LocalitaReticolare localitaReticolare;

    public EtichettaLocalitaReticolare(LocalitaReticolare lr) {
        super(lr.layerReticolare, lr.getCoordinate(), "");
        localitaReticolare = lr;
    }

    /**
     * Verifica se l'etichetta, trasformata secondo il layer nel quale è
     * contenuta, interseca il rettangolo
     */
    @Override
    public boolean intersecaRettangolo(Rectangle2D.Double rect) {
        Collection<Shape> shapeContenitrici = this.getShapeContenitrici();
        // A label with no shapes never matches a rectangle.
        if (shapeContenitrici == null || shapeContenitrici.isEmpty()) {
            return false;
        }
        AffineTransform at = new AffineTransform(localitaReticolare.layerReticolare.getTransform());
        at.concatenate(this.getTransform());
        for (Shape shapeContenitrice : shapeContenitrici) {
            Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
            // True if the outline crosses the rectangle, encloses it, or lies with its bounds
            // wholly inside it.
            if (shapeOggettoTrasformata.intersects(rect) || shapeOggettoTrasformata.contains(rect) || rect.contains(shapeOggettoTrasformata.getBounds2D())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se l'etichetta, trasformata secondo il layer nel quale è
     * contenuta, è contenuta nel rettangolo
     */
    @Override
    public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
        Collection<Shape> shapeContenitrici = this.getShapeContenitrici();
        if (shapeContenitrici == null || shapeContenitrici.isEmpty()) {
            return false;
        }
        AffineTransform at = new AffineTransform(localitaReticolare.layerReticolare.getTransform());
        at.concatenate(this.getTransform());
        for (Shape shapeContenitrice : shapeContenitrici) {
            Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
            // A single shape whose bounding box fits inside the rectangle is enough.
            if (rect.contains(shapeOggettoTrasformata.getBounds2D())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione t) {
        /*
         * Salviamo la trasformazione corrente per ripristinarla alla fine
         */
        AffineTransform at = g2d.getTransform();
        // A copy is set so that the original transform can be put back at the end.
        AffineTransform at2 = new AffineTransform(at);
        g2d.setTransform(at2);

        if (t == Defaults.TipoRappresentazione.EVIDENZIATO) {
            // The locality is drawn before the text, so the label lies on top of it.
            localitaReticolare.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
        }
        if (t == Defaults.TipoRappresentazione.SELEZIONATO) {
            localitaReticolare.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
        }
        
        IDatiTipoCodice tipoCodice=localitaReticolare.layerReticolare.getTipoCodice();
        
        // A missing description clears the text instead of keeping the previous one.
        if (localitaReticolare.dl.getDescrizione(tipoCodice)!= null) {
            super.setTesto(localitaReticolare.dl.getDescrizione(tipoCodice));
        } else {
            super.setTesto(null);
        }
        super.disegna(g2d, t);
        

        // Restores the transform saved at the start, so changes made while drawing do not reach
        // later objects.
        g2d.setTransform(at);

    }

}
