/*
 * Builds a tile-sized image from one quadrant of a lower-zoom parent image. The parent is scaled
 * to twice tileDimension and drawn shifted so the quadrant matching the child's x and y parity
 * fills the tile. getImmagine does this at once on the caller's thread and returns the result.
 * addToQueue and run do the same in the background and notify the layer listener after each job.
 * Results go into a shared map whose key-order list bounds it near 400 entries.
 */
package com.cymelia.graforete.layers;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

class ScaleImageThread extends Thread {

    /**
     * Shared with the owner, which reads it in getScaledImage and clears it under the semaphore
     * that run holds.
     */
    Map<String, Image> cacheImmaginiRidimensionate;
    boolean interrupted = false;
    /**
     * This default list is replaced by the owner's list in the constructor.
     */
    LinkedList<String> listaImmaginiCacheRidimensionate = new LinkedList<String>();
    private Semaphore workSem;
    private Semaphore listSem;
    /**
     * Three parallel queues: the image, tile and map type at the same index form one job.
     */
    List<Image> queueIMG = Collections.synchronizedList(new LinkedList<Image>());
    List<TileData> queueTD = Collections.synchronizedList(new LinkedList<TileData>());
    List<String> queueSTR = Collections.synchronizedList(new LinkedList<String>());
    LayerChangeListener layerChangeListener;

    ScaleImageThread(Map<String, Image> cacheImmaginiRidimensionate, LinkedList<String> listaImmaginiCacheRidimensionate, LayerChangeListener layerChangeListener, Semaphore scaleSem) {
        this.cacheImmaginiRidimensionate = cacheImmaginiRidimensionate;
        this.listaImmaginiCacheRidimensionate = listaImmaginiCacheRidimensionate;
        this.layerChangeListener = layerChangeListener;
        this.workSem = scaleSem;
        listSem = new Semaphore(1);
    }

    void setInterrupted() {
        interrupted = true;
        // One permit per waiting thread wakes a run blocked in acquire so it sees the flag.
        listSem.release(listSem.getQueueLength());
    }

    public void addToQueue(TileData td, Image i, String mapType) {
        queueTD.add(td);
        queueIMG.add(i);
        queueSTR.add(mapType);
        listSem.release();
    }

    public Image getImmagine(TileData td, Image i, String mapType) {
        try {
            Point p = new Point(td.getX(), td.getY());
            // Example with tileDimension 256: the parent becomes 512 by 512; for odd x and even y
            // it is drawn at (−256, 0), so the tile shows the parent's top-right quarter.
            Image scaledI = i.getScaledInstance(TileDownloader.tileDimension * 2, TileDownloader.tileDimension * 2, Image.SCALE_AREA_AVERAGING);
            Image tile = new BufferedImage(TileDownloader.tileDimension, TileDownloader.tileDimension, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2d = (Graphics2D) tile.getGraphics();
            g2d.drawImage(scaledI, -TileDownloader.tileDimension * (td.getX() % 2), -TileDownloader.tileDimension * (td.getY() % 2), null);
            g2d.dispose();
            // Eviction removes the oldest key in the list; looking up an existing key does not
            // reorder it.
            if (cacheImmaginiRidimensionate.size() >= 400) {
                if (!listaImmaginiCacheRidimensionate.isEmpty()) {
                    cacheImmaginiRidimensionate.remove(listaImmaginiCacheRidimensionate.getFirst());
                    listaImmaginiCacheRidimensionate.removeFirst();
                }
            }
            cacheImmaginiRidimensionate.put(td.toAdresss(mapType, true), tile);
            if (!listaImmaginiCacheRidimensionate.contains(td.toAdresss(mapType, true))) {
                listaImmaginiCacheRidimensionate.addLast(td.toAdresss(mapType, true));
            }
            return tile;
        } catch (OutOfMemoryError err) {
            cacheImmaginiRidimensionate.clear();
            System.out.println("oomerr: " + err.getMessage());
            return null;
        }
    }

    @Override
    public void run() {
        while (!interrupted) {
            try {
                try {
                    // Skipped once the flag is set, so a stopped loop does not wait for another
                    // job.
                    if(!interrupted)
                    listSem.acquire();
                } catch (InterruptedException ex) {
                }
                while (!queueTD.isEmpty() && !interrupted) {
                    workSem.acquireUninterruptibly();
                    try {
                    System.out.println("ScaleImage thread");
                    // Rechecked after waiting for workSem, since the flag or queue may have
                    // changed meanwhile.
                    if (!queueTD.isEmpty() && !interrupted) {
                        TileData osmTD;
                        Image i;
                        String mapType;
                        osmTD = queueTD.remove(0);
                        i = queueIMG.remove(0);
                        mapType = queueSTR.remove(0);
                        try {
                            Point p = new Point(osmTD.getX(), osmTD.getY());
                            Image scaledI = i.getScaledInstance(TileDownloader.tileDimension * 2, TileDownloader.tileDimension * 2, Image.SCALE_AREA_AVERAGING);
                            Image tile = new BufferedImage(TileDownloader.tileDimension, TileDownloader.tileDimension, BufferedImage.TYPE_4BYTE_ABGR);
                            Graphics2D g2d = (Graphics2D) tile.getGraphics();
                            g2d.drawImage(scaledI, -TileDownloader.tileDimension * (osmTD.getX() % 2), -TileDownloader.tileDimension * (osmTD.getY() % 2), null);
                            g2d.dispose();
                            if (cacheImmaginiRidimensionate.size() >= 400) {
                                if (!listaImmaginiCacheRidimensionate.isEmpty()) {
                                    cacheImmaginiRidimensionate.remove(listaImmaginiCacheRidimensionate.getFirst());
                                    listaImmaginiCacheRidimensionate.removeFirst();
                                }
                            }
                            // The key combines tile, map type and parity, the same form
                            // getScaledImage looks up.
                            cacheImmaginiRidimensionate.put(osmTD.toAdresss(mapType, true), tile);
                            if (!listaImmaginiCacheRidimensionate.contains(osmTD.toAdresss(mapType, true))) {
                                listaImmaginiCacheRidimensionate.addLast(osmTD.toAdresss(mapType, true));
                            }
                        } catch (OutOfMemoryError err) {
                            cacheImmaginiRidimensionate.clear();
                            System.out.println("oomerr: " + err.getMessage());
                        }
                    }
                    } finally {
                        workSem.release();
                    }
                    // Sent after every job, even one that ran out of memory, so the listener can
                    // redraw.
                    layerChangeListener.layerChanged();
                }
            } catch (Exception ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        }
    }
}
