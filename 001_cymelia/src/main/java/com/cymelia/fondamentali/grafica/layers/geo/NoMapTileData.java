package com.cymelia.fondamentali.grafica.layers.geo;

/**
 * TileData di una mappa con colori indicati fissati (vengono ignorati gli indirizzi web e locali!)
 *
 */
public class NoMapTileData extends TileData
{
    
    public NoMapTileData(int zoom, int x, int y, String mapType)
    {
        super(zoom, x, y, mapType);
    }    
   
	@Override
	public String getHttpAdress()
	{
        // These tiles are drawn locally, so they have no web address and no cache path. Callers
        // must handle the null.
        return null;
	}

	@Override
	public String getLocalAdress(TileDownloader td)
	{
        return null;
	}

    @Override
    public String getUniqueDescriptor()
    {
        // The descriptor does not include the map type, so tiles of different colours or patterns
        // share a key.
        return "nomap"+this.x+","+this.y+","+this.zoom;
    }

    @Override
    public int getTileSize()
    {
        return 256;
    }    
}
