/*
 * Label attached to an infrastructure locality and placed relative to the locality's own
 * transform, 100 units above it by default. Hit tests, rectangle tests and the centre all combine
 * the locality transform with the label transform. When label sizes are locked, the getTransform
 * override rescales the label so it keeps a fixed size. Unless the text is locked, drawing reloads
 * the text from the locality description for the layer's code type. Labels with empty text are
 * skipped, and station labels are coloured yellow when the layer highlights stations. A drag moves
 * the label relative to its locality only while the locality itself is not selected.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

public class EtichettaLocalitaInfrastruttura extends EtichettaGrafica{
    
    LayerInfrastruttura layerInfrastruttura;
    
    LocalitaInfrastruttura localitaInfrastruttura;
    
    public EtichettaLocalitaInfrastruttura(LayerInfrastruttura l, LocalitaInfrastruttura li){
        // The default offset (0, -100) places the label above the locality, since y grows downward
        // on the panel.
        this(l, li, POSIZIONE_RELATIVA_PREDEFINITA);
    }
    
    public EtichettaLocalitaInfrastruttura(LayerInfrastruttura l, LocalitaInfrastruttura li, Point2D.Double p){
        super(l, p, null);
        layerInfrastruttura = l;
        this.localitaInfrastruttura = li;
        
        font = new Font("Arial", Font.BOLD, font.getSize());
        scaledFont = getScaledFont(font);
    }
    
    
    /**
     * When true, disegna keeps the current text instead of reloading it from the locality
     * description.
     */
    public void lockTesto(boolean b){
        lockTesto = b;
    }
    
    
    @Override
    public void drag(Point pStart, Point pEnd){
        // a selected locality is dragged together with its label
        if(layerInfrastruttura.getOggettiSelezionati().contains(localitaInfrastruttura)){
            return;
        }
        else{
            try {
                // The mouse points are mapped back through the combined transform, so the move is
                // in label units: at a total scale of 2, a 10-pixel drag moves the label by 5. A
                // transform that cannot be inverted leaves the label where it is.
                AffineTransform at = localitaInfrastruttura.getTransform(usaAngoloLocalita);
                at.concatenate(super.getTransform());
                Point2D p2dStart = at.inverseTransform(new Point2D.Double(pStart.x, pStart.y), null);
                Point2D p2dEnd = at.inverseTransform(new Point2D.Double(pEnd.x, pEnd.y), null);
                trasla(p2dEnd.getX() - p2dStart.getX(), p2dEnd.getY() - p2dStart.getY());
            } catch (NoninvertibleTransformException ex) {
                
            }
            
            return;
        }
    }

    @Override
    public boolean contienePunto(Point2D.Double p, boolean usaAncheTrasformataLayer){
        // When the locality's en field is null, no point counts as inside.
        if(localitaInfrastruttura.en == null)
            return false;
        Collection<Shape> shapeContenitrici = getShapeContenitrici();
        if(shapeContenitrici == null || shapeContenitrici.isEmpty())
            return false;

        // The point is brought into label space by inverting the combined transform and is tested
        // against each containing shape; a transform that cannot be inverted makes the test false.
        AffineTransform at = localitaInfrastruttura.getTransform(usaAngoloLocalita);
        at.concatenate(getTransform());
        Point2D.Double p2 = new Point2D.Double(p.x, p.y);
        for (Shape shapeContenitrice : shapeContenitrici) {
            try {
                if(shapeContenitrice.contains(at.inverseTransform(p2, null)))
                    return true;
            } catch (NoninvertibleTransformException ex) {
                return false;
            }
        }
        
        return false;
    }

    @Override
    public AffineTransform getTransform(){
        // with locked label size, compensate the locality scale keeping the label anchored
        if(layerInfrastruttura.lockDimensioniEtichette){
            try {
                AffineTransform at = new AffineTransform(super.getTransform());
                AffineTransform atLoc = localitaInfrastruttura.getTransform(usaAngoloLocalita);

                Point2D.Double p = new Point2D.Double(at.getTranslateX(), at.getTranslateY());

                Point2D vecchio = at.inverseTransform(p, null);

                at.scale(1D/atLoc.getScaleX(), 1D/atLoc.getScaleY());

                Point2D nuovo = at.inverseTransform(p, null);

                at.translate(nuovo.getX() - vecchio.getX(), nuovo.getY() - vecchio.getY());

                at.concatenate(layerInfrastruttura.pannelloGrafico.getTrasformataIniziale());

                return at;

            } catch (NoninvertibleTransformException ex) {
                // If the transform cannot be inverted, the label falls back to the uncompensated
                // transform.
                return super.getTransform();
            }
        }
        else
            return super.getTransform();

    }

    @Override
    public boolean intersecaRettangolo(Rectangle2D.Double rect){
        Collection<Shape> shapeContenitrici = getShapeContenitrici();
        if(shapeContenitrici == null || shapeContenitrici.isEmpty())
            return false;
        AffineTransform at = localitaInfrastruttura.getTransform(usaAngoloLocalita);
        at.concatenate(getTransform());
        for(Shape shapeContenitrice : shapeContenitrici){
            Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
            // The label matches when a transformed shape crosses the rectangle, contains it, or
            // has bounds lying inside it.
            if(shapeOggettoTrasformata.intersects(rect) || shapeOggettoTrasformata.contains(rect) || rect.contains(shapeOggettoTrasformata.getBounds2D()))
                return true;
        }
        return false;
    }
    
    
    @Override
    public boolean contenutoInRettangolo(Rectangle2D.Double rect){
        Collection<Shape> shapeContenitrici = getShapeContenitrici();
        if(shapeContenitrici == null || shapeContenitrici.isEmpty())
            return false;
        AffineTransform at = localitaInfrastruttura.getTransform(usaAngoloLocalita);
        at.concatenate(getTransform());
        for(Shape shapeContenitrice : shapeContenitrici){
            Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
            // One containing shape whose bounds lie fully inside the rectangle is enough.
            if(rect.contains(shapeOggettoTrasformata.getBounds2D()))
                return true;
        }
        return false;
    }

    @Override
    public Point2D.Double getCentroSuPanel(){
        // The label centre is mapped first through the label transform and then through the
        // locality transform to give a panel point.
        AffineTransform at = new AffineTransform(localitaInfrastruttura.getTransform(usaAngoloLocalita));
        at.concatenate(getTransform());
        Point2D p2d = at.transform(getCentro(), null);
        return new Point2D.Double(p2d.getX(), p2d.getY());
    }

    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione t){
        AffineTransform at = g2d.getTransform();
        // Drawing happens in locality coordinates, and the caller's transform is restored on both
        // exits.
        g2d.setTransform(localitaInfrastruttura.getTransform(usaAngoloLocalita));

        if(t == Defaults.TipoRappresentazione.EVIDENZIATO)
            localitaInfrastruttura.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
        if(t == Defaults.TipoRappresentazione.SELEZIONATO)
            localitaInfrastruttura.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);

        if(!lockTesto){
            IDatiTipoCodice tipoCodice = layerInfrastruttura.getTipoCodice();
            // The text is the locality description for the layer's current code type; a null
            // description clears the text.
            if(localitaInfrastruttura.dl.getDescrizione(tipoCodice) != null)
                super.setTesto(localitaInfrastruttura.dl.getDescrizione(tipoCodice));
            else
                super.setTesto(null);
        }
        
        // With a null or empty text nothing is drawn, not even the background.
        if(super.getTesto() == null || super.getTesto().isEmpty()){
            g2d.setTransform(at);
            return;
        }
        
        // When the layer highlights stations, a station locality's label is drawn black on yellow.
        if(layerInfrastruttura.isEvidenziaStazioni() && layerInfrastruttura.isSTA(localitaInfrastruttura.dl)){
            backgroundColor = Color.YELLOW;
            foregroundColor = Color.BLACK;
        }
        
        super.disegna(g2d,t);
        g2d.setTransform(at);
    }

    private static Point2D.Double POSIZIONE_RELATIVA_PREDEFINITA = new Point2D.Double(0, -100);
    
    /**
     * This flag is passed to the locality's getTransform in every computation here.
     */
    boolean usaAngoloLocalita = false;
    
    boolean lockTesto = false;
    
}
