package com.cymelia.graforete.layers.confrontoScenariLayer;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.conversioneCoordinate.CoordTransform;
import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;
import com.cymelia.graforete.EastNorthing;
import com.cymelia.graforete.layers.BoundingBox;
import com.cymelia.graforete.layers.Layer;
import com.cymelia.scenari.ConfrontoReti;
import com.cymelia.scenari.ConfrontoRetiGrafico;
import com.cymelia.scenari.GruppoArchi;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Layer of the comparison of two networks: the localities and arcs of the current scenario and,
 * for what has no counterpart there, those of the compared scenario, each drawn in the colour of
 * its comparison outcome: the colour of its worst difference when the two scenarios differ on it,
 * grey when they agree, blue when it exists only in the current scenario, magenta when only in the
 * compared one. Each outcome can be hidden. Localities without coordinates are not drawn and are
 * listed in the window's localitaSenzaCoordinate.
 */
public class ConfrontoScenariLayer implements Layer
{
	static final Color COLORE_UGUALE = Color.GRAY;
	static final Color COLORE_SOLO_CORRENTE = Color.BLUE;
	static final Color COLORE_SOLO_CONFRONTATO = Color.MAGENTA;
	private static final double RAGGIO = 4;
	private static final double TOLLERANZA_SELEZIONE = 5;

	private final ConfrontoRetiGrafico csg;
	private final int idScenario1;
	private final Integer idScenario2;

	private CoordTransform coordTransform;
	private double scala = 1;
	private EastNorthing centro = new EastNorthing();
	private int width, height;
	private boolean fastRender;
	private int idTipoCodice;

	private boolean mostraUguali = true;
	private boolean mostraDiversi = true;
	private boolean mostraScenarioCorrente = true;
	private boolean mostraScenarioConfrontato = true;

	/** Projected position of each locality drawn, keyed by its scenario and id. */
	private final Map<Integer, EastNorthing> posizioni1 = new HashMap<>();
	private final Map<Integer, EastNorthing> posizioni2 = new HashMap<>();
	/** Segments between two localities, keyed by the scenario and the pair of locality ids, smaller first. */
	private final Map<String, Segmento> gruppi = new LinkedHashMap<>();

	/**
	 * The arcs that join the same two localities, in either direction, drawn as one segment: the
	 * arcs of the current scenario or, for a segment found only in the compared one, those of the
	 * compared scenario.
	 */
	private static class Segmento
	{
		final int idLocalita1;
		final int idLocalita2;
		final boolean scenarioConfrontato;
		final GruppoArchi gruppo = new GruppoArchi();

		Segmento(int idLocalita1, int idLocalita2, boolean scenarioConfrontato)
		{
			this.idLocalita1 = idLocalita1;
			this.idLocalita2 = idLocalita2;
			this.scenarioConfrontato = scenarioConfrontato;
		}
	}

	public ConfrontoScenariLayer(TrenoBase tb, ConfrontoRetiGrafico csg)
	{
		this.csg = csg;
		this.idScenario1 = tb.datiScenario.idScenario;
		Integer altro = null;
		// id is unboxed for the comparison, so ids are compared by value. With more than two
		// scenarios, the last one met is taken; with only the current one, idScenario2 stays null
		// and the compared side draws nothing.
		for (Integer id : csg.mapIdScenarioDatiLocalita.keySet())
			if (id != idScenario1)
				altro = id;
		this.idScenario2 = altro;
	}

	private Map<Integer, DatiLocalita> localita1()
	{
		return csg.mapIdScenarioDatiLocalita.getOrDefault(idScenario1, Collections.emptyMap());
	}

	private Map<Integer, DatiLocalita> localita2()
	{
		return idScenario2 == null ? Collections.emptyMap() : csg.mapIdScenarioDatiLocalita.getOrDefault(idScenario2, Collections.emptyMap());
	}

	/** Projects every locality with coordinates and groups the arcs of both networks into segments. */
	private void calcolaGeometria()
	{
		posizioni1.clear();
		posizioni2.clear();
		gruppi.clear();
		// The list is rebuilt on every recomputation and holds the localities of both scenarios.
		csg.localitaSenzaCoordinate.clear();
		proietta(localita1(), posizioni1);
		proietta(localita2(), posizioni2);
		// Every arc of the current scenario is grouped, but only the arcs of the compared scenario
		// with no counterpart are. So a compared segment always means "only in the compared
		// scenario".
		for (DatiArco da : csg.mapIdScenarioDatiArco.getOrDefault(idScenario1, Collections.emptyMap()).values())
			gruppo(da, false).gruppo.datiArco.add(da);
		if (idScenario2 != null)
			for (DatiArco da : csg.mapIdScenarioDatiArco.getOrDefault(idScenario2, Collections.emptyMap()).values())
				if (csg.archi2SenzaCorrispondenze.contains(da.idArco))
					gruppo(da, true).gruppo.datiArco.add(da);
	}

	private Segmento gruppo(DatiArco da, boolean scenarioConfrontato)
	{
		// Ordering the two ids gives A->B and B->A one key: arcs 7->3 and 3->7 both fall into
		// "1:3-7".
		int a = Math.min(da.idLocalitaProvenienza, da.idLocalitaDestinazione);
		int b = Math.max(da.idLocalitaProvenienza, da.idLocalitaDestinazione);
		// The "1:"/"2:" prefix keeps the segments of the two scenarios apart even between the same
		// locality ids.
		return gruppi.computeIfAbsent((scenarioConfrontato ? "2:" : "1:") + a + "-" + b, k -> new Segmento(a, b, scenarioConfrontato));
	}

	private void proietta(Map<Integer, DatiLocalita> mapLocalita, Map<Integer, EastNorthing> posizioni)
	{
		for (DatiLocalita dl : mapLocalita.values())
		{
			// Until a projection is set, every locality counts as lacking coordinates and nothing
			// is drawn.
			if (dl.latitudine == null || dl.longitudine == null || coordTransform == null)
			{
				csg.localitaSenzaCoordinate.add(dl);
				continue;
			}
			// Latitude and longitude are converted from degrees to radians and passed longitude
			// first.
			posizioni.put(dl.idLocalita, new EastNorthing(coordTransform.forward(new Coordinate(Math.toRadians(dl.longitudine), Math.toRadians(dl.latitudine)))));
		}
	}

	/** Outcome of the comparison of a locality of the current scenario. */
	private Color coloreLocalita1(int idLocalita)
	{
		// Precedence is only-current, then differing, then equal. A null colour hides the locality
		// and also excludes it from picking.
		if (csg.localita1SenzaCorrispondenze.contains(idLocalita))
			return mostraScenarioCorrente ? COLORE_SOLO_CORRENTE : null;
		if (csg.mapIdLocalitaColori.containsKey(idLocalita))
			return mostraDiversi ? csg.mapIdLocalitaColori.get(idLocalita) : null;
		return mostraUguali ? COLORE_UGUALE : null;
	}

	private Color coloreGruppo(Segmento ga)
	{
		if (ga.scenarioConfrontato)
			return mostraScenarioConfrontato ? COLORE_SOLO_CONFRONTATO : null;
		boolean soloCorrente = true;
		Color peggiore = null;
		int prioritaPeggiore = Integer.MAX_VALUE;
		for (DatiArco da : ga.gruppo.datiArco)
		{
			if (!csg.archi1SenzaCorrispondenze.contains(da.idArco))
				soloCorrente = false;
			Color c = csg.mapIdArcoColori.get(da.idArco);
			if (c != null)
			{
				int priorita = priorita(c);
				// Strictly lower, so among colours of equal priority the first one met is kept.
				if (priorita < prioritaPeggiore)
				{
					prioritaPeggiore = priorita;
					peggiore = c;
				}
			}
		}
		// Checked before the difference colour, so a segment made only of unmatched arcs is blue
		// even if one of them has a difference colour.
		if (soloCorrente)
			return mostraScenarioCorrente ? COLORE_SOLO_CORRENTE : null;
		if (peggiore != null)
			return mostraDiversi ? peggiore : null;
		return mostraUguali ? COLORE_UGUALE : null;
	}

	/** The priority of a difference colour: lower is more serious; unknown colours come last. */
	private static int priorita(Color c)
	{
		for (Map.Entry<Integer, Color> e : ConfrontoReti.MAP_PRIORITA_COLORI.entrySet())
			if (e.getValue().equals(c))
				return e.getKey();
		return Integer.MAX_VALUE;
	}

	private Point2D.Double suSchermo(EastNorthing en)
	{
		// Screen y grows downwards while northing grows upwards, hence the minus. For example with
		// width 800, scala 2 and a point 100 units east of the centre, x = 400 + 50 = 450.
		return new Point2D.Double(width / 2.0 + (en.getX() - centro.getX()) / scala, height / 2.0 - (en.getY() - centro.getY()) / scala);
	}

	private EastNorthing posizione(Segmento ga, int idLocalita)
	{
		// A segment's ends are looked up among the localities of its own scenario; an end without
		// coordinates leaves the segment undrawn.
		return ga.scenarioConfrontato ? posizioni2.get(idLocalita) : posizioni1.get(idLocalita);
	}

	@Override
	public void paintLayer(Graphics2D g2d, boolean attivo)
	{
		// Nothing is drawn before the size is known; a non-positive scale would also divide by
		// zero or flip the drawing.
		if (width <= 0 || height <= 0 || scala <= 0)
			return;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		java.awt.Stroke vecchioStroke = g2d.getStroke();
		g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Segments are drawn first so that the locality circles sit on top of them.
		for (Segmento ga : gruppi.values())
		{
			EastNorthing p1 = posizione(ga, ga.idLocalita1);
			EastNorthing p2 = posizione(ga, ga.idLocalita2);
			Color c = coloreGruppo(ga);
			if (p1 == null || p2 == null || c == null)
				continue;
			g2d.setColor(c);
			g2d.draw(new Line2D.Double(suSchermo(p1), suSchermo(p2)));
		}
		g2d.setStroke(new BasicStroke(1));
		for (Map.Entry<Integer, EastNorthing> e : posizioni1.entrySet())
			disegnaLocalita(g2d, e.getValue(), coloreLocalita1(e.getKey()), localita1().get(e.getKey()));
		// Only the compared localities without a counterpart are drawn; the others coincide with a
		// current one.
		if (mostraScenarioConfrontato)
			for (Map.Entry<Integer, EastNorthing> e : posizioni2.entrySet())
				if (csg.localita2SenzaCorrispondenze.contains(e.getKey()))
					disegnaLocalita(g2d, e.getValue(), COLORE_SOLO_CONFRONTATO, localita2().get(e.getKey()));
		g2d.setStroke(vecchioStroke);
	}

	private void disegnaLocalita(Graphics2D g2d, EastNorthing en, Color c, DatiLocalita dl)
	{
		if (c == null)
			return;
		Point2D.Double p = suSchermo(en);
		Ellipse2D.Double cerchio = new Ellipse2D.Double(p.x - RAGGIO, p.y - RAGGIO, 2 * RAGGIO, 2 * RAGGIO);
		g2d.setColor(c);
		g2d.fill(cerchio);
		g2d.setColor(Color.BLACK);
		g2d.draw(cerchio);
		String nome = dl == null ? null : dl.mappaDescrizioni.get(idTipoCodice);
		if (nome != null)
			g2d.drawString(nome, (float) (p.x + RAGGIO + 2), (float) (p.y - RAGGIO));
	}

	@Override
	public void setScale(double scala)
	{
		this.scala = scala;
	}

	@Override
	public void impostaCentro(EastNorthing ne)
	{
		this.centro = ne;
	}

	/** The box of every locality drawn, in projected units; an empty network gives a unit box at 0. */
	@Override
	public BoundingBox getBoundingBox()
	{
		BoundingBox bb = new BoundingBox();
		// The bounds start inverted so the first point sets them all. north < south can then only
		// remain when no point was seen.
		bb.north = -Double.MAX_VALUE;
		bb.south = Double.MAX_VALUE;
		bb.east = -Double.MAX_VALUE;
		bb.west = Double.MAX_VALUE;
		for (Map<Integer, EastNorthing> m : java.util.List.of(posizioni1, posizioni2))
			for (EastNorthing en : m.values())
			{
				bb.north = Math.max(bb.north, en.getY());
				bb.south = Math.min(bb.south, en.getY());
				bb.east = Math.max(bb.east, en.getX());
				bb.west = Math.min(bb.west, en.getX());
			}
		if (bb.north < bb.south)
		{
			bb.north = 1;
			bb.south = 0;
			bb.east = 1;
			bb.west = 0;
		}
		return bb;
	}

	@Override
	public CoordTransform setProjection(CoordTransform ct)
	{
		this.coordTransform = ct;
		// Positions and segments change only here and in resettaBufferedImageLayer. The show flags
		// and the code type act at paint time and need no recomputation.
		calcolaGeometria();
		return null;
	}

	@Override
	public void chiudiLayer()
	{
	}

	@Override
	public void setFastRender(boolean fastRender)
	{
		this.fastRender = fastRender;
	}

	@Override
	public boolean isFastRender()
	{
		return fastRender;
	}

	@Override
	public void paintLegenda(Graphics2D g)
	{
		String[] chiavi = { "ConfrontoScenariLayer.uguali", "ConfrontoScenariLayer.diversi", "ConfrontoScenariLayer.soloScenarioCorrente", "ConfrontoScenariLayer.soloScenarioConfrontato" };
		// The "different" sample uses one difference colour only; drawn elements use the colour of
		// their own worst difference.
		Color[] colori = { COLORE_UGUALE, ConfrontoReti.COLORE_VERY_HIGH_IMPACT, COLORE_SOLO_CORRENTE, COLORE_SOLO_CONFRONTATO };
		int y = 15;
		for (int i = 0; i < chiavi.length; i++)
		{
			g.setColor(colori[i]);
			g.fillRect(5, y - 9, 10, 10);
			g.setColor(Color.BLACK);
			g.drawString(csg.cs.testi.getString(chiavi[i]), 20, y);
			y += 14;
		}
	}

	/**
	 * The locality under the point (of the current scenario when it has one there, else of the
	 * compared), else the segment passing within a few pixels, else null; hidden outcomes are not
	 * picked.
	 */
	@Override
	public Object oggettoSelezionato(Point p)
	{
		// Current localities are tried before compared ones, and localities before segments, so a
		// circle wins over a segment passing under it. The tolerance is one pixel beyond the drawn
		// radius.
		for (Map.Entry<Integer, EastNorthing> e : posizioni1.entrySet())
			if (coloreLocalita1(e.getKey()) != null && suSchermo(e.getValue()).distance(p) <= RAGGIO + 1)
				return localita1().get(e.getKey());
		if (mostraScenarioConfrontato)
			for (Map.Entry<Integer, EastNorthing> e : posizioni2.entrySet())
				if (csg.localita2SenzaCorrispondenze.contains(e.getKey()) && suSchermo(e.getValue()).distance(p) <= RAGGIO + 1)
					return localita2().get(e.getKey());
		for (Segmento ga : gruppi.values())
		{
			EastNorthing p1 = posizione(ga, ga.idLocalita1);
			EastNorthing p2 = posizione(ga, ga.idLocalita2);
			if (p1 == null || p2 == null || coloreGruppo(ga) == null)
				continue;
			if (new Line2D.Double(suSchermo(p1), suSchermo(p2)).ptSegDist(p) <= TOLLERANZA_SELEZIONE)
				return ga.gruppo;
		}
		return null;
	}

	@Override
	public void setTipoCodice(int idTipoCodice)
	{
		this.idTipoCodice = idTipoCodice;
	}

	@Override
	public void addTipiCodice(DatiTipoCodice dtc)
	{
	}

	@Override
	public void marcaUpdateNecessario()
	{
	}

	/**
	 * Drops what the layer keeps between paints, the projected positions and the segments, and
	 * builds them again from the data of the comparison, so that the next paint (an export, for
	 * one) draws it afresh.
	 */
	public void resettaBufferedImageLayer()
	{
		calcolaGeometria();
	}

	@Override
	public void setDimensioni(Dimension dim)
	{
		width = dim.width;
		height = dim.height;
	}

	/**
	 * The show setters do not repaint; the new flags take effect at the next paint.
	 */
	public void setMostraElementiUguali(boolean mostra)
	{
		mostraUguali = mostra;
	}

	public void setMostraElementiDiversi(boolean mostra)
	{
		mostraDiversi = mostra;
	}

	public void setMostraElementiScenarioConfrontato(boolean mostra)
	{
		mostraScenarioConfrontato = mostra;
	}

	public void setMostraElementiScenarioCorrente(boolean mostra)
	{
		mostraScenarioCorrente = mostra;
	}
}
