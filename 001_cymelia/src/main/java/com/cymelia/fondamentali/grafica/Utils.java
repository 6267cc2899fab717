package com.cymelia.fondamentali.grafica;

import com.cymelia.strutture.IDatiTipoDiArco;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Geometry helpers of the drawings (network graph, line diagrams, timetable graph), in panel
 * coordinates: x to the right, y downwards.
 */
public class Utils {

    /** Distance of a point from a segment. */
    public static double getDistanzaPuntoDaLinea(Point2D.Double p, Line2D.Double linea) {
        // Distance to the nearest point of the segment, endpoints included.
        return linea.ptSegDist(p);
    }

    /**
     * Distance of p from the segment a-b, or from the whole line through a and b when segmento is
     * false.
     */
    public static double getDistanzaPuntoDaLinea(Point2D.Double a, Point2D.Double b, Point2D.Double p, boolean segmento) {
        return segmento ? Line2D.ptSegDist(a.x, a.y, b.x, b.y, p.x, p.y) : Line2D.ptLineDist(a.x, a.y, b.x, b.y, p.x, p.y);
    }

    /** Whether the segments p1-p2 and p3-p4 cross or touch. */
    public static boolean isIntersezioneSegmenti(Point2D.Double p1, Point2D.Double p2, Point2D.Double p3, Point2D.Double p4) {
        // Segments that only touch at an end, or overlap on one line, count as crossing.
        return Line2D.linesIntersect(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y);
    }

    /**
     * The part of the segment inside the rectangle (Liang-Barsky), or null when the segment lies
     * wholly outside.
     */
    public static Line2D.Double clipLinea(double x1, double y1, double x2, double y2, Rectangle2D.Double r) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double t0 = 0;
        double t1 = 1;
        // One p/q pair for each edge, in the order left, right, top, bottom. Example: (0,0)-(10,0)
        // in x 2..6, y -1..1 gives t0 0.2 and t1 0.6, so the result is (2,0)-(6,0).
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x1 - r.x, r.x + r.width - x1, y1 - r.y, r.y + r.height - y1};
        for (int i = 0; i < 4; i++) {
            // The segment is parallel to this edge: it is wholly outside when it lies beyond the
            // edge, and otherwise unaffected by it.
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return null;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        // The entry point comes after the exit point, so the segment never enters the rectangle.
        if (t0 > t1) {
            return null;
        }
        return new Line2D.Double(x1 + t0 * dx, y1 + t0 * dy, x1 + t1 * dx, y1 + t1 * dy);
    }

    /**
     * The two paths that run beside the polyline, one on each side, at half the distance from it.
     * Path 0 is the one that starts nearer to primoPunto.
     *
     * @param altaQualita joins the offset segments where they meet; otherwise each offset segment
     * is drawn as it is
     */
    public static GeneralPath[] creaPathParalleli(LinkedList<Point2D.Double> punti, double distanza, boolean altaQualita, Point2D.Double primoPunto) {
        Map<Integer, List<Point2D.Double>> mapPunti = creaPuntiPathParalleli(punti, distanza, altaQualita, primoPunto);
        GeneralPath[] gp = new GeneralPath[2];
        for (int i = 0; i < 2; i++) {
            gp[i] = new GeneralPath();
            boolean primo = true;
            // A polyline with fewer than two distinct points gives empty lists and so empty paths.
            for (Point2D.Double p : mapPunti.get(i)) {
                if (primo) {
                    gp[i].moveTo(p.x, p.y);
                    primo = false;
                } else {
                    gp[i].lineTo(p.x, p.y);
                }
            }
        }
        return gp;
    }

    /** The points of the two paths of creaPathParalleli, under the keys 0 and 1. */
    public static Map<Integer, List<Point2D.Double>> creaPuntiPathParalleli(LinkedList<Point2D.Double> punti, double distanza, boolean altaQualita, Point2D.Double primoPunto) {
        List<Point2D.Double> destra = lato(punti, distanza / 2, altaQualita);
        List<Point2D.Double> sinistra = lato(punti, -distanza / 2, altaQualita);
        Map<Integer, List<Point2D.Double>> ret = new HashMap<>();
        // Without primoPunto, the right-hand path stays path 0.
        boolean scambia = primoPunto != null && !destra.isEmpty() && !sinistra.isEmpty()
                && sinistra.get(0).distance(primoPunto) < destra.get(0).distance(primoPunto);
        ret.put(0, scambia ? sinistra : destra);
        ret.put(1, scambia ? destra : sinistra);
        return ret;
    }

    /** The polyline moved sideways by d, to the right of its direction for positive d. */
    private static List<Point2D.Double> lato(List<Point2D.Double> punti, double d, boolean unisci) {
        List<Point2D.Double> ret = new ArrayList<>();
        for (int i = 0; i + 1 < punti.size(); i++) {
            Point2D.Double a = punti.get(i);
            Point2D.Double b = punti.get(i + 1);
            double lunghezza = a.distance(b);
            // A zero-length segment has no direction and would divide by zero.
            if (lunghezza == 0) {
                continue;
            }
            // With y downwards, (-dy, dx) points to the right of travel. Example: going right with
            // d = 2 gives (0, 2), which is below the segment.
            double nx = -(b.y - a.y) / lunghezza * d;
            double ny = (b.x - a.x) / lunghezza * d;
            Point2D.Double a1 = new Point2D.Double(a.x + nx, a.y + ny);
            Point2D.Double b1 = new Point2D.Double(b.x + nx, b.y + ny);
            if (ret.isEmpty()) {
                ret.add(a1);
            } else if (unisci && ret.size() >= 2) {
                // The last end point is replaced by the point where the previous offset line meets
                // this one, so the corner joins without a gap or overlap.
                Point2D.Double incrocio = intersezioneRette(ret.get(ret.size() - 2), ret.get(ret.size() - 1), a1, b1);
                if (incrocio != null) {
                    ret.set(ret.size() - 1, incrocio);
                } else {
                    ret.add(a1);
                }
            } else {
                ret.add(a1);
            }
            ret.add(b1);
        }
        return ret;
    }

    /** Where the line through a and b meets the line through c and d; null when parallel. */
    private static Point2D.Double intersezioneRette(Point2D.Double a, Point2D.Double b, Point2D.Double c, Point2D.Double d) {
        double den = (a.x - b.x) * (c.y - d.y) - (a.y - b.y) * (c.x - d.x);
        // Nearly parallel lines would meet far away, so they count as parallel.
        if (Math.abs(den) < 1e-9) {
            return null;
        }
        double t = ((a.x - c.x) * (c.y - d.y) - (a.y - c.y) * (c.x - d.x)) / den;
        return new Point2D.Double(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
    }

    /**
     * Whether the two parallel paths of an arc must be swapped so that the first, the direct one,
     * runs on the side of prevailing traffic: on the right of the direction of travel, or on the
     * left when sinistraPrevalente. The direction is given by the signs of its first segment: hor
     * "r", "c" or "l" and ver "d", "m" or "u" (y grows downwards); x and y hold the first point of
     * each path.
     *
     * @param dtda the arc's type, which does not change the side
     */
    public static boolean inverti(double[] x, double[] y, String hor, String ver, IDatiTipoDiArco dtda, boolean sinistraPrevalente) {
        // Any other string counts as no movement on that axis.
        double dx = hor.equals("r") ? 1 : hor.equals("l") ? -1 : 0;
        double dy = ver.equals("d") ? 1 : ver.equals("u") ? -1 : 0;
        // Right of the direction, with y downwards.
        double destraX = -dy;
        double destraY = dx;
        // The offset of path 0 from path 1, projected on the right-hand normal. Example: hor "r",
        // ver "m", so right is (0,1); y[0] - y[1] = 4 gives lato 4, and path 0 is on the right.
        double lato = (x[0] - x[1]) * destraX + (y[0] - y[1]) * destraY;
        // Zero, including the direction "c" with "m", counts as not on the right.
        boolean primoADestra = lato > 0;
        return sinistraPrevalente ? primoADestra : !primoADestra;
    }

    /**
     * Fits a straight line, by least squares, to the positions of a chain of places given in
     * order, some unknown (null); the unknown ones get the positions that the line gives for their
     * place in the chain.
     */
    public RegressioneLineare getRegressioneLineare(LinkedList<Point2D.Double> punti) {
        return new RegressioneLineare(punti);
    }

    /**
     * The line fitted by getRegressioneLineare.
     */
    public static class RegressioneLineare {

        private final List<Integer> indiciMancanti = new ArrayList<>();
        private double ax, bx, ay, by;

        RegressioneLineare(List<Point2D.Double> punti) {
            // Sums over the known positions only, keyed by their index i in the chain.
            double n = 0, si = 0, sii = 0, sx = 0, six = 0, sy = 0, siy = 0;
            for (int i = 0; i < punti.size(); i++) {
                Point2D.Double p = punti.get(i);
                if (p == null) {
                    indiciMancanti.add(i);
                    continue;
                }
                n++;
                si += i;
                // The cast keeps i * i from overflowing int.
                sii += (double) i * i;
                sx += p.x;
                six += i * p.x;
                sy += p.y;
                siy += i * p.y;
            }
            // den is zero exactly when there is at most one known position.
            double den = n * sii - si * si;
            // With no known position, a and b stay 0, so every unknown place gets (0,0).
            if (n == 0) {
                return;
            }
            if (den == 0) {
                // A single known position: every place goes there.
                ax = sx / n;
                ay = sy / n;
                return;
            }
            // Example: (0,0) at index 0 and (4,2) at index 2 give bx 2, ax 0, by 1, ay 0, so index
            // 1 gets (2,1).
            bx = (n * six - si * sx) / den;
            ax = (sx - bx * si) / n;
            by = (n * siy - si * sy) / den;
            ay = (sy - by * si) / n;
        }

        /** The position of the n-th unknown place of the chain, counting from 0. */
        public Point2D.Double getNthPoint(int n) {
            // n must be below the count of unknown places, or this throws
            // IndexOutOfBoundsException.
            int i = indiciMancanti.get(n);
            return new Point2D.Double(ax + bx * i, ay + by * i);
        }
    }
}
