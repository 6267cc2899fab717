/*
 * Supplies map tile images to a drawing panel through three layers: PNG files on disk, a bounded
 * map of decoded images, and a map of images scaled to the current drawing scale. disegnaImmagine
 * looks up or builds the scaled image. A tile not yet on disk is queued and shown as a
 * placeholder. A background Downloader thread fetches the newest queued tile, writes and checks
 * the file, drops the stale scaled entry and notifies the layer listener. Two semaphores
 * coordinate that thread with map type changes, and subclasses set the cache directory, map type
 * and maximum zoom.
 */
package com.cymelia.fondamentali.grafica.layers.geo;

import com.google.common.collect.MapMaker;
import com.cymelia.fondamentali.ImageUtils;
import com.cymelia.fondamentali.URLBuilder;
import com.cymelia.fondamentali.conversioneCoordinate.CoordTransform;
import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;
import com.cymelia.main.TrenoMain;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JPanel;

public abstract class TileDownloader extends Thread{

    private LayerChangeListener layerChangeListener;
    private JPanel panel;
    
    /**
     * Must be set before findTile runs; it projects a longitude/latitude coordinate in radians to
     * planar east/north values.
     */
    public CoordTransform coordTransform;

    /**
     * maxCacheSize bounds how many decoded images are tracked for eviction; maxDownloadListSize
     * bounds the queue, whose oldest entries are dropped beyond it.
     */
    public int maxCacheSize=350,maxDownloadListSize=1000;
    
    /**
     * Keyed by local file path; weak values let the garbage collector drop an image nothing else
     * holds, besides the count-based eviction.
     */
    ConcurrentMap<String,BufferedImage> cacheImmagini = new MapMaker().weakValues().makeMap();
    /**
     * Paths in load order, newest first, so the last entry is the next to evict.
     */
    private LinkedList<String> fifoImmagini = new LinkedList();
	
    // lifo = last in first out  = pila
    // fifo = first in first out = coda
    private List<TileData> lifoDownload;
    /**
     * Held by the download thread for each tile and by map type changes, so a change cannot swap
     * directory or address in the middle of a download.
     */
    private Semaphore semaforoDownloadInCorso = new Semaphore(1);
    /**
     * Wakes the download thread; queueing, map type changes and close each add a permit, and a
     * surplus permit only makes the thread find an empty queue and wait again.
     */
    private Semaphore semaforoListaAttesaDownload = new Semaphore(1);
    
    private Downloader downloader;
    
    private int maxZoom;
    private String mapType;
    private String cacheDirectory;
    private String fileInDownload = null;     // se in download, fileInDownload contiene il locationCache dell'immagine; se non in download,null.    

    private BufferedImage emptyTileBI = null;
    /**
     * -1 means no scale used yet, so the first draw takes the clearing branch.
     */
    private double scale = -1;
    /**
     * Synchronized because both the drawing code and the download thread remove entries; keys are
     * tile descriptors.
     */
    private Map<String,BufferedImage> mapImmaginiScalate=Collections.synchronizedMap(new HashMap());
    /**
     * Maps local path to descriptor, so evicting a decoded image can also drop its scaled copy.
     */
    private Map<String,String> descrittoriImmagini=new HashMap();

    TileDownloader(JPanel panel,LayerChangeListener layerChangeListener) {
        this.panel = panel;
        this.layerChangeListener=layerChangeListener;
        // Tiles are appended at the end and the download thread takes from the end, so the newest
        // request is served first.
        lifoDownload = Collections.synchronizedList(new LinkedList());
        
        try {
            emptyTileBI=ImageIO.read(getClass().getResource("/com/cymelia/fondamentali/grafica/layers/geo/emptyTile.png"));
        } catch (Exception ex) {
            emptyTileBI=null;
        }
        
        // The thread starts before any subclass constructor runs; its first acquire uses the
        // initial permit, finds the queue empty and then blocks.
        downloader=new Downloader(lifoDownload,this);
        downloader.start();
    }
    
    public final String getBaseDirectory(){
        return TrenoMain.baseDir+"cache/";
    }
    
    public final void setCacheDirectory(String dir){
        cacheDirectory=dir;
    }
    public final String getCacheDirectory(){
        return cacheDirectory;
    }
    public final void setMaxZoom(int maxZoom){
        this.maxZoom=maxZoom;
    }
    public final void setMapType(String mapType){
        this.mapType=mapType;
    }
    public final String getMapType(){
        return mapType;
    }
    public final int getMaxZoom(){
        return maxZoom;
    }
    public final Semaphore getSemaforoDownloadInCorso(){
        return semaforoDownloadInCorso;
    }
    public final Semaphore getSemaforoListaAttesaDownload(){
        return semaforoListaAttesaDownload;
    }
        
    public final void fireLayerChanged(){
        if (layerChangeListener!=null)
            layerChangeListener.layerChanged();
    }

    /**
     * Empties the download queue and all image maps; the file cache on disk is kept.
     */
    public final void svuotaCache() {
        // Locking on the list keeps this from interleaving with the queue trim and with the
        // download thread's removal.
        synchronized (lifoDownload){
            lifoDownload.clear();
        }
        cacheImmagini.clear();
        fifoImmagini.clear();
        descrittoriImmagini.clear();
        mapImmaginiScalate.clear();
    }

    /**
     * Returns the decoded image of a tile fully on disk, reading and caching it on first use.
     * Otherwise it queues a download, unless this very file is being written, and returns the
     * placeholder. A null result means the panel has no graphics configuration yet or the file
     * could not be read.
     */
    public BufferedImage getBufferedImage(TileData td) {
        String localAddress=td.getLocalAdress(this);
        File f = new File(localAddress);

        // A file that exists but is still being written counts as missing, so a partial PNG is not
        // decoded.
        if (f.exists() && fileInDownload(localAddress) == false) {
            if (cacheImmagini.containsKey(localAddress))
                return cacheImmagini.get(localAddress);
            else {
                try {
                    BufferedImage tempBi = ImageIO.read(f);
                    GraphicsConfiguration gc = panel.getGraphicsConfiguration();
                    if (gc == null) 
                        return null;
                    else {
                        // With the default limit, loading an image while 350 are tracked first
                        // evicts the oldest, keeping the count at 350.
                        if (fifoImmagini.size() >= maxCacheSize) {
                            // Evicts the oldest path together with the scaled image of the
                            // evicted tile.
                            String evicted = fifoImmagini.removeLast();
                            cacheImmagini.remove(evicted);
                            mapImmaginiScalate.remove(descrittoriImmagini.remove(evicted));
                        }
                        cacheImmagini.put(localAddress, tempBi);
                        fifoImmagini.addFirst(localAddress);
                        descrittoriImmagini.put(localAddress, td.getUniqueDescriptor());
                        return tempBi;
                    }
                } catch (Exception ex) {
                    System.out.println("immagine su disco corrotta");
                    return null;
                }
            }
        } else {        // non scaricato -> da scaricare
            // A tile can be queued several times; the download thread skips any whose file already
            // exists.
            if (fileInDownload(localAddress) == false) 
                accodaDownloadImmagine(td);
            return getBufferedImageRidotta(td);
        }
    }

    private final void accodaDownloadImmagine(TileData td) {
        // Tiles above the source's maximum zoom stay placeholders; with a maximum of 16, zoom 17
        // tiles stop here.
        if (td.zoom > maxZoom)
            return;
        synchronized (lifoDownload){
            lifoDownload.add(td);
            // Trimming removes from the front, the oldest requests.
            while (lifoDownload.size() > maxDownloadListSize)
                lifoDownload.remove(0);
        }
        semaforoListaAttesaDownload.release();
    }

    public final BufferedImage getBufferedImageRidotta(TileData td) {
        return emptyTileBI;
    }
    
    public abstract TileData getTileDataInstance();

    /**
     * Picks the zoom at which the tile containing c, with longitude as x and latitude as y in
     * radians, spans at most getTileSize pixels each way, at scala projected units per pixel. From
     * zoom 1 it projects the tile's north-east and south-west corners, divides their separation by
     * scala and raises zoom until both sizes fit. If a tile spans 300 pixels at zoom 5 and 150 at
     * zoom 6, the zoom 6 tile is returned, or the zoom 5 tile when eccesso is set.
     */
    public final TileData findTile(Coordinate c, double scala, boolean eccesso) {
        int zoom=1;
        TileData oldTd=null;
        TileData td=null;
        double sizeX,sizeY;
        do{
            oldTd=td;
            td=TileData.getTileNumber(c.getY(),c.getX(),zoom,this);
            BoundingBox bb=td.getBoundingBox();
            Coordinate c1=new Coordinate(Math.toRadians(bb.east), Math.toRadians(bb.north));
            Coordinate c2=new Coordinate(Math.toRadians(bb.west), Math.toRadians(bb.south));
            
            EastNorthing p1=new EastNorthing(coordTransform.forward(c1));
            EastNorthing p2=new EastNorthing(coordTransform.forward(c2));
            
            sizeX=(p1.getX()-p2.getX())/scala;
            sizeY=(p1.getY()-p2.getY())/scala;
            zoom++;
        }
        while (sizeX>td.getTileSize()||sizeY>td.getTileSize());

        // At zoom 1 there is no earlier tile, so that tile is returned even with eccesso set.
        if(eccesso&&oldTd!=null)    // per eccesso: tile dello zoom precedente
            return oldTd;
        else
            return td;
    }

    public final void close() {
        // The release wakes a thread waiting for work so it sees the flag and leaves its loop.
        downloader.setInterrupted(true);
        semaforoListaAttesaDownload.release();
        svuotaCache();
    }

    private class Downloader extends Thread {

        boolean interrupted = false;
        List<TileData> synchronizedList;
        TileDownloader tileDownloader;

        Downloader(List<TileData> synchronizedList, TileDownloader td) {
            this.synchronizedList = synchronizedList;
            tileDownloader = td;
        }

        protected void setInterrupted(boolean interrupted) {
            this.interrupted = interrupted;
        }

        @Override
        public void run() {
            TileData td;
            InputStream is;
            FileOutputStream fos;
            File f;
            URLConnection uc;
            int length;
            while (interrupted == false) {
                try {
                    try {
                        if (interrupted == false) {
                            // Blocks until a tile is queued, the map type changes or close is
                            // called; an interruption just falls through to the queue check.
                            semaforoListaAttesaDownload.acquire();
                        }
                    } catch (InterruptedException ex) {
                    }
                    while (synchronizedList.isEmpty() == false && interrupted == false) {
                        // The queue is checked again after taking the semaphore, since a map type
                        // change may have emptied it meanwhile.
                        semaforoDownloadInCorso.acquireUninterruptibly();
                        if (synchronizedList.isEmpty() == false && interrupted == false) {
                            synchronized (lifoDownload) {
                                // Takes the most recently queued tile; resetting the locals keeps
                                // the error handling below on this tile's stream and file.
                                td = synchronizedList.remove(synchronizedList.size() - 1);
                                is = null;
                                fos = null;
                                f = null;
                            }
                            try {
                                String localAddress = td.getLocalAdress(tileDownloader);
                                String httpAddress=td.getHttpAdress();
                                if (localAddress != null&&httpAddress!=null) {
                                    f = new File(localAddress);
                                    // A tile queued more than once is only fetched while its file
                                    // is missing.
                                    if (f.exists() == false) {
                                        String tempDir = f.getParent();
                                        File dir = new File(tempDir);
                                        dir.mkdirs();
                                        // Marks this path so getBufferedImage neither reads the
                                        // partial file nor queues it again.
                                        fileInDownload = localAddress;

                                        uc = URLBuilder.create(httpAddress);
                                        uc.setAllowUserInteraction(false);
                                        uc.setDoOutput(true);
                                        uc.addRequestProperty("User-Agent",
                                            "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:54.0) Gecko/20100101 Firefox/54.0");
                                            is = uc.getInputStream();

                                        fos = new FileOutputStream(f);
                                        byte[] buff = new byte[1024];
                                        while ((length = is.read(buff)) != -1) {
                                            fos.write(buff, 0, length);
                                        }
                                        fos.close();
                                        
                                        try{
                                            // A file failing the format check is deleted, so the
                                            // tile is queued again on its next request.
                                            if(TileDownloader.isImmagineCorretta(f)==false){
                                                System.out.println("immagine corrotta");
                                                f.delete();
                                            }
                                        }
                                        catch(Exception ex){
                                            ex.printStackTrace();
                                        }
                                        
                                        // While the file was missing, scalaImmagine cached a
                                        // scaled placeholder under this descriptor; removing it
                                        // makes the next draw scale the real image.
                                        mapImmaginiScalate.remove(td.getUniqueDescriptor());
                                    }
                                    fileInDownload = null;
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                try{fos.close();} catch(Exception e){}
                                // fileInDownload is non-null only after the file was found
                                // missing, so only a file this thread began writing is deleted.
                                if (fileInDownload != null && f != null)
                                    f.delete();
                                fileInDownload = null;
                            } 
                            finally{
                                try{fos.close();} catch(Exception ex){}
                                try{is.close();} catch(Exception ex){}
                            }
                        }
                        // The listener is told after every queued tile, whether it was fetched,
                        // skipped or failed.
                        semaforoDownloadInCorso.release();
                        layerChangeListener.layerChanged();
                    }
                } catch (Exception ex) {
                    // Any other exception is logged and the loop waits for the next wakeup.
                    Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                }
            }
            svuotaCache();
        }
    }
    
    /**
     * Checks that a file is a complete image. A .png file is walked chunk by chunk, verifying each
     * CRC until the IEND chunk. Other files are decoded with the first ImageIO reader found.
     * Missing or unreadable files give false.
     */
    public static final boolean isImmagineCorretta(File file){
        try{
            if(file.getCanonicalPath().toLowerCase().endsWith(".png")){
                FileInputStream fis=null;
                DataInputStream dis=null;
                try{
                    fis=new FileInputStream(file);
                    dis=new DataInputStream(fis);

                    byte[] header=new byte[8];
                    // The 8-byte signature is skipped, not compared.
                    dis.readFully(header);
                    // remaining counts unread bytes, so a declared length is checked against the
                    // file before its buffer is allocated; a 100-byte file starts at 92.
                    long remaining=file.length()-header.length;

                    while(true){
                        try{
                            int length=dis.readInt();					// dal 9° byte dell'immagine inizia il chunk (dim:int 4 byte, tipo:4 byte, dati:n byte da 0 a +inf, crc:4byte)
                            if(length<0)								// la chunk si chiude col CRC, dichiarato come long per evitare negativi ingestibili
                                return false;						// controllo della lunghezza (interi positivi)
                            remaining-=4;
                            byte[] typeBytes=new byte[4];           // il tipo è composto da 4 byte
                            dis.readFully(typeBytes);
                            remaining-=4;
                            // A length past the end of file means a truncated file, which is
                            // rejected.
                            if(length>remaining)                    // i dati dichiarati superano la fine del file
                                return false;
                            byte[] data=new byte[length];
                            dis.readFully(data);
                            remaining-=length;
                            // A stored 0xFFFFFFFF reads as int -1, and the mask turns it into
                            // 4294967295, the form CRC32.getValue returns.
                            long crc=((long)(dis.readInt())) & 0x00000000FFFFFFFFL;     // converto il crc, senza fidarmi del numero che viene letto con segno
                            remaining-=4;

                            if(TileDownloader.verifyCRC(typeBytes, data, crc)==false)// verifica del CRC
                                return false;
                            if(Arrays.equals(typeBytes, new byte[]{'I','E','N','D'}))
                                return true;
                        }
                        catch(EOFException ex){
                            // Reaching end of file before the final chunk means the file is
                            // truncated.
                            return false;
                        }
                    }
                }
                catch(Exception ex){
                    return false;
                }
                finally{
                    try{fis.close();} catch(Exception ex){}
                    try{dis.close();} catch(Exception ex){}
                }
            }
            else{
                InputStream is=new FileInputStream(file);
                try{
                    ImageInputStream iis = ImageIO.createImageInputStream(is);
                    Iterator<ImageReader> it=ImageIO.getImageReaders(iis);
                    if(it.hasNext()){
                        ImageReader ir=it.next();
                        ir.setInput(iis);
                        BufferedImage bi=ir.read(0);
                        if(bi!=null){
                            bi.flush();
                            
                            if(file.getCanonicalPath().toLowerCase().endsWith(".jpg")||file.getCanonicalPath().toLowerCase().endsWith(".jpeg")){
                                iis.seek(iis.getStreamPosition()-2);
                                byte[] lastTwoBytes=new byte[2];
                                iis.read(lastTwoBytes);
                                if(lastTwoBytes[0]!=(byte)0xFF&&lastTwoBytes[1]!=(byte)0xD9)
                                    return false;
                            }

                            return true;
                        }
                        else
                            return false;
                    }
                    else
                        return false;
                }
                catch(IndexOutOfBoundsException ex){    // le immagini incomplete lanciano questa eccezione...
                    return false;
                }
                catch(IIOException ex){
                    // Only an end-of-file cause counts as a broken image; other decoding errors
                    // return true.
                    if(ex.getCause() instanceof EOFException)
                        return false;
                    else
                        return true;
                }
                finally{
                    try{
                        is.close();
                    }
                    catch(Exception ex){
                    }
                }
            }
        }
        catch(IOException ex){      // immagine non trovata
            return false;
        }
    }
    
    /**
     * Computes CRC-32 over the type bytes then the data, as in the PNG chunk layout, and compares
     * with the stored unsigned value.
     */
    private static final boolean verifyCRC(byte[] typeBytes,byte[] data,long crc){
        CRC32 crc32=new CRC32();
        crc32.update(typeBytes);
        crc32.update(data);
        long calculated=crc32.getValue() ;
        return calculated==crc;
    }
    
    private boolean fileInDownload(String localAddress) {
        // Calling equals on the argument gives false when nothing is downloading and the field is
        // null.
        return localAddress.equals(fileInDownload);
    }

    /**
     * Draws the tile at the origin of g2d. A scale change above 0.001 clears every scaled image,
     * since each was built at the old scale. The image is then taken from the map or made by
     * scalaImmagine, which may queue a download.
     */
    public void disegnaImmagine(Graphics2D g2d,TileData td, int tileSizeX, int tileSizeY, double scale) {
        if(Math.abs(scale-this.scale)>0.001)
            mapImmaginiScalate.clear();
        this.scale=scale;
        
        String descrittore=td.getUniqueDescriptor();
        BufferedImage scaledBi=mapImmaginiScalate.containsKey(descrittore)?mapImmaginiScalate.get(descrittore):scalaImmagine(td);
        
        // Drawing one pixel wider and taller covers the fraction lost when scalaImmagine floors
        // the size.
        if(scaledBi!=null)
            g2d.drawImage(scaledBi, 0, 0, scaledBi.getWidth() + 1, scaledBi.getHeight()+ 1, null);
        else{
            // With no image, the placeholder is scaled again on each call and drawn into a box of
            // its unscaled size plus one pixel.
            g2d.drawImage(ImageUtils.scaleImage(emptyTileBI,(int)Math.floor(emptyTileBI.getWidth()*scale),(int)Math.floor(emptyTileBI.getHeight()*scale),RenderingHints.VALUE_INTERPOLATION_BILINEAR), 0, 0, emptyTileBI.getWidth() + 1, emptyTileBI.getHeight()+ 1, null);
        }
    }
    
    /**
     * Scales the decoded tile to floor(256*scale) pixels per side, 384 at scale 1.5, and caches it
     * by descriptor. While the file is missing, the cached image is the placeholder until the
     * download thread removes it.
     */
    private BufferedImage scalaImmagine(TileData td){
        BufferedImage bi=getBufferedImage(td);
        if(bi==null)
            return null;

        int w=256;
        int h=256;
        
        BufferedImage scaledBi=ImageUtils.scaleImage(bi, (int)Math.floor(w*scale), (int)Math.floor(h*scale),RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        mapImmaginiScalate.put(td.getUniqueDescriptor(),scaledBi);
        return scaledBi;
    }

    /**
     * Switches the tile source by name; OpenStreetMapTileDownloader holds the download semaphore
     * while it clears the caches and sets directory, address, map type and maximum zoom.
     */
    protected abstract void modificaTipoMappa(String name);
}
