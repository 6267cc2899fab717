/*
 * Defines what the map view asks of a drawable layer: it passes scale, centre, pixel size and
 * render mode, and has the layer paint itself and its legend, report the object at a point and
 * close. marcaUpdateNecessario asks the layer to rebuild any cached drawing on the next paint.
 */
package com.cymelia.graforete.layers;

import com.cymelia.fondamentali.conversioneCoordinate.CoordTransform;
import com.cymelia.graforete.EastNorthing;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

public interface Layer {
    public void paintLayer(Graphics2D g2d,boolean attivo);
    public void setScale(double scala);
    public void impostaCentro(EastNorthing ne);
    public BoundingBox getBoundingBox();
    public CoordTransform setProjection(CoordTransform ct);
    public void chiudiLayer();
    
    public void setFastRender(boolean fastRender);
    public boolean isFastRender();
    public void paintLegenda(java.awt.Graphics2D g);
    
    public Object oggettoSelezionato(Point p);
    
    public void setTipoCodice(int idTipoCodice);
    public void addTipiCodice(DatiTipoCodice dtc);
    
    public void marcaUpdateNecessario();
    
    public void setDimensioni(Dimension dim);
    
}
