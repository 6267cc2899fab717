/*
 * Supplies blank map tiles without downloading or caching anything; each request builds a new
 * 256-pixel image. The Black map gets a black fill, and the White map gets a fully transparent
 * image. Tile addressing reuses OSMTileData and a Mercator transform, so tile choice matches the
 * OSM downloader.
 */
package com.cymelia.graforete.layers;

import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;
import com.cymelia.fondamentali.conversioneCoordinate.MercatorEllipticTransform;
import com.cymelia.graforete.EastNorthing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class NoMapTileDownloader extends TileDownloader {

    public enum NoMapMapName {

        White, Black
    }
    private LayerChangeListener layerChangeListener = null;
    private NoMapMapName mapName;

    public NoMapTileDownloader(LayerChangeListener layerChangeListener) {
        // Runs before layerChangeListener is assigned, so the constructor sends no change event.
        changeMapType(NoMapMapName.White);
        coordTransform = new MercatorEllipticTransform();
        this.layerChangeListener = layerChangeListener;
    }

    @Override
    public void clearCache() {
    }
    
    @Override
         public void closeThreads(){
         
    }

    public final void changeMapType(NoMapMapName mapName) {
        this.mapName = mapName;
        tileDimension = 256;
        if (layerChangeListener != null) {
            layerChangeListener.layerChanged();
        }
    }

    @Override
    public Image getTileAt(TileData osmTD, int ricorsioni) {
        // A new ABGR image starts with all pixels zero, that is fully transparent, which is what
        // White returns; ricorsioni is not used.
        BufferedImage i = new BufferedImage(tileDimension, tileDimension, BufferedImage.TYPE_4BYTE_ABGR);
        if (mapName == NoMapMapName.Black) {
            Graphics g = i.getGraphics();
            g.setColor(Color.black);
            g.fillRect(0, 0, tileDimension, tileDimension);
        }
        return i;
    }

    /**
     * Starts at zoom 1 and goes one level deeper until the tile around c, projected and divided by
     * scala, spans at most 256 on both axes. Each level roughly halves the span: 600 becomes about
     * 300, then 150. The 150 tile is returned, or the 300 one when eccesso is set.
     */
    @Override
    public TileData findCentralTile(Coordinate c, double scala, boolean eccesso) {
        int zoom = 1;
        double sizeX = 0;
        double sizeY = 0;
        OSMTileData osmTDprecedente = null;
        OSMTileData osmTD = null;
        do {
            osmTDprecedente = osmTD;
            osmTD = OSMTileData.getTileNumber(c.getY(), c.getX(), zoom);
            BoundingBox bb = osmTD.tile2boundingBox();
            Coordinate c1 = new Coordinate(Math.toRadians(bb.east), Math.toRadians(bb.north));
            Coordinate c2 = new Coordinate(Math.toRadians(bb.west), Math.toRadians(bb.south));
            EastNorthing p1 = new EastNorthing(coordTransform.forward(c1));
            EastNorthing p2 = new EastNorthing(coordTransform.forward(c2));
            sizeX = (p1.getX() - p2.getX()) / scala;
            sizeY = (p1.getY() - p2.getY()) / scala;
            zoom++;
        } while ((sizeX > osmTD.getTileDimension() || sizeY > osmTD.getTileDimension()));
        // If the first tile already fits there is no larger predecessor, so eccesso falls back to
        // it.
        if (eccesso && osmTDprecedente != null) {
            return osmTDprecedente;
        } else {
            return osmTD;
        }
    }

    @Override
    public TileData newTileData(int x, int y, int zoom) {
        OSMTileData osmTD = new OSMTileData();
        osmTD.xtile = x;
        osmTD.ytile = y;
        osmTD.zoom = zoom;
        return osmTD;
    }
}
