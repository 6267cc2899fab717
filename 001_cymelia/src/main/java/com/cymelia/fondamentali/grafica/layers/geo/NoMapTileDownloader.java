/*
 * Tile source that downloads nothing. It paints each tile as a solid black or white square, or as
 * a bundled grid or honeycomb image, depending on the selected type. The enum overload maps each
 * constant to a name for the string overload, which only stores the type; the drawing methods read
 * that type on every call.
 */
package com.cymelia.fondamentali.grafica.layers.geo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class NoMapTileDownloader extends TileDownloader
{    
    
    /**
     * I tipi di tile riconosciuti da questo downloder
     */
    public enum TipoMappa
    {
        BLACK, WHITE, GRID, HONEYCOMB
    }
    
    /**
     * Starts as WHITE and is read on every draw.
     */
    TipoMappa tipoMappa = TipoMappa.WHITE;
    BufferedImage gridBI=null;
    BufferedImage honeycombBI=null;
    
    public NoMapTileDownloader(JPanel panel,LayerChangeListener layerChangeListener)
    {
    	super(panel,layerChangeListener);
        
        // A missing resource or a read failure is swallowed and leaves the image null, so that
        // type draws nothing.
        try
        {
            gridBI=ImageIO.read(getClass().getResource("/com/cymelia/fondamentali/grafica/layers/geo/gridTile.png"));
            honeycombBI=ImageIO.read(getClass().getResource("/com/cymelia/fondamentali/grafica/layers/geo/honeycombTile.png"));
        }
        catch (Exception e)
        { }
    }

    @Override
    public TileData getTileDataInstance()
    {
        return new NoMapTileData(0,0,0,getMapType());
    }    
    
    public void modificaTipoMappa(TipoMappa tipoMappa)
    {
        String name = null;
        switch (tipoMappa)
        {
        case BLACK:
            name="black";
            break;
        case WHITE:
            name="white";
            break;
        case GRID:
            name="grid";
            break;
        case HONEYCOMB:
            name="honeycomb";
            break;
        }
        if (name!=null)
            modificaTipoMappa(name);        
    }
    
    @Override
    public void modificaTipoMappa(String name)
    {
        //cambia il tipo di mappa
        switch (name.trim().toLowerCase())
        {
        case "black":
            this.tipoMappa = TipoMappa.BLACK;
            break;
        case "white":
            this.tipoMappa = TipoMappa.WHITE;
            break;
        case "grid":
            this.tipoMappa = TipoMappa.GRID;
            break;
        case "honeycomb":
            this.tipoMappa = TipoMappa.HONEYCOMB;
            break;
        }
    }

    @Override
    public void disegnaImmagine(Graphics2D g2d, TileData td,int tileSizeX,int tileSizeY,double scale)
    {
        Color c = g2d.getColor();
        AffineTransform at = g2d.getTransform();
        // The scale is applied before any drawing, and every branch restores the saved transform.
        g2d.scale(scale, scale);
        switch (this.tipoMappa)
        {
        case BLACK:
            g2d.setColor(Color.BLACK);
            // The fill starts one unit before the tile and is two units wider and taller, so it
            // reaches one unit past each edge and neighbouring squares overlap.
            g2d.fillRect(-1, -1, tileSizeX+2, tileSizeY+2);
            g2d.setColor(c);
            g2d.setTransform(at);
            return;
        case WHITE:
            g2d.setColor(Color.WHITE);
            g2d.fillRect(-1, -1, tileSizeX+2, tileSizeY+2);
            g2d.setColor(c);
            g2d.setTransform(at);
            return;
        default:
            // Grid and honeycomb stretch the whole image to the tile size. The colour is not
            // changed here, so only the transform needs restoring.
            BufferedImage bi = getBufferedImage(td);
            if (bi!=null)
                g2d.drawImage(bi, 0, 0, tileSizeX, tileSizeY, null);
            
            g2d.setTransform(at);            
        }
    }

    @Override
    public BufferedImage getBufferedImage(TileData td)
    {
        // The tile argument is ignored. Every tile of a type shares one image, and the solid types
        // have none.
        switch (this.tipoMappa)
        {
        case GRID:
            return gridBI;
        case HONEYCOMB:
            return honeycombBI;
        default:
            return null;
        }
    }
    
}
