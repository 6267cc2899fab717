/*
 * Models one locality of a network diagram as a draggable, rotatable rectangle drawn with Java2D.
 * The rectangle is held as four edge offsets around a local origin, and the translation of that
 * origin is the locality's position. Each external arc that touches the locality gets a head
 * vertex on one of the four sides, chosen from the direction of the locality at the arc's other
 * end; pairs of external arcs can be joined by internal arcs drawn across the rectangle. The
 * outline is built lazily and cached, and resizing, moving, rotating or respacing vertices
 * invalidates the attached arcs so they recompute their geometry. Four nested side objects let the
 * user drag each edge to resize the box, comparing the live offsets with a snapshot to know when
 * to rebuild their own shapes.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.grafica.Defaults.TipoRappresentazione;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.strutture.DatiLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class LocalitaReticolare extends OggettoGrafico {
  
  /**
   * Internal arcs indexed by family id, then by the corsa of the first arc, then by the
   * passaggioPrec of the second arc; the middle list is padded with empty maps so any corsa can be
   * used as an index.
   */
  Map<Integer, List<Map<Integer, ArcoInternoReticolare>>> mapArchiInterniFamiglia = new HashMap<>();
  
  LayerReticolare layerReticolare;
  
  /**
   * Spacing between neighbouring arc connections on a side, also used as the margin at each end of
   * a side and as the minimum distance between opposite edges while a side is dragged.
   */
  protected static double INTERDISTANZA_CONNESSIONI_ARCHI = 24;
  
  /**
   * Default width and height, giving a 50 by 50 box centred on the local origin.
   */
  private static double DIMENSIONI_INIZIALI = 50;
  
  /**
   * Edge positions in local coordinates relative to the origin; left and top are normally
   * negative, e.g. -25 for a new box, and the box spans deltaSinistra..deltaDestra by
   * deltaSopra..deltaSotto.
   */
  double deltaSinistra;
  double deltaDestra;
  double deltaSopra;
  double deltaSotto;

  protected static Color COLORE_BORDO_STANDARD = new Color(20,20,20);
  protected static Color COLORE_RIEMPIMENTO_STANDARD = new Color(220,220,220);
  /**
   * The highlight, selection and pressed colours carry an alpha of 100 or 50, so they tint what
   * lies below instead of hiding it.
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

  protected final DatiLocalita dl;
  
  /**
   * Cached outline in local coordinates; null means aggiornaShape must rebuild it before drawing
   * or hit testing.
   */
  private Shape shape = null;
  protected EtichettaLocalitaReticolare etichetta;
  
  /**
   * One head vertex per external arc ending here; the vertex records its side, its position along
   * that side and the internal arc it belongs to, if any.
   */
  protected Map<ArcoEsternoReticolare, VerticeDiTestaArcoReticolare> mapVerticiArchi = new HashMap<>();

  protected static enum Lato {
    Sopra, Sotto, Destra, Sinistra
  }

  Map<Lato, LatoLocalita> lati;
  /**
   * The wide stroke gives a side a 4-unit hit area for picking, while the 1-unit stroke is what
   * gets painted.
   */
  private Stroke strokeSelezioneBordo = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  private Stroke strokeBordo = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  
  public LocalitaReticolare(LayerReticolare l, DatiLocalita dl, Point2D.Double coordinate) {
    super(l);
    this.layerReticolare = l;
    this.dl = dl;
    // The position is stored only as the translation of the object's transform, which
    // getCoordinate reads back.
    setOffset(coordinate.x, coordinate.y);
    deltaSinistra = -DIMENSIONI_INIZIALI / 2;
    deltaDestra = DIMENSIONI_INIZIALI / 2;
    deltaSopra = -DIMENSIONI_INIZIALI / 2;
    deltaSotto = DIMENSIONI_INIZIALI / 2;
    lati = new HashMap<>();
    lati.put(Lato.Sinistra, new LatoLocalita(this, Lato.Sinistra));
    lati.put(Lato.Destra, new LatoLocalita(this, Lato.Destra));
    lati.put(Lato.Sopra, new LatoLocalita(this, Lato.Sopra));
    lati.put(Lato.Sotto, new LatoLocalita(this, Lato.Sotto));
    this.etichetta = new EtichettaLocalitaReticolare(this);
  }
  
  /**
   * Reads the translation component of the transform, i.e. where the local origin sits, regardless
   * of rotation.
   */
  public Point2D.Double getCoordinate() {
    AffineTransform at = getTransform();
    return new Point2D.Double(at.getTranslateX(), at.getTranslateY());
  }

  /**
   * Removes only the head-vertex entry; internal arcs stored in mapArchiInterniFamiglia are left
   * as they are.
   */
  void rimuoviArco(ArcoEsternoReticolare aer) {
    mapVerticiArchi.remove(aer);
  }
  
  /**
   * Swaps side and position of the head vertices of two arcs, then invalidates both external arcs
   * and any attached internal arcs so their paths are recomputed; both arcs must already have a
   * vertex here, otherwise get yields null and the first dereference throws.
   */
  void scambia(ArcoEsternoReticolare aer1, ArcoEsternoReticolare aer2) {
    
    VerticeDiTestaArcoReticolare vtar1 = mapVerticiArchi.get(aer1);
    VerticeDiTestaArcoReticolare vtar2 = mapVerticiArchi.get(aer2);
    
    Lato tempLato = vtar1.lato;
    double tempPosizione = vtar1.getPosizioneSuLato();
    vtar1.lato = vtar2.lato;
    vtar1.setPosizioneSuLato(vtar2.getPosizioneSuLato());
    vtar2.lato = tempLato;
    vtar2.setPosizioneSuLato(tempPosizione);
    aer1.invalida();
    aer2.invalida();
    if (vtar1.arcoInterno != null) {
      vtar1.arcoInterno.invalida();
    }
    if (vtar2.arcoInterno != null) {
      vtar2.arcoInterno.invalida();
    }
    
  }
  
  /**
   * Clearing the shape makes the next disegna or getShapeContenitrici rebuild it from the current
   * offsets.
   */
  void invalida() {
    shape = null;
  }
  /**
   * Offsets as of the last aggiornaShape; the sides compare them with the live offsets to detect a
   * resize they have not yet seen.
   */
  private double ultimoDeltaSinistra = 0;
  private double ultimoDeltaDestra = 0;
  private double ultimoDeltaSopra = 0;
  private double ultimoDeltaSotto = 0;
  /**
   * Records the snapshot first, then rebuilds the rectangle and each side's stroked line, so
   * isDimensioneModificata stays false until an offset changes again.
   */
  private void aggiornaShape() {
    ultimoDeltaSinistra = deltaSinistra;
    ultimoDeltaDestra = deltaDestra;
    ultimoDeltaSopra = deltaSopra;
    ultimoDeltaSotto = deltaSotto;
    shape = new Rectangle2D.Double(deltaSinistra, deltaSopra, deltaDestra-deltaSinistra, deltaSotto-deltaSopra);
    for (LatoLocalita ll : lati.values()) {
      ll.aggiornaShape();
    }
  }
  
  @Override
  public void disegna(Graphics2D g2d, TipoRappresentazione tipoRappresentazione) {
    if (shape == null) {
      aggiornaShape();
    }
    // Fill and border are drawn in local coordinates by appending the locality transform; the
    // incoming transform is kept in at so it can be restored.
    AffineTransform at = g2d.getTransform();
    g2d.transform(getTransform());
    {
      Color c = g2d.getColor();
      switch (tipoRappresentazione) {
        case STANDARD:
          g2d.setColor(COLORE_RIEMPIMENTO_STANDARD);
          g2d.fill(shape);
          break;
        case EVIDENZIATO:
          g2d.setColor(COLORE_RIEMPIMENTO_EVIDENZIATO);
          g2d.fill(shape);
          break;
        case EVIDENZIATO_INDIRETTAMENTE:
          g2d.setColor(COLORE_RIEMPIMENTO_EVIDENZIATO_INDIRETTAMENTE);
          g2d.fill(shape);
          break;
        case SELEZIONATO:
          g2d.setColor(COLORE_RIEMPIMENTO_SELEZIONATO);
          g2d.fill(shape);
          break;
        case SELEZIONATO_INDIRETTAMENTE:
          g2d.setColor(COLORE_RIEMPIMENTO_SELEZIONATO_INDIRETTAMENTE);
          g2d.fill(shape);
          break;
        case PREMUTO:
          g2d.setColor(COLORE_RIEMPIMENTO_PREMUTO);
          g2d.fill(shape);
          break;
      }
      // Internal arcs are drawn back in the incoming coordinate system, after the fill and before
      // the border, so they appear over the fill and under the outline.
      g2d.setTransform(at);
      
      // Every initSVGGroup is paired with an endSVGGroup, nesting one group per family and corsa
      // map inside the overall internal-edges group.
      layerReticolare.initSVGGroup(g2d, "internal edges");

      for (Entry<Integer, List<Map<Integer, ArcoInternoReticolare>>> e : mapArchiInterniFamiglia.entrySet()) {
        int idFamiglia = e.getKey();
        for (Map<Integer, ArcoInternoReticolare> m : e.getValue()) {

          layerReticolare.initSVGGroup(g2d, "train group " + layerReticolare.interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia) + "internal edges");
          for (ArcoInternoReticolare air : m.values()) {
            // Only arcs reporting isDaDisegnare are painted, and always in STANDARD style whatever
            // the locality's own state.
            if (air.isDaDisegnare()) {
              layerReticolare.initSVGGroup(g2d, "internal edge");
              air.disegna(g2d, TipoRappresentazione.STANDARD);
              layerReticolare.endSVGGroup(g2d);
            }
          }
          layerReticolare.endSVGGroup(g2d);
           
        }
      }

      layerReticolare.endSVGGroup(g2d);
      
      // Re-applies the locality transform for the outline; the colour saved in c and the transform
      // at are both restored afterwards, leaving the Graphics2D as it came in.
      g2d.transform(getTransform());
      switch (tipoRappresentazione) {
        case STANDARD:
          g2d.setColor(COLORE_BORDO_STANDARD);
          break;
        case EVIDENZIATO:
          g2d.setColor(COLORE_BORDO_EVIDENZIATO);
          break;
        case EVIDENZIATO_INDIRETTAMENTE:
          g2d.setColor(COLORE_BORDO_EVIDENZIATO_INDIRETTAMENTE);
          break;
        case SELEZIONATO:
          g2d.setColor(COLORE_BORDO_SELEZIONATO);
          break;
        case SELEZIONATO_INDIRETTAMENTE:
          g2d.setColor(COLORE_BORDO_SELEZIONATO_INDIRETTAMENTE);
          break;
        case PREMUTO:
          g2d.setColor(COLORE_BORDO_PREMUTO);
          break;
      }
      g2d.draw(shape);
      g2d.setColor(c);
      g2d.setTransform(at);
    }
    
  }
  
  /**
   * The label is drawn in the indirect variant of the locality's state, e.g. SELEZIONATO becomes
   * SELEZIONATO_INDIRETTAMENTE; for EVIDENZIATO_INDIRETTAMENTE and SELEZIONATO_INDIRETTAMENTE no
   * case matches, so the label group is written empty.
   */
  void disegnaEtichetta(Graphics2D g2d, TipoRappresentazione tipoRappresentazione) {
    
    layerReticolare.initSVGGroup(g2d, "label");

    switch (tipoRappresentazione) {
      case STANDARD:
        etichetta.disegna(g2d, tipoRappresentazione);
        break;
      case EVIDENZIATO:
        etichetta.disegna(g2d, TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
        break;
      case SELEZIONATO:
        etichetta.disegna(g2d, TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
        break;
      case PREMUTO:
        etichetta.disegna(g2d, TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
        break;
    }
    
    layerReticolare.endSVGGroup(g2d);

    
  }
  
  /**
   * True when any offset differs from the snapshot taken by aggiornaShape, e.g. after a side drag
   * or aggiustaDimensioni changed deltaSopra.
   */
  private boolean isDimensioneModificata() {
    return ultimoDeltaSinistra != deltaSinistra || ultimoDeltaDestra != deltaDestra || ultimoDeltaSopra != deltaSopra || ultimoDeltaSotto != deltaSotto;
  }

  /**
   * Returns a new single-element set holding the cached rectangle, building it first if it was
   * invalidated.
   */
  @Override
  public Collection<Shape> getShapeContenitrici() {
    if (shape == null) {
      aggiornaShape();
    }
    return new HashSet<Shape>(Arrays.asList(new Shape[] {shape}));
  }

  /**
   * Creates the internal arc joining aer1 to aer2 and files it under aer1's family and corsa,
   * keyed by aer2.passaggioPrec, so an existing arc under the same key is replaced. Both arcs must
   * already have head vertices here; those vertices are then linked to the new arc.
   */
  ArcoInternoReticolare inserisciArcoInterno(ArcoEsternoReticolare aer1, ArcoEsternoReticolare aer2) {
    ArcoInternoReticolare air = new ArcoInternoReticolare(this, aer1, aer2);
    if (!mapArchiInterniFamiglia.containsKey(aer1.idFamiglia)) {
      mapArchiInterniFamiglia.put(aer1.idFamiglia, new ArrayList<>());
    }
    List<Map<Integer, ArcoInternoReticolare>> lmaer = mapArchiInterniFamiglia.get(aer1.idFamiglia);
    int corsa = aer1.corsa;
    // Pads the list so corsa becomes a valid index: with an empty list and corsa 2, three empty
    // maps are added.
    while (corsa >= lmaer.size()) {
      lmaer.add(new HashMap<Integer, ArcoInternoReticolare>());
    }
    mapArchiInterniFamiglia.get(aer1.idFamiglia).get(corsa).put(aer2.passaggioPrec, air);
    
    mapVerticiArchi.get(aer1).arcoInterno = air;
    mapVerticiArchi.get(aer2).arcoInterno = air;
    
    return air;
  }

  /**
   * Hands the head vertex of aerVecchio over to aerNuovo; the vertex replaces the first element of
   * aerNuovo's vertex list when this locality is its origin and the last element otherwise, so
   * head vertices stay at both ends of that list.
   */
  void sostituisciArco(ArcoEsternoReticolare aerVecchio, ArcoEsternoReticolare aerNuovo) {
    
    VerticeDiTestaArcoReticolare vtar = mapVerticiArchi.remove(aerVecchio);
    vtar.arcoEsterno = aerNuovo;
    if (aerNuovo.idLocalitaProvenienza == dl.idLocalita) {
      aerNuovo.vertici.removeFirst();
      aerNuovo.vertici.addFirst(vtar);
    } else {
      aerNuovo.vertici.removeLast();
      aerNuovo.vertici.addLast(vtar);
    }
    mapVerticiArchi.put(aerNuovo, vtar);
    
  }

  /**
   * A new vertex goes on the side facing the connected locality, one spacing past the furthest
   * drawn vertex already on that side.
   */
  VerticeDiTestaArcoReticolare creaVerticeArco(ArcoEsternoReticolare aer) {

    Lato lato = getLatoMigliore(aer);
    VerticeDiTestaArcoReticolare vtar = new VerticeDiTestaArcoReticolare(aer, this, getPosizioneNuovoVerticeSuLato(lato), lato);
    mapVerticiArchi.put(aer, vtar);
    
    return vtar;
  }

  /**
   * Angle of the connected locality as seen from this one, minus this locality's own rotation,
   * normalised into 0..360; Java's % keeps the sign, so for instance -30 becomes 330.
   */
  double getAngoloLocalitaConnessa(ArcoEsternoReticolare aer) {
    // The connected locality is the arc's other end: the destination if this locality is the
    // origin, the origin otherwise.
    LocalitaReticolare lrConnessa = layerReticolare.mapLocalitaInserite.get(aer.idLocalitaProvenienza == dl.idLocalita ? aer.idLocalitaDestinazione : aer.idLocalitaProvenienza);
    double angoloLocalitaConnessa = getAngolo(lrConnessa);
    double angoloLocalita = Math.toDegrees(-getAngolo());
    double angolo = (angoloLocalitaConnessa - angoloLocalita) % 360;
    return angolo < 0 ? angolo + 360 : angolo;
  }

  // ampiezza in gradi dell'angolo sotteso dal lato destro visto dal centro
  double getAngoloDestra() {
    return 2 * Math.toDegrees(Math.atan2(deltaSotto-deltaSopra, deltaDestra-deltaSinistra));
  }

  /**
   * Splits the full turn into four sectors sized by the rectangle's proportions, each centred on
   * its side. For a 50 by 50 box angoloDestra is 90, so Destra covers 315..45, Sopra 45..135,
   * Sinistra 135..225 and Sotto 225..315; a box 100 wide and 50 high gives about 53 degrees for
   * Destra and 127 for Sopra.
   */
  Lato getLatoMigliore(ArcoEsternoReticolare aer) {
    double angoloDestra = getAngoloDestra();
    double angoloSopra = 180 - angoloDestra;
    double angolo = getAngoloLocalitaConnessa(aer);
    if (angolo >= angoloDestra / 2 && angolo < angoloDestra / 2 + angoloSopra) {
      return Lato.Sopra;
    } else if (angolo >= angoloDestra / 2 + angoloSopra && angolo < angoloDestra * 3 / 2 + angoloSopra) {
      return Lato.Sinistra;
    } else if (angolo >= angoloDestra * 3 / 2 + angoloSopra && angolo < 360 - angoloDestra / 2) {
      return Lato.Sotto;
    } else if (angolo >= 360 - angoloDestra / 2 || angolo < angoloDestra / 2) {
      return Lato.Destra;
    } else {
      return null;
    }
  }
  
  /**
   * Direction from this centre to the other centre in degrees within 0..360, after both centres
   * pass through trasformaPunto; with y growing downward, a locality straight to the right gives 0
   * and one straight above gives 90, so angles grow counterclockwise on screen.
   */
  private double getAngolo(LocalitaReticolare lrConnessa) {
    Point2D.Double centro = trasformaPunto(getCentro());
    Point2D.Double centroLrConnessa = lrConnessa.trasformaPunto(lrConnessa.getCentro());
    double angolo = -180 + Math.toDegrees(Math.atan2(centroLrConnessa.y - centro.y, -centroLrConnessa.x + centro.x));
    if (angolo < 0) {
      angolo += 360;
    }
    return angolo;
  }
  
  /**
   * One edge of the enclosing rectangle as its own selectable object; it shares the enclosing
   * locality's transform and reads and writes that locality's offsets directly, so dragging it
   * resizes the box.
   */
  public class LatoLocalita extends OggettoGrafico {
    
    private final LocalitaReticolare lr;
    private Shape shapeSelezione = null;
    private final Lato lato;

    private Shape shape = null;
    private Line2D.Double l2d = new Line2D.Double();
    
    private LatoLocalita(LocalitaReticolare lr, Lato lato) {
      super(lr.layerReticolare);
      this.lr = lr;
      this.lato = lato;
      setNascondiControlloRotazione(true);
    }
    
    @Override
    public void disegna(Graphics2D g2d, TipoRappresentazione tipoRappresentazione) {
      
      // Rebuilds lazily when the enclosing box was resized since the last snapshot.
      if (isDimensioneModificata()) {
        aggiornaShape();
      }
      
      // A side is invisible in the standard state and only shows as a coloured band when
      // highlighted, selected or pressed.
      if (TipoRappresentazione.STANDARD.equals(tipoRappresentazione)) {
        return;
      }

      AffineTransform at = g2d.getTransform();
      g2d.transform(getTransform());

      {
        Color c = g2d.getColor();
        switch (tipoRappresentazione) {
          case STANDARD:
            g2d.setColor(Color.RED);
            g2d.fill(shape);
            g2d.setTransform(at);
            return;
          case EVIDENZIATO:
            g2d.setColor(COLORE_BORDO_EVIDENZIATO);
            g2d.fill(shape);
            break;
          case SELEZIONATO:
            g2d.setColor(COLORE_BORDO_SELEZIONATO);
            g2d.fill(shape);
            break;
          case PREMUTO:
            g2d.setColor(COLORE_BORDO_PREMUTO);
            g2d.fill(shape);
            break;
        }
        g2d.setColor(c);
        g2d.setTransform(at);
      }
      
    }
    
    /**
     * Hit testing uses the 4-unit selection outline, wider than the painted 1-unit line, so the
     * edge is easier to grab.
     */
    @Override
    public Collection<Shape> getShapeContenitrici() {
      if (isDimensioneModificata()) {
        aggiornaShape();
      }
      return new HashSet<Shape>(Arrays.asList(new Shape[] {shapeSelezione}));
    }
    
    /**
     * Sets the line to the matching edge of the rectangle, e.g. Sopra runs from (deltaSinistra,
     * deltaSopra) to (deltaDestra, deltaSopra), then strokes it once for picking and once for
     * painting.
     */
    private void aggiornaShape() {
      switch (lato) {
        case Sopra:
          l2d.x1 = deltaSinistra;
          l2d.y1 = deltaSopra;
          l2d.x2 = deltaDestra;
          l2d.y2 = deltaSopra;
          break;
        case Sotto:
          l2d.x1 = deltaSinistra;
          l2d.y1 = deltaSotto;
          l2d.x2 = deltaDestra;
          l2d.y2 = deltaSotto;
          break;
        case Sinistra:
          l2d.x1 = deltaSinistra;
          l2d.y1 = deltaSopra;
          l2d.x2 = deltaSinistra;
          l2d.y2 = deltaSotto;
          break;
        case Destra:
          l2d.x1 = deltaDestra;
          l2d.y1 = deltaSopra;
          l2d.x2 = deltaDestra;
          l2d.y2 = deltaSotto;
          break;
      }
      shapeSelezione = strokeSelezioneBordo.createStrokedShape(l2d);
      shape = strokeBordo.createStrokedShape(l2d);
    }
    
    @Override
    public boolean contienePunto(Point2D.Double p, boolean usaAncheTrasformataLayer) {
      return super.contienePunto(p, usaAncheTrasformataLayer);
    }

    @Override
    public AffineTransform getTransform() {
      return this.lr.getTransform();
    }
    
    /**
     * Moves only this side's offset to the drag point in local coordinates, clamped so the
     * opposite edge stays at least one spacing away; with deltaSotto at 25, dragging the top to 10
     * sets deltaSopra to min(10, 1) = 1.
     */
    @Override
    public void drag(Point pStart, Point pEnd) {
      super.drag(pStart, pEnd);
      
      Point2D puntoDrag = getPuntoInternoDrag(pEnd);
      switch (lato) {
        case Sopra:
          deltaSopra = Math.min(puntoDrag.getY(), deltaSotto - INTERDISTANZA_CONNESSIONI_ARCHI);
          break;
        case Sotto:
          deltaSotto = Math.max(puntoDrag.getY(), deltaSopra + INTERDISTANZA_CONNESSIONI_ARCHI);
          break;
        case Sinistra:
          deltaSinistra = Math.min(puntoDrag.getX(), deltaDestra - INTERDISTANZA_CONNESSIONI_ARCHI);
          break;
        case Destra:
          deltaDestra = Math.max(puntoDrag.getX(), deltaSinistra + INTERDISTANZA_CONNESSIONI_ARCHI);
          break;
      }
      
      // The enclosing aggiornaShape refreshes the snapshot and all four sides, and every arc is
      // invalidated because head vertices sit on the edges that moved.
      lr.aggiornaShape();
      for (ArcoEsternoReticolare aer : mapVerticiArchi.keySet()) {
        aer.invalida();
      }
      for (List<Map<Integer, ArcoInternoReticolare>> lm : mapArchiInterniFamiglia.values()) {
        for (Map<Integer, ArcoInternoReticolare> m : lm) {
          for (ArcoInternoReticolare air : m.values()) {
            air.invalida();
          }
        }
      }

    }

  }

  /**
   * Converts a panel point to local coordinates by inverting the layer transform combined with
   * this object's transform; returns null if that combination cannot be inverted.
   */
  protected Point2D getPuntoInternoDrag(Point p) {
    return getPuntoInternoDrag(new Point2D.Double(p.x, p.y));
  }

  protected Point2D getPuntoInternoDrag(Point2D.Double p2) {
    AffineTransform at = new AffineTransform(layerReticolare.getTransform());
    at.concatenate(getTransform());
    
    // With a back buffer, the panel's width and height are added before inverting; the
    // Point2D.Double passed in is changed in place.
    if (layerReticolare.isUsaBackBuffer()) {
      p2.x += (double) layerReticolare.pannelloGrafico.getWidth();
      p2.y += (double) layerReticolare.pannelloGrafico.getHeight();
    }
    try {
      Point2D p3 = at.inverseTransform(p2, null);
      Point2D.Double res = new Point2D.Double(p3.getX(), p3.getY());
      return res;
    } catch (NoninvertibleTransformException ex) {
      return null;
    }
  }

  /**
   * Starts at the left edge for top and bottom sides, or at the top edge for left and right sides,
   * takes the largest position among vertices already on the side whose external arc is drawn, and
   * adds one spacing; on a fresh 50 by 50 box the first vertex lands at -25 + 24 = -1 and the next
   * at 23.
   */
  private double getPosizioneNuovoVerticeSuLato(Lato lato) {
    double maxPos = 0;
    switch (lato) {
      case Sopra:
      case Sotto:
        maxPos = deltaSinistra;
        break;
      case Sinistra:
      case Destra:
        maxPos = deltaSopra;
        break;
    }
    for (VerticeDiTestaArcoReticolare vtar : mapVerticiArchi.values()) {
      if (vtar.lato == lato && vtar.arcoEsterno.isDaDisegnare()) {
        maxPos = Math.max(maxPos, vtar.getPosizioneSuLato());
      }
    }
    return maxPos + INTERDISTANZA_CONNESSIONI_ARCHI;
  }

  /**
   * Resizes the box around its current centre to fit the vertices: the width spans top and bottom
   * vertices together plus one spacing at each end, the height does the same for left and right,
   * and a direction with no vertices falls back to 50. With top vertices at -1 and 23 the width
   * becomes 24 + 48 = 72; with no vertices at all nothing changes.
   */
  protected void aggiustaDimensioni() {
    if (mapVerticiArchi.isEmpty()) {
      return;
    }
    double minPosSopraSotto = Double.POSITIVE_INFINITY;
    double maxPosSopraSotto = Double.NEGATIVE_INFINITY;
    double minPosDestraSinistra = Double.POSITIVE_INFINITY;
    double maxPosDestraSinistra = Double.NEGATIVE_INFINITY;
    boolean modificaSopraSotto = false;
    boolean modificaDestraSinistra = false;
    for (VerticeDiTestaArcoReticolare vtar : mapVerticiArchi.values()) {
      switch (vtar.lato) {
        case Sopra:
        case Sotto:
          minPosSopraSotto = Math.min(minPosSopraSotto, vtar.getPosizioneSuLato());
          maxPosSopraSotto = Math.max(maxPosSopraSotto, vtar.getPosizioneSuLato());
          modificaSopraSotto = true;
          break;
        case Sinistra:
        case Destra:
          minPosDestraSinistra = Math.min(minPosDestraSinistra, vtar.getPosizioneSuLato());
          maxPosDestraSinistra = Math.max(maxPosDestraSinistra, vtar.getPosizioneSuLato());
          modificaDestraSinistra = true;
          break;
      }
    }
    
    Point2D.Double centro = new Point2D.Double((deltaSinistra + deltaDestra) / 2, (deltaSopra + deltaSotto) / 2);

    if (modificaSopraSotto) {
      double larghezza = maxPosSopraSotto - minPosSopraSotto + 2 * INTERDISTANZA_CONNESSIONI_ARCHI;
      deltaSinistra = centro.x - larghezza / 2;
      deltaDestra = centro.x + larghezza / 2;
    } else {
      deltaSinistra = centro.x - DIMENSIONI_INIZIALI / 2;
      deltaDestra = centro.x + DIMENSIONI_INIZIALI / 2;
    }
    if (modificaDestraSinistra) {
      double altezza = maxPosDestraSinistra - minPosDestraSinistra + 2 * INTERDISTANZA_CONNESSIONI_ARCHI;
      deltaSopra = centro.y - altezza / 2;
      deltaSotto = centro.y + altezza / 2;
    } else {
      deltaSopra = centro.y - DIMENSIONI_INIZIALI / 2;
      deltaSotto = centro.y + DIMENSIONI_INIZIALI / 2;
    }
    
    // Only the cached shape is cleared; vertex positions are not moved here.
    shape = null;
    
  }

  /**
   * Orders each side's vertices by current position and respaces them at one-spacing steps from
   * the left or top edge, keeping their order; after aggiustaDimensioni widened a box to span
   * -36..36, two top vertices land at -12 and 12. Vertices at exactly the same position on one
   * side share a TreeMap key, so only the last one put is moved.
   */
  protected void aggiustaPosizioniVerticiDiTesta() {
    Map<Lato, TreeMap<Double, VerticeDiTestaArcoReticolare>> m = new HashMap<>();
    m.put(Lato.Sopra, new TreeMap<>());
    m.put(Lato.Sotto, new TreeMap<>());
    m.put(Lato.Destra, new TreeMap<>());
    m.put(Lato.Sinistra, new TreeMap<>());
    for (VerticeDiTestaArcoReticolare v : mapVerticiArchi.values()) {
      m.get(v.lato).put(v.getPosizioneSuLato(), v);
    }
    double posizione = deltaSinistra + INTERDISTANZA_CONNESSIONI_ARCHI;
    for (VerticeDiTestaArcoReticolare v : m.get(Lato.Sopra).values()) {
      v.setPosizioneSuLato(posizione);
      posizione += INTERDISTANZA_CONNESSIONI_ARCHI;
    }
    posizione = deltaSinistra + INTERDISTANZA_CONNESSIONI_ARCHI;
    for (VerticeDiTestaArcoReticolare v : m.get(Lato.Sotto).values()) {
      v.setPosizioneSuLato(posizione);
      posizione += INTERDISTANZA_CONNESSIONI_ARCHI;
    }
    posizione = deltaSopra + INTERDISTANZA_CONNESSIONI_ARCHI;
    for (VerticeDiTestaArcoReticolare v : m.get(Lato.Sinistra).values()) {
      v.setPosizioneSuLato(posizione);
      posizione += INTERDISTANZA_CONNESSIONI_ARCHI;
    }
    posizione = deltaSopra + INTERDISTANZA_CONNESSIONI_ARCHI;
    for (VerticeDiTestaArcoReticolare v : m.get(Lato.Destra).values()) {
      v.setPosizioneSuLato(posizione);
      posizione += INTERDISTANZA_CONNESSIONI_ARCHI;
    }
    
    // All attached arcs are invalidated because their end points moved.
    for (VerticeDiTestaArcoReticolare v : mapVerticiArchi.values()) {
      v.arcoEsterno.invalida();
      if (v.arcoInterno != null) {
        v.arcoInterno.invalida();
      }
    }
    
  }

  /**
   * Before the locality itself moves, external arcs are invalidated and the interior vertices of
   * internal arcs are translated by the same drag, so internal paths move with the box.
   */
  @Override
  public void drag(Point pStart, Point pEnd) {
    
    for (ArcoEsternoReticolare aer : mapVerticiArchi.keySet()) {
      aer.invalida();
    }
    for (List<Map<Integer, ArcoInternoReticolare>> lm : mapArchiInterniFamiglia.values()) {
      for (Map<Integer, ArcoInternoReticolare> m : lm) {
        for (ArcoInternoReticolare air : m.values()) {
          air.traslaVerticiInterni(pStart, pEnd);
        }
      }
    }
    for (List<Map<Integer, ArcoInternoReticolare>> lm : mapArchiInterniFamiglia.values()) {
      for (Map<Integer, ArcoInternoReticolare> m : lm) {
        for (ArcoInternoReticolare air : m.values()) {
          air.invalida();
        }
      }
    }

    super.drag(pStart, pEnd);
    // The label follows the locality unless the label is itself among the selected objects.
    if (!layerReticolare.getOggettiSelezionati().contains(etichetta)) {
      etichetta.drag(pStart, pEnd);
    }
    
    // i vertici intermedi degli archi verso localita' anch'esse selezionate vengono spostati una sola volta
    for (ArcoEsternoReticolare aer : mapVerticiArchi.keySet()) {
      int idLocalitaCollegata = aer.idLocalitaProvenienza == dl.idLocalita ? aer.idLocalitaDestinazione : aer.idLocalitaProvenienza;
      if (layerReticolare.getOggettiSelezionati().contains(layerReticolare.mapLocalitaInserite.get(idLocalitaCollegata)) && dl.idLocalita < idLocalitaCollegata) {
        // Index 0 and the last index hold the head vertices on the two localities, so only the
        // vertices between them are moved.
        for (int i = 1; i < aer.vertici.size() - 1; i++) {
          aer.vertici.get(i).drag(pStart, pEnd);
        }
      }
    }

  }

  /**
   * Interior vertices of internal arcs are rotated from the current angle to d before
   * super.setAngolo stores d, because getAngolo() must still return the old value inside that
   * loop.
   */
  @Override
  public void setAngolo(double d, Point2D.Double centro) {
    for (ArcoEsternoReticolare aer : mapVerticiArchi.keySet()) {
      aer.invalida();
    }
    for (List<Map<Integer, ArcoInternoReticolare>> lm : mapArchiInterniFamiglia.values()) {
      for (Map<Integer, ArcoInternoReticolare> m : lm) {
        for (ArcoInternoReticolare air : m.values()) {
          air.ruotaVerticiInterni(getAngolo(), d);
        }
      }
    }
    for (List<Map<Integer, ArcoInternoReticolare>> lm : mapArchiInterniFamiglia.values()) {
      for (Map<Integer, ArcoInternoReticolare> m : lm) {
        for (ArcoInternoReticolare air : m.values()) {
          air.invalida();
        }
      }
    }
    super.setAngolo(d, centro);
  }

  /**
   * Unlike the overload with a centre, this one only invalidates arcs and leaves the interior
   * vertices of internal arcs where they are.
   */
  @Override
  public void setAngolo(double d) {
    for (ArcoEsternoReticolare aer : mapVerticiArchi.keySet()) {
      aer.invalida();
    }
    for (List<Map<Integer, ArcoInternoReticolare>> lm : mapArchiInterniFamiglia.values()) {
      for (Map<Integer, ArcoInternoReticolare> m : lm) {
        for (ArcoInternoReticolare air : m.values()) {
          air.invalida();
        }
      }
    }
    super.setAngolo(d);
  }

  /**
   * Two internal arcs are swappable when they join the same pair of sides, in either direction.
   */
  boolean isScambioPossibile(ArcoInternoReticolare air1, ArcoInternoReticolare air2) {
    if ((air1.getVerticeSrc().lato == air2.getVerticeSrc().lato && air1.getVerticeDst().lato == air2.getVerticeDst().lato) || (air1.getVerticeSrc().lato == air2.getVerticeDst().lato && air1.getVerticeDst().lato == air2.getVerticeSrc().lato)) {
      return true;
    }
    return false;
  }

  /**
   * Two external arcs are swappable when either head vertex has no internal arc or both vertices
   * sit on the same side.
   */
  boolean isScambioPossibile(ArcoEsternoReticolare aer1, ArcoEsternoReticolare aer2) {
    if (mapVerticiArchi.get(aer1).arcoInterno == null || mapVerticiArchi.get(aer2).arcoInterno == null || mapVerticiArchi.get(aer1).lato == mapVerticiArchi.get(aer2).lato) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Maps the outline through the layer and locality transforms and checks whether its bounding box
   * lies fully inside rect.
   */
  @Override
  public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
    Collection<Shape> shapeContenitrici = getShapeContenitrici();
    if (shapeContenitrici == null || shapeContenitrici.isEmpty()) {
      return false;
    }
    AffineTransform at = new AffineTransform(layerReticolare.getTransform());
    at.concatenate(getTransform());
    for (Shape shapeContenitrice : shapeContenitrici) {
      Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
      if (rect.contains(shapeOggettoTrasformata.getBounds2D())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Succeeds if the transformed outline intersects rect, contains it, or has bounds lying within
   * it.
   */
  @Override
  public boolean intersecaRettangolo(Rectangle2D.Double rect) {
    Collection<Shape> shapeContenitrici = getShapeContenitrici();
    if (shapeContenitrici == null || shapeContenitrici.isEmpty()) {
      return false;
    }
    AffineTransform at = new AffineTransform(layerReticolare.getTransform());
    at.concatenate(getTransform());
    for (Shape shapeContenitrice : shapeContenitrici) {
      Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice);
      if (shapeOggettoTrasformata.intersects(rect) || shapeOggettoTrasformata.contains(rect) || rect.contains(shapeOggettoTrasformata.getBounds2D())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Resets the label's rotation to 0 and centres it horizontally over the box, placing it above
   * the top edge; without a rectangle a fixed 10 stands for half its height, so for a default box
   * the label sits 25 + 13 = 38 units above the position.
   */
  void posizionaEtichetta() {
    Rectangle2D.Double r2d = null;
    try {
      etichetta.getRectangle(null);
    } catch (Exception e) {
      // non e' possibile calcolare il rettangolo di generazione
    }
    etichetta.setAngolo(0);
    if (r2d != null) {
      etichetta.setOffsetX(getCoordinate().x + (deltaSinistra + deltaDestra) / 2);
      etichetta.setOffsetY(getCoordinate().y - 8 + 5 + deltaSopra - r2d.getHeight() / 2);
    } else {
      etichetta.setOffsetX(getCoordinate().x + (deltaSinistra + deltaDestra) / 2);
      etichetta.setOffsetY(getCoordinate().y - 8 + 5 + deltaSopra - 10);
    }
  }
  
}
