/*
 * Keeps the head vertex of an external arc on the border of a locality, storing its place as a
 * side (lato) plus a position along that side in locality coordinates. getCoordinate clamps that
 * position to the side's delta range and maps it through the locality's transform. getTransform
 * rewrites the offset from lato and posizioneSuLato on every call, so the vertex follows the
 * locality's current border. A drag picks the side from the angle of the drop point around the
 * locality's centre, then updates the position along that side.
 */
package com.cymelia.reticolare2;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class VerticeDiTestaArcoReticolare extends VerticeArcoReticolare {

	private final LocalitaReticolare localitaReticolare;
	protected LocalitaReticolare.Lato lato;
	/**
	 * This holds an x value on Sopra and Sotto and a y value on Sinistra and Destra.
	 */
	private Double posizioneSuLato;

	
	public VerticeDiTestaArcoReticolare(ArcoEsternoReticolare aer, LocalitaReticolare lr, double posizioneSuLato,
			LocalitaReticolare.Lato lato) {
		// The static overload is needed here because the instance fields that getCoordinate()
		// reads are not yet assigned before super runs.
		super(aer, getCoordinate( lato, posizioneSuLato,lr ) );
		
		this.localitaReticolare = lr;
		this.lato = lato;
		this.posizioneSuLato = posizioneSuLato;
	}

	private void aggiornaPosizioneSuLatoDrag(Point p) {
		AffineTransform at = new AffineTransform( arcoEsterno.layerReticolare.getTransform());
		at.concatenate(getTransform());
		
		Point2D res = localitaReticolare.getPuntoInternoDrag(p);
		
		// A horizontal side keeps x clamped to deltaSinistra..deltaDestra, and a vertical side
		// keeps y clamped to deltaSopra..deltaSotto.
		switch (lato) {
		case Sopra: 
			posizioneSuLato = Math.max(localitaReticolare.deltaSinistra, Math.min(localitaReticolare.deltaDestra, res.getX()));
			break;
		case Sotto:
			posizioneSuLato = Math.max(localitaReticolare.deltaSinistra, Math.min(localitaReticolare.deltaDestra, res.getX()));
			break;
		case Sinistra:
			posizioneSuLato = Math.max(localitaReticolare.deltaSopra, Math.min(localitaReticolare.deltaSotto, res.getY()));
			break;
		case Destra:
			posizioneSuLato = Math.max(localitaReticolare.deltaSopra, Math.min(localitaReticolare.deltaSotto, res.getY()));
			break;
		}
	}

	@Override
	public void drag(Point pStart, Point pEnd) {
		
		Point2D res = localitaReticolare.getPuntoInternoDrag(pEnd);
		
		Point2D.Double centro = new Point2D.Double( 
				(localitaReticolare.deltaSinistra+localitaReticolare.deltaDestra)/2.0,
				(localitaReticolare.deltaSopra+localitaReticolare.deltaSotto)/2.0
		);
		
		// angolo del punto rispetto al centro della localita, in gradi tra 0 e 360
		double angolo = -180.0+Math.toDegrees(Math.atan2( res.getY() - centro.y, centro.x-res.getX() ));
		if ( angolo < 0 )
			angolo += 360;
		
		double angoloDestra = localitaReticolare.getAngoloDestra();
		double angoloSopra = 180 - angoloDestra;
		// The Destra sector is angoloDestra wide and centred on 0, and Sopra takes 180 minus that
		// width. With angoloDestra = 90 the sectors are Destra [315,360) plus [0,45), Sopra
		// [45,135), Sinistra [135,225) and Sotto [225,315).
		if ( angolo >= angoloDestra / 2 && angolo < angoloDestra / 2 + angoloSopra )
			lato = LocalitaReticolare.Lato.Sopra;
		
		else if ( angolo >= angoloDestra / 2 + angoloSopra && angolo < 3*angoloDestra / 2 + angoloSopra )
			lato = LocalitaReticolare.Lato.Sinistra;
		
		else if ( angolo >= 3*angoloDestra / 2 + angoloSopra && angolo < 360 - angoloDestra / 2 )
			lato = LocalitaReticolare.Lato.Sotto;

		else if ( angolo >= 360 - angoloDestra / 2 || angolo < angoloDestra / 2 )
			lato = LocalitaReticolare.Lato.Destra;

		System.out.println("angolo: " + angolo + ", lato: " + lato);
		
		// The position along the side comes from the absolute drop point pEnd; pStart is not used.
		aggiornaPosizioneSuLatoDrag( pEnd );
		arcoEsterno.invalida();
		if ( arcoInterno != null )
			arcoInterno.invalida();
	}
	
	// riallinea l'offset alla posizione corrente sul lato della localita
	@Override
	public AffineTransform getTransform() {
		// Each read re-derives the offset from the side and the position, so the vertex sits on
		// the border where the locality is now.
		AffineTransform at = super.getTransform();
		Point2D.Double coordinate = getCoordinate();
		setOffsetX(coordinate.x);
		setOffsetY(coordinate.y);
		return at;
	}

	/**
	 * Static twin of getCoordinate(), taking its inputs as parameters so the constructor can use
	 * it before the fields are set.
	 */
	private static Point2D.Double getCoordinate(LocalitaReticolare.Lato lato, double posizioneSuLato, LocalitaReticolare localitaReticolare) {
		double x=0,y=0;
		
		switch ( lato ) {
			case Sopra:
				x = Math.max(localitaReticolare.deltaSinistra, Math.min(localitaReticolare.deltaDestra, posizioneSuLato));
				y = localitaReticolare.deltaSopra;
				break;
			case Sotto:
				x = Math.max(localitaReticolare.deltaSinistra, Math.min(localitaReticolare.deltaDestra, posizioneSuLato));
				y = localitaReticolare.deltaSotto;
				break;
			case Sinistra:
				x = localitaReticolare.deltaSinistra;
				y = Math.max(localitaReticolare.deltaSopra, Math.min(localitaReticolare.deltaSotto, posizioneSuLato));
				break; 
			case Destra:
				x = localitaReticolare.deltaDestra;
				y = Math.max(localitaReticolare.deltaSopra, Math.min(localitaReticolare.deltaSotto, posizioneSuLato));
				break;
		}
		
		Point2D p =  localitaReticolare.getTransform().transform(new Point2D.Double(x,y),null);
		return new Point2D.Double(p.getX(),p.getY());		
	}

	@Override
	Point2D.Double getCoordinate() {		
		double x=0,y=0;
		
		// For example, on side Sopra with deltaSinistra = -50, deltaDestra = 50 and a position of
		// 80, x is clamped to 50 and y is deltaSopra.
		switch ( lato ) {
			case Sopra:
				x = Math.max(localitaReticolare.deltaSinistra, Math.min(localitaReticolare.deltaDestra, posizioneSuLato));
				y = localitaReticolare.deltaSopra;
				break;
			case Sotto:
				x = Math.max(localitaReticolare.deltaSinistra, Math.min(localitaReticolare.deltaDestra, posizioneSuLato));
				y = localitaReticolare.deltaSotto;
				break;
			case Sinistra:
				x = localitaReticolare.deltaSinistra;
				y = Math.max(localitaReticolare.deltaSopra, Math.min(localitaReticolare.deltaSotto, posizioneSuLato));
				break; 
			case Destra:
				x = localitaReticolare.deltaDestra;
				y = Math.max(localitaReticolare.deltaSopra, Math.min(localitaReticolare.deltaSotto, posizioneSuLato));
				break;
		}
		
		Point2D p =  localitaReticolare.getTransform().transform(new Point2D.Double(x,y),null);
		return new Point2D.Double(p.getX(),p.getY());		
	}

	/**
	 * The value is stored without clamping; getCoordinate clamps it whenever it is read.
	 */
	void setPosizioneSuLato(double pos) {
		this.posizioneSuLato = pos;
	}

	Double getPosizioneSuLato() {
		return this.posizioneSuLato;
	}

	

}
