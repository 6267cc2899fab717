/*
 * Configures the tile source for four map styles and hands out tile descriptors bound to itself. A
 * style change waits for any download in progress, then empties the queue and the in-memory
 * images. It points the cache directory, server base address, query suffix, map type letter and
 * maximum zoom at the new style. Finally it wakes the download thread and notifies the listener.
 */
package com.cymelia.fondamentali.grafica.layers.geo;

import javax.swing.JPanel;

public class OpenStreetMapTileDownloader extends TileDownloader{

    /**
     * Each OpenStreetMapTileData reads these when it builds its address, so changing them
     * redirects every tile at once; a null suffix means no query string.
     */
    String baseURL,suffix;
    
    public enum TipoMappa{MAPNIK,OPEN_CYCLE_MAP,OPEN_CYCLE_MAP_TRANSPORT,OPEN_RAILWAY_MAP};
    
    public OpenStreetMapTileDownloader(JPanel panel, LayerChangeListener layerChangeListener) {
        super(panel, layerChangeListener);
    }
    
    @Override
    public TileData getTileDataInstance() {
        // The tile keeps a reference to this downloader, so its address follows the style current
        // at download time, not at creation.
        return new OpenStreetMapTileData(0, 0, 0, getMapType(),this);
    }
    
    public void modificaTipoMappa(TipoMappa tipoMappa){
        String name=null;
        switch (tipoMappa) {
            case MAPNIK:
                name="OSMMapnik";
                break;
            case OPEN_CYCLE_MAP:
                name="OpenCycleMap";
                break;
            case OPEN_CYCLE_MAP_TRANSPORT:
                name="OpenCycleMapTransport";
                break;
            case OPEN_RAILWAY_MAP:
                name="OpenRailwayMap";
                break;
        }
        // The null check skips the call for any constant no case covers.
        if(name!=null)
            modificaTipoMappa(name);
    }
    
    @Override
    public void modificaTipoMappa(String name){
        getSemaforoDownloadInCorso().acquireUninterruptibly();
        svuotaCache();
        // An unknown name still empties the caches but leaves the previous settings in place.
        switch (name) {
            case "OSMMapnik":
                setCacheDirectory(getBaseDirectory()+"mapnik/");
                baseURL="http://a.tile.openstreetmap.org/";
                suffix=null;
                setMapType("a");
                setMaxZoom(18);
                break;
            case "OpenCycleMap":
                setCacheDirectory(getBaseDirectory()+"opencyclemap/");
                baseURL="http://a.tile.thunderforest.com/cycle/";
                suffix="apikey=YOUR_API_KEY";
                setMapType("b");
                setMaxZoom(16);
                break;
            case "OpenCycleMapTransport":
                setCacheDirectory(getBaseDirectory()+"opencyclemaptransport/");
                baseURL="http://a.tile.thunderforest.com/transport/";
                suffix="apikey=YOUR_API_KEY";
                setMapType("c");
                setMaxZoom(18);
                break;
            case "OpenRailwayMap":
                setCacheDirectory(getBaseDirectory()+"openrailwaymap/");
                baseURL="http://c.tiles.openrailwaymap.org/standard/";
                suffix=null;
                setMapType("d");
                setMaxZoom(18);
                break;
        }
        getSemaforoDownloadInCorso().release();
        // This release wakes the download thread so it rechecks the queue, which is now empty.
        getSemaforoListaAttesaDownload().release();
        fireLayerChanged();
    }
}
