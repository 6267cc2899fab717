/*
 * Draws one arc of a network diagram between two inserted localities as a polyline of vertices,
 * plus stop dots, a direction arrow and optional time labels. The constructor reads the family's
 * route through the layer's interfacciaOrario, adds one Fermata for each non-transit passage
 * strictly between the two passages, and takes its end vertices from the localities'
 * creaVerticeArco. disegna builds the cached stroked outline through aggiornaShape only when it is
 * null, fills it, and draws each text label from a shape cached in pannelloGrafico.cacheGrafica
 * under its own string. drag inserts a vertex near the pointer and hands the drag to it, while
 * invalida and svuotaVertici clear the cached outline so the next draw rebuilds it.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.Utils;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class ArcoEsternoReticolare extends OggettoGrafico {
	int idCategoria;
	int idCollezione;
	int idLocalitaProvenienza;
	int idLocalitaDestinazione;
	/**
	 * Route positions counted from 1, since every read of the route list uses get(passaggio-1).
	 */
	int passaggioPrec;
	int passaggioSucc;
	/**
	 * Seconds added to the route's times before they are shown as minutes; for example, corsa 2
	 * with cadenza 3600 gives 10800.
	 */
	int offsetOrario;
	int corsa;
	Integer idFamiglia = null;
	/**
	 * Stroked outline of the polyline, kept until set back to null, which makes the next disegna
	 * rebuild it and stop dot positions.
	 */
	private Shape shape;
	/**
	 * The first and last entries come from the localities and are cast to
	 * VerticeDiTestaArcoReticolare by getVerticeSrc/getVerticeDst; entries between them are only
	 * added by drag.
	 */
	protected LinkedList<VerticeArcoReticolare> vertici = new LinkedList<VerticeArcoReticolare>();
	protected LayerReticolare layerReticolare;
	private static final float SPESSORE_PREDEFINITO = 2f;
	protected static Stroke STROKE_ORARIO = new BasicStroke(SPESSORE_PREDEFINITO, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	/**
	 * Dashed variant, with a dash of 5 and a gap of 5, chosen for cadences longer than an hour.
	 */
	protected static Stroke STROKE_MULTIPLI_ORA = new BasicStroke(SPESSORE_PREDEFINITO, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[]{5f}, 0);
	
	protected Stroke stroke;
	/**
	 * Its size never changes after construction; only the coordinates of its entries are rewritten
	 * by aggiornaShape.
	 */
	private final LinkedList<Fermata> fermate;
	private final Freccia freccia;
	
	private class Fermata {
		/**
		 * An 8x8 circle centred on the origin, so disegna translates to the stop's coordinate
		 * before filling it.
		 */
		private Shape shape = new Ellipse2D.Double(-4, -4, 8, 8);
		Point2D.Double coordinate;

		public Fermata() {
		}
		
	}
	
	
	private static final Font FONT_PREDEFINITO_ORE = new Font("Arial", Font.PLAIN, 12);
	
	/**
	 * The route is read from the families of the layer's interfacciaOrario, so idFamiglia must
	 * name a family known there.
	 */
	ArcoEsternoReticolare(LayerReticolare l, Integer idFamiglia, int cadenza, int corsa, int idLocalitaProvenienza, int idLocalitaDestinazione, int primoPassaggio, int secondoPassaggio) {
		super(l);
		layerReticolare = l;
		this.idFamiglia = idFamiglia;
		
		this.offsetOrario = (corsa+1) * cadenza;//è approssimativo perche' idealmente dovrebbe essere sempre il primo padre a fornire l'offset
		this.corsa = corsa;
		
		//TODO gestione multi capolinea (con offset separato) e FR
		
		this.idLocalitaProvenienza = idLocalitaProvenienza;
		this.idLocalitaDestinazione = idLocalitaDestinazione;
		//controllare che i passaggi siano entrambi di fermata
		this.passaggioPrec = primoPassaggio;
		this.passaggioSucc = secondoPassaggio;
		
		fermate = new LinkedList<>();
		// Only passages strictly between the two ends are checked; with passaggioPrec 3 and
		// passaggioSucc 6 the loop reads list indices 3 and 4.
		for (int i=passaggioPrec+1; i<passaggioSucc; i++) {
			LinkedList<DatiFamigliaPercorsoLocalita> percorso =
			l.interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
			if (!percorso.get(i-1).tipoPassaggio.isTransito()) {
				fermate.add(new Fermata());
			}
		}

		this.idCollezione = l.interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia);
		this.idCategoria = l.interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia);
		// Strictly greater: a cadence of exactly 3600 still gets the solid stroke.
		stroke = cadenza > 3600 ? STROKE_MULTIPLI_ORA : STROKE_ORARIO;
		
		// Both localities must already be in mapLocalitaInserite, since their creaVerticeArco
		// result is used directly as an end vertex.
		vertici.addFirst(l.mapLocalitaInserite.get(idLocalitaProvenienza).creaVerticeArco(this));
		vertici.addLast(l.mapLocalitaInserite.get(idLocalitaDestinazione).creaVerticeArco(this));
		setIsRotabile(false);
		
		// Built after both end vertices are in place.
		freccia = new Freccia(this);
	}

	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
		
		// Saved here and restored at the end so the caller's colour is left unchanged.
		Color c = g2d.getColor();
		if (shape == null) {
			aggiornaShape();
		}
		g2d.setColor(layerReticolare.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria).getColore());
		Stroke s = g2d.getStroke();
		g2d.setStroke(stroke);
		// The shape is already the stroke's outline, so fill paints the line at full thickness.
		g2d.fill(shape);
		for (Fermata f : fermate) {
			// Each dot is drawn by translating to its point and back, which leaves the transform
			// as it was for the next dot.
			g2d.translate(f.coordinate.x, f.coordinate.y);
			g2d.fill(f.shape);
			g2d.translate(-f.coordinate.x, -f.coordinate.y);
		}
		g2d.setStroke(s);
		
		// The route is fetched only when orari or tempi di percorrenza are shown; the blocks below
		// that read it run only under those same flags.
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = null;
		int corseAndata = layerReticolare.interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia);
		int corseRitorno = layerReticolare.interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia);
		if (layerReticolare.disegnaTempiPercorrenza || layerReticolare.disegnaOrari) {
			percorso = layerReticolare.interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
		}
		
		//direzione del treno
		if (layerReticolare.disegnaDirezioniTreni) {
			AffineTransform at = g2d.getTransform();
			
			Point2D.Double coordinate = freccia.getCoordinate();
			g2d.translate(coordinate.x, coordinate.y);
			g2d.rotate(Math.toRadians(freccia.getAngolo()));
			g2d.fill(freccia.getShape());
			g2d.setTransform(at);
		}
		
		//orario
		if (layerReticolare.disegnaOrari) {
			AffineTransform at = g2d.getTransform();
			
			int offsetPrimaPartenza;
			if (corseAndata > 0) {
				//TODO ha senso inserire una fermata in corrispondenza dell'ultima stazione dell'andata?
				offsetPrimaPartenza = layerReticolare.interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia);
				//partenza:
				if (!percorso.get(passaggioPrec-1).tipoPassaggio.isTransito()) {
					Integer oraPartenza = percorso.get(passaggioPrec-1).oraPartenza;
					// Seconds are turned into the minute within the hour; for example, 300 + 25200
					// + 3600 = 29100 s gives 485 minutes, shown as "5".
					String descrPartenza = oraPartenza == null ? "--" : String.valueOf((oraPartenza + offsetPrimaPartenza + offsetOrario)/60%60);
					if (!layerReticolare.pannelloGrafico.cacheGrafica.contieneShapeTesto(descrPartenza)) {
						layerReticolare.pannelloGrafico.cacheGrafica.creaShapeTesto(descrPartenza, descrPartenza, FONT_PREDEFINITO_ORE, g2d);
					}

					Shape shapePartenza = layerReticolare.pannelloGrafico.cacheGrafica.getShapeTesto(descrPartenza);
					Point2D.Double coordinatePartenza = vertici.getFirst().getCoordinate();
					g2d.translate(coordinatePartenza.x, coordinatePartenza.y);
					double angoloPartenza = getAngoloPuntoIniziale();
					g2d.rotate(Math.toRadians(angoloPartenza));
					// Moves the label 25 units along the arc from its start and 2 units to the
					// side of the line.
					g2d.translate(25, -2);
					// A negative cosine means the segment points left on screen; turning the label
					// 180 degrees about its own centre keeps the text upright.
					if (Math.cos(Math.toRadians(angoloPartenza)) < 0) {
						g2d.rotate(Math.PI, shapePartenza.getBounds2D().getCenterX(), shapePartenza.getBounds2D().getCenterY());
					}
					g2d.fill(shapePartenza);
					g2d.setTransform(at);
				}

				//arrivo:
				if (!percorso.get(passaggioSucc-1).tipoPassaggio.isTransito()) {
					Integer oraArrivo = percorso.get(passaggioSucc-1).oraArrivo;
					String descrArrivo = oraArrivo == null ? "--" : String.valueOf((oraArrivo + offsetPrimaPartenza + offsetOrario)/60%60);
					if (!layerReticolare.pannelloGrafico.cacheGrafica.contieneShapeTesto(descrArrivo)) {
						layerReticolare.pannelloGrafico.cacheGrafica.creaShapeTesto(descrArrivo, descrArrivo, FONT_PREDEFINITO_ORE, g2d);
					}

					Shape shapeArrivo = layerReticolare.pannelloGrafico.cacheGrafica.getShapeTesto(descrArrivo);
					Point2D.Double coordinateArrivo = vertici.getLast().getCoordinate();
					g2d.translate(coordinateArrivo.x, coordinateArrivo.y);
					double angoloArrivo = getAngoloPuntoFinale();
					g2d.rotate(Math.toRadians(angoloArrivo));
					// The arrival label sits 15 units back from the arc's end, before the end
					// vertex.
					g2d.translate(-15, -2);
					if (Math.cos(Math.toRadians(angoloArrivo)) < 0) {
						g2d.rotate(Math.PI, shapeArrivo.getBounds2D().getCenterX(), shapeArrivo.getBounds2D().getCenterY());
					}
					g2d.fill(shapeArrivo);
					g2d.setTransform(at);
				}
			}
			
			// Return runs reuse the same passages, with their times mirrored against the route's
			// total time.
			if (corseRitorno > 0) {
				int offsetPrimoRitorno = layerReticolare.interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia);
				Integer tempoTotale = percorso.getLast().oraArrivo;
				//partenza:
				if (!percorso.get(passaggioPrec-1).tipoPassaggio.isTransito()) {
					// The return time at this passage is the first return departure plus the total
					// time minus the outbound departure and its asymmetry, plus offsetOrario; with
					// 0 + 3600 - 600 - 0 + 0 = 3000 s, the label shows "50".
					Integer oraArrivo = (tempoTotale == null || percorso.get(passaggioPrec-1).oraPartenza == null) ? null : offsetPrimoRitorno + tempoTotale - percorso.get(passaggioPrec-1).oraPartenza - percorso.get(passaggioPrec-1).assimmetriaPartenza + offsetOrario;
					String descrizioneArrivo = oraArrivo == null ? "--" : String.valueOf(oraArrivo/60%60);
					if (!layerReticolare.pannelloGrafico.cacheGrafica.contieneShapeTesto(descrizioneArrivo)) {
						layerReticolare.pannelloGrafico.cacheGrafica.creaShapeTesto(descrizioneArrivo, descrizioneArrivo, FONT_PREDEFINITO_ORE, g2d);
					}

					Shape shapePartenza = layerReticolare.pannelloGrafico.cacheGrafica.getShapeTesto(descrizioneArrivo);
					Point2D.Double coordinatePartenza = vertici.getFirst().getCoordinate();
					g2d.translate(coordinatePartenza.x, coordinatePartenza.y);
					double angoloPartenza = getAngoloPuntoIniziale();
					g2d.rotate(Math.toRadians(angoloPartenza));
					// Positive y puts the return labels on the side of the line opposite the
					// outbound ones.
					g2d.translate(5, 2.2*5);
					if (Math.cos(Math.toRadians(angoloPartenza)) < 0) {
						g2d.rotate(Math.PI, shapePartenza.getBounds2D().getCenterX(), shapePartenza.getBounds2D().getCenterY());
					}
					g2d.fill(shapePartenza);
					g2d.setTransform(at);
				}

				//arrivo:
				if (!percorso.get(passaggioSucc-1).tipoPassaggio.isTransito()) {
					// Same mirroring as the other return label, using the arrival time and arrival
					// asymmetry of the later passage.
					Integer oraPartenza = (tempoTotale == null || percorso.get(passaggioSucc-1).oraArrivo == null) ? null : offsetPrimoRitorno + tempoTotale - percorso.get(passaggioSucc-1).oraArrivo - percorso.get(passaggioSucc-1).assimmetriaArrivo + offsetOrario;
					String descrizionePartenza = oraPartenza == null ? "--" : String.valueOf(oraPartenza/60%60);
					if (!layerReticolare.pannelloGrafico.cacheGrafica.contieneShapeTesto(descrizionePartenza)) {
						layerReticolare.pannelloGrafico.cacheGrafica.creaShapeTesto(descrizionePartenza, descrizionePartenza, FONT_PREDEFINITO_ORE, g2d);
					}

					Shape shapeArrivo = layerReticolare.pannelloGrafico.cacheGrafica.getShapeTesto(descrizionePartenza);
					Point2D.Double coordinateArrivo = vertici.getLast().getCoordinate();
					g2d.translate(coordinateArrivo.x, coordinateArrivo.y);
					double angoloArrivo = getAngoloPuntoFinale();
					g2d.rotate(Math.toRadians(angoloArrivo));
					g2d.translate(-7*5, 2.2*5);
					if (Math.cos(Math.toRadians(angoloArrivo)) < 0) {
						g2d.rotate(Math.PI, shapeArrivo.getBounds2D().getCenterX(), shapeArrivo.getBounds2D().getCenterY());
					}
					g2d.fill(shapeArrivo);
					g2d.setTransform(at);
				}
			}
		}
		
		//tempo di percorrenza tra i due passaggi
		if (layerReticolare.disegnaTempiPercorrenza) {
			AffineTransform at = g2d.getTransform();
			Integer oraPartenza = percorso.get(passaggioPrec-1).oraPartenza;
			Integer oraArrivo = percorso.get(passaggioSucc-1).oraArrivo;
			// Travel time in minutes, then taken modulo 60; 600 s between the two passages gives
			// "10".
			String descrTempiPercorrenza = (oraPartenza == null || oraArrivo == null) ? "--" : String.valueOf((oraArrivo - oraPartenza)/60%60);
			if (!layerReticolare.pannelloGrafico.cacheGrafica.contieneShapeTesto(descrTempiPercorrenza)) {
				layerReticolare.pannelloGrafico.cacheGrafica.creaShapeTesto(descrTempiPercorrenza, descrTempiPercorrenza, FONT_PREDEFINITO_ORE, g2d);
			}
			Shape shapePercorrenza = layerReticolare.pannelloGrafico.cacheGrafica.getShapeTesto(descrTempiPercorrenza);
			// Placed at the middle of the segment between stops that lies at or just before the
			// arc's midpoint.
			Point2D.Double coordinatePercorrenza = getCoordinatePuntoCentrale();
			g2d.translate(coordinatePercorrenza.x, coordinatePercorrenza.y);
			double angoloPercorrenza = getAngoloPuntoCentrale();
			g2d.rotate(Math.toRadians(angoloPercorrenza));
			Rectangle2D r2d = shapePercorrenza.getBounds2D();
			// When flipped, the label is shifted by half its width the other way and 13 units up
			// so it stays centred above the line.
			if (Math.cos(Math.toRadians(angoloPercorrenza)) < 0) {
				g2d.rotate(Math.PI, r2d.getCenterX(), r2d.getCenterY());
				g2d.translate(r2d.getWidth()/2, -13.0);
			}
			else {
				g2d.translate(-r2d.getWidth()/2, -3*1);
			}
			g2d.fill(shapePercorrenza);
			g2d.setTransform(at);
		}
		
		g2d.setColor(c);
	}

	@Override
	public Collection<Shape> getShapeContenitrici() {
		if (shape == null) {
			return null;
		}
		else {
			Set<Shape> res = new HashSet<Shape>();

			res.add(shape);
			return res;
		}
	}

	private void aggiornaShape() {
		// With fewer than two vertices there is no segment, and shape stays null.
		if (vertici.size() < 2) {
			return;
		}
		GeneralPath gp = new GeneralPath();
		Iterator<VerticeArcoReticolare> it = vertici.iterator();
		VerticeArcoReticolare vPrec = null;
		while (it.hasNext()) {
			VerticeArcoReticolare v = it.next();
			if (vPrec == null) {
				gp.moveTo(v.getCoordinate().x, v.getCoordinate().y);
			}
			else {
				gp.lineTo(v.getCoordinate().x, v.getCoordinate().y);
			}
			vPrec = v;
		}

		// The stroked outline, not the bare path, is stored so hit tests match the visible line
		// width.
		shape = stroke.createStrokedShape(gp);
		// Stops are spread evenly by arc length, so they move with any added or dragged vertex.
		int i = 0;
		for (Fermata f : fermate) {
			f.coordinate = getCoordinateFermata(i++, fermate.size());
		}
	}

	@Override
	public void drag(Point pStart, Point pEnd) {
		Integer indice = null;
		// Layer and object transforms are combined and then inverted to bring pEnd into the arc's
		// own coordinates.
		AffineTransform at = new AffineTransform(layerReticolare.getTransform());
		at.concatenate(getTransform());
		Point2D.Double p = new Point2D.Double(pEnd.x, pEnd.y);
		// With the back buffer in use, the pointer is shifted by the panel's width and height
		// before the inverse mapping.
		if (layerReticolare.isUsaBackBuffer()) {
			p.x += layerReticolare.pannelloGrafico.getWidth();
			p.y += layerReticolare.pannelloGrafico.getHeight();
		}
		Point2D p3;
		try {
			p3 = at.inverseTransform(p, null);
		} catch (NoninvertibleTransformException ex) {
			// If the transform cannot be inverted, the drag is ignored.
			return;
		}
		Point2D.Double pEndTrasformato = new Point2D.Double(p3.getX(), p3.getY());
		int i=0;
		double minDistanza = Double.MAX_VALUE;
		if (!vertici.isEmpty()) {
			Iterator<VerticeArcoReticolare> itV = vertici.iterator();
			VerticeArcoReticolare v1 = itV.next();
			while (itV.hasNext()) {
				VerticeArcoReticolare v2 = itV.next();
				Point2D.Double p1 = v1.getCoordinate();
				Point2D.Double p2 = v2.getCoordinate();
				double d = Utils.getDistanzaPuntoDaLinea(pEndTrasformato, new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
				// Only segments closer than 2 units count, and the nearest wins; indice i+1 places
				// the new vertex between that segment's two ends.
				if (d < 2 && minDistanza > d) {
					indice = i+1;
					minDistanza = d;
				}
				v1 = v2;
				i++;
			}
		}
		if (indice != null) {
			VerticeArcoReticolare nuovoVertice = new VerticeArcoReticolare(this, new Point2D.Double(p3.getX(), p3.getY()));
			// The new vertex takes the unmapped pointer position, so it lies where the pointer is.
			vertici.add(indice, nuovoVertice);
			
			//passa direttamente al trascinamento del vertice
			Collection<OggettoGrafico> c = layerReticolare.pannelloGrafico.getSetOggettiDrag();
			// Every object in the drag set that is not an arc is dropped from the drag set and the
			// selection before the new vertex takes this arc's place.
			for (Iterator<OggettoGrafico> it = c.iterator(); it.hasNext();) {
				OggettoGrafico og = it.next();
				if (!(og instanceof ArcoEsternoReticolare)) {
					it.remove();
					layerReticolare.pannelloGrafico.getOggettiSelezionati().remove(og);
				}
			}
			c.remove(this);
			c.add(nuovoVertice);
			layerReticolare.addOggettoSelezionato(nuovoVertice);
			
			// The outline is dropped so the next draw includes the new vertex.
			shape = null;
		}
		
	}

	boolean isDaDisegnare() {
		// The category is read again from the families instead of the idCategoria field taken at
		// construction.
		return (layerReticolare.classifichePermesse.contains(layerReticolare.interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia)) &&
			layerReticolare.collezioniPermesse.contains(idCollezione));
	}

	void invalida() {
		shape = null;
		freccia.invalida();
	}

	private Point2D.Double getCoordinateFermata(int i, int size) {
		// Stop i of size sits at (i+1)/(size+1) of the length; two stops land at 1/3 and 2/3.
		return getCoordinatePuntoSuArco((i+1f)/(size+1f));
	}
	
	Point2D.Double getCoordinatePuntoCentrale() {
		int segmenti = fermate.size() + 1;
		// With s segments, an even s gives (s-1)/(2s), the middle of the segment just before the
		// halfway point (1 stop: 1/4; 3 stops: 3/8); an odd s gives 0.5, the middle of the central
		// segment.
		return getCoordinatePuntoSuArco(segmenti % 2 == 0 ? (segmenti-1f)/(segmenti*2f) : .5f);
	}
	
	/**
	 * Returns the angle in degrees within [0, 360) of the segment that holds the point at 33% of
	 * the arc's length, or 0 when there is no segment.
	 */
	double getAngoloPuntoCentrale() {
		double lunghezza = 0;
		Iterator<VerticeArcoReticolare> it = vertici.iterator();
		VerticeArcoReticolare vPrec = null;
		while (it.hasNext()) {
			VerticeArcoReticolare v = it.next();
			if (vPrec != null) {
				lunghezza += vPrec.getCoordinate().distance(v.getCoordinate());
			}
			vPrec = v;
		}
		//angolo del segmento che contiene il punto a un terzo della lunghezza dell'arco
		double posizione = lunghezza * 0.33;
		
		double lunghezzaParziale = 0;
		vPrec = null;
		it = vertici.iterator();
		while (it.hasNext()) {
			VerticeArcoReticolare v = it.next();
			if (vPrec != null) {
				double d = vPrec.getCoordinate().distance(v.getCoordinate());
				if (posizione <= d+lunghezzaParziale) {
					Point2D.Double v1 = vPrec.getCoordinate();
					Point2D.Double v2 = v.getCoordinate();
					// The slope uses v1 minus v2 for both axes, and pi is added when the segment
					// points left; from (10,0) to (0,0) this gives 180 degrees.
					double a = Math.atan((v1.y - v2.y) / (v1.x - v2.x));
					if (v2.x < v1.x) {
						a += Math.PI;
					}
					double aDeg = Math.toDegrees(a);
					return aDeg < 0 ? aDeg + 360 : aDeg;
				}
				lunghezzaParziale += d;
			}
			vPrec = v;
		}
		return 0;
	}

	double getAngoloPuntoIniziale() {
		// Needs at least two vertices; it measures the first segment the same way
		// getAngoloPuntoCentrale does.
		VerticeArcoReticolare v1 = vertici.get(0);
		VerticeArcoReticolare v2 = vertici.get(1);
		Point2D.Double p1 = v1.getCoordinate();
		Point2D.Double p2 = v2.getCoordinate();
		double a = Math.atan((p1.y - p2.y) / (p1.x - p2.x));
		if (p2.x < p1.x) {
			a += Math.PI;
		}
		double aDeg = Math.toDegrees(a);
		return aDeg < 0 ? aDeg + 360 : aDeg;
	}

	double getAngoloPuntoFinale() {
		// Measures the last segment, again needing at least two vertices.
		VerticeArcoReticolare v1 = vertici.get(vertici.size()-2);
		VerticeArcoReticolare v2 = vertici.get(vertici.size()-1);
		Point2D.Double p1 = v1.getCoordinate();
		Point2D.Double p2 = v2.getCoordinate();
		double a = Math.atan((p1.y - p2.y) / (p1.x - p2.x));
		if (p2.x < p1.x) {
			a += Math.PI;
		}
		double aDeg = Math.toDegrees(a);
		return aDeg < 0 ? aDeg + 360 : aDeg;
	}

	private Point2D.Double getCoordinatePuntoSuArco(float percentuale) {
		// Accepts 0 to 1 inclusive; first it sums the length of all segments, then it walks them
		// again to find the point.
		if (percentuale < 0 || percentuale > 1) {
			throw new IllegalArgumentException("La posizione del punto su arco dev'essere compresa tra 0 e 1 inclusi");
		}
		double lunghezza = 0;
		Iterator<VerticeArcoReticolare> it = vertici.iterator();
		VerticeArcoReticolare vPrec = null;
		while (it.hasNext()) {
			VerticeArcoReticolare v = it.next();
			if (vPrec != null) {
				lunghezza += vPrec.getCoordinate().distance(v.getCoordinate());
			}
			vPrec = v;
		}
		double posizione = lunghezza * percentuale;

		double lunghezzaParziale = 0;
		vPrec = null;
		it = vertici.iterator();
		while (it.hasNext()) {
			VerticeArcoReticolare v = it.next();
			if (vPrec != null) {
				double d = vPrec.getCoordinate().distance(v.getCoordinate());
				// The first segment whose running end reaches the target holds the point, which is
				// found by interpolating linearly within it.
				if (posizione <= d+lunghezzaParziale) {
					double posizioneSegmento = posizione - lunghezzaParziale;
					Point2D.Double p = new Point2D.Double();
					p.x = vPrec.getCoordinate().x + posizioneSegmento / d * (v.getCoordinate().x - vPrec.getCoordinate().x);
					p.y = vPrec.getCoordinate().y + posizioneSegmento / d * (v.getCoordinate().y - vPrec.getCoordinate().y);
					return p;
				}
				lunghezzaParziale += d;
			}
			vPrec = v;
		}
		// Reached only when there is no segment, meaning fewer than two vertices.
		return null;
	}

	VerticeDiTestaArcoReticolare getVerticeSrc() {
		return (VerticeDiTestaArcoReticolare)vertici.getFirst();
	}

	VerticeDiTestaArcoReticolare getVerticeDst() {
		return (VerticeDiTestaArcoReticolare)vertici.getLast();
	}

	/**
	 * Keeps the first and last vertices and removes all those between them, so [A, B, C, D]
	 * becomes [A, D]; the list must not be empty.
	 */
	void svuotaVertici() {
		Iterator<VerticeArcoReticolare> it = vertici.iterator();
		// Skips the first vertex; inside the loop, hasNext keeps the last vertex from being
		// removed.
		it.next();
		while (it.hasNext()) {
			it.next();
			if (it.hasNext()) {
				it.remove();
			}
		}
		invalida();
	}

	boolean interseca(ArcoEsternoReticolare aer) {
		// Only the end vertices are compared, so the test treats both arcs as straight segments
		// whatever inner vertices they have.
		return Utils.isIntersezioneSegmenti(
			vertici.getFirst().getCoordinate(), vertici.getLast().getCoordinate(),
			aer.vertici.getFirst().getCoordinate(), aer.vertici.getLast().getCoordinate()
		);
	}
}
