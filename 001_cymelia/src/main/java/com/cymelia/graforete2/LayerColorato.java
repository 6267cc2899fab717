/*
 * Paints a translucent solid color over the whole visible panel as a graphics layer, and a
 * visibility flag turns both drawing and printing on or off. The color starts as white with alpha
 * 127. setColorRGB replaces the hue but keeps the current alpha, while setTransparency keeps the
 * hue and recomputes the alpha, so the two setters can be called in either order. Drawing switches
 * to the panel's initial transform for the duration of the fill.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.HashSet;

public class LayerColorato extends LayerGrafico {
    
    private boolean isVisible;
    private Color color;

    @Override
    public boolean isPrintable() {
        return isVisible;
    }
    
    @Override
    public boolean isOggettiGraficiModificati() {
        return false;
    }
        
    @Override
    public void disegna(Graphics2D g2d) {
        if (!isVisible) return;
        
        AffineTransform at = g2d.getTransform();
        
        // Dividing the panel size in pixels by the initial transform's scale gives the size in
        // that transform's units, so the fill covers the whole panel; for example, a width of 800
        // at scale 2 gives 400 units.
        int scaledPanelWidth = (int)(pannelloGrafico.getWidth()
                /pannelloGrafico.getTrasformataIniziale().getScaleX());
        int scaledPanelHeight = (int)(pannelloGrafico.getHeight()
                /pannelloGrafico.getTrasformataIniziale().getScaleY());
        
        
        Color oldColor = g2d.getColor();
        g2d.setTransform(pannelloGrafico.getTrasformataIniziale());
        g2d.setColor(color);
        g2d.fillRoundRect(0, 0, scaledPanelWidth, scaledPanelHeight, 1, 1);
        
        // Restoring the caller's transform and color lets later layers draw as if this layer had
        // not run.
        g2d.setTransform(at);
        g2d.setColor(oldColor);
    }

    @Override
    public void close() {
    }
    
    public LayerColorato(PannelloGrafico pannelloGrafico) {
        super(pannelloGrafico);

        isVisible = true;
        color = new Color(255, 255, 255, 127);
    }
    
    public void setColorRGB(Color color) {
        this.color = new Color(color.getRed(), color.getGreen(), color.getBlue(), this.color.getAlpha());
    }

    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        return new HashSet<OggettoGrafico>();
    }
    
    public Color getColor() {
        return color;
    }
    
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }
    
    public boolean isVisible() {
        return isVisible;
    }
    
    /**
     * The percentage is clamped to 0..100 and maps inversely to alpha: 0 gives 255 (opaque), 100
     * gives 0, and 50 gives round(127.5) = 128.
     */
    public void setTransparency(float pct) {
        if (pct < 0) {
            pct = 0;
        }
        else if (pct > 100) {
            pct = 100;
        }
        color = new Color(color.getRed(), color.getGreen(), color.getBlue(),
                Math.round((1f-(pct/100f))*255f));
    }

}
