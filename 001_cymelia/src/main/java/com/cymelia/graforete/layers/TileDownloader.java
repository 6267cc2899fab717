/*
 * Base for tile sources that also run as threads. tileDimension is static, so every instance and
 * ScaleImageThread share one tile size, set by each subclass constructor.
 */
package com.cymelia.graforete.layers;

import com.cymelia.fondamentali.conversioneCoordinate.CoordTransform;
import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;

import java.awt.Image;

public abstract class TileDownloader extends Thread {

    public CoordTransform coordTransform;
    public static int tileDimension;

    public abstract Image getTileAt(TileData td, int ricorsioni);

    public abstract TileData findCentralTile(Coordinate c, double scala, boolean eccesso);

    public abstract TileData newTileData(int x, int y, int zoom);

    public abstract void clearCache();
    
    public abstract void closeThreads();
}
