/*
 * Describes one OpenStreetMap-style 256-pixel tile, addressed on the server as zoom/x/y.png under
 * its downloader's current base address plus any query suffix, and on disk under that downloader's
 * cache directory.
 */
package com.cymelia.fondamentali.grafica.layers.geo;

public class OpenStreetMapTileData extends TileData {
    
    OpenStreetMapTileDownloader td=null;
    
    public OpenStreetMapTileData(int zoom, int x, int y, String mapType) {
        super(zoom, x, y, mapType);
    }
    
    public OpenStreetMapTileData(int zoom, int x, int y, String mapType, OpenStreetMapTileDownloader td){
        super(zoom, x, y, mapType);
        this.td=td;
    }
    
    @Override
    public String getHttpAdress() {
        // With no downloader there is no server address, and the download thread skips tiles whose
        // address is null.
        if (td==null)
            return null;
        if(td.suffix==null)
            return td.baseURL+zoom+"/"+x+"/"+y+".png";
        else
            return td.baseURL+zoom+"/"+x+"/"+y+".png?"+td.suffix;
    }

    @Override
    public String getLocalAdress(TileDownloader tileDownloader) {
        return tileDownloader.getCacheDirectory()+zoom+"/"+x+"/"+y+".png";
    }

    @Override
    public int getTileSize() {
        return 256;
    }

    @Override
    public String getUniqueDescriptor() {
        // For x 4, y 2, zoom 3 this gives "OSM4,2,3"; it omits the map type, so scaled images are
        // cleared on each style change.
        return "OSM"+x+","+y+","+zoom;
    }
    
    
}
