/*
 * Draws a text label at the middle of an arc's polyline, rotated along the arc and kept upright.
 * Position and angle are computed lazily and cached until resetta clears them. The text gets an
 * arrow whose side depends on the arc's direction and on isArcoDiretto. Non-simple labels are
 * pushed to one side of the line, chosen by the arrow and isArcoMarciaDestra.
 */
package com.cymelia.schemaLinee;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class EtichettaArcoSchema {
  ArcoSchema am;
  
  /**
   * Together with the arrow direction, this selects which side of the line a non-simple label is
   * shifted to.
   */
  private boolean isArcoMarciaDestra;
  private boolean isArcoDiretto;
  /**
   * Simple labels show plain text with no arrow and are not pushed off the line.
   */
  private boolean isArcoSemplice;
  
  private Point2D.Double coordinate = null;
  private Double angolo = null;
  
  protected Shape shape = null;  // shape del testo
  private String testo; //testo dell'etichetta
  private String testoCompleto;
  
  private static double DISTANZA_DA_ARCO = 10;
  
  private Font font = new Font("Arial", 0, 12);
  
  private Color colore;
  private Color coloreBackground = new Color(240, 240, 240, 200);

  public EtichettaArcoSchema (ArcoSchema am, String testo, boolean isArcoSemplice, boolean isArcoDiretto, boolean isArcoMarciaDestra, Color colore, Color coloreBackground) {
    this.am = am;
    this.isArcoMarciaDestra = isArcoMarciaDestra;
    this.isArcoSemplice = isArcoSemplice;
    this.isArcoDiretto = isArcoDiretto;
    this.testo = testo;
    this.colore = colore;
    if (coloreBackground!=null) this.coloreBackground = coloreBackground;
  }
  
  public EtichettaArcoSchema (ArcoSchema am, String testo, boolean isArcoSemplice, boolean isArcoDiretto, boolean isArcoMarciaDestra, Color colore) {
    this(am,testo, isArcoSemplice, isArcoDiretto, isArcoMarciaDestra, colore, null);
  }
  
  private void aggiornaShape(Graphics2D g2d) {
    AffineTransform at = g2d.getTransform();
    // Identity transform so the glyph outline is in unscaled font units, independent of the
    // current zoom.
    g2d.setTransform(new AffineTransform());
    GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), testoCompleto);
    Shape shapeTesto = gv.getOutline();
    AffineTransform at2 = new AffineTransform();
    shape = at2.createTransformedShape(shapeTesto);

    g2d.setTransform(at);
  }
  
  protected void calcolaCoordinateEAngolo() {
    //Calcolo la lunghezza della spezzata
    double lunghezzaTotaleSpezzata = am.getLunghezzaTotaleSpezzata();
    //Determino la posizione centrale
    double p = 0.5D * (am.nFermate + 1);
    
    double ratio = lunghezzaTotaleSpezzata / (double) (am.nFermate + 1);
    double lCorretto = 0;
    ArcoSchema.VerticeArcoSchema v1, v2;
    for (int i = 0; i < am.vertici.size() - 1; i++) {
      v1 = am.vertici.get(i);
      v2 = am.vertici.get(i + 1);
      double delta = Point2D.distance(v1.coordinate.x, v1.coordinate.y, v2.coordinate.x, v2.coordinate.y);
      // Converts segment length to progressive units. For example, with total length 400 and
      // nFermate=3, ratio=100; segments of 150 and 250 become 1.5 and 2.5, so p=2 lands 0.2 of the
      // way along the second segment.
      double deltaCorretto = delta / ratio;
      if (lCorretto <= p && lCorretto + deltaCorretto >= p) {
        coordinate = new Point2D.Double();
        coordinate.x = v1.coordinate.x + (v2.coordinate.x - v1.coordinate.x) * (p-lCorretto) / deltaCorretto;
        coordinate.y = v1.coordinate.y + (v2.coordinate.y - v1.coordinate.y) * (p-lCorretto) / deltaCorretto;
        angolo = Math.toRadians(am.getAngoloPuntoCentrale());
        return;
      }
      lCorretto = lCorretto + deltaCorretto;
    }
    // When no segment contains the midpoint, such as a polyline without segments, the label falls
    // back to the origin.
    coordinate = new Point2D.Double();
    angolo = Math.toRadians(am.getAngoloPuntoCentrale());
  }
  
  public void disegna(Graphics2D g2d) {
    if (coordinate==null||angolo==null) calcolaCoordinateEAngolo();
    
    Color oldC = g2d.getColor();
    
    AffineTransform at0 = g2d.getTransform();
    
    g2d.translate(coordinate.x, coordinate.y);
    
    double m = Math.tan(-angolo);
    if (Math.abs(m)<0.0001) m = 0.0001;
    double mOrtogonale = -1/m;
    
    double dx = DISTANZA_DA_ARCO / Math.sqrt(1+mOrtogonale*mOrtogonale);
    double dy = mOrtogonale * dx;
    
    double aDeg = Math.toDegrees(angolo);
    
    if (aDeg>180) {
      dx = -dx;
      dy = -dy;
    }
    
    // An angle in (90,270] means the arc points leftwards on screen, and isArcoDiretto flips the
    // result: at 0° on a direct arc the text becomes "testo -> ".
    boolean isFrecciaDestra = (aDeg>90 && aDeg<=270)^isArcoDiretto;

    String nuovoTesto = isArcoSemplice ? testo :(isFrecciaDestra) ? testo+" -> " : "<- "+testo ;
    // The glyph outline is rebuilt only when the displayed text changes.
    if (testoCompleto==null || !testoCompleto.equals(nuovoTesto)) {
      testoCompleto = isArcoSemplice ? testo : (isFrecciaDestra) ? testo+" -> " : "<- "+testo;
      shape=null;
    }
    
    if (shape==null) aggiornaShape(g2d);

    Rectangle2D b2d = shape.getBounds2D();
    // Background box with 3 units of padding on every side of the text.
    Rectangle2D b2d2 = new Rectangle2D.Double(b2d.getX()-3, b2d.getY()-3, b2d.getWidth()+6, b2d.getHeight()+6);
    
    g2d.translate(-b2d2.getWidth()/2, b2d.getHeight()/2);
    
    // Keeps text upright: angles between 90 and 270 are turned by 180, e.g. 200° becomes -20 and
    // 30° becomes -30, and the rotation then uses the negated value.
    double aRistretto = (aDeg>=90 && aDeg<270) ? 180-aDeg : -aDeg;
    g2d.rotate(Math.toRadians(-aRistretto),b2d2.getWidth()/2,b2d2.getHeight()/2);

    boolean isTraslaSinistra = isFrecciaDestra && !isArcoMarciaDestra || !isFrecciaDestra && isArcoMarciaDestra;
    
    // Non-simple labels move DISTANZA_DA_ARCO plus half the route thickness to one side; simple
    // labels instead get a shift of 0.7·sin(angle)·box height.
    g2d.translate(0, isArcoSemplice ? 0: isTraslaSinistra ? -DISTANZA_DA_ARCO : DISTANZA_DA_ARCO);
    final float fattoreSeno = 0.7f;
    g2d.translate(0, isArcoSemplice ? fattoreSeno*Math.sin(angolo)*b2d2.getHeight() : isTraslaSinistra ? -am.tratta.spessore/2 : am.tratta.spessore/2 );
  
    g2d.setColor(coloreBackground);
    g2d.fill(b2d2);
    
    // Outline and text colour comes from the label's own colour, then the route's, then the route
    // default.
    if (this.colore!=null) g2d.setColor(colore);
      else if (am.tratta.colore!=null) g2d.setColor(am.tratta.colore);
      else g2d.setColor(TrattaSchema.COLORE_DEFAULT);

    g2d.draw(b2d2);
    
    g2d.fill(shape);

    g2d.setTransform(at0);
    
    g2d.setColor(oldC);
  }

  
  /**
   * Clears the cached position and angle so the next disegna recomputes them from the current
   * polyline.
   */
  void resetta() {
    coordinate = null;
    angolo = null;
  }
  
}
