/*
 * Paints a Swing button as a rounded rectangle, using colours looked up in UIManager for the one
 * state chosen when the painter is built. Each call to paint first takes the background colour
 * from the parent container, or from the "control" key when there is no parent. It then reads a
 * border and a fill colour pair for its state, and for focused states it also blends the border
 * colour with that background. Only when the component is opaque does it flood the whole area with
 * the background. It then fills and outlines a rounded rectangle inset from the edges.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIManager;

public class TrenoGenericButtonPainter implements Painter<JComponent> {
    
    /**
     * Each value selects one pair of UIManager keys in paint; DEFAULT is the only value with no
     * case of its own, so it reaches the switch's default branch.
     */
    protected static enum Tipo{
	DEFAULT_FOCUSED_MOUSEHOVER, DEFAULT_FOCUSED_PRESSED, DEFAULT_FOCUSED, DEFAULT_MOUSEHOVER, DEFAULT_PRESSED, DEFAULT, DISABLED_SELECTED, DISABLED,
	ENABLED, FOCUSED_MOUSEHOVER_SELECTED, FOCUSED_MOUSEHOVER, FOCUSED_PRESSED_SELECTED, FOCUSED_PRESSED, FOCUSED_SELECTED,
	FOCUSED, MOUSEHOVER_SELECTED, MOUSEHOVER, PRESSED_SELECTED, PRESSED, SELECTED
    }
    
    /**
     * This static field is not final and is read only when an instance is built, so changing it
     * affects painters made afterwards but not existing ones.
     */
    protected static int RAGGIO_SPIGOLI_ARROTONDATI_DEFAULT = 8; 
    /**
     * Used as the arc width and height of the outline; the fill uses this value minus one.
     */
    protected int raggioSpigoliArrotondati = RAGGIO_SPIGOLI_ARROTONDATI_DEFAULT;
    
    /**
     * Margin taken off each side of the painted area, on top of the extra one-pixel offset that
     * paint applies.
     */
    Insets insets = new Insets(2,2,2,2);
    protected Tipo tipo;
    
    /**
     * The state is fixed for the painter's lifetime, so every button state needs its own instance;
     * the protected constructor limits creation to this package and to subclasses.
     */
    protected TrenoGenericButtonPainter(Tipo tipo){
	this.tipo = tipo;
    }

    @Override
    public void paint(Graphics2D g, JComponent object, int width, int height) {
	// The "control" colour is kept only when the component has no parent; with a parent, the
	// parent's background replaces it.
	Color coloreSfondo = UIManager.getColor("control");
	Color coloreBordo,coloreRiempimento;
	Color coloreBordoAggiuntivoFocus = null;
	if(object.getParent()!=null){
	    coloreSfondo = object.getParent().getBackground();
	}
	
	// Antialiasing is switched on in the caller's Graphics2D and is not reset afterwards.
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	switch(tipo){
	    case DEFAULT_FOCUSED_MOUSEHOVER: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocusedMouseOver");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocusedMouseOver");
		// Example: a border of (0,0,200,255) over a background of (200,200,200,255) blends to
		// (100,100,200,255).
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }
	    case DEFAULT_FOCUSED_PRESSED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocusedPressed");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocusedPressed");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }	
	    case DEFAULT_FOCUSED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocused");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocused");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }
	    case DEFAULT_MOUSEHOVER:{
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultMouseOver");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultMouseOver");
		break;
	    }
	    case DEFAULT_PRESSED:{
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultPressed");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultPressed");
		
		break;
	    }
	    case DISABLED_SELECTED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDisabledSelected");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabledSelected");
		
		break;
	    }
	    case DISABLED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDisabled");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabled");
		
		break;
	    }
	    case ENABLED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoEnabled");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoEnabled");
		
		break;
	    }
	    case FOCUSED_MOUSEHOVER_SELECTED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocusedMouseOverSelected");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedMouseOverSelected");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }
	    case FOCUSED_MOUSEHOVER: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocusedMouseOver");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedMouseOver");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }

	    case FOCUSED_PRESSED_SELECTED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocusedPressedSelected");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedPressedSelected");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }
	    case FOCUSED_PRESSED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocusedPressed");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedPressed");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }
	    case FOCUSED_SELECTED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocusedSelected");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedSelected");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }
	    case FOCUSED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoFocused");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocused");
		coloreBordoAggiuntivoFocus = getMediaColori(coloreBordo, coloreSfondo);
		break;
	    }
	    case MOUSEHOVER_SELECTED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoMouseOverSelected");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoMouseOverSelected");
		break;
	    }
	    case MOUSEHOVER: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoMouseOver");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoMouseOver");
		
		break;
	    }
	    case PRESSED_SELECTED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoPressedSelected");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoPressedSelected");
		
		break;
	    }
	    case PRESSED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoPressed");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoPressed");
		
		break;
	    }
	    case SELECTED: {
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoSelected");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoSelected");
		
		break;
	    }
	    // Of the enum values, only DEFAULT arrives here, and it reads the plain Default keys.
	    default: {
		/*Colori di default*/
		coloreBordo = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefault");
		coloreRiempimento = UIManager.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefault");
		
		break;
	    }
	}
	
	/*Se il componente è opaco allora disegna lo sfondo, altrimenti no*/
	if(object.isOpaque()){
	    g.setColor(coloreSfondo);
	    g.fillRect(0, 0, width, height);
	}
	
	// fill interior
	g.setColor(coloreRiempimento);
	// Example with width 100, height 30 and insets of 2: the fill rectangle starts at (3,3) and is
	// 94 by 24 with an arc of 7. The outline uses the same bounds with an arc of 8, and because
	// drawRoundRect covers one pixel more than its size, it reaches x=97 and y=27.
	g.fillRoundRect(1+insets.left, 1+insets.top, width - 2-insets.left-insets.right, height - 2-insets.top-insets.bottom, raggioSpigoliArrotondati -1, raggioSpigoliArrotondati -1);
	g.setColor(coloreBordo);
	g.drawRoundRect(1+insets.left, 1+insets.top, width - 2-insets.left-insets.right, height - 2-insets.top-insets.bottom, raggioSpigoliArrotondati, raggioSpigoliArrotondati);
    }
    
    
    /**
     * Averages the red, green, blue and alpha channels separately with integer division, so
     * results are truncated. When c2 is null, the result has the same channels as c1.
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
	
	// Example: (255,0,10,255) and (0,0,5,255) give (127,0,7,255), because 255/2 and 15/2 are
	// rounded down.
	return new Color((r1+r2)/2,(g1+g2)/2,(b1+b2)/2,(a1+a2)/2);
    }
    
    
}
