/*
 * Draws and moves a vertex that belongs either to an external arc or to an internal arc; each
 * constructor sets only one of the two arc fields. disegna fills and outlines a small circle in
 * colours picked by the representation state. The hit tests map the same circle through the layer
 * transform and then the object transform, so they compare it with rectangles in panel
 * coordinates. Dragging an internal-arc vertex turns the drop point into locality coordinates,
 * clamps it to the locality's delta bounds and maps it back into an offset; any other vertex uses
 * the inherited drag. After every drag, whichever arc owns the vertex is invalidated.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class VerticeArcoReticolare extends OggettoGrafico {

	protected ArcoEsternoReticolare arcoEsterno;
	protected ArcoInternoReticolare arcoInterno;
	
	protected static Color COLORE_BORDO_STANDARD = new Color(20,20,20);
	protected static Color COLORE_RIEMPIMENTO_STANDARD = new Color(220,220,220);
	
	/**
	 * The highlight, selection and press colours have an alpha of 100 or 50 out of 255, so they
	 * are drawn semi-transparent over what lies below.
	 */
	private static Color COLORE_BORDO_EVIDENZIATO = new Color(0,109,240,100);
	private static Color COLORE_BORDO_SELEZIONATO = new Color(80,109,240,100);
	private static Color COLORE_BORDO_PREMUTO = new Color(80,9,240,100);
	private static Color COLORE_RIEMPIMENTO_EVIDENZIATO = new Color(81,160,254,50);
	private static Color COLORE_RIEMPIMENTO_EVIDENZIATO_INDIRETTAMENTE = new Color(0,109,240,50);
	private static Color COLORE_BORDO_EVIDENZIATO_INDIRETTAMENTE = new Color(0,48,106,50);
	private static Color COLORE_RIEMPIMENTO_SELEZIONATO = new Color(86,160,254,50);
	private static Color COLORE_RIEMPIMENTO_SELEZIONATO_INDIRETTAMENTE = new Color(80,109,240,50);
	private static Color COLORE_BORDO_SELEZIONATO_INDIRETTAMENTE = new Color(80,48,106,50);
	private static Color COLORE_RIEMPIMENTO_PREMUTO = new Color(86,60,254,50);

	private Point2D.Double coordinateInterneLocalita;

	/**
	 * A circle 20 units across, centred on the origin of the vertex's own frame and shared by all
	 * instances; the object transform applied in disegna and in the hit tests places it.
	 */
	private static Ellipse2D.Double shape = new Ellipse2D.Double(-10,-10,20,20);
	
	public VerticeArcoReticolare(ArcoEsternoReticolare aer, Point2D.Double p) {
		// The vertex draws on the external arc's graphics layer and starts at p; rotation control
		// is hidden and zoom is turned off.
		super ( aer.getLayerGrafico() );
		this.coordinateInterneLocalita  = new Point2D.Double();
		this.arcoEsterno = aer;
		
		setOffset(p.x, p.y);

		setNascondiControlloRotazione(true);
		setIsZoomabile(false);
	}
	
	public VerticeArcoReticolare(ArcoInternoReticolare air, Point2D.Double p) {
		super (air.getLayerGrafico());
		this.coordinateInterneLocalita  = new Point2D.Double();
		this.arcoInterno = air;
		setOffset(p.x,p.y);
		
		setNascondiControlloRotazione(true);
		setIsZoomabile(false);
	}
	

	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
		// The incoming transform is saved and restored once drawing ends, so the object transform
		// does not leak into whatever is drawn next.
		AffineTransform at = g2d.getTransform();
		
		g2d.transform(getTransform());
		
		switch ( tipoRappresentazione ) {
			case STANDARD:
				g2d.setColor(COLORE_RIEMPIMENTO_STANDARD);
				g2d.fill(shape);
				g2d.setColor(COLORE_BORDO_STANDARD);
				break;
			case EVIDENZIATO:
				g2d.setColor(COLORE_RIEMPIMENTO_EVIDENZIATO);
				g2d.fill(shape);
				g2d.setColor(COLORE_BORDO_EVIDENZIATO);
				break;
			case EVIDENZIATO_INDIRETTAMENTE:
				g2d.setColor(COLORE_RIEMPIMENTO_EVIDENZIATO_INDIRETTAMENTE);
				g2d.fill(shape);
				g2d.setColor(COLORE_BORDO_EVIDENZIATO_INDIRETTAMENTE);
				break;
			case SELEZIONATO:
				g2d.setColor(COLORE_RIEMPIMENTO_SELEZIONATO);
				g2d.fill(shape);
				g2d.setColor(COLORE_BORDO_SELEZIONATO);
				break;
			case SELEZIONATO_INDIRETTAMENTE:
				g2d.setColor(COLORE_RIEMPIMENTO_SELEZIONATO_INDIRETTAMENTE);
				g2d.fill(shape);
				g2d.setColor(COLORE_BORDO_SELEZIONATO_INDIRETTAMENTE);
				break;
			case PREMUTO:
				g2d.setColor(COLORE_RIEMPIMENTO_PREMUTO);
				g2d.fill(shape);
				g2d.setColor(COLORE_BORDO_PREMUTO);
				break;
			// For any other state nothing is filled, and the outline is drawn in whatever colour
			// the context already holds.
			default:
				break;
		}
		
		g2d.draw(shape);
		g2d.setTransform(at);
		
	}

	@Override
	public Collection<Shape> getShapeContenitrici() {
		// Each call builds a new set, and that set holds the one shared circle.
		return new HashSet<Shape>(Arrays.asList(shape));
	}

	@Override
	public void drag(Point pStart, Point pEnd) {
		// Only an internal-arc vertex is kept inside its locality's bounds; every other vertex
		// moves freely through the inherited drag.
		if ( arcoInterno != null ) {
			// punto di arrivo del trascinamento, in coordinate del pannello
			AffineTransform at2 = new AffineTransform( getLayerGrafico().getTransform());
			at2.concatenate(getTransform());
			// The vertex origin mapped through the layer and object transforms gives its current
			// panel position; the drag delta is then added to it. For example, a panel position of
			// (100,50) dragged from (10,10) to (15,7) gives (105,47).
			Point2D p2dSuPannello = at2.transform(new Point2D.Double(),null);
			Point2D.Double pEndReale = new Point2D.Double();
			pEndReale.x = p2dSuPannello.getX() + pEnd.x - pStart.x;
			pEndReale.y = p2dSuPannello.getY() + pEnd.y - pStart.y;
			
			AffineTransform at = new AffineTransform( arcoInterno.layerReticolare.getTransform());
			at.concatenate(getTransform());
			
			Point2D res = arcoInterno.localitaReticolare.getPuntoInternoDrag(pEndReale);
			
			System.out.println("pEnd: " + pEnd);
			// The result of getPuntoInternoDrag is clamped to deltaSinistra..deltaDestra and
			// deltaSopra..deltaSotto, so the vertex cannot leave the locality.
			double posizioneXInLocalita = Math.max(arcoInterno.localitaReticolare.deltaSinistra, Math.min(arcoInterno.localitaReticolare.deltaDestra, res.getX()));
			double posizioneYInLocalita = Math.max(arcoInterno.localitaReticolare.deltaSopra, Math.min(arcoInterno.localitaReticolare.deltaSotto, res.getY()));

			Point2D.Double coordinate = this.getCoordinateInterne( posizioneXInLocalita, posizioneYInLocalita );
			
			setOffsetX(coordinate.x);
			setOffsetY(coordinate.y);

			System.out.println("coordinate: " + coordinate.toString());
			System.out.println("antitrasformato: " + at2.transform(new Point2D.Double(),null) );
		}
		else
			super.drag(pStart,pEnd);
		
		// Only one arc field is set by either constructor, so each one is null-checked before it
		// is invalidated.
		if ( arcoEsterno != null )
			arcoEsterno.invalida();
		if ( arcoInterno != null )
			arcoInterno.invalida();
	}


	/**
	 * Clamps a point to the locality's delta bounds and maps it through the locality's transform
	 * into the frame that setOffsetX and setOffsetY use; clamping a point that is already inside
	 * the bounds leaves it unchanged.
	 */
	private Point2D.Double getCoordinateInterne(double posizioneXInLocalita, double posizioneYInLocalita) {
		double x=0, y=0;
		
		x = Math.max(arcoInterno.localitaReticolare.deltaSinistra, Math.min(arcoInterno.localitaReticolare.deltaDestra, posizioneXInLocalita));
		y = Math.max(arcoInterno.localitaReticolare.deltaSopra, Math.min(arcoInterno.localitaReticolare.deltaSotto, posizioneYInLocalita));

		Point2D p =  arcoInterno.localitaReticolare.getTransform().transform(new Point2D.Double(x,y),null);
		return new Point2D.Double(p.getX(),p.getY());	}


	/**
	 * Returns the current offset as a point; the head-vertex subclass overrides this to rebuild
	 * the point from its side.
	 */
	Point2D.Double getCoordinate() {
		return new Point2D.Double(getOffsetX(),getOffsetY());
	}
	
	/**
	 * The vertex counts as contained only when the bounding box of its transformed circle lies
	 * entirely inside rect; an empty shape collection gives false.
	 */
	@Override
	public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
		Collection<Shape> shapeContenitrici = getShapeContenitrici();
		if ( shapeContenitrici == null || shapeContenitrici.isEmpty() )
			return false;
		
		AffineTransform at = new AffineTransform(getLayerGrafico().getTransform());
		at.concatenate(getTransform());
		
		for ( Shape shapeContenitrice : shapeContenitrici ) {
			Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
			if ( rect.contains(shapeOggettoTrasformata.getBounds2D()) )
				return true;
		}
		
		return false;
	}

	@Override
	public boolean intersecaRettangolo(Rectangle2D.Double rect) {
		Collection<Shape> shapeContenitrici = getShapeContenitrici();
		if ( shapeContenitrici == null || shapeContenitrici.isEmpty() ) 
			return false;
		
		AffineTransform at = new AffineTransform(getLayerGrafico().getTransform());
		at.concatenate(getTransform());
		
		for ( Shape shapeContenitrice : shapeContenitrici ) {
			Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
			if ( 
					shapeOggettoTrasformata.intersects(rect) ||
					shapeOggettoTrasformata.contains(rect) ||
					rect.contains(shapeOggettoTrasformata.getBounds2D()) 
				) 
			{
					return true;
			}
				
		}
		
		return false;
	}

	
	

}
