/*
 * Identifies one web-map tile by column, row and zoom, converts tile numbers to and from longitude
 * and latitude, and builds the remote address, disk path and cache keys that GMapsTileDownloader
 * uses.
 */
package com.cymelia.graforete.layers;

public class GMapsTileData implements TileData{
    
    public int xtile;//west to east
    public int ytile;//north to south
    public int zoom;
    
    public String toGMapsAddress(String mapType) {
        if(mapType.equals("h"))
            return "http://mt0.google.com/vt/lyrs=t@130,r@207509194&hl=en&x=" + xtile + "&y=" + ytile + "&z=" + zoom;
        return "http://mt0.google.com/vt/lyrs=" + mapType + "@169000000&hl=en&x=" + xtile + "&y=" + ytile + "&z=" + zoom;
    }
    
    public String getTileDir() {
        return zoom + "/" + xtile + "/" + ytile;
    }
    
    public String toAdresss(String mapType) {
        return zoom + "/" + xtile + "/" + ytile + "/" + mapType;
    }
    
    @Override
    public String toAdresss(String mapType,boolean ridimensiona) {
        // The parity of the column and row goes into the key, so the four children of one parent
        // get different keys; x=5, y=6, zoom 3, type m gives 3/5/6/m/1/20.
        if(ridimensiona)
            return zoom + "/" + xtile + "/" + ytile + "/" + mapType+"/"+xtile%2+"/2"+ytile%2;
        return toAdresss(mapType);
    }
    
   // lat e lon in radianti
   public static GMapsTileData getTileNumber(final double lat, final double lon, final int zoom)
    {
        GMapsTileData td=new GMapsTileData();
        // Example: at zoom 1, lat=lon=0 gives column floor(180/360*2)=1, and since ln(tan 0+1/cos
        // 0)=0, row floor(1/2*2)=1.
        td.xtile = (int)Math.floor( (Math.toDegrees(lon) + 180) / 360 * (1<<zoom) ) ;
        td.ytile = (int)Math.floor( (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1<<zoom) );
        td.zoom=zoom;
        return td;
    }
    
    @Override
    public BoundingBox tile2boundingBox() {
        BoundingBox bb = new BoundingBox();
        
        bb.north = tile2lat(ytile, zoom);
        // Rows grow southward, so the next row's top edge is this tile's south edge.
        bb.south = tile2lat(ytile + 1, zoom);
        bb.west = tile2lon(xtile, zoom);
        bb.east = tile2lon(xtile + 1, zoom);
        return bb;
    }

public static double tile2lon(int x, int z) {
   return x / Math.pow(2.0, z) * 360.0 - 180;
}

 public static double tile2lat(int y, int z) {
   // Row 0 gives n=π, about 85.05° north; row 2^(z-1) gives n=0, the equator.
   double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
   return Math.toDegrees(Math.atan(Math.sinh(n)));
}

    @Override
    public int getTileDimension() {
        return 256;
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
