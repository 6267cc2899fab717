/*
 * Google Maps tile that builds its web address, cache path and descriptor from zoom, x, y and a
 * map-type code.
 */
package com.cymelia.fondamentali.grafica.layers.geo;

/**
 * TileData di Google Maps
 *
 */
public class GoogleMapsTileData extends TileData
{
    
    public GoogleMapsTileData(int zoom, int x, int y, String mapType)
    {
        super(zoom, x, y, mapType);
    }    
   
	/**
	 * The hybrid code "h" gets a fixed layer parameter. Any other code is placed into the lyrs
	 * parameter unchanged.
	 */
	@Override
	public String getHttpAdress()
	{
        //restituisce l'indirizzo web della tile
        if (mapType.equals("h"))
            return "http://mt0.google.com/vt/lyrs=t@130,r@207509194&hl=en&x=" + x + "&y=" + y + "&z=" + zoom;
        else
            return "http://mt0.google.com/vt/lyrs=" + mapType + "@169000000&hl=en&x=" + x + "&y=" + y + "&z=" + zoom;
	}

	@Override
	public String getLocalAdress(TileDownloader td)
	{
        // Road-map tiles (code "m") are cached as png and the others as jpg. Example: satellite at
        // zoom 5, x 17, y 11 gives the cache directory followed by "5/17/11.jpg".
        String fileType = "jpg";
        if ("m".equals(this.mapType))
            fileType = "png";
        
        return td.getCacheDirectory() + this.zoom + "/" + this.x + "/" + this.y+"."+fileType;
	}	

    @Override
    public int getTileSize()
    {
        return 256;
    }

    /**
     * The map type is not part of this descriptor.
     */
    @Override
    public String getUniqueDescriptor()
    {
        return "GM"+this.x+","+this.y+","+this.zoom;
    }
    
}
