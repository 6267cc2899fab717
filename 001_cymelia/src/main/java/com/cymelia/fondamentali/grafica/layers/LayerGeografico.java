/*
 * Draws a map background made of tiles fetched by one of three tile downloaders. It also converts
 * between panel pixels, projected east/northing metres and latitude/longitude in degrees. Panel
 * points pass through trasformaPunto with the y sign flipped to become east/northing, and the
 * shared MercatorEllipticTransform turns those into radians and back. Each disegna call finds the
 * tile under the view centre, counts how many tile steps cover the view, and draws each tile
 * translated to its panel corner and scaled to its on-screen width. Scale is clamped to
 * SCALA_MINIMA..SCALA_MASSIMA by both setScala overloads and by wheel zoom, and layerChanged
 * repaints the panel.
 */
package com.cymelia.fondamentali.grafica.layers;

import com.cymelia.fondamentali.conversioneCoordinate.CoordTransform;
import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;
import com.cymelia.fondamentali.conversioneCoordinate.MercatorEllipticTransform;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.layers.geo.BoundingBox;
import com.cymelia.fondamentali.grafica.layers.geo.EastNorthing;
import com.cymelia.fondamentali.grafica.layers.geo.GoogleMapsTileDownloader;
import com.cymelia.fondamentali.grafica.layers.geo.LayerChangeListener;
import com.cymelia.fondamentali.grafica.layers.geo.NoMapTileDownloader;
import com.cymelia.fondamentali.grafica.layers.geo.OpenStreetMapTileDownloader;
import com.cymelia.fondamentali.grafica.layers.geo.TileData;
import com.cymelia.fondamentali.grafica.layers.geo.TileDownloader;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;

public class LayerGeografico extends LayerGrafico implements LayerChangeListener {

    public NoMapTileDownloader noMapTileDownloader;
    public GoogleMapsTileDownloader googleMapsTileDownloader;
    public OpenStreetMapTileDownloader openStreetMapTileDownloader;

    /**
     * The downloader in use; it starts as noMapTileDownloader, and its coordTransform is the one
     * that disegna and the latitude/longitude getters read.
     */
    public TileDownloader tileDownloader;
    /**
     * Pixel size of a tile, taken from the central tile on each disegna and passed to every
     * disegnaTile call in that pass.
     */
    private int tileSizeX;
    private int tileSizeY;

    /**
     * Passed unchanged to findTile when the central tile is chosen.
     */
    private boolean approssimazioneZoom;

    private EastNorthing p1;
    private EastNorthing p2;

    // dati per la gestione delle proiezioni
    private CoordTransform coordTransform;

    private static double LATITUDINE_PREDEFINITA_CENTRO = 45.9504269262806;
    private static double LONGITUDINE_PREDEFINITA_CENTRO = 13.6042093571771;
    private static double SCALA_PREDEFINITA = 1.0 / 3000.0;
    /**
     * Bounds applied by both setScala overloads and by zoomSuPunto; the x and y limits are checked
     * separately.
     */
    private static Point2D.Double SCALA_MASSIMA = new Point2D.Double(1.0, 1.0);
    private static Point2D.Double SCALA_MINIMA = new Point2D.Double(0.000116, 0.000116);

    /**
     * null finché non viene ricalcolata
     */
    private Double scalaGeografica = null;

    public LayerGeografico(final PannelloGrafico pannelloGrafico) {
        super(pannelloGrafico);
        noMapTileDownloader = new NoMapTileDownloader(pannelloGrafico, this);
        googleMapsTileDownloader = new GoogleMapsTileDownloader(pannelloGrafico, this);
        openStreetMapTileDownloader = new OpenStreetMapTileDownloader(pannelloGrafico, this);
        tileDownloader = noMapTileDownloader;
        coordTransform = new MercatorEllipticTransform();
        // One MercatorEllipticTransform instance is shared by the layer and all three downloaders,
        // so switching tileDownloader keeps the same projection.
        noMapTileDownloader.coordTransform = coordTransform;
        openStreetMapTileDownloader.coordTransform = coordTransform;
        googleMapsTileDownloader.coordTransform = coordTransform;
        setProjection(coordTransform);
        setScalaMassima(SCALA_MASSIMA);
        setScalaMinima(SCALA_MINIMA);
        // Centres on the default point at scale 0.2; this must follow the two limit setters, since
        // setScala clamps against them.
        centraSu(LATITUDINE_PREDEFINITA_CENTRO, LONGITUDINE_PREDEFINITA_CENTRO);
        // With the back buffer off, the corner helpers use the real panel corners (0,0) and
        // (width,height).
        setUsaBackBuffer(false);
    }

    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        return new HashSet<>();
    }

    public CoordTransform getCoordTransform() {
        return coordTransform;
    }

    public double getLatitudine(final EastNorthing en) {
        // inverse yields radians with Y as latitude, converted to degrees here; getLongitudine
        // does the same with X.
        Coordinate c = tileDownloader.coordTransform.inverse(en);
        return Math.toDegrees(c.getY());
    }

    public double getLongitudine(final EastNorthing en) {
        Coordinate c = tileDownloader.coordTransform.inverse(en);
        return Math.toDegrees(c.getX());
    }

    /**
     * Inverse of the two getters above: degrees go to radians, longitude as X and latitude as Y,
     * and are then forward-projected to metres.
     */
    public EastNorthing getEastNorthing(final double latitudine, final double longitudine) {
        Coordinate c = new Coordinate();
        c.setX(Math.toRadians(longitudine));
        c.setY(Math.toRadians(latitudine));
        return new EastNorthing(coordTransform.forward(c));
    }

    /**
     *
     * @param ct
     * @return la proiezione corrente se diversa da ct, altrimenti null
     */
    public CoordTransform setProjection(final CoordTransform ct) {
        // Compares projections by name only: it returns null when ct has the same name as the
        // active downloader's transform and otherwise returns that transform; no field is changed.
        if (tileDownloader.coordTransform.getName().equals(ct.getName())) {
            return null;
        }

        return tileDownloader.coordTransform;
    }

    public EastNorthing getEastNorthingFromPointOnPanel(final java.awt.geom.Point2D.Double p) {
        // Panel y grows downward while northing grows upward, so y is negated before the layer
        // transform; getPointOnPanel negates it again after the inverse.
        Point2D.Double p2 = new Point2D.Double(p.x, -p.y);
        Point2D.Double p3 = trasformaPunto(p2);
        return new EastNorthing(p3.x, p3.y);
    }

    public Point2D.Double getPointOnPanel(final EastNorthing en) {
        Point2D.Double p = new Point2D.Double(en.getX(), en.getY());
        Point2D.Double p2 = antitrasformaPunto(p);
        return new Point2D.Double(p2.x, -p2.y);
    }

    /**
     * @param p il punto da trasformare
     * @return il punto trasformato
     */
    @Override
    public Point2D.Double trasformaPunto(final Point2D.Double p) {
        final AffineTransform at = new AffineTransform(getTransform());
        // AffineTransform.scale concatenates on the right, so the two calls divide the x linear
        // factor by its own value squared. With m00 = 0.5 the composite factor becomes 2, the
        // reciprocal of the layer scale, and the translation is left as it was.
        at.scale(1.0 / getTransform().getScaleX(), 1.0 / getTransform().getScaleY());
        at.scale(1.0 / getTransform().getScaleX(), 1.0 / getTransform().getScaleY());
        final Point2D temp = at.transform(p, null);
        return new Point2D.Double(temp.getX(), temp.getY());
    }

    /**
     * @param p il punto da antitrasformare
     * @return il punto antitrasformato
     */
    @Override
    public Point2D.Double antitrasformaPunto(final Point2D.Double p) {
        final AffineTransform at = new AffineTransform(getTransform());
        at.scale(1.0 / getTransform().getScaleX(), 1.0 / getTransform().getScaleY());
        at.scale(1.0 / getTransform().getScaleX(), 1.0 / getTransform().getScaleY());
        Point2D temp;
        try {
            // Returns null when the composite matrix cannot be inverted, for example when a scale
            // factor is zero.
            temp = at.inverseTransform(p, null);
        } catch (final NoninvertibleTransformException ex) {
            return null;
        }
        return new Point2D.Double(temp.getX(), temp.getY());
    }

    @Override
    protected void trasla(double deltaX, double deltaY) {
        // Pixel deltas become map-unit offsets by dividing by the current scale, with x negated:
        // at scale 0.5 a drag of (10, 10) reaches the superclass as (-20, 20).
        super.trasla(-deltaX / getScalaX(), deltaY / getScalaY());
    }

    @Override
    public boolean isPrintable() {
        return true;
    }

    @Override
    public boolean isOggettiGraficiModificati() {
        return false;
    }

    @Override
    public void zoomSuPunto(int notches, Point p) {
        final Point2D.Double pCentrale = new Point2D.Double(
            pannelloGrafico.getWidth() / 2d, pannelloGrafico.getHeight() / 2d);

        final EastNorthing enCentrale = getEastNorthingFromPointOnPanel(pCentrale);
        final EastNorthing enMouse = getEastNorthingFromPointOnPanel(new Point2D.Double(p.x, p.y));

        // Each notch multiplies the scale by 0.9, so 2 notches give 0.81 and -1 gives about 1.11.
        double ratioX = Math.pow(1.0 - 0.1, notches);
        double ratioY = Math.pow(1.0 - 0.1, notches);
        double scalaX = getScalaX() * ratioX;
        double scalaY = getScalaY() * ratioY;
        if (scalaX > getScalaMassima().x) {
            scalaX = getScalaMassima().x;
        }
        if (scalaX < getScalaMinima().x) {
            scalaX = getScalaMinima().x;
        }
        if (scalaY > getScalaMassima().y) {
            scalaY = getScalaMassima().y;
        }
        if (scalaY < getScalaMinima().y) {
            scalaY = getScalaMinima().y;
        }

        // The ratios are recomputed after clamping so the centre shift below matches the scale
        // actually applied; at a limit the ratio becomes 1 and the centre does not move.
        ratioX = scalaX / getScalaX();
        ratioY = scalaY / getScalaY();
        setScala(scalaX, scalaY);

        final EastNorthing enCentrale2 = new EastNorthing();
        // Keeps the map point under the mouse fixed: with centre x 1000, mouse x 1100 and ratio
        // 0.5, the new centre x is 1100 + (-100)/0.5 = 900.
        enCentrale2.setX(enMouse.getX() + (enCentrale.getX() - enMouse.getX()) / ratioX);
        enCentrale2.setY(enMouse.getY() + (enCentrale.getY() - enMouse.getY()) / ratioY);
        centraSu(enCentrale2);
    }

    @Override
    public void setScala(double scala) {
        // This single-value overload clamps only against the x limits.
        if (scala > getScalaMassima().x) {
            scala = getScalaMassima().x;
        }
        if (scala < getScalaMinima().x) {
            scala = getScalaMinima().x;
        }
        super.setScala(scala);
    }

    @Override
    public void setScala(double scalaX, double scalaY) {
        if (scalaX > getScalaMassima().x) {
            scalaX = getScalaMassima().x;
        }
        if (scalaX < getScalaMinima().x) {
            scalaX = getScalaMinima().x;
        }
        if (scalaY > getScalaMassima().y) {
            scalaY = getScalaMassima().y;
        }
        if (scalaY < getScalaMinima().y) {
            scalaY = getScalaMinima().y;
        }
        super.setScala(scalaX, scalaY);
    }

    public EastNorthing getENAltoSX() {
        Point2D.Double pAltoSx;
        final Dimension dim = getDimensioniPannello();
        // With the back buffer on, this method and getENBassoDX both take the point two thirds
        // across and two thirds down the panel; otherwise the real panel corners are used.
        if (isUsaBackBuffer()) {
            pAltoSx = new Point2D.Double(2.0 * dim.width / 3.0, 2.0 * dim.height / 3.0);
        } else {
            pAltoSx = new Point2D.Double(0, 0);
        }
        return getEastNorthingFromPointOnPanel(pAltoSx);
    }

    public EastNorthing getENBassoDX() {
        Point2D.Double pBassoDx;
        final Dimension dim = getDimensioniPannello();
        if (isUsaBackBuffer()) {
            pBassoDx = new Point2D.Double(2.0 * dim.width / 3.0, 2.0 * dim.height / 3.0);
        } else {
            pBassoDx = new Point2D.Double(dim.width, dim.height);
        }
        return getEastNorthingFromPointOnPanel(pBassoDx);
    }

    @Override
    public void disegna(final Graphics2D g2d) {
        // Clears the cached geographic scale so the next getScalaGeografica recomputes it for the
        // scale being drawn.
        scalaGeografica = null;
        if (tileDownloader.coordTransform == null) {
            return;
        }
        final EastNorthing enAltoSx = getENAltoSX();
        final EastNorthing enBassoDx = getENBassoDX();
        final EastNorthing enCentrale = new EastNorthing(
            (enAltoSx.getX() + enBassoDx.getX()) / 2, (enAltoSx.getY() + enBassoDx.getY()) / 2);
        // The view centre is unprojected to radians, and findTile picks the tile containing it for
        // a resolution of 1/scaleX map units per pixel.
        final Coordinate c = tileDownloader.coordTransform.inverse(enCentrale);
        final TileData tileCentrale = tileDownloader.findTile(
            c, 1.0 / getScalaX(), approssimazioneZoom);
        final BoundingBox bbCentrale = tileCentrale.getBoundingBox();
        // calcolo i lati del rettangolo in metri
        EastNorthing enAltoSxTileCentrale = getEastNorthing(bbCentrale.north, bbCentrale.west);
        EastNorthing enBassoDxTileCentrale = getEastNorthing(bbCentrale.south, bbCentrale.east);
        // Tile width and height in metres, taken from the projected north-west and south-east
        // corners of the tile's bounding box.
        final double deltaEnX = Math.abs(enBassoDxTileCentrale.getX() - enAltoSxTileCentrale.getX());
        final double deltaEnY = Math.abs(enAltoSxTileCentrale.getY() - enBassoDxTileCentrale.getY());
        // determino quante tile precedenti devo disegnare
        int minDeltaX = -1;
        int maxDeltaX = 1;
        int minDeltaY = -1;
        int maxDeltaY = 1;
        final int maxAbsVal = 100;
        tileSizeX = tileCentrale.getTileSize();
        tileSizeY = tileCentrale.getTileSize();

        EastNorthing en = new EastNorthing(enAltoSxTileCentrale);
        // Each of these loops steps one tile width or height at a time until the walked corner
        // passes the matching view edge. They start one tile beyond the central tile and stop at
        // 100 steps either way.
        while (en.getX() > enAltoSx.getX() && Math.abs(minDeltaX) < maxAbsVal) {
            en.setX(en.getX() - deltaEnX);
            --minDeltaX;
        }
        while (en.getY() > enBassoDx.getY() && Math.abs(minDeltaY) < maxAbsVal) {
            en.setY(en.getY() - deltaEnY);
            --minDeltaY;
        }
        en = new EastNorthing(enBassoDxTileCentrale);
        while (en.getX() < enBassoDx.getX() && Math.abs(maxDeltaX) < maxAbsVal) {
            en.setX(en.getX() + deltaEnX);
            ++maxDeltaX;
        }
        while (en.getY() < enAltoSx.getY() && Math.abs(maxDeltaY) < maxAbsVal) {
            en.setY(en.getY() + deltaEnY);
            ++maxDeltaY;
        }

        // Nothing is drawn when the tile grid would hold 1000 cells or more.
        if (Math.abs((minDeltaX - maxDeltaX) * (minDeltaY - maxDeltaY)) < 1000) {
            // The arrays are indexed from 0 by subtracting minDeltaX and minDeltaY from the tile
            // offsets.
            final Point2D.Double[][] pointsOnPanel1
                = new Point2D.Double[Math.abs(minDeltaX - maxDeltaX) + 1][Math.abs(minDeltaY - maxDeltaY) + 1];
            final Point2D.Double[][] pointsOnPanel2
                = new Point2D.Double[Math.abs(minDeltaX - maxDeltaX) + 1][Math.abs(minDeltaY - maxDeltaY) + 1];

            for (int deltaX = minDeltaX; deltaX <= maxDeltaX; ++deltaX) {
                for (int deltaY = minDeltaY; deltaY <= maxDeltaY; ++deltaY) { {
                        final TileData td = tileDownloader.getTileDataInstance();
                        td.zoom = tileCentrale.zoom;
                        td.x = tileCentrale.x + deltaX;
                        td.y = tileCentrale.y + deltaY;
                        EastNorthing enTile = new EastNorthing(
                            enAltoSxTileCentrale.getX() + (-1 + deltaX) * deltaEnX, enAltoSxTileCentrale.getY() + (1 - deltaY) * deltaEnY);
                        // pointsOnPanel2 holds the corner one tile west and one tile north of the
                        // pointsOnPanel1 corner, so their x difference is one tile width in panel
                        // pixels.
                        pointsOnPanel2[deltaX - minDeltaX][deltaY - minDeltaY] = getPointOnPanel(enTile);
                        enTile = new EastNorthing(
                            enAltoSxTileCentrale.getX() + deltaX * deltaEnX, enAltoSxTileCentrale.getY() - deltaY * deltaEnY);
                        pointsOnPanel1[deltaX - minDeltaX][deltaY - minDeltaY] = getPointOnPanel(enTile);
                    }
                }
            }
            // Only the inner cells are drawn; the outermost ring filled in the loop above is
            // skipped here.
            for (int deltaX = minDeltaX + 1; deltaX < maxDeltaX; ++deltaX) {
                for (int deltaY = minDeltaY + 1; deltaY < maxDeltaY; ++deltaY) {
                    final TileData td = tileDownloader.getTileDataInstance();
                    td.zoom = tileCentrale.zoom;
                    td.x = tileCentrale.x + deltaX;
                    td.y = tileCentrale.y + deltaY;
                    final Point2D.Double p2 = pointsOnPanel2[deltaX - minDeltaX][deltaY - minDeltaY];
                    final Point2D.Double p1 = pointsOnPanel1[deltaX - minDeltaX][deltaY - minDeltaY];
                    final java.awt.geom.AffineTransform at = g2d.getTransform();
                    // Drawing switches to the panel's initial transform so that p1, already in
                    // panel pixels, places the tile; the saved transform is restored after each
                    // tile.
                    g2d.setTransform(pannelloGrafico.getTrasformataIniziale());
                    g2d.translate(p1.x, p1.y);
                    // Image-to-panel factor: a 256-pixel tile whose corners lie 128 panel pixels
                    // apart is drawn at 0.5.
                    final double scale = 1.0 / Math.abs(tileSizeX / (p2.x - p1.x));
                    disegnaTile(g2d, td, scale);
                    g2d.setTransform(at);
                }
            }
        }
    }

    public void setApprossimazioneZoom(final boolean az) {
        approssimazioneZoom = az;
    }

    private void disegnaTile(final Graphics2D g2d, final TileData td, final double scale) {
        tileDownloader.disegnaImmagine(g2d, td, tileSizeX, tileSizeY, scale);
    }

    @Override
    public void layerChanged() {
        // Listener callback for the downloaders registered in the constructor. Invalidating the
        // back buffer before the repaint makes the next paint draw the tiles again instead of
        // reusing earlier content.
        invalidaBackBuffer(false);
        pannelloGrafico.repaint();
    }

    public void centraSu(final double latitudine, final double longitudine) {
        // Uses scale 0.2 on both axes, which lies inside the clamp range.
        centraSu(getEastNorthing(latitudine, longitudine), 0.2, 0.2);
    }

    public void centraSu(final EastNorthing en, final double scalaX, final double scalaY) {
        setScala(scalaX, scalaY);
        centraSu(en);
    }

    public void centraSu(final EastNorthing newCentro) {
        final EastNorthing nuovoCentro = new EastNorthing(newCentro.getX(), newCentro.getY());
        final double scala = getScalaX();
        final Dimension dim = getDimensioniPannello();
        final Point2D.Double pAltoSx = new Point2D.Double(0.0, 0.0);
        final Point2D.Double pBassoDx = new Point2D.Double(dim.width, dim.height);
        final EastNorthing enAltoSx = getEastNorthingFromPointOnPanel(pAltoSx);
        final EastNorthing enBassoDx = getEastNorthingFromPointOnPanel(pBassoDx);
        final double deltaX = Math.abs(enAltoSx.getX() - enBassoDx.getX());
        final double deltaY = Math.abs(enAltoSx.getY() - enBassoDx.getY());
        // Moves from the wanted centre to the top-left corner by half the visible span, measured
        // at the current scale; y is added because northing grows upward.
        nuovoCentro.setX(nuovoCentro.getX() - deltaX / 2.0);
        nuovoCentro.setY(nuovoCentro.getY() + deltaY / 2.0);
        // The offsets are written while the scale is 1.0, and the saved scale is reapplied after
        // them; this order keeps the offsets from being set under the old scale.
        setScala(1.0);
        setOffsetX(nuovoCentro.getX());
        setOffsetY(nuovoCentro.getY());
        setScala(scala);
    }

    @Override
    public void close() {
        // All three downloaders are closed, not only the active one.
        noMapTileDownloader.close();
        googleMapsTileDownloader.close();
        openStreetMapTileDownloader.close();
    }

    public double getScalaGeografica() {
        // Lazy: the value is computed on the first read after disegna clears it.
        if (scalaGeografica == null) {
            aggiornaScalaGeografica();
        }
        return scalaGeografica;
    }

    private void aggiornaScalaGeografica() {
        Point2D.Double pAltoSx;
        Point2D.Double pBassoDx;
        final Dimension dim = getDimensioniPannello();
        if (tileDownloader.coordTransform == null) {
            return;
        }
        if (isUsaBackBuffer()) {
            pAltoSx = new Point2D.Double(2.0 * dim.width / 3.0, 2.0 * dim.height / 3.0);
            pBassoDx = new Point2D.Double(2.0 * dim.width / 3.0, 2.0 * dim.height / 3.0);
        } else {
            pAltoSx = new Point2D.Double(0, 0);
            pBassoDx = new Point2D.Double(dim.width, dim.height);
        }
        final EastNorthing enAltoSx = getEastNorthingFromPointOnPanel(pAltoSx);
        final EastNorthing enBassoDx = getEastNorthingFromPointOnPanel(pBassoDx);
        // Panel pixels per metre across the view, divided by 15: 1500 pixels over 3000 metres
        // gives 0.5 / 15, about 0.033.
        scalaGeografica = dim.width / (enBassoDx.getX() - enAltoSx.getX()) / 15.0;
    }

}
