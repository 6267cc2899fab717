/*
 * Draws and hit-tests a rotation handle around an ElementoMesoRotabile: a translucent ring between
 * radius 53 and 57 pixels, with a round knob at radius 55 on the element's current angle. The
 * shapes are built once, in static fields around the origin. disegna places them by translating to
 * the element's screen centre and rotating by its angle, so their size does not change with zoom.
 * isSelected matches that by multiplying model distances by prm.zoom, and aggiornaAngolo turns a
 * model point into the element's new angle.
 */
package com.cymelia.schemaLinee;

import com.cymelia.fondamentali.SVG.SVGGraphics2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class AnelloSelezioneAngolo {

	PanelSchemaLinee prm;
	ElementoMesoRotabile elemento;
	
	/**
	 * These must stay declared before the shapes below: static fields initialise in text order,
	 * and the shapes would otherwise be built with zero radii.
	 */
	private static double RAGGIO_INTERNO = 53;
	private static double RAGGIO_ESTERNO = 57;
	private static double RAGGIO_SELETTORE = 10;
	private static double SPESSORE_BORDO = 3;
	private static double SPESSORE_BORDO_SELETTORE = 1;
	
	/**
	 * Knob circle of radius 10 centred at (55, 0), midway across the ring, on the local x axis
	 * that disegna rotates onto the element's angle.
	 */
	private static Shape internoSelettore = new Ellipse2D.Double((RAGGIO_INTERNO+RAGGIO_ESTERNO)/2 - RAGGIO_SELETTORE, -RAGGIO_SELETTORE, RAGGIO_SELETTORE*2,RAGGIO_SELETTORE*2);
	private static Shape bordoSelettore = new BasicStroke((float) SPESSORE_BORDO_SELETTORE).createStrokedShape(internoSelettore);
	/**
	 * internoAnello must be initialised before bordoAnello, because calcolaShapeBordoAnello
	 * subtracts it and skips that step while it is still null.
	 */
	private static Shape internoAnello = calcolaShapeInternoAnello();
	private static Shape bordoAnello = calcolaShapeBordoAnello();
	
	protected static Color COLORE_BORDO_ANELLO = new Color(0,0,0,100);
	protected static Color COLORE_INTERNO_ANELLO = new Color(0,0,0,50);
	protected static Color COLORE_INTERNO_SELETTORE = new Color(150,150,150);
	protected static Color COLORE_BORDO_SELETTORE = new Color(0,0,0,100);
	
	public AnelloSelezioneAngolo(PanelSchemaLinee prm, ElementoMesoRotabile obj){
		this.prm = prm;
		this.elemento = obj;
	}
	
	public void disegna (Graphics2D g2d){
		
		// SVG output gets no handle, so it shows only on screen.
		if(g2d instanceof SVGGraphics2D){
			return;
		}
		
		// The transform and colour are restored at the end so the caller's later drawing is
		// unaffected.
		AffineTransform at = g2d.getTransform();
		Color c = g2d.getColor();
		
		Point2D.Double centro = elemento.getCentro();
		Point p = prm.antitrasformaPunto(centro);
		
		g2d.translate(p.x,p.y);
		g2d.rotate(elemento.getAngolo());
		
		g2d.setColor(COLORE_INTERNO_ANELLO);
		g2d.fill(internoAnello);
		g2d.setColor(COLORE_BORDO_ANELLO);
		g2d.fill(bordoAnello);
		g2d.setColor(COLORE_INTERNO_SELETTORE);
		g2d.fill(internoSelettore);
		g2d.setColor(COLORE_BORDO_SELETTORE);
		g2d.fill(bordoSelettore);
		
		g2d.setColor(c);
		g2d.setTransform(at);
	}
	
	public void aggiornaAngolo(Point2D.Double punto){
		Point2D.Double centroLocalita = elemento.getCentro();
		Point2D.Double pNorm= new Point2D.Double(punto.x - centroLocalita.x,punto.y - centroLocalita.y);
		double angolo = 0;
		// Gives the same result as Math.atan2, in the range (-π/2, 3π/2]: an offset of (-1, 1)
		// gives -atan(1) + π = 3π/4. When x is 0 the sign of y picks ±π/2, which avoids a division
		// by zero, and a point on the centre gives π/2.
		if(pNorm.x == 0 && pNorm.y >= 0){
			angolo = Math.PI/2;
		}else if(pNorm.x == 0){
			angolo = -Math.PI/2;
		}else if(pNorm.x > 0){
			angolo = Math.atan(pNorm.y/pNorm.x);
		}else{
			angolo = - Math.atan(-pNorm.y/pNorm.x) + Math.PI;
		}
		elemento.setAngolo(angolo);
	}
	
	private static Shape calcolaShapeInternoAnello() {
		// disegna il cerchio esterno
		Area a = new Area(new Ellipse2D.Double(-RAGGIO_ESTERNO, -RAGGIO_ESTERNO, RAGGIO_ESTERNO*2,RAGGIO_ESTERNO*2));
		// cancella il cerchio interno, lasciando la corona tra i due raggi
		a.subtract(new Area(new Ellipse2D.Double(-RAGGIO_INTERNO, -RAGGIO_INTERNO, RAGGIO_INTERNO*2,RAGGIO_INTERNO*2)));
		return a;
	}

	private static Shape calcolaShapeBordoAnello() {
		// disegna i bordi dei due cerchi
		Stroke s = new BasicStroke((float) SPESSORE_BORDO);
		// Each stroke of width 3 straddles its circle by 1.5. After the band is subtracted, the
		// borders are 51.5 to 53 and 57 to 58.5, just outside the band.
		Area a = new Area(s.createStrokedShape(new Ellipse2D.Double(-RAGGIO_INTERNO, -RAGGIO_INTERNO, RAGGIO_INTERNO*2,RAGGIO_INTERNO*2)));
		a.add(new Area(s.createStrokedShape(new Ellipse2D.Double(-RAGGIO_ESTERNO, -RAGGIO_ESTERNO, RAGGIO_ESTERNO*2,RAGGIO_ESTERNO*2))));
		// cancella la parte interna ai due cerchi
		if(internoAnello != null){
			a.subtract(new Area(internoAnello));
		}
		return a;
	}
	
	/**
	 * Returns true for a point inside the ring band (distance between 53 and 57 once scaled by zoom), or
	 * for one that falls within the knob.
	 */
	public boolean isSelected(Point2D.Double punto){
		Point2D.Double centro = elemento.getCentro();
		// The model distance times zoom gives pixels comparable with the radii: at zoom 2, a point
		// 27 model units away is at 54 and selects the ring.
		double d = Point2D.distance(centro.x, centro.y, punto.x, punto.y) * prm.zoom;
		if(d <= RAGGIO_ESTERNO && d >= RAGGIO_INTERNO){
			return true;
		}
		// traslo di centro
		// ruoto di - angolo
		// applico zoom
		Point2D.Double puntoRuotato = new Point2D.Double();
		// Rotates the offset by minus the angle into the knob's frame. The y is also negated,
		// which does not change the test because the knob is symmetric about the x axis, and the
		// zoom then converts the result to pixels.
		puntoRuotato.x = (punto.x-centro.x) * Math.cos(elemento.getAngolo()) + (punto.y-centro.y) * Math.sin(elemento.getAngolo());
		puntoRuotato.y = (punto.x-centro.x) * Math.sin(elemento.getAngolo()) - (punto.y-centro.y) * Math.cos(elemento.getAngolo());
		puntoRuotato.x *= prm.zoom;
		puntoRuotato.y *= prm.zoom;
		return internoSelettore.contains(puntoRuotato);
	}
}
