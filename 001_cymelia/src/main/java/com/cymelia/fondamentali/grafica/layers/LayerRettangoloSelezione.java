/*
 * Draws the rubber-band selection rectangle between two corner points set through setV1 and setV2,
 * and reports its normalised bounds. If the second corner lies left of the first, the outline is
 * dashed and isSelezioneContenutaCompletamente returns false. Otherwise the outline is solid and
 * it returns true. Nothing is drawn, and the getters return null, until both corners are set.
 */
package com.cymelia.fondamentali.grafica.layers;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.HashSet;

public class LayerRettangoloSelezione extends LayerGrafico {

	private AffineTransform affineTransform = new AffineTransform();
	
	/**
	 * Black at alpha 50, so selected content stays visible under the fill.
	 */
	private static Color COLORE_RETTANGOLO_SELEZIONE = new Color(0, 0, 0, 50);
	private static Stroke STROKE_SELEZIONE_CONTINUO = 	new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10);
	/**
	 * Dash pattern of 3 units drawn and 3 units skipped.
	 */
	private static Stroke STROKE_SELEZIONE_TRATTEGGIO = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 6, 
																	new float[]{3}, 0);

	private Point v1RettangoloSelezione = null;
	private Point v2RettangoloSelezione = null;
	
	
	public LayerRettangoloSelezione(PannelloGrafico pannelloGrafico) {
		super(pannelloGrafico);
	}

	
	@Override
	public boolean isPrintable() {
		return false;
	}
	
	@Override
	public Collection<OggettoGrafico> updateOggettiHover() {
		return new HashSet<OggettoGrafico>();
	}

	
	@Override
	public void disegna(Graphics2D g2d) {

		Stroke s = g2d.getStroke();
		
    	if(v1RettangoloSelezione!=null && v2RettangoloSelezione!=null){
    		
    		
    		g2d.setColor(COLORE_RETTANGOLO_SELEZIONE);
    		Point p1 = new Point();
    		Point p2 = new Point();
    		// The corners may be any two opposite points; v1 (50,40) and v2 (20,70) give x 20, y
    		// 40, width 30, height 30.
    		p1.x = Math.min(v1RettangoloSelezione.x, v2RettangoloSelezione.x);
    		p1.y = Math.min(v1RettangoloSelezione.y, v2RettangoloSelezione.y);
    		p2.x = Math.max(v1RettangoloSelezione.x, v2RettangoloSelezione.x);
    		p2.y = Math.max(v1RettangoloSelezione.y, v2RettangoloSelezione.y);
    		RoundRectangle2D.Double rr2d = new RoundRectangle2D.Double(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y, 10, 10);
    		g2d.fill(rr2d);
    		g2d.setColor(Color.BLACK);
            // A right-to-left drag gets the dashed outline, matching the false result of
            // isSelezioneContenutaCompletamente.
            if(v2RettangoloSelezione.x<v1RettangoloSelezione.x){
            	g2d.setStroke(STROKE_SELEZIONE_TRATTEGGIO);
            }else{
            	g2d.setStroke(STROKE_SELEZIONE_CONTINUO);
            }
            g2d.draw(rr2d);
        }    	
		
    	// Only the caller's stroke is restored here.
    	g2d.setStroke(s);
	}
	
	
	/**
	 * Same normalisation as in disegna, but without the rounded corners.
	 */
	public Rectangle2D.Double getRettangoloSelezione(){
		if(v1RettangoloSelezione==null || v2RettangoloSelezione==null) return null;
		
		Point p1 = new Point();
		Point p2 = new Point();
		p1.x = Math.min(v1RettangoloSelezione.x, v2RettangoloSelezione.x);
		p1.y = Math.min(v1RettangoloSelezione.y, v2RettangoloSelezione.y);
		p2.x = Math.max(v1RettangoloSelezione.x, v2RettangoloSelezione.x);
		p2.y = Math.max(v1RettangoloSelezione.y, v2RettangoloSelezione.y);
		return new Rectangle2D.Double(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
	}
	
	public void setV1(Point p) {
		v1RettangoloSelezione = p;
	}

	public void setV2(Point p) {
		v2RettangoloSelezione = p;
	}

	/**
	 * Requests to enable a back buffer are ignored.
	 */
	@Override
	public void setUsaBackBuffer(boolean usaBackBuffer) {}

	@Override
	public boolean isOggettiGraficiModificati() {
		return false;
	}


	@Override
	public void close() {}

	public boolean isRettangoloValido() {
		return v1RettangoloSelezione!=null && v2RettangoloSelezione!=null;
	}

	/**
	 * Boxed Boolean, so null can mean no rectangle; a zero-width drag (equal x) counts as true.
	 */
	public Boolean isSelezioneContenutaCompletamente() {
		if(v1RettangoloSelezione!=null && v2RettangoloSelezione!=null){
			return v2RettangoloSelezione.x>=v1RettangoloSelezione.x;
		}
		return null;
	}
}
