/*
 * Google Maps tile downloader whose map type, cache directory and maximum zoom are switched
 * together by modificaTipoMappa. The enum overload maps each constant to a name handled by the
 * string overload.
 */
package com.cymelia.fondamentali.grafica.layers.geo;

import javax.swing.JPanel;

public class GoogleMapsTileDownloader extends TileDownloader
{    
    /**
     * I tipi di tile riconosciuti da questo downloder
     */
    public enum TipoMappa
    {
        ROAD_MAP, SATELLITE, HYBRID
    }    
    
    public GoogleMapsTileDownloader(JPanel panel,LayerChangeListener layerChangeListener)
    {
    	super(panel,layerChangeListener);        
    }    
    
    /**
     * Toglie le mappe dalla cache e modifica la cartella di cache (nella base directory).
     * @param tipoMappa
     */
    public void modificaTipoMappa(TipoMappa tipoMappa)
    {
        String name = null;
        switch (tipoMappa)
        {
        case ROAD_MAP:
            name="roadmap";
            break;
        case SATELLITE:
            name="satellite";
            break;
        case HYBRID:
            name="hybrid";
            break;
        }
        if (name!=null)
            modificaTipoMappa(name);
    }    
    
	@Override
	public void modificaTipoMappa(String name)
	{
		// Holding the download semaphore keeps a download from running while the cache is emptied
		// and the directory and type change. An unknown name still empties the cache but leaves
		// the settings unchanged.
		getSemaforoDownloadInCorso().acquireUninterruptibly();
		svuotaCache();
        switch (name)
		{
		case "roadmap":
			setCacheDirectory(getBaseDirectory() + "groadmap/");
			setMapType("m");
			setMaxZoom(18);
			break;
		case "satellite":
			setCacheDirectory(getBaseDirectory() + "gsatellite/");
			setMapType("s");
			setMaxZoom(18);
			break;
		case "hybrid":
			setCacheDirectory(getBaseDirectory() + "ghybrid/");
			setMapType("h");
			setMaxZoom(18);
			break;
		}
		getSemaforoDownloadInCorso().release();
		// Once the settings are in place, a permit is also released on the waiting-list semaphore
		// and the listener is told to redraw the layer.
		getSemaforoListaAttesaDownload().release();
		fireLayerChanged();
	}

	@Override
	public TileData getTileDataInstance()
	{
		// Template tile at zoom 0, x 0, y 0 that carries the current map-type code.
		GoogleMapsTileData gmtd = new GoogleMapsTileData(0,0,0,getMapType());
		return gmtd;
	}

}
