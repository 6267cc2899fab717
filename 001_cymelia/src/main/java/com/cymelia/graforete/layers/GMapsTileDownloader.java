/*
 * Fetches web-map tiles for one selected map type, keeping the downloaded PNGs on disk in a
 * per-type directory and up to 600 decoded images in memory. getTileAt is called while painting
 * and answers from memory or disk. On a miss it queues the tile and returns the parent tile from
 * one zoom up, scaled through ScaleImageThread. The loop in run waits on listSem, takes queued
 * tiles one at a time under workSem, writes each to disk, records the outcome in tileCache and
 * notifies the listener. changeMapType also takes workSem, so the directory and type never change
 * during a download.
 */
package com.cymelia.graforete.layers;

import com.cymelia.fondamentali.URLBuilder;
import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;
import com.cymelia.fondamentali.conversioneCoordinate.MercatorEllipticTransform;
import com.cymelia.graforete.EastNorthing;
import com.cymelia.main.TrenoMain;

import java.awt.Image;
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

public class GMapsTileDownloader extends TileDownloader {
    /**
     * Maps each remote tile address to its disk file, or to null when the download failed or the
     * zoom is above maxZoom; run skips any address already present, so a failed tile is not tried
     * again until changeMapType clears the map.
     */
    private Map<String,File> tileCache;
    /**
     * Synchronized because the painting caller adds to it while run removes from it.
     */
    private List<GMapsTileData> queue;
    private Semaphore workSem;
    /**
     * Counts wake-ups for run: each addToQueue and changeMapType releases one permit, and run
     * drains the whole queue per acquire, so leftover permits only cause empty passes.
     */
    private Semaphore listSem;
    private static final String baseDirectory=TrenoMain.baseDir+"cache/"; 
    private LayerChangeListener layerChangeListener=null;
    private LocalImageLoaderThread localImageLoaderThread=null;
    
    public static enum GMapName {roadmap,satellite,hybrid}
    
    private String cacheDirectory;
    private String mapType;
    private int maxZoom; //zoom limite fino al quale si vuole scaricare immagini
    
    /**
     * Decoded tiles keyed by toAdresss(mapType), such as 3/5/6/m; because the key carries the
     * type, images of another map type are never returned after changeMapType.
     */
    private Map<String,Image> cacheImmagini=new HashMap<String,Image>();
    private Map<String,Image> cacheImmaginiRidimensionate=new HashMap<String,Image>();
    /**
     * Keys in use order, oldest first: hits move a key to the end, and getTileAt evicts the first
     * key once 600 images are held.
     */
    private LinkedList<String> listaImmaginiCache=new LinkedList<String>();
    private LinkedList<String> listaImmaginiCacheRidimensionate=new LinkedList<String>();
    ScaleImageThread scaleImageThread=null;
    
    private boolean interrupted=false;
    
    
    
    Semaphore localSem,scaleSem;
    public GMapsTileDownloader(LayerChangeListener layerChangeListener) {
        tileDimension = 256;
        localSem=new Semaphore(1);
        scaleSem=new Semaphore(1);
        tileCache=Collections.synchronizedMap(new HashMap<String, File>());
        queue = Collections.synchronizedList(new LinkedList<GMapsTileData>());
        workSem=new Semaphore(1);
        listSem=new Semaphore(1);
        // workSem and listSem must exist before this call because it acquires workSem;
        // layerChangeListener is still null here, so the initial switch notifies nobody, and its
        // listSem release leaves run one permit.
        changeMapType(GMapName.roadmap);
        coordTransform = new MercatorEllipticTransform();
        
        localImageLoaderThread=new LocalImageLoaderThread(cacheImmagini, listaImmaginiCache, layerChangeListener,localSem);
        localImageLoaderThread.start();
        
        scaleImageThread=new ScaleImageThread(cacheImmaginiRidimensionate, listaImmaginiCacheRidimensionate, layerChangeListener,scaleSem);
        scaleImageThread.start();
        this.layerChangeListener=layerChangeListener;
    }
    
    @Override
    public void closeThreads() {
       if(localImageLoaderThread!=null)
           localImageLoaderThread.setInterrupted();
       if(scaleImageThread!=null)
           scaleImageThread.setInterrupted();
       setInterrupted(true);
       clearCache();
    }

    @Override
    public void clearCache() {
        // Each map and its order list are cleared under the semaphore also handed to the matching
        // helper thread.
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
    public Image getTileAt(TileData td,int ricorsioni) {
        if(ricorsioni<=0)
            return null;
        GMapsTileData gmTD=(GMapsTileData)td;
        if(gmTD.zoom<0) 
            return null;
        String s = gmTD.toAdresss(mapType);
        if(!cacheImmagini.containsKey(s)){
            File f = getTile(gmTD);
            if (f != null){
                try {   
                    Image i=ImageIO.read(f);
                        // Enforces the 600-image limit by dropping the first key in the order
                        // list, the least recently used one.
                        if (cacheImmagini.size() >=600 && !listaImmaginiCache.isEmpty()) {
                            cacheImmagini.remove(listaImmaginiCache.removeFirst());
                        }
                        cacheImmagini.put(s,i );
                        if(!listaImmaginiCache.contains(s))
                            listaImmaginiCache.addLast(s);
                        return i;
                } catch (Exception ex) {
                    // A file that fails to decode falls through to the same path as a missing one.
                    System.out.println("not found");
                }
            }
            
            // Only indices 0 to 2^zoom-1 exist at a zoom, e.g. 0 to 7 at zoom 3; anything else
            // gets no download and no fallback.
            if(gmTD.xtile<0)               return null;
            if(gmTD.xtile>=Math.pow(2, gmTD.zoom))          return null;
            if(gmTD.ytile<0)                return null;
            if(gmTD.ytile>=Math.pow(2, gmTD.zoom))          return null;
            addToQueue(gmTD);
            // in attesa del download si usa la tile del livello di zoom superiore, ridimensionata
            GMapsTileData newGMtd=new GMapsTileData();
            // The parent covers a 2x2 block of children, so halving maps tile (5,6) at zoom 3 to
            // (2,3) at zoom 2; if the parent is missing too, it is queued and the recursion ends
            // with null at ricorsioni 0.
            newGMtd.zoom=gmTD.zoom-1;
            newGMtd.xtile=gmTD.xtile/2;
            newGMtd.ytile=gmTD.ytile/2;
            Image i=getTileAt(newGMtd,ricorsioni-1);
            if(i!=null){
                return getScaledImage(i,gmTD);
            }
            else
                return null;
        }
        else{
            //cambiare ult usato
            if(listaImmaginiCache.contains(s)){
                listaImmaginiCache.remove(s);
                listaImmaginiCache.addLast(s);
            }
        }
        return cacheImmagini.get(s);
    }
    
    private Image getScaledImage(Image i,GMapsTileData gmTD){
        // Scaled images are stored per child tile, since each child shows a different quarter of
        // the same parent.
        if(cacheImmaginiRidimensionate.containsKey(gmTD.toAdresss(mapType,true)))
        {
            return cacheImmaginiRidimensionate.get(gmTD.toAdresss(mapType,true));
        }
        else{
            return scaleImageThread.getImmagine(gmTD, i, mapType);
        }
    }
    
    public File getTile(GMapsTileData gmTD) {
        // Same path that run writes to: cacheDirectory plus zoom/x/y.png.
        File f = new File(cacheDirectory + gmTD.getTileDir() + ".png");
        if (f.exists())
            return f;
        else
            return null;
    }
    
    @Override
    public TileData findCentralTile(Coordinate c,double scala ,boolean eccesso) {
        // Starts at zoom 1 and goes up one zoom per pass, which roughly halves the tile each time;
        // the loop ends at the first tile whose projected width and height, divided by scala, are
        // both at most 256 pixels. c holds longitude in x and latitude in y, in radians as
        // getTileNumber needs.
        int zoom=1;
        GMapsTileData gMapsTDprecedente=null;
        GMapsTileData gMapsTD=null;
        double sizeX,sizeY;
        do{
            gMapsTDprecedente=gMapsTD;
            gMapsTD = GMapsTileData.getTileNumber(c.getY(), c.getX(), zoom);
            BoundingBox bb = gMapsTD.tile2boundingBox();

            Coordinate c1 = new Coordinate(Math.toRadians(bb.east), Math.toRadians(bb.north));
            Coordinate c2 = new Coordinate(Math.toRadians(bb.west), Math.toRadians(bb.south));
            EastNorthing p1 =new EastNorthing(coordTransform.forward(c1));
            EastNorthing p2 =new EastNorthing(coordTransform.forward(c2));

            // p1 is the north-east corner and p2 the south-west one, so both differences are
            // positive; e.g. a tile 600 units wide at scala 2 spans 300 pixels and forces another
            // pass.
            sizeX=(p1.getX()-p2.getX())/scala;
            sizeY=(p1.getY()-p2.getY())/scala;
            zoom++;
        }while(sizeX>gMapsTD.getTileDimension() || sizeY>gMapsTD.getTileDimension());
        // With eccesso the tile from the previous zoom is returned, drawn larger than 256 pixels;
        // at zoom 1 there is no previous tile, so the found one is used.
        if(eccesso && gMapsTDprecedente!=null)
            return gMapsTDprecedente;
        else
            return gMapsTD;
    }
    
    @Override
    public TileData newTileData(int x,int y,int zoom)
    {
        GMapsTileData gmTD = new GMapsTileData();
        gmTD.xtile=x;
        gmTD.ytile=y;
        gmTD.zoom=zoom;
        return gmTD;
    }

    public final void changeMapType(GMapName mapName)
    {
        // Held for the whole switch, so a running download finishes first and run never pairs the
        // directory of one map with the type of another; tileCache and queue are emptied because
        // their entries belong to the old type.
        workSem.acquireUninterruptibly();
        tileCache.clear();
        queue.clear();
        tileDimension = 256;
        switch(mapName)
        {
            case roadmap:
                this.cacheDirectory = baseDirectory + "groadmap/";
                this.mapType = "m";
                maxZoom=18;
                break;
            case satellite:
                this.cacheDirectory = baseDirectory + "gsatellite/";
                this.mapType = "s";
                maxZoom=18;
                break;
            case hybrid:
                this.cacheDirectory = baseDirectory + "ghybrid/";
                this.mapType = "h";
                maxZoom=18;
                break;
        }
        workSem.release();
        // Wakes run and tells the listener, so the layer repaints with the new type.
        listSem.release();
        if(layerChangeListener!=null)
            layerChangeListener.layerChanged();
    }

    void setInterrupted(boolean b) {
        interrupted=b;
        // Releases one permit per thread waiting on listSem, so a blocked run returns and sees the
        // flag.
        listSem.release(listSem.getQueueLength());
    }

    public void addToQueue(GMapsTileData gmTD) {
        // Tiles above maxZoom are never requested and are marked with null in tileCache instead;
        // the release wakes run in both cases.
        if(gmTD.zoom<=maxZoom)
            queue.add(gmTD);
        else
            tileCache.put(gmTD.toGMapsAddress(mapType), null);
        listSem.release();
    }
    
    @Override
    public void run()
    {
        while(!interrupted) {
            try {
                try {
                    if (!interrupted) {
                        // Blocks until addToQueue, changeMapType or setInterrupted releases a
                        // permit; an InterruptedException is ignored and the loop checks the flag
                        // again.
                        listSem.acquire();
                    }
                } catch (InterruptedException e) {
                }
                while (!queue.isEmpty() && !interrupted) {
                    workSem.acquireUninterruptibly();
                    // Checked again after taking workSem, because changeMapType may have emptied
                    // the queue while this thread waited.
                    if (!queue.isEmpty() && !interrupted) {
                        GMapsTileData gmTD = queue.remove(0);
                        // getTileAt queues every miss, so a tile can be queued several times;
                        // copies after the first one are skipped here.
                        if (!tileCache.containsKey(gmTD.toGMapsAddress(mapType))) {
                            try {
                                File f = new File(cacheDirectory + gmTD.getTileDir() + ".png");
                                // A file already on disk is only recorded, not fetched again.
                                if (!f.exists()) {
                                    File dir = new File(f.getParent());
                                    dir.mkdirs();

                                    URLConnection uc = URLBuilder.create(gmTD.toGMapsAddress(mapType));
                                    uc.setAllowUserInteraction(false);
                                    uc.setDoOutput(true);
                                    uc.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:8.0) Gecko/20100101 Firefox/8.0");

                                    System.out.println("GMapsTileDownloader " + gmTD.xtile + ", " + gmTD.ytile + ", " + gmTD.zoom);
                                    InputStream is = uc.getInputStream();

                                    FileOutputStream fos = new FileOutputStream(f);
                                    try {
                                        byte[] buff = new byte[1024];
                                        int length;
                                        while ((length = is.read(buff)) != -1) {
                                            fos.write(buff, 0, length);
                                        }
                                        is.close();
                                        fos.close();
                                    } catch (IOException e) {
                                        try {
                                            fos.close();
                                        } catch (IOException e2) {
                                        }
                                        // The partial file is deleted so getTile never finds a
                                        // truncated PNG; the rethrow makes the catch below record
                                        // the tile as failed.
                                        f.delete();
                                        throw e;
                                    }
                                }

                                tileCache.put(gmTD.toGMapsAddress(mapType), f);

                            } catch (IOException ex) {
                                tileCache.put(gmTD.toGMapsAddress(mapType), null);
                            }
                        }
                    }
                    // workSem is released and the listener notified after every tile, so the layer
                    // redraws as each tile arrives instead of after the whole queue.
                    workSem.release();
                    layerChangeListener.layerChanged();
                }
            } catch (Exception ex) {
                // Any other failure is logged and the loop goes on.
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        }
    }
    
    
    

}
