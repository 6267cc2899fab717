/*
 * Each stop belongs to one ArcoSchema and knows only its index progressiva along it. disegna
 * computes the position from the arc's vertices on first use and keeps it in coordinate. resetta
 * clears that cached position so the next draw recomputes it. The circle's size scales with the
 * panel's scalaFermate, and its outline takes the tract's colour or the default.
 */
package com.cymelia.schemaLinee;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Intermediate stop of an arc of the diagram, drawn as a small circle on the polyline at
 * progressiva/(nFermate + 1) of its length. The position is cached until resetta.
 */
public class FermataSchema {

  private static final double DIMENSIONI_FERMATA_DEFAULT = 40;
  private static final Color COLORE_INTERNO = Color.WHITE;

  ArcoSchema am;
  int progressiva;
  double dimensioniFermata = DIMENSIONI_FERMATA_DEFAULT;

  private Point2D.Double coordinate = null;

  public FermataSchema(ArcoSchema am, int progressiva) {
    this.am = am;
    this.progressiva = progressiva;
  }

  void setDimensioniFermata(double dimensioniFermata) {
    this.dimensioniFermata = dimensioniFermata;
  }

  void resetta() {
    coordinate = null;
  }

  /**
   * Same walk along the polyline as the arc labels, in units of one stop spacing.
   */
  private void calcolaCoordinate() {
    // ratio is the length of one stop spacing. For example, a polyline 300 long with 2 stops gives
    // 100, so stop 1 lies 100 units along it.
    double ratio = am.getLunghezzaTotaleSpezzata() / (double) (am.nFermate + 1);
    double lCorretto = 0;
    for (int i = 0; i < am.vertici.size() - 1; i++) {
      ArcoSchema.VerticeArcoSchema v1 = am.vertici.get(i);
      ArcoSchema.VerticeArcoSchema v2 = am.vertici.get(i + 1);
      double deltaCorretto = v1.coordinate.distance(v2.coordinate) / ratio;
      // Segment lengths are counted in spacings. With two segments of 150 and ratio 100, stop 2
      // misses the first segment (0 to 1.5) and falls in the second (1.5 to 3), a third of the way
      // along it.
      if (lCorretto <= progressiva && lCorretto + deltaCorretto >= progressiva) {
        coordinate = new Point2D.Double(
                v1.coordinate.x + (v2.coordinate.x - v1.coordinate.x) * (progressiva - lCorretto) / deltaCorretto,
                v1.coordinate.y + (v2.coordinate.y - v1.coordinate.y) * (progressiva - lCorretto) / deltaCorretto);
        return;
      }
      lCorretto = lCorretto + deltaCorretto;
    }
    // When no segment contains the stop, for instance with fewer than two vertices, the first
    // vertex is used.
    coordinate = new Point2D.Double(am.vertici.getFirst().coordinate.x, am.vertici.getFirst().coordinate.y);
  }

  public void disegna(Graphics2D g2d) {
    if (coordinate == null) {
      calcolaCoordinate();
    }
    double d = dimensioniFermata * am.prm.scalaFermate;
    // A size of zero or less, such as scalaFermate 0, draws nothing.
    if (d <= 0) {
      return;
    }
    Color c = g2d.getColor();
    Stroke s = g2d.getStroke();
    Ellipse2D.Double cerchio = new Ellipse2D.Double(coordinate.x - d / 2, coordinate.y - d / 2, d, d);
    g2d.setColor(COLORE_INTERNO);
    g2d.fill(cerchio);
    g2d.setColor(am.tratta.colore != null ? am.tratta.colore : TrattaSchema.COLORE_DEFAULT);
    // The outline width is a fifth of the diameter, so 40 at scale 1 gives 8.
    g2d.setStroke(new BasicStroke((float) (d / 5)));
    g2d.draw(cerchio);
    g2d.setStroke(s);
    g2d.setColor(c);
  }
}
