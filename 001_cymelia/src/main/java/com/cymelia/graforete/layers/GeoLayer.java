/*
 * Draws a map background from web tiles. setScale and impostaCentro store the scale in map units
 * per pixel and the projected centre, and cercaTileCentrale turns them into a zoom, a central tile
 * and a tile size in pixels. disegnaLayer then draws the grid of tiles that covers the view. With
 * fastRender on, the tiles go into an off-screen image three times the view in each direction,
 * which is redrawn only when updateNecessario is set and is shifted by how far the centre has
 * moved from puntoCentraleGeoMap. The tile downloaders call layerChanged when tiles arrive, which
 * marks a redraw and passes the notice on.
 */
package com.cymelia.graforete.layers;

import com.cymelia.fondamentali.conversioneCoordinate.CoordTransform;
import com.cymelia.fondamentali.conversioneCoordinate.Coordinate;
import com.cymelia.graforete.EastNorthing;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.concurrent.Semaphore;

public class GeoLayer implements Layer, LayerChangeListener{

    private double scala;
    private EastNorthing puntoCentrale;//posizione carta-geoLayer
    private EastNorthing puntoCentraleGeoMap;//posizione centrale carta-tile sfasata in funzione di fastRendering
    private TileData centralTile; //tile centrale

    private int tileSizeX; //dimensione tile X in pixel
    private int tileSizeY; //dimensione tile Y in pixel
    //posizione in coordinate easting nord degli angoli della tile centrale
    private EastNorthing p1;
    /**
     * p1 is the north-east corner and p2 the south-west one.
     */
    private EastNorthing p2;

    /**
     * In fast-render mode these hold three times the view size.
     */
    private int width = 0;
    private int height = 0;
    
    public GMapsTileDownloader gMapstileDownloader;
    public OSMTileDownloader osmTileDownloader;
    public NoMapTileDownloader noMapTileDownloader;
    
    /**
     * The source currently drawn; the constructor selects the OSM one, and chiudiLayer closes all
     * three.
     */
    public TileDownloader tileDownloader;
    BufferedImage bufferedImageLayer=null;
    Graphics2D bilg2d=null;
    
    boolean updatePuntoCentraleGeoMap=false;
    /**
     * Set when the off-screen image must be redrawn, and cleared by paintLayer after the redraw.
     */
    boolean updateNecessario=true;
    
    private boolean approssimazioneZoom;
    private boolean fastRender;
    
    LayerChangeListener layerChangeListener;
    
    private Semaphore paintSem;
    
    
    /**
     * Both downloaders that have a run loop are started here with this layer as their listener;
     * fastRender starts on while width and height are still 0, so the first setDimensioni triples
     * the size.
     */
    public GeoLayer(LayerChangeListener layerChangeListener) {
        scala=0.0d;
        paintSem=new Semaphore(1);
        puntoCentrale = new EastNorthing();
        puntoCentraleGeoMap=new EastNorthing();
        
        osmTileDownloader=new OSMTileDownloader(this);
        osmTileDownloader.start();
        tileDownloader=osmTileDownloader;
        
        gMapstileDownloader=new GMapsTileDownloader(this);
        gMapstileDownloader.start();
        
        noMapTileDownloader=new NoMapTileDownloader(this);
        
        this.layerChangeListener=layerChangeListener;
        fastRender=true;
    }
    
    
    public void updatePuntoCentraleGeoMap()
    {
        puntoCentraleGeoMap=new EastNorthing();
        puntoCentraleGeoMap.setX(puntoCentrale.getX());
        puntoCentraleGeoMap.setY(puntoCentrale.getY());
    }
    
    private void disegnaLayer(Graphics2D g2d)
    {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if(tileDownloader.coordTransform==null)
            return;
        // Screen position of the central tile's top-left corner: its west edge from p2 and its
        // north edge from p1, in pixels from the view's left and bottom edges, with y flipped
        // because screen rows grow downward.
        int centerX = (int) Math.round((p2.getX() - (puntoCentrale.getX() - (((double) width) * scala / 2.0d))) / scala);
        int centerY = height - (int) Math.round((p1.getY() - (puntoCentrale.getY() - (((double) height) * scala / 2.0d))) / scala);
        int minX = centralTile.getX(),
            minY = centralTile.getY(),
            maxX = centralTile.getX(),
            maxY = centralTile.getY();
        // Counts how many tiles fit from the view's middle to each edge; e.g. width 768 with
        // 256-pixel tiles steps through 384 and 128 to the left and 384 and 640 to the right,
        // widening the range by two columns each way.
        for (int x = width / 2; x > 0; x -= tileSizeX) {
            minX--;
        }
        for (int x = width / 2; x < width; x += tileSizeX) {
            maxX++;
        }
        for (int y = height / 2; y > 0; y -= tileSizeY) {
            minY--;
        }
        for (int y = height / 2; y < height; y += tileSizeY) {
            maxY++;
        }
        
        // Caps a pass at about 1000 tiles, which matters when tileSizeX or tileSizeY has been
        // clamped to 1.
        if (Math.abs((minX - maxX) * (minY - maxY)) < 1000){
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    TileData td = tileDownloader.newTileData(x, y, centralTile.getZoom());
                    disegnaTile(g2d, td, centerX + tileSizeX * (x - centralTile.getX()), centerY + tileSizeY * (y - centralTile.getY()));
                }                    
            }
        }
    }
    
    
    @Override
    public void paintLayer(Graphics2D g2d,boolean attivo) {
        if(width==0 || height==0)
            return;
        else
            if(paintSem.hasQueuedThreads())
                return;
        paintSem.acquireUninterruptibly();
        // The stored width and height are three view sizes here, so shifting by a third puts the
        // view over the middle of the off-screen image.
        if(fastRender)
            g2d.translate(-width/3,-height/3);
        if(updatePuntoCentraleGeoMap)
        {
            updatePuntoCentraleGeoMap=false;
            updatePuntoCentraleGeoMap(); 
        }
        // This reduces to (puntoCentraleGeoMap.x - puntoCentrale.x)/scala, and y likewise with the
        // sign turned for screen rows: if the centre has moved 100 m east of the anchor at scala
        // 2, x is -50 and the image is drawn 50 pixels to the left.
        double x=-width/2+(puntoCentraleGeoMap.getX()-(puntoCentrale.getX() - (((double) width) * scala / 2.0d)))/scala;
        double y=height/2-(puntoCentraleGeoMap.getY()-(puntoCentrale.getY() - (((double) height) * scala / 2.0d)))/scala;

        
        if(fastRender && updateNecessario)
        {
            if(bufferedImageLayer==null)
                bufferedImageLayer=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
            bilg2d=bufferedImageLayer.createGraphics();
            bilg2d.setColor(Color.white);
            bilg2d.fillRect(0, 0, width,height);
            // Drawing through the opposite shift keeps the image anchored at puntoCentraleGeoMap,
            // even when it is redrawn after the centre has moved.
            bilg2d.translate(-x,-y);
            disegnaLayer(bilg2d);
            bilg2d.translate(x,y);
            updateNecessario=false;
        }
        if(fastRender) {
            g2d.translate(x,y);
            g2d.drawImage(bufferedImageLayer, 0, 0, null);
            g2d.setColor(Color.red);
            g2d.drawRect(0, 0, bufferedImageLayer.getWidth(),bufferedImageLayer.getHeight());
            g2d.translate(-x,-y);
        }
        else
        {
            disegnaLayer(g2d);
        }
        if(fastRender)
            g2d.translate(width/3,height/3);
        paintSem.release();
        
    }
    
    private void disegnaTile(Graphics2D g2d,TileData td,int x,int y)
    {
        // Asks for the tile or, while it downloads, for its scaled parent from one zoom up; a null
        // result leaves that cell unpainted, which is white inside the off-screen image.
        Image i = tileDownloader.getTileAt(td,2);
        if(i!=null)
        g2d.drawImage(i, x,y,tileSizeX,tileSizeY, null);
    }

    @Override
    public void setScale(double scala) {
        this.scala=scala;
        // A new scale re-anchors the off-screen image on the next paint.
        updatePuntoCentraleGeoMap=true;
        cercaTileCentrale();
    }

    @Override
    public void impostaCentro(EastNorthing c) {
        this.puntoCentrale=c;
        // Only the central tile is recomputed; in fast-render mode a move just shifts the existing
        // image until marcaUpdateNecessario or layerChanged asks for a redraw.
        cercaTileCentrale();
    }
    
    @Override
    public com.cymelia.graforete.layers.BoundingBox getBoundingBox()
    {
        return null;
    }
    
    @Override
    public CoordTransform setProjection(CoordTransform ct) {
        // Changes nothing: returns the downloader's transform when ct has a different name, or
        // null when the names match.
        if(tileDownloader.coordTransform.getName().equals(ct.getName()))
            return null;
        else
        {
            return tileDownloader.coordTransform;
        }
    }
    
    private void cercaTileCentrale()
    {    
        if(tileDownloader.coordTransform==null)
            return;
        // The projected centre is converted to geographic coordinates for findCentralTile, then
        // the chosen tile's corners are projected back to get its size in pixels; e.g. a tile 600
        // m wide at scala 2.5 is 240 pixels.
        Coordinate c=tileDownloader.coordTransform.inverse(puntoCentrale); 
        centralTile=tileDownloader.findCentralTile(c, scala , approssimazioneZoom);
        BoundingBox bb=centralTile.tile2boundingBox();
        
        Coordinate c1 = new Coordinate(Math.toRadians(bb.east), Math.toRadians(bb.north));
        Coordinate c2 = new Coordinate(Math.toRadians(bb.west), Math.toRadians(bb.south));
        p1 = new EastNorthing(tileDownloader.coordTransform.forward(c1)); // in metri
        p2 = new EastNorthing(tileDownloader.coordTransform.forward(c2)); // in metri
        tileSizeX = (int) Math.round((p1.getX() - p2.getX()) / scala);
        tileSizeY = (int) Math.round((p1.getY() - p2.getY()) / scala);
        // At least 1, so the tile-counting loops in disegnaLayer always advance.
        if(tileSizeX<=0)tileSizeX=1;
        if(tileSizeY<=0)tileSizeY=1;
    }

    public void setApprossimazioneZoom(boolean az)
    {
        // Passed to findCentralTile as eccesso, which selects the tile from one zoom lower, drawn
        // larger.
        approssimazioneZoom=az;
        cercaTileCentrale();
    }
    
    @Override
    public void chiudiLayer() {
        osmTileDownloader.closeThreads();
        gMapstileDownloader.closeThreads();
        noMapTileDownloader.closeThreads();
    }
    
    @Override
    public void setFastRender(boolean fR) {
        // While fast-render is on, the stored tripled size is divided back to the view size before
        // setDimensioni.
        if(fastRender)
        {
            width/=3;
            height/=3;
        }
        fastRender=fR;
        // When switching on, setDimensioni sees the untripled size, triples it and makes a new
        // image; when switching off, its equality check returns early and the plain size stays.
        setDimensioni(new Dimension(width,height));
    }
    
    @Override
    public void setTipoCodice(int idTipoCodice) {
        
    }
    
    @Override
    public void addTipiCodice(DatiTipoCodice dtc) {
    }
    
    @Override
    public void marcaUpdateNecessario()
    {
        // Re-anchors and redraws the off-screen image on the next paint.
        updatePuntoCentraleGeoMap=true;
        updateNecessario=true;
    }
    
    @Override
    public void layerChanged()
    { 
        // GMapsTileDownloader calls this after each downloaded tile and after changeMapType; it
        // has no effect until the layer has a size.
        if(width>0 && height>0){
            if(bufferedImageLayer==null)
                bufferedImageLayer=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
            updateNecessario=true;
            if(layerChangeListener!=null)
                layerChangeListener.layerChanged();
        } else
            return;
    }
    
    @Override
    public boolean isFastRender() {
        return fastRender;
    }

    @Override
    public void paintLegenda(Graphics2D g) {
        
    }
    
    @Override
    public Object oggettoSelezionato(Point p) {
        return null;
    }

    @Override
    public void setDimensioni(Dimension dim) {
        if(fastRender)
        {
            // In fast-render mode the stored size is three times the view, so the check compares
            // against the tripled size.
            if(width==dim.width*3 && height==dim.height*3)
                return;
        }
        else
        {
            if(width==dim.width && height==dim.height)
                return;
        }
        width = dim.width;
        height = dim.height;
        if(fastRender){
            width *=3;
            height *=3;
            // Example: an 800x600 view gives a 2400x1800 image; Math.max keeps it at least 1x1,
            // since BufferedImage rejects zero sizes.
            bufferedImageLayer=new BufferedImage(Math.max(1,width),Math.max(1,height),BufferedImage.TYPE_INT_ARGB);
        }
        
        updateNecessario=true;
        
    }
    

}
