/*
 * Paints one half of a spinner's arrow area, the upper NEXT part or the lower PREVIOUS part, so
 * that the two together look like one rounded button. Both the half and the state are fixed at
 * construction. Paint reads the same GenericButton border and fill keys that the button painter
 * uses, and for focused states it blends the border with the fill. It always floods the area with
 * the parent's background, or with "control" when there is no parent. It then draws a rounded
 * rectangle that runs past one edge so that only the corners on the other edge show.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

public class TrenoSpinnerArrowBackgroundPainter implements Painter<JComponent> {

    Orientazione orientazione;
    
    Tipo tipo;
    
    /**
     * When orientazione is null, neither branch in paint runs and only the background is painted.
     */
    protected enum Orientazione{NEXT,PREVIOUS};
    
    /**
     * ENABLED is the only value without its own case, so it uses the switch's default branch and
     * reads the Enabled keys.
     */
    protected enum Tipo{DISABLED,ENABLED,FOCUSED,FOCUSED_MOUSEHOVER,FOCUSED_PRESSED,PRESSED,MOUSEHOVER};
    
    protected int raggioSpigoliArrotondati = 8; 
    
    /**
     * No left or right inset is applied, so the shape spans the full width less the one-pixel
     * offset; only the top and bottom are inset by 2.
     */
    Insets insets = new Insets(2,0,2,0);
    
    public TrenoSpinnerArrowBackgroundPainter(Orientazione orientazione,Tipo tipo){
	this.orientazione = orientazione;
	this.tipo = tipo;
    }

    @Override
    public void paint(Graphics2D g, JComponent object, int width, int height) {

	Color coloreSfondo = UIManager.getColor("control");
	Color coloreBordo,coloreRiempimento;
	Color coloreBordoAggiuntivoFocus = null;
	if(object.getParent()!=null){
	    coloreSfondo = object.getParent().getBackground();
	}
	
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	
	switch(tipo){
	    case DISABLED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDisabled");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabled");
		
		break;
	    }
	    case FOCUSED_MOUSEHOVER: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocusedMouseOver");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedMouseOver");
		// The blend here mixes border and fill, whereas the generic button painter mixes border
		// and background.
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreRiempimento);
		break;
	    }
	    case FOCUSED_PRESSED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocusedPressed");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedPressed");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreRiempimento);
		break;
	    }
	    case FOCUSED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocused");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocused");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreRiempimento);
		break;
	    }
	    case MOUSEHOVER: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoMouseOver");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoMouseOver");
		
		break;
	    }
	    case PRESSED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoPressed");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoPressed");
		
		break;
	    }
	    default: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoEnabled");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoEnabled");
		
		break;
	    }
	}
	
	/*Colora lo sfondo*/
	g.setColor(coloreSfondo);
	// The background is painted whether or not the component is opaque.
	g.fillRect(0, 0, width, height);
	
	if(orientazione==Orientazione.NEXT){
	    // fill interior
	    g.setColor(coloreRiempimento);
	    // Example with width 16 and height 20: the rectangle is at (1,3) and is 14 wide and 28
	    // tall, so it reaches y=31, below the painted height. Only the rounded top corners lie
	    // within the area, and the line drawn at y=height marks the bottom edge.
	    g.fillRoundRect(1+insets.left,1+insets.top, width - 2-insets.left-insets.right, height + raggioSpigoliArrotondati, raggioSpigoliArrotondati -1, raggioSpigoliArrotondati -1);
	    
	    g.setColor(coloreBordo);
	    g.drawRoundRect(1+insets.left, 1+insets.top, width - 2-insets.left-insets.right, height +raggioSpigoliArrotondati, raggioSpigoliArrotondati, raggioSpigoliArrotondati);
	    
	    g.drawLine(1+insets.left, height, width-1-insets.left-insets.right, height);
	}
	else if(orientazione==Orientazione.PREVIOUS){
	    // fill interior
	    g.setColor(coloreRiempimento);
	    // Example with height 20: the rectangle starts at y=-17 and is 34 tall, so its outline
	    // ends at y=17. Only the rounded bottom corners lie within the area, and the line at y=0
	    // closes off the top.
	    g.fillRoundRect(1+insets.left,1+insets.top-height, width - 2-insets.left-insets.right, 2*height - 2-insets.top-insets.bottom, raggioSpigoliArrotondati -1, raggioSpigoliArrotondati -1);
	    
	    g.setColor(coloreBordo);
	    g.drawRoundRect(1+insets.left, 1+insets.top-height, width - 2-insets.left-insets.right, 2*height - 2-insets.top-insets.bottom, raggioSpigoliArrotondati, raggioSpigoliArrotondati);
	    
	    g.drawLine(1+insets.left, 0, width-1-insets.left-insets.right, 0);
	}
    }

    
    /**
     * Averages each channel, alpha included, with integer division; a null c2 yields c1's channels
     * unchanged.
     */
    private Color getMediaColori(Color c1,Color c2){
	if(c2==null){
	    c2 = c1;
	}
	int r1 = c1.getRed();
	int g1 = c1.getGreen();
	int b1 = c1.getBlue();
	int a1 = c1.getAlpha();
	
	int r2 = c2.getRed();
	int g2 = c2.getGreen();
	int b2 = c2.getBlue();
	int a2 = c2.getAlpha();
	
	return new Color((r1+r2)/2,(g1+g2)/2,(b1+b2)/2,(a1+a2)/2);
    }
}
