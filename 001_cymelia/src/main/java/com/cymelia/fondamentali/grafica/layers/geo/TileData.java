/*
 * Identifies a map tile by zoom, column and row in the Web Mercator tile grid and converts between
 * grid and geographic coordinates. Subclasses supply the addresses, pixel size and descriptor.
 */
package com.cymelia.fondamentali.grafica.layers.geo;

public abstract class TileData {
    public int zoom;
    public int x;	// colonna della griglia
    public int y;	// riga della griglia
    
    public String mapType;	

    public TileData(int zoom, int x, int y, String mapType) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.mapType=mapType;
    }

    public abstract String getUniqueDescriptor();
    public abstract String getHttpAdress();
    public abstract String getLocalAdress(TileDownloader tileDownloader);
    public abstract int getTileSize();
    
    public BoundingBox getBoundingBox() {
        BoundingBox bb=new BoundingBox();
        
        // Rows grow southward, so row y gives the north edge and y+1 the south edge; at zoom 0,
        // rows 0 and 1 give about 85.05 degrees north and south.
        bb.north=TileData.getLatitudine(y, zoom);
        bb.south=TileData.getLatitudine(y + 1, zoom);
        bb.west=TileData.getLongitudine(x, zoom);
        bb.east=TileData.getLongitudine(x + 1, zoom);
        return bb;
    }

    private static final double getLongitudine(int x, int z) {
	return (double) x / Math.pow(2.0, z) * 360.0 - 180;
    }

    private static final double getLatitudine(int y, int z) {
	double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
	return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static TileData getTileNumber(final double lat, final double lon, final int zoom,TileDownloader tileDownloader) {
        TileData td=tileDownloader.getTileDataInstance();
        // lat and lon are in radians; lon 0 at zoom 1 gives floor(180/360*2)=1, lat 0 gives row
        // 2^(zoom-1), and 1<<zoom overflows from zoom 31.
        td.x = (int) Math.floor(   ( Math.toDegrees(lon) +180.0) / 360 * (1<<zoom)  ) ;
        td.y=(int)Math.floor(
                (1-Math.log(Math.tan(lat) + 1/Math.cos(lat))/Math.PI)/2
                * (1<<zoom));
        td.zoom=zoom;
        return td;
    }
}
