/*
 * Loads tile images from disk on a background thread into an image map and key-order list shared
 * with its creator. addToQueue stores a file with its cache key and releases a listSem permit. run
 * waits for that permit and then drains the queue one item at a time. While it works on an item it
 * holds workSem, the creator's semaphore for this cache. It tells the layer listener after each
 * item, until setInterrupted stops the loop.
 */
package com.cymelia.graforete.layers;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class LocalImageLoaderThread extends Thread {

    boolean interrupted = false;
    Map<String, Image> cacheImmagini;
    LayerChangeListener layerChangeListener;
    LinkedList<String> listaImmaginiCache;
    /**
     * Supplied by the owner, which takes the same semaphore before clearing the shared map and
     * list, so a load and a clear do not interleave.
     */
    private Semaphore workSem;
    /**
     * Starts with one permit, so the first pass of run does not block; each addToQueue adds
     * another.
     */
    private Semaphore listSem;
    /**
     * A file and its cache key sit at the same index in these two lists; adds and removes hold the
     * queue lock so both lists stay aligned.
     */
    List<File> queue = Collections.synchronizedList(new LinkedList<File>());
    List<String> queueSTR = Collections.synchronizedList(new LinkedList<String>());

    public LocalImageLoaderThread(Map<String, Image> cacheImmagini, LinkedList<String> listaImmaginiCache, LayerChangeListener layerChangeListener, Semaphore localSem) {
        this.cacheImmagini = cacheImmagini;
        this.layerChangeListener = layerChangeListener;
        this.listaImmaginiCache = listaImmaginiCache;
        this.workSem = localSem;
        listSem = new Semaphore(1);

    }

    void setInterrupted() {
        interrupted = true;
        // Releases one permit per waiting thread, so a run blocked in acquire wakes and sees the
        // flag.
        listSem.release(listSem.getQueueLength());
    }

    public void addToQueue(File f, String s) {
        synchronized (queue) {
            queue.add(f);
            queueSTR.add(s);
        }
        listSem.release();
    }

    @Override
    public void run() {
        while (!interrupted) {
            try {
                try {
                    if(!interrupted)
                    listSem.acquire();
                } catch (InterruptedException ex) {
                }
                while (!queue.isEmpty() && !interrupted) {
                    System.out.println("LocalImageLoader");
                    workSem.acquireUninterruptibly();
                    try {
                    if (!queue.isEmpty() && !interrupted) {
                        File f;
                        String s;
                        try {
                            synchronized (queue) {
                                f = queue.remove(0);
                                s = queueSTR.remove(0);
                            }
                            Image i = ImageIO.read(f);
                                    // Once 400 images are cached, the oldest key in the order list
                                    // is evicted before the new image is added.
                                    if(cacheImmagini.size() >= 400)
                                    if (!listaImmaginiCache.isEmpty()) {
                                        cacheImmagini.remove(listaImmaginiCache.removeFirst());
                                    }
                            cacheImmagini.put(s, i);
                            if(!listaImmaginiCache.contains(s))
                                    listaImmaginiCache.addLast(s);

                        } catch (IOException ex) {
                            System.out.println("ioexc: " + ex.getMessage());
                        }
                        catch(OutOfMemoryError err){
                            // On memory exhaustion the whole cache and its order list are dropped.
                            cacheImmagini.clear();
                            listaImmaginiCache.clear();
                            
                        }

                    }
                    } finally {
                        workSem.release();
                    }
                    // Sent after every item, including failed reads, so the listener can redraw
                    // with what is now cached.
                    layerChangeListener.layerChanged();
                }
            } catch (Exception ex) {
                // Any other exception is logged and the outer loop goes back to waiting.
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        }
    }
}
