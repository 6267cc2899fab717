/*
 * Draws a bold title string, centred horizontally near the top of the panel, when the visibility
 * flag is set; the same flag decides whether the layer is printable. Text, color and font size are
 * plain settable state, and they start as hidden, empty, black and 28 points. Drawing uses the
 * panel's initial transform and afterwards puts back the caller's transform, font style and size,
 * and color.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.HashSet;

public class LayerTitolo extends LayerGrafico {
    
    private boolean isVisualizzato;
    private String testo;
    private float fontSize = 28f;
    private Color foregroundColor = Color.BLACK;
    
    private static final int TOP_MARGIN = 20;
    
    public void setIsVisualizzato(boolean isVisualizzato) {
        this.isVisualizzato = isVisualizzato;
    }
    
    public void setTesto(String testo) {
        this.testo = testo;
    }
    
    public void setForegroundColor(Color col) {
        this.foregroundColor = col;
    }
    
    @Override
    public boolean isPrintable() {
        return isVisualizzato;
    }
    
    @Override
    public boolean isOggettiGraficiModificati() {
        return false;
    }
    
    @Override
    public void disegna(Graphics2D g2d) {
        if (!isVisualizzato) return;
        
        AffineTransform at = g2d.getTransform();
        
        // Dividing by the initial transform's X scale expresses the panel width in that
        // transform's units, which is where the centring is measured.
        int scaledPanelWidth = (int)(pannelloGrafico.getWidth()
                /pannelloGrafico.getTrasformataIniziale().getScaleX());
        
        Color oldColor = g2d.getColor();
        g2d.setTransform(pannelloGrafico.getTrasformataIniziale());
        g2d.setColor(foregroundColor);
        int oldFontStyle = g2d.getFont().getStyle();
        int oldFontSize = g2d.getFont().getSize();
        // Deriving the font in two steps keeps the bold style, because deriveFont(float) changes
        // only the size.
        g2d.setFont(g2d.getFont().deriveFont(Font.BOLD));
        g2d.setFont(g2d.getFont().deriveFont(fontSize));
        FontMetrics fm = g2d.getFontMetrics();
        // x centres the text: with a width of 400 units and a string 100 units wide, x is 150. y
        // places the baseline half a line height below the 20-unit top margin.
        int x = scaledPanelWidth / 2 - fm.stringWidth(testo) / 2;
        int y = fm.getHeight() / 2 + TOP_MARGIN;
        g2d.drawString(testo, x, y);
        
        g2d.setTransform(at);
        // The font is rebuilt with the saved style and size so the next drawing code gets the same
        // font settings it had before.
        g2d.setFont(g2d.getFont().deriveFont(oldFontStyle, oldFontSize));
        g2d.setColor(oldColor);
    }

    @Override
    public void close() {
    }
    
    public LayerTitolo(PannelloGrafico pannelloGrafico) {
        super(pannelloGrafico);

        isVisualizzato = false;
        testo = "";
    }

    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        return new HashSet<OggettoGrafico>();
    }

    /**
     * The int argument is widened to the float size used by deriveFont.
     */
    void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
    
}
