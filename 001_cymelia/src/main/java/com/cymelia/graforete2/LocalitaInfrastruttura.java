/*
 * Models one station of a network on the infrastructure layer and draws it as a box, or as a
 * circle when marked, placed at its geographic east/northing and rotated by its own angle. Each
 * connected arc gets a side (S on the left, D on the right) and a slot index on that side. Slots
 * give the arc's attachment point in the station's local frame, and getTransform maps that frame
 * to panel coordinates. Slots come either from stored infrastructure data via ricalcolaLayout or
 * from neighbour bearings in costruisciLayout, and inizializzaAngolo can then turn the station
 * toward the mean bearing. Moving, offsetting or rotating the station makes each connected arc
 * known to the layer regenerate its end vertices.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.Utils;
import com.cymelia.fondamentali.grafica.layers.geo.EastNorthing;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stazione di una rete
 *
 */
public class LocalitaInfrastruttura extends OggettoGrafico {
	
	/**
	 * Label drawn by disegnaEtichette with the panel's initial transform, so it does not rotate or
	 * scale with the station.
	 */
	protected EtichettaLocalitaInfrastruttura eli;
	/**
	 * May be null; it is drawn only while the layer's mostraEtichetteAggiuntive flag is set.
	 */
	protected EtichettaLocalitaInfrastruttura eliDescrizioneAggiuntiva;
	/**
	 * Geographic position in the layer's projected coordinates; null when the location data lacks
	 * latitude or longitude. In that case hit-testing returns false, getCentroSuPanel returns
	 * null, and other stations skip this one when laying out or orienting.
	 */
	protected EastNorthing en = null;
	private LayerInfrastruttura layerInfrastruttura;
	DatiLocalita dl;
	/**
	 * Arcs touching this location keyed by arc id; replaced from the layer by ricalcolaLayout.
	 */
	Map<Integer,DatiArco> mapArchi = new HashMap<>();
	Map<Integer,VerticeArcoLocalita> mapVerticiArchi = new HashMap<>();
	/**
	 * Side and slot of each arc keyed by arc id; cleared when the layout is generated
	 * automatically, until costruisciLayout fills it.
	 */
	Map<Integer,DatiArcoLocalita> mapArchiLocalita = new HashMap<>();

	/**
	 * Size of one slot and of the station width in local units; getTransform scales the local
	 * frame by scalaGeografica * UNITA_METRI.
	 */
	protected static double UNITA_METRI = 30;
	private static double LARGHEZZA_LOCALITA = UNITA_METRI;
	private static double UNITA_ALTEZZA_LOCALITA = UNITA_METRI;
	private static Stroke STROKE_PREDEFINITO = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private boolean layoutGeneratoAutomaticamente = false;
	
	private double angolo = 0;
	/**
	 * Cached counts of distinct connections on each side; null means recompute on the next
	 * getMaxNumeroCollegamentiPerLato call.
	 */
	private Integer numeroCollegamentiSx = null;
	private Integer numeroCollegamentiDx = null;
	
	private static Color COLORE_RIEMPIMENTO_PREDEFINITO = new Color(230, 230, 230);
	private static Color COLORE_BORDO_PREDEFINITO = 	  new Color(30, 30, 30);

	private Color coloreRiempimento = COLORE_RIEMPIMENTO_PREDEFINITO;
	private Color coloreBordo = 	  COLORE_BORDO_PREDEFINITO;
	/**
	 * When true, STANDARD drawing uses the coordinate-computed colours instead of the normal ones;
	 * drag sets it back to false.
	 */
	private boolean coordinateCalcolate = false;

	private Stroke strokeBordo = STROKE_PREDEFINITO;
	private Shape shape = null;
	private Color coloreRiempimentoCoordinateCalcolate;
	private Color coloreBordoCoordinateCalcolate;
	/**
	 * Makes the rectangle four times wider and twice as tall.
	 */
	private boolean makeLarger;
	private boolean isMarked;
	private float markedSize = 1f;
	/**
	 * scalaCalcolata and sizeCalcolata record the scale and size the circle was built with, so
	 * disegna can tell when the marked shape is stale.
	 */
	private double scalaCalcolata = 1;
	private float sizeCalcolata = 1;
	
	/**
	 * Stores the size scaled by 0.05, e.g. 20 becomes 1.0f; getMarkedSize divides and rounds,
	 * giving 20 back.
	 */
	void setMarkedSize(int size) {
		this.markedSize = size * 0.05f;
	}
	
	int getMarkedSize() {
		return Math.round(this.markedSize / 0.05f);
	}
	
	/**
	 * The position is set only when both latitude and longitude exist. posiziona runs while
	 * mapArchi is still the empty initial map, so no arc vertices are regenerated here;
	 * ricalcolaLayout loads the arcs last.
	 */
	LocalitaInfrastruttura(LayerInfrastruttura li, DatiLocalita dl) {
		super(li);
		this.layerInfrastruttura = li;
		this.makeLarger = false;
		this.isMarked = false;
		this.dl = dl;
		eli = new EtichettaLocalitaInfrastruttura(li, this);
		coloreRiempimentoCoordinateCalcolate = Defaults.coloreRiempimentoLocalitaConCoordinateMancanti;
		coloreBordoCoordinateCalcolate = Defaults.coloreBordoLocalitaConCoordinateMancanti;
		if (dl.latitudine != null && dl.longitudine != null) {
			inizializzaEastNorthing();
			Point2D.Double p = layerInfrastruttura.getPointOnPanel(en);
			posiziona(p.x, p.y);
			coordinateCalcolate = false;
		}
		ricalcolaLayout();
	}
	
	/**
	 * A null colour keeps the default; a non-null one also replaces the missing-coordinate colour,
	 * so the station looks the same whether or not its coordinates were computed.
	 */
	LocalitaInfrastruttura(LayerInfrastruttura li, DatiLocalita dl, Color coloreRiempimento, Color coloreBordo, boolean makeLarger, boolean isMarked) {
		this(li, dl);
		if(coloreRiempimento!=null) {
			this.coloreRiempimento = coloreRiempimento;
			coloreRiempimentoCoordinateCalcolate = coloreRiempimento;
		}
		
		if(coloreBordo!=null) {
			this.coloreBordo = coloreBordo;
			coloreBordoCoordinateCalcolate = coloreBordo;
		}
		this.makeLarger = makeLarger;
		this.isMarked =  isMarked;
	}
	
	/**
	 * Does nothing once the slot map has entries; otherwise creates one vertex for each arc the
	 * layer knows, skipping arcs absent from mapArchiInfrastruttura.
	 */
	public void creaVerticiArchi() {
		if (!mapArchiLocalita.isEmpty()) {
			// trovata mappa definita, skippa questo
			return;
		}
		for (int idArco : mapArchi.keySet()) {
			ArcoInfrastruttura ai = layerInfrastruttura.mapArchiInfrastruttura.getOrDefault(idArco, null);
			if (ai != null)
				mapVerticiArchi.put(idArco, new VerticeArcoLocalita(this, ai));
		}
	}
	
	public void setCoordinateCalcolate(boolean coordinateCalcolate) {
		this.coordinateCalcolate = coordinateCalcolate;
	}
	
	public boolean isCoordinateCalcolate() {
		return coordinateCalcolate;
	}

	/**
	 * Moves en by the difference between the geographic positions of the two panel points, so the
	 * station follows the mouse at any zoom. Only an arc whose origin is this station and whose
	 * destination is also selected gets its intermediate vertices translated. When the destination
	 * is dragged, the origin check keeps it from shifting the same arc a second time.
	 */
	public void drag(Point pStart, Point pEnd) {
		super.drag(pStart, pEnd);
		EastNorthing enStart = layerInfrastruttura.getEastNorthingFromPointOnPanel(new Point2D.Double(pStart.x,pStart.y));
		EastNorthing enEnd = layerInfrastruttura.getEastNorthingFromPointOnPanel(new Point2D.Double(pEnd.x,pEnd.y));
		en.setX(en.getX() + enEnd.getX() - enStart.getX());
		en.setY(en.getY() + enEnd.getY() - enStart.getY());
		for (DatiArco da : mapArchi.values()) {
			if (!layerInfrastruttura.mapArchiInfrastruttura.containsKey(da.idArco))
				continue;
			layerInfrastruttura.mapArchiInfrastruttura.get(da.idArco).invalida();
			if (da.idLocalitaProvenienza==dl.idLocalita && layerInfrastruttura.getOggettiSelezionati().contains(layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione))) {
				if (layerInfrastruttura.mapArchiInfrastruttura.containsKey(da.idArco)) {
					ArcoInfrastruttura ai = layerInfrastruttura.mapArchiInfrastruttura.get(da.idArco);
					ai.traslaVerticiIntermedi(pStart, pEnd);
				}
			}
		}
		aggiornaVerticiArchiConnessi();
		layerInfrastruttura.invalidaBackBuffer(false);
		setCoordinateCalcolate(false);
		// Records the station as changed on the layer.
		layerInfrastruttura.localitaInfrastrutturaModificate.add(this);
	}
	
	public boolean elimina() {
		return false;
	}
	
	/**
	 * The connected arcs are refreshed before the superclass applies the move; the three offset
	 * setters below follow the same order.
	 */
	public void posiziona(double x, double y) {
		aggiornaVerticiArchiConnessi();
		super.posiziona(x,y);
	}
	
	public void setOffset(double offsetX, double offsetY) {
		aggiornaVerticiArchiConnessi();
		super.setOffset(offsetX, offsetY);
	}
	
	public void setOffsetX(double offset) {
		aggiornaVerticiArchiConnessi();
		super.setOffsetX(offset);
	}
	
	public void setOffsetY(double offset) {
		aggiornaVerticiArchiConnessi();
		super.setOffsetY(offset);
	}
	
	/**
	 * Normalises the stored angle by adding 2π while it is negative, then subtracting 2π once if
	 * it exceeds π; e.g. 3π/2 becomes -π/2. The superclass receives the argument as given.
	 */
	public void setAngolo(double angolo) {
		this.angolo = angolo;
		while (this.angolo  < 0)
			this.angolo += 2 * Math.PI;
		if (this.angolo > Math.PI)
			this.angolo += -2 * Math.PI;
		super.setAngolo(angolo);
	}
	
	private void aggiornaVerticiArchiConnessi() {
		for (int idArco : mapArchi.keySet()) {
			if (!layerInfrastruttura.mapArchiInfrastruttura.containsKey(idArco))
				continue;
			layerInfrastruttura.mapArchiInfrastruttura.get(idArco).rigeneraVerticiDiTesta();
		}
	}
	
	/**
	 * Same normalisation as setAngolo(double), but here the arcs are refreshed after the rotation
	 * about centro.
	 */
	public void setAngolo(double angolo, Point2D.Double centro) {
		this.angolo = angolo;
		while (this.angolo < 0)
			this.angolo += 2 * Math.PI;
		if (this.angolo > Math.PI)
			this.angolo += -2 * Math.PI;
		super.setAngolo(angolo, centro);
		aggiornaVerticiArchiConnessi();
	}
	
	public Point2D.Double getCentroSuPanel() {
		if (en != null)
			return layerInfrastruttura.getPointOnPanel(en);
		return null;
	}

	/**
	 * Maps an external position into the station's local frame and reports whether it lies right
	 * of the local origin, that is on the D side after rotation. A non-invertible transform gives
	 * null and so false.
	 */
	protected boolean isEastNorthingSuSemipianoDestro(EastNorthing enEsterno) {
		Point2D.Double p = daEsternoAInterno(layerInfrastruttura.getPointOnPanel(enEsterno));
		return p != null && p.x > 0;
	}
	
	public boolean isLayoutGeneratoAutomaticamente() {
		return layoutGeneratoAutomaticamente;
	}
	
	protected Point2D.Double getPuntoCollegamentoEsternoArco(ArcoInfrastruttura ai) {
		return getPuntoCollegamentoEsternoArco(ai.da.idArco);
	}
	
	protected Point2D.Double getPuntoCollegamentoEsternoArco(int idArco) {
		Point2D.Double pCollegamento = getPuntoInternoCollegamentoArco(idArco);
		return daInternoAEsterno(pCollegamento);
	}
	
	protected Point2D.Double getPuntoInternoCollegamentoArco(ArcoInfrastruttura ai) {
		return getPuntoInternoCollegamentoArco(ai.da.idArco);
	}
	
	/**
	 * x is minus or plus half the width for S and D. y centres the slots on the origin:
	 * ((posizione + 0.5) - max / 2) * UNITA_METRI. With max 3, slots 0, 1 and 2 give -30, 0 and
	 * 30. An arc without a slot throws IllegalArgumentException.
	 */
	protected Point2D.Double getPuntoInternoCollegamentoArco(int idArco) {
		if (!mapArchiLocalita.containsKey(idArco))
			throw new IllegalArgumentException("Arco con ID " + idArco + " non collegato alla localit\u00e0 con ID " + dl.idLocalita);
		DatiArcoLocalita dal = mapArchiLocalita.get(idArco);
		Point2D.Double p = new Point2D.Double();
		p.x = (dal.lato == DatiArcoLocalita.LatoStazione.S ? -LARGHEZZA_LOCALITA / 2 : LARGHEZZA_LOCALITA / 2);
		p.y = ((dal.posizione + 0.5) - getMaxNumeroCollegamentiPerLato() / 2.0) * UNITA_METRI;
		return p;
	}
	
	/**
	 * Uses pos + 1 instead of pos + 0.5, so the point lies on the boundary below slot pos; with
	 * max 2 and pos 0 it gives y = 0, between slots 0 and 1.
	 */
	protected Point2D.Double getPuntoInternoCollegamentoArcoDoppio(int pos, DatiArcoLocalita.LatoStazione lato) {
		Point2D.Double p = new Point2D.Double();
		p.x = (lato == DatiArcoLocalita.LatoStazione.S ? -LARGHEZZA_LOCALITA / 2 : LARGHEZZA_LOCALITA / 2);
		p.y = (pos + 1 - getMaxNumeroCollegamentiPerLato() / 2.0) * UNITA_METRI;
		return p;
	}
	
	/**
	 * Fills each side's cache lazily and returns the larger count, which sets the box height and
	 * the slot centring.
	 */
	private int getMaxNumeroCollegamentiPerLato() {
		if (numeroCollegamentiSx == null)
			numeroCollegamentiSx = getNumeroCollegamentiLato(DatiArcoLocalita.LatoStazione.S);
		if (numeroCollegamentiDx == null)
			numeroCollegamentiDx = getNumeroCollegamentiLato(DatiArcoLocalita.LatoStazione.D);
		return Math.max(numeroCollegamentiSx, numeroCollegamentiDx);
	}
	
	/**
	 * Counts the arcs on one side, letting an antiparallel pair count once. An arc for which
	 * isArcoFSB holds is dropped when any arc already analysed is antiparallel to it. The removal
	 * goes through the iterator of a copy. E.g. arcs A, B and C, with B and C both FSB and
	 * antiparallel, give 2.
	 */
	private int getNumeroCollegamentiLato(DatiArcoLocalita.LatoStazione lato) {
		Set<DatiArcoLocalita> sdal = new HashSet<>();
		for (DatiArcoLocalita dal : mapArchiLocalita.values())
			if (dal.lato == lato)
				sdal.add(dal);
		Set<DatiArcoLocalita> sdal2 = new HashSet<>(sdal); // clona
		Iterator<DatiArcoLocalita> it = sdal2.iterator();
		Set<DatiArcoLocalita> sdalAnalizzati = new HashSet<>();
		while (it.hasNext()) {
			DatiArcoLocalita dal = it.next();
			if (layerInfrastruttura.isArcoFSB(dal.idArco)) {
				for (DatiArcoLocalita dal2 : sdalAnalizzati)
					if (layerInfrastruttura.isArchiAntiparalleli(dal.idArco, dal2.idArco)) {
						// sono uno antiparallelo dell'altro
						it.remove();
						break;
					}
			}
			sdalAnalizzati.add(dal);
		}
		return sdal2.size();
	}

	
	/**
	 * Swaps in the panel's initial transform so labels keep their size and orientation, then
	 * restores the caller's transform.
	 */
	void disegnaEtichette(Graphics2D g2d, Defaults.TipoRappresentazione t) {	
		AffineTransform at = g2d.getTransform();
		g2d.setTransform(layerInfrastruttura.pannelloGrafico.getTrasformataIniziale());
		eli.disegna(g2d, t);
		if (layerInfrastruttura.mostraEtichetteAggiuntive) {
			if (layerInfrastruttura.mostraEtichetteAggiuntive && eliDescrizioneAggiuntiva != null)
				eliDescrizioneAggiuntiva.disegna(g2d, t);
		}
		g2d.setTransform(at);
	}
	
	public AffineTransform getTransform() {
		return getTransform(true);
	}
	
	/**
	 * Composes the initial panel transform, a translation to en's panel point, a uniform scale of
	 * scalaGeografica * UNITA_METRI and optionally the station angle. Shapes and attachment points
	 * are expressed in this local frame.
	 */
	public AffineTransform getTransform(boolean ruota) {
		AffineTransform at = layerInfrastruttura.pannelloGrafico.getTrasformataIniziale();
		Point2D.Double pointOnPanel = layerInfrastruttura.getPointOnPanel(en);
		at.translate(pointOnPanel.x, pointOnPanel.y);
		double scalaGeografica = layerInfrastruttura.getScalaGeografica();
		at.scale(scalaGeografica * UNITA_METRI, scalaGeografica * UNITA_METRI);
		if (ruota)
			at.rotate(angolo);
		return at;
	}

	/**
	 * disegna la localita sul panel grafico
	 */
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione t) {
		
		Color c = g2d.getColor();
		Stroke s = g2d.getStroke();
		AffineTransform at = g2d.getTransform();
		
		// A marked circle depends on the geographic scale and on markedSize, so it is rebuilt when
		// either changed. A rectangle is rebuilt only after shape has been set to null.
		if(this.shape==null
		|| (this.isMarked && (this.sizeCalcolata!=this.markedSize || this.scalaCalcolata!=layerInfrastruttura.getScalaGeografica()))) { // se mutato il parametro del markedSize, aggiorno la shape
			aggiornaShape(g2d);
		}
		
		g2d.setTransform(getTransform());

		// Fill colour follows the representation. STANDARD picks the coordinate-computed colour
		// when coordinateCalcolate is set, and any other value keeps the current colour.
		switch (t) {
			case EVIDENZIATO:
				g2d.setColor(Defaults.coloreRiempimentoEvidenziato);
				break;
			case EVIDENZIATO_INDIRETTAMENTE:
				g2d.setColor(Defaults.coloreRiempimentoEvidenziatoMinore);
				break;
			case PREMUTO:
				g2d.setColor(Defaults.coloreRiempimentoPremuto);
				break;
			case SELEZIONATO:
				g2d.setColor(Defaults.coloreRiempimentoSelezionato);
				break;
			case SELEZIONATO_INDIRETTAMENTE:
				g2d.setColor(Defaults.coloreRiempimentoSelezionatoMinore);
				break;
			case STANDARD:
				g2d.setColor(coordinateCalcolate ? coloreRiempimentoCoordinateCalcolate : coloreRiempimento);
				break;
			default: 
		}
	
		// rappresentazione della shape
		g2d.fill(this.shape);
		g2d.setStroke(strokeBordo);

		// The default branch covers STANDARD and any unlisted value.
		switch (t) {
			case EVIDENZIATO:
				g2d.setColor(Defaults.coloreBordoEvidenziato);
				break;
			case EVIDENZIATO_INDIRETTAMENTE:
				g2d.setColor(Defaults.coloreBordoEvidenziataMinore);
				break;
			case PREMUTO:
				g2d.setColor(Defaults.coloreBordoPremuto);
				break;
			case SELEZIONATO:
				g2d.setColor(Defaults.coloreBordoSelezionato);
				break;
			case SELEZIONATO_INDIRETTAMENTE:
				g2d.setColor(Defaults.coloreBordoSelezionatoMinore);
				break;
			default: 
				g2d.setColor(coordinateCalcolate ? coloreBordoCoordinateCalcolate : coloreBordo);
				break;
		}
		
		g2d.draw(this.shape);
		// Restores stroke, colour and transform before the labels, so they start from the caller's
		// state; labels appear only for highlighted or selected stations, drawn in the indirect
		// variant.
		g2d.setTransform(at);
		g2d.setStroke(s);
		g2d.setColor(c);
		
		if (t == Defaults.TipoRappresentazione.EVIDENZIATO)
			disegnaEtichette(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
		if (t == Defaults.TipoRappresentazione.SELEZIONATO)
			disegnaEtichette(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
	
		g2d.setTransform(at);
	}
	
	@Override
	public Collection<Shape> getShapeContenitrici() {
		// Null until the first disegna builds the shape, so hit-testing returns false before then.
		if (shape == null)
			return null;
		Set<Shape> res = new HashSet<>();
		res.add(shape);
		return res;
	}
	
	public Double getLatitudine() {
		if (en == null)
			return null;
		return LayerInfrastruttura.getLatitudine(layerInfrastruttura.getCoordTransform(), en);
	}
	
	/**
	 * restituisce vero se p è contenuto nella stazione
	 */
	@Override
	public boolean contienePunto(Point2D.Double p, boolean usaAncheTrasformataLayer) {
		if (en == null)
			return false;
		Collection<Shape> shapeContenitrici = getShapeContenitrici();
		if (shapeContenitrici == null || shapeContenitrici.isEmpty())
			return false;
		// The local shape is moved into panel coordinates and tested against the point there.
		AffineTransform at = getTransform();
		Point2D.Double p2 = new Point2D.Double(p.x, p.y);
		for (Shape shapeContenitrice : shapeContenitrici) {
			Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
			if (shapeOggettoTrasformata.contains(p2))
				return true;
		}
		return false;
	}
	
	/**
	 * restituisce true se rect contiene una parte dell'oggetto
	 */
	@Override
	public boolean intersecaRettangolo(Rectangle2D.Double rect) {
		Collection<Shape> shapeContenitrici = getShapeContenitrici();
		if (shapeContenitrici == null || shapeContenitrici.isEmpty())
			return false;
		AffineTransform at = getTransform();
		for (Shape shapeContenitrice : shapeContenitrici) {
			Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
			// Any of three tests counts: overlap, the shape enclosing the rectangle, or the
			// rectangle enclosing the shape's bounds.
			if (shapeOggettoTrasformata.intersects(rect) || shapeOggettoTrasformata.contains(rect) || rect.contains(shapeOggettoTrasformata.getBounds2D()))
				return true;
		}
		return false;
	}
	
	@Override
	public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
		Collection<Shape> shapeContenitrici = getShapeContenitrici();
		if (shapeContenitrici == null || shapeContenitrici.isEmpty())
			return false;
		AffineTransform at = getTransform();
		for (Shape shapeContenitrice : shapeContenitrici) {
			Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
			// Only full enclosure of the shape's bounds counts here.
			if (rect.contains(shapeOggettoTrasformata.getBounds2D()))
				return true;
		}
		return false;
	}
	
	public Double getLongitudine() {
		if (en == null)
			return null;
		return LayerInfrastruttura.getLongitudine(layerInfrastruttura.getCoordTransform(), en);
	}
	
	public final void inizializzaEastNorthing() {
		en = layerInfrastruttura.getEastNorthing(dl.latitudine, dl.longitudine);
	}

	/**
	 * Rebuilds every slot from neighbour bearings. An arc whose relative angle has magnitude below
	 * π/2 goes to D, otherwise to S. Equal angles are raised by 1e-4 to keep TreeMap keys
	 * distinct. S slots follow angles in descending order and D slots in ascending order, both
	 * from 0. E.g. D at -20° and 10° get slots 0 and 1, and S at 170° and -150° get slots 0 and 1.
	 */
	void costruisciLayout() {
		mapArchiLocalita = new HashMap<>();
		TreeMap<Double,Integer> archiSx = new TreeMap<>();
		TreeMap<Double,Integer> archiDx = new TreeMap<>();
		for (DatiArco da : mapArchi.values()) {
			LocalitaInfrastruttura localitaInfrastrutturaConnessa = getLocalitaInfrastrutturaConnessa(da.idArco);
			if (localitaInfrastrutturaConnessa.en == null)
				continue; // probabilmente localita formato fuori rete
			double angoloRelativo = getAngoloRelativoAllaOrizzontale(localitaInfrastrutturaConnessa);
			DatiArcoLocalita.LatoStazione lato = getLatoCollegamentoDaAngoloRelativo(angoloRelativo);
			if (lato == DatiArcoLocalita.LatoStazione.S) {
				while (archiSx.containsKey(angoloRelativo))
					angoloRelativo += 1E-4;
				archiSx.put(angoloRelativo, da.idArco);
			}
			if (lato == DatiArcoLocalita.LatoStazione.D) {
				while (archiDx.containsKey(angoloRelativo))
					angoloRelativo += 1E-4;
				archiDx.put(angoloRelativo, da.idArco);
			}
		}
		int i = 0;
		for (Map.Entry<Double,Integer> e : archiSx.descendingMap().entrySet()) {
			DatiArcoLocalita dal = new DatiArcoLocalita();
			dal.idArco = e.getValue();
			dal.idLocalita = dl.idLocalita;
			dal.posizione = i++;
			dal.lato = DatiArcoLocalita.LatoStazione.S;
			mapArchiLocalita.put(e.getValue(), dal);
		}
		i = 0;
		for (Map.Entry<Double,Integer> e : archiDx.entrySet()) {
			DatiArcoLocalita dal = new DatiArcoLocalita();
			dal.idArco = e.getValue();
			dal.idLocalita = dl.idLocalita;
			dal.posizione = i++;
			dal.lato = DatiArcoLocalita.LatoStazione.D;
			mapArchiLocalita.put(e.getValue(), dal);
		}
		// Arcs skipped for a neighbour without en are appended on S. Their positions continue the
		// counter left by the D loop, not the S count.
		if (mapArchi.size() != mapArchiLocalita.size()) {
			for (DatiArco da : mapArchi.values()) {
				if (mapArchiLocalita.containsKey(da.idArco))
					continue;
				DatiArcoLocalita dal = new DatiArcoLocalita();
				dal.idArco = da.idArco;
				dal.idLocalita = dl.idLocalita;
				dal.posizione = i++;
				dal.lato = DatiArcoLocalita.LatoStazione.S;
				mapArchiLocalita.put(da.idArco, dal);
			}
		}
	}

	/**
	 * Exactly ±π/2 falls on S.
	 */
	private DatiArcoLocalita.LatoStazione getLatoCollegamentoDaAngoloRelativo(double angoloRelativo) {
		return Math.abs(angoloRelativo) < Math.PI / 2 ? DatiArcoLocalita.LatoStazione.D : DatiArcoLocalita.LatoStazione.S;
	}

	/**
	 * The arc must already have a slot, otherwise get returns null and this throws
	 * NullPointerException.
	 */
	protected DatiArcoLocalita.LatoStazione getLatoCollegamentoArco(int idArco) {
		return mapArchiLocalita.get(idArco).lato;
	}

	/**
	 * The result is in radians and relative to the station's own rotation, after the bearing is
	 * first normalised to (-π, π]. The difference is then wrapped into (-π, π] as well, for example
	 * 3 - (-1) = 4 becomes 4 - 2π. getLatoCollegamentoDaAngoloRelativo only checks the absolute value.
	 */
	private double getAngoloRelativoAllaOrizzontale(LocalitaInfrastruttura localitaInfrastrutturaConnessa) {
		Point2D.Double p = layerInfrastruttura.getPointOnPanel(en);
		Point2D.Double pConnessa = layerInfrastruttura.getPointOnPanel(localitaInfrastrutturaConnessa.en);
		double a = Math.atan2(pConnessa.y - p.y, pConnessa.x - p.x);
		if (a < 0)
			a += 2 * Math.PI;
		if (a > Math.PI)
			a += -2 * Math.PI;
		double r = a - this.angolo;
		if (r > Math.PI)
			r -= 2 * Math.PI;
		if (r <= -Math.PI)
			r += 2 * Math.PI;
		return r;
	}
	
	public double getAngolo() {
		return angolo;
	}

	/**
	 * Returns whichever end is not this station; for an arc whose two ends are both this station
	 * it returns this station's own id.
	 */
	private int getIdLocalitaConnessa(int idArco) {
		DatiArco da = mapArchi.get(idArco);
		return da.idLocalitaProvenienza == dl.idLocalita ? da.idLocalitaDestinazione : da.idLocalitaProvenienza;
	}
	
	private LocalitaInfrastruttura getLocalitaInfrastrutturaConnessa(int idArco) {
		return layerInfrastruttura.mapLocalitaInfrastruttura.get(getIdLocalitaConnessa(idArco));
	}
	
	/**
	 * Applies the per-side compression to S and then to D.
	 */
	@Deprecated
	protected void comprimiCollegamentiArchiSemplici() {
		comprimiCollegamentiArchiSempliciLato(DatiArcoLocalita.LatoStazione.S);
		comprimiCollegamentiArchiSempliciLato(DatiArcoLocalita.LatoStazione.D);
	}
	
	/**
	 * For each ordered pair of distinct arcs on the same side at different positions, swaps their
	 * positions when their straight links to the neighbours cross. Each pair is visited twice, and
	 * a swap moves the attachment points, so the second visit tests the swapped layout.
	 */
	protected void eliminaIncrociArchiMultipliConLocalitaConnesse() {
		for (DatiArcoLocalita dal1 : mapArchiLocalita.values())
			for (DatiArcoLocalita dal2 : mapArchiLocalita.values())
				if ((dal1.idArco != dal2.idArco) && (dal1.lato == dal2.lato && dal1.posizione != dal2.posizione)) {
					if (archiSiIntersecano(dal1.idArco, dal2.idArco)) {
						int temp = dal1.posizione;
						dal1.posizione = dal2.posizione;
						dal2.posizione = temp;
					}
				}
	}
	
	/**
	 * The slot count is at least 1, so a station without arcs still gets one slot of height.
	 */
	private void aggiornaShape(Graphics2D g2d) {
		
		int maxCollegamenti = getMaxNumeroCollegamentiPerLato();
		maxCollegamenti = Math.max(maxCollegamenti, 1);
		
		// The circle has diameter markedSize / scala in local units; getTransform scales that by
		// scala * UNITA_METRI, giving markedSize * 30 panel units at any zoom, e.g. 30 for
		// markedSize 1.
		if(this.isMarked) {
			this.scalaCalcolata = layerInfrastruttura.getScalaGeografica();
			this.sizeCalcolata = this.markedSize;
			this.shape = new Ellipse2D.Double(
				-this.markedSize / (2 * this.scalaCalcolata), 
				-this.markedSize / (2 * this.scalaCalcolata),
				this.markedSize / (this.scalaCalcolata), 
				this.markedSize / (this.scalaCalcolata)
			);
		} else {
			// Rectangle centred on the origin: width 30 (120 when larger), height 30 per slot
			// (doubled when larger). With 3 slots it spans y -45 to 45 and encloses the attachment
			// points at -30, 0 and 30.
			this.shape = new Rectangle2D.Double(
				-LARGHEZZA_LOCALITA * (makeLarger ? 4 : 1) / 2,
				-0.5 * UNITA_ALTEZZA_LOCALITA * maxCollegamenti * (makeLarger ? 2 : 1),
				LARGHEZZA_LOCALITA * (makeLarger ? 4 : 1),
				UNITA_ALTEZZA_LOCALITA * maxCollegamenti  * (makeLarger ? 2 : 1)
			);
		}		
	}
	
	/**
	 * Setting the angle to 0 first makes the relative angles equal absolute bearings. S-side arcs
	 * get 180° added so they point the same way as D-side ones, and each value is wrapped to
	 * (-180, 180]. E.g. a D neighbour at 10° and an S neighbour at -170° both give 10°, and the
	 * mean 10° becomes the new angle.
	 */
	protected void inizializzaAngolo() {
		setAngolo(0);
		if (en == null)
			return;
		LinkedList<Double> angoli = new LinkedList<>();
		for (DatiArcoLocalita dal : mapArchiLocalita.values()) {
			LocalitaInfrastruttura li = getLocalitaInfrastrutturaConnessa(dal.idArco);
			if (li.en == null)
				continue; // localita formato fuori rete
			double angoloLocalitaConnessa = getAngoloRelativoAllaOrizzontale(li) * 180 / Math.PI;
			angoloLocalitaConnessa += (dal.lato == DatiArcoLocalita.LatoStazione.S) ? 180.0 : 0;
			while (angoloLocalitaConnessa > 360)
				angoloLocalitaConnessa -= 360;
			while (angoloLocalitaConnessa < 0)
				angoloLocalitaConnessa += 360;
			if (angoloLocalitaConnessa > 180)
				angoloLocalitaConnessa -= 360;
			angoli.add(angoloLocalitaConnessa);
		}
		double nuovoAngolo = getAngoloMedio(angoli);
		setAngolo(nuovoAngolo / 180 * Math.PI);
	}

	/**
	 * Circular mean: averages unit vectors and takes atan2, so 170° and -170° give about 180°
	 * rather than 0°. An empty list gives 0.
	 */
	public double getAngoloMedio(LinkedList<Double> angoli) {
		// calcola angolo medio di un insieme con la funzione media
	        if (angoli.isEmpty()) {
	            return 0.0;
	        }
	        double x = 0.0;
	        double y = 0.0;
	        for (double aDeg : angoli) {
	            double aRad = Math.toRadians(aDeg);
	            x += Math.cos(aRad);
	            y += Math.sin(aRad);
	        }
	        x /= angoli.size();
	        y /= angoli.size();
	        double mediaRad = Math.atan2(y, x);
	        return Math.toDegrees(mediaRad);
	    }
	
	/**
	 * Clears that side's cached count and orders its arcs by position. For each FSB arc whose
	 * antiparallel partner sits later, moves the partner into its slot and decrements every later
	 * slot on the side except the partner's. E.g. A at 0, partner A' at 1, C at 2 gives A 0, A' 0,
	 * C 1. An FSB arc without a partner only prints a warning.
	 */
	private void comprimiCollegamentiArchiSempliciLato(DatiArcoLocalita.LatoStazione lato) {
	
		if (lato == DatiArcoLocalita.LatoStazione.S)
			numeroCollegamentiSx = null;
		else
			numeroCollegamentiDx = null;
		
		TreeMap<Integer,DatiArcoLocalita> m = new TreeMap<>();
		for (DatiArcoLocalita dal : mapArchiLocalita.values())
			if (lato == dal.lato)
				m.put(dal.posizione, dal);
		
		for (Map.Entry<Integer,DatiArcoLocalita> e : m.entrySet()) {
			DatiArcoLocalita dal = e.getValue();
			int posizioneIniziale = e.getKey();
			if (!layerInfrastruttura.isArcoFSB(dal.idArco))
				continue;
			Integer idArcoAntiparallelo = layerInfrastruttura.getArcoAntiparallelo(dal.idArco);
			if (idArcoAntiparallelo == null) {
				System.out.println("WARNING: arco FSB senza antiparallelo per la localit\u00e0 " + 
					dl.mappaDescrizioni.values().toString());
				continue;
			}
			// The partner must also be an arc of this station with a slot.
			DatiArco daAntiparallelo = mapArchi.get(idArcoAntiparallelo);
			DatiArcoLocalita dalAntiparallelo = mapArchiLocalita.get(daAntiparallelo.idArco);
			if (dalAntiparallelo.posizione > dal.posizione) {
				dalAntiparallelo.posizione = dal.posizione;
				Map<Integer, DatiArcoLocalita> m2 = m.tailMap(posizioneIniziale, false);
				for (DatiArcoLocalita dal2 : m2.values()) {
					if (dal2.idArco != dalAntiparallelo.idArco)
						dal2.posizione--;
				}
			}
			
		}
	}
	
	/**
	 * Treats each arc as a straight segment between its attachment points at the two stations;
	 * false when either neighbour has no position.
	 */
	private boolean archiSiIntersecano(int idArco1, int idArco2) {
		LocalitaInfrastruttura li1 = getLocalitaInfrastrutturaConnessa(idArco1);
		LocalitaInfrastruttura li2 = getLocalitaInfrastrutturaConnessa(idArco2);
		if (li1.en == null || li2.en == null)
			return false;
		Point2D.Double p1Arco1 = getPuntoCollegamentoEsternoArco(idArco1);
		Point2D.Double p1Arco2 = getPuntoCollegamentoEsternoArco(idArco2);
		Point2D.Double p2Arco1 = li1.getPuntoCollegamentoEsternoArco(idArco1);
		Point2D.Double p2Arco2 = li2.getPuntoCollegamentoEsternoArco(idArco2);
		return Utils.isIntersezioneSegmenti(p1Arco1, p2Arco1, p1Arco2, p2Arco2);
	}
	
	protected Point2D.Double daInternoAEsterno(Point2D.Double pCollegamento) {
		AffineTransform at = getTransform();
		Point2D pExt = at.transform(pCollegamento, null);
		return new Point2D.Double(pExt.getX(), pExt.getY());
	}
	
	/**
	 * Returns null when the transform cannot be inverted, e.g. with a zero geographic scale.
	 */
	protected Point2D.Double daEsternoAInterno(Point2D.Double pEsterno) {
		try {
			AffineTransform at = getTransform();
			Point2D pInt = at.inverseTransform(pEsterno, null);
			return new Point2D.Double(pInt.getX(), pInt.getY());
		} catch (NoninvertibleTransformException ex) {
			// non dovrebbe accadere
		}
		return null;
	}
	
	protected DatiArcoLocalita getDatiArcoLocalita(ArcoInfrastruttura ai) {
		if (ai == null)
			return null;
		return mapArchiLocalita.get(ai.da.idArco);
	}
	
	/**
	 * Collects both ends of every arc and then removes this station, so repeated neighbours appear
	 * once.
	 */
	Set<Integer> getIdLocalitaConnesse() {
		Set<Integer> s = new HashSet<>();
		for (DatiArco da : mapArchi.values()) {
			s.add(da.idLocalitaProvenienza);
			s.add(da.idLocalitaDestinazione);
		}
		s.remove(dl.idLocalita);
		return s;
	}
	
	/**
	 * Keeps the station when it has no arcs, when any arc has no line id, or when any arc's line
	 * is among the layer's permitted lines.
	 */
	boolean isCollegatoALineeVisibili() {
		if (mapArchi.isEmpty()) // se non ho archi, me lo tengo
			return true;
		for (DatiArco da : mapArchi.values()) {
			if (da.idLinea != null) {
				if (layerInfrastruttura.getLineePermesse().contains(da.idLinea))
					return true;
			} else
				return true;
		}
		return false;
	}

	private void resetta() {
		setAngolo(0);
	}
	
	/**
	 * Moves one arc to the side given by the sign of pInterno.x (0 counts as D) and to the y order
	 * given by pInterno.y. The other arcs are ordered by their current y, and equal keys are
	 * raised by 0.001; pInterno.y itself may be raised in place.
	 */
	void posizionaArcoLocalita(Point2D.Double pInterno, int idArco) {
		// cerco dove inserire nuovo idArco
		DatiArcoLocalita dalSpostato = mapArchiLocalita.get(idArco);
		DatiArcoLocalita.LatoStazione latoDopo = pInterno.x < 0 ? DatiArcoLocalita.LatoStazione.S : DatiArcoLocalita.LatoStazione.D;
		TreeMap<Double, DatiArcoLocalita> tmStessoLato = new TreeMap<>();
		TreeMap<Double, DatiArcoLocalita> tmDiversoLato = new TreeMap<>();
		for (DatiArcoLocalita dal : mapArchiLocalita.values()) {
			if (dal.idArco == dalSpostato.idArco)
				continue;
			if (dal.lato == latoDopo) {
				double y = getPuntoInternoCollegamentoArco(dal.idArco).y;
				while (tmStessoLato.containsKey(y))
					y += 0.001;
				tmStessoLato.put(y, dal);
			} else {
				double y = getPuntoInternoCollegamentoArco(dal.idArco).y;
				while (tmDiversoLato.containsKey(y))
					y += 0.001;
				tmDiversoLato.put(y, dal);
			}
		}
		while (tmStessoLato.containsKey(pInterno.y))
			pInterno.y += 0.001;
		tmStessoLato.put(pInterno.y, dalSpostato);
		dalSpostato.lato = latoDopo;
		// se arco doppio, fa in modo che anche l'arco antiparallelo sia inserito in corrispondenza di idArco
		boolean isFSB = layerInfrastruttura.isArcoFSB(idArco);
		Integer idArcoAntiparallelo = null;
		if (isFSB) {
			idArcoAntiparallelo = layerInfrastruttura.getArcoAntiparallelo(idArco);
			if (idArcoAntiparallelo != null) {
				Iterator<Map.Entry<Double, DatiArcoLocalita>> it = tmStessoLato.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Double, DatiArcoLocalita> e = it.next();
					if (e.getValue().idArco == idArcoAntiparallelo)
						it.remove();
				}
				it = tmDiversoLato.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Double, DatiArcoLocalita> e = it.next();
					if (e.getValue().idArco == idArcoAntiparallelo)
						it.remove();
				}
			}
		}
		// aggiornamento posizioni
		int posizione = 0;
		for (DatiArcoLocalita dal : tmStessoLato.values()) {
			dal.posizione = posizione++;
		}
		posizione = 0;
		for (DatiArcoLocalita dal : tmDiversoLato.values()) {
			dal.posizione = posizione++;
		}
		if (isFSB && idArcoAntiparallelo != null) {
			DatiArcoLocalita dalAntiparallelo = mapArchiLocalita.get(idArcoAntiparallelo);
			dalAntiparallelo.lato = latoDopo;
			dalAntiparallelo.posizione = dalSpostato.posizione;
		}
		// Slot counts changed, so the caches and shape are cleared for the next draw to rebuild
		// the box height.
		numeroCollegamentiSx = null;
		numeroCollegamentiDx = null;
		shape = null;
		aggiornaVerticiArchiConnessi();
	}
	
	/**
	 * Re-places the first arc of mapArchi at its own current point, which through
	 * posizionaArcoLocalita renumbers every slot compactly. That arc must have a slot.
	 */
	void sistemaPosizioniVerticiArcoLocalita() {
		if (mapArchi.isEmpty())
			return;
		int idArco = mapArchi.keySet().iterator().next();
		posizionaArcoLocalita(getPuntoInternoCollegamentoArco(idArco), idArco);
	}
	
	/**
	 * Null restores the defaults; otherwise fill takes a copy of c and the border a darker copy.
	 * The coordinate-computed colours are left unchanged.
	 */
	void setColore(Color c) {
		if (c == null) {
			coloreBordo = COLORE_BORDO_PREDEFINITO;
			coloreRiempimento = COLORE_RIEMPIMENTO_PREDEFINITO;
		} else {
			coloreRiempimento = new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
			coloreBordo = (new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha())).darker();
			
		}
	}

	/**
	 * Reloads this station's arcs from the layer. When the infrastructure has no stored slot data
	 * for the station, the layout is marked automatic and the slot map cleared for
	 * costruisciLayout. Otherwise the stored slots replace the map.
	 */
	protected void ricalcolaLayout() {
		mapArchi = layerInfrastruttura.getArchiSuLocalita(dl.idLocalita);
		if (layerInfrastruttura.interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaNoIndet(dl.idLocalita).isEmpty()) {
			layoutGeneratoAutomaticamente = true;
			mapArchiLocalita.clear();
		} else {
			layoutGeneratoAutomaticamente = false;
			mapArchiLocalita = layerInfrastruttura.interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaLegacy(dl.idLocalita);
		}
	}

	/**
	 * Clearing the shape makes the next disegna build the circle or rectangle that matches the new
	 * flag.
	 */
	void setMarcato(boolean isMarked) {
		this.isMarked =  isMarked;
		shape = null;
	}
	
}
