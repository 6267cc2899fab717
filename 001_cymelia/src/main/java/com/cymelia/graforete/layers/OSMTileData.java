/*
 * Identifies a map tile by zoom and x/y indices and converts between indices and degree bounds
 * using Web Mercator tile formulas. The address strings it builds serve as cache keys and as disk
 * and URL paths.
 */
package com.cymelia.graforete.layers;

public class OSMTileData implements TileData {

    public int xtile;
    public int ytile;
    public int zoom;

    @Override
    public String toAdresss(String mapType, boolean ridimensiona) {
        if (ridimensiona) {
            // The resized key also carries the parity of xtile and ytile, which selects the
            // quadrant of the parent tile that a scaled image shows.
            return zoom + "/" + xtile + "/" + ytile + "/" + mapType + "/" + (xtile % 2) + "/" + 2 + (ytile % 2);
        } else {
            return toAdresss(mapType);
        }
    }

    public String toAdresss(String mapType) {
        return zoom + "/" + xtile + "/" + ytile + "/" + mapType;
    }

    public String toAdresss() {
        return zoom + "/" + xtile + "/" + ytile;
    }

    @Override
    public int getTileDimension() {
        return 256;
    }

    @Override
    public BoundingBox tile2boundingBox() {
        BoundingBox bb = new BoundingBox();
        bb.north = tile2lat(ytile, zoom);
        bb.south = tile2lat(ytile + 1, zoom);
        bb.west = tile2lon(xtile, zoom);
        bb.east = tile2lon(xtile + 1, zoom);
        return bb;
    }

    public static double tile2lon(int x, int z) {
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    public static double tile2lat(int y, int z) {
        // For row 0 n equals π, giving about 85.05 degrees, the top edge of the Mercator grid at
        // every zoom.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static OSMTileData getTileNumber(double lat, double lon, int zoom) {
        OSMTileData td = new OSMTileData();
        // Latitude and longitude arrive in radians. Example: lat 0, lon 0, zoom 1 gives x =
        // floor(180/360·2) = 1 and y = floor((1−0)/2·2) = 1.
        td.xtile = (int) Math.floor((Math.toDegrees(lon) + 180) / 360 * (1 << zoom));
        td.ytile = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << zoom));
        td.zoom = zoom;
        return td;
    }

    @Override
    public int getX() {
        return xtile;
    }

    @Override
    public int getY() {
        return ytile;
    }

    @Override
    public int getZoom() {
        return zoom;
    }
}
