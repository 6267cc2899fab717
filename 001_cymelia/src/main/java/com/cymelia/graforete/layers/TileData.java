/*
 * Common view of a map tile: indices, zoom, pixel size, bounds and cache address.
 */
package com.cymelia.graforete.layers;

public interface TileData {

    public BoundingBox tile2boundingBox();

    public int getTileDimension();

    public int getX();

    public int getY();

    public int getZoom();

    public String toAdresss(String mapType, boolean ridimensiona);
}
