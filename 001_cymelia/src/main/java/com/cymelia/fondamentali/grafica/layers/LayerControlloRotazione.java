/*
 * Draws a rotation ring around one graphic object and turns that object when the ring is dragged.
 * The ring, its outline and a round handle are built once as static shapes centred on the origin.
 * ControlloRotazione.getTransform moves them to the object's centre on the panel and rotates them
 * by the object's angle, so the handle shows the object's current heading. Hovering uses
 * contienePunto, and drag turns the pointer position into a new angle. Until setOggettoGrafico is
 * called the control draws nothing and reports no hit shapes.
 */
package com.cymelia.fondamentali.grafica.layers;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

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
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LayerControlloRotazione extends LayerGrafico{

	public ControlloRotazione controlloRotazione; 
	/**
	 * The object the ring rotates; while it is null the control has an identity transform and
	 * draws nothing.
	 */
	private OggettoGrafico oggettoGrafico = null;//verrà settato

	//COSTRUTTORE
	public LayerControlloRotazione(PannelloGrafico pannelloGrafico){
		super(pannelloGrafico);
		controlloRotazione = new ControlloRotazione(this); 
		setTraslabile(true);
		setUsaBackBuffer(false);
	}

	public void setOggettoGrafico(OggettoGrafico og){
		this.oggettoGrafico = og;
	}

	@Override
	public void disegna(Graphics2D g2d) {
		//DIS
		controlloRotazione.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
	}

	//CHIUSURA
	@Override
	public void close() {
		//non devo chiudere layers finti
	}

	private final static double RAGGIO_INTERNO = 53;
	private final static double RAGGIO_ESTERNO = 57;
	private final static double RAGGIO_SELETTORE = 10;
	private final static double SPESSORE_BORDO = 3;
	private final static double SPESSORE_BORDO_SELETTORE = 1;
	/**
	 * Handle circle of radius 10 centred midway across the ring, at x = (53 + 57) / 2 = 55, y = 0;
	 * its bounds span x 45..65 and y -10..10, on the positive x axis before rotation.
	 */
	private static Shape internoSelettore = 
			new Ellipse2D.Double((RAGGIO_INTERNO + RAGGIO_ESTERNO) / 2 - RAGGIO_SELETTORE, -RAGGIO_SELETTORE, 
					RAGGIO_SELETTORE * 2, RAGGIO_SELETTORE * 2);
	private static Shape bordoSelettore = new BasicStroke((float) SPESSORE_BORDO_SELETTORE).createStrokedShape(internoSelettore);
	/**
	 * Static initializers run in textual order, so internoAnello must stay above bordoAnello:
	 * calcolaShapeBordoAnello subtracts it, and the subtraction is skipped while it is still null.
	 */
	private static Shape internoAnello = calcolaShapeInternoAnello();
	private static Shape bordoAnello = calcolaShapeBordoAnello();

	protected static Color COLORE_BORDO_ANELLO = new Color(0,0,0,150);
	protected static Color COLORE_INTERNO_ANELLO = new Color(0,0,0,100);
	protected static Color COLORE_INTERNO_SELETTORE = new Color(200,200,200);
	protected static Color COLORE_BORDO_SELETTORE = new Color(0,0,0,150);

	private static Shape calcolaShapeInternoAnello(){
		//bordo esterno grande
		Area a = new Area(new Ellipse2D.Double(-RAGGIO_ESTERNO, -RAGGIO_ESTERNO , RAGGIO_ESTERNO * 2, RAGGIO_ESTERNO * 2));
		//bordo interno piccolo
		a.subtract(new Area(new Ellipse2D.Double(-RAGGIO_INTERNO, -RAGGIO_INTERNO , RAGGIO_INTERNO * 2, RAGGIO_INTERNO * 2)));
		return a;
	}

	/**
	 * A stroke of width 3 on radii 53 and 57 covers 51.5..54.5 and 55.5..58.5; removing the band
	 * 53..57 leaves 51.5..53 and 57..58.5, so the outline never overlaps the fill.
	 */
	private static Shape calcolaShapeBordoAnello(){
		Stroke s = new BasicStroke((float) SPESSORE_BORDO);
		//bordo interno piccolo
		Area a = new Area(s.createStrokedShape(new Ellipse2D.Double(-RAGGIO_INTERNO, -RAGGIO_INTERNO , RAGGIO_INTERNO * 2, RAGGIO_INTERNO * 2)));
		//bordo esterno grande
		a.add(new Area(s.createStrokedShape(new Ellipse2D.Double(-RAGGIO_ESTERNO, -RAGGIO_ESTERNO , RAGGIO_ESTERNO * 2, RAGGIO_ESTERNO * 2))));
		if(internoAnello != null){
			a.subtract(new Area(internoAnello));
		}
		return a;
	}

	@Override
	public boolean isOggettiGraficiModificati() {
		//non ho disegni da delete perchè ho uno solo e nel caso mi nascondo
		return false;
	}

	@Override
	public boolean isPrintable() {
		//è solo un controllo quindi ritorno false
		return false;
	}

	/**
	 * The returned set is either empty or holds only controlloRotazione; contienePunto is false
	 * while the object hides its control, so a hidden ring is never hovered.
	 */
	@Override
	public Collection<OggettoGrafico> updateOggettiHover() {
		//HOVERED
		Point2D.Double pMouse = getPosizioneHoverCursore();
		if(isUsaBackBuffer()){
			pMouse.x -= pannelloGrafico.getWidth();
			pMouse.y -= pannelloGrafico.getHeight();
		}
		if(pMouse==null){//se il mouse non è attivo devo svuotare l'arraylist oggettiHover 
			clearOggettiHover();
			return new HashSet<>();
		}
		if(controlloRotazione.contienePunto(pMouse)){
			Set<OggettoGrafico> s = new HashSet<>();
			s.add(controlloRotazione);
			setOggettiHover(s);
			return s;
		}
		//non rientra in quanto detto prima. 
		clearOggettiHover();
		return new HashSet<>();
	}

	/**
	 * Keeps p, the object's centre on the panel. disegna and drag refresh it, while getTransform
	 * fills it only when it is still null.
	 */
	public class ControlloRotazione extends OggettoGrafico{

		public ControlloRotazione(LayerGrafico l) {
			super(l);
		}

		/**
		 * Union of the four static shapes in local coordinates, built on first request and then
		 * reused.
		 */
		Shape shapeContenitrice = null;
		private Point2D.Double p = null;

		@Override
		public AffineTransform getTransform(){
			AffineTransform at = new AffineTransform();
			if(oggettoGrafico==null){
				return at;
			}
			if(p == null){
				p = oggettoGrafico.getCentroSuPanel();
			}
			at.translate(p.x, p.y);
			at.rotate(oggettoGrafico.getAngolo());
			return at;
		}

		@Override
		public boolean contienePunto(Point2D.Double p){
			if(oggettoGrafico!=null){
				if(oggettoGrafico.isNascondiControlloRotazione()){
					return false; //sempre con l'ipotesi che se non sono mostrato non mi possiamo muovere
				}
			}
			//APPROFONDIMENTO
			return super.contienePunto(p);
		}
		
		@Override
		public boolean contienePunto(Point2D.Double p, boolean usaAncheTrasformataLayer){
			if(oggettoGrafico!=null){
				if(oggettoGrafico.isNascondiControlloRotazione()){
					return false; //sempre con l'ipotesi che se non sono mostrato non mi possiamo muovere
				}
			}
			//APPROFONDIMENTO
			return super.contienePunto(p, usaAncheTrasformataLayer);
		}

		/**
		 * Replaces the graphics transform instead of concatenating to it, then restores the
		 * previous transform and colour before returning.
		 */
		@Override
		public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
			if(oggettoGrafico == null) return;
			if(oggettoGrafico.isNascondiControlloRotazione()) return;
			p = oggettoGrafico.getCentroSuPanel();
			if(p==null){
				return;
			}
			AffineTransform at = g2d.getTransform();
			Color c = g2d.getColor();
			g2d.setTransform(getTransform());
			switch(tipoRappresentazione){
			case STANDARD : 
				g2d.setColor(COLORE_INTERNO_ANELLO);
				g2d.fill(internoAnello); 
				g2d.setColor(COLORE_BORDO_ANELLO);
				g2d.fill(bordoAnello); 
				g2d.setColor(COLORE_INTERNO_SELETTORE);
				g2d.fill(internoSelettore);
				g2d.setColor(COLORE_BORDO_SELETTORE);
				g2d.fill(bordoSelettore);
				break;
			case PREMUTO :
				g2d.setColor(senzaAlpha(Defaults.coloreRiempimentoPremuto));
				g2d.fill(internoAnello); 
				g2d.setColor(senzaAlpha(Defaults.coloreBordoPremuto));
				g2d.fill(bordoAnello);
				g2d.setColor(senzaAlpha(Defaults.coloreRiempimentoPremuto));
				g2d.fill(internoSelettore);
				g2d.setColor(senzaAlpha(Defaults.coloreBordoPremuto));
				g2d.fill(bordoSelettore);
				break;
			case SELEZIONATO:
				g2d.setColor(senzaAlpha(Defaults.coloreRiempimentoSelezionato));
				g2d.fill(internoAnello); 
				g2d.setColor(senzaAlpha(Defaults.coloreBordoSelezionato));
				g2d.fill(bordoAnello); 
				g2d.setColor(senzaAlpha(Defaults.coloreRiempimentoSelezionato));
				g2d.fill(internoSelettore);
				g2d.setColor(senzaAlpha(Defaults.coloreBordoSelezionato));
				g2d.fill(bordoSelettore);
				break;
			case EVIDENZIATO:
				g2d.setColor(senzaAlpha(Defaults.coloreRiempimentoEvidenziato));
				g2d.fill(internoAnello); 
				g2d.setColor(senzaAlpha(Defaults.coloreBordoEvidenziato));
				g2d.fill(bordoAnello); 
				g2d.setColor(senzaAlpha(Defaults.coloreRiempimentoEvidenziato));
				g2d.fill(internoSelettore);
				g2d.setColor(senzaAlpha(Defaults.coloreBordoEvidenziato));
				g2d.fill(bordoSelettore);
				break;
				default : 
			}
			g2d.setColor(c);
			g2d.setTransform(at);
		}

		/**
		 * Color(int) ignores the top 8 bits, so the copy keeps red, green and blue but is fully
		 * opaque.
		 */
		private Color senzaAlpha(Color c){
			return new Color(c.getRGB());
		}

		/**
		 * Null while there is no object or while p has not yet been set by a draw, drag or
		 * getTransform call.
		 */
		@Override
		public Collection<Shape> getShapeContenitrici() {
			if(oggettoGrafico==null){
				return null;
			}
			if(p==null){
				return null;
			}
			if(shapeContenitrice==null){
				aggiornaShapeContenitrice();
			}
			Set<Shape> res = new HashSet<>();
			res.add(shapeContenitrice);
			return res;
		}

		private void aggiornaShapeContenitrice() {
			Area a = new Area();
			a.add(new Area(internoSelettore));
			a.add(new Area(bordoSelettore));
			a.add(new Area(internoAnello));
			a.add(new Area(bordoAnello));
			shapeContenitrice = a;
		}

		/**
		 * Yields an angle from -π/2 up to, but not including, 3π/2, with y growing downwards.
		 * Example: centre (100, 100) and pEnd (99, 101) give pNorm (-1, 1); the last branch gives
		 * -atan(1) + π = 3π/4. A pointer exactly on the centre takes the first branch and gives
		 * π/2.
		 */
		@Override
		public void drag(Point pStart, Point pEnd) {
			if(oggettoGrafico==null)return; // if you don't have an object, you can't operate on it
			p = oggettoGrafico.getCentroSuPanel();
			//angolo del punto trascinato rispetto al centro dell'oggetto
			Point2D.Double pNorm = new Point2D.Double(pEnd.x - p.x, pEnd.y - p.y);
			double angolo = 0;
			if(pNorm.x == 0 && pNorm.y >= 0){
				angolo = Math.PI / 2;
			}else if(pNorm.x == 0){
				angolo = -Math.PI / 2;
			}else if(pNorm.x > 0){
				angolo = Math.atan(pNorm.y / pNorm.x);
			}else{
				angolo = -Math.atan(-pNorm.y / pNorm.x) + Math.PI;
			}
			// The angle is measured from the panel centre but applied about the centre returned by
			// getCentro. Invalidating the object's own layer buffer makes the rotated object
			// repaint.
			Point2D.Double centro = oggettoGrafico.getCentro();
			oggettoGrafico.setAngolo(angolo, centro);
			oggettoGrafico.getLayerGrafico().invalidaBackBuffer(false);
		}
	}
}
