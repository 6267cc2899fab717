/*
 * Models one arc of a line diagram as an editable polyline between the connection points of two
 * localities, with its intermediate stops spaced evenly by progressive position along it. The
 * constructor builds the two end vertices, then the drawn route (tratta), then the stop objects,
 * then the midpoint handles. Moving an intermediate vertex calls aggiorna, which resets the stops
 * and rebuilds the handles and the route. The panel draws in three separate passes: the route, the
 * editing handles (only while shift is held and not exporting), and the labels.
 */
package com.cymelia.schemaLinee;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ArcoSchema implements Comparable {
  /**
   * Riferimento al pannellino parent.
   */
  protected PanelSchemaLinee prm;

  public TrattaSchema tratta = null;

  /**
   * Keyed by stop progressive, 1 to nFermate; positions 0 and nFermate+1 are the two end
   * localities and have no entry.
   */
  public TreeMap<Integer, FermataSchema> mapProgressivaFermate = new TreeMap();
  /**
   * The first and last vertices are the locality connection points and stay fixed; only the ones
   * in between can be moved (see isVerticeIntermedio).
   */
  public LinkedList<VerticeArcoSchema> vertici = new LinkedList<VerticeArcoSchema>();
  /**
   * One handle per segment of vertici, placed at its midpoint, so it always holds vertici.size()-1
   * entries after aggiornaNuoviVertici.
   */
  public LinkedList<NuovoVerticeArcoSchema> nuoviVertici = new LinkedList<NuovoVerticeArcoSchema>();
  private Set<Integer> setTreni = new HashSet<Integer>();
  
  DatiArco arcoPartenza;
  DatiArco arcoArrivo;
  /**
   * Number of intermediate stops; progressive positions run from 0 at the start locality to
   * nFermate+1 at the end one.
   */
  int nFermate;
  private DatiLinea sortDatiLinea;
  protected EtichettaArcoSchema etichettaDiretta=null;
  protected EtichettaArcoSchema etichettaInversa=null;
  
  protected EtichettaArcoSchema etichettaBinarioSemplice=null;
  
  public ArcoSchema(PanelSchemaLinee prm, 
                           DatiArco arcoPartenza,
                           DatiArco arcoArrivo, 
                           Map<Integer, LocalitaSchema> mapLocalitaMeso, 
                           int nFermate) {
    this.prm = prm;
    this.arcoPartenza = arcoPartenza;
    this.arcoArrivo = arcoArrivo;
    this.nFermate = nFermate;
    // Both localities must be present in mapLocalitaMeso, because inizializza dereferences them
    // without a null check.
    inizializza(mapLocalitaMeso);
  }

  /**
   * Crea il LinkedList dei vertici a partire dai due punti terminali
   *
   * @param mapLocalitaMeso
   */
  public void inizializza(Map<Integer, LocalitaSchema> mapLocalitaMeso) {
    LocalitaSchema lmProvenienza = mapLocalitaMeso.get(arcoPartenza.idLocalitaProvenienza);
    LocalitaSchema lmDestinazione = mapLocalitaMeso.get(arcoArrivo.idLocalitaDestinazione);

    Point2D.Double pProvenienza = lmProvenienza.getCoordinateCollegamento(arcoPartenza.idArco);
    Point2D.Double pDestinazione = lmDestinazione.getCoordinateCollegamento(arcoArrivo.idArco);

    // Order matters: creaTratte measures the polyline, so the vertices must exist first.
    vertici.clear();
    vertici.addLast(new VerticeArcoSchema(this, pProvenienza));
    vertici.addLast(new VerticeArcoSchema(this, pDestinazione));
    creaTratte();
    creaFermate();
    aggiornaNuoviVertici();
  }

  /**
   * Effettua il "resetta" delle fermate e chiama aggiornaNuoviVertici e
   * creaVerticiTratta (usato in fase di spostamenti e "sdoppiamenti")
   */
  public void aggiorna() {
    // The stop count is unchanged here, so the existing stops are only reset rather than recreated
    // as in creaFermate.
    for (FermataSchema eam : mapProgressivaFermate.values()) {
      eam.resetta();
    }

    aggiornaNuoviVertici();
    creaVerticiTratta();
  }

  /**
   * Calcolo lunghezza della spezzata (percorso ad angolo la cui lunghezza
   * complessiva è data dalla somma dei singoli tratti rettilinei)
   *
   * @return lunghezza totale della spezzata
   */
  double getLunghezzaTotaleSpezzata() {
    // Sums the Euclidean lengths of consecutive segments, e.g. (0,0)-(30,40)-(30,100) gives
    // 50+60=110; a single vertex gives 0.
    double lunghezza = 0;

    for (int i = 0; i < vertici.size() - 1; i++) {
      VerticeArcoSchema v1 = vertici.get(i);
      VerticeArcoSchema v2 = vertici.get(i + 1);
      lunghezza = lunghezza + Point2D.distance(v1.coordinate.x, v1.coordinate.y,
                                               v2.coordinate.x, v2.coordinate.y);
    }
    return lunghezza;
  }

  public void disegna1(Graphics2D g2d) {
    prm.initSVGGroup(g2d, "arco");
    tratta.disegna(g2d);
    prm.endSVGGroup(g2d);
  }

  public void disegna2(Graphics2D g2d) {
    // Vertex and midpoint handles are editing aids, so they are left out of exports.
    if (!prm.exporting && prm.isShiftDown) {
     disegnaVertici(g2d);
      disegnaNuoviVertici(g2d);
    }
  }
  
  public void disegna3(Graphics2D g2d) {
    if (etichettaBinarioSemplice!=null) etichettaBinarioSemplice.disegna(g2d);
    if (etichettaDiretta!=null) etichettaDiretta.disegna(g2d);
    if (etichettaInversa!=null) etichettaInversa.disegna(g2d);
  }



  private void creaTrattaArco() {
    int progressivaMinima = 0;
    int progressivaMassima = nFermate + 1;
    this.tratta = new TrattaSchema(progressivaMinima, progressivaMassima);
  }

  private void creaTratte() {
    creaTrattaArco(); // crea la tratta di arco
    creaVerticiTratta();
  }

  private void creaVerticiTratta() {
    double lunghezzaTotaleSpezzata = getLunghezzaTotaleSpezzata();
    int progressivaMinima = 0;
    int progressivaMassima = nFermate + 1;

    // Converts progressive units to polyline length. For example, with nFermate=2 and a length of
    // 300, each unit spans 100, so a tratta from 0 to 3 maps to 0..300.
    double ratio = lunghezzaTotaleSpezzata / (double) (progressivaMassima - progressivaMinima); // deve essere diviso il numero di fermate
    double daSpezzata = (tratta.daProgressiva - progressivaMinima) * ratio;
    double aSpezzata = (tratta.aProgressiva - progressivaMinima) * ratio;

    double lunghezza = 0;
    LinkedList<Point2D.Double> vertexList = new LinkedList<Point2D.Double>();
    for (int i = 0; i < vertici.size() - 1; i++) {
      VerticeArcoSchema v1 = vertici.get(i);
      VerticeArcoSchema v2 = vertici.get(i + 1);

      double delta = Point2D.distance(v1.coordinate.x,
                                      v1.coordinate.y,
                                      v2.coordinate.x,
                                      v2.coordinate.y);

      // The segment that contains the start distance contributes an interpolated start point;
      // every later vertex is added only once this first point exists.
      if (lunghezza <= daSpezzata && lunghezza + delta >= daSpezzata) {
        double ratio2 = (daSpezzata - lunghezza) / delta;
        Point2D.Double p = new Point2D.Double();
        p.x = v1.coordinate.x + (v2.coordinate.x - v1.coordinate.x) * ratio2;
        p.y = v1.coordinate.y + (v2.coordinate.y - v1.coordinate.y) * ratio2;
        vertexList.addLast(p);
      }
      // Vertices that end strictly before the end distance belong to the route.
      if (!vertexList.isEmpty() && lunghezza + delta < aSpezzata) {
        vertexList.addLast(v2.coordinate);
      }
      // The segment crossing the end distance contributes an interpolated end point; the +1 also
      // lets this match a segment that starts just past aSpezzata.
      if (lunghezza <= aSpezzata+1 && lunghezza + delta > aSpezzata) {
        Point2D.Double p = new Point2D.Double();
        double ratio2 = (aSpezzata - lunghezza) / delta;
        p.x = v1.coordinate.x + (v2.coordinate.x - v1.coordinate.x) * ratio2;
        p.y = v1.coordinate.y + (v2.coordinate.y - v1.coordinate.y) * ratio2;
        vertexList.addLast(p);
      }
      else
      if (i==vertici.size() - 2 && lunghezza + delta<=aSpezzata) {
        vertexList.addLast(v2.coordinate);
      }      
      lunghezza = lunghezza + delta;
    }
    tratta.aggiornaPath(vertexList);
  }

  boolean intersecaRettangolo(Rectangle2D.Double r) {
    if (tratta.intersecaRettangolo(r)) {
      return true;
    }

    return false;
  }

  private void creaFermate() {
    mapProgressivaFermate.clear();
    for (int i = 1; i <= nFermate; i++)
      mapProgressivaFermate.put(i, new FermataSchema(this, i));
  }
  

  /**
   * For each stop, looks up its locality and draws the stop unless the lookup fails or the
   * locality type is "other".
   */
  public void disegnaFermate(InterfacciaOrario io, Graphics2D g2d) {
    if (prm.mostraFermate) {
      for (FermataSchema eam : mapProgressivaFermate.values()) {
        DatiLocalita locIntermedia = getLocalitaIntermedia(io, eam.am, eam.progressiva);
        if (locIntermedia==null) continue;
        if (!locIntermedia.getTipo().isOther())
        eam.disegna(g2d);
      }
    }
  }
  
  /**
   * Stop progressive p maps to the (p-1)th arc of the line run, whose destination is the p-th
   * intermediate locality: with arcs A1 loc1→loc2 and A2 loc2→loc3, stop 1 is loc2. Any exception,
   * such as an index past the list, yields null.
   */
  private DatiLocalita getLocalitaIntermedia(InterfacciaOrario io, ArcoSchema as, int progressiva) {
    try {
      List<DatiArco> listArchiLinea = getArchiLinea(io, as.arcoPartenza, as.arcoArrivo);
      int idLoc = listArchiLinea.get(progressiva - 1).idLocalitaDestinazione;
      return io.getInfrastruttura().mapLocalita().get(idLoc);
    } catch (Exception e) {
      return null;
    }
  }
  

  /**
   * Groups every arc of the departure arc's line by progressivo: DN arcs in one map, all others in
   * the other.
   */
  private List<DatiArco> getArchiLinea(InterfacciaOrario io, DatiArco daPartenza, DatiArco daArrivo) {
    TreeMap<Integer, DatiArco> daMapDN = new TreeMap<Integer, DatiArco>();
    TreeMap<Integer, DatiArco> daMapIN = new TreeMap<Integer, DatiArco>();
    for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
      if (da.idLinea != null && da.idLinea.equals(daPartenza.idLinea)) {
        if (da.usoArco == IDatiArco.UsoArco.DN) 
          daMapDN.put(da.progressivo, da);
        else 
            daMapIN.put(da.progressivo, da);
      }
    }
    List<DatiArco> daList = new ArrayList<DatiArco>();
    // Walks the DN arcs in ascending progressivo, skipping until the departure arc, then
    // collecting up to and including the arrival arc, or to the end if the arrival arc is not met.
    for (DatiArco da : daMapDN.values()) {
      if (da.idArco!=daPartenza.idArco && daList.isEmpty()) continue;
      daList.add(da);
      if (da.idArco==daArrivo.idArco) break;
    }
    // The departure arc was not among the DN arcs, so the other arcs are walked the same way in
    // descending progressivo.
    if (daList.isEmpty()) {
      List<DatiArco> daListInv = new ArrayList<DatiArco>(daMapIN.values());
      Collections.reverse(daListInv);
      for (DatiArco da : daListInv) {
        if (da.idArco!=daPartenza.idArco && daList.isEmpty()) continue;
        daList.add(da);
        if (da.idArco==daArrivo.idArco) break;
      }
      return daList;
    }    
    return daList;
  }

  private void aggiornaNuoviVertici() {
    nuoviVertici.clear();

    for (int i = 0; i < vertici.size() - 1; i++) {
      VerticeArcoSchema v1 = vertici.get(i);
      VerticeArcoSchema v2 = vertici.get(i + 1);
      // Each handle sits at the midpoint of its segment and carries i+1, the index in vertici of
      // the segment's second vertex.
      Point2D.Double c = new Point2D.Double((v1.coordinate.x + v2.coordinate.x) / 2,
                                            (v1.coordinate.y + v2.coordinate.y) / 2);
      NuovoVerticeArcoSchema nvam = new NuovoVerticeArcoSchema(this, c, i + 1);
      nuoviVertici.add(nvam);
    }
  }

  private void disegnaVertici(Graphics2D g2d) {
    for (VerticeArcoSchema vam : vertici) {
      vam.disegna(g2d);
    }
  }

  private void disegnaNuoviVertici(Graphics2D g2d) {
    for (NuovoVerticeArcoSchema nvam : nuoviVertici) {
      nvam.disegna(g2d);
    }
  }

  protected boolean isVerticeIntermedio(VerticeArcoSchema vam) {
    // indexOf relies on equals, which VerticeArcoSchema does not override, so this matches the
    // same object; vertices at index 0 or the last index, and unknown ones (-1), are not
    // intermediate.
    int index = vertici.indexOf(vam);
    return (index > 0 && index < vertici.size() - 1);

  }

  void rimuoviTreno(int idTreno) {
    setTreni.remove(idTreno);
  }

  void setDimensioniFermate(double spessore) {
    for (FermataSchema eam : mapProgressivaFermate.values()) {
      eam.setDimensioniFermata(spessore);
    }
  }

  void zoomDimensioniFermate(double zoomPrima, double zoom) {
    for (FermataSchema eam : mapProgressivaFermate.values()) {
      // Rescales by the ratio of old to new zoom, e.g. size 6 going from zoom 1 to zoom 2 becomes
      // 3.
      eam.setDimensioniFermata(eam.dimensioniFermata * zoomPrima / zoom);
    }
  }

  /**
   * A draggable polyline vertex drawn as a 12-unit circle centred on its coordinate.
   */
  static class VerticeArcoSchema {
    static Color COLORE_VERTICE_SELEZIONATO = new Color(150, 150, 255);
    public Point2D.Double coordinate = new Point2D.Double();
    final static int dimensioni = 12;
    Shape shape = null;
    ArcoSchema am;

    public VerticeArcoSchema(ArcoSchema am, Point2D.Double c) {
      this.coordinate.x = c.x;
      this.coordinate.y = c.y;
      this.am = am;
    }

    void disegna(Graphics2D g2d) {
      if (this.shape == null) {
        shape = shape();
      }

      // Transform and colour are saved and restored so the caller's Graphics2D state is left
      // unchanged.
      AffineTransform at = g2d.getTransform();
      Color c = g2d.getColor();
      g2d.translate(coordinate.x, coordinate.y);
      g2d.setColor(Color.red);
      if (am.prm.isShiftDown && am.prm.isSelezionato(this)) {
        g2d.setColor(COLORE_VERTICE_SELEZIONATO);
      }
      g2d.fill(shape);
      g2d.setColor(c);
      g2d.setTransform(at);
    }

    public boolean contienePunto(Point2D.Double p) {
      if (shape == null) {
        shape = shape();
      }
      // The shape is centred on the origin, so the point is moved into vertex-local coordinates;
      // the hit area is the bounding square, not the circle.
      Point2D.Double p2 = new Point2D.Double(p.x - coordinate.x, p.y - coordinate.y);
      return shape.getBounds2D().contains(p2);
    }

    void trasla(Point2D.Double delta, boolean snap) {
      // End vertices are ignored, so arcs stay attached to their localities.
      if (am.isVerticeIntermedio(this)) {
        coordinate.x += delta.x;
        coordinate.y += delta.y;
        if (snap) {
          // Snapping replaces the coordinate object instead of mutating it.
          coordinate = am.prm.snap(coordinate);
        }
        // Rebuilds the handles and the route so they follow the moved vertex.
        am.aggiorna();
      }
    }

    void trasla(Point2D.Double delta) {
      trasla(delta, true);
    }

    void setCoordinate(Point2D.Double c) {
      coordinate.x = c.x;
      coordinate.y = c.y;
    }

    private Shape shape() {
      return new Ellipse2D.Double(-dimensioni / 2, -dimensioni / 2, dimensioni, dimensioni);
    }

    boolean intersecaRettangolo(Rectangle2D.Double r, boolean contenutoCompletamente) {
      // shape must already exist, built by disegna or contienePunto.
      Rectangle2D shapeRect = shape.getBounds2D();
      Rectangle2D.Double r2 = new Rectangle2D.Double(r.x - coordinate.x, r.y - coordinate.y, r.width, r.height);
      if (contenutoCompletamente) {
        return r2.contains(shapeRect);
      }
      // The rectangle is moved into vertex-local coordinates; the test succeeds on overlap, or
      // when the rectangle lies inside the vertex bounds.
      return (r2.intersects(shapeRect) || shapeRect.contains(r2));
    }
  }

  double getAngoloPuntoCentrale() {
    // Determino la lunghezza totale della spezzata
    double lunghezza = 0;
    Iterator<ArcoSchema.VerticeArcoSchema> it = vertici.iterator();
    ArcoSchema.VerticeArcoSchema v, vPrec = null;
    while (it.hasNext()) {
      v = it.next();
      // First pass: total polyline length, used to locate its midpoint.
      if (vPrec != null) lunghezza = lunghezza + vPrec.coordinate.distance(v.coordinate);
      vPrec = v;
    }
    double posizione = lunghezza * 0.5;

    //Determino il punto centrale sulla lineetta
    double lunghezzaParziale = 0;
    vPrec = null;
    it = vertici.iterator();
    while (it.hasNext()) {
      v = it.next();
      if (vPrec == null) {
        vPrec = v;
        continue;
      } else {
        double d = vPrec.coordinate.distance(v.coordinate);
        // Takes the segment containing the midpoint and returns its direction in degrees,
        // normalised to [0,360). For example, (0,0)→(10,10) gives atan(1)=45; (10,0)→(0,0) gives
        // atan(0)+180=180; with fewer than two vertices the result is 0.
        if (posizione <= d + lunghezzaParziale) {
          Point2D.Double v1 = vPrec.coordinate;
          Point2D.Double v2 = v.coordinate;
          double a = Math.atan((v1.y - v2.y) / (v1.x - v2.x));
          if (v2.x < v1.x) a = Math.PI + a;
          double aDeg = Math.toDegrees(a);
          return aDeg < 0 ? aDeg + 360 : aDeg;

        }
        lunghezzaParziale = lunghezzaParziale + d;
        vPrec = v;
      }
    }
    return 0;
  }

  /**
   * A handle at a segment midpoint, drawn as a red "x".
   */
  static class NuovoVerticeArcoSchema {

    Point2D.Double coordinate = new Point2D.Double();
    public final static int dimensioni = 12;
    int indice;
    Shape shape = null;
    public ArcoSchema am;

    void disegna(Graphics2D g2d) {
      if (this.shape == null) {
        shape = shape();
      }
      AffineTransform at = g2d.getTransform();
      Color c = g2d.getColor();
      g2d.translate(coordinate.x, coordinate.y);
      g2d.setColor(Color.red);
      g2d.fill(shape);
      g2d.setColor(c);
      g2d.setTransform(at);
    }

    public NuovoVerticeArcoSchema(ArcoSchema am, Point2D.Double c, int indice) {
      coordinate.x = c.x;
      coordinate.y = c.y;
      this.indice = indice;
      this.am = am;
    }

    // Croce a forma di "x" con estremità arrotondate
    private static Shape shape() {
      GeneralPath gp = new GeneralPath();

      // Integer division gives ±6, so the two diagonals span a 12x12 square; stroking them with
      // width 4 and round caps turns the lines into a fillable outline.
      gp.moveTo(dimensioni / 2, dimensioni / 2);
      gp.lineTo(-dimensioni / 2, -dimensioni / 2);

      gp.moveTo(dimensioni / 2, -dimensioni / 2);
      gp.lineTo(-dimensioni / 2, dimensioni / 2);

      Stroke round = new BasicStroke((float) dimensioni / 3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

      return round.createStrokedShape(gp);
    }

    public boolean contienePunto(Point2D.Double p) {
      if (shape == null) {
        shape = shape();
      }
      Point2D.Double p2 = new Point2D.Double(p.x - coordinate.x, p.y - coordinate.y);
      return shape.getBounds2D().contains(p2);
    }
  }

  public void setSortDatiLinea(DatiLinea dl) {
    this.sortDatiLinea = dl;
  }

  public DatiLinea getSortDatiLinea() {
    return this.sortDatiLinea;
  }

  public int compareTo(Object o) {
    ArcoSchema am = (ArcoSchema) o;
    try {
      // Any failure, such as a null sort line, makes this arc compare as greater.
      return getSortDatiLinea().compareTo(am.getSortDatiLinea());
    } catch (Throwable t) { return 1; }
  }

  }
