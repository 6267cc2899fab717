/*
 * Models one infrastructure arc between a source and a destination locality as a drawable object
 * on its layer. The arc holds an ordered list of vertices in east/northing coordinates, and
 * rigeneraVerticiDiTesta replaces the first and last of them with head points derived from the two
 * localities. aggiornaShape turns the vertices into two parallel stroked paths, one for this arc
 * and one for its antiparallel companion, in coordinates relative to getOffset. disegna fills
 * these shapes lazily: setters and vertex edits only call invalida, and the shapes are rebuilt on
 * the next draw. Arcs that are the inverse of a line are never drawn; their position and angle
 * queries go to the antiparallel arc with the progressive mirrored. Thickness and spacing follow
 * the layer's arc scale unless the layer locks arc dimensions.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.Utils;
import com.cymelia.fondamentali.grafica.layers.geo.EastNorthing;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoDiArco;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graphic object whose geometry comes from its vertices and from the connection points of its
 * two localities.
 */
public class ArcoInfrastruttura extends OggettoGrafico {

	/**
	 * Il layer in cui si trova l'arco
	 */
	protected LayerInfrastruttura layerInfrastruttura;
	/**
	 * Read only by isDaNonDisegnare; false suppresses drawing just as the inverse-of-line check
	 * does.
	 */
	private boolean isVisibile = true;
	/**
	 * Fallback used by setSpessore when given null; the constructor replaces the initial value
	 * with the layer's arc thickness.
	 */
	public static double SPESSORE_PREDEFINITO = 2;

	private double spessore = SPESSORE_PREDEFINITO;
	/**
	 * Default arc colour, and the fallback for every colouring mode that finds no colour of its
	 * own.
	 */
	private static Color COLORE_PREDEFINITO = new Color(20, 20, 20);
	/**
	 * Used in colour-by-arc-type mode for arcs the layer reports as FSB; COLORE_ARCO_DOPPIO is
	 * used for all other arcs.
	 */
	private static Color COLORE_ARCO_SEMPLICE = new Color(134, 123, 222);
	private static Color COLORE_ARCO_DOPPIO = new Color(0, 136, 170);

	private Color colore = COLORE_PREDEFINITO;

	/**
	 * Cached geometry built by aggiornaShape in offset-relative coordinates: shape is the first
	 * parallel path stroked at this arc's thickness, while shapeDirettrice and shapeAntiparallelo
	 * are the two paths chosen by the inversion test.
	 */
	private Shape shapeDirettrice = null;
	private Shape shape = null;
	private Shape shapeAntiparallelo = null;

	protected EtichettaArcoInfrastruttura etichettaDiretta = null;
	protected EtichettaArcoInfrastruttura etichettaInversa = null;

	/**
	 * Ordered from the source locality to the destination; the head vertices at both ends come
	 * from the localities, and the inner ones are added by drag. Most geometry methods assume at
	 * least two entries.
	 */
	protected LinkedList<VerticeArcoInfrastruttura> verticiIntermedi = new LinkedList<VerticeArcoInfrastruttura>();

	public static double INTERDISTANZA_PREDEFINITA_ARCHI_DOPPI = 1;
	public static double INTERDISTANZA_PREDEFINITA_ARCHI_SEMPLICI = 1;
	private static double RAGGIO_RACCORDO = 10d;

	private double interdistanzaArchiDoppi = INTERDISTANZA_PREDEFINITA_ARCHI_DOPPI;
	private double interdistanzaArchiSemplici = INTERDISTANZA_PREDEFINITA_ARCHI_SEMPLICI;

	/**
	 * Distance of a head vertex from its locality connection point, along the locality's internal
	 * x axis: subtracted for side S, added for any other side.
	 */
	public static double DISTANZA_PRIMO_VERTICE_DA_LOCALITA = 10;
	/**
	 * ultimo distanziamento usato per i vertici intermedi
	 */
	private double ultimoDistanziamentoUsato = 0;

	/**
	 * Rebuilt together with the shapes in aggiornaShape.
	 */
	private Stroke strokeDirettrice = null;
	private Stroke strokeComplessivoCapRound = null;
	private Stroke strokeComplessivoNoCap = null;

	/**
	 * Starts true, so the first disegna builds the shapes.
	 */
	private boolean isInvalidato = true;

	/**
	 * Computed once by isArcoInversoLinea and then reused; no shown code resets it.
	 */
	private Boolean isArcoInversoLinea = null;
	protected final DatiArco da;

	private InterfacciaOrario io;

	/**
	 * Passed to Utils.inverti to decide which of the two parallel paths belongs to this arc.
	 */
	boolean sinistraPrevalente;

	/**
	 * Thickness and both spacings are copied from the layer, replacing the static defaults; a null
	 * colour keeps COLORE_PREDEFINITO.
	 */
	ArcoInfrastruttura(InterfacciaOrario io, LayerInfrastruttura li, DatiArco da, boolean sinistraPrevalente, Color color) {
		super(li);
		this.layerInfrastruttura = li;
		this.da = da;
		this.io = io;
		this.sinistraPrevalente = sinistraPrevalente;
		this.spessore = layerInfrastruttura.getSpessoreArchi();
		interdistanzaArchiSemplici = layerInfrastruttura.getInterdistanzaArchiSingoli();
		interdistanzaArchiDoppi = layerInfrastruttura.getInterdistanzaArchiDoppi();

		setIsRotabile(false);

		if (color != null) {
			this.colore = color;
		}
	}

	/**
	 * Invalidating makes the next disegna rebuild the shapes with the new spacing.
	 */
	public void setInterdistanzaArchiSemplici(double interdistanzaArchiSemplici) {
		this.interdistanzaArchiSemplici = interdistanzaArchiSemplici;
		invalida();
	}

	public void setInterdistanzaArchiDoppi(double interdistanzaArchiDoppi) {
		this.interdistanzaArchiDoppi = interdistanzaArchiDoppi;
		invalida();
	}

	/**
	 * Calcola la lunghezza complessiva dell'arco come la somma delle lunghezze delle diverse tratte sullo schermo.
	 */
	public double getLunghezzaTotale() {
		// Sums the panel distances between consecutive vertices; e.g. vertices at (0,0), (3,4),
		// (3,10) give 5 + 6 = 11. An empty or single-vertex list gives 0.
		if (verticiIntermedi.isEmpty())
			return 0;

		double l = 0d;

		Point2D.Double p1 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.getFirst().en);

		for (int i = 1; i < verticiIntermedi.size(); i++) {
			Point2D.Double p2 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.get(i).en);
			l += p1.distance(p2);
			p1 = p2;
		}

		return l;
	}

	/**
	 * Determina le coordinate associate alla progressiva indicata <br>
	 * 
	 * @param progressiva
	 *            : 0 <= progressiva <= da.lunghezza
	 */
	public Point2D.Double getPointOnPanel(double progressiva) {
		// Inverse-of-line arcs are not drawn, so the point is read from the antiparallel arc:
		// progressive p here becomes its length minus p there, or null if no antiparallel exists.
		if (isArcoInversoLinea()) {
			ArcoInfrastruttura aiAntiparallelo = layerInfrastruttura.getArcoInfrastrutturaAntiparallelo(this);
			if (aiAntiparallelo == null)
				return null;

			return aiAntiparallelo.getPointOnPanel(aiAntiparallelo.da.lunghezza - progressiva);
		}

		// The data progressive is scaled onto the panel polyline. E.g. with da.lunghezza 2000 and
		// the 11-long polyline above, progressive 1000 maps to 5.5; the first segment is 5 long,
		// so the point lies 0.5 of 6 along the second, at (3,4.5).
		double lunghezzaArcoSuPannello = getLunghezzaTotale(); // approssimata
		// The floor of 1 keeps the division finite when the data length is zero.
		double lunghezzaArco = Math.max(da.lunghezza, 1);

		double progressivaInizialeTratta = 0;
		double progressivaArcoSuPannello = 0;

		progressivaArcoSuPannello = progressiva * lunghezzaArcoSuPannello / lunghezzaArco;

		// getFirst throws NoSuchElementException on an empty vertex list, so at least one vertex
		// is required.
		Point2D.Double p1 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.getFirst().en);

		// Progressives outside the range are clamped to the first or last vertex.
		if (progressiva < 0) {
			return p1;
		} else if (progressiva >= da.lunghezza) {
			return layerInfrastruttura.getPointOnPanel(verticiIntermedi.getLast().en);
		}

		for (int i = 1; i < verticiIntermedi.size(); i++) {
			Point2D.Double p2 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.get(i).en);

			double delta = p1.distance(p2);

			// Segments are walked while their start progressive accumulates; a value exactly on a
			// joint belongs to the earlier segment.
			if (progressivaInizialeTratta <= progressivaArcoSuPannello && progressivaArcoSuPannello <= progressivaInizialeTratta + delta) {
				Point2D.Double res = new Point2D.Double();

				res.x = p1.x + (p2.x - p1.x) * (progressivaArcoSuPannello - progressivaInizialeTratta) / delta;
				res.y = p1.y + (p2.y - p1.y) * (progressivaArcoSuPannello - progressivaInizialeTratta) / delta;

				double angolo = Math.atan2(p2.y - p1.y, p2.x - p1.x);
				if (angolo < 0) {
					angolo += 2 * Math.PI;
				}

				return res;
			} else {
				progressivaInizialeTratta += delta;
				p1 = p2;
			}
		}

		// Reached, for example, with a single vertex and progressive in [0, lunghezza), because
		// the loop has no segment to test.
		return null;
	}

	/**
	 * Returns the direction in radians in [0, 2π) of the segment holding the progressive, using
	 * p1.y - p2.y so that upward on screen is positive: a step from (0,0) to (10,-10) gives 45°.
	 * Before the start the first segment is used and at or after the end the last one, so those
	 * cases need two vertices.
	 */
	public double getAngoloOnPanel(double progressiva) {

		if (isArcoInversoLinea()) {
			ArcoInfrastruttura aiAntiparallelo = layerInfrastruttura.getArcoInfrastrutturaAntiparallelo(this);
			if (aiAntiparallelo == null)
				return 0;

			// The antiparallel's own segment angle is returned as it is, without turning it by
			// 180°.
			return aiAntiparallelo.getAngoloOnPanel(aiAntiparallelo.da.lunghezza - progressiva);
		}

		double lunghezzaArcoSuPannello = getLunghezzaTotale();
		double lunghezzaArco = Math.max(da.lunghezza, 1);

		double progressivaInizialeTratta = 0;
		double progressivaArcoSuPannello = 0;

		progressivaArcoSuPannello = progressiva * lunghezzaArcoSuPannello / lunghezzaArco;

		Point2D.Double p1 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.getFirst().en);

		if (progressiva < 0) {
			Point2D.Double p2 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.get(1).en);
			double angle = Math.toDegrees(Math.atan2((p1.y - p2.y), (p2.x - p1.x)));
			if (angle < 0)
				angle += 360;

			return Math.toRadians(angle < 0 ? angle + 360 : angle);

		} else if (progressiva >= da.lunghezza) {
			p1 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.get(verticiIntermedi.size() - 2).en);

			Point2D.Double p2 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.getLast().en);

			double angle = Math.toDegrees(Math.atan2((p1.y - p2.y), (p2.x - p1.x)));
			
			if (angle < 0)
				angle += 360;

			return Math.toRadians(angle < 0 ? angle + 360 : angle);
		}

		for (int i = 1; i < verticiIntermedi.size(); i++) {
			Point2D.Double p2 = layerInfrastruttura.getPointOnPanel(verticiIntermedi.get(i).en);

			double delta = p1.distance(p2);

			if (progressivaInizialeTratta <= progressivaArcoSuPannello && progressivaArcoSuPannello <= progressivaInizialeTratta + delta) {
				double angle = Math.toDegrees(Math.atan2((p1.y - p2.y), (p2.x - p1.x)));
				if (angle < 0)
					angle += 360;

				return Math.toRadians(angle < 0 ? angle + 360 : angle);
			} else {
				progressivaInizialeTratta += delta;
				p1 = p2;
			}
		}

		// Returned when no segment contains the scaled progressive.
		return 0;
	}

	/**
	 * Looks up the antiparallel arc through the layer and delegates.
	 */
	public double getInterdistanzaCorretta() {
		ArcoInfrastruttura aiAntiparallelo = layerInfrastruttura.getArcoInfrastrutturaAntiparallelo(this);
		return getInterdistanzaCorretta(aiAntiparallelo);
	}

	public double getSpessore() {
		return spessore;
	}

	/**
	 * Se e' un arco semplice senza antiparallelo, o disegnato a linea singola, l'interdistanza e' nulla. Altrimenti e' pari alla distanza desiderata piu' lo spessore degli archi.
	 */
	public double getInterdistanzaCorretta(ArcoInfrastruttura aiAntiparallelo) {
		// With scaled thickness 2 on both arcs and double spacing 1, a non-FSB pair gives 1 + 1 +
		// 1 = 3. Without an antiparallel, a non-FSB arc gives 1 + 2 = 3.
		double spessoreCorretto = getSpessoreScalato();

		// Without a companion, an FSB arc sits on the centre line, while any other arc still
		// reserves the double-arc spacing.
		if (aiAntiparallelo == null) {
			return layerInfrastruttura.isArcoFSB(da) ? 0 : getInterdistanzaArchiDoppiScalata() + spessoreCorretto;
		}

		boolean isFsb = layerInfrastruttura.isArcoFSB(da);
		// In single-line mode both FSB paths collapse onto the centre line.
		if (layerInfrastruttura.lineaSingolaArchiSemplici && isFsb)
			return 0;

		double interdistanza;
		if (layerInfrastruttura.isArcoFSB(da)) {
			interdistanza = getInterdistanzaArchiSempliciScalata();
		} else {
			interdistanza = getInterdistanzaArchiDoppiScalata();
		}

		// Centre-to-centre distance of the two paths: the gap plus half of each stroke width.
		return interdistanza + spessoreCorretto / 2 + aiAntiparallelo.getSpessoreScalato() / 2;

	}

	/**
	 * Looks up the antiparallel arc through the layer and delegates.
	 */
	public double getInterdistanzaSelezionabile() {
		ArcoInfrastruttura aiAntiparallelo = layerInfrastruttura.getArcoInfrastrutturaAntiparallelo(this);
		return getInterdistanzaSelezionabile(aiAntiparallelo);
	}

	/**
	 * Se e' un arco singolo, utilizzo lo spessore dell'arco come larghezza
	 * dell'arco selezionabile.
	 * 
	 * Se e' un arco doppio, utilizzo la distanza tra i due archi piu' lo
	 * spessore di entrambi.
	 */
	public double getInterdistanzaSelezionabile(ArcoInfrastruttura aiAntiparallelo) {
		// Width of the clickable band, used for strokeDirettrice and, halved, as the drag capture
		// distance. E.g. an FSB arc of thickness 2 without a companion gives 2, and a non-FSB pair
		// of thickness 2 each with spacing 1 gives 1 + 2 + 2 = 5.
		double spessoreCorretto = getSpessoreScalato();

		if (aiAntiparallelo == null) {
			return layerInfrastruttura.isArcoFSB(da) ? spessoreCorretto : getInterdistanzaArchiDoppiScalata() + spessoreCorretto;
		}

		boolean isFsb = layerInfrastruttura.isArcoFSB(da);
		if (layerInfrastruttura.lineaSingolaArchiSemplici && isFsb)
			return spessoreCorretto;

		double interdistanza = isFsb ? getInterdistanzaArchiSempliciScalata() : getInterdistanzaArchiDoppiScalata();

		return interdistanza + spessoreCorretto + aiAntiparallelo.getSpessoreScalato();
	}

	/**
	 * Used only for the centre line in the default representation. It returns null for a single
	 * arc drawn as one line without an antiparallel, in which case the caller's representation
	 * colour takes precedence anyway.
	 */
	private Color getColore(ArcoInfrastruttura antiparallelo) {
		// Non-simple arc types, and simple ones outside single-line mode, keep their own colour.
		if (!da.getTipo().getTipo().isSemplice())
			return this.colore;

		if (!layerInfrastruttura.lineaSingolaArchiSemplici)
			return this.colore;

		if (antiparallelo == null)
			return null;

		// When the companion is hidden, this arc still has the default colour and the companion
		// has a custom one, the merged single line borrows the companion's colour.
		if (antiparallelo.isDaNonDisegnare() && this.colore.equals(COLORE_PREDEFINITO) && !antiparallelo.colore.equals(COLORE_PREDEFINITO)) {
			return antiparallelo.colore;
		} else {
			return this.colore;
		}
	}

	/**
	 * Tutti i disegni sono finalizzati a essere eseguiti sulla forma trasformata secondo pannelloGrafico.getTrasformataIniziale() <br>
	 * Questo metodo e' usato sia per disegnare lo stato dell'arco sullo schermo sia per disegnarlo per la stampa.
	 */
	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {

		// The antiparallel is resolved before the visibility check, because both the fill colours
		// and the second path depend on it.
		ArcoInfrastruttura aiAntiparallelo = layerInfrastruttura.getArcoInfrastrutturaAntiparallelo(this);

		// Inverse-of-line and hidden arcs draw nothing; the companion's shapeAntiparallelo covers
		// their path.
		if (isDaNonDisegnare()) {
			return;
		}

		Color c = g2d.getColor();
		// Lazy rebuild: only a missing shape or a pending invalidation triggers aggiornaShape.
		if (shape == null || isInvalidato) {
			aggiornaShape(g2d);
		}

		// The caller's transform is saved for restoring at the end, and replaced by the offset
		// translation combined with the panel's initial transform, because the shapes are stored
		// relative to getOffset.
		AffineTransform at = g2d.getTransform();
		g2d.setTransform(new AffineTransform());
		Point2D.Double offset = getOffset();

		g2d.translate(offset.x, offset.y);
		g2d.transform(layerInfrastruttura.pannelloGrafico.getTrasformataIniziale());

		Color g2dColore;
		Color g2dColoreAntiparallelo = null;

		// Interactive states use fixed Defaults colours for both paths; the default case picks the
		// layer's colouring mode (none, per line, per arc type, or each arc's own colour).
		switch (tipoRappresentazione) {
		case EVIDENZIATO: {
			g2dColore = Defaults.coloreArcoEvidenziato;
			g2dColoreAntiparallelo = Defaults.coloreArcoEvidenziato;
		}
			break;
		case EVIDENZIATO_INDIRETTAMENTE: {
			g2dColore = Defaults.coloreArcoEvidenziato;
			g2dColoreAntiparallelo = Defaults.coloreArcoEvidenziato;
		}
			break;
		case SELEZIONATO: {
			g2dColore = Defaults.coloreArcoSelezionato;
			g2dColoreAntiparallelo = Defaults.coloreArcoSelezionato;
		}
			break;
		case SELEZIONATO_INDIRETTAMENTE: {
			g2dColore = Defaults.coloreArcoSelezionato;
			g2dColoreAntiparallelo = Defaults.coloreArcoSelezionato;
		}
			break;
		case PREMUTO: {
			g2dColore = Defaults.coloreArcoPremuto;
			g2dColoreAntiparallelo = Defaults.coloreArcoPremuto;
		}
			break;
		default: {
			if (layerInfrastruttura.isNoColori()) {
				g2dColore = COLORE_PREDEFINITO;
				g2dColoreAntiparallelo = COLORE_PREDEFINITO;
			} else if (layerInfrastruttura.isColoriLinee()) {
				// Per-line colours come from the layer map keyed by arc id, with the default
				// colour for arcs not in it.
				g2dColore = layerInfrastruttura.mapArchiLineaColori.getOrDefault(da.idArco, COLORE_PREDEFINITO);
				if (aiAntiparallelo != null) {
					g2dColoreAntiparallelo = layerInfrastruttura.mapArchiLineaColori.getOrDefault(aiAntiparallelo.da.idArco, COLORE_PREDEFINITO);
				}
			} else if (layerInfrastruttura.isColoriTipoArco()) {
				g2dColore = layerInfrastruttura.isArcoFSB(da) ? COLORE_ARCO_SEMPLICE : COLORE_ARCO_DOPPIO;
				if (aiAntiparallelo != null) {
					// The companion's colour is chosen from this arc's FSB status, so both paths
					// share one type colour.
					g2dColoreAntiparallelo = layerInfrastruttura.isArcoFSB(da) ? COLORE_ARCO_SEMPLICE : COLORE_ARCO_DOPPIO;
				}
			} else {
				g2dColore = colore == null ? COLORE_PREDEFINITO : colore;
				if (aiAntiparallelo != null) {
					g2dColoreAntiparallelo = aiAntiparallelo.colore == null ? COLORE_PREDEFINITO : aiAntiparallelo.colore;
				}
			}
		}
		}

		// The representation colour computed above is used, so that the selection, highlight and
		// colouring modes show.
		if (shape != null) {
			g2d.setColor(g2dColore != null ? g2dColore : colore);
			g2d.fill(shape);
		}

		// The companion colour stays null when there is no antiparallel, and the arc's own colour
		// is used in its place.
		if (shapeAntiparallelo != null) {
			g2d.setColor(g2dColoreAntiparallelo != null ? g2dColoreAntiparallelo : colore);
			g2d.fill(shapeAntiparallelo);
		}

		// The centre-path shape is drawn in every state except indirect selection.
		if (shapeDirettrice != null) {
			boolean disegnaDirettrice = false;

			switch (tipoRappresentazione) {
			case EVIDENZIATO: {
				g2d.setColor(Defaults.coloreDirettriceArcoEvidenziato);
				disegnaDirettrice = true;
			}
				break;
			case EVIDENZIATO_INDIRETTAMENTE: {
				g2d.setColor(Defaults.coloreDirettriceArcoEvidenziato);
				disegnaDirettrice = true;
			}
				break;
			case SELEZIONATO: {
				g2d.setColor(Defaults.coloreDirettriceArcoSelezionato);
				disegnaDirettrice = true;
			}
				break;
			// Indirect selection leaves disegnaDirettrice false, so only the two parallel fills
			// show.
			case SELEZIONATO_INDIRETTAMENTE: {
			}
				break;
			case PREMUTO: {
				g2d.setColor(Defaults.coloreDirettriceArcoPremuto);
				disegnaDirettrice = true;
			}
				break;
			default: {
				// getColore is consulted only if the mode left g2dColore null.
				g2d.setColor(g2dColore != null ? g2dColore : getColore(aiAntiparallelo));
				disegnaDirettrice = true;
			}
			}

			if (disegnaDirettrice) {
				g2d.fill(shapeDirettrice);
			}
		}

		// Vertex handles are drawn only when the arc is highlighted or selected, in the matching
		// indirect state.
		for (VerticeArcoInfrastruttura v : verticiIntermedi) {
			switch (tipoRappresentazione) {
			case EVIDENZIATO:
				v.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
				break;
			case SELEZIONATO:
				v.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
				break;
			default:
				break;
			}
		}

		// The transform is restored; the colour is left at the arc's own colour, falling back to
		// the entry colour only when that is null.
		g2d.setTransform(at);
		g2d.setColor(colore != null ? colore : c);
	}

	@Override
	public Collection<Shape> getShapeContenitrici() {
		// Null until aggiornaShape has run once.
		if (shape == null)
			return null;
		Set<Shape> res = new HashSet<Shape>();
		res.add(shape);
		return res;
	}

	@Override
	public boolean contienePunto(Point2D.Double p, boolean usaAncheTrasformataLayer) {
		try {
			if (shapeDirettrice == null)
				return false;
			Point2D.Double p2 = new Point2D.Double(p.x, p.y);
			Point2D.Double offset = getOffset();
			p2.x -= offset.x;
			p2.y -= offset.y;

			return shapeDirettrice.contains(p2);
		} catch (Exception ex) {
			return false;
		}
	}

	/* package */void setSpessore(Double spessore) {
		// Null restores SPESSORE_PREDEFINITO, not the layer thickness read by the constructor.
		if (spessore == null) {
			this.spessore = SPESSORE_PREDEFINITO;
		} else {
			this.spessore = spessore;
		}

		// The companion builds its shapes with this arc's thickness, so it must be rebuilt as
		// well.
		if (isArcoInversoLinea()) {
			ArcoInfrastruttura aiAntiparallelo = layerInfrastruttura.getArcoInfrastrutturaAntiparallelo(this);
			if (aiAntiparallelo != null)
				aiAntiparallelo.invalida();
		}

		invalida();
	}

	/* package */void setColore(Color c) {
		// No invalidation is needed, since colours are applied at draw time.
		if (c == null) {
			this.colore = COLORE_PREDEFINITO;
		} else {
			this.colore = c;
		}
	}

	/**
	 * Connection point of this arc in the locality's internal coordinates; getPEsterno converts it
	 * to the external frame.
	 */
	protected Point2D.Double getPInterno(LocalitaInfrastruttura li) {
		return li.getPuntoInternoCollegamentoArco(this);
	}

	protected Point2D.Double getPEsterno(LocalitaInfrastruttura li) {
		return li.daInternoAEsterno(li.getPuntoInternoCollegamentoArco(this));
	}

	/**
	 * Restituisce l'offset dell'oggetto rispetto all'origine dei suoi pixel E' l'offset dal punto esterno della localita' sorgente dell'arco <br>
	 * Una volta modificata l'origine, si puo' pensare al disegno dell'Arco come se fosse svolto con i dati <code>this.da.PUNTI</code>
	 */
	protected Point2D.Double getOffset() {
		// Every cached shape coordinate is relative to this point, the external connection point
		// at the source locality; the source locality must be in the layer map.
		LocalitaInfrastruttura liProvenienza = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);
		return liProvenienza.daInternoAEsterno(getPInterno(liProvenienza));
	}

	private Point2D.Double getPEsternoSrc() {
		LocalitaInfrastruttura liProvenienza = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);
		return liProvenienza.daInternoAEsterno(getPInterno(liProvenienza));
	}

	/**
	 * External connection point at the destination locality, the end of the polyline tested by
	 * isVisibile.
	 */
	private Point2D.Double getPEsternoDst() {
		LocalitaInfrastruttura liDestinazione = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione);
		return liDestinazione.daInternoAEsterno(getPInterno(liDestinazione));
	}

	/**
	 * <b>N.B.</b>: gli elementi di VerticiIntermedi sono da considerarsi nella trasformata globale dei vertici rispetto ai dati <code>da.pointsInterno</code>
	 */
	private void aggiornaShape(Graphics2D g2d) {
		// Only FSB arcs refresh their head vertices on every rebuild, so they follow moved
		// localities; double arcs keep theirs until rigeneraVerticiDiTesta is called again.
		if (layerInfrastruttura.isArcoFSB(da)) {
			rigeneraVerticiDiTesta();
		}

		// With no vertices the previous shapes are left in place and the invalidation stays
		// pending.
		if (verticiIntermedi.isEmpty())
			return;

		ArcoInfrastruttura aiAntiparallelo = layerInfrastruttura.getArcoInfrastrutturaAntiparallelo(this);

		LocalitaInfrastruttura liProvenienza = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);
		LocalitaInfrastruttura liDestinazione = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione);

		DatiArcoLocalita dalSrc1 = liProvenienza.getDatiArcoLocalita(this);
		DatiArcoLocalita dalDst1 = liDestinazione.getDatiArcoLocalita(this);
		// Suffix 2 refers to the companion: it arrives at this arc's source locality and leaves
		// from its destination.
		DatiArcoLocalita dalDst2 = liProvenienza.getDatiArcoLocalita(aiAntiparallelo);
		DatiArcoLocalita dalSrc2 = liDestinazione.getDatiArcoLocalita(aiAntiparallelo);

		// When the companion's locality data is null, a placeholder copies this arc's side and
		// position, so the position comparisons below find equal values and select no inversion.
		if (dalSrc2 == null) {
			dalSrc2 = new DatiArcoLocalita();
			dalSrc2.idArco = -1;
			dalSrc2.lato = dalDst1.lato;
			dalSrc2.posizione = dalDst1.posizione;
			dalSrc2.idLocalita = dalDst1.idLocalita;
		}

		if (dalDst2 == null) {
			dalDst2 = new DatiArcoLocalita();
			dalDst2.idArco = -1;
			dalDst2.lato = dalSrc1.lato;
			dalDst2.posizione = dalSrc1.posizione;
			dalDst2.idLocalita = dalSrc1.idLocalita;
		}

		Point2D.Double offset = getOffset();

		Point2D.Double p1Src = liProvenienza.getPuntoCollegamentoEsternoArco(this);
		Point2D.Double p1Dst = liDestinazione.getPuntoCollegamentoEsternoArco(this);

		Point2D.Double p2Dst;
		Point2D.Double p2Src;

		// Without a companion the second path runs between the same two connection points in the
		// opposite direction.
		if (aiAntiparallelo == null) {
			p2Dst = new Point2D.Double(p1Src.x, p1Src.y);
			p2Src = new Point2D.Double(p1Dst.x, p1Dst.y);
		} else {
			p2Dst = liProvenienza.getPuntoCollegamentoEsternoArco(aiAntiparallelo);
			p2Src = liDestinazione.getPuntoCollegamentoEsternoArco(aiAntiparallelo);
		}

		// Each path is offset by raggio from the centre line; e.g. a corrected spacing of 3 gives
		// raggio 1.5 and paths 3 apart.
		double raggio = getInterdistanzaCorretta() / 2;

		// All endpoints move into the same offset-relative space as the shapes.
		p1Src.x -= offset.x;
		p1Src.y -= offset.y;
		p2Src.x -= offset.x;
		p2Src.y -= offset.y;
		p1Dst.x -= offset.x;
		p1Dst.y -= offset.y;
		p2Dst.x -= offset.x;
		p2Dst.y -= offset.y;

		GeneralPath gpDirettrice = new GeneralPath();
		LinkedList<Point2D.Double> puntiDirettrice = new LinkedList<Point2D.Double>();

		Point2D.Double pPrimoVertice = layerInfrastruttura.getPointOnPanel(verticiIntermedi.getFirst().en);
		pPrimoVertice.x -= offset.x;
		pPrimoVertice.y -= offset.y;
		Point2D.Double pUltimoVertice = layerInfrastruttura.getPointOnPanel(verticiIntermedi.getLast().en);
		pUltimoVertice.x -= offset.x;
		pUltimoVertice.y -= offset.y;

		Line2D.Double l1src = null;
		Line2D.Double l2dst = null;
		Line2D.Double l1dst = null;
		Line2D.Double l2src = null;

		if (!verticiIntermedi.isEmpty()) {
			// puntiDirettrice collects each vertex once, in order, as the centre line for the
			// parallel paths; the last vertex is added after the loop.
			for (int i = 0; i < verticiIntermedi.size() - 1; i++) {
				VerticeArcoInfrastruttura v = verticiIntermedi.get(i);
				Point2D.Double c = layerInfrastruttura.getPointOnPanel(v.en);
				c.x -= offset.x;
				c.y -= offset.y;

				VerticeArcoInfrastruttura v2 = verticiIntermedi.get(i + 1);
				Point2D.Double pSucc = layerInfrastruttura.getPointOnPanel(v2.en);
				pSucc.x -= offset.x;
				pSucc.y -= offset.y;

				if (i == 0) {
					gpDirettrice.moveTo(c.x, c.y);
				} else {
					gpDirettrice.lineTo(c.x, c.y);
				}

				puntiDirettrice.addLast(c);

				gpDirettrice.lineTo(pSucc.x, pSucc.y);
			}

			Point2D.Double c = layerInfrastruttura.getPointOnPanel(verticiIntermedi.getLast().en);
			c.x -= offset.x;
			c.y -= offset.y;
			puntiDirettrice.addLast(c);

			// Two points at ±raggio across the first segment at the source end, ordered by the
			// arcs' positions at that locality.
			Point2D.Double[] puntiSuLoc1 = getPuntiCollegamentoLocalitaSuArco(liProvenienza, this, 2 * raggio);
			puntiSuLoc1[0].x -= offset.x;
			puntiSuLoc1[0].y -= offset.y;
			puntiSuLoc1[1].x -= offset.x;
			puntiSuLoc1[1].y -= offset.y;
			Point2D.Double[] puntiSuLoc2 = getPuntiCollegamentoLocalitaSuArco(liDestinazione, this, 2 * raggio);
			puntiSuLoc2[0].x -= offset.x;
			puntiSuLoc2[0].y -= offset.y;
			puntiSuLoc2[1].x -= offset.x;
			puntiSuLoc2[1].y -= offset.y;

			// The first path starts from this arc's connection point and the second from the
			// companion's, each joining its side point at the source.
			l1src = new Line2D.Double(p1Src.x, p1Src.y, puntiSuLoc1[0].x, puntiSuLoc1[0].y);
			l2dst = new Line2D.Double(p2Dst.x, p2Dst.y, puntiSuLoc1[1].x, puntiSuLoc1[1].y);

			// Note. L'esterno e l'interno delle stazioni sono riferiti a un
			// orientamento nord-est. In prospettiva, l'interno della freccia
			// viene visto alla destra del binario. Quindi se si vuole concepire
			// una invesione degli archi prevedo l'inversione delle linee che
			// puntano alle localita' di destinazione.
			boolean invertiArchiDestinazione = dalSrc1.posizione > dalDst2.posizione && dalDst1.posizione < dalSrc2.posizione || dalSrc1.posizione < dalDst2.posizione && dalDst1.posizione > dalSrc2.posizione;

			if (invertiArchiDestinazione) {
				l1dst = new Line2D.Double(p1Dst.x, p1Dst.y, puntiSuLoc2[1].x, puntiSuLoc2[1].y);
				l2src = new Line2D.Double(p2Src.x, p2Src.y, puntiSuLoc2[0].x, puntiSuLoc2[0].y);
			} else {
				l1dst = new Line2D.Double(p1Dst.x, p1Dst.y, puntiSuLoc2[0].x, puntiSuLoc2[0].y);
				l2src = new Line2D.Double(p2Src.x, p2Src.y, puntiSuLoc2[1].x, puntiSuLoc2[1].y);
			}

		}

		strokeDirettrice = new BasicStroke((float) getInterdistanzaSelezionabile(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		strokeComplessivoCapRound = new BasicStroke((float) (2 * raggio), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		strokeComplessivoNoCap = new BasicStroke((float) (2 * raggio), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);

		Stroke stroke = new BasicStroke((float) getSpessoreScalato(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		// The source end of the first link serves as the reference for which side Utils builds
		// first.
		Point2D.Double primoPuntoPrimoSegmentoPrimaCoppia = new Point2D.Double(l1src.x2, l1src.y2);

		IDatiTipoDiArco dtda = da.getTipo();

		LinkedList<Point2D.Double> puntiPath1 = new LinkedList<Point2D.Double>();
		LinkedList<Point2D.Double> puntiPath2 = new LinkedList<Point2D.Double>();

		// Two paths parallel to the centre line at total spacing 2 * raggio, returned at indexes 0
		// and 1.
		GeneralPath[] gp = Utils.creaPathParalleli(puntiDirettrice, 2 * raggio, layerInfrastruttura.isArchiAltaQualita, primoPuntoPrimoSegmentoPrimaCoppia);

		GeneralPath gp1 = new GeneralPath();
		gp1.moveTo(l1src.x1, l1src.y1);
		puntiPath1.add(new Point2D.Double(l1src.x1, l1src.y1));

		GeneralPath gp2 = new GeneralPath();
		gp2.moveTo(l2dst.x1, l2dst.y1);
		puntiPath2.add(new Point2D.Double(l2dst.x1, l2dst.y1));

		// Each final path goes from its connection point, along its parallel path (connected), to
		// the connection point at the other locality.
		gp1.append(gp[0], true);
		gp2.append(gp[1], true);

		gp1.lineTo(l1dst.x1, l1dst.y1);
		puntiPath1.add(new Point2D.Double(l1dst.x1, l1dst.y1));
		gp2.lineTo(l2src.x1, l2src.y1);
		puntiPath2.add(new Point2D.Double(l2src.x1, l2src.y1));

		// shape always comes from gp1 at this arc's thickness, whatever the inversion test decides
		// below.
		shape = stroke.createStrokedShape(gp1);

		/* anche per l'altro path */
		if (aiAntiparallelo != null) {
			// With a companion, both selectable shapes are stroked at the companion's thickness;
			// otherwise this arc's thickness stays.
			stroke = new BasicStroke((float) aiAntiparallelo.getSpessoreScalato(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		}

		puntiPath1.clear();
		puntiPath2.clear();

		// The point lists, built from the same inputs, serve only to compare the first points of
		// the two paths.
		Map<Integer, List<Point2D.Double>> mapPunti = Utils.creaPuntiPathParalleli(puntiDirettrice, 2 * raggio, layerInfrastruttura.isArchiAltaQualita, primoPuntoPrimoSegmentoPrimaCoppia);

		puntiPath1.addAll(mapPunti.get(0));
		puntiPath2.addAll(mapPunti.get(1));

		// True means gp2, not gp1, is this arc's own path.
		boolean inverti = isPrimoPathAntiparallelo(puntiDirettrice, puntiPath1, puntiPath2, dtda);

		shapeDirettrice = stroke.createStrokedShape(inverti ? gp2 : gp1);
		shapeAntiparallelo = stroke.createStrokedShape(inverti ? gp1 : gp2);

		// Labels are refreshed once the new geometry is in place.
		if (etichettaDiretta != null) {
			etichettaDiretta.update();
		}

		if (etichettaInversa != null) {
			etichettaInversa.update();
		}

		// Cleared only at the end, so a rebuild interrupted by an exception is retried on the next
		// draw.
		isInvalidato = false;
	}

	private boolean isPrimoPathAntiparallelo(LinkedList<Point2D.Double> puntiDirettrice, LinkedList<Point2D.Double> puntiPath1, LinkedList<Point2D.Double> puntiPath2, IDatiTipoDiArco dtda) {
		// Without enough points the answer is false and gp1 stays this arc's path.
		if (puntiDirettrice == null || puntiPath1 == null || puntiPath2 == null)
			return false;

		if (puntiDirettrice.size() < 2 || puntiPath1.size() < 1 || puntiPath2.size() < 1)
			return false;

		double dx = puntiDirettrice.get(1).x - puntiDirettrice.get(0).x;
		double dy = puntiDirettrice.get(1).y - puntiDirettrice.get(0).y;

		// The first centre segment's direction is encoded as letters; e.g. dx 5, dy 0 gives "r"
		// and "m".
		String hor = (dx > 0) ? "r" : (dx == 0) ? "c" : "l";
		String ver = (dy > 0) ? "d" : (dy == 0) ? "m" : "u";

		double[] x = new double[2];
		double[] y = new double[2];

		x[0] = puntiPath1.get(0).x;
		y[0] = puntiPath1.get(0).y;

		x[1] = puntiPath2.get(0).x;
		y[1] = puntiPath2.get(0).y;

		return Utils.inverti(x, y, hor, ver, dtda, sinistraPrevalente);
	}

	/**
	 * Restituisce i due punti di collegamento dell'arco con la localita', ordinati secondo la posizione degli archi di andata e ritorno.
	 * 
	 * @param li
	 * @param ai
	 * @param interdistanza
	 */
	/* package */Point2D.Double[] getPuntiCollegamentoLocalitaSuArco(LocalitaInfrastruttura li, ArcoInfrastruttura ai, double interdistanza) {

		// Returns the two side points at this locality ordered by arc positions: this arc's point
		// first when its position is higher, otherwise the companion's slot first.
		Point2D.Double res[] = new Point2D.Double[2];

		Point2D.Double pBisettrice1Interno;
		Point2D.Double pBisettrice2Interno;
		Point2D.Double pSotto;
		Point2D.Double pSopra;

		Integer idArcoAntiparallelo = layerInfrastruttura.getArcoAntiparallelo(ai.da.idArco);
		DatiArcoLocalita dalAndata = li.mapArchiLocalita.get(ai.da.idArco);
		// Without an antiparallel both records are the same, so positions are equal and the else
		// branch below puts pSotto first.
		DatiArcoLocalita dalRitorno = idArcoAntiparallelo == null ? dalAndata : li.mapArchiLocalita.get(idArcoAntiparallelo);

		VerticeArcoInfrastruttura primoVertice;
		VerticeArcoInfrastruttura secondoVertice;

		// At the source locality the first two vertices give the direction, elsewhere the last
		// two; either way two vertices are required.
		if (ai.da.idLocalitaProvenienza == li.dl.idLocalita) {
			// localita sorgente
			primoVertice = ai.verticiIntermedi.get(0);
			secondoVertice = ai.verticiIntermedi.get(1);
		} else {
			int size = ai.verticiIntermedi.size();
			primoVertice = ai.verticiIntermedi.get(size - 1);
			secondoVertice = ai.verticiIntermedi.get(size - 2);
		}

		Point2D.Double pPrimoVertice = li.daEsternoAInterno(layerInfrastruttura.getPointOnPanel(primoVertice.en));
		Point2D.Double pSecondoVertice = li.daEsternoAInterno(layerInfrastruttura.getPointOnPanel(secondoVertice.en));

		// calcolo i punti di collegamento inizialmente nei pixel
		Point2D.Double[] pBisettrici = getPuntiCollegamentoLocalitaSuArco(layerInfrastruttura.getPointOnPanel(primoVertice.en), layerInfrastruttura.getPointOnPanel(secondoVertice.en), interdistanza);

		pBisettrice1Interno = li.daEsternoAInterno(pBisettrici[0]);
		pBisettrice2Interno = li.daEsternoAInterno(pBisettrici[1]);

		// E.g. on side D with the second vertex to the right and internal y values 5 and -5,
		// pSotto is pBisettrici[0] and pSopra pBisettrici[1]; with andata position 0 below ritorno
		// 1, res becomes {pBisettrici[1], pBisettrici[0]}.
		if (dalAndata.lato == DatiArcoLocalita.LatoStazione.D) { // => arco di andata
			if (pSecondoVertice.x < pPrimoVertice.x) {
				pSotto = pBisettrice1Interno.y > pBisettrice2Interno.y ? pBisettrici[1] : pBisettrici[0];
				pSopra = pBisettrice1Interno.y > pBisettrice2Interno.y ? pBisettrici[0] : pBisettrici[1];
			} else {
				pSotto = pBisettrice1Interno.y > pBisettrice2Interno.y ? pBisettrici[0] : pBisettrici[1];
				pSopra = pBisettrice1Interno.y > pBisettrice2Interno.y ? pBisettrici[1] : pBisettrici[0];
			}
		} else { // => arco di ritorno
			// Equal x falls in this first branch for the return side, but in the second branch for
			// side D.
			if (pSecondoVertice.x <= pPrimoVertice.x) {
				pSotto = pBisettrice1Interno.y > pBisettrice2Interno.y ? pBisettrici[0] : pBisettrici[1];
				pSopra = pBisettrice1Interno.y > pBisettrice2Interno.y ? pBisettrici[1] : pBisettrici[0];
			} else {
				pSotto = pBisettrice1Interno.y > pBisettrice2Interno.y ? pBisettrici[1] : pBisettrici[0];
				pSopra = pBisettrice1Interno.y > pBisettrice2Interno.y ? pBisettrici[0] : pBisettrici[1];
			}
		}

		if (dalAndata.posizione < dalRitorno.posizione) {
			res[0] = pSopra;
			res[1] = pSotto;
		} else {
			res[0] = pSotto;
			res[1] = pSopra;
		}

		return res;
	}

	/**
	 * Vertices are invalidated too, since their drawing depends on the arc.
	 */
	void invalida() {
		isInvalidato = true;
		for (VerticeArcoInfrastruttura v : verticiIntermedi) {
			v.invalida();
		}
	}

	public boolean isArcoInversoLinea() {
		// Only arcs with a line id and usage IN or IC count as inverse of a line.
		if (isArcoInversoLinea != null)
			return isArcoInversoLinea;

		if (da.idLinea != null) {
			isArcoInversoLinea = IDatiArco.UsoArco.IN.equals(da.usoArco) || IDatiArco.UsoArco.IC.equals(da.usoArco);
		} else {
			isArcoInversoLinea = false;
		}

		return isArcoInversoLinea;
	}

	/**
	 * Hidden arcs are skipped; otherwise the list is cleared and rebuilt with head vertices alone,
	 * e.g. two entries for an empty list.
	 */
	void inizializzaVertici() {
		if (isDaNonDisegnare())
			return;

		verticiIntermedi.clear();

		rigeneraVerticiDiTesta();
	}

	/**
	 * In base alla posizione di cio' che parte dalla localita <br>
	 * Nota. I punti sono rigenerati nella trasformata iniziale
	 */
	protected void rigeneraVerticiDiTesta() {
		// FSB arcs take one head per locality from their own connection points; other arcs may
		// centre them on a pair with their companion.
		if (layerInfrastruttura.isArcoFSB(da)) {
			rigeneraVerticiDiTestaArcoSemplice();
		} else {
			rigeneraVerticiDiTestaArcoDoppio();
		}
	}

	/**
	 * Per definire se un arco dovrebbe essere disegnato controllo se almeno una sua tratta isIntersecantePerEstremi il r2d <br>
	 * Nota. La funzione prevede che <code>r2d</code> sia nella stessa trasformata di <code>verticiIntermedi</code> ossia nella trasformata globale
	 * 
	 * @param r2d
	 */
	protected boolean isVisibile(Rectangle2D.Double r2d) {
		// Arcs whose line the layer does not permit are hidden at once; otherwise any segment of
		// the polyline from the source external point through the vertices to the destination
		// external point that meets the rectangle makes the arc visible.
		if (da.idLinea != null && !layerInfrastruttura.getLineePermesse().contains(da.idLinea))
			return false;

		Point2D.Double p1 = getPEsternoSrc();

		Line2D.Double l2d = new Line2D.Double();

		Point2D.Double p2;

		for (VerticeArcoInfrastruttura v : verticiIntermedi) {
			p2 = layerInfrastruttura.getPointOnPanel(v.en);
			l2d.x1 = p1.x;
			l2d.y1 = p1.y;
			l2d.x2 = p2.x;
			l2d.y2 = p2.y;
			p1 = p2;
			if (l2d.intersects(r2d))
				return true;
		}

		p2 = getPEsternoDst();

		l2d.x1 = p1.x;
		l2d.y1 = p1.y;
		l2d.x2 = p2.x;
		l2d.y2 = p2.y;

		return l2d.intersects(r2d);
	}

	/**
	 * Builds two point lists from bisector segments, keeping the first endpoints in one list and
	 * the second in the other, and swapping a pair's endpoints when Utils.isIntersezioneSegmenti
	 * reports true for the links to the next bisector, so each list stays on one side.
	 */
	private LinkedList<Point2D.Double>[] getListePuntiDaBisettrici(LinkedList<Line2D.Double> listaBisettrici) {

		@SuppressWarnings("unchecked")
		LinkedList<Point2D.Double>[] listePunti = new LinkedList[2];

		listePunti[0] = new LinkedList<Point2D.Double>();
		listePunti[1] = new LinkedList<Point2D.Double>();

		if (!listaBisettrici.isEmpty()) {
			listePunti[0].add(new Point2D.Double(listaBisettrici.getFirst().x1, listaBisettrici.getFirst().y1));
			listePunti[1].add(new Point2D.Double(listaBisettrici.getFirst().x2, listaBisettrici.getFirst().y2));
		}

		for (int i = 0; i < listaBisettrici.size() - 1; i++) {
			Line2D.Double l1 = listaBisettrici.get(i);
			Line2D.Double l2 = listaBisettrici.get(i + 1);
			Point2D.Double p1s1 = new Point2D.Double(l1.x1, l1.y1);
			Point2D.Double p2s1 = new Point2D.Double(l2.x1, l2.y1);
			Point2D.Double p1s2 = new Point2D.Double(l1.x2, l1.y2);
			Point2D.Double p2s2 = new Point2D.Double(l2.x2, l2.y2);

			if (Utils.isIntersezioneSegmenti(p1s1, p2s1, p1s2, p2s2)) {
				listePunti[0].addLast(p2s2);
				listePunti[1].addLast(p2s1);
			} else {
				listePunti[0].addLast(p2s1);
				listePunti[1].addLast(p2s2);
			}
		}

		return listePunti;
	}

	/**
	 * Inverse-of-line arcs are always skipped, whatever isVisibile holds.
	 */
	protected boolean isDaNonDisegnare() {
		return isArcoInversoLinea() || !isVisibile;
	}

	/**
	 * Facendo la drag non vengono aggiornati i vertici esterni
	 */
	@Override
	public void drag(Point pStart, Point pEnd) {

		// Finds the segment nearest the press point and inserts a new vertex at the release point
		// into it; indice i + 1 places it between vertices i and i + 1.
		int indice = -1;
		double minDistance = Double.MAX_VALUE;
		double d;

		Point2D.Double pStart2 = new Point2D.Double(pStart.x, pStart.y);
		Point2D.Double pEnd2 = new Point2D.Double(pEnd.x, pEnd.y);

		if (!verticiIntermedi.isEmpty()) {

			Point2D.Double p1;
			Point2D.Double p2;

			for (int i = 0; i < verticiIntermedi.size() - 1; i++) {
				VerticeArcoInfrastruttura v = verticiIntermedi.get(i);
				p1 = layerInfrastruttura.getPointOnPanel(v.en);

				VerticeArcoInfrastruttura v2 = verticiIntermedi.get(i + 1);

				EastNorthing en = new EastNorthing();

				// The press point makes a round trip through east/northing, so its distance is
				// measured in the same panel space as the vertices.
				en = layerInfrastruttura.getEastNorthingFromPointOnPanel(pStart2);

				p2 = layerInfrastruttura.getPointOnPanel(v2.en);

				d = Utils.getDistanzaPuntoDaLinea(layerInfrastruttura.getPointOnPanel(en), new Line2D.Double(p1.x, p1.y, p2.x, p2.y));

				if (d < minDistance) {
					indice = i + 1;
					minDistance = d;
				}
			}
		}

		// E.g. with a selectable width of 5 a press 2 away inserts a vertex and one 3 away does
		// not; with fewer than two vertices minDistance stays at its maximum and nothing happens.
		if (minDistance < getInterdistanzaSelezionabile() / 2) {
			EastNorthing en = layerInfrastruttura.getEastNorthingFromPointOnPanel(pEnd2);

			VerticeArcoInfrastruttura nuovoVertice = new VerticeArcoInfrastruttura(this, true, en);

			verticiIntermedi.add(indice, nuovoVertice);

			isModificato = true;

			invalida();

			// The iterator allows removal during the loop: objects that are not arcs leave both
			// the drag set and the selection, then the arc itself is swapped for the new vertex,
			// which is selected, so later drag events move that vertex.
			Collection<OggettoGrafico> c = layerInfrastruttura.pannelloGrafico.getSetOggettiDrag();
			Iterator<OggettoGrafico> it = c.iterator();
			while (it.hasNext()) {
				OggettoGrafico og = it.next();
				if (!(og instanceof ArcoInfrastruttura)) {
					it.remove();
					layerInfrastruttura.pannelloGrafico.getOggettiSelezionati().remove(og);
				}
			}
			c.remove(this);
			c.add(nuovoVertice);

			layerInfrastruttura.addOggettoSelezionato(nuovoVertice);
		}

	}

	/**
	 * Date le coordinate di due vertici, essi stessi punti intermedi di un arco, scelgo i punti alla stessa distanza dal segmento che passano ortogonalmente per il vertice piu' vicino.
	 * 
	 * @param c
	 *            :il vertice di cui verificare la congruenza
	 * @param p2
	 *            :il punto subito successivo al vertice preso in esame
	 * @param interdistanza
	 *            : la distanza su cui affinche pBisettrice sia a meta'
	 */
	private Point2D.Double[] getPuntiCollegamentoLocalitaSuArco(Point2D.Double c, Point2D.Double p2, double interdistanza) {

		// Returns two points at distance interdistanza / 2 on each side of c, on the line through
		// c perpendicular to c→p2.
		Point2D.Double[] res = new Point2D.Double[2];

		// Coincident points offset along y, and a near-vertical segment offsets along x.
		if (c.equals(p2)) {
			res[0] = new Point2D.Double(c.x, c.y + interdistanza * 0.5);
			res[1] = new Point2D.Double(c.x, c.y - interdistanza * 0.5);
			return res;
		} else if (Math.abs(c.x - p2.x) < 0.0001) {
			res[0] = new Point2D.Double(c.x + interdistanza * 0.5, c.y);
			res[1] = new Point2D.Double(c.x - interdistanza * 0.5, c.y);
			return res;
		} else if (Math.abs(c.y - p2.y) < 0.0001) {
			res[0] = new Point2D.Double(c.x, c.y + interdistanza * 0.5);
			res[1] = new Point2D.Double(c.x, c.y - interdistanza * 0.5);
			return res;
		} else {
			// The segment is neither degenerate, vertical nor horizontal here, so the slope m is
			// finite and non-zero, and mOrtogonale is finite too.
			double m = (c.y - p2.y) / (c.x - p2.x);
			double mOrtogonale = -1 / m;

			// E.g. c (0,0), p2 (4,2), interdistanza 2: m 0.5, mOrtogonale -2, dx 0.447, dy -0.894,
			// giving (0.447,-0.894) and (-0.447,0.894), 2 apart and perpendicular to (4,2).
			double dx = 0.5 * interdistanza / Math.sqrt(1 + mOrtogonale * mOrtogonale);
			double dy = mOrtogonale * dx;

			res[0] = new Point2D.Double(c.x + dx, c.y + dy);
			res[1] = new Point2D.Double(c.x - dx, c.y - dy);

			return res;
		}
	}

	/**
	 * With locked dimensions the raw value is kept; otherwise it is multiplied by the layer scale,
	 * e.g. thickness 2 at scale 1.5 gives 3.
	 */
	private double getSpessoreScalato() {
		return layerInfrastruttura.lockDimensioniArchi ? spessore : spessore * layerInfrastruttura.getScalaArchi();
	}

	private double getInterdistanzaArchiSempliciScalata() {
		return layerInfrastruttura.lockDimensioniArchi ? interdistanzaArchiSemplici : interdistanzaArchiSemplici * layerInfrastruttura.getScalaArchi();
	}

	private double getInterdistanzaArchiDoppiScalata() {
		return layerInfrastruttura.lockDimensioniArchi ? interdistanzaArchiDoppi : interdistanzaArchiDoppi * layerInfrastruttura.getScalaArchi();
	}

	/**
	 * Traslare l'arco nell'offset che traslerebbe i tratti rettilinei senza vertici intermedi
	 * 
	 * @param pStart
	 * @param pEnd
	 */
	void traslaVerticiIntermedi(Point pStart, Point pEnd) {
		// Only the inner vertices move; the first and last are head vertices tied to the
		// localities.
		for (int i = 1; i < verticiIntermedi.size() - 1; i++) {
			verticiIntermedi.get(i).drag(pStart, pEnd);
		}
	}

	void setEtichettaDiretta(EtichettaArcoInfrastruttura eai) {
		etichettaDiretta = eai;
	}

	void setEtichettaInversa(EtichettaArcoInfrastruttura eai) {
		etichettaInversa = eai;
	}

	/**
	 * Both labels are updated before either is drawn.
	 */
	void disegnaEtichette(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
		if (etichettaDiretta != null) {
			etichettaDiretta.update();
		}

		if (etichettaInversa != null) {
			etichettaInversa.update();
		}

		if (etichettaDiretta != null) {
			etichettaDiretta.disegna(g2d, tipoRappresentazione);
		}
		if (etichettaInversa != null) {
			etichettaInversa.disegna(g2d, tipoRappresentazione);
		}
	}

	private void rigeneraVerticiDiTestaArcoSemplice() {
		// Each head lies DISTANZA_PRIMO_VERTICE_DA_LOCALITA along the locality's internal x axis
		// from this arc's connection point; e.g. (100,50) on side S gives (90,50), before
		// conversion to the external frame.
		LocalitaInfrastruttura liProvenienza = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);
		LocalitaInfrastruttura liDestinazione = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione);

		Point2D.Double p1srcInterno = getPInterno(liProvenienza);
		Point2D.Double p1dstInterno = getPInterno(liDestinazione);

		Point2D.Double p1Interno = new Point2D.Double(p1srcInterno.x, p1srcInterno.y);
		Point2D.Double p2Interno = new Point2D.Double(p1dstInterno.x, p1dstInterno.y);

		DatiArcoLocalita.LatoStazione latoSrc = liProvenienza.getDatiArcoLocalita(this).lato;
		DatiArcoLocalita.LatoStazione latoDst = liDestinazione.getDatiArcoLocalita(this).lato;

		Point2D.Double p1DistanteInterno = new Point2D.Double(p1Interno.x + (latoSrc == DatiArcoLocalita.LatoStazione.S ? -DISTANZA_PRIMO_VERTICE_DA_LOCALITA : DISTANZA_PRIMO_VERTICE_DA_LOCALITA), p1Interno.y);

		Point2D.Double p2DistanteInterno = new Point2D.Double(p2Interno.x + (latoDst == DatiArcoLocalita.LatoStazione.S ? -DISTANZA_PRIMO_VERTICE_DA_LOCALITA : DISTANZA_PRIMO_VERTICE_DA_LOCALITA), p2Interno.y);

		Point2D.Double p1DistanteEsterno = liProvenienza.daInternoAEsterno(p1DistanteInterno);
		Point2D.Double p2DistanteEsterno = liDestinazione.daInternoAEsterno(p2DistanteInterno);

		// Old heads are removed only with more than one vertex; with zero or one, the new heads
		// are simply added around whatever is there.
		if (verticiIntermedi.size() > 1) {
			verticiIntermedi.removeFirst();
			verticiIntermedi.removeLast();
		}

		// On a back buffer, the external point is shifted by the panel's width and height before
		// conversion to east/northing.
		if (layerInfrastruttura.isDisegnoSuBackBuffer()) {
			p1DistanteEsterno.x -= layerInfrastruttura.pannelloGrafico.getWidth();
			p1DistanteEsterno.y -= layerInfrastruttura.pannelloGrafico.getHeight();
		}

		if (layerInfrastruttura.isDisegnoSuBackBuffer()) {
			p2DistanteEsterno.x -= layerInfrastruttura.pannelloGrafico.getWidth();
			p2DistanteEsterno.y -= layerInfrastruttura.pannelloGrafico.getHeight();
		}

		// Head vertices are created with false, unlike the true used for vertices inserted by
		// drag.
		verticiIntermedi.addFirst(new VerticeArcoInfrastruttura(this, false, layerInfrastruttura.getEastNorthingFromPointOnPanel(p1DistanteEsterno)));

		verticiIntermedi.addLast(new VerticeArcoInfrastruttura(this, false, layerInfrastruttura.getEastNorthingFromPointOnPanel(p2DistanteEsterno)));

		invalida();
	}

	private void rigeneraVerticiDiTestaArcoDoppio() {
		// With a companion, both arcs of the pair ask each locality for the double-arc point at
		// the pair's lowest position; both arc ids must be in each locality's map.
		ArcoInfrastruttura aiAntiparallelo = layerInfrastruttura.getArcoInfrastrutturaAntiparallelo(this);

		if (aiAntiparallelo == null) {
			rigeneraVertice1DiTestaArcoDoppioSenzaAntiparallelo();
			rigeneraVertice2DiTestaArcoDoppioSenzaAntiparallelo();
		} else {
			LocalitaInfrastruttura liProvenienza = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);

			int minPos = Math.min(liProvenienza.mapArchiLocalita.get(da.idArco).posizione, liProvenienza.mapArchiLocalita.get(aiAntiparallelo.da.idArco).posizione);

			rigeneraVertice1DiTestaArcoDoppioMediato(aiAntiparallelo, minPos);

			LocalitaInfrastruttura liDestinazione = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione);

			minPos = Math.min(liDestinazione.mapArchiLocalita.get(da.idArco).posizione, liDestinazione.mapArchiLocalita.get(aiAntiparallelo.da.idArco).posizione);

			rigeneraVertice2DiTestaArcoDoppioMediato(aiAntiparallelo, minPos);
		}
	}

	/**
	 * The midpoint is taken between the connection point and itself, so it equals that point; only
	 * the first vertex is replaced.
	 */
	private void rigeneraVertice1DiTestaArcoDoppioSenzaAntiparallelo() {
		LocalitaInfrastruttura liProvenienza = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);

		Point2D.Double p1srcInterno = getPInterno(liProvenienza);
		Point2D.Double p2dstInterno = p1srcInterno;

		Point2D.Double p1IntermedioInterno = new Point2D.Double((p1srcInterno.x + p2dstInterno.x) / 2d, (p1srcInterno.y + p2dstInterno.y) / 2d);

		DatiArcoLocalita.LatoStazione latoSrc = liProvenienza.getDatiArcoLocalita(this).lato;

		Point2D.Double p1DistanteInterno = new Point2D.Double(p1IntermedioInterno.x + (latoSrc == DatiArcoLocalita.LatoStazione.S ? -DISTANZA_PRIMO_VERTICE_DA_LOCALITA : DISTANZA_PRIMO_VERTICE_DA_LOCALITA), p1IntermedioInterno.y);

		Point2D.Double p1DistanteEsterno = liProvenienza.daInternoAEsterno(p1DistanteInterno);

		if (layerInfrastruttura.isDisegnoSuBackBuffer()) {
			p1DistanteEsterno.x -= layerInfrastruttura.pannelloGrafico.getWidth();
			p1DistanteEsterno.y -= layerInfrastruttura.pannelloGrafico.getHeight();
		}

		if (verticiIntermedi.size() > 1) {
			verticiIntermedi.removeFirst();
		}

		verticiIntermedi.addFirst(new VerticeArcoInfrastruttura(this, false, layerInfrastruttura.getEastNorthingFromPointOnPanel(p1DistanteEsterno)));

		invalida();
	}

	/**
	 * Same construction at the destination locality; only the last vertex is replaced.
	 */
	private void rigeneraVertice2DiTestaArcoDoppioSenzaAntiparallelo() {
		LocalitaInfrastruttura liDestinazione = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione);

		Point2D.Double p1dstInterno = getPInterno(liDestinazione);
		Point2D.Double p2srcInterno = p1dstInterno;

		Point2D.Double p2IntermedioInterno = new Point2D.Double((p2srcInterno.x + p1dstInterno.x) / 2d, (p2srcInterno.y + p1dstInterno.y) / 2d);

		DatiArcoLocalita.LatoStazione latoDst = liDestinazione.getDatiArcoLocalita(this).lato;

		Point2D.Double p2DistanteInterno = new Point2D.Double(p2IntermedioInterno.x + (latoDst == DatiArcoLocalita.LatoStazione.S ? -DISTANZA_PRIMO_VERTICE_DA_LOCALITA : DISTANZA_PRIMO_VERTICE_DA_LOCALITA), p2IntermedioInterno.y);

		Point2D.Double p2DistanteEsterno = liDestinazione.daInternoAEsterno(p2DistanteInterno);

		if (layerInfrastruttura.isDisegnoSuBackBuffer()) {
			p2DistanteEsterno.x -= layerInfrastruttura.pannelloGrafico.getWidth();
			p2DistanteEsterno.y -= layerInfrastruttura.pannelloGrafico.getHeight();
		}

		if (verticiIntermedi.size() > 1) {
			verticiIntermedi.removeLast();
		}

		verticiIntermedi.addLast(new VerticeArcoInfrastruttura(this, false, layerInfrastruttura.getEastNorthingFromPointOnPanel(p2DistanteEsterno)));

		invalida();
	}

	/**
	 * The head point comes from the locality's double-arc connection point for the pair's lowest
	 * position on this arc's side, then moves outward like the other heads.
	 */
	private void rigeneraVertice1DiTestaArcoDoppioMediato(ArcoInfrastruttura aiAntiparallelo, int minPos) {
		LocalitaInfrastruttura liProvenienza = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaProvenienza);

		DatiArcoLocalita.LatoStazione latoSrc = liProvenienza.getDatiArcoLocalita(this).lato;

		Point2D.Double p1IntermedioInterno = liProvenienza.getPuntoInternoCollegamentoArcoDoppio(minPos, latoSrc);

		Point2D.Double p1DistanteInterno = new Point2D.Double(p1IntermedioInterno.x + (latoSrc == DatiArcoLocalita.LatoStazione.S ? -DISTANZA_PRIMO_VERTICE_DA_LOCALITA : DISTANZA_PRIMO_VERTICE_DA_LOCALITA), p1IntermedioInterno.y);

		Point2D.Double p1DistanteEsterno = liProvenienza.daInternoAEsterno(p1DistanteInterno);

		if (layerInfrastruttura.isDisegnoSuBackBuffer()) {
			p1DistanteEsterno.x -= layerInfrastruttura.pannelloGrafico.getWidth();
			p1DistanteEsterno.y -= layerInfrastruttura.pannelloGrafico.getHeight();
		}

		if (verticiIntermedi.size() > 1) {
			verticiIntermedi.removeFirst();
		}

		verticiIntermedi.addFirst(new VerticeArcoInfrastruttura(this, false, layerInfrastruttura.getEastNorthingFromPointOnPanel(p1DistanteEsterno)));

		invalida();
	}

	/**
	 * Destination counterpart of the method above; only the last vertex is replaced.
	 */
	private void rigeneraVertice2DiTestaArcoDoppioMediato(ArcoInfrastruttura aiAntiparallelo, int minPos) {
		LocalitaInfrastruttura liDestinazione = layerInfrastruttura.mapLocalitaInfrastruttura.get(da.idLocalitaDestinazione);

		DatiArcoLocalita.LatoStazione latoDst = liDestinazione.getDatiArcoLocalita(this).lato;

		Point2D.Double p2IntermedioInterno = liDestinazione.getPuntoInternoCollegamentoArcoDoppio(minPos, latoDst);

		Point2D.Double p2DistanteInterno = new Point2D.Double(p2IntermedioInterno.x + (latoDst == DatiArcoLocalita.LatoStazione.S ? -DISTANZA_PRIMO_VERTICE_DA_LOCALITA : DISTANZA_PRIMO_VERTICE_DA_LOCALITA), p2IntermedioInterno.y);

		Point2D.Double p2DistanteEsterno = liDestinazione.daInternoAEsterno(p2DistanteInterno);

		if (layerInfrastruttura.isDisegnoSuBackBuffer()) {
			p2DistanteEsterno.x -= layerInfrastruttura.pannelloGrafico.getWidth();
			p2DistanteEsterno.y -= layerInfrastruttura.pannelloGrafico.getHeight();
		}

		if (verticiIntermedi.size() > 1) {
			verticiIntermedi.removeLast();
		}

		verticiIntermedi.addLast(new VerticeArcoInfrastruttura(this, false, layerInfrastruttura.getEastNorthingFromPointOnPanel(p2DistanteEsterno)));

		invalida();
	}

}
