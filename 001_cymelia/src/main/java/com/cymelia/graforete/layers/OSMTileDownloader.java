/*
 * Serves raster tiles for one selected map style from a disk cache and fetches missing PNGs over
 * HTTP. getTileAt first reads the tile's file into an in-memory image map. If there is no file, it
 * queues a download and meanwhile returns an upscaled quadrant of the nearest lower-zoom ancestor
 * found within the recursion limit. run, once this thread is started, drains the queue, writes
 * each PNG to disk, records the decoded image in tileCache and notifies the layer listener. Two
 * helper threads share the caches, each guarded by its own semaphore.
 */
package com.cymelia.graforete.layers;

import com.cymelia.fondamentali.URLBuilder;
import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;
import com.cymelia.fondamentali.conversioneCoordinate.MercatorEllipticTransform;
import com.cymelia.graforete.EastNorthing;
import com.cymelia.main.TrenoMain;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class OSMTileDownloader extends TileDownloader {

    public enum OSMMapName {

        OSMMapnik, OpenCycleMap, OpenCycleMapTransport, OpenRailwayMap
    }
    /**
     * Decoded downloads keyed by zoom/x/y without the map type, which is why changeMapType clears
     * it; a null value marks a failed or out-of-range tile, and run skips any key already present.
     */
    private Map<String, BufferedImage> tileCache;
    /**
     * Download queue of zoom/x/y strings; duplicates may be queued, and run skips a repeat once
     * the first copy is in tileCache.
     */
    private List<String> queue;
    /**
     * Held by run for each download and by changeMapType while it swaps directory and URL, so no
     * download runs during the swap.
     */
    private Semaphore workSem;
    /**
     * Wake-up count for run: addToQueue and changeMapType release it, run acquires it before
     * draining the queue.
     */
    private Semaphore listSem;
    private static final String baseDirectory = TrenoMain.baseDir + "cache" + "/";
    private LayerChangeListener layerChangeListener = null;
    /**
     * Images read from disk, keyed by zoom/x/y/mapType so styles do not collide;
     * listaImmaginiCache holds the same keys from least to most recently used and drives eviction
     * at 400 entries.
     */
    private Map<String, Image> cacheImmagini = new HashMap<String, Image>();
    /**
     * Upscaled ancestor quadrants keyed with the map type and child parity, with their own order
     * list and 400-entry bound.
     */
    private Map<String, Image> cacheImmaginiRidimensionate = new HashMap<String, Image>();
    private LinkedList<String> listaImmaginiCache = new LinkedList<String>();
    private LinkedList<String> listaImmaginiCacheRidimensionate = new LinkedList<String>();
    private LocalImageLoaderThread localImageLoaderThread = null;
    private ScaleImageThread scaleImageThread = null;
    private boolean interrupted = false;

    @Override
    public void clearCache() {
        // Each map is cleared while holding the semaphore that the matching helper's run loop
        // holds during its work, so the two do not interleave.
        localSem.acquireUninterruptibly();
        cacheImmagini.clear();
        listaImmaginiCache.clear();
        localSem.release();
        scaleSem.acquireUninterruptibly();
        cacheImmaginiRidimensionate.clear();
        listaImmaginiCacheRidimensionate.clear();
        scaleSem.release();
    }

    @Override
    public  void closeThreads(){
        // Stops both helper loops and this download loop, then drops the in-memory caches; tile
        // files on disk remain.
        if(localImageLoaderThread != null)
            localImageLoaderThread.setInterrupted();
        if(scaleImageThread != null)
        scaleImageThread.setInterrupted();
        setInterrupted(true);
        this.clearCache();
    }

    Semaphore localSem, scaleSem;
    private String cacheDirectory;
    private String baseURL;
    private int maxZoom;
    private String mapType;

    public OSMTileDownloader(LayerChangeListener layerChangeListener) {
        // tileDimension is static in TileDownloader, so this sets it for every downloader and for
        // ScaleImageThread.
        tileDimension = 256;
        tileCache = Collections.synchronizedMap(new HashMap<String, BufferedImage>());
        queue = Collections.synchronizedList(new LinkedList<String>());
        localSem = new Semaphore(1);
        scaleSem = new Semaphore(1);
        workSem = new Semaphore(1);
        listSem = new Semaphore(1);
        // Called before layerChangeListener is assigned below, so no event is sent during
        // construction; its release leaves listSem with two permits.
        changeMapType(OSMMapName.OSMMapnik);
        coordTransform = new MercatorEllipticTransform();
        // The helpers receive the same map and list objects that getTileAt and clearCache use,
        // with localSem and scaleSem as their work semaphores.
        localImageLoaderThread = new LocalImageLoaderThread(cacheImmagini, listaImmaginiCache, layerChangeListener, localSem);
        localImageLoaderThread.start();
        scaleImageThread = new ScaleImageThread(cacheImmaginiRidimensionate, listaImmaginiCacheRidimensionate, layerChangeListener, scaleSem);
        scaleImageThread.start();
        this.layerChangeListener = layerChangeListener;
    }

    public final void changeMapType(OSMMapName mapName) {
        // tileCache and the queue must be emptied because their keys lack the map type; a tile
        // fetched for the old style would otherwise be shown for the new one.
        workSem.acquireUninterruptibly();
        tileCache.clear();
        queue.clear();
        tileDimension = 256;
        switch (mapName) {
            case OSMMapnik:
                cacheDirectory = baseDirectory + "mapnik/";
                baseURL = "http://a.tile.openstreetmap.org/";
                // This letter becomes part of the disk-image and scaled-image keys, which keeps
                // styles apart in maps that a switch does not clear.
                mapType = "a";
                maxZoom = 18;
                break;
            case OpenCycleMap:
                cacheDirectory = baseDirectory + "opencyclemap/";
                baseURL = "http://a.tile.opencyclemap.org/cycle/";
                mapType = "b";
                maxZoom = 16;
                break;
            case OpenCycleMapTransport:
                cacheDirectory = baseDirectory + "opencyclemaptransport/";
                baseURL = "http://a.tile2.opencyclemap.org/transport/";
                mapType = "c";
                maxZoom = 18;
                break;
            case OpenRailwayMap:
                cacheDirectory = baseDirectory + "openrailwaymap/";
                baseURL = "http://c.tiles.openrailwaymap.org/standard/";
                mapType = "d";
                maxZoom = 18;
                break;
        }
        workSem.release();
        // Wakes run so it continues with the new base URL and directory.
        listSem.release();
        if (layerChangeListener != null) {
            layerChangeListener.layerChanged();
        }
    }

    /**
     * Starts at zoom 1 and raises the zoom until the tile around c, projected and divided by
     * scala, spans at most 256 on both axes. With eccesso it returns the previous, larger tile
     * instead, unless the first tile already fit. c supplies y as latitude and x as longitude, in
     * radians.
     */
    @Override
    public TileData findCentralTile(Coordinate c, double scala, boolean eccesso) {
        int zoom = 1;
        double sizeX, sizeY;
        OSMTileData osmTDprecedente = null;
        OSMTileData osmTD = null;
        do {
            osmTDprecedente = osmTD;
            osmTD = OSMTileData.getTileNumber(c.getY(), c.getX(), zoom);
            BoundingBox bb = osmTD.tile2boundingBox();
            Coordinate c1 = new Coordinate(Math.toRadians(bb.east), Math.toRadians(bb.north));
            Coordinate c2 = new Coordinate(Math.toRadians(bb.west), Math.toRadians(bb.south));
            EastNorthing p1 = new EastNorthing(coordTransform.forward(c1));
            EastNorthing p2 = new EastNorthing(coordTransform.forward(c2));
            sizeX = (p1.getX() - p2.getX()) / scala;
            sizeY = (p1.getY() - p2.getY()) / scala;
            zoom++;
        } while ((sizeX > osmTD.getTileDimension() || sizeY > osmTD.getTileDimension()));
        if (eccesso && osmTDprecedente != null) {
            return osmTDprecedente;
        } else {
            return osmTD;
        }
    }

    @Override
    public TileData newTileData(int x, int y, int zoom) {
        OSMTileData osmTD = new OSMTileData();
        osmTD.xtile = x;
        osmTD.ytile = y;
        osmTD.zoom = zoom;
        return osmTD;
    }

    /**
     *
     * @param ricorsioni - numero di ricorsioni massimo del metodo
     */
    @Override
    public Image getTileAt(TileData td, int ricorsioni) {
        // il numero di ricorsioni dovrebbe essere sempre maggiore di 0
        // se è uguale a 0 significa che l'algoritmo fallisce
        if (ricorsioni <= 0) {
            return null;
        }
        OSMTileData osmTD = (OSMTileData) td;
        // A negative zoom means the walk has gone above zoom 0, where no ancestor exists.
        if (osmTD.zoom < 0) {
            return null;
        }
        String s = osmTD.toAdresss(mapType);
        // On a miss the lookup tries the disk file, then the downloaded-image map, then a scaled
        // ancestor.
        if (!cacheImmagini.containsKey(s)) {
            File f = getTileFile(osmTD);
            if (f != null) {
                try {
                    Image i = ImageIO.read(f);
                    // When 400 images are cached, the least recently used key is removed before
                    // the new one is put.
                    if (cacheImmagini.size() >= 400) {
                        if (!listaImmaginiCache.isEmpty()) {
                            cacheImmagini.remove(listaImmaginiCache.removeFirst());
                        }
                    }
                    cacheImmagini.put(s, i);
                    if (!listaImmaginiCache.contains(s)) {
                        listaImmaginiCache.addLast(s);
                    }
                    return i;
                } catch (Exception ex) {
                    // A read failure falls through to the download map and the ancestor fallback
                    // below.
                    System.out.println("not found");
                }
            }
            // tile già scaricata in memoria
            BufferedImage bi = tileCache.get(osmTD.toAdresss());
            // get returns null both for a tile not yet downloaded and for one recorded as failed,
            // so both go on to the range check.
            if (bi != null) {
                return bi;
            }
            // la correttezza delle coordinate viene controllata prima del download
            if (osmTD.xtile < 0 || (osmTD.xtile >= Math.pow(2, osmTD.zoom))) {
                return null;
            }
            if (osmTD.ytile < 0 || (osmTD.ytile >= Math.pow(2, osmTD.zoom))) {
                return null;
            }
            // The download is requested on every miss, while the ancestor supplies something to
            // draw now.
            addToQueue(osmTD);
            // costruisco la tile di zoom inferiore corrispondente
            OSMTileData newOSMtd = new OSMTileData();
            // Integer halving maps a child to its parent: (zoom 7, x 5, y 10) becomes (6, 2, 5),
            // and the child is its quadrant x%2 = 1, y%2 = 0. Each level uses one recursion, so
            // ricorsioni 3 tries at most two ancestor levels.
            newOSMtd.zoom = osmTD.zoom - 1;
            newOSMtd.xtile = osmTD.xtile / 2;
            newOSMtd.ytile = osmTD.ytile / 2;
            Image i = getTileAt(newOSMtd, ricorsioni - 1);
            // a questo punto ridimensiono l'immagine ottenuta al volo
            // ed estraggo solo la parte mi interessa
            if (i != null) {
                return getScaledImage(i, osmTD);
            } else {
                return null;
            }
        } else {
            // A hit moves the key to the end of the order list so it is evicted last.
            if (listaImmaginiCache.contains(s)) {
                listaImmaginiCache.remove(s);
                listaImmaginiCache.addLast(s);
            }
            return cacheImmagini.get(s);
        }
    }

    void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
        // Releases one permit per waiting thread, so a run blocked in acquire returns and sees the
        // flag.
        listSem.release(listSem.getQueueLength());
    }

    private Image getScaledImage(Image i, OSMTileData osmTD) {
        // A cached crop is returned directly; otherwise getImmagine scales on the calling thread
        // rather than through the helper queue, and caches the result.
        if (cacheImmaginiRidimensionate.containsKey(osmTD.toAdresss(mapType, true))) {
            return cacheImmaginiRidimensionate.get(osmTD.toAdresss(mapType, true));
        } else {
            return scaleImageThread.getImmagine(osmTD, i, mapType);
        }
    }

    public File getTileFile(OSMTileData osmTD) {
        // Tiles live at cacheDirectory/zoom/x/y.png, the same path run writes.
        File f = new File(cacheDirectory + osmTD.toAdresss() + ".png");
        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    public void addToQueue(OSMTileData osmTD) {
        /*
         * se sono sotto zoomMax metto la tile in coda per il download,
         * altrimenti ne creo una vuota in cache.
         */
        if (osmTD.zoom <= maxZoom) {
            // Above maxZoom nothing is queued; the null entry makes tileCache report the tile as
            // known, and getTileAt keeps drawing the scaled ancestor.
            queue.add(osmTD.toAdresss());
        } else {
            tileCache.put(osmTD.toAdresss(), null);
        }
        listSem.release();
    }

    @Override
    public void run() {
        while (!interrupted) {
            try {
                try {
                    // If the flag was set while the loop was running, the acquire is skipped so
                    // the loop can end.
                    if(!interrupted)
                        listSem.acquire();
                } catch (InterruptedException ex) {
                }
                while (!queue.isEmpty() && !interrupted) {
                    workSem.acquireUninterruptibly();
                    // Checked again after taking workSem, because changeMapType may have emptied
                    // the queue meanwhile.
                    if (!queue.isEmpty() && !interrupted) {
                        String tileName = queue.remove(0);
                        if (!tileCache.containsKey(tileName)) {
                            try {
                                File f = new File(cacheDirectory + tileName + ".png");
                                // An existing file is not fetched again; it is only decoded into
                                // tileCache.
                                if (!f.exists()) {
                                    java.io.File dir = new File(f.getParent());
                                    dir.mkdirs();
                                    // The response is copied in 1 KiB chunks; on a read or write
                                    // error the partial file is closed, deleted and the error
                                    // rethrown to the handler below.
                                    URLConnection uc = URLBuilder.create(baseURL + tileName + ".png");
                                    InputStream is = uc.getInputStream();
                                    FileOutputStream fos = new FileOutputStream(f);
                                    System.out.println("OSMTileDownloader " + tileName);
                                    try {
                                        byte[] buff = new byte[1024];
                                        int length;
                                        while (((length = is.read(buff)) != -1)) {
                                            fos.write(buff, 0, length);
                                        }
                                        is.close();
                                        fos.close();
                                    } catch (IOException e) {
                                        try {
                                            fos.close();
                                        } catch (IOException e2) {
                                        }
                                        f.delete();
                                        throw e;
                                    }
                                }
                                tileCache.put(tileName, ImageIO.read(f));
                            } catch (IOException ex) {
                                // A failed download is cached as null so it is not retried. A
                                // partly written file is deleted, so a later session downloads it
                                // again.
                                tileCache.put(tileName, null);
                            }
                        }
                    }

                    // finito il lavoro notifico il layerChangeListener
                    workSem.release();
                    // Sent after every item, including skipped or failed ones, so the listener can
                    // redraw with whatever is now available.
                    layerChangeListener.layerChanged();

                }
            } catch (Exception ex) {
                // Any other exception is logged and the outer loop goes back to waiting.
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        }
    }
}
